/*
 * Runs a holiday event in which visitor creatures walk from the pier building to the admin
 * building, and serving one on arrival costs energy and records an achievement count. setStatus(0)
 * registers event-bus listeners and calls initialize, which resets the counters, makes this object
 * the person controller's listener and starts a spawning round. A round queues one delayed task
 * per missing walker on a single-thread executor, and each task hands the spawn to spawnWalker.
 * Spawned walkers are tracked in the walkers list, and when that list empties onWalkerGone starts
 * a new round. setStatus(1) or setStatus(2) removes the map listener and calls finish, which
 * clears the visitors and stops both executors.
 */
package com.garsanex.android.island.events;

import android.content.res.Resources;
import android.util.Log;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.IslandUtils;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.ObjectList;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.ScreenConstants;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.TileSelection;
import com.garsanex.android.island.building.BrokenPierBuilding;
import com.garsanex.android.island.building.SledgePresent;
import com.garsanex.android.island.building2.ArrivalListener;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.building2.BubbleCreature;
import com.garsanex.android.island.building2.PersonController;
import com.garsanex.android.island.dialogs.BuildingInfoWindow;
import com.garsanex.android.island.dialogs.WindowUtils;
import com.garsanex.android.island.services.GameController;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.dialogs.HolidayProgressWindow3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

/**
 * Implementing PersonController.ControllerListener lets registerListener hand this object to the
 * person controller, and getConditions (from ConditionalEventHandler) reports three resource
 * counts.
 */
public class Sledge13Event extends BaseEvent  implements PersonController.ControllerListener, ConditionalEventHandler {

    /**
     * A single static generator used only by randomDefaultName, so every instance draws from the
     * same sequence.
     */
    private static Random random = new Random();

    /**
     * The "sledge13" entry of the GameConfig events, loaded once when the class initializes; each
     * static field below is read from it.
     */
    public static HashMap<String, Object> config;
    public static String targetResource;

    public static int presentPriceFirst;
    public static int presentPriceSecond;
    public static int presentPriceThird;
    /**
     * Holds the three present prices in order first, second, third; serveWalker compares only
     * against presentPriceThird.
     */
    public static int[] presentPrices = new int[3];
    public static int resetPeriod;
    public static HashMap<String, Object> effects;

    public static ArrayList<String> presentBonuses;
    /**
     * Kept so that setStatus can remove this listener when the event ends.
     */
    private EventListener mapLoadedListener;

    private EventListener islandLoadingListener;

    private ScheduledThreadPoolExecutor executor;
    /**
     * Replaced on every scheduleWalkers call after the previous one is shut down, so at most one
     * batch of pending spawn tasks is live at a time.
     */
    private ScheduledThreadPoolExecutor spawnExecutor;

    /**
     * Image shown in each walker's bubble until the walker is served.
     */
    private String badgeIcon = "badge_xmas_letter.png";

    @Override
    public Object getConditions() {
        // Builds a fresh list on each call, so callers always see the current resource counts.
        return getItems2();
    }

    static {
        // The casts assume the config entry exists and has these keys with these types: a missing
        // entry or a null Integer throws a NullPointerException, and a "presentPrice" list with
        // fewer than three entries throws IndexOutOfBoundsException, either of which fails class
        // initialization.
        config = (HashMap<String, Object>)GameConfig.getEvents().get("sledge13");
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

        // Preloads the two sound effects once at class load.
        SoundManager.loadEffect(R.raw.snowman);
        SoundManager.loadEffect(R.raw.gift_open);
    }

    public Sledge13Event(int index, HashMap<String, Object> dict)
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
        if(ServiceLocator.getItemRepository().getItem("sledge13") != null) {
            // Dividing currentTimeMillis by 1000 gives the current time in whole seconds, so the
            // difference is the number of seconds left, assuming getEndTime is also in seconds.
            // For example, an end time 3600 s ahead opens the window with 3600, and an end time
            // already past passes a negative value.
            long secondsRemaining = ServiceLocator.getItemRepository().getItem("sledge13").getEndTime() - System.currentTimeMillis()/1000;
            HolidayProgressWindow3.open(secondsRemaining, "sledge13");
        }
    }

    @Override
    public String getName2()
    {
        return "sledge13";
    }

    private void initialize()
    {
        // Called both on activation and on each NotifyMapLoaded while tick is 0, so it can run
        // several times. This is harmless because each spawning round replaces the previous
        // executor.
        ServiceLocator.getGameController().setHealth(2);
        setActiveCount(0);
        setTargetCount(0);

        registerListener();

        // Starts spawning only if the game controller is not dirty; see checkSpawning.
        checkSpawning();
    }

    private void finish()
    {
        PersonController personController = ServiceLocator.getMapController().getPersonController();
        // Clears all visitors and detaches this listener before stopping the executors.
        // shutdownNow discards pending spawn tasks, and any exception it throws is swallowed so
        // that teardown always reaches setCoins.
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
        // any other value does nothing.
        if (state == 0)
        {
            mapLoadedListener = new EventListener("NotifyMapLoaded") {
                @Override
                public void onEvent(Object sender, Object args) {
                    // Re-initializes after a map load only when tick is 0; at any other tick,
                    // spawning stays off for that map.
                    if(ServiceLocator.getGameController().getTick() == 0) {
                        initialize();
                    }
                }
            };
            EventBus.getInstance().addListener(mapLoadedListener);


            islandLoadingListener = new EventListener("NotifyIslandLoading") {
                @Override
                public void onEvent(Object sender, Object args) {
                    // Stops queued spawn tasks as soon as another island starts loading, so no
                    // task fires against the map being replaced.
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
        // The dialog work is posted through runOnUiThread because showStateDialog is reached from
        // walker arrival callbacks. State 0 shows no message and goes straight to placeBuilding.
        // States 1 and 2 show a single-button dialog. Any other state shows nothing.
        org.cocos2d.h.c.h().b().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Resources res = org.cocos2d.h.c.h().b().getResources();

                String title;
                String message;
                String button1;
                final MessageDialog.Callback callback1;
                // Always null, so the state 1 and state 2 dialogs simply close when the button is
                // pressed.
                callback1 = null;



                if(state == 0) {

                        placeBuilding("sledge_building_13");

                } else if(state == 1) {
                    title = res.getString(R.string.sledge_event_take_present_title);
                    message = res.getString(R.string.sledge_event_take_present_text);
                    button1 = res.getString(R.string.sledge_event_take_present_button);
                    MessageDialog.show(title, message, button1, callback1, null, null);
                } else if(state == 2) {
                    title = res.getString(R.string.sledge_event_sledge_overflow_title);
                    message = res.getString(R.string.sledge_event_sledge_overflow_text);
                    button1 = res.getString(R.string.buttonOkText);
                    MessageDialog.show(title, message, button1, callback1, null, null);
                }


            }
        });
    }

    private void setActiveCount(int n)
    {
        // Stored in the inherited options map, where initialize resets it to 0.
        options.put("activeCount", n);
    }


    private void setTargetCount(int n)
    {
        options.put("targetCount", n);
    }

    private void placeBuilding(final String buildingId)
    {
        // When tick is not 0, an alert is shown and no placement starts.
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
                // Validation and the info window are deferred into this callback. The window is
                // always for sledge_building_13, while the validator and the placement event use
                // buildingId; the only caller passes that same id.
                if(ServiceLocator.getMapController().getBuildingValidator().canPlace(buildingId)) {

                    BuildingInfoWindow.show(  "sledge_building_13",
                                            false,
                                            null,
                                            null,
                                            null,
                                            false,
                                            true,
                                            false,
                                            null,
                                            new BuildingInfoWindow.ActionCallback(){

                                                @Override
                                                public void perform() {
                                                    SoundManager.playEffect(R.raw.mouse_click);
                                                    // Closes the shop and the Valentine window before
                                                    // posting ActionPlaceBuilding with the id as its
                                                    // argument.
                                                    EventBus.getInstance().notifyListeners("ActionHideShop", null, null);
                                                    EventBus.getInstance().notifyListeners("ActionValentineWindowHide", null, null);
                                                    EventBus.getInstance().notifyListeners("ActionPlaceBuilding", null, buildingId);
                                                }
                                            },
                                            null, null);

                }
            }
        });
    }

    private void checkSpawning()
    {
        // A dirty controller starts no round. This applies both at initialize and after the last
        // walker leaves through onWalkerGone.
        if(!ServiceLocator.getGameController().isDirty()) {
            scheduleSpawning();
        }
    }

    private boolean canSpawnMonster()
    {
        // Counts the person controller's walkers, not this class's walkers list.
        ArrayList<BubbleCreature> walkers = ServiceLocator.getMapController().getPersonController().getWalkers();
        int maxCount = (Integer)config.get("totalMonsterCount");
        int count = walkers.size();

        ResourceManager rm = ServiceLocator.getUserProfile().getResourceManager();
        rm.getResourceCount("xmas_letter");

        // Uses <=, so spawning is still allowed when the count equals the cap. For example, with
        // totalMonsterCount 5 and 5 walkers it returns true.
        return count <= maxCount;
    }

    private void scheduleWalkers(int remainingWalkersCount)
    {
        // Cancels any pending tasks from the previous round before creating a fresh single-thread
        // executor.
        if(spawnExecutor != null) {
            try{
                spawnExecutor.shutdownNow();
            }catch  (Exception ex){
                ex.printStackTrace();
            }
        }
        spawnExecutor  = new ScheduledThreadPoolExecutor(1);

        // Task i fires after i seconds. For example, a count of 3 fires at 0 s, 1 s and 2 s. A
        // count of zero or less schedules nothing but still replaces the executor.
        for (int i = 0; i < remainingWalkersCount; i++ ) {
            spawnExecutor.schedule(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Each task re-checks dirty and tick when it fires. If
                                            // either has changed, the whole executor is shut down
                                            // so the remaining tasks of the round are dropped.
                                            // Otherwise, the spawn is handed to the runner below
                                            // rather than run on the executor thread.
                                            if (!ServiceLocator.getGameController().isDirty() && ServiceLocator.getGameController().getTick() == 0) {
                                                org.cocos2d.h.c.h().f().a(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // The cap is checked again at spawn time, and a
                                                        // walker is spawned only when the controller is also
                                                        // not dirty and not online.
                                                        if (canSpawnMonster()) {
                                                            GameController gameController = ServiceLocator.getGameController();
                                                            if (!gameController.isDirty() && !gameController.isOnline()) {
                                                                spawnWalker();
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
        // Requests the gap between the cap and the current walker count. For example,
        // totalMonsterCount 6 with 2 walkers schedules 4 tasks, and nothing is requested at a
        // nonzero tick.
        if(ServiceLocator.getGameController().getTick() == 0) {
            PersonController personController = ServiceLocator.getMapController().getPersonController();
            int totalCount = (Integer)config.get("totalMonsterCount");
            int walkersCount = personController.getWalkers().size();
            scheduleWalkers(totalCount - walkersCount);
        }
    }

    // ====== VISITORS ===========

    private HashMap<String, Object> getVisitors()
    {
        // The "visitors" config map, keyed by visitor name.
        return (HashMap<String, Object>)config.get("visitors");
    }

    private HashMap<String, Object> getVisitor(String name)
    {
        // Returns null for an unknown name. spawnWalker reads from the result directly, so each
        // name randomDefaultName can produce must exist in the config.
        return (HashMap<String, Object>)getVisitors().get(name);
    }

    private int getVisitorModel(HashMap<String, Object> visitor)
    {
        // The model number comes from the visitor's "model" entry and is passed to the
        // BubbleCreature constructor.
        return CommonUtils.toInt(visitor.get("model"));
    }


    private static String randomDefaultName()
    {
        // Returns one of default0 to default4 with equal chance.
        return String.format("default%d", random.nextInt(5));
    }

    // Sends a visitor walking from the pier to the admin building.
    private void spawnWalker() {
        ObjectList<Building> buildings = ServiceLocator.getMapController().getBuildings();

        // Whatever has the id "pier" must be a BrokenPierBuilding, or the cast throws
        // ClassCastException. When no pier exists, nothing is spawned.
        BrokenPierBuilding startBuilding = (BrokenPierBuilding) buildings.findById("pier");
        Building finishBuilding = buildings.findById("admin");

        final PersonController personController = ServiceLocator.getMapController().getPersonController();

        if(startBuilding != null) {
            String visitorName = randomDefaultName();
            final HashMap<String, Object> visitor = getVisitor(visitorName);
            ArrayList<Double> chances = (ArrayList<Double>) visitor.get("instances");
            // Picks a weighted instance index from the visitor's "instances" list; the index ends
            // up in the bubble text.
            final int id = IslandUtils.pickWeightedIndex(chances);
            int model = getVisitorModel(visitor);

            final BubbleCreature bubble = new BubbleCreature(startBuilding.getMap(), ScreenConstants.MEDIUM_SIZE, false, model);
            TileSelection path = startBuilding.getMap().findPath(startBuilding, finishBuilding, 1);
            // When no path is found, the walker is dropped without a log entry.
            if(path != null) {

                bubble.setPath(path);
                // Only a bubble whose first update returns true gets its badge and listener and is
                // registered; otherwise an error is logged and the bubble is discarded.
                if(bubble.update(0.1f)){
                    bubble.setBubbleImage(badgeIcon);
                    // Produces text such as "sledge13_default2_1". On service, the text is split
                    // on "_" and the first part, "sledge13", forms the achievement key
                    // "count_sledge13_men_clicked".
                    bubble.setText("sledge13_"+visitorName+"_"+String.valueOf(id));
                    bubble.setListener(new ArrivalListener() {
                        @Override
                        public void onArrive() {
                            serveWalker(bubble, visitor);
                        }

                        @Override
                        public void onLeave() {
                            // A walker that leaves without being served is dropped from both
                            // lists, and a new round may start if it was the last one.
                            walkers.remove(bubble);
                            personController.removeSpawned(bubble);
                            onWalkerGone();
                        }
                    } );

                    personController.addVisitor(bubble);

                    // This list is what onWalkerGone checks; canSpawnMonster uses the person
                    // controller's own list instead.
                    walkers.add(bubble);

                } else {
                    Log.e(getClass().getName(), "could not add walker!");
                }
            }
        }
    }

    // ====== Walkers =====================================
    private ArrayList<BubbleCreature> walkers = new ArrayList<BubbleCreature>();

    /**
     * Checks run in order. With no sledge_building_13, the player is sent to placement (state 0).
     * If the building exists and its present state is 1, the present dialog opens (state 1). If
     * targetResource has reached presentPriceThird, the overflow dialog opens (state 2). Any of
     * these leaves the walker unserved. The returned flag is not read by the arrival listener.
     */
    private boolean serveWalker(final BubbleCreature bubble, HashMap<String, Object> visitor) {

        boolean ignore = false;

        if(ServiceLocator.getMapController().getBuildingCount("sledge_building_13") == 0) {
            showStateDialog(0);
            ignore = true;
        } else if (ServiceLocator.getMapController().getBuildings().findById("sledge_building_13") != null &&
                ((SledgePresent) ServiceLocator.getMapController().getBuildings().findById("sledge_building_13")).getPresentState() == 1) {
            showStateDialog(1);
            ignore = true;
        } else {

            ResourceManager rm = ServiceLocator.getUserProfile().getResourceManager();
            int current = rm.getResourceCount(targetResource);
            // For example, with presentPriceThird at 300, holding 300 of the target resource
            // triggers the overflow dialog, while 299 lets the walker be served.
            if(current >= presentPriceThird){
                showStateDialog(2);
                ignore = true;
            }

        }

        if (!ignore) {
            SoundManager.playEffect(R.raw.upgrade);

            int energy = CommonUtils.toInt(visitor.get("energy"));
            if (ServiceLocator.getGameController().isDirty()) {
                // Serving is free while the controller is dirty.
                energy = 0;
            }
            // check if we have energy to serve

            if (ServiceLocator.getUserProfile().changeEnergy(-energy)) {
                // The cleanup runs inside the action passed to runAction: it clears the badge,
                // removes the visitor, counts the achievement, drops the walker from the list and
                // may start a new round.
                ServiceLocator.getMapController().getPersonController().runAction(bubble, org.cocos2d.a.c.d.a( new org.cocos2d.a.a_2(){
                    @Override
                    public void a() {
                        bubble.setBubbleImage((String) null);
                        ServiceLocator.getMapController().getPersonController().removeVisitor(bubble);

                        String[] parserBF = bubble.getText().split("_");
                        String sku = parserBF[0];
                        AchievementManager.getInstance().addCount(1L, "count_" +  sku + "_men_clicked");

                        walkers.remove(bubble);
                        onWalkerGone();
                    }
                }));
            } else {
                WindowUtils.showNeedEnergyWindow();
            }
        }

        return ignore;
    }

    public void onWalkerGone() {
        // A new round starts only when the list becomes empty. For example, with three walkers the
        // first two departures do nothing and the third calls checkSpawning.
        if (walkers.size() == 0) {
            checkSpawning();
        }
    }



    private void registerListener()
    {
        // Replaces any earlier listener on the person controller; finish sets it back to null.
        ServiceLocator.getMapController().getPersonController().setListener(this);
    }


    public ArrayList<HashMap<String, Object>> getItems2()
    {
        // Returns one map per resource in the fixed order letter, snowflake, paper angel. Each map
        // has type "resource", the resource name as subtype and the current count.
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
