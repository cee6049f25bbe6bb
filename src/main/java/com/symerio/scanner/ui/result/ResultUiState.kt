/*
 * Immutable snapshot of the result screen's state: selected enhancement mode, preview bitmap,
 * loading and error flags, detected scene, and precomputed-default details.
 */
package com.symerio.scanner.ui.result

import android.graphics.Bitmap
import com.symerio.scanner.model.DocumentScene
import com.symerio.scanner.model.EnhancementMode

/**
 * Defaults describe the starting state: still loading, Original mode, with no preview, error or
 * scene yet.
 */
data class ResultUiState(
    val selectedMode: EnhancementMode = EnhancementMode.Original,
    val previewBitmap: Bitmap? = null,
    val isLoading: Boolean = true,
    val error: String? = null,
    val detectedScene: DocumentScene? = null,
    val usesPrecomputedDefault: Boolean = false,
    val precomputedDefaultStatus: String? = null,
    val precomputedDefaultReason: String? = null
)
