/*
 * Single-cell map marker built from the "arrow" object. It is drawn at a fixed vertex Z of 500 and
 * set blinking, and its empty updateZ stops depth from changing with position.
 */
package com.garsanex.android.island;

import com.garsanex.android.island.map.LogicMap;

import org.cocos2d.types.CGPoint;

public class ArrowCell extends MapObject {
    public ArrowCell(LogicMap map){
        super(map, "arrow");

        spr.setVertexZ(500);
        spr.setOpacityModifyRGB(false);
        Helpers.enableBlinkNode(spr);
    }

	@Override
	public int size() {
		return 1;
	}

    @Override
    protected void updateZ(CGPoint pos)
    {
    }
}
