package com.symerio.scanner.ui.camera

import com.symerio.scanner.model.CapturedScan

internal class GalleryImport(
    private val viewModel: CameraViewModel,
    private val cacheDir: java.io.File,
    private val pickedFile: java.io.File,
) {
    /**
     * The picked file is passed by absolute path, and null means no scan came back.
     */
    suspend operator fun invoke(): CapturedScan? =
        viewModel.importFromGallery(cacheDir, pickedFile.absolutePath)
}
