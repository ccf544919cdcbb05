/*
 * Sets up a cocos2d quad particle system as endless snowfall. Flakes spawn along a band just above
 * the top of the window, drift downward under weak gravity, and fade from opaque white to
 * transparent. All settings are applied in the constructor, so an instance is ready to add to a
 * scene once built. node is a static factory for it.
 */
package com.garsanex.android.island.particles;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCTextureCache;
import org.cocos2d.particlesystem.CCParticleSystem;
import org.cocos2d.particlesystem.CCQuadParticleSystem;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccBlendFunc;

public class CCParticleSnow extends CCQuadParticleSystem {
    public static CCParticleSystem node(int particlesCount) {
        return new CCParticleSnow(particlesCount);
    }

    protected CCParticleSnow() {
        // The no-argument form allocates room for 500 particles.
        this(500);
    }

    protected CCParticleSnow(int particlesCount) {
        super(particlesCount);
        duration = -1; // lifetime of particle system in seconds. -1 is infinity
        setEmitterMode(0);
        // gravity
        setGravity(CGPoint.ccp(0,-1));
        // speed of particles
        setSpeed(5);
        setSpeedVar(1);
        // radial
        setRadialAccel(0);
        setRadialAccelVar(1);
        // tagential
        setTangentialAccel(0);
        setTangentialAccelVar(1);
        // emitter position
        CGSize size = CCDirector.sharedDirector().winSize();
        // The emitter sits 10 points above the top edge, and the horizontal variance of half the
        // width spreads spawn points across the whole window: a width of 480 gives x from 0 to
        // 480.
        setPosition(CGPoint.ccp(size.width / 2, size.height + 10));
        posVar=CGPoint.ccp(size.width / 2, 0);
        // angle
        angle=-90;
        angleVar=5;
        // life of particles
        life=45;
        // At 10 emissions per second and a mean life of 45 seconds, about 450 flakes are alive at
        // once, below the 500 the default constructor allocates.
        lifeVar=15;
        // size, in pixels
        setStartSize(10f);
        setStartSizeVar(5f);
        setEndSize(-1);
        // emits per second
        emissionRate=10;
        // color of particles
        startColor.r = 1.0f;
        startColor.g = 1.0f;
        startColor.b = 1.0f;
        startColor.a = 1.0f;
        startColorVar.r = 0.0f;
        startColorVar.g = 0.0f;
        startColorVar.b = 0.0f;
        startColorVar.a = 0.0f;
        endColor.r = 1.0f;
        endColor.g = 1.0f;
        endColor.b = 1.0f;
        // End alpha 0 against start alpha 1 makes each flake fade out over its life while staying
        // white.
        endColor.a = 0.0f;
        endColorVar.r = 0.0f;
        endColorVar.g = 0.0f;
        endColorVar.b = 0.0f;
        endColorVar.a = 0.0f;
        setTexture(CCTextureCache.sharedTextureCache().addImage("snow.png"));
        setBlendAdditive(false);
    }

    @Override
    public void setBlendFunc(ccBlendFunc blendFunc) {

    }

    @Override
    public ccBlendFunc getBlendFunc() {
        return null;
    }
}
