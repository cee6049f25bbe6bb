package com.symerio.scanner.vision

/**
 * 与估算/矫正链路相关的阈值。
 */
object StraightenConfig {
    /** 偏斜估算上限（度） */
    const val MAX_DESKEW_ANGLE_DEG: Double = 15.0
    /** 偏斜角下限（度），低于此值不做矫正 */
    const val MIN_DESKEW_ANGLE_DEG: Double = 0.4

    /** 偏斜估算所需最少行块数 */
    const val DESKEW_MIN_LINE_BLOCKS: Int = 3

    /** 展平 remap 用图长边上限（像素） */
    const val DEWARP_MAX_LONG_EDGE: Int = 2048
    /** 单次展平相对图心允许的最大平移比例 */
    const val DEWARP_MAX_SHIFT_RATIO: Double = 0.08
    /** 图级曲率低于此值时不做图级 remap */
    const val DEWARP_MIN_LINE_CURVATURE: Double = 0.006
    /** 文字行数不足此阈值时不做展平 */
    const val DEWARP_MIN_TEXT_LINES: Int = 4

    // ── 书本场景展平 ──
    /** 总开关：书本场景展平模块是否启用。默认打开。 */
    const val BOOK_SCENE_ENABLE_DEWARP: Boolean = true
    /** 书本场景展平：图级曲率阈值（比通用阈值宽松）。 */
    const val DEWARP_BOOK_MIN_LINE_CURVATURE: Double = 0.003
}
