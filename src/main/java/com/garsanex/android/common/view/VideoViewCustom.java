/*
 * Sizes a video view to the largest box with a width-to-height ratio of aspectRatio that fits
 * inside the size offered by the parent.
 */
package com.garsanex.android.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.VideoView;

public class VideoViewCustom extends VideoView {

    final float aspectRatio = 1.76F;


    public VideoViewCustom(Context context) {
        super(context);
    }

    public VideoViewCustom(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public VideoViewCustom(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int originalWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int originalHeight = View.MeasureSpec.getSize(heightMeasureSpec);


        // Example: an offer of 1000x800 gives 1.25 < 1.76, so the height becomes (int)(1000/1.76)
        // = 568. An offer of 2000x800 instead keeps the height and sets the width to
        // (int)(800*1.76) = 1408.
        if (originalWidth / (float) originalHeight < aspectRatio) {
            originalHeight = (int) (originalWidth / aspectRatio);
        } else {
            originalWidth = (int) (originalHeight * aspectRatio);
        }

        setMeasuredDimension(originalWidth, originalHeight);
    }

}
