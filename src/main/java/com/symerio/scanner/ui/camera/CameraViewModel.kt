/*
 * Runs a camera document-scanning screen. CameraX analysis frames enter through onFrame, are
 * copied into OpenCV Mats and passed to a PreviewFrameProcessor, whose callback processFrame asks
 * the Txx preview detector for corners and uses guide-frame placeholder corners when it finds
 * none. updateDetection feeds tracked corners through a stable-frame counter, two latches,
 * throttled quality sampling and a display grace period, then publishes the result in uiState;
 * handleGuidePlaceholder resets that state on each miss. Copies of recent frames are kept under
 * wysiwygLock so the capture methods can save what the user saw, and saveCapture downscales,
 * optionally refines and writes it to the cache. A capture is expected to be bracketed by
 * onCaptureStarted and then onCaptureFinished or onCaptureFailed, because the isCapturing flag
 * they toggle is what makes onFrame drop frames.
 */
package com.symerio.scanner.ui.camera

import android.app.Application
import android.util.Log
import android.util.Size

import androidx.camera.core.ImageProxy
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.symerio.scanner.model.CapturedScan
import com.symerio.scanner.model.DocumentCorners
import com.symerio.scanner.model.OverlayMapping
import com.symerio.scanner.util.ScanBreadcrumb
import com.symerio.scanner.vision.AdaptiveCaptureQualityTuning
import com.symerio.scanner.vision.AdaptivePreviewPerformance
import com.symerio.scanner.vision.CameraCoordinateMapper
import com.symerio.scanner.vision.CaptureAuthorityConfig
import com.symerio.scanner.vision.CaptureQualityAnalyzer
import com.symerio.scanner.vision.CaptureQualityTuning
import com.symerio.scanner.vision.DetectionConfig
import com.symerio.scanner.vision.DocumentGuideFrameSpec
import com.symerio.scanner.vision.DocumentPlausibility
import com.symerio.scanner.vision.ImageUtils
import com.symerio.scanner.vision.PreviewInferenceProfiler
import com.symerio.scanner.vision.ScanPipeline
import com.symerio.scanner.vision.ScanSessionLog
import com.symerio.scanner.vision.TemporalSmoother
import com.symerio.scanner.vision.TxxPreviewDetector

import java.io.File
import java.util.concurrent.atomic.AtomicInteger

import kotlin.math.hypot

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import org.opencv.core.Mat

/**
 * Holds all per-session detection state as plain mutable fields. processFrame writes these fields
 * and the public methods read or reset them, while the Mat-holding fields are touched inside
 * synchronized(wysiwygLock) blocks wherever capture code reads them.
 */
class CameraViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        private const val TAG = "CameraViewModel"
    }

    /**
     * Used here only to reset preview state, refine a capture before saving and release native
     * resources in onCleared.
     */
    private val scanPipeline = ScanPipeline(application)
    /**
     * Serves live frames through detectPreview, gallery images through detectFile, and readiness
     * through ensureReady, isReady and statusMessage.
     */
    private val txxPreviewDetector = TxxPreviewDetector(application)
    /**
     * Supplies the frame-skip divisor and the required stable-frame count, and receives each
     * frame's inference latency in milliseconds.
     */
    private val previewPerformance = AdaptivePreviewPerformance.get(application)
    /**
     * Set only by setViewport. While it is null, guide corners fall back to
     * DocumentGuideFrameSpec.defaultAnalysisCorners().
     */
    private var previewTransformSnapshot: CameraCoordinateMapper.TransformSnapshot? = null
    /**
     * Stays 0 until setViewport receives a positive size. These fields are also setViewport's own
     * parameter defaults, so a later call without sizes keeps the last known stream size.
     */
    private var previewStreamWidth: Int = 0
    private var previewStreamHeight: Int = 0
    /**
     * The guide-frame mapping runs only when both view dimensions are above 0, so before the first
     * setViewport the default guide corners are used.
     */
    private var viewWidth: Int = 0
    private var viewHeight: Int = 0
    /**
     * Holds the corners of the last tracked frame and is the baseline for corner movement. It is
     * nulled on misses and captures, so the first tracked frame after either counts as movement 0.
     */
    private var previousCorners: DocumentCorners? = null
    private var previousOverlayCorners: DocumentCorners? = null
    /**
     * Baseline for the movement computed in overlayMappingFor. It is cleared wherever tracking
     * restarts.
     */
    private var lastDisplayedOverlayCorners: DocumentCorners? = null
    /**
     * Counts consecutive tracked frames that moved less than CORNER_MOVE_THRESHOLD and passed
     * previewQualityGate. Held frames leave it unchanged.
     */
    private var stableFrames: Int = 0
    /**
     * Numbers incoming frames for the frame-skip modulo. The first frame gets 1 because
     * incrementAndGet runs before the check.
     */
    private val frameCounter = AtomicInteger(0)
    /**
     * Bumped once per onCaptureStarted and written into the capture breadcrumb, so breadcrumbs can
     * be matched to a shutter press.
     */
    private val captureSeq = AtomicInteger(0)

    /**
     * onFrame submits packets here and the lambda runs processFrame for each packet the processor
     * handles. It is cleared on reset and in onCleared.
     */
    private val previewProcessor = PreviewFrameProcessor(viewModelScope) { frame ->
        processFrame(frame)
    }

    /**
     * The single UI snapshot. Every detection pass replaces it through update with copy, so fields
     * not named in a given copy keep their previous values.
     */
    private val _uiState = MutableStateFlow(CameraUiState())
    val uiState: StateFlow<CameraUiState> = _uiState.asStateFlow()

    /**
     * Replay is 0, so a capture emitted while nothing collects is not kept. The one extra buffer
     * slot lets emit return without waiting for a collector to take the value.
     */
    private val _captureEvents = MutableSharedFlow<CapturedScan>(extraBufferCapacity = 1)
    val captureEvents: SharedFlow<CapturedScan> = _captureEvents.asSharedFlow()
    /**
     * Set on the first guide-placeholder miss and cleared by the next non-held tracked frame. A
     * held frame leaves it as it was.
     */
    private var noDetectionStartedAt: Long? = null
    /**
     * Snapshot of the latest non-held detection with confidence of at least 0.32. It is dropped on
     * a guide miss, a finished capture or a reset.
     */
    private var heldDetection: HeldDetection? = null
    /**
     * Only automatic captures set this, so manual captures never start the
     * AUTO_CAPTURE_COOLDOWN_MS cooldown.
     */
    private var lastAutoCaptureAt = 0L

    /** 연속 미검출(홀드 포함) 횟수 */
    private var consecutiveMisses = 0

    /** 홀드 미검출 시작 시각 (ms) */
    private var holdMissStartedAtMs: Long? = null

    /** 감지 실패 연속 횟수 (가이드 해제 히스테리시스) */
    private var guideMissStreak = 0

    /** 가이드 완화 단계 (0~3) */
    private var guideRelaxLevel = 0

    // 200ms 이상 래치 유지 후 STABLE, confidence ≥0.35 에서 래치하고 <0.32 에서 해제
    private var lastStable: Boolean? = null
    /**
     * Records when stableLatched last went from false to true. STABLE_HINT_MIN_MS is measured from
     * this time.
     */
    private var stableLatchedAtMs: Long = 0L
    /**
     * isStableDisplayed and stableDisplayedAtMs let resolveIsStableUi keep reporting stable for
     * STABLE_DISPLAY_HOLD_MS after the underlying condition drops.
     */
    private var isStableDisplayed = false
    private var stableDisplayedAtMs = 0L

    // 두 단계 히스테리시스 (프레임 래치 + confidence 래치)
    private var stableLatched = false
    /**
     * Can only be true while stableLatched is true. updateDetection sets it at
     * MIN_STABLE_CONFIDENCE and clears it below 0.32.
     */
    private var stableConfLatched = false

    // Quality gating (auto-capture only; manual capture 는 허용)
    private var cachedAutoQuality: CaptureQualityAnalyzer.QualityResult? = null
    /**
     * Counts quality samples in a row whose confidence and sharpness both passed.
     * resolveIsStableUi needs AUTO_READY_STREAK of them.
     */
    private var autoReadyStreak = 0
    /**
     * Counts failed samples in a row. autoReadyStreak is zeroed only when this reaches
     * AUTO_READY_FAIL_STREAK, so a single bad sample does not wipe the streak.
     */
    private var autoReadyFailStreak = 0

    /**
     * Time the current debounced hint was first shown. Both hold checks in debounceQualityHint
     * measure from it.
     */
    private var qualityHintShownAtMs = 0L

    /**
     * The hint last returned by debounceQualityHint. A capture start or reset clears it, so the
     * next candidate is shown at once.
     */
    private var debouncedQualityHint: String? = null

    private val overlaySmoother = TemporalSmoother(alpha = DetectionConfig.OVERLAY_SMOOTH_ALPHA)
    /**
     * observe takes the detector's real corners, or null for a placeholder, and returns the
     * corners to draw. Results flagged held are counted as misses in updateDetection but still
     * drawn and captured from.
     */
    private val roughTracker = RoughDocumentTracker()

    /**
     * A clone of every processed frame, guide frames included, together with its buffer geometry.
     * Manual capture falls back to it and guideCornersForManualCapture maps the guide frame
     * against it.
     */
    private var latestAnalysisFrame: LatestAnalysisFrame? = null
    /**
     * A clone of the frame only while an overlay mapping exists, and null after a guide frame.
     * Auto-quality sampling and captureFromOverlayFrame read it, so canAutoCapture reports
     * no_frame while it is null.
     */
    private var wysiwygFrame: WysiwygOverlayFrame? = null

    /**
     * Guards latestAnalysisFrame and wysiwygFrame, whose Mats are released on replacement, as well
     * as the ring-buffer picks and clears.
     */
    private val wysiwygLock = Any()
    /**
     * Receives each tracked frame with its corners and sharpness. captureFromOverlayFrame tries it
     * first through pickSharpest.
     */
    private val frameRingBuffer = AnalysisFrameRingBuffer(CaptureAuthorityConfig.RING_BUFFER_CAPACITY)
    private var lastOverlayMapping: OverlayMapping? = null
    private var lastOverlaySeenAtMs = 0L

    /**
     * Runs the readiness probe once so uiState reports the engine state before the first frame
     * arrives.
     */
    init {
        bootstrapTxxPreviewEngine()
    }
    /**
     * An exception from ensureReady is treated as not ready. The status message is read either
     * way, so the UI can show why the engine is off.
     */
    private fun bootstrapTxxPreviewEngine() {
        val backendOk = runCatching { txxPreviewDetector.ensureReady() }.getOrDefault(false)
        _uiState.update {
            it.copy(
                useTxxPreviewEngine = backendOk,
                txxEngineReady = backendOk,
                txxEngineStatus = txxPreviewDetector.statusMessage(),
            )
        }
    }

    /**
     * Called by the screen whenever layout or the preview transform changes. The stored values
     * drive the guide-frame placement in resolveGuideCorners and guideCornersForManualCapture.
     */
    fun setViewport(
        width: Int,
        height: Int,
        previewTransform: CameraCoordinateMapper.TransformSnapshot?,
        previewWidth: Int = this.previewStreamWidth,
        previewHeight: Int = this.previewStreamHeight,
    ) {
        viewWidth = width
        viewHeight = height
        previewTransformSnapshot = previewTransform
        // A non-positive stream size is ignored and the previous one is kept, so a call made
        // before the preview stream is known cannot zero it.
        if (previewWidth > 0 && previewHeight > 0) {
            this.previewStreamWidth = previewWidth
            this.previewStreamHeight = previewHeight
        }
    }

    /**
     * Logs the current performance tier, analysis size and frame skip, with "default" when there
     * is no logging override.
     */
    fun logSessionStart() {
        val preview = previewPerformance.snapshot()
        ScanSessionLog.sessionStart(preview.tier.name, Size(preview.analysisWidth, preview.analysisHeight), preview.frameSkip, AdaptivePreviewPerformance.forLogging ?: "default")
    }

    /**
     * Returns whether the engine ended up usable. Turning it off always returns true.
     */
    fun setUseTxxPreviewEngine(enabled: Boolean): Boolean {
        if (!enabled) {
            // Reset first: it restores the engine flags from the backend, which this then turns off.
            resetDetection()
            _uiState.update {
                it.copy(
                    useTxxPreviewEngine = false,
                    txxEngineReady = false,
                    txxEngineStatus = null,
                )
            }
            return true
        }
        // On enable, the returned value comes from this probe. resetDetection, called below, runs
        // bootstrapTxxPreviewEngine again, so uiState ends up with that second probe's result.
        val backendOk = runCatching { txxPreviewDetector.ensureReady() }.getOrDefault(false)
        _uiState.update {
            it.copy(
                useTxxPreviewEngine = backendOk,
                txxEngineReady = backendOk,
                txxEngineStatus = txxPreviewDetector.statusMessage(),
            )
        }
        scanPipeline.resetPreview()
        resetDetection()
        return backendOk
    }

    /**
     * CameraX ImageAnalysis 콜백에서 호출됩니다.
     */
    fun onFrame(image: ImageProxy) {
        // Frames are dropped while a capture runs so detection state cannot change under it. Each
        // early return closes the proxy, because CameraX holds the buffer until it is closed.
        if (_uiState.value.isCapturing) {
            ScanSessionLog.frameDropped("capturing")
            image.close(); return
        }
        // With frameSkip() = 3, frames 3, 6, 9 and so on are processed and the others are closed
        // right away; with 1, every frame is processed.
        val frameIndex = frameCounter.incrementAndGet()
        if (frameIndex % previewPerformance.frameSkip() != 0) {
            image.close(); return
        }

        // Geometry is read before the proxy is closed, since the image must not be used
        // afterwards.
        val rotationDegrees = image.imageInfo.rotationDegrees
        val bufW = image.width
        val bufH = image.height
        val crop = image.cropRect
        ScanSessionLog.analysisTransform(bufW, bufH, crop.width(), crop.height(), rotationDegrees)
        PreviewInferenceProfiler.beginFrame("camera-ingest")
        // The analysis transform also has to be captured from the live proxy. It later travels in
        // the packet to the overlay mapping and guide-frame code.
        val analysisTransform = PreviewInferenceProfiler.step("camera.analysisTransform") {
            CameraCoordinateMapper.captureAnalysisTransform(image)
        }

        // The NV21 copy is made only for the Txx engine. A conversion failure is logged and leaves
        // nv21 null instead of dropping the frame.
        val nv21 = if (_uiState.value.useTxxPreviewEngine) {
            runCatching { ImageUtils.imageProxyToNv21(image) }
                .onFailure { Log.w(TAG, "imageProxyToNv21 failed", it) }
                .getOrNull()
        } else {
            null
        }

        // A failed Mat conversion drops the frame completely: the proxy is closed, the error is
        // logged and nothing is submitted.
        val frameMat = runCatching {
            PreviewInferenceProfiler.step("camera.yuvToMat") { ImageUtils.imageProxyToMat(image) }
        }.getOrElse { error ->
            Log.e(TAG, "imageProxyToMat failed", error)
            ScanSessionLog.pipelineError("yuv_to_mat", error.message ?: error.javaClass.simpleName)
            image.close()
            return
        }

        // Closing here, after both copies exist, hands the buffer back to CameraX before detection
        // runs, because the packet carries only copies.
        image.close()
        PreviewInferenceProfiler.endFrame()

        val packet = AnalysisFramePacket(
            mat = frameMat,
            rotationDegrees = rotationDegrees,
            bufferWidth = bufW,
            bufferHeight = bufH,
            cropLeft = crop.left,
            cropTop = crop.top,
            cropRight = crop.right,
            cropBottom = crop.bottom,
            analysisTransform = analysisTransform,
            nv21 = nv21,
        )
        // From here the processor decides when processFrame sees this packet.
        previewProcessor.submit(packet)
    }

    /**
     * Produces one detection result per packet and always ends in updateDetection, even when
     * detection throws, so the UI is updated for every handled frame.
     */
    private suspend fun processFrame(packet: AnalysisFramePacket) {
        val frameMat = packet.mat
        val startedAt = System.nanoTime()
        PreviewInferenceProfiler.beginFrame("preview-total")
        try {
            // The view-mapped guide rectangle is computed on every frame but used only when the
            // detector returns null.
            val placeholderCorners = resolveGuideCorners(
                packet = packet,
                frameWidth = frameMat.cols(),
                frameHeight = frameMat.rows(),
            )
            // A null detection is turned into a placeholder flagged isGuidePlaceholder.
            // updateDetection keeps such corners away from the tracker and shows the guide overlay
            // instead.
            val preview = txxPreviewDetector.detectPreview(packet)
                ?: ScanPipeline.PreviewResult(
                    corners = placeholderCorners,
                    frameWidth = frameMat.cols(),
                    frameHeight = frameMat.rows(),
                    isGuidePlaceholder = true,
                )
            PreviewInferenceProfiler.step("camera.uiUpdate") {
                updateDetection(
                    preview = preview,
                    packet = packet,
                    frameMat = frameMat,
                )
            }
            // Latency is recorded in milliseconds, and only on the success path, so failed frames
            // do not feed the performance tuning.
            previewPerformance.recordInferenceLatency((System.nanoTime() - startedAt) / 1_000_000L)
        } catch (t: Throwable) {
            Log.e(TAG, "Frame analysis failed", t)
            ScanSessionLog.pipelineError("detect_preview", t.message ?: t.javaClass.simpleName)
            ScanSessionLog.detectMiss("pipeline_error")
            // On an exception the fixed default guide corners are used instead of the view-mapped
            // ones, because the mapping itself may have been what threw.
            updateDetection(
                preview = ScanPipeline.PreviewResult(
                    corners = DocumentGuideFrameSpec.defaultAnalysisCorners(),
                    frameWidth = frameMat.cols(),
                    frameHeight = frameMat.rows(),
                    isGuidePlaceholder = true,
                ),
                packet = packet,
                frameMat = frameMat,
            )
        } finally {
            PreviewInferenceProfiler.endFrame()
        }
    }

    /** 자동 캡처 가능 여부: 안정 상태 + 오버레이 + 품질 게이트 */
    fun canAutoCapture(): Boolean {
        val block = autoCaptureBlockReason()
        val tag = if (block != null) "BLOCKED reason=$block" else "READY"
        if (block != null) ScanSessionLog.autoCaptureBlocked(block)
        Log.d(TAG, "auto-capture: $tag")
        return block == null
    }

    /**
     * Checks run in a fixed order and the first failure names the reason. For example, a stable
     * state inside the cooldown reports "cooldown" even if the quality cache is also missing.
     */
    private fun autoCaptureBlockReason(): String? {
        val s = _uiState.value
        if (!s.isStable) return "not_stable"
        if (s.isCapturing) return "capturing"
        // Measured from lastAutoCaptureAt, which only automatic captures set.
        if (System.currentTimeMillis() - lastAutoCaptureAt < DetectionConfig.AUTO_CAPTURE_COOLDOWN_MS) return "cooldown"
        val mapping = s.overlayMapping
        if (mapping?.corners == null) return "no_overlay"

        // wysiwygFrame is null right after any guide-placeholder frame, so a miss blocks auto
        // capture until a tracked frame arrives again.
        val frame = synchronized(wysiwygLock) { wysiwygFrame }
            ?: return "no_frame"
        val cached = cachedAutoQuality
            ?: return "no_quality_cache"
        // The cache is refilled only while the preview has been stable long enough, so it goes
        // stale once sampling stops for AUTO_QUALITY_MAX_AGE_MS.
        if (System.currentTimeMillis() - lastAutoQualitySampleMs >= DetectionConfig.AUTO_QUALITY_MAX_AGE_MS) {
            return "quality_stale"
        }
        // Compares the live overlay confidence with the threshold of the tuning in effect when the
        // sample was taken. For example, 0.4 against a minimum of 0.5 returns "conf=0.4".
        if (mapping.corners.confidence < cached.tuning.minAutoConfidence) {
            return "conf=${mapping.corners.confidence}"
        }
        if (!cached.allowsAutoCapture) {
            // Lists every failed sub-check, so failing confidence and geometry gives "conf geom".
            // If none of the three flags failed but allowsAutoCapture is still false, the reason
            // is just "quality".
            val detail = buildString {
                if (!cached.confidenceOk) append("conf ")
                if (!cached.sharpnessOk) append("sharp ")
                if (!cached.geometryOk) append("geom")
            }
            return detail.trim().ifEmpty { "quality" }
        }
        return null
    }

    /**
     * Sets isCapturing so onFrame drops new frames, and clears every stability and quality latch
     * so nothing reads as stable during the capture. The stored frames and ring buffer are left
     * intact because the capture methods called after this read them.
     */
    fun onCaptureStarted(manual: Boolean, hasOverlay: Boolean) {
        ScanSessionLog.captureStart(manual, hasOverlay)
        captureSeq.incrementAndGet()
        ScanBreadcrumb.markStageWithMemory(getApplication(), ScanBreadcrumb.STAGE_SHUTTER)
        stableFrames = 0
        stableLatched = false
        stableConfLatched = false
        debouncedQualityHint = null
        cachedAutoQuality = null
        autoReadyStreak = 0
        autoReadyFailStreak = 0
        isStableDisplayed = false
        previousCorners = null
        previousOverlayCorners = null
        lastDisplayedOverlayCorners = null
        overlaySmoother.reset()
        lastOverlayMapping = null
        lastOverlaySeenAtMs = 0L
        _uiState.update {
            it.copy(
                stableFrameCount = 0,
                isStable = false,
                isCapturing = true,
            )
        }
    }

    /**
     * stillMat stays owned by the caller and is not released here. Only a downscaled copy made
     * inside saveCapture is freed.
     */
    fun captureFromStill(
        stillMat: Mat,
        analysisCorners: DocumentCorners,
        analysisWidth: Int,
        analysisHeight: Int,
        cacheDir: File,
        frameSource: String = "still_plus_analysis",
    ): CapturedScan? {
        if (stillMat.empty()) {
            Log.e(TAG, "captureFromStill: empty still mat")
            return null
        }
        Log.d(TAG, "capture: still=${stillMat.cols()}x${stillMat.rows()} analysis=${analysisWidth}x${analysisHeight} source=$frameSource")
        ScanBreadcrumb.recordCaptureContext(
            getApplication(),
            captureSeq.get(),
            analysisWidth,
            analysisHeight,
        )
        ScanBreadcrumb.markStage(getApplication(), ScanBreadcrumb.STAGE_DECODED)
        // Sharpness is measured on the full-size still, before saveCapture downscales it.
        val sharpness = CaptureQualityAnalyzer.computeSharpnessFast(stillMat)
        // Whether refinement runs depends on frameSource: any value starting with "still", such as
        // the default "still_plus_analysis", skips refine in saveCapture.
        return saveCapture(
            frameMat = stillMat,
            frameWidth = analysisWidth,
            frameHeight = analysisHeight,
            liveCorners = analysisCorners,
            cacheDir = cacheDir,
            frameSource = frameSource,
            frameSharpness = sharpness,
            frameAgeMs = 0L,
        )
    }

    /**
     * The ring-buffer path saves the buffered frame's own corners and frameSource
     * "ring_buffer_sharpest". overlayCorners and frameSource apply only to the wysiwygFrame path.
     */
    fun captureFromOverlayFrame(
        cacheDir: File,
        overlayCorners: DocumentCorners,
        frameSource: String = "wysiwyg_overlay",
    ): CapturedScan? {
        // 첫 번째로 시도: 링 버퍼에서 가장 선명한 프레임 선택
        val bufferedFrame = synchronized(wysiwygLock) {
            // The picked frame's Mat is released in the finally below, so the pick has to be a Mat
            // this method owns.
            frameRingBuffer.pickSharpest()
        }

        if (bufferedFrame != null) {
            Log.d(TAG, "capture: ring buffer pick sharpness=${"%.1f".format(bufferedFrame.sharpness)} ageMs=${bufferedFrame.ageMs}")
            return try {
                saveCapture(
                    frameMat = bufferedFrame.mat,
                    frameWidth = bufferedFrame.width,
                    frameHeight = bufferedFrame.height,
                    liveCorners = bufferedFrame.overlayCorners,
                    cacheDir = cacheDir,
                    frameSource = "ring_buffer_sharpest",
                    frameSharpness = bufferedFrame.sharpness,
                    frameAgeMs = bufferedFrame.ageMs,
                )
            } finally {
                bufferedFrame.mat.release()
            }
        }

        // Fallback: 현재 프레임 사용
        val frame = synchronized(wysiwygLock) {
            // Returning from inside the inline synchronized block leaves the function and also
            // releases the lock.
            val latest = wysiwygFrame ?: return null
            if (latest.mat.empty()) {
                Log.w(TAG, "wysiwygFrame.mat is empty, cannot capture")
                return null
            }
            CaptureFramePick(
                mat = latest.mat.clone(),
                width = latest.width,
                height = latest.height,
                ageMs = (System.currentTimeMillis() - latest.capturedAtMs).coerceAtLeast(0L),
            )
        }
        return try {
            val sharpness = CaptureQualityAnalyzer.computeSharpnessFast(frame.mat)
            saveCapture(
                frameMat = frame.mat,
                frameWidth = frame.width,
                frameHeight = frame.height,
                liveCorners = overlayCorners,
                cacheDir = cacheDir,
                frameSource = frameSource,
                frameSharpness = sharpness,
                frameAgeMs = frame.ageMs,
            )
        } finally {
            frame.mat.release()
        }
    }

    /**
     * Reads latestAnalysisFrame, which is refreshed on every processed frame, so it works even
     * when the last frame was a guide placeholder with no overlay.
     */
    fun captureFromLatestFrame(
        cacheDir: File,
        corners: DocumentCorners,
    ): CapturedScan? {
        val frame = synchronized(wysiwygLock) {
            val latest = latestAnalysisFrame ?: return null
            if (latest.mat.empty()) {
                Log.w(TAG, "latestAnalysisFrame.mat is empty, cannot capture")
                return null
            }
            CaptureFramePick(
                mat = latest.mat.clone(),
                width = latest.width,
                height = latest.height,
                ageMs = (System.currentTimeMillis() - latest.capturedAtMs).coerceAtLeast(0L),
            )
        }
        return try {
            val sharpness = CaptureQualityAnalyzer.computeSharpnessFast(frame.mat)
            saveCapture(
                frameMat = frame.mat,
                frameWidth = frame.width,
                frameHeight = frame.height,
                liveCorners = corners,
                cacheDir = cacheDir,
                frameSource = "latest_analysis",
                frameSharpness = sharpness,
                frameAgeMs = frame.ageMs,
            )
        } finally {
            frame.mat.release()
        }
    }

    /**
     * Imports an image file as a capture without the live pipeline. EXIF rotation is applied while
     * decoding, the copy saved to the cache is what the detector reads, and the full frame is used
     * as corners when detection returns null.
     */
    fun importFromGallery(cacheDir: File, pickedPath: String): CapturedScan? {
        val rotation = ImageUtils.readExifRotation(pickedPath)
        val frameMat = runCatching {
            ImageUtils.loadMatFromFile(pickedPath, rotationDegrees = rotation)
        }.onFailure { Log.e(TAG, "importFromGallery: decode failed $pickedPath", it) }.getOrNull()
            ?: return null

        try {
            if (frameMat.empty()) {
                Log.e(TAG, "importFromGallery: empty image $pickedPath")
                return null
            }
            val frameWidth = frameMat.cols()
            val frameHeight = frameMat.rows()
            val galleryTuning = AdaptiveCaptureQualityTuning.forImage(frameMat)
            // The image is saved before detection because detectFile works on a file path and not
            // on the Mat.
            val imagePath = ImageUtils.saveMatToCache(frameMat, cacheDir, "gallery")
            val fallbackCorners = DocumentCorners.fullFrame()
            val detected = txxPreviewDetector.detectFile(imagePath, frameWidth, frameHeight) ?: fallbackCorners
            // Marked as a Txx capture only when the engine is both enabled in the UI state and
            // reports ready.
            val useTxx = _uiState.value.useTxxPreviewEngine && txxPreviewDetector.isReady()
            val sharpness = CaptureQualityAnalyzer.computeSharpnessFast(frameMat)
            // No downscale happens here, so the analysis size and the saved size are both the
            // decoded image size.
            return buildCapturedScan(
                imagePath = imagePath,
                corners = detected,
                width = frameWidth,
                height = frameHeight,
                saveW = frameWidth,
                saveH = frameHeight,
                frameSource = "gallery_import",
                frameSharpness = sharpness,
                frameAgeMs = 0L,
                captureTuning = galleryTuning,
                useTxxNativeEngineSave = useTxx,
            )
        } catch (t: Throwable) {
            Log.e(TAG, "importFromGallery failed", t)
            return null
        } finally {
            frameMat.release()
        }
    }

    /**
     * Picks corners for a manual shot in this order: the live overlay, then the last detected
     * corners, then the guide frame mapped into the latest analysis frame, then the fixed default.
     * It returns null only when no analysis frame has been stored yet.
     */
    fun guideCornersForManualCapture(): DocumentCorners? {
        val state = _uiState.value
        state.overlayMapping?.corners?.let { return it }
        state.detectedCorners?.let { return it }
        val frame = synchronized(wysiwygLock) { latestAnalysisFrame } ?: return null
        val transform = previewTransformSnapshot
        if (viewWidth > 0 && viewHeight > 0 && transform != null &&
            frame.width > 0 && frame.height > 0
        ) {
            val displayCorners = DocumentGuideFrameSpec.cornersInAnalysisSpace(
                viewWidth = viewWidth,
                viewHeight = viewHeight,
                uprightWidth = frame.width,
                uprightHeight = frame.height,
                bufferWidth = frame.bufferWidth,
                bufferHeight = frame.bufferHeight,
                rotationDegrees = frame.rotationDegrees,
                analysisTransform = frame.analysisTransform,
                previewTransform = transform,
                previewWidth = previewStreamWidth,
                previewHeight = previewStreamHeight,
            )
            if (displayCorners != null) return displayCorners
        }
        return DocumentGuideFrameSpec.defaultAnalysisCorners()
    }

    /**
     * Writes a capture to the cache and builds its CapturedScan. It keeps width and height as the
     * analysis frame size while saveW and saveH are read from the Mat actually saved. frameMat
     * stays owned by the caller.
     */
    private fun saveCapture(
        frameMat: Mat,
        frameWidth: Int,
        frameHeight: Int,
        liveCorners: DocumentCorners,
        cacheDir: File,
        frameSource: String,
        frameSharpness: Double,
        frameAgeMs: Long,
    ): CapturedScan? {
        if (frameMat.empty()) {
            Log.e(TAG, "saveCapture: empty mat")
            return null
        }
        // The tuning is derived from the frame before downscaling and is stored in the result.
        val captureTuning = AdaptiveCaptureQualityTuning.forImage(frameMat)

        // With the Txx engine active, the image is saved unrefined and flagged for the native
        // engine to handle later.
        val fastSave = _uiState.value.useTxxPreviewEngine && txxPreviewDetector.isReady()
        val stillSource = frameSource.startsWith("still")
        // captureMat may be the same object as frameMat, so every release below first checks
        // identity against the caller's Mat.
        val captureMat = ImageUtils.downscaleToLongEdge(frameMat, 2048)

        return try {
            // 고속 저장 또는 스틸 프레임: 캡처 시 refine 생략
            if (fastSave || stillSource) {
                val w = captureMat.cols()
                val h = captureMat.rows()
                val path = ImageUtils.saveMatToCache(captureMat, cacheDir, "capture")
                ScanBreadcrumb.markStage(getApplication(), ScanBreadcrumb.STAGE_SAVED)
                buildCapturedScan(
                    imagePath = path,
                    corners = liveCorners,
                    width = frameWidth,
                    height = frameHeight,
                    saveW = w,
                    saveH = h,
                    frameSource = frameSource,
                    frameSharpness = frameSharpness,
                    frameAgeMs = frameAgeMs,
                    captureTuning = captureTuning,
                    useTxxNativeEngineSave = fastSave,
                )
            } else {
                // The refined path saves refine's output frame and corners instead of the live
                // ones. saveFrame may be captureMat itself, hence the identity checks before
                // releasing.
                val refined = scanPipeline.refineCaptureForSave(frame = captureMat, overlayCorners = liveCorners)
                val saveFrame = refined.saveFrame
                if (saveFrame.empty()) {
                    Log.e(TAG, "saveCapture: empty saveFrame after refine")
                    if (saveFrame !== captureMat) saveFrame.release()
                    return null
                }
                try {
                    val w = saveFrame.cols()
                    val h = saveFrame.rows()
                    val path = ImageUtils.saveMatToCache(saveFrame, cacheDir, "capture")
                    ScanBreadcrumb.markStage(getApplication(), ScanBreadcrumb.STAGE_SAVED)
                    buildCapturedScan(
                        imagePath = path,
                        corners = refined.corners,
                        width = frameWidth,
                        height = frameHeight,
                        saveW = w,
                        saveH = h,
                        frameSource = frameSource,
                        frameSharpness = frameSharpness,
                        frameAgeMs = frameAgeMs,
                        captureTuning = captureTuning,
                        useTxxNativeEngineSave = false,
                    )
                } finally {
                    if (saveFrame !== captureMat) saveFrame.release()
                }
            }
        } catch (error: Throwable) {
            Log.e(TAG, "saveCapture failed, saving overlay corners without refine", error)
            ScanSessionLog.pipelineError("save_capture", error.message ?: error.javaClass.simpleName)
            // If this second save also fails, the error is logged and the method returns null.
            runCatching {
                val path = ImageUtils.saveMatToCache(captureMat, cacheDir, "capture")
                CapturedScan(
                    imagePath = path,
                    rotationDegrees = 0,
                    corners = liveCorners,
                    analysisFrameWidth = frameWidth,
                    analysisFrameHeight = frameHeight,
                    captureWidth = captureMat.cols(),
                    captureHeight = captureMat.rows(),
                    captureFrameSource = "${frameSource}_fallback",
                    captureFrameSharpness = frameSharpness,
                    captureFrameAgeMs = frameAgeMs,
                    originalCorners = liveCorners,
                    captureTuningExposure = captureTuning.exposure,
                    captureTuningShadow = captureTuning.shadow,
                    captureTuningMinSharpness = captureTuning.minSharpness,
                    captureTuningPreviewBlurSharpness = captureTuning.previewBlurSharpness,
                    captureTuningMinAutoConfidence = captureTuning.minAutoConfidence,
                    captureTuningMaxAngleDeviation = captureTuning.maxAngleDeviation,
                )
            }.onFailure { fb -> Log.e(TAG, "saveCapture fallback failed", fb) }.getOrNull()
        } finally {
            if (captureMat !== frameMat) captureMat.release()
        }
    }

    /**
     * The event is emitted and isCapturing is cleared in one coroutine, so frames keep being
     * dropped until the capture has been handed to the flow.
     */
    fun onCaptureFinished(capture: CapturedScan, manual: Boolean) {
        ScanSessionLog.captureOk(manual, capture.imagePath)
        if (!manual) lastAutoCaptureAt = System.currentTimeMillis()
        // The stored frames belong to the finished shot and are freed, so the next capture cannot
        // reuse them.
        clearWysiwygFrame()
        clearLatestAnalysisFrame()
        clearFrameRingBuffer()
        heldDetection = null
        viewModelScope.launch {
            _captureEvents.emit(capture)
            _uiState.update {
                it.copy(isStable = false, isCapturing = false)
            }
        }
        ScanSessionLog.stableLost("after_capture")
    }

    /**
     * Only the ring buffer is cleared. The stored overlay and latest frames survive, and the
     * cooldown is not started.
     */
    fun onCaptureFailed(manual: Boolean, reason: String) {
        ScanSessionLog.captureFail(manual, reason)
        clearFrameRingBuffer()
        _uiState.update {
            it.copy(isStable = false, isCapturing = false)
        }
    }

    /**
     * Returns the session to its initial state: native preview state, runtime tuning, sharpness
     * history, queued frames, stored Mats, every counter and latch, and the tracker.
     */
    fun resetDetection() {
        ScanSessionLog.reset()
        scanPipeline.resetPreview()
        previewPerformance.resetRuntimeTuning()
        CaptureQualityAnalyzer.resetSharpnessHistory()
        previewProcessor.clear()
        clearWysiwygFrame()
        clearLatestAnalysisFrame()
        clearFrameRingBuffer()
        previousCorners = null
        previousOverlayCorners = null
        lastDisplayedOverlayCorners = null
        stableFrames = 0
        frameCounter.set(0)
        noDetectionStartedAt = null
        heldDetection = null
        consecutiveMisses = 0
        holdMissStartedAtMs = null
        stableLatched = false
        stableConfLatched = false
        debouncedQualityHint = null
        cachedAutoQuality = null
        autoReadyStreak = 0
        autoReadyFailStreak = 0
        isStableDisplayed = false
        overlaySmoother.reset()
        lastOverlayMapping = null
        lastOverlaySeenAtMs = 0L
        roughTracker.reset()
        guideRelaxLevel = 0
        guideMissStreak = 0
        // The state is replaced wholesale with the engine assumed on, and
        // bootstrapTxxPreviewEngine then overwrites the engine flags with the real probe result.
        _uiState.value = CameraUiState(useTxxPreviewEngine = true)
        bootstrapTxxPreviewEngine()
    }

    /**
     * Queued frames and stored Mats are cleared before the pipeline and detector release their
     * native resources.
     */
    override fun onCleared() {
        previewProcessor.clear()
        clearWysiwygFrame()
        clearLatestAnalysisFrame()
        clearFrameRingBuffer()
        scanPipeline.release()
        txxPreviewDetector.release()
        super.onCleared()
    }

    /**
     * Turns one detection result into UI state. When the tracker yields corners and a mapping,
     * this branch runs movement tracking, latches, quality sampling and a uiState update;
     * otherwise handleGuidePlaceholder shows the guide overlay.
     */
    private fun updateDetection(
        preview: ScanPipeline.PreviewResult,
        packet: AnalysisFramePacket,
        frameMat: Mat,
    ) {
        var detectedCorners = preview.corners
        val frameWidth = preview.frameWidth
        val frameHeight = preview.frameHeight
        // Stored for every frame, guide frames included, so manual capture always has a recent
        // frame.
        updateLatestAnalysisFrame(frameMat, packet)

        val requiredStableFrames = previewPerformance.requiredStableFrames()
        val now = System.currentTimeMillis()

        // Placeholder corners are passed as null, so the tracker sees only real detections and
        // decides from its own history whether to hold earlier corners.
        val tracked = roughTracker.observe(
            if (detectedCorners != null && !preview.isGuidePlaceholder) detectedCorners else null,
            now,
        )

        val overlaySource = tracked?.corners
        val overlayMapping = if (overlaySource != null) {
            overlayMappingFor(overlaySource, frameWidth, frameHeight, packet)
        } else {
            null
        }

        if (tracked != null && overlaySource != null && overlayMapping != null &&
            frameWidth > 0 && frameHeight > 0
        ) {
            // A placeholder frame that the tracker still holds uses the tracker's corners, so
            // confidence and the ring buffer never see the guide rectangle as a detection.
            detectedCorners = when {
                detectedCorners != null && preview.isGuidePlaceholder -> overlaySource
                detectedCorners != null -> detectedCorners
                else -> overlaySource
            }

            val trackingCorners = overlaySource
            // Movement is measured on the tracker's corners against the previous tracked frame. It
            // is 0 on the first frame after a miss, reset or capture.
            val movement = previousCorners?.let {
                ImageUtils.maxCornerMovement(it, trackingCorners)
            } ?: 0f
            // Each tracked frame lowers the guide relax level by one step, so level 3 returns to 0
            // after three tracked frames.
            guideMissStreak = 0
            if (guideRelaxLevel > 0) {
                guideRelaxLevel--
            }

            // A held frame counts as a miss but keeps noDetectionStartedAt. Only a fresh detection
            // clears the miss bookkeeping.
            if (tracked.held) {
                consecutiveMisses++
                ScanSessionLog.greenOverlayHold(consecutiveMisses, tracked.ageMs)
            } else {
                consecutiveMisses = 0
                holdMissStartedAtMs = null
                noDetectionStartedAt = null
            }

            // Only fresh detections at or above 0.32, the same level that releases the confidence
            // latch, replace the held snapshot.
            if (!tracked.held && detectedCorners.confidence >= 0.32f) {
                heldDetection = HeldDetection(
                    corners = detectedCorners,
                    overlayMapping = overlayMapping,
                    focusCentroid = preview.focusCentroid,
                    frameWidth = frameWidth,
                    frameHeight = frameHeight,
                    confidence = detectedCorners.confidence,
                    capturedAtMs = now,
                )
            }

            // The overlay frame and the ring buffer are refreshed on held frames too, so a capture
            // can use the frame the held overlay is drawn on.
            updateWysiwygFrame(frameMat, overlayMapping)
            ScanSessionLog.greenOverlayOn(detectedCorners.confidence, stableFrames)
            val sharpness = CaptureQualityAnalyzer.computeSharpnessFast(frameMat)
            frameRingBuffer.push(frameMat, detectedCorners, sharpness)
            ScanSessionLog.detectOk(detectedCorners.confidence, stableFrames, movement, sharpness, frameWidth, frameHeight)
            ScanSessionLog.detectPulse(
                detectedCorners.confidence,
                stableFrames,
                stableLatched,
                cachedAutoQuality?.sharpness ?: sharpness,
                cachedAutoQuality?.allowsAutoCapture,
            )

            // Held frames freeze the count. Otherwise a still frame adds 1 only if it passes
            // previewQualityGate, and any large jump or failed gate resets it to 0. For example,
            // with five frames required, five still frames that pass the gate latch stability.
            stableFrames = when {
                tracked.held -> stableFrames
                movement < DetectionConfig.CORNER_MOVE_THRESHOLD -> {
                    if (previewQualityGate(detectedCorners, frameMat)) {
                        stableFrames + 1
                    } else {
                        if (stableFrames > 0) Log.d(TAG, "quality: RESET stableFrames=$stableFrames (gate failed)")
                        0
                    }
                }
                else -> {
                    if (stableFrames > 0) {
                        ScanSessionLog.movementReset(movement)
                        Log.d(TAG, "movement: RESET jump=${"%.3f".format(movement)} stableFrames=$stableFrames")
                    }
                    0
                }
            }
            previousCorners = trackingCorners
            previousOverlayCorners = trackingCorners

            // The count latches at requiredStableFrames and releases only at or below
            // STABLE_RELEASE_FRAME_COUNT. A count between the two keeps the previous latch state.
            if (stableFrames >= requiredStableFrames) {
                if (!stableLatched) {
                    stableLatchedAtMs = now
                    ScanSessionLog.stableLatched(stableFrames, requiredStableFrames)
                    Log.d(TAG, "stable: LATCHED (stableFrames=$stableFrames required=$requiredStableFrames)")
                }
                stableLatched = true
            } else if (stableFrames <= DetectionConfig.STABLE_RELEASE_FRAME_COUNT) {
                if (stableLatched) ScanSessionLog.stableLost("frames=$stableFrames")
                stableLatched = false
                stableConfLatched = false
            }

            // While the frame latch holds, confidence at or above MIN_STABLE_CONFIDENCE sets the
            // latch and confidence below 0.32 clears it; confidence between the two keeps the
            // previous value.
            stableConfLatched = when {
                stableLatched && detectedCorners.confidence >= DetectionConfig.MIN_STABLE_CONFIDENCE -> true
                !stableLatched || detectedCorners.confidence < 0.32f -> false
                else -> stableConfLatched
            }

            // Both latches must hold, and the frame latch must be at least STABLE_HINT_MIN_MS old.
            val isStableLongEnough = stableLatched && stableConfLatched && (now - stableLatchedAtMs) >= DetectionConfig.STABLE_HINT_MIN_MS
            // Tracked frames produce no hint of their own, so passing null lets any earlier miss
            // hint fade out only after UI_HINT_MIN_MS.
            val qualityHint = debounceQualityHint(null, now)
            ScanSessionLog.hintChanged(qualityHint)

            // Sampling is throttled to one per AUTO_QUALITY_SAMPLE_MS, and lastAutoQualitySampleMs
            // is also what the staleness check in autoCaptureBlockReason measures against.
            if (isStableLongEnough && now - lastAutoQualitySampleMs >= DetectionConfig.AUTO_QUALITY_SAMPLE_MS) {
                lastAutoQualitySampleMs = now
                // Analysed under the lock, so a capture cannot release the frame meanwhile.
                cachedAutoQuality = synchronized(wysiwygLock) {
                    wysiwygFrame?.mat?.let { mat -> CaptureQualityAnalyzer.analyze(mat, trackingCorners) }
                }
                val q = cachedAutoQuality
                if (q != null) {
                    // Ready here means confidence and sharpness only. geometryOk is logged but
                    // does not count toward the streak.
                    val readyNow = q.confidenceOk && q.sharpnessOk
                    ScanSessionLog.qualitySample(
                        q.confidenceOk,
                        q.sharpnessOk,
                        q.geometryOk,
                        detectedCorners.confidence,
                        q.sharpness,
                        readyNow,
                        q.tuning,
                    )
                    if (readyNow) {
                        autoReadyFailStreak = 0
                        autoReadyStreak++
                    } else {
                        // For example, with AUTO_READY_FAIL_STREAK = 2, one failed sample leaves
                        // the streak intact and a second failure in a row zeroes it.
                        autoReadyFailStreak++
                        if (autoReadyFailStreak >= DetectionConfig.AUTO_READY_FAIL_STREAK) {
                            autoReadyStreak = 0
                        }
                    }
                }
            } else if (!stableLatched || detectedCorners.confidence < 0.32f) {
                cachedAutoQuality = null
                autoReadyStreak = 0
                autoReadyFailStreak = 0
            }

            // The reported stable flag comes from resolveIsStableUi, which adds the ready-streak
            // requirement and the display grace period on top of isStableLongEnough.
            val isStable = resolveIsStableUi(now, isStableLongEnough)

            // The lost reason prefers a visible hint, then "unstable" when quality allowed
            // capture, and otherwise "quality".
            if (isStable) {
                ScanSessionLog.stableReady(autoReadyStreak, detectedCorners.confidence, cachedAutoQuality?.sharpness ?: 0.0)
            } else if (lastStable == true) {
                val reason = when {
                    qualityHint != null -> "hint"
                    cachedAutoQuality?.allowsAutoCapture == true -> "unstable"
                    else -> "quality"
                }
                ScanSessionLog.stableLost(reason)
            }

            if (lastStable != true && isStable) {
                Log.d(TAG, "state: STABLE_READY (stableFrames=$stableFrames conf=${"%.2f".format(detectedCorners.confidence)} sharp=${"%.0f".format(cachedAutoQuality?.sharpness ?: 0.0)})")
            } else if (lastStable == true && !isStable) {
                Log.d(TAG, "state: LOST_STABLE")
            }

            // A held frame reports Held even when stable. Searching is set only by
            // handleGuidePlaceholder.
            val detectionState = when {
                tracked.held -> com.symerio.scanner.vision.PreviewDetectionState.Held
                isStable -> com.symerio.scanner.vision.PreviewDetectionState.Stable
                detectedCorners.confidence >= DetectionConfig.MIN_CONFIDENCE -> com.symerio.scanner.vision.PreviewDetectionState.Candidate
                else -> com.symerio.scanner.vision.PreviewDetectionState.Candidate
            }

            // The UI receives the tracker's corners and not detectedCorners, so a held overlay
            // stays where it was drawn.
            _uiState.update {
                it.copy(
                    detectedCorners = trackingCorners,
                    frameWidth = frameWidth,
                    frameHeight = frameHeight,
                    stableFrameCount = stableFrames,
                    isStable = isStable,
                    qualityHint = qualityHint,
                    focusCentroid = preview.focusCentroid,
                    overlayMapping = overlayMapping,
                    isGuideOverlay = false,
                    previewDetectionState = detectionState,
                )
            }
            ScanSessionLog.uiSnapshot(isStable, stableFrames, true, qualityHint, autoReadyStreak)
            // Kept for the next frame's transition logging in both branches.
            lastStable = isStable
        } else {
            // The guide overlay prefers the preview's own overlay corners, which are absent on the
            // placeholder result built in processFrame, and falls back to the placeholder corners.
            val fallbackOverlayCorners = detectedCorners
            val guideOverlayMapping = if (fallbackOverlayCorners != null && frameWidth > 0 && frameHeight > 0) {
                overlayMappingFor(
                    rawCorners = preview.overlayCorners ?: fallbackOverlayCorners,
                    frameWidth = frameWidth,
                    frameHeight = frameHeight,
                    packet = packet,
                )
            } else {
                null
            }
            handleGuidePlaceholder(
                preview = preview,
                guideOverlayMapping = guideOverlayMapping,
                frameMat = frameMat,
                frameWidth = frameWidth,
                frameHeight = frameHeight,
            )
        }
    }

    /**
     * Handles a frame with no trackable document: it counts the miss, may relax the guide, drops
     * every stability latch and clears the overlay frame before showing the guide. Because
     * wysiwygFrame becomes null, auto capture stays blocked until a tracked frame arrives again.
     */
    private fun handleGuidePlaceholder(
        preview: ScanPipeline.PreviewResult,
        guideOverlayMapping: OverlayMapping?,
        frameMat: Mat,
        frameWidth: Int,
        frameHeight: Int,
    ) {
        guideMissStreak++
        consecutiveMisses++
        val now = System.currentTimeMillis()

        if (noDetectionStartedAt == null) noDetectionStartedAt = now

        // For example, with GUIDE_RELAX_MISS_THRESHOLD = 10, every tenth miss in a row raises the
        // level by one, up to 3, and the streak restarts from 0 each time.
        if (guideMissStreak >= DetectionConfig.GUIDE_RELAX_MISS_THRESHOLD && guideRelaxLevel < 3) {
            guideRelaxLevel++
            guideMissStreak = 0
            Log.d(TAG, "guide: relax level -> $guideRelaxLevel")
        }

        // All stability state is cleared so the next detection has to build its stable count again
        // from 0.
        stableFrames = 0
        stableLatched = false
        stableConfLatched = false
        cachedAutoQuality = null
        autoReadyStreak = 0
        autoReadyFailStreak = 0
        isStableDisplayed = false

        previousCorners = null
        previousOverlayCorners = preview.overlayCorners
        lastDisplayedOverlayCorners = null
        overlaySmoother.reset()

        heldDetection = null
        // Passing null clears the stored overlay frame, so auto capture reports no_frame.
        updateWysiwygFrame(frameMat, null)
        val sharpness = CaptureQualityAnalyzer.computeSharpnessFast(frameMat)
        // A new miss hint replaces a different one only after the current hint has been visible
        // for UI_HINT_MIN_MS.
        val hint = debounceQualityHint(guideMissQualityHint(frameMat), now)
        ScanSessionLog.detectMiss("guide_search", sharpness)
        ScanSessionLog.hintChanged(hint)

        val guideWasStable = lastStable == true
        if (guideWasStable) ScanSessionLog.stableLost("guide_placeholder")

        // The UI gets the placeholder corners with isGuideOverlay set, and a stable count of 0.
        _uiState.update {
            it.copy(
                detectedCorners = preview.corners,
                frameWidth = frameWidth,
                frameHeight = frameHeight,
                stableFrameCount = 0,
                isStable = false,
                qualityHint = hint,
                focusCentroid = preview.focusCentroid,
                overlayMapping = guideOverlayMapping,
                isGuideOverlay = true,
                previewDetectionState = com.symerio.scanner.vision.PreviewDetectionState.Searching,
            )
        }
        lastStable = false
    }

    /**
     * Chooses between two fixed messages. The first is returned when the frame's sharpness is
     * below the tuning's previewBlurSharpness, and the second otherwise.
     */
    private fun guideMissQualityHint(frameMat: Mat): String {
        val sharpness = CaptureQualityAnalyzer.computeSharpnessFast(frameMat)
        val tuning = AdaptiveCaptureQualityTuning.forImage(frameMat)
        if (sharpness < tuning.previewBlurSharpness) {
            return "画面模糊，请调整手机高度或点击屏幕对焦"
        }
        return "请把文档放入框内"
    }

    /** STABLE 릴리스 히스테리시스 및 UI 플리커링 방지 */
    private fun resolveIsStableUi(now: Long, stableLongEnough: Boolean): Boolean {
        // For example, with STABLE_DISPLAY_HOLD_MS = 300, stable at t=1000 and lost at t=1100
        // still reports true; at t=1300 the flag clears and false is returned.
        val stableNow = stableLongEnough && autoReadyStreak >= DetectionConfig.AUTO_READY_STREAK
        if (stableNow) {
            isStableDisplayed = true
            stableDisplayedAtMs = now
        } else if (isStableDisplayed && (now - stableDisplayedAtMs) >= DetectionConfig.STABLE_DISPLAY_HOLD_MS) {
            isStableDisplayed = false
        }
        val inGracePeriod = isStableDisplayed && (now - stableDisplayedAtMs) < DetectionConfig.STABLE_DISPLAY_HOLD_MS
        return stableNow || inGracePeriod
    }

    /**
     * Maps the on-screen guide rectangle into analysis-frame coordinates for this packet's
     * geometry. It uses the fixed default corners when the view size or preview transform is
     * missing or when the mapping returns null.
     */
    private fun resolveGuideCorners(packet: AnalysisFramePacket, frameWidth: Int, frameHeight: Int): DocumentCorners? {
        val transform = previewTransformSnapshot
        if (viewWidth > 0 && viewHeight > 0 && transform != null &&
            frameWidth > 0 && frameHeight > 0
        ) {
            val analysisCorners = DocumentGuideFrameSpec.cornersInAnalysisSpace(
                viewWidth = viewWidth,
                viewHeight = viewHeight,
                uprightWidth = frameWidth,
                uprightHeight = frameHeight,
                bufferWidth = packet.bufferWidth,
                bufferHeight = packet.bufferHeight,
                rotationDegrees = packet.rotationDegrees,
                analysisTransform = packet.analysisTransform,
                previewTransform = transform,
                previewWidth = previewStreamWidth,
                previewHeight = previewStreamHeight,
            )
            if (analysisCorners != null) return analysisCorners
        }
        return DocumentGuideFrameSpec.defaultAnalysisCorners()
    }

    /**
     * Builds the mapping the UI needs to draw corners over the preview. It also records the drawn
     * corners and the time as side effects, and it is called for guide frames as well as tracked
     * ones.
     */
    private fun overlayMappingFor(
        rawCorners: DocumentCorners,
        frameWidth: Int,
        frameHeight: Int,
        packet: AnalysisFramePacket,
    ): OverlayMapping? {
        // A zero-sized frame has no mapping and leaves the stored overlay corners untouched.
        if (frameWidth <= 0 || frameHeight <= 0) return null
        val previous = lastDisplayedOverlayCorners
        val movement = previous?.let { ImageUtils.maxCornerMovement(it, rawCorners) } ?: 0f
        val displayCorners = overlayDisplayCorners(rawCorners, movement)
        lastDisplayedOverlayCorners = displayCorners
        return OverlayMapping(
            corners = displayCorners,
            uprightWidth = frameWidth,
            uprightHeight = frameHeight,
            bufferWidth = packet.bufferWidth,
            bufferHeight = packet.bufferHeight,
            cropLeft = packet.cropLeft,
            cropTop = packet.cropTop,
            cropRight = packet.cropRight,
            cropBottom = packet.cropBottom,
            rotationDegrees = packet.rotationDegrees,
            analysisTransform = packet.analysisTransform,
        ).also {
            lastOverlayMapping = it
            lastOverlaySeenAtMs = System.currentTimeMillis()
        }
    }

    private fun overlayDisplayCorners(
        rawCorners: DocumentCorners,
        movement: Float,
    ): DocumentCorners {
        // 오버레이는 원시 코너를 그대로 표시한다 (movement 미사용).
        return rawCorners
    }

    /**
     * Stores a clone so the stored copy stays valid whatever becomes of the packet's Mat. The
     * previous clone is released first, so only one copy is held at a time.
     */
    private fun updateLatestAnalysisFrame(frameMat: Mat, packet: AnalysisFramePacket) {
        synchronized(wysiwygLock) {
            latestAnalysisFrame?.mat?.release()
            latestAnalysisFrame = LatestAnalysisFrame(
                mat = frameMat.clone(),
                width = frameMat.cols(),
                height = frameMat.rows(),
                bufferWidth = packet.bufferWidth,
                bufferHeight = packet.bufferHeight,
                rotationDegrees = packet.rotationDegrees,
                analysisTransform = packet.analysisTransform,
                capturedAtMs = System.currentTimeMillis(),
            )
        }
    }

    /**
     * A null mapping releases the stored frame without storing a new one, which marks that no
     * overlay is on screen.
     */
    private fun updateWysiwygFrame(frameMat: Mat, overlayMapping: OverlayMapping?) {
        synchronized(wysiwygLock) {
            wysiwygFrame?.mat?.release()
            wysiwygFrame = if (overlayMapping != null) {
                WysiwygOverlayFrame(
                    mat = frameMat.clone(),
                    width = frameMat.cols(),
                    height = frameMat.rows(),
                    capturedAtMs = System.currentTimeMillis(),
                )
            } else {
                null
            }
        }
    }

    /**
     * This and the next two methods free stored frames under the same lock the capture methods
     * read them with.
     */
    private fun clearLatestAnalysisFrame() {
        synchronized(wysiwygLock) {
            latestAnalysisFrame?.mat?.release()
            latestAnalysisFrame = null
        }
    }

    private fun clearWysiwygFrame() {
        synchronized(wysiwygLock) {
            wysiwygFrame?.mat?.release()
            wysiwygFrame = null
        }
    }

    private fun clearFrameRingBuffer() {
        synchronized(wysiwygLock) {
            frameRingBuffer.clear()
        }
    }

    /**
     * A frame counts toward stability only if the quad is plausible, rectangular enough, and its
     * shortest edge reaches STABLE_MIN_EDGE_LENGTH.
     */
    private fun previewQualityGate(corners: DocumentCorners, frame: Mat): Boolean {
        val plausibility = DocumentPlausibility.evaluate(corners, frame.cols(), frame.rows(), frame)
        if (!plausibility.plausible) return false
        if (plausibility.rectangularity < DetectionConfig.STABLE_MIN_RECTANGULARITY) return false

        val pts = corners.points
        // Reject quads whose shortest edge is degenerate.
        val minEdgeNorm = pts.indices.minOf { i ->
            val a = pts[i]
            // Wrapping with % 4 also measures the closing edge from the last corner back to the
            // first, for four corners.
            val b = pts[(i + 1) % 4]
            hypot(a.x - b.x, a.y - b.y)
        }
        if (minEdgeNorm < DetectionConfig.STABLE_MIN_EDGE_LENGTH) return false

        return true
    }

    // ── hint debouncing to prevent oscillation ──────────────

    private var lastAutoQualitySampleMs = 0L

    /**
     * Keeps a hint on screen for at least UI_HINT_MIN_MS. For example, hint A shown at t=0 with a
     * null candidate at t=500 and an 800 ms minimum still returns A, and at t=900 the hint clears
     * to null. A different candidate waits in the same way.
     */
    private fun debounceQualityHint(candidate: String?, nowMs: Long): String? {
        if (candidate == debouncedQualityHint) return debouncedQualityHint
        // If we currently have a hint and the new candidate is null,
        // hold the current hint for at least 800ms to prevent flickering.
        if (candidate == null) {
            val current = debouncedQualityHint
            if (current != null && (nowMs - qualityHintShownAtMs) < DetectionConfig.UI_HINT_MIN_MS) {
                return current // keep showing existing hint
            }
            debouncedQualityHint = null
            return null
        }
        // Show new hint, but if a different one was just shown, keep it until 800ms have passed
        if (debouncedQualityHint != null && (nowMs - qualityHintShownAtMs) < DetectionConfig.UI_HINT_MIN_MS) {
            return debouncedQualityHint // hold previous for 800ms
        }
        debouncedQualityHint = candidate
        qualityHintShownAtMs = nowMs
        return candidate
    }

    /**
     * Holds a clone taken under the lock, which the capture method that created it releases in its
     * finally.
     */
    private data class CaptureFramePick(
        val mat: Mat,
        val width: Int,
        val height: Int,
        val ageMs: Long,
    )

    /**
     * Packs the save result and the tuning values into a CapturedScan. rotationDegrees is always 0
     * and originalCorners starts equal to corners.
     */
    private fun buildCapturedScan(
        imagePath: String,
        corners: DocumentCorners,
        width: Int,
        height: Int,
        saveW: Int,
        saveH: Int,
        frameSource: String,
        frameSharpness: Double,
        frameAgeMs: Long,
        captureTuning: CaptureQualityTuning,
        useTxxNativeEngineSave: Boolean,
    ): CapturedScan = CapturedScan(
        imagePath = imagePath,
        rotationDegrees = 0,
        corners = corners,
        analysisFrameWidth = width,
        analysisFrameHeight = height,
        captureWidth = saveW,
        captureHeight = saveH,
        captureFrameSource = frameSource,
        captureFrameSharpness = frameSharpness,
        captureFrameAgeMs = frameAgeMs,
        originalCorners = corners,
        captureTuningExposure = captureTuning.exposure,
        captureTuningShadow = captureTuning.shadow,
        captureTuningMinSharpness = captureTuning.minSharpness,
        captureTuningPreviewBlurSharpness = captureTuning.previewBlurSharpness,
        captureTuningMinAutoConfidence = captureTuning.minAutoConfidence,
        captureTuningMaxAngleDeviation = captureTuning.maxAngleDeviation,
        useTxxNativeEngine = useTxxNativeEngineSave,
    )
}
