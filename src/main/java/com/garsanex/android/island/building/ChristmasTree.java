/*
 * A holiday tree building that cannot be sold, upgraded or moved, and whose drop rotates through
 * three rewards. A touch outside placement modes 3, 4 and 5 does one of two things: it starts a
 * timed snow-and-theme-music effect, or, while that effect is still running, it passes the
 * building to the map's layer manager. The effect ends in one of two ways: a single-thread
 * scheduler fires after 30000 ms and hops onto the UI thread to clear the snow and restore music,
 * or the per-frame updatable sees the game controller reporting dirty. nextDropTime is the shared
 * gate: it is pushed 30 ahead when the effect starts and reset to now when it ends, and isSellable
 * reads it.
 */
package com.garsanex.android.island.building;

import android.util.Log;

import com.garsanex.android.common.GameTimer;
import com.garsanex.android.island.IslandScene;
import com.garsanex.android.island.PlacementController;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.building2.IslandMap;
import com.garsanex.android.island.building2.Updatable;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ChristmasTree extends Building  
{
    /**
     * Single-thread timer created anew each time the effect starts; getBaseCost shuts it down and
     * sets it back to null.
     */
    private ScheduledThreadPoolExecutor scheduler;
    /**
     * Time on the GameTimer clock until which the snow effect counts as running; it starts at 0
     * and is read by both isSellable and getLuxuryExchangeRate.
     */
    private double nextDropTime;
    /**
     * Step of the drop rotation; 0 means the tree has not dropped yet, which also makes setState
     * backdate the state start.
     */
    private int dropCounter = 0;
    
    /**
     * Cancels any pending timer run and drops the reference so the next effect builds a fresh
     * executor; an exception here is only printed.
     */
    private void getBaseCost()
    {
        try
        {
            if (scheduler != null)
            {
                scheduler.shutdownNow();
                scheduler = null;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Ends the effect by clearing the snow layer's children and reopening the touch gate
     * (nextDropTime becomes now), then resumes music and stops the timer. If the snow layer is
     * null, nextDropTime is left untouched, so the tree stays in its effect window until that time
     * passes on its own.
     */
    private void getOrigPrice()
    {
        if (IslandScene.getInstance().getSnowLayer() != null)
        {
            try
            {
                IslandScene.getInstance().getSnowLayer().removeAllChildren(true);
                nextDropTime = GameTimer.getCurrentTime();
            }
            catch (Exception e)
            {
                Log.e("Map: ", "_effectsNode.cleanup() error");
                e.printStackTrace();
            }
        }
        // getLuxuryExchangeRate marks music as not playing after starting the theme, so after an
        // effect this check passes and background music is restarted.
        if (!SoundManager.isMusicPlaying() && SoundManager.isMusicEnabled())
        {
            SoundManager.restartMusic();
            SoundManager.playMusic();
        }
        getBaseCost();
    }
    
    @Override
    public boolean isSellableInternal() {
        return false;
    }

    @Override
    public boolean canUpgrade()
    {
        return false;
    }

    @Override
    public boolean clearSprites() {
        // Status 8 is reached only through updateStateTimeout; at that status sprites are cleared
        // and isPlaceable turns false.
        return (status == 8);
    }

    @Override
    public void setStatus(int status) {
        // Requests for status 1 or 5 are dropped without any effect, so this tree never enters
        // them through this method.
        if (status == 1 || status == 5) return;
        super.setStatus(status);
    }

    @Override
    public boolean isWorking() {
        return false;
    }

    @Override
    public boolean isBroken() {
        return false;
    }



    @Override
    public boolean needsWarehouse()
    {
        return false;
    }

    @Override
    public boolean isPlaceable() {
        return status != 8;
    }

    @Override
    public boolean canMove() {
        return false;
    }

    @Override
    public void onTouch() {
        
        int mode = PlacementController.getInstance().getMode();
        // Modes 3, 4 and 5 of the placement controller make a touch do nothing at all.
        boolean isMagicMove = mode == 3 || mode == 5;
        
        if (isMagicMove || mode == 4)
        {
            return;
        }
        // While the effect window is open, the touch goes to the layer manager instead of starting
        // a second effect.
        if (isSellable())
        {
            ServiceLocator.getMapController().getLayerManager().addToLayer(this);
        }
        else
        {
            getLuxuryExchangeRate();
        }
    }
    
    /**
     * With music disabled this does nothing; otherwise background music stops and the named theme
     * loops, with force passed through to the sound manager.
     */
    public void setTheme(String theme, boolean force) {
        
        if (SoundManager.isMusicEnabled())
        {
            SoundManager.stopMusic();
            SoundManager.playLoopingSound(theme, force);
        }
    }
    
    private void getLuxuryExchangeRate()
    {
        // Strictly earlier than now: if nextDropTime equals the current time, neither this branch
        // nor the isSellable branch in onTouch acts.
        if (nextDropTime < GameTimer.getCurrentTime())
        {
            setTheme("new_year_theme", false);
            IslandScene.getInstance().addDefaultSnow();
            nextDropTime = GameTimer.getCurrentTime() + 30;
            // First run comes 30000 ms after start, then every 30000 ms, but getExchangeRate shuts
            // the executor down on its first run, so it fires once.
            scheduler = new ScheduledThreadPoolExecutor(1);
            scheduler.scheduleAtFixedRate(new Runnable() {
                           @Override
                           public void run() {
                               ChristmasTree.this.getExchangeRate();
                           }
                       }
                       , 30000,
                       30000, TimeUnit.MILLISECONDS);
            SoundManager.setMusicPlaying(false);
        }
    }

    public ChristmasTree(IslandMap map, String bid) {
        super(map, bid);
        
        // Checked every frame: whenever the game controller is dirty, the effect is ended and the
        // timer stopped, on each such frame.
        map.addUpdatable(new Updatable()
        {
            @Override
            public void updateFrame()
            {
                if (ServiceLocator.getGameController().isDirty())
                {
                    getOrigPrice();
                }
            }
            
            @Override
            public void update2(float time) {}
            
            @Override
            public void onReset() {}
        });
    }

    @Override
    public boolean isSellable() {
        // True only inside the window that getLuxuryExchangeRate opens and getOrigPrice closes.
        return nextDropTime > GameTimer.getCurrentTime();
    }

    @Override
    public void setState(int state) {
        super.setState(state);

        if (dropCounter == 0) {
            // A tree that has never dropped gets its start backdated by the collect time minus 2;
            // for example, collect time 100 at time 1000 gives a start of 902.
            stateStartTime = GameTimer.getCurrentTime() - getCollectTime() + 2;
        }
    }
    
    @Override
    public void updateStateTimeout() {
        super.updateStateTimeout();
        if (getElapsedTime() > getCollectTime()) {
            int currentXmasCount = ServiceLocator.getItemRepository().getItemCount("xmas");
            // Once the collect time has passed, the tree moves to status 8 only when three things
            // hold: the player holds no xmas items, it is not already at 8, and the game
            // controller is not dirty.
            if (currentXmasCount == 0 && status!=8 && !ServiceLocator.getGameController().isDirty()) {
                setStatus(8);
            }
        }
    }


    @Override
    public int getClickSoundRes() {
        return R.raw.gift_open;
    }

    @Override
    public HashMap<String, Object> getDrop() {
        // Counter 0 or anything above 3 restarts at 1, so successive drops go money2, candycane,
        // ball, money2 and so on. Step 1 puts money2 at the top level with an empty resources map,
        // while steps 2 and 3 put one item under resources.
        if (dropCounter > 3 || dropCounter == 0){
            dropCounter = 1;
        }
        HashMap<String, Object> rewards = new HashMap<String, Object>();
        HashMap<String, Object> res = new HashMap<String, Object>();
        switch(dropCounter) {
            case 1: rewards.put("money2", 1); break;
            case 2: res.put("candycane", 1); break;
            case 3: res.put("ball", 1); break;
        }

        ++dropCounter;
        if(res != null) rewards.put("resources", res);
        return rewards;
    }

    @Override
    public HashMap<String, Object> toSaveMap() {
        HashMap<String, Object> data = super.toSaveMap();
        
        data.put("dropCounter", dropCounter);
        
        return data;
    }

    @Override
    public void loadSaveData(HashMap<String, Object> data) {
        try
        {
            // A missing or non-Integer value throws, is printed and leaves the counter as it was;
            // the base class still loads its own data afterwards.
            dropCounter = (Integer)data.get("dropCounter");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        super.loadSaveData(data);
    }
    
    private void getExchangeRate()
    {
        // Runs on the scheduler thread. The cleanup is posted through runOnUiThread, and the
        // executor is shut down here right away, before the posted cleanup gets to null it, so the
        // periodic task cannot fire again in between.
        Log.e("ChristmasTree","updateTimer");
        
        org.cocos2d.h.c
        .h()
        .b()
        .runOnUiThread(new Runnable()
        {
            @Override
            public void run() {
                getOrigPrice();
                try
                {
                    if (SoundManager.isMusicEnabled())
                    {
                        SoundManager.restartMusic();
                        SoundManager.playMusic();
                    }
                }
                catch (Exception e)
                {
                    Log.e("ChristmasTree:", "");
                    e.printStackTrace();
                }
            }
        });
        try
        {
            if (scheduler != null)
            {
                scheduler.shutdownNow();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
