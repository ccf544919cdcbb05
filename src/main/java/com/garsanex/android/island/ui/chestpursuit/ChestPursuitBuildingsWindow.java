/*
 * Builds and shows a dialog for one chest-pursuit event, listing a walker row, a boss row when the
 * event has one, and a row for each building map in the options. show() sets the static showed
 * flag and posts construction to the OpenGL view. The constructor stores its arguments in mParams
 * before createDialog, and createLandScapeDialog reads them to find the event and fill the rows.
 * Rows come from getWalkersView, which reads the event handler, and getView, which reads map
 * object info and profile level. The flag is cleared on dismissal, on the close notification, on
 * cancel, on init failure, and when no matching event exists.
 */
package com.garsanex.android.island.ui.chestpursuit;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.BitmapHelpers;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.common.view.StrokedTextView;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.network.ChestPursuitEventHandler;
import com.garsanex.android.island.network.Event;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.InfoWindow;
import com.garsanex.android.island.ui.WindowDialog;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

public class ChestPursuitBuildingsWindow extends WindowDialog {

    /**
     * Carries the constructor arguments until createLandScapeDialog runs and needs them.
     */
    private class Params {
        public HashMap<String, Object> options;
        public int eventId;

        public Params(HashMap<String, Object> options, int eventId) {
            this.options = options;
            this.eventId = eventId;
        }

    }

    private HashMap<String, Object> mOptions;
    private Event mEvent;
    /**
     * Listens for the close notification; it is registered just before the dialog is shown and
     * removed in the dismiss listener.
     */
    private NotificationObserver hideWindow;

    /**
     * Static, so it is shared by all instances; while it is true every show() call is ignored.
     */
    private static boolean showed = false;
    private Params mParams;

    /**
     * The flag is set before posting, so repeated calls made before the posted runnable runs are
     * dropped rather than opening duplicate windows.
     */
    public static void show(final HashMap<String, Object> options, final int eventId) {
        if (showed) {
            return;
        }

        showed = true;
        // Construction is queued with post on the OpenGL view rather than run in the caller, so
        // the dialog is built from that view's message queue.
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                createShow(options, eventId);
            }
        });
    }

    /**
     * Clears the flag after a failed setup so a later show() can try again.
     */
    public void initDialogFail() {
        super.initDialogFail();
        showed = false;
    }

    private static void createShow(final HashMap<String, Object> options, final int eventId) {
        new ChestPursuitBuildingsWindow(options, eventId);
    }

    /**
     * Inflates the layout, finds the matching active event, fills the title and text, attaches the
     * listeners, adds the rows and shows the dialog last.
     */
    public void createLandScapeDialog() {
        dialog().setContentView(R.layout.chestpursuitbuildings_view);
        mOptions = mParams.options;

        // If several active events share the requested id, the loop keeps the last one.
        ArrayList<?> events = ServiceLocator.getEvents().getActiveEventArrayByType("chestPursuit", true);
        mEvent = null;
        for (Object obj : events) {
            Event event = (Event) obj;
            if (event.eventId() == mParams.eventId) {
                mEvent = event;
            }
        }

        // With no matching active event, nothing is shown and no listener is attached, so showed
        // is cleared here to let a later show() open the window.
        if (mEvent == null) {
            showed = false;
            return;
        }

        // Expected to be a list of maps, one per building row; null means there are no building
        // rows.
        ArrayList<?> buildings = (ArrayList<?>) mOptions.get("buildings");

        String searchInfo = (String) mOptions.get("building_title");
        String pointsName1 =  (String) mOptions.get("building_text");
        TextView title = (TextView) dialog().findViewById(R.id.title);
        TextView msg = (TextView) dialog().findViewById(R.id.text);

        title.setText(searchInfo);
        msg.setText(pointsName1);

        // The method keeps going after this dismiss; the building loop below skips a null list.
        if (buildings == null) {
            dialog().dismiss();
        }
        
        // Dismissal is the common exit. It resets the flag, removes the close observer and
        // discards this window whatever closed it.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                showed = false;
                NotificationCenter.defaultCenter().removeObserver(hideWindow);
                discard();
            }
        });
        
        // appear() runs only once the dialog is actually on screen.
        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialog) {
                appear();
            }
        });

        // Both close buttons share actionCancel, so they behave the same.
        Button btnClose = (Button) dialog().findViewById(R.id.btn_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionCancel();
            }
        });

        Button butCancel = (Button) dialog().findViewById(R.id.but_cancel);
        butCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionCancel();
            }
        });

        // The event's handler is assumed to be a ChestPursuitEventHandler; any other type throws
        // ClassCastException here.
        ChestPursuitEventHandler eventHandler = (ChestPursuitEventHandler) mEvent.handler();
        LinearLayout ll = (LinearLayout) dialog().findViewById(R.id.linearLayout1);
        View walkerView = getWalkersView(eventHandler.getWalkerDrop(),
                eventHandler.getWalkerEnergyCost(), false);
        if (walkerView != null) {
            ll.addView(walkerView);
        }

        // The boss row is added after the walker row and only when the handler reports a boss.
        if (eventHandler.haveBoss()) {
            View bossView = getWalkersView(eventHandler.getBossDrop(),
                    eventHandler.getBossEnergyCost(), true);
            if (bossView != null) {
                ll.addView(bossView);
            }
        }

        // Building rows follow in list order after the walker and boss rows.
        if (buildings != null) {
            for (int i = 0; i < buildings.size(); i++) {
                @SuppressWarnings("unchecked")
                HashMap<String, Object> elem = (HashMap<String, Object>) buildings.get(i);
                ll.addView(getView(elem));
            }
        }

        // Lets other code close this window by posting "ActionCloseChestPursuit"; the dismiss
        // listener then removes this observer.
        hideWindow = new NotificationObserver("ActionCloseChestPursuit") {
            public void onMessage(Object sender, Object data) {
                showed = false;
                dialog().dismiss();
            }
        };
        NotificationCenter.defaultCenter().addObserver(hideWindow);

        dialog().show();
    }

    /**
     * mParams must be assigned before createDialog, because createLandScapeDialog reads it.
     */
    public ChestPursuitBuildingsWindow(HashMap<String, Object> options, int eventId) {
        mParams = new Params(options, eventId);
        createDialog();
    }

    /**
     * Plays the click sound, dismisses, and clears the flag directly as well as through the
     * dismiss listener.
     */
    private void actionCancel() {
        SoundSystem.playSound(R.raw.mouse_click);
        dialog().dismiss();
        showed = false;
    }
    
    /**
     * Builds a walker or boss row from the event handler: its icon, title, the resource icon, the
     * energy cost with the energy icon, and the points as "+N", so points 5 shows "+5". The sale
     * and action icons are hidden because they apply only to buildings.
     */
    private View getWalkersView(int points, int energyCost, final boolean isBoss) {
    	LayoutInflater inflater = (LayoutInflater) CCDirector.sharedDirector().getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	RelativeLayout view = (RelativeLayout)inflater.inflate(R.layout.chestpursuitbuildings_cell, null, false);
    	final ChestPursuitEventHandler eventHandler = (ChestPursuitEventHandler) mEvent.handler();

    	// isBoss picks the boss strings or the walker strings, and both the label and the click
    	// action use them.
    	final String title = (isBoss ? eventHandler.getBossTitle() : eventHandler.getWalkerTitle());
    	final String msg =  (isBoss ? eventHandler.getBossMessage() : eventHandler.getWalkerMessage());
    	final String visitorInfoIcon = eventHandler.getVisitorInfoIcon(isBoss);
    	((ImageView)view.findViewById(R.id.image)).setImageBitmap(ServiceLocator.getContentService().getImage(visitorInfoIcon));
    	
    	RelativeLayout table_cell = ((RelativeLayout)view.findViewById(R.id.table_cell));
    	table_cell.setClickable(true);
    	// A boss row opens the boss info window with the kill bonuses, and a walker row shows a
    	// plain alert with an OK button.
    	table_cell.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isBoss) {
					ChestPursuitBossInfoWindow.show(title, msg, visitorInfoIcon, eventHandler.getKillBonusesList());
				} else {
                    String text = Game.getStringById("buttonOkText");
					AlertLayer.showAlert(title, msg, text, null);
				}
			}
		});

    	((ImageView)view.findViewById(R.id.image_resource)).setImageBitmap(ServiceLocator.getContentService().getImage(eventHandler.getResourceIcon()));
    	((ImageView)view.findViewById(R.id.image_sale)).setVisibility(View.GONE);
    	((TextView)view.findViewById(R.id.label_name)).setText(title);
    	((ImageView)view.findViewById(R.id.price_type)).setBackgroundResource(R.drawable.energy);
    	((TextView)view.findViewById(R.id.label_price)).setText(String.valueOf(energyCost));
    	((ImageView)view.findViewById(R.id.image_action)).setVisibility(View.GONE);

    	((StrokedTextView)view.findViewById(R.id.pursuitpoints_count)).setText(String.format("+%1$d", points));
        view.setPadding(7, 7, 7, 7);
    	
    	return view;
    }
    
    /**
     * Builds a building row from one map that is expected to hold "name", "action" and "points".
     * "points" must be a numeric string, because Integer.valueOf throws NumberFormatException on
     * anything else.
     */
    private View getView(HashMap<String, Object> items) {
        // A missing name becomes the string "null" through String.valueOf rather than a null
        // reference.
        final String building_name = String.valueOf(items.get("name"));
        final String pointsName2 =  (String) mOptions.get("points_name_2");
        @SuppressWarnings("unchecked")
        final HashMap<String, Object> elem = (HashMap<String, Object>) items.clone();
        elem.put("points_name_2", pointsName2);

    	LayoutInflater inflater = (LayoutInflater) CCDirector.sharedDirector().getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	RelativeLayout view = (RelativeLayout)inflater.inflate(R.layout.chestpursuitbuildings_cell, null, false);
    	
    	RelativeLayout table_cell = ((RelativeLayout)view.findViewById(R.id.table_cell));
    	table_cell.setClickable(true);
    	table_cell.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InfoWindow.showWithChestPursuit(building_name, elem);
			}
		});
    	
    	ImageView imageSale = (ImageView)view.findViewById(R.id.image_sale);
        HashMap<String, Object> buildInfo = ServiceLocator.getMapObjectInfo().info(building_name);
        // A badge appears only for a positive discount; for example, a discount of 20 loads
        // sale/sale_20.png, falling back to sale/sale.png.
        if (buildInfo.containsKey("discount") && (Integer) buildInfo.get("discount") > 0) {
            imageSale.setVisibility(View.VISIBLE);
            Bitmap image = getDiscountIcon((Integer) buildInfo.get("discount"));
            if (image != null) {
                imageSale.setImageBitmap(image);
            }
        } else {
            imageSale.setVisibility(View.GONE);
        }
        
    	((TextView)view.findViewById(R.id.label_name)).setText(itemCaption(building_name));
    	
    	ImageView image = ((ImageView)view.findViewById(R.id.image));
        // A failed icon decode is printed and the row is still built, with the image left as the
        // layout set it.
        try {
            image.setImageBitmap(AndroidHelpers.decodeImage(BitmapHelpers.getBuildingIcon(building_name)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        ImageView price_type  = (ImageView)view.findViewById(R.id.price_type);
        // itemPriceType gives 1 when money1 is nonzero and 2 otherwise, selecting the dollars or
        // piastres icon.
        final int price_type_int = itemPriceType(building_name);
        switch (price_type_int) {
            case 1:
                price_type.setBackgroundResource(R.drawable.dollars_small);
                break;
            case 2:
                price_type.setBackgroundResource(R.drawable.piastr_small);
                break;
            default:
                price_type.setVisibility(View.GONE);
        }
    	
        TextView label_price = ((TextView)view.findViewById(R.id.label_price));
        label_price.setText(itemPrice(building_name));

        ImageView action_image = ((ImageView)view.findViewById(R.id.image_action));
        final String action = String.valueOf(items.get("action"));

        // Each known action picks its icon, and an unrecognised action leaves the action image
        // without a background.
        if(action.equals("build")) {
            action_image.setBackgroundResource(R.drawable.chestpursuit_build);
        }
        else if(action.equals("collect")) {
            action_image.setBackgroundResource(R.drawable.chestpursuit_profit);
        }
        else if(action.equals("upgrade")) {
            action_image.setBackgroundResource(R.drawable.chestpursuit_upgrade);
        }
        else if(action.equals("repair")) {
            action_image.setBackgroundResource(R.drawable.chestpursuit_repair);
        }
        else if(action.equals("destroy")) {
            action_image.setBackgroundResource(R.drawable.chestpursuit_destroy);
        }
        
        // The lock image is set only when the player's level is below the building's required
        // level.
        if (itemLock(building_name)) {
            Bitmap pic = ServiceLocator.getContentService().getImage("build_lock.png");
            ((ImageView)view.findViewById(R.id.image_lock)).setImageBitmap(pic);
        }

        // A missing or empty style falls back to the diamond icon; a style such as "gold" loads
        // "pursuit_gold.png".
        String style = null;
        if (mOptions.containsKey("style") && !mOptions.get("style").equals("")) {
            style = (String) mOptions.get("style");
        }

        String icon;
        if (style == null || style.equals("")) {
            icon = "pursuit_diamond.png";
        } else {
            icon = String.format("pursuit_%s.png", style);
        }

        ((ImageView)view.findViewById(R.id.image_resource)).setImageBitmap(ServiceLocator.getContentService().getImage(icon));

        ((StrokedTextView)view.findViewById(R.id.pursuitpoints_count)).setText(String.format("+%1$d", Integer.valueOf((String)items.get("points"))));
        view.setPadding(7, 7, 7, 7);
    	
    	return view;
    }


    private String itemCaption(String name) {
        return Game.getStringById(name);
    }

    /**
     * Uses money1 when it is positive, otherwise money2, otherwise an empty string. For example,
     * money1 = 0 and money2 = 15 gives "15".
     */
    private String itemPrice(String name) {
        HashMap<String, Object> info = ServiceLocator.getMapObjectInfo().info(name);
        String price = "";
        Object p1 = info.get("money1");
        if (p1 != null && ((Integer)p1 > 0))
            price = "" + ((Integer)p1);
        else {
            p1 = info.get("money2");
            if (p1 != null)
                price = "" + ((Integer)p1);

        }
        return price;
    }

    /**
     * Chooses the price icon type to go with itemPrice, returning 1 whenever money1 is present and
     * nonzero and 2 in every other case.
     */
    private int itemPriceType(String name) {
        HashMap<String, Object> info = ServiceLocator.getMapObjectInfo().info(name);
        Object money1 = info.get("money1");
        int ret = 2;
        if (money1 != null && ((Integer)money1) != 0)
            ret = 1;
        return ret;

    }

    /**
     * Tries the icon for the exact discount first, then the generic sale icon, and swallows load
     * exceptions, so it can return null and the caller then keeps the default image.
     */
    private Bitmap getDiscountIcon(int sale) {
        String iconName = String.format("sale/sale_%d.png", sale);
        Bitmap image = null;
        try {
            image = ServiceLocator.getContentService().getImage(iconName);
        } catch (Exception ignore) {

        }
        if (image == null) {
            try {
                image = ServiceLocator.getContentService().getImage("sale/sale.png");
            } catch (Exception ignore) {

            }

        }

        return image;
    }

    /**
     * Reads the building's required level through getIntValue and compares it with the profile
     * level; a building is locked when the player is below that level.
     */
    private boolean itemLock(String name) {
        HashMap<String, Object> info = ServiceLocator.getMapObjectInfo().info(name);
        int level = AndroidHelpers.getIntValue(info.get("level"));
        return ServiceLocator.getProfileState().getLevel() < level;
    }

}
