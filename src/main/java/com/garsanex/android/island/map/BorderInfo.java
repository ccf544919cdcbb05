package com.garsanex.android.island.map;

/**
 * Per-row border data for the map edge; the offset fields are read by name elsewhere.
 */
public class BorderInfo {
    public boolean noHorFence;
    public int[] waterdata;
    public int l; // beachmap offset left
    public int r; // beachmap offset right
    public int wl; // greymap offsetleft
    public int wr; // greymap offsetright
    public int fence_l;
    public int fence_r;
    public int fence_ul;
    public int fence_b;
    public int fence_ur;
}
