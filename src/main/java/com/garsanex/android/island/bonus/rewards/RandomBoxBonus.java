/*
 * Opens a box resource through a preview dialog and, on confirm, draws counted rewards from a drop
 * table and removes one box. With params of type "random_desc", the preview text is picked at
 * random from the localization keys in params' "random_strings". The rewards are then spawned at
 * the admin building, which the map focuses on first, and the warehouse dialog closes. Otherwise
 * the plain path shows the rewards in a result dialog and reloads the inventory, resource and
 * warehouse lists. Only the random path counts the drop and logs "money2" rewards.
 */
package com.garsanex.android.island.bonus.rewards;

import com.garsanex.android.common.EventLogger;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.IslandScene;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.bonus2.BonusTable;
import com.garsanex.android.island.bonus2.RewardItem;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.building2.IslandMap;
import com.garsanex.android.island.dialogs.ChestRewardDialog;
import com.garsanex.android.island.dialogs.ChestRewardDialog2;
import com.garsanex.android.island.dialogs.WarehouseDialog;
import com.garsanex.android.island.bonus.BonusItem;
import com.garsanex.android.island.inventory.list.InventoryListBuilder;
import com.garsanex.android.island.inventory.list.ResourceListBuilder;
import com.garsanex.android.island.services.ServiceLocator;

import org.cocos2d.h.c;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class RandomBoxBonus  extends BonusItem {

    private String counterName = "default_counter_for_bonus_apply";
    private String dropTableId;
    private HashMap<String, Object> params = null;

    /**
     * Resource manager captured in the constructor and used on confirm to remove one box.
     */
    final ResourceManager state;
    private long timestamp;


    public RandomBoxBonus() {
        state = ServiceLocator.getUserProfile().getResourceManager();
    }

    @Override
    public void apply() {
        // Non-null params go to showRandomChest, which falls back to showResourceChest for any
        // type other than "random_desc".
        if(params!= null)
        {
            showRandomChest();
        }
        else {
            showResourceChest();
        }
    }

    private void showRandomChest() {
        if(params!= null)
        {

            final String type = String.valueOf(params.get("type"));
            if(type.equals("random_desc")) {
                // params must hold a non-empty list under "random_strings". A missing list throws
                // NullPointerException on size(), and an empty one makes nextInt throw
                // IllegalArgumentException.
                final ArrayList randomStrings = (ArrayList)params.get("random_strings");
                Random rand = new Random();
                // Picks an index uniformly from 0 to size - 1; with three strings, the result is
                // 0, 1 or 2.
                int randomIndexTitle = rand.nextInt(randomStrings.size());

                final String title = IslandGameController.getLocalizedString("resource_" + getKey() + "_title");
                // The chosen entry is a localization key, so the message is its localized text
                // rather than the entry itself.
                final String msg = IslandGameController.getLocalizedString((String)randomStrings.get(randomIndexTitle));
                final String picture = "icons/" + ServiceLocator.getUserProfile().getResourceManager().getLargeIconPath(getKey());
                final String buttonOpenText = IslandGameController.getLocalizedStringById(R.string.open_text);
                final ArrayList awards = ServiceLocator.getUserProfile().getResourceManager().getPossibleAwards(getKey());

                // Texts and awards are looked up on the calling thread. The callback and dialog
                // are then created inside a Runnable handed to runOnUiThread.
                c.a.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        {
                            ChestRewardDialog2.RewardCallback callback = new ChestRewardDialog2.RewardCallback() {
                                // Keeps a confirmation that has already completed from drawing
                                // rewards or removing a box again.
                                boolean rewarded = false;

                                @Override
                                public void onDismiss4() {

                                }

                                @Override
                                public void onConfirm() {
                                    if (rewarded)
                                        return;
                                    // Without an admin building there is nowhere to spawn rewards,
                                    // so nothing is drawn and the chest is kept.
                                    if (findAdminBuilding() == null)
                                        return;
                                    // rewarded is set only after the admin check, so a
                                    // confirmation that stopped there leaves the callback able to
                                    // run fully on a later call.
                                    rewarded = true;
                                    AchievementManager counterM = AchievementManager.getInstance();
                                    // This path counts the drop under "<key>_drop" through
                                    // AchievementManager, not CounterManager.
                                    counterM.increaseCounter(1L, getKey() + "_drop");

                                    BonusTable tab = BonusTable.loadByName(dropTableId);
                                    ArrayList<RewardItem> rewards = ServiceLocator.getServerStore().dropCountedRewards(tab, counterName);

                                    // Only "money2" rewards are logged, with the amount negated;
                                    // an amount of 10 is logged as cost -10.
                                    for ( RewardItem item : rewards ) {
                                        if (item.getType().equals("money2")) {
                                            EventLogger.getInstance().logEvent("egr", "type", "action", "itemId", "boxInBox", "cost", -item.getAmount());
                                        }
                                    }

                                    // Rewards are placed on the map instead of being shown in a
                                    // result dialog; the admin building is looked up again inside.
                                    giveItemsToAdmin(rewards);


                                    SoundManager.playEffect(R.raw.zamok);
                                    state.addResource( getKey(), -1L );
                                    // Closes the warehouse dialog instead of reloading the lists
                                    // as the plain path does.
                                    WarehouseDialog.close();
                                }
                            };

                            ChestRewardDialog2.show(title, msg, picture, awards, callback, buttonOpenText);

                        }
                    }
                });

            }
            else {

                showResourceChest();
            }
        }
    }

    /**
     * Focuses the map layer on the admin building and then spawns the rewards at that building's
     * position.
     */
    private void giveItemsToAdmin(ArrayList<RewardItem> rewards){

        Building adminOfRewardchest = findAdminBuilding();
        if(adminOfRewardchest != null) {
            IslandScene.getInstance().getMapLayer().focusOn(adminOfRewardchest);

            // Spawns only when a building was found.
            ServiceLocator.getMapController().spawnItems(rewards, adminOfRewardchest.getPosition());
        }
    }

    private Building findAdminBuilding() {
        IslandMap controller = ServiceLocator.getGameController().getPlayerStats();
        // Looks up the object named "admin". When getTick returns 1, the result is replaced by the
        // object named "admin2", even if "admin" was found. A non-null match of another type
        // throws ClassCastException on the cast.
        Building admin = (Building)controller.getObjects().findByName("admin");
        if(ServiceLocator.getGameController().getTick() == 1)
            admin = (Building)controller.getObjects().findByName("admin2");
        return admin;
    }

    /**
     * Plain path. Texts use "resource_<key>_title" and "resource_<key>_desc", and the preview
     * lists the key's possible awards.
     */
    private void showResourceChest() {
        final String buttonOpenText = IslandGameController.getLocalizedStringById(R.string.open_text);
        final String title = IslandGameController.getLocalizedString("resource_" + getKey() + "_title");
        final String msg = IslandGameController.getLocalizedString("resource_" + getKey() + "_desc");
        final String picture = "icons/" + ServiceLocator.getUserProfile().getResourceManager().getLargeIconPath(getKey());
        final ArrayList awards = ServiceLocator.getUserProfile().getResourceManager().getPossibleAwards(getKey());

        {
            ChestRewardDialog2.RewardCallback callback = new ChestRewardDialog2.RewardCallback() {
                // Keeps repeated confirmations from drawing rewards or removing a box more than
                // once.
                boolean rewarded = false;

                @Override
                public void onDismiss4() {

                }

                @Override
                public void onConfirm() {
                    if (rewarded)
                        return;
                    rewarded = true;

                    // Unlike the random path, no drop counter is increased and no "money2" rewards
                    // are logged before drawing.
                    BonusTable tab = BonusTable.loadByName(dropTableId);
                    ArrayList<RewardItem> rewards = ServiceLocator.getServerStore().dropCountedRewards(tab, counterName);

                    ArrayList<HashMap<String, Object>> rewardChest = new ArrayList<HashMap<String, Object>>();
                    for ( RewardItem item : rewards ) {
                        String itemName = item.getDropName();
                        int itemAmount = item.getAmount();
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("name", itemName);
                        map.put("count", itemAmount);

                        rewardChest.add(map);
                    }

                    final String reward_title = IslandGameController.getLocalizedString("resource_" + getKey() + "_opened_title");
                    final String reward_message = IslandGameController.getLocalizedString("resource_" + getKey() + "_opened_desc");
                    SoundManager.playEffect(R.raw.zamok);
                    // Shows the drawn rewards with the "_opened_" texts and the preview picture.
                    ChestRewardDialog.show(rewards, reward_title, reward_message, picture, null, IslandGameController.getLocalizedStringById(R.string.buttonOkText));


                    // One box is removed only after the result is shown. The inventory, resource
                    // and warehouse lists are then reloaded so they reflect the new count.
                    state.addResource( getKey(), -1L );
                    InventoryListBuilder.reloadInstance();
                    ResourceListBuilder.reloadInstance();
                    WarehouseDialog.refreshAdapter();
                }
            };

            ChestRewardDialog2.show(title, msg, picture, awards, callback, buttonOpenText);

        }
    }

    public void setCounterName(String name) {
        counterName = name;
    }

    /**
     * Both paths read this table name only when the player confirms.
     */
    public void setDropTableId(String tableName) {
        dropTableId = tableName;
    }

    public void setParams(HashMap<String, Object> params) {
        this.params = params;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
