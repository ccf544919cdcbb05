/*
 * Runs a birthday basket building that celebrates when tapped and hands out presents from a fixed
 * list. The constructor reads the present list from the "birthdayBasket" entry of
 * config/events.plist. A tap calls onReset, which starts the celebration through
 * getLuxuryExchangeRate: a looping sound, four confetti layers and a timer. That timer, the
 * dirty-check updatable or getOrigPrice ends it again, and presentTimeout is the state all of
 * these share. updateStateTimeout raises status 8 when a present is due, and getDrop then grants
 * the next entry and advances dropCounter, which is saved with the two timestamps.
 */
package com.garsanex.android.island.building;

import android.util.Log;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.IslandScene;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.PlacementController;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.events.GameEvent;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.util.CheckedFileStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BirthdayBasketEvent extends com.garsanex.android.island.building2.Building {
    /**
     * Each entry is itself a list of reward maps with "type", "target" and "value" keys; if the
     * config lacks the expected structure the list stays empty and getDrop grants nothing.
     */
    ArrayList<Object> drops = new ArrayList<Object>();
    /**
     * Single-thread scheduler created for each celebration and torn down by getBaseCost; null when
     * no celebration timer is pending.
     */
    private ScheduledThreadPoolExecutor timer;
    /**
     * Game-time moment until which the celebration counts as running; isSellable and
     * getLuxuryExchangeRate both compare against it, and getOrigPrice sets it to now to end the
     * window early.
     */
    private double presentTimeout;
    /**
     * Wall-clock seconds since the epoch after which presents stop being offered; 0 means unset
     * and is replaced by now plus 604800 seconds (seven days) on load.
     */
    private long disableTime = 0;
    /**
     * Epoch seconds of the last granted drop; only written by getDrop and persisted, not read
     * elsewhere here.
     */
    private long lastPresentDropTime = 0;

    /**
     * Index into drops of the next present to grant; public and saved, so it survives reloads.
     */
    public int dropCounter = 0;

    public BirthdayBasketEvent(com.garsanex.android.island.building2.IslandMap map, String id) {
        super(map, id);
        HashMap<String, Object> additionalPlists = new HashMap<String, Object>();


        String eventEventsPlist = "config/events.plist";
        // The nested instanceof checks leave drops as the empty default when either level has a
        // different type.
        HashMap<String,Object> eventDescription = org.cocos2d.utils.g.a(new CheckedFileStream(eventEventsPlist, 0)
                .getStream());

        if (eventDescription.get("birthdayBasket") instanceof HashMap) {
            HashMap<String,Object> eventDesc = (HashMap<String,Object>)eventDescription.get("birthdayBasket");
            if (eventDesc.get("drops") instanceof ArrayList){
                this.drops = (ArrayList<Object>) eventDesc.get("drops");
            }
        }

        // Each frame, if the game controller reports dirty, the celebration is cancelled so
        // confetti and the special sound do not persist.
        map.addUpdatable(new com.garsanex.android.island.building2.Updatable() {
            @Override
            public void update2(float dt) {

            }

            @Override
            public void updateFrame() {
                if( ServiceLocator.getGameController().isDirty())
                {
                    getOrigPrice();
                }
            }

            @Override
            public void onReset() {
            }
        });
    }

    /**
     * Stops the celebration timer; shutdownNow also drops the pending periodic task, and any
     * exception is only printed so cleanup continues.
     */
    private void getBaseCost() {
        try {
            if(timer != null) {
                timer.shutdownNow();
                timer = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Clears every child of the snow layer and sets presentTimeout to now, so isSellable turns
     * false at once.
     */
    private void getOrigPrice() {//убираем конфетти и возвращаем музыку
        if(IslandScene.getInstance().getSnowLayer() != null) {
            try {
                IslandScene.getInstance().getSnowLayer().removeAllChildren(true);
                presentTimeout = com.garsanex.android.common.GameTimer.getCurrentTime();
            } catch (Exception ex) {
                Log.e("Map: ", "_effectsNode.cleanup() error");
                ex.printStackTrace();
            }
        }

        // Music is only restarted if enabled and not already playing, which the flag cleared in
        // getLuxuryExchangeRate ensures after a celebration.
        if(!SoundManager.isMusicPlaying() && SoundManager.isMusicEnabled()) {
            SoundManager.restartMusic();
            SoundManager.playMusic();
        }

        getBaseCost();
    }

    @Override
    public boolean canRotate() {
        return false;
    }

    @Override
    public boolean canMove() {
        return false;
    }

    @Override
    public boolean canCollect() {
        // Status 8 is the "present ready" status set by updateStateTimeout.
        if(this.status == 8) {
            return true;
        }
        return false;
    }

    @Override
    public void setStatus(int newStatus) {
        // Statuses 1 and 5 are silently ignored, so the building can never enter them through this
        // setter.
        if(newStatus != 1 && newStatus != 5) {
            super.setStatus(newStatus);
        }
    }

    @Override
    public boolean canStore() {
        return false;
    }

    @Override
    public boolean canUpgrade() {
        return false;
    }

    @Override
    public boolean canDestroy() {
        return false;
    }

    @Override
    public boolean canShowInfo() {
        // Info is offered exactly when collection is not, the inverse of canCollect.
        if(this.status != 8) {
            return true;
        }
        return false;
    }

    @Override
    public boolean canRepair() {
        return false;
    }

    /**
     * Placement modes 3, 4 and 5 suppress the tap. Otherwise a tap during the celebration window
     * selects the building, and a tap outside it starts a new celebration.
     */
    @Override
    public void onReset() {
        boolean touched = false;
        int placementMode = PlacementController.getInstance().getMode();
        if ((placementMode == 3) || (placementMode == 5))
            touched = true;

        if (!touched) {
            if (placementMode != 4)
            {
                if (this.isSellable()) {
                    com.garsanex.android.island.services.ServiceLocator.getMapController().getLayerManager().selectBuilding(this);
                } else {
                    getLuxuryExchangeRate();
                }
            }
        }
    }

    /**
     * Stops regular music before looping the given sound; with music disabled nothing is played at
     * all.
     */
    public void playSound(String file, boolean pIsBackground) {//функция для включения музыки

        if (SoundManager.isMusicEnabled()) {
            SoundManager.stopMusic();
            SoundManager.playLoopingSound(file, pIsBackground);
        }
    }

    private void getLuxuryExchangeRate() {
        // Only starts when the previous window has expired, so repeated taps inside the 10 seconds
        // do not stack confetti or timers.
        if(presentTimeout < com.garsanex.android.common.GameTimer.getCurrentTime())
        {
            playSound("happybirthday", false);

            IslandScene.getInstance().addSnow("kon_blue.png", 125, 8);
            IslandScene.getInstance().addSnow("kon_green.png", 125, 8);
            IslandScene.getInstance().addSnow("kon_red.png", 125, 8);
            IslandScene.getInstance().addSnow("kon_yellow.png", 125, 8);

            // Window of 10 game-time units, matched by the 10000 ms timer delay; the fixed rate
            // repeats every 10000 ms, but getExchangeRate shuts the timer down on its first run.
            presentTimeout = com.garsanex.android.common.GameTimer.getCurrentTime() + 10.0;
            //через 10 секунд убираем конфетти и возвращаем обычную музыку
            timer = new ScheduledThreadPoolExecutor(1);
            timer.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    getExchangeRate();
                }
            }, 10000, 10000, TimeUnit.MILLISECONDS);

            // Marks music as not playing so the restart check in getOrigPrice passes when the
            // celebration ends.
            SoundManager.setMusicPlaying(false);
        }
    }

    @Override
    public boolean isSellable() {
        // True while the celebration window is open; onReset uses it to choose between selecting
        // the building and starting the show.
        return (presentTimeout > com.garsanex.android.common.GameTimer.getCurrentTime());
    }

    @Override
    public void setState(int state) {
        super.setState(state);
        // Before any drop has been taken, stateStartTime is set to collect time minus 2 before
        // now; with collect time 60 at time 500 it becomes 442, so elapsed time nearly equals the
        // collect period immediately.
        if(dropCounter == 0 )
            stateStartTime = com.garsanex.android.common.GameTimer.getCurrentTime() - getCollectTime() + 2;
    }

    @Override
    public void updateStateTimeout() {
        super.updateStateTimeout();

        // A present is ready only when elapsed time exceeds the collect time, the object is
        // birthday_cake_4, the seven-day window is open, the event is active and the controller is
        // not dirty. If the event is inactive, status falls back to 0; otherwise status is left as
        // is.
        if (getElapsedTime() > getCollectTime() && getDestroyTime() && getCurrentDuration() && this.status != 8 && !ServiceLocator.getGameController().isDirty()) {
            setStatus(8);
        } else if (!getCurrentDuration() && getStatus() != 0 ) {
            setStatus(0);
        }
    }

    @Override
    public HashMap<String, Object> getDrop() {
        // Once every entry has been granted, nothing is given and dropCounter stops advancing.
        if(dropCounter >= this.drops.size()) {
            return new HashMap<String, Object>();
        }

        final ArrayList<Object> drop = (ArrayList) this.drops.get(dropCounter);
        final boolean isFirst = dropCounter==0;


        if (isFirst)
        {

            // The first present waits behind a dialog; both the OK callback and the last callback
            // grant the same captured drop, so rewards arrive only when the dialog is answered.
            MessageDialog.show(IslandGameController.getLocalizedStringById(R.string.birthdayBasket_event_take_present_title),
                    IslandGameController.getLocalizedStringById(R.string.birthdayBasket_basket_first_drop),
                    IslandGameController.getLocalizedStringById(R.string.buttonOkText),
                    new MessageDialog.Callback() {
                        @Override
                        public void onClick() {
                            giveRewards(drop);
                        }
                    },null,null,
                    new MessageDialog.Callback() {
                        @Override
                        public void onClick() {
                            giveRewards(drop);
                        }
                    }

            );

        }
        else
        {
            giveRewards(drop);
        }

        // Counter and timestamp advance immediately, even while the first dialog is still open, so
        // a save taken then already counts the drop.
        this.lastPresentDropTime = System.currentTimeMillis() / 1000L;

        ++this.dropCounter;
        // Rewards are applied as side effects; callers always receive an empty map.
        return new HashMap<String, Object>();
    }

    private void giveRewards(ArrayList<Object> rewards) {
        // Only "resource" and "money" types are handled; others are skipped. For example {type:
        // money, target: money2, value: 5} shows a tile and calls changeMoney2(5), while a money
        // target other than money1 or money2 shows the tile but changes no balance.
        for(int i = 0; i < rewards.size(); ++i) {
            HashMap<String, Object> dropObj = (HashMap<String, Object>)rewards.get(i);
            String type = (String)dropObj.get("type");
            String id = (String)dropObj.get("target");
            int value = CommonUtils.toInt(dropObj.get("value"));
            if(type.equals("resource")) {
                com.garsanex.android.island.services.ServiceLocator.getMapController().placeTile(value, type, id, getPosition());
                ServiceLocator.getUserProfile().getResourceManager().addResource(id, (value));
            } else if(type.equals("money")) {
                com.garsanex.android.island.services.ServiceLocator.getMapController().placeTile(value, id, id, getPosition());
                if(id.equals("money1")) {
                    ServiceLocator.getUserProfile().changeMoney1(value);
                } else if(id.equals("money2")) {
                    ServiceLocator.getUserProfile().changeMoney2(value);
                }
            }
        }
    }

    @Override
    public HashMap<String, Object> toSaveMap() {
        HashMap<String, Object> saveMap = super.toSaveMap();
        saveMap.put("dropCounter", Integer.valueOf(this.dropCounter));
        saveMap.put("disableTime", Long.valueOf(this.disableTime));
        saveMap.put("lastPresentDropTime", Long.valueOf(this.lastPresentDropTime));
        return saveMap;
    }

    @Override
    public void loadSaveData(HashMap<String, Object> saveMap) {
        super.loadSaveData(saveMap);
        this.dropCounter = CommonUtils.toInt(saveMap.get("dropCounter"));
        this.disableTime = CommonUtils.toLong(saveMap.get("disableTime"));
        this.lastPresentDropTime = CommonUtils.toLong(saveMap.get("lastPresentDropTime"));
        // A saved counter of 0 falls back to getPayTimes().
        if(this.dropCounter == 0) {
            this.dropCounter = CommonUtils.toInt(Integer.valueOf(getPayTimes()));
        }
        // A missing disable time opens a seven-day window from now, e.g. now = 1000 gives 605800.
        if (disableTime == 0) {
            long newDisableTime = System.currentTimeMillis() / 1000L;
            newDisableTime += 604800;
            disableTime = newDisableTime;
        }
    }

    private void getExchangeRate() {
        // The timer thread posts cleanup to runOnUiThread so scene and sound changes happen there,
        // then shuts down its own scheduler so the task runs once.
        org.cocos2d.h.c.h().b().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getOrigPrice();
                try {
                    if(SoundManager.isMusicEnabled())
                    {
                        SoundManager.restartMusic();
                        SoundManager.playMusic();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        });

        try {

            if(timer != null) {
                timer.shutdownNow();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    @Override
    public void startCollecting() {
        // Each collection restarts the seven-day window before the base class handles the
        // collection.
        long newDisableTime = System.currentTimeMillis() / 1000L;
        newDisableTime += 604800;
        disableTime = newDisableTime;
        super.startCollecting();
    }



    private boolean getUpgradeFactor() {
        // Only the birthday_cake_4 object can offer presents.
        return ("birthday_cake_4".equals(getObjectId()));
    }

    private boolean getDestroyTime() {
        // Requires both the right object and the current epoch second to be before disableTime.
        return getUpgradeFactor() && System.currentTimeMillis() / 1000L < disableTime;
    }

    private boolean getCurrentDuration() {
        // True only when the birthdayBasket event exists and reports status 0; a missing event
        // counts as inactive.
        GameEvent event = ServiceLocator.getItemRepository().getEvent("birthdayBasket");
        if (event!=null && event.getStatus() == 0)
        {
            return true;
        }
        return false;
    }
}
