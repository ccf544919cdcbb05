/*
 * A special map building that shows the same tap-driven snowfall and music as the other tree, but
 * gives presents only until mDisableTime, which buildEnd() sets to 20 days of epoch seconds after
 * building unless the farm is locked. drop() grants rewards itself through activeDrop(). On the
 * very first drop it adds 250 xmas_letter and shows an alert whose buttons perform the grant.
 * Every fourth drop, starting with the first, also adds money2. The drop counter and disable time
 * are saved and restored through dictionary() and loadFromDictionary().
 */
package com.garsanex.android.island.buildings;

import android.util.Log;

import com.garsanex.android.common.TimeSource;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.MainScene;
import com.garsanex.android.island.MapPlacingLayer;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.map.MapSecondaryObject;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;

public class ChristmasTree2013 extends ChristmasTreeP {
	
    private static final int MONEY2_DROP_COUNT = 1;
    private static final int PEARL_DROP_COUNT = 1;
    private static final int SHELL_DROP_COUNT = 2;

    /**
     * Number of letters added once, on the first drop ever.
     */
    public static final int XMAS_LETTER_FIRST_DROP_COUNT = 250;
    private static final int XMAS_SNOWFLAKE_DROP_COUNT = 5;

    /**
     * Measured in seconds, because canGivePresent() compares it with currentTimeMillis() / 1000.
     */
    private static final long WORK_TIME = 24 * 60 * 60 * 20L; // 20 суток
    /**
     * Epoch seconds after which no more presents are given; while it is 0 (before buildEnd()),
     * canGivePresent() is false.
     */
    private long mDisableTime = 0;

    /**
     * Cycle position from 1 to 4; 0 marks that no drop has happened yet.
     */
    public int _dropCounter = 0;
    /**
     * TimeSource time at which the snow stops counting as active: set to now + 30 on start and
     * reset to now on removal.
     */
    private double mTimeToDisableSnow;
    private ScheduledThreadPoolExecutor mExecutor;

    public ChristmasTree2013(LogicMap map, String type) {
        super(map, type);

        // Only reset() does work: in guest mode it clears the snow and music.
        map.addSecondaryObject(new MapSecondaryObject() {
            @Override
            public void update(float dt) {

            }

            @Override
            public void updatePerSecond() {

            }

            @Override
            public void reset() {
                if (ServiceLocator.getGameService().isGuestMode())
                    removeAdditionalEffects();
            }
        });
    }

    private void stopTimer() {
        try {
            if (mExecutor != null) {
                mExecutor.shutdownNow();
                mExecutor = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from the UI-thread timer callback, from guest reset and from building removal; it
     * tolerates the snow node already being gone.
     */
    private void removeAdditionalEffects() {
        try {
            CCNode effectNode = MainScene.instance().getEffectsNode();
            CCNode fallObject = MainScene.instance().getObjfall("snowfall");
            if (effectNode != null && fallObject != null) {
                effectNode.removeChild(fallObject, true);
                mTimeToDisableSnow = TimeSource.timeStatic();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!SoundSystem.isMainThemePlaying())
            if (SoundSystem.isMusicOn()) {
                SoundSystem.stopNotMainMusic();
                SoundSystem.playMusic();
            }
        stopTimer();
    }

    @Override
    public boolean canWarehouseStore() {
        return true;
    }

    public static String type() {
        return "ChristmasTree2013";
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
     * Status 1 and 5 requests are ignored.
     */
    @Override
    public void setStatus(int status) {
        if (status != 1 && status != 5)
            super.setStatus(status);
    }

    public boolean canDestroy() {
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
    public boolean canMove() {
        // While snow is active a tap begins relocation instead of restarting the effect.
        return (mTimeToDisableSnow > TimeSource.timeStatic() || MainScene.instance().getObjfall("snowfall") != null);
    }

    @Override
    public void onClick() {
        int mode = MapPlacingLayer.instance().mode();

        boolean editing = (mode == 3) ||
                (mode == 5);

        boolean pair_relocating = (mode == 4);

        if (!editing && !pair_relocating) {
            if (canMove()) {
                ServiceLocator.getMap().getController().relocateBuildingBegan(this);
            } else {
                specialBuildingClick();
            }
        }
    }

    public void playMusicFile(String fileName, boolean repeat) {

        if (SoundSystem.isMusicOn()) {
            SoundSystem.stopMusic();
            SoundSystem.playMusicFileWithName(fileName, repeat);
        }
    }

    private void specialBuildingClick() {
        // Prevents a second snowfall and executor from starting while one is active.
        if (mTimeToDisableSnow < TimeSource.timeStatic()) {
            playMusicFile("new_year_theme", false);
            MainScene.instance().startObjfall("snow.png", 500, 28, "snowfall");

            mTimeToDisableSnow = TimeSource.timeStatic() + 30;

            mExecutor = new ScheduledThreadPoolExecutor(1);
            // updateTimer() shuts the executor down after its first run, so the fixed rate repeats
            // only once.
            mExecutor.scheduleAtFixedRate(new Runnable() {
                public void run() {
                    updateTimer();
                }
            }, 30000, 30000, TimeUnit.MILLISECONDS);

            SoundSystem.setMainThemePlaying(false);
        }
    }


    public void setState(int newState) {
        super.setState(newState);

        // Before the first drop the state start is back-dated by collectTime() - 2, so the first
        // present comes almost at once.
        if (_dropCounter == 0) {
            _stateStartTime = TimeSource.timeStatic() - collectTime() + 2;
        }
    }

    public void update() {
        super.update();

        if (mLockFarm)
            return;

        // Presents need both the elapsed collect time and the open work window; guest mode never
        // sets status 8.
        if (stateTime() > collectTime() && canGivePresent())
            if (_status != 8 && !ServiceLocator.getGameService().isGuestMode())
                setStatus(8);
    }

    public HashMap<String, Object> drop() {
        // Cycle: 1 adds money2 to the shared resources, 2 to 4 give only the shared resources,
        // then the counter becomes 5 and is reset to 1, so money2 comes on every fourth drop.
        if (_dropCounter > 4) {
            _dropCounter = 1;
        }

        boolean reallyFirstDrop = false;

        // Only a counter of exactly 0, as on a fresh building or a save without this key, counts
        // as the first drop ever.
        if (_dropCounter == 0) {
            _dropCounter = 1;
            reallyFirstDrop = true;
        }

        final HashMap<String, Object> dropDict = new HashMap<String, Object>();
        // Carries flags and money2 separately from the resource counts that activeDrop() adds one
        // by one.
        final HashMap<String, Object> dropDictVolatile = new HashMap<String, Object>();

        dropDictVolatile.put("reallyFirstDrop", reallyFirstDrop);

        switch (_dropCounter) {
            case 1:
                dropDict.put("xmas_snowflake", XMAS_SNOWFLAKE_DROP_COUNT);
                dropDict.put("shell", SHELL_DROP_COUNT);
                dropDict.put("pearl", PEARL_DROP_COUNT);
                dropDictVolatile.put("money2", MONEY2_DROP_COUNT);
                break;
            default:
                dropDict.put("xmas_snowflake", XMAS_SNOWFLAKE_DROP_COUNT);
                dropDict.put("shell", SHELL_DROP_COUNT);
                dropDict.put("pearl", PEARL_DROP_COUNT);
                break;

        }

        if (reallyFirstDrop) {
            dropDict.put("xmas_letter", XMAS_LETTER_FIRST_DROP_COUNT);
        }

        if (reallyFirstDrop) {
            String title = Game.getStringById(R.string.sledge_event_sledge_overflow_title);
            String text = Game.getStringById(R.string.sledge_xmas_tree_first_drop);
            String ok = Game.getStringById(R.string.buttonOkText);

            // A copy is taken because the alert callbacks run later, after dropDictVolatile has
            // been cleared below; dropDict is not cleared, so it is passed as is.
            final HashMap<String, Object> alertDictVolatile = new HashMap<String, Object>(dropDictVolatile);
            statusPosition();
            // Both the first and the last listener call activeDrop(), so either callback from the
            // alert grants the reward.
            AlertLayer.showAlert(title, text, ok, new AlertLayer.OnClickListener(){

                @Override
                public void onClick() {
                    activeDrop(dropDict, alertDictVolatile);
                }
            }, null, null, new AlertLayer.OnClickListener(){

                @Override
                public void onClick() {
                    activeDrop(dropDict, alertDictVolatile);
                }
            });
        } else
            activeDrop(dropDict, dropDictVolatile);

        ++_dropCounter;

        dropDictVolatile.put("resources", dropDict);
        dropDictVolatile.clear();
        return dropDictVolatile;
    }

    /**
     * For each resource key the amount is parsed from its string form, so any boxed integer value
     * works; it is shown as a clickable drop and added to the resource manager. A money2 entry
     * always grants exactly 1, whatever its value.
     */
    private void activeDrop(HashMap<String, Object> dropDict, HashMap<String, Object> dropDictVolatile)
    {
        for (String key : dropDict.keySet())
        {
            ServiceLocator.getMap().showClickableDrop(Integer.parseInt(dropDict.get(key).toString()), "resource", key, statusPosition());
            ServiceLocator.getProfileState().getResourceManager().addResource(key, Integer.parseInt(dropDict.get(key).toString()));
        }
        if (dropDictVolatile.containsKey("money2"))
        {
            ServiceLocator.getMap().showClickableDrop(1, "money2", "money2", statusPosition());
            ServiceLocator.getProfileState().applyMoney2(1);
        }
    }

    public HashMap<String, Object> dictionary() {
        HashMap<String, Object> dict = super.dictionary();
        dict.put("dropCounter", _dropCounter);
        dict.put("disableTime", mDisableTime);
        return dict;
    }

    public void loadFromDictionary(HashMap<String, Object> dict) {
        try {
            _dropCounter = (Integer) dict.get("dropCounter");
            // Both fields are read in one try, so when dropCounter is missing the exception skips
            // disableTime, which keeps its current value.
            mDisableTime = ((Number) dict.get("disableTime")).longValue();
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.loadFromDictionary(dict);
    }

    private void updateTimer() {
        Log.e("ChristmasTree2013", "updateTimer");
        CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                removeAdditionalEffects();
                try {
                    if (SoundSystem.isMusicOn()) {
                        SoundSystem.stopNotMainMusic();
                        SoundSystem.playMusic();
                    }
                } catch (Exception e) {
                    Log.e("ChristmasTree:", "");
                    e.printStackTrace();
                }
            }
        });

        try {
            if (mExecutor != null)
                mExecutor.shutdownNow();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each completed build restarts the 20-day present window, except on a locked farm.
     */
    public void buildEnd() {
        if (!mLockFarm) {
            mDisableTime = System.currentTimeMillis() / 1000 + WORK_TIME;
        }
        super.buildEnd();
    }

    private boolean canGivePresent() {
        return (System.currentTimeMillis() / 1000 < mDisableTime) && !mLockFarm;
    }

    @Override
    public void onBuildingRemoveFromGame() {
        removeAdditionalEffects();
    }
}
