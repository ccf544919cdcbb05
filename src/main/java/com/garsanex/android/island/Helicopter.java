/*
 * Animates a helicopter node that lands on and takes off from a map building, driving every phase
 * with chained cocos2d actions rather than per-frame updates. The node itself carries movement and
 * timers. The blade frames run on baseSprite, and the shadow's offset, scale and fade run on
 * shadowSprite, so a blade change never cancels a flight. A landing loops the blades, eases the
 * node to its landing point and shrinks the shadow, then plays the stop animation and holds a
 * fixed frame. Once startHelicopter is called, the node waits, spins up, climbs, crosses to the
 * far end, jumps back to its start, waits again and lands, choosing points by the current map
 * index.
 */
package com.garsanex.android.island;

import com.garsanex.android.common.CallFuncDelegate;
import com.garsanex.android.island.buildings.HelicopterArea;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.map.MapSecondaryObject;
import com.garsanex.android.island.services.ServiceLocator;

import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.ease.CCEaseIn;
import org.cocos2d.actions.ease.CCEaseOut;
import org.cocos2d.actions.instant.CCCallFunc;
import org.cocos2d.actions.interval.CCAnimate;
import org.cocos2d.actions.interval.CCDelayTime;
import org.cocos2d.actions.interval.CCFadeTo;
import org.cocos2d.actions.interval.CCMoveTo;
import org.cocos2d.actions.interval.CCScaleTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.actions.interval.CCSpawn;
import org.cocos2d.nodes.CCAnimation;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.nodes.CCSpriteFrame;
import org.cocos2d.nodes.CCSpriteFrameCache;
import org.cocos2d.types.CGPoint;

public class Helicopter extends CCNode implements MapSecondaryObject {
	/**
	 * Durations are in seconds of action time. HELICOPTER_LAND_TIME is the wait on the ground
	 * before take-off, and HELICOPTER_HIDE_TIME is the wait after flying away before the next
	 * landing.
	 */
	public static final float HELICOPTER_FLYAWAY_DURATION = 10.0f;
	public static final float HELICOPTER_LANDING_DURATION = 6.0f;
	/**
	 * Shadow values for the two states: on the ground it is darker (opacity 120 of 255) at normal
	 * scale, and in flight it is fainter (50) and 1.3 times larger.
	 */
	public static final int HELICOPTER_SHADOW_LAND_OPACITY = 120;
	public static final float HELICOPTER_SHADOW_LAND_SCALE = 1.0f;
	public static final int HELICOPTER_SHADOW_FLY_OPACITY = 50;
	public static final float HELICOPTER_SHADOW_FLY_SCALE = 1.3f;
	public static final float HELICOPTER_LAND_TIME = 30.0f;
	public static final int HELICOPTER_HIDE_TIME = 60;

	/**
	 * Points for map index 0. HELICOPTER_POSITION_END is also the exit point on every other map,
	 * because flyAway always moves there.
	 */
	public static final CGPoint HELICOPTER_POSITION_START = CGPoint.ccp(1660, 730);
	public static final CGPoint HELICOPTER_POSITION_END = CGPoint.ccp(-400, 630);
	public static final CGPoint HELICOPTER_POSITION_LAND = CGPoint.ccp(1397, 600);
	public static final CGPoint HELICOPTER_POSITION_FLYAWAY = CGPoint.ccp(1260, 730);
	
	/**
	 * Points for any map index other than 0, where the constructor also mirrors the node.
	 */
	public static final CGPoint HELICOPTER_POSITION_START_MAP3 = CGPoint.ccp(-250, 900);
	public static final CGPoint HELICOPTER_POSITION_LAND_MAP3 = CGPoint.ccp(35, 775);
	public static final CGPoint HELICOPTER_POSITION_LAND_MAP3_AREA_BROKEN = CGPoint.ccp(70, 782);
	
	/**
	 * Offsets are positions relative to this node, since the shadow is its child, and they are
	 * mirrored with it when scaleX is -1.
	 */
	public static final CGPoint HELICOPTER_SHADOW_FLY_OFFSET = CGPoint.ccp(100, -60);
	public static final CGPoint HELICOPTER_SHADOW_LAND_OFFSET = CGPoint.ccp(15, -25);

	CCSprite baseSprite;
	CCSprite shadowSprite;
	CCAnimation flyAnimation;
	CCAnimation stopAnimation;
	CCAnimation startAnimation;
	
	/**
	 * Building the helicopter belongs to; only landHelicopterMap3 reads it, to pick its landing
	 * spot.
	 */
	private Building mParent;
	
	public CCAnimation getFlyAnimation() {
		return flyAnimation;
	}
	public void setFlyAnimation(CCAnimation flyAnimation) {
		this.flyAnimation = flyAnimation;
	}
	public CCAnimation getStopAnimation() {
		return stopAnimation;
	}
	public void setStopAnimation(CCAnimation stopAnimation) {
		this.stopAnimation = stopAnimation;
	}
	
	public CCAnimation getStartAnimation() {
		return startAnimation;
	}
	public void setStartAnimation(CCAnimation startAnimation) {
		this.startAnimation = startAnimation;
	}
	public CCSprite getBaseSprite() {
		return baseSprite;
	}
	public void setBaseSprite(CCSprite baseSprite) {
		this.baseSprite = baseSprite;
	}
	public CCSprite getShadowSprite() {
		return shadowSprite;
	}
	public void setShadowSprite(CCSprite shadowSprite) {
		this.shadowSprite = shadowSprite;
	}

	public Helicopter(Building parent)
	{
		// Map 0 starts at the first start point; every other map uses the second one and flips the
		// node horizontally with scaleX -1, which mirrors its children too.
		if(ServiceLocator.getGameService().getCurrentMapIndex() == 0) {
			setPosition(HELICOPTER_POSITION_START);
		} else {
			setPosition(HELICOPTER_POSITION_START_MAP3);
			setScaleX(-1);
		}
		
		mParent = parent;
		
		setAnchorPoint(0.0f, 0.0f);
		
		// Animations come by name from a shared cache; they are fetched once here and reused on
		// every cycle.
		setFlyAnimation(AnimationCache.sharedCache().animation("helicopter_fly"));
		setStopAnimation(AnimationCache.sharedCache().animation("helicopter_stop"));
		setStartAnimation(AnimationCache.sharedCache().animation("helicopter_start"));
		
		
		// The shadow starts with its in-flight offset, opacity and scale, because the helicopter
		// begins in the air at its start point.
		shadowSprite = CCSprite.sprite("hotel_atlas_shadow1.png", true);
		shadowSprite.setPosition(HELICOPTER_SHADOW_FLY_OFFSET);
		shadowSprite.setOpacity(HELICOPTER_SHADOW_FLY_OPACITY);
		shadowSprite.setScale(HELICOPTER_SHADOW_FLY_SCALE);
		this.addChild(shadowSprite);
		
		// Added after the shadow, so it draws on top; its frames are replaced by the blade
		// animations.
		baseSprite = CCSprite.sprite("hotel_atlas_shadow1.png", true);
		this.addChild(baseSprite);
	}
	
	public void rotateBlades()
	{
		// Clearing baseSprite's actions first keeps a leftover start or stop animation from
		// competing with the endless fly loop for the same frames. Only frame actions live on
		// baseSprite, so the node's movement is untouched.
		baseSprite.stopAllActions();
	
		CCAnimate action = CCAnimate.action(flyAnimation);
		CCRepeatForever r = CCRepeatForever.action(action);
		baseSprite.runAction(r);
	}
	
	public void startBlades()
	{
		baseSprite.stopAllActions();
	
		CCAnimate action = CCAnimate.action(startAnimation);
		
		
		
		CCCallFunc callF = CCCallFunc.action(new CallFuncDelegate()
		{
			@Override
			public void invoke()
			{
				launchHelicopter();
			}
		}, "invoke");
		
		// The start animation plays once, and launchHelicopter begins the climb only after its
		// last frame.
		CCSequence seq = CCSequence.actions(action, callF);
		
		baseSprite.runAction(seq);
	}

	public void startHelicopter()
	{
		baseSprite.stopAllActions();
		
		// The delay runs on the node rather than on baseSprite, so the stopAllActions calls in the
		// blade methods cannot cancel it; after 30 seconds startBlades runs.
		CCSequence seq = CCSequence.actions(CCDelayTime.action(Helicopter.HELICOPTER_LAND_TIME), CCCallFunc.action(new CallFuncDelegate()
		{
			@Override
			public void invoke() {
				startBlades();
			}
		}, "invoke"));
		
		runAction(seq);
	}
	
	public void stopHelicopter()
	{
		CCSpriteFrameCache ss = CCSpriteFrameCache.sharedSpriteFrameCache();
		ss = CCSpriteFrameCache.sharedSpriteFrameCache();
		CCSpriteFrame sf = ss.spriteFrameByName("helicopter_stop_13.png");
		
		// Holds the blades on one still frame from the shared frame cache after the stop animation
		// has run.
		baseSprite.setDisplayFrame(sf);
	}
	
	public void stopBlades()
	{
		baseSprite.stopAllActions();
	
		CCAnimate action = CCAnimate.action(stopAnimation);
		
		CCCallFunc callF = CCCallFunc.action(new CallFuncDelegate()
		{
			@Override
			public void invoke() {
				stopHelicopter();
			}
		}, "invoke");
		
		
		// The stop animation plays first and the still frame is set afterwards, so the blades end
		// on a fixed pose.
		CCSequence seq = CCSequence.actions(action, callF);
		
		baseSprite.runAction(seq);
	}

	public void flyAway()
	{
		CGPoint start = ServiceLocator.getGameService().getCurrentMapIndex() == 0 ? Helicopter.HELICOPTER_POSITION_START : Helicopter.HELICOPTER_POSITION_START_MAP3;
		// Eases in (rate 2) toward HELICOPTER_POSITION_END over 10 seconds, then a zero-duration
		// move puts the node back on this map's start point so the next landing begins there.
		CCSequence move1 = CCSequence.actions(CCEaseIn.action(CCMoveTo.action(Helicopter.HELICOPTER_FLYAWAY_DURATION, Helicopter.HELICOPTER_POSITION_END), 2.0f), CCMoveTo.action(0.0f, start));
		
		// hideAway is chained after that reset, so the 60-second wait begins only once the node is
		// back at its start.
		CCSequence seq = CCSequence.actions(move1, CCCallFunc.action(new CallFuncDelegate()
		{
			@Override
			public void invoke()
			{
				hideAway();
			}
		}, "invoke"));
		
		runAction(seq);
	}
	
	public void fly()
	{
		// Starts the cycle with a landing, not with a flight across.
		landHelicopter();
	}
	
	public void flyMap3() {
		landHelicopterMap3();
	}
	
	public void hideAway()
	{
		CCSequence seq = CCSequence.actions(CCDelayTime.action(Helicopter.HELICOPTER_HIDE_TIME), CCCallFunc.action(new CallFuncDelegate()
		{
			@Override
			public void invoke()
			{
				// The map index is read when the wait ends, not when it starts, so the landing
				// matches whatever map is current at that moment.
				if (ServiceLocator.getGameService().getCurrentMapIndex() == 0) {
					landHelicopter();
				} else {
					landHelicopterMap3();
				}
			}
		}, "invoke"));
		
		runAction(seq);
	}
	
	public void launchHelicopter()
	{
		rotateBlades();
		
		// Take-off reuses the 6-second landing duration; the rate 3 ease-in starts the climb
		// slowly and speeds it up.
		CCEaseIn move = CCEaseIn.action(CCMoveTo.action(Helicopter.HELICOPTER_LANDING_DURATION, Helicopter.HELICOPTER_POSITION_FLYAWAY), 3.0f);
		

		
		// Shadow offset, scale and opacity go back to their in-flight values together in one
		// CCSpawn, in parallel with the climb and over the same 6 seconds.
		CCEaseIn moveShadow = CCEaseIn.action(CCMoveTo.action(Helicopter.HELICOPTER_LANDING_DURATION, Helicopter.HELICOPTER_SHADOW_FLY_OFFSET), 3.0f);
		CCEaseOut scaleShadow = CCEaseOut.action(CCScaleTo.action(Helicopter.HELICOPTER_LANDING_DURATION, Helicopter.HELICOPTER_SHADOW_FLY_SCALE), 2.0f);
		CCEaseOut fosShadow = CCEaseOut.action(CCFadeTo.action(Helicopter.HELICOPTER_LANDING_DURATION, Helicopter.HELICOPTER_SHADOW_FLY_OPACITY), 2.0f);
		CCSpawn spawnShadow = CCSpawn.actions(moveShadow, scaleShadow, fosShadow);
		
		shadowSprite.runAction(spawnShadow);
		// flyAway starts only when the node's climb completes; the shadow spawn runs on its own
		// sprite and is not waited for.
		CCSequence seq = CCSequence.actions(move,
		CCCallFunc.action(new CallFuncDelegate()
		{
			@Override
			public void invoke() 
			{
				flyAway();
			}
		}, "invoke"));
				
		runAction(seq);
	}

	public void landHelicopter()
	{
		rotateBlades();
		
		CCEaseOut move = CCEaseOut.action(CCMoveTo.action(Helicopter.HELICOPTER_LANDING_DURATION, Helicopter.HELICOPTER_POSITION_LAND), 0.8f);
		// The shadow moves closer, shrinks back to scale 1 and darkens to opacity 120 over the
		// same 6 seconds as the descent.
		CCEaseOut moveShadow = CCEaseOut.action(CCMoveTo.action(Helicopter.HELICOPTER_LANDING_DURATION, Helicopter.HELICOPTER_SHADOW_LAND_OFFSET), 2.0f);
		CCEaseOut scaleShadow = CCEaseOut.action(CCScaleTo.action(Helicopter.HELICOPTER_LANDING_DURATION, Helicopter.HELICOPTER_SHADOW_LAND_SCALE), 2.0f);
		CCEaseOut fosShadow = CCEaseOut.action(CCFadeTo.action(Helicopter.HELICOPTER_LANDING_DURATION, Helicopter.HELICOPTER_SHADOW_LAND_OPACITY), 2.0f);
		
		CCSpawn spawnShadow = CCSpawn.actions(moveShadow, scaleShadow, fosShadow);
		
		shadowSprite.runAction(spawnShadow);
				
		// stopBlades is chained after the move, so the blades spin down only after touchdown.
		CCSequence seq = CCSequence.actions(move,
		CCCallFunc.action(new CallFuncDelegate()
		{
			@Override
			public void invoke() 
			{
				stopBlades();
			}
		}, "invoke"));		
		
		runAction(seq);
		runAction(move);
	}
	
	public void landHelicopterMap3() {
		rotateBlades();
		
		// Same steps as landHelicopter; only the target point differs, and it depends on the
		// parent building.
		CCMoveTo pathLand = CCMoveTo.action(Helicopter.HELICOPTER_LANDING_DURATION, Helicopter.HELICOPTER_POSITION_LAND_MAP3);
		// a helicopter area that is not in state 3 gets a shifted landing spot
		if (mParent != null && mParent instanceof HelicopterArea && mParent.state() != 3) {
			pathLand = CCMoveTo.action(Helicopter.HELICOPTER_LANDING_DURATION, Helicopter.HELICOPTER_POSITION_LAND_MAP3_AREA_BROKEN);
		}
		CCEaseOut move = CCEaseOut.action(pathLand, 0.8f);
		CCEaseOut moveShadow = CCEaseOut.action(CCMoveTo.action(Helicopter.HELICOPTER_LANDING_DURATION, Helicopter.HELICOPTER_SHADOW_LAND_OFFSET), 2.0f);
		CCEaseOut scaleShadow = CCEaseOut.action(CCScaleTo.action(Helicopter.HELICOPTER_LANDING_DURATION, Helicopter.HELICOPTER_SHADOW_LAND_SCALE), 2.0f);
		CCEaseOut fosShadow = CCEaseOut.action(CCFadeTo.action(Helicopter.HELICOPTER_LANDING_DURATION, Helicopter.HELICOPTER_SHADOW_LAND_OPACITY), 2.0f);
		
		CCSpawn spawnShadow = CCSpawn.actions(moveShadow, scaleShadow, fosShadow);
		
		shadowSprite.runAction(spawnShadow);
				
		CCSequence seq = CCSequence.actions(move,
		CCCallFunc.action(new CallFuncDelegate()
		{
			@Override
			public void invoke() 
			{
				stopBlades();
			}
		}, "invoke"));		
		
		runAction(seq);
		runAction(move);
	}
	
	@Override
	public void reset() {
		// Removing with cleanup also stops the node's running actions, so no pending wait or
		// callback can restart the cycle after removal.
		removeFromParentAndCleanup(true);
	}
	
	/**
	 * All motion comes from queued actions, so the per-second and per-frame hooks have nothing to
	 * do.
	 */
	@Override
	public void updatePerSecond() {

	}

	@Override
	public void update(float dt) {

	}
}
