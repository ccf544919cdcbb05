/*
 * Collects the player's holdings into one list of BonusItem entries for an inventory screen,
 * reading everything from the user profile's ResourceManager through ServiceLocator. reset empties
 * the shared entries list and runs eight add passes in a fixed order. Each pass picks resources of
 * one kind, wraps them in a matching reward class and appends them. reset then sorts the list by
 * each key's position in GameConfig's resources order list. Only the inventory pass filters by the
 * sector id given to the constructor, and the constructor records itself in a static field so
 * reloadInstance rebuilds the builder created last.
 */
package com.garsanex.android.island.inventory.list;

import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.bonus.BonusItem;
import com.garsanex.android.island.bonus.BonusProvider;
import com.garsanex.android.island.bonus.rewards.BuildingBonus;
import com.garsanex.android.island.bonus.rewards.ChestBonus;
import com.garsanex.android.island.bonus.rewards.ConfirmedBonus;
import com.garsanex.android.island.bonus.rewards.CraftStudyAction;
import com.garsanex.android.island.bonus.rewards.ItemUseAction;
import com.garsanex.android.island.bonus.rewards.RandomBoxBonus;
import com.garsanex.android.island.bonus.rewards.ResourceBonus;
import com.garsanex.android.island.bonus.rewards.TicketAction;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class InventoryListBuilder implements BonusProvider {
    /**
     * Overwritten by every constructor call, so it always points to the most recently built
     * instance; earlier instances can no longer be refreshed through reloadInstance.
     */
    private static InventoryListBuilder instance;
    /**
     * Re-runs reset on the last constructed builder, refilling the list its getItems already
     * handed out; before any builder has been constructed the field is null and this call throws
     * NullPointerException.
     */
    public static void reloadInstance(){
        instance.reset();
    }

    /**
     * Compared against ResourceManager.getCategory in addInventoryItems only; every other pass
     * lists items from all sectors.
     */
    private int sectorId;
    /**
     * Owned by this builder and reused across resets: reset empties and refills this same list
     * object rather than replacing it.
     */
    ArrayList<BonusItem> entries;

    public InventoryListBuilder(int sectorId)
    {
        // Replaces any earlier builder as the target of reloadInstance.
        instance = this;
        this.sectorId = sectorId;
        // The list has to exist before reset runs, because reset clears it and every pass appends
        // to it.
        entries = new ArrayList<BonusItem>();
        // Fills the list during construction, so getItems returns real content right after new.
        reset();
    }

    @Override
    public void reset()
    {
        // Clearing first keeps repeated resets from duplicating entries.
        entries.clear();

        // Pass order shapes the result only through sort ties: Collections.sort is stable, so
        // entries whose keys share an index in the order list, including all keys missing from it,
        // keep this insertion order, with inventory items first and box-in-box items last.
        addInventoryItems();
        addCurrencyItems();
        addTicketItems();
        addTimedResourceItems();
        addChestBonusItems();
        addBossChestItems();
        addBonusChestItems();
        addBoxInBoxItems();

        final ResourceManager rm = ServiceLocator.getUserProfile().getResourceManager();

        // Built but not applied; entries are sorted by the configured resource order below.
        Comparator<BonusItem> compInventory = new Comparator<BonusItem>() {

            @Override
            public int compare(BonusItem lhs, BonusItem rhs) {
                int res = -1;
                String name1 = lhs.getKey();
                String name2 = rhs.getKey();

                if(name1.contains("ticket") && name2.contains("ticket"))
                    res = 0;
                else if(name1.contains("ticket") && !name2.contains("ticket"))
                    res = 1;
                else if(name2.contains("ticket") && !name1.contains("ticket"))
                    res = res;
                else if(name1.contains("roll_energy") && !name2.contains("roll_energy"))
                    res = 1;
                else if(!name1.contains("roll_energy") && name2.contains("roll_energy"))
                    res = res;
                else if(rm.isCertDesc(name1) && !rm.isCertDesc(name2))
                    res = 1;
                else if(!rm.isCertDesc(name1) && rm.isCertDesc(name2))
                    res = res;
                else
                {
                    if (rm.isCertDesc(name1) && rm.isCertDesc(name2))
                    {
                        if (name1.startsWith("build_") && !name2.startsWith("build_"))
                            return res;
                        else if (!name1.startsWith("build_") && name2.startsWith("build_"))
                            return 1;
                    }


                    String type1 = rm.getType(name1);
                    String type2 = rm.getType(name2);

                    String subTypeName1 = rm.getSubtype(name1);
                    String subTypeName2 = rm.getSubtype(name2);

                    Integer number1 = -1;
                    Integer number2 = -1;

                    if (subTypeName1.equals("roll") && subTypeName2.equals("chest_bonus"))
                    {

                    }
                    else if(subTypeName1.equals("chest_bonus") && subTypeName2.equals("roll"))
                    {
                        res = 1;
                    }
                    else if((subTypeName1.equals("enchant") || subTypeName1.equals("recipe")) && subTypeName2.equals("chest_bonus"))
                    {
                        res = 1;
                    }
                    else if((subTypeName1.equals("chest_bonus")) && (subTypeName2.equals("enchant") || subTypeName2.equals("recipe")))
                    {
                    }
                    else if((subTypeName1.equals("roll")) && (subTypeName2.equals("enchant")))
                    {
                    }
                    else if(subTypeName1.equals("enchant") && subTypeName2.equals("roll"))
                    {
                        res = 1;
                    }
                    else if((subTypeName1.equals("enchant") || subTypeName1.equals("roll")) && subTypeName2.equals("recipe"))
                    {
                    }
                    else if(subTypeName1.equals("recipe") && (subTypeName2.equals("enchant") || subTypeName2.equals("roll")))
                    {
                        res = 1;
                    }
                    else
                    {
                        String cuttedname1 = name1.substring(0, name1.length() - 2);
                        String cuttedname2 = name2.substring(0, name2.length() - 2);
                        boolean rollSell = false;

                        try
                        {
                            number1 = Integer.parseInt(name1.substring(name1.length() - 1));
                        }
                        catch (Exception e)
                        {
                            number1 = -1;
                        }

                        try
                        {
                            number2 = Integer.parseInt(name2.substring(name2.length() - 1));
                        }
                        catch (Exception e)
                        {
                            number2 = -1;
                        }

                        if (cuttedname1.equals(cuttedname2))
                        {
                            return number1 - number2;
                        }
                        else if (subTypeName1.equals("enchant") && subTypeName2.equals("enchant"))
                        {
                            return rm.getOrder(name1) - rm.getOrder(name2);
                        }
                        else if(type1.equals("recipe") && type2.equals("recipe"))
                        {
                            return rm.getOrder(name1) - rm.getOrder(name2);
                        }
                        else if(subTypeName1.equals("chest_bonus") && subTypeName2.equals("chest_bonus"))
                        {
                            return rm.getOrder(name1) - rm.getOrder(name2);
                        }
                        else
                        {
                            if (name1.contains("roll_sell") || name2.contains("roll_sell"))
                                rollSell = true;

                            if(number1 == -1 && number2 != -1 && !rollSell)
                                res = 1;
                            else if(number1 != -1 && number2 == -1 && !rollSell)
                                res = res;
                            else if((number1 != -1 || number1 != -1) && !rollSell)
                                res = 0;
                            else
                            {
                                String event1 = (String)rm.getEventName(name1);
                                String event2 = (String)rm.getEventName(name2);
                                if(event1 == null && event2 != null)
                                    res = res;
                                else if(event1 != null && event2 == null)
                                    res = 1;
                                else if(event1 != null && event2 != null)
                                {
                                    if(event1.equals("roll_sell_fix") && !event2.equals("roll_sell_fix"))
                                        res = res;
                                    else if(!event1.equals("roll_sell_fix") && event2.equals("roll_sell_fix"))
                                        res = 1;
                                    else if(event1.equals("roll_sell_fix") && event2.equals("roll_sell_fix"))
                                        res = number1 - number2;
                                    else if(event1.equals("xmas") && !event2.equals("xmas"))
                                        res = res;
                                    else if(!event1.equals("xmas") && event2.equals("xmas"))
                                        res = 1;
                                    else
                                        res = 0;
                                }
                                else
                                    res = 0;
                            }
                        }
                    }

                }
                return res;
            }
        };


        // Orders entries by indexOf in the configured resource order list. A key missing from the
        // list gets -1 and so sorts ahead of every listed key. For example, with order [wood,
        // stone] and keys stone, ticket_5, wood, the indexes 1, -1 and 0 give ticket_5, wood,
        // stone. Two missing keys compare equal.
        Comparator<BonusItem> comp = new Comparator<BonusItem>() {

            @Override
            public int compare(BonusItem lhs, BonusItem rhs) {
                int res = 0;

                // Read again on each comparison, so the sort uses whatever list the config returns
                // at that moment.
                ArrayList<Object> orderList = GameConfig.getResourcesOrderList();

                if (orderList.indexOf(lhs.getKey()) < orderList.indexOf(rhs.getKey()))
                    res = -1;
                else if (orderList.indexOf(lhs.getKey()) > orderList.indexOf(rhs.getKey()))
                    res = 1;

                return res;
            }
        };

        // Sorts the list in place, so the list object already given out by getItems shows the new
        // order without being replaced.
        Collections.sort(entries, comp);

    }

    /**
     * Adds an ItemUseAction for each resource whose category equals sectorId and whose type is
     * "inventory", carrying its title, icon and current count.
     */
    protected void addInventoryItems()
    {
        final ResourceManager rm = ServiceLocator.getUserProfile().getResourceManager();
        for (String name : rm.getResourceNames())
        {
            // Every pass checks isResource first; names it rejects are skipped before any type or
            // count lookup.
            if (rm.isResource(name))
            {
                int cat = ServiceLocator.getUserProfile().getResourceManager().getCategory(name);
                String type = rm.getType(name);

                // Both conditions must hold, so an inventory item from another sector, or a
                // resource of this sector with another type, is left out.
                if (sectorId == cat && type.equals("inventory"))
                {
                    ItemUseAction availableBonus = new ItemUseAction();
                    availableBonus.setKey(name);
                    availableBonus.setTitle(ServiceLocator.getUserProfile().getResourceManager().getResourceTitle(name));
                    availableBonus.setIcon(ServiceLocator.getUserProfile().getResourceManager().getResourceIcon(name));
                    availableBonus.setAmount(ServiceLocator.getUserProfile().getResourceManager().getResourceCount(name));

                    // Only a zero count is dropped here, whereas the later passes require amount >
                    // 0; a negative count would still be listed.
                    if (availableBonus.getAmount() != 0)
                        entries.add(availableBonus);
                }
            }
        }
    }

    /**
     * Lists every cert the player holds as a BuildingBonus whose caption shows the count. Names
     * come from getCertNames rather than getResourceNames, and no sector filter applies.
     */
    protected void addCurrencyItems()
    {
        final ResourceManager rm = ServiceLocator.getUserProfile().getResourceManager();
        for (String name : rm.getCertNames())
        {
            if (rm.isResource(name))
            {
                long amount = rm.getCertCount(name);
                // Zero or negative cert counts produce no entry.
                if (amount > 0)
                {
                    BuildingBonus availableBonus = new BuildingBonus();
                    availableBonus.setIcon(rm.getCertIcon(name));

                    // Stores a title key, not text: the key "resource_<name>" is used when its
                    // localized lookup does not contain "resource_", and the shared key
                    // "certTitle" is used otherwise.
                    if (!IslandGameController.getLocalizedString("resource_"+name).contains("resource_"))
                        availableBonus.setTitle("resource_"+name);
                    else
                        availableBonus.setTitle("certTitle");

                    availableBonus.setCertName(name);
                    // The count is shown as plain decimal text, for example 250 becomes "250".
                    availableBonus.setCaption(String.valueOf(amount));

                    entries.add(availableBonus);
                }
            }
        }
    }

    /**
     * Adds one TicketAction per ticket record, keyed by the ticket's number rather than the record
     * name, and always titled with the key "ticketTitle".
     */
    protected void addTicketItems()
    {
        final ResourceManager rm = ServiceLocator.getUserProfile().getResourceManager();
        for (String name : rm.getTicketKeys())
        {
            HashMap<String, Object> ticketData = rm.getTicket(name);
            // The cast requires the stored "number" value to be a String; a value of any other
            // type throws ClassCastException.
            String number = (String)ticketData.get("number");

            // Records with a missing or empty number are skipped, so they never reach the list.
            if (number == null || number.equals("")) continue;

            TicketAction availableBonus = new TicketAction();
            availableBonus.setTitle("ticketTitle");
            // For example, number "42" gives the key "ticket_42", which the final sort then looks
            // up in the order list.
            availableBonus.setKey("ticket_"+number);
            availableBonus.setIcon(rm.getTicketIcon(name));
            availableBonus.setTicketNumber(number);

            entries.add(availableBonus);
        }
    }

    /**
     * Lists recipes with a positive count as CraftStudyAction entries. The icon comes from the
     * cert icon lookup, and the title is the localized text of "resource_<name>" itself, not a key
     * as in the currency pass.
     */
    protected void addTimedResourceItems()
    {
        final ResourceManager rm = ServiceLocator.getUserProfile().getResourceManager();
        for (String name : rm.getRecipeNames())
        {
            if (rm.isResource(name))
            {
                long amount = rm.getRecipeCount(name);
                if (amount > 0)
                {
                    CraftStudyAction availableBonus = new CraftStudyAction();
                    availableBonus.setIcon(rm.getCertIcon(name));
                    availableBonus.setTitle(IslandGameController.getLocalizedString("resource_"+name));
                    availableBonus.setKey(name);
                    availableBonus.setAmount(amount);

                    entries.add(availableBonus);
                }
            }
        }
    }

    /**
     * Adds a ConfirmedBonus for each resource of type "chest_bonus" with a positive count; a
     * resource whose type is null is skipped instead of being compared.
     */
    protected void addChestBonusItems()
    {
        final ResourceManager rm = ServiceLocator.getUserProfile().getResourceManager();
        for (String name : rm.getResourceNames()) {
            if (rm.isResource(name))
            {
                String type = rm.getType(name);
                if (type != null) {
                    if(type.equals("chest_bonus")) {
                        long amount = rm.getResourceCount(name);
                        if(amount > 0) {
                            ConfirmedBonus availableBonus = new ConfirmedBonus();
                            availableBonus.setKey(name);
                            availableBonus.setTitle(ServiceLocator.getUserProfile().getResourceManager().getResourceTitle(name));
                            availableBonus.setIcon(ServiceLocator.getUserProfile().getResourceManager().getResourceIcon(name));
                            availableBonus.setAmount(ServiceLocator.getUserProfile().getResourceManager().getResourceCount(name));


                            entries.add(availableBonus);
                        }
                    }
                }
            }
        }
    }


    /**
     * Same shape as the chest pass, but it selects type "boss_chest_bonus" and wraps each held
     * chest as a ResourceBonus.
     */
    protected void addBossChestItems()
    {
        final ResourceManager rm = ServiceLocator.getUserProfile().getResourceManager();
        for (String name : rm.getResourceNames()) {
            if (rm.isResource(name))
            {
                String type = rm.getType(name);
                if (type != null) {
                    if(type.equals("boss_chest_bonus")) {
                        long amount = rm.getResourceCount(name);
                        if(amount > 0) {
                            ResourceBonus availableBonus = new ResourceBonus();
                            availableBonus.setKey(name);
                            availableBonus.setTitle(ServiceLocator.getUserProfile().getResourceManager().getResourceTitle(name));
                            availableBonus.setIcon(ServiceLocator.getUserProfile().getResourceManager().getResourceIcon(name));
                            availableBonus.setAmount(ServiceLocator.getUserProfile().getResourceManager().getResourceCount(name));


                            entries.add(availableBonus);
                        }
                    }
                }
            }
        }
    }



    /**
     * Adds a ChestBonus for each "bonus_chest" resource with a positive count, carrying the
     * counter name, drop table id and optional params read from the resource's description map.
     */
    protected void addBonusChestItems()
    {
        final ResourceManager rm = ServiceLocator.getUserProfile().getResourceManager();
        for (String name : rm.getResourceNames()) {
            if (rm.isResource(name))
            {
                String type = rm.getType(name);

                if (type != null) {
                    if(type.equals("bonus_chest")) {
                        // The description is read before the count check, so it is fetched and
                        // parsed even for chests the player holds none of.
                        HashMap<String, Object> desc = rm.getDescription(name);
                        // This default is used when the description has no "counter" key; a
                        // present value is turned into text with String.valueOf, so a number such
                        // as 3 becomes "3".
                        String counter = "default_counter_for_bonus_apply";
                        HashMap<String, Object> params = null;
                        if (desc.containsKey("counter")) {
                            counter = String.valueOf(desc.get("counter"));
                        }
                        // String.valueOf on a missing "bonus" key yields the text "null", which
                        // then becomes the drop table id.
                        String bonus = String.valueOf(desc.get("bonus"));
                        // params stays null when the key is absent; a value that is not a HashMap
                        // makes the cast throw ClassCastException.
                        if (desc.containsKey("custome_data")) {
                            params = (HashMap<String, Object>) desc.get("custome_data");
                        }

                        long amount = rm.getResourceCount(name);

                        if(amount > 0) {
                            ChestBonus availableBonus = new ChestBonus();
                            availableBonus.setKey(name);
                            availableBonus.setTitle(ServiceLocator.getUserProfile().getResourceManager().getResourceTitle(name));
                            availableBonus.setIcon(ServiceLocator.getUserProfile().getResourceManager().getResourceIcon(name));
                            availableBonus.setAmount(ServiceLocator.getUserProfile().getResourceManager().getResourceCount(name));
                            availableBonus.setCounterName(counter);
                            availableBonus.setDropTableId(bonus);
                            availableBonus.setParams(params);

                            entries.add(availableBonus);
                        }
                    }
                }
            }
        }
    }


    /**
     * Mirrors addBonusChestItems for type "box_in_box", with the same counter default and the same
     * handling of "bonus" and "custome_data", but wraps each held box as a RandomBoxBonus.
     */
    protected void addBoxInBoxItems()
    {
        final ResourceManager rm = ServiceLocator.getUserProfile().getResourceManager();
        for (String name : rm.getResourceNames()) {
            if (rm.isResource(name))
            {
                String type = rm.getType(name);

                if (type != null) {
                    if(type.equals("box_in_box")) {
                        HashMap<String, Object> desc = rm.getDescription(name);
                        String counter = "default_counter_for_bonus_apply";
                        HashMap<String, Object> params = null;
                        if (desc.containsKey("counter")) {
                            counter = String.valueOf(desc.get("counter"));
                        }
                        String bonus = String.valueOf(desc.get("bonus"));
                        if (desc.containsKey("custome_data")) {
                            params = (HashMap<String, Object>) desc.get("custome_data");
                        }

                        long amount = rm.getResourceCount(name);

                        // As in the other chest passes, only positive counts are listed.
                        if(amount > 0 ) {
                            RandomBoxBonus availableBonus = new RandomBoxBonus();
                            availableBonus.setKey(name);
                            availableBonus.setTitle(ServiceLocator.getUserProfile().getResourceManager().getResourceTitle(name));
                            availableBonus.setIcon(ServiceLocator.getUserProfile().getResourceManager().getResourceIcon(name));
                            availableBonus.setAmount(ServiceLocator.getUserProfile().getResourceManager().getResourceCount(name));
                            availableBonus.setCounterName(counter);
                            availableBonus.setDropTableId(bonus);
                            availableBonus.setParams(params);

                            entries.add(availableBonus);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the internal list itself; the next reset or reloadInstance clears and refills it
     * under any caller still holding it.
     */
    @Override
    public ArrayList<BonusItem> getItems() {
        return entries;
    }


}
