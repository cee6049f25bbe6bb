/*
 * Paints the detected document outline over the preview as a translucent filled polygon with a
 * solid edge. setPoints and reset each call invalidate, so onDraw repaints with the latest points
 * or nothing.
 */
package com.zy.doc_correct.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

/**
 * Overlay over the camera preview: draws the live document corners, in canvas pixels LT, RT, RB, LB.
 */
public class DetectView extends View {
    /**
     * Kept as the caller's array, without a copy.
     */
    private Point[] points;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DetectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        linePaint.setColor(Color.rgb(0x1E, 0x90, 0xFF));
        linePaint.setStyle(Paint.Style.STROKE);
        // The stroke is 3 dp converted to pixels, so a density of 2 gives 6 px.
        linePaint.setStrokeWidth(3 * density);
        // The same blue as the line at alpha 0x40, about a quarter opacity.
        fillPaint.setColor(Color.argb(0x40, 0x1E, 0x90, 0xFF));
    }

    public void setPoints(Point[] points) {
        this.points = points;
        invalidate();
    }

    /**
     * Clears the drawn corners.
     */
    public void reset() {
        points = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // After reset, or before any points are set, only the base view is drawn.
        if (points == null) return;
        Path path = new Path();
        path.moveTo(points[0].x, points[0].y);
        for (int i = 1; i < points.length; i++) path.lineTo(points[i].x, points[i].y);
        path.close();
        // The fill goes first so the outline sits on top of it.
        canvas.drawPath(path, fillPaint);
        canvas.drawPath(path, linePaint);
    }
}
