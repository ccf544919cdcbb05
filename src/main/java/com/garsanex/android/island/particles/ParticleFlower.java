/*
 * Emits a half-second additive burst of grayscale star sprites that spray in all directions from
 * the node origin and are pulled upward by positive gravity. Each particle gets a random
 * grey-to-white tint and a random size.
 */
package com.garsanex.android.island.particles;

import org.cocos2d.nodes.CCTextureCache;
import org.cocos2d.particlesystem.CCQuadParticleSystem;
import org.cocos2d.types.CGPoint;

public class ParticleFlower extends CCQuadParticleSystem {
    public ParticleFlower(int particlesCount) {
        super(particlesCount);
        duration = .5f;
        setEmitterMode(0);
        setGravity(CGPoint.make(0, 400));
        setSpeed(70);
        setSpeedVar(40);
        setRadialAccel(0);
        setRadialAccelVar(90);
        setTangentialAccel(0);
        setTangentialAccelVar(90);
        angle=90;
        angleVar=360;
        setPosition(CGPoint.make(0, 0));
        posVar=CGPoint.zero();
        life=.7f;
        lifeVar=.2f;
        setStartSize(35);
        setStartSizeVar(40);
        setEndSize(-1);
        // The rate is set to release the whole capacity within the 0.5-second duration: 100
        // particles gives 200 per second.
        emissionRate = totalParticles / duration;
        startColor.r = 0.5f;
        startColor.g = 0.5f;
        startColor.b = 0.5f;
        startColor.a = 1.0f;
        startColorVar.r = 0.5f;
        startColorVar.g = 0.5f;
        startColorVar.b = 0.5f;
        // A start of 0.5 with a variance of 0.5 lets each channel range from 0 to 1, which tints
        // the grayscale texture randomly.
        startColorVar.a = 0.5f;
        endColor.r = 0.0f;
        endColor.g = 0.0f;
        endColor.b = 0.0f;
        endColor.a = 1.0f;
        endColorVar.r = 0.0f;
        endColorVar.g = 0.0f;
        endColorVar.b = 0.0f;
        endColorVar.a = 0.0f;
        texture = CCTextureCache.sharedTextureCache().addImage("stars-grayscale.png");
        setBlendAdditive(true);
    }
}
