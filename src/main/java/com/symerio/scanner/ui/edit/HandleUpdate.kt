/*
 * Result of moving one corner: the new corners plus the snap point, if the corner snapped.
 */
package com.symerio.scanner.ui.edit

import androidx.compose.ui.geometry.Offset
import com.symerio.scanner.model.DocumentCorners

internal data class HandleUpdate(
    val corners: DocumentCorners,
    val snapTarget: Offset?,
)
