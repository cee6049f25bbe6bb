/*
 * Turns emitted signals into at most one document-lock focus. The first emission that arrives
 * while unlocked, with a laid-out preview, sets the shared lock flag, waits, then logs and focuses
 * on the latest focus centroid. The emitted value itself is never read; the shared
 * documentFocusLocked state blocks repeats while it stays true.
 */
package com.symerio.scanner.ui.camera

import androidx.camera.view.PreviewView
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.symerio.scanner.camera.CameraController
import com.symerio.scanner.vision.ScanSessionLog
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal class DocumentFocusLockCollector(
    private val previewView: PreviewView,
    private val cameraController: CameraController,
    private val documentFocusLocked: MutableState<Boolean>,
    private val latestUiState: State<CameraUiState>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Once locked, later emissions do nothing.
        if (documentFocusLocked.value) return
        // A zero-size preview has no layout yet, so the lock stays unset and a later emission can
        // retry.
        if (previewView.width <= 0 || previewView.height <= 0) return
        // Set before the delay, so the lock holds even if no centroid exists afterwards.
        documentFocusLocked.value = true
        // Focus once per lock, after a short settle delay, on the latest centroid.
        delay(1_200L)
        // With no centroid, the lock stays set and no focus happens.
        val point = latestUiState.value.focusCentroid ?: return
        ScanSessionLog.focus("document_lock", point.first, point.second)
        cameraController.focusAtNormalized(
            previewView,
            point.first,
            point.second,
            resetMetering = false,
            source = "document_lock",
        )
    }
}
