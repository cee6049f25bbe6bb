/*
 * Callback that accepts an error message and discards it, doing nothing.
 */
package com.symerio.scanner.ui.result

private object IgnoreErrorMessage : (String) -> Unit {

    override fun invoke(msg: String) {}
}
