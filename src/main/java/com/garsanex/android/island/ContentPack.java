/*
 * Name and absolute end time of one content pack, held by ContentManager and written to and read
 * from a map with "name" and "timeEnd" keys, so load(save()) restores both fields.
 */
package com.garsanex.android.island;

import java.util.HashMap;

public class ContentPack
{
	String      mName;
	int         mTimeEnd;
	
	public void load(HashMap<String, Object> info)
	{
	    mName = (String)info.get("name");
	    // A missing timeEnd throws on unboxing.
	    mTimeEnd = (Integer)info.get("timeEnd");
	}
	
	public HashMap<String, Object> save()
    {
        HashMap<String, Object> info = new HashMap<String, Object>();
        info.put("name", mName);
        info.put("timeEnd", mTimeEnd);
        
        return info;
    }
	
	public void setName(String name)
	{
	    mName = name;
	}
	
	public void setTimeEnd(int timeEnd)
    {
        mTimeEnd = timeEnd;
    }
	
	public String getName()
	{
	    return mName;
	}
	
	public int getTimeEnd()
    {
        return mTimeEnd;
    }
}
