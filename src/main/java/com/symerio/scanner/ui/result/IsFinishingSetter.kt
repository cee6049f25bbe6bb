package com.symerio.scanner.ui.result

import androidx.compose.runtime.MutableState

/**
 * Sets the finishing flag that disables the completion buttons while a save or plugin result runs.
 */
internal fun MutableState<Boolean>.setIsFinishing(finishing: Boolean) {
    value = finishing
}
