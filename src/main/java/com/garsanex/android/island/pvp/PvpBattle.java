package com.garsanex.android.island.pvp;

import static com.garsanex.android.common.CommonUtils.toBoolean;
import static com.garsanex.android.common.CommonUtils.toInt;
import static com.garsanex.android.common.CommonUtils.toLong;
import static com.garsanex.android.island.Localization.getLocalizedString;
import static com.garsanex.android.island.Localization.getLocalizedStringById;

import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.WeaponStats;
import com.garsanex.android.island.ac.pvp.PvpArenaDialog;
import com.garsanex.android.island.ac.pvp.PvpBattleDialog;
import com.garsanex.android.island.ac.pvp.PvpBattleResultDialog;
import com.garsanex.android.island.dialogs.IslandNameDialog;
import com.garsanex.android.island.events.GameEvent;
import com.garsanex.android.island.events.PvpArenaWalkers;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Per-arena battle state for one pvp arena: the status code, battle id, wait deadline and reset
 * count, plus a weapon list built from the arena template in the game config.
 */
public class PvpBattle {
    private String pvpId;
    private int battleId;
    private long time;
    private int resetCount;
    private ArrayList<HashMap<String, Object>> weapons;
    private int status;
    private boolean joinBattleFirstClicked;
    private long notificationTime = 0;
    private int eventId;
    private long extraTime;
    private HashMap<String, Object> extraData;

    public PvpBattle(String id) {
        pvpId = id;
        status = 0;
        time = 0;
        battleId = 0;
        joinBattleFirstClicked = true;
        // Weapons are built in the constructor, so the arena id must already exist in the pvp
        // arena config, or the template lookup yields null.
        loadWeapons();
    }

    private void loadWeapons() {
        HashMap<String, Object> templ = (HashMap<String, Object>) GameConfig.getInstance().getPvpArena().get(pvpId);

        weapons = new ArrayList<>();
        ResourceManager rm = ServiceLocator.getUserProfile().getResourceManager();
        // A template without a "weapons" key leaves an empty list, never null, so later clear()
        // and iteration calls stay valid.
        if (templ.containsKey("weapons")) {
            ArrayList<String> weaponsList = (ArrayList<String>) templ.get("weapons");
            for(String id : weaponsList){
                HashMap<String,Object> weaponData = new HashMap<>();
                weaponData.put("id",id);
                HashMap<String,String> weaponProperties = rm.getWeaponProperties(id);
                // Properties are merged before "weapon_type" and "cooldown" are put, so those two
                // keys always take the resource manager's values over any same-named property.
                if(weaponProperties != null)
                    weaponData.putAll(weaponProperties);
                weaponData.put("weapon_type",rm.getWeaponType(id));
                weaponData.put("cooldown",rm.getWeaponCooldown(id));
                weapons.add(weaponData);
            }
        }
    }

    public boolean isDontSaveWeapons(){
        HashMap<String, Object> templ = (HashMap<String, Object>) GameConfig.getInstance().getPvpArena().get(pvpId);
        return toBoolean(templ.get("dont_save_weapons"));
    }


    /* begin: saving */
    public HashMap<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("id", pvpId);
        result.put("battleId", battleId);
        result.put("status", status);
        result.put("time", time);
        result.put("countToReset", resetCount);
        result.put("isJoinBattleFirstClicked", joinBattleFirstClicked);
        result.put("notificationTime", notificationTime);
        result.put("eventId", eventId);
        // An empty list is not written, and neither is any list for an arena whose template sets
        // dont_save_weapons; those arenas rebuild the weapons from the template on load.
        if (weapons != null && weapons.size() > 0 && !isDontSaveWeapons())
            result.put("weapons", weapons);

        return result;
    }

    public void fromMap(HashMap<String, Object> recorData) {
        if (recorData.containsKey("id")) {
            pvpId = String.valueOf(recorData.get("id"));
        }

        if(recorData.containsKey("battleId")) {
            battleId = toInt(recorData.get("battleId"));
        }

        if (recorData.containsKey("notificationTime"))
            notificationTime = toLong(recorData.get("notificationTime"));
        // Unlike id, battleId and notificationTime, these keys are read without a containsKey
        // check, so a missing key reaches the converters directly.
        status = toInt(recorData.get("status"));
        time = toLong(recorData.get("time"));
        resetCount = toInt(recorData.get("countToReset"));
        joinBattleFirstClicked = toBoolean(recorData.get("isJoinBattleFirstClicked"));
        eventId = toInt(recorData.get("eventId"));
        // This runs after pvpId is reassigned above, so the template lookup uses the saved arena
        // id rather than the one given to the constructor.
        if (isDontSaveWeapons()) {
            loadWeapons();
        } else if (recorData.containsKey("weapons")) {
            weapons = (ArrayList<HashMap<String, Object>>) recorData.get("weapons");
            HashMap<String, Object> templ = (HashMap<String, Object>) GameConfig.getInstance().getPvpArena().get(pvpId);
            if (templ.containsKey("weapons")) {
                ArrayList<String> defaultWeapons = (ArrayList<String>) templ.get("weapons");
                // the saved weapon set no longer matches the arena template
                if (weapons.size() != defaultWeapons.size())
                    loadWeapons();
            }
        }
    }

    public long getNotificationTime() {
        return notificationTime;
    }

    public void setNotificationTime(long notificationTime) {
        this.notificationTime = notificationTime;
    }
    /* end: saving */

    /* begin: accessors */
    public String getPvpId() {
        return pvpId;
    }

    public int getBattleId() {
        return battleId;
    }

    public long getTime() {
        return time;
    }

    public int getStatus() {
        return status;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public int getEventId() {
        return eventId;
    }

    public int getResetCount() {
        return resetCount;
    }

    public void setExtraTime(long extraTime) {
        this.extraTime = extraTime;
    }

    public long getExtraTime() {
        return extraTime;
    }

    public void setExtraData(HashMap<String, Object> extraData) {
        this.extraData = extraData;
    }

    public HashMap<String, Object> getExtraData() {
        return extraData;
    }
    /* end: accessors */

    /* begin: pvp-logic */
    // True when the arena is not known to the manager and no running pvpArena event belongs to it
    public boolean isNotInArena(){
        if(!ServiceLocator.getSoundManager().isArenaBuilt(getPvpId())){
            ArrayList<GameEvent> events = ServiceLocator.getItemRepository().getEvents("pvpArena", false);
            for(GameEvent ev : events){
                // Every pvpArena event is assumed to carry a PvpArenaWalkers handler; any other
                // handler type throws ClassCastException here.
                PvpArenaWalkers walker = (PvpArenaWalkers)ev.getHandler();
                if(walker.getArenaId().equals(getPvpId())){
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public void setBattleId(int _battleId) {
        battleId = _battleId;
    }

    public void setTime(long _time) {
        time = _time;
    }

    public void setBattleFromObject(Object response) {
        if (response != null) {
            // Any non-null response moves the battle to status 2, with the response converted
            // directly into the battle id.
            battleId = toInt(response);
            setStatus(2);
        }
    }

    public void startWaiting() {
        // The wait deadline is one minute from now, in milliseconds, for example now plus 60000.
        time = System.currentTimeMillis() + toLong(60000L);
        setStatus(1);
    }

    public void incrementResetCount() {
        ++resetCount;
    }

    public void leaveBattle() {
        // When the arena has gone, the whole battle record is removed instead of being reset to
        // status 0.
        if(isNotInArena()){
            ServiceLocator.getSoundManager().removeBattle((Object) getPvpId());
        }
        else{
            // Weapon usage times go back to 0 along with the status, time, battle id and reset
            // count, so a later battle starts with no weapon cooldowns running.
            resetWeaponUsage();
            setStatus(0);
            time = 0;
            battleId = 0;
            resetCount = 0;
            ServiceLocator.getSoundManager().onBattleReset();
        }
    }

    public void showJoinDialog(){
        if (!ServiceLocator.getSaveManager().isOnline()) {
            MessageDialog.show(getLocalizedStringById(R.string.warningTitleText),
                    getLocalizedString("pvp_" + pvpId + "_not_online_text"),
                    getLocalizedStringById(R.string.buttonOkText), null, null, null);
        } else if (!ServiceLocator.getSocialService().isRegistered()) {
            MessageDialog.show(getLocalizedStringById(R.string.warningTitleText),
                    getLocalizedString("pvp_" + pvpId + "_not_registered_text"),
                    getLocalizedStringById(R.string.actionSocReg), new MessageDialog.Callback() {
                        @Override
                        public void onConfirm() {
                            IslandNameDialog.show(new IslandNameDialog.Callback() {
                                @Override
                                public void onDone() {
                                    joinBattle();
                                }
                            });
                        }
                    }, null, null);
        } else {
            joinBattle();
        }
    }

    public void joinBattle() {
        ServiceLocator.getSoundManager().showLoading();

        // On success the loading indicator is left on; handleStatus hides it on every branch,
        // either directly or from the callbacks of its own status request.
        ServiceLocator.getSoundManager().requestJoin((Object) getPvpId(), new PvpManager.ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                handleStatus();
            }

            @Override
            public void onFailure() {
                ServiceLocator.getSoundManager().hideLoading();
            }
        });
    }

    public void setJoinBattleFirstClicked(boolean clicked) {
        joinBattleFirstClicked = clicked;
    }

    public boolean isJoinBattleFirstClicked() {
        return joinBattleFirstClicked;
    }

    // status 0: no battle, 1: waiting for an opponent, 2: opponent found, 3 and 4: fight finished
    public void handleStatus() {
        if (status == 0) {
            ServiceLocator.getSoundManager().hideLoading();
            if(isNotInArena()){
                ServiceLocator.getSoundManager().removeBattle((Object) getPvpId());
            }
            else{
                PvpArenaDialog.open(getPvpId());
            }
        } else if (status == 1) {
            ServiceLocator.getSoundManager().hideLoading();
            PvpArenaDialog.open(getPvpId());
        } else if (status == 2 ||
                status == 3 || status == 4) {
            // A finished or matched status with no battle id cannot be queried on the server, so
            // the battle is left instead.
            if (getBattleId() == 0) {
                leaveBattle();
            } else {
                ServiceLocator.getSoundManager().showLoading();

                ServiceLocator.getSoundManager().requestBattleStatus(getPvpId(), getBattleId(), new PvpManager.ResultCallback() {
                    @Override
                    public void onSuccess(Object response) {
                        HashMap<String, Object> responseMap = (HashMap<String, Object>) response;
                        HashMap<String, Object> data = (HashMap<String, Object>) responseMap.get("data");
                        if (data != null && data.containsKey("status")) {
                            // This local variable shadows the field, so the check below compares
                            // the server value, and the later branch reads the field through
                            // PvpBattle.this. When setStatus(0) removes the battle instead of
                            // storing it, the two can differ.
                            int status = toInt(data.get("status"));
                            setStatus(status);

                            if (status == 2) {
                                PvpBattleDialog.show(getPvpId(), String.valueOf(getBattleId()), data, false);
                            } else if (PvpBattle.this.status == 3 || PvpBattle.this.status == 4) {
                                PvpBattleResultDialog.show(data, getPvpId());
                            }
                        }
                        ServiceLocator.getSoundManager().hideLoading();
                    }

                    @Override
                    public void onFailure() {
                        ServiceLocator.getSoundManager().hideLoading();
                    }
                });
            }
        }
    }
    /* end: pvp-logic */

    /* begin: pvp-weapons */
    public ArrayList<HashMap<String, Object>> getWeapons() {
        return weapons;
    }

    /**
     * This replaces the existing list in place, so any caller still holding the list from
     * getWeapons sees the new contents.
     */
    public void setWeaponsFromUsage(ArrayList<WeaponStats> usages) {
        weapons.clear();
        for (WeaponStats us : usages) {
            HashMap<String, Object> weaponData = new HashMap<>();
            weaponData.put("id", us.getId());
            weaponData.put("cooldown", us.getCooldown());
            weaponData.put("usageTime", us.getUsageTime());

            HashMap<String, String> weaponProperties = ServiceLocator.getUserProfile().getResourceManager().getWeaponProperties(us.getId());
            if (weaponProperties != null)
                weaponData.putAll(weaponProperties);
            weaponData.put("weapon_type", ServiceLocator.getUserProfile().getResourceManager().getWeaponType(us.getId()));
            weapons.add(weaponData);
        }
    }

    private void resetWeaponUsage() {
        for (HashMap<String, Object> weaponData : weapons) {
            weaponData.put("usageTime", 0);
        }
    }
    /* end: pvp-weapons */

    public void setStatus(int _status) {
        if (_status == 0 && isNotInArena())
            ServiceLocator.getSoundManager().removeBattle((Object) pvpId);
        else
            status = _status;
    }
}
