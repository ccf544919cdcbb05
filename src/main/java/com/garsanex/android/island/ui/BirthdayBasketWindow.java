/*
 * Shows a modal window with an event resource counted against three gift tiers, a slider and
 * progress bar placed along a 0 to 1000 scale, and, in the first mode, a countdown to the event's
 * end. The static showWindow overloads allow one window at a time through the static showed flag,
 * which the dismiss listener and initDialogFail clear again. Construction is posted to the OpenGL
 * view, copies tier settings from BirthdayBasketEventHandler's static fields, and
 * createLandScapeDialog builds the mode chosen by mDialogIndex. A single-thread executor drives
 * updateTimer once per second until the timer reaches zero or the dialog is dismissed.
 */
package com.garsanex.android.island.ui;

import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.Helpers;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.bonuses.BonusItem;
import com.garsanex.android.island.network.BirthdayBasketEventHandler;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.nodes.CCDirector;

/**
 * Holds the view references that setupButtons and setupWindow look up, so update and updateTimer
 * must run only after both have filled them in.
 */
public class BirthdayBasketWindow extends WindowDialog {

    private ImageView mPresent1;
    private ImageView mPresent2;
    private ImageView mPresent3;
    private ProgressBar mProgressBar;
    private String mResource;
    private final int mFirstCount;
    private final int mSecondCount;
    private final int mThirdCount;
    private final int resetPeriod;
    private TextView mTimerView;
    private Long mTimer;
    private long mTimeStart;
    private long mTimeEnd;
    private TextView mSliderTextView;
    private ImageView mImage;
    /**
     * Index of the highest gift tier reached: -1 below the first tier, 0, 1 or 2 once the first,
     * second or third count is met.
     */
    private int mPresentAviable = -1;
    private final ArrayList<String> bonuses;
    private RelativeLayout mSliderLayout;
    /**
     * Bar positions, out of sMaxProgress, at which the first, second and third tier counts are
     * drawn.
     */
    private static final int sFirstProgress = 150;
    private static final int sSecondProgress = 500;
    private static final int sThirdProgress = 850;
    private String _buildingName;
    private NotificationObserver mNotifyUpdateWindowObserver;
    private static final int sMaxProgress = 1000;
    /**
     * Static guard shared by every instance, so a second showWindow call is ignored while a window
     * is pending or open.
     */
    private static boolean showed = false;
    private ScheduledThreadPoolExecutor mExecutor;
    boolean isActive = false;

    private Params mParams;

    /**
     * Carries the building name and the end time in Unix seconds from the first showWindow
     * overload to createLandScapeDialog.
     */
    private class Params {
        public Params (String name, long timeEndSec){
            this.name = name;
            this.timeEnd = timeEndSec;
        }
        public String name;
        public long timeEnd;
    }


    private BirthdayBasketWindow(String buildingName, long timeEndSec)
    {
        mResource = BirthdayBasketEventHandler.mResourceName;
        mFirstCount = BirthdayBasketEventHandler.mFirstCount;
        mSecondCount = BirthdayBasketEventHandler.mSecondCount;
        mThirdCount = BirthdayBasketEventHandler.mThirdCount;
        resetPeriod = BirthdayBasketEventHandler.mResetPeriod;
        bonuses = BirthdayBasketEventHandler.mBonuses;

        // createLandScapeDialog reads mDialogIndex and mParams, so both are set before
        // createDialog runs.
        mDialogIndex = 0;
        mParams = new Params(buildingName, timeEndSec);
        createDialog();
    }

    private BirthdayBasketWindow(String title, String buttonText, String notEnoughText, HashMap<String, Object> resources, ResourcesInfoPanelDelegate delegate)
    {
        mResource = BirthdayBasketEventHandler.mResourceName;
        mFirstCount = BirthdayBasketEventHandler.mFirstCount;
        mSecondCount = BirthdayBasketEventHandler.mSecondCount;
        mThirdCount = BirthdayBasketEventHandler.mThirdCount;
        resetPeriod = BirthdayBasketEventHandler.mResetPeriod;
        bonuses = BirthdayBasketEventHandler.mBonuses;

        // Mode 1 builds the same view without the timer, the executor or the update observer.
        mDialogIndex = 1;
        createDialog();
    }

    public static void showWindow(final String name, final long timeEndSec)
    {
        // The flag is set on the caller's thread before the post, so a quick second call is
        // dropped even before the first window exists.
        if (showed)
            return;
        showed = true;

        // The window is built in a Runnable posted to the OpenGL view rather than on the calling
        // thread.
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new BirthdayBasketWindow(name, timeEndSec);
            }
        });

    }

    public static void showWindow(final String title, final String buttonText, final String notEnoughText, final HashMap<String, Object> resources, final ResourcesInfoPanelDelegate delegate)
    {
        if (showed)
            return;
        showed = true;

        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new BirthdayBasketWindow(title, buttonText, notEnoughText, resources, delegate);
            }
        });

    }

    @Override
    public void initDialogFail() {
        super.initDialogFail();
        // Clears the guard so a failed build does not block later showWindow calls.
        showed = false;
    }

    private int mDialogIndex = 0;

    @Override
    public void createLandScapeDialog() {

        switch (mDialogIndex)
        {
            case 0:
                 String name = mParams.name;
                 long timeEnd = mParams.timeEnd;

                 // Refreshes the bar whenever a "NotifyUpdateWindows" notification arrives; the
                 // dismiss listener removes this observer.
                 mNotifyUpdateWindowObserver = new NotificationObserver("NotifyUpdateWindows") {
                     @Override
                     public void onMessage(Object sender, Object data) {
                         update();
                     }
                 };
                 NotificationCenter.defaultCenter().addObserver(mNotifyUpdateWindowObserver);

                 _buildingName = name;
                 createBasketDialog();

                 // If the building has no map info the dialog is never shown and no executor is
                 // started, so the observer is removed and showed cleared instead.
                 if (ServiceLocator.getMapObjectInfo().info(_buildingName) != null)
                 {
                     setupButtons();
                     setupWindow();
                     update();

                     // Seconds left until the end, e.g. an end time 100 seconds from now gives
                     // 100, and the updateTimer call just after makes it 99.
                     mTimer = timeEnd - System.currentTimeMillis() / 1000;
                     // The colour scale in updateTimer measures the time left against this full
                     // reset period.
                     mTimeStart = timeEnd - resetPeriod;
                     mTimeEnd = timeEnd;
                     updateTimer();

                     // One worker thread runs updateTimer every second after a one second delay,
                     // so updateTimer runs off the UI thread.
                     mExecutor = new ScheduledThreadPoolExecutor(1);
                     mExecutor.scheduleAtFixedRate(new Runnable() {
                        @Override
                        public void run() {
                            updateTimer();
                        }
                     }, 1000, 1000, TimeUnit.MILLISECONDS);

                     dialog().show();
                 }
                 else
                 {
                     showed = false;
                     NotificationCenter.defaultCenter().removeObserver(mNotifyUpdateWindowObserver);
                 }

                break;

            case 1:

                createBasketDialog();
                setupButtons();
                setupWindow();
                update();
                dialog().show();

                break;
        }


    }

    private void hideTimer() {
        View timerLayout = dialog().findViewById(R.id.timerTextView);
        timerLayout.setVisibility(View.GONE);
        View clock = dialog().findViewById(R.id.clock);
        clock.setVisibility(View.GONE);
    }

    private void createBasketDialog()
    {
        dialog().setContentView(R.layout.birthday_basket_view);
        // Cleanup runs as a queued event on the OpenGL view; the executor null check covers mode 1
        // and a timer that already shut it down.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (mExecutor != null)
                                mExecutor.shutdownNow();
                        }catch (Exception e)
                        {}
                        showed = false;
                        NotificationCenter.defaultCenter().removeObserver(mNotifyUpdateWindowObserver);
                    }
                });
                // discard runs at once, while the queued cleanup runs later on the OpenGL view.
                discard();
            }
        });
        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                appear();
            }
        });
    }


    private void setupButtons(){
        Button closeBtn = (Button) dialog().findViewById(R.id.but_close);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionCancel();
            }
        });

        // The info button and the image of each present share one listener, so both open the same
        // panel.
        View.OnClickListener presentInfoClick1 = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPresentInfo(0);
            }
        };

        View.OnClickListener presentInfoClick2 = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPresentInfo(1);
            }
        };

        View.OnClickListener presentInfoClick3 = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPresentInfo(2);
            }
        };


        Button info1 = (Button) dialog().findViewById(R.id.present1_info);
        Button info2 = (Button) dialog().findViewById(R.id.present2_info);
        Button info3 = (Button) dialog().findViewById(R.id.present3_info);

        info1.setOnClickListener(presentInfoClick1);
        info2.setOnClickListener(presentInfoClick2);
        info3.setOnClickListener(presentInfoClick3);

        mPresent1 = (ImageView) dialog().findViewById(R.id.present1_image);
        mPresent2 = (ImageView) dialog().findViewById(R.id.present2_image);
        mPresent3 = (ImageView) dialog().findViewById(R.id.present3_image);

        mPresent1.setOnClickListener(presentInfoClick1);
        mPresent2.setOnClickListener(presentInfoClick2);
        mPresent3.setOnClickListener(presentInfoClick3);
    }

    private void showPresentInfo(int index)
    {
        // index is 0, 1 or 2, so bonuses needs at least index + 1 entries or get throws.
        String name = bonuses.get(index);

        ArrayList<BonusItem> itemsList = StaticInfo.getBonus(name).getItems();

        ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
        for (BonusItem item: itemsList)
        {
            HashMap<String, Object> itemInfo = new HashMap<String, Object>();
            String itemName = item.getValue();
            // Each bonus item becomes a map with its count as a string and its value under "id".
            itemInfo.put("count", String.valueOf(item.getCount()));
            itemInfo.put("id", itemName);
            items.add(itemInfo);
        }

        Resources res = CCDirector.sharedDirector().getActivity().getResources();
        HashMap<String, Object> info = new HashMap<String, Object>();
        info.put("resources", items);
        // Resource names use the 1-based present number, e.g. index 1 gives "bd_gift2.png" and the
        // keys "birthdayBasket_present2_title" and "birthdayBasket_present2_desc".
        info.put("icon", new StringBuilder(20).append("bd_gift").append(String.valueOf(index + 1)).append(".png").toString());
        info.put("title", Game.getStringById(new StringBuilder(100).append("birthdayBasket_present").append(String.valueOf(index + 1)).append("_title").toString()));
        info.put("text", Game.getStringById(new StringBuilder(100).append("birthdayBasket_present").append(String.valueOf(index + 1)).append("_desc").toString()));
        info.put("button", res.getString(R.string.buttonOkText));

        ResorcesDiscountPackInfo.show(info, true, null);
    }


    private void setupWindow()
    {
        TextView head = (TextView) dialog().findViewById(R.id.title);
        TextView mainText = (TextView)dialog().findViewById(R.id.info_text);
        mTimerView = (TextView)dialog().findViewById(R.id.timerTextView);
        mProgressBar = (ProgressBar) dialog().findViewById(R.id.progressbar);
        mImage = (ImageView) dialog().findViewById(R.id.mainImage);
        mSliderLayout = (RelativeLayout) dialog().findViewById(R.id.slider_layout);
        mSliderTextView = (TextView) dialog().findViewById(R.id.count_letters);

        TextView value_1 = (TextView) dialog().findViewById(R.id.value_1);
        TextView value_2 = (TextView) dialog().findViewById(R.id.value_2);
        TextView value_3 = (TextView) dialog().findViewById(R.id.value_3);
        TextView count_1 = (TextView) dialog().findViewById(R.id.count_1);
        TextView count_2 = (TextView) dialog().findViewById(R.id.count_2);
        TextView count_3 = (TextView) dialog().findViewById(R.id.count_3);

        // The same tier counts are written to both the value and count label rows.
        value_1.setText(String.valueOf(mFirstCount));
        value_2.setText(String.valueOf(mSecondCount));
        value_3.setText(String.valueOf(mThirdCount));

        count_1.setText(String.valueOf(mFirstCount));
        count_2.setText(String.valueOf(mSecondCount));
        count_3.setText(String.valueOf(mThirdCount));

        // With a maximum of 1000 the sFirstProgress, sSecondProgress and sThirdProgress constants
        // act as per-mille marks on the bar.
        mProgressBar.setMax(sMaxProgress);

        head.setText(R.string.birthdayBasket_window_title);
        mainText.setText(R.string.burthdayBasket_building_main_text);
    }


    private void update()
    {
        // The count is clamped to the third tier, so the slider label never shows more than
        // mThirdCount.
        int gifts = (int) ServiceLocator.getProfileState().getResourceManager().resourceCount(mResource);
        if (gifts > mThirdCount)
            gifts = mThirdCount;

        int progress = 0;
        // offset is an extra left shift in dp: 2 inside the tiers and 0 for an empty bar, below
        // the first tier or at the third tier.
        int offset = 2;
        if (gifts == 0)
        {
            progress = 0;
            offset = 0;
        }
        else if (gifts < mFirstCount)
        {
            // Below the first tier the bar fills linearly up to 150, e.g. 5 of 10 gifts gives 5/10
            // * 150 = 75.
            progress = (int)((float)gifts / mFirstCount * sFirstProgress);
            mPresentAviable = -1;
            offset = 0;
        }
        else if (gifts == mFirstCount)
        {
            progress = sFirstProgress;
            // With zero gifts no branch sets mPresentAviable, so it keeps its last value.
            mPresentAviable = 0;
            offset = 2;
        }
        else if (gifts <= mSecondCount)
        {
            // Between the first and second tiers the bar runs from 150 to 500, e.g. counts 10 and
            // 30 with 20 gifts give 0.5 * 350 + 150 = 325.
            float deltaGift = (float)(gifts - mFirstCount) / (mSecondCount - mFirstCount);
            progress = (int)(deltaGift * (sSecondProgress - sFirstProgress) + sFirstProgress);
            offset = 2;
            if (gifts == mSecondCount) {
                mPresentAviable = 1;
            }
            else {
                mPresentAviable = 0;
            }

        }
        else if (gifts >= mThirdCount)
        {
            // Meeting the third count fills the whole bar, 1000, not the 850 mark.
            progress = sMaxProgress;
            mPresentAviable = 2;
            offset = 0;
        }
        else
        {
            // Between the second and third tiers the bar runs linearly from 500 to 850.
            float deltaGift = (float)(gifts - mSecondCount) / (mThirdCount - mSecondCount);
            progress = (int)(deltaGift * (sThirdProgress - sSecondProgress) + sSecondProgress);
            offset = 2;
            if (gifts == mThirdCount) {
                mPresentAviable = 2;
            }
            else {
                mPresentAviable = 1;
            }
        }


        mProgressBar.setProgress(progress);
        // Only the image of the highest tier reached is switched to its "on" drawable; -1 leaves
        // every image as it is.
        switch (mPresentAviable)
        {
            case 0:
                mPresent1.setImageResource(R.drawable.birthday_basket_1_on);
                mImage.setImageResource(R.drawable.birthday_basket_1);
                break;

            case 1:
                mPresent2.setImageResource(R.drawable.birthday_basket_2_on);
                mImage.setImageResource(R.drawable.birthday_basket_2);
                break;

            case 2:
                mPresent3.setImageResource(R.drawable.birthday_basket_3_on);
                mImage.setImageResource(R.drawable.birthday_basket_3);
                break;
        }

        mSliderTextView.setText(String.valueOf(gifts));

        // slider x position in dp along the progress bar
        int offsetX;
        if(progress != 0)
        {
            // Progress is capped at 856, scaled onto 434 dp and pulled back 22 dp, never below 0;
            // e.g. 325 gives 141, then 119, plus offset 2 is 121 dp, and 1000 gives 371, then 349.
            int progMin = Math.min(progress, 856);
            int pos = ((434 * progMin) / 1000);
            offsetX = offset + Math.max(pos - 22, 0);
        }
        else
        {
            offsetX = offset;
        }

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)mSliderLayout.getLayoutParams();
        DisplayMetrics metrics = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics();

        // The dp values become pixels through the screen density, with a fixed top margin of 130
        // dp.
        lp.setMargins((int) (offsetX * metrics.density), (int)(130 * metrics.density), 0, 0);
    }


    private void actionCancel() {
        SoundSystem.playSound(R.raw.mouse_click);
        dialog().dismiss();
    }

    private void updateTimer(){

        // mTimer is a boxed Long, so each tick unboxes, decrements and reboxes it; clamping keeps
        // it from going below zero.
        --mTimer;
        mTimer = Math.max(mTimer, 0);
        if (mTimer == 0) {
            // At zero the timer views are hidden, the executor stopped and the window dismissed on
            // the UI thread, and the tick shows no text.
            CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideTimer();
                    try {
                        mExecutor.shutdownNow();
                        mExecutor = null;
                        actionCancel();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            return;
        }

        final String text;
        // Over 24 hours, 86400 seconds, the text comes from Helpers.timeStr with its extra flag,
        // otherwise from AndroidHelpers.timeStr.
        if( mTimer.intValue() > 24*3600 ){
            text = Helpers.timeStr(mTimer.intValue(), true);
        }
        else {
            text = AndroidHelpers.timeStr(mTimer.intValue());
        }


        final long diffTime = mTimeEnd - mTimeStart;
        // The share of the reset period left is taken from the wall clock rather than from mTimer,
        // e.g. 8640 of 86400 seconds left gives 10.
        double percent = (double) (mTimeEnd - System.currentTimeMillis() / 1000) / diffTime * 100;
        ColorStateList c;


        // Yellow is the default, which stays when percent is NaN, since then none of the
        // comparisons below hold.
        c = ColorStateList.valueOf(Color.parseColor("#FFFF00"));

        // Above 40 percent the text is green, above 10 up to 40 yellow, and at 10 or below red.
        if (percent > 40)
            c = ColorStateList.valueOf(Color.parseColor("#30D451"));
        else if (percent <= 40 && percent > 10)
            c = ColorStateList.valueOf(Color.parseColor("#FFFF00"));
        else if (percent <= 10)
            c = ColorStateList.valueOf(Color.parseColor("#ec3a36"));

        if (mTimeEnd == 0)
            c = ColorStateList.valueOf(Color.parseColor("#FFFF00"));

        final ColorStateList color = c;
        // run on UI thread
        CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTimerView.setText(text);
                mTimerView.setTextColor(color);
            }
        });

    }


    /**
     * Callback type taken by the second showWindow overload; its one method takes no arguments and
     * returns nothing.
     */
    public static interface ResourcesInfoPanelDelegate
    {
        void onAction();
    };
}
