/*
 * Plain data for an area effect, flattened by dictionary into a map keyed by field names, with
 * each effect converted through its own dictionary; mEffect must be non-null before that call.
 */
package com.garsanex.android.island.map;

import java.util.ArrayList;
import java.util.HashMap;

public class AreaInfo
{
	public int mRadius;
	public String mColor;
	public String mColorText;
	public ArrayList<EffectInfo>  mEffect;
	
	public HashMap<String, Object> dictionary()
	{
		HashMap<String, Object> res = new HashMap<String, Object>();
	
		res.put("mRadius", mRadius);
		res.put("mColor", mColor);
		res.put("mColorText", mColorText);
		ArrayList<HashMap<String, Object>> a = new ArrayList<HashMap<String,Object>>();
		for (EffectInfo ei : mEffect)
		{
			a.add(ei.dictionary());
		}
		res.put("mEffect", a);
		
		return res;
	}
}
