/*
 * Each test drives TxxScannerModule the way a uni-app host would. A real Activity is the host and
 * is attached through UniSDKInstance, and a shared callback appends every JSON reply to results,
 * so assertions read replies in call order. Scanner launches are taken from the host's shadow as
 * the next activity started for result. runScanner then runs ScannerPluginActivity with that
 * intent and feeds its outcome back through onActivityResult with REQUEST_CODE, and timeouts are
 * reached by idling the main looper.
 */
package uni.dcloud.io.txxscanner

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.alibaba.fastjson.JSONObject
import com.symerio.scanner.model.DocumentCorners
import com.symerio.scanner.model.EnhancementMode
import com.symerio.scanner.plugin.ScannerPluginActivity
import com.symerio.scanner.plugin.ScannerResult
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.feature.uniapp.common.UniModule
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The module as a uni-app host drives it: JS calls, the host Activity's results and destroy. */
@RunWith(RobolectricTestRunner::class)
class TxxScannerModuleTest {
    private val host = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val results = mutableListOf<JSONObject>()
    /**
     * Every reply is cast to JSONObject, so a reply of any other type fails the test at the cast
     * rather than at an assertion.
     */
    private val callback = UniJSCallback { results += it as JSONObject }
    /**
     * JUnit makes a new instance of the class for each test, so every test starts with a fresh
     * host, module and empty results.
     */
    private val module = newModule()

    private fun newModule() = TxxScannerModule().apply { mUniSDKInstance = UniModule.UniSDKInstance(host) }

    private fun open(options: String?): Intent {
        module.openScanner(options?.let { JSONObject.parseObject(it) }, callback)
        // This consumes the launch the shadow recorded. If openScanner started nothing, the value
        // is null and reading intent throws.
        return shadowOf(host).nextStartedActivityForResult.intent
    }

    /** Runs the started scanner Activity and hands its result back, as the host Activity does. */
    private fun runScanner(intent: Intent) {
        // setup() runs create, start and resume, so whatever result the scanner sets during those
        // steps is what the shadow reports here.
        val scanner = shadowOf(Robolectric.buildActivity(ScannerPluginActivity::class.java, intent).setup().get())
        module.onActivityResult(TxxScannerModule.REQUEST_CODE, scanner.resultCode, scanner.resultIntent)
    }

    /**
     * Both sides are compared as parsed JSONObjects, so key order in the expected text does not
     * matter.
     */
    private fun assertJs(expected: String, actual: JSONObject) = assertEquals(JSONObject.parseObject(expected), actual)

    private fun resultIntent(json: String) = Intent().putExtra(ScannerPluginActivity.EXTRA_RESULT_JSON, json)

    @Test
    fun openScannerStartsTheScannerWithTheOptionsAndTheRefusedLicenceGivesMinus4() {
        // Worked expectations: 2.9 becomes 2, the guide hint loses its surrounding spaces,
        // enableGallery "yes" ends up false, and enhance "no" ends up true.
        val intent = open(
            """{"maxCaptureCount":2.9,"showResultPage":true,"guideHint":" 对准文档 ","scanUiStyle":"paper",
               "enableGallery":"yes","cropMode":"after_shot","enhance":"no"}"""
        )
        assertEquals(ScannerPluginActivity::class.java.name, intent.component!!.className)
        assertEquals(2, intent.getIntExtra(ScannerPluginActivity.EXTRA_MAX_CAPTURE_COUNT, 0))
        assertTrue(intent.getBooleanExtra(ScannerPluginActivity.EXTRA_SHOW_RESULT_PAGE, false))
        assertEquals("对准文档", intent.getStringExtra(ScannerPluginActivity.EXTRA_GUIDE_HINT))
        assertEquals("paper", intent.getStringExtra(ScannerPluginActivity.EXTRA_SCAN_UI_STYLE))
        assertFalse(intent.getBooleanExtra(ScannerPluginActivity.EXTRA_ENABLE_GALLERY, true))
        assertEquals("after_shot", intent.getStringExtra(ScannerPluginActivity.EXTRA_CROP_MODE))
        assertTrue(intent.getBooleanExtra(ScannerPluginActivity.EXTRA_ENHANCE, false))

        // This is asked after the launch but before the scanner runs, and the reply is still
        // visible false.
        module.isScannerVisible(callback)
        runScanner(intent)
        module.isScannerVisible(callback)
        assertJs("""{"success":true,"visible":false}""", results[0])
        // The second reply comes from runScanner: the scanner run under Robolectric ends with code
        // -4.
        assertJs("""{"success":false,"code":-4,"message":"智能裁边暂时用不了"}""", results[1])
        assertJs("""{"success":true,"visible":false}""", results[2])
    }

    @Test
    fun maxCaptureCountTakesNumberStringsAndDropsZero() {
        assertEquals(3, open("""{"maxCaptureCount":"3"}""").getIntExtra(ScannerPluginActivity.EXTRA_MAX_CAPTURE_COUNT, 0))
        // The destroy ends the pending session; without it the second open would be refused with
        // -2.
        module.onActivityDestroy()
        // A count of 0 leaves the extra out entirely rather than sending 0.
        assertFalse(open("""{"maxCaptureCount":0}""").hasExtra(ScannerPluginActivity.EXTRA_MAX_CAPTURE_COUNT))
    }

    @Test
    fun openScannerIsRefusedWithoutAnActivityAndWhileOneIsPending() {
        // The instance wraps the application context rather than an Activity, so this call is
        // refused with -3.
        TxxScannerModule().apply { mUniSDKInstance = UniModule.UniSDKInstance(host.applicationContext) }
            .openScanner(null, callback)
        // This launch succeeds and sends no reply, so only the two refusals reach results.
        open(null)
        module.openScanner(null, callback)
        assertEquals(listOf(-3, -2), results.map { it.getIntValue("code") })
    }

    @Test
    fun aLaunchThatNeverComesUpTimesOutAfterFiveSeconds() {
        open(null)
        // The scanner Activity is never run here, so nothing answers. 4900 ms is still quiet, and
        // the next 100 ms reaches the 5000 ms timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4_900))
        assertTrue(results.isEmpty())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertJs("""{"success":false,"code":-3,"message":"扫描页没有打开，已改用系统相机"}""", results.single())
    }

    @Test
    fun hostDestroyedWhilePendingGivesMinus1AndTheOldSessionsResultIsIgnored() {
        val first = open(null)
        // Destroy answers the first session with -1 and lets a new open succeed.
        module.onActivityDestroy()
        val second = open(null)
        // This is the first session's late result; results staying at size 1 shows it was dropped.
        runScanner(first)
        assertEquals(1, results.size)
        runScanner(second)
        assertJs("""{"success":false,"code":-1,"message":"扫描中断了，请再点一次"}""", results[0])
        assertEquals(-4, results[1].getIntValue("code"))
    }

    @Test
    fun isReadyNeedsAContextAndLoadsOpenCv() {
        module.isReady(callback)
        // This module has no UniSDKInstance, which is what makes it report not ready.
        TxxScannerModule().isReady(callback)
        assertJs("""{"success":true,"ready":true}""", results[0])
        assertEquals(false, results[1]["success"])
        assertEquals(false, results[1]["ready"])
        assertEquals("上下文不可用", results[1]["message"])
    }

    @Test
    fun aTwoPageScanReachesJsAsSuccessWithFileUris() {
        open(null)
        fun page(n: Int) = ScannerResult(
            originalImagePath = "/data/scan/original_$n.jpg",
            correctedImagePath = "/data/scan/corrected_$n.jpg",
            enhancedImagePath = "/data/scan/enhanced_$n.jpg",
            enhancementMode = EnhancementMode.MagicColor,
            corners = DocumentCorners.fullFrame(),
        )
        // The Activity as the flow leaves it once the scan is done.
        val scanner = Robolectric.buildActivity(ScannerPluginActivity::class.java, Intent()).get()
        scanner.finishWithSuccessSafely(page(1).copy(pages = listOf(page(1), page(2))))
        val shadow = shadowOf(scanner)
        assertEquals(Activity.RESULT_OK, shadow.resultCode)
        assertEquals(2, ScannerPluginActivity.parseResult(shadow.resultIntent)!!.getJSONArray("pages").length())

        // The expected JS reply turns paths into file URIs. Its top-level fields come from the
        // first page, and it keeps both pages, each with the four full-frame corner points.
        module.onActivityResult(TxxScannerModule.REQUEST_CODE, shadow.resultCode, shadow.resultIntent)
        val js = results.single()
        assertEquals(true, js["success"])
        assertEquals(0, js["code"])
        assertEquals("file:///data/scan/enhanced_1.jpg", js["enhancedImagePath"])
        assertEquals("MagicColor", js["enhancementMode"])
        val pages = js.getJSONArray("pages")
        assertEquals(2, pages.size)
        assertEquals("file:///data/scan/original_2.jpg", pages.getJSONObject(1)["originalImagePath"])
        assertEquals(4, pages.getJSONObject(1).getJSONObject("corners").getJSONArray("points").size)
    }

    @Test
    fun cancelAndErrorResultsMapToTheirCodes() {
        open(null)
        // A cancel without an error flag maps to code 1; the same result code with "error":true
        // maps to -1.
        module.onActivityResult(TxxScannerModule.REQUEST_CODE, Activity.RESULT_CANCELED, resultIntent("""{"success":false,"message":"用户取消"}"""))
        // The result above closed the session, so a new open is needed before the next result.
        open(null)
        module.onActivityResult(
            TxxScannerModule.REQUEST_CODE, Activity.RESULT_CANCELED,
            resultIntent("""{"success":false,"error":true,"message":"扫描没有完成，请再试一次"}"""),
        )
        assertJs("""{"success":false,"code":1,"message":"用户取消"}""", results[0])
        assertJs("""{"success":false,"code":-1,"message":"扫描没有完成，请再试一次"}""", results[1])
    }
}
