/*
 * Runs a timed Halloween event on the island. setStatus(0) subscribes to two EventBus
 * notifications, then docks the pier boat, badges the pier, makes this class the PersonController
 * listener and fills the island with monster visitors. refreshMonsters picks the spawner from
 * isDirty(). When it is false, delayed tasks on a one-thread executor top the visitor count up to
 * a configured total. Otherwise, when the visited subtitle is a friend, a fixed batch is spawned,
 * and its session progress is kept in the social service's shared event-state map. setStatus(1) or
 * setStatus(2) removes both listeners and calls stopEvent2, which undoes every island change and
 * clears that session state.
 */
package com.garsanex.android.island.events;

import android.util.Log;

import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.common.GameTimer;
import com.garsanex.android.island.BoatSprite;
import com.garsanex.android.island.IslandScene;
import com.garsanex.android.island.IslandUtils;
import com.garsanex.android.island.building.BrokenPierBuilding;
import com.garsanex.android.island.services.GameController;
import com.garsanex.android.island.core.ServiceLocator;
import com.garsanex.android.island.services.SettingsReader;
import com.garsanex.android.island.building2.ArrivalListener;
import com.garsanex.android.island.building2.BubbleCreature;
import com.garsanex.android.island.building2.PersonController;
import com.garsanex.android.island.social.SocialManager;
import com.garsanex.android.island.dialogs.HalloweenBuildingDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Lifecycle follows setStatus codes: 0 starts the event, and 1 or 2 stops it.
 */
public class Halloween14Event extends EventActionBase implements PersonController.ControllerListener, EventHandler
{
    /**
     * Kept in a field so the stop branch of setStatus can remove the same instance that the start
     * branch added.
     */
    private EventListener pirateArrivedListener;
    /**
     * Subscribed to NotifyIslandLoading while the event runs, and removed together with the pirate
     * listener on stop.
     */
    EventListener islandLoadingListener;
    /**
     * Shut down on island loading and on stop, behind a null check each time.
     */
    private ScheduledThreadPoolExecutor loadingExecutor;
    /**
     * Holds the queued spawn tasks of the latest batch. Shutting it down drops every spawn that
     * has not yet run.
     */
    private ScheduledThreadPoolExecutor monsterExecutor;

    public Halloween14Event(int eventId, HashMap<String, Object> params)
    {
        super(eventId, params);
    }

    /**
     * Returns null, while HalloweenEvent returns "halloween" from the same method.
     */
    @Override
    public String getName2()
    {
        return null;
    }

    @Override
    public void setStatus(int id)
    {
        // Code 0 starts the event. Both listeners are registered before any pier or monster work
        // is done.
        if (id == 0)
        {
            pirateArrivedListener = new EventListener("NotifyPirateArrived")
            {
                @Override
                public void onEvent(Object sender, Object data)
                {

                    // Each pirate arrival re-docks the boat, re-attaches this listener and tops
                    // the monsters back up.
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
                    // shutdownNow cancels delayed spawn tasks still in the queue, so none fire
                    // after the island changes. The next scheduleMonsterSpawns builds a fresh
                    // executor.
                    try
                    {
                        if (monsterExecutor != null)
                            monsterExecutor.shutdownNow();
                        if (loadingExecutor != null)
                            loadingExecutor.shutdownNow();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            };
            EventBus.getInstance().addListener(islandLoadingListener);

            // startPirateVisit already calls setupPierBat when a pier exists, so the badge step
            // runs a second time here. With no pier, setupPierBat only refreshes the city view.
            startPirateVisit();

            setupPierBat();
            refreshMonsters();
        }
        else if (id == 1 || id == 2)
        {
            // Codes 1 and 2 both stop the event. The listener instances created under code 0 are
            // removed before stopEvent2 reverses the island changes.
            EventBus.getInstance().removeListener(pirateArrivedListener);
            EventBus.getInstance().removeListener(islandLoadingListener);
            stopEvent2();
        }
    }

    @Override
    public String ignoreEvent()
    {
        // Returns null, whereas HalloweenEvent returns an image path here.
        return null;
    }

    @Override
    public void refresh()
    {
        {
            // Remaining time is the end time minus now in GameTimer units, truncated by the int
            // cast. For example, an end of 5000.9 and a now of 1000.2 give 4000.
            double endTime = eventManager.getEventInfo(eventId).getEndTime();
            double currentTime = GameTimer.getCurrentTime();
            int timeDiff = (int)(endTime-currentTime);
            HalloweenBuildingDialog.show(timeDiff);
        }
    }

    /**
     * Docks the pier's boat with an arrival hook and badges the pier. Registering the listener and
     * calling setCoins(1) run even when no pier is found.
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

                // On each boat arrival the dialog shows the time left, unless isDirty() is true.
                // onLeave does nothing.
                boat.setArrivalListener(new ArrivalListener()
                {
                    public void onLeave()
                    {
                    }

                    public void onArrive()
                    {
                        if (!ServiceLocator.getGameController().isDirty())
                            HalloweenBuildingDialog.show((int) (long) (eventManager.getEventInfo(eventId).getEndTime() - GameTimer.getCurrentTime()));
                    }
                });
            }

            setupPierBat();
        }

        registerMonsterListener();
        // Paired with unsetCoins(1) in stopEvent2.
        ServiceLocator.getGameController().setCoins(1);
    }

    /**
     * Adds the pier_bat badge only when isDirty() is false, a pier exists and getBaseCost() is
     * false. The badge's arrival hook opens the same countdown dialog as the boat does.
     */
    private void setupPierBat()
    {
        BrokenPierBuilding pier = (BrokenPierBuilding) ServiceLocator.getMapController().getBuildings().getBuilding("pier");

        if (!ServiceLocator.getGameController().isDirty() && pier != null)
        {
            if(!pier.getBaseCost())
            {
                pier.addPierBadge("pier_bat", new ArrivalListener()
                {
                    public void onLeave()
                    {
                    }

                    public void onArrive()
                    {
                        if (!ServiceLocator.getGameController().isDirty())
                            HalloweenBuildingDialog.show((int) (long) (eventManager.getEventInfo(eventId).getEndTime() - GameTimer.getCurrentTime()));
                    }
                });
            }
        }
        // Runs on every call, including when no badge was added.
        IslandScene.getInstance().getCityView().refreshView();
    }

    /**
     * Undoes the start steps in turn: the badge and boat, then the visitors and listener, the
     * executors, the coins, and finally the friend-session keys.
     */
    private void stopEvent2()
    {
        BrokenPierBuilding pier = (BrokenPierBuilding)ServiceLocator.getMapController().getBuildings().getBuilding("pier");
        if (pier != null)
        {
            // Null for both the name and the listener removes the badge that setupPierBat added.
            pier.addPierBadge(null, null);

            BoatSprite boat = pier.getTutorialHelper();
            if(boat!=null)
            {
                boat.setDocked(false);
                boat.setArrivalListener(null);
            }
        }

        PersonController personController = ServiceLocator.getMapController().getPersonController();
        // Removes every spawned visitor before this class stops being the listener.
        personController.clearVisitors();
        personController.setListener(null);

        if (loadingExecutor != null)
        {
            try
            {
                // Exceptions from shutdown are swallowed so the remaining cleanup still runs.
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

        // Balances the setCoins(1) made in startPirateVisit.
        ServiceLocator.getGameController().unsetCoins(1);

        SocialManager socialManager = ServiceLocator.getSocialService();
        HashMap<String, Object> eventState = socialManager.getEventState();
        if(eventState!=null)
        {
            // These four keys make up addFriendMonsters' session. Removing them means the next
            // friend visit starts a new session with a new random strategy.
            eventState.remove("monsterSessionStart");
            eventState.remove("lastIdx");
            eventState.remove("strategyNum");
            eventState.remove("visitedFriends");
        }
    }

    /**
     * True while the visitor count is at or below totalMonsterCount. For example, a limit of 10
     * gives true for 0 through 10 visitors.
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
                                                  // the executor the field holds at that moment, which
                                                  // cancels this batch's later tasks too.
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
                                                  // The spawn work is wrapped in a second Runnable and
                                                  // handed to this call.
                                                  org.cocos2d.h.c.h().f().a(new Runnable()
                                                  {
                                                      @Override
                                                      public void run()
                                                      {
                                                          SettingsReader settingsReader = ServiceLocator.getSettingsReader();
                                                          PersonController personController = ServiceLocator.getMapController().getPersonController();
                                                          // The limit, isDirty() and isOnline() are checked
                                                          // again when the inner runnable runs, because state
                                                          // may have changed since the task was scheduled.
                                                          if(isMonsterCountBelowLimit())
                                                          {
                                                              GameController controller = ServiceLocator.getGameController();
                                                              if (!controller.isDirty() && !controller.isOnline())
                                                              {
                                                                  HashMap<String, Object> monsters = (HashMap<String, Object>)settingsReader.getSetting("monsters");
                                                                  // The type is a weighted pick from the hw14 entry of
                                                                  // the monsters setting. The click counter name is
                                                                  // passed along with the visitor.
                                                                  HashMap<String, Object> eventMonsters = (HashMap<String, Object>)monsters.get("hw14");
                                                                  personController.spawnVisitorWithCallback("hw14",IslandUtils.pickWeightedKey(eventMonsters),"count_halloween_14_creatures_click", new PersonController.ConditionCallback(){

                                                                      @Override
                                                                      public boolean check() {
                                                                          // Each check() re-runs refreshMonsters, which may
                                                                          // start a new batch, and it always answers false.
                                                                          refreshMonsters();
                                                                          return false;
                                                                      }

                                                                  });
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
     * Spawns the shortfall between totalMonsterCount and the current visitors. For example, 10 - 7
     * = 3 spawn tasks. A result of zero or less leaves the loop empty, though any previous batch
     * is still cancelled.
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
     * Spawns the next batch of a session that lasts friendMonsterPeriod from monsterSessionStart.
     * Within a session each new friend moves lastIdx forward by one. A friend already in
     * visitedFriends, or a finished list, gets nothing.
     */
    private void addFriendMonsters()
    {
        SocialManager socialManager = ServiceLocator.getSocialService();
        String curFriend = ServiceLocator.getGameController().getSubtitle();
        // A null subtitle or a non-friend returns before any setting or state is read.
        if(curFriend==null || !socialManager.isFriend(curFriend)) return;

        PersonController personController = ServiceLocator.getMapController().getPersonController();
        SettingsReader settingsReader = ServiceLocator.getSettingsReader();

        int friendMonsterPeriod = (Integer) settingsReader.getSetting("friendMonsterPeriod");

        HashMap<String, Object> monsters = (HashMap<String, Object>)settingsReader.getSetting("friendMonstersOrders");
        ArrayList<ArrayList<String>> monstersList = (ArrayList<ArrayList<String>>)monsters.get("hw14");

        int strategyNum=0;
        int idx = 0;
        ArrayList<String> visitedFriends=null;

        HashMap<String, Object> eventState = socialManager.getEventState();
        Double eventStart = (Double) eventState.get("monsterSessionStart");
        // Example: a start of 1000 and a period of 3600 keep the session alive while now is below
        // 4600. After that, the else branch restarts at index 0.
        if(eventStart != null && friendMonsterPeriod+eventStart>GameTimer.getCurrentTime())
        {
            idx = (Integer) eventState.get("lastIdx");
            // The end bound is taken from the length of list 0. With three entries, the first
            // three friends get indices 0, 1 and 2, and a fourth friend returns here.
            if(idx>=monstersList.get(0).size()-1)
            {
                return;
            }
            visitedFriends = (ArrayList<String>) eventState.get("visitedFriends");
            if(visitedFriends!=null && visitedFriends.contains(curFriend))
            {
                return;
            }
            // The pre-increment stores and uses the next index, so index 0 is spent only on the
            // session's first friend.
            eventState.put("lastIdx", ++idx);
            strategyNum = (Integer) eventState.get("strategyNum");
        }
        else
        {
            eventState.put("monsterSessionStart", GameTimer.getCurrentTime());
            eventState.put("lastIdx", 0);
            // A new session picks one strategy list at random and keeps it until the session
            // expires or is cleared.
            strategyNum = new java.util.Random(System.currentTimeMillis()).nextInt(monstersList.size());
            eventState.put("strategyNum", strategyNum);
            visitedFriends = new ArrayList<String>();
            eventState.put("visitedFriends", visitedFriends);
        }

        // The list is the same object stored in eventState, so this add reaches later calls
        // without another put.
        visitedFriends.add(curFriend);

        Log.v("halloween", "cur strategy: "+String.valueOf(strategyNum));
        Log.v("halloween", "cur idx: "+String.valueOf(idx));
        // Each entry is a comma-separated batch. For example, an entry of "a,b" spawns two hw14
        // visitors, "a" and "b".
        String types[] = monstersList.get(strategyNum).get(idx).split(",");
        for(String type:types)
        {
            Log.v("halloween", "add "+type);
            personController.spawnVisitor("hw14",type);
        }

    }

    /**
     * isDirty() false leads to the timed shortfall spawner, and true leads to the friend-session
     * batch.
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
     * Pairs with setListener(null) in stopEvent2.
     */
    private void registerMonsterListener()
    {
        PersonController controller = ServiceLocator.getMapController().getPersonController();
        controller.setListener(this);
    }

}
