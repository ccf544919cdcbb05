/*
 * Shows the final chest popup for a treasure map in one of three modes picked by showMapOnly and
 * showAward: a closed chest asking for a click, or an opened chest with the map's description. The
 * static show method gates on isShowing and posts construction. The constructor reads the map's
 * name, chest icons and bonus id from the data map and adds one reward row per entry of that bonus
 * table. Either button dismisses the dialog. When showAward is set without showMapOnly, the
 * rewards are first rolled and flown from the admin building on the map.
 */
package com.garsanex.android.island.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.ResourceHelper;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.bonus2.BonusEntry;
import com.garsanex.android.island.bonus2.BonusTable;
import com.garsanex.android.island.bonus2.RewardItem;
import com.garsanex.android.island.building.AdminStaffBadge;
import com.garsanex.android.island.building.RuinsAdminBadge;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

public class TreasureChestDialog {
	/**
	 * Set by show and cleared only from the Runnable posted by the dismiss listener.
	 */
	private static boolean isShowing = false;
	private Dialog dialog;
	/**
	 * Map settings read here: "name", "bonus", and the optional "closed_chest_icon" and
	 * "opened_chest_icon".
	 */
	private HashMap<String, Object> data;
	Button closeButton;

	public static void show( final HashMap<String, Object> data, final boolean showMapOnly, final boolean showAward) {
		if (!isShowing) {
			isShowing = true;
			
			org.cocos2d.h.c.h().f().post(new Runnable() {
				@Override
				public void run() {
					new TreasureChestDialog(data, showMapOnly, showAward);					
				}
			});					
		}
	}

	public TreasureChestDialog(final HashMap<String, Object> data, final boolean showMapOnly, final boolean showAward) {
		this.data = data;
		
		final Activity context = org.cocos2d.h.c.h().b();
		dialog = new Dialog(context, R.style.SettingsDialogTheme);
		dialog.setContentView(R.layout.treasure_map_final_award_view);
		
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
			public void onDismiss(DialogInterface dialog) {
            	// The reset of isShowing is handed as a Runnable to the a(...) method of f()
            	// rather than done inline, so show calls made before that Runnable runs are still
            	// ignored.
            	org.cocos2d.h.c.h().f().a(new Runnable() {
					@Override
					public void run() {
						isShowing = false;						
					}
				});
			}
		});

		// name is used as a prefix for the localized keys, so a name "map_x" reads "map_x_title"
		// here and "map_x_description" below.
		String mapName = (String) data.get("name");
		TextView title = (TextView) dialog.findViewById(R.id.textView1);
		title.setText(IslandGameController.getLocalizedString(mapName + "_title"));
		
		ImageView map_icon = (ImageView) dialog.findViewById(R.id.imageView1);
		
		TextView tv2 = (TextView) dialog.findViewById(R.id.textView2);
		TextView your_reward_text = (TextView) dialog.findViewById(R.id.your_reward_text);
		
		String chest_icon;
		// The closed chest appears only when neither flag is set; every other combination shows
		// the opened chest, the award text and the map description.
		if (!showMapOnly && !showAward) {
			if (data.containsKey("closed_chest_icon")) {
				chest_icon = (String) data.get("closed_chest_icon");
			} else {
				chest_icon = "event_metalchest_02.png";
			}			
			tv2.setText(IslandGameController.getLocalizedStringById(R.string.final_prize_click_alert));
		} else {
			if (data.containsKey("opened_chest_icon")) {
				chest_icon = (String) data.get("opened_chest_icon");
			} else {
				chest_icon = "event_metalchest_01.png";
			}
			your_reward_text.setText(IslandGameController.getLocalizedStringById(R.string.did_and_got_award_text));
			
			tv2.setText(IslandGameController.getLocalizedString(mapName + "_description"));
		}

		Bitmap icon = ServiceLocator.getAssetLoader().loadBitmap("icons/chests/" + chest_icon);
		// A null bitmap leaves the layout's default image.
		if (icon != null)
			map_icon.setImageBitmap(icon);
		
		closeButton = (Button) dialog.findViewById(R.id.btn_close);
		String text;
		// The button reads Close in map-only mode, Complete when awarding, and OK otherwise; only
		// map-only without an award gets the brown background.
		if ( showMapOnly )
			text = IslandGameController.getLocalizedStringById(R.string.buttonCloseText);
		else
			text = IslandGameController.getLocalizedStringById((showAward) ? R.string.button_complete_text : R.string.buttonOkText); 
		
		closeButton.setText(text); 
		if ( showMapOnly && !showAward )
			closeButton.setBackgroundResource(R.drawable.button_brown);
		
		// The close and cancel buttons share this listener, so either one hands out the rewards in
		// award mode, and flyRewardsToAdmin runs before the dismiss.
		View.OnClickListener c_listener = new View.OnClickListener() {
			public void onClick(View v) {
				if (!showMapOnly && showAward) {
					String bonusID = (String) data.get("bonus");
					flyRewardsToAdmin(bonusID);
				}
				closeDialog();					
			}
		};

        Button bt_cancel = (Button) dialog.findViewById(R.id.but_cancel);
		closeButton.setOnClickListener(c_listener);
        bt_cancel.setOnClickListener(c_listener);
		
		LinearLayout rewardslist = (LinearLayout) dialog.findViewById(R.id.linearLayout1);
		
		// One row per BonusEntry in table order; the rows describe the table's entries, not the
		// items rolled when the rewards fly.
		BonusTable bonus = GameConfig.getBonus((String) data.get("bonus"));
		ArrayList<BonusEntry> entries = bonus.getItems();
		for (BonusEntry entry : entries) {
			View rewardview = createRewardView(entry);
			rewardslist.addView(rewardview);
		}

		dialog.show();
	}
	
	/**
	 * Rolls the actual rewards through the server store and starts their flight from the admin
	 * building's sprite, using "admin2" when no "admin" building exists. Each position component
	 * is offset by half the matching content-size component.
	 */
	private void flyRewardsToAdmin(String bonusName) {		
		BonusTable bonus = GameConfig.getBonus(bonusName);
		ArrayList<RewardItem> rewards = ServiceLocator.getServerStore().rollItems(bonus);

        org.cocos2d.h.g sprite;
        if ( ServiceLocator.getMapController().getBuildings().getBuilding("admin") != null )
		    sprite = ((AdminStaffBadge) ServiceLocator.getMapController().getBuildings().getBuilding("admin")).getMainSprite();
        else
            sprite = ((RuinsAdminBadge) ServiceLocator.getMapController().getBuildings().getBuilding("admin2")).getMainSprite();

        float w = sprite.getContentSize().a / 2;
        float h = sprite.getContentSize().b / 2;
        
        org.cocos2d.m.d start = org.cocos2d.m.d.c(w + sprite.getPosition().a, h + sprite.getPosition().b);		
		ServiceLocator.getMapController().flyItems(rewards, start);
	}
	
	/**
	 * Treats money1, money2 and exp as currencies; these rows get big_ icons and no detail click.
	 */
	private boolean isCurrencyKey(String item) {
		return item.equals("money2") || item.equals("money1") || item.equals("exp");
	}
	
	private View createRewardView(BonusEntry entry) {
		
		boolean isBlueprint = entry.getType().equals("blueprint");
		String id = entry.getValue();
		String type = entry.getType();
		
		LayoutInflater inflater = (LayoutInflater) org.cocos2d.h.c.h().b().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.donat_pursuit_chestbutton, null, false);
		
		ResourceManager manager = ServiceLocator.getUserProfile().getLevelManager();

		ImageView image = (ImageView) view.findViewById(R.id.imageView3);
		// The icon is chosen by type. Blueprint uses a fixed path, exp uses big_xp.png, money1
		// becomes big_money1.png, building decodes the building's own icon stream, and anything
		// else uses the level manager's discount icon path under icons/. A failure is only logged.
		String icon = null;
		try {
			if (isBlueprint) {
				icon = "icons/resources/blueprint/aqua_price.png";
			}
			else if (isCurrencyKey(type)) {
				if (type.equals("exp")) {
					icon = "big_xp.png";				
				} else {
					icon = "big_" + type + ".png";
				}
			}
			else if ( type.equals("building") ) {
				icon = null;
			}
			else {
				icon = "icons/" + manager.getDiscountIconPath(id);
			}
	
			Bitmap bmp = type.equals("building") ? BitmapFactory.decodeStream(ResourceHelper.openBuildingIcon(id)) : ServiceLocator.getAssetLoader().loadBitmap(icon); 
			image.setImageBitmap(bmp);
		}
		catch (Exception e) {
			Log.e("MasterPack", "icon lost: " + icon);
		}

		TextView text = (TextView) view.findViewById(R.id.TextView1);
		// Blueprints and buildings are titled by their localized id and currencies by their
		// localized type, with exp using the "xp" key; other items take their resource title from
		// the level manager.
		text.setText(isBlueprint ? IslandGameController.getLocalizedString(id) : 
					 isCurrencyKey(type) ? (type.equals("exp") ? IslandGameController.getLocalizedString("xp") : IslandGameController.getLocalizedString(type)) : 
					 type.equals("building") ? IslandGameController.getLocalizedString(id) : manager.getResourceTitle(id));
		
		TextView count = (TextView) view.findViewById(R.id.textView2);
		// The count comes from its own call to rollCount(), separate from the rollItems call in
		// flyRewardsToAdmin.
		String n =	String.valueOf(CommonUtils.toInt(entry.rollCount()));
		if (n != null) {
			count.setText(String.valueOf(n));
		}
		
		final ImageView arrow = (ImageView) view.findViewById(R.id.imageView2);
		
		// The same listener goes on both the arrow and the icon. Currency rows get null, which
		// hides the arrow and leaves both without a click action.
		View.OnClickListener show_resource_listener = null; 
		if (isBlueprint) {
			arrow.setVisibility(View.VISIBLE);
			
			show_resource_listener = new View.OnClickListener() {
				public void onClick(View v) {
					WindowUtils.showBlueprintPrice(id);
				}
			};			
		}
		else if (isCurrencyKey(type)) {
			arrow.setVisibility(View.INVISIBLE);
			
			show_resource_listener = null;
		}
		else if ( type.equals("building") ) {
			arrow.setVisibility(View.VISIBLE);

			show_resource_listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					BuildingInfoWindow.show(id, true, true);					
				}
			};
		}
		else if (type.equals("cert") ) {
			arrow.setVisibility(View.VISIBLE);

			show_resource_listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// building certificates carry a "build_" prefix before the building id
					if (id.startsWith("build_")) {
						// substring(6) removes the six-character prefix, so "build_farm" opens the
						// info for "farm".
						BuildingInfoWindow.show(id.substring(6), true, true);					
					} else {
						WindowUtils.showItemInfo(id);
					}
				}
			};			
		}
		else {
			arrow.setVisibility(View.VISIBLE);
			
			show_resource_listener = new View.OnClickListener() {
				public void onClick(View v) {
					WindowUtils.showItemInfo(id);
				}
			};
		}
		
		arrow.setOnClickListener(show_resource_listener);
		image.setOnClickListener(show_resource_listener);
		
		return view;
	}

	/**
	 * Plays the click and dismisses, which fires the dismiss listener that clears isShowing.
	 */
	public void closeDialog() {
		SoundManager.playEffect(R.raw.mouse_click);
		dialog.dismiss();		
	}
}
