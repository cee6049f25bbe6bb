/*
 * Captures one frame's detection state as an immutable value and renders it as a single-line JSON
 * object for logging. Every field has a default, so callers can set only what they measured;
 * timestamp takes the wall-clock time when the instance is built, not when toJson runs.
 */
package com.symerio.scanner.vision

/** 单帧检测上下文 */
data class DetectionContext(
    val timestamp: Long = System.currentTimeMillis(),
    val frameIndex: Int = 0,
    val confidence: Float = 0f,
    val detectSource: String = "unknown",
    val isPlausible: Boolean = false,
    val cornerVelocity: Float = 0f,
    val acceleration: Float = 0f,
    val interiorCv: Float = 0.5f,
    val edgeContrast: Float = 1f,
    val brightnessRatio: Float = 1f,
    val stableFrames: Int = 0,
    val consecutiveDetections: Int = 0,
    val consecutiveMisses: Int = 0,
    val recentJumps: Int = 0,
    /** 边缘精修是否成功 */
    val edgeRefineSuccess: Boolean = false,
    /** 精修移动量 */
    val edgeRefineShift: Float = 0f
) {
    /** 序列化成单行 JSON 对象 */
    fun toJson(): String = buildString {
        // Fields are written in a fixed order under short keys, and numbers and booleans use
        // Kotlin's default toString, so 0.42f is written as 0.42 and true needs no quotes.
        append('{')
        append("\"ts\":").append(timestamp).append(",")
        append("\"frame\":").append(frameIndex).append(",")
        append("\"conf\":").append(confidence).append(",")
        append("\"src\":\"").append(escapeJson(detectSource)).append("\",")
        append("\"plausible\":").append(isPlausible).append(",")
        append("\"vel\":").append(cornerVelocity).append(",")
        append("\"accel\":").append(acceleration).append(",")
        append("\"cv\":").append(interiorCv).append(",")
        append("\"edge\":").append(edgeContrast).append(",")
        append("\"bright\":").append(brightnessRatio).append(",")
        append("\"stable\":").append(stableFrames).append(",")
        append("\"detects\":").append(consecutiveDetections).append(",")
        append("\"misses\":").append(consecutiveMisses).append(",")
        append("\"jumps\":").append(recentJumps).append(",")
        append("\"refine_ok\":").append(edgeRefineSuccess).append(",")
        append("\"refine_shift\":").append(edgeRefineShift)
        append('}')
    }

    /**
     * Backslashes are replaced first: the input a"b becomes a\"b, whereas escaping the quote first
     * would let the backslash pass turn it into a\\"b, which leaves the quote unescaped.
     */
    private fun escapeJson(s: String): String =
        s.replace("\\", "\\\\").replace("\"", "\\\"")
         .replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t")
}
