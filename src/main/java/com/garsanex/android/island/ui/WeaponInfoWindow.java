/*
 * Shows a weapon's details popup with its name, its stock count or an infinity mark, and its
 * description, damage, cooldown and price, plus a buy button and a use button. show() sets the
 * static showed guard, stops touch dispatch and pauses the director, then posts construction to
 * the GL view. It keeps the result in instance so closeWindowInstance can dismiss it.
 * createLandScapeDialog builds every text from the ResourceManager and StaticInfo and hides the
 * blocks that do not apply. Buying opens SliderWindow, whose callback runs updateView to refresh
 * the count and button blocks; dismissal clears the guard and calls discard().
 */
package com.garsanex.android.island.ui;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.Helpers;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.Weapon;
import com.garsanex.android.island.services.ServiceLocator;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;

public class WeaponInfoWindow extends WindowDialog {
    /**
     * Callback for the use button; it is run only when one unit of the weapon can be applied.
     */
    public interface OnClickListener
    {
        public void onClick();
    }

    private Params mParams;
    /**
     * Static guard so only one weapon window opens at a time; cleared on dismissal or on failed
     * init.
     */
    private static boolean showed = false;
    private Weapon mWeapon;
    private TextView countText;
    private RelativeLayout button1layout;
    private RelativeLayout button2layout;

    /**
     * Taken once from the current profile when the window is constructed, and reused for names,
     * counts and purchase limits below.
     */
    private ResourceManager mManager = ServiceLocator.getProfileState().getResourceManager();

    /**
     * Last window built by show(); it stays null until the posted constructor has run.
     */
    private static WeaponInfoWindow instance;

    /**
     * Dismisses the last created window's dialog, which runs its dismiss listener and so clears
     * the guard.
     */
    public static void closeWindowInstance()
    {
        if(instance != null){
            instance.dialog().dismiss();
        }
    }

    public static void show(final Weapon weapon, final OnClickListener listener, final SliderWindow.OnClickListener sliderListener)
    {
        if (showed)
            return;

        showed = true;

        // Input is stopped and the scene paused before the dialog exists, so the game does not
        // react while construction is still posted.
        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
        CCDirector.sharedDirector().pause();

        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                instance = new WeaponInfoWindow(weapon, listener, sliderListener);
            }
        });
    }

    @Override
    public void initDialogFail()
    {
        super.initDialogFail();
        showed = false;
    }

    @Override
    public void createLandScapeDialog() {
        dialog().setContentView(R.layout.weapon_info_view);

        Button closeButton = (Button) dialog().findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionCancel();
            }
        });

        mWeapon = mParams.weapon;

        TextView titleView = (TextView) dialog().findViewById(R.id.titleView);
        ImageView avatarView = (ImageView) dialog().findViewById(R.id.avatarView);
        ImageView avatarBgView = (ImageView) dialog().findViewById(R.id.avatarBgView);
        ImageView avatarBgGlassView = (ImageView) dialog().findViewById(R.id.avatarBgGlass);
        ImageView countBgView = (ImageView) dialog().findViewById(R.id.countBgView1);
        countText = (TextView) dialog().findViewById(R.id.countView1);

        titleView.setText(mManager.resourceName((mWeapon.id())));
        countText.setText(String.valueOf(mManager.resourceCount((mWeapon.id()))));

        // Infinite weapons hide the number and show the infinity mark instead.
        if (ServiceLocator.getProfileState().getResourceManager().isInfinite(String.valueOf(mWeapon.id())))
        {
            countText.setVisibility(View.INVISIBLE);
            View view = dialog().findViewById(R.id.infinity);
            view.setVisibility(View.VISIBLE);
        }

        TextView descTopView = (TextView) dialog().findViewById(R.id.descViewTop);
        String descTopTxt;
        String descTopText = mManager.getResourceDescription((mWeapon.id()));
        // Html.fromHtml treats plain newlines as spaces, so they are turned into <br> before
        // rendering.
        descTopText = descTopText.replaceAll("\n","<br>");
        // PvP weapons that have no weapon type entry get the default effect text appended on a new
        // line.
        if (ServiceLocator.getProfileState().getResourceManager().isPvPWeapon(mWeapon.id()) &&
                !ServiceLocator.getProfileState().getResourceManager().containsWeaponType(mWeapon.id()) )
        {
            descTopText += "<br>";
            descTopText += Game.getStringById(R.string.default_weapon_effect_text);
        }
        descTopTxt = descTopText;
        // An empty description hides its view instead of leaving a blank line.
        if (!descTopTxt.equals("")) {
            descTopView.setText(Html.fromHtml(descTopTxt));
        } else {
            descTopView.setVisibility(View.GONE);
        }

        TextView damageView = (TextView) dialog().findViewById(R.id.damageTextView);
        String damageTxt;
        // Three damage texts are possible: a special label string id followed by the bold damage
        // value; for PvP weapons with a weapon type, the multi-line values text from WindowUtils;
        // otherwise the damage format string filled with the damage.
        if (mManager.getWeaponSpecialDamageDescription((mWeapon.id())) != null) {
            damageTxt = Game.getStringById(mManager.getWeaponSpecialDamageDescription((mWeapon.id())));
            damageTxt += ": <b>"+mManager.getWeaponDamage(mWeapon.id())+" </b>";
        } else {
            String damageText;
            if ((ServiceLocator.getProfileState().getResourceManager().isPvPWeapon(mWeapon.id())) &&
                    (ServiceLocator.getProfileState().getResourceManager().containsWeaponType(mWeapon.id())))
            {
                damageText = WindowUtils.getWeaponValuesText(mWeapon.id());
                damageText = damageText.replaceAll("\n","<br>");
                damageTxt = damageText;
            } else {
                String format = Game.getStringById(R.string.damage_count_text_string);
                damageTxt = String.format(format, ServiceLocator.getProfileState().getResourceManager().getWeaponDamage(mWeapon.id()));
            }
        }
        if (!damageTxt.equals("")) {
            damageView.setText(Html.fromHtml(damageTxt));
        } else {
            damageView.setVisibility(View.GONE);
        }

        TextView descBottomView = (TextView) dialog().findViewById(R.id.descViewBottom);
        // When timeStrSecond yields an empty string for the cooldown, the buttonNoText string is
        // shown instead.
        String duration = Helpers.timeStrSecond(AndroidHelpers.getIntValue(mWeapon.coolDown())).equals("") ? Game.getStringById(R.string.buttonNoText) : Helpers.timeStrSecond(AndroidHelpers.getIntValue(mWeapon.coolDown()));
        String descBottomTxt = Game.getStringById(R.string.cooldawn_text)  + ": " + "<b>" + duration + "</b>";
        // The price line is added only for weapons that are not infinite.
        if (!ServiceLocator.getProfileState().getResourceManager().isInfinite(String.valueOf(mWeapon.id())))
        {
            descBottomTxt += "<br>";
            // For example, costs of 50 and 0 show a money1 price of 50, while costs of 50 and 5
            // show a money2 price of 5.
            int cost1 = StaticInfo.getResourceMoney1Cost(mWeapon.id());
            int cost2 = StaticInfo.getResourceMoney2Cost(mWeapon.id());
            // money1 price is shown when it is positive and there is no positive money2 price;
            // otherwise the money2 price is shown, even if it is 0.
            String priceMoneyStr = (cost1 > 0 && cost2 <= 0) ? String.format(Game.getStringById(R.string.priceMoney1TextFormatStr), "<b>" + String.valueOf(cost1) + "</b>") : String.format(Game.getStringById(R.string.priceMoney2TextFormatStr), "<b>" + String.valueOf(cost2) + "</b>");
            descBottomTxt += priceMoneyStr;

        }
        if (!descBottomTxt.equals("")) {
            descBottomView.setText(Html.fromHtml(descBottomTxt));
        } else {
            descBottomView.setVisibility(View.GONE);
        }

        // Picks the background image set: money2 artwork when the money2 cost is positive, money1
        // artwork otherwise.
        String coinType;
        int cost = StaticInfo.getResourceMoney2Cost(mWeapon.id());
        if (cost > 0)
            coinType = "money2";
        else
            coinType = "money1";

        // Any exception while loading images is printed and the remaining image steps are skipped;
        // images that come back null are not set.
        try {
            String iconPath = ServiceLocator.getProfileState().getResourceManager().resourceCondIcon(mWeapon.id());

            Bitmap icon = ServiceLocator.getContentService().getImage(iconPath);
            Bitmap iconBg = ServiceLocator.getContentService().getImage("icons/boss/boss_weapon_bg_" + coinType + ".png");
            Bitmap iconGlass = ServiceLocator.getContentService().getImage("icons/boss/boss_weapon_bg_glass.png");
            Bitmap countBg = ServiceLocator.getContentService().getImage("icons/boss/boss_weapon_bg_count_" + coinType + ".png");

            if (icon != null) avatarView.setImageBitmap(icon);
            if (iconBg  != null) avatarBgView.setImageBitmap(iconBg);
            if (iconGlass != null) avatarBgGlassView.setImageBitmap(iconGlass);
            if(countBgView != null) countBgView.setImageBitmap(countBg);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Button buttonBuy = (Button) dialog().findViewById(R.id.buttonBuy);
        // Plays the click and opens the purchase slider, passing on the caller's slider listener.
        buttonBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoundSystem.playSound(R.raw.mouse_click);
                actionBuy(mParams.sliderListener);
            }
        });

        // The buy block is hidden for infinite weapons.
        button1layout = (RelativeLayout) dialog().findViewById(R.id.button1_layout);
        if (ServiceLocator.getProfileState().getResourceManager().isInfinite(mWeapon.id()))
        {
            button1layout.setVisibility(View.GONE);
        }

        Button buttonUse = (Button) dialog().findViewById(R.id.buttonUse);
        buttonUse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing happens if one unit cannot be applied; otherwise the caller's listener
                // runs before the window closes, and with no listener the window stays open.
                boolean canUse = mManager.canApplyResource((mWeapon.id()), 1);
                if (!canUse)
                {
                    return;
                }
                if(mParams.listener != null){
                    mParams.listener.onClick();
                    actionCancel();
                }
            }
        });

        // The use block is hidden while the stock is zero or below.
        button2layout = (RelativeLayout) dialog().findViewById(R.id.button2Layout);
        if (ServiceLocator.getProfileState().getResourceManager().resourceCount(mWeapon.id()) <= 0)
        {
            button2layout.setVisibility(View.GONE);
        }

        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                 onDialogDismiss();
            }
        });

        // appear() is called only once the dialog is actually on screen.
        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface)
            {
                appear();
            }
        });

        dialog().show();
    }

    public WeaponInfoWindow(Weapon weapon, OnClickListener listener, SliderWindow.OnClickListener sliderListener)
    {
        // createLandScapeDialog reads the weapon and both listeners from mParams, so it is set
        // before createDialog().
        mParams = new Params(weapon, listener, sliderListener);
        createDialog();
    }

    /**
     * Chooses the currency and buy limit for SliderWindow: a positive money2 cost wins, then a
     * positive money1 cost, and a weapon with neither is offered at cost 0 with a limit of 100.
     */
    private void actionBuy(SliderWindow.OnClickListener listener)
    {
        int costMoney1 = StaticInfo.getResourceMoney1Cost(mWeapon.id());
        int costMoney2 = StaticInfo.getResourceMoney2Cost(mWeapon.id());
        int costFinal;
        int maxBuyAbleCount;
        int moneyType = 2;

        // For example, costMoney2 0 and costMoney1 30 give a cost of 30, money type 1 and a limit
        // from getMaxResourceCountDueThePriceMoney1(30).
        if (costMoney2 >0)
        {
            maxBuyAbleCount = mManager.getMaxResourceCountDueThePrice(costMoney2);
            costFinal = costMoney2;
            moneyType = 2;
        } else if (costMoney1 >0)
        {
            maxBuyAbleCount = mManager.getMaxResourceCountDueThePriceMoney1(costMoney1);
            costFinal = costMoney1;
            moneyType = 1;
        }
        else{
            costFinal = 0;
            maxBuyAbleCount = 100;
        }

        // The listener created here refreshes this window through updateView whenever SliderWindow
        // invokes it.
        SliderWindow.show(mWeapon.id(), costFinal, 1, maxBuyAbleCount, moneyType, listener, new SliderWindow.OnClickListener() {
            @Override
            public void onClick() {
                updateView();
            }
        }, null);
    }

    /**
     * Dismissing runs onDialogDismiss through the dismiss listener set in createLandScapeDialog.
     */
    private void actionCancel()
    {
        SoundSystem.playSound(R.raw.mouse_click);
        dialog().dismiss();
    }

    /**
     * Clears the static guard so show() works again, then calls discard().
     */
    private void onDialogDismiss(){
        showed = false;
        discard();
    }

    private class Params
    {
        public Weapon weapon;
        public OnClickListener listener;
        public SliderWindow.OnClickListener sliderListener;

        public Params(Weapon weapon, OnClickListener listener, SliderWindow.OnClickListener sliderListener)
        {
            this.weapon = weapon;
            this.listener = listener;
            this.sliderListener = sliderListener;
        }
    }

    /**
     * Unlike the initial build, which only hides blocks, this shows or hides both blocks from the
     * current stock and infinity state; it is posted to the GL view so the views change on the UI
     * thread.
     */
    private void updateView()
    {
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                countText.setText(String.valueOf(mManager.resourceCount(mWeapon.id())));

                if (ServiceLocator.getProfileState().getResourceManager().resourceCount(mWeapon.id()) <= 0)
                {
                    button2layout.setVisibility(View.GONE);
                }
                else {
                    button2layout.setVisibility(View.VISIBLE);
                }
                if (ServiceLocator.getProfileState().getResourceManager().isInfinite(mWeapon.id()))
                {
                    button1layout.setVisibility(View.GONE);
                }
                else {
                    button1layout.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
