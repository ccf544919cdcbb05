/*
 * Emits a one-second additive fire trail from the node origin. Particles move slowly in random
 * directions without gravity, and their colour goes from orange-red toward a semi-transparent grey
 * over half a second.
 */
package com.garsanex.android.island.particles;

import org.cocos2d.nodes.CCTextureCache;
import org.cocos2d.particlesystem.CCQuadParticleSystem;
import org.cocos2d.types.CGPoint;

public class ParticleMissile extends CCQuadParticleSystem {
    /**
     * The public constant is the emitter duration, so other code can time a launch to match the
     * effect.
     */
    public static final float LAUNCH_MISSILE_TIME = 1.0f;

    public ParticleMissile(int quantityParticles) {
        super(quantityParticles);
        setBlendAdditive(true);
        duration = LAUNCH_MISSILE_TIME;
        setEmitterMode(0);
        setGravity(CGPoint.ccp(0,0));
        setRadialAccel(0);
        setRadialAccelVar(0);
        setSpeed(20);
        setSpeedVar(5);
        angle=90;
        angleVar=360;
        setPosition(CGPoint.ccp(0,0));
        posVar=CGPoint.zero();
        life=.5f;
        lifeVar=0.1f;
        setStartSize(30);
        setStartSizeVar(10);
        setEndSize(-1);
        // The rate equals capacity divided by life, so particles are replaced as fast as they
        // expire: 60 particles with a 0.5-second life gives 120 per second.
        emissionRate=totalParticles/life;
        startColor.r = 0.76f;
        startColor.g = 0.25f;
        startColor.b = 0.12f;
        startColor.a = 1.0f;
        startColorVar.r = 0.0f;
        startColorVar.g = 0.0f;
        startColorVar.b = 0.0f;
        startColorVar.a = 0.0f;
        endColor.r = 0.5f;
        endColor.g = 0.5f;
        endColor.b = 0.5f;
        // The grey end colour with alpha 0.3 makes the fire fade into faint smoke.
        endColor.a = 0.3f;
        endColorVar.r = 0.0f;
        endColorVar.g = 0.0f;
        endColorVar.b = 0.0f;
        endColorVar.a = 0.0f;
        texture = CCTextureCache.sharedTextureCache().addImage("fire.png");
    }
}
