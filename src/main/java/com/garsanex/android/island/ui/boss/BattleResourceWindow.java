/*
 * Shows a confirmation dialog before a boss battle that states how much of one resource the battle
 * costs and, on confirmation, checks that the player holds it. The static show call sets a single
 * showed flag so only one such window can be pending at a time, switches off cocos2d touch
 * dispatch and builds the window on the UI thread; the flag is cleared again on dismissal or when
 * dialog setup fails. Title, button and shortage texts can be overridden per boss through
 * BossManager's custom window data. A shortage of energy shows an alert, while a shortage of any
 * other resource hands over to a purchase window. A separate static alert offers to buy a resource
 * through a slider capped by what the player can afford.
 */
package com.garsanex.android.island.ui.boss;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.boss.BossManager;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.ResourcesBoughtWindow;
import com.garsanex.android.island.ui.SliderWindow;
import com.garsanex.android.island.ui.WindowDialog;
import com.garsanex.android.island.ui.WindowUtils;

import java.util.HashMap;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;

public class BattleResourceWindow extends WindowDialog {
	
	/**
	 * Callback for going ahead. It runs here after a successful resource check, or it is passed on
	 * to the purchase window when the resource is short.
	 */
	public interface onClickListener {
		void onClick();
	}
	
	/**
	 * Shared by all instances, it is true from the moment show is accepted until the dialog is
	 * dismissed or fails to set up. Any show call in between is silently dropped.
	 */
	private static boolean showed = false;
	/**
	 * Arguments of the latest instance, held statically and read by createLandScapeDialog instead
	 * of constructor arguments; each new instance overwrites it.
	 */
	private static Params mParams;
	
	private class Params {
		
		public Params(String bossId, String resource, int count, String s, onClickListener listener) {
			this.bossId = bossId;
			this.resource = resource;
			this.count = count;
			_mainText = s;
			this.listener = listener;
		}
		
		public onClickListener listener;
		public String _mainText;
		public String resource;
		public String bossId;
		public int count;
	}

    public static void show(final String bossId, final String resource, final int count, final String _mainText, final onClickListener listener) {
    	if (showed) {
    		return;
    	}

    	showed = true;

    	// Touch input to the game scene is switched off before the window exists, so taps cannot
    	// reach the scene while the dialog is still being posted.
    	CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
        // View.post runs the constructor on the Android UI thread, where dialogs must be created,
        // whatever thread show was called from.
        CCDirector.sharedDirector().getOpenGLView().post( new Runnable() {                    
            public void run() {                
            	new BattleResourceWindow(bossId, resource, count, _mainText, listener);
            }
        });
    }

    /**
     * Clears showed when the base class reports that the dialog could not be set up, so later show
     * calls are not blocked.
     */
    @Override
    public void initDialogFail() {
        super.initDialogFail();        
        showed = false;
    }
    
    public BattleResourceWindow(String bossId, String resource, int count, String mainText, onClickListener listener) {
    	// Parameters are stored before createDialog because createLandScapeDialog reads them from
    	// mParams.
    	mParams = new Params(bossId, resource, count, mainText, listener);        
    	createDialog();
    }

    /**
     * Field initialisers run before the constructor body, so this manager is already set when
     * createDialog runs. It serves the icon lookup and the resource check.
     */
    private ResourceManager mManager = ServiceLocator.getProfileState().getResourceManager();
    
	public void createLandScapeDialog() {
		String bossId = mParams.bossId;
		final String resource = mParams.resource;
		final int count = mParams.count;
		String mainText = mParams._mainText;
		final onClickListener listener = mParams.listener;
		
        dialog().setContentView(R.layout.battle_resources_view);

        Button okButton = (Button) dialog().findViewById(R.id.but_first);
        Button closeButton = (Button) dialog().findViewById(R.id.closeButton);
        ImageView resourceImage = (ImageView) dialog().findViewById(R.id.resourceImage);
        TextView buttonGreenText = (TextView) dialog().findViewById(R.id.buttonGreenText);
        
        // Default label, used unless the boss's custom data names another string id. Either way it
        // is a format string that later receives count.
        String buttonText = Game.getStringById(R.string.start_battle_for_text);

        ServiceLocator.getProfileState().getBossManager();
        // Optional per-boss overrides live under battle_resource_window. With no data or no such
        // key, the layout's title and the default button label stay.
        HashMap<String, Object> customWindowsData = BossManager.getCustomeWindowsData(bossId);
        if (customWindowsData != null && customWindowsData.containsKey("battle_resource_window")) {
            HashMap<String, Object> winData = (HashMap<String, Object>) customWindowsData.get("battle_resource_window");

            if (winData.containsKey("battle_resource_button_text")) {
                buttonText = Game.getStringById((String)winData.get("battle_resource_button_text"));
            }

            if (winData.containsKey("battle_resource_title")) {
                TextView dialogTitle = (TextView) dialog().findViewById(R.id.titleText);
                dialogTitle.setText(Game.getStringById((String)winData.get("battle_resource_title")));
            }
        }

        // For example, a label of "Start for %d" with count 5 yields "Start for 5".
        buttonGreenText.setText(String.format(buttonText,count));
        
        TextView text = (TextView) dialog().findViewById(R.id.mainText);
        text.setText(mainText);

        // Energy has a fixed image, and every other resource name is mapped to its icon file under
        // icons/ by the resource manager.
        if (resource.equals("energy")) {
            Bitmap image = ServiceLocator.getContentService().getImage("action_energy_drop.png");
            resourceImage.setImageBitmap(image);
        } else {
            String iconPath = "icons/"+mManager.resourceIcon(resource);
            Bitmap image = ServiceLocator.getContentService().getImage(iconPath);
            resourceImage.setImageBitmap(image);
        }
        
        // Chocolate's icon is moved to the right of the button label, with a 5 dp left and -5 dp
        // top margin scaled by screen density; at density 2.0 these become 10 and -10 pixels. The
        // existing layout params are copied first so the icon's size is kept.
        if(resource.equals("chocolate")){        	
        	ViewGroup.MarginLayoutParams params =    	       
    	        new ViewGroup.MarginLayoutParams(resourceImage.getLayoutParams());
        	float scale = CCDirector.theApp.getResources().getDisplayMetrics().density;   	    
            params.setMargins((int)( 5 * scale), (int)( -5 * scale), (int)( 0 * scale), (int)( 0 * scale));
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(params);    	   
            layoutParams.addRule(RelativeLayout.RIGHT_OF, buttonGreenText.getId());
            resourceImage.setLayoutParams(layoutParams);
        }
        
        // Every way of closing ends here: close, confirm and the purchase hand-off. The reset of
        // showed and discard are queued onto the OpenGL view's rendering thread rather than run on
        // the UI thread.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener(){    		
        	@Override
        	public void onDismiss(DialogInterface di) {
        		CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable(){            	            	    
            	    @Override
            	    public void run(){
            	    	showed = false;
            	    	discard();	            	        	            	    	          	    	
            	    }
            	});
            }
        });
        
        // appear is deferred until Android reports that the dialog is actually shown.
        dialog().setOnShowListener(new DialogInterface.OnShowListener() {       		
        	@Override
        	public void onShow(DialogInterface di) {
                appear();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundSystem.playSound(R.raw.mouse_click);

                dialog().dismiss();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SoundSystem.playSound(R.raw.mouse_click);

                // Energy is checked with a negated count because the check takes the change to
                // apply. On a shortage this dialog stays open while the alert is shown.
                if (resource.equals("energy")) {
                    if (ServiceLocator.getProfileState().canApplyEnergy(-count)){
                        dialog().dismiss();
                        if (listener != null) {
                            listener.onClick();
                        }
                    } else {
                        WindowUtils.showNotEnoughActionEnergyAlert();
                    }
                } else {
                    // For other resources the dialog closes either way. On success the listener
                    // runs; otherwise a purchase window opens for the exact amount.
                    if (mManager.canApplyResource(resource, count)){
                        dialog().dismiss();
                        if (listener != null) {
                            listener.onClick();
                        }
                    } else {
                        dialog().dismiss();

                        String scheme = Game.getStringById(R.string.itemBuying);
                        String resourcePleaseSpecify = Game.getStringById(R.string.boss_not_enought_reource);

                        // The shortage message can be overridden per boss from the same custom
                        // data used for the title and button.
                        ServiceLocator.getProfileState().getBossManager();
                        HashMap<String, Object> customWindowsData = BossManager.getCustomeWindowsData(bossId);
                        if (customWindowsData != null && customWindowsData.containsKey("battle_resource_window")) {
                            HashMap<String, Object> winData = (HashMap<String, Object>) customWindowsData.get("battle_resource_window");

                            if (winData.containsKey("battle_resource_not_enough_resource_text")) {
                                resourcePleaseSpecify = Game.getStringById((String) winData.get("battle_resource_not_enough_resource_text"));
                            }
                        }

                        // The purchase window gets a map of resource name to required amount, here
                        // a single entry such as {chocolate: 3}. It also gets the same listener
                        // and a buy-and-start button label, so the action can still run after
                        // buying.
                        HashMap<String, Object> required = new HashMap<String, Object>();
                        required.put(resource, count);

                        ResourcesBoughtWindow.show(required, resourcePleaseSpecify, resource, scheme,listener, Game.getStringById(R.string.buy_and_start));
                    }
                }
            }
        });

        dialog().show();
	}
	
	
    /**
     * Static alert offering to buy a resource. It does not touch the showed flag, so it works
     * independently of the battle window.
     */
    public static void showNotEnoughResourcesAlert(final String res_name, final int count) {
		
		String warningTitleText = Game.getStringById(R.string.warningTitleText); 
		String text = Game.getStringById(R.string.not_boss_enough_resources_error);
		String buttonBuyText = Game.getStringById(R.string.buttonBuyText);
		String buttonCloseText = Game.getStringById(R.string.buttonCloseText);
		
		AlertLayer.showAlert(warningTitleText, text, buttonBuyText, new AlertLayer.OnClickListener() {
			@Override
			public void onClick() {
				// The buy amount is capped by how many units the player's money covers at this
				// unit cost. With count 7 and at most 4 affordable units, 4 is used, and the
				// capped amount is passed as both of the slider's last two arguments.
				int unitCost = StaticInfo.getResourceMoney2Cost(res_name);
                int maxBuyTimes =  ServiceLocator.getProfileState().getResourceManager().getMaxResourceCountDueThePrice(unitCost);

                int needToBuy = count;

                if (needToBuy > maxBuyTimes) {
                    needToBuy = maxBuyTimes;
                }
                SliderWindow.show(res_name,unitCost,needToBuy,needToBuy);
			}
		}, buttonCloseText, null);	

	}
}
