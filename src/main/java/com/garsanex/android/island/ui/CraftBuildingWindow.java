/*
 * Shows a modal window for a crafting building. It lists enchants still being crafted with live
 * countdowns and finished enchants that can be collected, and has buttons to craft, speed up an
 * upgrade, relocate and upgrade. show() uses a static flag so only one window opens, pauses the
 * Cocos2D director and touch dispatch, then builds the window on the OpenGL view's thread. A
 * one-second scheduler posts updateTimer, which refreshes countdowns and rebuilds the list when a
 * craft expires. NotificationCenter observers rebuild, relabel or close the window.
 * onDialogDismiss removes every observer, stops the scheduler, clears the static state and
 * restores touch dispatch.
 */
package com.garsanex.android.island.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.buildings.CraftBuilding;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;

public class CraftBuildingWindow extends WindowDialog {
    /**
     * String key looked up through Game.getStringById to fill the collapsible terms text.
     */
    private static final String CRAFT_BUILDING_DESC = "craft_main_window_desc";
    private LinearLayout mCraftsLayout;
    /**
     * Notification name; posting it makes an open window refresh its level label through
     * updateBuildingLevel.
     */
    public static final String NOTIFY_UPDATE_BUILDING_LEVEL = "mNotifyUpdateBuildingLevel";
    private NotificationObserver mNotifyUpdateWindow;
    private NotificationObserver mNotifyUpdateBuildingLevel;
    private NotificationObserver mNotifyCloseWindow;
    private NotificationObserver mNotifyUpgradeBuilding;
    private CraftBuilding _building;
    /**
     * Resolved once when the window object is constructed; supplies enchant durations, name ids
     * and icon names.
     */
    private ResourceManager manager = ServiceLocator.getProfileState().getResourceManager();
    private static final String NPC_AVATAR = "craftBuildingNPC.png";
    private static final String NPC_GLASS_AVATAR = "glassAvatar.png";
    /**
     * Single-thread scheduler that drives the countdown; created in createLandScapeDialog and
     * stopped with shutdownNow on dismiss.
     */
    private ScheduledThreadPoolExecutor mExecutor;
    /**
     * Row indexes collected by getView: in-progress rows go into mInProgress, completed rows into
     * mCompleted.
     */
    private HashSet<Integer> mInProgress = new HashSet<Integer>();
    private HashSet<Integer> mCompleted = new HashSet<Integer>();
    /**
     * Maps an in-progress enchant name to a dict holding "viewIndex" (its child position in
     * mCraftsLayout) and "enchant" (its source dict); updateView reads it on every tick.
     */
    private HashMap<String, Object> mEnchantsInProgress;
    NotificationObserver mActionBuildObserver;
    private Params mParams;
    /**
     * True while any in-progress row is shown; the relocate button then shows an alert instead of
     * starting a relocation.
     */
    private boolean mRelocationLocked = false;
    /**
     * Full terms text, kept so expandOrCollapseTerms can reset the view's text on each toggle.
     */
    private String mTerms;
    private boolean mTermsCollapsed;

    /**
     * Process-wide guard against opening a second window; set in show and cleared on dismiss or on
     * initDialogFail.
     */
    private static boolean showed = false;
    /**
     * Number of terms lines shown while collapsed, and the line count above which the expand
     * button is shown.
     */
    private static int LINE_COUNT = 4;

    /**
     * Carries the building from the constructor into createLandScapeDialog; mParams is assigned
     * before createDialog() runs so the dialog code can read it.
     */
    private class Params {
        public Params(CraftBuilding craft) {
            craftBuilding = craft;
        }
        CraftBuilding craftBuilding = null;
    }

    /**
     * Assigned at the end of createLandScapeDialog and cleared in onDialogDismiss; isWindowOpened
     * reads it.
     */
    private static CraftBuildingWindow instance = null;

    public CraftBuildingWindow(CraftBuilding craftBuilding) {
        mParams = new Params(craftBuilding);
        createDialog();
    }

    /**
     * A static Cocos2D-stype method for creating {@link CraftBuildingWindow} instances.
     * @param craftBuilding Building instance
     */
    public static void show(final CraftBuilding craftBuilding) {
        // The flag is set before the window is posted, so a second call made before the posted
        // runnable runs is also ignored.
        if (showed) return;

        showed = true;
        // Game input and the scene are paused while the window is up; touch dispatch is turned
        // back on in onDialogDismiss.
        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
        CCDirector.sharedDirector().pause();

        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new CraftBuildingWindow(craftBuilding);
            }
        });
    }

    @Override
    public void initDialogFail(){
        // Clears the guard so a later show() call can try again after a failed setup.
        super.initDialogFail();
        showed = false;
    }

    @Override
    public void createLandScapeDialog() {
        dialog().setContentView(R.layout.craft_building_window);
        _building = mParams.craftBuilding;
        mCraftsLayout = (LinearLayout) dialog().findViewById(R.id.linearLayout1);
        // Dismiss cleanup is handed to the GL view's event queue, so observer removal and
        // discard() run on the game's render thread.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                    @Override
                    public void run(){
                        onDialogDismiss();
                    }
                });
            }
        });
        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                appear();
            }
        });

        Button closeButton = (Button) dialog().findViewById(R.id.button_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoundSystem.playSound(R.raw.mouse_click);
                // cancel() also fires the dismiss listener, so the cleanup in onDialogDismiss
                // still runs.
                dialog().cancel();
            }
        });

        // The first tick comes after one second, then one every second; the executor thread only
        // posts, so updateTimer and all view changes run on the view's thread.
        mExecutor = new ScheduledThreadPoolExecutor(1);
        mExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                    @Override
                    public void run(){
                        updateTimer();
                    }
                });
            }
        }, 1000, 1000, TimeUnit.MILLISECONDS);

        mNotifyUpdateBuildingLevel = new NotificationObserver(NOTIFY_UPDATE_BUILDING_LEVEL) {
            public void onMessage(Object sender, Object data) {
                updateBuildingLevel();
            }
        };
        NotificationCenter.defaultCenter().addObserver(mNotifyUpdateBuildingLevel);

        // Placing a building closes this window.
        mActionBuildObserver = new NotificationObserver("ActionPlaceBuilding") {
            public void onMessage(Object sender, Object data) {
                WDDismissDialog();
            }
        };
        NotificationCenter.defaultCenter().addObserver(mActionBuildObserver);
        // Fills the level label once at open; the observer above keeps it current.
        updateBuildingLevel();

        final ImageView glassNpc = (ImageView) dialog().findViewById(R.id.npc_glass_avatar);
        final ImageView craftNpc = (ImageView) dialog().findViewById(R.id.npc_avatar);

        // A missing avatar image is only logged, so the window still opens without it.
        try {
            craftNpc.setImageBitmap(ServiceLocator.getContentService().getImage(NPC_AVATAR));
        } catch (Exception e) {
            Log.e("CraftBuildingWindow", "icon lost");
        }

        try {
            glassNpc.setImageBitmap(ServiceLocator.getContentService().getImage(NPC_GLASS_AVATAR));
        } catch (Exception e) {
            Log.e("CraftBuildingWindow", "icon lost");
        }

        final TextView termsTextView = (TextView) dialog().findViewById(R.id.termsTextView);
        mTerms = Game.getStringById(CRAFT_BUILDING_DESC);
        termsTextView.setText(mTerms);
        // Posted so the line count is measured after layout; before layout the TextView reports no
        // lines.
        termsTextView.post(new Runnable() {
            @Override
            public void run() {
                setupExpandableTextview(termsTextView);
            }
        });

        final TextView buttonText = (TextView) dialog().findViewById(R.id.textView6);
        final Button okButton = (Button)dialog().findViewById(R.id.btn_ok);
        // While the building is upgrading, the main button becomes an instant finish showing its
        // cost with thousands separators and a euro sign; otherwise it opens crafting.
        if (_building.isUpgradingNow()) {
            String upgradeSpeed = AndroidHelpers.formatNumberWithComas2(_building.instantFinishCost());
            buttonText.setText(Game.getStringById(R.string.actionSpeedupInstantByHint) + " " + upgradeSpeed + "\u20ac" );
        } else {
            buttonText.setText(Game.getStringById(R.string.craft_main_window_button));
        }
        okButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Upgrade state is checked again at click time, because it may have changed since
                // the label was set.
                if (_building.isUpgradingNow()) {
                    if (_building != null){
                        ServiceLocator.getMap().getController().speedupInstantBuilding(_building);
                    }
                } else {
                    SoundSystem.playSound(R.raw.mouse_click);
                    // Opens the item picker and flags the building; while that flag is set,
                    // updateView leaves expired rows in place.
                    CraftItemWindow.show(manager.getEnchantsByLevel(98, true, true), _building);
                    _building.setIsCraftWindowOpened(true);
                }
            }
        });


        Button relocate = (Button) dialog().findViewById(R.id.relocateButton);
        relocate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Relocation is refused while any craft is in progress; otherwise this window
                // closes before relocation mode starts.
                if (!mRelocationLocked) {
                    SoundSystem.playSound(R.raw.mouse_click);
                    WDDismissDialog();
                    ServiceLocator.getMap().getController().relocateBuildingBegan(_building);
                } else
                    AlertLayer.showAlert(Game.getStringById(R.string.warningTitleText), Game.getStringById(R.string.cant_relocate_craft_in_progress_alert), Game.getStringById(R.string.buttonOkText), null);
            }
        });

        Button upgradeButton = (Button) dialog().findViewById(R.id.upgradeButton);
        upgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoundSystem.playSound(R.raw.mouse_click);
                // Callback handed to tryToUpgrade that closes this window when CraftBuilding
                // invokes it.
                CraftBuilding.CallbackDelegate cd = new CraftBuilding.CallbackDelegate() {
                    @Override
                    public void call() {
                        dialog().cancel();
                    }
                };
                _building.tryToUpgrade(null, cd);
            }
        });
        buildViews();

        // Closes only for the data strings "CraftWindow" and "CraftUpdateWindow"; null or other
        // data is ignored.
        mNotifyCloseWindow = new NotificationObserver("ActionCloseWindow") {
            public void onMessage(Object sender, Object data) {
                String string = (String) data;
                if (string == null) {return;}
                if (string.equals("CraftWindow") || string.equals("CraftUpdateWindow")) {
                    dialog().dismiss();
                }
            }
        };
        NotificationCenter.defaultCenter().addObserver(mNotifyCloseWindow);

        mNotifyUpgradeBuilding = new NotificationObserver("NotifyBuildingUpgrade") {

            @Override
            public void onMessage(Object sender, Object data) {
                // The sender carries a Boolean success flag and data carries the Building; the
                // label is refreshed only for a building named "craft_building".
                Boolean b = (Boolean)sender;
                if (b) {
                    Building building = (Building)data;
                    if (building.name().equals("craft_building")){
                        if (_building != null && _building.isUpgradingNow()) {
                            String upgradeSpeed = AndroidHelpers.formatNumberWithComas2(_building.instantFinishCost());
                            buttonText.setText(Game.getStringById(R.string.actionSpeedupInstantByHint) + " " + upgradeSpeed + "\u20ac" );
                        } else {
                            buttonText.setText(Game.getStringById(R.string.craft_main_window_button));
                        }
                    }
                }
            }
        };
        NotificationCenter.defaultCenter().addObserver(mNotifyUpgradeBuilding);
        // Registers the rebuild observer, publishes the instance for isWindowOpened, then shows
        // the dialog.
        postInit();
        instance = this;
        WDShowDialog();
    }

    private void buildViews() {
        // Rebuilds from scratch: the index map and the rows are cleared and the relocation lock is
        // reset. In-progress rows are added first so their child positions start at 0 and match
        // the stored viewIndex; completed rows follow.
        mEnchantsInProgress = new HashMap<String, Object>();
        ArrayList<Object> enchantsInProgress = _building.getEnchantInProgress();
        ArrayList<Object> enchantsCompleted = _building.getEnchantsCompleted();

        mCraftsLayout.removeAllViews();
        mRelocationLocked = false;
        buildViewWithDict(enchantsInProgress, true);
        buildViewWithDict(enchantsCompleted, false);
    }

    @SuppressWarnings("unchecked")
    private void buildViewWithDict(ArrayList<Object> enchantsArray, boolean inProgress) {
        // index counts only in-progress rows that were actually added. For example, with
        // in-progress A (already expired, so getView returns null), B and C, B gets viewIndex 0
        // and C gets 1, matching their child positions.
        int index = 0;
        for (HashMap<String, Object> dict : (ArrayList<HashMap<String, Object>>)(ArrayList)enchantsArray) {
            // Entries without a "name" key are skipped.
            if (dict.containsKey("name")) {
                View vv = getView(dict, index, inProgress);
                if (vv != null) {
                    mCraftsLayout.addView(vv);
                    String enchant = (String)dict.get("name");
                    HashMap<String, Object> viewDict = new HashMap<String, Object>();
                    viewDict.put("viewIndex", index);
                    viewDict.put("enchant", dict);
                    // Completed rows are not recorded in mEnchantsInProgress, so the countdown
                    // never touches them.
                    if (inProgress){
                        mEnchantsInProgress.put(enchant, viewDict);
                        index++;
                        mRelocationLocked = true;
                    }
                }
            }
        }
    }

    private void updateBuildingLevel() {
        TextView levelView = (TextView) dialog().findViewById(R.id.level);
        // upgradeLevel is shown plus one, so level 0 is displayed with the number 1 after the
        // localized label.
        String levelText = String.format(Game.getStringById(R.string.soc_levelText).concat(" %d"), _building.upgradeLevel() + 1);
        levelView.setText(levelText);
    }

    private void postInit() {
        mNotifyUpdateWindow = new NotificationObserver("NotifyUpdateWindows") {
            public void onMessage(Object sender, Object data) {
                buildViews();
            }
        };
        NotificationCenter.defaultCenter().addObserver(mNotifyUpdateWindow);
    }

    private void onDialogDismiss() {
        // Every observer registered in createLandScapeDialog and postInit is removed here, and
        // shutdownNow stops the ticks, so nothing updates this window after it is gone.
        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(true);
        showed = false;
        NotificationCenter.defaultCenter().removeObserver(mNotifyUpdateWindow);
        NotificationCenter.defaultCenter().removeObserver(mNotifyUpdateBuildingLevel);
        NotificationCenter.defaultCenter().removeObserver(mNotifyCloseWindow);
        NotificationCenter.defaultCenter().removeObserver(mActionBuildObserver);
        NotificationCenter.defaultCenter().removeObserver(mNotifyUpgradeBuilding);
        mExecutor.shutdownNow();
        instance = null;
        discard();
    }

    private void setupExpandableTextview(final TextView textView) {
        final ImageView expandBtn = (ImageView) dialog().findViewById(R.id.more_text_button);

        // Text of LINE_COUNT lines or fewer needs no toggle, so the button is hidden and no click
        // handler is set.
        if (textView.getLineCount() <= LINE_COUNT){
            expandBtn.setVisibility(View.GONE);
            return;
        }

        // The text starts collapsed only when an enchant is in progress. Otherwise it stays fully
        // shown with mTermsCollapsed false, so the first tap collapses it.
        if (_building.getEnchantInProgress() != null && _building.getEnchantInProgress().size() >0){
            mTermsCollapsed = true;
            expandOrCollapseTerms(textView, false);
        }

        expandBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the current collapsed state as needExpand (collapsed means expand), then
                // flips the state.
                expandOrCollapseTerms(textView, mTermsCollapsed);
                mTermsCollapsed = !mTermsCollapsed;
            }
        });
    }

    private void expandOrCollapseTerms(TextView textView, boolean needExpand) {
        ImageView expandBtn = (ImageView) dialog().findViewById(R.id.more_text_button);

        Resources r = CCDirector.sharedDirector().getActivity().getResources();
        // 75dp converted to pixels for ExpandHelper; at density 2.0 this gives 150.
        int px = (int) (75 * r.getDisplayMetrics().density);
        // Integer.MAX_VALUE lifts the line limit when expanding.
        int maxLines = needExpand ? Integer.MAX_VALUE : LINE_COUNT;
        textView.setMaxLines(maxLines);

        if (needExpand){
            expandBtn.setImageResource(R.drawable.more_text_collapse);
            textView.setText(mTerms + "\n");
        } else {
            expandBtn.setImageResource(R.drawable.more_text_expand);
            textView.setText(mTerms);
        }
        ExpandHelper.expandOrCollapse(dialog().findViewById(R.id.termsFrameLayout), textView, px);
    }

    /**
     * Inflates one row. For an in-progress enchant whose end time has passed it returns null, and
     * buildViewWithDict skips it.
     */
    private View getView(HashMap<String, Object> itemInfo, int index, boolean inProgress) {
        LayoutInflater li = (LayoutInflater) CCDirector.sharedDirector().getActivity().getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout v = (RelativeLayout) li.inflate(R.layout.craft_building_item_cell, null, false);
        ImageView iconAct = (ImageView) v.findViewById(R.id.imageView1);
        TextView names = (TextView) v.findViewById(R.id.titleTextView);
        TextView decription = (TextView) v.findViewById(R.id.descTextView);
        TextView timeLabel = (TextView) v.findViewById(R.id.textView1);
        names.setVisibility(View.GONE);

        decription.setTextSize(12);
        final String key = (String)itemInfo.get("name");

        if (inProgress) {
            if (itemInfo.containsKey("startTime")) {
                long startTime = AndroidHelpers.getLongValue(itemInfo.get("startTime"));
                // The duration is read in seconds, so endTime is the start in milliseconds plus
                // duration times 1000. For example, start 1,000,000 and duration 60 give
                // 1,060,000; at a current time of 1,030,000 the label shows 30 seconds. A duration
                // of 0 leaves the label unset.
                long enchantTime = manager.getEnchantResourceCount(key, "time");
                if (enchantTime != 0) {
                    long endTime = startTime + (enchantTime * 1000l);
                    if (endTime < System.currentTimeMillis()) {
                        return null;
                    } else {
                        int time = (int) ((endTime - System.currentTimeMillis())/1000);
                        timeLabel.setText(AndroidHelpers.timeStr(time));
                    }
                }
            }
            decription.setText(Html.fromHtml(String.format("%1$s<br><b>%2$s</b>",
                    Game.getStringById("craft_building_item_cell_pre_text"),
                    Game.getStringById(manager.resourceNameId(key)))));
            mInProgress.add(index);
        } else {
            // On a completed row, the cell's right-hand area becomes a take button that collects
            // the enchant and rebuilds the whole list.
            timeLabel.setText(Game.getStringById(R.string.soc_action_take));
            RelativeLayout buttonTake = (RelativeLayout) v.findViewById(R.id.relativeLayout2);
            buttonTake.setBackgroundResource(R.drawable.quest_button_fix);
            buttonTake.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    _building.takeCraftedEnchant(key);
                    buildViews();
                }
            });

            final String name = Game.getStringById(manager.resourceNameId(key));
            // The description string id is the resource name id with "_enchantDesc" appended.
            final String description = Game.getStringById(manager.resourceNameId(key) + "_enchantDesc");

            decription.setText(Html.fromHtml(String.format("<b>%s</b><br>%s", name, description)));

            mCompleted.add(index);
        }

        try {
            // Icons are loaded from the "icons/" folder; a failure is only logged and the row is
            // still returned.
            iconAct.setImageBitmap(ServiceLocator.getContentService().getImage("icons/" +
                    manager.resourceIconLarge(key)));
        } catch (Exception e) {
            Log.e("CraftItemWindow", "icon item lost");
        }
        return v;
    }

    @SuppressWarnings("unchecked")
    private void updateView() {
        ArrayList<View> viewsToRemove = null;
        ArrayList<String> displayedItems = null;
        for (String key : mEnchantsInProgress.keySet()) {

            HashMap<String, Object> currentEnchant = (HashMap<String, Object>)mEnchantsInProgress.get(key);
            // viewIndex is valid only because buildViews adds in-progress rows first, in the same
            // order it numbers them.
            int index = (Integer)currentEnchant.get("viewIndex");
            View v = mCraftsLayout.getChildAt(index);

            HashMap<String, Object> enchant = (HashMap<String, Object>)currentEnchant.get("enchant");
            long startTime = (Long) enchant.get("startTime");
            // True means the craft has expired; those rows and keys are gathered and handled after
            // the loop so the map is not changed while it is being iterated.
            if (updateViewInfo(v, startTime, key)) {
                if (viewsToRemove == null) {
                    viewsToRemove = new ArrayList<View>();
                    displayedItems = new ArrayList<String>();
                }
                viewsToRemove.add(v);
                displayedItems.add(key);
            }
        }

        if (viewsToRemove != null) {
            // While the craft item window is flagged open, expired rows and map entries are left
            // alone, so they are found again on each tick until the flag clears.
            if (!_building.getIsCraftWindowOpened()){
                for (View v : viewsToRemove) {
                    mCraftsLayout.removeView(v);
                }
                for (String key : displayedItems)
                {
                    mEnchantsInProgress.remove(key);
                }
            }
            viewsToRemove.clear();
            displayedItems.clear();
            // Once the rows are removed, the building re-checks its enchants and the list is
            // rebuilt, which also recomputes every viewIndex.
            if (!_building.getIsCraftWindowOpened()){
                _building.checkEnchants();
                buildViews();
            }
        }

        // Recomputed on every tick, so relocation unlocks once no in-progress entries remain.
        mRelocationLocked = mEnchantsInProgress.size() > 0;
    }

    /**
     * Returns true once the end time has passed, without touching the label; a duration of 0 never
     * expires and leaves the label unchanged.
     */
    private boolean updateViewInfo(View view, long startTime, String key) {
        TextView timeLabel = (TextView) view.findViewById(R.id.textView1);

        long enchantTime = manager.getEnchantResourceCount(key, "time");
        if (enchantTime != 0) {
            long endTime = startTime + (enchantTime * 1000l);
            if (endTime < System.currentTimeMillis()) {
                return true;
            } else {
                int time = (int) ((endTime - System.currentTimeMillis())/1000);
                timeLabel.setText(AndroidHelpers.timeStr(time));
            }
        }

        return false;
    }

    private void updateTimer() {
        updateView();
    }

    public static boolean isWindowOpened() {
        // True only after createLandScapeDialog finishes, before dismissal, and while the dialog
        // reports it is showing.
        return (instance != null) && instance.dialog().isShowing();
    }
}
