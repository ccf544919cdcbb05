package com.garsanex.android.island;
import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.TimeSource;
import com.garsanex.android.island.bonuses.Bonus;
import com.garsanex.android.island.bonuses.BonusDropItem;
import com.garsanex.android.island.bonuses.BonusManager;
import com.garsanex.android.island.buildings.AdminBuilding;
import com.garsanex.android.island.buildings.BusinessHall;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.map.BuildingLogicHelper;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.services.EnchantService;
import com.garsanex.android.island.services.GameService;
import com.garsanex.android.island.services.MapStateService;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.InfinityMarathonWindow;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;
import org.cocos2d.nodes.CCDirector;

public class Game implements AchievementsLogic.AchievementsDelegate, GameService {


    boolean _shownUnlockRegionDialog;
    HashMap<String,HashMap<String, Object>> mMarathonReward = new HashMap<>();

    int marathonDay;
    int marathonWeek;
    int lastMarathon;

    private LogicMap mCurrentMap;

    private BonusManager _bonusManager;


    private void generateMarathonReward()
    {
        int min = Math.max(marathonDay - 2, 0);
        // The window runs from two days before the current marathon day to at least day 7. For
        // marathonDay 10 it covers keys 8 through 15; for day 0 it covers 0 through 7.
        int max = Math.max(marathonDay + 6, 8);
        int[] nMoney = {1000, 2000, 3000, 4000};
        HashMap<String, HashMap<String, Object>> needObjects = new HashMap<>();
        for (int i = min; i < max; i++)
        {
            HashMap<String, Object> dataHollow = new HashMap<>();

            // A reward that already exists for a day is reused, so a day's reward stays the same
            // when the window is rebuilt.
            if (!mMarathonReward.containsKey(String.valueOf(i)))
            {
                // Days 0 to 3 pay money1 from nMoney: 1000, 2000, 3000 and then 4000.
                if (i < 4 )
                {
                    dataHollow.put("mType", "stat");
                    dataHollow.put("mDropName", "money1");
                    dataHollow.put("mAmount", nMoney[i]);
                }
                else
                {
                    if (i == 4)
                    {
                        dataHollow.put("mType", "stat");
                        dataHollow.put("mDropName", "money2");
                        dataHollow.put("mAmount", 1);
                    }
                    else
                    {
                        // From day 5 on, rewards repeat in a cycle of 10. Day 5 gives j 0, day 14
                        // gives j 9 and day 15 gives j 0 again. i is at least 5 here, so j is
                        // never negative.
                        int j = i - 5;
                        if (j >= 10) j = j % 10;
                        switch (j)
                        {
                            case 3:
                            case 8:
                                dataHollow.put("mType", "stat");
                                dataHollow.put("mDropName", "money1");
                                dataHollow.put("mAmount", 2000);
                                break;
                            case 4:
                            case 9:
                                dataHollow.put("mType", "stat");
                                dataHollow.put("mDropName", "money2");
                                dataHollow.put("mAmount", 1);
                                break;
                            default:
                                // This branch takes j values 0, 1, 2, 5, 6 and 7, which give
                                // bonus_marathon_6, 7, 8, 11, 12 and 13. Only the first item the
                                // bonus produces is stored, through its save() map.
                                Bonus dropBonus = Bonus.makeBonus("bonus_marathon_" + (j + 6));
                                BonusDropItem dropItem = (BonusDropItem) dropBonus.apply().get(0);
                                dataHollow.putAll(dropItem.save());
                                // The first and sixth day of each 10-day cycle also carry 25 clan
                                // points.
                                if ((j == 0) || (j == 5))
                                    dataHollow.put("clanPoints", 25);
                        }
                    }
                }
            }
            else
            {
                dataHollow = mMarathonReward.get(String.valueOf(i));
            }

            needObjects.put(String.valueOf(i), dataHollow);
        }

        // only the rewards for the days around the current one are kept
        mMarathonReward.clear();

        for (String key : needObjects.keySet())
        {
            mMarathonReward.put(key, needObjects.get(key));
        }
    }

    @Override
    public HashMap<String, HashMap<String, Object>> getMarathonReward() {
        return mMarathonReward;
    }

    @Override
    public void cancelMarathonNoRestore()
    {
        marathonDay = 0;
        mMarathonReward = new HashMap<>();
        // The marathon restarts from day 0, and the cancel time becomes the new reference for the
        // next due check.
        lastMarathon = (int)TimeSource.timeStatic();

        generateMarathonReward();
    }

    @Override
    public void cancelMarathonBefore5Days() {
        // Unlike cancelMarathonNoRestore, lastMarathon is left as it was.
        marathonDay = 0;
        mMarathonReward = new HashMap<>();
        generateMarathonReward();
    }

    @Override
    public void setMarathonDay(int days)
    {
        marathonDay = days;
        // This uses the system clock, not TimeSource. The timestamp is set to one day and 100
        // seconds ago, so checkForMarathon sees a day as due (more than one day has passed) but
        // not missed (two days have not passed).
        lastMarathon = AndroidHelpers.getIntValue(System.currentTimeMillis() / 1000 - 86400 - 100);
        mMarathonReward = new HashMap<>();

        checkForMarathon();
    }

    private boolean needMarathon()
    {
        // No marathon is offered until the tutorial is over.
        if(!TutorialController.sharedController().isOver())
        {
            return false;
        }

        int curTime = (int) TimeSource.timeStatic();

        // More than two days since the last claim means at least one day was missed. Before day 5
        // the marathon silently restarts from day 0 and is still offered. From day 5 on, the
        // rewards are kept, and the window is opened with the flag set instead of offering the
        // normal day.
        if(curTime > lastMarathon + 2*86400 )
        {
            if(marathonDay < 5)  {
                cancelMarathonBefore5Days();
                return true;
            } else {
                if(mMarathonReward == null || mMarathonReward.size() == 0) {
                    generateMarathonReward();
                }
                InfinityMarathonWindow.showDialog(true);
                return false;
            }
        } else if(curTime > lastMarathon + 86400 ) {
            return true;
        }
        return false;
    }

    @Override
    public void applyMarathon()
    {
        // The week combo counter advances when the day is a multiple of 7, checked before the
        // increment, so it also advances on the very first claim at day 0. marathonWeek is that
        // counter mod 3, so it stays in 0 to 2.
        if (marathonDay % 7 == 0)
        {
            AchievementsLogic.sharedLogic().addValue(1L, "count_marathon_weeks_combo");
            marathonWeek = (int)AchievementsLogic.sharedLogic().valueForCounter("count_marathon_weeks_combo") % 3;
        }

        // The claim time is stored before the day advances, so the rewards are regenerated around
        // the new day.
        lastMarathon = (int)TimeSource.timeStatic();
        marathonDay++;
        generateMarathonReward();

        ServiceLocator.getProfileState().getGiftBoxManager().addBox("gift_box_1");

    }

    private void checkForMarathon()
    {
        if (needMarathon())
        {
            generateMarathonReward();
            InfinityMarathonWindow.showDialog();
        }
    }

    @Override
    public int getLastMarathon()
    {
        return lastMarathon;
    }
    @Override
    public int getMarathonDay()
    {
        return marathonDay;
    }
    @Override
    public int getMarathonWeek()
    {
        return marathonWeek;
    }

    private void showUnlockRegionDialog()
    {
        AlertLayer.showAlert(CCDirector.sharedDirector().getActivity().getString(R.string.warningTitleText), CCDirector.sharedDirector().getActivity().getString(R.string.warningUnlockRegions), CCDirector.sharedDirector().getActivity().getString(R.string.buttonCloseText),null);
        _shownUnlockRegionDialog = true;
    }

    private boolean needShowUnlockRegionDialog()
    {
        // The dialog is shown at most once. It needs region 2 to still be locked and at least 30
        // buildings built, and each check runs only if the one before it passed.
        boolean need = !_shownUnlockRegionDialog;

        if(need)
            need = !ServiceLocator.getRegions().regionIsUnlocked(2);
        if(need) {
            int count = (int) AchievementsLogic.sharedLogic().valueForCounter("count_build_building");
            need = count >= 30;
        }

        return need;
    }

    @Override
    public void reCalcAllBonuses()
    {
        // Bonuses are rebuilt from scratch. Only buildings in state 3 contribute, both on the
        // loaded map and in the saved data of the other shared maps.
        _bonusManager.clearBonuses();
        for(Building building : mCurrentMap.allBuildings())
        {
            if (building.state() == 3)
                    _bonusManager.addBonuses(building.bonuses());
        }

        for (int map: mCurrentMap.getSharedMapIndexes())
        {
            // The current map was counted from live objects above. Skipping it here keeps its
            // buildings from counting twice.
            if (map != mCurrentMap.getMapIndex()) {

                HashMap<String, Object> mapData = ServiceLocator.getGameService().getMapData(map);
                if(mapData != null)
                {
                    ArrayList<HashMap> buildings = (ArrayList<HashMap>) mapData.get("buildings");
                    for (HashMap building : buildings) {
                        if (((Integer) building.get("state")) == 3) {
                            HashMap<String, Object> objectInfo = (HashMap<String, Object>) ServiceLocator.getMapObjectInfo().info((String) building.get("name"));

                            if (objectInfo != null)
                            {
                                Object bonuses = objectInfo.get("bonuses");

                                if (bonuses != null) {
                                    _bonusManager.addBonuses((ArrayList) bonuses);
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    public long luxuryLevel()
    {
        // The stored counter is refreshed before it is read, so the caller always gets the current
        // total.
        reCalcLuxuryLevel();
        return (long)AchievementsLogic.sharedLogic().valueForCounter("count_luxury_level");
    }
    public void reCalcLuxuryLevel()
    {
        long  luxuryLevel = 0;
        // The current map only counts when it is active. Other shared maps are read from their
        // saved data.
        if (isMapActive(mCurrentMap.getMapIndex()))
        {
            for (Building buildingObject : mCurrentMap.allBuildings())
                luxuryLevel += buildingObject.luxuryLevel();
        }
        for (int map : mCurrentMap.getSharedMapIndexes())
        {
            if (map != mCurrentMap.getMapIndex() && isMapActive(map))
            {
                HashMap<String, Object> mapData = getMapData(map);
                if (mapData != null)
                {
                    ArrayList<HashMap> buildings = (ArrayList<HashMap>)mapData.get("buildings");
                    for (HashMap building : buildings)
                    {
                        luxuryLevel += BuildingLogicHelper.calcBuildingLuxery(building);
                    }
                }
            }
        }
        // A building still being placed counts toward luxury too.
        Building currentBuilding = MapPlacingLayer.instance().getBuilding();
        if (currentBuilding != null)
        {
            luxuryLevel += currentBuilding.luxuryLevel();
        }
        AchievementsLogic.sharedLogic().setValue(luxuryLevel, "count_luxury_level");
    }

    public void reCalcBrokenBuildings()
    {
        // The counter is reset before the state 2 (broken) buildings run onBroken, so whatever
        // they record starts from zero.
        AchievementsLogic.sharedLogic().setValue(0L, "count_broken_buildings");

        for(Building bobj : mCurrentMap.allBuildings())
        {
            if (bobj.state() == 2)
                bobj.onBroken();
        }
    }

    @Override
    public void recalcEnergy()
    {
        int energyProduction = 0;
        int energyNeeded = 0;
        for(Building buildingObject : mCurrentMap.allBuildings())
        {
            // A negative energy value means consumption and goes into energyNeeded as a positive
            // amount. Producers in state 1 or 5 add nothing.
            if (buildingObject.energy() < 0) {
                energyNeeded -= buildingObject.energy();
            } else if ((buildingObject.state() != 1) && (buildingObject.state() != 5))
            {
                energyProduction += buildingObject.effectiveEnergy();
            }
        }
        for (int map: mCurrentMap.getSharedMapIndexes())
        {
            if (map != mCurrentMap.getMapIndex() && isMapActive(map))
            {
                HashMap<String, Object> mapData = getMapData(map);
                if(mapData != null)
                {
                    ArrayList<HashMap> buildings = (ArrayList<HashMap>) mapData.get("buildings");

                    // Totems are gathered in a separate pass first, because each building's totem
                    // bonus is looked up against the whole list for its map.
                    ArrayList<HashMap<String, Object>> totems = new ArrayList<>();
                    for (HashMap building : buildings)
                    {
                        HashMap<String, Object> info = ServiceLocator.getMapObjectInfo().info((String) building.get("name"));
                        if (info.containsKey("totem"))
                            totems.add(building);
                    }

                    for (HashMap building : buildings)
                    {
                        if (!building.containsKey("name")) continue;

                        int upgradelevel = 0;
                        if (building.containsKey("upgradelevel")) {
                            upgradelevel = (int) building.get("upgradelevel");
                        }

                        String name = (String) building.get("name");
                        HashMap<String, Object> info = ServiceLocator.getMapObjectInfo().info(name);
                        int nEnergy;
                        if (info.containsKey("energy"))
                            nEnergy = (int)info.get("energy");

                        else nEnergy = 0;

                        int nUpgradeEnergy;
                        if (info.containsKey("upgrade_energy"))
                            nUpgradeEnergy = AndroidHelpers.getIntValue(info.get("upgrade_energy"));
                        else nUpgradeEnergy = 0;

                        // Consumers on other maps cost nothing while the arena status is 1, while
                        // a christmas building has not finished all its stages, or while the comic
                        // store is at stage 0.
                        if (nEnergy < 0)
                        {
                            if (name.equals("colosseum_pvp"))
                            {
                                int nArenaStatus = (int)building.get("arenaStatus");
                                if (nArenaStatus == 1)
                                    nEnergy = 0;
                            }
                            if( ((name.equals("christmas_building_13")) || (name.equals("christmas_building"))) && ((int)(building.get("mCurrentStage")) < ((ArrayList<Object>)info.get("stage_resources")).size()))
                                nEnergy = 0;

                            if(name.equals("comic_book_store") && (int)(building.get("mCurrentStage")) == 0)
                                nEnergy = 0;

                            String [] slots = null;
                            if (building.containsKey("slots"))
                            {
                                Object obj = building.get("slots");
                                if ((obj instanceof ArrayList))
                                {
                                    ArrayList<String> sl = (ArrayList) obj;
                                    int count = sl.size();
                                    if (count > 0) slots = sl.toArray(new String[count]);
                                }
                                else if (obj instanceof String[])
                                {
                                    slots = (String[])obj;
                                }
                            }
                            EnchantService service = ServiceLocator.getEnchantService();
                            float reduc = service.instantEnchantValue("enchantEnergyReduction", slots);
                            // The two reduction enchants are summed and capped at 100%. Example:
                            // energy -10 with 30 and 20 gives a factor of 0.5, so 5 is added to
                            // energyNeeded. At 100% or more the cost is 0.
                            energyNeeded += -(int) (nEnergy * (1 - Math.min(1f, reduc/100f + service.instantEnchantValue("enchantEnergyReductionSameEffect", slots)/100f)));
                        }
                        else if (nEnergy > 0)
                        {
                            // Producer order matters because every step truncates to int. Example:
                            // base 20 plus 2 upgrades of 5 gives 30. A 10% enchant makes 33, a 10%
                            // global mult makes 36, and then the global add and the totem mult and
                            // add are applied.
                            nEnergy += upgradelevel * nUpgradeEnergy;
                            String [] slots = null;
                            if (building.containsKey("slots"))
                            {
                                Object slotsObj = building.get("slots");
                                if ((slotsObj instanceof ArrayList))
                                {
                                    ArrayList<String> sl = (ArrayList)slotsObj;
                                    int count = sl.size();
                                    if (count > 0) slots = sl.toArray(new String[count]);
                                }
                                else if ((slotsObj instanceof String[]))
                                {
                                    slots = (String[])slotsObj;
                                }
                            }
                            nEnergy = (int)(nEnergy*(ServiceLocator.getEnchantService().instantEnchantValue("enchantEnergyIncrease", slots)/100f + 1));

                            nEnergy = (int)(nEnergy * (ServiceLocator.getBonuses().valueForBuffParam("global_electricity", "mult")/100f + 1));
                            float addVaue = ServiceLocator.getBonuses().valueForBuffParam("global_electricity", "add");
                            nEnergy += addVaue;

                            float addValue = ServiceLocator.getMap().getTotemSystem().getTotemValueForBuildingOtherPart(building, totems, "totem_electricity", "add");
                            float multValue = ServiceLocator.getMap().getTotemSystem().getTotemValueForBuildingOtherPart(building, totems, "totem_electricity", "mult");

                            energyProduction += (int) ((int) (nEnergy * (1.0f + multValue)) + addValue);
                        }
                    }
                }
            }
        }

        // Warehouse objects use only their base energy and only String[] slots. A negative energy
        // raises energyNeeded, and a positive one lowers it.
        ArrayList<HashMap<String,Object>> warhouseEnergy = ServiceLocator.getWarehouse().getObjects();
        for (HashMap<String,Object> it : warhouseEnergy)
        {
            HashMap<String, Object> info = ServiceLocator.getMapObjectInfo().info((String) it.get("name"));
            if (info.containsKey("energy"))
            {
                int nEnergy = AndroidHelpers.getIntValue(info.get("energy"));
                Object slotsObj;
                if (it.containsKey("slots") && (slotsObj = it.get("slots")) instanceof String[])
                {
                    EnchantService service = ServiceLocator.getEnchantService();
                    float reduc = service.instantEnchantValue("enchantEnergyReduction", (String[])slotsObj);
                    nEnergy *= (1 - Math.min(1f, reduc/100f + service.instantEnchantValue("enchantEnergyReductionSameEffect", (String[])slotsObj)/100f));
                }
                energyNeeded -= nEnergy;
            }
        }
        // The absolute electricity bonus is added once, after all maps.
        energyProduction = (int) ((float) energyProduction + ServiceLocator.getBonuses().valueForBuffParam("global_absolute_electricity", "add"));
        MapStateService state = ServiceLocator.getMapState();
        // The map state receives the difference from its current stored value, not the new total.
        state.applyTotalEnergy(energyProduction - state.getTotalEnergy());
        state.applyUsedEnergy(-(energyNeeded - state.getUsedEnergy()));
    }

    @Override
    public void recalcStaff()
    {
        recalcStaff(false);
    }

    @Override
    public void recalcStaff(boolean resort)
    {
        AdminBuilding mapAdmin = (AdminBuilding) mCurrentMap.getBuildings().get("admin");
        MapStateService mapState = ServiceLocator.getMapState();

        // Without an admin building on the current map, total staff is set only by an admin found
        // on another shared map, if there is one.
        if(mapAdmin != null) {
            mapState.applyTotalStaff((mapAdmin.effectiveStaff() - mapState.getTotalStaff()));
        }

        int staffNeeded = 0;
        boolean checkBusiness = true;
        boolean foundLockedCell = false;
        {
            for (Building buildingObject : mCurrentMap.allBuildings())
            {
                staffNeeded -= buildingObject.staff();

                // The bank achievement is awarded once. Later checks see that the counter exists
                // and skip it. The same check is repeated for other maps and for the warehouse.
                if ((!AchievementsLogic.sharedLogic().checkForCounterExist("count_bank_perfect_upgrade")) && (buildingObject.name().equals("bank")) && (buildingObject.upgradeLevel() == 5)) {
                    AchievementsLogic.sharedLogic().addValue(1L, "count_bank_perfect_upgrade");
                }

                // When resort is set, a business hall with a cell above the player's level is
                // removed. checkBusiness and foundLockedCell are shared across the current map and
                // all other maps. Once a hall has been seen with no locked cell and no locked cell
                // found before it, every later hall is removed.
                if (resort && buildingObject.name().equals("business_hall"))
                {
                    if (checkBusiness)
                    {
                        BusinessHall bh = (BusinessHall)buildingObject;
                        ArrayList<BusinessHall.Cell> cells = bh.getCells();
                        ArrayList<HashMap<String, Object>> bhElements = (ArrayList<HashMap<String, Object>>)StaticInfo.instance().getBusinessHall().get("elements");

                        for (BusinessHall.Cell cell : cells)
                        {
                            for (HashMap<String, Object> bhElement: bhElements)
                            {
                                if ((cell.mCellId.equals(bhElement.get("id"))) && (ServiceLocator.getProfileState().getLevel() < (Integer)AndroidHelpers.getIntValue((bhElement.get("level")))))
                                {
                                    buildingObject.removeSelfFromGame();
                                    foundLockedCell = true;
                                }
                            }
                        }
                        if (!foundLockedCell)
                            checkBusiness = false;
                    }
                    else
                    {
                        buildingObject.removeSelfFromGame();
                    }
                }
            }

            for (int map : mCurrentMap.getSharedMapIndexes())
            {
                if (map != mCurrentMap.getMapIndex() && isMapActive(map))
                {
                    HashMap<String, Object> mapData = getMapData(map);

                    if (mapData != null)
                    {
                        ArrayList<HashMap<String, Object>> arrayBuilding = (ArrayList<HashMap<String, Object>>)mapData.get("buildings");

                        ArrayList<HashMap<String, Object>> totems = new ArrayList<>();
                        for (HashMap<String, Object> building : arrayBuilding)
                        {
                            HashMap<String, Object> info = ServiceLocator.getMapObjectInfo().info((String) building.get("name"));
                            if (info.containsKey("totem"))
                                totems.add(building);
                        }

                        ArrayList<Integer> deleteArray = new ArrayList<>();

                        for (HashMap<String, Object> building : arrayBuilding)
                        {
                            if (!building.containsKey("name")) continue;
                            if ( building.get("name").equals("admin"))
                            {
                                int upgradelevel = 0;
                                if (building.containsKey("upgradelevel"))
                                    upgradelevel = (Integer)building.get("upgradelevel");

                                HashMap<String, Object> info = ServiceLocator.getMapObjectInfo().info((String) building.get("name"));

                                if (info.containsKey("array_staff_data"))
                                {
                                    ArrayList<Integer> staffData = AndroidHelpers.parseStringToNumericArray((String) info.get("array_staff_data"));
                                    // Staff for an admin on another map starts at 10 and adds one
                                    // array_staff_data entry per upgrade level. Example: level 2
                                    // with entries 5 and 7 gives 22, and a 10% global_staff makes
                                    // it 24 before the flat bonus.
                                    int staff = 10;
                                    for (int i = 1; i <= upgradelevel; i++)
                                    {
                                        staff += staffData.get(i-1);
                                    }

                                    int staffResult = (int) (staff * ((float) (ServiceLocator.getBonuses().valueForBuffParam("global_staff")) / 100.0f + 1));
                                    staffResult += (float) (ServiceLocator.getBonuses().valueForBuffParam("global_staff_add", "add"));
                                    mapState.applyTotalStaff((staffResult - mapState.getTotalStaff()));

                                }
                            }
                            if ( resort && (building.get("name").equals("business_hall")))
                            {
                                if (checkBusiness)
                                {
                                    ArrayList<HashMap<String, Object>> cells = (ArrayList<HashMap<String, Object>>) building.get("cells");
                                    ArrayList<HashMap<String, Object>> bhElements = (ArrayList<HashMap<String, Object>>) StaticInfo.instance().getBusinessHall().get("elements");

                                    for (HashMap<String, Object> cell : cells)
                                    {
                                        for (HashMap<String, Object> bhElement : bhElements)
                                        {
                                            if ((cell.get("id").equals(bhElement.get("id"))) && (ServiceLocator.getProfileState().getLevel() < (Integer)AndroidHelpers.getIntValue((bhElement.get("level")))))
                                            {
                                                // A hall with several locked cells adds its index
                                                // more than once. The TreeSet below removes the
                                                // duplicates.
                                                deleteArray.add(arrayBuilding.indexOf(building));
                                                foundLockedCell = true;
                                            }
                                        }
                                    }
                                    if (!foundLockedCell)
                                        checkBusiness = false;
                                }
                                else
                                {
                                    deleteArray.add(arrayBuilding.indexOf(building));
                                }
                            }
                            if((!AchievementsLogic.sharedLogic().checkForCounterExist("count_bank_perfect_upgrade")) &&
                                    (building.containsKey("name") && (building.get("name").equals("bank"))) &&
                                    (building.containsKey("upgradelevel") && ((int)AndroidHelpers.getIntValue(building.get("upgradelevel")) == 5)))
                            {
                                AchievementsLogic.sharedLogic().addValue(1L, "count_bank_perfect_upgrade");
                            }


                            String name = (String)building.get("name");
                            HashMap<String, Object> info = ServiceLocator.getMapObjectInfo().info(name);
                            int staff = AndroidHelpers.getIntValue(info.get("staff"));

                            // This uses the same zero-staff exceptions as energy: arena status 1,
                            // unfinished christmas stages, and the comic store at stage 0.
                            if(name.equals("colosseum_pvp"))
                            {
                                int nArenaStatus = (int)building.get("arenaStatus");
                                if(nArenaStatus == 1)
                                    staff = 0;
                            }
                            if(((name.equals("christmas_building_13")) || (name.equals("christmas_building"))) && ((int)building.get("mCurrentStage") < ((ArrayList<Float>)info.get("stage_resources")).size()))
                                staff = 0;
                            if(name.equals("comic_book_store") && ((int)building.get("mCurrentStage") == 0))
                                staff = 0;

                            String[]  slots = null;
                            if (building.containsKey("slots"))
                            {
                                Object slotsObj = building.get("slots");
                                if ((slotsObj instanceof ArrayList))
                                {
                                    ArrayList<String> slotsA = (ArrayList) slotsObj;
                                    int count = slotsA.size();
                                    if (count > 0) slots = slotsA.toArray(new String[count]);
                                }
                                else if (slotsObj instanceof String[])
                                {
                                    slots = (String[])slotsObj;
                                }
                            }
                            float reducedStaff = Building.decrease(staff, slots, "enchantStaffReduction");

                            float addValue = ServiceLocator.getMap().getTotemSystem().getTotemValueForBuildingOtherPart(building, totems, "totem_staff_reduction", "add");
                            float multTotemENergy = ServiceLocator.getMap().getTotemSystem().getTotemValueForBuildingOtherPart(building, totems, "totem_staff_reduction", "mult");
                            // The totem mult reduces required staff, and the totem add is then
                            // added.
                            staffNeeded -= (reducedStaff * (1.0f - multTotemENergy) + addValue);
                        }

                        // Indexes are removed only after the loop, so iterating arrayBuilding is
                        // not disturbed.
                        if (resort && deleteArray.size() > 0)
                        {
                            // remove from the highest index down, each index once, so removals don't shift the rest
                            TreeSet<Integer> sortedIndexes = new TreeSet<>(deleteArray);
                            for (Integer deleteItem : sortedIndexes.descendingSet())
                                arrayBuilding.remove((int)deleteItem);
                        }
                    }
                }
            }

            ArrayList<HashMap<String, Object>> warhouseStaff = ServiceLocator.getWarehouse().getObjects();

            for (HashMap<String, Object> it : warhouseStaff)
            {
                HashMap<String, Object> info = ServiceLocator.getMapObjectInfo().info((String) it.get("name"));
                if (info.containsKey("staff"))
                {
                    int staff = AndroidHelpers.getIntValue(info.get("staff"));
                    String[]  slots = null;
                    Object slotsObj;
                    if (it.containsKey("slots") && (slotsObj = it.get("slots")) instanceof String[])
                        slots = (String[])slotsObj;
                    // Warehouse objects use only String[] slots for the staff enchant and get no
                    // totem effect.
                    staffNeeded -= Building.decrease(staff, slots, "enchantStaffReduction");
                }

                if ((!AchievementsLogic.sharedLogic().checkForCounterExist("count_bank_perfect_upgrade")) && (it.containsKey("name") && it.get("name").equals("bank")) && (it.containsKey("upgradelevel") && ((int)AndroidHelpers.getIntValue(it.get("upgradelevel")) == 5)))
                {
                    AchievementsLogic.sharedLogic().addValue(1L, "count_bank_perfect_upgrade");
                }
            }
        }
        // As with energy, a difference against the stored used staff is passed, not the new total.
        mapState.applyUsedStaff(-(staffNeeded - mapState.getUsedStaff()));
    }

    public boolean canPayBuilding(Building building)
    {
        if (!building.canPay())
        {
            return false;
        }
        return true;
    }

    public void reCalcPayableBuildings()
    {
        int count = 0;
        for(Building building:mCurrentMap.allBuildings())
        {
            // Only buildings that hold cash and can pay right now are counted.
            if((building.maxCash() > 0) && (canPayBuilding(building)))
                ++count;
        }

        AchievementsLogic.sharedLogic().setValue(count, "count_can_pay_buildings");
    }
}
