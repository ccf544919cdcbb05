/*
 * Draws progress as a white pie wedge sized by progress over max; each setter invalidates the view
 * so the next draw shows the new value.
 */
package com.garsanex.android.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round progress view: the filled sector grows clockwise from twelve o'clock with progress / max.
 */
public class ProgressPieView extends View
{
    private int max = 100;
    private int progress = 0;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public ProgressPieView(Context context)
    {
        super(context);
    }

    public ProgressPieView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ProgressPieView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public int getMax()
    {
        return max;
    }

    public void setMax(int value)
    {
        max = value;
        invalidate();
    }

    public int getProgress()
    {
        return progress;
    }

    public void setProgress(int value)
    {
        progress = value;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // A zero or negative max would divide by zero below, so nothing is drawn.
        if (max <= 0) return;
        // The wedge fills the area inside the padding; a non-square area gives an oval.
        bounds.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        paint.setColor(0xFFFFFFFF);
        // With max 100 and progress 25 the sweep is 90 degrees, from the top to three o'clock;
        // progress above max is capped at a full circle. useCenter set to true draws a wedge
        // rather than a bare arc.
        canvas.drawArc(bounds, -90, 360f * Math.min(progress, max) / max, true, paint);
    }
}
