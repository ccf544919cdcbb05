/*
 * Moves a helicopter and its shadow through an endless cycle: landAtPad, startHover, stopAndHover,
 * hoverThenLand, startLanding, moveToHover, returnToSpawn, idleBeforeLanding, and back to
 * landAtPad. Each step starts the next through a NoOpCallback wrapped by org.cocos2d.a.c.a_2.a and
 * placed after the step's action inside n.a, so once landNow starts the cycle it needs no outside
 * calls. Animation frames come from AnimationCache by name, and the fixed coordinates are the
 * static positions at the bottom.
 */
package com.garsanex.android.island;

import com.garsanex.android.common.NoOpCallback;
import com.garsanex.android.island.building2.Updatable;

import org.cocos2d.a.a.c;
import org.cocos2d.a.d.j;
import org.cocos2d.a.d.m;
import org.cocos2d.a.d.n;
import org.cocos2d.a.d.o;
import org.cocos2d.h.f;
import org.cocos2d.h.g;
import org.cocos2d.h.h;
import org.cocos2d.h.i;
import org.cocos2d.m.d;

public class HelicopterNode extends f implements Updatable {

	/**
	 * Filled from AnimationCache in the constructor; startFlying uses it.
	 */
	org.cocos2d.h.a_2 flyAnimation;
	public void setFlyAnimation(org.cocos2d.h.a_2 flyAnimation) {
		this.flyAnimation = flyAnimation;
	}
	
	org.cocos2d.h.a_2 stopAnimation;
	public void setStopAnimation(org.cocos2d.h.a_2 stopAnimation) {
		this.stopAnimation = stopAnimation;
	}
	
	org.cocos2d.h.a_2 startAnimation;
	public void setStartAnimation(org.cocos2d.h.a_2 startAnimation) {
		this.startAnimation = startAnimation;
	}
	
	g shadowSprite;
	g bodySprite;
	
	public HelicopterNode() {
		
		setPosition(HelicopterNode.spawnPosition);
		setAnchorPoint(0, 0);
		
		setFlyAnimation(AnimationCache.getInstance().getAnimation("helicopter_fly"));
		setStopAnimation(AnimationCache.getInstance().getAnimation("helicopter_stop"));
		setStartAnimation(AnimationCache.getInstance().getAnimation("helicopter_start"));
		
		// The shadow starts with the same offset, 1.3 scale and a_ value of 50 that moveToHover's
		// shadow actions end at. landAtPad instead moves it toward shadowLandOffset, scale 1.0 and
		// 120.
		shadowSprite = g.a("hotel_atlas_shadow1.png", true);
		shadowSprite.setPosition(shadowHoverOffset);
		shadowSprite.a_(50);
		shadowSprite.setScale(1.3f);
		addChild(shadowSprite);
		
		
		// The body's look after this comes from the animations and the stop frame run on it.
		bodySprite = g.a("hotel_atlas_shadow1.png", true);
		addChild(bodySprite);

	}
	
	public void startFlying() {
		// body animation
		bodySprite.stopAllActions();
		
		org.cocos2d.a.d.a_2 animateBody = org.cocos2d.a.d.a_2.a(flyAnimation);
		bodySprite.runAction(c.a(animateBody));
	}
	
	public void startLanding() {
		
		// Stops the body's running animation before the start animation runs; when that finishes,
		// moveToHover is called.
		bodySprite.stopAllActions();
		
		org.cocos2d.a.d.a_2 animateBody = org.cocos2d.a.d.a_2.a(startAnimation);

		bodySprite.runAction(n.a(animateBody, org.cocos2d.a.c.a_2.a(new NoOpCallback() { public void invoke() {	moveToHover(); }}, "invoke")));
	}

	public void hoverThenLand() {
		
		bodySprite.stopAllActions();
		
		// Waits with org.cocos2d.a.d.d.d(30) on the node itself, then calls startLanding.
		runAction(n.a( org.cocos2d.a.d.d.d(30), org.cocos2d.a.c.a_2.a(new NoOpCallback() { public void invoke() { startLanding(); }}, "invoke")));
	}
	
	public void stopAndHover() {
		
		// Shows the named frame helicopter_stop_14.png on the body, then waits 30 before
		// hoverThenLand.
		i.a();
        h frame = i.a().a("helicopter_stop_14.png");
		bodySprite.c(frame);
		
		runAction(n.a( org.cocos2d.a.d.d.d(30), org.cocos2d.a.c.a_2.a(new NoOpCallback() { public void invoke() { hoverThenLand(); }}, "invoke")));
		
	}
	
	
	public void startHover() {
		
		// body animation
		bodySprite.stopAllActions();
		
		org.cocos2d.a.d.a_2 animateBody = org.cocos2d.a.d.a_2.a(stopAnimation);

		// Plays the stop animation once, then calls stopAndHover.
		bodySprite.runAction(n.a(animateBody, org.cocos2d.a.c.a_2.a(new NoOpCallback() { public void invoke() {	stopAndHover(); }}, "invoke")));
	}
	
	public void returnToSpawn() {
	

		// Goes to leftExitPosition over 10, wrapped with a factor of 2, then to spawnPosition with
		// a duration argument of 0, then calls idleBeforeLanding.
		org.cocos2d.a.b.e acc = org.cocos2d.a.b.e.a(j.b(10, HelicopterNode.leftExitPosition), 2);
		runAction(n.a(n.a(acc, j.b(0, spawnPosition)), org.cocos2d.a.c.a_2.a(new NoOpCallback() { public void invoke() {	idleBeforeLanding(); }}, "invoke")));
	}

	public void idleBeforeLanding() {
		
		// Waits 60 at the spawn point before landing again.
		runAction(n.a( org.cocos2d.a.d.d.d(60), org.cocos2d.a.c.a_2.a(new NoOpCallback() { public void invoke() { landAtPad(); }}, "invoke")));
	}
	
	public void moveToHover() {
		
		startFlying();
		
		// Goes from the landing spot to hoverPosition over 6 while the shadow returns to its hover
		// offset, scale and a_ value.
		org.cocos2d.a.b.e moveToHover = org.cocos2d.a.b.e.a(j.b(6, HelicopterNode.hoverPosition), 3);

		o shadowMove = o.a(
			org.cocos2d.a.b.e.a(j.b(6, HelicopterNode.shadowHoverOffset), 3), 
			org.cocos2d.a.b.f.a(m.a(6, 1.3f), 2), 
			org.cocos2d.a.b.f.a(org.cocos2d.a.d.g.a(6, 50), 2));
		
		shadowSprite.runAction(shadowMove);
		
		runAction(n.a(moveToHover, org.cocos2d.a.c.a_2.a(new NoOpCallback() { public void invoke() {	returnToSpawn(); }}, "invoke")));
	}
	
	public void landAtPad() {
		
		startFlying();
				
		// The body flies toward landingPosition over 6; the shadow moves in step with it.
		org.cocos2d.a.b.f land = org.cocos2d.a.b.f.a(j.b(6, HelicopterNode.landingPosition), 0.8f);
		
		o shadowMove = o.a(org.cocos2d.a.b.f.a(j.b(6, HelicopterNode.shadowLandOffset), 2), org.cocos2d.a.b.f.a(m.a(6, 1.0f), 2), org.cocos2d.a.b.f.a(org.cocos2d.a.d.g.a(6, 120), 2));
		
		shadowSprite.runAction(shadowMove);
		
		// When the landing action finishes, startHover is called.
		runAction(n.a(land, org.cocos2d.a.c.a_2.a(new NoOpCallback() { public void invoke() {	startHover(); }}, "invoke")));
		
		runAction(land);
		
	}

	public void landNow() {
		
		landAtPad();

	}
	
	@Override
	public void update2(float dt) {
	}

	@Override
	public void onReset() {
	}

	@Override
	public void updateFrame() {
		
		// Removes the node from its parent with cleanup, which ends the cycle.
		removeFromParentAndCleanup(true);
	}

	/**
	 * spawnPosition and hoverPosition share y 730; landingPosition sits lower at (1397, 600).
	 */
	public static final d spawnPosition = d.c(1660, 730);
	public static final d leftExitPosition = d.c(-400, 630);

	public static final d landingPosition = d.c(1397, 600);
	public static final d hoverPosition = d.c(1260, 730);
	public static final d shadowHoverOffset = d.c(100, -60);
	public static final d shadowLandOffset = d.c(15, -25);

}
