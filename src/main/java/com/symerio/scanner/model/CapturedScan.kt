/*
 * Carries one capture's image path, rotation, detected corners, frame metrics and tuning values
 * through a hand-written Parcelable. writeToParcel and Creator.createFromParcel must keep the same
 * field order and types, because Parcel reads are positional. Several defaults copy earlier
 * constructor values, so a scan built without them has originalCorners and roughGuideCorners equal
 * to corners.
 */
package com.symerio.scanner.model

import android.os.Parcel
import android.os.Parcelable

data class CapturedScan(
    val imagePath: String,
    val rotationDegrees: Int,
    val corners: DocumentCorners,
    val analysisFrameWidth: Int = 0,
    val analysisFrameHeight: Int = 0,
    val captureWidth: Int = 0,
    val captureHeight: Int = 0,
    val originalCorners: DocumentCorners = corners,
    val originalRotationDegrees: Int = rotationDegrees,
    val captureFrameSource: String = "unknown",
    val captureFrameSharpness: Double = 0.0,
    val captureFrameAgeMs: Long = 0L,
    val roughGuideCorners: DocumentCorners = corners,
    val captureTuningExposure: String = "unknown",
    val captureTuningShadow: String = "unknown",
    val captureTuningMinSharpness: Double = 0.0,
    val captureTuningPreviewBlurSharpness: Double = 0.0,
    val captureTuningMinAutoConfidence: Float = 0f,
    val captureTuningMaxAngleDeviation: Double = 0.0,
    val useTxxNativeEngine: Boolean = false,
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(imagePath)
        parcel.writeInt(rotationDegrees)
        // DocumentCorners writes its own fields inline here, and its CREATOR reads them back from
        // the same position.
        corners.writeToParcel(parcel, flags)
        parcel.writeInt(analysisFrameWidth)
        parcel.writeInt(analysisFrameHeight)
        parcel.writeInt(captureWidth)
        parcel.writeInt(captureHeight)
        originalCorners.writeToParcel(parcel, flags)
        parcel.writeInt(originalRotationDegrees)
        parcel.writeString(captureFrameSource)
        parcel.writeDouble(captureFrameSharpness)
        parcel.writeLong(captureFrameAgeMs)
        roughGuideCorners.writeToParcel(parcel, flags)
        parcel.writeString(captureTuningExposure)
        parcel.writeString(captureTuningShadow)
        parcel.writeDouble(captureTuningMinSharpness)
        parcel.writeDouble(captureTuningPreviewBlurSharpness)
        parcel.writeFloat(captureTuningMinAutoConfidence)
        parcel.writeDouble(captureTuningMaxAngleDeviation)
        // The Boolean is stored as an int, 1 for true and 0 for false. The reader treats any
        // nonzero value as true.
        parcel.writeInt(if (useTxxNativeEngine) 1 else 0)
    }

    /**
     * Zero means the written contents hold no file descriptors.
     */
    override fun describeContents(): Int = 0

    class Creator : Parcelable.Creator<CapturedScan> {
        /**
         * The arguments are positional and follow writeToParcel's order exactly. The !! on the
         * four strings would throw if a null were read, but the writer only writes non-null String
         * properties.
         */
        override fun createFromParcel(parcel: Parcel): CapturedScan = CapturedScan(
            parcel.readString()!!,
            parcel.readInt(),
            DocumentCorners.CREATOR.createFromParcel(parcel),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            DocumentCorners.CREATOR.createFromParcel(parcel),
            parcel.readInt(),
            parcel.readString()!!,
            parcel.readDouble(),
            parcel.readLong(),
            DocumentCorners.CREATOR.createFromParcel(parcel),
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readDouble(),
            parcel.readDouble(),
            parcel.readFloat(),
            parcel.readDouble(),
            parcel.readInt() != 0,
        )

        /**
         * Parcelable.Creator requires this for arrays of the type, and every slot starts null.
         */
        override fun newArray(size: Int): Array<CapturedScan?> = arrayOfNulls(size)
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a plain static field, which the Android Parcelable lookup
         * expects.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<CapturedScan> = Creator()
    }
}
