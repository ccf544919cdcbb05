/*
 * Draws TextView text with an optional outline. readAttributes fills the stroke flag, width and
 * color from XML, and the setters change them at runtime. onMeasure grows the view by the stroke
 * width on every side, and onDraw paints an outline pass before the normal fill pass.
 */
package com.garsanex.android.common.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.garsanex.android.island.StyleIds;

public class StrokedTextView extends TextView {
    /**
     * stroked gates the outline pass in onDraw. The width and color are used only when it is true,
     * except that strokeWidth always pads the size in onMeasure.
     */
    private boolean stroked = false;
    private float strokeWidth = 0.0f;
    private int strokeColor;


    public StrokedTextView(Context context) {
        super(context);
    }

    public StrokedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public StrokedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    /**
     * Reads indices in the order of StyleIds.Styleable.strokedTextViewAttrs: 0 is the stroke flag,
     * 1 the width and 2 the color. A missing flag gives false, a missing width gives 0 and a
     * missing color gives -1.
     */
    private void readAttributes(Context context, AttributeSet attrs) {


        TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleIds.Styleable.strokedTextViewAttrs);
        stroked = typedArray.getBoolean(0, false);

        TypedValue strokeWidth = new TypedValue();
        // getDimension converts the value to pixels with the display metrics, so 2dp at density
        // 2.0 becomes 4.0.
        if (typedArray.getValue(1, strokeWidth)) {
            this.strokeWidth = strokeWidth.getDimension(context.getResources().getDisplayMetrics());
        } else {
            this.strokeWidth = 0.0f;
        }

        strokeColor = typedArray.getColor(2, -1);

        // recycle hands the array back to the framework, so it must come after the last read from
        // it.
        typedArray.recycle();

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int height = getMeasuredHeight();
        final int width = getMeasuredWidth();
        // Example: text measured at 100x40 with strokeWidth 3 becomes 106x46, which leaves room
        // for the outline at each edge. This padding is added whether or not stroked is set.
        final int measuredHeight = (int) (height + 2 * strokeWidth);
        final int measuredWidth = (int) (width + 2 * strokeWidth);
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (stroked) {
            // The original colors are saved because setTextColor replaces them for the stroke
            // pass. Restoring them afterwards makes the second super.onDraw fill the glyphs in the
            // normal color over the outline.
            final ColorStateList textColor = getTextColors();
            getPaint().setStyle(Paint.Style.STROKE);
            getPaint().setStrokeWidth(strokeWidth);
            setTextColor(strokeColor);
            super.onDraw(canvas);
            getPaint().setStyle(Paint.Style.FILL);
            setTextColor(textColor);
        }
        super.onDraw(canvas);
    }

    /**
     * Alpha is fixed at 255, so the stroke color is always opaque. Each channel is expected in
     * 0..255.
     */
    public void setStrokedColor(int colorR, int colorG, int colorB) {
        strokeColor = Color.argb(255, colorR, colorG, colorB);


    }

    /**
     * The width is in pixels. This setter by itself triggers neither a new measure nor a redraw.
     */
    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public void setIsStroked(boolean isStroked) {
        this.stroked = isStroked;
    }

}
