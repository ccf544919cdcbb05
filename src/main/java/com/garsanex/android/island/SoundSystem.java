/*
 * Static front end over the cocos2d SoundEngine for the game's effects and music. Two flags, sound
 * and music, are read from the private preferences file in onStart and written back by saveState.
 * onStart then starts the looping main theme if music is on and preloads the common effects.
 * Effect calls go through playSound, which drops them while sound is off, and named raw resources
 * are resolved by getSoundId. mainThemeisPlaying and notMainMusicId record whether the main theme
 * or a named track was started last, so stopNotMainMusic can release that track.
 */
package com.garsanex.android.island;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import com.garsanex.android.common.NotificationCenter;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.sound.SoundEngine;

public class SoundSystem
{
    /**
     * Defaults used until onStart reads the saved preferences; only onStart, switchSound and
     * switchMusic change them.
     */
    private static boolean isMusicOn = true;
    private static boolean isSoundOn = true;

    /**
     * Set true by playMusic and false by stopMusic and playMusicFileWithName; callers can also set
     * it through setMainThemePlaying.
     */
    private static boolean mainThemeisPlaying = true; //индикатор того что играет основная тема
    /**
     * Raw id of the last track started by playMusicFileWithName; stays 0 until one plays.
     */
    private static int notMainMusicId; //ид не основной мелодии, для остановки(pause)

    public static final int COUNT_MUSIC = 1;

    //звуки.
    public static final int MUSIC_1 = 0; //основная музыка
    /**
     * Raw resource ids for playSound; only some are preloaded by loadSounds, and the turkey,
     * snowman and gift sounds, for example, are not.
     */
    static public final int SOUND_UPGRADE = R.raw.upgrade;
    static public final int SOUND_INVADER_1 = R.raw.invader_1;
    static public final int SOUND_INVADER_2 = R.raw.invader_2;
    static public final int SOUND_INVADER_3 = R.raw.invader_3;
    static public final int SOUND_IDOL_ACTIVE = R.raw.idol_active;
    static public final int SOUND_IDOL_LOCKED = R.raw.idol_locked;
    static public final int SOUND_FANFARE1 = R.raw.fanf_1;
    static public final int SOUND_FANFARE2 = R.raw.fanf_2;
    static public final int SOUND_FANFARE3 = R.raw.fanf_3;
    static public final int SOUND_FANFARE4 = R.raw.fanf_4;
    static public final int SOUND_FANFARE5 = R.raw.fanf_5;
    static public final int SOUND_COLLECT = R.raw.click_to_collect_profit;
    static public final int SOUND_BUILD = R.raw.object_installation;
    static public final int SOUND_DESTROY = R.raw.object_pulling_down;
    static public final int SOUND_EXPLOSION = R.raw.rocket;
    static public final int SOUND_FIREBALL = R.raw.fireball;
    static public final int SOUND_CLICK = R.raw.mouse_click;
    static public final int SOUND_PHOTO = R.raw.foto_click;
    static public final int SOUND_BOAT_ALERT = R.raw.liner_hooter;
    static public final int SOUND_ITEMCOLLECT = R.raw.item_collect;
    static public final int SOUND_TRADER_OPEN = R.raw.trader_open;
    static public final int SOUND_PAIR_CLICKED = R.raw.pair_clicked;
    static public final int SOUND_SIMPLE_DROP = R.raw.simple_drop;
    static public final int SOUND_BADGE_ROTATE = R.raw.badge_rotate;
    static public final int SOUND_BADGES_DONE = R.raw.badge_done;
    static public final int SOUND_BADGES_ERROR = R.raw.badge_error;
    static public final int SOUND_BADGES_TAKEOVER = R.raw.badge_takeover;
    static public final int SOUND_CHEST_OPENED = R.raw.zamok;
    static public final int SOUND_ZOMBIECRY = R.raw.zombie_cry;
    static public final int SOUND_QUEST = R.raw.quest;
    static public final int SOUND_HAMMER_TAP = R.raw.hammer_tap_v_2;
    static public final int SOUND_CLICK_WRONG = R.raw.click_wrong;
    static public final int SOUND_TURKEY = R.raw.turkey;
    static public final int SOUND_SNOWMAN = R.raw.snowman;
    static public final int SOUND_XMAS_GIFT_COLLECT = R.raw.gift_open;
    static public final int SOUND_BADGE_FLIP =R.raw.badge_flip_1;
    static public final int SOUND_VILLAIN_FOUND = R.raw.villain_found;
    static public final int SOUND_VILLAIN_DISAPPEAR = R.raw.villain_disappear;
    static public final int SOUND_VILLAIN_SHOW_ALL = R.raw.villain_show_all;
    static public final int SOUND_EASTER = R.raw.easter;
    static public final int SOUND_OLYMPIC = R.raw.olympic_sound;
    static public final int SOUND_PLAY_BUTTON_CLICK = R.raw.play_button_click;
    static public final int SOUND_SANTA = R.raw.santa;
    static public final int SOUND_EASTER_WINDOW_SHOW = R.raw.easter_event_window;

    static public void onStart()
    {

        Activity act = CCDirector.sharedDirector().getActivity();
        // Mode 0 is Context.MODE_PRIVATE; saveState uses the same file name and keys, and both
        // flags default to true when they were never saved.
        SharedPreferences settings = act.getSharedPreferences("ApplicationPrefsFile", 0);

        isSoundOn = settings.getBoolean("sound", true);
        isMusicOn = settings.getBoolean("music", true);

        // The flags are read before this check, so music starts only if the saved setting allows
        // it.
        if (isMusicOn){
            playMusic();
        }

        loadSounds();
    }

    static public void saveState()
    {
        Activity act = CCDirector.sharedDirector().getActivity();
        SharedPreferences settings = act.getSharedPreferences("ApplicationPrefsFile",0);
        // commit() writes synchronously; the toggles do not save themselves, so a switch is kept
        // only after this runs.
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("sound", isSoundOn);
        editor.putBoolean("music", isMusicOn);
        editor.commit();
    }

    /**
     * Pauses the music without touching isMusicOn, so the saved setting survives exit.
     */
    static public void onExit()
    {
        stopMusic();
    }

    static public boolean isSoundOn()
    {
        return isSoundOn;
    }

    static public boolean isMusicOn()
    {
        return isMusicOn;
    }

    /**
     * Only flips the flag: effects already playing continue, and later playSound calls are dropped
     * or allowed.
     */
    static public void switchSound()
    {
        isSoundOn=!isSoundOn;
    }

    /**
     * Unlike switchSound, this acts at once, starting the main theme or pausing it through
     * stopMusic.
     */
    static public void switchMusic()
    {
        isMusicOn = !isMusicOn;

        if(isMusicOn)
            playMusic();
        else
            stopMusic();
    }
///////загрузка звуков///////////////////////////
    static public void loadSounds()
    {
        // Preloads a fixed list of effects, grouped by feature, against the director's activity.
        SoundEngine engine = SoundEngine.sharedEngine();
        Activity activity = CCDirector.sharedDirector().getActivity();

        engine.preloadEffect(activity, R.raw.click_to_collect_profit);//сбор денег
        engine.preloadEffect(activity, R.raw.object_installation);//строительство
        engine.preloadEffect(activity, R.raw.object_pulling_down);//уничтожение
        engine.preloadEffect(activity, R.raw.upgrade);//улучшение здания


        engine.preloadEffect(activity, R.raw.mouse_click);//клик мышки
        engine.preloadEffect(activity, R.raw.foto_click);//звук фоточки

        engine.preloadEffect(activity, R.raw.liner_hooter);//лайнер загудел

        engine.preloadEffect(activity, R.raw.item_collect);//сбор товара

        //звуки инвайдеров. торговцев
        engine.preloadEffect(activity, R.raw.invader_1);
        engine.preloadEffect(activity, R.raw.invader_2);
        engine.preloadEffect(activity, R.raw.invader_3);

        // Posted once midway and once at the end, so observers of NotifyProgressChanged get two
        // progress updates during loading.
        NotificationCenter.defaultCenter().postNotification("NotifyProgressChanged",null, null);//обновление прогресс бара

        //звуки фанфар
        engine.preloadEffect(activity, R.raw.fanf_1);
        engine.preloadEffect(activity, R.raw.fanf_2);
        engine.preloadEffect(activity, R.raw.fanf_3);
        engine.preloadEffect(activity, R.raw.fanf_4);
        engine.preloadEffect(activity, R.raw.fanf_5);

        //звуки идолов
        engine.preloadEffect(activity, R.raw.idol_active);//идол активен
        engine.preloadEffect(activity, R.raw.idol_locked);//идол не активен

        engine.preloadEffect(activity, R.raw.trader_open);//открытие торговца

        engine.preloadEffect(activity, R.raw.rocket);//взрыв корабля

        engine.preloadEffect(activity, R.raw.pair_clicked);

        //звуки бейджей
        engine.preloadEffect(activity, R.raw.badge_rotate);//вращение бейджа
        engine.preloadEffect(activity, R.raw.badge_done);
        engine.preloadEffect(activity, R.raw.badge_error);
        engine.preloadEffect(activity, R.raw.badge_takeover);

        engine.preloadEffect(activity, R.raw.zamok);

        //звуки бандитов
        engine.preloadEffect(activity, R.raw.villain_disappear);
        engine.preloadEffect(activity, R.raw.villain_found);
        engine.preloadEffect(activity, R.raw.villain_show_all);

        engine.preloadEffect(activity, R.raw.easter_event_window);
        engine.preloadEffect(activity, R.raw.hammer_tap_v_2);

        NotificationCenter.defaultCenter().postNotification("NotifyProgressChanged",null, null);//обновление прогресс бара

    }

    static public void unloadSounds()
    {
    }

    /**
     * Effects are silently skipped while sound is off; nothing is queued for later.
     */
    static public void playSound(int soundID)
    {
        if(isSoundOn)
            SoundEngine.sharedEngine().playEffect(CCDirector.sharedDirector().getActivity(), soundID);
    }

    /**
     * Stops the effect regardless of the sound flag.
     */
    static public void stopSound(int soundID){
        SoundEngine.sharedEngine().stopEffect(CCDirector.sharedDirector().getActivity(), soundID);
    }


    static public void playMusic()
    {
        SoundEngine engine = SoundEngine.sharedEngine();
        // The theme is preloaded, started looping and set to full volume 1; playMusicFileWithName
        // lowers the volume to 0.1, so restarting the theme raises it again.
        engine.preloadSound(CCDirector.sharedDirector().getActivity(), R.raw.music);
        engine.playSound(CCDirector.sharedDirector().getActivity(), R.raw.music, true);
        engine.setSoundVolume(1);
        mainThemeisPlaying = true;
    }

    static public void stopMusic()
    {
        SoundEngine engine = SoundEngine.sharedEngine();
        // Pauses without releasing the loaded sound.
        engine.pauseSound();
        mainThemeisPlaying = false;
    }

    static private int getSoundId(String name){
        // getIdentifier returns 0 for an unknown name; any exception is swallowed and also leaves
        // 0, which callers treat as not found after the error log below.
        int id = 0;
        try {
            id = CCDirector.sharedDirector().getActivity().getResources().getIdentifier(name, "raw", CCDirector.theApp.getPackageName());
        }
        catch (Exception e) {

        }

        if (id == 0)
            Log.e("SoundSuystem", name + " sound not found!");

        return id;
    }

    /**
     * Plays a named raw track at one tenth volume, looping if asked. It runs only when the sound
     * flag, not the music flag, is on and the name resolves, and it marks the main theme as off
     * and remembers the id for stopNotMainMusic.
     */
    static public void playMusicFileWithName(String name, boolean loop){
        final SoundEngine engine = SoundEngine.sharedEngine();
        final int id = getSoundId(name);
        if (isSoundOn && id != 0)
        {

            engine.preloadSound(CCDirector.sharedDirector().getActivity(), id);
            engine.playSound(CCDirector.sharedDirector().getActivity(), id, loop);
            engine.setSoundVolume((float) 0.1);
            mainThemeisPlaying = false;
            notMainMusicId = id;
        }
    }

    /**
     * Resolves and preloads the effect, then plays it 300 ms later through the GL view's handler,
     * which runs on the UI thread; the activity is fetched again when the task runs.
     */
    static public void playSoundFileWithName(String name){
        final SoundEngine engine = SoundEngine.sharedEngine();
        final int id = getSoundId(name);

        if (isSoundOn && id != 0)
        {
            engine.preloadEffect(CCDirector.sharedDirector().getActivity(), id);
            CCDirector.sharedDirector().getOpenGLView().postDelayed(new Runnable() {
                public void run() {
                    engine.playEffect(CCDirector.sharedDirector().getActivity(), id);
                }
            }, 300);

        }
    }

    static public boolean isMainThemePlaying()
    {
        return mainThemeisPlaying;
    }
    static public void setMainThemePlaying(boolean isEnable)
    {
        mainThemeisPlaying = isEnable;
    }


    /**
     * Pauses playback and releases the remembered named track; a failed release is only logged,
     * and mainThemeisPlaying is left unchanged.
     */
    static public void stopNotMainMusic()
    {
        SoundEngine engine = SoundEngine.sharedEngine();
        engine.pauseSound();
        try {
            engine.realesSound(notMainMusicId);
        }
        catch ( Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Preloads any effect id, such as one that loadSounds leaves out.
     */
    static public void  preLoadSound(int sound)
    {
        SoundEngine engine = SoundEngine.sharedEngine();
        engine.preloadEffect(CCDirector.sharedDirector().getActivity(), sound);
    }
}
