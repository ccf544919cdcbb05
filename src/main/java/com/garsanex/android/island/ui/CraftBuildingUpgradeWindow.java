/*
 * Shows a modal upgrade dialog for a craft building, listing the upgrade price after the economy
 * bonus, the upgrade time, the enchants the resource manager lists for level upgradeLevel()+2, and
 * a scrollable row of resource cells. On confirmation it charges the cost and starts the upgrade.
 * The static show methods set a shared flag, stop cocos2d touch dispatch and pause the director,
 * then post construction to the OpenGL view. The dismiss listener queues cleanup onto the GL
 * thread, which clears the flag and unregisters both notification observers. update() builds the
 * resource cells from the building's cost list at setup and again on every NotifyUpdateWindows
 * notification, and each cell's tap either opens a purchase slider for the shortfall or shows
 * resource info.
 */
package com.garsanex.android.island.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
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
import com.garsanex.android.island.buildings.CraftBuilding;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;

public class CraftBuildingUpgradeWindow extends WindowDialog {
	/**
	 * Looked up once, when the window object is created; cell names, icons and counts come from
	 * this manager, while upgradeForRes fetches the manager again at click time.
	 */
	private ResourceManager mResourcesManager  = ServiceLocator.getProfileState().getResourceManager();

    private LinearLayout mInfoLayout;
    private LinearLayout mResourcesLayout;

    private ImageView mArrowLeft;
    private ImageView mArrowRight;

    private HorizontalScrollView scroll;


    private CraftBuilding mBuilding;
    private NotificationObserver mActionBuildObserver;
    /**
     * Upgrade level captured when the dialog is built; it indexes both the upgrade_resources list
     * and the comma-separated upgrade_time string.
     */
    private int mCurrentUpgradeLevel;
    /**
     * Cost entries for the current level taken from the map object info, each a map with a type
     * (money1, money2 or a resource name) and a count. The price rows and upgradeForRes use this
     * list, whereas update() builds the cells from the building's getResourcesForUpdate list.
     */
    private ArrayList<HashMap<String, Object>> mCurrentLevelResources;
    private ArrayList<Object> mResources;
    private String mTimeUpgrade;
    private CraftBuilding.CallbackDelegate mCallbackDelegate = null;
    /**
     * Screen density that turns the dp values used here (55 bottom padding, -5 row margin, 120
     * minimum height) into pixels.
     */
    float density = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density;
    /**
     * Shared by every instance: true from a show call until onDialogDismiss clears it, so a second
     * show call while a window is pending or open returns without doing anything.
     */
    private static boolean showed = false;
    private NotificationObserver mNotifyUpdateWindow;
    private Params mParams;

    /**
     * Set once a purchase tap finds that not even one unit is affordable; from then on
     * actionBuyResources does nothing for the rest of this window's life.
     */
    boolean isActive = false;

    /**
     * Holds the constructor arguments so createLandScapeDialog can read the building and delegate;
     * mParams is assigned before createDialog is called for that reason.
     */
    private class Params {
        CraftBuilding _craftBuilding = null;
        CraftBuilding.CallbackDelegate delegate = null;

        public Params(CraftBuilding building, CraftBuilding.CallbackDelegate del){
            super();
            _craftBuilding = building;
            delegate = del;
        }
    }

    public CraftBuildingUpgradeWindow(CraftBuilding building, CraftBuilding.CallbackDelegate delegate) {
        mParams = new Params(building, delegate);
        createDialog();
    }
    /**
     * Entry point without a delegate. The flag is checked and set on the calling thread, touch
     * dispatch is turned off and the director paused before the window exists, and construction is
     * posted to the OpenGL view so the dialog is built on the UI thread.
     */
    public static void show(final CraftBuilding _craftBuilding) {
        if (showed) {
            return;
        }
        showed = true;
        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
        CCDirector.sharedDirector().pause();

        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new CraftBuildingUpgradeWindow(_craftBuilding, null);
            }
        });
    }

    /**
     * Same as the one-argument show, but the delegate is called after a successful upgrade, just
     * before the dialog closes.
     */
    public static void show(final CraftBuilding _craftBuilding, final CraftBuilding.CallbackDelegate _delegate) {
        if (showed) {
            return;
        }
        showed = true;
        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
        CCDirector.sharedDirector().pause();

        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new CraftBuildingUpgradeWindow(_craftBuilding, _delegate);
            }
        });
    }



	@Override
	public void createLandScapeDialog()
	{
		dialog().setContentView(R.layout.craft_update_view);

        mBuilding = mParams._craftBuilding;
        mCallbackDelegate = mParams.delegate;
        // Cleanup is queued onto the GL thread instead of running in the listener, so the touch
        // dispatcher, the shared flag and the observers are changed on the thread cocos2d runs on.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        onDialogDismiss();
                    }
                });

            }
        });
        // The close button plays a click sound before dismissing; the cancel button further down
        // dismisses without one.
        Button mButClose = (Button) dialog().findViewById(R.id.but_close);
        mButClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundSystem.playSound(R.raw.mouse_click);
                WDDismissDialog();
            }
        });

        // Static info for this building type; the upgrade_resources list and the upgrade_time
        // string are read from it below.
        HashMap mTreeInfo = ServiceLocator.getMapObjectInfo().info(mBuilding.name());
        mInfoLayout = (LinearLayout) dialog().findViewById(R.id.infoLayout);
        final ImageView image = (ImageView) dialog().findViewById(R.id.image);

        ((RelativeLayout) dialog().findViewById(R.id.buttonLayout)).setVisibility(View.VISIBLE);

        // Read once here; update() asks the building for its level on every call, so the price
        // rows and the cells can differ if the level changes while the window is open.
        mCurrentUpgradeLevel = mBuilding.upgradeLevel();
        mResources = (ArrayList<Object>) mTreeInfo.get("upgrade_resources");
        mTimeUpgrade = (String) mTreeInfo.get("upgrade_time");
        // The outer list is indexed by upgrade level, so a building at level 2 reads element 2.
        mCurrentLevelResources = (ArrayList<HashMap<String, Object>>) mResources.get(mCurrentUpgradeLevel);

        // Any ActionPlaceBuilding notification closes this window; the observer is removed again
        // in onDialogDismiss.
        mActionBuildObserver = new NotificationObserver("ActionPlaceBuilding") {
            @Override
            public void onMessage(Object sender, Object data) {
                WDDismissDialog();
            }
        };
        NotificationCenter.defaultCenter().addObserver(mActionBuildObserver);

        ((RelativeLayout) dialog().findViewById(R.id.all_layout)).setPadding(((RelativeLayout) dialog().findViewById(R.id.all_layout)).getPaddingLeft(),((RelativeLayout) dialog().findViewById(R.id.all_layout)).getPaddingTop(),((RelativeLayout) dialog().findViewById(R.id.all_layout)).getPaddingRight(), (int) (55 * density));

        ((RelativeLayout) dialog().findViewById(R.id.sizeLayout)).setVisibility(View.INVISIBLE);

        ((TextView) dialog().findViewById(R.id.title)).setText(Game.getStringById("craft_main_window_title"));

        // Only the presence of an icon name is checked; the bitmap itself is fetched by building
        // name, and a decode failure is printed and leaves the layout's default image in place.
        if (mBuilding.iconName()!=null)
        {
            try {
                image.setImageBitmap(AndroidHelpers.decodeImage(com.garsanex.android.common.BitmapHelpers.getBuildingIcon(mBuilding.name())));
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        final Activity activity = CCDirector.sharedDirector().getActivity();
        // The format receives the level two above the stored upgrade level, so a building at level
        // 1 gets 3.
        final String text = String.format(Game.getStringById("canUpgradeTextShort"), mBuilding.upgradeLevel()+2);

            TextView view = new TextView(activity);
            view.setTextColor(Color.parseColor("#733600"));
            view.setTypeface(null, Typeface.BOLD);

            view.setText(text);
            mInfoLayout.addView(view);


            // If a money type appears twice, the last count wins.
            int money1 = 0;
            int money2 = 0;
            for(HashMap<String, Object> data : mCurrentLevelResources){
                String res = (String) data.get("type");
                if(res.equals("money1")){
                    money1 = AndroidHelpers.getIntValue(data.get("count"));
                }
                if(res.equals("money2")){
                    money2 = AndroidHelpers.getIntValue(data.get("count"));
                }
            }
            // economyBonus is a percentage discount. A bonus of 20 gives a factor of 0.8, so a
            // 1000 price is displayed as 800. upgradeForRes applies the same factor when it checks
            // and charges the money.
            float cardBonus = ServiceLocator.getBonuses().instantBonusValue("economyBonus",null) / 100.0f;
            cardBonus = 1.0f - cardBonus;
            money1 = Math.round(money1 * cardBonus);
            money2 = Math.round(money2 * cardBonus);


            // Only one price row is added: a positive money1 hides any money2 price, and with both
            // at zero no price row appears. Rounding happens first, so a discounted price that
            // rounds to 0 also shows nothing.
            String caption = Game.getStringById("priceMoney1ComplexTextCaption");
            if(money1 > 0){
                String value = String.format(Game.getStringById("priceMoney1ComplexTextValue"), AndroidHelpers.formatNumberWithComas2(money1));
                mInfoLayout.addView(constaractView(caption, value, "cash.png"));
            } else {
                if(money2 > 0){
                    String value = String.format(Game.getStringById("priceMoney2ComplexTextValue"), AndroidHelpers.formatNumberWithComas2(money2));
                    mInfoLayout.addView(constaractView(caption, value, "cash_piaster.png"));
                }
            }
            // upgrade_time holds one seconds value per level, separated by commas. The length test
            // needs an entry beyond the current one: with "60,120,300", level 1 passes (3 > 2) and
            // shows 120 seconds, while level 2 fails (3 > 3) and no time row appears. Values of
            // zero or less add no row either.
            if(mTimeUpgrade != null) {
                String[] times = mTimeUpgrade.split(",");
                if (times.length > mCurrentUpgradeLevel+1) {
                    String info = times[mCurrentUpgradeLevel];
                    if(AndroidHelpers.getIntValue(info) > 0){
                        String time_info = String.format(Game.getStringById(R.string.upgradeTimeComplexTextValue), Helpers.timeStrSecond(AndroidHelpers.getIntValue(info)));
                        String time_caption = Game.getStringById(R.string.upgradeTimeComplexTextCaption);
                        mInfoLayout.addView(constaractView(time_caption, time_info, "constract_time.png"));
                    }
                }
            }
            // Enchants are requested for level upgradeLevel()+2, the same number as in the heading
            // text. Each id becomes a display name followed by a space, and the leading <br> puts
            // a line break above the text once Html.fromHtml parses it.
            ArrayList<String> enchants = ServiceLocator.getProfileState().getResourceManager().getEnchantsByLevel(mCurrentUpgradeLevel+2);
            if(enchants != null && enchants.size() > 0){

                view = new TextView(activity);
                view.setTextColor(Color.parseColor("#733600"));

                String enchant_names = "";
                for(String enchant : enchants){
                    enchant_names = enchant_names + ServiceLocator.getProfileState().getResourceManager().resourceName(Game.getStringById(enchant)) + " ";
                }
                String enchant_text = String.format(Game.getStringById(R.string.craft_building_upgrade_short), enchant_names);
                enchant_text = "<br>" + enchant_text;
                Spanned enchant_formated = Html.fromHtml(enchant_text);
                view.setText(enchant_formated);
                mInfoLayout.addView(view);
            }

        mResourcesLayout = (LinearLayout) dialog().findViewById(R.id.resourcesLayout);
        scroll = (HorizontalScrollView) dialog().findViewById(R.id.horizontalScrollView1);

        mArrowLeft = (ImageView) dialog().findViewById(R.id.arrowLeft);
        mArrowRight = (ImageView) dialog().findViewById(R.id.arrowRight);

            // Fills the resource cells now; the arrow handlers and touch listener below read
            // mResourcesLayout's children, so this runs after the layout fields are bound.
            update();

            mArrowLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionArrowLeft(scroll);
                }
            });

            mArrowRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionArrowRight(scroll);
                }
            });

        // The scroll starts at 0, so the left arrow begins greyed out; the same filter marks
        // whichever arrow cannot move any further.
        final ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0); //0 means grayscale
        final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

        mArrowLeft.setColorFilter(filter);

        // Recomputes arrow greying on each touch. The right-end test assumes every cell is as wide
        // as the first: with 4 cells of 100 px and a 250 px wide view, the end counts as reached
        // at scrollX 150. Returning false leaves the touch to the scroll view, so scrolling still
        // works.
        scroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mResourcesLayout.getChildCount() >0) {
                    if (scroll.getScrollX()==0)
                    {
                        mArrowLeft.setColorFilter(filter);
                        mArrowRight.setColorFilter(null);
                    }
                    else if ((scroll.getScrollX()+scroll.getWidth())>=(mResourcesLayout.getChildAt(0).getWidth()*mResourcesLayout.getChildCount()))
                    {
                        mArrowLeft.setColorFilter(null);
                        mArrowRight.setColorFilter(filter);
                    }
                    else
                    {
                        mArrowLeft.setColorFilter(null);
                        mArrowRight.setColorFilter(null);
                    }
                }
                return false;
            }
        });

        ((TextView) dialog().findViewById(R.id.textView6)).setText(Game.getStringById("actionUpgradeHint"));

        ((Button) dialog().findViewById(R.id.build_but)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionUpgrade();
            }

        });

        ((Button) dialog().findViewById(R.id.cancel_but)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WDDismissDialog();
            }
        });

        // Runs when the dialog is shown: the leaf image takes the info layout's current height,
        // then appear() is called.
        dialog().setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                RelativeLayout infoTextImageLayout = (RelativeLayout) dialog().findViewById(R.id.info_text_image_layout);
                ImageView leaf = (ImageView) dialog().findViewById(R.id.imageView2);
                leaf.getLayoutParams().height = infoTextImageLayout.getHeight();

                appear();
            }
        });


        // Rebuilds the resource cells each time NotifyUpdateWindows is posted, so counts and
        // colours follow the player's current stock.
        mNotifyUpdateWindow = new NotificationObserver("NotifyUpdateWindows") {
            @Override
            public void onMessage(Object sender, Object data) {
                update();
            }
        };
        NotificationCenter.defaultCenter().addObserver(mNotifyUpdateWindow);

        WDShowDialog();
	}

    /**
     * Touch dispatch is restored before the flag check, so it is re-enabled even if the flag was
     * already cleared. Both observers were registered in createLandScapeDialog and are removed
     * here, so they stop calling into this window.
     */
    private void onDialogDismiss() {
        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(true);
        if (!showed) {
            return;
        }
        showed = false;

        NotificationCenter.defaultCenter().removeObserver(mNotifyUpdateWindow);
        NotificationCenter.defaultCenter().removeObserver(mActionBuildObserver);
        discard();
    }

    /**
     * Builds one resource cell showing owned/needed counts. Example: 3 owned and 5 needed gives
     * "3/5" in red with the info icon hidden, and a tap asks to buy 2; 5 owned gives green text
     * with the icon shown, and a tap opens resource info. haveResources is captured here, so a
     * cell shows new stock only after update() rebuilds it.
     */
    private View constarctResourcesView(final String resName, final int needResources) {
		LayoutInflater inflater = (LayoutInflater) CCDirector.sharedDirector().getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.building_resource_cell, null, false);

		ImageView npcEmpty = (ImageView) view.findViewById(R.id.npcEmpty);
        final ImageView resourceIcon = (ImageView) view.findViewById(R.id.resourceIcon);
		TextView tvCount = (TextView) view.findViewById(R.id.countText);
		TextView resourceDesc = (TextView) view.findViewById(R.id.resourceDesc);

        try {
            npcEmpty.setBackgroundResource(R.drawable.npc_icon_empty);
        } catch (Exception e){
            Log.e("Building", "icon item lost");
        }
        mBuilding.upgradeLevel();
        Bitmap bmp = ServiceLocator.getContentService().getImage("icons/" + mResourcesManager.resourceIconLarge(resName));
        resourceIcon.setImageBitmap(bmp);
        resourceDesc.setText(Game.getStringById(mResourcesManager.resourceNameId(resName)));

        String decsBundle = "";
        ImageView infoImage = (ImageView) view.findViewById(R.id.infoImage);
        final int haveResources = (int) mResourcesManager.resourceCount(resName);
        if(haveResources < needResources){
            decsBundle = haveResources + "/" + needResources ;
            tvCount.setTextColor(Color.argb(255, 220, 20, 60));
            infoImage.setVisibility(View.INVISIBLE);
        } else {
            decsBundle = haveResources + "/" + needResources;
            tvCount.setTextColor(Color.argb(255, 0, 153, 0));
            infoImage.setVisibility(View.VISIBLE);
        }
        // A resource with no money2 price always shows the info icon, even when the player is
        // short of it.
        if(StaticInfo.getResourceMoney2Cost(resName) == 0){
            infoImage.setVisibility(View.VISIBLE);
        }
        tvCount.setText(decsBundle);

        View.OnClickListener dialogListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(needResources > haveResources){
                    actionBuyResources(resName, needResources - haveResources);
                } else {
                    WindowUtils.showResourceInfo(resName);
                }
            }
        };
        view.setOnClickListener(dialogListener );

		return view;

	}
    /**
     * The shortfall is capped at what the player can pay for: needing 7 when
     * getMaxResourceCountDueThePrice returns 4 opens the slider with 4 as both values. A resource
     * with no money2 price opens the info window instead of a slider.
     */
    private void actionBuyResources(String name, int neededList){
        StaticInfo.instance();
        StaticInfo.resourcesShop();
        if (!isActive) {
            int money2Value = StaticInfo.getResourceMoney2Cost(name);
            int maxCount = ServiceLocator.getProfileState().getResourceManager().getMaxResourceCountDueThePrice(money2Value);

            if(maxCount > 0) {
                if (neededList >= maxCount) {
                    neededList = maxCount;
                }
            } else {
                // A zero maximum ends here without any message and latches isActive.
                isActive = true;
                return;
            }
            if(money2Value > 0) {
                SliderWindow.show(name, money2Value, neededList,neededList);
            } else {
                WindowUtils.showResourceInfo(name);
            }
        }

    }
    /**
     * Builds one caption, icon and value row for the info list; the value is parsed with
     * Html.fromHtml, and a missing icon under icons/building/ is logged while the row is still
     * returned.
     */
    private View constaractView(String caption, String value, String image_resourse ){
        LayoutInflater inflater = (LayoutInflater) CCDirector.sharedDirector().getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.building_view_item_cell, null, false);
        TextView tvCaption = (TextView) view.findViewById(R.id.item_caption);
        ImageView mImage = (ImageView) view.findViewById(R.id.item_image);
        TextView mValue = (TextView) view.findViewById(R.id.item_value);
        TableRow.LayoutParams params = new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT);
        // A negative top margin of 5 dp pulls each row up against the one above it.
        params.setMargins(0, AndroidHelpers.getIntValue(-5 * density), 0, 0);
        view.setLayoutParams(params);
        mValue.setText(Html.fromHtml(value));
        tvCaption.setText(caption);


        try{
            mImage.setImageBitmap(ServiceLocator.getContentService().getImage("icons/building/" + image_resourse ));

        } catch (Exception e){
            Log.e("Building", "icon item lost");
        }
        return view;
    }

    /**
     * Scrolls back to the previous cell boundary, using the first cell's width as the step. With
     * 100 px cells, scrollX 250 moves to 200 and scrollX 200 moves to 100; at 0 nothing moves.
     * Arrow greying is then recomputed from the resulting position with the same tests as the
     * touch listener.
     */
    private void actionArrowLeft(HorizontalScrollView scroll){
        int x0 = scroll.getScrollX();
        if (mResourcesLayout.getChildCount()>0) {
            final ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0); //0 means grayscale
            final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

            int dx = mResourcesLayout.getChildAt(0).getWidth();
            int cand = x0 % dx;
            if (cand!=0)
            {
                scroll.scrollTo(x0-cand, scroll.getScrollY());
            }
            else if (cand==0 && x0!=0)
            {
                scroll.scrollTo(x0-dx, scroll.getScrollY());
            }

            if (scroll.getScrollX()==0)
            {
                mArrowLeft.setColorFilter(filter);
                mArrowRight.setColorFilter(null);
            }
            else if ((scroll.getScrollX()+scroll.getWidth())>=(dx*mResourcesLayout.getChildCount()))
            {
                mArrowRight.setColorFilter(filter);
                mArrowLeft.setColorFilter(null);
            }
            else
            {
                mArrowLeft.setColorFilter(null);
                mArrowRight.setColorFilter(null);
            }
        }
    }

    /**
     * Scrolls forward to the next cell boundary. Since x0 % dx is below dx, dx - cand is positive
     * for any positive width, so the first branch is taken: with 100 px cells, scrollX 250 moves
     * to 300 and scrollX 200 moves to 300 as well.
     */
    private void actionArrowRight(HorizontalScrollView scroll){
        int x0 = scroll.getScrollX();
        if (mResourcesLayout.getChildCount()>0) {
            final ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0); //0 means grayscale
            final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

            int dx = mResourcesLayout.getChildAt(0).getWidth();
            int cand = x0 % dx;

            if (dx-cand!=0)
            {
                scroll.scrollTo(x0+(dx-cand), scroll.getScrollY());
            }
            else if (dx-cand==0 && x0!=0)
            {
                scroll.scrollTo(x0+dx, scroll.getScrollY());
            }

            if (scroll.getScrollX()==0)
            {
                mArrowLeft.setColorFilter(filter);
                mArrowRight.setColorFilter(null);
            }
            else if ((scroll.getScrollX()+scroll.getWidth())>=(dx*mResourcesLayout.getChildCount()))
            {
                mArrowRight.setColorFilter(filter);
                mArrowLeft.setColorFilter(null);
            }
            else
            {
                mArrowLeft.setColorFilter(null);
                mArrowRight.setColorFilter(null);
            }
        }
    }
    /**
     * Checks run in order: an enchant in progress blocks the upgrade with a busy alert, a level of
     * 4 or more shows the maximum-level message, and only then are the costs checked and charged.
     */
    private void actionUpgrade() {
        if(mBuilding == null){
            return;
        }
        SoundSystem.playSound(R.raw.mouse_click);


        if(mBuilding.getEnchantInProgress() != null && mBuilding.getEnchantInProgress().size() > 0){
            AlertLayer.showAlert(Game.getStringById(R.string.warningTitleText), Game.getStringById(R.string.craftItemWindowBusy),Game.getStringById(R.string.buttonOkText), null);
            return;
        }
        if (mBuilding.upgradeLevel()>=4)
        {
            String text = Game.getStringById(R.string.craft_building_upgrade_2);
            AlertLayer.showAlert(Game.getStringById(R.string.craft_main_window_title),
                    text ,
                    Game.getStringById(R.string.buttonOkText),null);
            return;
        }
        upgradeForRes();


    }
    /**
     * Every cost is checked before anything is charged: money against the discounted price, other
     * resources against their listed count. Only if all checks pass and the map controller allows
     * the upgrade does the code start it, deduct money and resources, call the delegate and post
     * ActionCloseWindow before closing the dialog.
     */
    private void upgradeForRes(){
        if(mCurrentLevelResources == null){
            return;
        }
        ResourceManager mResourceManager = ServiceLocator.getProfileState().getResourceManager();
        boolean haveEnoughResources = true;
        boolean haveEnoughMoney1 = true;
        boolean haveEnoughMoney2 = true;
        int money1 = 0;
        int money2 = 0;
        float cardBonus = 1.0f - ServiceLocator.getBonuses().instantBonusValue("economyBonus",null) / 100.0f;
        for(HashMap<String, Object> data : mCurrentLevelResources){
            String res = (String) data.get("type");
            if(res.equals("money1")){
                money1 = Math.round(AndroidHelpers.getIntValue(data.get("count")) * cardBonus);
                // Affordability is checked against the discounted price shown in the window.
                if(money1 > ServiceLocator.getProfileState().getMoney1()){
                    haveEnoughMoney1 = false;
                }
            } else if(res.equals("money2")){
                money2 = Math.round(AndroidHelpers.getIntValue(data.get("count")) * cardBonus);
                if(money2 > ServiceLocator.getProfileState().getMoney2()){
                    haveEnoughMoney2 = false;
                }
            } else {
                if(AndroidHelpers.getIntValue(data.get("count")) > mResourceManager.resourceCount(res)){
                    haveEnoughResources = false;
                }
            }
        }
        if(haveEnoughMoney1 && haveEnoughMoney2 && haveEnoughResources && ServiceLocator.getMap().getController().canUpgradeBuilding(mBuilding)){

            SoundSystem.playSound(R.raw.mouse_click);
            // The upgrade is begun before any cost is taken off the profile.
            ServiceLocator.getMap().getController().upgradeBuildingBegan(mBuilding, false);
            if(money1 > 0){
                ServiceLocator.getProfileState().applyMoney1(-money1);
            }
            if(money2 > 0){
                ServiceLocator.getProfileState().applyMoney2(-money2);
            }

            // Every non-money entry is deducted through applyResource with its negated count;
            // money1 and money2 were charged above.
            for(HashMap<String, Object> data : mCurrentLevelResources){
                String res = (String) data.get("type");
                if(res.equals("money1") || res.equals("money2")){
                    continue;
                }
                int count = AndroidHelpers.getIntValue(data.get("count"));
                ServiceLocator.getProfileState().getResourceManager().applyResource(res, -count);
            }

            if(mCallbackDelegate!= null){
                mCallbackDelegate.call();
            }
            NotificationCenter.defaultCenter().postNotification("ActionCloseWindow", null, "CraftUpdateWindow");
            WDDismissDialog();
        } else if(!haveEnoughResources){

            AlertLayer.showAlert(Game.getStringById(R.string.warningTitleText),
                    Game.getStringById(R.string.not_enoughs_special_resource), Game.getStringById(R.string.buttonOkText), null,null, null);

        } else {
            if(!haveEnoughMoney1){
                WindowUtils.showNotEnoughMoneyAlert(1);
            } else if(!haveEnoughMoney2){
                WindowUtils.showNotEnoughMoneyAlert(2);
            } else {
                WindowUtils.showNotEnoughResourcesAlert(null, false);
            }
        }
    }
	
	/**
	 * Returns 0 when the type does not appear in the level's list.
	 */
	private int getResourcesYouNeed(int parentLevel, String name){
		
        int upgradeLevel = mBuilding.upgradeLevel();
        ArrayList resourcesForUpdate = mBuilding.getResourcesForUpdate();
        // The cost list is read from getResourcesForUpdate at the current level. The parentLevel
        // argument is ignored, and if a type appears more than once, the last count wins.
        ArrayList<HashMap<String,Object>> updateLevelData = (ArrayList<HashMap<String,Object>>) resourcesForUpdate.get(upgradeLevel);
        int count = 0;
        for (HashMap<String,Object> el : updateLevelData)
        {

            String resName = (String) el.get("type");
            if (resName.equals(name))
            {
                count = AndroidHelpers.getIntValue(el.get("count"));
            }
        }
		return count;
	}
    /**
     * Builds the resource row from getResourcesForUpdate at the building's current level. If any
     * entry is not money, the scroll section, arrows and requirements text are made visible and
     * the info area gets a 120 dp minimum height; nothing here hides them again when only money is
     * needed.
     */
    private void update() {

        if (mBuilding==null) {
            return;
        }
        RelativeLayout scrollArrowLayout = (RelativeLayout) dialog().findViewById(R.id.scrollArrowLayout);
        int upgradeLevel = mBuilding.upgradeLevel();
        ArrayList resourcesForUpdate = mBuilding.getResourcesForUpdate();
        ArrayList<HashMap<String,Object>> updateLevelData = (ArrayList<HashMap<String,Object>>) resourcesForUpdate.get(upgradeLevel);

        boolean isOnlyMoney = true;
        for (HashMap<String,Object> res : updateLevelData)
        {
            String type = (String) res.get("type");
            if (!(type.equals("money1") || type.equals("money2")))
            {
                isOnlyMoney = false;
            }
        }
        RelativeLayout infoTextImageLayout = (RelativeLayout) dialog().findViewById(R.id.info_text_image_layout);
        TextView requirements = (TextView) dialog().findViewById(R.id.requirements);

        if (!isOnlyMoney) {
            mResourcesLayout.setVisibility(View.VISIBLE);
            scroll.setVisibility(View.VISIBLE);
            scrollArrowLayout.setVisibility(View.VISIBLE);
            requirements.setVisibility(View.VISIBLE);


            infoTextImageLayout.setMinimumHeight((int) (density * 120));
        }
        // Clearing first means repeated calls from the notification observer replace the cells
        // instead of adding duplicates; money entries never get a cell.
        mResourcesLayout.removeAllViews();
        for (HashMap<String,Object> res : updateLevelData)
        {
            String type = (String) res.get("type");
            int count = AndroidHelpers.getIntValue(res.get("count"));
            if (!(type.equals("money1") || type.equals("money2"))) {
                mResourcesLayout.addView(constarctResourcesView(type, count));

            }
        }
    }
}
