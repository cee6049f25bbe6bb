/*
 * Reports whether the latest UI state holds an overlay mapping, read fresh on each call.
 */
package com.symerio.scanner.ui.camera

import androidx.compose.runtime.State

internal class CameraRouteOverlayPresent(
    private val latestUiState: State<CameraUiState>,
) : () -> Boolean {
    override fun invoke(): Boolean = latestUiState.value.overlayMapping != null
}
