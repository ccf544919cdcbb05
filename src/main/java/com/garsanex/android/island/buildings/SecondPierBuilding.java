/*
 * A fixed map building that stays locked until a region unlock message finds region 7 open, then
 * turns broken and can be repaired for money2. Finishing the repair spawns one helicopter, and any
 * move to the working state activates map 2 and its water regions map. The notification observer
 * is registered in the constructor and removed either on that unlock or in removeSelf. The two
 * info methods describe the building for the current state code, one as views and one as plain
 * text.
 */
package com.garsanex.android.island.buildings;

import android.widget.LinearLayout;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.Helicopter;
import com.garsanex.android.island.Helpers;
import com.garsanex.android.island.R;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.services.RegionService;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.BuildingWindowNew;
import com.garsanex.android.island.ui.WindowUtils;

import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

public class SecondPierBuilding extends Building {
    /**
     * Forwards every "NotifyRegionUnlocked" message to onNotifyRegionUnlocked, which checks
     * whether this pier should leave the locked state.
     */
    private NotificationObserver observer = new NotificationObserver("NotifyRegionUnlocked") {
        @Override
        public void onMessage(Object sender, Object data) {
            onNotifyRegionUnlocked();
        }
    };

    /**
     * Stays null until addHelicopter runs; the null check there keeps one helicopter per building
     * even when loading and repairEnd both call it.
     */
    private Helicopter helicopter;

    public SecondPierBuilding(LogicMap map, String name) {
        super(map, name);
        NotificationCenter.defaultCenter().addObserver(observer);
        helicopter = null;
    }

    @Override
    public void removeSelf() {
        super.removeSelf();
        // Unregisters the observer so a removed building no longer reacts to unlock messages.
        NotificationCenter.defaultCenter().removeObserver(observer);
    }

    /**
     * The pier is fixed in place: every one of these capability checks returns false whatever the
     * state.
     */
    @Override
    public boolean canMove() {
        return false;
    }

    @Override
    public boolean canBeCleaned() {
        return false;
    }

    @Override
    public boolean canBreak() {
        return false;
    }

    @Override
    public boolean canUpgrade() {
        return false;
    }

    @Override
    public boolean canDestroy() {
        return false;
    }

    @Override
    public boolean canWarehouseStore() {
        return false;
    }

    @Override
    public void loadFromDictionary(HashMap<String, Object> params) {
        super.loadFromDictionary(params);
        // A building loaded already working gets its helicopter here, because repairEnd, the other
        // caller of addHelicopter, is not run on load.
        if (_state == STATE_WORKING)
            addHelicopter();
    }

    private void onNotifyRegionUnlocked() {
        RegionService regions = ServiceLocator.getRegions();
        // Only a locked pier reacts, and the observer is removed right after, so the
        // locked-to-broken step happens at most once.
        if (_state == STATE_LOCKED && regions.regionIsUnlocked(7)) {
            setState(STATE_BROKEN);
            // By now the state is no longer locked, so iswork is true and luxuryLevel reports the
            // base value rather than 0.
            AchievementsLogic.sharedLogic().addValue( luxuryLevel(), "count_luxury_level");
            NotificationCenter.defaultCenter().removeObserver(observer);
        }
    }

    @Override
    public boolean canPay() {
        // Payment is refused while broken or locked; other states defer to the base rule.
        if (_state == STATE_BROKEN)
            return false;
        if (_state == STATE_LOCKED)
            return false;
        return super.canPay();
    }


    @Override
    public boolean canRepair() {
        long money2 = ServiceLocator.getProfileState().getMoney2();
        long repair_cost = repairCost();
        // On top of the base rule, the player must hold at least repairCost in money2, e.g. 150
        // against a cost of 200 gives false.
        return super.canRepair() && money2 >= repair_cost;
    }

    @Override
    public void setState(int state) {
        // The maps are activated on every request for the working state, before the guard below,
        // so repeated calls activate them again.
        if (state == STATE_WORKING) {
            ServiceLocator.getGameService().activateMap(2);
            ServiceLocator.getGameService().activateWaterRegionsMap(2);
        }
        // A working pier ignores a request to become broken, so once repaired it stays repaired.
        if (state == STATE_BROKEN && _state == STATE_WORKING)
            return;
        super.setState(state);
    }

    @Override
    public int repairCost() {
        int cost = 0;
        try {
            // Any failure, such as a missing key or a non-Integer value, is swallowed and leaves
            // the cost at 0.
            cost = (Integer) _info.get("repair_cost_value");
        } catch (Exception e) {

        }
        return cost;
    }

    @Override
    protected int repairTime() {
        return AndroidHelpers.getIntValue(_info.get("repair_time"));
    }

    @Override
    public void repairEnd() {
        // The helicopter is added before the base repairEnd finishes the repair.
        addHelicopter();
        super.repairEnd();
    }

    private void addHelicopter() {
        if (helicopter != null)
            return;

        helicopter = new Helicopter(this);
        // The helicopter is registered with the logic map and drawn on the "map" node at z-order
        // 17 before it starts flying.
        _map.addSecondaryObject(helicopter);
        ServiceLocator.getGraphicsService().getNode("map").addChild(helicopter, 17);

        helicopter.fly();
    }

    @Override
    public void repair() {
        // Money is checked and charged only when repairing from broken; from any other state the
        // pier goes to repairing for free. With 150 money2 against a cost of 200 the alert is
        // shown and the state is unchanged.
        if (_state == STATE_BROKEN) {
            long money2 = ServiceLocator.getProfileState().getMoney2();
            long repair_cost = repairCost();
            if (money2 < repair_cost) {
                WindowUtils.showNotEnoughMoneyAlert(1);
                return;
            }
            ServiceLocator.getProfileState().applyMoney2(-repair_cost);
        }
        setState(STATE_REPAIRING);
    }

    /**
     * Left empty, so breaking triggers nothing extra here.
     */
    @Override
    public void onBroken() {

    }


    /**
     * Left empty, so finishing a repair triggers nothing extra here beyond repairEnd.
     */
    @Override
    public void onRepaired() {

    }

    @Override
    public int repairExp() {
        return 300;
    }

    @Override
    public String workingName() {
        // When status() is 6 the broken art is shown instead of the hotel art.
        if (status() == 6)
            return brokenName();
        return "hotel_atlass";
    }

    @Override
    public String brokenName() {
        return "pier_broken";
    }

    public boolean iswork()
    {
            // True in every state except locked.
            return (_state != STATE_LOCKED);
    }

    @Override
    public long luxuryLevel() {
        // A locked pier contributes no luxury.
        return iswork() ? super.luxuryLevel() : 0 ;
    }


    @Override
    public void buildinginfo(BuildingWindowNew.TimeListener timeListener,LinearLayout view){
        // The view is cleared and rebuilt for state codes 2, 7, 8 and 3; any other state leaves it
        // empty.
        view.removeAllViews();
        switch (_state)
        {
            case 2:
                view.addView(constructTextView(Game.getStringById(R.string.brokenSecondPierText2),"#733600",false));
                break;
            case 7:
                view.addView(constructTextView(Game.getStringById(R.string.buildingRepairingText),"#ec3a36", true));

                int event = (int) restTime();
                view.addView(constaractView(Game.getStringById(R.string.buildingRepairingComplexTextCaption), String.format(Game.getStringById(R.string.buildingRepairingComplexTextValue),  Helpers.timeStrSecond(event)), "constract_time.png", 1));
                break;
            case 8:
                view.addView(constructTextView(Game.getStringById(R.string.brokenSecondPierText1),"#733600",false));
                break;
            case 3:
                view.addView(constructTextView(Game.getStringById(R.string.atlas_info_text),"#733600",false));
                view.addView(constructTextView(Game.getStringById(R.string.atlass_helicopter_text),"#733600",false));

                int max = maxCash();
                // Cash rows appear only when the building has positive capacity; with 40 of 100
                // collected both the cash row and the estimated-time row are added, at 100 of 100
                // only the cash row.
                if(max > 0){
                    int curCash = calcCash();
                    String key ;
                    String icon ;
                    // The text key and icon follow which currency the building earns.
                    if (isPiastresProfit()){
                        key = Game.getStringById("cashComplexTextMoney2Value");
                        icon = "cash_piaster.png";
                    }else {
                        key  = Game.getStringById("cashComplexTextMoney1Value");
                        icon = "cash.png";
                    }
                    view.addView(constaractView(Game.getStringById("cashComplexTextMoney2Caption"),String.format(key,AndroidHelpers.formatNumberWithComas2(curCash),AndroidHelpers.formatNumberWithComas(max)),icon,0));

                    if (curCash < max){
                        key = Game.getStringById("cashEstimatedComplexTextValue");
                        event = (int) restTime();
                        view.addView(constaractView(Game.getStringById("cashEstimatedComplexTextCaption"),String.format(key,  Helpers.timeStrSecond(event)),"cash_estimated.png",-1));
                    }
                }

                break;
        }
    }
    @Override
    public String buildinfo(BuildingWindowNew.TimeListener timeListener)
    {
        // Builds the same description as plain text, each line ending with a newline; states
        // without a case give an empty string.
        StringBuilder info = new StringBuilder(200);

        switch (_state)
        {
            case 2:
                info.append(CCDirector.sharedDirector().getActivity().getString(R.string.brokenSecondPierText2));
                info.append("\n");
                break;
            case 8:
                info.append(CCDirector.sharedDirector().getActivity().getString(R.string.brokenSecondPierText1));
                info.append("\n");
                break;
            case 3:
                int maxCash = maxCash();
                if(maxCash > 0){
                    int curCash = calcCash();

                    String key ;
                    if (isPiastresProfit())
                        key = CCDirector.sharedDirector().getActivity().getString(R.string.cashTextMoney2);
                    else
                        key  = CCDirector.sharedDirector().getActivity().getString(R.string.cashText);
                    // Unlike buildinginfo, the numbers are passed to the format string without
                    // comma grouping.
                    info.append(String.format(key,curCash,maxCash));
                    info.append("\n");
                    if (curCash < maxCash){

                        key = CCDirector.sharedDirector().getActivity().getString(R.string.cashEstimatedText);
                        int event = (int) restTime();
                        info.append(String.format(key,  AndroidHelpers.timeStr(event)));
                        info.append("\n");
                    }
                }
                break;
        }

        return info.toString();
    }
}
