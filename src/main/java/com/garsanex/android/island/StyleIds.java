/*
 * Groups fixed integer arrays in a nested Styleable class, with no logic around them. Three of the
 * arrays are also exposed under descriptive names that refer to the same objects.
 */
package com.garsanex.android.island;

public final class StyleIds {
  /**
   * final fixes only each array reference; the elements themselves can still be assigned.
   */
  public static final class Styleable {
    public static final int attrsA[] = {
              2130771968,
              2130771969,
              2130771970,
    };
    public static final int attrsB[] = {
              2130772011,
              2130772012,
    };
    public static final int attrsC[] = {
              2130771971,
              2130771972,
              2130771973,
              2130771974,
              2130771975,
              2130771976,
              2130771977,
              2130771978,
              2130771979,
              2130771980,
              2130771981,
              2130771982,
              2130771983,
              2130771984,
    };
    /**
     * The only array that mixes two ranges: three smaller values come first, followed by fourteen
     * consecutive larger ones, for seventeen entries in all.
     */
    public static final int attrsD[] = {
              16842901,
              16842904,
              16843087,
              2130772013,
              2130772014,
              2130772015,
              2130772016,
              2130772017,
              2130772018,
              2130772019,
              2130772020,
              2130772021,
              2130772022,
              2130772023,
              2130772024,
              2130772025,
              2130772026,
    };
    public static final int attrsE[] = {
              2130772008,
              2130772009,
              2130772010,
    };
    public static final int attrsF[] = {
              2130771992,
    };
    public static final int attrsG[] = {
              2130772003,
              2130772004,
              2130772005,
              2130772006,
              2130772007,
    };
    public static final int attrsH[] = {
              2130771997,
              2130771998,
              2130771999,
              2130772000,
    };
    public static final int attrsI[] = {
              2130771985,
              2130771986,
              2130771987,
              2130771988,
              2130771989,
              2130771990,
              2130771991,
    };
    public static final int attrsJ[] = {
              2130771993,
              2130771994,
              2130771995,
              2130771996,
    };
    public static final int attrsK[] = {
              2130772001,
              2130772002,
    };
    /**
     * These names are aliases, not copies. strokedTextViewAttrs and attrsA are the same array
     * object, so a change made through either name shows in both, and the same holds for the other
     * two pairs.
     */
    public static final int strokedTextViewAttrs[] = attrsA;
    public static final int countdownViewAttrs[] = attrsE;
    public static final int autoResizeTextViewAttrs[] = attrsB;
  };
};
