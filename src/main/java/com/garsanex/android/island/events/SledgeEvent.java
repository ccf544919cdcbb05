/*
 * Runs a holiday event that spawns visitors through the person controller and asks the player to
 * build and empty a sledge building. setStatus(0) registers event-bus listeners and calls
 * initialize, which resets the counters, makes this object the person controller's listener and
 * starts a spawning round. A round queues one delayed task per missing visitor on a single-thread
 * executor, and each task asks the person controller to spawn a visitor with a condition callback.
 * That callback decides on arrival whether the visitor is ignored (with a dialog) or accepted, in
 * which case it starts the next round. setStatus(1) or setStatus(2) removes the map listener and
 * calls finish, which clears the visitors and stops both executors.
 */
package com.garsanex.android.island.events;

import android.content.res.Resources;

import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.building.SledgePresentController;
import com.garsanex.android.island.building2.BubbleCreature;
import com.garsanex.android.island.building2.PersonController;
import com.garsanex.android.island.dialogs.HolidayProgressWindow3;
import com.garsanex.android.island.services.GameController;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.services.SettingsReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

/**
 * Implementing PersonController.ControllerListener lets registerListener hand this object to the
 * person controller, and getConditions reports three resource counts.
 */
public class SledgeEvent extends BaseEvent implements PersonController.ControllerListener, ConditionalEventHandler {

    private static Random random = new Random();

    /**
     * The "sledge" entry of the GameConfig events, loaded once at class initialization; every
     * static field below is read from it.
     */
    public static HashMap<String, Object> config;
    public static String targetResource;

    public static int presentPriceFirst;
    public static int presentPriceSecond;
    public static int presentPriceThird;
    public static int[] presentPrices = new int[3];
    public static int resetPeriod;
    public static HashMap<String, Object> effects;

    public static ArrayList<String> presentBonuses;
    private EventListener mapLoadedListener;

    private EventListener boatArrivedListener;

    private EventListener islandLoadingListener;

    private ScheduledThreadPoolExecutor executor;
    /**
     * Replaced on every scheduleWalkers call after the old one is shut down, so at most one batch
     * of spawn tasks is pending.
     */
    private ScheduledThreadPoolExecutor spawnExecutor;

    @Override
    public Object getConditions() {
        return getPresentItems();
    }

    static {
        // A missing entry or key, a non-Integer value, or a "presentPrice" list shorter than three
        // throws an exception during class initialization.
        config = (HashMap<String, Object>)GameConfig.getEvents().get("sledge");
        targetResource = (String)config.get("targetResource");
        presentPriceFirst = (Integer)((ArrayList<Integer>)config.get("presentPrice")).get(0);
        presentPriceSecond = (Integer)((ArrayList<Integer>)config.get("presentPrice")).get(1);
        presentPriceThird = (Integer)((ArrayList<Integer>)config.get("presentPrice")).get(2);

        presentPrices[0] = presentPriceFirst;
        presentPrices[1] = presentPriceSecond;
        presentPrices[2] = presentPriceThird;

        resetPeriod = (Integer)config.get("resetPeriod");
        effects = (HashMap<String, Object>)config.get("effects");
        presentBonuses = (ArrayList<String>)config.get("presentBonuses");

        SoundManager.loadEffect(R.raw.snowman);
        SoundManager.loadEffect(R.raw.gift_open);
    }

    public SledgeEvent(int index, HashMap<String, Object> dict)
    {
        super(index, dict);
    }

    @Override
    public String ignoreEvent()
    {
        return "events/icon_sledge_event.png";
    }

    @Override
    public void refresh() {
        if(ServiceLocator.getItemRepository().getItem("sledge") != null) {
            // The current time divided by 1000 is in seconds. For example, an end time 3600 s
            // ahead opens the window with 3600, and an end time already past gives a negative
            // value.
            long secondsRemaining = ServiceLocator.getItemRepository().getItem("sledge").getEndTime() - System.currentTimeMillis()/1000;
            HolidayProgressWindow3.open(secondsRemaining, "sledge");
        }
    }

    @Override
    public String getName2()
    {
        return "sledge";
    }

    private void initialize()
    {
        // Can run again on each NotifyMapLoaded at tick 0; each run restarts spawning through a
        // fresh executor.
        ServiceLocator.getGameController().setHealth(2);
        setActiveCount(0);
        setTargetCount(0);

        registerListener();

        checkSpawning();
    }

    private void finish()
    {
        PersonController personController = ServiceLocator.getMapController().getPersonController();
        // Pending spawns are discarded by shutdownNow, and shutdown exceptions are swallowed so
        // that setCoins still runs.
        personController.clearVisitors();
        personController.setListener(null);

        if(executor != null) {
            try{
                executor.shutdownNow();
            }catch  (Exception ignored){

            }
        }
        if(spawnExecutor != null) {
            try{
                spawnExecutor.shutdownNow();
            }catch  (Exception ignored){

            }
        }

        ServiceLocator.getGameController().setCoins(2);
    }

    @Override
    public void setStatus(int state)
    {
        // State 0 wires up the listeners and initializes. States 1 and 2 tear the event down, and
        // any other value is ignored.
        if (state == 0)
        {
            mapLoadedListener = new EventListener("NotifyMapLoaded") {
                @Override
                public void onEvent(Object sender, Object args) {
                    if(ServiceLocator.getGameController().getTick() == 0) {
                        initialize();
                    }
                }
            };
            EventBus.getInstance().addListener(mapLoadedListener);

            boatArrivedListener = new EventListener("NotifyBoatArrived") {
                @Override
                public void onEvent(Object sender, Object args) {
                    // Reacts to a boat arrival only while the game controller is dirty.
                    if(ServiceLocator.getGameController().isDirty()) {
                        checkSpawning();
                    }
                }
            };
            EventBus.getInstance().addListener(boatArrivedListener);

            islandLoadingListener = new EventListener("NotifyIslandLoading") {
                @Override
                public void onEvent(Object sender, Object args) {
                    // Stops queued spawn tasks when another island begins loading.
                    try{
                        if(spawnExecutor != null) {
                            spawnExecutor.shutdownNow();
                        }
                        if(executor != null) {
                            executor.shutdownNow();
                        }
                    }catch  (Exception ignored){

                    }
                }
            };
            EventBus.getInstance().addListener(islandLoadingListener);

            initialize();
        } else if (state == 1 || state == 2) {
            // After removal, later map loads no longer re-initialize the event.
            EventBus.getInstance().removeListener(mapLoadedListener);
            finish();
        }
    }

    private void showStateDialog(final int state)
    {
        org.cocos2d.h.c.h().b().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Resources res = org.cocos2d.h.c.h().b().getResources();

                // For a state outside 0 to 2, these placeholders stay and the dialog shows them as
                // text.
                String title = "null";
                String message = "null";
                String button1 = "null";
                MessageDialog.Callback callback1 = null;

                if(state == 0) {
                    title = res.getString(R.string.sledge_build_buildig_title);
                    message = res.getString(R.string.sledge_event_build_building_text);
                    button1 = res.getString(R.string.buttonBuildText);
                    // Only the state 0 dialog has a button action, which starts placement of
                    // sledge_building.
                    MessageDialog.Callback callback = new MessageDialog.Callback() {
                        @Override
                        public void onClick() {
                            placeBuilding("sledge_building");
                        }
                    };
                    callback1 = callback;
                } else if(state == 1) {
                    title = res.getString(R.string.sledge_event_take_present_title);
                    message = res.getString(R.string.sledge_event_take_present_text);
                    button1 = res.getString(R.string.sledge_event_take_present_button);
                } else if(state == 2) {
                    title = res.getString(R.string.sledge_event_sledge_overflow_title);
                    message = res.getString(R.string.sledge_event_sledge_overflow_text);
                    button1 = res.getString(R.string.buttonOkText);
                }

                // Every state shows a dialog. The work is posted through runOnUiThread because the
                // condition callback can call this method.
                MessageDialog.show(title, message, button1, callback1, null, null);
            }
        });
    }

    private void setActiveCount(int n)
    {
        options.put("activeCount", n);
    }


    private void setTargetCount(int n)
    {
        options.put("targetCount", n);
    }

    private void placeBuilding(final String buildingId)
    {
        // Outside tick 0, an alert replaces the placement.
        if(ServiceLocator.getGameController().getTick() != 0) {
            Resources res = org.cocos2d.h.c.h().b().getResources();
            MessageDialog.show(res.getString(R.string.sledge_2nd_part_alert_title),
                               res.getString(R.string.sledge_2nd_part_alert_text),
                               res.getString(R.string.buttonOkText), null);
            return;
        }

        org.cocos2d.opengl.g.a().a(new org.cocos2d.opengl.g.a_2() {
            @Override
            public void a(GL10 gl)
            {
                // Validation runs inside the deferred callback. Only when the building can be
                // placed do the click sound, the window-hiding events and ActionPlaceBuilding
                // follow, in that order.
                if(ServiceLocator.getMapController().getBuildingValidator().canPlace(buildingId)) {
                    SoundManager.playEffect(R.raw.mouse_click);
                    EventBus.getInstance().notifyListeners("ActionHideShop", null, null);
                    EventBus.getInstance().notifyListeners("ActionValentineWindowHide", null, null);
                    EventBus.getInstance().notifyListeners("ActionPlaceBuilding", null, buildingId);
                }
            }
        });
    }

    private void checkSpawning()
    {
        // A dirty controller starts no round.
        if(!ServiceLocator.getGameController().isDirty()) {
            scheduleSpawning();
        }
    }

    private boolean canSpawnMonster()
    {
        ArrayList<BubbleCreature> walkers = ServiceLocator.getMapController().getPersonController().getWalkers();
        int maxCount = (Integer)config.get("totalMonsterCount");
        int count = walkers.size();

        ResourceManager rm = ServiceLocator.getUserProfile().getResourceManager();
        rm.getResourceCount("xmas_letter");

        // Uses <=, so with totalMonsterCount 5 and exactly 5 walkers this still returns true.
        return count <= maxCount;
    }

    private void scheduleWalkers(int remainingWalkersCount)
    {
        if(spawnExecutor != null) {
            try{
                spawnExecutor.shutdownNow();
            }catch  (Exception ex){
                ex.printStackTrace();
            }
        }
        spawnExecutor  = new ScheduledThreadPoolExecutor(1);

        // Task i fires after i seconds, for example at 0 s, 1 s and 2 s for a count of 3. A count
        // of zero or less schedules nothing.
        for (int i = 0; i < remainingWalkersCount; i++ ) {
            spawnExecutor.schedule(new Runnable() {
                                        @Override
                                        public void run() {
                                            // If the controller became dirty or the tick changed,
                                            // the executor is shut down and the rest of the round
                                            // is dropped.
                                            if (!ServiceLocator.getGameController().isDirty() && ServiceLocator.getGameController().getTick() == 0) {
                                                org.cocos2d.h.c.h().f().a(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        SettingsReader settings = ServiceLocator.getSettingsReader();
                                                        PersonController personController = ServiceLocator.getMapController().getPersonController();

                                                        if (canSpawnMonster()) {
                                                            GameController gameController = ServiceLocator.getGameController();
                                                            if (!gameController.isDirty() && !gameController.isOnline()) {
                                                                // The visitor set comes from the "monsters" setting
                                                                // rather than from the event config.
                                                                HashMap<String, Object> visitors = (HashMap<String, Object>) settings.getSetting("monsters");
                                                                String visitorName = randomDefaultName(visitors);
                                                                // The person controller runs this check for the
                                                                // spawned visitor; returning true means the visitor
                                                                // is ignored.
                                                                personController.spawnVisitorWithCallback("sledge", visitorName, null, new PersonController.ConditionCallback() {
                                                                    @Override
                                                                    public boolean check() {
                                                                        boolean ignore = false;
                                                                        // The two checks are separate ifs. A missing
                                                                        // sledge_building queues the build dialog, and a
                                                                        // building whose present state is 1 queues the
                                                                        // present dialog.
                                                                        if (ServiceLocator.getMapController().getBuildingCount("sledge_building") == 0) {
                                                                            ignore = true;
                                                                            showStateDialog(0);
                                                                        }
                                                                        if(ServiceLocator.getMapController().getBuildings().findById("sledge_building") != null &&
                                                                                    ((SledgePresentController) ServiceLocator.getMapController().getBuildings().findById("sledge_building")).getPresentState() == 1)
                                                                        {
                                                                                ignore = true;
                                                                                showStateDialog(1);
                                                                        }
                                                                        if (!ignore) {
                                                                            // An accepted visitor starts a new round. That round
                                                                            // cancels any pending tasks and schedules the cap
                                                                            // minus the current walkers, for example 0 tasks
                                                                            // when 5 of 5 are walking.
                                                                            checkSpawning();
                                                                            SoundManager.playEffect(R.raw.upgrade);
                                                                        }


                                                                        return ignore;
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    }
                                                });
                                            }
                                            else {
                                                try{
                                                    spawnExecutor.shutdownNow();
                                                }catch  (Exception ex){

                                                }
                                            }
                                        }
                                    }
            ,
                    i*1000, TimeUnit.MILLISECONDS);
        }
    }

    private void scheduleSpawning()
    {
        if(ServiceLocator.getGameController().getTick() == 0) {
            PersonController personController = ServiceLocator.getMapController().getPersonController();
            int totalCount = (Integer)config.get("totalMonsterCount");
            int walkersCount = personController.getWalkers().size();
            // For example, a cap of 6 with 2 walkers schedules 4 tasks; nothing happens at a
            // nonzero tick.
            scheduleWalkers(totalCount - walkersCount);
        }
    }

    private static String randomDefaultName(HashMap<String, Object> visitors)
    {
        // Returns one of default0 to default4 with equal chance.
        return String.format("default%d", random.nextInt(5));
    }

    private void registerListener()
    {
        // Replaces any earlier listener; finish clears it.
        ServiceLocator.getMapController().getPersonController().setListener(this);
    }

    public ArrayList<HashMap<String, Object>> getPresentItems()
    {
        // Builds a fresh list of three maps in the fixed order letter, snowflake, paper angel.
        // Each map has type "resource", the name as subtype and the current count.
        ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();

        ArrayList<String> resources = new ArrayList<String>();
        resources.add("xmas_letter");
        resources.add("xmas_snowflake");
        resources.add("xmas_paper_angel");

        ResourceManager rm = ServiceLocator.getUserProfile().getResourceManager();
        for(String resource : resources){
            HashMap<String, Object> item = new HashMap<String, Object>();
            item.put("type", "resource");
            item.put("subtype", resource);
            item.put("current", rm.getResourceCount(resource));
            items.add(item);
        }

        return items;
    }
}
