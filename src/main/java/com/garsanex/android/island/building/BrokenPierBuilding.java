/*
 * Drives a broken pier that the tutorial has the player repair, after which a boat sprite sails
 * in; the pier can also carry one animated or static badge. The boat is created with the building
 * and added to the grid, then added to the grid and sorter again and sailed in whenever state 3 is
 * reached, from saved data or from startRepair. A "NotifyTutorialStepChanged" listener makes the
 * pier blink and scrolls to it on step 1, and detach removes that listener. Most Building queries
 * return fixed answers, so the pier cannot be placed, upgraded or sold.
 */
package com.garsanex.android.island.building;

import android.util.Log;
import android.widget.LinearLayout;

import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.island.AnimationCache;
import com.garsanex.android.island.BoatSprite;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.IslandUtils;
import com.garsanex.android.island.TutorialManager;
import com.garsanex.android.island.building2.ArrivalListener;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.building2.ClickableNode;
import com.garsanex.android.island.building2.IslandMap;
import com.garsanex.android.island.dialogs.BuildingWindow;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

public class BrokenPierBuilding extends Building {
    private ClickableNode pierBadge;

    /**
     * Created in a field initializer, which runs after the superclass constructor, so grid is
     * already set here.
     */
    private BoatSprite tutorialHelper = new BoatSprite(grid);
    private EventListener tutorialListener;

    public BrokenPierBuilding(IslandMap gridRef, String buildingName) {
        super(gridRef, buildingName);
        grid.addObject(tutorialHelper);

        // The event context must be an Integer step id, since the cast unboxes it.
        tutorialListener = new EventListener("NotifyTutorialStepChanged") {
            @Override
            public void onEvent(Object sender, Object context) {
                BrokenPierBuilding.this.shiftStartTime((int) context);
            }
        };

        EventBus.getInstance().addListener(tutorialListener);
    }

    @Override
    public void decrementBrokenCount() {
    }

    @Override
    public void detach() {
        // The listener is removed before the superclass detaches, so later step changes no longer
        // reach this pier.
        EventBus.getInstance().removeListener(tutorialListener);
        super.detach();
    }

    @Override
    public void incrementBrokenCount() {
    }

    @Override
    public void loadSaveData(HashMap<String, Object> data) {
        super.loadSaveData(data);
        // State 3 is the state startRepair moves to, so a save in that state brings the boat back
        // on load.
        if (state2 == 3) {
            getLuxuryExchangeRate();
        }
    }

    private void getOrigPrice() {
        // Only the low four bits of the max health value count: 18 & 15 is 2, so the boat is
        // docked, while 16 & 15 is 0 and leaves it undocked.
        int oceanIzDays = ServiceLocator.getGameController().getMaxHealth() & 15;
        if (oceanIzDays != 0) {
            tutorialHelper.setDocked(true);
        }
    }

    /**
     * Adds the boat to the grid and its sorter, sets docking, and only then starts the sail-in.
     */
    private void getLuxuryExchangeRate() {
        grid.addObject(tutorialHelper);
        grid.getSorter().addSprite(tutorialHelper);
        getOrigPrice();
        tutorialHelper.sailIn();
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
        return false;
    }

    @Override
    public boolean isWorking() {
        return false;
    }

    @Override
    public int getRandomReward() {
        return 0;
    }

    @Override
    public int getRepairCost() {
        return 0;
    }

    @Override
    public void startRepair() {
        // Only state 2 moves to 3 and can advance the tutorial from step 1, while the boat sails
        // in whatever the state.
        if (state2 == 2) {
            setState(3);
            if (TutorialManager.getInstance().getCurrentStepId() == 1) {
                TutorialManager.getInstance().advanceStep();
            }
        }
        getLuxuryExchangeRate();
    }

    public void shiftStartTime(int step) {
        // Step 1 starts blinking and scrolls the map to the pier; any other step stops the blink.
        if (step == 1) {
            IslandUtils.startBlink(sprite);
            grid.scrollTo(this, org.cocos2d.m.f.a(0, -sprite.getContentSize().b / 2));
        } else {
            IslandUtils.stopBlink(sprite);
        }
    }

    @Override
    public void fillInfoLayout(BuildingWindow.InfoCallback oceanIzDays, LinearLayout layout) {
        // Only state 2 fills the layout; in any other state the layout is left as it was, not even
        // cleared.
        switch (state2) {
            case 2:
                layout.removeAllViews();

                String text = IslandGameController.getLocalizedString("brokenPierText");
                layout.addView(createPlainTextView(text, "#733600", false));
                break;
        }
    }

    @Override
    public boolean canMove() {
        return state2 == 2;
    }

    @Override
    public String getBrokenTitle() {
        return "pier_broken";
    }

    @Override
    public boolean isSellable() {
        return false;
    }

    @Override
    public boolean needsWarehouse() {
        return false;
    }

    public BoatSprite getTutorialHelper() {
        return tutorialHelper;
    }

    /**
     * True exactly while a pier badge is shown.
     */
    public boolean getBaseCost() {
        return pierBadge != null;
    }

    public ClickableNode getPierBadge() {
        return pierBadge;
    }

    public void removePierBadge() {
        if (pierBadge != null) {
            ServiceLocator.getResourceLoader().getLayer("map").removeChild(pierBadge, true);
            grid.getSorter().removeNode(pierBadge);
            grid.removeObject(pierBadge);
            pierBadge = null;
        }
    }

    /**
     * Any existing badge is removed first, so at most one badge exists; a null folder only removes
     * it.
     */
    public void addPierBadge(String folder, ArrivalListener arrival) {
        removePierBadge();
        if (folder != null) {
            pierBadge = new ClickableNode("empty.png");
            pierBadge.setArrivalListener(arrival);
            // The badge sits 90 and 95 units from the pier sprite's position on the two axes.
            pierBadge.setPosition(sprite.getPosition().a + 90, sprite.getPosition().b + 95);


            org.cocos2d.h.a_2 animation = AnimationCache.getInstance().getAnimation(folder);
            org.cocos2d.a.d.a_2 action = org.cocos2d.a.d.a_2.a(animation);
            org.cocos2d.m.e contentSize = ((org.cocos2d.h.h) animation.b().get(0)).c();
            pierBadge.setContentSize(contentSize.b);
            pierBadge.runAction(org.cocos2d.a.a.c.a(action));

            // The badge goes into the map layer at z order 4, the sorter and the grid;
            // removePierBadge undoes all three.
            ServiceLocator.getResourceLoader().getLayer("map").addChild(pierBadge, 4);
            grid.getSorter().addNode(pierBadge, true);
            grid.addObject(pierBadge);
        }
    }

    /**
     * Builds the badge from folder, using the two-argument constructor only when isStatic is set.
     */
    public void addPierBadgeFlagged(String folder, boolean isStatic, ArrivalListener arrival) {
        removePierBadge();
        if (folder != null) {
            try {
                if (isStatic) {
                    pierBadge = new ClickableNode(folder, isStatic);
                } else {
                    pierBadge = new ClickableNode(folder);
                }
            } catch (Exception e) {
                Log.e(getClass().getName(), "could not add pier badge: " + folder);
                return;
            }

            pierBadge.setArrivalListener(arrival);
            pierBadge.setPosition(sprite.getPosition().a + 90, sprite.getPosition().b + 95);

            ServiceLocator.getResourceLoader().getLayer("map").addChild(pierBadge, 4);
            grid.getSorter().addNode(pierBadge, true);
            grid.addObject(pierBadge);
        }
    }
}
