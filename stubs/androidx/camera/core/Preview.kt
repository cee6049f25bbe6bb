// Stand-in for CameraX's Preview use case (androidx.camera:camera-core): the stand-in camera
// (ProcessCameraProvider.kt) streams no surface, so the PreviewView it is given stays empty.
package androidx.camera.core

import androidx.camera.core.impl.MutableConfig
import androidx.camera.core.impl.MutableOptionsBundle
import androidx.camera.core.resolutionselector.ResolutionSelector

class Preview private constructor() {
    fun setSurfaceProvider(provider: SurfaceProvider?) {}

    fun interface SurfaceProvider {
        fun onSurfaceRequested(request: SurfaceRequest)
    }

    class Builder : ExtendableBuilder<Preview> {
        private val config = MutableOptionsBundle.create()

        fun setResolutionSelector(selector: ResolutionSelector) = this
        fun setTargetRotation(rotation: Int) = this
        override fun getMutableConfig(): MutableConfig = config
        override fun build() = Preview()
    }
}
