/*
 * A special map building that, when tapped outside the editing and pair-relocating modes, starts a
 * snowfall and a themed track; a single-thread executor then hands cleanup to the UI thread after
 * 30000 ms, which removes the snow and resumes the main music. While snow is showing, a tap starts
 * relocation instead. During an active "xmas" event the status becomes 8 once the state time
 * passes collectTime(), which allows payment and blocks destruction. drop() walks a three-step
 * reward cycle whose position is saved and restored through dictionary() and loadFromDictionary().
 */
package com.garsanex.android.island.buildings;

import android.util.Log;

import com.garsanex.android.common.TimeSource;
import com.garsanex.android.island.MainScene;
import com.garsanex.android.island.MapPlacingLayer;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.map.MapSecondaryObject;
import com.garsanex.android.island.network.Event;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;

public class ChristmasTree extends ChristmasTreeP{

    /**
     * Position in the 1..3 reward cycle; 0 means no drop has happened yet, and setState() relies
     * on that.
     */
    private int _dropCounter = 0;

    private static final int MONEY2_DROP_COUNT = 1;
    private static final int CANDYCANE_DROP_COUNT = 1;
    private static final int BALL_DROP_COUNT = 1;
    /**
     * TimeSource time at which the snow stops counting as active: set to now + 30 on start and to
     * now when the snow node is removed.
     */
    private double mTimeToDisableSnow;
    private ScheduledThreadPoolExecutor mExecutor;

    /**
     * Nulling the executor after shutdown lets the next snow start create a fresh one.
     */
    private void stopTimer()
    {
        try {
            if (mExecutor != null)
            {
                mExecutor.shutdownNow();
                mExecutor = null;
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the UI thread from the timer, and also from guest-mode reset and building removal;
     * each step copes with the snow already being gone.
     */
    private void removeAdditionalEffects()
    {
        try {
            CCNode effectNode = MainScene.instance().getEffectsNode();
            CCNode fallObject = MainScene.instance().getObjfall("snowfall");
            if (effectNode != null && fallObject != null)
            {
                effectNode.removeChild(fallObject, true);
                mTimeToDisableSnow = TimeSource.timeStatic();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        // The main music is restarted only when another track took over and music is enabled.
        if (!SoundSystem.isMainThemePlaying())
            if (SoundSystem.isMusicOn())
            {
                SoundSystem.stopNotMainMusic();
                SoundSystem.playMusic();
            }
        stopTimer();
    }

    public ChristmasTree(LogicMap map, String type) {
        super(map, type);

        // The only hook used is reset(), which clears the snow and music in guest mode.
        map.addSecondaryObject(new MapSecondaryObject(){
            @Override
            public void update(float dt) {

            }

            @Override
            public void updatePerSecond() {

            }

            @Override
            public void reset() {
                if (ServiceLocator.getGameService().isGuestMode()) removeAdditionalEffects();
            }
        });
    }

    @Override
    public boolean canWarehouseStore() {
        return true;
    }

    public static String type()
    {
        return "ChristmasTree";
    }

    public boolean canBreak() {
        return false;
    }

    public boolean canGetBonus() {
        return false;
    }

    public boolean canBeCleaned() {
        return false;
    }

    @Override
    public boolean canRepair() {
        return false;
    }

    public boolean canPay() {
        return _status == 8;
    }

    @Override
    public int collectSoundId() {
        return R.raw.gift_open;
    }

    /**
     * Requests for status 1 or 5 are ignored; every other status goes to the base class.
     */
    @Override
    public void setStatus(int status) {
        if (status != 1 && status != 5)
            super.setStatus(status);
    }

    public boolean canDestroy()
    {
        return _status != 8;
    }

    @Override
    public boolean canUpgrade() {
        return false;
    }

    @Override
    public boolean isSpecialBuilding() {
        return true;
    }

    @Override
    public boolean needShowInfo() {
        return false;
    }

    @Override
    public boolean canMove()
    {
        // True while the snow window is open or the snowfall node still exists, so a tap then
        // relocates rather than restarting the effect.
        return (mTimeToDisableSnow > TimeSource.timeStatic() || MainScene.instance().getObjfall("snowfall") != null);
    }

    @Override
    public void onClick()
    {
        int mode = MapPlacingLayer.instance().mode();

        // Taps in modes 3, 4 and 5 do nothing here.
        boolean editing = (mode == 3) ||
                		  (mode == 5);

        boolean pair_relocating = (mode == 4);

        if(!editing && !pair_relocating)
        {
            if(canMove())
            {
                ServiceLocator.getMap().getController().relocateBuildingBegan(this);
            }
            else
            {
                specialBuildingClick();
            }
        }
    }

    public void playMusicFile(String fileName, boolean repeat) {

        if(SoundSystem.isMusicOn()) {
            SoundSystem.stopMusic();
            SoundSystem.playMusicFileWithName(fileName, repeat);
        }
    }

    private void specialBuildingClick()
    {
        // Guard against stacking a second snowfall and executor while one is still active.
        if (mTimeToDisableSnow < TimeSource.timeStatic())
        {
            playMusicFile("new_year_theme", false);
            MainScene.instance().startObjfall("snow.png", 500, 28, "snowfall");

            mTimeToDisableSnow = TimeSource.timeStatic() + 30;

            mExecutor = new ScheduledThreadPoolExecutor(1);
            // The period is never reached in practice because updateTimer() shuts the executor
            // down after its first run.
            mExecutor.scheduleAtFixedRate(new Runnable() {
                public void run() {
                    updateTimer();
                }
            }, 30000, 30000, TimeUnit.MILLISECONDS);

            // Clearing this flag makes removeAdditionalEffects() restore the main music later.
            SoundSystem.setMainThemePlaying(false);
        }
    }


    public void setState(int newState)
    {
        super.setState(newState);

        // Before the first drop the state start is back-dated by collectTime() - 2, so the first
        // present does not wait a full collect period.
        if(_dropCounter == 0)
        {
            _stateStartTime = TimeSource.timeStatic()-collectTime() + 2;
        }
    }

    public void update() {
        super.update();

        // A locked farm never reaches status 8.
        if (mLockFarm)
            return;

        // Status 8 is set only during an active "xmas" event and never in guest mode.
        if(stateTime()>collectTime() && ServiceLocator.getEvents().getEventStatusByType("xmas") == Event.EVENT_STATUS_ACTIVE)
            if (_status != 8 && !ServiceLocator.getGameService().isGuestMode())
                setStatus(8);
    }

    public HashMap<String, Object> drop() {
        // Counter values of 0 or above 3 restart the cycle: call 1 gives money2 at the top level,
        // call 2 one candycane, call 3 one ball, and the counter then reads 4, so the next call
        // restarts at 1.
        if (_dropCounter > 3 || _dropCounter == 0) {
            _dropCounter = 1;
        }

        HashMap<String, Object> dropDict = new HashMap<String, Object>();

        HashMap<String, Object> resourcesDict = new HashMap<String, Object>();

        switch (_dropCounter) {
            case 1:
                dropDict.put("money2", MONEY2_DROP_COUNT);
                break;
            case 2:
                resourcesDict.put("candycane", CANDYCANE_DROP_COUNT);
                break;
            case 3:
                resourcesDict.put("ball", BALL_DROP_COUNT);
                break;
        }

        ++_dropCounter;

        // "resources" is always present, even when empty on the money2 step.
        dropDict.put("resources", resourcesDict);
        return dropDict;
    }

    public HashMap<String, Object> dictionary() {
        HashMap<String, Object> dict = super.dictionary();
        dict.put("dropCounter", _dropCounter);
        return dict;
    }

    public void loadFromDictionary(HashMap<String, Object> dict) {
        try {
            // A missing key makes the unboxing throw; the exception is caught and the counter
            // keeps its current value.
            _dropCounter = (Integer) dict.get("dropCounter");
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.loadFromDictionary(dict);
    }

    /**
     * Runs on the executor thread, so the scene and sound work is posted to the UI thread; the
     * executor is shut down here but nulled only later by stopTimer().
     */
    private void updateTimer()
    {
        Log.e("ChristmasTree", "updateTimer");
        CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                removeAdditionalEffects();
                try {
                    if (SoundSystem.isMusicOn())
                    {
                        SoundSystem.stopNotMainMusic();
                        SoundSystem.playMusic();
                    }
                } catch (Exception e)
                {
                    Log.e("ChristmasTree:", "");
                    e.printStackTrace();
                }
            }
        });

        try {
            if (mExecutor != null)
                mExecutor.shutdownNow();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onBuildingRemoveFromGame() {
        removeAdditionalEffects();
    }
}
