/*
 * Inventory entry for a bonus chest: activation shows an info window with the chest's possible
 * awards, and its open button applies the configured bonus, logs the drop, shows the award window,
 * takes one chest from the resources and refreshes the lists and warehouse window. When custom
 * data of type "boss" is set, title, text, picture and award list come from that boss's static
 * description, with a pacifist variant when the chest's resource entry has a "pacifist" key.
 * Otherwise, or for any other type, texts and awards come from the chest's own resource entries.
 * setBonus must be called before opening, since the open button builds its bonus from that id.
 */
package com.garsanex.android.island.ui.warehouse.items;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.GameCounters;
import com.garsanex.android.common.LogManager;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.bonuses.Bonus;
import com.garsanex.android.island.bonuses.BonusDropItem;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.BonusChestAwardWindow;
import com.garsanex.android.island.ui.BonusChestInfoWindow;
import com.garsanex.android.island.ui.WarehouseWindow;
import com.garsanex.android.island.ui.warehouse.InventoryItem;
import com.garsanex.android.island.ui.warehouse.providers.InventProvider;
import com.garsanex.android.island.ui.warehouse.providers.ResourceProvider;

import java.util.ArrayList;
import java.util.HashMap;

public class BonusChestItem extends InventoryItem
{
    /**
     * Taken from the profile when the item is created, and used to remove the opened chest from
     * the resources.
     */
    final ResourceManager mManager = ServiceLocator.getProfileState().getResourceManager();
    private static final String CUSTOME_DATA_TYPE_BOSS = "boss";

    private String mBonus;
    /**
     * Counter passed with the bonus to applyBonus when setCounter is never called.
     */
    private String mCounter = "default_counter_for_bonus_apply";
    private long _count;
    /**
     * Null keeps activate on the standard path, and any map set here sends it to openCustomeData
     * first.
     */
    private HashMap<String, Object> mCustomeData = null;

    public BonusChestItem(){
    }

    public void activate()
    {
        String chestName = getResId();

        if (mCustomeData != null)
        {
            openCustomeData();
        }
        else
        {
            openStandartData();
        }
    }

    /*
    * Формат дополнительных данных:
    * {"type": "boss", "boss_id": bossId}
    *
    * */
    private void openCustomeData() {
        // Returns at once if called when no custom data is set.
        if (mCustomeData == null) return;

        ResourceManager rm = ServiceLocator.getProfileState().getResourceManager();

        String chestName = getResId();
        // True whenever the chest's resource entry contains a "pacifist" key, whatever value that
        // key holds.
        boolean needPacifistChest = AndroidHelpers.getBooleanValue(rm.resourceDict(chestName).containsKey("pacifist"));

        // String.valueOf turns a missing "type" into "null", which does not match, so such data
        // falls through to the standard window.
        if (String.valueOf(mCustomeData.get("type")).equals(CUSTOME_DATA_TYPE_BOSS)){
            final String bossId = String.valueOf(mCustomeData.get("boss_id"));

            String buttonOkText = Game.getStringById(R.string.open_text);
            // The boss description supplies "picture_award" and the award lists under
            // "possible_award" and "pacifist_list".
            HashMap<String, Object> desc = (HashMap<String, Object>)StaticInfo.instance().getBosses().get(bossId);
            String title; String infoText; String path; String possibleAwardId;


            // Pacifist texts come from keys built from the boss id, so boss id "7" reads the title
            // from "resource_bonus_chest_boss_7_pacifist".
            if (needPacifistChest){
                title = Game.getStringById("resource_bonus_chest_boss_" + bossId + "_pacifist");
                infoText= Game.getStringById("boss_" + bossId + "_pacifist_chest_desc");
                path = "icons/" + ServiceLocator.getProfileState().getResourceManager().resourceIconLarge(getResId());
                //TODO: Убрать хардкод. Придумать что-то нормальное, нехардкодное
                if (path.equals("icons/resources/boss_chest_pacifist_large.png")){
                    path = "icons/resources/boss_chest_pacifist_large.png";
                }
                // Names which award list in the boss description the window shows, chosen to match
                // the variant picked above.
                possibleAwardId = "pacifist_list";
            } else {
                title = Game.getStringById("boss_" + bossId + "_chest_warehouse_title");
                infoText= Game.getStringById("boss_" + bossId + "_chest_warehouse_desc");
                path = String.valueOf(desc.get("picture_award"));
                possibleAwardId = "possible_award";
            }
            // Final copy so the anonymous listener below can use the picture after the branch has
            // set it.
            final String finalPath = path;
            BonusChestInfoWindow.show(title, infoText, finalPath, (ArrayList<HashMap<String, Object>>)desc.get(possibleAwardId), new BonusChestInfoWindow.onClickListener()
            {
                // Belongs to this listener only: the first onClick sets it, so a repeated tap on
                // the same window returns before a second bonus is applied or a second chest
                // removed.
                boolean locked;

                //Происходит открытие сундука с добычей
                public void onClick()
                {
                    if (locked)
                        return;
                    locked = true;

                    //Для достижения и логов
                    GameCounters.instance().addValue(1, getResId() + "_drop");

                    Bonus bonus = Bonus.makeBonus(mBonus);
                    // The returned drop feeds both the log entries and the award window below.
                    ArrayList<BonusDropItem> drop = ServiceLocator.getBonuses().applyBonus(bonus, mCounter);

                    ArrayList<HashMap<String, Object>> logDrop = new ArrayList<HashMap<String, Object>>();
                    for (BonusDropItem item : drop)
                    {
                        String name = item.getDropName();
                        int amount = item.getAmount();

                        HashMap<String, Object> d = new HashMap<String, Object>();
                        d.put("name", name);
                        d.put("count", amount);
                        // Drops named "money2" are also logged as an economy event with the
                        // negated amount as cost; this branch matches by drop name, while the
                        // standard branch matches by drop type.
                        if (name.equals("money2")) //Для расчета предметной экономики
                        {
                            LogManager.instance().logEvent("egr", "type", "action", "itemId", "bonusChest", "cost", -amount);
                        }
                        logDrop.add(d);
                    }
                    // The whole drop list is sent as one event after every item has been
                    // collected.
                    LogManager.instance().logEvent("event_boss_chest_drop", "drop", logDrop);

                    //Показать окно с добычей
                    String title = Game.getStringById("boss_" + bossId + "_chest_warehouse_open_title");
                    String desc = Game.getStringById("boss_" + bossId + "_chest_warehouse_open_desc");
                    SoundSystem.playSound(R.raw.zamok);

                    // The award window reuses the same picture as the info window.
                    BonusChestAwardWindow.show(drop, title, desc, finalPath, null, Game.getStringById(R.string.buttonOkText));

                    //Удаляем ресурс
                    mManager.addResource(getResId(), -1);
                    // The refreshes come after the chest is removed, so the lists and window show
                    // the count reduced by one.
                    InventProvider.refreshItems();
                    ResourceProvider.refreshItems();
                    WarehouseWindow.refresh();
                }

                public void onDismiss() {
                }
            }, buttonOkText);
        } else {
            openStandartData();
        }
    }

    /**
     * Generic chest window: texts come from "resource_<id>_title" and "resource_<id>_desc", and
     * the possible awards come from the resource manager.
     */
    private void openStandartData()
    {
        String buttonOkText = Game.getStringById(R.string.open_text);
        String title = Game.getStringById("resource_" + getResId() + "_title");
        String desc = Game.getStringById("resource_" + getResId() + "_desc");
        // The large icon name from the resource manager is placed under the "icons/" folder to
        // form the asset path.
        final String chestIconPath = "icons/" + ServiceLocator.getProfileState().getResourceManager().resourceIconLarge(getResId());

        BonusChestInfoWindow.show(title, desc, chestIconPath, ServiceLocator.getProfileState().getResourceManager()
                        .getResourcesPossibleAward(getResId()), new BonusChestInfoWindow.onClickListener()
        {
            boolean locked;

            //Происходит открытие сундука с добычей
            public void onClick()
            {
                // Same one-shot lock as the boss branch, so one window can open only one chest.
                if (locked)
                    return;
                locked = true;

                //Для достижения и логов
                GameCounters.instance().addValue(1, getResId() + "_drop");

                // The bonus id from setBonus and the current counter are read when the button is
                // pressed, not when the window is built.
                Bonus bonus = Bonus.makeBonus(mBonus);
                ArrayList<BonusDropItem> drop = ServiceLocator.getBonuses().applyBonus(bonus, mCounter);

                ArrayList<HashMap<String, Object>> logDrop = new ArrayList<HashMap<String, Object>>();
                for (BonusDropItem item : drop)
                {
                    String name = item.getDropName();
                    int amount = item.getAmount();

                    HashMap<String, Object> d = new HashMap<String, Object>();
                    d.put("name", name);
                    d.put("count", amount);
                    // Economy logging here is selected by the drop's type rather than its name.
                    if (item.getType().equals("money2")) //Для расчета предметной экономики
                    {
                        LogManager.instance().logEvent("egr", "type", "action", "itemId", "bonusChest", "cost", -amount);
                    }
                    logDrop.add(d);
                }

                //Показать окно с добычей
                String title = Game.getStringById("resource_" + getResId() + "_opened_title");
                // Opened texts use the "_opened_title" and "_opened_desc" keys of the chest's
                // resource id.
                String desc = Game.getStringById("resource_" + getResId() + "_opened_desc");
                SoundSystem.playSound(R.raw.zamok);

                BonusChestAwardWindow.show(drop, title, desc, chestIconPath, null, Game.getStringById(R.string.buttonOkText));

                //Удаляем ресурс
                mManager.addResource(getResId(), -1);
                // Both provider lists and the warehouse window are refreshed after removal so the
                // opened chest's count drops at once.
                InventProvider.refreshItems();
                ResourceProvider.refreshItems();
                WarehouseWindow.refresh();
            }

            public void onDismiss() {
            }
        }, buttonOkText);
    }

    private void openChest()
    {
        Bonus bonus = Bonus.makeBonus(mBonus);
        ServiceLocator.getBonuses().applyBonus(bonus, mCounter);
    }

    public void setCounter(String value)
    {
        mCounter = value;
    }

    public void setBonus(String value)
    {
        mBonus = value;
    }

    /**
     * Setting a non-null map makes activate take the custom-data path on the next activation.
     */
    public void setCustomeData(HashMap<String, Object> value)
    {
        mCustomeData = value;
    }

    public long getCount()
    {
        return _count;
    }

    public void setCount(long value)
    {
        _count = value;
    }
}
