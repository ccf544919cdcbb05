/*
 * Runs a modal Android dialog for a craft building's enchant recipes. It shows a scrollable column
 * with one cell per entry in items, and a detail pane for the selected row with its description,
 * cost, duration and ingredient list. A static flag lets only one instance open; the constructor
 * wires views, a one-second timer and two event-bus listeners, and close() removes them on
 * dismissal. The OK button picks start, speedup, collect or a warning from the recipe's state, and
 * the busy flag blocks repeat clicks until that path finishes. Rows are addressed by their index
 * into items, and pendingIndices holds the rows with a running enchant so the timer redraws just
 * those.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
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

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.common.EventLogger;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.IslandUtils;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.building.CraftBuilding;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.c.d;
import org.cocos2d.h.c;

/**
 * CraftDispatcher - Displays a dialog for viewing and crafting the enchant recipes of a craft building.
 * Shows a scrollable recipe list and a detail pane for the selected recipe.
 */
public class CraftDispatcher {
    /**
     * Set by both show() methods before the dialog is built and cleared in close(). While it is
     * true, any further show() call returns at once, including calls made before the posted
     * constructor has run.
     */
    private static boolean isOpen = false;

    // UI state
    private int selectedIndex = 0;
    /**
     * Set when an OK click is accepted and cleared at the end of whichever branch runs, either
     * directly or through a dialog or craft callback. While it is set, OK clicks do nothing, so
     * one action cannot be started twice.
     */
    private boolean busy = false;

    // Progress tracking - indices of recipes with active enchants
    private HashSet<Integer> pendingIndices = new HashSet<>();

    // View components
    private LinearLayout craftsLayout;
    private Button okButton;
    private TextView actionText;
    /**
     * Visible only while the selected recipe has a running enchant, next to the speedup price in
     * actionText.
     */
    private ImageView speedupIcon;
    private TextView titleText;
    /**
     * Shows the localized "resource_" + id text of the selected recipe. It is set for row 0 in the
     * constructor and again in selectIndex().
     */
    private TextView resourceText;

    // Event listeners
    private EventListener craftUpdateListener;
    /**
     * Dismisses this dialog when an "ActionCloseWindow" event names one of three craft windows;
     * the dismissal then runs close().
     */
    private EventListener closeListener;

    // Timer for progress updates (every 1 second)
    private ScheduledThreadPoolExecutor timerExecutor;

    // Data
    private ArrayList<Object> items;
    private CraftBuilding building;
    /**
     * Fetched once from the user profile here. Some code below re-reads the manager through
     * ServiceLocator instead.
     */
    private final ResourceManager resourceManager;
    private final Dialog dialog;

    // Description collapsing
    private static int collapsedLines = 3;
    /**
     * Description of the selected recipe. refreshDetails() sets it, and every expand or collapse
     * writes it back into the text view.
     */
    private String descriptionText;
    /**
     * Passed to setDescriptionExpanded() on each toggle click and then flipped, so it holds the
     * state the next click will produce, not the current one.
     */
    private boolean textExpanded;

    // Screen density of the game activity
    float density = c.h().b().getResources().getDisplayMetrics().density;


    /**
     * Called only from the Runnables that the show() methods post through c.h().f().
     * idAt(selectedIndex) runs with selectedIndex 0 before the constructor returns, so items must
     * hold at least one recipe.
     */
    private CraftDispatcher(ArrayList<Object> items, CraftBuilding building, String initialId) {
        this.resourceManager = ServiceLocator.getUserProfile().getResourceManager();
        this.dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);

        // The content view must be set before any findViewById call below, or each of them returns
        // null.
        this.dialog.setContentView(R.layout.craft_item_view);

        this.items = items;
        this.building = building;
        craftsLayout = (LinearLayout) this.dialog.findViewById(R.id.craftsLayout);
        // Sound is turned off on the list because selectIndex() plays its own click, and only when
        // the selection actually changes.
        craftsLayout.setSoundEffectsEnabled(false);
        // Set up window behavior
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The cleanup is posted through c.h().f() instead of running inside the dismiss
                // callback. close() then removes both listeners, clears isOpen and stops the
                // timer.
                c.h().f().a(new Runnable() {
                    @Override
                    public void run() {
                        close();
                        building.setPulsing(false);
                    }
                });
            }
        });


        // Close button
        Button btnClose = (Button) this.dialog.findViewById(R.id.button_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundManager.playEffect(R.raw.mouse_click);
                // Dialog.cancel() also dismisses the dialog, so the dismiss listener above still
                // runs close(). Un-pulsing the building here repeats what that listener does.
                dialog.cancel();
                building.setPulsing(false);
            }
        });

        // Initialize timer executor for progress updates
        if (this.timerExecutor != null) {
            shutdownTimer();
        }
        // A single worker thread is enough because each tick only posts work and does not touch
        // views itself.
        this.timerExecutor = new ScheduledThreadPoolExecutor(1);

        // Schedule updates every 1000ms
        this.timerExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // The tick runs on the executor thread, so it only posts updateProgress(), and
                // every view access happens inside the posted Runnable. The first tick fires with
                // zero delay, then one follows every 1000 ms until shutdownTimer().
                c.h().f().post(new Runnable() {
                    @Override
                    public void run() {
                        updateProgress();
                    }
                });
            }
        }, 0, 1000, TimeUnit.MILLISECONDS);

        // Cache frequently accessed views
        okButton = (Button) this.dialog.findViewById(R.id.btn_ok);
        // Caption of the OK action. refreshDetails() rewrites it to the upgrade hint, the speedup
        // price, the take text or the create text.
        actionText = (TextView) this.dialog.findViewById(R.id.textView6);
        speedupIcon = (ImageView) this.dialog.findViewById(R.id.imageView2);

        titleText =(TextView)this.dialog.findViewById(R.id.title);
        titleText.setText(IslandGameController.getLocalizedString("craft_main_window_title"));

        resourceText = (TextView)this.dialog.findViewById(R.id.textView1);


        // Select the first recipe
        selectedIndex = 0;
        {
            // Rebuild the list UI, then scroll/select the initialId recipe
            rebuildList();

            // Get scroll view
            final ScrollView craftsView = (ScrollView)this.dialog.findViewById(R.id.scrollView1);

            // Listen for onShow event
            this.dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {

                    // The initial selection is applied when the dialog is shown, after
                    // rebuildList() has created the tagged cells. A "recipe" id selects the row
                    // tagged with the first enchant in its getRecipeEnchants() list; an
                    // "inventory" id of subtype "enchant" selects the row tagged with that id.
                    if (initialId != null) {
                        // Handle recipe or inventory type
                        String type = ServiceLocator.getUserProfile().getResourceManager().getItemType(initialId);
                        String subtype = ServiceLocator.getUserProfile().getResourceManager().getItemSubtype(initialId);

                        if (type.equals("recipe")) {
                            ArrayList<String> enchantIds = ServiceLocator.getUserProfile().getResourceManager().getRecipeEnchants(initialId);
                            if (enchantIds != null) {
                                // Scroll down to first enchant
                                String enchantId1 = enchantIds.get(0);
                                for (int index = 0; index < craftsLayout.getChildCount(); index++) {
                                    if (craftsLayout.getChildAt(index).getTag() != null && craftsLayout.getChildAt(index).getTag().equals(enchantId1)) {
                                        // Scroll offset = (int)(density*67)*index −
                                        // (int)(density*3). At density 2.0 and index 4 that is
                                        // 134*4 − 6 = 530 px. Row 0 gives a negative value.
                                        craftsView.scrollTo(0, (int)(density * 67.0F) * index - (int)(density * 3.0F));
                                        // This loop does not stop at a match, so if several rows
                                        // carried the same tag, the last one would stay selected.
                                        selectIndex(index);
                                    }
                                }
                            }
                        } else if (type.equals("inventory") && subtype.equals("enchant")) {
                            // Scroll down to enchant
                            for (int index = 0; index < craftsLayout.getChildCount(); index++) {
                                if (craftsLayout.getChildAt(index).getTag() != null && craftsLayout.getChildAt(index).getTag().equals(initialId)) {
                                    craftsView.scrollTo(0, (int)(density * 67.0F) * index - (int)(density * 3.0F));
                                    selectIndex(index);
                                    // Setting index to the child count ends the loop after the
                                    // first matching row.
                                    index = craftsLayout.getChildCount();
                                }
                            }
                        }
                    }
                }
            });
        }

        // Fills the header for row 0. If onShow later picks another row, selectIndex() replaces
        // the text.
        resourceText.setText(IslandGameController.getLocalizedString("resource_" + idAt(selectedIndex)));

        // Fills the detail pane for row 0, reading selectedIndex and the cells that rebuildList()
        // has just built.
        refreshDetails();

        // OK button
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks that arrive while busy is set are dropped without sound.
                if (!busy) {
                    busy = true;
                    SoundManager.playEffect(R.raw.mouse_click);

                    // The action depends on state and is checked in this order: locked, free queue
                    // slot with nothing finished, in progress, completed, or else a warning. A
                    // recipe already in progress goes to the speedup branch even while the queue
                    // still has room.
                    String recipeId = idAt(selectedIndex);

                    // The queue limit comes from the "enchant" settings section. Its
                    // enchantCountAtLevel list is indexed by upgrade level and clamped to the last
                    // entry. With [1, 2, 3], level 1 gives 2 and level 5 gives 3.
                    @SuppressWarnings("unchecked")
                    ArrayList<Object> enchantCountAtLevel = (ArrayList<Object>) ((HashMap<String, Object>) ServiceLocator.getSettingsReader().getSection("enchant")).get("enchantCountAtLevel");

                    int maxLvlCount;
                    if (building.getUpgradeLevel() >= enchantCountAtLevel.size()) {
                        maxLvlCount = CommonUtils.toInt(enchantCountAtLevel.get(enchantCountAtLevel.size() - 1));
                    } else {
                        maxLvlCount = CommonUtils.toInt(enchantCountAtLevel.get(building.getUpgradeLevel()));
                    }

                    // Shared by all one-button warnings and by the "No" answer of the speedup
                    // prompt. It clears busy whichever button closes the message.
                    MessageDialog.Callback cb = new MessageDialog.Callback() {
                        @Override
                        public void onAction() {
                            busy = false;
                        }
                    };

                    // Check what action to take based on recipe state
                    if (!isUnlocked(recipeId)) {
                        // Recipe not unlocked - check if the building is busy
                        if (building.getActiveEnchants() != null && building.getActiveEnchants().size() != 0) {
                            // A locked recipe with enchants still active only gets a "busy"
                            // warning. The building's startCraft is called only when no enchant is
                            // active.
                            MessageDialog.show(
                                IslandGameController.getLocalizedStringById(R.string.warningTitleText),
                                IslandGameController.getLocalizedStringById(R.string.craftItemWindowBusy),
                                IslandGameController.getLocalizedStringById(R.string.buttonOkText),
                                cb,
                                null, null,
                                cb
                            );
                        } else {
                            // The first callback releases the OK button. The second redraws the
                            // list and detail pane once the building reports completion.
                            building.startCraft(new CraftBuilding.CraftCallback() {
                                @Override
                                public void onDone() {
                                    busy = false;
                                }
                            }, new CraftBuilding.CraftCallback() {
                                @Override
                                public void onDone() {
                                    rebuildList();
                                    refreshDetails();
                                }
                            });
                        }
                    } else if (!(building.getActiveEnchants() == null) && building.getActiveEnchants().size() < maxLvlCount && building.findCompleted(recipeId) == null && !building.hasEnchant(recipeId)) {
                        // Can start new craft if queue has space
                        if (building.getCompletedEnchants().size() == 0) {
                            // Reached when the recipe is unlocked, activeEnchants is non-null and
                            // below maxLvlCount, and the recipe is neither running nor completed.
                            // The start also requires that no completed enchant is waiting.
                            // startCraft() may return early for lack of money or ingredients, but
                            // the redraw and the busy reset still follow.
                            startCraft(idAt(selectedIndex), selectedIndex);
                            refreshDetails();
                            rebuildList();
                            // craftUpdateListener receives this event too, so this dialog rebuilds
                            // a second time along with any other open windows.
                            EventBus.getInstance().notifyListeners("NotifyUpdateWindows", null, null);
                            busy = false;
                        } else {
                            // Completed enchants must be collected before a new one starts, even
                            // when the queue has room.
                            MessageDialog.show(
                                IslandGameController.getLocalizedStringById(R.string.warningTitleText),
                                IslandGameController.getLocalizedStringById(R.string.craft_building_busy_completed_enchants_alert),
                                IslandGameController.getLocalizedStringById(R.string.buttonOkText),
                                cb,
                                null, null,
                                cb
                            );
                        }
                    } else if (building.hasEnchant(recipeId)) {
                        // Enchant in progress - offer speedup
                        String title = IslandGameController.getLocalizedStringById(R.string.warningTitleText);
                        // The price shown here is computed for the current moment. speedupCraft()
                        // recomputes it at confirmation, so the charge can be lower if seconds
                        // pass in between.
                        String itemName = ServiceLocator.getUserProfile().getResourceManager().getResourceTitle(recipeId);
                        HashMap<String, Object> enchantData = building.findEnchant(recipeId);
                        long startTime = CommonUtils.toLong(enchantData.get("startTime"));
                        long duration = resourceManager.getCraftSubtypeCount(idAt(selectedIndex), "time");
                        long endTime = startTime + duration * 1000L;
                        // Example: startTime 1,000,000 ms and duration 60 s give endTime
                        // 1,060,000. At now = 1,030,500 that leaves 29,500 / 1000 = 29 seconds,
                        // which getTimeSteps() turns into a price.
                        int remainingSeconds = (int)((endTime - System.currentTimeMillis()) / 1000L);

                        int accelCost = resourceManager.getTimeSteps(recipeId, remainingSeconds);
                        String message = String.format(
                            IslandGameController.getLocalizedStringById(R.string.instant_craft_complete_alert),
                            itemName, accelCost
                        );

                        String yesButtonText = IslandGameController.getLocalizedStringById(R.string.buttonYesText);
                        String noButtonText = IslandGameController.getLocalizedStringById(R.string.buttonNoText);

                        // The handled flag makes the speedup and its event run at most once, even
                        // if onAction fires more than once for this prompt.
                        MessageDialog.Callback speedupCallback = new MessageDialog.Callback() {
                            boolean handled = false;

                            @Override
                            public void onAction() {
                                if (!handled) {
                                    handled = true;
                                    speedupCraft(recipeId);
                                    EventBus.getInstance().notifyListeners("NotifyUpdateWindows", null, null);
                                    busy = false;
                                }
                            }
                        };

                        // The six-argument form shows Yes and No. Yes runs speedupCallback and No
                        // runs cb, which only releases busy.
                        MessageDialog.show(title, message, yesButtonText, speedupCallback, noButtonText, cb);
                    } else if (building.hasCompleted(recipeId)) {
                        // Recipe complete - collect it
                        building.collectCraft(recipeId);
                        // Unlike the start branch, there is no direct redraw here. The list and
                        // pane are refreshed by craftUpdateListener when this event arrives.
                        EventBus.getInstance().notifyListeners("NotifyUpdateWindows", null, null);
                        busy = false;
                    } else {
                        // Otherwise show a warning
                        MessageDialog.show(
                            IslandGameController.getLocalizedStringById(R.string.warningTitleText),
                            IslandGameController.getLocalizedStringById(R.string.craft_item_one),
                            IslandGameController.getLocalizedStringById(R.string.buttonOkText),
                            cb,
                            null, null,
                            cb
                        );
                    }
                }
            }
        });

        // Subscribe to craft updates
        craftUpdateListener = new EventListener("NotifyUpdateWindows") {
            @Override
            public void onEvent(Object sender, Object data) {
                // Runs for every "NotifyUpdateWindows" event, including the ones this dialog
                // sends, and rebuilds the whole list plus the detail pane.
                rebuildList();
                refreshDetails();
            }
        };
        EventBus.getInstance().addListener(craftUpdateListener);

        // Dismiss when a close request names one of the craft windows
        closeListener = new EventListener("ActionCloseWindow")
        {
            public void onEvent(Object sender, Object data){
                // The event data is cast to String, so a close request must pass the window name
                // as its data.
                String window = (String)data;
                if(window != null && (window.equals("CraftWindow")||window.equals("CraftItemWindow") || window.equals("CraftUpdateWindow")))
                {
                    dialog.dismiss();
                }
            }
        };
        EventBus.getInstance().addListener(closeListener);

        // Show dialog
        this.dialog.show();
    }
    /**
     * Show the craft dispatcher dialog.
     * @param items List of recipes available for the building
     * @param building The craft building
     */
    public static void show(final ArrayList<Object> items, final CraftBuilding building) {
        // A second call while a dialog is open or still being posted is ignored.
        if (isOpen)
            return;
        isOpen = true;

        // These two calls are paired with d.b().a(true) and c.h().s() in close().
        d.b().a(false);
        c.h().r();

        c.h().f().post(new Runnable() {
            public void run() {
                // The dialog is built inside the posted Runnable, so isOpen is already true when
                // construction starts.
                new CraftDispatcher(items, building, null);
            }
        });
    }

    /**
     * Show the craft building view.
     * If the building state is 4, show BuildingViewDialog instead.
     * Otherwise, show CraftDispatcher with initialId selected.
     * @param items List of recipes available for the building
     * @param building The craft building
     * @param initialId The craft item to select initially
     */
    public static void show(final ArrayList<Object> items, final CraftBuilding building, final String initialId) {
        // If building state is 4, show as normal building view
        if (building.getState() == 4) {
            // For a building in state 4 this path opens BuildingViewDialog and leaves isOpen
            // unchanged.
            BuildingViewDialog.show(building);
            return;
        }

        // Otherwise show crafter dialog
        if (isOpen)
            return;
        // From here on this overload behaves like show(items, building) but passes initialId,
        // which the onShow listener uses to pick the first selected row.
        isOpen = true;

        d.b().a(false);
        c.h().r();

        c.h().f().post(new Runnable() {
            public void run() {
                new CraftDispatcher(items, building, initialId);
            }
        });
    }

    /**
     * Recomputes the remaining seconds and premium price at the moment of confirmation, using the
     * same formula as the OK handler. If the balance check fails, the enchant is left running and
     * only the not-enough-money dialog appears.
     */
    private void speedupCraft(final String enchantId) {
        // Calculate cost
        HashMap<String, Object> enchantData = building.findEnchant(enchantId);
        long startTime = CommonUtils.toLong(enchantData.get("startTime"));
        long duration = resourceManager.getCraftSubtypeCount(enchantId, "time");
        long endTime = startTime + duration * 1000L;
        int remainingSeconds = (int)((endTime - System.currentTimeMillis()) / 1000L);

        int premiumCost = resourceManager.getTimeSteps(enchantId, remainingSeconds);

        // Deduct premium currency
        if (ServiceLocator.getUserProfile().canChangeMoney2(-premiumCost)) {
            // The charge happens only after canChangeMoney2() has accepted the negative delta, so
            // the balance is never debited on a failed check.
            SoundManager.playEffect(R.raw.click_to_collect_profit);
            ServiceLocator.getUserProfile().changeMoney2(-premiumCost);

            // Complete the enchant
            Integer idx = selectedIndex;
            // Clears the selected row's index, because this method is reached only through the
            // selected recipe's speedup prompt. The rebuild below would also recompute
            // pendingIndices from hasEnchant().
            pendingIndices.remove(idx);
            building.completeEnchant(enchantId);
            // The achievement counter key is the enchant id followed by "_speedup_craft_complete",
            // so every recipe has its own counter.
            AchievementManager.getInstance().increaseCounter(1L, enchantId + "_speedup_craft_complete");

            // Redrawn before the event is logged. The OK handler's callback then also fires
            // "NotifyUpdateWindows", which redraws again.
            rebuildList();
            refreshDetails();

            EventLogger.getInstance().logEvent("enchant_action_craft_speedup", "itemId", enchantId);
        } else {
            //missing premium
            WindowUtils.showNotEnoughMoneyDialog(1);
        }
    }

    /**
     * Runs after updateProgress() has finished iterating pendingIndices. Removing entries inside
     * that loop would throw ConcurrentModificationException.
     */
    private void clearProgress(HashSet<Integer> indicesToClear) {
        for (Integer idx : indicesToClear) {
            pendingIndices.remove(idx);

            View cellView = craftsLayout.getChildAt(idx);
            RelativeLayout progressLayout = (RelativeLayout) cellView.findViewById(R.id.progressBar_layout);
            progressLayout.setVisibility(View.INVISIBLE);

            // The "ready" state shows only if the building now reports a completed entry for this
            // row; otherwise the bar simply stays hidden.
            showReady(idx, cellView);
        }
    }

    /**
     * Called once per timer tick. It redraws the bar and clock of each pending row, and for rows
     * whose end time has passed it hides the bar, expires enchants on the building and queues the
     * row for clearProgress(). Rows with no startTime or a zero duration are left untouched and
     * stay pending.
     */
    private void updateProgress() {
        HashSet<Integer> indicesToClear = new HashSet<>();

        for (Integer idx : pendingIndices) {
            View cellView = craftsLayout.getChildAt(idx);
            TextView timeText = (TextView) cellView.findViewById(R.id.progressTextView);
            ProgressBar progressBar = (ProgressBar) cellView.findViewById(R.id.progressBar);
            RelativeLayout progressLayout = (RelativeLayout) cellView.findViewById(R.id.progressBar_layout);
            TextView descText = (TextView) cellView.findViewById(R.id.craft_item_desc);

            String enchantId = idAt(idx);
            HashMap<String, Object> enchantData = building.findEnchant(enchantId);

            if (enchantData != null && enchantData.containsKey("startTime")) {
                long startTime = CommonUtils.toLong(enchantData.get("startTime"));
                long craftDuration = resourceManager.getCraftSubtypeCount(enchantId, "time");

                if (craftDuration != 0L) {
                    long endTime = startTime + 1000L * craftDuration;

                    // Still running while endTime is at or after now, so a craft finishing exactly
                    // on this millisecond counts as running for one more tick.
                    if (endTime >= System.currentTimeMillis()) {
                        // Craft still in progress
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(descText.getLayoutParams());
                        // Running rows use a 5-unit top margin on the description. The finished
                        // branch below drops it to 0 and centers the text vertically instead.
                        params.setMargins((int)(51.0f * density), (int)(5.0f * density), (int)(4.0f * density), 0);
                        descText.setLayoutParams(params);

                        long remainingSeconds = (endTime - System.currentTimeMillis()) / 1000L;
                        // Example: duration 120 s with 30 s remaining gives progressPercent(30,
                        // 120) = 100 − 25 = 75.
                        progressBar.setProgress(progressPercent((int)remainingSeconds, craftDuration));
                        timeText.setText(CommonUtils.formatClockTime((int)remainingSeconds));
                        progressLayout.setVisibility(View.VISIBLE);
                    } else {
                        // Craft complete
                        building.setPulsing(false);

                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)descText.getLayoutParams();
                        params.setMargins((int)(51.0f * density), 0, (int)(4.0f * density), 0);
                        params.addRule(RelativeLayout.CENTER_VERTICAL);
                        descText.setLayoutParams(params);

                        progressLayout.setVisibility(View.INVISIBLE);
                        progressBar.setProgress(0);

                        // expireEnchants() runs before refreshDetails(), so a selected row
                        // switches from the speedup caption to the take caption on this same tick.
                        building.expireEnchants();
                        indicesToClear.add(idx);
                        refreshDetails();
                    }
                }
            }
        }

        clearProgress(indicesToClear);
    }

    /**
     * Fills the bar and shows the localized ready text only when findCompleted() returns an entry
     * for this row. Otherwise nothing changes, and the caller's visibility setting stays in
     * effect.
     */
    private void showReady(int idx, View cellView) {
        String enchantId = idAt(idx);
        HashMap<String, Object> completedData = building.findCompleted(enchantId);

        TextView descText = (TextView) cellView.findViewById(R.id.craft_item_desc);

        if (completedData != null) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(descText.getLayoutParams());
            params.setMargins((int)(51.0f * density), (int)(5.0f * density), (int)(4.0f * density), 0);
            descText.setLayoutParams(params);

            RelativeLayout progressLayout = (RelativeLayout) cellView.findViewById(R.id.progressBar_layout);
            ProgressBar progressBar = (ProgressBar) cellView.findViewById(R.id.progressBar);
            TextView timeText = (TextView) cellView.findViewById(R.id.progressTextView);

            progressBar.setProgress(progressBar.getMax());
            timeText.setText(IslandGameController.getLocalizedStringById(R.string.readyText));
            timeText.setTextColor(-1);
            timeText.setShadowLayer(2.0f, 0.0f, 0.0f, Color.argb(255, 0, 0, 0));

            progressLayout.setVisibility(View.VISIBLE);
            // Called each time a completed row is drawn, which happens on every rebuild and on
            // each clear after expiry.
            building.showCompletedBadge();
        }
    }

    // Helper: Calculate progress percentage (0-100)
    private int progressPercent(int remaining, long total) {
        // Example: remaining 45, total 60 gives 100 − 75 = 25. A negative remaining exceeds 100
        // and is clamped to 100, and remaining above total is clamped to 0. updateProgress() never
        // passes a zero total.
        int percent = (int)(100.0f - remaining / (float)total * 100.0f);
        if (percent > 100) percent = 100;
        if (percent < 0) percent = 0;
        return percent;
    }

    // Helper: Check if all ingredients are available
    private boolean hasAllResources(ArrayList<Object> ingredients) {
        // An empty list yields true. Any null entry or entry lacking "subtype" or "count" counts
        // as missing. Subtypes containing "recipe" are checked with canAffordRecipe() and a
        // negated count; all others use hasResourceCount().
        boolean hasAll = true;
        for (@SuppressWarnings("unchecked")
        HashMap<String, Object> ing : (ArrayList<HashMap<String, Object>>)(ArrayList<?>) ingredients) {
            if (ing != null && ing.containsKey("subtype") && ing.containsKey("count")) {
                String subtype = (String)ing.get("subtype");
                int count = CommonUtils.toInt(ing.get("count"));

                boolean hasResource;
                if (subtype.contains("recipe")) {
                    hasResource = resourceManager.canAffordRecipe(subtype, -count);
                } else {
                    hasResource = resourceManager.hasResourceCount(subtype, count);
                }

                if (!hasResource) {
                    hasAll = false;
                }
            } else {
                hasAll = false;
            }
        }
        return hasAll;
    }

    // Helper: Consume ingredients
    private void consumeResources(ArrayList<Object> ingredients) {
        // Called only after hasAllResources() has passed for the same list. Malformed entries are
        // skipped here, but hasAllResources() would already have rejected them.
        for (@SuppressWarnings("unchecked")
        HashMap<String, Object> ing : (ArrayList<HashMap<String, Object>>)(ArrayList<?>) ingredients) {
            if (ing != null && ing.containsKey("subtype") && ing.containsKey("count")) {
                String subtype = (String)ing.get("subtype");
                int count = CommonUtils.toInt(ing.get("count"));

                if (subtype.contains("recipe")) {
                    resourceManager.removeRecipeCount(subtype, count);
                } else {
                    resourceManager.removeResource(subtype, count);
                }
            }
        }
    }

    // Helper: Check and consume resources, show warning if missing
    private boolean checkResources(String enchantId) {
        // On success it consumes the ingredients and rebuilds the list. On failure it maps every
        // ingredient's subtype to its required count, not only the short ones. The trader dialog
        // opens if any short ingredient is on the special list; otherwise a plain warning is
        // shown. Nothing is consumed on failure.
        boolean hasAllResources = true;
        ArrayList<Object> ingredients = resourceManager.getCraftResourceItems(enchantId);

        if (hasAllResources(ingredients)) {
            consumeResources(ingredients);
            rebuildList();
        } else {
            // Build list of missing/insufficient ingredients
            HashMap<String, Object> resourceList = new HashMap<>();

            boolean missingRedResources = false;
            for (int i = 0; i < ingredients.size(); i++) {
                HashMap<String, Object> ing = (HashMap<String, Object>)ingredients.get(i);
                String subtype = (String)ing.get("subtype");
                String requiredCount = (String)ing.get("count");

                long currentCount;
                if (subtype.contains("recipe")) {
                    currentCount = resourceManager.getRecipeCount(subtype);
                } else {
                    currentCount = resourceManager.getResourceCount(subtype);
                }

                // Special-list subtypes are the ones createResourceCell() offers to buy. Only a
                // shortfall in one of these sends the player to the trader dialog.
                if (resourceManager.isInSpecialList(subtype)) {
                    if (CommonUtils.toInt(requiredCount) > currentCount) {
                        missingRedResources = true;
                    }
                } else if (CommonUtils.toInt(requiredCount) > currentCount) {
                }

                // Entries are keyed by subtype, so two ingredients with the same subtype leave
                // only the last count in the map.
                resourceList.put(subtype, requiredCount);
            }

            if (missingRedResources) {
                String message = String.format(
                    IslandGameController.getLocalizedStringById(R.string.resources_bought_enchant_text),
                    resourceManager.getResourceTitle(enchantId)
                );
                TraderItemInfoDialog.show(resourceList, message, enchantId, IslandGameController.getLocalizedString("ingredient_title"));
            } else {
                MessageDialog.show(
                    IslandGameController.getLocalizedStringById(R.string.warningTitleText),
                    IslandGameController.getLocalizedString("enchant_not_enough_resources"),
                    IslandGameController.getLocalizedStringById(R.string.buttonOkText),
                    null
                );
            }

            hasAllResources = false;
        }

        return hasAllResources;
    }

    /**
     * Premium cost takes priority over soft cost. The order is balance check, then ingredients,
     * then charge, so nothing is taken unless both pass. A recipe with no money cost still
     * checks and consumes its ingredients.
     */
    private void startCraft(String enchantId, int idx) {
        // Example: money1 500 and money2 0 take the soft-money path; money1 500 and money2 20
        // charge only the 20 premium.
        long money1Cost = resourceManager.getCraftSubtypeCount(enchantId, "money1");
        long money2Cost = resourceManager.getCraftSubtypeCount(enchantId, "money2");

        if (money2Cost != 0L) {
            // Money2 is used
            if (!ServiceLocator.getUserProfile().canChangeMoney2(-money2Cost)) {
                //missing premium money
                WindowUtils.showNotEnoughMoneyDialog(1);
                return;
            }

            if (!checkResources(enchantId)) {
                return;
            }

            ServiceLocator.getUserProfile().changeMoney2(-money2Cost);
        } else if (money1Cost != 0L) {
            // Money1 is used
            if (!ServiceLocator.getUserProfile().canChangeMoney1(-money1Cost)) {
                //missing soft money
                WindowUtils.showNotEnoughMoneyDialog(0);
                return;
            }

            if (!checkResources(enchantId)) {
                return;
            }

            ServiceLocator.getUserProfile().changeMoney1(-money1Cost);
        } else if (!checkResources(enchantId)) {
            return;
        }

        // Start the craft
        building.startEnchant(enchantId);
        Integer pendingIdx = idx;
        // Registering the row lets the timer start drawing its bar at once. The rebuild that the
        // OK handler runs afterwards recomputes this set from hasEnchant().
        pendingIndices.add(pendingIdx);

        EventBus.getInstance().notifyListeners("NotifyUpdateWindows", null, null);
    }

    /**
     * Each entry of items is a map keyed by recipe id. This takes the first key of that map's key
     * set, which is its only key when the map has one entry.
     */
    private String idAt(int idx) {
        HashMap<String, Object> recipe = (HashMap<String, Object>) items.get(idx);
        return (String)recipe.keySet().toArray()[0];
    }

    /**
     * Clears the cells and pendingIndices, then re-creates one cell per item. Each cell's index is
     * the child count at creation, which equals its position in items, so row indices and item
     * indices stay aligned.
     */
    private void rebuildList() {
        craftsLayout.removeAllViews();
        pendingIndices.clear();

        new ArrayList<Object>();

        for (@SuppressWarnings("unchecked")
        HashMap<String, Object> item : (ArrayList<HashMap<String, Object>>)(ArrayList<?>) items) {
            View cellView = createCell(item, craftsLayout.getChildCount());
            craftsLayout.addView(cellView);
        }
    }

    /**
     * Example: at upgrade level 2, recipes of level 3 or below are unlocked and level 4 is locked.
     * updateCellArrows() and createResourceCell() use the same boundary.
     */
    private boolean isUnlocked(String enchantId) {
        return (resourceManager.getEnchantLevel(enchantId) <= building.getUpgradeLevel() + 1);
    }

    /**
     * Picks one of four backgrounds from locked/unlocked and selected/unselected. The arrow is
     * visible only on the selected row. A failed bitmap load is only logged, leaving the previous
     * image.
     */
    private void updateCellArrows(View cellView, boolean isSelected, int level) {
        ImageView icon = (ImageView)cellView.findViewById(R.id.craft_arrow);
        ImageView bgIcon = (ImageView)cellView.findViewById(R.id.craft_item_bg);

        if (level > building.getUpgradeLevel() + 1) {
            // Locked recipe
            icon.setVisibility(View.INVISIBLE);

            if (isSelected) {
                try {
                    Bitmap bitmap = ServiceLocator.getAssetLoader().loadBitmap("crafter_plate_select_lock_arrow.png");
                    icon.setImageBitmap(bitmap);
                    icon.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    Log.e("CraftItemWindow", "icon arrow lost");
                }

                try {
                    Bitmap bitmap = ServiceLocator.getAssetLoader().loadBitmap("crafter_plate_lock.png");
                    bgIcon.setImageBitmap(bitmap);
                } catch (Exception e) {
                    Log.e("CraftItemWindow", "icon arrow lost");
                }
            } else {
                icon.setVisibility(View.INVISIBLE);
                try {
                    Bitmap bitmap = ServiceLocator.getAssetLoader().loadBitmap("crafter_plate_lock_unselect.png");
                    bgIcon.setImageBitmap(bitmap);
                } catch (Exception e) {
                    Log.e("CraftItemWindow", "icon arrow lost");
                }
            }
        } else {
            // Unlocked recipe
            if (isSelected) {
                try {
                    Bitmap bitmap = ServiceLocator.getAssetLoader().loadBitmap("crafter_plate_select2_arrow.png");
                    icon.setImageBitmap(bitmap);
                    icon.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    Log.e("CraftItemWindow", "icon arrow lost");
                }

                try {
                    Bitmap bitmap = ServiceLocator.getAssetLoader().loadBitmap("crafter_plate_select2.png");
                    bgIcon.setImageBitmap(bitmap);
                } catch (Exception e) {
                    Log.e("CraftItemWindow", "icon arrow lost");
                }
            } else {
                icon.setVisibility(View.INVISIBLE);
                try {
                    Bitmap bitmap = ServiceLocator.getAssetLoader().loadBitmap("crafter_plate_unselect.png");
                    bgIcon.setImageBitmap(bitmap);
                } catch (Exception e) {
                    Log.e("CraftItemWindow", "icon arrow lost");
                }
            }
        }
    }

    /**
     * The tag set on the cell is what the onShow lookup matches against. idx is captured for the
     * click handler, so it must equal the cell's final position in craftsLayout.
     */
    private View createCell(HashMap<String, Object> enchantData, final int idx) {
        LayoutInflater inflater = (LayoutInflater)c.h().b().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout cell = (RelativeLayout)inflater.inflate(R.layout.craft_item_cell, null, false);

        TextView descText = (TextView)cell.findViewById(R.id.craft_item_desc);
        ImageView nameText = (ImageView) cell.findViewById(R.id.craft_item_name);

        RelativeLayout leftPanel = (RelativeLayout)cell.findViewById(R.id.craft_left_panel);
        RelativeLayout progressLayout = (RelativeLayout) cell.findViewById(R.id.progressBar_layout);
        String enchantId = (String)enchantData.keySet().toArray()[0];
        ImageView newSignIcon = (ImageView)cell.findViewById(R.id.new_icon);

        // Show the "NEW" badge
        if (((HashMap<String, Object>)enchantData.get(enchantId)).containsKey("needBadgeNew")) {
            newSignIcon.setVisibility(View.VISIBLE);
        }
        cell.setSoundEffectsEnabled(false);
        cell.setTag(enchantId);

        int level = resourceManager.getEnchantLevel(enchantId);

        // Set name
        String localizedName = IslandGameController.getLocalizedString(resourceManager.getResourceKey(enchantId));
        descText.setText(localizedName);

        // Track pending crafts by index
        if (building.hasEnchant(enchantId)) {
            // Adds the row to pendingIndices during a rebuild, which is how running enchants reach
            // the timer again after rebuildList() clears the set.
            Integer indexKey = idx;
            pendingIndices.add(indexKey);
        }

        try {
            Bitmap iconBitmap = ServiceLocator.getAssetLoader().loadBitmap("icons/" + resourceManager.getLargeIconPath(enchantId));
            nameText.setImageBitmap(iconBitmap);
        } catch (Exception e) {
            Log.e("CraftItemWindow", "icon item lost");
        }

        // Update arrows for selected/unselected state
        updateCellArrows(cell, selectedIndex == idx, level);

        // Click listener - selects this recipe
        leftPanel.setSoundEffectsEnabled(false);
        leftPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectIndex(idx);
            }
        });

        // Update progress visibility
        if (building.hasEnchant(enchantId)) {
            // The bar is shown for running enchants here. showReady() below may then show it for a
            // completed one instead.
            progressLayout.setVisibility(View.VISIBLE);
        } else {
            progressLayout.setVisibility(View.INVISIBLE);
        }

        showReady(idx, cell);

        return cell;
    }

    /**
     * Does nothing when the row is already selected, so there is no sound and no redraw. Otherwise
     * only the old and new cells get new images instead of a full rebuild, so both indices must
     * exist in craftsLayout.
     */
    private void selectIndex(int idx) {
        if (selectedIndex != idx) {
            SoundManager.playEffect(R.raw.mouse_click);

            View prevCell = craftsLayout.getChildAt(selectedIndex);
            updateCellArrows(prevCell, false, resourceManager.getEnchantLevel(idAt(selectedIndex)));

            selectedIndex = idx;

            View newCell = craftsLayout.getChildAt(selectedIndex);
            updateCellArrows(newCell, true, resourceManager.getEnchantLevel(idAt(selectedIndex)));

            resourceText.setText(IslandGameController.getLocalizedString("resource_" + idAt(selectedIndex)));

            refreshDetails();
        }
    }

    private void refreshDetails() {
        final TextView descCollapseTextView = (TextView)dialog.findViewById(R.id.craft_item_desc_collapse_textview);

        final String enchantId = idAt(selectedIndex);

        descriptionText = resourceManager.getEnchantDescription(enchantId);
        descCollapseTextView.setText(descriptionText);

        // Set up description view
        descCollapseTextView.post(new Runnable() {
            @Override
            public void run() {
                setupDescription(descCollapseTextView);
            }
        });

        TextView costText = (TextView)dialog.findViewById(R.id.money_count);
        TextView timeCountText = (TextView)dialog.findViewById(R.id.time_count);
        ImageView enchantImage = (ImageView)dialog.findViewById(R.id.enchant_icon);
        ImageView enchantInfoBtn = (ImageView)dialog.findViewById(R.id.enchant_info);

        //set info button
        if (resourceManager.getEnchantInfoText(enchantId) != "") {
            enchantInfoBtn.setVisibility(View.VISIBLE);
            enchantInfoBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View btn) {
                    WindowUtils.showItemInfo(enchantId);
                }
            });
        } else {
            enchantInfoBtn.setVisibility(View.GONE);
        }

        // Load image
        try {
            Bitmap imageBitmap = ServiceLocator.getAssetLoader().loadBitmap("icons/" + resourceManager.getLargeIconPath(enchantId));
            enchantImage.setImageBitmap(imageBitmap);
        } catch (Exception e) {
            Log.e("CraftItemWindow", "icon item lost");
        }

        LinearLayout resourcesLayout = (LinearLayout)dialog.findViewById(R.id.resourcesLayout);
        RelativeLayout moneyTime = (RelativeLayout)dialog.findViewById(R.id.money_time);
        final TextView lowLevelText = (TextView)dialog.findViewById(R.id.lowLevelText);

        // For a locked recipe the cost and time row is hidden and the required level is shown. The
        // OK caption becomes the upgrade hint, and a click on OK then follows the locked branch of
        // the handler.
        if (!isUnlocked(enchantId)) {
            // Recipe not unlocked
            moneyTime.setVisibility(View.INVISIBLE);
            lowLevelText.setVisibility(View.VISIBLE);

            int requiredLevel = resourceManager.getEnchantLevel(enchantId);
            String message = String.format(IslandGameController.getLocalizedString("craftWindowNeedUpdate"), requiredLevel);
            lowLevelText.setText(message);

            actionText.setText(IslandGameController.getLocalizedString("actionUpgradeHint"));
            speedupIcon.setVisibility(View.GONE);
        } else {
            // Recipe unlocked
            moneyTime.setVisibility(View.VISIBLE);
            lowLevelText.setVisibility(View.GONE);

            // For a running enchant, the caption shows the speedup price for the current remaining
            // seconds. The price stays fixed until the next refreshDetails() call.
            if (building.hasEnchant(enchantId)) {
                // Craft in progress
                HashMap<String, Object> enchantData = building.findEnchant(enchantId);
                long startTime = CommonUtils.toLong(enchantData.get("startTime"));
                long duration = resourceManager.getCraftSubtypeCount(enchantId, "time");
                long endTime = startTime + 1000L * duration;
                int remainingSeconds = (int)((endTime - System.currentTimeMillis()) / 1000L);

                int cost = resourceManager.getTimeSteps(enchantId, remainingSeconds);
                String buttonText = String.format(IslandGameController.getLocalizedString("craft_item_speedup_text"), String.valueOf(cost));
                actionText.setText(buttonText);
                speedupIcon.setVisibility(View.VISIBLE);
            } else if (building.hasCompleted(enchantId)) {
                // Recipe completed, ready to collect
                actionText.setText(IslandGameController.getLocalizedStringById(R.string.soc_action_take));
                speedupIcon.setVisibility(View.GONE);
            } else {
                // Ready to craft
                actionText.setText(IslandGameController.getLocalizedString("craft_item_create_text"));
                speedupIcon.setVisibility(View.GONE);
            }
        }

        long money1Cost = resourceManager.getCraftSubtypeCount(idAt(selectedIndex), "money1");
        long money2Cost = resourceManager.getCraftSubtypeCount(idAt(selectedIndex), "money2");
        // Only the larger of the two costs is shown, with no sign of which currency it is in.
        // Example: money1 0 and money2 25 show 25.
        long displayCost = Math.max(money1Cost, money2Cost);
        long duration = resourceManager.getCraftSubtypeCount(idAt(selectedIndex), "time");

        costText.setText(CommonUtils.formatNumber(displayCost));
        timeCountText.setText(IslandUtils.formatDuration(CommonUtils.toInt(duration)));

        ArrayList<Object> ingredients = resourceManager.getCraftResourceItems(enchantId);
        // The ingredient rows are rebuilt on every refresh, so the counts and colors shown match
        // the current stock.
        resourcesLayout.removeAllViews();

        for (@SuppressWarnings("unchecked")
        HashMap<String, Object> ing : (ArrayList<HashMap<String, Object>>)(ArrayList<?>) ingredients) {
            resourcesLayout.addView(createResourceCell(ing));
        }
    }

    /**
     * Text that fits in collapsedLines hides the toggle and is shown fully. Longer text gets a
     * toggle only when it ends with a newline; otherwise this method changes nothing.
     */
    private void setupDescription(final TextView descCollapseTextView) {
        final ImageView showMoreText = (ImageView)dialog.findViewById(R.id.more_text_button);

        if (descCollapseTextView.getLineCount() <= collapsedLines) {
            // Text fits in collapsed view
            showMoreText.setVisibility(View.GONE);
            textExpanded = false;
            setDescriptionExpanded(descCollapseTextView, true);
        } else {
            // Text needs expand/collapse
            if (descCollapseTextView.getText().toString().endsWith("\n")) {
                // Fixes the text view at 75 times the density, for example 150 px at density 2.0.
                int iconSizePx = (int)(75.0f* c.h().b().getResources().getDisplayMetrics().density);
                descCollapseTextView.setHeight(iconSizePx);

                descCollapseTextView.setText(descriptionText);
                showMoreText.setVisibility(View.GONE);
                showMoreText.setVisibility(View.VISIBLE);

                descCollapseTextView.setText(descriptionText);
                // It starts collapsed with textExpanded true. The first click passes true, which
                // expands the text, then flips the flag to false so the next click collapses it.
                textExpanded = true;
                setDescriptionExpanded(descCollapseTextView, false);

                showMoreText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setDescriptionExpanded(descCollapseTextView, textExpanded);
                        textExpanded = !textExpanded;
                    }
                });
            }
        }
    }

    /**
     * Both branches write the text back and refit termsFrameLayout with ViewHeightHelper using the
     * 75-density pixel value. They differ only in the line limit and in the button image.
     */
    private void setDescriptionExpanded(TextView descCollapseTextView, boolean expanded) {
        ImageView moreTextButton = (ImageView)dialog.findViewById(R.id.more_text_button);
        final int iconSizePx = (int)(c.h().b().getResources().getDisplayMetrics().density * 75.0f);

        descCollapseTextView.setMaxLines(expanded ? Integer.MAX_VALUE : collapsedLines);

        if (expanded) {
            moreTextButton.setImageResource(R.drawable.more_text_collapse);
            descCollapseTextView.setText(descriptionText);
            View layout = dialog.findViewById(R.id.termsFrameLayout);
            ViewHeightHelper.fitHeight(layout, descCollapseTextView, iconSizePx);
        } else {
            moreTextButton.setImageResource(R.drawable.more_text_expand);
            descCollapseTextView.setText(descriptionText);
            View layout = dialog.findViewById(R.id.termsFrameLayout);
            ViewHeightHelper.fitHeight(layout, descCollapseTextView, iconSizePx);
        }
    }

    /**
     * d.b().a(true) runs every time. The rest runs only while isOpen is set, so a second dismissal
     * does not remove listeners twice or shut down a timer that is already null.
     */
    private void close() {
        d.b().a(true);
        if (isOpen) {
            EventBus.getInstance().removeListener(craftUpdateListener);
            EventBus.getInstance().removeListener(closeListener);

            isOpen = false;
            shutdownTimer();
            c.h().s();
        }
    }

    /**
     * With ScheduledThreadPoolExecutor's default policy, shutdown() stops further periodic runs. A
     * tick that was already posted still runs updateProgress() once more.
     */
    private void shutdownTimer() {
        timerExecutor.shutdown();
        timerExecutor = null;
    }

    /**
     * An ingredient without both "subtype" and "count" yields an empty cell. Otherwise the cell
     * gets an icon, a have/need count, a completion mark and a buy or info button.
     */
    private View createResourceCell(HashMap<String, Object> ingredient) {
        LayoutInflater inflater = (LayoutInflater)c.h().b().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout cell = (RelativeLayout)inflater.inflate(R.layout.craft_item_resource, null, false);

        ImageView resourceIcon = (ImageView)cell.findViewById(R.id.resource_image);
        ImageView infoIcon = (ImageView)cell.findViewById(R.id.info_image);
        TextView countText = (TextView)cell.findViewById(R.id.resource_count_text);
        ImageView completeIcon = (ImageView)cell.findViewById(R.id.complete);

        if (ingredient.containsKey("subtype") && ingredient.containsKey("count")) {
            final String subtype = (String) ingredient.get("subtype");

            long currentCount;
            if (subtype.contains("recipe")) {
                currentCount = ServiceLocator.getUserProfile().getResourceManager().getRecipeCount(subtype);
            } else {
                currentCount = ServiceLocator.getUserProfile().getResourceManager().getResourceCount(subtype);
            }

            final long requiredCount = CommonUtils.toLong(ingredient.get("count"));

            if (resourceManager.isInSpecialList(subtype)) {
                // Buyable resource - can be purchased
                infoIcon.setBackgroundResource(R.drawable.chest_button_add);

                // The current count is captured when the cell is built. The buy amount uses that
                // snapshot until refreshDetails() builds new cells.
                final long finalCount = currentCount;
                infoIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Example: 10 needed and 4 owned gives 6. If getRollDurationShort(price)
                        // returns 3, the slider opens at 3 with an upper limit of 3.
                        int neededCount = (int)(requiredCount - finalCount);
                        int price = GameConfig.getItemSecondaryPrice(subtype);
                        int maxAffordable = ServiceLocator.getUserProfile().getResourceManager().getRollDurationShort(price);

                        if (neededCount >= maxAffordable) {
                            neededCount = maxAffordable;
                        }

                        BuySliderDialog.showWithLimits(subtype, price, neededCount, neededCount);
                    }
                });
            } else {
                // Other resource - show its info
                infoIcon.setBackgroundResource(R.drawable.chestpursuit_info);
                infoIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WindowUtils.showItemInfo(subtype);
                    }
                });
            }

            // Load resource icon
            try {
                Bitmap iconBitmap = ServiceLocator.getAssetLoader().loadBitmap("icons/" + resourceManager.getResourceIcon(subtype));
                resourceIcon.setImageBitmap(iconBitmap);
            } catch (Exception e) {
                Log.e("CraftItemWindow", "icon arrow lost");
            }

            // Update complete indicator and count color
            if (currentCount < requiredCount) {
                completeIcon.setVisibility(View.INVISIBLE);
                countText.setTextColor(-65536);           //red
            } else {
                completeIcon.setVisibility(View.VISIBLE);
                countText.setTextColor(-16777216);       //black
            }

            // Check unlock level
            if (building.getUpgradeLevel() + 1 >= resourceManager.getEnchantLevel(subtype)) {
                countText.setText(String.valueOf(currentCount) + "/" + String.valueOf(requiredCount));
            } else {
                completeIcon.setVisibility(View.INVISIBLE);
                countText.setTextColor(-16777216);       //black
                countText.setText("?/?");
            }
        }

        return cell;
    }

}
