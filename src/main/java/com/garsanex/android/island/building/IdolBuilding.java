/*
 * Runs a fixed idol that gathers energy and takes money donations. Energy comes in through
 * addEnergyOne or shiftStartTime, and it picks the displayed symbol from the "stateSymbols"
 * settings list in steps of "energyPerState". mirrorSprites opens the donation dialog, and the
 * chosen amount reaches donate through a Runnable passed to org.cocos2d.h.c.h().f().a. donate
 * charges the profile, updates achievement counters and rolls "bonus_idol" into presents, which
 * drop at once or after a timed animation. useCount, energy, the unlock flag and the donation
 * timestamp are saved and restored under the keys used in toSaveMap.
 */
package com.garsanex.android.island.building;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventLogger;
import com.garsanex.android.common.GameTimer;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.bonus2.BonusTable;
import com.garsanex.android.island.bonus2.RewardItem;
import com.garsanex.android.island.bridge.IdolQuest;
import com.garsanex.android.island.building2.IslandMap;
import com.garsanex.android.island.dialogs.IdolDonationDialog;
import com.garsanex.android.island.dialogs.WindowUtils;
import com.garsanex.android.island.quest.QuestListener;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.services.UserProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class IdolBuilding extends BaseBadge implements ValueProvider {

    /**
     * Counts donations made; 0 means the idol was never used, and that keeps its badge shown.
     */
    private int useCount;
    private int energy;
    private boolean unlocked;
    /**
     * Game time at which the daily donation counter last restarted, checked against
     * GameTimer.getCurrentTime.
     */
    private double donateTimestamp;
    /**
     * True while the donation animation runs; mirrorSprites returns early then, so a second
     * donation cannot start mid-animation.
     */
    private boolean animating;
    /**
     * A new executor is created for each animation and is shut down by its own delayed task or by
     * detach.
     */
    private ScheduledThreadPoolExecutor idolExecutor;
    /**
     * Holds the rewards rolled by the last donation until dropPresents hands them out and sets the
     * field back to null.
     */
    private ArrayList<RewardItem> presents;

    public IdolBuilding(IslandMap map, String name) {
        super(map, name);
        badgeOffset = org.cocos2d.m.d.c(15.0F, 15.0F);
    }

    @Override
    public HashMap<String, Object> toSaveMap() {
        HashMap<String, Object> val = super.toSaveMap();
        val.put("mUseCount", useCount);
        val.put("mEnergyCount", energy);
        val.put("mIsUnlocked", unlocked);
        val.put("mDonateCounterTimestamp", donateTimestamp);
        return val;
    }

    @Override
    public void loadSaveData(HashMap<String, Object> data) {
        // Every key except the donation timestamp is optional, and an absent key leaves its field
        // unchanged; getExchangeRate then sets the symbol from the restored energy.
        super.loadSaveData(data);
        if (data.containsKey("mUseCount"))
            useCount = (Integer) data.get("mUseCount");
        if (data.containsKey("mEnergyCount"))
            energy = (Integer) data.get("mEnergyCount");
        if (data.containsKey("mIsUnlocked"))
            unlocked = (Boolean) data.get("mIsUnlocked");
        donateTimestamp = CommonUtils.toDouble(data.get("mDonateCounterTimestamp"));
        getExchangeRate();
        // An unlocked, activated idol that was never used gets its badge back through runOnUi;
        // this is skipped while the controller is dirty.
        if (unlocked && activated && useCount == 0 && !ServiceLocator.getGameController().isDirty()) {
            ServiceLocator.getGameController().runOnUi(new Runnable() {
                @Override
                public void run() {
                    ensureBadge();
                }
            });
        }
    }

    /**
     * These overrides mark the idol as a fixed object that cannot be placed, moved, upgraded or
     * sold, and that is not working and needs no warehouse.
     */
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
    public boolean isSellable() {
        return false;
    }

    @Override
    public boolean isWorking() {
        return false;
    }

    @Override
    public boolean needsWarehouse() {
        return false;
    }

    public void addEnergyOne() {
        // The symbol is refreshed only when energy lands on a multiple of energyPerState, for
        // example going from 9 to 10 with energyPerState 10; other single steps cannot change the
        // index.
        if (++energy % getOrigPrice() == 0)
            getExchangeRate();
    }

    /**
     * The amount is added straight to energy and the symbol is always refreshed, because one jump
     * may cross several steps.
     */
    public void shiftStartTime(int time) {
        energy += time;
        getExchangeRate();
    }

    @Override
    public void onReset() {
        // An idol that is not yet activated only plays the locked sound; the base reset runs only
        // for unlocked idols.
        if (!activated)
            SoundManager.playEffect(R.raw.idol_locked);
        if (unlocked)
            super.onReset();
    }

    @Override
    public boolean canMove() {
        return false;
    }

    private void donate(long realPrice) {

        UserProfile userProfile = ServiceLocator.getUserProfile();

        // When isExpired(-realPrice) is false, the not-enough-money dialog is shown and the method
        // returns before any roll, counter change or use count.
        if (userProfile.isExpired(-realPrice)) {
            userProfile.setLastSeen(-realPrice);
            EventLogger.getInstance().logEvent("event_idol_donate_money", "money1", realPrice);
            AchievementManager.getInstance().setCounter(realPrice, "idol_applied_money1");
            AchievementManager.getInstance().increaseCounter(realPrice, "idol_summ_applied_money1");

            long donateCount = AchievementManager.getInstance().getCounter("idol_donate_count");
            double now = GameTimer.getCurrentTime();

            // the donation counter restarts once a day has passed
            if (now - donateTimestamp > 86400) {
                // With donateTimestamp 1000 and now 90000, the gap of 89000 exceeds 86400, so the
                // count restarts at 1; a gap of 500 would add one instead.
                donateCount = 1;
                donateTimestamp = GameTimer.getCurrentTime();
            } else
                donateCount++;

            AchievementManager.getInstance().setCounter(donateCount, "idol_donate_count");
        } else {
            WindowUtils.showNotEnoughMoneyDialog(0);
            return;
        }

        // Presents are rolled only after the payment branch succeeds, so a refused donation leaves
        // no pending rewards.
        BonusTable roll = BonusTable.loadByName("bonus_idol");

        presents = ServiceLocator.getServerStore().rollBonus(roll);

        // Only the first donation removes the badge and calls pauseAll, both inside a Runnable
        // passed to org.cocos2d.h.c.h().f().a.
        if (++useCount == 1) {
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    removeBadge();
                    ServiceLocator.getGameController().pauseAll();
                }
            };

            org.cocos2d.h.c.h().f().a(run);
        }

        AchievementManager.getInstance().increaseCounter(1, "idol_use_count_reload");
        AchievementManager.getInstance().setCounter(useCount, "idol_use_count");

        // When the resource loader reports loaded, the presents wait for the end of the animation;
        // otherwise no animation is played and they drop immediately.
        if (ServiceLocator.getResourceLoader().isLoaded()) {
            getUpgradeFactor();
        } else {
            dropPresents();
        }

        SoundManager.playEffect(R.raw.idol_active);
    }

    @SuppressWarnings("unchecked")
    private HashMap<String, Object> getBaseCost() {
        return (HashMap<String, Object>) ServiceLocator.getSettingsReader().readSetting("idol");
    }

    private int getOrigPrice() {
        return (Integer) getBaseCost().get("energyPerState");
    }

    @SuppressWarnings("unchecked")
    private ArrayList<String> getLuxuryExchangeRate() {
        return (ArrayList<String>) getBaseCost().get("stateSymbols");
    }

    private void getExchangeRate() {
        ArrayList<String> states = getLuxuryExchangeRate();
        // The index is energy / energyPerState, capped at the last symbol. With energyPerState 10
        // and four symbols, energy 25 gives index 2 and energy 100 gives index 3.
        setSymbol(states.get(Math.min(energy / getOrigPrice(), states.size() - 1)));
    }

    private void getUpgradeFactor() {
        setSymbol("idol_animated");
        animating = true;
        // A single-thread executor is made for this one delayed task; the task shuts it down and
        // clears the field.
        idolExecutor = new ScheduledThreadPoolExecutor(1);

        Runnable enableAction = new Runnable() {
            @Override
            public void run() {
                // The delayed work is passed on to org.cocos2d.h.c.h().f().a rather than run on
                // the executor thread, so the presents, symbol and flag all change there.
                Runnable run = new Runnable() {
                    @Override
                    public void run() {

                        dropPresents();

                        getExchangeRate();
                        animating = false;
                        if (idolExecutor != null)
                            idolExecutor.shutdown();
                        idolExecutor = null;
                    }
                };

                org.cocos2d.h.c.h().f().a(run);
            }
        };

        // 2600 ms after the animated symbol is set, the presents drop and the energy-based symbol
        // returns.
        idolExecutor.schedule(enableAction, 2600, TimeUnit.MILLISECONDS);
    }

    @Override
    public void detach() {
        if (idolExecutor != null)
            try {
                // Stops the executor at once; a delayed task that has not started yet does not
                // run.
                idolExecutor.shutdownNow();
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    @Override
    protected QuestListener createAction() {
        return new IdolQuest(this);
    }

    @Override
    public void mirrorSprites() {
        // Taps are ignored while the donation animation runs.
        if (animating)
            return;
        // An idol that was never used has its badge rebuilt through runOnUi before the dialog
        // opens.
        if (useCount == 0)
            ServiceLocator.getGameController().runOnUi(new Runnable() {
                public void run() {
                    removeBadge();
                    ensureBadge();
                }
            });

        IdolDonationDialog.show(new IdolDonationDialog.DonationCallback() {
            @Override
            public void onValueSelected(final long realPrice) {
                Runnable donateRunnable = new Runnable() {
                    @Override
                    public void run() {
                        donate(realPrice);
                    }
                };

                org.cocos2d.h.c.h().f().a(donateRunnable);
            }
        });
    }

    public void setUnlocked(boolean unlocked) {
        this.unlocked = true;
    }

    @Override
    public int getCount() {
        // Exposes energy as the ValueProvider count.
        return energy;
    }

    public void markBuilt() {
        // Only sets activation; the badge appears animated through runOnUi.
        activated = true;
        ServiceLocator.getGameController().runOnUi(new Runnable() {
            @Override
            public void run() {
                showBadgeAnimated();
            }
        });
    }

    public boolean isUnlockedAndBuilt() {
        return activated;
    }

    protected void dropPresents() {
        if (presents == null)
            return;

        // The drop point is the node position offset by half of its content size.
        org.cocos2d.m.d pos = node.getPosition();
        org.cocos2d.m.f size = node.getContentSize();
        org.cocos2d.m.d centerPoint = org.cocos2d.m.d.c(pos.a + size.a / 2.0F, pos.b + size.b / 2.0F);

        badgeTracker.dropItems(presents, centerPoint);
        // The field is cleared so that a later call, from the animation or a direct drop, does
        // nothing.
        presents = null;
    }

    public int getUseCount() {
        return useCount;
    }

}
