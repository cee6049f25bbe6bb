// Stand-in for OpenCV's Android bitmap glue (its natives are Android-only): copies the pixels between an
// android.graphics.Bitmap and a Mat in Java. bitmapToMat gives CV_8UC4 RGBA, as OpenCV's does;
// matToBitmap takes CV_8UC1 (gray), CV_8UC3 (RGB) or CV_8UC4 (RGBA) of the bitmap's size.
package org.opencv.android;

import android.graphics.Bitmap;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {
    public static void bitmapToMat(Bitmap bitmap, Mat mat) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        byte[] rgba = new byte[w * h * 4];
        for (int i = 0; i < argb.length; i++) {
            int c = argb[i];
            rgba[i * 4] = (byte) (c >> 16);
            rgba[i * 4 + 1] = (byte) (c >> 8);
            rgba[i * 4 + 2] = (byte) c;
            rgba[i * 4 + 3] = (byte) (c >>> 24);
        }
        mat.create(h, w, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    public static void matToBitmap(Mat mat, Bitmap bitmap) {
        int w = mat.cols(), h = mat.rows(), ch = mat.channels();
        if (w != bitmap.getWidth() || h != bitmap.getHeight() || mat.depth() != CvType.CV_8U) {
            throw new IllegalArgumentException("Mat " + mat + " does not fit bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight());
        }
        byte[] data = new byte[w * h * ch];
        mat.get(0, 0, data);
        int[] argb = new int[w * h];
        for (int i = 0; i < argb.length; i++) {
            int r = data[i * ch] & 0xff;
            int g = ch >= 3 ? data[i * ch + 1] & 0xff : r;
            int b = ch >= 3 ? data[i * ch + 2] & 0xff : r;
            int a = ch == 4 ? data[i * ch + 3] & 0xff : 0xff;
            argb[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        bitmap.setPixels(argb, 0, w, 0, 0, w, h);
    }
}
