/*
 * Keeps an on/off flag for each kind of local notification, indexed by the LOCAL_* constants, in a
 * static array saved to the "ApplicationPrefsFile" shared preferences. onStart must run before any
 * other call, because it allocates the array and fills it from the stored keys.
 * isLocalNotificationOn and switchLocalNotification work on memory only. saveState writes every
 * flag back and commits them.
 */
package com.garsanex.android.common.notify;

import android.app.Activity;
import android.content.SharedPreferences;

import org.cocos2d.nodes.CCDirector;

public class NotificationProhibitionSystem {

	// максимальное количество нотификаций
	public static final int LOCAL_AMOUNT = 15;

	/**
	 * Null until onStart runs; valid indices are 0 to LOCAL_AMOUNT-1, which match the LOCAL_*
	 * constants below.
	 */
	static private boolean[] localNotificationOn;

	private static void onNotificationStart(SharedPreferences prefs) {

		for (int i = 0; i < LOCAL_AMOUNT; i++) {
			String key = "prohibitedNotificationLocal" + i;
			// A key that was never saved reads as true, so on a first launch every kind starts
			// enabled.
			localNotificationOn[i] = prefs.getBoolean(key, true);
							}
	}

	public static void onStart() {
			SharedPreferences prefs;
			prefs = CCDirector.sharedDirector().getActivity()
					.getSharedPreferences("ApplicationPrefsFile",
							Activity.MODE_PRIVATE);

			// Each onStart call makes a new array, so unsaved toggles are replaced by the stored
			// values.
			localNotificationOn = new boolean[LOCAL_AMOUNT];

		onNotificationStart(prefs);

	}

	private static void saveNotificationState(SharedPreferences.Editor editor) {

		for (int i = 0; i < LOCAL_AMOUNT; i++) {
			String key = "prohibitedNotificationLocal" + i;
			editor.putBoolean(key, localNotificationOn[i]);
			}
	}

	public static void saveState() {
		SharedPreferences prefs = CCDirector.sharedDirector().getActivity().getSharedPreferences("ApplicationPrefsFile", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		saveNotificationState(editor);

		// commit writes synchronously, so the flags are stored by the time saveState returns.
		editor.commit();
	}

	// -------Работа с локальными нотификациями по индексу--------

	public static boolean isLocalNotificationOn(int idx) {
		// An idx outside 0..14 throws ArrayIndexOutOfBoundsException, and a call before onStart
		// throws NullPointerException.
		return localNotificationOn[idx];
	}
	
	public static void switchLocalNotification(int idx) {
		// The flipped value lives only in memory until saveState is called.
		localNotificationOn[idx] = !localNotificationOn[idx];
	}

	public final static int LOCAL_ENERGY = 0;
	public final static int LOCAL_PVP_ENERGY = 1;
	public final static int LOCAL_MINIGAME_ENERGY = 2;
	public final static int LOCAL_BUILDING_DONE = 3;
	public final static int LOCAL_BUILDINGS_CASH = 4;
	public final static int LOCAL_CHEST_APPEAR = 5;
	public final static int LOCAL_MARATHON = 6;
	public final static int LOCAL_EXPEDITION_NEED_HELP = 7;
	public final static int LOCAL_PVP = 8;
	public final static int LOCAL_TOURISTS = 9;
	public final static int LOCAL_TUTOR = 10;
	public final static int LOCAL_EVENT = 11;
	public final static int LOCAL_EXPEDITION = 12;
	public final static int LOCAL_PRODUCT = 13;
	public final static int LOCAL_PRODUCT_ALL = 14;
}
