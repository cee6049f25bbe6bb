/*
 * A shared result callback that ignores the scanner result it receives.
 */
package com.symerio.scanner

import com.symerio.scanner.plugin.ScannerResult

object ScanResultCallback : (ScannerResult) -> Unit {
    override fun invoke(result: ScannerResult) {}
}
