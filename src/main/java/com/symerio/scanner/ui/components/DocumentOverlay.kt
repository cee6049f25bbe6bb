/*
 * Draws a detected document quadrilateral over a camera preview. Normalized corners from an
 * OverlayMapping are mapped to view pixels, and each corner is animated toward its newest
 * position. The result is drawn either as a plain stroke with corner dots or as a glow border. The
 * glow border polls a performance helper for a quality level, spins a sweep angle on a timer, and
 * reports its draw times back to that helper. Corner animations are recreated only when the
 * mapping's sizes or rotation change; otherwise the existing ones glide to the new targets.
 */
package com.symerio.scanner.ui.components

import android.os.SystemClock
import androidx.camera.view.PreviewView
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.TwoWayConverter
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asAndroidPath
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.symerio.scanner.model.OverlayMapping
import com.symerio.scanner.vision.AdaptivePreviewPerformance
import com.symerio.scanner.vision.CameraCoordinateMapper
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.hypot
import kotlin.math.sin

/**
 * 將演算法輸出的標準化四邊形疊加到預覽上。
 *
 * @param mapping 含標準化角點與旋轉後尺寸的映射；為 null 時不繪製。
 * @param viewWidth PreviewView 尚未量測時使用的後備寬度（px）
 * @param viewHeight PreviewView 尚未量測時使用的後備高度（px）
 * @param glowStyle 為 true 時以發光邊框繪製，否則以 strokeColor 線條與 cornerColor 角點繪製。
 */
@Composable
fun DocumentOverlayOnPreview(
    mapping: OverlayMapping?,
    previewView: PreviewView,
    viewWidth: Int,
    viewHeight: Int,
    modifier: Modifier = Modifier,
    strokeColor: Color = Color(0xFF4CAF50),
    cornerColor: Color = Color(0xFF81C784),
    glowStyle: Boolean = false,
) {
    // This returns early even when the PreviewView is already measured, so the fallback sizes must
    // be positive for anything to draw.
    if (mapping == null || viewWidth <= 0 || viewHeight <= 0) return

    // An unmeasured PreviewView reports 0, so the passed size is used until layout happens.
    val mapW = previewView.width.takeIf { it > 0 } ?: viewWidth
    val mapH = previewView.height.takeIf { it > 0 } ?: viewHeight

    // The mapping is recomputed only when the mapping object or the mapped size changes, not on
    // every animation frame.
    val targetPoints = remember(mapping, mapW, mapH) {
        CameraCoordinateMapper.mapUprightNormalizedToFitCenterView(
            corners = mapping.corners,
            uprightWidth = mapping.uprightWidth,
            uprightHeight = mapping.uprightHeight,
            bufferWidth = mapping.bufferWidth,
            bufferHeight = mapping.bufferHeight,
            rotationDegrees = mapping.rotationDegrees,
            cropLeft = mapping.cropLeft,
            cropTop = mapping.cropTop,
            cropRight = mapping.cropRight,
            cropBottom = mapping.cropBottom,
            viewWidth = mapW.toFloat(),
            viewHeight = mapH.toFloat(),
        )
    }

    // Anything other than exactly four mapped points draws nothing, since the path and animation
    // code index corners 0 to 3.
    if (targetPoints.size != 4) return

    // The reset key lists sizes and rotation but not corners or crop. A change in any of those
    // five values builds fresh animatables placed at the target, so the corners snap. Corner-only
    // changes reuse the animatables and animate.
    val animatables = rememberOverlayAnimatables(
        targetPoints,
        listOf(
            mapping.uprightWidth,
            mapping.uprightHeight,
            mapping.bufferWidth,
            mapping.bufferHeight,
            mapping.rotationDegrees,
        ),
    )

    // A new target list cancels any unfinished animation, and the next one starts from wherever
    // the corners stopped.
    LaunchedEffect(targetPoints) {
        animateOverlayPoints(animatables, targetPoints)
    }

    // Reading each value during composition makes every animation frame recompose and redraw.
    val pts = animatables.map { it.value }

    if (glowStyle) {
        GlowDocumentBorder(
            points = pts,
            modifier = modifier,
        )
    } else {
        androidx.compose.foundation.Canvas(modifier = modifier.fillMaxSize()) {
            drawOverlay(pts, strokeColor, cornerColor)
        }
    }
}

@Composable
private fun GlowDocumentBorder(
    points: List<Offset>,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val performance = remember { AdaptivePreviewPerformance.get(context) }
    // The raster is kept for the composable's lifetime and released when it leaves composition.
    val glowRaster = remember { GlowRaster() }
    DisposableEffect(Unit) {
        onDispose { glowRaster.release() }
    }
    var glowQuality by remember { mutableStateOf(performance.glowQuality()) }
    // The quality level is assigned only when it differs, so an unchanged poll triggers no
    // recomposition.
    LaunchedEffect(Unit) {
        while (true) {
            delay(400L)
            val q = performance.glowQuality()
            if (q != glowQuality) glowQuality = q
        }
    }
    var previousPoints by remember { mutableStateOf<List<Offset>?>(null) }
    // 與上一幀相比，角點最大位移小於 SWEEP_STILL_PX 時視為靜止
    val stillNow = previousPoints?.let { prev ->
        prev.size == points.size && points.zip(prev).maxOf { (current, previous) ->
            hypot(
                (current.x - previous.x).toDouble(),
                (current.y - previous.y).toDouble(),
            )
        } < SWEEP_STILL_PX
    } ?: false
    // This runs after composition commits, so the next composition compares against these points.
    // The very first composition counts as moving.
    SideEffect { previousPoints = points }

    var sweepAngle by remember { mutableStateOf(0f) }
    // The ticker restarts when quality or stillness changes, but sweepAngle survives restarts.
    // Quality levels ordered below LITE leave the angle frozen.
    LaunchedEffect(glowQuality, stillNow) {
        if (glowQuality < AdaptivePreviewPerformance.GlowQuality.LITE) return@LaunchedEffect
        val periodMs = if (glowQuality == AdaptivePreviewPerformance.GlowQuality.FULL) {
            SWEEP_PERIOD_FULL_MS
        } else {
            SWEEP_PERIOD_LITE_MS
        }
        // Stillness changes the tick rate, not the period. At FULL, moving ticks every 90 ms add
        // 7.2 degrees, and still ticks every 240 ms add 19.2 degrees, so both make one turn per
        // 4.5 s.
        val tickMs = if (stillNow) SWEEP_TICK_STILL_MS else SWEEP_TICK_MOVE_MS
        while (true) {
            delay(tickMs)
            // The modulo keeps the angle in the range 0 to below 360.
            sweepAngle = (sweepAngle + tickMs * 360f / periodMs) % 360f
        }
    }

    androidx.compose.foundation.Canvas(modifier = modifier.fillMaxSize()) {
        val drawStartedAt = SystemClock.elapsedRealtime()
        val coreWidthPx = GlowCoreDp.toPx()
        // The gap equals (ratio − 1) / 2 core widths. With a 2 dp core at density 2, core is 4 px
        // and gap is (20 − 4) / 2 = 8 px.
        val gapPx = (GLOW_TO_CORE * coreWidthPx - coreWidthPx) / 2f
        val polygonPath = documentPath(points)
        var glowRebuilt = false
        when (glowQuality) {
            AdaptivePreviewPerformance.GlowQuality.SIMPLE -> {
                drawPath(
                    path = polygonPath,
                    color = Color.White.copy(alpha = 0.14f),
                    style = Stroke(
                        width = coreWidthPx * 3.2f,
                        cap = StrokeCap.Round,
                        join = StrokeJoin.Round,
                    ),
                )
            }

            AdaptivePreviewPerformance.GlowQuality.LITE,
            AdaptivePreviewPerformance.GlowQuality.FULL,
            -> {
                val platformPath = polygonPath.asAndroidPath()
                val sprite = glowRaster.draw(
                    path = platformPath,
                    corePx = coreWidthPx,
                    haloEachPx = gapPx,
                    points = points,
                    quality = glowQuality,
                )
                if (sprite != null) {
                    // The sweep rotates around the plain average of the corners, not the polygon's
                    // area centroid.
                    val cornersMean = Offset(
                        x = points.sumOf { it.x.toDouble() }.toFloat() / points.size,
                        y = points.sumOf { it.y.toDouble() }.toFloat() / points.size,
                    )
                    glowRaster.drawColored(
                        nativeCanvas = drawContext.canvas.nativeCanvas,
                        sprite = sprite,
                        center = cornersMean,
                        sweepDeg = sweepAngle,
                    )
                    // A rebuilt sprite marks this frame as costlier, so its timing is kept out of
                    // the sample below.
                    glowRebuilt = sprite.rebuilt
                }
            }

            else -> Unit
        }
        // The white core is drawn last in every quality level, so it sits on top of any glow.
        drawPath(
            path = polygonPath,
            color = Color.White,
            style = Stroke(
                width = coreWidthPx,
                cap = StrokeCap.Round,
                join = StrokeJoin.Round,
            ),
        )
        // Frames where the glow sprite was rebuilt are left out of the timing sample. SIMPLE
        // frames and frames with a null sprite are always recorded.
        if (!glowRebuilt) {
            // The timing uses millisecond clock ticks, so short draws often record 0.
            performance.recordOverlayDrawMs(SystemClock.elapsedRealtime() - drawStartedAt)
        }
    }
}

@Composable
private fun rememberOverlayAnimatables(
    targetPoints: List<Offset>,
    resetKey: Any,
): List<Animatable<Offset, AnimationVector2D>> {
    // Equal key lists keep the same animatables, because list equality compares elements.
    // targetPoints is read only when the list is first built.
    return remember(resetKey) {
        mutableStateListOf<Animatable<Offset, AnimationVector2D>>().apply {
            targetPoints.forEach { target ->
                add(Animatable(target, OffsetAnimationConverter))
            }
        }
    }
}

private suspend fun animateOverlayPoints(
    animatables: List<Animatable<Offset, AnimationVector2D>>,
    targetPoints: List<Offset>,
) {
    if (animatables.size != 4 || targetPoints.size != 4) return
    // A larger jump gets a shorter tween. A 300 px move takes 80 ms, a 100 px move takes 120 ms,
    // and a 50 px move takes 160 ms.
    val maxDelta = animatables.zip(targetPoints).maxOf { (anim, target) ->
        hypot(
            (anim.value.x - target.x).toDouble(),
            (anim.value.y - target.y).toDouble(),
        )
    }
    val durationMs = when {
        maxDelta > 220 -> 80
        maxDelta > 90 -> 120
        else -> 160
    }
    // This scope waits for all four animations to finish, and cancelling the effect cancels all
    // four together.
    coroutineScope {
        animatables.zip(targetPoints).forEach { (anim, target) ->
            launch {
                anim.animateTo(
                    targetValue = target,
                    animationSpec = tween(durationMillis = durationMs),
                )
            }
        }
    }
}

/**
 * The caller must supply at least four points. They are joined in list order, so a crossed order
 * draws a bow-tie.
 */
private fun documentPath(
    points: List<Offset>,
): Path = Path().apply {
    moveTo(points[0].x, points[0].y)
    lineTo(points[1].x, points[1].y)
    lineTo(points[2].x, points[2].y)
    lineTo(points[3].x, points[3].y)
    close()
}

/**
 * Sizes here are raw pixels, not dp, so they look thinner on dense screens.
 */
private fun DrawScope.drawOverlay(
    points: List<Offset>,
    strokeColor: Color,
    cornerColor: Color,
) {
    val path = documentPath(points)
    drawPath(
        path = path,
        color = strokeColor,
        style = Stroke(width = 4f),
    )
    // A 10 px coloured circle under a 6 px white one leaves a 4 px coloured ring around a white
    // dot.
    points.forEach { corner ->
        drawCircle(
            color = cornerColor,
            radius = 10f,
            center = corner,
        )
        drawCircle(
            color = Color.White,
            radius = 6f,
            center = corner,
        )
    }
}

// ── Glow helpers ──────────────────────────────────────────────────────────────

private val GlowCoreDp = 2.dp
/**
 * This is the ratio of full glow width to core width, used for the halo gap.
 */
private const val GLOW_TO_CORE = 5f
internal const val GLOW_START_ALPHA = 48
internal const val GLOW_GAP_PX = 3f
internal const val CLOUD_STEP_PX = 8f
/** 靜止時仍緩旋；變化慢（靠較長 period + 低 tick 頻率）。 */
private const val SWEEP_PERIOD_FULL_MS = 4500L
private const val SWEEP_PERIOD_LITE_MS = 6500L
/**
 * The still tick is slower, so the angle updates less often while the quad rests.
 */
private const val SWEEP_TICK_STILL_MS = 240L
private const val SWEEP_TICK_MOVE_MS = 90L
/**
 * If the largest corner move between compositions is below this many pixels, the quad counts as
 * still.
 */
private const val SWEEP_STILL_PX = 1.8f

/**
 * Two sines with weights 0.62 and 0.38 sum to between −1 and 1, which is scaled into 0 to 1. For
 * example, a raw value of −0.2 maps to 0.4. The clamp only guards float rounding.
 */
internal fun cloudNoise(t: Float): Float {
    val rad = t * (2 * PI).toFloat()
    return (sin(rad * 2.4f + 0.35f) * 0.62f + sin(rad * 5.1f + 1.18f) * 0.38f)
        .let { it * 0.5f + 0.5f }
        .coerceIn(0f, 1f)
}

/** 淡色 conic 掃光色環，首尾同色以閉合 */
internal val GlowSweepColors = intArrayOf(
    0xFFE8F8FF.toInt(),
    0xFFF4ECFF.toInt(),
    0xFFFFF4E8.toInt(),
    0xFFE8FFF4.toInt(),
    0xFFE8F8FF.toInt(),
)
/**
 * x and y map to the vector's first and second components, so each corner animates both axes under
 * one tween.
 */
private val OffsetAnimationConverter = TwoWayConverter<Offset, AnimationVector2D>(
    convertToVector = { AnimationVector2D(it.x, it.y) },
    convertFromVector = { vector -> Offset(vector.v1, vector.v2) },
)
