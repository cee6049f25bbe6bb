package com.symerio.scanner.ui.camera

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class GalleryPickerLaunch(
    private val galleryPicker: ManagedActivityResultLauncher<String, Uri?>,
) : () -> Unit {
    /**
     * The MIME filter lets the picker offer images of any subtype.
     */
    override fun invoke() { galleryPicker.launch("image/*") }
}
