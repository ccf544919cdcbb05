/*
 * Gathers the general inventory tab from the profile's resource manager: "inventory" resources of
 * one category, plus certificates, tickets, recipes and three kinds of chest. buildItems clears
 * the shared list and runs the eight builders in a fixed sequence, each appending its own items.
 * It then sorts the whole list by the static resource order. The constructor stores the category,
 * registers itself as the static instance and builds once, so refreshItems rebuilds the most
 * recently constructed provider and needs one to exist. allItems returns the live list, which each
 * rebuild empties and refills.
 */
package com.garsanex.android.island.ui.warehouse.providers;

import com.garsanex.android.island.Game;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.warehouse.InventoryItem;
import com.garsanex.android.island.ui.warehouse.InventoryProvider;
import com.garsanex.android.island.ui.warehouse.items.BattleChestItem;
import com.garsanex.android.island.ui.warehouse.items.BonusChestItem;
import com.garsanex.android.island.ui.warehouse.items.BoxInBoxItem;
import com.garsanex.android.island.ui.warehouse.items.CertItem;
import com.garsanex.android.island.ui.warehouse.items.ChestBonusItem;
import com.garsanex.android.island.ui.warehouse.items.InventItem;
import com.garsanex.android.island.ui.warehouse.items.RecipeItem;
import com.garsanex.android.island.ui.warehouse.items.TicketItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Set;

public class InventProvider implements InventoryProvider
{
    ArrayList<InventoryItem> _items;
    /**
     * This is the category id compared against resourceCategory. Only buildInventoryItems uses it,
     * so the other builders add matching items from every category.
     */
    private int _category;

    /**
     * Holds the last constructed provider; each new constructor call replaces it.
     */
    private static InventProvider instance;

    static public void refreshItems()
    {
        instance.buildItems();
    }

    public InventProvider(int category)
    {
        instance = this;
        _category = category;
        _items = new ArrayList<>();
        buildItems();
    }

    @Override
    public void buildItems()
    {
        // Clearing first keeps a rebuild from duplicating items, since every builder only appends.
        _items.clear();
        buildInventoryItems();
        buildCertItems();
        buildTicketItems();
        buildRecipeItems();
        buildChestBonusItems();
        buildBossChestItems();
        buildBonusChestItems();
        buildBoxInBoxItems();

        final ResourceManager rm = ServiceLocator.getProfileState().getResourceManager();

        Comparator<InventoryItem> comparatorInvent = new Comparator<InventoryItem>()
        {
            @Override
            public int compare(InventoryItem p1, InventoryItem p2)
            {
                String resId1 = p1.getResId();
                String resId2 = p2.getResId();
                // если оба итема - тикеты
                if (resId1.contains("ticket") && resId2.contains("ticket"))
                    return 0;
                // если первый итем - тикет, а второй - нет
                if (resId1.contains("ticket") && !resId2.contains("ticket"))
                    return 1;
                // если второй итем - тикет, а первый - нет
                if (resId2.contains("ticket") && !resId1.contains("ticket"))
                    return -1;
                // если первый итем - спиннер, а второй - нет
                if (resId1.contains("roll_energy") && !resId2.contains("roll_energy"))
                    return 1;
                // если второй итем - спиннер, а первый - нет
                if (!resId1.contains("roll_energy") && resId2.contains("roll_energy"))
                    return -1;
                // Если первуй итем - грамота, а вторей - нет
                if (rm.isCert(resId1) && (!rm.isCert(resId2)))
                    return 1;
                // Если первуй итем - НЕ грамота, а вторей грамота
                if ((!rm.isCert(resId1)) && rm.isCert(resId2))
                    return -1;
                // Если оба грамоты
                if (rm.isCert(resId1) && rm.isCert(resId2))
                {
                    // Если первый building_name_certificate, а второй - НЕ building_name_certificate
                    if (resId1.startsWith("build_") && (!resId2.startsWith("build_")))
                        return -1;
                    // Если первый НЕ building_name_certificate, а второй - building_name_certificate
                    if ((!resId1.startsWith("build_")) && resId2.startsWith("build_"))
                        return 1;
                }
                String type1 = rm.resourceType(resId1);
                String type2 = rm.resourceType(resId2);

                String subtype1 = rm.resourceSubType(resId1);
                String subtype2 = rm.resourceSubType(resId2);

                // если первый итем - спиннер, а второй - сундук
                if (subtype1.equals("roll") && subtype2.equals("chest_bonus"))
                    return -1;
                // если первый итем - сундук, а второй - спиннер
                if (subtype1.equals("chest_bonus") && subtype2.equals("roll"))
                    return 1;
                // если первый итем - фабрика или рецепт, а второй - сундук
                if ((subtype1.equals("enchant") || (subtype1.equals("recipe"))) && subtype2.equals("chest_bonus"))
                    return 1;
                // если первый итем - сундук, а второй - фабрика или рецепт
                if (subtype1.equals("chest_bonus") && ((subtype2.equals("enchant") || (subtype2.equals("recipe")))))
                    return -1;


                // если первый итем - спиннер, а второй - фабрика
                if (subtype1.equals("roll") && subtype2.equals("enchant"))
                    return -1;
                // если первый итем - фабрика, а второй - спиннер
                if (subtype1.equals("enchant") && subtype2.equals("roll"))
                    return 1;
                // если первый итем - фабрика или спиннер, а второй - рецепт
                if ((subtype1.equals("enchant") || subtype1.equals("roll")) && (subtype2.equals("recipe")))
                    return -1;
                // если первый итем - рецепт, а второй - фабрика или спиннер
                if (subtype1.equals("recipe") && (subtype2.equals("enchant") || (subtype2.equals("roll"))))
                    return 1;


                // парсим возможный индекс в названии ресурса
                String name1 = resId1.substring(0, resId1.length() - 2);
                String name2 = resId2.substring(0, resId2.length() - 2);
                int index1 = -1;

                try
                {
                    String sIndex1 = resId1.substring(resId1.length() - 1, resId1.length());
                    index1 = Integer.parseInt(sIndex1);
                }
                catch (Exception ignored) {}

                int index2 = -1;
                try
                {
                    String sIndex2 = resId2.substring(resId2.length() - 1, resId2.length());
                    index2 = Integer.parseInt(sIndex2);
                }
                catch (Exception ignored) {}

                // имена совпали
                if (name1.equals(name2))
                    return index1 - index2;

                // оба итема одного вида: фабрики, рецепты или сундуки
                if (((subtype1.equals("enchant")) && (subtype2.equals("enchant"))) ||
                        ((type1.equals("recipe")) && (type2.equals("recipe"))) ||
                        ((subtype1.equals("chest_bonus")) && (subtype2.equals("chest_bonus"))))
                {
                    return (rm.getWarehouseOrder(resId1) - rm.getWarehouseOrder(resId2));
                }
                else
                {
                    boolean event = false;
                    // один из итемов относится к roll_sell
                    if (resId1.contains("roll_sell") || resId2.contains("roll_sell"))
                        event = true;

                    if (index1 == -1 && index2 != -1 && !event)
                        return +1;

                    if (index1 != -1 && index2 == -1 && !event)
                        return -1;

                    if (index1 == -1 && index2 == -1 || event)
                    {
                        String e1 = rm.getResourceEvent(resId1);
                        String e2 = rm.getResourceEvent(resId2);

                        if (e1 == null && e2 != null)
                            return -1;

                        if (e1 != null && e2 == null)
                            return 1;

                        if (e1 != null && e2 != null)
                        {
                            if(e1.equals("roll_sell_fix") && !e2.equals("roll_sell_fix"))
                                return -1;
                            if(!e1.equals("roll_sell_fix") && e2.equals("roll_sell_fix"))
                                return 1;
                            if(e1.equals("roll_sell_fix") && e2.equals("roll_sell_fix"))
                                return index1 - index2;

                            // итемы события xmas идут раньше остальных
                            if (e1.equals("xmas") && !e2.equals("xmas"))
                                return -1;
                            if (!e1.equals("xmas") && e2.equals("xmas"))
                                return 1;
                        }
                    }
                    return 0;
                }
            }
        };

        // This is the same ordering as the other warehouse providers: position in
        // StaticInfo.resourcesOrder(). An id absent from that list gets index -1 and is placed
        // before all listed ids.
        Comparator<InventoryItem> comparatorSort = new Comparator<InventoryItem>()
        {
            @Override
            public int compare(InventoryItem p1, InventoryItem p2)
            {
                ArrayList<Object> resourceOrder = StaticInfo.resourcesOrder();
                if (resourceOrder.indexOf(p1.getResId()) < resourceOrder.indexOf(p2.getResId()))
                    return -1;
                if (resourceOrder.indexOf(p1.getResId()) > resourceOrder.indexOf(p2.getResId()))
                    return 1;
                return 0;
            }
        };

        // The sort is stable, so items with equal positions stay in builder order. For example,
        // two ids both missing from the order keep inventory items ahead of certificates,
        // certificates ahead of tickets, and so on.
        Collections.sort(_items, comparatorSort);
    }

    /**
     * Adds every checked resource of type "inventory" in this provider's category whose final
     * count is above zero.
     */
    protected void buildInventoryItems()
    {
        ResourceManager rm = ServiceLocator.getProfileState().getResourceManager();
        Set<String> resNamesSet = rm.getResNames();

        // Collects ids whose stored count is negative so they can be reset once the scan ends.
        ArrayList<String> degradedResources = new ArrayList<>();

        for(String resId : resNamesSet)
        {
            if (!rm.checkResource(resId))
                continue;

            int category = ServiceLocator.getProfileState().getResourceManager().resourceCategory(resId);
            String type = rm.resourceType(resId);

            if (_category != category)
                continue;
            if (!type.equals("inventory"))
                continue;

            InventItem item = new InventItem();
            item.setResId(resId);
            item.setName(ServiceLocator.getProfileState().getResourceManager().resourceNameId(resId));
            item.setIcon(ServiceLocator.getProfileState().getResourceManager().resourceIconLarge(resId));
            item.setCount(ServiceLocator.getProfileState().getResourceManager().resourceCount(resId));

            // A negative count is shown as 1 when the resource is infinite and otherwise as 0,
            // which the next check then drops; either way the id is queued for reset.
            if (item.getCount() < 0)
            {
                degradedResources.add(resId);

                if (ServiceLocator.getProfileState().getResourceManager().isInfinite(resId))
                    item.setCount(1);
                else
                    item.setCount(0);
            }

            if (item.getCount() == 0)
                continue;

            _items.add(item);
        }

        // The resets run only after the loop, so none of them executes while the name set is being
        // walked, and the listed items keep the counts chosen above.
        for (String resId : degradedResources)
            ServiceLocator.getProfileState().getResourceManager().resetResourceCount(resId);
    }

    /**
     * Adds one item per checked certificate whose count is above zero, with the count stored as
     * text.
     */
    protected void buildCertItems()
    {
        ResourceManager rm = ServiceLocator.getProfileState().getResourceManager();

        ArrayList<String> allCerts = rm.allCerts();
        for (String resId : allCerts)
        {
            if (!rm.checkResource(resId))
                continue;

            long certCount = rm.certCount(resId);
            if (certCount <= 0)
                continue;

            CertItem item = new CertItem();
            item.setIcon(rm.certIcon(resId));

            // The localisation key is built from the id, e.g. id "x" is looked up as "resource_x".
            String str = Game.getStringById("resource_" + resId);

            // When the looked-up text does not contain "resource_", the item is named by that key;
            // otherwise it falls back to the generic "certTitle".
            if (!str.contains("resource_"))
                item.setName("resource_" + resId);
            else
                item.setName("certTitle");

            item.setCertId(resId);
            item.setCount(String.valueOf(certCount));
            _items.add(item);
        }
    }

    /**
     * Adds one item per ticket whose info carries a non-empty "number". That number serves as both
     * the count text and the suffix of the id, e.g. number "7" gives id "ticket_7".
     */
    protected void buildTicketItems()
    {
        ResourceManager rm = ServiceLocator.getProfileState().getResourceManager();
        ArrayList<String> allTickets = rm.getTickets();

        for (String resId : allTickets)
        {
            HashMap<String, Object> ticketInfo = rm.getTicket(resId);
            String number = (String) ticketInfo.get("number");
            if (number == null || number.equals(""))
                continue;

            TicketItem item = new TicketItem();
            item.setName("ticketTitle");
            item.setResId("ticket_" + number);
            item.setIcon(rm.ticketIcon(resId));
            item.setCount(number);
            _items.add(item);
        }
    }

    /**
     * Adds each checked recipe with a positive recipe count. Its name is the localised "resource_"
     * + id string, and its icon comes from certIcon.
     */
    protected void buildRecipeItems()
    {
        ResourceManager rm = ServiceLocator.getProfileState().getResourceManager();
        ArrayList<String> allRecipes = rm.allRecipes();
        for (String resId : allRecipes)
        {
            if (!rm.checkResource(resId))
                continue;

            long recipeCount = rm.getRecipeCount(resId);
            if (recipeCount <= 0)
                continue;

            RecipeItem item = new RecipeItem();
            item.setIcon(rm.certIcon(resId));
            item.setName(Game.getStringById("resource_" + resId));
            item.setResId(resId);
            item.setCount(recipeCount);
            _items.add(item);
        }
    }

    /**
     * Adds checked resources whose type is "chest_bonus" and whose resource count is above zero. A
     * null type is skipped before the string comparison.
     */
    protected void buildChestBonusItems()
    {
        ResourceManager rm = ServiceLocator.getProfileState().getResourceManager();

        for(String resId: rm.getResNames())
        {
            if (!rm.checkResource(resId))
                continue;

            String type = rm.resourceType(resId);

            if(type == null)
                continue;

            if(!type.equals("chest_bonus"))
                continue;

            long resCount = rm.resourceCount(resId);
            if (resCount <= 0)
                continue;

            ChestBonusItem item = new ChestBonusItem();
            item.setResId(resId);
            item.setName(ServiceLocator.getProfileState().getResourceManager().resourceNameId(resId));
            item.setIcon(ServiceLocator.getProfileState().getResourceManager().resourceIconLarge(resId));
            item.setCount(ServiceLocator.getProfileState().getResourceManager().resourceCount(resId));

            _items.add(item);
        }
    }

    /**
     * This is the same scan as buildChestBonusItems, for type "boss_chest_bonus", and it produces
     * BattleChestItem entries.
     */
    protected void buildBossChestItems()
    {
        ResourceManager rm = ServiceLocator.getProfileState().getResourceManager();

        for(String resId: rm.getResNames())
        {
            if (!rm.checkResource(resId))
                continue;

            String type = rm.resourceType(resId);

            if (type == null)
                continue;

            if (!type.equals("boss_chest_bonus"))
                continue;

            long resCount = rm.resourceCount(resId);

            if (resCount <= 0)
                continue;

            BattleChestItem item = new BattleChestItem();
            item.setResId(resId);
            item.setName(ServiceLocator.getProfileState().getResourceManager().resourceNameId(resId));
            item.setIcon(ServiceLocator.getProfileState().getResourceManager().resourceIconLarge(resId));
            item.setCount(ServiceLocator.getProfileState().getResourceManager().resourceCount(resId));

            _items.add(item);
        }
    }

    /**
     * Adds "bonus_chest" resources with a positive count, copying the counter, bonus and custom
     * data from the resource info onto each item.
     */
    protected void buildBonusChestItems()
    {
        ResourceManager rm = ServiceLocator.getProfileState().getResourceManager();

        for (String resId: rm.getResNames())
        {
            if (!rm.checkResource(resId))
                continue;

            String type = rm.resourceType(resId);

            if (type == null)
                continue;

            if (!type.equals("bonus_chest"))
                continue;

            HashMap<String, Object> info = ServiceLocator.getProfileState().getResourceManager().getResourceInfo(resId);

            String counter;
            // Without a "counter" key, the item gets the fixed counter name
            // "default_counter_for_bonus_apply".
            if (info.containsKey("counter"))
                counter = String.valueOf(info.get("counter"));
            else
                counter = "default_counter_for_bonus_apply";

            // String.valueOf turns a missing "bonus" into the text "null" rather than a null
            // reference.
            String bonus = String.valueOf(info.get("bonus"));

            // This stays null unless the info has a "custome_data" entry, which is cast to a map
            // without a type check.
            HashMap<String, Object> customData = null;
            if (info.containsKey("custome_data"))
                customData = (HashMap<String, Object>) info.get("custome_data");

            long count = rm.resourceCount(resId);
            if (count <= 0)
                continue;

            BonusChestItem item = new BonusChestItem();
            item.setResId(resId);
            item.setName(ServiceLocator.getProfileState().getResourceManager().resourceNameId(resId));
            item.setIcon(ServiceLocator.getProfileState().getResourceManager().resourceIconLarge(resId));
            item.setCount(ServiceLocator.getProfileState().getResourceManager().resourceCount(resId));
            item.setCounter(counter);
            item.setBonus(bonus);
            item.setCustomeData(customData);

            _items.add(item);
        }
    }

    /**
     * This is the same extraction as buildBonusChestItems, applied to "box_in_box" resources, and
     * it produces BoxInBoxItem entries.
     */
    protected void buildBoxInBoxItems()
    {
        ResourceManager rm = ServiceLocator.getProfileState().getResourceManager();

        for (String resId: rm.getResNames())
        {
            if (!rm.checkResource(resId))
                continue;

            String type = rm.resourceType(resId);

            if (type == null)
                continue;

            if (!type.equals("box_in_box"))
                continue;

            HashMap<String, Object> info = ServiceLocator.getProfileState().getResourceManager().getResourceInfo(resId);

            String counter;
            if (info.containsKey("counter"))
                counter = String.valueOf(info.get("counter"));
            else
                counter = "default_counter_for_bonus_apply";

            // As in buildBonusChestItems, a missing "bonus" becomes the text "null".
            String bonus = String.valueOf(info.get("bonus"));

            HashMap<String, Object> customData = null;
            if (info.containsKey("custome_data"))
                customData = (HashMap<String, Object>) info.get("custome_data");

            long count = rm.resourceCount(resId);
            if (count <= 0)
                continue;

            BoxInBoxItem item = new BoxInBoxItem();
            item.setResId(resId);
            item.setName(ServiceLocator.getProfileState().getResourceManager().resourceNameId(resId));
            item.setIcon(ServiceLocator.getProfileState().getResourceManager().resourceIconLarge(resId));
            item.setCount(ServiceLocator.getProfileState().getResourceManager().resourceCount(resId));
            item.setCounter(counter);
            item.setBonus(bonus);
            item.setCustomeData(customData);

            _items.add(item);
        }
    }

    @Override
    public ArrayList<InventoryItem> allItems()
    {
        // Returns the provider's own list, not a copy, so callers see the contents of the next
        // rebuild.
        return _items;
    }
}
