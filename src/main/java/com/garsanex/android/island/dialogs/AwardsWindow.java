/*
 * Builds and shows a modal dialog that announces a reward, such as experience, two money amounts,
 * up to two resources and energy, and can offer a social share action. Calls made through
 * showOrQueue are shown one at a time: the static isShowing flag and pendingQueue hold later
 * awards until the current dialog is dismissed. The dismiss listener resets the flag, unregisters
 * the event listener and then passes the next queued award back into showOrQueue. Each dialog also
 * listens for registration changes and refreshes its share button while it is open.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.social.Facebook3;
import com.garsanex.android.island.social.SocialSharing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

import org.cocos2d.c.d;
import org.cocos2d.h.c;

public class AwardsWindow {
	private Dialog dialog;
	/**
	 * Shared across all instances; holds awards that arrived while a dialog was already open, in
	 * arrival order.
	 */
	private static Queue<PendingAward> pendingQueue = new LinkedList<PendingAward>();
	/**
	 * Set by showOrQueue before the dialog is built and cleared in the dismiss listener, so calls
	 * made between those points are queued.
	 */
	private static boolean isShowing = false;
	/**
	 * Stays null when no socialId was given; every use checks for null first.
	 */
	private SocialLoginPanel socialPanel;
	/**
	 * Stores only the arguments of the short constructor, so a queued award is later shown with
	 * the default title, no resources and zero energy.
	 */
	private static class PendingAward{
		String socialId;
		String infoText;
		String bonusType;
		Object icon;
		int xpAmount;
		int money1Amount;
		int money2Amount;
		public PendingAward(String socialId,String infoText, Object icon, int xpAmount,
				int money1Amount, int money2Amount,String bonusType) {
			super();
			this.socialId = socialId;
			this.infoText = infoText;
			this.icon = icon;
			this.xpAmount = xpAmount;
			this.money1Amount = money1Amount;
			this.money2Amount = money2Amount;
			this.bonusType = bonusType;
		}
	}

    /**
     * Registered in the constructor and removed on dismiss, so it refreshes the share button only
     * while this dialog exists.
     */
    EventListener fbRegistrationListener;

	/**
	 * Uses the congratulations title from resources with no resources and zero energy.
	 */
	public AwardsWindow(Object icon, String infoText, int money1Amount, int money2Amount, int xpAmount, String socialId,String bonusType) {
		this(c.a.getString(R.string.gratsTitleText), icon, infoText, money1Amount, money2Amount, xpAmount, null, 0, socialId,bonusType);
	}
	public AwardsWindow(String headerText, Object icon, String infoText, int money1Amount, int money2Amount, int xpAmount, ArrayList<HashMap<String, Object>> resources, int energyAmount, String socialId,String bonusType){
		dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
		dialog.setContentView(R.layout.awards_view);
		
		TextView headerTextView = (TextView)dialog.findViewById(R.id.title_text);
		headerTextView.setText(headerText);

        RelativeLayout socialLayout = (RelativeLayout)dialog.findViewById(R.id.social_layout);

        if (!socialId.equals("")) {
            // Levels below 2 are raised to 2 before the counter lookup; the panel then gets a
            // quarter of a positive value, so 10 becomes 2 by integer division, and zero or
            // negative becomes 0.
            int score = (int)ServiceLocator.getCounter().getValue(Math.max(ServiceLocator.getUserProfile().getLevel(), 2));
            if (score > 0) {
                score = score / 4;
            } else {
                score = 0;
            }

            socialPanel = new SocialLoginPanel(dialog, socialId, score);
        } else {
            socialLayout.setVisibility(View.GONE);
        }

        fbRegistrationListener = new EventListener("NOTIFICATION_FBREGISTRATION_CHANGED") {
            @Override
            public void onEvent(Object sender, Object data) {
                updateSocialButtons();
            }
        };
        EventBus.getInstance().addListener(fbRegistrationListener);

        ImageView imageView = (ImageView)dialog.findViewById(R.id.image);
        TextView infoTextView = (TextView)dialog.findViewById(R.id.text_info);
        infoTextView.setText(infoText);
        // A String is treated as an asset path and a Bitmap is set directly; any other type leaves
        // the layout's image unchanged.
        if (icon instanceof String) {
        	Bitmap image = ServiceLocator.getAssetLoader().loadBitmap((String) icon);
        	imageView.setImageBitmap(image);
        } else if (icon instanceof Bitmap) {
        	try {
				imageView.setImageBitmap((Bitmap)icon);
			} catch (Exception e) {			
			}
        }
        
        RelativeLayout layoutMoney1 = (RelativeLayout)dialog.findViewById(R.id.layout_money1);
        TextView textViewMoney1 = (TextView)dialog.findViewById(R.id.text_money1);
        RelativeLayout layoutMoney2 = (RelativeLayout)dialog.findViewById(R.id.layout_money2);
        TextView textViewMoney2 = (TextView)dialog.findViewById(R.id.text_money2);
        RelativeLayout layoutXp = (RelativeLayout)dialog.findViewById(R.id.layout_xp);
        TextView textViewXp = (TextView)dialog.findViewById(R.id.text_xp);
        RelativeLayout layoutEnergy = (RelativeLayout)dialog.findViewById(R.id.layout_energy);
        TextView textViewEnergy = (TextView)dialog.findViewById(R.id.text_energy);
        ImageView imageViewEnergy = (ImageView)dialog.findViewById(R.id.image_energy);
        		
        //xp
        if (xpAmount > 0) {
            layoutXp.setVisibility(View.VISIBLE);
            // Only a positive amount is shown.
            textViewXp.setText("" + String.valueOf(xpAmount));
        } else{
        	layoutXp.setVisibility(View.GONE);
        }		
        
        //money
        if (money1Amount != 0) {
        	// Money1 is shown whenever it is non-zero, so a cost appears as a negative number in
        	// red; money2 only shows when positive.
        	layoutMoney1.setVisibility(View.VISIBLE);
        	textViewMoney1.setText("" + String.valueOf(money1Amount));
        	if(money1Amount < 0)
        		textViewMoney1.setTextColor(Color.RED);
        } else{
        	layoutMoney1.setVisibility(View.GONE);
        }
        
        if (money2Amount > 0) {
        	layoutMoney2.setVisibility(View.VISIBLE);
        	textViewMoney2.setText("" + String.valueOf(money2Amount));
        } else{
        	layoutMoney2.setVisibility(View.GONE);
        }

        // Runs after the red colouring, so with this bonus type a negative money1 is drawn green
        // instead of red.
        if (bonusType!=null && bonusType.equals("money1AndExp"))
        {
            textViewMoney1.setTypeface(null, Typeface.BOLD);
            textViewMoney1.setTextColor(Color.parseColor("#0E760E"));
            textViewXp.setTypeface(null, Typeface.BOLD);
            textViewXp.setTextColor(Color.parseColor("#0E760E"));
        }

        //resources
        if (resources != null) {
        	int[] ids = {R.id.layout_resources, R.id.layout_resources2};
            // At most two rows exist, so with three resources only the first two are shown.
            for(int i=0; i<Math.min(ids.length, resources.size()); i++){
            	RelativeLayout layoutResources = (RelativeLayout)dialog.findViewById(ids[i]);
            	HashMap<String, Object> resourceData = resources.get(i);
            	// Each map must hold an Integer under "count" and a String under "name"; a missing
            	// count fails on unboxing.
            	int resourceAmount = (Integer)resourceData.get("count");
            	String resourceName =  (String)resourceData.get("name");
            	layoutResources.setVisibility(View.VISIBLE);
            	showResourceRow(layoutResources, resourceAmount, resourceName);
            }
        }

        //energy
        if (energyAmount > 0) {
        	// A failed icon load is only logged; the energy row is still shown with its amount.
        	try {
				imageViewEnergy.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap("action_energy_drop.png"));
			} catch (Exception e) {
				Log.e("AwardsWindow", "icon lost");
			}
        	layoutEnergy.setVisibility(View.VISIBLE);
        	textViewEnergy.setText("" + String.valueOf(energyAmount));
        } else{
        	layoutEnergy.setVisibility(View.GONE);
        }		
		
        Button but_close = (Button)dialog.findViewById(R.id.but_close);
        but_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
                // Cancel triggers both the cancel listener, which plays the close sound, and the
                // dismiss listener.
                dialog.cancel();
			}
		});

        // Called once here and again on every registration event, so the share button reflects the
        // current login state.
        updateSocialButtons();

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (socialPanel != null) {
                    socialPanel.syncSocial(false);
                }

                d.b().a(true);
                // Cleared before polling so the showOrQueue call below displays the next award
                // instead of queueing it again.
                isShowing = false;
                EventBus.getInstance().removeListener(fbRegistrationListener);
                // show the next queued award, if any
                PendingAward award = pendingQueue.poll();
                if(award != null)
                    showOrQueue(award.icon, award.infoText, award.money1Amount, award.money2Amount, award.xpAmount, award.socialId, award.bonusType);
            }});

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // The sound is run through c.h().f() rather than called directly in the cancel
                // callback.
                c.h().f().a(new Runnable() {
                    @Override
                    public void run() {
                        playCloseSound();
                    }
                });
            }
        });

        dialog.show();
    }

    /**
     * The share button is offered only when a Facebook login and publish permission are both
     * present.
     */
    private void updateSocialButtons() {
        boolean hasFb = SocialSharing.isFacebookLoggedIn();
        hasFb = hasFb && Facebook3.hasPublishPermission();

        if(hasFb) {
            dialog.findViewById(R.id.buttonLayout).setVisibility(View.VISIBLE);
            Button but_first = (Button)dialog.findViewById(R.id.but_first);
            but_first.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (socialPanel != null) {
                        socialPanel.syncSocial(true);
                    }

                    // The dismiss listener then also calls syncSocial(false) on the same panel.
                    dialog.dismiss();
                }
            });
        } else {
            // INVISIBLE keeps the layout's space, so the dialog does not change size when the
            // login state flips.
            dialog.findViewById(R.id.buttonLayout).setVisibility(View.INVISIBLE);
        }
    }

	public static void showOrQueue(final Object icon, final String infoText, final int money1Amount, final int money2Amount, final int xpAmount, final String socialId,final String bonusType){
        if(isShowing) {
            // Only the short constructor's arguments are stored; the award waits until the current
            // dialog is dismissed.
            pendingQueue.add(new PendingAward(socialId, infoText, icon, xpAmount, money1Amount, money2Amount,bonusType));
        } else {
        	// Set before posting so that a second call arriving before the posted Runnable runs is
        	// queued rather than opening a second dialog.
        	isShowing = true;
        	c.h().f().post(new Runnable() {
				@Override
				public void run() {
		    		new AwardsWindow(icon, infoText, money1Amount, money2Amount, xpAmount, socialId,bonusType);
				}
			});
        }
	}

	private void showResourceRow(RelativeLayout layout, int count, String resourceCode){
		TextView text = (TextView)layout.findViewById(R.id.text_resources);
		ImageView image = (ImageView)layout.findViewById(R.id.image_resources);
		// The resource code is mapped to an icon file name, which is looked up under the "icons/"
		// folder.
		String path = "icons/"+ServiceLocator.getUserProfile().getResourceManager().getIconFileName(resourceCode);
		try {
			image.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap(path));
		} catch (Exception e) {
			Log.e("AwardsWindow", "icon lost: "+path);
		}
		
		text.setText(String.valueOf(count));
        // Negative counts are shown in red, matching the money1 row.
        if(count < 0)
        	text.setTextColor(Color.RED);
		
	}

    /**
     * Runs through the Runnable posted by the cancel listener.
     */
    private void playCloseSound() {
        SoundManager.playEffect(R.raw.mouse_click);
    }
}
