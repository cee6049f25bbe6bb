/*
 * Builds a plugin scanner result from the ready scans only when invoked, and passes on the
 * builder's nullable result.
 */
package com.symerio.scanner

import android.content.Context

import com.symerio.scanner.model.ProcessedScan
import com.symerio.scanner.plugin.ScannerResult
import com.symerio.scanner.ui.result.buildPluginScannerResult

private class PluginResultBuilder(
    private val context: Context,
    private val ready: List<ProcessedScan>,
) {
    operator fun invoke(): ScannerResult? = buildPluginScannerResult(context, ready)
}
