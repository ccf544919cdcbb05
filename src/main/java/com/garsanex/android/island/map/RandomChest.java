/*
 * A chest placed on the map for a region. Tapping it either hands it to the chests manager to
 * unlock or shows an alert explaining why it is locked. The chest id is read as a region number
 * and compared with the region service's next ground region. The current map index and whether
 * maps 1 and 2 are active then choose the alert text. Every alert is built inside a Runnable run
 * on the director activity's UI thread. remove takes the chest off the scene and the maps, then
 * reports it to the chests manager.
 */
package com.garsanex.android.island.map;

import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.MapObject;
import com.garsanex.android.island.R;
import com.garsanex.android.island.TutorialController;
import com.garsanex.android.island.services.ServiceLocator;

import org.cocos2d.nodes.CCDirector;

public class RandomChest extends StandingPerson{
	
	private String _chestsID;
	private int _mapIndex;
	
	public RandomChest(LogicMap map, String modelCode, String id, int mapIndex) {
		super(map, modelCode);
		_chestsID = id;
		_mapIndex = mapIndex;

	}

	@Override
	public void click() {
		// Clicks are ignored until the tutorial is over.
		if (!TutorialController.sharedController().isOver()) return;
		
		// The chest id must hold a decimal integer, or Integer.parseInt throws
		// NumberFormatException.
		int id = Integer.parseInt(getId());
        // A chest is locked when its id is at or beyond the next ground region, unless that value
        // is 0. For example, with next region 5, chests 5 and 7 take this branch and chest 4 goes
        // to the else branch. With 0, every chest goes to the else branch.
        if (id >= ServiceLocator.getRegions().nextGroundRegion() && ServiceLocator.getRegions().nextGroundRegion() != 0)
        {
        	// Map 1 that is not active yet gets the bridge text, and map 2 gets the atlas text.
        	// Any other case falls through to the message naming the region required.
        	if ((!ServiceLocator.getGameService().isMapActive(1))&& (ServiceLocator.getGameService().getCurrentMapIndex() == 1)){
    			// AlertLayer is constructed inside runOnUiThread, so the alert is built on the
    			// activity's UI thread.
    			CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable(){
                    @Override
                    public void run()
                    {
                        String _title = Game.getStringById("chestPirateName");
                        String _btnTitle = Game.getStringById("buttonCloseText");
                        String text = Game.getStringById("bridgeNotReadyChestOpen");
 						
 						AlertLayer alert = new AlertLayer(_title, text, _btnTitle, null, null, null, null, false, null);
 						alert.setImage(R.drawable.chest_little);
    				}
                });
        	}
        	else if ((!ServiceLocator.getGameService().isMapActive(2))&& (ServiceLocator.getGameService().getCurrentMapIndex() == 2)){
    			CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable(){
                    @Override
                    public void run()
                    {
                        String _title = Game.getStringById("chestPirateName");
                        String _btnTitle = Game.getStringById("buttonCloseText");
    					String text = Game.getStringById(R.string.atlasNotReadyChestOpen);
    					
    					AlertLayer alert = new AlertLayer(_title, text, _btnTitle, null, null, null, null, false, null);
    					alert.setImage(R.drawable.chest_little);    
    				}
                });
        	}
        	else{
                CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable(){
                    @Override
                    public void run()
                    {
        				String _title = Game.getStringById("chestPirateName");
        				// id is captured by the Runnable, and the message is formatted with id -
        				// 1. For example, chest 6 shows 5.
        				String text = String.format(Game.getStringById("chestIsUnavailable"), Integer.valueOf(id - 1));
        				String _btnTitle = CCDirector.sharedDirector().getActivity().getString(R.string.buttonCloseText);
        				
        				AlertLayer alert = new AlertLayer(_title, text, _btnTitle, null, null, null, null, false, null);
        				alert.setImage(R.drawable.chest_little);
        			}
                });
        	}    		
        }
        else
        {
        	// Region already reachable: the same map-activity checks repeat, this time with a
        	// warning title.
        	ChestsManager chestsManager = ServiceLocator.getGameService().getChestsManager();
            if ((!ServiceLocator.getGameService().isMapActive(1))&& (ServiceLocator.getGameService().getCurrentMapIndex() == 1)){
    			CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable(){
                    @Override
                    public void run()
                    {
                        String _title = Game.getStringById("warningTitleText");
                        String _btnTitle = Game.getStringById("buttonCloseText");
                        String text = Game.getStringById("bridgeNotReadyChestOpen");
                        
                        AlertLayer alert = new AlertLayer(_title, text, _btnTitle, null, null, null, null, false, null);
                        alert.setImage(R.drawable.chest_little);
                    }
                });
            }
            else if ((!ServiceLocator.getGameService().isMapActive(2))&& (ServiceLocator.getGameService().getCurrentMapIndex() == 2)){
    			CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable(){
                    @Override
                    public void run()
                    {
                        String _title = Game.getStringById("warningTitleText");
                        String _btnTitle = Game.getStringById("buttonCloseText");
    					String text = Game.getStringById(R.string.atlasNotReadyChestOpen);
                        
                        AlertLayer alert = new AlertLayer(_title, text, _btnTitle, null, null, null, null, false, null);
                        alert.setImage(R.drawable.chest_little);
    				}
                });
            }
            else
            	chestsManager.unlockChest(this);
        }
		
	}

	public void remove(MapObject parent){
		ChestsManager chestsManager = ServiceLocator.getGameService().getChestsManager();
		// The chest leaves the scene, then hit-testing, then the logic map's object list.
		removeSelf();
		_map.getGraphicsMap().removeClickableObject(this);
		_map.removeObject(this);
        // The manager is told last, with the map index, the sprite's position and content size,
        // and the chest id.
        chestsManager.onChestClicked(_mapIndex, spr.getPosition(),spr.getContentSize(), _chestsID);		
	}
	
	public String getId() { return _chestsID; }
    public int getMapIndex() { return _mapIndex; }

}
