/*
 * Caches one sprite sheet per texture, creating it on first request and adding it to the parent at
 * a fixed z-order, so sprites with the same texture share a sheet. clear detaches every sheet and
 * empties the cache, so later requests create new ones.
 */
package com.garsanex.android.island.graphics;

import java.util.HashMap;

import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSpriteSheet;
import org.cocos2d.opengl.CCTexture2D;

public class SheetProvider {
	protected HashMap<CCTexture2D, CCSpriteSheet> sheets;
	
	private CCNode parent;
	private int zOrder;
	
	public SheetProvider(CCNode parent, int zOrder) {
		this.parent = parent;
		this.zOrder = zOrder;

		sheets = new HashMap<CCTexture2D, CCSpriteSheet>();
	}
	
	public CCSpriteSheet getSpriteSheet(CCTexture2D texture) {
		CCSpriteSheet sheet = sheets.get(texture);
		
		if (sheet == null) {
			sheet = CCSpriteSheet.spriteSheet(texture);
			parent.addChild(sheet, zOrder);

			sheets.put(texture, sheet);
		}
		
		return sheet;
	}

	public void clear() {
		for (CCSpriteSheet sheet : sheets.values()) {
			sheet.removeFromParentAndCleanup(true);
		}

		sheets.clear();
	}
}
