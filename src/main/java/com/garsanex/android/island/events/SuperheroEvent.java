/*
 * Runs a timed island event tied to the comic book store. It spawns walking units from the pier
 * whose badges the player flips to find targets, and pays out a stage resource or bonus drops
 * until the stage's price count is reached. setStatus(0) subscribes to event-bus notifications and
 * starts the event; status 1 or 2 unsubscribes and clears everything. On the home island, home
 * walkers spawn in a batch and are selected one at a time, each revealed after a timed delay.
 * While visiting a friend, friend walkers arrive on a schedule drawn from per-session visit orders
 * kept in the social service's custom data. Walker counts, the stage and the first-tap flag live
 * in the inherited options map, and delayed work runs on single-thread executors.
 */
package com.garsanex.android.island.events;

import android.content.res.Resources;
import android.util.Log;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.common.GameTimer;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.IslandInfoPanel;
import com.garsanex.android.island.IslandScene;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.ObjectList;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.TileSelection;
import com.garsanex.android.island.bonus2.BonusTable;
import com.garsanex.android.island.bonus2.RewardItem;
import com.garsanex.android.island.building.BrokenPierBuilding;
import com.garsanex.android.island.building.ComicBookStore;
import com.garsanex.android.island.building2.ArrivalListener;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.building2.BubbleCreature;
import com.garsanex.android.island.building2.PersonController;
import com.garsanex.android.island.dialogs.BadgeManager;
import com.garsanex.android.island.dialogs.MapEffects;
import com.garsanex.android.island.dialogs.WindowUtils;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.social.SocialManager;
import com.garsanex.android.island.creatures.BarUnit;

import org.cocos2d.h.c;
import org.cocos2d.m.d;
import org.cocos2d.m.f;
import org.cocos2d.opengl.g;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

public class SuperheroEvent extends EventActionBase implements ConditionalEventHandler
{
    /**
     * Stage table loaded once at class initialisation from the "superhero" entry of the events
     * config; it holds stages, price, badges, timings and friend visit orders, and every instance
     * shares it.
     */
    public static HashMap<String, Object> config = (HashMap<String, Object>) GameConfig.getEvents().get("superhero");
    /**
     * Home walkers spawned on the player's own island; the clear methods empty this list while
     * also removing each unit from the person controller.
     */
    private ArrayList<BarUnit> homeWalkers = new ArrayList<BarUnit>();
    /**
     * Walkers spawned while visiting a friend; they are kept apart from home walkers so each side
     * can be cleared on its own.
     */
    private ArrayList<BubbleCreature> friendWalkers = new ArrayList<BubbleCreature>();
    /**
     * Listener instances are kept in fields so setStatus can unregister exactly these objects on
     * stop.
     */
    private EventListener buildingBuiltListener;
    private EventListener buildingUpdateListener;
    private EventListener mapLoadedListener;
    private EventListener boatArrivedListener;
    private EventListener resourcesBoughtListener;
    /**
     * The home walker whose badge is flipped and waiting for the reveal timer; null when none is
     * selected.
     */
    private BarUnit currentWalker;
    /**
     * Runs the one pending reveal or show-all timer; it is shut down and replaced with a fresh
     * executor each time, because a shut-down executor accepts no new tasks.
     */
    private ScheduledThreadPoolExecutor timerExecutor = new ScheduledThreadPoolExecutor(1);
    /**
     * Side-panel id of the hint button, used by hideHintButton, showHintButton and canShowAll to
     * look the button up.
     */
    private int hintButtonId;
    /**
     * Holds the pending staggered friend visits; replacing it on each schedule cancels older
     * pending visits.
     */
    private ScheduledThreadPoolExecutor friendWalkerExecutor;
    /**
     * Picks the friend visit strategy when a new visiting session starts.
     */
    private Random rnd = new Random();
    /**
     * True while a show-all reveal or a target reveal runs; selections arriving meanwhile are
     * ignored and canShowAll returns false.
     */
    private boolean busy;

    @Override
    public Object getConditions()
    {
        // Built fresh on every call, so the resource amounts reflect the moment of the call.
        return buildConditionList();
    }

    public SuperheroEvent(int id, HashMap<String, Object> stateDesc)
	{
		super(id, stateDesc);
	}

    @Override
    public String getIconPath()
    {
        return "events/event_superhero.png";
    }

    @Override
    public void updateBadge() {
        // When no "comic_book_store" building is on the map the badge gets stage -1.
        ComicBookStore building = (ComicBookStore)(ServiceLocator.getMapController().getBuildings().findById("comic_book_store"));
        int stage = building != null ? building.getStage() : -1;
        BadgeManager.setBadge("comic_book_store", stage);
    }

    @Override
    public String getName2() {
        return "superhero";
    }

    private void startEvent3()
    {
        // This settings flag is 0 while the event runs; stopEvent sets it back to 1.
        ServiceLocator.getUserProfile().getSettings().setValue("resources_superhero_day_set", 0);
        // Game status bit 2 marks the event as running; stopEvent clears it.
        ServiceLocator.getGameController().setStatus(2);
        // Zeroed counters make spawnHomeWalkers fall back to the stage's menCount and targetCount.
        setActiveCount(0);
        setTargetWalkerCount(0);
        busy = false;
        g.a().a(new g.a_2() {
            @Override
            public void a(GL10 gl) {
                // Shows the hint button only when the stage's HomeWalkers config sets
                // needHintButton, the player holds less than the price count of that stage's
                // resource, and the game mode is 0.
                if (hasHintButton(getCurrentStage(), "HomeWalkers")) {
                    String resource = getResource(getCurrentStage(), "HomeWalkers");
                    int resourceCount = (int) ServiceLocator.getUserProfile().getResourceManager().getAmount(resource);
                    if (resourceCount < getResourceCount(getCurrentStage(), "HomeWalkers") && ServiceLocator.getGameController().getMode() == 0) {
                        showHintButton();
                    }
                }
            }
        });

        // Spawns friend or home walkers depending on whether a friend's island is being visited.
        updateWalkers();
    }

    /**
     * Undoes startEvent3: clears status bit 2, removes walkers with sparkle effects, hides the
     * hint button, drops the stage achievement counter and sets the settings flag back to 1.
     */
    private void stopEvent()
    {
        ServiceLocator.getGameController().clearStatus(2);
        clearWalkers(true);
        hideHintButton();
        AchievementManager.getInstance().removeCounter("count_superhero_stage");
        ServiceLocator.getUserProfile().getSettings().setValue("resources_superhero_day_set", 1);
    }

    /**
     * Removes home walkers, with optional sparkles, only on the home island; the counters are
     * reset even while visiting a friend, when the home list is left as it is.
     */
    private void clearHomeWalkers(boolean showEffects)
    {
        PersonController personController = ServiceLocator.getMapController().getPersonController();
        if (!ServiceLocator.getGameController().isVisitingFriend()) {
            for (BubbleCreature walker : homeWalkers) {
                HashMap<String, Object> effects = new HashMap<String, Object>();
                if (showEffects) {
                    d pos = walker.getPosition();
                    SoundManager.playEffect(R.raw.villain_disappear);
                    effects.put("effectImage", "icons/resources/boots_large.png");
                    effects.put("effect", "bomb");
                    showEffect(pos, effects);
                }
                walker.release();
                personController.removeTouristFromScene(walker);
            }

            homeWalkers.clear();
        }
        setActiveCount(0);
        setTargetWalkerCount(0);
    }

    /**
     * Removes friend walkers without effects and without touching the counters.
     */
    private void clearFriendWalkers()
    {
        PersonController personController = ServiceLocator.getMapController().getPersonController();
        for (BubbleCreature walker : friendWalkers) {
            walker.release();
            personController.removeTouristFromScene(walker);
        }
        friendWalkers.clear();
    }

    /**
     * Clears only the list that matches where the player is: home walkers, optionally with
     * sparkles, on the home island, or friend walkers without effects while visiting. Both
     * counters are zeroed either way, which makes the next spawnHomeWalkers read fresh counts from
     * config.
     */
    private void clearWalkers(boolean showEffects)
    {
        PersonController personController = ServiceLocator.getMapController().getPersonController();
        if (!ServiceLocator.getGameController().isVisitingFriend()) {
            for (BubbleCreature walker : homeWalkers) {
                HashMap<String, Object> effects = new HashMap<String, Object>();
                if (showEffects) {
                    d pos = walker.getPosition();
                    SoundManager.playEffect(R.raw.villain_disappear);
                    effects.put("effectImage", "icons/resources/clover_large.png");
                    effects.put("effect", "bomb");
                    showEffect(pos, effects);
                }
                walker.release();
                personController.removeTouristFromScene(walker);
            }
            homeWalkers.clear();
        }
        else {
            for (BubbleCreature walker : friendWalkers) {
                walker.release();
                personController.removeTouristFromScene(walker);
            }
            friendWalkers.clear();
        }
        setActiveCount(0);
        setTargetWalkerCount(0);
    }

    private void onBuildingBuilt(Building building)
    {
        // -2 is a "not the store" sentinel; only a newly built ComicBookStore whose current stage
        // is not -2 triggers a refresh with respawn.
        int stage = -2;
        if (building instanceof ComicBookStore)
            stage = getCurrentStage();

        if (stage != -2)
            refreshStage(true);
    }

    private void refreshStage(boolean needUpdateWalkers)
    {
        // Stores the store's stage, or -2 if the building is missing, in options; canSpawnFriend
        // and spawnFriendWalker read the stage only from this option.
        options.put("currentStage", getStageFromBuilding());

        // Stage 0 sets the achievement counter to 1 and refreshes the store; any other stage sets
        // it to 0.
        if (getCurrentStage() == 0) {
            AchievementManager.getInstance().setCounter(1, "count_superhero_stage");
            ComicBookStore building = (ComicBookStore) ServiceLocator.getMapController().getBuildings().findById("comic_book_store");
            if (building != null)
                building.refresh();
        } else
            AchievementManager.getInstance().setCounter(0, "count_superhero_stage");

        g.a().a(new g.a_2() {
            @Override
            public void a(GL10 gl) {
                if (hasHintButton(getCurrentStage(), "HomeWalkers")) {
                    String resource = getResource(getCurrentStage(), "HomeWalkers");
                    int resourceCount = (int) ServiceLocator.getUserProfile().getResourceManager().getAmount(resource);
                    if (resourceCount < getResourceCount(getCurrentStage(), "HomeWalkers") && ServiceLocator.getGameController().getMode() == 0) {
                        showHintButton();
                    }
                }
            }
        });

        // Walkers of the previous stage are removed silently before the optional respawn; the
        // building-update notification passes false, so no respawn happens on that path.
        clearWalkers(false);

        if (needUpdateWalkers)
            updateWalkers();
    }

    /**
     * True only when the stage's config for the walker type has needHintButton set to true; a
     * missing walker config or key gives false. The stage map itself is dereferenced directly, so
     * the stage must resolve to one.
     */
    private boolean hasHintButton(int stage, String type)
    {
        HashMap<String, Object> stageConfig = getStageMap(stage);
        HashMap<String, Object> walkersConfig = (HashMap<String, Object>) stageConfig.get(type);

        if (walkersConfig != null && walkersConfig.containsKey("needHintButton")) {
            return (Boolean) walkersConfig.get("needHintButton");
        }

        return false;
    }

    /**
     * Status 0 registers listeners and starts; 1 or 2 stops. All listeners are removed on stop.
     */
    @Override
    public void setStatus(int status)
    {
        // Each start creates new listener objects and stores them, so the stop branch removes the
        // ones registered by the latest start.
        if (status == 0) {
            buildingBuiltListener = new EventListener("NotifyBuildingBuilt") {
                @Override
                public void onEvent(Object sender, Object data) {
                    onBuildingBuilt((Building) data);
                }
            };
            EventBus.getInstance().addListener(buildingBuiltListener);
            buildingUpdateListener = new EventListener("NotifySuperheroBuildingUpdate") {
                @Override
                public void onEvent(Object sender, Object data) {
                    refreshStage(false);
                }
            };
            EventBus.getInstance().addListener(buildingUpdateListener);
            mapLoadedListener = new EventListener("NotifyMapLoaded") {
                @Override
                public void onEvent(Object sender, Object data) {
                    // The hint button is hidden before the restart, and the restart runs only in
                    // mode 0, so startEvent3 can add the button again if it is still needed.
                    hideHintButton();

                    if (ServiceLocator.getGameController().getMode() == 0)
                        startEvent3();
                }
            };
            EventBus.getInstance().addListener(mapLoadedListener);

            boatArrivedListener = new EventListener("NotifyBoatArrived") {
                @Override
                public void onEvent(Object o1, Object o2) {
                    // Friend walkers spawn only when the boat brings the player to a friend's
                    // island; on the home island, map loading handles home walkers.
                    if (ServiceLocator.getGameController().isVisitingFriend())
                        updateWalkers();
                }
            };
            EventBus.getInstance().addListener(boatArrivedListener);

            resourcesBoughtListener = new EventListener("NotifyResourcesBought") {
                @Override
                public void onEvent(Object sender, Object data) {
                    String resourceHomeWalker = getResource(getCurrentStage(), "HomeWalkers");
                    // For a stage without FriendWalkers the friend resource stays null, so equals
                    // against it is false and only the home branch can match.
                    String resourceFriendWalker = getStageMap(getCurrentStage()).containsKey("FriendWalkers")
                            ? getResource(getCurrentStage(), "FriendWalkers") : null;
                    String resourceBought = (String) data;

                    if(resourceBought.equals(resourceHomeWalker)) {
                        int bought = (int) ServiceLocator.getUserProfile().getResourceManager().getAmount(resourceBought);
                        int required = getResourceCount(getCurrentStage(), "HomeWalkers");
                        // Once the held amount reaches the price count, home walkers vanish with
                        // sparkles and the hint hides. For example, count 10 and holding 10 after
                        // a purchase clears them; holding 9 changes nothing.
                        if (bought >= required) {
                            clearHomeWalkers(true);
                            hideHintButton();
                        }
                    } else if(resourceBought.equals(resourceFriendWalker)) {
                        int bought = (int) ServiceLocator.getUserProfile().getResourceManager().getAmount(resourceBought);
                        int required = getResourceCount(getCurrentStage(), "FriendWalkers");
                        if (bought >= required) {
                            // Friend walkers are removed silently; the hint button is left alone.
                            clearFriendWalkers();
                        }
                    }
                }
            };
            EventBus.getInstance().addListener(resourcesBoughtListener);

            // Starts right after subscribing, so walkers appear without waiting for a map load.
            startEvent3();
        }
        else if (status == 1 || status == 2) {
            EventBus.getInstance().removeListener(buildingBuiltListener);
            EventBus.getInstance().removeListener(buildingUpdateListener);
            EventBus.getInstance().removeListener(mapLoadedListener);
            EventBus.getInstance().removeListener(boatArrivedListener);
            EventBus.getInstance().removeListener(resourcesBoughtListener);
            stopEvent();
        }
    }

	/**
	 * Takes a walker config map; the parameter shadows the static config field.
	 */
	private String getBadge(HashMap<String, Object> config)
	{
		return (String) config.get("badge");
	}

    private String getBackBadge(HashMap<String, Object> config)
    {
        return (String) config.get("backBadge");
    }

	/**
	 * menCount is the total number of home walkers for the stage; a missing walker config or key
	 * throws when read.
	 */
	private int getMenCount(int stage, String walkersType) {
		HashMap<String, Object> stageConfig = getStageMap(stage);
		HashMap<String, Object> walkersConfig = (HashMap<String, Object>) stageConfig.get(walkersType);

		return (Integer) walkersConfig.get("menCount");
	}

	/**
	 * targetCount is how many of those walkers are type "1" targets.
	 */
	private int getTargetCount(int stage, String walkersType) {
		HashMap<String, Object> stageConfig = getStageMap(stage);
		HashMap<String, Object> walkersConfig = (HashMap<String, Object>) stageConfig.get(walkersType);

		return (Integer) walkersConfig.get("targetCount");
	}

    /**
     * Finds the stage's resource in the top-level price list and returns its count, or 0 when no
     * entry matches. Example: price [{resource: "ink", count: 10}] with a stage resource "ink"
     * gives 10.
     */
    private int getResourceCount(int stage, String walkersType) {
        String resource = getResource(stage, walkersType);
        ArrayList<Object> prices = getPrice();
        int ret = 0;

        for (int i=0; i<prices.size(); i++) {
            HashMap<String, Object> r = (HashMap<String, Object>) prices.get(i);
            if (r != null) {
                if (resource.equals((String) r.get("resource"))) {
                    ret = (Integer) r.get("count");
                    break;
                }
            }
        }

        return ret;
    }

	/**
	 * The returned id is passed to BonusTable.loadFromMap to roll drops.
	 */
	private String getBonus(int stage, String walkersType)
	{
		HashMap<String, Object> stageConfig = getStageMap(stage);
		HashMap<String, Object> walkersConfig = (HashMap<String, Object>) stageConfig.get(walkersType);

		return (String) walkersConfig.get("bonus");
	}

	private String getTargetBadge()
	{
		return (String) config.get("targetBadge");
	}

	private ArrayList<Object> getPrice()
	{
		return (ArrayList<Object>) config.get("price");
	}

	private String getBuildingName()
	{
		return (String) config.get("building");
	}

	private int getOpenBadgePeriod()
	{
		return (Integer) config.get("openBadgePeriod");
	}

	private int getOpenAllCost()
	{
		return (Integer) config.get("openAllCost");
	}

	/**
	 * Maps stage -1 to stage 0 and returns null for an index at or past the end. Other negative
	 * values such as -2 are not remapped and reach get, which throws.
	 */
	private HashMap<String, Object> getStageMap(int stageNum)
	{
		ArrayList<Object> stagesConfig = (ArrayList<Object>) config.get("stages");
		HashMap<String, Object> result;

		if (stageNum == -1)
			stageNum = 0;

		if (stageNum < stagesConfig.size()) {
			result = (HashMap<String, Object>) stagesConfig.get(stageNum);
		}
		else {
			result = null;
		}

		return result;
	}

    private String getResource(int stage, String walkersType)
    {
        HashMap<String, Object> stageConfig = getStageMap(stage);
        HashMap<String, Object> walkersConfig = (HashMap<String, Object>) stageConfig.get(walkersType);

        return (String) walkersConfig.get("resource");
    }

	/**
	 * Unlike getStageMap, treats -1 and -2 as "no walkers" instead of mapping -1 to stage 0;
	 * out-of-range stages also give false.
	 */
	private boolean hasHomeWalkers(int stageNum)
	{
		ArrayList<Object> stagesConfig = (ArrayList<Object>) config.get("stages");
		HashMap<String, Object> result;
		boolean ret = false;

		if (stagesConfig != null && stageNum < stagesConfig.size() && stageNum != -2 && stageNum != -1) {
			result = (HashMap<String, Object>) stagesConfig.get(stageNum);
			if (stagesConfig != null && result.containsKey("HomeWalkers"))
				ret = true;

		}

		return ret;
	}

    /**
     * Same rule as hasHomeWalkers, applied to the FriendWalkers key.
     */
    private boolean hasFriendWalkers(int stageNum)
    {
        ArrayList<Object> stagesConfig = (ArrayList<Object>) config.get("stages");
        HashMap<String, Object> result;
        boolean ret = false;

        if (stagesConfig != null && stageNum < stagesConfig.size() && stageNum != -2 && stageNum != -1) {
            result = (HashMap<String, Object>) stagesConfig.get(stageNum);
            if (stagesConfig != null && result.containsKey("FriendWalkers"))
                ret = true;

        }

        return ret;
    }

    /**
     * The first argument is the total walker count and the second the number of targets, as
     * spawnHomeWalkers passes menCount then targetCount. Example: (5, 2) adds 3 plain walkers with
     * the back badge, then 2 type "1" targets with the target badge. Nothing is added when the
     * total is 0 or smaller than the target count.
     */
    private void addWalkers(int targetWalkersCount, int currentWalkersCount)
    {
        if (targetWalkersCount == 0)
            return;

        if (currentWalkersCount > targetWalkersCount) {
            Log.v(getClass().getName(), "trying to add too much target walkers!");
            return;
        }

        // getHomeWalkersConfig returns null for a stage without HomeWalkers, in which case nothing
        // spawns.
        HashMap<String, Object> config = getHomeWalkersConfig(getCurrentStage());
        if(config != null) {
            String badge = getBadge(config);
            String backBadge = getBackBadge(config);
            String targetBadge = getTargetBadge();

            // A single addWalker can fail and return null, so fewer walkers may appear than asked;
            // the counters only count walkers actually added.
            for (int i = 0; i < targetWalkersCount - currentWalkersCount; i++) {
                addWalker(false, badge, backBadge);
            }

            for (int i = 0; i < currentWalkersCount; i++) {
                addWalker(true, badge, targetBadge);
            }
        }
    }

    private void updateWalkers()
    {
        if (ServiceLocator.getGameController().isVisitingFriend()) {
            spawnFriendWalkers();
        }
        else {
            spawnHomeWalkers();
        }
    }

    private void spawnHomeWalkers()
    {
        if (hasHomeWalkers(getCurrentStage())) {
            int walkersCount = getActiveCount();
            int targetWalkersCount = getTargetWalkerCount();

            // Stored counters are reused only when both are nonzero; otherwise the stage config
            // supplies them.
            if (walkersCount == 0 || targetWalkersCount == 0) {
                walkersCount = getMenCount(getCurrentStage(), "HomeWalkers");
                targetWalkersCount = getTargetCount(getCurrentStage(), "HomeWalkers");
            }

            // Zeroed before spawning because each successful addWalker increments them again.
            setActiveCount(0);
            setTargetWalkerCount(0);

            String resource = getResource(getCurrentStage(), "HomeWalkers");
            int resourceCount = (int) ServiceLocator.getUserProfile().getResourceManager().getAmount(resource);
            int need = getResourceCount(getCurrentStage(), "HomeWalkers");

            // Spawns only while the player holds less than the price count; once that count is
            // reached the stage stays empty.
            if(resourceCount < need) {
                // Existing walkers are removed without effects so the new batch replaces them.
                clearWalkers(false);
                addWalkers(walkersCount, targetWalkersCount);
            }
        }
    }

	/**
	 * Gives -2 when the configured building is missing or is not a ComicBookStore.
	 */
	private int getStageFromBuilding()
	{
		Building comicBook = ServiceLocator.getMapController().getBuildings().findById(getBuildingName());
		int ret = -2;

		if (comicBook instanceof ComicBookStore)
			ret = ((ComicBookStore) comicBook).getStage();

		return ret;
	}

	/**
	 * Prefers the live store's stage, then the stage saved in options by refreshStage, then -1. A
	 * lookup that throws, such as a failed cast, is logged and treated as no store.
	 */
	private int getCurrentStage()
	{
		ComicBookStore comic = null;
		int ret;

        try {
            comic = (ComicBookStore) ServiceLocator.getMapController().getBuildings().findById("comic_book_store");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (comic != null) { ret = comic.getStage(); }
        else {
            Integer val = (Integer) options.get("currentStage");
            if (val == null)
                ret = -1;
            else
                ret = val;
        }

        return ret;
	}

    /**
     * Returns the stage's HomeWalkers map, or null when the stage has none.
     */
    private HashMap<String, Object> getHomeWalkersConfig(int stage) {
        ArrayList<Object> stages = (ArrayList<Object>) config.get("stages");
        HashMap<String, Object> ret = null;

        if (stage <= stages.size()) {
            HashMap<String, Object> stageConf = (HashMap<String, Object>) stages.get(stage);
            if (stageConf.containsKey("HomeWalkers")) {
                ret = (HashMap<String, Object>) stageConf.get("HomeWalkers");
            }
        }

        return ret;
    }

    /**
     * stage must be a valid index into stages; unlike getStageMap there is no -1 mapping here.
     */
    private HashMap<String, Object> getFriendWalkersConfig(int stage) {
        ArrayList<Object> stages = (ArrayList<Object>) config.get("stages");
        HashMap<String, Object> ret = null;
        HashMap<String, Object> stageConf = (HashMap<String, Object>) stages.get(stage);

        if (stageConf.containsKey("FriendWalkers")) {
            ret = (HashMap<String, Object>) stageConf.get("FriendWalkers");
        }

        return ret;
    }

	/**
	 * Needs the "pier" building; returns null without counting anything if the pier is missing or
	 * if placeRandomly or rollChance(0.1f) returns false.
	 */
	private BarUnit addWalker(boolean hasEffect, String badge, String backBadge) {
        BrokenPierBuilding pier = (BrokenPierBuilding) ServiceLocator.getMapController().getBuildings().findById("pier");
		if (pier == null) {
			return null;
		}

        final BarUnit barUnit = new BarUnit(pier.getSpawnGrid(), pier, 4);
		if (!barUnit.placeRandomly() || !barUnit.rollChance(0.1f)) {
			Log.e(getClass().getName(), "could not add walker!");
			return null;
		}

		// Type "1" marks a target walker; removeHomeWalker and onWalkerSelected compare against
		// this exact string.
		barUnit.setType(hasEffect? "1" : "0");
		barUnit.setIconName(badge);
        barUnit.attachBar(backBadge);

		PersonController personController = ServiceLocator.getMapController().getPersonController();
		// Arrival drives selection through onHomeWalkerArrived; leaving needs no handling for home
		// walkers.
		barUnit.setListener(new ArrivalListener() {
			@Override
			public void onArrive() {
                onHomeWalkerArrived(barUnit);
			}

			@Override
			public void onLeave() {
			}
		});

		personController.addTouristToScene(barUnit);
        // activeCount counts every walker added, targetCount only the type "1" ones.
        setActiveCount(getActiveCount() + 1);

        if (hasEffect) {
            setTargetWalkerCount(getTargetWalkerCount() + 1);
        }

		homeWalkers.add(barUnit);
		return barUnit;
	}

	protected void hideHintButton() {
		// Does nothing if the stored id no longer names a side-panel button.
		if (IslandScene.getInstance().getSidePanel().getButton(hintButtonId) == null) {
			Log.e("HintButton", "try to remove illegal SuperHero HintButton");
			return;
		}
		// The id is copied so the removal acts on this button, even though showHintButton assigns
		// a new id right after hiding.
		final int buttonId = hintButtonId;

		g.a().a(new g.a_2() {
			@Override
			public void a(GL10 gl) {
				IslandScene.getInstance().getSidePanel().removeButton(buttonId);
			}
		});
	}

	protected void showHintButton() {
        int stage = getCurrentStage();
        // No button is added while the stage is unknown (-1).
        if (stage != -1) {
            IslandInfoPanel.ClickAction clickAction = new IslandInfoPanel.ClickAction() {
                @Override
                public void onClick() {
                    showAllWalkers(false);
                }
            };
            // An existing button is replaced rather than a second one added.
            if (IslandScene.getInstance().getSidePanel().getButton(hintButtonId) != null)
                hideHintButton();

            hintButtonId = IslandScene.getInstance().getSidePanel().addButton(
                    "island_energyicon_superhero_norm.png",
                    "island_energyicon_superhero_on.png",
                    d.a(-100.0F, -75.0F),
                    clickAction);

            // Pulse the button until the player taps it for the first time
            if (!options.containsKey("lepreButtonCliked")) {
                IslandScene.getInstance().getSidePanel().getButton(hintButtonId).runAction(
                        org.cocos2d.a.a.c.a(
                                org.cocos2d.a.d.n.a(
                                        org.cocos2d.a.d.m.a(0.5f, 1.2f),
                                        org.cocos2d.a.d.m.a(0.5f, 1.0f))));
            }
        }
    }

	/**
	 * On the first hint tap this stops the pulse, shows the first-tap dialog, sets
	 * lepreButtonCliked and returns false. The dialog callback then calls showAllWalkers(true),
	 * which passes here because the flag is now set. Later taps pass only when not busy and at
	 * least one walker is active.
	 */
	private boolean canShowAll() {
        if (getCurrentStage() == -1) {
            return false;
        }
		if (!options.containsKey("lepreButtonCliked")) {
			Resources res = c.h().b().getResources();
			MessageDialog.Callback callback = new MessageDialog.Callback() {
				@Override
				public void onClick() {
					ServiceLocator.getGameController().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showAllWalkers(true);
						}
					});
				}
			};

            IslandScene.getInstance().getSidePanel().getButton(hintButtonId).stopAllActions();
			MessageDialog.show(res.getString(R.string.superhero_button_first_tap_title),
					res.getString(R.string.superhero_button_first_tap_text),
					res.getString(R.string.patrickGameHintButton), callback, null, null, callback);

			options.put("lepreButtonCliked", true);
			return false;
		}

		return !busy && getActiveCount() != 0;
	}

	private void showAllWalkers(boolean force) {
		if (!canShowAll()) {
			return;
		}

		// A forced reveal from the first-tap dialog skips the cost check; otherwise canAfford must
		// accept the negated openAllCost, or the not-enough-energy window is shown.
		if (!force && !ServiceLocator.getUserProfile().canAfford(-getOpenAllCost())) {
			WindowUtils.showNotEnoughEnergy();
			return;
		}

		// Cancels a pending reveal so its callback cannot act on the walker reset just below.
		if (timerExecutor != null) {
			timerExecutor.shutdownNow();
		}

		if (currentWalker != null) {
            currentWalker.resetBadge();
			currentWalker = null;
		}
		// Flips every home walker's badge; the timer below flips them all again after 400 ms and
		// clears busy.
		stopWalkers();

		timerExecutor = new ScheduledThreadPoolExecutor(1);
		busy = true;
		timerExecutor.schedule(new Runnable() {
			@Override
			public void run() {
				ServiceLocator.getGameController().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						stopWalkers();
						busy = false;
					}
				});
			}
		}, 400, TimeUnit.MILLISECONDS);

		SoundManager.playEffect(R.raw.villain_show_all);
	}

	protected void stopWalkers() {
		for (BarUnit walker : homeWalkers) {
			walker.flipBadge();
		}
	}

    /**
     * Selection entry point, reached when a home walker arrives. It is ignored while busy, and
     * before the hint button was ever tapped it shows the tutorial instead.
     */
    private void onHomeWalkerArrived(BubbleCreature walker) {
        if(busy) {
            return;
        }

        if (!options.containsKey("lepreButtonCliked")) {
            showTutorial();
            return;
        }

		// Re-selecting the current walker is ignored; choosing another cancels its timer and flips
		// the old badge back before selecting the new one.
		if (currentWalker != null) {
			if (walker == currentWalker)
				return;

			timerExecutor.shutdownNow();
			currentWalker.flipBadge();
			currentWalker = null;
		}

        onWalkerSelected((BarUnit) walker);
	}

	/**
	 * While onHomeWalkersClick is unset, a catch gives one unit of the stage resource and sets it;
	 * later catches roll the stage's bonus table and spawn the drops instead.
	 */
	private void onHomeWalkerCaught(BarUnit barUnit) {
        String resource = getResource(getCurrentStage(), "HomeWalkers");

		d pos = barUnit.getPosition();
		f size = barUnit.getSprite().getContentSize();
		d center = d.c(pos.a + size.a / 2, pos.b + size.b / 2);

        if (getClickCount() == 0) {
            ServiceLocator.getUserProfile().getResourceManager().addResource(resource, 1L);
            ServiceLocator.getMapController().spawnEffect(1, "resource", resource, center);
            options.put("onHomeWalkersClick", 1);
        } else {
            String idBonusTable = getBonus(getCurrentStage(), "HomeWalkers");
            BonusTable table = BonusTable.loadFromMap(idBonusTable);
            ArrayList<RewardItem> rewardItems = ServiceLocator.getServerStore().rollBonus(table);
            if (rewardItems != null) ServiceLocator.getMapController().spawnDrops(rewardItems, center);
        }

		HashMap<String, Object> effects = new HashMap<String, Object>();
		effects.put("resource", resource);
		boolean lastWalker;

        // Removes currentWalker, the one chosen in onWalkerSelected; this lowers activeCount and,
        // for type "1", targetCount.
        removeHomeWalker(currentWalker);
		currentWalker = null;

		// A targetCount of 0 after removal means the last target was caught. Example: with 2
		// targets the first catch leaves 1 and sets "bomb"; the second leaves 0, so no "effect"
		// key is set and showEffect draws nothing.
		lastWalker = getTargetWalkerCount() <= 0;
		effects.put("effectImage", "icons/" + ServiceLocator.getUserProfile().getResourceManager().getCertIcon(resource));
		if(!lastWalker) {
			effects.put("effect", "bomb");
		}

		showEffect(center, effects);
		// After the last target all walkers leave with sparkles and a new batch is requested 5 s
		// later; spawnHomeWalkers then spawns nothing if the resource has reached its price count.
		if (lastWalker) {
			clearWalkers(true);
			timerExecutor = new ScheduledThreadPoolExecutor(1);
			timerExecutor.schedule(new Runnable() {
				@Override
				public void run() {
					c.h().f().a(new Runnable() {
						@Override
						public void run() {
							updateWalkers();
						}
					});
				}
			}, 5000, TimeUnit.MILLISECONDS);
		}

		SoundManager.playEffect(R.raw.villain_found);
        int resourceCount = (int) ServiceLocator.getUserProfile().getResourceManager().getAmount(resource);
        int need = getResourceCount(getCurrentStage(), "HomeWalkers");

        // Reaching the price count removes the stage's walkers and hides the hint.
        if (resourceCount >= need) {
            clearWalkers(true);
            hideHintButton();
        }
	}

    /**
     * Returns quietly for a null param or one without "effect"; only "bomb" draws a sparkle, using
     * the effectImage path.
     */
    public void showEffect(d at, Object param) {
        if(param == null) {
            return;
        }

        HashMap<String, Object> params = (HashMap<String, Object>) param;
        String effect = (String) params.get("effect");

        if (effect == null) {
            return;
        }

        String filename = (String) params.get("effectImage");

        if (effect.equals("bomb")) {
            MapEffects.addSparkle(at, filename);
        } else if (effect.equals("flowerEffect")) {
        }
    }

	private void showTutorial()
	{
		// The dialog is built on the UI thread with the event name as title, an OK button and the
		// tutorial image.
		c.h().b().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Resources res = c.h().b().getResources();
				String title = res.getString(R.string.superhero_event_name);
				String okButton = res.getString(R.string.buttonOkText);
				new MessageDialog(title, null, null, null, okButton, null, null, false, null).setImage(R.drawable.comics_tutor);
			}
		});
	}

	/**
	 * Selection needs canAfford(-1L); without it nothing is selected and the not-enough-energy
	 * window shows. The reveal runs after openBadgePeriod seconds.
	 */
	protected void onWalkerSelected(final BarUnit barUnit)
	{
        if (ServiceLocator.getUserProfile().canAfford(-1L)) {
            currentWalker = barUnit;
            SoundManager.playEffect(R.raw.badge_rotate);
            barUnit.flipBadge();

            if (timerExecutor != null) {
                timerExecutor.shutdownNow();
            }

            // A target walker sets busy, which blocks other selections until the reveal callback
            // clears it.
            final boolean withEffect = currentWalker.getType().equals("1");
            if(withEffect) {
                busy = true;
            }

            timerExecutor = new ScheduledThreadPoolExecutor(1);
            timerExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    ServiceLocator.getGameController().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // If currentWalker was cleared meanwhile, for example by
                            // showAllWalkers, the callback does nothing; otherwise a target is
                            // caught, and a plain walker flips back and is deselected.
                            if (currentWalker != null) {
                                if (withEffect) {
                                    busy = false;
                                    onHomeWalkerCaught(barUnit);
                                } else {
                                    currentWalker.flipBadge();
                                    currentWalker = null;
                                }
                            }
                        }
                    });
                }
            }, getOpenBadgePeriod(), TimeUnit.SECONDS);
        } else {
            WindowUtils.showNotEnoughEnergy();
        }
	}

    /**
     * Stored in options and 0 when unset; activeCount includes both home and friend walkers.
     */
    private int getActiveCount() {
        Integer count = (Integer)options.get("activeCount");
        return count == null ? 0 : count;
    }

    private void setActiveCount(int newCount) {
        options.put("activeCount", newCount);
    }

    private int getTargetWalkerCount() {
        Integer count = (Integer)options.get("targetCount");
        return count == null ? 0 : count;
    }

    /**
     * Becomes 1 after the first home walker catch, switching later catches to bonus rolls.
     */
    private int getClickCount() {
        Integer count = (Integer)options.get("onHomeWalkersClick");
        return count == null ? 0 : count;
    }

	private void setTargetWalkerCount(int newCount) {
        options.put("targetCount", newCount);
	}

    /**
     * Spawns friend walkers only when the stage has them and the visited player is a friend.
     * Within a session of friendVisitorPeriod from its start, each newly visited friend advances
     * lastIdx, while an already visited friend or the end of the order list stops further spawns.
     * A new session resets lastIdx to 0, picks a random strategy and starts an empty visited list.
     */
    private void spawnFriendWalkers() {
        if (!hasFriendWalkers(getCurrentStage())) return;
        SocialManager socialService = ServiceLocator.getSocialService();
        String currentFriend = ServiceLocator.getGameController().getCurrentFriend();
        boolean isFriend = (currentFriend != null && socialService.isFriend(currentFriend));
        if (isFriend) {
            int visitingPeriod = (Integer) config.get("friendVisitorPeriod");
            ArrayList<Object> friendOrders = (ArrayList<Object>) config.get("friendOrders");
            HashMap<String, Object> friendVisitorState = getFriendVisitorState();
            int strategyNum;
            int lastIdx = 0;
            ArrayList<String> visitedFriends;
            Double friendVisitorSessionStart = (Double) friendVisitorState.get("friendVisitorSessionStart");
            if ((friendVisitorSessionStart != null) && (friendVisitorSessionStart + visitingPeriod > GameTimer.getCurrentTime())) {
                // The limit is the length of the first order list minus one, applied whichever
                // strategy was chosen.
                lastIdx = (Integer) friendVisitorState.get("lastIdx");
                // Reached max spawns
                if (lastIdx >= ((ArrayList<Object>) friendOrders.get(0)).size()-1) return;
                // Already visited
                visitedFriends = (ArrayList<String>) friendVisitorState.get("visitedFriends");
                if (visitedFriends != null && visitedFriends.contains(currentFriend)) return;
                lastIdx++;
                friendVisitorState.put("lastIdx", lastIdx);
                strategyNum = (Integer) friendVisitorState.get("strategyNum");
            } else {
                friendVisitorState.put("friendVisitorSessionStart", GameTimer.getCurrentTime());
                friendVisitorState.put("lastIdx", lastIdx);
                strategyNum = rnd.nextInt(friendOrders.size());
                friendVisitorState.put("strategyNum", strategyNum);
                visitedFriends = new ArrayList<String>();
                friendVisitorState.put("visitedFriends", visitedFriends);
            }
            visitedFriends.add(currentFriend);
            // Example: orders [["1","2","3"],["2","2","1"]] with strategy 1 give 2 visits to the
            // session's first friend, 2 to the second and 1 to the third; a fourth finds lastIdx 2
            // and spawns nothing.
            ArrayList<Object> strategy = (ArrayList<Object>) friendOrders.get(strategyNum);
            Object visitsNumObj = strategy.get(lastIdx);
            // Order entries are strings, converted with CommonUtils.toInt.
            int visitsNum = CommonUtils.toInt((String)visitsNumObj);
            scheduleFriendVisits(visitsNum);
        }
    }

    /**
     * Creates an empty map and stores it under "superhero" on first use, so the session state
     * written into it lives in the social custom data.
     */
    private HashMap<String, Object> getFriendVisitorState() {
        SocialManager socialService = ServiceLocator.getSocialService();
        HashMap<String, Object> friendVisitorState = (HashMap<String, Object>) socialService.getCustomData().get("superhero");
        if (friendVisitorState == null) {
            friendVisitorState = new HashMap<String, Object>();
            socialService.getCustomData().put("superhero", friendVisitorState);
        }
        return friendVisitorState;
    }

    /**
     * Cancels pending visits from an earlier schedule, then queues visitsNum spawns at 0, 1000,
     * 2000 ms and so on; each one checks canSpawnFriend only when it runs.
     */
    private void scheduleFriendVisits(int visitsNum) {
        if (friendWalkerExecutor != null) {
            try {
                friendWalkerExecutor.shutdownNow();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        friendWalkerExecutor = new ScheduledThreadPoolExecutor(1);
        for (int i=0; i<visitsNum; i++) {
            friendWalkerExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    c.h().f().a(new Runnable() {
                        @Override
                        public void run() {
                            if (canSpawnFriend())
                                spawnFriendWalker();
                        }
                    });
                }
            }, i * 1000, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Uses the stored "currentStage" option and spawns nothing while it is unset. The check is <=,
     * so up to menCount + 1 friend walkers can exist.
     */
    private boolean canSpawnFriend() {
        Integer currentStage = (Integer) options.get("currentStage");
        if (currentStage == null)
            return false;
        HashMap<String, Object> friendWalkersConfig = getFriendWalkersConfig(currentStage);
        int maxSpawnCount = (Integer) friendWalkersConfig.get("menCount");
        return (friendWalkers.size() <= maxSpawnCount);
    }

    /**
     * Needs the pier and a spawn path from it toward the "admin" building; returns without
     * spawning if either is missing or placement fails.
     */
    private void spawnFriendWalker() {
        ObjectList<Building> buildings = ServiceLocator.getMapController().getBuildings();
        BrokenPierBuilding pier = (BrokenPierBuilding) buildings.findById("pier");
        Building target = buildings.findById("admin");
        if (pier == null) {
            return;
        }
        TileSelection path = pier.getSpawnGrid().findSpawnTiles(pier, target, 1);
        if (path == null) return;
        final BarUnit barUnit = new BarUnit(pier.getSpawnGrid(), pier, 4);
        if (!barUnit.placeRandomly() || !barUnit.rollChance(0.1f)) {
            Log.e(getClass().getName(), "could not add walker!");
            return;
        }
        // Reads the stage saved by refreshStage; on the scheduled path canSpawnFriend has already
        // checked that it is set.
        int currentStage = (Integer) options.get("currentStage");
        HashMap<String, Object> friendWalkersConfig = getFriendWalkersConfig(currentStage);
        String badge = (String) friendWalkersConfig.get("badge");
        barUnit.setType("superhero_default");
        barUnit.setIconName(badge);
        barUnit.setPath(path);

        PersonController personController = ServiceLocator.getMapController().getPersonController();
        // Arrival collects the walker; leaving removes it, keeping friendWalkers and activeCount
        // in step.
        barUnit.setListener(new ArrivalListener() {
            @Override
            public void onArrive() {
                onFriendWalkerArrived((BubbleCreature) barUnit);
            }

            @Override
            public void onLeave() {
                SuperheroEvent.this.removeFriendWalker(barUnit);
            }
        });

        personController.addTouristToScene(barUnit);
        setActiveCount(getActiveCount() + 1);
        friendWalkers.add(barUnit);
    }

    private void onFriendWalkerArrived(BubbleCreature barUnit) {
        // Requires canAfford(-1L). It pays out only bonus-table drops, removes the walker with a
        // sparkle, and clears all friend walkers once the held friend resource reaches its price
        // count.
        if (ServiceLocator.getUserProfile().canAfford(-1L)) {
            String resource = getResource(getCurrentStage(), "FriendWalkers");

            String idBonusTable = getBonus(getCurrentStage(), "FriendWalkers");
            BonusTable table = BonusTable.loadFromMap(idBonusTable);
            ArrayList<RewardItem> rewardItems = ServiceLocator.getServerStore().rollBonus(table);
            if (rewardItems != null) {
                d pos = barUnit.getPosition();
                f size = barUnit.getSprite().getContentSize();
                d center = d.c(pos.a + size.a / 2, pos.b + size.b / 2);
                ServiceLocator.getMapController().spawnDrops(rewardItems, center);
            }

            HashMap<String, Object> effects = new HashMap<String, Object>();
            effects.put("resource", resource);

            SoundManager.playEffect(R.raw.olympic_sound);
            removeFriendWalker(barUnit);

            effects.put("effectImage", "icons/" + ServiceLocator.getUserProfile().getResourceManager().getCertIcon(resource));
            effects.put("effect", "bomb");

            showEffect(barUnit.getPosition(), effects);

            int resourceCount = (int) ServiceLocator.getUserProfile().getResourceManager().getAmount(resource);
            int need = getResourceCount(getCurrentStage(), "FriendWalkers");

            if (resourceCount >= need) {
                clearWalkers(true);
            }
        } else {
            WindowUtils.showNotEnoughEnergy();
        }
    }

    /**
     * Releases the unit and drops it from the list and counters, lowering targetCount only for
     * type "1", before removing it from the scene.
     */
    private void removeHomeWalker(BubbleCreature walker) {
        walker.release();
        homeWalkers.remove(walker);
        setActiveCount(getActiveCount() - 1);
        if (walker.getType().equals("1")) {
            setTargetWalkerCount(getTargetWalkerCount() - 1);
        }
        ServiceLocator.getMapController().getPersonController().removeTouristFromScene(walker);
    }

    private void removeFriendWalker(BubbleCreature walker) {
        // The icon is cleared before release.
        walker.setIconName((String) null);
        walker.release();
        friendWalkers.remove(walker);
        setActiveCount(getActiveCount() - 1);
        ServiceLocator.getMapController().getPersonController().removeTouristFromScene(walker);
    }

    /**
     * The first condition holds the current stage; each one after it mirrors a price entry, for
     * example {type: resource, subtype: the resource, required: 10, current: 3}.
     */
    public ArrayList<HashMap<String, Object>> buildConditionList() {
        ArrayList<HashMap<String, Object>> conditions = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> cond = new HashMap<String, Object>();

        int curStage = getCurrentStage();
        cond.put("stage", curStage);
        conditions.add(cond);

        ArrayList<HashMap<String, Object>> price = (ArrayList<HashMap<String, Object>>) config.get("price");
        ResourceManager rsm = ServiceLocator.getUserProfile().getResourceManager();
        for (HashMap<String, Object> rc : price) {
            HashMap<String, Object> newcond = new HashMap<String, Object>();
            String resource = (String)rc.get("resource");
            newcond.put("type", "resource");
            newcond.put("subtype", resource);
            newcond.put("required", rc.get("count"));
            newcond.put("current", rsm.getAmount(resource));
            conditions.add(newcond);
        }

        return conditions;
    }
}
