/*
 * Converts a CameraX YUV_420_888 frame into an upright OpenCV BGR Mat through a native library. It
 * returns null when the library failed to load, fewer than three planes exist, a plane buffer is
 * not direct, or the native call reports failure. The native code writes into a per-thread byte
 * array that is reused across frames. That array is copied into a new Mat, which is then rotated
 * upright if needed. logNativeUnavailableOnce lets callers log the fallback message just once.
 */
package com.symerio.scanner.vision

import android.util.Log
import androidx.camera.core.ImageProxy
import org.opencv.core.CvType
import org.opencv.core.Mat
import java.nio.ByteBuffer

object YuvBridge {
    private const val TAG = "YuvBridge"
    private var loggedFallback = false

    /**
     * The library is loaded on first access. Any throwable during loading yields false, and that
     * result is kept for the life of the process.
     */
    private val nativeReady: Boolean by lazy {
        runCatching {
            System.loadLibrary("txx_vision")
            true
        }.getOrDefault(false)
    }

    // Per-thread reusable BGR output buffer.
    private val bgrScratch = ThreadLocal.withInitial { ByteArray(0) }

    fun imageProxyToBgrMat(image: ImageProxy): Mat? {
        if (!nativeReady) return null
        val planes = image.planes
        if (planes.size < 3) return null
        val y = planes[0]
        val u = planes[1]
        val v = planes[2]

        val yDirect = directBuffer(y.buffer) ?: return null
        val uDirect = directBuffer(u.buffer) ?: return null
        val vDirect = directBuffer(v.buffer) ?: return null

        val width = image.width
        val height = image.height
        // Three bytes per pixel for B, G and R. A 640x480 frame needs 921,600 bytes.
        val requiredBytes = width * height * 3
        // The thread's buffer is reused when it is large enough. Otherwise a bigger one replaces
        // it, so the buffer only ever grows and may be longer than requiredBytes.
        val scratch = (bgrScratch.get() ?: ByteArray(0).also { bgrScratch.set(it) }).let { buffer ->
            if (buffer.size >= requiredBytes) buffer else ByteArray(requiredBytes).also { bgrScratch.set(it) }
        }

        val result = yuv420888ToBgr(
            yDirect,
            y.rowStride,
            y.pixelStride,
            uDirect,
            u.rowStride,
            u.pixelStride,
            vDirect,
            v.rowStride,
            v.pixelStride,
            width,
            height,
            scratch,
        )
        // Any non-zero status from the native conversion is treated as failure.
        if (result != 0) return null

        val mat = Mat(height, width, CvType.CV_8UC3)
        // Mat.put copies the bytes into the Mat's own memory, so the scratch buffer can be
        // overwritten by the next frame on this thread.
        mat.put(0, 0, scratch)
        val rotation = ImageUtils.imageProxyRotationToUpright(image)
        if (rotation == 0) return mat
        // rotateMat may hand back the same Mat or a new one. The source is released only when they
        // differ, so the caller ends up owning exactly one Mat.
        return ImageUtils.rotateMat(mat, rotation).also {
            if (it !== mat) mat.release()
        }
    }

    /**
     * A duplicate shares the original's storage and is direct only when the original is, so a heap
     * buffer yields null.
     */
    private fun directBuffer(buffer: ByteBuffer): ByteBuffer? {
        if (buffer.isDirect) return buffer
        val dup = buffer.duplicate()
        return dup.takeIf { it.isDirect }
    }

    fun logNativeUnavailableOnce(reason: String) {
        if (loggedFallback) return
        loggedFallback = true
        Log.i(TAG, "Native YUV path unavailable ($reason), using Java fallback")
    }

    /**
     * Implemented in the native library, with each plane passed along with its row and pixel
     * strides. The caller treats a return of 0 as success, and outBgr is sized to at least
     * width*height*3 bytes.
     */
    @JvmStatic
    private external fun yuv420888ToBgr(
        yBuffer: ByteBuffer,
        yRowStride: Int,
        yPixelStride: Int,
        uBuffer: ByteBuffer,
        uRowStride: Int,
        uPixelStride: Int,
        vBuffer: ByteBuffer,
        vRowStride: Int,
        vPixelStride: Int,
        width: Int,
        height: Int,
        outBgr: ByteArray,
    ): Int
}
