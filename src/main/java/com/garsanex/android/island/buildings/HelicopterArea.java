/*
 * Models the helicopter landing area, a fixed building that starts locked, turns broken once
 * region 23 is reported unlocked, and is then repaired. It subscribes to region-unlock
 * notifications at construction and unsubscribes after that transition. A helicopter is attached
 * to the map and its graphics node after loading and again after each repair, replacing any
 * earlier one. The info panel text depends on the current state, showing cash progress, repair
 * time or a state message.
 */
package com.garsanex.android.island.buildings;

import android.widget.LinearLayout;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.Helicopter;
import com.garsanex.android.island.Helpers;
import com.garsanex.android.island.R;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.services.RegionService;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.BuildingWindowNew;

import java.util.HashMap;

public class HelicopterArea extends Building {
    /**
     * Forwards every region-unlock notification to onNotifyRegionUnlocked; registered in the
     * constructor and removed once the area leaves the locked state.
     */
    private NotificationObserver observer = new NotificationObserver("NotifyRegionUnlocked") {
        public void onMessage(java.lang.Object sender, java.lang.Object data) {
            onNotifyRegionUnlocked();
        }
    };

    private Helicopter helicopter;

    public HelicopterArea(LogicMap layer, String type) {
        super(layer, type);
        NotificationCenter.defaultCenter().addObserver(observer);
        // Starts with no helicopter; loadFromDictionary or repairEnd adds one.
        helicopter = null;
    }

    @Override
    public String brokenName() {
        return "helicopter_area_still";
    }

    @Override
    public void loadFromDictionary(HashMap<String, Object> dict) {
        super.loadFromDictionary(dict);

        // Every load attaches a helicopter; addHelicopter returns early if one exists, so repeated
        // loads add no duplicate.
        addHelicopter();
    }

    @Override
    public boolean canPay() {
        // Payment is refused while broken or locked; other states defer to the base rule.
        if(_state == STATE_BROKEN)
            return false;

        if(_state == STATE_LOCKED)
            return false;

        return super.canPay();
    }

    @Override
    public boolean canMove() {
        return false;
    }

    @Override
    public boolean canRepair() {
        long money1 = ServiceLocator.getProfileState().getMoney1();
        long m = repairCost();

        // Repair also needs enough money1 to cover repairCost; 900 in hand against a cost of 1000
        // blocks it.
        return super.canRepair() && (money1 >= m);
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
    public boolean canBreak() {
        return false;
    }

    @Override
    public boolean canUpgrade() {
        return false;
    }

    @Override
    public boolean canBeCleaned() {
        return false;
    }

    @Override
    public int repairCost() {
        int cost = 0;
        // A missing or non-Integer repair_cost_value throws inside the try; the trace is printed
        // and the cost stays 0.
        try {
            cost = (Integer) _info.get("repair_cost_value");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cost;
    }

    @Override
    protected int repairTime() {
        return AndroidHelpers.getIntValue(_info.get("repair_time"));
    }

    @Override
    public int repairExp() {
        return 500;
    }


    @Override
    public void setState(int aState) {
        // A working area ignores requests to break, so once repaired it stays working; every other
        // transition passes through.
        if (_state == STATE_WORKING && aState == STATE_BROKEN)
            return;

        super.setState(aState);
    }

    @Override
    public void onBroken() {
    }

    @Override
    public void onRepaired() {
    }


    @Override
    public void repairEnd() {
        super.repairEnd();
        // The old helicopter is detached from the map's secondary objects and from the map node
        // before the field is cleared, since addHelicopter does nothing while the field is set.
        if (helicopter != null) {
            _map.removeSecondaryObject(helicopter);
            ServiceLocator.getGraphicsService().getNode("map").removeChild(helicopter, true);
            helicopter = null;
        }
        addHelicopter();
    }


    @Override
    public long luxuryLevel() {
        // Luxury counts only outside the locked state; a locked area contributes 0.
        return iswork() ? super.luxuryLevel() : 0;
    }

    public boolean iswork() {
        return (_state != STATE_LOCKED);
    }

    @Override
    public void buildinginfo(BuildingWindowNew.TimeListener listener, LinearLayout view) {
        view.removeAllViews();
        // Cases use raw state numbers; states without a case leave the view empty after
        // removeAllViews.
        switch (_state) {
            case 3:
                view.addView(constructTextView(Game.getStringById(R.string.helicopter_area_info_text), "#733600", false));
                int maxPercent = maxCash();
                // Cash lines appear only when maxCash is positive, and the estimated-time line
                // only while the current amount is below the maximum.
                if (maxPercent > 0) {
                    int curPercent = calcCash();
                    String title;
                    String bonusImageName;
                    // Piastres profit picks the money2 title and icon, otherwise money1; the
                    // caption key is the same in both cases.
                    if (isPiastresProfit()) {
                        title = Game.getStringById("cashComplexTextMoney2Value");
                        bonusImageName = "cash_piaster.png";
                    } else {
                        title = Game.getStringById("cashComplexTextMoney1Value");
                        bonusImageName = "cash.png";
                    }
                    view.addView(constaractView(Game.getStringById("cashComplexTextMoney2Caption"), String.format(title, AndroidHelpers.formatNumberWithComas2(curPercent), AndroidHelpers.formatNumberWithComas(maxPercent)), bonusImageName, 0));
                    if (curPercent < maxPercent) {
                        int time = (int) this.restTime();
                        String caption = String.format(Game.getStringById("cashEstimatedComplexTextValue"), Helpers.timeStrSecond(time));
                        view.addView(constaractView(Game.getStringById("cashEstimatedComplexTextCaption"), caption, "cash_estimated.png", -1));
                    }
                }
                break;
            case 2:
                view.addView(constructTextView(Game.getStringById(R.string.brokenHelicopterAreaText2), "#733600", false));
                break;
            case 7:
                view.addView(constructTextView(Game.getStringById(R.string.buildingRepairingText), "#ec3a36", true));
                int time = (int) restTime();
                String caption = String.format(Game.getStringById(R.string.buildingRepairingComplexTextValue), Helpers.timeStrSecond(time));
                view.addView(constaractView(Game.getStringById(R.string.buildingRepairingComplexTextCaption), caption, "constract_time.png", 1));
                break;
            case 8:
                view.addView(constructTextView(Game.getStringById(R.string.brokenHelicopterAreaText1), "#733600", false));
                break;
        }
    }

    @Override
    public String workingName() {
        // Status 6 reuses the broken sprite name even in the working form.
        if (status() == 6)
            return brokenName();
        return "helicopter_area";
    }

    private void addHelicopter() {
        // At most one helicopter per area; a caller must clear the field first to replace it.
        if (helicopter != null)
            return;

        Helicopter heli = new Helicopter(this);
        helicopter = heli;
        _map.addSecondaryObject(heli);
        // Added to the map node at z-order 17, and it starts flying right after being registered.
        ServiceLocator.getGraphicsService().getNode("map").addChild(heli, 17);

        heli.flyMap3();
    }

    private void onNotifyRegionUnlocked() {
        RegionService regions = ServiceLocator.getRegions();
        // Only a locked area reacts, and only once region 23 is unlocked; it then becomes broken
        // and stops listening.
        if (_state == STATE_LOCKED && regions.regionIsUnlocked(23)) {
            setState(STATE_BROKEN);
            NotificationCenter.defaultCenter().removeObserver(observer);
        }
    }
}
