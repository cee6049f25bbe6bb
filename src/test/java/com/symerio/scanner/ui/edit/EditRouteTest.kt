/*
 * Drives the edit route with a blank 160x120 JPEG and normalised corners, pressing the rotate
 * buttons before each confirm. Each confirm appends a scan to one list, so the second confirm is
 * index 1 and carries the rotation accumulated from the first. The tests check the rotation in
 * degrees and that the corners are both rotated and relabelled.
 */
package com.symerio.scanner.ui.edit

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.symerio.scanner.model.CapturedScan
import com.symerio.scanner.model.DocumentCorners
import com.symerio.scanner.model.Point2D
import com.symerio.scanner.vision.ScanProcessor
import java.awt.image.BufferedImage
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The edit screen behind the licence check, hosted as ScannerFlow hosts it. */
@RunWith(RobolectricTestRunner::class)
class EditRouteTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()
    private val folder = TemporaryFolder()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(folder).around(object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<android.app.Application>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }).around(compose)

    /**
     * Compares the corners pairwise in LT, RT, RB, LB order, within 1e-4.
     */
    private fun assertCorners(expected: List<Point2D>, actual: DocumentCorners) {
        expected.zip(actual.points).forEach { (e, a) ->
            assertEquals(e.x, a.x, 1e-4f)
            assertEquals(e.y, a.y, 1e-4f)
        }
    }

    @Test
    fun rotatingTurnsTheCornersWithTheImage() {
        // An empty 160 by 120 image is enough, since only the corners are checked.
        val image = folder.newFile("page.jpg").also { ImageIO.write(BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB), "jpg", it) }
        val corners = DocumentCorners(Point2D(0.1f, 0.2f), Point2D(0.8f, 0.1f), Point2D(0.9f, 0.9f), Point2D(0.2f, 0.8f))
        val confirmed = mutableListOf<CapturedScan>()
        compose.setContent {
            EditRoute(CapturedScan(image.path, 0, corners), ScanProcessor(compose.activity), onConfirm = { confirmed += it }, onCancel = {})
        }
        // a quarter right takes the left-bottom corner to the top left: (x, y) becomes (1 - y, x)
        compose.onNodeWithText("向右旋转").performClick()
        compose.onNodeWithText("继续").performClick()
        assertEquals(90, confirmed[0].rotationDegrees)
        // For example, LB (0.2, 0.8) becomes (1 - 0.8, 0.2) = (0.2, 0.2), the new LT. LT (0.1,
        // 0.2) becomes (0.8, 0.1), the new RT.
        assertCorners(listOf(Point2D(0.2f, 0.2f), Point2D(0.8f, 0.1f), Point2D(0.9f, 0.8f), Point2D(0.1f, 0.9f)), confirmed[0].corners)

        // two quarters left from there: one left of the start, (x, y) becomes (y, 1 - x)
        compose.onNodeWithText("向左旋转").performClick()
        compose.onNodeWithText("向左旋转").performClick()
        compose.onNodeWithText("继续").performClick()
        // 90 minus 180 is -90, reported as 270.
        assertEquals(270, confirmed[1].rotationDegrees)
        // For example, RT (0.8, 0.1) becomes (0.1, 1 - 0.8) = (0.1, 0.2), the new LT. LT (0.1,
        // 0.2) becomes (0.2, 0.9), the new LB.
        assertCorners(listOf(Point2D(0.1f, 0.2f), Point2D(0.9f, 0.1f), Point2D(0.8f, 0.8f), Point2D(0.2f, 0.9f)), confirmed[1].corners)
    }
}
