/*
 * Runs an event basket building on the island map that fills as a stored resource total crosses
 * three price thresholds, turns the filled basket into a present when a timer runs out, and pays
 * out a bonus roll when tapped. state3 holds the phase: 0 while collecting, 1 while a present
 * waits, 2 once getLuxuryExchangeRate reports true. updateStateTimeout drives the timer and phase
 * changes, updatePresentState maps the stored total to a present index and refreshes visuals, and
 * onReset handles taps from the building or its badge. toSaveMap and loadSaveData persist the
 * phase, present, timer and badge flags.
 */
package com.garsanex.android.island.building;

import android.content.res.Resources;
import android.util.Log;

import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.LocalizationManager;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.bonus2.BonusTable;
import com.garsanex.android.island.bonus2.RewardItem;
import com.garsanex.android.island.building2.ArrivalListener;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.building2.ClickableNode;
import com.garsanex.android.island.building2.IslandMap;
import com.garsanex.android.island.dialogs.BirthdayBasketDialog2;
import com.garsanex.android.island.dialogs.MapEffects;
import com.garsanex.android.island.dialogs.RewardDialog;
import com.garsanex.android.island.events.BirthdayBasketEvent;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

public class BirthdayBasket extends Building {
    protected ClickableNode basketSprite;
    protected ClickableNode badgeSprite;

    /**
     * Basket phase, 0, 1 or 2; change it through setState2 so the base building is also put back
     * into state 3 and redrawn.
     */
    protected int state3 = 0;
    /**
     * Added to the badge position in showBadge and restoreEnergyState to nudge it off the
     * building's top edge.
     */
    protected org.cocos2d.m.d badgeOffset = org.cocos2d.m.d.a(-20, 20);
    protected org.cocos2d.m.d basketOffset = org.cocos2d.m.d.c(-3, -9);

    /**
     * Index into presentIds and BirthdayBasketEvent.presentPrices, or -1 when no threshold is
     * reached yet.
     */
    private int currentPresent = -1;
    /**
     * Epoch seconds when the collecting phase next checks for a present; 0 means unset, and
     * updateStateTimeout then starts a fresh timer.
     */
    private long nextResetTime = 0;
    /**
     * lastPresent and lastState hold the values that last triggered a visual refresh in
     * updatePresentState; starting at -1 makes the first valid present always refresh.
     */
    private long lastPresent = -1;
    private long lastState = -1;

    /**
     * updatePresentState compares against these in ascending order, so the mapping assumes first <
     * second < third.
     */
    private final int firstThreshold = BirthdayBasketEvent.presentPrice0;
    private final int secondThreshold = BirthdayBasketEvent.presentPrice1;
    private final int thirdThreshold = BirthdayBasketEvent.presentPrice2;
    /**
     * Storage key of the collected resource total; it is read in updatePresentState and
     * overwritten in getOrigPrice.
     */
    private String timerKey = BirthdayBasketEvent.targetResource;

    /**
     * Effect ids passed to loadLayout, which only reacts to "snow", "flower" or "heart"; any other
     * id just plays the sound.
     */
    private String takePresentEffect = (String) BirthdayBasketEvent.effects.get("takingPresent");
    private String bagToPresentEffect = (String) BirthdayBasketEvent.effects.get("bag2present");
    private String bagToBagEffect = (String) BirthdayBasketEvent.effects.get("bag2bag");

    private final ArrayList<String> presentIds = BirthdayBasketEvent.presentBonuses;

    private int resetIntervalSeconds = BirthdayBasketEvent.resetPeriod;
    /**
     * badgeClicked stops the badge from being shown again and changes the stage name; hasBadge
     * stops a second badge being created while one exists.
     */
    public boolean badgeClicked = false;
    public boolean hasBadge = false;

    /**
     * On game load, a basket left in phase 2 while getLuxuryExchangeRate is false goes back to
     * collecting.
     */
    private EventListener notifyGameLoadedListener = new EventListener("NotifyGameLoaded") {
        @Override
        public void onEvent(Object o, Object data) {
            // Корзина в завершённом состоянии, но событие ещё идёт
            if (state3 == 2 && !getLuxuryExchangeRate()) {
                setState2(0); // сбрасываем в исходное
            }
        }
    };

    public BirthdayBasket(IslandMap m, String objectId) {
        super(m, objectId);
        EventBus.getInstance().addListener(notifyGameLoadedListener);
    }

    @Override
    public void onReset() {
        // Taps are ignored while the game controller reports dirty, the same guard used by loading
        // and the timeout update.
        if (!ServiceLocator.getGameController().isDirty()) {
            // Any tap counts as acknowledging the badge, so the badge is removed and not shown
            // again on the next setState(3).
            badgeClicked = true;
            removeBadgeSprite();
            updatePresentState();

            // Phase 0 opens the info dialog with the reset time, phase 1 pays out, and phase 2
            // does nothing.
            if (state3 == 0) {
                BirthdayBasketDialog2.showDialog("dr15_basket", nextResetTime);
            } else if (state3 == 1) {
                giveReward();
            }
        }
    }

    private void giveReward() {
        if (currentPresent == -1) return;

        String bonusName = presentIds.get(currentPresent);
        BonusTable bonus = GameConfig.getBonus(bonusName);

        // The rolled items are both spawned on the map and listed in the reward dialog, so both
        // show the same roll.
        ArrayList<RewardItem> items = ServiceLocator.getServerStore().rollBonus(bonus);

        Resources res = org.cocos2d.h.c.h().b().getResources();
        ArrayList<HashMap<String, String>> resources = new ArrayList<HashMap<String, String>>();

        for (RewardItem rewardItem : items) {
            String id = rewardItem.getDropName();
            HashMap<String, String> itemObj = new HashMap<String, String>();
            itemObj.put("count", String.valueOf(rewardItem.getAmount()));
            itemObj.put("id", id);
            resources.add(itemObj);
        }

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("resources", resources);

        StringBuilder key = new StringBuilder(20);
        key.append("birthdayBasket_event_present");
        key.append(String.valueOf(currentPresent + 1)); // 0=present1, 1=present2, 2=present3
        key.append("_reward");
        params.put("text", LocalizationManager.getText(key.toString()));

        StringBuilder icon = new StringBuilder(20);
        icon.append("bd_gift");
        icon.append(String.valueOf(currentPresent + 1));
        icon.append(".png");
        params.put("icon", icon.toString());

        StringBuilder title = new StringBuilder(100);
        title.append("birthdayBasket_present");
        title.append(String.valueOf(currentPresent + 1));
        title.append("_title");
        params.put("title", LocalizationManager.getText(title.toString()));

        params.put("button", res.getString(R.string.buttonOkText));

        // Items drop from the centre of the building sprite, its position plus half its size on
        // each axis.
        float half_width = sprite.getContentSize().a / 2;
        float half_height = sprite.getContentSize().b / 2;
        org.cocos2d.m.d dropPos = org.cocos2d.m.d.c(half_width + sprite.getPosition().a, half_height + sprite.getPosition().b);

        ServiceLocator.getMapController().spawnItems(items, dropPos);

        // Эффект
        loadLayout(takePresentEffect);

        // Записываем значение ресурса для текущего подарка
        getOrigPrice();

        // The timer restarts and the basket returns to collecting; if the event has ended, the
        // next check moves it straight to phase 2.
        resetTimer();
        currentPresent = -1;
        setState2(0);

        // Достижения
        AchievementManager.getInstance().increaseCounter(1L, "count_birthday_basket_prents");

        if (getLuxuryExchangeRate()) {
            setState2(2);
        }

        // Recomputes the present index from the value just written by getOrigPrice, since phase is
        // now 0.
        updatePresentState();

        RewardDialog.show(params, true, null);
    }

    @Override
    public void setState(int aState) {
        // Removal (state 5) is refused with a message while the event runs; any other state passes
        // through, and state 3 also adds the badge once.
        if (aState == 5 && !getLuxuryExchangeRate()) {
            SoundManager.playEffect(R.raw.mouse_click);
            Resources res = org.cocos2d.h.c.h().b().getResources();
            String mess = res.getString(R.string.birthdayBasket_remove_building_denied_text);
            String buttonOk = res.getString(R.string.birthdayBasket_remove_building_denied_button);
            String name = res.getString(R.string.birthdayBasket_remove_building_denied_title);
            MessageDialog.show(name, mess, buttonOk, null, null, null);
        } else {
            if (aState == 3 && !badgeClicked && !hasBadge) {
                showBadge();
            }
            super.setState(aState);
        }
    }

    @Override
    public boolean isPlaceable() {
        // Only a finished basket can be placed, moved or treated as a monument; before that only
        // the first part is shown.
        return state3 == 2;
    }

    @Override
    public boolean canMove() {
        return state3 == 2;
    }

    @Override
    public boolean isFirstPartOnly() {
        return state3 != 2;
    }

    /**
     * Maps the stored resource total to a present index, only while state3 is 0. With example
     * thresholds 10/20/30: below 10 gives -1, 10 gives 0, 15 gives 0, 20 gives 1, 25 gives 1, 30
     * or more gives 2.
     */
    public void updatePresentState() {
        // The stored double is cast to int, dropping any fraction, so 19.9 counts as 19.
        int energy = (int) ServiceLocator.getUserProfile().getStorage().getDouble(timerKey);

        if (state3 == 0) {
            if (energy < firstThreshold) {
                currentPresent = -1;
            } else if (energy == firstThreshold) {
                currentPresent = 0;
            } else if (energy <= secondThreshold) {
                if (energy == secondThreshold) {
                    currentPresent = 1;
                } else {
                    currentPresent = 0;
                }
            } else if (energy >= thirdThreshold) {
                currentPresent = 2;
            } else {
                currentPresent = 1;
            }
        }

        // Visuals refresh only when not finished and a present index exists; otherwise the basket
        // sprite is removed.
        if (state3 != 2 && currentPresent != -1) {
            // The bag-to-bag effect plays only when the present index changes, while a phase
            // change alone just redraws state 3.
            if (currentPresent != lastPresent || state3 != lastState) {
                if (currentPresent != lastPresent) {
                    loadLayout(bagToBagEffect);
                }
                super.setState(3);
                lastPresent = currentPresent;
                lastState = state3;
            }
        } else {
            removeBasketSprite();
        }
    }

    @Override
    public HashMap<String, Object> toSaveMap() {
        HashMap<String, Object> map = super.toSaveMap();
        // These keys are read back in loadSaveData; mCurrentPresentState, mCurrentPresent and
        // nextResetTime must be present there, since unboxing a missing value throws.
        map.put("mCurrentPresentState", state3);
        map.put("mCurrentPresent", currentPresent);
        map.put("nextResetTime", nextResetTime);
        map.put("isBadgeClick", badgeClicked);
        map.put("haveBadge", hasBadge);
        return map;
    }

    @Override
    public void loadSaveData(HashMap<String, Object> map) {
        super.loadSaveData(map);

        if (!ServiceLocator.getGameController().isDirty()) {
            // Skipped while dirty, matching the other guarded methods, so saved phase and timer
            // apply only to a clean game.
            setState2((Integer) map.get("mCurrentPresentState"));
            currentPresent = (Integer) map.get("mCurrentPresent");
            nextResetTime = ((Number) map.get("nextResetTime")).longValue();
            // Saves without haveBadge keep badgeClicked false and get no badge here; saves with it
            // show the badge unless it was already clicked.
            if (map.containsKey("haveBadge")) {
                badgeClicked = (Boolean) map.get("isBadgeClick");
                if (!badgeClicked) {
                    showBadge();
                }
            }

            Log.e("wops", "basket loaded");
            updatePresentState();
        }
    }

    public void resetTimer() {
        // Example: at 1000 seconds with a 3600 second period, the next check is at 4600.
        nextResetTime = System.currentTimeMillis() / 1000 + resetIntervalSeconds;
    }

    public void showBadge() {
        // Arriving at the badge runs onReset, the same path as tapping the basket.
        badgeSprite = new ClickableNode("quest_badge_info.png");
        badgeSprite.setArrivalListener(new ArrivalListener() {
            @Override
            public void onArrive() {
                onReset();
            }
            @Override
            public void onLeave() {
            }
        });

        // Places the badge's anchor right of the sprite's horizontal centre by half the badge
        // width plus the offset, and above the sprite top. Example: x 100, sprite width 80, badge
        // width 20, offset -20 gives 100 + 40 + 10 - 20 = 130.
        badgeSprite.setPosition(
                sprite.getPosition().a + sprite.getContentSizeRef().a / 2
                        + badgeSprite.getContentSizeRef().a / 2 + badgeOffset.a,
                sprite.getPosition().b + badgeOffset.b + sprite.getContentSizeRef().b);

        org.cocos2d.a.d.n action = org.cocos2d.a.d.n.a(org.cocos2d.a.d.m.a(0.25f, 1.1f), org.cocos2d.a.d.m.a(0.25f, 0.9f));
        badgeSprite.runAction(org.cocos2d.a.a.c.a(action));
        // The badge is added to the map layer, attached to the grid layer and made updatable;
        // removeBadgeSprite undoes all three.
        ServiceLocator.getResourceLoader().getLayer("map").addChild(badgeSprite, 5);
        grid.getLayer().attach(badgeSprite, true);
        grid.addUpdatable(badgeSprite);
        hasBadge = true;
    }

    @Override
    public void restoreEnergyState() {
        // Both sprites are repositioned with the same formula as showBadge, since the building may
        // have moved while they were hidden by saveEnergyState.
        if (basketSprite != null) {
            basketSprite.setVisible(true);
            basketSprite.setPosition(
                    sprite.getPosition().a + sprite.getContentSizeRef().a / 2
                            + basketSprite.getContentSizeRef().a / 2 + basketOffset.a,
                    sprite.getPosition().b + basketOffset.b + sprite.getContentSizeRef().b);
        }
        if (badgeSprite != null) {
            badgeSprite.setPosition(
                    sprite.getPosition().a + sprite.getContentSizeRef().a / 2
                            + badgeSprite.getContentSizeRef().a / 2 + badgeOffset.a,
                    sprite.getPosition().b + badgeOffset.b + sprite.getContentSizeRef().b);
        }
    }

    @Override
    public void saveEnergyState() {
        if (basketSprite != null) {
            basketSprite.setVisible(false);
        }
        if (badgeSprite != null) {
            badgeSprite.setVisible(false);
        }
    }

    public void removeBasketSprite() {
        if (basketSprite != null) {
            // Actions are stopped and the node detached before the field is nulled, so a repeat
            // call does nothing.
            basketSprite.stopAllActions();
            basketSprite.removeFromParentAndCleanup(true);
            grid.getLayer().detach(basketSprite);
            grid.removeUpdatable(basketSprite);
            basketSprite = null;
        }
    }

    public void removeBadgeSprite() {
        if (badgeSprite != null) {
            badgeSprite.stopAllActions();
            badgeSprite.removeFromParentAndCleanup(true);
            grid.getLayer().detach(badgeSprite);
            grid.removeUpdatable(badgeSprite);
            badgeSprite = null;
        }
    }

    @Override
    public void updateStateTimeout() {
        if (!ServiceLocator.getGameController().isDirty()) {
            if (state3 != 2) { // если не завершена
                // An unset timer starts here rather than expiring at once, because 0 is always in
                // the past.
                if (nextResetTime == 0) {
                    resetTimer();
                }
                updatePresentState();
                // When the timer expires in phase 0, a reached present moves the basket to phase 1
                // with the bag-to-present effect; with no present the timer simply restarts.
                if (nextResetTime <= System.currentTimeMillis() / 1000 && state3 == 0) {
                    if (currentPresent != -1) {
                        setState2(1);
                        loadLayout(bagToPresentEffect);
                    } else {
                        resetTimer();
                    }
                }
            }
        }
        // Runs outside the dirty guard, so a collecting basket moves to phase 2 as soon as
        // getLuxuryExchangeRate reports true.
        if (state3 == 0 && getLuxuryExchangeRate()) {
            setState2(2);
        }
        super.updateStateTimeout();
    }

    @Override
    public void finishDestroy() {
        super.finishDestroy();
        removeBasketSprite();
        removeBadgeSprite();
    }

    /**
     * Resets the stored total to the price of the present just claimed, or to 0 if none was set.
     */
    private void getOrigPrice() {
        long value = 0;
        if (currentPresent != -1) {
            value = BirthdayBasketEvent.presentPrices[getCurrentPresent()];
        }
        ServiceLocator.getUserProfile().getStorage().putLong(timerKey, value);
    }

    @Override
    public String getConstructingName() {
        String ret;
        // Phase 1 uses stage 5; otherwise the index maps -1, 0, 1, 2 to stages 1 to 4, with stage
        // 1 also used before the first badge appears or when getLuxuryExchangeRate is true.
        if (getState2() == 1) {
            ret = "dr15_basket_stage_5";
        } else {
            ret = "dr15_basket_stage_" + (getCurrentPresent() + 2);
            if ((getCurrentPresent() == 0 && !hasBadge && !badgeClicked) || getLuxuryExchangeRate()) {
                ret = "dr15_basket_stage_1";
            }
        }
        return ret;
    }

    @Override
    public String getPlaceName() {
        return getConstructingName();
    }

    @Override
    public String getUpgradeTitle() {
        return getConstructingName();
    }

    public int getCurrentPresent() {
        return currentPresent;
    }

    public int getState2() {
        return state3;
    }

    @Override
    public boolean isMonument() {
        return state3 == 2; // завершённая корзина
    }

    private boolean getLuxuryExchangeRate() {
        // True when the repository has no "birthdayBasket" item or this building's id is not
        // "dr15_basket"; callers treat true as the finished case.
        return ServiceLocator.getItemRepository().find("birthdayBasket") == null
                || !"dr15_basket".equals(getObjectId());
    }

    /**
     * The sound plays at once, while the map effect is built inside a Runnable handed to the
     * cocos2d object, centred on the building sprite.
     */
    private void loadLayout(String aId) {
        SoundManager.playEffect(R.raw.upgrade);

        org.cocos2d.h.c.h().f().a(new Runnable() {
            @Override
            public void run() {
                float half_width = sprite.getContentSize().a / 2;
                float half_height = sprite.getContentSize().b / 2;

                org.cocos2d.m.d center = (org.cocos2d.m.d.c(half_width + sprite.getPosition().a, half_height + sprite.getPosition().b));

                if (aId.equals("snow")) {
                    MapEffects.addSnow(center);
                } else if (aId.equals("flower")) {
                    MapEffects.addStarsToMap(center);
                } else if (aId.equals("heart")) {
                    MapEffects.addHeartPair(center);
                }
            }
        });
    }

    /**
     * Every phase change also puts the base building into state 3, so the stage name and sprite
     * are refreshed from getConstructingName.
     */
    public void setState2(int aState) {
        state3 = aState;
        super.setState(3);
    }
}
