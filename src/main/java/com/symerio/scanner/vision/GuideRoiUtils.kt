/*
 * Cuts the part of a camera frame covered by a normalized guide quadrilateral into an OpenCV
 * submat and maps corners found inside that slice back to frame-normalized coordinates. crop or
 * expandedCrop builds a RoiSlice that holds the view together with its pixel offset, its size and
 * the full frame size. Corners found on slice.mat go through localToGlobal, and release frees the
 * slice. Both crops return null for an empty frame or for a box under GUIDE_ROI_MIN_EDGE_PX on
 * either side.
 */
package com.symerio.scanner.vision

import com.symerio.scanner.model.DocumentCorners
import org.opencv.core.Mat
import org.opencv.core.Point

object GuideRoiUtils {
    /**
     * x and y give the slice's top-left pixel in the frame; frameWidth and frameHeight let
     * localToGlobal normalize without the frame.
     */
    data class RoiSlice(
        val mat: Mat,
        val x: Int,
        val y: Int,
        val width: Int,
        val height: Int,
        val frameWidth: Int,
        val frameHeight: Int,
    )

    fun crop(frame: Mat, guide: DocumentCorners): RoiSlice? {
        val frameWidth = frame.cols()
        val frameHeight = frame.rows()
        if (frameWidth <= 0 || frameHeight <= 0) return null

        /**
         * Points are truncated to pixels before the box is taken. Clamping keeps right and bottom
         * at least one pixel past left and top, so x from 0.1 to 0.9 on a 1280-wide frame gives
         * left 128 and width 1024.
         */
        val xs = guide.points.map { (it.x * frameWidth).toInt() }
        val ys = guide.points.map { (it.y * frameHeight).toInt() }
        val left = xs.min().coerceIn(0, frameWidth - 1)
        val top = ys.min().coerceIn(0, frameHeight - 1)
        val right = xs.max().coerceIn(left + 1, frameWidth)
        val bottom = ys.max().coerceIn(top + 1, frameHeight)
        val width = right - left
        val height = bottom - top
        if (width < DetectionConfig.GUIDE_ROI_MIN_EDGE_PX || height < DetectionConfig.GUIDE_ROI_MIN_EDGE_PX) return null

        /**
         * submat shares pixel memory with frame, so the frame must outlive the slice.
         */
        return RoiSlice(
            mat = frame.submat(top, bottom, left, right),
            x = left,
            y = top,
            width = width,
            height = height,
            frameWidth = frameWidth,
            frameHeight = frameHeight,
        )
    }

    // 类似 crop()，但 ROI 四边各外扩 guide 包围盒尺寸的 marginRatio 倍。
    fun expandedCrop(frame: Mat, guide: DocumentCorners, marginRatio: Double): RoiSlice? {
        val frameWidth = frame.cols()
        val frameHeight = frame.rows()
        if (frameWidth <= 0 || frameHeight <= 0) return null

        val xs = guide.points.map { it.x * frameWidth }
        val ys = guide.points.map { it.y * frameHeight }
        val minX = xs.min()
        val maxX = xs.max()
        val minY = ys.min()
        val maxY = ys.max()
        val boxW = maxX - minX
        val boxH = maxY - minY
        // Padding is based on the unclamped box: a box from 200 to 800 with marginRatio 0.1 pads
        // 60 on each side, giving 140 to 860 before clamping to the frame.
        val padX = boxW * marginRatio
        val padY = boxH * marginRatio

        val left = (minX - padX).toInt().coerceIn(0, frameWidth - 1)
        val top = (minY - padY).toInt().coerceIn(0, frameHeight - 1)
        val right = (maxX + padX).toInt().coerceIn(left + 1, frameWidth)
        val bottom = (maxY + padY).toInt().coerceIn(top + 1, frameHeight)
        val width = right - left
        val height = bottom - top
        if (width < DetectionConfig.GUIDE_ROI_MIN_EDGE_PX || height < DetectionConfig.GUIDE_ROI_MIN_EDGE_PX) return null

        return RoiSlice(
            mat = frame.submat(top, bottom, left, right),
            x = left,
            y = top,
            width = width,
            height = height,
            frameWidth = frameWidth,
            frameHeight = frameHeight,
        )
    }

    /**
     * Local x 0.5 in a slice at x 100 with width 400 lands at pixel 300, which becomes 0.3 on a
     * 1000-wide frame; normalizeCorners reorders the points.
     */
    fun localToGlobal(local: DocumentCorners, slice: RoiSlice): DocumentCorners {
        val global = local.points.map { point ->
            Point(
                slice.x + point.x.toDouble() * slice.width,
                slice.y + point.y.toDouble() * slice.height,
            )
        }
        return ImageUtils.normalizeCorners(global, slice.frameWidth, slice.frameHeight)
            .withConfidence(local.confidence)
    }

    /**
     * Releases only slice.mat; the frame passed to crop stays with its owner.
     */
    fun release(slice: RoiSlice) {
        slice.mat.release()
    }
}
