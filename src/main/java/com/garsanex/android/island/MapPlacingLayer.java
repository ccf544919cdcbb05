/*
 * Runs the touch-driven editing modes of the island map: laying road, placing a new building,
 * relocating a building, marking objects for removal and selecting a building. Observers
 * registered in the constructor turn "Action…" notifications into calls that switch _mode, and the
 * touch callbacks then act on whatever mode is current. yes() and no() confirm or cancel the
 * current mode and report the outcome through "Notify…" notifications carrying a small data map.
 * _mode, _building, _startTouch and the road coordinates are shared by all of these paths. Each
 * entry into a new mode first calls resetOldMode, which cancels any unfinished placement or
 * relocation.
 */
package com.garsanex.android.island;

import android.view.MotionEvent;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.buildings.TotemRadiusBuilding;
import com.garsanex.android.island.buildings.WorldWonderBuilding;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.services.GameService;
import com.garsanex.android.island.services.MapService;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.WarehouseWindow;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.actions.UpdateCallback;
import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.layers.CCLayer;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;

public class MapPlacingLayer extends CCLayer implements UpdateCallback
{
    /**
     * Values held in _mode, which the touch callbacks, yes() and no() switch on.
     * MODE_START_PLACE_ROAD becomes MODE_PLACE_ROAD once a touch ends on a cell that can hold
     * road.
     */
    public static final int MODE_NONE = 0;
    public static final int MODE_START_PLACE_ROAD = 1;
    public static final int MODE_PLACE_ROAD = 2;
    public static final int MODE_PLACE_BUILDING = 3;
    public static final int MODE_REMOVE_STUFF = 4;
    public static final int MODE_RELOCATE_BUILDING = 5;
    public static final int MODE_SELECT_BUILDING = 6;

    /**
     * Compared with the "buildOptions" entry of the options map that arrives with
     * "ActionPlaceBuilding". placeBuilding reads these to choose free construction or an instant
     * world wonder.
     */
    public static final String OPTION_BUILDING_BY_CERT = "building_by_cert";
    public static final String OPTION_BUILDING_FOR_FREE = "building_for_free";
    public static final String OPTION_INSTANT_WORLD_WONDER = "instant_world_wonder";

    public static final int TUTORIAL_MAX_ROAD_BUILD_CANCELED = 3;

    /**
     * Set by updateBuildingCoord when the dragged building is moved to another island part. yes()
     * and no() in relocate mode recalculate all bonuses while it is set, then clear it.
     */
    public boolean _buildingTravelledToOtherPart = false;

    /**
     * Points to the most recently constructed layer, and instance() returns it.
     */
    private static MapPlacingLayer _instance;

    /**
     * True from a touch that ccTouchesBegan accepts until ccTouchesEnded. While it is set, a
     * second touch is refused. ccTouchesMoved ignores moves while it is false.
     */
    boolean _startTouch;
    /**
     * _startCoord is the cell where the current road segment starts. _nextStartCoord is where the
     * next segment will start once the finger lifts. _lastRoadCoord is the cell last given to the
     * road builder, which lets repeated moves inside one cell be skipped.
     */
    CellCoord _startCoord;
    CellCoord _nextStartCoord;
    /**
     * _startPoint holds the shifted touch point in layer space at touch start. _startBuildingPoint
     * holds the building's cell projected to view space at that same moment. A drag adds their
     * difference to find the new cell.
     */
    CGPoint _startPoint;
    CGPoint _startBuildingPoint;
    CellCoord _lastRoadCoord;
    int _mode;
    /**
     * Set by checkForAutoscroll while the finger is near a screen edge. It is read every frame by
     * update, which scrolls along _autoScrollDir, a unit vector.
     */
    boolean _autoScroll;
    CGPoint _autoScrollDir;

    MapObject _roadBuilderCell;
    Building _building;

    /**
     * Remembers whether the last building placed after the tutorial was rotated, so that
     * startBuilding can give the next new building the same orientation.
     */
    boolean _lastRotated;
    /**
     * Reset to zero by the "ActionNewGame" observer.
     */
    int _roadBuildCanceled;
    ArrayList<RoadCell> _allRoadCells;
    ArrayList <RoadCell> _lastRoadCells;
    /**
     * _oldCoord and _oldRotated are captured in relocateStart so that relocateCancel can put the
     * building back where and how it was.
     */
    CellCoord _oldCoord;
    boolean _oldRotated;
    int _oldState;
    /**
     * Taken from the notification object of "ActionPlaceBuilding" when that object is a HashMap,
     * and null otherwise. placeBuilding reads its "customInfo", "buildOptions" and "listener"
     * entries.
     */
    private HashMap<String, Object> _buildingOptions;
    /**
     * Optional filter for selection mode. When it is null, any building that is hit can be
     * selected.
     */
    private SelectBuildingValidator _validator;
    /**
     * Display density of the activity. It scales the 50-pixel touch lift and the auto-scroll
     * margin; for example, density 2 gives 100 pixels.
     */
    private float density;
    /**
     * Recorded only for a building whose isPresent() is true and that was requested by a String.
     * Confirming removes the stored gift of that name; cancelling forgets it.
     */
    String giftname;

    private NotificationObserver[] observers;

    /**
     * Map index the relocated building started on. relocateCancel compares it with the building's
     * current map to decide how to put the building back.
     */
    int mRelocateBuildingStartMap;

    public static MapPlacingLayer instance()
    {
        return _instance;
    }
    public int mode()
    {
        return _mode;
    }
    public Building getBuilding()
    {
        return _building;
    }

    /**
     * Removes each of the eleven observers by index, which matches the fixed array size set in the
     * constructor. onEnter registers them again through addObservers.
     */
    @Override
    public void onExit()
    {
        NotificationCenter center =  NotificationCenter.defaultCenter();

        center.removeObserver(observers[0]);
        center.removeObserver(observers[1]);
        center.removeObserver(observers[2]);
        center.removeObserver(observers[3]);
        center.removeObserver(observers[4]);
        center.removeObserver(observers[5]);
        center.removeObserver(observers[6]);
        center.removeObserver(observers[7]);
        center.removeObserver(observers[8]);
        center.removeObserver(observers[9]);
        center.removeObserver(observers[10]);

        super.onExit();
    }

    @Override
    public void onEnter()
    {
        addObservers();
        super.onEnter();
    }

    /**
     * Registers every non-null observer with the default center. It returns at once if the array
     * was never created.
     */
    protected void addObservers()
    {
        if(observers == null)
            return;
        NotificationCenter center =  NotificationCenter.defaultCenter();
        for (NotificationObserver observer : observers) {
            if(observer != null) {
                center.addObserver(observer);
            }
        }
    }

    /**
     * Allocates the coordinate holders once; later code updates them with set() instead of
     * replacing them. It also makes this the shared instance, enables touches, schedules the
     * per-frame update that drives auto scroll, and registers one observer per action
     * notification.
     */
    public MapPlacingLayer()
    {
        _startCoord = new CellCoord();
        _nextStartCoord = new CellCoord();
        _startPoint = new CGPoint();
        _startBuildingPoint = new CGPoint();
        _lastRoadCoord = new CellCoord();
        _oldCoord = new CellCoord();

        // Needs the director to already have an activity, because the density comes from that
        // activity's display metrics.
        density = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density;

        _startTouch = false;
        _instance = this;
        _mode = MODE_NONE;

        setIsTouchEnabled(true);
        scheduleUpdate();

		NotificationCenter center =  NotificationCenter.defaultCenter();
        observers = new NotificationObserver[11];
		observers[0] = new NotificationObserver("ActionPlaceRoad")
		{
            @Override
			public void onMessage(Object object, Object data)
			{   
				onPlaceRoad();				
			}		
		};
		center.addObserver(observers[0]);

		
		// The notification object may carry an options map, and its data is either a building name
		// or a Building. The lines after onPlaceBuilding rely on startBuilding having set
		// _building. The current symbol is saved so that placeBuilding can restore it after the
		// placing symbol is shown.
		observers[1] = new NotificationObserver("ActionPlaceBuilding")
		{
            @Override
			public void onMessage(Object object, Object data)
			{
                if (object != null && object instanceof HashMap)
                    _buildingOptions = (HashMap<String, Object>)object;
                else
                    _buildingOptions = null;

				onPlaceBuilding(data);

                _building._symbolBeforePlaceMode = _building.getSymbol();
                _building.setSymbol(_building.placingName());
                _building.removeShine();

				if (_building.isPresent() && data != null && data instanceof String)
					giftname = (String)data; 				
			}		
		};
		center.addObserver(observers[1]);
		
		observers[2] = new NotificationObserver("ActionRelocateBuilding")
		{
            @Override
			public void onMessage(Object object, Object data)
			{
                onRelocateBuilding((Building)data);
			}		
		};
		center.addObserver(observers[2]);
		
		// Confirms the current mode. If a gift name was recorded while placing, that gift is
		// removed from the stored gifts and the name is cleared.
		observers[3] = new NotificationObserver("ActionPlaceOk")
		{
            @Override
			public void onMessage(Object object, Object data)
			{
                yes();
				if (giftname != null && !giftname.equals("")) {
					ServiceLocator.getSocial().gifts().removeStoredGift(giftname);
					giftname = null;					
				}				
			}		
		};
		center.addObserver(observers[3]);
		
		// Clears giftname before cancelling so that a later confirm cannot remove a gift for a
		// placement that was abandoned.
		observers[4] = new NotificationObserver("ActionPlaceCancel")
		{
            @Override
			public void onMessage(Object object, Object data)
			{
				giftname = null;				
                no();
			}
		};
		center.addObserver(observers[4]);
		
		observers[5] = new NotificationObserver("ActionPlaceRotate")
		{
            @Override
			public void onMessage(Object object, Object data)
			{
                rotate();
			}
		};
		center.addObserver(observers[5]);
		
		observers[6] = new NotificationObserver("ActionRemoveStuff")
		{
            @Override
			public void onMessage(Object object, Object data)
			{
                onRemoveStuff();
			}
		};
		center.addObserver(observers[6]);

        observers[7] = new NotificationObserver("ActionNewGame")
        {
            @Override
            public void onMessage(Object object, Object data)
            {
              _roadBuildCanceled = 0;
            }
        };
        center.addObserver(observers[7]);

        observers[8] = new NotificationObserver("ActionSelectBuilding")
        {
            @Override
            public void onMessage(Object object, Object data)
            {
                onSelectBuilding(data);
            }
        };
        center.addObserver(observers[8]);

        // The data is the newly shown LogicMap, and onSwitchIsland re-targets the held building to
        // it.
        observers[9] = new NotificationObserver("NotifyMapSwitched")
        {
            @Override
            public void onMessage(Object object, Object data)
            {
                onSwitchIsland(data);
            }
        };
        center.addObserver(observers[9]);

        // For a present (gift) building, the building is taken out of the game and the map and
        // returned to the gift store. Otherwise it goes to the warehouse if there is capacity. If
        // not, the warehouse window and an alert are shown and the placement is cancelled via
        // no(). The first two branches clear _building but leave _mode unchanged.
        observers[10] = new NotificationObserver("ActionStoreGiftToWarehouse")
        {
            @Override
            public void onMessage(Object object, Object data)
            {
                if (_building.isPresent()) {
                    ServiceLocator.getMap().removeAllMarkedObjects();
                    ServiceLocator.getMap().getController().buildingRemoveFromGame(_building);
                    _building.removeSelf();
                    ServiceLocator.getMap().removeObject(_building);

                    ServiceLocator.getSocial().gifts().moveGiftFromMapToStore(_building);
                    _building = null;
                    ServiceLocator.getMap().clearAvailableCells();
                } else if (ServiceLocator.getWarehouse().canStoreWithCapacity()){
                    ServiceLocator.getMap().removeAllMarkedObjects();
                    ServiceLocator.getWarehouse().storeBuilding(_building);
                    _building = null;
                    ServiceLocator.getMap().clearAvailableCells();
                } else {
                    WarehouseWindow.show(Integer.valueOf(0));
                    AlertLayer.showAlert(Game.getStringById(R.string.warningTitleText), Game.getStringById(R.string.warehouseCapacityError), Game.getStringById(R.string.buttonOkText), null);
                    no();
                }
            }
        };
        center.addObserver(observers[10]);
	}

    /**
     * Registers as a targeted delegate with priority 45 and swallows claimed touches, so a touch
     * that this layer accepts is not delivered to lower-priority delegates.
     */
    @Override
    protected void registerWithTouchDispatcher() {
        CCTouchDispatcher.sharedDispatcher().addTargetedDelegate(this, 45, true);
    }

    /**
     * Ignored when data is null or in guest mode; otherwise any held building is moved onto the
     * new map.
     */
    private void onSwitchIsland(Object data)
    {
        if(data!=null && !ServiceLocator.getGameService().isGuestMode()){
            if(_building != null){
                _building.setMap((LogicMap) data);
            }
        }
    }

    /**
     * Moves the building to cell (x, y) and asks the map whether it fits there, allowing a turn
     * unless the building forbids rotation. The result tints the sprite and updates the cell
     * markers. It is then posted as "NotifyPlaceBuilding" with state, norotate, canMoveToWarehouse
     * (relocate mode only) and the building. Finally the building may hop to another island part,
     * which calls this method again with centre coordinates.
     */
    private void updateBuildingCoord(int x, int y)
	{
		_building.setCoord(x, y);

		boolean norotate = _building.noRotation();

        MapService map = ServiceLocator.getMap();
		int state = map.canPlaceBuilding(_building, !norotate);
		// PR_ROTATE_ONLY means the building fits only when turned, so it is turned here and the
		// state is treated as PR_YES.
		if (!norotate && state == LogicMap.PR_ROTATE_ONLY)
        {
            _building.switchOrientation();
            // Available cells are rebuilt here only while
            // relocating, as the rest of this class also does.
            if(_mode != MODE_PLACE_BUILDING)
                map.makeAvailableCells(_building);
            state = LogicMap.PR_YES;
        }
		
		// The previous automatic road to the building is dropped on each move, so at most one auto
		// road exists for the current position.
		map.getRoadManager().ghostRoadRejectLast();
		
		// Only new buildings get an automatic road; a relocated building with PR_NO_ROAD stays
		// red.
		if (_mode==MODE_PLACE_BUILDING && state==LogicMap.PR_NO_ROAD)
			if (tryBuildRoadToBuilding2(_building))
                state = LogicMap.PR_YES;

		ccColor3B color;
		
		// A red tint (255,127,127) marks a spot that cannot be used, and a green tint
		// (127,255,127) marks one that can.
		if (state != LogicMap.PR_YES) {
			color = ccColor3B.ccc3(255, 127, 127);
        } else {
			color = ccColor3B.ccc3(127, 255, 127);
        }
		_building.spr.setColor(color);
        _building.hideCells();
        _building.showCells((state == LogicMap.PR_YES || state == LogicMap.PR_ROTATE_ONLY) ? 1 : 0);

        HashMap <String, Object> data = new HashMap <String, Object> (3);
		// Listeners receive 1 for PR_YES or PR_ROTATE_ONLY and 0 for anything else.
		data.put("state", (state == LogicMap.PR_YES || state == LogicMap.PR_ROTATE_ONLY)?1:0);
		data.put("norotate", norotate);
		data.put("canMoveToWarehouse", (_mode == MODE_RELOCATE_BUILDING) && _building.canStoreToWarehouseFromMapPlacement());
		data.put("building", _building);
		NotificationCenter.defaultCenter().postNotification("NotifyPlaceBuilding", null, data);

        // A return of -1 means the building stays on the current part.
        int otherIslandPart = needMoveToOtherPart(x, y);
        if(otherIslandPart != -1){
            moveToOtherPart(otherIslandPart);
            _buildingTravelledToOtherPart = true;
        }
	}

    /**
     * Picks a neighbouring island part from the cell's coordinate sum or difference. For example,
     * on part 0 the cell (100, 20) gives x-y=80, which is above 72, so it returns 1 if the game
     * allows part 1 for this region type and the building is not first-part-only. The cell (90,
     * 80) gives x+y=170, which is above 158, so it returns 2. Part 1 returns to 0 below x-y=-76,
     * and part 2 returns to 0 below x+y=44.
     */
    public int needMoveToOtherPart(int x, int y){
        GameService game = ServiceLocator.getGameService();
        if(!game.canMoveBuildings()) {
            return -1;
        }
        int currentMapIndex = _building.getMap().getMapIndex();
        if(currentMapIndex==0 && x-y>72 && game.canSwitchToPart(1, _building.regionType() ) && !_building.isFirstPartOnly())
            return 1;
        if(currentMapIndex==1 && x-y<-76 && game.canSwitchToPart(0, _building.regionType()))
            return 0;
        if(currentMapIndex==0 && x+y>158 && game.canSwitchToPart(2, _building.regionType()) )
            return 2;
        if(currentMapIndex==2 && x+y<44 && game.canSwitchToPart(0, _building.regionType()) )
            return 0;
        return -1;
    }

    /**
     * Acts only if the game actually switches parts. The building is then re-centred on screen in
     * the new part, just as startBuilding does; for example, a building of size 4 is offset by 2
     * cells. The touch and auto scroll are ended so the old drag does not continue on the new
     * part.
     */
    private void moveToOtherPart(int index)
    {
            if(ServiceLocator.getGameService().switchIslandPart(index)){
            CGSize size = CCDirector.sharedDirector().winSize();
            CGPoint centerPoint = convertToNodeSpace(size.width/2, size.height/2);
            CGPoint centerWorld = new CGPoint();
            centerWorld.set(centerPoint);
            IsoProjector.viewToWorld(centerWorld, centerPoint);
            int cellCount = _building.size()/2;
            updateBuildingCoord((int)centerPoint.x - (cellCount), (int)centerPoint.y - (cellCount));

            _startTouch = false;
            _autoScroll = false;

            _building.setHoverMode( true);
        }
    }

    private void updateBuildingCoord(CellCoord coord)
    {
    	updateBuildingCoord(coord.x, coord.y);
    }

    /**
     * Takes the building off the map so its own cells do not block it, builds the available-cell
     * overlay, and runs the placement check at its current cell. The starting map, coordinate and
     * orientation are recorded first for relocateCancel.
     */
    private void relocateStart(Building building)
	{   
		_building = building; 
        mRelocateBuildingStartMap = _building.getMap().getMapIndex();
		
		_building.setHoverMode(true);
        _building.setVisible(true);
        _building.onRelocateBegan();
        _building.setSymbol(_building.placingName());
		
		_oldRotated = _building.isSwitched();
		CellCoord coord = _building.coord();
		// The values are copied into the held _oldCoord with set() rather than being kept as a
		// reference.
		_oldCoord.set(coord);		

        MapService map = ServiceLocator.getMap();
		map.removeObject(_building);
		map.makeAvailableCells(_building);

		updateBuildingCoord(coord);
	}
	
	/**
	 * Restores the saved coordinate and orientation. If the building is still on its starting
	 * part, it is re-added there in its working state. Otherwise it is removed from the scene and
	 * its dictionary is appended to the starting map's saved "buildings" list, so it belongs to
	 * that part again. Listeners are told state 2 with placed false.
	 */
	private void relocateCancel()
	{
		if(_building == null)
			return;
		
		_building.setCoord(_oldCoord);
		if (_oldRotated != _building.isSwitched())
        {
			_building.switchOrientation();
        }

        MapService map = ServiceLocator.getMap();
        // A building that has hopped to another part cannot simply be re-added to the current map,
        // because its old position belongs to the starting part.
        if(mRelocateBuildingStartMap == _building.getMap().getMapIndex())
        {
            map.addObject(_building);
            if(map.buildingsVisible())
                _building.hideCells();
            else
                _building.showCells();
            _building.setHoverMode(false);
            _building.setSymbol(_building.workingName());
            _building.setVisible(map.buildingsVisible());
            _building.onRelocateEnded();
            _building.addShine();
        }
        else
        {
            _building.hideCells();
            _building.removeSelf();
            
            HashMap<String, Object> buildingDict = _building.dictionary();
            ArrayList <HashMap<String, Object>> array = (ArrayList <HashMap<String, Object>>) ServiceLocator.getGameService().getMapData(mRelocateBuildingStartMap).get("buildings");
            array.add(buildingDict);
        }

		_building = null;
        map.clearAvailableCells();

        HashMap <String, Object> data = new HashMap <String, Object> (3);
		data.put("state", 2);
		data.put("placed", false);
		data.put("building", _building);
		NotificationCenter.defaultCenter().postNotification("NotifyPlaceBuilding", null, data);
	}
	
	/**
	 * Adds the building to the map at its new cell, restores its working symbol, shine and
	 * visibility, and passes the old coordinate to the controller so it can finish the move.
	 */
	private void relocateComplete()
	{
        MapService map = ServiceLocator.getMap();
        map.addObject(_building);
        // When buildings are hidden on the map, only the cell markers stay shown, which matches
        // the handling in relocateCancel and placeBuilding.
        if(map.buildingsVisible())
            _building.hideCells();
        else
        {
            _building.hideCells();
            _building.showCells();
        }
		_building.setHoverMode(false);
        _building.addShine();
        _building.setSymbol(_building.workingName());
        _building.setVisible(map.buildingsVisible());
        ServiceLocator.getMap().getController().relocateBuildingEnded(_building, _oldCoord);
		_building = null;
        map.clearAvailableCells();
	}
	
	/**
	 * During the tutorial the building is turned only at step 3. After the tutorial it is turned
	 * whenever the previous placed building was turned and this one allows rotation. The building
	 * starts centred on screen, and totem buildings also show their radius area.
	 */
	private void startBuilding(Building building)
	{	
		_building = building;	
		_building.setHoverMode(true);

        if (!TutorialController.sharedController().isOver())
        {
            int step = TutorialController.sharedController().currentStep();
            if (step == 3)
                _building.switchOrientation();
        }
        else
        {
            if (_lastRotated && !_building.noRotation())
                _building.switchOrientation();
        }

		CGSize size = CCDirector.sharedDirector().winSize();
		CGPoint centerPoint = convertToNodeSpace(size.width/2, size.height/2);
		CGPoint centerWorld = new CGPoint();
		centerWorld.set(centerPoint);		
		IsoProjector.viewToWorld(centerWorld, centerPoint);
		int cellCount = _building.size()/2;
		updateBuildingCoord((int)centerPoint.x - (cellCount), (int)centerPoint.y - (cellCount));

        if(building instanceof TotemRadiusBuilding)
            ServiceLocator.getMap().getTotemSystem().areaManager().showArea((TotemRadiusBuilding)building);
    }
	
	/**
	 * Removes the unplaced building from the scene and posts both "NotifyCancelBuilding" and
	 * "NotifyPlaceBuilding" with state 2 and placed false. This happens before _building is
	 * cleared, so listeners still receive the building.
	 */
	private void cancelBuilding()
	{	
		if(_building==null)
			return;
		
		_building.hideCells();
		_building.removeSelf();
				
		HashMap <String, Object> data = new HashMap <String, Object> (3);
		data.put("state", 2);
		data.put("placed", false);
		data.put("building", _building);
		NotificationCenter.defaultCenter().postNotification("NotifyCancelBuilding", null, data);
		NotificationCenter.defaultCenter().postNotification("NotifyPlaceBuilding", null, data);

		_building = null;

        ServiceLocator.getMap().clearAvailableCells();
	}
		
	/**
	 * A building limited to the first part is refused unless the current map index is 0; in that
	 * case an alert is shown and both the building and its ghost road are dropped. Otherwise the
	 * building is added, its old symbol is restored, construction starts, the options map is
	 * consumed, and listeners get state 2 with placed true.
	 */
	private void placeBuilding()
	{
        boolean isMainIslandPart = ServiceLocator.getGameService().getCurrentMapIndex() == 0;

		if(_building.isFirstPartOnly() && !isMainIslandPart)
		{
			AlertLayer.showAlert(Game.getStringById("isFirstPartBuildingOnlyTitle"), Game.getStringById("isFirstPartBuildingOnlyText"), Game.getStringById("buttonOkText"), null);

			cancelBuilding();
			ServiceLocator.getMap().getRoadManager().ghostRoadReject();
			return;
		}
		
		MapService map = ServiceLocator.getMap();
		map.addBuilding(_building);
        ServiceLocator.getMap().getPersonController().staffCheckCount();

		_building.setHoverMode(false);

        _building.setSymbol(_building._symbolBeforePlaceMode);

        HashMap <String, Object> customInfo = (_buildingOptions != null && _buildingOptions.containsKey("customInfo")) ? (HashMap <String, Object>)_buildingOptions.get("customInfo") : null;

        // Certificate and free options both start construction with the flag set to true. Only the
        // certificate option clears the options map at once; the free option leaves it for the
        // listener and world-wonder checks below.
        if ((_buildingOptions != null && _buildingOptions.get("buildOptions") != null) &&
                (_buildingOptions.get("buildOptions").equals(OPTION_BUILDING_BY_CERT) || _buildingOptions.get("buildOptions").equals(OPTION_BUILDING_FOR_FREE)))
        {
            ServiceLocator.getMap().getController().constructBuildingBegan(_building, true, customInfo);
            if(_buildingOptions.get("buildOptions").equals(OPTION_BUILDING_BY_CERT))
                _buildingOptions = null;
        }
        else
            ServiceLocator.getMap().getController().constructBuildingBegan(_building, false, customInfo);
        // Any exception from the listener is printed and ignored, and the options map is cleared
        // either way.
        if(_buildingOptions != null && _buildingOptions.containsKey("listener")){
            try {
                ((ModeListener) _buildingOptions.get("listener")).yes();
            } catch (Exception e) {
                e.printStackTrace();
            }
            _buildingOptions = null;
        }

		_building.update();

		// Recorded only after the tutorial, so the tutorial's forced turn at step 3 is not carried
		// over to later buildings.
		_lastRotated = _building.isSwitched() && TutorialController.sharedController().isOver();
		
		HashMap <String, Object> data = new HashMap <String, Object> (3);
		data.put("state", 2);
		data.put("placed", true);
		data.put("building", _building);
		NotificationCenter.defaultCenter().postNotification("NotifyPlaceBuilding", null, data);

        if(map.buildingsVisible())
            _building.hideCells();
        else {
            _building.hideCells();
            _building.showCells();
            _building.setVisible(false);
        }

        // The construct animation bounces for buildings, monuments and plants whose regionType
        // lacks the bit with value 4.
        boolean bounce = (_building.isBuilding() || _building.isMonument() || _building.isPlant()) && (_building.regionType() & 4) == 0;
        _building.animationConstructApply(0, bounce);

        if(_building.name().equals("world_wonder") && _buildingOptions != null && (_buildingOptions.get("buildOptions") != null && _buildingOptions.get("buildOptions").equals(OPTION_INSTANT_WORLD_WONDER)))
        {
            ((WorldWonderBuilding)_building).instantWonderBuild();
        }

        _building.addShine();
        _building = null;
        map.clearAvailableCells();
    }

    public void skipTutorialStepBuildRoad()
    {
        TutorialController.sharedController().nextStep();
    }

    /**
     * The title string is formatted with 2. The close button queues the skip on the OpenGL view's
     * event queue, so the tutorial advances on the rendering thread rather than on the UI thread
     * that handled the click.
     */
    public void showSkipTutorialStepBuildRoadDialog()
    {
        AlertLayer.showAlert(String.format(CCDirector.sharedDirector().getActivity().getString(R.string.tutorialTitleText), 2),
                CCDirector.sharedDirector().getActivity().getString(R.string.tutorialRoadBuildFailedText),
                CCDirector.sharedDirector().getActivity().getString(R.string.buttonCloseText), new AlertLayer.OnClickListener() {
            @Override
            public void onClick() {
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        skipTutorialStepBuildRoad();
                    }
                });
            }
        });
    }

    /**
     * Drops the uncommitted ghost road and the builder cell. Segments already committed in
     * ccTouchesEnded stay in place.
     */
    private void roadCancel()
	{
        MapService map = ServiceLocator.getMap();
        map.getRoadManager().ghostRoadReject();
        map.getRoadManager().removeRoadBuilderCell();
		_roadBuilderCell = null;			
	}
	
	/**
	 * Restores the plain white tint of the selected building and forgets it.
	 */
	public void selectionEnded()
	{
		if(_building != null)
		{
			_building.spr.setColor(ccColor3B.ccc3(255, 255, 255));
			_building = null;			
		}
	}

    /**
     * Confirms the current mode. Most branches also reset the buy state and return to MODE_NONE.
     * Remove mode destroys the marked objects but stays active, so more objects can be marked
     * afterwards.
     */
    public void yes()
	{
        MapService map = ServiceLocator.getMap();
		switch (_mode) 
		{		
		case MODE_START_PLACE_ROAD:
			ServiceLocator.getGameService().setBuy(0);
			_mode = MODE_NONE;
			break;
		case MODE_PLACE_ROAD:
            map.getRoadManager().ghostRoadApply();
            map.getRoadManager().removeRoadBuilderCell();
			_roadBuilderCell = null;			
			ServiceLocator.getGameService().setBuy(0);
			_mode = MODE_NONE;
			break;
		case MODE_PLACE_BUILDING:
			// The building is placed before the ghost road is applied, so any automatic road to it
			// is built together with it.
			placeBuilding();	
            map.getRoadManager().ghostRoadApply();
			ServiceLocator.getGameService().setBuy(0);
			_mode = MODE_NONE;
			break;
		case MODE_REMOVE_STUFF:
            map.removeAllMarkedObjects();
			break;
		case MODE_SELECT_BUILDING:

			// The selected building is posted before selectionEnded clears _building.
			HashMap <String, Object> data = new HashMap <String, Object> ();
			data.put("placed", true);
			data.put("building", _building);
			NotificationCenter.defaultCenter().postNotification("NotifySelectBuilding", null, data);

			selectionEnded();
			_validator = null;
			
			ServiceLocator.getGameService().setBuy(0);
			_mode = MODE_NONE;
			break;
		case MODE_RELOCATE_BUILDING:
			relocateComplete();
            if(_buildingTravelledToOtherPart)
            {
                ServiceLocator.getGameService().reCalcAllBonuses();
                _buildingTravelledToOtherPart = false;
            }
			ServiceLocator.getGameService().setBuy(0);
			_mode = MODE_NONE;
			break;			
		default:
			break;
		}
	}

    /**
     * Cancels the current mode. After the switch, every mode, including remove mode, has its buy
     * state reset and returns to MODE_NONE.
     */
    public void no()
	{
        MapService map = ServiceLocator.getMap();
		switch (_mode) 
		{	
		case MODE_START_PLACE_ROAD:
			roadCancel();
			break;
		case MODE_PLACE_ROAD:
            roadCancel();
			break;
		case MODE_PLACE_BUILDING:
			cancelBuilding();	
            map.getRoadManager().ghostRoadReject();
			break;
		case MODE_RELOCATE_BUILDING:
			relocateCancel();
            if(_buildingTravelledToOtherPart)
            {
                ServiceLocator.getGameService().reCalcAllBonuses();
                _buildingTravelledToOtherPart = false;
            }
			break;
		case MODE_REMOVE_STUFF:
            map.unmarkAllObjects();
			break;	
		case MODE_SELECT_BUILDING:			
			// selectionEnded runs first, so the posted "building" entry is null here, unlike in
			// yes().
			selectionEnded();
			
			HashMap <String, Object> data = new HashMap <String, Object> ();
			data.put("placed", true);
			data.put("building", _building);
			NotificationCenter.defaultCenter().postNotification("NotifySelectBuilding", null, data);
			
			_validator = null;
			break;
		default:
			break;
		}
		ServiceLocator.getGameService().setBuy(0);
		_mode = MODE_NONE;
	}
	
	/**
	 * Turns the held building only in place or relocate mode and reruns the placement check.
	 * Relocation also rebuilds the available-cell overlay for the new orientation.
	 */
	public void rotate()
	{
		if (_mode==MODE_PLACE_BUILDING || _mode==MODE_RELOCATE_BUILDING)
		{
            MapService map = ServiceLocator.getMap();
			if (_building != null)
			{
				_building.switchOrientation();
				updateBuildingCoord(_building.coord());
                if(_mode != MODE_PLACE_BUILDING)
                    map.makeAvailableCells(_building);
			}
		}
	}

    /**
     * At the start of a road, a single ghost cell is added if the cell can hold road, and all
     * three road coordinates are reset to it. Later, a path from _startCoord to the new cell
     * replaces the previous uncommitted segment; if no path is found, the next start stays at
     * _startCoord. The overall result is posted as 1 or 0 and used to colour the ghost road.
     */
    private void updateRoadBuilderCoord(int x, int y, boolean startOfRoad)
    {
        MapService map = ServiceLocator.getMap();
        _roadBuilderCell.setCoord(x, y);
        boolean ok = map.canPlaceRoadCellAt(x, y);
        map.getRoadManager().ghostRoadRejectLast();

        if (startOfRoad)
        {
            if (ok)
            {
                CellCoord coord = new CellCoord(x, y);
                map.getRoadManager().ghostRoadAddCoord(coord);
            }

            _startCoord.set(x, y);
            _nextStartCoord.set(x, y);
            _lastRoadCoord.set(x, y);
        }
        else
        {
			RoadPath path = null;

			if (ok)
				path = map.buildPathFrom(_startCoord.x, _startCoord.y, x, y);

            if (path != null)
            {
                map.getRoadManager().ghostRoadAddPath(path);
                _nextStartCoord.set(x, y);
            }
            else
            {
                _nextStartCoord.set(_startCoord);
            }
            _lastRoadCoord.set(x, y);

        }

        boolean success = map.getRoadManager().ghostRoadCanBuild();

        int state = success?1:0;
        NotificationCenter.defaultCenter().postNotification("NotifyPlaceRoad", null, state);
        map.getRoadManager().ghostRoadSetColor(state);
    }
	
	/**
	 * Claims the touch by returning true when the current mode uses it. Otherwise it clears
	 * _startTouch and returns false. Hit tests use the unshifted localPoint, while drags use a
	 * point lifted by 50*density so the object stays visible above the finger.
	 */
	@Override
    public boolean ccTouchesBegan(MotionEvent event)
	{
        if (_mode==MODE_NONE)
            return false;

		if (_startTouch)
			return false;

        _startTouch = true;

        CGPoint touchPoint = new CGPoint();

        CCDirector.sharedDirector().convertToGL(event.getX(), event.getY(), touchPoint);

		CGPoint localPoint = convertToNodeSpace(touchPoint);
		touchPoint.y += 50 * density;
		CGPoint dragPoint = convertToNodeSpace(touchPoint);

		touchPoint = dragPoint;
        _startPoint.set(touchPoint);

        switch (_mode)
        {
            case MODE_PLACE_ROAD:
                {
                    Integer makeBuy = 0;
                    NotificationCenter.defaultCenter().postNotification("NotifyPlaceRoad", null, makeBuy);
                    return true;
                }

            case MODE_START_PLACE_ROAD:
                {
                    Integer makeBuy = 0;
                    NotificationCenter.defaultCenter().postNotification("NotifyPlaceRoad", null, makeBuy);
                    return true;
                }

            case MODE_PLACE_BUILDING:
            case MODE_RELOCATE_BUILDING:
                {
                    if(_building != null)
                    {
                        CellCoord coord = _building.coord();
                        // Stores the building's current cell projected to view space;
                        // ccTouchesMoved adds the finger's movement to it.
                        IsoProjector.worldToView(CGPoint.ccp(coord.x, coord.y), _startBuildingPoint);
                        return true;
                    }
                }
                break;

            // A tap on a destroyable object marks it, and the posted value is 1 while anything is
            // marked. A tap on any other building or object is still claimed, but it changes
            // nothing.
            case MODE_REMOVE_STUFF:
                {
                    MapService map = ServiceLocator.getMap();
                    MapObject item = map.hitTestDestroy(localPoint);
                    Building building = map.hitTestBuilding(localPoint);
                    if(item != null && item.canDestroy())
                    {
                        SoundSystem.playSound(R.raw.mouse_click);
                        map.markObject(item);
                        int markedInt = (map.markedCount() > 0) ? 1 : 0;
                        NotificationCenter.defaultCenter().postNotification("NotifyPlaceRoad", null, markedInt);
                        return true;
                    }
                    else if(building != null || item != null)
                    {
                        return true;
                    }
                }
                break;

            // A building that passes the validator is tinted yellow, and any earlier selection is
            // cleared first.
            case MODE_SELECT_BUILDING:
                {
                    Building building = ServiceLocator.getMap().hitTestBuilding(localPoint);
                    if(building != null && (_validator == null || _validator.canSelect(building)))
                    {
                        ccColor3B color = ccColor3B.ccc3(250, 225, 0);
                        selectionEnded();
                        _building = building;

                        _building.spr.setColor(color);
                        NotificationCenter.defaultCenter().postNotification("NotifySelectBuilding", null, null);
                        return true;
                    }
                }
                break;

        }

        _startTouch = false;

        return false;
    }

    /**
     * In start-of-road mode, lifting the finger on a cell that can hold road commits that ghost
     * cell and moves on to MODE_PLACE_ROAD. In road mode, the last segment is committed and the
     * next segment starts where it ended.
     */
    @Override
    public boolean ccTouchesEnded(MotionEvent event)
    {
        _autoScroll = false;

        MapService map = ServiceLocator.getMap();
        switch (_mode)
        {
            case MODE_START_PLACE_ROAD:
                if(map.canPlaceRoadCellAt(_lastRoadCoord.x, _lastRoadCoord.y))
                {
                    _mode = MODE_PLACE_ROAD;
                    map.getRoadManager().ghostRoadApplyLast();
                }
                break;

            case MODE_PLACE_ROAD:
                map.getRoadManager().ghostRoadApplyLast();
                _startCoord.set(_nextStartCoord);
                break;

            default:
                break;
        }

        _startTouch = false;

        return true;
    }

    @Override
    public boolean ccTouchesCancelled(MotionEvent event)
    {
        return ccTouchesEnded(event);
    }

    /**
     * Works on the raw screen point rather than layer space. For example, at density 1 on an
     * 800-wide screen, x=30 sets dir.x to 1 and x=780 sets it to -1. A corner gives a diagonal,
     * which is normalised to about 0.707 per axis.
     */
    private void checkForAutoscroll(CGPoint localPoint)
    {
        int margin = (int)(50 * density);
        CGSize size = CCDirector.sharedDirector().winSize();

        float width = size.width;
        float height = size.height;

        float x = localPoint.x;
        float y = localPoint.y;

        CGPoint dir = CGPoint.zero();
        if(x < margin)
            dir.x = 1;
        else if(x > width - margin)
            dir.x = -1;

        if(y < margin)
            dir.y = 1;
        else if(y > height - margin)
            dir.y = -1;

        if(dir.x == 0 && dir.y == 0)
        {
            _autoScroll = false;
        }
        else
        {
            _autoScroll = true;
            _autoScrollDir = CGPoint.ccpNormalize(dir);
        }
    }

    /**
     * Ignores drags during the tutorial. For roads, the cell under the lifted touch is used
     * directly. For buildings, the finger's movement since touch start is added to the building's
     * starting view point, so the building keeps its offset from the finger instead of jumping
     * under it.
     */
    @Override
    public boolean ccTouchesMoved(MotionEvent event)
    {
        if(!TutorialController.sharedController().isOver())
            return false;
            
        if(!_startTouch)
            return true;

        CGPoint localTouch = CGPoint.zero();
        CCDirector.sharedDirector().convertToGL(event.getX(), event.getY(), localTouch);

        checkForAutoscroll(localTouch);

        CGPoint touchPoint = new CGPoint();

        CCDirector.sharedDirector().convertToGL(event.getX(), event.getY(), touchPoint);

        touchPoint.y += 50 * density;
        convertToNodeSpace(touchPoint.x, touchPoint.y, touchPoint);

        CGPoint coord = new CGPoint();
        IsoProjector.viewToWorld(touchPoint, coord);
        int x = (int)(coord.x);
        int y = (int)(coord.y);

        switch (_mode)
        {
            case MODE_START_PLACE_ROAD:
                if (_lastRoadCoord.x != x || _lastRoadCoord.y != y)
                    updateRoadBuilderCoord(x, y, true);
                break;

            case MODE_PLACE_ROAD:
                if (_lastRoadCoord.x != x || _lastRoadCoord.y != y)
                    updateRoadBuilderCoord(x, y, false);
                break;

            case MODE_PLACE_BUILDING:
            case MODE_RELOCATE_BUILDING:
                CGPoint diff = CGPoint.ccpSub(touchPoint, _startPoint);

                CGPoint screenPoint = CGPoint.ccpAdd(_startBuildingPoint, diff);

                IsoProjector.viewToWorld(screenPoint, coord);
                x = (int)(coord.x);
                y = (int)(coord.y);

                CellCoord cellCoord = _building.coord();
                // The placement check runs only when the cell actually changes, which avoids
                // reposting notifications for small movements inside one cell.
                if (x != cellCoord.x || y != cellCoord.y)
                    updateBuildingCoord(x, y);
                break;

            default:
                break;
		}

        return true;
	}

    /**
     * Only an unfinished placement or relocation is cancelled. The posted "ActionPlaceCancel"
     * reaches this layer's own observer, whose no() resets the mode to MODE_NONE and rejects the
     * ghost road, before the caller sets the new mode.
     */
    private void resetOldMode()
    {
        switch (_mode)
        {
            case MODE_PLACE_BUILDING:
                cancelBuilding();
                NotificationCenter.defaultCenter().postNotification("ActionPlaceCancel", null, null);
                break;
            case MODE_RELOCATE_BUILDING:
                relocateCancel();
                NotificationCenter.defaultCenter().postNotification("ActionPlaceCancel", null, null);
                break;
        }
    }

	public void activatePlaceRoad()
	{
        resetOldMode();
		_mode = MODE_START_PLACE_ROAD;
		NotificationCenter.defaultCenter().postNotification("NotifyPlaceRoad", null, 0);
	}
	
	/**
	 * Creates the road builder cell at the cell under the screen centre and marks it as the start
	 * of a road, then enters start-of-road mode.
	 */
	public void createNewRoad()
	{
		CGSize size = CCDirector.sharedDirector().winSize();
		CGPoint centerPoint = CGPoint.zero();
		convertToNodeSpace(size.width/2, size.height/2, centerPoint);
		IsoProjector.viewToWorld(centerPoint, centerPoint);
        MapService map = ServiceLocator.getMap();
		_roadBuilderCell = map.getRoadManager().createRoadBuilderCell();

        updateRoadBuilderCoord((int)centerPoint.x, (int)centerPoint.y, true);
        activatePlaceRoad();
	}

    private void activatePlaceBuilding(){
            resetOldMode();
		_mode = MODE_PLACE_BUILDING;
    }

    public void createBuilding(Building building)
	{
        activatePlaceBuilding();
		startBuilding(building);
	}

    public void createBuilding(String buildingName)
	{
        Building building = ServiceLocator.getMap().createBuilding(buildingName);
        activatePlaceBuilding();
		startBuilding(building);
	}

    /**
     * Scrolls the parent, which must be a MapLayer, at 250 units per second scaled by its zoom.
     * For example, delta 0.016 at scale 1 moves 4 units along the direction.
     */
    @Override
    public void update(float delta)
    {
        if(_autoScroll)
        {
            float speed = (delta*250)*parent_.getScale();
            CGPoint scrollP = CGPoint.ccpMult(_autoScrollDir, speed);
            ((MapLayer) parent_).scrollBy(scrollP);
        }
    }

	/**
	 * The posted state reflects marks left over from an earlier removal session, so the confirm
	 * control is enabled when any marks remain.
	 */
	private void onRemoveStuff()
	{ 
		resetOldMode();
		_mode = MODE_REMOVE_STUFF;

        MapService map = ServiceLocator.getMap();
        int markCount = map.markedCount();
        int state = markCount > 0 ? 1 : 0;
		MainScene.instance().getMyTestPanel().setHintText(Game.getStringById("destroyHint"));
		NotificationCenter.defaultCenter().postNotification("NotifyPlaceRoad", null, state);
	}
    /**
     * A validator is taken only when one is supplied. Otherwise _validator keeps its current
     * value, which yes() and no() reset to null.
     */
    private void onSelectBuilding(Object data)
	{ 
		resetOldMode();
        if (data != null && data instanceof SelectBuildingValidator)
            _validator = (SelectBuildingValidator) data;
        
        _mode = MODE_SELECT_BUILDING;
	}
	
	private void onPlaceRoad()
	{                
        MainScene.instance().getMyTestPanel().setHintText(Game.getStringById("placeRoadHint"));
		createNewRoad();
	}
	
	/**
	 * A null building is ignored. The shine is removed only after relocateStart has put the
	 * building into hover mode.
	 */
	private void onRelocateBuilding(Building building)
	{
		if(building ==  null)
			return;
		resetOldMode();
		_mode = MODE_RELOCATE_BUILDING;
		relocateStart(building);	
		building.removeShine();
	}

    /**
     * A building name is created through the map service, while a ready Building is used directly;
     * data of any other type is ignored.
     */
    private void onPlaceBuilding(Object data)
	{
		if(data instanceof String)
			createBuilding((String)data);
        else if(data instanceof Building)
            createBuilding((Building)data);
	}

    /**
     * Turns the held building's entry offsets into absolute cells and asks the path finder for a
     * road path to one of them. When a path is found, it is added to the ghost road. The return
     * value and the colour depend on whether the whole ghost road can be built, not only on
     * whether this path was found.
     */
    public boolean tryBuildRoadToBuilding2(Building building) {
        MapService map = ServiceLocator.getMap();
        PathFinder pf = map.getPathFinder();
        ArrayList<CellCoord> coordsOfRoad = new ArrayList<CellCoord>();
        for(CellCoord c : _building.entries()) {
            coordsOfRoad.add(new CellCoord(_building.coord().x + c.x, _building.coord().y + c.y));
        }
        RoadPath path = pf.findPathToRoadFrom(coordsOfRoad, building.coord().x, building.coord().y, building.size());
        if (path!=null) {
            int ind = -1;
            CellCoord lastPoint = path.getCoords().get(path.getCoords().size()-1);
            // the entry the path ends at decides whether the building gets turned
            for(CellCoord c : coordsOfRoad) {
                ind++;
                if (c.x==lastPoint.x && c.y==lastPoint.y)
                    break;
            }
            // A match at the third entry or later (index above 1) turns the building. If no entry
            // matches, ind ends at the last index.
            if (ind>1)
                _building.switchOrientation();
            map.getRoadManager().ghostRoadAddPath(path);
        }

        int ghostRoadCanBuild = map.getRoadManager().ghostRoadCanBuild() ? 1 : 0;
        map.getRoadManager().ghostRoadSetColor( ghostRoadCanBuild);

        return ghostRoadCanBuild != 0;
    }

    /**
     * Stored under "listener" in the build options; placeBuilding calls yes() once construction
     * has begun.
     */
    public interface ModeListener{
        void yes();
        void no();
    }

    /**
     * Returns whether a building that was hit may be selected in selection mode.
     */
    public interface SelectBuildingValidator{
        boolean canSelect(Building building);
    }

    /**
     * Sets the mode directly, without resetOldMode or any of the setup the activate methods
     * perform.
     */
    public void setMode(int mode){
        _mode = mode;
    }
}
