/*
 * Shows a dialog offering special buildings, with one row per entry in the "buildings" list of
 * params; each row has a name, image, lock marker and a price or pending state. The constructor
 * either reuses a non-empty "local_prices" map from params or, after network and billing checks,
 * queries product details for every building's "inapp" id behind a wait window. It stores the
 * result back into params, fills the list and shows the dialog. The static showing flag lets only
 * one instance open at a time. While the dialog is open, event bus listeners rebuild or close it,
 * and dismissing it unregisters them.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.common.ResourceHelper;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.billing.ProductInfo;
import com.garsanex.android.island.billing.PurchaseManager2;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.h.c;

public class BestOfBestDialog {
    private Dialog dialog;
    /**
     * Non-null only while the wait window is up; showWaitDialog and hideWaitDialog rely on this
     * null check.
     */
    private PendingWindow waitDialog;
    private EventListener updateListener;
    private EventListener closeListener;

    private HashMap<String, Object> params;
    /**
     * Maps an inapp id to the text put in a row's price label; it starts empty, so createCell
     * falls back to "$$" until it is filled.
     */
    private HashMap<String, Object> localPrices = new HashMap<String, Object>();

    /**
     * Static count of rows added by the latest populateList, reset to zero at the start of each
     * rebuild.
     */
    private static int rowCount = 0;
    /**
     * Creates a dialog only when no instance is showing; later calls are ignored until showing is
     * cleared again.
     */
    public static void show(final HashMap<String, Object> params) {

        if (!showing) {
            showing = true;
            c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    new BestOfBestDialog(params);
                }
            });
        }
    }

    /**
     * Set before the Runnable is posted, so a second show() call made before the constructor runs
     * does not queue another dialog.
     */
    private static boolean showing = false;

    public BestOfBestDialog(HashMap<String, Object> params) {
        this.params = params;

        dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.best_of_best_view);
        // On dismiss both event listeners are removed and showing is cleared, which lets show()
        // open a new dialog.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog) {
                c.h().f().a(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getInstance().removeListener(updateListener);
                        EventBus.getInstance().removeListener(closeListener);
                        showing = false;
                    }
                });
            }
        });

        // Both close buttons only dismiss; cleanup is left to the dismiss listener above.
        Button button = (Button) dialog.findViewById(R.id.button_close);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button closeButton = (Button) dialog.findViewById(R.id.close_window);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        TextView title = (TextView) dialog.findViewById(R.id.title);
        String titleText = (String) params.get("title");
        // A missing or empty "title" (and likewise "text" below) falls back to a localized default
        // string.
        if (titleText==null || titleText.equals(""))
            title.setText(IslandGameController.getLocalizedStringById(R.string.botb_title_default));
        else
            title.setText(titleText);

        TextView textView = (TextView) dialog.findViewById(R.id.mainText);
        String text = (String) params.get("text");
        if (text==null || text.equals(""))
            textView.setText(IslandGameController.getLocalizedStringById(R.string.botb_text_default));
        else
            textView.setText(text);

        // Rebuilding on "notifyUpdateWindow" can also close the dialog, since populateList
        // dismisses it when no rows remain.
        updateListener = new EventListener("notifyUpdateWindow") {
                @Override
                public void onEvent(Object obj1, Object obj2) {
                    populateList();
                }
            };

        closeListener = new EventListener("ActionCloseWindow") {
                @Override
                public void onEvent(Object obj1, Object obj2) {
                    String windowId = (String)obj2;
                    // Only the window id "eventWindow" closes this dialog; other ids are ignored.
                    if (windowId.equals("eventWindow")){
                        dialog.dismiss();
                    }
                }
            };

        EventBus.getInstance().addListener(closeListener);
        EventBus.getInstance().addListener(updateListener);

        // When an earlier query left a non-empty "local_prices" map in params, the billing query
        // is skipped entirely.
        if (params.containsKey("local_prices") && ((HashMap)params.get("local_prices")).keySet().size() > 0) {
            localPrices = (HashMap<String,Object>)params.get("local_prices");
            populateList();
            dialog.show();
        }
        else {
            // Error codes passed to finish: 0 when there is no network, 2 when billing is not
            // ready, 1 when the product query fails or is incomplete.
            if (!ServiceLocator.getSaveManager().isNetworkAvailable())
                finish(0);
            else {
                if (!PurchaseManager2.getInstance().isBillingReady())
                    finish(2);
                else {
                    final ArrayList<String> ids = new ArrayList<String>();
                    // Collects each building's inapp id in list order; the later loop pairs lookup
                    // results with this list by index.
                    for(final HashMap<String,Object> building : (ArrayList<HashMap<String,Object>>)params.get("buildings")) {
                        String inapp = (String)building.get("inapp");
                        ids.add(inapp);
                    }

                    // The wait window covers the asynchronous query; cancelling it dismisses this
                    // dialog and clears showing.
                    showWaitDialog();

                    PurchaseManager2.getInstance().queryDetails(ids, new PurchaseManager2.DataLoadListener() {
                        @Override
                        public void onDataLoaded(HashMap<String, Object> map) {
                            boolean serviceUnavailable = false;
                            // A null result map is treated the same as an unavailable service.
                            if (map==null)
                                serviceUnavailable = true;
                            else {
                                ArrayList<String> localPricesList = new ArrayList<String>();
                                for (final String id: ids) {
                                    if (map.containsKey(id))
                                        localPricesList.add(((ProductInfo)map.get(id)).getTitle());
                                }
                                // For example, if 3 ids are requested but only 2 come back, this
                                // is true and the dialog ends with finish(1).
                                serviceUnavailable = localPricesList.size() != ids.size();

                                localPrices = new HashMap<String, Object>();
                                for (int i=0; i<localPricesList.size(); i++) {
                                    localPrices.put(String.valueOf(ids.get(i)), localPricesList.get(i));
                                }
                                // Storing the map in params lets a later show() with the same
                                // params take the cached path.
                                params.put("local_prices", localPrices);
                            }

                            final boolean unavaiable = serviceUnavailable;
                            // The outcome is applied inside a posted Runnable, which either
                            // reports error 1 or fills the list, closes the wait window and shows
                            // the dialog.
                            c.h().f().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (unavaiable)
                                        finish(1);
                                    else {
                                        populateList();
                                        hideWaitDialog();
                                        dialog.show();
                                    }
                                }
                            });
                            // On a null map the wait window is also closed here; repeated
                            // hideWaitDialog calls do nothing once waitDialog is null.
                            if (map == null)
                                hideWaitDialog();
                        }
                    });
                }
            }
        }
    }

    /**
     * Rebuilds every row from params. Buildings with a "bought" or "rejected" key are skipped
     * whatever the value, and pending ones still get a row. For example, with three buildings
     * where one is bought, rowCount ends at 2; when it ends at 0 the dialog dismisses itself.
     */
    private void populateList() {
        rowCount = 0;
        LinearLayout buySetList = (LinearLayout) dialog.findViewById(R.id.buy_set_list);
        buySetList.removeAllViews();

        for(final HashMap<String,Object> building : (ArrayList<HashMap<String,Object>>)params.get("buildings")) {
            if (!building.containsKey("bought") && !building.containsKey("rejected") ) {
                buySetList.addView(createCell(building));
                rowCount++;
            }
        }
        if (rowCount == 0)
            dialog.dismiss();
    }

    /**
     * Used on the paths where the main dialog was never shown: it reports the error, closes any
     * wait window and clears showing so show() works again.
     */
    private void finish(int errorCode) {
        WindowUtils.showErrorDialog(errorCode);
        hideWaitDialog();
        showing = false;
    }

    /**
     * Pending buildings get a greyed frame, a pending label and a tap that only shows an alert.
     * Other buildings show their price from localPrices, or "$$" when the id has no entry, and a
     * tap starts purchase confirmation.
     */
    public View createCell(final HashMap<String,Object> building) {
        String name = (String)building.get("name");
        String inapp = (String)building.get("inapp");
        boolean pending = building.containsKey("pending");

        LayoutInflater vi = (LayoutInflater)c.h().b().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout cell = (RelativeLayout) vi.inflate(R.layout.best_of_best_cell, null, false);
        TextView label = (TextView) cell.findViewById(R.id.label_name);
        TextView priceLabel = (TextView) cell.findViewById(R.id.label_price);
        ImageView icon = (ImageView) cell.findViewById(R.id.image);
        RelativeLayout priceLayout = (RelativeLayout) cell.findViewById(R.id.layout_price);

        String localName = IslandGameController.getLocalizedString(name);

        label.setText(localName);
        View.OnClickListener listener = null;
        if (pending) {
            ColorMatrix matrix = new ColorMatrix();
            // A saturation of 0 turns the colour filter into greyscale.
            matrix.setSaturation(0);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

            ImageView frame = (ImageView) cell.findViewById(R.id.borderImage);
            ImageView priceBg = (ImageView) cell.findViewById(R.id.imageBg);
            ImageView buyImg = (ImageView) cell.findViewById(R.id.iconPrice);

            frame.setColorFilter(filter);
            priceBg.setColorFilter(filter);
            buyImg.setColorFilter(filter);

            priceLabel.setText(IslandGameController.getLocalizedStringById(R.string.pendingText));
            listener = new View.OnClickListener () {
                @Override
                public void onClick(View v) {
                    MessageDialog.show(IslandGameController.getLocalizedStringById(R.string.warningTitleText),IslandGameController.getLocalizedStringById(R.string.building_bought_alert),
                            IslandGameController.getLocalizedStringById(R.string.buttonOkText),
                            null);
                }
            };
        }
        else {
            String localPrice = "$$";

            if (localPrices!=null && localPrices.containsKey(inapp)) {
                localPrice = (String)localPrices.get(inapp);
            }

            priceLabel.setText(localPrice);

            listener = new BuildingCellClickListener(this, localName, localPrice, inapp);
        }

        // The icon and the price area share one listener, so tapping either starts the same
        // action.
        if (listener!=null) {
            icon.setOnClickListener(listener);
            priceLayout.setOnClickListener(listener);
        }

        // A lock image is drawn in the corner when the user's level is below the building's
        // required level.
        boolean isLocked = isLocked(name);
        if (isLocked) {
            Bitmap lockImage = ServiceLocator.getAssetLoader().getBitmap("build_lock.png");
            ImageView lockIcon = (ImageView) cell.findViewById(R.id.image_left_top_corner);
            lockIcon.setImageBitmap(lockImage);
        }

        Bitmap bitmap = CommonUtils.decodeBitmap(ResourceHelper.getBuildingImagePath(name));
        icon.setImageBitmap(bitmap);

        ImageView infoIcon = (ImageView) cell.findViewById(R.id.infoIcon);
        infoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The info window receives the raw building name, not the localized one.
                BuildingInfoWindow.show(name, true, true, true);
            }
        });

        cell.setPadding(7, 0, 7, 0);

        // The inapp id is kept as the row's tag.
        cell.setTag(inapp);

        return cell;
    }

    /**
     * Reads the "level" requirement from the key-value store entry for the building name and
     * compares it with the user's level. For example, a required level of 10 against user level 7
     * gives true, and equal levels give false.
     */
    private boolean isLocked(String buildName) {
        HashMap<String, Object> requirements = ServiceLocator.getKeyValueStore().get(buildName);
        int reqLevel = CommonUtils.toInt(requirements.get("level"));
        int userLevel = ServiceLocator.getUserProfile().getLevel();

        return userLevel < reqLevel;
    }

    /**
     * Creates the wait window only if none exists. Its cancel closes it, plays a click, clears
     * showing and dismisses the dialog.
     */
    private void showWaitDialog() {
        if (waitDialog == null) {
            String text = c.h().b().getResources().getString(R.string.pleaseWaitText);
            waitDialog = new PendingWindow(new PendingWindow.PendingWindowCallback() {
                @Override
                public void onCancel() {
                    hideWaitDialog();
                    SoundManager.playEffect(R.raw.mouse_click);

                    BestOfBestDialog.showing = false;
                    dialog.dismiss();
                }
            }, text);
        }
    }

    private void hideWaitDialog() {
        if (waitDialog != null) {
            waitDialog.dismiss();
            // Clearing the field lets a later showWaitDialog create a new window.
            waitDialog = null;
        }
    }
}
