/*
 * Shows a dialog with one row for each of three expedition certificate kinds; each row lets the
 * player buy a certificate when none is held, or use one when some are. show guards with the
 * static windowOpen flag and posts the construction. The constructor sets up and fills each row,
 * then registers an EventBus listener for "NotifyUpdateWindows" that refills the rows until
 * onDismissed removes it. Using a certificate goes through a confirmation MessageDialog and then
 * the opener's UseCallback, and spends one certificate only when that callback reports success.
 * The field useInProgress is shared by all rows, so one pending confirmation blocks the use
 * buttons of every row.
 */
package com.garsanex.android.island.expedition;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.dialogs.BuySliderDialog;
import com.garsanex.android.island.dialogs.WindowUtils;
import com.garsanex.android.island.services.ServiceLocator;

public class ExpeditionCertificateWindow {

    /**
     * Each value selects one layout row (view id suffixes 1 to 3) and, through getRollId, one
     * resource id.
     */
    enum RollExpeditionType {
        ROLL_EXPEDITIONS_0,
        ROLL_EXPEDITIONS_1,
        ROLL_EXPEDITIONS_2
    }

    /**
     * Supplied by the opener. Its result decides spending: a certificate is removed only when
     * tryUse returns true for the given repeat count.
     */
    public interface UseCallback {
        boolean tryUse(int repeat);
    }

    /**
     * Set in show before construction is posted and cleared in onDismissed, so any show call in
     * between is ignored.
     */
    private static boolean windowOpen = false;

    private EventListener updateListener;
    private UseCallback callback;
    /**
     * True while a use confirmation is pending. Every setupBatteryRow call sets it false, and so
     * does each of the confirmation's three callbacks.
     */
    public Boolean useInProgress;
    private Dialog dialog;

    public static void show(final UseCallback callback) {
        if (!windowOpen) {
            windowOpen = true;
            org.cocos2d.h.c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    new ExpeditionCertificateWindow(callback);
                }
            });
        }
    }

    /**
     * The rows are set up and filled before the update listener is registered and the dialog is
     * shown.
     */
    public ExpeditionCertificateWindow(final UseCallback callback) {
        Activity context = org.cocos2d.h.c.h().b();
        this.callback = callback;
        dialog = new Dialog(context, R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.expedition_certificate_list_window);

        // Both listeners run onDismissed, so the EventBus listener is removed however the dialog
        // closes.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                onDismissed();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                onDismissed();
            }
        });

        Button button = ((Button) dialog.findViewById(R.id.button_close));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoundManager.playEffect(R.raw.mouse_click);
                dialog.dismiss();
            }
        });

        button = ((Button) dialog.findViewById(R.id.btn_ok));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoundManager.playEffect(R.raw.mouse_click);
                dialog.dismiss();
            }
        });


        // setupBatteryRow attaches the listeners once, while updateBatteryRow only sets text and
        // visibility; that is why only updateBatteryRow is rerun on update events.
        for (RollExpeditionType type : RollExpeditionType.values()) {
            setupBatteryRow(type);
            updateBatteryRow(type);
        }

        // Refreshes every row whenever this event is posted, so the buy/use switch and the count
        // follow the current stock without reopening the window.
        updateListener = new EventListener("NotifyUpdateWindows") {
            @Override
            public void onEvent(Object sender, Object data) {
                for (RollExpeditionType type : RollExpeditionType.values()) {
                    updateBatteryRow(type);
                }
            }
        };
        EventBus.getInstance().addListener(updateListener);

        dialog.show();
    }

    /**
     * Finds the row's views by type, then sets the icon and attaches the info, buy and use
     * listeners. The id is stored as each view's tag and read back from the clicked view inside
     * the listeners.
     */
    private void setupBatteryRow(RollExpeditionType type) {
        ResourceManager resourceManager = ServiceLocator.getUserProfile().getResourceManager();
        Resources resources = org.cocos2d.h.c.h().b().getResources();
        final String id = getRollId(type);
        ImageView avatarView;
        final Button buyButton, useButton;
        ImageView infoView;
        // The final copies let the anonymous listeners below capture these values.
        final ResourceManager resourceManager1 = resourceManager;
        final Resources resources1 = resources;

        switch (type){
            case ROLL_EXPEDITIONS_0: {
                avatarView = (ImageView) dialog.findViewById(R.id.battery_avatar_1);
                buyButton = (Button) dialog.findViewById(R.id.battery_btn_buy_1);
                useButton = (Button) dialog.findViewById(R.id.battery_btn_use_1);
                infoView = (ImageView) dialog.findViewById(R.id.battery_info_1);
                break;
            }

            case ROLL_EXPEDITIONS_1: {
                avatarView = (ImageView) dialog.findViewById(R.id.battery_avatar_2);
                buyButton = (Button) dialog.findViewById(R.id.battery_btn_buy_2);
                useButton = (Button) dialog.findViewById(R.id.battery_btn_use_2);
                infoView = (ImageView) dialog.findViewById(R.id.battery_info_2);
                break;
            }

            // The default branch serves ROLL_EXPEDITIONS_2, which uses the views with suffix 3.
            default: {
                avatarView = (ImageView) dialog.findViewById(R.id.battery_avatar_3);
                buyButton = (Button) dialog.findViewById(R.id.battery_btn_buy_3);
                useButton = (Button) dialog.findViewById(R.id.battery_btn_use_3);
                infoView = (ImageView) dialog.findViewById(R.id.battery_info_3);
                break;
            }
        }

        Bitmap bitmap = ServiceLocator.getAssetLoader().loadBitmap(resourceManager.getCondIconPath(id));
        // When loadBitmap returns null, the avatar keeps its layout image.
        if (bitmap != null) {
            avatarView.setImageBitmap(bitmap);
        }

        infoView.setTag(id);
        infoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoundManager.playEffect(R.raw.mouse_click);
                WindowUtils.showItemInfo((String) view.getTag());
            }
        });

        buyButton.setTag(id);
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoundManager.playEffect(R.raw.mouse_click);
                String id = (String) view.getTag();
                GameConfig config=GameConfig.getInstance();
                // The price is the item's secondary price. It is passed to the slider together
                // with 1 and with the value getRollDurationShort derives from that price, as its
                // limits.
                int unitPrice = config.getItemSecondaryPrice(id);

                BuySliderDialog.showWithLimits(id, unitPrice, 1, ServiceLocator.getUserProfile().getResourceManager().getRollDurationShort(unitPrice));
            }
        });

        useButton.setTag(id);
        // This one field serves all rows, and each setup call resets it, so after the
        // constructor's loop it is false.
        useInProgress = false;

        useButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoundManager.playEffect(R.raw.mouse_click);
                // Repeat taps are ignored until the confirmation answers, so this window opens at
                // most one confirmation at a time.
                if (useInProgress) return;

                useInProgress = true;
                final String tag = (String) view.getTag();
                String title = resources1.getString(R.string.warningTitleText);
                String cancel = resources1.getString(R.string.buttonCancelText);
                String yes = resources1.getString(R.string.buttonUseText);
                String message = resources1.getString(R.string.expedition_certificate_use_hint);
                // The repeat count that is shown, and later passed to tryUse, is read at the
                // moment the button is tapped.
                final int repeat = resourceManager1.getExpeditionRepeatCount(tag);

                // The count is wrapped in bold tags and put into the hint's format placeholder;
                // for example, a repeat of 3 becomes "<b>3</b>".
                String countStr = String.format("<b>%1$s</b>", String.valueOf(repeat));
                message = String.format(message, countStr);

                MessageDialog.Callback yesCallback = new MessageDialog.Callback() {
                    @Override
                    public void onResult() {
                        useInProgress = false;
                        // The stock is checked again at confirmation time, since it may have
                        // changed while the message was open; with none left, nothing is used and
                        // the window stays open. With stock, the window closes even when tryUse
                        // returns false, but a certificate is removed only on true.
                        if (resourceManager1.getResourceCount(tag) > 0) {
                            if (callback.tryUse(repeat)) {
                                resourceManager1.removeResource(tag, 1L);
                            }
                            // This is the window's dialog field. The local MessageDialog named
                            // dialog is declared below these callbacks, so it is not in scope
                            // here.
                            dialog.dismiss();
                        }
                    }
                };
                MessageDialog.Callback noCallback = new MessageDialog.Callback() {
                    @Override
                    public void onResult() {
                        useInProgress = false;
                    }
                };
                MessageDialog.Callback cancelCallback = new MessageDialog.Callback() {
                    @Override
                    public void onResult() {
                        useInProgress = false;
                    }
                };
                // All three answers clear useInProgress, so the use buttons work again whichever
                // one the player picks.
                MessageDialog dialog = new MessageDialog(title, message, yes, yesCallback, cancel, noCallback, cancelCallback, false, null);
                dialog.setImage(ServiceLocator.getAssetLoader().loadBitmap(resourceManager1.getCondIconPath(tag)));

            }
        });
    }

    /**
     * Called at setup and on every update event; it looks the row's views up again by id instead
     * of keeping references to them.
     */
    private void updateBatteryRow(RollExpeditionType type) {
        String rollId = getRollId(type);
        TextView qtyText;
        Button buyButton;
        Button useButton;
        switch (type){
            case ROLL_EXPEDITIONS_0: {
                qtyText = (TextView) dialog.findViewById(R.id.battery_qty_text_1);
                buyButton = (Button) dialog.findViewById(R.id.battery_btn_buy_1);
                useButton = (Button) dialog.findViewById(R.id.battery_btn_use_1);
                break;
            }
            case ROLL_EXPEDITIONS_1: {
                qtyText = (TextView) dialog.findViewById(R.id.battery_qty_text_2);
                buyButton = (Button) dialog.findViewById(R.id.battery_btn_buy_2);
                useButton = (Button) dialog.findViewById(R.id.battery_btn_use_2);
                break;
            }
            default: {
                qtyText = (TextView) dialog.findViewById(R.id.battery_qty_text_3);
                buyButton = (Button) dialog.findViewById(R.id.battery_btn_buy_3);
                useButton = (Button) dialog.findViewById(R.id.battery_btn_use_3);
                break;
            }
        }


        long qty = ServiceLocator.getUserProfile().getResourceManager().getResourceCount(rollId);
        // With stock, the row shows the count and the use button; at zero, it shows the localized
        // empty word and the buy button, so exactly one of the two buttons is visible.
        if (qty > 0) {
            qtyText.setText(String.valueOf(qty));
            buyButton.setVisibility(View.GONE);
            useButton.setVisibility(View.VISIBLE);
        } else {
            qtyText.setText(IslandGameController.getLocalizedStringById(R.string.emptyWord));
            buyButton.setVisibility(View.VISIBLE);
            useButton.setVisibility(View.GONE);
        }
    }

    /**
     * Maps ROLL_EXPEDITIONS_0 to "roll_expeditions_0" and likewise for 1 and 2. These ids key the
     * icons, counts, prices and repeat counts used by the rows.
     */
    private String getRollId(RollExpeditionType type) {
        String resIdentifier;
        switch (type){
           case ROLL_EXPEDITIONS_0: {
                resIdentifier = "roll_expeditions_0";
                break;
            }

            case ROLL_EXPEDITIONS_1: {
                resIdentifier = "roll_expeditions_1";
                break;
            }

            case ROLL_EXPEDITIONS_2: {
                resIdentifier = "roll_expeditions_2";
                break;
            }

            default: {
                resIdentifier = "roll_expeditions_3";
                break;
            }
        }
        return resIdentifier;
    }

    /**
     * Removing the listener stops update events from touching the closed dialog, and clearing
     * windowOpen lets show open a new window. On Android a cancel is followed by a dismiss, so
     * this can run twice.
     */
    private void onDismissed() {
        EventBus.getInstance().removeListener(updateListener);
        windowOpen = false;
    }
}
