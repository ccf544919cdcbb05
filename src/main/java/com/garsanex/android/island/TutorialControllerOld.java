/*
 * Runs a seven-step tutorial that follows game notifications and moves forward as the player
 * repairs the pier, builds and upgrades. mStep is an index into sAllSteps, not a step id;
 * currentStep() turns the index into the id, and any index past the end gives TUTORIAL_STEP_LAST.
 * newGame() or load() → loadStep() subscribe the observers and set up the activator and arrow. The
 * handlers cut building timers, move hints and the shop highlight, and nextStep() posts
 * NOTIFY_TUTORIAL_STEP_CHANGED each time. When the index runs off the end, onFinished() tears all
 * of this down. A last reward window opens when the congrats quest window closes.
 */
package com.garsanex.android.island;

import android.content.res.Resources;
import android.util.Log;

import com.garsanex.android.common.GameCounters;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.activators.TutorialActivator;
import com.garsanex.android.island.billing.AndroidGoogleAnalyticsManager;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.panels.TutorialArrowPanel;
import com.garsanex.android.island.quest.Quest;
import com.garsanex.android.island.services.ProfileStateSevice;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.QuestWindow;
import com.garsanex.android.island.util.GIStatHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.types.CGSize;

public class TutorialControllerOld {
    /**
     * Rest time, in the same units as restTime(), left on a tutorial building after a cut. At 0, a
     * cut removes the whole rest time.
     */
    private static long STATE_REST_TIME = 0;

    public static final String NOTIFY_TUTORIAL_STEP_CHANGED = "NotifyTutorialStepChanged";

    /**
     * Id returned in place of a real step once the index passes the last entry of sAllSteps, and
     * also by numberOfStep() for an unknown id.
     */
    public static final int TUTORIAL_STEP_LAST = 100;

    public static final int TUTORIAL_STEP_BUILD_HOUSE = 5;
    public static final int TUTORIAL_STEP_BUILD_HOTDOG = 3;
    public static final int TUTORIAL_STEP_BUILD_WINDSTATION = 2;
    public static final int TUTORIAL_STEP_REPAIR_PIER = 1;
    public static final int TUTORIAL_STEP_UPGRADE_HOTDOG = 4;
    public static final int TUTORIAL_STEP_HOTDOG_CASH = 6;
    public static final int TUTORIAL_STEP_HOTDOG_CASH2 = 7;
    private static TutorialController instance = new TutorialController();

    private TutorialActivator mActivator;

    private boolean mIsOver;
    /**
     * Index into sAllSteps. save() stores this index, not the step id.
     */
    private int mStep;
    private TutorialArrowPanel arrow;

    //NotificationObservers
    private NotificationObserver mActionPlaceCancelObserver;
    private NotificationObserver mActionPlaceOkObserver;
    private NotificationObserver mBuildingBuiltObserver;
    private NotificationObserver mBuildingUpgradeObserver;
    private NotificationObserver mQuestWindowShowedObserver;
    private NotificationObserver mPlaceBuildingObserver;
    private NotificationObserver mBuildingPlacedObserver;
    private NotificationObserver mUpdateGameObserver;

    public final String NOTIFICATION_NAME = "tutorial_incomplete";

    /**
     * Cleared when a build step starts, and set again when a non-congrats quest window closes.
     * Since it is volatile, a write made by one thread is seen by reads on any other thread.
     */
    private volatile boolean mCanOpenShop = true;

	public static TutorialController sharedController()
	{
		return instance;
	}

    /**
     * Play order of the steps, which is not the order of the id values. For example, index 2 is
     * BUILD_HOUSE (5) and index 3 is BUILD_HOTDOG (3).
     */
    public static final int[] sAllSteps = {
            TUTORIAL_STEP_REPAIR_PIER,
            TUTORIAL_STEP_BUILD_WINDSTATION,
            TUTORIAL_STEP_BUILD_HOUSE,
            TUTORIAL_STEP_BUILD_HOTDOG,
            TUTORIAL_STEP_HOTDOG_CASH,

            TUTORIAL_STEP_UPGRADE_HOTDOG,
            TUTORIAL_STEP_HOTDOG_CASH2
    };

    /**
     * Used both as the tutorial's event id and as the key of its event-panel annotation.
     */
    public static final int TUTORIAL_EVENT_ID = Integer.MAX_VALUE;

    private static final int OLD_TUTOR_STEPS_NUMBER = 10;

    /**
     * True only for a saved state that still holds the legacy "tutorialStep" key with a value
     * below 10. For example, 7 gives true, while 12 or a missing key gives false.
     */
    public static boolean needNewGame(HashMap<String, Object> state) {
        if (state != null) {
            Number oldTutor = (Number) state.get("tutorialStep");
            if (oldTutor != null && oldTutor.intValue() < OLD_TUTOR_STEPS_NUMBER)
                return true;
        }
        return false;
    }

    public void load(HashMap<String, Object> state)
    {
        if (state == null)
            return;
        
        // A legacy "tutorialStep" key, whatever its value, marks the tutorial as over, and the
        // nested "tutorial" map is then ignored.
        Number oldTutor = (Number) state.get("tutorialStep");
        if (oldTutor != null) {
            Log.e(getClass().getSimpleName(), "old tutor step = " + String.valueOf(oldTutor.intValue()));
            mIsOver = true;
        } else {
            // When present, this map must hold both "step" and "mIsOver", because unboxing a
            // missing value throws.
            HashMap<String, Object> dict = (HashMap<String, Object>) state.get("tutorial");
            if (dict != null) {
                int step = (Integer) dict.get("step");
                mIsOver = (Boolean) dict.get("mIsOver");
                if (!mIsOver) {
                    loadStep(step);
                } else {
                    MainScene.instance().getEnergyPanel().addEnergyBar();
                }
            }
        }

        // Runs after both branches, so a legacy save also sets the finish counter.
        if (isOver())
            GameCounters.instance().setValue(1, "tutor_finish");
	}

	/**
	 * Writes the keys that load() reads back from the nested "tutorial" map.
	 */
	public HashMap<String, Object> save()
	{
        HashMap<String, Object> dict = new HashMap<String, Object>();
        dict.put("step", mStep);
        dict.put("mIsOver", mIsOver);
        return dict;
	}

    public TutorialArrowPanel getArrow() {
        return arrow;
    }

	public int currentStep()
	{
        return mStep < sAllSteps.length ? sAllSteps[mStep] : TUTORIAL_STEP_LAST;
	}

    public int stepByNumber(int number) {
        return number < sAllSteps.length ? sAllSteps[number] : TUTORIAL_STEP_LAST;
    }

    /**
     * Reverse of stepByNumber. For example, id 5 (BUILD_HOUSE) gives index 2.
     */
    public int numberOfStep(int step) {
        for (int i = 0; i < sAllSteps.length; i++) {
            if (sAllSteps[i] == step)
                return i;
        }
        return TUTORIAL_STEP_LAST;
    }

    public int currentStepNumber() {
        return mStep;
    }

    public int totalStepsNumber() {
        return sAllSteps.length;
    }

	public boolean isOver()
	{
		return mIsOver;
	}
	
	// Call it to run new step, conditions in step should already be setted
	private void onStep()
	{		
        int step = currentStep();
        NotificationCenter.defaultCenter().postNotification(NOTIFY_TUTORIAL_STEP_CHANGED, null, step);
	}

    /**
     * Finishes once the new index maps to TUTORIAL_STEP_LAST, so after index 6 the next call
     * finishes. The change notification is posted in both cases, with id 100 when finished.
     */
    public void nextStep() {
        mStep++;
        if (currentStep() >= TUTORIAL_STEP_LAST) {
            onFinished();
        } else {
            GIStatHelper.tutorial(mStep);
        }

        // Locks the shop at the start of each build step until the quest window for that step
        // closes.
        if (isBuildStep())
            mCanOpenShop = false;

        onStep();
    }

    /**
     * Removes the five observers here. The quest-window observer stays, so the closing congrats
     * window can still grant the final reward.
     */
    protected void onFinished() {
        AndroidGoogleAnalyticsManager.sendEvent("Events", "Tutorial", "Completed", 0);
        HashMap<String, Object> flurryParams = new HashMap<String, Object>();

        removeObservers();
        mIsOver = true;

        flurryParams.put("Tutorial", "Finished");

        final TutorialControllerOld self = this;

        // The arrow is a scene node, so it is removed on the GL thread. The call through self
        // avoids using the outer this inside the anonymous class.
        CCDirector.sharedDirector().getOpenGLView()
        .queueEvent(new Runnable()
        {
            public void run()
            {
                if (self.arrow != null) {
                    self.arrow.removeFromParentAndCleanup(true);
                    self.arrow = null;
                }
            }
        });

        ServiceLocator.getEvents().completeEvent(TUTORIAL_EVENT_ID);
        MainScene.instance().getEnergyPanel().addEnergyBar();
        MainScene.instance().getEventPanel().removeAnnotation(TUTORIAL_EVENT_ID);
        GIStatHelper.tutorial(mStep);
        GameCounters.instance().setValue(1, "tutor_finish");
        NotificationCenter.defaultCenter().postNotification("NotifyCheckTreasureMaps", true, null);
    }

    // don't fire onStep()
    private void start()
    {
        // The caller must post the step itself: newGame() calls onStep() right after this.
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("customIcon", true);

        registerActivator();
        ServiceLocator.getQuestService().activateQuest("tutorial_stage_pier_repair");
        ServiceLocator.getEvents().activateEvent(TUTORIAL_EVENT_ID, "tutorial", 0, 1000, true, null, params);
        MainScene.instance().getEnergyPanel().removeEnergyBar();
    }

    /**
     * Each call creates and registers a new activator. Later, the congrats handler reads its NPC
     * icon and name.
     */
    protected void registerActivator() {
        mActivator = new TutorialActivator();
        ServiceLocator.getQuestService().registerActivator(mActivator);
    }

    /**
     * Any old arrow is dropped and a new one made. The index is reset to 0, which is REPAIR_PIER.
     */
    public void newGame() {
        if (arrow != null) {
            arrow.removeFromParentAndCleanup(true);
            arrow = null;
        }

        addObservers();
        arrow = new TutorialArrowPanel();

        mStep = 0;
        mIsOver = false;

        start();
        onStep();
    }

    public boolean isBuildStep() {
        int step = currentStep();
        return step == TUTORIAL_STEP_BUILD_HOTDOG ||
               step == TUTORIAL_STEP_BUILD_WINDSTATION ||
               step == TUTORIAL_STEP_BUILD_HOUSE;
    }

    /**
     * Clears the shop highlight first, so only a build step leaves it on.
     */
    private void prepareStep() {
        int step = currentStep();

        MainScene.instance().getMainPanel().highlightShop(false);

        if (step == TUTORIAL_STEP_REPAIR_PIER) {
            MapLayer map = MainScene.instance().getMapLayer();
            // Scrolls to the pier only while the map sits within 0.01 of the zoom-level-1 scale,
            // so a zoom the player chose is kept.
            if (Math.abs(map.getScale() - map.getZoomScale(1)) < 0.01f)
                map.scrollTo(ServiceLocator.getMap().getBuildings().get("pier"));
        } else if (step == TUTORIAL_STEP_UPGRADE_HOTDOG ||
                     step == TUTORIAL_STEP_HOTDOG_CASH ||
                     step == TUTORIAL_STEP_HOTDOG_CASH2) {
            Building b = ServiceLocator.getMap().getBuildings().get("hotdog");
            if (b != null) {
                addArrowDelayed(b,  CGSize.zero(), 0);
            } else {
                Log.e(getClass().getSimpleName(), String.format("hotdog not found. step %d", step));
            }
        } else if (isBuildStep()) {
            MainScene.instance().getMainPanel().highlightShop(true);
        }
    }
    
    /**
     * The restore path from load(). The caller has already seen mIsOver as false, so arrow,
     * activator and observers are always set up here.
     */
    private void loadStep(int step) {
        mStep = step;
        if (!this.isOver()) {
            arrow = new TutorialArrowPanel();
            registerActivator();
            addObservers();
        }
        prepareStep();
        addAnnotation();
        onStep();
    }



    /**
     * Each call creates and subscribes new observer instances and overwrites the fields.
     */
    protected void addObservers() {
        //actionPlaceCancelObserver
        mActionPlaceCancelObserver = new NotificationObserver("ActionPlaceCancel") {
            // A cancelled placement posts the current step again and brings back the shop
            // highlight and quest hint on build steps.
            public void onMessage(Object sender, Object param) {
                onStep();
                if (isBuildStep()) {
                    MainScene.instance().getMainPanel().highlightShop(true);
                    addAnnotation();
                }
            }
        };
        NotificationCenter.defaultCenter().addObserver(mActionPlaceCancelObserver);

        mActionPlaceOkObserver = new NotificationObserver("ActionPlaceOk") {
            public void onMessage(Object sender, Object param) {
                if (isBuildStep()) {
                    MainScene.instance().getMainPanel().highlightShop(true);
                }
            }
        };
        NotificationCenter.defaultCenter().addObserver(mActionPlaceOkObserver);

        //buildingPlacedObserver
        mBuildingPlacedObserver = new NotificationObserver("NotifyPlaceBuilding") {
            // Passes the placement map with "state", "placed" and "building" to onBuildingPlaced.
            public void onMessage(Object sender, Object param) {
                onBuildingPlaced((HashMap<String, Object>)param);
            }
        };
        NotificationCenter.defaultCenter().addObserver(mBuildingPlacedObserver);

        //buildingBuiltObserver
        mBuildingBuiltObserver = new NotificationObserver("NotifyBuildingBuilt") {
            public void onMessage(Object sender, Object param) {
                onBuildingBuilt((Building) param);
            }
        };
        NotificationCenter.defaultCenter().addObserver(mBuildingBuiltObserver);

        //buildingUpgradeObserver
        mBuildingUpgradeObserver = new NotificationObserver("NotifyBuildingUpgrade") {
            // For this notification the sender carries the add flag and param carries the
            // building.
            public void onMessage(Object sender, Object param) {
                onBuildingUpgrade((Boolean) sender, (Building) param);
            }
        };
        NotificationCenter.defaultCenter().addObserver(mBuildingUpgradeObserver);

        //questWindowShowedObserver
        mQuestWindowShowedObserver = new NotificationObserver("NotificationQWindowShowed") {
            public void onMessage(Object sender, Object param) {
                onQuestWindowShowed((QuestWindow) sender, (Boolean)param);
                }
        };
        NotificationCenter.defaultCenter().addObserver(mQuestWindowShowedObserver);

        //mPlaceBuildingObserver
        mPlaceBuildingObserver = new NotificationObserver("ActionPlaceBuilding") {
            // Only a String payload is handled. Any other type is ignored.
            public void onMessage(Object sender, Object param) {
                if (param instanceof String) {
                    String buildingName = (String) param;
                    onPlaceBuilding(buildingName);
                }
            }
        };
        NotificationCenter.defaultCenter().addObserver(mPlaceBuildingObserver);
    }

    /**
     * Delay is in seconds. A positive delay waits on a new one-thread scheduler and then moves to
     * the GL thread. Zero or less shows the arrow at once on the calling thread.
     */
    private void addArrowDelayed(final Building building, final CGSize shift, long delay) {
        
        if (delay >0) {
			ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor( 1 );
			scheduler.schedule( 
				new Runnable() {
			            public void run() {
			            	CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
							
							public void run()
							{
								 ServiceLocator.getMap().showArrow(building,  shift);
							}
						});
			            }
			    }, delay, TimeUnit.SECONDS
			 );
		} else {
			ServiceLocator.getMap().showArrow(building,  shift);
        }
    }

    /**
     * Delay is in seconds. With a positive delay the task runs on the GL thread; with zero or less
     * it runs at once on the caller's thread.
     */
    private void runDelayedOnGlThread(final Runnable task, long delay) {
        if (delay > 0) {
            ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1);
            scheduler.schedule(
                new Runnable() {
                    public void run() {
                        CCDirector.sharedDirector().getOpenGLView().queueEvent(task);
                    }
                }, delay, TimeUnit.SECONDS
            );
        } else {
            task.run();
        }
    }

    // Process building placement. A building placed in state 2 gets its rest time cut to STATE_REST_TIME.
    private void onBuildingPlaced(HashMap<String, Object> params) {
        int state = (Integer) params.get("state");

        // Both "state" and "placed" must be present, because unboxing a missing value throws.
        if (state == 2 && (Boolean) params.get("placed")) {
            Building b = (Building) params.get("building");
            // With STATE_REST_TIME at 0, a building with restTime 60 is cut by 60, leaving no
            // wait.
            b.reduceRestStateTime(b.restTime() - STATE_REST_TIME);
            b.update();
            ServiceLocator.getQuestService().update();
        }
    }

    /**
     * Acts only when the hotdog finishes during BUILD_HOTDOG. One second later, on the GL thread,
     * its whole rest time is cleared.
     */
    private void onBuildingBuilt(final Building building) {
        if (building.name().equals("hotdog")) {
            if (currentStep() == TUTORIAL_STEP_BUILD_HOTDOG) {
                MainScene.instance().getMainPanel().enableBlinkNode(false);
                ServiceLocator.getMap().removeArrow();
                runDelayedOnGlThread(new Runnable() {
                            @Override
                            public void run() {
                                building.reduceRestStateTime(building.restTime());
                                building.update();
                            }
                        }, 1
                );
            }
        }
    }

    /**
     * Acts only on the hotdog during UPGRADE_HOTDOG or HOTDOG_CASH2.
     */
    private void onBuildingUpgrade(boolean add, final Building building) {
        if (building.name().equals("hotdog")) {
            int step = currentStep();
            if (step == TUTORIAL_STEP_UPGRADE_HOTDOG ||
                step == TUTORIAL_STEP_HOTDOG_CASH2) {
                // With add set, the rest time is cleared a second later on the GL thread.
                // Otherwise it is cut at once to STATE_REST_TIME and the arrow is removed.
                if (add) {
                    runDelayedOnGlThread(new Runnable() {
                                @Override
                                public void run() {
                                    building.reduceRestStateTime(building.restTime());
                                    building.update();
                                }
                            }, 1
                    );
                } else {
                    building.reduceRestStateTime(building.restTime() - STATE_REST_TIME);
                    ServiceLocator.getMap().removeArrow();
                }
            }
        }
    }

    /**
     * The add flag is true when the window appears and false when it closes. Congrats windows and
     * other windows take separate branches.
     */
    private void onQuestWindowShowed(QuestWindow wnd, boolean add) {
        if (!wnd.isCongrats()) {
            // Closing a normal quest window sets up the hint for the current step and unlocks the
            // shop.
            if (!add) {
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable()
                {
                    public void run()
                    {
                        prepareStep();
                        addAnnotation();
                    }
                });

                mCanOpenShop = true;
            }
        } else {
            // When a congrats window appears, the tutorial arrow and annotation are hidden on the
            // GL thread.
            if (add) {
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable()
                {
                    public void run()
                    {
                        ServiceLocator.getMap().removeArrow();
                        MainScene.instance().getEventPanel().removeAnnotation(TUTORIAL_EVENT_ID);
                    }
                });
            } else {
                // Only the congrats window shown after finishing reaches this branch.
                if (mIsOver) {
                    Resources res = CCDirector.sharedDirector().getActivity().getResources();
                    // Unsubscribes before queueing the final window, so that window's own show and
                    // close never reach this handler and the reward is not granted twice.
                    NotificationCenter.defaultCenter().removeObserver(mQuestWindowShowedObserver);

                    ServiceLocator.getProfileState().applyMoney1(3000);

                    QuestWindow congrats = new QuestWindow(res.getString(R.string.tutorialCompletedTitle), res.getString(R.string.tutorialCompletedText), null, mActivator.getNpcIcon());
                    congrats.setIsCongrats(true, 3000, 0, 0);
                    congrats.setNpcName(mActivator.getNpcName());
                    congrats.queue();

                    ProfileStateSevice ps = ServiceLocator.getProfileState();
                    // on level 2, leave the player 140 exp short of the next level
                    if (ps.getLevel() == 2) {
                        // For example, with 500 exp to the next level, 360 is applied.
                        ps.applyExp(ps.expToNextLevel() - 140);
                    }

                    CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable()
                    {
                        public void run()
                        {
                            if (arrow != null) {
                                arrow.removeFromParentAndCleanup(true);
                                arrow = null;
                            }
                        }
                    });
                } else {
                    // on the hotdog build step, lift a first-level player to the next level
                    if (currentStep() == TUTORIAL_STEP_BUILD_HOTDOG) {
                        // Only a level-1 player is lifted, so a player who is already higher is
                        // left as is.
                        ProfileStateSevice ps = ServiceLocator.getProfileState();
                        if (ps.getLevel() == 1)
                            ps.applyExpToNextLevel();
                    }
                }
            }
        }
    }

    /**
     * The building name is not used. On build steps, any placement start shows the same hint.
     */
    private void onPlaceBuilding(String buildingName) {
        if (isBuildStep()) {
            String message = CCDirector.sharedDirector().getActivity().getResources().getString(R.string.tutorial_place_hint);
            addAnnotation(message);
        }
    }

    /**
     * The text is added on the GL thread, because the event panel is part of the scene.
     */
    protected void addAnnotation(final String text) {
        CCDirector.sharedDirector().getOpenGLView()
        .queueEvent(new Runnable()
        {
            public void run()
            {
                MainScene.instance().getEventPanel().addAnnotation(TUTORIAL_EVENT_ID, text);
            }
        });
    }

    /**
     * The hint comes from the one active quest, using the string key "<questName>_annotation".
     */
    protected void addAnnotation() {
        ArrayList<Quest> quests = ServiceLocator.getQuestService().getActiveQuests();
        // Returns with a warning when the quest count is not exactly one, including zero.
        if (quests.size() != 1) {
            Log.w(getClass().getSimpleName(), "> 1 quests during tutor, strange!");
            return;
        }

        Quest q = quests.get(0);
        String key = String.format("%s_annotation", q.getName());
        String text = Game.getStringById(key);
        addAnnotation(text);
    }

    protected void removeObservers()
    {
        NotificationCenter.defaultCenter().removeObserver(mActionPlaceCancelObserver);
        NotificationCenter.defaultCenter().removeObserver(mBuildingBuiltObserver);
        NotificationCenter.defaultCenter().removeObserver(mBuildingUpgradeObserver);
        NotificationCenter.defaultCenter().removeObserver(mBuildingPlacedObserver);
        NotificationCenter.defaultCenter().removeObserver(mActionPlaceOkObserver);
    }

    /**
     * Does nothing if the tutorial is already over.
     */
    public void forceComplete()
    {
        if (mIsOver)
            return;

        mIsOver = true;
        // Setting the index to 100 makes nextStep() raise it to 101, which maps to
        // TUTORIAL_STEP_LAST and so runs onFinished().
        mStep = TUTORIAL_STEP_LAST;
        nextStep();
        NotificationCenter.defaultCenter().removeObserver(mQuestWindowShowedObserver);

        ArrayList<Quest> quests = ServiceLocator.getQuestService().getActiveQuests();
        if (quests.size() != 1) {
            Log.w(getClass().getSimpleName(), "> 1 quests during tutor, strange!");
            return;
        }

        Quest q = quests.get(0);
        ServiceLocator.getQuestService().cancelQuest(q.getName());
        MainScene.instance().getMainPanel().highlightShop(false);
    }

    /**
     * True only on a build step before that step's quest window has closed and unlocked the shop.
     */
    public boolean canOpenShop() {
        return mCanOpenShop && isBuildStep();
    }

    /**
     * Gives the building the current build step asks for, or null on any step that is not a build
     * step.
     */
    public String buildingForCurrentStep() {
        int step = currentStep();
        return  step == TUTORIAL_STEP_BUILD_HOUSE ? "house" :
                step == TUTORIAL_STEP_BUILD_HOTDOG ? "hotdog" :
                step == TUTORIAL_STEP_BUILD_WINDSTATION ? "windstation" : null;
    }

}
