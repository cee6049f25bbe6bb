/*
 * Keeps up to capacity cloned analysis frames, oldest first, together with their sharpness and
 * overlay corners. Each method is synchronized on the instance, so push, pickSharpest and clear
 * can be called from different threads. The buffer owns its clones, and pickSharpest hands back a
 * separate clone that the caller must release.
 */
package com.symerio.scanner.ui.camera

import com.symerio.scanner.model.DocumentCorners
import com.symerio.scanner.vision.CaptureAuthorityConfig
import org.opencv.core.Mat

/**
 * 缓存最近几帧分析图，拍摄时选取最清晰的一帧。
 */
class AnalysisFrameRingBuffer(private val capacity: Int) {

    private val entries = ArrayDeque<Entry>(capacity)

    private data class Entry(
        val mat: Mat,
        val width: Int,
        val height: Int,
        val sharpness: Double,
        val overlayCorners: DocumentCorners,
        /** 入缓时刻，用于过滤陈旧帧。 */
        val capturedAtMs: Long,
    )

    @Synchronized
    fun push(mat: Mat, corners: DocumentCorners, sharpness: Double) {
        // An empty Mat or a capacity of zero or less drops the frame without storing anything.
        if (mat.empty() || capacity <= 0) return
        if (entries.size >= capacity) {
            // When the buffer is full, the oldest entry is evicted first and its clone released,
            // which frees native memory.
            entries.removeFirst().mat.release()
        }
        entries.addLast(
            Entry(
                mat = mat.clone(),
                width = mat.cols(),
                height = mat.rows(),
                sharpness = sharpness,
                overlayCorners = corners,
                capturedAtMs = System.currentTimeMillis(),
            ),
        )
    }

    @Synchronized
    fun pickSharpest(nowMs: Long = System.currentTimeMillis()): Snapshot? {
        // This skips stale frames. For example, with nowMs 1400, a frame stored at 1000 stays only
        // if the maximum age is at least 400. Among equal sharpness values, the oldest frame wins.
        // The result is null if the buffer is empty or every frame is stale.
        val best = entries
            .filter { nowMs - it.capturedAtMs <= CaptureAuthorityConfig.MAX_CAPTURE_FRAME_AGE_MS }
            .maxByOrNull { it.sharpness } ?: return null
        // ageMs is clamped to 0 when nowMs is earlier than the time the frame was stored.
        return Snapshot(
            mat = best.mat.clone(),
            width = best.width,
            height = best.height,
            sharpness = best.sharpness,
            overlayCorners = best.overlayCorners,
            ageMs = (nowMs - best.capturedAtMs).coerceAtLeast(0L),
        )
    }

    @Synchronized
    fun clear() {
        // This releases only the buffer's own clones. Snapshot Mats handed out earlier are not
        // affected.
        entries.forEach { it.mat.release() }
        entries.clear()
    }

    data class Snapshot(
        val mat: Mat,
        val width: Int,
        val height: Int,
        val sharpness: Double,
        val overlayCorners: DocumentCorners,
        val ageMs: Long,
    )
}
