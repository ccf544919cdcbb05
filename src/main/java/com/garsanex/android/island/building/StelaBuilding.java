/*
 * Drives the PvP stela: tapping it opens its window, a guest dialog or an action dialog depending
 * on state and the game controller's dirty flag, and it allows a single upgrade paid in honor.
 * Upgrade time, honor cost, points and the stored level all come from the sound manager service,
 * and upgrade resets the points and stores the new level there. tryStartUpgrade checks its
 * conditions in a fixed order and opens the upgrade dialog only when all pass. getOrigPrice picks
 * one reward type from the upgrade level, and getRewardsText turns it into HTML text.
 */
package com.garsanex.android.island.building;

import com.garsanex.android.common.EventLogger;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.building2.IslandMap;
import com.garsanex.android.island.dialogs.IslandNameDialog;
import com.garsanex.android.island.ac.dialog.BuildingActionDialog;
import com.garsanex.android.island.ac.dialog.ExpeditionUpgradeDialog;
import com.garsanex.android.island.ac.dialog.PvpStelaGuestDialog;
import com.garsanex.android.island.ac.dialog.StelaWindow;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

public class StelaBuilding extends Building {
    public StelaBuilding(IslandMap grid, String buildingId) {
        super(grid, buildingId);
    }

    @Override
    public void onReset() {
        // In state 3 a dirty controller gets the guest dialog; otherwise the stored level is
        // synced before any window opens.
        if (getState() == 3) {
            if (ServiceLocator.getGameController().isDirty()) {
                PvpStelaGuestDialog.requestAndShow();
            } else {
                ServiceLocator.getSoundManager().setStelaLevel(getUpgradeLevel());
                if (ServiceLocator.getSocialService().hasIslandName()) {
                    StelaWindow.open(this);
                } else {
                    // Without an island name the player names the island first, and the window
                    // opens only from that dialog's onComplete.
                    final StelaBuilding stela = this;
                    IslandNameDialog.show(new IslandNameDialog.Callback() {
                        @Override
                        public void onComplete() {
                            StelaWindow.open(stela);
                        }
                    });
                }
            }

        } else if (getState() == 4 && !ServiceLocator.getGameController().isDirty()) {
            // State 4 opens the action dialog only when the controller is not dirty; other states
            // do nothing.
            BuildingActionDialog.show(this);
        }
    }

    @Override
    public boolean clearSprites() {
        return false;
    }

    @Override
    public boolean isPlaceable() {
        return false;
    }

    @Override
    public boolean canUpgrade() {
        return true;
    }

    @Override
    public boolean isWorking() {
        return false;
    }

    @Override
    public boolean needsWarehouse() {
        return false;
    }

    @Override
    public boolean canMove() {
        return false;
    }

    @Override
    public String getUpgradeTitle() {
        // Level 0 uses the first title and any higher level the second.
        return super.getUpgradeLevel() == 0 ? "pvp_stela" : "pvp_stela_2";
    }

    @Override
    public boolean isLevelHidden() {
        return true;
    }

    @Override
    public boolean isRepairingStatus() {
        return true;
    }

    /**
     * True in state 4, which tryStartUpgrade treats as an upgrade already running.
     */
    public boolean getBaseCost() {
        return getState() == 4;
    }

    @Override
    public int getUpgradeDuration() {
        return ServiceLocator.getSoundManager().getStelaUpgradeTime();
    }

    @Override
    public ArrayList<Object> getUpgradeResources() {
        // A single entry of type "honor" whose count comes from the sound manager.
        ArrayList<Object> resources = new ArrayList<>();
        HashMap<String, Object> res = new HashMap<>();
        res.put("type", "honor");
        res.put("count", ServiceLocator.getSoundManager().getStelaUpgradeHonor());
        resources.add(res);
        return resources;
    }

    public boolean tryStartUpgrade() {

        boolean upgradeCanBegin = false;

        // Checks run in order: an upgrade already running, level already 1 or more, then too few
        // points; the first that fails shows its message and the method returns false.
        if (getBaseCost()) {
            MessageDialog.show(
                    IslandGameController.getLocalizedStringById(R.string.warningTitleText),
                    IslandGameController.getLocalizedStringById(R.string.buildingUpgradingText),
                    IslandGameController.getLocalizedStringById(R.string.buttonOkText),
                    null
            );
        } else if (getUpgradeLevel() >= 1) {
            String text = IslandGameController.getLocalizedStringById(R.string.stela_upgrade_limit);
            MessageDialog.show(
                    IslandGameController.getLocalizedStringById(R.string.pvp_stela),
                    text,
                    IslandGameController.getLocalizedStringById(R.string.buttonOkText),
                    null
            );
        } else if (ServiceLocator.getSoundManager().getStelaPoints() < ServiceLocator.getSoundManager().getStelaPointsRequired()) {
            // The message gets the shortfall, so 100 points required and 40 held gives 60.
            String text = String.format(IslandGameController
                            .getLocalizedStringById(R.string.stela_upgrade_not_enough_points),
                    ServiceLocator.getSoundManager().getStelaPointsRequired() - ServiceLocator.getSoundManager().getStelaPoints());

            MessageDialog.show(
                    IslandGameController.getLocalizedStringById(R.string.warningTitleText),
                    text,
                    IslandGameController.getLocalizedStringById(R.string.buttonOkText),
                    null
            );
        } else {
            // Only this branch returns true, after the upgrade dialog is shown.
            ExpeditionUpgradeDialog.show(this);
            upgradeCanBegin = true;
        }
        return upgradeCanBegin;
    }

    @Override
    public void upgrade() {
        super.upgrade();
        // Points are reset after super.upgrade and the level is stored at its new value, while the
        // logged level is that value plus 1.
        ServiceLocator.getSoundManager().setStelaPoints(0);
        ServiceLocator.getSoundManager().setStelaLevel(getUpgradeLevel());
        EventLogger.getInstance().logEvent("stela_upgrade", "level", getUpgradeLevel() + 1);
    }

    public ArrayList<String> getOrigPrice() {

        ArrayList<String> rewards = new ArrayList<>();

        // Levels 0, 6 and 12 give honor, 3 and 9 give clanPoints, and anything else, such as 1,
        // gives money1; there is always exactly one entry.
        if (getUpgradeLevel() % 6 == 0) {
            rewards.add("honor");
        } else if ((getUpgradeLevel() - 3) % 6 == 0) {
            rewards.add("clanPoints");
        } else {
            rewards.add("money1");
        }
        return rewards;
    }

    public String getRewardsText() {
        // Builds HTML with a bold header followed by one line per reward after a <br>, where an
        // unknown type adds an empty line.
        String rewardsText = "<b>" + IslandGameController.getLocalizedStringById(R.string.stela_upgrade_rewards) + "</b>";
        for (String resource : getOrigPrice()) {

            rewardsText += "<br>";

            if (resource.equals("honor")) {
                rewardsText += IslandGameController.getLocalizedStringById(R.string.stela_upgrade_reward_honor);
            } else if (resource.equals("clanPoints")) {
                rewardsText += IslandGameController.getLocalizedStringById(R.string.stela_upgrade_reward_clanPoints);
            } else if (resource.equals("money1")) {
                rewardsText += IslandGameController.getLocalizedStringById(R.string.stela_upgrade_reward_money1);
            } else {
                rewardsText += "";
            }
        }
        return rewardsText;
    }
}
