/*
 * Runs a timed event building that hands out one present per collect cycle until the event period
 * ends. buildEnd stamps the event start, update polls the clock through checkCurrentPresent to
 * mark a present ready and show a clickable badge, and onClick collects it through
 * takeCurrentPresent, which grants bonuses and experience and then either schedules the next cycle
 * or closes the event. The times use mixed units: mEventStarted is in milliseconds, while
 * mNextPresentReadyTime and mlastPresentTakenTime are epoch seconds, so each comparison divides
 * the current millis by 1000. State, times and badge flags round-trip through dictionary and
 * loadFromDictionary, and the present state is not loaded in guest mode.
 */
package com.garsanex.android.island.buildings;

import android.util.Log;
import android.widget.LinearLayout;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.Helpers;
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
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.BuildingWindowNew;
import com.garsanex.android.island.ui.Effects;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.interval.CCScaleTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.types.CGPoint;

public class PearlCaravan extends Building {

    public static final String BUILDING_PRESENT_BADGE = "pearl_caravan_badge.png";

    public static final int STATE_PRESENT_READY = 1;
	public static final int STATE_WAITING_FOR_PRESENT = 0;
    public static final int STATE_EVENT_EXPIRED = 2;
	
	/**
	 * Experience granted on each collected present and shown in the info window.
	 */
	public static final int BUILDING_XP_COLLECT_VALUE = 19;
	
	/**
	 * Static badge shown while a present is ready. It shares the haveBadge flag with the pulse
	 * badge, so removing either badge clears the flag.
	 */
	protected ClickableImage mBadge;
	protected ClickableImage mBadgePulse;
    protected CGPoint mBadgeOffset = CGPoint.make(-20, 20);
    protected CGPoint mBadgeStandartOffset = CGPoint.ccp(-3,-9);
	protected int mCurrentPresentState = STATE_WAITING_FOR_PRESENT;
	/**
	 * Epoch seconds at which the next present becomes ready. It is -1 until first scheduled, which
	 * presentIsReady treats as already ready, so the first present is available right after
	 * building. It becomes Long.MAX_VALUE once the event is closed.
	 */
	private long mNextPresentReadyTime = -1;
    /**
     * Epoch seconds of the final collect that closed the event. It stays -1, and is left out of
     * the saved dictionary, until then.
     */
    private long mlastPresentTakenTime = -1;

    private String TAKING_PRESENT_EFFECT = "fireworks";
	
	// event duration in seconds
	private long mEventPeriod = 1087200L;
	/**
	 * Event start in milliseconds, unlike the second-based present times.
	 */
	private long mEventStarted = 0;

    public boolean isBadgeClick = false;
    public boolean haveBadge = false;


    private String mSymbol = null;
	
	public PearlCaravan (LogicMap map, String typeName) {
		super(map, typeName);
	}

	@Override
	public void buildEnd () {
        // The event clock starts only while no present time has been set, so a building restored
        // with a saved present time keeps its original start.
        if (mNextPresentReadyTime == -1) {
            mEventStarted = System.currentTimeMillis();
        }
		super.buildEnd();
	}
	
	@Override
	public void onClick () {
        // Guests cannot collect, and their clicks leave the badge state untouched.
        if (ServiceLocator.getGameService().isGuestMode())
            return;

        isBadgeClick = true;
        removePulseBadge();
		// Each click drops the pulse badge, but a present is collected only when update has
		// already marked it ready.
		if (mCurrentPresentState == STATE_PRESENT_READY) {
			takeCurrentPresent();
		}
	}
	
	@Override
	public boolean canUpgrade () {
		return false;
	}

	@Override
	public boolean isSpecialBuilding () {
		return true;
	}

	@Override
	public boolean isMonument () {
		return false;
	}
	
	@Override
	public boolean isFirstPartOnly () {
		return false;
	}
	
	@Override
	public boolean canWarehouseStore()
	{
		// Storing becomes possible only after the event period has run out.
		return eventExpired();
	}
	
	@Override
	public void buildinginfo(BuildingWindowNew.TimeListener listener, LinearLayout parentLayout) {
		parentLayout.removeAllViews();		
		
		// Stays null when the event has expired, which keeps the timeout check at the end from
		// firing.
		Integer secsLeft = null;

		if (!eventExpired())
		{
            // At most one present is pending at a time, so the count is 0 or 1.
            int presentsQuantity = (presentIsReady() ? 1 : 0);
            String valueText = String.format(Game.getStringById (R.string.cashComplexTextMoney1Value), AndroidHelpers.formatNumberWithComas2(presentsQuantity), AndroidHelpers.formatNumberWithComas(1));

            String captionText = Game.getStringById (R.string.cashComplexTextMoney2Caption);
            if(presentsQuantity == 1){
                String TimeValue = presentsQuantity + Game.getStringById(R.string.soc_pcsText);
                parentLayout.addView(constaractView(captionText, TimeValue, "gift.png", 0));
            } else {
                parentLayout.addView(constaractView(captionText, valueText, "gift.png", 0));
            }

			int style = 2;
			long secsLeftLong = 0;
			if (!nextPresentReadyAfterEnding())
			{
				// Seconds until the next present, clamped so that a very distant ready time still
				// fits an int.
				secsLeftLong = mNextPresentReadyTime - System.currentTimeMillis() / 1000;
                if (secsLeftLong > Integer.MAX_VALUE)
                    secsLeft = Integer.MAX_VALUE;
                else
				    secsLeft = (int)secsLeftLong;				
			}
			else
			{
				// The next cycle would end after the event, so the countdown runs from the last
				// taken present once it is set, and from the scheduled time before that.
				secsLeftLong = (mlastPresentTakenTime != -1 ? mlastPresentTakenTime + collectTime() : mNextPresentReadyTime) - System.currentTimeMillis()/1000;
				secsLeft = (int)secsLeftLong;
			}
            // The countdown row appears only while waiting. When the present is ready, the style
            // passed to the experience row switches to 1.
            if (!presentIsReady())
			{
				String valueText2 = String.format(Game.getStringById (R.string.cashEstimatedComplexTextValue), Helpers.timeStrSecond(secsLeft));
				parentLayout.addView(constaractView(Game.getStringById (R.string.cashEstimatedComplexTextCaption), valueText2, "cash_estimated.png", 1));
				style = 2;
			}
			else
			{
				style = 1
				;
			}
			String valueText3 = String.format(Game.getStringById (R.string.payExpComplexTextValue), BUILDING_XP_COLLECT_VALUE);
			parentLayout.addView(constaractView(Game.getStringById (R.string.payExpComplexTextCaption) + "\n", valueText3, "pay_exp.png", style));

		}
		
		if (!canWarehouseStore()) {

			// Remaining event time in seconds is the start converted to seconds plus the period,
			// minus now. Example: a start of 1,000,000,000 ms gives 1,000,000 s, plus 1,087,200 is
			// 2,087,200, so at a current time of 2,000,000 s the window shows 87,200 s left.
			String timeStr =  Helpers.timeStrSecond(AndroidHelpers.getIntValue(mEventStarted / 1000 + mEventPeriod - System.currentTimeMillis() / 1000));
			String infoStr = String.format(Game.getStringById(R.string.pearl_caravan_building_window_text), timeStr);
			parentLayout.addView(constructTextView(infoStr, "#733600", true));
		}
		else
		{
			parentLayout.addView(constructTextView(Game.getStringById(R.string.pearl_caravan_unactive_building_text), "#733600", false));
		}
		
		// Notifies the window once the countdown reaches zero or below.
		if (secsLeft != null && secsLeft <= 0)
            listener.timeIsOut();
	}
	
	private boolean nextPresentReadyAfterEnding ()
	{
		// True when a full collect cycle started now would end after the event. For example, with
		// 100 s of event left and a collectTime of 3600 s, the next present would not fit, so
		// takeCurrentPresent closes the event instead of scheduling another cycle.
		return System.currentTimeMillis() / 1000 + collectTime() > mEventStarted / 1000 + mEventPeriod;
	}
	
	private void takeCurrentPresent()
	{
		// Rolls the configured present bonus list and shows the dropped items from the sprite's
		// centre.
		Bonus bonusList = StaticInfo.getBonus("bonus_pearl_caravan_present_list");
		ArrayList<BonusDropItem> appliedBonusList = ServiceLocator.getBonuses().applyBonus(bonusList);

        float halfWidth = spr.getContentSize().width / 2;
        float halfHeight = spr.getContentSize().height / 2;
        CGPoint point = CGPoint.ccp(spr.getPosition().x + halfWidth, spr.getPosition().y + halfHeight);
        ServiceLocator.getMap().showBonuses(appliedBonusList, point);

		ServiceLocator.getProfileState().applyExp(BUILDING_XP_COLLECT_VALUE);
        showBonus(0,0,0, 0, BUILDING_XP_COLLECT_VALUE, null);

        showEffect(TAKING_PRESENT_EFFECT);

        removeBadge();

		// Schedules the next cycle only if it fits inside the event. Otherwise the state becomes
		// expired and the ready time is pushed to Long.MAX_VALUE, so presentIsReady cannot turn
		// true again, while mlastPresentTakenTime lets the info window keep counting down.
		if (!eventExpired() && !nextPresentReadyAfterEnding())
		{
			mCurrentPresentState = STATE_WAITING_FOR_PRESENT;	
			mNextPresentReadyTime = System.currentTimeMillis () / 1000 + collectTime();
		}
		else
		{
			mCurrentPresentState = STATE_EVENT_EXPIRED;
            mlastPresentTakenTime = System.currentTimeMillis () / 1000;
			mNextPresentReadyTime = Long.MAX_VALUE;
		}

        AchievementsLogic.sharedLogic().addValue(1, "count_pearl_caravan_presents_taken");
        SoundSystem.playSound(R.raw.click_to_collect_profit);
	}
	
	@Override
	public boolean canDestroy () {
        return eventExpired();
	}

	@Override
	public boolean needShowInfo()
	{
		// Info is suppressed while a present is waiting to be collected.
		return !(mCurrentPresentState == STATE_PRESENT_READY);
	}

	private boolean presentIsReady ()
	{
		// Compares epoch seconds, so a ready time of -1 counts as ready.
		return System.currentTimeMillis() / 1000 >= mNextPresentReadyTime;
	}
	
	private void checkCurrentPresent ()
	{		
		// While a present is ready, each call rebuilds the static badge, because addStaticBadge
		// removes the previous one first. An expired state set by takeCurrentPresent is replaced
		// by waiting on the next call, because its ready time is Long.MAX_VALUE.
		if (presentIsReady())
		{
			mCurrentPresentState = STATE_PRESENT_READY;
			addStaticBadge();
		}
		else
		{
			mCurrentPresentState = STATE_WAITING_FOR_PRESENT;
		}
	}

    @Override
    public int buildingExp()
    {
        return exp();
    }
	
	@Override
	public HashMap<String, Object> dictionary () {
		HashMap<String, Object> dict = super.dictionary();
		dict.put("mCurrentPresentState", mCurrentPresentState);

        dict.put("isBadgeClick", isBadgeClick);
        dict.put("haveBadge", haveBadge);

		if (true)
		{
			// Saved in milliseconds, as the field holds it.
			dict.put("mEventStarted", mEventStarted);
		}
		
		dict.put("statestarttime", _stateStartTime);
		dict.put("mNextPresentReadyTime", mNextPresentReadyTime);

        // Omitted until a final collect has closed the event, which is why loading checks for the
        // key.
        if (mlastPresentTakenTime != -1)
            dict.put("mlastPresentTakenTime", mlastPresentTakenTime);
			
		return dict;
	}

	@Override
	public void loadFromDictionary (HashMap<String, Object> dict) {		
		super.loadFromDictionary(dict);

		if (dict.containsKey("mEventStarted"))
			mEventStarted = (Long) AndroidHelpers.getLongValue(dict.get("mEventStarted"));

        // Guest mode loads only the event start, leaving the present state, times and badge flags
        // as they were.
        if (!ServiceLocator.getGameService().isGuestMode()) {
            mCurrentPresentState = (Integer) AndroidHelpers.getIntValue(dict.get("mCurrentPresentState"));
            mNextPresentReadyTime = (Long) AndroidHelpers.getLongValue(dict.get("mNextPresentReadyTime"));
            if (dict.containsKey("mlastPresentTakenTime")) {
                mlastPresentTakenTime = (Long) AndroidHelpers.getLongValue(dict.get("mlastPresentTakenTime"));
            }

            // Both badge flags are written together, so the presence of haveBadge implies
            // isBadgeClick is also present.
            if (dict.containsKey ("haveBadge")) {
                haveBadge = (Boolean) dict.get("haveBadge");
                isBadgeClick = (Boolean) dict.get("isBadgeClick");
            }
            // Re-derives the state from the loaded ready time and recreates the badge if a present
            // is already due.
            checkCurrentPresent();
        }

        // Not forced, so the symbol is set only when it differs from the cached one.
        updateSymbol(false);
	}


    public void addPulseBadge () {
        // Allows at most one pulse badge, guarded by the flag it shares with the static badge.
        if (!haveBadge)
        {
            mBadgePulse = new ClickableImage("pearl_caravan_badge.png");
            mBadgePulse.setDelegate(new MapTouchDelegate() {
                @Override
                public void onTouch() {
                    onClick();
                }

                @Override
                public void onShouldBeRemoved() {
                }
            });
            mBadgePulse.setPosition(spr.getPosition().x + spr.getContentSizeRef().width / 2 + mBadgePulse.getContentSizeRef().width / 2 + mBadgeOffset.x,
                    spr.getPosition().y + mBadgeOffset.y + spr.getContentSizeRef().height);

            // Pulses endlessly between 1.1 and 0.9 scale, taking a quarter second each way.
            CCSequence seq = CCSequence.actions(CCScaleTo.action(0.25f, 1.1f), CCScaleTo.action(0.25f, 0.9f));
            mBadgePulse.runAction(CCRepeatForever.action(seq));

            // Added to the map node and registered as a clickable secondary object;
            // removePulseBadge undoes all three steps.
            ServiceLocator.getGraphicsService().getNode("map").addChild(mBadgePulse, 5);

            _map.getGraphicsMap().addClickableObject(mBadgePulse, true);
            _map.addSecondaryObject(mBadgePulse);
            haveBadge = true;
        }
    }

    @Override
    public void onRelocateEnded ()
    {
        if (mBadge != null)
        {
            mBadge.setVisible(true);
            mBadge.setPosition(spr.getPosition().x + spr.getContentSizeRef().width / 2 + mBadge.getContentSizeRef().width / 2 + mBadgeStandartOffset.x,
                    spr.getPosition().y + mBadgeStandartOffset.y + spr.getContentSizeRef().height);
        }
        if (mBadgePulse != null) {
            mBadgePulse.setPosition(spr.getPosition().x + spr.getContentSizeRef().width / 2 + mBadgePulse.getContentSizeRef().width / 2 + mBadgeOffset.x,
                    spr.getPosition().y + mBadgeOffset.y + spr.getContentSizeRef().height);
        }

        // Forced so the symbol is reapplied after the move even if it is unchanged.
        updateSymbol(true);
		Log.e("","Relocate Ended!");
    }

    @Override
    public void onRelocateBegan()
    {
        if (mBadge != null)
        {
            mBadge.setVisible(false);
        }
        if (mBadgePulse != null) {
            mBadgePulse.setVisible(false);
        }

        updateSymbol(true);
    }

    public void addStaticBadge ()
    {
        // Removes the old static badge first so that only one exists.
        removeBadge();

        mBadge = new ClickableImage("pearl_caravan_badge.png");
        mBadge.setDelegate(new MapTouchDelegate() {
            @Override
            public void onTouch() {
                // Touches act only when the placing layer reports mode 0.
                if (MapPlacingLayer.instance().mode() == 0)
                    onClick();
            }

            @Override
            public void onShouldBeRemoved() {
            }
        });
        mBadge.setPosition(spr.getPosition().x + spr.getContentSizeRef().width / 2 - 15 + mBadge.getContentSizeRef().width / 2 + mBadgeStandartOffset.x,
                spr.getPosition().y + mBadgeStandartOffset.y + spr.getContentSizeRef().height -7);
        ServiceLocator.getGraphicsService().getNode("map").addChild(mBadge, 5);

        _map.getGraphicsMap().addClickableObject(mBadge, true);
        _map.addSecondaryObject(mBadge);
        haveBadge = true;

    }

    /**
     * Undoes the three registrations made in addStaticBadge, and does nothing if no badge exists.
     */
    public void removeBadge () {
        if (mBadge != null) {
            mBadge.removeFromParentAndCleanup(true);
            _map.getGraphicsMap().removeClickableObject(mBadge);
            _map.removeSecondaryObject(mBadge);
            mBadge = null;

            haveBadge = false;
        }
    }

    public void removePulseBadge () {
        if (mBadgePulse != null) {
            // Stops the repeating scale action before detaching the node.
            mBadgePulse.stopAllActions();
            mBadgePulse.removeFromParentAndCleanup(true);
            _map.getGraphicsMap().removeClickableObject(mBadgePulse);
            _map.removeSecondaryObject(mBadgePulse);
            mBadgePulse = null;

            haveBadge = false;
        }
    }
	
	@Override
	public void update() {
        // Guests never see presents become ready; for them only the symbol is refreshed.
        if (!ServiceLocator.getGameService().isGuestMode())
            checkCurrentPresent();

        updateSymbol(false);
		super.update();
	}
	
	@Override
	public void removeSelfFromGame() {
		super.removeSelfFromGame();
		// The static badge is a separate node on the map, so it has to be removed explicitly.
		removeBadge();
	}
	
	public int getCurrentPresentState ()
	{
		return mCurrentPresentState;
	}

	private boolean eventExpired()
	{
		// The event end in seconds is mEventStarted/1000 plus mEventPeriod, and the event counts
		// as expired from that second onward.
		return System.currentTimeMillis() / 1000 >= mEventStarted / 1000 + mEventPeriod;
	}

    private void showEffect (final String effect)
    {
        // Queued on the OpenGL view's thread so the effect nodes are created there; the sprite
        // position is read when the task runs.
        CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
            @Override
            public void run() {
                float halfWidth = spr.getContentSize().width / 2;
                float halfHeight = spr.getContentSize().height / 2;
                CGPoint point = CGPoint.ccp(spr.getPosition().x + halfWidth, spr.getPosition().y + halfHeight);

                if (effect.equals("snow")) {
                    Effects.snow(point);
                } else if (effect.equals("flower")) {
                    Effects.shine(point);
                } else if (effect.equals("heart")) {
                    Effects.heartShine(point);
                } else if (effect.equals("fireworks")) {
                    Effects.fireworksEffect(point, "fire.png", 200);
                }
            }
        });
    }

    public void setCurrentPresentState (int presentState)
    {
        mCurrentPresentState = presentState;
    }

    public void updateSymbol (boolean force)
    {
        String newSymbol = getBuildingSymbol();
        if (mSymbol!= newSymbol || force) {
            mSymbol = newSymbol;
            setSymbol(mSymbol);
        }
    }

    public String getBuildingSymbol () {
        // Outside guest mode the symbol reflects whether the event has expired; in guest mode the
        // event end is compared with the clock directly.
        if (!ServiceLocator.getGameService().isGuestMode())
            return  (eventExpired() ? "pearl_caravan_inactive" : "pearl_caravan");
        else
            return (mEventStarted / 1000 + mEventPeriod > System.currentTimeMillis()/1000 ? "pearl_caravan_inactive" : "pearl_caravan");
    }

    @Override
    public void removeSelf () {
        super.removeSelf();
        // The badge is cleared only once the event is over.
        if (eventExpired())
            removeBadge();
    }

    public long getNextPresentReadyTime () {
        return mNextPresentReadyTime;
    }
}
