/*
 * Lists the five states that a live preview detection can report.
 */
package com.symerio.scanner.vision

/**
 * 预览检测状态。
 */
enum class PreviewDetectionState {
    Searching,
    Candidate,
    Stable,
    Held,
    Lost
}
