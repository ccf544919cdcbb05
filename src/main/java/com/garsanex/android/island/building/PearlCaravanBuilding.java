/*
 * Runs a timed event building that hands out presents at intervals. The event starts at the first
 * startCollecting and lasts eventDuration seconds; getDestroyTime tells when it is over. On load
 * and on each state timeout, getUpgradeFactor checks nextPresentTime and, when it has come, sets
 * presentState to 1 and shows a present badge. onReset then rolls the presents, spawns the items,
 * and either schedules the next present or ends the cycle. refreshState switches the symbol
 * between the active and inactive names, and fillInfoLayout builds the info rows from the same
 * clocks.
 */
package com.garsanex.android.island.building;

import android.util.Log;
import android.widget.LinearLayout;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.IslandUtils;
import com.garsanex.android.island.PlacementController;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.bonus2.BonusTable;
import com.garsanex.android.island.bonus2.RewardItem;
import com.garsanex.android.island.building2.ArrivalListener;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.building2.ClickableNode;
import com.garsanex.android.island.building2.IslandMap;
import com.garsanex.android.island.dialogs.BuildingWindow;
import com.garsanex.android.island.dialogs.MapEffects;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

public class PearlCaravanBuilding extends Building {

    /**
     * 0 means waiting, 1 means a present is ready with its badge shown, and 2 means no further
     * present is scheduled; saved as mCurrentPresentState.
     */
    protected int presentState = 0;

    /**
     * Time in seconds when the next present is ready. It is -1 before any schedule, which
     * getExchangeRate treats as ready, and Long.MAX_VALUE after the last present.
     */
    private long nextPresentTime = -1;
    /**
     * Time in seconds when the last present was taken; it is set only when no further present is
     * scheduled, and it is saved only once set.
     */
    private long lastPresentTime = -1;

    protected org.cocos2d.m.d fireworksOffset = org.cocos2d.m.d.a(-20.0F, 20.0F);
    protected org.cocos2d.m.d presentOffset = org.cocos2d.m.d.c(-3.0F, -9.0F);

    private String effectName = "fireworks";

    /**
     * Event length in seconds, always compared against clocks in seconds.
     */
    private long eventDuration = 1087200L;
    /**
     * Milliseconds from System.currentTimeMillis, divided by 1000 wherever it meets values in
     * seconds; at 0 the event counts as already over for any current clock.
     */
    private long eventStartTime = 0;
    protected ClickableNode presentBadge;
    protected ClickableNode fireworksBadge;

    public boolean badgeClicked = false;
    public boolean hasBadge = false;


    public PearlCaravanBuilding(IslandMap map, String name) {
        super(map, name);
    }

    @Override
    public void startCollecting() {
        // The event start is recorded only while nextPresentTime is still -1, so a later
        // startCollecting keeps the first start.
        if (nextPresentTime == -1)
            eventStartTime = System.currentTimeMillis();

        super.startCollecting();
    }

    @Override
    public void onReset() {
        // Ignored in dirty mode. Otherwise it marks the badge as clicked, clears the fireworks
        // badge, and hands out presents only when one is ready.
        if (!ServiceLocator.getGameController().isDirty()) {
            badgeClicked = true;
            removeFireworks();

            if (presentState == 1) {
                getLuxuryExchangeRate();
            }
        }
    }

    @Override
    public boolean needsWarehouse() {
        // Once the event is over, the building needs a warehouse and becomes placeable.
        return getDestroyTime();
    }

    @Override
    public boolean canUpgrade() {
        return false;
    }

    @Override
    public void fillInfoLayout(final BuildingWindow.InfoCallback infoCallback, LinearLayout infoLayout) {
        infoLayout.removeAllViews();
        int linePos = 0;
        Integer timeLeft = null;
        boolean needShowTime = false;

        // Present rows appear only while the event runs; otherwise timeLeft stays null and
        // needShowTime stays false.
        if (!getDestroyTime()) {
            needShowTime = true;
            boolean canTake = getExchangeRate();

            String complexTtext;
            int reward;
            int amount;

            // A ready present shows 1 followed by the pieces text; otherwise the value text is
            // formatted with 0 and 1.
            if (canTake) {
                reward = 1;
            } else {
                reward = 0;
            }

            complexTtext = String.format(IslandGameController.getLocalizedStringById(R.string.cashComplexTextMoney1Value), CommonUtils.formatNumberWithSpaces((long) reward), CommonUtils.formatNumber(1L));
            infoLayout.addView(createInfoRow(IslandGameController.getLocalizedStringById(R.string.cashComplexTextMoney2Caption), reward == 1 ? reward + IslandGameController.getLocalizedStringById(R.string.soc_pcsText) : complexTtext, "gift.png", linePos++));

            // If the next present would fall after the event ends and presents have stopped, the
            // time counts from the last present taken instead.
            if (getOrigPrice() && lastPresentTime != -1) {
                // Example: a last present at 5000 s, a collect time of 3600 and now 6000 give 2600
                // seconds left.
                long time = (lastPresentTime + getCollectTime()) - System.currentTimeMillis() / 1000;
                amount = (int) time;
            } else {
                long time = nextPresentTime - System.currentTimeMillis() / 1000;
                // nextPresentTime is Long.MAX_VALUE after the last present, so the difference is
                // capped at Integer.MAX_VALUE before the cast.
                if (time > Integer.MAX_VALUE)
                    amount = Integer.MAX_VALUE;
                else
                    amount = (int) time;
            }

            timeLeft = amount;

            // The estimate row is shown only while the present is not yet ready.
            if (!getExchangeRate()) {
                complexTtext = String.format(IslandGameController.getLocalizedStringById(R.string.cashEstimatedComplexTextValue), IslandUtils.formatDuration(amount));
                infoLayout.addView(createInfoRow(IslandGameController.getLocalizedStringById(R.string.cashEstimatedComplexTextCaption), complexTtext, "cash_estimated.png", linePos++));
            }

            complexTtext = String.format(IslandGameController.getLocalizedStringById(R.string.payExpComplexTextValue), 19);
            infoLayout.addView(createInfoRow(IslandGameController.getLocalizedStringById(R.string.payExpComplexTextCaption) + "\n", complexTtext, "pay_exp.png", linePos++));
        }

        if (!needsWarehouse()) {
            // Example: a start of 1,000,000 ms is 1000 s; at 1500 s, the 500 s elapsed are taken
            // off eventDuration.
            long time = System.currentTimeMillis() / 1000 - eventStartTime / 1000;
            int eventTimeLeft = CommonUtils.toInt(eventDuration - time);
            infoLayout.addView(createPlainTextView(String.format(IslandGameController.getLocalizedStringById(R.string.pearl_caravan_building_window_text), IslandUtils.formatDuration(eventTimeLeft)), "#733600", true));
        } else
            infoLayout.addView(createPlainTextView(IslandGameController.getLocalizedStringById(R.string.pearl_caravan_unactive_building_text), "#733600", false));


        // needShowTime is checked first, so the null timeLeft of a finished event is never
        // unboxed; a time of zero or less asks the window to time out.
        if (needShowTime && timeLeft <= 0) {
            infoCallback.onTimeout();
        }
    }

    private boolean getOrigPrice() {
        // True when a present scheduled now would be ready after the event ends. Example: an event
        // end at 10000 s, a collect time of 3600 and now 7000 give 10600 > 10000.
        return (System.currentTimeMillis() / 1000 + getCollectTime()) > (eventStartTime / 1000 + eventDuration);
    }

    private void getLuxuryExchangeRate() {
        BonusTable bonusTable = GameConfig.getBonus("bonus_pearl_caravan_present_list");
        ArrayList<RewardItem> presents = ServiceLocator.getServerStore().rollBonus(bonusTable);
        float w = node.getContentSize().a / 2;
        float h = node.getContentSize().b / 2;
        org.cocos2d.m.d pos = org.cocos2d.m.d.c(w + node.getPosition().a, h + node.getPosition().b);
        // Items spawn from the centre of the node.
        ServiceLocator.getMapController().spawnItems(presents, pos);

        ServiceLocator.getUserProfile().setTimestamp(19);
        applyToFieldArea(0, 0, 0, 0, 19, null);

        // Plays the effect named by effectName through loadLayout; that name is "fireworks" here.
        loadLayout(effectName);

        removePresentBadge();
        // A next present is scheduled only if the event runs and that present would be ready
        // before the end. Otherwise the cycle stops with nextPresentTime at Long.MAX_VALUE, which
        // the second-based clock never reaches.
        if (!getDestroyTime() && !getOrigPrice()) {
            presentState = 0;
            nextPresentTime = System.currentTimeMillis() / 1000 + getCollectTime();
        } else {
            presentState = 2;
            lastPresentTime = System.currentTimeMillis() / 1000;
            nextPresentTime = Long.MAX_VALUE;
        }

        AchievementManager.getInstance().increaseCounter(1, "count_pearl_caravan_presents_taken");
        SoundManager.playEffect(R.raw.click_to_collect_profit);
    }

    @Override
    public boolean isPlaceable() {
        return getDestroyTime();
    }

    @Override
    public boolean canMove() {
        // The building cannot move while a present is waiting to be taken.
        return presentState != 1;
    }

    @Override
    public boolean isFirstPartOnly() {
        return false;
    }

    private boolean getExchangeRate() {
        return System.currentTimeMillis() / 1000 >= nextPresentTime;
    }

    private void getUpgradeFactor() {
        // The badge is decided from the clock alone; showPresentBadge removes any earlier badge
        // first, so repeated timeouts do not stack badges.
        if (getExchangeRate()) {
            presentState = 1;
            showPresentBadge();
        } else {
            presentState = 0;
        }
    }

    @Override
    public HashMap<String, Object> toSaveMap() {
        HashMap<String, Object> val = super.toSaveMap();

        val.put("mCurrentPresentState", presentState);
        val.put("isBadgeClick", badgeClicked);
        val.put("haveBadge", hasBadge);
        val.put("mEventStarted", eventStartTime);
        val.put("statestarttime", stateStartTime);
        val.put("mNextPresentReadyTime", nextPresentTime);

        // Written only once a last present exists; when the key is absent, loadSaveData leaves the
        // field at -1.
        if (lastPresentTime != -1)
            val.put("mlastPresentTakenTime", lastPresentTime);

        return val;
    }

    @Override
    public void loadSaveData(HashMap<String, Object> data) {
        super.loadSaveData(data);

        // The event start loads even in dirty mode; the present state, times and badge flags load
        // only outside it.
        if (data.containsKey("mEventStarted"))
            eventStartTime = CommonUtils.toLong(data.get("mEventStarted"));

        if (!ServiceLocator.getGameController().isDirty()) {
            presentState = CommonUtils.toInt(data.get("mCurrentPresentState"));
            nextPresentTime = CommonUtils.toLong(data.get("mNextPresentReadyTime"));

            if (data.containsKey("mlastPresentTakenTime"))
                lastPresentTime = CommonUtils.toLong(data.get("mlastPresentTakenTime"));

            if (data.containsKey("haveBadge")) {
                hasBadge = (Boolean) data.get("haveBadge");
                badgeClicked = (Boolean) data.get("isBadgeClick");
            }
            // The present badge is rebuilt from the loaded nextPresentTime, not from the loaded
            // haveBadge flag.
            getUpgradeFactor();
        }

        // With force false, the symbol is set only when the state name differs from the last one
        // applied.
        refreshState(false);
    }

    @Override
    public void restoreEnergyState() {
        // Shows and moves the badges that saveEnergyState hid; the present badge here takes the
        // general placement, without the -15 and -7 shifts used in showPresentBadge.
        if (presentBadge != null) {
            presentBadge.setVisible(true);
            presentBadge.setPosition(node.getPosition().a + node.getContentSizeRef().a / 2 + presentBadge.getContentSizeRef().a / 2 + presentOffset.a, node.getPosition().b + presentOffset.b + node.getContentSizeRef().b);
        }

        if (fireworksBadge != null) {
            fireworksBadge.setPosition(node.getPosition().a + node.getContentSizeRef().a / 2 + fireworksBadge.getContentSizeRef().a / 2 + fireworksOffset.a, node.getPosition().b + fireworksOffset.b + node.getContentSizeRef().b);
        }

        refreshState(true);
        Log.e("", "Relocate Ended!");
    }

    @Override
    public void saveEnergyState() {
        if (presentBadge != null)
            presentBadge.setVisible(false);

        if (fireworksBadge != null)
            fireworksBadge.setVisible(false);

        // With force true, the symbol is applied again even when the state name is unchanged.
        refreshState(true);
    }

    public void showPresentBadge() {
        removePresentBadge();

        presentBadge = new ClickableNode("pearl_caravan_badge.png");
        presentBadge.setArrivalListener(new ArrivalListener() {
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
        // component is 20, the badge lands at (125, 233) plus presentOffset.
        presentBadge.setPosition(node.getPosition().a + node.getContentSizeRef().a / 2 - 15 + presentBadge.getContentSizeRef().a / 2 + presentOffset.a, node.getPosition().b + presentOffset.b + node.getContentSizeRef().b - 7);
        ServiceLocator.getResourceLoader().getLayer("map").addChild(presentBadge, 5);
        badgeTracker.getBadgeLayer().add(presentBadge, true);
        badgeTracker.addBadge(presentBadge);

        hasBadge = true;
    }



    public void removePresentBadge() {
        if (presentBadge != null) {
            // hasBadge is cleared only when a badge was actually removed; removeFireworks clears
            // the same flag.
            presentBadge.removeFromParentAndCleanup(true);
            badgeTracker.getBadgeLayer().remove(presentBadge);
            badgeTracker.removeBadge(presentBadge);
            presentBadge = null;

            hasBadge = false;
        }
    }

    public void removeFireworks() {
        if (fireworksBadge != null) {
            fireworksBadge.stopAllActions();
            fireworksBadge.removeFromParentAndCleanup(true);
            badgeTracker.getBadgeLayer().remove(fireworksBadge);
            badgeTracker.removeBadge(fireworksBadge);
            fireworksBadge = null;

            hasBadge = false;
        }
    }

    @Override
    public void updateStateTimeout() {
        // Outside dirty mode, each timeout checks the present clock again before the symbol
        // refresh and the base timeout handling.
        if (!ServiceLocator.getGameController().isDirty())
            getUpgradeFactor();

        refreshState(false);
        super.updateStateTimeout();
    }

    @Override
    public void finishDestroy() {
        super.finishDestroy();
        // The present badge is removed only after the base destroy steps have run.
        removePresentBadge();
    }

    @Override
    public boolean isMonument() {
        return false;
    }

    private boolean getDestroyTime() {
        return System.currentTimeMillis() / 1000 >= eventStartTime / 1000 + eventDuration;
    }

    private void loadLayout(final String effect) {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                float w = node.getContentSize().a / 2;
                float h = node.getContentSize().b / 2;
                org.cocos2d.m.d pos = org.cocos2d.m.d.c(w + node.getPosition().a, h + node.getPosition().b);
                // An effect name that is not listed adds nothing.
                if (effect.equals("snow")) {
                    MapEffects.addSnow(pos);
                } else if (effect.equals("flower")) {
                    MapEffects.addStarsToMap(pos);
                } else if (effect.equals("heart")) {
                    MapEffects.addHeartPair(pos);
                } else if (effect.equals("fireworks")) {
                    MapEffects.addParticleBurst(pos, "fire.png", 200);
                }
            }
        };

        org.cocos2d.h.c.h().f().a(run);
    }

    private String lastStateName = null;

    public void refreshState(boolean force) {
        String stateName = getStateName();
        // Comparing references works here because getStateName returns only string literals, which
        // Java interns, so an unchanged name skips setSymbol.
        if ((lastStateName != stateName) || force) {
            lastStateName = stateName;
            setSymbol(lastStateName);
        }
    }

    public String getStateName() {
        if (!ServiceLocator.getGameController().isDirty()) {
            // Outside dirty mode, a finished event shows the inactive symbol.
            return getDestroyTime() ? "pearl_caravan_inactive" : "pearl_caravan";
        } else {
            return (eventStartTime / 1000 + eventDuration) <= System.currentTimeMillis() / 1000 ? "pearl_caravan" : "pearl_caravan_inactive";
        }
    }

    @Override
    public int getRewardExp() {
        return getExp();
    }

    @Override
    public void detach() {
        super.detach();

        // On detach, the present badge is removed only once the event is over.
        boolean destroy = getDestroyTime();

        if (destroy) {
            removePresentBadge();
        }
    }

    public long getBaseCost() {
        // Returns nextPresentTime in seconds, which can be -1 or Long.MAX_VALUE.
        return nextPresentTime;
    }
}
