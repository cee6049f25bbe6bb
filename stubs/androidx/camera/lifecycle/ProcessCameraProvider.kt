// Stand-in for CameraX's ProcessCameraProvider (androidx.camera:camera-lifecycle) and the back camera behind
// it: a camera that films one photo, the image file named by the system property `camera.photo`. While the
// lifecycle it is bound to is started it hands the ImageAnalysis analyzer an upright YUV_420_888 frame of the
// photo (scaled into the asked analysis size) about ten times a second, and ImageCapture a JPEG still of it.
// Without the property it films nothing. It streams no preview surface (the PreviewView stays empty); torch
// and focus requests are taken and answered at once.
package androidx.camera.lifecycle

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Rect
import android.util.Size
import androidx.camera.core.Camera
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.FocusMeteringResult
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.UseCaseGroup
import androidx.camera.core.impl.CameraConfig
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import androidx.camera.core.impl.utils.futures.Futures
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import org.opencv.android.OpenCVLoader
import org.opencv.core.Mat
import org.opencv.core.MatOfByte
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc

class ProcessCameraProvider private constructor() {
    @Volatile private var feeder: Thread? = null
    private var boundCapture: ImageCapture? = null

    fun unbindAll() {
        feeder?.interrupt()
        feeder = null
        boundCapture?.stillSource = null
        boundCapture = null
    }

    /**
     * The selector is ignored here and nothing is ever thrown, whereas CameraX throws
     * IllegalArgumentException when the selector resolves no camera.
     */
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, group: UseCaseGroup): Camera {
        OpenCVLoader.initLocal()
        val photo = System.getProperty(PHOTO_PROPERTY)?.let { Imgcodecs.imread(it) }?.takeIf { !it.empty() }
        val lifecycle = owner.lifecycle
        for (useCase in group.useCases) {
            if (useCase is ImageCapture && photo != null) {
                useCase.stillSource = { jpegStill(photo, useCase.targetSize) }
                boundCapture = useCase
            }
            if (useCase is ImageAnalysis && photo != null) {
                val frame = yuvFrame(photo, useCase.targetSize ?: Size(photo.cols(), photo.rows()))
                feeder = Thread({ film(useCase, frame, lifecycle) }, "stand-in-camera").apply {
                    isDaemon = true
                    start()
                }
            }
        }
        return PhotoCamera()
    }

    /** Keeps only the latest frame: a new one goes out once the analyzer has closed the last. */
    private fun film(analysis: ImageAnalysis, frame: YuvFrame, lifecycle: Lifecycle) {
        val open = AtomicBoolean(false)
        try {
            while (!Thread.currentThread().isInterrupted && lifecycle.currentState != Lifecycle.State.DESTROYED) {
                val executor = analysis.executor
                val analyzer = analysis.analyzer
                if (executor != null && analyzer != null && !open.get() &&
                    lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
                ) {
                    open.set(true)
                    val image = frame.toImageProxy { open.set(false) }
                    executor.execute { analyzer.analyze(image) }
                }
                Thread.sleep(FRAME_INTERVAL_MS)
            }
        } catch (_: InterruptedException) {
        } catch (_: java.util.concurrent.RejectedExecutionException) {
            // The analysis executor was shut down: the camera is closed.
        }
    }

    private class YuvFrame(val width: Int, val height: Int, val y: ByteArray, val u: ByteArray, val v: ByteArray) {
        fun toImageProxy(onClose: () -> Unit): ImageProxy = PhotoImage(
            width, height, ImageFormat.YUV_420_888,
            arrayOf(plane(y, width, 1), plane(u, width / 2, 1), plane(v, width / 2, 1)),
            onClose,
        )
    }

    private fun yuvFrame(photo: Mat, bound: Size): YuvFrame {
        val scaled = fitInto(photo, bound, upscale = true)
        val i420 = Mat()
        Imgproc.cvtColor(scaled, i420, Imgproc.COLOR_BGR2YUV_I420)
        val w = scaled.cols()
        val h = scaled.rows()
        scaled.release()
        val all = ByteArray(w * h * 3 / 2)
        i420.get(0, 0, all)
        i420.release()
        val ySize = w * h
        return YuvFrame(
            w, h,
            all.copyOfRange(0, ySize),
            all.copyOfRange(ySize, ySize + ySize / 4),
            all.copyOfRange(ySize + ySize / 4, ySize + ySize / 2),
        )
    }

    private fun jpegStill(photo: Mat, bound: Size?): ImageProxy {
        val scaled = if (bound != null) fitInto(photo, bound, upscale = false) else photo.clone()
        val jpeg = MatOfByte()
        Imgcodecs.imencode(".jpg", scaled, jpeg)
        val image = PhotoImage(scaled.cols(), scaled.rows(), ImageFormat.JPEG, arrayOf(plane(jpeg.toArray(), 0, 0))) {}
        scaled.release()
        jpeg.release()
        return image
    }

    /** Scales the photo into the bound (taken in the photo's orientation) to even sides, as a sensor mode. */
    private fun fitInto(photo: Mat, bound: Size, upscale: Boolean): Mat {
        val long = maxOf(bound.width, bound.height).toDouble()
        val short = minOf(bound.width, bound.height).toDouble()
        val landscape = photo.cols() >= photo.rows()
        val boxW = if (landscape) long else short
        val boxH = if (landscape) short else long
        var scale = minOf(boxW / photo.cols(), boxH / photo.rows())
        if (!upscale) scale = minOf(scale, 1.0)
        val w = (photo.cols() * scale).toInt() and 1.inv()
        val h = (photo.rows() * scale).toInt() and 1.inv()
        val out = Mat()
        Imgproc.resize(photo, out, org.opencv.core.Size(w.toDouble(), h.toDouble()), 0.0, 0.0, Imgproc.INTER_AREA)
        return out
    }

    private class PhotoImage(
        private val width: Int,
        private val height: Int,
        private val format: Int,
        private val planes: Array<ImageProxy.PlaneProxy>,
        private val onClose: () -> Unit,
    ) : ImageProxy {
        private var crop = Rect(0, 0, width, height)
        private val info = object : ImageInfo {
            private val timestamp = System.nanoTime()
            override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
            override fun getTimestamp() = timestamp
            // Frames always report rotation 0 here, whereas CameraX reports the rotation relative
            // to the sensor.
            override fun getRotationDegrees() = 0
            override fun populateExifData(exifBuilder: ExifData.Builder) {
                exifBuilder.setOrientationDegrees(0)
            }
        }

        override fun close() = onClose()
        override fun getCropRect() = Rect(crop)
        override fun setCropRect(rect: Rect?) {
            crop = rect ?: Rect(0, 0, width, height)
        }
        override fun getFormat() = format
        override fun getHeight() = height
        override fun getWidth() = width
        override fun getPlanes() = planes
        override fun getImageInfo(): ImageInfo = info
        override fun getImage(): android.media.Image? = null
    }

    private class PhotoCamera : Camera {
        private val control = object : CameraControl {
            override fun enableTorch(torch: Boolean): ListenableFuture<Void> = Futures.immediateFuture(null)
            override fun startFocusAndMetering(action: FocusMeteringAction): ListenableFuture<FocusMeteringResult> =
                Futures.immediateFuture(FocusMeteringResult.create(true))
            override fun cancelFocusAndMetering(): ListenableFuture<Void> = Futures.immediateFuture(null)
            override fun setZoomRatio(ratio: Float): ListenableFuture<Void> = unsupported()
            override fun setLinearZoom(linearZoom: Float): ListenableFuture<Void> = unsupported()
            override fun setExposureCompensationIndex(value: Int): ListenableFuture<Int> = unsupported()
            private fun <T : Any> unsupported(): ListenableFuture<T> =
                Futures.immediateFailedFuture(UnsupportedOperationException("stand-in camera"))
        }

        override fun getCameraControl(): CameraControl = control
        override fun getCameraInfo(): CameraInfo = throw UnsupportedOperationException("stand-in camera")
        override fun getExtendedConfig(): CameraConfig = throw UnsupportedOperationException("stand-in camera")
    }

    companion object {
        /** System property naming the image file the stand-in camera films. */
        const val PHOTO_PROPERTY = "camera.photo"
        private const val FRAME_INTERVAL_MS = 100L
        private val instance = ProcessCameraProvider()

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = Futures.immediateFuture(instance)
    }
}

private fun plane(bytes: ByteArray, rowStride: Int, pixelStride: Int) = object : ImageProxy.PlaneProxy {
    private val buffer = ByteBuffer.allocateDirect(bytes.size).put(bytes).also { it.rewind() }
    override fun getRowStride() = rowStride
    override fun getPixelStride() = pixelStride
    override fun getBuffer(): ByteBuffer = buffer
}
