/*
 * Runs a birthday-basket event on the home island (map index 0), keeping event-tagged visitors on
 * the map and reacting when they are clicked. Setting an active status registers five notification
 * observers and calls start(), which resets counters, raises special flag 2 and fills the map with
 * visitors. Visitors are spawned one at a time on a single-thread scheduled executor, then added
 * on the OpenGL thread. Clicking a visitor or losing the last but one visitor calls
 * onAllDestroyed(), which refills the map through checkMonsters(). Completing, expiring or
 * removing the event unregisters the observers and calls stop().
 */
package com.garsanex.android.island.network;

import android.content.res.Resources;
import android.util.Log;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.common.TimeSource;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.buildings.BirthdayBasket15;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.map.MapTouchStaff;
import com.garsanex.android.island.map.PersonController;
import com.garsanex.android.island.services.ConfigService;
import com.garsanex.android.island.services.GameService;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.InfoWindow;
import com.garsanex.android.island.ui.Thanksgiving14Window;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.opengl.GLResourceHelper;
import org.cocos2d.types.CGPoint;

/**
 * Acts both as the event handler and as the person controller's visitor delegate, so the
 * controller calls onAllDestroyed() on this instance once setupMonsterDelegate() has run.
 */
public class BirthdayBasketEventHandler extends EventHandler implements EventHandlerInterfaceEx,
        PersonController.VisitorDelegate
{
    /**
     * Alert kinds passed to showAlert(); each one selects a title, a text and a button label.
     */
    private final static int BUILD_BUILDING_FIRST = 0;
    private final static int TAKE_PRESENT_FIRST = 1;
    private final static int BASKET_OVERFLOW = 2;
    /**
     * One generator shared by all instances; it is used only to pick a visitor model.
     */
    private static Random mRandom = new Random();

    public static final String sEventType = "birthdayBasket";
    public static final String sBuilding = "dr15_basket";
    public static final String sRewardBuilding = "birthday_cake_final";

    /**
     * The static fields from here down are read once, at class initialisation, from the event
     * description stored under sEventType; if that entry or any key below is missing or of another
     * type, loading the class fails.
     */
    public static HashMap <String, Object> sEventDesc = (HashMap<String, Object>) StaticInfo.events().get(sEventType);
    public static String mResourceName = (String) sEventDesc.get("targetResource");
    /**
     * presentPrice must hold at least four integers; entries 0 to 3 become the four counts below
     * in the same order.
     */
    public static int mFirstCount = (int)((ArrayList<Integer>) sEventDesc.get("presentPrice")).get(0);
    public static int mSecondCount = (int)((ArrayList<Integer>) sEventDesc.get("presentPrice")).get(1);
    public static int mThirdCount = (int)((ArrayList<Integer>) sEventDesc.get("presentPrice")).get(2);
    public static int mFourthCount = (int)((ArrayList<Integer>) sEventDesc.get("presentPrice")).get(3);
    /**
     * The same four prices gathered into one array, index 0 being the first price.
     */
    public static int[] sResourcesCount = new int[] {mFirstCount, mSecondCount, mThirdCount, mFourthCount};
    public static int mResetPeriod = (int)sEventDesc.get("resetPeriod");
    public static HashMap<String, Object> mEffects = (HashMap<String, Object>) sEventDesc.get("effects");
    public static ArrayList <String> mBonuses = (ArrayList<String>) sEventDesc.get("presentBonuses");

    static {
        // Both sounds are preloaded when the class loads, before any handler instance exists.
        SoundSystem.preLoadSound(R.raw.snowman);
        SoundSystem.preLoadSound(R.raw.gift_open);
    }

    /**
     * Each observer is created and registered in setStatus() for the active status and removed
     * there for a finished status.
     */
    private NotificationObserver mMapLoadedObserver;
    private NotificationObserver mBuildingPlacedObserver;
    private NotificationObserver mShipObserver;
    private NotificationObserver mIslandUnloadingObserver;
    private NotificationObserver mPersonRemovedObserver;
    /**
     * Executor for scheduled visitor spawns; addMonsters() shuts the old one down and replaces it,
     * and the island-loading observer, stop() and the spawn task itself may shut it down.
     */
    private ScheduledThreadPoolExecutor mMonstersAddExecutor;
    /**
     * Shut down in stop() when set, though no method shown here assigns it.
     */
    private ScheduledThreadPoolExecutor mOneMonsterAddExecutor;


    public BirthdayBasketEventHandler(int eventId, HashMap<String, Object> options) {
        super(eventId, options);
    }

    /**
     * Hands out the handler's own options map, so changes made by the caller change the flags read
     * here, such as cakeBuilt.
     */
    public HashMap<String, Object> options() {
        return mOptions;
    }

    @Override
    public void iconAction()
    {
        showEventWindow();
    }

    private void showEventWindow()
    {
        if(!ServiceLocator.getGameService().isGuestMode())
        {
            // Time left is the event's end time minus the current static time, narrowed to int for
            // the window.
            long temp = (long) (mManager.event(mEventId).timeEnd() - TimeSource.timeStatic());
            Thanksgiving14Window.show((int)temp, sEventType);
        }
    }

    private void start()
    {
        // Order matters: counters and flags are reset and the delegate is installed before
        // checkMonsters() spawns visitors, so visitor removals already reach onAllDestroyed().
        recalcCounters();
        ServiceLocator.getGameService().setSpecialFlags(2);
        setActiveCount(0);
        setTargetCount(0);
        setupMonsterDelegate();
        checkMonsters();
    }

    private void recalcCounters() {
        // The presents counter is always reset to zero, while the total-basket counter is reset
        // only when no birthday_basket building is on the map.
        AchievementsLogic.sharedLogic().setValue(0L, "count_birthday_basket_prents");
        int countBasket = ServiceLocator.getMap().countBuildingsByName("birthday_basket");
        if (countBasket <= 0) {
            AchievementsLogic.sharedLogic().setValue(0L, "count_total_birthday_basket");
        }
    }

    private void stop()
    {
        PersonController sv = ServiceLocator.getMap().getPersonController();
        // All visitors are removed, not just event-tagged ones, and the delegate is cleared so
        // later removals no longer call back into this handler.
        sv.removeAllVisitors();
        sv.setVisitorDelegate(null);
        if(mOneMonsterAddExecutor != null)
            try {
                mOneMonsterAddExecutor.shutdownNow();
            } catch (Exception e) {};
        if(mMonstersAddExecutor != null)
            try {
                mMonstersAddExecutor.shutdownNow();
            } catch (Exception e) {};
        ServiceLocator.getGameService().resetSpecialFlags(2);

        // Resources named in the event's removeResources list are taken out of the warehouse when
        // the event ends; with no such list nothing is removed.
        if(removableResources() != null)
            ServiceLocator.getProfileState().getResourceManager().removeResourcesFromWarehouse(removableResources());
    }
    private ArrayList<String> removableResources()
    {
        return (ArrayList<String>)sEventDesc.get("removeResources");
    }

    @Override
    public void setStatus(int status)
    {
        if (status == Event.EVENT_STATUS_ACTIVE)
        {

            // start() runs again on every map load, but only when the loaded map is the home
            // island (index 0).
            mMapLoadedObserver = new NotificationObserver("NotifyMapLoaded")
            {
                @Override
                public void onMessage(Object sender, Object data)
                {
                    if(ServiceLocator.getGameService().getCurrentMapIndex() != 0)
                        return;
                    BirthdayBasketEventHandler.this.start();
                }
            };
            NotificationCenter.defaultCenter().addObserver(mMapLoadedObserver);

            mBuildingPlacedObserver = new NotificationObserver("NotifyPlaceBuilding")
            {
                @Override
                public void onMessage(Object sender, Object data) {
                    HashMap<String, Object> dict = (HashMap<String, Object>) data;
                    boolean placed = AndroidHelpers.getBooleanValue(dict.get("placed"));
                    int state = AndroidHelpers.getIntValue(dict.get("state"));

                    // Acts only on a placement that succeeded and reached state 2; other states
                    // and failed placements are ignored.
                    if (!placed || state != 2)
                        return;

                    Building building = (Building) dict.get("building");

                    // Placing the reward building counts only after the reward was taken; clearing
                    // rewardBuildingTaken keeps a later placement of the same building from
                    // setting cakeBuilt again.
                    if (sRewardBuilding.equals(building.name())
                            && AndroidHelpers.getBooleanValue(mOptions.get("rewardBuildingTaken")))
                    {
                        mOptions.put("cakeBuilt", true);
                        mOptions.put("rewardBuildingTaken", false);
                    }
                }
            };
            NotificationCenter.defaultCenter().addObserver(mBuildingPlacedObserver);

            mShipObserver = new NotificationObserver("NotifyBoatArrived") {
                @Override
                public void onMessage(Object sender, Object data)
                {
                    // Each boat arrival tops the visitor count back up, except in guest mode.
                    if(!ServiceLocator.getGameService().isGuestMode())
                        checkMonsters();
                }
            };
            NotificationCenter.defaultCenter().addObserver(mShipObserver);

            mIslandUnloadingObserver =
                    new NotificationObserver("NotifyIslandLoading")
                    {
                        @Override
                        public void onMessage(Object sender, Object data)
                        {
                            // Pending spawns are cancelled while another island loads so that no
                            // scheduled task adds visitors during the switch; the executors stay
                            // set and are replaced by the next addMonsters() call.
                            try {
                                if (mMonstersAddExecutor != null) {
                                    mMonstersAddExecutor.shutdownNow();
                                }
                                if (mOneMonsterAddExecutor != null) {
                                    mOneMonsterAddExecutor.shutdownNow();
                                }
                            } catch (Exception e) { }
                        }
                    };
            NotificationCenter.defaultCenter().addObserver(mIslandUnloadingObserver);

            mPersonRemovedObserver =
                    new NotificationObserver("NotifyPersonRemoved")
                    {
                        @Override
                        public void onMessage(Object sender, Object data)
                        {
                            // The notification data is the list of removed persons' tags; one
                            // replacement spawn is requested for each tag that exactly equals
                            // sEventType.
                            ArrayList <String> deletedTags = (ArrayList<String>) data;
                            if(deletedTags.contains(sEventType))
                            {
                                // Example: tags [birthdayBasket, other, birthdayBasket] give two
                                // addMonsters(1) calls, and each call replaces the executor made
                                // by the previous one.
                                for(String s : deletedTags)
                                {
                                    if(s.equals(sEventType))
                                    {
                                        addMonsters(1);
                                    }
                                }
                            }
                            Log.v("visitor", "Monsters checked, monsters count ="
                            +ServiceLocator.getMap().getPersonController().getVisitorList().size());
                        }
                    };
            NotificationCenter.defaultCenter().addObserver(mPersonRemovedObserver);

            start();
        }
        else if(status == Event.EVENT_STATUS_COMPLETED || status == Event.EVENT_STATUS_EXPIRED || status == Event.EVENT_STATUS_REMOVE_OLD_EVENT)
        {
            // All observers registered for status 0 are removed here before stop.
            NotificationCenter.defaultCenter().removeObserver(mMapLoadedObserver);
            NotificationCenter.defaultCenter().removeObserver(mBuildingPlacedObserver);
            NotificationCenter.defaultCenter().removeObserver(mShipObserver);
            NotificationCenter.defaultCenter().removeObserver(mIslandUnloadingObserver);
            NotificationCenter.defaultCenter().removeObserver(mPersonRemovedObserver);
            stop();
        }
    }



    /**
     * Reports whether the reward building was placed after being taken, as recorded by the
     * building-placed observer.
     */
    public boolean checkCakeBuilt()
    {
        return AndroidHelpers.getBooleanValue(mOptions.get("cakeBuilt"));
    }

    private void showAlert(final int type)
    {
        // The alert is built on the Android UI thread, because it is usually requested from the GL
        // thread in a visitor click.
        CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                Resources r = CCDirector.sharedDirector().getActivity().getResources();

                String title = "null";
                String content = "null";
                String button = "null";
                AlertLayer.OnClickListener infoListener = null;

                if (type == BUILD_BUILDING_FIRST)
                {
                    title = r.getString(R.string.birthdayBasket_build_buildig_title);
                    content = r.getString(R.string.birthdayBasket_event_build_building_text);
                    button = r.getString(R.string.buttonBuildText);
                    // Only the build-first alert gets a button action, which opens the info window
                    // for the basket building; the other alerts just close.
                    infoListener = new AlertLayer.OnClickListener() {
                        @Override
                        public void onClick() {
                            InfoWindow.show(sBuilding, false, Game.getStringById(R.string.birthdayBasket_birthday_basket_info));
                        }
                    };
                } else if (type == TAKE_PRESENT_FIRST) {
                    title = r.getString(R.string.birthdayBasket_event_take_present_title);
                    content = r.getString(R.string.birthdayBasket_event_take_present_text);
                    button = r.getString(R.string.birthdayBasket_event_take_present_button);
                } else if (type == BASKET_OVERFLOW) {
                    title = r.getString(R.string.birthdayBasket_event_sledge_overflow_title);
                    content = r.getString(R.string.birthdayBasket_event_sledge_overflow_text);
                    button = r.getString(R.string.buttonOkText);
                }

                AlertLayer.showAlert(title, content, button, infoListener, null, null);
            }
        });
    }


    protected void showDrops(CGPoint pt, HashMap<String, Object> info)
    {
        final String resource = (String)info.get("resource");
        // Shows exactly one clickable drop of the resource named under "resource" in info, at the
        // given map point.
        ServiceLocator.getMap().showClickableDrop(1, "resource", resource, pt);
    }

    private void setActiveCount(int val)
    {
        mOptions.put("activeCount", val);
    }

    private void setTargetCount(int val)
    {
        mOptions.put("targetCount", val);
    }

    private void actionBuild(final String name)
    {
        // Building is refused off the home island with an explanatory alert.
        if (ServiceLocator.getGameService().getCurrentMapIndex() != 0)
        {
            Resources r = CCDirector.sharedDirector().getActivity().getResources();
            AlertLayer.showAlert(r.getString(R.string.birthdayBasket_2nd_part_alert_title),
                    r.getString(R.string.birthdayBasket_2nd_part_alert_text),
                    r.getString(R.string.buttonOkText),
                    null);
        }
        else
        {
            // Runs on the GL thread; it closes the shop and the event window and starts placement
            // only when the map controller's checkMaxCount() accepts the building name.
            GLResourceHelper.sharedHelper().perform(new GLResourceHelper.GLResorceTask()
            {
                @Override
                public void perform(GL10 gl)
                {
                    if (ServiceLocator.getMap().getController().checkMaxCount(name))
                    {
                        SoundSystem.playSound(R.raw.mouse_click);
                        NotificationCenter.defaultCenter().postNotification("ActionHideShop", null, null);
                        NotificationCenter.defaultCenter().postNotification("ActionValentineWindowHide", null, null);
                        NotificationCenter.defaultCenter().postNotification("ActionPlaceBuilding", null, name);
                    }
                }
            });
        }
    }

    private void checkMonsters()
    {
        // Spawning is skipped in guest mode and when no active event of this type is registered.
        if(!ServiceLocator.getGameService().isGuestMode())
            if(ServiceLocator.getEvents().getActiveEventByType(sEventType)!=null)
            {
                checkHomeMonsters();
            }
    }

    /**
     * Counts visitors whose tag, up to the first underscore, is sEventType; untagged visitors are
     * skipped. Returns true while that count is at most totalMonsterCount, so with a total of 5 it
     * is still true when 5 are present.
     */
    private boolean canAddMonster()
    {
        int activeMonsters = 0;
        PersonController personController = ServiceLocator.getMap().getPersonController();
        ArrayList<MapTouchStaff> monsters = personController.getVisitorList();
        int monsterCount = (int) sEventDesc.get("totalMonsterCount");

        for(int i = 0; i < monsters.size(); i++)
        {
            String tag = monsters.get(i).getTag();
            if(tag == null)
                continue;
            if(tag.split("_")[0].equals(sEventType))
                activeMonsters++;
        }
        return activeMonsters <= monsterCount;
    }

    /**
     * Cancels every spawn still pending on the previous executor, then schedules up to
     * monstersCount new ones. A zero or negative count schedules nothing but still cancels the old
     * spawns.
     */
    private void addMonsters(int monstersCount) {
        if (mMonstersAddExecutor != null) {
            try {
                mMonstersAddExecutor.shutdownNow();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mMonstersAddExecutor = new ScheduledThreadPoolExecutor(1);

        // canAddMonster() is checked once here, when scheduling, and again inside each task when
        // it runs, because the visitor count can change during the delay.
        for (int i = 0; i < monstersCount; i++) {
            if (canAddMonster())
                addOneMonster(1000, i);
        }
    }
    private void checkHomeMonsters()
    {
        // The deficit is only refilled on the home island; other maps return at once.
        if(ServiceLocator.getGameService().getCurrentMapIndex() != 0)
            return;
        int activeMonsters = 0;
        PersonController personController = ServiceLocator.getMap().getPersonController();
        int monsterCount = (int) sEventDesc.get("totalMonsterCount");
        ArrayList<MapTouchStaff> monsters = personController.getVisitorList();

        for (int i = 0; i < monsters.size(); i++) {
            String tag = monsters.get(i).getTag();
            if (tag == null)
                continue;
            if (tag.split("_")[0].equals(sEventType))
                activeMonsters++;
        }
        // Example: totalMonsterCount 5 with 2 event visitors present schedules 3 spawns at 0, 1000
        // and 2000 ms.
        addMonsters(monsterCount - activeMonsters);
    }

    private static String getRandomModel(HashMap<String, Object> monsters)
    {
        // Picks one of five names, default0 to default4; the monsters map passed in does not
        // affect the choice.
        return String.format("default%d", mRandom.nextInt(5)) ;
    }
    /**
     * Spawn number i runs after timeStep * i ms on the current executor, so with timeStep 1000 the
     * spawns are one second apart and the first has no delay.
     */
    private void addOneMonster(int timeStep, final int i)
    {
        mMonstersAddExecutor.schedule(new Runnable() {
            @Override
            public void run()
            {
                // Leaving the home island or entering guest mode cancels this spawn and every
                // remaining one by shutting the executor down.
                if (ServiceLocator.getGameService().isGuestMode()
                 || ServiceLocator.getGameService().getCurrentMapIndex() != 0)
                {
                    try {
                        mMonstersAddExecutor.shutdownNow();
                    } catch (Exception e) {};
                    return;
                }

                // The visitor is added on the OpenGL thread, where the person controller is used;
                // the checks below repeat there because state may have changed since scheduling.
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        ConfigService globalConfig = ServiceLocator.getGlobalConfig();
                        PersonController sv = ServiceLocator.getMap().getPersonController();
                        if (!canAddMonster())
                            return;
                        GameService gameService = ServiceLocator.getGameService();
                        // No visitor is added while isGoing() reports true.
                        if (!gameService.isGuestMode() && !gameService.isGoing())
                        {
                            // Every visitor gets the exact tag sEventType, which is what the
                            // prefix counting and the person-removed observer match on.
                            sv.addVisitor(sEventType, getRandomModel((HashMap<String, Object>)
                                            globalConfig.get("monsters")),
                                    null,
                                    new PersonController.PersonClickDelegate() {
                                        @Override
                                        public boolean onClick() {
                                            // Returns true when an alert was shown: no basket on
                                            // the map gives the build alert, and a basket whose
                                            // present state is 1 gives the take-present alert.
                                            // Otherwise the upgrade sound plays and false is
                                            // returned.
                                            boolean handle = false;
                                            if(ServiceLocator.getMap().countBuildingsByName(sBuilding) == 0) {
                                                showAlert(BUILD_BUILDING_FIRST);
                                                handle = true;
                                            } else if(ServiceLocator.getMap().getBuildings().get(sBuilding) != null
                                                    && ((BirthdayBasket15)ServiceLocator.getMap().getBuildings().get(sBuilding)).getCurrentPresentState() == 1) {
                                                handle = true;
                                                showAlert(TAKE_PRESENT_FIRST);
                                            }
                                            if(!handle)
                                                SoundSystem.playSound(R.raw.upgrade);
                                            // Every click, with or without an alert, runs the
                                            // refill check.
                                            onAllDestroyed();
                                            return handle;
                                        }
                                    });
                        Log.v("visitor", "Adding one monster! number = " + i);
                    }
                    }
                });
            }
        }, timeStep * i, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onAllDestroyed() {
        // Called by the person controller as the visitor delegate and by each visitor click; it
        // does nothing off the home island.
        if (ServiceLocator.getGameService().getCurrentMapIndex() != 0)
            return;
        int activeMonsters = 0;
        PersonController personController = ServiceLocator.getMap().getPersonController();
        int monsterCount = (int) sEventDesc.get("totalMonsterCount");
        ArrayList<MapTouchStaff> monsters = personController.getVisitorList();

        for (int i = 0; i < monsters.size(); i++) {
            String tag = monsters.get(i).getTag();
            if (tag == null)
                continue;
            if (tag.split("_")[0].equals(sEventType))
                activeMonsters++;
        }
        // holds when exactly one event visitor is left
        if (monsterCount - activeMonsters == --monsterCount)
            checkMonsters();
    }

    private void setupMonsterDelegate()
    {
        ServiceLocator.getMap().getPersonController().setVisitorDelegate(this);
    }

    @Override
    public ArrayList<HashMap<String, Object>> getStatus()
    {
        // One status entry per listed resource; the list holds only balloon, so the result has a
        // single item with the player's current balloon count.
        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        ArrayList<String> resources = new ArrayList<String>();

        resources.add("balloon");
        ResourceManager resMgr = ServiceLocator.getProfileState().getResourceManager();
        for(String resource : resources)
        {
            HashMap<String, Object> item = new HashMap<String, Object>();
            item.put("type", "resource");
            item.put("subtype", resource);
            item.put("current", resMgr.resourceCount(resource));
            list.add(item);
        }
        return list;
    }

    @Override
    public String iconName()
    {
        return "events/event_birthday_cake_13.png";
    }

    @Override
    public String type()
    {
        return sEventType;
    }

}
