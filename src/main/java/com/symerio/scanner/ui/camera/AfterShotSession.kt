package com.symerio.scanner.ui.camera

/**
 * 拍摄后的页面处理会话：原图路径、结果路径与失败状态。
 */
data class AfterShotSession(
    val pageId: String,
    val originalPath: String,
    val resultPath: String? = null,
    val failed: Boolean = false,
)
