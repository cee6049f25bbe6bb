/*
 * Finds document borders and crops and enhances captures through an optional native scanner
 * bridge, all reached by reflection. The bridge is built once at construction; if its class can't
 * be loaded, every public method returns null or false so callers can fall back to other
 * detectors. ensureReady initializes the bridge and caches the outcome in a volatile flag;
 * detectFile and processCapture call it themselves, while detectPreview goes straight to the
 * bridge. The bridge returns corners as eight ints in top-left, top-right, bottom-right,
 * bottom-left order, which are normalized to 0..1 and screened by isPlausibleQuad before use.
 */
package com.symerio.scanner.vision

import android.content.Context
import android.graphics.Matrix
import android.util.Log
import com.symerio.scanner.model.CapturedScan
import com.symerio.scanner.model.DocumentCorners
import com.symerio.scanner.model.EnhancementMode
import com.symerio.scanner.model.Point2D
import com.symerio.scanner.model.PostProcessStage
import com.symerio.scanner.model.ProcessedScan
import com.symerio.scanner.ui.camera.AnalysisFramePacket
import com.symerio.scanner.util.ScanBreadcrumb
import java.io.File

/**
 * 预览边框层：通过 detectBorderYuv 直接处理 NV21 帧（不写盘）。
 */
class TxxPreviewDetector(context: Context) {

    private val appContext = context.applicationContext
    /**
     * Null when the bridge class or its Context constructor is absent, and every later call checks
     * this first.
     */
    private val bridge: Any? = createBridgeOrNull(appContext)
    /**
     * Volatile so that a ready state set on one thread is seen by detection calls on other
     * threads.
     */
    @Volatile
    private var ready = false

    fun ensureReady(): Boolean {
        val b = bridge ?: return false
        // Fast path: both the cached flag and the bridge's own isReady must agree, otherwise
        // initialization runs again.
        if (ready && invokeBoolean(b, "isReady")) return true
        return try {
            val result = b.javaClass.getMethod("initialize", String::class.java).invoke(b, DEFAULT_LICENSE)
            // Success is read from the result's getOk; a null result or a non-Boolean value leaves
            // the detector not ready.
            ready = result?.let { it.javaClass.getMethod("getOk").invoke(it) as? Boolean } ?: false
            val message = result?.let { it.javaClass.getMethod("getMessage").invoke(it) as? String }
            if (!ready) {
                Log.w(TAG, "TxxPreviewDetector init failed: $message")
            }
            ready
        } catch (e: Throwable) {
            // Any reflection or native failure, including a missing initialize method, resets the
            // flag so the next call retries.
            Log.w(TAG, "TxxPreviewDetector ensureReady failed", e)
            ready = false
            false
        }
    }

    fun isReady(): Boolean {
        val b = bridge ?: return false
        // runCatching turns a reflection failure in isReady into false instead of an exception.
        return ready && runCatching { invokeBoolean(b, "isReady") }.getOrDefault(false)
    }

    fun statusMessage(): String = when {
        bridge == null -> "TXX 引擎未打包（已降级 TFLite）"
        ready -> "TXX 预览引擎就绪"
        else -> "TXX 引擎未就绪 (需 arm64)"
    }

    fun detectPreview(packet: AnalysisFramePacket): ScanPipeline.PreviewResult? {
        val b = bridge ?: return null
        val nv21 = packet.nv21 ?: return null
        // NV21 holds a full-size luma plane plus half-size interleaved chroma, so 640x480 needs
        // 640*480*3/2 = 460800 bytes.
        val expectedSize = packet.bufferWidth * packet.bufferHeight * 3 / 2
        if (nv21.size != expectedSize) {
            Log.w(TAG, "NV21 size mismatch: ${nv21.size} vs $expectedSize")
            return null
        }
        return try {
            val result = b.javaClass.getMethod(
                "detectBorderYuv",
                ByteArray::class.java,
                Int::class.javaPrimitiveType!!,
                Int::class.javaPrimitiveType!!
            ).invoke(b, nv21, packet.bufferWidth, packet.bufferHeight)
            val ok = (result?.let { it.javaClass.getMethod("getOk").invoke(it) } as? Boolean) ?: false
            if (!ok) return null
            // The corners are in buffer pixel coordinates, before rotation to the display
            // orientation.
            val txxCorners = result?.let { it.javaClass.getMethod("getCorners").invoke(it) } as? IntArray ?: return null
            val displayCorners =
                bufferCornersToDocumentCorners(txxCorners, packet.rotationDegrees, packet.bufferWidth, packet.bufferHeight)
                    ?: return null
            // The reported frame size comes from the packet's Mat, not from the NV21 buffer
            // dimensions.
            val frameWidth = packet.mat.cols()
            val frameHeight = packet.mat.rows()
            // The centroid is the mean of the four normalized corners, e.g. x values 0.1, 0.5,
            // 0.5, 0.1 give 0.3.
            val focusCentroid = displayCorners.points.map { it.x }.average().toFloat() to
                displayCorners.points.map { it.y }.average().toFloat()

            ScanPipeline.PreviewResult(
                displayCorners,
                frameWidth,
                frameHeight,
                focusCentroid,
                displayCorners,
                false
            )
        } catch (e: Throwable) {
            Log.w(TAG, "detectPreview failed", e)
            null
        }
    }

    fun detectFile(imagePath: String, imageWidth: Int, imageHeight: Int): DocumentCorners? {
        val b = bridge ?: return null
        // Unlike detectPreview, this initializes the bridge on demand before detecting.
        if (!ensureReady()) return null
        if (imageWidth <= 0 || imageHeight <= 0) return null
        return try {
            val result = b.javaClass.getMethod(
                "detectBorder",
                String::class.java,
                Int::class.javaPrimitiveType!!
            ).invoke(b, imagePath, GALLERY_TRIM_PIXEL)
            val ok = (result?.let { it.javaClass.getMethod("getOk").invoke(it) } as? Boolean) ?: false
            if (!ok) return null
            val pixelCorners = result?.let { it.javaClass.getMethod("getCorners").invoke(it) } as? IntArray ?: return null
            if (pixelCorners.size < 8) return null
            // An all-zero array is treated as no detection rather than a degenerate quad at the
            // origin.
            if (pixelCorners.all { it == 0 }) return null
            val w = imageWidth.toFloat()
            val h = imageHeight.toFloat()
            // Pixel corners are divided by the image size, e.g. (400, 300) in a 4000x3000 image
            // becomes (0.1, 0.1).
            val corners = DocumentCorners(
                topLeft = Point2D(pixelCorners[0] / w, pixelCorners[1] / h),
                topRight = Point2D(pixelCorners[2] / w, pixelCorners[3] / h),
                bottomRight = Point2D(pixelCorners[4] / w, pixelCorners[5] / h),
                bottomLeft = Point2D(pixelCorners[6] / w, pixelCorners[7] / h),
                confidence = 0.82f
            )
            if (isPlausibleQuad(corners)) corners else null
        } catch (e: Throwable) {
            Log.w(TAG, "detectFile failed", e)
            null
        }
    }

    fun release() {
        // Failures from the bridge's release are swallowed, and the flag is cleared either way so
        // ensureReady will initialize again.
        bridge?.let { b -> runCatching { b.javaClass.getMethod("release").invoke(b) } }
        ready = false
    }

    /** TXX 边缘裁剪 + 增强。 */
    fun processCapture(
        capture: CapturedScan,
        onStage: (PostProcessStage) -> Unit = {},
        enhance: Boolean = true
    ): ProcessedScan? {
        val b = bridge ?: return null
        if (!ensureReady()) return null
        return try {
            onStage(PostProcessStage.PerspectiveWarp)
            ScanBreadcrumb.markStageWithMemory(appContext, ScanBreadcrumb.STAGE_CROPPING)
            // The output goes beside the source image under a timestamped name; a path with no
            // parent makes parentFile!! throw, which the outer catch turns into null.
            val outFile = File(capture.imagePath).parentFile!!.resolve(
                "txx_corrected_${System.currentTimeMillis()}.jpg"
            )
            // A zero or negative capture size falls back to the analysis frame size, because the
            // normalized corners must be scaled by the same image the bridge reads.
            val cornerImageWidth = if (capture.captureWidth > 0) capture.captureWidth else capture.analysisFrameWidth
            val cornerImageHeight = if (capture.captureHeight > 0) capture.captureHeight else capture.analysisFrameHeight
            val cornerPixels = cornersToPixelArray(capture.corners, cornerImageWidth, cornerImageHeight)
            if (enhance) {
                onStage(PostProcessStage.Enhance)
            }
            // The callback is only supplied when enhancing, so the enhancing breadcrumb is only
            // recorded in that case.
            val progress: Runnable? = if (enhance) {
                Runnable { ScanBreadcrumb.markStageWithMemory(appContext, ScanBreadcrumb.STAGE_ENHANCING) }
            } else {
                null
            }
            val scannerEngine = Class.forName("com.pelrofen.scanner.ScannerEngine")
            // Reads a static int constant, hence the null receiver.
            val enhanceMode = scannerEngine.getField("ENHANCE_MODE_MAGIC").getInt(null)
            // Try processImage overloads from the longest signature down to the shortest.
            val outcome = runCatching {
                b.javaClass.getMethod(
                    "processImage",
                    String::class.java,
                    String::class.java,
                    IntArray::class.java,
                    Int::class.javaPrimitiveType!!,
                    Int::class.javaPrimitiveType!!,
                    Boolean::class.javaPrimitiveType!!,
                    Runnable::class.java
                ).invoke(b, capture.imagePath, outFile.absolutePath, cornerPixels, enhanceMode, 85, enhance, progress)
            }.recoverCatching {
                b.javaClass.getMethod(
                    "processImage",
                    String::class.java,
                    String::class.java,
                    IntArray::class.java,
                    Int::class.javaPrimitiveType!!,
                    Int::class.javaPrimitiveType!!,
                    Boolean::class.javaPrimitiveType!!
                ).invoke(b, capture.imagePath, outFile.absolutePath, cornerPixels, enhanceMode, 85, enhance)
            }.recoverCatching {
                b.javaClass.getMethod(
                    "processImage",
                    String::class.java,
                    String::class.java,
                    IntArray::class.java,
                    Int::class.javaPrimitiveType!!,
                    Int::class.javaPrimitiveType!!
                ).invoke(b, capture.imagePath, outFile.absolutePath, cornerPixels, enhanceMode, 85)
            }.recoverCatching {
                b.javaClass.getMethod(
                    "processImage",
                    String::class.java,
                    String::class.java,
                    IntArray::class.java,
                    Int::class.javaPrimitiveType!!
                ).invoke(b, capture.imagePath, outFile.absolutePath, cornerPixels, enhanceMode)
            }.getOrThrow()
            // Both getOk and a non-null output path are required; otherwise the method returns
            // null without a Save stage.
            val ok = (outcome?.let { it.javaClass.getMethod("getOk").invoke(it) } as? Boolean) ?: false
            val outPath = outcome?.let { it.javaClass.getMethod("getOutputPath").invoke(it) } as? String
            if (ok && outPath != null) {
                onStage(PostProcessStage.Save)
                // When enhancement is skipped, the default mode is marked Original with a reason,
                // while enhanced scans leave these null.
                ProcessedScan(
                    correctedImagePath = outPath,
                    originalCapture = capture,
                    defaultEnhancementMode = if (enhance) null else EnhancementMode.Original,
                    defaultEnhancementStatus = if (enhance) null else "skipped",
                    defaultEnhancementReason = if (enhance) null else "enhance_disabled",
                )
            } else {
                null
            }
        } catch (e: Throwable) {
            Log.w(TAG, "processCapture failed", e)
            null
        }
    }

    /**
     * Scales normalized corners back to pixels in the order the bridge expects; toInt truncates,
     * so 0.1234 * 4000 gives 493.
     */
    internal fun cornersToPixelArray(corners: DocumentCorners, width: Int, height: Int): IntArray {
        return intArrayOf(
            (corners.topLeft.x * width).toInt(),
            (corners.topLeft.y * height).toInt(),
            (corners.topRight.x * width).toInt(),
            (corners.topRight.y * height).toInt(),
            (corners.bottomRight.x * width).toInt(),
            (corners.bottomRight.y * height).toInt(),
            (corners.bottomLeft.x * width).toInt(),
            (corners.bottomLeft.y * height).toInt()
        )
    }

    companion object {
        private const val TAG = "TxxPreviewDetector"
        private const val DEFAULT_LICENSE = "YOUR_TXX_LICENSE_KEY"
        private const val GALLERY_TRIM_PIXEL = 10
        private const val BRIDGE_CLASS = "com.symerio.scanner.bridge.TxxScannerBridge"

        private fun createBridgeOrNull(context: Context): Any? {
            return try {
                val cls = Class.forName(BRIDGE_CLASS)
                cls.getConstructor(Context::class.java).newInstance(context)
            } catch (e: Throwable) {
                Log.i(TAG, "TXX engine bridge unavailable, fallback to TFLite/OpenCV: ${e.javaClass.simpleName}")
                null
            }
        }

        private fun invokeBoolean(target: Any, method: String): Boolean {
            return (target.javaClass.getMethod(method).invoke(target) as? Boolean) ?: false
        }

        fun bufferCornersToDocumentCorners(
            txxCorners: IntArray,
            rotationDegrees: Int,
            bufferWidth: Int,
            bufferHeight: Int
        ): DocumentCorners? {
            // Shorter arrays and all-zero arrays both mean no usable detection.
            if (txxCorners.size < 8 || txxCorners.all { it == 0 }) return null
            // Rotation about the origin pushes points into negative coordinates, and the
            // translation shifts them back into the rotated frame.
            val matrix = Matrix().apply {
                if (rotationDegrees != 0) {
                    postRotate(rotationDegrees.toFloat())
                    when (rotationDegrees) {
                        // At 90 degrees (x, y) maps to (H - y, x), so in a 640x480 buffer the
                        // point (100, 50) becomes (430, 100).
                        90 -> postTranslate(bufferHeight.toFloat(), 0f)
                        180 -> postTranslate(bufferWidth.toFloat(), bufferHeight.toFloat())
                        // At 270 degrees (x, y) maps to (y, W - x), and at 180 degrees it maps to
                        // (W - x, H - y).
                        270 -> postTranslate(0f, bufferWidth.toFloat())
                    }
                }
            }
            val src = FloatArray(8) { txxCorners[it].toFloat() }
            val dst = FloatArray(8)
            matrix.mapPoints(dst, src)
            // Quarter turns swap the axes, so the 640x480 buffer above is normalized against
            // 480x640, giving (430/480, 100/640) ≈ (0.896, 0.156).
            val displayWidth = if (rotationDegrees == 90 || rotationDegrees == 270) bufferHeight else bufferWidth
            val displayHeight = if (rotationDegrees == 90 || rotationDegrees == 270) bufferWidth else bufferHeight
            if (displayWidth <= 0 || displayHeight <= 0) return null
            val corners = DocumentCorners(
                topLeft = Point2D(dst[0] / displayWidth, dst[1] / displayHeight),
                topRight = Point2D(dst[2] / displayWidth, dst[3] / displayHeight),
                bottomRight = Point2D(dst[4] / displayWidth, dst[5] / displayHeight),
                bottomLeft = Point2D(dst[6] / displayWidth, dst[7] / displayHeight),
                confidence = 0.82f
            )
            return if (isPlausibleQuad(corners)) corners else null
        }

        private fun isPlausibleQuad(corners: DocumentCorners): Boolean {
            val pts = corners.points
            val minX = pts.minOf { it.x }
            val maxX = pts.maxOf { it.x }
            val minY = pts.minOf { it.y }
            val maxY = pts.maxOf { it.y }
            val w = maxX - minX
            val h = maxY - minY
            // Rejects quads narrower or shorter than 12% of the frame along either axis.
            if (w < 0.12f || h < 0.12f) return false
            val area = polygonArea(pts)
            // The area must lie between 2% and 98% of the frame, so a quad hugging the whole frame
            // (area 1.0) is rejected, while a 0.4 by 0.4 square (0.16) passes.
            return area > 0.02f && kotlin.math.abs(area) < 0.98f
        }

        private fun polygonArea(pts: List<Point2D>): Float {
            var area = 0f
            for (i in pts.indices) {
                // The modulo wraps the last vertex back to the first to close the polygon.
                val j = (i + 1) % pts.size
                area += pts[i].x * pts[j].y - pts[j].x * pts[i].y
            }
            // Shoelace formula; the absolute value makes the result the same for clockwise and
            // counter-clockwise corner order.
            return kotlin.math.abs(area) * 0.5f
        }
    }
}
