/*
 * Holds a document quadrilateral as four points (top-left, top-right, bottom-right, bottom-left)
 * plus a confidence score, and passes it through an Android Parcel. writeToParcel and CREATOR
 * write and read the fields in the same order, so the two must change together.
 */
package com.symerio.scanner.model

import android.os.Parcel
import android.os.Parcelable

data class DocumentCorners(
    val topLeft: Point2D,
    val topRight: Point2D,
    val bottomRight: Point2D,
    val bottomLeft: Point2D,
    val confidence: Float = 1f,
) : Parcelable {
    /**
     * Lists the corners clockwise from top-left, building a new list on each read.
     */
    val points: List<Point2D>
        get() = listOf(topLeft, topRight, bottomRight, bottomLeft)

    fun withConfidence(confidence: Float): DocumentCorners = copy(confidence = confidence)

    // Guide frames such as fullFrame() carry a near-zero confidence.
    fun isGuidePlaceholder(): Boolean = confidence <= 0.011f

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        topLeft.writeToParcel(parcel, flags)
        topRight.writeToParcel(parcel, flags)
        bottomRight.writeToParcel(parcel, flags)
        bottomLeft.writeToParcel(parcel, flags)
        parcel.writeFloat(confidence)
    }

    companion object {
        /**
         * Returns a rectangle inset by 0.05 on each side with confidence 0, so
         * isGuidePlaceholder() is true for it.
         */
        fun fullFrame(): DocumentCorners =
            DocumentCorners(
                topLeft = Point2D(0.05f, 0.05f),
                topRight = Point2D(0.95f, 0.05f),
                bottomRight = Point2D(0.95f, 0.95f),
                bottomLeft = Point2D(0.05f, 0.95f),
                confidence = 0f,
            )

        @JvmField
        val CREATOR: Parcelable.Creator<DocumentCorners> =
            object : Parcelable.Creator<DocumentCorners> {
                // Point2D.CREATOR must read exactly what Point2D.writeToParcel writes, or every
                // later field is misread.
                override fun createFromParcel(parcel: Parcel): DocumentCorners =
                    DocumentCorners(
                        topLeft = Point2D.CREATOR.createFromParcel(parcel),
                        topRight = Point2D.CREATOR.createFromParcel(parcel),
                        bottomRight = Point2D.CREATOR.createFromParcel(parcel),
                        bottomLeft = Point2D.CREATOR.createFromParcel(parcel),
                        confidence = parcel.readFloat(),
                    )

                override fun newArray(size: Int): Array<DocumentCorners?> =
                    arrayOfNulls(size)
            }
    }
}
