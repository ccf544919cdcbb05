/*
 * Tracks the active boss battles, a counter used to give each new boss a unique id, and a list of
 * friend invites, and turns them into a map for saving and back. Boss objects are built by
 * factories chosen through the config's "handler" entry, both when a boss is added and when one is
 * restored. refreshBosses walks the active list and acts on each boss's status and its timestamps
 * (in seconds), updating the boss sprite on the map. Finished bosses are dismissed only after that
 * walk. A NotifyMapLoaded event places boss sprites, and static helpers read pictures, windows and
 * custom data from the GameConfig boss section and show rewards and errors.
 */
package com.garsanex.android.island.boss;

import android.util.Log;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.IslandObject;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.bonus2.BonusTable;
import com.garsanex.android.island.building2.IslandMap;
import com.garsanex.android.island.dialogs.WarehouseDialog;
import com.garsanex.android.island.dialogs.WindowUtils;
import com.garsanex.android.island.dialogs2.BattleResourceDialog;
import com.garsanex.android.island.dialogs2.BossBattleDialog;
import com.garsanex.android.island.dialogs2.ChestAwardDialog;
import com.garsanex.android.island.inventory.list.InventoryListBuilder;
import com.garsanex.android.island.inventory.list.ResourceListBuilder;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

public class BossBattleManager {
    /**
     * Each invite is a map holding "battleId" and "friendId". The list is saved as it stands and
     * replaced wholesale on load.
     */
    private ArrayList<HashMap<String, Object>> invites = new ArrayList<>();
    private ArrayList<BossBattle> bosses = new ArrayList<>(); // список активных боссов
    /**
     * Rebuilt on every refreshBosses call to hold the bosses that are dismissed after the main
     * loop.
     */
    private ArrayList<BossBattle> finishedBosses = new ArrayList<>();
    /**
     * Keyed by handler name. Only "boss" and "bossEventStage" are registered, and a config
     * "handler" naming anything else makes handlers.get return null, so addBoss and loadSaveData
     * throw NullPointerException.
     */
    private HashMap<String, BossBattleFactory> handlers = new HashMap<>();
    /**
     * Handed to the next new boss as its unique id and incremented after each creation. It is
     * saved as "mUniqSeed" and set back to 0 by reset.
     */
    private long uniqSeed;
    EventListener mapLoadedListener = new EventListener("NotifyMapLoaded") {

        @Override
        public void onEvent(Object oldValue, Object newValue) {
            onMapLoaded();
        }
    };

    public BossBattleManager() {
        // Each instance subscribes to the global EventBus, so every manager built receives
        // map-loaded events.
        EventBus.getInstance().addListener(mapLoadedListener);

        registerBossHandlers();
    }

    private void registerBossHandlers() {
        handlers.put("bossEventStage", new BossBattleFactory() {
            @Override
            public BossBattle create(String bossId, long uniqId, boolean isNew) {
                return new EventBossBattle(bossId, uniqId, true);
            }
        });
        handlers.put("boss", new BossBattleFactory() {
            @Override
            public BossBattle create(String bossId, long uniqId, boolean isNew) {
                return new BossBattle(bossId, uniqId, true);
            }
        });
    }

    /**
     * Does anything only when the current map's tile count is 0. In that case each active boss in
     * turn is set as the map's focus building through a new BossSprite.
     */
    public void onMapLoaded() {
        IslandMap currentMap = ServiceLocator.getGameController().getPlayerStats();

        for (BossBattle boss : bosses) {
            if (currentMap.getTileCount() == 0) {
                currentMap.setFocusBuilding(new BossSprite(currentMap, boss.getType(), boss));
            }
        }
    }

    public void addBoss(String uuid, String type, HashMap<String, Object> data) {
        IslandMap currentMap = ServiceLocator.getGameController().getPlayerStats();
        HashMap<String, Object> cfgMaps = (HashMap) GameConfig.getInstance().getBosses().get(uuid);

        // The config entry for uuid must exist. For example, with mapIndexEnable 0 a boss is added
        // on the map whose tile count is 0, but with a tile count of 3 the call adds nothing and
        // leaves uniqSeed unchanged.
        boolean show = !cfgMaps.containsKey("mapIndexEnable") || CommonUtils.toInt(cfgMaps.get("mapIndexEnable")) == currentMap.getTileCount();


        if (show) {
            // The boss takes the current seed as its unique id, and the seed is incremented right
            // after, so ids grow by one per added boss.
            BossBattle boss = handlers.get(getHandlerName(uuid)).create(uuid, uniqSeed, true);
            if (data != null && data.containsKey("eventId")) {
                boss.setEventId(CommonUtils.toInt(data.get("eventId")));
            }
            uniqSeed++;

            // The type is set and a sprite is created only on the map whose tile count is 0. On
            // other maps the boss is listed without setType being called.
            if (currentMap.getTileCount() == 0) {
                boss.setType(type);
                currentMap.setFocusBuilding(new BossSprite(currentMap, type, boss));
            }
            bosses.add(boss);
        }
    }

    public BossBattle findBoss(Object bossId) {
        for (BossBattle boss : bosses) {
            // Both sides are compared as strings, so an Integer 12 and the string "12" both match
            // id "12". The first matching boss is returned.
            if (boss.getId().equals(String.valueOf(bossId)))
                return boss;
        }
        return null;
    }

    public void removeBoss(BossBattle currentBoss) {
        BossBattle preBoss = null;
        for (BossBattle boss : bosses) {
            // When several bosses share the id, the last match is kept.
            if (boss.getId().equals(currentBoss.getId()))
                preBoss = boss;
        }

        // If that boss's chest is still WAITING, one unit of its extra award is added to the
        // profile counter before the boss is removed.
        if (preBoss != null && preBoss.getBossChestStatus() == BossBattle.WAITING) {
            String extraAward = preBoss.getExtraAward();
            ServiceLocator.getUserProfile().getCounter().adjust(extraAward, 1L);
        }

        // Removal uses equals on the object passed in, not the id match found above.
        bosses.remove(currentBoss);
    }

    public void removeBossByKey(Object bossKey) {
        // A BossBattle key is removed by equals, and any other key is matched by its string id
        // (last match wins). Unlike removeBoss, no chest award is credited.
        if (bossKey instanceof BossBattle) {
            bosses.remove(bossKey);
        } else {

            BossBattle preBoss = null;
            for (BossBattle boss : bosses) {
                if (boss.getId().equals(String.valueOf(bossKey))) preBoss = boss;
            }

            if (preBoss != null) {
                bosses.remove(preBoss);
            }
        }
    }

    public HashMap<String, Object> getSaveData() {
        HashMap<String, Object> result = new HashMap<String, Object>();

        ArrayList<HashMap<String, Object>> saveData = new ArrayList<HashMap<String, Object>>();
        for (BossBattle boss : bosses) {
            saveData.add(boss.toMap());
        }
        result.put("bosses", saveData);
        result.put("mUniqSeed", uniqSeed);
        // The live invites list is stored in the result map, not a copy.
        result.put("invites", invites);

        return result;
    }

    public void loadSaveData(HashMap<String, Object> data) {
        if (data.containsKey("bosses")) {
            ArrayList<HashMap<String, Object>> saveData = (ArrayList) data.get("bosses");
            // The bosses are replaced only when "bosses" is present, and "mUniqSeed" must then be
            // present too, or longValue throws NullPointerException.
            uniqSeed = ((Number) data.get("mUniqSeed")).longValue();

            bosses = new ArrayList<BossBattle>();

            for (HashMap<String, Object> bossData : saveData) {
                String bossId = String.valueOf(bossData.get("id"));
                long uniqId = CommonUtils.toLong(bossData.get("uniqId"));
                // Each boss is rebuilt with its saved unique id and then filled from its own map
                // by restore.
                BossBattle boss = handlers.get(getHandlerName(bossId)).create(bossId, uniqId, false);
                boss.restore(bossData);
                bosses.add(boss);
            }
        }

        // When the key is absent, the current invites are kept.
        if (data.containsKey("invites"))
            invites = (ArrayList<HashMap<String, Object>>) data.get("invites");
    }

    /**
     * finishedBosses is not cleared here; refreshBosses rebuilds it on its next run.
     */
    public void reset() {
        bosses.clear();
        uniqSeed = 0;
        clearInvites();
    }

    public String getObjectType(String bossId) {
        HashMap<String, Object> cfgMaps = (HashMap) GameConfig.getInstance().getBosses().get(bossId);

        if (cfgMaps.containsKey("object_type"))
            return String.valueOf(cfgMaps.get("object_type"));
        // Returns null when the boss config has no "object_type". The config entry itself must
        // exist.
        return null;
    }

    public boolean hasBoss(String uuid) {
        return findBoss(uuid) != null;
    }

    public void addInvite(Integer battleId, String memberId) {
        HashMap<String, Object> inviteData = new HashMap<String, Object>();
        inviteData.put("battleId", battleId);
        inviteData.put("friendId", memberId);

        // Duplicates are not checked, and getInviteStatus still returns 1 for them.
        invites.add(inviteData);
    }

    public void clearInvites() {
        if (invites != null)
            invites.clear();
    }

    // 1 when this friend was already invited to the battle, 2 otherwise
    public int getInviteStatus(Integer battleId, String memberId) {
        if (invites != null && invites.size() > 0) {
            for (int i = 0; i < invites.size(); i++) {
                HashMap<String, Object> tmp = invites.get(i);
                // Integer.equals is true only for an Integer of the same value, so a stored
                // battleId of any other Number type never matches.
                if (battleId.equals(tmp.get("battleId")) && memberId.equals(tmp.get("friendId"))) {
                    return 1;
                }
            }
        }

        return 2;
    }

    public static String getPicture(String uuid) {
        HashMap<String, Object> cfgMaps = (HashMap) GameConfig.getInstance().getBosses().get(uuid);
        // String.valueOf of a missing key yields the text "null", not null. The same holds for the
        // two picture getters below.
        return String.valueOf(cfgMaps.get("picture"));
    }

    public static String getVictoryPicture(String uuid) {
        HashMap<String, Object> cfgMaps = (HashMap) GameConfig.getInstance().getBosses().get(uuid);
        return String.valueOf(cfgMaps.get("picture_victory"));
    }

    public static String getInvitePicture(String uuid) {
        HashMap<String, Object> cfgMaps = (HashMap) GameConfig.getInstance().getBosses().get(uuid);
        return String.valueOf(cfgMaps.get("wp_invite_picture"));
    }

    public void dismissBoss(BossBattle boss, boolean needCancelBattle) {
        // Cancelling goes through removeBoss, which can credit the chest's extra award. Otherwise
        // the boss is dropped with no award.
        if (needCancelBattle)
            removeBoss(boss);
        else
            removeBossByKey(boss);
        // The tile is looked up by the boss type and cast to BossSprite, so any other object on
        // that tile makes this throw ClassCastException.
        IslandObject islandObject = ServiceLocator.getGameController().getPlayerStats().getTiles().get(boss.getType());
        if (islandObject != null) {
            ((BossSprite) islandObject).hideBadge();
            ((BossSprite) islandObject).dispose();
        }
    }

    public void refreshBosses() {
        // Does nothing while the game controller is not ready.
        if (!ServiceLocator.getGameController().isReady()) return;
        finishedBosses.clear();
        for (final BossBattle boss : bosses) {
            // A boss with UNKNOWN_STATUS is skipped; the pass goes on with the remaining bosses.
            if (boss.getStatus() == BossBattle.UNKNOWN_STATUS) continue;
            // All times are compared in whole seconds since the epoch, taken from
            // currentTimeMillis / 1000.
            if (boss.getStatus() == BossBattle.BOSS_FIGHT) {
                if (boss.getBossWillResetTime() > 0) {
                    // Taken when the reset time has passed, the chest is not WAITING and the
                    // generation start still lies ahead. For example, with now 1000, reset 900 and
                    // generation start 1200, the boss is queued if isNeedComplete, otherwise it is
                    // cancelled in place.
                    if (boss.getBossWillResetTime() < System.currentTimeMillis() / 1000 && boss.getBossWillResetTime() > 0 && boss.getBossChestStatus() != BossBattle.WAITING && boss.getStartGenerationTime() > System.currentTimeMillis() / 1000) {
                        if (boss.isNeedComplete()) {
                            finishedBosses.add(boss);
                        } else
                            boss.cancelBattle();
                    } else {
                        // Once the generation start (above 0) has passed, the chest becomes
                        // WAITING and the sprite switches to the chest badge. Because the status
                        // is now WAITING, later passes skip this step.
                        if ((boss.getStartGenerationTime() > 0) && (boss.getStartGenerationTime() < System.currentTimeMillis() / 1000) &&
                                (boss.getBossChestStatus() != BossBattle.WAITING)) {
                            boss.setBossChestStatus(BossBattle.WAITING);
                            IslandObject islandObject = ServiceLocator.getGameController().getPlayerStats().getTiles().get(boss.getType());

                            if (islandObject != null) {
                                ((BossSprite) islandObject).loadLayout(((BossSprite) islandObject).getChestBadgeName());
                                ((BossSprite) islandObject).mirrorSprites();
                            }
                        }
                    }
                } else {
                    // A boss with no reset time yet is cancelled when it has no fighters;
                    // otherwise computeRewardTime is called.
                    if (boss.getFighters() == null)
                        boss.cancelBattle();
                    else
                        boss.computeRewardTime();
                }
            } else if (boss.getStatus() == BossBattle.FIGHT) {
                if (boss.isNeedComplete()) {
                    finishedBosses.add(boss);
                }
            } else if (boss.getStatus() == BossBattle.REGISTRATION) {
                if (boss.isNeedComplete()) {
                    finishedBosses.add(boss);
                } else {
                    IslandObject islandObject = ServiceLocator.getGameController().getPlayerStats().getTiles().get(boss.getType());
                    if (islandObject != null) {
                        ((BossSprite) islandObject).loadLayout(((BossSprite) islandObject).getBadgeName());

                        // The badge sprites are mirrored until the badge has been clicked, and
                        // cleared after that.
                        if (!boss.getBadgeClicked())
                            ((BossSprite) islandObject).mirrorSprites();
                        else
                            ((BossSprite) islandObject).clearSprites();
                    }
                }
            } else {
                // Any other status only hides the badge.
                IslandObject islandObject = ServiceLocator.getGameController().getPlayerStats().getTiles().get(boss.getType());
                if (islandObject != null) {
                    ((BossSprite) islandObject).hideBadge();
                }
            }
        }

        // Dismissal waits until after the loop because dismissBoss removes from bosses, and
        // removing during the for-each would throw ConcurrentModificationException. Passing false
        // means no chest award is credited.
        for (BossBattle finishedBoss : finishedBosses) {
            dismissBoss(finishedBoss, false);

            Log.e("Boss", "remove boss:" + finishedBoss.getId());
        }
    }

    public static void sendBossRewards(final String name, ArrayList<HashMap<String, Object>> rewards) {
        // The rewards are wrapped into a bonus config with "items" and "name", rolled by the
        // server store and shown in the chest dialog. Dismissing the dialog takes one unit of name
        // off the counter and reloads the inventory, resource and warehouse lists.
        HashMap<String, Object> bonusCfg = new HashMap<>();
        bonusCfg.put("items", rewards);
        bonusCfg.put("name", name);
        BonusTable rolledBonus = BonusTable.loadFromMap(bonusCfg);
        ChestAwardDialog.show(ServiceLocator.getServerStore().rollBonus(rolledBonus, name), name, new ChestAwardDialog.DismissCallback() {
            @Override
            public void onComplete() {
                ServiceLocator.getUserProfile().getCounter().adjust(name, -1L);
                InventoryListBuilder.reloadInstance();
                ResourceListBuilder.reloadInstance();
                WarehouseDialog.refreshAdapter();
            }
        });
    }

    public void showNetworkError(HashMap<String, Object> result) {
        String text = null;

        // A "msg" key holding null gives the text "null"; only a missing key falls back to the
        // generic network-error text.
        if (result != null && result.containsKey("msg"))
            text = String.valueOf(result.get("msg"));
        if (text == null)
            text = IslandGameController.getLocalizedStringById(R.string.networkErrorText);
        MessageDialog.show(IslandGameController.getLocalizedStringById(R.string.warningTitleText),
                text, null, null, IslandGameController.getLocalizedStringById(R.string.buttonOkText), null);
    }

    public void collectBossReward(final Object bossKey, final WindowUtils.SimpleCallback callback) {
        // The boss must be active, since a null from findBoss makes the next line throw
        // NullPointerException. Only the first entry of the battle cost decides the resource name
        // and count shown and spent.
        final BossBattle boss = findBoss(bossKey);
        HashMap<String, Object> cost = (HashMap) boss.getBattleCost().get(0);
        final String name = String.valueOf(cost.get("name"));
        final int count = CommonUtils.toInt(cost.get("count"));
        String body = IslandGameController.getLocalizedString(boss.getStartBattleText()) + "\n\n" +
                IslandGameController.getLocalizedString(boss.getStartBattleResourceText());
        BattleResourceDialog.show(String.valueOf(bossKey), name, count, body, new BattleResourceDialog.Callback() {
            @Override
            public void onAccept() {
                BossApi.Callback bossResultCallback = new BossApi.Callback() {

                    @Override
                    public void onResponse(Object obj) {
                        // The resource cost is deducted only when the response has no error.
                        // Energy goes through addEnergy, and any other cost is spent
                        // from the counter.
                        callback.onConfirm();
                        HashMap<String, Object> result = (HashMap) obj;
                        if (result.containsKey("error")) {
                            BossBattleManager.this.showNetworkError(result);
                            return;
                        } else {
                            BossBattleDialog.fetchBossInfo(boss);
                        }

                        if (name.equals("energy")) {
                            ServiceLocator.getUserProfile().addEnergy(-count);
                        } else
                            ServiceLocator.getUserProfile().getCounter().spend(name, (long) count);
                    }

                    @Override
                    public void onError() {
                        BossApi.showNetworkError();
                    }
                };

                // The key is turned into an int with CommonUtils.toInt, so it must be numeric or a
                // numeric string.
                ServiceLocator.getChatService().requestBoss(Integer.valueOf(CommonUtils.toInt(bossKey)), bossResultCallback);
            }
        });
    }

    public static HashMap<String, Object> getCustomWindows(String uuid) {
        // A null uuid gives null. Otherwise the config entry must exist, and the result is null
        // when "custome_windows" is absent.
        if (uuid == null) return null;
        HashMap<String, Object> boss = (HashMap<String, Object>) GameConfig.getInstance().getBosses().get(uuid);
        return (HashMap<String, Object>) boss.get("custome_windows");
    }

    public HashMap<String, Object> getAnimation(String bossName) {
        // A null name gives null. Otherwise the config entry must exist, and the result is null
        // when it has no "animation".
        if (bossName == null) return null;
        HashMap<String, Object> boss = (HashMap<String, Object>) GameConfig.getInstance().getBosses().get(bossName);
        return (HashMap<String, Object>) boss.get("animation");
    }

    public static String getHandlerName(String bossId) {
        HashMap<String, Object> cfg = (HashMap) GameConfig.getInstance().getBosses().get(bossId);
        // The value is cast to String, and "boss" is used when the config has no handler.
        if (cfg.containsKey("handler")) { return (String) cfg.get("handler"); }
        return "boss";
    }

    public static HashMap<String, Object> getCustomData(String bossId) {
        HashMap<String, Object> cfg = (HashMap) GameConfig.getInstance().getBosses().get(bossId);
        HashMap<String, Object> data = new HashMap<>();
        // The config's own map is returned rather than a copy, so changes a caller makes to it
        // alter the config. The new empty map is used only when "customData" is absent.
        if (cfg.containsKey("customData")) { return (HashMap) cfg.get("customData"); }
        return data;
    }
}
