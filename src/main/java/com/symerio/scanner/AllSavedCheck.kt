/*
 * Saves the ready scans to the gallery when invoked and returns the save call's Boolean result.
 */
package com.symerio.scanner

import android.content.Context

import com.symerio.scanner.model.ProcessedScan
import com.symerio.scanner.ui.result.saveProcessedScansToGallery

private class AllSavedCheck(private val context: Context, private val ready: List<ProcessedScan>) {
    operator fun invoke(): Boolean = saveProcessedScansToGallery(context, ready)
}
