/*
 * A shared no-argument callback that does nothing when invoked.
 */
package com.symerio.scanner

object EmptyAction : () -> Unit {
    override fun invoke() {}
}
