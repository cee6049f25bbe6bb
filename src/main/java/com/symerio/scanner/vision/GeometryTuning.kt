/*
 * Holds one photo's geometry, exposure and shadow tuning values and serializes them into a single
 * compact JSON object. The two string fields pass through jsonString, and the numeric fields are
 * written with fixed-precision format specifiers in declaration order.
 */
package com.symerio.scanner.vision

/**
 * 单张照片的几何相关调参（含曝光 / 阴影参数）。
 * [toJson] 输出紧凑的 JSON 字符串。
 */
data class GeometryTuning(
    val exposure: String,
    val shadow: String,
    val edgeSearchScale: Double,
    val edgeShiftScale: Double,
    val houghCannyScale: Double,
    val houghThresholdScale: Double,
    val houghMinLineScale: Double,
    val cropWhiteThreshold: Double,
    val cropSafetyWhiteThreshold: Double,
    val cropMarginRatio: Double,
    val minContentRetainedRatio: Double,
    val dewarpCurvatureThreshold: Double,
    val dewarpBookCurvatureThreshold: Double,
) {
    /**
     * Locale.US keeps the decimal separator a period whatever the device locale. Precision differs
     * per field and rounds: a cropWhiteThreshold of 245.67 is written as 245.7, and a
     * cropMarginRatio of 0.02 as 0.0200.
     */
    fun toJson(): String = String.format(
        java.util.Locale.US,
        "{\"exposure\":%s,\"shadow\":%s,\"edgeSearchScale\":%.3f,\"edgeShiftScale\":%.3f," +
            "\"houghCannyScale\":%.3f,\"houghThresholdScale\":%.3f,\"houghMinLineScale\":%.3f," +
            "\"cropWhiteThreshold\":%.1f,\"cropSafetyWhiteThreshold\":%.1f,\"cropMarginRatio\":%.4f," +
            "\"minContentRetainedRatio\":%.4f,\"dewarpCurvatureThreshold\":%.5f," +
            "\"dewarpBookCurvatureThreshold\":%.5f}",
        jsonString(exposure),
        jsonString(shadow),
        edgeSearchScale,
        edgeShiftScale,
        houghCannyScale,
        houghThresholdScale,
        houghMinLineScale,
        cropWhiteThreshold,
        cropSafetyWhiteThreshold,
        cropMarginRatio,
        minContentRetainedRatio,
        dewarpCurvatureThreshold,
        dewarpBookCurvatureThreshold,
    )
}
