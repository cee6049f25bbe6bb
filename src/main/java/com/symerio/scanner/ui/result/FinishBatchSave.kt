/*
 * Saves a batch of processed scans to the gallery on Dispatchers.Default, reports the outcome
 * through GallerySaver.showSaveResult, and calls onBatchComplete only when the save returned true.
 * Cancellation is rethrown, any other throwable shows a short failure toast, and
 * setIsFinishing(false) runs in finally on every exit path.
 */
package com.symerio.scanner.ui.result

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.symerio.scanner.R
import com.symerio.scanner.model.ProcessedScan
import com.symerio.scanner.util.GallerySaver

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun finishBatchSave(
    context: Context,
    onBatchComplete: () -> Unit,
    processedScans: List<ProcessedScan>,
    isFinishing: MutableState<Boolean>,
) {
    try {
        val success = withContext(Dispatchers.Default) {
            saveProcessedScansToGallery(context, processedScans)
        }
        GallerySaver.showSaveResult(context, success)
        if (success) {
            onBatchComplete()
        }
    } catch (e: CancellationException) {
        // Leaving the screen is no failed save.
        throw e
    } catch (_: Throwable) {
        // Also reached when showSaveResult or onBatchComplete throws, since both run inside the
        // try.
        Toast.makeText(
            context,
            R.string.processed_list_finish_failed,
            Toast.LENGTH_SHORT,
        ).show()
    } finally {
        isFinishing.setIsFinishing(false)
    }
}
