// Stand-in for Huawei ML Kit's engine result parcel (served by no registry here): a result code, the
// detected corners or the corrected bitmap.
package com.huawei.hms.mlkit.dsc.common;

import android.graphics.Bitmap;
import android.graphics.Point;

public class DscParcel {
    private final int resultCode;
    private Point leftTop, rightTop, leftBottom, rightBottom;
    private Bitmap bitmap;

    public DscParcel(int resultCode) {
        this.resultCode = resultCode;
    }

    public DscParcel(Point leftTop, Point rightTop, Point leftBottom, Point rightBottom) {
        this(0);
        this.leftTop = leftTop;
        this.rightTop = rightTop;
        this.leftBottom = leftBottom;
        this.rightBottom = rightBottom;
    }

    public DscParcel(Bitmap bitmap) {
        this(0);
        this.bitmap = bitmap;
    }

    public int getResultCode() {
        return resultCode;
    }

    public Point getLeftTop() {
        return leftTop;
    }

    public Point getRightTop() {
        return rightTop;
    }

    public Point getLeftBottom() {
        return leftBottom;
    }

    public Point getRightBottom() {
        return rightBottom;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
