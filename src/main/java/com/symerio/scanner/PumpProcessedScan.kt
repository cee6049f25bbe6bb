/*
 * Runs one background warp of a capture with the chosen enhance flag, returning null instead of
 * propagating any Throwable.
 */
package com.symerio.scanner

import com.symerio.scanner.model.CapturedScan
import com.symerio.scanner.model.ProcessedScan
import com.symerio.scanner.vision.ScanProcessor

class PumpProcessedScan(
    private val backgroundProcessor: ScanProcessor,
    private val capture: CapturedScan,
    private val enhance: Boolean,
) {
    operator fun invoke(): ProcessedScan? = try {
        backgroundProcessor.warpCapture(capture, enhance)
    } catch (_: Throwable) {
        null
    }
}
