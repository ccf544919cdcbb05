/*
 * Holds one contract placed on a building: its config id, building id, group, duration in seconds,
 * start time in milliseconds and status. start, refreshRemaining (also reached through stop) and
 * complete move it between the ContractsManager status values. The due moment is the start time
 * plus the duration times 1000. toMap and fromMap, wrapped by save and load, give the flat map
 * form used for saving and restoring.
 */
package com.garsanex.android.island.contracts;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.island.AchievementsLogic;

import java.util.HashMap;

public class Contract
{
    private long startTime;
    private int status;
    private String id;
    private int duration;
    private String buildingId;
    private String group;

    public Contract ()
    {
    }

    /**
     * Duration and group come from ContractsManager lookups by the contract id. Status and start
     * time keep their default 0 until start or fromMap sets them.
     */
    public Contract (String _contractId, String _buildingId)
    {
        id = _contractId;
        duration = ContractsManager.getDurationBuId(_contractId);
        setBuildingId(_buildingId);
        group = ContractsManager.getGroupById(_contractId);
    }

    public String getId ()
    {
        return id;
    }

    public void setId (String _contractId)
    {
        id = _contractId;
    }

    public long getStartTime ()
    {
        return startTime;
    }

    public void setStartTime (long _startTime)
    {
        startTime = _startTime;
    }

    public int getStatus ()
    {
        return status;
    }

    public void setStatus (int _status)
    {
        status = _status;
    }

    public int getDuration ()
    {
        return duration;
    }

    public void setDuration (int _duration)
    {
        duration = _duration;
    }

    public void setBuildingId (String buildingId)
    {
        this.buildingId = buildingId;
    }

    public String getBuildingId ()
    {
        return buildingId;
    }


    public HashMap<String, Object> toMap ()
    {
        HashMap<String, Object> result = new HashMap<String, Object>();
        result.put("id", getId());
        result.put("startTime", getStartTime());
        result.put("status", getStatus());
        result.put("buildingId", getBuildingId());
        result.put("duration", getDuration());
        result.put("group", group);
        return result;
    }

    public HashMap<String, Object> save ()
    {
        return toMap();
    }

    public void load (HashMap<String, Object> data)
    {
        fromMap(data);
    }

    public void stop ()
    {
        refreshRemaining();
    }

    /**
     * A missing "id" or "buildingId" becomes the string "null" through String.valueOf. "group" is
     * cast directly, so a non-string value throws ClassCastException.
     */
    public void fromMap (HashMap<String, Object> data)
    {
        setId(String.valueOf(data.get("id")));
        setStartTime(CommonUtils.toLong(data.get("startTime")));
        setStatus(CommonUtils.toInt(data.get("status")));
        setBuildingId(String.valueOf(data.get("buildingId")));
        setDuration(CommonUtils.toInt(data.get("duration")));
        setGroup((String) data.get("group"));
    }

    // Pauses a running contract, keeping only the time still left as its duration.
    public void refreshRemaining ()
    {
        if (getStatus() == ContractsManager.CONTRACT_STATUS_RUNNING)
        {
            setStatus(ContractsManager.CONTRACT_STATUS_INITIALIZED);
            // Example: start 10,000 ms, duration 60 s gives complete 70,000. At now 40,000 the
            // 30,000 ms left become a duration of 30. Setting the status back to initialized lets
            // a later start() run it again from a new start time.
            long completeTime = getStartTime() + getDuration() * 1000L;
            if (completeTime > System.currentTimeMillis())
            {
                setDuration(CommonUtils.toInt(completeTime - System.currentTimeMillis()) / 1000);
            }
            else
            {
                setDuration(0);
            }
        }
    }

    public void start ()
    {
        // Only an initialized contract starts. Running, completed or cancelling ones are left as
        // they are.
        if (getStatus() == ContractsManager.CONTRACT_STATUS_INITIALIZED)
        {
            setStatus(ContractsManager.CONTRACT_STATUS_RUNNING);
            // With a duration of 0 or 1 the start time is not reset. A fresh contract then keeps
            // start time 0 and is already past its due moment.
            if (getDuration() > 1)
            {
                setStartTime(System.currentTimeMillis());
            }
        }
    }

    public void complete()
    {
        // The counter key uses the group, so group "farm" increments
        // "count_farm_contracts_completed" before the status becomes completed.
        AchievementsLogic.sharedLogic().addValue(1, "count_" + getGroup() + "_contracts_completed");
        setStatus(ContractsManager.CONTRACT_STATUS_COMPLETED);
    }

    public void setGroup(String group)
    {
        this.group = group;
    }

    public String getGroup()
    {
        return group;
    }
}
