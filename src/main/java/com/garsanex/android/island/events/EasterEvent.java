/*
 * Runs a three-stage seasonal event on the island map, keyed to which configured stage buildings
 * are placed, built or counted in achievements. setStatus subscribes to map-loaded, placement and
 * build notifications; these recompute the current stage, stored in options under currentStage
 * with -1 meaning none yet, and updateStageWalkers spawns that stage's walkers. Stages -1 and 0
 * run a badge-matching game with BarUnit walkers cycling through hidden badges, and stage 1 runs a
 * game where walkers must be tapped in a hidden number order. Stage 2 keeps that game and adds
 * BubbleCreature walkers going from pier to admin that trade resources through a dialog. Delayed
 * tap follow-ups run on a lazily created single-thread executor and release the flags that block
 * further taps meanwhile.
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
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.ObjectList;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ScreenConstants;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.TileSelection;
import com.garsanex.android.island.bonus2.BonusTable;
import com.garsanex.android.island.bonus2.RewardItem;
import com.garsanex.android.island.building.BrokenPierBuilding;
import com.garsanex.android.island.building2.ArrivalListener;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.building2.BubbleCreature;
import com.garsanex.android.island.building2.PersonController;
import com.garsanex.android.island.dialogs.BuildingInfoWindow;
import com.garsanex.android.island.dialogs.EasterResourceDialog;
import com.garsanex.android.island.dialogs.EventRewardDialog;
import com.garsanex.android.island.dialogs.WindowUtils;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.creatures.BarUnit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.a.d_2;

public class EasterEvent extends EventActionBase implements EventHandler {
    /**
     * Read once when the class loads, from the events entry named easter15; its stages list
     * supplies every per-stage building, count, badge and bonus name read below.
     */
    public static HashMap<String, Object> config = (HashMap) GameConfig.getEvents().get("easter15");
    /**
     * The listener instances are kept in fields so the removal branch of setStatus can hand the
     * same objects back to the EventBus.
     */
    private EventListener buildingBuiltListener;
    private EventListener placeBuildingListener;
    private EventListener loadedListener;
    private EventListener islandLoadingListener;

    // Walkers
    private ArrayList<BarUnit> firstStageWalkers;
    /**
     * After a paid shuffle, each walker's text holds its secret order number and the list order
     * puts the tapped starter at position 0.
     */
    private ArrayList<BarUnit> secondStageWalkers;
    /**
     * Each bubble's text is its id and doubles as the key into the thirdStageConditions map in
     * options.
     */
    private ArrayList<BubbleCreature> thirdStageWalkers;

    // first stage badges: back badge first, then the hidden ones
    private ArrayList<String> badgeNames;

    // position of the target badge in each walker's sequence
    private int[] targetBadgeIndexes;

    // badge indexes each walker cycles through
    private int[][] walkerBadgeSequences;

    /**
     * Re-entry guard for updateStageWalkers, so a spawn already in progress is not started again
     * by a callback it triggers.
     */
    boolean busy = false;
    /**
     * Created on first need by either tap handler and shared by both; nulled after shutdown so the
     * next tap builds a new one.
     */
    private ScheduledThreadPoolExecutor executor;
    /**
     * Set on a first-stage tap and cleared by the delayed follow-up Runnable, which runs off the
     * tapping thread; volatile keeps that write visible to the next tap.
     */
    private volatile boolean clickInProgress = false;
    /**
     * True once a second-stage round is paid for and numbered; a miss leaves it true, so a retry
     * keeps the same numbers and costs no energy, and only a full win resets it.
     */
    private boolean secondStageShuffled = false;
    /**
     * Blocks second-stage taps until the scheduled follow-up of the previous tap has run.
     */
    private boolean secondStageInProgress = false;
    /**
     * Last order number matched in the current streak; -1 means the next correct tap must show 0.
     */
    private int matchCount = -1;
    /**
     * Id of the last removed third-stage walker, reused for the next spawned bubble.
     */
    String lastWalkerId = null;

    @Override
    public String getName2() { return "easter15"; }

    @Override
    public String ignoreEvent() { return "events/event_easter.png"; }

    /**
     * Reopens the event window with the time left.
     */
    @Override
    public void refresh() { updateTimer(); }

    /**
     * The three walker lists are created up front so the clear methods can iterate them before
     * anything has been spawned.
     */
    public EasterEvent(int eventId, HashMap<String, Object> parameters)
    {
            super(eventId, parameters);

            firstStageWalkers = new ArrayList<>();

            secondStageWalkers = new ArrayList<>();

            thirdStageWalkers = new ArrayList<>();

    }


    /**
     * Status 0 wires the listeners and rebuilds the walkers; 1 and 2 detach all four listeners,
     * drop the walkers and remove the configured resources. Any other value does nothing.
     */
    @Override
    public void setStatus(int status)
    {
        if(status == 0)
        {
            // event is running
            if (eventManager.getEvent(eventId)!=null)
            {
                // event is active
            }

            // Rebuilds every walker group once the map reports it has loaded.
            loadedListener = new EventListener("NotifyMapLoaded")
            {
                @Override
                public void onEvent(Object sender, Object data) {
                    d_2.a().d(this);
                    reload();
                }
            };
            EventBus.getInstance().addListener(loadedListener);

            placeBuildingListener = new EventListener("NotifyPlaceBuilding")
            {
                @Override
                public void onEvent(Object sender, Object data) {
                    // The notification data is a map carrying placed, state and the Building
                    // itself.
                    onBuildingPlaced((HashMap<String, Object>) data);
                }
            };
            EventBus.getInstance().addListener(placeBuildingListener);

            buildingBuiltListener = new EventListener("NotifyBuildingBuilt")
            {
                @Override
                public void onEvent(Object sender, Object data) {
                    onBuildingBuilt((Building) data);
                }
            };

            // shutdownNow discards delayed tap follow-ups still queued, and the third-stage list
            // is emptied without destroying its creatures.
            islandLoadingListener = new EventListener("NotifyIslandLoading")
            {
                @Override
                public void onEvent(Object sender, Object data) {
                    if (executor != null) {
                        try {
                            executor.shutdownNow();
                            executor = null;
                        }
                        catch (Exception e) {
                        }
                    }
                    thirdStageWalkers.clear();
                }
            };

            EventBus.getInstance().addListener(buildingBuiltListener);

            // Brings the walkers in line with the current map straight away rather than waiting
            // for the first notification.
            reload();
        }
        else if(status == 1 || status==2)
        {
            //event removed
            EventBus.getInstance().removeListener(loadedListener);
            EventBus.getInstance().removeListener(placeBuildingListener);
            EventBus.getInstance().removeListener(buildingBuiltListener);
            EventBus.getInstance().removeListener(islandLoadingListener);

            //cleanup
            resetWalkers();
        }
    }


// reload event data
    private void reload() {
        clearFirstStageWalkers();
        clearSecondStageWalkers();
        clearThirdStageWalkers();

        showPierHint();

        if (!tryAdvanceStage()) {
            updateStageWalkers();
        }
    }

//  reset event data
    private void resetWalkers() {
        // The pier badge added by showPierHint is removed along with the walkers.
        BrokenPierBuilding pier = (BrokenPierBuilding) ServiceLocator.getMapController().getBuildings().findById("pier");
        if (pier!=null) pier.removePierBadge();

        clearFirstStageWalkers();
        clearSecondStageWalkers();
        clearThirdStageWalkers();

        // Items listed under removeResources in the config are taken out of the player's
        // inventory; with no such list nothing is removed.
        if (getRemovedResources()!=null)
            ServiceLocator.getUserProfile().getInventory().removeResources(getRemovedResources());
    }

    private int getCurrentStage() {
        // A missing entry means no stage has been reached, reported as -1.
        Integer stage = (Integer) options.get("currentStage");
        return (stage==null ? -1 : stage.intValue());
    }

    /**
     * Searches from the last stage down, so a building named in several stages maps to the highest
     * one. Not found gives -2, kept apart from -1, which means before any stage.
     */
    private int getStageIndex(String buildingName) {
        ArrayList<HashMap<String, Object>> stages = (ArrayList<HashMap<String, Object>>) config.get("stages");
        for (int i=stages.size()-1; i>=0; i--)
            if (buildingName.equals(stages.get(i).get("building")))
                return i;
        return -2;
    }

    private int getStageCount() {
        ArrayList<HashMap<String, Object>> stages = (ArrayList<HashMap<String, Object>>) config.get("stages");
        return stages.size();
    }

    private String getStageBuilding(int stageIndex) {
        return (String)getStageConfig(stageIndex).get("building");
    }

    private HashMap<String, Object> getStageConfig(int stageIndex) {
        ArrayList<HashMap<String, Object>> stages = (ArrayList<HashMap<String, Object>>) config.get("stages");
        // Before any stage, stage 0's settings are used; an index past the end yields null.
        if (stageIndex==-1) stageIndex = 0;
        return (stageIndex<stages.size() ? stages.get(stageIndex) : null);
    }

// listening for placed buildings
    private void onBuildingPlaced(HashMap<String, Object> objects) {
        Boolean placed = (Boolean)objects.get("placed");
        Integer state = (Integer) objects.get("state");
        if (placed!=null && placed && state!=null && state==2) {
            Building building = (Building)objects.get("building");
            String buildingName = building.getName();
            int currentStage = getCurrentStage();
            int stageIndex = getStageIndex(buildingName);

            boolean isARelevantStageBuilding = !(currentStage==-1 && stageIndex<=0) && stageIndex!=-2 && stageIndex>currentStage;
            if (isARelevantStageBuilding)
                setStage(stageIndex, false);
        }
    }

// listening for finished buildings
    private void onBuildingBuilt(Building building) {
        // Unlike placement, >= lets finishing the current stage's building re-run setStage with
        // the visual effect and respawn walkers.
        int stageIndex = getStageIndex(building.getName());
        int currentStage = getCurrentStage();
        if (stageIndex!=-2 && stageIndex>=currentStage)
            setStage(stageIndex, true);
        // Finishing the artist house only adds an alert about a new game; it changes no stage.
        if (building.getName().equals("easter_artist_house")) {
            MessageDialog.show(
                    IslandGameController.getLocalizedStringById(R.string.new_match3_game_alert_title),
                    IslandGameController.getLocalizedStringById(R.string.new_match3_game_alert_text),
                    IslandGameController.getLocalizedStringById(R.string.buttonOkText),
                    null, null, null
            );
        }
    }

// shows the event window with the time left
    private void updateTimer() {
        if (!ServiceLocator.getGameController().isGuestMode()) {
            // The remaining time is end time minus current time, narrowed to int before display;
            // guest mode shows nothing.
            EventRewardDialog.show((int) (long) (eventManager.getEvent(eventId).getEndTime() - GameTimer.getCurrentTime()), "easter15");
        }
    }

// resources removed when the event ends
    private ArrayList<String> getRemovedResources() {
        return (ArrayList<String>) config.get("removeResources");
    }

// checking Stage Build
    private boolean tryAdvanceStage() {
        // Walks stages from last to first. The first stage whose building has a nonzero
        // count_total_ achievement counter wins, with walkers. Otherwise the first stage whose
        // building stands on the map decides: at or past the current stage it returns true,
        // setting that stage without walkers only if the building state is 1; below the current
        // stage it returns false. With none found it returns false.
        int stagesCount = getStageCount();
        ObjectList<Building> buildings = ServiceLocator.getMapController().getBuildings();

        for (int i=stagesCount-1; i>=0; i--) {
            String buildingName = getStageBuilding(i);
            Building building = buildings.findById(buildingName);

            long buildingCountSpent = AchievementManager.getInstance().getCounter("count_total_" + buildingName);
            if (buildingCountSpent>0) {
                setStage(i, true);
                return true;
            }

            if (building!=null) {
                if (i >= getCurrentStage()) {
                    if (building.getState() == 1)
                        setStage(i, false);
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    private void setStage(int index, boolean visualEffect) {
        ArrayList<HashMap<String, Object>> stages = (ArrayList<HashMap<String, Object>>) config.get("stages");
        // Indexes at or past the stage count are ignored and the stored stage stays unchanged.
        if (index<stages.size()) {
            Log.v(getClass().getName(), "new stage = " + String.valueOf(index));
            options.put("currentStage", index);

            String stage0Building = String.valueOf(getStageConfig(1).get("building"));
            String stage2Building = String.valueOf(getStageConfig(2).get("building"));

            // From stage 1 on the badge-matching walkers are removed, since updateStageWalkers no
            // longer spawns them.
            if (index>0) {
                clearFirstStageWalkers();
            }

            // Without the visual effect only the stored stage changes; walkers are refreshed later
            // by reload or another notification.
            if (visualEffect) {
                updateStageWalkers();
            }
        }
    }

    protected void showPierHint() {
        BrokenPierBuilding pier = (BrokenPierBuilding) ServiceLocator.getMapController().getBuildings().findById("pier");
        // The hint badge is added only outside guest mode, with the pier present and getBaseCost
        // false; reaching the badge reopens the event window.
        if (!ServiceLocator.getGameController().isGuestMode() && pier!=null && !pier.getBaseCost()) {
            pier.addPierBadgeFlagged(
                    "icons/resources/decoratedEgg_large.png",
                    false,
                    new ArrivalListener() {
                        @Override
                        public void onArrive() {
                            if (!ServiceLocator.getGameController().isGuestMode()) {
                                updateTimer();
                            }
                        }
                        @Override
                        public void onLeave() {
                        }
                    }
                    );

            // badge pulses forever
            pier.getPierBadge().runAction(org.cocos2d.a.a.c.a(org.cocos2d.a.d.n.a(
                    org.cocos2d.a.d.m.a(0.4f, 0.82f),
                    org.cocos2d.a.d.m.a(0.4f, 1.0f)
                )));
        }
    }

    public boolean shouldShowHint() {
        // True until markHintShown stores the hintButtonWindowClicked flag in options.
        return !CommonUtils.toBoolean(options.get("hintButtonWindowClicked"));
    }

    public void markHintShown() {
        options.put("hintButtonWindowClicked", true);
    }

    public void showStageDialog() {
        String title = "";
        String text = "";
        String ok = "";
        // Stages outside -1 to 2 leave the title empty, and the check below then shows no dialog.
        switch (getCurrentStage()) {
            case -1: {
                title = IslandGameController.getLocalizedStringById(R.string.easter15_0_stage_title);
                text = IslandGameController.getLocalizedStringById(R.string.easter15_0_stage_text);
                ok = IslandGameController.getLocalizedStringById(R.string.patrickGameHintButton);
                break;
            }
            case 0: {
                title = IslandGameController.getLocalizedStringById(R.string.easter15_1_stage_title);
                text = IslandGameController.getLocalizedStringById(R.string.easter15_1_stage_text);
                ok = IslandGameController.getLocalizedStringById(R.string.buttonOkText);
                break;
            }
            case 1: {
                title = IslandGameController.getLocalizedStringById(R.string.easter15_2_stage_title);
                text = IslandGameController.getLocalizedStringById(R.string.easter15_2_stage_text);
                ok = IslandGameController.getLocalizedStringById(R.string.buttonOkText);
                break;
            }
            case 2: {
                title = IslandGameController.getLocalizedStringById(R.string.easter15_3_stage_title);
                text = IslandGameController.getLocalizedStringById(R.string.easter15_3_stage_text);
                ok = IslandGameController.getLocalizedStringById(R.string.buttonOkText);
                break;
            }
        }
        if (!title.equals(""))
            MessageDialog.show(title, text, ok, null, null, null);
    }

    // spawn the walkers of the current stage
    private void updateStageWalkers() {
        // Guest mode never gets walkers. Stage 2 keeps the ordering game running alongside the
        // trading bubbles.
        if (!ServiceLocator.getGameController().isGuestMode() && !busy) {
            busy = true;
            switch (getCurrentStage()) {
                case -1:
                case 0:
                    spawnFirstStageWalkers();
                    break;
                case 1:
                    spawnSecondStageWalkers();
                    break;
                case 2:
                    spawnSecondStageWalkers();
                    ensureThirdStageWalkers();
                    break;
            }
            busy = false;
        }
    }

    // FIRST STAGE GAME
    private void spawnFirstStageWalkers() {

        int size = 0;

        // menCount from stage 0 sets how many badge walkers a full set has.
        size = CommonUtils.toInt(getStageConfig(0).get("menCount"));
        // A full set is kept as is; anything short of it is cleared and rebuilt from scratch, new
        // target included.
        if (firstStageWalkers.size() == size) return;
        clearFirstStageWalkers();

        String stage0BackBadge = String.valueOf(getStageConfig(0).get("backBadge"));

        // Index 0 is always the back badge and indexes 1 and up are the hidden badges, so sequence
        // values index this list.
        badgeNames = new ArrayList<>();
        badgeNames.add(stage0BackBadge);
        badgeNames.addAll((ArrayList<String>)getStageConfig(0).get("hiddenBadges"));

        targetBadgeIndexes = new int[size];

        // Six slots per walker: slot 0 for the back badge, slots 1 to 5 for the badges it cycles
        // through.
        walkerBadgeSequences = new int[size][6];

        // one hidden badge every walker has to show
        int targetIndex = CommonUtils.randomInt(1, badgeNames.size());
        String targetBadge = badgeNames.get(targetIndex);

        // Shared by all walkers of this spawn; it counts how often each badge has been used so
        // buildBadgeSequence can avoid using one more than three times.
        HashMap<String, Object> badgeHash = new HashMap<>();

        for (int i=0; i<size; i++) {
            // Without a pier no walker is created, so the set ends up short and is rebuilt on the
            // next update.
            BrokenPierBuilding pier = (BrokenPierBuilding) ServiceLocator.getMapController().getBuildings().findById("pier");
            if (pier!=null) {
                BarUnit walker = new BarUnit(pier.getMap(), pier, new Random().nextBoolean());
                if (walker!=null) {
                    if (walker.placeRandomly() && walker.startWalking(0.1f)) {
                        PersonController personController = ServiceLocator.getMapController().getPersonController();
                        // The index passed in is the list size before adding, so walkers that
                        // failed to place leave no gap and targetBadgeIndexes and
                        // walkerBadgeSequences line up with list positions.
                        setupWalker(firstStageWalkers.size(), targetBadge, walker, badgeHash);
                        personController.addPerson(walker);
                        firstStageWalkers.add(walker);
                    }
                } else {
                    Log.e(getClass().getName(), "could not add walker!");
                }
            }
        }
    }
    /**
     * Gives the walker a fresh sequence, shows the back badge, preloads the reverse side with
     * sequence slot 1, and routes taps and leaving to the stage handlers.
     */
    private void setupWalker(final int i, final String targetBadge, final BarUnit walker, final HashMap<String, Object> badgeHash) {
        String stage0BackBadge = String.valueOf(getStageConfig(0).get("backBadge"));
        walkerBadgeSequences[i] = buildBadgeSequence(i, badgeNames.get(0), targetBadge, badgeHash);

        String ontapBadge = badgeNames.get(walkerBadgeSequences[i][1]);
        walker.setBadge(stage0BackBadge);
        // The text serves as the walker's tap counter and starts at 0.
        walker.setText("0");
        walker.setReverseBadge(ontapBadge);
        walker.setListener(new ArrivalListener() {
            @Override
            public void onArrive() {
                onFirstStageWalkerClicked(walker);
            }
            @Override
            public void onLeave() {
                onFirstStageWalkerRemoved();
            }
        });
    }
    /**
     * Builds a six-slot sequence: badge1 first, then five distinct picks, with badge2 forced into
     * slot slotTaken unless a random pick already placed it. Example: badgeNames [back, A, B, C,
     * D, E, F], target C, slotTaken 3, random picks A, E, B then F give [back, A, E, B, C, F],
     * target position 4 and indexes [0, 1, 5, 2, 3, 6].
     */
    private int[] buildBadgeSequence(int i, String badge1, String badge2, HashMap<String, Object> badgeHash) {
        ArrayList<String> tempBadges = new ArrayList<>();
        int[] badgeIndices  = new int[6];
        tempBadges.add(badge1);
        ArrayList<String> ownBadges = (ArrayList<String>) badgeNames.clone();
        // Picks the slot reserved for the target badge; random picks fill every other slot.
        int slotTaken = CommonUtils.randomInt(1, 5);
        for (int j=0; j<5; j++) {
            int randIndex;
            String newBadge;
            // checking ownSlot
            if (tempBadges.contains(badge2) || j!=slotTaken) {
                // Random picks start at 1, so the back badge at index 0 of the clone is never
                // drawn again.
                randIndex = CommonUtils.randomInt(1, ownBadges.size());
                // Rejects badges already in this sequence or already used three times by other
                // walkers, dropping each rejected one from the local pool.
                while (tempBadges.contains(ownBadges.get(randIndex)) || CommonUtils.toInt(badgeHash.get(ownBadges.get(randIndex))) == 3) {
                    // At most two entries are kept in the pool; past that the loop gives up and
                    // accepts the current pick even if it repeats or is over the cap.
                    if (ownBadges.size() > 2) {
                        ownBadges.remove(randIndex);
                    }
                    else {
                        break;
                    }
                    randIndex = CommonUtils.randomInt(1, ownBadges.size());
                }
                newBadge = ownBadges.get(randIndex);
                ownBadges.remove(randIndex);
            } else {
                newBadge = badge2;
                ownBadges.remove(badge2);
            }
            tempBadges.add(newBadge);
            // Counts the use in the shared map so later walkers of the same spawn see it.
            badgeHash.put(newBadge, CommonUtils.toInt(badgeHash.get(newBadge)) + 1);
        }
        // Stays -1 when the target never entered the sequence, which advanceFirstStage answers by
        // respawning the whole set.
        targetBadgeIndexes[i] = tempBadges.indexOf(badge2);
        for (int j = 0; j < 6; j++) {
            badgeIndices[j] = badgeNames.indexOf(tempBadges.get(j));
        }
        return badgeIndices;
    }
    /**
     * The first tap in stage 0 only shows the intro dialog; later taps flip the walker, bump its
     * counter and after 400 ms update its badges and check whether every walker stands on its
     * target.
     */
    private void onFirstStageWalkerClicked(final BarUnit walker) {
        if (clickInProgress) return;
        clickInProgress = true;

        Resources res = org.cocos2d.h.c.h().b().getResources();

        // the stage hint has been shown before
        boolean firstStageBadgeClicked = CommonUtils.toBoolean(options.get("firstStageBadgeClicked"));
        // Energy is charged once per round: firstStageWalkerEnergyApplied stays true after the
        // first paid tap and is reset only when a round is won.
        if (firstStageBadgeClicked) {
            // consume energy
            if (!CommonUtils.toBoolean(options.get("firstStageWalkerEnergyApplied")) && !ServiceLocator.getUserProfile().spendEnergy(CommonUtils.toInt(getStageConfig(0).get("walkerClickCost")))) {
                WindowUtils.showNotEnoughEnergy();
                // Failing to pay releases the tap lock so the player can try again.
                clickInProgress = false;
                return;
            } else {
                options.put("firstStageWalkerEnergyApplied", true);
            }

            // turn
            walker.flip();
            // Flipping comes first, then the counter is raised by one.
            walker.setText("" + (CommonUtils.toInt((Object) walker.getText()) + 1));
            // List position of the walker, matching its row in walkerBadgeSequences and
            // targetBadgeIndexes.
            final int i = firstStageWalkers.indexOf(walker);

            // One single-thread executor is created once and reused for every tap.
            if (executor == null) executor = new ScheduledThreadPoolExecutor(1);
            // The 400 ms delay lets the flip start before the badges change.
            executor.schedule(new Runnable() {
                @Override
                public void run() {
                    org.cocos2d.h.c.h().f().a(new Runnable() {
                        @Override
                        public void run() {
                            // The counter cycles through 1 to 5. Counts 1 to 4 set the side being
                            // shown to slot count+1, count 5 sets slot 1, and count 6 is rewritten
                            // to 1 and sets slot 2, so the tap after 5 starts the cycle over.
                            int index = CommonUtils.toInt((Object) walker.getText());
                            if (walker.isFrontShown()) {
                                if (index > 4 && index < 6) {
                                    walker.setBadge(badgeNames.get(walkerBadgeSequences[i][1]));
                                } else {
                                    if (index > 5) {
                                        walker.setText("" + 1);
                                        index = 1;
                                    }
                                    index++;
                                    walker.setBadge(badgeNames.get(walkerBadgeSequences[i][index]));
                                }
                            } else {
                                if (index > 4 && index < 6) {
                                    walker.setReverseBadge(badgeNames.get(walkerBadgeSequences[i][1]));
                                } else {
                                    if (index > 5) {
                                        walker.setText("" + 1);
                                        index = 1;
                                    }
                                    index++;
                                    walker.setReverseBadge(badgeNames.get(walkerBadgeSequences[i][index]));
                                }
                            }
                            // A won round resets the energy flag, rolls the stage 0 bonus table
                            // and shows the rewards at the tapped walker.
                            if (advanceFirstStage()) {
                                options.put("firstStageWalkerEnergyApplied", false);
                                ArrayList<RewardItem> bonus = BonusTable.loadByName(String.valueOf(getStageConfig(0).get("bonus"))).rollDefault();
                                ServiceLocator.getServerStore().applyRewards(bonus);
                                ServiceLocator.getMapController().showRewards(bonus, walker.getPosition());
                            }
                            // The tap lock is released only after the follow-up has run, so taps
                            // made within those 400 ms are ignored.
                            clickInProgress = false;
                        }
                    });
                }
            }, 400L, TimeUnit.MILLISECONDS);

        } else {
            // Before the stage 0 building exists, the dialog's hint button opens that building's
            // info window.
            boolean isStageZero = (getCurrentStage() == -1);
            if (isStageZero) {
                MessageDialog.show(
                        IslandGameController.getLocalizedStringById(R.string.easter15_0_stage_title),
                        IslandGameController.getLocalizedStringById(R.string.easter15_0_stage_text),
                        res.getString(R.string.patrickGameHintButton),
                        new MessageDialog.Callback() {
                            @Override
                            public void onClick() {
                                BuildingInfoWindow.showInfo(String.valueOf(getStageConfig(0).get("building")));
                            }
                        },
                        null, null, null
                        );
                clickInProgress = false;
            } else {
                // Only in stage 0 does the first tap set the started flag; this tap shows the
                // intro and flips nothing.
                options.put("firstStageBadgeClicked", true);
                MessageDialog.show(
                        IslandGameController.getLocalizedStringById(R.string.easter15_1_stage_title),
                        IslandGameController.getLocalizedStringById(R.string.easter15_1_stage_text),
                        IslandGameController.getLocalizedStringById(R.string.buttonOkText),
                        null
                );
                clickInProgress = false;
            }
        }
    }

    /**
     * Taps are ignored while a follow-up is pending or on a walker already turned over.
     */
    private void onSecondStageWalkerClicked(final BarUnit walker) {

        if (secondStageInProgress || walker.isOpened()) return;
        secondStageInProgress = true;

        boolean gameStarted = CommonUtils.toBoolean(options.get("secondStageBadgeClicked"));
        if (gameStarted) {

            // A new round charges energy, shuffles the walkers and renumbers them.
            if (!secondStageShuffled) {
                // consume energy
                boolean hasEnough = ServiceLocator.getUserProfile().spendEnergy(CommonUtils.toInt(getStageConfig(1).get("walkerClickCost")));
                if (!hasEnough) {
                    WindowUtils.showNotEnoughEnergy();
                    secondStageInProgress = false;
                    return;
                }
                // randomize the order numbers, the clicked walker becomes the first
                Collections.shuffle(secondStageWalkers);
                // Swapping the tapped walker into position 0 gives it number 0, so the first tap
                // of every round matches.
                BarUnit firstWalker = secondStageWalkers.get(0);
                int firstIndex = secondStageWalkers.indexOf(walker);
                secondStageWalkers.set(firstIndex, firstWalker);
                secondStageWalkers.set(0, walker);
                int index = 0;
                // Numbers follow list order, 0 to menCount-1, and replace the numbers set at
                // spawn.
                for (BarUnit stageWalker : secondStageWalkers) {
                    stageWalker.setText("" + index);
                    ++index;
                }
            }
            secondStageShuffled = true;

            // turn
            String newBadge;
            int soundResource = 0;
            // The pre-increment makes the expected number one more than the last match. Example:
            // with matchCount -1 the walker showing 0 matches; after it, the one showing 1 is
            // needed.
            if (CommonUtils.toInt((Object) walker.getText()) == ++matchCount) {
                newBadge = String.valueOf(getStageConfig(1).get("goodBadge"));
                // Matching number menCount-1 completes the order: the streak and the shuffle flag
                // are reset so the next tap starts a new paid round.
                if (matchCount == CommonUtils.toInt(getStageConfig(1).get("menCount"))-1) {
                    SoundManager.playEffect(R.raw.quest);
                    secondStageShuffled = false;
                    matchCount = -1;

                    // After 1000 ms every turned walker is turned back, the stage 1 bonus is
                    // rolled and shown, and taps are allowed again.
                    if (executor == null) executor = new ScheduledThreadPoolExecutor(1);
                    executor.schedule(new Runnable() {
                        @Override
                        public void run() {
                            org.cocos2d.h.c.h().f().a(new Runnable() {
                                @Override
                                public void run() {
                                    resetSecondStageBadges();

                                    ArrayList<RewardItem> bonus = BonusTable.loadByName(String.valueOf(getStageConfig(1).get("bonus"))).rollDefault();
                                    ServiceLocator.getServerStore().applyRewards(bonus);
                                    ServiceLocator.getMapController().showRewards(bonus, walker.getPosition());

                                    secondStageInProgress = false;
                                }
                            });
                        }
                    }, 1000L, TimeUnit.MILLISECONDS);
                    soundResource = R.raw.quest;

                } else {
                    // A correct but non-final tap only locks further taps for 400 ms.
                    if (executor == null) executor = new ScheduledThreadPoolExecutor(1);
                    executor.schedule(new Runnable() {
                        @Override
                        public void run() {
                            secondStageInProgress = false;
                        }
                    }, 400L, TimeUnit.MILLISECONDS);
                }
            } else {
                // A wrong number clears the streak and turns every opened walker back after 1000
                // ms; the shuffle flag stays set, so the order and numbers are kept for the retry.
                matchCount = -1;
                soundResource = R.raw.invader_3;
                newBadge = String.valueOf(getStageConfig(1).get("badBadge"));

                if (executor == null) executor = new ScheduledThreadPoolExecutor(1);
                executor.schedule(new Runnable() {
                    @Override
                    public void run() {
                        org.cocos2d.h.c.h().f().a(new Runnable() {
                            @Override
                            public void run() {
                                resetSecondStageBadges();
                                secondStageInProgress = false;
                            }
                        });
                    }
                }, 1000L, TimeUnit.MILLISECONDS);
            }
            // The good or bad badge goes onto the side currently shown before the flip; the walker
            // is then marked opened so later taps on it are ignored until resetSecondStageBadges.
            if (walker.isFrontShown()) {
                walker.setBadge(newBadge);
            } else {
                walker.setReverseBadge(newBadge);
            }
            if (soundResource!=0) SoundManager.playEffect(soundResource);

            // turn effect
            walker.setOpened(true);
            walker.flip();
        } else {
            // The first tap only records that the intro was seen and shows it; no energy is spent.
            options.put("secondStageBadgeClicked", true);
            MessageDialog.show(
                    IslandGameController.getLocalizedStringById(R.string.easter15_2_stage_title),
                    IslandGameController.getLocalizedStringById(R.string.easter15_2_stage_text),
                    IslandGameController.getLocalizedStringById(R.string.buttonOkText),
                    null
            );
            secondStageInProgress = false;
        }
    }
    private void resetSecondStageBadges() {
        // Only opened walkers are changed: each gets the stage 1 back badge on its current side,
        // is flipped again and marked closed.
        for (BarUnit walker : secondStageWalkers) {
            if (walker.isOpened()) {
                if (walker.isFrontShown()) {
                    walker.setBadge(String.valueOf(getStageConfig(1).get("backBadge")));
                } else {
                    walker.setReverseBadge(String.valueOf(getStageConfig(1).get("backBadge")));
                }
                walker.flip();
                walker.setOpened(false);
            }
        }
    }
    /**
     * Returns true when every walker's tap counter equals its target position. On a full set the
     * same walkers get a new target and fresh sequences in place; on a short set they are cleared
     * and respawned. Both still count as a win for the caller.
     */
    private boolean advanceFirstStage() {
        for (int i = 0; i < firstStageWalkers.size(); i++) {
            // A walker whose sequence lacks the target can never win, so the whole set is rebuilt
            // and no win is reported.
            if(targetBadgeIndexes[i] < 0) {
                // need create another seq
                clearFirstStageWalkers();
                spawnFirstStageWalkers();
                return false;
            }
            else {
                if (CommonUtils.toInt((Object) firstStageWalkers.get(i).getText()) != targetBadgeIndexes[i])
                    return false;
            }
        }
        if (firstStageWalkers!=null && firstStageWalkers.size()==CommonUtils.toInt(getStageConfig(0).get("menCount"))) {
            int index=0;
            // A new target and a fresh usage map start the next round.
            int targetIndex = CommonUtils.randomInt(1, badgeNames.size());
            String targetBadge = badgeNames.get(targetIndex);
            HashMap<String, Object> badgeHash = new HashMap<String, Object>();
            for (BarUnit walker : firstStageWalkers) {
                walker.reset();
                setupWalker(index, targetBadge, walker, badgeHash);
                ++index;
            }
        } else {
            clearFirstStageWalkers();
            updateStageWalkers();
        }
        return true;
    }

    private void onFirstStageWalkerRemoved() {
        // Asks for the stage walkers to be brought back up to the configured count.
        updateStageWalkers();
        Log.v(getClass().getName(), "on1stStageWalkerRemove");
    }

    // SECOND STAGE GAME
    private void spawnSecondStageWalkers() {
        // menCount from stage 1; a full set is kept, anything else is rebuilt.
        int size = CommonUtils.toInt(getStageConfig(1).get("menCount"));
        if (secondStageWalkers.size() == size) return;
        clearSecondStageWalkers();

        // free walker positions, a taken one becomes -1
        int[] randomRange = {0, 1, 2, 3, 4, 5, 6, 7, 8};

        // Each walker gets a distinct value 0 to 8, so menCount must not exceed 9 or the retry
        // loop never finds a free value.
        for (int i = 0; i < size; i++) {
            int randomIndex = CommonUtils.randomInt(0, randomRange.length - 1);
            while (randomRange[randomIndex] < 0) randomIndex = CommonUtils.randomInt(0, randomRange.length - 1);

            BrokenPierBuilding pier = (BrokenPierBuilding) ServiceLocator.getMapController().getBuildings().findById("pier");
            if (pier != null) {
                BarUnit walker = new BarUnit(pier.getMap(), pier, randomRange[randomIndex]);
                // The value is marked taken even if placement below fails.
                randomRange[randomIndex] = -1;
                if (walker != null) {
                    if (walker.placeRandomly() && walker.startWalking(0.1f)) {
                        PersonController personController = ServiceLocator.getMapController().getPersonController();
                        // The loop index becomes the displayed number until the first paid tap
                        // renumbers the walkers.
                        setupSecondStageWalker(i, walker);
                        personController.addPerson(walker);
                        secondStageWalkers.add(walker);
                    }
                } else {
                    Log.e(getClass().getName(), "could not add walker!");
                }
            }
        }
    }
    private void setupSecondStageWalker(final int i, final BarUnit walker) {
        String stage1BackBadge = String.valueOf(getStageConfig(1).get("backBadge"));
        walker.setBadge(stage1BackBadge);
        walker.setText("" + i);

        walker.setListener(new ArrivalListener() {
            @Override
            public void onArrive() {
                onSecondStageWalkerClicked(walker);
            }

            // A walker leaving breaks the current streak and triggers a refill.
            @Override
            public void onLeave() {
                updateStageWalkers();
                matchCount = -1;
            }
        });
    }
    private void clearFirstStageWalkers() {
        PersonController personController = ServiceLocator.getMapController().getPersonController();
        for (BarUnit walker : firstStageWalkers) {
            walker.destroy();
            personController.removePerson(walker);
        }
        firstStageWalkers.clear();
        // Nulled so the next first-stage spawn rebuilds the badge list from config.
        badgeNames = null;
    }
    private void clearSecondStageWalkers() {
        PersonController personController = ServiceLocator.getMapController().getPersonController();
        for (BarUnit walker : secondStageWalkers) {
            walker.destroy();
            personController.removePerson(walker);
        }
        secondStageWalkers.clear();
        // Clearing the walkers also drops any streak in progress.
        matchCount = -1;
    }

    // THIRD STAGE GAME
    private void ensureThirdStageWalkers() {
        // Spawns only the shortfall against stage 2's count; zero or less spawns nothing.
        int menCount = CommonUtils.toInt(getStageConfig(2).get("count")) - thirdStageWalkers.size();
        spawnThirdStageWalkers(menCount);
    }
    /**
     * Each bubble gets a route from the pier to the admin building; with no route or a failed
     * start, no bubble is added for that pass.
     */
    private void spawnThirdStageWalkers(int count) {
        PersonController personController;
        TileSelection selection;
        for (int i=0; i<count; i++) {
            ObjectList<Building> buildings = ServiceLocator.getMapController().getBuildings();

            BrokenPierBuilding pier = (BrokenPierBuilding)buildings.findById("pier");
            Building adminBuilding = buildings.findById("admin");

            if (pier!=null) {
                final BubbleCreature bubble = new BubbleCreature(pier.getMap(), ScreenConstants.MEDIUM_SIZE, false, -1);
                selection = pier.getMap().findRoute(pier, adminBuilding, 1);
                if (selection!=null) {
                    bubble.setRoute(selection);
                    if (bubble.startWalking(0.1f)) {
                        bubble.setBadge("badgeEggs.png");
                        // Reusing the last removed id avoids clashing names. Example: with _0 and
                        // _1 alive, removing _0 leaves a list size of 1, so a fresh name would
                        // repeat _1; lastWalkerId gives _0 instead.
                        bubble.setText(lastWalkerId!=null ? lastWalkerId : "easterThirdStageWalker_" + thirdStageWalkers.size());
                        personController = ServiceLocator.getMapController().getPersonController();
                        bubble.setListener(new ArrivalListener() {
                            @Override
                            public void onArrive() {
                                onThirdStageWalkerClicked(bubble);
                            }
                            @Override
                            public void onLeave() {
                                removeThirdStageWalker(bubble);
                            }
                        });
                        personController.addPerson(bubble);
                        thirdStageWalkers.add(bubble);
                    } else {
                        Log.e(getClass().getName(), "could not add third stage walker!");
                    }
                }
            }
        }
    }
    private HashMap<String, Object> getThirdStageConditions() {
        // Null until getThirdStageCondition first creates the map.
        return (HashMap<String, Object>)options.get("thirdStageConditions");
    }
    /**
     * Returns the stored trade for a walker id, or rolls and stores a new one, so reopening the
     * same walker's dialog shows the same offer.
     */
    private HashMap<String, Object> getThirdStageCondition(String walkerId) {
        if (getThirdStageConditions()==null) options.put("thirdStageConditions", new HashMap<String, Object>());
        HashMap<String, Object> condition;
        if (getThirdStageConditions().containsKey(walkerId)) {
            condition = (HashMap<String, Object>) getThirdStageConditions().get(walkerId);
        } else {
            condition = new HashMap<String, Object>();
            // The gift is the first item rolled from the stage 3 reward table.
            HashMap<String, Object> gift = BonusTable.loadByName("bonus_easter15_stage3_reward").rollDefault().get(0).toMap();
            condition.put("gives", gift);
            // The demand table name comes from the gift's mDropName with its easter15_ prefix cut
            // off; for a drop name easter15_eggs the table would be
            // bonus_easter15_stage3_eggs_demand.
            BonusTable asksBonus = BonusTable.loadByName("bonus_easter15_stage3_" + String.valueOf(gift.get("mDropName")).substring("easter15_".length()) + "_demand");
            ArrayList<HashMap<String, Object>> asks = new ArrayList<>();
            for (RewardItem ask : asksBonus.rollDefault())
                asks.add(ask.toMap());
            condition.put("asks", asks);
            getThirdStageConditions().put(walkerId, condition);
        }
        return condition;
    }

    private void onThirdStageWalkerClicked(final BubbleCreature bubble) {
        // The bubble's text is the walker id used as the condition key.
        HashMap<String, Object> condition = getThirdStageCondition(bubble.getText());
        EasterResourceDialog.show(bubble, condition, new EasterResourceDialog.CompletionCallback() {
            @Override
            public void onComplete() {
                removeThirdStageWalker(bubble);
            }
        });
    }
    /**
     * Runs both when a trade completes and when the bubble leaves; the trade is discarded and
     * updateStageWalkers refills the stage.
     */
    private void removeThirdStageWalker(BubbleCreature bubble) {
        // Remembered so the replacement bubble takes over this id, whose stored trade is deleted
        // just below.
        lastWalkerId = bubble.getText();
        if (getThirdStageConditions() != null && getThirdStageConditions().containsKey(bubble.getText())) getThirdStageConditions().remove(bubble.getText());
        bubble.destroy();
        thirdStageWalkers.remove(bubble);
        ServiceLocator.getMapController().getPersonController().removePerson(bubble);
        updateStageWalkers();
    }
    private void clearThirdStageWalkers() {
        // Stored trades in thirdStageConditions are kept; only the creatures are destroyed.
        PersonController personController = ServiceLocator.getMapController().getPersonController();
        for (BubbleCreature walker : thirdStageWalkers) {
            walker.destroy();
            personController.removePerson(walker);
        }
        thirdStageWalkers.clear();
    }
}
