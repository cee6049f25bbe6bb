/*
 * Picks one quad from several candidates by a weighted score that combines detector confidence,
 * edge alignment, rectangularity and a plausibility bonus; the highest score wins.
 */
package com.symerio.scanner.vision

import android.util.Log
import com.symerio.scanner.model.DocumentCorners
import org.opencv.core.Mat

object DocumentCornerSelector {

    private const val TAG = "CornerSelector"

    fun pickBest(
        candidates: List<DocumentCorners>,
        frame: Mat,
        edgeBandMask: Mat?,
    ): DocumentCorners? {
        if (candidates.isEmpty()) return null
        // A lone candidate is returned without scoring, so it is never rejected here.
        if (candidates.size == 1) return candidates.first()

        val w = frame.cols()
        val h = frame.rows()
        val best = candidates.map { c ->
            val plaus = DocumentPlausibility.evaluate(c, w, h, frame)
            val align = DocumentBoundaryScore.alignmentScore(c, w, h, edgeBandMask, frame)
            // The weights sum to 1.0. For example, confidence 0.8, alignment 0.6, rectangularity
            // 0.9 and plausible give 0.40 + 0.15 + 0.09 + 0.15 = 0.79. On ties, maxBy keeps the
            // earliest candidate.
            val score =
                c.confidence * 0.50f +
                    align.toFloat() * 0.25f +
                    plaus.rectangularity.toFloat() * 0.10f +
                    if (plaus.plausible) 0.15f else 0f
            c to score
        }.maxBy { it.second }

        Log.d(TAG, "pickBest: conf=%.2f score=%.2f n=${candidates.size}".format(best.first.confidence, best.second))
        return best.first
    }
}
