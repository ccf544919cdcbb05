/*
 * Shows a modal window for one active event, built from the event's config map. The static show
 * call lets only one window open at a time, turns off cocos2d touch dispatch and pauses the
 * director, then creates the window on the UI thread. createLandScapeDialog fills in texts, the
 * NPC avatar and the reward image, and builds one cell per quest in a horizontal scroller with
 * arrow buttons. It also starts a one-second countdown task whose colour follows the share of
 * event time left. Closing the dialog in any way runs dismissWindow through the dismiss listener,
 * and the countdown calls it directly when it reaches zero; dismissWindow clears the static flag,
 * removes the close observer and stops the executor.
 */
package com.garsanex.android.island.ui.universal;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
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
import com.garsanex.android.island.bonuses.BonusItem;
import com.garsanex.android.island.network.UniversalEventHandler;
import com.garsanex.android.island.quest.Quest;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.BonusChestInfoWindow;
import com.garsanex.android.island.ui.InfoWindow;
import com.garsanex.android.island.ui.WindowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;

/**
 * The constructor stores its arguments in mParams before calling createDialog, because
 * createLandScapeDialog takes the config and event id from mParams rather than from parameters.
 */
public class UniversalEventWindow extends WindowDialog {

    /**
     * Keys read: eventWindowTitle, eventWindowText, npcName, npcAvatar, optional npcAvatarPrefix,
     * rewardIcon, optional rewardIconPrefix, rewardBuilding, rewardBonus, and quests, a list of
     * maps that each carry an "icon" name.
     */
    private HashMap<String, Object> mConfig;
    private int mEventId;
    private Params mParams;
    private TextView mTimeView;


    /**
     * Seconds left until the event ends. updateTimer lowers it by one per tick and clamps it at
     * zero.
     */
    private Long mTimer;
    /**
     * Start and end in seconds. They are used only to compute the percentage of time left that
     * picks the timer colour.
     */
    private long mTimeStart;
    private long mTimeEnd;
    private LinearLayout mLinearLayout;
    private ImageView mArrowLeft;
    private ImageView mArrowRight;
    private HorizontalScrollView mHorizontalView;
    private NotificationObserver mNotifyCloseWindow;
    /**
     * Stage read once when the window is built; 999 means the event is complete and the reward can
     * be taken, which switches the ok button's label and action.
     */
    private int mCurrentEventStage;

    /**
     * One window at a time: set by show, cleared by initDialogFail and dismissWindow, so a second
     * show call while a window is up does nothing.
     */
    private static boolean sShowed = false;

    /**
     * Single-thread scheduler for the countdown; set to null once shut down so repeated dismissals
     * skip it.
     */
    private ScheduledThreadPoolExecutor mExecutor;

    public static void show(final HashMap<String, Object> config, final int eventId) {
        if (sShowed) {
            return;
        }

        sShowed = true;

        // Game input is switched off and the director paused before the window exists, so the
        // scene cannot react while the dialog is being built.
        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
        CCDirector.sharedDirector().pause();

        // Posting to the GL view runs the constructor, and so the dialog creation, on the UI
        // thread rather than the caller's thread.
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new UniversalEventWindow(config, eventId);
            }
        });

    }

    /**
     * Clearing the flag on failure lets a later show call try again; otherwise the window could
     * never reopen.
     */
    public void initDialogFail() {
        super.initDialogFail();

        sShowed = false;
    }

    public void createLandScapeDialog() {
        dialog().setContentView(R.layout.universal_event_view);

        mConfig = mParams._config;
        mEventId = mParams.eventId;
        // activationTime is divided by 1000 while timeEnd is used as is, so both are treated as
        // seconds; the initial countdown is the time left from now until the end, in seconds.
        mTimeStart = ServiceLocator.getEvents().getActiveEventByID(mEventId).activationTime() / 1000L;
        mTimeEnd = ServiceLocator.getEvents().getActiveEventByID(mEventId).timeEnd();
        mTimer = mTimeEnd - System.currentTimeMillis() / 1000L;
        mTimeView = (TextView) dialog().findViewById(R.id.mainTimeText);
        // updateTimer decrements before it displays, so a computed 600 seconds first shows as 599.
        updateTimer();

        // Dismissing here fires the dismiss listener, which removes this observer again in
        // dismissWindow.
        mNotifyCloseWindow= new NotificationObserver("ActionCloseWindow") {
            public void onMessage(Object sender,Object data){
                dialog().dismiss();
            }
        };
        NotificationCenter.defaultCenter().addObserver(mNotifyCloseWindow);

        // The event's handler is cast to UniversalEventHandler; any other handler type throws
        // ClassCastException here.
        mCurrentEventStage = ((UniversalEventHandler) ServiceLocator.getEvents().getActiveEventByID(mEventId).handler()).getCurrentStage();

        mArrowLeft = (ImageView) dialog().findViewById(R.id.arrowLeft);
        mArrowRight = (ImageView) dialog().findViewById(R.id.arrowRight);

        Button btn_close = (Button) dialog().findViewById(R.id.closeButton);
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog().dismiss();
            }
        });

        TextView titleTextView = (TextView) dialog().findViewById(R.id.titleTextView);
        TextView mainTextView = (TextView) dialog().findViewById(R.id.mainText);
        TextView npcNameTextView = (TextView) dialog().findViewById(R.id.npcNameTextView);
        titleTextView.setText((String) mConfig.get("eventWindowTitle"));
        mainTextView.setText((String) mConfig.get("eventWindowText"));


        String npcName = (String) mConfig.get("npcName");
        // The prefix is put in front of the name and is empty when the key is absent.
        String npcAvatarPrefix = (mConfig.containsKey("npcAvatarPrefix") ? (String) mConfig.get("npcAvatarPrefix") : "");
        npcNameTextView.setText(npcAvatarPrefix + npcName);


        ImageView npcImage = (ImageView) dialog().findViewById(R.id.avatarImageView);
        String npcAvatar = (String) mConfig.get("npcAvatar");
        // A failed avatar load is only logged, and the image view keeps its layout default.
        try {
            Bitmap bitmap = ServiceLocator.getContentService().getImage(npcAvatar);
            npcImage.setImageBitmap(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ImageView mainRewardImage = (ImageView) dialog().findViewById(R.id.mainRewardImage);

        Bitmap bitmap;

        // A non-empty rewardIcon, with optional prefix, wins. Otherwise a rewardBuilding id gives
        // a building icon. With neither, the image stays as laid out.
        if (mConfig.containsKey("rewardIcon") && !mConfig.get("rewardIcon").equals("")) {
            String rewardIcon = (String) mConfig.get("rewardIcon");
            String rewardIconPrefix = (mConfig.containsKey("rewardIconPrefix") ? (String) mConfig.get("rewardIconPrefix") : "");
            try {
                bitmap = ServiceLocator.getContentService().getImage(rewardIconPrefix + rewardIcon);
                mainRewardImage.setImageBitmap(bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (mConfig.containsKey("rewardBuilding")) {
            String buildingId = (String) mConfig.get("rewardBuilding");
            try {
                bitmap = AndroidHelpers.decodeImage(BitmapHelpers.getBuildingIcon(buildingId));
                mainRewardImage.setImageBitmap(bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        ImageView infoButton = (ImageView) dialog().findViewById(R.id.infoButton);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A building reward opens its info window. Otherwise a rewardBonus map is expanded
                // into bonus items whose values go to the chest window. With neither key, the tap
                // does nothing.
                if (mConfig.containsKey("rewardBuilding")) {
                    String rewardBuilding = (String) mConfig.get("rewardBuilding");
                    InfoWindow.show(rewardBuilding, true);
                } else if (mConfig.containsKey("rewardBonus")) {

                    HashMap<String, Object> rewardBonus = (HashMap<String, Object>) mConfig.get("rewardBonus");


                    ArrayList<BonusItem> rewardItems = ServiceLocator.getBonuses().getAllElementsList(rewardBonus);
                    ArrayList<Object> bonuses = new ArrayList<Object>();
                    for (BonusItem bonusItem :
                            rewardItems) {
                        bonuses.add(bonusItem.getValue());
                    }

                    String rewardIcon = (String) mConfig.get("rewardIcon");
                    String rewardIconPrefix = (mConfig.containsKey("rewardIconPrefix") ? (String) mConfig.get("rewardIconPrefix") : "");

                    String title = Game.getStringById(R.string.Gain) + "!";
                    String icon = rewardIconPrefix + rewardIcon;
                    String message = Game.getStringById(R.string.universal_event_reward_window_text);
                    String closeButtonText = Game.getStringById(R.string.buttonOkText);

                    BonusChestInfoWindow.show(title, message, icon, bonuses, null, closeButtonText);
                }
            }
        });

        // updateList also runs setArrow, which sets mHorizontalView and mLinearLayout; the show
        // listener below depends on both being set.
        updateList();

        Button btn_ok = (Button) dialog().findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonAction();
            }
        });

        if (mCurrentEventStage == 999) {
            btn_ok.setText(Game.getStringById(R.string.getReward));
        } else {
            btn_ok.setText(Game.getStringById(R.string.tasks_text));
        }

        RelativeLayout bottomArrowLayout = (RelativeLayout) dialog().findViewById(R.id.bottomArrowLayout);
        ArrayList<HashMap<String, Object>> quests = (ArrayList<HashMap<String, Object>>) mConfig.get("quests");
        // The bottom arrow row appears only for more than three quests, for example four.
        // INVISIBLE keeps its space in the layout, so three or fewer quests do not shift the other
        // views.
        if (quests.size() > 3) {
            bottomArrowLayout.setVisibility(View.VISIBLE);
        } else {
            bottomArrowLayout.setVisibility(View.INVISIBLE);
        }

        // The first tick runs after one second, then every second, on the executor's own thread,
        // not the UI thread.
        mExecutor = new ScheduledThreadPoolExecutor(1);
        mExecutor.scheduleAtFixedRate(new Runnable() {
            public void run() {
                updateTimer();
            }
        }, 1000, 1000, TimeUnit.MILLISECONDS);

        // The close button, the close notification and takeReward all end in dialog().dismiss(),
        // so cleanup runs through this single listener.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dismissWindow();
            }
        });

        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                // The stage is read again here, and the scroller moves so that finished cells lie
                // off to the left. With cells 120 wide and stage 2, scroll x is 240. For stage 999
                // the large offset is clamped by HorizontalScrollView to its maximum.
                int currentStage = ((UniversalEventHandler) ServiceLocator.getEvents().getActiveEventByID(mEventId).handler()).getCurrentStage();

                if (mHorizontalView != null) {
                    int width = mLinearLayout.getChildAt(0).getWidth();
                    int stageCompleted = width * (currentStage);
                    mHorizontalView.scrollTo(stageCompleted, mHorizontalView.getScrollY());
                }

                appear();
            }
        });

        dialog().show();
    }

    public UniversalEventWindow(HashMap<String, Object> config, int eventId) {
        mParams = new Params(config, eventId);
        createDialog();
    }

    /**
     * Rebuilds the quest row from scratch. Each cell gets its position, which drives its stage
     * colour and its quest name, and then the arrows are wired to the new row.
     */
    private void updateList() {

        mLinearLayout = (LinearLayout) dialog().findViewById(R.id.prize_list_layout);
        mLinearLayout.removeAllViews();

        ArrayList<HashMap<String, Object>> quests = (ArrayList<HashMap<String, Object>>) mConfig.get("quests");
        int i = 0;
        for (final HashMap<String, Object> quest: quests) {
            final int index = i;

            View row = getView(quest, index, quests.size());
            mLinearLayout.addView(row);

            i++;
        }
        setArrow(mLinearLayout);
    }

    public void dismissWindow() {
        sShowed = false;
        NotificationCenter.defaultCenter().removeObserver(mNotifyCloseWindow);
        if (mExecutor != null) {
            mExecutor.shutdownNow();
            mExecutor = null;
        }
        discard();
    }

    /**
     * Called once on the UI thread during setup, then once per second on the executor thread.
     * Because of this, the view updates are always posted to the UI thread.
     */
    private void updateTimer() {

        // Decrement, then clamp: 1 becomes 0 and ends the countdown, and 0 becomes -1, which is
        // clamped back to 0.
        mTimer--;
        mTimer = Math.max(mTimer, 0);

        if (mTimer == 0) {
            // At zero the executor is stopped and the window discarded on the UI thread. The
            // return skips the text update, so the label keeps its last value.
            CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mExecutor.shutdownNow();
                        mExecutor = null;

                        dismissWindow();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            return;
        }

        long totalTime = mTimeEnd - mTimeStart;
        // The percentage uses the wall clock, not mTimer. With start 1000, end 4600 and now 4240
        // seconds, 360 of 3600 seconds remain, which is 10 percent and gives red.
        double timeLeftInPercent = ((((double)(mTimeEnd-System.currentTimeMillis()/1000)/(double)totalTime) * 100.0f));

        ColorStateList timerColor = ColorStateList.valueOf(Color.parseColor("#FFFF00"));

        // Above 40 percent is green, above 10 up to 40 is yellow, and 10 or below is red; an end
        // time of 0 forces yellow.
        if (timeLeftInPercent > 40) {
            timerColor = ColorStateList.valueOf(Color.parseColor("#30D451"));
        } else if (timeLeftInPercent <= 40 && timeLeftInPercent > 10) {
            timerColor = ColorStateList.valueOf(Color.parseColor("#FFFF00"));
        } else if (timeLeftInPercent <= 10) {
            timerColor = ColorStateList.valueOf(Color.parseColor("#ec3a36"));
        }
        if (mTimeEnd == 0) {
            timerColor = ColorStateList.valueOf(Color.parseColor("#FFFF00"));
        }

        // Counts over 86400 seconds, one day, are formatted by Helpers.timeStr with the true flag,
        // and shorter ones by AndroidHelpers.timeStr.
        final String timeText =
                (mTimer.intValue() > 86400) ? Helpers.timeStr(mTimer.intValue(), true) : AndroidHelpers.timeStr(mTimer.intValue());
        final ColorStateList timeColor = timerColor;

        CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTimeView.setText(timeText);
                mTimeView.setTextColor(timeColor);
            }
        });
    }

    /**
     * Inflates one quest cell: the quest icon, a stage circle coloured by position against the
     * current stage, and a connector arrow.
     */
    private View getView(final HashMap<String, Object> quest, final int index, int total) {

        int currentStage;

        LayoutInflater inflater = (LayoutInflater) CCDirector.sharedDirector().getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout row = (RelativeLayout) inflater.inflate(R.layout.universal_event_window_quest_cell, null, false);

        String iconName = (String) quest.get("icon");
        ImageView iconImage = (ImageView) row.findViewById(R.id.iconImage);
        try {
            Bitmap bitmap = ServiceLocator.getContentService().getImage("icons/quests/" + iconName);
            iconImage.setImageBitmap(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A tap on the icon opens the stage window for the quest name built from the event id and
        // this cell's index.
        iconImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStageWindow(quest, UniversalEventHandler.questName(mEventId, index));
            }
        });

        ImageView stageImage = (ImageView) row.findViewById(R.id.stageImage);

        currentStage = ((UniversalEventHandler) ServiceLocator.getEvents().getActiveEventByID(mEventId).handler()).getCurrentStage();

        String icon_name;

        // With stage 2 and four cells, indexes 0 and 1 are green, 2 is red and 3 is gold. File
        // numbers start at 1, so index 0 uses circle_green_1.png. Stage 999 makes every cell
        // green.
        if (currentStage == 999) {
            icon_name = "circle_green_" + (index+1) + ".png";
        } else icon_name = (index < currentStage)?"circle_green_" + (index+1) + ".png" : (index == currentStage)? "circle_red_" + (index+1) + ".png" : "circle_gold_" + (index+1) + ".png";

        ImageView arrowImage = (ImageView) row.findViewById(R.id.arrowImage);
        arrowImage.setVisibility(View.GONE);

        // The connector arrow shows on every cell except the last, so a single cell has none.
        if (index < total-1 && total > 1) arrowImage.setVisibility(View.VISIBLE);

        try {
            Bitmap bitmap = ServiceLocator.getContentService().getImage("icons/universal_event/" + icon_name);
            stageImage.setImageBitmap(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return row;
    }

    /**
     * The window opens only when the quest service holds an active quest under this key; otherwise
     * the tap shows nothing.
     */
    private void showStageWindow(HashMap<String, Object> config, String key) {
        Quest quest = new Quest();
        quest.load(config, key);

        Quest q = ServiceLocator.getQuestService().getActiveQuest(key);
        if (q != null) {
            UniversalEventStageWindow.show(q, false);
        }
    }

    /**
     * Stage 999 claims the reward and closes. Any other stage reports the activator "universal_"
     * plus the event id, so event 7 gives "universal_7".
     */
    private void buttonAction() {
        if (mCurrentEventStage == 999) {
            takeReward();
        } else {
            ServiceLocator.getQuestService().activatorLaunched("universal_" + mEventId);
        }
    }

    /**
     * The dismiss that follows the claim runs dismissWindow through the dismiss listener.
     */
    private void takeReward() {
        ((UniversalEventHandler) ServiceLocator.getEvents().getActiveEventByID(mEventId).handler()).takeReward();
        dialog().dismiss();
    }

    //Работаем со списком наград
    private void setArrow(final LinearLayout linearLayout) {
        // A zero-saturation colour filter greys an arrow to mark an end of the row. The view
        // starts at scroll 0, so the left arrow starts grey.
        mHorizontalView = (HorizontalScrollView) dialog().findViewById(R.id.prize_scroll_view);

        mArrowLeft = (ImageView) dialog().findViewById(R.id.arrowLeft);
        mArrowRight = (ImageView) dialog().findViewById(R.id.arrowRight);

        mArrowLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    actionArrowLeft(mHorizontalView, mArrowLeft, mArrowRight, linearLayout);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        mArrowRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    actionArrowRight(mHorizontalView, mArrowLeft, mArrowRight, linearLayout);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);

        final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        mArrowLeft.setColorFilter(filter);

        // Arrow states are refreshed on every touch event. Returning false lets the scroll view
        // still handle the touch itself.
        mHorizontalView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (linearLayout.getChildCount() > 0) {
                    int scrollW;
                    int childCount = linearLayout.getChildCount();
                    if (childCount == 1) {
                        scrollW = linearLayout.getChildAt(0).getWidth();
                    } else {
                        // Row width is the first cell's width times the cell count minus one, plus
                        // the last cell's width. Four cells with the first 120 and the last 100
                        // wide give 460.
                        scrollW = (linearLayout.getChildAt(0).getWidth() * (linearLayout.getChildCount() - 1)) + linearLayout.getChildAt(linearLayout.getChildCount() - 1).getWidth();
                    }
                    if (mHorizontalView.getScrollX() == 0) {
                        mArrowLeft.setColorFilter(filter);
                        mArrowRight.setColorFilter(null);
                    } else {
                        if (mHorizontalView.getScrollX() + mHorizontalView.getWidth() >= scrollW) {
                            mArrowLeft.setColorFilter(null);
                            mArrowRight.setColorFilter(filter);
                        } else {
                            mArrowLeft.setColorFilter(null);
                            mArrowRight.setColorFilter(null);
                        }
                    }
                }
                return false;
            }
        });
    }

    /**
     * Snaps to the start of the current cell when it sits mid-cell, else moves one whole cell
     * left. With width 120, scroll 250 becomes 240, 240 becomes 120, and 0 stays.
     */
    private void actionArrowLeft(HorizontalScrollView H1, ImageView mArrowLeft, ImageView mArrowRight, LinearLayout linearLayout){
        int scrollX = H1.getScrollX();
        if (linearLayout.getChildCount() > 0) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);

            final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

            int width = linearLayout.getChildAt(0).getWidth();
            int sub = scrollX % width;
            if (sub != 0) {
                H1.scrollTo(scrollX - sub, H1.getScrollY());
            } else {
                if (sub == 0 && scrollX != 0) {
                    H1.scrollTo(scrollX - width, H1.getScrollY());
                }
            }

            if (H1.getScrollX() == 0) {
                mArrowLeft.setColorFilter(filter);
                mArrowRight.setColorFilter(null);
            } else {
                // Here the row's end is taken as the first cell's width times the number of cells.
                if (H1.getScrollX() + H1.getWidth() >= width * linearLayout.getChildCount()) {
                    mArrowRight.setColorFilter(filter);
                    mArrowLeft.setColorFilter(null);
                } else {
                    mArrowLeft.setColorFilter(null);
                    mArrowRight.setColorFilter(null);
                }
            }
        }
    }

    /**
     * Moves to the start of the next cell. With width 120, scroll 250 gives add 110 and lands at
     * 360, and scroll 240 gives add 120 and also lands at 360. The scroll view clamps any move
     * past its end.
     */
    private void actionArrowRight(HorizontalScrollView H1, ImageView mArrowLeft, ImageView mArrowRight, LinearLayout linearLayout){
        int scrollX = H1.getScrollX();
        if (linearLayout.getChildCount() > 0) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);

            final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

            int width = linearLayout.getChildAt(0).getWidth();
            int add = width - scrollX % width;
            if (add != 0) {
                H1.scrollTo(scrollX + add, H1.getScrollY());
            } else {
                if (add == 0 && scrollX != 0) {
                    H1.scrollTo(scrollX + width, H1.getScrollY());
                }
            }
            int scrollW;
            int childCount = linearLayout.getChildCount();
            if (childCount == 1) {
                scrollW = linearLayout.getChildAt(0).getWidth();
            } else {
                scrollW = (linearLayout.getChildAt(0).getWidth() * (linearLayout.getChildCount() - 1)) + linearLayout.getChildAt(linearLayout.getChildCount() - 1).getWidth();
            }
            if (H1.getScrollX() == 0) {
                mArrowLeft.setColorFilter(filter);
                mArrowRight.setColorFilter(null);
            } else {
                if (H1.getScrollX() + H1.getWidth() >= scrollW) {
                    mArrowRight.setColorFilter(filter);
                    mArrowLeft.setColorFilter(null);
                } else {
                    mArrowLeft.setColorFilter(null);
                    mArrowRight.setColorFilter(null);
                }
            }
        }
    }


    /**
     * Holds the constructor arguments until createLandScapeDialog copies them into the fields.
     */
    private class Params{
        public HashMap<String, Object> _config;
        public int eventId;

        public Params(HashMap<String, Object> config, int eventId) {
            _config = config;
            this.eventId = eventId;
        }
    }
}
