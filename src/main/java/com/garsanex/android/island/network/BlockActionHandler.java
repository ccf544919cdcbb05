package com.garsanex.android.island.network;

import com.garsanex.android.common.LockManager;
import com.garsanex.android.common.NetworkActionManager;

import java.util.HashMap;

/**
 * Handles the "blockVersion" server action by locking the game with the texts and action sent.
 */
public class BlockActionHandler implements NetworkActionManager.NetworkActionHandler
{
	@Override
	public boolean processAction(HashMap<String, Object> action)
	{
		String title = (String)action.get("title");
		String text = (String) action.get("text");
		// Keys and variable names differ by one: "text1" is passed as the first action, "action1"
		// as the second, "param1" as the third.
		String action1 = (String) action.get("text1");
		String action2 = (String) action.get("action1");
		String action3 = (String) action.get("param1");
		String version = (String) action.get("version");
		LockManager.getInstance().lock(title,text,action1,action2,action3,version);
		return true;
	}

	@Override
	public String actionCanProcess()
	{
		return "blockVersion";
	}
}
