package com.symerio.scanner.plugin

import android.content.Context
import android.graphics.Bitmap
import java.io.File

fun saveEnhancedBitmapForPlugin(
    context: Context,
    bitmap: Bitmap,
): String {
    val dir = File(context.cacheDir, "txx_scanner_plugin").apply { mkdirs() }
    val outFile = File(dir, "enhanced_${System.currentTimeMillis()}.jpg")
    val saved = outFile.outputStream().use {
        bitmap.compress(Bitmap.CompressFormat.JPEG, 92, it)
    }
    // Failed compression or empty output is deleted and thrown, so callers never receive a path to
    // an unusable image.
    if (!saved || !outFile.exists() || outFile.length() <= 0L) {
        runCatching { outFile.delete() }
        throw IllegalStateException("增强图保存失败")
    }
    return outFile.absolutePath
}
