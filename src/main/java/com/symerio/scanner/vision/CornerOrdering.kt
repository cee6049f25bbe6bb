/*
 * Orders four points by sorting on y then x: the two smallest-y points form the top pair, the last
 * two the bottom, each pair sorted by x.
 */
package com.symerio.scanner.vision

import org.opencv.core.Point

object CornerOrdering {
    // Returns the points as top-left, top-right, bottom-right, bottom-left.
    fun order(points: List<Point>): List<Point> {
        val sorted = points.sortedWith(compareBy({ it.y }, { it.x }))
        val top = sorted.take(2).sortedBy { it.x }
        val bottom = sorted.takeLast(2).sortedBy { it.x }
        return listOf(top[0], top[1], bottom[1], bottom[0])
    }
}
