/*
 * Models a placeable island structure whose life runs through a state machine held in state2 with
 * a start time. Every timed and money figure is derived from the properties map plus buffs read
 * through the ServiceLocator stores. setState records the previous state, restarts the clock and
 * lets server buffs shorten the new timer. updateStateTimeout compares elapsed time with that
 * timer to raise a collect or pay marker or to finish the state; startCollecting, upgrade and
 * finishRepair carry any overshoot into the next cycle. serialize/saveState and load/loadState
 * persist matching keys, fillInfoView renders the figures as Android rows, and the inner
 * EnchantSlots class manages named enchant slots.
 */
package com.garsanex.android.island.building2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.CounterManager;
import com.garsanex.android.common.GameTimer;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.AnimationCache;
import com.garsanex.android.island.BuffCatalog;
import com.garsanex.android.island.IslandObject;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ScreenConstants;
import com.garsanex.android.island.ShortPoint;
import com.garsanex.android.island.StringProvider;
import com.garsanex.android.island.TimeFormatter;
import com.garsanex.android.island.TutorialManager;
import com.garsanex.android.island.condition.ConditionGroup;
import com.garsanex.android.island.contracts.Contract;
import com.garsanex.android.island.contracts.PurchaseManager;
import com.garsanex.android.island.services.Counter;
import com.garsanex.android.island.services.ServerStore;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.services.StateStore;
import com.garsanex.android.island.ui.dialogs.TimeoutListener;
import com.garsanex.android.island.util.CollectionUtils;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class Building extends IslandObject {

    /**
     * State codes held in state2 and persisted under the "state" key; stateByName maps their
     * upper-case names to these values.
     */
    private static final int STATE_PLACING = 0;
    private static final int STATE_BUILDING = 1;
    private static final int STATE_BROKEN = 2;
    private static final int STATE_WORKING = 3;
    private static final int STATE_UPGRADING = 4;
    private static final int STATE_DESTROYING = 5;
    private static final int STATE_DESTROYED = 6;
    private static final int STATE_REPAIRING = 7;
    private static final int STATE_LOCKED = 8;

    /**
     * Status codes held in status and persisted under "status"; setStatus turns each into the
     * marker drawn on statusSprite, and STATUS_CLEAR draws nothing.
     */
    private static final int STATUS_CLEAR = 0;
    private static final int STATUS_CAN_PAY_MONEY2 = 1;
    private static final int STATUS_NEED_REPAIR = 2;
    private static final int STATUS_ALL_PAYED = 3;
    private static final int STATUS_CLEAR_BY_SALE = 4;
    private static final int STATUS_CAN_COLLECT_MONEY1 = 5;
    private static final int STATUS_REPAIRING = 6;
    private static final int STATUS_NEED_CLEAN = 7;
    private static final int STATUS_CHRISTMASTREE_GIFT = 8;

    /**
     * Displacement of the status marker from the node position, computed once in the constructor
     * and reapplied by setNodePosition whenever the building moves.
     */
    protected org.cocos2d.m.d statusOffset;
    /**
     * One marker sprite serves every status; updateStatusSprite re-parents it into the status
     * layer and detach removes it again.
     */
    protected org.cocos2d.h.g statusSprite;
    /**
     * Visibility chosen by the last setStatus; setVisible(true) restores this value rather than
     * showing the marker unconditionally.
     */
    protected boolean statusVisible;
    /**
     * Current state code, read through getState and by every duration, cost and info method that
     * switches on the state.
     */
    protected int state2;

    /**
     * Number of completed upgrades. It indexes upgradeCost, upgradeTime and collectExp and is the
     * exponent in the default cost, cash and duration formulas.
     */
    protected int upgradeLevel;

    /**
     * Electricity and staff figures captured by saveEnergyState so that restoreEnergyState applies
     * only the difference; both go back to zero after restoring.
     */
    private int savedEnergy = 0;
    private int savedStaff = 0;
    /**
     * Persisted under "enchantLevel"; a value of 1 or more makes load open the second enchant
     * slot.
     */
    private int enchantLevel = 0;

    /**
     * Current status code; setStatus compares against it, so repeating the same value does
     * nothing.
     */
    protected int status;
    /**
     * State in force before the latest setState, restored by resetState and persisted under
     * "oldstate".
     */
    protected int oldState;
    /**
     * Amount paid towards destroying; it is persisted only when non-zero and is cleared by
     * resetState.
     */
    private long destroyMoneyPaid;
    /**
     * 64-bit identity kept across saves; its decimal string keys this building's contracts and
     * completed purchases in the purchase manager.
     */
    private long uniqueId;

    /**
     * Per-instance overrides persisted under "mMutableValue"; rollBreakChance stores a
     * "mutableCollectTime" factor here as a string, and getCollectTime reads it back.
     */
    private HashMap<String, Object> mutableValues = new HashMap<String, Object>();

    /**
     * Returns maxlevel_special as an int, or 0 when absent; getMaxLevel lets any positive result
     * override every other limit.
     */
    public int getSpecialMaxLevel() {
        if (properties.containsKey("maxlevel_special")) {
            return CommonUtils.toInt(properties.get("maxlevel_special"));
        }
        return 0;
    }

    /**
     * Maps a state name to its code. Any unrecognised name falls back to STATE_WORKING instead of
     * failing, and a null name throws because equals is called on it.
     */
    public static int stateByName(String name) {
        if(name.equals("PLACING")) {
            return STATE_PLACING;
        } else if(name.equals("BUILDING")) {
            return STATE_BUILDING;
        } else if(name.equals("BROKEN")) {
            return STATE_BROKEN;
        } else if(name.equals("WORKING")) {
            return STATE_WORKING;
        } else if(name.equals("UPGRADING")) {
            return STATE_UPGRADING;
        } else if(name.equals("DESTROYING")) {
            return STATE_DESTROYING;
        } else if(name.equals("DESTROYED")) {
            return STATE_DESTROYED;
        } else if(name.equals("REPAIRING")) {
            return STATE_REPAIRING;
        } else if(name.equals("LOCKED")) {
            return STATE_LOCKED;
        }

        return STATE_WORKING;
    }

    /**
     * Base pay interval from getPayTime, before getCollectTime scales it and applies modifiers;
     * getRepairTime also derives the repair length from it.
     */
    protected int baseTime;
    /**
     * Unmodified profit for the current level from getMaxCash; getProfit applies buffs on top, and
     * a value of zero makes isWorking false.
     */
    protected int maxCash;
    /**
     * Payments since the last breakage. rollBreakChance increments it, and breakage or upgrade
     * resets it; it is persisted as "paytimes".
     */
    protected int payTimes;
    /**
     * Moment the current state began, on the GameTimer clock. Elapsed and remaining times are
     * measured from it, and speedups move it back instead of shortening durations.
     */
    protected double stateStartTime;

    /**
     * Per-level tables parsed from properties. Each stays null when its property is missing or
     * malformed, and the readers fall back to formulas for a null table or an index past its end.
     */
    ArrayList<Integer> upgradeCost;
    ArrayList<Integer> upgradeTime;
    ArrayList<Integer> collectExp;

    /**
     * Extra footprint cells relative to the building position, filled from the "entries" property;
     * flip swaps their coordinates in place.
     */
    private ArrayList<ShortPoint> cells;

    public long getUniqueId() {
        return uniqueId;
    }

    /**
     * Draws 64 random bits from a fresh SecureRandom; nothing here checks the value against other
     * buildings.
     */
    public static long generateUniqueId() {
        return new SecureRandom().nextLong();
    }

    /**
     * Builds a building in the placing state, and the order of steps matters. setState runs before
     * statusSprite exists, which works because the placing branch never calls setStatus.
     * updateMaxCash must run before needsEnchant reads the profit at the end.
     */
    public Building(IslandMap grid, String id) {
        super(grid, id);
        setState(STATE_PLACING);
        upgradeLevel      = 0;
        // maxCash and baseTime are computed for level zero here; load recomputes them after
        // restoring the saved level.
        updateMaxCash();
        updateCollectTime();

        status      = 0;
        oldState    = STATE_PLACING;
        uniqueId    = generateUniqueId();

        statusSprite = new org.cocos2d.h.g();
        int size = getSize();
        // The first component is the object offset's first component plus size * 16, and the
        // second is size * 16; for size 3 each gains 48.
        statusOffset = org.cocos2d.m.d.c(getOffset().a + size * 16, size * 16);

        // An optional status_shift string is parsed and passed with statusOffset to the engine
        // call below, before the sprite is first positioned.
        Object so = properties.get("status_shift");
        if(so != null) {
            org.cocos2d.m.d szp = org.cocos2d.utils.f.a((String) so);
            org.cocos2d.m.a.b.b(statusOffset, szp);
        }

        statusSprite.setPosition(node.getPositionRef().a + statusOffset.a, node.getPositionRef().b + statusOffset.b);
        statusSprite.setAnchorPoint(0.5f, 0);

        updateStatusSprite();
        statusSprite.setVertexZ(50.0f);

        // Each list parse is wrapped so that a missing or malformed property leaves the field
        // null, which the per-level readers treat as a reason to use their default formula.
        try {
            collectExp = CommonUtils.parseIntList((String) properties.get("collect_exp"));
        } catch (Exception e) {
        }

        try {
            upgradeCost = CommonUtils.parseIntList((String) properties.get("upgrade_cost"));
        } catch (Exception e) {
        }

        try {
            upgradeTime = CommonUtils.parseIntList((String) properties.get("upgrade_time"));
        } catch (Exception e) {
        }

        // entries are stored as a flat list of x, y pairs
        Object to = properties.get("entries");
        // cnt uses integer division, so an odd trailing value is dropped: a list of 5 numbers
        // yields 2 cells.
        if (to != null) {
            ArrayList<Integer> list = (ArrayList<Integer>) to;
            int cnt = list.size() / 2;
            cells = new ArrayList<ShortPoint>(cnt);
            for (int i = 0; i < cnt; i++) {
                int x = list.get(i * 2);
                int y = list.get(i * 2 + 1);
                cells.add(new ShortPoint(x, y));
            }
        }

        // Only buildings that earn profit or use energy, and are neither piastre-paid nor
        // enchant-disabled, get slots; the new set has two entries with only the first open.
        if (needsEnchant()) {
            enchantSlots = new EnchantSlots();
            enchantSlots.resetSlots();
        }
    }

    /**
     * Detaches the marker from any previous parent first, because a node can have only one parent.
     * It then attaches it to the status layer's batch node for the status atlas texture.
     */
    protected void updateStatusSprite() {
        if(statusSprite.getParent() != null) {
            statusSprite.removeFromParentAndCleanup(true);
        }
        org.cocos2d.opengl.e statusTexture = org.cocos2d.h.k.a().a("atlases/preloaded/status_atlas.png");

        ServiceLocator.getResourceLoader().getLayer("status_layer").getBatchNode(statusTexture).addChild(statusSprite);
    }

    /**
     * Whenever the grid is replaced, the marker is attached again as a child of the status layer's
     * batch node.
     */
    @Override
    public void setGrid(IslandMap g) {
        super.setGrid(g);
        updateStatusSprite();
    }

    /**
     * Presence of the key alone marks a piastre-paid building; its value is never read. Such
     * buildings skip profit buffs, cash growth per level and enchant slots.
     */
    public boolean isPaidWithPiastres() {
        return properties.containsKey("piastres");
    }

    public int getStatus() {
        return status;
    }

    /**
     * Only a real change does anything. When not dirty, leaving a collect or pay status decrements
     * the can-pay counter and entering one increments it, each followed by endGame. Afterwards the
     * marker, animation or nothing is chosen for the new value.
     */
    public void setStatus(int s) {
        String sprite2 = null;
        if (status != s) {
            if (!ServiceLocator.getGameController().isDirty() && (status == STATUS_CAN_PAY_MONEY2 || status == STATUS_CAN_COLLECT_MONEY1)) {
                decrementCanPayCount();
                ServiceLocator.getGameController().endGame();
            }
            // status is stored before drawing, so the dirty check below tests the new value.
            status = s;
            String anim = null;
            String sprite = null;
            // while dirty only the clean marker is shown
            int status3 = ServiceLocator.getGameController().isDirty() && status != STATUS_NEED_CLEAN ? STATUS_CLEAR : status;
            switch (status3) {
                case STATUS_CLEAR: {
                }
                break;
                // A piastre-paid building gets no marker for this status but is still counted as
                // payable.
                case STATUS_CAN_PAY_MONEY2: {
                    if (!isPaidWithPiastres()) {
                        sprite = "buck_yellow.png";
                    }
                    if (!ServiceLocator.getGameController().isDirty()) {
                        incrementCanPayCount();
                        ServiceLocator.getGameController().endGame();
                    }
                }
                break;
                case STATUS_NEED_REPAIR: {
                    sprite = "status_broken.png";
                }
                break;
                // Upgrading and repairing use animations instead of a still frame; anim takes
                // priority over sprite in the branch below.
                case STATUS_ALL_PAYED: {
                    anim = "upgrade";
                }
                break;
                case STATUS_CLEAR_BY_SALE: {
                    sprite = "status_destroy.png";
                }
                break;
                case STATUS_CAN_COLLECT_MONEY1: {
                    if (isPaidWithPiastres()) {
                        sprite = "piastre_green.png";
                    } else {
                        sprite = "buck_green.png";
                    }
                    if (!ServiceLocator.getGameController().isDirty()) {
                        incrementCanPayCount();
                        ServiceLocator.getGameController().endGame();
                    }
                }
                break;
                case STATUS_REPAIRING: {
                    anim = "repair";
                }
                break;
                case STATUS_NEED_CLEAN: {
                    sprite = "status_clean.png";
                }
                break;
                // The gift frame goes through sprite2, which is consulted only when neither anim
                // nor sprite is set.
                case STATUS_CHRISTMASTREE_GIFT: {
                    sprite2 = "christmas_tree_gift.png";
                }
                break;
                default:
            }

            // Running actions are stopped before a new frame or animation is attached, so an
            // earlier animation does not keep playing over a still marker.
            statusSprite.stopAllActions();

            // The animation's first frame is attached before the action built from it runs, so the
            // marker has a frame to draw from the start.
            if (anim != null) {
                org.cocos2d.h.a_2 animation = AnimationCache.getInstance().getAnimation(anim);
                org.cocos2d.a.d.a_2 animate = org.cocos2d.a.d.a_2.a(animation);
                org.cocos2d.h.h sf = (org.cocos2d.h.h) animation.b().get(0);
                attachToLayer("status_layer", statusSprite, sf);
                statusSprite.runAction(org.cocos2d.a.a.c.a(animate));
                statusVisible = true;
            } else if (sprite != null) {
                org.cocos2d.h.h sf = org.cocos2d.h.i.a().c(sprite);
                attachToLayer("status_layer", statusSprite, sf);
                statusVisible = true;
            } else if (sprite2 != null){
                org.cocos2d.h.h sf = org.cocos2d.h.i.a().c(sprite2);
                attachToLayer("status_layer", statusSprite, sf);
                statusVisible = true;
            } else {
                statusVisible = false;
            }

            // A completed purchase recorded under this building's unique id hides the marker,
            // whatever the status.
            if (ServiceLocator.getPurchaseManager().hasCompleted(String.valueOf(getUniqueId())))
                statusVisible = false;
            // Visibility reaches the sprite only once the grid is loaded; until then statusVisible
            // just records it for setVisible.
            if (grid.isLoaded())
                statusSprite.setVisible(statusVisible);
        }
    }

    /**
     * A building counts as working only with positive base cash and while it is neither under
     * construction nor locked; broken or upgrading buildings still count.
     */
    public boolean isWorking() {
        return maxCash > 0 && state2 != STATE_BUILDING && state2 != STATE_LOCKED;
    }

    /**
     * Uses the "place" property as the placing appearance, falling back to objectId when it is
     * absent or not a string.
     */
    public String getPlaceName() {
        String placeName = null;
        try {
            placeName = (String) properties.get("place");
        } catch (Exception e) {
        }
        return placeName == null ? objectId : placeName;
    }

    /**
     * The construction appearance depends only on footprint size, e.g. "constructing2" for size 2.
     */
    public String getConstructingName() {

        return "constructing" + getSize();
    }

    public String getUpgradeTitle() {
        return objectId;
    }

    public String getBrokenTitle() {
        return objectId;
    }

    /**
     * Both broken-count helpers skip the achievement counter while the game is dirty; setState
     * calls them when entering and leaving STATE_BROKEN.
     */
    public void decrementBrokenCount() {
        if (!ServiceLocator.getGameController().isDirty())
            AchievementManager.getInstance().increaseCounter(-1, "count_broken_buildings");
    }

    public void incrementBrokenCount() {
        if (!ServiceLocator.getGameController().isDirty())
            AchievementManager.getInstance().increaseCounter(1, "count_broken_buildings");
    }

    /**
     * Unlike the broken-count helpers, these have no dirty check of their own; setStatus guards
     * its calls instead.
     */
    public void incrementCanPayCount() {
        AchievementManager.getInstance().increaseCounter(1, "count_can_pay_buildings");
    }

    public void decrementCanPayCount() {
        AchievementManager.getInstance().increaseCounter(-1, "count_can_pay_buildings");
    }

    /**
     * Leaving BROKEN lowers the broken counter, the old state is kept for resetState and the clock
     * restarts. Status and appearance are then set for the new state. Buff reductions move
     * stateStartTime back through shiftStartTime, which never shifts by more than what remains.
     */
    public void setState(int state) {
        if (state2 == STATE_BROKEN) {
            decrementBrokenCount();
        }

        oldState = state2;
        state2 = state;
        // The restart must come before the buff code, because getCurrentDuration and
        // shiftStartTime in the branches measure from this new start.
        stateStartTime = GameTimer.getCurrentTime();

        String state2Name = null;
        switch (state2) {
            case STATE_PLACING: {
                state2Name = getPlaceName();
                break;
            }
            case STATE_BUILDING: {
                // With no construction time, the appearance is left as it is and
                // updateStateTimeout checks completion at once.
                if (getConstructTime() <= 0) {
                    updateStateTimeout();
                    return;
                }

                // Each buff is read as a percentage and cuts that share of the duration. With 1000
                // to build and a value of 20, drp is 200, the start moves back 200 and 800
                // remains. The energy-building cut, when it applies, comes first, and the general
                // cut then works on what is left.
                int cnosturctTime = (int) getCurrentDuration();
                if (hasEnergyUse()) {
                    float timeFrozen = ServiceLocator.getServerStore().readCount("global_decrease_build_time_energy_building_buff") / 100.0f;
                    if (timeFrozen != 1.0f) {
                        int drp = (int) (cnosturctTime * timeFrozen);
                        cnosturctTime -= drp;
                        shiftStartTime(drp);
                    }
                }

                float timeFrozen2 = ServiceLocator.getServerStore().readCount("global_decrease_construct_time_building_buff") / 100.0f;
                if (timeFrozen2 != 1.0f) {
                    int drp = (int) (cnosturctTime * timeFrozen2);
                    cnosturctTime -= drp;
                    shiftStartTime(drp);
                }
                state2Name = getConstructingName();
                break;
            }
            case STATE_BROKEN: {
                setStatus(STATUS_NEED_REPAIR);
                incrementBrokenCount();

                state2Name = getBrokenTitle();

                break;
            }
            case STATE_WORKING: {
                setStatus(STATUS_CLEAR);
                state2Name = getUpgradeTitle();
                break;
            }
            case STATE_UPGRADING: {
                setStatus(STATUS_ALL_PAYED);
                // Upgrading mirrors construction: the energy-user cut first, then the general
                // upgrade cut taken from the reduced duration, each shifting the start.
                int sState = (int) getCurrentDuration();
                if (hasEnergyUse()) {
                    float timeFrozen = ServiceLocator.getServerStore().readCount("global_decrease_upgrade_time_energy_building_buff") / 100.0f;
                    if (timeFrozen != 1.0f) {
                        int drp = (int) (sState * timeFrozen);
                        sState -= drp;
                        shiftStartTime(drp);
                    }
                }

                float timeFrozen = ServiceLocator.getServerStore().readCount("global_decrease_upgrade_time_building_buff") / 100.0f;
                if (timeFrozen != 1.0f) {
                    int drp = (int) (sState * timeFrozen);
                    sState -= drp;
                    shiftStartTime(drp);
                }

                // the admin building also adds its own upgrade speedup
                if(isAdmin()) {
                    // The admin percentage is added to the value already read for the general cut,
                    // and the combined share is then cut again from the reduced sState.
                    float sbuff = ServiceLocator.getServerStore().readCount("decrease_admin_upgrade_time_buff")/100.0f;
                    timeFrozen  += sbuff;

                    if (timeFrozen != 1.0f) {
                        int drp = (int) (sState * timeFrozen);
                        sState -= drp;
                        shiftStartTime(drp);
                    }
                }

                state2Name = getUpgradeTitle();
                break;
            }
            case STATE_DESTROYING: {
                setStatus(STATUS_CLEAR_BY_SALE);
                state2Name = getUpgradeTitle();
                break;
            }
            case STATE_REPAIRING: {
                setStatus(STATUS_REPAIRING);

                // The repair buff moves the start back by its share of the full repair time: 30 on
                // a repair of 1000 moves it back 300.
                float timeFaste = ServiceLocator.getServerStore().readCount("global_fast_repair_time_buff") / 100.0f;
                if (timeFaste != 1.0f) {
                    int tr = (int) (timeFaste * getCurrentDuration());
                    shiftStartTime(tr); 
                }

                state2Name = getUpgradeTitle();

                break;
            }
            // A locked building shows the repair marker and the broken appearance, but it is not
            // counted as broken.
            case STATE_LOCKED: {
                setStatus(STATUS_NEED_REPAIR);
                state2Name = getBrokenTitle();
                break;
            }
            default:
                break;
        }

        // Branches that leave the name null keep the current appearance.
        if (state2Name != null)
            setAppearance(state2Name);
    }

    @Override
    public boolean isFlippable() {
        return false;
    }

    /**
     * Numeric getters like this one return 0 when the key is missing or holds another type,
     * because the failed cast is caught and ignored.
     */
    public int getMoney1() {
        int money1 = 0;
        try {
            money1 = (Integer) properties.get("money1");
        } catch (Exception e) {
        }
        return money1;
    }

    public int getMoney2() {
        int money2 = 0;
        try {
            money2 = (Integer) properties.get("money2");
        } catch (Exception e) {
        }
        return money2;
    }

    /**
     * baseCost may be stored as an Integer or as a numeric String; any other type, or an
     * unparsable string, yields 0.
     */
    private int getBaseCost() {
        int cost = 0;

        try {
            Object baseC = properties.get("baseCost");

            if(baseC instanceof Integer) {
                cost = (Integer) properties.get("baseCost");
            }

            if (baseC instanceof String) {
                cost = Integer.parseInt((String) properties.get("baseCost"));
            }

        } catch (Exception e) {
        }

        return cost;
    }

    /**
     * origPrice is converted with the standard exchange rate when the building has no money1
     * price, e.g. 5 at a rate of 100 becomes 500.
     */
    private int getOrigPrice() {
        int price = 0;

        try {
            price = (Integer) properties.get("origPrice");
            if (price != 0 && getMoney1() == 0)
                price *= getExchangeRate().intValue();
        } catch (Exception e) {
        }

        return price;
    }

    /**
     * Rounding an int through a float returns it unchanged for values up to 2^24.
     */
    public int getMoney1Rounded() {
        return Math.round(getMoney1() * 1.0f);
    }

    public int getMoney2Rounded() {
        return Math.round(getMoney2() * 1.0f);
    }

    /**
     * Takes the first non-zero price in the order baseCost, origPrice, money1. Only when all three
     * are zero is money2 converted: the standard rate for type 0, the luxury rate for type 1, a
     * rate of 1 otherwise. Money2 of 3 at a rate of 100 gives 300 for type 0.
     */
    public long getCostForType(int type) {
       long cost = getBaseCost();
       if (cost == 0) cost = getOrigPrice();
       if (cost == 0) cost = getMoney1();
       if (cost == 0) {
                int multiplier = 1;
                switch (type) {
                case 0:
                    multiplier = getExchangeRate();
                    break;
                case 1:
                    multiplier = getLuxuryExchangeRate();
                    break;
                default:
                    break;
                }
                cost = multiplier * getMoney2();
        }

        return cost;
    }

    /**
     * The rates come from the value provider; a missing value fails when getCostForType unboxes it
     * into an int.
     */
    private Integer getLuxuryExchangeRate() {
        return (Integer) ServiceLocator.getValueProvider().getValue("piastresExchangeRateLuxurity");
    }

    private Integer getExchangeRate() {
        return (Integer) ServiceLocator.getValueProvider().getValue("piastresExchangeRate");
    }

    /**
     * The build cost is always priced at the standard rate.
     */
    public long getBuildCost() {
        return getCostForType(0);
    }

    public int getExp() {
        int exp = 0;
        try {
            exp = (Integer) properties.get("exp");
        } catch (Exception e) {
        }
        return exp;
    }

    public int getLevel() {
        int level = 0;
        try {
            level = (Integer) properties.get("level");
        } catch (Exception e) {
        }
        return level;
    }

    public int getStaff() {
        int counter = 0;
        try {
            counter = (Integer) properties.get("staff");
        } catch (Exception e) {
        }
        return counter;
    }

    /**
     * Only negative staff is changed: first by the enchant percentage, then by the totem
     * multiplier and addend. -10 with a 20% enchant becomes -8. Each compound step truncates
     * toward zero.
     */
    public int getStaffUse() {
        int staff = 0;
        try {
            staff = (Integer) properties.get("staff");
        } catch (Exception e) {
        }

        if (staff < 0) {
            staff *= (1.0f - ServiceLocator.getStateStore().getStateValue("enchantStaffReduction", this) / 100.0f);

            float add = ServiceLocator.getMapController().getTileLayer().getTotemModifier(this, "totem_staff_reduction", "add");
            float mult = ServiceLocator.getMapController().getTileLayer().getTotemModifier(this, "totem_staff_reduction", "mult");

            staff *= (1.0f - mult);
            staff += add;
        }

        return staff;
    }

    /**
     * Scales a use value down by the owner's state-store percentage for the qualifier, truncating.
     * Zero or a null owner returns before the store is queried. 50 with a 10% value gives 45.
     */
    public static int applyReduction(int use, Object owner, String qualifier) {
        if (use == 0 || owner == null)
            return use;
        use *= (1.0f - ServiceLocator.getStateStore().getStateValue(qualifier, owner) / 100.0f);
        return use;
    }

    public int getEnergy() {
        int energy = 0;
        try {
            energy = (Integer) properties.get("energy");
        } catch (Exception e) {
        }
        return energy;
    }

    /**
     * Only negative energy is reduced by the enchant percentage; positive energy is left for
     * getElectricityUse to scale.
     */
    public int getEnergyUse() {
        int costEnergy = 0;
        try {
            costEnergy = (Integer) properties.get("energy");
        } catch (Exception e) {
        }

        if (costEnergy < 0)
            costEnergy *= (1.0f - ServiceLocator.getStateStore().getStateValue("enchantEnergyReduction", this) / 100.0f);
        return costEnergy;
    }

    /**
     * Total invested: the base cost at the luxury rate plus the sum of all completed upgrades.
     */
    public long getTotalCost() {
        return getCostForType(1) + getTotalUpgradeCost();
    }

    public HashMap<String, Object> getResources() {
        HashMap<String, Object> resourceList = null;
        resourceList = (HashMap<String, Object>) properties.get("resources");
        return resourceList;
    }
    public String getPack() {
        String pack = null;
        pack = (String)properties.get("pack");
        return pack;
    }

    public boolean isNotDecreaseExp() {
        return properties.containsKey("not_decrease_exp");
    }

    /**
     * Positive energy grows by upgrade_energy per level, then by the enchant percentage, the
     * global modifier (both parts divided by 100) and the totem modifier, truncating at each step.
     * Energy 10, level 2 and upgrade_energy 3 give 16, and a 25% enchant makes it 20. Zero or
     * negative values are returned unchanged.
     */
    public int getElectricityUse() {
        int costEl = getEnergyUse();

        if (costEl > 0) {
            costEl += upgradeLevel * getUpgradeEnergy();

            costEl *= 1.0f + (ServiceLocator.getStateStore().getStateValue("enchantEnergyIncrease", this) / 100.0f);

            float add = ServiceLocator.getServerStore().lookupIndex("global_electricity", "add") / 100.0f;
            float mult = ServiceLocator.getServerStore().lookupIndex("global_electricity", "mult") / 100.0f;

            costEl *= 1.0f + mult;
            costEl += add;

            add = ServiceLocator.getMapController().getTileLayer().getTotemModifier(this, "totem_electricity", "add");
            mult = ServiceLocator.getMapController().getTileLayer().getTotemModifier(this, "totem_electricity", "mult");

            costEl *= 1.0f + mult;
            costEl += add;
        }
        return costEl;
    }

    public int getState() {
        return state2;
    }

    /**
     * The layer manager's experience factor applies only to buildings that are not premium,
     * presents or pack items and are not flagged not_decrease_exp; all others use 1.
     */
    private float getUpgradeFactor() {
        int money2 = getMoney2();
        boolean present = isPresent();
        int level = getLevel();
        boolean hasPack = getPack() != null && !getPack().equals("");

        float factor = 1;
        if (!isNotDecreaseExp() && money2 <= 0 && !present && !hasPack)
            factor = ServiceLocator.getMapController().getLayerManager().getExpFactor(level);
        return factor;
    }

    /**
     * construct_time is divided by the game scale with integer division, so a scale larger than
     * the time gives 0, which setState treats as no construction at all.
     */
    public int getConstructTime() {
        int ct = 0;
        try {
            ct = (Integer) properties.get("construct_time");
        } catch (Exception e) {
        }
        ct /= ServiceLocator.getGameController().getScale();
        return ct;
    }

    /**
     * Uses the upgrade_time entry for the current level, divided by the scale. Past the end of the
     * table it takes half the construction time grown by 1.3 per level: 1000 at level 2 gives 1000
     * * 0.5 * 1.69 = 845.
     */
    public int getUpgradeDuration() {
        int duration = 0;
        if (upgradeTime != null && upgradeLevel < upgradeTime.size()) {
            duration = upgradeTime.get(upgradeLevel);
            duration /= ServiceLocator.getGameController().getScale();
        } else {
            duration = (int) (getConstructTime() * 0.5 * Math.pow(1.3, upgradeLevel));
        }

        return duration;
    }

    /**
     * Destruction takes half the construction time, truncated.
     */
    private int getDestroyTime() {
        int ct = (int) (getConstructTime() * 0.5);
        return ct;
    }

    /**
     * Divides baseTime by the game scale and applies the enchant reduction, then multiplies by 1.5
     * during a penalty, then by one minus any stored mutable factor, rounding after each step.
     * 3600 with scale 1 and a 10% enchant gives 3240, or 4860 under penalty. Zero or negative
     * baseTime is returned as is.
     */
    public int getCollectTime() {
        float value = (float) baseTime;
        if (value > 0) {
            float modifier = 1.0f - ServiceLocator.getStateStore().getStateValue("enchantCollectTime", this) / 100.0f;
            value = (float) Math.round(value / ServiceLocator.getGameController().getScale() * modifier);

            if (ServiceLocator.getUserProfile().getBuffState().isPenaltyActive()) {
                value = (float) Math.round(value * 1.5);
            }

            if (mutableValues.containsKey("mutableCollectTime")) {
                float mutable = 1.0f - CommonUtils.toFloat(getMutableValue("mutableCollectTime"));
                value = (float) Math.round(value * mutable);
            }
        }

        return (int) value;
    }

    /**
     * Repair takes repair_time_mult (default 0.5) of baseTime, divided by the scale, reduced by
     * the enchant percentage and scaled by the global level. 3600 gives 1800, a 20% enchant makes
     * 1440, and a level of 50 then makes 2160.
     */
    protected int getRepairTime() {
        double costredu = 0;
        try {
            costredu = (Double) properties.get("repair_time_mult");
        } catch (Exception e) {
        }

        double base = costredu == 0 ? 0.5 : costredu;
        int repairTime = (int) (base * baseTime);
        if (repairTime > 0)
            repairTime /= ServiceLocator.getGameController().getScale();

        float modifier = 1.0f - ServiceLocator.getStateStore().getStateValue("enchantRepairTime", this) / 100.0f;
        repairTime = Math.round(repairTime * modifier);

        modifier = (ServiceLocator.getServerStore().readLevel("global_repair_time") + 100.0f) / 100.0f;
        repairTime = (int) (repairTime * modifier);

        return repairTime;
    }

    /**
     * Profit accrues linearly while working: elapsed time over collect time, clamped to 0..1,
     * times profit. 300 of 600 elapsed with a profit of 100 gives 50; other states or zero values
     * give 0.
     */
    public int getCollectedAmount() {
        int value = 0;
        float collectTime = getCollectTime();
        int maxCash = getProfit();

        if (state2 == STATE_WORKING && collectTime > 0 && maxCash > 0) {
            float part = (float) getElapsedTime() / collectTime;
            if (part > 1)
                part = 1;
            else if (part < 0)
                part = 0;

            value = (int) (part * maxCash);
        }

        return value;
    }

    public int getProfit() {
        return calcProfit(maxCash);
    }

    /**
     * Piastre-paid or zero cash is returned unchanged. Otherwise every modifier is summed into one
     * factor: 1 plus the profit level percentage, the enchant and bonus percentages, the global,
     * water/beach and marathon multipliers, and the add values, which are not divided by 100. 200
     * with only a 10% enchant gives 220.
     */
    public int calcProfit(int maxCash) {
        if (isPaidWithPiastres() || maxCash == 0)
            return maxCash;

        float mult = ServiceLocator.getServerStore().readLevel("global_profit_summ") / 100.0f;
        mult += 1.0f;

        float profitEnchant = ServiceLocator.getStateStore().getStateValue("enchantProfit", this) / 100.0f;
        float profitCats = ServiceLocator.getServerStore().findRecordIndex("profitBonus", this) / 100.0f;

        String marathonKey = null;
        // The game controller's getEnergy value of 0, 1 or 2 selects one marathon key, and only
        // when the building matches it: premium or region 2 for the first, region 4 for the
        // second, a blueprint for the third.
        if (ServiceLocator.getGameController().getEnergy() == 0 && (getMoney2() > 0 || getFootprint() == 2)) {
            marathonKey = "marathon_profit_1_week";
        } else if (ServiceLocator.getGameController().getEnergy() == 1 && getFootprint() == 4) {
            marathonKey = "marathon_profit_2_week";
        } else if (ServiceLocator.getGameController().getEnergy() == 2 && hasBlueprint()) {
            marathonKey = "marathon_profit_3_week";
        }

        float marathonMult = 0;
        float marathonAdd = 0;
        if (marathonKey != null) {
            marathonMult = ServiceLocator.getServerStore().lookupIndex(marathonKey, "mult") / 100.0f;
            marathonAdd = ServiceLocator.getServerStore().lookupIndex(marathonKey, "add");
        }
        
        float add = ServiceLocator.getServerStore().lookupIndex("global_profit", "add");
        float mult2 = ServiceLocator.getServerStore().lookupIndex("global_profit", "mult") / 100.0f;
        
        float add2 = 0;
        float mult3 = 0;
        // Regions 2, 3 and 4 also receive the water/beach modifier.
        if (getFootprint() == 2 || getFootprint() == 4 || getFootprint() == 3) {
            add2 = ServiceLocator.getServerStore().lookupIndex("global_profit_water_beach", "add");
            mult3 = ServiceLocator.getServerStore().lookupIndex("global_profit_water_beach", "mult") / 100.0f;
        }

        maxCash *= (marathonAdd + (mult3 + (marathonMult + (mult + profitEnchant + profitCats) + mult2)) + add + add2);

        return (int) maxCash;
    }

    /**
     * Nothing happens while the game is dirty. Completion uses a strict greater-than, so a timer
     * finishes only once elapsed time exceeds the duration. The layer manager completes building,
     * upgrading and repairing; destroying finishes here.
     */
    public void updateStateTimeout() {
        if (!ServiceLocator.getGameController().isDirty()) {
            switch (state2) {
            case STATE_BUILDING: {
                double elapsedTime = getElapsedTime();
                if (elapsedTime > getConstructTime()) {
                    ServiceLocator.getMapController().getLayerManager().onConstructionFinished(this);
                }
                break;
            }
            case STATE_WORKING: {
                // While working, a marker appears once enough profit has accrued. Before the
                // collect time it offers paying (never for piastre buildings); after it,
                // collecting. Profit 100 over 600 with 450 elapsed gives 75, past the threshold of
                // 70, so STATUS_CAN_PAY_MONEY2 is set. Below the threshold, a pay or collect
                // marker is cleared.
                boolean isFinished = clearSprites();
                
                if (isFinished) {
                    double elapsedTime = getElapsedTime();
                    {
                        if (elapsedTime > getCollectTime()) {
                            setStatus(STATUS_CAN_COLLECT_MONEY1);
                        } else if (!isPaidWithPiastres())
                            setStatus(STATUS_CAN_PAY_MONEY2);
                    }
                } else if (status == STATUS_CAN_COLLECT_MONEY1 || status == STATUS_CAN_PAY_MONEY2) {
                    setStatus(STATUS_CLEAR);
                }
                break;
            }
            case STATE_UPGRADING: {
                double elapsedTime = getElapsedTime();
                if (elapsedTime > getUpgradeDuration()) {
                    ServiceLocator.getMapController().getLayerManager().onUpgradeFinished(this);
                }
                break;
            }
            case STATE_DESTROYING: {
                double elapsedTime = getElapsedTime();
                if (elapsedTime > getDestroyTime()) {
                    finishDestroy();
                }
                break;
            }
            case STATE_REPAIRING: {
                double elapsedTime = getElapsedTime();
                if (elapsedTime > getRepairTime()) {
                    ServiceLocator.getMapController().getLayerManager().onRepairFinished(this);
                }
                break;
            }
            default:
                break;
            }
        }
    }

    /**
     * The state becomes final before the layer manager is told, and detach removes the status
     * marker along with the node.
     */
    public void finishDestroy() {
        setState(STATE_DESTROYED);
        ServiceLocator.getMapController().getLayerManager().onDestroyFinished(this);
        detach();
        setHighlighted(true);
    }

    /**
     * Measured from stateStartTime, so it can exceed the current duration; it is never clamped
     * here.
     */
    public double getElapsedTime() {
        return GameTimer.getCurrentTime() - stateStartTime;
    }

    /**
     * States without a timer report 0, which also makes getRemainingTime 0 for them.
     */
    private float getCurrentDuration() {
        float duration = 0;
        switch (state2) {
        case STATE_BUILDING:
            duration = getConstructTime();
            break;
        case STATE_UPGRADING:
            duration = getUpgradeDuration();
            break;
        case STATE_WORKING:
            duration = getCollectTime();
            break;
        case STATE_DESTROYING:
            duration = getDestroyTime();
            break;
        case STATE_REPAIRING:
            duration = getRepairTime();
            break;
        default:
            break;
        }

        return duration;
    }

    /**
     * Full duration minus elapsed time, clamped at zero.
     */
    public double getRemainingTime() {
        float duration = getCurrentDuration();
        float rem = (float) (duration - (GameTimer.getCurrentTime() - stateStartTime));

        if (rem < 0)
            rem = 0;

        return rem;
    }

    /**
     * Unlike shiftStartTime, this moves the start by any amount, with no limit at the remaining
     * time.
     */
    public void shiftStateStart(double shift) {
        stateStartTime -= shift;
    }

    /**
     * Time spent past the construction end is measured before setState resets the clock and is
     * then credited to the first collection cycle: 120 past the end starts the cycle with 120
     * already elapsed.
     */
    public void startCollecting() {
        double t = getElapsedTime() - getConstructTime();
        setState(STATE_WORKING);
        if (t > 0)
            stateStartTime -= t;
    }

    /**
     * Base experience scaled by the same factor as getCleanExp, truncated.
     */
    public int getRewardExp() {
        return (int) (getExp() * getUpgradeFactor());
    }

    /**
     * Enough profit means all of it for piastre buildings and 70% (truncated) for others. The
     * check runs only after the tutorial, or for the hotdog during its tutorial step. A profit of
     * 0 never qualifies.
     */
    public boolean clearSprites() {
        boolean flag = false;
        if (TutorialManager.getInstance().isOver() || TutorialManager.getInstance().isHotdogStep() && getObjectId().equals("hotdog")) {
            int amount = getCollectedAmount();
            int maxCash = getProfit();

            if (amount >= (isPaidWithPiastres() ? maxCash : (int)(maxCash * 0.7)) && maxCash > 0) {
                flag = true;
            }
        }

        return flag;
    }

    /**
     * Takes collect_exp at the given level when present, else a fixed ladder of 1, 2, 2, 3, 3, 4
     * that stays at 4 for higher levels.
     */
    public int getExpForLevel(int payCash) {
        int rewardExp;
        if (collectExp != null && payCash < collectExp.size()) {
            rewardExp = collectExp.get(payCash);
        } else {
            int look[] = new int[] {1, 2, 2, 3, 3, 4};
            if (payCash < look.length)
                rewardExp = look[payCash];
            else
                rewardExp = look[look.length - 1];
        }
        return rewardExp;
    }

    /**
     * The flat enchant is added as a hundredth and rounded, then the enchant percentage is
     * applied, then the global multiplier and flat add; a penalty quarters the result. Base 3 with
     * a global mult of 50 and an add of 1 gives (int) 4.5 + 1 = 5.
     */
    public int getPayExp() {
        int payExp = getExpForLevel(upgradeLevel);
        StateStore store = ServiceLocator.getStateStore();

        float add = store.getStateValue("enchantExp", this);

        payExp = Math.round(payExp + add / 100.0f);

        float mult = store.getStateValue("enchantExpPercent", this);
        payExp += (int) (payExp * (mult / 100.0f));

        add = ServiceLocator.getServerStore().lookupIndex("global_exp", "add");
        float gMult = ServiceLocator.getServerStore().lookupIndex("global_exp", "mult");

        payExp = (int)(payExp * (1.0f + gMult/100.0f)) + (int)add;

        if (ServiceLocator.getUserProfile().getBuffState().isPenaltyActive()) {
            payExp = Math.round(payExp * 0.25f);
        }

        return payExp;
    }

    /**
     * Restarts the collection clock and discards any collect-time override. A single random draw
     * in [0, 1) is compared with each installed enchant's probability; a passing enchant stores
     * its ratio as the new override, and a later one overwrites an earlier one. The breakage roll
     * follows.
     */
    public void rollBreakChance() {
        stateStartTime = GameTimer.getCurrentTime();
        StateStore store = ServiceLocator.getStateStore();

        removeMutableValue("mutableCollectTime");
        Random rand = new Random();
        float randomPercent = rand.nextFloat();
        String[] enchants = getEnchantNames().toArray(new String[0]);
        int length = enchants.length;

        for (int i = 0; i < length; i++) {
            String enchantName = enchants[i];
            if (ServiceLocator.getStateStore().listKeys(enchantName).contains("enchantCollectTimeProbability")) {
                float changeFactor = CommonUtils.toFloat(Double.valueOf(ServiceLocator.getStateStore().getRatio(enchantName, "enchantCollectTimeProbability")));
                if (randomPercent <= CommonUtils.toFloat(Double.valueOf(ServiceLocator.getStateStore().getScale(enchantName, "enchantCollectTimeProbability")))) {
                    setMutableValue("mutableCollectTime", String.valueOf(changeFactor));
                }
            }
        }

        // The enchant reduction and the bonus record reduction are added. At 1.0 or more the
        // building cannot break here, and its status is left as it is.
        float chanceLevel = store.getStateValue("enchantDestroyChance", this) / 100.0f;
        chanceLevel += ServiceLocator.getServerStore().findRecordIndex("breakChanceReductionBonus", this) / 100.0f;

        if (chanceLevel < 1.0f) {
            // the chance to break grows with every payment since the last breakage
            ++payTimes;
            // The threshold is drawn twice, the second draw starting from the first; breakage
            // needs the weighted count to exceed it. With payTimes 15, a level of 0 and a
            // reduction of 0.2, chance is 12, so a threshold of 10 breaks the building and 12 does
            // not.
            int maxPaymentTimes = CommonUtils.randomInt(7, 14);
            maxPaymentTimes = CommonUtils.randomInt(maxPaymentTimes, 23);

            float multiply = (ServiceLocator.getServerStore().readLevel("global_breakage_probability") + 100.0f) / 100.0f;
            float chance = payTimes * multiply;

            float probability = 1.0f - chanceLevel;
            chance *= probability;

            if (chance > maxPaymentTimes && canBreak()) {
                setState(STATE_BROKEN);
                // After a breakage the building is recorded under breakChanceReductionBonus, and
                // the payment count starts again.
                ServiceLocator.getServerStore().putValue("breakChanceReductionBonus", this);
                payTimes = 0;
            } else {
                setStatus(STATUS_CLEAR);
            }
        }
    }

    public boolean isBroken() {
        return state2 == STATE_BROKEN;
    }

    /**
     * Half a point per level above the first plus 1.7 times the level-0 experience, rounded: level
     * 3 with a base of 1 gives round(1 + 1.7) = 3.
     */
    public int getRandomReward() {
        float factor = (upgradeLevel - 1) * 0.5f;
        if (factor < 0)
            factor = 0;
        int a = Math.round(factor + 1.7f * getExpForLevel(0));
        return a;
    }

    /**
     * Plants and monuments repair for free. Otherwise the cost is repair_cost_mult (or
     * defaultRepairCost) times the build cost, 1.2 per level, the global cost level and the
     * enchant reduction. 0.1 * 1000 * 1.44 at level 2 gives 144 with no other modifiers.
     */
    public int getRepairCost() {
        int payCost = 0;
        if (!properties.containsKey("plant") && !properties.containsKey("monument")) {
            double reduce = 0;
            try {
                reduce = CommonUtils.toDouble(properties.get("repair_cost_mult"));
            } catch (Exception e) {
            }

            double baseRepairCost = reduce == 0 ? ((Double) ServiceLocator.getValueProvider().getValue("defaultRepairCost")).doubleValue() : reduce;
            payCost = (int) (double) Math.round(baseRepairCost * getBuildCost() * Math.pow(1.2, upgradeLevel)
                    * ((ServiceLocator.getServerStore().readLevel("global_repair_cost") + 100.0f) / 100.0f)
                    * (1.0f - ServiceLocator.getStateStore().getStateValue("enchantRepairCost", this) / 100.0f));
        }

        return payCost;
    }

    public void startRepair() {
        setState(STATE_REPAIRING);
    }

    /**
     * As in startCollecting, time past the repair end carries into the first working cycle.
     */
    public void finishRepair() {
        double t = getElapsedTime() - getRepairTime();
        setState(STATE_WORKING);

        if (t > 0)
            stateStartTime -= t;
    }

    /**
     * Only working or broken buildings can be placed.
     */
    @Override
    public boolean isPlaceable() {
        return state2 == STATE_WORKING || state2 == STATE_BROKEN;
    }

    /**
     * Uses destroy_cost when present, else a quarter of the build cost.
     */
    @Override
    public int getPriority() {
        Object destroyCost = properties.get("destroy_cost");

        return destroyCost != null ? CommonUtils.toInt(destroyCost) : (int) (getBuildCost() * 0.25);
    }

    public int getCleanExp() {
        return (int) (getExp() * 0.2 * getUpgradeFactor());
    }

    /**
     * For a plant while the bridge quest is active, one counted plant is taken back, and only
     * while the counter is above zero.
     */
    public void startDestroying() {
        setState(STATE_DESTROYING);

        if (isPlant() && ServiceLocator.getAchievementTracker().isQuestActive("quest_bridge_upgrade4_5") && AchievementManager.getInstance().getCounter("bridge_upgrade4_5_plant") > 0) {
            AchievementManager.getInstance().increaseCounter(-1, "bridge_upgrade4_5_plant");
        }
    }

    /**
     * Returns to the state before the last setState and clears any destroy payment. Because
     * setState restarts the clock, the resumed timer runs again from its full, buff-reduced
     * duration.
     */
    public void resetState() {
        setDestroyMoneyPaid(0);
        setState(oldState);
    }

    /**
     * The level cap is decided in order: a positive special level, then the number of
     * upgrade_resources entries, then 7 for energy users or 0 for other non-piastre buildings
     * without profit. Everything else caps at 5.
     */
    public int getMaxLevel() {
        int result = 5;
        if (getSpecialMaxLevel() > 0)
            result = getSpecialMaxLevel();
        else if (hasUpgradeResources())
            result = getUpgradeResources().size();
        else if (!isPaidWithPiastres() && getProfit() <= 0) {
            result = (getEnergyUse() > 0) ? 7 : 0;
        }

        return result;
    }

    public boolean canUpgrade() {
        return state2 == STATE_WORKING && upgradeLevel < getMaxLevel();
    }

    public int getUpgradeLevel() {
        return upgradeLevel;
    }

    /**
     * Uses upgrade_cost for the level when present, else a quarter of the build cost times
     * defaultUpgradeCost raised to the level. An active marathon then adds its flat amount plus
     * its percentage of the truncated base: 400 with a mult of -10 becomes 360.
     */
    public int getUpgradeCost() {
        double base;

        if (upgradeCost != null && upgradeLevel < upgradeCost.size()) {
            base = upgradeCost.get(upgradeLevel);
        } else {
            double upgradeCost = (Double) (ServiceLocator.getValueProvider().getValue("defaultUpgradeCost"));
            base = getBuildCost() * 0.25;
            base *= Math.pow(upgradeCost, upgradeLevel);
        }

        String marathonKey = null;
        if (ServiceLocator.getGameController().getEnergy() == 0 && (getMoney2() > 0 || getFootprint() == 2)) {
            marathonKey = "marathon_reduce_upgrade_cost_1_week";
        } else if (ServiceLocator.getGameController().getEnergy() == 1 && getFootprint() == 4) {
            marathonKey = "marathon_reduce_upgrade_cost_2_week";
        } else if (ServiceLocator.getGameController().getEnergy() == 2 && hasBlueprint()) {
            marathonKey = "marathon_reduce_upgrade_cost_3_week";
        }

        if (marathonKey != null) {
            float marathonMult = 0;
            float marathonAdd = 0;
            marathonMult = ServiceLocator.getServerStore().lookupIndex(marathonKey, "mult") / 100.0f;
            marathonAdd = ServiceLocator.getServerStore().lookupIndex(marathonKey, "add");
            base += (int) (marathonAdd + (int) ((int) base * marathonMult));
        }

        return (int) base;
    }

    /**
     * Sums the cost of every level already passed, using the same table-or-formula rule but no
     * marathon adjustment.
     */
    public long getTotalUpgradeCost() {
        double base = 0;
        for (int i = 0; i < upgradeLevel; i++) {
            if (upgradeCost != null && i < upgradeCost.size()) {
                base += upgradeCost.get(i);
            } else {
                double upgradeCost = (Double) (ServiceLocator.getValueProvider().getValue("defaultUpgradeCost"));
                double upg = getBuildCost() * 0.25;
                upg *= Math.pow(upgradeCost, i);
                base += upg;
            }
        }

        return (long) base;
    }

    public int getExpBonus() {
        return (int) (getExp() * 0.1);
    }

    /**
     * Grows max_cash per level by the factor upgrade_cash (or defaultUpgradeCash); piastre
     * buildings keep the base amount. 100 with 1.5 at level 2 gives 225.
     */
    public int getMaxCash(int upgradeLevel) {
        double floor = 1;

        if (!isPaidWithPiastres()) {
            float _upgradeCash = 0;
            try {
                _upgradeCash = ((Double) properties.get("upgrade_cash")).floatValue();
            } catch (Exception e) {
            }

            if (_upgradeCash == 0)
                _upgradeCash = ((Double) (ServiceLocator.getValueProvider().getValue("defaultUpgradeCash"))).floatValue();
            floor = Math.pow(_upgradeCash, upgradeLevel);
        }

        int maxcash = 0;
        try {
            maxcash = CommonUtils.toInt(properties.get("max_cash"));
        } catch (Exception e) {
        }
        return CommonUtils.toInt(Double.valueOf(floor * maxcash));
    }

    private int getUpgradePayTime() {
        int upgradePayTime = 0;
        try {
            upgradePayTime = (Integer) properties.get("upgrade_pay_time");
        } catch (Exception e) {
        }
        return upgradePayTime;
    }

    /**
     * Adds upgrade_pay_time once per level to pay_time: 60 per level over a base of 600 gives 720
     * at level 2.
     */
    public int getPayTime(int upgradeLevel) {
        float upgradePay = 0;
        int upgradePayTime = getUpgradePayTime();
        if (upgradePayTime != 0) {
            upgradePay = (float) upgradePayTime * upgradeLevel;
        }

        int payTime = 0;
        try {
            payTime = CommonUtils.toInt(properties.get("pay_time"));
        } catch (Exception e) {
        }
        return (int) (upgradePay + payTime);
    }

    /**
     * Both refreshers must run after upgradeLevel changes, as upgrade and load do.
     */
    public void updateMaxCash() {
        maxCash = getMaxCash(upgradeLevel);
    }
    
    public void updateCollectTime() {
        baseTime  = getPayTime(upgradeLevel);        
    }

    /**
     * The overshoot res is measured before the level rises, because getUpgradeDuration depends on
     * the level. It is then subtracted from the new start, so time past the upgrade end counts
     * towards the first collection. payTimes resets, so the breakage count starts over.
     */
    public void upgrade() {
        double res = getElapsedTime() - getUpgradeDuration();
        ++upgradeLevel;
        payTimes = 0;

        updateMaxCash();
        updateCollectTime();

        setState(STATE_WORKING);
        stateStartTime -= res;
    }

    public int getUpgradeEnergy() {
        int energy = 0;
        try {
            energy = CommonUtils.toInt(properties.get("upgrade_energy"));
        } catch (Exception e) {
        }
        return energy;
    }

    /**
     * Applies the same chain as getElectricityUse to upgrade_energy alone; any failure yields 0.
     */
    public int getUpgradeEnergyWithBonus() {
        int costEl = 0;
        try {
            costEl = CommonUtils.toInt(properties.get("upgrade_energy"));

            if (costEl > 0) {
                costEl *= 1.0f + (ServiceLocator.getStateStore().getStateValue("enchantEnergyIncrease", this) / 100.0f);

                float add = ServiceLocator.getServerStore().lookupIndex("global_electricity", "add") / 100.0f;
                float mult = ServiceLocator.getServerStore().lookupIndex("global_electricity", "mult") / 100.0f;

                costEl *= 1.0f + mult;
                costEl += add;

                add = ServiceLocator.getMapController().getTileLayer().getTotemModifier(this, "totem_electricity", "add");
                mult = ServiceLocator.getMapController().getTileLayer().getTotemModifier(this, "totem_electricity", "mult");

                costEl *= 1.0f + mult;
                costEl += add;
            }
        }
        catch (Exception e) {
        }

        return costEl;
    }

    /**
     * Moves the start back by the given amount, but never by more than what remains, so a speedup
     * can end the timer but not push elapsed time past it.
     */
    private void shiftStartTime(int timeFrozen) {
        int rs = (int) getRemainingTime();
        int drp = timeFrozen > rs ? rs : timeFrozen;
        stateStartTime -= drp;
    }

    /**
     * The four states with a running timer.
     */
    public boolean isActiveState() {
        return state2 == STATE_BUILDING || state2 == STATE_UPGRADING || state2 == STATE_DESTROYING || state2 == STATE_REPAIRING;
    }

    /**
     * Moves the start back past the end by one extra unit, because the completion checks use
     * strict greater-than, then runs the check at once.
     */
    public void skipWait() {
        stateStartTime -= getRemainingTime() + 1;
        updateStateTimeout();
    }

    /**
     * Returns a tier from 1 to 11: one plus the index of the first threshold the time is below.
     * The time is the first active contract's value from checkResourceShow divided by 1000, or
     * else the state's remaining time. 5000 gives 3; anything from 86400 up gives 11.
     */
    public int getSpeedTier() {
        ArrayList<Contract> contracts;
       contracts = ServiceLocator.getPurchaseManager().getContracts(String.valueOf(getUniqueId()));
        int[] values = { 1800, 3600, 7200, 10800, 14400, 21600, 28800, 43200, 64800, 86400, 86400 };
        int res = values.length;
        int time;
        if (ServiceLocator.getPurchaseManager().countActiveContracts(String.valueOf(getUniqueId()))>0)
            time = (int) ServiceLocator.getPurchaseManager().checkResourceShow(contracts.get(0))/ 1000;
        else
            time = (int) getRemainingTime();

        for (int i = 0; i < res - 1; i++)
        {
        		if (time < values[i])
        	        {
        	            res = i + 1;
        	            break;
        	        }
        }
        return res;
    }

    /**
     * repair_speedup_mult, with 0.2 used when it is missing or zero.
     */
    private float getRepairSpeedup() {
        float ret = 0;
        try {
            ret = ((Double) properties.get("repair_speedup_mult")).floatValue();
        } catch (Exception e) {
        }

        return ret == 0 ? 0.2f : ret;
    }

    /**
     * Costs grow by 5% per building level above 1, so level 21 doubles them. Upgrading costs 0.6
     * of the upgrade cost. Repairing uses base cash, times the repair exchange rate for piastre
     * buildings, times the repair speedup. Other states cost 0.6 of the build cost. Each compound
     * step on cost truncates to int.
     */
    public int getSpeedupCost() {
        int cost = 0;
        int level = getLevel();
        double levelFraq = (level - 1) / 20.0;

        switch (state2) {
        case STATE_UPGRADING:
            cost = (int) (getUpgradeCost() * (levelFraq + 1.0) * 0.6);
            break;
        case STATE_REPAIRING:
            cost = maxCash;
            if (isPaidWithPiastres())
                cost *= (Integer) ServiceLocator.getValueProvider().getValue("piastresExchangeRateRepair");
            cost *= getRepairSpeedup();
            cost *= (levelFraq + 1.0) * 1.0;
            break;
        default:
            cost = (int) (getBuildCost() * (levelFraq + 1.0) * 0.6);
            break;
        }


        return cost;
    }

    /**
     * Repairing costs nothing; other states charge 5% of the experience.
     */
    public int getCashRepair() {
        int cost = 0;
        switch (state2) {
        case STATE_REPAIRING:
            cost = 0;
            break;
        default:
            cost = (int) (getExp() * 0.05);
            break;
        }

        return cost;
    }

    /**
     * A quarter of the state's full duration, not of the remaining time; payHalf shifts by it,
     * limited by shiftStartTime.
     */
    public int getHalfRemainingCost() {
        int cost = (int) (getCurrentDuration() * 0.25f);
        return cost;
    }

    public void payHalf() {
        int halfTime = getHalfRemainingCost();
        shiftStartTime(halfTime);
    }

    /**
     * Same as getSpeedupCost, but with factors 1.0 instead of 0.6, and 1.7 for repairs.
     */
    public int getRepairSpeedupCost() {
        int cost = 0;
        int level = getLevel();
        double levelFraq = (level - 1) / 20.0;

        switch (state2) {
        case STATE_UPGRADING:
            cost = (int) (getUpgradeCost() * (levelFraq + 1.0) * 1.0);
            break;
        case STATE_REPAIRING:
            cost = maxCash;
            if (isPaidWithPiastres())
                cost *= (Integer) ServiceLocator.getValueProvider().getValue( "piastresExchangeRateRepair");
            cost *= getRepairSpeedup();
            cost *= (levelFraq + 1.0) * 1.7;
            break;
        default:
            cost = (int) (getBuildCost() * (levelFraq + 1.0) * 1.0);
            break;
        }

        return cost;
    }

    /**
     * 10% of experience outside the repairing state.
     */
    public int getExpRepair() {
        int cost = 0;
        switch (state2) {
        case STATE_REPAIRING:
            cost = 0;
            break;
        default:
            cost = (int) (getExp() * 0.1);
            break;
        }

        return cost;
    }

    /**
     * Half of the full duration; payQuarter applies it through the limited shift.
     */
    public int getQuarterRemainingCost() {
        int cost = (int) (getCurrentDuration() * 0.5);
        return cost;
    }

    public void payQuarter() {
        int quarterTime = getQuarterRemainingCost();
        shiftStartTime(quarterTime);
    }

    /**
     * 20% of experience outside the repairing state.
     */
    public int getExpCost() {
        int cost = 0;
        switch (state2) {
        case STATE_REPAIRING:
            cost = 0;
            break;
        default:
            cost = (int) (getExp() * 0.2);
            break;
        }

        return cost;
    }

    @Override
    public boolean isSellable() {
        return true;
    }

    public boolean isPayExpHidden() {
        return CommonUtils.toBoolean(properties.get("notShowPayExp"));
    }

    public boolean isLevelHidden() {
        return CommonUtils.toBoolean(properties.get("notShowLevel"));
    }

    /**
     * The "-1" colour tells createItemCell to keep the layout's text colour.
     */
    public static View createValueCell(String caption, String value, String icon, int num) {
        return createValueCellWithMode(caption, value, new String("-1"), icon, num, false, 0);
    }

    private static View createValueCellFlagged(String caption, String value, String icon, int num, boolean colored, int flag) {
        return createValueCellWithMode(caption, value, new String("-1"), icon, num, colored, flag);
    }

    private static View createValueCellWithMode(String caption, String value, String color, String icon, int num, boolean colored, int flag) {
        return createItemCell(caption, value, color, icon, num, colored, flag, false);
    }

    /**
     * Inflates the simple text layout with the engine's context; the view is returned without a
     * parent.
     */
    private static View createSimpleTextCell(String caption) {
        final Context context = org.cocos2d.h.c.h().b();
        final LayoutInflater layoutInflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout component = (RelativeLayout) layoutInflater.inflate(R.layout.building_view_simple_text, null, false);
        TextView title = (TextView) component.findViewById(R.id.item_caption);
        title.setText(caption);
        return component;
    }

    /**
     * Inflates one row with caption, icon and value. The colour "-1" keeps the layout colour,
     * flags 1 and 2 override it with bold green or red, and big adds a leading line break. The top
     * margin is -2dp for num 0 and -4dp otherwise, scaled by display density.
     */
    private static View createItemCell(String caption, String value, String color, String icon, int num, boolean bold, int flag, boolean big) {
        final Context context = org.cocos2d.h.c.h().b();
        final LayoutInflater layoutInflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout component = (RelativeLayout) layoutInflater.inflate(R.layout.building_view_item_cell, null, false);

        TextView title = (TextView) component.findViewById(R.id.item_caption);
        ImageView imageV = (ImageView) component.findViewById(R.id.item_image);
        TextView text = (TextView) component.findViewById(R.id.item_value);

        if(bold) {
            title.setTypeface(null, Typeface.BOLD);
            text.setTypeface(null, Typeface.BOLD);
        }

        if(!color.equals("-1")) {
            text.setTextColor(Color.parseColor(color));
        }

        if(flag == 1) {
            text.setTextColor(Color.rgb(14, 118, 14));
            text.setTypeface(null, Typeface.BOLD);
        } else if(flag == 2) {
            text.setTextColor(Color.parseColor("#a80000"));
            text.setTypeface(null, Typeface.BOLD);
        }

        text.setText(value);
        title.setText(caption);

        if(big) {
            title.setTypeface(null, Typeface.BOLD);
            String tempText = "\n" + value;
            text.setText(tempText);

            TableRow.LayoutParams params = (TableRow.LayoutParams) component.getLayoutParams();
            params.setMargins(params.leftMargin, 14, params.rightMargin, params.bottomMargin);
            component.setLayoutParams(params);
        }

        // A missing icon is only logged, and the row is returned without an image.
        try {
            Bitmap bk = ServiceLocator.getAssetLoader().loadBitmap("icons/building/" + icon);
            imageV.setImageBitmap(bk);
        } catch (Exception e) {
            Log.e("Building", "icon item lost");
        }

        if (num != 0) {
            TableRow.LayoutParams params = new TableRow.LayoutParams(
                    TableRow.LayoutParams.WRAP_CONTENT,
                    TableRow.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, CommonUtils.toInt(-4 * context.getResources().getDisplayMetrics().density), 0, 0);
            component.setLayoutParams(params);
        } else {
            TableRow.LayoutParams params = new TableRow.LayoutParams(
                    TableRow.LayoutParams.WRAP_CONTENT,
                    TableRow.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, CommonUtils.toInt(-2 * context.getResources().getDisplayMetrics().density), 0, 0);
            component.setLayoutParams(params);
        }

        return component;
    }

    public static TextView createPlainTextView(String text, String color, boolean isBold) {
        return createStyledTextView(text, color, isBold, 14, false);
    }

    public static TextView createTextView(String text, String color, boolean isBold, boolean parse) {
        return createStyledTextView(text, color, isBold, 14, parse);
    }

    /**
     * Color.parseColor throws on a malformed colour string; parse=true renders the text as HTML.
     */
    public static TextView createStyledTextView(String text, String color, boolean isBold, int size, boolean parse) {
        final Context applicationContext = org.cocos2d.h.c.h().b().getApplicationContext();
        TextView textView = new TextView(applicationContext);

        if (parse) {
            textView.setText(Html.fromHtml(text));
        } else {
            textView.setText(text);
        }

        textView.setTextColor(Color.parseColor(color));

        if(isBold) {
            textView.setTypeface(null, Typeface.BOLD);
        }

        textView.setTextSize(size);
        textView.setPadding(0, 0, 0, (int) (4.0f * ScreenConstants.DENSITY));

        return textView;
    }

    // flag values: 0 - plain, 1 - boosted (green), 2 - penalized (red)
    public void fillInfoView(TimeoutListener listener, LinearLayout layout) {
        // Rebuilds the panel from scratch: level, profit and collect time, experience,
        // electricity, staff, then rows for the current state and an optional extra text. row
        // counts the value cells added, so only the first one gets the smaller margin. If any
        // timer shown has run out, the listener is told after all rows are built.
        layout.removeAllViews();
        Integer timeLeft = null;
        int row = 0;
        // The admin's short text is shown unless the admin is upgrading while the starter pack
        // buff is active.
        if (getObjectId().equals("admin")
                && (getState() != STATE_UPGRADING || !ServiceLocator.getUserProfile().getBuffState().hasBuff("starter_pack_buff"))) {
            layout.addView(createPlainTextView(StringProvider.getString(R.string.admin_building_info_short_text), "#733600", false));
        }

        boolean noBonuses = false;
        if (getBonuses() == null) {
            noBonuses = true;
        } else if (getBonuses().size() == 0) {
            noBonuses = true;
        }

        // The level row appears only for buildings without bonuses. expeditionary_center counts
        // levels from 1, so 0 of 5 shows as 1 of 6.
        if (upgradeLevel >= 0 && noBonuses && !isLevelHidden()) {
            String levelFormat = StringProvider.getStringByKey("upgradeLevelComplexText2");
            layout.addView(createValueCell(StringProvider.getStringByKey("upgradeLevelComplexText1"),
                    objectId.equals("expeditionary_center")
                    ? String.format(levelFormat, Integer.valueOf(upgradeLevel + 1), Integer.valueOf(getMaxLevel() + 1))
                    : String.format(levelFormat, Integer.valueOf(upgradeLevel), Integer.valueOf(getMaxLevel())), "building_level.png", 0));
            row = 1;
        }

        int profit = getProfit();
        ArrayList<String> enchants = getEnchantNames();
        ArrayList<Object> enchantKeys = new ArrayList<Object>();
        int highlight = 0;
        ServerStore serverStore = ServiceLocator.getServerStore();
        // The keys of every installed enchant are gathered, so each row can check whether an
        // enchant affects it.
        for (String enchantName : enchants) {
            enchantKeys.addAll(ServiceLocator.getStateStore().listKeys(enchantName));
        }

        if (profit > 0) {
            int collected = getCollectedAmount();
            String icon;
            String cashFormat;
            if (isPaidWithPiastres()) {
                cashFormat = StringProvider.getString(R.string.cashComplexTextMoney2Value);
                icon = "cash_piaster.png";
            } else {
                cashFormat = StringProvider.getString(R.string.cashComplexTextMoney1Value);
                icon = "cash.png";
            }
            String cashCaption = StringProvider.getString(R.string.cashComplexTextMoney2Caption);
            String cashValue = String.format(cashFormat, CommonUtils.formatCount((long) collected),
                    CommonUtils.formatNumber((long) profit));
            // Profit is highlighted when an enchant applies or, for non-piastre buildings, any
            // global profit modifier.
            if (enchantKeys.contains("enchantProfit")) {
                highlight = 1;
            }
            int profitAdd = ServiceLocator.getServerStore().lookupIndex("global_profit", "add");
            float profitMult = ServiceLocator.getServerStore().lookupIndex("global_profit", "mult") / 100.0f;
            int profitSumm = ServiceLocator.getServerStore().readLevel("global_profit_summ");
            if ((profitAdd != 0 || profitMult != 0.0f || profitSumm != 0) && !isPaidWithPiastres()) {
                highlight = 1;
            }
            float marathonMult1 = ServiceLocator.getServerStore().lookupIndex("marathon_profit_1_week", "mult") / 100.0f;
            float marathonMult2 = ServiceLocator.getServerStore().lookupIndex("marathon_profit_2_week", "mult") / 100.0f;
            float marathonMult3 = ServiceLocator.getServerStore().lookupIndex("marathon_profit_3_week", "mult") / 100.0f;
            int marathonAdd1 = ServiceLocator.getServerStore().lookupIndex("marathon_profit_1_week", "add");
            int marathonAdd2 = ServiceLocator.getServerStore().lookupIndex("marathon_profit_2_week", "add");
            int marathonAdd3 = ServiceLocator.getServerStore().lookupIndex("marathon_profit_3_week", "add");
            // The flag becomes 1 when a marathon profit key has a positive mult or add and its
            // getEnergy value and building condition match, the same tests calcProfit uses;
            // otherwise highlight decides.
            layout.addView(createValueCellFlagged(cashCaption, cashValue, icon, row, false,
                    (!(marathonMult1 > 0.0f) && marathonAdd1 <= 0 || ServiceLocator.getGameController().getEnergy() != 0
                    || getFootprint() != 2 && getMoney2() <= 0)
                    && (!(marathonMult2 > 0.0f) && marathonAdd2 <= 0 || ServiceLocator.getGameController().getEnergy() != 1 || getFootprint() != 4)
                    && (!(marathonMult3 > 0.0f) && marathonAdd3 <= 0 || ServiceLocator.getGameController().getEnergy() != 2 || !hasBlueprint()) ? highlight
                    : 1));
            row++;
            highlight = 0;
            // The time-to-collect row appears only while profit is still accruing; outside the
            // working state its value is a placeholder.
            if (collected < profit) {
                String estimatedFormat = StringProvider.getString(R.string.cashEstimatedComplexTextValue);
                int remaining = (int) getRemainingTime();
                timeLeft = remaining;
                String estimatedCaption = StringProvider.getString(R.string.cashEstimatedComplexTextCaption);
                String estimatedValue = getState() == STATE_WORKING ? String.format(estimatedFormat, TimeFormatter.format(remaining)) : "--:--";
                if (enchantKeys.contains("enchantCollectTime")) {
                    highlight = 1;
                }
                if (mutableValues.containsKey("mutableCollectTime")) {
                    float mutable = CommonUtils.toFloat(mutableValues.get("mutableCollectTime"));
                    if (mutable < baseTime) {
                        highlight = 1;
                    } else if (mutable > baseTime) {
                        highlight = 2;
                    }
                }
                // A penalty always marks these rows red, overriding any boost.
                layout.addView(createValueCellFlagged(estimatedCaption, estimatedValue, "cash_estimated.png", row, false,
                        ServiceLocator.getUserProfile().getBuffState().isPenaltyActive() ? 2 : highlight));
                row++;
                highlight = 0;
            }
        }

        int energyUse = getEnergyUse();
        int payExp = getPayExp();
        // Experience per payment is listed only for buildings that do not consume energy.
        if (payExp > 0 && energyUse <= 0 && !isPayExpHidden()) {
            String expFormat = StringProvider.getString(R.string.payExpComplexTextValue);
            String expCaption = StringProvider.getString(R.string.payExpComplexTextCaption);
            String expValue = String.format(expFormat, Integer.valueOf(payExp));
            if (enchantKeys.contains("enchantExp") || enchantKeys.contains("enchantExpPercent") || serverStore.readCount("global_exp") > 0) {
                highlight = 1;
            }
            layout.addView(createValueCellFlagged(expCaption, expValue, "pay_exp.png", row, false,
                    ServiceLocator.getUserProfile().getBuffState().isPenaltyActive() ? 2 : highlight));
            row++;
            highlight = 0;
        }

        int electricityUse = getElectricityUse();
        int flag;
        // Positive consumption is shown with a plus sign and highlighted when an enchant, global
        // or totem modifier changes it. Zero or negative values appear only when negative or when
        // an enchant reduces them.
        if (electricityUse > 0) {
            String energyFormat = StringProvider.getString(R.string.energyUseComplexTextValue);
            String energyCaption = StringProvider.getString(R.string.energyUseComplexTextCaption);
            String energyValue = String.format(energyFormat, Integer.valueOf(electricityUse));
            int energyFlag = enchantKeys.contains("enchantEnergyIncrease") ? 1 : highlight;
            float electricityAdd = ServiceLocator.getServerStore().lookupIndex("global_electricity", "add") / 100.0f;
            float electricityMult = ServiceLocator.getServerStore().lookupIndex("global_electricity", "mult") / 100.0f;
            energyFlag = electricityAdd != 0.0f || electricityMult != 0.0f ? 1 : energyFlag;
            float totemAdd = ServiceLocator.getMapController().getTileLayer().getTotemModifier(this, "totem_electricity", "add");
            float totemMult = ServiceLocator.getMapController().getTileLayer().getTotemModifier(this, "totem_electricity", "mult");
            energyFlag = totemAdd == 0.0f && totemMult == 0.0f ? energyFlag : 1;
            layout.addView(createValueCellFlagged(energyCaption, "+" + energyValue, "energy_use.png", row, false, energyFlag));
            row++;
            flag = 0;
        } else {
            if (enchantKeys.contains("enchantEnergyReduction")) {
                flag = 1;
            } else {
                flag = 0;
            }
            if (electricityUse < 0 || flag == 1) {
                String energyFormat = StringProvider.getString(R.string.energyUseComplexTextValue);
                layout.addView(createValueCellFlagged(StringProvider.getString(R.string.energyUseComplexTextCaption),
                        String.format(energyFormat, Integer.valueOf(electricityUse)), "energy_use.png", row, false, flag));
                row++;
                flag = 0;
            }
        }

        // A staff row appears when staff is negative or any reduction applies. For non-negative
        // staff without reductions, only the admin lists the staff it provides, taken from the
        // counter and highlighted by global staff modifiers.
        int staffUse = getStaffUse();
        if (enchantKeys.contains("enchantStaffReduction")) {
            flag = 1;
        }
        float totemStaffAdd = ServiceLocator.getMapController().getTileLayer().getTotemModifier(this, "totem_staff_reduction", "add");
        float totemStaffMult = ServiceLocator.getMapController().getTileLayer().getTotemModifier(this, "totem_staff_reduction", "mult");
        if (totemStaffAdd != 0.0f || totemStaffMult != 0.0f) {
            flag = 1;
        }
        if (staffUse >= 0 && flag != 1) {
            if (getObjectId().equals("admin")) {
                String staffFormat = StringProvider.getString(R.string.staffUseComplexTextValue);
                String staffCaption = StringProvider.getString(R.string.staffUseComplexTextCaption);
                int adminStaff = ServiceLocator.getCounter().getAdminStaff();
                float staffAdd = ServiceLocator.getServerStore().lookupIndex("global_staff", "add") / 100.0f;
                float staffMult = ServiceLocator.getServerStore().lookupIndex("global_staff", "mult") / 100.0f;
                if (staffAdd != 0.0f || staffMult != 0.0f) {
                    flag = 1;
                }
                layout.addView(createValueCellFlagged(staffCaption, "+" + String.format(staffFormat, Integer.valueOf(adminStaff)), "staff.png", row, false, flag));
                row++;
                flag = 0;
            }
        } else {
            String staffFormat = StringProvider.getString(R.string.staffUseComplexTextValue);
            layout.addView(createValueCellFlagged(StringProvider.getString(R.string.staffUseComplexTextCaption),
                    String.format(staffFormat, Integer.valueOf(staffUse)), "staff.png", row, false, flag));
            row++;
            flag = 0;
        }

        // Each timed state stores its remaining time in timeLeft for the timeout check at the end.
        switch (state2) {
            case STATE_BUILDING: {
                layout.addView(createPlainTextView(StringProvider.getString(R.string.buildingBuildingText), "#0E760E", true));
                int remaining = (int) getRemainingTime();
                float constructMult = ServiceLocator.getServerStore()
                        .lookupIndex("global_decrease_construct_time_building_buff", "mult") / 100.0f;
                float constructMult2 = ServiceLocator.getServerStore()
                        .lookupIndex("global_decrease_construct_time_building_buff", "mult") / 100.0f;
                timeLeft = remaining;
                String timeFormat = StringProvider.getString(R.string.buildingBuildingComplexTextValue);
                layout.addView(createValueCellFlagged(StringProvider.getString(R.string.buildingBuildingComplexTextCaption),
                        String.format(timeFormat, TimeFormatter.format(remaining)),
                        "constract_time.png", row, false, constructMult2 != 0.0f || constructMult != 0.0f ? 0 : flag));
                row++;
                break;
            }
            // Broken buildings show the repair time with the fast-repair multiplier and flat
            // amount applied on top of getRepairTime: 1000 with a mult of 30 and an add of 0 shows
            // 700.
            case STATE_BROKEN: {
                timeLeft = null;
                layout.addView(createPlainTextView(StringProvider.getString(R.string.buildingNeedRepairText), "#ec3a36", true));
                String repairFormat = StringProvider.getString(R.string.repairComplexTextValue);
                String repairCaption = StringProvider.getString(R.string.repairComplexTextCaption);
                int repairTime = getRepairTime();
                int fastRepairAdd = ServiceLocator.getServerStore().lookupIndex("global_fast_repair_time_buff", "add");
                float fastRepairMult = ServiceLocator.getServerStore().lookupIndex("global_fast_repair_time_buff", "mult")
                        / 100.0f;
                int repairLevel = ServiceLocator.getServerStore().readLevel("global_repair_time");
                int shownTime = (int) (repairTime * (1.0f - fastRepairMult)) - fastRepairAdd;
                int repairFlag = fastRepairAdd != 0 || fastRepairMult != 0.0f || repairLevel != 0 || enchantKeys.contains("enchantRepairTime") ? 1 : flag;
                layout.addView(createValueCellFlagged(repairCaption, String.format(repairFormat, TimeFormatter.format(shownTime)), "constract_time.png", row, false, repairFlag));
                row++;
                break;
            }
            case STATE_WORKING: {
                // Each non-empty bonus name shows its localized text, filled with the absolute
                // value from the bonuses table; a name missing from that table fails when the
                // value is unboxed.
                ArrayList<Object> bonuses = getBonuses();
                if (bonuses != null) {
                    for (String bonus : (ArrayList<String>) (ArrayList) bonuses) {
                        if (bonus.length() > 0) {
                            layout.addView(createPlainTextView(String.format(StringProvider.getStringByKey("bonus_" + bonus + "_text"),
                                    Integer.valueOf(Math.abs(((Integer) ((HashMap) ((HashMap) ServiceLocator.getValueProvider()
                                    .getValue("bonuses")).get(bonus)).get("value")).intValue()))), "#733600", false));
                        }
                    }
                }
                // With active contracts, the first contract's value from checkResourceShow,
                // divided by 1000, is shown as a padded time row.
                if (ServiceLocator.getPurchaseManager().countActiveContracts(String.valueOf(getUniqueId())) > 0) {
                    ArrayList<Contract> contracts = ServiceLocator.getPurchaseManager()
                            .getContracts(String.valueOf(getUniqueId()));
                    layout.addView(createPlainTextView(StringProvider.getStringByKey("producing_in_progress_text"), "#0E760E", true));
                    String timeCaption = StringProvider.getStringByKey("time_left_text");
                    Contract contract = contracts.get(0);
                    if (!contract.equals("null")) {
                        View view = createValueCell(timeCaption,
                                String.valueOf(TimeFormatter.formatDuration((int) PurchaseManager.checkResourceShow(contract) / 1000,
                                true)), null, 0);
                        view.setPadding(0, 0, 0, (int) (10.0f * ScreenConstants.DENSITY));
                        layout.addView(view);
                    }
                }
                addStarterPackInfo(layout, row);
                break;
            }
            case STATE_UPGRADING: {
                layout.addView(createPlainTextView(StringProvider.getString(R.string.buildingUpgradingText), "#0E760E", true));
                int remaining = (int) getRemainingTime();
                timeLeft = remaining;
                String timeFormat = StringProvider.getString(R.string.buildingUpgradingComplexTextValue);
                layout.addView(createValueCell(StringProvider.getString(R.string.buildingUpgradingComplexTextCaption),
                        String.format(timeFormat, TimeFormatter.format(remaining)), "constract_time.png", row));
                row++;
                addStarterPackInfo(layout, row);
                break;
            }
            case STATE_DESTROYING: {
                layout.addView(createPlainTextView(StringProvider.getString(R.string.buildingDestroingText), "#ec3a36", true));
                int remaining = (int) getRemainingTime();
                timeLeft = remaining;
                String timeFormat = StringProvider.getString(R.string.buildingDestroingComplexTextValue);
                layout.addView(createValueCell(StringProvider.getString(R.string.buildingDestroingComplexTextCaption),
                        String.format(timeFormat, TimeFormatter.format(remaining)), "constract_time.png", row));
                row++;
                break;
            }
            case STATE_REPAIRING: {
                layout.addView(createPlainTextView(StringProvider.getString(R.string.buildingRepairingText), "#ec3a36", true));
                int remaining = (int) getRemainingTime();
                timeLeft = remaining;
                int repairFlag = enchantKeys.contains("enchantRepairTime") ? 1 : flag;
                String timeFormat = StringProvider.getString(R.string.buildingRepairingComplexTextValue);
                layout.addView(createValueCellFlagged(StringProvider.getString(R.string.buildingRepairingComplexTextCaption),
                        String.format(timeFormat, TimeFormatter.format(remaining)), "constract_time.png", row, false, repairFlag));
                row++;
                break;
            }
            default:
                break;
        }

        // additionalMainText holds a string key, not the text itself.
        if (properties.containsKey("additionalMainText")) {
            layout.addView(createSimpleTextCell(StringProvider.getStringByKey(String.valueOf(properties.get("additionalMainText")))));
            row++;
        }

        // onTimeout fires at most once per fill, only after all rows exist.
        if (timeLeft != null && timeLeft.intValue() <= 0 && listener != null) {
            listener.onTimeout();
        }
    }

    /**
     * For the admin, adds the active starter pack bonus and its remaining time: the buff end time
     * minus the current epoch seconds. Nothing is added for a zero bonus or an empty item list.
     */
    private void addStarterPackInfo(LinearLayout layout, int row) {
        if (getObjectId().equals("admin") && ServiceLocator.getUserProfile().getBuffState().hasBuff("starter_pack_buff")) {
            ArrayList<Object> buffItems = BuffCatalog.getBuffItems("starter_pack_buff");
            if (buffItems.size() > 0) {
                String buffName = (String) buffItems.get(0);
                int bonus = ServiceLocator.getServerStore().getBuffValue(buffName);
                long secondsLeft = ServiceLocator.getUserProfile().getBuffState().getBuffEndTime("starter_pack_buff")
                        - System.currentTimeMillis() / 1000L;
                if (bonus > 0) {
                    String bonusFormat = "+" + StringProvider.getString(R.string.experienceComplexTextPercentValue);
                    View view = createValueCellWithMode(StringProvider.getString(R.string.active_bonus_text) + ":",
                            String.format(bonusFormat, Integer.valueOf(bonus)), "#0E760E", "exp.png", row, true, 1);
                    view.setPadding(0, (int) (ScreenConstants.DENSITY * 4.0f), 0, (int) (ScreenConstants.DENSITY * 4.0f));
                    layout.addView(view);
                    int nextRow = row + 1;
                    String timeFormat = StringProvider.getString(R.string.buildingRepairingComplexTextValue);
                    layout.addView(createValueCell(StringProvider.getString(R.string.buildingRepairingComplexTextCaption),
                            String.format(timeFormat, TimeFormatter.formatDuration(CommonUtils.toInt(Long.valueOf(secondsLeft)), false)),
                            "constract_time.png", nextRow));
                }
            }
        }
    }

    public ArrayList<ShortPoint> getEntries() {
        return cells;
    }

    /**
     * After the base footprint, each entry cell, offset from the position, is also marked with 1.
     */
    @Override
    public void applyFootprint() {
        super.applyFootprint();
        ArrayList<ShortPoint> entries = getEntries();
        if (entries != null) {
            for (ShortPoint entry : entries) {
                int cellX = position.x + entry.x;
                short baseY = position.y;
                setCell(cellX, entry.y + baseY, 1);
            }
        }
    }

    /**
     * Marks the whole size-by-size square with value, then the entry cells with 1 whatever value
     * is; the old footprint is reset before the new list is allocated.
     */
    public void fillFootprint(int value) {
        footprintDirty = true;
        int size = getSize();
        resetFootprint();
        footprintCells = new ArrayList<>(size * size);
        for (int i = 0; i < size; i++) {
            for (int j = 0; j < size; j++) {
                setCell(position.x + i, position.y + j, value);
            }
        }
        ArrayList<ShortPoint> entries = getEntries();
        if (entries != null) {
            for (ShortPoint entry : entries) {
                int cellX = position.x + entry.x;
                short baseY = position.y;
                setCell(cellX, entry.y + baseY, 1);
            }
        }
    }

    /**
     * Persists identity, position, flip, payment count and enchant data along with the keys from
     * saveState. Mutable values and slots are written only when present, and load accepts their
     * absence.
     */
    public HashMap<String, Object> serialize() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("name", objectId);
        map.put("x", position.x);
        map.put("y", position.y);
        saveState(map);
        map.put("paytimes", payTimes);
        map.put("flipped", flipped);
        map.put("uniq", uniqueId);
        map.put("enchantLevel", enchantLevel);
        if (mutableValues.size() > 0) {
            map.put("mMutableValue", mutableValues);
        }
        if (enchantSlots != null) {
            map.put("slots", enchantSlots.getSlots());
        }
        return map;
    }

    /**
     * Writes the keys that loadState reads back; the destroy payment only when non-zero.
     */
    public void saveState(HashMap<String, Object> map) {
        map.put("state", state2);
        map.put("statestarttime", stateStartTime);
        map.put("upgradelevel", upgradeLevel);
        map.put("status", status);
        map.put("oldstate", oldState);
        map.put("uniq", uniqueId);
        if (destroyMoneyPaid != 0L) {
            map.put("mDestroyMoneyPayed", destroyMoneyPaid);
        }
    }

    public int getPayTimes() {
        return payTimes;
    }

    /**
     * Needs flipped, paytimes, x, y and the state keys; a missing one fails on a cast or on
     * unboxing, while uniq is optional. flip runs before setGridPosition, so entry cells are
     * already swapped when the position is set.
     */
    public void load(HashMap<String, Object> map) {
        Log.d("", "Building loaded [" + objectId + "]");
        if ((Boolean) map.get("flipped")) {
            flip();
        }
        Number uniq = (Number) map.get("uniq");
        if (uniq != null) {
            uniqueId = uniq.longValue();
        }
        // loadState must come before the recompute because it restores upgradeLevel.
        loadState(map);
        payTimes = (Integer) map.get("paytimes");
        updateMaxCash();
        updateCollectTime();
        setGridPosition(((Number) map.get("x")).intValue(), ((Number) map.get("y")).intValue());
        Number paid = (Number) map.get("mDestroyMoneyPayed");
        if (paid != null) {
            destroyMoneyPaid = paid.longValue();
        }
        enchantLevel = CommonUtils.toInt(map.get("enchantLevel"));
        if (map.containsKey("mMutableValue")) {
            mutableValues = (HashMap<String, Object>) map.get("mMutableValue");
        }
        // Saved slots arrive either as a list or as a String[]. An empty list or any other type
        // ends in setSlots(null), which resets to the default. An enchant level of 1 or more opens
        // the second slot if it is still null.
        Object slots = map.get("slots");
        if (needsEnchant() || slots != null) {
            String[] names;
            if (slots instanceof ArrayList) {
                ArrayList list = (ArrayList) slots;
                int size = list.size();
                if (size > 0) {
                    names = (String[]) list.toArray(new String[size]);
                } else {
                    names = null;
                }
            } else if (slots instanceof String[]) {
                names = (String[]) slots;
            } else {
                names = null;
            }
            enchantSlots = new EnchantSlots();
            enchantSlots.setSlots(names);
            if (enchantLevel >= 1) {
                enchantSlots.clearSlot(1);
            }
        }
    }

    /**
     * setState runs first for its status and appearance changes, still using the old upgradeLevel.
     * The saved start time then replaces the clock setState restarted, discarding the buff shifts
     * it applied.
     */
    public void loadState(HashMap<String, Object> map) {
        setState(((Integer) map.get("state")).intValue());
        if (map.containsKey("oldstate")) {
            try {
                oldState = (Integer) map.get("oldstate");
            } catch (Exception e) {
            }
        }
        setStatus(((Integer) map.get("status")).intValue());
        stateStartTime = ((Number) map.get("statestarttime")).doubleValue();
        upgradeLevel = (Integer) map.get("upgradelevel");
    }

    @Override
    public boolean canMove() {
        return !isFlippable();
    }

    public boolean isBuilding() {
        return properties.containsKey("building");
    }

    public void clickTotem() {

    }

    /**
     * Any money2 price makes a building premium.
     */
    public boolean isPremium() {
        return getMoney2() > 0;
    }

    public boolean isPremiumBuilding() {
        return isBuilding() && isPremium();
    }

    public boolean isRegularBuilding() {
        return isBuilding() && !isPremium();
    }

    public boolean isPlant() {
        return properties.containsKey("plant");
    }

    public ArrayList<String> getGroups() {
        return (ArrayList<String>) properties.get("group");
    }

    public boolean isMonument() {
        return properties.containsKey("monument");
    }

    public boolean hasEnergyUse() {
        return getEnergyUse() > 0;
    }

    public boolean isAdmin() {
        return getObjectId().equals("admin");
    }

    public boolean isPresent() {
        return properties.containsKey("present");
    }

    /**
     * Passes zeros for the grid's fourth and fifth reward values.
     */
    public void showReward(int value1, int value2, int value3, String text) {
        grid.displayReward(this, value1, value2, 0, 0, value3, text);
    }

    public void showRewardAt(int value1, int value2, int value3, int value4, int value5, String text) {
        showRewardIndexed(value1, value2, value3, value4, value5, text, 0);
    }

    public void showRewardIndexed(int value1, int value2, int value3, int value4, int value5, String text, int index) {
        grid.displayRewardIndexed(this, value1, value2, value3, value4, value5, text, index);
    }

    public org.cocos2d.m.d getStatusPosition() {
        return statusSprite.getPosition();
    }

    /**
     * region must be present; a missing key fails when the value is unboxed.
     */
    @Override
    public int getFootprint() {
        return (Integer) properties.get("region");
    }

    /**
     * Computes ceil((collect time / 60 + 20)^0.45 - 3.65) with a minimum of 1: 3600 gives 80^0.45
     * ≈ 7.18, minus 3.65 is 3.53, so 4.
     */
    public int getCollectSkipPrice() {
        int price = (int) Math.ceil(Math.pow(getCollectTime() / 60.0f + 20.0f, 0.45f) - 3.65f);
        return price >= 1 ? price : 1;
    }

    public ArrayList<Object> getBonuses() {
        return properties.get("bonuses") != null ? (ArrayList<Object>) properties.get("bonuses") : null;
    }

    /**
     * Swaps the coordinates of each entry cell in place, so flipping twice restores them.
     */
    @Override
    public void flip() {
        super.flip();
        if (cells != null) {
            for (ShortPoint cell : cells) {
                short tmp = cell.x;
                cell.x = cell.y;
                cell.y = tmp;
            }
        }
    }

    /**
     * The marker is removed before the node detaches, so it does not stay in the status layer.
     */
    @Override
    public void detach() {
        statusSprite.removeFromParentAndCleanup(true);
        super.detach();
    }

    /**
     * The marker follows every move; the null check covers any positioning before the constructor
     * assigns statusSprite.
     */
    @Override
    protected void setNodePosition(org.cocos2d.m.d point) {
        super.setNodePosition(point);
        if (statusSprite != null) {
            statusSprite.setPosition(point.a + statusOffset.a, point.b + statusOffset.b);
        }
    }

    /**
     * Showing restores the visibility set by the status; hiding always hides the marker.
     */
    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            statusSprite.setVisible(statusVisible);
        } else {
            statusSprite.setVisible(visible);
        }
        super.setVisible(visible);
    }

    public void resetStateStartTime() {
        stateStartTime = GameTimer.getCurrentTime();
    }

    public boolean hasBonusesInfo() {
        HashMap<String, Object> info = ServiceLocator.getKeyValueStore().getInfo(objectId);
        if(info == null)
            return false;

        return info.containsKey("bonuses");
    }

    /**
     * Only working buildings without energy use, catalogue bonuses or the nowarehouse flag can be
     * stored.
     */
    public boolean canMoveToWarehouse() {
        return state2 == STATE_WORKING && !hasEnergyUse() && !hasBonusesInfo() && !hasNoWarehouse();
    }

    protected boolean hasNoWarehouse() {
        return properties.containsKey("nowarehouse");
    }
    /**
     * Every building here may break; rollBreakChance checks this before breaking.
     */
    public boolean canBreak() {
        return true;
    }

    public HashMap<String, Object> getDrop() {
        HashMap<String, Object> drop = null;
        drop = (HashMap<String, Object>) properties.get("drop");
        return drop;
    }

    public int getClickSoundRes() {
        return R.raw.click_to_collect_profit;
    }

    public String getBlueprint() {
        return (String) properties.get("blueprint");
    }

    public boolean hasBlueprint() {
        return getBlueprint() != null;
    }

    public String getPayBonus() {
        return (String)properties.get("pay_bonus");
    }

    public String getRepairBonus() {
        return (String)properties.get("repair_bonus");
    }
    public String getUpgradeBonus() {
        return (String)properties.get("upgrade_bonus");
    }

    public String getUpgradeFinishedBonus() {
        return (String)properties.get("upgrade_finished_bonus");
    }

    public String getCleanBonus() { return (String)properties.get("clean_bonus"); }

    public String getDestroyBonus() {
        return (String)properties.get("destroy_bonus");
    }

    public String getConstructBonus() {
        return (String)properties.get("construct_bonus");
    }

    /**
     * Meant to be called before consumption changes; restoreEnergyState afterwards applies only
     * the difference.
     */
    public void saveEnergyState() {
        if (getEnergy() > 0)
            savedEnergy = getElectricityUse();
        if (getStaff() < 0)
            savedStaff = getStaffUse();
    }

    /**
     * Applies the change in electricity use to the counter's maximum and the change in staff to
     * its count, skipping any update that would go below zero, then clears the saved values.
     * Electricity rising from 10 to 14 lowers a maximum of 50 to 46; staff going from -8 to -10
     * raises the count by 2.
     */
    public void restoreEnergyState() {
        if (getEnergy() > 0) {
            int use = getElectricityUse() - savedEnergy;
            Counter cnt = ServiceLocator.getCounter();
            int value = cnt.getMaxCount() - use < 0 ? cnt.getMaxCount() : cnt.getMaxCount() - use;
            cnt.setMaxCount(value);
            savedEnergy = 0;
        }

        if (getStaff() < 0) {
            int use = getStaffUse() - savedStaff;
            Counter cnt = ServiceLocator.getCounter();
            int value = cnt.getCount() - use < 0 ? cnt.getCount() : cnt.getCount() - use;
            cnt.setCount(value);
            savedStaff = 0;
        }
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public int getMaxCount() {
        Integer maxCount = (Integer) properties.get("maxcount");
        if(maxCount == null)
            return 0;

        return maxCount.intValue();
    }

    public long getDestroyMoneyPaid() {
        return destroyMoneyPaid;
    }

    public void setDestroyMoneyPaid(long destroyMoneyPaid) {
        this.destroyMoneyPaid = destroyMoneyPaid;
    }

    public boolean isRepairingStatus() {
        return getStatus() == STATUS_NEED_CLEAN;
    }

    /**
     * During the tutorial, true for the pier at step 1 and for the hotdog at steps 4, 6 and 7.
     */
    public boolean isPierOrHotdog() {
        TutorialManager tutorialManager = TutorialManager.getInstance();

        if(tutorialManager.isOver())
            return false;

        if((tutorialManager.getCurrentStepId() == 1 && getObjectId().equals("pier")) ||
                (getObjectId().equals("hotdog") && (tutorialManager.getCurrentStepId() == 4 ||
                                                    tutorialManager.getCurrentStepId() == 6 ||
                                                    tutorialManager.getCurrentStepId() == 7)))
            return true;

        return false;
    }

    public String getIcon() {
        return (String) properties.get("icon");
    }

    public boolean hasUpgradeResources() {
        return properties.containsKey("upgrade_resources");
    }

    public ArrayList<Object> getUpgradeResources() {
        return (ArrayList<Object>) properties.get("upgrade_resources");
    }

    public boolean isFirstPartOnly() {
        boolean result = false;

        if(properties.containsKey("isFirstPartOnly"))
            result = (boolean) properties.get("isFirstPartOnly");

        return result;
    }

    /**
     * Only occupied slots are listed; empty and null slots are skipped.
     */
    public ArrayList<String> getEnchantNames() {
        ArrayList<String> names = new ArrayList<>();
        if (enchantSlots != null) {
            for (int i = 0; i < enchantSlots.getSlotCount(); i++) {
                if (enchantSlots.isSlotOccupied(i)) {
                    names.add(enchantSlots.getSlot(i));
                }
            }
        }
        return names;
    }

    public boolean isEnchantDisabled() {
        return properties.containsKey("enchantDisable") ? CommonUtils.toBoolean(properties.get("enchantDisable"))
                : false;
    }

    /**
     * Enchant slots exist only for non-piastre buildings that earn profit or use energy, unless
     * enchantDisable is set.
     */
    public boolean needsEnchant() {
        return (getProfit() > 0 || hasEnergyUse()) && !isEnchantDisabled() && !isPaidWithPiastres();
    }

    public boolean hasEmptyEnchantSlot() {
        return enchantSlots != null && enchantSlots.hasEmptySlot();
    }

    /**
     * Enchant names per slot: "empty" marks a free slot, any other string an installed enchant,
     * and null a slot that addEnchant and setEnchant cannot use until clearSlot turns it into
     * "empty".
     */
    public class EnchantSlots {
        private String[] slotNames = null;
        /**
         * Layout ids per slot position: the first two share one and the next three another.
         * getSlotId falls back to the first for any other index.
         */
        private int[] slotIds = {
                 R.id.enchantCellLayout,
                 R.id.enchantCellLayout,
                 R.id.enchantCellLayout2,
                 R.id.enchantCellLayout2,
                 R.id.enchantCellLayout2
        };

        public EnchantSlots() {
        }

        public String[] getSlots() {
            return this.slotNames;
        }

        public String getSlot(int i) {
            return this.slotNames[i];
        }
        
        public int getSlotId(int i) {
            if (i >= 0 && i < slotIds.length)
                return slotIds[i];
            else
                return slotIds[0];
        }

        /**
         * Fills only the first free slot and returns false when none is free.
         */
        public boolean addEnchant(String enchant) {
            boolean added = false;
            for (int i = 0; i < this.slotNames.length; i++) {
                if (isSlotEmpty(i)) {
                    setEnchant(i, enchant);
                    added = true;
                    break;
                }
            }
            return added;
        }

        /**
         * Refuses occupied or null slots; installing enchant_profit_1 on the burger also bumps its
         * counter.
         */
        public boolean setEnchant(int index, String name) {
            boolean result = false;
            if (isSlotEmpty(index)) {
                this.slotNames[index] = name;
                if (getObjectId().equals("burger") && name.equals("enchant_profit_1"))
                    CounterManager.getInstance().add(1, "count_burger_with_enchant_profit_1");
                result = true;
            }

            return result;
        }

        /**
         * The removed name and its owner are passed to the state store before the slot becomes
         * free.
         */
        public boolean removeEnchant(int index, Building owner) {
            boolean result = false;
            if (isSlotOccupied(index)) {
                ServiceLocator.getStateStore().setState(slotNames[index], owner);
                slotNames[index] = "empty";
                result = true;
            }

            return result;
        }

        /**
         * A null or empty array resets to the two-slot default; any other array is kept by
         * reference.
         */
        public void setSlots(String[] slotNames) {
            if (null == slotNames || slotNames.length == 0) {
                resetSlots();
            } else {
                this.slotNames = slotNames;
            }
        }

        /**
         * Puts the first value into the first slot that is not occupied (null or empty) and
         * removes it from the caller's list. Any values left grow the array by their count,
         * without clearing the new entries.
         */
        public void fillSlots(ArrayList<String> value) {
            if (null == value || value.size() <= 0)
                return;

            for (int i = 0; i < slotNames.length; i++) {
                if (value.size() > 0 && !isSlotOccupied(i)) {
                    slotNames[i] = value.get(0);
                    value.remove(0);
                    break;
                }
            }
            if (value.size() > 0)
                resizeSlots(value.size(), false, false);

            return;
        }

        /**
         * Only null slots change; an installed enchant is never cleared here.
         */
        public void clearSlot(int i) {
            if (isSlotNull(i)) {
                slotNames[i] = "empty";
            }
        }

        public boolean isValidIndex(int i) {
            return slotNames != null && i >= 0 && i < slotNames.length;
        }

        public boolean isSlotNull(int i) {
            return isValidIndex(i) && slotNames[i] == null;
        }

        public boolean isSlotEmpty(int i) {
            return isValidIndex(i) && slotNames[i] != null && slotNames[i].equals("empty");
        }

        public boolean isSlotOccupied(int i) {
            return isValidIndex(i) && slotNames[i] != null && !slotNames[i].equals("empty");
        }

        /**
         * Ignores a zero delta and any result below two slots.
         */
        public void resizeSlots(int delta, boolean isCleanup, boolean dirty) {
            if (delta != 0) {
                final int desiredCapacity = slotNames.length + delta;
                if (desiredCapacity >= 2) {
                    resizeSlotsTo(desiredCapacity, isCleanup, dirty);
                }
            }
        }

        /**
         * Refuses sizes below two, the current size, or shrinking unless isCleanup is set.
         * Otherwise it copies the prefix and, when dirty, clears the newly added indexes to
         * "empty".
         */
        public void resizeSlotsTo(int newCapacity, boolean isCleanup, boolean dirty) {
            int MIN_CAPACITY = 2;
            if (newCapacity < MIN_CAPACITY) {
                String message = String.format("Can't resize slots array. Capacity must be greater than %d.", MIN_CAPACITY);
                Log.w("Building.Slots", message);
            } else if (newCapacity == slotNames.length) {
                Log.w("Building.Slots", "New capacity is equal to current capacity. Do nothing.");
            } else if (newCapacity < slotNames.length && !isCleanup) {
                Log.w("Building.Slots", "Can't resize slots array. You must free occupied slots first.");
            } else {
                int oldSlotsCount = getSlotCount();

                slotNames = CollectionUtils.copyPrefix(slotNames, newCapacity);

                if (newCapacity > oldSlotsCount && dirty) {
                    for (int i = oldSlotsCount; i < newCapacity; i++)
                        clearSlot(i);
                }
            }
        }

        /**
         * Default layout: two slots, the first free and the second null.
         */
        public void resetSlots() {
            slotNames = new String[2];
            clearSlot(0);
        }

        public boolean hasEmptySlot() {
            boolean result = false;
            for (int i = 0; i < slotNames.length; i++) {
                if (isSlotEmpty(i)) {
                    result = true;
                    break;
                }
            }

            return result;
        }

        public int getSlotCount() {
            return slotNames.length;
        }

        /**
         * Returns the state store's dimension at a valid slot index, or 0 when the index or the
         * dimension is missing.
         */
        public int getSlotValue(int index) {
            if (isValidIndex(index)) {
                final int dimensions[] = ServiceLocator.getStateStore().getDimensions();
                if (dimensions != null && dimensions.length > index) {
                    return dimensions[index];
                }
            }

            return 0;
        }
    }
    private EnchantSlots enchantSlots;
    public EnchantSlots getEnchantSlots() { return enchantSlots; }

    public int getEnchantLevel() {
        return enchantLevel;
    }

    /**
     * Refuses when the building has no slots, when decline_enchant is set, or when the name
     * appears in impossible_enchant.
     */
    @Override
    public boolean canEnchant(String enchantName) {
        if (enchantSlots == null) {
            return false;
        }

        if (properties.containsKey("decline_enchant")) {
            return false;
        }

        if (properties.containsKey("impossible_enchant")) {
            ArrayList<String> ench = (ArrayList<String>) properties.get("impossible_enchant");
            for (String name : ench) {
                if (name.equals(enchantName))
                    return false;
            }
        }

        return true;
    }

    public boolean hasAchiForSpecialLvl() {
        return properties.containsKey("achiForUpgradeToSpecialLvl");
    }

    public int getAchiForSpecialLvl() {
        return CommonUtils.toInt(properties.get("achiForUpgradeToSpecialLvl"));
    }

    /**
     * factor must hold a string when present, or the cast fails.
     */
    public boolean isContractBuilding() {
        return properties.containsKey("factory") && ((String) properties.get("factory")).equals("contractBuildingsFactory");
    }

    public boolean isTotem() {
        return properties.containsKey("totem");
    }

    /**
     * Available when a miniGame block exists and its optional restriction condition group is met.
     */
    public boolean isMiniGameAvailable() {
        boolean result = false;
        
        if (!properties.containsKey("miniGame"))
            result = false;
        else {
            final HashMap<String, Object> miniGameProperties = (HashMap<String, Object>) properties.get("miniGame");
            if (miniGameProperties.containsKey("restriction")) {
                final String restrictionKey = (String) miniGameProperties.get("restriction");
                final ConditionGroup conditionGroup = ConditionGroup.loadByKey(restrictionKey);
                result = conditionGroup.isMet();
            } else {
                result = true;
            }
        }

        return result;
    }

    public String getMiniGameName() {
        String result = null;
        if (properties.containsKey("miniGame")) {
            HashMap<String, Object> miniGameProperties = (HashMap<String, Object>) properties.get("miniGame");
            result = (String) miniGameProperties.get("name");
        }

        return result;
    }

    public String getMiniGameType() {
        String result = null;
        if (properties.containsKey("miniGame")) {
            HashMap<String, Object> miniGameProperties = (HashMap<String, Object>) properties.get("miniGame");
            result = (String) miniGameProperties.get("type");
        }

        return result;
    }

    /**
     * Same rule as the mini game: a maze block plus its optional restriction condition group.
     */
    public boolean isMazeAvailable() {
        boolean result = false;

        if (!properties.containsKey("maze"))
            result = false;
        else {
            final HashMap<String, Object> mazeProperties = (HashMap<String, Object>) properties.get("maze");
            if (mazeProperties.containsKey("restriction")) {
                final String restrictionKey = (String) mazeProperties.get("restriction");
                final ConditionGroup conditionGroup = ConditionGroup.loadByKey(restrictionKey);
                result = conditionGroup.isMet();
            } else {
                result = true;
            }
        }

        return result;
    }

    public String getMazeMinigame() {
        String result = null;
        if (properties.containsKey("maze")) {
            HashMap<String, Object> miniGameProperties = (HashMap<String, Object>) properties.get("maze");
            result = (String) miniGameProperties.get("minigame");
        }

        return result;
    }

    /**
     * The map is recreated when null, which covers a load that stored null under mMutableValue.
     */
    public void setMutableValue(String key, String value) {
        if (mutableValues != null)
            mutableValues.put(key, value);
        else {
            mutableValues = new HashMap<String, Object>();
            mutableValues.put(key, value);
        }
    }

    /**
     * Missing keys read as an empty string.
     */
    public String getMutableValue(String key) {
        return (mutableValues != null && mutableValues.containsKey(key)) ? (String) mutableValues.get(key) : "";
    }

    public void removeMutableValue(String key) {
        if (mutableValues != null)
            mutableValues.remove(key);
    }

    /**
     * Presents can always be stored; other buildings need canStoreFromModeRelocate.
     */
    public boolean canStoreFromRelocate() {
    	return isPresent() || CommonUtils.toBoolean(properties.get("canStoreFromModeRelocate"));
    }
}
