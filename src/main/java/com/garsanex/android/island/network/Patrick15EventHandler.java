/*
 * Runs a staged map event whose settings come from the "stages" list of a static event description
 * and whose progress is kept in mOptions, the map that every method here shares. setStatus
 * registers notification observers and calls start(). start() rebuilds progress from owned
 * buildings (loadOptions, then moveToStage), puts a spinning badge on the pier, and spawns
 * clickable PairWalker characters through checkWalkers. checkWalkers picks a badge-guessing crowd
 * for stages -1 and 0, a drink-game crowd for stage 1, or a memorise-the-sequence round for stage
 * 2. Placement and construction notifications advance the stage through moveToStage, which always
 * clears walkers before it may respawn them. Delayed work runs on a single-thread executor and is
 * handed back to the GL thread before it touches walkers.
 */
package com.garsanex.android.island.network;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.Log;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.common.TimeSource;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.MainScene;
import com.garsanex.android.island.MapObjectCollection;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.TopPanel;
import com.garsanex.android.island.bonuses.Bonus;
import com.garsanex.android.island.bonuses.BonusDropItem;
import com.garsanex.android.island.buildings.PierBuilding;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.map.ClickableImage;
import com.garsanex.android.island.map.MapTouchDelegate;
import com.garsanex.android.island.map.PersonController;
import com.garsanex.android.island.persons.PairWalker;
import com.garsanex.android.island.services.MapService;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.services.WarehouseService;
import com.garsanex.android.island.ui.BonusChestAwardWindow;
import com.garsanex.android.island.ui.InfoWindow;
import com.garsanex.android.island.ui.Patrick15SecondStageLepreWindow;
import com.garsanex.android.island.ui.Thanksgiving14Window;
import com.garsanex.android.island.ui.WindowUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2d.actions.CCScheduler;
import org.cocos2d.actions.UpdateCallback;
import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.interval.CCRotateBy;
import org.cocos2d.actions.interval.CCScaleTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.menus.CCMenuItem;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCLabel;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.opengl.GLResourceHelper;
import org.cocos2d.types.CGPoint;

public class Patrick15EventHandler extends EventHandler implements EventHandlerInterface {
    /**
     * Re-entrancy guard for checkWalkers. It is set while walkers are being spawned, so any call
     * to checkWalkers made during that time returns at once instead of spawning a second set.
     */
    boolean isCurrentlyAddingWalkers = false;
	/**
	 * Returned by stageForBuilding when no stage names the building. Callers test for it before
	 * moving stages.
	 */
	private static final int STAGE_INVALID = -2;
	/**
	 * Stage that applies before stage 0's building exists. currentStage defaults to it, and
	 * getStageDesc maps it onto the descriptor at index 0.
	 */
	private static final int STAGE_PREPARE = -1;
	
	public static final String eventType = "patricks_day15";
	/**
	 * Event descriptor, read once when the class loads. Its "stages" list holds one map per stage,
	 * and it also names reward_building and removeResources.
	 */
	public static HashMap<String, Object> sEventDesc = (HashMap<String, Object>)StaticInfo.events().get(eventType);
	
	/**
	 * Stage-2 walkers, one per tag still to be found. removeQuestWalkers empties the list, and it
	 * is refilled from the stored badge sequence.
	 */
	ArrayList<PairWalker> mQuestWalkers = new ArrayList<PairWalker>();
    /**
     * The single walker that plays back the stage-2 sequence. It is null once playback has
     * replaced him with quest walkers, or after removeQuestMan.
     */
    private PairWalker mQuestMan;

    private NotificationObserver mMapLoadedObserver;
	private NotificationObserver mBuildingPlacedObserver;
	private NotificationObserver mBuildingBuiltObserver;
	private NotificationObserver mIslandUnloadingObserver;
	private ArrayList<PairWalker> mFirstStageWalkers = new ArrayList<PairWalker>();
	private ArrayList<PairWalker> mSecondStageWalkers = new ArrayList<PairWalker>();
    private Random mRandom = new Random();
	/**
	 * Tags for first-stage walkers. Only walkers tagged LEPRECHAUN_TAG, which are the first three
	 * created, pay the bonus in on1stStageWalkerTouch.
	 */
	private static final String WALKER_TAG = "0";
    private static final String LEPRECHAUN_TAG = "1";
	/**
	 * Tags returned by the top panel for the countdown button and its label. removeHintButton uses
	 * them to find and remove both.
	 */
	private int mLepreButtonTag;
	private int mLepreLabelTag;
	/**
	 * True from the moment swapThirdStageBadge starts playback until its last task spawns the
	 * quest walkers. onQuestManClick ignores clicks while it is set.
	 */
	private boolean mIsThirdStageBadgeSwapInProgress;

	/**
	 * Single-thread executor for delayed actions. It is created lazily, replaced in
	 * swapThirdStageBadge, and shut down when the island unloads; its tasks post their work to the
	 * GL thread.
	 */
	private ScheduledThreadPoolExecutor mExecutor;
	
	private int currentStage() {
		// No stage is stored until moveToStage first runs, so callers see STAGE_PREPARE until
		// then.
		Integer stage = (Integer)mOptions.get("currentStage");
		if (stage == null)
			stage = STAGE_PREPARE;
		
		return stage;
	}
	
	@SuppressWarnings("unchecked")
	private HashMap<String, Object> getStageDesc(int stageIndex)
	{
		ArrayList<Object> stages = (ArrayList<Object>) sEventDesc.get("stages");
		
		// STAGE_PREPARE reads the descriptor at index 0, so stages -1 and 0 share settings. An
		// index at or past the end yields null, so callers that chain .get on the result need a
		// valid stage.
		if (stageIndex == STAGE_PREPARE)
			stageIndex++;
		if (stageIndex < stages.size())
			return (HashMap<String, Object>)stages.get(stageIndex);
		else
			return null;
	}
	
	private int stageForBuilding(String name) {

		@SuppressWarnings("unchecked")
		ArrayList<Object> stages = (ArrayList<Object>) sEventDesc.get("stages");
		// The search runs from the last stage down, so if two stages name the same building, the
		// later stage index is returned.
		for (int index = (stages.size() - 1); index >= 0; --index) {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> stageDesc = (HashMap<String, Object>) stages.get(index);
			if (name.equals(stageDesc.get("building")))
				return index;
		}
		
		return STAGE_INVALID;
	}
	
	private int stagesCount() {
		@SuppressWarnings("unchecked")
		ArrayList<Object> stages = (ArrayList<Object>) sEventDesc.get("stages");
		return stages.size();
	}
	
	private String stageBuilding(int stageIndex) {
		return (String)getStageDesc(stageIndex).get("building");
	}
	
	/**
	 * Derives a stage from buildings, scanning from the last stage down so the most advanced one
	 * wins. A positive build counter enters that stage with a refresh; a building that is merely
	 * on the map is entered only when its state is 1, yet the method still returns true. A true
	 * result tells addWalkers that a stage was settled here.
	 */
	private boolean checkBuildingsDone() {
		// Once a stage is stored, which loadOptions normally does before addWalkers runs, the
		// method returns false and leaves spawning to checkWalkers.
		if (mOptions.containsKey("currentStage"))
			return false;
		
		int stagesCount = stagesCount();
		MapObjectCollection<Building> buildings = ServiceLocator.getMap().getBuildings();
		for(int i = stagesCount - 1; i>=0; i--) {
			String buildingName = stageBuilding(i);
			Building b = buildings.get(buildingName);
			// A positive "count_total_" counter for the stage building counts as reaching that
			// stage even when the building is not on the map now.
			if (AchievementsLogic.sharedLogic().valueForCounter("count_total_"+buildingName)>0) {
				moveToStage(i, true);
				return true;
			}
			else if (b!=null) {
				if (i>=currentStage()) {
					if (b.state() == 1) 
						moveToStage(i, false);
					return true;
				} else {
					return false;
				}
			}
		}
		return false;
	}

    public Patrick15EventHandler(int eventId, HashMap<String, Object> options) {
        super(eventId, options);
    }

	/**
	 * Order matters: loadOptions must store the stage before addWalkers reads it through
	 * checkBuildingsDone and checkWalkers.
	 */
	private void start() {
		loadOptions();
		showUI();
        addWalkers();
	}
	
	/**
	 * Rebuilds completion flags from buildings found in the warehouse or on the map. Owning stage
	 * i's building marks the stage before it as done: stage 0's building sets
	 * stage_prepare_completed, stage 1's sets stage_0_completed, and stage 2's sets
	 * stage_1_completed. moveToStage then follows those flags forward from stage 0, or stays at
	 * STAGE_PREPARE when stage 0's building is not owned.
	 */
	private void loadOptions() {
		MapService map = ServiceLocator.getMap();
		WarehouseService wh = ServiceLocator.getWarehouse();
		
		@SuppressWarnings("unchecked")
		ArrayList<Object> stages = (ArrayList<Object>)sEventDesc.get("stages");
		int stagesCount = stagesCount();
		int count = 0;
		boolean rewardTaken = false;
		String rewardBuilding = (String)sEventDesc.get("reward_building");
		
		// A failed count is logged and treated as zero, so the related flag stays unset.
		try {
			count = wh.countBuildingsByName(rewardBuilding)+map.countBuildingsByName(rewardBuilding);
		} catch (Exception e) {
			e.printStackTrace();
		}
		rewardTaken = count>0;
		
		for(int i = 0; i<stagesCount; i++) {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> desc = (HashMap<String, Object>)stages.get(i);
			String s = String.valueOf(desc.get("building"));
			count = 0;
			try {
				count = wh.countBuildingsByName(s)+map.countBuildingsByName(s);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// These flags are only ever added, so a flag set on an earlier start stays even if the
			// building is no longer counted.
			if (count>0) {
				if (i==0)
					mOptions.put("stage_prepare_completed", true);
				else 
					mOptions.put("stage_"+(i-1)+"_completed", true);
			}
		}
		
		// Records whether any copy of the reward building exists in the warehouse or on the map.
		mOptions.put("rewardBuildingTaken", rewardTaken);
		
		if (mOptions.containsKey("stage_prepare_completed")) 
		{
			moveToStage(0, true);
		}
		else {
			moveToStage(STAGE_PREPARE, true);
		}

	}

	/**
	 * Clears every walker first so a restart never keeps a stale set, and spawns only on map index
	 * 0.
	 */
	private void addWalkers() {
        removeAllWalkers();

        if( ServiceLocator.getGameService().getCurrentMapIndex()!=0 )
            return;

        if( !checkBuildingsDone() ) {
				checkWalkers();
		}
    }

    private void removeAllWalkers() {
        remove1stStageWalkers();
		remove2ndStageWalkers();
		removeAllQuestStageWalker();
    }

	private void removeAllQuestStageWalker() {
		removeQuestMan();
		removeQuestWalkers();
	}

	/**
	 * Advances from the requested stage past each consecutive stage_i_completed flag, stopping at
	 * the last stage. Example with three stages, a request for stage 0 and flags stage_0_completed
	 * and stage_1_completed: i=0 sets s=1, i=1 sets s=2, and stage 2 is stored. Walkers are always
	 * cleared; with refresh false they stay gone until the next checkWalkers.
	 */
	private void moveToStage(int stage, boolean refresh) {
		int s = stage;
	
		@SuppressWarnings("unchecked")
		ArrayList<Object> stages = (ArrayList<Object>)sEventDesc.get("stages");
		
		for(int i = stage; i<stages.size()-1; i++) {
			if (mOptions.containsKey("stage_"+i+"_completed")) {
				s = i+1;
			}
			else break;
		}
		
		// s only falls outside the range when the requested stage already does; such a request
		// stores nothing and leaves the walkers alone.
		if (s<stages.size()) {
			mOptions.put("currentStage", s);
			removeAllWalkers();
			if (refresh)
				checkWalkers();
		}
	}
	
	/**
	 * Spawns the walkers for the current stage, and nothing in guest mode. Stage 1 keeps the
	 * badge-guessing crowd until the build counter of stage 1's building is positive, then
	 * switches to the drink crowd. Stage 2 starts or restores the sequence round, and any other
	 * stage spawns nothing.
	 */
	private void checkWalkers() {
		if(ServiceLocator.getGameService().isGuestMode())
			return;

        if( isCurrentlyAddingWalkers )
            return;
        else
            isCurrentlyAddingWalkers = true;

		int stage = currentStage();
		switch (stage) {
            case STAGE_PREPARE:
			case 0:
				addFirstStageWalkers();
				break;
			case 1:
				String building = String.valueOf(getStageDesc(1).get("building"));
				if (AchievementsLogic.sharedLogic().valueForCounter("count_total_"+building)==0)
					addFirstStageWalkers();
				else 
					checkSecondStageWalkers();
				break;
            case 2:
                checkQuestWalker();
                break;
		}

        isCurrentlyAddingWalkers = false;
	}
	
	
	/**
	 * Tops the drink crowd up to the configured "count". With count 5 and four walkers alive, one
	 * is added; if more than count are alive, the loop adds none.
	 */
	private void checkSecondStageWalkers()
	{
		final int need = AndroidHelpers.getIntValue(getStageDesc(1).get("count"));
		addSecondStageWalkers(need - mSecondStageWalkers.size());
	}
	/**
	 * Each walker needs the pier as its home plus a generated path and a first step, or it is
	 * logged and skipped, so fewer than count may appear. Touching a walker runs the drink game;
	 * its removal callback takes it out of the list and tops the crowd up again.
	 */
	private void addSecondStageWalkers(int count) {
		for (int i = 0; i < count; ++i) 
		{
            final PierBuilding building = (PierBuilding) ServiceLocator.getMap().getBuildings().get("pier");
            if (building == null)
                continue;

            final PairWalker walker = new PairWalker(building.getMap(), building, mRandom.nextBoolean());
            if (!walker.genInitialPath() || !walker.step(0.1f)) {
                Log.e(this.getClass().getName(), "could not add second stage walker!");
                continue;
            }
            walker.setBadge("badge_sp_leprechaun.png");
            final PersonController pc = ServiceLocator.getMap().getPersonController();
			walker.setDelegate(new MapTouchDelegate() {

				@Override
				public void onTouch() {
					on2ndStageWalkerTouch(walker);
				}

				@Override
				public void onShouldBeRemoved() {
					remove2ndStageWalker(walker);
				}
				
			});
			pc.addClickablePerson(walker);
			mSecondStageWalkers.add(walker);
		}
	}

	/**
	 * The animation stays wanted until setButtonAnimationClicked records a click in mOptions.
	 */
	public boolean needHintButtonAnimation()
	{
		return !AndroidHelpers.getBooleanValue(mOptions.get("hintButtonWindowClicked"));
	}
	
	public void setButtonAnimationClicked() {
		mOptions.put("hintButtonWindowClicked", true);
	}
	
	/**
	 * Shows the hint alert for the current stage; stages outside -1 to 2 get empty strings.
	 */
	public void showCurrentStageHint() {
		int stage = currentStage();
		String header = "";
		String hint = "";
		String button = "";
		
		switch (stage) {
            case STAGE_PREPARE:
			{
                header = Game.getStringById(R.string.patrickDayTitle);
                hint = Game.getStringById(R.string.patrick15_1st_stage_walker_disabled_text);
                button = Game.getStringById(R.string.patrickGameHintButton);
			}
                break;
			case 0:
			{
				header = Game.getStringById(R.string.leprechauns_title);
	            hint = Game.getStringById(R.string.spd15_badge_first_click_msg);
	            button = Game.getStringById(R.string.birthdayBasket_event_take_present_button);
			}
                break;
			case 1:
			{
				header = Game.getStringById(R.string.leprechaun);
                hint = Game.getStringById(R.string.patrick_stage2_hint);
                button = Game.getStringById(R.string.birthdayBasket_event_take_present_button);
			}
			break;
            case 2:
            {
                header = Game.getStringById(R.string.theft_title);
                hint =  Game.getStringById(R.string.theft_text);

                button = Game.getStringById(R.string.birthdayBasket_event_take_present_button);
            }
            break;
		}
		
		AlertLayer.showAlert(header, hint, button, null, null, null);
	}
	
    /**
     * The first touch in this stage only shows the hint and resets the combo, at no cost. Later
     * touches must pass the negated clickEnergy value through canApplyEnergy before it is applied,
     * and then open the drink window. Success raises the combo and pays out; failure resets the
     * combo and alerts. Either outcome removes the walker, which brings in a replacement through
     * checkWalkers.
     */
    private void on2ndStageWalkerTouch(final PairWalker walker) {
		if (!AndroidHelpers.getBooleanValue(mOptions.get("isStage2FirstClickDone"))) {
			showCurrentStageHint();
			setCombo(0);
			mOptions.put("isStage2FirstClickDone", true);
			return;
		}
		
		int energy = -AndroidHelpers.getIntValue(getStageDesc(1).get("clickEnergy"));
		if (! ServiceLocator.getProfileState().canApplyEnergy(energy) )
        {
            WindowUtils.showNotEnoughActionEnergyAlert();
            return;
        }
            
		
		ServiceLocator.getProfileState().tryToApplyEnergy(energy);
		
		Patrick15SecondStageLepreWindow.show(getStageDesc(1), new Patrick15SecondStageLepreWindow.LepreDrinkDelegate() {

			@Override
			public void onSuccess() {
				// incCombo runs first so the reward table sees the new combo, and the reward is
				// shown before removal because it uses the walker's position.
				incCombo();
				showRewardWindow(walker);
				remove2ndStageWalker(walker);
			}

			@Override
			public void onFail() {
				setCombo(0);
				remove2ndStageWalker(walker);
				AlertLayer.showAlert(Game.getStringById(R.string.ups_title), 
						Game.getStringById(R.string.patrick15_stage2_fail_text), Game.getStringById(R.string.birthdayBasket_event_take_present_button), null, null, null);
			}

			@Override
			public void onDialogClose() {
			}
			
		});
    }

	/**
	 * The trailing checkWalkers refills the stage-1 crowd back up to count.
	 */
	private void remove2ndStageWalker(PairWalker walker) {
		walker.removeSelf();
		mSecondStageWalkers.remove(walker);
		final PersonController pc = ServiceLocator.getMap().getPersonController();
		pc.removeClickablePerson(walker);
        checkWalkers();
	}
	
    /**
     * Rebuilds the badge-guessing crowd only when the live count differs from menCount; a matching
     * crowd is left alone. While the hide deadline in firstStageWalkersTimeToShow (seconds since
     * the epoch) is still ahead, no walkers spawn and the countdown button appears instead.
     */
    private void addFirstStageWalkers() {
        final int count = AndroidHelpers.getIntValue(getStageDesc(0).get("menCount"));

        if( mFirstStageWalkers.size()!=count )
        {
            remove1stStageWalkers();

            // check timer
            final long hideTime = AndroidHelpers.getLongValue(mOptions.get("firstStageWalkersTimeToShow"));
            final long timeRemain = hideTime - System.currentTimeMillis()/1000;
            if ( timeRemain > 0 )
            {
                addHintButton();
                return;
            }

            final HashMap<String, Object> stageDesc = getStageDesc(0);
            // Cloned so the removals below change only local copies, not the shared stage
            // descriptor.
            ArrayList<String> backBadges = (ArrayList<String>) ((ArrayList<String>)stageDesc.get("backBadges")).clone();
            ArrayList<String> hiddenBadges = (ArrayList<String>)((ArrayList<String>)stageDesc.get("hiddenBadges")).clone();

            final HashMap<String, Integer> duplicates = new HashMap<String, Integer>();
            // Both indexes are drawn once per group and reused for each walker in it.
            // chooseHiddenBadge gets hiddenRand by value, so its redraws do not carry back here.
            int hiddenRand = AndroidHelpers.random_int(0, hiddenBadges.size());
            int backRand = AndroidHelpers.random_int(0, backBadges.size());

            // Nine walkers form three groups of three. All walkers in a group wear the same back
            // badge, and each hides a second badge that swapBadges reveals.
            for(int i = 0; i < 9; ++i)
            {
                final PierBuilding building = (PierBuilding) ServiceLocator.getMap().getBuildings().get("pier");

                if (building == null)
                    continue;

                // At the start of groups two and three, the previous back badge is dropped so each
                // group differs, and the hidden list and duplicate counts start fresh.
                if (i>0 && i%3 == 0) {
                    backBadges.remove(backRand);
                    backRand = AndroidHelpers.random_int(0, backBadges.size());
                    hiddenBadges =  (ArrayList<String>)((ArrayList<String>)stageDesc.get("hiddenBadges")).clone();
                    hiddenRand = AndroidHelpers.random_int(0, hiddenBadges.size());
                    duplicates.clear();
                }

                String backBadge = backBadges.get(backRand);

                // chooseHiddenBadge may have shrunk hiddenBadges, leaving the reused index past
                // the end; in that case a new index is drawn.
                if (hiddenRand >= hiddenBadges.size())
                    hiddenRand = AndroidHelpers.random_int(0, hiddenBadges.size());
                String hiddenBadge = chooseHiddenBadge(i, hiddenBadges, hiddenRand, duplicates);

                final PairWalker walker = new PairWalker(building.getMap(), building, mRandom.nextBoolean());

                // A walker without a path is logged and skipped, but i still advances, so the
                // group and leprechaun assignment stay tied to the index.
                if (!walker.genInitialPath() || !walker.step(0.1f)) {
                    Log.e(this.getClass().getName(), "could not add walker!");
                    continue;
                }

                // first 3 walker is correct
                walker.setTag(i < 3 ? LEPRECHAUN_TAG : WALKER_TAG);
                walker.setBadge(backBadge);
                walker.setSecondBadge(hiddenBadge);

                final PersonController pc = ServiceLocator.getMap().getPersonController();

                walker.setDelegate(new MapTouchDelegate() {

                    @Override
                    public void onTouch() {
                        on1stStageWalkerTouch(walker);
                    }

                    @Override
                    public void onShouldBeRemoved() {
                        on1stStageWalkerRemove();
                    }

                });

                pc.addClickablePerson(walker);
                mFirstStageWalkers.add(walker);
            }
        }
    }

	/**
	 * Only re-runs checkWalkers. The walker stays in mFirstStageWalkers, so the count test in
	 * addFirstStageWalkers decides whether the crowd is rebuilt.
	 */
	private void on1stStageWalkerRemove() {
		checkWalkers();
		Log.v(getClass().getName(), "on1stStageWalkerRemove");
	}
	
    // Обработка клика
    private void on1stStageWalkerTouch(final PairWalker walker) {
		final Resources resources = CCDirector.sharedDirector().getActivity().getResources();

        if ( !AndroidHelpers.getBooleanValue(mOptions.get("firstStageBadgeClicked")) ) {

			if ( currentStage() == STAGE_PREPARE) {
				AlertLayer.showAlert(Game.getStringById(R.string.patrickDayTitle),
                        Game.getStringById(R.string.patrick15_1st_stage_walker_disabled_text),
                        resources.getString(R.string.patrickGameHintButton),
                        new AlertLayer.OnClickListener() {
							@Override
							public void onClick() {		InfoWindow.show("spd_harper_fountain");
							}
						},
                        null,
                        null,
                        null);
				return;
			}
			else {
	            mOptions.put("firstStageBadgeClicked", true);
	            
	    		AlertLayer.showAlert(Game.getStringById(R.string.leprechauns_title), 
	    				Game.getStringById(R.string.spd15_badge_first_click_msg), 
	    				Game.getStringById(R.string.birthdayBasket_event_take_present_button), null);
	    		return;
			}
        }

        // Energy is charged only on the touch that reveals a walker. A walker already marked
        // clicked is revealed or judged again for free.
        if ( !walker.isWalkerClicked() && !ServiceLocator.getProfileState().tryToApplyEnergy( AndroidHelpers.getIntValue(getStageDesc(0).get("walkerClickCost")) ) ) {
            WindowUtils.showNotEnoughActionEnergyAlert();
            return;
        }

        // For a revealed walker, a leprechaun pays the stage bonus at its position and a fresh
        // crowd is requested five seconds later. Any other walker starts the hide timer and the
        // countdown button. Either way the whole crowd is removed.
        if ( walker.getIsBadgeSwapped() ) {

            if ( walker.getTag().equals(LEPRECHAUN_TAG) ) {
                // дать бонус
                ArrayList<BonusDropItem> bonusItems = Bonus.makeBonus(String.valueOf(getStageDesc(0).get("bonus"))).apply();
                ServiceLocator.getBonuses().applyDropItems(bonusItems);
                ServiceLocator.getMap().showBonuses(bonusItems, walker.position());

                // открыть таймер
                if (mExecutor == null || mExecutor.isShutdown())
                    mExecutor = new ScheduledThreadPoolExecutor(1);
                mExecutor.schedule(new Runnable() {
                    @Override
                    public void run() {
                        // The task runs on the executor thread, so checkWalkers is queued onto the
                        // GL view to change walkers on the rendering thread.
                        CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                checkWalkers();
                            }
                        });
                    }
                }, 5000, TimeUnit.MILLISECONDS);
            } else {
                AlertLayer.showAlert(resources.getString(R.string.patrick15_not_leprechaun_alert_title), resources.getString(R.string.patrick15_not_leprechaun_alert_text),
                        resources.getString(R.string.birthdayBasket_event_take_present_button), null);
                // Hide deadline in seconds: with a walkerHidePeriod of 600 and the clock at 1000
                // s, walkers return at 1600 s.
                mOptions.put("firstStageWalkersTimeToShow", (System.currentTimeMillis() / 1000) + AndroidHelpers.getIntValue(getStageDesc(0).get("walkerHidePeriod")));
                addHintButton();
            }
            remove1stStageWalkers();

        } else {
            // Reveals the hidden badge and marks the walker clicked. Four seconds later the badges
            // are swapped back on the GL thread.
            walker.swapBadges();
            walker.setIsClicked(true);
            if (mExecutor == null || mExecutor.isShutdown())
                mExecutor = new ScheduledThreadPoolExecutor(1);


            mExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    ServiceLocator.getGameService().runOnGlThread(new Runnable() {
                        @Override
                        public void run() {
                            walker.swapBadges();
                        }
                    });
                }
            }, 4000, TimeUnit.MILLISECONDS);
        }
    }

	/**
	 * Adds a pulsing button with a countdown label to the top panel, on the first map only. A
	 * scheduler callback ticks once a second to refresh the label. When the deadline passes, it
	 * respawns walkers, removes the button and zeroes the timer; after the label is gone, each
	 * tick returns early.
	 */
	protected void addHintButton() {

        removeHintButton();

        if( ServiceLocator.getGameService().getCurrentMapIndex()!=0 )
            return;

        TopPanel.CustomButtonDelegate delegate = new TopPanel.CustomButtonDelegate() {

            @Override
            public void onClick() {
                onHintButton(false);
            }
        };

        CGPoint p = CGPoint.make(-190, -100);
        mLepreButtonTag = MainScene.instance().getTopPanel().addCustomButton("button_leprechaun_norm.png", "button_leprechaun_on.png", p, delegate);

        // Example: a deadline of 1600 s with the clock at 1540 s starts the label at 60 seconds,
        // formatted by timeStr.
        String text = AndroidHelpers.timeStr((int) (AndroidHelpers.getLongValue(mOptions.get("firstStageWalkersTimeToShow")) - System.currentTimeMillis() / 1000));
        mLepreLabelTag = MainScene.instance().getTopPanel().addCustomLabelWithText(text, "clock_panel.png", p, 1);


        CCScheduler.sharedScheduler().schedule(new UpdateCallback() {
            @Override
            public void update(float d) {

                TopPanel topPanel = MainScene.instance().getTopPanel();

                CCMenuItem labelButton = topPanel.getCustomLabelWithText(mLepreLabelTag);
                if (labelButton == null)
                    return;

                final long hideTime = AndroidHelpers.getLongValue(mOptions.get("firstStageWalkersTimeToShow"));
                final long timeRemain = hideTime - System.currentTimeMillis()/1000;

                if ( timeRemain < 0) {
                    checkWalkers();
                    removeHintButton();
                    mOptions.put("firstStageWalkersTimeToShow", 0);
                    return;
                }

                String text = AndroidHelpers.timeStr((int) timeRemain);
                if (text != null && text.length() > 0) {
                    CCNode parent = labelButton.getParent();
                    // The label is rewritten only while the button still has a parent and a
                    // grandparent node.
                    if (parent != null && parent.getParent() != null) {
                        CCLabel label = (CCLabel) labelButton.getChildByTag(1);
                        label.setString(text);
                    }
                }

            }
        }, this, 1, false);

        MainScene.instance().getTopPanel().getCustomButton(mLepreButtonTag).runAction(
                CCRepeatForever.action(CCSequence.actions(
                CCScaleTo.action(0.5f, 1.2f),
                CCScaleTo.action(0.5f, 1.0f)
        )));
    }

    /**
     * The tags are copied before the deferred GL task runs, so it removes the button and label
     * present now even if addHintButton stores new tags first.
     */
    protected void removeHintButton() {

        if (MainScene.instance().getTopPanel().getCustomButton(mLepreButtonTag) == null )
            return;

        final int buttonTag = mLepreButtonTag;
        final int labelTag = mLepreLabelTag;
        GLResourceHelper.sharedHelper().perform(new GLResourceHelper.GLResorceTask() {
            @Override
            public void perform(GL10 gl) {
                MainScene.instance().getTopPanel().removeCustomButton(buttonTag);
                MainScene.instance().getTopPanel().removeCustomLabelWithText(labelTag);
            }
        });
    }

    /**
     * Offers to bring walkers back early for walkersReturnCost energy; noCharge skips the charge.
     * On acceptance it removes the countdown and zeroes the timer so addFirstStageWalkers stops
     * waiting, then respawns through checkWalkers.
     */
    private void onHintButton(final boolean noCharge) {
        final Resources res = CCDirector.sharedDirector().getActivity().getResources();

        String yesButtonText = String.format(Game.getStringById(R.string.energy_apply_count_text), AndroidHelpers.getIntValue(getStageDesc(0).get("walkersReturnCost")));


        AlertLayer.showAlert(res.getString(R.string.patrick15_hurry_leprechauns_title),
                res.getString(R.string.patrick15_hurry_leprechauns_text),
                yesButtonText,
                new AlertLayer.OnClickListener() {
                    @Override
                    public void onClick() {
                        if (!noCharge && !ServiceLocator.getProfileState().tryToApplyEnergy(AndroidHelpers.getIntValue(getStageDesc(0).get("walkersReturnCost")))) {
                            WindowUtils.showNotEnoughActionEnergyAlert();
                            return;
                        }

                        removeHintButton();
                        mOptions.put("firstStageWalkersTimeToShow", 0);

                        CCScheduler.sharedScheduler().pause(this);
                        checkWalkers();
                        SoundSystem.playSound(R.raw.badge_takeover);
                    }
                },
                res.getString(R.string.disagreeText),
                null);

    }

    /**
     * Picks the hidden badge for walker i from the group's list. The first three walkers avoid
     * notTargetBadge by removing it from the list and drawing again. Later walkers may wear
     * notTargetBadge once per group and any other badge twice; one more use removes that badge and
     * draws a replacement. Example with [A, B, C], notTargetBadge C, and index 0 reused for a
     * group: the walkers get A, then A, then A is removed and the third gets B or C.
     */
    private String chooseHiddenBadge(int i, ArrayList<String> hiddenBadges, int hiddenRand, HashMap<String, Integer> duplicates) {
		String hiddenBadge;
		final String not_target_badge = String.valueOf(getStageDesc(0).get("notTargetBadge"));
		
		if (i < 3) { // первые три требуемый попадут к НИП в круге
			if (hiddenBadges.get(hiddenRand).equals(not_target_badge)) {
				hiddenBadges.remove(hiddenRand);
				hiddenRand = AndroidHelpers.random_int(0, hiddenBadges.size());
			}
			hiddenBadge = hiddenBadges.get(hiddenRand);

		} else {
			hiddenBadge = hiddenBadges.get(hiddenRand);

			if ( hiddenBadge.equals(not_target_badge)) { // не делаем чуже, чем 1 лишний
				if ( AndroidHelpers.getIntValue(duplicates.get(hiddenBadge)) < 1) {
					duplicates.put(hiddenBadge, AndroidHelpers.getIntValue(duplicates.get(hiddenBadge)) + 1);
				} else {
					hiddenBadges.remove(hiddenBadge);
					hiddenRand = AndroidHelpers.random_int(0, hiddenBadges.size());
					
					duplicates.put(hiddenBadge, AndroidHelpers.getIntValue(duplicates.get(hiddenBadge)) + 1);
					hiddenBadge = hiddenBadges.get(hiddenRand);
				}

			} else {
				if ( AndroidHelpers.getIntValue(duplicates.get(hiddenBadge)) < 2 ) {
					duplicates.put(hiddenBadge, AndroidHelpers.getIntValue(duplicates.get(hiddenBadge)) + 1);
				} else {
					hiddenBadges.remove(hiddenBadge);
					hiddenRand = AndroidHelpers.random_int(0, hiddenBadges.size());

					duplicates.put(hiddenBadge, AndroidHelpers.getIntValue(duplicates.get(hiddenBadge)) + 1);
					hiddenBadge = hiddenBadges.get(hiddenRand);
				}
			}
		}
		return hiddenBadge;
	}

	/**
	 * Removes each first-stage walker from the map and the person controller, then empties the
	 * list so the next count test sees zero.
	 */
	private void remove1stStageWalkers() {
        final PersonController pc = ServiceLocator.getMap().getPersonController();

        for(PairWalker walker: mFirstStageWalkers) {
        	walker.removeSelf();
            pc.removeClickablePerson(walker);
        }
        mFirstStageWalkers.clear();
    }
	
	private void remove2ndStageWalkers() {
		final PersonController pc = ServiceLocator.getMap().getPersonController();
		for(PairWalker walker: mSecondStageWalkers) {
            walker.removeSelf();
			pc.removeClickablePerson(walker);
        }
		
		mSecondStageWalkers.clear();
	}

    /**
     * Tears down everything the event added: the pier badge, all walkers, the countdown button and
     * the stored sequence. It also removes the event's resources from the warehouse when
     * removeResources is set.
     */
    private void stop() {
		final PierBuilding building = (PierBuilding) ServiceLocator.getMap().getBuildings().get("pier");
		if (building != null)
			building.removeBadge();
			
		remove1stStageWalkers();
		remove2ndStageWalkers();
		removeHintButton();
		cleanBadgeSequence();
		removeAllQuestStageWalker();

		if (removableResources() != null)
            ServiceLocator.getProfileState().getResourceManager().removeResourcesFromWarehouse( removableResources() );
    }

    private void showUI() {
        addPierBadge();
    }

	/**
	 * The badge opens the event window and spins a full turn every five seconds. It is added only
	 * outside guest mode, and only when the pier exists and has no badge yet.
	 */
	protected void addPierBadge() {
		final PierBuilding building = (PierBuilding) ServiceLocator.getMap().getBuildings().get("pier");

        if ( !ServiceLocator.getGameService().isGuestMode() && building !=null && !building.hasBadge() ) {
            building.setBadge("pier_clover.png", true, new MapTouchDelegate() {
                @Override
                public void onTouch() {
                    showEventWindow();
                }
                @Override
                public void onShouldBeRemoved() {
                }
            });

        	ClickableImage badge = building.getBadge();
        	if (badge != null)
        		badge.runAction(CCRepeatForever.action(CCRotateBy.action(5.0f, 360.0f)));
        }
    }
	
	/**
	 * Acts only on a placement with placed true and state 2. A building of a later stage moves the
	 * stage forward without respawning, so walkers stay cleared. In STAGE_PREPARE, a stage-0
	 * building or one that belongs to no stage changes nothing. Example: at stage 0, placing stage
	 * 2's building calls moveToStage(2, false).
	 */
	private void onPlaceBuilding(HashMap<String, Object> dict) {
		Boolean placed = (Boolean) dict.get("placed");
		Integer state = (Integer) dict.get("state");
		
		if (placed == null || !placed || state == null || state != 2)
			return;

		Building building = (Building) dict.get("building");
		String name = building.name();

		final int currentStage = currentStage();
        final int stage = stageForBuilding(name);
		boolean doReset = currentStage == STAGE_PREPARE && stage<=0 ? false:true;

		if (doReset && stage!=STAGE_INVALID && stage>currentStage) {
            moveToStage(stage, false);
		}
	}

    /**
     * A finished building of the current or a later stage re-enters that stage with a refresh.
     * Because equal stages count too, walkers come back after moveToStage clears them.
     */
    private void onBuildingBuilt(Building building) {
    	int stage = stageForBuilding(building.name());
    	int currentStage = currentStage();
        if (stage!=STAGE_INVALID && stage>=currentStage)
           moveToStage(stage, true);

		if (building.name().equals("spd_harper_fountain"))
            AlertLayer.showAlert(Game.getStringById(R.string.new_mini_game_alert_title),
                    Game.getStringById(R.string.new_mini_game_alert_text),
                    Game.getStringById(R.string.buttonOkText), null, null, null);

    }

	/**
	 * The ACTIVE status registers four observers and starts the event. Completed, expired and
	 * old-event statuses unregister them and call stop.
	 */
	@Override
	public void setStatus(int status) {
		if( status==Event.EVENT_STATUS_ACTIVE ) {

            mManager.event(mEventId);

            mMapLoadedObserver = new NotificationObserver("NotifyMapLoaded") {
				@Override
				public void onMessage(Object sender, Object parameter) {
					CCScheduler.sharedScheduler().pause(this);

                    // Each newly loaded map reruns the full load, pier badge and spawn sequence.
                    start();
				}
			};
            NotificationCenter.defaultCenter().addObserver(mMapLoadedObserver);

            mBuildingPlacedObserver = new NotificationObserver("NotifyPlaceBuilding") {
				@Override
				public void onMessage(Object sender, Object parameter) {
                    onPlaceBuilding((HashMap<String, Object>) parameter);
				}
			};
            NotificationCenter.defaultCenter().addObserver(mBuildingPlacedObserver);

            mBuildingBuiltObserver = new NotificationObserver("NotifyBuildingBuilt") {
				@Override
				public void onMessage(Object sender, Object parameter) {
					onBuildingBuilt((Building)parameter);
				}
			};
			mIslandUnloadingObserver = new NotificationObserver("NotifyIslandLoading") {
				@Override
				public void onMessage(Object sender, Object parameter) {
					// Cancels pending delayed tasks such as badge swaps, respawns and sequence
					// playback, and clears the playback flag so the quest man accepts clicks
					// again. Exceptions here are ignored. The lists are then emptied without
					// removing their walkers from the map.
					if (mExecutor != null ) {
						try {
							mExecutor.shutdownNow();
							mExecutor = null;
							mIsThirdStageBadgeSwapInProgress = false;
						}
						catch(Exception e) {}
					}
					mFirstStageWalkers.clear();
					mSecondStageWalkers.clear();
				}
			};
			NotificationCenter.defaultCenter().addObserver(mIslandUnloadingObserver);
            NotificationCenter.defaultCenter().addObserver(mBuildingBuiltObserver);

            start();
		}
		else if(status == Event.EVENT_STATUS_COMPLETED || status == Event.EVENT_STATUS_EXPIRED || status == Event.EVENT_STATUS_REMOVE_OLD_EVENT ) {

            NotificationCenter.defaultCenter().removeObserver(mMapLoadedObserver);
            NotificationCenter.defaultCenter().removeObserver(mBuildingPlacedObserver);
            NotificationCenter.defaultCenter().removeObserver(mBuildingBuiltObserver);
			NotificationCenter.defaultCenter().removeObserver(mIslandUnloadingObserver);


            stop();
		}
	}
	
	@Override
	public String iconName() {
		return "events/event_patrick_day.png";
	}
	
	@Override
	public String type() {
		return eventType;
	}
	
	@Override
	public void iconAction() {
		showEventWindow();
	}

	/**
	 * Remaining seconds are the event end minus TimeSource.timeStatic(): an end of 5000 with the
	 * clock at 4400 gives 600, narrowed to int for the window.
	 */
	private void showEventWindow() {
		if(!ServiceLocator.getGameService().isGuestMode() ) {
			Thanksgiving14Window.show((int)(long)(mManager.event(mEventId).timeEnd()-TimeSource.timeStatic()), Patrick15EventHandler.eventType);
		}
	}

	/**
	 * Returns the stored list itself, so edits change mOptions directly. When nothing is stored, a
	 * new empty list is returned and saved only once a setter writes it back.
	 */
	private ArrayList<String> getBadgeSequence() {
        if (mOptions.containsKey("badgeSequence"))
            return (ArrayList<String>)mOptions.get("badgeSequence");
        return new ArrayList<String>();
    }

    private void setBadgeSequence(ArrayList<String> sequence) {
        mOptions.put("badgeSequence", sequence);
    }

	private void cleanBadgeSequence() {
		mOptions.put("badgeSequence", new ArrayList<String>());
	}

	/**
	 * Writing the list back after each edit ensures that a list created by getBadgeSequence ends
	 * up in mOptions.
	 */
	private void addBadgeToSequence(String tag) {
        ArrayList<String> sequence = getBadgeSequence();
		sequence.add(tag);
		setBadgeSequence(sequence);
	}

    /**
     * Removes only the first matching tag.
     */
    private void removeBadgeFromSequence(String tag) {
        ArrayList<String> sequence = getBadgeSequence();
        sequence.remove(tag);
        setBadgeSequence(sequence);
    }

    /**
     * Out-of-range indexes are ignored.
     */
    private void removeBadgeFromSequence(int ind) {
        ArrayList<String> sequence = getBadgeSequence();
        if( ind<sequence.size() ) {
            sequence.remove(ind);
            setBadgeSequence(sequence);
        }
    }

	/**
	 * Builds a new stage-2 sequence whose length and variety depend on the combo, clamped to the
	 * last entry of sequence_size. Tags are drawn with repetition from the first len entries of
	 * badge_sequence, and len must be positive for Random.nextInt. Example: sequence_size [3, 4],
	 * badge_count_at_combo [2, 5] and combo 7 clamp to index 1, giving four draws from the first
	 * five tags.
	 */
	private void generateBadgeSequence() {
		cleanBadgeSequence();

        final ArrayList<String> badgeSequence = (ArrayList<String>) getStageDesc(2).get("badge_sequence");
        final ArrayList<Integer> badgeCountAtCombo = (ArrayList<Integer>) getStageDesc(2).get("badge_count_at_combo");
        final ArrayList<Integer> sequenceSize = (ArrayList<Integer>) getStageDesc(2).get("sequence_size");

        int combo = Math.max(0, Math.min(getCombo(), sequenceSize.size() - 1));
        int size = AndroidHelpers.getIntValue(sequenceSize.get(combo));

        int len = AndroidHelpers.getIntValue(badgeCountAtCombo.get(combo));
        Random rand = new Random();

        int num;
        for (int i = 0; i < size; ++i){
            num = rand.nextInt(len);
            addBadgeToSequence(badgeSequence.get(num));
        }
	}
	
	/**
	 * Plays the sequence on the quest man, one tag per second, then replaces him with walkers. For
	 * n tags it schedules n+1 tasks at 0 to n seconds, each run on the GL thread. Task k loads tag
	 * k as the second badge, with the previous tag as the first, and swaps them. The last task
	 * removes the man and any quest walkers and spawns one walker per tag. Example: [a, b] shows a
	 * at 0 s and b at 1 s, and at 2 s two walkers wearing a and b appear.
	 */
	private void swapThirdStageBadge(final PairWalker walker)
	{
		// shutdownNow drops tasks still waiting from an earlier playback or from first-stage
		// timers.
		if(mExecutor != null)
			mExecutor.shutdownNow();

		mIsThirdStageBadgeSwapInProgress = true;

		mExecutor = new ScheduledThreadPoolExecutor(1);
		for (int i = 0; i <= getBadgeSequence().size(); ++i) {
			final int index = i;
			mExecutor.schedule(new Runnable()
			{
				@Override
				public void run() {
					ServiceLocator.getGameService().runOnGlThread(new Runnable() {
						@Override
						public void run() {
							if (index == getBadgeSequence().size()) {
								removeQuestMan();
								removeQuestWalkers();
								for (String tag: getBadgeSequence())
								{
                                    addQuestWalkers(tag);
								}
								mIsThirdStageBadgeSwapInProgress = false;
							} else {
								// If the man is gone mid-playback, the remaining display steps do
								// nothing; the final step still spawns the walkers.
								if (mQuestMan == null) {
									return;
								}

								if (index == 0) {
									mQuestMan.setSecondBadge(getBadgeSequence().get(index) + ".png");
								} else {
									mQuestMan.setBadge(getBadgeSequence().get(index - 1) + ".png");
									mQuestMan.setSecondBadge(getBadgeSequence().get(index) + ".png");
								}

								mQuestMan.swapBadges();
								mQuestMan.resetBadgeSwapped();
							}
						}
					});

				}
			}, 1000 * i, TimeUnit.MILLISECONDS);
		}
	}

	private void removeQuestWalker(PairWalker walker) {
		walker.removeSelf();
		mQuestWalkers.remove(walker);
		final PersonController pc = ServiceLocator.getMap().getPersonController();
		pc.removeClickablePerson(walker);
	}

	/**
	 * Does nothing without a man, and clears the field so later checks see none.
	 */
	private void removeQuestMan() {
		if (mQuestMan == null) {
			return;
		}

		mQuestMan.removeSelf();

		final PersonController pc = ServiceLocator.getMap().getPersonController();
		pc.removeClickablePerson(mQuestMan);

		mQuestMan = null;

	}

	/**
	 * Ignored during playback. The first click charges nothing: it resets the combo and shows the
	 * theft explanation, whose button generates and plays a sequence. Later clicks must pass the
	 * stage-2 energy value through canApplyEnergy and applyEnergy before a new sequence is
	 * generated and played.
	 */
	private void onQuestManClick(final PairWalker walker)
	{
		if (mIsThirdStageBadgeSwapInProgress) {
			return;
		}

		if (!AndroidHelpers.getBooleanValue(mOptions.get("isFirstClickDone"))) {
			String title = Game.getStringById(R.string.theft_title);
            String text = Game.getStringById(R.string.theft_text);
            String ok = Game.getStringById(R.string.buttonOkText);

			setCombo(0);

			final AlertLayer.OnClickListener listener = new AlertLayer.OnClickListener() {
				@Override
				public void onClick() {
					generateBadgeSequence();
					swapThirdStageBadge(walker);
				}
			};

			AlertLayer.showAlert(title, text, ok, listener, null, null);
		} else {
			final int energyForClick = thirdStageEnergyClick();
			if (! ServiceLocator.getProfileState().canApplyEnergy(-energyForClick) )
			{
				WindowUtils.showNotEnoughActionEnergyAlert();
				return;
			}

			ServiceLocator.getProfileState().applyEnergy(-energyForClick);

			generateBadgeSequence();
			swapThirdStageBadge(walker);
		}
		// Reached on both paths, so only the very first click skips the energy charge.
		mOptions.put("isFirstClickDone", true);
	}
	
	/**
	 * The tag "questWalker;<tag>" carries the badge tag for onQuestWalkerClick, which splits on
	 * ';' and expects exactly two parts. A missing pier or path spawns nothing, so fewer walkers
	 * than tags may appear.
	 */
	private void addQuestWalkers(String tag) {
		final PierBuilding building = (PierBuilding) ServiceLocator.getMap().getBuildings().get("pier");
		Random rand = new Random();
        if (building == null)
            return;

        final PairWalker walker = new PairWalker(building.getMap(), building, rand.nextBoolean());
        if (!walker.genInitialPath() || !walker.step(0.1f)) {
            return;
        }
        walker.setTag("questWalker;"+tag);
        walker.setBadge(tag+".png");
        final PersonController pc = ServiceLocator.getMap().getPersonController();

		walker.setDelegate(new MapTouchDelegate() {

			@Override
			public void onTouch() {
				onQuestWalkerClick(walker);
			}

			@Override
			public void onShouldBeRemoved() {
			}

		});

		pc.addClickablePerson(walker);
		mQuestWalkers.add(walker);

	}

	/**
	 * Replaces any existing man with a new one wearing stage 2's badge; clicking him starts a
	 * round.
	 */
	private void addQuestMan() {

		if (mQuestMan != null) {
			removeQuestMan();
		}

		final PierBuilding building = (PierBuilding) ServiceLocator.getMap().getBuildings().get("pier");
		Random rand = new Random();
		if (building == null)
			return;
		final PairWalker walker = new PairWalker(building.getMap(), building, rand.nextBoolean());
		if (!walker.genInitialPath() || !walker.step(0.1f)) {
			return;
		}
		walker.setTag("questMan");
		walker.setBadge(getQuestBadgeName()+".png");
		final PersonController pc = ServiceLocator.getMap().getPersonController();

		walker.setDelegate(new MapTouchDelegate() {

			@Override
			public void onTouch() {
				onQuestManClick(walker);
			}

			@Override
			public void onShouldBeRemoved() {
			}

		});

		pc.addClickablePerson(walker);
		mQuestMan = walker;
	}
	
	/**
	 * With no stored sequence, a new round begins with the quest man. Otherwise the round in
	 * progress is restored with one walker per tag not yet found.
	 */
	private void checkQuestWalker()
	{
		ArrayList<String> sequence = getBadgeSequence();
		if(sequence.size() == 0) {
			addQuestMan();
		} else {
			for (String tag : sequence) {
				addQuestWalkers(tag);
			}
		}
	}

    /**
     * The combo lives in mOptions and is shared by stages 1 and 2. Stage 1 raises it per
     * successful drink, and stage 2 per completed sequence.
     */
    private int getCombo() {
        return AndroidHelpers.getIntValue(mOptions.get("combo"));
    }

	public void setCombo(int combo) {
		mOptions.put("combo", combo);
	}

    private void incCombo() {
        int combo = getCombo() + 1;
        setCombo(combo);
    }

    /**
     * true means the round failed and resets the combo to 0; false means success and adds 1.
     * Either way the sequence is cleared and a fresh quest man replaces the walkers.
     */
    private void updateQuestWalker(boolean refillSequence) {
        if (!refillSequence) {
            incCombo();
        } else {
            setCombo(0);
        }

        cleanBadgeSequence();
        removeQuestWalkers();
		removeQuestMan();
        addQuestMan();
    }

    private void removeQuestWalkers() {
        if (mQuestWalkers == null)
            return;

        for(PairWalker walker: mQuestWalkers) {
            walker.removeSelf();
            final PersonController pc = ServiceLocator.getMap().getPersonController();
            pc.removeClickablePerson(walker);
        }

        mQuestWalkers.clear();
    }

    /**
     * Walkers must be found in sequence order, so the walker's tag must equal the head of the
     * stored sequence. A match removes the head and the walker and pays the click bonus, or the
     * round reward on the last tag. A mismatch shows the failure alert and restarts at combo 0.
     * Example with [a, b, a]: a, b, a completes; clicking b first fails.
     */
    private void onQuestWalkerClick(final PairWalker walker) {
        if (walker == null)
            return;

        String tag = walker.getTag();
        String[] separated = tag.split(";");

        // Ignored when the tag does not split into exactly two parts or no sequence remains.
        if (separated.length != 2 || getBadgeSequence() == null || getBadgeSequence().size() <= 0)
            return;

        tag = separated[0];

        String badgeName = separated[1];

        if (!tag.equals("questWalker"))
            return;

        if (badgeName.equals(getBadgeSequence().get(0))) {
            removeBadgeFromSequence(0);
            removeQuestWalker(walker);

            if (getBadgeSequence().size() == 0) {
                // updateQuestWalker runs first so showRewardWindow sees the raised combo.
                updateQuestWalker(false);
                showRewardWindow(walker);
            } else {
                showClickBonus(walker);
            }
        } else {
            showFailWindow();
            updateQuestWalker(true);
        }
    }

    private void showClickBonus(final PairWalker walker) {
        String bonusName = (String) getStageDesc(2).get("click_bonus");
        ArrayList<BonusDropItem> bonusItems = Bonus.makeBonus(bonusName).apply();
        ServiceLocator.getBonuses().applyDropItems(bonusItems);
        ServiceLocator.getGameService().getCurrentMap().showBonuses(bonusItems, walker.position());
        return;
    }

    private void showFailWindow(){
        String header = Game.getStringById(R.string.ups_title);
        String text = Game.getStringById(R.string.patrick_quest_walker_not_found_text);
        String button = Game.getStringById(R.string.buttonOkText);
        AlertLayer.showAlert(header, text, button, null, null, null);
    }


    /**
     * Picks the reward by combo and stage. Combo 6 in stage 1 and combo 8 in stage 2 have their
     * own bonuses. Combo 12 or more in any stage pays that stage's combo-12 bonus, sets its
     * achievement counter and resets the combo to 0; any other case pays the stage's full_bonus.
     * The icon is loaded before that reset, so at combo 12 it shows step 12 while the subtitle
     * reads 0/12.
     */
    private void showRewardWindow(final PairWalker walker) {

        Bitmap icon = null;

        ArrayList<BonusDropItem> bonusItems;

        String title = "";
        String text = "";

        try {
            // A failed icon load is logged, and the window opens without an icon.
            icon = ServiceLocator.getContentService().getImage("icons/progress_bar/radian_progress_" + getCombo() + ".png");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (getCombo() == 6 && currentStage() == 1) {
            bonusItems = Bonus.makeBonus("bonus_sp_stage_2_combo_6").apply();

            title = Game.getStringById(R.string.patrick_stage2_reward_combo_6_title);
            text = Game.getStringById(R.string.patrick_stage2_reward_combo_6_text);

        } else if (getCombo() == 8 && currentStage() == 2) {
            bonusItems = Bonus.makeBonus("bonus_sp_stage_3_combo_8").apply();

            title = Game.getStringById(R.string.patrick_quest_walker_reward_combo_8_title);
            text = Game.getStringById(R.string.patrick_quest_walker_reward_combo_8_text);

        } else if (getCombo() >= 12) {
            setCombo(0);
            // Names use the current stage plus one: stage 1 gives "bonus_sp_stage_2_combo_12" and
            // "patrick_stage2_reward_combo_12_title".
            bonusItems = Bonus.makeBonus("bonus_sp_stage_" + (currentStage()+1) + "_combo_12").apply();

            title = Game.getStringById("patrick_stage" + (currentStage()+1) + "_reward_combo_12_title");
            text = Game.getStringById("patrick_stage" + (currentStage()+1) + "_reward_combo_12_text");
            AchievementsLogic.sharedLogic().setValue(1L, "count_spd15_stage"+(currentStage()+1)+"_combo");

        } else {
            bonusItems = Bonus.makeBonus((String)getStageDesc(currentStage()).get("full_bonus")).apply();

            title = Game.getStringById(R.string.boss_victory);
            text = Game.getStringById( "patrick_stage" + (currentStage()+1) + "_walker_reward_text");
        }

        ServiceLocator.getBonuses().applyDropItems(bonusItems);
        ServiceLocator.getGameService().getCurrentMap().showBonuses(bonusItems, walker.position());

        String subtitle = Game.getStringById(R.string.patrick_stage3_reward_combo_12_title);
        // Drops the title string's last character and adds a line with the combo out of 12, such
        // as "\n 5/12".
        subtitle = subtitle.substring(0, subtitle.length() - 1) + "\n " + String.valueOf(getCombo()) + "/12";


        BonusChestAwardWindow.show(bonusItems, title, text, icon,  null, Game.getStringById(R.string.getReward), true, false, subtitle);
        return;
    }

//--------------------------------- Stage 3 -----------------------------------

    private String getQuestBadgeName() {
        return (String) getStageDesc(2).get("badge");
    }

    /**
     * Combos 8 and 12 map to named stage-3 bonuses; every other combo uses click_bonus.
     */
    private String getBonusName() {
        int combo = getCombo();
        if (combo == 8) {
            return "bonus_sp_stage_3_combo_8";

        } else if (combo == 12) {
            return "bonus_sp_stage_3_combo_12";
        } else {
            return (String)getStageDesc(2).get("click_bonus");
        }
    }

    /**
     * Energy charged per quest-man click after the first, read from stage 2's "energy".
     */
    private int thirdStageEnergyClick() {
        return AndroidHelpers.getIntValue(getStageDesc(2).get("energy"));
    }

//--------------------------------- END Stage 3 -----------------------------------

	private ArrayList<String> removableResources() {
		// Null when the description has no removeResources entry, which stop checks before using
		// it.
		return (ArrayList<String>) sEventDesc.get("removeResources");
	}
}
