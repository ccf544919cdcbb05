/*
 * Builds a rule from a map description that holds an optional logic_type and an items list,
 * wrapping each item in a RestrictionItem. check combines the items with an and or an or rule, and
 * getStatus collects each item's status in list order. Named descriptions are looked up in the
 * table StaticInfo.restrictions returns.
 */
package com.garsanex.android.island.restrictions;

import com.garsanex.android.island.StaticInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class Restriction {
	public static final String DEFAULT_LOGIC_TYPE = "and";
	private ArrayList<RestrictionItem> mItems = new ArrayList<RestrictionItem>();

	private String mLogicType;

	public static Restriction makeRestriction(String restrictionName) {
		HashMap<String, Object> restriction = (HashMap<String, Object>) StaticInfo.restrictions()
				.get(restrictionName);
		return makeRestriction(restriction);
	}

	/**
	 * 
	 * @param desc
	 *            (String, Object)
	 * @return Restriction
	 */
	public static Restriction makeRestriction(HashMap<String, Object> desc) {
		Restriction result = new Restriction();
		result.load(desc);
		return result;
	}
	
	public static ArrayList<String> getAllPerDayCounter(){
		
		ArrayList<String> res = new ArrayList<String>();
		HashMap<String, Object> restrictions = StaticInfo.restrictions();
		// Collects the sub_type of every counter_per_day item across all restrictions, keeping
		// repeats; each item must carry a type.
		for (String key : restrictions.keySet()){
			ArrayList<HashMap<String, Object>> items = (ArrayList<HashMap<String, Object>>) ((HashMap<String, Object>) restrictions.get(key)).get("items");
			for (HashMap<String, Object> item : items){
				if (((String)item.get("type")).equals("counter_per_day")) {
					res.add((String)item.get("sub_type"));
				}
			}
		}
		
		return res;
	}

	/**
	 * 
	 * @param desc
	 *            (String, Object)
	 */
	public void load(HashMap<String, Object> desc) {
		Object logicType = desc.get("logic_type");
		// Case is dropped, so OR and or both select the any-item rule.
		if (logicType != null) {
			mLogicType = ((String) logicType).toLowerCase();
		} else {
			mLogicType = DEFAULT_LOGIC_TYPE;
		}
		// The items list must be present; each call appends to the existing items rather than
		// replacing them.
		ArrayList<HashMap<String, Object>> items = (ArrayList<HashMap<String, Object>>) desc
				.get("items");
		for (HashMap<String, Object> item : items) {
			RestrictionItem val = new RestrictionItem(item);
			mItems.add(val);
		}
	}

	/**
	 * 
	 * @return boolean
	 */
	public boolean check() {
		if (mLogicType.equals("and")) {
			return checkAnd();
		} else if (mLogicType.equals("or")) {
			return checkOr();
		}
		// Any logic type other than and or or fails the check.
		return false;
	}

	/**
	 * 
	 * @return boolean
	 */
	public boolean checkAnd() {
		for (Iterator<RestrictionItem> i = mItems.iterator(); i.hasNext();) {
			RestrictionItem item = i.next();
			if (!item.check()) {
				return false;
			}
		}
		// With no items the and rule passes, while the or rule below fails.
		return true;
	}

	/**
	 * 
	 * @return boolean
	 */
	public boolean checkOr() {
		for (Iterator<RestrictionItem> i = mItems.iterator(); i.hasNext();) {
			RestrictionItem item = i.next();
			if (item.check()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 
	 * @return ArrayList<RestrictionItem>
	 */
	public ArrayList<RestrictionItem> items() {
		// Returns the live list, so changes made by the caller alter what check sees.
		return this.mItems;
	}

	public ArrayList<Object> getStatus() {
		ArrayList<Object> result = new ArrayList<Object>();
		for (RestrictionItem item : mItems) {
			result.add(item.getStatus());
		}
		return result;
	}

}
