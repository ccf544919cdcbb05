/*
 * Builds and runs the upgrade dialog for a PvP stela building, where the only cost entry is an
 * "honor" amount taken from the PvP manager. The static show() sets a one-window guard, stops
 * touch dispatch, pauses the director and posts construction of the window to the GL view.
 * createLandScapeDialog fills the info column, the price and time rows and the resource cells, and
 * it registers two notification observers. onDialogDismiss removes both observers and clears the
 * guard again, and it runs on the GL thread through queueEvent. The build button calls
 * actionUpgrade, which checks the level limit and then passes control to upgradeForRes, where
 * balances are checked and the cost is deducted.
 */
package com.garsanex.android.island.ui.pvpstela;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.BitmapHelpers;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.Helpers;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.buildings.PvPStela;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.SliderWindow;
import com.garsanex.android.island.ui.WindowDialog;
import com.garsanex.android.island.ui.WindowUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;
import java.io.InputStream;

public class PvPStelaUpgradeWindow extends WindowDialog {
    private int mCurrentUpgradeLevel;
    /**
     * Upgrade duration in seconds, kept as a string and parsed back with getIntValue; the time row
     * is only added when the parsed value is above zero.
     */
    private String mTimeUpgrade;
    private NotificationObserver mNotifyUpdateWindow;
    private NotificationObserver mActionBuildObserver;

    private ResourceManager mResourcesManager;
    private PvPStela mBuilding;

    private HorizontalScrollView scroll;
    private LinearLayout mResourcesLayout;
    private ImageView mArrowLeft;
    private ImageView mArrowRight;
    private LinearLayout mInfoLayout;
    /**
     * Cost entries as maps with "type" and "count" keys: "money1" and "money2" are checked against
     * the profile's money, and any other type is checked against ResourceManager counts; here the
     * list is rebuilt per dialog with one "honor" entry.
     */
    private ArrayList<HashMap<String, Object>> mCurrentLevelResources;

    /**
     * Display density used to turn dp into pixels, e.g. the 55 dp bottom padding becomes 110 px at
     * density 2.0.
     */
    float density = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density;
    /**
     * Set to true in actionBuyResources when not even one unit can be afforded; while it is true,
     * actionBuyResources returns before opening any window.
     */
    boolean isActive = false;

    /**
     * One-window guard shared by all instances: show() sets it, and onDialogDismiss and
     * initDialogFail clear it so a later show() can open the window again.
     */
    private static boolean showed = false;

    @Override
    public void initDialogFail() {
        // Clears the guard when dialog creation fails, because no dismiss callback would run to
        // clear it otherwise.
        super.initDialogFail();
        showed = false;
    }

    @Override
    public void createLandScapeDialog() {
        dialog().setContentView(R.layout.craft_update_view);

        // mParams is assigned in the constructor before createDialog, so the building is available
        // here.
        mBuilding = mParams.building;

        // Dismiss cleanup is queued onto the GL view's event queue, so observer removal and
        // discard() run on the renderer thread rather than in the UI callback.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog)
            {
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable()
                {
                    public void run() {
                        onDialogDismiss();
                    }
                });
            }
        });


        ((Button)(dialog().findViewById(R.id.but_close))).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundSystem.playSound(R.raw.mouse_click);
                dialog().dismiss();
            }
        });

        ServiceLocator.getMapObjectInfo().info(mBuilding.name());
        mInfoLayout = (LinearLayout)dialog().findViewById(R.id.infoLayout);
        ImageView buildingIcon = (ImageView)dialog().findViewById(R.id.image);

        RelativeLayout buttons_layout = (RelativeLayout)dialog().findViewById(R.id.buttonLayout);
        buttons_layout.setVisibility(View.VISIBLE);

        mCurrentUpgradeLevel = mBuilding.upgradeLevel();
        // Stored as a string so the time row below can test and format it through getIntValue.
        mTimeUpgrade = String.valueOf(ServiceLocator.getPvPManager().getStelaUpgradeTime());
        // The stela upgrade is paid in honor medals only
        mCurrentLevelResources = new ArrayList<HashMap<String, Object>>();
        // The single cost entry: type "honor" with the medal cost from the PvP manager as its
        // count.
        HashMap<String,Object> honorResData = new HashMap<String, Object>();
        honorResData.put("type", "honor");
        honorResData.put("count", ServiceLocator.getPvPManager().getStelaUpgradeMedalsCost());
        mCurrentLevelResources.add(honorResData);

        // Closes this window whenever an "ActionPlaceBuilding" notification is posted;
        // onDialogDismiss unregisters it.
        mActionBuildObserver = new NotificationObserver("ActionPlaceBuilding") {
            public void onMessage(Object sender, Object userData)
            {
                dialog().dismiss();
            }
        };
        NotificationCenter.defaultCenter().addObserver(mActionBuildObserver);

        RelativeLayout g = (RelativeLayout) dialog().findViewById(R.id.all_layout);
        // Only the bottom padding is replaced (55 dp), and the other three sides keep the layout's
        // values.
        g.setPadding(g.getPaddingLeft(), g.getPaddingTop(), g.getPaddingRight(), (int)(55 * density));

        RelativeLayout sizeLayout = (RelativeLayout)dialog().findViewById(R.id.sizeLayout);
        sizeLayout.setVisibility(View.INVISIBLE);
        TextView title = (TextView)dialog().findViewById(R.id.title);
        title.setText(Game.getStringById("expeditionary_center"));
        mResourcesManager = ServiceLocator.getProfileState().getResourceManager();

        // The icon is only loaded when the building reports an icon name; if decoding throws, the
        // stack trace is printed and the layout's default image stays.
        if(mBuilding.iconName() != null) {
            try {
                InputStream fullFilePath = BitmapHelpers.getBuildingIcon(mBuilding.name());
                buildingIcon.setImageBitmap(AndroidHelpers.decodeImage(fullFilePath));
            } catch (Exception ex)  {

                ex.printStackTrace();
            }
        }

        Activity activity = CCDirector.sharedDirector().getActivity();

        // The header shows upgradeLevel() + 2, so a stela at level 0 shows 2.
        String buildText1 = String.format(Game.getStringById("canUpgradeTextShort"), mBuilding.upgradeLevel() + 2);
        TextView t1 = new TextView(activity);
        t1.setTextColor(Color.parseColor("#733600"));
        t1.setTypeface(null, Typeface.BOLD);
        t1.setText(buildText1);
        mInfoLayout.addView(t1);

        int money1Price = 0;
        int money2Price = 0;

        // Picks the money prices out of the cost list; with only the "honor" entry both prices
        // stay 0, so neither price row below is added.
        for (HashMap<String,Object> resDict : mCurrentLevelResources) {
            String type = (String)resDict.get("type");
            if (type.equals("money1"))
                money1Price = AndroidHelpers.getIntValue(resDict.get("count"));

            if (type.equals("money2"))
                money2Price = AndroidHelpers.getIntValue(resDict.get("count"));
        }

        // economyBonus is a percentage discount, e.g. a bonus of 20 gives factor 0.8, and a price
        // of 1000 is rounded to 800.
        float moneyBonus = 1.0f - ServiceLocator.getBonuses().instantBonusValue("economyBonus",null)/100.0f;
        int newMoney1Price = Math.round(money1Price*moneyBonus);
        int newMoney2Price = Math.round(money2Price*moneyBonus);

        String priceText = Game.getStringById("priceMoney1ComplexTextCaption");
        // A money1 price takes precedence, and the money2 row is only shown when the money1 price
        // is zero.
        if ( newMoney1Price > 0) {
            String text = String.format(Game.getStringById("priceMoney1ComplexTextValue"), AndroidHelpers.formatNumberWithComas2(newMoney1Price));
            mInfoLayout.addView(constaractView(priceText,text,"cash.png"));
        } else {
            if (newMoney2Price > 0) {
                String text = String.format(Game.getStringById("priceMoney2ComplexTextValue"), AndroidHelpers.formatNumberWithComas2(newMoney2Price));
                mInfoLayout.addView(constaractView(priceText,text,"cash_piaster.png"));
            }
        }

        if (mTimeUpgrade != null && AndroidHelpers.getIntValue(mTimeUpgrade) > 0) {
            String text = String.format(Game.getStringById(R.string.upgradeTimeComplexTextValue), Helpers.timeStrSecond(AndroidHelpers.getIntValue(mTimeUpgrade)));
            String caption = Game.getStringById(R.string.upgradeTimeComplexTextCaption);
            mInfoLayout.addView(constaractView(caption,text,"constract_time.png"));
        }

        TextView t6 = new TextView(activity);
        t6.setTextColor(Color.parseColor("#733600"));
        // The building's upgrade text is rendered as HTML.
        t6.setText(Html.fromHtml(mParams.building.upgradeText()));
        mInfoLayout.addView(t6);


        mResourcesLayout = (LinearLayout)dialog().findViewById(R.id.resourcesLayout);

        scroll = (HorizontalScrollView)dialog().findViewById(R.id.horizontalScrollView1);
        mArrowLeft = (ImageView)dialog().findViewById(R.id.arrowLeft);
        mArrowRight = (ImageView)dialog().findViewById(R.id.arrowRight);

        // update() reads mResourcesLayout and scroll, so these must be looked up before it is
        // called.
        update();
        mArrowLeft.setVisibility(View.INVISIBLE);
        mArrowRight.setVisibility(View.INVISIBLE);

        // Centres the resource strip inside its scroll container while it only takes the width of
        // its cells.
        FrameLayout.LayoutParams l = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        l.gravity = Gravity.CENTER;
        mResourcesLayout.setLayoutParams(l);

        TextView hint = (TextView)dialog().findViewById(R.id.textView6);
        hint.setText(Game.getStringById("actionUpgradeHint"));

        ((Button)dialog().findViewById(R.id.build_but)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionUpgrade();
            }
        });

        ((Button)dialog().findViewById(R.id.cancel_but)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundSystem.playSound(R.raw.mouse_click);
                dialog().dismiss();
            }
        });
        // Heights are only known after the dialog is shown, so the side image is sized to the info
        // block's measured height here, before appear() runs.
        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                RelativeLayout infoLayout = (RelativeLayout)dialog().findViewById(R.id.info_text_image_layout);
                ImageView resources = (ImageView)dialog().findViewById(R.id.imageView2);
                resources.getLayoutParams().height = infoLayout.getHeight();

                appear();
            }
        });

        // Rebuilds the resource cells when "NotifyUpdateWindows" is posted, so the have/need
        // counts follow resource changes while the window is open.
        mNotifyUpdateWindow = new NotificationObserver("NotifyUpdateWindows") {
            public void onMessage(Object sender, Object userData){
                update();
            }
        };

        NotificationCenter.defaultCenter().addObserver(mNotifyUpdateWindow);

        dialog().show();
    }

    /**
     * Holds the constructor argument so that createLandScapeDialog can reach it through mParams.
     */
    private class Params {
        public PvPStela building;

        public Params(PvPStela building) {
            this.building = building;
        }
    }

    private Params mParams;

    public PvPStelaUpgradeWindow(PvPStela building) {
        mParams = new Params(building);

        createDialog();
    }

    /**
     * Pausing the director and turning off touch dispatch keeps the game scene still behind the
     * window; the window itself is built inside a Runnable posted to the GL view, so it is created
     * on the UI thread.
     */
    public static void show(final PvPStela building) {
        if (showed)
            return;

        showed = true;
        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
        CCDirector.sharedDirector().pause();

        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            public void run() {
                new PvPStelaUpgradeWindow(building);
            }
        });
    }

    /**
     * Removing both observers stops update() and dismiss() from being called on a discarded
     * dialog.
     */
    private void onDialogDismiss() {
        showed = false;
        NotificationCenter.defaultCenter().removeObserver(mNotifyUpdateWindow);
        NotificationCenter.defaultCenter().removeObserver(mActionBuildObserver);
        discard();
    }

    /**
     * Builds one requirement cell. The count shows have/need in red when short and in green when
     * enough, e.g. 3 of 10 gives a red "3/10". The info icon shows when the player has enough or
     * when the resource has no money2 price. Tapping a short cell tries to buy the missing amount
     * (7 in the example), and tapping any other cell shows resource info.
     */
    private View constarctResourcesView(final String resName, final int needResources) {
        LayoutInflater inflater = (LayoutInflater) CCDirector.sharedDirector().getActivity().getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final RelativeLayout item = (RelativeLayout) inflater.inflate(R.layout.building_resource_cell, null, false);
        ImageView imNpc = (ImageView) item.findViewById(R.id.npcEmpty);
        ImageView imResource = (ImageView) item.findViewById(R.id.resourceIcon);
        TextView tvCount = (TextView) item.findViewById(R.id.countText);
        TextView tvDesc = (TextView) item.findViewById(R.id.resourceDesc);
        try {
            imNpc.setBackgroundResource(R.drawable.npc_icon_empty);
        } catch (Exception ex) {
            Log.e("Building", "icon item lost");
        }

        mBuilding.upgradeLevel();

        imResource.setImageBitmap(com.garsanex.android.island.services.ServiceLocator.getContentService().getImage("icons/" + mResourcesManager.resourceIconLarge(resName)));

        tvDesc.setText(Game.getStringById(mResourcesManager.resourceNameId(resName)));

        String resText="";
        int curCount = (int)mResourcesManager.resourceCount(resName);
        // The owned count is captured when the cell is built, so taps use that value until
        // update() rebuilds the cells.
        final int haveResources = curCount;
        ImageView infoImage = (ImageView)item.findViewById(R.id.infoImage);

        if (curCount < needResources) {
            resText = curCount + "/" + needResources;
            tvCount.setTextColor(Color.argb(255,220,20,60));
            infoImage.setVisibility(View.INVISIBLE);

        } else
        {
            resText = curCount + "/" + needResources;
            tvCount.setTextColor(Color.argb(255,0,153,0));
            infoImage.setVisibility(View.VISIBLE);
        }

        if (StaticInfo.getResourceMoney2Cost(resName) == 0) {
            infoImage.setVisibility(View.VISIBLE);
        }
        tvCount.setText(resText);

        item.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (needResources > haveResources) {
                    actionBuyResources(resName, (needResources - haveResources));
                }else{
                    WindowUtils.showResourceInfo(resName);
                }
            }
        });

        return item;
    }

    /**
     * The unit price is the resource's money2 cost from StaticInfo, and the resource manager turns
     * that price into the most units the player can afford. The requested count is capped to that
     * limit. A positive price opens the purchase slider, and a zero price only shows resource
     * info.
     */
    private void actionBuyResources(String resName, int count){
        StaticInfo.instance();
        StaticInfo.resourcesShop();

        if (isActive)
            return;

        int price = StaticInfo.getResourceMoney2Cost(resName);

        int maxCount = com.garsanex.android.island.services.ServiceLocator.getProfileState().getResourceManager().getMaxResourceCountDueThePrice(price);

        // When not even one unit is affordable, no window opens, and isActive makes later calls
        // return early.
        if (maxCount <= 0) {
            isActive = true;
            return;
        }

        // Caps the purchase to what can be afforded, e.g. 7 missing with a maximum of 5 buys 5.
        if (count >= maxCount)
            count = maxCount;

        if (price > 0) {
            SliderWindow.show(resName, price, count, count);
        } else {
            WindowUtils.showResourceInfo(resName);
        }

    }

    /**
     * Builds one caption/value row whose icon is loaded from icons/building/; the value text is
     * parsed as HTML, and if the icon fails to load only an error is logged.
     */
    private View constaractView(String caption, String text, String iconName){
        LayoutInflater inflater = (LayoutInflater) CCDirector.sharedDirector().getActivity().getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View item = (RelativeLayout) inflater.inflate(R.layout.building_view_item_cell, null, false);
        TextView tvCaption = (TextView)item.findViewById(R.id.item_caption);
        ImageView imIcon = (ImageView) item.findViewById(R.id.item_image);
        TextView tvText = (TextView)item.findViewById(R.id.item_value);

        TableRow.LayoutParams llp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        // A negative top margin of 5 dp (−10 px at density 2.0) pulls each row up toward the one
        // above.
        llp.setMargins(0,AndroidHelpers.getIntValue(-5*density),0,0);
        item.setLayoutParams(llp);

        tvText.setText(Html.fromHtml(text));
        tvCaption.setText(caption);
        try {
            String fullFilePath = null;
            fullFilePath =  "icons/building/" + iconName;

            imIcon.setImageBitmap(ServiceLocator.getContentService().getImage(fullFilePath));
        } catch (Exception ex) {
            Log.e("Building", "icon item lost");
        }
        return item;
    }

    /**
     * Only a stela at level 0 reaches upgradeForRes; at level 1 or higher the limit alert is shown
     * instead.
     */
    private void actionUpgrade() {
        if (mBuilding == null)
            return;

        SoundSystem.playSound(R.raw.mouse_click);
        int currentLevel = mBuilding.upgradeLevel();

        if ((currentLevel >= 1)) {

            String msg = Game.getStringById(R.string.exp_center_upgrade_limit);

            AlertLayer.showAlert(Game.getStringById(R.string.expeditionary_center),msg,
                    Game.getStringById(R.string.buttonOkText), null);
        }
        else
        {

            upgradeForRes();
        }
    }

    /**
     * Checks every cost entry against the player's balance: money1 against getMoney1, money2
     * against getMoney2, and other types against the resource manager's count. The upgrade only
     * starts when all three checks pass and the map controller allows upgrading this building.
     */
    private void upgradeForRes() {

        if (mCurrentLevelResources == null)
            return;

        ResourceManager resManager = ServiceLocator.getProfileState().getResourceManager();

        boolean resourcesOk = true;
        boolean money1Ok = true;
        boolean money2Ok = true;
        int money1Price = 0;
        int money2Price = 0;

        for (HashMap<String,Object> resDict : mCurrentLevelResources) {
            String type = (String)resDict.get("type");
            if (type.equals("money1"))  {
                money1Price = AndroidHelpers.getIntValue(resDict.get("count"));
                long money1Count = ServiceLocator.getProfileState().getMoney1();
                if (AndroidHelpers.getIntValue(resDict.get("count")) > money1Count)
                    money1Ok = false;

            } else if (type.equals("money2")) {
                money2Price = AndroidHelpers.getIntValue(resDict.get("count"));
                long money2Count = ServiceLocator.getProfileState().getMoney2();
                if (AndroidHelpers.getIntValue(resDict.get("count")) > money2Count)
                    money2Ok = false;
            } else {
                long curCount = resManager.resourceCount(type);
                if (AndroidHelpers.getIntValue(resDict.get("count")) > curCount)
                    resourcesOk = false;
            }
        }

        if (resourcesOk && money1Ok && money2Ok && ServiceLocator.getMap().getController().canUpgradeBuilding(mBuilding)) {
            SoundSystem.playSound(R.raw.mouse_click);
            // The upgrade is started on the controller before any cost is deducted.
            ServiceLocator.getMap().getController().upgradeBuildingBegan(mBuilding,false);

            if (money1Price>0)
                ServiceLocator.getProfileState().applyMoney1(-money1Price);
            if (money2Price>0)
                ServiceLocator.getProfileState().applyMoney2(-money2Price);

            // Each entry's count is passed to applyResource negated, including the honor cost.
            for (HashMap<String,Object> resDict : mCurrentLevelResources) {
                // A count of 50 honor is applied as −50.
                String type = (String)resDict.get("type");
                int count = AndroidHelpers.getIntValue(resDict.get("count"));
                ServiceLocator.getProfileState().getResourceManager().applyResource(type, -count);
            }
            dialog().dismiss();

        }
        else {
            // Only one alert is shown, in this order: special resources, then money1, then money2.
            if (!resourcesOk) {

                AlertLayer.showAlert(Game.getStringById(R.string.warningTitleText),
                        Game.getStringById(R.string.not_enoughs_special_resource),
                        Game.getStringById(R.string.buttonOkText),null,null,null);
            }
            else if (!money1Ok) {
                WindowUtils.showNotEnoughMoneyAlert(1);
            } else if (!money2Ok) {
                WindowUtils.showNotEnoughMoneyAlert(2);
            }
            else {
                // Reached when every balance is enough but the controller refused the upgrade.
                WindowUtils.showNotEnoughResourcesAlert(null,false);
            }
        }
    }

    /**
     * Shows the resource strip (and sets a 120 dp minimum height for the info block) when any cost
     * entry is not money, then rebuilds one cell for each non-money entry. The "honor" entry
     * counts as non-money, so it gets a cell.
     */
    private void update(){

        if (mBuilding == null) return;

        RelativeLayout scrollLayout = (RelativeLayout)dialog().findViewById(R.id.scrollArrowLayout);

        boolean onlyMoney = true;

        for (HashMap<String,Object> resDict : mCurrentLevelResources) {
            String type = (String)resDict.get("type");
            if (!type.equals("money1") && !type.equals("money2"))
                onlyMoney = false;
        }

        RelativeLayout infoLayout = (RelativeLayout)dialog().findViewById(R.id.info_text_image_layout);

        TextView requirements = (TextView)dialog().findViewById(R.id.requirements);

        if (!onlyMoney) {
            mResourcesLayout.setVisibility(View.VISIBLE);
            scroll.setVisibility(View.VISIBLE);
            scrollLayout.setVisibility(View.VISIBLE);
            requirements.setVisibility(View.VISIBLE);
            infoLayout.setMinimumHeight((int)(density*120));
        }

        // Old cells are cleared first so that repeated update() calls do not add duplicate cells.
        mResourcesLayout.removeAllViews();
        for (HashMap<String,Object> resDict : mCurrentLevelResources) {
            String type = (String)resDict.get("type");
            int count = AndroidHelpers.getIntValue(resDict.get("count"));
            if (!type.equals("money1") && !type.equals("money2")) {
                mResourcesLayout.addView(constarctResourcesView(type, count));
            }
        }

    }
}
