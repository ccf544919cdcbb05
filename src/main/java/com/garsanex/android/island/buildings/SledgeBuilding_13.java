/*
 * A seasonal map building that turns the count of an event resource into one of three present
 * tiers on a repeating timer. update() starts a reset period and calls checkCurrentPresent, which
 * maps the count to a tier and redraws the tier badge. When the period ends with a tier due,
 * update() switches the building from waiting to ready. onClick opens SledgeWindow while waiting;
 * when ready, takeCurrentPresent applies that tier's bonus, clears the resource, restarts the
 * timer and shows a reward dialog. State, tier and timer are saved by dictionary and restored by
 * loadFromDictionary, and once no "sledge13" event is active the building switches to expired,
 * which is the only state in which canDestroy allows removal.
 */
package com.garsanex.android.island.buildings;

import android.content.res.Resources;

import com.garsanex.android.common.AndroidHelpers;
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
import com.garsanex.android.island.network.SledgeEventHandler_13;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.Effects;
import com.garsanex.android.island.ui.ResorcesDiscountPackInfo;
import com.garsanex.android.island.ui.SledgeWindow;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.interval.CCScaleTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.CGPoint;

public class SledgeBuilding_13 extends Building
{
    /**
     * Present lifecycle: waiting moves to ready when the timer ends with a tier due, ready goes
     * back to waiting when the present is taken, and expired is entered when the event is gone.
     */
    public static final int STATE_WAITING_FOR_PRESENT   = 0;
    public static final int STATE_PRESENT_READY         = 1;
    public static final int STATE_EVENT_EXPIRED         = 2;

    protected int     mCurrentPresentState  = STATE_WAITING_FOR_PRESENT;
    protected ClickableImage mBadge;
    protected ClickableImage mBadgePulse;
    /**
     * Offset of the pulsing info badge; mBadgeStandartOffset below is used for the static tier
     * badge.
     */
    protected CGPoint        mBadgeOffset          = CGPoint.make(-20,20)  ;
    protected CGPoint        mBadgeStandartOffset  = CGPoint.ccp(-3,-9);

    /**
     * Index into bonuses of the tier currently earned or ready, or -1 when no tier is due.
     */
    private int mCurrentPresent = -1;
    /**
     * Seconds since the epoch, compared against System.currentTimeMillis()/1000; 0 means no period
     * has been started yet, and update() starts one.
     */
    private long nextResetTime = 0;
    /**
     * The tier and state last drawn as a badge, so checkCurrentPresent only rebuilds the badge
     * when one of them changes.
     */
    private long prevPresent = -1;
    private	long prevState = -1;

    /**
     * Tier thresholds, read from SledgeEventHandler_13 when the building is constructed.
     */
    private final int mFirstCount   = SledgeEventHandler_13.mFirstCount;
    private final int mSecondCount  = SledgeEventHandler_13.mSecondCount;
    private final int mThirdCount   = SledgeEventHandler_13.mThirdCount;

    private String  mResource = SledgeEventHandler_13.mResourceName;;
    /**
     * showEffect draws a visual only for the names "snow", "flower" and "heart"; any other name
     * just plays the sound.
     */
    private String  TAKING_PRESENT_EFFECT   = (String) SledgeEventHandler_13.mEffects.get("takingPresent");
    private String BAG_2_PRESENT_EFFECT     = (String) SledgeEventHandler_13.mEffects.get("bag2present");
    private String BAG_2_BAG_EFFECT         = (String) SledgeEventHandler_13.mEffects.get("bag2bag");    //	эффект при появлении нового подарка на мешке

    /**
     * Bonus ids indexed by tier, so tier 0 uses bonuses.get(0).
     */
    private final ArrayList<String> bonuses     = SledgeEventHandler_13.mBonuses;
    /**
     * Length of a period in seconds, added to the current time in seconds by getNewResetTime.
     */
    private int mResetPeriod = SledgeEventHandler_13.mResetPeriod;

    /**
     * In the reward dialog, one drop of this resource is listed first and marked hidden.
     */
    public static final  String DECLINED_RESOURCE = "xmas_paper_angel";

    /**
     * isBadgeClick becomes true on the first click and stops the pulse badge from being added
     * again; haveBadge is set once a pulse badge has been created.
     */
    public boolean isBadgeClick = false;
    public boolean haveBadge = false;

    /**
     * Once the game has loaded, an expired building whose event is active again returns to
     * waiting.
     */
    private NotificationObserver mNotifyGameLoaded = new NotificationObserver("NotifyGameLoaded") {
        @Override
        public void onMessage(Object sender, Object data) {
            if(mCurrentPresentState == STATE_EVENT_EXPIRED && !eventExpired())
            {
                mCurrentPresentState = STATE_WAITING_FOR_PRESENT;
            }
        }
    };

    public SledgeBuilding_13(LogicMap map, String createInfo)
    {
        super(map, createInfo);
        NotificationCenter.defaultCenter().addObserver(mNotifyGameLoaded);
    }

    @Override
    public void onClick()
    {
        // Guests cannot interact, so the click is ignored.
        if (ServiceLocator.getGameService().isGuestMode()){
            return;
        }
        // The first click permanently dismisses the pulse badge, and the tier is refreshed before
        // the state is read; in the expired state a click does nothing.
        isBadgeClick = true;
        removePulseBadge();
        checkCurrentPresent();
        if (mCurrentPresentState == STATE_WAITING_FOR_PRESENT)
        {
            SledgeWindow.show("sledge_building_13", nextResetTime);
        }
        else if (mCurrentPresentState == STATE_PRESENT_READY)
        {
            takeCurrentPresent();
        }
    }

    /**
     * Grants the ready tier's bonus, consumes the resource, restarts the period and then shows the
     * reward dialog; it runs only from onClick in the ready state.
     */
    private void takeCurrentPresent()
    {
        if (mCurrentPresent == -1){
            return;
        }

        // applyBonus returns the drops it granted; they are used both for the flying map bonuses
        // and for the dialog list.
        Bonus bonus = StaticInfo.getBonus(bonuses.get(mCurrentPresent));
        ArrayList<BonusDropItem> reward = ServiceLocator.getBonuses().applyBonus(bonus);

        Resources res = CCDirector.sharedDirector().getActivity().getResources();
        HashMap<String, Object> args = new HashMap<String, Object>();

        ArrayList<HashMap<String, Object>> resourcesDropItems = new ArrayList<HashMap<String, Object>>();

        // Only the first drop of DECLINED_RESOURCE is added, at the front and marked hidden; the
        // break stops the scan after that one.
        for (BonusDropItem item : reward){
            String itemId = item.getDropName();

            if (itemId.equals(DECLINED_RESOURCE)){
                HashMap<String, Object> dropItem = new HashMap<String, Object>();
                dropItem.put("count", String.valueOf(item.getAmount()));
                dropItem.put("id", itemId);
                dropItem.put("hidden", true);
                resourcesDropItems.add(dropItem);
                break;
            }
        }

        // Every other drop follows in reward order, so the dialog list holds at most one hidden
        // entry.
        for (BonusDropItem item : reward){
            String itemId = item.getDropName();
            if (!itemId.equals(DECLINED_RESOURCE)){
                HashMap<String, Object> dropItem = new HashMap<String, Object>();
                dropItem.put("count", String.valueOf(item.getAmount()));
                dropItem.put("id", itemId);
                resourcesDropItems.add(dropItem);
            }
        }

        args.put("resources",resourcesDropItems);
        // Resource ids are 1-based, so tier 0 yields "sledge_event_present1_reward", "gift1.png"
        // and "sledge_present1_title".
        args.put("text", Game.getStringById("sledge_event_present" + String.valueOf(mCurrentPresent + 1) + "_reward"));
        args.put("icon", "gift" + String.valueOf(mCurrentPresent + 1) + ".png");
        args.put("title", Game.getStringById("sledge_present" + String.valueOf(mCurrentPresent + 1) + "_title"));
        args.put("button", res.getString(R.string.buttonOkText));

        // Bonuses fly out from the centre of the building sprite.
        float midW = spr.getContentSize().width/2;
        float midH = spr.getContentSize().height/2;
        CGPoint point = CGPoint.ccp(spr.getPosition().x + midW, spr.getPosition().y + midH);
        ServiceLocator.getMap().showBonuses(reward, point);

        showEffect(TAKING_PRESENT_EFFECT);

        // This must run while mCurrentPresent still holds the tier; once the tier is reset to -1,
        // clipResources applies 0 instead of removing the count.
        clipResources();

        getNewResetTime();
        mCurrentPresent = -1;
        mCurrentPresentState = STATE_WAITING_FOR_PRESENT;

        AchievementsLogic.sharedLogic().addValue(1L, "count_sledge_prents");
        AchievementsLogic.sharedLogic().addValue(1L, "count_sledge13_prents");

        // If the event ended while the present was ready, the building goes straight to expired
        // instead of waiting.
        if (eventExpired())
        {
            mCurrentPresentState = STATE_EVENT_EXPIRED;
        }

        // Redraws the badge for the new state; in the waiting state the tier is recomputed from
        // the reduced count.
        checkCurrentPresent();
        SoundSystem.playSound(R.raw.gift_open);
        ResorcesDiscountPackInfo.show(args, true, null);
    }

    @Override
    public void setState(int state)
    {
        // While the event is active, demolition is refused with an alert and super.setState is not
        // called, so the building keeps its current state.
        if (state == STATE_DESTROYING && !eventExpired())
        {
            SoundSystem.playSound(R.raw.mouse_click);
            String titleStr = CCDirector.sharedDirector().getActivity().getString(R.string.sledge_remove_building_denied_title);
            String textStr = CCDirector.sharedDirector().getActivity().getString(R.string.sledge_remove_building_denied_text);
            String closeStr = CCDirector.sharedDirector().getActivity().getString(R.string.sledge_remove_building_denied_button);
            AlertLayer.showAlert(titleStr, textStr, closeStr, null, null,null);
        }
        else
        {
            // Entering the working state adds the pulse badge only if the player has never clicked
            // and no pulse badge exists yet.
            if(state == STATE_WORKING && !isBadgeClick && !haveBadge)
                this.addPulseBadge();

            super.setState(state);
        }
    }

    @Override
    public boolean canDestroy()
    {
        // Removal is allowed only after the event has expired.
        return (mCurrentPresentState == STATE_EVENT_EXPIRED);
    }

    @Override
    public boolean needShowInfo()
    {
        return (mCurrentPresentState == STATE_EVENT_EXPIRED);
    }

    @Override
    public boolean isSpecialBuilding(){
        return true;
    }

    @Override
    public boolean isFirstPartOnly()
    {
        // True for every state except expired.
        return (mCurrentPresentState != STATE_EVENT_EXPIRED);
    }

    /**
     * Maps the resource count to a present tier, but only while waiting, so a ready present keeps
     * its tier. For example, with counts 10, 20 and 30, a count of 15 gives 0, 20 gives 1, 25
     * gives 1 and 35 gives 2. A count below the first threshold gives -1.
     */
    private void checkCurrentPresent()
    {
        // The count is narrowed to int before it is compared with the thresholds.
        int resourceCount = (int)ServiceLocator.getProfileState().getResourceManager().resourceCount(mResource);

        if (mCurrentPresentState == STATE_WAITING_FOR_PRESENT)
        {
            if (resourceCount < mFirstCount)
                mCurrentPresent = -1;
            else if (resourceCount == mFirstCount)
                mCurrentPresent = 0;
            else if (resourceCount <= mSecondCount)
            {
                if (resourceCount == mSecondCount)
                    mCurrentPresent = 1;
                else
                    mCurrentPresent = 0;
            }
            else
            {
                if (resourceCount >= mThirdCount)
                    mCurrentPresent = 2;
                else
                    mCurrentPresent = 1;
            }
        }

        // An expired building or a missing tier removes the badge; prevPresent is reset so that
        // the next tier reached gets its effect again.
        if (mCurrentPresentState == STATE_EVENT_EXPIRED || mCurrentPresent == -1)
        {
            removeBadge();
            prevPresent = -1;
        }
        else
        {
            // Skips the redraw when nothing changed, so a badge is not rebuilt on every update.
            if (mCurrentPresent == prevPresent && mCurrentPresentState == prevState){
                return;
            }
            // The effect plays only on a tier change, not when the same tier moves from waiting to
            // ready.
            if (mCurrentPresent != prevPresent){
                showEffect(BAG_2_BAG_EFFECT);
            }

            // addStaticBadge removes the previous badge before it creates the new one.
            addStaticBadge(getBadgeName(mCurrentPresentState, mCurrentPresent));
            prevPresent = mCurrentPresent;
            prevState = mCurrentPresentState;
        }
    }

    @Override
    public HashMap<String, Object> dictionary()
    {
        // Adds the sledge fields to the base save; loadFromDictionary reads the same keys back.
        HashMap<String, Object> res = super.dictionary();
        res.put("mCurrentPresentState", mCurrentPresentState);
        res.put("mCurrentPresent", mCurrentPresent);
        res.put("nextResetTime", nextResetTime);
        res.put("isBadgeClick", isBadgeClick);
        res.put("haveBadge", haveBadge);
        return res;
    }

    @Override
    public void loadFromDictionary(HashMap<String, Object> dictionary)
    {
        super.loadFromDictionary(dictionary);

        // In guest mode the saved sledge fields are ignored and the defaults are kept.
        if(!ServiceLocator.getGameService().isGuestMode()) {
            // A save without a state key is treated as an expired event.
            if (!dictionary.containsKey("mCurrentPresentState"))
                mCurrentPresentState = STATE_EVENT_EXPIRED;
            else
                mCurrentPresentState = AndroidHelpers.getIntValue(dictionary.get("mCurrentPresentState"));

            if (!dictionary.containsKey("mCurrentPresent"))
                mCurrentPresent = -1;
            else
                mCurrentPresent = AndroidHelpers.getIntValue(dictionary.get("mCurrentPresent"));

            nextResetTime =  AndroidHelpers.getLongValue(dictionary.get("nextResetTime"));

            // isBadgeClick is read only when the haveBadge key exists, and a pulse badge is
            // re-added if the player never clicked.
            if(dictionary.containsKey("haveBadge")){
                isBadgeClick = (Boolean) dictionary.get("isBadgeClick");
                if(!isBadgeClick)
                    addPulseBadge();
            }

            // Rebuilds the tier badge from the restored state.
            checkCurrentPresent();
        }
    }

    /**
     * Starts a new period from the current time; for example, at now = 1000 s with a 3600 s
     * period, nextResetTime becomes 4600.
     */
    public void getNewResetTime()
    {
        long now = System.currentTimeMillis()/1000;
        nextResetTime =   now + mResetPeriod;
    }
    //Бейдж на санях
    public void addPulseBadge()
    {
        final SledgeBuilding_13 pThis = this;
        mBadgePulse = new ClickableImage("quest_badge_info.png");

        MapTouchDelegate delegate = new MapTouchDelegate() {
            @Override
            public void onTouch() {
                pThis.onClick();
            }

            @Override
            public void onShouldBeRemoved()
            {
            }
        };
        mBadgePulse.setDelegate(delegate);

        // x is the sprite's x plus half the sprite width plus half the badge width plus the offset
        // (-20); y is the sprite's top plus 20.
        mBadgePulse.setPosition(spr.getPosition().x + spr.getContentSizeRef().width / 2 + mBadgePulse.getContentSizeRef().width / 2  + mBadgeOffset.x,
                                spr.getPosition().y + mBadgeOffset.y + spr.getContentSizeRef().height);

        // Scales to 1.1 and then to 0.9, 0.25 s each, repeated until stopAllActions is called.
        CCSequence seq = CCSequence.actions(CCScaleTo.action(0.25f, 1.1f),
                                            CCScaleTo.action(0.25f, 0.9f));

        mBadgePulse.runAction(CCRepeatForever.action(seq));

        CCNode mapNode = ServiceLocator.getGraphicsService().getNode("map");
        mapNode.addChild(mBadgePulse, 5);
        _map.getGraphicsMap().addClickableObject(mBadgePulse, true);
        _map.addSecondaryObject(mBadgePulse);

        haveBadge = true;
    }

    /**
     * Shows both badges again and places them at the sprite's new position, using the same
     * formulas as at creation.
     */
    @Override
    public void onRelocateEnded()
    {
        if (mBadge != null){
            mBadge.setVisible(true);
            mBadge.setPosition(spr.getPosition().x + spr.getContentSizeRef().width / 2 + mBadge.getContentSizeRef().width / 2  + SledgeBuilding_13.this.mBadgeStandartOffset.x,
                SledgeBuilding_13.this.spr.getPosition().y + SledgeBuilding_13.this.mBadgeStandartOffset.y + SledgeBuilding_13.this.spr.getContentSizeRef().height);
        }
        if(mBadgePulse != null){
            mBadgePulse.setVisible(true);
            mBadgePulse.setPosition(spr.getPosition().x + spr.getContentSizeRef().width / 2 + mBadgePulse.getContentSizeRef().width / 2  + SledgeBuilding_13.this.mBadgeOffset.x,
                SledgeBuilding_13.this.spr.getPosition().y + SledgeBuilding_13.this.mBadgeOffset.y + SledgeBuilding_13.this.spr.getContentSizeRef().height);
        }
    }

    @Override
    public void onRelocateBegan()
    {
        // Hides the badges while the building is being moved, so they do not stay at the old spot.
        if (mBadge != null){
            mBadge.setVisible(false);
        }
        if(mBadgePulse != null){
            mBadgePulse.setVisible(false);
        }
    }

    /**
     * Replaces the tier badge; a null name leaves no badge, which is how the expired state and
     * unmatched tiers show nothing.
     */
    public void addStaticBadge(String badgeName)
    {
        removeBadge();
        if (badgeName == null){
            return;
        }
        final SledgeBuilding_13 pThis = this;

        mBadge = new ClickableImage(badgeName, true);

        MapTouchDelegate delegate = new MapTouchDelegate()
        {
            @Override
            public void onTouch()
            {
                // Touches act only when the placing layer is in mode 0; the pulse badge does not
                // check this.
                if (MapPlacingLayer.instance().mode() == 0){
                    pThis.onClick();
                }
            }

            @Override
            public void onShouldBeRemoved()
            {
            }
        };
        mBadge.setDelegate(delegate);

        mBadge.setPosition(spr.getPosition().x + spr.getContentSizeRef().width / 2 + mBadge.getContentSizeRef().width / 2  + SledgeBuilding_13.this.mBadgeStandartOffset.x,
                           spr.getPosition().y + SledgeBuilding_13.this.mBadgeStandartOffset.y + spr.getContentSizeRef().height);

        CCNode mapNode = ServiceLocator.getGraphicsService().getNode("map");
        mapNode.addChild(mBadge, 5);


        CCSequence seq = CCSequence.actions(CCScaleTo.action(0.25f, 1.1f),
                                            CCScaleTo.action(0.25f, 0.9f));

        mBadge.runAction(CCRepeatForever.action(seq));
        _map.getGraphicsMap().addClickableObject(mBadge, true);
        _map.addSecondaryObject(mBadge);
    }

    /**
     * While waiting, tiers 0, 1 and 2 map to gift2, gift3 and gift4, and any other tier falls
     * through to quest_badge_build.png. While ready they map to gift5, gift6 and gift1, and any
     * other tier returns null. Expired also returns null.
     */
    private String getBadgeName(int presentState, int present)
    {
        if (mCurrentPresentState == STATE_WAITING_FOR_PRESENT)
        {
            if (present == 0)
                return "xmas_sleigh_gift2.png";
            if (present == 1)
                return "xmas_sleigh_gift3.png";
            if (present == 2)
                return "xmas_sleigh_gift4.png";
        }
        else if (mCurrentPresentState == STATE_PRESENT_READY)
        {
            if (present == 0)
                return "xmas_sleigh_gift5.png";
            else if(present == 1)
                return "xmas_sleigh_gift6.png";
            else if(present == 2)
                return "xmas_sleigh_gift1.png";
            else
                return null;
        }
        else if (mCurrentPresentState == STATE_EVENT_EXPIRED)
            return null;

        return "quest_badge_build.png";
    }

    public void removeBadge()
    {
        // The null guard makes repeated calls harmless; the badge is stopped, detached and
        // unregistered from the map before the field is cleared.
        if (mBadge != null)
        {
            mBadge.stopAllActions();
            mBadge.removeFromParentAndCleanup(true);
            _map.getGraphicsMap().removeClickableObject(mBadge);
            _map.removeSecondaryObject(mBadge);
            mBadge = null;
        }
    }

    public void removePulseBadge()
    {
        if(mBadgePulse != null)
        {
            mBadgePulse.stopAllActions();
            mBadgePulse.removeFromParentAndCleanup(true);
            _map.getGraphicsMap().removeClickableObject(mBadgePulse);
            _map.removeSecondaryObject(mBadgePulse);
            mBadgePulse = null;
        }
    }

    @Override
    public void update()
    {
        if (!ServiceLocator.getGameService().isGuestMode()){
            if (mCurrentPresentState != STATE_EVENT_EXPIRED){
                // 0 marks a building with no period yet, such as a new one or one loaded without a
                // saved time.
                if (nextResetTime == 0){
                    getNewResetTime();
                }
                checkCurrentPresent();
                long now = System.currentTimeMillis()/1000;
                // When the period ends with a present due, it becomes ready. Below the
                // first count, the timer restarts instead.
                if (nextResetTime <= now && mCurrentPresentState == STATE_WAITING_FOR_PRESENT){
                    if (mCurrentPresent != -1){
                        mCurrentPresentState = STATE_PRESENT_READY;
                        showEffect(BAG_2_PRESENT_EFFECT);
                    } else {
                        getNewResetTime();
                    }
                }
            }
        }

        // Only a waiting building expires here; a ready present stays claimable after the event
        // ends, and this check also runs in guest mode.
        if (mCurrentPresentState == STATE_WAITING_FOR_PRESENT && eventExpired())
        {
            mCurrentPresentState = STATE_EVENT_EXPIRED;
        }

        super.update();
    }

    @Override
    public void removeSelfFromGame()
    {

        super.removeSelfFromGame();
        // Both badges are detached from the map after the base removal.
        removeBadge();
        removePulseBadge();
    }

    /**
     * With a present due, this removes the current count of mResource, otherwise it applies 0.
     */
    private void clipResources()
    {
        long finalValue = 0;
        if (mCurrentPresent != -1){
            finalValue = ServiceLocator.getProfileState().getResourceManager().resourceCount(mResource);
        }

        // Applies the negated count, for example -25 for a count of 25.
        ServiceLocator.getProfileState().getResourceManager().applyResource(mResource, -finalValue);
    }

    public int getCurrentPresent(){
        return mCurrentPresent;
    }

    public int getCurrentPresentState(){
        return mCurrentPresentState;
    }

    public long getNextResetTime(){
        return nextResetTime;
    }

    @Override
    public boolean isMonument(){
        return (mCurrentPresentState == STATE_EVENT_EXPIRED);
    }

    /**
     * The event counts as expired when no active event of type "sledge13" exists.
     */
    private boolean eventExpired(){
        return (ServiceLocator.getEvents().getActiveEventByType("sledge13") == null);
    }

    private void showEffect(final String effect){
        // The sound plays at once, while the visual is queued onto the OpenGL thread and reads the
        // sprite centre when it runs.
        SoundSystem.playSound(R.raw.upgrade);

        CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
            public void run() {
                float midW = spr.getContentSize().width/2;
                float midH = spr.getContentSize().height/2;
                CGPoint point = CGPoint.ccp(spr.getPosition().x + midW, spr.getPosition().y + midH);
                if (effect.equals("snow")){
                    Effects.snow(point);
                }else if (effect.equals("flower")){
                    Effects.shine(point);
                }else if (effect.equals("heart")){
                    Effects.heartShine(point);
                }
            }
        });
    }

    /**
     * Affects only periods started later; the current nextResetTime is unchanged.
     */
    public void setResetTime(int newTime){
        mResetPeriod = newTime;
    }

    /**
     * Sets the state without redrawing; the next checkCurrentPresent call updates the badge.
     */
    public void setCurrentPresentState(int newState){
        mCurrentPresentState = newState;
    }
};
