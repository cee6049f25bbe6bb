// Stand-in for Huawei ML Kit's engine frame parcel (served by no registry here): the bitmap, whether to
// detect, and for correction the four corners.
package com.huawei.hms.mlkit.dsc.common;

import android.graphics.Bitmap;
import android.graphics.Point;

public class DscFrameParcel {
    public Bitmap bitmap;
    public Point leftTop, rightTop, leftBottom, rightBottom;
    public boolean textDetect;
    public int width, height;

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setLeftTop(Point p) {
        leftTop = p;
    }

    public void setRightTop(Point p) {
        rightTop = p;
    }

    public void setLeftBottom(Point p) {
        leftBottom = p;
    }

    public void setRightBottom(Point p) {
        rightBottom = p;
    }

    public void setTextDetect(boolean textDetect) {
        this.textDetect = textDetect;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
