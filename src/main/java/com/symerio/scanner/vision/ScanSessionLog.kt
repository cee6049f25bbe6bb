/*
 * Writes camera-session events to logcat under one tag, each as "event" or "event | detail". Most
 * entry points suppress repeats in one of three ways. Some compare a composed key string with the
 * last one logged. Some throttle on wall-clock milliseconds. The overlay and stability calls keep
 * flags so that only transitions are logged. All state lives in unsynchronized vars of a singleton
 * object, so every caller shares it, and reset() clears the dedupe keys and flags between
 * sessions.
 */
package com.symerio.scanner.vision

import android.util.Log
import android.util.Size

/**
 * 相机会话节奏日志（对焦 / 检测 / 绿框 / 拍摄）。
 */
object ScanSessionLog {
    const val TAG = "ScanSession"

    /**
     * Holds the last "name|detail" key written by phase(). detectMiss and frameDropped share it,
     * so switching from one event to the other always logs, while a repeat of the same event with
     * the same detail is dropped.
     */
    private var lastPhase: String? = null
    /**
     * Throttle timestamps start at 0, so the first throttled call of each kind always logs.
     */
    private var lastDetectPulseMs: Long = 0L
    private var lastJitterLogMs: Long = 0L
    /**
     * Incremented only by focusRequest. focusResult prints the current value, so a result is
     * numbered with the most recent request even when it belongs to an earlier one.
     */
    private var focusSeq = 0
    private var lastAnalysisTransformKey: String? = null
    private var lastPreviewLayoutKey: String? = null
    private var lastHint: String? = null
    /**
     * overlayVisible and inHold encode off (false/false), shown (true/false) and held (inHold
     * true). Only changes between these states are logged.
     */
    private var overlayVisible: Boolean = false
    private var inHold: Boolean = false
    private var lastAreaRejectLogMs: Long = 0L
    private var lastDetectOkKey: String? = null
    private var lastUiSnapshotKey: String? = null
    private var lastBlockReason: String? = null
    private var lastBlockLogMs: Long = 0L
    /**
     * stableLatchedLogged allows one stable_latch entry per stability cycle. lastStable is null
     * until stableReady first runs, so stableLost logs nothing before that.
     */
    private var stableLatchedLogged: Boolean = false
    private var lastStable: Boolean? = null

    /**
     * The throttle timestamps, focusSeq and the auto-block reason are not cleared here, so
     * throttle windows and focus numbering carry over into the next session.
     */
    fun reset() {
        lastPhase = null
        lastDetectPulseMs = 0L
        lastPreviewLayoutKey = null
        lastAnalysisTransformKey = null
        lastHint = null
        overlayVisible = false
        inHold = false
        lastDetectOkKey = null
        lastUiSnapshotKey = null
        stableLatchedLogged = false
        lastStable = null
        i("session_reset")
    }

    fun sessionStart(
        tier: String,
        analysis: Size,
        frameSkip: Int,
        quality: String,
    ) {
        i(
            "session_start",
            "tier=$tier analysis=${analysis.width}x${analysis.height} skip=$frameSkip $quality",
        )
    }

    fun cameraBindStart() {
        i("camera_bind_start")
    }

    fun cameraBound(
        preview: Size,
        analysis: Size,
        rotation: Int,
        previewViewMode: String,
    ) {
        i(
            "camera_bind",
            "preview=${preview.width}x${preview.height} analysis=${analysis.width}x${analysis.height} " +
                "rot=$rotation mode=$previewViewMode",
        )
    }

    fun previewLayout(
        composeW: Int,
        composeH: Int,
        previewW: Int,
        previewH: Int,
        hasOutputTransform: Boolean,
    ) {
        // The key is used only for equality and differs in layout from the logged text. Any change
        // in any of the five values logs again.
        val key = "${composeW} x$composeH|${previewW} x$previewH|tf=$hasOutputTransform"
        if (key == lastPreviewLayoutKey) return
        lastPreviewLayoutKey = key
        i(
            "preview_layout",
            "compose=${composeW}x$composeH preview=${previewW}x$previewH outputTf=${if (hasOutputTransform) 1 else 0}",
        )
    }

    /** 分析帧缓冲、裁剪与旋转信息（参数不变时不重复记录） */
    fun analysisTransform(
        bufferW: Int,
        bufferH: Int,
        cropW: Int,
        cropH: Int,
        rotationDegrees: Int,
    ) {
        val key = "${bufferW} x$bufferH|crop=${cropW} x$cropH|rot=$rotationDegrees"
        if (key == lastAnalysisTransformKey) return
        lastAnalysisTransformKey = key
        i(
            "analysis_transform",
            "buffer=${bufferW}x$bufferH crop=${cropW}x$cropH rot=$rotationDegrees",
        )
    }

    fun torch(enabled: Boolean) {
        i(if (enabled) "torch_on" else "torch_off")
    }

    fun autofocusSession(applied: Boolean, detail: String = "") {
        i(
            if (applied) "af_session_ok" else "af_session_fail",
            detail,
        )
    }

    fun greenOverlayOn(confidence: Float, stableFrames: Int) {
        // Skips only while the overlay is shown and not held. Calling this from hold logs green_on
        // again, which marks the recovery.
        if (overlayVisible && !inHold) return
        overlayVisible = true
        inHold = false
        i("green_on", "conf=${conf(confidence)} stable=$stableFrames")
    }

    fun greenOverlayHold(misses: Int, missMs: Long) {
        // Does not require the overlay to be visible. One hold entry is written until
        // greenOverlayOn or greenOverlayOff clears inHold.
        if (inHold) return
        inHold = true
        i("green_hold", "miss=$misses ${missMs}ms")
    }

    fun greenOverlayOff(reason: String) {
        // Logs only if the overlay was shown or held, so repeated misses produce a single
        // green_off.
        if (!overlayVisible && !inHold) return
        overlayVisible = false
        inHold = false
        i("green_off", reason)
    }

    fun detectOk(
        confidence: Float,
        stableFrames: Int,
        movement: Float,
        sharpness: Double,
        frameW: Int,
        frameH: Int,
    ) {
        // The key rounds sharpness to 0 decimals and leaves out frame size. For example, sharpness
        // 123.4 followed by 123.2 with the other values unchanged gives the same key and is
        // skipped.
        val key = "${conf(confidence)}_${stableFrames}_${f(movement, 3)}_${f(sharpness, 0)}"
        if (key == lastDetectOkKey) return
        lastDetectOkKey = key
        i(
            "detect_ok",
            "conf=${conf(confidence)} stable=$stableFrames move=${f(movement, 3)} " +
                "sharp=${sharp(sharpness)} frame=${frameW}x$frameH",
        )
    }

    fun detectPulse(
        confidence: Float,
        stableFrames: Int,
        latched: Boolean,
        sharpness: Double?,
        qualityAllowsAuto: Boolean?,
    ) {
        val now = System.currentTimeMillis()
        // Allows at most one pulse every 3000 ms, whatever the values. Calls inside the window are
        // dropped and do not move the window.
        if (now - lastDetectPulseMs < 3000L) return
        lastDetectPulseMs = now
        val sharpPart = sharpness?.let { " sharp=${sharp(it)}" }.orEmpty()
        val autoPart = qualityAllowsAuto?.let { " autoOk=${if (it) 1 else 0}" }.orEmpty()
        i(
            "detect_pulse",
            "conf=${conf(confidence)} stable=$stableFrames latch=${if (latched) 1 else 0}$sharpPart$autoPart",
        )
    }

    fun detectMiss(reason: String, sharpness: Double? = null) {
        greenOverlayOff(reason)
        // Clearing the key makes the first detect_ok after a miss log even if its values match the
        // last success.
        lastDetectOkKey = null
        val sharpPart = sharpness?.let { " sharp=${sharp(it)}" }.orEmpty()
        phase("no_detect", reason + sharpPart)
    }

    fun pipelineError(stage: String, message: String) {
        i("pipeline_error", "$stage: $message")
    }

    fun stableLatched(stableFrames: Int, required: Int) {
        if (stableLatchedLogged) return
        stableLatchedLogged = true
        i("stable_latch", "frames=$stableFrames/$required")
    }

    fun stableReady(streak: Int, conf: Float, sharpness: Double) {
        // Logs once per transition into the stable state. Later calls are ignored until stableLost
        // sets lastStable to false.
        if (lastStable == true) return
        lastStable = true
        i("stable_ready", "streak=$streak conf=${conf(conf)} sharp=${sharp(sharpness)}")
    }

    fun stableLost(reason: String) {
        if (lastStable != true) return
        lastStable = false
        // Re-arms stable_latch so the next stability cycle logs its latch again.
        stableLatchedLogged = false
        i("stable_lost", reason)
    }

    /** UI 层按钮/提示状态快照（内容不变时不重复记录） */
    fun uiSnapshot(
        isStable: Boolean,
        stableFrames: Int,
        hasOverlay: Boolean,
        hint: String?,
        autoReadyStreak: Int,
    ) {
        // A null hint is written as "-" in both the key and the message, so null and a literal "-"
        // hint dedupe as equal.
        val key = "${isStable}|$stableFrames|$hasOverlay|${hint ?: "-"}|$autoReadyStreak"
        if (key == lastUiSnapshotKey) return
        lastUiSnapshotKey = key
        i(
            "ui_state",
            "stable=${if (isStable) 1 else 0} frames=$stableFrames " +
                "overlay=${if (hasOverlay) 1 else 0} readyStreak=$autoReadyStreak hint=${hint ?: "-"}",
        )
    }

    fun hintChanged(hint: String?) {
        // Only changes are logged. Known hint texts map to fixed event names, and any other text
        // falls through to a generic "hint" event that carries the text itself.
        if (hint == lastHint) return
        lastHint = hint
        when (hint) {
            null -> i("hint_clear")
            "未检测到文档，请调整角度" -> i("hint_no_doc", "无文档")
            "画面太糊，请保持稳定" -> i("hint_blur", "画面太糊")
            "检测到边缘，请调整角度或距离" -> i("hint_low_conf", "边缘弱")
            "请调整角度，未稳定检测到文档" -> i("hint_unstable", "未稳定检测")
            "请放平文档或靠近一些" -> i("hint_geometry", "角度/距离")
            "请平放文档，避开反光" -> i("hint_align", "摆放")
            "画面模糊，请调整手机高度或点击屏幕对焦" -> i("hint_blur_preview", "预览模糊/对焦")
            else -> i("hint", hint)
        }
    }

    fun qualitySample(
        confidenceOk: Boolean,
        sharpnessOk: Boolean,
        geometryOk: Boolean,
        confidence: Float,
        sharpness: Double,
        allowsAuto: Boolean,
        tuning: CaptureQualityTuning,
    ) {
        // One line records both the pass/fail flags and the tuning thresholds they were judged
        // against, so a rejection can be read from a single entry.
        val path = buildString {
            append("ok=${if (allowsAuto) 1 else 0}")
            append(" conf=${conf(confidence)}(${if (confidenceOk) 1 else 0})")
            append(" sharp=${sharp(sharpness)}(${if (sharpnessOk) 1 else 0})")
            append(" geom=${if (geometryOk) 1 else 0}")
            append(" exposure=${tuning.exposure}")
            append(" shadow=${tuning.shadow}")
            append(" minConf=${conf(tuning.minAutoConfidence)}")
            append(" minSharp=${sharp(tuning.minSharpness)}")
            append(" maxAngle=${f(tuning.maxAngleDeviation, 1)}")
        }
        i("quality", path)
    }

    fun focus(where: String, x: Float, y: Float) {
        i("focus", "$where (${conf(x)},${conf(y)})")
    }

    /** 对焦请求开始（每次请求序号自增） */
    fun focusRequest(
        source: String,
        xPx: Float,
        yPx: Float,
        previewW: Int,
        previewH: Int,
        resetMetering: Boolean,
    ) {
        // Numbering starts at 1 for the first request.
        focusSeq++
        i(
            "focus_req",
            "#$focusSeq $source px=(${xPx.toInt()},${yPx.toInt()}) view=${previewW}x$previewH reset=${if (resetMetering) 1 else 0}",
        )
    }

    fun focusSkipped(reason: String, detail: String = "") {
        // The if-expression is the right operand of +, so an empty detail adds nothing and a
        // non-empty one is joined with a space.
        i("focus_skip", reason + if (detail.isEmpty()) "" else " $detail")
    }

    fun focusResult(
        source: String,
        xPx: Float,
        yPx: Float,
        success: Boolean,
        error: String? = null,
    ) {
        // The error suffix appears only when an error string is passed.
        val errPart = error?.let { " err=$it" }.orEmpty()
        i(
            if (success) "focus_ok" else "focus_fail",
            "#$focusSeq $source (${xPx.toInt()},${yPx.toInt()})$errPart",
        )
    }

    /** 自动拍照被拦截；同一原因 1.5 秒内只记录一次 */
    fun autoCaptureBlocked(reason: String) {
        val now = System.currentTimeMillis()
        // Throttles per reason. For example, A at 0 ms logs, A at 1000 ms is dropped, B at 1200 ms
        // logs, and A at 1300 ms logs because the reason changed.
        if (reason == lastBlockReason && now - lastBlockLogMs < 1500L) return
        lastBlockReason = reason
        lastBlockLogMs = now
        i("auto_block", reason)
    }

    fun autoCaptureTrigger() {
        i("auto_trigger")
    }

    fun captureStart(manual: Boolean, hasOverlay: Boolean) {
        i(
            if (manual) "capture_manual" else "capture_auto",
            "overlay=${if (hasOverlay) 1 else 0}",
        )
    }

    fun captureOk(manual: Boolean, path: String) {
        // Keeps only the text after the last '/'. A path with no slash is logged whole.
        i(
            if (manual) "capture_ok_manual" else "capture_ok_auto",
            path.substringAfterLast('/'),
        )
    }

    fun captureFail(manual: Boolean, reason: String) {
        i(
            if (manual) "capture_fail_manual" else "capture_fail_auto",
            reason,
        )
    }

    fun movementReset(delta: Float) {
        val now = System.currentTimeMillis()
        // Jitter entries are limited to one per 800 ms.
        if (now - lastJitterLogMs < 800L) return
        lastJitterLogMs = now
        i("jitter", "move=${f(delta, 3)}")
    }

    fun areaReject(areaRatio: Double) {
        val now = System.currentTimeMillis()
        // Area rejections are limited to one per 1200 ms.
        if (now - lastAreaRejectLogMs < 1200L) return
        lastAreaRejectLogMs = now
        i("area_reject", "ratio=${f(areaRatio, 3)}")
    }

    fun trackerReset(reason: String) {
        i("track_reset", reason)
    }

    fun frameDropped(reason: String) {
        phase("frame_drop", reason)
    }

    private fun phase(name: String, detail: String = "") {
        val key = "$name|$detail"
        // Drops an exact repeat of the previous phase entry, and any other phase entry in between
        // re-enables it.
        if (key == lastPhase) return
        lastPhase = key
        i(name, detail)
    }

    private fun i(event: String, detail: String = "") {
        val msg = if (detail.isEmpty()) event else "$event | $detail"
        Log.i(TAG, msg)
    }

    /**
     * conf also formats focus coordinates to two decimals. The Double overload of f defaults to
     * two decimals, and sharp uses one.
     */
    private fun conf(value: Float): String = String.format("%.2f", value)
    private fun f(value: Float, decimals: Int): String = String.format("%.${decimals}f", value)
    private fun f(value: Double, decimals: Int = 2): String = String.format("%.${decimals}f", value)
    private fun sharp(value: Double): String = f(value, 1)
}
