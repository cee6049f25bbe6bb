/*
 * Scores how textured the region inside a document quadrilateral is. The corners are rasterized
 * into a filled mask over the frame, and the first channel of each masked pixel is gathered. The
 * coefficient of variation of those values is returned, with fixed results for an empty frame or
 * an empty mask.
 */
package com.symerio.scanner.vision

import com.symerio.scanner.model.DocumentCorners
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc
import kotlin.math.sqrt

/**
 * 分析文档内部的复杂度 (纹理/杂波程度)
 */
object InteriorComplexityAnalyzer {
    /**
     * An empty frame gives 0.5. Frame data is read into a FloatArray, so the frame must hold
     * 32-bit float samples. The mask has the frame's size, so mask byte i pairs with pixel i.
     */
    fun analyze(corners: DocumentCorners, frame: Mat): Float {
        if (frame.empty()) return 0.5f
        
        val mask = createQuadMask(corners, frame.cols(), frame.rows())
        
        // 计算掩膜内部的灰度方差
        val values = mutableListOf<Double>()
        val maskBytes = ByteArray(mask.rows() * mask.cols())
        mask.get(0, 0, maskBytes)
        
        val frameData = FloatArray(frame.rows() * frame.cols() * frame.channels())
        frame.get(0, 0, frameData)
        
        for (i in maskBytes.indices) {
            if (maskBytes[i].toInt() != 0) {
                // 只取每个像素的第一个通道
                values.add(frameData[i * frame.channels()].toDouble())
            }
        }
        
        mask.release()
        // A mask that covers no pixels scores 0.
        if (values.isEmpty()) return 0f
        
        // Values 10, 20 and 30 give a mean of 20, a standard deviation of about 8.16 and a score
        // of about 0.41. A mean below 1 returns 0 to avoid dividing by near zero.
        val avg = values.average()
        val variance = values.map { (it - avg) * (it - avg) }.average()
        val stdDev = sqrt(variance)
        
        // 返回变异系数 (标准差 / 均值)
        return if (avg < 1.0) 0f else (stdDev / avg).toFloat()
    }

    /**
     * Scales the normalized corners to pixels and fills the polygon with 255 on a zero mask; the
     * caller releases the mask.
     */
    private fun createQuadMask(corners: DocumentCorners, width: Int, height: Int): Mat {
        val mask = Mat.zeros(height, width, CvType.CV_8UC1)
        val ptsList = corners.points.map { Point((it.x * width).toDouble(), (it.y * height).toDouble()) }
        val matOfPt = MatOfPoint(*ptsList.toTypedArray())
        Imgproc.fillPoly(mask, listOf(matOfPt), Scalar(255.0))
        matOfPt.release()
        return mask
    }
}
