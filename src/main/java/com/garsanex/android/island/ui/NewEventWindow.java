/*
 * Shows a one-at-a-time event dialog with a countdown clock, a reward building and a row of stage
 * cells built from the events config. show() sets the static sShow guard and posts construction to
 * the OpenGL view. The constructor stores Params and calls createDialog(); createLandScapeDialog
 * reads those params, wires the close paths, starts a one-thread executor that ticks the clock
 * every second, fills the window and shows it. The close button, the ActionHideShop notification
 * and the expired timer all call dismiss(), whose listener runs dismissDialog() to clear sShow,
 * stop the executor, unregister the observer and discard the window. Stage state comes from the
 * options map: currentStage plus optional per-stage completed flags.
 */
package com.garsanex.android.island.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.BitmapHelpers;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.Helpers;
import com.garsanex.android.island.R;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.nodes.CCDirector;

public class NewEventWindow extends WindowDialog
{
    /**
     * Static guard shared by all instances: true from the moment show() is called until the dialog
     * is dismissed or fails to initialise, so show() calls in between are ignored.
     */
    private static boolean sShow = false;

    private HashMap<String, Object> mOptions;
    private String mEventName;
    private HashMap<String, Object> mEventConfig;
    private NotificationObserver mCloseWindowObserver;

    private TextView mTimerText;
    /**
     * Seconds left; updateTimer decrements it on the executor thread and clamps it at zero.
     */
    private int mTime;
    private Params mParams;
    /**
     * Single-thread scheduler driving the one-second clock; set to null once the countdown reaches
     * zero, so dismissDialog does not shut it down again.
     */
    private ScheduledThreadPoolExecutor mExecutor;

    @Override
    public void initDialogFail()
    {
        super.initDialogFail();
        // Reset so that a failed creation does not block every later show() call.
        NewEventWindow.sShow = false;
    }

    @Override
    public void createLandScapeDialog()
    {
        dialog().setContentView(R.layout.new_event_view);
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                // Runs on every dismissal of the dialog, so cleanup for all close paths lives in
                // dismissDialog.
                NewEventWindow.this.dismissDialog();
            }
        });
        dialog().setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                NewEventWindow.this.appear();
            }
        });

        // The event name selects this window's entry in the events config, which drives the texts,
        // images and stages built in constructWindow.
        mOptions = mParams.options;
        mEventName = mParams.event;
        mEventConfig = (HashMap<String, Object>) StaticInfo.instance().getEventsConfig().get(mEventName);

        Button closeButton = (Button) dialog().findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog().dismiss();
            }
        });

        // Closes the window when an ActionHideShop notification is posted; dismissDialog removes
        // this observer again.
        mCloseWindowObserver = new NotificationObserver("ActionHideShop")
        {
            @Override
            public void onMessage(Object sender, Object data)
            {
                dialog().dismiss();
            }
        };
        NotificationCenter.defaultCenter().addObserver(mCloseWindowObserver);

        mTime = mParams.time;
        mTimerText = (TextView) dialog().findViewById(R.id.clockText);
        // Called once before scheduling, so the clock shows time minus one at once: a time of 10
        // displays 9 immediately and reaches 0, closing the window, after nine more ticks.
        updateTimer();

        mExecutor =  new ScheduledThreadPoolExecutor(1);
        // Ticks start after one second and repeat every second on the executor's own thread, which
        // is why updateTimer posts all UI work to the UI thread.
        mExecutor.scheduleAtFixedRate(new Runnable()
        {
            @Override
            public void run()
            {
                updateTimer();
            }
        }, 1000, 1000, TimeUnit.MILLISECONDS);

        // Content is filled before show(); the appear() animation runs from the show listener.
        constructWindow();

        dialog().show();
    }

    /**
     * Holds the constructor arguments until createLandScapeDialog copies them into the window's
     * fields.
     */
    private class Params
    {
        public int time;
        public String event;
        public HashMap<String, Object> options;

        public Params(int time, String event, HashMap<String, Object> options)
        {
            this.time = time;
            this.event = event;
            this.options = options;
        }
    }

    public NewEventWindow(int time, String event, HashMap<String, Object> options)
    {
        // Stored first; createLandScapeDialog reads mParams for the time, event name and options.
        mParams = new Params(time, event, options);
        createDialog();
    }

    public static void show(final int _time, final String _event, final HashMap<String, Object> options)
    {
        // Only one event window at a time; the flag is set on the calling thread before
        // construction is posted, so a second call made before the post runs is also ignored.
        if(NewEventWindow.sShow)
            return;

        NewEventWindow.sShow = true;

        // Construction is posted to the OpenGL view so that it runs on that view's UI thread.
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable()
        {
            @Override
            public void run()
            {
                NewEventWindow event = new NewEventWindow(_time, _event, options);
            }
        });
    }


    private void updateTimer()
    {
        // Decrement, then clamp: a start time of 0 or below becomes 0 on the first call and closes
        // the window at once.
        mTime--;
        mTime = Math.max(mTime, 0);

        if(mTime == 0)
        {
            // The executor is stopped and set to null before dismissing, so dismissDialog skips
            // its own shutdown; failures here are only logged.
            CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        mExecutor.shutdownNow();
                        mExecutor = null;
                        dialog().dismiss();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }
        else
        {
            // mTime is read when the posted runnable runs, not when it is posted.
            CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    mTimerText.setText(Helpers.timeStrSecond(mTime));
                }
            });
        }
    }

    private void constructWindow()
    {
        LinearLayout stageslinearLayout = (LinearLayout) dialog().findViewById(R.id.stagesLinearLayout);
        // Clears any existing stage cells before the loop at the end adds one per config entry.
        stageslinearLayout.removeAllViews();

        ImageView bottomImage = (ImageView) dialog().findViewById(R.id.bottomImage);
        // The bottom panel is optional decoration: any failure loading the image or its properties
        // is logged, and the rest of the window is still built.
        try
        {
            String img_name = (String) mEventConfig.get("bottom_panel");
            Bitmap bmp = ServiceLocator.getContentService().getImage(img_name + ".png");
            bottomImage.setImageBitmap(bmp);
            bottomImage.setVisibility(View.VISIBLE);

            // Properties give dp values converted to pixels by screen density, e.g. img_height 40
            // and img_bottom_margin 8 at density 2 become 80 px and 16 px, with the image pinned
            // to the parent's bottom.
            HashMap properties = (HashMap) mEventConfig.get("bottom_panel_properties");
            if(properties != null)
            {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(bottomImage.getLayoutParams());

                float scale = CCDirector.theApp.getResources().getDisplayMetrics().density ;

                int img_height = AndroidHelpers.getIntValue(properties.get("img_height"));
                layoutParams.height = (int) (img_height * scale);

                int margin = AndroidHelpers.getIntValue(properties.get("img_bottom_margin"));
                layoutParams.bottomMargin = (int) (margin * scale);

                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                bottomImage.setLayoutParams(layoutParams);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        TextView mainText = (TextView) dialog().findViewById(R.id.mainText);
        TextView titleText = (TextView) dialog().findViewById(R.id.titleText);

        // The config holds string ids, which Game.getStringById resolves to display text.
        titleText.setText(Game.getStringById((String) mEventConfig.get("title_text")));
        mainText.setText(Game.getStringById((String) mEventConfig.get("main_text")));

        mainText.setGravity(Gravity.CENTER_VERTICAL);

        ImageView rewardImageView = (ImageView) dialog().findViewById(R.id.rewardImage);

        // Final so that the info-icon listener can use it.
        final String reward = (String) mEventConfig.get("reward_building");

        try
        {
            Bitmap bmp = AndroidHelpers.decodeImage(BitmapHelpers.getBuildingIcon(reward));
            rewardImageView.setImageBitmap(bmp);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        ImageView rewardInfoView = (ImageView) dialog().findViewById(R.id.rewardInfoImage);
        // Tapping the info icon opens InfoWindow for the reward building with its map object info.
        rewardInfoView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                HashMap<String, Object> info = ServiceLocator.getMapObjectInfo().info(reward);
                InfoWindow.show(reward, true, null, null, null, false, false, false, null, null, null, info);
            }
        });

        // One cell per stage in config order; each cell gets its position and whether it is the
        // last, which hides its arrow and ties its completion to rewardBuildingTaken.
        ArrayList<HashMap<String, Object>> stagesConfig = (ArrayList<HashMap<String, Object>>) mEventConfig.get("stages");
        for(HashMap<String, Object> stage : stagesConfig)
        {
            // The position comes from indexOf, which returns the first stage map equal to this
            // one.
            boolean isLast = stagesConfig.indexOf(stage) == stagesConfig.size() - 1;
            stageslinearLayout.addView(getStageView(stage, stagesConfig.indexOf(stage), isLast));
        }
    }

    private void dismissDialog()
    {
        NewEventWindow.sShow = false;

        if(mExecutor != null)
            mExecutor.shutdownNow();

        NotificationCenter.defaultCenter().removeObserver(mCloseWindowObserver);
        this.discard();
    }

    /**
     * Builds one stage cell: picks an icon, decides completion, then marks the stage as current
     * (clickable and pulsing), future (grayed) or neither. With currentStage 2 and no stage flags,
     * stages 0 and 1 show checks, stage 2 pulses and stage 3 onward is gray.
     */
    private View getStageView(HashMap<String, Object> stageConfig, final int index, boolean isLast)
    {
        LayoutInflater linflater = (LayoutInflater) CCDirector.sharedDirector().getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View cell_view = linflater.inflate(R.layout.new_event_stage_cell, null, false);

        String imageName = String.valueOf(stageConfig.get("icon"));

        ImageView bgStageImage = (ImageView) cell_view.findViewById(R.id.bgStageImage);

        try
        {

            Bitmap bmp = null;

            // building_icon uses the stage reward's building icon, but only when the reward type
            // is building; composite_icon chooses by icon_type between a building icon and a
            // resource icon from the icons folder; any other value names an asset icon.
            if(imageName.equals("building_icon"))
            {
                HashMap<String, Object> reward = (HashMap<String, Object>) stageConfig.get("reward");
                if(String.valueOf(reward.get("type")).equals("building"))
                {
                    String buildingName = String.valueOf(reward.get("name"));
                    bmp = AndroidHelpers.decodeImage(BitmapHelpers.getBuildingIcon(buildingName));
                }
            }
            else if(imageName.equals("composite_icon"))
            {
                String image_type = (String) stageConfig.get("icon_type");
                String imageObject = (String) stageConfig.get("icon_object");

                if(image_type.equals("building"))
                {
                    bmp = AndroidHelpers.decodeImage(BitmapHelpers.getBuildingIcon(imageObject));
                }

                if(image_type.equals("resource"))
                {
                    imageName = ServiceLocator.getProfileState().getResourceManager().resourceIcon(imageObject);


                    imageName = "icons/" + imageName;
                    bmp = ServiceLocator.getContentService().getImage(imageName);
                }
            }
            else
            {
                bmp = AndroidHelpers.decodeImage(BitmapHelpers.readIconFromAssets(imageName));
            }

            // A null bitmap, such as from a non-building reward, leaves the layout's default
            // image.
            if(bmp != null)
                bgStageImage.setImageBitmap(bmp);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        int currentStage = AndroidHelpers.getIntValue(mOptions.get("currentStage"));

        // An absent flag counts as not taken.
        boolean rewardBuildingTaken = false;
        if(mOptions.containsKey("rewardBuildingTaken"))
            rewardBuildingTaken = (Boolean) mOptions.get("rewardBuildingTaken");

        // Starts true so that the last stage counts as completed once the reward building is
        // taken, whatever the other options say.
        boolean completed = true;

        if(!isLast || !rewardBuildingTaken)
        {
            // An explicit stage_<index>_completed option wins; otherwise the stages before
            // currentStage count as completed.
            if(mOptions.containsKey("stage_" + index + "_completed"))
                completed = (AndroidHelpers.getBooleanValue(mOptions.get("stage_" + index + "_completed")));
            else
                completed = (index >= currentStage ? false : true);
        }

        ImageView check = (ImageView) cell_view.findViewById(R.id.check);

        if(completed)
            check.setVisibility(View.VISIBLE);
        else
            check.setVisibility(View.INVISIBLE);

        // Filters are cleared on the cell's images so that only the future-stage branch below
        // applies grayscale.
        bgStageImage.setColorFilter(null);
        ((ImageView)cell_view.findViewById(R.id.bgGlassImage)).setColorFilter(null);
        ((ImageView)cell_view.findViewById(R.id.arrow)).setColorFilter(null);
        ((ImageView)cell_view.findViewById(R.id.check)).setColorFilter(null);

        // Only the current, unfinished stage opens NewEventStageWindow; a current stage already
        // marked completed gets neither the click nor the pulse.
        if((currentStage == index) & !completed)
        {
            cell_view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    NewEventStageWindow.show(mEventConfig, mEventName, index);
                }
            });

            // Pulses the icon between 110% and 90% around its centre, 750 ms each way, reversing
            // forever.
            ScaleAnimation scaleAnimation = new ScaleAnimation(
                    1.1f, 0.9f, // Start and end values for the X axis scaling
                    1.1f, 0.9f, // Start and end values for the Y axis scaling
                    Animation.RELATIVE_TO_SELF, 0.5f, // Pivot point of X scaling
                    Animation.RELATIVE_TO_SELF, 0.5f); // Pivot point of Y scaling
            scaleAnimation.setDuration(750);
            scaleAnimation.setRepeatCount(Animation.INFINITE);
            scaleAnimation.setRepeatMode(Animation.REVERSE);

            View iconLayout = cell_view.findViewById(R.id.iconLayout);
            iconLayout.startAnimation(scaleAnimation);

        }
        else if(currentStage < index)
        {
            // Saturation 0 turns the cell's images grayscale for stages not yet reached.
            ColorMatrix toGray = new ColorMatrix();
            toGray.setSaturation(0);
            ColorMatrixColorFilter colorMatrixColorFilter = new ColorMatrixColorFilter(toGray);

            bgStageImage.setColorFilter(colorMatrixColorFilter);
            ((ImageView)cell_view.findViewById(R.id.bgImage)).setColorFilter(colorMatrixColorFilter);
            ((ImageView)cell_view.findViewById(R.id.bgGlassImage)).setColorFilter(colorMatrixColorFilter);
            ((ImageView)cell_view.findViewById(R.id.arrow)).setColorFilter(colorMatrixColorFilter);
            ((ImageView)cell_view.findViewById(R.id.check)).setColorFilter(colorMatrixColorFilter);
        }

        ImageView arrow = (ImageView) cell_view.findViewById(R.id.arrow);
        if(isLast)
            arrow.setVisibility(View.GONE);
        else
            arrow.setVisibility(View.VISIBLE);

        return cell_view;
    }
}
