/*
 * Shows a dialog for a building that needs a blueprint, and lets the player build it or buy the
 * missing blueprint parts. The static show looks up the building's blueprint id and posts
 * construction of the window, and the constructor fills the views, wires the buttons and opens the
 * dialog. Every action reads fresh counts from the user profile's BlueprintManager, not from state
 * held in the window. Buying parts spends money2 and then refreshes the count label through
 * updateCount.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsanex.android.common.BlueprintManager;
import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventLogger;
import com.garsanex.android.common.ResourceHelper;
import com.garsanex.android.common.view.StrokedTextView;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2d.h.c;
import org.cocos2d.opengl.g;

public class BlueprintBuildingWindow {
	
	/**
	 * Created when the object is built, before the constructor body runs, so the constructor can
	 * call setContentView and findViewById on it straight away.
	 */
	private Dialog dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
	
	String buildingId;
	private String blueprintId;

	/**
	 * Shows nothing when the building's info has no "blueprint" entry, so buildings without a
	 * blueprint never open this window.
	 */
	public static void show(final String buildingId) {
		
			HashMap<String,Object> dic = ServiceLocator.getKeyValueStore().getBuildingInfo(buildingId);
			
			if ( dic.containsKey("blueprint"))
			{
			    final String blueprint = (String) dic.get("blueprint");
			    // The window is constructed inside a posted Runnable rather than directly, so the
			    // dialog is created and shown when that queue runs the task, not during this call.
			    c.h().f().post(new Runnable() {
				public void run() {new BlueprintBuildingWindow(buildingId,blueprint);}
			    });
			}		
	}
	
	public BlueprintBuildingWindow(String bId,String blueprId) {
		
		dialog.setContentView(R.layout.blueprint_building_info_view);
		
		buildingId = bId;
		blueprintId = blueprId;
		
		final StrokedTextView title = (StrokedTextView)dialog.findViewById(R.id.title);
		final TextView infoText = (TextView)dialog.findViewById(R.id.info_text);
		final Button closeButton = (Button)dialog.findViewById(R.id.but_close);
		final Button cancelButton = (Button)dialog.findViewById(R.id.cancel_but);
		final Button buildButton = (Button)dialog.findViewById(R.id.build_but);
		final Button blueprintButton = (Button)dialog.findViewById(R.id.blueprint);
		final TextView name_text = (TextView)dialog.findViewById(R.id.name_text);
		final ImageView imageView1 = (ImageView)dialog.findViewById(R.id.imageView1);
		
		// The extra image is hidden by default and made visible only when the blueprint id is
		// exactly "surfing".
		imageView1.setVisibility(View.GONE);
		
		if(blueprintId.equals("surfing"))
			imageView1.setVisibility(View.VISIBLE);
		
		
		final ImageView icon = (ImageView)dialog.findViewById(R.id.image);
		// A missing or unreadable icon is only logged; the dialog still opens without the building
		// image.
		try {
			icon.setImageBitmap(CommonUtils.decodeBitmap(ResourceHelper.openBuildingIcon(buildingId)));
		} catch (Exception e) {
			Log.e("BlueprintBuildingWindow", "icon lost: icons/" + buildingId + ".png");
		}
		
		
		title.setText(IslandGameController.getLocalizedString(buildingId));
		String info = ServiceLocator.getMapController().getBuildingManager().getDescription(buildingId, false);
		// When no description is returned, the text the layout supplies is kept.
		if (info != null)
			infoText.setText(info);
		// Builds the label from the localized blueprint word plus the blueprint's localized name
		// in double quotes.
		name_text.setText(c.h().b().getString(R.string.blueprint)+" \""+IslandGameController.getLocalizedString(blueprintId)+"\"");
		
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				close();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				close();
			}
		});
		buildButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				build();
			}
		});
		blueprintButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				purchase();
			}
		});
		
		// Sets the 0/1 or 1/1 label before the dialog is first shown; buyAllBlueprints calls it
		// again after a purchase.
		updateCount();
		
		final ImageView imageView2 = (ImageView)dialog.findViewById(R.id.imageView2);
		
		// As with the building icon, a missing price image is logged and does not stop the dialog.
		try {
			
			imageView2.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap("icons/resources/blueprint/"+blueprintId+"_price.png"));
			
		} catch (Exception e) {
			Log.e("BlueprintBuildingWindow", "icon lost:icons/resources/blueprint/" + blueprintId + "_price.png");
		}
		
		
		
		dialog.show();
	}
	
	/**
	 * Reduces the collected and required part counts to a single yes or no. For example, 3
	 * collected of 5 required shows "0/1" in red, while 5 of 5 shows "1/1" in the other colour.
	 */
	private void updateCount() {
		TextView countView = (TextView)dialog.findViewById(R.id.count);
		BlueprintManager blueprintManager = ServiceLocator.getUserProfile().getBlueprintManager();
		String buildCount = String.valueOf(blueprintManager.getCollectedCount(blueprintId));
		String blueprintCount = String.valueOf(blueprintManager.getRequiredCount(blueprintId));
		boolean canBuild = Integer.parseInt(buildCount) >= Integer.parseInt(blueprintCount); 
		countView.setText((canBuild ? "1" : "0") + "/1");
		countView.setTextColor(canBuild ? Color.parseColor("#006400") : Color.RED);
	}
	
	/**
	 * Plays the click sound before dismissing; close and cancel share this path.
	 */
	private void close() {
		SoundManager.playEffect(R.raw.mouse_click);
		dialog.dismiss();
	}
	
	/**
	 * Builds only when the collected part count is at least the required count. Otherwise an error
	 * message opens and this dialog stays open.
	 */
	private void build() {
		boolean canBuild = false;
		final BlueprintManager blueprintManager = ServiceLocator.getUserProfile().getBlueprintManager();
		int build = blueprintManager.getCollectedCount(blueprintId);
		int blueprintCount = blueprintManager.getRequiredCount(blueprintId);
		canBuild = build >= blueprintCount;
		if (canBuild) {
			// The building manager makes the final check. Both outcomes dismiss this dialog and
			// hide the warehouse and shop, but only a passing check sends ActionPlaceBuilding with
			// the building id.
			if(ServiceLocator.getMapController().getBuildingManager().canBuild(buildingId)) {				
			    dialog.dismiss();
			    EventBus.getInstance().notifyListeners("ActionHideWarehouse", null, null);
				EventBus.getInstance().notifyListeners("ActionHideShop", null, null);
			    // building placement is started on the GL thread
			    g.a().a(new g.a_2() {
					
					public void a(GL10 gl) {
						EventBus.getInstance().notifyListeners("ActionPlaceBuilding", null, buildingId);
			    	}
			    });
			} else {
				dialog.dismiss();
                EventBus.getInstance().notifyListeners("ActionHideWarehouse", null, null);
                EventBus.getInstance().notifyListeners("ActionHideShop", null, null);
			}
		} else {
			// Opens a message with only a close button and no callback, so dismissing it has no
			// further effect.
			MessageDialog.show(c.h().b().getString(R.string.cantBuyRegionTitleError), c.h().b().getString(R.string.notCompletedBlueprintError),
                                                   null, null, 
                                                   c.h().b().getString(R.string.buttonCloseText), null);
		}
	}
	
	/**
	 * Chooses between telling the player all parts are owned, a unique-building alert for
	 * "quantum_generator", and a purchase path that ends in buyAllBlueprints.
	 */
	private void purchase() {
		ArrayList<Integer> blueprintList = ServiceLocator.getUserProfile().getBlueprintManager().getMissingParts(blueprintId);
		// Total price is the blueprint's per-part money2 price times the number of missing parts;
		// for example, a price of 10 with 3 parts missing gives 30.
		int cost = (Integer) ServiceLocator.getUserProfile().getBlueprintManager().getBlueprintInfo(blueprintId).get("money2")* blueprintList.size();
		final Resources res = c.h().b().getResources();
		if(ServiceLocator.getUserProfile().getMoney2() >= cost){
			if(blueprintList != null){
				// An empty missing list means nothing is left to buy, so no money is touched.
				if (blueprintList.size() == 0) {
					MessageDialog.show(IslandGameController.getLocalizedString(blueprintId), c.h().b().getString(R.string.youHaveAllBlueprintText),
                                        null, null, 
                                        c.h().b().getString(R.string.buttonCancelText), null);
				} else {
					if(blueprintId.equals("quantum_generator")){
						MessageDialog.show(IslandGameController.getLocalizedString(blueprintId), c.h().b().getString(R.string.blueprintUniqueBuildingAlert),
                                null, null, 
                                c.h().b().getString(R.string.buttonCancelText), null);
					}else{
						buyAllBlueprints();
					}
				}
			}
		} else {
			// The "quantum_generator" blueprint gets the same alert in both money branches, so it
			// never reaches buyAllBlueprints from here.
			if(blueprintId.equals("quantum_generator")){
				MessageDialog.show(IslandGameController.getLocalizedString(blueprintId), c.h().b().getString(R.string.blueprintUniqueBuildingAlert),
                        null, null, 
                        c.h().b().getString(R.string.buttonCancelText), null);
			}else{
			
				final BlueprintManager blueprintManager = ServiceLocator.getUserProfile().getBlueprintManager();
			    // Asks for confirmation using the manager's title and the computed cost; only the
			    // Yes button has a callback that continues to buyAllBlueprints.
			    MessageDialog.show(res.getString(R.string.warningTitleText), String.format(res.getString(R.string.blueprintBuyAllAcception), blueprintManager.getTitle(blueprintId), cost),
	                                               res.getString(R.string.buttonYesText), new MessageDialog.Callback() {
							
							public void onConfirm() {
								buyAllBlueprints();
								
							}
						}, 
	                                               res.getString(R.string.buttonNoText), null);
			}
		}
	}
	
	/**
	 * Reads the missing parts and price again when called, so the cost matches the profile at that
	 * moment.
	 */
	protected void buyAllBlueprints() {
  	  final ArrayList<Integer> items = ServiceLocator.getUserProfile().getBlueprintManager().getMissingParts(blueprintId);
  	  final int price = (Integer) ServiceLocator.getUserProfile().getBlueprintManager().getBlueprintInfo(blueprintId).get("money2");
  	  final int cost = price * items.size();
  	  // Shows the not-enough-money notice and opens no confirmation dialog when the balance is
  	  // below the cost.
  	  if (ServiceLocator.getUserProfile().getMoney2() < cost)
  	      WindowUtils.showNotEnoughMoney(1);
  	  else
  	  {
  	      
  	      final Resources res = c.h().b().getResources();
  	      
  	      // The confirmation shows the cost as a string; nothing changes until the buy button
  	      // triggers onConfirm.
  	      MessageDialog.show(IslandGameController.getLocalizedString(blueprintId), String.format(res.getString(R.string.blueprintBuyAllAcception), IslandGameController.getLocalizedString(blueprintId), String.valueOf(cost)),
	              c.h().b().getString(R.string.buttonBuyText), new MessageDialog.Callback() {
			
			public void onConfirm() {
				
                                    // Adds one of each part id captured when the dialog opened, so
                                    // parts gained after that are not counted again here.
                                    for (int i=0; i<items.size(); ++i)
                                    {
                                        ServiceLocator.getUserProfile().getBlueprintManager().addPart(blueprintId, items.get(i), 1);
                                    }
                                    
                                    // Deducts the cost computed before the dialog opened, by
                                    // adding it as a negative amount.
                                    ServiceLocator.getUserProfile().addMoney2(-cost);
                                    EventLogger.getInstance().logEvent("egi", "type", "blueprint", "cost", cost, "itemId", blueprintId);
                                    // Refreshes this window's count label before other listeners
                                    // hear that a blueprint was bought.
                                    updateCount();
                                    EventBus.getInstance().notifyListeners("NotifyBlueprintBought",null,null);
			}
		},
                      c.h().b().getString(R.string.buttonCancelText),null );
  	  }
    	
    }
	
	

}
