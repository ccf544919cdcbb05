// Stand-in for the cocos2d-android engine (no registry serves it): plain Java, draws nothing with GL.
package org.cocos2d.particlesystem;

/** The engine's "sun" emitter preset: endless until the caller sets a duration. */
public class CCParticleSun extends CCQuadParticleSystem {
    public static CCParticleSun node(int numberOfParticles) {
        return new CCParticleSun(numberOfParticles);
    }

    protected CCParticleSun(int numberOfParticles) {
        super(numberOfParticles);
    }
}
