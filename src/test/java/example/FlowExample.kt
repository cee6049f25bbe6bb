/*
 * Shows ScannerFlow in a bare ComponentActivity under Robolectric, waits for the camera screen's
 * prompt, presses the shutter, then waits for the page thumbnail and the failure text, saving a
 * PNG of each screen into target/. The rule chain runs its setup before the compose rule starts
 * the activity. Setup registers the activity with the package manager, grants camera permission
 * and points the camera.photo property at the example.photo path.
 */
package example

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.symerio.scanner.ScannerFlow
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The scanner's screens as ScannerPluginActivity hosts them once its licence probe passes (here the probe refuses,
 * so the start stops before them): ScannerFlow with the stand-in camera filming -Dexample.photo. Presses the
 * shutter as a user would and saves a PNG of each screen into target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FlowExample {
    private val composeRule = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
            // File throws NullPointerException when example.photo is not set, so the run fails in
            // setup.
            System.setProperty("camera.photo", File(System.getProperty("example.photo")).absolutePath)
        }
    }).around(composeRule)

    @Test
    fun run() {
        composeRule.setContent { ScannerFlow() }
        // Waits up to 20 s for the camera screen's prompt text.
        composeRule.waitUntil(20_000) { composeRule.onAllNodesWithText("请把文档放入框内").fetchSemanticsNodes().isNotEmpty() }
        screenshot("camera")
        composeRule.onNodeWithTag("shutter").performClick()
        composeRule.waitUntil(20_000) { composeRule.onAllNodesWithContentDescription("第 1 页").fetchSemanticsNodes().isNotEmpty() }
        // The page thumbnail appears first, then the failure text. The second screenshot is taken
        // only after both.
        composeRule.waitUntil(20_000) { composeRule.onAllNodesWithText("处理失败").fetchSemanticsNodes().isNotEmpty() }
        screenshot("camera-page")
    }

    private fun screenshot(name: String) {
        composeRule.waitForIdle()
        val root = composeRule.activity.window.decorView
        // Draws the decor view into a bitmap of its laid-out size, after waitForIdle has let
        // composition settle.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // target is relative to the working directory and must already exist, or outputStream
        // throws FileNotFoundException.
        val file = File("target", "flow-$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: ${file.path}")
    }
}
