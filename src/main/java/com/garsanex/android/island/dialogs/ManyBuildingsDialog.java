/*
 * Shows a timed event dialog listing buildings split into groups. Each group has a reward building
 * that is offered free once the buildings before it are owned, and a main reward is offered once
 * every listed building is owned. The static show() guard and the showing flag allow one instance
 * at a time; the private constructor wires the buttons, starts a one-second countdown and builds
 * the group views from the event map's "buildings" list. Ownership counts come from the map
 * controller plus the event log, and claimed rewards are recorded in the "manyBuildingsPack"
 * content. Every way of closing ends in the dismiss listener, which stops the countdown,
 * unregisters the hide-shop listener and clears showing.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.common.EventLogger;
import com.garsanex.android.common.ResourceHelper;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.IslandUtils;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.PlacementController;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.events.ManyBuildingsPack;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.h.c;

public class ManyBuildingsDialog
{
    /**
     * One Dialog per instance, and show() creates a new instance each time, so nothing is reused
     * between openings.
     */
    private Dialog dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
    /**
     * Event map passed to show(); read for "title", "text", "reward" and the "buildings" list of
     * maps with "building", "group_id" and "reward_in_group" keys.
     */
    private HashMap<String, Object> eventData;

    /**
     * Filled by groupBuildings: a group_id string maps to the ArrayList of building maps in that
     * group, in input order.
     */
    private HashMap<String, Object> groups;

    /**
     * Countdown value, lowered by one on each updateTimer call and clamped at zero; updateTimer
     * runs once at construction and then every second.
     */
    private long timeLeft;
    /**
     * Null when no countdown is running; both the dismiss listener and the zero-time path shut it
     * down and set it to null.
     */
    private ScheduledThreadPoolExecutor timer;
    private TextView clockText;
    /**
     * Kept in a field so close() and the dismiss listener can remove the same instance from the
     * EventBus.
     */
    private EventListener hideShopListener;

    /**
     * Static, so it guards across instances: true from show() until the dismiss listener's
     * handed-off reset runs.
     */
    private static boolean showing = false;

    /**
     * Only show() calls this. All view lookups must follow setContentView, and groupBuildings must
     * run before populateGroups because populateGroups walks the groups field.
     */
    private ManyBuildingsDialog(long timeLeft, HashMap<String, Object> eventData)
    {
        dialog.setContentView(R.layout.many_buildings_event_view);

        // Every close path ends here (close button, cancel button after claiming, the hide-shop
        // event, the countdown reaching zero), so timer stop, listener removal and flag reset live
        // in one place.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                if(timer != null)
                {
                    timer.shutdownNow();
                    timer = null;
                }
                EventBus.getInstance().removeListener(hideShopListener);

                // showing is cleared through a Runnable handed to c.h().f().a rather than inline,
                // so show() keeps ignoring calls until that Runnable runs.
                c.h().f().a(new Runnable()
                {
                    public void run() {
                        showing = false;
                    }
                });
            }
        });

        this.eventData = eventData;

        // Any "ActionHideShop" event closes this dialog too; the listener is removed on dismiss.
        hideShopListener = new EventListener("ActionHideShop")
        {
            @Override
            public void onEvent(Object eventKey, Object eventData)
            {
                if(dialog != null)
                    dialog.dismiss();
            }
        };
        EventBus.getInstance().addListener(hideShopListener);

        // Fetched once; the button listeners below capture it to read and set the main reward's
        // taken state.
        final ManyBuildingsPack pack =
            (ManyBuildingsPack) ServiceLocator.getItemRepository().getItem("manyBuildingsPack").getContent();

        final Button cancelBut = (Button) dialog.findViewById(R.id.cancel_but);
        // Main reward button: if allBuildingsOwned passes, it opens the reward's info window in
        // free mode; otherwise it shows a not-done warning and changes nothing.
        cancelBut.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(allBuildingsOwned())
                {
                    final String rewardId = String.valueOf(eventData.get("reward"));

                    final HashMap<String, Object> map = new HashMap<>();
                    // Starts from the reward's stored info and adds the options passed to
                    // BuildingInfoWindow.show: a second warehouse button, its callback and the
                    // free flag.
                    map.putAll(ServiceLocator.getKeyValueStore().getInfo(rewardId));
                    map.put("secondButton", "actionWarehouseStoreHint");
                    map.put("secondButtonListener", new PendingWindow.PendingWindowCallback()
                    {
                        @Override
                        public void onButtonClick()
                        {
                            // Second button: the reward building is fetched from the map
                            // controller and passed to storeBuilding with false, then a message is
                            // shown and closing it opens the warehouse.
                            ServiceLocator.getEventLog().storeBuilding(
                                ServiceLocator.getMapController().getBuilding(rewardId), false);

                            MessageDialog.show(IslandGameController.getLocalizedStringById(R.string.gratsTitleText),
                                IslandGameController.getLocalizedStringById(R.string.fb_reward_moved_to_store),
                                IslandGameController.getLocalizedStringById(R.string.buttonOkText),
                                new MessageDialog.Callback()
                                {
                                    @Override
                                    public void onClose()
                                    {
                                        WarehouseDialog.open();
                                    }
                                });
                        }
                    });
                    map.put("forFree", true);

                    BuildingInfoWindow.show(rewardId, true, map,
                        new PlacementController.CompletionListener()
                        {
                            @Override
                            public void onComplete()
                            {
                                // The award is marked taken only inside the completion callback,
                                // so a show that never completes leaves the main reward claimable.
                                pack.setAwardTaken(true);
                                EventLogger.getInstance().logEvent("big_black_friday_reward_taken",
                                    "building", rewardId, "main_reward", "true");
                            }
                        });
                }
                else
                {
                    MessageDialog.show(IslandGameController.getLocalizedStringById(R.string.warningTitleText),
                        IslandGameController.getLocalizedStringById(R.string.christmas_event_not_done),
                        IslandGameController.getLocalizedStringById(R.string.buttonOkText), null);
                }
            }
        });

        // Once the main reward is taken, this second setOnClickListener replaces the claim handler
        // above, so the button reads Close and just calls close().
        if(pack.isAwardTaken())
        {
            ((TextView) dialog.findViewById(R.id.button2_text)).setText(IslandGameController.getLocalizedStringById(R.string.buttonCloseText));
            cancelBut.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    close();
                }
            });
        }

        Button closeBtn = (Button) dialog.findViewById(R.id.but_close);
        closeBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                close();
            }
        });

        TextView title = (TextView) dialog.findViewById(R.id.buy_set_title);
        TextView text = (TextView) dialog.findViewById(R.id.buy_set_text);
        // A missing title or text key keeps the layout's default string; the values must be
        // Strings for these casts.
        String titleStr = (String) eventData.get("title");
        String textStr = (String) eventData.get("text");
        if(titleStr != null)
            title.setText(titleStr);
        if(textStr != null)
            text.setText(textStr);

        this.timeLeft = timeLeft;
        clockText = (TextView) dialog.findViewById(R.id.clockText);
        // Runs once before the executor starts so the clock is filled at once; this call already
        // lowers timeLeft, e.g. 3600 is shown formatted as 3599.
        updateTimer();

        // A single-thread executor calls updateTimer every 1000 ms after a 1000 ms delay;
        // updateTimer moves its UI work onto runOnUiThread.
        timer = new ScheduledThreadPoolExecutor(1);
        timer.scheduleAtFixedRate(new Runnable()
        {
            @Override
            public void run()
            {
                updateTimer();
            }
        }, 1000, 1000, TimeUnit.MILLISECONDS);

        groupBuildings((ArrayList<HashMap<String, Object>>) eventData.get("buildings"));

        // The reward id goes through String.valueOf, so a missing "reward" key gives the string
        // "null".
        setupRewardImage(String.valueOf(eventData.get("reward")));

        populateGroups();

        dialog.show();
    }

    /**
     * Rebuilds the group list from scratch; groups come out in HashMap iteration order, not in the
     * order of the event's buildings list.
     */
    private void populateGroups()
    {
        LinearLayout groupsLayout = (LinearLayout) dialog.findViewById(R.id.groups_layout);
        groupsLayout.removeAllViews();

        for(String gk : groups.keySet())
        {
            ArrayList<HashMap<String, Object>> group = (ArrayList<HashMap<String, Object>>) groups.get(gk);
            View groupView = createGroupView(group);
            groupsLayout.addView(groupView);
        }
    }

    /**
     * Builds one group card: reward items go into rewardLayout, the others into
     * group_buildings_layout, and the title and ribbon come from the reward item; with several
     * reward items, the last one drives both.
     */
    public View createGroupView(final ArrayList<HashMap<String, Object>> group)
    {
        LayoutInflater inflater = (LayoutInflater) c.h().b().getApplicationContext().
            getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout cellView =
            (RelativeLayout) inflater.inflate(R.layout.many_buildings_group_layout, null, false);

        // Stays an empty map when no item has reward_in_group, in which case the id and title
        // lookups below use the string "null".
        HashMap<String, Object> building = new HashMap<>();

        LinearLayout le = (LinearLayout) cellView.findViewById(R.id.group_buildings_layout);
        le.removeAllViews();

        RelativeLayout rewardLayout = (RelativeLayout) cellView.findViewById(R.id.rewardLayout);
        rewardLayout.removeAllViews();

        for(HashMap<String, Object> item : group)
        {
            if(CommonUtils.toBoolean(item.get("reward_in_group")))
            {
                building = item;
                rewardLayout.addView(createBuildingCell(group, item, true));
            }
            else
            {
                le.addView(createBuildingCell(group, item, false));
            }
        }

        final ManyBuildingsPack pack =
            (ManyBuildingsPack) ServiceLocator.getItemRepository().getItem("manyBuildingsPack").getContent();
        RelativeLayout ribbon = (RelativeLayout) cellView.findViewById(R.id.ribbon_layout);

        // Показываем ленточку, если группа собрана
        if(!pack.isBuildingTaken(String.valueOf(building.get("building"))))
        {
            if(isGroupComplete(group))
            {
                ribbon.setVisibility(View.VISIBLE);
                // Pulses the ribbon between full and 85% size around its centre, 750 ms each way,
                // reversing without end.
                ScaleAnimation scaleAnimation = new ScaleAnimation(1f, 0.85f, 1f, 0.85f,
                    ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
                scaleAnimation.setDuration(750);
                scaleAnimation.setRepeatCount(ScaleAnimation.INFINITE);
                scaleAnimation.setRepeatMode(ScaleAnimation.REVERSE);
                ribbon.setAnimation(scaleAnimation);
            }
        }
        else
        {
            ribbon.setVisibility(View.GONE);
        }

        // The card title is the reward item's "text" field, not a localized building name.
        final String name = String.valueOf(building.get("text"));
        TextView title = (TextView) cellView.findViewById(R.id.group_title);
        title.setText(name);

        return cellView;
    }

    /**
     * Checks every building in the event list, not only those before a reward: each needs a map
     * count plus event-log count above zero. The first miss returns false; an empty list returns
     * true.
     */
    private boolean allBuildingsOwned()
    {
        ArrayList<HashMap<String, Object>> buildings =
            (ArrayList<HashMap<String, Object>>) eventData.get("buildings");
        for(HashMap<String, Object> b: buildings)
        {
            String id = String.valueOf(b.get("building"));
            long have = ServiceLocator.getMapController().getBuildingCount(id);
            // Either source alone is enough: 0 on the map and 1 from getCount(id, true) gives 1,
            // which passes.
            have += ServiceLocator.getEventLog().getCount(id, true);
            if(have <= 0)
                return false;
        }
        return true;
    }

    /**
     * Walks the group in list order, so only buildings before the first reward item are checked:
     * [A, reward, B] returns true once A is owned even if B is not. An empty group returns true.
     */
    private boolean isGroupComplete(ArrayList<HashMap<String, Object>> g)
    {
        for(HashMap<String, Object> b : g)
        {
            String id = String.valueOf(b.get("building"));
            // дойдя до постройки-приза, считаем группу собранной
            if(CommonUtils.toBoolean(b.get("reward_in_group")))
                return true;
            long have = ServiceLocator.getMapController().getBuildingCount(id);
            have += ServiceLocator.getEventLog().getCount(id, true);
            if(have <= 0)
                return false;
        }

        return true;
    }

    /**
     * Builds one building card; inGroup is true only for the group's reward item, which changes
     * both the price display and the click action.
     */
    public View createBuildingCell(final ArrayList<HashMap<String, Object>> group,
        final HashMap<String, Object> building, final boolean inGroup)
    {
        LayoutInflater inflater = (LayoutInflater) c.h().b().getApplicationContext().
            getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout cellView = (RelativeLayout) inflater.inflate(R.layout.many_buildings_cell, null, false);

        final String id = String.valueOf(building.get("building"));

        TextView name = (TextView) cellView.findViewById(R.id.label_name);
        ImageView icon = (ImageView) cellView.findViewById(R.id.image);

        name.setText(IslandGameController.getLocalizedString(id));

        // Icon load failures are printed and skipped, leaving the layout's default image.
        try
        {
            Bitmap iconBtm = CommonUtils.decodeBitmap(ResourceHelper.openBuildingIcon(id));
            if(iconBtm != null)
                icon.setImageBitmap(iconBtm);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        int existingCount = ServiceLocator.getMapController().getBuildingCount(id);
        long rewardCount = ServiceLocator.getEventLog().getCount(id, true);
        // Same ownership rule as allBuildingsOwned; INVISIBLE keeps the check mark's space in the
        // layout when not owned.
        if(rewardCount + existingCount > 0)
            cellView.findViewById(R.id.checkImage).setVisibility(View.VISIBLE);
        else
            cellView.findViewById(R.id.checkImage).setVisibility(View.INVISIBLE);

        int discount = getDiscount(id);
        ImageView saleImage = (ImageView) cellView.findViewById(R.id.image_right_bottom_corner);
        // The sale badge shows only for a positive discount; if getSaleBitmap returns null the
        // badge stays visible with its layout image.
        saleImage.setVisibility((discount > 0) ? View.VISIBLE : View.GONE);
        if(discount > 0)
        {
            Bitmap disBtm = getSaleBitmap(discount);
            if(disBtm != null)
                saleImage.setImageBitmap(disBtm);
        }

        String shopIconName = getShopPanelName(id);
        Bitmap shopIcon = ServiceLocator.getAssetLoader().loadBitmap("shop/" + shopIconName + ".png");

        final ManyBuildingsPack pack =
            (ManyBuildingsPack) ServiceLocator.getItemRepository().getItem("manyBuildingsPack").getContent();

        // Equivalent to !inGroup || taken: ordinary cards always show a price, the reward card
        // only after it has been taken.
        if(!inGroup || (inGroup && pack.isBuildingTaken(id)))
        {
            TextView price = (TextView) cellView.findViewById(R.id.label_price);
            ImageView priceType = (ImageView) cellView.findViewById(R.id.price_type);

            price.setText(getPriceText(id));

            int priceTypeVal = getPriceType(id);
            Bitmap priceTypeImg = null;
            // getPriceType returns only 1 or 2, so one of the two icons is always chosen.
            switch(priceTypeVal)
            {
                case 1:
                    priceTypeImg = ServiceLocator.getAssetLoader().loadBitmap("dollarsSmall.png");
                    break;
                case 2:
                    priceTypeImg = ServiceLocator.getAssetLoader().loadBitmap("piastrSmall.png");
                    break;
            }
            priceType.setImageBitmap(priceTypeImg);
        }

        ImageView iconPanel = (ImageView) cellView.findViewById(R.id.iconPanel);
        iconPanel.setImageBitmap(shopIcon);

        cellView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Reward card: free claim when the group is complete and untaken, plain info once
                // taken, and showInfo(id, true) while the group is incomplete. Other cards always
                // open plain info.
                if(inGroup)
                {
                    if(isGroupComplete(group))
                    {
                        if(pack.isBuildingTaken(id))
                        {
                            BuildingInfoWindow.showInfo(id);
                        }
                        else
                        {
                            HashMap<String, Object> map = new HashMap<>();
                            map.putAll(ServiceLocator.getKeyValueStore().getInfo(id));
                            map.put("secondButton", "actionWarehouseStoreHint");
                            map.put("secondButtonListener", new PendingWindow.PendingWindowCallback()
                            {
                                @Override
                                public void onButtonClick()
                                {
                                    ServiceLocator.getEventLog().storeBuilding(
                                        ServiceLocator.getMapController().getBuilding(id), false);

                                    MessageDialog.show(IslandGameController.getLocalizedStringById(R.string.gratsTitleText),
                                        IslandGameController.getLocalizedStringById(R.string.fb_reward_moved_to_store),
                                        IslandGameController.getLocalizedStringById(R.string.buttonOkText), new MessageDialog.Callback()
                                        {
                                            @Override
                                            public void onClose() {
                                                WarehouseDialog.open();
                                            }
                                        });
                                }
                            });
                            map.put("forFree", true);

                            BuildingInfoWindow.show(id, true, map, new PlacementController.CompletionListener()
                            {
                                @Override
                                public void onComplete()
                                {
                                    // Records this group reward as taken by its own id and logs
                                    // main_reward "false", unlike the main reward path, which logs
                                    // "true".
                                    pack.setBuildingTaken(id, true);
                                    EventLogger.getInstance().logEvent("big_black_friday_reward_taken",
                                        "building", id, "main_reward", "false");
                                }
                            });
                        }
                    }
                    else
                        BuildingInfoWindow.showInfo(id, true);
                }
                else
                    BuildingInfoWindow.showInfo(id);
            }
        });

        return cellView;
    }

    /**
     * Maps the building's region to a shop panel asset name, e.g. region 2 leads
     * createBuildingCell to load shop/shop_panel_beach.png. Any region other than 1, 2 or 4 uses
     * the default panel.
     */
    private String getShopPanelName(String id)
    {
        String result;

        HashMap<String, Object> buildingData = ServiceLocator.getKeyValueStore().getInfo(String.valueOf(id));
        int region = CommonUtils.toInt(buildingData.get("region"));
        if(region == 4)
            result = "shop_panel_water";
        else if(region == 2)
            result = "shop_panel_beach";
        else if(region == 1)
            result = "shop_panel_land";
        else
            result = "shop_panel_default";

        return result;
    }

    /**
     * Fills the main reward image and wires its info icon to showInfo(id, true); a failed icon
     * load only prints a stack trace.
     */
    private void setupRewardImage(String id)
    {
        final String buildingId = id;
        ImageView img = (ImageView) dialog.findViewById(R.id.rewardImage);
        ImageView infoIcon = (ImageView) dialog.findViewById(R.id.rewardInfoImage);

        infoIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                BuildingInfoWindow.showInfo(buildingId, true);
            }
        });

        try
        {
            Bitmap iconBtm = CommonUtils.decodeBitmap(ResourceHelper.openBuildingIcon(buildingId));
            if(iconBtm != null)
                img.setImageBitmap(iconBtm);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * showing is set before the post, so repeat calls while the dialog is pending or open are
     * ignored; the constructor itself runs in the posted Runnable.
     */
    public static void show(final long timeLeft, final HashMap<String, Object> eventData)
    {
        if(!showing)
        {
            showing = true;
            c.h().f().post(new Runnable()
            {
                public void run()
                {
                    new ManyBuildingsDialog(timeLeft, eventData);
                }
            });
        }
    }

    /**
     * After the first call this runs on the executor thread, so both branches hand their UI work
     * to runOnUiThread, and the Runnable reads timeLeft when it runs.
     */
    private void updateTimer()
    {
        timeLeft -= 1;
        // Clamps at zero so later ticks never go negative: 1 becomes 0 and stays 0.
        timeLeft = Math.max(timeLeft, 0);

        if(timeLeft == 0)
        {
            c.h().b().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // Stops further ticks before dismissing, so the dismiss listener then
                        // finds timer already null.
                        timer.shutdownNow();
                        timer = null;

                        dialog.dismiss();
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }
        else
        {
            c.h().b().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    clockText.setText(IslandUtils.formatDuration((int) timeLeft));
                }
            });
        }
    }

    /**
     * Groups by String.valueOf(group_id): ids 1, 2, 1 for A, B, C give {"1": [A, C], "2": [B]}.
     * Buildings with no group_id all share the key "null".
     */
    private void groupBuildings(ArrayList<HashMap<String, Object>> buildings)
    {
        groups = new HashMap<>();
        for(HashMap<String, Object> building : buildings)
        {
            String groupName = String.valueOf(building.get("group_id"));

            if(groups.containsKey(groupName))
                ((ArrayList<HashMap<String, Object>>) groups.get(groupName)).add(building);
            else
            {
                ArrayList<HashMap<String, Object>> groupList = new ArrayList<>();
                groupList.add(building);
                groups.put(groupName, groupList);
            }
        }

        Log.e("", "filledGroups:" + groups);
    }

    /**
     * Returns 0 when there is no "discount" key; a present value must be stored as an Integer for
     * the cast to succeed.
     */
    private int getDiscount(String id)
    {
        int result = 0;

        HashMap<String, Object> buildingData = ServiceLocator.getKeyValueStore().getInfo(id);

        if(buildingData.containsKey("discount"))
            result = (Integer) buildingData.get("discount");

        return result;
    }

    /**
     * Applies the server "economyBonus" percentage as a discount: rate 20 gives bonus 0.8, so
     * money1 of 150 shows "120". money1 is used only if it is an Integer above zero, otherwise
     * money2; with neither, the text is empty.
     */
    private String getPriceText(String id)
    {
        String result = "";

        HashMap<String, Object> buildingData = ServiceLocator.getKeyValueStore().getInfo(id);

        long rate = ServiceLocator.getServerStore().getLong("economyBonus", null);
        float bonus =  1 - (rate / 100f);

        Object va;
        va = buildingData.get("money1");
        if(va != null && (Integer) va > 0)
            result += String.valueOf(Math.round(CommonUtils.toLong(va) * bonus));
        else
        {
            va = buildingData.get("money2");
            if(va != null)
                result += String.valueOf(Math.round(CommonUtils.toLong(va) * bonus));
        }

        return result;
    }

    /**
     * Returns 1 when money1 is present and non-zero, else 2, matching dollarsSmall.png and
     * piastrSmall.png in createBuildingCell.
     */
    private int getPriceType(String id)
    {
        int result = 0;

        HashMap<String, Object> buildingData = ServiceLocator.getKeyValueStore().getInfo(id);

        Object va = buildingData.get("money1");
        if((va != null) && (0 != (Integer) va))
            result = 1;
        else
            result = 2;

        return result;
    }

    /**
     * Tries a per-discount image first (30 gives sale/sale_30.png), then falls back to
     * sale/sale.png if that throws or returns null; the result may still be null.
     */
    private Bitmap getSaleBitmap(int discount)
    {
        Bitmap result = null;

        String imageName = String.format("sale/sale_%d.png", discount);

        try
        {
            result = ServiceLocator.getAssetLoader().loadBitmap(imageName);
        }
        catch(Exception e)
        {
        }

        if(result == null)
        {
            imageName = "sale/sale.png";
            try
            {
                result = ServiceLocator.getAssetLoader().loadBitmap(imageName);
            }
            catch(Exception e)
            {
            }
        }

        return(result);
    }


    /**
     * Plays the click sound before dismissing. The listener is removed here and again in the
     * dismiss listener, so every close path unregisters it.
     */
    private void close()
    {
        SoundManager.playEffect(R.raw.mouse_click);
        EventBus.getInstance().removeListener(hideShopListener);
        dialog.dismiss();
    }
}
