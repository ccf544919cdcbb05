/*
 * Shows a modal dialog with today's beach-minigame progress toward three chest goals, a countdown
 * to the daily reset, and three chest buttons. showWindow guards against duplicates with a static
 * flag, stops touch dispatch, pauses the director, and posts construction to the UI thread.
 * setupDialog builds the timer and progress rows; a second call rebuilds them and restarts the
 * timer. Opening a reachable, unclaimed chest marks it taken, rebuilds the rows, applies its drop
 * items and shows them on the map. Dismissing clears the flag, stops the timer thread and discards
 * the window.
 */
package com.garsanex.android.island.minigame.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.LogManager;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.MainScene;
import com.garsanex.android.island.MapObject;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.bonuses.BonusDropItem;
import com.garsanex.android.island.minigame.GamerPerson;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.BonusChestAwardWindow;
import com.garsanex.android.island.ui.WindowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;

public class MinigameDailyProgressWindow extends WindowDialog
{
    /**
     * Prefix for the chest icon paths. The instance fields below may use constants declared after
     * them, because static fields are set before any instance exists.
     */
    private static final String ICONS_URL = "icons/chests/";
    private String mChest1Icon_closed = ICONS_URL + DEFAULT_CHEST_1_CLOSED;
    private String mChest1Icon_opened = ICONS_URL + DEFAULT_CHEST_1_OPENED;
    private String mChest2Icon_closed = ICONS_URL + DEFAULT_CHEST_2_CLOSED;
    private String mChest2Icon_opened = ICONS_URL + DEFAULT_CHEST_2_OPENED;
    private String mChest3Icon_closed = ICONS_URL + DEFAULT_CHEST_3_CLOSED;
    private String mChest3Icon_opened = ICONS_URL + DEFAULT_CHEST_3_OPENED;

    private static final String DEFAULT_CHEST_1_CLOSED = "event_woodenchest_02.png";
    private static final String DEFAULT_CHEST_1_OPENED = "event_woodenchest_01.png";
    private static final String DEFAULT_CHEST_2_CLOSED = "event_metalchest_02.png";
    private static final String DEFAULT_CHEST_2_OPENED = "event_metalchest_01.png";
    private static final String DEFAULT_CHEST_3_CLOSED = "event_goldenchest_02.png";
    private static final String DEFAULT_CHEST_3_OPENED = "event_goldenchest_01.png";


    /**
     * Construction alone starts dialog creation; showWindow keeps no reference to the new
     * instance.
     */
    public MinigameDailyProgressWindow()
    {
        super();
        createDialog();
    }

    @Override
    public void createLandScapeDialog()
    {
        dialog().setContentView(R.layout.pvp_daily_progress_view);

        // The "beach" entry's dailyGoals holds the chest thresholds as strings, parsed later with
        // getIntValue; indices 0 to 2 are read unchecked, so at least three entries are needed.
        HashMap map = (HashMap)StaticInfo.instance().getMinigames().get("beach");
        goals = (ArrayList<String>)map.get("dailyGoals");

        pointsCount = ServiceLocator.getMiniGameManager().getTodayRatingPoints();

        // Must run after goals is set, because both rows read it while they are built.
        setupDialog();
        
        Button closeButton = (Button) dialog().findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {
            SoundSystem.playSound(R.raw.mouse_click);
            dialog().dismiss();
        }});
        
        Button button = (Button) dialog().findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundSystem.playSound(R.raw.mouse_click);
                dialog().dismiss();
            }
        });
                
        // Clearing showed lets showWindow open the window again; stopping the executor keeps the
        // countdown from posting updates after the window is gone.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface arg0)
            {
                showed = false;
                if (mExecutor != null)
                    mExecutor.shutdownNow();
                MinigameDailyProgressWindow.this.discard();
            }
        });
        
        // Sends cancel into dismiss so the cleanup in the dismiss listener also runs for a cancel.
        dialog().setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                dialog().dismiss();
            }            
        });
        
        dialog().show();
    }

    /**
     * Clears the flag on failure; otherwise showWindow would return early from then on.
     */
    @Override
    public void initDialogFail()
    {
        super.initDialogFail();

        showed = false;
    }

    /**
     * Static, so at most one window is requested at a time. It is set in showWindow and cleared on
     * dismiss or failed init.
     */
    private static boolean showed = false;

    public static void showWindow()
    {
        if (showed)
            return;

        showed = true;

        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
        CCDirector.sharedDirector().pause();

        // View.post runs the constructor later on the UI thread, after the game has already been
        // paused.
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable()
        {
            @Override
            public void run()
            {
                new MinigameDailyProgressWindow();
            }
        });
    }

    /**
     * Clears both rows and rebuilds them. After a chest is opened this gives fresh click handlers
     * with current flags, and it replaces the view fields and the timer executor.
     */
    private void setupDialog()
    {
        LinearLayout layout = (LinearLayout) dialog().findViewById(R.id.itemsLayout);
        layout.removeAllViews();

        layout.addView(createDailyTimerView(), 0);
        layout.addView(createDailyProgressView(), 1);
    }

    /**
     * Sizes in dp that updateProgressSlider uses to keep the slider inside the bar.
     */
    private static final int SLIDER_WIDTH = 76;         //dp
    private static final int PROGRESS_BAR_WIDTH = 482;  //dp

    ImageView chest1;
    ImageView chest2;
    ImageView chest3;

    TextView price1;
    TextView price2;
    TextView price3;

    RelativeLayout mProgressSlider;
    ImageView mProgressSliderImage;
    TextView mProgressScore;
    ProgressBar mProgress;

    /**
     * Chest thresholds in chest order. updateProgressBar's segment mapping expects them in
     * ascending order.
     */
    ArrayList<String> goals;
    private int pointsCount;


    private View createDailyProgressView()
    {
        LayoutInflater inflater = (LayoutInflater)CCDirector.sharedDirector().getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.exp_daily_progress_bar_item, null, false);
        
        chest1 = (ImageView) view.findViewById(R.id.chest1_image);
        chest2 = (ImageView) view.findViewById(R.id.chest2_image);
        chest3 = (ImageView) view.findViewById(R.id.chest3_image);
        price1 = (TextView) view.findViewById(R.id.chest1_price);
        price2 = (TextView) view.findViewById(R.id.chest2_price);
        price3 = (TextView) view.findViewById(R.id.chest3_price);
        price1.setText(String.valueOf(goals.get(0)));
        price2.setText(String.valueOf(goals.get(1)));
        price3.setText(String.valueOf(goals.get(2)));
        
        // The flags are read once and captured by the click handlers below, so the view must be
        // rebuilt for a handler to see a changed flag.
        boolean chest1Taken = ServiceLocator.getMiniGameManager().getDailyChestTaken(0);
        boolean chest2Taken = ServiceLocator.getMiniGameManager().getDailyChestTaken(1);
        boolean chest3Taken = ServiceLocator.getMiniGameManager().getDailyChestTaken(2);
        
        pointsCount = ServiceLocator.getMiniGameManager().getTodayRatingPoints();
        
        mProgressSlider = (RelativeLayout)view.findViewById(R.id.current_progress);
        mProgressSlider.setPadding(0, 0, 0, 0);

        mProgressSliderImage = (ImageView)view.findViewById(R.id.progress_slider);
        mProgressScore = (TextView)view.findViewById(R.id.progress_score);
        
        mProgress = (ProgressBar)view.findViewById(R.id.progressbar);
        // Each goal gets an equal share of the bar. With goals 100, 250, 500 the max is 500 * 3 =
        // 1500, so each chest spans 500 units.
        mProgress.setMax(AndroidHelpers.getIntValue(goals.get(goals.size() - 1)) * goals.size());
        
        // Availability is also fixed when the view is built; points earned while the window is
        // open are not shown.
        boolean chest1Available = pointsCount >= AndroidHelpers.getIntValue(goals.get(0));
        boolean chest2Available = pointsCount >= AndroidHelpers.getIntValue(goals.get(1));
        boolean chest3Available = pointsCount >= AndroidHelpers.getIntValue(goals.get(2));
        chest1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                SoundSystem.playSound(R.raw.mouse_click);
                showAwardWindow(0, chest1Available, chest1Taken);
            }
        });
        
        chest2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                SoundSystem.playSound(R.raw.mouse_click);
                showAwardWindow(1, chest2Available, chest2Taken);
            }
        });
        
        chest3.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                SoundSystem.playSound(R.raw.mouse_click);
                showAwardWindow(2, chest3Available, chest3Taken);
            }
        });
        
        Bitmap chest1Closed = ServiceLocator.getContentService().getImage(mChest1Icon_closed);
        Bitmap chest2Closed = ServiceLocator.getContentService().getImage(mChest2Icon_closed);
        Bitmap chest3Closed = ServiceLocator.getContentService().getImage(mChest3Icon_closed);
        
        // An opened image is loaded only for a taken chest; otherwise the closed bitmap above is
        // reused.
        Bitmap chest1 = chest1Taken ? ServiceLocator.getContentService().getImage(mChest1Icon_opened) : chest1Closed;
        Bitmap chest2 = chest2Taken ? ServiceLocator.getContentService().getImage(mChest2Icon_opened) : chest2Closed;
        Bitmap chest3 = chest3Taken ? ServiceLocator.getContentService().getImage(mChest3Icon_opened) : chest3Closed;
        
        // this. is needed because the local Bitmaps shadow the ImageView fields.
        this.chest1.setImageBitmap(chest1);
        this.chest2.setImageBitmap(chest2);
        this.chest3.setImageBitmap(chest3);
        
        // Both calls read the price views and mProgress set above, so they must come last.
        changeColors(pointsCount);
        updateProgressBar(pointsCount);
        
        return view;
    }

    /**
     * A single-thread timer driving the countdown. It is replaced on each rebuild and shut down on
     * dismiss.
     */
    ScheduledThreadPoolExecutor mExecutor;

    private View createDailyTimerView()
    {
        LayoutInflater inflater = (LayoutInflater)CCDirector.sharedDirector().getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.daily_progress_timer_item, null, false);
        
        TextView tv1 = (TextView) view.findViewById(R.id.daily_progress_text);
        tv1.setText(Game.getStringById("minigame_daily_text"));
        
        final TextView timerText = (TextView) view.findViewById(R.id.timerTV);
        
        // The reset time is read once and compared with System.currentTimeMillis, so it is an
        // epoch time in milliseconds.
        final long timeToReset = ServiceLocator.getMiniGameManager().getResetTime();
        // Stops the previous timer before a rebuild so two timers never write to the screen.
        if (mExecutor != null)
            mExecutor.shutdownNow();
        
        mExecutor = new ScheduledThreadPoolExecutor(1);        
        // The first tick comes after 1 ms, then every 1000 ms. Each tick moves to the UI thread,
        // because a TextView may only be changed there.
        mExecutor.scheduleAtFixedRate(new Runnable() {
            public void run() {
                CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable(){
                    public void run()
                    {
                        // Whole seconds left, truncated. For example, 90,500 ms left gives 90.
                        long diff = (timeToReset - System.currentTimeMillis()) / 1000;
                        
                        timerText.setText(AndroidHelpers.timeStrShort((int)diff));                            
                        
                        // At zero or below, the placeholder replaces the text just set, and the
                        // executor stops itself from inside its own task.
                        if (diff <= 0)
                        {
                            timerText.setText("--:--");
                            try {
                                mExecutor.shutdownNow();
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                            
                        }
                    }                
                });
            }
        }, 1, 1000, TimeUnit.MILLISECONDS);

        return view;
    }
    


    /**
     * Title and description keys are built from pos, so the string resources must exist for
     * indices 0 to 2. Only a reachable, unclaimed chest gets the open button and a listener.
     */
    private void showAwardWindow(final int pos, Boolean chestAvailable, Boolean taken)
    {
        String title = Game.getStringById("minigame_daily_chest_" + pos + "_title");
        String desc = Game.getStringById("minigame_daily_chest_" + pos + "_desc");

        String buttonText;
        BonusChestAwardWindow.onClickListener listener;

        // The Boolean arguments are unboxed here.
        if (chestAvailable && !taken)
        {
            buttonText = Game.getStringById(R.string.open_text);
            listener = new BonusChestAwardWindow.onClickListener(){
                
                // The order matters: the chest is marked taken first, so the rebuild shows the
                // opened icon and its handlers get taken = true; only then are the items applied
                // and shown.
                @Override
                public void onOk() {
                    //chest taken
                    ServiceLocator.getMiniGameManager().setDailyChestTaken(pos, true);
                    
                    //update window
                    setupDialog();
                    
                    //apply drop item
                    ArrayList<BonusDropItem> dropItems = ServiceLocator.getMiniGameManager().getDailyChestContent(pos);
                    ServiceLocator.getBonuses().applyDropItems(dropItems);                    
                    createDrop(dropItems);
                    // The chest is logged 1-based, so pos 0 is logged as chest 1.
                    LogManager.instance().logEvent("beach_minigame_daily_reward_taken", "chest", (pos +1));
                    // The second event goes only for the two higher chests, with cost -pos, so pos
                    // 2 logs -2.
                    if (pos ==1 || pos == 2)
                        LogManager.instance().logEvent("egr", "type", "minigame", "itemId", "dailyChest", "cost", -pos);
                    //play sound
                    SoundSystem.playSound(R.raw.zamok);
                }
            };
        } else
        {
            buttonText = Game.getStringById(R.string.buttonOkText);
            listener = null;
        }

        String iconName = "";

        // A taken chest shows the opened icon, whether it is reachable or not.
        if(taken){
            switch (pos) {
                case 0:
                    iconName = mChest1Icon_opened;
                    break;
                case 1:
                    iconName = mChest2Icon_opened;
                    break;
                case 2:
                    iconName = mChest3Icon_opened;
                    break;
            }
        } else{
            switch (pos) {
                case 0:
                    iconName = mChest1Icon_closed;
                    break;
                case 1:
                    iconName = mChest2Icon_closed;
                    break;
                case 2:
                    iconName = mChest3Icon_closed;
                    break;
            }

        }

        // The content is fetched here for display; onOk fetches it again when the chest is opened.
        BonusChestAwardWindow.show(ServiceLocator.getMiniGameManager().getDailyChestContent(pos),
                title, desc, iconName, listener, buttonText, false);
    }
    
    /**
     * Shows the drop at the object standing at GamerPerson.sPosition. The view scrolls there only
     * if that object is a GamerPerson, but the bonuses appear at any object's sprite. With no
     * object, nothing is shown, although the caller has already applied the items.
     */
    private void createDrop(ArrayList<BonusDropItem> items)
    {
        MapObject mp = ServiceLocator.getGameService().getCurrentMap().objectAt(GamerPerson.sPosition);
        if(mp != null && mp instanceof GamerPerson){
            MainScene.instance().getMapLayer().scrollTo(mp);
        }
        if (mp != null)
            ServiceLocator.getMap().showBonuses(items, mp.getSpr().getPosition());
    }
    
    /**
     * Each price label whose goal is reached gets the full background, white text and a black
     * shadow of radius 2. Below the goal it gets the plain background, brown text and no shadow
     * (radius 0). With goals 100, 250, 500 and 300 points, the first two labels are full.
     */
    private void changeColors(int points)
    {
        if (points >= AndroidHelpers.getIntValue(goals.get(0)))
        {
            price1.setBackgroundResource(R.drawable.score_full);
            price1.setTextColor(Color.argb(255, 255, 255, 255));
            price1.setShadowLayer(2, 0, 0, Color.argb(255, 0, 0, 0));
        }
        else
        {
            price1.setBackgroundResource(R.drawable.score);
            price1.setTextColor(Color.argb(255, 87, 41, 0));     
            price1.setShadowLayer(0, 0, 0, Color.argb(0, 0, 0, 0));
        }
        
        if (points >= AndroidHelpers.getIntValue(goals.get(1)))
        {
            price2.setBackgroundResource(R.drawable.score_full);
            price2.setTextColor(Color.argb(255, 255, 255, 255));
            price2.setShadowLayer(2, 0, 0, Color.argb(255, 0, 0, 0));
        }
        else
        {
            price2.setBackgroundResource(R.drawable.score);
            price2.setTextColor(Color.argb(255, 87, 41, 0));
            price2.setShadowLayer(0, 0, 0, Color.argb(0, 0, 0, 0));
        }
        
        if (points >= AndroidHelpers.getIntValue(goals.get(2)))
        {
            price3.setBackgroundResource(R.drawable.score_full);
            price3.setTextColor(Color.argb(255, 255, 255, 255));
            price3.setShadowLayer(2, 0, 0, Color.argb(255, 0, 0, 0));
        }
        else
        {
            price3.setBackgroundResource(R.drawable.score);
            price3.setTextColor(Color.argb(255, 87, 41, 0));
            price3.setShadowLayer(0, 0, 0, Color.argb(0, 0, 0, 0));
        }
    }
    
    /**
     * Maps the bar's progress to a dp offset. 4820000 / 10000 equals PROGRESS_BAR_WIDTH; dividing
     * before multiplying keeps integer precision without overflow.
     */
    private void updateProgressSlider(int value)
    {
        int progress = mProgress.getProgress();
        // slider offset in dp, centred on the current progress position
        int shift = (4820000 / mProgress.getMax()) * progress / 10000;
        // Subtracts half of SLIDER_WIDTH. With max 1500 and progress 750: 4820000 / 1500 = 3213,
        // then 3213 * 750 / 10000 = 240, and 240 - 38 = 202 dp.
        shift -= 38;

        // Keeps the slider within 0 to 406 dp (482 - 76).
        if (shift + SLIDER_WIDTH >= PROGRESS_BAR_WIDTH)
        {
            shift = PROGRESS_BAR_WIDTH - SLIDER_WIDTH;
        } else if (shift < 0)
        {
            shift = 0;
        }

        final float scale = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density;
        // Converts dp to pixels, rounded. At density 2, 202 dp becomes 404 px.
        int pixels = (int) (shift * scale + 0.5f);
        mProgressSlider.setPadding(pixels, 0, 0, 0);

        // Shows the value after updateProgressBar's cap, so 700 points with a last goal of 500
        // shows 500.
        mProgressScore.setText(String.valueOf(value));
    }
    
    /**
     * Fills the bar piecewise, with one equal segment per goal, so the chests sit at even spacing
     * whatever their point gaps.
     */
    private void updateProgressBar(int newValue)
    {
        int max = AndroidHelpers.getIntValue(goals.get(goals.size() - 1));
        
        // Capping at the last goal lets the loop always find a segment and leaves the bar full.
        if (newValue > max)
            newValue = max;

        int value = 0;
        int min = 0;

        for (int i=0;i<goals.size();i++)
        {            
            // Picks the first goal not below the value and scales linearly inside its segment.
            // With goals 100, 250, 500 and 175 points, i = 1 and min = 100, so the value is 500 +
            // 75 * 500 / 150 = 750.
            if ((i-1 != goals.size()) && (newValue <= AndroidHelpers.getIntValue(goals.get(i))))
            {
                if (i != 0)
                    min = AndroidHelpers.getIntValue(goals.get(i - 1));
                value = ((mProgress.getMax() / goals.size()) * i) + 
                        ((newValue - min) * (mProgress.getMax() / goals.size()) / (AndroidHelpers.getIntValue(goals.get(i)) - min));
                break;
            }
        }

        // value stays 0 if no segment matched.
        mProgress.setProgress(value);
        
        updateProgressSlider(newValue);
    }
}
