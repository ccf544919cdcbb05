/*
 * A cocos2d menu that re-registers as a targeted touch delegate at priority -2147483646 and
 * swallows the touches it claims.
 */
package com.garsanex.android.island.util;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.menus.CCMenu;

public class CustomMenu extends CCMenu
{
	public CustomMenu() {
		super();
	}

	@Override
	protected void registerWithTouchDispatcher() {
		// Removing the delegate first avoids registering it twice.
		CCTouchDispatcher.sharedDispatcher().removeDelegate(this);
		CCTouchDispatcher.sharedDispatcher().addTargetedDelegate(this, -2147483646, true);
	}	
}
