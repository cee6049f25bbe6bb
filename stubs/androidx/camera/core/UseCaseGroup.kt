// Stand-in for CameraX's UseCaseGroup (androidx.camera:camera-core): holds the stand-in use cases that
// ProcessCameraProvider.kt binds to its stand-in camera.
package androidx.camera.core

class UseCaseGroup private constructor(val viewPort: ViewPort?, val useCases: List<Any>) {
    class Builder {
        private var viewPort: ViewPort? = null
        private val useCases = mutableListOf<Any>()

        fun setViewPort(viewPort: ViewPort) = apply { this.viewPort = viewPort }
        fun addUseCase(useCase: Any) = apply { useCases += useCase }
        fun build() = UseCaseGroup(viewPort, useCases.toList())
    }
}
