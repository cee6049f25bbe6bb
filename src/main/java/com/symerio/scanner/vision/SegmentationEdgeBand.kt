/*
 * Turns a segmentation probability map into a binary mask of the document's boundary band at
 * source resolution, and samples masks bilinearly. build first thresholds the map into a 0/255
 * mask at mask size. It then takes a morphological gradient, dilation minus erosion, with an
 * elliptical kernel, upscales the result to source size and thresholds it again. The caller owns
 * the returned Mat.
 */
package com.symerio.scanner.vision

import kotlin.math.max
import kotlin.math.roundToInt

import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

/**
 * 从分割 soft mask 构建边界带再二值化。
 */
object SegmentationEdgeBand {

    /**
     * @param probmap 行优先，尺寸 maskWidth*maskHeight
     * @param bandPxAtSource 边界带宽度（源图像素）
     */
    fun build(
        probmap: FloatArray,
        maskWidth: Int,
        maskHeight: Int,
        sourceWidth: Int,
        sourceHeight: Int,
        bandPxAtSource: Int,
        foregroundThreshold: Double,
    ): Mat {
        val soft = Mat(maskHeight, maskWidth, CvType.CV_8UC1)
        for (y in 0 until maskHeight) {
            for (x in 0 until maskWidth) {
                val p = probmap[y * maskWidth + x]
                soft.put(y, x, *doubleArrayOf(if (p >= foregroundThreshold) 255.0 else 0.0))
            }
        }
        val deltaSoft = Mat()
        // The band width is scaled from source pixels to mask pixels, kept at least 1, made odd as
        // 2r+1 and clamped to 3..31; for example, band 24, mask width 256 and source width 1024
        // give 6 and a kernel of 13.
        val ksize = (max(1, (bandPxAtSource.toDouble() * maskWidth / sourceWidth.toDouble()).roundToInt()) * 2 + 1).coerceIn(3, 31)
        val k = Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE, Size(ksize.toDouble(), ksize.toDouble()))
        val dilated = Mat()
        val eroded = Mat()
        Imgproc.dilate(soft, dilated, k)
        Imgproc.erode(soft, eroded, k)
        // Only pixels within about half a kernel of the foreground edge stay 255; pixels deep
        // inside or fully outside become 0.
        Core.subtract(dilated, eroded, deltaSoft)
        soft.release()
        dilated.release()
        eroded.release()
        k.release()

        val deltaBinary = Mat(sourceHeight, sourceWidth, CvType.CV_8UC1)
        Imgproc.resize(deltaSoft, deltaBinary, Size(sourceWidth.toDouble(), sourceHeight.toDouble()), 0.0, 0.0, Imgproc.INTER_LINEAR)
        deltaSoft.release()
        // Linear upscaling leaves intermediate values at the band edges, and any value above 48
        // becomes 255 while the rest become 0.
        Imgproc.threshold(deltaBinary, deltaBinary, 48.0, 255.0, Imgproc.THRESH_BINARY)
        return deltaBinary
    }

    /** 双线性采样 mask，坐标为 mask 像素，越界返回 0。 */
    fun sampleMask(mask: Mat, x: Double, y: Double): Double {
        // The last column and row also return 0, because interpolation reads x0+1 and y0+1.
        if (x < 0 || y < 0 || x >= mask.cols() - 1 || y >= mask.rows() - 1) return 0.0
        val x0 = x.toInt()
        val y0 = y.toInt()
        val tx = x - x0.toDouble()
        val ty = y - y0.toDouble()
        val v00 = mask.get(y0, x0)[0]
        val v01 = mask.get(y0, x0 + 1)[0]
        val v10 = mask.get(y0 + 1, x0)[0]
        val v11 = mask.get(y0 + 1, x0 + 1)[0]
        // With tx=0.25, v00=0 and v01=255, the top row gives a=63.75.
        val a = v00 * (1 - tx) + v01 * tx
        val b = v10 * (1 - tx) + v11 * tx
        return a * (1 - ty) + b * ty
    }
}
