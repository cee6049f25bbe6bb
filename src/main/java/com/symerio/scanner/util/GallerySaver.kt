package com.symerio.scanner.util

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import com.symerio.scanner.R
import com.symerio.scanner.model.ProcessedScan
import com.symerio.scanner.ui.result.saveProcessedScansToGallery

/**
 * 把处理好的页面以 JPEG 写入系统相册（MediaStore 的 Pictures）。
 */
object GallerySaver {

    /** Every page of one batch; false when any page fails. */
    fun saveAll(context: Context, processedScans: List<ProcessedScan>): Boolean =
        saveProcessedScansToGallery(context, processedScans)

    fun saveBitmap(context: Context, bitmap: Bitmap, filename: String): Boolean {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, filename)
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            // Before Android 10 MediaStore places new images in Pictures by itself.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
            }
        }
        val uri = runCatching { resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) }.getOrNull()
            ?: return false
        val written = runCatching {
            resolver.openOutputStream(uri)?.use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) } ?: false
        }.getOrDefault(false)
        // A half-written entry is removed so the gallery shows no broken image.
        if (!written) runCatching { resolver.delete(uri, null, null) }
        return written
    }

    fun showSaveResult(context: Context, success: Boolean) {
        Toast.makeText(
            context,
            if (success) R.string.saved_success else R.string.save_failed,
            Toast.LENGTH_SHORT,
        ).show()
    }
}
