/*
 * Holds a Point2D together with a Compose Offset for its position in the view.
 */
package com.symerio.scanner.ui.edit

import androidx.compose.ui.geometry.Offset
import com.symerio.scanner.model.Point2D

internal data class SnapTarget(
    val point: Point2D,
    val viewPoint: Offset,
)
