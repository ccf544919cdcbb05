package com.garsanex.android.island.boss;

import android.util.Log;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.MapObject;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.bonuses.Bonus;
import com.garsanex.android.island.bonuses.BonusDropItem;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.BonusChestAwardWindow;
import com.garsanex.android.island.ui.WindowUtils;
import com.garsanex.android.island.ui.boss.BattleResourceWindow;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keeps the player's bosses, the finished ones found on each update, and the invites sent to
 * friends. On the main island each boss stands on the map as a BossPerson.
 */
public class BossManager {
    private ArrayList<HashMap<String, Object>> invites = new ArrayList<>();
    private ArrayList<Boss> bosses = new ArrayList<>(); // список активных боссов
    private ArrayList<Boss> finishedBosses = new ArrayList<>();
    /**
     * Counter for the uniqId of each new boss. It goes up by one per boss added, is saved as
     * "mUniqSeed" and goes back to 0 on reset.
     */
    private long uniqSeed;
    private NotificationObserver mapLoadedObserver = new NotificationObserver("NotifyMapLoaded") {
        @Override
        public void onMessage(Object sender, Object data) {
            onMapLoaded();
        }
    };

    public BossManager() {
        NotificationCenter.defaultCenter().addObserver(mapLoadedObserver);
    }

    public void onMapLoaded() {
        // Bosses stand on the map only on the main island.
        if (ServiceLocator.getGameService().getCurrentMapIndex() == 0) {
            for (Boss boss : bosses) {
                placePerson(boss);
            }
        }
    }

    private void placePerson(Boss boss) {
        LogicMap map = ServiceLocator.getGameService().getCurrentMap();
        if (map.getLandObjects().get(boss.objectType()) == null) {
            map.addObject(new BossPerson(map, boss.objectType(), boss));
        }
    }

    private static BossPerson person(Boss boss) {
        MapObject object = ServiceLocator.getGameService().getCurrentMap().getLandObjects().get(boss.objectType());
        return object instanceof BossPerson ? (BossPerson) object : null;
    }

    public void addBoss(String uuid, String type, HashMap<String, Object> data) {
        HashMap<String, Object> cfgMaps = (HashMap) StaticInfo.instance().getBosses().get(uuid);
        int mapIndex = ServiceLocator.getGameService().getCurrentMapIndex();

        // A boss whose config has no "mapIndexEnable" is always shown. Otherwise it is added only
        // when that value equals the current map index. A boss that is not shown is dropped.
        boolean show = !cfgMaps.containsKey("mapIndexEnable") || AndroidHelpers.getIntValue(cfgMaps.get("mapIndexEnable")) == mapIndex;

        if (show) {
            Boss boss = new Boss(uuid, uniqSeed, true);
            if (data != null && data.containsKey("eventId")) {
                boss.setEventId(AndroidHelpers.getIntValue(data.get("eventId")));
            }
            uniqSeed++;

            if (mapIndex == 0) {
                boss.resetType(type);
                placePerson(boss);
            }
            bosses.add(boss);
        }
    }

    /**
     * Matches by the string form of the key, so an Integer id and its String form find the same
     * boss. If several bosses share an id, the first one wins.
     */
    public Boss getBossById(Object bossId) {
        for (Boss boss : bosses) {
            if (boss.id().equals(String.valueOf(bossId)))
                return boss;
        }
        return null;
    }

    public boolean bossExist(String uuid) {
        return getBossById(uuid) != null;
    }

    /**
     * Takes either the Boss itself or an id. An id removes only the last matching boss.
     */
    public void removeBoss(Object bossKey) {
        if (bossKey instanceof Boss) {
            bosses.remove(bossKey);
        } else {
            Boss preBoss = null;
            for (Boss boss : bosses) {
                if (boss.id().equals(String.valueOf(bossKey))) preBoss = boss;
            }
            if (preBoss != null) {
                bosses.remove(preBoss);
            }
        }
    }

    /**
     * needCancelBattle gives a chest that is still waiting to the warehouse before the boss goes,
     * so cancelling a battle does not lose the reward. The boss leaves the map with its badge.
     */
    public void bossRemove(Boss boss, boolean needCancelBattle) {
        if (needCancelBattle && boss.bossChestStatus() == Boss.BOSS_CHEST_STATUS_READY) {
            ServiceLocator.getProfileState().getResourceManager().addResource(boss.getAwardPrefix(), 1);
        }
        removeBoss(boss);
        BossPerson bossPerson = person(boss);
        if (bossPerson != null) {
            bossPerson.removeBadge();
            bossPerson.removeObject();
        }
    }

    public HashMap<String, Object> getSaveData() {
        HashMap<String, Object> result = new HashMap<String, Object>();

        ArrayList<HashMap<String, Object>> saveData = new ArrayList<HashMap<String, Object>>();
        for (Boss boss : bosses) {
            saveData.add(boss.save());
        }
        result.put("bosses", saveData);
        result.put("mUniqSeed", uniqSeed);
        result.put("invites", invites);

        return result;
    }

    public void loadSaveData(HashMap<String, Object> data) {
        if (data.containsKey("bosses")) {
            ArrayList<HashMap<String, Object>> saveData = (ArrayList) data.get("bosses");
            uniqSeed = AndroidHelpers.getLongValue(data.get("mUniqSeed"));

            bosses = new ArrayList<Boss>();
            for (HashMap<String, Object> bossData : saveData) {
                String bossId = String.valueOf(bossData.get("id"));
                long uniqId = AndroidHelpers.getLongValue(bossData.get("uniqId"));
                Boss boss = new Boss(bossId, uniqId, true);
                boss.load(bossData);
                bosses.add(boss);
            }
        }

        // A save without "invites" keeps the invites already in memory.
        if (data.containsKey("invites"))
            invites = (ArrayList<HashMap<String, Object>>) data.get("invites");
    }

    public void reset() {
        bosses.clear();
        uniqSeed = 0;
        clearInvites();
    }

    public String getObjectType(String bossId) {
        HashMap<String, Object> cfgMaps = (HashMap) StaticInfo.instance().getBosses().get(bossId);

        if (cfgMaps.containsKey("object_type"))
            return String.valueOf(cfgMaps.get("object_type"));
        return null;
    }

    public void addInvite(Integer battleId, String memberId) {
        HashMap<String, Object> inviteData = new HashMap<String, Object>();
        inviteData.put("battleId", battleId);
        inviteData.put("friendId", memberId);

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
                if (battleId.equals(tmp.get("battleId")) && memberId.equals(tmp.get("friendId"))) {
                    return 1;
                }
            }
        }

        return 2;
    }

    public static String avatarImage(String uuid) {
        HashMap<String, Object> cfgMaps = (HashMap) StaticInfo.instance().getBosses().get(uuid);
        return String.valueOf(cfgMaps.get("picture"));
    }

    public static String avatarVictoryImage(String uuid) {
        HashMap<String, Object> cfgMaps = (HashMap) StaticInfo.instance().getBosses().get(uuid);
        return String.valueOf(cfgMaps.get("picture_victory"));
    }

    // The dead boss shows the same picture as Boss.getDeadPictureName.
    public static String avatarDeadImage(String uuid) {
        return avatarVictoryImage(uuid);
    }

    public void update() {
        finishedBosses.clear();
        for (final Boss boss : bosses) {
            // A disabled boss is skipped; the pass goes on with the remaining bosses.
            if (boss.status() == Boss.BOSS_STATUS_DISABLE) continue;
            BossPerson bossPerson = person(boss);
            long now = System.currentTimeMillis() / 1000;
            if (boss.status() == Boss.BOSS_STATUS_DEAD) {
                if (boss.timeBossWillReset() > 0) {
                    // Reset has passed but chest generation is still in the future, and no chest
                    // is waiting. The boss is then completed or reset.
                    if (boss.timeBossWillReset() < now && boss.bossChestStatus() != Boss.BOSS_CHEST_STATUS_READY && boss.timeChestGeneration() > now) {
                        if (boss.needComplete()) {
                            finishedBosses.add(boss);
                        } else
                            boss.bossReset();
                    } else {
                        // Chest generation time has passed, so the chest badge is shown once. The
                        // READY chest status stops this from running again.
                        if (boss.timeChestGeneration() > 0 && boss.timeChestGeneration() < now &&
                                boss.bossChestStatus() != Boss.BOSS_CHEST_STATUS_READY) {
                            boss.setBossChestStatus(Boss.BOSS_CHEST_STATUS_READY);
                            if (bossPerson != null) {
                                bossPerson.removeBadge();
                                bossPerson.setCurrentBadgeName(bossPerson.getBossChestReadyBadgeName());
                                bossPerson.addPulseBadge();
                            }
                        }
                    }
                } else {
                    // With no reset time set yet, a boss that has fighters gets its reward time
                    // computed, and one with no fighters is reset.
                    if (boss.getFighters() == null)
                        boss.bossReset();
                    else
                        boss.setTimeBossToReset();
                }
            } else if (boss.status() == Boss.BOSS_STATUS_FIGHT) {
                if (boss.needComplete()) {
                    finishedBosses.add(boss);
                }
            } else if (boss.status() == Boss.BOSS_STATUS_READY) {
                if (boss.needComplete()) {
                    finishedBosses.add(boss);
                } else if (bossPerson != null) {
                    bossPerson.setCurrentBadgeName(bossPerson.getBossReadyBadgeName());
                    if (!boss.badgeClicked())
                        bossPerson.addPulseBadge();
                    else
                        bossPerson.addBadge();
                }
            } else if (bossPerson != null) {
                bossPerson.removeBadge();
            }
        }

        // Removal runs after the loop so the bosses list is not changed while it is being walked.
        for (Boss finishedBoss : finishedBosses) {
            bossRemove(finishedBoss, false);

            Log.e("Boss", "remove boss:" + finishedBoss.id());
        }
    }

    /**
     * Applies the rolled rewards of a boss chest, shows them and spends the chest.
     */
    public static void openBossChest(final String name, ArrayList<HashMap<String, Object>> rewards) {
        HashMap<String, Object> bonusCfg = new HashMap<>();
        bonusCfg.put("items", rewards);
        bonusCfg.put("name", name);
        ArrayList<BonusDropItem> drop = ServiceLocator.getBonuses().applyBonus(Bonus.makeBonus(bonusCfg), name);

        ResourceManager rm = ServiceLocator.getProfileState().getResourceManager();
        BonusChestAwardWindow.show(drop, Game.getStringById("resource_" + name), rm.getResourceDescription(name),
                "icons/" + rm.resourceIconLarge(name), null, Game.getStringById(R.string.buttonOkText));
        rm.addResource(name, -1);
    }

    public void handleError(HashMap<String, Object> result) {
        String text = null;

        // A missing or null "msg" falls back to the localized generic network error.
        if (result != null && result.containsKey("msg"))
            text = String.valueOf(result.get("msg"));
        if (text == null)
            text = Game.getStringById(R.string.networkErrorText);
        AlertLayer.showAlert(Game.getStringById(R.string.warningTitleText),
                text, null, null, Game.getStringById(R.string.buttonOkText), null);
    }

    /**
     * Asks for the battle cost, creates the battle on the server and opens it. The cost is spent
     * and the callback called only once the battle is created.
     */
    public void tryCreateBattle(final Object bossKey, final WindowUtils.CallbackDelegate callback) {
        final Boss boss = getBossById(bossKey);
        // Uses only the first entry of the battle cost. Throws if the boss is not found.
        HashMap<String, Object> cost = boss.battleCost().get(0);
        final String name = String.valueOf(cost.get("name"));
        final int count = AndroidHelpers.getIntValue(cost.get("count"));
        String body = Game.getStringById(boss.startBattleText()) + "\n\n" +
                Game.getStringById(boss.startBattleResourceText());
        BattleResourceWindow.show(String.valueOf(bossKey), name, count, body, new BattleResourceWindow.onClickListener() {
            @Override
            public void onClick() {
                ServiceLocator.getBossRequestManager().requestCreateBattleWithBoss(boss.id(), new BossRequestManager.BossRequestDelegate() {
                    @Override
                    public void onSuccess(Object result) {
                        callback.call();
                        if (name.equals("energy")) {
                            ServiceLocator.getProfileState().applyEnergy(-count);
                        } else
                            ServiceLocator.getProfileState().getResourceManager().removeResource(name, count);
                        boss.openWindow();
                    }

                    @Override
                    public void onError() {
                    }
                });
            }
        });
    }

    public static HashMap<String, Object> getCustomeWindowsData(String uuid) {
        if (uuid == null) return null;
        HashMap<String, Object> boss = (HashMap<String, Object>) StaticInfo.instance().getBosses().get(uuid);
        return (HashMap<String, Object>) boss.get("custome_windows");
    }

    public HashMap<String, Object> getAnimationData(String bossName) {
        if (bossName == null) return null;
        HashMap<String, Object> boss = (HashMap<String, Object>) StaticInfo.instance().getBosses().get(bossName);
        return (HashMap<String, Object>) boss.get("animation");
    }
}
