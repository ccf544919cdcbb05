/*
 * Tracks the player's contracts per building, keyed by the building's unique id as a string, and
 * reads each contract's settings (duration, group, pack, costs, resources, bonus) from the game
 * config's contracts map. startContract checks the building's slot limit, optionally charges the
 * costs, applies enchant shortening and stores the contract. processFinished is meant to be called
 * repeatedly: it completes running contracts whose time is up and drops those marked for
 * cancelling. A pack-lock listener registered in the constructor clears pack resources and marks
 * that pack's contracts for cancelling. toMap and fromMap convert the whole map for saving.
 */
package com.garsanex.android.island.contracts;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.bonus2.BonusTable;
import com.garsanex.android.island.bonus2.RewardItem;
import com.garsanex.android.island.building.BusinessHall;
import com.garsanex.android.island.building.ContractBuilding;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.building2.IslandMap;
import com.garsanex.android.island.condition.ConditionGroup;
import com.garsanex.android.island.dialogs.MapTooltip;
import com.garsanex.android.island.services.GameController;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class ContractManager
{
    /**
     * Lifecycle: Contract.start moves initialized to running, refreshRemaining moves running back
     * to initialized, and processFinished moves due running contracts to completed. The pack
     * listener can mark any contract as to-cancel.
     */
    public final static int CONTRACT_STATUS_INITIALIZED = 0;
    public final static int CONTRACT_STATUS_RUNNING = 1;
    public final static int CONTRACT_STATUS_COMPLETED = 2;
    public final static int CONTRACT_STATUS_TO_CANCEL = 3;

    /**
     * Values are ArrayList<Contract> typed as Object, so every read casts. Keys are written
     * through String.valueOf(uniqueId), and lookups must use the same string form.
     */
    private HashMap<String, Object> contractsByBuilding = new HashMap<String, Object>();


    // When a pack gets locked, its resources are taken back and its contracts are marked for cancelling.
    private EventListener packListener =  new EventListener("NotifyPackLock")
    {
        @Override
        public void onEvent(Object sender, Object data)
        {
            // The event sender carries the locked pack's name.
            String lockedPackName = (String)sender;
            clearPackResources(lockedPackName);
            if (contractsByBuilding.size() != 0)
            {
                for (String buildingId : contractsByBuilding.keySet())
                {
                    ArrayList<Contract> contracts = getContracts(buildingId);
                    for (Contract contract : contracts)
                    {
                        String contractPackName = getContractPack(contract.getId());
                        // Contracts with no pack, or with ids missing from the config, have an
                        // empty pack name and are never marked.
                        if (!contractPackName.equals("") && contractPackName.equals(lockedPackName))
                        {
                            // Only the status changes here. The contract stays in its building's
                            // list until processFinished removes it.
                            contract.setStatus(ContractManager.CONTRACT_STATUS_TO_CANCEL);
                        }
                    }

                }
            }
        }
    };

    public ContractManager ()
    {
        // Each instance adds its own listener to the shared EventBus, so every constructed manager
        // reacts to pack locks.
        EventBus.getInstance().addListener(packListener);
    }

    public void clearAll()
    {
        // Drops every building's list without touching player resources or the pack listener.
        contractsByBuilding.clear();
    }

    public HashMap<String, Object> toMap()
    {
        // Each building's list becomes a list of Contract.toMap maps under the same key. A
        // building with an empty list is still written.
        HashMap<String, Object> result = new HashMap<String, Object>();
        for (String key : contractsByBuilding.keySet())
        {
            ArrayList<Contract> value = (ArrayList<Contract>) contractsByBuilding.get(key);
            ArrayList<HashMap> contractList = new ArrayList<HashMap>();
            for (Contract contract : value)
            {
                contractList.add(contract.toMap());
            }
            result.put(key, contractList);
        }
        return result;
    }

    /**
     * A null map is ignored. Existing entries are not cleared first, so keys absent from the input
     * stay and keys present are replaced. Buildings whose saved list is empty get no entry.
     */
    public void fromMap (HashMap<String, Object> _in)
    {
        if (_in != null)
        {
            for (String key : _in.keySet())
            {
                ArrayList<HashMap> contractList = (ArrayList<HashMap>) _in.get(key);
                ArrayList<Contract> value = new ArrayList<Contract>();
                for (HashMap inside : contractList)
                {
                    Contract objectToAdd = new Contract();
                    objectToAdd.fromMap(inside);
                    value.add(objectToAdd);
                }
                if (value.size() > 0)
                {
                    contractsByBuilding.put(key, value);
                }
            }

        }
    }


    /**
     * Unknown ids give 0.
     */
    public static int getContractDuration (String _contractId)
    {
        GameConfig config = GameConfig.getInstance();
        HashMap<String, Object> contracts = config.getContracts();
        if (contracts.containsKey(_contractId))
        {
            HashMap<String, Object> contract = (HashMap<String, Object>) contracts.get(_contractId);
            return CommonUtils.toInt(contract.get("duration"));
        }
        return 0;
    }

    /**
     * Unknown ids give null.
     */
    public static String getContractGroup (String _contractId)
    {
        GameConfig config = GameConfig.getInstance();
        HashMap<String, Object> contracts = config.getContracts();
        if (contracts.containsKey(_contractId))
        {
            HashMap<String, Object> contract = (HashMap<String, Object>) contracts.get(_contractId);
            return (String) contract.get("group");
        }
        return null;
    }

    /**
     * Gives "" both for unknown ids and for contracts without a "pack" key. Callers treat "" as no
     * pack.
     */
    public static String getContractPack (String _contractId)
    {
        String result = "";
        GameConfig config = GameConfig.getInstance();
        HashMap<String, Object> contracts = config.getContracts();
        if (contracts.containsKey(_contractId))
        {
            HashMap<String, Object> contract = (HashMap<String, Object>) contracts.get(_contractId);
            result = contract.containsKey("pack") ? (String) contract.get("pack") : "";
        }
        return result;
    }

    /**
     * Like getContractPack, "" means no restriction or unknown id.
     */
    public static String getContractRestriction (String _contractId)
    {
        String result = "";
        GameConfig config = GameConfig.getInstance();
        HashMap<String, Object> contracts = config.getContracts();
        if (contracts.containsKey(_contractId))
        {
            HashMap<String, Object> contract = (HashMap<String, Object>) contracts.get(_contractId);
            result = contract.containsKey("restriction") ? (String) contract.get("restriction") : "";
        }
        return result;
    }

    public static long remainingTime (Contract _c)
    {
        // Milliseconds until due, negative once past. Example: start 1,000,000, duration 30 gives
        // 1,030,000. At now 1,010,000 the result is 20,000.
        long completeTime = _c.getStartTime() + _c.getDuration() * 1000;
        return (completeTime - System.currentTimeMillis());
    }

    public static String getBonus(String _string)
    {
        // The id must be in the contracts config, otherwise the cast map is null and the call
        // throws NullPointerException. The same holds for the other per-id getters that index the
        // config directly.
        return (String) ((HashMap<String, Object>)GameConfig.getInstance().getContracts().get(_string)).get("bonus");
    }

    public ArrayList<Object> getOutcomingResources (String _string)
    {
        return (ArrayList<Object>) ((HashMap<String, Object>)GameConfig.getInstance().getContracts().get(_string)).get("outcoming_resources");
    }

    /**
     * Only completed contracts add their "money1_award". Missing awards count 0. Example:
     * completed 50 and 20 plus one running gives 70.
     */
    public int sumCompletedAwards (String _buildingId)
    {
        int result = 0;
        ArrayList<Contract> contracts = getContracts(_buildingId);
        for (Contract c : contracts)
        {
            result = c.getStatus() == CONTRACT_STATUS_COMPLETED ? result + getMoneyAward(c.getId()) : result;
        }
        return result;
    }

    public int getMoneyAward (String _id)
    {
        HashMap<String, Object> contract = (HashMap<String, Object>) GameConfig.getInstance().getContracts().get(_id);
        return contract.containsKey("money1_award") ? CommonUtils.toInt(contract.get("money1_award")) : 0;
    }

    /**
     * Everything not completed counts, including paused and to-cancel contracts, so these still
     * occupy a slot until removed.
     */
    public int countActiveContracts (String _buildingId)
    {
        int result = 0;
        ArrayList<Contract> contracts = getContracts(_buildingId);
        for (Contract c : contracts)
        {
            result = c.getStatus() != CONTRACT_STATUS_COMPLETED ? result+1 : result;
        }
        return result;
    }

    /**
     * The limit is read per building type, from the object info of its object id.
     */
    public int getMaxContracts (String _name)
    {
        HashMap<String, Object> buildingInfo = ServiceLocator.getKeyValueStore().getObjectInfo(_name);
        int result = CommonUtils.toInt(buildingInfo.get("max_contract"));
        return result;
    }

    /**
     * Slots are counted per placed building (unique id) against the limit of its type (object id).
     * Example: limit 3 with 3 non-completed contracts adds nothing. With _afford false no cost is
     * charged or checked.
     */
    public void startContract (Building _building, String _contractId, boolean _start, boolean _afford)
    {
        if (countActiveContracts(String.valueOf(_building.getUniqueId())) < getMaxContracts(_building.getObjectId()))
        {
            // When _afford is set but the cost can't be paid, no contract is added.
            if (_afford)
            {
                // canAfford checks money, incoming resources and energy together before anything
                // is spent, so a failing part leaves the player unchanged.
                if (canAfford(_contractId))
                {
                    spendMoney(_contractId);
                    spendEnergy(_contractId);
                    receiveIncoming(_contractId);
                }
                else
                {
                    return;
                }
            }
            Contract contract = new Contract(_contractId, String.valueOf(_building.getUniqueId()));
            // Each enchant that passes its chance roll subtracts its value from the multiplier.
            // Example: passes of 0.2 and 0.1 give 0.7, turning 100 s into 70 s.
            double modifier = 1.0;
            // Each enchant affecting contract time may shorten the duration by chance.
            for (String name : _building.getEnchantNames())
            {
                if (ServiceLocator.getStateStore().getEnchantTargets(name).contains("enchantContractTime"))
                {
                    double needChance = CommonUtils.toFloat(Double.valueOf(ServiceLocator.getStateStore().getEnchantChance(name, "enchantContractTime")));
                    // nextFloat is in [0, 1), so a chance of 0.25 passes when the roll is at most
                    // 0.25.
                    float curChance = new Random().nextFloat();
                    if (curChance <= needChance)
                    {
                        double enchantModifier = ServiceLocator.getStateStore().getEnchantValue(name, "enchantContractTime");
                        modifier -= enchantModifier;
                    }
                }
            }
            contract.setDuration(CommonUtils.toInt(contract.getDuration() * modifier));
            // Receives the raw unique id. addContract converts it with String.valueOf so the key
            // matches the one used for counting.
            addContract(_building.getUniqueId(), contract, _start);
        }
    }

    /**
     * Appends to the building's stored list, the same instance that getContracts returns, or to a
     * new one. Duplicate ids are allowed.
     */
    private void addContract (Object _buildingId, Contract _contract, boolean _start)
    {
        ArrayList<Contract> contracts = new ArrayList<Contract>();
        if (contractsByBuilding.containsKey(String.valueOf(_buildingId)))
        {
            contracts = (ArrayList<Contract>) contractsByBuilding.get(String.valueOf(_buildingId));
        }
        // Starting before the add means the stored contract already has running status and its
        // start time.
        if (_start)
        {
            _contract.start();
        }
        contracts.add(_contract);
        contractsByBuilding.put(String.valueOf(_buildingId), contracts);
    }

    /**
     * Removes every contract of the building, whatever its status, with no refund or resource
     * change.
     */
    public void removeContracts (String _buildingId)
    {
        contractsByBuilding.remove(_buildingId);
    }

    /**
     * Bonus table names are gathered first from completed contracts, then each name is rolled
     * once. A table named by two contracts rolls twice. Statuses are not changed, so each call
     * rolls again.
     */
    public ArrayList<RewardItem> getBonusItems (String _buildingId)
    {
        ArrayList<Contract> contracts = getContracts(_buildingId);
        ArrayList<RewardItem> items = new ArrayList<RewardItem>();
        ArrayList<String> bonusNames = new ArrayList<String>();
        for (Contract c : contracts)
        {
            if (c.getStatus() == CONTRACT_STATUS_COMPLETED)
            {
                String bonus = getBonus(c.getId());
                if (bonus != null)
                {
                    bonusNames.add(bonus);
                }
            }
        }
        for (String n : bonusNames)
        {
            BonusTable table = BonusTable.loadByName(n);
            ArrayList<RewardItem> result = table.rollDefault();
            items.addAll(result);
        }
        return items;
    }

    /**
     * Collects the raw config entries from "outcoming_resources" of every completed contract, in
     * list order. Contracts without that key add nothing.
     */
    public ArrayList<Object> getBonusObjects (String _buildingId)
    {
        ArrayList<Contract> contracts = getContracts(_buildingId);
        ArrayList<Object> items = new ArrayList<Object>();
        for (Contract c : contracts)
        {
            if (c.getStatus() == CONTRACT_STATUS_COMPLETED)
            {
                ArrayList<Object> result = getOutcomingResources(c.getId());
                if (result != null)
                {
                    for (Object o : result)
                    {
                        items.add(o);
                    }
                }
            }
        }
        return items;
    }

    /**
     * Returns the stored list itself, so callers that add or remove change the manager's state. A
     * missing building gets a fresh empty list that is not stored.
     */
    public ArrayList<Contract> getContracts (String _buildingId)
    {
        ArrayList<Contract> items = new ArrayList<Contract>();
        return contractsByBuilding.containsKey(_buildingId) ? (ArrayList<Contract>)contractsByBuilding.get(_buildingId) : items;
    }

    /**
     * Gathers names from three sources: the player's placed buildings, the building lists of slot
     * items, and the quests in the event log. A placed building adds its object id, so two
     * buildings of one type add the same name twice.
     */
    public ArrayList<String> getBuildingsUnlockedBy (String _contractId)
    {
        ArrayList<String> result = new ArrayList<String>();
        GameController gameController = ServiceLocator.getGameController();
        IslandMap island = gameController.getPlayerStats();
        ArrayList<Building> playerBuildings = island.getBuildings();
        for (Building b : playerBuildings)
        {
            ArrayList<String> contracts = getContractIds(b.getObjectId());
            if (contracts != null)
            {
                for (String s : contracts)
                {
                    if (s.equals(_contractId))
                    {
                        result.add(b.getObjectId());
                        // Each building or quest adds its name at most once, even if its list
                        // repeats the contract id.
                        break;
                    }
                }
            }
        }
        int[] items = island.getSlotIds();
        for (int i : items)
        {
            // A slot id equal to the island's tile count is skipped.
            if (i != island.getTileCount())
            {
                if (ServiceLocator.getGameController().hasItem(i))
                {
                    HashMap<String, Object> itemData = gameController.getSlotData(i);
                    if (itemData != null)
                    {
                        // Slot data present is expected to hold a "buildings" list.
                        ArrayList<HashMap> builds = (ArrayList<HashMap>) itemData.get("buildings");
                        for (HashMap b : builds)
                        {
                            if (b.containsKey("contracts"))
                            {
                                for (String s : (ArrayList<String>) b.get("contracts"))
                                {
                                    if (s.equals(_contractId))
                                    {
                                        result.add(String.valueOf(b.get("name")));
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        for (HashMap<String, Object> q : ServiceLocator.getEventLog().getQuests())
        {
            // Quest info is looked up by the quest's "name", and the name added is the one stored
            // in that info.
            HashMap<String, Object> questData = ServiceLocator.getKeyValueStore().getObjectInfo((String) q.get("name"));
            if (questData.containsKey("contracts"))
            {
                for (String s : (ArrayList<String>) questData.get("contracts"))
                {
                    if (s.equals(_contractId))
                    {
                        result.add(String.valueOf(questData.get("name")));
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the first contract with that id on the building, or null when the building has no
     * entry or no match.
     */
    public Contract findContract (String _buildingId, String _contractId)
    {
        Contract result = null;
        if (contractsByBuilding.containsKey(_buildingId))
        {
            ArrayList<Contract> contracts = getContracts(_buildingId);
            for (Contract c : contracts)
            {
                if (c.getId().equals(_contractId))
                {
                    result = c;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Pauses each running contract of the building, keeping its remaining seconds. Paired with
     * startAll, the deadline moves by the paused interval. Example: 30 s left when refreshed, then
     * started again later, finishes 30 s after that start.
     */
    public void refreshAll (String _buildingId)
    {
        ArrayList<Contract> contracts = getContracts(_buildingId);
        for (Contract c : contracts)
        {
            c.refreshRemaining();
        }
    }

    /**
     * Starts only the building's initialized contracts, giving each a new start time when its
     * duration is above 1.
     */
    public void startAll (String _buildingId)
    {
        ArrayList<Contract> contracts = getContracts(_buildingId);
        for (Contract c : contracts)
        {
            c.start();
        }
    }

    /**
     * True when at least one contract of the building is completed.
     */
    public boolean hasCompleted (String _buildingId)
    {
        boolean result = false;
        ArrayList<Contract> contracts = getContracts(_buildingId);
        for (Contract c : contracts)
        {
            result = c.getStatus() == CONTRACT_STATUS_COMPLETED ? true : result;
        }
        return result;
    }

    /**
     * The first pass completes due contracts and collects to-cancel ones. Removal happens in a
     * second loop, because removing from a list while iterating it would throw
     * ConcurrentModificationException.
     */
    public void processFinished()
    {

        if (contractsByBuilding.size() != 0)
        {
            ArrayList<Contract> toRemove = new ArrayList<Contract>();
            for (String buildId : contractsByBuilding.keySet())
            {
                ArrayList<Contract> contracts = getContracts(buildId);
                for (Contract contract : contracts)
                {
                    if (contract.getStatus() == ContractManager.CONTRACT_STATUS_TO_CANCEL)
                    {
                        toRemove.add(contract);
                        continue;
                    }
                    // To-cancel contracts were handled above, so only running ones reach the time
                    // check. Paused and completed ones are never re-completed.
                    if (contract.getStatus() != ContractManager.CONTRACT_STATUS_COMPLETED &&
                            contract.getStatus() != ContractManager.CONTRACT_STATUS_INITIALIZED)
                    {
                        // Example: start 5,000 ms, duration 10 s, due at 15,000. It completes on
                        // the first call at or after that time.
                        if (contract.getStartTime() + contract.getDuration() * 1000L <= System.currentTimeMillis())
                        {
                            contract.complete();
                        }
                    }
                }
            }
            // Cancelled contracts are dropped and their produced resources removed.
            for (Contract c : toRemove)
            {
                // The list is found through the contract's own building id string, the same key it
                // was stored under.
                ArrayList<Contract> contractsFromBuilding = (ArrayList<Contract>) contractsByBuilding.get(c.getBuildingId());
                if (contractsFromBuilding != null && contractsFromBuilding.size() > 0)
                {
                    // Contract does not override equals, so this removes this exact instance.
                    contractsFromBuilding.remove(c);
                    ArrayList<HashMap> workingResources = (ArrayList<HashMap>) (ArrayList) getOutcomingResources(c.getId());
                    if (workingResources == null)
                    {
                        workingResources = new ArrayList<HashMap>();
                    }
                    for (HashMap h : workingResources)
                    {
                        String type = (String) h.get("type");
                        String name = (String) h.get("name");
                        // For each "resource" outcome the player's whole stock of that resource is
                        // removed, not just what this contract would yield.
                        if (type.equals("resource"))
                        {
                            long amount = ServiceLocator.getUserProfile().getResources().getResourceCount(name);
                            ServiceLocator.getUserProfile().getResources().removeResource(name, amount);
                        }
                    }
                }
                // Hides the tooltip of the placed building whose unique id matches the contract's
                // building id. That building is cast to ContractBuilding.
                ArrayList<Building> buildings = ServiceLocator.getGameController().getPlayerStats().getBuildings();
                for (Building b : buildings)
                {
                    if (b.getUniqueId() == CommonUtils.toLong((Object) c.getBuildingId()))
                    {
                        MapTooltip tooltip = ((ContractBuilding)b).getBaseCost();
                        if (tooltip != null)
                        {
                            tooltip.hide();
                        }
                    }
                }
            }
        }
    }

    /**
     * Only checks. Nothing is spent.
     */
    public boolean canAfford (String _id)
    {
        return hasMoney(_id) && hasIncoming(_id) && hasEnergy(_id);
    }

    /**
     * Costs are passed negated, so a money1 cost of 100 asks whether money1 can change by -100.
     * Both currencies must allow it.
     */
    public boolean hasMoney (String _id)
    {
        int money1 = getMoney1(_id);
        int money2 = getMoney2(_id);
        boolean hardCurrency = true;
        boolean softCurrency = true;
        softCurrency = ServiceLocator.getUserProfile().canChangeMoney1((long) -money1);
        hardCurrency = ServiceLocator.getUserProfile().canChangeMoney2(-money2);
        return hardCurrency && softCurrency;
    }

    public boolean hasEnergy (String _id)
    {
        boolean result = false;
        int energy = getEnergy(_id);
        result = ServiceLocator.getUserProfile().canChangeEnergy(-energy);
        return result;
    }

    /**
     * Re-checks hasMoney. When it fails, nothing is charged and false is returned.
     */
    public boolean spendMoney (String _id)
    {
        boolean result = true;
        int money1 = getMoney1(_id);
        int money2 = getMoney2(_id);
        if (hasMoney(_id))
        {
                ServiceLocator.getUserProfile().changeMoney1((long) -money1);
                ServiceLocator.getUserProfile().changeMoney2((long) -money2);
            result = true;
        }
        else
        {
            result = false;
        }
        return result;
    }

    /**
     * Charges energy only when hasEnergy passes, and returns whether it did.
     */
    public boolean spendEnergy (String _id)
    {
        boolean result = false;
        int energy = getEnergy(_id);
        if (hasEnergy(_id))
        {
            ServiceLocator.getUserProfile().changeEnergy(-energy);
            result = true;
        }
        else
        {
            result = false;
        }
        return  result;
    }

    /**
     * Takes each listed "count" of the contract's incoming resources away from the player's
     * resources. Nothing is removed and false is returned when hasIncoming fails.
     */
    public boolean receiveIncoming (String _id)
    {
        boolean result = false;
        if (hasIncoming(_id))
        {
            ArrayList<Object> incoming = getIncomingResources(_id);
            if (incoming != null)
            {
                ArrayList<HashMap> resIncoming = (ArrayList<HashMap>) (ArrayList) incoming;
                for (HashMap i : resIncoming)
                {
                    String resourceToReceive = (String) i.get("name");
                    int count = CommonUtils.toInt(i.get("count"));
                    ServiceLocator.getUserProfile().getResources().removeResource(resourceToReceive, (long) count);
                }
            }
            result = true;
        }
        else
        {
            result = false;
        }
        return result;
    }

    /**
     * A contract without "incoming_resources" needs nothing and passes. Otherwise it stops at the
     * first resource the player lacks in the listed count.
     */
    public boolean hasIncoming (String _id)
    {
        boolean result = true;
        ArrayList<Object> incoming = getIncomingResources(_id);
        if (incoming != null)
        {
            for (Object o : incoming)
            {
                HashMap<String, Object> incomingHash = (HashMap<String, Object>) o;
                String reshToHave = (String) incomingHash.get("name");
                int count = CommonUtils.toInt(incomingHash.get("count"));
                if (!ServiceLocator.getUserProfile().getResources().hasResource(reshToHave, count))
                {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }

    public HashMap<String, Object> getContractData (String _contractId)
    {
        return (HashMap<String, Object>) GameConfig.getInstance().getContracts().get(_contractId);
    }

    public ArrayList<Object> getIncomingResources (String _string)
    {
        return (ArrayList<Object>) ((HashMap<String, Object>)GameConfig.getInstance().getContracts().get(_string)).get("incoming_resources");
    }

    public int getMoney1 (String _str)
    {
        HashMap<String, Object> contracts = (HashMap<String, Object>) GameConfig.getInstance().getContracts().get(_str);
        return CommonUtils.toInt(contracts.get("money1"));
    }

    public int getMoney2 (String _str)
    {
        HashMap<String, Object> contracts = (HashMap<String, Object>) GameConfig.getInstance().getContracts().get(_str);
        return CommonUtils.toInt(contracts.get("money2"));
    }

    public int getEnergy (String _str)
    {
        HashMap<String, Object> contracts = (HashMap<String, Object>) GameConfig.getInstance().getContracts().get(_str);
        return CommonUtils.toInt(contracts.get("energy"));
    }

    /**
     * Only running status matches, so a paused contract with the same id reports false.
     */
    public boolean isRunning (String _id, String _buildingId)
    {
        boolean result = false;
        ArrayList<Contract> contracts = getContracts(_buildingId);
        for (Contract c : contracts)
        {
            if (c.getId().equals(_id) && c.getStatus() == ContractManager.CONTRACT_STATUS_RUNNING)
            {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Gives null when the contract has no "badge_name".
     */
    public static String getBadgeName (String _id)
    {
        String result = null;
        HashMap<String, Object> contract = (HashMap<String, Object>) GameConfig.getInstance().getContracts().get(_id);
        result = (String) contract.get("badge_name");
        return result;
    }

    public static String getPulseBadgeName (String _id)
    {
        String result = null;
        HashMap<String, Object> contract = (HashMap<String, Object>) GameConfig.getInstance().getContracts().get(_id);
        result = (String) contract.get("pulse_badge_name");
        return result;
    }

    // The first time a resource element is shown, its cell amount is set to 1.
    public boolean checkResourceShow (BusinessHall.Cell _cell)
    {
        // The last element whose id matches the cell wins. The show counter increases on every
        // call that finds an element, so only the first ever call for that resource returns true.
        // Example: counter 0 gives true and amount 1, and the next call gives false.
        boolean result = false;
        ArrayList<HashMap<String, Object>> demoRes = (ArrayList<HashMap<String, Object>>) GameConfig.getInstance().getBusinessHall().get("elements");
        HashMap<String, Object> neededElement = null;
        for (HashMap<String, Object> h : demoRes)
        {
            neededElement = h.get("id").equals(_cell.elementId) ? h : neededElement;
        }
        if (neededElement != null)
        {
            String resourceName = String.valueOf(neededElement.get("resource"));
            long showTimes = AchievementManager.getInstance().getCounter("count_contract_resource_" + resourceName + "_show_times");
            if (showTimes < 1)
            {
                result = true;
                _cell.amount = 1;
            }
            AchievementManager.getInstance().increaseCounter(1, "count_contract_resource_" + resourceName + "_show_times");
        }
        return result;
    }

    /**
     * An empty pack or restriction imposes nothing. Otherwise the pack must be unlocked and the
     * restriction's condition group met. The non-short-circuit & evaluates both checks.
     */
    public boolean isAvailable (String _contractId)
    {
        String pack = ContractManager.getContractPack(_contractId);
        String restriction = ContractManager.getContractRestriction(_contractId);
        boolean package_restriction = true;
        if (!pack.equals(""))
        {
            package_restriction = ServiceLocator.getUserProfile().getPackManager().isPackUnlocked(pack);
        }
        boolean new_restriction = true;
        if (!restriction.equals(""))
        {
            ConditionGroup group = ConditionGroup.loadByKey(restriction);
            new_restriction = group.isMet();
        }

        return (package_restriction & new_restriction);
    }

    public ArrayList<String> getContractIds (String _id)
    {
        HashMap<String, Object> info = ServiceLocator.getKeyValueStore().getObjectInfo(_id);
        ArrayList<String> contracts = info.containsKey("contracts") ? (ArrayList<String>) info.get("contracts") : new ArrayList<String>();
        return contracts;
    }

    /**
     * Without "contracts" in the building info the result is empty. When "contracts_with_pack"
     * names an unlocked pack with items, those items alone are returned. Otherwise the regular
     * list is filtered through isAvailable.
     */
    public ArrayList<String> getAvailableContracts (String _id)
    {
        ArrayList<String> result = new ArrayList<String>();
        HashMap<String, Object> info = ServiceLocator.getKeyValueStore().getObjectInfo(_id);
        if (info.containsKey("contracts"))
        {
            ArrayList<String> contractsList = (ArrayList<String>) info.get("contracts");
            if (info.containsKey("contracts_with_pack"))
            {
                HashMap<String, Object> packInfo = (HashMap<String, Object>) info.get("contracts_with_pack");
                ArrayList<String> itemsList = (ArrayList<String>) packInfo.get("items");
                String pack = String.valueOf(packInfo.get("pack"));
                boolean localResult = false;
                // A missing pack reads as the string "null" through String.valueOf and is treated
                // as locked.
                if (!pack.equals("null"))
                {
                    localResult = ServiceLocator.getUserProfile().getPackManager().isPackUnlocked(pack);
                }
                if (localResult)
                {
                    for (String cont : itemsList)
                    {
                        result.add(cont);

                    }
                }
            }
            if (result.size() == 0)
            {
                for (String s : contractsList)
                {
                    if (isAvailable(s))
                    {
                        result.add(s);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Order follows the config map's iteration order.
     */
    public static ArrayList<String> getContractsByPack (String _string)
    {
        HashMap<String, Object> contracts = (HashMap<String, Object>) GameConfig.getInstance().getContracts();
        ArrayList<String> result = new ArrayList<String>();
        for (String key : contracts.keySet())
        {
            HashMap<String, Object> item = (HashMap<String, Object>) contracts.get(key);
            boolean pack = item.containsKey("pack") && ((String)item.get("pack")).equals(_string);
            if (pack)
            {
                result.add(key);
            }
        }
        return  result;
    }

    /**
     * Sets the player's stock of every "resource" outcome of the pack's contracts to zero by
     * adding the negative of the current count.
     */
    private void clearPackResources(String _packName)
    {
        ArrayList<String> contractIds = getContractsByPack(_packName);
        for (String id : contractIds)
        {
            ArrayList<HashMap> workingResources = (ArrayList<HashMap>) (ArrayList) getOutcomingResources(id);
            if (workingResources == null)
            {
                workingResources = new ArrayList<HashMap>();
            }
            for (HashMap h : workingResources)
            {
                String type = (String) h.get("type");
                String name = (String) h.get("name");
                if (type.equals("resource"))
                {
                    long amount = ServiceLocator.getUserProfile().getResources().getResourceCount(name);
                    ServiceLocator.getUserProfile().getResources().addResource(name, -amount);
                }
            }
        }
    }

    /**
     * Counts across all buildings and every status. A contract listing the resource twice counts
     * twice. Contract data comes from the purchase manager, not directly from the config.
     */
    public int countContractsForResource(String _resName)
    {
        int result = 0;
        for (String key : contractsByBuilding.keySet())
        {
            ArrayList<Contract> contractsInBuilding = (ArrayList<Contract>) contractsByBuilding.get(key);
            for (Contract c : contractsInBuilding)
            {
                HashMap<String, Object> contractHash = ServiceLocator.getPurchaseManager().getContractData(c.getId());
                ArrayList<HashMap> result1 = (ArrayList<HashMap>) contractHash.get("outcoming_resources");
                if (result1 != null)
                {
                    for (HashMap hh : result1)
                    {
                        String getRes = (String) hh.get("name");
                        if (getRes.equals(_resName))
                        {
                            result++;
                        }
                    }
                }
            }
        }
        return result;
    }
}
