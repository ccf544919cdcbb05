/*
 * Lists three expedition roll certificates, each with an icon, a count and buy/use buttons. show()
 * is guarded by a static showed flag and posts construction to the OpenGL view. The caller's
 * ExpeditionCertApplyDelegate decides in onApply whether one certificate is consumed.
 * createLandScapeDialog wires the listeners, then initialises and refreshes every CertType slot,
 * and registers a "NotifyUpdateWindows" observer that refreshes the counts. onClose removes that
 * observer and clears the flag. The shared buttonUseClicked field prevents a second confirmation
 * alert from opening while one is shown.
 */
package com.garsanex.android.island.ui.expedition;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.SliderWindow;
import com.garsanex.android.island.ui.WindowDialog;
import com.garsanex.android.island.ui.WindowUtils;

import org.cocos2d.nodes.CCDirector;

public class ExpeditionCertListWindow extends WindowDialog {
    /**
     * These names are the resource keys passed to ResourceManager and StaticInfo for icons,
     * counts, prices and repeat counts.
     */
    public static final String ROLL_EXPEDITIONS_0_NAME = "roll_expeditions_0";
    public static final String ROLL_EXPEDITIONS_1_NAME = "roll_expeditions_1";
    public static final String ROLL_EXPEDITIONS_2_NAME = "roll_expeditions_2";
    public static final String ROLL_EXPEDITIONS_3_NAME = "roll_expeditions_3";

    private NotificationObserver mNotifyUpdateWindowObserver;

    /**
     * Each value maps to one numbered slot of the layout (1 to 3) and, through batteryNameByType,
     * to one resource name.
     */
    enum CertType {
        ROLL_EXPEDITIONS_0,
        ROLL_EXPEDITIONS_1,
        ROLL_EXPEDITIONS_2
    }

    /**
     * Receives the repeat count of the chosen certificate; returning true makes the window spend
     * one certificate.
     */
    public interface ExpeditionCertApplyDelegate {
        public boolean onApply(int count);
    }

    public ExpeditionCertListWindow(ExpeditionCertApplyDelegate delegate) {
        mParams = new Params(delegate);
        createDialog();
    }

    /**
     * True from show() until onClose or initDialogFail clears it.
     */
    private static boolean showed = false;

    public static void show(final ExpeditionCertApplyDelegate delegate) {
        if (showed)
            return;
        showed = true;

        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            public void run() {
                new ExpeditionCertListWindow(delegate);
            }
        });
    }

    @Override
    public void initDialogFail() {
        super.initDialogFail();
        showed = false;
    }

    @Override
    public void createLandScapeDialog() {
        // The confirmation handler of the use buttons reads the delegate from this field.
        mApplyDelegate = mParams.delegate;
        dialog().setContentView(R.layout.expedition_certificate_list_window);

        // Dismissal both unregisters the observer and discards the window, while cancel only runs
        // onClose; because a cancel is followed by a dismiss, onClose can run twice.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                onClose();
                discard();
            }
        });

        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface arg0) {
                appear();
            }
        });

        dialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface arg0) {
                onClose();
            }
        });

        Button closeBtn = (Button) dialog().findViewById(R.id.button_close);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoundSystem.playSound(R.raw.mouse_click);
                dialog().dismiss();
            }
        });

        //buttons actions
        Button okBtn = (Button) dialog().findViewById(R.id.btn_ok);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoundSystem.playSound(R.raw.mouse_click);
                dialog().dismiss();
            }
        });

        // initCertItem wires each slot once, and updateCertItem sets its count and which button is
        // visible.
        for (CertType type : CertType.values()) {
            initCertItem(type);
            updateCertItem(type);
        }

        // Whenever a "NotifyUpdateWindows" message arrives, every slot's count and buttons are
        // recomputed, so counts that change while the window is open are shown.
        mNotifyUpdateWindowObserver = new NotificationObserver("NotifyUpdateWindows") {
            @Override
            public void onMessage(Object sender, Object param) {
                for (CertType type : CertType.values()) {
                    updateCertItem(type);
                }
            }
        };
        NotificationCenter.defaultCenter().addObserver(mNotifyUpdateWindowObserver);

        dialog().show();
    }

    /**
     * Finds the views of the slot that belongs to the type and attaches the info, buy and use
     * handlers; any other value falls to slot 3.
     */
    private void initCertItem(ExpeditionCertListWindow.CertType batType) {
        final ResourceManager res = ServiceLocator.getProfileState().getResourceManager();
        final Resources resActivity = CCDirector.sharedDirector().getActivity().getResources();

        Button btnBuy;
        Button btnUse;
        ImageView imageInfo;
        ImageView imageAvatar;

        String batName = batteryNameByType(batType);

        switch (batType) {
            case ROLL_EXPEDITIONS_0: {
                imageAvatar = (ImageView) dialog().findViewById(R.id.battery_avatar_1);
                btnBuy = (Button) dialog().findViewById(R.id.battery_btn_buy_1);
                btnUse = (Button) dialog().findViewById(R.id.battery_btn_use_1);
                imageInfo = (ImageView) dialog().findViewById(R.id.battery_info_1);
                break;
            }
            case ROLL_EXPEDITIONS_1: {
                imageAvatar = (ImageView) dialog().findViewById(R.id.battery_avatar_2);
                btnBuy = (Button) dialog().findViewById(R.id.battery_btn_buy_2);
                btnUse = (Button) dialog().findViewById(R.id.battery_btn_use_2);
                imageInfo = (ImageView) dialog().findViewById(R.id.battery_info_2);
                break;
            }
            case ROLL_EXPEDITIONS_2:
            default: {
                imageAvatar = (ImageView) dialog().findViewById(R.id.battery_avatar_3);
                btnBuy = (Button) dialog().findViewById(R.id.battery_btn_buy_3);
                btnUse = (Button) dialog().findViewById(R.id.battery_btn_use_3);
                imageInfo = (ImageView) dialog().findViewById(R.id.battery_info_3);
                break;
              }
        }

        final String battery = batName;

        // The icon is set only when the content service returns a bitmap; otherwise the layout's
        // own image stays.
        Bitmap image = ServiceLocator.getContentService().getImage(res.resourceCondIcon(battery));
        if (image != null)
            imageAvatar.setImageBitmap(image);

        //image info
        imageInfo.setTag(battery);
        imageInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoundSystem.playSound(R.raw.mouse_click);
                WindowUtils.showResourceInfo((String) view.getTag());
            }
        });

        //buy button
        btnBuy.setTag(battery);
        btnBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoundSystem.playSound(R.raw.mouse_click);

                String battery1 = (String) view.getTag();
                StaticInfo sInfo = StaticInfo.instance();
                // The buy slider uses the money2 price per unit, starts at 1, and is capped by how
                // many units that price allows for.
                int priceMoney2 = sInfo.getResourceMoney2Cost(battery1);
                SliderWindow.show(battery1, priceMoney2, 1,
                        ServiceLocator.getProfileState().getResourceManager().getMaxResourceCountDueThePrice(priceMoney2));
            }
        });

        btnUse.setTag(battery);
        // This is one field shared by all slots and is reset on each of the three init calls, so
        // an open alert blocks the use button of every slot.
        buttonUseClicked = false;

        btnUse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoundSystem.playSound(R.raw.mouse_click);
                // Ignores repeated taps until the alert closes through one of its listeners.
                if (buttonUseClicked)
                    return;

                buttonUseClicked = true;

                final String battery = (String) view.getTag();

                String titleText = resActivity.getString(R.string.warningTitleText);
                String cancelButtonText = resActivity.getString(R.string.buttonCancelText);
                String okButtonText = resActivity.getString(R.string.buttonUseText);
                String expeditionRollMessage = resActivity.getString(R.string.expedition_certificate_use_hint);
                // The repeat count is put into the message in bold; a count of 3 becomes
                // "<b>3</b>".
                final int rollRepeatCount = res.getRollExpeditionRepeatCount(battery);
                String messageText = String.format(expeditionRollMessage, String.format("<b>%1$s</b>", String.valueOf(rollRepeatCount)));

                AlertLayer alert = new AlertLayer(titleText, messageText, okButtonText,
                        new AlertLayer.OnClickListener() {
                            @Override
                            public void onClick() {
                                buttonUseClicked = false;
                                // The count is checked again on confirmation; at zero nothing
                                // happens and the window stays open. With certificates left, the
                                // window closes even if onApply returns false, but one certificate
                                // is spent only when it returns true.
                                if (res.resourceCount(battery) > 0) {
                                    if (mApplyDelegate.onApply(rollRepeatCount) )
                                        res.applyResource(battery, 1);
                                    dialog().dismiss();
                                }
                            }
                        }
                        , cancelButtonText,
                        new AlertLayer.OnClickListener() {
                            @Override
                            public void onClick() {
                                buttonUseClicked = false;
                            }
                        },
                        new AlertLayer.OnClickListener() {
                            @Override
                            public void onClick() {
                                buttonUseClicked = false;
                            }
                        }
                        , false, null);

                // The alert shows the same icon as the chosen certificate.
                alert.setImage(ServiceLocator.getContentService().getImage(res.resourceCondIcon(battery)));
            }
        });
    }

    /**
     * Resolves the slot's views the same way initCertItem does. With a positive count it shows the
     * number and the use button; otherwise it shows the empty word and the buy button.
     */
    private void updateCertItem(ExpeditionCertListWindow.CertType batType) {
        TextView textQty;
        Button btnBuy;
        Button btnUse;

        String batName = batteryNameByType(batType);

        switch (batType) {
            case ROLL_EXPEDITIONS_0: {
                textQty = (TextView) dialog().findViewById(R.id.battery_qty_text_1);
                btnBuy = (Button) dialog().findViewById(R.id.battery_btn_buy_1);
                btnUse = (Button) dialog().findViewById(R.id.battery_btn_use_1);
                break;
            }
            case ROLL_EXPEDITIONS_1: {
                textQty = (TextView) dialog().findViewById(R.id.battery_qty_text_2);
                btnBuy = (Button) dialog().findViewById(R.id.battery_btn_buy_2);
                btnUse = (Button) dialog().findViewById(R.id.battery_btn_use_2);
                break;
            }
            case ROLL_EXPEDITIONS_2:
            default: {
                    textQty = (TextView) dialog().findViewById(R.id.battery_qty_text_3);
                    btnBuy = (Button) dialog().findViewById(R.id.battery_btn_buy_3);
                    btnUse = (Button) dialog().findViewById(R.id.battery_btn_use_3);
                    break;
                }
        }

        final String battery = batName;
        final ResourceManager res = ServiceLocator.getProfileState().getResourceManager();
        final long resCount = res.resourceCount(battery);

        if (resCount > 0L) {
            textQty.setText(String.valueOf(resCount));
            btnBuy.setVisibility(View.GONE);
            btnUse.setVisibility(View.VISIBLE);
        }
        else {
            textQty.setText(Game.getStringById(R.string.emptyWord));
            btnBuy.setVisibility(View.VISIBLE);
            btnUse.setVisibility(View.GONE);
        }
    }

    /**
     * Maps a type to its resource key.
     */
    private String batteryNameByType(ExpeditionCertListWindow.CertType batType) {
        switch (batType) {
            case ROLL_EXPEDITIONS_0:
                return ROLL_EXPEDITIONS_0_NAME;
            case ROLL_EXPEDITIONS_1:
                return ROLL_EXPEDITIONS_1_NAME;
            case ROLL_EXPEDITIONS_2:
                return ROLL_EXPEDITIONS_2_NAME;
            default:
                return ROLL_EXPEDITIONS_3_NAME;
        }
    }

    private class Params {
        public Params(ExpeditionCertApplyDelegate delegate) {
            this.delegate = delegate;
        }

        public ExpeditionCertApplyDelegate delegate;
    }

    private ExpeditionCertApplyDelegate mApplyDelegate;

    private Params mParams;

    /**
     * Unregisters the observer so that later notifications no longer touch this window, and allows
     * show() again.
     */
    private void onClose() {
        NotificationCenter.defaultCenter().removeObserver(mNotifyUpdateWindowObserver);
        showed = false;
    }

    /**
     * Boxed, and null until initCertItem sets it to false; the use handler that unboxes it is
     * attached only after that assignment.
     */
    public Boolean buttonUseClicked;

}
