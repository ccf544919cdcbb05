/*
 * Drives the island game's step-by-step tutorial as a single shared controller. A position index
 * into a fixed ordered step table is the core state; nextStep advances it, and step() prepares the
 * map, shows a speech-bubble annotation and broadcasts the new step. Saved data enters through
 * load or loadIsOver, and new players enter through newGame followed by start. Notification
 * observers registered in addObservers react to placing, building, upgrading and quest-window
 * events, and several of them call nextStep. When the index runs past the table, onFinished pays
 * the reward, unregisters the observers and restores free screen orientation.
 */
package com.garsanex.android.island;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.BitmapHelpers;
import com.garsanex.android.common.GameCounters;
import com.garsanex.android.common.LogManager;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.activators.TutorialActivator;
import com.garsanex.android.island.billing.AndroidGoogleAnalyticsManager;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.panels.TutorialArrowPanel;
import com.garsanex.android.island.services.ProfileStateSevice;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.social.Facebook3;
import com.garsanex.android.island.ui.QuestWindow;
import com.garsanex.android.island.ui.TutorialFinishWindow;
import com.garsanex.android.island.ui.WindowsManager;
import com.garsanex.android.island.util.GIStatHelper;

import java.util.HashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;

public class TutorialController
{
    /**
     * Combined Gravity flags used both as the bubble layout's gravity and to decide whether the
     * mirrored layout is needed; the two RIGHT variants select the flipped layout.
     */
    public static final int TOP_LEFT = Gravity.TOP | Gravity.LEFT;
    public static final int TOP_RIGHT = Gravity.TOP | Gravity.RIGHT;
    public static final int BOTTOM_LEFT = Gravity.BOTTOM | Gravity.LEFT;
    public static final int BOTTOM_RIGHT = Gravity.BOTTOM | Gravity.RIGHT;

    /**
     * Step identifiers, not positions; the order in which they are played is given by sAllSteps,
     * and there is no step with value 10.
     */
    public static final int TUTORIAL_STEP_HELLO = 0;
    public static final int TUTORIAL_STEP_REPAIR_PIER = 1;
    public static final int TUTORIAL_STEP_BUILD_WINDSTATION = 2;
    public static final int TUTORIAL_STEP_BUILD_HOTDOG = 3;
    public static final int TUTORIAL_STEP_UPGRADE_HOTDOG = 4;
    public static final int TUTORIAL_STEP_BUILD_HOUSE = 5;
    public static final int TUTORIAL_STEP_HOTDOG_CASH = 6;
    public static final int TUTORIAL_STEP_HOTDOG_CASH2 = 7;
    public static final int TUTORIAL_STEP_LEVEL_UP = 8;
    public static final int TUTORIAL_STEP_LEVEL_UP_CLOSE = 9;
    public static final int TUTORIAL_STEP_HOTDOG_CASH2_CONGRAT = 11;
    public static final int TUTORIAL_STEP_BANK = 12;
    /**
     * Returned by currentStep, stepByNumber and numberOfStep whenever an index falls outside
     * sAllSteps; step() treats any value at or above it as "tutorial finished".
     */
    public static final int TUTORIAL_STEP_LAST = 100;
    /**
     * Key under which the tutorial registers its event annotation and completes its event, chosen
     * so it stays apart from ordinary event ids.
     */
    public static final int TUTORIAL_EVENT_ID = Integer.MAX_VALUE;


    /**
     * Map tile coordinates converted to view space by onPlaceBuilding for scrolling and compared
     * against tile positions in isTutorPoint.
     */
    public static final CGPoint WINDSTATION_SCROLL_POSITION = CGPoint.ccp(39, 60);
    public static final CGPoint HOUSE_SCROLL_POSITION = CGPoint.ccp(48, 56);
    public static final CGPoint HOTDOG_SCROLL_POSITION = CGPoint.ccp(49, 62);

    /**
     * Play order of the tutorial; mStep is an index into this array. For example, index 3 is
     * TUTORIAL_STEP_BUILD_HOUSE (value 5) and index 6 is TUTORIAL_STEP_BUILD_HOTDOG (value 3). It
     * has 12 entries, so any index of 12 or more means the tutorial is past its last step.
     */
    public static final int[] sAllSteps = new int[] {TUTORIAL_STEP_HELLO,
            TUTORIAL_STEP_REPAIR_PIER, TUTORIAL_STEP_BUILD_WINDSTATION, TUTORIAL_STEP_BUILD_HOUSE, TUTORIAL_STEP_LEVEL_UP, TUTORIAL_STEP_LEVEL_UP_CLOSE,
            TUTORIAL_STEP_BUILD_HOTDOG, TUTORIAL_STEP_HOTDOG_CASH, TUTORIAL_STEP_UPGRADE_HOTDOG, TUTORIAL_STEP_HOTDOG_CASH2, TUTORIAL_STEP_HOTDOG_CASH2_CONGRAT,
            TUTORIAL_STEP_BANK};

    /**
     * Threshold on the legacy saved "tutorialStep" below which needNewGame asks for a fresh game.
     */
    private static final int OLD_TUTOR_STEPS_NUMBER = 10;
    /**
     * Subtracted from a building's rest time when fast-forwarding it; with 0 the whole remaining
     * rest time is skipped.
     */
    private static long STATE_REST_TIME = 0;

    /**
     * Static, so it outlives any reload; set by load or loadIsOver when legacy save data shows an
     * unfinished tutorial.
     */
    private static boolean mOldTutorIsNotOver = false;

    /**
     * Evaluated while the static instance is constructed, so CCDirector must already hold an
     * activity when this class is first used.
     */
    float density = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density;


    /**
     * The bubble view currently shown; created and detached only inside UI-thread runnables.
     */
    private RelativeLayout mLayout;

    /**
     * Eagerly built singleton returned by sharedController.
     */
    private static TutorialController instance = new TutorialController();

    public static TutorialController sharedController()
    {
        return instance;
    }

    /**
     * Returns true only when the save map holds a legacy "tutorialStep" number below 10. For
     * example, 4 gives true, and 11 or a missing key gives false.
     */
    public static boolean needNewGame(HashMap<String, Object> dataNew)
    {
        if (dataNew == null)
            return false;

        Number tutorOldStep = (Number)dataNew.get("tutorialStep");
        if (tutorOldStep != null && tutorOldStep.intValue() < OLD_TUTOR_STEPS_NUMBER)
            return true;

        return false;
    }

    public static boolean isOldTutorIsNotOver()
    {
        return mOldTutorIsNotOver;
    }


    /**
     * Set only by registerActivator; onQuestWindowShowed reads its NPC icon and name, so that
     * method must have run first.
     */
    private TutorialActivator mActivator;
    /**
     * Arrow panel created by newGame or loadStep and released on the GL thread when the tutorial
     * finishes.
     */
    private TutorialArrowPanel arrow;
    /**
     * Index into sAllSteps, not a step value; save() stores this index.
     */
    private int mStep;
    private boolean mIsOver;
    /**
     * Persisted so the "tutorial_start" log entry in start() is written only once, even across
     * sessions.
     */
    private boolean mIsStart;

    private NotificationObserver mActionPlaceCancelObserver;
    private NotificationObserver mBuildingBuiltObserver;
    private NotificationObserver mBuildingUpgradeObserver;
    private NotificationObserver mBuildingPlacedObserver;
    private NotificationObserver mActionPlaceOkObserver;
    private NotificationObserver mPlaceBuildingObserver;
    private NotificationObserver mOrientationChangeObserver;

    public final String NOTIFICATION_NAME = "tutorial_incomplete";
    private NotificationObserver mQuestWindowShowedObserver;
    private NotificationObserver mUpdateGameObserver;

    /**
     * Volatile so a write from one thread is seen by canOpenShop on another; it is set from step()
     * and from quest-window callbacks.
     */
    private volatile boolean mCanOpenShop = true;


    /**
     * Restores only the finished flags from a save map, without building observers, arrows or UI,
     * unlike load(). The legacy "tutorial" map and the "tutorialNew13" map must hold an "mIsOver"
     * Boolean, because it is unboxed directly.
     */
    public void loadIsOver(HashMap<String, Object> dataNew)
    {
        if (dataNew == null)
            return;

        Number tutorOldStep = (Number)dataNew.get("tutorialStep");
        if (tutorOldStep != null)
        {
            Log.e(getClass().getSimpleName(), "old tutor step = " + String.valueOf(tutorOldStep.intValue()));

            if (dataNew.containsKey("tutorial"))
            {
                HashMap<String, Object> tutor = (HashMap) dataNew.get("tutorial");

                mIsOver = (Boolean) tutor.get("mIsOver");

                // A finished legacy tutorial leaves mOldTutorIsNotOver unchanged.
                if (mIsOver)
                    return;

                mOldTutorIsNotOver = true;
            }
            else
            {
                // Without a nested "tutorial" map, the legacy step number alone decides. Values 0
                // to 11 count as unfinished, and 12 or more mark the tutorial as over.
                int step = AndroidHelpers.getIntValue(tutorOldStep);
                if (step < sAllSteps.length)
                {
                    mOldTutorIsNotOver = true;
                }
                else
                {
                    mIsOver = true;
                }
            }
        }
        else
        {
            HashMap tutor = (HashMap) dataNew.get("tutorialNew13");
            if (tutor != null)
            {
                int step = (Integer) tutor.get("step");

                mIsOver = (Boolean) tutor.get("mIsOver");
            }
        }
    }

    /**
     * Reads one of three save layouts. The first is a legacy "tutorialStep" number with or without
     * a nested "tutorial" map. The second is a "tutorialNew13" map holding step, mIsOver and
     * mIsStart, the keys save() writes. The third is a bare "tutorial" map. Only the
     * "tutorialNew13" layout resumes play: loadStep rebuilds the arrow and observers, and
     * checkForDelayedSteps may fast-forward the hotdog.
     */
    public void load(HashMap<String, Object> dataNew)
    {
        if (dataNew == null)
            return;

        Number tutorOldStep = (Number)dataNew.get("tutorialStep");
        if (tutorOldStep != null)
        {
            Log.e(getClass().getSimpleName(), "old tutor step = " + String.valueOf(tutorOldStep.intValue()));

            if (dataNew.containsKey("tutorial"))
            {
                HashMap<String, Object> tutor = (HashMap) dataNew.get("tutorial");

                // Unboxed directly, so this legacy map must contain "mIsOver"; the other layouts
                // go through AndroidHelpers instead.
                mIsOver = (Boolean) tutor.get("mIsOver");

                mIsStart = AndroidHelpers.getBooleanValue(tutor.get("mIsStart"));

                if (mIsOver)
                    return;

                mOldTutorIsNotOver = true;
            }
            else
            {
                // Legacy step checked against the 12-entry table. For example, a saved 11 sets
                // mOldTutorIsNotOver even though needNewGame, whose threshold is 10, returned
                // false for it.
                int step = AndroidHelpers.getIntValue(tutorOldStep);
                if (step < sAllSteps.length)
                {
                    mOldTutorIsNotOver = true;
                }
                else
                {
                    mIsOver = true;
                }
            }
        }
        else
        {
            HashMap tutor = (HashMap) dataNew.get("tutorialNew13");
            if (tutor != null)
            {
                int step = AndroidHelpers.getIntValue(tutor.get("step"));

                mIsOver = AndroidHelpers.getBooleanValue(tutor.get("mIsOver"));

                mIsStart = AndroidHelpers.getBooleanValue(tutor.get("mIsStart"));

                // An unfinished tutorial resumes at the saved index. A finished one gets the
                // energy bar back, which start() hides while the tutorial runs.
                if (!mIsOver)
                {
                    loadStep(step);
                    checkForDelayedSteps();
                }
                else
                {
                    MainScene.instance().getEnergyPanel().addEnergyBar();
                }
            }
            else
            {
                // Fallback when neither "tutorialStep" nor "tutorialNew13" is present; it sets
                // flags only and never resumes steps.
                HashMap tutorOld = (HashMap) dataNew.get("tutorial");
                if (dataNew.containsKey("tutorial"))
                {
                    mIsOver = AndroidHelpers.getBooleanValue(tutorOld.get("mIsOver"));
                    mIsStart = AndroidHelpers.getBooleanValue(tutorOld.get("mIsStart"));
                    if (mIsOver)
                        return;

                    mOldTutorIsNotOver = true;
                }

            }
        }

        // Runs for every layout that ends with mIsOver true, so the finish counter is set on each
        // load after completion and not only at the moment of finishing.
        if (isOver())
        {
            GameCounters.instance().setValue(1, "tutor_finish");
        }
    }

    /**
     * After a resume, fast-forwards the hotdog one second later on the GL thread so that it is
     * ready immediately. The comparison uses the raw index mStep, so it fires when the index is 7
     * or 9. It requires a building named "hotdog" on the map by the time the task runs.
     */
    private void checkForDelayedSteps()
    {
        int currentStep = mStep;
        if (currentStep == TUTORIAL_STEP_HOTDOG_CASH2 || currentStep == TUTORIAL_STEP_LEVEL_UP_CLOSE )
        {
            runDelayedOnGlThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Building hotdog = ServiceLocator.getMap().getBuildings().get("hotdog");
                    hotdog.reduceRestStateTime(hotdog.restTime());
                    hotdog.update();

                }
            }, 1);
        }
    }

    /**
     * Snapshot of the resumable state; load() reads back the same three keys from the
     * "tutorialNew13" map.
     */
    public HashMap<String, Object> save()
    {
        HashMap<String, Object> dict = new HashMap<String, Object>();

        dict.put("step", mStep);
        dict.put("mIsOver", mIsOver);
        dict.put("mIsStart", mIsStart);

        return dict;
    }

    public TutorialArrowPanel getArrow()
    {
        return arrow;
    }

    /**
     * Maps the index to its step value. For example, mStep 6 gives TUTORIAL_STEP_BUILD_HOTDOG (3),
     * and mStep 12 or more gives TUTORIAL_STEP_LAST.
     */
    public int currentStep()
    {
        if (mStep < sAllSteps.length)
            return sAllSteps[mStep];

        return TUTORIAL_STEP_LAST;
    }

    public int stepByNumber(int number)
    {
        if (number < sAllSteps.length)
            return sAllSteps[number];

        return TUTORIAL_STEP_LAST;
    }

    /**
     * Reverse lookup from step value to index. An unknown value returns 100, which is itself an
     * out-of-range index, so passing it to stepByNumber yields TUTORIAL_STEP_LAST.
     */
    public int numberOfStep(int step)
    {
        for (int i=0; i<sAllSteps.length; ++i)
            if (sAllSteps[i] == step)
                return i;

        return TUTORIAL_STEP_LAST;
    }

    public int currentStepNumber()
    {
        return mStep;
    }

    public int totalStepsNumber()
    {
        return sAllSteps.length;
    }

    public boolean isOver()
    {
        return mIsOver;
    }

    public void setIsOver(boolean newValue)
    {
        mIsOver = newValue;
    }

    /**
     * Broadcasts the step value, not the index, as the notification data.
     */
    private void onStep()
    {
        int nStep = currentStep();
        NotificationCenter.defaultCenter().postNotification("NotifyTutorialStepChanged", null, nStep);
    }

    /**
     * Single advance point for the tutorial: bubble taps, onBuildingBuilt and forceComplete all
     * come through here.
     */
    public void nextStep()
    {
        mStep++;
        step();
    }

    /**
     * Per-step setup, or completion once the index is past the table. Order matters: prepareStep
     * clears and re-applies the shop highlight before the shop-opening flag is set, and the bubble
     * is shown before listeners hear about the step change.
     */
    private void step()
    {

        if (currentStep() >= TUTORIAL_STEP_LAST)
        {
            removeAnnotation();
            ServiceLocator.getMap().removeArrow();
            onFinished();
            return;
        }

        int stepForTutorial = mStep;
        // The pre-decrement reports one less than the index. For example, mStep 3 sends 2 to the
        // statistics helper.
        GIStatHelper.tutorial(--stepForTutorial);

        prepareStep();

        if (isBuildStep())
        	mCanOpenShop = true;
        else
        	mCanOpenShop = false;

        // The two level-up steps get no bubble, because start() shows the new-level layer for them
        // instead.
        if (currentStep() != TUTORIAL_STEP_LEVEL_UP && currentStep() != TUTORIAL_STEP_LEVEL_UP_CLOSE)
            addTutorAnnotation();

        onStep();
    }



    /**
     * Finishing sequence reached from step() once the index passes the table, including through
     * forceComplete. It pays the reward and marks the tutorial over, then tears down observers,
     * the arrow and the event annotation. It ends by lifting the landscape lock that newGame set.
     */
    protected void onFinished()
    {
        showCongratWindow();

        AndroidGoogleAnalyticsManager.sendEvent("Events", "Tutorial", "Completed", 0);
        HashMap<String, String> data = new HashMap<String, String>();

        removeObservers();

        mIsOver = true;
        ServiceLocator.getGameService().onTutorEnded();

        data.put("Tutorial", "Finished");

        Facebook3.logTutorialCompletion();

        // The arrow is a cocos2d node, so it is removed on the GL thread rather than on the
        // calling thread.
        CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable()
        {
            @Override
            public void run()
            {
                if (arrow != null)
                {
                    arrow.removeFromParentAndCleanup(true);
                    arrow = null;
                }
            }
        });


        ServiceLocator.getEvents().completeEvent(TUTORIAL_EVENT_ID);
        MainScene.instance().getEnergyPanel().addEnergyBar();
        MainScene.instance().getEventPanel().removeAnnotation(TUTORIAL_EVENT_ID);

        LogManager.instance().logTutorState("tutorial_finish");
        GameCounters.instance().setValue(1, "tutor_finish");
        NotificationCenter.defaultCenter().postNotification("NotifyCheckTreasureMaps", true, null);
        ServiceLocator.getNetworkService().sendStatRequest(null, true);

        WindowsManager.getInstance().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    /**
     * Call after newGame or load; hides the energy bar until onFinished or a finished load
     * restores it. It then plays the current step, which may be a resumed one.
     */
    public void start()
    {
        MainScene.instance().getEnergyPanel().removeEnergyBar();

        if (!mIsStart) {
            LogManager.instance().logTutorState("tutorial_start");
            mIsStart = true;
        }

        step();
        // When the tutorial resumes on a level-up step, the level popup is rebuilt from the
        // current profile level, with both money awards computed for that level.
        if (currentStep() == TUTORIAL_STEP_LEVEL_UP || currentStep() == TUTORIAL_STEP_LEVEL_UP_CLOSE)
        {
            int currentLevel = ServiceLocator.getProfileState().getLevel();
            long moneyAward = ServiceLocator.getProfileState().levelUpMoney1(currentLevel);
            long piastresAward = ServiceLocator.getProfileState().levelUpMoney2(currentLevel);
            NewLevelLayer.showNewLevel(currentLevel, moneyAward, piastresAward);
        }
    }

    protected void registerActivator()
    {

        mActivator = new TutorialActivator();
    }

    public void startAtStep()
    {
    }

    /**
     * Picks the bubble corner from the current step. Hello, pier and hotdog steps use the bottom
     * left, build and bank steps the bottom right, and anything else (the level-up steps, or
     * finished) the top left.
     */
    public void addTutorAnnotation()
    {
        if (currentStep() == TUTORIAL_STEP_HELLO)
            addTutorAnnotation(null, BOTTOM_LEFT);
        else if (currentStep() == TUTORIAL_STEP_REPAIR_PIER)
            addTutorAnnotation(null, BOTTOM_LEFT);
        else if (isBuildStep())
            addTutorAnnotation(null, BOTTOM_RIGHT);
        else if (isHotdogStep())
            addTutorAnnotation(null, BOTTOM_LEFT);
        else if (currentStep() == TUTORIAL_STEP_BANK)
            addTutorAnnotation(null, BOTTOM_RIGHT);
        else
            addTutorAnnotation(null, TOP_LEFT);
    }

    /**
     * Reads the reward amounts from global config and shows them in the finish window. Only the
     * two money values are credited here, on the UI thread; the experience value is only
     * displayed.
     */
    private void showCongratWindow()
    {
        final int money1 = AndroidHelpers.getIntValue(ServiceLocator.getGlobalConfig().get("bucksInNewGame"));
        final int money2 = AndroidHelpers.getIntValue(ServiceLocator.getGlobalConfig().get("piastresInNewGame"));
        final int exp =  AndroidHelpers.getIntValue(ServiceLocator.getGlobalConfig().get("expInNewGame"));

        TutorialFinishWindow.show(money1, money2, exp);

        CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                ServiceLocator.getProfileState().applyMoney1(money1);
                ServiceLocator.getProfileState().applyMoney2(money2);
            }
        });
    }

    /**
     * Replaces the current bubble. A null text is looked up by step value; for example, step
     * TUTORIAL_STEP_BUILD_HOUSE (5) uses key "tutor_step_5_annotation" and logs tutor step 8. The
     * view is built in a runnable posted to the GL view, which runs on the UI thread, and it is
     * queued after the removal from removeAnnotation, so the old mLayout is detached before it is
     * overwritten.
     */
    public void addTutorAnnotation(String text, final int gravity)
    {
        removeAnnotation();
        if (text == null)
        {
            final int curStep = currentStep();
            String key = String.format("tutor_step_%s_annotation", curStep);
            text = Game.getStringById(key);

            switch(curStep)
            {
                case TUTORIAL_STEP_HELLO:
                    LogManager.instance().logTutorStep(1);
                    break;
                case TUTORIAL_STEP_REPAIR_PIER:
                    LogManager.instance().logTutorStep(2);
                    break;
                case TUTORIAL_STEP_BUILD_WINDSTATION:
                    LogManager.instance().logTutorStep(4);
                    break;
                case TUTORIAL_STEP_BUILD_HOTDOG:
                    LogManager.instance().logTutorStep(14);
                    break;
                case TUTORIAL_STEP_UPGRADE_HOTDOG:
                    LogManager.instance().logTutorStep(19);
                    break;
                case TUTORIAL_STEP_BUILD_HOUSE:
                    LogManager.instance().logTutorStep(8);
                    break;
                case TUTORIAL_STEP_HOTDOG_CASH:
                    LogManager.instance().logTutorStep(18);
                    break;
                case TUTORIAL_STEP_HOTDOG_CASH2:
                    LogManager.instance().logTutorStep(22);
                    break;
                case TUTORIAL_STEP_HOTDOG_CASH2_CONGRAT:
                    LogManager.instance().logTutorStep(23);
                    break;
                case TUTORIAL_STEP_BANK:
                    LogManager.instance().logTutorStep(24);
                    break;
            }
        }

        final String fText = text;
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable()
        {
            @Override
            public void run()
            {
                LayoutInflater inflater = (LayoutInflater) CCDirector.sharedDirector().getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // Plain Gravity.RIGHT also triggers the mirrored layout, so callers may pass it as
                // well as the two combined corner constants.
                final boolean isFlip = gravity == TutorialController.TOP_RIGHT || gravity == TutorialController.BOTTOM_RIGHT || gravity == Gravity.RIGHT;
                if (isFlip)
                    mLayout = (RelativeLayout) inflater.inflate(R.layout.tutor_annotation_flip, null, false);
                else
                    mLayout = (RelativeLayout) inflater.inflate(R.layout.tutor_annotation, null, false);

                ImageView eldenaIcon;

                // The flipped layout still needs mirrored bitmaps: the portrait and the pointer
                // arrow are decoded and flipped at runtime rather than taken from separate
                // resources.
                if (isFlip)
                {
                    eldenaIcon = (ImageView)mLayout.findViewById(R.id.annotationIcon);
                    ImageView arrowIcon = (ImageView)mLayout.findViewById(R.id.arrow);

                    if(isFlip)
                    {
                        Resources r = CCDirector.sharedDirector().getActivity().getResources();
                        Bitmap bmp = BitmapFactory.decodeResource(r, R.drawable.elena_annotation);
                        Bitmap reflected = BitmapHelpers.flip(bmp, 1);
                        eldenaIcon.setImageBitmap(reflected);

                        Resources r1 = CCDirector.sharedDirector().getActivity().getResources();
                        Bitmap bmp1 = BitmapFactory.decodeResource(r1, R.drawable.tutor_annotation_arrow);
                        Bitmap reflected1 = BitmapHelpers.flip(bmp1, 1);
                        arrowIcon.setImageBitmap(reflected1);
                    }
                }

                TextView textView = (TextView)mLayout.findViewById(R.id.annotationText);

                // Text is treated as HTML only if it contains one of these tags. In that case
                // newlines become <br/>, because Html.fromHtml collapses plain line breaks.
                if(fText.contains("<b>") || fText.contains("<i>") || fText.contains("<font"))
                {
                    String imgReplacedText = fText.replaceAll("\n", "<br/>");

                    textView.setText(Html.fromHtml(imgReplacedText));
                }
                else
                {
                    textView.setText(fText);
                }

                RelativeLayout layout = (RelativeLayout)mLayout.findViewById(R.id.containerLayout);
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only the greeting and the congratulation steps advance by tapping the
                        // bubble; the other steps move on from game events such as
                        // onBuildingBuilt.
                        if (currentStep() == TUTORIAL_STEP_HELLO || currentStep() == TUTORIAL_STEP_HOTDOG_CASH2_CONGRAT)
                            nextStep();
                    }
                });
                mLayout.setGravity(gravity);

                // Added as an overlay covering the whole activity content, so gravity places the
                // bubble in the chosen corner of the screen.
                CCDirector.sharedDirector().getActivity().addContentView(mLayout, new TableLayout.LayoutParams(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT));
            }
        });
    }

    /**
     * Synchronous variant that attaches the bubble inside a dialog's RelativeLayout with the given
     * id, so it must be called on the UI thread. Text must be non-null because its tags are
     * checked directly, and no tap handler is attached. The removal it starts is queued through
     * runOnUiThread, so when called from a non-UI thread it can run after mLayout has been
     * replaced here.
     */
    public void addTutorAnnotationForWindow(String text, int gravity, Dialog dialog, int layoutId)
    {
        removeAnnotation();
        LayoutInflater inflater = (LayoutInflater) CCDirector.sharedDirector().getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final boolean isFlip = gravity == TutorialController.TOP_RIGHT || gravity == TutorialController.BOTTOM_RIGHT || gravity == Gravity.RIGHT;
        if (isFlip)
            mLayout = (RelativeLayout) inflater.inflate(R.layout.tutor_annotation_flip, null, false);
        else
            mLayout = (RelativeLayout) inflater.inflate(R.layout.tutor_annotation, null, false);

        ImageView eldenaIcon;

        if (isFlip)
        {
            eldenaIcon = (ImageView)mLayout.findViewById(R.id.annotationIcon);
            ImageView arrowIcon = (ImageView)mLayout.findViewById(R.id.arrow);

            if(isFlip)
            {
                Resources r = CCDirector.sharedDirector().getActivity().getResources();
                Bitmap bmp = BitmapFactory.decodeResource(r, R.drawable.elena_annotation);
                Bitmap reflected = BitmapHelpers.flip(bmp, 1);
                eldenaIcon.setImageBitmap(reflected);

                Resources r1 = CCDirector.sharedDirector().getActivity().getResources();
                Bitmap bmp1 = BitmapFactory.decodeResource(r1, R.drawable.tutor_annotation_arrow);
                Bitmap reflected1 = BitmapHelpers.flip(bmp1, 1);
                arrowIcon.setImageBitmap(reflected1);
            }
        }

        TextView textView = (TextView)mLayout.findViewById(R.id.annotationText);

        if(text.contains("<b>") || text.contains("<i>") || text.contains("<font"))
        {
            String imgReplacedText = text.replaceAll("\n", "<br/>");

            textView.setText(Html.fromHtml(imgReplacedText));
        }
        else
        {
            textView.setText(text);
        }

        mLayout.setGravity(gravity);

        RelativeLayout layout = (RelativeLayout)dialog.findViewById(layoutId);
        layout.addView(mLayout, new TableLayout.LayoutParams(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT));
        layout.requestLayout();
    }

    /**
     * Detaches the current bubble on the UI thread. mLayout is cleared only when it has a parent,
     * so a bubble that was inflated but never attached stays referenced.
     */
    public void removeAnnotation()
    {
        CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (mLayout != null)
                {
                    ViewParent pv = mLayout.getParent();
                    if (pv != null)
                    {
                        ViewGroup vg = (ViewGroup) pv;
                        vg.removeView(mLayout);
                        mLayout = null;
                    }
                }
            }
        });
    }

    /**
     * Fresh-start setup: drops any old arrow, registers observers, resets to index 0 and locks the
     * screen to landscape until onFinished. Each call to addObservers registers a new set and
     * overwrites the observer fields, so a set registered earlier can no longer be removed through
     * removeObservers.
     */
    public void newGame()
    {

        if (arrow != null)
        {
            arrow.removeFromParentAndCleanup(true);
            arrow = null;
        }
        addObservers();

        arrow = new TutorialArrowPanel();
        mStep = TUTORIAL_STEP_HELLO;
        mIsOver = false;
        mIsStart = false;
        WindowsManager.getInstance().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    /**
     * True for the three construction steps, which are the only ones where the shop may open and
     * where onBuildingBuilt advances.
     */
    public boolean isBuildStep()
    {
        int currentStep = currentStep();
        return currentStep == TutorialController.TUTORIAL_STEP_BUILD_HOTDOG || currentStep == TutorialController.TUTORIAL_STEP_BUILD_WINDSTATION || currentStep == TUTORIAL_STEP_BUILD_HOUSE;
    }
    
    /**
     * Includes the congratulation step; prepareStep handles only the cash and upgrade steps from
     * this group, so the congratulation step gets a bubble but no map arrow.
     */
    public boolean isHotdogStep()
    {
        int currentStep = currentStep();
        return currentStep == TutorialController.TUTORIAL_STEP_HOTDOG_CASH || currentStep == TutorialController.TUTORIAL_STEP_HOTDOG_CASH2 || currentStep == TutorialController.TUTORIAL_STEP_HOTDOG_CASH2_CONGRAT || currentStep == TutorialController.TUTORIAL_STEP_UPGRADE_HOTDOG;
    }
    
    public boolean isCashStep()
    {
        return currentStep() == TutorialController.TUTORIAL_STEP_HOTDOG_CASH || currentStep() == TutorialController.TUTORIAL_STEP_HOTDOG_CASH2; 
    }

    /**
     * Moves the camera and puts up the pointer for the current step. The shop highlight is always
     * cleared first; nothing else happens when the map is not yet available. Hotdog cash and
     * upgrade steps scroll to the hotdog and show the map arrow, build steps highlight the shop,
     * and the bank step points at the add-money button.
     */
    private void prepareStep()
    {
        int curStep = currentStep();
        final MapLayer layer = MainScene.instance().getMapLayer();
        Building building;
        MainScene.instance().getMainPanel().highlightShop(false);

        if(ServiceLocator.getMap() == null) {
            return;
        }

        if(curStep != TUTORIAL_STEP_REPAIR_PIER && curStep != TUTORIAL_STEP_HELLO)
        {
            if(curStep == TUTORIAL_STEP_HOTDOG_CASH || curStep == TUTORIAL_STEP_HOTDOG_CASH2 || curStep == TUTORIAL_STEP_UPGRADE_HOTDOG)
            {
                building = ServiceLocator.getMap().getBuildings().get("hotdog");
                // A missing hotdog on these steps is only logged; no arrow is shown and the step
                // continues.
                if (building == null)
                {
                    String message = String.format("hotdog not found. step %d", curStep);
                    Log.e(getClass().getSimpleName(), message);
                }
                else
                {
                    layer.scrollTo(building);
                    addArrowDelayed(building, CGSize.zero(), 0);
                }
            }
            else if(isBuildStep())
            {

                MainScene.instance().getMainPanel().highlightShop(true);
            }
            else if (curStep == TUTORIAL_STEP_BANK)
            {
                MainScene.instance().getTopPanel().arrowAddMoney();
            }
        }
        else
        {
            // Scrolls to the pier only when the map sits at zoom level 1, within a tolerance of
            // 0.01, so a player who has zoomed keeps their view.
            if(Math.abs(layer.getScale() - layer.getZoomScale(1)) < 0.01f)
            {
                MapObjectCollection<Building> buildings = ServiceLocator.getMap().getBuildings();
                building = buildings.get("pier");
                layer.scrollTo(building);
            }

        }
    }
    /**
     * Resume path from load(); it sets the index directly without running step(), so the bubble
     * and map setup wait for start().
     */
    private void loadStep(int step)
    {
        mStep = step;



        if (!isOver())
        {
            arrow = new TutorialArrowPanel();
            addObservers();
        }
    }

    /**
     * Registers eight observers that tie game events to tutorial progress; removeObservers
     * unregisters the same eight.
     */
    protected void addObservers()
    {
        mActionPlaceCancelObserver = new NotificationObserver("ActionPlaceCancel")
        {
            @Override
            public void onMessage(Object sender, Object data)
            {
                // A cancelled placement re-broadcasts the current step and, during build steps,
                // restores the shop highlight and the default bubble that the placement had
                // replaced.
                onStep();

                if (isBuildStep())
                {
                    MainScene.instance().getMainPanel().highlightShop(true);
                    addTutorAnnotation();
                }
            }
        };
        NotificationCenter.defaultCenter().addObserver(mActionPlaceCancelObserver);

        mActionPlaceOkObserver = new NotificationObserver("ActionPlaceOk")
        {
            @Override
            public void onMessage(Object sender, Object data)
            {
                if (isBuildStep())
                    MainScene.instance().getMainPanel().highlightShop(true);
            }
        };
        NotificationCenter.defaultCenter().addObserver(mActionPlaceOkObserver);

        mBuildingPlacedObserver = new NotificationObserver("NotifyPlaceBuilding")
        {
            @Override
            public void onMessage(Object sender, Object data)
            {
                onBuildingPlaced((HashMap<String, Object>) data);
            }
        };
        NotificationCenter.defaultCenter().addObserver(mBuildingPlacedObserver);

        mBuildingBuiltObserver = new NotificationObserver("NotifyBuildingBuilt")
        {
            @Override
            public void onMessage(Object sender, Object data)
            {
                onBuildingBuilt((Building) data);
            }
        };
        NotificationCenter.defaultCenter().addObserver(mBuildingBuiltObserver);

        mBuildingUpgradeObserver = new NotificationObserver("NotifyBuildingUpgrade")
        {
            @Override
            public void onMessage(Object sender, Object data)
            {
                // The upgrade notification carries the started flag as the sender and the building
                // as the data, so both must have those types.
                onBuildingUpgrade((Boolean) sender, (Building) data);
            }
        };
        NotificationCenter.defaultCenter().addObserver(mBuildingUpgradeObserver);

        mPlaceBuildingObserver = new NotificationObserver("ActionPlaceBuilding")
        {
            @Override
            public void onMessage(Object sender, Object data)
            {
                // Placement starts carry the building name as a String; other payloads are
                // ignored.
                if (data instanceof  String)
                {
                    onPlaceBuilding((String) data);
                    int currentStep = currentStep();
                    // Uses the "_build" variant of the step's text key, shown at the top left
                    // while the player positions the building. For example, step 2 uses
                    // "tutor_step_2_annotation_build".
                    String key = String.format("tutor_step_%s_annotation_build", currentStep);
                    String text = Game.getStringById(key);
                    addTutorAnnotation(text, TOP_LEFT);

                    switch(currentStep)
                    {
                        case TUTORIAL_STEP_BUILD_HOUSE:
                            LogManager.instance().logTutorStep(11);
                            break;
                        case TUTORIAL_STEP_BUILD_HOTDOG:
                            LogManager.instance().logTutorStep(17);
                            break;
                        case TUTORIAL_STEP_BUILD_WINDSTATION:
                            LogManager.instance().logTutorStep(7);
                            break;
                    }
                }
            }
        };
        NotificationCenter.defaultCenter().addObserver(mPlaceBuildingObserver);

        mOrientationChangeObserver = new NotificationObserver("NotifyOrientationChanged")
        {
            @Override
            public void onMessage(Object sender, Object data)
            {
            }
        };
        NotificationCenter.defaultCenter().addObserver(mOrientationChangeObserver);

        // Reacts to quest windows both during the tutorial and after it; onQuestWindowShowed
        // unregisters this observer itself once the tutorial is over.
        mQuestWindowShowedObserver = new NotificationObserver(QuestWindow.NOTIFICATION_QWINDOW_SHOWED)
        {
            @Override
            public void onMessage(Object sender, Object data)
            {
                onQuestWindowShowed((QuestWindow) sender, (Boolean) data);
            }
        };
        NotificationCenter.defaultCenter().addObserver(mQuestWindowShowedObserver);
    }

    /**
     * Shows the map arrow over a building. A positive delay, in seconds, runs it later on the GL
     * thread through a one-thread scheduler; zero shows it immediately on the caller's thread,
     * which is how prepareStep uses it.
     */
    private void addArrowDelayed(final Building building, final CGSize shift , long delay)
    {
        if (delay > 0)
        {
            ScheduledExecutorService executor = new ScheduledThreadPoolExecutor(1);

            Runnable task = new Runnable()
            {
                public void run()
                {
                    CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            ServiceLocator.getMap().showArrow(building, shift);
                        }
                    });

                }
            };

            executor.schedule(task, delay, TimeUnit.SECONDS);
        }
        else
            ServiceLocator.getMap().showArrow(building, shift);
    }

    /**
     * Same scheduling as addArrowDelayed for any task: a positive delay, in seconds, ends on the
     * GL thread, while zero runs the task inline on the current thread rather than on the GL
     * thread.
     */
    private void runDelayedOnGlThread(final Runnable runnable, long delay)
    {
        if (delay > 0)
        {
            ScheduledExecutorService executor = new ScheduledThreadPoolExecutor(1);

            Runnable task = new Runnable()
            {
                public void run()
                {
                    CCDirector.sharedDirector().getOpenGLView().queueEvent(runnable);
                }
            };

            executor.schedule(task, delay, TimeUnit.SECONDS);
        }
        else
            runnable.run();
    }


    /**
     * Expects "state" and "placed" entries, both unboxed directly, and a "building" entry when
     * they match. When a placed building enters state 2, its rest time is cut by restTime() minus
     * 0, so the whole wait is skipped.
     */
    private void onBuildingPlaced(HashMap<String, Object> data)
    {
        int newState = (Integer) data.get("state");
        boolean fOnPlace = (Boolean) data.get("placed");

        if (newState == 2 && fOnPlace)
        {
            Building building = (Building) data.get("building");
            building.reduceRestStateTime(building.restTime() - STATE_REST_TIME);
            building.update();
        }

    }

    /**
     * Advances once per building finished during a build step, whatever its name, and does nothing
     * in other steps. The hotdog also stops the shop blink and the arrow, and is fast-forwarded
     * one second later, after nextStep has already moved on. A house finished at profile level 1
     * additionally grants the experience needed for the next level.
     */
    private void onBuildingBuilt(final Building building)
    {
        if (isBuildStep())
        {
            if (building.name().equals("hotdog") == true)
            {
                MainScene.instance().getMainPanel().enableBlinkNode(false);
                ServiceLocator.getMap().removeArrow();

                runDelayedOnGlThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        building.reduceRestStateTime(building.restTime());
                        building.update();
                    }
                }, 1);
                nextStep();
            }
            else if (building.name().equals("house") == true)
            {
                nextStep();
                ProfileStateSevice profile = ServiceLocator.getProfileState();
                if (profile.getLevel() == 1)
                {
                    profile.applyExpToNextLevel();
                }

            }
            else if(building.name().equals("windstation") != false)
            {
                nextStep();

            }
            else
                nextStep();
        }
    }

    /**
     * Only hotdog upgrades during the upgrade or second cash step count. A started upgrade is
     * fast-forwarded one second later on the GL thread. A finished one skips the rest time
     * immediately and removes the map arrow.
     */
    private void onBuildingUpgrade(boolean started, final Building building)
    {
        if (building.name().equals("hotdog"))
        {
            int currentStep = currentStep();
            if (currentStep == TUTORIAL_STEP_UPGRADE_HOTDOG || currentStep == TUTORIAL_STEP_HOTDOG_CASH2)
            {
                if (started)
                {
                    runDelayedOnGlThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            building.reduceRestStateTime(building.restTime());
                            building.update();
                        }
                    }, 1);

                }
                else
                {
                    building.reduceRestStateTime(building.restTime() - STATE_REST_TIME);
                    ServiceLocator.getMap().removeArrow();
                }
            }
        }
    }

    /**
     * Quest-window hook with four outcomes. A declined ordinary window re-prepares the step on the
     * GL thread and allows the shop again. An accepted congratulation window clears the arrow and
     * the event annotation. A declined congratulation window either grants the post-tutorial
     * bonus, when the tutorial is over, or grants level-up experience during the hotdog build step
     * at level 1.
     */
    private void onQuestWindowShowed(final QuestWindow window, boolean accepted)
    {
        if (!window.isCongrats())
        {
            if (!accepted)
            {
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        prepareStep();
                        addAnnotation();
                    }
                });

                mCanOpenShop = true;
            }
        }
        else
        {
            if (accepted)
            {
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable()
                {
                    @Override
                    public void run() {
                        ServiceLocator.getMap().removeArrow();
                        MainScene.instance().getEventPanel().removeAnnotation(TUTORIAL_EVENT_ID);
                    }
                });
            }
            else
            {
                if (mIsOver)
                {
                    Resources r = CCDirector.sharedDirector().getActivity().getResources();

                    // Unregistered before queuing the new congratulation window, so showing that
                    // window does not re-enter this branch and repeat the bonus.
                    NotificationCenter.defaultCenter().removeObserver(mQuestWindowShowedObserver);

                    ServiceLocator.getProfileState().applyMoney1(3000);
                    QuestWindow window1 = new QuestWindow(
                            r.getString(R.string.tutorialCompletedTitle),
                            r.getString(R.string.tutorialCompletedText),
                            null,
                            mActivator.getNpcIcon());
                    window1.setIsCongrats(true, 3000, 0, 0);
                    window1.setNpcName(mActivator.getNpcName());
                    window1.queue();

                    ProfileStateSevice profile = ServiceLocator.getProfileState();
                    int prevLevel = profile.getLevel();
                    // At level 2, applies experience to leave the player 140 short of the next
                    // level, assuming applyExp adds experience. For example, if 500 more were
                    // needed, 360 is added.
                    if (prevLevel == 2)
                        profile.applyExp(profile.expToNextLevel() - 140);

                    CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            if (arrow != null) {
                                arrow.removeFromParentAndCleanup(true);
                                arrow = null;
                            }
                        }
                    });
                }
                else
                {
                    if (currentStep() == TUTORIAL_STEP_BUILD_HOTDOG)
                    {
                        ProfileStateSevice profile = ServiceLocator.getProfileState();
                        int prevLevel = profile.getLevel();
                        if (prevLevel == 1)
                            profile.applyExpToNextLevel();
                    }
                }


            }
        }
    }

    /**
     * During build steps at zoom level 1, scrolls the map to the fixed tile for the building being
     * placed. The tile is projected from world coordinates to view coordinates first, because
     * scrollToPoint takes view space.
     */
    private void onPlaceBuilding(String name)
    {
        final MapLayer layer = MainScene.instance().getMapLayer();
        if(Math.abs(layer.getScale() - layer.getZoomScale(1)) < 0.01f && isBuildStep())
        {
            CGPoint point = CGPoint.zero();
            if(currentStep() == TUTORIAL_STEP_BUILD_WINDSTATION)
                IsoProjector.worldToView(TutorialController.WINDSTATION_SCROLL_POSITION, point);
            else if(currentStep() == TUTORIAL_STEP_BUILD_HOUSE)
                IsoProjector.worldToView(TutorialController.HOUSE_SCROLL_POSITION, point);
            else if (currentStep() == TUTORIAL_STEP_BUILD_HOTDOG)
            {
                IsoProjector.worldToView(TutorialController.HOTDOG_SCROLL_POSITION, point);
            }

            layer.scrollToPoint(point);
        }

    }

    /**
     * Puts the text on the event panel under the tutorial's event id. It runs on the GL thread,
     * whereas the speech bubble is a UI-thread overlay.
     */
    protected void addAnnotation(final String text)
    {
        CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable()
        {
            @Override
            public void run()
            {
                MainScene.instance().getEventPanel().addAnnotation(TutorialController.TUTORIAL_EVENT_ID, text);
            }
        });
    }

    /**
     * Event-panel counterpart of the default bubble. It uses the same text key, but its step-log
     * numbers differ from the bubble's table; for example, the hotdog build step logs 8 here and
     * 14 there.
     */
    protected void addAnnotation()
    {
        final int curStep = currentStep();
        String key = String.format("tutor_step_%s_annotation", curStep);
        String text = Game.getStringById(key);
        addAnnotation(text);

        switch(curStep)
        {
            case TUTORIAL_STEP_HELLO:
                LogManager.instance().logTutorStep(1);
                break;
            case TUTORIAL_STEP_REPAIR_PIER:
                LogManager.instance().logTutorStep(2);
                break;
            case TUTORIAL_STEP_BUILD_WINDSTATION:
                LogManager.instance().logTutorStep(4);
                break;
            case TUTORIAL_STEP_BUILD_HOTDOG:
                LogManager.instance().logTutorStep(8);
                break;
            case TUTORIAL_STEP_UPGRADE_HOTDOG:
                LogManager.instance().logTutorStep(12);
                break;
            case TUTORIAL_STEP_BUILD_HOUSE:
                LogManager.instance().logTutorStep(15);
                break;
            case TUTORIAL_STEP_HOTDOG_CASH:
                LogManager.instance().logTutorStep(19);
                break;
            case TUTORIAL_STEP_HOTDOG_CASH2:
                LogManager.instance().logTutorStep(20);
                break;
            case TUTORIAL_STEP_LEVEL_UP:
                LogManager.instance().logTutorStep(21);
                break;
            case TUTORIAL_STEP_LEVEL_UP_CLOSE:
                LogManager.instance().logTutorStep(22);
                break;
            case TUTORIAL_STEP_HOTDOG_CASH2_CONGRAT:
                LogManager.instance().logTutorStep(23);
                break;
        }
    }

    /**
     * Unregisters and clears all eight observers registered by addObservers; called from
     * onFinished, after which a new addObservers is needed for the tutorial to react again.
     */
    protected void removeObservers()
    {
        NotificationCenter.defaultCenter().removeObserver(mActionPlaceCancelObserver);
        NotificationCenter.defaultCenter().removeObserver(mBuildingBuiltObserver);
        NotificationCenter.defaultCenter().removeObserver(mBuildingUpgradeObserver);
        NotificationCenter.defaultCenter().removeObserver(mBuildingPlacedObserver);
        NotificationCenter.defaultCenter().removeObserver(mActionPlaceOkObserver);
        NotificationCenter.defaultCenter().removeObserver(mPlaceBuildingObserver);
        NotificationCenter.defaultCenter().removeObserver(mOrientationChangeObserver);
        NotificationCenter.defaultCenter().removeObserver(mQuestWindowShowedObserver);

        mActionPlaceCancelObserver = null;
        mBuildingBuiltObserver = null;
        mBuildingUpgradeObserver = null;
        mBuildingPlacedObserver = null;
        mActionPlaceOkObserver = null;
        mPlaceBuildingObserver = null;
        mOrientationChangeObserver = null;
        mQuestWindowShowedObserver = null;
    }

    /**
     * Skips the rest of the tutorial. The index is set to 100 and then advanced to 101, so step()
     * takes the finishing path and onFinished runs its full sequence, including the reward. The
     * calls that follow repeat the service notification, clear the bubble and the shop highlight,
     * and send a statistics request again.
     */
    public void forceComplete()
    {
        if(!mIsOver)
        {
            mIsOver = true;
            mStep = TutorialController.TUTORIAL_STEP_LAST;
            nextStep();

            NotificationCenter.defaultCenter().removeObserver(mQuestWindowShowedObserver);
            ServiceLocator.getGameService().onTutorEnded();
            removeAnnotation();
            MainScene.instance().getMainPanel().highlightShop(false);

            ServiceLocator.getNetworkService().sendStatRequest(null, true);
        }
    }

    /**
     * The shop opens only while the flag set by step() or by a declined quest window is on and the
     * current step is a build step.
     */
    public boolean canOpenShop()
    {
        return mCanOpenShop && isBuildStep();
    }

    /**
     * Building the player is expected to place in the current step, or null outside the three
     * build steps.
     */
    public String buildingForCurrentStep()
    {
        String result = null;

        int curStep = currentStep();

        if(curStep == TUTORIAL_STEP_BUILD_HOUSE)
            result = "house";
        else if(curStep == TUTORIAL_STEP_BUILD_HOTDOG)
            result = "hotdog";
        else if(curStep == TUTORIAL_STEP_BUILD_WINDSTATION)
            result = "windstation";

        return result;
    }

    /**
     * Tile test for the fixed tutorial spots, with coordinates truncated to int. Exact matches are
     * (39,60), (48,53) and (49,64). It also accepts the box x 46–50, y 54–58 around the house spot
     * and the box x 47–50, y 60–63 around the hotdog spot.
     */
    public boolean isTutorPoint(int x, int y)
    {

        if((x == (int)TutorialController.WINDSTATION_SCROLL_POSITION.x) && (y == (int)TutorialController.WINDSTATION_SCROLL_POSITION.y))
            return true;

        if((x == (int)TutorialController.HOUSE_SCROLL_POSITION.x) && (y == (int)TutorialController.HOUSE_SCROLL_POSITION.y - 3))
            return true;

        if((x == (int)TutorialController.HOTDOG_SCROLL_POSITION.x) && (y == (int)TutorialController.HOTDOG_SCROLL_POSITION.y + 2))
            return true;

        if((x >= (int)TutorialController.HOUSE_SCROLL_POSITION.x - 2 && x <= (int)TutorialController.HOUSE_SCROLL_POSITION.x + 2) &&
                (y >= (int)TutorialController.HOUSE_SCROLL_POSITION.y - 2 && y <= (int)TutorialController.HOUSE_SCROLL_POSITION.y + 2))
            return true;

        if((x >= (int)TutorialController.HOTDOG_SCROLL_POSITION.x - 2 && x <= (int)TutorialController.HOTDOG_SCROLL_POSITION.x + 1) &&
                (y >= (int)TutorialController.HOTDOG_SCROLL_POSITION.y - 2 && y <= (int)TutorialController.HOTDOG_SCROLL_POSITION.y + 1))
            return true;

        return false;
    }
}
