/*
 * Builds a horizontal strip from four images (left cap, fill, center, right cap) with a fixed-size
 * center kept in the middle. The fill image is created twice, giving five sprites: left 0, fill 1,
 * center 2, second fill 3, right 4. So IDX4_RIGHT is 4 while names[3] is the right image. A wrong
 * name count only logs, leaving the node empty.
 */
package com.garsanex.android.island.util;

import android.util.Log;

import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGSize;

public class CCComposite4Sprite extends CCNode
{

    public static final int COMPOSITE4_SPRITES_COUNT = 4;
    private static final int IDX4_LEFT = 0;
    private static final int IDX4_FILL = 1;
    private static final int IDX4_CENTER = 2;
    private static final int IDX4_RIGHT = 4;
    public CCNode mContainer;
    private CCSprite mSprites[];

    public CCComposite4Sprite(String spriteNames[], float totalWidth)
    {
        if (spriteNames.length == COMPOSITE4_SPRITES_COUNT)
        {
            mContainer = CCNode.node();
            mSprites = new CCSprite[COMPOSITE4_SPRITES_COUNT + 1];

            addChild(mContainer);

            int i = 0;
            while (i < (COMPOSITE4_SPRITES_COUNT + 1))
            {
                CCSprite sprite;
                if(i == 3)
                {
                    sprite = CCSprite.sprite(spriteNames[IDX4_FILL]);
                }
                else if(i == 4)
                {
                    sprite = CCSprite.sprite(spriteNames[3]);
                }
                else
                {
                    sprite = CCSprite.sprite(spriteNames[i]);
                }

                mContainer.addChild(sprite);
                mSprites[i] = sprite;

                ++i;
            }

            adjustLayout(totalWidth);
        } else
        {
            Log.e(this.getClass().getSimpleName(), "invalid sprites count!");
        }
    }

    private void adjustLayout(float totalWidth)
    {
        float leftWidth = mSprites[IDX4_LEFT].getContentSize().width;
        float rightWidth = mSprites[IDX4_RIGHT].getContentSize().width;
        float fillWidth = mSprites[IDX4_FILL].getContentSize().width;
        float centerWidth = mSprites[IDX4_CENTER].getContentSize().width;
        float dy = 0;
        // resWidth is the gap between the left cap and the center, and both fill pieces are scaled
        // to it. For totalWidth 200 with left 20, center 40 and right 20, resWidth is 60 and the
        // positions are 0, 20, 80, 120 and 180. The fills therefore cover 20-80 and 120-180.
        float resWidth = totalWidth / 2 - centerWidth / 2 - leftWidth;

        float posArray[] = new float[]
        {
                0.0f,
                0.0f + leftWidth,
                totalWidth / 2 - centerWidth / 2,
                totalWidth / 2 + centerWidth / 2,
                totalWidth - rightWidth
        };

        for (int a = 0; a < COMPOSITE4_SPRITES_COUNT + 1; ++a)
        {
            CCSprite sprite = mSprites[a];
            sprite.setPosition(posArray[a], dy);
            sprite.setAnchorPoint(0.0f, 0.0f);
        }

        CCSprite fillSprite = mSprites[IDX4_FILL];
        CGSize size = fillSprite.getContentSize();
        if (size.width > 0)
        {
            fillSprite.setScaleX(resWidth / size.width);
        }

        // IDX4_FILL + 2 is the second fill sprite at index 3.
        fillSprite = mSprites[IDX4_FILL + 2];
        size = fillSprite.getContentSize();
        if (size.width > 0)
        {
            fillSprite.setScaleX(resWidth / size.width);
        }

        // The node's height is taken from the center sprite.
        setContentSize(CGSize.make(totalWidth, mSprites[IDX4_CENTER].getContentSize().height));
    }

}
