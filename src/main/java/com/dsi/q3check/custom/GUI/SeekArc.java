/*
 * Draws a read-only circular gauge: a thin background arc and, on top of it, a thicker progress
 * arc with round caps. Each setter stores its value or changes a Paint, then calls invalidate so
 * onDraw repaints. onDraw fits the largest circle that the padded view can hold and leaves room
 * for the thicker of the two strokes. The progress arc covers progress/max of the sweep. It is not
 * drawn when max or progress is zero or less.
 */
package com.dsi.q3check.custom.GUI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * A gauge: an arc of sweepAngle degrees from startAngle (0 = 12 o'clock, clockwise) and, over it,
 * the part that progress/max fills. It shows a value only; it takes no touch input.
 */
public class SeekArc extends View {

    private int nMax = 100;
    private int nProgress = 0;
    private int nStartAngle = 0;
    private int nSweepAngle = 360;

    private final Paint paintArc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintProgress = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rectArc = new RectF();

    public SeekArc(Context context) {
        super(context);
        paintArc.setStyle(Paint.Style.STROKE);
        paintArc.setColor(Color.LTGRAY);
        paintArc.setStrokeWidth(2);
        paintProgress.setStyle(Paint.Style.STROKE);
        paintProgress.setStrokeCap(Paint.Cap.ROUND);
        paintProgress.setColor(Color.BLUE);
        paintProgress.setStrokeWidth(4);
    }

    public void SetMax(int max) {
        nMax = max;
        invalidate();
    }

    public void setStartAngle(int angle) {
        nStartAngle = angle;
        invalidate();
    }

    public void setSweepAngle(int angle) {
        nSweepAngle = angle;
        invalidate();
    }

    /**
     * The gauge takes no touch input, inside the arc or outside, so there is nothing to change.
     */
    public void setTouchInSide(boolean bInside) {
    }

    public void setArcWidth(int width) {
        paintArc.setStrokeWidth(width);
        invalidate();
    }

    public void setProgressWidth(int width) {
        paintProgress.setStrokeWidth(width);
        invalidate();
    }

    /**
     * Kept within 0..max.
     */
    public void setProgress(int progress) {
        // Clamped against the current nMax. For example, with max 100, a value of 150 becomes 100
        // and a value of -5 becomes 0.
        nProgress = Math.max(0, Math.min(progress, nMax));
        invalidate();
    }

    public int getProgress() {
        return nProgress;
    }

    public void SetProgressColor(int color) {
        paintProgress.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float fWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float fHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // A stroke is centred on its path, so taking off the full stroke width leaves half of it
        // on each side and keeps the arc from being clipped. For example, a 200x100 view with no
        // padding and strokes of 2 and 4 gives a radius of (100 - 4) / 2 = 48.
        float fStroke = Math.max(paintArc.getStrokeWidth(), paintProgress.getStrokeWidth());
        float fRadius = (Math.min(fWidth, fHeight) - fStroke) / 2;
        // Nothing is drawn when the view is too small to hold the stroke.
        if (fRadius <= 0)
            return;
        float fCenterX = getPaddingLeft() + fWidth / 2;
        float fCenterY = getPaddingTop() + fHeight / 2;
        // The bounding box is always square and centred, so the gauge is a circle even in a wide
        // or tall view.
        rectArc.set(fCenterX - fRadius, fCenterY - fRadius, fCenterX + fRadius, fCenterY + fRadius);

        // Canvas angles start at 3 o'clock, 90 degrees after the gauge's 0.
        float fStart = nStartAngle - 90;
        canvas.drawArc(rectArc, fStart, nSweepAngle, false, paintArc);
        // The nMax > 0 check keeps the division safe. Skipping progress 0 avoids the dot that a
        // round cap would draw for a zero-length arc. For example, a sweep of 270 with progress 50
        // of 100 fills 135 degrees.
        if (nMax > 0 && nProgress > 0)
            canvas.drawArc(rectArc, fStart, (float) nSweepAngle * nProgress / nMax, false, paintProgress);
    }
}
