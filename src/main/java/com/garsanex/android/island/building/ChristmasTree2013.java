/*
 * A holiday tree building that cannot be sold, upgraded or moved; touching it runs a timed
 * snow-and-theme-music effect, and it hands its drops straight to the player's profile. A touch
 * outside placement modes 3, 4 and 5 either starts the effect, once nextDropTime has passed, or
 * passes the building to the layer manager while the effect still runs. The effect is ended by a
 * single-thread scheduler after 30000 ms or by any frame on which the game controller is dirty;
 * either way the snow is cleared and music restored. getDrop cycles dropCounter through 1 to 4 and
 * adds money2 on step 1, while the very first drop adds 250 xmas_letter and waits for a dialog.
 * startCollecting stamps a wall-clock disableTime that updateStateTimeout compares against before
 * moving the tree to status 8.
 */
package com.garsanex.android.island.building;

import android.util.Log;

import com.garsanex.android.common.GameTimer;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.IslandScene;
import com.garsanex.android.island.MessageDialog;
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

public class ChristmasTree2013 extends Building
{
    /**
     * Single-thread timer created anew for each effect start; getBaseCost shuts it down and nulls
     * it.
     */
    private ScheduledThreadPoolExecutor scheduler;
    /**
     * GameTimer time until which the effect counts as running; it starts at 0 and is shared by
     * isSellable and getLuxuryExchangeRate.
     */
    private double nextDropTime;
    /**
     * Epoch second, from the wall clock, set by startCollecting; while it stays 0, isDisabledNow
     * is false.
     */
    private long disableTime = 0;
    /**
     * Step of getDrop's rotation; exactly 0 only before the first drop, which triggers both the
     * first-drop bonus and the backdating in setState.
     */
    public int dropCounter = 0;

    /**
     * Cancels any pending timer run and drops the reference so the next effect builds a fresh
     * executor; exceptions are only printed.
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
     * Ends the effect by clearing the snow layer and setting nextDropTime to now, then resumes
     * music and stops the timer. With a null snow layer, nextDropTime keeps its future value until
     * it simply elapses.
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
        // effect this branch restarts the background music.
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
        // Status 8 is set only from updateStateTimeout; there sprites are cleared and isPlaceable
        // returns false.
        return (status == 8);
    }

    @Override
    public void setStatus(int status) {
        // Requests for status 1 or 5 are ignored, so the tree never enters them through this
        // method.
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
        // Placement modes 3, 4 and 5 all make a touch a no-op.
        boolean isMagicMove = mode == 3 || mode == 5;

        if (isMagicMove || mode == 4)
        {
            return;
        }
        // During the effect window the touch goes to the layer manager rather than restarting the
        // effect.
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
     * No-op when music is disabled; otherwise background music stops and the named theme loops,
     * with force passed to the sound manager.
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
        // Strictly less: when nextDropTime equals the current time, neither branch of onTouch
        // acts.
        if (nextDropTime < GameTimer.getCurrentTime())
        {
            setTheme("new_year_theme", false);
            IslandScene.getInstance().addDefaultSnow();
            nextDropTime = GameTimer.getCurrentTime() + 30;
            // Scheduled at a 30000 ms delay and period, but its first run shuts the executor down,
            // so the task runs once.
            scheduler = new ScheduledThreadPoolExecutor(1);
            scheduler.scheduleAtFixedRate(new Runnable() {
                       @Override
                       public void run() {
                           ChristmasTree2013.this.getExchangeRate();
                       }
                   }
                   , 30000,
                   30000, TimeUnit.MILLISECONDS);
            SoundManager.setMusicPlaying(false);
        }
    }

    public ChristmasTree2013(IslandMap map, String bid) {
        super(map, bid);

        // Every frame on which the game controller is dirty ends the effect and stops the timer.
        map.addUpdatable(new Updatable() {
            @Override
            public void updateFrame() {
                if (ServiceLocator.getGameController().isDirty()) {
                    getOrigPrice();
                }
            }

            @Override
            public void update2(float time) {
            }

            @Override
            public void onReset() {
            }
        });
    }

    @Override
    public boolean isSellable() {
        // True only between getLuxuryExchangeRate opening the effect and getOrigPrice closing it.
        return nextDropTime > GameTimer.getCurrentTime();
    }

    @Override
    public void setState(int state) {
        super.setState(state);

        // A never-dropped tree gets its start backdated by the collect time minus 2; for example,
        // collect time 100 at time 1000 gives a start of 902.
        if (dropCounter == 0) {
            stateStartTime = GameTimer.getCurrentTime() - getCollectTime() + 2;
        }
    }

    @Override
    public void updateStateTimeout() {
        super.updateStateTimeout();
        if (getElapsedTime() > getCollectTime()) {
            // Past the collect time, status 8 is set only while the current epoch second is still
            // before disableTime, the tree is not already at 8 and the controller is not dirty.
            if (isDisabledNow() && status!=8 && !ServiceLocator.getGameController().isDirty())
            {
                setStatus(8);
            }
        }
    }


    @Override
    public int getClickSoundRes() {
        return R.raw.gift_open;
    }

    @Override
    public HashMap<String, Object>  getDrop() {
        // Values above 4 wrap to 1. Tracing from 0, the calls see steps 1, 2, 3, 4, then 5 wraps
        // to 1, so money2 comes on the 1st, 5th, 9th drop and so on.
        if (dropCounter > 4){
            dropCounter = 1;
        }
        // Read before normalising, so only a counter of exactly 0, as on a fresh tree or when
        // loading failed early, counts as the first drop.
        final boolean reallyFirstDrop = dropCounter == 0;
        if(dropCounter == 0) {
            dropCounter = 1;
        }

        final HashMap<String, Object> resources = new HashMap<String, Object>();
        final HashMap<String, Object> rewards = new HashMap<String, Object>();

        // Carried into the copy handed to the dialog callbacks; giveRewards only looks at money2.
        rewards.put("reallyFirstDrop", reallyFirstDrop);

        switch(dropCounter) {
            case 1:
                resources.put("xmas_snowflake", 5);
                resources.put("shell", 2);
                resources.put("pearl", 1);
                rewards.put("money2", 1);
                break;

            default:
                resources.put("xmas_snowflake", 5);
                resources.put("shell", 2);
                resources.put("pearl", 1);
        }
        // On the first drop this joins step 1's 5 xmas_snowflake, 2 shell, 1 pearl and 1 money2.
        if(reallyFirstDrop) {
            resources.put("xmas_letter", 250);
        }
        if(reallyFirstDrop) {
            // On the first drop nothing is granted in this method; either of the two dialog
            // callbacks calls giveRewards with the same resources and copied rewards.
            String title = IslandGameController.getLocalizedStringById(R.string.sledge_event_sledge_overflow_title);
            String text = IslandGameController.getLocalizedStringById(R.string.sledge_xmas_tree_first_drop);
            String label = IslandGameController.getLocalizedStringById(R.string.buttonOkText);
            getPosition();
            // Copied so money2 is still there when a callback runs after rewards is cleared below.
            final HashMap<String, Object> firstDropRewards = new HashMap<String, Object>(rewards);
            MessageDialog.show(title, text,  label, new MessageDialog.Callback() {
                @Override
                public void onConfirm() {
                    giveRewards(resources, firstDropRewards);
                }
            }, null, null, new MessageDialog.Callback() {
                @Override
                public void onConfirm() {
                    giveRewards(resources, firstDropRewards);
                }
            });
        } else {
            giveRewards(resources, rewards);
        }

        // Advanced even on the first drop, whose rewards wait for the dialog, so the next call
        // sees step 2.
        ++dropCounter;
        rewards.put("resources", resources);
        // rewards are already handed out above, so the caller gets an empty map
        rewards.clear();
        return rewards;
    }

    /**
     * Each resource count is read back through its string form, shown as a flying reward at the
     * tree's position and added to storage; a non-integer value would throw NumberFormatException.
     * money2, if the key is present, always grants exactly 1.
     */
    private void giveRewards(HashMap<String, Object> resources, HashMap<String, Object> rewards) {
        for(String key : resources.keySet()) {
            ServiceLocator.getMapController().showFlyingReward(Integer.parseInt(resources.get(key).toString()), "resource", key, getPosition());
            ServiceLocator.getUserProfile().getResourceStorage().addResource(key, Integer.parseInt(resources.get(key).toString()));
        }

        if(rewards.containsKey("money2")) {
            ServiceLocator.getMapController().showFlyingReward(1, "money2", "money2", getPosition());
            ServiceLocator.getUserProfile().addMoney2(1);
        }
    }


    @Override
    public HashMap<String, Object> toSaveMap() {
        HashMap<String, Object> data = super.toSaveMap();

        data.put("dropCounter", dropCounter);
        data.put("disableTime", disableTime);

        return data;
    }

    /**
     * disableTime is read through Number, so an Integer or a Long both load. A missing dropCounter
     * throws before disableTime is read, leaving both fields unchanged; the base class loads
     * afterwards either way.
     */
    @Override
    public void loadSaveData(HashMap<String, Object> data) {
        try
        {
            dropCounter = (Integer)data.get("dropCounter");
            disableTime = ((Number)data.get("disableTime")).longValue();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        super.loadSaveData(data);
    }

    private void getExchangeRate()
    {
        // Runs on the scheduler thread; the scene and sound cleanup is posted through
        // runOnUiThread, and the executor is shut down immediately here so it cannot fire again
        // before the posted cleanup nulls it.
        Log.e("ChristmasTree2013","updateTimer");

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

    @Override
    public void startCollecting() {
        // 20 days in seconds
        disableTime = (System.currentTimeMillis() / 1000) + 1728000L;
        super.startCollecting();
    }

    private boolean isDisabledNow() {
        // True while the current epoch second is below disableTime; always false while disableTime
        // is 0.
        return System.currentTimeMillis()/1000 < disableTime ? true : false ;
    }
}
