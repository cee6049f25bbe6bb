package com.symerio.scanner.ui.camera

import android.Manifest
import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.symerio.scanner.model.SessionPage
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.opencv.android.OpenCVLoader
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraScreenTest {
    private val composeRule = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
            org.robolectric.shadows.ShadowLog.stream = System.out
            System.setProperty("camera.photo", documentPhoto(app.cacheDir).path)
        }
    }).around(composeRule)

    @Test
    fun shutterAddsPageWithThumbnail() {
        var pages by mutableStateOf(listOf<SessionPage>())
        composeRule.setContent {
            CameraRoute(
                pages, false, 5, null, true, ScanUiStyle.Classic, false,
                onCaptureSuccess = { pages = pages + SessionPage(id = "p${pages.size}", capture = it) },
                onDeletePage = {}, onNextPage = {}, onBack = {},
            )
        }
        composeRule.waitUntil(15_000) { composeRule.onAllNodesWithText("请把文档放入框内").fetchSemanticsNodes().isNotEmpty() }
        composeRule.onNodeWithTag("shutter").performClick()
        composeRule.waitUntil(15_000) { composeRule.onAllNodesWithContentDescription("第 1 页").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(1, pages.size)
        println("capture: " + pages[0].capture)
    }

    /** A white sheet with dark lines of text on a grey desk, as a camera would film it. */
    private fun documentPhoto(dir: File): File {
        OpenCVLoader.initLocal()
        val photo = Mat(1200, 900, org.opencv.core.CvType.CV_8UC3, Scalar(70.0, 80.0, 90.0))
        val sheet = MatOfPoint(Point(150.0, 180.0), Point(760.0, 140.0), Point(800.0, 1060.0), Point(120.0, 1020.0))
        Imgproc.fillConvexPoly(photo, sheet, Scalar(245.0, 245.0, 245.0))
        for (y in 260..940 step 60) Imgproc.line(photo, Point(220.0, y.toDouble()), Point(680.0, y - 10.0), Scalar(30.0, 30.0, 30.0), 6)
        return File(dir, "document.jpg").also { Imgcodecs.imwrite(it.path, photo) }
    }
}
