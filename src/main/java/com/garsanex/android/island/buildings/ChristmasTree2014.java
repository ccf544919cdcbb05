/*
 * Runs a seasonal tree building that becomes collectable on a timer and, when clicked outside
 * placing modes, plays a holiday track with a snowfall effect for a limited span. A click during a
 * running show starts relocation instead, and a new show schedules a one-thread executor whose
 * first run posts cleanup to the UI thread and then shuts the executor down. The update loop sets
 * status 8 once the collect time has passed and the present window opened by buildEnd is still
 * open. Each drop then grants a fixed resource bundle, with money2 on every fourth drop and a
 * letter bonus and alert on the very first one.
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
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;

public class ChristmasTree2014 extends ChristmasTreeP {
    /**
     * End of the present window in epoch seconds, set by buildEnd and compared with the wall clock
     * in canGivePresent; while it is 0, no present is ever given.
     */
    private long mDisableTime = 0;
    private double mTimeToDisableSnow;
    /**
     * Position in the drop cycle: 0 means the tree has never dropped, then 1 to 4, and 5 wraps
     * back to 1 at the start of the next drop; saved with the building.
     */
    public int _dropCounter = 0;
    /**
     * Executor that ends the snow show; null when no show is scheduled.
     */
    private ScheduledThreadPoolExecutor mExecutor;

    private static final int XMAS_SNOWFLAKE_DROP_COUNT = 5;
    private static final int SHELL_DROP_COUNT = 2;
    private static final int MONEY2_DROP_COUNT = 1;
    private static final int PEARL_DROP_COUNT = 1;
    /**
     * 24 * 20 * 3600 = 1,728,000 seconds of present window.
     */
    private static final long WORK_TIME = 24 * 20 * 3600;

    public static final int XMAS_LETTER_FIRST_DROP_COUNT = 250;

    public ChristmasTree2014(LogicMap map, String name) {
        super(map, name);
        // Registers a map hook so that a reset in guest mode tears down any snowfall, music change
        // and timer this tree started.
        map.addSecondaryObject(new MapSecondaryObject() {
            @Override
            public void reset() {
                if (ServiceLocator.getGameService().isGuestMode()) {
                    removeAdditionalEffects();
                }
            }

            @Override
            public void update(float dt) {
            }
            @Override
            public void updatePerSecond() {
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
     * Removes the snowfall node, moves the snow deadline back to now so canMove turns false,
     * restores the main music if another track was playing, and stops the timer; called from the
     * timer, the guest-mode reset and removal from the game.
     */
    private void removeAdditionalEffects() {
        try {
            CCNode effectsNode = MainScene.instance().getEffectsNode();
            CCNode objfall = MainScene.instance().getObjfall("snowfall");

            if (effectsNode != null && objfall != null) {
                effectsNode.removeChild(objfall, true);
                mTimeToDisableSnow = TimeSource.timeStatic();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!SoundSystem.isMainThemePlaying() && SoundSystem.isMusicOn()) {
            SoundSystem.stopNotMainMusic();
            SoundSystem.playMusic();
        }

        stopTimer();
    }


    @Override
    public boolean canPay() {
        return _status == 8;
    }

    @Override
    public void setStatus(int status) {
        // Statuses 1 and 5 are dropped silently, so the parent class can never put this tree into
        // them.
        if (status == 1 || status == 5)
            return;

        super.setStatus(status);
    }

    @Override
    public boolean canDestroy() {
        // The tree cannot be destroyed while status 8, a waiting present, is set.
        return _status != 8;
    }

    @Override
    public void onClick() {
        int mode = MapPlacingLayer.instance().mode();
        // Modes 3 and 5 count as relocation, and 4 is excluded too; in any of them the click does
        // nothing here.
        boolean relocateMode = (mode == 3) || (mode == 5);

        if(!relocateMode && mode != 4) {
            if (canMove()) {
                ServiceLocator.getMap().getController().relocateBuildingBegan(this);
            } else {
                specialBuildingClick();
            }
        }
    }

    public void playMusicFile(String filename, boolean is_on_loop) {
        if (SoundSystem.isMusicOn()) {
            SoundSystem.stopMusic();
            SoundSystem.playMusicFileWithName(filename, is_on_loop);
        }
    }

    private void specialBuildingClick() {
        // A new show starts only after the previous deadline; for example, a show started at time
        // 100 blocks another until 130.
        if (mTimeToDisableSnow < TimeSource.timeStatic()) {
            playMusicFile("new_year_theme", false);
            MainScene.instance().startObjfall("snow.png", 500, 28, "snowfall");
            mTimeToDisableSnow = TimeSource.timeStatic() + 30;
            mExecutor = new ScheduledThreadPoolExecutor(1);
            // A fixed rate is requested, but updateTimer shuts the executor down on its first run,
            // so the task runs once after 30000 ms.
            mExecutor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    updateTimer();
                }
            }, 30000, 30000, TimeUnit.MILLISECONDS);

            // Marks the main theme as not playing so removeAdditionalEffects knows to restore it.
            SoundSystem.setMainThemePlaying(false);
        }
    }

    @Override
    public boolean isSpecialBuilding() {
        return true;
    }

    public boolean canMove() {
        return mTimeToDisableSnow > TimeSource.timeStatic() || MainScene.instance().getObjfall("snowfall") != null;
    }

    @Override
    public void setState(int state){
        super.setState(state);

        // Before the first drop, the start time is backdated by collectTime minus 2; with
        // collectTime 3600 and now 1000, the start becomes -2598, so the present is due almost at
        // once.
        if (_dropCounter == 0) {
            _stateStartTime = TimeSource.timeStatic() - collectTime() + 2;
        }
    }

    public void update() {
        super.update();

        if (mLockFarm) {
            return;
        }

        // Collectable only when the collect time has elapsed, the present window is open and
        // status is not already 8; guest mode never sets it.
        if (stateTime() > collectTime() && canGivePresent() && _status != 8) {
            if (!ServiceLocator.getGameService().isGuestMode())
                setStatus(8);
        }
    }

    @Override
    public boolean canGetBonus() {
        return false;
    }

    @Override
    public boolean canUpgrade() {
        return false;
    }

    public boolean canBeCleaned() {
        return false;
    }

    @SuppressWarnings("unchecked")
    @Override
    public HashMap<String, Object> drop() {
        boolean reallyFirstDrop = false;

        // The counter wraps after 4, so positions run 1,2,3,4,1,... and money2 falls on drops 1,
        // 5, 9 and so on.
        if (_dropCounter > 4) {
            _dropCounter = 1;
        }

        if (_dropCounter == 0) {
            _dropCounter = 1;
            reallyFirstDrop = true;
        }

        final HashMap<String, Object> resources = new HashMap<>();
        final HashMap<String, Object> flags = new HashMap<>();
        flags.put("reallyFirstDrop",reallyFirstDrop);

        switch (_dropCounter) {
            case 1:
                resources.put("xmas_snowflake", XMAS_SNOWFLAKE_DROP_COUNT);
                resources.put("shell", SHELL_DROP_COUNT);
                resources.put("pearl", PEARL_DROP_COUNT);
                flags.put("money2",MONEY2_DROP_COUNT);
                break;
            default:
                resources.put("xmas_snowflake", XMAS_SNOWFLAKE_DROP_COUNT);
                resources.put("shell", SHELL_DROP_COUNT);
                resources.put("pearl", PEARL_DROP_COUNT);
                break;
        }

        if (reallyFirstDrop) {
            resources.put("xmas_letter",XMAS_LETTER_FIRST_DROP_COUNT);
        }

        // On the first drop, the grant waits for the alert; both listeners given to showAlert run
        // the same grant.
        if (reallyFirstDrop) {
            String alertTitle = Game.getStringById(R.string.sledge_event_sledge_overflow_title);
            String alertMessage = Game.getStringById(R.string.sledge_xmas_tree_first_drop);
            // A copy is needed because flags is cleared below, before the alert is answered; the
            // copy keeps the money2 entry.
            final HashMap<String, Object> alertFlags = new HashMap<>(flags);
            AlertLayer.showAlert(alertTitle, alertMessage, Game.getStringById(R.string.buttonOkText), new AlertLayer.OnClickListener() {
                @Override
                public void onClick() {
                    activeDrop(resources,alertFlags);
                }
            }, null, null, new AlertLayer.OnClickListener() {
                @Override
                public void onClick() {
                    activeDrop(resources,alertFlags);
                }
            });
        } else {
            activeDrop(resources,flags);
        }

        _dropCounter++;

        flags.put("resources", resources);

        // The caller always receives an empty map; the grant itself happens through activeDrop.
        flags.clear();

        return flags;
    }

    @SuppressWarnings("unchecked")
    private void activeDrop(HashMap<String,Object> resources, HashMap<String,Object> flags) {
        // Each count is read through toString and parseInt, then shown as a clickable drop at the
        // status position and added to the resource manager.
        Set<String> keys = resources.keySet();
        for (String key :keys) {
            ServiceLocator.getMap().showClickableDrop(Integer.parseInt(resources.get(key).toString()), "resource", key, statusPosition());
            ServiceLocator.getProfileState().getResourceManager().addResource(key, Integer.parseInt(resources.get(key).toString()));
        }

        if (flags.containsKey("money2")) {
            ServiceLocator.getMap().showClickableDrop(MONEY2_DROP_COUNT, "money2", "money2", statusPosition());
            ServiceLocator.getProfileState().applyMoney2(MONEY2_DROP_COUNT);
        }
    }

    @Override
    public HashMap<String, Object> dictionary() {
        HashMap<String, Object> ret = super.dictionary();
        ret.put("dropCounter", _dropCounter);
        ret.put("disableTime", mDisableTime);
        return ret;
    }

    @Override
    public void loadFromDictionary(HashMap<String, Object> dict) {
        // A missing or wrongly typed dropCounter throws on the cast or unboxing; this is logged,
        // disableTime is then left unread, and the parent still loads.
        try {
            _dropCounter = (Integer)dict.get("dropCounter");
            mDisableTime = ((Number)dict.get("disableTime")).longValue();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.loadFromDictionary(dict);
    }

    private void updateTimer() {
        Log.e("ChristmasTree2014","updateTimer");
        // This runs on the executor thread, so scene and music work is posted to the UI thread;
        // shutting the executor from inside its own task then ends the schedule.
        CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
            public void run() {
                removeAdditionalEffects();
                try {
                    if (SoundSystem.isMusicOn()) {
                        SoundSystem.stopNotMainMusic();
                        SoundSystem.playMusic();
                    }
                } catch (Exception e) {
                    Log.e("ChristmasTree:","");
                    e.printStackTrace();
                }
            }
        });

        try {
            if (mExecutor != null )
                mExecutor.shutdownNow();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int collectSoundId() {
        return R.raw.gift_open;
    }

    @Override
    public void buildEnd() {
        if (!mLockFarm) {
            // Unless the farm is locked, this opens the window for WORK_TIME seconds; for example,
            // built at epoch 1,000,000, it closes at 2,728,000.
            mDisableTime = (System.currentTimeMillis() / 1000) + WORK_TIME;
        }
        super.buildEnd();
    }

    @Override
    public boolean canBreak() {
        return false;
    }

    private boolean canGivePresent() {
        // Uses wall-clock epoch seconds, not TimeSource, and a locked farm always returns false.
        boolean res = (System.currentTimeMillis()/1000) < mDisableTime;
        if (mLockFarm)
            res = false;

        return res;
    }

    @Override
    public void onBuildingRemoveFromGame () {
        removeAdditionalEffects();
    }

    @Override
    public boolean canRepair() {
        return false;
    }

    @Override
    public boolean canWarehouseStore() {
        return true;
    }

    public static String type(){
        return "ChristmasTree2014";
    }

    @Override
    public boolean needShowInfo() {
        return false;
    }
}
