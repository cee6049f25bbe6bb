/*
 * Collects per-stage timings of preview inference frames and logs them. isEnabled is hard-wired to
 * false, so every public entry point returns early or just runs its block. When enabled,
 * beginFrame opens a thread-local FrameTimings, and each step call appends one named duration to
 * it. endFrame then folds the frame into a shared per-label ReportBucket under the lock. Once a
 * bucket holds REPORT_EVERY_N frames, emitReport logs per-stage averages and the bucket is reset,
 * while logSnapshot logs one map of durations at once without buckets.
 */
package com.symerio.scanner.vision

import android.util.Log
import kotlin.math.roundToInt

/**
 * 预览推理分阶段耗时剖析器（线程本地会话 + 按 label 聚合日志）。
 *
 * 当前 [isEnabled] 固定返回 `false`，所有入口立即返回/透传。
 *
 * 用法（在单帧推理线程内）：
 * ```
 * PreviewInferenceProfiler.beginFrame("scan")
 * val bitmap = PreviewInferenceProfiler.step("convert") { imageProxy.toRgbaBitmap() }
 * val corners = PreviewInferenceProfiler.step("detect") { detector.detect(bitmap) }
 * PreviewInferenceProfiler.endFrame()
 * ```
 *
 * 每累计 [REPORT_EVERY_N] 帧输出一次平均耗时报告（按耗时降序）。
 */
object PreviewInferenceProfiler {

    const val TAG = "PreviewInferProfile"
    private const val REPORT_EVERY_N = 8

    private val lock = Any()
    private val reports = LinkedHashMap<String, ReportBucket>()

    /**
     * Each thread has its own open frame, so concurrent inference threads never mix their steps;
     * only the shared buckets need the lock.
     */
    private val session = ThreadLocal<FrameTimings>()

    val isEnabled: Boolean
        get() = false

    fun beginFrame(label: String = "preview") {
        if (!isEnabled) return
        session.set(FrameTimings(label))
    }

    fun endFrame() {
        if (!isEnabled) return
        val frame = session.get() ?: return
        // Removed before aggregating so that a later step on this thread, without a new
        // beginFrame, runs untimed instead of growing a finished frame.
        session.remove()
        synchronized(lock) {
            val bucket = reports.getOrPut(frame.label) { ReportBucket() }
            for ((step, durationNs) in frame.steps) {
                // A step name recorded twice in one frame adds both durations into the same sum.
                bucket.sumsNs[step] = (bucket.sumsNs[step] ?: 0L) + durationNs
            }
            bucket.frameCount++
            if (bucket.frameCount >= REPORT_EVERY_N) {
                emitReport(frame.label, bucket)
                bucket.sumsNs.clear()
                bucket.frameCount = 0
            }
        }
    }

    /** 记录一个阶段的耗时（仅在本线程 [beginFrame] 会话内有效）。未启用时直接透传，无计时。 */
    fun <T> step(name: String, block: () -> T): T {
        if (!isEnabled) return block()
        val frame = session.get() ?: return block()
        val start = System.nanoTime()
        return try {
            block()
        } finally {
            // Runs in finally, so a throwing block still records its elapsed time before the
            // exception propagates.
            frame.steps += name to (System.nanoTime() - start)
        }
    }

    /** 立即输出一条无聚合的耗时快照。 */
    fun logSnapshot(label: String, steps: Map<String, Long>) {
        if (!isEnabled || steps.isEmpty()) return
        val totalMs = steps.values.sum() / 1_000_000.0
        val breakdown = steps.entries
            .sortedByDescending { it.value }
            .joinToString(" | ") { (name, durationNs) ->
                val ms = durationNs / 1_000_000.0
                val pct = if (totalMs > 0) (ms / totalMs * 100).roundToInt() else 0
                "$name=${ms.formatMs()}ms($pct%)"
            }
        Log.i(TAG, "[$label] total=${totalMs.formatMs()}ms :: $breakdown")
    }

    private fun emitReport(label: String, bucket: ReportBucket) {
        if (bucket.sumsNs.isEmpty()) return
        val n = bucket.frameCount.coerceAtLeast(1)
        val totalMs = bucket.sumsNs.values.sum() / 1_000_000.0
        val breakdown = bucket.sumsNs.entries
            .map { it.key to it.value / n }
            .sortedByDescending { it.second }
            .joinToString(" | ") { (name, avgNs) ->
                val ms = avgNs / 1_000_000.0
                // Each step's share of the average frame total; e.g. 8 frames summing 80 ms for
                // detect and 160 ms overall give detect=10.0ms(50%).
                val pct = if (totalMs > 0) (ms / (totalMs / n) * 100).roundToInt() else 0
                "$name=${ms.formatMs()}ms($pct%)"
            }
        // Any exception while reading the performance state is swallowed, and the suffix is simply
        // omitted.
        val perf = runCatching { AdaptivePreviewPerformance.forLogging }.getOrNull()
        Log.i(
            TAG,
            "[$label] avg over $n frames, total≈${(totalMs / n).formatMs()}ms :: $breakdown" +
                if (perf != null) " | $perf" else ""
        )
    }

    private fun Double.formatMs(): String = String.format("%.1f", this)

    private class FrameTimings(val label: String) {
        val steps = ArrayList<Pair<String, Long>>()
    }

    private class ReportBucket {
        var frameCount: Int = 0
        val sumsNs = LinkedHashMap<String, Long>()
    }
}
