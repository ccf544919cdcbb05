/*
 * Runs a seasonal tree building that becomes collectable on a timer while a present window opened
 * by buildEnd lasts, and that plays a holiday track with snowfall when clicked outside placing
 * modes. A click during a running show starts relocation; a new show schedules a one-thread
 * executor whose first run posts cleanup to the UI thread and shuts the executor down. Each drop
 * builds a list of item maps holding type, id and count, grants them one by one through
 * activeDrop, and uses a drop counter that keeps growing to add first-drop, golden ring and money2
 * extras. The counter, window end and a repair flag are saved and restored through the dictionary
 * methods.
 */
package com.garsanex.android.island.buildings;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.TimeSource;
import com.garsanex.android.island.MainScene;
import com.garsanex.android.island.MapPlacingLayer;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.map.MapSecondaryObject;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;

public class ChristmasTree2015 extends ChristmasTreeP {
    /**
     * End of the present window in epoch seconds, set by buildEnd or setDisableTime and compared
     * with the wall clock.
     */
    private long mDisableTime = 0;
    private double mTimeToDisableSnow;
    /**
     * Number of drops made so far and never reset; 0 means no drop has happened yet.
     */
    public int _dropCounter = 0;
    private ScheduledThreadPoolExecutor mExecutor;

    private static final int SHELL_DROP_COUNT = 2;
    private static final int MONEY2_DROP_COUNT = 1;
    private static final int PEARL_DROP_COUNT = 1;
    private static final int GOLDEN_RING_DROP_COUNT = 1;
    private static final long WORK_TIME = 24 * 20 * 3600;

    /**
     * Persisted flag that repairCount sets on its first call.
     */
    private boolean mIsRepair;

    public ChristmasTree2015(LogicMap map, String name) {
        super(map, name);
        // A map reset in guest mode tears down any snowfall, music change and timer this tree
        // started.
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
        // Statuses 1 and 5 are ignored, so the parent can never set them.
        if (status == 1 || status == 5)
            return;

        super.setStatus(status);
    }

    @Override
    public boolean canDestroy() {
        // Destruction depends only on the present window being closed or the farm being locked,
        // not on status.
        return !canGivePresent();
    }

    @Override
    public void onClick() {
        int mode = MapPlacingLayer.instance().mode();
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
        // A show starts only after the previous 30-unit deadline, paired with the 30000 ms timer
        // below.
        if (mTimeToDisableSnow < TimeSource.timeStatic()) {
            playMusicFile("new_year_theme", false);
            MainScene.instance().startObjfall("snow.png", 500, 28, "snowfall");
            mTimeToDisableSnow = TimeSource.timeStatic() + 30;
            mExecutor = new ScheduledThreadPoolExecutor(1);
            // Because updateTimer shuts the executor down on its first run, the task runs once.
            mExecutor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    updateTimer();
                }
            }, 30000, 30000, TimeUnit.MILLISECONDS);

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

        // Before the first drop, the start is backdated by collectTime minus 2, so the first
        // present comes due almost immediately.
        if (_dropCounter == 0) {
            _stateStartTime = TimeSource.timeStatic() - collectTime() + 2;
        }
    }

    public void update() {
        super.update();

        if (mLockFarm) {
            return;
        }

        // Status 8 is set only when the collect time has elapsed, the window is open and the game
        // is not in guest mode.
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

        // Every drop includes the shell and pearl.
        ArrayList<HashMap<String,Object>> commonDrop = new ArrayList<>();
        {
            HashMap<String, Object> resource = new HashMap<>();
            resource.put("type", "resource");
            resource.put("id","shell");
            resource.put("count", SHELL_DROP_COUNT);
            commonDrop.add(resource);
        }
        {

            HashMap<String, Object> resource = new HashMap<>();
            resource.put("type", "resource");
            resource.put("id","pearl");
            resource.put("count", PEARL_DROP_COUNT);
            commonDrop.add(resource);
        }

        // On the first drop, the counter becomes 1 before the checks below, so it counts as drop 1
        // and adds one cert_staff_buff_2 and three pvp_perm_seastar.
        if(_dropCounter == 0) {
            _dropCounter = 1;
            {
                HashMap<String, Object> items = new HashMap<>();
                items.put("type", "resource");
                items.put("id", "cert_staff_buff_2");
                items.put("count", 1);
                commonDrop.add(items);
            }
            {
                HashMap<String, Object> perm_star = new HashMap<>();
                perm_star.put("type", "resource");
                perm_star.put("id", "pvp_perm_seastar");
                perm_star.put("count", 3);
                commonDrop.add(perm_star);
            }

        }
        // A golden ring comes on drops 12, 24, 36 and so on; the first drop never qualifies,
        // because its counter is already 1.
        if(_dropCounter%12 == 0) {
            {

                HashMap<String, Object> resource = new HashMap<>();
                resource.put("type", "resource");
                resource.put("id", "golden_ring");
                resource.put("count", GOLDEN_RING_DROP_COUNT);
                commonDrop.add(resource);
            }
        }
        // money2 comes on drops 1, 5, 9, ..., 37, ten times in all, since 41 fails the below-38
        // test.
        if(_dropCounter % 4 == 1 && _dropCounter < 38) {
            {

                HashMap<String, Object> money = new HashMap<>();
                money.put("type", "stat");
                money.put("id", "money2");
                money.put("count", MONEY2_DROP_COUNT);
                commonDrop.add(money);
            }
        }
        _dropCounter++;

        activeDrop(commonDrop);
        // Always returns an empty map; the items are granted through activeDrop.
        return new HashMap<>();
    }

    private int repairCount()
    {
        if (!mIsRepair) {
            mIsRepair = true;

            return 1 + _dropCounter / 4;
        }

        return 1;
    }

    @SuppressWarnings("unchecked")
    private void activeDrop(ArrayList<HashMap<String,Object>> commonDrop ) {
        for(HashMap<String,Object> item: commonDrop)
        {
            String id = (String) item.get("id");
            int count = AndroidHelpers.getIntValue(item.get("count"));
            String type = (String) item.get("type");
            // A money2 stat is shown with display type money2, while applyCommonItem still
            // receives the unchanged item map.
            if(type.equals("stat") && id.equals("money2"))
                type = "money2";

            ServiceLocator.getMap().showClickableDrop(count, type, id, statusPosition());
            ServiceLocator.getProfileState().applyCommonItem(item);
        }
    }

    @Override
    public HashMap<String, Object> dictionary() {
        HashMap<String, Object> ret = super.dictionary();
        ret.put("dropCounter", _dropCounter);
        ret.put("disableTime", mDisableTime);
        ret.put("mIsRepair",mIsRepair);
        return ret;
    }

    @Override
    public void loadFromDictionary(HashMap<String, Object> dict) {
        try {
            // A failed cast or unboxing is logged, and the fields that were not reached keep their
            // values.
            _dropCounter = (Integer)dict.get("dropCounter");
            mDisableTime = ((Number)dict.get("disableTime")).longValue();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This is read outside the try, so the repair flag loads even when the keys above fail.
        mIsRepair = AndroidHelpers.getBooleanValue(dict.get("mIsRepair"));
        super.loadFromDictionary(dict);
    }

    private void updateTimer() {
        // Runs on the executor thread, so scene and music work is posted to the UI thread before
        // the executor shuts itself down.
        CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
            public void run() {
                removeAdditionalEffects();
                try {
                    if (SoundSystem.isMusicOn()) {
                        SoundSystem.stopNotMainMusic();
                        SoundSystem.playMusic();
                    }
                } catch (Exception e) {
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
            // Opens the window for 1,728,000 seconds from completion, unless the farm is locked.
            mDisableTime = (System.currentTimeMillis() / 1000) + WORK_TIME;
        }
        super.buildEnd();
    }

    @Override
    public boolean canBreak() {
        return false;
    }

    private boolean canGivePresent() {
        // Compares against wall-clock epoch seconds, not TimeSource.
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
        return "ChristmasTree2015";
    }

    @Override
    public boolean needShowInfo() {
        return false;
    }

    /**
     * Sets the window end directly, without the lock check that buildEnd applies.
     */
    public void setDisableTime(long disableTime) {
        this.mDisableTime = disableTime;
    }
}
