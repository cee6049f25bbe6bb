/*
 * Builds a ScannerResult from the processed scans on Dispatchers.Default and passes it to
 * onPluginComplete; a null result or any non-cancellation throwable goes to onPluginError instead.
 * setIsFinishing(false) runs in finally whatever the outcome.
 */
package com.symerio.scanner.ui.result

import android.content.Context

import androidx.compose.runtime.MutableState

import com.symerio.scanner.model.ProcessedScan
import com.symerio.scanner.plugin.ScannerResult

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun finishPluginScan(
    context: Context,
    processedScans: List<ProcessedScan>,
    onPluginComplete: (ScannerResult) -> Unit,
    onPluginError: (String) -> Unit,
    isFinishing: MutableState<Boolean>,
) {
    val fallback = "扫描结果保存失败"
    try {
        val result = withContext(Dispatchers.Default) {
            buildPluginScannerResult(context, processedScans)
        }
        if (result != null) {
            onPluginComplete(result)
        } else {
            onPluginError(fallback)
        }
    } catch (e: CancellationException) {
        // A cancelled scope is no error to report.
        throw e
    } catch (e: Throwable) {
        // A null or blank exception message is replaced by the fixed fallback text, so the error
        // callback never gets an empty string.
        onPluginError(e.message?.takeIf { it.isNotBlank() } ?: fallback)
    } finally {
        isFinishing.setIsFinishing(false)
    }
}
