/*
 * Static helpers that quest activators call to steer the player toward what a quest condition
 * still needs. They open the craft building, or offer to switch to the map part that holds it.
 * They pick a purchase, blueprint or info window from the condition's restriction type, and they
 * offer an energy roll. They also put clickable badges on map people. Swimming tourists get a
 * chance-based badge, limited per time period by achievement counters and a start time kept in a
 * quest's custom values. Usual staff of one model get a shuffled badge whose tap runs a caller's
 * callback. Staff tags record which people are already badged.
 */
package com.garsanex.android.island.activators;

import android.content.res.Resources;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.GameCounters;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.MainScene;
import com.garsanex.android.island.MapTouchUsualStaff;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.buildings.CraftBuilding;
import com.garsanex.android.island.map.MapTouchDelegate;
import com.garsanex.android.island.map.MapTouchStaff;
import com.garsanex.android.island.quest.Quest;
import com.garsanex.android.island.quest.QuestCondition;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.BlueprintBuildingWindow;
import com.garsanex.android.island.ui.BlueprintWindow;
import com.garsanex.android.island.ui.CraftBuildingInUpgradeWindow;
import com.garsanex.android.island.ui.CraftBuildingWindow;
import com.garsanex.android.island.ui.CraftItemWindow;
import com.garsanex.android.island.ui.Effects;
import com.garsanex.android.island.ui.InfoWindow;
import com.garsanex.android.island.ui.SliderWindow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;

public final class CommonActions {

    private static long _staffAddTime = 0;

    /**
     * When the current map has the craft building, a confirmation opens one of three windows: the
     * upgrade window while it upgrades, the enchant crafting window for a resource condition, or
     * the general craft window otherwise. An inactive building instead reports its activator as
     * launched to the quest service. When this map has no craft building, the game service is
     * asked which map index holds one, and the player is offered a switch there.
     */
    public static void openCraftBuilding(final QuestCondition cond)
    {
        CraftBuilding building = (CraftBuilding)ServiceLocator.getMap().getBuildings().get("craft_building");

        if(building != null)
        {
            final CraftBuilding craftBuilding = building;

            String title = Game.getStringById(R.string.warningTitleText);
            String message = Game.getStringById(R.string.craft_building_open_text);
            String button1 = Game.getStringById(R.string.buttonOkText);
            String button2 = Game.getStringById(R.string.buttonCancelText);

            AlertLayer.showAlert(title, message, button1, new AlertLayer.OnClickListener() {
                @Override
                public void onClick() {
                    // In guest mode the click does nothing unless the building allows guest
                    // clicks, so no window opens and no counter changes.
                    if(ServiceLocator.getGameService().isGuestMode() && !craftBuilding.canBeClickedInGuestMode()) {
                        return;
                    }
                    if(craftBuilding.isActivate())
                    {
                        if(craftBuilding.isUpgradingNow())
                            CraftBuildingInUpgradeWindow.show(craftBuilding);
                        else if(cond.restrictionType().equals("resource"))
                        {
                            String resourceSubType = cond.restrictionSubType();
                            // Enchants are offered up to five levels above the building's upgrade
                            // level; e.g. upgrade level 2 gives maxLevel 7.
                            int maxLevel = craftBuilding.upgradeLevel() + 4 + 1;
                            ArrayList enchantsArray = ServiceLocator.getProfileState().getResourceManager().getEnchantsByLevel(maxLevel, true, true);
                            CraftItemWindow.show(enchantsArray, craftBuilding, resourceSubType);
                        }
                        else
                            CraftBuildingWindow.show(craftBuilding);

                        // Counted once per confirmed click on an active building, whichever of the
                        // three windows opened.
                        GameCounters.instance().addValue(1, "craftBuildingClick");

                        // The badge is cleared first; a completed-craft badge is then restored
                        // only when finished crafts are still waiting and the building has no
                        // badge.
                        craftBuilding.removeBadge();
                        if(craftBuilding.mCraftsCompleted.size() > 0 && craftBuilding.badge() == null)
                        {
                            craftBuilding.setQuestBadgeName("enchant_complete_badge.png");
                            craftBuilding.addStaticBadge();
                        }
                    }
                    else
                    {
                        // An inactive building without an activator does nothing on confirm.
                        if(craftBuilding.getActivator() != null)
                        {
                            ServiceLocator.getQuestService().activatorLaunched(craftBuilding.getActivator().getName());
                        }
                    }
                }
            }, button2, null);
        }
        else
        {
            // A result of -1 means no map part has a craft building, which leads to the plain
            // notice below instead of the switch offer.
            final int needMapIndex =  ServiceLocator.getGameService().getBuildingMapIndex("craft_building");
            boolean needShowComingSoonWindow = true;

            if(needMapIndex != -1)
            {
                needShowComingSoonWindow = false;

                String title = Game.getStringById(R.string.warningTitleText);
                String message = Game.getStringById(R.string.craft_building_open_text);
                String button1 = Game.getStringById(R.string.buttonOkText);
                String button2 = Game.getStringById(R.string.buttonCancelText);

                AlertLayer.showAlert(title, message, button1, new AlertLayer.OnClickListener() {
                    @Override
                    public void onClick() {
                        // Confirming moves the player to the map part found above, passing the
                        // craft building's name along.
                        ServiceLocator.getGameService().switchIslandPartAutoRenewSecondIslandGl(needMapIndex, false, "craft_building");
                    }
                }, button2, null);
            }

            if(needShowComingSoonWindow)
            {
                String title = Game.getStringById(R.string.warningTitleText);
                String message = Game.getStringById(R.string.no_craft_building_alert);
                String button1 = Game.getStringById(R.string.buttonOkText);
                AlertLayer.showAlert(title, message, button1, null, null, null);
            }
        }
    }

    /**
     * Returns the raw building entries of the given map's data, or null when the game service has
     * no data for that index; the cast assumes the buildings key holds a list of maps.
     */
    private static ArrayList<HashMap<String, Object>> getBuildingsList(int _mapIndex) {
        HashMap<String, Object> mapData = ServiceLocator.getGameService().getMapData(_mapIndex);
        if (mapData == null)
            return null;

        ArrayList<HashMap<String, Object>> buildings = (ArrayList<HashMap<String, Object>>)mapData.get("buildings");
        return buildings;
    }

    /**
     * Opens the window that lets the player make up what the condition still lacks. Resources get
     * a purchase slider. Buildings, and counters counting current buildings, get a blueprint or
     * info window. Blueprint parts get the blueprint window, and the water region counter opens
     * the shop at tab 4. Any other condition opens nothing.
     */
    public static void buyRequiredItems(final QuestCondition cond) {
        if(cond.restrictionType().equals("resource")) {
            String resourceName = cond.restrictionSubType();
            int resourcePrice = StaticInfo.getResourceMoney2Cost(resourceName);
            // The shortfall is required minus current, truncated to int; e.g. required 12 and
            // current 5 give 7.
            int requireCount = (int)(cond.requiredValue() - cond.currentValue());
            int maxcount = ServiceLocator.getProfileState().getResourceManager().getMaxResourceCountDueThePrice(resourcePrice);

            // The slider count is capped at the most the player can buy at this price; e.g. a
            // shortfall of 7 with room for 4 gives 4, and that value is passed for both count
            // arguments.
            if(requireCount >= maxcount)
                requireCount = maxcount;

            SliderWindow.show(resourceName, resourcePrice, requireCount, requireCount);
        }
        else if(cond.restrictionType().equals("building")) {
            String objectName = cond.restrictionSubType();
            HashMap<String, Object> info = ServiceLocator.getMapObjectInfo().info(objectName);
            // Objects whose map object info has a blueprint key go to the blueprint building
            // window; all others go to the info window.
            if(info.containsKey("blueprint"))
                BlueprintBuildingWindow.showWindow(objectName);
            else {
                InfoWindow.show(objectName);
            }
        }
        else if(cond.restrictionType().equals("counter") && cond.restrictionSubType().startsWith("count_now_")) {
            // substring(10) strips the ten-character count_now_ prefix; e.g. count_now_hotel gives
            // hotel.
            String objectName = cond.restrictionSubType().substring(10);
            HashMap<String, Object> info = ServiceLocator.getMapObjectInfo().info(objectName);
            if(info.containsKey("blueprint"))
                BlueprintBuildingWindow.showWindow(objectName);
            else {
                InfoWindow.show(objectName);
            }
        }
        else if(cond.restrictionType().equals("blueprint_part")) {
            BlueprintWindow.showWindow(cond.restrictionSubType());
        }
        else if (cond.restrictionSubType().equals("count_water_regions")) {
            MainScene.instance().getShopPanel().showAtTab(4);
        }
    }

    /**
     * A narrower variant of buyRequiredItems: building conditions always open the info window, and
     * counter conditions open nothing.
     */
    public static void buyRequiredItemsUpLimitSlider(final QuestCondition cond) {
        if(cond.restrictionType().equals("resource")) {

            String resourceName = cond.restrictionSubType();
            int resourcePrice = StaticInfo.getResourceMoney2Cost(resourceName);
            int maxcount = ServiceLocator.getProfileState().getResourceManager().getMaxResourceCountDueThePrice(resourcePrice);

            // Takes the smaller of the shortfall and the affordable count; when they are equal,
            // maxcount gives the same number.
            int requireCount = ((int)(cond.requiredValue() - cond.currentValue()) < maxcount) ? (int)(cond.requiredValue() - cond.currentValue()) : maxcount;

            SliderWindow.show(resourceName, resourcePrice, requireCount, requireCount);
        }
        else if(cond.restrictionType().equals("building")) {
            String objectName = cond.restrictionSubType();
            InfoWindow.show(objectName);
        }
        else if(cond.restrictionType().equals("blueprint_part")) {
            BlueprintWindow.showWindow(cond.restrictionSubType());
        }
    }

    /**
     * Strips the badge, touch handler and tag from every tourist tagged swim or swim+click and
     * drops it from the clickable objects, which makes it a candidate for addBadgeToSwimTourist
     * again.
     */
    static void removeAllBadgeFromSwimTourist() {
        for (MapTouchStaff staff : ServiceLocator.getMap().getPersonController().getTourists()) {
            if("swim+click".equals(staff.getTag()) || "swim".equals(staff.getTag())) {
                staff.showBadge(false);
                staff.setBadge(null);
                ServiceLocator.getMap().getGraphicsMap().removeClickableObject(staff);
                staff.setDelegate(null);
                staff.setTag(null);
            }
        }
    }

    /**
     * Each untagged tourist in state 1 may get a swim badge, by chance. This happens only while
     * the period that began at the quest's stored start time lasts, and only while both the
     * per-period counter and the live badge counter stay under counterMaxValue. Tapping the badge
     * costs 1 energy and 10000 money1, raises counter and addLobstersCounter, and tags the tourist
     * swim+click. Always returns true.
     */
    static boolean addBadgeToSwimTourist(String badge, final String counter, final String addLobstersCounter, int percentAddBadge, int counterMaxValue, long addStaffTime) {
        ArrayList<MapTouchStaff> tourists = ServiceLocator.getMap().getPersonController().getTourists();
        for (final MapTouchStaff staff : tourists) {
            if (staff.getState() == 1) {
                if(staff.getTag() != null && (staff.getTag().equals("swim+click") || staff.getTag().equals("swim")))
                    continue;

                Quest quest = ServiceLocator.getQuestService().getActiveQuest("quest_bridge_upgrade4_1");
                // This local shadows the class field of the same name; the period start is read
                // from the quest_bridge_upgrade4_1 quest's custom values for each tourist.
                Long _staffAddTime = (Long)quest.getCustomStartValue("_staffAddTime");

                if(_staffAddTime == null || _staffAddTime == 0)
                {
                    // Both the stored value and the local take the current time, so the first
                    // period starts now.
                    quest.addCustomStartValue("_staffAddTime", System.currentTimeMillis());
                    _staffAddTime = System.currentTimeMillis();
                }
                // the per-period counter starts over once the period has passed
                if (System.currentTimeMillis() > _staffAddTime + addStaffTime) {
                    AchievementsLogic.sharedLogic().setValue(0, addLobstersCounter);
                    // Only the stored start moves forward here; the local keeps the old start, so
                    // the check below fails for this tourist and the new period applies from the
                    // next tourist on.
                    quest.addCustomStartValue("_staffAddTime", System.currentTimeMillis());
                }
                if(System.currentTimeMillis() < _staffAddTime + addStaffTime && AchievementsLogic.sharedLogic().
                        valueForCounter(addLobstersCounter) < counterMaxValue && AchievementsLogic.sharedLogic().valueForCounter("count_bridge_upgrade4_1_lobster_count_at_now") < counterMaxValue)
                {
                    Random r = new Random();
                    // nextInt(101) gives 0..100 inclusive, so percentAddBadge 30 succeeds for 30
                    // of 101 values.
                    int chance = r.nextInt(100 + 1);
                    if (chance < percentAddBadge) {
                        staff.setTag("swim");
                        staff.setBadge(badge);
                        staff.showBadge(true);

                        // The live badge counter is raised for each badge shown and checked
                        // against counterMaxValue above before any further badge is added.
                        AchievementsLogic.sharedLogic().addValue(1, "count_bridge_upgrade4_1_lobster_count_at_now");
                        staff.setDelegate(new MapTouchDelegate() {
                            @Override
                            public void onTouch() {
                                staff.showBadge(false);
                                staff.setBadge(null);
                                ServiceLocator.getMap().getGraphicsMap().removeClickableObject(staff);
                                ServiceLocator.getProfileState().applyEnergy(-1);
                                ServiceLocator.getProfileState().applyMoney1(-10000);
                                AchievementsLogic.sharedLogic().addValue(1, counter);
                                AchievementsLogic.sharedLogic().addValue(1, addLobstersCounter);

                                SoundSystem.playSound(R.raw.click_to_collect_profit);
                                CGPoint pos = staff.getSprite().getPositionRef();
                                CGSize size = staff.getSprite().getContentSizeRef();

                                Effects.shine(CGPoint.ccp(pos.x, pos.y + size.height + 23));
                                // The swim+click tag keeps this tourist from being badged again
                                // until removeAllBadgeFromSwimTourist clears it.
                                staff.setTag("swim+click");
                            }

                            @Override
                            public void onShouldBeRemoved() { }
                        });
                        // Registering the tourist as a clickable object is what lets the touch
                        // handler above fire.
                        ServiceLocator.getMap().getGraphicsMap().addClickableObject(staff, true);
                    }
                }
            }
            else
            {
                for (final MapTouchStaff tourist : tourists) {

                    if(staff.getTag() != null && (staff.getTag().equals("swim") || staff.getTag().equals("swim+click")))
                    {
                        AchievementsLogic.sharedLogic().addValue(-1, "count_bridge_upgrade4_1_lobster_count_at_now");
                        staff.setTag(null);
                        staff.showBadge(false);
                        staff.setBadge(null);
                        ServiceLocator.getMap().getGraphicsMap().removeClickableObject(staff);
                    }
                }

            }

        }
        return true;
    }

    /**
     * Callback for addBadgeToStaff, run when the player taps a badged staff member.
     */
    static interface StaffBadgeCallback{
        void onBadgeClicked();
    }

    /**
     * First asks the person controller to clear badges from usual staff of this model. It then
     * collects staff of the model that have no visible badge and no tag, shuffles them and badges
     * up to countToAdd; e.g. 5 candidates and countToAdd 1 badge one random person. Returns false
     * only when there is no candidate; countToAdd 0 still returns true with nothing badged.
     */
    static boolean addBadgeToStaff(int modelIndex, String badge, int countToAdd, final StaffBadgeCallback callback) {

        ServiceLocator.getMap().getPersonController().removeAllBadgeFromUsualStaffExceptQuest(modelIndex);

        ArrayList<MapTouchUsualStaff> staff = null;
        for (MapTouchUsualStaff item : ServiceLocator.getMap().getPersonController().getUsualStaff()) {
            if (item.getModel() == modelIndex && !item.isBadgeVisible() && item.getTag() == null) {
                if (staff == null)
                    staff = new ArrayList<>();
                staff.add(item);
            }
        }
        if (staff == null)
            return false;

        Collections.shuffle(staff);

        for (int i = 0; i < countToAdd && i < staff.size(); i++) {
            final MapTouchUsualStaff s = staff.get(i);

            s.setBadge(badge);
            s.showBadge(true);

            // The badge name doubles as the tag, which keeps this person out of the candidate list
            // until the touch handler resets it to null.
            s.setTag(badge);
            s.setDelegate(new MapTouchDelegate() {
                @Override
                public void onTouch() {
                    s.showBadge(false);
                    s.setBadge(null);
                    s.setTag(null);
                    ServiceLocator.getMap().getGraphicsMap().removeClickableObject(s);
                    // The callback runs after the badge, tag and clickable entry are cleared, so a
                    // callback that badges staff again can pick this same person.
                    callback.onBadgeClicked();

                    SoundSystem.playSound(R.raw.click_to_collect_profit);

                    CGPoint posRef = s.getSprite().getPositionRef();
                    CGSize sizeFlower = s.getSprite().getContentSizeRef();
                    Effects.shine(CGPoint.ccp(posRef.x, posRef.y + sizeFlower.height + 23));
                }

                @Override
                public void onShouldBeRemoved() {
                }
            });
            ServiceLocator.getMap().getGraphicsMap().addClickableObject(s, true);
        }

        return true;
    }




    /**
     * With no roll_energy_20 in stock, this opens a purchase slider at the shop's money2 price and
     * returns. Otherwise it builds a use confirmation whose body shows the roll's energy amount
     * and sets the roll's icon on it. onClick is passed as the use button's listener.
     */
    public static void useRoll(AlertLayer.OnClickListener onClick)
    {
        ResourceManager resourcesManager = ServiceLocator.getProfileState().getResourceManager();
        long rollCount = resourcesManager.resourceCount("roll_energy_20");
        int energy = resourcesManager.getRollEnergyAmount("roll_energy_20");

        if(rollCount <= 0) {
            int price = 0;

            // Price stays 0 when the shop list has no roll_energy_20 entry.
            ArrayList<HashMap<String, Object>> resourceShop = (ArrayList<HashMap<String, Object>>) (ArrayList) StaticInfo.resourcesShop();

            for(HashMap<String, Object> resource : resourceShop){
                String name = (String)resource.get("name");
                if(name.equals("roll_energy_20"))
                {
                    price = AndroidHelpers.getIntValue(resource.get("money2"));
                    break;
                }
            }
            // The slider gets 1 as its first count and the count affordable at that price as its
            // second.
            SliderWindow.show("roll_energy_20", price, 1, ServiceLocator.getProfileState().getResourceManager().getMaxResourceCountDueThePrice(price));
            return;
        }

        Resources res = CCDirector.sharedDirector().getActivity().getResources();
        String title = res.getString(R.string.warningTitleText);

        String cancelTitle = res.getString(R.string.buttonCancelText);
        String okTitle = res.getString(R.string.buttonUseText);

        String body = res.getString(R.string.useEnergizerQuestion);

        float energyBuffAdd = ServiceLocator.getBonuses().valueForBuffParam("global_increase_roll_energy_amount_buff", "add");
        // The mult value is divided by 100, so a buff of 25 gives 0.25; here only whether it is
        // zero matters.
        float energyBuffMult = ServiceLocator.getBonuses().valueForBuffParam("global_increase_roll_energy_amount_buff", "mult") / 100f;

        // a buffed energy amount is highlighted
        if(energyBuffAdd != 0 || energyBuffMult != 0)
            body =  String.format(body, String.format("<font color='#0E760E'><b>%1$s</b></font>", String.valueOf(energy)));
        else
            body =  String.format(body, String.valueOf(energy));


        AlertLayer alert = new AlertLayer(title, body, okTitle, onClick, cancelTitle, null,null,false,null);

        String iconCond = resourcesManager.resourceCondIcon("roll_energy_20");

        alert.setImage(ServiceLocator.getContentService().getImage(iconCond));
    }
}
