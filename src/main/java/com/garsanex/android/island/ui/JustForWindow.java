/*
 * Shows a one-off discounted-price offer dialog for one building, built either from given values
 * or from the level's "sale_buildings" entry in a plist config. A static flag allows at most one
 * offer to be pending or open. The flag is set before construction is posted to the OpenGL view,
 * and cleared on dismissal or on a failed init. Each orientation callback picks a layout and calls
 * makeDialog, which wires the buttons and fills in the icons, sale label and prices. A confirmed
 * purchase charges money2, stores a new building in the warehouse and shows a congratulation
 * alert.
 */
package com.garsanex.android.island.ui;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.BitmapHelpers;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.services.ProfileStateSevice;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.util.CheckFileSum;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.utils.PlistParser;

public class JustForWindow extends WindowDialog {
	
	/**
	 * Set true before a dialog is posted and reset only by dismissDialog or initDialogFail, so
	 * later show calls are ignored until then.
	 */
	private static boolean sShow = false;
	
	/**
	 * Overwritten by the orientation callbacks before each makeDialog call.
	 */
	private int	mLayout = R.layout.just_for_view;
	
	/**
	 * Keeps the offer values so makeDialog can rebuild the content for either layout.
	 */
	private Params mParams;
	
	/**
	 * mParams is assigned before createDialog runs, so it is ready for any building that call
	 * triggers.
	 */
	public JustForWindow(int level, String building, int sale, int newPrice) {
		mParams = new Params(level, building, sale, newPrice);
		this.createDialog();
	}
	
	/**
	 * View.post queues construction on the UI thread; the flag is set first, so a second call made
	 * before the runnable runs is already ignored.
	 */
	public static void show(final int _level, final String _building, final int _sale, final int _newPrice) {
		if (sShow) return;
		
		sShow = true;
			
		CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
			
			@Override
			public void run() {
				new JustForWindow(_level, _building, _sale, _newPrice);
			}
		});		
	}	
	
	/**
	 * Levels are 1-based: level 3 reads index 2. Levels outside 1..size, or with no sale_buildings
	 * entry, show nothing. The config is parsed before the sShow check, so every call reads it.
	 */
	public static void show(final int _level) {
		ArrayList<Object> settings = PlistParser.parseArray(new CheckFileSum("config/new_level_data.plist", 0).getInputStream());
		
		if(_level > 0 && _level <= settings.size()) {
			HashMap<String, Object> levelData = (HashMap<String, Object>) settings.get(_level-1);
			if(levelData.containsKey("sale_buildings")) {
				
				final HashMap <String, Object> saleBuildingData = (HashMap<String, Object>) levelData.get("sale_buildings");
				final String building = (String) saleBuildingData.get("building");
				final int sale = AndroidHelpers.getIntValue(saleBuildingData.get("sale"));
				final int newPrice = AndroidHelpers.getIntValue(saleBuildingData.get("new_price"));

				if (sShow) return;
				
				sShow = true;
					
				CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
					
					@Override
					public void run() {
						new JustForWindow(_level, building, sale, newPrice);
					}
				});		
			}
		}
			
	}
	
	/**
	 * Clearing the flag before discarding lets a later offer be shown.
	 */
	private void dismissDialog() {
		sShow = false;
		discard();
	}
	
	@Override
	public void initDialogFail() {
		super.initDialogFail();
		sShow = false;
	}

	@Override
	public void createPortraitDialog() {
		mLayout = R.layout.just_for_view_port;
        makeDialog();
	}
	
	
	@Override
	public void createLandScapeDialog() {
		mLayout = R.layout.just_for_view;
        makeDialog();
	}
	
	private void makeDialog() {
		
		// Copied into final locals so the anonymous listeners below can capture them.
		final String _building = mParams._building;
		final int sale = mParams._sale;
		final int _newPrice = mParams._newPrice;

        dialog().setContentView(mLayout);		
        

        // Every dismissal, including the close button and a completed purchase, runs dismissDialog
        // and so clears sShow.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				dismissDialog();
			}
		});
        
        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialog) {
				appear();
			}
		});
        
        
        ((Button)dialog().findViewById(R.id.button_close)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SoundSystem.playSound(R.raw.mouse_click);
				dialog().dismiss();				
			}
		});
        
        ((Button)dialog().findViewById(R.id.but_first)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
		    	final String title = Game.getStringById(R.string.warningTitleText); 
		    	final String message = Game.getStringById(R.string.piastr_buy_confirm);
		    	
		    	String okText = Game.getStringById(R.string.buttonOkText);
		    	String cancelText = Game.getStringById(R.string.buttonCancelText);

		    	// actionBuy runs only on OK; cancel has no listener.
		    	AlertLayer.showAlert(title, 
		    			message, 
		    			okText,
		    			new AlertLayer.OnClickListener() {
							@Override
							public void onClick() {

								actionBuy(_building, _newPrice);								
							}
						}, 
		    			cancelText, 
		    			null, true);
			}
		});
     
        
		((TextView)dialog().findViewById(R.id.iconTitleText)).setText(Game.getStringById(_building));
        
	    ImageView img = (ImageView)dialog().findViewById(R.id.saleLabelImage);
	
		try {
			// The label image is picked by the sale value, so sale 30 loads "sale/sale_30.png".
			// Load errors are only logged and the dialog still opens.
			img.setImageBitmap(ServiceLocator.getContentService().getImage("sale/sale_" + sale + ".png"));
			
		} catch (Exception e) {
			e.printStackTrace();			
		}
		
		HashMap<String, Object> info = ServiceLocator.getMapObjectInfo().info(_building);
		
		ImageView iconImage = (ImageView)dialog().findViewById(R.id.iconImage);
		  
		try {
			iconImage.setImageBitmap(AndroidHelpers.decodeImage(BitmapHelpers.getBuildingIcon(_building)));  
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		 TextView buttonText = (TextView)dialog().findViewById(R.id.buttonText);
		 // With newPrice 50 the text is the just_for_text string followed by " 50".
		 buttonText.setText(Game.getStringById(R.string.just_for_text) + " " + String.valueOf(_newPrice));

	    ((TextView)dialog().findViewById(R.id.rewardMainText)).setText(Html.fromHtml(Game.getStringById(R.string.just_for_reward_text)));
	    
		View.OnClickListener infoListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InfoWindow.show(_building, true);
			}
		};
		
		((ImageView)dialog().findViewById(R.id.infoImage)).setOnClickListener(infoListener);

		iconImage.setOnClickListener(infoListener);
	  	    		
		// money2 wins when positive, with the piastre icon; otherwise money1 is shown with the
		// dollar icon. For example, money2 0 and money1 1200 shows 1200 with the dollar icon.
		int money1 = AndroidHelpers.getIntValue(info.get("money1"));
		int money2 = AndroidHelpers.getIntValue(info.get("money2"));

		ImageView target = (ImageView)dialog().findViewById(R.id.rewardPiasterImage);
		
		TextView rewardPiasterText = (TextView)dialog().findViewById(R.id.realPriceText);
		if(money2 > 0){
			 rewardPiasterText.setText(String.valueOf(money2));
			 target.setBackgroundResource(R.drawable.big_piastr);
		} else {
			rewardPiasterText.setText(String.valueOf(money1));
			target.setBackgroundResource(R.drawable.big_dollar);

		}
		 
		dialog().show();	
        
	}
	
	private void actionBuy(String _building, int _newPrice) { 
  	    
		ProfileStateSevice profileState = ServiceLocator.getProfileState();
		
		// The check is made with the negated price, matching the applyMoney2 call. On failure
		// nothing is created or charged.
		if(profileState.canApplyMoney2(-_newPrice))  {
			
			String title = Game.getStringById(R.string.gratsTitleText);
	    	String message = Game.getStringById(R.string.auction_warehouse_store_text);
			
			// The building is created before money2 is deducted and is then placed in the
			// warehouse, not on the map.
			Building building = ServiceLocator.getMap().createBuilding(_building);
			
			ServiceLocator.getProfileState().applyMoney2(-_newPrice);
			
		    ServiceLocator.getWarehouse().storeSpecialBuilding(building, false);
		    
		    // Dismissing here also clears sShow through the dismiss listener, before the
		    // congratulation alert appears.
		    dialog().dismiss();
		    
		    AlertLayer.OnClickListener listener = null;
	    	// Only in landscape does OK open the warehouse window; in portrait the alert just
	    	// closes.
	    	if (WindowsManager.orientation() == Configuration.ORIENTATION_LANDSCAPE) {		    		
	    		listener = new AlertLayer.OnClickListener() {					
					@Override
					public void onClick() {
						WarehouseWindow.show();
					}
				};
	    	}
	    	
	    	String okText = Game.getStringById(R.string.buttonOkText);	    	
			AlertLayer.showAlert(title, message, okText, listener, null, null);
		  			
		} else {
			WindowUtils.showNotEnoughMoneyAlert(WindowUtils.TYPE_PIASTRES);		 			
		}		
	}
	
    @Override
	public boolean canPortrait() {
		// Allows the just_for_view_port layout to be used.
		return true;
	}

	
	/**
	 * _level is stored but makeDialog reads only the building, sale and price.
	 */
	private class Params {
		
		public String _building;
		public int _level;
		public int _sale;
		public int _newPrice;
		
		public Params(int _level, String _building, int _sale, int _newPrice) {
			super();
			this._building = _building;
			this._level = _level;
			this._sale = _sale;
			this._newPrice = _newPrice;
		}
		
		
	}
	
}
