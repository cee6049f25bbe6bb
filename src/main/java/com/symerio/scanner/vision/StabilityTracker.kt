/*
 * Counts per-frame detection outcomes so a caller can judge whether detection has settled; update
 * is called once per frame, and reset starts over.
 */
package com.symerio.scanner.vision

/**
 * 帧稳定追踪器：跟踪连续检测/丢失状态。
 */
class StabilityTracker {

    /** 连续多少帧检测成功 */
    var consecutiveDetections = 0
        private set

    /** 连续多少帧检测丢失 */
    var consecutiveMisses = 0
        private set

    /** 当前稳定帧计数 */
    var stableFrames = 0
        private set

    /** 跳变计数（跳变时递增，否则递减至 0） */
    var recentJumps = 0
        private set

    /** 更新 tracker 状态 */
    fun update(detected: Boolean, isStable: Boolean = false, hadJump: Boolean = false) {
        if (detected) {
            consecutiveDetections++
            consecutiveMisses = 0
            // A stable detection adds 1, an unstable one subtracts 1, and a miss subtracts 2,
            // never going below 0; for example, 5 followed by a miss gives 3.
            if (isStable) stableFrames++ else stableFrames = maxOf(0, stableFrames - 1)
        } else {
            consecutiveMisses++
            consecutiveDetections = 0
            stableFrames = maxOf(0, stableFrames - 2)
        }
        // Jumps decay by one on each frame without a jump, so a burst fades after as many quiet
        // frames.
        if (hadJump) recentJumps++ else recentJumps = maxOf(0, recentJumps - 1)
    }

    fun reset() {
        consecutiveDetections = 0
        consecutiveMisses = 0
        stableFrames = 0
        recentJumps = 0
    }

    /** 获取当前状态摘要 */
    fun getStateSummary(): String =
        "stable=$stableFrames, detects=$consecutiveDetections, misses=$consecutiveMisses, jumps=$recentJumps"
}
