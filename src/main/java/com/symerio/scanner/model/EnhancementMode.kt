/*
 * Lists image enhancement modes with string-resource labels and picks a default mode for each
 * document scene.
 */
package com.symerio.scanner.model

import androidx.annotation.StringRes
import com.symerio.scanner.R

enum class EnhancementMode(@StringRes val labelRes: Int) {
    Original(R.string.mode_original),
    Enhanced(R.string.mode_enhanced),
    MagicColor(R.string.mode_magic_color),
    Grayscale(R.string.mode_grayscale),
    BlackWhite(R.string.mode_blackwhite);

    companion object {
        /**
         * The when is exhaustive, so adding a DocumentScene value breaks compilation here until it
         * gets a default.
         */
        fun defaultFor(scene: DocumentScene): EnhancementMode = when (scene) {
            DocumentScene.Document -> MagicColor
            DocumentScene.Receipt -> Enhanced
            DocumentScene.Book -> MagicColor
            DocumentScene.Whiteboard -> Enhanced
        }
    }
}
