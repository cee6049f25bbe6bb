/*
 * Flips the shared torch flag between on and off on each call.
 */
package com.symerio.scanner.ui.camera

import androidx.compose.runtime.MutableState

internal class TorchToggle(
    private val torchEnabled: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        torchEnabled.value = !torchEnabled.value
    }
}
