/*
 * Keeps an app-wide lock stored in the "LockPrefs" preferences, together with the title, message,
 * button text, action, parameter and version for a lock dialog. init must run with an Activity
 * before getInstance is used, and the constructor reloads the locked flag. showLockIfLocked
 * replays the saved dialog, while lock saves new values and shows the dialog at once. The dialog
 * appears only when the saved version is positive and the running build version is at or below it,
 * and only one is shown at a time through dialogShown. Pressing it runs the saved action, of which
 * only "openUrl" is handled.
 */
package com.garsanex.android.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;

import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.R;

public class LockManager { 
	private volatile boolean locked;
    private boolean dialogShown;
	private Activity activity;
	private static LockManager instance;
	
	public static LockManager getInstance(){
		// Assertions are off by default on Android, so calling this before init returns null
		// instead of failing.
		assert(instance != null);
		return instance;
	}
	
	public static void init(Activity activity){
		// Later init calls are ignored, so the first activity passed stays in use.
		if(instance == null){
			instance = new LockManager(activity);
		}
	}
	
	private LockManager(Activity activity) {	
		this.activity = activity;

		loadState();
	}
	
	protected void loadState(){
		SharedPreferences prefs = activity.getSharedPreferences("LockPrefs", Context.MODE_PRIVATE);
		locked = prefs.getBoolean("locked", false);
	}
	
	public void showLockIfLocked(){
		if(locked){
			SharedPreferences prefs = activity.getSharedPreferences("LockPrefs", Context.MODE_PRIVATE);
			Resources res = activity.getResources();
			
			// Each missing string falls back to R.string.error, and a missing version falls back
			// to "0", which never shows the dialog.
			String title = prefs.getString("title", res.getString(R.string.error)); 
			String message = prefs.getString("message", res.getString(R.string.error));
			String buttonText = prefs.getString("buttonText", res.getString(R.string.error));
			String action = prefs.getString("action", res.getString(R.string.error));
			String param = prefs.getString("param", res.getString(R.string.error));
			String version = prefs.getString("version", "0");
			
			showLockDialog(title, message, buttonText, action, param, version);
		}
	}
	
	public synchronized void lock(String title, String message, String buttonText, String action, String param, String version) {
		locked = true;
		
		SharedPreferences prefs = activity.getSharedPreferences("LockPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		
		editor.putString("title", title);
		editor.putString("message", message);
		editor.putString("buttonText", buttonText);
		editor.putString("action", action);
		editor.putString("param", param);
		editor.putString("version", version);
		editor.putBoolean("locked", locked);
		
		// commit writes synchronously; if it fails, locked stays true in memory for this run, but
		// the change is not saved.
		if(!editor.commit()){
			Log.e(getClass().getSimpleName(), "failed to save prefs!");
		}
		
		showLockDialog(title, message, buttonText, action, param, version);
	}
	
	/**
	 * Only the flag is cleared, and the stored texts stay. An open dialog stays on screen, but its
	 * button then does nothing, because handleAction checks locked.
	 */
	public synchronized void unlock(){
		locked = false;
		
		SharedPreferences prefs = activity.getSharedPreferences("LockPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		
		editor.putBoolean("locked", locked);
		
		if(!editor.commit()){
			Log.e(getClass().getSimpleName(), "failed to save prefs!");
		}
	}
	
	private void showLockDialog(String title, String message, String buttonText, String action,  String param, String version){
		if(locked && version != null){
			int parsedVersion = 0;
			
			try {
				// A version that cannot be parsed leaves 0, so no dialog is shown.
				parsedVersion = Integer.parseInt(version);
			} catch (NumberFormatException e) {
				e.printStackTrace();				
			}
			
			int currentVersion = AndroidHelpers.getBuildVersion(activity);
			
			// For example, a saved version of 42 shows the dialog on build 40 or 42 but not on
			// build 43.
			if(parsedVersion > 0 && currentVersion <= parsedVersion && !dialogShown){
                AlertLayer.OnClickListener callback = new AlertLayer.OnClickListener() {
                    @Override
                    public void onClick() {
                        // The flag is reset before the action runs, so a later showLockIfLocked
                        // can show the dialog again.
                        dialogShown = false;
                        handleAction(action, param);
                    }
                };
                AlertLayer.showAlert(title, message, buttonText, callback, null, null, callback);
                dialogShown = true;
			}
		}		
	}
	
	private void handleAction(String action, String param){
		if(locked){
			if(action.equals("openUrl")){
				
				// An empty param opens nothing.
				if(param.length() > 0){
					Uri uri = Uri.parse(param);
					activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
				}
			}
		}
	}
}
