/*
 * Shows a cell marker whose image depends on an int type: 0 uses "redcell.png" and 1 uses
 * "greencell.png", added to the "color_layer" batch for the status atlas. setCellType reloads the
 * image only when the type actually changes. setPositionOffset ignores its argument, and getOffset
 * always returns CELL_OFFSET.
 */
package com.garsanex.android.island;

import com.garsanex.android.island.services.ServiceLocator;

import org.cocos2d.h.h;
import org.cocos2d.h.i;
import org.cocos2d.h.k;
import org.cocos2d.m.d;
import org.cocos2d.opengl.e;

public class CellIndicator extends MovableNode {

	private int cellType;
	
	private static d CELL_OFFSET = d.c(0f, 8f);
	
	public CellIndicator(int type) {
		cellType = type;
		
		e atlas = k.a().a("atlases/preloaded/status_atlas.png");
		ServiceLocator.getResourceLoader().getLayer("color_layer").getBatchNode(atlas).addChild(sprite);
		
		updateCellImage();
		sprite.setVertexZ(-499);
	}
	
	@Override
	public void setPositionOffset(d value) {
	}

	/**
	 * Types other than 0 and 1 give null, which is passed on to the frame lookup.
	 */
	private static String getCellImageName(int type) {
		String resName = null;
		switch (type) {
		case 0:
			resName = "redcell.png";
			break;
		case 1:
			resName = "greencell.png";
			break;
		}
		
		return resName;
	}
	
	private void updateCellImage() {
		String resName = getCellImageName(cellType);
		h frame = i.a().a(resName);
		sprite.c(frame);
	}
	
	@Override
	public d getOffset() {
		return CELL_OFFSET;
	}
	
	public void setCellType(int type) {
		if (type != cellType) {
			cellType = type;
			updateCellImage();
		}
	}
}
