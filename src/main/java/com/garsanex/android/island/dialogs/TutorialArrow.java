/*
 * Shows a bouncing arrow for the tutorial inside a given layout. Everything happens in the
 * constructor. The tut_arrow view is inflated into the layout, one of four arrow images and a
 * bounce direction are picked from the angle, the image is scaled and the view resized, and the
 * arrow then moves back and forth by 20 pixels without end.
 */
package com.garsanex.android.island.dialogs;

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

import org.cocos2d.h.c;

public class TutorialArrow {
    ImageView arrowView;
    boolean arrowShown = false;


    private static final float density = c.h().b().getResources().getDisplayMetrics().density;
    /**
     * Scale relative to a density of 1.2: density 2.4 gives 2.0, and density 1.2 gives 1.0.
     */
    private static final float scale = (density / 1.2f);

    private static final int arrowSize = (int) (60 * scale);

    public TutorialArrow(Dialog dialog, float angle, RelativeLayout layout) {
        float[] offsets = {1, 1, 1.1f, 0.9f};
        showArrow(dialog, angle, layout, offsets);
    }

    public TutorialArrow(Dialog dialog, float angle, RelativeLayout layout, float[] offsets)
    {
        showArrow(dialog, angle, layout, offsets);
    }

    protected void showArrow(Dialog dialog, float angle, RelativeLayout layout, float[] offsets)
    {

        LayoutInflater ltInflater = (LayoutInflater) c.h().b().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = ltInflater.inflate(R.layout.tut_arrow, layout, false);
        layout.addView(contentView);

        Log.e("Visiblity", String.valueOf(layout.getVisibility()));

        // The arrow is found through the dialog, so the layout must belong to the dialog's content
        // for the newly added view to be found.
        arrowView = (ImageView)dialog.findViewById(R.id.arrow);

        Animation animation = new TranslateAnimation(0, 0, 0, 0);
        Bitmap bitmap = null;


        // [0,90) and [180,270) bounce vertically, [90,180) and [270,360) bounce horizontally. Any
        // other angle, such as -10 or 450, uses the 0-degree image and bounce.
        if (angle>=0 && angle < 90) {
            try {
                bitmap = ServiceLocator.getAssetLoader().loadBitmap("tut_arrow_0.png");
                animation = new TranslateAnimation(0, 0, 0, 20);


            } catch (Exception err) {
                Log.e("tutorial", "no image for arrow");
            }
        } else if (angle>=90 && angle < 180) {
            try {
                bitmap = ServiceLocator.getAssetLoader().loadBitmap("tut_arrow_90.png");
                animation = new TranslateAnimation(0, 20, 0, 0);

            } catch (Exception err) {
                Log.e("tutorial", "no image for arrow");
            }

        } else if (angle>=180 && angle < 270) {
            try {
                bitmap = ServiceLocator.getAssetLoader().loadBitmap("tut_arrow_180.png");
                animation = new TranslateAnimation(0, 0, 0, 20);

            } catch (Exception err) {
                Log.e("tutorial", "no image for arrow");
            }
        } else if (angle>=270 && angle < 360) {
            try {
                bitmap = ServiceLocator.getAssetLoader().loadBitmap("tut_arrow_270.png");
                animation = new TranslateAnimation(20, 0, 0, 0);


            } catch (Exception err) {
                Log.e("tutorial", "no image for arrow");
            }
        } else {
            try {
                bitmap = ServiceLocator.getAssetLoader().loadBitmap("tut_arrow_0.png");
                animation = new TranslateAnimation(0, 0, 0, 20);

            } catch (Exception err) {
                Log.e("tutorial", "no image for arrow");
            }
        }

        bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale), true);
        arrowView.setImageBitmap(bitmap);

        ViewGroup.LayoutParams layoutParams = arrowView.getLayoutParams();
        // The size is scaled twice: a 50-pixel scaled image at scale 2.0 gets a view of (50 + 35)
        // * 2 = 170 pixels.
        layoutParams.width = (int) ((bitmap.getWidth() + 35.0) * scale);
        layoutParams.height = (int) ((bitmap.getHeight() + 35.0) * scale);
        arrowView.setLayoutParams(layoutParams);

        animation.setInterpolator(new LinearInterpolator());
        // Linear motion of 500 ms each way, reversing forever, so the arrow keeps bouncing until
        // its view goes away.
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setDuration(500);

        layout.requestLayout();
        contentView.requestLayout();

        arrowView.setVisibility(View.VISIBLE);
        arrowView.startAnimation(animation);
    }

}
