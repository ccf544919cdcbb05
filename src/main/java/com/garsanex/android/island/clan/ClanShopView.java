/*
 * Displays the clan shop as a grid of items taken from the game config and lets the player buy one
 * with clan points after a confirmation countdown. The constructor stores the owning dialog and
 * the item list in static fields, inflates the tab layout, sends a shop data request and attaches
 * a ShopAdapter to the grid. The adapter first writes a resolved type and icon name into each item
 * map. getView then renders names, prices, lock corners and icons, using bitmap caches held
 * through soft references. Tapping a cell runs buyItem, which checks limits, asks for confirmation
 * through CountdownDialog and, after a successful purchase, updates the points views in the stored
 * dialog.
 */
package com.garsanex.android.island.clan;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventLogger;
import com.garsanex.android.common.ResourceHelper;
import com.garsanex.android.island.CountdownDialog;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.IslandUtils;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.clan2.ClanManager;
import com.garsanex.android.island.dialogs.BuildingInfoWindow;
import com.garsanex.android.island.dialogs.WindowUtils;
import com.garsanex.android.island.services.ServiceLocator;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

public class ClanShopView extends RelativeLayout {

    /**
     * Static, like dialog and shopItems, so each new ClanShopView replaces the values that every
     * adapter and click handler reads.
     */
    private static View shopView;

    /**
     * The purchase success path looks up the limit and points views in this dialog, so it must
     * contain those ids.
     */
    private static Dialog dialog;

    private static ArrayList<HashMap<String, Object>> shopItems;
    
    /**
     * Grid adapter over the static shopItems list. Bitmaps are held through SoftReference so the
     * runtime can reclaim them under memory pressure, and each getter reloads a bitmap once its
     * reference has been cleared.
     */
    public class ShopAdapter  extends  BaseAdapter {
        private Context context;

        SoftReference<Bitmap> pointsIcon;
        SoftReference<Bitmap> lockIcon;
        
    	/**
    	 * Per-position icon cache; its keys are grid positions, so its entries match only while
    	 * shopItems keeps the same order.
    	 */
    	HashMap<Integer,SoftReference<Bitmap>> iconCache = new HashMap<Integer, SoftReference<Bitmap>>();
    	
        public ShopAdapter(Context context) {
            this.context = context;
            
            // Resolve each item's type and icon once, before the grid is drawn
            for (HashMap<String, Object> item : shopItems) {
    			
    			String resId = String.valueOf(item.get("id"));
    			int price = CommonUtils.toInt(item.get("price"));

    			String type = ServiceLocator.getUserProfile().getItemType(resId);
    			// The type is written back into the item map itself, which is where getView and
    			// the grid click handler read it later.
    			item.put("type", type);
    			
    			// Only the building and resources types get an icon entry. Buildings take the icon
    			// from the key-value store's building info and resources take it from the resource
    			// manager; other types get no icon and later render with no image.
    			if (type.equals("building")) {
    				item.put("icon", String.valueOf(ServiceLocator.getKeyValueStore().getBuildingInfo(resId).get("icon")));
    			} else if (type.equals("resources")) {
    				item.put("icon", ServiceLocator.getUserProfile().getResourceManager().getResourceIcon(resId));
    			}
            }
        }

        @Override
        public int getCount() {
        	return shopItems.size();
        }

        /**
         * getItem and getItemId return null and 0; the click handler indexes shopItems by position
         * instead.
         */
        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(final int position, View v, ViewGroup parent) {

            // Cells are recycled: a new view is inflated only when the grid offers none, so each
            // field below has to be set on every call.
            if (v == null) {
    			LayoutInflater li = (LayoutInflater)org.cocos2d.h.c.h().b().getApplicationContext()
    					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    			
                v = li.inflate(R.layout.clan_shop_item, parent, false);
            }

            TextView labelName = (TextView) v.findViewById(R.id.label_name);
            TextView labelPrice = (TextView) v.findViewById(R.id.label_price);
            ImageView itemImage = (ImageView) v.findViewById(R.id.image);
            ImageView cornerImage = (ImageView) v.findViewById(R.id.image_left_top_corner);
            ImageView priceType = (ImageView) v.findViewById(R.id.price_type);
            ImageView infoImage = (ImageView) v.findViewById(R.id.infoImage);
            
        	HashMap<String, Object> itemData = ClanShopView.shopItems.get(position);
            
            final String id = String.valueOf(itemData.get("id"));            

            String itemName = IslandGameController.getLocalizedString(id);
            labelName.setText(itemName);

            // Resources show their type name in place of the localized id string set just above.
            if (ServiceLocator.getUserProfile().getResourceManager().isResource(id)) {
    			itemName = ServiceLocator.getUserProfile().getResourceManager().getResourceTypeName(id);
    			labelName.setText(itemName);
            }
            
            long price = CommonUtils.toLong(itemData.get("price"));
            
            labelPrice.setText(IslandUtils.formatMillions(price));

            Bitmap pointsBitmap = null;
            
            if (pointsIcon != null) {
            	pointsBitmap = pointsIcon.get();
            }

            // Reloads the shared points icon when it was never loaded or its soft reference has
            // been cleared, then caches it for the other cells.
            if (pointsBitmap == null) {
            	pointsBitmap = ServiceLocator.getAssetLoader().loadBitmap("clans/clan_points_small.png");
            	pointsIcon = new SoftReference<Bitmap>(pointsBitmap);
            }
            
            priceType.setVisibility(View.VISIBLE);
        	priceType.setImageBitmap(pointsBitmap);
            
            if (pointsBitmap != null) {
            	priceType.setImageBitmap(pointsBitmap);
            }

            // Lock state is queried from the building manager each time a cell is bound, so an
            // unlock shows the next time the cell is drawn.
            boolean buildLock = !ServiceLocator.getMapController().getBuildingManager().isUnlocked(id);

            // The lock image is set for locked items and cleared for unlocked ones, so a recycled
            // cell shows the corner icon that matches its current item.
            if (buildLock) {
            	
            	Bitmap lockBitmap = null;
            	
            	if (lockIcon != null) {
            		lockBitmap = lockIcon.get();
            	}
            	
            	if (lockBitmap == null) {
            		lockBitmap = ServiceLocator.getAssetLoader().loadBitmap("build_lock.png");
            		lockIcon = new SoftReference<Bitmap>(lockBitmap);
            	}
            	
            	cornerImage.setImageBitmap(lockBitmap);
            } else {
            	cornerImage.setImageBitmap(null);
            }
            
        	Bitmap img = null;

        	// A missing cache entry and a cleared reference both leave img null, and either one
        	// sends the code into the load branch below.
        	SoftReference<Bitmap> imgRef = iconCache.get(position);

        	if (imgRef != null) {
        		img = imgRef.get();
        	}


        	String type = String.valueOf(shopItems.get(position).get("type"));
        			
    		if (img == null) {

        		if (type.equals("building")) {

	    			String iconName = String.valueOf(itemData.get("icon"));

	    			img = CommonUtils.decodeBitmap(ResourceHelper.openBuildingIcon(iconName));

	    		} else if (type.equals("resources")){

	    			img = ServiceLocator.getAssetLoader().loadBitmap("icons/" + itemData.get("icon"));
	    		}

				// The result is stored even when it is null; a reference to null reads back as
				// null, so such positions go through the load branch again on the next bind.
				iconCache.put(position, new SoftReference<Bitmap>(img));
    		}
    		
	        itemImage.setImageBitmap(img);

    		// A new listener is attached on every bind, so a recycled cell's info icon opens the
    		// item at its current position.
    		infoImage.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					ClanShopView.this.openItemSource(id);
				}
			});

            return v;
        }
        
    }    
        
    
    /**
     * GameConfig must already hold the clan shop list, because the adapter iterates it straight
     * away; the raw cast accepts the list as maps without checking its elements.
     */
    public ClanShopView(Dialog dialog) {
        super(org.cocos2d.h.c.h().b().getApplicationContext());
        
        ClanShopView.dialog = dialog;
        ClanShopView.shopItems = (ArrayList<HashMap<String, Object>>) (ArrayList) GameConfig.getInstance().getClanShop();
        
        LayoutInflater li = (LayoutInflater)org.cocos2d.h.c.h().b().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ClanShopView.shopView = (RelativeLayout) li.inflate(R.layout.clan_shop_tab, null, false);
        
        requestItems();
        setupGrid();

        addView(ClanShopView.shopView);
        
        // Unblocks the clan tab dialog, if an instance exists, once the shop tab is built.
        if (ClanTabsDialog.getInstance() != null) {
            ClanTabsDialog.getInstance().setBlocked(false);
        }
    }

    /**
     * Sends the shop data request with a callback that does nothing on either outcome, so the grid
     * shows the config list whatever the reply is.
     */
    private void requestItems() {
    	
    	ServiceLocator.getTextureCache().loadShopData(new ClanManager.ClanCallback() {
			
			@Override
			public void onSuccess(Object data) {
				
			}
			
			@Override
			public void onError() {
				
			}
		});
    }

	/**
	 * Opens the info window that matches the item's type: buildings get BuildingInfoWindow,
	 * resources get the item info window, and any other type does nothing.
	 */
	private void openItemSource(String itemId) {
		String itemType = ServiceLocator.getUserProfile().getItemType(itemId);

		if (itemType.equals("building")) {
			BuildingInfoWindow.show(itemId, true, false, false, null, null);
		} else if (itemType.equals("resources")) {
			WindowUtils.showItemInfo(itemId);
		}
	}
    
    
    private void setupGrid() {
    	
    	GridView gv = (GridView) ClanShopView.shopView.findViewById(R.id.gridview);
    	
    	ShopAdapter adapter = new ShopAdapter(org.cocos2d.h.c.h().b());    	
    	gv.setAdapter(adapter);
    	
    	// The tapped position indexes the static list directly, which relies on the list matching
    	// the adapter's order.
    	gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

            	HashMap<String, Object> itemData = ClanShopView.shopItems.get(i);
            	
            	Log.e("", "item:" + itemData);
            	
            	final String id = String.valueOf(itemData.get("id"));
            	final int server_id = CommonUtils.toInt(itemData.get("server_id"));
            	final int price = CommonUtils.toInt(itemData.get("price"));
            	// The type is the value the adapter's constructor stored in the map, so the
            	// adapter must exist before any click.
            	final String type = String.valueOf(itemData.get("type"));

            	buyItem(id, server_id, price, type);
            }
        });
    }

	/**
	 * Checks purchase limits, then asks for confirmation; the purchase request is sent only when
	 * the countdown dialog is confirmed.
	 */
	private void buyItem(final String itemId, final int serverId, final int price, final String type) {

		ResourceManager rm = ServiceLocator.getUserProfile().getResourceManager();

		String title = IslandGameController.getLocalizedStringById(R.string.itemBuying);

		String message = String.format(IslandGameController.getLocalizedStringById(R.string.clan_shop_apply_buy_text), rm.getResourceTypeName(itemId));
		String priceText = String.format(IslandGameController.getLocalizedStringById(R.string.buy_for_text), price);
		String cancelBtn = IslandGameController.getLocalizedStringById(R.string.buttonCancelText);
		
		if (type.equals("resources") && rm.isEnchant(itemId)) {

			// Enchant resources are refused when one more would pass the total cap: with 5 owned
			// and a maximum of 5, 5 + 1 > 5, so the warning shows and the method returns.
			if (rm.getTotalCount(itemId) + 1 > rm.getTotalMaxCount(itemId)) {
				MessageDialog.show(IslandGameController.getLocalizedString("warningTitleText"), IslandGameController.getLocalizedString("enchant_total_max_count_alert"), IslandGameController.getLocalizedString("buttonOkText"), null);
				return;
			}
		} else if (type.equals("building") && !ServiceLocator.getMapController().getBuildingManager().canBuild(itemId, true)) {

			String warningTitle = org.cocos2d.h.c.h().b().getString(R.string.warningTitleText);
			String enchantAlert = org.cocos2d.h.c.h().b().getString(R.string.enchant_total_max_count_alert);
			String close = org.cocos2d.h.c.h().b().getString(R.string.buttonCloseText);

			MessageDialog.show(warningTitle, enchantAlert, close, null);
			return;
		}
		
		Bitmap pointsBitmap = null;
		
		// If loading the icon fails, pointsBitmap stays null and the confirmation still opens.
		try {
			pointsBitmap = ServiceLocator.getAssetLoader().loadBitmap("clans/clan_points_small.png");
		} catch (Exception e) {
			e.printStackTrace();
		}

		CountdownDialog.show(title, message, priceText, new CountdownDialog.Callback() {
			@Override
			public void onConfirm() {
				
				ClanManager.ClanCallback callback = new ClanManager.ClanCallback() {

					@Override
					public void onSuccess(Object data) {
						
						@SuppressWarnings("unchecked")
						HashMap<String, Object> info = (HashMap<String, Object>) data;
						
						// The playerPoints value from the reply becomes the new balance shown
						// below; the cast assumes the success data is a map.
						int points = CommonUtils.toInt(info.get("playerPoints"));

						EventLogger.getInstance().logEvent("clan_shop_item_bought", "serverId", serverId, "itemId", itemId, "point", price);
						
						// These views are looked up in the static dialog, so the update goes to
						// the dialog passed to the most recently constructed ClanShopView.
						TextView lt = (TextView) dialog.findViewById(R.id.limit_text);
						TextView ptext = (TextView) dialog.findViewById(R.id.points_count_text);
						ImageView pimg = (ImageView) dialog.findViewById(R.id.points_count_image);

						lt.setVisibility(View.GONE);
						pimg.setVisibility(View.VISIBLE);
						
						ptext.setText(IslandGameController.getLocalizedStringById(R.string.clan_info_point_text) + " " + String.valueOf(points));
						
						MessageDialog.show(IslandGameController.getLocalizedStringById(R.string.gratsTitleText),
								IslandGameController.getLocalizedStringById(R.string.auction_warehouse_store_text),
								IslandGameController.getLocalizedStringById(R.string.buttonOkText),
								null, null, null);
						
						// Requests a refresh of the clan data after the purchase; both outcomes
						// are ignored here.
						ServiceLocator.getTextureCache().refreshClanData(new ClanManager.ClanCallback() {
							
							@Override
							public void onSuccess(Object data) {
								
							}
							
							@Override
							public void onError() {
								
							}
						});


					}
					
					@Override
					public void onError() {
					}
				};
				
				
				// The callback's onError is empty, so a failed purchase leaves the views unchanged
				// and shows nothing.
				ServiceLocator.getTextureCache().buyShopItem(itemId, serverId, price, callback);
			}
		}, pointsBitmap, cancelBtn, null, null);
	}

}
