/*
 * Holds a glow bitmap, its path-space top-left, and a redrawn flag.
 */
package com.symerio.scanner.ui.components

import android.graphics.Bitmap

import androidx.compose.ui.geometry.Offset

internal data class GlowSprite(
    val bitmap: Bitmap,
    val origin: Offset,
    val rebuilt: Boolean,
)
