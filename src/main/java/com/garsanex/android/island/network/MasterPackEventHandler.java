/*
 * Handles the "variousStuffPack" event. On start it registers a purchase listener that maintains a
 * "windowBlocked" flag in the options, and it stores a purchase description in the game service's
 * event piastre purchase map under the pack's in-app code. That description holds the items, the
 * event id and the settings for the alert shown after purchase. Tapping the icon opens one of two
 * pack windows, chosen by the "subtype" option.
 */
package com.garsanex.android.island.network;

import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.billing.IPaymentTransaction;
import com.garsanex.android.island.billing.IslandPurchaseManager;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.MasterPackWindow;
import com.garsanex.android.island.ui.MasterPackWithBuffWindow;

import java.util.ArrayList;
import java.util.HashMap;

	public class MasterPackEventHandler extends EventHandler implements EventHandlerInterface {

	public final static String sEventType = "variousStuffPack";
	private IslandPurchaseManager.IslandPurchaseManagerListener mPurchaseListener;

	public MasterPackEventHandler(int eventId, HashMap<String,Object> options)
	{
		super(eventId, options);
	}

	@Override
	public String type()    {
		return sEventType;
	}

	@Override
	public String iconName() {
		return "events/event_default.png";
	}

	@Override
	public void setStatus(int status) {
		// event started
		if (status==0) {
			String inAppIdentifier = (String) mOptions.get("inappcode");

			mPurchaseListener = new IslandPurchaseManager.IslandPurchaseManagerListener() {
				@Override
				public void paymentTransactionDone(IPaymentTransaction pt) {
				}

				// Cancel and failure clear "windowBlocked", while purchaseIsSent only sets it to
				// true when the key already exists.
				@Override
				public void purchaseCanceled() {
					if (mOptions.containsKey("windowBlocked")) {
						mOptions.remove("windowBlocked");
					}
				}

				@Override
				public void purchaseFailed() {
					if (mOptions.containsKey("windowBlocked")) {
						mOptions.remove("windowBlocked");
					}
				}

				@Override
				public void purchaseIsSent(String identifier) {
					if (mOptions.containsKey("windowBlocked")) {
						mOptions.put("windowBlocked",true);
					}
				}
			};

			IslandPurchaseManager.getInstance().addObserver(mPurchaseListener);

			ArrayList items = (ArrayList) mOptions.get("items");

			HashMap info = new HashMap<>();
			info.put("items", items);
			info.put("event_id",mEventId);

			HashMap alertWindow = new HashMap<>();

			// The default alert uses the pack-bought strings, a to-warehouse button, and a
			// listener map that opens warehouse tab 1.
			String title = Game.getStringById(R.string.master_pack_bought_title);
			String message = Game.getStringById(R.string.master_pack_bought_text);
			String button = Game.getStringById(R.string.toWarehouse);
			HashMap listener = new HashMap();
			listener.put("window","warehouse");
			listener.put("tab",1);

			// When "alertWindow" is present, the texts come from the top-level "title", "message"
			// and "button" options. A failed cast keeps whatever was assigned before the failure.
			if (mOptions.containsKey("alertWindow")) {
				try {
					title = (String)mOptions.get("title");
					message = (String)mOptions.get("message");
					button = (String)mOptions.get("button");
					if (mOptions.containsKey("listener")) {
						listener = (HashMap)mOptions.get("listener");
					}
				} catch (Exception e) {
				}
			}
			alertWindow.put("title",title);
			alertWindow.put("message",message);
			alertWindow.put("button",button);
			alertWindow.put("listener",listener);

			info.put("alertWindow",alertWindow);

			HashMap<String,Object> purchases = ServiceLocator.getGameService().getEventPiastrePurchase();
			purchases.put(inAppIdentifier,info);
		}
	}

	@Override
	public void iconAction() {
		// The time left is the event end minus the current time in seconds.
		long time = ServiceLocator.getEvents().event(mEventId).timeEnd() - System.currentTimeMillis()/1000;
		// "oldVersion" and an absent or empty subtype open MasterPackWindow, "newVersion" opens
		// MasterPackWithBuffWindow, and any other value opens nothing.
		if (mOptions.get("subtype") != null) {
			if (mOptions.containsKey("subtype") && !mOptions.get("subtype").equals("")) {
				String subtype = String.valueOf(mOptions.get("subtype"));
				if (subtype.equals("oldVersion")) {
					MasterPackWindow.show(mOptions, time);
				} else if (subtype.equals("newVersion")) {
					MasterPackWithBuffWindow.show(mOptions, time);
				}
			} else {
				MasterPackWindow.show(mOptions, time);
			}
		} else {
			MasterPackWindow.show(mOptions, time);
		}
	}
}
