/*
 * Holds the detection tuning values as compile-time constants in one object, grouped by stage:
 * stream and output resolutions, inference timing, confidence and stability thresholds,
 * plausibility checks, smoothing and tracking. Each is a const val, so its value is inlined into
 * every caller at compile time, and a change only takes effect once the dependent code is rebuilt.
 * Some ratios are Double and others Float, so the type a caller works with follows the literal
 * chosen here.
 */
package com.symerio.scanner.vision

/**
 * 检测引擎调参配置。
 * 所有阈值/参数集中管理。
 */
object DetectionConfig {

    // === 分析分辨率 ===
    // 预览分析宽度：用于实时检测
    const val PREVIEW_INFERENCE_WIDTH = 320

    // === CameraX 分析流分辨率 ===
    const val ANALYSIS_STREAM_WIDTH = 960
    /**
     * All three width and height pairs in this object (960×720, 1280×960, 2048×1536) share a 4:3
     * aspect ratio, so changing one pair alone breaks that match.
     */
    const val ANALYSIS_STREAM_HEIGHT = 720
    // 后处理缩放前的检测分析宽度
    const val ANALYSIS_WIDTH = 640
    // === 预览显示分辨率 (供 UI / 逻辑使用) ===
    const val PREVIEW_WIDTH = 1280
    const val PREVIEW_HEIGHT = 960

    // === 拍照输出分辨率 ===
    // 后处理结果的长边上限。
    const val OUTPUT_MAX_LONG_EDGE = 2048

    // === 标准拍摄分辨率 ===
    const val STILL_CAPTURE_WIDTH = 2048
    /**
     * The still width equals OUTPUT_MAX_LONG_EDGE at 2048, so a landscape still already sits
     * exactly at the output long-edge limit.
     */
    const val STILL_CAPTURE_HEIGHT = 1536

    // === JPEG 压缩质量 ===
    const val JPEG_QUALITY = 98

    // === 多候选转正加速 ===
    // 预览快路径使用的最小推理宽度。
    const val MIN_PREVIEW_INFERENCE_WIDTH = 192

    // === 推理自适应节流 ===
    const val INFERENCE_TARGET_MS = 300L      // 目标推理时间（ms）
    /**
     * These keep FAST (270) below TARGET (300) below SLOW (360), a 30 ms band under the target and
     * 60 ms above it; keep that order when changing any one of them.
     */
    const val INFERENCE_FAST_MS = 270L        // 快速路径阈值
    const val INFERENCE_SLOW_MS = 360L        // 慢速路径阈值

    // === 自动拍照预评估 ===
    const val AUTO_QUALITY_SAMPLE_MS = 400L
    const val AUTO_QUALITY_MAX_AGE_MS = 900L
    /**
     * The ready streak (2) is one shorter than the fail streak (3).
     */
    const val AUTO_READY_STREAK = 2
    const val AUTO_READY_FAIL_STREAK = 3

    // === 检测提示延迟 ===
    const val DETECTION_HINT_DELAY_MS = 2000L

    // === 边缘检测参数 ===

    // 角点移动阈值（占比）
    const val CORNER_MOVE_THRESHOLD = 0.10f

    // === ROI兜底检测参数 ===
    const val ROI_FALLBACK_MARGIN_RATIO = 0.14  // ROI边界留白比例 (14%边距)
    const val GUIDE_ROI_MIN_EDGE_PX = 64  // GuideFrame ROI 单边最小像素（原分辨率空间）
    const val MIN_AREA_RATIO = 0.1
    const val MAX_AREA_RATIO = 0.995f

    // === 指引框辅助参数 ===
    /** 假设文档位于指引框内 */
    const val ASSUME_DOCUMENT_IN_GUIDE = true
    /**
     * The assumed confidence of 0.36 lies above MIN_STABLE_CONFIDENCE (0.35) but below
     * MIN_CONFIDENCE (0.42), and the placeholder value of 0.01 is below every confidence threshold
     * in this object.
     */
    const val GUIDE_ASSUMED_CONFIDENCE = 0.36f
    const val GUIDE_ASSUMPTION_REFINE_MAX_SHIFT = 0.12f
    const val GUIDE_PLACEHOLDER_CONFIDENCE = 0.01f
    const val GUIDE_RELAX_MISS_THRESHOLD = 4
    const val PLAUSIBLE_BRIGHTNESS_MIN_BACKGROUND_RATIO = 0.05

    // === ML 置信度参数 ===
    const val MIN_CONFIDENCE = 0.42f  // Posted detection threshold
    const val MIN_STABLE_CONFIDENCE = 0.35f  // Stability threshold
    const val MIN_BOUNDARY_ALIGNMENT = 0.15f

    const val MIN_ML_CONFIDENCE = 0.32f
    const val ML_LOW_CONFIDENCE_FALLBACK = 0.4f         // ML 低置信度回退阈值

    // === 实时显示时间参数 ===
    const val STABLE_DISPLAY_HOLD_MS = 900L        // 稳定框保持时长
    const val OVERLAY_GRACE_MS = 900L             // 叠加层宽限期

    // === 稳定帧数参数 ===
    const val STABLE_FRAME_COUNT = 2
    const val STABLE_RELEASE_FRAME_COUNT = 4
    const val LOCK_RELOCK_FRAMES = 4

    // === 跳变阈值参数 ===
    const val LOCK_JUMP_THRESHOLD = 0.14f
    const val CORNER_FUSION_BUFFER_SIZE = 5

    // === 自动拍摄参数 ===
    /** 是否启用自动拍摄 */
    const val AUTO_CAPTURE_ENABLED = false
    /** 自动抓拍冷却时间 */
    const val AUTO_CAPTURE_COOLDOWN_MS = 2000L
    const val DETECTION_HOLD_MS = 800L
    const val MAX_HOLD_MISSES = 10

    // === 实时UI提示参数 ===
    /** UI 提示最小展示时间 */
    const val UI_HINT_MIN_MS = 800L
    /** 稳定提示最小时间 (ms) */
    const val STABLE_HINT_MIN_MS = 200L

    // === 合理性检测参数 ===
    const val PLAUSIBLE_MIN_AREA_RATIO = 0.07
    /**
     * PLAUSIBLE_MIN_AREA_RATIO (0.07) is lower than MIN_AREA_RATIO (0.1). This maximum matches
     * MAX_AREA_RATIO's 0.995 but as a Double, and 0.995f widened to Double is 0.99500000476…, so
     * comparisons that mix the two can differ in the last digits.
     */
    const val PLAUSIBLE_MAX_AREA_RATIO = 0.995
    /**
     * 45 to 135 degrees is 90 ± 45, while the rectangle constraint below allows 90 ± 52 (38 to
     * 142), a wider range than this plausibility window.
     */
    const val PLAUSIBLE_MIN_ANGLE_DEG = 45.0
    const val PLAUSIBLE_MAX_ANGLE_DEG = 135.0  // Soft maximum angle (plausible, not ideal)
    const val PLAUSIBLE_MAX_CENTER_OFFSET = 0.38
    const val PLAUSIBLE_MAX_INTERIOR_CV = 0.32
    const val PLAUSIBLE_MIN_EDGE_CONTRAST_RATIO = 0.90
    const val PLAUSIBLE_MIN_RECTANGULARITY = 0.70
    const val PLAUSIBLE_MIN_BRIGHTNESS_RATIO = 0.85
    const val PLAUSIBLE_EDGE_BAND_WIDTH_PX = 10

    // === 矩形约束角度范围 ===
    const val RECT_CONSTRAINT_MIN_ANGLE_DEG = 38.0
    const val RECT_CONSTRAINT_MAX_ANGLE_DEG = 142.0

    // === 稳定边角几何参数 ===
    const val STABLE_MIN_EDGE_LENGTH = 0.15f  // 最小边长占比 — 筛除过小错误检测
    const val STABLE_MIN_RECTANGULARITY = 0.72

    // === 平滑与微调参数 ===
    const val FALLBACK_MAX_CORNER_JUMP = 0.05f
    const val SMOOTHING_ALPHA = 0.28f
    const val PREVIEW_MASK_REFINE_MAX_SHIFT = 0.026f
    const val CAPTURE_WYSIWYG_MAX_CORNER_SHIFT = 0.035f
    const val CAPTURE_WYSIWYG_BLEND_MAX_SHIFT = 0.055f
    const val CAPTURE_WYSIWYG_BLEND_ALPHA = 0.72f
    const val CAPTURE_FULL_SEG_MERGE_MAX_SHIFT = 0.10f
    const val CAPTURE_EDGE_BAND_PX = 20
    const val CAPTURE_REFINE_LONG_EDGE = 1920
    /**
     * A 4:3 image with a 1920 long edge (1920×1440) has 2,764,800 pixels, which is more than this
     * 2,200,000 cap.
     */
    const val CAPTURE_REFINE_MAX_PIXELS = 2_200_000
    const val PREVIEW_EDGE_BAND_PX = 12
    const val OVERLAY_SNAP_MOVE_THRESHOLD = 0.09f
    const val OVERLAY_SMOOTH_ALPHA = 0.38f
    const val FULL_FRAME_FALLBACK_INTERVAL = 2

    // === 全尺寸分割级联间隔（帧） ===
    const val FULL_SEG_CASCADE_INTERVAL = 3
    const val ROUGH_TRACKING_ALPHA = 0.24f
    const val ROUGH_TRACKING_FAST_ALPHA = 0.62f
    const val ROUGH_TRACKING_DEADZONE = 0.018f
    const val ROUGH_TRACKING_FAST_MOVE_THRESHOLD = 0.16f
    const val ROUGH_TRACKING_MIN_AREA_RATIO = 0.09f
    const val ROUGH_TRACKING_MIN_EDGE = 0.12f
    const val ROUGH_TRACKING_MIN_BOUNDS_WIDTH = 0.16f
    const val ROUGH_TRACKING_MIN_BOUNDS_HEIGHT = 0.16f
    const val ROUGH_TRACKING_EXPAND_RATIO = 0.0f
    const val ROUGH_TRACKING_FRAME_MARGIN = 0.015f
    const val ROUGH_TRACKING_HOLD_MS = 1800L

    // === GuideFrame ROI 扩展边距 ===
    const val GUIDE_EXPANDED_ROI_MARGIN_RATIO = 0.25
}
