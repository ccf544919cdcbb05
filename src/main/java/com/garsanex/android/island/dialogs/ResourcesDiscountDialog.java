/*
 * Shows an offer for a resource pack, built from a loosely typed map, that the player can accept
 * with in-game money or through the store purchase flow. The three show overloads differ only in
 * which callbacks and notification id they pass; each sets the static isShowing flag and posts
 * construction through c.h().f(). The constructor fills in the title, icon, text and button label,
 * then adds one row for each positive money1, money2 or xp amount and one for each resources entry
 * that is not hidden. In check mode the yes button just closes and calls yesCb. Otherwise purchase
 * chooses between paying with money in buyForPrice and the product query in checkProducts, with a
 * wait dialog shown around the query.
 */
package com.garsanex.android.island.dialogs;

import android.app.Activity;
import android.app.Dialog;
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

import com.garsanex.android.common.BlueprintManager;
import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventLogger;
import com.garsanex.android.common.ResourceHelper;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.billing.ProductInfo;
import com.garsanex.android.island.billing.PurchaseManager2;
import com.garsanex.android.island.blueprint.BlueprintEntry;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.cocos2d.h.c;

public class ResourcesDiscountDialog {
    /**
     * yesCb runs only from the yes button when check is true. noCb runs from the no button in
     * every mode. No purchase path runs either of them.
     */
    public interface Callback {void onComplete();}

    /**
     * The flag is shared by all instances. show sets it, and the dismiss listener clears it
     * through a Runnable handed to c.h().f().a. handleError and the wait dialog's cancel handler
     * also clear it directly.
     */
    private static boolean isShowing = false;
    private Dialog dialog;

    /**
     * This is the same as the full overload with no noCb and notification id 0. If an offer is
     * already showing, the call is dropped and no callback ever fires.
     */
    public static void show(final HashMap<String, Object> data, final boolean check, final Callback yesCb)
    {
        if (!isShowing) {
            isShowing = true;

            c.h().f().post( new Runnable() {
                public void run() {
                    new ResourcesDiscountDialog(data, check, yesCb, null, 0);
                }
            } );
        }
    }

    public static void show(final HashMap<String, Object> data, final boolean check, final Callback yesCb, final Callback noCb)
    {
        if (!isShowing) {
            isShowing = true;

            c.h().f().post( new Runnable() {
                public void run() {
                    new ResourcesDiscountDialog(data, check, yesCb, noCb, 0);
                }
            } );
        }
    }

    /**
     * notificationIdForPurchase is used only as the id of the NotifyResourcesPackBought event in
     * buyForPrice.
     */
    public static void show(final HashMap<String, Object> data, final boolean check, final Callback yesCb, final Callback noCb, final int notificationIdForPurchase)
    {
        if (!isShowing) {
            isShowing = true;

            c.h().f().post( new Runnable() {
                public void run() {
                    new ResourcesDiscountDialog(data, check, yesCb, noCb, notificationIdForPurchase);
                }
            } );
        }
    }
    
    /**
     * Non-null only between showWaitDialog and hideWaitDialog. hideWaitDialog sets it back to
     * null, so the next showWaitDialog builds a fresh one.
     */
    private WaitDialog waitDialog;

    public ResourcesDiscountDialog(final HashMap<String, Object> data, boolean check, final Callback yesCb, final Callback noCb, final int notificationIdForPurchase)
    {
        final Activity activity = c.h().b();
        
        dialog = new Dialog( activity, R.style.SettingsDialogTheme );

        dialog.setContentView( R.layout.resources_discount_pack_view );        

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				c.h().f().a(new Runnable() {  
                    public void run() {
                        isShowing = false;
                    }
                });
			}
		});
        
        TextView title = (TextView) dialog.findViewById( R.id.textView1 );
        title.setText( (String)data.get("title") );
        
        ImageView icon = (ImageView) dialog.findViewById( R.id.imageView1 );
        try{
            // The path is built before the icon key is checked. If loading throws, only the path
            // is logged and the image view keeps its layout default.
            Bitmap iconBitmap = ServiceLocator.getAssetLoader().loadBitmap("xmas/"+(String)data.get("icon"));
            // With no icon key the view is set to GONE, so it takes no space instead of showing an
            // empty frame.
            if (data.get("icon") != null)
            {
                try {
                    icon.setImageBitmap(iconBitmap);
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else
                icon.setVisibility( View.GONE );
        }catch (Exception e) {
        	Log.e("ResourcesDiscount", "icon lost: " + "xmas/" + (String)data.get("icon"));
        }
        
        TextView text = (TextView) dialog.findViewById( R.id.textView2 );
        text.setText( (String)data.get("text") );
        
        // This button is the accept action. The purchase listener set here is replaced below when
        // check is true, so check mode never buys.
        Button buttonYes = (Button) dialog.findViewById( R.id.btn_close );
        buttonYes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	purchase(data, notificationIdForPurchase);
            }
        });
        
        TextView buttonYesText = (TextView) dialog.findViewById( R.id.textView3 );
        Object productId = data.get("productId");
        // Label rules: with a productId, the piastre icon is hidden and the label reads the buy
        // text. With a money price, the price appears beside the icon. In check mode the icon is
        // hidden and the label uses the button entry, or OK if it is absent. Example: check false,
        // no productId and price 50 gives the label 50.
        if( !check ){
        	if(productId!=null){
        		dialog.findViewById(R.id.piastre_icon).setVisibility(View.GONE);
    	        buttonYesText.setText(activity.getString(R.string.buttonBuyText));
        	}
        	else
        		buttonYesText.setText( String.valueOf( data.get("price") ) );
        }
        else
        {
            dialog.findViewById(R.id.piastre_icon).setVisibility(View.GONE);
            String buttonValue = (String)data.get("button");
            if (buttonValue != null)
            buttonYesText.setText( buttonValue );
            else
                buttonYesText.setText(c.h().b().getString(R.string.buttonOkText));

            buttonYes.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    close();
                    if( yesCb != null )
                        yesCb.onComplete();
                }
            });
        }

        // The no button always closes first, which plays the click sound, and then runs noCb if
        // one was given.
        Button buttonNo = (Button) dialog.findViewById( R.id.but_cancel );
        buttonNo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                close();
                if( noCb != null )
                    noCb.onComplete();
            }
        });
        
        LinearLayout layout = (LinearLayout) dialog.findViewById( R.id.linearLayout1 );

        // A money row is added only when its key exists and its value is positive; the value must
        // be an Integer for the cast. Rows appear in a fixed order: money1, money2, xp, then the
        // resource entries.
        if( data.containsKey("money1") ) {
            int value1 = (Integer)data.get("money1");
            if( value1 > 0 ) {
                View view = createMoneyView(value1, "money1");
                layout.addView( view );
            }
        }
        
        if( data.containsKey("money2") ) {
            int value2 = (Integer)data.get("money2");
            if( value2 > 0 ) {
                View view = createMoneyView(value2, "money2");
                layout.addView( view );
            }
        }

        if( data.containsKey("xp") ) {
            int value3 = (Integer)data.get("xp");
            if( value3 > 0 ) {
                View view = createMoneyView(value3, "xp");
                layout.addView( view );
            }
        }
        
        ArrayList resources = (ArrayList)data.get("resources");
        if( resources != null )
        {
            Iterator it = resources.iterator();
            while (it.hasNext()) {
                HashMap<String, Object> entry = (HashMap<String, Object>) it.next();
                // Any entry with a hidden key, whatever its value, is left out of the display.
                // buyForPrice still checks warehouse space for it.
                if (!entry.containsKey("hidden")) {
                    View view = createItemView(entry);
                    layout.addView(view);
                } 
            }            
        }
        
        dialog.show();
    }

    /**
     * Builds one row for a pack entry. The icon and name are looked up by type, the count gets a
     * pieces suffix except for stat, and an info tap target is wired per type. A missing type
     * defaults to resource, so type is never null below.
     */
    private View createItemView( HashMap<String, Object> entry )
    {
        String type;
        if( entry.containsKey("type") )
            type = (String)entry.get("type");
        else
            type = "resource";

        final LayoutInflater inflater = (LayoutInflater)c.h().b().getApplicationContext()
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        RelativeLayout view = (RelativeLayout) inflater.inflate( R.layout.donat_pursuit_chestbutton, null, false );        
           
        ResourceManager rm = ServiceLocator.getUserProfile().getResourceManager();
        String id = (String)entry.get("id");  
        // count is final because the blueprint info listener captures it.
        final int count = CommonUtils.toInt(entry.get("count"));
                
        String resourceName = null;
        int subId = 0;
        
        ImageView image = (ImageView) view.findViewById(R.id.imageView3);
        String iconName = null;
        try {
	        if( type != null )
	        {
		        Bitmap iconBitmap = null;
		       	// contains matches both blueprint and blueprint_part, as well as any other type
		       	// that includes the word blueprint.
		       	if( type.contains("blueprint") ){
		       		BlueprintManager blueprintManager = ServiceLocator.getUserProfile().getBlueprintManager();
		       		if( type.equals("blueprint_part") ){
		       			// A part id is resolved to its parent blueprint id and its part index, and
		       			// id is overwritten. The info listener therefore opens the parent
		       			// blueprint at that part.
		       			BlueprintEntry blueprintEntry = blueprintManager.getPartEntry( id );
		       			subId = blueprintEntry.getPartIndex();
		       			id = blueprintEntry.getBlueprintId();  
		       			iconBitmap = blueprintManager.getIcon(id, String.valueOf(subId), false, false);
		       			resourceName = blueprintManager.getPartName(id, subId);
		       		}
		       		else{
		       			iconBitmap = blueprintManager.getIcon(id, null, false, false);
		       			resourceName = blueprintManager.getName(id);
		       		}
		       	}
		       	else if( type.equals("building") ){
		       		resourceName = IslandGameController.getLocalizedString( id );
		       		try{
						// A NullPointerException here is printed and leaves iconBitmap null; the
						// row still gets its name.
						iconBitmap = BitmapFactory.decodeStream(ResourceHelper.openBuildingIcon(id));
		       		}catch (NullPointerException e){
		       			e.printStackTrace();
		       		}
		       	}
		       	else if( type.equals("stat") ){
		       		resourceName = IslandGameController.getLocalizedString( id );
		       		iconName = "big_" + id + ".png";
		       		iconBitmap = ServiceLocator.getAssetLoader().loadBitmap(iconName);
		       	}
		       	else{
		       		// Any other type, including the default resource, takes its name and its icon
		       		// file under icons/ from the resource manager.
		       		resourceName = rm.getResourceName( id );
		       		iconName = "icons/" + rm.getResourceIcon( id );
		       		iconBitmap = ServiceLocator.getAssetLoader().loadBitmap(iconName);
		       	}       

		       	// This sits inside the try, so if any earlier lookup throws, the image is not set.
		       	// The label then shows resourceName only as far as it was set before the
		       	// exception, which can be null.
		       	image.setImageBitmap(iconBitmap);
	        }            
        }
        catch (Exception e)
        {
        	Log.e("ResourcesDiscountPack", "icon lost: " + iconName);
        }

        TextView labelName = (TextView) view.findViewById(R.id.TextView1);
        labelName.setText(resourceName);
        
        TextView labelCount = (TextView) view.findViewById(R.id.textView2);
        // A stat count is a bare number. Other types append a space and the soc_pcsText string, so
        // count 3 becomes 3 followed by that suffix.
        if (type==null || type.equals("stat"))
            labelCount.setText(String.valueOf(count));
        else
            labelCount.setText(String.valueOf(count) + " " + IslandGameController.getString(R.string.soc_pcsText) );

        labelCount.setTextColor( Color.parseColor("#006400") );      
             
        ImageView infoImage = (ImageView) view.findViewById(R.id.imageView2);
        View.OnClickListener listener = null;            
		// Each non-stat type gets a visible info icon and one listener shared by the icon and the
		// item image. stat hides the icon and sets no listener.
		if( type != null ){
            if( type.contains("blueprint") ){
                infoImage.setVisibility(View.VISIBLE);
                final String typeFinal = type;
                final String idFinal = id;
                final int subIdFinal = subId;
                listener = new View.OnClickListener() {
                    public void onClick (View view) {
                        if (typeFinal.equals("blueprint"))
                            BlueprintWindow.show( idFinal, count, true );
                        else if (typeFinal.equals("blueprint_part"))
                            BlueprintWindow.show( idFinal, subIdFinal, count, true );
                    }
                };
            }else if( type.equals("cert") ){
                infoImage.setVisibility(View.VISIBLE);
                final String idFinal = id;
                listener = new View.OnClickListener() {
                    public void onClick (View view) {
                        // strip the "build_" prefix
                        if( idFinal.startsWith("build_") )
                            BuildingInfoWindow.show(idFinal.substring(6), true, true);
                        else
                            WindowUtils.showItemInfo(idFinal);
                    }
                };
            }else if( type.equals("building") ){
                infoImage.setVisibility(View.VISIBLE);
                final String idFinal = id;
                listener = new View.OnClickListener() {
                    public void onClick (View view) {
                        BuildingInfoWindow.show(idFinal, true, true);
                    }
                };
            }else if( type.equals("stat") ){
            	infoImage.setVisibility(View.GONE);
            }
            else if( type.equals("chest_bonus") ){
                infoImage.setVisibility(View.VISIBLE);
                final String idFinal = id;
                listener = new View.OnClickListener() {
                    public void onClick (View view) {
                        WindowUtils.showChestBonusDialog(idFinal, null, null, 3);
                    }
                };
            }
            else
            {
                infoImage.setVisibility(View.VISIBLE);
                final String idFinal = id;
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        WindowUtils.showItemInfo(idFinal);
                    }
                };
            }
            if( listener != null ) {
                infoImage.setOnClickListener( listener );
                image.setOnClickListener( listener );
            }
        }
                        
        return view;
    }

    /**
     * Every button handler closes through here, so the click sound plays once, and the dismiss
     * listener then clears isShowing.
     */
    public void close() {
        SoundManager.playEffect(R.raw.mouse_click);
        dialog.dismiss();
	}

	/**
	 * A productId selects the store path: the wait dialog is shown and that one id is queried.
	 * Without one, the pack is paid for with in-game money.
	 */
	private void purchase( HashMap<String, Object> data, int notificationIdForPurchase ){
		String id = (String)data.get("productId");
		if( id != null ){
			ArrayList<String> ids = new ArrayList<String>();
			ids.add( id );
			
			showWaitDialog();
			checkProducts(ids);
		}
		else{
			buyForPrice( data, notificationIdForPurchase );
		}
	}

	private void buyForPrice( HashMap<String, Object> data, int notificationIdForPurchase ){
		// The price goes through String.valueOf, so an Integer, a Long or a numeric String all
		// parse. A missing or non-numeric price throws NumberFormatException.
		long price = Long.parseLong( String.valueOf( data.get("price") ) );
        ArrayList<HashMap<String, Object>> resources = (ArrayList)data.get("resources");
		// Money is checked first, then space for every resource card, and money is deducted only
		// when both pass. Example: with money 120 and price 100, if every card fits, 20 is left
		// and the bought event is posted with this data.
		if( ServiceLocator.getUserProfile().getMoney() >= price ){
            boolean spaceEnough = true;
            for( HashMap<String, Object> card : resources )
                if( !ServiceLocator.getUserProfile().hasSpaceFor(card) )
                    spaceEnough = false;
            if( spaceEnough ) {
                ServiceLocator.getUserProfile().changeMoney(-price);
                EventLogger.getInstance().logEvent("egi", "type", "resourcePack", "cost", price, "itemId", data.get("id"));
                EventBus.getInstance().notifyListeners("NotifyResourcesPackBought", notificationIdForPurchase, data);
                SoundManager.playEffect(R.raw.click_to_collect_profit);
                showPurchaseSuccess();
            }
            else{
                MessageDialog.show(
                        IslandGameController.getString(R.string.warningTitleText),
                        IslandGameController.getString(R.string.cant_buy_resources_discout_pack),
                        IslandGameController.getString(R.string.buttonOkText), null, null, null
                );
            }
            // The offer closes both after a purchase and after the space warning; only the
            // not-enough-money branch leaves it open.
            dialog.dismiss();
		}
		else{
			String titleText = c.h().b().getString( R.string.cantBuyRegionTitleError );
	        String text = c.h().b().getString( R.string.notEnoughMoney1Error );
	        String cancelText = c.h().b().getString( R.string.buttonCancelText );
	        String okText = c.h().b().getString( R.string.depositMoneyText );
	        		
	        MessageDialog.Callback yesCallback = new MessageDialog.Callback() {
                public void onClick() {
                	// The deposit button leads the player to buying piastres.
                	MoneyTypeActions.selectPiastres();
                }
            };

            MessageDialog.show( titleText, text, okText, yesCallback, cancelText, null );
		}
	}
	
	/**
	 * The success message has a single button that opens the warehouse and posts
	 * NotifyRDWarehouseWindow with no payload.
	 */
	private void showPurchaseSuccess() {
        Activity activity = c.h().b();
        MessageDialog.show(
                activity.getString(R.string.resourcesBuyingTitle),
                activity.getString(R.string.scrollBoughtText),
                null, null,
                activity.getString(R.string.toWarehouse),
                new MessageDialog.Callback() {
                    @Override
                    public void onClick() {
                        WarehouseDialog.show(1);
                        EventBus.getInstance().notifyListeners("NotifyRDWarehouseWindow",null,null);
                    }
                },
                null);
    }
	
	/**
	 * Builds a money or xp row from the same layout as the item rows. The info icon is INVISIBLE
	 * rather than GONE, so it keeps its space.
	 */
	private View createMoneyView( int money, String moneyType )
    {
        RelativeLayout view = null;

        final LayoutInflater inflater = (LayoutInflater)c.h().b().getApplicationContext()
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        view = (RelativeLayout) inflater.inflate( R.layout.donat_pursuit_chestbutton, null, false );

		String path = null;		
        ImageView image = (ImageView) view.findViewById(R.id.imageView3);
        try {
        	// Only money1, money2 and xp map to an icon path; any failure to load is logged and
        	// not rethrown.
        	if( moneyType.equals("money1") ) path = "icons/money1.png"; 
        	if( moneyType.equals("money2") ) path = "icons/money2.png";
        	if( moneyType.equals("xp") ) path = "icons/exp.png";
        	
        	Bitmap iconBitmap = ServiceLocator.getAssetLoader().loadBitmap(path);
        	image.setImageBitmap( iconBitmap );
        }
        catch (Exception e)
        {
        	Log.e("ResourcesDiscountPack", "icon lost: " + path);
        }       
        
        TextView labelName = (TextView) view.findViewById(R.id.TextView1);
        // The money type string itself serves as the localization key for the row name.
        String name = IslandGameController.getLocalizedString(moneyType);
        labelName.setText(name);
        
        TextView labelCount = (TextView) view.findViewById(R.id.textView2);
        labelCount.setText(String.valueOf(money));
        labelCount.setTextColor( Color.parseColor("#006400") );
        
        ImageView infoImage = (ImageView) view.findViewById(R.id.imageView2);        
        infoImage.setVisibility( View.INVISIBLE );
                
        return view;
    }
    
    /**
     * Queries store details for the ids. Dialog and error work is posted through c.h().f(), while
     * consumePurchase is called directly inside the callback.
     */
    private void checkProducts(final ArrayList<String> ids)
    {
        PurchaseManager2.getInstance().queryDetails( ids, new PurchaseManager2.DataLoadListener() {
            public void onDataLoaded( HashMap<String, Object> details ) {
                // A null result is treated as error code 1: the error dialog is shown and the wait
                // dialog is hidden, but the offer itself is left open.
                if (details == null) {
                    c.h().f().post(new Runnable() {
                        public void run() {
                            handleError( 1 );
                        }
                    });

                    hideWaitDialog();
                }
                else { 	      		 
                    // Each requested id found in details adds one entry, so a size mismatch means
                    // some product was not returned. Example: one id requested and empty details
                    // gives 1 against 0, which is an error.
                    ArrayList<String> responseIds = new ArrayList<String>();
                    for( String id : ids )
                        if( details.containsKey(id) )                    	
                            responseIds.add( ((ProductInfo)details.get(id)).getTitle() );
                    
                    final boolean error = ( responseIds.size() != ids.size() );
                                        
                    c.h().f().post(
                        new Runnable() {
                            public void run() {
                                if( error )                                	
                                    handleError( 1 );
                                else
                                   hideWaitDialog();
                            }
                        }
                    );
                                                            
                	// Only the first id is consumed; purchase always passes a one-element list.
                	if( !error )
                		PurchaseManager2.getInstance().consumePurchase( ids.get(0) );
                	
                    // Once details are non-null, the offer is dismissed whether or not an error
                    // was found.
                    c.h().f().post(
                        new Runnable() {
                            public void run() {
                            	dialog.dismiss();
                            }
                        }
                    );
                }
            }
        });

    }
     
    /**
     * The wait dialog is built only while waitDialog is null, so a second call while one is up
     * does nothing. Cancelling it hides it, clears isShowing and closes the offer.
     */
    private void showWaitDialog() {
        if (waitDialog == null)
            waitDialog = new WaitDialog(
                new WaitDialog.Callback() {
                    public void onCancelled()
                    {
                        hideWaitDialog();
                        SoundManager.playEffect(R.raw.mouse_click);

                        isShowing = false;
                        dialog.dismiss();
                    }
                },  c.h().b().getResources().getString( R.string.pleaseWaitText )
            );
    }

    private void hideWaitDialog() {
        if (waitDialog != null)
        {
            waitDialog.dismiss();
            waitDialog = null;
        }
    }
            
    /**
     * This hides the wait dialog and clears isShowing directly, without waiting for the dismiss
     * listener. It does not dismiss the offer; checkProducts does that where needed.
     */
    private void handleError(int errCode) {
        WindowUtils.showErrorDialog( errCode );

        hideWaitDialog();
        isShowing = false;
    }
}
