/*
 * A map building that behaves as an arena while arenaStatus is 1, and otherwise as an ordinary
 * building. While it is active it cannot be moved, uses no resources, gives no clean experience
 * and keeps its sprites. It can also show a clickable badge above itself: getOrigPrice builds the
 * badge when needBadge is set, and getExchangeRate removes it. Tapping the badge in placement mode
 * 0 calls onReset, which either opens the battle found under the building's "pvp_arena" config
 * value or drops the status to 0. Static helpers look up layouts and other clans' buildings by
 * name.
 */
package com.garsanex.android.island.pvp;

import static com.garsanex.android.common.CommonUtils.toBoolean;
import static com.garsanex.android.common.CommonUtils.toInt;

import com.garsanex.android.island.PlacementController;
import com.garsanex.android.island.building2.ArrivalListener;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.building2.ClickableNode;
import com.garsanex.android.island.building2.IslandMap;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

public class ArenaBuilding extends Building {
    /**
     * 1 marks an active arena; any other value, including the default 0, leaves the superclass
     * behaviour in place.
     */
    protected int arenaStatus;
    protected ClickableNode badgeSprite;
    /**
     * Extra shift, applied through its a and b fields, that getOrigPrice adds to the badge's
     * computed position.
     */
    protected org.cocos2d.m.d badgeOffset = org.cocos2d.m.d.b();
    private boolean haveBadge = false;
    public boolean badgeClicked = false;
    /**
     * Decides whether the badge is rebuilt on load, on state 3 and in restoreEnergyState; it is
     * read through getUpgradeFactor.
     */
    private boolean needBadge = false;

    public ArenaBuilding(IslandMap map, String id) {
        super(map, id);
    }

    @Override
    public void onReset() {
        // Only an active arena reacts. When no battle is found, the status drops to 0, which makes
        // the building movable and resource-consuming again.
        if(arenaStatus == 1){
            PvpBattle battle = ServiceLocator.getSoundManager().getBattle((Object) getDestroyTime());
            if(battle == null){
                shiftStartTime(0);
            }
            else{
                battle.showJoinDialog();
            }
        }
    }

    public int getBaseCost() {
        return arenaStatus;
    }

    @Override
    public HashMap<String, Object> toSaveMap() {
        HashMap<String, Object> result = super.toSaveMap();
        result.put("arenaStatus", arenaStatus);
        // The badge flags are written only while the status is 1. On load, a missing "haveBadge"
        // key leaves both flags at their current values.
        if (this.getBaseCost() == 1) {
            result.put("haveBadge", haveBadge);
            result.put("isBadgeClick", badgeClicked);
        }
        result.put("needBadge", needBadge);

        return result;
    }

    @Override
    public void loadSaveData(HashMap<String, Object> data) {
        super.loadSaveData(data);

        // While the game controller is dirty, only the superclass data is applied and every arena
        // field keeps its in-memory value.
        if (!ServiceLocator.getGameController().isDirty()) {
            arenaStatus = toInt(data.get("arenaStatus"));
            if (data.containsKey("needBadge")) {
                needBadge = toBoolean(data.get("needBadge"));
            }
            if (data.containsKey("haveBadge")) {
                haveBadge = toBoolean(data.get("haveBadge"));
                badgeClicked = toBoolean(data.get("isBadgeClick"));

                // The badge is rebuilt after loading only if it existed, was not yet clicked and
                // is still needed.
                if (haveBadge && !badgeClicked && this.getUpgradeFactor()) {
                    this.getOrigPrice();
                }
            }
        }
    }

    public void shiftStartTime(int _arenaStatus) {
        arenaStatus = _arenaStatus;
    }

    @Override
    public void setState(int state) {
        super.setState(state);

        // Entering state 3 redraws the badge for an active arena whose badge has not been clicked.
        if (state == 3 && !badgeClicked && this.getBaseCost() == 1) {
            if (this.getUpgradeFactor()) {
                this.getOrigPrice();
            }
        }
    }

    @Override
    public boolean canBeMoved() {
        return (arenaStatus != 1);
    }

    @Override
    public int getCleanExp() {
        return (arenaStatus == 1) ? 0 : super.getCleanExp();
    }

    @Override
    public int getElectricityUse() {
        return (arenaStatus == 1) ? 0 : super.getElectricityUse();
    }

    @Override
    public int getEnergyUse() {
        return (arenaStatus == 1) ? 0 : super.getEnergyUse();
    }

    @Override
    public int getStaffUse() {
        return (arenaStatus == 1) ? 0 : super.getStaffUse();
    }

    @Override
    public boolean clearSprites() {
        return (arenaStatus == 1) ? false : super.clearSprites();
    }

    @Override
    public int getRewardExp() {
        return 0;
    }

    @Override
    public boolean isWorking() {
        return false;
    }

    @Override
    public boolean isBroken() {
        // state2 == 2 counts as broken only when the arena is inactive.
        return arenaStatus != 1 && state2 == 2;
    }

    @Override
    public boolean needsWarehouse() {
        return (arenaStatus != 1);
    }

    @Override
    public boolean isPlaceable() {
        return (state2 == 3 || state2 == 2) && arenaStatus != 1;
    }

    @Override
    public void startCollecting() {
        super.startCollecting();
    }

    /**
     * Main layouts are searched before extra layouts, and the first entry whose "name" matches is
     * returned. Entries without a name are skipped, and null is returned when nothing matches.
     */
    public static HashMap<String, Object> loadLayout(String templateLayoutName) {
        for (HashMap<String, Object> t : ServiceLocator.getEventLog().getLayouts()) {
            if (t.containsKey("name") && ((String) t.get("name")).equals(templateLayoutName)) {
                return t;
            }
        }

        for (HashMap<String, Object> t : ServiceLocator.getEventLog().getExtraLayouts()) {
            if (t.containsKey("name") && ((String) t.get("name")).equals(templateLayoutName)) {
                return t;
            }
        }

        return null;
    }

    public static HashMap<String, Object> findBuildingInCityByName(String name) {
        for (int clanId : ServiceLocator.getGameController().getPlayerStats().getClanIds()) {
            // The current clan's island is excluded, and only clans passing hasItem with non-null
            // slot data are searched.
            if (clanId != ServiceLocator.getGameController().getPlayerStats().getCurrentClanId()) {
                if (ServiceLocator.getGameController().hasItem(clanId)) {
                    HashMap<String, Object> islandData = ServiceLocator.getGameController().getSlotData(clanId);
                    if (islandData != null) {
                        ArrayList<HashMap<String, Object>> buildings = (ArrayList<HashMap<String, Object>>) islandData.get("buildings");
                        for (HashMap<String, Object> building : buildings) {
                            if (building.containsKey("name") && building.get("name").equals(name)) {
                                return building;
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    private String getUpgradePayTime() {
        return "quest_fight.png";
    }

    public void getLuxuryExchangeRate() {
    }

    // shows the clickable badge above the building
    public void getOrigPrice() {
        badgeSprite = new ClickableNode(getUpgradePayTime());
        badgeSprite.setListener(new ArrivalListener() {
            @Override
            public void onArrive() {
                // The tap is ignored outside placement mode 0, so the badge does not fire while
                // something is being placed.
                if (PlacementController.getInstance().getMode() == 0)
                    onReset();
            }

            @Override
            public void onLeave() {

            }
        });
        // x is the sprite's x plus half the sprite width, plus half the badge width, plus offset
        // a. For example, a sprite at 100 that is 80 wide, a badge 20 wide and offset 0 give
        // 100+40+10=150. y is placed above the sprite by its height, plus offset b.
        badgeSprite.setPosition(sprite.getPosition().a + sprite.getContentSizeRef().a / 2 + badgeSprite.getContentSizeRef().a / 2 + badgeOffset.a,
                sprite.getPosition().b + badgeOffset.b + sprite.getContentSizeRef().b);
        // The badge is attached in three places (the "map" node at z 5, the touchables and the
        // grid), and getExchangeRate undoes all three.
        ServiceLocator.getResourceLoader().getNode("map").addChild(badgeSprite, 5);
        grid.getMapView().addTouchable(badgeSprite, true);
        grid.addNode(badgeSprite);
        haveBadge = true;
    }

    // removes the badge again
    public void getExchangeRate() {
        // The null check and the reset to null make repeated removal calls do nothing.
        if (badgeSprite != null) {
            badgeSprite.removeFromParentAndCleanup(true);
            grid.getMapView().removeTouchable(badgeSprite);
            grid.removeNode(badgeSprite);
            badgeSprite = null;
        }
    }

    @Override
    public void saveEnergyState() {
        this.getExchangeRate();
    }

    @Override
    public void restoreEnergyState() {
        if (getUpgradeFactor()) {
            getOrigPrice();
        }
    }

    public boolean getUpgradeFactor() {
        return needBadge;
    }

    public void setNeedBadge(boolean needBadge) {
        this.needBadge = needBadge;
    }

    public String getDestroyTime() {
        // Reads this object's config; the "pvp_arena" value is the key onReset uses to look up a
        // battle.
        HashMap<String, Object> keyValue = ServiceLocator.getKeyValueStore().getConfig(getObjectId());
        return (String)keyValue.get("pvp_arena");
    }

    public boolean getCurrentDuration() {
        HashMap<String, Object> keyValue = ServiceLocator.getKeyValueStore().getConfig(getObjectId());
        return toBoolean(keyValue.get("permanent"));
    }

}
