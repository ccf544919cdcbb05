/*
 * Builds a map label from the texts given to CCComposite4Sprite and adds a row of building icons
 * to its container, one for each recognised name in icons. Icons run left to right from x = 5 at
 * height 11, each 18 units after the one before, so energy and exp land at x = 5 and 23. Unknown
 * names are skipped and do not advance the row. Their left-to-right order is the HashSet's
 * iteration order. As a map object it does nothing per tick and is never hit by clicks; reset
 * removes it.
 */
package com.garsanex.android.island;

import com.garsanex.android.island.map.ClickableObject;
import com.garsanex.android.island.map.MapSecondaryObject;
import com.garsanex.android.island.util.CCComposite4Sprite;

import java.util.HashSet;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;

public class BuffAnnotation extends CCComposite4Sprite implements MapSecondaryObject, ClickableObject {
    public static CGPoint positionOffset = CGPoint.make(18, 11);
    public static int startOffsetX = 5;
    float scale;

    public BuffAnnotation(String[] texts, float scale, HashSet<String> icons) {
        super(texts, scale);
        // The field takes the display density rather than the scale argument, which goes only to
        // the superclass.
        this.scale = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density;

        CGPoint offset = CGPoint.make(startOffsetX, positionOffset.y);

        for (String icon : icons) {
            if (icon.equals("energy")) {
                CCSprite sprite = CCSprite.sprite("icons/building/energy_use.png");
                sprite.setAnchorPoint(CGPoint.getZero());
                sprite.setPosition(offset);
                mContainer.addChild(sprite);
                offset.x += positionOffset.x;
            }
            if (icon.equals("staff")) {
                CCSprite sprite = CCSprite.sprite("icons/building/staff.png");
                sprite.setAnchorPoint(CGPoint.getZero());
                sprite.setPosition(offset);
                mContainer.addChild(sprite);
                offset.x += positionOffset.x;
            }
            if (icon.equals("profit")) {
                CCSprite sprite = CCSprite.sprite("icons/building/cash.png");
                sprite.setAnchorPoint(CGPoint.getZero());
                sprite.setPosition(offset);
                mContainer.addChild(sprite);
                offset.x += positionOffset.x;
            }

            if (icon.equals("exp")) {
                CCSprite sprite = CCSprite.sprite("icons/building/exp.png");
                sprite.setAnchorPoint(CGPoint.getZero());
                sprite.setPosition(offset);
                mContainer.addChild(sprite);
                offset.x += positionOffset.x;
            }
        }
    }

	@Override
	public void updatePerSecond() {
	}

	@Override
	public void reset() {
		super.removeSelf();
	}

	@Override
	public void click() {
	}

	@Override
	public boolean isClicked(CGPoint touchLocation) {
		return false;
	}

	@Override
	public void update(float dt) {
	}
}
