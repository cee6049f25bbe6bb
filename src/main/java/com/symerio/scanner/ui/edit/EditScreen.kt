/*
 * Shows an editor where the user adjusts the four corners of a scanned page over its image, then
 * confirms or cancels. Corners are kept in normalized image coordinates and mapped to canvas
 * pixels with ViewportMapper each time they are drawn, hit-tested or dragged, so drawing and touch
 * handling agree. The preview bitmap loads on the IO dispatcher and an auto-fix suggestion is
 * computed on the Default dispatcher, while drags go through findNearestHandle, then updateHandle,
 * which checks each edit with isUsableEditQuad. A version counter shared by the suggestion effect
 * and every manual edit keeps a late suggestion from overwriting corners the user has already
 * changed.
 */
package com.symerio.scanner.ui.edit

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

import com.symerio.scanner.R
import com.symerio.scanner.model.CapturedScan
import com.symerio.scanner.model.DocumentCorners
import com.symerio.scanner.model.Point2D
import com.symerio.scanner.vision.ScanProcessor
import com.symerio.scanner.vision.ViewportMapper
import com.symerio.scanner.vision.clamp

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Edge handles follow the four corner handles: top, right, bottom, left.
private const val HANDLE_TOP = 4
private const val HANDLE_RIGHT = 5
private const val HANDLE_BOTTOM = 6
private const val HANDLE_LEFT = 7
/**
 * Internal rather than private, so code elsewhere in the module can read these suggestion
 * thresholds.
 */
internal const val MAX_CONFIRMABLE_SUGGESTION_SHIFT = 0.45f
internal const val MAX_VISIBLE_SUGGESTION_SHIFT = 0.18f
/**
 * Minimum length of each edge in normalized units, checked by isUsableEditQuad; an edge of 0.039
 * rejects the edit.
 */
private const val MIN_EDIT_EDGE_LENGTH = 0.04f
/**
 * Minimum quad area in normalized units: a square of side 0.15 (area 0.0225) passes, while one of
 * side 0.14 (area 0.0196) is rejected.
 */
private const val MIN_EDIT_QUAD_AREA = 0.02f
internal const val MIN_SUGGESTION_SHIFT = 0.004f
/**
 * Converted to pixels inside pointerInput; a drag snaps when the finger is at most this far from
 * the matching suggested handle.
 */
private const val SNAP_RADIUS_DP = 22.0f

@Composable
fun EditRoute(
    capture: CapturedScan,
    scanProcessor: ScanProcessor,
    onConfirm: (CapturedScan) -> Unit,
    onCancel: () -> Unit,
) {
    // Keyed on capture, so a new capture resets the corners, rotation and suggestion state, while
    // canvasSize and the drag state survive.
    var corners by remember(capture) { mutableStateOf(capture.corners) }
    var rotationDegrees by remember(capture) { mutableIntStateOf(capture.rotationDegrees) }
    var canvasSize by remember { mutableStateOf(IntSize.Zero) }
    // Index of the handle being dragged: 0 to 3 for corners, HANDLE_TOP to HANDLE_LEFT for edges,
    // or null when no drag is active.
    var activeHandle by remember { mutableStateOf<Int?>(null) }
    var dragTouch by remember { mutableStateOf<Offset?>(null) }
    var dragSnapTarget by remember { mutableStateOf<Offset?>(null) }
    var suggestion by remember(capture) { mutableStateOf<AutoFixSuggestion>(AutoFixSuggestion.Finding) }
    // Incremented by every manual change to the corners or rotation; the suggestion effect
    // compares it to detect that its result is stale.
    var suggestionVersion by remember(capture) { mutableIntStateOf(0) }
    val context = LocalContext.current
    // Keyed on rotation too, so a rotate sets the bitmap back to null and the canvas is hidden
    // until the rotated preview has loaded.
    var displayBitmap by remember(capture.imagePath, rotationDegrees) { mutableStateOf<ImageBitmap?>(null) }
    // Restarted, and any earlier load cancelled, whenever the image path or the working rotation
    // changes.
    LaunchedEffect(capture.imagePath, rotationDegrees) {
        displayBitmap = withContext(Dispatchers.IO) {
            loadPreviewImage(capture, rotationDegrees)
        }
    }
    // Only the Available and NeedsConfirmation states carry corners to draw or apply; every other
    // state yields null, which disables the auto-fix button.
    val displayedSuggestion = when (val value = suggestion) {
        is AutoFixSuggestion.Available -> value.corners
        is AutoFixSuggestion.NeedsConfirmation -> value.corners
        else -> null
    }
    // Snapping uses only an Available suggestion, so a NeedsConfirmation proposal is drawn during
    // a drag but never snapped to.
    val snapCorners = (suggestion as? AutoFixSuggestion.Available)?.corners
    val canConfirmCurrentCorners = isUsableEditQuad(corners)
    // The pointerInput block is keyed only on bitmap and canvasSize and lives across
    // recompositions, so it reads these holders to see the current corners and snap targets.
    val latestCorners by rememberUpdatedState(corners)
    val latestCanvasSize by rememberUpdatedState(canvasSize)
    val latestSnapCorners by rememberUpdatedState(snapCorners)

    // Not keyed on the working rotation, so the rotate buttons never restart it; they bump
    // suggestionVersion instead, which makes a pending result be dropped.
    LaunchedEffect(
        capture.imagePath,
        capture.rotationDegrees,
        capture.corners,
    ) {
        // Snapshot taken before the slow work; every manual edit changes the counter, so it no
        // longer matches when the result arrives.
        val version = suggestionVersion
        suggestion = AutoFixSuggestion.Finding
        val result = withContext(Dispatchers.Default) {
            suggestAutoFix(scanProcessor, capture)
        }
        // A manual edit in the meantime makes the result stale.
        if (suggestionVersion == version) {
            suggestion = result
            // When the capture holds placeholder corners and a usable suggestion arrives, it is
            // applied at once and cleared, so the button does not offer corners already in use.
            if (capture.corners.isGuidePlaceholder() && result is AutoFixSuggestion.Available) {
                corners = result.corners
                suggestionVersion++
                suggestion = AutoFixSuggestion.Cleared
            }
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        displayBitmap?.let { bitmap ->
            Canvas(
                modifier = Modifier
                    .fillMaxSize()
                    .onSizeChanged { canvasSize = it }
                    .pointerInput(bitmap, canvasSize) {
                        // 48 dp, much larger than the drawn handles (at most 10 dp), so a
                        // fingertip can grab a handle without landing exactly on it.
                        val touchRadiusPx = 48.dp.toPx()
                        val snapRadiusPx = SNAP_RADIUS_DP.dp.toPx()
                        // One gesture per pass: a press away from every handle returns without
                        // consuming the pointer, so it leaves the corners and the overlay
                        // unchanged.
                        awaitEachGesture {
                            val down = awaitFirstDown()
                            val handle = findNearestHandle(
                                down.position,
                                latestCorners,
                                latestCanvasSize,
                                bitmap,
                                touchRadiusPx,
                            ) ?: return@awaitEachGesture
                            down.consume()
                            activeHandle = handle
                            dragTouch = down.position
                            var moved = false
                            // Follows this pointer until it lifts or the gesture is cancelled;
                            // each move is computed from latestCorners, so consecutive moves build
                            // on the previous result.
                            drag(down.id) { change ->
                                val update = updateHandle(
                                    latestCorners,
                                    handle,
                                    change.position,
                                    latestCanvasSize,
                                    bitmap,
                                    latestSnapCorners,
                                    snapRadiusPx,
                                )
                                // If updateHandle rejected the move, these are the unchanged
                                // corners and the snap target is null.
                                corners = update.corners
                                dragSnapTarget = update.snapTarget
                                dragTouch = change.position
                                moved = true
                                change.consume()
                            }
                            // Clearing the drag state hides the suggestion outline, snap ring and
                            // loupe on the next frame.
                            activeHandle = null
                            dragTouch = null
                            dragSnapTarget = null
                            // A press on a handle without movement leaves the version alone, so a
                            // pending suggestion stays valid.
                            if (moved) {
                                suggestionVersion++
                                if (suggestion == AutoFixSuggestion.Finding) {
                                    suggestion = AutoFixSuggestion.Cleared
                                }
                            }
                        }
                    },
            ) {
                // Computed with the same call as findNearestHandle and updateHandle, so drawn
                // handles sit exactly where touches are tested.
                val imageRect = ViewportMapper.fitCenterRect(
                    imageWidth = bitmap.width.toFloat(),
                    imageHeight = bitmap.height.toFloat(),
                    viewWidth = size.width,
                    viewHeight = size.height,
                )

                drawImage(
                    image = bitmap,
                    dstOffset = IntOffset(imageRect.left.toInt(), imageRect.top.toInt()),
                    dstSize = IntSize(imageRect.width.toInt(), imageRect.height.toInt()),
                )

                val viewCorners = corners.points.map { point ->
                    ViewportMapper.normalizedToView(point.x, point.y, imageRect)
                }
                val edgeMidpoints = edgeMidpoints(viewCorners)
                val viewSuggestion = displayedSuggestion?.points?.map { point ->
                    ViewportMapper.normalizedToView(point.x, point.y, imageRect)
                }
                // With the even-odd rule the quad becomes a hole in the full-canvas rectangle, so
                // only the area outside the document is dimmed.
                val outsideQuad = Path().apply {
                    fillType = PathFillType.EvenOdd
                    addRect(Rect(0f, 0f, size.width, size.height))
                    moveTo(viewCorners[0].x, viewCorners[0].y)
                    viewCorners.drop(1).forEach { lineTo(it.x, it.y) }
                    close()
                }
                drawPath(path = outsideQuad, color = Color(0x99000000))

                val path = Path().apply {
                    moveTo(viewCorners[0].x, viewCorners[0].y)
                    viewCorners.drop(1).forEach { lineTo(it.x, it.y) }
                    close()
                }
                drawPath(path = path, color = Color(0x144CAF50))
                drawPath(
                    path = path,
                    color = Color(0xFF4CAF50),
                    style = Stroke(width = 3.dp.toPx()),
                )

                // The suggestion outline appears only while a handle is being dragged, as a guide
                // to where snapping will happen.
                if (viewSuggestion != null && activeHandle != null) {
                    drawSuggestion(viewSuggestion)
                }

                val snapTarget = dragSnapTarget
                if (snapTarget != null) {
                    drawSnapFeedback(snapTarget)
                }

                viewCorners.forEachIndexed { index, point ->
                    drawHandle(point, activeHandle == index, false)
                }
                // Offset by HANDLE_TOP so edge handle i lights up when activeHandle is 4 + i,
                // matching the order of edgeMidpoints.
                edgeMidpoints.forEachIndexed { index, point ->
                    drawHandle(point, activeHandle == index + HANDLE_TOP, true)
                }

                // Set only between a press on a handle and its release, so the loupe follows the
                // finger during a drag.
                val touch = dragTouch
                if (touch != null) {
                    drawLoupe(bitmap, imageRect, touch)
                }
            }
        }

        Text(
            text = stringResource(R.string.edit_hint),
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 48.dp),
            color = Color.White,
            style = MaterialTheme.typography.bodyMedium,
        )

        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // A proposal that needs confirmation gets an amber filled button; pressing it
                // applies the corners and clears the suggestion like the regular button.
                if (suggestion is AutoFixSuggestion.NeedsConfirmation) {
                    Button(
                        onClick = {
                            displayedSuggestion?.let { proposed ->
                                corners = proposed
                            }
                            suggestionVersion++
                            suggestion = AutoFixSuggestion.Cleared
                        },
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFFFFA000),
                        ),
                    ) {
                        Text(stringResource(R.string.edit_auto_fix_needs_confirm))
                    }
                } else {
                    // Enabled only when displayedSuggestion exists, which in this branch means an
                    // Available suggestion; any other state only shows its label.
                    OutlinedButton(
                        onClick = {
                            displayedSuggestion?.let { proposed ->
                                corners = proposed
                            }
                            suggestionVersion++
                            suggestion = AutoFixSuggestion.Cleared
                        },
                        enabled = displayedSuggestion != null,
                    ) {
                        Text(
                            when (val currentSuggestion = suggestion) {
                                AutoFixSuggestion.Finding -> stringResource(R.string.edit_auto_fixing)
                                is AutoFixSuggestion.Available -> {
                                    // For example a confidence of 0.876 is shown as 88.
                                    val confidence = suggestionConfidencePercent(currentSuggestion.corners)
                                    stringResource(R.string.edit_auto_fix_with_confidence, confidence)
                                }
                                AutoFixSuggestion.AlreadyAligned -> stringResource(R.string.edit_auto_fix_aligned)
                                AutoFixSuggestion.Invalid -> stringResource(R.string.edit_auto_fix_invalid)
                                AutoFixSuggestion.Unavailable -> stringResource(R.string.edit_auto_fix_unavailable)
                                AutoFixSuggestion.Cleared -> stringResource(R.string.edit_auto_fix)
                                is AutoFixSuggestion.NeedsConfirmation -> {
                                    stringResource(R.string.edit_auto_fix_needs_confirm)
                                }
                            },
                        )
                    }
                }
                // Restores the capture's rotation and corners; the suggestion effect's keys are
                // unchanged, so it does not run again and the auto-fix button stays disabled.
                OutlinedButton(
                    onClick = {
                        rotationDegrees = capture.rotationDegrees
                        corners = capture.corners
                        suggestionVersion++
                        suggestion = AutoFixSuggestion.Cleared
                    },
                ) {
                    Text(stringResource(R.string.edit_reset))
                }
                // Adding 270 mod 360 turns left: 90 becomes 0 and 0 becomes 270. The corners are
                // rotated with the image so they stay on the same content.
                OutlinedButton(
                    onClick = {
                        rotationDegrees = (rotationDegrees + 270) % 360
                        corners = rotateCornersCounterClockwise(corners)
                        suggestionVersion++
                        suggestion = AutoFixSuggestion.Cleared
                    },
                ) {
                    Text(stringResource(R.string.edit_rotate_left))
                }
                // 270 becomes 0 and 0 becomes 90.
                OutlinedButton(
                    onClick = {
                        rotationDegrees = (rotationDegrees + 90) % 360
                        corners = rotateCornersClockwise(corners)
                        suggestionVersion++
                        suggestion = AutoFixSuggestion.Cleared
                    },
                ) {
                    Text(stringResource(R.string.edit_rotate_right))
                }
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                OutlinedButton(onClick = onCancel) {
                    Text(stringResource(R.string.cancel))
                }
                // Sends the working rotation and corners; confidence is raised to at least 1 even
                // when the corners were never edited, because a user confirmed them.
                Button(
                    onClick = {
                        onConfirm(
                            capture.copy(
                                rotationDegrees = rotationDegrees,
                                corners = corners.withConfidence(
                                    maxOf(corners.confidence, 1f),
                                ),
                            ),
                        )
                    },
                    enabled = canConfirmCurrentCorners,
                ) {
                    Text(stringResource(R.string.continue_action))
                }
            }
        }
    }
}

/**
 * Draws a white ring as a slightly larger circle under a green disc; the active handle is 10 dp,
 * inactive edge handles 5.5 dp and corner handles 7 dp.
 */
private fun DrawScope.drawHandle(
    point: Offset,
    active: Boolean,
    edgeHandle: Boolean,
) {
    val radius = when {
        active -> 10.dp.toPx()
        edgeHandle -> 5.5.dp.toPx()
        else -> 7.dp.toPx()
    }
    val strokeWidth = 1.5.dp.toPx()
    // Idle edge handles are partly transparent so they stand out less than corners; an active one
    // is fully opaque.
    val alpha = if (edgeHandle && !active) 0.68f else 1f
    drawCircle(
        color = Color.White.copy(alpha = alpha),
        radius = radius + strokeWidth,
        center = point,
    )
    drawCircle(
        color = Color(if (edgeHandle) 0xFF81C784 else 0xFF4CAF50).copy(alpha = alpha),
        radius = radius,
        center = point,
    )
}

private fun DrawScope.drawSuggestion(corners: List<Offset>) {
    // The path below indexes the first point and closes a polygon, so fewer than four points draws
    // nothing.
    if (corners.size < 4) return
    val path = Path().apply {
        moveTo(corners[0].x, corners[0].y)
        corners.drop(1).forEach { lineTo(it.x, it.y) }
        close()
    }
    drawPath(
        path = path,
        color = Color(0xB3FFC107),
        style = Stroke(
            width = 1.5.dp.toPx(),
            pathEffect = PathEffect.dashPathEffect(
                intervals = floatArrayOf(12.dp.toPx(), 9.dp.toPx()),
            ),
        ),
    )
    corners.forEach { point ->
        drawCircle(Color.White.copy(alpha = 0.75f), radius = 4.dp.toPx(), center = point)
        drawCircle(Color(0xB3FFC107), radius = 2.75.dp.toPx(), center = point)
    }
}

/**
 * Marks the point the handle has snapped to with a halo, a ring and a cross whose arms are 0.55 of
 * the 17 dp radius.
 */
private fun DrawScope.drawSnapFeedback(center: Offset) {
    val radius = 17.dp.toPx()
    drawCircle(Color(0xFFFFC107).copy(alpha = 0.20f), radius = radius + 8.dp.toPx(), center = center)
    drawCircle(Color.White, radius = radius + 2.dp.toPx(), center = center, style = Stroke(width = 2.dp.toPx()))
    drawCircle(Color(0xFFFFC107), radius = radius, center = center, style = Stroke(width = 3.dp.toPx()))
    val crossLength = radius * 0.55f
    drawLine(
        color = Color(0xFFFFC107),
        start = Offset(center.x - crossLength, center.y),
        end = Offset(center.x + crossLength, center.y),
        strokeWidth = 2.dp.toPx(),
    )
    drawLine(
        color = Color(0xFFFFC107),
        start = Offset(center.x, center.y - crossLength),
        end = Offset(center.x, center.y + crossLength),
        strokeWidth = 2.dp.toPx(),
    )
}

private fun DrawScope.drawLoupe(
    image: ImageBitmap,
    imageRect: ViewportMapper.ImageRect,
    touch: Offset,
) {
    // Guards the divisions by the image rect's width and height below.
    if (imageRect.width <= 0f || imageRect.height <= 0f) return

    val radius = 54.dp.toPx()
    val margin = 12.dp.toPx()
    val gap = 34.dp.toPx()
    // A touch in the left half places the loupe to the right and a touch in the right half places
    // it to the left, always above, so the finger does not cover it.
    val rightSide = touch.x < size.width / 2f
    val minCenterX = radius + margin
    // coerceAtLeast keeps the max at or above the min on a canvas too small for the loupe, where
    // coerceIn would otherwise throw.
    val maxCenterX = (size.width - radius - margin).coerceAtLeast(minCenterX)
    val minCenterY = radius + margin
    val maxCenterY = (size.height - radius - margin).coerceAtLeast(minCenterY)
    // The centre sits 88 dp (radius plus gap) across and above the touch, then is clamped so the
    // circle plus a 12 dp margin stays on the canvas.
    val center = Offset(
        x = (touch.x + if (rightSide) radius + gap else -radius - gap).coerceIn(minCenterX, maxCenterX),
        y = (touch.y - radius - gap).coerceIn(minCenterY, maxCenterY),
    )
    // A finger past the image edge shows the nearest border of the image instead of empty space.
    val clampedX = touch.x.coerceIn(imageRect.left, imageRect.right)
    val clampedY = touch.y.coerceIn(imageRect.top, imageRect.bottom)
    val normalizedX = ((clampedX - imageRect.left) / imageRect.width).coerceIn(0f, 1f)
    val normalizedY = ((clampedY - imageRect.top) / imageRect.height).coerceIn(0f, 1f)
    val imageX = (normalizedX * image.width).roundToInt()
    val imageY = (normalizedY * image.height).roundToInt()
    // Canvas pixels per bitmap pixel; the floor avoids dividing by zero for a tiny image rect.
    val scaleX = imageRect.width / image.width
    val scale = scaleX.coerceAtLeast(0.001f)
    // Source square side in bitmap pixels, giving about 2.6 times the on-screen scale; at radius
    // 162 px and scale 0.5, 162 / 1.3 rounds to 125, doubled to 250 px drawn into 324 px, so at
    // least 32 px and never larger than the bitmap.
    val sampleSize = ((radius / (scale * 2.6f)).roundToInt().coerceAtLeast(16) * 2)
        .coerceAtMost(image.width)
        .coerceAtMost(image.height)
    // Centred on the touched pixel, but shifted to stay inside the bitmap; the cap on sampleSize
    // keeps this range valid.
    val left = (imageX - sampleSize / 2).coerceIn(0, image.width - sampleSize)
    val top = (imageY - sampleSize / 2).coerceIn(0, image.height - sampleSize)

    val destinationSize = (radius * 2f).roundToInt()
    val destinationLeft = (center.x - radius).roundToInt()
    val destinationTop = (center.y - radius).roundToInt()
    val clip = Path().apply {
        addOval(
            Rect(
                left = center.x - radius,
                top = center.y - radius,
                right = center.x + radius,
                bottom = center.y + radius,
            ),
        )
    }

    drawCircle(Color.Black.copy(alpha = 0.72f), radius = radius + 4.dp.toPx(), center = center)
    // Clipping to the oval cuts the square sample and the crosshair to a disc; the crosshair marks
    // the touched pixel except where the sample was shifted at a border.
    clipPath(clip, ClipOp.Intersect) {
        drawImage(
            image = image,
            srcOffset = IntOffset(left, top),
            srcSize = IntSize(sampleSize, sampleSize),
            dstOffset = IntOffset(destinationLeft, destinationTop),
            dstSize = IntSize(destinationSize, destinationSize),
        )
        drawLine(
            color = Color.White.copy(alpha = 0.75f),
            start = Offset(center.x - radius, center.y),
            end = Offset(center.x + radius, center.y),
            strokeWidth = 1.dp.toPx(),
        )
        drawLine(
            color = Color.White.copy(alpha = 0.75f),
            start = Offset(center.x, center.y - radius),
            end = Offset(center.x, center.y + radius),
            strokeWidth = 1.dp.toPx(),
        )
    }
    drawCircle(
        color = Color.White,
        radius = radius + 1.5.dp.toPx(),
        center = center,
        style = Stroke(width = 2.dp.toPx()),
    )
    drawCircle(
        color = Color(0xFF4CAF50),
        radius = radius,
        center = center,
        style = Stroke(width = 2.5.dp.toPx()),
    )
}

/**
 * Needs at least four points; returns the midpoints of edges 0-1, 1-2, 2-3 and 3-0, in the same
 * order as HANDLE_TOP to HANDLE_LEFT minus 4.
 */
private fun edgeMidpoints(corners: List<Offset>): List<Offset> = listOf(
    Offset((corners[0].x + corners[1].x) / 2, (corners[0].y + corners[1].y) / 2),
    Offset((corners[1].x + corners[2].x) / 2, (corners[1].y + corners[2].y) / 2),
    Offset((corners[2].x + corners[3].x) / 2, (corners[2].y + corners[3].y) / 2),
    Offset((corners[3].x + corners[0].x) / 2, (corners[3].y + corners[0].y) / 2),
)

// Returns the index of the closest corner (0-3) or edge (4-7) handle within the hit radius.
internal fun findNearestHandle(
    touch: Offset,
    corners: DocumentCorners,
    canvasSize: IntSize,
    bitmap: ImageBitmap,
    hitRadiusPx: Float,
): Int? {
    // Before the first layout pass the canvas size is zero, so no handle can be hit.
    if (canvasSize == IntSize.Zero) return null
    val imageRect = ViewportMapper.fitCenterRect(
        bitmap.width.toFloat(),
        bitmap.height.toFloat(),
        canvasSize.width.toFloat(),
        canvasSize.height.toFloat(),
    )
    val viewCorners = corners.points.map { point ->
        ViewportMapper.normalizedToView(point.x, point.y, imageRect)
    }
    // Corner handles come first, so their indices 0 to 3 and the edge indices 4 to 7 match
    // updateHandle.
    val handles = viewCorners + edgeMidpoints(viewCorners)
    // minByOrNull keeps the first of equal distances, so at a tie a corner wins over an edge
    // midpoint.
    val nearest = handles.indices.minByOrNull { index ->
        hypot(touch.x - handles[index].x, touch.y - handles[index].y)
    }
    if (nearest != null) {
        val point = handles[nearest]
        // Strictly inside the radius: at 48 px the hit requires a distance below 48.
        if (hypot((touch.x - point.x).toDouble(), (touch.y - point.y).toDouble()) < hitRadiusPx) {
            return nearest
        }
    }
    return null
}

/**
 * Moves one handle to the touch, or to a nearby suggested handle, and returns the new corners with
 * the snap point in view pixels for drawing.
 */
internal fun updateHandle(
    corners: DocumentCorners,
    index: Int,
    touch: Offset,
    canvasSize: IntSize,
    bitmap: ImageBitmap,
    suggestedCorners: DocumentCorners?,
    snapRadiusPx: Float,
): HandleUpdate {
    val imageRect = ViewportMapper.fitCenterRect(
        bitmap.width.toFloat(),
        bitmap.height.toFloat(),
        canvasSize.width.toFloat(),
        canvasSize.height.toFloat(),
    )
    val (rawX, rawY) = ViewportMapper.viewToNormalized(touch.x, touch.y, imageRect)
    val snapTarget = findSnapTarget(index, touch, suggestedCorners, imageRect, snapRadiusPx)
    // Snapping replaces the raw touch with the suggested point before clamping.
    val x = clamp(snapTarget?.point?.x ?: rawX)
    val y = clamp(snapTarget?.point?.y ?: rawY)
    val updated = when (index) {
        0 -> corners.copy(topLeft = Point2D(x, y))
        1 -> corners.copy(topRight = Point2D(x, y))
        2 -> corners.copy(bottomRight = Point2D(x, y))
        3 -> corners.copy(bottomLeft = Point2D(x, y))
        // Edge handles move only along one axis: the top handle sets both top corners to the touch
        // y and ignores x, so topLeft (0.1, 0.2) and topRight (0.9, 0.25) dragged to y 0.3 both
        // get y 0.3, levelling a slanted edge.
        HANDLE_TOP -> corners.copy(
            topLeft = corners.topLeft.copy(y = y),
            topRight = corners.topRight.copy(y = y),
        )
        HANDLE_RIGHT -> corners.copy(
            topRight = corners.topRight.copy(x = x),
            bottomRight = corners.bottomRight.copy(x = x),
        )
        HANDLE_BOTTOM -> corners.copy(
            bottomRight = corners.bottomRight.copy(y = y),
            bottomLeft = corners.bottomLeft.copy(y = y),
        )
        HANDLE_LEFT -> corners.copy(
            topLeft = corners.topLeft.copy(x = x),
            bottomLeft = corners.bottomLeft.copy(x = x),
        )
        else -> corners
    }
    // An edit that would produce an unusable quad is rejected.
    if (isUsableEditQuad(updated)) {
        // Accepted edits carry full confidence because the user placed them.
        return HandleUpdate(updated.withConfidence(1f), snapTarget?.viewPoint)
    }
    // Keeps the previous corners and returns no snap target, so the snap ring disappears while the
    // edit is blocked.
    return HandleUpdate(corners, null)
}

private fun findSnapTarget(
    handleIndex: Int,
    touch: Offset,
    suggestedCorners: DocumentCorners?,
    imageRect: ViewportMapper.ImageRect,
    snapRadiusPx: Float,
): SnapTarget? {
    // Returns the suggested handle in both normalized coordinates, used as the new position, and
    // view pixels, used to draw the feedback ring; the check is inclusive, unlike the hit test.
    if (suggestedCorners == null) return null
    val point = suggestedHandlePoint(handleIndex, suggestedCorners) ?: return null
    val viewPoint = ViewportMapper.normalizedToView(point.x, point.y, imageRect)
    if (hypot(touch.x - viewPoint.x, touch.y - viewPoint.y) <= snapRadiusPx) {
        return SnapTarget(point, viewPoint)
    }
    return null
}

/**
 * Gives the suggested position for the same handle index: the corner itself or the midpoint of the
 * matching suggested edge; unknown indices give null.
 */
private fun suggestedHandlePoint(index: Int, corners: DocumentCorners): Point2D? {
    val points = corners.points
    return when (index) {
        in 0 until 4 -> points[index]
        HANDLE_TOP -> midpoint(points[0], points[1])
        HANDLE_RIGHT -> midpoint(points[1], points[2])
        HANDLE_BOTTOM -> midpoint(points[2], points[3])
        HANDLE_LEFT -> midpoint(points[3], points[0])
        else -> null
    }
}

private fun midpoint(a: Point2D, b: Point2D): Point2D =
    Point2D((a.x + b.x) / 2f, (a.y + b.y) / 2f)

/**
 * A missing suggestion counts as 0 and the confidence is clamped, so the result is always 0 to
 * 100.
 */
private fun suggestionConfidencePercent(corners: DocumentCorners?): Int =
    ((corners?.confidence ?: 0f).coerceIn(0f, 1f) * 100f).roundToInt()

// Rejects quads that are too small, have too short an edge, or are not convex.
internal fun isUsableEditQuad(corners: DocumentCorners): Boolean {
    // The points are walked in list order as a closed polygon; the shoelace sum gives twice the
    // signed area, e.g. 0.64 for corners at 0.1 and 0.9 on both axes.
    val points = corners.points
    var area = 0.0
    for (i in points.indices) {
        val current = points[i]
        val next = points[(i + 1) % points.size]
        area += current.x * next.y - next.x * current.y
    }
    if (abs(area.toFloat() / 2f) < MIN_EDIT_QUAD_AREA) return false

    val edgeLengths = points.indices.map { i ->
        val current = points[i]
        val next = points[(i + 1) % points.size]
        hypot(current.x - next.x, current.y - next.y)
    }
    if (edgeLengths.any { it < MIN_EDIT_EDGE_LENGTH }) return false

    // The turn at each corner: all the same sign means convex with either winding; a zero turn
    // (collinear points) or mixed signs, as in a crossed bow-tie, fails.
    val crossProducts = points.indices.map { i ->
        val a = points[i]
        val b = points[(i + 1) % points.size]
        val c = points[(i + 2) % points.size]
        (b.x - a.x) * (c.y - b.y) - (b.y - a.y) * (c.x - b.x)
    }
    return crossProducts.all { it > 0f } || crossProducts.all { it < 0f }
}

private fun rotateCornersClockwise(corners: DocumentCorners): DocumentCorners {
    // Maps (x, y) to (1 − y, x); for example (0.3, 0.8) becomes (0.2, 0.3). The corner roles shift
    // by one position. This is the exact inverse of rotateCornersCounterClockwise, and confidence
    // is carried over.
    fun rot(point: Point2D) = Point2D(1f - point.y, point.x)
    // The new first corner is taken from the old bottom-left, since (0, 1) maps to (0, 0) under
    // this rotation.
    return DocumentCorners(
        rot(corners.bottomLeft),
        rot(corners.topLeft),
        rot(corners.topRight),
        rot(corners.bottomRight),
        corners.confidence,
    )
}

private fun rotateCornersCounterClockwise(corners: DocumentCorners): DocumentCorners {
    // Maps (x, y) to (y, 1 − x); for example (0.2, 0.3) becomes (0.3, 0.8).
    fun rot(point: Point2D) = Point2D(point.y, 1f - point.x)
    // The new first corner is taken from the old top-right, since (1, 0) maps to (0, 0) under this
    // rotation; confidence is kept.
    return DocumentCorners(
        rot(corners.topRight),
        rot(corners.bottomRight),
        rot(corners.bottomLeft),
        rot(corners.topLeft),
        corners.confidence,
    )
}
