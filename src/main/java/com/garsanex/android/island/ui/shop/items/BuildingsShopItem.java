/*
 * Building shop entry identified by _name. activate opens the info window only when
 * InAppPiasterBuildingEventHandler.checkInAppEvent returns false for that name; subclasses read
 * _name directly.
 */
package com.garsanex.android.island.ui.shop.items;

import com.garsanex.android.island.network.InAppPiasterBuildingEventHandler;
import com.garsanex.android.island.ui.InfoWindow;
import com.garsanex.android.island.ui.shop.DefaultShopItem;

public class BuildingsShopItem extends DefaultShopItem {
	String		 _name;
	
	@Override
	public void activate() {
        if (!InAppPiasterBuildingEventHandler.checkInAppEvent(_name)) {
            InfoWindow.show(_name);
        }
	}

	public void setName(String val) {
		_name = val;
	}
	
	public String getName() {
		return _name;
	}

}
