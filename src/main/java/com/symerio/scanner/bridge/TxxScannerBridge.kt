package com.symerio.scanner.bridge

import android.content.Context
import com.pelrofen.scanner.ScannerEngine

/**
 * Wraps the TXX engine for TxxPreviewDetector, which reaches this class by reflection. Corners are
 * 8 ints in image pixels, TL, TR, BR, BL; all zero means nothing was found.
 */
class TxxScannerBridge(context: Context) {
    class InitResult(val ok: Boolean, val message: String)
    class DetectResult(val ok: Boolean, val corners: IntArray)
    class ProcessResult(val ok: Boolean, val outputPath: String?)

    private val engine = ScannerEngine(context.applicationContext)

    fun initialize(licence: String): InitResult {
        val ok = engine.init(licence)
        return InitResult(ok, engine.message)
    }

    fun isReady(): Boolean = engine.isInitialized

    fun detectBorderYuv(nv21: ByteArray, width: Int, height: Int): DetectResult =
        detect { engine.detectBorderYuv(nv21, width, height) }

    fun detectBorder(path: String, trim: Int): DetectResult = detect { engine.detectBorder(path, trim) }

    fun processImage(
        input: String,
        output: String,
        cornersPx: IntArray,
        mode: Int,
        quality: Int,
        enhance: Boolean,
        progress: Runnable?,
    ): ProcessResult {
        // An engine failure, including a refused engine, is a result with ok false, not a throw.
        val ok = runCatching { engine.processImage(input, output, cornersPx, mode, quality, enhance, progress) }
            .getOrDefault(false)
        return ProcessResult(ok, if (ok) output else null)
    }

    fun release() {
        engine.release()
    }

    private fun detect(engineCall: () -> IntArray?): DetectResult {
        val corners = runCatching(engineCall).getOrNull()
        return if (corners != null && corners.size >= 8) DetectResult(true, corners) else DetectResult(false, IntArray(8))
    }
}
