/*
 * Handles a random-chests event in which the player buys chests that pay out bonuses. The
 * constructor numbers each chest. The static giveRandomBonus picks a bonus, charges the price,
 * logs the purchase, shows the prize and the drops, and saves the game.
 */
package com.garsanex.android.island.network;

import android.util.Log;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.LogManager;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.bonuses.Bonus;
import com.garsanex.android.island.bonuses.BonusDropItem;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.RandomChestsPrizeWindow;
import com.garsanex.android.island.ui.RandomChestsWindow;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;

public class RandomChestsEventHandler extends EventHandler implements EventHandlerInterface {

    public static final String sEventType = "randomChests";

    public static final String NUMBER_ARRAY_NAME = "mn";

    /**
     * Static, so it holds the id of the most recently built handler; giveRandomBonus uses it for
     * its log events.
     */
    private static int mEvId = 0;

    public RandomChestsEventHandler(int evId, HashMap<String, Object> options)
    {
        super(evId, options);

        mEvId = evId;

        // Each chest gets an "order" field equal to its position in the list: 0, 1, 2 and so on.
        ArrayList<HashMap> chests = (ArrayList<HashMap>)options.get("chests");
        Integer currentOrder = 0;
        for(HashMap curChest : chests) {
            curChest.put("order", currentOrder);
            currentOrder += 1;
        }
    }

    public void setStatus(int newStatus)
    {
    }

    public void iconAction()
    {
        int secondsToEnd = (int)(mManager.event(mEventId).timeEnd() - (System.currentTimeMillis() / 1000));

        RandomChestsWindow.show(secondsToEnd, mOptions);
    }

    private static void testRandomBonus(HashMap<String, Object> content) {
    }

    public static void testRandomChests(int testCase) {
    }

    public String iconName()
    {
        return "events/event_randomchests.png";
    }

    public String type()
    {
        return sEventType;
    }

    public static void giveRandomBonus(long price, HashMap<String, Object> options) {
//        Check chests
        ArrayList<HashMap> chests = (ArrayList<HashMap>)((ArrayList<HashMap>)options.get("bonuses")).clone();

//        Check free chests
        int freeChest = -1;
        // A negative or missing free_chest means no chest is held back; a chest with a matching id
        // is left out of both selection paths.
        if(options.containsKey("free_chest"))
            freeChest = AndroidHelpers.getIntValue(options.get("free_chest"));

        if(freeChest >= 0) {
            HashMap<String, Object> freeChestHash = null;
            for(HashMap<String, Object> c : chests) {
                if(AndroidHelpers.getIntValue(c.get("id")) == freeChest)
                    freeChestHash = c;
            }
            chests.remove(freeChestHash);
        }

//        Check whether numbers array exists
        ArrayList<String> positionNumbers = null;
        int currentNumber = 0;

        if(options.containsKey(NUMBER_ARRAY_NAME)) {
            positionNumbers = (ArrayList<String>)options.get(NUMBER_ARRAY_NAME);

            if(options.containsKey("currentStep"))
                currentNumber = (int)options.get("currentStep");
        }

//        Define bonus
        HashMap<String, Object> bonusToApply = null;
        String bonusName = "custom bonus";

        // A preset sequence is used while currentStep is inside it. After it runs out, or when no
        // sequence exists, the bonus is chosen by weight.
        if(positionNumbers == null || currentNumber >= positionNumbers.size()) {
//        No bonusToApply is defined, define it by wage
//        Get total wage and define rand
            double totalWage = 0;
            double randBonus = 1;
            for (HashMap<String, Object> chest : chests) {
                totalWage += AndroidHelpers.getDoubleValue(chest.get("weight"));
            }

            if(totalWage > 0) {
                randBonus = Math.random() * totalWage;

                double curveStart = 0.0;

                // Chests with zero or negative weight are skipped. Example: weights 1 and 3 give a
                // total of 4; a roll in [0,1) picks the first chest, and a roll in [1,4) picks the
                // second.
                for (HashMap<String, Object> chest : chests) {
                    double chestWeight = AndroidHelpers.getDoubleValue(chest.get("weight"));
                    if (chestWeight > 0) {
                        double chestStart = curveStart;
                        curveStart += chestWeight;
                        if (chestStart <= randBonus && randBonus < curveStart) {
                            bonusToApply = (HashMap<String, Object>) chest.get("bonus");
                            bonusName = (String) chest.get("id");
                            break;
                        }
                    }
                }
            }
        }
        else {
//        Get bonusToApply by number and increment it; the stored index is XOR-ed with the step
            int n = Integer.parseInt(positionNumbers.get(currentNumber));
            bonusToApply = (HashMap<String, Object>)chests.get(n ^ currentNumber).get("bonus");
            bonusName = (String)chests.get(n ^ currentNumber).get("id");

            // The step moves forward by one on each call, so later calls walk through the preset
            // list in order.
            options.put("currentStep", currentNumber+1);
        }

        // When nothing is chosen, for example when all weights are zero, the method returns before
        // charging money, logging or saving.
        if(bonusToApply == null) {
            Log.e("RandomChestsEventHandler", "Error while choosing bonus: bonusToApply is null");
            return;
        }

//        Apply bonus
        Bonus randomBonus = new Bonus();
        randomBonus.load(bonusToApply, bonusName);
        ArrayList<BonusDropItem> bonuses = ServiceLocator.getBonuses().applyBonus(randomBonus);
        // The price is charged only after the bonus has been applied.
        ServiceLocator.getProfileState().applyMoney2(-price);

        if(freeChest >= 0) {
            options.put("free_chest_given", true);
        }

        NotificationCenter.defaultCenter().postNotification(
                "NotifyRandomChestPackBought",
                null,
                options
        );

//        log event
        String order = String.valueOf(AndroidHelpers.getIntValue(options.get("order")));
        if(price == 0)
            order += "_free";
        LogManager.instance().logEvent(
                "event_random_chest_bought",
                "event", String.valueOf(mEvId),
                "item", order
        );

        SoundSystem.playSound(R.raw.click_to_collect_profit);
        for(BonusDropItem bonus : bonuses) {
            String name = null;
            if(bonus.getDropName() != null)
                name = bonus.getDropName();
            else
                name = bonus.getType();
            LogManager.instance().logEvent(
                    "event_random_chest_drop",
                    "event", String.valueOf(mEvId),
                    "item", name,
                    "count", String.valueOf(bonus.getAmount())
            );
        }
        final ArrayList<BonusDropItem> drops = bonuses;
        RandomChestsPrizeWindow.show(bonuses, options);
        // Drops appear at the centre of the current map's default drop building, posted to the GL
        // view's thread.
        final CCSprite spr = ServiceLocator.getGameService().getCurrentMap().getDefaultDropBuilding().getSpr();
        final float width = spr.getContentSize().width;
        final float height = spr.getContentSize().height;

        final CGPoint position = CGPoint.ccp(spr.getPosition().x + width / 2.0f, spr.getPosition().y + height / 2.0f);
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                ServiceLocator.getMap().showBonuses(drops, position);
            }
        });

        ServiceLocator.getGameService().saveGame();
    }
}
