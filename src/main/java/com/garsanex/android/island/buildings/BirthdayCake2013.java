/*
 * A map building that hands out staged presents and plays a confetti-and-music show on click. The
 * present stages come from the "drops" list under "birthdayBasket" in config/events.plist. update
 * sets status 8 when the state has outlasted collectTime, the building is named
 * birthday_cake_final, the time is before mDisableTime, and a "birthdayBasket" event is active.
 * When that event is not active, update resets the status to 0. drop pays the stage at
 * _dropCounter, behind an alert for the first one, then advances the counter; the counter, disable
 * time and last-drop time are saved in the dictionary. A click starts the show, and a 10000 ms
 * executor, a guest-mode reset hook or removal ends it.
 */
package com.garsanex.android.island.buildings;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.TimeSource;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.MainScene;
import com.garsanex.android.island.MapPlacingLayer;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.map.MapSecondaryObject;
import com.garsanex.android.island.network.Event;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.util.CheckFileSum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.utils.PlistParser;

public class BirthdayCake2013 extends Building
{
    /**
     * One entry per stage, each a list of maps with "type", "target" and "value"; stays empty if
     * the config lacks them, so drop then gives nothing.
     */
    ArrayList<Object> _drops = new ArrayList<Object>();
    /**
     * Epoch seconds after which presents stop; 0 means not set yet and is filled in on load.
     */
    private long                mDisableTime = 0;
    private long                _lastPresentDropTime = 0;
    public int                  _dropCounter = 0;
    private ScheduledThreadPoolExecutor mExecutor;
    /**
     * Seven days in seconds: 7 * 24 * 3600 = 604800.
     */
    private static final long   WORK_TIME = 7 * 24 * 3600;
    /**
     * TimeSource time until which clicks can't restart the show; canMove treats confetti as active
     * before it.
     */
    private double              mTimeToDisableSnow;

            
    
	
    public static String type()
    {
		return "BirthdayCake2013";
	}

    private void stopTimer()
    {
        try
        {
            // Clearing the field lets the next show create a fresh executor.
            if ( mExecutor != null)
            {
                mExecutor.shutdownNow();
                mExecutor = null;
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void removeAdditionalEffects()
    {
        try {
            CCNode parent = MainScene.instance().getEffectsNode();
            if (parent != null) {
                // Asked again after each removal, so the loop ends only when no "confetti" node
                // remains.
                CCNode child = MainScene.instance().getObjfall("confetti");
                while (child != null)
                {
                    parent.removeChild(child, true);
                    child = MainScene.instance().getObjfall("confetti");
                    mTimeToDisableSnow = TimeSource.timeStatic();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Restores the main music only after a show cleared the main-theme flag and only with
        // music on.
        if(!SoundSystem.isMainThemePlaying())
        {
            if(SoundSystem.isMusicOn())
            {
                SoundSystem.stopNotMainMusic();
                SoundSystem.playMusic();
            }
        }

        stopTimer();
    }

    public BirthdayCake2013(LogicMap logicMap, String dictionary)
    {
        super(logicMap, dictionary);
        HashMap<String, Object>  eventData = new HashMap<String, Object>() ;

        // The plist is read and parsed on every construction.
        HashMap<String, Object> config = PlistParser.parse((new CheckFileSum("config/events.plist", 0)).getInputStream());

        Object basketData = config.get("birthdayBasket");

        // Each type check leaves _drops empty when "birthdayBasket" or its "drops" entry is absent
        // or of another type.
        if(basketData instanceof HashMap)
        {
            HashMap<String, Object>  ladkaData = (HashMap<String, Object>)basketData;
            Object drops = ladkaData.get("drops");
            if(drops instanceof ArrayList)
            {
                _drops = (ArrayList<Object>)drops;
            }
        }

        // Reset clears leftover confetti in guest mode; the other hooks do nothing.
        logicMap.addSecondaryObject(new MapSecondaryObject() {

            @Override
            public void update(float dt) {

            }

            @Override
            public void reset() {
                if (ServiceLocator.getGameService().isGuestMode()) {
                    removeAdditionalEffects();
                }
            }

            @Override
            public void updatePerSecond() {

            }
        });
    }
    
    @Override
    public boolean isSpecialBuilding()
    {
        return true;
    }
    
    @Override
    public boolean needShowInfo()
    {
        return false;
    }
    
    @Override
    public boolean canPay()
    {
        return _status == 8;
    }
    
    @Override
    public void setStatus(int status)
    {
        // Statuses 1 and 5 are dropped; all other values go to Building.
        if (status != 1 && status != 5)
        {
            super.setStatus(status);
        }
    }
    
    @Override
    public boolean canDestroy()
    {
        return _status != 8;
    }
    
    @Override
    public void onClick()
    {
        int mode = MapPlacingLayer.instance().mode();
        boolean inRelocationMode = mode == 3 ||
                                   mode == 5;

        if (!inRelocationMode && mode != 4)
        {
            // During a show a click begins relocation; otherwise it starts the show.
            if(canMove())
                ServiceLocator.getMap().getController().relocateBuildingBegan(this);
            else
                specialBuildingClick();
        }
    }
    
    public void playMusicFile(String filename, boolean music)
    {
        if(SoundSystem.isMusicOn())
        {
            SoundSystem.stopMusic();
            SoundSystem.playMusicFileWithName(filename, music);
        }
    }
    
    private void specialBuildingClick()
    {
        // A click at time 100 sets the limit to 110, blocking new shows until then.
        if (mTimeToDisableSnow < TimeSource.timeStatic()){

            playMusicFile("happybirthday", false);

            MainScene.instance().startObjfall("kon_blue.png", 125, 8, "confetti");
            MainScene.instance().startObjfall("kon_green.png", 125, 8, "confetti");
            MainScene.instance().startObjfall("kon_red.png", 125, 8, "confetti");
            MainScene.instance().startObjfall("kon_yellow.png", 125, 8, "confetti");
            mTimeToDisableSnow = TimeSource.timeStatic() + 10;

            // First fires after 10000 ms and repeats at that rate until updateTimer shuts it down.
            mExecutor = new ScheduledThreadPoolExecutor(1);
            mExecutor.scheduleAtFixedRate(new Runnable() {
                public void run() {
                    updateTimer();
                }
            }, 10000, 10000, TimeUnit.MILLISECONDS);

            SoundSystem.setMainThemePlaying(false);
        }
    }
    
    @Override
    public boolean canMove() {
        if( mTimeToDisableSnow > TimeSource.timeStatic() || MainScene.instance().getObjfall("confetti") != null)
        {
            return true;
        }
        
        return false;
    }
    
    
    @Override
    public void setState(int state)
    {
        super.setState(state);
        // Before the first stage, the start time is set so the state looks already aged; with
        // collectTime 3600 at time 10000, it becomes 6402.
        if(_dropCounter == 0)
            _stateStartTime = TimeSource.timeStatic() - collectTime() + 2.0f;
    }
    
    
    @Override
    public void update()
    {
        super.update();
        // All four checks must hold, and guest mode never raises status 8.
        if (stateTime() > collectTime() && canGivePresent() && isEventEnable() && _status != 8)
        {
            if(!ServiceLocator.getGameService().isGuestMode())
            {
                setStatus(8);
            }
        }
        else if(!isEventEnable() && status() != 0)
            setStatus(0);
    }
    
    @Override
    public HashMap<String, Object> drop()
    {
        HashMap<String, Object> dropObjects = new HashMap<String, Object>();

        // Past the last stage, nothing is paid and the counter stays put.
        if (_dropCounter >= _drops.size())
            return dropObjects;

        final ArrayList<Object> dropStage = (ArrayList) _drops.get(_dropCounter);

        boolean first = _dropCounter == 0;

        // The first stage pays only when one of the two alert listeners fires, while the counter
        // and time below advance at once.
        if (first)
        {
            AlertLayer.showAlert(
                    Game.getStringById(R.string.birthdayBasket_event_take_present_title),
                    Game.getStringById(R.string.birthdayBasket_basket_first_drop),
                    Game.getStringById(R.string.buttonOkText),
                    new AlertLayer.OnClickListener() {
                        @Override
                        public void onClick() {
                            activeDrop(dropStage);
                        }
                    },
                    null,
                            null,
                            new AlertLayer.OnClickListener() {
                                @Override
                                public void onClick() {
                                    activeDrop(dropStage);
                                }
                            }
            );
        }
        else
            activeDrop(dropStage);

        // Epoch seconds of this drop, saved as "lastPresentDropTime".
        _lastPresentDropTime = System.currentTimeMillis() / 1000;
        _dropCounter++;
        // Rewards go to the profile through activeDrop, so the returned map is always empty.
        return dropObjects;
    }

    /**
     * "resource" entries show a drop and add value to the resource named by target; "money"
     * entries show a drop and apply money1 or money2. Other types or targets are skipped, so
     * {money, money2, 5} gives 5 money2.
     */
    private void activeDrop(ArrayList<Object> dropStage){

        for (int i = 0; i < dropStage.size(); i++)
        {

            HashMap<String, Object>  dropObj = (HashMap<String, Object> ) dropStage.get(i);
            String type     = (String)dropObj.get("type");
            String target   = (String)dropObj.get("target");
            int    value    = AndroidHelpers.getIntValue(dropObj.get("value"));

            if(type.equals("resource"))
            {

                ServiceLocator.getMap().showClickableDrop(value, type, target, statusPosition());
                ServiceLocator.getProfileState().getResourceManager().addResource(target, value);
            }
            else if(type.equals("money"))
            {
                ServiceLocator.getMap().showClickableDrop(value,target,target, statusPosition());
                if(target.equals("money1")){
                    ServiceLocator.getProfileState().applyMoney1(value);
                }
                else if(target.equals("money2")){
                    ServiceLocator.getProfileState().applyMoney2(value);
                }
            }

        }
    }
    
    @Override
    public HashMap<String, Object> dictionary()
    {
        HashMap<String, Object> dict = super.dictionary();
        dict.put("dropCounter", _dropCounter);
        dict.put("disableTime", mDisableTime);
        dict.put("lastPresentDropTime", _lastPresentDropTime);
        return dict;
    }
    
    @Override
    public void loadFromDictionary(HashMap<String, Object> dictionary)
    {
        super.loadFromDictionary(dictionary);

        // Counter and times are read after the base class has loaded its own fields.
        _dropCounter = AndroidHelpers.getIntValue(dictionary.get("dropCounter"));

        mDisableTime = AndroidHelpers.getLongValue(dictionary.get("disableTime"));

        _lastPresentDropTime = AndroidHelpers.getLongValue(dictionary.get("lastPresentDropTime"));

        // With no saved counter, the base collect counter is used instead.
        if(_dropCounter == 0)
            _dropCounter = AndroidHelpers.getIntValue(getCollectCounter());

        // Without a saved disable time, the seven-day window starts from this load.
        if(mDisableTime == 0)
            mDisableTime = System.currentTimeMillis() / 1000 + WORK_TIME;
    }

    @Override
    public boolean canBeCleaned()
    {
        return false;
    }
    
    @Override
    public boolean canRepair()
    {
        return false;
    }
    
    @Override
    public boolean canGetBonus()
    {
        return false;
    }
    
    @Override
    public boolean canUpgrade()
    {
        return false;
    }
    
    @Override
    public boolean canBreak()
    {
        return false;
    }
    
    @Override
    public boolean canWarehouseStore()
    {
        return true;
    }



    /**
     * Runs on the executor thread; effects and music are posted to the UI thread, then the
     * executor is shut from its own task.
     */
    private void updateTimer(){

        CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                removeAdditionalEffects();
                try
                {
                    if (SoundSystem.isMusicOn())
                    {
                        SoundSystem.stopNotMainMusic();
                        SoundSystem.playMusic();
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        try
        {
            if ( mExecutor != null)
                mExecutor.shutdownNow();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void buildEnd()
    {
        // Finishing the build at epoch 1000 allows presents until 605800.
        mDisableTime = System.currentTimeMillis() / 1000 + WORK_TIME;
        super.buildEnd();
    }
    // Returns true only for the building named "birthday_cake_final".
    private boolean compareBuildingNames(){
        if(name().equals("birthday_cake_final")) {
            return true;
        }else {
            return "birthday_cake_final".equals(name());
        }
    }

    private boolean canGivePresent()
    {
        // Both the name and the seven-day window must pass.
        return compareBuildingNames() && System.currentTimeMillis() / 1000 < mDisableTime;
    }
    
    private boolean isEventEnable(){
        Event buildingEvent = ServiceLocator.getEvents().getActiveEventByType("birthdayBasket");
        // Only an event with status EVENT_STATUS_ACTIVE counts; no event gives false.
        return (buildingEvent != null && buildingEvent.status() == Event.EVENT_STATUS_ACTIVE);
    }

    @Override
    public void onBuildingRemoveFromGame()
    {
        // Clears confetti, restores music and stops the timer when the building leaves the game.
        removeAdditionalEffects();
    }
}
