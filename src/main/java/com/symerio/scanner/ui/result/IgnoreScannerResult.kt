/*
 * Single shared instance whose invoke returns at once without reading its argument.
 */
package com.symerio.scanner.ui.result

import com.symerio.scanner.plugin.ScannerResult

/**
 * 占位回调：忽略扫描结果。
 */
private object IgnoreScannerResult : (ScannerResult) -> Unit {

    override fun invoke(result: ScannerResult) {}
}
