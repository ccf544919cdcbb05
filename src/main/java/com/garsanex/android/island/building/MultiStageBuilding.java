/*
 * Models a building finished over a fixed number of stages, set by the size of the
 * "stage_resources" property list. advanceStage raises currentStage up to stageCount; it fires a
 * "NotifyMultistageBuildingUpdate" event on each step and calls the onBuilt hook on the last one.
 * Until the last stage, the building cannot move, uses no exp, electricity, energy or staff, and
 * its name carries a _stage suffix. A badge over the building, in a clickable form or a pulsing
 * form, is shown on load and on reset, and its flags are saved so it comes back.
 */
package com.garsanex.android.island.building;

import android.util.Log;

import com.garsanex.android.common.EventBus;
import com.garsanex.android.island.PlacementController;
import com.garsanex.android.island.building2.ArrivalListener;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.building2.ClickableNode;
import com.garsanex.android.island.building2.IslandMap;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

public class MultiStageBuilding extends Building {
    /**
     * Read once in the constructor; a null list leaves stageCount at 0, so the building counts as
     * complete from the start.
     */
    public ArrayList<Object> stageResources = null;

    public int stageCount;
    public boolean badgeClicked = false;

    /**
     * Runs from 0 to stageCount; a value equal to stageCount means the building is built.
     */
    protected int currentStage;

    protected ClickableNode badgeSprite;
    protected org.cocos2d.m.d badgeOffset = org.cocos2d.m.d.b();

    /**
     * Set by both show methods, cleared by getBaseCost, and saved as haveBadge.
     */
    private boolean hasBadge = false;

    public MultiStageBuilding(IslandMap map, String name) {
        super(map, name);
        stageResources = getStageResources();
        if (stageResources != null)
            stageCount = stageResources.size();
    }

    @Override
    public boolean canMove() {
        return (currentStage == stageCount);
    }

    @Override
    public boolean isWorking() {
        return false;
    }

    @Override
    public boolean isBroken() {
        // The building counts as broken only once every stage is done and state2 is 2.
        return getCurrentStage() >= stageCount && state2 == 2;
    }

    @Override
    public boolean needsWarehouse() {
        return true;
    }

    public int getCurrentStage() {
        return currentStage;
    }

    public void advanceStage() {
        // With stageCount 3, a call at stage 2 moves to 3, runs onBuilt and fires the event with
        // 3; calls made at stage 3 change nothing and fire no event.
        if (currentStage < stageCount) {
            currentStage++;
            if (currentStage >= stageCount) {
                onBuilt();
            }

            EventBus.getInstance().notifyListeners("NotifyMultistageBuildingUpdate", currentStage, null);
            Log.v("MultiStageBuilding Stage:", String.valueOf(currentStage));
        }
    }

    @Override
    public HashMap<String, Object> toSaveMap() {
        HashMap<String, Object> data = super.toSaveMap();
        data.put("mCurrentStage", currentStage);

        data.put("haveBadge", hasBadge);
        data.put("isBadgeClick", badgeClicked);
        return data;
    }

    @Override
    public void loadSaveData(HashMap<String, Object> data) {
        // This is set before super.loadSaveData runs. The key must be present, because unboxing a
        // missing value throws NullPointerException.
        currentStage = (Integer) data.get("mCurrentStage");
        super.loadSaveData(data);


        // Badge flags are restored only outside dirty mode and only when haveBadge was saved; in
        // that case isBadgeClick must be saved too.
        if (!ServiceLocator.getGameController().isDirty() && data.containsKey("haveBadge")) {
            hasBadge = (Boolean) data.get("haveBadge");
            badgeClicked = (Boolean) data.get("isBadgeClick");

            if (hasBadge) {
                if (badgeClicked)
                    showClickableBadge();
                else
                    showBadge();
            }
        }
    }

    private String getLuxuryExchangeRate() {
        return "quest_badge_build.png";
    }


    public ArrayList<Object> getStageResources() {
        return (ArrayList<Object>) properties.get("stage_resources");
    }

    public int getOrigPrice() {
        return stageCount;
    }

    /**
     * In the clickable form, an arrival triggers onReset only while the PlacementController mode
     * is 0.
     */
    public void showClickableBadge() {
        badgeSprite = new ClickableNode(getLuxuryExchangeRate());
        badgeSprite.setArrivalListener(new ArrivalListener() {
            @Override
            public void onArrive() {
                if (PlacementController.getInstance().getMode() == 0)
                    onReset();
            }

            @Override
            public void onLeave() {
            }
        });

        // With node position (100, 200), content size (60, 40) and a badge whose first size
        // component is 20, the badge lands at (140, 240) plus badgeOffset.
        badgeSprite.setPosition(node.getPosition().a + node.getContentSizeRef().a / 2 + badgeSprite.getContentSizeRef().a / 2 + badgeOffset.a, node.getPosition().b + badgeOffset.b + node.getContentSizeRef().b);
        ServiceLocator.getResourceLoader().getLayer("map").addChild(badgeSprite, 5);
        badgeTracker.getBadgeLayer().add(badgeSprite, true);
        badgeTracker.addBadge(badgeSprite);

        hasBadge = true;
    }


    public void showBadge() {

        // In the pulsing form, any arrival triggers onReset, whatever the placement mode.
        badgeSprite = new ClickableNode(getLuxuryExchangeRate());
        badgeSprite.setArrivalListener(new ArrivalListener() {
            @Override
            public void onArrive() {

                onReset();

            }

            @Override
            public void onLeave() {
            }
        });

        badgeSprite.setPosition(node.getPosition().a + node.getContentSizeRef().a / 2 + badgeSprite.getContentSizeRef().a / 2 + badgeOffset.a, node.getPosition().b + badgeOffset.b + node.getContentSizeRef().b);


        org.cocos2d.a.d.n pulse;
        pulse = org.cocos2d.a.d.n.a(org.cocos2d.a.d.m.a(.25f, 1.1f), org.cocos2d.a.d.m.a(.25f, .9f));
        badgeSprite.runAction(org.cocos2d.a.a.c.a(pulse));

        ServiceLocator.getResourceLoader().getLayer("map").addChild(badgeSprite, 5);
        badgeTracker.getBadgeLayer().add(badgeSprite, true);
        badgeTracker.addBadge(badgeSprite);

        hasBadge = true;
    }

    /**
     * Removes the badge from the map layer and from the tracker; when there is no badge, it only
     * clears both flags.
     */
    public void getBaseCost() {
        if (badgeSprite != null) {
            badgeSprite.removeFromParentAndCleanup(true);
            badgeTracker.getBadgeLayer().remove(badgeSprite);
            badgeTracker.removeBadge(badgeSprite);
            badgeSprite = null;
        }
        hasBadge = false;
        badgeClicked = false;
    }

    @Override
    public void resetState() {
        // After the base reset, the badge returns in the form recorded by badgeClicked.
        super.resetState();
        if (!badgeClicked)
            showBadge();
        else
            showClickableBadge();
    }

    @Override
    public String getPlaceName() {
        return getConstructingName();
    }

    public void onCollect() {

    }

    public void onBuilt() {

    }

    @Override
    public String getUpgradeTitle() {
        return getConstructingName();
    }

    @Override
    public String getConstructingName() {
        // For id "hut", stage 1 of 3 gives "hut_stage1"; at stage 3 the plain id is returned.
        return currentStage == stageCount ? getObjectId() : getObjectId() + "_stage" + currentStage;
    }

    @Override
    public int getRewardExp() {
        return 0;
    }

    /**
     * The badge is removed before the building moves to state 5.
     */
    public void resetBadgeAndState() {
        getBaseCost();
        super.setState(5);
    }

    @Override
    public int getCleanExp() {
        // The same rule holds for the four use values below: a building still under construction
        // earns and consumes nothing.
        return getCurrentStage() < stageCount ? 0 : super.getCleanExp();
    }

    @Override
    public int getElectricityUse() {
        return getCurrentStage() < stageCount ? 0 : super.getElectricityUse();
    }

    @Override
    public int getEnergyUse() {
        return getCurrentStage() < stageCount ? 0 : super.getEnergyUse();
    }

    @Override
    public int getStaffUse() {
        return getCurrentStage() < stageCount ? 0 : super.getStaffUse();
    }
}
