/*
 * Wraps one background warp of a captured scan, run on invoke with the given enhance flag.
 */
package com.symerio.scanner

import com.symerio.scanner.model.CapturedScan
import com.symerio.scanner.model.ProcessedScan
import com.symerio.scanner.vision.ScanProcessor

class AfterShotProcessedScan(
    private val backgroundProcessor: ScanProcessor,
    private val capture: CapturedScan,
    private val enableEnhance: Boolean,
) {
    operator fun invoke(): ProcessedScan? = try {
        backgroundProcessor.warpCapture(capture, enableEnhance)
    } catch (_: Throwable) {
        // Catching Throwable means errors as well as exceptions become a null result.
        null
    }
}
