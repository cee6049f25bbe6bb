package com.symerio.scanner.vision

import com.symerio.scanner.model.DocumentCorners
import com.symerio.scanner.model.Point2D
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CornerTrackerTest {

    /** Still for a second, then a 0.1 step: the lag 10 frames on is the same wherever the page sits. */
    @Test
    fun stepResponseDoesNotDependOnWhereThePageSits() {
        fun lagAfterStep(x: Float): Float {
            val tracker = CornerTracker()
            fun quad(dx: Float) = DocumentCorners(
                Point2D(x + dx, 0.1f), Point2D(x + 0.2f + dx, 0.1f), Point2D(x + 0.2f + dx, 0.4f), Point2D(x + dx, 0.4f),
            )
            var out = quad(0f)
            repeat(40) { frame -> out = tracker.track(quad(if (frame < 30) 0f else -0.1f), frame * 33_000_000L + 1) }
            return out.topLeft.x - (x - 0.1f)
        }
        assertEquals(lagAfterStep(0.15f), lagAfterStep(0.75f), 1e-3f)
    }
}
