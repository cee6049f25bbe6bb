/*
 * Builds the on-screen guide rectangle, inset from the visible preview content, and turns it into
 * normalized analysis-space corners through the camera coordinate mapper. It also supplies a fixed
 * fallback quad and clamps detected corners into the guide's bounds. viewRect is the shared
 * geometry: cornersInAnalysisSpace maps its four corners, so both stay consistent.
 */
package com.symerio.scanner.vision

import android.graphics.RectF
import com.symerio.scanner.model.DocumentCorners
import com.symerio.scanner.model.Point2D
import kotlin.math.min

/** Inset guide frame in view coordinates, mapped to analysis-space corners. */
object DocumentGuideFrameSpec {

    const val MARGIN_MIN_DIM_RATIO = 0.08f
    /** Multiplier applied to the margin for the vertical inset only. */
    const val HEIGHT_MARGIN_MULTIPLIER = 2.2f

    fun viewRect(
        viewWidth: Float,
        viewHeight: Float,
        previewWidth: Int = 0,
        previewHeight: Int = 0,
        contentRect: ViewportMapper.ImageRect? = null,
    ): RectF {
        if (viewWidth <= 0f || viewHeight <= 0f) return RectF()
        // An explicit content rect wins. Otherwise a fit-center box is computed from the preview
        // size, and if that size is unknown the whole view is used.
        val bounds = contentRect
            ?: if (previewWidth > 0 && previewHeight > 0) {
                PreviewContentBounds.fitCenter(viewWidth, viewHeight, previewWidth, previewHeight)
            } else {
                ViewportMapper.ImageRect(0f, 0f, viewWidth, viewHeight)
            }
        // The margin comes from the smaller side. For bounds of 1000×2000 it is 80, giving an
        // inner width of 840 at left offset 80. The height loses 80 × 2.2 = 176, giving 1824 at
        // top offset 88, so the frame stays centered.
        val margin = min(bounds.width, bounds.height) * MARGIN_MIN_DIM_RATIO
        val innerW = bounds.width - (margin * 2f)
        val innerH = bounds.height - (margin * HEIGHT_MARGIN_MULTIPLIER)
        val left = bounds.left + (bounds.width - innerW) / 2f
        val top = bounds.top + (bounds.height - innerH) / 2f
        return RectF(left, top, left + innerW, top + innerH)
    }

    /**
     * These are fixed normalized insets (8% on the sides, 6% top and bottom), unrelated to the
     * view-based margin, so the frame may not match the drawn guide.
     */
    fun defaultAnalysisCorners(confidence: Float = 0f): DocumentCorners {
        val margin = 0.08f
        val heightMargin = 0.06f
        return DocumentCorners(
            topLeft = Point2D(margin, heightMargin),
            topRight = Point2D(1f - margin, heightMargin),
            bottomRight = Point2D(1f - margin, 1f - heightMargin),
            bottomLeft = Point2D(margin, 1f - heightMargin),
            confidence = confidence,
        )
    }

    fun cornersInAnalysisSpace(
        viewWidth: Int,
        viewHeight: Int,
        uprightWidth: Int,
        uprightHeight: Int,
        bufferWidth: Int,
        bufferHeight: Int,
        rotationDegrees: Int,
        analysisTransform: CameraCoordinateMapper.TransformSnapshot,
        previewTransform: CameraCoordinateMapper.TransformSnapshot,
        previewWidth: Int = 0,
        previewHeight: Int = 0,
    ): DocumentCorners? {
        // Buffer sizes and rotation are passed through unchecked, and only view and upright sizes
        // are validated here.
        if (viewWidth <= 0 || viewHeight <= 0 || uprightWidth <= 0 || uprightHeight <= 0) return null
        // No content rect is passed, so the guide follows the preview's fit-center box or the full
        // view.
        val rect = viewRect(
            viewWidth = viewWidth.toFloat(),
            viewHeight = viewHeight.toFloat(),
            previewWidth = previewWidth,
            previewHeight = previewHeight,
        )
        // The corners are mapped clockwise from top-left. Because map is inline, a null from any
        // single point returns null from the whole function, not just from the lambda.
        val mapped = listOf(
            rect.left to rect.top,
            rect.right to rect.top,
            rect.right to rect.bottom,
            rect.left to rect.bottom,
        ).map { (x, y) ->
            CameraCoordinateMapper.mapViewPointToNormalized(
                viewX = x,
                viewY = y,
                uprightWidth = uprightWidth,
                uprightHeight = uprightHeight,
                bufferWidth = bufferWidth,
                bufferHeight = bufferHeight,
                rotationDegrees = rotationDegrees,
                analysisTransform = analysisTransform,
                previewTransform = previewTransform,
            ) ?: return null
        }
        if (mapped.size != 4) return null
        return DocumentCorners(
            topLeft = mapped[0],
            topRight = mapped[1],
            bottomRight = mapped[2],
            bottomLeft = mapped[3],
            confidence = 0f,
        )
    }

    /** Clamps the inner corners to the bounding box of the guide outline. */
    fun clampWithinGuide(inner: DocumentCorners, guide: DocumentCorners): DocumentCorners {
        // The clamp uses the guide's axis-aligned bounding box, so a clamped point can still lie
        // outside a tilted or non-rectangular guide quad.
        val minX = guide.points.minOf { it.x }
        val maxX = guide.points.maxOf { it.x }
        val minY = guide.points.minOf { it.y }
        val maxY = guide.points.maxOf { it.y }
        fun clampPoint(p: Point2D) = Point2D(
            p.x.coerceIn(minX, maxX),
            p.y.coerceIn(minY, maxY),
        )
        // Using copy keeps the inner quad's confidence and any other fields; only the four corner
        // positions change.
        return inner.copy(
            topLeft = clampPoint(inner.topLeft),
            topRight = clampPoint(inner.topRight),
            bottomRight = clampPoint(inner.bottomRight),
            bottomLeft = clampPoint(inner.bottomLeft),
        )
    }
}
