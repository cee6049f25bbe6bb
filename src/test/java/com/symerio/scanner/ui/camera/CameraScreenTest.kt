/*
 * Runs the full scanner flow in Robolectric, with camera frames taken from a generated photo of a
 * document. An outer rule registers ComponentActivity, grants the camera permission, writes the
 * photo and sets the camera.photo property before the compose rule starts the activity. The tests
 * cover a shutter shot, a gallery import followed by a delete, the capture limit and the
 * after-shot overlay. Each test counts pages by their content descriptions and counts files in the
 * captures cache folder.
 */
package com.symerio.scanner.ui.camera

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.symerio.scanner.ScannerFlow
import com.symerio.scanner.model.CropMode
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.opencv.android.OpenCVLoader
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * The camera screen as ScannerFlow opens it (behind the licence check, as the activity does once it passes), with
 * the stand-in camera filming a document drawn here.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraScreenTest {
    private val composeRule = createAndroidComposeRule<ComponentActivity>()
    private lateinit var photo: File
    /**
     * A missing captures folder counts as zero files.
     */
    private val captures get() = File(composeRule.activity.cacheDir, "captures").listFiles().orEmpty()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            // Lets Robolectric resolve the activity that the compose rule starts.
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
            photo = documentPhoto(app.cacheDir)
            System.setProperty("camera.photo", photo.path)
        }
    }).around(composeRule)

    @Test
    fun shutterAddsPageThatTheLicensedEngineRefuses() {
        // The shot must yield both the page-1 thumbnail and the failure label, and exactly one
        // file on disk.
        openScanner()
        composeRule.onNodeWithTag("shutter").performClick()
        waitFor { composeRule.onAllNodesWithContentDescription("第 1 页") }
        waitFor { composeRule.onAllNodesWithText("处理失败") }
        assertEquals(1, captures.size)
    }

    @Test
    fun galleryImportAddsPageAndDeleteRemovesPageAndFiles() {
        // The gallery path needs no camera frames, so the flow is hosted without waiting for the
        // guide.
        composeRule.setContent { ScannerFlow() }
        composeRule.onNodeWithText("相册").performClick()
        val activity = shadowOf(composeRule.activity)
        // Takes the picker request the flow sent, then answers it with the photo's file URI.
        val pick = activity.nextStartedActivityForResult
        activity.receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        waitFor { composeRule.onAllNodesWithContentDescription("第 1 页") }
        assertEquals(1, captures.size)

        // Selecting the page and deleting it must remove both the thumbnail and its file.
        composeRule.onNodeWithContentDescription("第 1 页").performClick()
        composeRule.onNodeWithText("删除").performClick()
        composeRule.waitForIdle()
        assertEquals(0, composeRule.onAllNodesWithContentDescription("第 1 页").fetchSemanticsNodes().size)
        assertEquals(0, captures.size)
    }

    @Test
    fun captureLimitBlocksFurtherShotWithToast() {
        // With a limit of one, the second press shows the limit toast, adds no page 2 and writes
        // no second file.
        openScanner(maxCaptureCount = 1)
        composeRule.onNodeWithTag("shutter").performClick()
        waitFor { composeRule.onAllNodesWithContentDescription("第 1 页") }
        composeRule.onNodeWithTag("shutter").performClick()
        composeRule.waitForIdle()
        assertEquals("已达到最多拍摄张数", ShadowToast.getTextOfLatestToast())
        assertEquals(0, composeRule.onAllNodesWithContentDescription("第 2 页").fetchSemanticsNodes().size)
        assertEquals(1, captures.size)
    }

    @Test
    fun afterShotOverlayShowsFailureUntilCancelled() {
        // Before the cancel, the failure label appears twice; after it, only the strip's label
        // remains and the cancel button is gone.
        openScanner(cropMode = CropMode.AfterShot)
        composeRule.onNodeWithTag("shutter").performClick()
        // the overlay's failure note beside the page strip's mark
        composeRule.waitUntil(20_000) { composeRule.onAllNodesWithText("处理失败").fetchSemanticsNodes().size == 2 }
        composeRule.onNodeWithText("取消").performClick()
        composeRule.waitForIdle()
        assertEquals(0, composeRule.onAllNodesWithText("取消").fetchSemanticsNodes().size)
        assertEquals(1, composeRule.onAllNodesWithText("处理失败").fetchSemanticsNodes().size)
    }

    /** Opens the scanner and waits for the camera's frames: the guide then asks for the document. */
    private fun openScanner(maxCaptureCount: Int = 5, cropMode: CropMode = CropMode.Overlap) {
        composeRule.setContent { ScannerFlow(maxCaptureCount = maxCaptureCount, cropMode = cropMode) }
        // The guide text shows once frames are arriving, so later steps act on a live preview.
        waitFor { composeRule.onAllNodesWithText("请把文档放入框内") }
    }

    /**
     * Polls for up to 20 seconds until at least one node matches, and fails the test if none does.
     */
    private fun waitFor(nodes: () -> SemanticsNodeInteractionCollection) =
        composeRule.waitUntil(20_000) { nodes().fetchSemanticsNodes().isNotEmpty() }

    /** A white sheet with dark lines of text on a grey desk. */
    private fun documentPhoto(dir: File): File {
        // Loads native OpenCV before any Mat is created.
        OpenCVLoader.initLocal()
        // 1200 rows by 900 columns gives a portrait image, and the Scalar is in BGR order.
        val photo = Mat(1200, 900, CvType.CV_8UC3, Scalar(70.0, 80.0, 90.0))
        // The corners are given as (x, y) and slightly skewed, so the sheet is a tilted
        // quadrilateral.
        val sheet = MatOfPoint(Point(150.0, 180.0), Point(760.0, 140.0), Point(800.0, 1060.0), Point(120.0, 1020.0))
        Imgproc.fillConvexPoly(photo, sheet, Scalar(245.0, 245.0, 245.0))
        // Draws 12 lines, at y = 260, 320 and so on up to 920. Each is 6 px thick and rises 10 px
        // across its width.
        for (y in 260..940 step 60) {
            Imgproc.line(photo, Point(220.0, y.toDouble()), Point(680.0, y - 10.0), Scalar(30.0, 30.0, 30.0), 6)
        }
        // The .jpg extension makes imwrite encode the photo as a JPEG.
        return File(dir, "document.jpg").also { Imgcodecs.imwrite(it.path, photo) }
    }
}
