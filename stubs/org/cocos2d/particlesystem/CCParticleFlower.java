// Stand-in for the cocos2d-android engine (no registry serves it): plain Java, draws nothing with GL.
package org.cocos2d.particlesystem;

/** The engine's "flower" emitter preset: endless until the caller sets a duration. */
public class CCParticleFlower extends CCQuadParticleSystem {
    public static CCParticleFlower node(int numberOfParticles) {
        return new CCParticleFlower(numberOfParticles);
    }

    protected CCParticleFlower(int numberOfParticles) {
        super(numberOfParticles);
    }
}
