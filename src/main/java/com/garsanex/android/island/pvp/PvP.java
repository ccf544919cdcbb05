/*
 * Holds one PvP arena's state: its id, the server battle id, a status code, a wait deadline, a
 * reset count and the weapon list as plain maps. The weapon maps are built from the arena's
 * StaticInfo template and the resource manager. toMap and fromMap save and restore this state. On
 * restore, the weapons are rebuilt from the template when saving is turned off or the saved count
 * no longer matches. openWindow checks that the player is online and registered, then joinBattle
 * and handleStatus query the server through PvPManager and open the arena, battle or result window
 * by status. Whenever the arena building is gone, reset and setStatus(0) remove this PvP from the
 * manager instead of clearing it.
 */
package com.garsanex.android.island.pvp;

import static com.garsanex.android.common.CommonUtils.toBoolean;
import static com.garsanex.android.common.CommonUtils.toInt;
import static com.garsanex.android.common.CommonUtils.toLong;

import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.Weapon;
import com.garsanex.android.island.network.Event;
import com.garsanex.android.island.network.PvPArenaEventHandler;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.RegisterWindow;
import com.garsanex.android.island.ui.pvp.PvPArenaWindow;
import com.garsanex.android.island.ui.pvp.PvPBattleResultWindow;
import com.garsanex.android.island.ui.pvp.PvPBattleWindow;

import java.util.ArrayList;
import java.util.HashMap;

public class PvP {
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

    public PvP(String id) {
        pvpId = id;
        status = 0;
        time = 0;
        battleId = 0;
        joinBattleFirstClicked = true;
        loadWeapons();
    }

    /**
     * The arena template must exist in StaticInfo, or templ.containsKey throws. A template without
     * "weapons" leaves an empty list.
     */
    private void loadWeapons() {
        HashMap<String, Object> templ = (HashMap<String, Object>) StaticInfo.instance().getPvP().get(pvpId);

        weapons = new ArrayList<>();
        ResourceManager rm = ServiceLocator.getProfileState().getResourceManager();
        if (templ.containsKey("weapons")) {
            ArrayList<String> weaponsList = (ArrayList<String>) templ.get("weapons");
            for(String id : weaponsList){
                HashMap<String,Object> weaponData = new HashMap<>();
                weaponData.put("id",id);
                HashMap<String,String> weaponProperties = rm.getWeaponValues(id);
                if(weaponProperties != null)
                    weaponData.putAll(weaponProperties);
                // weapon_type and cooldown are put after the resource properties, so they replace
                // any same-named keys from there.
                weaponData.put("weapon_type",rm.getWeaponType(id));
                weaponData.put("cooldown",rm.getCooldown(id));
                weapons.add(weaponData);
            }
        }
    }

    public boolean isDontSaveWeapons(){
        HashMap<String, Object> templ = (HashMap<String, Object>) StaticInfo.instance().getPvP().get(pvpId);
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
        // An empty weapon list, or a template with dont_save_weapons, leaves "weapons" out of the
        // save.
        if (weapons != null && weapons.size() > 0 && !isDontSaveWeapons())
            result.put("weapons", weapons);

        return result;
    }

    /**
     * id, battleId and notificationTime keep their current values when missing from the data. The
     * other fields are always read, even when their key is absent.
     */
    public void fromMap(HashMap<String, Object> recorData) {
        if (recorData.containsKey("id")) {
            pvpId = String.valueOf(recorData.get("id"));
        }

        if(recorData.containsKey("battleId")) {
            battleId = toInt(recorData.get("battleId"));
        }

        if (recorData.containsKey("notificationTime"))
            notificationTime = toLong(recorData.get("notificationTime"));
        status = toInt(recorData.get("status"));
        time = toLong(recorData.get("time"));
        resetCount = toInt(recorData.get("countToReset"));
        joinBattleFirstClicked = toBoolean(recorData.get("isJoinBattleFirstClicked"));
        eventId = toInt(recorData.get("eventId"));
        // Without dont_save_weapons and without a saved "weapons" entry, the list built by the
        // constructor stays.
        if (isDontSaveWeapons()) {
            loadWeapons();
        } else if (recorData.containsKey("weapons")) {
            weapons = (ArrayList<HashMap<String, Object>>) recorData.get("weapons");
            HashMap<String, Object> templ = (HashMap<String, Object>) StaticInfo.instance().getPvP().get(pvpId);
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
    public String getId() {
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

    public void setDuration(long extraTime) {
        this.extraTime = extraTime;
    }

    public long getDuration() {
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
    // True when the arena building stands nowhere (map, other islands, warehouse) and no running
    // pvpArena event belongs to it
    public boolean isNotInArena(){
        String arena = PvPManager.getArenaName(getId());
        if(PvPArena.arenaOnCurrentMap(arena) == null && PvPArena.arenaOnOtherMap(arena) == null && PvPArena.arenaOnWarehouse(arena) == null){
            ArrayList<Event> events = ServiceLocator.getEvents().getActiveEventArrayByType("pvpArena", false);
            for(Event ev : events){
                // Every pvpArena event is assumed to carry a PvPArenaEventHandler; any other
                // handler type throws ClassCastException here.
                PvPArenaEventHandler walker = (PvPArenaEventHandler)ev.handler();
                if(walker.getPvPId().equals(getId())){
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

    /**
     * A null response changes nothing. Otherwise the response is taken as the battle id and the
     * status moves to 2, meaning an opponent was found.
     */
    public void setBattleFromObject(Object response) {
        if (response != null) {
            battleId = toInt(response);
            setStatus(2);
        }
    }

    public void startWaiting() {
        // Example: started at time T, the wait deadline is T plus 60000 ms, one minute later, and
        // the status becomes 1.
        time = System.currentTimeMillis() + toLong(60000L);
        setStatus(1);
    }

    public void incrementResetCount() {
        ++resetCount;
    }

    /**
     * With the arena gone, the PvP is removed and none of the fields below are cleared. Otherwise
     * setStatus(0) stores 0, because isNotInArena was just false.
     */
    public void reset() {
        if(isNotInArena()){
            ServiceLocator.getPvPManager().removePvP(getId());
        }
        else{
            resetWeaponUsage();
            setStatus(0);
            time = 0;
            battleId = 0;
            resetCount = 0;
            ServiceLocator.getPvPManager().startUpdate();
        }
    }

    public void openWindow(){
        // The alert texts are looked up by this arena's id. The offline and unregistered checks
        // come before any server request.
        if (!ServiceLocator.getNetworkService().isOnline()) {
            AlertLayer.showAlert(Game.getStringById(R.string.warningTitleText),
                    Game.getStringById("pvp_" + pvpId + "_not_online_text"),
                    Game.getStringById(R.string.buttonOkText), null, null, null);
        } else if (!ServiceLocator.getSocial().isPlayerRegistered()) {
            AlertLayer.showAlert(Game.getStringById(R.string.warningTitleText),
                    Game.getStringById("pvp_" + pvpId + "_not_registered_text"),
                    Game.getStringById(R.string.actionSocReg), new AlertLayer.OnClickListener() {
                        @Override
                        public void onClick() {
                            // After a successful registration, the join goes ahead without passing
                            // back through openWindow's online check.
                            RegisterWindow.show(new RegisterWindow.RegisterListener() {
                                @Override
                                public void showWindow() {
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
        // The block window shown here is hidden on error, or by handleStatus after success in the
        // branches that hide it.
        ServiceLocator.getPvPManager().showBlockWindow();

        ServiceLocator.getPvPManager().requestUserBattle((Object) getId(), new PvPManager.PvPRequestDelegate() {
            @Override
            public void onSuccess(Object response) {
                // The response is ignored here. handleStatus acts on the status field as it stands
                // when the callback runs.
                handleStatus();
            }

            @Override
            public void onError() {
                ServiceLocator.getPvPManager().hideBlockWindow();
            }
        });
    }

    public void setJoinBattleFirstClicked(boolean clicked) {
        joinBattleFirstClicked = clicked;
    }

    public boolean getJoinBattleFirstClicked() {
        return joinBattleFirstClicked;
    }

    // status 0: no battle, 1: waiting for an opponent, 2: opponent found, 3 and 4: fight finished
    public void handleStatus() {
        if (status == 0) {
            ServiceLocator.getPvPManager().hideBlockWindow();
            if(isNotInArena()){
                ServiceLocator.getPvPManager().removePvP(getId());
            }
            else{
                PvPArenaWindow.show(getId());
            }
        } else if (status == 1) {
            ServiceLocator.getPvPManager().hideBlockWindow();
            PvPArenaWindow.show(getId());
        } else if (status == 2 ||
                status == 3 || status == 4) {
            // A finished or matched status without a battle id cannot be queried, so the arena
            // falls back to reset, or is removed if its building is gone.
            if (getBattleId() == 0) {
                ServiceLocator.getPvPManager().hideBlockWindow();
                reset();
            } else {
                ServiceLocator.getPvPManager().showBlockWindow();

                ServiceLocator.getPvPManager().requestBattleStatus(getId(), getBattleId(), new PvPManager.PvPRequestDelegate() {
                    @Override
                    public void onSuccess(Object response) {
                        HashMap<String, Object> responseMap = (HashMap<String, Object>) response;
                        HashMap<String, Object> data = (HashMap<String, Object>) responseMap.get("data");
                        if (data != null && data.containsKey("status")) {
                            // This local variable shadows the field, so the check below compares
                            // the server value, and the later branch reads the field through
                            // PvP.this. When setStatus(0) removes the battle instead of
                            // storing it, the two can differ.
                            int status = toInt(data.get("status"));
                            setStatus(status);

                            if (status == 2) {
                                PvPBattleWindow.show(getId(), String.valueOf(getBattleId()), data, false);
                            } else if (PvP.this.status == 3 || PvP.this.status == 4) {
                                PvPBattleResultWindow.show(data, getId());
                            }
                        }
                        ServiceLocator.getPvPManager().hideBlockWindow();
                    }

                    @Override
                    public void onError() {
                        ServiceLocator.getPvPManager().hideBlockWindow();
                    }
                });
            }
        }
    }
    /* end: pvp-logic */

    /* begin: pvp-weapons */
    public ArrayList<HashMap<String, Object>> getCurrentWeapons() {
        return weapons;
    }

    /**
     * Replaces the contents of the existing list instead of swapping it, so callers holding
     * getCurrentWeapons() see the new entries.
     */
    public void setCurrentWeapons(ArrayList<Weapon> usages) {
        weapons.clear();
        for (Weapon us : usages) {
            HashMap<String, Object> weaponData = new HashMap<>();
            weaponData.put("id", us.id());
            weaponData.put("cooldown", us.coolDown());
            weaponData.put("usageTime", us.usageTime());

            HashMap<String, String> weaponProperties = ServiceLocator.getProfileState().getResourceManager().getWeaponValues(us.id());
            // The resource properties are merged after cooldown and usageTime, so same-named keys
            // from there replace those two values. weapon_type is set last.
            if (weaponProperties != null)
                weaponData.putAll(weaponProperties);
            weaponData.put("weapon_type", ServiceLocator.getProfileState().getResourceManager().getWeaponType(us.id()));
            weapons.add(weaponData);
        }
    }

    private void resetWeaponUsage() {
        for (HashMap<String, Object> weaponData : weapons) {
            // Also adds usageTime 0 to maps built by loadWeapons, which never had that key.
            weaponData.put("usageTime", 0);
        }
    }
    /* end: pvp-weapons */

    /**
     * The arena's style comes with the server's arena text; without one it is "default".
     */
    public String getArenaStyle() {
        if (extraData != null && extraData.get("style") != null)
            return String.valueOf(extraData.get("style"));
        return "default";
    }

    public Object getPvpInfoStyledField(String key) {
        return getPvpInfoStyledField(key, (HashMap<String, Object>) StaticInfo.instance().getPvP().get(pvpId));
    }

    // The field of the current style ("<key>_<style>") wins over the plain one when the info has it.
    public Object getPvpInfoStyledField(String key, HashMap<String, Object> info) {
        if (info == null)
            return null;
        String styledKey = key + "_" + getArenaStyle();
        return info.containsKey(styledKey) ? info.get(styledKey) : info.get(key);
    }

    public void setStatus(int _status) {
        // When the arena is gone, status 0 removes this PvP from the manager and the field keeps
        // its old value. Every other status is stored as given.
        if (_status == 0 && isNotInArena())
            ServiceLocator.getPvPManager().removePvP(pvpId);
        else
            status = _status;
    }
}
