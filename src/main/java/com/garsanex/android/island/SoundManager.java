/*
 * Keeps process-wide sound and music flags and persists them in the ApplicationPrefsFile shared
 * preferences. Playback goes through the a_2 singleton, which is handed the Activity from
 * c.h().b(). loadSettings reads the flags, starts music if it is enabled and preloads the effects.
 * saveSettings writes the flags back, so toggles survive a restart only if it is called. Effects
 * and named sounds are skipped while sound is off. musicPlaying and currentSoundId record what was
 * last started, for use by restartMusic.
 */
package com.garsanex.android.island;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import com.garsanex.android.common.EventBus;

import org.cocos2d.h.c;
import org.cocos2d.k.a_2;

public class SoundManager {
    /**
     * Both flags default to true, and loadSettings also falls back to true when a key is missing.
     */
    private static boolean soundEnabled = true;
    private static boolean musicEnabled = true;
    /**
     * Raw resource id of the last track started by playLoopingSound; it stays 0 until then, and
     * restartMusic replays it.
     */
    private static int currentSoundId = 0;

    private static boolean musicPlaying = true;

    public static void loadSettings() {
        Activity activity = c.h().b();

        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences prefs = activity.getSharedPreferences("ApplicationPrefsFile", 0);
        soundEnabled = prefs.getBoolean("sound", true);
        musicEnabled = prefs.getBoolean("music", true);

        if (musicEnabled) {
            playMusic();
        }
        preloadSounds();
    }

    public static void saveSettings() {
        Activity activity = c.h().b();
        SharedPreferences prefs = activity.getSharedPreferences("ApplicationPrefsFile", 0);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("sound", soundEnabled);
        ed.putBoolean("music", musicEnabled);
        // commit writes synchronously on the calling thread.
        ed.commit();
    }

    public static boolean isSoundEnabled() {
        return soundEnabled;
    }

    public static boolean isMusicEnabled() {
        return musicEnabled;
    }

    /**
     * Only flips the flag: sounds already playing keep going, and nothing is saved until
     * saveSettings.
     */
    public static void toggleSound() {
        soundEnabled = !soundEnabled;
    }

    /**
     * Unlike toggleSound, this acts at once, starting or stopping the music track to match the new
     * flag.
     */
    public static void toggleMusic() {
        musicEnabled = !musicEnabled;
        if (musicEnabled) {
            playMusic();
        }
        else {
            stopMusic();
        }
    }

    public static void preloadSounds() {
        a_2 sm = a_2.a();
        Activity activity = c.h().b();

        sm.a(activity, R.raw.click_to_collect_profit);
        sm.a(activity, R.raw.object_installation);
        sm.a(activity, R.raw.object_pulling_down);
        sm.a(activity, R.raw.upgrade);
        sm.a(activity, R.raw.mouse_click);
        sm.a(activity, R.raw.foto_click);
        sm.a(activity, R.raw.liner_hooter);
        sm.a(activity, R.raw.item_collect);
        sm.a(activity, R.raw.invader_1);
        sm.a(activity, R.raw.invader_2);
        sm.a(activity, R.raw.invader_3);

        // NotifyProgressChanged is sent twice, once midway through the list and once at the end,
        // each time with null arguments.
        EventBus.getInstance().notifyListeners("NotifyProgressChanged", null, null);

        sm.a(activity, R.raw.fanf_1);
        sm.a(activity, R.raw.fanf_2);
        sm.a(activity, R.raw.fanf_3);
        sm.a(activity, R.raw.fanf_4);
        sm.a(activity, R.raw.fanf_5);
        sm.a(activity, R.raw.idol_active);
        sm.a(activity, R.raw.idol_locked);
        sm.a(activity, R.raw.trader_open);
        sm.a(activity, R.raw.rocket);
        sm.a(activity, R.raw.pair_clicked);
        sm.a(activity, R.raw.badge_rotate);
        sm.a(activity, R.raw.badge_done);
        sm.a(activity, R.raw.badge_error);
        sm.a(activity, R.raw.badge_takeover);

        sm.a(activity, R.raw.zamok);
        sm.a(activity, R.raw.villain_disappear);
        sm.a(activity, R.raw.villain_found);
        sm.a(activity, R.raw.villain_show_all);

        sm.a(activity, R.raw.easter_event_window);
        sm.a(activity, R.raw.hammer_tap_v_2);
        EventBus.getInstance().notifyListeners("NotifyProgressChanged", null, null);
    }

    public static void playEffect(int newId) {
        if (soundEnabled) {
            a_2 sm = a_2.a();
            Activity activity = c.h().b();
            sm.b(activity, newId);
        }
    }

    public static void playMusic() {
        a_2 sm = a_2.a();
        sm.c(c.h().b(), R.raw.music);
        sm.a(c.h().b(), R.raw.music, true);
        sm.a(1.0f);

        musicPlaying = true;
    }

    public static void stopMusic() {
        a_2 sm = a_2.a();
        sm.b();

        musicPlaying = false;
    }

    /**
     * Looks the name up as a raw resource in the app package. Android's getIdentifier returns 0
     * for an unknown name, and 0 is also kept if the lookup throws, so callers treat 0 as not
     * found.
     */
    private static int getSoundResourceId(String sName) {
        int soundId = 0;
        try {
            soundId = c.h().b().getResources().getIdentifier(sName, "raw", c.a.getPackageName());
        } catch (Exception e){
            // missing resource is reported below
        }

        if(soundId == 0) {
            Log.e("SoundSuystem", sName + " sound not found!");
        }
        return soundId;
    }

    public static void playLoopingSound(String sName, boolean loop) {
        a_2 sm = a_2.a();
        int soundId = getSoundResourceId(sName);

        // The lookup runs, and logs a missing name, even while sound is disabled.
        if (!soundEnabled || soundId == 0)
            return;
        sm.c(c.h().b(), soundId);
        sm.a(c.h().b(), soundId, loop);
        sm.a(0.1f);

        // Records this sound in place of the music track: musicPlaying turns false and
        // currentSoundId holds this id for restartMusic.
        musicPlaying = false;
        currentSoundId = soundId;
    }

    /**
     * Passes the id to sm.a at once, then to sm.b after 300 ms through the handler from c.h().f().
     * Turning sound off during that gap does not cancel the delayed call.
     */
    public static void playSound(String sName) {
        a_2 sm = a_2.a();
        int soundId = getSoundResourceId(sName);

        if (!soundEnabled || soundId == 0)
            return;

        sm.a(c.h().b(), soundId);
        final int resId = soundId;
        c.h().f().postDelayed(new Runnable() {
            @Override
            public void run() {
                a_2.a().b(c.h().b(), resId);
            }
        }, 300);
    }

    public static boolean isMusicPlaying() {
        return musicPlaying;
    }

    public static void setMusicPlaying(boolean musicPlaying) {
        SoundManager.musicPlaying = musicPlaying;
    }

    /**
     * Calls sm.b, then passes currentSoundId to sm.a; until a looping sound has been started, that
     * id is 0. Any exception is printed and not rethrown.
     */
    public static void restartMusic() {
        a_2 sm = a_2.a();
        sm.b();
        try {
            sm.a(currentSoundId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void loadEffect(int eSound) {
        a_2 sm = a_2.a();
        sm.a(c.h().b(), eSound);
    }
}
