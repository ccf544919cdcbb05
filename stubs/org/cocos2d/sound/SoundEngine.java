// Stand-in for the cocos2d-android engine (no registry serves it): plain Java, draws nothing with GL.
package org.cocos2d.sound;

import java.util.HashSet;

import android.content.Context;

/** Keeps which effects and music are loaded and playing; plays nothing audible. */
public class SoundEngine {
    private static final SoundEngine instance = new SoundEngine();

    private final HashSet<Integer> effects = new HashSet<Integer>();
    private final HashSet<Integer> sounds = new HashSet<Integer>();
    private Integer playingSound;
    private boolean soundLoop;
    private boolean soundPaused;
    private float soundVolume = 1;

    public static SoundEngine sharedEngine() {
        return instance;
    }

    public void preloadEffect(Context ctx, int resId) {
        effects.add(resId);
    }

    /**
     * The id is only recorded and nothing is heard, whereas the engine plays the effect.
     */
    public void playEffect(Context ctx, int resId) {
        effects.add(resId);
    }

    /**
     * Empty here; the engine stops the effect.
     */
    public void stopEffect(Context ctx, int resId) {
    }

    public void preloadSound(Context ctx, int resId) {
        sounds.add(resId);
    }

    public void playSound(Context ctx, int resId, boolean loop) {
        sounds.add(resId);
        playingSound = resId;
        soundLoop = loop;
        soundPaused = false;
    }

    public void pauseSound() {
        soundPaused = true;
    }

    public void realesSound(int resId) {
        sounds.remove(resId);
        if (playingSound != null && playingSound == resId)
            playingSound = null;
    }

    public void setSoundVolume(float v) {
        soundVolume = v;
    }

}
