/*
 * A map building for a PvP arena whose behaviour changes with an active or inactive status. While
 * active, a click opens the PvP window found by the arena id. An active arena also reports zero
 * energy, staff and destroy experience, and it cannot be paid for, repaired, stored or destroyed.
 * A badge image above the sprite marks an active arena. Its flags are saved in dictionary() and
 * restored in loadFromDictionary(), and the badge is taken down at the start of relocation and put
 * back at the end. Static helpers find an arena by name on the current map, in the warehouse or on
 * other shared maps.
 */
package com.garsanex.android.island.pvp;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.island.MapPlacingLayer;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.map.ClickableImage;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.map.MapTouchDelegate;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.interval.CCScaleTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.types.CGPoint;

public class PvPArena extends Building {
    public static final int ARENA_STATUS_INACTIVE   = 0;
    public static final int ARENA_STATUS_ACTIVE     = 1;

    /**
     * Holds ARENA_STATUS_INACTIVE or ARENA_STATUS_ACTIVE and starts at 0 (inactive) until it is
     * set or loaded.
     */
    protected int mArenaStatus;

    protected ClickableImage mBadge;
    /**
     * Extra displacement added to the computed badge position in both add methods. It is protected
     * so that it can be changed from outside the base placement.
     */
    protected CGPoint mBadgeOffset = CGPoint.zero();
    /**
     * Set to true by either add method. removeBadge leaves it true, so onRelocateEnded can put the
     * badge back.
     */
    private boolean haveBadge = false;
    /**
     * Read only from saved data here. Once it is true, load, setState and relocation no longer add
     * a badge.
     */
    public boolean isBadgeClick = false;
    /**
     * Returned by needBadge(). It is always saved but loaded only when the "needBadge" key is
     * present.
     */
    private boolean isNeedBadge = false;

    public PvPArena(LogicMap map, String name) {
        super(map, name);
    }

    @Override
    public void buildEnd() {
        super.buildEnd();
    }

    @Override
    public void onClick() {
        // Clicks on an inactive arena do nothing. If the manager has no PvP for this arena's id,
        // the arena falls back to inactive, so later clicks and the status-based getters treat it
        // as inactive.
        if (mArenaStatus == ARENA_STATUS_ACTIVE) {
            PvP pvp = ServiceLocator.getPvPManager().getPvP(getPvPArenaId());
            if (pvp != null) {
                pvp.openWindow();
            } else {
                setArenaStatus(ARENA_STATUS_INACTIVE);
            }
        }
    }

    public void click() {

    }

    @Override
    public HashMap<String, Object> dictionary() {
        HashMap<String, Object>  dict = super.dictionary();
        dict.put("arenaStatus", mArenaStatus);
        // The badge flags are written only while active. An inactive save has no "haveBadge", so
        // on load that branch is skipped and both flags stay false.
        if (getArenaStatus() == PvPArena.ARENA_STATUS_ACTIVE) {
            dict.put("haveBadge", haveBadge);
            dict.put("isBadgeClick", isBadgeClick);
        }
        dict.put("needBadge", isNeedBadge);
        return dict;
    }

    @Override
    public void loadFromDictionary(HashMap<String, Object> dict) {
        super.loadFromDictionary(dict);
        // In guest mode nothing arena-specific is read, so the status keeps its inactive default.
        if(!ServiceLocator.getGameService().isGuestMode()) {
            this.mArenaStatus = AndroidHelpers.getIntValue(dict.get("arenaStatus"));
            if (dict.containsKey("needBadge")) {
                isNeedBadge = AndroidHelpers.getBooleanValue(dict.get("needBadge"));
            }
            if (dict.containsKey("haveBadge")) {
                haveBadge = AndroidHelpers.getBooleanValue(dict.get("haveBadge"));
                // isBadgeClick is read only together with haveBadge, matching the pair that
                // dictionary() writes.
                isBadgeClick = AndroidHelpers.getBooleanValue(dict.get("isBadgeClick"));
                // Example: haveBadge true, isBadgeClick false and needBadge() true add a static
                // badge on load. There is no status check here, because the flags were saved only
                // while active.
                if (haveBadge && !isBadgeClick && needBadge()) {
                    addStaticBadge();
                }
            }
        }
    }

    public int getArenaStatus() {
        return mArenaStatus;
    }

    public void setArenaStatus(int status) {
        mArenaStatus = status;
    }

    @Override
    public void setState(int state) {
        super.setState(state);
        // When the building enters STATE_WORKING, an active arena that needs a badge and has not
        // had it clicked gets a static one.
        if(state == STATE_WORKING) {
            if(!isBadgeClick && getArenaStatus() == ARENA_STATUS_ACTIVE) {
                if(needBadge()) {
                    addStaticBadge();
                }
            }
        }
    }

    @Override
    public boolean canBeCleaned() {
        return false;
    }

    @Override
    public boolean isSpecialBuilding() {
        return true;
    }

    @Override
    public boolean needShowInfo() {
        return mArenaStatus != ARENA_STATUS_ACTIVE;
    }

    /**
     * While active, this getter and the next three return 0 and canPay returns false. An inactive
     * arena uses the inherited values.
     */
    @Override
    public int destroyExp() {
        if(mArenaStatus == ARENA_STATUS_ACTIVE)
            return 0;
        return super.destroyExp();
    }

    @Override
    public int effectiveEnergy() {
        if(mArenaStatus == ARENA_STATUS_ACTIVE)
            return 0;
        return super.effectiveEnergy();
    }

    @Override
    public int energy() {
        if(mArenaStatus == ARENA_STATUS_ACTIVE)
            return 0;
        return super.energy();
    }

    @Override
    public int staff() {
        if(mArenaStatus == ARENA_STATUS_ACTIVE)
            return 0;
        return super.staff();
    }

    @Override
    public boolean canPay() {
        if(mArenaStatus == ARENA_STATUS_ACTIVE)
            return false;
        return super.canPay();
    }

    @Override
    public boolean canRepair() {
        // Repair needs the arena to be inactive and broken. The inherited rule is not consulted.
        return mArenaStatus != ARENA_STATUS_ACTIVE && _state == STATE_BROKEN;
    }

    @Override
    public boolean canWarehouseStore() {
        return mArenaStatus != ARENA_STATUS_ACTIVE;
    }

    @Override
    public boolean canDestroy() {
        // Destruction is allowed only for an inactive arena that is working or broken.
        return (_state == STATE_WORKING || _state == STATE_BROKEN) && mArenaStatus != ARENA_STATUS_ACTIVE;
    }

    @Override
    public int buildingExp() {
        return 0;
    }

    //поиск арены на карте
    public static Building arenaOnCurrentMap(String name) {
        // The name is used as the key into the current map's building collection.
        return ServiceLocator.getMap().getBuildings().get(name);
    }

    //поиск арены в складе
    public static HashMap<String, Object> arenaOnWarehouse(String name) {
        // Regular objects are searched before special ones, and the first entry whose "name"
        // equals the argument is returned. Entries without "name" are skipped, and null means no
        // match in either list.
        for (HashMap<String, Object> obj : ServiceLocator.getWarehouse().getObjects()) {
            if (obj.containsKey("name")) {
                if (((String) obj.get("name")).equals(name)) {
                    return obj;
                }
            }
        }
        for (HashMap<String, Object> obj : ServiceLocator.getWarehouse().getSpecialObjects()) {
            if (obj.containsKey("name")) {
                if (((String) obj.get("name")).equals(name)) {
                    return obj;
                }
            }
        }
        return null;
    }

    //поиск арены на других картах
    public static HashMap<String, Object> arenaOnOtherMap(String name) {
        // The current map is skipped because arenaOnCurrentMap covers it. Inactive maps and maps
        // with no data are also skipped.
        for (int index : ServiceLocator.getGameService().getCurrentMap().getSharedMapIndexes()) {
            if (index == ServiceLocator.getGameService().getCurrentMap().getMapIndex())
                continue;

            if (!ServiceLocator.getGameService().isMapActive(index))
                continue;

            HashMap<String, Object> buildings = ServiceLocator.getGameService().getMapData(index);
            if (buildings == null) {
                continue;
            }

            // Each map's "buildings" entry is treated as a list of building dictionaries, and the
            // first one whose name matches is returned.
            for (HashMap obj : (ArrayList<HashMap<String, Object>>) buildings.get("buildings")) {
                if (obj.containsKey("name")) {
                    if (obj.get("name").equals(name)) {
                        return obj;
                    }
                }
            }
        }

        return null;
    }

    public void addStaticBadge() {
        mBadge = new ClickableImage(getBadgeName());
        MapTouchDelegate delegate = new MapTouchDelegate() {

            @Override
            public void onTouch() {
                // The touch is forwarded only while the placing layer's mode is 0.
                if (MapPlacingLayer.instance().mode() == 0) {
                    PvPArena.this.onClick();
                }
            }

            @Override
            public void onShouldBeRemoved() {

            }
        };
        mBadge.setDelegate(delegate);
        // The badge is placed half the sprite width plus half the badge width to the side, and one
        // sprite height up, plus the offset. Example: sprite at (100,50), 80 by 60, badge 20 wide,
        // zero offset gives (150,110).
        mBadge.setPosition(spr.getPosition().x + spr.getContentSizeRef().width / 2.0f + mBadge.getContentSizeRef().width / 2.0f + mBadgeOffset.x,
                spr.getPosition().y + mBadgeOffset.y + spr.getContentSizeRef().height);
        // The badge is added to the "map" node at z-order 5 and registered as clickable and as a
        // secondary object. removeBadge undoes all three.
        ServiceLocator.getGraphicsService().getNode("map").addChild(mBadge, 5);
        _map.getGraphicsMap().addClickableObject(mBadge, true);
        _map.addSecondaryObject(mBadge);
        haveBadge = true;
    }

    /**
     * Same placement as addStaticBadge, but touches are always forwarded. The badge also scales to
     * 1.1 then 0.9 over 0.25 s each, repeating a 0.5 s pulse forever.
     */
    public void addPulseBadge() {
        mBadge = new ClickableImage(getBadgeName());
        MapTouchDelegate delegate = new MapTouchDelegate() {
            @Override
            public void onTouch() {
                PvPArena.this.onClick();
            }

            @Override
            public void onShouldBeRemoved() {

            }
        };
        mBadge.setDelegate(delegate);
        mBadge.setPosition(spr.getPosition().x + spr.getContentSizeRef().width / 2.0f + mBadge.getContentSizeRef().width / 2.0f + mBadgeOffset.x,
                spr.getPosition().y + mBadgeOffset.y + spr.getContentSizeRef().height);

        CCSequence seq = CCSequence.actions(CCScaleTo.action(0.25f, 1.1f), CCScaleTo.action(0.25f, 0.9f));
        mBadge.runAction(CCRepeatForever.action(seq));

        ServiceLocator.getGraphicsService().getNode("map").addChild(mBadge, 5);
        _map.getGraphicsMap().addClickableObject(mBadge, true);
        _map.addSecondaryObject(mBadge);
        haveBadge = true;
    }

    /**
     * The null check makes repeated calls harmless. haveBadge is kept so the badge can be
     * recreated later.
     */
    public void removeBadge() {
        if(mBadge != null) {
            mBadge.removeFromParentAndCleanup(true);
            _map.getGraphicsMap().removeClickableObject(mBadge);
            _map.removeSecondaryObject(mBadge);
            mBadge = null;
        }
    }

    @Override
    public void onRelocateBegan() {
        // The badge position is fixed from the sprite position when it is created, so the badge is
        // dropped while the building moves.
        removeBadge();
    }

    @Override
    public void onRelocateEnded() {
        // The badge is recreated as a static badge under the same conditions as on load, plus an
        // active status, whichever badge kind was shown before.
        if(haveBadge && !isBadgeClick && getArenaStatus() == ARENA_STATUS_ACTIVE && needBadge()) {
            addStaticBadge();
        }
    }

    // для PvPPermanentlyArena переопределяем. Она не показывает бейдж
    public boolean needBadge() {
        return isNeedBadge;
    }

    public void setNeedBadge(boolean needBadge) {
        this.isNeedBadge = needBadge;
    }

    //Получение id арены pvp
    public String getPvPArenaId() {
        // The arena id comes from the map object info entry "pvp_arena" for this building's name.
        // onClick and workingName use it to look up the PvP.
        return (String)ServiceLocator.getMapObjectInfo().info(name()).get("pvp_arena");
    }

    public boolean isPermanent() {
        return AndroidHelpers.getBooleanValue(ServiceLocator.getMapObjectInfo().info(name()).get("permanent"));
    }

    private String getBadgeName() {
        return "quest_fight.png";
    }

    @Override
    public String workingName(){
        // The display name is the PvP's styled "symbol" field when the PvP exists and the field is
        // non-null; otherwise it is _name. placingName returns the same value.
        PvP pvp = ServiceLocator.getPvPManager().getPvP(getPvPArenaId());
        if (pvp != null) {
            String name = (String) pvp.getPvpInfoStyledField("symbol");
            if (name != null)
                return name;
        }
        return _name;
    }

    @Override
    public String placingName(){
         return workingName();
    }

}
