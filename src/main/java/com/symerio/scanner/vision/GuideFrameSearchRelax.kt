/*
 * Maps a relax level to a fixed Profile of thresholds for locating the guide frame in real time.
 * Each higher level lowers or keeps the ML confidence, area-ratio and rectangularity floors, and
 * from level 2 the brightness check is also skipped.
 */
package com.symerio.scanner.vision

/**
 * 按级别（0..[MAX_LEVEL]）逐级放宽引导框实时定位条件。
 */
object GuideFrameSearchRelax {
    const val MAX_LEVEL = 3

    /**
     * skipCenterOffset is true in every profile, so only the other four fields vary by level.
     */
    data class Profile(
        val minMlConfidence: Float,
        val skipCenterOffset: Boolean,
        val skipBrightness: Boolean,
        val minPlausibleAreaRatio: Double,
        val minRectangularity: Double,
    )

    fun profile(level: Int): Profile {
        /**
         * Out-of-range levels are clamped, so -1 gives the level 0 profile and 7 falls to the else
         * branch as level 3.
         */
        return when (level.coerceIn(0, MAX_LEVEL)) {
            0 -> Profile(
                minMlConfidence = 0.32f,
                skipCenterOffset = true,
                skipBrightness = false,
                minPlausibleAreaRatio = 0.07,
                minRectangularity = 0.70,
            )
            1 -> Profile(
                minMlConfidence = 0.28f,
                skipCenterOffset = true,
                skipBrightness = false,
                minPlausibleAreaRatio = 0.05,
                minRectangularity = 0.65,
            )
            2 -> Profile(
                minMlConfidence = 0.22f,
                skipCenterOffset = true,
                skipBrightness = true,
                minPlausibleAreaRatio = 0.05,
                minRectangularity = 0.65,
            )
            else -> Profile(
                minMlConfidence = 0.18f,
                skipCenterOffset = true,
                skipBrightness = true,
                minPlausibleAreaRatio = 0.05,
                minRectangularity = 0.60,
            )
        }
    }
}
