/*
 * Builds a horizontally stretchable strip from three images. The left and right pieces keep their
 * natural width, and the center is scaled on X to fill the rest. The constructor creates the
 * sprites in a child container and lays them out once. With a wrong name count it only logs,
 * leaving the node empty.
 */
package com.garsanex.android.island.util;

import android.util.Log;

import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGSize;

public class CCComposite3Sprite extends CCNode
{

    public static final int COMPOSITE3_SPRITES_COUNT = 3;
    private static final int IDX3_LEFT = 0;
    private static final int IDX3_CENTER = 1;
    private static final int IDX3_RIGHT = 2;
    private CCNode mContainer;
    private CCSprite mSprites[];

    public CCComposite3Sprite(String[] pSprites, float pWidth)
    {
        if (pSprites.length == COMPOSITE3_SPRITES_COUNT)
        {
            mContainer = CCNode.node();
            mSprites = new CCSprite[COMPOSITE3_SPRITES_COUNT];

            addChild(mContainer);

            int i = 0;
            while (i < COMPOSITE3_SPRITES_COUNT)
            {
                CCSprite sprite = CCSprite.sprite(pSprites[i]);

                mContainer.addChild(sprite);
                mSprites[i] = sprite;

                ++i;
            }

            adjustLayout(pWidth);
        } else
        {
            Log.e(this.getClass().getSimpleName(), "invalid sprites count!");
        }
    }

    /**
     * All pieces are anchored at their bottom-left corner. For pWidth 100 with left 10 and right
     * 15, the center spans 75 from x=10 and the right piece sits at x=85. The node's height comes
     * from the center sprite.
     */
    private void adjustLayout(float pWidth)
    {
        float widthLeft = mSprites[IDX3_LEFT].getContentSize().width;
        float widthRight = mSprites[IDX3_RIGHT].getContentSize().width;
        float widthCenter = pWidth - widthLeft - widthRight;
        float dy = 0.0f;
        float posArray[] = new float[]
        {
                0.0f, 0.0f + widthLeft, widthLeft + widthCenter
        };

        for (int a = 0; a < COMPOSITE3_SPRITES_COUNT; ++a)
        {
            CCSprite sprite = mSprites[a];
            float dx = posArray[a];
            sprite.setPosition(dx, dy);
            sprite.setAnchorPoint(0.0f, 0.0f);
        }

        CGSize size = (mSprites[IDX3_CENTER]).getContentSize();

        // A zero-width center image is left unscaled to avoid dividing by zero.
        if (size.width > 0)
        {
            (mSprites[IDX3_CENTER]).setScaleX(widthCenter / size.width);
        }

        setContentSize(CGSize.make(pWidth, mSprites[IDX3_CENTER].getContentSize().height));
    }

}
