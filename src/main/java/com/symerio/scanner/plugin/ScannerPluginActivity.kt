/*
 * Runs a document scan for a caller that launches this Activity and reads back a JSON result.
 * onCreate reads the launch options from the intent extras, checks that the SDK and the preview
 * detector are ready, and then hosts the ScannerFlow UI in plugin mode. ScannerFlow's callbacks
 * end in the finish methods. The resultDelivered flag lets only the first success, cancel or error
 * result be set, and onDestroy fills in a cancel result if none was set. The companion holds the
 * extra keys and parse helpers for the caller, and a top-level function saves a bitmap as a JPEG
 * in the cache.
 */
package com.symerio.scanner.plugin

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.symerio.scanner.R
import com.symerio.scanner.ScannerCompletionMode
import com.symerio.scanner.ScannerFlow
import com.symerio.scanner.ScannerSdk
import com.symerio.scanner.ScannerTheme
import com.symerio.scanner.model.CropMode
import com.symerio.scanner.ui.camera.ScanUiStyle
import com.symerio.scanner.util.CrashReporter
import com.symerio.scanner.util.ScanBreadcrumb
import com.symerio.scanner.util.ScannerLaunchGate
import com.symerio.scanner.vision.TxxPreviewDetector
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * 通过显式 Intent 启动的扫描 Activity,扫描结果以 JSON 形式经 setResult 返回。
 */
class ScannerPluginActivity : ComponentActivity() {
    /**
     * Set to true by each finish method and by onDestroy before they set a result, so any later
     * result attempt returns without overwriting the first.
     */
    @Volatile
    private var resultDelivered = false
    /**
     * Echoed in every result intent and checked against ScannerLaunchGate on resume; 0 when
     * neither saved state nor the intent supplies one.
     */
    private var launchSessionId: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Saved state takes precedence over the intent, so the id written in onSaveInstanceState
        // survives recreation.
        launchSessionId = savedInstanceState?.getInt(STATE_LAUNCH_SESSION_ID)
            ?: intent.getIntExtra(EXTRA_LAUNCH_SESSION_ID, 0)
        try {
            enableEdgeToEdge()
            val appContext = applicationContext
            // On init failure the user sees a toast and the caller still gets an error result
            // before the Activity finishes.
            if (!ScannerSdk.ensureInitialized(appContext)) {
                Toast.makeText(this, R.string.opencv_init_failed, Toast.LENGTH_LONG).show()
                finishWithError("智能裁边暂时用不了")
                return
            }
            // Only a fresh launch starts a breadcrumb session, not a recreation from saved state.
            if (savedInstanceState == null) ScanBreadcrumb.beginSession(appContext)

            // 开扫前预检检测器是否可用;不可用时直接以错误结束,交给调用方处理。
            val probe = TxxPreviewDetector(appContext)
            // A throwing ensureReady counts as not ready, so the probe is still released on the
            // next line.
            val detectorReady = runCatching {
                probe.ensureReady()
            }.getOrDefault(false)
            // The probe exists only for this check and is released whatever the outcome.
            probe.release()
            if (!detectorReady) {
                finishWithError("智能裁边暂时用不了")
                return
            }
            // Missing, zero or negative values all become Int.MAX_VALUE: 5 stays 5, while 0 or -3
            // become Int.MAX_VALUE.
            val maxCaptureCount = intent.getIntExtra(EXTRA_MAX_CAPTURE_COUNT, Int.MAX_VALUE)
                .takeIf { it > 0 } ?: Int.MAX_VALUE
            val showResultPage = intent.getBooleanExtra(EXTRA_SHOW_RESULT_PAGE, false)
            val guideHint = intent.getStringExtra(EXTRA_GUIDE_HINT)?.trim()?.takeIf { it.isNotEmpty() }
            val enableGallery = intent.getBooleanExtra(EXTRA_ENABLE_GALLERY, true)
            val scanUiStyle = ScanUiStyle.fromParam(intent.getStringExtra(EXTRA_SCAN_UI_STYLE))
            // 裁边类型与增强开关作为 ScannerFlow 的初始选项。
            val initialCropMode = CropMode.fromParam(intent.getStringExtra(EXTRA_CROP_MODE))
            val initialEnhance = intent.getBooleanExtra(EXTRA_ENHANCE, true)
            // Cancel and back both give a cancel result with no message, while errors carry
            // ScannerFlow's message through to the caller.
            setContent {
                ScannerTheme {
                    ScannerFlow(
                        completionMode = ScannerCompletionMode.Plugin,
                        maxCaptureCount = maxCaptureCount,
                        showResultPage = showResultPage,
                        guideHint = guideHint,
                        enableGallery = enableGallery,
                        scanUiStyle = scanUiStyle,
                        cropMode = initialCropMode,
                        enhance = initialEnhance,
                        onPluginComplete = { result ->
                            finishWithSuccessSafely(result)
                        },
                        onPluginCancel = {
                            finishWithCancel()
                        },
                        onPluginError = { message ->
                            finishWithError(message)
                        },
                        onBack = {
                            finishWithCancel()
                        },
                    )
                }
            }
        } catch (t: Throwable) {
            // Any throw during setup, including from the detector constructor, becomes an error
            // result instead of a crash.
            Log.e(TAG, "Scanner failed to start", t)
            finishWithError(t)
        }
    }

    /**
     * Keeps the launch session id across recreation; onCreate reads it back first.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(STATE_LAUNCH_SESSION_ID, launchSessionId)
    }

    override fun onResume() {
        super.onResume()
        // When the gate rejects this session id, the Activity finishes with a cancel result; one
        // set later, in onDestroy, would not reach the caller.
        if (!ScannerLaunchGate.onActivityResumed(launchSessionId)) {
            // This path uses the same message as the fallback result in onDestroy.
            Log.w(TAG, "launch already timed out, finishing late activity")
            finishWithCancel("用户取消")
        }
    }

    override fun onDestroy() {
        // Failures from the crash upload are swallowed so they cannot stop the fallback result
        // below or super.onDestroy.
        runCatching { CrashReporter.uploadPendingInBackground() }
        // 尚未交付结果就被销毁时补发取消结果;配置变更重建除外。
        if (!resultDelivered && !isChangingConfigurations) {
            resultDelivered = true
            val result = JSONObject()
                .put("success", false)
                .put(
                    "message",
                    "用户取消",
                )
            setResult(RESULT_CANCELED, resultIntent(result))
        }
        super.onDestroy()
    }

    /**
     * Wraps finishWithSuccess so a failure while building the JSON becomes an error result.
     */
    fun finishWithSuccessSafely(result: ScannerResult) {
        try {
            finishWithSuccess(result)
        } catch (t: Throwable) {
            Log.e(TAG, "Failed to deliver scan result", t)
            finishWithError(t)
        }
    }

    /**
     * Does nothing if any result was already delivered.
     */
    private fun finishWithSuccess(result: ScannerResult) {
        if (resultDelivered) return
        // With no pages the result itself is the only page. With 3 pages the top level is page 1's
        // fields plus "pages" holding all 3, page 1 included.
        val pages = result.pages.ifEmpty { listOf(result) }
        val first = pageToJson(pages.first())
        first.put("success", true)
        if (pages.size > 1) {
            val array = JSONArray()
            pages.forEach { array.put(pageToJson(it)) }
            first.put("pages", array)
        }
        // Set once the JSON is built: a page that cannot be written as JSON throws above and
        // finishWithSuccessSafely can still deliver the error.
        resultDelivered = true
        setResult(RESULT_OK, resultIntent(first))
        finish()
    }

    /**
     * Sets a cancel result with "success" false; "message" is added only when a reason is given.
     */
    private fun finishWithCancel(reason: String? = null) {
        // The return inside let leaves finishWithCancel when a result was already delivered.
        val result = resultDelivered.let {
            if (it) return
            resultDelivered = true
            JSONObject().put("success", false).apply {
                if (reason != null) put("message", reason)
            }
        }
        setResult(RESULT_CANCELED, resultIntent(result))
        // finish is only requested when the Activity is not already finishing.
        if (!isFinishing) finish()
    }

    /**
     * Logs the throwable and gives the caller a fixed user-facing message, not the exception text.
     */
    private fun finishWithError(t: Throwable) {
        Log.e(TAG, "scanner error", t)
        finishWithError("扫描没有完成，请再试一次")
    }

    /**
     * Error results differ from cancels only by "error" being true and "message" always being
     * present; both use RESULT_CANCELED.
     */
    private fun finishWithError(message: String) {
        if (resultDelivered) return
        resultDelivered = true
        val result = JSONObject()
            .put("success", false)
            .put("error", true)
            .put("message", message)
        setResult(RESULT_CANCELED, resultIntent(result))
        if (!isFinishing) finish()
    }

    /**
     * Every result is serialized to a string extra and carries the launch session id back
     * unchanged.
     */
    private fun resultIntent(result: JSONObject): Intent {
        return Intent()
            .putExtra(EXTRA_RESULT_JSON, result.toString())
            .putExtra(EXTRA_LAUNCH_SESSION_ID, launchSessionId)
    }

    /**
     * Fields for the default-enhancement values, detected scene and quality report are added only
     * when non-null, so the caller must treat them as optional.
     */
    private fun pageToJson(result: ScannerResult): JSONObject = JSONObject().apply {
        put("originalImagePath", result.originalImagePath)
        put("correctedImagePath", result.correctedImagePath)
        put("enhancedImagePath", result.enhancedImagePath)
        put("enhancementMode", result.enhancementMode.name)
        put("enhancementStatus", result.enhancementStatus)
        put("enhancementReason", result.enhancementReason)
        result.detectedScene?.let { put("detectedScene", it.name) }
        result.defaultEnhancementMode?.let { put("defaultEnhancementMode", it.name) }
        result.defaultEnhancementStatus?.let { put("defaultEnhancementStatus", it) }
        result.defaultEnhancementReason?.let { put("defaultEnhancementReason", it) }
        result.qualityReportPath?.let { put("qualityReportPath", it) }
        put("corners", cornersToJson(result))
    }

    /**
     * Writes each corner point as an object with x and y, in list order, next to the corners'
     * confidence.
     */
    private fun cornersToJson(result: ScannerResult): JSONObject {
        val points = JSONArray()
        result.corners.points.forEach { point ->
            points.put(JSONObject().put("x", point.x).put("y", point.y))
        }
        return JSONObject()
            .put("confidence", result.corners.confidence)
            .put("points", points)
    }

    companion object {
        private const val TAG = "ScannerPluginActivity"

        /** 结果 JSON 所在的 extra key。 */
        const val EXTRA_RESULT_JSON = "txx_scanner_result_json"
        /** 启动会话 id,随结果原样带回。 */
        const val EXTRA_LAUNCH_SESSION_ID = "txx_scanner_launch_session_id"

        /**
         * Gives 0 for a null intent or a missing extra, the same default onCreate uses.
         */
        fun parseLaunchSessionId(intent: Intent?): Int {
            return intent?.getIntExtra(EXTRA_LAUNCH_SESSION_ID, 0) ?: 0
        }
        /** 本次会话最多拍摄几页；不传或 <=0 表示不限制。 */
        const val EXTRA_MAX_CAPTURE_COUNT = "txx_scanner_max_capture_count"
        /** 是否显示结果页,默认不显示。 */
        const val EXTRA_SHOW_RESULT_PAGE = "txx_scanner_show_result_page"
        /** 业务自定义扫描引导文字；空白视为不传。 */
        const val EXTRA_GUIDE_HINT = "txx_scanner_guide_hint"
        /** 是否显示扫描页相册入口；默认显示。 */
        const val EXTRA_ENABLE_GALLERY = "txx_scanner_enable_gallery"
        /** 扫描页视觉风格参数,由 ScanUiStyle.fromParam 解析。 */
        const val EXTRA_SCAN_UI_STYLE = "txx_scanner_scan_ui_style"
        /** 裁边类型参数,由 CropMode.fromParam 解析。 */
        const val EXTRA_CROP_MODE = "txx_scanner_crop_mode"
        /** 是否默认开启图像增强,默认开启。 */
        const val EXTRA_ENHANCE = "txx_scanner_enhance"

        /**
         * Returns null for a null intent, a missing extra, or a string that is not valid JSON.
         */
        fun parseResult(intent: Intent?): JSONObject? {
            return intent?.getStringExtra(EXTRA_RESULT_JSON)?.let { raw ->
                runCatching { JSONObject(raw) }.getOrNull()
            }
        }

        private const val STATE_LAUNCH_SESSION_ID = "txx_scanner_state_launch_session_id"
    }
}

/**
 * Writes the bitmap as a JPEG into a plugin folder under the app cache and returns its absolute
 * path, or throws if the file was not written.
 */
fun saveEnhancedBitmapForPlugin(
    context: Context,
    bitmap: Bitmap,
): String {
    // mkdirs creates the folder if it is absent; its return value is not checked, so a failure
    // shows up when the stream is opened.
    val dir = File(context.cacheDir, "txx_scanner_plugin").apply { mkdirs() }
    // The name depends only on the current time in milliseconds.
    val outFile = File(dir, "enhanced_${System.currentTimeMillis()}.jpg")
    // Quality is 92 on the 0–100 JPEG scale; use closes the stream even if compress throws.
    val saved = outFile.outputStream().use {
        bitmap.compress(Bitmap.CompressFormat.JPEG, 92, it)
    }
    // Treats a false compress result, a missing file or an empty file as failure and removes any
    // partial file before throwing.
    if (!saved || !outFile.exists() || outFile.length() <= 0L) {
        runCatching { outFile.delete() }
        throw IllegalStateException("增强图保存失败")
    }
    return outFile.absolutePath
}
