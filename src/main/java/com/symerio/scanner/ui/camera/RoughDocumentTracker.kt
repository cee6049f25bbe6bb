/*
 * Smooths per-frame document corners for the preview overlay and bridges short detection gaps.
 * Each observe call either accepts a candidate that passes the span, area and edge checks, clamps
 * it into the frame margin and eases it toward the stored quad, or on a miss replays the stored
 * quad until it outlives the hold window. The stored quad, last-seen time and state persist
 * between calls, and reset clears all three.
 */
package com.symerio.scanner.ui.camera

import com.symerio.scanner.model.DocumentCorners
import com.symerio.scanner.model.Point2D
import com.symerio.scanner.vision.DetectionConfig
import com.symerio.scanner.vision.ImageUtils
import kotlin.math.abs
import kotlin.math.hypot

/**
 * Keeps the visual overlay stable even when the per-frame detector misses once.
 * It clamps the detected corners into the frame margin, blends them for smooth motion, and
 * briefly holds the last good candidate before resetting to the searching state.
 */
internal class RoughDocumentTracker {
    enum class State {
        Searching,
        Tracking,
        LostHold
    }

    data class Output(
        val corners: DocumentCorners,
        val state: State,
        val held: Boolean,
        val ageMs: Long
    )

    /**
     * Last accepted, smoothed quad; it is the base for blending and the only quad replayed during
     * a hold.
     */
    private var current: DocumentCorners? = null
    private var lastSeenAtMs: Long = 0L
    private var state: State = State.Searching

    fun reset() {
        current = null
        lastSeenAtMs = 0L
        state = State.Searching
    }

    /**
     * Returns null only when nothing is stored or the hold has expired; an accepted frame always
     * reports held false and age 0.
     */
    fun observe(detected: DocumentCorners?, nowMs: Long): Output? {
        if (detected != null && !detected.isGuidePlaceholder() && isUsableCandidate(detected)) {
            val expanded = expandForTracking(detected)
            val previous = current
            val smoothed = if (previous == null) {
                expanded
            } else {
                val movement = ImageUtils.maxCornerMovement(previous, expanded)
                // Movement under the deadzone keeps the old position and takes only the new
                // confidence, suppressing jitter; a jump past the fast threshold uses the fast
                // alpha to catch up sooner.
                when {
                    movement < DetectionConfig.ROUGH_TRACKING_DEADZONE -> previous.withConfidence(expanded.confidence)
                    movement > DetectionConfig.ROUGH_TRACKING_FAST_MOVE_THRESHOLD -> blend(previous, expanded, alpha = DetectionConfig.ROUGH_TRACKING_FAST_ALPHA)
                    else -> blend(previous, expanded, alpha = DetectionConfig.ROUGH_TRACKING_ALPHA)
                }
            }
            current = smoothed
            lastSeenAtMs = nowMs
            state = State.Tracking
            return Output(
                corners = smoothed,
                state = state,
                held = false,
                ageMs = 0L
            )
        }

        val last = current ?: run {
            state = State.Searching
            return null
        }
        // Clamped at zero so an earlier timestamp counts as fresh. Example: last seen at 1000 ms,
        // a miss at 2500 ms gives age 1500 and is held; at 3000 ms it gives 2000, above 1800, and
        // resets.
        val age = (nowMs - lastSeenAtMs).coerceAtLeast(0L)
        if (age <= MAX_HOLD_MS) {
            state = State.LostHold
            return Output(
                corners = last,
                state = state,
                held = true,
                ageMs = age
            )
        }
        reset()
        return null
    }

    fun currentState(): State = state

    private fun expandForTracking(corners: DocumentCorners): DocumentCorners {
        val points = corners.points
        val centerX = points.map { it.x }.average().toFloat()
        val centerY = points.map { it.y }.average().toFloat()
        // Scales each corner about the centroid, then clamps into 0.015 to 0.985; with
        // TRACK_EXPANSION at 1.0 only the clamp has an effect, so x 0.005 becomes 0.015.
        fun expand(point: Point2D): Point2D = Point2D(
            x = (centerX + (point.x - centerX) * TRACK_EXPANSION).coerceIn(EDGE_MARGIN, 1f - EDGE_MARGIN),
            y = (centerY + (point.y - centerY) * TRACK_EXPANSION).coerceIn(EDGE_MARGIN, 1f - EDGE_MARGIN)
        )
        return DocumentCorners(
            topLeft = expand(corners.topLeft),
            topRight = expand(corners.topRight),
            bottomRight = expand(corners.bottomRight),
            bottomLeft = expand(corners.bottomLeft),
            confidence = corners.confidence
        )
    }

    private fun blend(previous: DocumentCorners, next: DocumentCorners, alpha: Float): DocumentCorners {
        // Per-corner linear interpolation: alpha 0.5 moves x from 0.2 toward 0.4 to 0.3; the clamp
        // prevents overshoot or reversal.
        val a = alpha.coerceIn(0f, 1f)
        fun mix(from: Point2D, to: Point2D): Point2D = Point2D(
            x = from.x + (to.x - from.x) * a,
            y = from.y + (to.y - from.y) * a
        )
        return DocumentCorners(
            topLeft = mix(previous.topLeft, next.topLeft),
            topRight = mix(previous.topRight, next.topRight),
            bottomRight = mix(previous.bottomRight, next.bottomRight),
            bottomLeft = mix(previous.bottomLeft, next.bottomLeft),
            confidence = next.confidence
        )
    }

    private fun isUsableCandidate(corners: DocumentCorners): Boolean {
        val points = corners.points
        val minX = points.minOf { it.x }
        val maxX = points.maxOf { it.x }
        val minY = points.minOf { it.y }
        val maxY = points.maxOf { it.y }
        val width = maxX - minX
        val height = maxY - minY
        // The bounding box must cover at least 0.16 of the frame on both axes before area and
        // edges are checked.
        if (width < MIN_SPAN || height < MIN_SPAN) return false

        // Shoelace formula for the polygon area.
        var signedArea = 0.0
        for (i in points.indices) {
            val current = points[i]
            val next = points[(i + 1) % points.size]
            signedArea += (current.x * next.y - next.x * current.y).toDouble()
        }
        // Needs area at least 0.09, which a 0.3 by 0.3 square just meets, and every side between
        // consecutive points, with wrap-around, at least 0.12; the absolute value accepts either
        // winding.
        return abs(signedArea.toFloat() / 2f) >= MIN_AREA &&
            points.indices.minOf { index -> edgeLength(points, index) } >= MIN_EDGE
    }

    private fun edgeLength(points: List<Point2D>, index: Int): Float {
        val a = points[index]
        val b = points[(index + 1) % points.size]
        return hypot((a.x - b.x).toDouble(), (a.y - b.y).toDouble()).toFloat()
    }

    private companion object {
        const val MAX_HOLD_MS = 1_800L
        const val TRACK_EXPANSION = 1.0f
        const val EDGE_MARGIN = 0.015f
        const val MIN_SPAN = 0.16f
        const val MIN_AREA = 0.09f
        const val MIN_EDGE = 0.12f
    }
}
