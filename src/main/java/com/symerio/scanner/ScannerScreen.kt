/*
 * A closed set of scanner screen states; every state except Camera carries the capture or
 * processed scans that its screen works on.
 */
package com.symerio.scanner

import com.symerio.scanner.model.CapturedScan
import com.symerio.scanner.model.ProcessedScan

internal sealed interface ScannerScreen {
    data object Camera : ScannerScreen
    data class Processing(val capture: CapturedScan) : ScannerScreen
    data class ProcessedList(val processed: List<ProcessedScan>) : ScannerScreen
    data class Edit(val capture: CapturedScan) : ScannerScreen
    data class Result(val processed: ProcessedScan, val capture: CapturedScan) : ScannerScreen
}
