/*
 * A map building that, when clicked, plays a birthday tune, starts four confetti falls tagged
 * "confetti", and schedules a one-thread executor to clear them after 10000 ms.
 * removeAdditionalEffects does the clearing: it removes every "confetti" node, brings back the
 * main music if another track replaced it, and stops the executor. It runs from that timer on the
 * UI thread, from a guest-mode map reset hook, and when the building leaves the game. While
 * confetti is active, a click starts relocation instead. A single paid drop, tracked by the saved
 * _dropCounter, gives money and a resource and stops update from raising status 8 again.
 */
package com.garsanex.android.island.buildings;

import android.util.Log;

import com.garsanex.android.common.TimeSource;
import com.garsanex.android.island.MainScene;
import com.garsanex.android.island.MapPlacingLayer;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.map.MapSecondaryObject;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;

public class BirthdayCake extends Building
{
    /**
     * Set to 1 by the first drop, after which update no longer sets status 8; saved and loaded as
     * "dropCounter".
     */
    private int               _dropCounter = 0;
    private ScheduledThreadPoolExecutor mExecutor;
    /**
     * TimeSource time until which clicks can't restart the show; canMove treats confetti as active
     * before it.
     */
    private double              mTimeToDisableConfetti;

            
    
	
    public static String type()
    {
		return "BirthdayCake";
	}

   /**
    * Clearing the field lets the next show create a fresh executor; exceptions are printed, not
    * rethrown.
    */
   private void stopTimer()
    {
        try
        {
                if (mExecutor != null)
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
            if (parent != null)
            {
                // getObjfall is asked again after each removal, so the loop ends only when no
                // "confetti" node is left; with none, the body never runs.
                CCNode child = MainScene.instance().getObjfall("confetti");
                while (child != null)
                {
                    parent.removeChild(child, true);
                    child = MainScene.instance().getObjfall("confetti");
                    // Pulling the disable time back to now lets the next click start a new show
                    // straight away.
                    mTimeToDisableConfetti = TimeSource.timeStatic();
                }
            }
        } catch (Exception e) {
               e.printStackTrace();
        }

        // specialBuildingClick clears the main-theme flag, so this restores the main music only
        // after a show and only with music on.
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
   
   public BirthdayCake(LogicMap logicMap, String dictionary)
   {
       super(logicMap, dictionary);

       // Reset clears leftover confetti in guest mode; the per-frame and per-second hooks do
       // nothing.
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
       // Statuses 1 and 5 are dropped, so the building never enters them; all other values go to
       // Building.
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
           // canMove is true during a show, so a click then begins relocation; otherwise it starts
           // the show.
           if( canMove() )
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
       // A click at time 100 sets the limit to 110, and further clicks do nothing here until it
       // has passed.
       if (mTimeToDisableConfetti < TimeSource.timeStatic()){

           playMusicFile("happybirthday", false);

           MainScene.instance().startObjfall("kon_blue.png", 125, 8, "confetti");
           MainScene.instance().startObjfall("kon_green.png", 125, 8, "confetti");
           MainScene.instance().startObjfall("kon_red.png", 125, 8, "confetti");
           MainScene.instance().startObjfall("kon_yellow.png", 125, 8, "confetti");
           mTimeToDisableConfetti = TimeSource.timeStatic() + 10;

           // First fires 10000 ms after the click and repeats at that rate until shut down, which
           // updateTimer does.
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
       // Also true while any "confetti" node remains, even after the time limit.
       if( mTimeToDisableConfetti > TimeSource.timeStatic() || MainScene.instance().getObjfall("confetti") != null)
       {
           return true;
       }

       return false;
   }
   
   
   @Override
   public void setState(int state)
   {
       super.setState(state);
   }
    
   
   @Override
   public void update()
   {
       super.update();

       // Status 8 is set only once the state has outlasted collectTime, outside guest mode, and
       // before any drop was taken.
       if (stateTime() > collectTime() && _status != 8)
           if(!ServiceLocator.getGameService().isGuestMode())
               if (_dropCounter != 1)
                   setStatus(8);
   }
   
   @Override
   public HashMap<String, Object> drop()
   {
       HashMap<String, Object> dropObjects = new HashMap<String, Object>();
       HashMap<String, Object> dropResources = new HashMap<String, Object>();

       Random rnd = new Random();

       // nextInt(6) gives 0 to 5, so money2 is 10 to 15; later calls return only an empty
       // "resources" map.
       if (_dropCounter == 0)
       {
           dropResources.put("roll_relocate_wonder", 1);
           dropObjects.put("money2", rnd.nextInt(6) + 10);
           _dropCounter = 1;
       }

       dropObjects.put("resources", dropResources);

       return dropObjects;
   }
   
   @Override
   public HashMap<String, Object> dictionary()
   {
       HashMap<String, Object> dict = super.dictionary();
       dict.put("dropCounter", _dropCounter);
       return dict;
   }
   
   @Override
   public void loadFromDictionary(HashMap<String, Object> dictionary)
   {
       try {
           // A missing or non-Integer value is printed and leaves the counter as it was.
           _dropCounter = (Integer) dictionary.get("dropCounter");
       } catch (Exception e) {
            e.printStackTrace();
       }
       super.loadFromDictionary(dictionary);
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
     * Called on the executor thread; effects and music are posted to the activity's UI thread
     * rather than changed here.
     */
    private void updateTimer(){
        Log.e("BirthdayCake","updateTimer");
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
                    Log.e("BirthdayCake:", "");
                    e.printStackTrace();
                }
            }
        });

        try
        {
            if (mExecutor != null)
               mExecutor.shutdownNow();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onBuildingRemoveFromGame()
    {
        removeAdditionalEffects();
    }
}
