/*
 * Shows a photo fitted to the view and lets the user drag the corners of a document quad over it.
 * Corners are stored in bitmap pixels and mapped to view pixels through bitmapToView for drawing
 * and hit-testing, then mapped back through its inverse while dragging. Both setImageBitmap and
 * setPoints must have been called before anything is drawn or touch is handled. getCropPoints
 * hands out copies.
 */
package com.zy.doc_correct.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Shows the photo fitted in the view with the document quad over it; each corner can be dragged.
 * Points are kept in bitmap pixels, in the order LT, RT, RB, LB.
 */
public class DocumentCorrectImageView extends ImageView {
    /**
     * Drags write new points into this array, so the array passed to setPoints sees the edits.
     */
    private Point[] points;
    /**
     * Only set through the setImageBitmap override; other ways of setting the image leave it
     * unchanged.
     */
    private Bitmap bitmap;
    /** Index of the corner being dragged, -1 for none. */
    private int dragging = -1;
    /**
     * The grab radius is 32 dp, and the corner dots are drawn at a third of it, about 10.7 dp.
     */
    private final float touchRadius;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DocumentCorrectImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // FIT_CENTER makes the image matrix a uniform scale plus a centring offset, which
        // bitmapToView builds on.
        setScaleType(ScaleType.FIT_CENTER);
        float density = getResources().getDisplayMetrics().density;
        touchRadius = 32 * density;
        linePaint.setColor(Color.rgb(0x1E, 0x90, 0xFF));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * density);
        cornerPaint.setColor(Color.rgb(0x1E, 0x90, 0xFF));
    }

    public void setPoints(Point[] points) {
        this.points = points;
        invalidate();
    }

    /**
     * The four corners in bitmap pixels, LT, RT, RB, LB; null when there are none.
     */
    public Point[] getCropPoints() {
        // Returns copies, so changes the caller makes cannot move the view's corners.
        if (points == null || bitmap == null) return null;
        Point[] copy = new Point[points.length];
        for (int i = 0; i < points.length; i++) copy[i] = new Point(points[i]);
        return copy;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        super.setImageBitmap(bm);
    }

    /** Bitmap pixels to view pixels, as the image is drawn (the drawable may be density-scaled). */
    private Matrix bitmapToView() {
        // The image matrix maps drawable units into the padded content box. The preScale first
        // converts bitmap pixels to drawable units. For example, a 1000 px bitmap shown as a
        // 500-unit drawable is scaled by 0.5.
        Matrix m = new Matrix(getImageMatrix());
        m.preScale((float) getDrawable().getIntrinsicWidth() / bitmap.getWidth(),
                (float) getDrawable().getIntrinsicHeight() / bitmap.getHeight());
        // The image matrix is relative to the content box, so padding is added to reach view
        // coordinates.
        m.postTranslate(getPaddingLeft(), getPaddingTop());
        return m;
    }

    /**
     * The matrix is rebuilt on every call, so it follows any layout change.
     */
    private float[] toView(Point p) {
        float[] xy = {p.x, p.y};
        bitmapToView().mapPoints(xy);
        return xy;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (points == null || bitmap == null) return;
        Path path = new Path();
        for (int i = 0; i < points.length; i++) {
            float[] xy = toView(points[i]);
            if (i == 0) path.moveTo(xy[0], xy[1]);
            else path.lineTo(xy[0], xy[1]);
        }
        // Closing the path joins LB back to LT.
        path.close();
        canvas.drawPath(path, linePaint);
        // The dots are drawn after the outline so they cover the line ends.
        for (Point p : points) {
            float[] xy = toView(p);
            canvas.drawCircle(xy[0], xy[1], touchRadius / 3, cornerPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (points == null || bitmap == null) return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // The search starts at the grab radius, so only corners within it qualify. Because
                // the comparison is <=, a later corner wins an exact tie.
                dragging = -1;
                float best = touchRadius;
                for (int i = 0; i < points.length; i++) {
                    float[] xy = toView(points[i]);
                    float d = (float) Math.hypot(xy[0] - event.getX(), xy[1] - event.getY());
                    if (d <= best) {
                        best = d;
                        dragging = i;
                    }
                }
                // Returning false on a down event means the view is not sent the rest of that
                // gesture.
                return dragging >= 0;
            }
            case MotionEvent.ACTION_MOVE: {
                if (dragging < 0) return false;
                // View pixels back to bitmap pixels, kept inside the bitmap.
                Matrix inverse = new Matrix();
                // The inverse is recomputed on each move, from the current layout.
                bitmapToView().invert(inverse);
                float[] xy = {event.getX(), event.getY()};
                inverse.mapPoints(xy);
                int w = bitmap.getWidth(), h = bitmap.getHeight();
                // Each coordinate is clamped to 0..w and 0..h inclusive. For example, with w =
                // 1000, x = -5 becomes 0 and x = 1003.6 becomes 1000.
                points[dragging] = new Point(Math.round(Math.max(0, Math.min(w, xy[0]))), Math.round(Math.max(0, Math.min(h, xy[1]))));
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Releases the corner when the gesture ends.
                dragging = -1;
                return true;
        }
        return super.onTouchEvent(event);
    }
}
