/*
 * A standing map marker for a purchasable land region. Tapping it either opens the region purchase
 * window or explains why the region cannot be bought yet. The click path checks the tutorial
 * first, then the current map index. On later maps it parses the label id, finds that region's
 * position in the region service list, and asks whether it can be bought. If it cannot, the region
 * type and whether map 1 is active choose between a quest dialog and a warning alert. remove
 * detaches the label from the scene, from the clickable list and from the logic map, in that
 * order.
 */
package com.garsanex.android.island.map;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.MapObject;
import com.garsanex.android.island.R;
import com.garsanex.android.island.TutorialController;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.ExpandWindow;
import com.garsanex.android.island.ui.QuestWindow;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

public class ExpandLabel extends StandingPerson{
		
	private String _expandLabelID;
	private String _mapID;
	private String _status;
	private int _regionType;
	private   HashMap<String, Object> _location;

	/**
	 * type selects the blocked-purchase message in click: 1 uses the bridge texts, 3 the pharos
	 * texts.
	 */
	public ExpandLabel(final LogicMap map,final int type, final String modelCode,final String id,final String expandMapCode, final HashMap<String, Object> location, String status) {
		super(map, modelCode);
		_expandLabelID = id;
		_mapID = expandMapCode;
		_location = location;
		_status = status;
		_regionType = type;
	}

	public void remove(MapObject parent)
	{
		// Taking the node off the scene first, then stopping hit-tests, keeps a later touch from
		// reaching a label that is no longer shown.
		removeSelf();
		_map.getGraphicsMap().removeClickableObject(this);
		_map.removeObject(this);
	}

	/**
	 * Linear search through the region list for the entry whose region_id equals id. It returns
	 * that entry's list index, or -1 when none matches. For example, if region 7 is the third
	 * entry, the result is 2.
	 */
	private int getRegionNum(int id){
		int regionNum = -1;
		ArrayList regions = ServiceLocator.getRegions().regionsInfo();
		for (int i = 0; i < regions.size(); i++){
			HashMap<String, Object> regionData =(HashMap<String, Object>) regions.get(i);
			int regId = AndroidHelpers.getIntValue(regionData.get("region_id"));
			if (regId == id)
			{
				regionNum = i;
				break;
			}
		}
		return regionNum;
	}
	
	@Override
	public void click() {
		
		// Clicks are ignored until the tutorial is over.
		if (!TutorialController.sharedController().isOver()) return;

		// On the first map, index 0, the purchase window opens with no further checks. Only later
		// maps go through the region lookup below.
		if (ServiceLocator.getGameService().getCurrentMapIndex() > 0)
        {
			// The label id must hold a decimal integer, or Integer.parseInt throws
			// NumberFormatException. canBuyRegion receives the list index, not the id itself.
			int id = Integer.parseInt(getId());
	        if (ServiceLocator.getRegions().canBuyRegion(getRegionNum(id),1))
	        {
	            ExpandWindow.show(this);
	        }
	        else
	        {
	        	// Region types other than 1 and 3 get no response when the region cannot be
	        	// bought.
	        	if (_regionType==1){
	        		if (ServiceLocator.getGameService().isMapActive(1)){
	                    String title = CCDirector.sharedDirector().getActivity().getString(R.string.islanderName);
	                    String avatar = "islanderAvatar.png";
	                    String text = Game.getStringById("cantBuyQuestRegionText");

	                    // Once this quest is finished, its own text replaces the default refusal
	                    // text.
	                    if (ServiceLocator.getQuestService().isQuestFinished("quest_bridge_upgrade3_5"))
		                    text = Game.getStringById("cantBuyQuestRegionTextQuest3");

	        			QuestWindow w = new QuestWindow(title, text, null, avatar);
	                    w.setNpcName(title);
	                    w.show();
	        		}
	        		else
	        		{
	        			String title = Game.getStringById("warningTitleText");
	        			String button = Game.getStringById("buttonCloseText");
	        			String text = Game.getStringById("bridgeNotReadyRegionText");
	        			// On map index 2, the generic locked-region text replaces the bridge
	        			// message.
	        			if (ServiceLocator.getGameService().getCurrentMapIndex() == 2)
	        			    text = Game.getStringById(R.string.map3_lock_regions_alert);
	        			AlertLayer.showAlert(title,text,button,null);
	        		}
	        	}
	        	else if (_regionType==3){
	        		// Same layout as type 1, using the pharos texts and the pharos quest check.
	        		if (ServiceLocator.getGameService().isMapActive(1)){
	                    String title = CCDirector.sharedDirector().getActivity().getString(R.string.islanderName);
	                    String avatar = "islanderAvatar.png";
	                    String text = Game.getStringById("cantBuyQuestRegionTextPharos");

	                    if (ServiceLocator.getQuestService().isQuestFinished("quest_pharos_upgrade1_6"))
		                    text = Game.getStringById("cantBuyQuestRegionTextQuest1Pharos");

	        			QuestWindow w = new QuestWindow(title, text, null, avatar);
	                    w.setNpcName(title);
	                    w.show();
	        		}
	        		else
	        		{
	        			String title = Game.getStringById("warningTitleText");
	        			String button = Game.getStringById("buttonCloseText");
	        			String text = Game.getStringById("pharosNotReadyRegionText");
	        			// On map index 2, the generic locked-region text replaces the pharos
	        			// message.
	        			if (ServiceLocator.getGameService().getCurrentMapIndex() == 2)
	        			    text = Game.getStringById(R.string.map3_lock_regions_alert);
	        			AlertLayer.showAlert(title,text,button,null);
	        		}
	        	}
	        }
        }
        else
        {
            ExpandWindow.show(this);
        }
	}

	@Override
	public int size() {
		// Every expand label reports the constant 2.
		return 2;
	}
	
	public String getId() { return _expandLabelID; }

}
