/*
 * Tracks the contracts that buildings run, kept per building in one map, and works out their
 * costs, timing and rewards from the static contract table. A contract is added only when the
 * building has room and, if asked, its money, energy and incoming resources can be paid; enchants
 * may shorten its duration. update() must be called regularly: it completes running contracts
 * whose time is up and deletes those marked by a pack-lock notification. The reward methods (exp,
 * money1, resources, bonuses) read only completed contracts of a building. save() and load() turn
 * the per-building lists into plain maps and lists and back.
 */
package com.garsanex.android.island.contracts;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.bonuses.Bonus;
import com.garsanex.android.island.bonuses.BonusDropItem;
import com.garsanex.android.island.buildings.BusinessHall;
import com.garsanex.android.island.buildings.ContractBuilding;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.restrictions.Restriction;
import com.garsanex.android.island.services.GameService;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.Badge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.Set;

public class ContractsManager {

    /**
     * Status values stored in Contract. The code below compares against the literals 0, 1 and 2
     * directly. Status 3, which has no constant here, is set by the pack-lock observer and makes
     * update() drop the contract.
     */
    public final static int CONTRACT_STATUS_INITIALIZED = 0;
    public final static int CONTRACT_STATUS_RUNNING = 1;
    public final static int CONTRACT_STATUS_COMPLETED = 2;

    /**
     * Keys read from each entry of StaticInfo's contract table, which maps a contract id to its
     * settings map.
     */
    public static final String CONTRACT_INFO_MONEY1_PRICE_KEY = "money1";
    public static final String CONTRACT_INFO_MONEY2_PRICE_KEY = "money2";
    public static final String CONTRACT_INFO_DURATION_KEY = "duration";
    public static final String CONTRACT_INFO_ENERGY_PRICE_KEY = "energy";
    public static final String CONTRACT_INFO_OUTCOMING_RESOURCE_KEY = "outcoming_resources";
    public static final String CONTRACT_INFO_INCOMING_RESOURCE_KEY = "incoming_resources";
    public static final String CONTRACT_INFO_EXP_KEY = "exp";
    public static final String CONTRACT_INFO_BONUS_KEY = "bonus";
    public static final String CONTRACT_INFO_GROUP_KEY = "group";
    public static final String CONTRACT_INFO_PACK = "pack";
    public static final String CONTRACT_INFO_MONEY1_AWARD = "money1_award";
    public static final String CONTRACT_INFO_BADGE_KEY = "badge_name";

    /**
     * Maps a building's uniq value, turned into a String, to an ArrayList<Contract> of that
     * building's contracts. The value type is Object, so every reader casts it.
     */
    private HashMap<String,Object> mContracts = new HashMap<>();

    public ContractsManager ()
    {
        // Registers the pack-lock observer for the manager's whole lifetime, so each new manager
        // adds one more observer to the default center.
        NotificationCenter.defaultCenter().addObserver(mNotifyContractPackLock);

    }

    /**
     * Handles "NotifyPackLock" messages, where the sender is the pack name. The resource stripping
     * runs before the empty check, so the warehouse is cleaned even when no building has
     * contracts. Matching contracts are only marked with status 3 here; update() removes them
     * later.
     */
    private NotificationObserver mNotifyContractPackLock = new NotificationObserver("NotifyPackLock")
    {
        @Override
        public void onMessage(Object sender, Object data)
        {
            String pack = (String)sender;
            removeOutComingResFromWarehouse(pack);
            if(mContracts.size() == 0)
                return;

            for(String build_name : mContracts.keySet()) {
                ArrayList<Contract> contracts = getBuildingContracts(build_name);
                for(Contract c : contracts) {
                    String buildPack = getPack(c.getId());
                    // getPack returns "" for contracts with no pack, so the empty check keeps
                    // pack-less contracts from being matched.
                    if(!buildPack.equals("") && buildPack.equals(pack))
                        c.setStatus(3);
                }
            }
        }
    };

    /**
     * Drops every building's contracts; nothing is saved or refunded.
     */
    public void reset()
    {
        mContracts.clear();
    }

    /**
     * Produces one entry per building key, holding a list of each Contract's own saved map in list
     * order.
     */
    public HashMap<String, Object> save ()
    {
        HashMap<String,Object> result = new HashMap<>();
        for(String name : mContracts.keySet()) {
            ArrayList<Contract> contracts = (ArrayList<Contract>)mContracts.get(name);
            ArrayList<Object> savedData = new ArrayList<>();
            for(Contract c : contracts) {
                savedData.add(c.save());
            }
            result.put(name, savedData);
        }
        return result;
    }

    /**
     * Entries already in the manager are kept; a building present in data gets its list replaced.
     * Buildings whose saved list is empty get no entry. A null data map does nothing.
     */
    public void load (HashMap<String, Object> data)
    {
        if(data == null)
            return;

        for(String building : data.keySet()) {
            ArrayList<HashMap> saved = (ArrayList<HashMap>)data.get(building);
            ArrayList<Contract> cons = new ArrayList<>();
            for(HashMap s : saved) {
                Contract c = new Contract();
                c.load(s);
                cons.add(c);
            }
            if(cons.size() > 0)
                mContracts.put(building, cons);
        }
    }

    /**
     * Returns the static duration in seconds, or 0 when the id is not in the table.
     */
    public static int getDurationBuId (String id)
    {
        HashMap<String,Object> contracts = StaticInfo.instance().getContracts();
        if(contracts.containsKey(id)) {
            HashMap<String, Object> contract = (HashMap<String, Object>) contracts.get(id);
            return AndroidHelpers.getIntValue(contract.get(CONTRACT_INFO_DURATION_KEY));
        }
        return 0;
    }

    /**
     * Returns null for an unknown id, unlike getPack and getRestriction, which return "".
     */
    public static String getGroupById (String id)
    {
        HashMap<String,Object> contracts = StaticInfo.instance().getContracts();
        if(contracts.containsKey(id)) {
            HashMap<String, Object> contract = (HashMap<String, Object>) contracts.get(id);
            return (String)contract.get(CONTRACT_INFO_GROUP_KEY);
        }
        return null;
    }

    /**
     * Returns "" when the id is unknown or the contract has no pack; callers test for "" to mean
     * no pack.
     */
    public static String getPack (String id)
    {
        HashMap<String,Object> contracts = StaticInfo.instance().getContracts();
        if(contracts.containsKey(id)) {
            HashMap<String, Object> contract = (HashMap<String, Object>) contracts.get(id);
            if(contract.containsKey(CONTRACT_INFO_PACK))
                return (String)contract.get(CONTRACT_INFO_PACK);
        }
        return "";
    }
    /**
     * Returns the restriction string for Restriction.makeRestriction, or "" when there is none.
     */
    public static String getRestriction (String id)
    {
        HashMap<String,Object> contracts = StaticInfo.instance().getContracts();
        if(contracts.containsKey(id)) {
            HashMap<String, Object> contract = (HashMap<String, Object>) contracts.get(id);
            if(contract.containsKey("restriction"))
                return (String)contract.get("restriction");
        }
        return "";
    }




    /**
     * Remaining time in milliseconds, from the start time plus the duration in seconds. Example:
     * start 10000, duration 30, now 25000 gives 10000 + 30000 - 25000 = 15000. The result turns
     * negative once the contract is overdue.
     */
    public static long getTimeToEndInMillis (Contract c)
    {
        int duration = c.getDuration();
        return c.getStartTime() + duration*1000 - System.currentTimeMillis();
    }

    /**
     * The id must be in the static table; otherwise contract is null and the get throws
     * NullPointerException. The same holds for the other non-static lookups below that do not test
     * containsKey first.
     */
    public static String getBonus (String id)
    {
        HashMap<String,Object> contracts = StaticInfo.instance().getContracts();
        HashMap<String,Object> contract = (HashMap<String,Object>)contracts.get(id);
        return (String)contract.get(CONTRACT_INFO_BONUS_KEY);
    }

    /**
     * Returns the static list itself, or null when the contract produces no resources. Several
     * rules below depend on that null.
     */
    public ArrayList<Object> getOutcomingResources (String id)
    {
        HashMap<String,Object> contracts = StaticInfo.instance().getContracts();
        HashMap<String,Object> contract = (HashMap<String,Object>)contracts.get(id);
        return (ArrayList<Object>)contract.get(CONTRACT_INFO_OUTCOMING_RESOURCE_KEY);
    }

    /**
     * Only completed contracts with no outcoming resources give exp here. Example: two completed
     * contracts worth 5 and 7 exp, the second having outcoming resources, give 5.
     */
    public int getExpAwardToDrop (String build_name)
    {
        int exp = 0;
        ArrayList<Contract> contracts = getBuildingContracts(build_name);

        for(Contract c : contracts) {
            if(c.getStatus() == 2 && (getOutcomingResources(c.getId()) == null))
                exp += getExpAward(c.getId());

        }
        return exp;
    }

    /**
     * Adds the money1 award of every completed contract, whether or not it has outcoming
     * resources.
     */
    public int getMoney1AwardToDrop (String build_name)
    {
        int money1 = 0;
        ArrayList<Contract> contracts = getBuildingContracts(build_name);

        for(Contract c : contracts) {
            if(c.getStatus() == 2)
                money1 += getMoney1Award(c.getId());

        }
        return money1;
    }

    public int getMoney1Award(String id)
    {
        HashMap<String,Object> contracts = StaticInfo.instance().getContracts();
        HashMap<String,Object> contract = (HashMap<String,Object>)contracts.get(id);

        if(contract.containsKey(CONTRACT_INFO_MONEY1_AWARD))
            return AndroidHelpers.getIntValue(contract.get(CONTRACT_INFO_MONEY1_AWARD));
        else
            return 0;
    }


    private int getExpAward(String id)
    {
        HashMap<String,Object> contracts = StaticInfo.instance().getContracts();
        HashMap<String,Object> contract = (HashMap<String,Object>)contracts.get(id);

        if(contract.containsKey(CONTRACT_INFO_EXP_KEY))
            return AndroidHelpers.getIntValue(contract.get(CONTRACT_INFO_EXP_KEY));
        else
            return 0;
    }

    /**
     * Counts every contract that is not completed, so initialized (0) and pack-locked (3)
     * contracts also take up slots against maxContract.
     */
    public int contractsInProgress(String building)
    {
        int res = 0;
        ArrayList<Contract> contracts = getBuildingContracts(building);
        for(Contract c : contracts) {
            if(c.getStatus() != 2)
                res++;
        }
        return res;
    }

    /**
     * Reads "max_contract" from the map object info looked up by building name, not by uniq id.
     */
    public int maxContract(String name)
    {
        HashMap<String,Object> tmp = ServiceLocator.getMapObjectInfo().info(name);
        return AndroidHelpers.getIntValue(tmp.get("max_contract"));
    }



    /**
     * Order matters: the capacity check comes first, then the cost check, then the costs are
     * applied, and only then is the contract built. A failed check returns silently with nothing
     * charged. The apply calls' return values are ignored because canAddContract has already
     * covered all three.
     */
    public void addContract(Building building, String contract_id, boolean start, boolean applyCosts) {

        String building_id = String.valueOf(building.getUniq());
        int inProgress = contractsInProgress(building_id);
        int maxContract = maxContract(building.name());
        if(inProgress >= maxContract)
            return;

        // When costs are to be applied but cannot be paid, no contract is added.
        if(applyCosts && !canAddContract(contract_id))
            return;
        if(applyCosts) {
            applyMoney(contract_id);
            applyEnergy(contract_id);
            applyResources(contract_id);
        }
        Contract contract = new Contract(contract_id, building_id);
        // Each enchant that has an "enchantContractTime" handler rolls once. When the random float
        // in [0,1) is at or below its probability, its value is subtracted from the multiplier.
        // Example: two enchants with value 0.2 that both fire give 0.6, so a 100-second contract
        // becomes getIntValue(60.0).
        double multDuration = 1.0;
        for(String enchant : building.getEnchants()) {
            if(!ServiceLocator.getEnchantService().getEnchantHandlerNames(enchant).contains("enchantContractTime"))
                continue;
            // A new Random is created for each roll.
            if(new Random().nextFloat() <= AndroidHelpers.getFloatValue(ServiceLocator.getEnchantService().enchantProbability(enchant, "enchantContractTime")))
                multDuration -= ServiceLocator.getEnchantService().enchantValue(enchant, "enchantContractTime");
        }
        contract.setDuration(AndroidHelpers.getIntValue(contract.getDuration() * multDuration));
        addContract(building.getUniq(), contract, start);
    }






    /**
     * Reuses the stored list when the building already has one; otherwise a new list is stored
     * under the key. Starting happens before the contract is added.
     */
    private void addContract(Object building_id, Contract contract, boolean start) {

        String key = String.valueOf(building_id);
        ArrayList<Contract> buildContracts = new ArrayList<>();
        if (this.mContracts.containsKey(key)) {
            buildContracts = (ArrayList<Contract>) mContracts.get(key);
        }

        if (start)
            contract.start();

        buildContracts.add(contract);
        mContracts.put(key, buildContracts);
    }


    @Deprecated
    public void removeAllContracts()
    {
        mContracts.clear();
    }

    /**
     * Removes the whole list for that building; its contracts are neither stopped nor paid out.
     */
    public void removeContracts(String build_id)
    {
        mContracts.remove(build_id);
    }

    /**
     * Collects the bonus names of all completed contracts first, then builds each Bonus and
     * concatenates the items its apply() returns, in contract order.
     */
    public ArrayList<BonusDropItem> getDropBonus (String build_name){

        ArrayList<Contract> contracts = getBuildingContracts(build_name);
        ArrayList<BonusDropItem> result = new ArrayList<>();
        ArrayList<String> bonuses = new ArrayList<>();
        for(Contract c : contracts) {
            if(c.getStatus() == 2) {
                String bonus = getBonus(c.getId());
                if(bonus != null)
                    bonuses.add(bonus);
            }
        }
        for(String bonus : bonuses) {
            Bonus b = Bonus.makeBonus(bonus);
            ArrayList<BonusDropItem> bonusDropItems = b.apply();
            result.addAll(bonusDropItems);
        }
        return result;
    }

    /**
     * Flattens the outcoming resource entries of all completed contracts into one list; contracts
     * without outcoming resources add nothing.
     */
    public ArrayList<Object> getDrop (String build_name)
    {
        ArrayList<Contract> contracts = getBuildingContracts(build_name);
        ArrayList<Object> result = new ArrayList<>();
        for(Contract c : contracts) {
            if(c.getStatus() == 2) {
                ArrayList<Object> resources = getOutcomingResources(c.getId());
                if(resources != null) {
                    for(Object res : resources) {
                        result.add(res);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Removes every entry with that contract id, not just the first. The removal runs on a
     * separate list so the list being iterated is not changed during the loop. The put stores the
     * same list object again.
     */
    public void removeContract (String build_name, String contract_id) {

        if (this.mContracts.containsKey(build_name)) {
            ArrayList<Contract> contracts = (ArrayList<Contract>) this.mContracts.get(build_name);
            ArrayList<Contract> toDelete = new ArrayList<>();
            for(Contract contract : contracts) {

                if(contract.getId().equals(contract_id))
                    toDelete.add(contract);
            }

            for(Contract c : toDelete)
                contracts.remove(c);

            mContracts.put(build_name, contracts);
        }
    }

    /**
     * When the building has contracts, this returns the stored list itself, so changes to it
     * change the manager's state. Otherwise it returns a new empty list that is not stored.
     */
    public ArrayList<Contract> getBuildingContracts (String build_uniq) {

        ArrayList<Contract> result = new ArrayList<>();
        if(mContracts.containsKey(build_uniq))
            result = (ArrayList<Contract>)mContracts.get(build_uniq);

        return result;
    }

    /**
     * The result is not de-duplicated: each building instance whose contract list holds the id
     * adds its name once, so the same name can appear several times across the current map, the
     * shared maps and the warehouse.
     */
    public ArrayList<String> getBuildingsNamesWithContract (String contractId) {

        ArrayList<String> result = new ArrayList<>();

        GameService gameService = ServiceLocator.getGameService();
        LogicMap map = gameService.getCurrentMap();

        //
        // Собираем здания которые находятся на текущей карте
        //
        for(Building realBuildings : map.allBuildings()) {
            // Uses the static contract list of the building's type, not the contracts the building
            // is running.
            ArrayList<String> buildingContracts = getContractsList(realBuildings.name());
            if(buildingContracts != null) {
                for (String c : buildingContracts) {
                    if (c.equals(contractId)) {
                        result.add(realBuildings.name());
                        break;
                    }
                }
            }
        }

        //
        // Собираем здания которые находятся на шарительных картах (если они активны)//
        for(int index : map.getSharedMapIndexes()) {
            // The current map is skipped here because its buildings were already collected above,
            // and inactive shared maps are ignored.
            if(index != map.getMapIndex() && ServiceLocator.getGameService().isMapActive(index) == true ) {
                HashMap<String,Object> shared_map = gameService.getMapData(index);
                if(shared_map != null) {
                    // Shared maps are read from their raw saved data, so each building's
                    // "contracts" list comes from that data rather than from the static info.
                    ArrayList<HashMap> b = (ArrayList<HashMap>)shared_map.get("buildings");
                    for(HashMap build : b) {
                        if(build.containsKey("contracts")) {
                            ArrayList<String> buildingContracts = (ArrayList<String>) build.get("contracts");
                            for (String c : buildingContracts) {
                                if (c.equals(contractId)) {
                                    result.add(String.valueOf(build.get("name")));
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Warehouse objects are checked against their static info, looked up by object name.
        for (HashMap<String,Object> object : ServiceLocator.getWarehouse().getObjects()) {
            String name =  (String)object.get("name");

            HashMap<String, Object> wrObjectInfo = ServiceLocator.getMapObjectInfo().info(name);

            if(wrObjectInfo.containsKey("contracts")) {

                ArrayList<String> buildingContracts = (ArrayList<String>) wrObjectInfo.get("contracts");

                for(String b_contract : buildingContracts) {
                    if(b_contract.equals(contractId)) {
                        result.add(String.valueOf(wrObjectInfo.get("name")));
                        break;
                    }
                }
            }

        }
        return result;
    }

    /**
     * Returns the first contract with that id on the building, or null when there is none.
     */
    public Contract getContract(String building_id, String contract_id)
    {
        if (mContracts.containsKey(building_id)) {
            ArrayList<Contract> buildContracts = getBuildingContracts(building_id);
            for(Contract contract : buildContracts) {
                if (contract.getId().equals(contract_id))
                    return contract;
            }
        }
        return null;
    }


    /**
     * Returns the live map, not a copy.
     */
    public HashMap<String,Object> getContracts() { return mContracts; }


    /**
     * Stops every entry with that id on the building, not just the first.
     */
    public void stopContract (String buildingId, String contractId) {
        ArrayList<Contract> buildContracts = getBuildingContracts(buildingId);
        for(Contract contract : buildContracts) {
            if(contract.getId().equals(contractId)) {
                contract.stop();
            }
        }
    }

    public void stopContracts (String buildingId) {
        ArrayList<Contract> buildContracts = getBuildingContracts(buildingId);
        for(Contract contract : buildContracts) {
            contract.stop();
        }
    }



    /**
     * Like stopContract, this starts every matching entry.
     */
    public void startContract (String buildingId, String contractId) {
        ArrayList<Contract> buildContracts = getBuildingContracts(buildingId);
        for(Contract contract : buildContracts) {
            if(contract.getId().equals(contractId)) {
                contract.start();
            }
        }
    }

    public void startContracts (String buildingId) {
        ArrayList<Contract> buildContracts = getBuildingContracts(buildingId);
        for(Contract contract : buildContracts) {
                contract.start();
        }
    }


    /**
     * True when at least one contract on the building has status 2.
     */
    public boolean haveCompleteContract (String buildingId) {
        boolean result = false;
        ArrayList<Contract> buildContracts = getBuildingContracts(buildingId);
        for(Contract contract : buildContracts) {
            if(contract.getStatus() == 2) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Must be called repeatedly; it is the only place where time-based completion and the removal
     * of status-3 contracts happen.
     */
    public void update ()
    {
        if(mContracts.size() ==  0)
            return;

        ArrayList<Contract> buildContracts;
        ArrayList<Contract> toDelete = new ArrayList<>();

        Set<String> buildKeys = mContracts.keySet();

        for(String key : buildKeys) {
            buildContracts = getBuildingContracts(key);

            // Контракты с заблокированным паком удаляются, остальные завершаются по истечении времени
            for(Contract bcontract : buildContracts) {
                if(bcontract.getStatus() == 3) {
                    toDelete.add(bcontract);
                    continue;
                }
                // Skips completed and merely initialized contracts, so only started ones finish.
                // Example: start 10000 ms and duration 30 s finish once the clock reaches 40000.
                // The long cast keeps duration * 1000 from overflowing int.
                if(bcontract.getStatus() != 2 && bcontract.getStatus() != 0 && (bcontract.getStartTime() + (long)bcontract.getDuration() * 1000 <= System.currentTimeMillis()))
                    bcontract.complete();
            }
        }
        // Removal runs after the scan so no building list is changed while it is being iterated.
        if(toDelete.size() >0) {
            for(Contract c : toDelete) {
                ArrayList<Contract> tmp = (ArrayList<Contract>)mContracts.get(c.getBuildingId());
                if(tmp != null && tmp.size()>0) {
                    tmp.remove(c);

                    // For each removed contract, every outcoming entry of type "resource" has its
                    // current count passed to the resource manager's applyResource.
                    ArrayList<HashMap> outRes = (ArrayList<HashMap>)(ArrayList)getOutcomingResources(c.getId());
                    if(outRes != null) {
                        for(HashMap resource : outRes) {
                            String typeRes = (String) resource.get("type");
                            String name = (String) resource.get("name");
                            if(typeRes.equals("resource")) {
                                long countRes = ServiceLocator.getProfileState().getResourceManager().resourceCount(name);
                                ServiceLocator.getProfileState().getResourceManager().applyResource(name, countRes);
                            }
                        }
                    }

                }

                // Clears the badge of the building on the current map whose uniq matches the
                // stored string id. Each match is cast to ContractBuilding.
                for(Building bld : ServiceLocator.getGameService().getCurrentMap().allBuildings()) {
                    if(bld.getUniq() == AndroidHelpers.getLongValue(c.getBuildingId())) {
                        Badge badgeImage = ((ContractBuilding)bld).getBadge();
                        if(badgeImage != null)
                            badgeImage.removeBadge();
                    }
                }

            }
        }
    }

    /**
     * True only when money, incoming resources and energy can all be paid; evaluation stops at the
     * first check that fails.
     */
    public boolean canAddContract(String id)
    {
        return canApplyMoney(id) && canApplyResources(id) && canApplyEnergy(id);
    }

    public boolean canApplyMoney(String id)
    {
        int money1 = getMoney1(id);
        int money2 = getMoney2(id);

        // Costs are passed as negative deltas, so a price of 50 is checked as -50.
        boolean res1 = ServiceLocator.getProfileState().canApplyMoney1(-money1);
        boolean res2 = ServiceLocator.getProfileState().canApplyMoney2(-money2);

        return res1 && res2;
    }

    public boolean canApplyEnergy(String id)
    {
        int energy = getEnergy(id);
        return ServiceLocator.getProfileState().canApplyEnergy(-energy);
    }

    /**
     * Checks before charging, so it either deducts both money kinds or changes nothing and returns
     * false.
     */
    public boolean applyMoney (String id)
    {
        int money1 = getMoney1(id);
        int money2 = getMoney2(id);

        if(canApplyMoney(id) == false)
            return false;

        ServiceLocator.getProfileState().applyMoney1(-money1);
        ServiceLocator.getProfileState().applyMoney2(-money2);

        return true;
    }

    public boolean applyEnergy (String id)
    {
        int energy = getEnergy(id);

        if(canApplyEnergy(id) == false)
            return false;
        ServiceLocator.getProfileState().applyEnergy(-energy);
        return true;
    }

    /**
     * Each incoming entry needs "name" and "count"; the count is passed to applyResource as
     * stored. A contract with no incoming list succeeds without changes.
     */
    public boolean applyResources (String id)
    {
        if(canApplyResources(id) == false)
            return false;

        ArrayList<Object> resources = getIncomingResources(id);
        if(resources != null) {
            for(Object o : resources) {
                HashMap<String,Object> res = (HashMap<String,Object>)o;
                String resource = (String)res.get("name");
                int count = AndroidHelpers.getIntValue(res.get("count"));
                ServiceLocator.getProfileState().getResourceManager().applyResource(resource, count);
            }
        }

        return true;
    }

    /**
     * Returns false at the first resource that cannot be applied; a missing list counts as
     * payable.
     */
    public boolean canApplyResources (String id)
    {
        ArrayList<Object> resources = getIncomingResources(id);
        if(resources == null)
            return true;

        for(Object o : resources) {
            HashMap<String,Object> res = (HashMap<String,Object>)o;
            String resource = (String)res.get("name");
            int count = AndroidHelpers.getIntValue(res.get("count"));
            boolean res1 = ServiceLocator.getProfileState().getResourceManager().canApplyResource(resource, count);
            if(res1 == false)
                return false;

        }
        return true;
    }


    public HashMap<String,Object> getContractsInfo(String id)
    {
        HashMap<String,Object> contracts = StaticInfo.instance().getContracts();
        return (HashMap<String,Object>)contracts.get(id);
    }

    public ArrayList<Object> getIncomingResources (String id)
    {
        HashMap<String,Object> contracts = StaticInfo.instance().getContracts();
        HashMap<String,Object> contract = (HashMap<String,Object>)contracts.get(id);

        return (ArrayList<Object>)contract.get(CONTRACT_INFO_INCOMING_RESOURCE_KEY);
    }

    /**
     * A missing price key is passed to getIntValue as null.
     */
    public int getMoney1 (String id)
    {
        HashMap<String,Object> contracts = StaticInfo.instance().getContracts();
        HashMap<String,Object> contract = (HashMap<String,Object>)contracts.get(id);

        return AndroidHelpers.getIntValue(contract.get(CONTRACT_INFO_MONEY1_PRICE_KEY));
    }

    public int getMoney2 (String id)
    {
        HashMap<String,Object> contracts = StaticInfo.instance().getContracts();
        HashMap<String,Object> contract = (HashMap<String,Object>)contracts.get(id);

        return AndroidHelpers.getIntValue(contract.get(CONTRACT_INFO_MONEY2_PRICE_KEY));
    }

    public int getEnergy (String id)
    {
        HashMap<String,Object> contracts = StaticInfo.instance().getContracts();
        HashMap<String,Object> contract = (HashMap<String,Object>)contracts.get(id);

        return AndroidHelpers.getIntValue(contract.get(CONTRACT_INFO_ENERGY_PRICE_KEY));
    }

    /**
     * True only while a contract with that id has status 1.
     */
    public boolean isPerforming(String conractId, String building)
    {
        ArrayList<Contract> contracts = getBuildingContracts(building);
        for(Contract c : contracts) {
            if(c.getId().equals(conractId) && c.getStatus() == 1)
                return true;
        }
        return false;
    }

    public static String getBadgeName(String conractId)
    {
        HashMap<String,Object> contracts = StaticInfo.instance().getContracts();
        HashMap<String,Object> contract = (HashMap<String,Object>)contracts.get(conractId);
        return (String)contract.get(CONTRACT_INFO_BADGE_KEY);
    }
    public static String getPulseBadgeName(String conractId)
    {
        HashMap<String,Object> contracts = StaticInfo.instance().getContracts();
        HashMap<String,Object> contract = (HashMap<String,Object>)contracts.get(conractId);
        return (String)contract.get("pulse_badge_name");
    }

    /**
     * Returns the "complete_price" value only when it is positive; a missing, zero or negative
     * price gives 0.
     */
    public int getCompletePrice (String conractId)
    {
        HashMap<String, Object> contracts = StaticInfo.instance().getContracts();
        HashMap<String, Object> contract = (HashMap<String, Object>) contracts.get(conractId);
        if (contract.containsKey("complete_price")) {
            int price = AndroidHelpers.getIntValue((contract.get("complete_price")));
            if (price > 0)
                return price;
        }
        return 0;
    }

    /**
     * Looks up the business hall element whose id equals the cell's id; without a break the last
     * match wins. Example: resource "wood" uses the counter
     * "count_contract_resource_wood_show_times". The counter grows on every call where the cell is
     * found, so only the first such call sets mCellCount to 1 and returns true.
     */
    public boolean checkForResourceFirstShow(BusinessHall.Cell cell)
    {
        boolean res = false;
        HashMap<String,Object> business_hall = StaticInfo.instance().getBusinessHall();
        ArrayList<HashMap> elements = (ArrayList<HashMap>)business_hall.get("elements");

        HashMap<String, Object> current_cell = null;
        for(HashMap element : elements) {

            if(element.get("id").equals(cell.mCellId))
                current_cell = element;
        }

        if(current_cell != null) {

            String first_time_key = "count_contract_resource_";
            String resource = String.valueOf(current_cell.get("resource"));

            first_time_key += resource;
            first_time_key += "_show_times";

            long times_showed = AchievementsLogic.sharedLogic().valueForCounter(first_time_key);
            if(times_showed <1) {
                cell.mCellCount = 1;
                res = true;
            }

            AchievementsLogic.sharedLogic().addValue(1L, first_time_key);
        }

        return res;

    }

    /**
     * An empty pack or restriction counts as no condition. The single & means the restriction is
     * checked even when the pack test has already failed.
     */
    public boolean isContractEnable (String contractId) {
        String pack_name = getPack(contractId);
        String restriction = getRestriction(contractId);
        boolean res1 = pack_name.equals("") ? true : ServiceLocator.getProfileState().contentManager().containsPack(pack_name);
        boolean res2 = restriction.equals("") ? true : Restriction.makeRestriction(restriction).check();

        return res1 & res2;
    }

    /**
     * Returns the static list of the building type, or a new empty list when it has none.
     */
    public ArrayList<String> getContractsList (String building_name) {

        HashMap<String,Object> info = ServiceLocator.getMapObjectInfo().info(building_name);
        if(info.containsKey("contracts"))
            return (ArrayList<String>)info.get("contracts");

        return new ArrayList<>();
    }

    /**
     * When the building type has a "contracts_with_pack" block whose pack the profile owns, its
     * items are returned as they are, without the isContractEnable filter. Only when that gives
     * nothing, including an owned pack with no items, are the plain contracts filtered by
     * isContractEnable instead.
     */
    public ArrayList<String> getEnableContractsList(String building_name) {

        ArrayList<String> result = new ArrayList<>();
        HashMap<String,Object> info = ServiceLocator.getMapObjectInfo().info(building_name);
        if(info.containsKey("contracts") == false)
            return result;

        ArrayList<String> with_packs = new ArrayList<>();
        ArrayList<String> without_packs = new ArrayList<>();

        without_packs = (ArrayList<String>)info.get("contracts");

        if(info.containsKey("contracts_with_pack")) {
            HashMap<String,Object> pack_contracts = (HashMap<String,Object>)info.get("contracts_with_pack");
            with_packs = (ArrayList<String>)pack_contracts.get("items");

            String pack_name = String.valueOf(pack_contracts.get("pack"));

            // String.valueOf turns a missing "pack" value into "null", so that text is treated as
            // no pack.
            if(pack_name.equals("null") == false && ServiceLocator.getProfileState().contentManager().containsPack(pack_name)) {
                for(String item : with_packs) {
                    result.add(item);
                }
            }
        }

        if(result.size() == 0) {
            for (String item : without_packs) {
                if (isContractEnable(item))
                    result.add(item);
            }
        }

        return result;
    }

    /**
     * Scans every static contract; the order of ids follows the HashMap's key set.
     */
    public static ArrayList<String> getContractsByPack(String pack_name)
    {
        HashMap<String,Object>contracts = StaticInfo.instance().getContracts();

        ArrayList<String> result = new ArrayList<>();

        Set<String> ids = contracts.keySet();

        for(String key : ids)
        {
            HashMap<String,Object> contract = (HashMap<String,Object>)contracts.get(key);

            if(contract.containsKey(CONTRACT_INFO_PACK))
            {
                String pack = (String)contract.get(CONTRACT_INFO_PACK);
                if(pack.equals(pack_name))
                    result.add(key);
            }
        }

        return result;
    }


    /**
     * For every contract of the pack, each outcoming entry of type "resource" has its negated
     * current count passed to addResource.
     */
    private void removeOutComingResFromWarehouse(String pack_name) {

        ArrayList<String> contracts = getContractsByPack(pack_name);
        for(String id_contract : contracts) {

            ArrayList<HashMap> outRes = (ArrayList<HashMap>)(ArrayList)getOutcomingResources(id_contract);
            if(outRes == null)
                continue;
            for(HashMap resource : outRes) {
                String typeRes = (String) resource.get("type");
                String name = (String) resource.get("name");
                if(typeRes.equals("resource")) {
                    long countRes = ServiceLocator.getProfileState().getResourceManager().resourceCount(name);
                    ServiceLocator.getProfileState().getResourceManager().addResource(name, -countRes);
                }
            }
        }

    }

    /**
     * Counts one per matching outcoming entry across all buildings' contracts, whatever their
     * status. A contract that lists the resource twice counts twice. Contract info is looked up
     * through the ServiceLocator's manager rather than this instance.
     */
    public int contractCountInFabric(String resource_name) {
        int res = 0;

        Set<String> keys = mContracts.keySet();
        for(String key : keys) {
            ArrayList<Contract> contracts = (ArrayList<Contract>)mContracts.get(key);
            for(Contract c : contracts) {
                String id = c.getId();
                HashMap<String,Object> info = ServiceLocator.getContractsManager().getContractsInfo(id);

                ArrayList<HashMap> out_res = (ArrayList<HashMap>)info.get(CONTRACT_INFO_OUTCOMING_RESOURCE_KEY);
                if(out_res != null) {
                    for(HashMap out : out_res) {
                        String name = (String) out.get("name");

                        if(name.equals(resource_name))
                            res++;
                    }
                }
            }
        }
        return res;
    }

}
