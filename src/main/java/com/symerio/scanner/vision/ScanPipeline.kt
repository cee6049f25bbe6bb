/*
 * Finds a document's four corners on live camera frames and refines them for a saved capture,
 * using segmentation models, a quad detector and an OpenCV fallback. In preview, detectPreview
 * crops to the guide frame and walks through relax profiles. Each attempt goes through
 * detectInsideGuide, which runs runPreviewMlDetect and, when that result is weak,
 * tryGuideOpenCvFallback. An accepted result is then fused, tracked, constrained and clamped to
 * the guide, with optional edge-band refinement; a miss falls back to assumeDocumentInGuide. For
 * capture, refineCaptureForSave merges full-image segmentation with the overlay corners, refines
 * the edges, then upscales and refines the edges again. Both paths hold the shared inferLock, call
 * resetPreview between sessions, and after release return their inputs or a guide placeholder.
 */
package com.symerio.scanner.vision

import android.content.Context
import android.util.Log
import com.symerio.scanner.model.CapturedScan
import com.symerio.scanner.model.DocumentCorners
import org.opencv.core.Mat
import org.opencv.core.Point
import kotlin.math.max

/**
 * 预览与拍照复用的文档/卡片检测（OpenCV + TFLite + ORT 融合）。
 *
 * 有引导框时结果 **始终限制在框内**：先框内检测，失败再逐级放宽阈值。
 */
class ScanPipeline(context: Context) {
    /**
     * Only the application context is passed to SharedVisionModels.acquire.
     */
    private val appContext = context.applicationContext
    /**
     * The handle is taken once per pipeline and given back in release(); the models are read
     * through the getters below.
     */
    private val modelHolder = SharedVisionModels.acquire(appContext)
    /**
     * These getters re-read SharedVisionModels on every access, so nothing here caches a model
     * reference.
     */
    private val previewSeg: TfliteDocumentSegmentation? get() = SharedVisionModels.previewSeg
    private val fullSeg: TfliteDocumentSegmentation? get() = SharedVisionModels.fullSeg
    private val docQuadDetector: OrtDocumentQuadDetector? get() = SharedVisionModels.docQuadDetector
    /**
     * detectPreview, refineCaptureForSave and release all synchronize on this lock, so their
     * inference and the released flag never interleave.
     */
    private val inferLock get() = SharedVisionModels.inferLock

    /**
     * Written under inferLock in release() and read under the same lock in the preview and capture
     * entry points.
     */
    @Volatile
    private var released = false
    /**
     * The tracker and fusion buffer carry state from one preview frame to the next; resetPreview
     * clears both.
     */
    private val cornerTracker = CornerTracker()
    private val cornerFusion = CornerFusionBuffer()

    /**
     * Incremented once per non-released detectPreview call. Multiples of the interval constants
     * trigger the whole-frame rescue and the full-segmentation cascade.
     */
    private var previewDetectIndex = 0

    init {
        // tfliteFull is computed by reference inequality, so it reports false when both models are
        // the same instance or both are null.
        Log.i(TAG, "ScanPipeline init: tflitePreview=${previewSeg != null}, tfliteFull=${fullSeg !== previewSeg}, docQuad=${docQuadDetector != null}")
    }

    /**
     * Call this between preview sessions so tracking, fusion, the frame counter and the fallback
     * detector's shared state start fresh.
     */
    fun resetPreview() {
        cornerTracker.reset()
        cornerFusion.reset()
        lastPreviewCorners = null
        previewDetectIndex = 0
        FallbackDocumentDetector.reset()
    }

    /**
     * Holds the last accepted preview corners after fusion but before tracking and clamping, or
     * the assumed guide corners.
     */
    private var lastPreviewCorners: DocumentCorners? = null

    /**
     * 保存前精细化矫正；失败时退回预览角点与原帧。
     */
    fun refineCaptureForSave(frame: Mat, overlayCorners: DocumentCorners): CaptureRefineResult =
        synchronized(inferLock) {
            // Returns the overlay corners with the caller's own frame, so no new Mat exists on
            // this path.
            if (released || frame.empty()) {
                return CaptureRefineResult(overlayCorners, frame)
            }
            // Kept outside try so the catch can release a newly allocated upscaled Mat.
            var upscaled: Mat? = null
            try {
                // First pass runs at native resolution with full segmentation and its edge band.
                val refined = refineCaptureOnFrame(
                    frame = frame,
                    rough = overlayCorners,
                    wysiwygOverlay = overlayCorners,
                )
                upscaled = ImageUtils.upscaleToLongEdge(frame, CAPTURE_OUTPUT_LONG_EDGE)
                // An identical object means no upscaling happened, so the refined corners already
                // match the frame that will be saved.
                if (upscaled === frame) {
                    CaptureRefineResult(refined, frame)
                } else {
                    // The corners are normalized, so the refined set carries over to the larger
                    // image; this second pass only re-fits edges, without a mask.
                    val upscaledCorners = refineCaptureEdgesOnly(
                        frame = upscaled,
                        rough = refined,
                        wysiwygOverlay = overlayCorners,
                    )
                    // saveFrame is a new Mat here, separate from the caller's frame.
                    CaptureRefineResult(upscaledCorners, upscaled)
                }
            } catch (t: Throwable) {
                Log.w(TAG, "refineCaptureForSave failed, saving original frame", t)
                // The upscaled Mat is freed only when it is a distinct object, never the caller's
                // frame.
                upscaled?.let { if (it !== frame) it.release() }
                CaptureRefineResult(overlayCorners, frame)
            }
        }

    /**
     * saveFrame is either the input frame itself or a new upscaled Mat; compare identity to tell
     * which.
     */
    data class CaptureRefineResult(
        val corners: DocumentCorners,
        val saveFrame: Mat,
    )

    /**
     * Runs the full save refinement and returns only its corners.
     */
    fun refineCaptureCorners(frame: Mat, corners: DocumentCorners): DocumentCorners =
        refineCaptureForSave(frame, corners).corners

    /** 已关边缘带 mask，复用预览 corners，省去二次 TFLite 推理。 */
    private fun refineCaptureEdgesOnly(
        frame: Mat,
        rough: DocumentCorners,
        wysiwygOverlay: DocumentCorners,
    ): DocumentCorners {
        // The pixel size of the given frame is passed to the refiner; the null mask makes it
        // refine without an edge band.
        val w = frame.cols()
        val h = frame.rows()
        val edgeRefined = DocumentEdgeRefiner.refine(
            frame, rough, w, h, DocumentEdgeRefiner.Mode.Capture, null,
        )
        // The constrained result keeps the higher of the overlay and refined confidences.
        return applyCaptureWysiwyg(
            wysiwygOverlay,
            RectangleCornerConstraint.constrain(edgeRefined, w, h),
            w, h, null,
        )
    }

    private fun refineCaptureOnFrame(
        frame: Mat,
        rough: DocumentCorners,
        wysiwygOverlay: DocumentCorners,
    ): DocumentCorners {
        val w = frame.cols()
        val h = frame.rows()
        // fullSeg is used when present, otherwise previewSeg; with neither, segResult is null and
        // the overlay corners stay the basis.
        val segResult = (fullSeg ?: previewSeg)?.detectWithEdgeBand(frame, false)
        val fullSegCorners = segResult?.corners
        // The merged corners become the starting point for edge refinement.
        val basis = mergeCaptureRoughCorners(frame, rough, fullSegCorners, w, h)
        val mask = segResult?.edgeBandMask
        return try {
            val edgeRefined = DocumentEdgeRefiner.refine(
                frame, basis, w, h, DocumentEdgeRefiner.Mode.Capture, mask,
            )
            applyCaptureWysiwyg(
                wysiwygOverlay,
                RectangleCornerConstraint.constrain(edgeRefined, w, h),
                w, h, mask,
            )
        } finally {
            // The edge-band mask is released even if refinement throws.
            mask?.release()
        }
    }

    /** 全图分割结果可信且与预览角点足够接近时，改用分割角点作为粗略角点。 */
    private fun mergeCaptureRoughCorners(
        frame: Mat,
        overlayCorners: DocumentCorners,
        fullSegCorners: DocumentCorners?,
        w: Int,
        h: Int,
    ): DocumentCorners {
        if (fullSegCorners == null) {
            return overlayCorners
        }
        // Segmentation corners are used only when DocumentPlausibility accepts them on this frame.
        val segQuality = DocumentPlausibility.evaluate(fullSegCorners, w, h, frame)
        if (!segQuality.plausible) {
            return overlayCorners
        }
        val seg = RectangleCornerConstraint.constrain(fullSegCorners, w, h)
        // The move is measured against the constrained segmentation corners, in the normalized
        // units of CAPTURE_CORNER_MERGE_MAX_MOVE.
        val move = ImageUtils.maxCornerMovement(overlayCorners, seg)
        return when {
            // Example: a move of 0.06 is within 0.10, so the segmentation corners win with
            // confidence max(0.7, 0.8) = 0.8. A move of 0.15 keeps the overlay.
            move <= CAPTURE_CORNER_MERGE_MAX_MOVE -> seg
                .withConfidence(max(overlayCorners.confidence, fullSegCorners.confidence))
            else -> overlayCorners
        }
    }

    /**
     * Example: overlay confidence 0.36 and refined confidence 0.5 give the refined corners with
     * confidence 0.5.
     */
    private fun applyCaptureWysiwyg(
        overlay: DocumentCorners,
        refined: DocumentCorners,
        w: Int,
        h: Int,
        edgeBandMask: Mat?,
    ): DocumentCorners = refined.withConfidence(max(overlay.confidence, refined.confidence))

    private fun recordDetectionContext(
        detected: Boolean,
        corners: DocumentCorners?,
        confidence: Float,
        detectSource: String,
        isPlausible: Boolean,
        frame: Mat,
    ) {
        // Returns before building anything when the collector is disabled.
        if (!DetectionContextCollector.isEnabled()) return

        // Only the frame index, confidence, source and plausibility flag go into the record.
        val context = DetectionContext(
            timestamp = System.currentTimeMillis(),
            frameIndex = previewDetectIndex,
            confidence = confidence,
            detectSource = detectSource,
            isPlausible = isPlausible,
        )
        DetectionContextCollector.record(context)
    }

    /**
     * Detects corners inside the guide frame, or falls back to an assumed or placeholder guide
     * result; any throwable ends in the placeholder.
     */
    fun detectPreview(
        frame: Mat,
        guideCorners: DocumentCorners,
        stableFraming: Boolean = false,
        relaxLevel: Int = 0,
    ): PreviewResult =
        synchronized(inferLock) {
            // After release, the guide placeholder is returned without touching any state.
            if (released) return guidePlaceholder(frame, guideCorners)
            previewDetectIndex++
            val quality = AdaptivePreviewPerformance.previewQuality()
            // Decides whether the edge-band refinement further down runs for this frame.
            val maskEdgeRefine = when (quality.maskEdgeRefinePolicy) {
                AdaptivePreviewPerformance.MaskEdgeRefinePolicy.ALWAYS -> true
                AdaptivePreviewPerformance.MaskEdgeRefinePolicy.STABLE_ONLY -> stableFraming
                AdaptivePreviewPerformance.MaskEdgeRefinePolicy.OFF -> false
            }
            // Capture-mode refinement in preview needs steady framing and the quality profile to
            // allow it.
            val captureEdgeRefine = stableFraming && quality.previewCaptureRefine
            var level = relaxLevel.coerceIn(0, GuideFrameSearchRelax.MAX_LEVEL)
            // Example: relaxLevel 0 never scans the whole frame. A relaxLevel between 1 and
            // MAX_LEVEL - 1 scans it only when previewDetectIndex is a multiple of
            // FULL_FRAME_FALLBACK_INTERVAL, and MAX_LEVEL always does.
            val wholeFrameRescue = relaxLevel >= GuideFrameSearchRelax.MAX_LEVEL ||
                (relaxLevel > 0 && previewDetectIndex % DetectionConfig.FULL_FRAME_FALLBACK_INTERVAL == 0)
            val expandedGuideRoi = relaxLevel >= 1
            try {
                // A null slice means detection runs on the whole frame, but detectInsideGuide
                // still clamps results to the guide.
                val roiSlice = when {
                    wholeFrameRescue -> null
                    expandedGuideRoi -> GuideRoiUtils.expandedCrop(frame, guideCorners, DetectionConfig.GUIDE_EXPANDED_ROI_MARGIN_RATIO)
                    else -> GuideRoiUtils.crop(frame, guideCorners)
                }
                var corners: DocumentCorners? = null
                var detectSource = "guide_miss"
                var pendingEdgeBand: Mat? = null
                // Tries the relax profiles from the starting level up to 3 and stops at the first
                // plausible candidate; relaxLevel 2 tries profiles 2 and then 3.
                for (tryLevel in level until 4) {
                    val relax = GuideFrameSearchRelax.profile(tryLevel)
                    // The callback releases the previous attempt's edge band, so only the latest
                    // attempt's mask stays pending.
                    val candidate = detectInsideGuide(
                        frame, guideCorners, roiSlice, quality, stableFraming, relax,
                        edgeBandOut = { mask -> pendingEdgeBand?.release(); pendingEdgeBand = mask },
                    )
                    // A candidate must pass plausibility under the same profile and reach its
                    // minimum confidence.
                    val plausible = candidate?.let { c ->
                        val plausibility = PreviewInferenceProfiler.step("pipeline.plausible") {
                            DocumentPlausibility.evaluate(c, frame.cols(), frame.rows(), frame, relax)
                        }
                        plausibility.plausible && c.confidence >= relax.minMlConfidence
                    } ?: false
                    if (plausible) {
                        corners = candidate
                        // The label records which search widening produced the hit.
                        detectSource = when {
                            wholeFrameRescue -> "full_frame"
                            expandedGuideRoi -> "expanded_roi"
                            tryLevel > 0 -> "guide_relaxed_$tryLevel"
                            else -> "guide_tflite"
                        }
                        level = tryLevel
                        break
                    }
                }
                // The ROI slice is freed once the loop is done, whatever its outcome.
                roiSlice?.let { GuideRoiUtils.release(it) }

                if (corners == null) {
                    // The pending band belongs to a failed search and is freed before falling back
                    // to the guide.
                    pendingEdgeBand?.release()
                    return assumeDocumentInGuide(
                        frame,
                        guideCorners,
                        maskEdgeRefine = maskEdgeRefine,
                    )
                }
                val finalCorners = corners ?: run {
                    pendingEdgeBand?.release()
                    lastDetectSource = null
                    lastDetectConfidence = 0f
                    cornerFusion.reset()
                    return guidePlaceholder(frame, guideCorners)
                }
                val relaxProfile = GuideFrameSearchRelax.profile(level)
                // Only candidates at or above 0.42 confidence enter the fusion buffer, weighted by
                // sharpness inside the corners; the fused result is used when the buffer yields
                // one.
                val cornersAfterFusion = if (quality.cornerFusion && finalCorners.confidence >= 0.42f) {
                    PreviewInferenceProfiler.step("pipeline.cornerFusion") {
                        val weight = CaptureQualityAnalyzer.sharpnessWeight(frame, finalCorners)
                        cornerFusion.push(finalCorners, weight)
                        cornerFusion.fused() ?: finalCorners
                    }
                } else finalCorners
                // These companion fields are shared by every ScanPipeline instance.
                lastDetectSource = detectSource
                lastDetectConfidence = cornersAfterFusion.confidence
                lastPreviewCorners = cornersAfterFusion
                // Tracking smooths the fused corners, then the rectangle constraint and the guide
                // clamp run, so the display result always lies inside the guide.
                var displayCorners = PreviewInferenceProfiler.step("pipeline.track") { cornerTracker.track(cornersAfterFusion) }
                displayCorners = PreviewInferenceProfiler.step("pipeline.rectConstraint") {
                    RectangleCornerConstraint.constrain(displayCorners, frame.cols(), frame.rows())
                }
                displayCorners = DocumentGuideFrameSpec.clampWithinGuide(displayCorners, guideCorners)

                val edgeBand = pendingEdgeBand
                // The band is consumed only when refinement is enabled; every branch releases it.
                if (maskEdgeRefine && edgeBand != null) {
                    val roughCorners = displayCorners
                    displayCorners = PreviewInferenceProfiler.step("pipeline.maskEdgeRefine") {
                        try {
                            val mode = if (captureEdgeRefine) {
                                DocumentEdgeRefiner.Mode.Capture
                            } else {
                                DocumentEdgeRefiner.Mode.Preview
                            }
                            val refined = DocumentEdgeRefiner.refine(
                                frame, roughCorners, frame.cols(), frame.rows(),
                                mode,
                                edgeBand,
                                heavyPreview = quality.heavyEdgeRefine && !captureEdgeRefine,
                            )
                            val constrained = RectangleCornerConstraint.constrain(
                                refined, frame.cols(), frame.rows(),
                            )
                            val clamped = DocumentGuideFrameSpec.clampWithinGuide(
                                constrained, guideCorners,
                            )
                            val maxMove = ImageUtils.maxCornerMovement(roughCorners, clamped)
                            // A refinement that moves any corner past
                            // PREVIEW_MASK_REFINE_MAX_SHIFT is discarded in favour of the rough
                            // corners.
                            if (maxMove <= DetectionConfig.PREVIEW_MASK_REFINE_MAX_SHIFT) {
                                clamped
                            } else roughCorners
                        } finally {
                            edgeBand.release()
                        }
                    }
                } else {
                    edgeBand?.release()
                }

                // Wrapped so a telemetry failure cannot drop a good detection.
                try {
                    recordDetectionContext(
                        detected = true,
                        corners = displayCorners,
                        confidence = lastDetectConfidence,
                        detectSource = lastDetectSource ?: "unknown",
                        isPlausible = true,
                        frame = frame,
                    )
                } catch (e: Throwable) {
                    Log.w(TAG, "Failed to record detection context: ${e.message}")
                }
                // The focus point is the mean of the four display corners.
                val focus = cornersCentroid(displayCorners)
                PreviewResult(
                    displayCorners,
                    frame.cols(),
                    frame.rows(),
                    focus,
                )
            } catch (e: Throwable) {
                Log.e(TAG, "detectPreview exception: ${e.message}", e)
                try {
                    recordDetectionContext(
                        detected = false,
                        corners = guideCorners,
                        confidence = 0f,
                        detectSource = "exception",
                        isPlausible = false,
                        frame = frame,
                    )
                } catch (_: Throwable) {}
                // Errors end in the placeholder, marked isGuidePlaceholder.
                return guidePlaceholder(frame, guideCorners)
            }
        }

    /**
     * Leaves the tracker, fusion and last-detection fields untouched and flags the result as a
     * placeholder.
     */
    private fun guidePlaceholder(frame: Mat, guide: DocumentCorners): PreviewResult {
        val corners = guide.withConfidence(DetectionConfig.GUIDE_PLACEHOLDER_CONFIDENCE)
        return PreviewResult(
            corners = corners,
            frameWidth = frame.cols(),
            frameHeight = frame.rows(),
            focusCentroid = cornersCentroid(corners),
            overlayCorners = corners,
            isGuidePlaceholder = true,
        )
    }

    /** 检测失败时假定文档位于引导框内，以引导框（可选边缘精修）作为结果，不标记为占位。 */
    private fun assumeDocumentInGuide(
        frame: Mat,
        guide: DocumentCorners,
        maskEdgeRefine: Boolean,
    ): PreviewResult {
        // 0.36 is below both the 0.40 plausibility floor and the 0.42 fusion threshold.
        var corners = guide.withConfidence(ASSUME_IN_GUIDE_CONFIDENCE)
        // Refines without an edge band, keeping the result only if no corner shifts beyond
        // GUIDE_ASSUMPTION_REFINE_MAX_SHIFT.
        if (maskEdgeRefine) {
            val refined = DocumentEdgeRefiner.refine(
                frame, corners, frame.cols(), frame.rows(),
                DocumentEdgeRefiner.Mode.Preview,
                edgeBandMask = null,
            )
            val constrained = RectangleCornerConstraint.constrain(refined, frame.cols(), frame.rows())
            if (ImageUtils.maxCornerMovement(corners, constrained) <= DetectionConfig.GUIDE_ASSUMPTION_REFINE_MAX_SHIFT) {
                corners = constrained.withConfidence(ASSUME_IN_GUIDE_CONFIDENCE)
            }
        }
        lastDetectSource = "guide_assumed"
        lastDetectConfidence = corners.confidence
        lastPreviewCorners = corners
        // The assumed corners go through the tracker, so preview motion stays continuous when
        // detection drops out.
        var out = cornerTracker.track(corners)
        out = RectangleCornerConstraint.constrain(out, frame.cols(), frame.rows())
        return PreviewResult(
            corners = out,
            frameWidth = frame.cols(),
            frameHeight = frame.rows(),
            focusCentroid = cornersCentroid(out),
            overlayCorners = out,
        )
    }

    /**
     * Returns corners in full-frame normalized coordinates, clamped to the guide, or null. The ML
     * edge band is passed out through edgeBandOut.
     */
    private fun detectInsideGuide(
        frame: Mat,
        guide: DocumentCorners,
        roiSlice: GuideRoiUtils.RoiSlice?,
        quality: AdaptivePreviewPerformance.PreviewQuality,
        stableFraming: Boolean,
        relax: GuideFrameSearchRelax.Profile,
        edgeBandOut: (Mat?) -> Unit,
    ): DocumentCorners? {
        val work = roiSlice?.mat ?: frame
        var edgeBand: Mat? = null
        // The lambda captures whatever edge band the ML step hands out, including null.
        var corners = PreviewInferenceProfiler.step("pipeline.detect") {
            runPreviewMlDetect(work, quality, stableFraming, relax.minMlConfidence) { edgeBand = it }
        }

        if (corners != null && roiSlice != null) {
            // ML corners come back relative to the ROI and are mapped to full-frame coordinates
            // here.
            corners = GuideRoiUtils.localToGlobal(corners, roiSlice)
        }

        corners = corners?.let { DocumentGuideFrameSpec.clampWithinGuide(it, guide) }

        // A result counts as weak below the larger of the profile minimum and 0.40. For example,
        // 0.45 is weak when the profile minimum is 0.5.
        val mlWeak = corners == null ||
            corners.confidence < relax.minMlConfidence ||
            corners.confidence < GUIDE_ML_PLAUSIBLE_MIN_CONFIDENCE
        if (mlWeak) {
            val cvHint = corners ?: guide
            corners = try {
                // The OpenCV result replaces the ML corners outright, even when it is null.
                tryGuideOpenCvFallback(frame, guide, roiSlice, cvHint, relax)
            } catch (t: Throwable) {
                // The caller never gets the edge band on this path, so it is released here.
                edgeBand?.release()
                throw t
            }
        }

        // The band is passed out even when the fallback replaced the ML corners.
        edgeBandOut(edgeBand)
        return corners
    }

    private fun tryGuideOpenCvFallback(
        frame: Mat,
        guide: DocumentCorners,
        roiSlice: GuideRoiUtils.RoiSlice?,
        hint: DocumentCorners,
        relax: GuideFrameSearchRelax.Profile,
    ): DocumentCorners? {
        val work = roiSlice?.mat ?: frame
        // Maps the global hint into the ROI. Example: a frame 1000 px wide with the ROI at x = 200
        // and 500 px wide turns p.x = 0.5 into 500 px, then 300 px local, normalized against the
        // ROI width.
        val cvHint = if (roiSlice != null) {
            ImageUtils.normalizeCorners(
                hint.points.map { p ->
                    Point(
                        p.x * roiSlice.frameWidth.toDouble() - roiSlice.x,
                        p.y * roiSlice.frameHeight.toDouble() - roiSlice.y,
                    )
                },
                roiSlice.width,
                roiSlice.height,
            )
        } else hint
        // Returns null when the OpenCV detector finds nothing.
        val cv = FallbackDocumentDetector.detectInRoi(work, cvHint) ?: return null
        val global = if (roiSlice != null) GuideRoiUtils.localToGlobal(cv, roiSlice) else cv
        val constrained = RectangleCornerConstraint.constrain(global, frame.cols(), frame.rows())
        val clamped = DocumentGuideFrameSpec.clampWithinGuide(constrained, guide)
        val q = DocumentPlausibility.evaluate(clamped, frame.cols(), frame.rows(), frame, relax)
        if (!q.plausible) return null
        val minConf = relax.minMlConfidence
        // Raising low confidence to the profile minimum lets a plausible OpenCV result pass the
        // caller's confidence check.
        return if (clamped.confidence < minConf) clamped.withConfidence(minConf) else clamped
    }

    private fun runPreviewMlDetect(
        frame: Mat,
        quality: AdaptivePreviewPerformance.PreviewQuality,
        stableFraming: Boolean,
        segMinConf: Float = DetectionConfig.MIN_ML_CONFIDENCE,
        edgeBandOut: (Mat?) -> Unit,
    ): DocumentCorners? {
        // The model references are read once, so this call uses one consistent set throughout.
        val seg = previewSeg
        val full = fullSeg
        val docQuad = docQuadDetector
        var mask: Mat? = null
        try {
            var candidates: List<DocumentCorners> = emptyList()
            // Only the band path yields a mask; the plain path leaves mask null.
            if (quality.maskDetectWithBand && seg != null) {
                val segResult = seg.detectWithEdgeBand(frame, isLiveAnalysis = true, minConfidence = segMinConf)
                mask = segResult?.edgeBandMask
                segResult?.corners?.let { candidates = listOf(it) }
            } else {
                seg?.detect(frame, isLiveAnalysis = true, minConfidence = segMinConf)?.let { candidates = listOf(it) }
                mask = null
            }
            // The extra full-model pass runs only on steady frames, on every
            // FULL_SEG_CASCADE_INTERVAL-th detection, with a distinct full model.
            if (stableFraming && quality.fullSegCascade && full != null && full !== seg &&
                previewDetectIndex % DetectionConfig.FULL_SEG_CASCADE_INTERVAL == 0
            ) {
                val fullResult = PreviewInferenceProfiler.step("pipeline.fullSeg") {
                    full.detectWithEdgeBand(frame, isLiveAnalysis = true)
                }
                // The full model's band is freed at once; only the preview model's mask is kept.
                fullResult?.edgeBandMask?.release()
                fullResult?.corners?.let { candidates = candidates + it }
            }
            // When the selector returns nothing, the highest-confidence candidate is used.
            var best = DocumentCornerSelector.pickBest(candidates, frame, mask)
            if (best == null) {
                best = candidates.maxByOrNull { it.confidence }
            }
            // The quad detector runs only when the best candidate is below segMinConf, or when
            // there is no candidate at all.
            if ((best?.confidence ?: 0f) < segMinConf && docQuad != null) {
                docQuad.detect(frame, true, segMinConf)?.let { candidates = candidates + it }
            }
            // The choice is made again so the quad result competes with the segmentation
            // candidates.
            best = DocumentCornerSelector.pickBest(candidates, frame, mask)
                ?: candidates.maxByOrNull { it.confidence }
            // From here the caller owns the mask.
            edgeBandOut(mask)
            return best?.let { RectangleCornerConstraint.constrain(it, frame.cols(), frame.rows()) }
        } catch (t: Throwable) {
            // On failure the mask is freed and the caller is told there is none before rethrowing.
            mask?.release()
            edgeBandOut(null)
            throw t
        }
    }

    /**
     * Loads the saved image and re-fits its edges. It returns null on decode failure or an empty
     * image, and the stored corners when refinement throws.
     */
    fun suggestCaptureCorners(capture: CapturedScan): DocumentCorners? {
        return runCatching { ImageUtils.loadMatFromFile(capture.imagePath, capture.rotationDegrees) }
            .fold(
                onSuccess = { frame ->
                    try {
                        if (frame.empty()) {
                            null
                        } else {
                            try {
                                refineCaptureEdgesOnly(frame, capture.corners, capture.corners)
                            } catch (t: Throwable) {
                                Log.w(TAG, "suggestCaptureCorners failed, keep capture corners", t)
                                capture.corners
                            }
                        }
                    } finally {
                        // The loaded Mat is released on every path once it has decoded.
                        frame.release()
                    }
                },
                onFailure = { t ->
                    Log.w(TAG, "suggestCaptureCorners: decode failed ${capture.imagePath}", t)
                    null
                },
            )
    }

    fun release() {
        // Waits for any in-progress inference holding the lock before setting the flag, then gives
        // back the model handle.
        synchronized(inferLock) {
            released = true
        }
        modelHolder.release()
    }

    /**
     * Example: corners (0,0), (1,0), (1,1), (0,1) give a centroid of (0.5, 0.5).
     */
    private fun cornersCentroid(corners: DocumentCorners): Pair<Float, Float> {
        val pts = corners.points
        val cx = pts.sumOf { it.x.toDouble() }.toFloat() / pts.size
        val cy = pts.sumOf { it.y.toDouble() }.toFloat() / pts.size
        return cx to cy
    }

    /**
     * overlayCorners defaults to corners unless set separately.
     */
    data class PreviewResult(
        val corners: DocumentCorners?,
        val frameWidth: Int,
        val frameHeight: Int,
        val focusCentroid: Pair<Float, Float>? = null,
        val overlayCorners: DocumentCorners? = corners,
        /** 无引导框内检测、corners 仅为预览框占位（绿框失活态） */
        val isGuidePlaceholder: Boolean = false,
    )

    companion object {
        private const val TAG = "TxxDebug"
        /**
         * Target long-edge pixel length for the saved image.
         */
        private const val CAPTURE_OUTPUT_LONG_EDGE = 1920
        /** 预览→保存允许的最大角点偏移（归一化） */
        private const val CAPTURE_CORNER_MERGE_MAX_MOVE = 0.10f

        private const val ASSUME_IN_GUIDE_CONFIDENCE = 0.36f
        private const val GUIDE_ML_PLAUSIBLE_MIN_CONFIDENCE = 0.40f

        /**
         * Companion scope means every pipeline instance reads and writes the same values.
         */
        private var lastDetectSource: String? = null
        private var lastDetectConfidence: Float = 0f
    }
}
