// Stand-in for CameraX's UseCaseGroup (androidx.camera:camera-core): holds the stand-in use cases that
// ProcessCameraProvider.kt binds to its stand-in camera.
package androidx.camera.core

class UseCaseGroup private constructor(val useCases: List<Any>) {
    class Builder {
        private val useCases = mutableListOf<Any>()

        // The stand-in camera films the whole photo: the viewport's crop is not applied.
        fun setViewPort(viewPort: ViewPort) = this
        fun addUseCase(useCase: Any) = apply { useCases += useCase }
        fun build() = UseCaseGroup(useCases.toList())
    }
}
