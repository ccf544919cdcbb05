/*
 * Shows a modal dialog for a craft building. The dialog lists crafts in progress with live
 * countdowns and finished crafts with a take action. It also offers buttons to speed up or start a
 * craft, to relocate, to upgrade and to close. show() sets the static shown flag and posts
 * construction of the window; the constructor wires the views, registers five EventBus listeners
 * and starts a one-second timer. Each tick runs onTick, then removeFinishedItems, then
 * updateItemTimer, while populateList rebuilds all rows from the building's in-progress and
 * completed lists. Dismissal runs onDismissed, which removes the listeners, stops the timer and
 * clears shown so the window can open again.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.building.CraftBuilding;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.c.d;
import org.cocos2d.h.c;

public class CraftBuildingWindow
{

    /**
     * Static, so isShowing and the button handlers refer to the dialog of the most recently
     * constructed window.
     */
    private static Dialog dialog;
    private EventListener windowsListener;
    private CraftBuilding craftBuilding;
    private static boolean shown = false;
    private EventListener closeWindowListener;
    private EventListener buildingLevelListener;
    private LinearLayout itemContainer;

    /**
     * Set by populateList/addItems and recomputed every tick; the relocate button refuses to move
     * the building while this is true.
     */
    private  boolean hasItemsInProgress = false;
    /**
     * Maps the name of each in-progress craft to a map holding its child position in itemContainer
     * ("viewIndex") and its raw item ("enchant"). Completed crafts are never stored here. A second
     * in-progress item with the same name replaces the first entry.
     */
    private HashMap<String, Object> itemViews;
    private ResourceManager craftHelper  = ServiceLocator.getUserProfileService().getResourceManager();
    private ScheduledThreadPoolExecutor timer;
    private EventListener upgradeListener;
    private String termsText;

    /**
     * Holds the state the next toggle click will apply, not the state currently shown; see
     * setupTermsToggle.
     */
    private boolean termsExpanded;
    /**
     * Collapsed height of the description text; a longer text gets the expand/collapse button.
     */
    private static int maxCollapsedLines = 4;

    private HashSet<Integer> startedIndices = new HashSet<Integer>();
    private HashSet<Integer> takeIndices = new HashSet<Integer>();
    EventListener placeBuildingListener;

    /**
     * Must run where the dialog views can be created, which is why show() posts it rather than
     * calling it directly.
     */
    public CraftBuildingWindow(final CraftBuilding craftBuilding){
        dialog = new Dialog(c.h().b(),
                R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.craft_building_window);
        this.craftBuilding = craftBuilding;

        itemContainer = (LinearLayout)dialog.findViewById(R.id.linearLayout1);

        // Both the close button's cancel and dismiss paths end here, so the cleanup in onDismissed
        // runs for every way the dialog closes.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                c.h().f().a(new Runnable() {
                    @Override
                    public void run() {
                        CraftBuildingWindow.this.onDismissed();
                    }
                });

            }
        });

        Button btnClose = (Button)dialog.findViewById(R.id.button_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundManager.playEffect(R.raw.mouse_click);
                CraftBuildingWindow.dialog.cancel();
            }
        });

        // A single worker thread fires first after 1000 ms and then every 1000 ms. It only
        // forwards the tick through post, so onTick runs wherever that poster runs, not on the
        // worker.
        timer = new ScheduledThreadPoolExecutor(1);
        timer.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                c.h().f().post(new Runnable() {
                    @Override
                    public void run() {
                        onTick();
                    }
                });
            }
        }, 1000, 1000, TimeUnit.MILLISECONDS);

        buildingLevelListener = new EventListener("mNotifyUpdateBuildingLevel") {
            @Override
            public void onEvent(Object sender, Object value) {
                updateLevelText();
            }
        };
        EventBus.getInstance().addListener(buildingLevelListener);

        // Placing a building closes this window unconditionally.
        placeBuildingListener = new EventListener("ActionPlaceBuilding") {
            @Override
            public void onEvent(Object sender, Object value) {
                dialog.dismiss();
            }
        };

        EventBus.getInstance().addListener(placeBuildingListener);

        // Needs craftBuilding assigned and the content view set, so it must stay after both.
        updateLevelText();

        ImageView npcAvatar = (ImageView)dialog.findViewById(R.id.npc_glass_avatar);
        ImageView npcAvatarBottom = (ImageView)dialog.findViewById(R.id.npc_avatar);

        try{
            Bitmap avatarBitmap = ServiceLocator.getAssetLoaderService().getBitmap("craftBuildingNPC.png");
            npcAvatarBottom.setImageBitmap(avatarBitmap);
        }
        catch(Exception e){Log.e("CraftBuildingWindow", "icon lost");}

        try{
            Bitmap npcAvatarBitmap = ServiceLocator.getAssetLoaderService().getBitmap("glassAvatar.png");
            npcAvatar.setImageBitmap(npcAvatarBitmap);
        }
        catch(Exception e){Log.e("CraftBuildingWindow", "icon lost");}

        final TextView textView = (TextView)dialog.findViewById(R.id.termsTextView);
        termsText = IslandGameController.getLocalizedString("craft_main_window_desc");

        textView.setText(termsText);

        // We need to setup the terms toggle button after we know the height of the label view, but we can't
        // get that until the view hierarchy is fully laid out.  Post an action to set up the toggle button
        // to run later when this requirement will be met.
        textView.post(new Runnable() {
            @Override
            public void run() {
                CraftBuildingWindow.this.setupTermsToggle(textView);
            }
        });

        final TextView button = (TextView)dialog.findViewById(R.id.textView6);
        final Button btn_ok = (Button)dialog.findViewById(R.id.btn_ok);

        // The same label logic is repeated in upgradeListener so the text follows upgrade state
        // changes while the window is open.
        if (craftBuilding.isUpgrading()) {
            long cost = (long) craftBuilding.getSpeedupPrice();
            String costStr = CommonUtils.formatNumberWithSpaces(cost);
            button.setText(IslandGameController.getLocalizedStringById(R.string.actionSpeedupInstantByHint) + " " + costStr + "€");

        }else {
            button.setText(IslandGameController.getLocalizedStringById(R.string.craft_main_window_button));

        }

        btn_ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // While an upgrade is running, the button buys an instant speedup; otherwise it
                // dispatches a recipe from craftHelper and marks the building as pulsing, which
                // removeFinishedItems checks before deleting finished rows.
                if (craftBuilding.isUpgrading()) {
                    if (craftBuilding != null)
                        ServiceLocator.getGameService().getBuildingManager().instantSpeedup(craftBuilding);
                }else {
                    SoundManager.playEffect(R.raw.mouse_click);

                    CraftDispatcher.dispatch(craftHelper.getRecipe(98, true, true), craftBuilding);
                    craftBuilding.setPulsing(true);
                }
            }
        });

        Button relocateButton = (Button)dialog.findViewById(R.id.relocateButton);
        relocateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Relocation is not allowed while crafts are in progress
                if (!hasItemsInProgress) {
                    SoundManager.playEffect(R.raw.mouse_click);
                    // The window is dismissed before relocation starts so the dialog is not left
                    // over the relocation mode.
                    CraftBuildingWindow.dialog.dismiss();
                    ServiceLocator.getGameService().getBuildingManager().relocateBuilding(craftBuilding);
                }
                else{
                    MessageDialog.show(IslandGameController.getLocalizedStringById(R.string.warningTitleText),
                            IslandGameController.getLocalizedStringById(R.string.cant_relocate_craft_in_progress_alert),
                            IslandGameController.getLocalizedStringById(R.string.buttonOkText), null);
                }
            }
        });

        Button upgradeButton = (Button)dialog.findViewById(R.id.upgradeButton);
        upgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundManager.playEffect(R.raw.mouse_click);

                // The callback closes the window once the building reports the craft as done;
                // cancel also triggers the dismiss listener and therefore the cleanup.
                CraftBuilding.CraftCallback callback = new CraftBuilding.CraftCallback() {
                    @Override
                    public void onDone() {
                        dialog.cancel();
                    }
                };

                craftBuilding.startCraft(null, callback);
            }
        });


        // Rows are built before the listeners that rebuild them are registered, so the first
        // populateList always comes from the constructor.
        populateList();

        closeWindowListener = new EventListener("ActionCloseWindow"){
            @Override
            public void onEvent(Object sender, Object value) {
                // Only the names "CraftWindow" and "CraftUpdateWindow" close this dialog; a null
                // value is ignored, and a non-String value would throw ClassCastException at the
                // cast.
                String windowName = "";
                if (value != null) {
                    windowName = (String) value;
                    if (windowName != null)
                        if (windowName.equals("CraftWindow") || windowName.equals("CraftUpdateWindow"))
                            dialog.dismiss();


                }
            }
        };

        EventBus.getInstance().addListener(closeWindowListener);

        upgradeListener = new EventListener("NotifyBuildingUpgrade") {
            @Override
            public void onEvent(Object sender, Object value) {
                // The sender is read as a Boolean flag and the value as the upgraded Building.
                // Only a true flag with a "craft_building" type refreshes the button label; any
                // other event leaves it as it is.
                if ((Boolean)sender)
                {
                    Building building = (Building)value;
                    if (!building.getType().equals("craft_building"))
                        return;

                    if (craftBuilding != null && craftBuilding.isUpgrading()) {
                        long cost = (long) craftBuilding.getSpeedupPrice();
                        String costStr = CommonUtils.formatNumberWithSpaces(cost);
                        button.setText(IslandGameController.getLocalizedStringById(R.string.actionSpeedupInstantByHint) + " " + costStr + "€");
                    }else {
                        button.setText(IslandGameController.getLocalizedStringById(R.string.craft_main_window_button));
                    }
                }
            }
        };
        EventBus.getInstance().addListener(upgradeListener);

        this.registerWindowsListener();
        dialog.show();
    }

    /**
     * The shown flag is set before posting, so a second call made before the window exists is
     * ignored. It is cleared again only in onDismissed. d.b().a(false) and c.h().r() here are
     * undone by d.b().a(true) and c.h().s() there.
     */
    public static void show(final CraftBuilding craftBuilding){
        if (!shown){
            shown = true;
            d.b().a(false);
            c.h().r();
            c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    new CraftBuildingWindow(craftBuilding);
                }

            });
        }
    }

    /**
     * Rebuilds every row from scratch: a fresh itemViews, an emptied container, and
     * hasItemsInProgress reset before the in-progress rows and then the completed rows are added.
     * In-progress rows must come first so their stored viewIndex values equal their child
     * positions in itemContainer.
     */
    private void populateList()
    {

        itemViews = new HashMap<String, Object>();

        ArrayList<Object> list2 = craftBuilding.getEnchantInProgress();

        ArrayList<Object> completeCrafts = craftBuilding.getCompletedCrafts();

        itemContainer.removeAllViews();

        hasItemsInProgress = false;

        addItems(list2, true);

        addItems(completeCrafts, false);

    }

    /**
     * viewIndex advances only for in-progress rows that produced a view. An expired in-progress
     * item (null view) therefore leaves no gap. For example, with three in-progress items where
     * the second has expired, the stored indices are 0 and 1, matching the two added children.
     * Completed rows are added to the container but not tracked.
     */
    private void addItems(ArrayList<Object> items, boolean inProgress)
    {
        int viewIndex = 0;
        for (HashMap<String, Object> item : (ArrayList<HashMap<String, Object>>)(ArrayList)items)
        {
            // Items without a "name" key are skipped entirely.
            if (item.containsKey("name"))
            {
                View view = createItemView(item, viewIndex, inProgress);
                if (view != null)
                {
                    itemContainer.addView(view);
                    String name = (String) item.get("name");
                    HashMap<String, Object> viewInfo = new HashMap<String, Object>();
                    viewInfo.put("viewIndex", viewIndex);
                    viewInfo.put("enchant", item);

                    if (inProgress) {
                        itemViews.put(name, viewInfo);
                        viewIndex++;
                        hasItemsInProgress = true;
                    }
                }
            }
        }
    }

    private void updateLevelText()
    {
        TextView textView = (TextView)dialog.findViewById(R.id.level);
        // Level is shown one higher than stored, e.g. getLevel() of 0 displays "… 1", using the
        // localized prefix plus " %d".
        int level = craftBuilding.getLevel() + 1;
        String lvlStr = IslandGameController.getLocalizedStringById(R.string.soc_levelText).concat(" %d");
        textView.setText(String.format(lvlStr, level));
    }

    private void registerWindowsListener(){
        windowsListener = new EventListener("NotifyUpdateWindows"){
            @Override
            public void onEvent(Object sender, Object value) {
                populateList();
            }
        };
        EventBus.getInstance().addListener(windowsListener);
    }

    /**
     * d.b().a(true) runs on every call, but listener removal, timer shutdown and c.h().s() run
     * only once, guarded by shown.
     */
    private void onDismissed(){
        d.b().a(true);
        if (shown){
            shown = false;
            EventBus.getInstance().removeListener(windowsListener);
            EventBus.getInstance().removeListener(buildingLevelListener);
            EventBus.getInstance().removeListener(closeWindowListener);
            EventBus.getInstance().removeListener(placeBuildingListener);
            EventBus.getInstance().removeListener(upgradeListener);
            timer.shutdownNow();
            c.h().s();
        }
    }

    /**
     * Called after layout, when getLineCount is valid. For text of up to 4 lines the button is
     * hidden. With crafts in progress, the text is collapsed now and the flag set to true, so the
     * first click expands it. Without crafts in progress, the text stays full and the flag starts
     * false, so the first click collapses it.
     */
    private void setupTermsToggle(final TextView textView) {
        final ImageView button = (ImageView)dialog.findViewById(R.id.more_text_button);
        if (textView.getLineCount() <= maxCollapsedLines)
            button.setVisibility(View.GONE);
        else {
            if (craftBuilding.getEnchantInProgress() != null && craftBuilding.getEnchantInProgress().size() > 0) {
                termsExpanded = true;
                setTermsExpanded(textView, false);
            }
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setTermsExpanded(textView, termsExpanded);
                    termsExpanded = !termsExpanded;
                }
            });
        }
    }

    /**
     * The frame is resized to the text with a floor of 75 dp, e.g. 150 px at density 2.0.
     */
    private void setTermsExpanded(final TextView textView, boolean expanded) {
        ImageView button = (ImageView)dialog.findViewById(R.id.more_text_button);
        float density = c.h().b().getResources().getDisplayMetrics().density;
        int minFrameHeight = (int)(75 * density);

        textView.setMaxLines(expanded ? Integer.MAX_VALUE : maxCollapsedLines);
        if (expanded) {
            button.setImageResource(R.drawable.more_text_collapse);
            // When expanding the terms, add an explicit newline to the last line so it
            // doesn't run all the way to the button.
            textView.setText(termsText + "\n");
        } else {
            button.setImageResource(R.drawable.more_text_expand);
            textView.setText(termsText);
        }
        ViewHeightHelper.fitHeight(dialog.findViewById(R.id.termsFrameLayout), textView, minFrameHeight);
    }

    /**
     * Inflates one row. In-progress rows show a countdown and a "pre text / bold name"
     * description. Completed rows show a take label and a clickable area that collects the craft
     * and rebuilds the list. Returns null only for an in-progress item whose end time has already
     * passed.
     */
    private View createItemView(HashMap<String, Object> item, int viewIndex, boolean inProgress)
    {
        LayoutInflater inflater = (LayoutInflater) c.h().b().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.craft_building_item_cell, null, false);
        ImageView imageView = (ImageView)view.findViewById(R.id.imageView1);
        TextView titleLabel = (TextView)view.findViewById(R.id.titleTextView);
        TextView descLabel = (TextView)view.findViewById(R.id.descTextView);
        TextView timeLabel = (TextView)view.findViewById(R.id.textView1);

        titleLabel.setVisibility(View.GONE);
        descLabel.setTextSize(12);

        final String name = (String) item.get("name");

        if (inProgress){
            if (item.containsKey("startTime"))
            {
                // Countdown example: startTime 1,000,000 ms with a recipe time of 60 s gives
                // endTime 1,060,000. At 1,030,000 the label shows 30 seconds remaining. A time of
                // 0, or no "startTime" key, leaves the label unset.
                long startTime = CommonUtils.toLong(item.get("startTime"));
                long enchantTime = craftHelper.getLongValue(name, "time");
                if (enchantTime != 0){
                    long endTime = startTime + enchantTime * 1000;
                    if (endTime < System.currentTimeMillis())
                        return null;

                    timeLabel.setText(CommonUtils.formatClockTime((int)((endTime - System.currentTimeMillis()) / 1000)));
                }
            }

            String descFormatString = String.format("%1$s<br><b>%2$s</b>",
                    IslandGameController.getLocalizedString("craft_building_item_cell_pre_text"),
                    IslandGameController.getLocalizedString(craftHelper.getNameKey(name)));
            descLabel.setText(Html.fromHtml(descFormatString));

            startedIndices.add(viewIndex);
        }
        else{
            timeLabel.setText(IslandGameController.getLocalizedStringById(R.string.soc_action_take));

            RelativeLayout relativeLayout2 = (RelativeLayout)view.findViewById(R.id.relativeLayout2);
            relativeLayout2.setBackgroundResource(R.drawable.quest_button_fix);
            relativeLayout2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    craftBuilding.collectCraft(name);
                    // The list is rebuilt right after collecting so the taken row disappears and
                    // hasItemsInProgress is recomputed.
                    populateList();
                }
            });

            String descFormatString = String.format("<b>%s</b><br>%s",
                    IslandGameController.getLocalizedString(craftHelper.getNameKey(name)),
                    IslandGameController.getLocalizedString(craftHelper.getNameKey(name)+"_enchantDesc"));
            descLabel.setText(Html.fromHtml(descFormatString));

            takeIndices.add(viewIndex);
        }

        try{
            // A missing icon is logged and the row is still returned without an image.
            Bitmap iconBitmap = ServiceLocator.getAssetLoaderService().getBitmap("icons/" + craftHelper.getIconName(name));
            imageView.setImageBitmap(iconBitmap);
        }
        catch(Exception e){Log.e("CraftItemWindow", "icon item lost");}

        return view;
    }

    /**
     * Finished rows are gathered first and removed after the loop, so itemViews is not changed
     * while its key set is being iterated.
     */
    private void removeFinishedItems()
    {
        ArrayList<View> viewsToRemove = null;
        ArrayList<String> namesToRemove = null;
        for (String name : itemViews.keySet())
        {
            HashMap<String, Object> viewInfo = (HashMap<String, Object>) itemViews.get(name);
            int viewIndex = (Integer) viewInfo.get("viewIndex");
            View view = itemContainer.getChildAt(viewIndex);
            HashMap<String, Object> item = (HashMap<String, Object>) viewInfo.get("enchant");

            // The view is looked up by stored child index, which stays valid because populateList
            // rebuilds both the container and itemViews together.
            boolean finished = updateItemTimer(view, (Long) item.get("startTime"), name);
            if (finished)
            {
                if (viewsToRemove == null)
                {
                    viewsToRemove = new ArrayList<View>();
                    namesToRemove = new ArrayList<String>();
                }
                viewsToRemove.add(view);
                namesToRemove.add(name);
            }
        }

        if (viewsToRemove != null)
        {
            // While the building is pulsing, finished rows are kept on screen and nothing is
            // expired. They are detected again on every tick until pulsing stops.
            if (!craftBuilding.isPulsing()) {
                for (View view : viewsToRemove)
                    itemContainer.removeView(view);

                for (String name : namesToRemove)
                    itemViews.remove(name);
            }

            viewsToRemove.clear();
            namesToRemove.clear();

            if (!craftBuilding.isPulsing()) {
                // The building drops its expired crafts before the rebuild, so populateList reads
                // the updated lists.
                craftBuilding.expireEnchants();

                populateList();
            }
        }

        // Counts rows still in itemViews, so rows kept during pulsing still count as in progress.
        hasItemsInProgress = itemViews.size() > 0;
    }

    /**
     * Returns true once the end time is strictly earlier than now; at exactly the end time it
     * still shows a zero countdown. A recipe time of 0 never finishes here and leaves the label
     * unchanged.
     */
    private boolean updateItemTimer(View view, long startTime, String name)
    {
        TextView timeText = (TextView)view.findViewById(R.id.textView1);

        long seconds = craftHelper.getLongValue(name, "time");
        if (seconds != 0){
            long endTime = startTime + seconds * 1000;
            if (endTime < System.currentTimeMillis())
                return true;
            timeText.setText(CommonUtils.formatClockTime((int) ((endTime - System.currentTimeMillis()) / 1000)));
        }
        return false;
    }

    private void onTick()
    {
        this.removeFinishedItems();
    }

    /**
     * Reports only the dialog held in the static field and returns false before any window has
     * been created.
     */
    public static boolean isShowing(){
        if (dialog != null)
            return dialog.isShowing();
        else
            return false;
    }

}
