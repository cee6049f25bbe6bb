package com.symerio.scanner.ui.camera

import android.content.Context
import android.net.Uri
import android.widget.Toast
import com.symerio.scanner.R
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importGalleryPick(
    viewModel: CameraViewModel,
    context: Context,
    uri: Uri,
) {
    // Marks the capture as started before any I/O, so each exit below must report finish or
    // failure.
    viewModel.onCaptureStarted(fromGalleryPick = true, useBestCapture = false)
    try {
        val importRoot = File(context.cacheDir, "gallery_import").apply { mkdirs() }
        // The millisecond timestamp keeps successive picks from overwriting each other's copy.
        val copiedFile = File(importRoot, "pick_${System.currentTimeMillis()}.jpg")
        val copied = withContext(Dispatchers.IO) {
            // A null stream (provider gave nothing) or an empty copied file both count as a failed
            // copy.
            context.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(copiedFile).use { output ->
                    input.copyTo(output)
                }
            } != null && copiedFile.length() > 0L
        }
        if (!copied) {
            viewModel.onCaptureFailed(fromGalleryPick = true, errorKey = "gallery_copy")
            Toast.makeText(context, R.string.camera_gallery_import_failed, Toast.LENGTH_SHORT).show()
            return
        }

        val capturesDir = File(context.cacheDir, "captures").apply { mkdirs() }
        // Scan processing runs off the main thread.
        val captured = withContext(Dispatchers.Default) {
            captureScan(viewModel = viewModel, capturesDir = capturesDir, imageFile = copiedFile)
        }
        if (captured != null) {
            viewModel.onCaptureFinished(captured, fromGalleryPick = true)
        } else {
            viewModel.onCaptureFailed(fromGalleryPick = true, errorKey = "gallery_import")
            Toast.makeText(context, R.string.camera_gallery_import_failed, Toast.LENGTH_SHORT).show()
        }
    } catch (_: Throwable) {
        // Any exception from copying or scanning ends in the same failure report and toast.
        viewModel.onCaptureFailed(fromGalleryPick = true, errorKey = "gallery_import")
        Toast.makeText(context, R.string.camera_gallery_import_failed, Toast.LENGTH_SHORT).show()
    }
}
