/*
 * Shows a slider dialog for buying a chosen quantity of a resource, paid in a currency and, when
 * params list extra resources, also by giving up those resources. Each static show method builds
 * the dialog only while the shared showing flag is clear, and the dismiss listener clears it
 * again. The constructor fills the views and sets the slider range from the resource's max-count
 * limit and the requested quantity. It keeps totalPrice and secondPrice in step with the slider,
 * so the buy path reads them when Buy is pressed. Buy goes through buyResource to a per-currency
 * method, which checks funds and extra resources, asks for confirmation, then spends, consumes,
 * adds the resource and dismisses.
 */
package com.garsanex.android.island.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventLogger;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.h.c;

/**
 * Each instance owns one Dialog; totalPrice and secondPrice are shared between the slider listener
 * and the purchase methods.
 */
public class BuySliderDialog {

    /**
     * Called after a purchase completes; both callback and extraCallback may be null.
     */
    public static interface ConfirmCallback {
        public void onResult();
    }

    /**
     * Currency cost for the current slider position: price times count, so price 30 at progress 2
     * gives 90.
     */
    int totalPrice = 0;
    /**
     * True only when params list exactly one extra resource; it switches the price row and icon to
     * that resource.
     */
    boolean singleResource = false;

    /**
     * Extra-resource entries from params under "resources"; each is a map with at least "name"
     * and, for the first entry, "count".
     */
    private ArrayList<Object> resources = null;
    private HashMap<String, Object> params = null;

    /**
     * Taken from the first entry in resources; null when params carry no resources, which hides
     * the second price logic.
     */
    String resourceName = null;
    int resourceCount = 0;
    /**
     * Amount of each extra resource needed: count times resourceCount, for example 3 × 10 = 30.
     */
    int secondPrice = 0;

    private float density = c.h().b().getResources().getDisplayMetrics().density;

    Dialog dialog = null;
    private ResourceManager resourceManager = ServiceLocator.getUserProfile().getResourceManager();

    /**
     * Static so that only one dialog can be pending or open across all instances; set before
     * posting and cleared on dismiss.
     */
    private static volatile boolean showing = false;

    /**
     * Blocks a second confirmation while one is open; every confirmation callback and the direct
     * path clear it.
     */
    private boolean purchaseInProgress = false;

    /**
     * Format string with one number slot, used for the main price text.
     */
    private String buyForTextFormat;

    /**
     * A quantity of zero or less leaves the slider maximum as the layout sets it; a positive limit
     * picks the starting position from the user's energy.
     */
    public BuySliderDialog(final String resource, final int price, int limit, int quantity, int currencyTitle, final ConfirmCallback callback, final ConfirmCallback extraCallback, HashMap<String, Object> params) {
        dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.slider_window);
        // Clearing here lets the next show call open a new dialog after this one closes.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                showing = false;
            }
        });

        // A positive max count caps how many can still be bought; at or above the cap the dialog
        // is never shown and the limit alert appears instead.
        final int maxCount = resourceManager.getMaxCount(resource);
        final long curCount = resourceManager.getResourceCount(resource);
        final String limitText = IslandGameController.getLocalizedString(resourceManager.getMaxCountAlert(resource));
        if (maxCount > 0){
            if (curCount >= maxCount) {
                WindowUtils.showMaxCountLimit(limitText);
                showing = false;
                return;
            } else {
                // The remaining room replaces the caller's quantity: max 10 with 7 held gives
                // quantity 3 and a slider range of 0 to 2.
                quantity = maxCount - (int)curCount;
            }
        }

        // currency codes: 1 - dollars, 2 - piastres, 103 - clan points
        final int currency;
        // Any other code falls back to currency 2.
        if (currencyTitle == 1 || currencyTitle == 2 ||
                currencyTitle == 103)
            currency = currencyTitle;
        else
            currency = 2;

        final ImageView moneyPic = (ImageView) dialog.findViewById(R.id.money_pic);
        final ImageView moneyPic2 = (ImageView) dialog.findViewById(R.id.money_pic_2);
        final TextView priceText = (TextView) dialog.findViewById(R.id.price);
        final TextView price2Text = (TextView) dialog.findViewById(R.id.price_2);

        this.params = params;
        if (this.params != null){
            resources = (ArrayList<Object>) this.params.get("resources");
        }
        // Only the first extra resource sets resourceName and resourceCount, which drive
        // secondPrice.
        if (hasResources()) {
            HashMap<String, Object> firstResConfig = (HashMap<String, Object>) resources.get(0);
            resourceName = (String) firstResConfig.get("name");
            resourceCount = CommonUtils.toInt(firstResConfig.get("count"));
        }
        // A single extra resource with a positive price shows a second price row, and
        // resizeButtons widens the button area to fit it.
        if (resources != null && resources.size() == 1) {
            singleResource = true;
            if (price > 0) {
                moneyPic2.setVisibility(View.VISIBLE);
                price2Text.setVisibility(View.VISIBLE);
                resizeButtons(currency);
            }
        } else {
            moneyPic2.setVisibility(View.GONE);
            price2Text.setVisibility(View.GONE);
        }

        // The icon defaults to the currency-2 image; with one extra resource and no price, that
        // resource's own small icon is shown instead.
        String iconPath = "piastrSmall.png";

        if (singleResource && price <= 0){
            iconPath = resourceName + "_small.png";
        } else if (currency == 1) {
            iconPath = "dollarsSmall.png";
        } else if (currency == 103){
            iconPath = "clan_points_small.png";
        }

        try {
            Bitmap b = ServiceLocator.getAssetLoader().loadBitmap(iconPath);
            if (b != null) {
                moneyPic.setImageBitmap(b);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With a positive price the second row shows the extra resource's icon beside the currency
        // icon.
        if (singleResource && price > 0) {
            try {
                Bitmap b = ServiceLocator.getAssetLoader().loadBitmap(resourceName + "_small.png");
                moneyPic2.setImageBitmap(b);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        final TextView name = (TextView) dialog.findViewById(R.id.name);
        final TextView descriptionText = (TextView) dialog.findViewById(R.id.desciption);
        ImageView icon = (ImageView) dialog.findViewById(R.id.icon_res);
        final SeekBar slider = (SeekBar) dialog.findViewById(R.id.slider);
        final TextView countText = (TextView) dialog.findViewById(R.id.count);
        RelativeLayout mainLayout = (RelativeLayout) dialog.findViewById(R.id.main_layout);
        mainLayout.getBackground().setAlpha(128);


        final Button incButton = (Button) dialog.findViewById(R.id.inc_1);
        final Button decButton = (Button) dialog.findViewById(R.id.dec_1);

        // Description key defaults to the short description; "roll" subtypes, except those
        // containing roll_energy, use the full description key.
        String defDesc = "res_" + resource + "_shortdesc";
        String description = IslandGameController.getLocalizedString(defDesc);
        if (resourceManager.getSubtype(resource).equals("roll") && !resource.contains("roll_energy")){
            defDesc = "resource_" + resource + "_description";
            description = IslandGameController.getLocalizedString(defDesc);
        }
        // Weapons without a weapon type get a default effect line appended as HTML; for the other
        // HTML branches, newlines become <br> first so Html.fromHtml keeps the line breaks.
        if (resourceManager.isPvpWeapon(resource) && !resourceManager.hasWeaponType(resource)){
            descriptionText.setText(Html.fromHtml(description + "<br>" + IslandGameController.getLocalizedStringById(R.string.default_weapon_effect_text)));
        } else if (resourceManager.hasWeaponType(resource)){
            description = description.replaceAll("\n", "<br>");
            // A result equal to the key itself is taken as no text and shown as an empty string.
            descriptionText.setText(Html.fromHtml(description.equals(defDesc) ? "" : description));
        } else if (resourceManager.hasHtmlDesc(resource)){
            description = description.replaceAll("\n", "<br>");
            descriptionText.setText(Html.fromHtml(description));
        } else {
            descriptionText.setText(description.equals(defDesc) ? "" : description);
        }
        String iconFileName = resourceManager.getLargeIconPath(resource);
        String resLoc = String.format("icons/%s", iconFileName);
        String resourceLocKey = resourceManager.getResourceKey(resource);
        name.setText(IslandGameController.getLocalizedString(resourceLocKey));

        // The slider is zero-based while counts start at one, so quantity 5 gives a maximum of 4
        // and counts 1 to 5.
        if (quantity > 0) {
            slider.setMax(quantity - 1);
        }
        countText.setText(String.valueOf(slider.getProgress() + 1) + " " + IslandGameController.getLocalizedStringById(R.string.soc_pcsText));
        buyForTextFormat = c.h().b().getResources().getString(R.string.buy_for_text);
        // The initial texts repeat the listener's arithmetic so that the views are right before
        // the first slider change.
        totalPrice = price * (slider.getProgress() + 1);
        // With one extra resource and no price, the main price shows the resource amount (count
        // times resourceCount) rather than a currency total.
        if (singleResource && price <= 0) {
            priceText.setText(String.format(buyForTextFormat, (slider.getProgress() + 1) * resourceCount));
        } else {
            priceText.setText(String.format(buyForTextFormat, totalPrice));
        }

        // secondPrice is updated whenever resourceName is known, even when the second row stays
        // hidden, because checkResources and consumeResources read it.
        if (resourceName != null) {
            secondPrice = (slider.getProgress() + 1) * resourceCount;

            if (price > 0) {
                price2Text.setText(" " + IslandGameController.getLocalizedStringById(R.string.second_buy_slider_window) + " " + secondPrice);
            }
        }

        try {
            Bitmap b = ServiceLocator.getAssetLoader().loadBitmap(resLoc);
            icon.setImageBitmap(b);
        } catch (Exception ex) {
            Log.e("sliderWindow", "icon lost");
        }

        // Every progress change, whether from dragging, the +/- buttons or the code below,
        // recomputes both prices and the count text.
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                totalPrice = price * (i + 1);
                if (singleResource && price <= 0) {
                    priceText.setText(String.format(buyForTextFormat, (slider.getProgress() + 1) * resourceCount));
                } else {
                    priceText.setText(String.format(buyForTextFormat, totalPrice));
                }
                countText.setText(String.valueOf(i + 1) + " " + IslandGameController.getLocalizedStringById(R.string.soc_pcsText));

                if (resourceName != null) {
                    secondPrice = (slider.getProgress() + 1) * resourceCount;

                    if (price > 0) {

                        price2Text.setText(" " + IslandGameController.getLocalizedStringById(R.string.second_buy_slider_window) + " " + secondPrice);
                    }
                }

                // The + button is disabled at the maximum and the − button at zero; this
                // listener's test runs first, so a maximum of 0 leaves only − enabled.
                if (slider.getMax() <= i){
                    incButton.setEnabled(false);
                    decButton.setEnabled(true);
                } else if (i == 0){
                    incButton.setEnabled(true);
                    decButton.setEnabled(false);
                } else {
                    incButton.setEnabled(true);
                    decButton.setEnabled(true);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The starting position is capped by energy: energy 50, limit 3 and price 20 gives 50 <
        // 60, so progress is 50 / 20 − 1 = 1, a count of 2.
        if (limit > 0) {
            long e = (int)ServiceLocator.getUserProfile().getEnergy();
            if (e < limit*price){
                slider.setProgress((int)e / price - 1);
            } else {
                // With enough energy, the start is limit − 1 but no more than the slider maximum.
                slider.setProgress(Math.min(slider.getMax(), limit - 1));
            }
        }

        // Unlike the listener, here − stays disabled at the maximum when progress is 0, so a
        // single-item slider has both buttons off.
        int progress = slider.getProgress();
        if (slider.getMax() <= progress){
            incButton.setEnabled(false);
            decButton.setEnabled(progress > 0 ? true : false);
        } else if (progress == 0){
            incButton.setEnabled(true);
            decButton.setEnabled(false);
        } else {
            incButton.setEnabled(true);
            decButton.setEnabled(true);
        }

        // The +/- buttons only move the slider; SeekBar clamps the value to its range, and the
        // change listener does the rest.
        incButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoundManager.playEffect(R.raw.mouse_click);
                int progress = slider.getProgress() + 1;
                slider.setProgress(progress);
            }
        });

        decButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoundManager.playEffect(R.raw.mouse_click);
                int progress = slider.getProgress() - 1;
                slider.setProgress(progress);
            }
        });

        final int currencyType = currency;
        final Button buyButton = (Button) dialog.findViewById(R.id.buy_res);
        // The count passed on is progress + 1, matching the count used for totalPrice and
        // secondPrice.
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoundManager.playEffect(R.raw.mouse_click);
                buyResource(resource, slider.getProgress() + 1, currencyType, callback, extraCallback);
            }
        });

        Button closeButton = (Button) dialog.findViewById(R.id.button_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoundManager.playEffect(R.raw.mouse_click);
                dialog.dismiss();
            }
        });

        // The dialog is shown only after every view and listener is set.
        dialog.show();

    }

    /**
     * Ignored while another dialog is pending or open; showing is set before the post so repeated
     * calls in a row cannot queue two dialogs.
     */
    public static void show(final String resource, final int price){
        if (!showing){
            showing = true;
            c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    // Defaults: limit 1, no quantity cap (−1), currency 2, no callbacks or extra
                    // resources.
                    new BuySliderDialog(resource, price, 1, -1, 2, null, null, null);
                }
            });
        }
    }

    public static void showWithCallback(final String resource, final int price, final ConfirmCallback callback){
        if (!showing){
            showing = true;
            c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    new BuySliderDialog(resource, price, 1, -1, 2, callback, null, null);
                }
            });
        }
    }

    /**
     * Like show but with the caller's limit and quantity; still currency 2 with no callbacks.
     */
    public static void showWithLimits(final String resource, final int price, final int limit, final int quantity){
        if (!showing){
            showing = true;
            c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    new BuySliderDialog(resource, price, limit, quantity, 2, null, null, null);
                }
            });
        }
    }

    /**
     * The currency may be 1, 2 or 103; any other value is turned into 2 by the constructor.
     */
    public static void showWithOptions(final String resource, final int price,
                                       final int limit, final int quantity, final int currency,
                                       final ConfirmCallback callback){
        if (!showing){
            showing = true;
            c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    new BuySliderDialog(resource, price, limit, quantity, currency, callback, null, null);
                }
            });
        }
    }

    /**
     * Only this entry point passes params, so only it can set extra resources, extraCallback and
     * the params-based alert texts.
     */
    public static void showWithParams(final String resource, final int price, final int limit,
                                      final int quantity, final int currency,
                                      final ConfirmCallback callback, final ConfirmCallback extraCallback,
                                      final HashMap<String, Object> params){
        if (!showing){
            showing = true;
            c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    new BuySliderDialog(resource, price, limit, quantity, currency, callback, extraCallback, params);
                }
            });
        }
    }

    /**
     * Widths are in dp scaled by screen density, with the currency-1 layout 20 dp wider: 247 × 2.0
     * gives 494 px.
     */
    private void resizeButtons(int currency) {
        final RelativeLayout buttonLayout = (RelativeLayout) dialog.findViewById(R.id.buttonLayout);
        ViewGroup.LayoutParams layoutParams = buttonLayout.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.width = CommonUtils.toInt(Float.valueOf(((currency == 1) ? 247 : 227) * density));
            buttonLayout.setLayoutParams(layoutParams);
        }

        Button buyButton = (Button) dialog.findViewById(R.id.buy_res);
        ViewGroup.LayoutParams buyButtonLayoutParams = buyButton.getLayoutParams();
        if (buyButtonLayoutParams != null) {
            buyButtonLayoutParams.width = CommonUtils.toInt(Float.valueOf(((currency == 1) ? 230 : 210) * density));
            buyButton.setLayoutParams(buyButtonLayoutParams);
        }
    }

    /**
     * True when params supplied at least one extra resource.
     */
    private boolean hasResources() {
        return resources != null && resources.size() > 0;
    }

    /**
     * Payment path for currency 1: it checks the money balance, then extra resources, then guards
     * against a second confirmation.
     */
    private void buyWithCurrencyOne(final String resource, final int count, final ConfirmCallback callback, final ConfirmCallback extraCallback) {
        // The affordability check and the later change are both given the negated total.
        if (!ServiceLocator.getUserProfile().canAfford(-totalPrice)){
            WindowUtils.showNotEnoughMoneyDialog(1);
        } else {
            // Checked before any confirmation so that missing extra resources stop the purchase
            // with their own warning.
            if (!checkResources()) {
                return;
            }

            if (purchaseInProgress) {
                return;
            }

            purchaseInProgress = true;

            Activity activity = c.h().b();
            String dialogTitle = activity.getString(R.string.resourcesBuyingTitle);
            String buttonOk = activity.getString(R.string.buttonOkText);
            String buttonNo = activity.getString(R.string.buttonCancelText);
            String localizedResourceName = IslandGameController.getLocalizedString(ServiceLocator.getUserProfile().getResourceManager().getResourceKey(resource));

            // With extra resources and a positive price, the params alert key shows both costs;
            // with no price only secondPrice is shown; without extra resources totalPrice fills
            // the last slot.
            String dialogText = hasResources() && resourceCount > 0 ?
                    (totalPrice > 0 ?
                            String.format(IslandGameController.getLocalizedString(String.valueOf(params.get("specialBuyAlertMoney1"))), localizedResourceName, count, totalPrice, secondPrice) :
                            String.format(activity.getString(R.string.resourcesBuyingText2), localizedResourceName, count, secondPrice)) :
                    String.format(activity.getString(R.string.resourcesBuyingText2), localizedResourceName, count, totalPrice);

            // OK spends money, consumes extra resources, adds the resource, notifies listeners,
            // clears the guard and dismisses before running callbacks; the other two callbacks
            // only clear the guard.
            MessageDialog.show(dialogTitle, dialogText, buttonOk, new MessageDialog.Callback() {
                @Override
                public void onResult() {
                    SoundManager.playEffect(R.raw.click_to_collect_profit);
                    ServiceLocator.getUserProfile().changeMoney(-totalPrice);
                    consumeResources();
                    if (ServiceLocator.getUserProfile().getResourceManager().isWeapon(resource))
                        EventLogger.getInstance().logEvent("event_boss_weapon_bought_money1", "type", resource, "count", count, "cost", totalPrice);
                    ServiceLocator.getUserProfile().getResourceManager().addResource(resource, count);
                    EventBus.getInstance().notifyListeners("NotifyUpdateWindows", null, null);
                    purchaseInProgress = false;
                    dialog.dismiss();

                    if (callback != null)
                        callback.onResult();

                    if (extraCallback != null)
                        extraCallback.onResult();
                }
            }, buttonNo, new MessageDialog.Callback() {
                @Override
                public void onResult() {
                    purchaseInProgress = false;
                }
            }, new MessageDialog.Callback() {
                @Override
                public void onResult() {
                    purchaseInProgress = false;
                }
            });
        }
    }

    /**
     * Payment path for currency 2; the spending happens in purchaseResource, which repeats the
     * affordability check at confirm time.
     */
    private void buyWithCurrencyTwo(final String resource, final int count, final ConfirmCallback callback, final ConfirmCallback extraCallback) {
        if (!ServiceLocator.getUserProfile().canAffordCurrency(-totalPrice)){
            WindowUtils.showNotEnoughMoneyDialog(1);
        } else {
            if (!checkResources()){
                return;
            }

            if (purchaseInProgress) {
                return;
            }

            purchaseInProgress = true;

            Activity activity = c.h().b();
            String dialogTitle = activity.getString(R.string.resourcesBuyingTitle);
            String buttonOk = activity.getString(R.string.buttonOkText);
            String buttonNo = activity.getString(R.string.buttonCancelText);
            String localizedResourceName = IslandGameController.getLocalizedString(ServiceLocator.getUserProfile().getResourceManager().getResourceKey(resource));
            String dialogText;

            // With extra resources the alert text comes from a params key chosen by whether there
            // is a currency cost; otherwise a fixed format fills in totalPrice.
            if (hasResources() && resourceCount > 0) {
                if (totalPrice > 0)
                    dialogText = String.format(IslandGameController.getLocalizedString(String.valueOf(params.get("specialBuyAlertMoney2"))), localizedResourceName, count, totalPrice, secondPrice);
                else
                    dialogText = String.format(IslandGameController.getLocalizedString(String.valueOf(params.get("specialBuyAlertHonorOnly"))), localizedResourceName, count, secondPrice);
            } else
                dialogText = String.format(activity.getString(R.string.resourcesBuyingText), localizedResourceName, count, totalPrice);

            // When the text is null or the literal "null", no confirmation appears and the
            // purchase runs at once.
            if (dialogText != null && !dialogText.equals("null")) {
                MessageDialog.show(dialogTitle, dialogText, buttonOk, new MessageDialog.Callback() {
                    @Override
                    public void onResult() {
                        if (purchaseResource(resource, count)) {
                            if (callback != null)
                                callback.onResult();

                            if (extraCallback != null)
                                extraCallback.onResult();
                        }
                    }
                }, buttonNo, new MessageDialog.Callback() {
                    @Override
                    public void onResult() {
                        purchaseInProgress = false;
                    }
                }, new MessageDialog.Callback() {
                    @Override
                    public void onResult() {
                        purchaseInProgress = false;
                    }
                });
            } else {
                // The guard is cleared before the direct purchase because no confirmation callback
                // will clear it.
                purchaseInProgress = false;

                if (purchaseResource(resource, count)) {
                    if (callback != null)
                        callback.onResult();

                    if (extraCallback != null)
                        extraCallback.onResult();
                }
            }
        }
    }

    /**
     * Returns true only when the currency was spent and the resource added; callers run callbacks
     * only then.
     */
    private boolean purchaseResource(String resource, int count) {
        SoundManager.playEffect(R.raw.click_to_collect_profit);

        boolean purchased = false;

        // A second check, since the balance may have changed while the confirmation was open.
        if (!ServiceLocator.getUserProfile().canAffordCurrency(-totalPrice)) {
            WindowUtils.showNotEnoughMoneyDialog(1);
        } else {
            // Order matters: currency is spent and extra resources removed before the bought
            // resource is added and windows are told to refresh.
            ServiceLocator.getUserProfile().spendCurrency(-totalPrice);
            consumeResources();
            EventLogger.getInstance().logEvent("egi",
                    "type", "resource",
                    "cost", totalPrice,
                    "itemId", resource);
            if (ServiceLocator.getUserProfile().getResourceManager().isWeapon(resource))
                EventLogger.getInstance().logEvent("event_boss_weapon_bought_money2", "type", resource, "count", count, "cost", totalPrice);
            ServiceLocator.getUserProfile().getResourceManager().addResource(resource, count);

            EventBus.getInstance().notifyListeners("NotifyUpdateWindows", null, null);
            purchaseInProgress = false;
            dialog.dismiss();

            purchased = true;
        }

        return purchased;
    }

    /**
     * Runs checkResources again, so nothing is removed unless every extra resource still covers
     * secondPrice.
     */
    private void consumeResources() {
        if (resources != null && checkResources()){
            for (Object resElem: resources){
                HashMap<String, Object> resConfig = (HashMap<String, Object>) resElem;
                String resName = (String) resConfig.get("name");

                // Each listed resource loses the same secondPrice, which is computed from the
                // first entry's count.
                resourceManager.removeResource(resName, (long) secondPrice);
            }
        }
    }

    /**
     * Stops at the first resource holding less than secondPrice, shows that entry's own localized
     * warning and returns false; no resources passes.
     */
    private boolean checkResources() {
        if (resources != null) {
            for (Object resElem : resources) {
                HashMap<String, Object> resConfig = (HashMap<String, Object>) resElem;
                String resName = (String) resConfig.get("name");
                // String.valueOf turns a missing key into "null", which is then looked up as a
                // localization key.
                String notEnoughText = String.valueOf(resConfig.get("specialNotEnoughResText"));

                if (!resourceManager.hasResourceCount(resName, secondPrice)) {
                    MessageDialog.show(IslandGameController.getLocalizedStringById(R.string.warningTitleText), IslandGameController.getLocalizedString(notEnoughText), IslandGameController.getLocalizedStringById(R.string.buttonOkText), null);
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Only currencies 1 and 2 have a purchase path; for any other value Buy does nothing.
     */
    private void buyResource(String resource, int count, int currency, final ConfirmCallback callback, final ConfirmCallback extraCallback){
        if (currency == 1) {
            buyWithCurrencyOne(resource, count, callback, extraCallback);
        } else if (currency == 2) {
            buyWithCurrencyTwo(resource, count, callback, extraCallback);
        }
    }
}
