/*
 * Runs a modal upgrade dialog for the expeditions building. show() sets a static flag so a second
 * call does nothing while one is open, stops touch dispatch, pauses the director and posts
 * construction to the OpenGL view's UI queue. createLandScapeDialog reads the building's upgrade
 * table and fills the dialog: the discounted coin price, the upgrade time and a row of non-money
 * requirement cells that update() rebuilds on each "NotifyUpdateWindows" message. The confirm
 * button checks every balance, starts the upgrade and spends them. Dismissal is queued onto the GL
 * thread, where the flag is cleared and both observers are removed.
 */
package com.garsanex.android.island.ui.expedition;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.garsanex.android.island.buildings.ExpeditionsBuilding;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.SliderWindow;
import com.garsanex.android.island.ui.WindowDialog;
import com.garsanex.android.island.ui.WindowUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;

public class ExpeditionBuildingUpgradeWindow extends WindowDialog {

  /**
   * Holds the building passed to the constructor; createLandScapeDialog copies it into mBuilding.
   */
  private Params mParams;
  private HorizontalScrollView scroll;
  /**
   * Static, so it is shared by every instance. show() sets it, and initDialogFail and
   * onDialogDismiss clear it; while it is true, show() returns without opening anything.
   */
  private static boolean showed = false;
  private NotificationObserver mNotifyUpdateWindow;
  private ImageView mArrowLeft;
  private ImageView mArrowRight;
  private NotificationObserver mActionBuildObserver;
  /**
   * Resolved once when the window is built; the resource cells use it for icon names, name string
   * ids and owned counts.
   */
  private ResourceManager mResourcesManager = ServiceLocator.getProfileState().getResourceManager();
  private LinearLayout mResourcesLayout;
  private LinearLayout mInfoLayout;
  /**
   * Upgrade requirement lists indexed by upgrade level, so entry 0 belongs to level 0. Each entry
   * is a list of maps with "type" and "count" keys.
   */
  private ArrayList<Object> mResources;
  private ArrayList<HashMap<String, Object>> mCurrentLevelResources;
  /**
   * Comma-separated list of upgrade durations in seconds, read by the current level's index.
   */
  private String mTimeUpgrade;
  private int mCurrentUpgradeLevel;
  private ExpeditionsBuilding mBuilding;
  /**
   * Screen density used to turn dp values into pixels, e.g. 55 dp at density 2.0 becomes 110 px.
   */
  float density = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density;

  /**
   * Set to true in actionBuyResources when the player cannot afford even one unit; while it is
   * true, later buy taps do nothing.
   */
  boolean isActive = false;

  /**
   * The params are stored before createDialog so that the layout code can read the building.
   */
  public ExpeditionBuildingUpgradeWindow(ExpeditionsBuilding building) {
    this.mParams = new Params(building);
    this.createDialog();
  }

  /**
   * The director is paused and touches are turned off before construction is posted. View.post
   * runs the constructor on the UI thread, where dialogs must be created.
   */
  public static void show(ExpeditionsBuilding building) {
    if(ExpeditionBuildingUpgradeWindow.showed) {
      return;
    }

    ExpeditionBuildingUpgradeWindow.showed = true;
    CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
    CCDirector.sharedDirector().pause();
    CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
      public void run() {
        new ExpeditionBuildingUpgradeWindow(building);
      }
    });
  }

  /**
   * Clears the flag so that a failed creation does not block every later show().
   */
  public void initDialogFail() {
    super.initDialogFail();
    ExpeditionBuildingUpgradeWindow.showed = false;
  }

  /**
   * Builds and shows the whole dialog. Every view lookup needs the content view set first, and
   * mBuilding must be assigned before any of the code below runs.
   */
  public void createLandScapeDialog()
  {

    dialog().setContentView(R.layout.craft_update_view);
    mBuilding = mParams.building;
    // Cleanup is queued to the GL thread with queueEvent, so observer removal and discard() run
    // there rather than on the UI thread that fires the dismiss callback.
    dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
          public void run() {
            onDialogDismiss();
          }
        });
      }
    });


    final ImageView icon;
    Button button;

    button = (Button)dialog().findViewById(R.id.but_close);
    button.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v)
      {
        SoundSystem.playSound(R.raw.mouse_click);
        dialog().dismiss();
      }
    });


    // Static info for this building type. It must contain "upgrade_resources", and may contain
    // "upgrade_time".
    HashMap<String, Object> info = ServiceLocator.getMapObjectInfo().info( mBuilding.name());

    mInfoLayout = (LinearLayout)dialog().findViewById(R.id.infoLayout);

    icon = (ImageView)dialog().findViewById(R.id.image);
    RelativeLayout buttonLayout = (RelativeLayout)dialog().findViewById(R.id.buttonLayout);
    buttonLayout.setVisibility(View.VISIBLE);

    mCurrentUpgradeLevel = mBuilding.upgradeLevel();
    mResources = (ArrayList<Object>)info.get("upgrade_resources");
    mTimeUpgrade = (String)info.get("upgrade_time");
    // Needs an entry for the current level, or get() throws. At level 3 this reads
    // mResources.get(3).
    mCurrentLevelResources = (ArrayList<HashMap<String, Object>>)mResources.get(mCurrentUpgradeLevel);

    // Closes this window when a building placement action is posted.
    mActionBuildObserver = new NotificationObserver("ActionPlaceBuilding") {
      @Override
      public void onMessage(Object sender,Object data) { dialog().dismiss(); };
    };
    NotificationCenter.defaultCenter().addObserver(mActionBuildObserver);

    RelativeLayout allLayout = (RelativeLayout)dialog().findViewById(R.id.all_layout);
    int Left = allLayout.getPaddingLeft();
    int Top = allLayout.getPaddingTop();
    int Right = allLayout.getPaddingRight();
    // Keeps the left, top and right padding and replaces the bottom with 55 dp, likely to leave
    // room for the buttons below.
    int Bottom = (int)(55 * density);
    allLayout.setPadding(Left, Top, Right, Bottom);

    RelativeLayout s = (RelativeLayout)dialog().findViewById(R.id.sizeLayout);
    s.setVisibility(View.INVISIBLE);

    ((TextView)dialog().findViewById(R.id.title)).setText(Game.getStringById("expeditionary_center"));
    if (mBuilding.iconName() != null) {
      try {
        icon.setImageBitmap(AndroidHelpers.decodeImage(BitmapHelpers.getBuildingIcon(mBuilding.name())));
      }
      catch ( Exception e) {
        e.printStackTrace();
      }
    }

    Activity activity = CCDirector.sharedDirector().getActivity();
    // The hint is formatted with the current level plus two, e.g. upgradeLevel 3 shows 5.
    int upgradeLevel = mBuilding.upgradeLevel() + 2;
    String hint = String.format(Game.getStringById("canUpgradeTextShort"), upgradeLevel);
    TextView textHint = new TextView(activity);
    String mColor = "#733600";
    textHint.setTextColor(Color.parseColor(mColor));
    textHint.setTypeface(null, android.graphics.Typeface.BOLD);
    textHint.setText(hint);
    mInfoLayout.addView(textHint);

    // Only money1 and money2 entries are read here. If a type appears twice, the later count wins.
    int money1 = 0;
    int money2 = 0;
    for (HashMap<String, Object> itemData : mCurrentLevelResources) {
      String resource = (String) itemData.get("type");
      if (resource.equals("money1")) {
        money1 = AndroidHelpers.getIntValue(itemData.get("count"));
      }
      if (resource.equals("money2")) {
        money2 = AndroidHelpers.getIntValue(itemData.get("count"));
      }
    }

    // The economy bonus is a percentage off the price: a bonus of 20 gives percent 0.8, so 1000
    // money1 becomes 800. A bonus of 0 leaves the price unchanged.
    float bonus = (float)ServiceLocator.getBonuses().instantBonusValue("economyBonus", null);
    float percent = 1.0f - bonus / 100.0f;
    money1 = Math.round(money1 * percent);
    money2 = Math.round(money2 * percent);

    String cost = Game.getStringById("priceMoney1ComplexTextCaption");
    // Only one price row is added. money1 takes precedence, and money2 is shown only when the
    // discounted money1 price is zero.
    if ( money1 > 0) {
      String price = String.format(Game.getStringById("priceMoney1ComplexTextValue"), AndroidHelpers.formatNumberWithComas2(money1));
      mInfoLayout.addView(constaractView(cost, price, "cash.png"));
    } else if (money2 > 0) {
      String price = String.format(Game.getStringById("priceMoney2ComplexTextValue"), AndroidHelpers.formatNumberWithComas2(money2));
      mInfoLayout.addView(constaractView(cost, price, "cash_piaster.png"));
    }
    if (mTimeUpgrade != null) {
      String[] timesStr = mTimeUpgrade.split(",");
      // The list must hold more than level + 1 entries, yet the value read is at index level. At
      // level 2 there must be at least four entries, and timesStr[2] is used.
      if (timesStr.length > mCurrentUpgradeLevel + 1) {
        String nextLevelUpgradeTimeStr = timesStr[mCurrentUpgradeLevel];
        float time = AndroidHelpers.getIntValue(nextLevelUpgradeTimeStr);
        // A zero time adds no row.
        if (time > 0) {
          String buildTimeFormat = String.format(Game.getStringById(R.string.upgradeTimeComplexTextValue), Helpers.timeStrSecond(AndroidHelpers.getIntValue(nextLevelUpgradeTimeStr)));
          cost = Game.getStringById(R.string.upgradeTimeComplexTextCaption);
          mInfoLayout.addView(constaractView(cost, buildTimeFormat, "constract_time.png"));
        }
      }
    }

    // The building's upgrade description is rendered as HTML, so tags in the text become styling.
    String upgradeText = mBuilding.upgradeText();
    TextView upgradeInfo = new TextView(activity);
    String colorUpgrText = "#733600";
    upgradeInfo.setTextColor(Color.parseColor(colorUpgrText));
    upgradeInfo.setText(Html.fromHtml(upgradeText));
    mInfoLayout.addView(upgradeInfo);

    mResourcesLayout = (LinearLayout)dialog().findViewById(R.id.resourcesLayout);
    scroll = (HorizontalScrollView)dialog().findViewById(R.id.horizontalScrollView1);
    mArrowLeft = (ImageView)dialog().findViewById(R.id.arrowLeft);
    mArrowRight = (ImageView)dialog().findViewById(R.id.arrowRight);
    // update() adds the requirement cells. The arrows are then hidden however many cells were
    // added.
    update();
    mArrowLeft.setVisibility(View.INVISIBLE);
    mArrowRight.setVisibility(View.INVISIBLE);

    // With WRAP_CONTENT width and CENTER gravity, a short row of cells sits centred in its frame.
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
    params.gravity = Gravity.CENTER;
    mResourcesLayout.setLayoutParams(params);

    TextView title = (TextView)dialog().findViewById(R.id.textView6);
    title.setText(Game.getStringById("actionUpgradeHint"));

    button = (Button)dialog().findViewById(R.id.build_but);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        actionUpgrade();
      }
    });

    button = (Button)dialog().findViewById(R.id.cancel_but);
    button.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        SoundSystem.playSound(R.raw.mouse_click);
        dialog().dismiss();
      }
    });

    // View heights are known only after the dialog is shown and laid out, so the image is sized to
    // the info block here and not during creation.
    dialog().setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialog) {

        RelativeLayout linToLay = (RelativeLayout) dialog().findViewById(R.id.info_text_image_layout);
        ImageView im = (ImageView)dialog().findViewById(R.id.imageView2);
        // The height is set on the existing params object; no new LayoutParams is created.
        ViewGroup.LayoutParams par = im.getLayoutParams();
        par.height = linToLay.getHeight();

        appear();

      }
    });

    // Rebuilds the requirement cells whenever "NotifyUpdateWindows" is posted, so owned counts
    // refresh after a purchase.
    mNotifyUpdateWindow = new NotificationObserver("NotifyUpdateWindows")
    {
      public void onMessage(Object sender,Object data)
      {
        update();
      }
    };
    NotificationCenter.defaultCenter().addObserver(mNotifyUpdateWindow);
    // Shown last, after every listener and observer is attached.
    dialog().show();

  }
  /**
   * Runs on the GL thread. It undoes what show() and createLandScapeDialog set up: the flag and
   * both observer registrations.
   */
  private void onDialogDismiss() {
    ExpeditionBuildingUpgradeWindow.showed = false;
    NotificationCenter.defaultCenter().removeObserver(mNotifyUpdateWindow);
    NotificationCenter.defaultCenter().removeObserver(mActionBuildObserver);
    discard();
  }

  /**
   * Builds one requirement cell showing owned/needed. The count is red when short and green when
   * enough. Tapping a short cell buys the shortfall; tapping a satisfied one opens resource info.
   */
  private View constarctResourcesView(final String resName, final int needResources ) {
    LayoutInflater inflater = (LayoutInflater)CCDirector.sharedDirector().getActivity().getApplicationContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    final RelativeLayout linlaHeaderProgress = (RelativeLayout)inflater.inflate(R.layout.building_resource_cell, null, false);

    ImageView bg = (ImageView) linlaHeaderProgress.findViewById(R.id.npcEmpty);
    ImageView icon = (ImageView) linlaHeaderProgress.findViewById(R.id.resourceIcon);
    TextView count = (TextView) linlaHeaderProgress.findViewById(R.id.countText);
    TextView descr = (TextView) linlaHeaderProgress.findViewById(R.id.resourceDesc);

    try{
      bg.setBackgroundResource(R.drawable.npc_icon_empty);
    }
    catch (Exception e) {
      Log.e("Building", "icon item lost");
    }

    mBuilding.upgradeLevel();

    String resourceIcon = "icons/" + mResourcesManager.resourceIconLarge(resName);
    icon.setImageBitmap(ServiceLocator.getContentService().getImage(resourceIcon));
    String desc = Game.getStringById(mResourcesManager.resourceNameId(resName));

    descr.setText(desc);
    final ImageView infoImage = (ImageView) linlaHeaderProgress.findViewById(R.id.infoImage);
    String c;
    // The owned count is narrowed to int for the comparison and the label.
    final int haveResources = (int)mResourcesManager.resourceCount(resName);
    // Both branches build the same "have/need" text; they differ only in colour and info icon,
    // e.g. owning 4 of 10 shows a red "4/10".
    if (haveResources < needResources) {
      c = haveResources + "/" + needResources;
      count.setTextColor(Color.argb(0xFF, 0xDC, 0x14, 0x3C));
      infoImage.setVisibility(View.INVISIBLE);
    }
    else {
      c = haveResources + "/" + needResources;
      count.setTextColor(Color.argb(0xFF, 0x00, 0x99, 0x00));
      infoImage.setVisibility(View.VISIBLE);
    }
    // A resource with a money2 cost of zero always shows the info icon, even when the player is
    // short.
    if(StaticInfo.getResourceMoney2Cost(resName) == 0){
      infoImage.setVisibility(View.VISIBLE);
    }

    count.setText(c);
    // The click handler captures the counts from when the cell was built. update() replaces the
    // cells on refresh, so the values stay current as long as it runs.
    linlaHeaderProgress.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        // Needing 10 and owning 4 offers to buy 6.
        if (needResources > haveResources) {
          actionBuyResources(resName, needResources - haveResources);
        }
        else {
          WindowUtils.showResourceInfo(resName);
        }
      }
    });
    return linlaHeaderProgress;
  }

  /**
   * Offers to buy up to the requested amount with money2, capped at what the player can afford. If
   * the resource has no price, its info window opens.
   */
  private void actionBuyResources(String res, int needResources) {
    StaticInfo.instance();
    StaticInfo.resourcesShop();

    if(!isActive){
      int resCost = StaticInfo.getResourceMoney2Cost(res);

      int maxResourceCountDueThePrice = ServiceLocator.getProfileState().getResourceManager().getMaxResourceCountDueThePrice(resCost);
      // If not even one unit is affordable, isActive is set and no window opens.
      if(maxResourceCountDueThePrice <= 0){
        isActive = true;
        return;
      }
      // Needing 6 when only 4 are affordable passes 4 to the slider.
      if (needResources >= maxResourceCountDueThePrice)
        needResources = maxResourceCountDueThePrice;

      if(resCost > 0)
        SliderWindow.show(res, resCost, needResources, needResources);
      else
        WindowUtils.showResourceInfo(res);
    }
  }

  /**
   * Builds a caption/value/icon row for the info block. The value is parsed as HTML, and the icon
   * is loaded from "icons/building/" plus the given file name.
   */
  private View constaractView( String caption, String cost, String imageName) {
    LayoutInflater inflater = (LayoutInflater)CCDirector.sharedDirector().getActivity().getApplicationContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    final RelativeLayout linlaHeaderProgress = (RelativeLayout)inflater.inflate(R.layout.building_view_item_cell, null, false);

    TextView npcCaption = (TextView)linlaHeaderProgress.findViewById(R.id.item_caption);
    ImageView npcIcon = (ImageView)linlaHeaderProgress.findViewById(R.id.item_image);
    TextView npcValue = (TextView)linlaHeaderProgress.findViewById(R.id.item_value);

    TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
    // A margin of -5 dp pulls each row up against the previous one; at density 2.0 that is -10 px.
    float di = this.density * -5.0f;
    int otstup =  AndroidHelpers.getIntValue(di);
    params.setMargins(0,otstup,0,0);
    linlaHeaderProgress.setLayoutParams(params);

    Spanned str = Html.fromHtml(cost);
    npcValue.setText(str);
    npcCaption.setText(caption);

    try{
      npcIcon.setImageBitmap(ServiceLocator.getContentService().getImage("icons/building/" + imageName));
    }
    catch (Exception e) {
      Log.e("Building", "icon item lost");
    }
    return linlaHeaderProgress;
  }

  /**
   * Scrolls back one cell, snapping to cell boundaries. It assumes every cell has the first cell's
   * width, and that width must be nonzero or the modulo throws. With 100 px cells, scrollX 250
   * becomes 200, 200 becomes 100 and 0 stays at 0.
   */
  private void actionArrowLeft(HorizontalScrollView scrollView) {

    int dX = scrollView.getScrollX();

    if(mResourcesLayout.getChildCount() > 0) {
      ColorMatrix matrix = new ColorMatrix();
      matrix.setSaturation(0);

      ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(matrix);
      int leftX = mResourcesLayout.getChildAt(0).getWidth();

      int mod = dX % leftX;
      if (mod != 0) {
        scrollView.scrollTo(dX - mod, scrollView.getScrollY());
      }
      else if (mod == 0 && dX != 0) {
        scrollView.scrollTo(dX - leftX, scrollView.getScrollY());
      }

      // A colour matrix with zero saturation draws the arrow in grey, marking the end that has
      // been reached.
      if(scrollView.getScrollX() == 0) {
        mArrowLeft.setColorFilter(colorFilter);
        mArrowRight.setColorFilter(null);
      }
      else if (scrollView.getScrollX() + scrollView.getWidth() >= leftX * mResourcesLayout.getChildCount()){
        mArrowRight.setColorFilter(colorFilter);
        mArrowLeft.setColorFilter(null);
      }
      else{
        mArrowLeft.setColorFilter(null);
        mArrowRight.setColorFilter(null);
      }
    }
  }

  /**
   * Scrolls forward to the next cell boundary. For a positive cell width, mod is always between 1
   * and leftX, so the first branch always runs. With 100 px cells, scrollX 250 becomes 300 and 200
   * becomes 300.
   */
  private void actionArrowRight(HorizontalScrollView scrollView) {

    int dX = scrollView.getScrollX();
    if(mResourcesLayout.getChildCount() > 0) {
      ColorMatrix matrix = new ColorMatrix();
      matrix.setSaturation(0);
      ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(matrix);
      int leftX = mResourcesLayout.getChildAt(0).getWidth();
      int mod = leftX - dX % leftX;
      if(mod != 0) {
        scrollView.scrollTo(dX + mod, scrollView.getScrollY());
      }
      else if (mod == 0 && dX != 0) {
        scrollView.scrollTo(dX + leftX , scrollView.getScrollY());
      }
      if(scrollView.getScrollX() == 0) {
        mArrowLeft.setColorFilter(colorFilter);
        mArrowRight.setColorFilter(null);
      }
      else if (scrollView.getScrollX() + scrollView.getWidth() >= leftX * mResourcesLayout.getChildCount()){
        mArrowRight.setColorFilter(colorFilter);
        mArrowLeft.setColorFilter(null);
      }
      else{
        mArrowLeft.setColorFilter(null);
        mArrowRight.setColorFilter(null);
      }
    }

  }

  /**
   * Level 12 is the cap here: at or above it an alert explains the limit, and no upgrade is
   * attempted.
   */
  private void actionUpgrade() {
    if (mBuilding == null)
      return;
    SoundSystem.playSound(R.raw.mouse_click);

    if (mBuilding.upgradeLevel() >= 12) {
      String text = Game.getStringById(R.string.exp_center_upgrade_limit);
      String title = Game.getStringById(R.string.expeditionary_center);
      String okText = Game.getStringById(R.string.buttonOkText);
      AlertLayer.showAlert(title, text, okText, null);
    }
    else {
      upgradeForRes();
    }
  }

  /**
   * Checks money1, money2 and every other resource against the player's balances first. Only when
   * all suffice and the map controller allows it does it start the upgrade and deduct the costs.
   */
  private void upgradeForRes() {
    if (mCurrentLevelResources == null)
      return;
    boolean enoughResources = true;
    boolean enoughMoney1 = true;
    boolean enoughMoney2 = true;
    ResourceManager resourceManager = ServiceLocator.getProfileState().getResourceManager();
    int money1Count = 0;
    int money2Count = 0;
    // The same discount as the displayed price, so the amount checked and charged matches what the
    // dialog showed.
    float percent = 1.0f - (float)ServiceLocator.getBonuses().instantBonusValue("economyBonus", null) / 100.0f;
    for (HashMap<String, Object> itemData : mCurrentLevelResources) {
      String resource = (String) itemData.get("type");
      if (resource.equals("money1")) {
        money1Count = Math.round(AndroidHelpers.getIntValue(itemData.get("count")) * percent);
        long money1 = ServiceLocator.getProfileState().getMoney1();
        if (money1Count > money1) {
          enoughMoney1 = false;
        }
        continue;
      }
      if (resource.equals("money2")) {
        money2Count = Math.round(AndroidHelpers.getIntValue(itemData.get("count")) * percent);
        long money2 = ServiceLocator.getProfileState().getMoney2();
        if (money2Count > money2) {
          enoughMoney2 = false;
        }
        continue;
      }
      long count = resourceManager.resourceCount(resource);
      // Non-money resources are compared at their full count; the economy bonus does not reduce
      // them.
      if (AndroidHelpers.getIntValue(itemData.get("count")) > count) {
        enoughResources = false;
      }
    }
    // canUpgradeBuilding runs only when every balance check passed.
    if (enoughResources && enoughMoney1 && enoughMoney2 && ServiceLocator.getMap().getController().canUpgradeBuilding(mBuilding)) {
      SoundSystem.playSound(R.raw.mouse_click);
      // The upgrade is started before money and resources are taken. The money deducted here has
      // the economy bonus applied, as the price shown in the dialog.
      ServiceLocator.getMap().getController().upgradeBuildingBegan(mBuilding, false);
      if(money1Count > 0) {
        ServiceLocator.getProfileState().applyMoney1(-money1Count);
      }
      if (money2Count > 0) {
        ServiceLocator.getProfileState().applyMoney2(-money2Count);
      }
      // This loop skips the money1 and money2 entries, which were spent above. Counts are passed
      // negated, like the money amounts above.
      for (HashMap<String, Object>itemData : mCurrentLevelResources) {
        String resource = (String) itemData.get("type");
        if (resource.equals("money1") || resource.equals("money2"))
          continue;
        int count = AndroidHelpers.getIntValue(itemData.get("count"));
        ServiceLocator.getProfileState().getResourceManager().applyResource(resource, -count);
      }
      // Dismissing triggers onDialogDismiss, which clears the flag and removes the observers.
      dialog().dismiss();
    }
    else {
      // Only one alert is shown, in this order: missing resources, then money1, then money2. If
      // all balances suffice, the controller refused and the generic alert appears.
      if (!enoughResources) {
        AlertLayer.showAlert(Game.getStringById(R.string.warningTitleText), Game.getStringById(R.string.not_enoughs_special_resource), Game.getStringById(R.string.buttonOkText), null, null, null);
      } else {
        if (!enoughMoney1) {
          WindowUtils.showNotEnoughMoneyAlert(1);
        } else {
          if (!enoughMoney2) {
            WindowUtils.showNotEnoughMoneyAlert(2);
          } else {
            WindowUtils.showNotEnoughResourcesAlert(null, false);
          }
        }
      }
    }

  }

  /**
   * Rebuilds the requirement cells for the building's current level from getResourcesForUpdate.
   * The level is read again on every call, so the cells track the building's state.
   */
  private void update() {
    if (mBuilding == null)
      return;
    int level = mBuilding.upgradeLevel();
    RelativeLayout scrollArrowLayout = (RelativeLayout)dialog().findViewById(R.id.scrollArrowLayout);

    ArrayList<HashMap<String, Object>> requirements = (ArrayList<HashMap<String, Object>>)mBuilding.getResourcesForUpdate().get(level);
    boolean isOnlyMC = true;

    // isOnlyMC stays true only when every requirement is money1 or money2.
    for (HashMap<String, Object> req : requirements) {
      String res = (String)req.get("type");
      if (res.equals("money1") || res.equals("money2")) {
        continue;
      }
      isOnlyMC = false;
    }
    RelativeLayout tog = (RelativeLayout)dialog().findViewById(R.id.info_text_image_layout);
    TextView textRequirements = (TextView)dialog().findViewById(R.id.requirements);
    // The scroll area, arrows and requirements label are made visible when any non-money
    // requirement exists. This method never hides them.
    if (!isOnlyMC) {
      mResourcesLayout.setVisibility(View.VISIBLE);
      scroll.setVisibility(View.VISIBLE);
      scrollArrowLayout.setVisibility(View.VISIBLE);
      textRequirements.setVisibility(View.VISIBLE);
      tog.setMinimumHeight((int)(120.0f * density));
    }

    // Old cells are removed first, so repeated notifications do not stack duplicate cells.
    mResourcesLayout.removeAllViews();
    for (HashMap<String, Object> req : requirements) {
      String res = (String)req.get("type");
      int resCount = AndroidHelpers.getIntValue(req.get("count"));
      // Money entries get no cell; their price appears in the info block instead.
      if (res.equals("money1") || res.equals("money2")) {
        continue;
      }

      View v = constarctResourcesView(res, resCount);
      mResourcesLayout.addView(v);
    }
  }


  /**
   * Carries the building from the constructor to the layout code.
   */
  private class Params
  {
    public ExpeditionsBuilding building;

    public Params(ExpeditionsBuilding b)
    {
      building = b;
    }
  }

}
