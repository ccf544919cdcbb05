/*
 * Tracks named content packs and the absolute second at which each stops being available, posting
 * NOTIFY_PACK_UNLOCK when a pack is granted by name and time and NOTIFY_PACK_LOCK when one is
 * removed or expires. A scheduler callback set up in the constructor runs checkPacks every
 * PACKS_CHECK_INTERVAL seconds against TimeSource. load and save convert the pack set to and from
 * a map holding a "packs" list of per-pack maps written by ContentPack.
 */
package com.garsanex.android.island;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.TimeSource;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.actions.CCScheduler;
import org.cocos2d.actions.UpdateCallback;

public class ContentManager
{
    private static final String TAG = "ContentManager";

    public static final String BUILDINGS_PACK_PREFIX = "buildings_";
    public static final String RESOURCES_PACK_PREFIX = "resources_";

    /**
     * End time for packs with no expiry: addPackWithDuration with duration 0 and every pack made
     * by loadOldVersion.
     */
    public static final int TIME_INFINITY = 1893456000; // 1 jan 2030 in seconds
    
    public static final int PACKS_CHECK_INTERVAL = 10;
    
    /**
     * Keyed by pack name; every value put here is a ContentPack, which the casts elsewhere rely
     * on.
     */
    HashMap<String, Object> _packs;
    
    public ContentManager()
    {
        _packs = new HashMap<String, Object>();
        
        CCScheduler.sharedScheduler().schedule(new UpdateCallback()
        {
            @Override
            public void update(float d)
            {
                checkPacks();
            }
        }, this, PACKS_CHECK_INTERVAL, false);
    }
    
    /**
     * A same-name entry is replaced unless end times match; a pack ending at 500 stays when
     * re-added with 500, but is replaced by one ending at 800 or even 300. Posts no notification.
     */
    public void addPack(ContentPack pack)
    {
        if(_packs.containsKey(pack.getName()))
        {
            ContentPack oldPack = (ContentPack)_packs.get(pack.getName());
            if(oldPack.getTimeEnd() == pack.getTimeEnd())
                return;
        }
        _packs.put(pack.getName(), pack);
    }
    
    /**
     * Posts the unlock notification even when the pack was already present with that end time.
     */
    public void addPack(String name, int timeEnd)
    {
        ContentPack pack = new ContentPack();
        pack.setName(name);
        pack.setTimeEnd(timeEnd);
        
        addPack(pack);
        
        HashMap<String, Object> userInfo = new HashMap<String, Object>();
        userInfo.put("name", name);
        userInfo.put("timeEnd", timeEnd);
        NotificationCenter.defaultCenter().postNotification(Constants.NOTIFY_PACK_UNLOCK, userInfo, null);
    }
    
    public void addPackWithDuration(String name, int duration)
    {
        int timeEnd;
        // For example, now 1000 and duration 3600 give 4600.
        if(duration == 0)
            timeEnd = TIME_INFINITY;
        else
            timeEnd = (int)(duration + TimeSource.timeStatic());
        
        addPack(name, timeEnd);
    }
    
    public void removePack(String name)
    {
        _packs.remove(name);
        NotificationCenter.defaultCenter().postNotification(Constants.NOTIFY_PACK_LOCK, name, null);
    }

    public boolean containsPack(String name)
    {
        // A null name reports true, so asking for no pack always succeeds.
        if(name == null)
            return true;

        return _packs.keySet().contains(name);
    }
    
    public int timeEnd(String name)
    {
        if(_packs.keySet().contains(name))
            return ((ContentPack)_packs.get(name)).getTimeEnd();
        
        return -1;
    }
    
    public void checkPacks()
    {
        ArrayList<String> deletelist = null;
        
        // Expired keys are gathered first and removed afterwards, since removing inside this
        // keySet loop would throw ConcurrentModificationException; a pack whose end equals the
        // current time survives this pass.
        for(String key : _packs.keySet())
        {
            ContentPack pack = (ContentPack)_packs.get(key);
            if(pack.getTimeEnd() < TimeSource.timeStatic())
            {
                if(deletelist == null)
                    deletelist = new ArrayList<String>();
                deletelist.add(key);
            }
        }
        if(deletelist != null && deletelist.size() != 0)
        {
            for(String key : deletelist)
            {
                _packs.remove(key);
                NotificationCenter.defaultCenter().postNotification(Constants.NOTIFY_PACK_LOCK, key, null);
            }
        }
    }
    
    @SuppressWarnings("unchecked")
    public void load(HashMap<String, Object> info)
    {
        ArrayList<HashMap<String, Object>> packs = (ArrayList<HashMap<String, Object>>)info.get("packs");
        
        // Posts no notifications, and a missing "packs" entry makes the loop below throw on null.
        _packs.clear();
        
        for (HashMap<String, Object> packInfo : packs)
        {
            ContentPack pack = new ContentPack();
            pack.load(packInfo);
            addPack(pack);
        }
    }
    
    public HashMap<String, Object> save()
    {
        ArrayList<HashMap<String, Object>> packs = new ArrayList<HashMap<String, Object>>();
        
        // List order follows HashMap iteration.
        for(String key : _packs.keySet())
        {
            ContentPack pack = (ContentPack)_packs.get(key);
            packs.add(pack.save());
        }
        
        HashMap<String, Object> info = new HashMap<String, Object>();
        info.put("packs", packs);
        
        return info;
    }
    
    public void reset()
    {
        _packs.clear();
    }

    /**
     * Each legacy name becomes two never-expiring packs, e.g. "x" gives buildings_x and
     * resources_x, each posting an unlock.
     */
    public void loadOldVersion(ArrayList<String> geoNames)
    {
        _packs.clear();

        if(geoNames != null)
            for(String name : geoNames)
            {
                addPack(String.format("%s%s", BUILDINGS_PACK_PREFIX, name), TIME_INFINITY);
                addPack(String.format("%s%s", RESOURCES_PACK_PREFIX, name), TIME_INFINITY);
            }
    }
}
