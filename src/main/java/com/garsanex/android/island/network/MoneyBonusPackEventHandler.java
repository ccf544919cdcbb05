/*
 * Runs the money bonus pack event through the in-app purchase manager. On start it subscribes a
 * listener: a completed transaction whose product id equals "inappcode" completes the event, and a
 * failure shows a network error alert. Tapping the icon with a non-empty "inappcode" records the
 * "money2" amount in the game service's event piastre purchase map under that code, then opens
 * BonusPackWindow. The window's buy button starts a purchase only when the device is online and
 * billing is supported. The finishing statuses remove the listener.
 */
package com.garsanex.android.island.network;

import android.util.Log;

import com.garsanex.android.common.TimeSource;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.billing.IPaymentTransaction;
import com.garsanex.android.island.billing.IslandPurchaseManager;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.BonusPackWindow;

import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

public class MoneyBonusPackEventHandler extends EventHandler implements EventHandlerInterface {

    public final static String eventType = "moneyBonusPack";

    /**
     * Created on start and kept so the same instance can be removed when the event finishes.
     */
    private IslandPurchaseManager.IslandPurchaseManagerListener mPurchaseListener;

    public MoneyBonusPackEventHandler(int eventId, HashMap<String, Object> options) {
        super(eventId, options);
    }

    @Override
    public String type() {
        return eventType;
    }

    @Override
    public void setStatus(int status) {
        // event started
        if (status == 0) {
            mPurchaseListener = new IslandPurchaseManager.IslandPurchaseManagerListener() {
                @Override
                public void paymentTransactionDone(IPaymentTransaction pt) {
                    productIsProvided(pt.getProductId());
                }

                @Override
                public void purchaseFailed() {
                    String title = CCDirector.theApp.getString(R.string.error);
                    String message = CCDirector.theApp.getString(R.string.networkErrorText);
                    String button1 = CCDirector.theApp.getString(R.string.buttonCloseText);
                    AlertLayer.showAlert(title, message, button1, null);
                }

                @Override
                public void purchaseCanceled() {

                }

                @Override
                public void purchaseIsSent(String identifier) {

                }
            };

            IslandPurchaseManager.getInstance().addObserver(mPurchaseListener);
        }
        // event finished
        else if (status == 1 || status == 2 || status == 6) {
            String inappCode = (String) mOptions.get("inappcode");
            if (inappCode != null && inappCode.length() > 0) {

            }

            // Removes the listener that was registered when the event started.
            IslandPurchaseManager.getInstance().removeObserver(mPurchaseListener);
        }
    }

    public void startPurchaseProcess() {
        CCDirector.sharedDirector().getActivity().getString(R.string.pleaseWaitText);
    }

    public void endPurchaseProcess() {
    }

    /**
     * Completes the event only when "inappcode" is set and equals the delivered product id; any
     * other product leaves the event running.
     */
    public void productIsProvided(String identifier) {
        String inappCode = (String) mOptions.get("inappcode");
        if (inappCode != null && identifier.equals(inappCode)) {
            mManager.completeEvent(this.mEventId);
        }
    }

    public void purchaseBuy() {
        String inappCode = (String) mOptions.get("inappcode");
    }

    /**
     * "money2" and "sale" may be a String, Integer or Long (a Long is narrowed with intValue). Any
     * other type leaves 0, and a non-numeric string throws. For example, a sale of "30" becomes
     * 30.
     */
    public void showDialog() {
        int money2 = 0;
        if (mOptions.get("money2") instanceof String) {
            money2 = Integer.parseInt((String) mOptions.get("money2"));
        } else if (mOptions.get("money2") instanceof Integer) {
            money2 = ((Integer) mOptions.get("money2")).intValue();
        } else if (mOptions.get("money2") instanceof Long) {
            money2 = ((Long) mOptions.get("money2")).intValue();
        }

        int sale = 0;
        if (mOptions.get("sale") instanceof String) {
            sale = Integer.parseInt((String) mOptions.get("sale"));
        } else if (mOptions.get("sale") instanceof Integer) {
            sale = ((Integer) mOptions.get("sale")).intValue();
        } else if (mOptions.get("sale") instanceof Long) {
            sale = ((Long) mOptions.get("sale")).intValue();
        }

        final String code = (String) mOptions.get("inappcode");

        // The time left is the event end minus TimeSource.timeStatic(), truncated to long.
        long timeToFinish = (long)(mManager.event(mEventId).timeEnd() - TimeSource.timeStatic());

        Log.e("time", "" + timeToFinish);

        BonusPackWindow.show(code, money2, sale, timeToFinish, new BonusPackWindow.OnClickListener() {
            @Override
            public void onClick() {
                // Connectivity is checked before billing support, and each has its own alert. The
                // game is saved right after the purchase request is made.
                if (ServiceLocator.getNetworkService().isOnline()) {
                    if (IslandPurchaseManager.getInstance().checkBillingSupported()) {
                        IslandPurchaseManager.getInstance().buyProductWithoutInfo(code);
                        ServiceLocator.getGameService().saveGame();
                    } else {
                        String message = CCDirector.theApp.getString(R.string.error);
                        String button2 = CCDirector.theApp.getString(R.string.buttonCloseText);
                        AlertLayer.showAlert(message, Game.getStringById(R.string.google_play_unavailable), button2, null);
                    }
                } else {
                    String title = CCDirector.theApp.getString(R.string.errorConnection);
                    String message = CCDirector.theApp.getString(R.string.networkErrorTextPurchaseWindow);
                    String button2 = CCDirector.theApp.getString(R.string.buttonCloseText);
                    AlertLayer.showAlert(title, message, button2, null);
                }
            }
        });
    }

    @Override
    public void iconAction() {
        String inappCode = (String) mOptions.get("inappcode");
        // Without an in-app code nothing is recorded and no dialog opens.
        if (inappCode != null && inappCode.length() > 0) {
            Log.e("money", "" + String.valueOf(mOptions.get("money2").getClass()));

            int money2 = 0;
            if (mOptions.get("money2") instanceof String) {
                money2 = Integer.parseInt((String) mOptions.get("money2"));
            } else if (mOptions.get("money2") instanceof Integer) {
                money2 = ((Integer) mOptions.get("money2")).intValue();
            } else if (mOptions.get("money2") instanceof Long) {
                money2 = ((Long) mOptions.get("money2")).intValue();
            }

            // The amount is parsed the same way as in showDialog and stored under the in-app code
            // before the dialog opens.
            ServiceLocator.getGameService().getEventPiastrePurchase().put(inappCode, money2);

            showDialog();


        }
    }

    @Override
    public String iconName() {
        return "event9.png";
    }

}
