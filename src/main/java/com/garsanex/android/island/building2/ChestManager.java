/*
 * Tracks treasure chests for each map index (the game tick), a timed special water chest, and a
 * list of message bottles. chestsConfig, parsed from config/chests.plist, and chestsStatus are
 * parallel lists indexed by map index: each holds a map keyed by cluster id string, with chest
 * definitions in the first and records holding "status" and an optional "location" in the second.
 * generateChests picks locations and starting statuses, and spawnChests places PirateChest objects
 * for closed or unlocked records. Opening and collecting move a record from Closed to Unlocked to
 * Opened and push drops into the user profile. registerListeners must run so that map-load,
 * region-unlock and bridge events drive this flow, and loadState or reset must fill the config
 * before anything can spawn.
 */
package com.garsanex.android.island.building2;

import android.content.res.Resources;
import android.util.Log;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.CounterManager;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.common.GameTimer;
import com.garsanex.android.common.notify.NotificationHelper;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.IslandUtils;
import com.garsanex.android.island.MessageBottle;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.TutorialManager;
import com.garsanex.android.island.WaterChest;
import com.garsanex.android.island.dialogs.ChestWindow;
import com.garsanex.android.island.events.GameEvent;
import com.garsanex.android.island.services.GameController;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.services.UserProfile;
import com.garsanex.android.island.util.CheckedFileStream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class ChestManager implements WaterChest.ChestListener
{
	/**
	 * Replaced each time scheduleWaterChestNotification succeeds, and registered with the game
	 * controller under the key "waterChest1".
	 */
	private GameController.Listener waterChestNotification;
	/**
	 * -1 means no special chest is running. 0 is the first chest set by startSpecialChest, and
	 * other values index the specialChests settings list.
	 */
	private int specialChestId;
	/**
	 * Same units as GameTimer.getCurrentTime; the notification multiplies their differences by
	 * 1000 to get expiry values.
	 */
	private long specialChestAppearTime, specialChestRemoveTime;

	/**
	 * One map per map index, from cluster id to a record with "status" and possibly "location" {x,
	 * y}. saveState stores this same list object.
	 */
	ArrayList<HashMap<String, Object>> chestsStatus;
	/**
	 * Chest definitions per map index, each keyed by cluster id, with "symbol", "drops" and
	 * optionally "resources".
	 */
	ArrayList<Object>  chestsConfig;
    /**
     * Bottles are matched by id, and onMapLoaded shows only those whose mapIndex equals the
     * current tick.
     */
    ArrayList<MessageBottle> bottles;

	/**
	 * chestsConfig stays empty until loadState or reset runs, so spawnChests returns without
	 * placing anything before then.
	 */
	public ChestManager() {
		specialChestId = -1;
		chestsStatus = new ArrayList<HashMap<String, Object>>();
        chestsConfig = new ArrayList<Object>();
        bottles = new ArrayList<MessageBottle>();
	}

    private EventListener regionUnlockedListener;
    private EventListener mapLoadedListener;
    private EventListener bridgeActiveListener;

    /**
     * Builds three EventBus listeners and keeps them in fields; it must run once before the
     * map-load flow can spawn chests.
     */
    public void registerListeners() {
        regionUnlockedListener = new EventListener("NotifyRegionUnlocked") {
            @Override
            public void onEvent(Object sender, Object subject) {
                int currentGameTurn = ServiceLocator.getGameController().getTick();
                int subjectId = (Integer) subject;
                // The excluded cluster is ignored. For any other unlock, statuses are re-evaluated
                // so the newly current clusters become closed, their chests are placed, and the
                // event is forwarded to the expand label.
                if (subjectId != ServiceLocator.getGridState().getExcludedCluster()) {
                    updateChestStatuses(currentGameTurn);
                    spawnChests(currentGameTurn);
                    EventBus.getInstance().notifyListeners("NotifyRegionUnlockedForExapandLabel", sender, subject);
                }
            }
        };
        EventBus.getInstance().addListener(regionUnlockedListener);

        mapLoadedListener = new EventListener("NotifyMapLoaded") {
            @Override
            public void onEvent(Object sender, Object subject) {
                onMapLoaded(sender, subject);
            }
        };
        EventBus.getInstance().addListener(mapLoadedListener);

        bridgeActiveListener = new EventListener("NotifyBridgeIsActive") {
            @Override
            public void onEvent(Object sender, Object subject) {
                checkWaterChestStatus();
            }
        };
        EventBus.getInstance().addListener(bridgeActiveListener);

    }

	/**
	 * loadState reads back exactly these keys; the bottles are stored as per-bottle state maps,
	 * not as objects.
	 */
	public HashMap<String, Object> saveState() {
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("_chestsStatusLocation", chestsStatus);
        data.put("mSpecChestId", Integer.valueOf(specialChestId));
        data.put("mSpecChestAppearTime", specialChestAppearTime);
        data.put("mSpecChestRemoveTime", specialChestRemoveTime);
        
        data.put("mBottles", getBottlesState());
		return data;
	}

    public ArrayList<HashMap<String, Object>> getBottlesState() {
        ArrayList<HashMap<String, Object>> bottlesState = new ArrayList<HashMap<String, Object>>();
        for(MessageBottle bottle : bottles) {
           bottlesState.add(bottle.getState());   
        }
        return bottlesState;
    }

    /**
     * A null list means no saved bottles. Each bottle is rebuilt with a null position before
     * loadState restores it, and bottles are appended without the id check that addBottle uses.
     */
    public void loadBottles(ArrayList<HashMap<String, Object>> bottlesState) {
        if(bottlesState != null) {
            for(HashMap<String, Object> bottleState : bottlesState) {
                String bottleId = (String)bottleState.get("mBottleId");
                int turn = CommonUtils.toInt(bottleState.get("mMapIndex"));
                MessageBottle bottle = new MessageBottle(null, bottleId, turn);
                bottle.loadState(bottleState);
                bottles.add(bottle);
            }
        }
    }
	/**
	 * The config is reloaded first because generateChests and spawnChests index into it. Input may
	 * be a bare status list, which restores only statuses, or the map written by saveState. Null
	 * input generates fresh chests for the current tick.
	 */
	public void loadState(Object data) {
		chestsConfig = loadChestConfig();
		if (data != null) {
            if (data instanceof ArrayList) {
                chestsStatus = (ArrayList<HashMap<String, Object>>) data;
            } else if (data instanceof HashMap) {
                HashMap<String, Object> dataMap = (HashMap<String, Object>) data;
                chestsStatus = (ArrayList<HashMap<String, Object>>) dataMap.get("_chestsStatusLocation");
                specialChestId = (Integer) dataMap.get("mSpecChestId");
                specialChestAppearTime = CommonUtils.toLong(dataMap.get("mSpecChestAppearTime"));
                specialChestRemoveTime = CommonUtils.toLong(dataMap.get("mSpecChestRemoveTime"));
                
                ArrayList<HashMap<String, Object>> bottlesState = (ArrayList<HashMap<String, Object>>)dataMap.get("mBottles");
                loadBottles(bottlesState);
            }
        } else {
			generateChests(ServiceLocator.getGameController().getTick());
        }

		// Placement runs on every path, so saved closed or unlocked chests reappear on the current
		// map.
		spawnChests(ServiceLocator.getGameController().getTick());
	}

	private void scheduleWaterChestNotification() {
		// This only runs when the controller reports item 1 and is not dirty; it sets the subtitle
		// and registers a listener under the same key.
		if (ServiceLocator.getGameController().hasItem(1) && !ServiceLocator.getGameController().isDirty()) {
			ServiceLocator.getGameController().setSubtitle("waterChest1");
			waterChestNotification = new GameController.Listener() {
				@Override
				public void onNotify(NotificationHelper helper) {
					// The listener computes its times when notified, not when registered, so it
					// reflects the schedule current at that moment.
					if (specialChestId == -1) {
						return;
					}

					long expires, deadline;

					// The notification is skipped once the appear time has passed. For example,
					// appear 1000, now 940 and remove 1300 give expires 60000 and deadline 360000.
					expires = (specialChestAppearTime - (long) GameTimer.getCurrentTime()) * 1000l;
					if (expires <= 0) {
						return;
					}

					deadline = (specialChestRemoveTime - (long) GameTimer.getCurrentTime()) * 1000l;

					Resources res = org.cocos2d.h.c.h().b().getResources();

					helper.showWithExpiry(
						res.getString(R.string.notify_tickerText),
						R.drawable.icon,
						res.getString(R.string.notify_spec_chestAppearTitle),
						res.getString(R.string.notify_spec_chestAppearText),
						expires, deadline
					);
				}
			};
			ServiceLocator.getGameController().registerListener("waterChest1", waterChestNotification);
		}
	}

	/**
	 * level is a map index. Each cluster whose status is Closed or Unlocked and whose record has a
	 * location gets a PirateChest at that cell.
	 */
	private void spawnChests(int level) {
		IslandMap pStats = ServiceLocator.getGameController().getPlayerStats();

        // An empty or missing config means nothing can be placed yet.
        if (chestsConfig == null || chestsConfig.size() == 0) return;
        HashMap<String, Object> levelConfig = (HashMap<String, Object>) chestsConfig.get(level);
        Set keys = levelConfig.keySet();

		for (Object rawKey : keys) {
			String key = (String) rawKey;
			// getChestStatus expects chestsStatus to hold an entry for this level and for every
			// configured cluster.
			String status = getChestStatus(level, key);
			if (status.equals("ChestStatusClosed") || status.equals("ChestStatusUnlocked")) {
				HashMap<String, Object> chestData = (HashMap<String, Object>) ((HashMap<String, Object>) chestsConfig.get(level)).get(key);
				if (chestData != null) {
					HashMap<String, Object> location = getChestLocation(level, key);
					if (location != null) {
						int x = (Integer)location.get("x");
						int y = (Integer)location.get("y");
						config tile = ServiceLocator.getMapController().getTileAt(x, y);
						// A chest is placed only where getTileAt returns null, so an occupied cell
						// gets no new chest.
						if (tile == null) {
							PirateChest chest = new PirateChest(pStats, (String) chestData.get("symbol"), key, level);
							chest.setCell(x, y);
							pStats.addObject(chest);
						}
					}
				}
			}
		}
	}

	/**
	 * Rebuilds the status map for tick from the existing records. A record with a location becomes
	 * Closed when its cluster is the current one or the next one and the current cluster is above
	 * 0; for example, current cluster 3 closes "3" and "4".
	 */
	private void updateChestStatuses(int tick) {
        HashMap<String, Object> chestConfigs = (HashMap<String , Object>) chestsConfig.get(tick);
        HashMap<String, Object> status = new HashMap<String, Object>();
        Set<?> keySet = chestConfigs.keySet();
        for (Object keyAsObject : keySet) {
            HashMap<String, Object> chest = getChest(tick, (String)keyAsObject);
            int cfgNum = Integer.parseInt((String) keyAsObject);
            int currentChest = ServiceLocator.getGridState().getCurrentCluster();
            boolean hasLocation = chest.containsKey("location");
            if((cfgNum == currentChest || cfgNum == (currentChest + 1)) && currentChest > 0 && hasLocation) {
                chest.put("status", "ChestStatusClosed");
            }
            status.put((String) keyAsObject, chest);
        }
        // Removing and inserting at the same index keeps later map indices in place.
        chestsStatus.remove(tick);
        chestsStatus.add(tick, status);
    }

    /**
     * Returns the first WaterChest among the map layers, or null when none is present.
     */
    public WaterChest findChestView() {
		WaterChest chestView = null;
		config tile;

		final List<config> tiles = ServiceLocator.getMapController().getLayers();
		for (config tile2 : tiles) {
			tile = tile2;
			if (tile instanceof WaterChest) {
				chestView = (WaterChest)tile;
				break;
			}
		}

		return chestView;
	}

	/**
	 * pointInfo is tilePoint plus half of size, component by component. Each drop key is classed
	 * as "money1", "money2" or "exp" as is, as "blueprint" for a "bp;" prefix, or otherwise as
	 * "resource".
	 */
	public void spawnDropRewards(org.cocos2d.m.d tilePoint, org.cocos2d.m.f size, HashMap<String, Object> drops) {
		org.cocos2d.m.d pointInfo = org.cocos2d.m.d.c(tilePoint.a + size.a / 2.0f, tilePoint.b + size.b / 2.0f);
		Iterator<String> itDrops = drops.keySet().iterator();
		while(itDrops.hasNext()){
			String dropItemKey = itDrops.next(); // keys are items types like symbolname, bp;ship;4, money1, money2 etc.
			String type = (dropItemKey.equals("money1") || dropItemKey.equals("money2") || dropItemKey.equals("exp") ? dropItemKey : dropItemKey.startsWith("bp;") ? "blueprint" : "resource");
			int count = ((Integer) drops.get(dropItemKey)).intValue();
            ServiceLocator.getMapController().placeTile(count,type, dropItemKey, pointInfo);
		}

	}
	
	public String getChestStatus(int turn, String cluster) {
		return (String)getChest(turn, cluster).get("status");
	}

	/**
	 * There is no bounds check, so tick must be below chestsStatus.size().
	 */
	public HashMap<String, Object> getChest(int tick, String cluster) {
		return (HashMap<String, Object>) chestsStatus.get(tick).get(cluster);
	}

    /**
     * Returns null when the record has no location, which spawnChests uses to skip the cluster.
     */
    private HashMap<String, Object> getChestLocation(int level, String clusterId) {
        HashMap<String, Object> chest = (HashMap<String, Object>) getChest(level, clusterId);
        return (HashMap<String, Object>) chest.get("location");
    }

	/**
	 * Values are read as Number, so Integer or Long counts both work.
	 */
	public void applyRewards(HashMap<String, Object> drops) {
		Iterator<String> itDrops = drops.keySet().iterator();
		UserProfile uProfile = ServiceLocator.getUserProfile();
		while(itDrops.hasNext()){
			String dropItemKey = itDrops.next(); // keys are items types like symbolname, bp;ship;4, money1, money2 etc.
			int count = ((Number)drops.get(dropItemKey)).intValue();
			// money1 is passed to setLastSeen, money2 to setDeadline and exp to setTimestamp, each
			// as a long.
			if (dropItemKey.equals("money1")) {
				uProfile.setLastSeen((long) count);
			}
			else if (dropItemKey.equals("money2")) {
                uProfile.setDeadline((long) count);
			}
			else if (dropItemKey.equals("exp")) {
                uProfile.setTimestamp((long) count);
			}
			else if (dropItemKey.startsWith("bp;")) {
				String[] params = dropItemKey.split(";");
				int levelNumber = -1;
				// Only the form "bp;name;level" is applied. "bp;ship;4" adds 4 as the level for
				// "ship", while a range such as "bp;ship;2-5" fails to parse, keeps level -1 and
				// is skipped; this is why addRandomDrop resolves ranges first.
				if (params.length == 3) {
					try {
						levelNumber = Integer.parseInt(params[2]);// convert level string to int
					}
					catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
					if (levelNumber >= 0) {
						uProfile.getConnectionInfo().addBlueprint(params[1], levelNumber, count);
					}
				}
			}
			else {
                uProfile.getGameSettings().addResource(dropItemKey, (long) count);
			}
		}
	}
	private boolean hasChestLevel(int l) {
		return l <= chestsConfig.size();
	}

	/**
	 * Returns null past the config range; otherwise the cluster entry must exist in the config.
	 */
	public HashMap<String, Object> getChestDrops(int level, String cluster) {
		return hasChestLevel(level) ? (HashMap<String, Object> )((HashMap<String, Object> )((HashMap<String, Object>)chestsConfig.get(level)).get(cluster)).get("drops") : null;
	}

	/**
	 * Produces, for each configured cluster, the cells whose whole 3x3 block lies in that cluster
	 * and that are not the tutorial tap target.
	 */
	private HashMap<String, Object> findChestCells(int level) {
		HashMap<String, Object> chestCells = new HashMap<String, Object>();
        Set<?> keySet = ((HashMap<String , Object>) (chestsConfig.get(level))).keySet();
        for ( Object keyAsObject : keySet) {
            int cluster = Integer.parseInt((String)keyAsObject);
            ArrayList<HashMap<String, Object>> cells = new ArrayList<HashMap<String, Object>>();
			int w = ServiceLocator.getGridState().getWidth();
			int h = ServiceLocator.getGridState().getHeight();
			int i,j;
			// a cell qualifies when it and all eight neighbours belong to the cluster
			for (i = 1; i < w-1; i++) {
				for (j = 1; j < h-1; j++) {
					if (cluster == ServiceLocator.getGridState().getClusterAt(i, j) &&
							cluster == ServiceLocator.getGridState().getClusterAt(i, j+1) &&
							cluster == ServiceLocator.getGridState().getClusterAt(i, j-1) &&
							cluster == ServiceLocator.getGridState().getClusterAt(i+1, j) &&
							cluster == ServiceLocator.getGridState().getClusterAt(i+1, j+1) &&
							cluster == ServiceLocator.getGridState().getClusterAt(i+1, j-1) &&
							cluster == ServiceLocator.getGridState().getClusterAt(i-1, j) &&
							cluster == ServiceLocator.getGridState().getClusterAt(i-1, j+1) &&
							cluster == ServiceLocator.getGridState().getClusterAt(i-1, j-1) &&
                            !TutorialManager.getInstance().isTapOnTarget(i, j))
					{
						HashMap<String, Object> cell = new HashMap<String, Object>();
						cell.put("x", Integer.valueOf(i));
						cell.put("y", Integer.valueOf(j));
						cells.add(cell);
					}
				}
			}
			chestCells.put(String.valueOf(cluster), cells);
		}

		return chestCells;
	}

	/**
	 * For each configured cluster, the candidate cells are shuffled and the first one whose 3x3
	 * block of tiles is empty becomes the chest location. Every branch breaks, so at most one cell
	 * is used.
	 */
	private void generateChests(int level) {
		int newChestId = ServiceLocator.getGridState().getCurrentCluster();
        HashMap<String, Object> levelConfig = (HashMap<String, Object>)chestsConfig.get(level);
        HashMap<String, Object> clusterData = new HashMap<String, Object>();
        Set<?> keySet = levelConfig.keySet();
        for (Object keyAsObject : keySet) {
        	HashMap<String, Object> unlocked = new HashMap<String, Object>();
        	unlocked.put("status", "ChestStatusSkiped");
            int cluster = Integer.parseInt((String)keyAsObject);
            // findChestCells scans the whole grid again for each cluster key; the result for this
            // cluster is never null because every config key gets a list.
            ArrayList<HashMap<String, Object>> cells = (ArrayList<HashMap<String, Object>>) findChestCells(level).get(String.valueOf(Integer.valueOf(cluster))); // get available free cells for chests inside the cluster
			Collections.shuffle(cells); // random order of placement of chests
			for (int i = 0; i < cells.size(); i++) {
				HashMap<String, Object> cell = cells.get(i);
				int x = (Integer) cell.get("x");
				int y = (Integer) cell.get("y");
				if (ServiceLocator.getMapController().getTileAt(x, y) != null) continue;
				if (ServiceLocator.getMapController().getTileAt(x+1, y) != null) continue;
				if (ServiceLocator.getMapController().getTileAt(x-1, y) != null) continue;
				if (ServiceLocator.getMapController().getTileAt(x-1, y-1) != null) continue;
				if (ServiceLocator.getMapController().getTileAt(x, y-1) != null) continue;
				if (ServiceLocator.getMapController().getTileAt(x+1, y-1) != null) continue;
				if (ServiceLocator.getMapController().getTileAt(x, y+1) != null) continue;
				if (ServiceLocator.getMapController().getTileAt(x-1, y+1) != null) continue;
				if (ServiceLocator.getMapController().getTileAt(x+1, y+1) != null) continue;
				unlocked.put("location", cell);
				// When the current cluster is 2, clusters 1, 2 and 3 start Closed. Otherwise only
				// the current and next clusters do; for example, current 5 closes 5 and 6. Every
				// other cluster keeps ChestStatusSkiped.
				if (newChestId-1 == 1) {
					if ((cluster == newChestId -1 || cluster == newChestId || cluster == newChestId + 1) && newChestId > 0) {
						unlocked.put("status", "ChestStatusClosed");
					}
					break;
				} else if ((cluster == newChestId || cluster == newChestId + 1) && newChestId > 0) {
					unlocked.put("status", "ChestStatusClosed");
					break;
				} else {
					break;
				}
			}
            // A cluster with no candidate cells still gets a skipped record without a location.
            clusterData.put((String) keyAsObject, unlocked);
        }

        // When the list has no entry for the current tick yet, the map is inserted at level.
        // Otherwise the existing entry at level is replaced.
        if (ServiceLocator.getGameController().getTick()+1 > chestsStatus.size()) {
            chestsStatus.add(level, clusterData);
        } else {
            chestsStatus.remove(level);
            chestsStatus.add(level, clusterData);
        }
    }

	/**
	 * A Closed chest that has a "resources" cost goes through the paid unlock window. Every other
	 * case is marked Unlocked at once and shows its drops.
	 */
	public void tryOpenChest(final PirateChest chest) {
		HashMap<String, Object> chestRes = getChestResources(chest.getMapIndex(), chest.getClusterId());
		HashMap<String, Object> unlocked = getChest(chest.getMapIndex(), chest.getClusterId());
		if (getChestStatus(chest.getMapIndex(), chest.getClusterId()).equals("ChestStatusClosed") && chestRes != null) {
			openLockedChest(chest);
		} else {
			unlocked.put("status", "ChestStatusUnlocked");
			openChest(chest);
		}
	}

	public void setChestStatus(int turn, String id, String status) {
		getChest(turn, id).put("status", status);
	}

	/**
	 * Only the window is shown here; the status is left unchanged, and rewards are applied later
	 * by collectChest.
	 */
	public void openChest(final PirateChest chest) {
		HashMap<String, Object> chestDrops = getChestDrops(chest.getMapIndex(), chest.getClusterId());
		SoundManager.playEffect(R.raw.zamok);
		ChestWindow.openLocked(chestDrops,  chest, new ChestWindow.ChestListener() {

			@Override
			public void onConfirm(ChestWindow w) {
				if(ServiceLocator.getMapController().getTileCount() == 1) {
					AchievementManager.getInstance().increaseCounter(1L, "count_open_chest_part2");
				}
			}
			
		});
	}

	/**
	 * The first confirm pays the cost: the status becomes Unlocked and the same window is
	 * repopulated with the drops under a new listener, so the achievement counter is bumped only
	 * on the second confirm.
	 */
	private void openLockedChest(final PirateChest chest) {
		final HashMap<String, Object> chestResourcesData = getChestResources(chest.getMapIndex(), chest.getClusterId());
		SoundManager.playEffect(R.raw.zamok);
		ChestWindow.openOnBeach(chestResourcesData, chest, new ChestWindow.ChestListener() {

			@Override
			public void onConfirm(final ChestWindow w) {
				setChestStatus(chest.getMapIndex(), chest.getClusterId(), "ChestStatusUnlocked");
				HashMap<String, Object> items = getChestDrops(chest.getMapIndex(), chest.getClusterId());
				w.setListener(new ChestWindow.ChestListener() {

					@Override
					public void onConfirm(ChestWindow w) {
						if(ServiceLocator.getMapController().getTileCount() == 1) {
							AchievementManager.getInstance().increaseCounter(1L, "count_open_chest_part2");
						}
					}
				});
				w.populate(chest, items, false, false);
			}

		}, true, true);
	}
	/**
	 * Spawns the drop visuals, applies the rewards to the profile, then marks the record Opened.
	 * drops must be non-null for this config entry.
	 */
	public void collectChest(int turn, org.cocos2d.m.d tilePoint, org.cocos2d.m.f size, String cluster) {
		HashMap<String, Object> unlocked = getChest(turn, cluster);
		// The local variable shadows the field; it holds the per-map status map that is put back
		// at the same index.
		HashMap<String, Object> chestsStatus = this.chestsStatus.get(turn);
		HashMap<String, Object> drops = getChestDrops(turn, cluster);
		spawnDropRewards(tilePoint, size, drops);
		applyRewards(drops);
		unlocked.put("status", "ChestStatusOpened");
		this.chestsStatus.remove(turn);
		this.chestsStatus.add(turn, chestsStatus);

	}

	/**
	 * Null means no unlock cost. That happens when the level is out of range, the cluster has no
	 * entry, or the entry has no "resources".
	 */
	public HashMap<String, Object> getChestResources(int turn, String cluster) {
		HashMap<String, Object> chestData = getChestEntry(turn, cluster);
		return chestData != null ? (HashMap<String, Object> )chestData.get("resources") : null;
	}

	private HashMap<String, Object> getChestEntry(int turn, String cluster) {
		return hasChestLevel(turn) ? (HashMap<String, Object> )((HashMap<String, Object>)chestsConfig.get(turn)).get(cluster) : null;
	}

	/**
	 * Runs only when a status entry exists for level. List.remove shifts later map indices down by
	 * one, and nothing is regenerated here; onMapLoaded regenerates when the entry for the current
	 * tick is missing.
	 */
	public void resetChest(int level) {
		if(level < chestsStatus.size()){
			chestsConfig = loadChestConfig();
			chestsStatus.remove(level);
			specialChestId = -1;
			specialChestAppearTime = 0;
			specialChestRemoveTime = 0;
		}
	}

	/**
	 * Clears all chest and water-chest state, then generates and places chests for the current
	 * tick only.
	 */
	public void reset() {
		chestsConfig = loadChestConfig();
		chestsStatus = new ArrayList<HashMap<String,Object>>();
		specialChestId = -1;
		specialChestAppearTime = 0;
		specialChestRemoveTime = 0;
		generateChests(ServiceLocator.getGameController().getTick());
		spawnChests(ServiceLocator.getGameController().getTick());
	}

	@SuppressWarnings("unchecked")
	private ArrayList<Object> loadChestConfig(){
        ArrayList<Object> chestsCongig = new ArrayList<Object>();
        CheckedFileStream settingsFile = new CheckedFileStream("config/chests.plist", 0);
        chestsCongig = org.cocos2d.utils.g.b(settingsFile.getStream());
        return chestsCongig;
	}

	/**
	 * Returns the live list, so any change a caller makes also changes what saveState writes.
	 */
	public ArrayList<HashMap<String, Object>> getChestStatuses() {
		return chestsStatus;
	}

    @Override
    public void onChestCollected(final WaterChest chest) {
        int tick = ServiceLocator.getGameController().getTick();
        // Water chests are handled only on map index 1.
        if(tick != 1) return;
		final HashMap<String, Object> content = getSpecialChest(specialChestId);
         ChestWindow.open((HashMap<String, Object>) content.get("resources"), null, new ChestWindow.ChestListener() {

			@Override
			public void onConfirm(ChestWindow w) {
				    @SuppressWarnings("unchecked")
					HashMap<String, Object> drops = new HashMap<String, Object>((HashMap<String, Object>) content.get("drops"));
                    int randomDropsCount = (Integer) content.get("random_drops_count");
                    addRandomDrops(drops, (HashMap<String,Object>)content.get("random_drops"), randomDropsCount);
                    // Rewards are applied as soon as the first window is confirmed; the second
                    // window only shows them and spawns their visuals.
                    applyRewards(drops); // applying common rewards
                    removeEventChest();
                    final HashMap<String, Object> dropsCopy = drops;
					w.setListener(new ChestWindow.ChestListener() {

						@Override
						public void onConfirm(ChestWindow w) {
							// The sprite work is posted to the UI thread, while the window closing
							// and the counters run here.
							ServiceLocator.getGameController().runOnUi(new Runnable() {
								@Override
								public void run() {
									//spawn using WaterChest position and size
									org.cocos2d.h.g sprite = chest.getSprite();
									spawnDropRewards(sprite.getPositionRef(), sprite.getContentSize(), dropsCopy);
									chest.closeAnimated();
								}
							});

							w.close();
							if(ServiceLocator.getMapController().getTileCount() == 1) {
								AchievementManager.getInstance().increaseCounter(1L, "count_open_chest_part2");
								CounterManager.getInstance().add(1L, "count_open_waterchest_part2");
							}
							// The first chest (id 0) is always followed by id 1; after that, each
							// next chest is a weighted random pick.
							if(specialChestId == 0) {
								specialChestId = 1;
							} else {
								generateWaterChest();
							}
							scheduleWaterChest();
						}

						@Override
						public void onClose(ChestWindow w) {
							onConfirm(w);
						}
						
					});
					w.populate(null, drops, false, false);
			}
		}, true);
    }

    /**
     * Advances the "waterChest2ndPart" event by one and saves it; if the event is missing, nothing
     * happens.
     */
    private void removeEventChest() {
        GameEvent evt = ServiceLocator.getItemRepository().getEvent("waterChest2ndPart");
        if (evt != null) {
            evt.addProgress(1);
            ServiceLocator.getItemRepository().save();
        }
    }
    /**
     * A null table adds nothing; otherwise randomDropsCount independent weighted picks are made.
     */
    protected void addRandomDrops(HashMap<String, Object> drops,
			HashMap<String, Object> randomDrops, int randomDropsCount) {
		if(randomDrops != null) {
			for(int i = 0; i < randomDropsCount; i++) {
				addRandomDrop(drops, randomDrops);
			}
		}
	}

	/**
	 * Picks a weighted random drop; a blueprint with a level range "bp;name;min-max"
	 * is turned into one blueprint of a random level within that range.
	 */
	private void addRandomDrop(HashMap<String, Object> drops,
			HashMap<String, Object> randomDrops) {
        Random r = new Random(System.currentTimeMillis());
        String key = IslandUtils.pickWeightedKey(randomDrops); 
        // Only range-form blueprint keys change drops; any other picked key leaves drops as it is.
        if(key.startsWith("bp;")) {
        	String[] params = key.split(";");
        	if(params.length == 3) {
        		String levels = params[2];
        		if(levels.contains("-")) {
        			String[] levelsArray = levels.split("-");
        			if(levelsArray.length == 2) {
        				int minLevel = -1;
        				int maxLevel = -1;
        				try {
        					minLevel = Integer.parseInt(levelsArray[0]);
        					maxLevel = Integer.parseInt(levelsArray[1]);
        				} catch(NumberFormatException ex) {
        					
        				}
        				// A failed parse leaves both bounds at -1 and skips the key. For
        				// "bp;ship;2-4", nextInt(3) gives 0 to 2, so the level is 2, 3 or 4, and
        				// the count of "bp;ship;3", for example, goes up by one.
        				if(minLevel >= 0 && maxLevel >= minLevel) {
        					int bpLevel = minLevel + r.nextInt(maxLevel - minLevel + 1);
        					params[2] = String.valueOf(bpLevel);
        					int value = 1;
        					// The range key is removed so applyRewards never sees a level it
        					// cannot parse.
        					drops.remove(key);
        					String specificBPKey = params[0] + ";" + params[1] + ";" + params[2];
        					Integer v = (Integer) drops.get(specificBPKey);
        					if(v == null) 
        						drops.put(specificBPKey, value);
        					else
        						drops.put(specificBPKey, v.intValue() + value);
        				}
        			}
        		}
        	}
        }
	}

	@Override
	public void onChestReady(WaterChest w) {
		// A new schedule is made only once the current time is past the remove time.
		if ((long) GameTimer.getCurrentTime() > specialChestRemoveTime) {
			scheduleWaterChest();
		}
		
		Log.v(getClass().getSimpleName(), "onAppear()");
	}

	@Override
	public void onChestExpired(WaterChest w) {
		// Chests 0 and -1 keep their id. Any other id is re-rolled before rescheduling, and
		// scheduleWaterChest does nothing while the id is -1.
		if ((specialChestId != 0) && (specialChestId != -1)) {
			generateWaterChest();
		}
		scheduleWaterChest();
		
		Log.v(getClass().getSimpleName(), "onDisappear()");
	}
	private void generateWaterChest() {
		// The "randomChests" weights are parallel to the specialChests list; the chosen index
		// becomes the new id.
		ArrayList weights = (ArrayList) getWaterChestConfig().get("randomChests");
		specialChestId = IslandUtils.pickWeightedFromIndices(getSpecialChests(), weights);
		
		Log.v(getClass().getSimpleName(), "water chest generated : " + String.valueOf(specialChestId));
	}
	private void scheduleWaterChest() {
		// A negative id leaves the times and notification untouched.
		if (specialChestId < 0) {
		} else {
			specialChestAppearTime = (long)computeAppearTime();
			specialChestRemoveTime = specialChestAppearTime + getActiveTime(specialChestId);
			scheduleWaterChestNotification();
		}
	}
	/**
	 * Fills statuses for the current tick if they are missing, places chests, forwards the event,
	 * hooks the water chest, refreshes its notification, and shows this map's bottles.
	 */
	private void onMapLoaded(Object sender, Object subject) {
		int currentGameTurn = ServiceLocator.getGameController().getTick();
		if (chestsStatus.size() < ServiceLocator.getGameController().getTick()+1) {
			generateChests(ServiceLocator.getGameController().getTick());
			HashMap<String, Object> levels = chestsStatus.get(0);
			// When the entry at index 0 is null or empty, generation is repeated for the current
			// tick.
			if(levels == null || levels.size() == 0) { // statuses of the first level are missing or empty
				generateChests(currentGameTurn);
			}
		}
		spawnChests(currentGameTurn);
		EventBus.getInstance().notifyListeners("NotifyMapLoadedForExpandLabel", sender, subject);
        
        checkWaterChestStatus();
	    scheduleWaterChestNotification();

        for(MessageBottle bottle: bottles) {
            if(bottle.mapIndex == ServiceLocator.getGameController().getTick()) {
                ServiceLocator.getGameController().getPlayerStats().addObject(bottle);
                ServiceLocator.getGameController().getPlayerStats().getMapView().addObject(bottle, true);
            }
        }
	}
	
	private HashMap<String, Object> getWaterChestConfig() {
		return (HashMap<String, Object>)ServiceLocator.getSettingsReader().getValue("waterChest");
	}
	
	private ArrayList<HashMap<String, Object>> getSpecialChests() {
		return (ArrayList<HashMap<String, Object>>) getWaterChestConfig().get("specialChests");
	}
	
	private HashMap<String, Object> getSpecialChest(int id) {
		return (HashMap<String, Object>) getSpecialChests().get(id);
	}
	
	private int getActiveTime(int id) {
		return ((Integer)getSpecialChest(id).get("activeTime")).intValue();
	}
	
	private int getInactiveTime() {
		return ((Integer)getWaterChestConfig().get("specialInactiveTime")).intValue();
	}
	
	private double getAppearTimeRand() {
		return ((Number) getWaterChestConfig().get("specialAppearTimeRand")).doubleValue();
	}

	/**
	 * The next appearance is now plus inactiveTime times a factor between 1 and 1 + rand. For
	 * example, 3600 and 0.5 give between 3600 and 5400 from now.
	 */
	private double computeAppearTime() {
		return GameTimer.getCurrentTime() + getInactiveTime() * (1.0d + getAppearTimeRand() * Math.random());
	}

	/**
	 * Acts only on map index 1 when item 1 is owned: this manager becomes the water chest's
	 * listener, and the first chest starts if none is running.
	 */
	private void checkWaterChestStatus() {
        GameController player = ServiceLocator.getGameController();
        if (player.getTick() == 1) {

            if (player.hasItem(1)) {

                WaterChest chest = findChestView();
                chest.setListener(this);
				if(specialChestId == -1) {
					startSpecialChest();
				}
            }
        }
    }
	/**
	 * Chest 0 appears at once, its remove time is its activeTime later, and the notification is
	 * rescheduled.
	 */
	private void startSpecialChest() {
		specialChestId = 0;
		specialChestAppearTime = (int)GameTimer.getCurrentTime();
		specialChestRemoveTime = specialChestAppearTime + getActiveTime(specialChestId);
		scheduleWaterChestNotification();
	}
	/**
	 * A non-special view refreshes the counter instead. If no chest is running, the first one
	 * starts; otherwise the current chest's active window restarts from now.
	 */
	public void refreshSpecialChest() {
		if(!findChestView().isSpecial()) {
			ServiceLocator.getCounter().refresh();
		} else if(specialChestId == -1) {
			startSpecialChest();
		} else {
			specialChestAppearTime = (int)GameTimer.getCurrentTime();
			specialChestRemoveTime = specialChestAppearTime + getActiveTime(specialChestId);
		}
	}
	
	public long getAppearTime() {
		return specialChestAppearTime;
	}
	
    public long getRemoveTime() {
        return specialChestRemoveTime;
    }

    /**
     * A linear search by id.
     */
    public boolean hasBottle(String id) {
        for(MessageBottle bottle : bottles) {
            if(bottle.id.equals(id)) return true;
        }
        return false;
    }
    
    /**
     * A position is given only for newly added bottles; an id that is already present is ignored.
     */
    public void addBottle(org.cocos2d.m.d position, String id, int turn){
        if(!hasBottle(id)) {
            MessageBottle bottle = new MessageBottle(position, id, turn);
            bottles.add(bottle);
        }    
    }

    /**
     * Removes the last bottle found with that id, if any.
     */
    public void removeBottle(String id) {
        MessageBottle rem = null;
        for(MessageBottle bottle : bottles) {
          if(bottle.id.equals(id)) rem = bottle;
        }
        if(rem != null) bottles.remove(rem);
    }
}
