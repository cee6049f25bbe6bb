/*
 * Exercises the processed-page list in standalone and plugin completion modes with pages built
 * from temporary JPEGs. Saving in standalone mode must insert one gallery entry per page, with a
 * patterned name, and write bytes to each one. Plugin completion must hand every page to the host
 * in order, or report an error and leave the done button usable when the output cannot be written.
 */
package com.symerio.scanner.ui.result

import android.content.ComponentName
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.symerio.scanner.ScannerCompletionMode
import com.symerio.scanner.model.CapturedScan
import com.symerio.scanner.model.DocumentCorners
import com.symerio.scanner.model.ProcessedScan
import com.symerio.scanner.plugin.ScannerResult
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The processed list behind the licence check, hosted as ScannerFlow hosts it, with pages made here. */
@RunWith(RobolectricTestRunner::class)
class ProcessedListRouteTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()
    private val folder = TemporaryFolder()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(folder).around(object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<android.app.Application>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }).around(compose)

    private fun page(n: Int): ProcessedScan {
        fun jpeg(name: String) = folder.newFile(name).also {
            ImageIO.write(BufferedImage(120, 160, BufferedImage.TYPE_INT_RGB), "jpg", it)
        }.absolutePath
        // Each page gets its own original, corrected and enhanced files, plus full-frame corners.
        val capture = CapturedScan(jpeg("original_$n.jpg"), 0, DocumentCorners.fullFrame())
        return ProcessedScan(jpeg("corrected_$n.jpg"), capture, defaultEnhancedImagePath = jpeg("enhanced_$n.jpg"))
    }

    @Test
    fun saveAllWritesEveryPageToTheGallery() {
        val pages = listOf(page(1), page(2))
        val resolver = shadowOf(compose.activity.contentResolver)
        // Streams registered for ids 1 and 2 under the images collection capture whatever is
        // written to those URIs.
        val written = (1..2).map { id ->
            ByteArrayOutputStream().also { resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "$id"), it) }
        }
        var completed = false
        compose.setContent {
            ProcessedListRoute(pages, ScannerCompletionMode.Standalone, onBack = {}, onBatchComplete = { completed = true })
        }
        compose.onNodeWithText("全部保存").performClick()
        // Waits up to five seconds for the batch callback.
        compose.waitUntil(5_000) { completed }

        val names = resolver.insertStatements.map { it.contentValues.getAsString(MediaStore.Images.Media.DISPLAY_NAME) }
        assertEquals(2, names.size)
        // The name is SCAN_, eight digits, an underscore, six digits, then the page number. The
        // name is also the failure message.
        assertTrue(names[0], names[0].matches(Regex("SCAN_\\d{8}_\\d{6}_1\\.jpg")))
        assertTrue(names[1].endsWith("_2.jpg"))
        assertTrue(written.all { it.size() > 0 })
    }

    @Test
    fun pluginCompletionHandsEveryPageOn() {
        val pages = listOf(page(1), page(2))
        var result: ScannerResult? = null
        compose.setContent {
            ProcessedListRoute(pages, ScannerCompletionMode.Plugin, onBack = {}, onBatchComplete = {}, onPluginComplete = { result = it })
        }
        compose.onNodeWithText("完成").performClick()
        compose.waitUntil(5_000) { result != null }

        val all = result!!.pages
        // The host must receive the originals in page order.
        assertEquals(listOf(pages[0].originalCapture.imagePath, pages[1].originalCapture.imagePath), all.map { it.originalImagePath })
        assertEquals(pages[1].correctedImagePath, all[1].correctedImagePath)
        // Each page's enhanced image is written for the host.
        assertTrue(all.all { File(it.enhancedImagePath).length() > 0 })
    }

    @Test
    fun pluginCompletionReportsAPageThatCannotBeWrittenAndAllowsARetry() {
        // a file stands where the pages for the host are written
        File(compose.activity.cacheDir, "txx_scanner_plugin").writeText("")
        var error: String? = null
        compose.setContent {
            ProcessedListRoute(listOf(page(1)), ScannerCompletionMode.Plugin, onBack = {}, onBatchComplete = {}, onPluginError = { error = it })
        }
        compose.onNodeWithText("完成").performClick()
        compose.waitUntil(5_000) { error != null }

        assertEquals("插件结果生成失败，请重试", error)
        // After the failure the done button stays enabled, so the user can try again.
        compose.onNodeWithText("完成").assertIsEnabled()
    }
}
