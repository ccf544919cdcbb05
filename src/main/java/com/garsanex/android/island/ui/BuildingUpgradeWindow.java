/*
 * Builds and shows the dialog that previews a building's next upgrade level and starts that
 * upgrade. The static show() methods let only one window exist at a time through a shared flag,
 * stop cocos touch dispatch, and post construction to the UI thread. The constructor stores the
 * building and optional delegate in Params and calls createDialog. createLandScapeDialog then
 * fills rows for price, time, profit, experience, energy and staff from buffs, bonuses, enchants
 * and totems. update() rebuilds the resource-requirement cells, and runs again on every
 * "NotifyUpdateWindows" notification. The upgrade button goes through actionUpgrade, and possibly
 * upgradeForRes, before dismissing. Dismissal restores touch dispatch, clears the flag and
 * unregisters the observer.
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
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.BitmapHelpers;
import com.garsanex.android.common.LogManager;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.AlertSingleLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.Helpers;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.TutorialController;
import com.garsanex.android.island.buildings.AdminBuilding;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.types.CGPoint;

@SuppressWarnings("rawtypes")
public class BuildingUpgradeWindow extends WindowDialog {
    /**
     * Carries the building and optional delegate from construction to createLandScapeDialog and
     * the upgrade button handlers.
     */
    private Params mParams;
    /**
     * Fetched once when the instance is built; resource cells use it for icon names, display names
     * and owned counts.
     */
    private ResourceManager mResourcesManager = ServiceLocator.getProfileState().getResourceManager();
    /**
     * Holds one cell per required resource and is refilled by update(); the arrow scrolling math
     * takes the first child's width as the width of every cell.
     */
    private LinearLayout mResourcesLayout;
    private LinearLayout mInfoLayout;
    private ImageView mArrowLeft;
    private ImageView mArrowRight;
    /**
     * Registered at the end of createLandScapeDialog and removed in the dismiss cleanup, so
     * update() is only pushed while the dialog is alive.
     */
    private NotificationObserver mNotifyUpdateWindow;
    /**
     * Set in createLandScapeDialog and set to null as soon as an upgrade begins, which turns later
     * update() and actionUpgrade() calls into no-ops.
     */
    private Building mBuilding;
    private HorizontalScrollView scroll = null;
    /**
     * Converts dp sizes to pixels for margins and offsets; at density 2, the -5 dp cell margin
     * becomes -10 px and the 120 dp minimum height becomes 240 px.
     */
    float density = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density;
    /**
     * Once true, actionBuyResources returns immediately for the rest of this window's life; the
     * shown code sets it only when not even one unit can be afforded.
     */
    boolean isActive = false;

    /**
     * Static, so it is shared by all instances: show() sets it, and the dismiss cleanup,
     * initDialogFail and each early return in the tutorial onShow path clear it.
     */
    private static boolean mShowed = false;

    /**
     * Returns at once if a window is already pending or open. Otherwise it turns off cocos touch
     * dispatch so the scene behind stops taking touches. Construction is posted through the GL
     * view, so it runs on the Android UI thread, where views may be created.
     */
    public static void show(final Building _building, final BuildingWindowNew.CallbackDelegateBuildingWindow delegate) {
	if (mShowed) {
	    return;
	}
	mShowed = true;
	CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
	CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
	    public void run(){
		// The constructor itself builds and shows the dialog, so the reference does not need to be
		// kept.
		BuildingUpgradeWindow dlg = new BuildingUpgradeWindow(_building, delegate);
	    }
	});
    }

    /**
     * Same flow as the other overload, but with no delegate, so the upgrade button skips the
     * callback.
     */
    public static void show(final Building _building) {
	if (mShowed) {
	    return;
	}
	mShowed = true;
	CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
	CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
	    public void run(){
		BuildingUpgradeWindow dlg = new BuildingUpgradeWindow(_building, null);
	    }
	});
    }

    /**
     * Only records its arguments before createDialog runs; the building is not read until
     * createLandScapeDialog copies it into mBuilding.
     */
    public BuildingUpgradeWindow(Building _building, final BuildingWindowNew.CallbackDelegateBuildingWindow delegate) {
	mParams = new Params(_building, delegate);
	this.createDialog();
    }
    
    /**
     * Builds a row in the plain style, where only HTML tags inside value add emphasis.
     */
    private View constaractView(String caption, String value, String imageName) {
	return constaractView(caption, value, imageName, false);
    }
    
    /**
     * Inflates one caption, icon and value row for the info list. The value is parsed as HTML, so
     * callers can mark only the increase in bold and color. With velued set, the whole value is
     * bold and recolored instead. The icon is loaded from icons/building/ plus imageName.
     */
    private View constaractView(String caption, String value, String imageName, boolean velued) {
	LayoutInflater inflater = (LayoutInflater) CCDirector.sharedDirector().getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	RelativeLayout itemView = (RelativeLayout) inflater.inflate(R.layout.building_view_item_cell, null, false);
	TextView textCaption = (TextView)itemView.findViewById(R.id.item_caption);
	ImageView imageItem = (ImageView)itemView.findViewById(R.id.item_image);
	TextView textItem = (TextView)itemView.findViewById(R.id.item_value);
	TableRow.LayoutParams relativeParams =
		new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	// The negative top margin of 5 dp pulls each row up against the one above, so the list stays
	// compact.
	relativeParams.setMargins(0, ((int)(-5 * density)), 0, 0);
	itemView.setLayoutParams(relativeParams);
	
	textItem.setText(Html.fromHtml(value));
	if(velued == true){
	    textItem.setTextColor(Color.parseColor("#0E760E"));
	    textItem.setTypeface(null, Typeface.BOLD);
	}
	
	textCaption.setText(caption);
	// A missing icon is only logged; the row is still returned without an image, so one lost asset
	// does not break the window.
	try {
	    imageItem.setImageBitmap(ServiceLocator.getContentService().getImage("icons/building/" + imageName));
	} catch (Exception e) {
	    Log.e("Building", "icon item lost");
	}   
	return itemView;
    }
    
    /**
     * Builds a cell for one required resource and compares the owned count with count. With 3
     * owned and 5 needed, it shows "3/5" in the shortage color, and a tap opens the buy flow for
     * 2. With 7 owned and 5 needed, it shows "5" followed by the pieces text, and a tap opens the
     * resource info.
     */
    private View constarctResourcesView(String type, int count) {
	LayoutInflater inflater = (LayoutInflater) CCDirector.sharedDirector().getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	RelativeLayout resView = (RelativeLayout) inflater.inflate(R.layout.building_resource_cell, null, false);
	ImageView empty = (ImageView)resView.findViewById(R.id.npcEmpty);
	ImageView resourceIcon = (ImageView)resView.findViewById(R.id.resourceIcon);
	TextView countText = (TextView)resView.findViewById(R.id.countText);
	TextView resName = (TextView)resView.findViewById(R.id.resourceDesc);

	try {
	    empty.setBackgroundResource(R.drawable.npc_icon_empty);
	} catch (Exception e) {
	    Log.e("Building", "icon item lost");
	}
	
	mBuilding.upgradeLevel();
	
	String selectedbuildres = "icons/" + mResourcesManager.resourceIconLarge(type);
	resourceIcon.setImageBitmap(ServiceLocator.getContentService().getImage(selectedbuildres));
	resName.setText(Game.getStringById(mResourcesManager.resourceNameId(type)));
	
	// The owned count is truncated to int and captured when the cell is built, so it is only
	// refreshed when update() rebuilds the cells.
	final int haveResources = (int) mResourcesManager.resourceCount(type);	
	String text;
	if (haveResources < count) {
	    text = haveResources + "/" + count;
	    countText.setTextColor(Color.argb(0xff, 0xdc, 0x14, 0x3c));
	} else {
	    text = count + " " + Game.getStringById(R.string.soc_pcsText);
	    countText.setTextColor(Color.argb(0xff, 0x0, 0x99, 0x0));
	}	
	countText.setText(text);
	// Final copies let the click listener use the type and count after this method returns.
	final String resourceId = type;
	final int needResource = count;
	
	resView.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		// The shortfall is needed minus owned, and it is only positive when the cell was drawn in
		// the shortage state.
		if (needResource > haveResources) {					
		    int needResCount = needResource - haveResources;
		    actionBuyResources(resourceId, needResCount);		    
		} else {
		    WindowUtils.showResourceInfo(resourceId);
		}
		
	    }
	});
	
	return resView;
    }
    
    /**
     * Opens the purchase slider for a resource paid in money2. It reads the unit price, asks the
     * resource manager how many units that money can buy, and caps the request at that amount. For
     * example, if 10 are needed but only 4 are affordable, the slider opens at 4 with a maximum of
     * 4.
     */
    private void actionBuyResources(String type, int needRes) {	
	// These static calls come before the price lookup.
	StaticInfo.instance();
	StaticInfo.resourcesShop();
	
	if (isActive == true){
	    return;
	}
	
	int piasters = StaticInfo.getResourceMoney2Cost(type);
	int facturesCount = ServiceLocator.getProfileState().getResourceManager().getMaxResourceCountDueThePrice(piasters);
	
	// When nothing is affordable, no slider opens, and isActive blocks every later request from
	// this window.
	if (facturesCount <= 0){
	    isActive = true;
	    return;
	}
	
	if (needRes >= facturesCount) {
	    needRes = facturesCount;
	}
	
	SliderWindow.show(type,
                          piasters,
                          needRes,
                          needRes);
    }
    
    @Override
    public void createLandScapeDialog() {
	// Copied here rather than in the constructor; every listener and update() below reads
	// mBuilding, not Params.
	mBuilding = mParams._building;
	dialog().setContentView(R.layout.building_view_new);

	// The cleanup is queued onto the GL thread, so the flag reset, observer removal, director
	// resume and touch re-enable run on the game's own thread. discard() runs at once on the UI
	// thread.
	dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
	    @Override
	    public void onDismiss(final DialogInterface dialog) {
		CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {

		    @Override
		    public void run() {
			mShowed = false;
			NotificationCenter.defaultCenter().removeObserver(mNotifyUpdateWindow);
			CCDirector.sharedDirector().resume();
			CCTouchDispatcher.sharedDispatcher().setDispatchEvents(true);
		    }
		});
		
		discard();
	    }
	});

	final Button but_close = (Button) dialog().findViewById(R.id.but_close);
	but_close.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View _v) {
		// While the tutorial is running the close button does nothing, so the player cannot leave
		// a guided step.
		if (!TutorialController.sharedController().isOver())
		    return;
		SoundSystem.playSound(R.raw.mouse_click);
		dialog().dismiss();
	    }
	});

	// Static info for this building type; the presence of a "piastres" key later selects the
	// money2 icon for the profit row.
	HashMap buildingInfo = ServiceLocator.getMapObjectInfo().info(mBuilding.name());
	boolean hasPiastres = buildingInfo.containsKey("piastres");
	// The grid, action row and corner arrows of the inflated layout are not used by this window
	// and are hidden.
	GridView grid = (GridView) dialog().findViewById(R.id.gridView1);
	grid.setVisibility(View.GONE);
	
	mInfoLayout = (LinearLayout) dialog().findViewById(R.id.infoLayout);
	
	LinearLayout actionsLayout = (LinearLayout) dialog().findViewById(R.id.actions_layout);
	actionsLayout.setVisibility(View.GONE);
	
	RelativeLayout cornerLayout = (RelativeLayout) dialog().findViewById(R.id.arrow_container);
	cornerLayout.setVisibility(View.GONE);
	
	ImageView buildingImage = (ImageView) dialog().findViewById(R.id.image);
	RelativeLayout buttonLayout = (RelativeLayout) dialog().findViewById(R.id.buttonLayout);
	buttonLayout.setVisibility(View.VISIBLE);
        
	RelativeLayout leftLayout = (RelativeLayout) dialog().findViewById(R.id.info_text_image_layout);
	TextView requirements = (TextView) dialog().findViewById(R.id.requirements);
	// A resource upgrade shows the requirements label and reserves at least 120 dp on the left so
	// the resource strip fits.
	if (mBuilding.isUpgradeForResources()) {
	    requirements.setVisibility(View.VISIBLE);
	    leftLayout.setMinimumHeight((int)(120 * density));
	};

	RelativeLayout bottomLayout = (RelativeLayout) dialog().findViewById(R.id.all_layout);
	// Only the bottom padding changes, to 55 dp; the other three sides keep the values from the
	// layout.
	bottomLayout.setPadding(bottomLayout.getPaddingLeft(), bottomLayout.getPaddingTop(), bottomLayout.getPaddingRight(), (int)(55.0 * density));
        
	RelativeLayout sizeLayout = (RelativeLayout) dialog().findViewById(R.id.sizeLayout);
        sizeLayout.setVisibility(View.INVISIBLE);
        ImageView sizeImage = (ImageView) dialog().findViewById(R.id.sizeImage);
        TextView sizeText = (TextView) dialog().findViewById(R.id.sizeText);

	final TextView title = (TextView) dialog().findViewById(R.id.title);

	// The building name doubles as a string key for the title.
	title.setText(Game.getStringById(mBuilding.name()));

	// For the admin building the picture uses the next-level skin, so the player sees the result
	// of the upgrade; any decode failure is printed and leaves the image empty.
	if (mBuilding.iconName() != null) {
	    try {
	        String iconName = mBuilding.name();
	        if (mBuilding.name().equals("admin")) {
	            iconName = ((AdminBuilding)mBuilding).buildingSkinNextLevel();
	        }
	        buildingImage.setImageBitmap(AndroidHelpers.decodeImage(BitmapHelpers.getBuildingIcon(iconName)));	   
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}
        
        // A size of 3 shows "3x3" next to the size icon; zero or less leaves these views
        // untouched.
        int size = AndroidHelpers.getIntValue(buildingInfo.get("size"));
        if (size > 0){
            sizeImage.setVisibility(View.VISIBLE);
            sizeText.setVisibility(View.VISIBLE);
            try {
                Bitmap bmp = ServiceLocator.getContentService().getImage("icons/building/size.png");
                sizeImage.setImageBitmap(bmp);
            } catch (Exception e) {
                Log.e("Building", "icon item lost");
            }
            String sizeTextValue = String.valueOf(size) + "x" + String.valueOf(size);
            sizeText.setText(sizeTextValue);
        }

	Activity act = CCDirector.sharedDirector().getActivity();
	String textComplite = Game.getStringById("canUpgradeTextShort");
	// The header refers to the level being reached, so a building at level 4 shows 5.
	String text = String.format(textComplite, mBuilding.upgradeLevel() + 1);
	TextView txt = new TextView(act);
	txt.setTextColor(Color.parseColor("#733600"));
	txt.setTypeface(null, Typeface.BOLD);

	txt.setText(text);
	mInfoLayout.addView(txt);

	// Price
	int upgradeCost = mBuilding.upgradeCost();
	String textComplite1 = Game.getStringById(R.string.priceMoney1ComplexTextValue);
	String textComplite2 = Game.getStringById(R.string.priceMoney1ComplexTextCaption);
	String imageName = "cash.png";
	// Gold upgrades swap in the money2 icon and upgradeGoldCost; the same cost source is checked
	// again in upgradeForRes.
	if (mBuilding.isGoldUpdate()) {
	    imageName = "cash_piaster.png";
	    textComplite1 = Game.getStringById(R.string.priceMoney1ComplexTextValue);
	    textComplite2 = Game.getStringById(R.string.priceMoney1ComplexTextCaption);
	    upgradeCost = mBuilding.upgradeGoldCost();
	};
	text = String.format(textComplite1, AndroidHelpers.formatNumberWithComas2(upgradeCost));
	
	// Buff "mult" values are percentages turned into fractions, and "add" values are used as they
	// are. Only a non-zero reduction for the current marathon week, together with a building of
	// that week's category, highlights the price row. The shown price is not changed here.
	float reduceUpgradeCostMult1Week = ServiceLocator.getBonuses().valueForBuffParam("marathon_reduce_upgrade_cost_1_week", "mult") / 100.0f;
	float reduceUpgradeCostMult2Week = ServiceLocator.getBonuses().valueForBuffParam("marathon_reduce_upgrade_cost_2_week", "mult") / 100.0f;
	float reduceUpgradeCostMult3Week = ServiceLocator.getBonuses().valueForBuffParam("marathon_reduce_upgrade_cost_3_week", "mult") / 100.0f;
	
	int reduceUpgradeCostAdd1Week = ServiceLocator.getBonuses().valueForBuffParam("marathon_reduce_upgrade_cost_1_week", "add");
	int reduceUpgradeCostAdd2Week = ServiceLocator.getBonuses().valueForBuffParam("marathon_reduce_upgrade_cost_2_week", "add");
	int reduceUpgradeCostAdd3Week = ServiceLocator.getBonuses().valueForBuffParam("marathon_reduce_upgrade_cost_3_week", "add");
	
	// region types: 2 - money2 region, 4 - residential area
	if (((reduceUpgradeCostMult1Week != 0 || reduceUpgradeCostAdd1Week != 0) && (ServiceLocator.getGameService().getMarathonWeek() == 0 && (mBuilding.regionType() == 2 || mBuilding.money2() > 0))) ||
	    ((reduceUpgradeCostMult2Week != 0 || reduceUpgradeCostAdd2Week != 0) && (ServiceLocator.getGameService().getMarathonWeek() == 1 && (mBuilding.regionType() == 4))) ||
	    ((reduceUpgradeCostMult3Week != 0 || reduceUpgradeCostAdd3Week != 0) && (ServiceLocator.getGameService().getMarathonWeek() == 2 && (mBuilding.isBlueprint())))) {
    	    mInfoLayout.addView(constaractView(textComplite2, text, imageName, true));
    	} else {
	    mInfoLayout.addView(constaractView(textComplite2, text, imageName));
	};

	// constract time
	if (mBuilding.upgradeLevel() < mBuilding.maxUpgradeLevel()) {
	    textComplite1 = Game.getStringById("upgradeTimeComplexTextValue");
	    textComplite2 = Game.getStringById("upgradeTimeComplexTextCaption");
	    imageName = "constract_time.png";
	    int time = mBuilding.upgradeTime();

	    float reduceUpgradeTimeMultEnergyBuff = 0;
	    int reduceUpgradeTimeAddEnergyBuff = 0;
	    if (mBuilding.energy() > 0){
		reduceUpgradeTimeMultEnergyBuff = ServiceLocator.getBonuses().valueForBuffParam("global_decrease_upgrade_time_energy_building_buff", "mult") / 100.0f;
		reduceUpgradeTimeAddEnergyBuff = ServiceLocator.getBonuses().valueForBuffParam("global_decrease_upgrade_time_energy_building_buff", "add");
	    }
	    
	    float reduceUpgradeTimeMultAdminBuff = 0;
	    int reduceUpgradeTimeAddAdminBuff = 0;
	    if ( mBuilding.name().equals("admin")){
		reduceUpgradeTimeMultAdminBuff = ServiceLocator.getBonuses().valueForBuffParam("decrease_admin_upgrade_time_buff", "mult") / 100.0f;
		reduceUpgradeTimeAddAdminBuff =  ServiceLocator.getBonuses().valueForBuffParam("decrease_admin_upgrade_time_buff", "add");
	    }
	    
	    float reduceUpgradeTimeMultBuildingBuff =  ServiceLocator.getBonuses().valueForBuffParam("global_decrease_upgrade_time_building_buff", "mult") / 100.0f;	    
	    
	    // The multiplier fractions are summed, applied once, and then the flat reductions are
	    // subtracted. For example, time 3600 with an energy mult of 10 and a building mult of 20
	    // gives 0.3; with an add of 60, the result is (int)(3600*0.7) - 60 = 2460. The building
	    // buff has no flat part here.
	    float timeSumMult = reduceUpgradeTimeMultEnergyBuff + reduceUpgradeTimeMultAdminBuff + reduceUpgradeTimeMultBuildingBuff;
	    int timeSumAdd = reduceUpgradeTimeAddEnergyBuff + reduceUpgradeTimeAddAdminBuff;
	    
	    time = (int) (time * (1 - timeSumMult)) - timeSumAdd;
	    
	    text = String.format(textComplite1, Helpers.timeStrSecond(time));
	    // A time of zero or below after reductions hides the row; otherwise any non-zero reduction
	    // highlights the whole value.
	    if (time > 0){		
		if (reduceUpgradeTimeMultEnergyBuff != 0 || reduceUpgradeTimeMultBuildingBuff != 0 || reduceUpgradeTimeMultAdminBuff != 0 || reduceUpgradeTimeAddEnergyBuff != 0 || reduceUpgradeTimeAddAdminBuff != 0) {
		    mInfoLayout.addView(constaractView(textComplite2, text, imageName, true));
		} else {
		    mInfoLayout.addView(constaractView(textComplite2, text, imageName));
		};
	    };
	};

	// improve
	TextView itemImproveTitle = new TextView(act);
	itemImproveTitle.setTextColor(Color.parseColor("#733600"));
	itemImproveTitle.setTypeface(null, Typeface.BOLD);

	// Without the requirements block above, a leading newline adds space before the after-upgrade
	// section.
	if (mBuilding.isUpgradeForResources()) {
	    text = Game.getStringById("afterImproveTextTitle");
	} else {
	    text = "\n" + Game.getStringById("afterImproveTextTitle");
	};

	itemImproveTitle.setText(text);
	mInfoLayout.addView(itemImproveTitle);	
	
	// Handler names from all the building's enchants are pooled, so later checks can ask whether
	// any enchant applies a profit or staff effect.
	ArrayList<String> enchants = mParams._building.getEnchants();
	ArrayList<String> handlers = new ArrayList<String>();
	for (String it: enchants) {
	    ArrayList<String> h = ServiceLocator.getEnchantService().getEnchantHandlerNames(it);
	    handlers.addAll(h);
	}
	
	// cash
	int cashExpressUpgradeAtLevelNow = mBuilding.upgradeCashAtLevel(mBuilding.upgradeLevel());
	cashExpressUpgradeAtLevelNow = mBuilding.cashWithBonuses(cashExpressUpgradeAtLevelNow);
	
	if (cashExpressUpgradeAtLevelNow > 0){
	    int cashExpressUpgradeAtLevelNext = mBuilding.upgradeCashAtLevel(mBuilding.upgradeLevel() + 1);
	    cashExpressUpgradeAtLevelNext = mBuilding.cashWithBonuses(cashExpressUpgradeAtLevelNext);
	    int cashIncrease = cashExpressUpgradeAtLevelNext - cashExpressUpgradeAtLevelNow;
	    
	    if(cashIncrease > 0){
		if (hasPiastres == true) {
		    imageName = "cash_piaster.png";
		} else {
		    imageName = "cash.png";
		};
		
		float profitMult =  ServiceLocator.getBonuses().valueForBuffParam("global_profit", "mult") / 100.0f; 
		int profitAdd = ServiceLocator.getBonuses().valueForBuffParam("global_profit", "add");
		int globalProfitSumm = ServiceLocator.getBonuses().valueForBonusParam("global_profit_summ");
		boolean velued = true;
		// Highlighting is off when no profit buff, bonus or profit enchant exists, or when the
		// building earns piastres. In that case only the "+increase" part is bolded through inline
		// HTML.
		if (((profitMult == 0  && profitAdd == 0  && globalProfitSumm == 0 && !handlers.contains("enchantProfit")) || mParams._building.isPiastresProfit())) {
		    velued = false;
		};
		
		textComplite2 = Game.getStringById("maxCashComplexTextMoney1Caption");
		text = AndroidHelpers.formatNumberWithComas2(cashExpressUpgradeAtLevelNow);
		String cashIncreaseString = AndroidHelpers.formatNumberWithComas2(cashIncrease);
		
		if (velued == true){
		    text = text + " +" + cashIncreaseString;
		    mInfoLayout.addView(constaractView(textComplite2, text, imageName, velued));
		} else {
		    text = String.format("%s<b><font color = #0E760E> +%s</font></b>", text, cashIncreaseString);
		    mInfoLayout.addView(constaractView(textComplite2, text, imageName));
		}
		
	    };	    
	};

	// exp build + upgtade
	float expBuffMult = ServiceLocator.getBonuses().valueForBuffParam("global_increase_exp_for_build_and_upgrade_buff", "mult") / 100.0f;
	int expBuffAdd = ServiceLocator.getBonuses().valueForBuffParam("global_increase_exp_for_build_and_upgrade_buff", "add");

	int payExp = mBuilding.payExp();
	
	float globalExpMult = ServiceLocator.getBonuses().valueForBuffParam("global_exp", "mult") / 100.0f;
        int globalExpAdd = ServiceLocator.getBonuses().valueForBuffParam("global_exp", "add");
	
	// The global experience buff scales only the next-level value. For example, 200 with a mult of
	// 50% and an add of 10 gives (int)(200*1.5)+10 = 310; the shown gain is that value minus the
	// current payExp.
	int buildingExperNextLevel = mBuilding.payExpAtUpgradeLevel(mBuilding.upgradeLevel() + 1);
        if (globalExpAdd > 0 || globalExpMult > 0){
            buildingExperNextLevel = (int) (buildingExperNextLevel * (globalExpMult + 1)) + globalExpAdd;
        }
	
	int payExpNextLevel = buildingExperNextLevel - payExp;

	// Energy buildings, buildings flagged notShowPayExp, and a zero or negative current or gain
	// value get no row.
	if (payExp > 0 && payExpNextLevel > 0 && mBuilding.energy() <= 0 && !mBuilding.notShowPayExp()) {
	    textComplite1 = Game.getStringById("payExpComplexTextValue");
	    textComplite2 = Game.getStringById("payExpComplexTextCaption");
	    imageName = "pay_exp.png";
	    String value = String.format(textComplite1, payExp);
	    String expNextLevel = String.format(textComplite1, payExpNextLevel);
	
	    if (expBuffAdd > 0 || expBuffMult > 0){
		value = String.format("<b><font color = #0E760E>%s +%s</font></b>", value, expNextLevel);
		mInfoLayout.addView(constaractView(textComplite2, value, imageName));
	    } else {
		value = String.format("%s<b><font color = #0E760E> +%s</font></b>", value, expNextLevel);
		mInfoLayout.addView(constaractView(textComplite2, value, imageName));
	    }
	};

	int exp = mBuilding.upgradeExp();
	if (exp > 0) {
	    if (!mBuilding.name().equals("christmas_building_13")) {
		// Experience for the upgrade itself. For example, 50 with a 20% mult and an add of 5 gives
		// (int)(50*1.2)+5 = 65.
		int experienceUpgrade = (int)(exp * (1 + expBuffMult)) + expBuffAdd;
	
		textComplite1 = Game.getStringById("experienceComplexTextValue");
		textComplite2 = Game.getStringById("upgradeExpComplexTextCaption");
		imageName = "exp.png";
		String value = String.format(textComplite1, experienceUpgrade);
		
		if (expBuffAdd > 0 || expBuffMult > 0){
		    value = String.format("<b><font color = #0E760E>%s</font></b>", value);
		    mInfoLayout.addView(constaractView(textComplite2, value, imageName));
		} else {
		    mInfoLayout.addView(constaractView(textComplite2, value, imageName));
		};			
	    };
	};	
	
	// energy
	int energyEffective = mBuilding.effectiveEnergy();
	int energyUpgrade = mBuilding.upgradeEnergy();

	if (energyEffective > 0) {
	    textComplite1 = Game.getStringById("energyUseComplexTextValue");
	    textComplite2 = Game.getStringById("energyUseComplexTextCaption");
	    imageName = "energy_use.png";
	    String energyEffective_str = String.format(textComplite1, energyEffective);
	    int energyUpgrade_str = energyUpgrade;
	    
	    float energyEnchantIncrease = ServiceLocator.getEnchantService().instantEnchantValue("enchantEnergyIncrease", this) / 100.0f;
	    float globalEnergyAdd = ServiceLocator.getBonuses().valueForBuffParam("global_electricity", "add") / 100.0f;
	    float globalEnergyMult = ServiceLocator.getBonuses().valueForBuffParam("global_electricity", "mult") / 100.0f;
	    float totemValueElectricityAdd = ServiceLocator.getMap().getTotemSystem().getTotemValueForBuilding(mParams._building, "totem_electricity", "add");
	    float totemValueElectricityMult = ServiceLocator.getMap().getTotemSystem().getTotemValueForBuilding(mParams._building, "totem_electricity", "mult");
	    	    
	    if (!(energyEnchantIncrease == 0 && globalEnergyAdd == 0 && globalEnergyMult == 0 && totemValueElectricityAdd == 0 && totemValueElectricityMult == 0)){
		text = String.valueOf(energyEffective) + " + " + String.format(textComplite1, energyUpgrade);
		mInfoLayout.addView(constaractView(textComplite2, text, imageName, true));
	    } else {
		text = String.valueOf(energyEffective) + "<b><font color = #0E760E> +" + String.format(textComplite1, energyUpgrade_str) + "</font></b>";
		mInfoLayout.addView(constaractView(textComplite2, text, imageName));
	    };
	};

	// staff
	if(mBuilding.name().equals("admin")) {
	    if (mBuilding instanceof AdminBuilding) {

	        int level = mBuilding.upgradeLevel();
	        int staffUpgrade = ((AdminBuilding)mBuilding).upgradeStaffCount(level + 1);

	        textComplite1 = Game.getStringById("staffUseComplexTextValue");
	        textComplite2 = Game.getStringById("staffUseComplexTextCaption");
	        imageName = "staff.png";

	        // The current value is the map's total staff, and the added value is the staff count
	        // the admin building has at the next level.
	        String energyEffective_str = String.format(textComplite1, ServiceLocator.getMapState().getTotalStaff());
	        int energyUpgrade_str = staffUpgrade;
	        
		
		float globalStaffMult = ServiceLocator.getBonuses().valueForBuffParam("global_staff", "mult") / 100.0f;
        	float globalStaffAdd = ServiceLocator.getBonuses().valueForBuffParam("global_staff", "add") / 100.0f;
        	
        	if (globalStaffMult != 0 || globalStaffAdd != 0 || handlers.contains("enchantStaffReduction")){
        	    text = String.valueOf(ServiceLocator.getMapState().getTotalStaff()) + " +" + String.format(textComplite1, energyUpgrade_str) ;
        	    mInfoLayout.addView(constaractView(textComplite2, text, imageName, true));
        	}
        	else {
        	    text = String.valueOf(ServiceLocator.getMapState().getTotalStaff()) + "<b><font color = #0E760E> +"+ String.format(textComplite1, energyUpgrade_str) + "</font></b>";
        	    mInfoLayout.addView(constaractView(textComplite2, text, imageName));
        	};
        
	    }
	};

	// For piastre-profit buildings it shows the collect time now and how much it shrinks. For
	// example, 3600 s now and 3000 s next shows the current time and "-" 600 s.
	if (mBuilding.isPiastresProfit() == true) {
	    // cash estimated
	    int cashEstimatedTimeNow = mBuilding.upgradeCollectTimeAtLevel(mBuilding.upgradeLevel());
	    int cashEstimatedTimeNext = mBuilding.upgradeCollectTimeAtLevel(mBuilding.upgradeLevel() + 1);
	    int cashEstimatedTimeDiff = cashEstimatedTimeNow - cashEstimatedTimeNext;

	    textComplite2 = Game.getStringById("cashEstimatedComplexTextCaption");
	    imageName = "cash_estimated.png";

	    text = Helpers.timeStrSecond(cashEstimatedTimeNow) + "<b><font color = #0E760E> -" + Helpers.timeStrSecond(cashEstimatedTimeDiff) + "</font></b>";
	    mInfoLayout.addView(constaractView(textComplite2, text, imageName));
	}

	// combine resources
	mResourcesLayout = (LinearLayout)dialog().findViewById(R.id.resourcesLayout);
	scroll = (HorizontalScrollView) dialog().findViewById(R.id.horizontalScrollView1);
	mArrowLeft = (ImageView) dialog().findViewById(R.id.arrowLeft);
	mArrowRight = (ImageView) dialog().findViewById(R.id.arrowRight);
	
	// Fills the resource cells and decides whether the scroll arrows are visible; the touch
	// listener below depends on that visibility.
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
	
	// A desaturated filter marks an arrow as disabled; the left arrow starts grey because the
	// strip starts scrolled to 0.
	final ColorMatrix matrix = new ColorMatrix();
	matrix.setSaturation(0);
	final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
	mArrowLeft.setColorFilter(filter);
	
	// The listener is attached only when update() showed the arrows, which needs more than two
	// resources. It returns false, so the scroll view still handles the touch itself.
	if (dialog().findViewById(R.id.scrollArrowLayout).getVisibility() == View.VISIBLE) {
	        scroll.setOnTouchListener(new View.OnTouchListener() {
	    	
	    	@Override
	    	public boolean onTouch(View v, MotionEvent event) {
	    	    
	    	    if (scroll.getScrollX() == 0) {
	    		mArrowLeft.setColorFilter(filter );
			mArrowRight.setColorFilter( null);
	    	    } else if (scroll.getScrollX() + scroll.getWidth()  >= mResourcesLayout.getChildAt(0).getWidth() * mResourcesLayout.getChildCount()) {
	    		mArrowLeft.setColorFilter( null);
			mArrowRight.setColorFilter(filter);
	    	    } else {
	    		mArrowLeft.setColorFilter(null);
			mArrowRight.setColorFilter(null);
	    	    };
	    	    return false;
	    	}
	        });	
	}
	
	TextView actionUpgradeHint = (TextView) dialog().findViewById(R.id.textView6);
	actionUpgradeHint.setText(Game.getStringById("actionUpgradeHint"));

	final Button build_but = (Button) dialog().findViewById(R.id.build_but);
	build_but.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View _v) {
		// Gold upgrades need a confirmation alert first. In both paths the delegate runs right
		// after actionUpgrade, whether or not the upgrade began.
		if (mBuilding.isGoldUpdate()){
		    String alertTitle = Game.getStringById(R.string.warningTitleText);
		    String alertText = Game.getStringById(R.string.pre_buy_common_alert_text);
		    String alertButton1 = Game.getStringById(R.string.buttonBuyText);
		    String alertButton2 = Game.getStringById(R.string.buttonCancelText);
		    AlertSingleLayer.showAlert(alertTitle, alertText, alertButton1, new AlertSingleLayer.OnClickListener() {
			@Override
			public void onClick() {
			    actionUpgrade();
			    if (mParams.delegate != null)
				mParams.delegate.call();
			}
		    }, alertButton2 , null);	
		} else {
		    actionUpgrade();
		    if (mParams.delegate != null)
			mParams.delegate.call();
		}
	    }
	});

	final Button cancel_but = (Button) dialog().findViewById(R.id.cancel_but);
	cancel_but.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View _v) {		    
		dialog().dismiss();
	    }
	});
	
	RelativeLayout button2_layout = (RelativeLayout) dialog().findViewById(R.id.button2_layout);
	// During the tutorial the second button row is hidden, so only the guided action can be taken.
	if (!TutorialController.sharedController().isOver()){
	    button2_layout.setVisibility(View.GONE);
	}

	
	dialog().setOnShowListener(new DialogInterface.OnShowListener() {
	    @Override
	    public void onShow(DialogInterface dialog) {
		// The background image is stretched to the left column's measured height, which is only
		// known once the dialog is shown.
		RelativeLayout leftLayout = (RelativeLayout) dialog().findViewById(R.id.info_text_image_layout);
		ImageView bkImage = (ImageView) dialog().findViewById(R.id.imageView2);
	        LayoutParams bkImageLayoutParams = bkImage.getLayoutParams();
	        bkImageLayoutParams.height = leftLayout.getHeight();

		if (!TutorialController.sharedController().isOver()) {
		    int tutor_step = TutorialController.sharedController().currentStep();
		    // On the tutorial cash step, a building that is not cash-full re-enables touches,
		    // clears the flag and returns before appear().
		    if (tutor_step == TutorialController.TUTORIAL_STEP_HOTDOG_CASH2 && mBuilding.status() != Building.STATUS_CASH_FULL) {
    			CCTouchDispatcher.sharedDispatcher().setDispatchEvents(true);
			mShowed = false;
			return;
		    }

		    boolean isTutorial = (tutor_step == TutorialController.TUTORIAL_STEP_UPGRADE_HOTDOG);

		    // Any tutorial step other than the hotdog upgrade step also returns early with touches
		    // re-enabled.
		    if (!isTutorial) {
			CCTouchDispatcher.sharedDispatcher().setDispatchEvents(true);
			mShowed = false;
			return;
		    }

		    boolean isSpecBuilding = false;
		    do {
			if (mBuilding.name().equals("hotdog")) {
			    isSpecBuilding = true;
			    break;
			}

			if (mBuilding.name().equals("pier")) {
			    isSpecBuilding = true;
			    break;
			}
		    } while (false);

		    // Permit upgrade hotdog and pier in tutorial only
		    if (!isSpecBuilding) {
			CCTouchDispatcher.sharedDispatcher().setDispatchEvents(true);
			mShowed = false;
			return;
		    }

		    CGPoint position = CGPoint.zero();
		    // A building that is already upgrading gets no tutorial prompt, and touches are handed
		    // back.
		    if (mParams._building.state() == Building.STATE_UPGRADING) {
			CCTouchDispatcher.sharedDispatcher().setDispatchEvents(true);
			mShowed = false;
			return;
		    }

		    // In the guided step the dialog cannot be cancelled and does not dim the scene, so the
		    // arrow and annotation stay readable.
		    dialog().setCancelable(false);
		    WindowManager.LayoutParams lp = dialog().getWindow().getAttributes();
		    lp.dimAmount= 0.0f;
		    dialog().getWindow().setAttributes(lp);
		    dialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		    RelativeLayout buttonAction = (RelativeLayout) dialog().findViewById(R.id.buttonLayout);
		    RelativeLayout rootView = (RelativeLayout)dialog().findViewById(R.id.root);
		    position = CGPoint.zero();
		    int[] xy = new int[2];
		    buttonAction.getLocationOnScreen(xy);
		    position = CGPoint.make(xy[0], xy[1]);
		    // The arrow is placed 90 dp to the left of the button's screen position; it goes in as
		    // addTutorArrow's xOffset argument.
		    float delta = -90.0f * density;
		    addTutorArrow(position, rootView, 0, delta);
		    String key = String.format("tutor_step_%s_annotation_3", tutor_step);
		    TutorialController.sharedController().addTutorAnnotationForWindow(Game.getStringById(key), Gravity.TOP | Gravity.RIGHT, dialog(), R.id.root);

		    LogManager.instance().logTutorStep(21);
		}

		appear();
	    }

	});

	// Each notification rebuilds the resource cells, so counts refresh, for example after a
	// purchase from the slider.
	mNotifyUpdateWindow = new NotificationObserver("NotifyUpdateWindows") {
	    @Override
	    public void onMessage(Object sender, Object param) {
		BuildingUpgradeWindow.this.update();
	    }
	};
	NotificationCenter.defaultCenter().addObserver(mNotifyUpdateWindow);

	// The observer is registered before show(), so no update sent while the window is visible is
	// missed.
	dialog().show();
    }
    
    /**
     * Clearing the flag here lets a later show() call work after a failed setup.
     */
    @Override
    public void initDialogFail() {
	super.initDialogFail();
	mShowed = false;
    }
    
    /**
     * Returns early once an upgrade has begun and mBuilding is null, since notifications can still
     * arrive before the dismiss cleanup removes the observer.
     */
    private void update() {
	if (mBuilding == null)
	    return;

	RelativeLayout scrollArrowLayout = (RelativeLayout) dialog().findViewById(R.id.scrollArrowLayout);
	if (!mBuilding.isUpgradeForResources()) {

	    mResourcesLayout.setVisibility(View.GONE);
	    scroll.setVisibility(View.GONE);
	    scrollArrowLayout.setVisibility(View.GONE);

	} else {
	    mResourcesLayout.setVisibility(View.VISIBLE);
	    scroll.setVisibility(View.VISIBLE);	    
	    
	    int upgradeLevel = mBuilding.upgradeLevel();
	    // The requirement list is indexed by the current upgrade level, so level 0 reads the first
	    // entry of the table.
	    ArrayList resForUpdateLevel = (ArrayList)mBuilding.getResourcesForUpdate().get(upgradeLevel);

	    mResourcesLayout.removeAllViews();
	    for (Object rs: resForUpdateLevel) {
		HashMap resource = (HashMap)rs;
		String type = (String)resource.get("type");
		int count = AndroidHelpers.getIntValue(resource.get("count"));

		mResourcesLayout.addView(constarctResourcesView(type, count));
	    }

	    // Two cells fit without scrolling, so the arrow strip appears only from three cells up.
	    if (mResourcesLayout.getChildCount() > 2){
		scrollArrowLayout.setVisibility(View.VISIBLE);
	    } else {
		scrollArrowLayout.setVisibility(View.GONE);
	    }
	}
    }
	
    /**
     * Snaps the scroll back to the previous cell boundary. With 100 px cells, scrollX 250 gives a
     * remainder of 50 and moves to 200; scrollX 200 moves to 100; at 0 nothing moves. The arrows
     * are then greyed for whichever end has been reached.
     */
    private void actionArrowLeft(HorizontalScrollView scr) {
	int scrollmax = scr.getScrollX();
	if (mResourcesLayout.getChildCount() > 0) {
	    final ColorMatrix matrix = new ColorMatrix();
	    matrix.setSaturation(0);
	    final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);    
	    int scrollLeftRight = mResourcesLayout.getChildAt(0).getWidth();
	    int left = scrollmax % scrollLeftRight;
	    if (left != 0) {
		scr.scrollTo(scrollmax  - left, scr.getScrollY());
	    } else if (left == 0 && scrollmax != 0 ){
		scr.scrollTo(scrollmax  - scrollLeftRight, scr.getScrollY());
	    }	
	    if (scr.getScrollX() == 0) {
		mArrowLeft.setColorFilter(filter );
		mArrowRight.setColorFilter( null);
	    } else if (scr.getScrollX() + scr.getWidth()  >= scrollLeftRight * mResourcesLayout.getChildCount()) {
		mArrowRight.setColorFilter(filter );
		mArrowLeft.setColorFilter( null);
	    } else {
		mArrowLeft.setColorFilter(null);
		mArrowRight.setColorFilter(null);
	    };
	}    
    }
    
    /**
     * Snaps forward to the next cell boundary. With 100 px cells, scrollX 250 moves to 300, 200
     * moves to 300, and 0 moves to 100. The arrows are then recolored the same way as in
     * actionArrowLeft.
     */
    private void actionArrowRight(HorizontalScrollView scr) {
	int scrollmax = scr.getScrollX();
	if (mResourcesLayout.getChildCount() > 0) {
	    final ColorMatrix matrix = new ColorMatrix();
	    matrix.setSaturation(0);
	    final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
	    int scrollLeftRight = mResourcesLayout.getChildAt(0).getWidth();
	    int left = scrollLeftRight - scrollmax % scrollLeftRight;
	    if (left != 0){
		scr.scrollTo(scrollmax  + left, scr.getScrollY());
	    } else if (left == 0 && scrollmax != 0 ){
		scr.scrollTo(scrollmax  + scrollLeftRight, scr.getScrollY());
	    }
	    if (scr.getScrollX() == 0) {
		mArrowLeft.setColorFilter(filter);
		mArrowRight.setColorFilter( null);
	    } else if (scr.getScrollX() + scr.getWidth()  >= scrollLeftRight * mResourcesLayout.getChildCount()) {
		mArrowRight.setColorFilter(filter);
		mArrowLeft.setColorFilter( null);
	    } else {
		mArrowLeft.setColorFilter(null);
		mArrowRight.setColorFilter(null);
	    }
	}
    }
        
    /**
     * Plain holder pairing the building with the optional callback that the upgrade button
     * invokes.
     */
    private class Params {
	public Params(Building building, final BuildingWindowNew.CallbackDelegateBuildingWindow _delegate) {
	    _building = building;
	    delegate = _delegate;
	}
	Building _building = null;
	BuildingWindowNew.CallbackDelegateBuildingWindow delegate = null;
    }
    
    /**
     * Returns the requirement list at the given level, or null when the building has no resource
     * table.
     */
    private ArrayList<Object> getResAtLevel(int level) {
	ArrayList<Object> res = mBuilding.getResourcesForUpdate();
	if (res != null) {
	    return (ArrayList<Object>)res.get(level);
	}
	return null;
    }
    
    /**
     * Searches the requirement list for the building's current upgrade level. It returns the count
     * for typeRes, 0 when that type is absent, and the last match if a type appears twice.
     */
    private int getResourcesYouNeed(int level, String typeRes) {
	int upgradeLevel = mBuilding.upgradeLevel();
	ArrayList<HashMap> resForUpdateLevel = (ArrayList<HashMap>)mBuilding.getResourcesForUpdate().get(upgradeLevel);
	int needRes = 0;

	for (Object rs: resForUpdateLevel) {
	    HashMap resource = (HashMap)rs;
	    String type = (String)resource.get("type");
	    if (type.equals(typeRes)) {
		needRes = AndroidHelpers.getIntValue(resource.get("count"));
	    }
	}
	return needRes;
    }

    
    // mBuilding guaranteed not null
    private void upgradeForRes() {
	
	// With no requirement table, the method returns without an alert and the dialog stays open.
	ArrayList<Object> resUpgrade = getResAtLevel(mBuilding.upgradeLevel());
	if (resUpgrade == null)
	    return;	
	
	boolean isEnoughResources = true;
	// Every requirement is checked, and any single shortfall fails the whole check. The types
	// money1 and money2 are compared with the profile balances, and any other type with the
	// resource count.
	for (Object objRes: resUpgrade) {
	    HashMap hRes = (HashMap)objRes;
	    String type = (String) hRes.get("type");
	    long haveResource;	    
	    if (type.equals("money1")){
		haveResource= ServiceLocator.getProfileState().getMoney1();
	    } else if (type.equals("money2")){
		haveResource = ServiceLocator.getProfileState().getMoney2();	    
	    } else{
		haveResource = ServiceLocator.getProfileState().getResourceManager().resourceCount(type);
	    }
		
	    int upgradeResoNeeded = AndroidHelpers.getIntValue(hRes.get("count"));
	    if (upgradeResoNeeded > haveResource){
		isEnoughResources = false;
	    }
	}

	// The upgrade price is checked separately, in money2 for gold upgrades and in money1
	// otherwise.
	boolean isEnoughParem = true;
	int upgradeCost = mBuilding.upgradeCost();
	if (mBuilding.isGoldUpdate()) {
	    upgradeCost = mBuilding.upgradeGoldCost();
	    if (upgradeCost > ServiceLocator.getProfileState().getMoney2()) {
		isEnoughParem = false;
	    }
	}
	else {
	    if (upgradeCost > ServiceLocator.getProfileState().getMoney1()) {
		isEnoughParem = false;
	    }
	} 
	
	// Both checks must pass. mBuilding is nulled before dismiss so later notifications and clicks
	// do nothing. A resource shortfall is reported before a money shortfall.
	if (isEnoughResources && isEnoughParem){
	    SoundSystem.playSound(R.raw.mouse_click);
	    ServiceLocator.getMap().getController().upgradeBuildingBegan(mBuilding);
	    mBuilding = null;
	    dialog().dismiss();
	} else if (!isEnoughResources){
	    WindowUtils.showNotEnoughResourcesAlert();
	} else if (!isEnoughParem) {
	    if (mBuilding.isGoldUpdate()) {
		WindowUtils.showNotEnoughMoneyAlert(2);
	    } else {
		WindowUtils.showNotEnoughMoneyAlert(1);
	    }
	} else {
	    WindowUtils.showNotEnoughResourcesAlert();
	}
    }
    
    /**
     * Plain upgrades start at once. Resource upgrades go through upgradeForRes, which may instead
     * show a shortage alert and leave the dialog open.
     */
    private void actionUpgrade() {
	    if (mBuilding == null) {
		return;
	    }

	    if (mBuilding.isUpgradeForResources()) {
		SoundSystem.playSound(R.raw.mouse_click);
		upgradeForRes();
	    } else {
		SoundSystem.playSound(R.raw.mouse_click);

		ServiceLocator.getMap().getController().upgradeBuildingBegan(mBuilding);
		mBuilding = null;
		dialog().dismiss();
	    }
    }
    
    /**
     * Maps the player's level minus the given level to a factor: 10 or more gives 0.12, 7 to 9
     * gives 0.25, 6 gives 0.5, 4 or 5 gives 0.75, and 3 or less, including negative values, gives
     * 1.
     */
    public float expCoefForBuildingLevel(int level){
        int diff = ServiceLocator.getProfileState().getLevel() - level;
        if (diff >= 10){
            return 0.12f;
        } else if (diff >= 7){
            return 0.25f;
        } else if (diff >5){
            return 0.5f;
        } else if (diff > 3){
            return 0.75f;
        } else {
            return 1.0f;
        }
    }
    
    /**
     * Adds a full-width container to parent holding an anchor placed at point plus the offsets,
     * then attaches a TutorialArrow rotated by 270 degrees to that anchor. yOffset is the second
     * parameter and xOffset the third, so callers must pass the vertical offset first.
     */
    private void addTutorArrow(CGPoint point, RelativeLayout parent, float yOffset, float xOffset) {
	RelativeLayout mainView = new RelativeLayout(CCDirector.theApp);
	RelativeLayout.LayoutParams mainViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	mainView.setLayoutParams(mainViewParams);

	RelativeLayout arrowHint = new RelativeLayout(CCDirector.theApp);
	RelativeLayout.LayoutParams arrowHintParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	arrowHintParams.leftMargin = (int)(point.x + xOffset);
	arrowHintParams.topMargin = (int)(point.y + yOffset);

	arrowHint.setLayoutParams(arrowHintParams);
	mainView.addView(arrowHint, arrowHintParams);
	parent.addView(mainView, mainView.getLayoutParams());
	new TutorialArrow(mDialog, 90.0f + 180.0f, arrowHint, new float[] {1.0f, 1.0f, 1.1f, 0.9f});
    }
    
}
