package com.garsanex.android.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.garsanex.android.island.StyleIds;

/**
 * TextView that shrinks its text in steps of 2 px, down to minTextSize, until it fits its bounds,
 * and ellipsizes the last visible line when even the minimum size does not fit.
 */
public class AutoResizeTextView extends TextView
{
    public interface OnTextResizeListener
    {
        void onTextResized(TextView view, float oldSize, float newSize);
    }

    /**
     * Shared canvas that only serves as a draw target for measuring layouts; nothing drawn onto it
     * is shown.
     */
    private static final Canvas measureCanvas = new Canvas();

    private OnTextResizeListener resizeListener;
    private boolean needsResize = false;

    private float maxTextSize = 0;
    private float minTextSize = 20;
    private float originalTextSize;

    private float lineSpacingMultiplier = 1;
    private float lineSpacingExtra = 0;
    private boolean ellipsize = true;

    public AutoResizeTextView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // Attribute index 0 sets the minimum size and index 1 the maximum, both defaulting to 20
        // px.
        TypedArray a = context.obtainStyledAttributes(attrs, StyleIds.Styleable.autoResizeTextViewAttrs);

        int count = a.getIndexCount();
        for(int i = 0; i < count; ++i)
        {
            int attr = a.getIndex(i);

            switch (attr)
            {
                case 0:
                    minTextSize = a.getDimension(attr, 20);
                    break;

                case 1:
                    maxTextSize = a.getDimension(attr, 20);
                    break;

                default:
                    break;
            }
        }

        a.recycle();

        originalTextSize = getTextSize();
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before, final int after)
    {
        needsResize = true;
        // Every text change restores the original size, so shrinking always starts again from full
        // size.
        resetTextSize();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        if (w != oldw || h != oldh)
            needsResize = true;
    }

    /**
     * Override the set text size to update our internal reference values
     */
    @Override
    public void setTextSize(float size)
    {
        super.setTextSize(size);
        // Records the size the user asked for, so a later resize can start from it again.
        originalTextSize = getTextSize();
    }

    /**
     * Override the set text size to update our internal reference values
     */
    @Override
    public void setTextSize(int unit, float size)
    {
        super.setTextSize(unit, size);
        originalTextSize = getTextSize();
    }

    /**
     * Override the set line spacing to update our internal reference values
     */
    @Override
    public void setLineSpacing(float add, float mult)
    {
        super.setLineSpacing(add, mult);
        lineSpacingMultiplier = mult;
        lineSpacingExtra = add;
    }

    /**
     * Reset the text to the original size.
     */
    public void resetTextSize()
    {
        // Until the constructor has recorded the original size there is nothing to restore.
        if (originalTextSize == 0)
        {
            return;
        }
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, originalTextSize);
        // Also resets the cap, so the maximum size set from the layout attribute lasts only until
        // the first reset.
        maxTextSize = originalTextSize;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        if (changed || needsResize)
        {
            int widthLimit = (right - left) - getCompoundPaddingLeft() - getCompoundPaddingRight();
            int heightLimit = (bottom - top) - getCompoundPaddingBottom() - getCompoundPaddingTop();
            autoResize(widthLimit, heightLimit);
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Resizes the text to fit in the provided widthLimit and heightLimit.
     * @param widthLimit the width available for display
     * @param heightLimit the height available for display
     */
    public void autoResize(int widthLimit, int heightLimit)
    {
        CharSequence text = getText();
        // Do not resize if the view does not have dimensions or there is no text
        if (text == null || text.length() == 0 || heightLimit <= 0 || widthLimit <= 0 || originalTextSize == 0)
        {
            return;
        }

        // Get the text view's paint object
        TextPaint textPaint = getPaint();
        // Store the current text size
        float oldTextSize = textPaint.getTextSize();

        float targetTextSize;
        if (maxTextSize > 0)
        {
            // Start with either the max size or the current (original) size, whichever is smaller
            targetTextSize = Math.min(originalTextSize, maxTextSize);
        }
        else
        {
            // Start with the original text size
            targetTextSize = originalTextSize;
        }

        // Get height required to draw text with current paint
        int textHeight = measureHeight(text, textPaint, widthLimit, targetTextSize);
        int textWidth = measureWidth(text, textPaint, widthLimit, targetTextSize);

        // Until we either fit within our text view or we had reached our min text size, incrementally try smaller sizes
        while (((textHeight > heightLimit) || (textWidth > widthLimit)) && (targetTextSize > minTextSize))
        {
            // Clamping to minTextSize ensures the loop stops exactly at the minimum. For example,
            // 25 shrinks to 23 and then 21, then is clamped to 20.
            targetTextSize = Math.max(targetTextSize - 2, minTextSize);
            textHeight = measureHeight(text, textPaint, widthLimit, targetTextSize);
            textWidth = measureWidth(text, textPaint, widthLimit, targetTextSize);
        }
        // If we had reached our minimum text size and still don't fit, append an ellipsis
        if (ellipsize && targetTextSize == minTextSize && textHeight > heightLimit)
        {
            // Draw using a static layout
            StaticLayout layout = new StaticLayout(text, textPaint, widthLimit, Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier, lineSpacingExtra, false);
            layout.draw(measureCanvas);
            // The line just above the one at heightLimit is the last line that fits completely.
            int lastLine = Math.max(layout.getLineForVertical(heightLimit) - 1, 0);
            int start = layout.getLineStart(lastLine);
            int end = layout.getLineEnd(lastLine);
            float lineWidth = layout.getLineWidth(lastLine);
            float ellipseWidth = textPaint.measureText("...");
            while (widthLimit < lineWidth + ellipseWidth)
            {
                // Drops one character at a time from the end of that line until the text plus
                // "..." fits the width.
                lineWidth = textPaint.measureText(text.subSequence(start, --end + 1).toString());
            }
            // setText triggers onTextChanged, which resets the size and marks the view for another
            // resize pass.
            setText(text.subSequence(0, end) + "...");
        }
        // Force default line spacing and invalidate the layout as a side effect
        textPaint.setTextSize(targetTextSize);
        // Reapplying the same spacing forces a fresh layout with the new paint size.
        setLineSpacing(lineSpacingExtra, lineSpacingMultiplier);
        // Notify the listener if registered
        if (resizeListener != null)
        {
            resizeListener.onTextResized(this, oldTextSize, targetTextSize);
        }
        // Reset force resize flag
        needsResize = false;
    }

    // Set the text size of the text paint object and use a static layout to get the measured height
    private int measureHeight(CharSequence source, TextPaint paint, int width, float textSize)
    {
        paint.setTextSize(textSize);
        StaticLayout layout = new StaticLayout(source, paint, width, Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier, lineSpacingExtra, true);
        layout.draw(measureCanvas);
        return layout.getHeight();
    }

    // Set the text size of the text paint object and use a static layout to get the measured width
    private int measureWidth(CharSequence text, TextPaint paint, int width, float textSize)
    {
        paint.setTextSize(textSize);
        StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier, lineSpacingExtra, true);
        layout.draw(measureCanvas);
        return layout.getWidth();
    }
}
