/*
 * Shop entry priced partly in honor-type resources, whose activate branches on _type. "building"
 * opens the info window with a price map built from the item's money and resources, and "resource"
 * or "inventory" open a quantity slider. "cert" shows a confirmation alert that checks and then
 * takes money and resources before granting one certificate. Other types do nothing. Each path
 * passes NOT_ENOUGH_HONOR_TEXT so shortage messages use honor wording.
 */
package com.garsanex.android.island.ui.shop.items;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.AlertSingleLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.InfoWindow;
import com.garsanex.android.island.ui.SliderWindow;
import com.garsanex.android.island.ui.WindowUtils;
import com.garsanex.android.island.ui.shop.DefaultShopItem;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

public class HonorShopItem extends DefaultShopItem {

	private final static String NOT_ENOUGH_HONOR_TEXT = "not_enough_honor_text";
	
	private String				_name;
	private int					_count;
	private String			    _type;

	@Override
	public void activate() {
		String 					type = getType();
		
		if (type.equals("building")) {
			// A fresh map, so the puts and removes below leave the stored building info unchanged.
			HashMap<String, Object> info = new HashMap<String, Object>();
    		info.putAll(ServiceLocator.getMapObjectInfo().info(_name));

            int money2 = getMoney2();
            long money1 = getMoney1();

    		// Only one currency key is kept: money2 when positive, otherwise money1, even if
    		// money1 is zero.
    		if (money2 > 0) {
                info.put("money2", money2);
                info.remove("money1");
            } else {
                info.put("money1", money1);
                info.remove("money2");
            }
    		
    		// Flattened to a name-to-count map, so [{name:"wood", count:5}] becomes {"wood":5}. A
    		// repeated name keeps its last count.
    		ArrayList<Object> resourcesArray = getResources();
    		if (resourcesArray != null && resourcesArray.size() > 0) {
    			HashMap<String, Integer> resourcesList = new HashMap<String, Integer>();
    			for (HashMap<String, Object> res: (ArrayList<HashMap<String, Object>>) (ArrayList) resourcesArray) {
    				String name = (String) res.get("name");
    				int count = AndroidHelpers.getIntValue(res.get("count"));
    				resourcesList.put(name, count);
    			}
    			info.put("resources", resourcesList);
    		}
    		
    		info.put("specialNotEnoughResText", NOT_ENOUGH_HONOR_TEXT);
    		
            InfoWindow.show(_name, false, null, null, null, false, false, false, null, null, null, info);
    	}
    	
    	// These are separate ifs, but the type strings differ, so at most one branch runs.
    	if (type.equals("resource") || type.equals("inventory"))
    		buyResourceItem();
    	
    	if (type.equals("cert"))
    		buyCertItem();	
	}

	/**
	 * Does nothing unless there is exactly one resource entry; that entry's count is the amount
	 * shown in the alert text.
	 */
	private void buyCertItem() {
		final long money1 = getMoney1();
		final int money2 = getMoney2();
		int count = 0;
		final ArrayList<Object> resources = getResources();

		if (resources != null && resources.size() == 1) {		
			HashMap<String, Object> resource = (HashMap<String, Object>) resources.get(0);
			count = AndroidHelpers.getIntValue(resource.get("count"));
			final String certIdentifier = getName();
			
			String certTextForAll = Game.getStringById("resource_" + certIdentifier);
			// If the lookup returns text that still contains "resource_", the generic certificate
			// title is used instead.
			if (certTextForAll.contains("resource_"))
				certTextForAll = Game.getStringById("certTitle");
			String alertText = "";
			
			// Text choice: money2 when positive, else money1 when positive, else the resource-only
			// wording. For example, money1=0 and money2=3 uses certBuyHonorText2 with 3.
			if (money1 > 0 || money2 > 0)
				alertText = money2 > 0 ? String.format(Game.getStringById("certBuyHonorText2"),  certTextForAll, money2, count) : 
									   String.format(Game.getStringById("certBuyHonorText1"),  certTextForAll, money1, count);
		    else 
		    	alertText = String.format(Game.getStringById("certBuyHonorOnlyText"),  certTextForAll, count);
						
			AlertSingleLayer.showAlert(Game.getStringById("warningTitleText"), alertText, Game.getStringById("buttonBuyText"), new AlertSingleLayer.OnClickListener() {
				@Override
				public void onClick() {	
					// Every check runs before any deduction, so a failed check returns with the
					// profile unchanged. The currency checked here is the same one charged below.
					if (money2 > 0) {
						if (!ServiceLocator.getProfileState().canApplyMoney2(-money2)) {
							WindowUtils.showNotEnoughMoneyAlert(2);
							return;
						}
					} else {
						if (!ServiceLocator.getProfileState().canApplyMoney1(-money1)) {
							WindowUtils.showNotEnoughMoneyAlert(1);
							return;
						}
					}
					
					if (!canApplyResources(resources)) {
						AlertLayer.showAlert(Game.getStringById(R.string.warningTitleText), Game.getStringById(NOT_ENOUGH_HONOR_TEXT), Game.getStringById(R.string.buttonOkText), null);
						return;
					}
					
					if (money2 > 0)
						ServiceLocator.getProfileState().applyMoney2(-money2);
					else
						ServiceLocator.getProfileState().applyMoney1(-money1);
					
					applyResources(resources);
					
					// Granted only after the money and resources have been taken.
					ServiceLocator.getProfileState().getResourceManager().addCert(certIdentifier, 1);
				}
			}, null, null);
		}
	}

	/**
	 * Null counts as affordable; otherwise returns false as soon as any entry cannot be covered.
	 */
	private boolean canApplyResources(ArrayList<Object> resources) {
		if (resources != null) {
			for (HashMap<String, Object> res: (ArrayList<HashMap<String, Object>>) (ArrayList) resources) {
				String name = (String) res.get("name");
				int count = AndroidHelpers.getIntValue(res.get("count"));
				String text = String.valueOf(res.get("specialNotEnoughResText"));
				if (!ServiceLocator.getProfileState().getResourceManager().canApplyResource(name, count))
					return false;
			}
		
		return true;	
		}	
		
		return true;
	}

	private void applyResources(ArrayList<Object> resources) {		 	    	 
		// Checks again, so nothing is applied unless every entry can be. Counts are passed as
		// read, without negation.
		if (resources != null && canApplyResources(resources)) {
			for (HashMap<String, Object> res: (ArrayList<HashMap<String, Object>>) (ArrayList) resources) {
				String name = (String) res.get("name");
				int count = AndroidHelpers.getIntValue(res.get("count"));
				ServiceLocator.getProfileState().getResourceManager().applyResource(name, count);
			}
		}
			
	}
	
	private void buyResourceItem() {		
		// Runs on the OpenGL view's thread through post, so activate returns before the slider
		// appears.
		CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {

			@Override
			public void run() {
				final ArrayList<Object> resources = getResources();
		    	
		    	ArrayList<Integer> resourceCount = new ArrayList<Integer>();
		    	
		    	long maxCount = 0;
		    	
		    	// money2 is the default; money1 is used only when it is positive and money2 is
		    	// not. For example, money1=100 and money2=0 give typePrice 1 and price 100, while
		    	// both zero give typePrice 2 and price 0.
		    	long price = getMoney2();    	
		    	int typePrice = 0;
		    	if (getMoney1() > 0 && getMoney2() <= 0) {
		    		typePrice = 1;
		    		price = getMoney1();
		    	}  else
		    		typePrice = 2;
		    	
		    	HashMap<String, Object> info = new HashMap<String, Object>();
		    	info.put("specialNotEnoughResText", NOT_ENOUGH_HONOR_TEXT);		    	
		    	
		    	info.put("specialBuyAlertMoney1", "resourcesBuyingHonorText1");
				info.put("specialBuyAlertMoney2", "resourcesBuyingHonorText2");
				info.put("specialBuyAlertHonorOnly", "resourcesBuyingHonorOnlyText");
		    	
		    	if (resources != null && resources.size() > 0)
		    	{
			    	// Counts are kept in the same order as the resource list for the max-count
			    	// calculation.
			    	for (HashMap<String, Object> obj: (ArrayList<HashMap<String, Object>>) (ArrayList) resources)
			    		resourceCount.add(AndroidHelpers.getIntValue(obj.get("count")));	
			    	info.put("resources", resources);
		    	}	
		    	
		    	// The upper bound comes from the resource manager method that matches the currency
		    	// type.
		    	if (typePrice == 1) 
		    		maxCount = ServiceLocator.getProfileState().getResourceManager().getMaxResourceCountDueThePriceMoney1(price, resourceCount);
		    	else
		    		maxCount = ServiceLocator.getProfileState().getResourceManager().getMaxResourceCountDueThePrice(price, resourceCount);
		    	
		    	
		    	// The slider runs from 1 to maxCount at the chosen price and currency type.
		    	SliderWindow.show(getName(), price, 1, maxCount, typePrice, null, null, info);
			}
		});
	}

	public String getName() {
		return _name;
	}

	public void setName(String _name) {
		this._name = _name;
	}

	public int getCount() {
		return _count;
	}

	public void setCount(int _count) {
		this._count = _count;
	}

	public String getType() {
		return _type;
	}

	public void setType(String _type) {
		this._type = _type;
	}
}
