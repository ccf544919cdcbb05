/*
 * Plain holder for a quest group's title, sort order, region list and icon.
 */
package com.garsanex.android.island.building2;

import java.util.ArrayList;

public class QuestGroup {
	public String title;
	public int order;
	public ArrayList<RegionInfo> regions;
	public String icon;
}
