package com.symerio.scanner.ui.camera

/**
 * 一次拍照的"飞入缩略图"动画状态。
 */
internal data class CaptureFlyAnim(
    val pageId: String,
    val imagePath: String,
)
