// Stand-in for Huawei ML Kit's document-skew engine (served by no registry here), done with OpenCV:
// detection finds the largest convex quadrilateral of the frame's edges (code 0 with its corners, 1 when
// there is none); correction warps the bitmap so the four given corners become the output rectangle.
package com.huawei.hms.mlsdk.dsc.p;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;

import com.huawei.hms.mlkit.dsc.common.DscFrameParcel;
import com.huawei.hms.mlkit.dsc.common.DscOptionsParcel;
import com.huawei.hms.mlkit.dsc.common.DscParcel;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import java.util.ArrayList;
import java.util.List;

public class b {
    private static final int NOT_FOUND = 1;
    private static final int FAILED = 2;
    /** Detection works on a copy at most this long, then scales the corners back. */
    private static final int DETECT_MAX_SIDE = 800;
    /** A document covers at least this share of the frame. */
    private static final double MIN_AREA_RATIO = 0.1;

    private static final b INSTANCE = new b();
    private boolean ready;

    public static b b() {
        return INSTANCE;
    }

    public synchronized void a(Context context) {
        ready = OpenCVLoader.initLocal();
    }

    /** 0 when the engine can run, negative when its natives did not load. */
    public synchronized int a(DscOptionsParcel options) {
        return ready ? 0 : -1;
    }

    public synchronized void b(Context context) {
        ready = false;
    }

    public DscParcel a(Context context, Bundle bundle, DscFrameParcel frame, DscOptionsParcel options) {
        if (!OpenCVLoader.initLocal() || frame.bitmap == null) return new DscParcel(FAILED);
        Mat rgba = new Mat();
        Utils.bitmapToMat(frame.bitmap, rgba);
        return frame.textDetect ? detect(rgba) : correct(rgba, frame);
    }

    private static DscParcel detect(Mat rgba) {
        double scale = Math.min(1.0, (double) DETECT_MAX_SIDE / Math.max(rgba.cols(), rgba.rows()));
        Mat gray = new Mat();
        Imgproc.cvtColor(rgba, gray, Imgproc.COLOR_RGBA2GRAY);
        if (scale < 1.0) Imgproc.resize(gray, gray, new Size(), scale, scale, Imgproc.INTER_AREA);
        Imgproc.GaussianBlur(gray, gray, new Size(5, 5), 0);
        Mat edges = new Mat();
        Imgproc.Canny(gray, edges, 50, 150);
        Imgproc.dilate(edges, edges, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(3, 3)));
        List<MatOfPoint> contours = new ArrayList<>();
        Imgproc.findContours(edges, contours, new Mat(), Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);
        double minArea = MIN_AREA_RATIO * gray.cols() * gray.rows();
        org.opencv.core.Point[] best = null;
        double bestArea = 0;
        for (MatOfPoint contour : contours) {
            MatOfPoint2f c2f = new MatOfPoint2f(contour.toArray());
            MatOfPoint2f approx = new MatOfPoint2f();
            Imgproc.approxPolyDP(c2f, approx, 0.02 * Imgproc.arcLength(c2f, true), true);
            if (approx.total() != 4) continue;
            double area = Imgproc.contourArea(approx);
            if (area < minArea || area <= bestArea || !Imgproc.isContourConvex(new MatOfPoint(approx.toArray()))) continue;
            best = approx.toArray();
            bestArea = area;
        }
        if (best == null) return new DscParcel(NOT_FOUND);
        // Left-top has the smallest x+y, right-bottom the largest; right-top the largest x-y, left-bottom the largest y-x.
        org.opencv.core.Point lt = best[0], rb = best[0], rt = best[0], lb = best[0];
        for (org.opencv.core.Point p : best) {
            if (p.x + p.y < lt.x + lt.y) lt = p;
            if (p.x + p.y > rb.x + rb.y) rb = p;
            if (p.x - p.y > rt.x - rt.y) rt = p;
            if (p.y - p.x > lb.y - lb.x) lb = p;
        }
        return new DscParcel(toPoint(lt, scale), toPoint(rt, scale), toPoint(lb, scale), toPoint(rb, scale));
    }

    private static DscParcel correct(Mat rgba, DscFrameParcel frame) {
        Point lt = frame.leftTop, rt = frame.rightTop, lb = frame.leftBottom, rb = frame.rightBottom;
        int width = (int) Math.round(Math.max(distance(lt, rt), distance(lb, rb)));
        int height = (int) Math.round(Math.max(distance(lt, lb), distance(rt, rb)));
        if (width < 1 || height < 1) return new DscParcel(FAILED);
        MatOfPoint2f src = new MatOfPoint2f(toCv(lt), toCv(rt), toCv(rb), toCv(lb));
        MatOfPoint2f dst = new MatOfPoint2f(new org.opencv.core.Point(0, 0), new org.opencv.core.Point(width, 0),
                new org.opencv.core.Point(width, height), new org.opencv.core.Point(0, height));
        Mat warped = new Mat();
        Imgproc.warpPerspective(rgba, warped, Imgproc.getPerspectiveTransform(src, dst), new Size(width, height),
                Imgproc.INTER_LINEAR, Core.BORDER_REPLICATE);
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(warped, out);
        return new DscParcel(out);
    }

    private static Point toPoint(org.opencv.core.Point p, double scale) {
        return new Point((int) Math.round(p.x / scale), (int) Math.round(p.y / scale));
    }

    private static org.opencv.core.Point toCv(Point p) {
        return new org.opencv.core.Point(p.x, p.y);
    }

    private static double distance(Point a, Point b) {
        return Math.hypot(a.x - b.x, a.y - b.y);
    }
}
