package com.rentevio.ik.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/** Draws the strokes of a finger: startPath on down, addPoint on move, endPath on up. */
public class MotionPathView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private float lastX;
    private float lastY;

    public MotionPathView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setStrokeWidth(float width) {
        paint.setStrokeWidth(width);
        invalidate();
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    /** Clears every stroke. */
    public void reset() {
        path.reset();
        invalidate();
    }

    public void startPath(float x, float y) {
        path.moveTo(x, y);
        lastX = x;
        lastY = y;
        invalidate();
    }

    /** Smooths the stroke with a curve through the midpoint of the last two points. */
    public void addPoint(float x, float y) {
        path.quadTo(lastX, lastY, (lastX + x) / 2, (lastY + y) / 2);
        lastX = x;
        lastY = y;
        invalidate();
    }

    public void endPath(float x, float y) {
        path.lineTo(x, y);
        invalidate();
    }

    /** Called when the doodle is put away: the drawing is cleared. */
    public void finish() {
        reset();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }
}
