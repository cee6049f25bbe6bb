/*
 * Bridges a script call to a native document-scanner activity and sends its outcome back through
 * one JS callback per launch. openScanner checks for an Activity context, refuses a second launch
 * while a callback is pending, initializes the SDK, opens a ScannerLaunchGate session, arms a
 * five-second timeout and starts the activity with extras parsed from the options. The stored
 * callback and the timeout runnable are the shared state. Whichever of the launch failure, the
 * timeout, onActivityResult or onActivityDestroy runs first takes and clears the callback, so it
 * is invoked at most once. Activity payloads are converted from org.json into fastjson results
 * carrying success, code and message.
 */
package uni.dcloud.io.txxscanner

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.alibaba.fastjson.JSONObject
import com.symerio.scanner.ScannerSdk
import com.symerio.scanner.plugin.ScannerPluginActivity
import com.symerio.scanner.util.ScannerLaunchGate

import io.dcloud.feature.uniapp.annotation.UniJSMethod
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.feature.uniapp.common.UniModule

class TxxScannerModule : UniModule() {

  companion object {
    /**
     * onActivityResult only handles this code and passes every other request code on to super.
     */
    const val REQUEST_CODE = 9101
    /**
     * Negative codes let the script tell apart busy (-2), launch failure or timeout (-3) and an
     * unavailable engine (-4) from the generic -1.
     */
    private const val CODE_BUSY = -2
    private const val CODE_LAUNCH_TIMEOUT = -3
    private const val CODE_UNAVAILABLE = -4
    private const val TAG = "TxxScannerModule"
    private const val LAUNCH_TIMEOUT_MS = 5_000L
    private const val OPTION_MAX_CAPTURE_COUNT = "maxCaptureCount"
    private const val OPTION_SHOW_RESULT_PAGE = "showResultPage"
    private const val OPTION_GUIDE_HINT = "guideHint"
    private const val OPTION_SCAN_UI_STYLE = "scanUiStyle"
    private const val OPTION_ENABLE_GALLERY = "enableGallery"
    private const val OPTION_CROP_MODE = "cropMode"
    private const val OPTION_ENHANCE = "enhance"
  }

  /**
   * Posts the launch timeout on the main looper, the same thread that the uiThread = true entry
   * points run on.
   */
  private val mainHandler = Handler(Looper.getMainLooper())

  /**
   * A non-null value means a launch is in flight, and it also serves as the busy flag checked by
   * openScanner.
   */
  private var pendingCallback: UniJSCallback? = null
  /**
   * Kept so cancelLaunchTimeout can remove exactly this runnable from mainHandler.
   */
  private var launchTimeout: Runnable? = null

  /**
   * Every early return answers the callback right away and leaves pendingCallback untouched. Only
   * a successful start defers the answer to the result, the timeout or the host's destruction.
   */
  @UniJSMethod(uiThread = true)
  fun openScanner(options: JSONObject?, callback: UniJSCallback?) {
    val activity = mUniSDKInstance?.context as? Activity
    if (activity == null) {
      callback?.invoke(errorResult("扫描页没有打开，已改用系统相机", code = CODE_LAUNCH_TIMEOUT))
      return
    }
    if (pendingCallback != null) {
      callback?.invoke(errorResult("已经在扫描了，请先完成或关掉扫描页", code = CODE_BUSY))
      return
    }
    // If initialization fails, the caller gets CODE_UNAVAILABLE before any session or timeout
    // exists, so there is nothing to undo.
    if (!ScannerSdk.ensureInitialized(activity.applicationContext)) {
      callback?.invoke(
        errorResult(
          message = "智能裁边暂时用不了",
          code = CODE_UNAVAILABLE
        )
      )
      return
    }

    // The session, the callback and the timer are all set before startActivityForResult, so they
    // are in place for whatever answers the launch.
    val sessionId = ScannerLaunchGate.beginSession()
    pendingCallback = callback
    armLaunchTimeout(sessionId)

    try {
      val intent = Intent(activity, ScannerPluginActivity::class.java)
      intent.putExtra(ScannerPluginActivity.EXTRA_LAUNCH_SESSION_ID, sessionId)
      parseMaxCaptureCount(options)?.let {
        intent.putExtra(ScannerPluginActivity.EXTRA_MAX_CAPTURE_COUNT, it)
      }
      if (parseShowResultPage(options)) {
        intent.putExtra(ScannerPluginActivity.EXTRA_SHOW_RESULT_PAGE, true)
      }
      parseGuideHint(options)?.let {
        intent.putExtra(ScannerPluginActivity.EXTRA_GUIDE_HINT, it)
      }
      parseScanUiStyle(options)?.let {
        intent.putExtra(ScannerPluginActivity.EXTRA_SCAN_UI_STYLE, it)
      }
      // Both gallery and enhance flags are always sent, because each parser supplies true when the
      // option is absent.
      intent.putExtra(ScannerPluginActivity.EXTRA_ENABLE_GALLERY, parseEnableGallery(options))
      parseCropMode(options)?.let {
        intent.putExtra(ScannerPluginActivity.EXTRA_CROP_MODE, it)
      }
      intent.putExtra(ScannerPluginActivity.EXTRA_ENHANCE, parseEnhance(options))
      activity.startActivityForResult(intent, REQUEST_CODE)
    } catch (throwable: Throwable) {
      Log.e(TAG, "Failed to launch scanner", throwable)
      cancelLaunchTimeout()
      pendingCallback = null
      ScannerLaunchGate.clear()
      callback?.invoke(errorResult("扫描页没有打开，已改用系统相机", code = CODE_LAUNCH_TIMEOUT))
    }
  }

  @UniJSMethod(uiThread = true)
  fun isScannerVisible(callback: UniJSCallback?) {
    callback?.invoke(JSONObject().apply {
      put("success", true)
      // Reports visible only when the gate says so and this module still holds a callback.
      put("visible", ScannerLaunchGate.isVisible() && pendingCallback != null)
    })
  }

  @UniJSMethod(uiThread = true)
  fun isReady(callback: UniJSCallback?) {
    val context = mUniSDKInstance?.context
    if (context == null) {
      callback?.invoke(errorResult("上下文不可用", ready = false))
      return
    }
    // success mirrors ready, so a failed initialization gives success=false and ready=false
    // without a message.
    val ready = ScannerSdk.ensureInitialized(context.applicationContext)
    callback?.invoke(JSONObject().apply {
      put("success", ready)
      put("ready", ready)
    })
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    if (requestCode != REQUEST_CODE) {
      super.onActivityResult(requestCode, resultCode, data)
      return
    }
    // Results carrying an older session id belong to a superseded launch.
    val activityLaunchSessionId = ScannerPluginActivity.parseLaunchSessionId(data)
    // An id of 0 skips the comparison, so such a result is accepted for the current launch.
    if (
      activityLaunchSessionId != 0 &&
      activityLaunchSessionId != ScannerLaunchGate.currentSessionId()
    ) {
      Log.w(TAG, "Ignoring result from stale scanner session $activityLaunchSessionId")
      return
    }
    cancelLaunchTimeout()
    val callback = pendingCallback
    pendingCallback = null
    // This is reached when the timeout or a launch failure already answered. The gate is then left
    // as it is.
    if (callback == null) {
      Log.w(TAG, "Scanner finished without callback")
      return
    }
    ScannerLaunchGate.clear()
    deliverActivityPayload(callback, ScannerPluginActivity.parseResult(data), resultCode)
  }

  /**
   * Answers any pending launch with a generic error before the host goes away, so the script is
   * not left waiting.
   */
  override fun onActivityDestroy() {
    cancelLaunchTimeout()
    val callback = pendingCallback
    pendingCallback = null
    ScannerLaunchGate.clear()
    if (callback != null) {
      Log.w(TAG, "Host activity destroyed while scanner pending")
      callback.invoke(errorResult("扫描中断了，请再点一次"))
    }
    super.onActivityDestroy()
  }

  /**
   * Cancels any earlier runnable first, so only one timeout is ever queued.
   */
  private fun armLaunchTimeout(sessionId: Int) {
    cancelLaunchTimeout()
    val timeout = Runnable {
      launchTimeout = null
      // When the gate refuses the timeout for this session, the runnable returns without touching
      // the callback.
      if (!ScannerLaunchGate.tryTimeout(sessionId)) return@Runnable
      val callback = pendingCallback
      pendingCallback = null
      callback?.invoke(
        errorResult(
          message = "扫描页没有打开，已改用系统相机",
          code = CODE_LAUNCH_TIMEOUT
        )
      )
    }
    launchTimeout = timeout
    mainHandler.postDelayed(timeout, LAUNCH_TIMEOUT_MS)
  }

  private fun cancelLaunchTimeout() {
    launchTimeout?.let { mainHandler.removeCallbacks(it) }
    launchTimeout = null
  }

  /**
   * A null payload means cancel if the result code is RESULT_CANCELED, otherwise a lost-result
   * error. A payload without success=true becomes an error or a cancel. Anything else becomes the
   * success result.
   */
  private fun deliverActivityPayload(
    callback: UniJSCallback,
    payload: org.json.JSONObject?,
    resultCode: Int
  ) {
    if (payload == null) {
      if (resultCode == Activity.RESULT_CANCELED) {
        callback.invoke(cancelResult())
      } else {
        callback.invoke(errorResult("扫描结果丢失"))
      }
      return
    }

    // For example, {success:false,error:true,message:"OpenCV load failed"} matches
    // isUnavailableMessage and yields code -4 with the fixed unavailable text.
    if (!payload.optBoolean("success", false)) {
      val message = payload.optString("message")
      if (payload.optBoolean("error", false)) {
        val unavailable = isUnavailableMessage(message)
        callback.invoke(
          errorResult(
            message = if (unavailable) {
              "智能裁边暂时用不了"
            } else if (message.isBlank()) {
              "扫描失败"
            } else {
              message
            },
            code = if (unavailable) CODE_UNAVAILABLE else -1
          )
        )
      } else if (message.isNullOrBlank() || message == "用户取消") {
        callback.invoke(cancelResult())
      } else {
        val unavailable = isUnavailableMessage(message)
        callback.invoke(
          errorResult(
            message = if (unavailable) "智能裁边暂时用不了" else message,
            code = if (unavailable) CODE_UNAVAILABLE else -1
          )
        )
      }
      return
    }

    callback.invoke(successResult(payload))
  }

  /**
   * The top level repeats the page fields of the payload itself, and a "pages" array, if present,
   * is added beside them.
   */
  private fun successResult(payload: org.json.JSONObject): JSONObject {
    return JSONObject().apply {
      put("success", true)
      put("code", 0)
      putPageFields(this, payload)
      payload.optJSONArray("pages")?.let { pages ->
        put("pages", mapPages(pages))
      }
    }
  }

  /**
   * The three image paths and three enhancement fields are always written, so absent ones appear
   * as empty strings. The remaining keys are added only when non-blank.
   */
  private fun putPageFields(target: JSONObject, payload: org.json.JSONObject) {
    target.put("originalImagePath", toFileUri(payload.optString("originalImagePath")))
    target.put("correctedImagePath", toFileUri(payload.optString("correctedImagePath")))
    target.put("enhancedImagePath", toFileUri(payload.optString("enhancedImagePath")))
    target.put("enhancementMode", payload.optString("enhancementMode"))
    target.put("enhancementStatus", payload.optString("enhancementStatus"))
    target.put("enhancementReason", payload.optString("enhancementReason"))
    putIfPresent(target, payload, "detectedScene")
    putIfPresent(target, payload, "defaultEnhancementMode")
    putIfPresent(target, payload, "defaultEnhancementStatus")
    putIfPresent(target, payload, "defaultEnhancementReason")

    val qualityReportPath = payload.optString("qualityReportPath")
    if (qualityReportPath.isNotBlank()) {
      target.put("qualityReportPath", toFileUri(qualityReportPath))
    }

    // The corners object is copied by serializing the org.json object and reparsing it as a
    // fastjson object.
    payload.optJSONObject("corners")?.toString()?.let {
      target.put("corners", JSONObject.parseObject(it))
    }
  }

  /**
   * Entries that are not objects are skipped, so output indices can differ from input indices.
   */
  private fun mapPages(pages: org.json.JSONArray): com.alibaba.fastjson.JSONArray {
    val array = com.alibaba.fastjson.JSONArray()
    for (index in 0 until pages.length()) {
      val page = pages.optJSONObject(index) ?: continue
      val pageResult = JSONObject()
      pageResult.put("success", true)
      pageResult.put("code", 0)
      putPageFields(pageResult, page)
      array.add(pageResult)
    }
    return array
  }

  /**
   * For example, 3 or "3" gives 3, 2.7 truncates to 2, and 0, "-1" or "abc" give null, so no extra
   * is sent.
   */
  private fun parseMaxCaptureCount(options: JSONObject?): Int? {
    if (options == null || !options.containsKey(OPTION_MAX_CAPTURE_COUNT)) return null
    val value = options[OPTION_MAX_CAPTURE_COUNT] ?: return null
    val count = when (value) {
      is Number -> value.toInt()
      is String -> value.toIntOrNull()
      else -> null
    } ?: return null
    return count.takeIf { it > 0 }
  }

  /**
   * Defaults to false. Only true, a non-zero number, "true" in any case or "1" turns it on, so
   * "yes" gives false.
   */
  private fun parseShowResultPage(options: JSONObject?): Boolean {
    if (options == null || !options.containsKey(OPTION_SHOW_RESULT_PAGE)) return false
    val value = options[OPTION_SHOW_RESULT_PAGE] ?: return false
    return when (value) {
      is Boolean -> value
      is Number -> value.toInt() != 0
      is String -> value.equals("true", ignoreCase = true) || value == "1"
      else -> false
    }
  }

  /**
   * Non-string values are ignored, and a string that is blank after trimming counts as absent.
   */
  private fun parseGuideHint(options: JSONObject?): String? {
    if (options == null || !options.containsKey(OPTION_GUIDE_HINT)) return null
    val value = options[OPTION_GUIDE_HINT] as? String ?: return null
    return value.trim().takeIf { it.isNotEmpty() }
  }

  private fun parseScanUiStyle(options: JSONObject?): String? {
    if (options == null || !options.containsKey(OPTION_SCAN_UI_STYLE)) return null
    val value = options[OPTION_SCAN_UI_STYLE] as? String ?: return null
    return value.trim().takeIf { it.isNotEmpty() }
  }

  private fun parseCropMode(options: JSONObject?): String? {
    if (options == null || !options.containsKey(OPTION_CROP_MODE)) return null
    val value = options[OPTION_CROP_MODE] as? String ?: return null
    return value.trim().takeIf { it.isNotEmpty() }
  }

  /**
   * Defaults to true. Only false, 0, "false" in any case or "0" turn it off, so "no" still gives
   * true.
   */
  private fun parseEnhance(options: JSONObject?): Boolean {
    if (options == null || !options.containsKey(OPTION_ENHANCE)) return true
    val value = options[OPTION_ENHANCE] ?: return true
    return when (value) {
      is Boolean -> value
      is Number -> value.toInt() != 0
      is String -> !value.equals("false", ignoreCase = true) && value != "0"
      else -> true
    }
  }

  /**
   * An absent or non-string-non-number value gives true, but a string must be "true" in any case
   * or "1", so "yes" gives false here.
   */
  private fun parseEnableGallery(options: JSONObject?): Boolean {
    if (options == null || !options.containsKey(OPTION_ENABLE_GALLERY)) return true
    val value = options[OPTION_ENABLE_GALLERY] ?: return true
    return when (value) {
      is Boolean -> value
      is Number -> value.toInt() != 0
      is String -> value.equals("true", ignoreCase = true) || value == "1"
      else -> true
    }
  }

  private fun toFileUri(path: String): String {
    if (path.isBlank() || path.startsWith("file://")) return path
    return "file://$path"
  }

  private fun putIfPresent(
    target: JSONObject,
    payload: org.json.JSONObject,
    key: String
  ) {
    val value = payload.optString(key)
    if (value.isNotBlank()) {
      target.put(key, value)
    }
  }

  /**
   * A plain substring match, so any message containing one of these fragments is reported as
   * unavailable.
   */
  private fun isUnavailableMessage(message: String): Boolean =
    message.contains("智能裁边暂时用不了") ||
      message.contains("OpenCV") ||
      message.contains("引擎") ||
      message.contains("初始化失败") ||
      message.contains("不可用")

  /**
   * The "ready" key is present only when a value is passed, which only isReady does.
   */
  private fun errorResult(
    message: String,
    ready: Boolean? = null,
    code: Int = -1
  ): JSONObject {
    return JSONObject().apply {
      put("success", false)
      put("code", code)
      put("message", message)
      if (ready != null) put("ready", ready)
    }
  }

  /**
   * Code 1 marks a cancel, the only non-zero code that is not an error.
   */
  private fun cancelResult(): JSONObject {
    return JSONObject().apply {
      put("success", false)
      put("code", 1)
      put("message", "用户取消")
    }
  }
}
