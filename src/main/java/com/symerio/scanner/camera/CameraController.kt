/*
 * Binds a back-camera preview, a YUV analysis stream and a quality-first still capture under one
 * 4:3 viewport, with continuous autofocus and auto exposure. It then serves still captures as a
 * suspend call, plus torch and tap/guide focus requests. The bound camera, provider and capture
 * use case are held in fields that bindCamera fills and unbind clears. Any other call made before
 * binding or after unbind does nothing or returns null. Focus results pass through a generation
 * counter so only the newest request gets logged.
 */
package com.symerio.scanner.camera

import android.content.Context
import android.hardware.camera2.CaptureRequest
import android.util.Log
import android.util.Rational
import android.util.Size
import android.view.MotionEvent
import androidx.camera.camera2.interop.Camera2CameraControl
import androidx.camera.camera2.interop.Camera2Interop
import androidx.camera.camera2.interop.CaptureRequestOptions
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.UseCaseGroup
import androidx.camera.core.ViewPort
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.symerio.scanner.util.ScanBreadcrumb
import com.symerio.scanner.vision.ImageUtils
import com.symerio.scanner.vision.ScanSessionLog
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import org.opencv.core.Mat

class CameraController(private val context: Context) {

    private var cameraProvider: ProcessCameraProvider? = null
    private var boundCamera: Camera? = null
    private var imageCapture: ImageCapture? = null
    /**
     * Analysis frames and still decoding run on separate single-thread executors, so decoding a
     * still never waits behind queued analysis work.
     */
    private val analysisExecutor = Executors.newSingleThreadExecutor()
    private val stillExecutor = Executors.newSingleThreadExecutor()

    suspend fun bindCamera(
        lifecycleOwner: LifecycleOwner,
        previewView: PreviewView,
        onFrame: (ImageProxy) -> Unit
    ) {
        ScanSessionLog.cameraBindStart()
        cameraProvider = obtainCameraProvider()
        // Clearing earlier bindings first keeps repeated bindCamera calls from stacking use cases.
        // Nulling imageCapture means hasStillCapture stays false unless the capture bind below
        // succeeds.
        cameraProvider!!.unbindAll()
        imageCapture = null

        val display = previewView.display
        // The display is null while the view is detached, so rotation falls back to 0 degrees.
        val rotation = display?.rotation ?: android.view.Surface.ROTATION_0

        val previewSize = CameraResolution.previewSize(context)
        val analysisSize = CameraResolution.analysisSize(context)
        val stillSize = CameraResolution.stillSize(context)

        val previewBuilder = Preview.Builder()
            .setResolutionSelector(resolutionSelector(previewSize))
            .setTargetRotation(rotation)
        enableContinuousAutofocus(previewBuilder)
        val preview = previewBuilder.build().also {
            it.setSurfaceProvider(previewView.surfaceProvider)
        }

        val analysisBuilder = ImageAnalysis.Builder()
            .setResolutionSelector(resolutionSelector(analysisSize))
            .setTargetRotation(rotation)
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888)
        enableContinuousAutofocus(analysisBuilder)
        val imageAnalysis = analysisBuilder.build().also {
            it.setAnalyzer(analysisExecutor) { image -> onFrame(image) }
        }

        val captureBuilder = ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
            .setResolutionSelector(cappedStillResolutionSelector(stillSize))
            .setTargetRotation(rotation)
        enableContinuousAutofocus(captureBuilder)
        val capture = captureBuilder.build()

        // Every use case in the group shares this 4:3 FIT viewport, so preview, analysis and still
        // cover the same field of view.
        val viewPort = ViewPort.Builder(Rational(4, 3), rotation)
            .setScaleType(ViewPort.FIT)
            .build()

        // Binding all three use cases can fail on some devices. In that case the camera is rebound
        // without still capture. imageCapture is set only inside also, after a successful bind.
        val camera = try {
            val useCaseGroup = UseCaseGroup.Builder()
                .setViewPort(viewPort)
                .addUseCase(preview)
                .addUseCase(imageAnalysis)
                .addUseCase(capture)
                .build()
            cameraProvider!!.bindToLifecycle(
                lifecycleOwner,
                CameraSelector.DEFAULT_BACK_CAMERA,
                useCaseGroup
            ).also { imageCapture = capture }
        } catch (e: Exception) {
            Log.w(TAG, "Bind with ImageCapture failed, falling back to preview+analysis", e)
            imageCapture = null
            val fallbackGroup = UseCaseGroup.Builder()
                .setViewPort(viewPort)
                .addUseCase(preview)
                .addUseCase(imageAnalysis)
                .build()
            cameraProvider!!.bindToLifecycle(
                lifecycleOwner,
                CameraSelector.DEFAULT_BACK_CAMERA,
                fallbackGroup
            )
        }

        boundCamera = camera
        // The session-level AF/AE options are applied after binding, on top of the per-builder
        // options set earlier.
        val afApplied = applySessionAutofocus(camera)
        ScanSessionLog.autofocusSession(afApplied)
        ScanSessionLog.cameraBound(
            previewSize,
            analysisSize,
            rotation,
            previewView.implementationMode.name
        )
        Log.i(
            TAG,
            "stillCapture=${imageCapture != null} target=${stillSize.width}x${stillSize.height}"
        )
        // Breadcrumb recording is wrapped so a failure there cannot abort an otherwise successful
        // bind.
        runCatching {
            imageCapture?.resolutionInfo?.resolution?.let { res ->
                ScanBreadcrumb.recordStillSize(context, res.width, res.height)
            }
            ScanBreadcrumb.markStage(context, ScanBreadcrumb.STAGE_SCANNER_OPEN)
        }

        // The touch listener is attached only after the camera is bound, so taps resolve against
        // boundCamera.
        attachTapToFocus(previewView)
    }

    /**
     * Returns null when no capture is bound, when capture or decode fails, or when no callback
     * arrives within 12 seconds.
     */
    suspend fun takeStillUprightMat(): Mat? {
        val capture = imageCapture ?: return null
        // Cancellable, so the timeout ends a capture whose callback never comes.
        return withTimeoutOrNull(STILL_CAPTURE_TIMEOUT_MS) {
            suspendCancellableCoroutine { cont ->
                capture.takePicture(stillExecutor, object : ImageCapture.OnImageCapturedCallback() {
                    override fun onCaptureSuccess(image: ImageProxy) {
                        try {
                            Log.i(
                                TAG,
                                "still raw format=${image.format} planes=${image.planes.size} " +
                                    "${image.width}x${image.height} rot=${image.imageInfo.rotationDegrees}"
                            )
                            ScanBreadcrumb.recordStillSize(context, image.width, image.height)
                            // The image is converted while it is still open. The finally block
                            // closes it only after conversion, on both the success and the failure
                            // path.
                            val mat = ImageUtils.imageProxyToMat(image)
                            Log.i(TAG, "still decoded mat=${mat.cols()}x${mat.rows()}")
                            // Each resume is wrapped so a resume that fails, for example after the
                            // timeout cancelled the coroutine, does not throw out of the camera
                            // callback.
                            runCatching { cont.resume(mat) }
                        } catch (t: Throwable) {
                            Log.w(
                                TAG,
                                "still decode failed format=${image.format} planes=${image.planes.size}",
                                t
                            )
                            runCatching { cont.resume(null) }
                        } finally {
                            image.close()
                        }
                    }

                    override fun onError(exception: ImageCaptureException) {
                        Log.w(TAG, "still capture failed: ${exception.message}", exception)
                        runCatching { cont.resume(null) }
                    }
                })
            }
        }
    }

    /**
     * True only when the three-use-case bind succeeded. After a fallback bind or unbind it is
     * false.
     */
    fun hasStillCapture(): Boolean = imageCapture != null

    fun setTorchEnabled(enabled: Boolean) {
        // Does nothing when no camera is bound, but the torch state is still logged.
        boundCamera?.cameraControl?.enableTorch(enabled)
        ScanSessionLog.torch(enabled)
    }

    fun focusGuideCenter(previewView: PreviewView) {
        ScanSessionLog.focus("guide", GUIDE_CENTER_X, GUIDE_CENTER_Y)
        // Focuses on the guide point at 50% of the width and 48% of the height, after the same
        // 0.05..0.95 clamp as any normalized request.
        focusAtNormalized(
            previewView,
            GUIDE_CENTER_X,
            GUIDE_CENTER_Y,
            source = "guide"
        )
    }

    fun focusAtViewPixels(
        previewView: PreviewView,
        xPx: Float,
        yPx: Float,
        resetMetering: Boolean = true,
        source: String = "tap"
    ) {
        val camera = boundCamera ?: run {
            ScanSessionLog.focusSkipped("no_camera")
            return
        }
        // A view that has not been laid out reports 0x0, and metering points cannot be mapped onto
        // it.
        if (previewView.width <= 0 || previewView.height <= 0) {
            ScanSessionLog.focusSkipped("preview_zero", "${previewView.width}x${previewView.height}")
            return
        }

        // Coordinates are clamped to the view, e.g. a touch at x=-3 on a 1080-wide view becomes 0.
        val clampedX = xPx.coerceIn(0f, previewView.width.toFloat())
        val clampedY = yPx.coerceIn(0f, previewView.height.toFloat())
        ScanSessionLog.focusRequest(
            source,
            clampedX,
            clampedY,
            previewView.width,
            previewView.height,
            resetMetering
        )

        val factory = previewView.meteringPointFactory
        val point = factory.createPoint(clampedX, clampedY)
        val control = camera.cameraControl
        // Each request takes a new generation number. The listener below compares its own number
        // against the current one.
        val generation = ++focusGeneration
        if (resetMetering) {
            // Cancelling first drops any running focus/metering action before the new one starts.
            control.cancelFocusAndMetering()
        }
        val action = FocusMeteringAction.Builder(
            point,
            FocusMeteringAction.FLAG_AF or
                FocusMeteringAction.FLAG_AE
        )
            .setAutoCancelDuration(5, TimeUnit.SECONDS)
            .build()

        val future = control.startFocusAndMetering(action)
        future.addListener(
            {
                // Ignore results of focus requests superseded by a newer one.
                if (generation != focusGeneration) return@addListener
                // A failed or cancelled future is captured here rather than thrown, and its
                // message goes into the log with isFocusSuccessful reported as false.
                val outcome = runCatching { future.get() }
                val result = outcome.getOrNull()
                ScanSessionLog.focusResult(
                    source,
                    clampedX,
                    clampedY,
                    result?.isFocusSuccessful == true,
                    outcome.exceptionOrNull()?.message
                )
            },
            ContextCompat.getMainExecutor(context)
        )
    }

    fun focusAtNormalized(
        previewView: PreviewView,
        normalizedX: Float,
        normalizedY: Float,
        resetMetering: Boolean = true,
        source: String = "normalized"
    ) {
        if (previewView.width <= 0 || previewView.height <= 0) {
            ScanSessionLog.focusSkipped("preview_zero", "normalized")
            return
        }
        // The clamp keeps the point away from the edges, e.g. 1.0 on a 1080-wide view becomes 0.95
        // × 1080 = 1026 px.
        val x = normalizedX.coerceIn(0.05f, 0.95f)
        val y = normalizedY.coerceIn(0.05f, 0.95f)
        focusAtViewPixels(
            previewView,
            x * previewView.width,
            y * previewView.height,
            resetMetering = resetMetering,
            source = source
        )
    }

    private fun attachTapToFocus(previewView: PreviewView) {
        previewView.setOnTouchListener { _, event ->
            if (event.actionMasked == MotionEvent.ACTION_UP) {
                ScanSessionLog.focus("preview_touch", event.x, event.y)
                focusAtViewPixels(previewView, event.x, event.y, source = "preview_touch")
                true
            } else {
                false
            }
        }
    }

    /**
     * Written for each focus request and read in the result listener to drop outdated results.
     */
    private var focusGeneration = 0

    /**
     * Overloaded per builder type, because Camera2Interop.Extender is built from each concrete
     * builder.
     */
    private fun enableContinuousAutofocus(builder: Preview.Builder) {
        applyAutofocusExtender(Camera2Interop.Extender(builder))
    }

    private fun enableContinuousAutofocus(builder: ImageAnalysis.Builder) {
        applyAutofocusExtender(Camera2Interop.Extender(builder))
    }

    private fun enableContinuousAutofocus(builder: ImageCapture.Builder) {
        applyAutofocusExtender(Camera2Interop.Extender(builder))
    }

    /**
     * Sets continuous-picture AF and automatic exposure as Camera2 capture request options for one
     * use case.
     */
    private fun applyAutofocusExtender(extender: Camera2Interop.Extender<*>) {
        extender.setCaptureRequestOption(
            CaptureRequest.CONTROL_AF_MODE,
            CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
        )
        extender.setCaptureRequestOption(
            CaptureRequest.CONTROL_AE_MODE,
            CaptureRequest.CONTROL_AE_MODE_ON
        )
    }

    /**
     * Returns whether the session-wide options were accepted, and logs the failure reason when
     * they were not.
     */
    private fun applySessionAutofocus(camera: Camera): Boolean =
        try {
            Camera2CameraControl.from(camera.cameraControl).setCaptureRequestOptions(
                CaptureRequestOptions.Builder()
                    .setCaptureRequestOption(
                        CaptureRequest.CONTROL_AF_MODE,
                        CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
                    )
                    .setCaptureRequestOption(
                        CaptureRequest.CONTROL_AE_MODE,
                        CaptureRequest.CONTROL_AE_MODE_ON
                    )
                    .build()
            )
            true
        } catch (e: Exception) {
            Log.w(TAG, "Session AF options failed", e)
            ScanSessionLog.autofocusSession(false, e.message ?: "unknown")
            false
        }

    /**
     * Afterwards, focus calls skip with "no_camera", takeStillUprightMat returns null and
     * hasStillCapture is false. bindCamera can bind again.
     */
    fun unbind() {
        cameraProvider?.unbindAll()
        cameraProvider = null
        boundCamera = null
        imageCapture = null
    }

    /**
     * Call this last: the executors are fields created once, so a bind after shutdown would use
     * executors that are already shut down.
     */
    fun shutdown() {
        unbind()
        analysisExecutor.shutdown()
        stillExecutor.shutdown()
    }

    /**
     * Prefers the size closest to the target, trying smaller sizes before larger ones.
     */
    private fun resolutionSelector(target: Size): ResolutionSelector =
        ResolutionSelector.Builder()
            .setResolutionStrategy(
                ResolutionStrategy(
                    target,
                    ResolutionStrategy.FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER
                )
            )
            .build()

    /**
     * Keeps only sizes whose area is at most the target's area, largest first. For a 4000x3000
     * target (12,000,000), 4032x3024 (12,192,768) is dropped and 3264x2448 is tried first. If
     * every size is larger, only the smallest one remains, e.g. [1280x720] for a 640x480 target.
     */
    private fun cappedStillResolutionSelector(target: Size): ResolutionSelector {
        val targetArea = target.width.toLong() * target.height.toLong()
        return ResolutionSelector.Builder()
            .setResolutionStrategy(
                ResolutionStrategy(
                    target,
                    ResolutionStrategy.FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER
                )
            )
            .setResolutionFilter { sizes, _ ->
                val capped = sizes.filter { size ->
                    size.width.toLong() * size.height.toLong() <= targetArea
                }
                val pool = capped.ifEmpty {
                    sizes.sortedBy { it.width.toLong() * it.height.toLong() }.take(1)
                }
                pool.sortedByDescending { it.width.toLong() * it.height.toLong() }.toMutableList()
            }
            .build()
    }

    /**
     * Suspends until the provider future completes, then resumes on the main executor with its
     * result.
     */
    private suspend fun obtainCameraProvider(): ProcessCameraProvider = suspendCoroutine { cont ->
        val future = ProcessCameraProvider.getInstance(context)
        future.addListener(
            { cont.resume(future.get()) },
            ContextCompat.getMainExecutor(context)
        )
    }

    companion object {
        private const val TAG = "CameraController"

        const val GUIDE_CENTER_X = 0.50f
        /**
         * The guide center sits slightly above the vertical middle of the preview.
         */
        const val GUIDE_CENTER_Y = 0.48f
        /**
         * Upper bound on one still capture, including the decode inside the callback.
         */
        private const val STILL_CAPTURE_TIMEOUT_MS = 12_000L
    }
}
