/*
 * Handles the network action "unblockVersion" by releasing the shared LockManager lock and always
 * reports it as processed.
 */
package com.garsanex.android.island.network;

import com.garsanex.android.common.LockManager;
import com.garsanex.android.common.NetworkActionManager;

import java.util.HashMap;

public class UnblockActionHandler implements NetworkActionManager.NetworkActionHandler{
	@Override
	public boolean processAction(HashMap<String, Object> data) {
		LockManager.getInstance().unlock();		
		
		return true;
	}
@Override
	public String actionCanProcess() {
		return "unblockVersion";
	}

}
