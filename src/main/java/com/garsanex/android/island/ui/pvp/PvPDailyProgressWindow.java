/*
 * Shows the daily PvP progress dialog with three rows: a countdown to the daily reset, a
 * three-chest progress bar driven by today's win count, and a double-experience counter. The
 * static show() uses the shared showed flag to block duplicates, pauses the game scene and then
 * posts construction to the GL view. createLandScapeDialog reads the per-PvP "daily_progress"
 * options and the win count first, because setupDialog builds the rows from mOptions and
 * winsCount. The timer row owns a one-thread executor that ticks every second. Dismissing the
 * dialog stops that executor, clears showed and discards the window.
 */
package com.garsanex.android.island.ui.pvp;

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
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.pvp.PvPManager;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.BonusChestsListInfoWindow;
import com.garsanex.android.island.ui.WindowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;

public class PvPDailyProgressWindow extends WindowDialog {

    /**
     * Holds the pvp id from the constructor until createLandScapeDialog copies it into mPvPId.
     */
    private Params mParams;
    /**
     * Static so it blocks a second window across instances; set in show() and cleared only by
     * initDialogFail or by dismissal.
     */
    private static boolean showed;
    private String mPvPId;

    private static final int MAX_COUNT_OF_CHESTS = 3;
    private static final int MAX_PROGRESS = 10;
    private static final int PROGRESS_BAR_WIDTH = 482; //dp
    private static final int SLIDER_WIDTH = 76; //dp

    /**
     * Wins needed for each chest. These also serve as the printed prices and as the thresholds
     * used by changeColors and updateProgressBar.
     */
    private static final int chest1Wins = 1;
    private static final int chest2Wins = 5;
    private static final int chest3Wins = 10;

    private static final int CH1_START = chest1Wins;
    private static final int CH1_END = 2;
    private static final int CH2_START = chest2Wins;
    private static final int CH2_END = 5;
    private static final int CH3_START = 8;
    private static final int CH3_END = MAX_PROGRESS - 1;

    ProgressBar mProgress;
    TextView mProgressScore;
    ImageView mProgressSliderImage;
    ImageView chest1, chest2, chest3;
    TextView price1, price2, price3;
    private HashMap<String, Object> mOptions;
    RelativeLayout mProgressSlider;
    /**
     * Created by createDailyTimerView and shut down both on dismissal and when the countdown
     * reaches zero.
     */
    ScheduledThreadPoolExecutor mExecutor;

    private static final String DEFAULT_CHEST_1_CLOSED = "pvp_daily_chest_icon_x2.png";
    private static final String DEFAULT_CHEST_1_OPENED = "event_leatherchest_01.png";
    private static final String DEFAULT_CHEST_2_CLOSED = "pvp_daily_chest_icon_x2.png";
    private static final String DEFAULT_CHEST_2_OPENED = "event_woodenchest_01.png";
    private static final String DEFAULT_CHEST_3_CLOSED = "pvp_daily_chest_icon_x3.png";
    private static final String DEFAULT_CHEST_3_OPENED = "event_metalchest_01.png";
    private static final String DEFAULT_CHEST_4_CLOSED = "event_goldenchest_02.png";
    private static final String DEFAULT_CHEST_4_OPENED = "event_goldenchest_01.png";
    private static final String ICONS_URL = "icons/chests/";

    private String mChest1Icon_closed;
    private String mChest1Icon_opened;
    private String mChest2Icon_closed;
    private String mChest2Icon_opened;
    private String mChest3Icon_closed;
    private String mChest3Icon_opened;
    private String mChest4Icon_closed;
    private String mChest4Icon_opened;

    /**
     * Daily wins are read once from PvPManager while the dialog is built; nothing here refreshes
     * the value later.
     */
    private int winsCount;

    /**
     * Returns at once if a window is already up. Otherwise it turns off touch dispatch and pauses
     * the director before posting construction, so the game scene stops reacting while the dialog
     * is created.
     */
    public static void show(final String pvpId)
    {
        if ( showed )
            return;

        showed = true;
        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
        CCDirector.sharedDirector().pause();
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {

            public void run() {
                    new PvPDailyProgressWindow(pvpId);
            }
        });
    }

    @Override
    public void initDialogFail()
    {
        // Clears the guard so a later show() call can try again after a failed build.
        super.initDialogFail();
        showed = false;
    }

    public void createLandScapeDialog()
    {
        dialog().setContentView(R.layout.pvp_daily_progress_view);
        mPvPId = mParams._pvpId;

        // The static PvP config maps each PvP id to its settings; the "custom_windows" →
        // "daily_progress" entry supplies chest icon overrides.
        HashMap <String, HashMap<String,Object>> pvp = (HashMap)StaticInfo.instance().getPvP();
        HashMap<String, Object> pvp_data = pvp.get(mPvPId);

        if (pvp_data != null){
            // mOptions stays null when the PvP id or its "daily_progress" entry is absent.
            // createDailyProgressView then shows no configured chest icons.
            HashMap<String, HashMap<String,Object>> custom_windows = (HashMap<String, HashMap<String,Object>>)pvp_data.get("custom_windows");
            if (custom_windows != null){
                mOptions = custom_windows.get("daily_progress");
            }
        }

        // Must be read before setupDialog, which passes winsCount to changeColors and
        // updateProgressBar.
        PvPManager pvPManager = ServiceLocator.getPvPManager();
        winsCount = pvPManager.getDailyWinsCount();

        setupDialog();

        Button closeBut = (Button) dialog().findViewById(R.id.closeButton);
        closeBut.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View view) {
                dialog().dismiss();
            }
        });

        Button okBut = (Button) dialog().findViewById(R.id.button);
        okBut.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View view) {
                dialog().dismiss();
            }
        });

        // Stops the countdown executor so its task no longer touches the views, then frees the
        // guard and discards the window. Close, OK and cancel all go through dismiss(), so this
        // runs on every way out.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                showed = false;
                mExecutor.shutdownNow();
                discard();
            }
        });

        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialog) {
                appear();
            }
        });

        dialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                dialog().dismiss();
            }
        });

        dialog().show();
    }

    public PvPDailyProgressWindow(String pvpId)
    {
        mParams = new Params(pvpId);
        createDialog();
    }

    private void setupDialog()
    {
        // removeAllViews stops the rows from stacking if the content is rebuilt. The fixed indices
        // put the timer, progress bar and double-experience rows in that order.
        LinearLayout container = (LinearLayout) dialog().findViewById(R.id.itemsLayout);
        container.removeAllViews();

        container.addView(createDailyTimerView(), 0);
        container.addView(createDailyProgressView(), 1);
        container.addView(createDailyDoubleExpView(), 2);
    }

    private View createDailyDoubleExpView()
    {

        LayoutInflater mInflater = (LayoutInflater) CCDirector.sharedDirector().getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = mInflater.inflate(R.layout.pvp_daily_progress_double_exp_item, null, false);

        ImageView chestImage = (ImageView) rootView.findViewById(R.id.chest_image);
        ImageView multiplierImage = (ImageView) rootView.findViewById(R.id.multiplier_image);
        TextView doubleExpText = (TextView) rootView.findViewById(R.id.daily_progress_double_exp_text);
        TextView fightCountsText = (TextView) rootView.findViewById(R.id.fights_counter);

        Bitmap bm = ServiceLocator.getContentService().getImage("big_xp_new.png");
        if (bm != null) {
            chestImage.setImageBitmap(bm);
        }

        bm = ServiceLocator.getContentService().getImage("icons/pvp/pvp_exp_x2_icon.png");
        if (bm != null) {
            multiplierImage.setImageBitmap(bm);
        }

        doubleExpText.setText(Game.getStringById("pvp_daily_progress_double_exp_text"));
        // Shows "0/1" when PvPManager reports no fights today and "1/1" otherwise; the denominator
        // is fixed at 1.
        fightCountsText.setText(String.format("%1$s/%2$s", ServiceLocator.getPvPManager().isDailyNoFights() ? 0 : 1, 1));

        return rootView;
    }

    private View createDailyProgressView()
    {

        LayoutInflater mInflater = (LayoutInflater) CCDirector.sharedDirector().getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = mInflater.inflate(R.layout.pvp_daily_progress_bar_item, null, false);

        chest1 = (ImageView) rootView.findViewById(R.id.chest1_image);
        chest2 = (ImageView) rootView.findViewById(R.id.chest2_image);
        chest3 = (ImageView) rootView.findViewById(R.id.chest3_image);
        price1 = (TextView) rootView.findViewById(R.id.chest1_price);
        price2 = (TextView) rootView.findViewById(R.id.chest2_price);
        price3 = (TextView) rootView.findViewById(R.id.chest3_price);

        // Prices are the constant win thresholds, not values from the config.
        price1.setText(String.valueOf(chest1Wins));
        price2.setText(String.valueOf(chest2Wins));
        price3.setText(String.valueOf(chest3Wins));

        mProgress = (ProgressBar) rootView.findViewById(R.id.progressbar);
        // Each chest gets a segment of 10 units, so the bar runs from 0 to 30; updateProgressBar
        // and updateProgressSlider both rely on this maximum.
        mProgress.setMax(10*MAX_COUNT_OF_CHESTS);
        mProgressSlider = (RelativeLayout) rootView.findViewById(R.id.current_progress);
        mProgressSlider.setPadding(0,0,0,0);
        mProgressSliderImage = (ImageView) rootView.findViewById(R.id.progress_slider);
        mProgressScore = (TextView) rootView.findViewById(R.id.progress_score);

        // All three chests open the same award list; which chest was tapped is not passed on.
        chest1.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View view) {
                showAwardWindow();

            }
        });
        chest2.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View view) {
                showAwardWindow();

            }
        });
        chest3.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View view) {
                showAwardWindow();
            }
        });

        // With no options the loop runs over an empty list, and every chest icon field stays null.
        // Ids are parsed from their string form, so numeric and text ids both work; ids outside
        // 1–3 are ignored. For a known id, if either icon name is missing both fall back to that
        // chest's defaults, so a configured icon is never paired with a default one.
        for (HashMap custom: mOptions != null ? (ArrayList<HashMap>)mOptions.get("chests") : new ArrayList<HashMap>()) {

            int chestId = Integer.parseInt(String.valueOf(custom.get("id")));
            String chestIcon_closed = (String) custom.get("icon_closed");
            String chestIcon_opened = (String) custom.get("icon_opened");

            switch (chestId) {
                case 1:
                    if (chestIcon_closed == null || chestIcon_opened == null){
                        mChest1Icon_closed = ICONS_URL + DEFAULT_CHEST_1_CLOSED;
                        mChest1Icon_opened = ICONS_URL + DEFAULT_CHEST_1_OPENED;
                    }else {
                        mChest1Icon_closed = ICONS_URL + chestIcon_closed;
                        mChest1Icon_opened = ICONS_URL + chestIcon_opened;
                    }

                    break;
                case 2:
                    if (chestIcon_closed == null || chestIcon_opened == null){
                        mChest2Icon_closed = ICONS_URL + DEFAULT_CHEST_2_CLOSED;
                        mChest2Icon_opened = ICONS_URL + DEFAULT_CHEST_2_OPENED;

                    }else {
                        mChest2Icon_closed = ICONS_URL + chestIcon_closed;
                        mChest2Icon_opened = ICONS_URL + chestIcon_opened;
                    }

                    break;
                case 3:
                    if (chestIcon_closed == null || chestIcon_opened == null){
                        mChest3Icon_closed = ICONS_URL + DEFAULT_CHEST_3_CLOSED;
                        mChest3Icon_opened = ICONS_URL + DEFAULT_CHEST_3_OPENED;

                    }else {
                        mChest3Icon_closed = ICONS_URL + chestIcon_closed;
                        mChest3Icon_opened = ICONS_URL + chestIcon_opened;
                    }
                    break;
            }
        }

        // Only the closed icons are loaded here; a null path or a null bitmap leaves the layout's
        // own image in place.
        Bitmap bm_closed_ch1 = mChest1Icon_closed != null ? ServiceLocator.getContentService().getImage(mChest1Icon_closed) : null;
        Bitmap bm_closed_ch2 = mChest2Icon_closed != null ? ServiceLocator.getContentService().getImage(mChest2Icon_closed) : null;
        Bitmap bm_closed_ch3 = mChest3Icon_closed != null ? ServiceLocator.getContentService().getImage(mChest3Icon_closed) : null;

        if (bm_closed_ch1 != null) {
            chest1.setImageBitmap(bm_closed_ch1);
        }
        if (bm_closed_ch2 != null) {
            chest2.setImageBitmap(bm_closed_ch2);
        }
        if (bm_closed_ch3 != null) {
            chest3.setImageBitmap(bm_closed_ch3);
        }
        // Colors and bar position both depend on the widgets found above, so these calls must stay
        // after the findViewById lookups.
        changeColors(winsCount);
        updateProgressBar(winsCount);
        return rootView;
    }

    private View createDailyTimerView()
    {
        LayoutInflater mInflater = (LayoutInflater) CCDirector.sharedDirector().getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = mInflater.inflate(R.layout.daily_progress_timer_item, null, false);

        TextView dailyProgressText = (TextView) rootView.findViewById(R.id.daily_progress_text);
        dailyProgressText.setText(Game.getStringById("pvp_daily_progress_text"));

        final PvPManager pvpManager = ServiceLocator.getPvPManager();
        final TextView timer_text = (TextView) rootView.findViewById(R.id.timerTV);
        // Absolute reset moment in seconds, matching the seconds computed from currentTimeMillis
        // below. Example: received 1000 plus time left 3600 gives 4600; at now = 4000 the label
        // shows 600 seconds.
        final long timeToReset = pvpManager.getDailyProgressReceived() + pvpManager.getDailyTimeLeft();

        mExecutor = new ScheduledThreadPoolExecutor(1);

        // Fires every second after a 1 ms delay. The work moves to the UI thread because a
        // TextView may only be changed there.
        mExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final long now = System.currentTimeMillis() / 1000;
                        final long timeLeft = timeToReset - now;
                        timer_text.setText(AndroidHelpers.timeStrShort((int) timeLeft));
                      // Once the deadline passes, the label shows a placeholder, PvPManager resets
                      // its daily timer and the executor stops so the reset runs once. An
                      // exception at this point is only printed.
                      if ((timeLeft) <= 0) {
                          timer_text.setText("--:--");
                          try{
                              pvpManager.resetDailyTimer();
                              mExecutor.shutdownNow();
                          }catch (Exception e){
                              e.printStackTrace();
                          }

                      }
                    }
                });
            }
        },1, 1000,TimeUnit.MILLISECONDS);

        return rootView;
    }

    private void showAwardWindow()
    {
        // Asks PvPManager for the chest list; onPreExecute shows a blocking window while the
        // request runs.
        ServiceLocator.getPvPManager().requestChestList(mPvPId, new PvPManager.PvPRequestAdapter(){
            @Override
            public void onPreExecute(){
                ServiceLocator.getPvPManager().showBlockWindow();
            }

            @Override
            public void onSuccess(Object response){
                String cancelButName = Game.getStringById(com.garsanex.android.island.R.string.buttonCloseText);
                String descText = Game.getStringById(R.string.pvp_desc_text_1);
                String title = Game.getStringById(com.garsanex.android.island.R.string.Gain);

                HashMap<String, Object> response_hashmap = (HashMap<String, Object>)response;

                // All three keys must be present or nothing is shown. For each award name the
                // resource manager's "possible_award" list is collected, so itemNames and items
                // stay index-aligned.
                if (response_hashmap != null && response_hashmap.containsKey("possible_award") && response_hashmap.containsKey("award_text") && response_hashmap.containsKey("no_select_text")){
                    ArrayList<String> itemNames = (ArrayList<String>) response_hashmap.get("possible_award");
                    ArrayList<Object> items = new ArrayList<Object>();
                    ArrayList<String> descText_array = (ArrayList<String>) response_hashmap.get("award_text");
                    String noSelectText = Game.getStringById((String)response_hashmap.get("no_select_text"));

                    for (String itemName: itemNames) {
                        items.add((ArrayList<String>) ServiceLocator.getProfileState().getResourceManager().getResourceInfo(itemName).get("possible_award"));
                    }
                    BonusChestsListInfoWindow.show(title,descText, itemNames, items, null, cancelButName, descText_array, noSelectText, -1);
                }

            }

            // Errors are ignored and no window opens.
            @Override
            public void onError(){

            }
        });

    }

    /**
     * Once wins reach a chest's threshold, its price gets the filled background with white text
     * and a black shadow; below the threshold it gets brown text with no shadow. Example: 5 wins
     * fills chests 1 and 2 but not 3.
     */
    private void changeColors(int currentNumberWins)
    {
        if (currentNumberWins >= chest1Wins){
            price1.setBackgroundResource(R.drawable.score_full);
            price1.setTextColor(Color.argb(255, 255, 255, 255));
            price1.setShadowLayer(2, 0, 0, Color.argb(255, 0, 0, 0));
        }else {
            price1.setBackgroundResource(R.drawable.score);
            price1.setTextColor(Color.argb(255, 87, 41, 0));
            price1.setShadowLayer(0, 0, 0, Color.argb(0, 0, 0, 0));
        }

        if (currentNumberWins >= chest2Wins){
            price2.setBackgroundResource(R.drawable.score_full);
            price2.setTextColor(Color.argb(255, 255, 255, 255));
            price2.setShadowLayer(2, 0, 0, Color.argb(255, 0, 0, 0));
        }else {
            price2.setBackgroundResource(R.drawable.score);
            price2.setTextColor(Color.argb(255, 87, 41, 0));
            price2.setShadowLayer(0, 0, 0, Color.argb(0, 0, 0, 0));
        }

        if (currentNumberWins >= chest3Wins){
            price3.setBackgroundResource(R.drawable.score_full);
            price3.setTextColor(Color.argb(255, 255, 255, 255));
            price3.setShadowLayer(2, 0, 0, Color.argb(255, 0, 0, 0));
        }else {
            price3.setBackgroundResource(R.drawable.score);
            price3.setTextColor(Color.argb(255, 87, 41, 0));
            price3.setShadowLayer(0, 0, 0, Color.argb(0, 0, 0, 0));
        }
    }

    /**
     * Moves the slider so it is centered on the end of the bar's fill, in dp, and clamped to the
     * bar. Example with max 30: 4820000/30 = 160666; progress 15 gives 15*160666/10000 = 240,
     * minus 38 (half of SLIDER_WIDTH) is 202, and the right edge of 278 is under 482, so padding
     * is 202 dp. Progress 30 gives 481 and an edge of 519, so padding is clamped to 406; progress
     * 0 gives -38, clamped to 0.
     */
    private void updateProgressSlider(int score)
    {
        int progress = mProgress.getProgress(); //0 - 30
        int max = mProgress.getMax();

        // Scaling by 10000 keeps some fractional precision in integer math before the per-unit
        // width is applied.
        int newPosition = progress * ((PROGRESS_BAR_WIDTH*10000)/max) / 10000;
        int margin = (newPosition - 38);
        int rightEdge = margin + SLIDER_WIDTH;
        int padding;
        if (rightEdge >= PROGRESS_BAR_WIDTH) {
            padding = PROGRESS_BAR_WIDTH - SLIDER_WIDTH;
        } else if (margin < 0) {
            padding = 0;
        } else {
            padding = margin;
        }

        float scale = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density;
        // Converts dp to pixels with rounding, since setPadding takes pixels.
        int dpAsPixels = (int) (padding * scale + 0.5f);

        mProgressSlider.setPadding(dpAsPixels, 0,0,0);
        mProgressScore.setText(String.valueOf(score));
    }

    /**
     * Maps wins onto three equal segments of the bar, one per chest, interpolating linearly
     * between the previous threshold and the next. Wins above 10 are clamped, so the score label
     * never shows more than 10.
     */
    private void updateProgressBar(int score)
    {
        int progress = 0;

        if(score > MAX_PROGRESS){
            score = MAX_PROGRESS;
        }

        int[] chestWins = {chest1Wins, chest2Wins, chest3Wins};
        for (int i = 0; i < MAX_COUNT_OF_CHESTS; i++) {
            if (i-1 != MAX_COUNT_OF_CHESTS && score <= chestWins[i]){
                // Example with max 30: score 3 falls in segment i=1 (1 < 3 ≤ 5), giving 10 +
                // (3-1)*10/4 = 15; score 7 gives 20 + (7-5)*10/5 = 24; score 10 gives 30. Integer
                // division truncates, so score 2 gives 12.
                progress = mProgress.getMax() / MAX_COUNT_OF_CHESTS*i + (score - ((i == 0) ? 0 : chestWins[i-1])) * (mProgress.getMax() / MAX_COUNT_OF_CHESTS) / (chestWins[i] - ((i == 0) ? 0 : chestWins[i-1]));
                break;
            }
        }
        mProgress.setProgress(progress);
        updateProgressSlider(score);
    }

    /**
     * Carries the constructor argument until createLandScapeDialog reads it.
     */
    private class Params
    {
        public String _pvpId;
        public Params( String pvpId )
        {
            _pvpId = pvpId;
        }
    }
}
