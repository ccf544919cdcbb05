/*
 * Handles the server action "blockVersion" by reading a title, text, one button's text, action and
 * parameter, and a version from the action map and handing them to LockManager's lock call.
 */
package com.garsanex.android.island.network;

import com.garsanex.android.common.LockManager;
import com.garsanex.android.common.NetworkActionManager;

import java.util.HashMap;

public class BlockActionHandler implements NetworkActionManager.NetworkActionHandler
{
	@Override
	public boolean processAction(HashMap<String, Object> action)
	{
		String title = (String)action.get("title");
		String text = (String) action.get("text");
		String buttonText = (String) action.get("text1");
		String buttonAction = (String) action.get("action1");
		String buttonParam = (String) action.get("param1");
		String version = (String) action.get("version");
		LockManager.getInstance().lock(title,text,buttonText,buttonAction,buttonParam,version);
		// Reports the action as processed for any input, even when some of its fields are absent.
		return true;
	}

	@Override
	public String actionCanProcess()
	{
		return "blockVersion";
	}
}
