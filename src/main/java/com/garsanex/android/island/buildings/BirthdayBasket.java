/*
 * Turns a collected resource count into one of three tiered presents, run by a three-state
 * machine: waiting, ready and expired. Each update() sets a reset time if none exists, then calls
 * checkCurrentPresent to work out the tier from the resource count. When the timer passes,
 * update() moves to ready if a tier is reached, or restarts the timer if not. onClick either opens
 * the waiting window or, when ready, takeCurrentPresent grants the bonus, passes the tier's
 * resource amount on, shows a reward dialog and restarts the cycle. Badge images above the sprite
 * follow relocation and removal, and the state is saved and restored through the dictionary
 * methods.
 */
package com.garsanex.android.island.buildings;

import android.content.res.Resources;
import android.util.Log;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.MapPlacingLayer;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.bonuses.Bonus;
import com.garsanex.android.island.bonuses.BonusDropItem;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.map.ClickableImage;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.map.MapTouchDelegate;
import com.garsanex.android.island.network.BirthdayBasketEventHandler;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.BirthdayBasketWindow;
import com.garsanex.android.island.ui.Effects;
import com.garsanex.android.island.ui.ResorcesDiscountPackInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.interval.CCScaleTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.types.CGPoint;

public class BirthdayBasket extends Building {

    /**
     * Present states; the sprite image, destroy permission and info display all depend on which
     * one is current.
     */
    public static final int STATE_WAITING_FOR_PRESENT = 0;
    public static final int STATE_PRESENT_READY = 1;
    public static final int STATE_EVENT_EXPIRED = 2;

    public static final String DECLINED_RESOURCE = "post_card";

    protected int mCurrentPresentState = STATE_WAITING_FOR_PRESENT;
    protected ClickableImage mBadge;
    protected ClickableImage mBadgePulse;
    /**
     * The pulse badge and the static badge use different offsets from the same anchor above the
     * sprite.
     */
    protected CGPoint mBadgeOffset = CGPoint.make(-20, 20);
    protected CGPoint mBadgeStandartOffset = CGPoint.ccp(-3, -9);

    /**
     * -1 means no tier is reached; 0 to 2 index both bonuses and sResourcesCount, and adding 1
     * gives the present number used in string and icon names.
     */
    private int mCurrentPresent = -1;
    /**
     * Seconds since the epoch, matching currentTimeMillis() / 1000 elsewhere; 0 means unset, and
     * update() fills it in.
     */
    private long nextResetTime = 0;
    /**
     * Start at -1, so the first valid tier always counts as a change in checkCurrentPresent.
     */
    private long prevPresent = -1;
    private long prevState = -1;

    /**
     * Field initializers copy these handler values once, when the building is constructed.
     */
    private final int mFirstCount = BirthdayBasketEventHandler.mFirstCount;
    private final int mSecondCount = BirthdayBasketEventHandler.mSecondCount;
    private final int mThirdCount = BirthdayBasketEventHandler.mThirdCount;
    private String mResource = BirthdayBasketEventHandler.mResourceName;
    /**
     * showEffect only draws something for "snow", "flower" or "heart"; any other name just plays
     * the sound.
     */
    private String TAKING_PRESENT_EFFECT = (String) BirthdayBasketEventHandler.mEffects.get("takingPresent");
    private String BAG_2_PRESENT_EFFECT = (String) BirthdayBasketEventHandler.mEffects.get("bag2present");
    private String BAG_2_BAG_EFFECT = (String) BirthdayBasketEventHandler.mEffects.get("bag2bag");
    private final ArrayList<String> bonuses = BirthdayBasketEventHandler.mBonuses;

    /**
     * Period in seconds added to the current time by getNewResetTime; setResetTime can replace it.
     */
    private int mResetPeriod = BirthdayBasketEventHandler.mResetPeriod;

    /**
     * isBadgeClick becomes true on the first click and haveBadge when the pulse badge is added;
     * either one stops setState from adding the pulse badge again and changes buildingName's
     * tier-0 image.
     */
    public boolean isBadgeClick = false;
    public boolean haveBadge = false;

    public BirthdayBasket(LogicMap map, String name) {
        super(map, name);

        // Each instance registers its own observer for the game-loaded notification.
        NotificationCenter.defaultCenter().addObserver(mNotifyGameLoaded);
    }


    /**
     * In guest mode clicks are ignored, so nothing is granted.
     */
    public void onClick() {
        if (ServiceLocator.getGameService().isGuestMode())
            return;
        isBadgeClick = true;
        removePulseBadge();
        // Refreshing the tier first makes the window or present match the current resource count;
        // in the expired state neither branch runs.
        checkCurrentPresent();
        if( mCurrentPresentState == STATE_WAITING_FOR_PRESENT ) {
            BirthdayBasketWindow.showWindow("dr15_basket", nextResetTime);
        } else if( mCurrentPresentState == STATE_PRESENT_READY ) {
            takeCurrentPresent();
        }
    }

    private void takeCurrentPresent() {
        // No tier reached means nothing to grant.
        if( mCurrentPresent == -1 )
            return;

        Bonus bonus = StaticInfo.getBonus(bonuses.get(mCurrentPresent));

        ArrayList<BonusDropItem> result = ServiceLocator.getBonuses().applyBonus(bonus);
        Resources resources = CCDirector.sharedDirector().getActivity().getResources();
        ArrayList<HashMap<String,String>> resourceList = new ArrayList<HashMap<String,String>>();
        // Converts each drop into a count/id map for the reward dialog.
        for( BonusDropItem item : result){
            String id = item.getDropName();
            HashMap<String,String> resourceDic = new HashMap<String,String>();
            resourceDic.put("count", String.valueOf(item.getAmount()));
            resourceDic.put("id",id);
            resourceList.add(resourceDic);
        }

        HashMap<String,Object> dic = new HashMap<String,Object>();
        dic.put("resources", resourceList);
        // Tier 2 gives "birthdayBasket_event_present3_reward", "bd_gift3.png" and the present3
        // title.
        dic.put("text", Game.getStringById("birthdayBasket_event_present" + String.valueOf(mCurrentPresent + 1) + "_reward"));
        dic.put("icon", "bd_gift" + String.valueOf(mCurrentPresent + 1) + ".png");
        dic.put("title",Game.getStringById("birthdayBasket_present" + String.valueOf(mCurrentPresent + 1) + "_title"));
        dic.put("button", resources.getString(R.string.buttonOkText));

        // Centre of the sprite, where the dropped bonuses appear.
        float dwidth = spr.getContentSize().width / 2;
        float dheight = spr.getContentSize().height / 2;
        CGPoint pos = CGPoint.ccp(spr.getPosition().x + dwidth, spr.getPosition().y + dheight);

        ServiceLocator.getMap().showBonuses(result, pos);

        showEffect(TAKING_PRESENT_EFFECT);

        // Must run before mCurrentPresent is cleared, because it reads the tier.
        clipResources();

        getNewResetTime();
        mCurrentPresent = -1;
        // Back to waiting with a fresh timer and no tier; the next line may still override this.
        setCurrentPresentState(STATE_WAITING_FOR_PRESENT);

        AchievementsLogic.sharedLogic().addValue(1, "count_birthday_basket_prents");

        // If the event has ended, the basket becomes expired instead of starting another cycle.
        if (eventExpired())
            setCurrentPresentState(STATE_EVENT_EXPIRED);

        // Re-evaluates with the new resource count; in the expired state this removes the static
        // badge.
        checkCurrentPresent();

        // The dialog is shown last, after all state changes.
        ResorcesDiscountPackInfo.show(dic, true, null);
    }

    public void setState(int state) {
        // While the event runs, destroying is refused with an alert and the state is left
        // unchanged.
        if( state == STATE_DESTROYING && !eventExpired() ) {
            SoundSystem.playSound(R.raw.mouse_click);
            AlertLayer.showAlert(CCDirector.sharedDirector().getActivity().getString(R.string.birthdayBasket_remove_building_denied_title),
                    CCDirector.sharedDirector().getActivity().getString(R.string.birthdayBasket_remove_building_denied_text),
                    CCDirector.sharedDirector().getActivity().getString(R.string.birthdayBasket_remove_building_denied_button),
                    null, null, null);
        }
        else {
            // Adds the pulse badge only once, and only before the player has clicked the basket.
            if( state == STATE_WORKING && !isBadgeClick && !haveBadge ) {
                addPulseBadge();
            }

            super.setState(state);
        }
    }

    /**
     * Only an expired basket can be destroyed, shows info, and is no longer first-part-only.
     */
    public boolean canDestroy() {
        return mCurrentPresentState == STATE_EVENT_EXPIRED;
    }

    public boolean needShowInfo() {
        return mCurrentPresentState == STATE_EVENT_EXPIRED;
    }

    public boolean isFirstPartOnly() {
        return mCurrentPresentState != STATE_EVENT_EXPIRED;
    }

    public void checkCurrentPresent() {
        // The count is narrowed to int, then widened to long for the comparisons.
        long count = (int)ServiceLocator.getProfileState().getResourceManager().resourceCount(mResource);

        // The tier is recalculated only while waiting; in ready it keeps the tier reached when the
        // timer fired. With thresholds 10, 20, 30: count 5 gives -1, 10 and 15 give 0, 20 and 25
        // give 1, and 30 or more gives 2.
        if( mCurrentPresentState == STATE_WAITING_FOR_PRESENT ) {
            if (count < mFirstCount)
                mCurrentPresent = -1;
            else if (count == mFirstCount)
                mCurrentPresent = 0;
            else if (count > mSecondCount) {
                if (count >= mThirdCount)
                    mCurrentPresent = 2;
                else
                    mCurrentPresent = 1;
            }
            else {
                // The count here is above the first threshold and below or equal to the second.
                // Only an exact match with the second threshold gives present 1; any other count
                // gives present 0.
                if (count == mSecondCount)
                    mCurrentPresent = 1;
                else
                    mCurrentPresent = 0;
            }
        }

        // A change of tier or state plays the bag effect only on a tier change, and forces
        // STATE_WORKING through the base class so the image from buildingName is redrawn without
        // running this class's setState.
        if (mCurrentPresentState != STATE_EVENT_EXPIRED && mCurrentPresent != -1) {
            if (mCurrentPresent != prevPresent || mCurrentPresentState != prevState) {

                if (mCurrentPresent != prevPresent)
                    showEffect(BAG_2_BAG_EFFECT);
                super.setState(STATE_WORKING);

                prevPresent = mCurrentPresent;
                prevState = mCurrentPresentState;
            }
        }
        else
            removeBadge();
    }

    // SAVE
    @Override
    public HashMap<String, Object> dictionary() {
        HashMap<String, Object> centralDic = super.dictionary();

        // Saved keys must match those read in loadFromDictionary.
        centralDic.put("mCurrentPresentState", mCurrentPresentState);
        centralDic.put("mCurrentPresent", mCurrentPresent);
        centralDic.put("nextResetTime", nextResetTime);
        centralDic.put("isBadgeClick", isBadgeClick);
        centralDic.put("haveBadge", haveBadge);

        return centralDic;
    }

    @Override
    public void loadFromDictionary(HashMap<String, Object> parameters) {
        super.loadFromDictionary(parameters);

        // Guest mode keeps the default present state after the base load.
        if (ServiceLocator.getGameService().isGuestMode())
            return;

        // These keys must be present as numbers, or the casts and unboxing throw.
        setCurrentPresentState((Integer) parameters.get("mCurrentPresentState"));
        mCurrentPresent = (Integer)parameters.get("mCurrentPresent");
        // Reading through Number accepts either an Integer or a Long in the saved value.
        nextResetTime = ((Number)parameters.get("nextResetTime")).longValue();
        // The haveBadge key marks a save that holds badge flags; the pulse badge is rebuilt only
        // if it was never clicked.
        if (parameters.containsKey("haveBadge")) {
            isBadgeClick = (Boolean) parameters.get("isBadgeClick");
            if (!isBadgeClick)
                addPulseBadge();
        }
        Log.e("wops", "basket loaded");

        // Brings the tier in line with the loaded resource count.
        checkCurrentPresent();
    }

    public void getNewResetTime() {
        // With a period of 3600 at 1,000,000 s, the next reset is 1,003,600 s.
        nextResetTime = System.currentTimeMillis() / 1000 + mResetPeriod;
    }

    public void addPulseBadge() {
        mBadgePulse = new ClickableImage("quest_badge_info.png");
        mBadgePulse.setDelegate(new MapTouchDelegate() {
            public void onTouch() {
                BirthdayBasket.this.onClick();
            }

            public void onShouldBeRemoved() {}
        });

        // Anchored at the sprite's top edge, right of centre by half the sprite width plus half
        // the badge width, then moved by mBadgeOffset.
        float dwidth = spr.getPosition().x + spr.getContentSizeRef().width / 2 + mBadgePulse.getContentSizeRef().width / 2;
        float dheight = spr.getPosition().y + spr.getContentSizeRef().height;
        mBadgePulse.setPosition(dwidth + mBadgeOffset.x, dheight + mBadgeOffset.y);

        // Scales between 1.1 and 0.9 in 0.25 s steps, repeating until stopAllActions.
        CCSequence appearing = CCSequence.actions(
                CCScaleTo.action(0.25f, 1.1f),
                CCScaleTo.action(0.25f, 0.9f));
        mBadgePulse.runAction(CCRepeatForever.action(appearing));

        ServiceLocator.getGraphicsService().getNode("map").addChild(mBadgePulse, 5);

        // Registering with the map makes the badge take touches and follow the building as a
        // secondary object; removePulseBadge undoes both.
        _map.getGraphicsMap().addClickableObject(mBadgePulse, true);
        _map.addSecondaryObject(mBadgePulse);
        // Callers check haveBadge or isBadgeClick before calling this method.
        haveBadge = true;
    }

    public void onRelocateEnded() {
        if (mBadge != null) {
            mBadge.setVisible(true);
            // Uses the same formulas as when the badges were created, now with the sprite's new
            // position.
            float dwidth = spr.getPosition().x + spr.getContentSizeRef().width / 2 + mBadge.getContentSizeRef().width / 2;
            float dheight = spr.getPosition().y + spr.getContentSizeRef().height;
            mBadge.setPosition(dwidth + mBadgeStandartOffset.x, dheight + mBadgeStandartOffset.y);
        }
        if (mBadgePulse != null) {
            mBadgePulse.setVisible(true);
            float pwidth = spr.getPosition().x + spr.getContentSizeRef().width / 2 + mBadgePulse.getContentSizeRef().width / 2;
            float pheight = spr.getPosition().y + spr.getContentSizeRef().height;
            mBadgePulse.setPosition(pwidth + mBadgeOffset.x, pheight + mBadgeOffset.y);
        }
    }

    public void onRelocateBegan() {
        // Badges are hidden while the building is moved and shown again by onRelocateEnded.
        if (mBadge != null)
            mBadge.setVisible(false);
        if (mBadgePulse != null)
            mBadgePulse.setVisible(false);
    }

    public void addStaticBadge(String btn_name) {

        // Any existing static badge is replaced; a null name only removes it.
        removeBadge();

        if( btn_name == null )
            return;

        mBadge = new ClickableImage(btn_name, true);

        mBadge.setDelegate(new MapTouchDelegate() {

            public void onTouch() {
                // Touches act only when the placing layer is in mode 0.
                if (MapPlacingLayer.instance().mode() == 0)
                    BirthdayBasket.this.onClick();
            }

            public void onShouldBeRemoved() {
            }
        });

        float dwidth = spr.getPosition().x + spr.getContentSizeRef().width / 2 + mBadge.getContentSizeRef().width / 2;
        float dheight = spr.getPosition().y + spr.getContentSizeRef().height;
        mBadge.setPosition(dwidth + mBadgeStandartOffset.x, dheight + mBadgeStandartOffset.y);

        ServiceLocator.getGraphicsService().getNode("map").addChild(mBadge, 5);

        CCSequence appearing = CCSequence.actions(
                CCScaleTo.action(0.25f, 1.1f),
                CCScaleTo.action(0.25f, 0.9f));
        mBadge.runAction(CCRepeatForever.action(appearing));

        _map.getGraphicsMap().addClickableObject(mBadge, true);
        _map.addSecondaryObject(mBadge);
    }

    public void removeBadge() {
        if( mBadge != null ) {
            // Stops the pulse action, detaches the node, unregisters it from the map and clears
            // the field, so a second call does nothing.
            mBadge.stopAllActions();
            mBadge.removeFromParentAndCleanup(true);

            _map.getGraphicsMap().removeClickableObject(mBadge);
            _map.removeSecondaryObject(mBadge);
            mBadge = null;
        }
    }

    public void removePulseBadge() {
        // Mirrors removeBadge for the pulse badge.
        if (mBadgePulse != null) {
            mBadgePulse.stopAllActions();
            mBadgePulse.removeFromParentAndCleanup(true);

            _map.getGraphicsMap().removeClickableObject(mBadgePulse);
            _map.removeSecondaryObject(mBadgePulse);
            mBadgePulse = null;
        }
    }

    @Override
    public void update() {
        // In guest mode or once expired, the timer and tier logic is skipped.
        if (!ServiceLocator.getGameService().isGuestMode() && mCurrentPresentState != STATE_EVENT_EXPIRED) {
            if( nextResetTime == 0 )
                getNewResetTime();

            checkCurrentPresent();

            // When the timer has passed while waiting, a reached tier becomes ready with an
            // effect; with no tier the timer simply restarts for another period.
            if( (nextResetTime <= System.currentTimeMillis() / 1000)
                && mCurrentPresentState == STATE_WAITING_FOR_PRESENT ) {
                if( mCurrentPresent != -1 ) {
                    setCurrentPresentState(STATE_PRESENT_READY);
                    showEffect(BAG_2_PRESENT_EFFECT);
                }
                else
                    getNewResetTime();
            }
        }

        // Runs in guest mode too, so a waiting basket still expires when its event ends.
        if (mCurrentPresentState == STATE_WAITING_FOR_PRESENT && eventExpired())
            setCurrentPresentState(STATE_EVENT_EXPIRED);

        super.update();
    }

    public void removeSelfFromGame() {
        super.removeSelfFromGame();
        // The static badge and the pulse badge are removed along with the building.
        removeBadge();
        removePulseBadge();
    }

    /**
     * Passes the tier's amount from sResourcesCount to applyResource; with no tier the amount is
     * 0.
     */
    private void clipResources() {
        long clipCount = 0;
        if (mCurrentPresent != -1)
            clipCount = BirthdayBasketEventHandler.sResourcesCount[getCurrentPresent()];
        ServiceLocator.getProfileState().getResourceManager().applyResource(mResource, clipCount);
    }

    @Override
    public String buildingName() {
        // Stage 5 means a present is ready; otherwise the stage is tier plus 2, so -1 gives 1, 0
        // gives 2, 1 gives 3 and 2 gives 4.
        if (getCurrentPresentState() == STATE_PRESENT_READY)
            return "dr15_basket_stage_5";

        String name = "dr15_basket_stage_" + (getCurrentPresent() + 2);
        // Tier 0 shows stage 1 until the basket has a pulse badge or has been clicked.
        if ( getCurrentPresent() == 0 && !haveBadge && !isBadgeClick)
            return "dr15_basket_stage_1";

        // An expired event always shows stage 1.
        return eventExpired() ? "dr15_basket_stage_1" : name;
    }

    @Override
    public String placingName() {
        // Placing and working use the same image as the current stage.
        return buildingName();
    }

    @Override
    public String workingName() {
        return buildingName();
    }

    /** OBSERVERS **/
    private NotificationObserver mNotifyGameLoaded = new NotificationObserver("NotifyGameLoaded") {

        @Override
        public void onMessage(Object that, Object arg) {
            // An expired basket whose event is active again after loading goes back to waiting.
            if (mCurrentPresentState == STATE_EVENT_EXPIRED && !eventExpired()) {
                setCurrentPresentState(STATE_WAITING_FOR_PRESENT);
            }
        }
    };
    /** GETS **/
    public int getCurrentPresent() { return mCurrentPresent; }
    public int getCurrentPresentState() { return mCurrentPresentState; }
    public long getNextResetTime() { return nextResetTime; }
    public boolean isMonument() { return mCurrentPresentState == STATE_EVENT_EXPIRED; }

    /** SUPPORT METHODS **/
    private boolean eventExpired() {
        // True when no birthdayBasket event is active, or when this building is not named
        // dr15_basket.
        return ServiceLocator.getEvents().getActiveEventByType("birthdayBasket") == null || !"dr15_basket".equals(name());
    }

    private void showEffect(String type) {
        // The sound plays at once; the visual is queued to the OpenGL thread and drawn at the
        // sprite's centre.
        SoundSystem.playSound(R.raw.upgrade);
        final String effect = type;
        CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
            public void run() {
                float dwidth = spr.getContentSize().width/2;
                float dheight = spr.getContentSize().height/2;
                CGPoint pos = CGPoint.ccp(spr.getPosition().x + dwidth,spr.getPosition().y + dheight);
                if (effect.equals("snow"))
                    Effects.snow(pos);
                else if (effect.equals("flower"))
                    Effects.shine(pos);
                else if (effect.equals("heart"))
                    Effects.heartShine(pos);
            }
        });
    }
    /** OTHERS **/
    public void setResetTime (int time) { mResetPeriod = time; }
    public void setCurrentPresentState(int state) {
        mCurrentPresentState = state;
        // Going through the base setState refreshes the sprite without the destroy guard or the
        // pulse-badge logic of this class's setState.
        super.setState(STATE_WORKING);
    }
    public boolean isSpecialBuilding() { return true; }
}
