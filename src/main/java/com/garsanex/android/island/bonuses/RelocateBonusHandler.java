/*
 * Starts a free move of a named building. initBonus runs its work through GLResourceHelper. It
 * looks up the dictionary's "building" name in the map, and for a movable, working building starts
 * relocation and registers two observers. "ActionPlaceOk" calls the callback and
 * "ActionPlaceCancel" does not, and both remove the pair. Otherwise it shows an error alert.
 * Nothing is persisted.
 */
package com.garsanex.android.island.bonuses;

import android.content.res.Resources;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.opengl.GLResourceHelper;

public class RelocateBonusHandler implements BonusHandler {
	
	public final static String sType = "relocateBonus";
	
	/**
	 * Both observers exist only while a relocation is in progress; removeObservers clears both
	 * together.
	 */
	private NotificationObserver mActionPlaceOkObserver;
	private NotificationObserver mActionPlaceCancelObserver;
	
	@Override
	public boolean buildingFilter(Building building) {
		return true;
	}

	@Override
	public void load(HashMap<String, Object> dict) { }

	@Override
	public HashMap<String, Object> save() {
		return null;
	}

	@Override
	public void initBonus(final HashMap<String, Object> bonusDict, final BonusApplyInterface callback) {
		GLResourceHelper.sharedHelper().perform(new GLResourceHelper.GLResorceTask() {
			@Override
			public void perform(GL10 gl) {
				// With no "building" entry nothing happens, not even an alert, and the callback is
				// never called.
				String bname = (String)bonusDict.get("building");
				if(bname != null) {
					
					Building building = ServiceLocator.getMap().getBuildings().get(bname);
					
					// A building that is missing, cannot move, or is not in the working state
					// takes the alert branch instead.
					if(building != null && building.canMove() && building.state() == Building.STATE_WORKING) {
						ServiceLocator.getMap().getController().relocateBuildingBegan(building);
						
						mActionPlaceOkObserver = new NotificationObserver("ActionPlaceOk") {	
							@Override
							public void onMessage(Object sender, Object data) {
								if(callback != null) {
									callback.onApplied();
								}
								// Whichever message arrives first removes both observers, so a
								// later place or cancel message does not reach this bonus.
								removeObservers();
							}
						};
						NotificationCenter.defaultCenter().addObserver(mActionPlaceOkObserver);
						
						mActionPlaceCancelObserver = new NotificationObserver("ActionPlaceCancel") {
							@Override
							public void onMessage(Object sender, Object data) {
								removeObservers();
							}
						};
						NotificationCenter.defaultCenter().addObserver(mActionPlaceCancelObserver);
						
					} else {
						
						Resources res = CCDirector.sharedDirector().getActivity().getResources();
						// The building name is passed through Game.getStringById to fill the
						// placeholder in the error text.
						String message = String.format(res.getString(R.string.buildingCantBeMovedText), Game.getStringById(bname));
						AlertLayer.showAlert(res.getString(R.string.error), 
								             message, 
								             res.getString(R.string.buttonCloseText), 
								             null);

					}
				}
			}
		});
	}
	
	/**
	 * Used by both observers after their message; afterwards the fields are null until the next
	 * relocation registers new ones.
	 */
	private void removeObservers() {
		NotificationCenter.defaultCenter().removeObserver(mActionPlaceOkObserver);
		NotificationCenter.defaultCenter().removeObserver(mActionPlaceCancelObserver);
		mActionPlaceOkObserver = null;
		mActionPlaceCancelObserver = null;
	}

	@Override
	public void onApply(Object object) { }

	@Override
	public int bonusValue(Object object) {
		return 0;
	}

	@Override
	public String getBonusType() {
		return sType;
	}

}
