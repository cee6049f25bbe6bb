// Stand-in for CameraX's ImageAnalysis use case (androidx.camera:camera-core), whose frames come from the
// camera device: the stand-in camera (ProcessCameraProvider.kt) hands its analyzer the frames it films.
package androidx.camera.core

import android.util.Size
import androidx.camera.core.impl.MutableConfig
import androidx.camera.core.impl.MutableOptionsBundle
import androidx.camera.core.resolutionselector.ResolutionSelector
import java.util.concurrent.Executor

class ImageAnalysis private constructor(internal val targetSize: Size?) {
    @Volatile internal var executor: Executor? = null
    @Volatile internal var analyzer: Analyzer? = null

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    // The stand-in camera films upright YUV_420_888 frames and keeps only the latest, whatever is asked.
    class Builder : ExtendableBuilder<ImageAnalysis> {
        private val config = MutableOptionsBundle.create()
        private var resolutionSelector: ResolutionSelector? = null

        fun setResolutionSelector(selector: ResolutionSelector) = apply { resolutionSelector = selector }
        fun setTargetRotation(rotation: Int) = this
        fun setBackpressureStrategy(strategy: Int) = this
        fun setOutputImageFormat(format: Int) = this
        override fun getMutableConfig(): MutableConfig = config
        override fun build() = ImageAnalysis(resolutionSelector?.resolutionStrategy?.boundSize)
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
        const val OUTPUT_IMAGE_FORMAT_YUV_420_888 = 1
    }
}
