/*
 * Shows a modal info dialog for one weapon: its title, owned count or an infinity mark,
 * description, damage or effect text, cooldown and price. It also shows icon images chosen by
 * which currency the weapon is priced in. The static show blocks a second open dialog and posts
 * construction through c.h().f(). The constructor fills the views, wires the close, buy and use
 * buttons, and shows the dialog. Buying goes through BuySliderDialog, whose confirm triggers
 * refresh to redraw the count and button rows, and dismissal resets the shared open flag so show
 * works again.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.IslandUtils;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.WeaponStats;
import com.garsanex.android.island.services.ServiceLocator;

import org.cocos2d.c.d;
import org.cocos2d.h.c;

public class WeaponInfoDialog {

    /**
     * Called after a use click has consumed one unit of the weapon, just before the dialog closes.
     */
    public interface OnUseListener {
        public void onUse();
    }
    private Dialog dialog;
    /**
     * The most recently built dialog, assigned inside the runnable that show posts; the static
     * dismiss acts on it.
     */
    private static WeaponInfoDialog instance;
    private WeaponStats weaponItem;
    private ResourceManager gameState;
    /**
     * True from show until the dialog is dismissed, so repeated show calls in between are ignored,
     * including while construction is still pending in the posted runnable.
     */
    private static boolean sDialogOpen = false;

    private RelativeLayout button1Layout;
    private RelativeLayout button2Layout;
    private TextView countView;

    /**
     * Runs from the runnable that show posts and does all view setup, so the weapon_info_view
     * layout must contain every id looked up here. callback is handed unchanged to BuySliderDialog
     * when buy is pressed.
     */
    public WeaponInfoDialog(final WeaponStats weaponItem, final OnUseListener onUseListener, final BuySliderDialog.ConfirmCallback callback) {
        gameState = ServiceLocator.getUserProfile().getResourceManager();
        dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.weapon_info_view);
        ((Button) dialog.findViewById(R.id.closeButton)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                close();
            }
        });
        this.weaponItem = weaponItem;

        TextView titleView = (TextView) dialog.findViewById(R.id.titleView);
        ImageView avatarView = (ImageView) dialog.findViewById(R.id.avatarView);
        ImageView avatarViewBg = (ImageView) dialog.findViewById(R.id.avatarBgView);
        ImageView avatarViewBg2 = (ImageView) dialog.findViewById(R.id.avatarBgGlass);
        ImageView countBg = (ImageView) dialog.findViewById(R.id.countBgView1);
        countView = (TextView) dialog.findViewById(R.id.countView1);


        titleView.setText(gameState.getWeaponTitle(weaponItem.getId()));
        countView.setText(String.valueOf(gameState.getWeaponCount(weaponItem.getId())));

        // The count and the infinity mark are exclusive: for an infinite weapon the number is
        // hidden and the infinity image is shown in its place.
        if (ServiceLocator.getUserProfile().getResourceManager().isInfiniteId(String.valueOf(weaponItem.getId()))) {
            countView.setVisibility(View.INVISIBLE);
            ImageView infinity = (ImageView)dialog.findViewById(R.id.infinity);
            infinity.setVisibility(View.VISIBLE);
        }

        TextView descView = (TextView) dialog.findViewById(R.id.descViewTop);
        String descText = gameState.getWeaponDescription(weaponItem.getId());
        // Html.fromHtml would collapse raw newlines, so each one is turned into a <br> tag before
        // the text is parsed.
        descText = descText.replaceAll("\n", "<br>");

        // A PvP weapon without a type id gets the default effect line appended on a new line.
        if (ServiceLocator.getUserProfile().getResourceManager().isPvpWeaponId(weaponItem.getId())) {
            if (!ServiceLocator.getUserProfile().getResourceManager().hasWeaponTypeId(weaponItem.getId())) {
                descText += "<br>";
                descText += IslandGameController.getStringById(R.string.default_weapon_effect_text);
            }
        }

        // An empty description hides the view entirely instead of leaving a blank gap.
        if (descText.equals("")) {
            descView.setVisibility(View.GONE);
        } else {
            descView.setText(Html.fromHtml(descText));
        }

        TextView damageView = (TextView) dialog.findViewById(R.id.damageTextView);
        String damageText = "";

        // The first matching case wins. A special damage key gives "label: <b>value </b>".
        // Otherwise a PvP weapon with a type id shows its effect text. Otherwise the generic
        // damage format string is filled with the damage text id.
        if (gameState.getWeaponSpecialDamage(weaponItem.getId()) != null) {
            damageText = IslandGameController.getStringByKey(gameState.getWeaponSpecialDamage(weaponItem.getId())) +
                                ": <b>" + gameState.getWeaponDamageTextId(weaponItem.getId()) + " </b>";
        } else if (ServiceLocator.getUserProfile().getResourceManager().isPvpWeaponId(weaponItem.getId())
                && ServiceLocator.getUserProfile().getResourceManager().hasWeaponTypeId(weaponItem.getId())) {
            damageText = WindowUtils.getEffectTextById(weaponItem.getId());
            damageText = damageText.replaceAll("\n", "<br>");
        } else {
            damageText = String.format(IslandGameController.getStringById(R.string.damage_count_text_string), ServiceLocator.getUserProfile().getResourceManager().getWeaponDamageTextId(weaponItem.getId()));
        }
        if (damageText.equals("")) {
            damageView.setVisibility(View.GONE);
        } else {
            damageView.setText(Html.fromHtml(damageText));
        }

        TextView descViewBottom = (TextView) dialog.findViewById(R.id.descViewBottom);
        // The cooldown is converted to int and formatted as a duration; when that gives an empty
        // string, the no-text label is shown instead.
        String timeText = IslandUtils.formatDuration(CommonUtils.toInt(weaponItem.getCooldown()));
        if (timeText.equals(""))
            timeText = IslandGameController.getStringById(R.string.buttonNoText);

        // descText is reused here and now starts with the cooldown line, so the earlier
        // description no longer affects the bottom view.
        descText = IslandGameController.getStringById(R.string.cooldawn_text) + ": <b>" + timeText + "</b>";

        // Infinite weapons show no price line. Otherwise the primary price is shown when above
        // zero and there is no secondary price above zero, else the secondary price is shown even
        // if it is zero.
        if (!ServiceLocator.getUserProfile().getResourceManager().isInfiniteId(String.valueOf(weaponItem.getId()))) {
            descText += "<br>";
            int moneyFirstId = GameConfig.getPrimaryPriceById(weaponItem.getId());
            int moneySecondId = GameConfig.getSecondaryPriceById(weaponItem.getId());
            // Example: primary 30 and secondary 0 use the first format with <b>30</b>; primary 30
            // and secondary 5 use the second format with <b>5</b>.
            if (moneyFirstId > 0 && moneySecondId <= 0)
                descText += String.format(IslandGameController.getStringById(R.string.priceMoney1TextFormatStr), "<b>" + String.valueOf(moneyFirstId) + "</b>");
            else
                descText += String.format(IslandGameController.getStringById(R.string.priceMoney2TextFormatStr), "<b>" + String.valueOf(moneySecondId) + "</b>");
        }
        if (descText.equals("")) {
            descViewBottom.setVisibility(View.GONE);
        } else {
            descViewBottom.setText(Html.fromHtml(descText));
        }

        // This is the same currency choice as the price line and buy: any secondary price above
        // zero selects the money2 background images, otherwise money1.
        String moneyId = "money1";
        if (GameConfig.getSecondaryPriceById(weaponItem.getId()) > 0)
            moneyId = "money2";
        // Load failures are printed and skipped so the dialog still opens; each image is set only
        // when its bitmap was loaded.
        try {
            Bitmap bitmap = null;
            String resourcePath = ServiceLocator.getUserProfile().getResourceManager().getWeaponIconPath(weaponItem.getId());
            bitmap = ServiceLocator.getAssetLoader().loadBitmap(resourcePath);
            Bitmap bgBitmap = ServiceLocator.getAssetLoader().loadBitmap("icons/boss/boss_weapon_bg_" + moneyId + ".png");
            Bitmap glassBitmap = ServiceLocator.getAssetLoader().loadBitmap("icons/boss/boss_weapon_bg_glass.png");
            Bitmap countBgBitmap = ServiceLocator.getAssetLoader().loadBitmap("icons/boss/boss_weapon_bg_count_" + moneyId + ".png");

            if (bitmap != null) {
                avatarView.setImageBitmap(bitmap);
            }
            if (bgBitmap != null) {
                avatarViewBg.setImageBitmap(bgBitmap);
            }
            if (glassBitmap != null) {
                avatarViewBg2.setImageBitmap(glassBitmap);
            }
            if (countBg != null) {
                countBg.setImageBitmap(countBgBitmap);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Buy plays the click sound and opens the purchase slider. This dialog stays open and is
        // refreshed when the purchase is confirmed.
        Button buyButton = (Button) dialog.findViewById(R.id.buttonBuy);
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoundManager.playEffect(R.raw.mouse_click);
                buy(callback);
            }
        });

        // refresh reapplies the row rules set here after a purchase: button1Layout hides for
        // infinite weapons, and button2Layout hides when the owned count is zero or less.
        button1Layout = (RelativeLayout) dialog.findViewById(R.id.button1_layout);
        if (ServiceLocator.getUserProfile().getResourceManager().isInfiniteId(weaponItem.getId())) {
            button1Layout.setVisibility(View.GONE);
        }
        Button useButton = (Button) dialog.findViewById(R.id.buttonUse);
        useButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // One unit is consumed first. The listener runs and the dialog closes only if
                // consumeWeapon returns true and a listener was supplied; otherwise the dialog
                // stays open.
                if (gameState.consumeWeapon(weaponItem.getId(), 1)) {

                    if (onUseListener != null) {
                        onUseListener.onUse();
                        close();
                    }

                }
            }
        });

        button2Layout = (RelativeLayout) dialog.findViewById(R.id.button2Layout);
        if (ServiceLocator.getUserProfile().getResourceManager().getWeaponCount(weaponItem.getId()) <= 0) {
            button2Layout.setVisibility(View.GONE);
        }

        // Every dismissal, whether from close or the static dismiss, ends in onDialogDismissed,
        // which clears the open flag.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                onDialogDismissed();
            }
        });
        dialog.show();
    }

    /**
     * Dismisses the most recently built dialog, if there is one; before the first dialog is
     * constructed it does nothing.
     */
    public static void dismiss() {
        if (instance != null) {
            instance.dialog.dismiss();
        }
    }

    /**
     * The open flag is set synchronously, before the posted construction runs, so a second call in
     * the meantime cannot create a second dialog. onDialogDismissed makes the matching a(true) and
     * s() calls.
     */
    public static void show(final WeaponStats weaponItem, final OnUseListener onUseListener, final BuySliderDialog.ConfirmCallback callback) {
        if (!sDialogOpen) {
            sDialogOpen = true;
            d.b().a(false);
            c.h().r();
            c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    instance = new WeaponInfoDialog(weaponItem, onUseListener, callback);
                }
            });
        }
    }

    /**
     * Picks the currency, price and slider limit for BuySliderDialog. Example: secondary price 0
     * and primary 30 give craftItemId 30, currencyId 1 and maxCount from
     * getMaxCountByPrimaryPrice(30). With neither price above zero, the defaults 0, 2 and 100 are
     * passed.
     */
    private void buy(BuySliderDialog.ConfirmCallback callback) {
        int moneyFirstId = GameConfig.getPrimaryPriceById(weaponItem.getId());
        int moneySecondId = GameConfig.getSecondaryPriceById(weaponItem.getId());

        int craftItemId = 0;
        int defCount = 1;
        int maxCount = 100;
        int currencyId = 2;

        // the second currency takes precedence when the weapon has a price in it
        if (moneySecondId > 0) {
            craftItemId = moneySecondId;
            currencyId = 2;
            maxCount = gameState.getWeaponCountById(craftItemId);
        } else if (moneyFirstId > 0) {
            craftItemId = moneyFirstId;
            currencyId = 1;
            maxCount = gameState.getMaxCountByPrimaryPrice(craftItemId);
        }

        // The second callback refreshes this dialog on confirm, and the caller's callback is
        // passed through alongside it.
        BuySliderDialog.showWithIdParams(weaponItem.getId(), craftItemId, defCount, maxCount, currencyId, callback, new BuySliderDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                refresh();
            }
        }, null);
    }

    /**
     * Only the click sound and the dismissal happen here; the cleanup happens in
     * onDialogDismissed.
     */
    private void close() {
        SoundManager.playEffect(R.raw.mouse_click);
        dialog.dismiss();
    }

    /**
     * a(true) runs on every dismissal, but s() and the flag reset run only while the flag is still
     * set.
     */
    private void onDialogDismissed()
    {
        d.b().a(true);
        if (sDialogOpen)
        {
            sDialogOpen = false;
            c.h().s();
        }
    }

    /**
     * Posted the same way show posts construction. It re-reads the count and reapplies both row
     * rules, so rows can reappear as well as hide.
     */
    private void refresh() {
        c.h().f().post(new Runnable() {
            @Override
            public void run() {
                countView.setText(String.valueOf(gameState.getWeaponCount(weaponItem.getId())));
                if (ServiceLocator.getUserProfile().getResourceManager().getWeaponCount(weaponItem.getId()) <= 0) {
                    button2Layout.setVisibility(View.GONE);
                } else {
                    button2Layout.setVisibility(View.VISIBLE);
                }
                if (ServiceLocator.getUserProfile().getResourceManager().isInfiniteId(weaponItem.getId())) {
                    button1Layout.setVisibility(View.GONE);
                } else {
                    button1Layout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

}
