/*
 * Runs the valentine island event, in which pairs of clickable walkers leave the pier and the
 * player matches them by revealing their hidden second badges. Each reveal costs one energy. A
 * matched pair credits the current stage's resource, may drop a letter or energy, plays an effect
 * and bumps an achievement counter. Stages come from the "stages" list in the event description
 * and advance as the buildings they name are placed or built. State shared across the methods is
 * the options map (keys currentStage, stageClicked and activeCount), the two selected walkers and
 * a one-thread timer whose callbacks are posted back to the GL thread. setStatus with the active
 * status registers notification observers and calls start(); the completed, expired and remove
 * statuses unregister them and call stop().
 */
package com.garsanex.android.island.network;

import android.content.res.Resources;
import android.util.Log;

import com.garsanex.android.common.CallFuncDelegate;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.MapObjectCollection;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.buildings.PierBuilding;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.map.ClickableImage;
import com.garsanex.android.island.map.MapTouchDelegate;
import com.garsanex.android.island.map.PersonController;
import com.garsanex.android.island.persons.PairWalker;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.Effects;
import com.garsanex.android.island.ui.InfoWindow;
import com.garsanex.android.island.ui.ValentineWindow;
import com.garsanex.android.island.ui.WindowUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.instant.CCCallFuncN;
import org.cocos2d.actions.instant.CCCallFuncND;
import org.cocos2d.actions.interval.CCMoveTo;
import org.cocos2d.actions.interval.CCScaleTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;

public class ValentineEventHandler extends EventHandler implements EventHandlerInterface {
	/**
	 * Key used both to fetch this event's description from StaticInfo.events() and as the value
	 * returned by type().
	 */
	public static final String eventType= "valentine_day";

    /**
     * Returned by stageForBuilding when no stage names the building.
     */
    private final static int STAGE_INVALID = -2;
    /**
     * Stage before any building has unlocked the event; the stage lookups map it to stage 0.
     */
    private final static int STAGE_PREPARE = -1;

	/**
	 * Event description loaded once at class initialisation; every tuning value below is read from
	 * it, and the getters that unbox to a primitive throw NullPointerException if their key is
	 * absent.
	 */
	public static HashMap<String, Object> sEventDesc;

	static {
		sEventDesc = (HashMap<String, Object>)StaticInfo.events().get(eventType);
	}

    /**
     * Absent key means STAGE_PREPARE, so a fresh options map starts unprepared.
     */
    private int currentStage() {
        Integer val = (Integer) mOptions.get("currentStage");
        return val == null ? STAGE_PREPARE : val;
    }

    private int stageClicked() {
        Integer val = (Integer) mOptions.get("stageClicked");
        return val == null ? 0 : val;
    }

    /**
     * Number of walkers on the map: addWalker adds one per success, removeWalker subtracts one,
     * and removeAllWalkers and checkWalkers reset it to zero.
     */
    private int activeCount() {
        Integer val = (Integer) mOptions.get("activeCount");
        return val == null ? 0 : val;
    }

    /**
     * A forced call always drops; otherwise it drops with the configured probability, e.g. 0.2
     * drops about one call in five. The letter is credited here, and the caller only shows it.
     */
    private boolean checkForLetterDrop(boolean forced) {
		boolean dropped = false;
		
		if (forced || Math.random() < letterDropProb())
			dropped = true;
		
		if (dropped)
			ServiceLocator.getProfileState().getResourceManager().addResource("letter", 1);
		
		return dropped;
	}

    /**
     * Same roll as the letter drop, but credits energyDropCount energy straight to the profile.
     */
    private boolean checkForEnergyDrop(boolean forced) {
		boolean dropped = false;
		
		if (forced || Math.random() < energyDropProb())
			dropped = true;
		
		if (dropped)
			ServiceLocator.getProfileState().applyEnergy(energyDropCount());
		
		return dropped;
	}

    /**
     * Runs at the end of each badge's move sequence and detaches the sprite from the status_layer
     * sheet that holds its texture.
     */
    public void onRemoveBadges(Object sender) {
		CCSprite badge = (CCSprite)sender;
		ServiceLocator.getGraphicsService().getSheetProvider("status_layer").
				getSpriteSheet(badge.getTexture()).removeChild(badge, true);
	}

    /**
     * The data map comes from onPairClicked: one unit of the stage resource is always shown;
     * letter and energy drops only if present; "heart" marks the last pair and "bomb" any other.
     * Drops appear at the node's position, i.e. the midpoint both badges moved to.
     */
    public void onShowEffects(Object node, Object data) {
		CCNode n = (CCNode) node;
		HashMap<String, Object> map = (HashMap<String, Object>)data;
		if (data != null) {
			String resource = (String)map.get("resource");
			ServiceLocator.getMap().showClickableDrop(1, "resource", resource, n.getPositionRef());
			
			Integer letterCount = (Integer)map.get("letter");
			if (letterCount != null) {
				ServiceLocator.getMap().showClickableDrop(letterCount, "resource", "letter", n.getPositionRef());
			}
			
			Integer energyCount = (Integer)map.get("energy");
			if (energyCount != null) {
				ServiceLocator.getMap().showClickableDrop(energyCount, "energy", null, n.getPositionRef());
			}
			
			String effect = (String)map.get("effect");
			if (effect != null) {
				if (effect.equals("heart"))
					Effects.heartShine(n.getPositionRef());
				else if (effect.equals("bomb"))
					Effects.bombShine(n.getPositionRef(), "heartBig.png");
			}
		}
	}

    /**
     * Moves both second badges into the status_layer sheet so they stay visible after
     * onPairClicked removes the walkers, then slides them together at 700 units per second. For
     * example, badges 280 apart are 140 from the midpoint and take 0.2 s.
     */
    private void showPairEffect(final HashMap<String, Object> resources) {
		CCSprite sprite1 = mWalker1.getSecondBadge();
		CCSprite sprite2 = mWalker2.getSecondBadge();

        CGPoint pos1 = sprite1.getPosition();
        CGPoint pos2 = sprite2.getPosition();

        CGPoint midPos = CGPoint.ccpMidpoint(pos1, pos2);
        // Running actions and scale are reset, and the captured positions restored, so the move
        // starts from where the badges were seen.
        sprite1.stopAllActions();
        sprite2.stopAllActions();
        sprite1.setScale(1.0f);
        sprite2.setScale(1.0f);
        sprite1.setPosition(pos1);
        sprite2.setPosition(pos2);
		
        mWalker1.removeSecondBadge();
        mWalker2.removeSecondBadge();
		
		ServiceLocator.getGraphicsService().getSheetProvider("status_layer").
                getSpriteSheet(sprite1.getTexture()).addChild(sprite1);
		ServiceLocator.getGraphicsService().getSheetProvider("status_layer").
                getSpriteSheet(sprite2.getTexture()).addChild(sprite2);
        // Both sprites travel the same distance, so one duration makes them meet at the same
        // moment.
        float distance = CGPoint.ccpDistance(pos1, midPos);
		float time = distance / 700;
        CCMoveTo moveTo1 = CCMoveTo.action(time, midPos);
        CCMoveTo moveTo2 = CCMoveTo.action(time, midPos);
		CCCallFuncN rmCallback = CCCallFuncN.action(new CallFuncDelegate() {
			@Override
			public void invoke(Object node) {
				onRemoveBadges(node);
			}
		}, "invoke");
		CCCallFuncND fxCallback = CCCallFuncND.action(new CallFuncDelegate() {
			@Override
			public void invoke(Object node, Object data) {
				onShowEffects(node, data);
			}
		}, "invoke", resources);
		
		CCSequence seq1 = CCSequence.actions(moveTo1, rmCallback);
		// Only the second sprite carries the effects callback, so drops and effects are shown once
		// per pair.
		CCSequence seq2 = CCSequence.actions(moveTo2, rmCallback, fxCallback);
		
		sprite1.runAction(seq1);
		sprite2.runAction(seq2);
	}

    private void onPairClicked() {
        // Each match counts two clicks. newCount is computed before the two removeWalker calls
        // below, so it predicts the count afterwards: with activeCount 2, newCount is 0 and this
        // is the last pair.
        int newClicks = stageClicked() + 2;
        int newCount = activeCount() - 2;

        mOptions.put("stageClicked", newClicks);

        String resource = stageResource(currentStage());
        // The resource is credited immediately; showPairEffect is purely visual.
        ServiceLocator.getProfileState().getResourceManager().addResource(resource, 1);

        HashMap<String, Object> resources = new HashMap<String, Object>();
        resources.put("resource", resource);

        // On the last pair the letter is forced, energy is forced only if the description asks for
        // it, and the heart effect replaces the bomb.
        boolean isLastPair = newCount <= 0;
        if (checkForLetterDrop(isLastPair))
            resources.put("letter", 1);
        if (checkForEnergyDrop(isLastPair && needDropEnergyAtLast()))
            resources.put("energy", energyDropCount());
        if (isLastPair)
            resources.put("effect", "heart");
        else
            resources.put("effect", "bomb");

        showPairEffect(resources);

        // Walkers are removed after their badges were detached in showPairEffect, then the
        // selection is cleared so later touches start fresh.
        removeWalker(mWalker1);
        removeWalker(mWalker2);
        mWalker1 = null;
        mWalker2 = null;

        String counter = stageAchiCounter(currentStage());
        if (counter != null) {
            AchievementsLogic.sharedLogic().addValue(1, counter);
        }

        if (isLastPair) {
            // After 3 s the timer thread queues checkWalkers on the OpenGL view; by then
            // activeCount is zero, so the stage's full count respawns.
            mExecutor = new ScheduledThreadPoolExecutor(1);
            mExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                        public void run() {
                            checkWalkers();
                        }
                    });
                }
            }, 3000, TimeUnit.MILLISECONDS);
        }

        SoundSystem.playSound(R.raw.pair_clicked);
    }

    /**
     * The full walker count for a stage comes from the "menCount" entry.
     */
    private int maxActiveCount(int stage) {
        if (stage == STAGE_PREPARE)
            stage = 0;

        HashMap<String, Object> desc = getStageDesc(stage);
        return (Integer)desc.get("menCount");
    }

    private double letterDropProb() {
        return (Double)sEventDesc.get("letterDropProb");
    }

    private double energyDropProb() {
        return (Double)sEventDesc.get("energyDropProb");
    }

    private int energyDropCount() {
        return (Integer)sEventDesc.get("energyDropCount");
    }

    private int openBadgePeriod() {
        return (Integer)sEventDesc.get("openBadgePeriod");
    }

    private int secondBadgeDelay() {
        return (Integer)sEventDesc.get("secondBadgeDelay");
    }

    private boolean needDropEnergyAtLast() {
        return (Boolean)sEventDesc.get("needEnergyDropAtLast");
    }

    /**
     * Returns null when the stage is past the end of the list.
     */
    private HashMap<String, Object> getStageDesc(int stage) {
        ArrayList<HashMap<String, Object>> arr = (ArrayList<HashMap<String, Object>>)sEventDesc.get("stages");

        if (stage == STAGE_PREPARE)
            stage = 0;

        return stage < arr.size() ? arr.get(stage) : null;
    }

    /**
     * Scans from the last stage, so a building named by several stages resolves to the highest
     * index.
     */
    private int stageForBuilding(String building) {
        ArrayList<HashMap<String, Object>> arr = (ArrayList<HashMap<String, Object>>)sEventDesc.get("stages");

        for (int i = arr.size() - 1; i >= 0; --i) {
            HashMap<String, Object> elem = arr.get(i);
            if (building.equals(elem.get("building"))) {
                return i;
            }
        }

        return STAGE_INVALID;
    }

    private int stagesCount() {
        ArrayList<HashMap<String, Object>> arr = (ArrayList<HashMap<String, Object>>)sEventDesc.get("stages");
        return arr.size();
    }

    private int stageMenCount(int stage) {
        HashMap<String, Object> desc = getStageDesc(stage);
        return (Integer)desc.get("count");
    }

    private String stageResource(int stage) {
        HashMap<String, Object> desc = getStageDesc(stage);
        return (String)desc.get("resource");
    }

    private String stageAchiCounter(int stage) {
        HashMap<String, Object> desc = getStageDesc(stage);
        return (String)desc.get("achiCounter");
    }

    private String stageBuilding(int stage) {
        HashMap<String, Object> desc = getStageDesc(stage);
        return (String)desc.get("building");
    }

    private String stageBadge(int stage) {
        if (stage == STAGE_PREPARE)
            stage = 0;

        HashMap<String, Object> desc = getStageDesc(stage);
        return (String)desc.get("badge");
    }

    /**
     * Walks stages from highest to lowest. A positive count_total_<building> counter moves to that
     * stage and spawns walkers. Otherwise, the first stage whose building is on the map decides:
     * at or above the current stage it moves there (without walkers) only if the building's state
     * is 1, and returns true either way; below the current stage it returns false. Stages with
     * neither are skipped. Example: current stage 0 and stage 1's building present in another
     * state gives true with no move.
     */
    private boolean checkBuildingsDone() {
        int count = stagesCount();
        MapObjectCollection<Building> buildings = ServiceLocator.getMap().getBuildings();

        for (int i = count-1; i >= 0; --i) {
            String name = stageBuilding(i);
            Building building = buildings.get(name);
            long val = AchievementsLogic.sharedLogic().valueForCounter("count_total_"+name);

            if (val > 0) {
                moveToStage(i, true);
                return true;
            }
            else if (building != null) {
                if (i >= currentStage()) {
                    if (building.state() == 1)
                        moveToStage(i, false);
                    return true;
                }
                else
                    return false;
            }
        }

        return false;
    }

    /**
     * Clears old walkers and shows the pier badge. Walkers are then spawned by the stage check, or
     * by checkWalkers when that check returns false.
     */
    private void start() {
        removeAllWalkers();
        mOptions.put("activeCount", 0);
        showUI();

        if(!checkBuildingsDone())
	        checkWalkers();
    }

    /**
     * Stages past the end of the list are ignored. A new stage resets the pair count and clears
     * walkers; the flag decides whether new ones are spawned at once.
     */
    private void moveToStage(int stage, boolean checkWalkers) {
        if (stage < ((ArrayList)sEventDesc.get("stages")).size()) {
            Log.v(getClass().getName(), "new stage = " + String.valueOf(stage));
            mOptions.put("currentStage", stage);
            mOptions.put("stageClicked", 0);
            removeAllWalkers();
            if (checkWalkers)
                checkWalkers();
        }
    }
	
	private void checkForPair() {
		// Both walkers of a pair carry the same tag (the badge index), so equal tags mean a match
		// and the pending reveal timer is cancelled.
		if (mWalker1.getTag().equals(mWalker2.getTag())) {
			mExecutor.shutdownNow();
			onPairClicked();
		}
		else {
			mExecutor.shutdownNow();
			// On a mismatch both badges stay shown for secondBadgeDelay seconds, then flip back on
			// the GL thread and the selection clears.
			mExecutor = new ScheduledThreadPoolExecutor(1);
			mExecutor.schedule(new Runnable() {
				@Override
				public void run() {
					ServiceLocator.getGameService().runOnGlThread(new Runnable() {
						@Override
						public void run() {
							if (mWalker1 != null) {
								mWalker1.swapBadges();
								mWalker1 = null;
							}
							if (mWalker2 != null) {
								mWalker2.swapBadges();
								mWalker2 = null;
							}
						}
					});
				}
			}, secondBadgeDelay(), TimeUnit.SECONDS);
		}
	}
	
	/**
	 * With no selection this is a first click, which in the prepare stage shows a warning instead
	 * and costs no energy.
	 */
	private void onWalkerTouch(PairWalker walker) {
		if (mWalker1 != null) {
			onSecondClick(walker);
		}
		else {
			if (currentStage() == STAGE_PREPARE) {
				showEventWarning();
				return;
			}
			
			onFirstClick(walker);
		}
	}
	
	/**
	 * Alert whose build button opens the info window for "VD_fountain_14".
	 */
	protected void showEventWarning() {
		Resources res = CCDirector.sharedDirector().getActivity().getResources();
		AlertLayer.showAlert(
				res.getString(R.string.infoTitleText), res.getString(R.string.valentineDayDisabledText),
				res.getString(R.string.buttonBuildText), new AlertLayer.OnClickListener() {
					@Override
					public void onClick() {
						InfoWindow.show("VD_fountain_14");
					}
				}, null, null, null);
	}
	
	protected void onSecondClick(PairWalker walker) {
		// Touching the already selected walker again does nothing.
		if (mWalker1 == walker)
			return;
		
		if (mWalker2 == null) {
			mWalker2 = walker;
			mWalker2.swapBadges();
			SoundSystem.playSound(R.raw.badge_rotate);
			checkForPair();
		}
		else {
			// A touch while two badges are shown cancels the pending timer, flips both back and
			// treats the new walker as a first click, which costs energy again.
			mExecutor.shutdownNow();
			mExecutor = null;
			mWalker1.swapBadges();
			mWalker1 = null;
			mWalker2.swapBadges();
			mWalker2 = null;
			onFirstClick(walker);
		}
	}
	
	protected void onFirstClick(PairWalker walker) {
		// The reveal costs one energy; if the profile refuses it, the alert is shown and nothing
		// is selected.
		if (ServiceLocator.getProfileState().tryToApplyEnergy(-1)) {
			mWalker1 = walker;
			SoundSystem.playSound(R.raw.badge_rotate);
			walker.swapBadges();
			if (mExecutor != null)
				mExecutor.shutdownNow();
			
			// Any earlier timer is cancelled so only this reveal's timeout can flip badges back
			// after openBadgePeriod seconds.
			mExecutor = new ScheduledThreadPoolExecutor(1);
			
			mExecutor.schedule(new Runnable() {
				@Override
				public void run() {
					ServiceLocator.getGameService().runOnGlThread(new Runnable() {
						@Override
						public void run() {
							if (mWalker1 != null) {
								mWalker1.swapBadges();
								mWalker1 = null;
							}
						}
					});
				}
			}, openBadgePeriod(), TimeUnit.SECONDS);
		}
		else
			WindowUtils.showNotEnoughActionEnergyAlert();
	}
	
	private void onWalkerRemove(PairWalker walker) {
		Log.v(getClass().getName(), "onWalkerRemove");
		
		// A replacement keeps the leaving walker's tag and sex, with the badge taken by tag index;
		// a non-numeric tag falls back to index 0.
		ArrayList<String> avatarParts = (ArrayList<String>)sEventDesc.get("badges");
		String tag = walker.getTag();
		int index;
		try {
			index = Integer.parseInt(tag);
		}
		catch (NumberFormatException ex) {
			index = 0;
		}
		String badge = avatarParts.get(index);
		
		// The replacement is added before the old walker is removed, so on success activeCount
		// goes up one and down one and stays the same.
		PairWalker w = addWalker(tag, badge, walker.isMan());
		removeWalker(walker);
		if (w != null)
			mWalkers.add(w);
		// If no replacement can be placed, the walker is just dropped. Once none remain, a new set
		// is spawned.
		if (w == null) {
			
			if (activeCount() <= 0)
				checkWalkers();
			
			Log.v(getClass().getName(), "can't replace walker!");
		}
	}
	
	private void removeWalker(PairWalker walker) {
		walker.removeSelf();
		mWalkers.remove(walker);
		// The decrement is unconditional and balances the increment addWalker made, even for a
		// walker that was never put in mWalkers.
		mOptions.put("activeCount", activeCount() - 1);
		ServiceLocator.getMap().getPersonController().removeClickablePerson(walker);
	}

    private void removeAllWalkers() {
		PersonController pc = ServiceLocator.getMap().getPersonController();
		for (PairWalker walker : mWalkers) {
			walker.removeSelf();
			pc.removeClickablePerson(walker);
		}

		mWalkers.clear();
        // Reset directly rather than by per-walker decrements, since every walker is dropped at
        // once.
        mOptions.put("activeCount", 0);
	}

	private PairWalker addWalker(String tag, String badge, boolean man) {
        // Walkers need the pier; without it no walker is created and null is returned.
        PierBuilding building = (PierBuilding)ServiceLocator.getMap().getBuildings().get("pier");
        if (building != null) {
        	final PairWalker walker = new PairWalker(building.getMap(), building, man);
	        // A walker counts only if it gets an initial path and its first 0.1 s step succeeds;
	        // otherwise the error is logged and null is returned.
	        if (walker.genInitialPath()) {
	        	if (walker.step(0.1f)) {
			        // The stage badge is shown first; the tag-dependent second badge stays hidden
			        // until swapBadges.
			        walker.setBadge(stageBadge(currentStage()));
		            walker.setTag(String.valueOf(tag));
		            walker.setSecondBadge(badge);

			        PersonController pc = ServiceLocator.getMap().getPersonController();
			        MapTouchDelegate del = new MapTouchDelegate() {
				        @Override
				        public void onTouch() {
					        onWalkerTouch(walker);
				        }

				        @Override
				        public void onShouldBeRemoved() {
					        onWalkerRemove(walker);
				        }
			        };

                    walker.setDelegate(del);
                    pc.addClickablePerson(walker);

                    // The caller, not this method, adds the walker to mWalkers.
                    mOptions.put("activeCount", activeCount() + 1);

                    return walker;
                }
            }

            Log.e(getClass().getName(), "could not add walker!");
        }

        return null;
    }
	
	/**
	 * Adds a man then a woman with the same tag. If the woman fails, the man is removed again, so
	 * walkers only exist in pairs and activeCount nets to zero.
	 */
	protected void addPair(int tag, String badge) {
		PairWalker walker1 = addWalker(String.valueOf(tag),
				badge, true);

		if (walker1 != null) {
			PairWalker walker2 = addWalker(String.valueOf(tag),
					badge, false);

			if (walker2 == null) {
				removeWalker(walker1);
			}
			else {
				mWalkers.add(walker1);
				mWalkers.add(walker2);
			}
		}
	}

    /**
     * Odd counts are refused because walkers come in pairs. Tags cycle through the badges list: 6
     * walkers with 2 badges give pairs tagged 0, 1, 0.
     */
    private void addWalkers(int count) {
        if (count == 0)
            return;

        if (count % 2 != 0) {
            Log.v(getClass().getName(), "trying to add odd number of walkers!");

            return;
        }

        int pairCount = count / 2;
        ArrayList<String> avatarParts = (ArrayList<String>)sEventDesc.get("badges");

        for (int i = 0; i < pairCount; ++i) {
            int tag = i % avatarParts.size();
            String badge = avatarParts.get(tag);

            addPair(tag, badge);
        }
    }

    // Respawns the current walker count, or the stage's full count when none are left.
    private void  checkWalkers() {
        int stage = currentStage();
        int cur = activeCount();
        int max = maxActiveCount(stage);
        int count = cur == 0 ? max : cur;

        // Reset before adding because each successful addWalker increments the counter; e.g. 4
        // remaining walkers with a stage maximum of 8 spawn 4.
        mOptions.put("activeCount", 0);
        addWalkers(count);
    }

    /**
     * Removes the pier heart badge and every walker.
     */
    private void stop() {
        PierBuilding building = (PierBuilding)ServiceLocator.getMap().getBuildings().get("pier");
        if (building != null) {
            building.removeBadge();
        }

        removeAllWalkers();
    }

    private void showUI() {
        final PierBuilding building = (PierBuilding)ServiceLocator.getMap().getBuildings().get("pier");
        // Skipped in guest mode, without a pier, or when the pier already has a badge, so repeated
        // start() calls do not stack badges.
        if (ServiceLocator.getGameService().isGuestMode() || building == null || building.hasBadge())
            return;

        building.setBadge("pier_heart_back.png", true, new MapTouchDelegate() {
            @Override
            public void onTouch() {
                if (ServiceLocator.getGameService().isGuestMode())
                    return;

                // Passes remaining seconds as timeEnd minus the current time in seconds;
                // activationTime is divided by 1000 while timeEnd is passed unchanged.
                ValentineWindow.show(mManager.event(mEventId).timeEnd() - System.currentTimeMillis() / 1000,
                        mManager.event(mEventId).activationTime() / 1000, mManager.event(mEventId).timeEnd());
            }

            @Override
            public void onShouldBeRemoved() {

            }
        });

        ClickableImage badge = building.getBadge();
        if (badge != null) {
            // Heart pulse: 0.1 s up to 1.3x, 0.5 s back to 1.0x, repeated forever on a sprite
            // centred in the badge.
            CCSequence seq = CCSequence.actions(
                    CCScaleTo.action(0.1f, 1.3f),
                    CCScaleTo.action(0.5f, 1.0f)
            );

            CCSprite background = CCSprite.sprite("pier_heart.png", true);
            background.runAction(CCRepeatForever.action(seq));
            background.setAnchorPoint(0.5f, 0.5f);
            background.setPosition(badge.getContentSize().width * 0.5f, badge.getContentSize().height * 0.5f);
            badge.addChild(background);
        }
    }

    /**
     * Reacts only to a placement with placed true and state 2. It can only move to a later stage,
     * and it does not spawn walkers.
     */
    private void onPlaceBuilding(HashMap<String, Object>dict) {
        Boolean placed = (Boolean)dict.get("placed");
        Integer state = (Integer)dict.get("state");
        if (placed == null || !placed) {
            return;
        }
	    if (state == null || state != 2)
		    return;

        Building building = (Building)dict.get("building");
        String name = building.name();
        int curStage = currentStage();
        int stage = stageForBuilding(name);

        // Before the event is prepared, only buildings of later stages advance it.
        boolean check = curStage != STAGE_PREPARE || stage > 0;

        if (check && stage != STAGE_INVALID && stage > curStage) {
            moveToStage(stage, false);
        }
    }

    /**
     * Uses >= rather than >, so building the current stage's building again also resets its click
     * count and respawns walkers.
     */
    private void onBuildingBuilt(Building building) {
        String name = building.name();
        int stage = stageForBuilding(name);
        int curStage = currentStage();
        if (stage != STAGE_INVALID && stage >= curStage) {
            moveToStage(stage, true);
        }
    }

    /**
     * First revealed walker of the current attempt; null when nothing is selected.
     */
    private PairWalker mWalker1;
	/**
	 * Second revealed walker; set only while mWalker1 is set.
	 */
	private PairWalker mWalker2;
	
	/**
	 * Walkers owned by the event; removeAllWalkers clears exactly these.
	 */
	private ArrayList<PairWalker> mWalkers = new ArrayList<PairWalker>();
	
	/**
	 * Single-thread timer for badge reveals and respawns; each schedule replaces it, and
	 * shutdownNow cancels the pending task.
	 */
	private ScheduledThreadPoolExecutor mExecutor = new ScheduledThreadPoolExecutor(1);

    private NotificationObserver mMapLoadedObserver;
    private NotificationObserver mBuildingPlacedObserver;
    private NotificationObserver mBuildingBuiltObserver;
    private NotificationObserver mIslandUnloadingObserver;

    public ValentineEventHandler(int eventId, HashMap<String, Object> options) {
        super(eventId, options);
    }

	/**
	 * Opens the same window with the same arguments as tapping the pier badge.
	 */
	@Override
	public void iconAction() {
		ValentineWindow.show(mManager.event(mEventId).timeEnd() - System.currentTimeMillis()/1000,
                mManager.event(mEventId).activationTime() / 1000, mManager.event(mEventId).timeEnd());
	}

	/**
	 * The active status registers the four observers and starts at once; each later map load calls
	 * start() again.
	 */
	@Override
	public void setStatus(int status) {
        if (status == Event.EVENT_STATUS_ACTIVE) {
            mManager.event(mEventId);
            mMapLoadedObserver = new NotificationObserver("NotifyMapLoaded") {
                @Override
                public void onMessage(Object sender, Object data) {
                    start();
                }
            };

            NotificationCenter.defaultCenter().addObserver(mMapLoadedObserver);

            mBuildingPlacedObserver = new NotificationObserver("NotifyPlaceBuilding") {
                @Override
                public void onMessage(Object sender, Object data) {
                    onPlaceBuilding((HashMap<String, Object>) data);
                }
            };
            NotificationCenter.defaultCenter().addObserver(mBuildingPlacedObserver);

            mBuildingBuiltObserver = new NotificationObserver("NotifyBuildingBuilt") {
                @Override
                public void onMessage(Object sender, Object data) {
                    onBuildingBuilt((Building)data);
                }
            };

            // On island loading, pending timers are cancelled and walker references dropped
            // without touching their nodes, and the count is reset so the next start() begins from
            // zero.
            mIslandUnloadingObserver = new NotificationObserver("NotifyIslandLoading") {
                @Override
                public void onMessage(Object sender, Object data) {
                    if (mExecutor != null) {
                        try {
                            mExecutor.shutdownNow();
                        } catch (Exception e) {}
                    }
                    if (mWalker1 != null)
                        mWalker1 = null;
                    if (mWalker2 != null)
                        mWalker2 = null;
                    mWalkers.clear();
                    mOptions.put("activeCount", 0);
                }
            };
            NotificationCenter.defaultCenter().addObserver(mIslandUnloadingObserver);
            NotificationCenter.defaultCenter().addObserver(mBuildingBuiltObserver);

            start();
        }
		else if (status == Event.EVENT_STATUS_COMPLETED || status == Event.EVENT_STATUS_EXPIRED || status == Event.EVENT_STATUS_REMOVE_OLD_EVENT) {
			// Terminal statuses unregister every observer before stop() removes the pier badge and
			// walkers.
			NotificationCenter.defaultCenter().removeObserver(mMapLoadedObserver);
            NotificationCenter.defaultCenter().removeObserver(mBuildingPlacedObserver);
            NotificationCenter.defaultCenter().removeObserver(mBuildingBuiltObserver);
            NotificationCenter.defaultCenter().removeObserver(mIslandUnloadingObserver);
			stop();
		}
	}

	@Override
	public String iconName() {
        return "events/stval_ivent_island.png";
	}

	@Override
	public String type() {
		return eventType;
	}
	
}
