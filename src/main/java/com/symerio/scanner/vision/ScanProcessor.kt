/*
 * Front end for post-capture work: corner suggestions go to a ScanPipeline, warping and
 * enhancement go to a TxxPreviewDetector, and both are built on the application context. release()
 * frees both engines, so it should be the last call made on an instance.
 */
package com.symerio.scanner.vision

import android.content.Context
import com.symerio.scanner.model.CapturedScan
import com.symerio.scanner.model.DocumentCorners
import com.symerio.scanner.model.PostProcessStage
import com.symerio.scanner.model.ProcessedScan

class ScanProcessor(context: Context) {
    private val appContext = context.applicationContext
    private val pipeline = ScanPipeline(appContext)
    private val txxPreviewDetector = TxxPreviewDetector(appContext)

    fun warpCapture(
        capture: CapturedScan,
        enhance: Boolean = true,
        onStage: (PostProcessStage) -> Unit = {},
    ): ProcessedScan {
        // A null result from processCapture becomes an IllegalStateException, so callers get
        // either a ProcessedScan or an exception, never null.
        return txxPreviewDetector.processCapture(capture, onStage, enhance)
            ?: throw IllegalStateException("CS 扫描引擎处理失败")
    }

    fun suggestCaptureCorners(capture: CapturedScan): DocumentCorners? {
        return pipeline.suggestCaptureCorners(capture)
    }

    fun release() {
        pipeline.release()
        txxPreviewDetector.release()
    }
}
