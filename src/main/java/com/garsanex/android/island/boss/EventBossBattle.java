/*
 * Ties a boss battle to one stage of a game event. Clicks reach the base flow only while
 * isAvailable approves, which compares the event's current stage with the boss's configured stage.
 * reset parks the status at UNKNOWN_STATUS instead of registration, so the base onClick ignores
 * clicks. Both reset and any change to BOSS_FIGHT post a weapon-walker removal on the EventBus.
 */
package com.garsanex.android.island.boss;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.island.WeaponStats;
import com.garsanex.android.island.events.GameEvent;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

public class EventBossBattle extends BossBattle {

    /**
     * -2 means no stage is configured, which makes isAvailable false whenever the event exists and
     * is not past this stage.
     */
    private int eventStage = -2;

    public EventBossBattle(String bossId_, long uniqId_, boolean makeWeapons){

        super(bossId_,uniqId_,makeWeapons);

        // Custom data must exist for this boss, as containsKey is called on it directly.
        HashMap<String, Object> customData = BossManager.getCustomData(bossId_);

        if(customData.containsKey("eventStage"))
            eventStage = CommonUtils.toInt(customData.get("eventStage"));
    }

    @Override
    public void onClick() {

        if(isAvailable())
        super.onClick();
    }

    @Override
    public void reset() {
        health = hp;
        // UNKNOWN_STATUS makes the base onClick return early, so a reset event boss takes no
        // clicks until a new status arrives.
        setStatus(UNKNOWN_STATUS);
        battleId = 0;
        hitsCount = 0;
        bossWillResetTime = 0;
        startGenerationTime = 0;
        bossChestStatus = NONE;
        fighters = null;
        isPublic = 0;

        for (WeaponStats w : weapons)
            w.resetUsage();

        EventBus.getInstance().notifyListeners("NotifyWeaponWalkerRemove", getId(), null);
    }

    @Override
    public void setStatus(int status) {
       // The base load also calls this override during construction, but REGISTRATION never
       // triggers the notice.
       super.setStatus(status);

        if (getStatus()==BOSS_FIGHT)
            EventBus.getInstance().notifyListeners("NotifyWeaponWalkerRemove", getId(), null);
    }

    // Without an event the boss stays available.
    @Override
    public boolean isAvailable () {

        boolean checkStage = true;

        GameEvent event = ServiceLocator.getItemRepository().getEvent(eventId);
        if(event!= null){
            int currentStage = -2;

            if(event.getOptions().containsKey("currentStage"))
                currentStage = CommonUtils.toInt(event.getOptions().get("currentStage"));

            // For example, current stage 3 and eventStage 3 give true, 1 and 3 give false, and a
            // missing currentStage gives false.
            checkStage = (currentStage != -2 && eventStage != -2) && currentStage == eventStage;

            // Once the event has moved past this boss's stage, the boss stays clickable only while
            // its chest fight is open.
            if(currentStage > eventStage)
                checkStage = getStatus() == BOSS_FIGHT;
        }
        return checkStage;
    };

    @Override
    public int getRemainingTime(){
        int delta = 0;

        // Looks up the event by this battle's eventId rather than by the bossBattle name the base
        // class uses.
        GameEvent event = ServiceLocator.getItemRepository().getActiveEvent(eventId);
        if (event != null) {
            delta = (int) (event.getTimeEnd() - System.currentTimeMillis() / 1000);
        }

        return delta;
    }
}
