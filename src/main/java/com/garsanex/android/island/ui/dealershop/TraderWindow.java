/*
 * Runs a trader building's shop as an Android dialog over a paused cocos2d scene, with a shop tab
 * showing the trader's current stock and a catalog tab listing everything the trader can sell.
 * show() blocks touch dispatch, pauses the director and posts construction to the UI thread;
 * createLandScapeDialog then wires the views, the two grid adapters, the notification observers
 * and a one-second timer that calls updateDialog. Stock lives in _traderContent, a list of item
 * maps whose "sold" entry is the string "true" or "false", and every change is written back with
 * setTraderShopContent. A purchase marks an item sold, and once no unsold item remains the trader
 * leaves and the shop tab shows the come-back panel instead. Dismissing clears the static showed
 * flag, removes both observers and stops the timer.
 */
package com.garsanex.android.island.ui.dealershop;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.LogManager;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.AlertSingleLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.buildings.TraderBuilding;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.PurchaseWindow;
import com.garsanex.android.island.ui.WarehouseWindow;
import com.garsanex.android.island.ui.WindowDialog;
import com.garsanex.android.island.ui.WindowUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;

/**
 * Dialog window for one TraderBuilding; the static showed flag lets only one instance be open at a
 * time.
 */
public class TraderWindow extends WindowDialog {

	private GridView mGridViewCatalog;
	private GridView mGridViewShop;
	
	/**
	 * Panels that updateDialog shows or hides according to whether the trader is home and which
	 * tab is active.
	 */
	private RelativeLayout catalog_layout;
	private RelativeLayout shop_layout;
	private RelativeLayout in_out_layout;
	
	/**
	 * Countdown to the trader's next state change, rewritten on every timer tick.
	 */
	private TextView mTimerView;
	private TextView mComeInOutView;

	/**
	 * Runs updateContentAll: it refreshes the stock while the trader is home and calls the trader
	 * back while away; text_update_comeback carries the matching label.
	 */
	private Button btn_update;
	private TextView text_update_comeback;

	
	/**
	 * Only one of these two avatars is visible: the first while the trader is home, the second
	 * while away.
	 */
	private ImageView avatar_leonid_in;
	private ImageView avatar_leonid_out;
	
	private ImageView avatar_glass;
	
	private TextView info_text_up;
	private RelativeLayout bottom_layout;

	
	/**
	 * Item names kept index-aligned with _traderContent; the shop adapter reads both lists at the
	 * same position, so they must always be rebuilt together.
	 */
	private ArrayList<String> mItemNamesShop = new ArrayList<String>();

	private TraderBuilding _trader;
	/**
	 * Current stock as item maps with "name", "resources" (price map of resource key to count
	 * string), "sold" and, for blueprints, "isBlueprint" and "partNum"; the same list object is
	 * handed to the trader for storage.
	 */
	private ArrayList<Object> _traderContent;
	
	/**
	 * Static guard set by show() and cleared by onDialogDismiss or initDialogFail; while it is
	 * true further show() calls do nothing.
	 */
	private static boolean showed = false;
    private boolean mButtonLock = false;
    /**
     * Static, so a reopened window starts on the last used tab; 0 is the shop and 1 the catalog.
     * It is also packed into cell view tags.
     */
    private static int activeTab = 0;
		
    private ShopGridViewAdapter mAdapterShop;
    
    private CatalogGridViewAdapter mAdapterCatalog;
    /**
     * Single-thread scheduler that drives updateDialog once a second while the dialog is open.
     */
    private ScheduledThreadPoolExecutor mExecutor;

    private Params mParams;

    private ImageView sold_image;
    
    Random r = new Random();
    
    /**
     * Private so windows come only from show(), which holds the single-instance guard; the trader
     * is kept in Params for the dialog build.
     */
    private TraderWindow(TraderBuilding trader){
        mParams = new Params(trader);
        createDialog();
    }
    
    /**
     * Opens the window for the given trader unless one is already open.
     */
    static public void show(TraderBuilding trader) {

		
        if (showed)
            return;
        showed = true;
        

        // Touch dispatch is switched off and the director paused before the dialog exists, so the
        // game scene stops reacting while the window opens.
        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
        CCDirector.sharedDirector().pause();
        
        // View.post runs the constructor on the UI thread, where the dialog and its views must be
        // created.
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
               new TraderWindow(trader);
            }
        });
    }
    
    /**
     * Runs on the GL thread through the dismiss listener; the showed check makes a second call a
     * no-op, so observers are removed and the executor stopped only once.
     */
    private void onDialogDismiss() {
        if (!showed)
            return;
        showed = false;
        NotificationCenter.defaultCenter().removeObserver(NotifyTraderShopItemBuy);
        NotificationCenter.defaultCenter().removeObserver(NotifyTraderShopUpdateGridView);
        // Stops the periodic updateDialog so no more UI updates are queued after the dialog is
        // gone.
        mExecutor.shutdownNow();
        discard();
    }
    
    /**
     * Rebuilds mItemNamesShop from the trader's stored stock; when that stock is empty it draws a
     * new random set and stores it back, so the next open shows the same items.
     */
    private void setItemNames(){
    	mItemNamesShop = new ArrayList<String>();
    	
    	_traderContent = _trader.getTraderShopContent(); 	
 		// A non-empty stored list is reused as is; an empty one takes the else branch and is
 		// replaced.
 		if (_traderContent.size()!=0 && _traderContent != null){
 			for (Object item:_traderContent){
    			mItemNamesShop.add((String) ((HashMap<String, Object>) item).get("name"));
    		}
 		} else {
 			mItemNamesShop.clear();
 			_traderContent.clear();

 			// getRandomItems supplies a fresh list, which replaces the cleared one and is then
 			// saved on the trader.
 			_traderContent = _trader.getRandomItems();
 			for (Object item:_traderContent){
    			String name = (String) ((HashMap<String, Object>) item).get("name");
				mItemNamesShop.add(name);
    		}
 			_trader.setTraderShopContent(_traderContent);
 		}
 		
     }
    
    /**
     * On a failed build the guard is reset, otherwise show() would refuse to open any later
     * window.
     */
    @Override
    public void initDialogFail() {
        super.initDialogFail();
        showed = false;
    }

    /**
     * Builds the whole window; _trader must be set first because the shop adapter's constructor
     * calls setItemNames, which reads it.
     */
    @Override
    public void createLandScapeDialog() { 	
        _trader = mParams.trader;
        
    	dialog().setContentView(R.layout.dealer_shop_window);
    	
    	// Catalog adapter content comes from static shop data; the shop adapter's content comes
    	// from the trader.
    	mGridViewCatalog = (GridView) dialog().findViewById(R.id.gridview);
        mAdapterCatalog = new CatalogGridViewAdapter(CCDirector.sharedDirector().getActivity());
        mGridViewCatalog.setAdapter(mAdapterCatalog);
        
    	mGridViewShop = (GridView) dialog().findViewById(R.id.shop_dealer_gridView);
        mAdapterShop = new ShopGridViewAdapter(CCDirector.sharedDirector().getActivity());
        mGridViewShop.setAdapter(mAdapterShop);  

        catalog_layout = (RelativeLayout) dialog().findViewById(R.id.catalog_layout);
        shop_layout = (RelativeLayout) dialog().findViewById(R.id.shop_layout);
        in_out_layout = (RelativeLayout) dialog().findViewById(R.id.in_out_layout);
          
        mTimerView = (TextView) dialog().findViewById(R.id.textView2);
        mComeInOutView = (TextView) dialog().findViewById(R.id.textView1);
        
        btn_update = (Button) dialog().findViewById(R.id.btn_ok);
        text_update_comeback = (TextView) dialog().findViewById(R.id.textView6);
        
        avatar_leonid_in = (ImageView) dialog().findViewById(R.id.imageView1);
        avatar_leonid_out = (ImageView) dialog().findViewById(R.id.ImageView01);
        
        avatar_glass = (ImageView) dialog().findViewById(R.id.imageView10);
        
        // Avatar bitmaps are scaled by screen density; at density 2.0 a 50 by 40 image becomes 100
        // by 80.
        float scale = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density;
        
    	Bitmap  glass = null;
        // If loading or scaling fails, glass stays null or unscaled and the view keeps whatever
        // the layout gave it.
        try {
        	glass = ServiceLocator.getContentService().getImage("glassAvatar.png");
        	glass = Bitmap.createScaledBitmap(glass, (int)(glass.getWidth() * scale), (int)(glass.getHeight() * scale), true);
		} catch (Exception e) { }
        
        if(glass != null){
        	avatar_glass.setImageBitmap(glass);
        }

        sold_image = (ImageView) dialog().findViewById(R.id.sold_image);
      
    	// Same load-and-scale pattern for the home avatar; a failure is logged and the image left
    	// unset.
    	Bitmap  img_in = null;
        try {
        	img_in  = ServiceLocator.getContentService().getImage("ipad/traderAvatar.png");
        	img_in = Bitmap.createScaledBitmap(img_in, (int)(img_in.getWidth() * scale), (int)(img_in.getHeight() * scale), true);
        } catch (Exception e) {
        	Log.e("TraderWindow", "icon lost: ipad/traderAvatar.png");
        }
        
        if(img_in  != null){
        	avatar_leonid_in.setImageBitmap(img_in);
        }
        
        // Away avatar, loaded the same way; updateDialog toggles which of the two is visible.
        Bitmap  img_out = null;
        try {
        	img_out = ServiceLocator.getContentService().getImage("ipad/traderAvatarInactive.png");
        	img_out = Bitmap.createScaledBitmap(img_out, (int)(img_out.getWidth() * scale), (int)(img_out.getHeight() * scale), true);
        } catch (Exception e) { 
        	Log.e("TraderWindow", "icon lost: ipad/traderAvatarInactive.png");
        }
        
        if(img_out != null){
        	avatar_leonid_out.setImageBitmap(img_out);
        }     
        
        info_text_up = (TextView) dialog().findViewById(R.id.info_text_up);
        
        bottom_layout = (RelativeLayout) dialog().findViewById(R.id.bottom_layout);
        
        // One update before showing so the first frame already has the correct timer, avatar and
        // panel visibility.
        updateDialog();
                
        dialog().show();
        
        // First tick after one second, then every second; updateDialog itself moves the work onto
        // the UI thread because this executor thread may not touch views.
        mExecutor = new ScheduledThreadPoolExecutor(1);
        mExecutor.scheduleAtFixedRate(
            new Runnable() {
                @Override
                public void run() {
                	updateDialog();
                }
            },
            1000, 1000, TimeUnit.MILLISECONDS);
        
        // Each tab button's tag holds its index, shop 0 and catalog 1, which the click listener
        // copies into activeTab.
        int tabIds[] = { R.id.shop_dealer_tab, R.id.catalog_dealer_tab };
        for (int i = 0; i < tabIds.length; ++i) {
            View pageset = dialog().findViewById(tabIds[i]);
            pageset.setTag(i);
        }
        // A tab click only changes activeTab and resets the grid position; the panels themselves
        // switch on the next timer tick, up to a second later.
        View.OnClickListener tabclick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundSystem.playSound(R.raw.mouse_click);
                activeTab = (Integer) v.getTag();
                // While home both grids can be visible, so the tapped one scrolls back to the top;
                // while away only the catalog grid is shown, so only it is reset.
                if (_trader.isHome()){
                	switch (activeTab) {
                		case 0: {
                    	 mGridViewShop.setSelection(0); 
                    	 break;
                		}
                		case 1: {
                    	mGridViewCatalog.setSelection(0);
                    	break;
                		}
                	}            	
                } else {
                	if(activeTab == 1)
                		mGridViewCatalog.setSelection(0);
                }
                	
            }
        };
        for (int i = 0; i < tabIds.length; ++i) {
        	RadioButton b = (RadioButton) dialog().findViewById(tabIds[i]);
            b.setOnClickListener(tabclick);
        }
        RadioGroup tabs = (RadioGroup) dialog().findViewById(R.id.tabs);
        // Restores the tab remembered in the static activeTab.
        tabs.check(tabIds[activeTab]);
        
        Button close = (Button) dialog().findViewById(R.id.button_close);
        close.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// cancel() runs the cancel listener (click sound) and then dismisses, which
				// reaches onDialogDismiss.
				dialog().cancel();				
			}
		});    
        
        btn_update.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				updateContentAll();				
			}
		}); 
        
        // Cleanup is queued onto the GL thread with queueEvent rather than run on the UI thread.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                    	onDialogDismiss();
                    }
                });
            }
        });
        
        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                appear();
            }
        });
        
        // Cancel only plays a sound on the GL thread; the matching dismiss does the cleanup.
        dialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            	CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        actionCancel();
                    }
                });
            }
        });
        
        // Handles an item bought elsewhere: data is the item map from _traderContent, which is
        // marked sold, saved and redrawn; if no unsold item remains the trader leaves. The alert's
        // warehouse button opens tab 3 for blueprints and tab 1 otherwise.
        NotifyTraderShopItemBuy = new NotificationObserver("NotifyTradershopItemBought") {
            @Override
            public void onMessage(Object sender, Object data) {	
            	if (_trader.isHome()){
            		int tabIndex = 1;
            		HashMap<String, Object> item = (HashMap<String, Object>) data;
            		if (item.containsKey("isBlueprint") && (Boolean) item.get("isBlueprint")) {
    					tabIndex = 3;
    				} else {
    					tabIndex = 1;
    				}
            		
        		 	int i = tabIndex;
   	                 AlertLayer.showAlert(
   	                		 CCDirector.sharedDirector().getActivity().getString(R.string.resourcesBuyingTitle),
   	                		 CCDirector.sharedDirector().getActivity().getString(R.string.scrollBoughtText),
   	                 		 null, null,
   	                 		 CCDirector.sharedDirector().getActivity().getString(R.string.toWarehouse),
   	                 		 new AlertLayer.OnClickListener() {
   	                 		   @Override
   	                 		   public void onClick() {
   	                 			  dialog().dismiss();
   	                 			  WarehouseWindow.show((Integer)i);
   	                 		   }
   	                 		 },
   	                 		 null);
        		 	
            		int index = _traderContent.indexOf(data);
            		// The sold flag is stored as the string "true", matching the string
            		// comparisons used when scanning and drawing.
            		item.put("sold", new String("true"));           
            		AchievementsLogic.sharedLogic().addValue(1, "count_trader_buying");
            		_trader.setTraderShopContent(_traderContent);
            		mAdapterShop.notifyDataSetChanged(); 
            		
            		// The trader stays while at least one item still has "sold" equal to "false";
            		// with three items of which two are sold, hasActive ends true.
            		boolean hasActive = false;
            		for (int j = 0; j < _traderContent.size(); j++){
            			HashMap<String, Object> mitem = (HashMap<String, Object>) _traderContent.get(j);
            			if (((String)mitem.get("sold")).equals("false"))
            				hasActive = true;
            		}
            		if (!hasActive){
            			// The bonus buff flag is set before the state timer is reset, so it is
            			// already in place when the away period starts.
            			if(ServiceLocator.getBonuses().valueForBuffParam("global_decrease_leo_time_to_return_buff") > 0){
        					_trader.setBuffLeoReturnTimeActivated(true);
        				}           			
            			_trader.resetStateTime();
            			_trader.setHome(false);
            			_trader.setSymbol(_trader.inactiveSymbol());
            			_trader.updateContent();   
            		}
            	} else {
            	    // If the trader is already away the purchase is refused with the generic
            	    // alert.
            	    WindowUtils.showCantCompleteAlert();
            	}
            }
        };
        NotificationCenter.defaultCenter().addObserver(NotifyTraderShopItemBuy);
        
        // Reloads names and stock from the trader when the shop content changes elsewhere, then
        // redraws the shop grid.
        NotifyTraderShopUpdateGridView = new NotificationObserver("NotifyTraderShopUpdateGridView") {
            @Override
            public void onMessage(Object sender, Object data) {	
        		setItemNames();
            	mAdapterShop.notifyDataSetChanged(); 
            }
        };
        NotificationCenter.defaultCenter().addObserver(NotifyTraderShopUpdateGridView);
        
        dialog().show();
    }
    
    public void actionCancel(){
    	SoundSystem.playSound(R.raw.mouse_click);
    }
    
    private NotificationObserver NotifyTraderShopItemBuy;
    private NotificationObserver NotifyTraderShopUpdateGridView;
	
    /**
     * Refreshes timer, avatars, labels and panel visibility on the UI thread; _trader.update()
     * runs first so isHome and stateTime are current. The remaining time is the state length minus
     * elapsed state time, so an active time of 3600 with a state time of 1200 passes 2400 to
     * AndroidHelpers.timeStr.
     */
    private void updateDialog() {
		CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    			_trader.update();
    			if(_trader.isHome()){    			
    				int time = _trader.activeTime() - (int) _trader.stateTime();	    			
    				mTimerView.setText(String.valueOf(AndroidHelpers.timeStr(time)));	
    				
    				avatar_leonid_in.setVisibility(View.VISIBLE);
    		        avatar_leonid_out.setVisibility(View.GONE);	
    		        
    		        Resources res = CCDirector.sharedDirector().getActivity().getResources();
    		        String new_str = res.getString(R.string.traderUpdateContentAll);
    		        // The label resource is a format string and receives 5 as its argument.
    		        String format = String.format(new_str, 5);
    		        text_update_comeback.setText(format);
    		        
    		    	mComeInOutView.setText(R.string.trader_shop_come_out);
    		    	
    		    	
    		    	// Home: the shop tab shows the shop panel and bottom bar with the shop hint;
    		    	// the catalog tab shows only the catalog with its hint.
    		    	switch (activeTab) {
    		    		case 0: {
    		    	    	in_out_layout.setVisibility(View.GONE);
    		    	    	shop_layout.setVisibility(View.VISIBLE);
    		    	    	
    		    	    	info_text_up.setVisibility(View.VISIBLE);
    		    	    	info_text_up.setText(R.string.trader_info_text_up_shop);
    		    	    	catalog_layout.setVisibility(View.INVISIBLE);
    		    	    	bottom_layout.setVisibility(View.VISIBLE);
    		    	    	
    		    	    	break;
    		    	    }
    		    	    case 1: {

    		    	    	in_out_layout.setVisibility(View.GONE);
    		    	    	shop_layout.setVisibility(View.INVISIBLE);
    		    	    	catalog_layout.setVisibility(View.VISIBLE);
    		    	    	
    		    	    	info_text_up.setVisibility(View.VISIBLE);
    		    	    	info_text_up.setText(R.string.trader_info_text_up_catalog);
    		    	    	bottom_layout.setVisibility(View.INVISIBLE);
    		    	    	
    		    	    	break;
    		    	    }
    		    	}	    		    	
    			} else {    		    	   			
    			    // Away: the countdown uses inactiveTime, giving the time until the trader
    			    // returns.
    			    int time = _trader.inactiveTime() - (int) _trader.stateTime();	    			
        			mTimerView.setText(String.valueOf(AndroidHelpers.timeStr(time)));		
        			
        			avatar_leonid_in.setVisibility(View.GONE);
        	        avatar_leonid_out.setVisibility(View.VISIBLE);
        	        
        	        mComeInOutView.setText(R.string.trader_shop_come_back);
        	        
        	        Resources res = CCDirector.sharedDirector().getActivity().getResources();
        	        String new_str = res.getString(R.string.traderGoBack);
        	        String format = String.format(new_str, 5);
        	        text_update_comeback.setText(format);
        	        
    		    	// Away on the shop tab, the come-back panel replaces the shop grid and the
    		    	// hint is hidden; the catalog tab looks the same as when home.
    		    	switch (activeTab) {
    		    		case 0: {
    		    	    	in_out_layout.setVisibility(View.VISIBLE);
    		    	    	info_text_up.setVisibility(View.GONE);
    		    	    	
    		    	    	shop_layout.setVisibility(View.GONE);
    		    	    	catalog_layout.setVisibility(View.INVISIBLE);
    		    	    	bottom_layout.setVisibility(View.VISIBLE);
    		    	    	
    		    	    	break;
    		    	    }
    		    	    case 1: {
					
    		    	    	in_out_layout.setVisibility(View.GONE);
    		    	    	shop_layout.setVisibility(View.GONE);
    		    	    	catalog_layout.setVisibility(View.VISIBLE);
    		    	    	
    		    	    	info_text_up.setVisibility(View.VISIBLE);
    		    	    	info_text_up.setText(R.string.trader_info_text_up_catalog);
    		    	    	bottom_layout.setVisibility(View.INVISIBLE);
    		    	    	
    		    	    	break;
    		    	    }
    		    	}
    	    	}
    		}});   
    }
        
    /**
     * Button action. Home: asks to replace the stock with a new random set. Away: asks to bring
     * the trader back. Either path needs at least 5 of money2 and takes 5; without it a
     * not-enough-money alert offers the purchase window. Prices from StaticInfo are used only in
     * the alert text.
     */
    private void updateContentAll() {
    	Resources res = CCDirector.sharedDirector().getActivity().getResources();       
    	
    	StaticInfo.instance();
    	HashMap<String, Object> traderShop = StaticInfo.traderShop();
    	Integer returnPrice, updatePrice;
        returnPrice = (Integer) traderShop.get("returnPrice");
        updatePrice = (Integer) traderShop.get("updatePrice");
    	
        if(_trader.isHome()){	
        	
        	if (ServiceLocator.getProfileState().getMoney2() >= 5) {
		        	String titleUpdate = CCDirector.sharedDirector().getActivity().getString(R.string.trader_shop_update_title);
		        	String textUpdate = String.format(res.getString(R.string.trader_shop_update_text), updatePrice);
		        	String buttonTextUpdateNo = CCDirector.sharedDirector().getActivity().getString(R.string.buttonNoText);
		        	AlertSingleLayer.showAlert(titleUpdate, textUpdate, CCDirector.sharedDirector().getActivity().getString(R.string.buttonYesText), new AlertSingleLayer.OnClickListener()
		        	{
		        		public void onClick()
		        		{ 	        	        	
		        			// Checked again on confirm because the timer may send the trader away
		        			// while the alert is open.
		        			if (!_trader.isHome()){
		        			    WindowUtils.showCantCompleteAlert();
		        				return;
		        			}
		        			
		        			// Both parallel lists are cleared and refilled from the same new list,
		        			// keeping names and items index-aligned.
		        			mItemNamesShop.clear();  	
		        	        _traderContent.clear();
		        	        
		        	    	_traderContent = _trader.getRandomItems();
		        			for (Object item:_traderContent){
		    	    			String name = (String) ((HashMap<String, Object>) item).get("name");
		    					mItemNamesShop.add(name);
		    	    		}     			         			
		        			// Charges 5 of money2 and logs the spend before the new stock is
		        			// saved.
		        			ServiceLocator.getProfileState().applyMoney2(-5);
		        			LogManager.instance().logEvent("egi", "type", "action", "cost", 5, "itemId", "traderContentUpdate");
		        			_trader.setTraderShopContent(_traderContent);
		        			AchievementsLogic.sharedLogic().addValue(1, "count_trader_updated");
		        			// Scroll and selection reset now, and again after layout via post, so
		        			// the grid opens the new stock at the first cell.
		        			mGridViewShop.scrollTo(0, 0);
		        			mGridViewShop.setSelection(0);
		        			mGridViewShop.clearFocus();
		        			mAdapterShop.notifyDataSetChanged();
		        			mGridViewShop.post(new Runnable() {
                                @Override
                                public void run() {
                                	mGridViewShop.setSelection(0);
                                }
                            });
		        		}	
		        	}, buttonTextUpdateNo, null);							
        	} else {
        		String titleText = CCDirector.sharedDirector().getActivity().getString(R.string.cantBuyRegionTitleError);
	        	String moneyText = CCDirector.sharedDirector().getActivity().getString(R.string.notEnoughMoney1Error);
	        	String buttonTextCancel = CCDirector.sharedDirector().getActivity().getString(R.string.buttonCancelText);
	        	AlertLayer.showAlert(titleText, moneyText, CCDirector.sharedDirector().getActivity().getString(R.string.depositMoneyText), new AlertLayer.OnClickListener()
	        	{
	        		public void onClick()
	        		{ 
	        			PurchaseWindow.showWithPiastres();
	        		}	
	        	}, buttonTextCancel, null);
        	}	        			
        } else {
        	
        		if (ServiceLocator.getProfileState().getMoney2() >= 5) {
		        	String titleReturn = CCDirector.sharedDirector().getActivity().getString(R.string.trader_shop_return_trader_title);
		        	String textReturn = String.format(res.getString(R.string.trader_shop_return_trader_text), returnPrice);
		        	String buttonTextReturnNo = CCDirector.sharedDirector().getActivity().getString(R.string.buttonNoText);
		        	
		        	AlertLayer.showAlert(titleReturn, textReturn, CCDirector.sharedDirector().getActivity().getString(R.string.buttonYesText), new AlertLayer.OnClickListener()
		        	{
		        		public void onClick()
		        		{
		        			// Guards against the trader having come back on its own while the
		        			// alert was open.
		        			if (_trader.isHome()){
		        			    WindowUtils.showCantCompleteAlert();
		        				return;
		        			}
		        			
		        			// Starts a fresh home period: timer reset, home flag set and the
		        			// building shows its active symbol.
		        			_trader.resetStateTime();
		        			_trader.setHome(true);
		        			
		        			_trader.setSymbol(_trader.activeSymbol());
		        			
	        				ServiceLocator.getProfileState().applyMoney2(-5);
		        			LogManager.instance().logEvent("egi", "type", "action", "cost", 5, "itemId", "traderContentUpdate");
		        			
		        			mAdapterShop.notifyDataSetChanged();
		        		}	
		        	}, buttonTextReturnNo, null);
		        	 
        		} else {
        			String titleText = CCDirector.sharedDirector().getActivity().getString(R.string.cantBuyRegionTitleError);
    	        	String moneyText = CCDirector.sharedDirector().getActivity().getString(R.string.notEnoughMoney1Error);
    	        	String buttonTextCancel = CCDirector.sharedDirector().getActivity().getString(R.string.buttonCancelText);
    	        	AlertLayer.showAlert(titleText, moneyText, CCDirector.sharedDirector().getActivity().getString(R.string.depositMoneyText), new AlertLayer.OnClickListener()
    	        	{
    	        		public void onClick()
    	        		{ 
    	        			PurchaseWindow.showWithPiastres();
    	        		}	
    	        	}, buttonTextCancel, null);
        		}               	        	      		
               
        }
    }

	/**
	 * Buys one shop item if the player holds its price. A one-entry price is checked and charged
	 * per key; a three-entry price is read by the fixed keys golden_ring, shell and pearl. Any
	 * other size changes nothing. Afterwards the whole stock is scanned and the trader leaves if
	 * nothing unsold is left.
	 */
	@SuppressWarnings("unchecked")
	private void actionBuy(final HashMap<String, Object> _item, int id){	
		
		HashMap<String, Object> item = _item;
		
		final String name = (String) item.get("name");
		final HashMap<String, String> resources = (HashMap<String, String>) item.get("resources");
		Set<String> keys = resources.keySet();
		
		// The number of price entries picks the branch and matches the cost slots drawn by
		// ShopGridViewAdapter.
		switch (resources.size()) {
			case 1:
				for (String key:keys) {
					
					final String value = resources.get(key);
					
					// Price counts are strings parsed to long; holding 5 against a price of "3"
					// buys, holding 2 opens the missing-resources window instead.
					if (ServiceLocator.getProfileState().getResourceManager().resourceCount(key) >= Long.parseLong(value)){

						// The item is marked sold and saved before resources change, so the
						// refreshed grid already shows it as sold.
						item.put("sold", new String("true"));
						
						if (key.equals("crystal_glue"))
							AchievementsLogic.sharedLogic().addValue(1, "crystal_glue_resources_bought");
						
						_trader.setTraderShopContent(_traderContent);
						mAdapterShop.notifyDataSetChanged(); 
						// applyResource is given the price for the paid key, then one unit of the
						// bought item is added.
						ServiceLocator.getProfileState().getResourceManager().applyResource(key, Long.parseLong(value));
	        			ServiceLocator.getProfileState().getResourceManager().addResource((String) item.get("name"), 1);
	        			
		        		String titleText = CCDirector.sharedDirector().getActivity().getString(R.string.resourcesBuyingTitle);
			            String moneyText = CCDirector.sharedDirector().getActivity().getString(R.string.scrollBoughtText);
			            String buttonTextShop = CCDirector.sharedDirector().getActivity().getString(R.string.toWarehouse);
	        			AchievementsLogic.sharedLogic().addValue(1, "count_trader_buying");
			            AlertLayer.showAlert(titleText, moneyText, null, null, buttonTextShop, new AlertLayer.OnClickListener()
		                {
		                    public void onClick()
		                    {
		                    	dialog().dismiss();
		                    	WarehouseWindow.show((Integer)2);
		                    }
		                }, null);
	        			
	        		} else {
	        			
	        			// Not enough resources: shows the item in TraderResourcesWindows with an
	        			// empty callback.
	        			TraderResourcesWindows.show(item, new TraderResourcesWindows.WindowCallback() {
	        				@Override
	        				public void onOk() {
	        				}
	        			}, 0);
	        		}
				}
				break;
				
			case 0:
				break;
				
			// A three-resource price must hold exactly these three keys, since each value is
			// parsed with Long.parseLong.
			case 3: {
				
				String value = resources.get("golden_ring");
				String value2 = resources.get("shell");
				String value3 = resources.get("pearl");
				
				long count = ServiceLocator.getProfileState().getResourceManager().resourceCount("golden_ring");
				long count2 = ServiceLocator.getProfileState().getResourceManager().resourceCount("shell");
				long count3 = ServiceLocator.getProfileState().getResourceManager().resourceCount("pearl");
				
				if (count >= Long.parseLong(value) &&
					count2 >= Long.parseLong(value2)  &&
					count3 >= Long.parseLong(value3)){
					
					item.put("sold", new String("true"));

					_trader.setTraderShopContent(_traderContent);
					mAdapterShop.notifyDataSetChanged();

					ServiceLocator.getProfileState().getResourceManager().applyResource("golden_ring", Long.parseLong(value));
					ServiceLocator.getProfileState().getResourceManager().applyResource("shell", Long.parseLong(value2));
					ServiceLocator.getProfileState().getResourceManager().applyResource("pearl", Long.parseLong(value3));
					
					// Picks the warehouse tab for the alert button: 3 for a blueprint part, 2 for
					// a recipe, 1 for any other resource.
					int tabIndex = 1;
					String resName = (String) item.get("name");
					if (resName.equals("crystal_glue")) {
						AchievementsLogic.sharedLogic().addValue(1, "crystal_glue_resources_bought");
						Log.e("crystal_glue", "resources bought");
					}
    				// Blueprints receive one part of the stored partNum through the blueprint
    				// manager; everything else is added as a resource.
    				if (ServiceLocator.getProfileState().getBlueprintManager().isBlueprint(resName)){	    				
    					ServiceLocator.getProfileState().getBlueprintManager().addBlueprintPart(
    							(String) item.get("name"), Integer.parseInt((String) item.get("partNum")), 1);
    					tabIndex = 3;
    					
    				} else {
    					
    					if (ServiceLocator.getProfileState().getResourceManager().resourceType(resName).equals("recipe")){
    						ServiceLocator.getProfileState().getResourceManager().addResource(resName, 1);
    						tabIndex = 2;
    					} else {
    						ServiceLocator.getProfileState().getResourceManager().addResource(resName, 1);
    						tabIndex = 1;
    					}
    				}
    				
       		        final int i = tabIndex;
       		        
	                String titleText = CCDirector.sharedDirector().getActivity().getString(R.string.resourcesBuyingTitle);
		            String moneyText = CCDirector.sharedDirector().getActivity().getString(R.string.scrollBoughtText);
		            String buttonTextShop = CCDirector.sharedDirector().getActivity().getString(R.string.toWarehouse);
	                AchievementsLogic.sharedLogic().addValue(1, "count_trader_buying");
		            AlertLayer.showAlert(titleText, moneyText, null, null, 
		            					buttonTextShop, 
		            					new AlertLayer.OnClickListener() {
		                                        public void onClick() {
		                                        	WarehouseWindow.show((Integer)i);
		                                        }			                                        		
		            }, null);
					
				} else {
					
                    TraderResourcesWindows.show(item);
				}
				break;
			}
		}
		
		
		// Runs after every branch, including an unaffordable or zero-price item, so the trader
		// leaves as soon as every item reads "sold" "true".
		boolean hasActive = false;
		for (int j = 0; j < _traderContent.size(); j++){
			item = (HashMap<String, Object>) _traderContent.get(j);
			if (((String)item.get("sold")).equals("false"))
				hasActive = true;
		}
		if (!hasActive){
			if(ServiceLocator.getBonuses().valueForBuffParam("global_decrease_leo_time_to_return_buff") > 0){
				_trader.setBuffLeoReturnTimeActivated(true);
			}           			
			_trader.resetStateTime();
			_trader.setHome(false);
			
			// Sends the trader away: new content is requested from the building and the inactive
			// symbol shown.
			_trader.updateContent();
			_trader.setSymbol(_trader.inactiveSymbol());
		}
    }

    /**
     * Grid adapter for the current stock; its constructor runs setItemNames, so _traderContent is
     * filled before getCount is first called.
     */
    public class ShopGridViewAdapter extends BaseAdapter {
        private Context mContext;
        
        /**
         * Bitmaps held by soft reference, keyed by item name or by name plus "_" plus part number
         * for blueprints; a cleared reference is decoded again on the next draw.
         */
        HashMap<String, SoftReference<Bitmap>> imageSoftCache = new HashMap<String, SoftReference<Bitmap>>();

        public ShopGridViewAdapter(Context c) {
            mContext = c;
            setItemNames();
        }

        @Override
        public int getCount() {
            return _traderContent.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }
        
        public void clearImageCache() {
        	imageSoftCache.clear();
        }

        @SuppressWarnings("unchecked")
		@Override
        public View getView(final int position, View convertView, ViewGroup parent) {
        	
        	// A recycled cell is reused as is; every view inside it is rebound below, so no state
        	// may be left from its previous item.
        	View view = null;
        	final int pos = position;

            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.trader_shop_cell, parent, false);
            } else {
            	view = convertView;
        	}
            
            // Tag packs the tab into the high 16 bits and the position into the low bits; tab 1 at
            // position 5 gives 65536 + 5 = 65541.
            view.setTag(new Integer((activeTab << 16) | position));
                        
            TextView titleTextView = (TextView) view.findViewById(R.id.titleTextView);
            TextView descTextView = (TextView) view.findViewById(R.id.descTextView);
            ImageView costImageView = (ImageView) view.findViewById(R.id.imageView1);       
            
            ImageView cellImage1 = (ImageView) view.findViewById(R.id.imageView6);
            ImageView cellImage2 = (ImageView) view.findViewById(R.id.ImageView01);
            ImageView cellImage3 = (ImageView) view.findViewById(R.id.ImageView03);
            
            ImageView border1 = (ImageView) view.findViewById(R.id.panel_border);
            ImageView border2 = (ImageView) view.findViewById(R.id.ImageView02);
            ImageView border3 = (ImageView) view.findViewById(R.id.ImageView04);
            // All three borders start hidden because a recycled cell may still show them; each is
            // shown again only when the player holds enough of that resource.
            border1.setVisibility(View.INVISIBLE);
            border2.setVisibility(View.INVISIBLE);
            border3.setVisibility(View.INVISIBLE);
                       
            TextView countTextView_1= (TextView) view.findViewById(R.id.textView1);
            TextView countTextView_2 = (TextView) view.findViewById(R.id.TextView01);
            TextView countTextView_3 = (TextView) view.findViewById(R.id.TextView02);
            
            RelativeLayout ring_layout = (RelativeLayout) view.findViewById(R.id.ring_layout);
            RelativeLayout shell_layout = (RelativeLayout) view.findViewById(R.id.shell_layout);
            RelativeLayout perl_layout = (RelativeLayout) view.findViewById(R.id.perl_layout);
            
            final String name = mItemNamesShop.get(position);
            
            Resources res = CCDirector.sharedDirector().getActivity().getResources(); 
            
            final HashMap<String, Object> item = (HashMap<String, Object>) _traderContent.get(pos);
            String itemName = (String) item.get("name");
			
            String partNum = "";
            // Blueprint cells show the blueprint name and a description built from the part
            // number; resource cells use the resource name id and a description key built from the
            // name.
            if (item.containsKey("isBlueprint") && (Boolean) item.get("isBlueprint")) {
            	
            	partNum = (String) item.get("partNum");
        		titleTextView.setText(Game.getStringById(itemName));
	        	descTextView.setText(Game.getStringById(String.format(res.getString(R.string.blueprintDescription), Integer.parseInt(partNum), Game.getStringById(itemName))));
            } else {
            	titleTextView.setText(Game.getStringById(ServiceLocator.getProfileState().getResourceManager().resourceNameId(itemName)));
	        	descTextView.setText(Game.getStringById(String.format("resource_%s_description", itemName)));
            }
        	
	        costImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only non-blueprint items open the resource info view when the icon is
					// tapped.
					if (!item.containsKey("isBlueprint")) {
						WindowUtils.showResourceInfo(itemName);
					}
				}
			});
        	
            HashMap<String, String> resources = (HashMap<String, String>) item.get("resources");
			Set<String> keys = resources.keySet();
			
			try {
				String iconPath;
				String imageCacheKey;
				if (item.containsKey("isBlueprint") && (Boolean) item.get("isBlueprint")) {
					iconPath = null;
					imageCacheKey = itemName + "_" + partNum;
				} else {
					iconPath = ServiceLocator.getProfileState().getResourceManager().resourceCondIcon(itemName);
					imageCacheKey = itemName;
				}
				
				// Uses the cached bitmap while its soft reference still holds it; otherwise
				// decodes from the content service or builds the blueprint image, then caches it.
				SoftReference<Bitmap> imgRef = imageSoftCache.get(imageCacheKey);
				Bitmap img = null;
				if(imgRef != null)
					img = imgRef.get();
				
				if(img == null) {
					if (item.containsKey("isBlueprint") && (Boolean) item.get("isBlueprint")) {
						img = ServiceLocator.getProfileState().getBlueprintManager().createBlueprintShopBitmap(itemName, partNum);
					} else {
		                InputStream blueInputStream = ServiceLocator.getContentService().getInputStream(iconPath);
		                img = BitmapFactory.decodeStream(blueInputStream);
					}
					imageSoftCache.put(imageCacheKey, new SoftReference<Bitmap>(img));
				}
				costImageView.setImageBitmap(img);
            } catch (IOException e) {
            	Log.e("TraderWindow", "icon lost");
            	e.printStackTrace();
            }
           
			// Cost slots follow the price size: 0 or any other size hides all three, 1 uses only
			// the middle slot, and 3 fills the slots in the map's key iteration order.
			switch (resources.size()) {
				case 0:
				default:
					ring_layout.setVisibility(View.INVISIBLE);
					shell_layout.setVisibility(View.INVISIBLE);
					perl_layout.setVisibility(View.INVISIBLE);
					
					break;
					
				case 1:
					ring_layout.setVisibility(View.INVISIBLE);
					shell_layout.setVisibility(View.VISIBLE);
					perl_layout.setVisibility(View.INVISIBLE);
					
					for (String key:keys) {
						String value = resources.get(key);
						long tempCount = ServiceLocator.getProfileState().getResourceManager().resourceCount(key);
						// Red when short, black otherwise; the label reads the price alone when
						// covered, else have/need, so holding 2 of 5 shows "2/5" in red.
						if (Long.parseLong(value) > tempCount) 
							countTextView_2.setTextColor(Color.rgb(255, 0, 0));
						else
							countTextView_2.setTextColor(Color.rgb(0, 0, 0));
								
							if (tempCount >= Long.parseLong(value)) 
								countTextView_2.setText(value);
							else
								countTextView_2.setText(String.valueOf(tempCount) + "/" + String.valueOf(value));
						try {
							InputStream blueInputStream = ServiceLocator.getContentService().getInputStream("icons/resources/trader/"+key+".png");
							cellImage2.setImageBitmap(BitmapFactory.decodeStream(blueInputStream));
						} catch (Exception e) {
				        	Log.e("TraderWindow", "icon lost: resources/trader/" +key+".png");
						} 
							
						// The border marks a price the player already covers.
						if (tempCount >= Long.parseLong(value))
							border2.setVisibility(View.VISIBLE);
						else
							border2.setVisibility(View.INVISIBLE);
					}						
					break;
					
				case 3:
					ring_layout.setVisibility(View.VISIBLE);
					shell_layout.setVisibility(View.VISIBLE);
					perl_layout.setVisibility(View.VISIBLE);
					
					int i=0;
					for (String key:keys) {
						// i counts keys so each of the three price entries gets its own slot,
						// label and border.
						switch(i){
							case 0: {
								String value = resources.get(key);
								long tempCount = ServiceLocator.getProfileState().getResourceManager().resourceCount(key);
								if (tempCount >= Long.parseLong(value)) 
									countTextView_1.setText(value);
								else
									countTextView_1.setText(String.valueOf(tempCount) + "/" + String.valueOf(value));
									
								if (Long.parseLong(value) > tempCount) 
									countTextView_1.setTextColor(Color.rgb(255, 0, 0));
								else
									countTextView_1.setTextColor(Color.rgb(0, 0, 0));
								
								try {
									InputStream blueInputStream = ServiceLocator.getContentService().getInputStream("icons/resources/trader/"+key+".png");
									cellImage1.setImageBitmap(BitmapFactory.decodeStream(blueInputStream));
								} catch (Exception e) {
						        	Log.e("TraderWindow", "icon lost: icons/resources/trader/" +key+".png");
								} 
								
								if (tempCount >= Long.parseLong(value))
									border1.setVisibility(View.VISIBLE);
								
								break;
							}
							case 1: {
								String value = resources.get(key);
								long tempCount = ServiceLocator.getProfileState().getResourceManager().resourceCount(key);
								if (tempCount >= Long.parseLong(value))
									countTextView_2.setText(value);
								else
									countTextView_2.setText(String.valueOf(tempCount) + "/" + String.valueOf(value));
								
								if (Long.parseLong(value) > tempCount) 
									countTextView_2.setTextColor(Color.rgb(255, 0, 0));
								else
									countTextView_2.setTextColor(Color.rgb(0, 0, 0));
								
								try {
									InputStream blueInputStream = ServiceLocator.getContentService().getInputStream("icons/resources/trader/"+key+".png");
									cellImage2.setImageBitmap(BitmapFactory.decodeStream(blueInputStream));
								} catch (Exception e) {
						        	Log.e("TraderWindow", "icon lost: icons/resources/trader/" +key+".png");
								}
								
								if (tempCount >= Long.parseLong(value))
									border2.setVisibility(View.VISIBLE);
								
								break;
							}
							case 2: {
								String value = resources.get(key);
								long tempCount = ServiceLocator.getProfileState().getResourceManager().resourceCount(key);
								
								if (tempCount >= Long.parseLong(value))
									countTextView_3.setText(value);
								else
									countTextView_3.setText(String.valueOf(tempCount) + "/" + String.valueOf(value));
								
								if (Long.parseLong(value) > tempCount) 
									countTextView_3.setTextColor(Color.rgb(255, 0, 0));
								else
									countTextView_3.setTextColor(Color.rgb(0, 0, 0));
									
								try {
									InputStream blueInputStream = ServiceLocator.getContentService().getInputStream("icons/resources/trader/"+key+".png");
									cellImage3.setImageBitmap(BitmapFactory.decodeStream(blueInputStream));
								} catch (Exception e) {
						        	Log.e("TraderWindow", "icon lost: icons/resources/trader/" +key+".png");
								} 
										
								if (tempCount >= Long.parseLong(value))
									border3.setVisibility(View.VISIBLE);
								
								break;
							}
						}
						i++;
					}					
					break;
			}
			
			ImageView soldImage = (ImageView) view.findViewById(R.id.sold_image);
			
			Button button = (Button) view.findViewById(R.id.button1);
			// Sold items show the sold image and hide the buy button.
			if (((String)item.get("sold")).equals("true")){
				soldImage.setVisibility(View.VISIBLE);
				button.setVisibility(View.INVISIBLE);
			} else {
				soldImage.setVisibility(View.GONE);
				button.setVisibility(View.VISIBLE);
			}
			
			button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Taps on sold items or while the trader is away are ignored; otherwise
					// actionBuy runs for this cell's item.
					Object value = item.get("sold");
    				if(value != null && AndroidHelpers.getBooleanValue(value))
    					return;
    				
					if (_trader.isHome()){    					
                		actionBuy(item, pos);
					} else {
						return;
					}
				}
			});					
            
            return view;
        }
    
    }
    
    /**
     * Grid adapter for the full static catalog from StaticInfo: blueprints first, then resources
     * from every day list, skipping entries with "hideInCatalog", with crystal_glue appended at
     * the end.
     */
    public class CatalogGridViewAdapter extends BaseAdapter {
        private Context mContext;
        private ArrayList<String> mItemNames;
        private ArrayList<String> mItemNamesBlueprint;

        HashMap<String, SoftReference<Bitmap>> imageSoftCache = new HashMap<String, SoftReference<Bitmap>>();

        
        @SuppressWarnings("unchecked")
		public CatalogGridViewAdapter(Context c) {
            mContext = c;
            
        	mItemNames = new ArrayList<String>();
        	mItemNamesBlueprint = new ArrayList<String>();

        	HashMap<String, Object> traderInfo = StaticInfo.instance().getTraderShop();
 			ArrayList<ArrayList<HashMap<String, String>>> traderSelling = (ArrayList<ArrayList<HashMap<String, String>>>) traderInfo.get("resources"); 

 			ArrayList<HashMap<String, Object>> blueprint = (ArrayList<HashMap<String, Object>>)traderInfo.get("blueprint");
 			
 			for (HashMap<String, Object> bp_item : blueprint) {
            	// hide in catalog
            	if (bp_item.containsKey("hideInCatalog"))
            		continue;
            	
            	String name = (String) bp_item.get("name");
            	mItemNamesBlueprint.add(name);
            }
        	
        	for (ArrayList<HashMap<String, String>>  daySelling:traderSelling){
    			for (HashMap<String, String> item:daySelling){
    				// hide in catalog
               		if ((item).containsKey("hideInCatalog"))
            			continue;
               		
    				String name = item.get("name");
    				mItemNames.add(name);
    			}
    		}
        	mItemNames.add("crystal_glue");
        }

        @Override
        public int getCount() {
            // Positions below the blueprint count are blueprints; with 4 blueprints and 20
            // resources, position 6 shows mItemNames[2].
            return mItemNames.size() + mItemNamesBlueprint.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }
        
        public void clearImageCache() {
        	imageSoftCache.clear();
        }

        @Override
        public View getView(int i, View view, ViewGroup viewgroup) {
            if (view == null) {
                LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.trader_catalog_cell, viewgroup, false);
            } else {
        		// A recycled cell whose tag already matches this tab and position is returned
        		// untouched, skipping the rebind.
        		final Integer saved = (Integer)view.getTag();
            	if (saved != null && saved.intValue() == ((activeTab << 16) | i))
            		return view;
        	}
            
            view.setTag(new Integer((activeTab << 16) | i));
                        
            TextView titleTextView = (TextView) view.findViewById(R.id.titleTextView);
            TextView descTextView = (TextView) view.findViewById(R.id.descTextView);
            ImageView costImageView = (ImageView) view.findViewById(R.id.imageView1);
            
            Resources res = CCDirector.sharedDirector().getActivity().getResources();
            
            if (i < mItemNamesBlueprint.size()) {
        		String name = mItemNamesBlueprint.get(i);
        		titleTextView.setText(Game.getStringById(name));
	        	descTextView.setText(String.format(res.getString(R.string.resources_blueprint_description), Game.getStringById(name)));
	        	try {
					// Blueprint icons come from "icons/" plus the large icon name and are cached
					// by that path.
					String iconPath = "icons/" + ServiceLocator.getProfileState().getBlueprintManager().resourceIconLarge(name);
					SoftReference<Bitmap> imgRef = imageSoftCache.get(iconPath);
					Bitmap img = null;
					if(imgRef != null) {
						img = imgRef.get();
					}
					
					if(img == null) {
		                InputStream blueInputStream = ServiceLocator.getContentService().getInputStream(iconPath);
						img = BitmapFactory.decodeStream(blueInputStream);
						imageSoftCache.put(iconPath, new SoftReference<Bitmap>(img));
					}
					costImageView.setImageBitmap(img);
	        	} catch (IOException e) {
					e.printStackTrace();
				}
            } else {
            	// Resource cells index into mItemNames after subtracting the blueprint count.
            	final String item = mItemNames.get(i - mItemNamesBlueprint.size());

            	costImageView.setOnClickListener(new View.OnClickListener() {
    				@Override
    				public void onClick(View v) {
    					WindowUtils.showResourceInfo(item);
    				}
    			});
            	
            	titleTextView.setText(Game.getStringById(ServiceLocator.getProfileState().getResourceManager().resourceNameId(item)));
            	descTextView.setText(Game.getStringById(String.format("resource_%s_description", item)));
            	
            	try {
            		String iconPath = ServiceLocator.getProfileState().getResourceManager().resourceCondIcon(item);
            		SoftReference<Bitmap> imgRef = imageSoftCache.get(iconPath);
    				Bitmap img = null;
    				if(imgRef != null) {
    					img = imgRef.get();
    				}
    				
    				if(img == null) {
		                InputStream blueInputStream = ServiceLocator.getContentService().getInputStream(iconPath);
    					img = BitmapFactory.decodeStream(blueInputStream);
    					imageSoftCache.put(iconPath, new SoftReference<Bitmap>(img));
    				}
    				costImageView.setImageBitmap(img);
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
            }
	    
                		    
            return view;
        }
    
    }

  	/**
  	 * Carries the trader from the constructor into createLandScapeDialog.
  	 */
  	private class Params {
        public Params(TraderBuilding trader) {
            this.trader = trader;
        }
        public TraderBuilding trader;
    }
  	
  	//Blueprint
  	
  	public Bitmap createBlueprintBitmap(String resName, Object partNum){
   	 
  	 // Builds an 84 by 84 ARGB bitmap and draws the empty quest icon scaled into its top-left 66
  	 // by 66 square; the part number is accepted as a Number or a numeric String. If the
  	 // background fails to load, the blank bitmap is returned.
  	 final Bitmap bmp = Bitmap.createBitmap(84, 84, Bitmap.Config.ARGB_8888);
	   	 Canvas c = new Canvas(bmp);
	   	 
	   	 int part = 0;
	   	 if (partNum instanceof Number) {
	   		 part = ((Number)partNum).intValue();
	   	 } else if (partNum instanceof String) {
	   		 part = Integer.parseInt((String)partNum);
	   	 }
	   	 	   		
	   	 try
	        {
	        	 Bitmap background = ServiceLocator.getContentService().getImage("icons/quests/npc-icon-empty.png");
	        	 c.drawBitmap(background, null, new Rect(0, 0, 66, 66), null);
	        	 // The background is recycled right after drawing; only the composed bitmap is
	        	 // returned.
	        	 background.recycle();
	        }
	        catch (Exception e)
	        {
	       	 e.printStackTrace();
	        }
	        
	        return bmp;
 	 }
    
}
