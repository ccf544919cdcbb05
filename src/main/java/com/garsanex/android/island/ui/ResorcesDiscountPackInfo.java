/*
 * Shows a modal offer for a discount pack described by a HashMap (title, icon, text, currency and
 * xp amounts, resource list, price or store productId) and lets the player buy it with money2 or
 * through the store purchase manager. Each static show overload checks and sets the shared showed
 * flag, then posts construction to the OpenGL view, so a second offer is dropped while one is
 * open. The constructor stores the arguments in mParams and calls createDialog, and
 * createLandScapeDialog builds the rows and wires the buttons from mParams. The main button leads
 * to buy, which goes either to updateProductInfo for a store product or to buyForGameMoney. showed
 * is cleared by dismissal, initDialogFail, the wait overlay's cancel and showError.
 */
package com.garsanex.android.island.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.BitmapHelpers;
import com.garsanex.android.common.BlueprintsManager;
import com.garsanex.android.common.LogManager;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.billing.IProduct;
import com.garsanex.android.island.billing.IslandPurchaseManager;
import com.garsanex.android.island.blueprints.BlueprintPart;
import com.garsanex.android.island.services.ServiceLocator;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

public class ResorcesDiscountPackInfo extends WindowDialog {
	/**
	 * Holds the show arguments so that createLandScapeDialog and the click handlers, which run
	 * later, can read them through mParams.
	 */
	private class Params {
		public HashMap<String, Object> packinfo;
		public boolean showOnly;
		public onClickListener clickListener;
		public onClickListener cancelButListener;
		public int eventId;
		
		public Params(HashMap<String, Object> packinfo, boolean showOnly, onClickListener onClickListener, onClickListener cancelButListener, int eventId) {
			this.packinfo = packinfo;
			this.showOnly = showOnly;
			this.clickListener = onClickListener;
			this.cancelButListener = cancelButListener;
			this.eventId = eventId;
		}
	}
	
	/**
	 * Caller hook run after the dialog's own handling: on the main button in showOnly mode, or on
	 * the cancel button.
	 */
	public interface onClickListener {
		public void Click();
	}
	
	/**
	 * Static, so it spans every instance. It is set before the post, so a call that arrives before
	 * the dialog exists is already rejected.
	 */
	private static boolean showed = false;
	
	/**
	 * Purchasable offer with no callbacks and eventId 0. It returns without showing anything while
	 * another offer is open.
	 */
	public static void show(final HashMap<String, Object> packinfo){
		if (showed)
			return;
		
		showed = true;
		// View.post queues the construction on the view's thread instead of building the dialog on
		// the caller's thread.
		CCDirector.sharedDirector().getOpenGLView().post(new Runnable(){

			@Override
			public void run() {
				new ResorcesDiscountPackInfo(packinfo, false, null, null, 0);
			}
			
		});
		
	}
	
	/**
	 * Same as the plain overload, with showOnly and a main-button callback; there is no cancel
	 * callback and eventId is 0.
	 */
	public static void show(final HashMap<String, Object> packinfo, final boolean showOnly, final onClickListener onClickListener){
		if (showed)
			return;
		
		showed = true;
		CCDirector.sharedDirector().getOpenGLView().post(new Runnable(){
			@Override
			public void run() {
				new ResorcesDiscountPackInfo(packinfo, showOnly, onClickListener, null, 0);
			}
		});
	}
	
	/**
	 * Adds a cancel-button callback; eventId stays 0.
	 */
	public static void show(final HashMap<String, Object> packinfo, final boolean showOnly, final onClickListener onClickListener, final onClickListener cancelButListener){
		if (showed)
			return;
		
		showed = true;
		CCDirector.sharedDirector().getOpenGLView().post(new Runnable(){
			@Override
			public void run() {
				new ResorcesDiscountPackInfo(packinfo, showOnly, onClickListener, cancelButListener, 0);
			}
		});
	}
	
	/**
	 * Full overload; eventId is later passed with the NotifyResourcesPackBought notification after
	 * a money2 purchase.
	 */
	public static void show(final HashMap<String, Object> packinfo, final boolean showOnly, final onClickListener onClickListener, final onClickListener cancelButListener, final int eventId){
		if (showed)
			return;
		
		showed = true;
		CCDirector.sharedDirector().getOpenGLView().post(new Runnable(){
			@Override
			public void run() {
				new ResorcesDiscountPackInfo(packinfo, showOnly, onClickListener, cancelButListener, eventId);
			}
		});
	}
	
	/**
	 * Without this reset, a failed dialog build would leave showed true and block every later
	 * offer.
	 */
	@Override
	public void initDialogFail() {
		super.initDialogFail();
		showed = false;
	}
	
	/**
	 * Assigned in the constructor before createDialog, because createLandScapeDialog dereferences
	 * it.
	 */
	private Params mParams;
	
	/**
	 * Reads the keys title, icon, text, productId, button, price, money1, money2, xp and resources
	 * from the pack map, then shows the dialog.
	 */
	@Override
	public void createLandScapeDialog() {
		
		final HashMap<String, Object> packinfo = mParams.packinfo;
		dialog().setContentView(R.layout.resources_discount_pack_view);
		// Reset and discard are queued to the OpenGL view's event queue rather than run on the
		// thread that reports the dismiss.
		dialog().setOnDismissListener(new DialogInterface.OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface arg0) {
				CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable(){
		               @Override
		               public void run(){
		            	   showed = false;
		            	   ResorcesDiscountPackInfo.this.discard();
		               }
		            });
			}
		});

        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                appear();
            }
        });
        
		TextView textView = (TextView)dialog().findViewById(R.id.textView1);
		textView.setText((String)packinfo.get("title"));

		final ImageView iconView = (ImageView)dialog().findViewById(R.id.imageView1);
		try
	    {
			// The path is "xmas/" plus the icon value. When the map has no icon key, the image
			// view is hidden instead.
			StringBuilder sb = new StringBuilder();
			sb.append("xmas/");
			sb.append((String)packinfo.get("icon"));
			Bitmap bm = ServiceLocator.getContentService().getImage(sb.toString());
			
			if(packinfo.get("icon") != null)
				try
				{
					iconView.setImageBitmap(bm);
				}catch(Exception e)
				{
					e.printStackTrace();
				}
			else
				iconView.setVisibility(View.GONE);
	    }
	    catch(Exception e)
	    {
	    	// A failure here only logs, so the icon view keeps its layout default and the rest of
	    	// the dialog is still built.
	    	Log.e("ResourcesDiscount", "icon lost: xmas/"+(String)packinfo.get("icon"));
	    }

		
		textView = (TextView)dialog().findViewById(R.id.textView2);
		textView.setText((String)packinfo.get("text"));
		
		
		// The default action of the main button is a purchase; in showOnly mode this listener is
		// replaced below.
		Button buyButton = (Button) dialog().findViewById(R.id.btn_close);
		buyButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View buttonClose) {
				buy(packinfo, mParams.eventId);
			}
		});
		
		textView = (TextView)dialog().findViewById(R.id.textView3);
		Object productId = packinfo.get("productId");
		
		// In showOnly mode no purchase is possible. The caption is the "button" value or the OK
		// text, and a click dismisses the dialog and then fires clickListener.
		if(mParams.showOnly)
		{
			dialog().findViewById(R.id.piastre_icon).setVisibility(View.GONE);
			
			String buttonText = (String) packinfo.get("button");
			if (buttonText != null)
				textView.setText(buttonText);
			else
				textView.setText(CCDirector.sharedDirector().getActivity().getString(R.string.buttonOkText));
			
			buyButton.setOnClickListener(new View.OnClickListener(){
				public void onClick(View buttonClose) {
					actionCancel();
					
					if(mParams.clickListener != null)
						mParams.clickListener.Click();
				}
			});
		}
		else
		{
			// A store product shows the buy caption and hides the piastre icon. Otherwise the raw
			// price is the caption, for example price 150 gives "150".
			if(productId != null){
				dialog().findViewById(R.id.piastre_icon).setVisibility(View.GONE);
				textView.setText(CCDirector.sharedDirector().getActivity().getString(R.string.buttonBuyText));
			}else 
				textView.setText(String.valueOf(packinfo.get("price")));
		}
		
		Button cancelButton = (Button)dialog().findViewById(R.id.but_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				actionCancel();
				
				if(mParams.cancelButListener != null)
					mParams.cancelButListener.Click();

			}
		});
		
		LinearLayout linearLayout = (LinearLayout) dialog().findViewById(R.id.linearLayout1);

		// Each amount row needs the key to be present, an Integer value and a value above zero.
		// Rows appear in the order money1, money2, xp, then resources.
		if(packinfo.containsKey("money1"))
		{
			int money1 = (Integer)packinfo.get("money1");
			if(money1 > 0)
			{
				View v = getView(money1, "money1");
				linearLayout.addView(v);
			}
		}
		
		if(packinfo.containsKey("money2"))
		{
			int money2 = (Integer)packinfo.get("money2");
			if(money2 > 0)
			{
				View v = getView(money2, "money2");
				linearLayout.addView(v);
			}
		}
		
		if(packinfo.containsKey("xp"))
		{
			int xp = (Integer)packinfo.get("xp");
			if(xp > 0)
			{
				View v = getView(xp, "xp");
				linearLayout.addView(v);
			}
		}
		
		// Entries carrying a "hidden" key, whatever its value, are left off screen, but
		// buyForGameMoney still applies every entry.
		ArrayList<HashMap<String, Object>> array = (ArrayList<HashMap<String, Object>>)packinfo.get("resources");
		if (array != null)
		{
			for(HashMap<String, Object> hash: array)
				if (!hash.containsKey("hidden")) {
					View v = getView(hash);
					linearLayout.addView(v);
				}
		}
		// Shown only after all rows are added, so the layout is complete on first display.
		dialog().show();
	}
	
	/**
	 * Builds and shows the dialog directly; the static show methods are the callers that maintain
	 * the showed flag.
	 */
	public ResorcesDiscountPackInfo(HashMap<String, Object> packinfo, boolean showOnly, onClickListener onClickListener, onClickListener cancelButListener, int eventId){
		mParams = new Params(packinfo, showOnly, onClickListener, cancelButListener, eventId);
		createDialog();
	}
	
	/**
	 * Builds one resource row: icon, name, count and an info button whose action depends on the
	 * entry's "type", which defaults to "resource".
	 */
	private View getView(HashMap<String, Object> map) {
		String type;
		if (map.containsKey("type"))
			type = (String)map.get("type");
		else
			type = "resource";
		
    	Context context = CCDirector.sharedDirector().getActivity().getApplicationContext();
    	RelativeLayout layout = (RelativeLayout)((LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE )).inflate(R.layout.donat_pursuit_chestbutton, null, false);

    	ResourceManager resManager = ServiceLocator.getProfileState().getResourceManager();
    	
    	String resId = (String)map.get("id");
    	int resCount = AndroidHelpers.getIntValue(map.get("count"));
    	String name = null;
    	Bitmap bitmap = null;
    	ImageView imageView3 = (ImageView)layout.findViewById(R.id.imageView3);
    	BlueprintPart blueprintPart = null;
    	int buildPartCount = 0;
    	
    	String resIconPath = null;
    	if (type != null)
			try
			{
				if (type.contains("blueprint"))
				{
					BlueprintsManager blueprintManager = ServiceLocator.getProfileState().getBlueprintManager();
					// The part record supplies the part number, used both as the bitmap label and
					// as the number for the short name.
					if(type.equals("blueprint_part"))
					{
						blueprintPart = blueprintManager.getBlueprintPart(resId);
						buildPartCount = blueprintPart.getNumber();
						// from here on the item is referred to by the name of its whole blueprint
						resId = blueprintPart.getBlueprintName();
						bitmap = blueprintManager.createBlueprintShopBitmap(resId, String.valueOf(buildPartCount), false, false);
						name = blueprintManager.getBlueprintShortName(resId, buildPartCount);
					}
					else
					{
						bitmap = blueprintManager.createBlueprintShopBitmap(resId, null, false, false);
						name = blueprintManager.getBlueprintName(resId);
					}
				}
				else if(type.equals("building"))
				{
					name = Game.getStringById(resId);
					try{
						InputStream bm = 
								BitmapHelpers.getBuildingIcon(resId);
						bitmap = BitmapFactory.decodeStream(bm);
					}catch(NullPointerException e){
						e.printStackTrace();
					}
				}
				else
				     if(type.equals("stat"))
				     {
					      name = Game.getStringById(resId);
					      
					      resIconPath = "big_"+resId+".png";
				     }
                    else
                    {
                        // Any other type is treated as a plain resource, with name and icon taken
                        // from the resource manager's discount icon under "icons/".
                        name = resManager.resourceName(resId);
                        resIconPath = "icons/" + resManager.resourceIconDiscount(resId);
                    }
				// Only the stat and default branches set a path; blueprint and building rows keep
				// the bitmap they already built.
				if (resIconPath != null) {
					bitmap = ServiceLocator.getContentService().getImage(resIconPath);
				}
				imageView3.setImageBitmap(bitmap);
			}catch(Exception e)
			{
				Log.e("ResourcesDiscountPack", "icon lost: "+resIconPath);
			}	
    	
		TextView textView = (TextView)layout.findViewById(R.id.TextView1);
		
		textView.setText(name);
		textView = (TextView)layout.findViewById(R.id.textView2);
		// Stats show a bare number; other types add the pieces suffix, for example count 5 gives
		// "5 " followed by the soc_pcsText string.
		if(type==null || type.equals("stat"))
			textView.setText(String.valueOf(resCount));
		else
			textView.setText(String.valueOf(resCount) + " " + Game.getStringById(R.string.soc_pcsText));
	     textView.setTextColor(Color.parseColor("#006400"));
		
		ImageView infoBut = (ImageView)layout.findViewById(R.id.imageView2);
		View.OnClickListener listener = null;
		
		// One listener is shared by the info button and the icon, so tapping either opens the same
		// window.
		if(type != null)
		{
			if (type.contains("blueprint"))
			{
				infoBut.setVisibility(View.VISIBLE);
				final String resName = resId;
				final int blueprint_part = buildPartCount;
				listener = new View.OnClickListener(){
					public void onClick(View reviewBuildingBut){
				        // For a part, resName already holds the whole blueprint's name and
				        // blueprint_part holds the part number taken above.
				        if(type.equals("blueprint"))
				        	BlueprintWindow.showWholeBlueprint(resName, resCount, true);
				        else
				             if(type.equals("blueprint_part"))
				            	 BlueprintWindow.showBlueprintPart(resName, blueprint_part, resCount, true);
					}
				};
			}
			else if(type.equals("cert"))
			{	
				infoBut.setVisibility(View.VISIBLE);
				final String resName = resId;
				listener = new View.OnClickListener(){
					public void onClick(View reviewBuildingBut){
				        // A "build_" prefix marks a building certificate: substring(6) removes the
				        // six prefix characters, so "build_mill" opens building info for "mill".
				        if(resName.startsWith("build_"))
							InfoWindow.show(resName.substring(6), true, true);
				        else
				        	WindowUtils.showResourceInfo(resName);
					}
				};
			}
			else if(type.equals("building"))
			{
				infoBut.setVisibility(View.VISIBLE);
				final String resName = resId;
				listener = new View.OnClickListener(){
					public void onClick(View reviewBuildingBut){
						InfoWindow.show(resName, true, true);
					}
				};
			}
			else if(type.equals("stat"))
			{
				// Stats get no info button and no listener, so their icon is not clickable.
				infoBut.setVisibility(View.GONE);
			}
			else if(type.equals("chest_bonus"))
			{
				infoBut.setVisibility(View.VISIBLE);
				final String resName = resId;
				listener = new View.OnClickListener(){
					public void onClick(View reviewBuildingBut){
						WindowUtils.showChestBonusCraftWindow(resName, null, null, 3);
					}
				};
			}
			else
			{
				infoBut.setVisibility(View.VISIBLE);
				final String resName = resId;
				listener = new View.OnClickListener(){
					public void onClick(View reviewBuildingBut){
						WindowUtils.showResourceInfo(resName);
					}
				};
			}
		}
		
		if (listener != null) {
			infoBut.setOnClickListener(listener);
			imageView3.setOnClickListener(listener);
		}
    	
		return layout;
	}
	
    /**
     * Dismissing fires the dismiss listener, which clears showed and discards this window.
     */
    public void actionCancel(){
    	SoundSystem.playSound(R.raw.mouse_click);
    	dialog().dismiss();
    }
    
    /**
     * The wait overlay shown during the store lookup; it is null whenever no overlay is up.
     */
    private BlockWindow mBlockWindow;
    
    /**
     * The presence of a productId alone selects the store path; without one, price is charged in
     * money2.
     */
    private void buy(HashMap<String, Object> packinfo, int eventId) {
		String productId = (String)packinfo.get("productId");
		
		if(productId != null){
			ArrayList<String> products = new ArrayList<String>();
			products.add(productId);
			showBlockWindow();
			updateProductInfo(products);
		}else
			buyForGameMoney(packinfo, eventId);
	}
    
    private void buyForGameMoney(HashMap<String, Object> packinfo, int eventId){
		// String.valueOf accepts an Integer or a String price, for example 150 becomes 150L. A
		// missing price becomes "null" and fails to parse.
		long price = Long.parseLong(String.valueOf(packinfo.get("price")));
		ArrayList<HashMap<String, Object>> resources = (ArrayList<HashMap<String, Object>>)packinfo.get("resources");
		
		// The player needs money2 at or above the price. For example, 100 against 150 shows the
		// deposit alert and returns before the dismiss below, so the offer stays open.
		boolean mayBuy = true;
		if (ServiceLocator.getProfileState().getMoney2() >= price){
			mayBuy = true;
		} else {
			mayBuy = false;
		}
		if (mayBuy == false) {
			String title = CCDirector.sharedDirector().getActivity().getString(R.string.cantBuyRegionTitleError);
			String text = CCDirector.sharedDirector().getActivity().getString(R.string.notEnoughMoney1Error);
			String button1Text = CCDirector.sharedDirector().getActivity().getString(R.string.buttonCancelText);
			String button2Text = CCDirector.sharedDirector().getActivity().getString(R.string.depositMoneyText);
			AlertLayer.showAlert(title, text, 
			        button2Text, 
			        new AlertLayer.OnClickListener()
			        {
			        	public void onClick()
			            {
			        		PurchaseWindow.showWithPiastres();
			            }
			        }, 
			        button1Text, null);
			return;
		}
		
		boolean completeBuy = true;	
		// Every entry is applied, with no early stop. Money is charged only when all of them
		// succeed; entries applied before a failure are not rolled back here.
		for (HashMap<String, Object> map:resources)
		{
			if (!(ServiceLocator.getProfileState().applyCommonItem(map)))
			{
				completeBuy = false;
			}
		}
		if (completeBuy){
			// The charge comes after the items, then the purchase is logged with cost and pack id
			// and announced with eventId and the pack map.
			ServiceLocator.getProfileState().applyMoney2(-price);
			
			LogManager.instance().logEvent("egi", "type", "resourcePack", "cost", price, "itemId", packinfo.get("id"));
			NotificationCenter.defaultCenter().postNotification("NotifyResourcesPackBought", eventId, packinfo);
			SoundSystem.playSound(R.raw.click_to_collect_profit);

			showAfterBuyAlert();
		}
		else {
			AlertLayer.showAlert(Game.getStringById(R.string.warningTitleText), 
					Game.getStringById(R.string.cant_buy_resources_discout_pack), 
					Game.getStringById(R.string.buttonOkText), 
					null, 
					null, 
					null);
		}
		// Reached after both success and item failure; only the insufficient-money path leaves the
		// dialog open.
		dialog().dismiss();
    }
    
    /**
     * The alert's second button opens the warehouse at tab 1 and then posts
     * NotifyRDWarehouseWindow.
     */
    private void showAfterBuyAlert(){
    	Activity activity = CCDirector.sharedDirector().getActivity();
    	AlertLayer.showAlert(activity.getString(R.string.resourcesBuyingTitle),
                            activity.getString(R.string.scrollBoughtText),
                            null,
                            null,
                            activity.getString(R.string.toWarehouse),
                            new AlertLayer.OnClickListener()
                            {
                                public void onClick()
                                {
                                    WarehouseWindow.show(1);

                                    NotificationCenter.defaultCenter().postNotification(
                                                        "NotifyRDWarehouseWindow",
                                                        null, null);
                                }
                            },
                            null);
    }
    
    /**
     * The count must be a numeric String. Types containing "resource" or "invent" go to
     * addResource, types containing "cert" go to addCert, an exact "recipe" goes to addRecipe, and
     * anything else is ignored.
     */
    public void addResource(HashMap<String, Object> map){
		ResourceManager resManager = ServiceLocator.getProfileState().getResourceManager();
		
		String itemId = (String)map.get("id");
		int count = Integer.parseInt((String)map.get("count"));
		
		String resourceType = resManager.resourceType(itemId);
		
		if(resourceType.contains("resource") || resourceType.contains("invent")) {
			resManager.addResource(itemId, count);
		} else if (resourceType.contains("cert")) {
			resManager.addCert(itemId, count);
		} else if (resourceType.equals("recipe")) {
			resManager.addRecipe(itemId, count);
		}
	}
    
    /**
     * Builds a money1, money2 or xp row. The icon is chosen by title, and the label is the string
     * looked up by that title.
     */
    private View getView(int count, String title) {
    	Context context = CCDirector.sharedDirector().getActivity().getApplicationContext();
    	RelativeLayout layout = (RelativeLayout)((LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE )).inflate(R.layout.donat_pursuit_chestbutton, null, false);

		ImageView imageView3 = (ImageView)layout.findViewById(R.id.imageView3);
		String iconName = null;
		try
	    {
			if(title.equals("money1"))
	    		iconName = "icons/money1.png";
			if(title.equals("money2"))
	    		iconName = "icons/money2.png";
			if(title.equals("xp"))
	    		iconName = "icons/exp.png";

			Bitmap bm = ServiceLocator.getContentService().getImage(iconName);
			imageView3.setImageBitmap(bm);
	    }
	    catch(Exception e)
	    {
	    	Log.e("ResourcesDiscountPack", "icon lost: "+iconName);
	    }

		TextView textView = (TextView)layout.findViewById(R.id.TextView1);
		
		textView.setText(Game.getStringById(title));
		textView = (TextView)layout.findViewById(R.id.textView2);
		textView.setText(String.valueOf(count));
	    textView.setTextColor(Color.parseColor("#006400"));
		
		ImageView infoBut = (ImageView)layout.findViewById(R.id.imageView2);
		// INVISIBLE rather than GONE keeps the button's space, so these rows line up with the
		// resource rows.
		infoBut.setVisibility(View.INVISIBLE);
		
		return layout;
	}
    
    /**
     * Asks the purchase manager for product info and completes the store purchase in its callback.
     * UI work from the callback is posted to the OpenGL view.
     */
    private void updateProductInfo(ArrayList<String> productsIds) {
		IslandPurchaseManager.getInstance().updateProductInfo(productsIds, new IslandPurchaseManager.ProductsInfoDelegate() {
			
			@Override
			public void execute(HashMap<String, Object> result) {
				// A null result means the lookup failed: an error is posted, the overlay is hidden
				// and the dialog is left open.
				if(result == null){
					CCDirector.sharedDirector().getOpenGLView().post(new Runnable(){
						@Override
						public void run() {
							showError(1);
						}} );
					hideBlockWindow();
					return;
				}
				ArrayList<String> prices = new ArrayList<String>();
				
				// Only ids present in the result contribute a price caption.
				for(String item: productsIds){
					if(result.containsKey(item))
						prices.add(((IProduct)result.get(item)).getPriceCaption());
				}
				
				// For example, one id requested and missing from the result gives 0 != 1, so this
				// is an error.
				final boolean error = prices.size() != productsIds.size();
				
				CCDirector.sharedDirector().getOpenGLView().post(new Runnable(){
					@Override
					public void run() {
						if(error){
							showError(1);
						} else {
							hideBlockWindow();
						}
					}
				});
				
				if(!error){
					// Only the first id is bought; buy always passes a single-element list.
					IslandPurchaseManager.getInstance().buyProductWithoutInfo(productsIds.get(0));
				}
				// The dialog closes whether or not the price lookup succeeded, as long as the
				// result was not null.
				CCDirector.sharedDirector().getOpenGLView().post(new Runnable(){
					@Override
					public void run() {
						dialog().dismiss();
					}
				});
			}
		});
    }
    
	/**
	 * Creates the overlay only when none exists. Its cancel hides it, plays a click, clears showed
	 * and dismisses the offer.
	 */
	private void showBlockWindow(){
    	if(mBlockWindow == null){
    		String string = CCDirector.sharedDirector().getActivity().getResources().getString(R.string.pleaseWaitText);
    		mBlockWindow = new BlockWindow(new BlockWindow.OnClickListener() {
				@Override
				public void onClick() {
					hideBlockWindow();
					SoundSystem.playSound(R.raw.mouse_click);
					showed = false;
					dialog().dismiss();
				}
			}, string);
    	}
    }
    /**
     * Safe to call repeatedly, because the field is nulled after dismiss.
     */
    private void hideBlockWindow(){
    	if(mBlockWindow != null){
    		mBlockWindow.dismiss();
    		mBlockWindow = null;
    	}
    }
    
    /**
     * Shows the error, removes the overlay and clears showed, so a new offer can be opened.
     */
    private void showError(int errorCode){
	     WindowUtils.showError(errorCode);
	     hideBlockWindow();
	     showed = false;
    }
}
