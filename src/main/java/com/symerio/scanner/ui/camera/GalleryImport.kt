/*
 * Imports a picked gallery image as a capture. The picked content is first copied into a cache
 * file, and the view model then builds a scan from that file's path. importGalleryPick starts with
 * onCaptureStarted and ends each path with onCaptureFinished or onCaptureFailed, showing the same
 * toast on every failure. The copy runs on the IO dispatcher and the import on the Default
 * dispatcher.
 */
package com.symerio.scanner.ui.camera

import android.content.Context
import android.net.Uri
import android.widget.Toast
import com.symerio.scanner.R
import com.symerio.scanner.model.CapturedScan
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class GalleryImport(
    private val viewModel: CameraViewModel,
    private val cacheDir: File,
    private val pickedFile: File,
) {
    suspend operator fun invoke(): CapturedScan? =
        viewModel.importFromGallery(cacheDir, pickedFile.absolutePath)
}

internal suspend fun importGalleryPick(
    viewModel: CameraViewModel,
    context: Context,
    uri: Uri,
) {
    viewModel.onCaptureStarted(manual = true, hasOverlay = false)
    try {
        val importRoot = File(context.cacheDir, "gallery_import").apply { mkdirs() }
        val copiedFile = File(importRoot, "pick_${System.currentTimeMillis()}.jpg")
        // The copy counts only if the resolver opened a stream and the file ended up non-empty; a
        // null stream makes the chain yield null, so copied is false.
        val copied = withContext(Dispatchers.IO) {
            context.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(copiedFile).use { output ->
                    input.copyTo(output)
                }
            } != null && copiedFile.length() > 0L
        }
        if (!copied) {
            viewModel.onCaptureFailed(manual = true, reason = "gallery_copy")
            Toast.makeText(context, R.string.camera_gallery_import_failed, Toast.LENGTH_SHORT).show()
            return
        }

        val capturesDir = File(context.cacheDir, "captures").apply { mkdirs() }
        val captured = withContext(Dispatchers.Default) {
            GalleryImport(viewModel = viewModel, cacheDir = capturesDir, pickedFile = copiedFile)()
        }
        if (captured != null) {
            viewModel.onCaptureFinished(captured, manual = true)
        } else {
            viewModel.onCaptureFailed(manual = true, reason = "gallery_import")
            Toast.makeText(context, R.string.camera_gallery_import_failed, Toast.LENGTH_SHORT).show()
        }
    } catch (_: Throwable) {
        viewModel.onCaptureFailed(manual = true, reason = "gallery_import")
        Toast.makeText(context, R.string.camera_gallery_import_failed, Toast.LENGTH_SHORT).show()
    }
}
