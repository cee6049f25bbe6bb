/*
 * Records the center of an element's bounds in root coordinates into shared state, overwriting it
 * on every layout callback.
 */
package com.symerio.scanner.ui.camera

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot

internal class ThumbCenterTracker(
    private val lastThumbCenter: MutableState<Offset>,
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coords: LayoutCoordinates) {
        lastThumbCenter.value = coords.boundsInRoot().center
    }
}
