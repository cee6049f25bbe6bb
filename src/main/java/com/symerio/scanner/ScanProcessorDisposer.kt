/*
 * A Compose effect cleanup that stops queued work and releases both scan processors.
 */
package com.symerio.scanner

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.symerio.scanner.vision.ScanProcessor

import kotlinx.coroutines.Job

private class ScanProcessorDisposer(
    private val scanProcessor: ScanProcessor,
    private val backgroundProcessor: ScanProcessor,
    private val queueJobState: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Cancelling first asks any queued job to stop before both processors are released; a null
        // job is skipped.
        queueJobState.value?.cancel()
        scanProcessor.release()
        backgroundProcessor.release()
    }
}
