/*
 * Turns camera frames, JPEG buffers and image files into upright BGR OpenCV Mats and Android
 * Bitmaps, and handles sizing, rotation, scaling, saving and corner conversion around them.
 * imageProxyToMat sends JPEG frames, and frames with fewer than three planes, to a sampled
 * BitmapFactory decode. YUV frames go to a native converter, with an NV21 fallback; both
 * non-native paths end in rotateMat using rotationDegrees. Corners move between normalized
 * DocumentCorners and pixel MatOfPoint2f through normalizeCorners and denormalizeCorners. Helpers
 * that may return their input Mat leave the release to the caller, who checks identity first.
 */
package com.symerio.scanner.vision

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.RectF
import android.util.Log
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.utils.TransformUtils
import androidx.exifinterface.media.ExifInterface
import com.symerio.scanner.model.DocumentCorners
import com.symerio.scanner.model.Point2D
import com.symerio.scanner.util.ScanBreadcrumb
import java.io.File
import java.io.FileOutputStream
import java.nio.Buffer
import java.nio.ByteBuffer
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sqrt
import org.opencv.android.Utils
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfInt
import org.opencv.core.MatOfPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Size
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc

/**
 * 5,000 px² of contour in a 1,000,000 px² frame gives 0.005; frameArea must be nonzero.
 */
fun contourAreaRatio(contour: MatOfPoint, frameArea: Double): Double {
    return Imgproc.contourArea(contour) / frameArea
}

fun distance(p1: Point, p2: Point): Double {
    return hypot(p1.x - p2.x, p1.y - p2.y)
}

/**
 * The corners must come in the order top-left, top-right, bottom-right, bottom-left. Each side
 * takes the longer of its two opposite edges, and the result is scaled so its long side equals
 * maxLongEdge, which can enlarge as well as shrink: edges of 800 and 600 with a limit of 2000 give
 * 2000×1500.
 */
fun computeOutputSize(corners: MatOfPoint2f, maxLongEdge: Int = DetectionConfig.OUTPUT_MAX_LONG_EDGE): Size {
    val pts = corners.toArray()
    val tl = pts[0]; val tr = pts[1]; val br = pts[2]; val bl = pts[3]
    val w = max(distance(tl, tr), distance(bl, br))
    val h = max(distance(tl, bl), distance(tr, br))
    val scale = maxLongEdge / max(w, h)
    return Size(w * scale, h * scale)
}

fun clamp(value: Float, minValue: Float = 0f, maxValue: Float = 1f): Float {
    return maxOf(minValue, minOf(maxValue, value))
}

object ImageUtils {

    private const val TAG = "ImageUtils"

    // JPEG 解码 inSampleSize 上限。
    private const val MAX_JPEG_SAMPLE_SIZE = 4

    // 解码像素上限：超过 3MP（3×1024×1024 像素）时继续加倍 sampleSize。
    private const val MAX_DECODE_PIXELS = 3_145_728L

    // 估算解码峰值内存时每像素按 8 字节计。
    private const val DECODE_BYTES_PER_PIXEL = 8L

    // 解码最多允许占用的可用堆比例。
    private const val HEAP_SAFE_RATIO = 0.5

    // 预览图默认长边上限。
    private const val PREVIEW_MAX_LONG_EDGE = 2048

    // 预览解码的 inSampleSize 上限。
    private const val MAX_PREVIEW_SAMPLE_SIZE = 16

    /**
     * Returns a new BGR Mat that the caller releases. Frames that are not JPEG and have three
     * planes try the native converter first; only when it returns null are the planes packed to
     * NV21, converted and rotated here.
     */
    fun imageProxyToMat(image: ImageProxy): Mat {
        if (image.format == ImageFormat.JPEG || image.planes.size < 3) {
            return jpegImageProxyToMat(image)
        }

        // Fast path: native YUV→BGR conversion, which skips yuv420888ToNv21 and
        // the two cvtColor calls below. When it returns null, the NV21 path is used.
        val nativeMat = YuvBridge.imageProxyToBgrMat(image)
        if (nativeMat != null) return nativeMat
        YuvBridge.logNativeUnavailableOnce("planes not direct or native failed")

        val nv21 = yuv420888ToNv21(image)
        // CV_8UC1 with height*1.5 rows: NV21 buffer dimension for cvtColor NV21→X.
        val yuv = Mat(image.height + image.height / 2, image.width, CvType.CV_8UC1)
        yuv.put(0, 0, nv21)

        val rgba = Mat()
        // Conversion goes through an RGBA intermediate, and each intermediate Mat is released once
        // the next one exists.
        Imgproc.cvtColor(yuv, rgba, Imgproc.COLOR_YUV2RGBA_NV21)
        yuv.release()

        val bgr = Mat()
        Imgproc.cvtColor(rgba, bgr, Imgproc.COLOR_RGBA2BGR)
        rgba.release()

        // 缓冲是传感器方向，这里按 rotationDegrees 旋正。
        val rotation = imageProxyRotationToUpright(image)
        if (rotation == 0) return bgr
        val upright = rotateMat(bgr, rotation)
        // rotateMat 在 rotation == 0 时直接返回入参；否则拷贝到新 Mat，需要释放旧的。
        if (upright !== bgr) bgr.release()
        return upright
    }

    // 读出 JPEG 字节，按 header 选定 sampleSize 后解码为 BGR Mat，再旋正。
    fun jpegImageProxyToMat(image: ImageProxy): Mat {
        val buffer = image.planes[0].buffer
        val length = buffer.remaining()
        val bytes = ByteArray(length)
        (buffer as Buffer).rewind()
        // The rewind puts the position at 0, so this bulk get copies from the start of the buffer.
        buffer.get(bytes)

        // 先只读 header 决定 sampleSize。
        val header = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds set, this call decodes no pixels and only fills outWidth and
        // outHeight.
        BitmapFactory.decodeByteArray(bytes, 0, length, header)
        val sampleSize = computeJpegSampleSize(header.outWidth, header.outHeight)

        ScanBreadcrumb.recordSampleSize(sampleSize)

        val decodeOpts = BitmapFactory.Options().apply {
            inSampleSize = sampleSize
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        // At inSampleSize 2, a 4000×3000 JPEG decodes to 2000×1500. A null result throws instead
        // of yielding an empty Mat.
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, length, decodeOpts)
            ?: throw IllegalStateException(
                "Failed to decode JPEG ImageProxy ${image.width}x${image.height}"
            )
        val decoded = bitmapToMat(bitmap)
        // bitmapToMat copies the pixels into the Mat, so the Bitmap can be recycled at once.
        bitmap.recycle()

        // 按 imageInfo.rotationDegrees 把像素旋正。
        val rotation = imageProxyRotationToUpright(image)
        if (rotation == 0) return decoded
        val upright = rotateMat(decoded, rotation)
        if (upright !== decoded) decoded.release()
        return upright
    }

    // availableHeapBytes 默认取 Runtime 当前剩余可用堆。先按像素上限、再按堆余量逐级加倍
    // sampleSize，最多到 MAX_JPEG_SAMPLE_SIZE。
    internal fun computeJpegSampleSize(
        width: Int,
        height: Int,
        availableHeapBytes: Long = run {
            // Free heap is taken as the VM maximum minus the memory in use (total minus free).
            val rt = Runtime.getRuntime()
            rt.maxMemory() - (rt.totalMemory() - rt.freeMemory())
        },
    ): Int {
        // Zero or negative header sizes skip sampling.
        if (width <= 0 || height <= 0) return 1
        var sampleSize = 1
        // Example: 4000×3000 is 12,000,000 pixels; at size 2 it is 3,000,000 ≤ 3,145,728, so this
        // loop stops. The next loop then needs 24,000,000 bytes. With 40,000,000 bytes free, half
        // is 20,000,000, so the size doubles to 4 and stops at the cap. The only possible results
        // are 1, 2 and 4.
        while (sampleSize < MAX_JPEG_SAMPLE_SIZE) {
            val pixels = pixelsAt(width, height, sampleSize)
            if (pixels <= MAX_DECODE_PIXELS) break
            sampleSize *= 2
        }
        // A negative heap estimate counts as zero, which pushes the size to the cap. This loop
        // only raises what the pixel loop chose.
        val safeBytes = (availableHeapBytes.coerceAtLeast(0L) * HEAP_SAFE_RATIO).toLong()
        while (sampleSize < MAX_JPEG_SAMPLE_SIZE) {
            val pixels = pixelsAt(width, height, sampleSize)
            val expected = pixels * DECODE_BYTES_PER_PIXEL
            if (expected <= safeBytes) break
            sampleSize *= 2
        }
        return sampleSize
    }

    /**
     * Integer division floors each side, so 4001 at sample size 2 counts as 2000 columns.
     */
    private fun pixelsAt(width: Int, height: Int, sampleSize: Int): Long =
        (width / sampleSize).toLong() * (height / sampleSize)

    /**
     * Raw NV21 bytes from a [ImageFormat.YUV_420_888] ImageProxy, with the
     * source plane rowStrides and pixelStrides stripped away.
     */
    fun imageProxyToNv21(image: ImageProxy): ByteArray = yuv420888ToNv21(image)

    /**
     * NV21 is width×height Y bytes followed by interleaved V,U pairs at half resolution in both
     * directions, so 640×480 needs 307,200 + 153,600 bytes.
     */
    private fun yuv420888ToNv21(image: ImageProxy): ByteArray {
        val width = image.width
        val height = image.height
        val ySize = width * height
        val nv21 = ByteArray(ySize + ySize / 2)

        val yPlane = image.planes[0]
        val uPlane = image.planes[1]
        val vPlane = image.planes[2]

        // Y plane
        val yBuffer = yPlane.buffer
        val yRowStride = yPlane.rowStride
        val yPixelStride = yPlane.pixelStride
        copyPlane(yBuffer, yRowStride, yPixelStride, width, height, nv21, 0)
        var offset = ySize

        // UV planes (interleaved VU for NV21)
        val uBuffer = uPlane.buffer
        val vBuffer = vPlane.buffer
        val uvRowStride = uPlane.rowStride
        val uvPixelStride = uPlane.pixelStride
        val uvHeight = height / 2
        val uvWidth = width / 2
        // Absolute get(index) honours each plane's own strides and leaves the buffer position
        // alone. With rowStride 640 and pixelStride 2, row 1 column 3 reads index 646.
        for (row in 0 until uvHeight) {
            for (col in 0 until uvWidth) {
                val uIdx = row * uvRowStride + col * uvPixelStride
                val vIdx = row * vPlane.rowStride + col * vPlane.pixelStride
                nv21[offset++] = vBuffer.get(vIdx)  // V first in NV21
                nv21[offset++] = uBuffer.get(uIdx)
            }
        }

        return nv21
    }

    /**
     * Reads width samples per row, starting at row × rowStride and stepping by pixelStride, so row
     * padding is skipped. output needs width × height bytes free from outputOffset.
     */
    private fun copyPlane(
        buffer: ByteBuffer,
        rowStride: Int,
        pixelStride: Int,
        width: Int,
        height: Int,
        output: ByteArray,
        outputOffset: Int,
    ) {
        var offset = outputOffset
        for (row in 0 until height) {
            var pos = row * rowStride
            for (col in 0 until width) {
                output[offset++] = buffer.get(pos)
                pos += pixelStride
            }
        }
    }

    /**
     * Utils.bitmapToMat yields four-channel RGBA; the in-place conversion leaves a three-channel
     * BGR Mat that the caller owns.
     */
    fun bitmapToMat(bitmap: Bitmap): Mat {
        val mat = Mat()
        Utils.bitmapToMat(bitmap, mat)
        Imgproc.cvtColor(mat, mat, Imgproc.COLOR_RGBA2BGR)
        return mat
    }

    /**
     * Utils.matToBitmap fills the ARGB_8888 Bitmap from RGBA, so gray and BGR input is expanded
     * first and four-channel input is copied as it is. The temporary Mat is released, and the
     * caller owns the Bitmap.
     */
    fun matToBitmap(mat: Mat): Bitmap {
        val rgba = Mat()
        when (mat.channels()) {
            1 -> Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_GRAY2RGBA)
            3 -> Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_BGR2RGBA)
            4 -> mat.copyTo(rgba)
            else -> Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_BGR2RGBA)
        }
        val bitmap = Bitmap.createBitmap(rgba.cols(), rgba.rows(), Bitmap.Config.ARGB_8888)
        Utils.matToBitmap(rgba, bitmap)
        rgba.release()
        return bitmap
    }

    /**
     * 返回把缓冲旋正所需的顺时针角度，即 `imageInfo.rotationDegrees`。
     */
    fun imageProxyRotationToUpright(image: ImageProxy): Int =
        image.imageInfo.rotationDegrees

    /**
     * 返回把旋正后的像素坐标映射回缓冲像素坐标的矩阵：即
     * `getRectToRect(缓冲矩形, 旋转后矩形)` 的逆矩阵。角度为 0 时返回单位矩阵。
     */
    fun uprightPixelToBufferMatrix(rotationDegrees: Int, bufferWidth: Int, bufferHeight: Int): Matrix {
        if (rotationDegrees == 0) return Matrix()
        val bufferRect = RectF(0f, 0f, bufferWidth.toFloat(), bufferHeight.toFloat())
        // For 90 or 270 degrees the upright rectangle has width and height swapped.
        val uprightRect = TransformUtils.rotateRect(bufferRect, rotationDegrees)
        val bufferToUpright = TransformUtils.getRectToRect(bufferRect, uprightRect, rotationDegrees)
        val uprightToBuffer = Matrix()
        bufferToUpright.invert(uprightToBuffer)
        return uprightToBuffer
    }

    /**
     * 把 [source] 顺时针旋转 [clockwiseRotationDegrees]，输出尺寸取旋转后的边界。
     * 角度为 0 时直接返回 [source]，否则返回新 Mat。
     */
    fun rotateMat(source: Mat, clockwiseRotationDegrees: Int): Mat {
        if (clockwiseRotationDegrees == 0) return source
        val center = Point(source.cols() / 2.0, source.rows() / 2.0)
        val matrix = Imgproc.getRotationMatrix2D(center, opencvRotationAngle(clockwiseRotationDegrees), 1.0)
        // rotatedBounds only keeps or swaps width and height, so whole content fits only at
        // multiples of 90 degrees.
        val bounds = rotatedBounds(source.cols(), source.rows(), clockwiseRotationDegrees)
        // getRotationMatrix2D turns the image about the source centre; these shifts move that
        // centre to the new bounds' centre. At 640×480 rotated 90, x shifts by 240 − 320 = −80 and
        // y by +80.
        matrix.put(0, 2, matrix[0, 2][0] + bounds.width / 2.0 - source.cols() / 2.0)
        matrix.put(1, 2, matrix[1, 2][0] + bounds.height / 2.0 - source.rows() / 2.0)

        val rotated = Mat()
        Imgproc.warpAffine(source, rotated, matrix, Size(bounds.width.toDouble(), bounds.height.toDouble()))
        matrix.release()
        return rotated
    }

    /**
     * Decodes at full size; the rotation comes only from rotationDegrees, for example a value from
     * readExifRotation.
     */
    fun loadMatFromFile(path: String, rotationDegrees: Int = 0): Mat {
        val bitmap = BitmapFactory.decodeFile(path)
            ?: throw IllegalStateException("Failed to decode image: $path")
        val mat = bitmapToMat(bitmap)
        bitmap.recycle()
        val upright = rotateMat(mat, rotationDegrees)
        if (upright !== mat) mat.release()
        return upright
    }

    /**
     * The intermediate Mat is released before returning, and the caller owns the Bitmap.
     */
    fun loadBitmapFromFile(path: String, rotationDegrees: Int = 0): Bitmap {
        val mat = loadMatFromFile(path, rotationDegrees)
        val bitmap = matToBitmap(mat)
        mat.release()
        return bitmap
    }

    /**
     * 采样解码 + 旋转到 upright，产出预览 [Bitmap]，保持纵横比。sampleSize 按 2 的幂加倍，
     * 直到长边不超过 [maxLongEdge] 或达到 [MAX_PREVIEW_SAMPLE_SIZE]。只用 Android 的
     * [BitmapFactory] 和 [Matrix]，不走 OpenCV。
     *
     * [rotationDegrees] 为顺时针角度，同 [rotateMat]。
     *
     * 读不到尺寸、解码失败或抛异常时返回 null。
     */
    fun loadPreviewBitmap(
        path: String,
        rotationDegrees: Int = 0,
        maxLongEdge: Int = PREVIEW_MAX_LONG_EDGE,
    ): Bitmap? = runCatching {
        // Any Throwable below is caught, logged under TAG and turned into null. The return
        // statements leave loadPreviewBitmap itself, since runCatching is inline.
        val probe = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, probe)
        if (probe.outWidth <= 0 || probe.outHeight <= 0) return null
        var sampleSize = 1
        // A 4032×3024 file with limit 2048 stops at 2, because 4032/2 = 2016. Past the cap of 16,
        // the long edge may still exceed maxLongEdge.
        while (sampleSize < MAX_PREVIEW_SAMPLE_SIZE &&
            maxOf(probe.outWidth, probe.outHeight) / sampleSize > maxLongEdge
        ) {
            sampleSize *= 2
        }
        val decodeOpts = BitmapFactory.Options().apply {
            inSampleSize = sampleSize
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val decoded = BitmapFactory.decodeFile(path, decodeOpts) ?: return null
        // Brings any angle into 0..359, so −90 becomes 270 and 450 becomes 90.
        val rot = ((rotationDegrees % 360) + 360) % 360
        if (rot == 0) {
            decoded
        } else {
            val matrix = Matrix().apply { postRotate(rot.toFloat()) }
            val rotated = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
            // createBitmap can return the source itself, so the source is recycled only when a new
            // bitmap was made.
            if (rotated !== decoded) decoded.recycle()
            rotated
        }
    }.onFailure { e ->
        Log.w(TAG, "loadPreviewBitmap failed for $path: ${e.message}")
    }.getOrNull()

    /**
     * 返回按 [rotationDegrees] 旋正后的 (宽, 高)；90/270 时宽高互换。
     * 只用 [BitmapFactory] 的 inJustDecodeBounds，不解码像素。
     */
    fun readImageDimensions(path: String, rotationDegrees: Int = 0): Pair<Int, Int> {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, opts)
        val w = opts.outWidth
        val h = opts.outHeight
        // −90 % 180 is −90, so negative right angles also swap the pair.
        return if (rotationDegrees % 180 == 0) w to h else h to w
    }

    /**
     * 把 Mat 放大到长边 [maxLongEdge]（不改变纵横比），结果像素数封顶在 [maxPixels]。
     * 不缩小；不需要放大时返回 [source]。返回新 Mat 时由调用方负责 release。
     */
    fun upscaleToLongEdge(
        source: Mat,
        maxLongEdge: Int,
        maxPixels: Int = DetectionConfig.CAPTURE_REFINE_MAX_PIXELS,
    ): Mat {
        if (source.empty() || maxLongEdge <= 0) return source
        val currentEdge = maxOf(source.cols(), source.rows())
        if (currentEdge >= maxLongEdge) return source
        // Example: 1000×750 to 2000 gives scale 2 and 3,000,000 pixels. With a 2,000,000-pixel
        // cap, the scale becomes √(2,000,000/750,000) ≈ 1.63, about 1633×1225.
        var scale = maxLongEdge.toDouble() / currentEdge
        val predicted = source.cols() * scale * source.rows() * scale
        if (predicted > maxPixels) {
            scale = sqrt(maxPixels.toDouble() / (source.cols() * source.rows()))
        }
        // When the source already holds maxPixels or more, the cap drops the scale to 1 or below.
        // The tolerance then returns the source rather than shrinking it or resizing by a rounding
        // amount.
        if (scale <= 1.000001) return source
        val resized = Mat()
        Imgproc.resize(
            source,
            resized,
            Size(source.cols() * scale, source.rows() * scale),
            0.0,
            0.0,
            Imgproc.INTER_CUBIC
        )
        return resized
    }

    /**
     * 降采样到 [maxLongEdge] 像素（长边），保持纵横比。不放大。
     */
    fun downscaleToLongEdge(source: Mat, maxLongEdge: Int = 2048): Mat {
        if (source.empty() || maxLongEdge <= 0) return source
        val currentEdge = maxOf(source.cols(), source.rows())
        if (currentEdge <= maxLongEdge) return source
        // 4000×3000 at the default 2048 becomes 2048×1536. Any new Mat is the caller's to release;
        // otherwise source itself comes back.
        val scale = maxLongEdge.toDouble() / currentEdge
        val resized = Mat()
        Imgproc.resize(
            source,
            resized,
            Size(source.cols() * scale, source.rows() * scale),
            0.0,
            0.0,
            Imgproc.INTER_AREA
        )
        return resized
    }

    fun saveMatToCache(mat: Mat, cacheDir: File, prefix: String = "scan"): String {
        // The name is the prefix, an underscore, the epoch milliseconds and .jpg; the absolute
        // path is returned.
        val file = File(cacheDir, "${prefix}_${System.currentTimeMillis()}.jpg")
        saveMatAsJpeg(mat, file)
        return file.absolutePath
    }

    /**
     * 把 Mat 存为 JPEG，落盘后把 EXIF orientation 写为 normal (1)。
     */
    fun saveMatAsJpeg(mat: Mat, file: File, quality: Int = DetectionConfig.JPEG_QUALITY) {
        // 4 通道 Mat 直接走 matToBitmap；其余先试 imwrite，抛异常或返回 false 时
        // 回退到 Bitmap.compress。
        val imwriteOk = if (mat.channels() != 4) {
            // imwrite gets quality clamped to 1..100, and its false return also selects the Bitmap
            // fallback.
            runCatching {
                Imgcodecs.imwrite(
                    file.absolutePath,
                    mat,
                    MatOfInt(Imgcodecs.IMWRITE_JPEG_QUALITY, quality.coerceIn(1, 100))
                )
            }.onFailure { e ->
                Log.w(TAG, "imwrite failed, fallback to bitmap: ${e.message}")
            }.getOrDefault(false)
        } else {
            false
        }
        // Both paths end by writing orientation 1, because the pixels are already upright;
        // readExifRotation then reports 0.
        if (imwriteOk) {
            writeExifOrientationNormal(file)
            return
        }
        val bitmap = matToBitmap(mat)
        // use closes the stream even if compress throws.
        FileOutputStream(file).use { fos ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos)
        }
        bitmap.recycle()
        writeExifOrientationNormal(file)
    }

    private fun writeExifOrientationNormal(file: File) {
        // EXIF open or save errors are swallowed, so the JPEG already written stays as it is.
        runCatching {
            val exif = ExifInterface(file.absolutePath)
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL.toString())
            exif.saveAttributes()
        }
    }

    /**
     * 读 EXIF 的 orientation tag 返回对应的顺时针旋转度数（0/90/180/270）。
     * 读取失败时返回 0。
     */
    fun readExifRotation(path: String): Int = runCatching {
        ExifInterface(path).rotationDegrees
    }.getOrDefault(0)

    fun denormalizeCorners(
        corners: DocumentCorners,
        width: Int,
        height: Int
    ): MatOfPoint2f {
        // Coordinates are clamped to 0..width and 0..height inclusive, so x 1.2 on a 1000-pixel
        // width becomes 1000. Point order follows corners.points.
        val scaledPoints = corners.points.map { point ->
            Point(
                (point.x * width).coerceIn(0f, width.toFloat()).toDouble(),
                (point.y * height).coerceIn(0f, height.toFloat()).toDouble()
            )
        }
        return MatOfPoint2f(*scaledPoints.toTypedArray())
    }

    fun normalizeCorners(
        points: List<Point>,
        width: Int,
        height: Int
    ): DocumentCorners {
        // Indices 0..3 of CornerOrdering.order are read as top-left, top-right, bottom-right and
        // bottom-left. 300 px in a 1000 px frame becomes 0.3. No confidence is passed, which is
        // why localToGlobal applies it afterwards.
        require(points.size == 4)
        val ordered = CornerOrdering.order(points)
        return DocumentCorners(
            topLeft = Point2D((ordered[0].x / width).toFloat(), (ordered[0].y / height).toFloat()),
            topRight = Point2D((ordered[1].x / width).toFloat(), (ordered[1].y / height).toFloat()),
            bottomRight = Point2D((ordered[2].x / width).toFloat(), (ordered[2].y / height).toFloat()),
            bottomLeft = Point2D((ordered[3].x / width).toFloat(), (ordered[3].y / height).toFloat())
        )
    }

    fun maxCornerMovement(previous: DocumentCorners?, current: DocumentCorners): Float {
        // A null previous yields Float.MAX_VALUE, which exceeds any finite threshold. Distances
        // are in normalized units, pairing corners by their position in points.
        if (previous == null) return Float.MAX_VALUE
        return previous.points.zip(current.points).maxOf { (from, to) ->
            hypot((from.x - to.x).toDouble(), (from.y - to.y).toDouble()).toFloat()
        }
    }

    /**
     * 按 [refinedAlpha]（截断到 0..1）在 [overlay] 与 [refined] 之间线性混合四个角点。
     * `refinedAlpha=1` 等同于直接采用 [refined]；`0` 只采用 [overlay]。
     * 置信度取两者较大值。
     */
    fun blendCorners(
        overlay: DocumentCorners,
        refined: DocumentCorners,
        refinedAlpha: Float
    ): DocumentCorners {
        // Example: alpha 0.25 with overlay x 0.4 and refined x 0.8 gives 0.4 × 0.75 + 0.8 × 0.25 =
        // 0.5.
        val α = refinedAlpha.coerceIn(0f, 1f)
        val β = 1f - α
        fun mix(o: Point2D, r: Point2D) = Point2D(
            x = o.x * β + r.x * α,
            y = o.y * β + r.y * α
        )
        return DocumentCorners(
            topLeft = mix(overlay.topLeft, refined.topLeft),
            topRight = mix(overlay.topRight, refined.topRight),
            bottomRight = mix(overlay.bottomRight, refined.bottomRight),
            bottomLeft = mix(overlay.bottomLeft, refined.bottomLeft),
            confidence = maxOf(overlay.confidence, refined.confidence)
        )
    }

    private data class RotatedBounds(val width: Int, val height: Int)

    /**
     * Angles not divisible by 180 swap the sides; any other angle, 45 included, keeps the source
     * size.
     */
    private fun rotatedBounds(width: Int, height: Int, rotationDegrees: Int): RotatedBounds {
        val swapped = rotationDegrees % 180 != 0
        return if (swapped) {
            RotatedBounds(width = height, height = width)
        } else {
            RotatedBounds(width = width, height = height)
        }
    }

    /**
     * [rotateMat] 传给 OpenCV `getRotationMatrix2D` 的角度。OpenCV 中正角度表示逆时针
     * 旋转，所以顺时针角度需取负。
     */
    fun opencvRotationAngle(clockwiseDegrees: Int): Double = -clockwiseDegrees.toDouble()
}
