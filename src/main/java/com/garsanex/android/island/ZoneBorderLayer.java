/*
 * Draws region border decorations as sprites batched in one sprite sheet: horizontal and vertical
 * fence pieces along ground borders, buoys along water borders, and jittered marker buoys at the
 * water-border ends. The images and the spacing rules depend on the current map index. drawBorder
 * chooses what to draw from guest mode and from which maps and water regions are active. It clears
 * the sheet first, so each redraw replaces the last one. Redraws are triggered by the
 * region-unlocked notification or by the static updateStatic.
 */
package com.garsanex.android.island;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.buildings.BridgeBuilding;
import com.garsanex.android.island.buildings.PharosBuilding;
import com.garsanex.android.island.map.BorderInfo;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.cocos2d.layers.CCLayer;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.nodes.CCSpriteSheet;
import org.cocos2d.types.CGPoint;

public class ZoneBorderLayer extends CCLayer
{
	/**
	 * Object types are resolved to image names in nameForObject; types 4 to 6 are used only when
	 * the current map index is 1.
	 */
	private static final int	OBJ_BUOY				= 0;
	private static final int	OBJ_MARKER				= 1;
	private static final int 	OBJ_FENCE_VER			= 2;
	private static final int 	OBJ_FENCE_HOR			= 3;
	private static final int 	OBJ_BORDER_VER_MAP2		= 4;
	private static final int 	OBJ_BORDER_HOR_MAP2		= 5;
	private static final int 	OBJ_BORDER_BUOY_MAP2	= 6;
	
	private CCSpriteSheet		_sheet;
	
	/**
	 * Holds the most recently constructed layer; updateStatic dereferences it, so a layer must
	 * have been constructed before that call.
	 */
	static ZoneBorderLayer instance;
	
	public static void updateStatic()
	{
		instance.drawBorder();	
	}
	
	/**
	 * The observer is registered here and again in every onEnter, and removed in onExit.
	 */
	public ZoneBorderLayer()
	{		
		instance = this;
		
		_sheet = CCSpriteSheet.spriteSheet("atlases/preloaded/status_atlas.png", 50);
		addChild(_sheet);
		
		observer = (new NotificationObserver("NotifyRegionUnlocked")
		{
			@Override
			public void onMessage(Object sender, Object params)
			{
				onNotifyRegionUnlocked();
			}
		});
		NotificationCenter.defaultCenter().addObserver(observer);
	}
	
	@Override
	public void onExit()
	{
		NotificationCenter.defaultCenter().removeObserver(observer);
		super.onExit();
	}
	
	@Override
	public void onEnter()
	{
		addObservers();
		super.onEnter();
	}
	
	protected void addObservers()
	{
		if (observer == null)
			return;
		
		NotificationCenter.defaultCenter().addObserver(observer);
	}
	
	private NotificationObserver observer;
	private NotificationObserver mapLoadedObserver;

	/**
	 * All sprites go into the shared sheet, not the layer. Vertex z is a quarter of the negated y,
	 * so sprites lower on screen get a larger z: y 40 gives -10, while y 100 gives -25.
	 */
	private void addObj(int obj_type, CGPoint position)
	{
		String name = nameForObject(obj_type);
		CCSprite sprite = CCSprite.sprite(name, true);
		sprite.setPosition(position);
		sprite.setVertexZ(-position.y*0.25f);
		_sheet.addChild(sprite);
	}

	/**
	 * waterdata is a flat int array of triples; entry i starts at i*3. Buoys use the first two
	 * values as x and y, each shifted by 10. Map indexes other than 0 to 2 add nothing.
	 */
	private void addBuoy(int i, int[] waterdata)
	{
		int x = waterdata[i * 3];
		int y = waterdata[i * 3 + 1];
		int mapIndex = ServiceLocator.getGameService().getCurrentMapIndex();
        switch (mapIndex) {
			case 0:
				x += 10;
				y += 10;
				addObj(OBJ_BUOY, CGPoint.ccp(x, y));
				break;
			case 1:
				x += 10;
				y += 10;
				addObj(OBJ_BORDER_BUOY_MAP2, CGPoint.ccp(x, y));
				break;
			case 2:
				x += 10;
				y += 10;
				addObj(OBJ_BUOY, CGPoint.ccp(x, y));
				break;
        }
	}
	
	/**
	 * Reads the triple as x, y1 and y2, and places markers every 20 units, each with a random x
	 * offset in the range plus or minus 2.
	 */
	private void addMarkers(int i, int[] wdata)
	{
		int x = wdata[i * 3];
		int y1 = wdata[i * 3 + 1];
		int y2 = wdata[i * 3 + 2];
		int mapIndex = ServiceLocator.getGameService().getCurrentMapIndex();
        switch (mapIndex) {
			case 0:
				// Starts at y2 and stays below y1-10: y2 100 and y1 170 place markers at 100, 120
				// and 140, and 160 is excluded.
				for(int y = y2; y < y1 - 10; y+=20) {
					addObj(OBJ_MARKER, CGPoint.ccp((float) (x+(Math.random()*4.0) - 2), y));
				}
				break;
			case 1:
				// the first marker is placed one step above y1
				for(int y = y1; y < y2 - 10; ) {
					float markerX = (float) (x+(Math.random()*4.0) - 2);
					// With y1 100 and y2 170, markers land at 120, 140 and 160; the loop ends when
					// y reaches 160, because 160 < 160 fails.
					y+=20;
					addObj(OBJ_MARKER, CGPoint.ccp(markerX, y));
				}
				break;
			case 2:
				for(int y = y2; y < y1 - 10; y+=20) {
					addObj(OBJ_MARKER, CGPoint.ccp((float) (x+(Math.random()*4.0) - 2), y));
				}
				break;
        }
	}
	
	private void update()
	{
		_sheet.removeAllChildren(true);
		
		BorderInfo borderInfo = ServiceLocator.getRegions().getBorderInfo();
		
		int dt = (borderInfo.fence_r - borderInfo.fence_l)%60;
		if (dt >= 60)
			dt = 0;
		
		for(int x = borderInfo.fence_l + dt/2; x+30 < borderInfo.fence_r-dt/2; x+=60)
			addObj(OBJ_FENCE_HOR, CGPoint.ccp(x+30, borderInfo.fence_b));
		
		for(int y = borderInfo.fence_ul; y > borderInfo.fence_b;  y-=30)
			addObj(OBJ_FENCE_VER, CGPoint.ccp(borderInfo.fence_l, y+15));
		
		if (borderInfo.fence_l != borderInfo.fence_r)
		for(int y = borderInfo.fence_ul; y > borderInfo.fence_b; y-=30)
			addObj(OBJ_FENCE_VER, CGPoint.ccp(borderInfo.fence_r, y+15));
		
		for(int i = borderInfo.l; i <= borderInfo.wl;  i++)
			addBuoy(i, borderInfo.waterdata);
		
		addMarkers(borderInfo.l, borderInfo.waterdata);
		addMarkers(borderInfo.wl, borderInfo.waterdata);
		
		for(int i = borderInfo.wr; i <= borderInfo.r; i++)
			addBuoy(i, borderInfo.waterdata);
		
		addMarkers(borderInfo.r, borderInfo.waterdata);
		addMarkers(borderInfo.wr, borderInfo.waterdata);
	}
	
	/**
	 * Each list element maps a side name to a map with "x", "y" and "lenght". Only the keys
	 * "bottom", "left" and "right" draw anything.
	 */
	private void drawGroundBorder()
	{
		ArrayList<Object> borders;
		
		int currentGroundMapId = ServiceLocator.getRegions().currentGroundRegion();
		// A negative region id means there is no current ground region, so no fences are drawn.
		if (currentGroundMapId < 0)
			return;
				
		borders = ServiceLocator.getRegions().getBorderInfo(currentGroundMapId);
		
		for(int i=0; i<borders.size(); i++)
		{
			HashMap<String, Number> border;
			HashMap<String, HashMap<String, Number>> borderPassability = ( HashMap<String, HashMap<String, Number>> )borders.get(i);
			for (String border_id : borderPassability.keySet())
			{			
				border = borderPassability.get(border_id);
				int startX = border.get("x").intValue();
				int startY = border.get("y").intValue();
				// Each border map needs all three keys; a missing one makes intValue run on null
				// and throw.
				int length = border.get("lenght").intValue();
				
				// Horizontal pieces are placed every 60 units and centred 30 in: startX 0 with
				// length 150 gives pieces at 30, 90 and 150.
				if(border_id.equals("bottom")) {
					for(int x = startX; x < startX+length; x += 60){
						int mapIndex = ServiceLocator.getGameService().getCurrentMapIndex();
				        switch (mapIndex) {
				        	case 0:
				        		addObj(OBJ_FENCE_HOR, CGPoint.ccp(x+30, startY));
								break;
							case 1:
								addObj(OBJ_BORDER_HOR_MAP2, CGPoint.ccp(x + 30, startY));
								break;
							case 2:
								addObj(OBJ_FENCE_HOR, CGPoint.ccp(x + 30, startY));
								break;
				        }
					}
				}
				// Vertical pieces are placed every 30 units and centred 15 above each step, at the
				// border's fixed x.
				if (border_id.equals("right") || border_id.equals("left"))
					for(int y = startY; y < startY+length; y += 30){
						int mapIndex = ServiceLocator.getGameService().getCurrentMapIndex();
				        switch (mapIndex) {
				        	case 0:
				        		addObj(OBJ_FENCE_VER, CGPoint.ccp(startX, y+15));
								break;
							case 1:
								addObj(OBJ_BORDER_VER_MAP2, CGPoint.ccp(startX, y + 15));
								break;
				        	case 2:
				        		addObj(OBJ_FENCE_VER, CGPoint.ccp(startX, y+15));
				        		break;
				        }
					}
			}
		}
	}
	
	/**
	 * For map indexes 0 and 2, draws both the left water span (l to wl) and the right span (wr to
	 * r), with markers at each span's end indices.
	 */
	private void drawWaterBorder()
	{
		BorderInfo borderInfo = ServiceLocator.getRegions().getBorderInfo();
		int mapIndex = ServiceLocator.getGameService().getCurrentMapIndex();
        switch (mapIndex) {
			case 0:
				for(int i = borderInfo.l; i <= borderInfo.wl; i++)
					addBuoy(i, borderInfo.waterdata);
				
				addMarkers(borderInfo.l, borderInfo.waterdata);
				addMarkers(borderInfo.wl, borderInfo.waterdata);

				for(int i = borderInfo.wr; i <= borderInfo.r; i++)
					addBuoy(i, borderInfo.waterdata);
				
				addMarkers(borderInfo.r, borderInfo.waterdata);
				addMarkers(borderInfo.wr, borderInfo.waterdata);
				break;
			// Although default sits between the cases, index 2 still reaches its own case; any
			// index other than 0 or 2 draws only the left water span.
			default:
				for(int i = borderInfo.l; i <= borderInfo.wl; i++)
					addBuoy(i, borderInfo.waterdata);
				
				addMarkers(borderInfo.l, borderInfo.waterdata);				
				addMarkers(borderInfo.wl, borderInfo.waterdata);
				break;
			case 2:
				for(int i = borderInfo.l; i <= borderInfo.wl; i++)
					addBuoy(i, borderInfo.waterdata);
				
				addMarkers(borderInfo.l, borderInfo.waterdata);
				addMarkers(borderInfo.wl, borderInfo.waterdata);

				for(int i = borderInfo.wr; i <= borderInfo.r; i++)
					addBuoy(i, borderInfo.waterdata);
				
				addMarkers(borderInfo.r, borderInfo.waterdata);
				addMarkers(borderInfo.wr, borderInfo.waterdata);
				break;
        }
	}
	
	/**
	 * Every branch clears the sheet before drawing, so repeated calls never stack duplicate
	 * sprites.
	 */
	public void drawBorder()
	{
		// In guest mode, map 1 shows ground borders only when the bridge building exists and is
		// active, and water borders only when the pharos is active as well; other maps always draw
		// both.
		if (ServiceLocator.getGameService().isGuestMode())
		{
			BridgeBuilding bridge = (BridgeBuilding)ServiceLocator.getMap().getBuildings().get("bridge");
			PharosBuilding pharos = (PharosBuilding)ServiceLocator.getMap().getBuildings().get("pharos");
			
			if(ServiceLocator.getGameService().getCurrentMapIndex() == 1)
			{
				_sheet.removeAllChildren(true);
				
				if(bridge != null && bridge.isActive())
				{
					drawGroundBorder();
					
					if(pharos != null && pharos.isActive())
						drawWaterBorder();		
				}
			}
			else
			{
				_sheet.removeAllChildren(true);
				drawGroundBorder();
				drawWaterBorder();
			}
		}
		else
		{
			// Outside guest mode, maps 1 and 2 draw ground borders only if the map is active, and
			// water borders only if its water region is active too; any other map draws both.
			if (ServiceLocator.getGameService().getCurrentMapIndex() == 1) {
				_sheet.removeAllChildren(true);
				
				if (ServiceLocator.getGameService().isMapActive(1)) {
					drawGroundBorder();

					if (ServiceLocator.getGameService().isWaterRegionMapActive(1)) {
						drawWaterBorder();
					}
				}
			} else if (ServiceLocator.getGameService().getCurrentMapIndex() == 2) {
				_sheet.removeAllChildren(true);
				
				if (ServiceLocator.getGameService().isMapActive(2)) {
					drawGroundBorder();

					if (ServiceLocator.getGameService().isWaterRegionMapActive(2)) {
						drawWaterBorder();
					}
				}
			} else {
				_sheet.removeAllChildren(true);
				
				drawGroundBorder();
				drawWaterBorder();
			}
		}
	}
	
	private void onNotifyRegionUnlocked()
	{
		drawBorder();
	}
	
	/**
	 * Returns null for any type outside the seven constants.
	 */
	private String nameForObject(int obj_type)
	{
        switch (obj_type) {
                case OBJ_BUOY:
                        return "buoy.png";
                case OBJ_MARKER:
                        return "buoy_marker.png";
                case OBJ_FENCE_VER:
                        return "fence_vertical.png";
                case OBJ_FENCE_HOR:
                        return "fence_horizontal.png";
				case OBJ_BORDER_VER_MAP2:
					return "border_ver_map2.png";
				case OBJ_BORDER_HOR_MAP2:
					return "border_hor_map2.png";
				case OBJ_BORDER_BUOY_MAP2:
					return "bouy_map2.png";
        }
        return null;
	}
}
