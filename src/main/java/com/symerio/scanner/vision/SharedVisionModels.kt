/*
 * Holds the shared segmentation and quad-detector models behind a reference count; acquire
 * currently leaves all three null. Each acquire raises the count under this object's monitor and
 * returns a Holder whose release lowers it once. The last release closes and clears the models.
 * release takes inferLock, then ortLock, then this monitor, so it waits for any caller holding
 * either lock.
 */
package com.symerio.scanner.vision

import android.content.Context
import android.util.Log

object SharedVisionModels {

    private const val TAG = "SharedVisionModels"

    @Volatile private var refCount: Int = 0
    // CS 模式下不再使用 LiteRT/ORT 模型
    @Volatile var previewSeg: TfliteDocumentSegmentation? = null
        private set
    @Volatile var fullSeg: TfliteDocumentSegmentation? = null
        private set
    @Volatile var docQuadDetector: OrtDocumentQuadDetector? = null
        private set

    // 避免与 [release] 并发（二者均需先于 synchronized(this) 获取）
    val inferLock = Any()
    val ortLock = Any()

    class Holder {
        @Volatile private var released: Boolean = false

        fun release() {
            // A second release on the same Holder returns here and does not lower the shared count
            // again.
            if (released) return
            released = true
            SharedVisionModels.release()
        }
    }

    fun acquire(@Suppress("UNUSED_PARAMETER") context: Context): Holder = synchronized(this) {
        // Only the first acquirer resets the fields; later acquirers just raise the count.
        if (refCount == 0) {
            // CS 模式：不加载任何 TFLite/ORT 模型
            previewSeg = null
            fullSeg = null
            docQuadDetector = null
            Log.i(TAG, "CS-only mode: TFLite/ORT models disabled")
        }
        refCount += 1
        Holder()
    }

    private fun release() {
        synchronized(inferLock) {
            synchronized(ortLock) {
                synchronized(this) {
                    // Releasing more times than acquiring stops here instead of driving the count
                    // negative.
                    if (refCount <= 0) return
                    refCount -= 1
                    if (refCount > 0) return
                    previewSeg?.close()
                    // When both fields hold the same instance, it is closed only once.
                    if (fullSeg != previewSeg) fullSeg?.close()
                    docQuadDetector?.close()
                    previewSeg = null
                    fullSeg = null
                    docQuadDetector = null
                    Log.i(TAG, "models released")
                }
            }
        }
    }
}
