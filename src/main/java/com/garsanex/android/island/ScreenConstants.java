/*
 * Holds the screen density values, read once from the Android display metrics when the class
 * loads, plus three fixed size constants built with d.c.
 */
package com.garsanex.android.island;

import org.cocos2d.h.c;
import org.cocos2d.m.d;

public class ScreenConstants {
	public static final float DENSITY_DPI = c.h().b().getResources().getDisplayMetrics().densityDpi;
	public static final float DENSITY = c.h().b().getResources().getDisplayMetrics().density;
	
	public static final d TALL_SIZE = d.c(49, 104);
	public static final d MEDIUM_SIZE = d.c(42, 65);
	public static final d SMALL_SIZE = d.c(51, 59);
}
