/*
 * Picks a performance tier once per process from a device score, then tunes the camera preview at
 * run time from measured timings. The score adds points for the OS level, a 64-bit ARM ABI, the
 * core count, the app's memory class and a back camera with manual-sensor control, and thresholds
 * turn the total into a tier. The tier fixes the preview and analysis sizes, the quality flags,
 * the starting glow level and the floor and ceiling for frame skipping. At run time, inference
 * times and overlay draw times fill two sliding windows under one lock, moving the frame skip and
 * the glow level one step per full window. Both values are volatile, so the getters read them
 * without the lock.
 */
package com.symerio.scanner.vision

import android.app.ActivityManager
import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build
import android.util.Size
import com.symerio.scanner.vision.AdaptiveDeviceConfig as Cfg

/**
 * 预览性能自适应：设备一次性评分定档，运行时按推理耗时调节跳帧、按叠加层绘制耗时选光效档位。
 */
class AdaptivePreviewPerformance private constructor(val tier: Tier) {

    /**
     * Chosen once by tierFor. Every per-instance setting below is derived from it when the
     * instance is built.
     */
    enum class Tier { LOW, MID, HIGH }

    /** Declared in ascending order; callers compare with < and <=. */
    enum class GlowQuality { SIMPLE, LITE, FULL }

    /**
     * The tier presets map HIGH to ALWAYS, MID to STABLE_ONLY and LOW to OFF.
     */
    enum class MaskEdgeRefinePolicy { ALWAYS, STABLE_ONLY, OFF }

    /**
     * HIGH turns on every flag and LOW none; MID turns on only cornerFusion and
     * maskDetectWithBand.
     */
    data class PreviewQuality(
        val maskEdgeRefinePolicy: MaskEdgeRefinePolicy,
        val previewCaptureRefine: Boolean,
        val cornerFusion: Boolean,
        val heavyEdgeRefine: Boolean,
        val maskDetectWithBand: Boolean,
        val fullSegCascade: Boolean,
    )

    /**
     * Only frameSkip changes after construction, because the analysis size depends on the tier
     * alone.
     */
    data class Snapshot(
        val tier: Tier,
        val analysisWidth: Int,
        val analysisHeight: Int,
        val frameSkip: Int,
    )

    /**
     * The lowest skip that recordInferenceLatency can step down to, and the value
     * resetRuntimeTuning restores.
     */
    private val baseFrameSkip = when (tier) {
        Tier.HIGH -> Cfg.HIGH_FRAME_SKIP
        Tier.MID -> Cfg.MID_FRAME_SKIP
        Tier.LOW -> Cfg.LOW_FRAME_SKIP
    }
    /**
     * The highest skip that recordInferenceLatency can step up to.
     */
    private val maxFrameSkip = when (tier) {
        Tier.HIGH -> Cfg.HIGH_MAX_FRAME_SKIP
        Tier.MID -> Cfg.MID_MAX_FRAME_SKIP
        Tier.LOW -> Cfg.LOW_MAX_FRAME_SKIP
    }
    /**
     * Fixed for the life of the instance and never tuned at run time.
     */
    private val quality = when (tier) {
        Tier.HIGH -> PreviewQuality(MaskEdgeRefinePolicy.ALWAYS, true, true, true, true, true)
        Tier.MID -> PreviewQuality(MaskEdgeRefinePolicy.STABLE_ONLY, false, true, false, true, false)
        Tier.LOW -> PreviewQuality(MaskEdgeRefinePolicy.OFF, false, false, false, false, false)
    }

    /**
     * Guards both windows and the read-then-write updates of frameSkip and glowQuality, so
     * concurrent recorders cannot lose a step.
     */
    private val lock = Any()
    @Volatile private var frameSkip = baseFrameSkip
    /**
     * Holds at most LATENCY_WINDOW of the newest inference times.
     */
    private val latencies = ArrayDeque<Long>()
    private val overlayDrawMs = ArrayDeque<Long>()
    /**
     * The initializer depends only on tier, a constructor property, so it already has its value
     * when this line runs.
     */
    @Volatile private var glowQuality = initialGlowQuality()

    /**
     * Only LOW gets its own preview size; MID and HIGH share the DetectionConfig size.
     */
    fun previewSize(): Size = if (tier == Tier.LOW) {
        Size(Cfg.LOW_TIER_PREVIEW_WIDTH, Cfg.LOW_TIER_PREVIEW_HEIGHT)
    } else {
        Size(DetectionConfig.PREVIEW_WIDTH, DetectionConfig.PREVIEW_HEIGHT)
    }

    fun analysisSize(): Size = if (tier == Tier.LOW) {
        Size(Cfg.LOW_TIER_ANALYSIS_WIDTH, Cfg.LOW_TIER_ANALYSIS_HEIGHT)
    } else {
        Size(DetectionConfig.ANALYSIS_STREAM_WIDTH, DetectionConfig.ANALYSIS_STREAM_HEIGHT)
    }

    fun frameSkip(): Int = frameSkip

    /**
     * The analysis size is fixed by the tier, so the only moving part is the single volatile read
     * of frameSkip.
     */
    fun snapshot(): Snapshot {
        val analysis = analysisSize()
        return Snapshot(tier, analysis.width, analysis.height, frameSkip)
    }

    /**
     * Once a full window is recorded, an average above INFERENCE_SLOW_MS skips one more frame (up
     * to the tier's max) and one below INFERENCE_FAST_MS one fewer (down to the tier's base). The
     * window restarts after each change so the new cadence is measured afresh.
     */
    fun recordInferenceLatency(ms: Long) = synchronized(lock) {
        latencies.addLast(ms)
        // Each call adds one sample, so the window can exceed its limit by at most one, and one
        // removal restores it.
        if (latencies.size > Cfg.LATENCY_WINDOW) latencies.removeFirst()
        // No decision is made until the window is full again, including right after a change has
        // cleared it.
        if (latencies.size < Cfg.LATENCY_WINDOW) return@synchronized
        val avg = latencies.average()
        val next = when {
            avg > DetectionConfig.INFERENCE_SLOW_MS -> (frameSkip + 1).coerceAtMost(maxFrameSkip)
            // For example, with base 1 and max 3: a slow average at skip 1 gives 2, while a slow
            // average at skip 3 stays at 3.
            avg < DetectionConfig.INFERENCE_FAST_MS -> (frameSkip - 1).coerceAtLeast(baseFrameSkip)
            else -> frameSkip
        }
        // At a bound the value does not change, so the window is not cleared and keeps sliding,
        // re-judged on every new sample.
        if (next != frameSkip) {
            frameSkip = next
            latencies.clear()
        }
    }

    /**
     * Restores the tier defaults and drops both windows, so samples taken before the reset cannot
     * trigger a step.
     */
    fun resetRuntimeTuning() = synchronized(lock) {
        frameSkip = baseFrameSkip
        latencies.clear()
        overlayDrawMs.clear()
        glowQuality = initialGlowQuality()
    }

    /** A raised frame skip already spaces the frames out, so fewer of them are asked for. */
    fun requiredStableFrames(): Int =
        if (frameSkip >= Cfg.STABLE_FRAMES_REDUCED_SKIP_THRESHOLD) {
            // frameSkip is read afresh on each call, so once the skip drops below the threshold
            // the full STABLE_FRAME_COUNT applies again.
            Cfg.STABLE_FRAMES_WHEN_REDUCED
        } else {
            DetectionConfig.STABLE_FRAME_COUNT
        }

    fun glowQuality(): GlowQuality = glowQuality

    /**
     * Over a full window, an average at or above OVERLAY_SLOW_MS steps the glow one level down and
     * one at or under OVERLAY_FAST_MS one level up; the window restarts after each step.
     */
    fun recordOverlayDrawMs(ms: Long) = synchronized(lock) {
        // Unlike the inference check, both thresholds here are inclusive: an average exactly at a
        // threshold also triggers a step.
        overlayDrawMs.addLast(ms)
        if (overlayDrawMs.size > Cfg.OVERLAY_LATENCY_WINDOW) overlayDrawMs.removeFirst()
        if (overlayDrawMs.size < Cfg.OVERLAY_LATENCY_WINDOW) return@synchronized
        val avg = overlayDrawMs.average()
        // Stepping by ordinal relies on the declared order SIMPLE, LITE, FULL. For example, LITE
        // (1) steps down to SIMPLE (0) and up to FULL (2).
        val levels = GlowQuality.entries
        val next = when {
            avg >= Cfg.OVERLAY_SLOW_MS -> levels[(glowQuality.ordinal - 1).coerceAtLeast(0)]
            // The climb is capped only at FULL, not at the tier's starting level, so a LOW device
            // can reach FULL if its draws are fast enough.
            avg <= Cfg.OVERLAY_FAST_MS -> levels[(glowQuality.ordinal + 1).coerceAtMost(levels.size - 1)]
            else -> glowQuality
        }
        if (next != glowQuality) {
            glowQuality = next
            overlayDrawMs.clear()
        }
    }

    /**
     * Sets the starting glow level, which resetRuntimeTuning also restores.
     */
    private fun initialGlowQuality(): GlowQuality = when (tier) {
        Tier.HIGH -> GlowQuality.FULL
        Tier.MID -> GlowQuality.LITE
        Tier.LOW -> GlowQuality.SIMPLE
    }

    /**
     * Reads the volatile fields without the lock, so skip and glow may come from different
     * moments.
     */
    private fun describe(): String =
        "tier=$tier skip=$frameSkip glow=$glowQuality mask=${quality.maskEdgeRefinePolicy} " +
            "fusion=${quality.cornerFusion} heavyRefine=${quality.heavyEdgeRefine} " +
            "band=${quality.maskDetectWithBand} cascade=${quality.fullSegCascade}"

    companion object {
        /**
         * Double-checked: the volatile field lets later calls skip the lock once it is set.
         */
        @Volatile private var instance: AdaptivePreviewPerformance? = null

        /** The device is rated once per process. */
        fun get(context: Context): AdaptivePreviewPerformance =
            instance ?: synchronized(this) {
                // The second null check inside the lock ensures concurrent first calls score the
                // device and construct only once.
                instance ?: AdaptivePreviewPerformance(tierFor(deviceScore(context.applicationContext)))
                    .also { instance = it }
            }

        /** Null until [get] has rated the device. */
        val forLogging: String?
            get() = instance?.describe()

        /** Before [get] has run, the MID preset applies. */
        fun previewQuality(): PreviewQuality =
            (instance ?: AdaptivePreviewPerformance(Tier.MID)).quality

        /**
         * The first matching threshold wins, so a score at or above TIER_HIGH_MIN_SCORE never
         * reaches the MID test.
         */
        private fun tierFor(score: Int): Tier = when {
            score >= Cfg.TIER_HIGH_MIN_SCORE -> Tier.HIGH
            score >= Cfg.TIER_MID_MIN_SCORE -> Tier.MID
            else -> Tier.LOW
        }

        /**
         * Each factor adds independent points. Within the core and memory factors, only the
         * highest bucket reached counts.
         */
        private fun deviceScore(context: Context): Int {
            var score = 0
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) score += Cfg.SCORE_API_S
            if (Build.SUPPORTED_ABIS.any { it == "arm64-v8a" }) score += Cfg.SCORE_ARM64
            val cores = Runtime.getRuntime().availableProcessors()
            score += when {
                // For example, 8 cores earns only SCORE_CORES_8, not SCORE_CORES_6 as well.
                cores >= 8 -> Cfg.SCORE_CORES_8
                cores >= 6 -> Cfg.SCORE_CORES_6
                else -> 0
            }
            // memoryClass is the per-app heap limit in megabytes. A missing service gives 0, which
            // earns no memory points.
            val memoryMb = (context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)
                ?.memoryClass ?: 0
            score += when {
                // For example, a memory class of 512 earns only the 384 bucket.
                memoryMb >= 384 -> Cfg.SCORE_MEMORY_MB_384
                memoryMb >= 256 -> Cfg.SCORE_MEMORY_MB_256
                else -> 0
            }
            if (hasManualSensor(context)) score += Cfg.SCORE_MANUAL_SENSOR
            return score
        }

        /**
         * Any exception while querying the cameras, including a failed cast of the service, makes
         * this false. One qualifying back camera is enough.
         */
        private fun hasManualSensor(context: Context): Boolean = runCatching {
            val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            manager.cameraIdList.any { id ->
                val chars = manager.getCameraCharacteristics(id)
                chars.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK &&
                    chars.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)
                        ?.contains(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR) == true
            }
        }.getOrDefault(false)
    }
}
