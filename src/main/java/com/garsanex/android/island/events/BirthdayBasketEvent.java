/*
 * Runs a recurring visitor event on the home island (island id 0). When the map loads or a boat
 * arrives, it counts visitors whose id starts with "birthdayBasket" and schedules enough spawns to
 * reach the configured total. Spawns run on a single-thread scheduler, one second apart, and each
 * spawned visitor carries a check callback that shows a build dialog or a present dialog depending
 * on the "dr15_basket" building. setStatus(0) must come first because it registers the bus
 * listeners and starts the event; statuses 1 and 2 unregister them, stop the schedulers and remove
 * end-of-event resources.
 */
package com.garsanex.android.island.events;

import android.content.res.Resources;
import android.util.Log;

import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.common.GameTimer;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.building.BirthdayBasket15;
import com.garsanex.android.island.building2.BubbleCreature;
import com.garsanex.android.island.building2.PersonController;
import com.garsanex.android.island.dialogs.BuildingInfoWindow;
import com.garsanex.android.island.dialogs.EventRewardDialog;
import com.garsanex.android.island.services.GameController;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.services.SettingsReader;

import org.cocos2d.h.c;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BirthdayBasketEvent extends BaseEvent implements PersonController.ControllerListener, ConditionsProvider {

    /**
     * Shared by all instances and only used to pick the visitor type index.
     */
    private static Random random = new Random();
    private ScheduledThreadPoolExecutor executor;
    /**
     * Holds the pending spawns. scheduleSpawns replaces it on each call, and it is shut down on
     * island loading, on stop, and when a spawn fires while off the home island.
     */
    private ScheduledThreadPoolExecutor monsterExecutor;
    /**
     * The four listeners are created in setStatus(0) and kept in fields so that setStatus(1 or 2)
     * can remove the same instances from the bus.
     */
    private EventListener mapLoadedListener;
    private EventListener boatArrivedListener;
    private EventListener islandLoadingListener;
    private EventListener personRemovedListener;

    /**
     * Static fields are initialised in textual order, so config must be assigned before the price
     * fields below read it. A missing "birthdayBasket" section, or a "presentPrice" list shorter
     * than four entries, makes class initialisation fail.
     */
    public static HashMap<String, Object> config = (HashMap<String, Object>) GameConfig.getConfig().get("birthdayBasket");


    public static String targetResource = (String) config.get("targetResource");
    public static int presentPrice0 = (Integer)((ArrayList)config.get("presentPrice")).get(0);
    public static int presentPrice1 = (Integer)((ArrayList)config.get("presentPrice")).get(1);
    public static int presentPrice2 = (Integer)((ArrayList)config.get("presentPrice")).get(2);
    public static int presentPrice3 = (Integer)((ArrayList)config.get("presentPrice")).get(3);
    public static int[] presentPrices = new int[4];
    public static int resetPeriod;
    public static HashMap<String, Object> effects;
    public static ArrayList<String> presentBonuses;

    static
    {
        // Copies the four configured prices into an array so they can be read by index 0 to 3.
        presentPrices[0] = presentPrice0;
        presentPrices[1] = presentPrice1;
        presentPrices[2] = presentPrice2;
        presentPrices[3] = presentPrice3;
        resetPeriod = (Integer)config.get("resetPeriod");
        effects = (HashMap<String, Object>) config.get("effects");
        presentBonuses = (ArrayList<String>) config.get("presentBonuses");

        // Sound effects are registered once, when the class is loaded, before any instance plays
        // them.
        SoundManager.loadEffect(R.raw.snowman);
        SoundManager.loadEffect(R.raw.gift_open);
    }

    @Override
    public Object getConditions() {
        // The event's conditions are the player's current balloon count, in the list form built by
        // getResourceItems.
        return getResourceItems();
    }

    //=============================================================================================
    // Создание
    //=============================================================================================
    public BirthdayBasketEvent(int aEventId, HashMap<String, Object> aOptions) {
        super(aEventId, aOptions);
    }

    //=============================================================================================
    // Возвращает путь к иконке события
    //=============================================================================================
    @Override
    public String getIconPath() {
        return "events/event_birthday_cake_13.png";
    }

    //=============================================================================================
    // Показывает окно события
    //=============================================================================================
    @Override
    public void refresh() {
        // Refresh only shows the timer dialog; it does not re-check spawns.
        scheduleEventTimer();
    }

    //=============================================================================================
    // Показывает окно с таймером события
    //=============================================================================================
    private void scheduleEventTimer() {
        if (!ServiceLocator.getGameController().isDirty()) {
            // Remaining time is the end time minus the current time, in GameTimer's units. For
            // example, an end time of 5000 at time 4200 gives 800, which is then truncated to int
            // for the dialog.
            long timerToShow = (long) (eventManager.getEventInfo(eventId).getEndTime() - GameTimer.currentTime());
            EventRewardDialog.show((int) timerToShow, "birthdayBasket");
        }
    }

    //=============================================================================================
    // Возвращает имя события
    //=============================================================================================
    @Override
    public String getName2() { return "birthdayBasket"; }


    //=============================================================================================
    // Запускает эвент.
    //=============================================================================================
    private void startEvent5() {
        // Counters are reset and this object is registered as the PersonController listener before
        // counting and spawning, so callbacks from the new visitors reach this instance.
        recordStats();
        ServiceLocator.getGameController().setHealth(2);
        // activeCount and targetCount are kept in the options map rather than in fields.
        setActiveCount(0);
        setTargetCount(0);

        registerMonsterListener();
        checkSpawnMonsters();
    }

    //=============================================================================================
    // Инициализирует статистику эвента.
    //=============================================================================================
    private void recordStats() {
        // The presents counter is zeroed on every start. The total counter is zeroed only when no
        // "birthday_basket" building is on the map, so a player who already has one keeps the
        // total.
        AchievementManager.getInstance().setCounter(0L, "count_birthday_basket_prents");

        if (ServiceLocator.getMap().getBuildingCount("birthday_basket") <= 0)
            AchievementManager.getInstance().setCounter(0L, "count_total_birthday_basket");
    }

    //=============================================================================================
    private void stopEvent6() {
        PersonController pc = ServiceLocator.getMap().getPersonController();
        pc.clearVisitors();
        // Detaching the listener stops PersonController from calling back into a finished event.
        pc.setListener(null);

        if (executor != null) {
            // Shutdown exceptions are swallowed so that the rest of the teardown still runs.
            try {
                executor.shutdownNow();
            } catch (Exception e) { }
        }

        if (monsterExecutor != null) {
            try {
                monsterExecutor.shutdownNow();
            } catch (Exception e) { }
        }

        ServiceLocator.getGameController().setLevel(2);

        // The "removeResources" config entry is optional; when it is absent, nothing is removed.
        ArrayList<String> removeAtFin = getRemovableResources();
        if (removeAtFin != null) ServiceLocator.getPlayer().getResourceManager().removeResources(removeAtFin);
    }

    //=============================================================================================
    // Возвращает список ресурсов, которые должны быть удалены после окончания события.
    //=============================================================================================
    private ArrayList<String> getRemovableResources() {
        return (ArrayList<String>)config.get("removeResources");
    }

    //=============================================================================================
    // Устанавливает текщий уровень события
    //=============================================================================================
    @Override
    public void setStatus(int aNewStatus) {
        // Status 0 wires four bus listeners and starts the event. Statuses 1 and 2 tear it down.
        // All four listeners are removed before the event is torn down.
        if (aNewStatus == 0) {
            // Starts the event again each time the home island's map finishes loading, because the
            // island-loading listener below stops the schedulers whenever another island loads.
            mapLoadedListener = new EventListener("NotifyMapLoaded") {
                @Override
                public void onEvent(Object sender_, Object args_) {
                    if (ServiceLocator.getGameController().getCurrentIslandId() == 0)
                        startEvent5();
                }
            };
            EventBus.getInstance().addListener(mapLoadedListener);

            boatArrivedListener = new EventListener("NotifyBoatArrived") {
                @Override
                public void onEvent(Object sender_, Object args_) {
                    // A boat arrival is another chance to top the visitors back up to the
                    // configured total.
                    if (!ServiceLocator.getGameController().isDirty())
                        checkSpawnMonsters();
                }
            };
            EventBus.getInstance().addListener(boatArrivedListener);

            islandLoadingListener = new EventListener("NotifyIslandLoading") {
                @Override
                public void onEvent(Object sender_, Object args_) {
                    // Shutting both schedulers down here drops any queued spawns before a
                    // different island is loaded.
                    try {
                        if (monsterExecutor != null) monsterExecutor.shutdownNow();
                        if (executor != null) executor.shutdownNow();
                    } catch (Exception e) { }
                }
            };
            EventBus.getInstance().addListener(islandLoadingListener);

            personRemovedListener = new EventListener("NotifyPersonRemoved") {
                @Override
                public void onEvent(Object sender_, Object args_) {
                    // args_ is cast to a list of removed visitor names, and one respawn is
                    // scheduled per "birthdayBasket" entry. Each scheduleSpawns call replaces the
                    // scheduler, though, so with two entries only the spawn from the last call
                    // stays queued.
                    if (((ArrayList) args_).contains("birthdayBasket")) {
                        for (String person : (ArrayList<String>) args_)
                            if (person.equals("birthdayBasket"))
                                scheduleSpawns(1);
                    }

                    Log.v("visitor", "Monsters checked, monsters count =" + ServiceLocator.getMap().getPersonController().getVisitorList().size());
                }
            };
            EventBus.getInstance().addListener(personRemovedListener);

            // Starts immediately as well, without waiting for the next map-load notification.
            startEvent5();
        }
        else if (aNewStatus == 1 || aNewStatus == 2) {
            EventBus.getInstance().removeListener(mapLoadedListener);
            EventBus.getInstance().removeListener(boatArrivedListener);
            EventBus.getInstance().removeListener(islandLoadingListener);
            EventBus.getInstance().removeListener(personRemovedListener);
            stopEvent6();
        }
    }

    //=============================================================================================
    // Показывает диалог в зависимости от состояния
    //=============================================================================================
    private void showStatusDialog(final int status) {
        // The dialog is built inside a Runnable passed to runOnUiThread, so this method can be
        // called from the spawn scheduler's thread.
        c.h().b().runOnUiThread(new Runnable() {
            public void run() {
                Resources r = c.h().b().getResources();

                // Any status other than 0, 1 or 2 shows the dialog with these placeholder strings
                // and no callback.
                String title = "null";
                String text = "null";
                String button = "null";

                MessageDialog.Callback callback = null;

                // Статус 0 - если корзинка не построена
                if (status == 0) {
                    title = r.getString(R.string.birthdayBasket_build_buildig_title);
                    text = r.getString(R.string.birthdayBasket_event_build_building_text);
                    button = r.getString(R.string.buttonBuildText);

                    // Only the build dialog gets a callback; its button opens the info window for
                    // "dr15_basket".
                    callback = new MessageDialog.Callback() {
                        @Override
                        public void onClick() {
                            BuildingInfoWindow.show("dr15_basket", false, IslandGameController.getLocalizedStringById(R.string.birthdayBasket_birthday_basket_info));
                        }
                    };
                }
                // Статус 1 - если пришел монстр и есть презент для освобождения корзинки
                else if (status == 1) {
                    title = r.getString(R.string.birthdayBasket_event_take_present_title);
                    text = r.getString(R.string.birthdayBasket_event_take_present_text);
                    button = r.getString(R.string.birthdayBasket_event_take_present_button);
                }
                // Статус 2 - если нет места для добавления нового снеговичка
                else if (status == 2) {
                    title = r.getString(R.string.birthdayBasket_event_sledge_overflow_title);
                    text = r.getString(R.string.birthdayBasket_event_sledge_overflow_text);
                    button = r.getString(R.string.buttonOkText);
                }

                MessageDialog.show(title, text, button, callback, null, null);
            }
        });
    }

    //=============================================================================================
    private void setActiveCount(int aNewCount)
    {
        options.put("activeCount", aNewCount);
    }

    //=============================================================================================
    private void setTargetCount(int aNewCount)
    {
        options.put("targetCount", aNewCount);
    }

    //=============================================================================================
    // Проверяет нужно ли спавнить монстров, если нужно спавнит
    //=============================================================================================
    private void checkSpawnMonsters() {
        if (!ServiceLocator.getGameController().isDirty() && ServiceLocator.getEventManager().getActiveEvent("birthdayBasket") != null)
            spawnMissingMonsters();
    }

    //=============================================================================================
    // Проверяет можно ли спавнить монстра
    //=============================================================================================
    private boolean canSpawnMonster() {
        // Counts visitors whose id, split on "_", has "birthdayBasket" as its first part. An id
        // with no underscore, such as "birthdayBasket" itself, also counts, and null ids are
        // skipped.
        PersonController pc = ServiceLocator.getMap().getPersonController();
        ArrayList<BubbleCreature> visitors = pc.getVisitorList();

        int monsterCount = 0;
        int totalMonsterCount = (Integer)config.get("totalMonsterCount");

        for (int i = 0; i < visitors.size(); i++) {
            String visitorId = visitors.get(i).getVisitorId();
            if (visitorId != null) {
                String[] visitorIdParts = visitorId.split("_");
                if (visitorIdParts[0].equals("birthdayBasket"))
                    monsterCount++;
            }
        }

        // Spawning is allowed while the count is at most totalMonsterCount: with a total of 3,
        // counts from 0 to 3 return true and a count of 4 returns false.
        if (monsterCount <= totalMonsterCount)
            return true;

        return false;
    }

    //=============================================================================================
    // Планирует спавн заданного кол-ва монстров
    //=============================================================================================
    private void scheduleSpawns(int count) {
        // Any earlier scheduler is stopped first, so its still-queued spawns are cancelled rather
        // than merged into the new batch.
        if (monsterExecutor != null)
            try {
                monsterExecutor.shutdownNow();
            } catch (Exception e) {
                e.printStackTrace();
            }
        // A single thread runs the spawns one at a time, in order of their delays.
        monsterExecutor = new ScheduledThreadPoolExecutor(1);

        for (int i = 0; i < count; i++) {
            // The limit is checked here, against the visitors present when each spawn is
            // scheduled, and checked again when the spawn runs.
            if (canSpawnMonster()) scheduleSpawn(1000, i);
        }
    }

    //=============================================================================================
    // Спавнит недостающее кол-во монстров
    //=============================================================================================
    private void spawnMissingMonsters() {
        // Only the home island receives these visitors.
        if (ServiceLocator.getGameController().getCurrentIslandId() == 0) {
            PersonController pc = ServiceLocator.getMap().getPersonController();
            int totalMonsterCount = (Integer) config.get("totalMonsterCount");
            ArrayList<BubbleCreature> visitors = pc.getVisitorList();

            int monsterCount = 0;

            for (int i = 0; i < visitors.size(); i++) {
                String visitorId = visitors.get(i).getVisitorId();
                if (visitorId != null) {
                    String[] visitorIdParts = visitorId.split("_");
                    if (visitorIdParts[0].equals("birthdayBasket"))
                        monsterCount++;
                }
            }

            // Schedules exactly the shortfall: with totalMonsterCount 5 and 2 event visitors
            // present, 3 spawns are queued. A result of zero or less queues nothing but still
            // replaces the scheduler.
            scheduleSpawns(totalMonsterCount - monsterCount);
        }
    }

    /**
     * Returns one of "default0" through "default4", chosen uniformly by nextInt(5).
     */
    private static String pickMonsterType(HashMap<String, Object> aMonsters) {
        int index = random.nextInt(5);
        return String.format("default%d", index);
    }

    /**
     * Each spawn waits delay times number milliseconds, so with a delay of 1000 the spawns
     * numbered 0, 1 and 2 fire at 0, 1000 and 2000 ms.
     */
    private void scheduleSpawn(int delay, final int number) {
        monsterExecutor.schedule(new Runnable() {
            public void run() {
                // The checks run on the scheduler thread. If they fail, the whole scheduler is
                // shut down, which cancels the rest of the batch.
                if (!ServiceLocator.getGameController().isDirty() && ServiceLocator.getGameController().getCurrentIslandId() == 0) {
                    // The spawn body is handed as a Runnable to c.h().f().a, and the limit, dirty
                    // and busy checks are repeated inside it because state can change between
                    // scheduling and running.
                    c.h().f().a(new Runnable() {
                        public void run() {
                            SettingsReader settings = ServiceLocator.getSettingsReader();
                            PersonController pc = ServiceLocator.getMap().getPersonController();

                            if (!BirthdayBasketEvent.this.canSpawnMonster())
                                return;

                            GameController control = ServiceLocator.getGameController();
                            if (control.isDirty()) return;
                            if (control.isBusy()) return;

                            // The check callback decides, from the state of the basket building,
                            // which dialog this visitor shows.
                            pc.spawnVisitorWithCallback("birthdayBasket", pickMonsterType((HashMap<String, Object>)settings.getSetting("monsters")), null, new PersonController.ConditionCallback() {
                                @Override
                                public boolean check() {
                                    boolean handled;
                                    // Статус 0 - если корзинка не построена
                                    if (ServiceLocator.getMap().getBuildingCount("dr15_basket") == 0) {
                                        showStatusDialog(0);
                                        handled = true;
                                    }
                                    // Статус 1 - если пришел монстр и есть презент для освобождения корзинки
                                    else if (ServiceLocator.getMap().getBuildingManager().getBuilding("dr15_basket") != null
                                    && ((BirthdayBasket15) ServiceLocator.getMap().getBuildingManager().getBuilding("dr15_basket")).getPresentState() == 1) {
                                        showStatusDialog(1);
                                        handled = true;
                                    }
                                    else {
                                        handled = false;
                                    }

                                    // When neither dialog applies, the upgrade sound plays
                                    // instead.
                                    if (!handled)
                                        SoundManager.playEffect(R.raw.upgrade);
                                    // Runs on every check, whether or not a dialog was shown, so
                                    // the visitor count is reconsidered each time.
                                    onMonsterRemoved();
                                    return handled;
                                }
                            });
                            Log.v("visitor", "Adding one monster! number = " + number);
                        }
                    });
                } else {
                    try {
                        monsterExecutor.shutdownNow();
                    } catch (Exception e) { }
                    return;
                }
            }
        }, (long)(delay * number), TimeUnit.MILLISECONDS);
    }

    /**
     * Counts event visitors the same way canSpawnMonster does and refills only when exactly one is
     * left, since total - count == total - 1 reduces to count == 1. For example, with a total of 5
     * and 1 visitor left, checkSpawnMonsters queues 4 more.
     */
    public void onMonsterRemoved() {
        if (ServiceLocator.getGameController().getCurrentIslandId() == 0) {
            PersonController pc = ServiceLocator.getMap().getPersonController();
            int totalMonsterCount = (Integer) config.get("totalMonsterCount");
            ArrayList<BubbleCreature> visitors = pc.getVisitorList();

            int monsterCount = 0;

            for (int i = 0; i < visitors.size(); i++) {
                String visitorId = visitors.get(i).getVisitorId();
                if (visitorId != null) {
                    String[] visitorIdParts = visitorId.split("_");
                    if (visitorIdParts[0].equals("birthdayBasket"))
                        monsterCount++;
                }
            }

            if (totalMonsterCount - monsterCount == totalMonsterCount - 1) {
                checkSpawnMonsters();
            }
        }
    }

    //=============================================================================================
    private void registerMonsterListener() {
        // This object receives PersonController callbacks until stopEvent6 clears the listener.
        ServiceLocator.getMap().getPersonController().setListener(this);
    }

    //=============================================================================================
    public ArrayList<HashMap<String, Object>> getResourceItems() {
        // Builds one entry per requested resource. Only "balloon" is requested, so a player with 7
        // balloons gets a single map of type "resource", subtype "balloon" and current 7.
        ArrayList<HashMap<String, Object>> items = new ArrayList<>();

        ArrayList<String> requestedResources = new ArrayList<>();
        requestedResources.add("balloon");

        ResourceManager resources = ServiceLocator.getPlayer().getResourceManager();

        for (String resourceId : requestedResources) {
            HashMap<String, Object> item = new HashMap<String, Object>();
            item.put("type", "resource");
            item.put("subtype", resourceId);
            int count = resources.getResourceCount(resourceId);
            item.put("current", count);
            items.add(item);
        }

        return items;
    }
}
