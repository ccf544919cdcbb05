/*
 * Adds an arrow image to a parent layout and shifts it back and forth without end to point at
 * something. The angle picks one of four arrow pictures, one per quarter-turn, together with the
 * matching direction of a 20-pixel shift. Angles outside 0 to 359 fall back to the first picture
 * and shift. Picture and view size are scaled by density divided by 1.2. All of the work happens
 * in makeArrow, which both constructors call.
 */
package com.garsanex.android.island.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garsanex.android.island.R;
import com.garsanex.android.island.services.ServiceLocator;

import org.cocos2d.nodes.CCDirector;

public class TutorialArrow {

    /**
     * Read once when the class loads, so the director's activity must already exist by then.
     */
    private final static float density = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density;
    /**
     * At density 2.4 the scale is 2.0.
     */
    private final static float scale = density/1.2f;
    private final static int MAX_HEIGHT = (int)(60.0f*scale);
    ImageView arrow;
    boolean toGrow = false;
    int _height;

    public TutorialArrow(Dialog dialog, float angle, RelativeLayout parent)
    {
        makeArrow(dialog, angle, parent, new float[]{1.0f, 1.0f, 1.1f, 0.9f});
    }

    public TutorialArrow(Dialog dialog, float angle, RelativeLayout parent, float scaleFactorMax[])
    {
        makeArrow(dialog, angle, parent, scaleFactorMax);
    }

    protected void makeArrow(Dialog dialog, float angle, RelativeLayout parent, float scaleFactorMax[])
    {
        LayoutInflater vi = (LayoutInflater) CCDirector.sharedDirector().getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated without attaching, so the parent's layout params apply; it is then added by
        // hand.
        View view = vi.inflate(R.layout.tut_arrow, parent, false);

        parent.addView(view);

        Log.e("Visiblity", String.valueOf(parent.getVisibility()));
        // Looked up through the dialog, so the first view with the arrow id in the dialog is used,
        // and the parent must be inside that dialog.
        arrow = (ImageView)dialog.findViewById(R.id.arrow);
        TranslateAnimation animation = new TranslateAnimation(0,0,0,0);

        Bitmap image = null;

        try {
            // The picture is chosen by quarter-turn. For 0 to 89, 180 to 269 and any out-of-range
            // angle the arrow moves 20 px down. For 90 to 179 it moves 20 px right, and for 270 to
            // 359 it moves from 20 px right back to place.
            if (angle>=0 && angle<90) {
                image = ServiceLocator.getContentService().getImage("tut_arrow_0.png");
                animation = new TranslateAnimation(0,0,0,20);
            } else if (angle>=90 && angle<180) {
                image = ServiceLocator.getContentService().getImage("tut_arrow_90.png");
                animation = new TranslateAnimation(0,20,0,0);
            } else if (angle>=180 && angle<270) {
                image = ServiceLocator.getContentService().getImage("tut_arrow_180.png");
                animation = new TranslateAnimation(0,0,0,20);
            } else if (angle>=270 && angle<360) {
                image = ServiceLocator.getContentService().getImage("tut_arrow_270.png");
                animation = new TranslateAnimation(20,0,0,0);
            } else {
                image = ServiceLocator.getContentService().getImage("tut_arrow_0.png");
                animation = new TranslateAnimation(0,0,0,20);
            }
         } catch (Exception e) {
         Log.e("tutorial", "no image for arrow");
         }

        // Scaled by scale, so a 30x40 picture at scale 2.0 becomes 60x80.
        image = Bitmap.createScaledBitmap(image, (int)(image.getWidth()*scale), (int)(image.getHeight()*scale), true);

        arrow.setImageBitmap(image);

        ViewGroup.LayoutParams layoutParams = arrow.getLayoutParams();
        // The view box is the scaled picture plus 35, scaled again; a width of 60 at scale 2.0
        // gives (35 + 60) * 2 = 190.
        layoutParams.width = (int)((35.0 + image.getWidth()) * scale);
        layoutParams.height = (int)((35.0 + image.getHeight()) * scale);

        arrow.setLayoutParams(layoutParams);

        animation.setInterpolator(new LinearInterpolator());
        // Repeats forever and reverses each time, so the arrow moves out and back, each leg taking
        // 500 ms.
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setDuration(500);

        parent.requestLayout();
        view.requestLayout();
        arrow.setVisibility(View.VISIBLE);
        arrow.startAnimation(animation);
    }
}
