/*
 * Holds one gift box's id and status, and converts to and from the {"id", "status"} map that
 * GiftBoxManager saves. Status 0 means not opened and 1 means in use. open sets 1 and, for boxes
 * whose configured type is "marathon", activates the buff picked for the box.
 */
package com.garsanex.android.island;

import android.util.Log;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

public class GiftBoxItem {

    private String boxId;
    private int status;

    public GiftBoxItem(HashMap<String, Object> pkg) {
        // The cast throws ClassCastException if the stored id is not a String.
        boxId = (String) pkg.get("id");
        status = CommonUtils.toInt(pkg.get("status"));
    }

    public GiftBoxItem(String tBoxId) {
        boxId = tBoxId;
        status = 0; // not opened yet
    }

    public String getBoxId() {
        return boxId;
    }
    public int getStatus() {
        return status;
    }

    public HashMap<String, Object> toMap() {
        HashMap<String, Object> item = new HashMap<String, Object>();
        item.put("id", boxId);
        item.put("status", status);
        return item;
    }

    public void open() {
        status = 1; // in usage
        if (GiftBoxManager.getBoxType(boxId).equals("marathon")) {
            activateBuff();
        }
    }

    public String getBuffName() {
        // The buff is recomputed from game controller state on every call, with recursive set to
        // true, so repeated calls can return different buffs.
        return ServiceLocator.getUserProfile().getGiftBoxManager().pickBuff(boxId, true);
    }

    public void activateBuff() {
        String buffName = getBuffName();
        Log.d("GiftBox", "activate buff name=" + buffName);
        ServiceLocator.getUserProfile().getBuffManager().activateBuff(buffName, false);
    }
}
