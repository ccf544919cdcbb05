/*
 * Runs the interactive modes for laying roads, placing new buildings, moving placed ones,
 * destroying objects and picking a building on the island map. Event bus listeners registered in
 * the constructor set the integer mode and the pending building. The touch handlers a, b, c and d
 * then move that building or extend the road preview held by the MapController's path finder.
 * finishPlacing commits the work and cancelAction rolls it back, and both return the mode to None,
 * except that finishing in Destroy mode keeps that mode. The handlers share pendingBuilding,
 * buildingOffset, roadStart, roadEnd, lastTile and touchBusy, so a mode has to be started before
 * touches can act on it.
 */
package com.garsanex.android.island;

import android.view.MotionEvent;

import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.common.PlacingHelper;
import com.garsanex.android.island.building.TotemAreas;
import com.garsanex.android.island.building.WonderBadge;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.building2.IslandMap;
import com.garsanex.android.island.dialogs.WarehouseDialog;
import com.garsanex.android.island.services.GameController;
import com.garsanex.android.island.services.MapController;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.a.f;
import org.cocos2d.h.c;
import org.cocos2d.m.d;
import org.cocos2d.m.i;

public class PlacementController extends org.cocos2d.f.b implements f
{
	/**
	 * Callback that confirmPlacement runs after a building is placed, when placeOptions holds one
	 * under "listener". Any exception it throws is printed and swallowed.
	 */
	public static interface CompletionListener
	{
		void onComplete();
	}
	
	/**
	 * Predicate passed with ActionSelectBuilding. In select mode only buildings it accepts can be
	 * picked, and a null filter accepts every building.
	 */
	public interface BuildingFilter
	{
		boolean accepts(Building building);
	}

	// singleton object
	private static PlacementController instance = null;
	/**
	 * Options map taken from the sender of ActionPlaceBuilding. confirmPlacement reads
	 * "customInfo", "buildOptions" and "listener" from it, and sets it to null after a certificate
	 * build or after the listener has run.
	 */
	private HashMap<String, Object> placeOptions;
	
	/**
	 * Set when updatePlacement finds the building on a blocked tile. Finishing or cancelling a
	 * relocation then rebuilds roads and clears it.
	 */
	public boolean roadChanged = false;

	/**
	 * Marks a gesture in progress. a(MotionEvent) sets it when it takes a touch, b(MotionEvent)
	 * and touches that are not taken clear it, and d(MotionEvent) only drags while it is set.
	 */
	boolean touchBusy = false;
	
	/**
	 * Road endpoints in tile coordinates. roadStart anchors the current segment and moves to
	 * roadEnd each time a dragged segment is committed.
	 */
	ShortPoint roadStart = new ShortPoint();
	ShortPoint roadEnd = new ShortPoint();

	/**
	 * Building being placed, relocated or highlighted for selection, or null when there is none.
	 */
	Building pendingBuilding;
	/**
	 * Level index at the start of a relocation. cancelRelocate compares it with the current level
	 * to choose between restoring the building on the map and writing it back into that level's
	 * saved data.
	 */
	int startLevel;

	/**
	 * Cursor object taken from the path finder, moved to each tile as a road is laid.
	 */
	IslandObject roadPlacer;
    /**
     * Set by updateScrollDirection while a drag is near a screen edge. a(float) moves the parent
     * layer along scrollVelocity while it is true.
     */
    boolean scrolling;
    d scrollVelocity;
    /**
     * Rotation at the start of a relocation. cancelRelocate rotates the building once more if its
     * rotation differs from this value.
     */
    boolean startRotated;
    /**
     * Each action name gets one listener, and all of them are kept in actions so onExit can remove
     * them and onEnter can add them again.
     */
    public PlacementController()
    {
        // The reference that getInstance returns is replaced each time an instance is constructed.
        instance = this;

        mode = Mode.None;
		e(true);
		scheduleUpdate();
		EventBus eventBus = EventBus.getInstance();

        // Eleven slots, one per action name below. onExit removes exactly indices 0 to 10.
        actions = new EventListener[11];

		actions[0] = (new EventListener("ActionPlaceRoad") {
			@Override
			public void onEvent(Object sender, Object param) {
                PlacingHelper.setEnabled(true);
				PlacingHelper.disableNotifications();
				startRoadHint();
			}
		});

		eventBus.addListener(actions[0]);
		
		actions[1] = (new EventListener("ActionPlaceBuilding") {
			@Override
			public void onEvent(Object sender, Object param) {
				PlacingHelper.setEnabled(true);
				PlacingHelper.disableNotifications();
				// The options map comes from the sender, not the param. Any other sender clears
				// options left from an earlier placement.
				if (sender != null && sender instanceof HashMap<?,?>)
					placeOptions = (HashMap<String,Object>) sender;
				else
					placeOptions = null;
				placeFromObject(param);
				// Gift placements started by a type name keep that name so ActionPlaceOk can
				// report the gift as placed.
				if (pendingBuilding.isGift() && param != null && param instanceof String)
					pendingBuildingType = (String) param;
				
			}
		});
		eventBus.addListener(actions[1]);
		
		actions[2] = (new EventListener("ActionRelocateBuilding") {
			@Override
			public void onEvent(Object sender, Object param) {
				PlacingHelper.setEnabled(true);
				PlacingHelper.disableNotifications();
				relocateBuilding((Building) param);
			}
		});
		
		eventBus.addListener(actions[2]);
		
		actions[3] = (new EventListener("ActionPlaceOk") {
			@Override
			public void onEvent(Object sender, Object param) {
				finishPlacing();
				// The name is reported once and then cleared, so a later confirm does not report
				// it again.
				if(pendingBuildingType != null && !pendingBuildingType.equals("")){
					ServiceLocator.getSocialService().getGifts().onGiftPlaced(pendingBuildingType);
					pendingBuildingType = null;
				}
				PlacingHelper.setEnabled(false);
				PlacingHelper.enableNotifications();
			}
		});
		eventBus.addListener(actions[3]);
		
		actions[4] = (new EventListener("ActionPlaceCancel") {
			@Override
			public void onEvent(Object sender, Object param) {
				// Cancelling drops the gift name, so no later confirm reports a gift that was
				// never placed.
				pendingBuildingType = null;
				cancelAction();
				PlacingHelper.setEnabled(false);
				PlacingHelper.enableNotifications();
			}
		});
		
		eventBus.addListener(actions[4]);
		
		actions[5] = (new EventListener("ActionPlaceRotate") {
			@Override
			public void onEvent(Object sender, Object param) {
				rotatePlacing();
			}
		});
		eventBus.addListener(actions[5]);
		
		actions[6] = (new EventListener("ActionRemoveStuff") {
			@Override
			public void onEvent(Object sender, Object param) {
				startDestroy();
			}
		});
		eventBus.addListener(actions[6]);
		
		actions[7] = (new EventListener("ActionNewGame") {
			@Override
			public void onEvent(Object sender, Object param) {
				sessionCount = 0;
			}
		});
		eventBus.addListener(actions[7]);
		
		actions[8] = (new EventListener("ActionSelectBuilding") {
			@Override
			public void onEvent(Object sender, Object param) {
				selectBuilding(param);
			}
		});
		
		eventBus.addListener(actions[8]);
		
		actions[9] = (new EventListener("NotifyMapSwitched") {
			@Override
			public void onEvent(Object sender, Object param) {
				// The param is cast to IslandMap inside applyProperties.
				applyProperties(param);
			}
		});
		
		eventBus.addListener(actions[9]);
		
		actions[10] = (new EventListener("ActionStoreGiftToWarehouse") {
			@Override
			public void onEvent(Object sender, Object param) {
				// A gift is taken off the map and out of the layer manager and handed back to the
				// gift service. Any other building is stored in the event log if it has free
				// space. Otherwise the warehouse dialog and a capacity warning are shown and the
				// current action is cancelled.
				if (pendingBuilding.isGift()) {
					ServiceLocator.getMapController().clearMap();
					
					ServiceLocator.getMapController().getLayerManager().removeBuilding(pendingBuilding);
					
					pendingBuilding.removeFromMap();
					
					ServiceLocator.getMapController().lockTile(pendingBuilding);
					
					ServiceLocator.getSocialService().getGifts().returnGift(pendingBuilding);
					pendingBuilding = null;
					ServiceLocator.getMapController().updateMap();
				} else {
					if (ServiceLocator.getEventLog().hasFreeSpace()) {
						ServiceLocator.getMapController().clearMap();
						ServiceLocator.getEventLog().store(pendingBuilding);
						pendingBuilding = null;
						ServiceLocator.getMapController().updateMap();
					} else {
						WarehouseDialog.show(0);
						MessageDialog.show(IslandGameController.getLocalizedStringById(R.string.warningTitleText), IslandGameController.getLocalizedStringById(R.string.warehouseCapacityError), IslandGameController.getLocalizedStringById(R.string.buttonOkText), null);
						cancelAction();
					}
				}
				PlacingHelper.setEnabled(false);
				PlacingHelper.enableNotifications();
			}
		});
		
		eventBus.addListener(actions[10]);
	}

	public static PlacementController getInstance() {
		return instance;
	}

	@Override
	public void onExit() {
		// Unregisters every listener so a node that has left the scene gets no events. onEnter
		// registers them again.
		EventBus eventBus = EventBus.getInstance();
		eventBus.removeListener(actions[0]);
		eventBus.removeListener(actions[1]);
		eventBus.removeListener(actions[2]);
		eventBus.removeListener(actions[3]);
		eventBus.removeListener(actions[4]);
		eventBus.removeListener(actions[5]);
		eventBus.removeListener(actions[6]);
		eventBus.removeListener(actions[7]);
		eventBus.removeListener(actions[8]);
		eventBus.removeListener(actions[9]);
		eventBus.removeListener(actions[10]);

		super.onExit();
	}

	@Override
	public void onEnter() {
		// Re-adds the listeners removed in onExit before super.onEnter runs. Null slots are
		// skipped.
		registerActions();
		super.onEnter();
	}

	protected void registerActions() {
		if (actions != null) {
			EventBus eventBus = EventBus.getInstance();
			for (EventListener action : actions) {
				if (action != null)
					eventBus.addListener(action);
			}
		}
	}

	@Override
	protected void g_() {
		org.cocos2d.c.d.b().a(this, 45, true);
	}

    /**
     * Values stored in mode. The switches below handle each one separately.
     */
    public interface Mode
    {
        public final static int None = 0;
        public final static int PlaceRoad = 1;
        public final static int DragRoad = 2;
        public final static int PlaceBuilding = 3;
        public final static int Destroy = 4;
        public final static int RelocateBuilding = 5;
        public final static int SelectBuilding = 6;
    }

    int mode;		// one of the Mode ints
    int sessionCount;
    /**
     * Rotation of the last building confirmed after the tutorial. beginPlacement rotates the next
     * new building to match, unless that building's rotation is locked.
     */
    boolean rotatedOnPlace;

	/**
	 * Type name of a gift being placed. It is set only when the placement was started with a
	 * String param.
	 */
	String pendingBuildingType;
    
    private EventListener[] actions;

    /**
     * The switch is ignored while the game controller reports dirty state. Otherwise the pending
     * building is moved onto the new map.
     */
    private void applyProperties(Object param) {
    	if (param != null && !ServiceLocator.getGameController().isDirty()) {
    		if (pendingBuilding != null) {
    			IslandMap map = (IslandMap) param;
    			pendingBuilding.setMap(map);
    		}
    	}
    }
    
	/**
	 * Moves the pending building to tile (x, y) and asks the map controller for a placement code.
	 * Codes 1 and 2 count as placeable. The result is sent in a NotifyPlaceBuilding event and set
	 * on the building as its placeable state.
	 */
	private void updatePlacement(int x, int y) {
		pendingBuilding.setTilePosition(x, y);

		boolean norotate = pendingBuilding.isRotationLocked();
		MapController mapController = ServiceLocator.getMapController();
		int canPlace = mapController.checkPlacement(pendingBuilding, !norotate);

		// Code 2 with rotation allowed rotates the building and is treated as 1. For example, a
		// free building that checkPlacement returns 2 for is rotated and then coloured as
		// placeable.
		if (norotate == false && canPlace == 2) {
			pendingBuilding.rotate();
			
			if (mode != Mode.PlaceBuilding)
				mapController.selectObject(pendingBuilding);
			
			canPlace = 1;
		}
		
		// The old road preview is cleared before connectRoadTo may set a new selection for this
		// position.
		mapController.getPathFinder().resetPreview();

		if (mode == Mode.PlaceBuilding) {
			// In place mode only, code 3 becomes placeable when a road can be connected to the
			// building.
			if (canPlace == 3 && connectRoadTo(pendingBuilding)) {
				canPlace = 1;
			}
		}

		// Only code 1 gets the first color. A code 2 on a rotation-locked building gets the second
		// color even though its state is still reported as 1.
		i color =
				(canPlace == 1)
						? i.a(127, 255, 127)
						: i.a(255, 127, 127);
		pendingBuilding.sprite.a(color);
		pendingBuilding.refresh();
		pendingBuilding.setPlaceableState(canPlace == 1 || canPlace == 2 ? 1 : 0);

		HashMap<String, Object> data = new HashMap<String, Object>(3);
		data.put("state", (canPlace == 1 || canPlace == 2 ? 1 : 0));
		data.put("norotate", norotate);
		// Gift storage is offered only while relocating, and only if the building allows it.
		data.put("canGiftStore", mode == Mode.RelocateBuilding ? pendingBuilding.canStoreAsGift() : false);
		data.put("building", pendingBuilding);
		EventBus.getInstance().notifyListeners("NotifyPlaceBuilding", null, data);

		// When the new tile lies in a restricted zone, the building is recentred if possible.
		// roadChanged is set even when placeAtCenter returns without moving it.
		if (isBlockedAt(x, y)) {
			placeAtCenter();
			roadChanged = true;
		}
	}

	// true when the building is dragged into the part of a divided map it may not stand on
	public boolean isBlockedAt(int x, int y) {
		// Undivided maps never block. Example: a level 0 building at x=100, y=20 gives x−y=80,
		// which is over 72, so it is blocked if zone 1 is restricted for its grid flags and it is
		// not first-part-only. A level 1 building at x=10, y=90 gives −80, which is under −76, so
		// it is blocked if zone 0 is restricted.
		GameController gameController = ServiceLocator.getGameController();
		if (gameController.isDividedMap()) {
			int level = pendingBuilding.getLevel().getIndex();
			
			if ((level == 0 && x - y > 72 && gameController.isZoneRestricted(1, pendingBuilding.getGridFlags()) && !pendingBuilding.isFirstPartOnly()) ||
					(level == 1 && x - y < -76 && gameController.isZoneRestricted(0, pendingBuilding.getGridFlags()))) {
				return true;
			}
		}
		return false;
	}
	
	private void placeAtCenter() {
		// This does nothing unless auto-centring is enabled. Note that it calls updatePlacement
		// again only when the centre tile is not blocked.
		if (ServiceLocator.getGameController().isAutoCenterEnabled()) {
			// The screen centre is converted to node space and then to tile coordinates, less half
			// the building size. For example, size 3 gives offset 1, so the centre tile (20, 20)
			// places the corner at (19, 19).
			org.cocos2d.m.f s = c.h().i();
			d center = convertToNodeSpace(s.a / 2, s.b / 2);
			d tile = new d();
			tile.a(center);
			IsoUtils.fromIsoCoords(tile, center);
			int offset = pendingBuilding.getSize() / 2;
			if (isBlockedAt((int) center.a - offset, (int) center.b - offset))
				return;
			updatePlacement((int) center.a - offset, (int) center.b - offset);
			// Ending the gesture keeps d(MotionEvent) from dragging the building away from the
			// centre until a new touch starts.
			touchBusy = false;
			scrolling = false;
			pendingBuilding.setPlacing(true);
		}
	}
	
	private void updatePlacementAt(ShortPoint pos) {
		updatePlacement(pos.x, pos.y);
	}

	/**
	 * Starts a relocation. The start level, rotation and tile position are saved so cancelRelocate
	 * can undo the move, the building is selected, and its current spot is evaluated.
	 */
	private void startPlacing(Building cur) {
		pendingBuilding = cur;
		startLevel = pendingBuilding.getLevel().getIndex();
		pendingBuilding.setPlacing(true);
		pendingBuilding.setVisible2(true);
		pendingBuilding.beginMove();
		pendingBuilding.setZOrder(pendingBuilding.getPlacingZOrder());
		startRotated = pendingBuilding.isRotated();
		
		ShortPoint pos = pendingBuilding.getTilePosition();
		buildingOffset.copyFrom(pos);

		MapController mapController = ServiceLocator.getMapController();

		mapController.lockTile(pendingBuilding);
		mapController.selectObject(pendingBuilding);
		updatePlacementAt(pos);
	}

	/**
	 * Undoes a relocation by restoring the saved tile and rotation. On the same level the building
	 * returns to the map with its default z order and visibility. On another level it is removed
	 * from the current map, and its serialized data is appended to the start level's "buildings"
	 * list.
	 */
	private void cancelRelocate() {
		if (pendingBuilding != null) {
			pendingBuilding.restoreTilePosition(buildingOffset);
			if (startRotated != pendingBuilding.isRotated())
				pendingBuilding.rotate();

			MapController mapController = ServiceLocator.getMapController();
			if (startLevel == pendingBuilding.getLevel().getIndex()) {
				mapController.addToMap(pendingBuilding);
				if (mapController.isBuildingsVisible()) {
					pendingBuilding.refresh();
				} else {
					pendingBuilding.hideDetails();
				}
				pendingBuilding.setPlacing(false);
				pendingBuilding.setZOrder(pendingBuilding.getDefaultZOrder());
				pendingBuilding.setVisible2(mapController.isBuildingsVisible());
				pendingBuilding.endMove();
			} else {
				pendingBuilding.refresh();
				pendingBuilding.removeFromMap();
				HashMap<String,Object> data = pendingBuilding.serialize();
				ArrayList<HashMap<String,Object>> buildings = (ArrayList<HashMap<String,Object>>) ServiceLocator.getGameController().getLevelData(startLevel).get("buildings");
				buildings.add(data);
			}

			pendingBuilding = null;
			mapController.updateMap();
			HashMap<String, Object> data = new HashMap<String, Object>(3);
			data.put("state", 2);
			data.put("placed", false);
			data.put("building", pendingBuilding);
			EventBus.getInstance().notifyListeners("NotifyPlaceBuilding", null, data);
		}
	}

	/**
	 * Commits a relocation at the building's current tile. It re-adds the building to the map,
	 * restores its normal z order and visibility, and tells the layer manager it moved from
	 * buildingOffset.
	 */
	private void storeInWarehouse() {
		MapController mapController = ServiceLocator.getMapController();

		// refresh runs in both branches. Only hidden buildings also lose their details.
		mapController.addToMap(pendingBuilding);

		if (mapController.isBuildingsVisible()) {
			pendingBuilding.refresh();
		} else {
			pendingBuilding.refresh();
			pendingBuilding.hideDetails();
		}

		pendingBuilding.setPlacing(false);
		pendingBuilding.setZOrder(pendingBuilding.getDefaultZOrder());
		pendingBuilding.setVisible2(mapController.isBuildingsVisible());

		ServiceLocator.getMapController().getLayerManager().moveBuilding(pendingBuilding, buildingOffset);
		pendingBuilding = null;
		mapController.updateMap();
	}

	/**
	 * Starts placing a new building at the screen centre.
	 */
	private void beginPlacement(Building newb) {
		pendingBuilding = newb;
		pendingBuilding.setPlacing(true);

		// During the tutorial, step 3 always rotates the building. After the tutorial, the last
		// confirmed rotation is copied unless rotation is locked.
		if(!TutorialManager.getInstance().isOver()){
			if(TutorialManager.getInstance().getCurrentStepId() == 3){
				pendingBuilding.rotate();
			}
		} else {
			if (rotatedOnPlace && !pendingBuilding.isRotationLocked())
				pendingBuilding.rotate();
		}

		org.cocos2d.m.f s = c.h().i();
		d center = convertToNodeSpace(s.a / 2, s.b / 2);
		d tile = new d();
		tile.a(center);
		IsoUtils.fromIsoCoords(tile, center);
		int offset = pendingBuilding.getSize() / 2;
		updatePlacement((int) center.a - offset, (int) center.b - offset);

		// Totem areas are also registered with the tile layer's totem controller as soon as
		// placement begins.
		if(newb instanceof TotemAreas){
			final TotemAreas totem_new = (TotemAreas) newb;
			ServiceLocator.getMapController().getTileLayer().getTotemController().addTotem(totem_new);
		}
	}

	/**
	 * Drops an unconfirmed building. Listeners get both a cancel event and a final place event
	 * with state 2 and placed false.
	 */
	private void cancelPlacement() {
		if (pendingBuilding != null) {
			pendingBuilding.refresh();
			pendingBuilding.removeFromMap();
			HashMap<String, Object> data = new HashMap<String, Object>(3);
			data.put("state", 2);
			data.put("placed", false);
			data.put("building", pendingBuilding);
			EventBus.getInstance().notifyListeners("NotifyCancelBuilding", null, data);
			EventBus.getInstance().notifyListeners("NotifyPlaceBuilding", null, data);
			pendingBuilding = null;
			ServiceLocator.getMapController().updateMap();
		}
	}

	private void confirmPlacement() {

		// A first-part-only building is accepted only while the game tick is 0. Otherwise a
		// message is shown, and the building and its road preview are discarded.
		if(pendingBuilding.isFirstPartOnly() && ServiceLocator.getGameController().getTick() != 0){
			MessageDialog.show(
					IslandGameController.getLocalizedString("isFirstPartBuildingOnlyTitle"),
					IslandGameController.getLocalizedString("isFirstPartBuildingOnlyText"),
					IslandGameController.getLocalizedString("buttonOkText"), null);
			cancelPlacement();
			ServiceLocator.getMapController().getPathFinder().discard();
		} else {
			MapController mapController = ServiceLocator.getMapController();

			mapController.placeBuilding(pendingBuilding);

			ServiceLocator.getMapController().getCamera().stopScrolling();

			pendingBuilding.setPlacing(false);
			
			HashMap<String, Object> customInfo = null;
			if (placeOptions != null && placeOptions.containsKey("customInfo"))
				customInfo = (HashMap<String, Object>) placeOptions.get("customInfo");
			
			// Certificate and free builds pass true to addBuilding. Only a certificate build
			// clears placeOptions here, so free-build options stay available to the listener check
			// below.
			if (placeOptions != null && placeOptions.get("buildOptions") != null && (placeOptions.get("buildOptions").equals("building_by_cert") || placeOptions.get("buildOptions").equals("building_for_free"))) {
				ServiceLocator.getMapController().getLayerManager().addBuilding(pendingBuilding, true, customInfo);
				if (placeOptions.get("buildOptions").equals("building_by_cert"))
					placeOptions = null;
			} else
				ServiceLocator.getMapController().getLayerManager().addBuilding(pendingBuilding, false, customInfo);

			if (placeOptions != null && placeOptions.containsKey("listener")) {
				try {
					((CompletionListener) placeOptions.get("listener")).onComplete();
				} catch (Exception e) {
					e.printStackTrace();
				}
				placeOptions = null;
			}
			
			pendingBuilding.onPlaced();
			// The rotation is remembered only after the tutorial, so tutorial-forced rotations do
			// not carry over to the next building.
			rotatedOnPlace = pendingBuilding.isRotated() && TutorialManager.getInstance().isOver();

			HashMap<String, Object> data = new HashMap<String, Object>(3);
			data.put("state", 2);
			data.put("placed", true);
			data.put("building", pendingBuilding);

			EventBus.getInstance().notifyListeners("NotifyPlaceBuilding", null, data);

			if (mapController.isBuildingsVisible()) {
				pendingBuilding.refresh();
			} else {
				pendingBuilding.refresh();
				pendingBuilding.hideDetails();

				pendingBuilding.setVisible2(false);
			}

			// Construction starts at 0, with the animation flag true only if the building has a
			// stage, scaffolding or build animation and bit 4 of its grid flags is clear. Grid
			// flags 5 give 5 & 4 = 4, so the flag is false.
			boolean onTropic = pendingBuilding.hasConstructionStage() || pendingBuilding.hasScaffolding() || pendingBuilding.hasBuildAnimation();
			boolean newConstructionAnimation = (pendingBuilding.getGridFlags() & 4) != 0;
			pendingBuilding.startConstruction(0f, onTropic && !(newConstructionAnimation));

			// The instant-completion cast expects every "world_wonder" building to be a
			// WonderBadge.
			if (pendingBuilding.getType().equals("world_wonder")) {
				if (placeOptions != null && placeOptions.get("buildOptions") != null && placeOptions.get("buildOptions").equals("instant_world_wonder")) {
					((WonderBadge)pendingBuilding).completeInstantly();
				}
			}

			pendingBuilding = null;
			mapController.updateMap();
		}
	}

	/**
	 * Drops the road preview and forgets the cursor. roadStart and roadEnd keep their values until
	 * the next road starts.
	 */
	private void cancelRoad() {
		MapController mapController = ServiceLocator.getMapController();
		mapController.getPathFinder().discard();
		mapController.getPathFinder().reset();
		roadPlacer = null;
	}

	/**
	 * Resets the highlighted building's color to (255, 255, 255) and forgets it.
	 */
	private void clearHighlight() {
		if (pendingBuilding != null) {
			pendingBuilding.sprite.a(i.a(255, 255, 255));
			pendingBuilding = null;
		}
	}

	/**
	 * Commits the current mode. Destroy mode only clears the map and stays active, while every
	 * other active mode returns to None with selection mode 0.
	 */
	public void finishPlacing() {
		MapController mapController = ServiceLocator.getMapController();

		switch (mode) {
			case Mode.None:
				break;

			case Mode.PlaceRoad:
				ServiceLocator.getGameController().setSelectionMode(0);
				mode = Mode.None;
				break;
			
			case Mode.DragRoad:
	            mapController.getPathFinder().apply();
				mapController.getPathFinder().reset();
				roadPlacer = null;
				
				ServiceLocator.getGameController().setSelectionMode(0);
				mode = Mode.None;
				break;

			case Mode.PlaceBuilding:
				// The road preview is applied after the building is placed. When confirmPlacement
				// rejects a first-part-only building, it has already discarded the preview.
				confirmPlacement();
				mapController.getPathFinder().apply();

				ServiceLocator.getGameController().setSelectionMode(0);
				mode = Mode.None;
				break;

			case Mode.Destroy:
				mapController.clearMap();
				break;

			case Mode.RelocateBuilding:
				storeInWarehouse();
				if (roadChanged) {
					ServiceLocator.getGameController().rebuildRoads();
					roadChanged = false;
				}
				
				ServiceLocator.getGameController().setSelectionMode(0);
				mode = Mode.None;
				break;

			case Mode.SelectBuilding:
				// The event is sent before clearHighlight, so listeners receive the chosen
				// building.
				HashMap<String, Object> data = new HashMap<String, Object>();
				data.put("placed", true);
				data.put("building", pendingBuilding);
				EventBus.getInstance().notifyListeners("NotifySelectBuilding", null, data);

				clearHighlight();

				buildingFilter = null;
				ServiceLocator.getGameController().setSelectionMode(0);
				mode = Mode.None;
				break;
                
            default:
                break;
		}
	}

	/**
	 * Rolls back the current mode. Unlike finishPlacing, it always ends in None with selection
	 * mode 0, including after Destroy.
	 */
	public void cancelAction() {
		MapController mapController = ServiceLocator.getMapController();

		switch (mode) {
            case Mode.None:
                break;

            case Mode.PlaceRoad:
            case Mode.DragRoad:
                cancelRoad();
                break;

            case Mode.PlaceBuilding:
                cancelPlacement();
                mapController.getPathFinder().discard();
                break;

            case Mode.Destroy:
                mapController.cancelDestroy();
                break;

            case Mode.RelocateBuilding:
                cancelRelocate();
                if (roadChanged) {
					ServiceLocator.getGameController().rebuildRoads();
					roadChanged = false;
				}
                break;

            case Mode.SelectBuilding: {
                // clearHighlight runs first here, so the event carries a null building.
                clearHighlight();

                HashMap<String,Object> data = new HashMap<String,Object>();
                data.put("placed", true);
                data.put("building", pendingBuilding);
                EventBus.getInstance().notifyListeners("NotifySelectBuilding", null, data);

                buildingFilter = null;
                break; }
                
            default:
                break;
		}

		ServiceLocator.getGameController().setSelectionMode(0);
		mode = Mode.None;
	}

	/**
	 * Rotation applies only while placing or relocating. The spot is re-evaluated with the new
	 * footprint.
	 */
	public void rotatePlacing() {
		switch (mode) {
            case Mode.Destroy:
                break;

            case Mode.PlaceBuilding:
            case Mode.RelocateBuilding:
                if (pendingBuilding != null) {
                    pendingBuilding.rotate();
                    updatePlacementAt(pendingBuilding.getTilePosition());
					
					// A relocated building is selected again so the selection matches its rotated
					// footprint.
					if (mode != Mode.PlaceBuilding)
						ServiceLocator.getMapController().selectObject(pendingBuilding);
                }
                break;
            
            default:
                break;
		}
	}

	/**
	 * With first true, a new road starts at (x, y), and the tile is added as a point only if it is
	 * in bounds. Otherwise a road is searched from roadStart to (x, y). With no route or an
	 * out-of-bounds tile, roadEnd falls back to roadStart. lastTile always becomes (x, y), so
	 * drags call this only when the tile changes.
	 */
	private void placeRoadTile(int x, int y, boolean first) {
		MapController mapController = ServiceLocator.getMapController();
        roadPlacer.setTilePosition(x, y);

		boolean inBounds = mapController.isInBounds(x, y);
		mapController.getPathFinder().resetPreview();

		if (first) {
			if (inBounds) {
				ShortPoint pos = new ShortPoint(x, y);
				mapController.getPathFinder().addPoint(pos);
			}

			roadStart.set(x, y);
			roadEnd.set(x, y);
			lastTile.set(x, y);
		} else {
			TileSelection selection = null;

			if (inBounds)
				selection = mapController.findRoad(roadStart.x, roadStart.y, x, y);
			
			if (selection != null) {
				mapController.getPathFinder().setSelection(selection);
				roadEnd.set(x, y);
			} else {
				roadEnd.copyFrom(roadStart);
			}
			
			lastTile.set(x, y);
		}

		// The preview's validity is both broadcast as 1 or 0 and set as the preview state.
		boolean canPlace = mapController.getPathFinder().isValid();
		EventBus.getInstance().notifyListeners("NotifyPlaceRoad", null, canPlace ? 1 : 0); 
        mapController.getPathFinder().setState(canPlace ? 1 : 0);
	}
	/**
	 * Scales the 50-pixel touch offset and the edge margin. For example, density 2 gives 100.
	 */
	private float density = c.h().b().getResources().getDisplayMetrics().density;

	@Override
	public boolean a(MotionEvent event) {
		boolean result = false;

        if (mode == Mode.None)
            return result;

		if (!touchBusy) {
			touchBusy = true;
			result = true;
		} 

		if (result) {
			d screen = new d();
			c.h().a(event.getX(), event.getY(), screen);

			d local = convertToNodeSpace(screen);
			// Dragging works from a point offset from the finger rather than the point directly
			// under it.
			screen.b += 50 * density;
			d world = convertToNodeSpace(screen);
			worldTouch.a(world);

			switch (mode) {
                case Mode.Destroy: {
                    MapController mapController = ServiceLocator.getMapController();
                    IslandObject blocker = mapController.getObjectAt(local);
                    Building building = mapController.getBuildingAt(local);
                    
                    // Only destroyable objects are removed. The broadcast value tells listeners
                    // whether any blockade remains.
                    if (blocker != null && blocker.isDestroyable()) {
                        SoundManager.playEffect(R.raw.mouse_click);
                        mapController.destroyObject(blocker);

                        boolean isThereBlockade = mapController.getBlockadeCount() > 0;
                        EventBus.getInstance().notifyListeners("NotifyPlaceRoad", null, isThereBlockade ? 1 : 0); 
                        return true;
                    }
                    
                    // Touching a building or an object that cannot be destroyed consumes the touch
                    // without doing anything.
                    if (building != null || blocker != null)
                    	return true;

                    result = false;
                    break;
                }

                case Mode.PlaceRoad:
                    EventBus.getInstance().notifyListeners("NotifyPlaceRoad", null, 0); 
                    return true;

                case Mode.DragRoad:
                    EventBus.getInstance().notifyListeners("NotifyPlaceRoad", null, 0); 
                    return true;

                case Mode.PlaceBuilding:
                case Mode.RelocateBuilding:
                    if (pendingBuilding != null) {

                        // The building's isometric position is stored in screenTarget.
                        // d(MotionEvent) adds the finger's movement to it.
                        ShortPoint pos = pendingBuilding.getTilePosition();
                        d target = d.c(pos.x, pos.y);
                        IsoUtils.toIsoWithOffset(target, screenTarget);
                        return true;
                    }
                    break;
                
                case Mode.SelectBuilding: {
                    Building building = ServiceLocator.getMapController().getBuildingAt(local);
                    
                    // A building that passes the filter replaces any earlier highlight.
                    if (building != null && (buildingFilter == null || buildingFilter.accepts(building))) {
                        i color = i.a(250, 225, 0);
                        clearHighlight();
                        pendingBuilding = building;
                        pendingBuilding.sprite.a(color);
                        EventBus.getInstance().notifyListeners("NotifySelectBuilding", null, null); 
                        return true;
                    } else {
                        result = false;
                        break;
                    }
                }
                    
                default:
                    break;
			}

			// Touches that nothing handled free the gesture so the next touch can start.
			touchBusy = false ;
			result = false;
		}

		return result;
	}

	@Override
	public boolean b(MotionEvent event) {
		scrolling = false;
		boolean result = true;
		MapController mapController = ServiceLocator.getMapController();

		switch (mode) {
            case Mode.PlaceRoad:
            	if(mapController.isInBounds(lastTile.x, lastTile.y)){
            		mode = Mode.DragRoad;
            		mapController.getPathFinder().commit();
            	}
                break;
            case Mode.DragRoad:
            	mapController.getPathFinder().commit();
            	roadStart.copyFrom(roadEnd);
                break;
		}

		touchBusy = false;
		return result;
	}

	@Override
	public boolean c(MotionEvent motionEvent) {
		return b(motionEvent);
	}

	/**
	 * The margin is 50 × density. With density 1.5 the margin is 75, so a touch at x=30 sets out.a
	 * to 1, and a touch within 75 of the right edge sets it to −1. A touch outside every margin
	 * stops scrolling.
	 */
	private void updateScrollDirection(d touch) {
        int m = (int) (50 * density);
        org.cocos2d.m.f size = c.h().i();
        d out = d.b();

        if (touch.a < m)
        	out.a = 1;
        else if (touch.a > size.a - m)
        	out.a = -1;

        if (touch.b < m)
        	out.b = 1;
        else if (touch.b > size.b - m)
        	out.b = -1;

        if (out.a == 0 && out.b == 0) {
            scrolling = false;
        } else {
            scrolling = true;
            scrollVelocity = d.e(out);
        }
    }

	/**
	 * worldTouch is the offset node-space point where the drag began. screenTarget is the
	 * building's isometric position at that moment.
	 */
	d worldTouch = new d();
	d screenTarget = new d();

	ShortPoint lastTile = new ShortPoint();

	/**
	 * Tile position at the start of a relocation. It is used to restore the building on cancel and
	 * as its old position when the move is committed.
	 */
	ShortPoint buildingOffset = new ShortPoint();

	@Override
	public boolean d(MotionEvent event) {
		boolean result = false;

        if (TutorialManager.getInstance().isOver()) {
			if (!touchBusy) {
				result = true;
			} else {
				d screen = d.b();
				c.h().a(event.getX(), event.getY(), screen);

				updateScrollDirection(screen);

				d p0 = new d();
				c.h().a(event.getX(), event.getY(), p0);
				p0.b += 50 * density;

				convertToNodeSpace(p0.a, p0.b, p0);
				d tile = new d();
				IsoUtils.fromIsoCoords(p0, tile);

				int tx = (int) tile.a;
				int ty = (int) tile.b;

				switch (mode) {
					case Mode.None:
						break;

					case Mode.DragRoad:
						if(lastTile.x != tx || lastTile.y != ty){
							placeRoadTile(tx, ty, false);
						}
						break;

					case Mode.PlaceRoad:
						if(lastTile.x != tx || lastTile.y != ty){
							placeRoadTile(tx, ty, true);
						}
						break;

					case Mode.PlaceBuilding:
					case Mode.RelocateBuilding:
						// The building follows the finger's movement since the touch began, added
						// to its start position, so it does not jump under the finger.
						d screenDelta = d.c(p0, worldTouch);

						d iso = d.b(screenTarget, screenDelta);

						IsoUtils.fromIsoCoords(iso, tile);

						int newx = (int) tile.a;
						int newy = (int) tile.b;

						ShortPoint pos = pendingBuilding.getTilePosition();
						if (newx != pos.x || newy != pos.y) {
							updatePlacement(newx, newy);
						}
						break;

					default:
						break;
				}

				result = true;
			}
		}

        return result;
    }

	/**
	 * Only placement and relocation are rolled back here, and each broadcasts ActionPlaceCancel,
	 * one of the actions this class listens to. Callers assign their new mode after this returns.
	 */
	private void cancelCurrentMode() {
	    switch (mode) {
		    case Mode.PlaceBuilding:
		        cancelPlacement();
		        EventBus.getInstance().notifyListeners("ActionPlaceCancel", null, null);
		        break;

		    case Mode.RelocateBuilding:
		        cancelRelocate();
		        EventBus.getInstance().notifyListeners("ActionPlaceCancel", null, null);
		        break;

		    case Mode.None:
		    case Mode.PlaceRoad:
		    case Mode.DragRoad:
		    case Mode.Destroy:
		    case Mode.SelectBuilding:
		    default:
		        break;
        }
    }


	public void startRoadMode() {
		cancelCurrentMode();
		mode = Mode.PlaceRoad;
		EventBus.getInstance().notifyListeners("NotifyPlaceRoad", null, 0); 
	}

	/**
	 * The first road tile is set at the screen centre before startRoadMode switches the mode.
	 */
	public void startRoad() {
		org.cocos2d.m.f s = c.h().i();
		d center = d.b();
		convertToNodeSpace(s.a / 2, s.b / 2, center);
		IsoUtils.fromIsoCoords(center, center);

		MapController mapController = ServiceLocator.getMapController();
		roadPlacer = mapController.getPathFinder().getCursor();
		placeRoadTile((int) center.a, (int) center.b, true);

		startRoadMode();
	}

	private void beginPlaceMode() {
		cancelCurrentMode();
		mode = Mode.PlaceBuilding;
	}

	/**
	 * beginPlaceMode cancels any earlier placement before the new building becomes pending.
	 */
	public void startPlacingBuilding(Building newb) {
		beginPlaceMode();
		beginPlacement(newb);
	}

	public void startPlacingBuildingByName(String type) {
		Building newb = ServiceLocator.getMapController().createBuilding(type);
		beginPlaceMode();
		beginPlacement(newb);
	}
	
	@Override
	public void a(float dt)
	{
        if (scrolling) {
            float speed = 250 * parent_.getScale();
            d delta = d.a(scrollVelocity, speed * dt);
			((ZoomableMapLayer) parent_).moveBy(delta);
        }
	}

	private void startDestroy()
	{
		cancelCurrentMode();
		mode = Mode.Destroy;
        // The broadcast value tells listeners whether any blockade is left to remove.
        boolean isThereBlockade = ServiceLocator.getMapController().getBlockadeCount() > 0;
		IslandScene.getInstance().getCameraController().showHint(IslandGameController.getLocalizedString("destroyHint"));
        EventBus.getInstance().notifyListeners("NotifyPlaceRoad", null, isThereBlockade ? 1 : 0); 
	}

	private void selectBuilding(Object argument) {
		cancelCurrentMode();
		// An argument that is not a BuildingFilter leaves buildingFilter as it was. finishPlacing
		// and cancelAction set it to null.
		if (argument != null && argument instanceof BuildingFilter)
			buildingFilter = (BuildingFilter) argument;
		mode = Mode.SelectBuilding;
	}
	
	private BuildingFilter buildingFilter;
	
	private void startRoadHint() {
		IslandScene.getInstance().getCameraController().showHint(IslandGameController.getLocalizedString("placeRoadHint"));
		startRoad();
	}

	/**
	 * A null building is ignored, and the current mode is left running.
	 */
	private void relocateBuilding(Building building) {
		if (building != null) {
			cancelCurrentMode();
			mode = Mode.RelocateBuilding;
			startPlacing(building);
		}
	}

	/**
	 * A name creates a new building, and a Building is placed as given. Any other param leaves the
	 * placement state unchanged.
	 */
	private void placeFromObject(Object param)
	{
		if (param instanceof String)
			startPlacingBuildingByName((String) param);
		else if (param instanceof Building) 
			startPlacingBuilding((Building) param);
	}
	
	public int getMode() { return mode; }
	public Building getPendingBuilding() { return pendingBuilding; }
	
	/**
	 * Entrance tiles come from pendingBuilding's position plus its entrance offsets, and a path is
	 * searched from them to the target's area. If the path ends at the third entrance point or a
	 * later one, the building is rotated. For example, with four entrances and an end at index 2,
	 * it rotates.
	 */
	public boolean connectRoadTo(Building target) {
		MapController mapController = ServiceLocator.getMapController();
		// The search uses the renderer's path finder, while the selection and its validity go to
		// the map's path finder preview.
		PathFinder pathFinder = mapController.getRenderer();

		ArrayList<ShortPoint> tiles = new ArrayList<ShortPoint>();

		for (ShortPoint off : pendingBuilding.getEntrancePoints()) {
			int x = pendingBuilding.getTilePosition().x + off.x;
			int y = pendingBuilding.getTilePosition().y + off.y;
            tiles.add(new ShortPoint(x, y));
        }
		
		TileSelection selection = pathFinder.findPathFromSources(tiles, target.getTilePosition().x, target.getTilePosition().y, target.getSize());
		
		if (selection != null) {
			ShortPoint end = selection.getTiles().get(selection.getTiles().size() - 1);
			
			int index = -1;
			for (ShortPoint pp : tiles) {
				index++;
				if (pp.x == end.x && pp.y == end.y)
					break;
			}
			if (index > 1) {
				pendingBuilding.rotate();
			}
			mapController.getPathFinder().setSelection(selection);
		}

		boolean canPlace = mapController.getPathFinder().isValid();
		mapController.getPathFinder().setState(canPlace ? 1 : 0);
		
		return canPlace;
	}

	/**
	 * Sets the mode directly, with none of the cleanup done by the start, finish and cancel
	 * methods.
	 */
	public void setMode(int newMode) {
		mode = newMode;
	}
}
