package com.symerio.scanner.ui.camera

/**
 * Input is trimmed and lowercased first, so " Paper " also selects Paper.
 */
internal enum class ScanUiStyle {
    Paper,
    Classic;

    companion object {
        /** glow/paper/white select the paper UI; anything else, including null, gets the classic one. */
        fun fromParam(raw: String?): ScanUiStyle = when (raw?.trim()?.lowercase()) {
            "glow", "paper", "white" -> Paper
            else -> Classic
        }
    }
}
