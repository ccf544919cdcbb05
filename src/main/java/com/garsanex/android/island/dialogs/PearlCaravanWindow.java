/*
 * Shows a timed offer window for the pearl caravan event's in-app product, with a building image,
 * texts and a buy button labelled with the store price. The static show method blocks reentry with
 * isOpen and builds the instance inside a Runnable passed to post. The constructor stops early if
 * params lacks building or the event has no in-app code. Otherwise it shows the dialog at once
 * using a price cached in params, or it first queries PurchaseManager2 behind a wait dialog. After
 * showing, a CountdownTimer refreshes the timer text and closes the window when it finishes.
 * isOpen is reset on dismissal, in handleError and on each early exit.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.ResourceHelper;
import com.garsanex.android.common.view.StrokedTextView;
import com.garsanex.android.island.CountdownTimer;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.billing.ProductInfo;
import com.garsanex.android.island.billing.PurchaseManager2;
import com.garsanex.android.island.events.PearlCaravanEvent;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.h.c;

public class PearlCaravanWindow {
    /**
     * Static guard for a single window. show sets it; the dismiss listener, handleError, the wait
     * dialog's cancel and the constructor's early returns clear it.
     */
    private static volatile boolean isOpen = false;
    /**
     * Holds the window created by show until its dialog is dismissed.
     */
    private static volatile PearlCaravanWindow instance = null;

    private Dialog dialog;
    private WaitDialog waitDialog;
    /**
     * Created only when the dialog is shown. The dismiss listener stops it and sets it to null,
     * and onTick checks for null, so a tick that arrives after dismissal changes nothing.
     */
    private CountdownTimer countdownTimer;

    public static void show(final int countdown, final String buildingId, final HashMap<String, Object> params) {
        if(!isOpen) {
            isOpen = true;
        } else {
            return;
        }
        c.h().f().post(new Runnable() {
            @Override
            public void run() {
                instance = new PearlCaravanWindow(countdown, buildingId, params);
            }
        });
    }

    public PearlCaravanWindow(final int countdown, final String buildingId, final HashMap<String, Object> params) {
        // Without a building entry nothing is built, and isOpen is reset so later show calls still
        // work.
        if(params == null || !params.containsKey("building"))
        {
            isOpen = false;
            return;
        }

        // The in-app code comes from the pearlCaravan item's event. If there is none, the plain
        // building info window opens instead.
        PearlCaravanEvent event = (PearlCaravanEvent) ServiceLocator.getItemRepository().getItem("pearlCaravan").getEvent();
        final String inappCode = event.getInappCode();

        if(inappCode == null) {
            BuildingInfoWindow.showInfo(buildingId);
            isOpen = false;
            return;
        }

        dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.pearl_caravan_view);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                countdownTimer.setActive(false);
                countdownTimer = null;

                instance = null;
                isOpen = false;
            }
        });

        ImageView buildingImage = (ImageView) dialog.findViewById(R.id.buildingImage);
        TextView buildingName  = (TextView) dialog.findViewById(R.id.buildingName);
        TextView textViewTop = (TextView) dialog.findViewById(R.id.textView_top);
        TextView textViewBottom = (TextView) dialog.findViewById(R.id.textView_bottom);
        TextView windowTitle = (TextView) dialog.findViewById(R.id.window_title);
        Button ignoreButton = (Button) dialog.findViewById(R.id.button_ignore);
        Button closeButton = (Button) dialog.findViewById(R.id.button_close);
        final Button buyButton = (Button) dialog.findViewById(R.id.buttonBuy);

        // The generic pearl_caravan id keeps the layout's image. Other ids load their building
        // icon, and a failed load is only logged.
        if(!buildingId.equals("pearl_caravan"))
        {
            try {
                Bitmap bitmap = CommonUtils.decodeBitmap(ResourceHelper.openBuildingIcon(buildingId));
                buildingImage.setImageBitmap(bitmap);
            } catch (Exception e){
                Log.e("PearlCaravanWindow", "Icon lost");
            }
        }
        buildingImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-empty building_info in params replaces the default info text.
                String buildingInfo = CommonUtils.defaultIfEmpty((String)params.get("building_info"), IslandGameController.getLocalizedStringById(R.string.pearl_caravan_info_window_text));
                BuildingInfoWindow.show(buildingId, true, true, buildingInfo);
            }
        });
        // windowBlocked is written into params once a purchase starts. A later window built from
        // the same map therefore starts with the buy button disabled. If the key is absent, the
        // button is enabled.
        buyButton.setEnabled(params.containsKey("windowBlocked") ? !(Boolean)params.get("windowBlocked") : true);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        // title, info1 and info2 in params override the localized defaults when non-empty. Both
        // info texts are parsed as HTML.
        windowTitle.setText(CommonUtils.defaultIfEmpty((String) params.get("title"), IslandGameController.getLocalizedStringById(R.string.pearl_caravan_title)));

        if(buildingId.equals("pearl_caravan")) {
            buildingName.setText(IslandGameController.getLocalizedStringById(R.string.pearl_caravan_window));
        } else {
            buildingName.setText(IslandGameController.getLocalizedString(buildingId));
        }

        textViewTop.setText(Html.fromHtml(CommonUtils.defaultIfEmpty((String) params.get("info1"), IslandGameController.getLocalizedStringById(R.string.pearl_caravan_top_text))));

        textViewBottom.setText(Html.fromHtml(CommonUtils.defaultIfEmpty((String) params.get("info2"), IslandGameController.getLocalizedStringById(R.string.pearl_caravan_bottom_text))));

        ignoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The offer dialog is dismissed before any check, so on the error branches only
                // the message dialog remains.
                dialog.dismiss();
                if (ServiceLocator.getSaveManager().isNetworkAvailable()) {
                    if (PurchaseManager2.getInstance().isBillingReady()) {
                        // The purchase is started with the event's in-app code. The caller's
                        // params map is marked blocked, and the button is disabled.
                        PurchaseManager2.getInstance().consumePurchase(inappCode);
                        params.put("windowBlocked", true);
                        buyButton.setEnabled(false);
                        ServiceLocator.getGameController().onPurchaseStarted();
                    } else {
                        String errorTitle = c.a.getString(R.string.error);
                        String buttonText = c.a.getString(R.string.buttonCloseText);
                        String buttonText2 = IslandGameController.getLocalizedStringById(R.string.google_play_unavailable);
                        MessageDialog.show(errorTitle, buttonText2, buttonText, null);
                    }
                } else {
                    String errorTitle = c.a.getString(R.string.errorConnection);
                    String buttonText = c.a.getString(R.string.buttonCloseText);
                    String buttonText2 = c.a.getString(R.string.networkErrorTextPurchaseWindow);
                    MessageDialog.show(errorTitle, buttonText2, buttonText, null);
                }
            }
        });

        // A price cached in params by an earlier query lets the window open without a store call.
        // Otherwise the price is fetched first and then cached.
        if(params.containsKey("price")) {
            buyButton.setText((String)params.get("price"));
            startCountdown(countdown);
            dialog.show();
        } else {
            if (!ServiceLocator.getSaveManager().isNetworkAvailable()) {
                // The error codes follow the branch: 0 when there is no network, 2 when billing is
                // not ready, and 1 further down when details are missing.
                handleError(0);
            } else if(!PurchaseManager2.getInstance().isBillingReady()) {
                handleError(2);
            } else {
                final ArrayList<String> inappCodes = new ArrayList<String>();
                inappCodes.add(inappCode);
                showWaitDialog();
                // The listener changes the UI only inside Runnables passed to post. On the null
                // path, hideWaitDialog is called directly.
                PurchaseManager2.getInstance().queryDetails(inappCodes, new PurchaseManager2.DataLoadListener() {
                    @Override
                    public void onDataLoaded(HashMap<String, Object> details) {
                        // With no details at all, the error path runs and the window never shows.
                        if (details == null) {
                            c.h().f().post(new Runnable() {
                                @Override
                                public void run() {
                                    handleError(1);
                                }
                            });
                            hideWaitDialog();
                            return;
                        }
                        ArrayList<String> prices = new ArrayList<String>();
                        for (String code : inappCodes) {
                            if (details.containsKey(code)) {
                                ProductInfo pi = (ProductInfo) details.get(code);
                                // The product title is what the buy button shows as the price
                                // label.
                                prices.add(pi.getTitle());
                            }
                        }
                        // The window is shown only if every requested code returned details. With
                        // one code, that means its entry exists. A found price is cached in params
                        // even if the window does not show.
                        boolean hasDetails = prices.size() == inappCodes.size();
                        String p0 = "";
                        if (prices.size() > 0) {
                            p0 = prices.get(0);
                            params.put("price", p0);
                        }
                        // Final copies let the posted Runnable read these values.
                        final boolean hasDetailsf = hasDetails;
                        final String p0f = p0;
                        c.h().f().post(new Runnable() {
                            @Override
                            public void run() {
                                // The wait dialog goes away and the countdown starts before the
                                // offer dialog appears.
                                if (hasDetailsf) {
                                    buyButton.setText(p0f);
                                    hideWaitDialog();
                                    startCountdown(countdown);
                                    dialog.show();
                                } else {
                                    handleError(1);
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Shows the error dialog for the given type, removes any wait dialog and frees isOpen. The
     * offer dialog is not shown on these paths.
     */
    private void handleError(int errorType) {
        WindowUtils.showErrorDialog(errorType);
        hideWaitDialog();
        isOpen = false;
    }

    /**
     * At most one wait dialog exists at a time. Cancelling it plays the click sound, frees isOpen
     * and dismisses the offer dialog.
     */
    private void showWaitDialog() {
        if(waitDialog != null) return;
        String waitText = c
                .h().b().getResources()
                .getString(R.string.pleaseWaitText);
        waitDialog = new WaitDialog(new WaitDialog.Callback() {
            @Override
            public void onCancelled() {
                hideWaitDialog();
                SoundManager.playEffect(R.raw.mouse_click);
                isOpen = false;
                dialog.dismiss();
            }
        }, waitText);
    }

    private void hideWaitDialog() {
        if(waitDialog != null) {
            waitDialog.dismiss();
            waitDialog = null;
        }
    }

    /**
     * Each tick rewrites the timer text as the localized remain label, a line break and the
     * timer's string form, and skips once countdownTimer has been cleared. When the timer
     * finishes, the window closes just as it does from the close button.
     */
    private void startCountdown(int time) {
        countdownTimer = new CountdownTimer(time, true, new CountdownTimer.Listener() {
            @Override
            public void onTick() {
                c.h().b().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(countdownTimer != null) {
                            ((StrokedTextView) dialog.findViewById(R.id.timerTextView)).setText(IslandGameController.getLocalizedStringById(R.string.remain) + ":\n" + countdownTimer.toString());
                        }
                    }
                });
            }
            @Override
            public void onFinish() {
                close();
            }
        });
    }

    /**
     * Plays the click sound and dismisses. The dismiss listener does the cleanup.
     */
    public void close() {
        SoundManager.playEffect(R.raw.mouse_click);
        dialog.dismiss();
    }
}
