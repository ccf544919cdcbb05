/*
 * Shows a timed offer with two chests, each with an icon and a buy button. Tapping an icon opens
 * RandomChestsPackWindow for that chest. A buy click sets a static flag that blocks every buy
 * button, checks the currency balance for paid chests, and hands the chest to
 * RandomChestsEventHandler.giveRandomBonus. The flag stays set until unlockButton is called, which
 * the prize window does when it closes or fails to open. A "NotifyRandomChestPackBought"
 * notification redraws the affected chest's button, and a SimpleTimer updates the countdown text
 * and closes the window when it is cancelled.
 */
package com.garsanex.android.island.ui;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.BitmapHelpers;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SimpleTimer;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.network.RandomChestsEventHandler;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

public class RandomChestsWindow extends WindowDialog {

    /**
     * Keys of the window options map: the chest list, the title and the two info texts.
     */
    private static final String OPTION_CHESTS = "chests";
    private static final String OPTION_TITLE = "title";
    private static final String OPTION_INFO1 = "info1";
    private static final String OPTION_INFO2 = "info2";
    /**
     * Keys read from each chest's own map.
     */
    private static final String OPTION_ORDER = "order";
    private static final String OPTION_ICON = "icon";
    private static final String OPTION_PRICE = "price";
    private static final String OPTION_FREE = "free_chest";
    private static final String OPTION_FREE_CHEST_GIVEN = "free_chest_given";

    /**
     * Shared by both chest buttons. It is set on the first click so repeated taps cannot start a
     * second purchase, and it is cleared by unlockButton or when the balance check fails.
     */
    private static volatile boolean mButtonBlocked = false;

    private static final String DEFAULT_ICON = "icons/chests/magician_hat_%d.png";

    /**
     * The window currently open, used by closeWindow. It is cleared on dismiss and on failed init.
     */
    private static volatile RandomChestsWindow sCurrWindow = null;
    private SimpleTimer mTimer;
    private Params mParams;
    /**
     * Prevents a second window. It is set in show() before the runnable runs, and cleared on
     * dismiss, on failed init or when the options are null.
     */
    private static volatile boolean showed = false;
    private NotificationObserver randomChestBoughtObserver = null;

    /**
     * The window is constructed on the OpenGL view's posted runnable; calls made while a window is
     * pending or shown return at once.
     */
    public static void show(final int time, final HashMap<String, Object> options) {
        if (showed)
            return;
        showed = true;
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                sCurrWindow = new RandomChestsWindow(time, options);
            }
        });
    }

    public static void closeWindow() {
        if (sCurrWindow != null) sCurrWindow.actionCancel();
    }

    public RandomChestsWindow(int time, HashMap<String, Object> options) {
        mParams = new Params(time, options);
        createDialog();
    }

    @Override
    public void initDialogFail() {
        super.initDialogFail();
        sCurrWindow = null;
        showed = false;
    }

    // setup our dialog layout here
    @Override
    public void createLandScapeDialog() {

        final int time = mParams.time;
        final HashMap<String, Object> options = mParams.options;

        // Without options no content is built. The flag is cleared so a later show() can try
        // again.
        if (options == null) {
            showed = false;
            return;
        }

        // Registered before the content is built and removed in the dismiss listener, so purchase
        // notifications stop once the window closes.
        randomChestBoughtObserver = new NotificationObserver("NotifyRandomChestPackBought") {
            @Override
            public void onMessage(Object sender, Object data) {
                onPackBought(data);
            }
        };
        NotificationCenter.defaultCenter().addObserver(randomChestBoughtObserver);

        dialog().setContentView(R.layout.random_chests_view);
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // mTimer is set to null so any update runnables already queued skip the text
                // change.
                mTimer.remove(false);
                mTimer = null;
                sCurrWindow = null;
                showed = false;
                NotificationCenter.defaultCenter().removeObserver(randomChestBoughtObserver);
                discard();
            }
        });
        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                appear();
            }
        });
        View.OnClickListener closeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionCancel();
            }
        };
        Button ignoreButton = (Button) dialog().findViewById(R.id.button_ignore);
        ignoreButton.setOnClickListener(closeListener);

        Button closeButton = (Button) dialog().findViewById(R.id.button_close);
        closeButton.setOnClickListener(closeListener);

        // Each text takes the value from the options map, with the built-in resource string passed
        // as the alternative.
        String title = AndroidHelpers.getString((String) options.get(OPTION_TITLE), Game.getStringById(R.string.random_chests_pack_title));
        TextView textView = (TextView) dialog().findViewById(R.id.window_title);
        textView.setText(title);

        String info1 = AndroidHelpers.getString((String) options.get(OPTION_INFO1), Game.getStringById(R.string.random_chests_info1));
        textView = (TextView) dialog().findViewById(R.id.info1);
        textView.setText(info1);

        String info2 = AndroidHelpers.getString((String) options.get(OPTION_INFO2), Game.getStringById(R.string.random_chests_info2));
        textView = (TextView) dialog().findViewById(R.id.info2);
        textView.setText(info2);

        // At least two chest maps are expected. The first fills chest1_layout, the second fills
        // chest2_layout, and any further entries are ignored.
        ArrayList<HashMap<String, Object>> chests = (ArrayList<HashMap<String, Object>>) options.get(OPTION_CHESTS);

        FrameLayout chest1Layout = (FrameLayout) dialog().findViewById(R.id.chest1_layout);
        setupChestLayout(chest1Layout, chests.get(0));
        FrameLayout chest2Layout = (FrameLayout) dialog().findViewById(R.id.chest2_layout);
        setupChestLayout(chest2Layout, chests.get(1));

        setupTimer(time);

        dialog().show();
    }

    private void onPackBought(Object data) {
        final HashMap<String, Object> info = (HashMap<String, Object>) data;
        // Order 0 selects the first chest layout; any other order selects the second.
        final int layoutID = AndroidHelpers.getIntValue(info.get(OPTION_ORDER)) == 0
                ? R.id.chest1_layout
                : R.id.chest2_layout;

        // The button is rebuilt inside runOnUiThread, so the view changes run on the UI thread.
        CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setupButton(dialog().findViewById(layoutID), info);
            }
        });
    }

    private void setupChestLayout(FrameLayout chestLayout, final HashMap<String, Object> info) {
        setupIcon(chestLayout, info);
        setupButton(chestLayout, info);
    }

    /**
     * Also called again after a purchase notification or a failed balance check, so the label
     * reflects the latest chest info. Each call replaces the click listener.
     */
    private void setupButton(final View chestLayout, final HashMap<String, Object> info) {
        RelativeLayout buttonLayout = (RelativeLayout) chestLayout.findViewById(R.id.buy_chest_button);
        TextView textView = (TextView) chestLayout.findViewById(R.id.buy_chest_button_text);
        ImageView imageView = (ImageView) chestLayout.findViewById(R.id.buy_chest_button_piastre);

        // -1 marks "no free_chest key". The chest is free only when the key holds a value of 0 or
        // more and free_chest_given is false; for example, free_chest 0 with given false gives
        // price 0, and with given true the "price" entry is used.
        int freeChest = -1;
        if (info.containsKey(OPTION_FREE))
            freeChest = AndroidHelpers.getIntValue(info.get(OPTION_FREE));
        boolean freeChestGiven = false;
        if (info.containsKey(OPTION_FREE_CHEST_GIVEN))
            freeChestGiven = AndroidHelpers.getBooleanValue(info.get(OPTION_FREE_CHEST_GIVEN));

        final int price = freeChest >= 0 && !freeChestGiven
                ? 0
                : AndroidHelpers.getIntValue(info.get(OPTION_PRICE));
        // A free chest shows a green button without the currency icon; a paid chest formats its
        // price into the label.
        if (price == 0) {
            textView.setText(R.string.random_chests_open_button_free);
            buttonLayout.setBackgroundResource(R.drawable.button_green_fix);
            imageView.setVisibility(View.GONE);
        } else {
            String title = String.format(Game.getStringById(R.string.random_chests_open_button2), price);
            textView.setText(title);
            buttonLayout.setBackgroundResource(R.drawable.quest_button_fix);
            imageView.setVisibility(View.VISIBLE);
        }

        buttonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mButtonBlocked)
                    return;
                mButtonBlocked = true;

                if (price != 0) {
                    // The balance is checked against -price. When it fails, an alert is shown, the
                    // button is redrawn and the block is lifted; on success the block stays set
                    // until unlockButton is called.
                    if (!ServiceLocator.getProfileState().canApplyMoney2(-price)) {
                        WindowUtils.showNotEnoughMoneyAlert(1);
                        setupButton(chestLayout, info);
                        mButtonBlocked = false;
                        return;
                    }
                }

                // Free chests are sent with price 0.
                RandomChestsEventHandler.giveRandomBonus(price, info);
            }
        });
    }

    private void setupIcon(View chestLayout, final HashMap<String, Object> info) {
        // The order is used for the default icon number and is passed to the pack window opened
        // from the icon.
        final int order = (Integer) info.get(OPTION_ORDER);
        ImageView chestImage = (ImageView) chestLayout.findViewById(R.id.chest_image);
        chestImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RandomChestsPackWindow.show(info, order);
            }
        });

        Bitmap chestBitmap = null;
        String iconName = (String) info.get(OPTION_ICON);

        try {
            if (iconName == null
                    || iconName.equals("")) {
                // A missing or empty icon selects the numbered default hat, so order 1 gives
                // magician_hat_2.png; other names are read from icons/chests/.
                iconName = String.format(DEFAULT_ICON, order + 1);
                chestBitmap = AndroidHelpers.decodeImage(BitmapHelpers.readIconFromAssets(iconName));
            } else
                chestBitmap = AndroidHelpers.decodeImage(BitmapHelpers.readIconFromAssets("icons/chests/" + iconName));
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Icon lost");
            e.printStackTrace();
        }


        if (chestBitmap != null)
            chestImage.setImageBitmap(chestBitmap);
    }

    /**
     * The timer's update callback posts the countdown text to the UI thread and checks mTimer,
     * because dismissal may already have cleared it. When the timer reports cancel, the window is
     * dismissed.
     */
    private void setupTimer(final int time) {
        mTimer = new SimpleTimer(time, true, new SimpleTimer.TimerUpdateListener() {
            @Override
            public void onTimerUpdate() {
                CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mTimer != null) {
                            TextView textView = (TextView) dialog().findViewById(R.id.timer_text);
                            textView.setText(mTimer.toString());
                        }
                    }
                });
            }

            @Override
            public void onCancel() {
                dialog().dismiss();
            }
        });
    }

    // closes the window with a click sound
    public void actionCancel() {
        SoundSystem.playSound(R.raw.mouse_click);
        // Dismissing runs the dismiss listener, which stops the timer and removes the observer.
        dialog().dismiss();
    }

    /**
     * Re-enables the chest buy buttons after a purchase flow ends; the prize window calls it on
     * dismiss and on failed init.
     */
    public static void unlockButton() {
        mButtonBlocked = false;
    }

    /**
     * Holds the countdown time and options until the layout code reads them.
     */
    private class Params {
        public int time;
        public HashMap<String, Object> options;

        public Params(int time, HashMap<String, Object> options) {
            this.time = time;
            this.options = options;
        }

    }
}
