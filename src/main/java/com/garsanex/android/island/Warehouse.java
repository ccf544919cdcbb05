/*
 * Keeps the player's building storage: regular stored buildings in a capacity-limited list and
 * special ones in an unlimited list, each held as the dictionary a Building produces. Buildings go
 * in through storeBuilding or storeSpecialBuilding and come back out by uniq through
 * returnBuildingByUniq or returnSpecialBuildingByUniq. Those record the uniq in
 * _buildingUniqToRemove and post ActionPlaceBuilding. The entry is only dropped from storage
 * later, when a NotifyPlaceBuilding message confirms placement, and a NotifyCancelBuilding message
 * clears the pending uniq instead. Capacity is mirrored into the count_warehouse_cells achievement
 * counter, and extra cells are bought at prices from a static table.
 */
package com.garsanex.android.island;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.LogManager;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.services.GameService;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.services.WarehouseService;
import com.garsanex.android.island.ui.WarehouseWindow;
import com.garsanex.android.island.ui.WindowUtils;
import com.garsanex.android.island.ui.warehouse.items.WarehouseItem;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

/**
 * The constructor subscribes two observers to the default NotificationCenter, so destroy must be
 * called to unregister them once the warehouse is discarded.
 */
public class Warehouse implements WarehouseService {

    /* json */
    private int _capacity = 0;
    /**
     * Each entry is a Building dictionary, read here through its "uniq" (any Number) and "name"
     * keys.
     */
    private ArrayList<HashMap<String, Object> > _objects = new ArrayList<HashMap<String, Object> >();
    private ArrayList<HashMap<String, Object> > _objectsSpecial = new ArrayList<HashMap<String, Object> >();
    /**
     * Uniq of a stored building currently being placed back on the map, set by the return methods
     * and consumed or cleared by the notification handlers.
     */
    private volatile Long _buildingUniqToRemove = null;
    /**
     * Certificate name that onReturnBuilding may consume when no stored building is pending.
     */
    private String _removeCert;
    /* /json */
    private NotificationObserver[] observers;

    /**
     * Cell price table indexed by the current capacity; placeCost clamps indexes past the end to
     * the last entry.
     */
    private static int[] prices = new int[] {
/*00*/       0, 0, 50000, 4, 4, 5, 5, 6, 6,
/*09*/       8, 8, 8, 10, 10, 10, 12, 12, 12,
/*18*/       14, 14, 14, 16, 16, 16, 18, 18, 18,
/*27*/       20, 20, 20, 22, 22, 22, 25
     };


    /**
     * Capacities below this index are paid with money1, and capacities at or above it with money2,
     * as decided by placeCostType.
     */
    private static int money2PriceIdx = 3;

    public static int [] prices() {
        return prices;
    }

    public int getCapacity() {
        return _capacity;
    }

    public void setCapacity(int capacity) {
        // Every capacity change is also written to the achievement counter, which load treats as a
        // lower bound.
        _capacity = capacity;
        AchievementsLogic.sharedLogic().setValue(capacity, "count_warehouse_cells");
    }

    public ArrayList<HashMap<String, Object>> getObjects() {
        return _objects;
    }

    public ArrayList<HashMap<String, Object>> getSpecialObjects() {
        return _objectsSpecial;
    }

    public Warehouse() {
        observers = new NotificationObserver[2];

        NotificationCenter defaultCenter = NotificationCenter.defaultCenter();
        this.observers[0] = new NotificationObserver("NotifyPlaceBuilding") {
            @Override
            public void onMessage(Object sender, Object data) {
                // Placement results arrive as a map with "state", "placed" and "building" keys,
                // handled by onReturnBuilding.
                onReturnBuilding((HashMap<String,Object>) data);
            }
        };
        defaultCenter.addObserver(this.observers[0]);
        this.observers[1] = new NotificationObserver("NotifyCancelBuilding") {
            @Override
            public void onMessage(Object sender, Object data) {
                onCancelBuilding();
            }
        };
        defaultCenter.addObserver(this.observers[1]);
    }

    public void destroy() {
        NotificationCenter defaultCenter = NotificationCenter.defaultCenter();
        defaultCenter.removeObserver(this.observers[0]);
        defaultCenter.removeObserver(this.observers[1]);

    }

    @Override
    public boolean canStoreWithCapacity() {
        // True when one more regular building fits; for example, capacity 3 with 3 stored gives 3
        // >= 4, which is false.
        return _capacity >= _objects.size() + 1;
    }

    public boolean addObject(Building object) {
        // Refuses to add past capacity, with the same rule as canStoreWithCapacity; the caller
        // must react to false.
        if((_objects.size() + 1) > _capacity) {
            return false;
        }

        _objects.add(object.dictionary());

        return true;
    }

    public void addSpecialObject(Building object) {
        // Special objects bypass the capacity check entirely.
        _objectsSpecial.add(object.dictionary());
    }

    /**
     * Searches regular entries first and then special ones, and removes only the first match;
     * removing inside the loop is safe only because it returns at once.
     */
    public boolean removeObjectByUniq(Long uniq) {
        if(uniq == null)
             return false;

        for(HashMap<String, Object> obj : _objects) {
            Long nameString = ((Number )obj.get("uniq")).longValue();
            if(nameString.equals(uniq)) {
                _objects.remove(obj);
                return true;
            }
        }

        for(HashMap<String, Object> obj : _objectsSpecial) {
            Long nameString = ((Number) obj.get("uniq")).longValue();
            if(nameString.equals(uniq)) {
                _objectsSpecial.remove(obj);
                return true;
            }
        }
        return false;
    }

    public boolean removeObjectAtIndex(int i) {
        // Only the upper bound is checked, so the index must be non-negative.
        if(i >= _objects.size())
            return false;

        _objects.remove(i);
        return true;
    }

    public void removaSpecialObjectAtIndex(int i) {
        _objectsSpecial.remove(i);
    }

    /**
     * Returns false when the map already holds maxcount buildings of this name. A missing or
     * non-Integer maxcount is swallowed and left at 0, which means no limit; for example, maxcount
     * 2 with 2 on the map gives false.
     */
    private boolean checkMaxCount(String name) {
        HashMap<String, Object> oinfo = ServiceLocator.getMapObjectInfo().info(name);
        int maxcount = 0;
        try {
            maxcount = ((Integer) oinfo.get("maxcount")).intValue();
        } catch(Exception e) {

        }

        int totalCount = ServiceLocator.getMap().countBuildingsByName(name);


        if(maxcount != 0) {
            if( totalCount >= maxcount ) {
                return false;
            }
        }

        return true;
    }

    /**
     * Scans both lists without stopping, so on duplicate uniqs the last match wins, with special
     * entries overriding regular ones. A null uniq matches nothing and yields null. Unlike the
     * index-based getters, no max-count or region check is made here.
     */
    public Building buildingByUniq(Long uniq) {
        HashMap<String, Object> foundBuilding = null;
        for(HashMap<String, Object> building : _objects) {
            Long tmp = ((Number) building.get("uniq")).longValue();
            if(tmp.equals(uniq)) {
                foundBuilding = building;
            }
        }
        for(HashMap<String, Object> building : _objectsSpecial) {
            Long tmp = ((Number) building.get("uniq")).longValue();
            if(tmp.equals(uniq)) {
                foundBuilding = building;
            }
        }

        if(foundBuilding == null)
            return null;

        String buildingName = (String) foundBuilding.get("name");

        Building obj = ServiceLocator.getMap().createBuilding(buildingName);
        obj.loadFromDictionary(foundBuilding);
        // Flips orientation back when the stored dictionary marks the building as switched, before
        // the state timer is reset.
        if(obj.isSwitched())
            obj.switchOrientation();
        obj.resetStateTime();

        return obj;
    }

    /**
     * No bounds check here, unlike buildingAtIndex. Returns null when the max count is reached or
     * the building's region cannot take it, so callers must handle null.
     */
    public Building specialBuildingAtIndex(int i) {
        HashMap<String, Object> objdict = _objectsSpecial.get(i);
        String buildingName = (String) objdict.get("name");

        boolean objectCanBeAdded = checkMaxCount(buildingName);
        if(!objectCanBeAdded)
            return null;


        Building obj = null;
        HashMap<String, Object> oinfo = ServiceLocator.getMapObjectInfo().info(buildingName);
        if (ServiceLocator.getMap().canAddBuilding(((Integer) oinfo.get("region")).intValue())) {
            obj = ServiceLocator.getMap().createBuilding(buildingName);
            obj.loadFromDictionary(objdict);
            if(obj.isSwitched())
                obj.switchOrientation();
            obj.resetStateTime();
        } else {
            int region = ((Integer) oinfo.get("region")).intValue();

            GameService gameService = ServiceLocator.getGameService();
            // Only regions 1 and 4 explain a refusal with an alert; any other region returns null
            // silently.
            if (region == 1) {
                if (!gameService.isMapActive(gameService.getCurrentMapIndex())) {
                    AlertLayer.showAlert(
                            CCDirector.sharedDirector().getActivity().getString(R.string.warningTitleText),
                            CCDirector.sharedDirector().getActivity().getString(R.string.mapLockedText),
                            CCDirector.sharedDirector().getActivity().getString(R.string.buttonCloseText),
                            null);
                }
            }
            if (region == 4) {
                if (!gameService.isWaterRegionMapActive(gameService.getCurrentMapIndex())) {
                    AlertLayer.showAlert(
                            CCDirector.sharedDirector().getActivity().getString(R.string.warningTitleText),
                            CCDirector.sharedDirector().getActivity().getString(R.string.mapLockedTextWater),
                            CCDirector.sharedDirector().getActivity().getString(R.string.buttonCloseText),
                            null);
                }
            }
        }

        return obj;
    }

    /**
     * Same flow as specialBuildingAtIndex, but the lock alert switches to the Part3 message when
     * the current map index is 2.
     */
    public Building buildingAtIndex(int i) {
        if(i >= _objects.size())
            return null;

        HashMap<String, Object> objdict = _objects.get(i);
        String buildingName = (String) objdict.get("name");

        boolean objectCanBeAdded = checkMaxCount(buildingName);
        if(!objectCanBeAdded)
            return null;


        Building obj = null;
        HashMap<String, Object> oinfo = ServiceLocator.getMapObjectInfo().info(buildingName);
        if (ServiceLocator.getMap().canAddBuilding(((Integer) oinfo.get("region")).intValue())) {
            obj = ServiceLocator.getMap().createBuilding(buildingName);
            obj.loadFromDictionary(objdict);
            if(obj.isSwitched())
                obj.switchOrientation();
            obj.resetStateTime();
        } else {
            int region = ((Integer) oinfo.get("region")).intValue();

            GameService gameService = ServiceLocator.getGameService();
            if (region == 1) {
                if (!gameService.isMapActive(gameService.getCurrentMapIndex())) {
                    String title = CCDirector.sharedDirector().getActivity().getString(R.string.warningTitleText);
                    String message = CCDirector.sharedDirector().getActivity().getString(R.string.mapLockedText);
                    if (gameService.getCurrentMapIndex() == 2)
                        message = CCDirector.sharedDirector().getActivity().getString(R.string.mapLockedTextPart3);
                    AlertLayer.showAlert(
                            title,
                            message,
                            CCDirector.sharedDirector().getActivity().getString(R.string.buttonCloseText),
                            null);
                }
            }

            if (region == 4) {
                if (!gameService.isWaterRegionMapActive(gameService.getCurrentMapIndex())) {
                    String title = CCDirector.sharedDirector().getActivity().getString(R.string.warningTitleText);
                    String message = CCDirector.sharedDirector().getActivity().getString(R.string.mapLockedTextWater);
                    if (gameService.getCurrentMapIndex() == 2)
                        message = CCDirector.sharedDirector().getActivity().getString(R.string.mapLockedTextPart3);
                    AlertLayer.showAlert(
                            title,
                            message,
                            CCDirector.sharedDirector().getActivity().getString(R.string.buttonCloseText),
                            null);
                }
            }

        }

        return obj;
    }

    public void load(HashMap<String, Object> data) {
        Object capacityValue = data.get("capacity");
        // The achievement counter holds the highest known capacity and serves as a floor for the
        // loaded value.
        int warehouseCapacity = Long.valueOf(AchievementsLogic.sharedLogic().valueForCounter("count_warehouse_cells")).intValue();
        if(capacityValue != null) {
            _capacity = (Integer) capacityValue;
        } else {
            _capacity = (Integer) ServiceLocator.getConfig().get("warehouseStartCount");
        }

        // Capacity ends as the larger of the saved (or config start) value and the counter. For
        // example, saved 5 with counter 7 gives 7, while saved 9 with counter 7 keeps 9 and raises
        // the counter to 9.
        if(_capacity < warehouseCapacity)
            _capacity = warehouseCapacity;
        else
            AchievementsLogic.sharedLogic().setValue(_capacity, "count_warehouse_cells");

        // A capacity under 3 after the storage1 achievement is unlocked gets reported along with
        // the current stack trace; any failure while reporting is ignored.
        if((_capacity < 3) && AchievementsLogic.sharedLogic().isUnlocked("storage1")) {
            try {
            /* Send warning */
            String stackLog = "warehouse_capacity_low\n";

            Throwable t = new Throwable();
            StackTraceElement[] stackElements = t.getStackTrace();
                for (StackTraceElement ste : stackElements) {
                    stackLog += ste.toString() + "\n";
                }

                GameService gameService = ServiceLocator.getGameService();
                gameService.sendWarningReport(stackLog);
            } catch(Exception e) {

            }
        }

        Object objectsValue = data.get("objects");
        if(objectsValue != null) {
            // When "objects" is absent, the previous _objects list is kept rather than cleared.
            _objects = new ArrayList<HashMap<String, Object>>((ArrayList<HashMap<String, Object>>) objectsValue);
        }

        Object specialObjects = data.get("specialObjects");
        _objectsSpecial = (ArrayList<HashMap<String, Object>>) specialObjects;
        if(_objectsSpecial == null) {
            _objectsSpecial = new ArrayList<HashMap<String, Object>>();
        }
        // Also kept from before when absent, whereas removeCert below is always overwritten, even
        // with null.
        Object buildingUniqObject = data.get("buildingUniqToRemove");
        Long buildingUniqValue = buildingUniqObject != null ? Long.valueOf(((Number) buildingUniqObject).longValue()) : null;
        if(buildingUniqValue != null)
            _buildingUniqToRemove = buildingUniqValue;
        _removeCert = (String) data.get("removeCert");
    }

    public HashMap<String, Object> save() {
        HashMap<String, Object> result = new HashMap<String, Object>();
        result.put("capacity", _capacity);
        // The regular list goes into the result as a new ArrayList.
        result.put("objects", new ArrayList<HashMap<String, Object>>(_objects));
        result.put("specialObjects", _objectsSpecial);
        result.put("buildingUniqToRemove", _buildingUniqToRemove);
        result.put("removeCert", _removeCert);

        return result;
    }

    public int priceCell() {
        // Price of the next cell, indexed by current capacity; for example, capacity 5 gives
        // prices[5] = 5.
        return placeCost(_capacity);
    }

    /**
     * The cost is negated because applyMoney adds the amount to the balance. The value 999999 is
     * used as a marker meaning the player cannot pay. For example, capacity 4 is type 2, so the
     * cost is -4; if the profile can apply -4, then money2 drops by 4, the event logs cost 4,
     * capacity becomes 5 and the window is set to type 1.
     */
    public void buyCell(WarehouseItem window) {
        int capacity = _capacity;

        int cost = -placeCost(capacity);
        int coin1 = 0;
        int coin2 = 0;
        if(placeCostType(capacity) == 1) {
            if(ServiceLocator.getMapState().canApplyMoney1(cost)) {
                coin1 = cost;
            } else
                coin1 = 999999;
        } else {
            if(ServiceLocator.getProfileState().canApplyMoney2(cost)) {
                coin2 = cost;
            } else
                coin2 = 999999;
        }

        if(coin1 != 999999 && coin2 != 999999) {
            if(coin1 != 0)
                ServiceLocator.getMapState().applyMoney1(coin1);
            if(coin2 != 0) {
                ServiceLocator.getProfileState().applyMoney2(coin2);
                // The logged cost is negated back to a positive amount.
                LogManager.instance().logEvent("egi","type", "warehouseCellBuy", "cost", -coin2, "itemId", "warehouseCell");
            }

            increaseCapacity(1);
            window.setType(1);
        } else {
            if(coin1 == 999999) {
                // Argument 0 asks for the money1 variant of the alert and 1 for the money2
                // variant, matching the branch that set the marker.
                WindowUtils.showNotEnoughMoneyAlert(0);
            } else if( coin2 == 999999 ) {
                WindowUtils.showNotEnoughMoneyAlert(1);
            }
        }
    }

    public void increaseCapacity(int i) {
        _capacity += i;
        // Keeps the achievement counter in step so that load never reverts to a smaller capacity.
        AchievementsLogic.sharedLogic().setValue(_capacity, "count_warehouse_cells");

    }

    @Override
    public boolean canStoreBuilding(Building building) {
        return building.canWarehouseStore();
    }

    public void storeBuilding(Building building) {
        boolean res = addObject(building);
        // The warehouse window opens whether or not the building fit.
        WarehouseWindow.show(0);
        if(res) {
            // On success the building leaves the game controller, its scene node and the map, in
            // that order.
            ServiceLocator.getMap().getController().buildingRemoveFromGame(building);
            building.removeSelf();
            ServiceLocator.getMap().removeObject(building);
            AchievementsLogic.sharedLogic().addValue(1L, "counter_warehouse_moves");
            AchievementsLogic.sharedLogic().addValue(1L, "count_buildings_wh_stored");
            String counterName = "count_now_" + building.name();
            // Posts a per-name notification, for example Notify_count_now_<name>, so listeners on
            // that building's count can refresh.
            NotificationCenter.defaultCenter().postNotification("Notify_"+counterName, null, null);
        } else {
            AlertLayer.showAlert(
                    CCDirector.sharedDirector().getActivity().getString(R.string.warningTitleText),
                    CCDirector.sharedDirector().getActivity().getString(R.string.warehouseCapacityError),
                    CCDirector.sharedDirector().getActivity().getString(R.string.buttonOkText),
                    null);
        }
    }

    /**
     * The alert is optional, but the building is always added to the special list, with no
     * capacity check.
     */
    public void storeSpecialBuilding(Building building, boolean showAlert) {
        if(building == null) return;

        if(showAlert) {
            String title = CCDirector.sharedDirector().getActivity().getString(R.string.warningTitleText);
            String messageTemplate = CCDirector.sharedDirector().getActivity().getString(R.string.building_move_to_special_cell_in_warehouse);
            String buttonText = CCDirector.sharedDirector().getActivity().getString(R.string.actionWarehouseStoreHint);
            AlertLayer.showAlert(
                    title,
                    String.format(messageTemplate, Game.getStringById(building.name())),
                    buttonText,
                    new AlertLayer.OnClickListener() {
                        @Override
                        public void onClick() {
                            WarehouseWindow.show(0);
                        }
                    },
                    null);
        }
        addSpecialObject(building);
    }

    public void returnBuildingByUniq(Long uniq) {
        Building building = buildingByUniq(uniq);
        if(building != null) {
            // Set before posting, so that the placement handler knows which entry to drop from
            // storage.
            _buildingUniqToRemove = uniq;
            NotificationCenter.defaultCenter().postNotification("ActionPlaceBuilding", null, building);
        }
    }

    public void returnSpecialBuildingByUniq(Long uniq) {
        Building building = buildingByUniq(uniq);
        if(building != null) {
            // Special buildings must pass the controller's construction check first; when it
            // fails, nothing is posted and nothing is marked pending.
            if(ServiceLocator.getMap().getController().canConstructBuildingByName(building.name(), true, false, false, false, true, null)) {
                _buildingUniqToRemove = uniq;
                building.setState(9);
                NotificationCenter.defaultCenter().postNotification("ActionPlaceBuilding", null, building);
            }
        }
    }

    /**
     * Clamps the index to the last table entry; for example, placeCost(40) uses prices[33], which
     * is 25.
     */
    public static int placeCost(int warehouseIndex) {
        int id = Math.min(warehouseIndex, prices.length - 1);
        return prices[id];
    }

    public static int placeCostType(int warehouseIndex) {
        // For example, capacities 0 to 2 give type 1 (money1) and capacity 3 onward gives type 2
        // (money2).
        return warehouseIndex < money2PriceIdx ? 1 : 2;
    }

    private void onReturnBuilding(HashMap<String, Object> userInfo) {
        boolean canPlace = false;
        try {
            // A missing "placed" value unboxes to a NullPointerException, which is caught and
            // leaves canPlace false.
            canPlace = (Boolean) userInfo.get("placed");
        } catch(Exception e) {

        }
        // Only state 2 with a confirmed placement is acted on; any other result leaves the pending
        // uniq in place until a cancel arrives.
        if(((Integer) userInfo.get("state")).intValue() == 2 && canPlace) {
            Building b = (Building) userInfo.get("building");
            if(_buildingUniqToRemove != null) {
                // Special buildings skip buildingReturnToGame; regular ones are re-registered with
                // the controller.
                if(!isSpecial(_buildingUniqToRemove)) {
                    ServiceLocator.getMap().getController().buildingReturnToGame(b, false);
                }
                b.updatePosition();
                // Removing the entry only after placement means a cancelled move leaves the
                // building in storage.
                removeObjectByUniq(_buildingUniqToRemove);
                _buildingUniqToRemove = null;
            } else if(_removeCert != null) {
                ResourceManager getter = ServiceLocator.getProfileState().getResourceManager();
                String removeCert = "build_" + b.name();
                if(_removeCert.equals(removeCert) && getter.hasCert(removeCert)) {
                    getter.addCert(removeCert, -1);
                    _removeCert = null;
                }
            }
        }
    }

    public boolean isSpecial(Long uniq) {
        if(uniq == null)
            return false;
        for(HashMap<String, Object> obj : _objectsSpecial) {
            Long nameString = ((Number) obj.get("uniq")).longValue();
            if(nameString.equals(uniq)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Drops both pending markers, so the stored entry stays in the warehouse.
     */
    private void onCancelBuilding() {
        _buildingUniqToRemove = null;
        _removeCert = null;

    }

    public int countBuildingsByName(String name) {
        return countBuildingsByName(name, false);
    }

    public int countBuildingsByName(String name, boolean withSpecialObjects) {
        return countBuildingsByName(name, withSpecialObjects, false);
    }

    /**
     * With checkGroup, buildings sharing the requested building's "icon" also count. The info
     * lookups must return a map for every name, since their results are dereferenced without
     * checks.
     */
    public int countBuildingsByName(String inbuildingName, boolean withSpecialObjects, boolean checkGroup){
        HashMap<String, Object> info = ServiceLocator.getMapObjectInfo().info(inbuildingName);
        String s = (String) info.get("icon");
        int count = 0;


        for (HashMap<String, Object> building : getObjects()) {
            String name = (String) building.get("name");
            HashMap<String, Object> buildingInfo = ServiceLocator.getMapObjectInfo().info(name);
            String icon = (String) buildingInfo.get("icon");

            boolean sameGroup = checkGroup ? s.equals(icon) : false;
            if(inbuildingName.equals(name) || sameGroup) {
                // pearl caravans without a present timer, or with one beyond the int range, are not counted
                if(inbuildingName.equals("pearl_caravan") && (!building.containsKey("mNextPresentReadyTime") || AndroidHelpers.getLongValue(building.get("mNextPresentReadyTime")) > 2147483647L)) {
                    continue;
                }
                count++;
            }

        }

        if(withSpecialObjects) {
            for (HashMap<String, Object> building : getSpecialObjects()) {
                String name = (String) building.get("name");
                HashMap<String, Object> buildingInfo = ServiceLocator.getMapObjectInfo().info(name);
                String icon = (String) buildingInfo.get("icon");
                boolean sameGroup = checkGroup ? s.equals(icon) : false;
                if(inbuildingName.equals(name) || sameGroup) {
                    count++;
                }
            }
        }

        return count;
    }

    public void setRemoveCert(String cert) {
        _removeCert = cert;
    }

    /**
     * Clears both lists and sets capacity to 2, but leaves the achievement counter and the pending
     * uniq and certificate untouched.
     */
    public void reset() {
        _capacity = 2;
        _objects.clear();
        _objectsSpecial.clear();
    }
}
