/*
 * A holiday tree building that cannot be sold, upgraded or moved; a touch runs a timed
 * snow-and-theme-music effect, and drops go directly into the player's profile. Outside placement
 * modes 3, 4 and 5, a touch starts the effect once nextDropTime has passed, or hands the building
 * to the layer manager while the effect is still on. The effect stops either when a single-thread
 * scheduler fires after 30000 ms or on any frame where the game controller is dirty; both paths
 * clear the snow and bring music back. getDrop steps dropCounter through 1 to 4 with money2 on
 * step 1, and the first ever drop adds 250 xmas_letter and waits for a dialog before granting.
 * startCollecting stores a wall-clock disableTime, which updateStateTimeout checks before moving
 * the tree to status 8, and both counters are saved.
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

public class ChristmasTree2014 extends Building
{
    /**
     * Single-thread timer built for each effect start; getBaseCost shuts it down and sets it to
     * null.
     */
    private ScheduledThreadPoolExecutor scheduler;
    /**
     * GameTimer time until which the effect is running; it starts at 0 and is shared between
     * isSellable and getLuxuryExchangeRate.
     */
    private double nextDropTime;
    /**
     * Epoch second from the wall clock, written by startCollecting; while 0, isDisabledNow returns
     * false.
     */
    private long disableTime = 0;
    /**
     * getDrop's rotation step; it is exactly 0 only before the first drop, which enables both the
     * first-drop bonus and setState's backdating.
     */
    public int dropCounter = 0;

    /**
     * Cancels any pending timer run and clears the reference so a later effect creates its own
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
     * Closes the effect by removing the snow layer's children and setting nextDropTime to now,
     * then restores music and stops the timer. If the snow layer is null, nextDropTime keeps its
     * future value until it passes.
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
        // getLuxuryExchangeRate marks music as not playing right after starting the theme, so
        // after an effect this restarts background music.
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
        // Status 8 is only set from updateStateTimeout; at that status sprites are cleared and
        // isPlaceable is false.
        return (status == 8);
    }

    @Override
    public void setStatus(int status) {
        // Status 1 and 5 are silently refused here, so this tree never takes them through this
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
        // Placement modes 3, 4 and 5 make a touch do nothing.
        boolean isMagicMove = mode == 3 || mode == 5;

        if (isMagicMove || mode == 4)
        {
            return;
        }
        // While the effect window is open, the building goes to the layer manager and no second
        // effect starts.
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
     * Does nothing with music disabled; otherwise stops background music and loops the named
     * theme, passing force to the sound manager.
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
        // Strict comparison: with nextDropTime exactly equal to now, neither branch of onTouch
        // does anything.
        if (nextDropTime < GameTimer.getCurrentTime())
        {
            setTheme("new_year_theme", false);
            IslandScene.getInstance().addDefaultSnow();
            nextDropTime = GameTimer.getCurrentTime() + 30;
            // Delay and period are both 30000 ms, but the first run shuts the executor down, so
            // the task fires only once.
            scheduler = new ScheduledThreadPoolExecutor(1);
            scheduler.scheduleAtFixedRate(new Runnable() {
                          @Override
                          public void run() {
                              ChristmasTree2014.this.getExchangeRate();
                          }
                      }
                    , 30000,
                            30000, TimeUnit.MILLISECONDS);
            SoundManager.setMusicPlaying(false);
        }
    }

    public ChristmasTree2014(IslandMap map, String bid) {
        super(map, bid);

        // On every frame where the game controller reports dirty, the effect is ended and the
        // timer stopped.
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
        // True only while the effect opened by getLuxuryExchangeRate has not yet been closed by
        // getOrigPrice or run out.
        return nextDropTime > GameTimer.getCurrentTime();
    }

    @Override
    public void setState(int state) {
        super.setState(state);

        // Before the first drop, the start is backdated by the collect time minus 2; for example,
        // collect time 100 at time 1000 gives a start of 902.
        if (dropCounter == 0) {
            stateStartTime = GameTimer.getCurrentTime() - getCollectTime() + 2;
        }
    }

    @Override
    public void updateStateTimeout() {
        super.updateStateTimeout();
        if (getElapsedTime() > getCollectTime()) {
            // Once the collect time has passed, the tree goes to status 8 only while the wall
            // clock is still before disableTime, it is not at 8 already and the controller is not
            // dirty.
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
        // A counter above 4 wraps to 1. Starting from 0, calls see steps 1, 2, 3, 4, 1, and so on,
        // so money2 falls on the 1st, 5th, 9th drop.
        if (dropCounter > 4){
            dropCounter = 1;
        }
        // Taken before normalising, so only a counter of exactly 0 marks the first drop, as on a
        // new tree or after an early load failure.
        final boolean reallyFirstDrop = dropCounter == 0;
        if(dropCounter == 0) {
            dropCounter = 1;
        }

        final HashMap<String, Object> resources = new HashMap<String, Object>();
        final HashMap<String, Object> rewards = new HashMap<String, Object>();

        // Travels into the copy given to the dialog callbacks; giveRewards checks only for money2.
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
        // On the first drop this adds to step 1's 5 xmas_snowflake, 2 shell, 1 pearl and 1 money2,
        // for a total of 250 xmas_letter extra.
        if(reallyFirstDrop) {
            resources.put("xmas_letter", 250);
        }
        // The first drop grants nothing here; either of the dialog's two callbacks later calls
        // giveRewards with these resources and the copied rewards.
        if(reallyFirstDrop) {
            String title = IslandGameController.getLocalizedStringById(R.string.sledge_event_sledge_overflow_title);
            String text = IslandGameController.getLocalizedStringById(R.string.sledge_xmas_tree_first_drop);
            String label = IslandGameController.getLocalizedStringById(R.string.buttonOkText);
            getPosition();
            // A separate copy keeps money2 available to the callbacks after rewards is cleared
            // below.
            final HashMap<String, Object> dialogRewards = new HashMap<String, Object>(rewards);
            MessageDialog.show(title, text,  label, new MessageDialog.Callback() {
                @Override
                public void onConfirm() {
                    giveRewards(resources, dialogRewards);
                }
            }, null, null, new MessageDialog.Callback() {
                @Override
                public void onConfirm() {
                    giveRewards(resources, dialogRewards);
                }
            });
        } else {
            giveRewards(resources, rewards);
        }

        // Advanced even when the first drop's rewards are still waiting on the dialog, so the next
        // call takes step 2.
        ++dropCounter;
        rewards.put("resources", resources);
        // rewards are already handed out above, so the caller gets an empty map
        rewards.clear();
        return rewards;
    }

    /**
     * Each resource count is parsed from its string form, shown as a flying reward at the tree and
     * added to storage; a value that is not an integer would throw NumberFormatException. A money2
     * key, if present, grants exactly 1, whatever value it maps to.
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
     * disableTime goes through Number, so either an Integer or a Long loads. If dropCounter is
     * missing, the throw comes before disableTime is read and both keep their current values;
     * super.loadSaveData still runs after.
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
        // Runs on the scheduler thread; the scene and sound cleanup is posted via runOnUiThread,
        // and the executor is shut down right here so no second run can start before the posted
        // cleanup nulls it.
        Log.e("ChristmasTree2014","updateTimer");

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
        // True while the current epoch second is below disableTime; false whenever disableTime is
        // still 0.
        return System.currentTimeMillis()/1000 < disableTime ? true : false ;
    }
}
