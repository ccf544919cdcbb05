/*
 * Builds a nine-slice panel from nine images ordered bottom row first, from bottom-left to
 * top-right, since y grows upward. Corners keep their size, bottom and top edges stretch on X,
 * left and right edges stretch on Y, and the center stretches on both, so the panel fills pSize.
 * adjustLayout is public so it can be called again with a new size. The color and opacity protocol
 * is implemented with no-ops.
 */
package com.garsanex.android.island.util;

import android.util.Log;

import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.protocols.CCRGBAProtocol;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;

public class CCComposite9Sprite extends CCNode implements CCRGBAProtocol
{
    public static final int COMPOSITE9_SPRITES_COUNT = 9;
    private static final int IDX9_BOTTOM_LEFT = 0;
    private static final int IDX9_BOTTOM = 1;
    private static final int IDX9_BOTTOM_RIGHT = 2;
    private static final int IDX9_LEFT = 3;
    private static final int IDX9_CENTER = 4;
    private static final int IDX9_RIGHT = 5;
    private static final int IDX9_TOP_LEFT = 6;
    private static final int IDX9_TOP = 7;
    private static final int IDX9_TOP_RIGHT = 8;
    private CCNode mContainer;
    private CCSprite mSprites[];

    public CCComposite9Sprite(String[] pSprites, CGSize pSize)
    {
        if (pSprites.length == COMPOSITE9_SPRITES_COUNT)
        {
            mContainer = CCNode.node();
            mSprites = new CCSprite[COMPOSITE9_SPRITES_COUNT];

            addChild(mContainer);

            int i = 0;
            while (i < COMPOSITE9_SPRITES_COUNT)
            {
                CCSprite sprite = CCSprite.sprite(pSprites[i]);

                mContainer.addChild(sprite);
                mSprites[i] = sprite;

                ++i;
            }

            adjustLayout(pSize);
        } else
        {
            Log.e(this.getClass().getSimpleName(), "invalid sprites count!");
        }
    }

    /**
     * pDelta is the target size in whole units. The scale is pDelta divided by the image size, and
     * it is skipped for a zero-sized image.
     */
    private void correctScaleXSprite(CCSprite pSprite, int pDelta)
    {
        CGSize size = pSprite.getContentSize();

        if (size.width > 0)
        {
            pSprite.setScaleX(pDelta / size.width);
        }
    }

    private void correctScaleYSprite(CCSprite pSprite, int pDelta)
    {
        CGSize size = pSprite.getContentSize();

        if (size.height > 0)
        {
            pSprite.setScaleY(pDelta / size.height);
        }
    }

    public void adjustLayout(CGSize pSize)
    {
        // Column widths come from the left and right edge images. Row heights come from the bottom
        // and top edge images, held in widthBottom and widthTop.
        float widthLeft = mSprites[IDX9_LEFT].getContentSize().width;
        float widthRight = mSprites[IDX9_RIGHT].getContentSize().width;
        float widthBottom = mSprites[IDX9_BOTTOM].getContentSize().height;
        float widthTop = mSprites[IDX9_TOP].getContentSize().height;
        // For pSize 100x60 with left 10, right 10, bottom 8 and top 12, the center is 80x40.
        // Columns start at x 0, 10 and 90, and rows start at y 0, 8 and 48.
        float widthCenter = pSize.width - widthLeft - widthRight;
        float heightCenter = pSize.height - widthBottom - widthTop;
        float posYBottomCenter = 0.0f;
        float posYCenter = widthBottom;
        float posYTopCenter = posYCenter + heightCenter;
        float posXLeft = 0.0f;
        float posXCenter = widthLeft;
        float posXRight = posXCenter + widthCenter;

        float posX[] = new float[]
        {
                posXLeft, posXCenter, posXRight,
                posXLeft, posXCenter, posXRight,
                posXLeft, posXCenter, posXRight
        };

        float posY[] = new float[]
        {
                posYBottomCenter, posYBottomCenter, posYBottomCenter,
                posYCenter, posYCenter, posYCenter,
                posYTopCenter, posYTopCenter, posYTopCenter
        };

        int a = 0;
        while (a < COMPOSITE9_SPRITES_COUNT)
        {
            CCSprite sprite = mSprites[a];
            sprite.setPosition(CGPoint.make(posX[a], posY[a]));
            sprite.setAnchorPoint(0.0f, 0.0f);

            ++a;
        }

        // Stretch targets are truncated to int first, so a center width of 75.6 scales the image
        // to 75 wide.
        correctScaleXSprite(mSprites[IDX9_CENTER], (int) (widthCenter));
        correctScaleXSprite(mSprites[IDX9_TOP], (int) (widthCenter));
        correctScaleXSprite(mSprites[IDX9_BOTTOM], (int) (widthCenter));
        correctScaleYSprite(mSprites[IDX9_CENTER], (int) (heightCenter));
        correctScaleYSprite(mSprites[IDX9_LEFT], (int) (heightCenter));
        correctScaleYSprite(mSprites[IDX9_RIGHT], (int) (heightCenter));
        setContentSize(pSize);
    }

    /**
     * Color and opacity are not tracked: getColor returns null, getOpacity returns 0, and the
     * setters change nothing on the pieces.
     */
    @Override
    public boolean doesOpacityModifyRGB()
    {
        return false;
    }

    @Override
    public ccColor3B getColor()
    {
        return null;
    }

    @Override
    public int getOpacity()
    {
        return 0;
    }

    @Override
    public void setColor(ccColor3B color)
    {

    }

    @Override
    public void setOpacity(int opacity)
    {

    }

    @Override
    public void setOpacityModifyRGB(boolean modify)
    {

    }
}
