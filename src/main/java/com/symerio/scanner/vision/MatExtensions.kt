/*
 * Releases an OpenCV Mat's native memory only when the Mat is non-empty.
 */
package com.symerio.scanner.vision

import org.opencv.core.Mat

object MatExtensions {
    fun Mat.releaseSafely() {
        if (!this.empty()) this.release()
    }
}
