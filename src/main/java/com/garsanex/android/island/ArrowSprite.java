/*
 * IslandObject named "arrow" whose sprite blinks at vertex Z 500; it reports size 1 and ignores
 * applyPosition calls.
 */
package com.garsanex.android.island;

import com.garsanex.android.island.building2.IslandMap;

import org.cocos2d.m.d;

public class ArrowSprite extends IslandObject {

	public ArrowSprite(IslandMap owner) {
		super(owner, "arrow");
		
		sprite.setVertexZ(500);
		sprite.b(false);
		
		IslandUtils.startBlink(sprite);
	}

	@Override
	public int getSize() {
		return 1;
	}

	@Override
	protected void applyPosition(d point) {		
	}
}
