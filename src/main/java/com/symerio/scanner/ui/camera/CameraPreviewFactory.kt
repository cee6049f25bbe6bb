/*
 * Factory that ignores the Context it receives and always returns the PreviewView it was built
 * with.
 */
package com.symerio.scanner.ui.camera

import android.content.Context
import androidx.camera.view.PreviewView

internal class CameraPreviewFactory(
    private val previewView: PreviewView,
) : (Context) -> PreviewView {
    override fun invoke(context: Context): PreviewView = previewView
}
