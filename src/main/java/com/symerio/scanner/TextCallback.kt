/*
 * A shared string callback that discards the text passed to it.
 */
package com.symerio.scanner

object TextCallback : (String) -> Unit {
    override fun invoke(text: String) {}
}
