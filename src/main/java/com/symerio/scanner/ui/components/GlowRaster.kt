/*
 * Renders a soft halo around a four-point outline into an offscreen ARGB bitmap, then tints it
 * with a rotated sweep gradient when it is drawn. draw spreads blurred circles along the outline's
 * perimeter, erases a band along the path, and returns a GlowSprite whose origin maps bitmap
 * pixels back to path coordinates. The bitmap, key and origin are cached, so repeated calls with
 * nearly the same points return the stored sprite without redrawing. drawColored masks a gradient
 * with that sprite on the caller's canvas, and release frees the bitmap.
 */
package com.symerio.scanner.ui.components

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.SweepGradient

import androidx.compose.ui.geometry.Offset

import com.symerio.scanner.vision.AdaptivePreviewPerformance

import kotlin.math.hypot

internal class GlowRaster {

    /**
     * A single backing bitmap shared by every returned sprite, so a rebuild overwrites the pixels
     * of sprites handed out earlier.
     */
    private var bitmap: Bitmap? = null
    private var lastKey = 0
    private val canvas = Canvas()
    private val bounds = RectF()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        color = 0xFFFFFFFF.toInt()
    }
    private val puffPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = 0xFFFFFFFF.toInt()
    }
    private val clearXfer = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    private val dstIn = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
    private val tintPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val sweepMatrix = Matrix()
    private val bitmapMatrix = Matrix()
    private val layerBounds = RectF()
    private var lastOrigin = Offset.Zero

    fun draw(
        path: Path,
        corePx: Float,
        haloEachPx: Float,
        points: List<Offset>,
        quality: AdaptivePreviewPerformance.GlowQuality,
    ): GlowSprite? {
        path.computeBounds(bounds, true)
        if (bounds.isEmpty) return null
        // A matching key only counts as a cache hit while the stored bitmap exists and is not
        // recycled.
        val key = cacheKey(points, corePx, haloEachPx, quality)
        val existing = bitmap
        if (key == lastKey && existing != null && !existing.isRecycled) {
            return GlowSprite(existing, lastOrigin, rebuilt = false)
        }

        // For example, haloEachPx 5 gives 2.1, which is raised to the 3 px floor.
        val blurRadius = (haloEachPx * 0.42f).coerceAtLeast(3f)
        val stroke = corePx + 6f
        // The margin covers the outward puff offset, the puff radius and the blur. For example,
        // corePx 4, haloEachPx 10 and blur 4.2 give 16 + 4 + 4.2 + 6 = 30.2.
        val margin = haloEachPx * 1.6f + corePx + blurRadius + 6f
        // With bounds 100 wide and a margin of 30.2, this truncates 160.4 to 160.
        val width = (bounds.width() + margin * 2f).toInt().coerceAtLeast(1)
        val height = (bounds.height() + margin * 2f).toInt().coerceAtLeast(1)
        // This may be a larger reused bitmap, already erased to transparent.
        val layer = obtain(width, height)
        canvas.setBitmap(layer)
        canvas.save()
        // Shifts path coordinates so that bounds.left - margin lands on pixel 0, which matches
        // lastOrigin below.
        canvas.translate(-bounds.left + margin, -bounds.top + margin)
        puffPaint.shader = null
        puffPaint.xfermode = null
        puffPaint.maskFilter = BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL)
        drawCloudPuffs(points, corePx, haloEachPx, quality)
        // Clear the core stroke area so only the surrounding halo remains.
        paint.shader = null
        paint.maskFilter = null
        // CLEAR erases every pixel under a stroke corePx + 6 wide, including blurred puff pixels.
        paint.xfermode = clearXfer
        paint.style = Paint.Style.STROKE
        paint.alpha = 0xFF
        paint.strokeWidth = stroke
        canvas.drawPath(path, paint)
        // The xfermode is reset because the paint is shared across calls.
        paint.xfermode = null
        canvas.restore()
        canvas.setBitmap(null)

        lastKey = key
        // The bitmap's top-left in path coordinates, reused on cache hits.
        lastOrigin = Offset(bounds.left - margin, bounds.top - margin)
        return GlowSprite(layer, lastOrigin, rebuilt = true)
    }

    fun drawColored(
        nativeCanvas: Canvas,
        sprite: GlowSprite,
        center: Offset,
        sweepDeg: Float,
    ) {
        val spriteBitmap = sprite.bitmap
        layerBounds.set(
            sprite.origin.x,
            sprite.origin.y,
            sprite.origin.x + spriteBitmap.width,
            sprite.origin.y + spriteBitmap.height,
        )
        val sweep = SweepGradient(center.x, center.y, GlowSweepColors, null)
        sweepMatrix.reset()
        sweepMatrix.setRotate(sweepDeg, center.x, center.y)
        sweep.setLocalMatrix(sweepMatrix)
        // An offscreen layer keeps DST_IN from erasing what the caller has already drawn outside
        // the gradient.
        val save = nativeCanvas.saveLayer(layerBounds, null)
        tintPaint.xfermode = null
        tintPaint.shader = sweep
        nativeCanvas.drawRect(layerBounds, tintPaint)
        val bitmapShader = BitmapShader(spriteBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        bitmapMatrix.reset()
        bitmapMatrix.setTranslate(sprite.origin.x, sprite.origin.y)
        // Translating by the origin aligns sprite pixels with layerBounds, and DST_IN then keeps
        // gradient colour only where the sprite has alpha.
        bitmapShader.setLocalMatrix(bitmapMatrix)
        tintPaint.shader = bitmapShader
        tintPaint.xfermode = dstIn
        nativeCanvas.drawRect(layerBounds, tintPaint)
        tintPaint.xfermode = null
        tintPaint.shader = null
        nativeCanvas.restoreToCount(save)
    }

    private fun cacheKey(
        points: List<Offset>,
        corePx: Float,
        haloEachPx: Float,
        quality: AdaptivePreviewPerformance.GlowQuality,
    ): Int {
        // Points are quantized so that jitter within one cell keeps the key. For example, with
        // quant 2, x values of 100.5 and 101.9 both give 50.
        val quant = if (quality <= AdaptivePreviewPerformance.GlowQuality.LITE) 3f else 2f
        var key = corePx.toBits() xor haloEachPx.toBits() xor quality.ordinal
        points.forEach { point ->
            key = key * 31 + (point.x / quant).toInt()
            key = key * 31 + (point.y / quant).toInt()
        }
        return key
    }

    private fun drawCloudPuffs(
        points: List<Offset>,
        corePx: Float,
        haloEachPx: Float,
        quality: AdaptivePreviewPerformance.GlowQuality,
    ) {
        // Only four-point outlines get puffs; any other count leaves the bitmap empty apart from
        // the cleared stroke.
        if (points.size != 4) return
        val centerX = points.sumOf { it.x.toDouble() }.toFloat() / 4f
        val centerY = points.sumOf { it.y.toDouble() }.toFloat() / 4f
        val edge = FloatArray(4)
        for (index in 0 until 4) {
            val start = points[index]
            val end = points[(index + 1) % 4]
            edge[index] = hypot((end.x - start.x).toDouble(), (end.y - start.y).toDouble()).toFloat()
        }
        // The floor of 1 keeps the division in progress from failing on degenerate quads.
        val total = edge.sum().coerceAtLeast(1f)
        var distance = 0f
        var seg = 0
        var walked = 0f
        val step = if (quality == AdaptivePreviewPerformance.GlowQuality.FULL) CLOUD_STEP_PX else 14f
        val corners = 4
        while (distance < total) {
            // seg stops at the last edge, so leftover distance stays there and t clamps to 1.
            while (seg < corners - 1 && walked > edge[seg]) {
                walked -= edge[seg]
                seg++
            }
            val start = points[seg]
            val end = points[(seg + 1) % corners]
            val segLen = edge[seg].coerceAtLeast(1f)
            val t = (walked / segLen).coerceIn(0f, 1f)
            val x = start.x + (end.x - start.x) * t
            val y = start.y + (end.y - start.y) * t
            var nx = -(end.y - start.y) / segLen
            var ny = (end.x - start.x) / segLen
            // Flips the edge normal so it points away from the centroid, which sends the first
            // puff outward.
            if ((x - centerX) * nx + (y - centerY) * ny < 0f) {
                nx = -nx
                ny = -ny
            }
            val progress = distance / total
            val noise = cloudNoise(progress)
            val bandAmp = haloEachPx * 0.18f
            val offset = corePx * 0.5f + GLOW_GAP_PX + bandAmp
            puffPaint.alpha = ((0.88f + noise * 0.12f) * GLOW_START_ALPHA).toInt()
            canvas.drawCircle(
                x + nx * offset,
                y + ny * offset,
                haloEachPx * (0.9f + noise * 0.16f),
                puffPaint,
            )
            // Only FULL quality adds a second, smaller puff on the inward side.
            if (quality == AdaptivePreviewPerformance.GlowQuality.FULL) {
                val inner = cloudNoise(progress + 0.19f)
                val innerOffset = corePx * 0.5f + GLOW_GAP_PX + haloEachPx * 0.14f
                puffPaint.alpha = ((0.72f + inner * 0.1f) * GLOW_START_ALPHA).toInt()
                canvas.drawCircle(
                    x - nx * innerOffset,
                    y - ny * innerOffset,
                    haloEachPx * (0.82f + inner * 0.14f),
                    puffPaint,
                )
            }
            // For example, four 100 px edges with step 14 place 29 puffs, at distances 0 through
            // 392.
            walked += step
            distance += step
        }
    }

    fun release() {
        bitmap?.recycle()
        bitmap = null
        lastKey = 0
    }

    private fun obtain(width: Int, height: Int): Bitmap {
        val current = bitmap
        // Reuses any bitmap at least as large in both dimensions, so the sprite can be bigger than
        // the computed size.
        if (current != null && current.width >= width && current.height >= height) {
            current.eraseColor(Color.TRANSPARENT)
            return current
        }
        // The old bitmap is recycled before it is replaced, so a sprite still holding it becomes
        // unusable.
        current?.recycle()
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { bitmap = it }
    }
}
