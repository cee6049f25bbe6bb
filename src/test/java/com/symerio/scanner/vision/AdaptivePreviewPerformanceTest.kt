/*
 * Feeds AdaptivePreviewPerformance with recorded inference and overlay-draw latencies, then checks
 * how its frame skip and glow quality step. Each test calls resetRuntimeTuning first, because get
 * may return an instance whose tuning was left by earlier calls. Sample counts are whole multiples
 * of the AdaptiveDeviceConfig window sizes, so every window fills with one value.
 */
package com.symerio.scanner.vision

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdaptivePreviewPerformanceTest {

    @Test
    fun frameSkipRisesWithSlowInferenceAndFallsBack() {
        val perf = AdaptivePreviewPerformance.get(ApplicationProvider.getApplicationContext())
        perf.resetRuntimeTuning()
        val base = perf.frameSkip()
        // Ten windows at 900 ms each raise frameSkip above its starting value, and the snapshot
        // reports the same value.
        repeat(AdaptiveDeviceConfig.LATENCY_WINDOW * 10) { perf.recordInferenceLatency(900L) }
        val raised = perf.frameSkip()
        assertTrue(raised > base)
        assertEquals(raised, perf.snapshot().frameSkip)
        // Bounded by the tier's max: another slow run changes nothing.
        repeat(AdaptiveDeviceConfig.LATENCY_WINDOW) { perf.recordInferenceLatency(900L) }
        assertEquals(raised, perf.frameSkip())
        // Ten windows at 100 ms bring frameSkip all the way back to base.
        repeat(AdaptiveDeviceConfig.LATENCY_WINDOW * 10) { perf.recordInferenceLatency(100L) }
        assertEquals(base, perf.frameSkip())
    }

    @Test
    fun glowStepsDownOnSlowDrawsAndBackUpOnFastOnes() {
        val perf = AdaptivePreviewPerformance.get(ApplicationProvider.getApplicationContext())
        perf.resetRuntimeTuning()
        // Three windows at 20 ms per draw lower the glow to SIMPLE.
        repeat(AdaptiveDeviceConfig.OVERLAY_LATENCY_WINDOW * 3) { perf.recordOverlayDrawMs(20L) }
        assertEquals(AdaptivePreviewPerformance.GlowQuality.SIMPLE, perf.glowQuality())
        // 9 ms is not fast enough to step up, while each full window at 3 ms steps up one level:
        // SIMPLE to LITE, then LITE to FULL.
        repeat(AdaptiveDeviceConfig.OVERLAY_LATENCY_WINDOW) { perf.recordOverlayDrawMs(9L) }
        assertEquals(AdaptivePreviewPerformance.GlowQuality.SIMPLE, perf.glowQuality())
        repeat(AdaptiveDeviceConfig.OVERLAY_LATENCY_WINDOW) { perf.recordOverlayDrawMs(3L) }
        assertEquals(AdaptivePreviewPerformance.GlowQuality.LITE, perf.glowQuality())
        repeat(AdaptiveDeviceConfig.OVERLAY_LATENCY_WINDOW) { perf.recordOverlayDrawMs(3L) }
        assertEquals(AdaptivePreviewPerformance.GlowQuality.FULL, perf.glowQuality())
    }
}
