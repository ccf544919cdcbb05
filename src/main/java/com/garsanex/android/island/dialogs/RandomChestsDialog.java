/*
 * Shows a timed offer of two chests built from a data map: a title and two info texts, each with a
 * localized fallback, and a "chests" list whose first two entries fill the two slots. show() uses
 * the static isShowing and instance fields so that only one offer is built at a time. The
 * constructor subscribes to "NotifyRandomChestPackBought", lays out both slots, starts a
 * CountdownTimer and shows the dialog. The dismiss listener stops the timer, clears the static
 * state and unsubscribes, whether a button or the timer's finish caused the dismissal. Purchases
 * go through RandomChestsEvent.openChest and are guarded by the static purchaseInProgress flag,
 * which RandomChestsPrizeDialog clears through resetPurchaseFlag().
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.common.ResourceHelper;
import com.garsanex.android.island.CountdownTimer;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.events.RandomChestsEvent;
import com.garsanex.android.island.services.ServiceLocator;

import org.cocos2d.h.c;

import java.util.ArrayList;
import java.util.HashMap;

public class RandomChestsDialog {

    private static volatile boolean isShowing = false;
    private static volatile RandomChestsDialog instance = null;
    /**
     * Set by the first buy click, after which clicks on either slot are ignored. This class clears
     * it only when the player can't afford the price; otherwise it stays set until
     * resetPurchaseFlag() is called.
     */
    private static volatile boolean purchaseInProgress = false;

    private EventListener packListener = null;
    private Dialog dialog;

    private CountdownTimer timer;

    public static void show(final int seconds, final HashMap<String, Object> chestsData) {
        if (!isShowing) {
            isShowing = true;
            c.h().f().post(new Runnable() {
                public void run()
                {
                    instance = new RandomChestsDialog(seconds, chestsData);
                }
            });
        }
    }

    public RandomChestsDialog(int seconds, HashMap<String, Object> chestsData) {
        // A null map aborts before any listener or dialog exists. isShowing is cleared so a later
        // show() can try again.
        if (chestsData == null) {
            isShowing = false;
            return;
        }

        // The event's param must be a map with an "order" key; onPackBought uses it to rebuild the
        // matching slot's button.
        packListener = new EventListener("NotifyRandomChestPackBought") {
            public void onEvent(Object sender, Object param)
            {
                onPackBought(param);
            }
        };
        EventBus.getInstance().addListener(packListener);

        dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.random_chests_view);
        // The timer is stopped before the field is nulled. The tick Runnable checks timer for
        // null, so a tick queued before dismissal does not touch the text view.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                timer.stopAndNotify(false);
                timer = null;

                instance = null;
                isShowing = false;
                EventBus.getInstance().removeListener(packListener);
            }
        });

        View.OnClickListener closeListener = new View.OnClickListener() {
            public void onClick(View v) {
                close();
            }
        };

        ((Button)dialog.findViewById(R.id.button_ignore)).setOnClickListener(closeListener);
        ((Button)dialog.findViewById(R.id.button_close)).setOnClickListener(closeListener);

        String title = CommonUtils.defaultIfEmpty((String)chestsData.get("title"), IslandGameController.getLocalizedStringById(R.string.random_chests_pack_title));
        TextView windowTitle = (TextView) dialog.findViewById(R.id.window_title);
        windowTitle.setText(title);

        String info1 = CommonUtils.defaultIfEmpty((String)chestsData.get("info1"), IslandGameController.getLocalizedStringById(R.string.random_chests_info1));
        TextView infoTxt1 = (TextView) dialog.findViewById(R.id.info1);
        infoTxt1.setText(info1);

        String info2 = CommonUtils.defaultIfEmpty((String) chestsData.get("info2"), IslandGameController.getLocalizedStringById(R.string.random_chests_info2));
        TextView infoTxt2 = (TextView) dialog.findViewById(R.id.info2);
        infoTxt2.setText(info2);

        // Only entries 0 and 1 are read, so the list must hold at least two maps or get() throws.
        @SuppressWarnings("unchecked")
        ArrayList<HashMap<String, Object>> chests = (ArrayList<HashMap<String, Object>>)chestsData.get("chests");

        FrameLayout chest1 = (FrameLayout) dialog.findViewById(R.id.chest1_layout);
        setupChestSlot(chest1, chests.get(0));

        FrameLayout chest2 = (FrameLayout) dialog.findViewById(R.id.chest2_layout);
        setupChestSlot(chest2, chests.get(1));

        setupTimer(seconds);

        dialog.show();
    }

    /**
     * The button is rebuilt inside runOnUiThread. An order of 0 selects the first slot and any
     * other value selects the second.
     */
    private void onPackBought(Object param) {
        @SuppressWarnings("unchecked")
        final HashMap<String, Object> packData = (HashMap<String, Object>)param;
        final int order = CommonUtils.toInt(packData.get("order"));
        final int layoutId = order == 0 ? R.id.chest1_layout : R.id.chest2_layout;
        c.h().b().runOnUiThread(new Runnable() {
            public void run() {
                View view = dialog.findViewById(layoutId);
                setupBuyButton(view, packData);
            }
        });

    }

    private void setupChestSlot(FrameLayout chestSlot, HashMap<String, Object> chestsData) {
        setupChestImage(chestSlot, chestsData);
        setupBuyButton(chestSlot, chestsData);
    }

    /**
     * A slot is free when free_chest is present and non-negative and free_chest_given is false;
     * otherwise the map's price is used, and a price of 0 also shows as free. For example,
     * free_chest 0 with free_chest_given false gives price 0, a green button and no piastre icon.
     * With free_chest_given true and a price of 50, the button shows the formatted 50 and the
     * icon.
     */
    private void setupBuyButton(final View chestLayout, final HashMap<String, Object> chestsData) {
        RelativeLayout open = (RelativeLayout)chestLayout.findViewById(R.id.buy_chest_button);
        TextView openTxt = (TextView)chestLayout.findViewById(R.id.buy_chest_button_text);
        ImageView openButtonPiastre = (ImageView)chestLayout.findViewById(R.id.buy_chest_button_piastre);

        int freeChest = chestsData.containsKey("free_chest") ? CommonUtils.toInt(chestsData.get("free_chest")) : -1;
        boolean freeGiven = chestsData.containsKey("free_chest_given") ? CommonUtils.toBoolean(chestsData.get("free_chest_given")) : false;

        int price = 0;
        // if we have a free chest, show "free", otherwise use standard price
        if (freeChest < 0 || freeGiven) {
            price = CommonUtils.toInt(chestsData.get("price"));
        }
        if (price == 0) {
            openTxt.setText(R.string.random_chests_open_button_free);
            open.setBackgroundResource(R.drawable.button_green_fix);
            openButtonPiastre.setVisibility(View.GONE);
        } else {
            openTxt.setText(String.format(IslandGameController.getLocalizedStringById(R.string.random_chests_open_button2), price));
            open.setBackgroundResource(R.drawable.quest_button_fix);
            openButtonPiastre.setVisibility(View.VISIBLE);
        }

        // The price is captured when the button is set up, so a change to the map takes effect
        // only when setupBuyButton runs again, as it does in onPackBought.
        final int finalPrice = price;
        open.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (purchaseInProgress) return;
                purchaseInProgress = true;
                // canAfford receives the negated price, e.g. -50 for a price of 50. If the check
                // fails, the not-enough-money dialog opens, the button is rebuilt and the flag is
                // cleared so the player can try again.
                if (finalPrice == 0 || ServiceLocator.getUserProfile().canAfford(-finalPrice)) {
                    RandomChestsEvent.openChest(finalPrice, chestsData);
                } else {
                    WindowUtils.showNotEnoughMoneyDialog(1);
                    setupBuyButton(chestLayout, chestsData);
                    purchaseInProgress = false;
                }
            }
        });
    }

    private void setupChestImage(View chestLayout, final HashMap<String, Object> chestsData) {
        // Cast directly to Integer rather than through CommonUtils.toInt as in onPackBought, so
        // "order" must be stored as an Integer here. The default icon is numbered from 1, so order
        // 0 loads magician_hat_1.png.
        final int order = (Integer)chestsData.get("order");
        ImageView chestImage = (ImageView)chestLayout.findViewById(R.id.chest_image);
        chestImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                RandomChestPackDialog.show(chestsData, order);
            }
        });

        String icon = (String) chestsData.get("icon");
        Bitmap bmp = null;
        // A missing or unreadable icon is only logged, and the ImageView keeps the image set by
        // its layout.
        try {
            if (icon == null || icon.equals(""))
                bmp = CommonUtils.decodeBitmap(ResourceHelper.openResource(String.format("icons/chests/magician_hat_%d.png", order + 1)));
            else
                bmp = CommonUtils.decodeBitmap(ResourceHelper.openResource("icons/chests/" + icon));
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Icon lost");
            e.printStackTrace();
        }

        if (bmp != null)
            chestImage.setImageBitmap(bmp);
    }

    /**
     * onTick writes timer.toString() into timer_text on the UI thread. onFinish dismisses the
     * dialog, which triggers the dismiss listener's cleanup.
     */
    private void setupTimer(int seconds) {
        timer = new CountdownTimer(seconds, true, new CountdownTimer.Listener() {
            public void onTick() {
                c.h().b().runOnUiThread(new Runnable() {
                    public void run() {
                        if (timer != null) {
                            TextView timerTxt = (TextView)(dialog.findViewById(R.id.timer_text));
                            timerTxt.setText(timer.toString());
                        }
                    }
                });
            }

            public void onFinish() {
                dialog.dismiss();
            }
        });
    }

    public void close() {
        SoundManager.playEffect(R.raw.mouse_click);
        dialog.dismiss();
    }

    /**
     * Static, so the prize dialog can clear the flag when it is dismissed without holding an
     * instance of this class.
     */
    public static void resetPurchaseFlag() {
        purchaseInProgress = false;
    }
}
