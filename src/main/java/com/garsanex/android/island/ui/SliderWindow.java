/*
 * Shows a modal dialog for buying a quantity of one named resource, picked with a slider and
 * plus/minus buttons, and paid in one of two currencies, optionally plus extra resources. Each
 * static show overload checks and sets the shared sShowed flag, then posts construction to the
 * OpenGL view. The constructor stores the arguments in Params, and the overridden
 * createLandScapeDialog builds the views from them. Slider progress p always means quantity p+1,
 * and its listener keeps priceNum, mSelectedCount and mSecondPriceNum current. The buy button
 * dispatches by currency to a confirm alert whose OK deducts currency and extra resources, adds
 * the bought items, posts NotifyUpdateWindows, dismisses and calls the listeners.
 */
package com.garsanex.android.island.ui;

import android.app.Activity;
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

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.LogManager;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

public class SliderWindow extends WindowDialog{

    /**
     * Currency type codes. createLandScapeDialog maps any value other than these three to
     * MONEY2_TYPE.
     */
    public static final int CLAN_MONEY_TYPE = 103;

    public static final int MONEY2_TYPE = 2;
    public static final int MONEY1_TYPE = 1;
    /**
     * Assigned in the constructor before createDialog, so the dialog-building code can read
     * limits, names and icons through it.
     */
    private ResourceManager _resManager;

    public interface OnClickListener {
        public void onClick();
    }

    /**
     * Holds the constructor arguments until createLandScapeDialog reads them back when it builds
     * the views.
     */
    private class Params {
        public String resName;
        public long money;
        public int initialValue;
        public long maxValue;
        public int moneyType;
        public OnClickListener listener;
        public OnClickListener listener2;
        public HashMap<String,Object> resources;

        public Params( String _resName, long _money, int _initialValue, long _maxValue, int _moneyType, OnClickListener _listener, OnClickListener _listener2, HashMap<String, Object> _resources) {
            this.resName = _resName;
            this.money = _money;
            this.initialValue = _initialValue;
            this.maxValue = _maxValue;
            this.moneyType = _moneyType;
            this.listener = _listener;
            this.listener2 = _listener2;
            this.resources = _resources;
        }
    }

    private Params mParams;
    /**
     * Set while a purchase confirmation alert is open so repeated buy taps do not stack alerts.
     * The alert's OK, cancel and third callbacks reset it.
     */
    private boolean mAlertShow = false;

    /**
     * Field initializer, so it runs before the constructor body and needs the director's activity
     * to exist already. Multiplies the dp widths in buttonSize; at density 2, 227 becomes 454
     * pixels.
     */
    private float density = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density;
    public SliderWindow(final String _resName, final long _money, final int _initialValue, final long _maxValue, final int _moneyType, final OnClickListener _listener, final OnClickListener _listener2, final HashMap<String, Object> _resources) {
        mParams = new Params( _resName,  _money,  _initialValue,  _maxValue,  _moneyType, _listener, _listener2, _resources);

        _resManager = ServiceLocator.getProfileState().getResourceManager();

        createDialog();
    }

    /**
     * Returns at once if any SliderWindow is already up. Otherwise it sets the flag here, on the
     * caller's thread, so a second call made before the posted Runnable runs is also rejected.
     * View.post queues construction on the main thread, where the dialog must be built. Uses
     * initial quantity 1, maxValue -1 and MONEY2_TYPE.
     */
    public static void show( String _resName, int _money){

        if( sShowed)
            return;

        sShowed = true;

        final String resName = _resName;
        final int money = _money;

        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                SliderWindow sliderWindow = new SliderWindow( resName, money, 1 , -1, MONEY2_TYPE, null, null, null);
            }
        });
    }

    /**
     * Same as the two-argument form, but the listener runs after a successful purchase.
     */
    public static void show( String _resName, int _money, final OnClickListener _listener){

        if( sShowed)
            return;

        sShowed = true;

        final String resName = _resName;
        final int money = _money;
        final OnClickListener listener = _listener;

        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                SliderWindow sliderWindow = new SliderWindow( resName, money, 1, -1, MONEY2_TYPE, listener, null, null);
            }
        });
    }

    /**
     * The third argument is passed in the initialValue position, so it sets the starting quantity.
     * maxValue stays -1.
     */
    public static void show( String _resName, int _money, int _maxNum){

        if( sShowed)
            return;

        sShowed = true;

        String resName = _resName;
        int money = _money;
        int maxNum = _maxNum;

        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                SliderWindow sliderWindow = new SliderWindow( resName, money, maxNum, -1, MONEY2_TYPE, null, null, null);
            }
        });
    }

    /**
     * Passes _maxNum as the initial quantity and _maxBuyNum as the slider's maximum quantity.
     */
    public static void show( String _resName, int _money, int _maxNum, int _maxBuyNum){

        if( sShowed)
            return;

        sShowed = true;

        String resName = _resName;
        int money = _money;
        int  maxNum = _maxNum;
        int  maxBuyNum = _maxBuyNum;

        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                SliderWindow sliderWindow = new SliderWindow( resName, money, maxNum, maxBuyNum, MONEY2_TYPE, null, null, null);
            }
        });
    }

    /**
     * Like the four-argument form, but the caller chooses the currency type and a listener for a
     * successful purchase.
     */
    public static void show( String _resName, int _money, int _maxNum, int _maxBuyNum, final int _moneyType, final OnClickListener _listener){

        if( sShowed)
            return;

        sShowed = true;

        String resName = _resName;
        int money = _money;
        int  maxNum = _maxNum;
        int  maxBuyNum = _maxBuyNum;
        final int moneyType = _moneyType;
        final SliderWindow.OnClickListener listener = _listener;

        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                SliderWindow sliderWindow = new SliderWindow( resName, money, maxNum, maxBuyNum, moneyType, listener, null, null);
            }
        });
    }


    /**
     * Full form. _money and _maxBuyNum are longs, and _resources may carry a "resources" list of
     * extra costs plus alert text keys, which createLandScapeDialog and the buy methods read.
     */
    public static void show( String _resName, long _money, int _maxNum, long _maxBuyNum, final int _moneyType, final OnClickListener _listener, final OnClickListener _listener2, final HashMap<String, Object> _resources){

        if( sShowed)
            return;

        sShowed = true;

        String resName = _resName;
        long money = _money;
        int  maxNum = _maxNum;
        long  maxBuyNum = _maxBuyNum;
        final int moneyType = _moneyType;
        final OnClickListener listener = _listener;
        final OnClickListener listener2 = _listener2;
        final HashMap<String, Object> resources = _resources;

        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                SliderWindow sliderWindow = new SliderWindow( resName, money, maxNum, maxBuyNum, moneyType , listener, listener2, resources);
            }
        });
    }

    /**
     * Widens the button area when a second price tag is shown: 247 dp for the button row and 230
     * dp for the buy button with MONEY1_TYPE, 227 and 210 dp otherwise. Each is scaled to pixels
     * by density. It skips a view whose layout params are null.
     */
    private void buttonSize(int moneyType) {
        RelativeLayout layout = (RelativeLayout)dialog().findViewById(R.id.buttonLayout);
        ViewGroup.LayoutParams params = layout.getLayoutParams();
        if (params != null) {
            params.width = AndroidHelpers.getIntValue((moneyType == MONEY1_TYPE ? 247 : 227) * density);
            layout.setLayoutParams(params);
        }

        Button view = (Button)dialog().findViewById(R.id.buy_res);
        params = view.getLayoutParams();
        if (params != null) {
            params.width = AndroidHelpers.getIntValue((moneyType == MONEY1_TYPE ? 230 : 210) * density);
            view.setLayoutParams(params);
        }
    }

    /**
     * Clears sShowed so a failed initialization does not block every later show call.
     */
    public  void initDialogFail() {
        super.initDialogFail();
        sShowed = false;
    }


    /**
     * Total primary-currency cost of the chosen quantity: money times (progress+1). The buy
     * methods pass it negated to canApplyMoney1/2 and applyMoney1/2.
     */
    long priceNum = 0;

    /**
     * Показатель нужно ли указывать два ценовых тега для объекта
     *
     */
    boolean mNeedSecondPrice = false;

    /**
     * Дополнительные ресурсы, которые будут сняты при покупке
     *
     */
    private ArrayList<Object> mAdditionalCost = null;

    /**
     * The map passed as _resources. Its "resources" entry becomes mAdditionalCost, and the buy
     * methods read alert format keys from it.
     */
    private HashMap<String, Object> mResources = null;

    /**
     * Имя дополнительного ресурса, который требуется для покупки
     *
     */
    String mSecondPriceName = null;

    /**
     * Стоимость одной единицы объекта в дополнительном ресурсе
     *
     */
    int mSecondPriceCount = 0;

    /**
     * Итоговая стоимость выбранного количества в дополнительном ресурсе
     *
     */
    int mSecondPriceNum = 0;

    /**
     * Currently chosen quantity on the slider
     *
     */
    int mSelectedCount = 1;

    /**
     * Inflates slider_window and wires its views. Order matters: the per-user limit check may
     * return before anything is shown, buyFor and the slider listener must be set before the
     * initial setProgress, and the button enable state is computed after it. dialog().show() at
     * the end runs only when the limit check passed.
     */
    @Override
    public void createLandScapeDialog() {

        final String resName = mParams.resName;
        final long money = mParams.money;
        final int initialValue = mParams.initialValue;
        final long maxValue = mParams.maxValue;
        final int moneyType = mParams.moneyType;
        final OnClickListener listener = mParams.listener;
        final OnClickListener listener2 = mParams.listener2;
        final HashMap<String, Object> resources = mParams.resources;

        dialog().setContentView(R.layout.slider_window);

        // Dismissal by any path, including a finished purchase, clears sShowed and calls
        // discard(), so the next show call can open a new window.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                sShowed = false;
                discard();
            }
        });

        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                appear();
            }
        });

        // Enforces a per-user cap. If maxCount is 10 and 7 are owned, max becomes 3. If 10 or more
        // are owned, a limit window is shown, the flag is cleared and the method returns, so this
        // dialog is never shown. A cap of zero or less leaves max at maxValue.
        int maxCountPerUser = _resManager.maxCount(resName);
        long resourceCount = _resManager.resourceCount(resName);
        String description = Game.getStringById(_resManager.getMaxCountSpecialDescription(resName));
        long max = maxValue;
        if (maxCountPerUser > 0) {
            if (resourceCount >= maxCountPerUser) {
                WindowUtils.showResourceMaxLimitWindow(description);
                sShowed = false;
                return;
            }

            max = maxCountPerUser - (int)resourceCount;
        }

        final int type;
        // CLAN_MONEY_TYPE is kept here only for picking the price icon.
        if(moneyType != MONEY1_TYPE && moneyType != MONEY2_TYPE && moneyType != CLAN_MONEY_TYPE){
            type = MONEY2_TYPE;
        }
        else{
            type = moneyType;
        }

        final ImageView priceIcon = (ImageView) dialog().findViewById(R.id.money_pic);
        final ImageView priceIcon2 = (ImageView) dialog().findViewById(R.id.money_pic_2);
        final TextView price = (TextView) dialog().findViewById(R.id.price);
        final TextView price2 = (TextView) dialog().findViewById(R.id.price_2);

        mResources = resources;

        // Unchecked cast: the "resources" entry is expected to be a list of maps, each with
        // "name", "count" and optionally "specialNotEnoughResText".
        if (mResources != null) {
            mAdditionalCost = (ArrayList<Object>) mResources.get("resources");
        }

        // The second price is only shown when exactly one extra resource is listed; with more
        // entries it still comes from the first one, while applyResources and canApplyResources
        // charge each entry its own count.
        if (needApplyResources()) {
            HashMap<String,Object> dict = (HashMap <String, Object>)mAdditionalCost.get(0);

            mSecondPriceName = (String)dict.get("name");
            mSecondPriceCount =  AndroidHelpers.getIntValue(dict.get("count"));
        }
        if (mAdditionalCost != null && mAdditionalCost.size() == 1) {
            mNeedSecondPrice = true;
            // With a positive money price, both tags show and the buttons widen. With money <= 0,
            // the single tag shows the second resource's price instead, using its icon below.
            if (money > 0) {
                priceIcon2.setVisibility(View.VISIBLE);
                price2.setVisibility(View.VISIBLE);
                buttonSize(type);
            }
        } else {
            priceIcon2.setVisibility(View.GONE);
            price2.setVisibility(View.GONE);
        }

        String priceIconName;

        // Icon name for the main price tag: <resource>_small.png when only the second resource is
        // paid, otherwise the icon for the resolved currency type.
        if (mNeedSecondPrice && money <= 0) {
            priceIconName = mSecondPriceName + "_small.png";
        } else {
            if (type == MONEY1_TYPE) {
                priceIconName = "dollarsSmall.png";
            } else if (type == MONEY2_TYPE) {
                priceIconName = "piastrSmall.png";
            } else {
                priceIconName = "clan_points_small.png";
            }
        }

        // Image loading failures are printed and ignored, so the icon keeps whatever the layout
        // gives it.
        try {
            Bitmap bitmap = ServiceLocator.getContentService().getImage(priceIconName);
            if (bitmap != null) {
                priceIcon.setImageBitmap(bitmap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // The second tag's icon is only loaded when both prices are shown.
        if (mNeedSecondPrice && money > 0) {
            try {
                priceIcon2.setImageBitmap(ServiceLocator.getContentService().getImage(mSecondPriceName + "_small.png"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        final TextView name = (TextView) dialog().findViewById(R.id.name);
        final TextView desciption = (TextView) dialog().findViewById(R.id.desciption);


        final ImageView icon = (ImageView) dialog().findViewById(R.id.icon_res);
        final SeekBar slider = (SeekBar) dialog().findViewById(R.id.slider);
        final TextView count = (TextView) dialog().findViewById(R.id.count);

        RelativeLayout layout = (RelativeLayout) dialog().findViewById(R.id.main_layout);
        // Alpha 128 out of 255 draws the layout background at about half opacity.
        layout.getBackground().setAlpha(128);

        final Button plus = (Button) dialog().findViewById(R.id.inc_1);
        final Button minus = (Button) dialog().findViewById(R.id.dec_1);
        String sType = _resManager.resourceSubType(resName);
        String desc = "";
        String desc40 = "";
        // Chooses the description key: resources of subtype "roll" whose names lack "roll_energy"
        // use resource_<name>_description, and all others use res_<name>_shortdesc. desc40 keeps
        // the key so it can be compared with the looked-up text below.
        if (sType.equals("roll") && !resName.contains("roll_energy")) {
            desc40 = "resource_" + resName + "_description";
            desc = Game.getStringById("resource_" + resName + "_description");
        } else {
            desc40 = "res_" + resName + "_shortdesc";
            desc = Game.getStringById("res_" + resName + "_shortdesc");
        }

        // PvP weapons without a weapon type get a line break and the default weapon effect text
        // appended, rendered as HTML.
        if (_resManager.isPvPWeapon(resName) && !_resManager.containsWeaponType(resName)) {
            desc+="<br>";
            desciption.setText(Html.fromHtml(desc + Game.getStringById(R.string.default_weapon_effect_text)));
        } else if (_resManager.containsWeaponType(resName)) {

            String htmlDesc = desc.replaceAll("\n","<br>");
            // When the looked-up text equals its own key, the description is left empty. Otherwise
            // newlines become <br> so Html.fromHtml keeps the line breaks.
            if(htmlDesc.equals(desc40)) {
                desciption.setText(Html.fromHtml(""));
            } else {
                desciption.setText(Html.fromHtml(htmlDesc));
            }
        } else if (_resManager.isHtmlDesc(resName)) {
            String htmlDesc = desc.replaceAll("\n","<br>");
            desciption.setText(Html.fromHtml(htmlDesc));
        } else {

            if(desc.equals(desc40)) {
                desciption.setText("");
            } else {
                desciption.setText(desc);
            }

        }

        String icname = String.format("icons/%s", _resManager.resourceIconLarge(resName));
        name.setText(Game.getStringById(_resManager.resourceNameId(resName)));

        // Progress 0 means quantity 1, so the slider maximum is max-1. For max 3, progress runs
        // 0..2 and quantities run 1..3. With max <= 0 the layout's maximum stays.
        if( max > 0)
            slider.setMax(AndroidHelpers.getIntValue(max-1));

        count.setText(String.valueOf(slider.getProgress() + 1) + " " + Game.getStringById(R.string.soc_pcsText));

        // buyFor is a format string with one argument, filled with the running total here and in
        // the slider listener.
        buyFor = CCDirector.sharedDirector().getActivity().getResources().getString(R.string.buy_for_text);

        // Sets the displayed totals for the slider's current progress before the listener exists,
        // because the listener only fires on later changes.
        priceNum = money * (slider.getProgress() + 1);
        mSelectedCount = slider.getProgress() + 1;

        if (mNeedSecondPrice && money <= 0) {
            // When only the second resource is paid, the main tag shows its per-unit count times
            // the quantity. For count 5 and quantity 3 it shows 15.
            price.setText(String.format(buyFor, mSecondPriceCount*(slider.getProgress() + 1)));
        } else {
            price.setText(String.format(buyFor, priceNum));
        }

        if (mSecondPriceName != null) {
            mSecondPriceNum = mSecondPriceCount*(slider.getProgress() + 1);
            if (money > 0) {
                price2.setText(" " + Game.getStringById(R.string.second_buy_slider_window) + " " + mSecondPriceNum);
            }
        }
        try {
            icon.setImageBitmap(ServiceLocator.getContentService().getImage(icname));
        } catch (Exception e) {
            Log.e("sliderWindow", "icon lost");
        }

        // Fires for user drags and for setProgress calls from the plus/minus buttons and the
        // initial value, so all price text and state is updated in this one place.
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // priceNum and mSelectedCount must stay in step with the slider because the buy
                // methods and alert callbacks read them rather than the slider.
                priceNum = money*(progress+1);
                mSelectedCount = progress + 1;

                if (mNeedSecondPrice && money <= 0) {
                    price.setText(String.format(buyFor, mSecondPriceCount*(slider.getProgress() + 1)));
                } else {
                    price.setText(String.format(buyFor, priceNum));
                }

                count.setText(String.valueOf(progress+1) + " " + Game.getStringById(R.string.soc_pcsText));

                if (mSecondPriceName != null) {
                    mSecondPriceNum = mSecondPriceCount*(slider.getProgress() + 1);
                    if (money > 0) {
                        price2.setText(" " + Game.getStringById(R.string.second_buy_slider_window) + " " + mSecondPriceNum);
                    }
                }

                // Disables plus at the maximum and minus at zero. For example, with max 2,
                // progress 2 disables plus and progress 0 disables minus.
                if(slider.getMax() <= progress) {
                    plus.setEnabled(false);
                    minus.setEnabled(true);
                }else if(progress==0){
                    minus.setEnabled(false);
                    plus.setEnabled(true);
                }else{
                    plus.setEnabled(true);
                    minus.setEnabled(true);
                }
            }
        });

        // A positive initial quantity is capped by the money2 balance, whatever the currency type.
        // With a balance of 250, money 100 and initialValue 5, 250 < 500 gives progress 250/100-1
        // = 1, so quantity 2. A negative result is clamped to 0 by SeekBar.
        if(initialValue > 0 ){
            int allMoney = (int) (ServiceLocator.getProfileState().getMoney2());
            if(allMoney < initialValue * money){
                slider.setProgress(AndroidHelpers.getIntValue(Long.valueOf(allMoney/money-1)));
            }else{
                slider.setProgress(Math.min(slider.getMax(), initialValue-1));
            }
        }

        // Repeats the listener's button logic for the starting progress, since setProgress to an
        // unchanged value does not call onProgressChanged. It also covers max 0, where both
        // buttons end up disabled.
        if(slider.getMax()<= slider.getProgress()) {
            plus.setEnabled(false);
            if( slider.getProgress() > 0)
                minus.setEnabled(true);
            else
                minus.setEnabled(false);
        }else if(slider.getProgress()==0){
            minus.setEnabled(false);
            plus.setEnabled(true);
        }else{
            plus.setEnabled(true);
            minus.setEnabled(true);
        }

        // Steps the slider by one. SeekBar clamps out-of-range values, and the listener recomputes
        // prices and button states.
        plus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SoundSystem.playSound(R.raw.mouse_click);
                slider.setProgress(slider.getProgress() + 1);
            }
        });

        minus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SoundSystem.playSound(R.raw.mouse_click);
                slider.setProgress(slider.getProgress() - 1);
            }
        });

        Button buy = (Button) dialog().findViewById(R.id.buy_res);
        buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundSystem.playSound(R.raw.mouse_click);
                // Passes quantity progress+1 and the resolved currency type, not the raw
                // moneyType.
                SliderWindow.this.actionBuy(resName, slider.getProgress() + 1,  type, listener, listener2);
            }
        });


        Button buttonClose = (Button) dialog().findViewById(R.id.button_close);

        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                SoundSystem.playSound(R.raw.mouse_click);
                // dismiss() triggers the dismiss listener, which clears sShowed and calls
                // discard().
                dialog().dismiss();
            }
        });

        dialog().show();
    }

    /**
     * True when at least one extra resource cost is listed.
     */
    private boolean needApplyResources() {
        return mAdditionalCost != null && mAdditionalCost.size()>0;
    }

    /**
     * Checks money1 for priceNum, then whether every extra resource is affordable.
     * canApplyResources shows its own alert on failure and runs before the mAlertShow check. The
     * confirm text names both prices when extra resources with a positive per-unit count exist. OK
     * deducts money1, charges extra resources, adds the items, refreshes windows, dismisses and
     * calls both listeners in order. Cancel and the third callback only reset mAlertShow.
     */
    private void actionBuyMoney1( final String _name, final int count, final OnClickListener listener, final OnClickListener listener2) {
        boolean canBuy = ServiceLocator.getProfileState().canApplyMoney1((-priceNum));

        if(!canBuy){
            WindowUtils.showNotEnoughMoneyAlert(1);
        } else {
            if (canApplyResources() && mAlertShow == false) {
                mAlertShow = true;

                Activity activity = CCDirector.sharedDirector().getActivity();
                String title = activity.getString(R.string.resourcesBuyingTitle);
                String ok = activity.getString(R.string.buttonOkText);
                String cancel = activity.getString(R.string.buttonCancelText);
                String name = Game.getStringById(ServiceLocator.getProfileState().getResourceManager().resourceNameId(_name));
                String text;

                // The special format comes from the key under "specialBuyAlertMoney1" in the
                // resources map and takes name, count, total money and second-resource total in
                // that order.
                if (needApplyResources() && mSecondPriceCount > 0) {
                    if (priceNum > 0) {
                        String formatString = String.valueOf(mResources.get("specialBuyAlertMoney1"));
                        String str = Game.getStringById(formatString);

                        text = String.format(str, name, count, priceNum, mSecondPriceNum);
                    } else {
                        text = String.format(activity.getString(R.string.resourcesBuyingText2), name, count, mSecondPriceNum);
                    }
                } else {
                    text = String.format(activity.getString(R.string.resourcesBuyingText2), name, count, priceNum);
                }

                AlertLayer.showAlert(title, text, ok, new AlertLayer.OnClickListener() {
                    @Override
                    public void onClick() {
                        SoundSystem.playSound(R.raw.click_to_collect_profit);
                        ServiceLocator.getProfileState().applyMoney1(-priceNum);
                        applyResources();

                        if( ServiceLocator.getProfileState().getResourceManager().isWeapon(_name))
                            LogManager.instance().logEvent("event_boss_weapon_bought_money1", "type", _name, "count", count, "cost", priceNum);
                        ServiceLocator.getProfileState().getResourceManager().addResource(_name, count);
                        NotificationCenter.defaultCenter().postNotification("NotifyUpdateWindows", null, null);
                        mAlertShow = false;
                        dialog().dismiss();
                        if(listener != null)
                            listener.onClick();
                        if( listener2 != null)
                            listener2.onClick();
                    }
                }, cancel, new AlertLayer.OnClickListener() {
                    @Override
                    public void onClick() {
                        mAlertShow = false;
                    }
                },new AlertLayer.OnClickListener() {
                    @Override
                    public void onClick() {
                        mAlertShow = false;
                    }
                });
            }
        }
    }

    /**
     * Same checks as actionBuyMoney1, for money2. The text for a price paid only in the extra
     * resource comes from the "specialBuyAlertHonorOnly" key. The purchase itself is in realBuy,
     * and the listeners run only when it returns true.
     */
    private void actionBuyMoney2( final String _name, final int count, final OnClickListener listener, final OnClickListener listener2) {
        boolean canBuy = ServiceLocator.getProfileState().canApplyMoney2((-priceNum));

        if(!canBuy){
            WindowUtils.showNotEnoughMoneyAlert(1);
        } else {
            if (canApplyResources() && mAlertShow == false) {
                mAlertShow = true;

                Activity activity = CCDirector.sharedDirector().getActivity();
                String title = activity.getString(R.string.resourcesBuyingTitle);
                String ok = activity.getString(R.string.buttonOkText);
                String cancel = activity.getString(R.string.buttonCancelText);
                String name = Game.getStringById(ServiceLocator.getProfileState().getResourceManager().resourceNameId(_name));
                String text;

                if (needApplyResources() && mSecondPriceCount > 0) {
                    if (priceNum > 0) {
                        String formatString = String.valueOf(mResources.get("specialBuyAlertMoney2"));
                        String str = Game.getStringById(formatString);

                        text = String.format(str, name, count, priceNum, mSecondPriceNum);
                    } else {
                        String formatString = String.valueOf(mResources.get("specialBuyAlertHonorOnly"));
                        String str = Game.getStringById(formatString);

                        text = String.format(str, name, count, mSecondPriceNum);
                    }
                } else {
                    text = String.format(activity.getString(R.string.resourcesBuyingText), name, count, priceNum);
                }

                // When the formatted text is the literal string "null", no confirmation is shown
                // and the purchase runs at once.
                if (text != null && !text.equals("null")) {
                    AlertLayer.showAlert(title, text, ok, new AlertLayer.OnClickListener() {
                        @Override
                        public void onClick() {
                            boolean res = realBuy(_name, count);

                            if( !res)
                                return;

                            if (listener != null) {
                                listener.onClick();
                            }

                            if (listener2 != null) {
                                listener2.onClick();
                            }
                        }
                    }, cancel, new AlertLayer.OnClickListener() {
                        @Override
                        public void onClick() {
                            mAlertShow = false;
                        }
                    }, new AlertLayer.OnClickListener() {
                        @Override
                        public void onClick() {
                            mAlertShow = false;
                        }
                    });
                } else {
                    mAlertShow = false;

                    boolean res = realBuy(_name, count);

                    if( !res)
                        return;

                    if (listener != null) {
                        listener.onClick();
                    }

                    if (listener2 != null) {
                        listener2.onClick();
                    }
                }
            }
        }
    }

    /**
     * Checks the money2 balance again when the purchase is confirmed, since it can change while
     * the alert is open. On success it deducts priceNum, charges extra resources, logs, adds count
     * items, posts NotifyUpdateWindows and dismisses.
     */
    private boolean realBuy(final String _name, final int count) {
        SoundSystem.playSound(R.raw.click_to_collect_profit);
        boolean canBuy = ServiceLocator.getProfileState().canApplyMoney2((-priceNum));

        if (!canBuy) {
            WindowUtils.showNotEnoughMoneyAlert(1);
            return false;
        } else {
            ServiceLocator.getProfileState().applyMoney2(-priceNum);
            applyResources();
            LogManager.instance().logEvent("egi", "type", "resource", "cost", priceNum, "itemId", _name);

            if( ServiceLocator.getProfileState().getResourceManager().isWeapon(_name))
                LogManager.instance().logEvent("event_boss_weapon_bought_money2", "type", _name, "count", count, "cost", priceNum);

            ServiceLocator.getProfileState().getResourceManager().addResource(_name, count);
            NotificationCenter.defaultCenter().postNotification("NotifyUpdateWindows", null, null);
            mAlertShow = false;
            dialog().dismiss();

            return true;
        }
    }

    /**
     * Runs canApplyResources again, so nothing is charged unless every listed resource can be
     * paid. A failure here shows that entry's alert.
     */
    private void applyResources() {
        if (mAdditionalCost != null) {
            if (canApplyResources()) {
                for (HashMap<String, Object> dict : (ArrayList<HashMap<String, Object>>)(ArrayList)mAdditionalCost) {
                    String type = (String)dict.get("name");
                    // Each listed resource is charged its per-entry "count" times the chosen
                    // quantity.
                    _resManager.applyResource(type, AndroidHelpers.getIntValue(dict.get("count")) * mSelectedCount);
                }
            }
        }
    }

    /**
     * Stops at the first entry that cannot be paid, shows a warning using that entry's
     * specialNotEnoughResText key, and returns false. A null or empty list returns true. For count
     * 5 and quantity 3 it checks 15 units.
     */
    private boolean canApplyResources() {
        if (mAdditionalCost != null) {
            for (HashMap<String, Object> dict : (ArrayList<HashMap<String, Object>>)(ArrayList)mAdditionalCost) {
                String type = (String)dict.get("name");
                String specialAlert = String.valueOf(dict.get("specialNotEnoughResText"));
                if (!_resManager.canApplyResource(type, AndroidHelpers.getIntValue(dict.get("count")) * mSelectedCount)) {
                    AlertLayer.showAlert(Game.getStringById(R.string.warningTitleText), Game.getStringById(specialAlert), Game.getStringById(R.string.buttonOkText), null);
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Routes the buy tap by resolved currency type to the money1 or money2 flow.
     */
    private void actionBuy( String _name, int count, int moneyType, OnClickListener listener, OnClickListener listener2) {
        if (moneyType == MONEY1_TYPE) {
            actionBuyMoney1(_name, count, listener, listener2);
        } else if (moneyType == MONEY2_TYPE) {
            actionBuyMoney2(_name, count, listener,  listener2);
        }
    }

    /**
     * Shared by all instances. Set by the show overloads and cleared on dismiss, failed init or a
     * hit per-user limit. volatile because it is written on the caller's thread and on the main
     * thread.
     */
    private static volatile boolean sShowed;
    /**
     * Format string loaded in createLandScapeDialog and used in the slider listener.
     */
    private String buyFor;
}
