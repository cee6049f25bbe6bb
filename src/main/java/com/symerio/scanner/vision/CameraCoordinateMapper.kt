/*
 * Converts document corner positions between normalized upright-image coordinates and on-screen
 * view coordinates, in both directions. TransformSnapshot holds a copy of a CameraX matrix and its
 * target size. The capture functions build one snapshot from an analysis frame and one from the
 * preview matrix, and the mapping functions take both. A forward mapping scales a normalized point
 * to upright pixels, rotates it into buffer orientation, then passes it through a
 * CoordinateTransform from analysis space to view space. The reverse mapping runs those steps
 * backwards, and a fit-center path maps through the upright crop rectangle without CameraX
 * transforms.
 */
package com.symerio.scanner.vision

import android.graphics.Matrix
import android.graphics.RectF
import android.util.Size
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.utils.TransformUtils
import androidx.camera.view.transform.CoordinateTransform
import androidx.camera.view.transform.ImageProxyTransformFactory
import androidx.camera.view.transform.OutputTransform
import androidx.compose.ui.geometry.Offset
import com.symerio.scanner.model.DocumentCorners
import com.symerio.scanner.model.Point2D
import kotlin.math.max
import kotlin.math.min

object CameraCoordinateMapper {

    /**
     * The nine matrix values are copied into a plain array, so a snapshot does not change when the
     * source Matrix changes. Equality is overridden because a data class compares FloatArray
     * fields by reference, so two snapshots with equal values would otherwise be unequal.
     */
    data class TransformSnapshot(
        val matrixValues: FloatArray,
        val targetWidth: Int,
        val targetHeight: Int
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is TransformSnapshot) return false
            return matrixValues.contentEquals(other.matrixValues) &&
                targetWidth == other.targetWidth &&
                targetHeight == other.targetHeight
        }

        override fun hashCode(): Int {
            var result = matrixValues.contentHashCode()
            result = 31 * result + targetWidth
            result = 31 * result + targetHeight
            return result
        }
    }

    /**
     * The target size is the crop rect size, not the full buffer size, because the factory is told
     * to use the crop rect; a 640x480 crop gives targetWidth 640 and targetHeight 480.
     */
    fun captureAnalysisTransform(image: ImageProxy): TransformSnapshot {
        val factory = ImageProxyTransformFactory().apply {
            setUsingCropRect(true)
            // Rotation is applied separately through the upright-to-buffer matrix.
            setUsingRotationDegrees(false)
        }
        val transform = factory.getOutputTransform(image)
        val values = FloatArray(9)
        transform.matrix.getValues(values)
        return TransformSnapshot(values, image.cropRect.width(), image.cropRect.height())
    }

    /**
     * getValues copies the matrix into a new array, so later changes to previewMatrix do not
     * affect the returned snapshot.
     */
    fun capturePreviewTransform(
        previewMatrix: Matrix,
        viewWidth: Int,
        viewHeight: Int
    ): TransformSnapshot {
        val values = FloatArray(9)
        previewMatrix.getValues(values)
        return TransformSnapshot(values, viewWidth, viewHeight)
    }

    /**
     * The transforms are built once and then applied to every corner, and the output keeps the
     * order of corners.points. A non-positive upright size returns an empty list, because
     * normalized values cannot be scaled against it.
     */
    fun mapCornersToView(
        corners: DocumentCorners,
        uprightWidth: Int,
        uprightHeight: Int,
        bufferWidth: Int,
        bufferHeight: Int,
        rotationDegrees: Int,
        analysisTransform: TransformSnapshot,
        previewTransform: TransformSnapshot
    ): List<Offset> {
        if (uprightWidth <= 0 || uprightHeight <= 0) return emptyList()

        val sourceTransform = Matrix().apply { setValues(analysisTransform.matrixValues) }
        val viewMatrix = Matrix().apply { setValues(previewTransform.matrixValues) }
        val inputTransform = OutputTransform(
            sourceTransform,
            Size(analysisTransform.targetWidth, analysisTransform.targetHeight)
        )
        val outputTransform = OutputTransform(
            viewMatrix,
            Size(previewTransform.targetWidth, previewTransform.targetHeight)
        )
        val coordinateTransform = CoordinateTransform(inputTransform, outputTransform)
        // The analysis transform was captured without rotation, so upright pixels must be turned
        // into buffer orientation here before the coordinate transform can use them.
        val uprightToBuffer = ImageUtils.uprightPixelToBufferMatrix(rotationDegrees, bufferWidth, bufferHeight)

        return corners.points.map { point ->
            mapNormalizedPointToView(
                normalizedX = point.x,
                normalizedY = point.y,
                uprightWidth = uprightWidth,
                uprightHeight = uprightHeight,
                uprightToBuffer = uprightToBuffer,
                coordinateTransform = coordinateTransform
            )
        }
    }

    /**
     * Maps through the upright crop into a rectangle letterboxed inside the view, and ignores any
     * preview matrix. For example, with an upright width of 480, a crop from 0 to 480 and x = 0.5,
     * the point is at 240 pixels and 0.5 of the way across the crop, so it lands at the horizontal
     * centre of fitRect.
     */
    fun mapUprightNormalizedToFitCenterView(
        corners: DocumentCorners,
        uprightWidth: Int,
        uprightHeight: Int,
        bufferWidth: Int,
        bufferHeight: Int,
        rotationDegrees: Int,
        cropLeft: Int,
        cropTop: Int,
        cropRight: Int,
        cropBottom: Int,
        viewWidth: Float,
        viewHeight: Float
    ): List<Offset> {
        if (uprightWidth <= 0 || uprightHeight <= 0 || viewWidth <= 0f || viewHeight <= 0f) return emptyList()

        val sourceRect = uprightCropRect(
            cropLeft = cropLeft,
            cropTop = cropTop,
            cropRight = cropRight,
            cropBottom = cropBottom,
            rotationDegrees = rotationDegrees,
            bufferWidth = bufferWidth,
            bufferHeight = bufferHeight
        )
        // Clamping to 1 keeps the divisions below from dividing by zero when the crop rectangle
        // collapses.
        val sourceWidth = sourceRect.width().coerceAtLeast(1f)
        val sourceHeight = sourceRect.height().coerceAtLeast(1f)
        val fitRect = ViewportMapper.fitCenterRect(sourceWidth, sourceHeight, viewWidth, viewHeight)

        return corners.points.map { point ->
            val uprightX = point.x * uprightWidth
            val uprightY = point.y * uprightHeight
            val relativeXInCrop = (uprightX - sourceRect.left) / sourceWidth
            val relativeYInCrop = (uprightY - sourceRect.top) / sourceHeight
            ViewportMapper.normalizedToView(relativeXInCrop, relativeYInCrop, fitRect)
        }
    }

    /**
     * The crop is expressed in buffer coordinates and turned into upright coordinates. A crop with
     * zero or inverted extent falls back to the whole buffer.
     */
    internal fun uprightCropRect(
        cropLeft: Int,
        cropTop: Int,
        cropRight: Int,
        cropBottom: Int,
        rotationDegrees: Int,
        bufferWidth: Int,
        bufferHeight: Int
    ): RectF {
        val hasCrop = cropRight > cropLeft && cropBottom > cropTop
        val left = if (hasCrop) cropLeft.toFloat() else 0f
        val top = if (hasCrop) cropTop.toFloat() else 0f
        val right = if (hasCrop) cropRight.toFloat() else bufferWidth.toFloat()
        val bottom = if (hasCrop) cropBottom.toFloat() else bufferHeight.toFloat()
        // Any multiple of 360, including 0 and -360, skips the rotation and returns the crop
        // unchanged.
        if (rotationDegrees % 360 == 0) {
            return RectF(left, top, right, bottom)
        }

        val bufferRect = RectF(0f, 0f, bufferWidth.toFloat(), bufferHeight.toFloat())
        val uprightRect = TransformUtils.rotateRect(bufferRect, rotationDegrees)
        val bufferToUpright = TransformUtils.getRectToRect(bufferRect, uprightRect, rotationDegrees)
        // All four corners are mapped, because a rotation moves which corner ends up top-left.
        val corners = floatArrayOf(
            left, top,
            right, top,
            right, bottom,
            left, bottom
        )
        bufferToUpright.mapPoints(corners)
        // The upright rectangle is the bounding box of the mapped corners. For a 640x480 buffer
        // with no crop at 90 degrees, this box is 480 wide and 640 tall.
        var minX = corners[0]
        var maxX = corners[0]
        var minY = corners[1]
        var maxY = corners[1]
        var index = 2
        while (index < corners.size) {
            val x = corners[index]
            val y = corners[index + 1]
            minX = min(minX, x)
            maxX = max(maxX, x)
            minY = min(minY, y)
            maxY = max(maxY, y)
            index += 2
        }
        return RectF(minX, minY, maxX, maxY)
    }

    /**
     * Single-point form of mapCornersToView. It rebuilds every transform on each call, and it
     * returns null rather than an empty list when the upright size is invalid.
     */
    fun mapNormalizedPointToView(
        normalizedX: Float,
        normalizedY: Float,
        uprightWidth: Int,
        uprightHeight: Int,
        bufferWidth: Int,
        bufferHeight: Int,
        rotationDegrees: Int,
        analysisTransform: TransformSnapshot,
        previewTransform: TransformSnapshot
    ): Offset? {
        if (uprightWidth <= 0 || uprightHeight <= 0) return null

        val sourceTransform = Matrix().apply { setValues(analysisTransform.matrixValues) }
        val viewMatrix = Matrix().apply { setValues(previewTransform.matrixValues) }
        val inputTransform = OutputTransform(
            sourceTransform,
            Size(analysisTransform.targetWidth, analysisTransform.targetHeight)
        )
        val outputTransform = OutputTransform(
            viewMatrix,
            Size(previewTransform.targetWidth, previewTransform.targetHeight)
        )
        val coordinateTransform = CoordinateTransform(inputTransform, outputTransform)
        val uprightToBuffer = ImageUtils.uprightPixelToBufferMatrix(rotationDegrees, bufferWidth, bufferHeight)

        return mapNormalizedPointToView(
            normalizedX = normalizedX,
            normalizedY = normalizedY,
            uprightWidth = uprightWidth,
            uprightHeight = uprightHeight,
            uprightToBuffer = uprightToBuffer,
            coordinateTransform = coordinateTransform
        )
    }

    /**
     * Inverse of the forward path. Points outside the image are clamped to the 0..1 range, so a
     * touch past an edge snaps to that edge.
     */
    fun mapViewPointToNormalized(
        viewX: Float,
        viewY: Float,
        uprightWidth: Int,
        uprightHeight: Int,
        bufferWidth: Int,
        bufferHeight: Int,
        rotationDegrees: Int,
        analysisTransform: TransformSnapshot,
        previewTransform: TransformSnapshot
    ): Point2D? {
        if (uprightWidth <= 0 || uprightHeight <= 0) return null

        val sourceTransform = Matrix().apply { setValues(analysisTransform.matrixValues) }
        val viewMatrix = Matrix().apply { setValues(previewTransform.matrixValues) }
        val inputTransform = OutputTransform(
            sourceTransform,
            Size(analysisTransform.targetWidth, analysisTransform.targetHeight)
        )
        val outputTransform = OutputTransform(
            viewMatrix,
            Size(previewTransform.targetWidth, previewTransform.targetHeight)
        )
        // Source and target are swapped so view coordinates map back into the analysis buffer.
        val coordinateTransform = CoordinateTransform(outputTransform, inputTransform)
        val uprightToBuffer = ImageUtils.uprightPixelToBufferMatrix(rotationDegrees, bufferWidth, bufferHeight)
        val bufferToUpright = Matrix()
        // A singular rotation matrix cannot be inverted, so there is no defined upright point and
        // the method returns null.
        if (!uprightToBuffer.invert(bufferToUpright)) return null

        val point = floatArrayOf(viewX, viewY)
        // The steps run in the reverse order of the forward mapping: view to buffer first, then
        // buffer to upright.
        coordinateTransform.mapPoints(point)
        bufferToUpright.mapPoints(point)
        return Point2D(
            x = (point[0] / uprightWidth).coerceIn(0f, 1f),
            y = (point[1] / uprightHeight).coerceIn(0f, 1f)
        )
    }

    /**
     * Shared forward path: normalized to upright pixels, then to the buffer, then to the view. The
     * same array is changed in place at each step.
     */
    private fun mapNormalizedPointToView(
        normalizedX: Float,
        normalizedY: Float,
        uprightWidth: Int,
        uprightHeight: Int,
        uprightToBuffer: Matrix,
        coordinateTransform: CoordinateTransform
    ): Offset {
        val imagePoint = floatArrayOf(normalizedX * uprightWidth, normalizedY * uprightHeight)
        uprightToBuffer.mapPoints(imagePoint)
        coordinateTransform.mapPoints(imagePoint)
        return Offset(imagePoint[0], imagePoint[1])
    }
}
