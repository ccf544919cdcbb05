/*
 * A one-cell grid marker showing a red or green frame from the status atlas. It switches the
 * sprite frame only when the color actually changes.
 */
package com.garsanex.android.island;

import com.garsanex.android.island.services.ServiceLocator;

import org.cocos2d.nodes.CCSpriteFrame;
import org.cocos2d.nodes.CCSpriteFrameCache;
import org.cocos2d.nodes.CCTextureCache;
import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.types.CGPoint;

public class ColorCell extends VisibleGridObject
{
    private int _color;

    /**
     * Shared origin offset returned for every cell.
     */
    private static CGPoint origin = CGPoint.ccp(0, 8);
    /**
     * The color codes are chars but are stored and compared as ints.
     */
    public static final char COLOR_RED = 0;
    public static final char COLOR_GREEN = 1;

    public ColorCell(int color)
    {
        _color = color;
        // Loads the atlas and adds the inherited sprite to the color_layer sheet before the first
        // frame is set.
        CCTexture2D texture = CCTextureCache.sharedTextureCache().addImage("atlases/preloaded/status_atlas.png");
        ServiceLocator.getGraphicsService().getSheetProvider("color_layer").getSpriteSheet(texture).addChild(spr);

        updateSprite();

        // Fixed depth; updateZ is empty, so it never changes.
        spr.setVertexZ(-499);
    }

    private void updateSprite()
    {
        String sprName = spriteName(_color);
        CCSpriteFrame sprite =
                CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(sprName);
        spr.setDisplayFrame(sprite);
    }

    @Override
    public void updateZ(CGPoint position)
    {

    }

    public int size()
    {
        return 1;
    }

    @Override
    public CGPoint origin()
    {
        return origin;
    }

    /**
     * Passing the current color skips the frame lookup.
     */
    public void setCellColor(int color)
    {
        if(color != _color)
        {
            _color = color;
            updateSprite();
        }
    }

    /**
     * Any value other than 0 or 1 yields null as the frame name.
     */
    private static String spriteName(int color)
    {
        switch(color)
        {
            case COLOR_RED:
                return "redcell.png";
            case COLOR_GREEN:
                return "greencell.png";
            default:
                return null;
        }
    }
}
