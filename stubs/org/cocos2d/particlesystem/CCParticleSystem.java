// Stand-in for the cocos2d-android engine (no registry serves it): plain Java, draws nothing with GL.
package org.cocos2d.particlesystem;

import org.cocos2d.actions.CCScheduler;
import org.cocos2d.actions.UpdateCallback;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.ccBlendFunc;
import org.cocos2d.types.ccColor4F;

/**
 * An emitter whose settings are kept as data; no particles are drawn. It runs for its duration
 * (-1: for ever) once in the running scene; with auto-remove on, it leaves its parent when the last
 * particle's life would be over.
 */
public class CCParticleSystem extends CCNode {
    public static final int kCCParticleDurationInfinity = -1;

    protected int totalParticles;
    protected float duration = kCCParticleDurationInfinity;
    protected float elapsed;
    protected boolean active = true;
    protected float emissionRate;
    protected float life, lifeVar;
    protected float angle, angleVar;
    protected float speed, speedVar;
    protected float tangentialAccel, tangentialAccelVar;
    protected float radialAccel, radialAccelVar;
    protected CGPoint gravity = CGPoint.zero();
    protected CGPoint posVar = CGPoint.zero();
    protected float startSize, startSizeVar, endSize, endSizeVar;
    protected float startSpin, startSpinVar, endSpin, endSpinVar;
    protected ccColor4F startColor = new ccColor4F(), startColorVar = new ccColor4F();
    protected ccColor4F endColor = new ccColor4F(), endColorVar = new ccColor4F();
    protected CCTexture2D texture;
    protected ccBlendFunc blendFunc = new ccBlendFunc(1, 0x0303);
    protected boolean blendAdditive;
    protected int positionType;
    protected int emitterMode;
    protected boolean autoRemoveOnFinish;

    private final UpdateCallback updater = new UpdateCallback() {
        @Override
        public void update(float dt) {
            step(dt);
        }
    };

    protected CCParticleSystem(int numberOfParticles) {
        totalParticles = numberOfParticles;
    }

    @Override
    public void onEnter() {
        super.onEnter();
        CCScheduler.sharedScheduler().schedule(updater, this, 0, false);
    }

    @Override
    public void onExit() {
        CCScheduler.sharedScheduler().unschedule(updater, this);
        super.onExit();
    }

    /**
     * Unlike the engine, no particles are emitted or aged; elapsed time alone drives stop and
     * removal. For example, with duration -1, life 2, lifeVar 1 and stopSystem called by hand,
     * removal comes once elapsed passes 2.
     */
    private void step(float dt) {
        elapsed += dt;
        if (active && duration != kCCParticleDurationInfinity && elapsed > duration)
            stopSystem();
        if (!active && autoRemoveOnFinish && elapsed > duration + life + lifeVar)
            removeFromParentAndCleanup(true);
    }

    public void stopSystem() {
        active = false;
    }

    public int getTotalParticles() {
        return totalParticles;
    }

    public float getDuration() {
        return duration;
    }

    public void setDuration(float d) {
        duration = d;
    }

    public void setEmissionRate(float r) {
        emissionRate = r;
    }

    public float getLife() {
        return life;
    }

    public void setLife(float v) {
        life = v;
    }

    public void setLifeVar(float v) {
        lifeVar = v;
    }

    public void setAngle(float v) {
        angle = v;
    }

    public void setAngleVar(float v) {
        angleVar = v;
    }

    public void setSpeed(float v) {
        speed = v;
    }

    public void setSpeedVar(float v) {
        speedVar = v;
    }

    public void setTangentialAccel(float v) {
        tangentialAccel = v;
    }

    public void setTangentialAccelVar(float v) {
        tangentialAccelVar = v;
    }

    public void setRadialAccel(float v) {
        radialAccel = v;
    }

    public void setRadialAccelVar(float v) {
        radialAccelVar = v;
    }

    public void setGravity(CGPoint g) {
        gravity = CGPoint.make(g.x, g.y);
    }

    public void setPosVar(CGPoint p) {
        posVar = CGPoint.make(p.x, p.y);
    }

    public void setStartSize(float v) {
        startSize = v;
    }

    public void setStartSizeVar(float v) {
        startSizeVar = v;
    }

    public void setEndSize(float v) {
        endSize = v;
    }

    public void setEndSizeVar(float v) {
        endSizeVar = v;
    }

    public void setStartSpin(float v) {
        startSpin = v;
    }

    public void setStartSpinVar(float v) {
        startSpinVar = v;
    }

    public void setEndSpin(float v) {
        endSpin = v;
    }

    public void setEndSpinVar(float v) {
        endSpinVar = v;
    }

    public void setStartColor(ccColor4F c) {
        startColor = new ccColor4F(c.r, c.g, c.b, c.a);
    }

    public void setStartColorVar(ccColor4F c) {
        startColorVar = new ccColor4F(c.r, c.g, c.b, c.a);
    }

    public void setEndColor(ccColor4F c) {
        endColor = new ccColor4F(c.r, c.g, c.b, c.a);
    }

    public void setEndColorVar(ccColor4F c) {
        endColorVar = new ccColor4F(c.r, c.g, c.b, c.a);
    }

    public CCTexture2D getTexture() {
        return texture;
    }

    public void setTexture(CCTexture2D t) {
        texture = t;
    }

    public ccBlendFunc getBlendFunc() {
        return blendFunc;
    }

    public void setBlendFunc(ccBlendFunc f) {
        blendFunc = f;
    }

    /**
     * Only the flag is stored and blendFunc is left unchanged, whereas the engine's setter also
     * switches the blend function.
     */
    public void setBlendAdditive(boolean b) {
        blendAdditive = b;
    }

    public void setPositionType(int t) {
        positionType = t;
    }

    public void setEmitterMode(int m) {
        emitterMode = m;
    }

    public void setAutoRemoveOnFinish(boolean b) {
        autoRemoveOnFinish = b;
    }
}
