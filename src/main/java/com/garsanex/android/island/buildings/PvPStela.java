/*
 * A PvP stela that is upgraded with honor and opens a different window on click depending on its
 * state, guest mode and registration. On a working stela, a non-guest player first has the current
 * level pushed to the PvP manager. That player then sees the stela window either directly or after
 * registering. tryToUpgrade gates the upgrade window behind three checks, and upgradeEnd resets
 * the upgrade points and syncs the new level back. The next level's reward is picked by level
 * modulo 6.
 */
package com.garsanex.android.island.buildings;

import com.garsanex.android.common.LogManager;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.RegisterWindow;
import com.garsanex.android.island.ui.pvpstela.PvPStelaInUpgradeWindow;
import com.garsanex.android.island.ui.pvpstela.PvPStelaUpgradeWindow;
import com.garsanex.android.island.ui.pvpstela.PvpStelaGuestWindow;
import com.garsanex.android.island.ui.pvpstela.PvpStelaWindow;

import java.util.ArrayList;
import java.util.HashMap;

public class PvPStela extends Building{

    /**
     * tryToUpgrade refuses at this level or above, so an upgrade can start only from level 0.
     */
    public static final int MAX_BUILDING_LEVEL = 1;

    public PvPStela(LogicMap map, String name) {
        super(map, name);
    }

    @Override
    public void onClick() {
        if (state() == STATE_WORKING) {
            if (ServiceLocator.getGameService().isGuestMode()) {
                PvpStelaGuestWindow.showWithStatInfo();
            } else {
                // Set before any window opens, so both the direct path and the post-registration
                // path see the current level.
                ServiceLocator.getPvPManager().setCurrentStelaLevel(upgradeLevel());
                if (ServiceLocator.getSocial().isPlayerRegistered()) {
                    PvpStelaWindow.showWithStatInfo(this);
                } else {
                    // Defers opening the stela window until registration calls back.
                    RegisterWindow.RegisterListener listener = new RegisterWindow.RegisterListener() {
                        @Override
                        public void showWindow() {
                            PvpStelaWindow.showWithStatInfo(PvPStela.this);
                        }
                    };

                    RegisterWindow.show(listener);
                }
            }

        } else if(state() == STATE_UPGRADING) {
            if (ServiceLocator.getGameService().isGuestMode()) {
                return;
            } else {
                PvPStelaInUpgradeWindow.show(this);
                return;
            }
        }
    }

    @Override
    public String workingName() {
        // Level 0 uses the first sprite name, and any higher level uses the second.
        return super.upgradeLevel() == 0 ? "pvp_stela" : "pvp_stela_2";
    }

    @Override
    public boolean canPay() {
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
    public boolean needShowInfo() {
        return false;
    }

    @Override
    public boolean notShowLevel() {
        return true;
    }

    @Override
    public boolean canBeCleaned() {
        return false;
    }

    @Override
    public boolean canUpgrade() {
        return true;
    }

    public boolean isUpgradingNow() {
        return state() == STATE_UPGRADING;
    }

    @Override
    public boolean canBeClickedInGuestMode() {
        return true;
    }

    @Override
    public int upgradeTime() {
        return ServiceLocator.getPvPManager().getStelaUpgradeTime();
    }

    @Override
    public ArrayList<Object> getResourcesForUpdate() {
        // A single entry of type honor, with its count taken from the PvP manager.
        ArrayList<Object> result = new ArrayList<Object>();

        HashMap<String, Object> res = new HashMap<String, Object>();
        res.put("type", "honor");
        res.put("count", ServiceLocator.getPvPManager().getStelaUpgradeMedalsCost());
        result.add(res);

        return result;
    }

    /**
     * Checks run in order, and the first failure shows its alert and returns false: already
     * upgrading, level cap reached, then too few points. For example, 40 points against a 100
     * maximum reports 60 missing. Only when all checks pass is the upgrade window shown and true
     * returned.
     */
    public boolean tryToUpgrade() {
        if (isUpgradingNow())
        {
            String text = Game.getStringById(R.string.buildingUpgradingText);
            AlertLayer.showAlert(Game.getStringById(R.string.warningTitleText), text,
                    Game.getStringById(R.string.buttonOkText), null);
            return false;
        }

        if (upgradeLevel() >= PvPStela.MAX_BUILDING_LEVEL) {
            String text = Game.getStringById(R.string.stela_upgrade_limit);
            AlertLayer.showAlert(Game.getStringById(R.string.pvp_stela), text,
                    Game.getStringById(R.string.buttonOkText), null);
            return false;
        }

        if (ServiceLocator.getPvPManager().getCurrentUpgradePoint() < ServiceLocator.getPvPManager().getMaxUpgradePointsForStela()) {
            String text = String.format(Game.getStringById(R.string.stela_upgrade_not_enough_points), ServiceLocator.getPvPManager().getMaxUpgradePointsForStela()- ServiceLocator.getPvPManager().getCurrentUpgradePoint());
            AlertLayer.showAlert(Game.getStringById(R.string.warningTitleText), text,
                    Game.getStringById(R.string.buttonOkText), null);
            return false;
        }

        PvPStelaUpgradeWindow.show(this);
        return true;
    }

    @Override
    public void upgradeEnd() {
        super.upgradeEnd();
        // Points restart at 0 for the next upgrade. The log records upgradeLevel()+1, so reaching
        // level 1 logs 2.
        ServiceLocator.getPvPManager().setCurrentUpgradePoints(0);
        ServiceLocator.getPvPManager().setCurrentStelaLevel(upgradeLevel());
        LogManager.instance().logEvent("stela_upgrade", "level", upgradeLevel()+1);
    }

    /**
     * Gives exactly one reward: levels 0, 6 and 12 give honor, levels 3, 9 and 15 give clanPoints,
     * and any other level gives money1. For example, level 4 gives 4%6=4 and (4-3)%6=1, so money1.
     */
    public ArrayList<String> getNextLevelRewards() {
        ArrayList<String> rewards = new ArrayList<>();
        if (upgradeLevel()%6 == 0)  {
            rewards.add("honor");
        } else if ((upgradeLevel() - 3)%6 == 0)  {
            rewards.add("clanPoints");
        } else {
            rewards.add("money1");
        }

        return rewards;
    }

    /**
     * Builds markup with a bold heading, then one <br>-prefixed line per reward.
     */
    public String upgradeText() {
        ArrayList<String> rewards = getNextLevelRewards();

        String text = "<b>" + Game.getStringById(R.string.stela_upgrade_rewards)+ "</b>";

        for (String item: rewards) {
            String itemText = "";
            if (item.equals("honor"))
                itemText = Game.getStringById(R.string.stela_upgrade_reward_honor);
            else if (item.equals("clanPoints"))
                itemText = Game.getStringById(R.string.stela_upgrade_reward_clanPoints);
            else if (item.equals("money1"))
                itemText = Game.getStringById(R.string.stela_upgrade_reward_money1);
            text += "<br>" + itemText;
        }

        return text;
    }
}
