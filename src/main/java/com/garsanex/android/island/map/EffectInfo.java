/*
 * Plain holder for an effect's type, parameter and numeric value. dictionary copies the three
 * fields into a new map keyed by their field names, with the float boxed.
 */
package com.garsanex.android.island.map;

import java.util.HashMap;

public class EffectInfo {
	public String mType;
	public String mParam;
	public float mValue;
	
	public HashMap<String, Object> dictionary()
	{
		HashMap<String, Object> ret = new HashMap<String, Object>();
		ret.put("mParam", mParam);
		ret.put("mValue", mValue);
		ret.put("mType", mType);
		return ret;
	}
}
