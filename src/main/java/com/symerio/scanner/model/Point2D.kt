package com.symerio.scanner.model

import android.os.Parcel
import android.os.Parcelable

/**
 * A point in normalised [0, 1] or pixel space, as the caller uses it. Written as x then y.
 */
data class Point2D(
    val x: Float,
    val y: Float,
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeFloat(x)
        parcel.writeFloat(y)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Point2D> =
            object : Parcelable.Creator<Point2D> {
                override fun createFromParcel(parcel: Parcel): Point2D =
                    Point2D(parcel.readFloat(), parcel.readFloat())

                override fun newArray(size: Int): Array<Point2D?> = arrayOfNulls(size)
            }
    }
}
