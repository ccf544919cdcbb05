/*
 * Shows a limited-time offer window that lists a set of buildings, each sold as an in-app product,
 * and grants a reward building once every listed building exists on the player's map. show() uses
 * the static isOpen flag to block a second window and defers construction through c.h().f().post.
 * The constructor fills in the texts, then either uses prices already cached in the data map under
 * "local_prices" or fetches them through PurchaseManager2 behind a WaitDialog before showing. A
 * "notifyUpdateWindow" event rebuilds the buttons and cells, a one-second task counts down to
 * endTime, and dismissal removes both listeners, clears isOpen and stops the task.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.garsanex.android.island.IslandUtils;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.billing.ProductInfo;
import com.garsanex.android.island.billing.PurchaseManager2;
import com.garsanex.android.island.services.ServiceLocator;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.h.c;

public class BlackFridayDialog {

    /**
     * Single-thread executor that ticks once per second while the window lives; releaseTimer shuts
     * it down and nulls it.
     */
    private ScheduledThreadPoolExecutor timer;
    /**
     * Static counter that refreshButtons resets and recounts each time; a count of zero after
     * rebuilding closes the window.
     */
    private static int buildingCount = 0;
    /**
     * Non-null only while a wait window is up, which is during the price query; showWaitDialog and
     * hideWaitDialog rely on that to create and remove it at most once.
     */
    private WaitDialog waitDialog;

    /**
     * Maps each inapp id to the text shown as its price; buildCell shows "$$" for any id missing
     * here.
     */
    private HashMap<String, Object> localPrices = new HashMap<String, Object>();
    private HashMap<String, Object> rewardData;
    /**
     * Expressed in seconds, because every comparison is against System.currentTimeMillis()/1000.
     */
    private long endTime;
    private Dialog dialog;
    /**
     * Shared by all instances; set in show(), and cleared by the dismiss handler, by
     * onPurchaseError or by cancelling the wait window.
     */
    private static boolean isOpen = false;
    private TextView timerText;
    private EventListener notifyListener;
    private EventListener closeListener;
    private Button buyButton;

    /**
     * Does nothing while a window is open. isOpen is set before the deferred constructor runs, so
     * a second call made in the meantime is also ignored.
     */
    public static void show(final HashMap<String, Object> data, final long endTime) {
        if (isOpen)
            return;

        isOpen = true;

        c.h().f().post(new Runnable() {
            @Override
            public void run() {
                new BlackFridayDialog(data,endTime);
            }
        });
    }

    /**
     * Returns true only when every "inapps" entry has a positive count from getBuildingCount; an
     * empty list yields true. Example: counts 1, 0 and 2 give false. The loop keeps running after
     * the first miss, but the result cannot change back to true.
     */
    private boolean canBuildAll() {
        boolean result = true;
        ArrayList<HashMap<String, Object>> buildings = (ArrayList<HashMap<String, Object>>)rewardData.get("inapps");
        for(HashMap<String, Object> buildingInfo:buildings) {
            String buildingId = String.valueOf(buildingInfo.get("building"));
            if(ServiceLocator.getMapController().getLevelManager().getBuildingCount(buildingId, true) <= 0)
                result = false;
        }

        return result;
    }

    public BlackFridayDialog(HashMap<String, Object> data,long endTime) {

        final ArrayList<String> list = new ArrayList<String>();
        rewardData = data;

        // The content view must be set before any findViewById below, or every lookup returns
        // null.
        dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.black_friday);
        this.endTime = endTime;

        // Cleanup runs on every dismissal, whether from the close button, an expired timer, the
        // "eventWindow" close event, the build button or a cancelled wait window.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                c.h().f().a(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getInstance().removeListener(notifyListener);
                        EventBus.getInstance().removeListener(closeListener);
                        isOpen = false;
                        releaseTimer();
                    }
                });
            }
        });

        ((Button)dialog.findViewById(R.id.buttonClose)).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        buyButton = (Button)dialog.findViewById(R.id.build_but);

        timerText = (TextView)dialog.findViewById(R.id.timerValueText);
        // Remaining seconds, for example endTime 1000 and a current time of 940 seconds give 60.
        // The value is set once here so the label is filled before the first tick one second
        // later.
        int delta = (int)(this.endTime - System.currentTimeMillis()/1000);
        timerText.setText(IslandUtils.formatDuration(delta));

        ((TextView)dialog.findViewById(R.id.timerDescText)).setText(IslandGameController.getLocalizedStringById(R.string.remain) + ": ");

        // String.valueOf turns a missing key into the text "null" rather than throwing.
        final String rewardBuilding = String.valueOf(rewardData.get("reward_building"));
        ImageView rewardImage = (ImageView)dialog.findViewById(R.id.rewardImage);
        // If the icon fails to load, the error is printed and the image stays as the layout
        // defines it; the window still opens.
        try {
            InputStream ims = ResourceHelper.openBuildingIcon(rewardBuilding);
            rewardImage.setImageBitmap(BitmapFactory.decodeStream(ims));
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        rewardImage.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                BuildingInfoWindow.show(rewardBuilding, true, true, true, null, null);
            }
        });

        TextView dialog_title = (TextView)dialog.findViewById(R.id.title);
        String capture = (String)data.get("title");
        // A missing or empty title falls back to the localized default. The body text below falls
        // back the same way to a fixed English sentence, and both versions get a four-space
        // indent.
        if (capture != null && !capture.equals("")) {
            dialog_title.setText(capture);
        }
        else {
            dialog_title.setText(IslandGameController.getLocalizedStringById(R.string.botb_title_default));
        }

        TextView dialog_message = (TextView)dialog.findViewById(R.id.eventText);
        capture = (String)data.get("text");
        if (capture != null && !capture.equals("")) {
            dialog_message.setText("    "+capture);
        }
        else {
            dialog_message.setText("    A unique offer! The most important buildings of the past events on unbelievably low prices. Construct all 4 buildings and receive Recreation Center Glider as a gift!");
        }

        notifyListener = new EventListener("notifyUpdateWindow") {
            @Override
            public void onEvent(Object sender, Object o) {
                refreshButtons();
            }
        };
        // Closes this window only when the event's second argument equals "eventWindow".
        closeListener = new EventListener("ActionCloseWindow") {
            @Override
            public void onEvent(Object o, Object o1) {
                if( ((String)o1).equals("eventWindow") )
                    dialog.dismiss();
            }
        };

        EventBus.getInstance().addListener(closeListener);
        EventBus.getInstance().addListener(notifyListener);

        // A non-empty cached price map lets the window open at once, with no network or billing
        // check.
        if (data.containsKey("local_prices") && ((HashMap<String, Object>)data.get("local_prices")).keySet().size() > 0) {
            localPrices = (HashMap<String, Object>)data.get("local_prices");
            refreshButtons();
            dialog.show();
        }
        else {
            // Error code 0 means no network, 2 means billing is not ready and 1 means the details
            // were missing. Each of these returns before the timer exists and before the window is
            // shown, so the dismiss cleanup never runs and onPurchaseError clears isOpen instead.
            if (!ServiceLocator.getSaveManager().isNetworkAvailable()) {
                onPurchaseError(0);
                return;
            }

            if (!PurchaseManager2.getInstance().isBillingReady()) {
                onPurchaseError(2);
                return;
            }

            // The inapp ids are collected in the order of "inapps"; list is final so the callback
            // can pair its entries with positions.
            ArrayList<HashMap<String, Object>> buildings = (ArrayList<HashMap<String, Object>>)data.get("inapps");
            for(HashMap<String, Object> buildingInfo:buildings) {
                list.add((String)buildingInfo.get("inapp"));
            }

            showWaitDialog();

            PurchaseManager2.getInstance().queryDetails(list, new PurchaseManager2.DataLoadListener() {
                @Override
                public void onDataLoaded(HashMap<String, Object> details) {
                    if (details == null)
                    {
                        c.h().f().post(new Runnable(){ public void run()
                        {
                            onPurchaseError(1);
                        }});
                        hideWaitDialog();
                        return;
                    }

                    // Holds the title of each product that came back, in list order, and skips any
                    // product that did not.
                    ArrayList<String> infos = new ArrayList<String>();
                    for (String product : list) {
                        if (details.containsKey(product)) {
                            ProductInfo info = (ProductInfo)details.get(product);
                            infos.add(info.getTitle());
                        }
                    }

                    // Any missing product fails the whole offer. For example, four ids requested
                    // and three returned gives true, which leads to error 1.
                    final boolean invalidAccount = (infos.size() != list.size());

                    localPrices = new HashMap<String, Object>();

                    // Pairs list[i] with infos[i]. This point is only reached with a usable map
                    // when no product was skipped, so each id gets its own title.
                    for (int pinfo = 0; pinfo < infos.size(); pinfo++) {
                        localPrices.put(String.valueOf(list.get(pinfo)), infos.get(pinfo));
                    }

                    // Writing the map back into the caller's data means a later show() with the
                    // same map takes the cached branch.
                    data.put("local_prices",localPrices);

                    c.h().f().post(new Runnable() {public void run() {
                        if (invalidAccount) {
                            onPurchaseError(1);
                        }
                        else {
                            refreshButtons();
                            hideWaitDialog();
                            dialog.show();
                        }
                    }});
                }
            });

        }

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

            }
        });

        // The first tick comes one second after construction, then one every second. Each tick
        // hands updateTimer to c.h().f().post rather than calling it on the executor's thread.
        timer = new ScheduledThreadPoolExecutor(1);
        timer.scheduleAtFixedRate(new Runnable() {
            public void run() {
                c.h().f().post(new Runnable() {
                    public void run() {
                        updateTimer();
                    }
                });
            }

        }, 1000, 1000, TimeUnit.MILLISECONDS);
    }

    /**
     * Safe to call twice: the null check skips the second call. shutdownNow stops any further
     * ticks.
     */
    private void releaseTimer() {
        if (timer != null) {
            timer.shutdownNow();
            timer = null;
        }
    }

    /**
     * The label is updated while endTime is not yet past, and the window closes once it is. For
     * example, with endTime 100, a time of 100 shows a duration of 0, and 101 dismisses.
     */
    private void updateTimer() {
        if (timerText != null) {
            if(endTime >= System.currentTimeMillis()/1000) {
                int delta = (int)(endTime - System.currentTimeMillis()/1000);
                timerText.setText(IslandUtils.formatDuration(delta));
            }
            else {
                dialog.dismiss();
            }
        }
    }

    /**
     * When every offered building is built, the button becomes a green build button. Tapping it
     * sends "ActionPlaceBuilding" with the "building_for_free" option if canPlaceBuilding allows
     * it, and closes the window either way. Otherwise the button becomes a red close button.
     */
    private void refreshButtons() {

        TextView buttonText = (TextView)dialog.findViewById(R.id.buttonText);
        if(canBuildAll()) {
            buyButton.setBackgroundResource(R.drawable.trader_button_green_size);
            buttonText.setText(R.string.buttonBuildText);
            buyButton.setOnClickListener(new View.OnClickListener(){
                 @Override
                 public void onClick(View view) {
                 String buildingId = String.valueOf(rewardData.get("reward_building"));
                 if(ServiceLocator.getMapController().getLevelManager().canPlaceBuilding(buildingId,true, false, false, false, true, null))
                 {
                     HashMap<String, Object> buildOptions = new HashMap<String, Object>();
                     buildOptions.put("buildOptions", "building_for_free");
                     EventBus.getInstance().notifyListeners("ActionPlaceBuilding", buildOptions, buildingId);
                 }
                 dialog.dismiss();
                 }
            });
        }
        else {
            buyButton.setBackgroundResource(R.drawable.button_red_new);
            buttonText.setText(R.string.buttonCloseText);
            buyButton.setOnClickListener(new View.OnClickListener(){
                 @Override
                 public void onClick(View view) {
                 dialog.dismiss();
                 }
            });
        }

        // The panel is cleared and rebuilt from scratch so repeated update events do not stack
        // duplicate cells.
        buildingCount = 0;

        LinearLayout panel = (LinearLayout)dialog.findViewById(R.id.buildingSet);
        panel.removeAllViews();

        ArrayList<HashMap<String, Object>> buildings = (ArrayList<HashMap<String, Object>>)rewardData.get("inapps");
        for(HashMap<String, Object> buildingInfo:buildings) {
            View cell = buildCell(buildingInfo);
            panel.addView(cell);
            buildingCount++;
        }
        // An empty "inapps" list leaves nothing to offer, so the window closes.
        if (buildingCount == 0) {
            dialog.dismiss();
        }
    }

    /**
     * Also hides the wait window and clears isOpen, because on these paths the offer window was
     * never shown and its dismiss handler will not reset the flag.
     */
    private void onPurchaseError(int type) {
        WindowUtils.showErrorDialog(type);

        hideWaitDialog();
        isOpen = false;
    }

    /**
     * Builds one cell in one of three states. A "pending" entry is greyed out and its callback
     * only warns that the building is bought. An unbuilt building shows its price and its callback
     * asks to confirm, then starts the purchase. A built building shows the ready text and opens
     * plain info. The check mark shows for built or pending entries, and the cell's tag is the
     * inapp id.
     */
    public View buildCell(final HashMap<String, Object> buildingInfo) {

        final String buildingId = (String)buildingInfo.get("building");
        final String inapp = (String)buildingInfo.get("inapp");
        // Only the presence of the "pending" key matters; its value is never read.
        boolean isPurchasing = buildingInfo.containsKey("pending");

        LayoutInflater inflater = (LayoutInflater)c.h().b().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout res = (RelativeLayout) inflater.inflate(R.layout.black_friday_cell, null, false);

        TextView label_name = (TextView)res.findViewById(R.id.label_name);
        TextView label_price = (TextView)res.findViewById(R.id.label_price);
        ImageView building_image = (ImageView) res.findViewById(R.id.image);
        RelativeLayout price_layout = (RelativeLayout)res.findViewById(R.id.layout_price);
        ImageView checkImage = (ImageView)res.findViewById(R.id.checkImage);

        // A pending entry takes the first branch below even if the building already exists.
        if(ServiceLocator.getMapController().getLevelManager().getBuildingCount(buildingId, true) > 0 || (isPurchasing))  {
            checkImage.setVisibility(View.VISIBLE);
        } else {
            checkImage.setVisibility(View.INVISIBLE);
        }

        final String title = IslandGameController.getLocalizedString(buildingId);

        label_name.setText(title);

        View.OnClickListener listener = null;


        if(isPurchasing) {

            // A saturation of 0 drains all colour, so the icon and its border are drawn in
            // greyscale.
            ColorMatrix cm = new ColorMatrix();
            cm.setSaturation(0);

            ColorMatrixColorFilter cf = new ColorMatrixColorFilter(cm);
            ImageView building_image_border = (ImageView)res.findViewById(R.id.borderImage);
            building_image_border.setColorFilter(cf);
            building_image.setColorFilter(cf);

            final BuildingInfoWindow.ActionCallback callback = new BuildingInfoWindow.ActionCallback() {
                @Override
                public void perform() {
                    MessageDialog.show(IslandGameController.getLocalizedStringById(R.string.warningTitleText),
                            IslandGameController.getLocalizedStringById(R.string.building_bought_alert),
                            IslandGameController.getLocalizedStringById(R.string.buttonOkText), null);
                }
            };

            // "$$" is shown when no local price was loaded for this inapp id.
            String buyPrice = "$$";
            if (localPrices != null && localPrices.containsKey(inapp))
                buyPrice = (String)localPrices.get(inapp);

            final String displayPrice = String.format(IslandGameController.getLocalizedStringById(R.string.buy_for_text_2), buyPrice);

            listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BuildingInfoWindow.show(buildingId, true, true, true, displayPrice, callback);
                }
            };

        }
        else if(ServiceLocator.getMapController().getLevelManager().getBuildingCount(buildingId, true) == 0) {

            String buyPrice = "$$";
            if (localPrices != null && localPrices.containsKey(inapp))
                buyPrice = (String)localPrices.get(inapp);

            label_price.setText(buyPrice);

            final String buttonTitle = title;
            final String buttonPrice = buyPrice;
            // isPerforming makes repeated perform() calls do nothing while a confirmation is open.
            // The flag is cleared by onCompleteCallback, which is passed for both trailing
            // callback slots, or after the buy branch finishes.
            final BuildingInfoWindow.ActionCallback callback = new BuildingInfoWindow.ActionCallback() {

                boolean isPerforming = false;

                @Override
                public void perform() {
                    if (isPerforming)
                        return;

                    isPerforming = true;

                    String message = IslandGameController.getLocalizedStringById(R.string.warningTitleText);
                    String text = String.format(IslandGameController.getLocalizedStringById(R.string.buy_best_building_alert), buttonTitle, buttonPrice);
                    String button1 = IslandGameController.getLocalizedStringById(R.string.buttonBuyText);
                    String button2 = IslandGameController.getLocalizedStringById(R.string.cancelText);

                    MessageDialog.Callback onCompleteCallback = new MessageDialog.Callback()
                    {
                        @Override
                        public void onResult()
                        {
                            isPerforming = false;
                        }
                    };

                    // The buy choice checks the network first and then billing readiness before
                    // calling consumePurchase(inapp). Each failed check shows its own error
                    // message instead.
                    MessageDialog.show(message, text, button1, new MessageDialog.Callback() {
                        @Override
                        public void onResult() {
                            if (ServiceLocator.getSaveManager().isNetworkAvailable()) {
                                if (PurchaseManager2.getInstance().isBillingReady()) {
                                    PurchaseManager2.getInstance().consumePurchase(inapp);
                                    ServiceLocator.getGameController().isRunning();
                                }
                                else {
                                    String message = c.a.getString(R.string.error);
                                    String text = c.a.getString(R.string.buttonCloseText);
                                    MessageDialog.show(message, IslandGameController.getLocalizedStringById(R.string.google_play_unavailable), text, null);
                                }
                            }
                            else {
                                String message = c.a.getString(R.string.errorConnection);
                                String text = c.a.getString(R.string.buttonCloseText);
                                MessageDialog.show(message, c.a.getString(R.string.networkErrorTextPurchaseWindow), text, null);
                            }
                            isPerforming = false;
                        }
                    }, button2, onCompleteCallback, onCompleteCallback);
                }
            };

            String displayPrice = String.format(IslandGameController.getLocalizedStringById(R.string.buy_for_text_2), buyPrice);

            listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BuildingInfoWindow.show(buildingId, true, true, true, displayPrice, callback);
                }
            };
        }
        else if (ServiceLocator.getMapController().getLevelManager().getBuildingCount(buildingId, true) > 0) {

            String buyPrice = IslandGameController.getLocalizedStringById(R.string.readyText);
            label_price.setText(buyPrice);
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BuildingInfoWindow.show(buildingId, true, true, true, null, null);
                }
            };
        }

        // Adds a lock overlay when the player's level is below the building's required level.
        boolean locked = isLocked(buildingId);

        if(locked) {
            Bitmap bm = ServiceLocator.getAssetLoader().loadBitmap("build_lock.png");
            ImageView img_locked = (ImageView)res.findViewById(R.id.image_left_top_corner);
            img_locked.setImageBitmap(bm);
        }

        InputStream input = ResourceHelper.openBuildingIcon(buildingId);

        Bitmap icon = CommonUtils.decodeBitmap(input);

        building_image.setImageBitmap(icon);

        ImageView infoIcon = (ImageView)res.findViewById(R.id.infoIcon);
        infoIcon.setOnClickListener(listener);
        building_image.setOnClickListener(listener);
        price_layout.setOnClickListener(listener);

        // Padding is given in raw pixels, not density-scaled units.
        res.setPadding(7, 0, 7, 0);

        res.setTag(inapp);

        return res;
    }

    /**
     * Reads "level" from the building's properties through CommonUtils.toInt and compares it with
     * the profile level. For example, required 12 and player 10 gives locked.
     */
    private boolean isLocked(String buildingId) {

        HashMap<String, Object> props = ServiceLocator.getKeyValueStore().getBuildingInfo(buildingId);
        int requiredLevel = CommonUtils.toInt(props.get("level"));
        return ServiceLocator.getUserProfile().getLevel() < requiredLevel;
    }
    /**
     * Creates the wait window only if none exists, and WaitDialog shows itself from its
     * constructor. Cancelling it also dismisses the offer window, which may not have been shown
     * yet.
     */
    private void showWaitDialog() {
        if (waitDialog == null) {
            String message = c.h().b().getResources().getString(R.string.pleaseWaitText);
            waitDialog = new WaitDialog(new WaitDialog.Callback() {
                @Override
                public void onCancelled() {
                    hideWaitDialog();
                    SoundManager.playEffect(R.raw.mouse_click);
                    isOpen = false;
                    dialog.dismiss();
                }
            }, message);
        }
    }

    /**
     * Idempotent; clearing the field lets a later showWaitDialog create a new window.
     */
    private void hideWaitDialog() {
        if (waitDialog != null) {
            waitDialog.dismiss();
            waitDialog = null;
        }
    }
}
