/*
 * Runs a timed Halloween event that spawns "hw" monster visitors and reports four collectible
 * resource counts as its conditions. setStatus(0) subscribes to pirate-arrival and island-loading
 * notifications, docks the pier boat, badges the pier, attaches this class to PersonController and
 * calls refreshMonsters. That method either tops visitors up to a configured total with
 * one-per-second tasks on a single-thread executor, or spawns a batch on a friend's island. The
 * friend batches are tracked in the social service's shared event-state map. setStatus(1) or
 * setStatus(2) removes the pirate listener and calls stopEvent3 to reverse the island changes and
 * clear that map's session keys.
 */
package com.garsanex.android.island.events;

import android.util.Log;

import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.common.GameTimer;
import com.garsanex.android.island.BoatSprite;
import com.garsanex.android.island.IslandScene;
import com.garsanex.android.island.IslandUtils;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.building.BrokenPierBuilding;
import com.garsanex.android.island.services.GameController;
import com.garsanex.android.island.core.ServiceLocator;
import com.garsanex.android.island.services.SettingsReader;
import com.garsanex.android.island.building2.ArrivalListener;
import com.garsanex.android.island.building2.BubbleCreature;
import com.garsanex.android.island.building2.PersonController;
import com.garsanex.android.island.social.SocialManager;
import com.garsanex.android.island.ui.HalloweenProgressWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Lifecycle follows setStatus codes 0 (start) and 1 or 2 (stop). getConditions exposes the
 * resource progress list.
 */
public class HalloweenEvent extends EventActionBase implements PersonController.ControllerListener, ConditionalEventHandler
{
    /**
     * Kept so the stop branch can remove the exact instance added on start.
     */
    private EventListener pirateArrivedListener;
    /**
     * Shut down on island loading and on stop, each time behind a null check.
     */
    private ScheduledThreadPoolExecutor loadingExecutor;
    /**
     * Owns the delayed spawn tasks of the current batch. Shutting it down drops the spawns that
     * have not yet run.
     */
    private ScheduledThreadPoolExecutor monsterExecutor;
    /**
     * Subscribed to NotifyIslandLoading in the start branch of setStatus.
     */
    private EventListener islandLoadingListener;

    /**
     * Rebuilt on each call, so the counts reflect the ResourceManager at that moment.
     */
    @Override
    public Object getConditions()
    {
        return buildResourceItems();
    }

    public HalloweenEvent(int id, HashMap<String, Object> params)
    {
        super(id, params);
    }

    @Override
    public String getName2()
    {
        // Same name string that the progress window receives in refresh and in the arrival hooks.
        return "halloween";
    }

    private void registerMonsterListener()
    {
      // Pairs with setListener(null) in stopEvent3.
      PersonController controller = ServiceLocator.getMapController().getPersonController();
      controller.setListener(this);
    }

    @Override
    public void setStatus(int id)
    {
        // Code 0 starts the event, and both listeners are registered before the pier and monster
        // work.
        if (id == 0)
        {
            if(eventManager.getEventInfo(eventId)!=null)
            {
            }
            pirateArrivedListener = new EventListener("NotifyPirateArrived")
            {
                @Override
                public void onEvent(Object sender, Object data)
                {

                    // Each pirate arrival docks the boat again, re-registers this listener and
                    // refills the monsters.
                    startPirateVisit();
                    refreshMonsters();
                }
            };
            EventBus.getInstance().addListener(pirateArrivedListener);

            islandLoadingListener = new EventListener("NotifyIslandLoading")
            {
                @Override
                public void onEvent(Object o, Object data)
                {
                    // Cancels spawn tasks still queued, so none run after the island reloads. A
                    // later batch creates a new executor.
                    try
                    {
                        if (monsterExecutor != null)
                            monsterExecutor.shutdownNow();
                        if (loadingExecutor != null)
                            loadingExecutor.shutdownNow();
                    }
                    catch (Exception e)
                    {
                        //ignore
                    }
                }
            };
            EventBus.getInstance().addListener(islandLoadingListener);

            // With a pier present, startPirateVisit already runs setupPierBat, so the badge step
            // runs twice. Without one, the second call only refreshes the view.
            startPirateVisit();

            setupPierBat();
            refreshMonsters();
        }
        else if (id == 1 || id == 2 )
        {
            // Both stop codes reach stopEvent3 after the pirate listener is removed.
            EventBus.getInstance().removeListener(pirateArrivedListener);
            stopEvent3();
        }
    }

    @Override
    public String ignoreEvent()
    {
        // Returns an image path, whereas Halloween14Event returns null here.
        return "events/pumpkin1.png";
    }

    @Override
    public void refresh()
    {
        {
            double endTime = eventManager.getEventInfo(eventId).getEndTime();
            double currentTime = GameTimer.getCurrentTime();
            // The long cast drops the fractional part. For example, 5000.9 - 1000.2 gives 4000.
            long timeDiff = (long) (endTime - currentTime);
            HalloweenProgressWindow.show(timeDiff,"halloween");
        }
    }

    /**
     * Docks the boat and sets its arrival hook, and badges the pier if one exists. The listener
     * registration and setCoins(1) run even without a pier.
     */
    private void startPirateVisit()
    {
        BrokenPierBuilding pier = (BrokenPierBuilding) ServiceLocator.getMapController().getBuildings().getBuilding("pier");
        if (pier != null)
        {
            BoatSprite boat = pier.getTutorialHelper();
            if (boat != null)
            {


                boat.setDocked(true);

                boat.setArrivalListener(new ArrivalListener() {
                    public void onLeave() {
                    }

                    // Opens the progress window with the seconds left unless isDirty() is true.
                    // onLeave does nothing.
                    public void onArrive() {
                        if (!ServiceLocator.getGameController().isDirty())
                        {
                           HalloweenProgressWindow.show((long)(eventManager.getEventInfo(eventId).getEndTime() - GameTimer.getCurrentTime()),"halloween");
                        }
                    }

                });
            }

            setupPierBat();
        }

        registerMonsterListener();
        // Balanced by unsetCoins(1) in stopEvent3.
        ServiceLocator.getGameController().setCoins(1);
    }

    /**
     * Reverses the start steps: pier badge and boat, then visitors and listener, executors, coins,
     * and the friend-session keys.
     */
    private void stopEvent3()
    {
        BrokenPierBuilding pier = (BrokenPierBuilding)ServiceLocator.getMapController().getBuildings().getBuilding("pier");
        if(pier!=null)
        {
            // Null name and listener remove the badge added by setupPierBat.
            pier.addPierBadge(null, null);
            BoatSprite boat = pier.getTutorialHelper();
            if(boat!=null)
            {
                boat.setDocked(false);
                boat.setArrivalListener(null);
            }
        }

        PersonController personController = ServiceLocator.getMapController().getPersonController();
        // Clears every spawned visitor, then detaches this class from PersonController.
        personController.clearVisitors();
        personController.setListener(null);

        if (loadingExecutor != null)
        {
            try
            {
                // Failures are ignored so the cleanup steps after it still run.
                loadingExecutor.shutdownNow();
            }
            catch (Exception e)
            {
                //ignore
            }
        }

        if (monsterExecutor != null)
        {
            try
            {
                monsterExecutor.shutdownNow();
            }
            catch (Exception e)
            {
                //ignore
            }
        }

        // Undoes the setCoins(1) made in startPirateVisit.
        ServiceLocator.getGameController().unsetCoins(1);

        SocialManager socialManager = ServiceLocator.getSocialService();
        HashMap<String, Object> eventState = socialManager.getEventState();
        if(eventState!=null)
        {
            // Dropping these keys ends the friend session, so the next friend visit draws a new
            // strategy and starts at index 0.
            eventState.remove("monsterSessionStart");
            eventState.remove("lastIdx");
            eventState.remove("strategyNum");
            eventState.remove("visitedFriends");
        }
    }

    /**
     * True while visitors number no more than totalMonsterCount. For example, with a limit of 8,
     * seven or eight visitors still give true.
     */
    private boolean isMonsterCountBelowLimit()
    {
        SettingsReader settingsReader = ServiceLocator.getValueProvider();
        ArrayList<BubbleCreature> visitors = ServiceLocator.getMapController().getPersonController().getVisitorList();
        int totalCount = (Integer) settingsReader.getSetting("totalMonsterCount");
        if (visitors.size() <= totalCount)
            return true;
        return false;
    }

    // Spawns one monster per second; stops once the island is left or the game is busy.
    private void scheduleMonsterSpawns(int count)
    {
        if (monsterExecutor != null)
        {
            try
            {
                monsterExecutor.shutdownNow();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        monsterExecutor = new ScheduledThreadPoolExecutor(1);
        for (int i = 0; i < count; i++)
        {
            monsterExecutor.schedule(new Runnable()
                                          {
                                              @Override
                                              public void run()
                                              {
                                                  // A true isDirty() or a nonzero getTick() shuts down
                                                  // the executor currently in the field, which cancels
                                                  // every spawn still queued there.
                                                  if (ServiceLocator.getGameController().isDirty() || ServiceLocator.getGameController().getTick()!=0)
                                                  {
                                                      try
                                                      {
                                                         monsterExecutor.shutdownNow();
                                                      }
                                                      catch (Exception e)
                                                      {
                                                      }
                                                      return;
                                                  }
                                                  // The actual spawn is wrapped in a second Runnable
                                                  // and handed to this call.
                                                  org.cocos2d.h.c.h().f().a(new Runnable()
                                                  {
                                                      @Override
                                                      public void run()
                                                      {
                                                          SettingsReader settingsReader = ServiceLocator.getSettingsReader();
                                                          PersonController personController = ServiceLocator.getMapController().getPersonController();
                                                          // The limit, isDirty() and isOnline() are checked
                                                          // again at run time, since they may have changed
                                                          // after scheduling.
                                                          if(isMonsterCountBelowLimit())
                                                          {
                                                              GameController controller = ServiceLocator.getGameController();
                                                              if (!controller.isDirty() && !controller.isOnline())
                                                              {
                                                                  HashMap<String, Object> monsters = (HashMap<String, Object>)settingsReader.getSetting("monsters");
                                                                  HashMap<String, Object> eventMonsters = (HashMap<String, Object>)monsters.get("hw");
                                                                  // The type is a weighted pick from the hw entry of
                                                                  // the monsters setting. No callback is passed, so
                                                                  // spawned visitors do not trigger a refresh.
                                                                  personController.spawnVisitorWithCallback("hw",IslandUtils.pickWeightedKey(eventMonsters), "count_halloween_creatures_click", null);
                                                              }
                                                          }
                                                      }
                                                  });
                                              }
                                          }
                    , i * 1000, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Schedules totalMonsterCount minus the current visitor count. For example, 10 - 6 = 4 spawn
     * tasks.
     */
    private void spawnMonsters()
    {
        PersonController personController = ServiceLocator.getMapController().getPersonController();
        SettingsReader settingsReader = ServiceLocator.getSettingsReader();
        int totalCount = (Integer) settingsReader.getSetting("totalMonsterCount");
        int visitorCount = personController.getVisitorList().size();
        int monstersToAdd = totalCount - visitorCount;
        Log.v("halloween", "add "+String.valueOf(monstersToAdd)+" monsters");
        scheduleMonsterSpawns(monstersToAdd);

    }

    /**
     * Spawns one batch per new friend visited within a session of friendMonsterPeriod from
     * monsterSessionStart. The session's random strategy and lastIdx pick the batch, and repeat
     * visits or a finished list spawn nothing.
     */
    private void addFriendMonsters()
    {
        SocialManager socialManager = ServiceLocator.getSocialService();
        String curFriend = ServiceLocator.getGameController().getSubtitle();
        // Returns before any state is touched when the subtitle is null or not a friend.
        if(curFriend==null || !socialManager.isFriend(curFriend)) return;

        PersonController personController = ServiceLocator.getMapController().getPersonController();
        SettingsReader settingsReader = ServiceLocator.getSettingsReader();

        int friendMonsterPeriod = (Integer) settingsReader.getSetting("friendMonsterPeriod");

        HashMap<String, Object> monsters = (HashMap<String, Object>)settingsReader.getSetting("friendMonstersOrders");
        ArrayList<ArrayList<String>> monstersList = (ArrayList<ArrayList<String>>)monsters.get("hw");

        int strategyNum=0;
        int idx = 0;
        ArrayList<String> visitedFriends=null;

        HashMap<String, Object> eventState = socialManager.getEventState();
        Double eventStart = (Double) eventState.get("monsterSessionStart");
        // Example: a start of 2000 and a period of 600 keep the session open until now reaches
        // 2600. After that, the else branch begins a new session.
        if(eventStart != null && friendMonsterPeriod+eventStart>GameTimer.getCurrentTime())
        {
            idx = (Integer) eventState.get("lastIdx");
            // The end bound is based on list 0's length. For example, four entries allow indices 0
            // to 3 across four friends, and the fifth friend returns here.
            if(idx>=monstersList.get(0).size()-1)
            {
                return;
            }
            visitedFriends = (ArrayList<String>) eventState.get("visitedFriends");
            if(visitedFriends!=null && visitedFriends.contains(curFriend))
            {
                return;
            }
            // Stores the incremented index before using it, so each friend after the first gets
            // the next batch.
            eventState.put("lastIdx", ++idx);
            strategyNum = (Integer) eventState.get("strategyNum");
        }
        else
        {
            eventState.put("monsterSessionStart", GameTimer.getCurrentTime());
            eventState.put("lastIdx", 0);
            // Draws a strategy index in [0, monstersList.size()) that stays fixed until the
            // session ends.
            strategyNum = new java.util.Random(System.currentTimeMillis()).nextInt(monstersList.size());
            eventState.put("strategyNum", strategyNum);
            visitedFriends = new ArrayList<String>();
            eventState.put("visitedFriends", visitedFriends);
        }

        // The list object is the one held in eventState, so the added name persists for later
        // calls.
        visitedFriends.add(curFriend);

        Log.v("halloween", "cur strategy: "+String.valueOf(strategyNum));
        Log.v("halloween", "cur idx: "+String.valueOf(idx));
        // Entries are comma-separated batches. For example, "x,y,z" spawns three hw visitors in
        // that order.
        String types[] = monstersList.get(strategyNum).get(idx).split(",");
        for(String type:types)
        {
            Log.v("halloween", "add "+type);
            personController.spawnVisitor("hw",type);
        }

    }

    /**
     * isDirty() false selects the timed shortfall spawner, and true selects the friend batch.
     */
    private void refreshMonsters()
    {
        if (!ServiceLocator.getGameController().isDirty())
        {
            spawnMonsters();
        }
        else
        {
            addFriendMonsters();
        }
    }

    /**
     * Adds the pier_bat badge when isDirty() is false, a pier exists and getBaseCost() is false.
     * Its arrival hook opens the same progress window as the boat does.
     */
    private void setupPierBat()
    {
        BrokenPierBuilding pier = (BrokenPierBuilding) ServiceLocator.getMapController().getBuildings().getBuilding("pier");

        if (!ServiceLocator.getGameController().isDirty() && pier != null)
        {
            if(!pier.getBaseCost())
            {
                pier.addPierBadge("pier_bat", new ArrivalListener() {
                    @Override
                    public void onLeave() {
                    }

                    public void onArrive() {
                        if (!ServiceLocator.getGameController().isDirty())
                        {
                          HalloweenProgressWindow.show((long)(eventManager.getEventInfo(eventId).getEndTime() - GameTimer.getCurrentTime()),"halloween");
                        }
                    }
                });
            }
        }
        // The city view refreshes whether or not a badge was added.
        IslandScene.getInstance().getCityView().refreshView();
    }

    /**
     * Returns one map per tracked resource, in the order bone, candle, hw_bat, hw_wizard_hat. Each
     * map holds type "resource", subtype set to the id, and current set to the user's count. For
     * example, {type=resource, subtype=candle, current=3} when the player holds three candles.
     */
    public ArrayList<HashMap<String, Object>> buildResourceItems()
    {


        ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
        ArrayList<String> itemsList = new ArrayList<String>();
        itemsList.add("bone");
        itemsList.add("candle");
        itemsList.add("hw_bat");
        itemsList.add("hw_wizard_hat");
        ResourceManager rm = ServiceLocator.getUserProfile().getResourceManager();

        for (String resID: itemsList)
        {
            HashMap<String, Object> itemData = new HashMap<String, Object>();
            itemData.put("type", "resource");
            itemData.put("subtype", resID);
            // Counts are read at call time, so the list is a snapshot and is not updated later.
            itemData.put("current", rm.getResourceCount(resID));
            items.add(itemData);
        }

        return items;
    }

}
