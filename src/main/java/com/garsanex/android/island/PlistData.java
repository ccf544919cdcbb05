/*
 * Reads a settings file through CheckedFileStream once, at construction, and keeps the result of
 * org.cocos2d.utils.g.a on its stream as the map. getSetting is a plain key lookup that gives null
 * for absent keys. The Activity constructor opens the file through that Activity. Neither
 * constructor uses sign.
 */
package com.garsanex.android.island;

import android.app.Activity;

import com.garsanex.android.island.services.SettingsReader;
import com.garsanex.android.island.util.CheckedFileStream;

import java.util.HashMap;

public class PlistData implements SettingsReader {
	private HashMap<String,Object> data;

	public PlistData(String name, long sign) {
		CheckedFileStream file = new CheckedFileStream(name, 0);
		
		data = org.cocos2d.utils.g.a(file.getStream());
	}

	public PlistData(Activity activity, String name, long sign) {
		CheckedFileStream file = new CheckedFileStream(activity, name, 0);
		
		data = org.cocos2d.utils.g.a(file.getStream());
	}
	
	@Override
	public Object getSetting(String settingName) {
		return data.get(settingName);
	}
}
