/*
 * Adapts a plain callback into a flow collector, so each scan emitted by the collected flow goes
 * straight to onCaptured.
 */
package com.symerio.scanner.ui.camera

import com.symerio.scanner.model.CapturedScan
import kotlinx.coroutines.flow.FlowCollector

internal class CapturedScanCollector(
    private val onCaptured: (CapturedScan) -> Unit,
) : FlowCollector<CapturedScan> {
    override suspend fun emit(value: CapturedScan) {
        onCaptured(value)
    }
}
