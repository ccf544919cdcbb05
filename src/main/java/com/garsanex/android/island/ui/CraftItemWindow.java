/*
 * A modal Android dialog that lists the crafts of a craft building and lets the player start a
 * craft, pay to finish a running one, collect a finished one, or start a building upgrade when the
 * selected craft's level is too high. The static show methods disable cocos2d touch dispatch,
 * pause the director and post construction to the OpenGL view; a static flag ignores further calls
 * while a window is up. createLandScapeDialog builds the list rows through updateView and
 * getCraftView and the details pane through updateRightPanel. It also starts a one-thread executor
 * that posts updateTimer every second to advance progress bars and restyle finished rows. Rows,
 * _crafts and _selectItem share one index order. "NotifyUpdateWindows" notifications rebuild both
 * panes, and dismissal removes the observers, stops the executor and clears the flag.
 */
package com.garsanex.android.island.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.LogManager;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.Helpers;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.buildings.CraftBuilding;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;

public class CraftItemWindow extends WindowDialog {

    /**
     * Index of the highlighted craft. It is used both into _crafts and into the children of
     * _craftsLayout, which stay aligned because updateView adds exactly one row per craft, in list
     * order.
     */
    private int _selectItem = 0;
	/**
	 * Each element is a map whose first key is the enchant name (see getNameById). The value under
	 * that key is a map that may carry "needBadgeNew".
	 */
	private ArrayList<Object> _crafts;
    private CraftBuilding _craftBuilding;
	/**
	 * Row indexes whose craft is running. updateView clears it and getCraftView refills it.
	 * updateTimer walks it every second, and completed rows are removed from it.
	 */
	private HashSet<Integer>_indexInProgress = new HashSet<Integer>();
    private ResourceManager  manager = ServiceLocator.getProfileState().getResourceManager();
    private LinearLayout _craftsLayout;
    private NotificationObserver mNotifyUpdateWindow;
    private NotificationObserver mNotifyCloseWindow;
    /**
     * Only schedules the tick. The UI work runs in the runnable it posts to the OpenGL view, so
     * views are not touched from the executor thread.
     */
    private ScheduledThreadPoolExecutor mExecutor;
    private TextView mTitle;
    private TextView mEnchantTitle;
    private TextView mButtonText;
    private ImageView mImagePiaster;
    private Button btnOk;

    /**
     * True while the description is cut to LINE_COUNT lines. The more-text button flips it after
     * each expand or collapse.
     */
    private boolean mTermsCollapsed;
    private String mTerms;
    /**
     * Converts dp to pixels for margins, scroll offsets and the collapsed text height. For
     * example, at density 2.0, 67 dp becomes 134 px.
     */
    float density = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density;
    private static int LINE_COUNT = 3;
    /**
     * Blocks repeated taps on the craft button while a click is being handled. Each branch of the
     * click handler clears it either directly or through an alert or upgrade callback.
     */
    private boolean mButtonOkLocked;


    /**
     * Static, so it is shared by every instance. It is set by show and cleared by onDialogDismiss
     * or initDialogFail, and while it is set, further show calls return at once.
     */
    private static boolean showed;

    /**
     * Opens the window with no preselected row. Touch dispatch is turned off here, and
     * onDialogDismiss turns it back on.
     */
    public static void show(ArrayList<Object> crafts, CraftBuilding craftBuilding) {
        if (showed) return;
        showed = true;
        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
        CCDirector.sharedDirector().pause();
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new CraftItemWindow(crafts, craftBuilding, null);
            }
        });
    }

    /**
     * Same as the plain show, but passes resourceName so that onShow can scroll to and select a
     * matching row. A building being upgraded gets a different window, and showed is left
     * untouched in that case.
     */
    public static void show(ArrayList<Object> crafts, CraftBuilding craftBuilding, String resourceName) {
        // state 4: building is being upgraded
        if (craftBuilding.state() == Building.STATE_UPGRADING) {
            CraftBuildingInUpgradeWindow.show(craftBuilding);
            return;
        }
        if (showed) return;
        showed = true;
        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
        CCDirector.sharedDirector().pause();
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new CraftItemWindow(crafts, craftBuilding, resourceName);
            }
        });
    }

    /**
     * Clears the flag when the dialog cannot be built, so later show calls are not ignored
     * forever.
     */
    @Override
    public void initDialogFail() {
        super.initDialogFail();
        showed = false;
    }

    /**
     * Only reachable through show. The arguments are parked in mParams before createDialog runs.
     */
    private CraftItemWindow(ArrayList<Object> crafts, CraftBuilding craftBuilding, String resourceName) {
        mParams = new Params(crafts, craftBuilding, resourceName);
        createDialog();
    }


    private static class Params {
        public ArrayList<Object> crafts;
        public CraftBuilding craftBuilding;
        public String recipeName;
        public Params(ArrayList<Object> crafts, CraftBuilding craftBuilding, String recipeName) {
            this.craftBuilding = craftBuilding;
            this.crafts = crafts;
            this.recipeName = recipeName;
        }
    }
    /**
     * Holds the show arguments for createLandScapeDialog, which copies them into _crafts and
     * _craftBuilding.
     */
    private Params mParams;

    @Override
    public void createLandScapeDialog() {
        final ArrayList<Object> crafts = mParams.crafts;
        final CraftBuilding craftBuilding = mParams.craftBuilding;
        final String recipeName = mParams.recipeName;

        dialog().setContentView(R.layout.craft_item_view);

        _crafts = crafts;
        _craftBuilding = craftBuilding;

        _craftsLayout = (LinearLayout)dialog().findViewById(R.id.craftsLayout);
        _craftsLayout.setSoundEffectsEnabled(false);

        // The cleanup is queued on the OpenGL view with queueEvent, so onDialogDismiss and the
        // building flag change run on the GL side, not in the dialog callback.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dlg) {
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                                                                           @Override
                                                                           public void run() {
                                                                               onDialogDismiss();
                                                                               _craftBuilding.setIsCraftWindowOpened(false);
                                                                           }
                                                                       }
                );
            }
        });

        ((Button) dialog().findViewById(R.id.button_close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundSystem.playSound(R.raw.mouse_click);
                // Cancelling a dialog also dismisses it, so the dismiss listener above still runs
                // the shared cleanup.
                dialog().cancel();
                _craftBuilding.setIsCraftWindowOpened(false);
            }
        });

        // A new instance starts with mExecutor null. This only matters if the dialog content is
        // built more than once on the same instance, where it keeps a second ticking executor from
        // being left running.
        if(mExecutor != null) {
            shutdownExecutor();
        }

        mExecutor = new ScheduledThreadPoolExecutor(1);

        // The first tick runs immediately and then one runs every 1000 ms. Each tick posts
        // updateTimer to the view rather than calling it directly.
        mExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                    public void run() {
                        updateTimer();
                    }
                });
            }
        }, 0, 1000, TimeUnit.MILLISECONDS);

        btnOk = (Button)dialog().findViewById(R.id.btn_ok);
        mButtonText = (TextView)dialog().findViewById(R.id.textView6);
        mImagePiaster = (ImageView)dialog().findViewById(R.id.imageView2);

        mTitle = (TextView)dialog().findViewById(R.id.title);
        mTitle.setText(Game.getStringById("craft_main_window_title"));

        mEnchantTitle = (TextView)dialog().findViewById(R.id.textView1);
        // The selection is reset before the rows are built, so getCraftView highlights row 0
        // through setBg.
        _selectItem = 0;
        updateView();
        final ScrollView scrollView = (ScrollView)dialog().findViewById(R.id.scrollView1);
        // Preselection waits until the dialog is shown so that the ScrollView can scroll. Rows are
        // found by the tag getCraftView puts on each row, which is the enchant name.
        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dlg) {
                if(recipeName != null)
                {
                    String resourceType = ServiceLocator.getProfileState().getResourceManager().resourceType(recipeName);
                    String resourceSubType = ServiceLocator.getProfileState().getResourceManager().resourceSubType(recipeName);

                    // For a recipe, the row to select is the first item the recipe unlocks. For an
                    // enchant inventory item, the row to select is the item itself.
                    if(resourceType.equals("recipe"))
                    {
                        ArrayList<String> items = ServiceLocator.getProfileState().getResourceManager().getRecipeUnlockItems(recipeName);
                        if(items != null)
                        {
                            String target = items.get(0);
                            for(int i = 0;  i < _craftsLayout.getChildCount(); i++)
                            {
                                if((_craftsLayout.getChildAt(i).getTag() != null) && _craftsLayout.getChildAt(i).getTag().equals(target))
                                {
                                    // Rows are treated as 67 dp tall, with a 3 dp offset. For
                                    // example, at density 2.0 with i = 4, the scroll is 134 * 4 -
                                    // 6 = 530 px.
                                    scrollView.scrollTo(0, (int)(67f * density) * i - (int)(3f*density));
                                    selectItem(i);
                                }
                            }
                        }
                    }
                    else if (resourceType.equals("inventory") && resourceSubType.equals("enchant"))
                    {
                        for(int i = 0;  i < _craftsLayout.getChildCount(); i++)
                        {
                            if((_craftsLayout.getChildAt(i).getTag() != null) && _craftsLayout.getChildAt(i).getTag().equals(recipeName))
                            {
                                scrollView.scrollTo(0, (int)(67f * density) * i  - (int)(3f*density));
                                selectItem(i);
                                // Pushing i to the child count ends the loop after the first
                                // match.
                                i = _craftsLayout.getChildCount();
                            }
                        }
                    }
                }
                // appear runs after any preselection, so the window comes up with the chosen row
                // already highlighted.
                appear();
            }
        });

        // The title string id is "resource_" plus the enchant name of the selected row.
        mEnchantTitle.setText(Game.getStringById("resource_"+getNameById(_selectItem)));

        updateRightPanel();

        //Кнопка крафта на правой половине диалога.
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mButtonOkLocked) return;
                mButtonOkLocked = true;
                SoundSystem.playSound(R.raw.mouse_click);
                final String nameEnchant = getNameById(_selectItem);
                // The limit on simultaneous crafts comes from the "enchant" global config, indexed
                // by building upgrade level, and levels past the list use its last entry. For
                // example, with [1, 2, 3], level 1 gives 2 and level 5 gives 3.
                HashMap<String, Object> enchantConfig = (HashMap<String, Object>)ServiceLocator.getGlobalConfig().get("enchant");
                ArrayList<Object> enchantCountAtLevel = (ArrayList<Object>)enchantConfig.get("enchantCountAtLevel");
                int maxEnchant;
                if(_craftBuilding.upgradeLevel() >= enchantCountAtLevel.size())
                {
                    maxEnchant = AndroidHelpers.getIntValue(enchantCountAtLevel.get(enchantCountAtLevel.size()-1));
                }
                else
                {
                    maxEnchant = AndroidHelpers.getIntValue(enchantCountAtLevel.get(_craftBuilding.upgradeLevel()));
                }

                AlertLayer.OnClickListener unlockListener = new AlertLayer.OnClickListener() {
                    @Override
                    public void onClick() {
                        mButtonOkLocked = false;
                    }
                };
                // If the selected craft's level is too high, the button upgrades the building.
                // That is refused with an alert while any craft is running. The first tryToUpgrade
                // callback releases the button lock, and the second rebuilds both panes.
                if (!checkLevel(nameEnchant))
                {
                    if((_craftBuilding.getEnchantInProgress() != null) && (_craftBuilding.getEnchantInProgress().size() != 0)) {
                        AlertLayer.showAlert(Game.getStringById(R.string.warningTitleText), Game.getStringById(R.string.craftItemWindowBusy),
                                Game.getStringById(R.string.buttonOkText), unlockListener, null, null, unlockListener);
                    }
                    else {
                        _craftBuilding.tryToUpgrade(new CraftBuilding.CallbackDelegate() {
                            @Override
                            public void call() {
                                mButtonOkLocked = false;
                            }
                        }, new CraftBuilding.CallbackDelegate() {
                            @Override
                            public void call() {
                                updateView();
                                updateRightPanel();
                            }
                        });
                    }
                }
                else
                {
                    // A new craft needs room under maxEnchant and no completed or running craft of
                    // this name. It also needs no completed enchants waiting at all, so finished
                    // items must be collected before anything new starts.
                    if((_craftBuilding.getEnchantInProgress() != null) && (_craftBuilding.getEnchantInProgress().size() < maxEnchant) && (_craftBuilding.getEnchantCompleted(nameEnchant) == null) && !_craftBuilding.isEnchantInProgress(nameEnchant))
                    {
                        if(_craftBuilding.getEnchantsCompleted().size() == 0)
                        {

                            // createEnchant may stop early with a money or ingredient alert. The
                            // panes are still refreshed and the lock is released either way.
                            createEnchant(getNameById(_selectItem),_selectItem);
                            updateRightPanel();
                            updateView();
                            NotificationCenter.defaultCenter().postNotification("NotifyUpdateWindows", null, null);
                            mButtonOkLocked = false;
                        }
                        else
                        {
                            AlertLayer.showAlert(Game.getStringById(R.string.warningTitleText), Game.getStringById(R.string.craft_building_busy_completed_enchants_alert),
                                    Game.getStringById(R.string.buttonOkText), unlockListener, null, null, unlockListener);
                        }
                    }
                    else if(_craftBuilding.isEnchantInProgress(nameEnchant))
                    {
                        // Seconds left are the start time plus the duration from config, minus
                        // now. For example, a 120 s craft started 30 s ago has 90 s left, and that
                        // value sets the speed-up price shown in the alert.
                        HashMap<String, Object> enchantInfo = _craftBuilding.getEnchantInProgress(nameEnchant);
                        String title = Game.getStringById(R.string.warningTitleText);
                        String name = ServiceLocator.getProfileState().getResourceManager().resourceName(nameEnchant);
                        long startTime = AndroidHelpers.getLongValue(enchantInfo.get("startTime"));
                        long enchantResourceCount = manager.getEnchantResourceCount(getNameById(_selectItem), "time");
                        int timeLeft = (int)((startTime + (enchantResourceCount*1000L) - System.currentTimeMillis()) / 1000L);
                        int cost = manager.getEnchantCompletePrice(nameEnchant, timeLeft);
                        String message = String.format(Game.getStringById(R.string.instant_craft_complete_alert),  name, cost);
                        String okbutton = Game.getStringById(R.string.buttonYesText);
                        String noButton = Game.getStringById(R.string.buttonNoText);

                        AlertLayer.showAlert(title, message, okbutton, new AlertLayer.OnClickListener() {
                            // Keeps a second tap on the same alert button from paying twice.
                            private boolean clicked = false;
                            @Override
                            public void onClick() {
                                if(clicked) return;
                                clicked = true;
                                completeEnchantNow(nameEnchant);

                                NotificationCenter.defaultCenter().postNotification("NotifyUpdateWindows", null, null);
                                mButtonOkLocked = false;
                            }
                        }, noButton, unlockListener);
                    }
                    else if(_craftBuilding.isEnchantCraftCompleted(nameEnchant)) {
                        // A finished craft is handed over by the building. The notification then
                        // rebuilds this window's panes through mNotifyUpdateWindow.
                        _craftBuilding.takeCraftedEnchant(nameEnchant);

                        NotificationCenter.defaultCenter().postNotification("NotifyUpdateWindows", null, null);
                        mButtonOkLocked = false;
                    }
                    else
                    {
                        // Reached when no earlier branch applies, for example when the number of
                        // running crafts has reached maxEnchant.
                        AlertLayer.showAlert(Game.getStringById(R.string.warningTitleText), Game.getStringById(R.string.craft_item_one),
                                Game.getStringById(R.string.buttonOkText), unlockListener, null, null, unlockListener);
                    }
                }

            }
        });

        // This observer also fires for the notifications this window posts itself, so each local
        // change ends with a full rebuild of both panes.
        mNotifyUpdateWindow = new NotificationObserver("NotifyUpdateWindows") {
            @Override
            public void onMessage(Object sender, Object data) {
                updateView();
                updateRightPanel();
            }
        };
        NotificationCenter.defaultCenter().addObserver(mNotifyUpdateWindow);

        mNotifyCloseWindow = new NotificationObserver("ActionCloseWindow") {
            @Override
            public void onMessage(Object sender, Object data) {
                // The data is the name of the window to close. A null name is ignored, and only
                // the three craft window names dismiss this one.
                String name = (String)data;
                if (name == null) {
                    return;
                }

                if(name.equals("CraftWindow") || name.equals("CraftItemWindow") || name.equals("CraftUpdateWindow")) {
                    WDDismissDialog();
                }
            }
        };

        NotificationCenter.defaultCenter().addObserver(mNotifyCloseWindow);
        WDShowDialog();
    }

    /**
     * Recomputes the price at confirm time from the seconds left at that moment, charges it as
     * negative money2, and completes the craft on the building. When money2 falls short, it shows
     * the not-enough-money alert and changes nothing.
     */
    private void completeEnchantNow(String nameEnchant) {
        HashMap<String, Object> enchantInfo = _craftBuilding.getEnchantInProgress(nameEnchant);
        long startTime = AndroidHelpers.getLongValue(enchantInfo.get("startTime"));
        long enchantResourceCount = manager.getEnchantResourceCount(nameEnchant, "time");
        int timeLeft = (int)((startTime + (enchantResourceCount*1000L) - System.currentTimeMillis()) / 1000L);
        int cost = manager.getEnchantCompletePrice(nameEnchant, timeLeft);

        if(ServiceLocator.getProfileState().canApplyMoney2(-cost))
        {
            SoundSystem.playSound(R.raw.click_to_collect_profit);
            ServiceLocator.getProfileState().applyMoney2(-cost);

            // Removes the selected row's index, which matches the completed enchant when called
            // from the craft button.
            _indexInProgress.remove(_selectItem);

            _craftBuilding.completeEnchant(nameEnchant);

            AchievementsLogic.sharedLogic().addValue(1, nameEnchant+"_speedup_craft_complete");

            updateView();
            updateRightPanel();
            LogManager.instance().logEvent("enchant_action_craft_speedup", "itemId", nameEnchant);
        }
        else
        {
            WindowUtils.showNotEnoughMoneyAlert(WindowUtils.TYPE_PIASTRES);
        }
    }

    /**
     * For each finished row, drops it from the running set and hides its bar.
     * setCraftItemCompleted then shows the bar again as "ready" if the building reports the craft
     * as completed.
     */
    private void completeEnchant(HashSet<Integer> items) {
        Iterator<Integer> it = items.iterator();
        while(it.hasNext()) {
            int i = it.next();
            _indexInProgress.remove(i);

            View item = _craftsLayout.getChildAt(i);

            RelativeLayout progressBarLayout = (RelativeLayout) item.findViewById(R.id.progressBar_layout);
            progressBarLayout.setVisibility(View.INVISIBLE);
            setCraftItemCompleted(i, item);

        }
    }

    /**
     * Runs once per second. Finished rows are gathered in a separate set and handed to
     * completeEnchant after the loop, because that method removes from _indexInProgress, and
     * removing during this iteration would throw ConcurrentModificationException.
     */
    private void updateTimer() {
        HashSet<Integer> update = new HashSet<Integer>();
        Iterator<Integer> it = _indexInProgress.iterator();

        while(it.hasNext()) {
            int i = it.next();

            View item = _craftsLayout.getChildAt(i);

            TextView progressTextView = (TextView)item.findViewById(R.id.progressTextView);
            ProgressBar progressBar = (ProgressBar) item.findViewById(R.id.progressBar);
            RelativeLayout progressBarLayout = (RelativeLayout) item.findViewById(R.id.progressBar_layout);
            TextView desc = (TextView)item.findViewById(R.id.craft_item_desc);

            String nameEnchant = getNameById(i);
            HashMap<String, Object> enchantInfo = _craftBuilding.getEnchantInProgress(nameEnchant);
            // Rows with no start time or with a zero duration are skipped. The zero check also
            // keeps getProgressBarValue from dividing by zero.
            if (enchantInfo == null || !enchantInfo.containsKey("startTime")) {continue;}

            long startTime;
            startTime = AndroidHelpers.getLongValue(enchantInfo.get("startTime"));

            long enchantResourceCount = manager.getEnchantResourceCount(nameEnchant, "time");
            if(enchantResourceCount == 0) {continue;}
            long deltaTime = enchantResourceCount;

            if((startTime + deltaTime*1000 >= System.currentTimeMillis())) {
                // While running, the description gets a top margin to make room for the bar. The
                // params are copied here, whereas the finished branch edits the existing ones in
                // place.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(desc.getLayoutParams());
                layoutParams.setMargins((int)(51*density), (int)(5 * density), (int)(4 * density), 0);
                desc.setLayoutParams(layoutParams);
                // For example, with a 120 s duration and 90 s left, the bar shows 25 and the text
                // shows the 90 s countdown.
                int timeLeft = (int) ((startTime + (deltaTime*1000) - System.currentTimeMillis())/1000);
                progressBar.setProgress(getProgressBarValue(timeLeft, deltaTime));
                progressTextView.setText(AndroidHelpers.timeStr(timeLeft));
                progressBarLayout.setVisibility(View.VISIBLE);
            }
            else
            {
                _craftBuilding.setIsCraftWindowOpened(false);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)desc.getLayoutParams();
                layoutParams.setMargins((int)(51*density), 0, (int)(4 * density), 0);
                // Once the craft is done, the description is centered vertically again. The
                // building is asked to check its enchants before the row is restyled as completed.
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                desc.setLayoutParams(layoutParams);
                progressBarLayout.setVisibility(View.INVISIBLE);
                progressBar.setProgress(0);
                _craftBuilding.checkEnchants();
                update.add(i);
                updateRightPanel();
            }
        }
        completeEnchant(update);
    }

	/**
	 * Changes the row only when the building has a completed record for this enchant. It then
	 * fills the bar, sets the ready text in white with a black shadow, and asks the building to
	 * check its badge. Otherwise the row is left as it is.
	 */
	private void setCraftItemCompleted(int i, View item) {
        String nameEnchant = getNameById(i);
        HashMap<String, Object> enchantComplete = _craftBuilding.getEnchantCompleted(nameEnchant);
        TextView desc = (TextView)item.findViewById(R.id.craft_item_desc);
        if (enchantComplete != null) {

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(desc.getLayoutParams());
            layoutParams.setMargins((int)(51*density), (int)(5 * density), (int)(4 * density), 0);
            desc.setLayoutParams(layoutParams);

            RelativeLayout progressBarLayout = (RelativeLayout) item.findViewById(R.id.progressBar_layout);
            ProgressBar progressBar = (ProgressBar) item.findViewById(R.id.progressBar);
            TextView progressTextView = (TextView)item.findViewById(R.id.progressTextView);

            progressBar.setProgress(progressBar.getMax());
            progressTextView.setText(Game.getStringById(R.string.readyText));
            progressTextView.setTextColor(Color.WHITE);
            progressTextView.setShadowLayer(2, 0, 0, Color.argb(255, 0, 0, 0));
            progressBarLayout.setVisibility(View.VISIBLE);
            _craftBuilding.checkForBadge();
        }
	}

    /**
     * Returns true only if every entry is well formed and affordable. It checks all entries
     * without stopping early, so any malformed entry makes the result false. An empty list returns
     * true. Subtypes containing "recipe" are checked through canApplyRecipe, and all others
     * through canApplyResource.
     */
    private boolean canApplyResources(ArrayList<Object> resources) {
        boolean canApply = true;
        for (HashMap<String, Object> resource : (ArrayList<HashMap<String, Object>>)(ArrayList)resources) {
            if (resource == null || !resource.containsKey("subtype") || !resource.containsKey("count")) {
                canApply = false;
                continue;
            }
            String subtype = (String) resource.get("subtype");
            int cost = AndroidHelpers.getIntValue(resource.get("count"));
            if (subtype.contains("recipe")) {
                if (!(manager.canApplyRecipe(subtype, -cost))) {
                    canApply = false;
                }
            }
            else
            {
                if (!(manager.canApplyResource(subtype, cost))) {
                    canApply = false;
                }
            }
        }
        return canApply;
    }

    /**
     * Spends every well-formed entry and skips malformed ones without notice. It uses the same
     * recipe and resource split as canApplyResources.
     */
    private void applyResources(ArrayList<Object> resources) {
        for (HashMap<String, Object> resource : (ArrayList<HashMap<String, Object>>)(ArrayList)resources) {
            if (resource == null || !resource.containsKey("subtype") || !resource.containsKey("count")) {
                continue;
            }
            String subtype = (String) resource.get("subtype");
            int cost = AndroidHelpers.getIntValue(resource.get("count"));
            if (subtype.contains("recipe")) {
                manager.applyRecipe(subtype, cost);
            }
            else
            {
                manager.applyResource(subtype, cost);
            }
        }
    }

    /**
     * Returns true only after the ingredients have been spent and the list rebuilt. On shortfall
     * it returns false after telling the player why: it offers ResourcesBoughtWindow if a
     * shop-sold ingredient is short, and shows a plain alert otherwise.
     */
    private boolean applyResourcesWithCheckCondition( String nameEnchant) {
        ArrayList<Object> enchantRealResources = manager.getEnchantRealResources(nameEnchant);
        if(canApplyResources(enchantRealResources)) {
            applyResources(enchantRealResources);
            updateView();
            return true;
        }
        else
        {

            // Maps every ingredient subtype to its needed count, read here as a String.
            // Ingredients already held are included, not only the missing ones.
            HashMap<String, Object> bought = new HashMap<String, Object>();
            boolean isExistNotEnoughResourceInSoc = false;
            for (int i = 0; i < enchantRealResources.size(); i++) {

                HashMap<String, Object> resource = (HashMap<String, Object>) enchantRealResources.get(i);
                String subType = (String) resource.get("subtype");
                String count = (String) resource.get("count");
                long countResourceYouHave;
                if(subType.contains("recipe"))
                {
                    countResourceYouHave = manager.getRecipeCount(subType);
                }
                else
                {
                    countResourceYouHave = manager.resourceCount(subType);
                }

                if(manager.resourceInShop(subType)) {
                    long countResourceYouNeed = AndroidHelpers.getIntValue(count);
                    if(countResourceYouNeed > countResourceYouHave) {
                        isExistNotEnoughResourceInSoc = true;
                    }
                }
                else
                {
                    AndroidHelpers.getIntValue(count);
                }

                bought.put(subType, count);

            }

            if(isExistNotEnoughResourceInSoc) {
                ResourcesBoughtWindow.show(bought, String.format(Game.getStringById(R.string.resources_bought_enchant_text), manager.resourceName(nameEnchant)), nameEnchant, Game.getStringById("ingredient_title"));
            }  else {
                AlertLayer.showAlert(Game.getStringById(R.string.warningTitleText), Game.getStringById("enchant_not_enough_resources"), Game.getStringById(R.string.buttonOkText), null);
            }
        }

        return false;

    }

    /**
     * The money2 cost takes precedence over money1. Money is checked first so that a shortfall
     * spends nothing. Ingredients are then spent, and only after that is the money charged. With
     * neither cost, only ingredients are needed. On success the craft is registered and the
     * notification rebuilds the list.
     */
    private void createEnchant(String nameEnchant, int i) {
		long resourceMoney1Cost = manager.getEnchantResourceCount(nameEnchant, "money1");
		long resourceMoney2Cost = manager.getEnchantResourceCount(nameEnchant, "money2");
		if (resourceMoney2Cost != 0) {
			if (!(ServiceLocator.getProfileState().canApplyMoney2(-resourceMoney2Cost))) {
				WindowUtils.showNotEnoughMoneyAlert(WindowUtils.TYPE_PIASTRES);
				return;
			}
            if(!applyResourcesWithCheckCondition(nameEnchant))
            {return;}
            ServiceLocator.getProfileState().applyMoney2(-resourceMoney2Cost);
		}
		else if (resourceMoney1Cost != 0) {
			if (!(ServiceLocator.getProfileState().canApplyMoney1(-resourceMoney1Cost))) {
                WindowUtils.showNotEnoughMoneyAlert(WindowUtils.TYPE_DOLLARS);
				return;
			}
            if(!applyResourcesWithCheckCondition(nameEnchant))
            {return;}
            ServiceLocator.getProfileState().applyMoney1(-resourceMoney1Cost);
        }
        else if(!applyResourcesWithCheckCondition(nameEnchant))
        {return;}

		_craftBuilding.addEnchantInProgress(nameEnchant);
		_indexInProgress.add(i);

        NotificationCenter.defaultCenter().postNotification("NotifyUpdateWindows", null, null);
	}
	
	/**
	 * Takes the first key of the craft map, so each map is expected to hold a single entry. An
	 * empty map would throw when indexing the key array.
	 */
	private String getNameById(int idx) {
		HashMap<String, Object>craft = ((HashMap<String, Object>)_crafts.get(idx));
		return (String)craft.keySet().toArray()[0];
	}


	/**
	 * Rebuilds every row from _crafts. _indexInProgress is cleared first because getCraftView adds
	 * back each running row's index.
	 */
	private void updateView() {
		_craftsLayout.removeAllViews();
		_indexInProgress.clear();
		ArrayList<View> views = new ArrayList<View>();
		int i = 0;
		for (HashMap<String, Object> craft : (ArrayList<HashMap<String, Object>>)(ArrayList)_crafts) {
			View view = getCraftView(craft,i);
			_craftsLayout.addView(view);
			i++;
		}		
	}
	
	/**
	 * A craft is available up to one level above the building. For example, a building at upgrade
	 * level 2 allows enchant levels 1 to 3.
	 */
	private boolean checkLevel(String nameEnchant)
	{
		int enchantLevel = manager.getEnchantLevel(nameEnchant);
		int craftBuildingLevel = _craftBuilding.upgradeLevel();	
		if(enchantLevel <= craftBuildingLevel+1)
			return true;
		else
			return false;
	}

    /**
     * Chooses among four row looks: locked and selected, locked and unselected, selected, and
     * unselected. It uses the same level threshold as checkLevel. An image that fails to load is
     * logged, and the row keeps going.
     */
    private void setBg(View item, boolean select, int nEnchantLevel) {

        ImageView craftArrowView = (ImageView)item.findViewById(R.id.craft_arrow);
        ImageView craftBgView = (ImageView)item.findViewById(R.id.craft_item_bg);

        if(nEnchantLevel > _craftBuilding.upgradeLevel()+1) {
            craftArrowView.setVisibility(View.INVISIBLE);
            if(select) {
                try {
                    craftArrowView.setImageBitmap(ServiceLocator.getContentService().getImage("crafter_plate_select_lock_arrow.png"));
                    craftArrowView.setVisibility(View.VISIBLE);
                } catch (Exception ex) {
                    Log.e("CraftItemWindow","icon arrow lost");
                }

                try {
                    craftBgView.setImageBitmap(ServiceLocator.getContentService().getImage("crafter_plate_lock.png"));
                } catch (Exception ex) {
                    Log.e("CraftItemWindow","icon arrow lost");
                }
            } else {
                craftArrowView.setVisibility(View.INVISIBLE);
                try {
                    craftBgView.setImageBitmap(ServiceLocator.getContentService().getImage("crafter_plate_lock_unselect.png"));
                } catch (Exception ex) {
                    Log.e("CraftItemWindow","icon arrow lost");
                }
            }
        } else if(select) {
            try
            {
                craftArrowView.setImageBitmap(ServiceLocator.getContentService().getImage("crafter_plate_select2_arrow.png"));
                craftArrowView.setVisibility(View.VISIBLE);
            }
            catch (Exception ex)
            {
                Log.e("CraftItemWindow","icon arrow lost");
            }

            try
            {
                craftBgView.setImageBitmap(ServiceLocator.getContentService().getImage("crafter_plate_select2.png"));
            }
            catch (Exception ex)
            {
                Log.e("CraftItemWindow","icon arrow lost");
            }
        } else {
            craftArrowView.setVisibility(View.INVISIBLE);
            try {
                craftBgView.setImageBitmap(ServiceLocator.getContentService().getImage("crafter_plate_unselect.png"));
            } catch (Exception ex) {
                Log.e("CraftItemWindow","icon arrow lost");
            }
        }
    }

	/**
	 * Inflates one row. The tag is set to the enchant name for onShow's search, the row is
	 * registered as running if needed, and a click on its left panel selects it.
	 */
	private View getCraftView(HashMap<String, Object> craft, final int i) {
        LayoutInflater inflater = (LayoutInflater) CCDirector.sharedDirector().getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout item = (RelativeLayout)inflater.inflate(R.layout.craft_item_cell, null, false);

        final TextView desc = (TextView)item.findViewById(R.id.craft_item_desc);
        ImageView iconItem = (ImageView) item.findViewById(R.id.craft_item_name);
        RelativeLayout leftPanel = (RelativeLayout)item.findViewById(R.id.craft_left_panel);
        final RelativeLayout progressBarLayout = (RelativeLayout) item.findViewById(R.id.progressBar_layout);

        String nameEnchant = (String)craft.keySet().toArray()[0];

        ImageView imageViewTmplExiting = (ImageView) item.findViewById(R.id.new_icon);
        // The new badge is shown whenever the inner map has a needBadgeNew key, whatever its
        // value.
        if (((HashMap) craft.get(nameEnchant)).containsKey("needBadgeNew")) {
            imageViewTmplExiting.setVisibility(View.VISIBLE);
        }

        item.setSoundEffectsEnabled(false);
        item.setTag(nameEnchant);
        final int enchantLevel = manager.getEnchantLevel(nameEnchant);

        desc.setText(Game.getStringById(manager.resourceNameId(nameEnchant)));

        if(_craftBuilding.isEnchantInProgress(nameEnchant)) {
            _indexInProgress.add(i);
        }

        try
        {
            iconItem.setImageBitmap(ServiceLocator.getContentService().getImage("icons/"+manager.resourceIconLarge(nameEnchant)));
        }
        catch(Exception ex)
        {
            Log.e("CraftItemWindow", "icon item lost");
        }

        setBg(item, _selectItem ==  i, enchantLevel);

        leftPanel.setSoundEffectsEnabled(false);
        leftPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectItem(i);
            }
        });

        if(_craftBuilding.isEnchantInProgress(nameEnchant))
        {
            progressBarLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            progressBarLayout.setVisibility(View.INVISIBLE);
        }
        // Runs after the running or idle visibility has been set, so a completed craft ends up
        // with a full, visible ready bar.
        setCraftItemCompleted(i, item);

		return item;
	}

    /**
     * Does nothing when the row is already selected. Otherwise it restyles the old row and the new
     * one, renames the title and rebuilds the details pane. Both indexes must refer to rows that
     * exist in _craftsLayout.
     */
    private void selectItem(int i) {

        if(_selectItem == i)
            return;
        SoundSystem.playSound(R.raw.mouse_click);
        setBg(_craftsLayout.getChildAt(_selectItem), false, manager.getEnchantLevel(getNameById(_selectItem)));
        _selectItem = i;
        setBg(_craftsLayout.getChildAt(i), true, manager.getEnchantLevel(getNameById(_selectItem)));

        mEnchantTitle.setText(Game.getStringById("resource_"+getNameById(_selectItem)));

        updateRightPanel();
    }

    /**
     * Rebuilds the details pane for _selectItem: description, info button, icon, the money and
     * time cost, the locked notice or button label, and one ingredient row per entry.
     */
    private void updateRightPanel() {
        final TextView textView = (TextView)dialog().findViewById(R.id.craft_item_desc_collapse_textview);
        final String itemName = getNameById(_selectItem);
        mTerms = manager.resourceEnchantDesc(itemName);
        textView.setText(mTerms);
        // Posted because getLineCount is only valid after the TextView has been laid out with the
        // new text.
        textView.post(new Runnable() {
            @Override
            public void run() {
                setupExpandableTextview(textView);
            }
        });

        final TextView moneyText = (TextView)dialog().findViewById(R.id.money_count);
        final TextView timeText = (TextView)dialog().findViewById(R.id.time_count);

        ImageView iconItem = (ImageView) dialog().findViewById(R.id.enchant_icon);
        ImageView infoItem = (ImageView) dialog().findViewById(R.id.enchant_info);

        String infoText = manager.resourceEnchantInfoText(itemName);
        if (infoText != "") {
            infoItem.setVisibility(View.VISIBLE);
            infoItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WindowUtils.showResourceInfo(itemName);
                }
            });
        } else {
            infoItem.setVisibility(View.GONE);
        }

        try {
            iconItem.setImageBitmap(ServiceLocator.getContentService().getImage("icons/"+manager.resourceIconLarge(itemName)));
        } catch (Exception ex) {
            Log.e("CraftItemWindow", "icon item lost");
        }

        final LinearLayout resourcesLayout = (LinearLayout)dialog().findViewById(R.id.resourcesLayout);
        final RelativeLayout money_time = (RelativeLayout) dialog().findViewById(R.id.money_time);
        TextView lowLevel = ((TextView)dialog().findViewById(R.id.lowLevelText));

        // For a locked craft, the cost area is hidden, the required level is shown, and the button
        // label becomes the upgrade hint.
        if(!checkLevel(itemName)) {
            money_time.setVisibility(View.INVISIBLE);
            lowLevel.setVisibility(View.VISIBLE);
            int requiredLevel = manager.getEnchantLevel(itemName);
            lowLevel.setText(String.format(Game.getStringById("craftWindowNeedUpdate"), requiredLevel));

            mButtonText.setText(Game.getStringById("actionUpgradeHint"));
            mImagePiaster.setVisibility(View.GONE);
        } else {
            money_time.setVisibility(View.VISIBLE);
            lowLevel.setVisibility(View.GONE);

            if (_craftBuilding.isEnchantInProgress(itemName)) {
                HashMap<String, Object> enchantInfo = _craftBuilding.getEnchantInProgress(itemName);
                long startTime = AndroidHelpers.getLongValue(enchantInfo.get("startTime"));
                long enchantResourceCount = manager.getEnchantResourceCount(itemName, "time");
                // Uses the same seconds-left price as the speed-up alert, so the label matches
                // what a click would charge at this moment.
                int timeLeft = (int) ((startTime + (enchantResourceCount * 1000L) - System.currentTimeMillis()) / 1000L);
                int cost = manager.getEnchantCompletePrice(itemName, timeLeft);
                String coast = String.format(Game.getStringById("craft_item_speedup_text"), String.valueOf(cost));
                mButtonText.setText(coast);
                mImagePiaster.setVisibility(View.VISIBLE);
            } else if (_craftBuilding.isEnchantCraftCompleted(itemName)) {
                mButtonText.setText(Game.getStringById(R.string.soc_action_take));
                mImagePiaster.setVisibility(View.GONE);
            } else {
                mButtonText.setText(Game.getStringById("craft_item_create_text"));
                mImagePiaster.setVisibility(View.GONE);
            }
        }

        long resourceMoney1Cost = manager.getEnchantResourceCount(getNameById(_selectItem), "money1");
        long resourceMoney2Cost = manager.getEnchantResourceCount(getNameById(_selectItem), "money2");
        long resourceTime = manager.getEnchantResourceCount(getNameById(_selectItem), "time");
        // Shows whichever cost is larger. For example, money1 0 and money2 15 shows 15.
        long value2 = Math.max(resourceMoney1Cost, resourceMoney2Cost);
        moneyText.setText(AndroidHelpers.formatNumberWithComas(value2));
        timeText.setText(Helpers.timeStrSecond(AndroidHelpers.getIntValue(resourceTime)));

        ArrayList<Object> enchantRealResources = manager.getEnchantRealResources(itemName);
        resourcesLayout.removeAllViews();
        for (HashMap<String, Object> resource : (ArrayList<HashMap<String, Object>>)(ArrayList)enchantRealResources) {
            resourcesLayout.addView(getResourcesView(resource));
        }
    }

    /**
     * Text of LINE_COUNT lines or fewer is shown expanded, without the more button. Longer text
     * gets a fixed 75 dp height, starts collapsed and gets a toggle, but only when it ends with a
     * newline.
     */
    private void setupExpandableTextview(final TextView textView) {
        ImageView moreTextButton = (ImageView)dialog().findViewById(R.id.more_text_button);
        if (textView.getLineCount() <= LINE_COUNT) {
            moreTextButton.setVisibility(View.GONE);
            mTermsCollapsed = false;
            expandOrCollapseTerms(textView, true);
            return;
        }

        if (textView.getText().toString().endsWith("\n")) {
            int height = (int)((75 * CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density));
            textView.setHeight(height);
            textView.setText(mTerms);
            moreTextButton.setVisibility(View.GONE);
            moreTextButton.setVisibility(View.VISIBLE);
            mTermsCollapsed = true;
            textView.setText(mTerms);
            expandOrCollapseTerms(textView, !mTermsCollapsed);

            moreTextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    expandOrCollapseTerms(textView, mTermsCollapsed);
                    mTermsCollapsed = !mTermsCollapsed;
                }
            });
        }
    }

    /**
     * When flag is true, it expands (no line limit, collapse icon). When false, it collapses to
     * LINE_COUNT lines with the expand icon. ExpandHelper resizes the frame, using 75 dp as the
     * collapsed height.
     */
    private void expandOrCollapseTerms(final TextView textView, boolean flag) {
        ImageView moreTextButton = (ImageView)dialog().findViewById(R.id.more_text_button);
        int height = (int)((75 * CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density));
        final int collapsedHeight = height;
        int maxLines;

        if(flag){
            maxLines = Integer.MAX_VALUE;
        } else {
            maxLines = LINE_COUNT;
        }
        textView.setMaxLines(maxLines);

        if(flag) {
            moreTextButton.setImageResource(R.drawable.more_text_collapse);
            textView.setText(mTerms);
        } else {
            moreTextButton.setImageResource(R.drawable.more_text_expand);
            textView.setText(mTerms);
        }

        ExpandHelper.expandOrCollapse(dialog().findViewById(R.id.termsFrameLayout), textView, collapsedHeight);
    }

    /**
     * Touch dispatch is turned back on every time. The rest runs once per window, guarded by
     * showed, so a second dismiss does not remove the observers or stop the executor again.
     */
    private void onDialogDismiss() {
		CCTouchDispatcher.sharedDispatcher().setDispatchEvents(true);
        if (!showed) { return; }
        NotificationCenter.defaultCenter().removeObserver(mNotifyUpdateWindow);
        NotificationCenter.defaultCenter().removeObserver(mNotifyCloseWindow);

        showed = false;
        shutdownExecutor();

        discard();
	}

    /**
     * Under the executor's default policy, shutdown cancels the periodic tick. Nulling the field
     * lets createLandScapeDialog see that no executor is running.
     */
    private void shutdownExecutor() {
        mExecutor.shutdown();
        mExecutor = null;
    }

    /**
     * Builds one ingredient row showing have/need, red when short and black otherwise. Ingredients
     * sold in the shop get an add button that opens a purchase slider, and the others get an info
     * button.
     */
    private View getResourcesView(HashMap<String, Object> itemData) {

        LayoutInflater inflater = (LayoutInflater) CCDirector.sharedDirector().getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout resourceView = (RelativeLayout)inflater.inflate(R.layout.craft_item_resource, null, false);
        ImageView iconItem = (ImageView) resourceView.findViewById(R.id.resource_image);
        ImageView buttonAdd = (ImageView) resourceView.findViewById(R.id.info_image);
        TextView text = (TextView)resourceView.findViewById(R.id.resource_count_text);
        ImageView completeImg = (ImageView) resourceView.findViewById(R.id.complete);

        if (itemData.containsKey("subtype") && itemData.containsKey("count")) {
            final String resourceName = (String) itemData.get("subtype");
            final long countResourceYouHave = resourceName.contains("recipe")
                    ? ServiceLocator.getProfileState().getResourceManager().getRecipeCount(resourceName)
                    : ServiceLocator.getProfileState().getResourceManager().resourceCount(resourceName);
            final long countResourceYouNeed = AndroidHelpers.getLongValue(itemData.get("count"));

            if(manager.resourceInShop(resourceName)) {
                buttonAdd.setBackgroundResource(R.drawable.chest_button_add);
                buttonAdd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The slider starts at the shortfall, capped by how many the player can
                        // afford. For example, needing 10 and holding 4 gives 6, but if only 3 are
                        // affordable it gives 3.
                        int maxResourceOnSlider = (int)(countResourceYouNeed - countResourceYouHave);
                        int price = StaticInfo.getResourceMoney2Cost(resourceName);
                        int maxResourceCount = ServiceLocator.getProfileState().getResourceManager().getMaxResourceCountDueThePrice(price);
                        if (maxResourceOnSlider >= maxResourceCount) {
                            maxResourceOnSlider = maxResourceCount;
                        }
                        SliderWindow.show(resourceName, price, maxResourceOnSlider, maxResourceOnSlider);
                    }
                });
            } else {
                buttonAdd.setBackgroundResource(R.drawable.chestpursuit_info);
                buttonAdd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WindowUtils.showResourceInfo(resourceName);
                    }
                });
            }

            try
            {
                iconItem.setImageBitmap(ServiceLocator.getContentService().getImage("icons/"+manager.resourceIcon(resourceName)));
            }
            catch(Exception ex)
            {
                Log.e("CraftItemWindow", "icon arrow lost");
            }

            if(countResourceYouHave < countResourceYouNeed) {
                completeImg.setVisibility(View.INVISIBLE);
                text.setTextColor(Color.RED);
            } else {
                completeImg.setVisibility(View.VISIBLE);
                text.setTextColor(Color.BLACK);
            }
            // An ingredient whose own enchant level is above the building's limit shows "?/?" in
            // black, with no check mark.
            if(_craftBuilding.upgradeLevel()+1 >= manager.getEnchantLevel(resourceName))
            {
                text.setText(String.valueOf(countResourceYouHave) + "/" + String.valueOf(countResourceYouNeed));
            }
            else
            {
                completeImg.setVisibility(View.INVISIBLE);
                text.setTextColor(Color.BLACK);
                text.setText("?/?");
            }

        }
        return resourceView;
    }

    /**
     * Converts seconds left into percent elapsed, clamped to 0..100. For example, 30 s left of 120
     * s gives 100 - 25 = 75.
     */
    private int getProgressBarValue(int timeLeft, long timeMax) {
        int result = (int)(100.0f - (float)timeLeft / timeMax * 100.0f);

        result = result > 100 ? 100 : result;
        result = result < 0 ? 0 : result;

        return result;
    }
}
