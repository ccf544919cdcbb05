/*
 * Spawns short-lived visual effects (particle bursts, flower sprites and a looping highlight) on
 * the game scene. Each public method builds one or more cocos2d particle systems or sprites,
 * configures them, and attaches them at z-order 500, usually to the node the graphics service
 * returns for "map". Most methods first return early when the graphics service reports particles
 * disabled. Almost every effect cleans itself up, either through auto-remove on finish or through
 * a trailing remove action. The exception is highlightNode, which hands its endless system back to
 * the caller.
 */
package com.garsanex.android.island.ui;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.island.IsoProjector;
import com.garsanex.android.island.particles.ParticleBloodBirst;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.util.CCRemoveSelf;

import org.cocos2d.actions.interval.CCBezierTo;
import org.cocos2d.actions.interval.CCDelayTime;
import org.cocos2d.actions.interval.CCFadeOut;
import org.cocos2d.actions.interval.CCMoveTo;
import org.cocos2d.actions.interval.CCRotateBy;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.nodes.CCTextureCache;
import org.cocos2d.particlesystem.CCParticleFlower;
import org.cocos2d.particlesystem.CCParticleSun;
import org.cocos2d.particlesystem.CCParticleSystem;
import org.cocos2d.particlesystem.CCQuadParticleSystem;
import org.cocos2d.types.CCBezierConfig;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor4F;
import org.cocos2d.types.util.PoolHolder;
import org.cocos2d.utils.pool.OneClassPool;

public class Effects {
    /**
     * Sparkle burst attached to the caller's layer; the settings match the no-layer overload,
     * which uses the "map" node instead.
     */
    public static void shine(CGPoint point, CCNode hostLayer)
    {
        if(!ServiceLocator.getGraphicsService().isParticlesEnabled())
            return;

        // Capacity 200 caps how many stars can be alive at once; the 0.5 s duration bounds how
        // long new ones are emitted.
        CCParticleFlower _emitter = CCParticleFlower.node(200);
        _emitter.setTexture(CCTextureCache.sharedTextureCache().addImage("stars-grayscale.png"));

        _emitter.setPosition(point);
        _emitter.setPositionType(1);

        _emitter.setLife(0.7f);
        _emitter.setLifeVar(0.4f);
        _emitter.setDuration(0.5f);
        _emitter.setGravity(CGPoint.make(0, 400));
        _emitter.setSpeed(70);
        _emitter.setSpeedVar(40);
        _emitter.setRadialAccel(0);
        _emitter.setRadialAccelVar(90);
        _emitter.setTangentialAccel(0);
        _emitter.setTangentialAccelVar(90);
        // The system removes itself from its parent once emission ends and its particles die, so
        // the caller keeps no reference.
        _emitter.setAutoRemoveOnFinish(true);
        _emitter.setStartSize(35);
        _emitter.setStartSizeVar(40);

        hostLayer.addChild(_emitter, 500);
    }

    /**
     * Same sparkle as the layer overload, but always parented to the graphics service's "map"
     * node.
     */
    public static void shine(CGPoint point)
    {
        if(!ServiceLocator.getGraphicsService().isParticlesEnabled())
            return;

        CCParticleFlower _emitter = CCParticleFlower.node(200);
        _emitter.setTexture(CCTextureCache.sharedTextureCache().addImage("stars-grayscale.png"));

        _emitter.setPosition(point);
        _emitter.setPositionType(1);

        _emitter.setLife(0.7f);
        _emitter.setLifeVar(0.4f);
        _emitter.setDuration(0.5f);
        _emitter.setGravity(CGPoint.make(0, 400));
        _emitter.setSpeed(70);
        _emitter.setSpeedVar(40);
        _emitter.setRadialAccel(0);
        _emitter.setRadialAccelVar(90);
        _emitter.setTangentialAccel(0);
        _emitter.setTangentialAccelVar(90);
        _emitter.setAutoRemoveOnFinish(true);
        _emitter.setStartSize(35);
        _emitter.setStartSizeVar(40);

        ServiceLocator.getGraphicsService().getNode("map").addChild(_emitter, 500);
    }
    
    /**
     * Yellow blood burst of capacity 140 on the "map" node; its look comes from
     * ParticleBloodBirst, and here it gets only a position.
     */
    public static void yellowBlood(CGPoint point) {
    	if(!ServiceLocator.getGraphicsService().isParticlesEnabled())
            return;
        
        ParticleBloodBirst particles = new ParticleBloodBirst(140, ParticleBloodBirst.BloodColor.YELLOW);
        particles.setPosition(point);
        particles.setPositionType(1);
        
        ServiceLocator.getGraphicsService().getNode("map").addChild(particles, 500);
    }
    
    /**
     * Small snow puff on the "map" node; this method has no particles-enabled check, so it spawns
     * whatever that setting is.
     */
    public static void snow(CGPoint point) {
    	CCParticleFlower _emitter = CCParticleFlower.node(10);
        _emitter.setBlendAdditive(true);
        _emitter.setTexture(CCTextureCache.sharedTextureCache().addImage("snow.png"));
        _emitter.setPosition(point);
        _emitter.setPositionType(1);
        _emitter.setLife(0.7f);
        _emitter.setLifeVar(0.2f);
        _emitter.setDuration(0.5f);
        // 20 particles per second over the 0.5 s duration gives about 10 particles, matching the
        // capacity of 10.
        _emitter.setEmissionRate(20);
        _emitter.setStartColor(new ccColor4F(1, 1, 1, 1));
        _emitter.setStartColorVar(new ccColor4F(0.1f, 0.1f, 0.1f, 0.1f));
        // End colour keeps RGB at 1 but drops alpha to 0, so each flake fades out over its life.
        _emitter.setEndColor(new ccColor4F(1, 1, 1, 0.0f));
        _emitter.setEndColorVar(new ccColor4F(0.1f, 0.1f, 0.1f, 0.1f));
        _emitter.setAutoRemoveOnFinish(true);
        
        ServiceLocator.getGraphicsService().getNode("map").addChild(_emitter, 500);
    }
    
    /**
     * Builds a 0.6 s Bezier move that ends 150 units straight above pos, with control points
     * mirrored on x by leftRight. For pos (100,100) and leftRight true, the controls are (240,160)
     * and (160,350) and the end is (100,250); false puts the controls at (-40,160) and (40,350).
     */
    static private CCBezierTo makeHeartMove(CGPoint pos, boolean leftRight) {
        CCBezierConfig bezier = new CCBezierConfig();
        bezier.endPosition = CGPoint.ccpAdd(pos, CGPoint.make(0, 150));
        bezier.controlPoint_1 = CGPoint.ccpAdd(pos, CGPoint.make(leftRight ? 140 : -140, 60));
        bezier.controlPoint_2 = CGPoint.ccpAdd(pos, CGPoint.make(leftRight ? 60 : -60, 250));
        return CCBezierTo.action(0.6f, bezier);
    }
    
    /**
     * Creates one heart emitter and already adds it to the "map" node before returning it, so
     * callers only attach motion. Emitter mode 0 is the gravity mode, where gravity, speed and
     * angle drive the particles.
     */
    static private CCParticleFlower makeHeartSystem(CGPoint point) {
    	CCParticleFlower particleSystem = CCParticleFlower.node(50);
        particleSystem.setTexture(CCTextureCache.sharedTextureCache().addImage("heartBig.png"));
        particleSystem.setPosition(point);
        particleSystem.setPositionType(1);
        particleSystem.setEmitterMode(0);
        particleSystem.setLife(2);
        particleSystem.setLifeVar(0.2f);
        particleSystem.setDuration(0.6f);
        particleSystem.setGravity(CGPoint.make(0, 400));
        particleSystem.setSpeed(20);
        particleSystem.setSpeedVar(2);
        particleSystem.setRadialAccel(0);
        particleSystem.setRadialAccelVar(0);
        particleSystem.setTangentialAccel(0);
        particleSystem.setTangentialAccelVar(0);
        particleSystem.setAngle(90);
        particleSystem.setAngleVar(0);
        // 83.33333 per second over the 0.6 s duration gives 50 hearts, exactly the capacity of 50.
        particleSystem.setEmissionRate(83.33333f);
        
        //set system color object 
        ccColor4F beginColor = new ccColor4F();
        ccColor4F beginColorVar = new ccColor4F();
        beginColor.r = 0.5f;
        beginColor.g = 0.5f;
        beginColor.b = 0.5f;
        beginColor.a = 1.0f;
        beginColorVar.r = 0.5f;
        beginColorVar.g = 0.5f;
        beginColorVar.b = 0.5f;
        beginColorVar.a = 0.5f;
        
        particleSystem.setStartColor(beginColor);
        particleSystem.setStartColorVar(beginColorVar);
        
        ccColor4F endColor = new ccColor4F();
        ccColor4F endColorVar = new ccColor4F();
        endColor.r = 0.0f;
        endColor.g = 0.0f;
        endColor.b = 0.0f;
        endColor.a = 1.0f;
        endColorVar.r = 0.0f;
        endColorVar.g = 0.0f;
        endColorVar.b = 0.0f;
        endColorVar.a = 0.0f;
        
        particleSystem.setEndColor(endColor);
        particleSystem.setEndColorVar(endColorVar);
        particleSystem.setBlendAdditive(true);
        particleSystem.setAutoRemoveOnFinish(true);
        
        particleSystem.setStartSize(16.0f);
        particleSystem.setStartSizeVar(5.0f);
        // An end size of -1 tells cocos2d to keep each particle at its start size for its whole
        // life.
        particleSystem.setEndSize(-1.0f);
        
        ServiceLocator.getGraphicsService().getNode("map").addChild(particleSystem, 500);
        
        return particleSystem;
    }
    
    /**
     * Two heart emitters start at the same point and follow mirrored arcs, one to the right and
     * one to the left. Each arc lasts 0.6 s, the same as the emitter duration, so emission stops
     * roughly when the move ends.
     */
    public static void heartShine(CGPoint point) {
    	if(!ServiceLocator.getGraphicsService().isParticlesEnabled())
    		return;
    	
    	CCParticleFlower particleSystemL = makeHeartSystem(point);
    	CCParticleFlower particleSystemR = makeHeartSystem(point);
    	particleSystemL.runAction(makeHeartMove(point, true));
    	particleSystemR.runAction(makeHeartMove(point, false));
    }
        
    /**
     * One-shot radial splash using the caller-supplied texture name as the blot image, on the
     * "map" node.
     */
    public static void bombShine(CGPoint point, String blot) {
    	if(!ServiceLocator.getGraphicsService().isParticlesEnabled())
            return;
    	
    	CCParticleFlower _emitter = CCParticleFlower.node(50);
        _emitter.setTexture(CCTextureCache.sharedTextureCache().addImage(blot));
        
        // The emitter sits 20 units above the given point.
        _emitter.setPosition(CGPoint.ccpAdd(point, CGPoint.make(0, 20)));
        _emitter.setPositionType(1);
        _emitter.setEmitterMode(0);
        _emitter.setLife(0.5f);
        _emitter.setLifeVar(0.2f);
        _emitter.setDuration(0.05f);
        _emitter.setGravity(CGPoint.make(0, 0));
        _emitter.setSpeed(140);
        _emitter.setSpeedVar(1);
        _emitter.setRadialAccel(0);
        _emitter.setRadialAccelVar(0);
        _emitter.setTangentialAccel(0);
        _emitter.setTangentialAccelVar(0);
        // Angle 360 with variance 360 spreads emission directions over the full circle.
        _emitter.setAngle(360);
        _emitter.setAngleVar(360);
        // 400 per second over the 0.05 s duration gives about 20 particles, well under the
        // capacity of 50.
        _emitter.setEmissionRate(400);
        
        //set system color object 
        ccColor4F beginColor = new ccColor4F();
        ccColor4F beginColorVar = new ccColor4F();
        beginColor.r = 0.5f;
        beginColor.g = 0.5f;
        beginColor.b = 0.5f;
        beginColor.a = 1.0f;
        beginColorVar.r = 0.5f;
        beginColorVar.g = 0.5f;
        beginColorVar.b = 0.5f;
        beginColorVar.a = 0.5f;
        
        _emitter.setStartColor(beginColor);
        _emitter.setStartColorVar(beginColorVar);
        
        ccColor4F endColor = new ccColor4F();
        ccColor4F endColorVar = new ccColor4F();
        endColor.r = 0.0f;
        endColor.g = 0.0f;
        endColor.b = 0.0f;
        endColor.a = 1.0f;
        endColorVar.r = 0.0f;
        endColorVar.g = 0.0f;
        endColorVar.b = 0.0f;
        endColorVar.a = 0.0f;
        
        _emitter.setEndColor(endColor);
        _emitter.setEndColorVar(endColorVar);
        _emitter.setBlendAdditive(true);
        _emitter.setAutoRemoveOnFinish(true);
        
        _emitter.setStartSize(25);
        _emitter.setStartSizeVar(10);
        _emitter.setEndSize(-1.0f);
        
        ServiceLocator.getGraphicsService().getNode("map").addChild(_emitter, 500);
    }
    
    /**
     * Creates one sprite at point and adds it to the given container, not to the map.
     */
    private static CCSprite makeFlower(CGPoint point, String icon, CCNode layer) {
    	CCSprite sprite = CCSprite.sprite(icon);
    	sprite.setPosition(point);
    	// This anchor is the pivot, near the lower middle of the image, so the rotations below
    	// swing each sprite around that spot.
    	sprite.setAnchorPoint(0.43f, 0.12f);
	    layer.addChild(sprite);
    	
    	return sprite;
    }
    
    /**
     * Rotates by degree, then fades out; the sequence lasts rotateTime + fadeTime.
     */
    static private CCSequence makeflowerSeq(float degree, float rotateTime, float fadeTime) {
    	return CCSequence.actions(CCRotateBy.action(rotateTime, degree), CCFadeOut.action(fadeTime));
    }
    
    /**
     * Four copies of the icon share one container and fan out by +65, -65, +45 and -45 degrees,
     * each then fading. The container is the unit added to the map and later removed.
     */
    public static void flowerEffect(CGPoint pos, String icon, float rotateTime, float fadeTime) {
    	CCNode node = CCNode.node();
        CCSprite sprite = makeFlower(pos, icon, node);
        sprite.runAction(makeflowerSeq(65, rotateTime, fadeTime));
        makeFlower(pos, icon, node).runAction(makeflowerSeq(-65, rotateTime, fadeTime));
        makeFlower(pos, icon, node).runAction(makeflowerSeq(45, rotateTime, fadeTime));
        makeFlower(pos, icon, node).runAction(makeflowerSeq(-45, rotateTime, fadeTime));
        // Removing the container after rotateTime + fadeTime matches the length of the sprite
        // sequences. For rotateTime 0.5 and fadeTime 0.3, everything goes at 0.8 s, taking all
        // four sprites with it.
        node.runAction(CCSequence.actions(CCDelayTime.action(rotateTime+fadeTime), CCRemoveSelf.action()));
        
        ServiceLocator.getGraphicsService().getNode("map").addChild(node, 500);
    }
    
    /**
     * Dust cloud for a world cell (x, y), projected to view space through IsoProjector.
     */
    public static void emitConstructingDust(int x, int y) {
		if (!ServiceLocator.getGraphicsService().isParticlesEnabled())
			return;

		// project the world cell to view coordinates
		OneClassPool<CGPoint> p = PoolHolder.getInstance().getCGPointPool();
		CGPoint pos = p.get();
		pos.set(x, y);
		CGPoint result = p.get();
		IsoProjector.worldToView(pos, result);
    	// The projected coordinates are copied into locals before both points go back to the pool,
    	// since a freed point may be handed out again.
    	float startX = result.x;
    	float startY = result.y;
    	p.free(result);
    	p.free(pos);
    	
        CCParticleSystem particleSystem = new CCQuadParticleSystem(5);
        particleSystem.setTexture(CCTextureCache.sharedTextureCache().addImage("part_cloud2.png"));
        // The emitter sits 15 units right and 8 units up from the projected cell position, and
        // posVar below scatters puffs 10 units across and 5 up or down.
        particleSystem.setPosition(startX + 15f, startY + 8f);
        particleSystem.setPositionType(1);
        particleSystem.setLife(0.75f);
        particleSystem.setLifeVar(0.25f);
        particleSystem.setEmissionRate(10);
        particleSystem.setDuration(1.3f);
        // A slight downward gravity with a 90-degree base angle and slow speed keeps the puffs
        // rising only a little before settling.
        particleSystem.setGravity(CGPoint.make(0, -10f));
        particleSystem.setAngle(90f);
        particleSystem.setAngleVar(60);
        particleSystem.setSpeed(6);
        particleSystem.setSpeedVar(2.5f);
        particleSystem.setRadialAccel(25);
        particleSystem.setRadialAccelVar(0);
        particleSystem.setPosVar(CGPoint.ccp(10f, 5f));
        particleSystem.setAutoRemoveOnFinish(true);
        particleSystem.setStartSize(30f);
        particleSystem.setStartSizeVar(1);
        particleSystem.setEndSize(25);
        particleSystem.setEndSizeVar(1);
        ccColor4F initColor = new ccColor4F(0.7f, 0.65f, 0.6f, 0.8f);
        ccColor4F colorVar = new ccColor4F(0.05f, 0.05f, 0.05f, 0.05f);
        ccColor4F endColor = new ccColor4F(0.6f, 0.6f, 0.6f, 0.5f);
        ccColor4F endColorVar = new ccColor4F(0.05f, 0.05f, 0.05f, 0);
        
        particleSystem.setStartColor(initColor);
        particleSystem.setStartColorVar(colorVar);
        particleSystem.setEndColor(endColor);
        particleSystem.setEndColorVar(endColorVar);
        particleSystem.setBlendAdditive(false);
        
        ServiceLocator.getGraphicsService().getNode("map").addChild(particleSystem, 500);
    }
    
    /**
     * Burst whose capacity and texture come from the caller.
     */
    public static void fireworksEffect(CGPoint pos, String textureName, int capacity) {
    	if(!ServiceLocator.getGraphicsService().isParticlesEnabled())
            return;
    	
         final CCParticleSystem particleSystem = new CCQuadParticleSystem(capacity);
         particleSystem.setTexture(CCTextureCache.sharedTextureCache().addImage(textureName));
         particleSystem.setPosition(pos);
         // Uses position type 2, unlike the other effects here, which use 1.
         particleSystem.setPositionType(2);
         
         particleSystem.setDuration(0.2f);
         particleSystem.setGravity(CGPoint.make(0, 150f));
         particleSystem.setAngle(90f);
         particleSystem.setAngleVar(360);
         particleSystem.setSpeed(175f);
         particleSystem.setSpeedVar(20);
         particleSystem.setRadialAccel(-300);
         particleSystem.setRadialAccelVar(0);
         particleSystem.setTangentialAccel(0);
         particleSystem.setTangentialAccelVar(0);
         particleSystem.setLife(1);
         particleSystem.setLifeVar(1);
         particleSystem.setStartSpin(0);
         particleSystem.setStartSpinVar(0);
         particleSystem.setEndSpin(0);
         particleSystem.setEndSpinVar(0);
         particleSystem.setStartColor(new ccColor4F(.7f, .7f, .7f, 1));
         particleSystem.setStartColorVar(new ccColor4F(.1f, .1f, .1f, 1));
         particleSystem.setEndColor(new ccColor4F(.1f, .1f, .1f, 0.2f));
         particleSystem.setEndColor(new ccColor4F(.1f, .1f, .1f, 0.2f));
         particleSystem.setStartSize(20.0f);
         particleSystem.setStartSizeVar(10.0f);
         particleSystem.setEndSize(-1.0f);

         // The rate equals capacity divided by life. With capacity 100 and life 1, that is 100 per
         // second, so the 0.2 s duration emits about 20 particles.
         particleSystem.setEmissionRate(particleSystem.getTotalParticles() / particleSystem.getLife());
         particleSystem.setBlendAdditive(true);
         particleSystem.setAutoRemoveOnFinish(true);
         
         ServiceLocator.getGraphicsService().getNode("map").addChild(particleSystem, 500);
    }
    
    /**
     * Sun-style fire system that starts 200 units up and right of pos and slides onto pos over 1
     * s, the same as its duration. It has no particles-enabled check.
     */
    public static void missile(CGPoint pos) {
    	CCParticleSystem mExplosion = CCParticleSun.node(200);
    	mExplosion.setAutoRemoveOnFinish(true);
    	mExplosion.setDuration(1);
    	mExplosion.setTexture(CCTextureCache.sharedTextureCache().addImage("fire.png"));
    	mExplosion.setPositionType(1);
    	mExplosion.setPosition(pos.x + 200, pos.y + 200);
    	
    	mExplosion.runAction(CCMoveTo.action(1, pos));
    	
    	ServiceLocator.getGraphicsService().getNode("map").addChild(mExplosion, 500);
    }
    
    /**
     * Builds an endless star sparkle covering the host node's content box and returns it. Since it
     * never auto-removes, the caller must remove it.
     */
    public static CCQuadParticleSystem highlightNode(CCNode hostNode) {
    	CGSize hostSize = hostNode.getContentSizeRef();
    	CGSize imageSize = CGSize.make(128, 128);
    	
    	// Particle capacity scales with host area at one per 700 square units, with a floor of 5;
    	// a 140x100 host gives 14000/700 = 20.
    	int system1Density = AndroidHelpers.getIntValue(hostSize.width * hostSize.height / 700);
    	if (system1Density < 5)
    		system1Density = 5;
    	
    	// imageSize is fixed at 128x128, so this start size is 16384/450 ≈ 36.4 before
    	// getIntValue, above the floor of 20.
    	int system2Density = AndroidHelpers.getIntValue(imageSize.width * imageSize.height / 450);
    	if (system2Density < 20)
    		system2Density = 20;
    	
        CCQuadParticleSystem particleSystem = new CCQuadParticleSystem(system1Density);
        
        particleSystem.setTexture(CCTextureCache.sharedTextureCache().addImage("stars-grayscale.png"));
        // The emitter is centred on the host's box, taken as position plus half the content size,
        // so the host's anchor point is not taken into account.
        particleSystem.setPosition(hostNode.getPosition().x + hostNode.getContentSizeRef().width / 2f, hostNode.getPosition().y + hostNode.getContentSizeRef().height / 2f);
        // Variance of half the width and height lets particles appear anywhere in the host's box.
        particleSystem.setPosVar(CGPoint.make(hostNode.getContentSizeRef().width / 2f, hostNode.getContentSizeRef().height / 2f));
        particleSystem.setPositionType(1);
        // A duration of -1 makes the system emit without end.
        particleSystem.setDuration(-1);
        particleSystem.setEmitterMode(0);
        particleSystem.setGravity(CGPoint.make(0, -20f));
        particleSystem.setAngle(0f);
        particleSystem.setAngleVar(360);
        particleSystem.setSpeed(0);
        particleSystem.setSpeedVar(0);
        particleSystem.setRadialAccel(0);
        particleSystem.setRadialAccelVar(0);
        particleSystem.setTangentialAccel(0);
        particleSystem.setTangentialAccelVar(0);
        particleSystem.setLife(1);
        particleSystem.setLifeVar(0.0f);
        particleSystem.setStartSpin(0);
        particleSystem.setStartSpinVar(25);
        particleSystem.setEndSpin(90);
        particleSystem.setEndSpinVar(115);
        particleSystem.setStartColor(new ccColor4F(1, 1, 1, 0.5f));
        particleSystem.setEndColor(new ccColor4F(1, 1, 1, 0.0f));
        particleSystem.setStartSize(system2Density);
        particleSystem.setStartSizeVar(system2Density * 0.50f);
        particleSystem.setEndSize(0);
        particleSystem.setEndSizeVar(0);
        // The rate is capacity / life × 0.1; with capacity 20 and life 1, that is 2 sparkles per
        // second.
        particleSystem.setEmissionRate(particleSystem.getTotalParticles() / particleSystem.getLife() * 0.1f);
        particleSystem.setBlendAdditive(true);
        particleSystem.setAutoRemoveOnFinish(false);
        
        ServiceLocator.getGraphicsService().getNode("map").addChild(particleSystem, 500);
        return particleSystem;
    }
    
}
