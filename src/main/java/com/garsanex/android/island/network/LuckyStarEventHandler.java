/*
 * Raises the purchase multipliers for both in-game currencies while the event is active and shows
 * a special-offer button on the top panel. On the active status, setStatus reads the multipliers
 * from the options, passes them to the game service and subscribes to map-loaded notifications so
 * the button is added again on each load. On completion, expiry or old-event removal it resets the
 * multipliers to 1, unsubscribes and removes the button, unless another offer event still needs
 * it. Tapping the icon shows an alert whose first button calls this handler's onClick, which opens
 * the purchase gifts window.
 */
package com.garsanex.android.island.network;

import android.util.Log;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.MainScene;
import com.garsanex.android.island.R;
import com.garsanex.android.island.TopPanel;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.PurchaseGiftsWindow;
import com.garsanex.android.island.ui.PurchaseTypeWindow;

import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.opengl.GLResourceHelper;

public class LuckyStarEventHandler extends EventHandler implements AlertLayer.OnClickListener,EventHandlerInterface {

	public LuckyStarEventHandler(int eventId,
			HashMap<String, Object> options) {
		super(eventId, options);
	}
	
    public final static String eventType = "luckyStar";

	/**
	 * Reads "mult" as a Float or a numeric String and defaults to 2. Any value not above 0.1 keeps
	 * the default, including a string that fails to parse (tmp stays 0) and any other type such as
	 * Integer. For example, "1.5" gives 1.5 and "0.05" gives 2.
	 */
	private float purchaseMult()
	{
		float mult = 2;
		if (mOptions != null)
		{
			Object multObject = mOptions.get("mult");
			if (multObject != null)
			{
				float tmp = 0;
				if (multObject instanceof Float)
					tmp = ((Float)multObject).floatValue();
				else if (multObject instanceof String)
				{
					try {
						tmp = Float.parseFloat((String)multObject);
					} catch (Exception e) {
					}
				}
				if (tmp > 0.1)
					mult = tmp;
			}
		}
		return mult;
	}

	/**
	 * Parses the same way as purchaseMult, but prefers "mult1" and falls back to "mult" when
	 * "mult1" is absent or maps to null; purchaseMult2 below does the same with "mult2".
	 */
	private float purchaseMult1()
	{
		float mult = 2;
		if (mOptions != null)
		{
			Object multObject = mOptions.get("mult1");
			if (multObject == null)
				multObject = mOptions.get("mult");
			if (multObject != null)
			{
				float tmp = 0;
				if (multObject instanceof Float)
					tmp = ((Float)multObject).floatValue();
				else if (multObject instanceof String)
				{
					try {
						tmp = Float.parseFloat((String)multObject);
					} catch (Exception e) {
					}
				}
				if (tmp > 0.1)
					mult = tmp;
			}
		}
		return mult;
	}

	private float purchaseMult2()
	{
		float mult = 2;
		if (mOptions != null)
		{
			Object multObject = mOptions.get("mult2");
			if (multObject == null)
				multObject = mOptions.get("mult");
			if (multObject != null)
			{
				float tmp = 0;
				if (multObject instanceof Float)
					tmp = ((Float)multObject).floatValue();
				else if (multObject instanceof String)
				{
					try {
						tmp = Float.parseFloat((String)multObject);
					} catch (Exception e) {
					}
				}
				if (tmp > 0.1)
					mult = tmp;
			}
		}
		return mult;
	}
	
	/**
	 * Created on activation and kept so the same instance can be passed to removeObserver when the
	 * event ends.
	 */
	private NotificationObserver mMapLoadedObserver;
	@Override
	public void setStatus(int status) {
		// event started
		if (status==Event.EVENT_STATUS_ACTIVE)
		{
			// A "mult1" key selects purchaseMult1, which can still fall back to "mult" if the key
			// maps to null; without the key the shared "mult" value is used.
			if (mOptions.containsKey("mult1"))
			{
				ServiceLocator.getGameService().setPurchaseMultMoney1(purchaseMult1());
			}
			else
			{
				ServiceLocator.getGameService().setPurchaseMultMoney1(purchaseMult());
			}
			
			if (mOptions.containsKey("mult2"))
			{
				ServiceLocator.getGameService().setPurchaseMultMoney2(purchaseMult2());
			}
			else
			{
				ServiceLocator.getGameService().setPurchaseMultMoney2(purchaseMult());
			}
			
			// Each later map load re-adds the button; the direct call below adds it for the
			// current scene.
			mMapLoadedObserver = new NotificationObserver("NotifyMapLoaded") {
				
				@Override
				public void onMessage(Object sender, Object param) {
					addHintButton();				
				}
			};
			
			NotificationCenter.defaultCenter().addObserver(mMapLoadedObserver);
			addHintButton();
			
		}
		// event finished
		else if (status==Event.EVENT_STATUS_COMPLETED || status==Event.EVENT_STATUS_EXPIRED || status==Event.EVENT_STATUS_REMOVE_OLD_EVENT)
		{
			// The general multiplier is reset as well, even though activation sets only the two
			// per-currency ones.
			ServiceLocator.getGameService().setPurchaseMult(1);
			ServiceLocator.getGameService().setPurchaseMultMoney1(1);
			ServiceLocator.getGameService().setPurchaseMultMoney2(1);
			NotificationCenter.defaultCenter().removeObserver(mMapLoadedObserver);	
			// Passing true keeps the button while otherEventInProgress reports another offer
			// event.
			removeHintButton(true);	
		}
	}

	@Override
	public void iconAction() {
		if (mOptions != null && mOptions.containsKey("title") && mOptions.containsKey("text"))
		{
			Object text = null;
			Object title = null;
			
			// Covers keys that are present but map to null, which the containsKey checks above let
			// through.
			if ((title = mOptions.get("title"))==null || (text = mOptions.get("text"))==null)
				return ;
			
			String message = (String)text;
			String title1 = (String)title;
			String button1 = CCDirector.theApp.getString(R.string.toBankButton);
            String button2 = CCDirector.theApp.getString(R.string.ignoreText);
            AlertLayer.OnClickListener button1Listener = this;
            AlertLayer.OnClickListener button2Listener = new AlertLayer.OnClickListener() {
    			@Override
    			public void onClick() {
    				actionCancel();
    			}
    		};
            AlertLayer.OnClickListener button3Listener = null;
            
            // The second button is shown with a null listener.
            AlertLayer.showAlert(title1, message, button1, button1Listener, button2, null, null);			
		}
	}

	@Override
	public String iconName() {
		return "lucky_star.png";
	}
	
	@Override
	public String type()
	{
		return eventType; 
	}

	@Override
	public void onClick() {
		PurchaseGiftsWindow.showDialog();
	}
	
	/**
	 * Puts a delegate on the top panel's special-offer button that opens the purchase type window;
	 * it runs on activation and on every map load.
	 */
	protected void addHintButton() {
		TopPanel.CustomButtonDelegate offerButton = new TopPanel.CustomButtonDelegate() {
			
			@Override
			public void onClick() {
				onSpecialOfferButton();
			}
		};
		
		MainScene.instance().getTopPanel().addSpecialOfferButton(offerButton);
	}
	
	/**
	 * Removes the button through a queued GLResourceHelper task that receives the GL10 context,
	 * not by a direct call.
	 */
	protected void rmOffer()
	{
		GLResourceHelper.sharedHelper().perform(new GLResourceHelper.GLResorceTask()
		{
			@Override
			public void perform(GL10 gl) {
				MainScene.instance().getTopPanel().removeSpecialOfferButton();
			}
		});
	}
	
	/**
	 * Logs an error and returns when the panel has no special-offer button. With check set,
	 * removal is skipped while another event is in progress; without it, removal is always queued.
	 */
	protected void removeHintButton(boolean check)
	{
		if(MainScene.instance().getTopPanel().getSpecialOfferButton() == null)
		{
			Log.e("HintButton", "try to remove illegal Special Offers HintButton");
			return;
		}
		
		if (check)
		{
			if (!otherEventInProgress())
			{
				rmOffer();
			}
		}
		else 
		{
			rmOffer();
		}
		
	}
	
	private void onSpecialOfferButton() {
		PurchaseTypeWindow.showDialog();
	}

    /**
     * True if a "purchaseGifts" event is active, or if the active "freeGoldAccent" event's handler
     * reports isClick. That handler is cast to FreeGoldAccentEventHandler.
     */
    private boolean otherEventInProgress()
    {
        boolean inProgress = false;
        Event card = ServiceLocator.getEvents().getActiveEventByType("purchaseGifts");
        Event freeGoldClick = ServiceLocator.getEvents().getActiveEventByType("freeGoldAccent");
        boolean eventClicked = false;

        if (freeGoldClick != null) {
            eventClicked = ((FreeGoldAccentEventHandler) freeGoldClick.handler()).isClick();
        }

        if(card!=null||eventClicked)
        {
            inProgress = true;
        }
        return inProgress;
    }
}
