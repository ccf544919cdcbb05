/*
 * Draws a TextView's text with an optional outline. Three styled attributes turn outlining on and
 * set the stroke width and colour. Measuring adds the stroke width to each side. When outlined,
 * onDraw draws the text twice: first as a stroke in the outline colour, then as a normal fill in
 * the original colours on top.
 */
package com.garsanex.android.common.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.garsanex.android.island.StyleIds;

public class CountdownView extends TextView
{
    private boolean outlined = false;
    private float strokeWidth = 0;
    private int strokeColor;

    public CountdownView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        readAttributes(context, attrs);
    }

    public CountdownView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs)
    {
        TypedArray a = context.obtainStyledAttributes(attrs, StyleIds.Styleable.countdownViewAttrs);

        // Attribute index 0 is the outline flag, 1 is the stroke width and 2 is the stroke colour,
        // which defaults to opaque white.
        outlined = a.getBoolean(0, false);
	    TypedValue value = new TypedValue();
        // getValue returns false when the width attribute is absent, which leaves a stroke width
        // of 0.
        if(a.getValue(1, value))
            strokeWidth = value.getDimension(context.getResources().getDisplayMetrics());
        else
            strokeWidth = 0;

	    strokeColor = a.getColor(2, 0xFFFFFFFF);

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int measuredHeight = getMeasuredHeight();
        int measuredWidth = getMeasuredWidth();
        // Compound assignment truncates the float back to an int: a stroke width of 2.6 adds 5,
        // not 5.2, on each axis.
        measuredHeight += strokeWidth*2;
        measuredWidth += strokeWidth*2;
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if (outlined)
        {
            // The colours are saved first because setTextColor replaces them and they must be
            // restored before the fill pass.
            ColorStateList textColor = getTextColors();
            getPaint().setStyle(Paint.Style.STROKE);
            getPaint().setStrokeWidth(strokeWidth);
            setTextColor(strokeColor);
            super.onDraw(canvas);

            // The stroke width stays set on the paint, but FILL style does not use it, so the
            // second pass draws plain text over the outline.
            getPaint().setStyle(Paint.Style.FILL);
            setTextColor(textColor);
        }

        super.onDraw(canvas);
    }
}
