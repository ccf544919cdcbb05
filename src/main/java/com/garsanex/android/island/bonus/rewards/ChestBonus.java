/*
 * Opens a chest resource held by the player. apply shows a preview dialog listing the chest's
 * possible awards. Confirming draws counted rewards from a drop table, shows them in a result
 * dialog, plays a sound, removes one chest and reloads the inventory, resource and warehouse
 * lists. When params are set with a "type" of "boss", the texts, picture and award list come from
 * the boss config, and the pacifist variants are used when the chest's resource description has a
 * "pacifist" entry. Any other params fall back to the plain chest.
 */
package com.garsanex.android.island.bonus.rewards;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.CounterManager;
import com.garsanex.android.common.EventLogger;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.bonus2.BonusTable;
import com.garsanex.android.island.bonus2.RewardItem;
import com.garsanex.android.island.dialogs.ChestRewardDialog;
import com.garsanex.android.island.dialogs.ChestRewardDialog2;
import com.garsanex.android.island.dialogs.WarehouseDialog;
import com.garsanex.android.island.bonus.BonusItem;
import com.garsanex.android.island.inventory.list.InventoryListBuilder;
import com.garsanex.android.island.inventory.list.ResourceListBuilder;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

public class ChestBonus extends BonusItem {

    /**
     * Counter name passed to dropCountedRewards; it keeps this default unless setCounterName is
     * called.
     */
    private String counterName = "default_counter_for_bonus_apply";
    /**
     * Name of the BonusTable to load. It is read only when the player confirms, so it only has to
     * be set before then.
     */
    private String dropTableId;
    /**
     * Null routes apply to the plain resource chest; any non-null map goes through showBossChest.
     */
    private HashMap<String, Object> params = null;

    /**
     * Resource manager fetched once in the constructor and used on confirm to remove the opened
     * chest; the dialog setup looks it up again each time.
     */
    final ResourceManager state;
    private long timestamp;


    public ChestBonus() {
        state = ServiceLocator.getUserProfile().getResourceManager();
    }

    @Override
    public void apply() {
        final String res_name = getKey();

        // The choice of path depends only on whether params were set, not on their contents;
        // showBossChest checks the type itself.
        if(params!= null)
        {
            showBossChest();
        }
        else {
            showResourceChest();
        }
    }

    /**
     * Text keys are built from the chest key, so a key k reads "resource_k_title" and
     * "resource_k_desc". The picture is the key's large icon path prefixed with "icons/".
     */
    private void showResourceChest() {
        final String buttonOpenText = IslandGameController.getLocalizedStringById(R.string.open_text);
        final String title = IslandGameController.getLocalizedString("resource_" + getKey() + "_title");
        final String msg = IslandGameController.getLocalizedString("resource_" + getKey() + "_desc");
        final String picture = "icons/" + ServiceLocator.getUserProfile().getResourceManager().getLargeIconPath(getKey());
        // These awards are only listed in the preview. The rewards actually granted are drawn
        // separately from the drop table on confirm.
        final ArrayList awards = ServiceLocator.getUserProfile().getResourceManager().getPossibleAwards(getKey());

        {
            ChestRewardDialog2.RewardCallback callback = new ChestRewardDialog2.RewardCallback() {
                // Guards onConfirm so that a second confirmation from the same dialog cannot draw
                // rewards again or remove a second chest.
                boolean rewarded = false;

                // Dismissing without confirming runs no code, so no chest is removed and nothing
                // is drawn.
                @Override
                public void onDismiss4() {

                }

                @Override
                public void onConfirm() {
                    if (rewarded)
                        return;
                    rewarded = true;
                    CounterManager cManager = CounterManager.getInstance();
                    // Counts the drop under "<key>_drop" before any rewards are drawn.
                    cManager.add(1L, getKey() + "_drop");

                    BonusTable tab = BonusTable.loadByName(dropTableId);
                    ArrayList<RewardItem> rewards = ServiceLocator.getServerStore().dropCountedRewards(tab, counterName);

                    ArrayList<HashMap<String, Object>> rewardChest = new ArrayList<HashMap<String, Object>>();
                    // Each reward becomes a name/count map. A reward whose type is "money2" is
                    // also logged with its amount negated, so an amount of 5 is logged as cost -5.
                    for ( RewardItem item : rewards ) {
                        String itemName = item.getDropName();
                        int itemAmount = item.getAmount();
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("name", itemName);
                        map.put("count", itemAmount);

                        if (item.getType().equals("money2")) {
                            EventLogger.getInstance().logEvent("egr", "type", "action", "itemId", "bonusChest", "cost", -itemAmount);
                        }

                        rewardChest.add(map);
                    }

                    final String reward_title = IslandGameController.getLocalizedString("resource_" + getKey() + "_opened_title");
                    final String reward_message = IslandGameController.getLocalizedString("resource_" + getKey() + "_opened_desc");
                    SoundManager.playEffect(R.raw.zamok);
                    // The result dialog receives the drawn RewardItem list directly, with the
                    // "_opened_" texts and the same picture as the preview.
                    ChestRewardDialog.show(rewards, reward_title, reward_message, picture, null, IslandGameController.getLocalizedStringById(R.string.buttonOkText));


                    // The chest is removed only after the rewards are shown, by adding -1 to its
                    // resource count. The three reloads that follow update the lists that display
                    // that count.
                    state.addResource( getKey(), -1L );
                    InventoryListBuilder.reloadInstance();
                    ResourceListBuilder.reloadInstance();
                    WarehouseDialog.refreshAdapter();
                }
            };

            ChestRewardDialog2.show(title, msg, picture, awards, callback, buttonOpenText);

        }
    }

    /**
     * Any type other than "boss" falls back to showResourceChest. That includes an absent type,
     * which String.valueOf turns into "null".
     */
    private void showBossChest() {
        if(params!= null )
        {
            // Pacifist is derived only from whether the chest's resource description contains a
            // "pacifist" key, not from that key's value.
            boolean pacifist = CommonUtils.toBoolean(ServiceLocator.getUserProfile().getResourceManager().getResourceDesc(getKey()).containsKey("pacifist"));
            String type =  String.valueOf(params.get("type"));
            // Key of the award list in the boss config; the pacifist branch switches it to
            // "pacifist_list".
            String possibleAwardsKey = "possible_award";
            if(type.equals("boss"))
            {
                final String bossId = String.valueOf(params.get("boss_id"));

                final String buttonOpenText = IslandGameController.getLocalizedStringById(R.string.open_text);
                HashMap bossMap = GameConfig.getInstance().getBosses();
                // Boss config entry for params' boss_id. An unknown id gives null here, and
                // reading the award list from it then throws NullPointerException.
                HashMap mapBoss = (HashMap) bossMap.get(bossId);
                final String title;
                String msg;
                String picture;
                if(pacifist)
                {
                    // Pacifist chests use pacifist title and description keys and take their
                    // picture from the chest's own large icon, not from the boss config.
                    title = IslandGameController.getLocalizedString("resource_bonus_chest_boss_" + bossId + "_pacifist");
                    msg = IslandGameController.getLocalizedString("boss_" + bossId + "_pacifist_chest_desc");
                    possibleAwardsKey = "pacifist_list";

                    picture = "icons/" + ServiceLocator.getUserProfile().getResourceManager().getLargeIconPath(getKey());
                    if(picture.equals("icons/resources/boss_chest_pacifist_large.png"))
                        picture = "icons/resources/boss_chest_pacifist_large.png";

                }
                else
                {
                    // Regular boss chests use the boss's warehouse texts and take their picture
                    // from the boss entry's "picture_award" value.
                    title = IslandGameController.getLocalizedString("boss_" + bossId + "_chest_warehouse_title");
                    msg = IslandGameController.getLocalizedString("boss_" + bossId + "_chest_warehouse_desc");
                    picture = String.valueOf(mapBoss.get("picture_award"));

                }

                // Copied into a final local because the anonymous callback can only capture
                // effectively final variables, and picture is assigned in two branches.
                final String picture_final = picture;
                final ArrayList awards = (ArrayList) mapBoss.get(possibleAwardsKey);

                ChestRewardDialog2.RewardCallback callback = new ChestRewardDialog2.RewardCallback() {
                    // Same single-use guard as the plain chest: repeated confirmations neither
                    // redraw nor remove another chest.
                    boolean rewarded = false;
                    @Override
                    public void onConfirm() {
                        if (rewarded)
                            return;
                        rewarded = true;
                        CounterManager cManager = CounterManager.getInstance();
                        cManager.add(1L, getKey() + "_drop");

                        BonusTable tab = BonusTable.loadByName(dropTableId);
                        ArrayList<RewardItem> rewards = ServiceLocator.getServerStore().dropCountedRewards(tab, counterName);

                        ArrayList<HashMap<String, Object>> rewardChest = new ArrayList<HashMap<String, Object>>();
                        // Each reward becomes a name/count map. A reward whose drop name is
                        // "money2" is logged with its amount negated, for example 20 as cost -20.
                        for ( RewardItem item : rewards ) {
                            String itemName = item.getDropName();
                            int itemAmount = item.getAmount();
                            HashMap<String, Object> map = new HashMap<String, Object>();
                            map.put("name", itemName);
                            map.put("count", itemAmount);

                            if (itemName.equals("money2")) {
                                EventLogger.getInstance().logEvent("egr", "type", "action", "itemId", "bonusChest", "cost", -itemAmount);
                            }

                            rewardChest.add(map);
                        }

                        // Logs the whole list of name/count maps as one boss chest drop event.
                        EventLogger.getInstance().logEvent("event_boss_chest_drop", "drop", rewardChest);

                        // The opened texts use the "boss_<id>_chest_warehouse_open_" keys for both
                        // the pacifist and the regular variant.
                        final String reward_title = IslandGameController.getLocalizedString("boss_" + String.valueOf(bossId) + "_chest_warehouse_open_title");
                        final String reward_message = IslandGameController.getLocalizedString("boss_" + String.valueOf(bossId) + "_chest_warehouse_open_desc");

                        SoundManager.playEffect(R.raw.zamok);
                        ChestRewardDialog.show(rewards, reward_title, reward_message, picture_final, null, IslandGameController.getLocalizedStringById(R.string.buttonOkText));


                        // As on the plain path, one chest is subtracted only after the result
                        // dialog is shown, and then the three lists are reloaded.
                        state.addResource( getKey(), -1L );
                        InventoryListBuilder.reloadInstance();
                        ResourceListBuilder.reloadInstance();
                        WarehouseDialog.refreshAdapter();
                    }

                    @Override
                    public void onDismiss4() {


                    }
                };

                // The preview receives picture, which holds the same value that picture_final
                // gives the result dialog.
                ChestRewardDialog2.show(title, msg, picture, awards, callback, buttonOpenText);
            }
            else
            {
                showResourceChest();
            }
        }
    }

    /**
     * Replaces the default counter name used when rewards are drawn on confirm.
     */
    public void setCounterName(String name) {
        counterName = name;
    }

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
