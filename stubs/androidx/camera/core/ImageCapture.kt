// Stand-in for CameraX's ImageCapture use case (androidx.camera:camera-core), whose stills come from the
// camera device: the stand-in camera (ProcessCameraProvider.kt) hands it a JPEG of the photo it films.
package androidx.camera.core

import android.util.Size
import androidx.camera.core.impl.MutableConfig
import androidx.camera.core.impl.MutableOptionsBundle
import androidx.camera.core.resolutionselector.ResolutionSelector
import java.util.concurrent.Executor

class ImageCapture private constructor(internal val targetSize: Size?) {
    /** Set by the camera this use case is bound to; null while unbound. */
    @Volatile internal var stillSource: (() -> ImageProxy?)? = null

    val resolutionInfo: ResolutionInfo?
        get() = stillSource?.invoke()?.use { ResolutionInfo(Size(it.width, it.height), it.cropRect, 0) }

    fun takePicture(executor: Executor, callback: OnImageCapturedCallback) {
        val source = stillSource
        executor.execute {
            val still = source?.invoke()
            if (still != null) {
                callback.onCaptureSuccess(still)
            } else {
                callback.onError(ImageCaptureException(ERROR_CAPTURE_FAILED, "No frame from the camera", null))
            }
        }
    }

    abstract class OnImageCapturedCallback {
        open fun onCaptureSuccess(image: ImageProxy) = image.close()
        open fun onError(exception: ImageCaptureException) {}
    }

    class Builder : ExtendableBuilder<ImageCapture> {
        private val config = MutableOptionsBundle.create()
        private var resolutionSelector: ResolutionSelector? = null

        fun setCaptureMode(mode: Int) = this
        fun setResolutionSelector(selector: ResolutionSelector) = apply { resolutionSelector = selector }
        fun setTargetRotation(rotation: Int) = this
        override fun getMutableConfig(): MutableConfig = config
        override fun build() = ImageCapture(resolutionSelector?.resolutionStrategy?.boundSize)
    }

    companion object {
        const val CAPTURE_MODE_MAXIMIZE_QUALITY = 0
        const val ERROR_CAPTURE_FAILED = 2
    }
}
