/*
 * Handles the "addCert" action. It reads the "bonusType" and "bonusValue" strings from the options
 * map, parses the value as an integer, and adds that many certificates of the given type to the
 * user's inventory.
 */
package com.garsanex.android.island.events;

import com.garsanex.android.common.ActionDispatcher;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

public class AddCertBonus implements ActionDispatcher.ActionHandler {
	@Override
	public String getActionName() {
		return "addCert";
	}

	@Override
	public boolean handle(HashMap<String, Object> options) {
		String resource;
		String value;
		try {
			resource = (String) options.get("bonusType");
			value = (String) options.get("bonusValue");
		} catch (ClassCastException e) {
			e.printStackTrace();
			return false;
		}
		// A missing key, a mistyped entry, an unparsable value or a count of zero or less all
		// return false and leave the inventory unchanged.
		if (resource == null || value == null) {
			return false;
		}
		int count = 0;
		try {
			count = Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return false;
		}
		if (count > 0) {
			ServiceLocator.getUserProfile().getInventory().addCertificate(resource, count);
			return true;
		}
		return false;
	}
}
