/*
 * Clears the shared capture fly animation only while it still holds this animation's page id, so a
 * newer animation for another page survives.
 */
package com.symerio.scanner.ui.camera

import androidx.compose.runtime.MutableState

internal class ClearCaptureFlyAnim(
    private val anim: CaptureFlyAnim,
    private val captureFlyAnim: MutableState<CaptureFlyAnim?>,
) : () -> Unit {
    override fun invoke() {
        if (captureFlyAnim.value?.pageId == anim.pageId) captureFlyAnim.value = null
    }
}
