/*
 * Builds a one-shot burst of blood droplets that lasts 0.23 seconds and then removes itself once
 * finished. Particles scatter in almost every direction, are flung outward by strong radial
 * acceleration and pulled down by heavy gravity, and shrink to nothing. The BloodColor passed in
 * picks the start and end tint, and red is the default.
 */
package com.garsanex.android.island.particles;

import org.cocos2d.nodes.CCTextureCache;
import org.cocos2d.particlesystem.CCQuadParticleSystem;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.ccColor4F;

public class ParticleBloodBirst extends CCQuadParticleSystem {
    private BloodColor _bloodColor;

    public ParticleBloodBirst(int particlesCount) {
        this(particlesCount, BloodColor.RED);
    }

    public ParticleBloodBirst(int particlesCount, BloodColor color) {
        super(particlesCount);

        // The colour must be stored before the switch further down reads it.
        _bloodColor = color;

        setTexture(CCTextureCache.sharedTextureCache().addImage("blood_2.png"));

        /* Время жизни частиц
         */
        setLife(.0f);
        /* Разброс времени жизни частиц
         */
        setLifeVar(.39f);
        /* kCCParticleModeGravity
         */
        setEmitterMode(0);
        /* how many seconds the emitter wil run. -1 means 'forever'
         * Время, на которое задается параметры. -1 - бесконечно
         */
        duration = .2300f;
        /* Начальный размер частиц
         */
        setStartSize(4.f);
        setStartSizeVar(28.f);
        /* Угол
         */
        setAngle(0.f);
        // A spread of 305 degrees either side of 0 covers every direction, so the burst has no
        // dominant heading.
        setAngleVar(305.f);
        /* Конечный размер частиц
         */
        setEndSize(0.f);
        setEndSizeVar(0.f);
        /* Разброс конечного вращения
         */
        setEndSpinVar(68.f);
        /* Скорость
         */
        setSpeed(.0f);
        setSpeedVar(32.895f);
        /* Гравитация
         */
        setGravity(CGPoint.ccp(0, -350.637f));
        /* Радиальное ускорение
         */
        setRadialAccel(622.224f);
        // Radial acceleration pushes particles away from the emitter centre, and its wide variance
        // gives droplets uneven reach.
        setRadialAccelVar(536.493f);
        /* Тангенциальное ускорение
         */
        setTangentialAccel(48.417f);

        // A null colour makes this switch throw NullPointerException, so callers must pass RED or
        // YELLOW. Both cases keep the hue and fade alpha from 1 to 0, and colour variance is zero,
        // so every droplet gets the same tint.
        switch (_bloodColor) {
            case YELLOW:
                startColor.r = 0.523f;
                startColor.g = 0.771f;
                startColor.b = 0.0f;
                startColor.a = 1.0f;
                endColor.r = 0.619f;
                endColor.g = 0.681f;
                endColor.b = 0.0f;
                endColor.a = 0.0f;
                startColorVar.r = 0.0f;
                startColorVar.g = 0.0f;
                startColorVar.b = 0.0f;
                startColorVar.a = 0.0f;
                endColorVar.r = 0.0f;
                endColorVar.g = 0.0f;
                endColorVar.b = 0.0f;
                endColorVar.a = 0.0f;
                break;
            case RED:
                setStartColor(new ccColor4F(1.f, 0.f, 0.f, 1.f));
                setEndColor(new ccColor4F(1.f, 0.f, 0.f, 0.f));
                startColor.r = 1.0f;
                startColor.g = 0.0f;
                startColor.b = 0.0f;
                startColor.a = 1.0f;
                endColor.r = 1.0f;
                endColor.g = 0.0f;
                endColor.b = 0.0f;
                endColor.a = 0.0f;
                startColorVar.b = 0.0f;
                startColorVar.g = 0.0f;
                startColorVar.r = 0.0f;
                startColorVar.a = 0.0f;
                endColorVar.r = 0.0f;
                endColorVar.g = 0.0f;
                endColorVar.b = 0.0f;
                endColorVar.a = 0.0f;
                break;
        }
        emissionRate = totalParticles / life;
        // set additive
        setBlendAdditive(false);
        // autoremove
        setAutoRemoveOnFinish(true);
    }

    /**
     * Picks which tint the constructor applies.
     */
    public static enum BloodColor {
        RED,
        YELLOW
    }
}
