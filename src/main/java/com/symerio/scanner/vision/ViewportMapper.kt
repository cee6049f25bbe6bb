/*
 * Maps points between normalized image coordinates and view pixels, given the rectangle the image
 * occupies inside a view. Callers first build an ImageRect with fillCenterRect or fitCenterRect,
 * then pass it to normalizedToView or viewToNormalized. For a rect with positive width and height,
 * those two functions undo each other.
 */
package com.symerio.scanner.vision

import androidx.compose.ui.geometry.Offset

object ViewportMapper {
    data class ImageRect(
        val left: Float,
        val top: Float,
        val right: Float,
        val bottom: Float,
    ) {
        val width: Float get() = right - left
        val height: Float get() = bottom - top
    }

    /** Center-crop fill. */
    fun fillCenterRect(imageWidth: Float, imageHeight: Float, viewWidth: Float, viewHeight: Float): ImageRect {
        // A non-positive image size would divide by zero below, so the whole view is used instead.
        if (imageWidth <= 0f || imageHeight <= 0f) {
            return ImageRect(0f, 0f, viewWidth, viewHeight)
        }
        // The larger scale makes the image cover the view and overflow on one axis. For example, a
        // 640x480 image in a 1080x1920 view gets scale 4, giving 2560x1920 and left -740.
        val scale = maxOf(viewWidth / imageWidth, viewHeight / imageHeight)
        val fittedWidth = imageWidth * scale
        val fittedHeight = imageHeight * scale
        val left = (viewWidth - fittedWidth) / 2f
        val top = (viewHeight - fittedHeight) / 2f
        return ImageRect(left, top, left + fittedWidth, top + fittedHeight)
    }

    /** Center-fit preserving aspect ratio (letterbox). */
    fun fitCenterRect(imageWidth: Float, imageHeight: Float, viewWidth: Float, viewHeight: Float): ImageRect {
        if (imageWidth <= 0f || imageHeight <= 0f) {
            return ImageRect(0f, 0f, viewWidth, viewHeight)
        }
        // The smaller scale keeps the whole image visible. With the same 640x480 image in a
        // 1080x1920 view, the scale is 1.6875, giving 1080x810 and top 555.
        val scale = minOf(viewWidth / imageWidth, viewHeight / imageHeight)
        val fittedWidth = imageWidth * scale
        val fittedHeight = imageHeight * scale
        val left = (viewWidth - fittedWidth) / 2f
        val top = (viewHeight - fittedHeight) / 2f
        return ImageRect(left, top, left + fittedWidth, top + fittedHeight)
    }

    fun normalizedToView(normalizedX: Float, normalizedY: Float, imageRect: ImageRect): Offset {
        return Offset(
            x = imageRect.left + normalizedX * imageRect.width,
            y = imageRect.top + normalizedY * imageRect.height,
        )
    }

    fun viewToNormalized(viewX: Float, viewY: Float, imageRect: ImageRect): Pair<Float, Float> {
        // A zero-size rect would divide by zero, so (0, 0) is returned. Points outside the rect
        // map to values below 0 or above 1.
        if (imageRect.width <= 0f || imageRect.height <= 0f) {
            return 0f to 0f
        }
        return (viewX - imageRect.left) / imageRect.width to (viewY - imageRect.top) / imageRect.height
    }
}
