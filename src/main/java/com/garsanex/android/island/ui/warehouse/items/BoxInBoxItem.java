/*
 * Inventory entry for a box whose opening grants a set of items. Activation shows an info window
 * with the box's possible awards, and its open button applies the configured bonus with the stored
 * counter. With custom data of type "random_desc", the window text is one string id picked at
 * random from the listed ones, the window is shown on the UI thread, and on opening the drop
 * appears on the map at the default drop building, one box is removed and the warehouse window
 * closes. Without such data it follows the standard path: award window, removal of one box and
 * refresh of the lists.
 */
package com.garsanex.android.island.ui.warehouse.items;

import com.garsanex.android.common.LogManager;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.MainScene;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.bonuses.Bonus;
import com.garsanex.android.island.bonuses.BonusDropItem;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.BonusChestAwardWindow;
import com.garsanex.android.island.ui.BonusChestInfoWindow;
import com.garsanex.android.island.ui.WarehouseWindow;
import com.garsanex.android.island.ui.warehouse.InventoryItem;
import com.garsanex.android.island.ui.warehouse.providers.InventProvider;
import com.garsanex.android.island.ui.warehouse.providers.ResourceProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.cocos2d.nodes.CCDirector;

public class BoxInBoxItem extends InventoryItem
{
    /**
     * Taken from the profile when the item is created, and used to remove the opened box.
     */
    final ResourceManager mManager = ServiceLocator.getProfileState().getResourceManager();
    private static final String CUSTOME_DATA_TYPE_RANDOM_DESC = "random_desc";

    private String mBonus;
    /**
     * Counter passed with the bonus to applyBonus unless setCounter supplies another.
     */
    private String mCounter = "default_counter_for_bonus_apply";
    private long _count;
    /**
     * Null keeps activate on the standard path, and the expected format is given above
     * openCustomeData.
     */
    private HashMap<String, Object> mCustomeData = null;

    public BoxInBoxItem()
    {
    }

    public void activate()
    {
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
    * {"type": "random_desc", "random_strings" : ["which_to_whichs1", "which_to_whichs2"]}
    *
    * */
    private void openCustomeData()
    {
        // Returns at once if called when no custom data is set.
        if (mCustomeData == null) return;

        // A missing "type" becomes the string "null" and falls through to the standard window.
        if (String.valueOf(mCustomeData.get("type")).equals(CUSTOME_DATA_TYPE_RANDOM_DESC))
        {
            ArrayList<String> descsId = (ArrayList<String>) mCustomeData.get("random_strings");
            Random rand = new Random();
            // nextInt(size) returns 0 to size-1, so two ids give index 0 or 1, and an empty list
            // makes nextInt throw IllegalArgumentException.
            final int index = rand.nextInt(descsId.size());

            // Every value the window needs is computed here on the calling thread and kept final
            // so the Runnable can read it.
            final String title = Game.getStringById("resource_" + getResId() + "_title");
            final String desc = Game.getStringById(descsId.get(index));
            final String path = "icons/" + ServiceLocator.getProfileState().getResourceManager().resourceIconLarge(getResId());
            final String buttonOkText = Game.getStringById(R.string.open_text);
            final ArrayList<String> awards = ServiceLocator.getProfileState().getResourceManager()
                    .getResourcesPossibleAward(getResId());
            // Окно показывается в UI-потоке
            CCDirector.theApp.runOnUiThread(new Runnable(){
                @Override
                public void run(){
                    // Built inside run, so the listener and its lock belong to this one shown
                    // window.
                    BonusChestInfoWindow.onClickListener onClickListener = new BonusChestInfoWindow.onClickListener()
                    {
                        // First onClick sets it, so a repeated tap on this window returns before a
                        // second bonus is applied or a second box removed.
                        boolean locked;

                        //Происходит открытие коробки с добычей
                        public void onClick()
                        {
                            if (locked) return;
                            locked = true;

                            //Для достижения и логов
                            AchievementsLogic.sharedLogic().addValue(1, getResId() + "_drop");

                            // The achievement counter has already been raised under "<resource
                            // id>_drop" when the bonus is built.
                            Bonus bonus = Bonus.makeBonus(mBonus);
                            ArrayList<BonusDropItem> drop = ServiceLocator.getBonuses().applyBonus(bonus, mCounter);

                            for (BonusDropItem item : drop) {
                                if (item.getType().equals("money2")) //Для расчета предметной экономики
                                {
                                    LogManager.instance().logEvent("egr", "type", "action", "itemId", "boxInBox", "cost", -item.getAmount());
                                }
                            }

                            // The drop is shown on the map instead of in an award window.
                            createDrop(drop);

                            //Удаляем ресурс
                            SoundSystem.playSound(R.raw.zamok);
                            // One box is removed after the drop is placed, whether or not a drop
                            // building was found.
                            mManager.addResource(getResId(), -1);
                            // The warehouse window is closed rather than refreshed, so the map
                            // under it is shown.
                            WarehouseWindow.close();
                        }

                        public void onDismiss()
                        {
                        }
                    };

                    BonusChestInfoWindow.show(title, desc, path, awards, onClickListener, buttonOkText);
                }
            });


        } else
        {
            openStandartData();
        }
    }

    private void createDrop(ArrayList<BonusDropItem> drop)
    {
        // With no default drop building, nothing is scrolled or shown, though the bonus has
        // already been applied at that point.
        Building defaultDrop = ServiceLocator.getGameService().getCurrentMap().getDefaultDropBuilding();
        if (defaultDrop != null) {
            // The map scrolls to the building first, then the bonuses appear at its status
            // position.
            MainScene.instance().getMapLayer().scrollTo(defaultDrop);
            ServiceLocator.getMap().showBonuses(drop, defaultDrop.statusPosition());
        }
    }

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
                // One-shot lock: only the first tap on this window opens the box.
                if (locked)
                    return;
                locked = true;

                // Unlike the custom path, the standard path raises no achievement counter and logs
                // no economy event for "money2".
                Bonus bonus = Bonus.makeBonus(mBonus);
                ArrayList<BonusDropItem> drop = ServiceLocator.getBonuses().applyBonus(bonus, mCounter);

                ArrayList<HashMap<String, Object>> logDrop = new ArrayList<HashMap<String, Object>>();
                for (BonusDropItem item : drop) {
                    String name = item.getDropName();
                    int amount = item.getAmount();

                    HashMap<String, Object> d = new HashMap<String, Object>();
                    d.put("name", name);
                    d.put("count", amount);
                    logDrop.add(d);
                }

                //Показать окно с добычей
                String title = Game.getStringById("resource_" + getResId() + "_opened_title");
                // Opened texts use the "_opened_title" and "_opened_desc" keys of the box's
                // resource id.
                String desc = Game.getStringById("resource_" + getResId() + "_opened_desc");
                SoundSystem.playSound(R.raw.zamok);

                BonusChestAwardWindow.show(drop, title, desc, chestIconPath, null, Game.getStringById(R.string.buttonOkText));

                //Удаляем ресурс
                mManager.addResource(getResId(), -1);
                // Lists and the warehouse window are refreshed after removal so the box count
                // drops at once.
                InventProvider.refreshItems();
                ResourceProvider.refreshItems();
                WarehouseWindow.refresh();
            }

            public void onDismiss()
            {
            }
        }, buttonOkText);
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
