/*
 * Shows the birthday-basket event window: a progress bar of one collected resource against four
 * thresholds, four chest images that open reward info, a countdown and a play button that spends
 * energy and birthday cards to start a splash minigame. A static showWindow sets the showed flag
 * and posts construction to the OpenGL view's thread. The constructor stores a Params and a dialog
 * index, then calls createDialog, and createLandScapeDialog builds the layout for that index. The
 * index-0 variant also registers a "NotifyUpdateWindows" observer that reruns update, and starts a
 * one-thread executor that ticks updateTimer every second. Dismissal stops that executor, removes
 * the observer and clears showed.
 */
package com.garsanex.android.island.ui;

import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import com.garsanex.android.island.minigame.splash.SplashScene;
import com.garsanex.android.island.network.BirthdayBasketEventHandler;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.boss.BossFaqWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.nodes.CCDirector;

public class BirthdayBasket15Window extends WindowDialog {
    /**
     * Shared across all instances and written from several threads: set before the post in
     * showWindow, cleared on dismiss, in initDialogFail and when the building info is missing.
     */
    private static boolean showed = false;

    private ProgressBar mProgressBar;
    /**
     * Seconds left in the countdown; updateTimer decrements it by one per tick and never lets it
     * go below zero.
     */
    private Long mTimer;
    /**
     * Created only on the index-0 path when the building is found, so it stays null for the other
     * variant and the dismiss cleanup checks for null.
     */
    private ScheduledThreadPoolExecutor mExecutor;
    private String _buildingName;
    private TextView mTimerView;
    private TextView mSliderTextView;
    private ImageView mPresent1;
    private ImageView mPresent2;
    private ImageView mPresent3;
    private ImageView mPresent4;
    /**
     * Start of the current reset period (timeEnd minus resetPeriod), used with mTimeEnd to turn
     * the remaining time into a percentage for the timer colour.
     */
    private long mTimeStart;
    private long mTimeEnd;
    /**
     * Bar positions, on a 0..1000 scale, where each of the four thresholds sits; update
     * interpolates between them and maps anything at or past the fourth count to sMaxProgress.
     */
    private static final int sFirstProgress = 113;
    private static final int sSecondProgress = 371;
    private static final int sThirdProgress = 624;
    private static final int sFourthProgress = 878;
    private static final int sMaxProgress = 1000;


    /**
     * These values are copied from BirthdayBasketEventHandler's static fields when the window is
     * constructed, so later changes there do not reach an open window.
     */
    private String mResource = BirthdayBasketEventHandler.mResourceName;
    private final int mFirstCount = BirthdayBasketEventHandler.mFirstCount;
    private final int mSecondCount = BirthdayBasketEventHandler.mSecondCount;
    private final int mThirdCount = BirthdayBasketEventHandler.mThirdCount;
    private final int mFourthCount = BirthdayBasketEventHandler.mFourthCount;
    private final int resetPeriod = BirthdayBasketEventHandler.mResetPeriod;
    /**
     * Index 0..3 of the highest threshold the resource count has reached, or -1 below the first;
     * update recomputes it and uses it to pick which chest image to refresh.
     */
    private int mPresentAviable = -1;
    private final ArrayList<String> bonuses = BirthdayBasketEventHandler.mBonuses;
    private RelativeLayout mSliderLayout;
    private ImageView mImage;
    /**
     * While false, pressing play shows the FAQ instead of starting the game.
     */
    private boolean mFAQButtonShowed = false;


    public interface ResourcesInfoPanelDelegate {
        public void onAction();
    }

    /**
     * Holds the constructor arguments until createLandScapeDialog reads them; the one-argument
     * form leaves name null, timeEnd 0 and faqButton false.
     */
    private class Params {
        public String name;
        public long timeEnd;
        public WindowUtils.CallbackDelegate callback;
        public boolean faqButton;

        public Params(String name, long timeEnd, WindowUtils.CallbackDelegate callback, boolean faqButton) {
            this.name = name;
            this.timeEnd = timeEnd;
            this.callback = callback;
            this.faqButton = faqButton;
        }

        public Params(WindowUtils.CallbackDelegate callback) {
            this.callback = callback;
        }
    }

    private Params mParams;
    private NotificationObserver mNotifyUpdateWindowObserver;
    /**
     * Selects the layout path: 0 is the event window with building check, observer and countdown;
     * 1 builds the same view without any of those.
     */
    private int mDialogIndex = 0;
    boolean isActive = false;

    /**
     * The static showed flag lets only one window exist at a time, and extra calls are ignored.
     * The flag is cleared when the window is dismissed, when initDialogFail runs, or when the
     * building info is missing. Creation is posted to the OpenGL view's thread.
     */
    public static void showWindow(final String name, final long timeEnd, final WindowUtils.CallbackDelegate callback, final boolean faqButton) {
        if(showed)
            return;

        showed = true;

        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new BirthdayBasket15Window(name, timeEnd, callback, faqButton);
            }
        });
    }

    /**
     * Uses the same one-window guard as the other overload and builds the mDialogIndex 1 variant
     * with a null callback.
     */
    public static void showWindow(final String text, final String title, final String resource_name,
                                  final HashMap<String, Object> extra, final ResourcesInfoPanelDelegate delegate) {
        if (showed)
            return;

        showed = true;

        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new BirthdayBasket15Window(text, title, resource_name, extra, delegate, null);
            }
        });

    }

    private BirthdayBasket15Window(String name, long timeEnd, WindowUtils.CallbackDelegate callback, boolean faqButton) {
        mDialogIndex = 0;
        mParams = new Params(name, timeEnd, callback, faqButton);
        createDialog();
    }

    private BirthdayBasket15Window(String text, String title, String resource_name, HashMap<String, Object> params,
                                   ResourcesInfoPanelDelegate delegate, WindowUtils.CallbackDelegate callback) {
        mDialogIndex = 1;
        mParams = new Params(callback);
        createDialog();
    }

    @Override
    public void initDialogFail() {
        super.initDialogFail();
        // Clearing the flag here lets a later showWindow open a new window after creation failed.
        showed = false;
    }

    @Override
    public void createLandScapeDialog() {
        if (mDialogIndex == 0) {
            final String name = mParams.name;
            final long timeEnd = mParams.timeEnd;
            final WindowUtils.CallbackDelegate callback = mParams.callback;
            final boolean showButton = mParams.faqButton;
            // Any "NotifyUpdateWindows" message recomputes the progress bar, slider and chest
            // images through update.
            mNotifyUpdateWindowObserver = new NotificationObserver("NotifyUpdateWindows") {
                @Override
                public void onMessage(Object sender, Object data) {
                    BirthdayBasket15Window.this.update();
                }
            };
            mFAQButtonShowed = showButton;
            NotificationCenter.defaultCenter().addObserver(mNotifyUpdateWindowObserver);
            _buildingName = name;

            // Set up before the building check so the content view exists and the dismiss listener
            // that does the cleanup is installed.
            createLocalDialog();

            // If the building info is missing, the window is never shown. Nothing is scheduled,
            // and the observer is removed and showed cleared instead.
            Object building = ServiceLocator.getMapObjectInfo().info(_buildingName);
            if (building != null) {
                // Order matters: setupButtons sets the mPresent views and setupWindow sets
                // mProgressBar, mImage and the slider views, all of which update reads.
                setupButtons();
                setupWindow(callback);
                update();
                long sec = (System.currentTimeMillis() / 1000);
                // Seconds until timeEnd: with timeEnd 10000 and a clock of 9400 s this gives 600,
                // and the immediate updateTimer call below shows 599.
                mTimer = timeEnd - sec;
                mTimeStart = timeEnd - resetPeriod;
                mTimeEnd = timeEnd;
                updateTimer();

                // First tick after one second, then every second, on the executor's own thread;
                // updateTimer therefore posts all view changes to the UI thread.
                mExecutor = new ScheduledThreadPoolExecutor(1);
                mExecutor.scheduleAtFixedRate(new Runnable() {
                    @Override
                    public void run() {
                        updateTimer();
                    }
                }, 1000, 1000, TimeUnit.MILLISECONDS);

                dialog().show();
            } else {
                showed = false;
                NotificationCenter.defaultCenter().removeObserver(mNotifyUpdateWindowObserver);
            }
        } else if (mDialogIndex == 1) {
            // No observer, building lookup or countdown is set up on this path.
            WindowUtils.CallbackDelegate callback = mParams.callback;
            createLocalDialog();
            setupButtons();
            setupWindow(callback);
            update();
            dialog().show();
        }
    }

    /**
     * Called on the UI thread by updateTimer once the countdown reaches zero.
     */
    private void hideTimer() {
        View tw = dialog().findViewById(R.id.timerTextView);
        tw.setVisibility(View.GONE);
        View clock = dialog().findViewById(R.id.clock);
        clock.setVisibility(View.GONE);
    }

    private void createLocalDialog() {
        dialog().setContentView(R.layout.birthday_basket15_view);
        // Cleanup is queued to the GL thread: the executor is shut down (exceptions ignored),
        // showed is cleared and the observer removed; discard runs at once on the dismissing
        // thread.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                    @Override
                    public  void run() {
                        try {
                            if (mExecutor != null)
                                mExecutor.shutdownNow();
                        } catch (Exception e) {
                        }
                        showed = false;
                        NotificationCenter.defaultCenter().removeObserver(mNotifyUpdateWindowObserver);
                    }
                });

                discard();
            }
        });

    }

    /**
     * Each chest image and its background share one listener, so a tap on either opens the info
     * for the same index 0..3.
     */
    private void setupButtons() {
        final Button but_close = (Button) dialog().findViewById(R.id.but_close);

        but_close.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionCancel();
            }
        });

        View.OnClickListener present1_click = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPresentInfo(0);
            }
        };

        View.OnClickListener present2_click = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPresentInfo(1);
            }
        };

        View.OnClickListener present3_click = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPresentInfo(2);
            }
        };

        View.OnClickListener present4_click = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPresentInfo(3);
            }
        };

        mPresent1 = (ImageView) dialog().findViewById(R.id.present1_image);
        mPresent2 = (ImageView) dialog().findViewById(R.id.present2_image);
        mPresent3 = (ImageView) dialog().findViewById(R.id.present3_image);
        mPresent4 = (ImageView) dialog().findViewById(R.id.present4_image);

        mPresent1.setOnClickListener(present1_click);
        mPresent2.setOnClickListener(present2_click);
        mPresent3.setOnClickListener(present3_click);
        mPresent4.setOnClickListener(present4_click);

        ImageView present1_bg = (ImageView) dialog().findViewById(R.id.present1_image_bg);
        ImageView present2_bg = (ImageView) dialog().findViewById(R.id.present2_image_bg);
        ImageView present3_bg = (ImageView) dialog().findViewById(R.id.present3_image_bg);
        ImageView present4_bg = (ImageView) dialog().findViewById(R.id.present4_image_bg);

        present1_bg.setOnClickListener(present1_click);
        present2_bg.setOnClickListener(present2_click);
        present3_bg.setOnClickListener(present3_click);
        present4_bg.setOnClickListener(present4_click);
    }

    /**
     * Reads the "possibleAward" list from the static "birthdayBasket" event config and returns
     * silently when no entry exists for index. Index 2, for example, uses the strings
     * "birthdayBasket_present3_title" and "birthdayBasket_present3_desc" and the image
     * "xmas/bd_gift3.png".
     */
    private void showPresentInfo(int index) {
        HashMap event = (HashMap)StaticInfo.events().get("birthdayBasket");
        ArrayList<ArrayList<HashMap<String, Object>>> gifts = (ArrayList<ArrayList<HashMap<String, Object>>>)event.get("possibleAward");
        if (index > gifts.size() - 1)
            return;
        ArrayList<HashMap<String, Object>> timedGifts = gifts.get(index);
        int i = index + 1;
        String title =  Game.getStringById("birthdayBasket_present" + String.valueOf(i) + "_title");
        String text =  Game.getStringById("birthdayBasket_present" + String.valueOf(i) + "_desc");
        String image = "xmas/bd_gift" + String.valueOf(i) + ".png";
        new BonusChestInfoWindow(title, text, image, timedGifts, null, null);
    }

    private void setupWindow(final WindowUtils.CallbackDelegate callback) {
        final TextView title = (TextView) dialog().findViewById(R.id.title);
        final TextView info = (TextView) dialog().findViewById(R.id.info_text);
        mTimerView = (TextView) dialog().findViewById(R.id.timerTextView);
        mProgressBar = (ProgressBar) dialog().findViewById(R.id.progressbar);

        HashMap e = (HashMap)StaticInfo.events().get("birthdayBasket");
        // Maps each resource name to its cost per game; the "energy" and "birthday_card" entries
        // are read here and checked before play.
        final HashMap minigame_pay = (HashMap)e.get("minigame_pay");
        final int energy_count = AndroidHelpers.getIntValue(minigame_pay.get("energy"));
        final int card_count = AndroidHelpers.getIntValue(minigame_pay.get("birthday_card"));

        final Button but_buy1 = (Button) dialog().findViewById(R.id.but_buy1);
        final Button but_buy2 = (Button) dialog().findViewById(R.id.but_buy2);
        final Button btnDesc = (Button)dialog().findViewById(R.id.mainInfo);
        final ImageView panelCheck1 = (ImageView)dialog().findViewById(R.id.panelCheck1);
        final ImageView panelCheck2 = (ImageView)dialog().findViewById(R.id.panelCheck2);

        but_buy1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the energy alert, then closes this window.
                WindowUtils.showFillActionEnergyAlert();
                dialog().dismiss();
            }
        });
        but_buy2.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ServiceLocator.getProfileState().getResourceManager().resourceCount("birthday_card");
                SliderWindow.show("birthday_card", StaticInfo.getResourceMoney2Cost("birthday_card"));
                dialog().dismiss();
            }
        } );

        btnDesc.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BossFaqWindow.show("basket_mini_game_faq.html");
            }
        });

        // Checkmark and buy button are shown in opposite states: with enough cards the checkmark
        // is visible and the buy button hidden, and the reverse otherwise.
        panelCheck2.setVisibility(ServiceLocator.getProfileState().getResourceManager().canApplyResource("birthday_card", card_count)?View.VISIBLE:View.INVISIBLE);
        but_buy2.setVisibility(ServiceLocator.getProfileState().getResourceManager().canApplyResource("birthday_card", card_count)?View.INVISIBLE:View.VISIBLE);

        // The cost is passed as a negative amount, matching tryToApplyEnergy in the play handler.
        panelCheck1.setVisibility(ServiceLocator.getProfileState().canApplyEnergy(-energy_count)?View.VISIBLE:View.INVISIBLE);
        but_buy1.setVisibility(ServiceLocator.getProfileState().canApplyEnergy(-energy_count)?View.INVISIBLE:View.VISIBLE);

        ImageView icon1 = (ImageView)dialog().findViewById(R.id.resourceImage1);
        ImageView icon2 = (ImageView)dialog().findViewById(R.id.resourceImage2);
        TextView textView1 = (TextView)dialog().findViewById(R.id.countText1);
        TextView textView2 = (TextView)dialog().findViewById(R.id.countText2);

        final TextView countText1 = textView1;
        final TextView countText2 = textView2;

        Button but_play = (Button) dialog().findViewById(R.id.btn_play);
        but_play.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // First press shows the FAQ; only with a non-null callback is the flag set and the
                // callback run, so with a null callback every press shows the FAQ again.
                if (!mFAQButtonShowed) {
                    BossFaqWindow.show("basket_mini_game_faq.html");
                    if (callback != null) {
                        mFAQButtonShowed = true;
                        callback.call();
                    }
                    return;
                }
                // Cards are checked first, then energy is spent, then cards are applied; if the
                // energy step fails, the cards are untouched and the window closes.
                if(ServiceLocator.getProfileState().getResourceManager().canApplyResource("birthday_card", card_count)) {

                    if (!ServiceLocator.getProfileState().tryToApplyEnergy(-energy_count) ) {
                        WindowUtils.showNotEnoughActionEnergyAlert();
                        dialog().dismiss();
                        return;
                    }

                    ServiceLocator.getProfileState().getResourceManager().applyResource("birthday_card", card_count);
                    dialog().dismiss();

                    // The splash minigame starts on the GL thread after this dialog is dismissed.
                    CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            SplashScene.reallyShow("splash_birthday");
                        }
                    });
                } else {
                    // Without enough cards a purchase slider opens; its click callback refreshes
                    // the counters and the checkmark and buy-button states the same way as the
                    // initial setup.
                    SliderWindow.show("birthday_card",StaticInfo.getResourceMoney2Cost("birthday_card"), 1,-1,SliderWindow.MONEY2_TYPE, new SliderWindow.OnClickListener() {
                        @Override
                        public void onClick() {
                            for(String oneResource : (Set<String>)minigame_pay.keySet()) {
                                int count = AndroidHelpers.getIntValue(minigame_pay.get(oneResource));
                                if(oneResource.equals("energy"))
                                    countText1.setText(Math.min(ServiceLocator.getProfileState().getEnergy(),count)+"/"+count);
                                else
                                    countText2.setText(ServiceLocator.getProfileState().getResourceManager().resourceCount(oneResource)+"/"+count);
                            }
                            panelCheck2.setVisibility(ServiceLocator.getProfileState().getResourceManager().canApplyResource("birthday_card", card_count)?View.VISIBLE:View.INVISIBLE);
                            but_buy2.setVisibility(ServiceLocator.getProfileState().getResourceManager().canApplyResource("birthday_card", card_count)?View.INVISIBLE:View.VISIBLE);

                            panelCheck1.setVisibility(ServiceLocator.getProfileState().canApplyEnergy(-energy_count)?View.VISIBLE:View.INVISIBLE);
                            but_buy1.setVisibility(ServiceLocator.getProfileState().canApplyEnergy(-energy_count)?View.INVISIBLE:View.VISIBLE);
                        }
                    });
                }

            }
        });

        mImage = (ImageView)dialog().findViewById(R.id.mainImage);
        mSliderLayout = (RelativeLayout) dialog().findViewById(R.id.slider_layout);
        mSliderTextView = (TextView)dialog().findViewById(R.id.count_letters);
        TextView text1 = (TextView)dialog().findViewById(R.id.value_1);
        TextView text2 = (TextView)dialog().findViewById(R.id.value_2);
        TextView text3 = (TextView)dialog().findViewById(R.id.value_3);
        TextView text4 = (TextView)dialog().findViewById(R.id.value_4);
        text1.setText(String.valueOf(mFirstCount));
        text2.setText(String.valueOf(mSecondCount));
        text3.setText(String.valueOf(mThirdCount));
        text4.setText(String.valueOf(mFourthCount));

        Bitmap bmp = ServiceLocator.getContentService().getImage("competitions/competition_basket15_wooden_chest.png");
        mPresent1.setImageBitmap(bmp);
        bmp = ServiceLocator.getContentService().getImage("competitions/competition_basket15_bronze_chest.png");
        mPresent2.setImageBitmap(bmp);
        bmp = ServiceLocator.getContentService().getImage("competitions/competition_basket15_silver_chest.png");
        mPresent3.setImageBitmap(bmp);
        bmp = ServiceLocator.getContentService().getImage("competitions/competition_basket15_golden_chest.png");
        mPresent4.setImageBitmap(bmp);

        // The "energy" entry fills slot 1 with the smaller of current energy and cost (3 energy
        // against cost 5 shows "3/5"); every other entry fills slot 2 with its count, always using
        // the birthday_card icon.
        for(String oneResource : (Set<String>)minigame_pay.keySet()) {
            int count = AndroidHelpers.getIntValue(minigame_pay.get(oneResource));
            if(oneResource.equals("energy")) {
                icon1.setImageBitmap(ServiceLocator.getContentService().getImage("big_energy.png"));
                countText1.setText(Math.min(ServiceLocator.getProfileState().getEnergy(),count)+"/"+count);
            }
            else {
                icon2.setImageBitmap(ServiceLocator.getContentService().getImage("icons/" + ServiceLocator.getProfileState().getResourceManager().resourceIconLarge("birthday_card")));
                countText2.setText(ServiceLocator.getProfileState().getResourceManager().resourceCount(oneResource)+"/"+count);
            }
        }

        // A maximum of 1000 matches the scale of the threshold positions used by update.
        mProgressBar.setMax(1000);
        title.setText(R.string.birthdayBasket_window_title);
        info.setText(R.string.burthdayBasket_building_main_text);
    }

    /**
     * Maps the resource count piecewise-linearly onto the bar and assumes the four counts strictly
     * increase. With counts 10 and 30, an amount of 5 gives 5/10*113 = 56 after truncation, and 20
     * gives 113 + 10/20*258 = 242. An amount of 0 sets the bar to 0 but leaves mPresentAviable as
     * it was.
     */
    private void update() {
        int mProgress;
        int amount = (int)ServiceLocator.getProfileState().getResourceManager().resourceCount(mResource);
        if (amount == 0)
            mProgress = 0;
        else if(amount < mFirstCount) {
            mProgress = (int)((float)amount / mFirstCount * sFirstProgress);
            mPresentAviable = -1;
        }
        else if(amount == mFirstCount) {
            mProgress = sFirstProgress;
            mPresentAviable = 0;
        }
        else if(amount <= mSecondCount) {
            mProgress = Math.round((sFirstProgress + (float)(amount-mFirstCount)/(mSecondCount-mFirstCount)*(sSecondProgress-sFirstProgress)));
            if (amount == mSecondCount)
                mPresentAviable = 1;
            else
                mPresentAviable = 0;
        }
        else if (amount <= mThirdCount) {
            mProgress = (int)(sSecondProgress + (float)(amount-mSecondCount)/(mThirdCount-mSecondCount)*(sThirdProgress-sSecondProgress));
            if (amount == mThirdCount)
                mPresentAviable = 2;
            else
                mPresentAviable = 1;
        }
        else if (amount < mFourthCount) {
            mProgress = (int)(sThirdProgress + (float)(amount-mThirdCount)/(mFourthCount-mThirdCount)*(sFourthProgress-sThirdProgress));
            mPresentAviable = 2;
        }
        else {
            mProgress = sMaxProgress;
            mPresentAviable = 3;
        }

        mProgressBar.setProgress(mProgress);


        // Only the chest at the reached index and the main image are refreshed; -1 changes
        // nothing, and indexes 2 and 3 share the same main drawable.
        switch (mPresentAviable) {
            case 0: {
                Bitmap bmp = ServiceLocator.getContentService().getImage("competitions/competition_basket15_wooden_chest.png");
                mPresent1.setImageBitmap(bmp);
                mImage.setImageResource(R.drawable.birthday_basket_1);
                break;
            }
            case 1: {
                Bitmap bmp = ServiceLocator.getContentService().getImage("competitions/competition_basket15_bronze_chest.png");
                mPresent2.setImageBitmap(bmp);
                mImage.setImageResource(R.drawable.birthday_basket_2);
                break;
            }
            case 2: {
                Bitmap bmp = ServiceLocator.getContentService().getImage("competitions/competition_basket15_silver_chest.png");
                mPresent3.setImageBitmap(bmp);
                mImage.setImageResource(R.drawable.birthday_basket_3);
                break;
            }
            case 3: {
                Bitmap bmp = ServiceLocator.getContentService().getImage("competitions/competition_basket15_golden_chest.png");
                mPresent4.setImageBitmap(bmp);
                mImage.setImageResource(R.drawable.birthday_basket_3);
                break;
            }
        }

        mSliderTextView.setText(String.valueOf(amount));
        // Slider follows the progress bar; left margin in dp, scaled by screen density
        float startPosition = 0;
        int offset = 0;
        if (mProgress != 0)
            offset = Math.max((int)(Math.min(mProgress, sFourthProgress + 6.0F) * 434 / sMaxProgress) - 25, 0);
        else
            startPosition = 5;
        startPosition += offset;
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)mSliderLayout.getLayoutParams();
        // dp become pixels here, so 192 dp on a density-2 screen gives a 384 px margin.
        lp.setMargins((int)(startPosition * CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density),0,0,0);
    }

    /**
     * Dismissing triggers the onDismiss cleanup, so the executor and the observer are released by
     * this call as well.
     */
    private void actionCancel() {
        SoundSystem.playSound(R.raw.mouse_click);
        dialog().dismiss();
    }

    /**
     * Runs on the executor thread, and once directly at setup, which consumes one second at the
     * start.
     */
    private void updateTimer() {
        mTimer = Math.max(--mTimer, 0);
        // At zero the timer is hidden, the executor stopped and the window closed on the UI
        // thread, and the return skips posting any text.
        if(mTimer == 0) {
            CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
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
        // Counts above one day (86400 s) use Helpers.timeStr with its flag set; shorter ones use
        // AndroidHelpers.timeStr.
        if (mTimer.intValue() > 86400)
            text = Helpers.timeStr(mTimer.intValue(), true);
        else
            text = AndroidHelpers.timeStr(mTimer.intValue());

        double total_time = (mTimeEnd - mTimeStart);
        // Remaining time comes from the wall clock, not mTimer. With a 86400 s period and 30000 s
        // left the result is 34.7 percent, which falls in the yellow band.
        double left_time = (mTimeEnd - System.currentTimeMillis() / 1000);
        double timeleft_percent = (100.0 * left_time / total_time);

        ColorStateList color_state = ColorStateList.valueOf(Color.parseColor("#FFFF00"));

        // Above 40 percent remaining the text is green, above 10 up to 40 it is yellow, and at 10
        // or below it is red.
        if (timeleft_percent > 40) {
            color_state = ColorStateList.valueOf(Color.parseColor("#30D451"));
        } else if (timeleft_percent <= 40 && timeleft_percent > 10) {
            color_state = ColorStateList.valueOf(Color.parseColor("#FFFF00"));
        } else if (timeleft_percent <= 10) {
            color_state = ColorStateList.valueOf(Color.parseColor("#ec3a36"));
        }

        // A zero end time always shows yellow, whatever the percentage came to.
        if (mTimeEnd == 0)
            color_state = ColorStateList.valueOf(Color.parseColor("#FFFF00"));

        final ColorStateList cs = color_state;
        CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
            public void run() {
                mTimerView.setText(text);
                mTimerView.setTextColor(cs);
            }
        });
    }

}
