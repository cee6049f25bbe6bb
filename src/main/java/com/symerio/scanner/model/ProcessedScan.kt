/*
 * Carries the output of processing one captured scan and parcels it by hand. It holds the
 * corrected image, the source capture, an optional default enhancement with its mode, status and
 * reason, a detected scene and a quality report path. writeToParcel and createFromParcel must
 * handle the fields in the same order, since the parcel stores no field names.
 */
package com.symerio.scanner.model

import android.os.Parcel
import android.os.Parcelable

data class ProcessedScan(
    val correctedImagePath: String,
    val originalCapture: CapturedScan,
    val defaultEnhancedImagePath: String? = null,
    val defaultEnhancementMode: EnhancementMode? = null,
    val defaultEnhancementStatus: String? = null,
    val defaultEnhancementReason: String? = null,
    val detectedScene: DocumentScene? = null,
    val qualityReportPath: String? = null,
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(correctedImagePath)
        // The nested capture is written in place, so CapturedScan.CREATOR must read it back at
        // this same position.
        originalCapture.writeToParcel(parcel, flags)
        parcel.writeString(defaultEnhancedImagePath)
        // A 0/1 flag comes before the enum name so that null round-trips; the reader checks the
        // flag before it reads a string.
        if (defaultEnhancementMode == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeString(defaultEnhancementMode.name)
        }
        parcel.writeString(defaultEnhancementStatus)
        parcel.writeString(defaultEnhancementReason)
        if (detectedScene == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeString(detectedScene.name)
        }
        parcel.writeString(qualityReportPath)
    }

    companion object CREATOR : Parcelable.Creator<ProcessedScan> {
        /**
         * The !! on the first readString throws if that slot holds null.
         */
        override fun createFromParcel(parcel: Parcel): ProcessedScan = ProcessedScan(
            correctedImagePath = parcel.readString()!!,
            originalCapture = CapturedScan.CREATOR.createFromParcel(parcel),
            defaultEnhancedImagePath = parcel.readString(),
            defaultEnhancementMode = if (parcel.readInt() == 0) null else EnhancementMode.valueOf(parcel.readString()!!),
            defaultEnhancementStatus = parcel.readString(),
            defaultEnhancementReason = parcel.readString(),
            detectedScene = if (parcel.readInt() == 0) null else DocumentScene.valueOf(parcel.readString()!!),
            qualityReportPath = parcel.readString(),
        )

        override fun newArray(size: Int): Array<ProcessedScan?> = arrayOfNulls(size)
    }
}
