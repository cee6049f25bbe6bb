/*
 * Converts crop modes to and from text parameters.
 */
package com.symerio.scanner.model

enum class CropMode {
    Overlap,
    AfterShot;

    companion object {
        /**
         * Trims and lowercases first, so " AfterShot " maps to AfterShot; null or unknown text
         * gives Overlap.
         */
        fun fromParam(raw: String?): CropMode = when (raw?.trim()?.lowercase()) {
            "after_shot", "aftershot", "sequential" -> AfterShot
            else -> Overlap
        }

        fun paramName(mode: CropMode): String = when (mode) {
            Overlap -> "overlap"
            AfterShot -> "after_shot"
        }
    }
}
