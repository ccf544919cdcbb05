/*
 * Public mutable holder for a region's title, scale and icon name.
 */
package com.garsanex.android.island.building2;

public class RegionInfo {
    public String title;
    public float scale;
    public String iconName;
}
