/*
 * Holds the shared One Euro filter parameters: minimum cutoff and speed coefficient beta.
 */
package com.symerio.scanner.vision

/**
 * 共享平滑参数（One Euro 滤波）。
 */
object SmoothingConfig {
    const val ONE_EURO_MIN_CUTOFF = 0.85f
    const val ONE_EURO_BETA = 0.012f
}
