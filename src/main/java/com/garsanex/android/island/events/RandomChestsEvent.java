/*
 * Runs a random chests event in which a dialog offers chests and openChest picks one bonus from
 * the options' bonuses list, rolls it, charges the price, records progress in options and shows
 * the prize. The bonus is chosen in priority order: a free chest not yet given, then a scripted
 * sequence under mn indexed by currentStep, then a weighted random pick. options is shared with
 * the dialogs and with the NotifyRandomChestPackBought listeners, and it is changed in place. The
 * id of the event built last is kept statically for logging.
 */
package com.garsanex.android.island.events;

import android.util.Log;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventLogger;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.bonus2.BonusTable;
import com.garsanex.android.island.bonus2.RewardItem;
import com.garsanex.android.island.building.AdminStaffBadge;
import com.garsanex.android.island.building.RuinsAdminBadge;
import com.garsanex.android.island.dialogs.RandomChestsDialog;
import com.garsanex.android.island.dialogs.RandomChestsPrizeDialog;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

public class RandomChestsEvent extends BaseEvent implements EventHandler {

    /**
     * Static so that the static openChest can log it; each new instance overwrites it with its own
     * id.
     */
    private static int eventId2;

    public RandomChestsEvent(int eventId, HashMap<String, Object> info) {
        super(eventId, info);
        eventId2 = eventId;
        // Numbers the chests 0, 1, 2 and so on in list order under order. If info has no chests
        // list, the loop throws NullPointerException.
        ArrayList<HashMap<String,Object>> chests = (ArrayList<HashMap<String,Object>>)info.get("chests");
        Integer chestOrder = 0;
        for (HashMap<String,Object> chest : chests) {
            chest.put("order", chestOrder++);
        }
    }

    @Override
    public String getName2() {
        return "randomChests";
    }

    @Override
    public void setStatus(int status) {
    }

    @Override
    public String getImagePath() {
        return "events/event_randomchests.png";
    }

    @Override
    public void refresh() {
        // Remaining seconds, computed the same way as end time minus now in seconds: 1000 minus
        // 940 gives 60.
        int eventRemains = (int) (eventManager.findEvent(eventId).getTimeEnd() - System.currentTimeMillis()/1000);

        RandomChestsDialog.show(eventRemains, options);
    }

    public static void openChest(long price, HashMap<String, Object> options) {

        // Works on a shallow copy of bonuses, so removing the free entry below leaves the options'
        // list intact, while the entry maps themselves stay shared.
        ArrayList<HashMap<String,Object>> bonuses = (ArrayList<HashMap<String,Object>>)((ArrayList<HashMap<String,Object>>)options.get("bonuses")).clone();

        HashMap<String,Object> bonusToApply = null;
        String bonusName = "custom bonus";

        boolean freeChestGiven = options.containsKey("free_chest_given");
        int freeChestToGetId = -1;
        if (options.containsKey("free_chest")) {
            freeChestToGetId = CommonUtils.toInt(options.get("free_chest"));
        }

        // Once the free chest has been given, its entry is removed (the last one whose id matches)
        // so that the later picks skip it; if no id matches, toDel stays null and no entry is
        // removed.
        if (freeChestGiven) {
            HashMap<String,Object> toDel = null;
            if (freeChestToGetId >= 0) {
                for (HashMap<String,Object> bonusEntry : bonuses) {
                    int id = CommonUtils.toInt(bonusEntry.get("id"));
                    if (id == freeChestToGetId) {
                        toDel = bonusEntry;
                    }
                }
                bonuses.remove(toDel);
            }
        }
        else {
            // The first entry matching free_chest is chosen and named free bonus; the scripted and
            // weighted picks below are then skipped.
            if (freeChestToGetId >= 0) {
                for (HashMap<String,Object> bonusEntry : bonuses) {
                    int id = CommonUtils.toInt(bonusEntry.get("id"));
                    if (id == freeChestToGetId) {
                        bonusToApply = (HashMap<String,Object>)bonusEntry.get("bonus");
                        bonusName = "free bonus";
                        break;
                    }
                }
            }
        }

        ArrayList<String> maruha = null;
        int currentMaruhaStep = 0;
        if (options.containsKey("mn")) {
            maruha = (ArrayList<String>) options.get("mn");

            if (options.containsKey("currentStep")) {
                currentMaruhaStep = (Integer)options.get("currentStep");
            }
        }

        // The scripted step applies only when no free chest is pending and steps remain. The index
        // is taken in the copied list, which is one shorter after a free-entry removal. For
        // example, step 1 with code 3 picks index 1^3 = 2.
        if ( (freeChestToGetId == -1 || freeChestGiven) && maruha != null && currentMaruhaStep < maruha.size()) {

            int bonusId = currentMaruhaStep;

            String maruhaCode = maruha.get(bonusId);
            int num = Integer.parseInt(maruhaCode);

            // the stored code is the bonus index xor-ed with the step number
            int bonusIndex = bonusId ^ num;


            HashMap<String,Object> bonusEntry = bonuses.get(bonusIndex);

            bonusToApply = (HashMap<String,Object>)bonusEntry.get("bonus");
            bonusName = (String)bonusEntry.get("id");
            currentMaruhaStep++;
            options.put("currentStep", currentMaruhaStep);
        }
        else if (bonusToApply == null) {

            double totalWeight = 0;
            for (HashMap<String,Object> bonusEntry : bonuses) {
                double weight = CommonUtils.toDouble(bonusEntry.get("weight"));
                totalWeight += weight;
            }

            if (totalWeight > 0) {
                double curWeight = 0;
                double value = Math.random() * totalWeight;

                for (HashMap<String,Object> bonusEntry : bonuses) {
                    double weight = CommonUtils.toDouble(bonusEntry.get("weight"));
                    if (weight > 0) {
                        if (value >= curWeight && value < curWeight + weight) {
                            bonusToApply = (HashMap<String, Object>) bonusEntry.get("bonus");
                            bonusName = (String) bonusEntry.get("id");
                            break;
                        } else {
                            curWeight += weight;
                        }
                    }
                }
            }
        }

        // An empty list or a total weight of zero leaves no bonus, so the method returns before
        // charging or saving anything.
        if (bonusToApply == null) {
            Log.e("RandomChestsEventHandler", "Error while choosing bonus: bonusToApply is null");
            return;
        }

        BonusTable bonusTable = new BonusTable();
        bonusTable.fillFromMap(bonusToApply, bonusName);

        final ArrayList<RewardItem> rewards = ServiceLocator.getServerStore().rollBonus(bonusTable);

        ServiceLocator.getUserProfile().spendCurrency(-price);

        // free_chest_given is set on any opening while free_chest is configured, paid openings
        // included.
        if (freeChestToGetId >= 0) {
            options.put("free_chest_given", true);
        }

        EventBus.getInstance().notifyListeners("NotifyRandomChestPackBought", null, options);

        // The chest label comes from options' order, and a zero price appends _free, as in 2_free.
        String chestOrder = String.valueOf(CommonUtils.toInt(options.get("order")));
        if (price == 0) {
            chestOrder += "_free";
        }

        EventLogger.getInstance().logEvent("event_random_chest_bought", "event", String.valueOf(eventId2),"item", chestOrder);

        SoundManager.playEffect(R.raw.click_to_collect_profit);

        for (RewardItem reward : rewards) {
            // A reward without a drop name is logged under its type.
            String rewardDesc = reward.getDropName();
            if (rewardDesc == null) {
                rewardDesc = reward.getType();
            }
            EventLogger.getInstance().logEvent("event_random_chest_drop", "event", String.valueOf(eventId2),
                    "item", rewardDesc, "count", String.valueOf(reward.getAmount()));
        }

        RandomChestsPrizeDialog.show(rewards, options);

        org.cocos2d.h.g badge;
        // Rewards fly from the centre of the admin building's sprite, or from the admin2 building
        // when there is no admin building.
        if (ServiceLocator.getMapController().getBuildings().findById("admin") != null) {
            badge = ((AdminStaffBadge) ServiceLocator.getMapController().getBuildings().findById("admin")).
                    getMainSprite();
        } else {
            badge = ((RuinsAdminBadge) ServiceLocator.getMapController().getBuildings().findById("admin2")).
                    getMainSprite();
        }

        float offsetX = badge.getContentSize().a / 2.0F;
        float offsetY = badge.getContentSize().b / 2.0F;
        final org.cocos2d.m.d coinSpawnPoint = org.cocos2d.m.d.c(badge.getPosition().a + offsetX,
                badge.getPosition().b + offsetY);

        org.cocos2d.h.c.h().f().post(new Runnable() {
            @Override
            public void run() {
                ServiceLocator.getMapController().showRewards(rewards, coinSpawnPoint);
            }
        });

        // Saves after options have been updated, so the currentStep and free_chest_given changes
        // are stored.
        ServiceLocator.getGameController().saveGame();
    }
}
