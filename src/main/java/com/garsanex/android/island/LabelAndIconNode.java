/*
 * Builds a one-row node of a sprite and a bitmap-font label laid out left to right, and forwards
 * color and opacity changes to them. Each add method places its child at the running x offset,
 * anchored at its left-middle, and returns the scaled width. The constructors add that width to
 * the offset and finally use the total as the node's content width, with a fixed height of 20.
 */
package com.garsanex.android.island;

import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.opengl.CCBitmapFontAtlas;
import org.cocos2d.protocols.CCRGBAProtocol;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;

public class LabelAndIconNode extends CCNode implements CCRGBAProtocol
{

    int _opacity = 255;
    ccColor3B _color = ccColor3B.ccc3(255, 255, 255);

    public float addSprite(String path, float distance, float scale)
    {
        CCSprite sprite = CCSprite.sprite(path);
        sprite.setPosition(CGPoint.ccp(distance,12));
        sprite.setAnchorPoint(CGPoint.ccp(0.0f, 0.5f));
        sprite.setScale(scale);
        addChild(sprite);
        // Returns the scaled width, so the next element's offset matches the drawn size.
        return sprite.getContentSize().width * scale;
    }


    public float addSprite(String path, float distance)
    {
        return addSprite( path,  distance,  1.0f);
    }

    /**
     * big doubles the label's scale; the text is drawn with the digit_atlas_03.fnt bitmap font.
     */
    public float addLabel(String text, float distance, boolean big)
    {

        float scale = big ? 2.0f : 1.0f;

        float font_height = 0;
        CCBitmapFontAtlas label = CCBitmapFontAtlas.bitmapFontAtlas(text, "digit_atlas_03.fnt");
        label.setPosition(distance, font_height+10.5f);
        label.setAnchorPoint(CGPoint.ccp(0.0f, 0.5f));
        label.setScale(scale);
        addChild(label);

        // As in addSprite, the label's width is multiplied by its scale.
        return label.getContentSize().width * scale;
    }

    public LabelAndIconNode(String text, String imgName, boolean big, boolean isLabelLeft, float scale)
    {
        float currentX = 0;
        // When isLabelLeft is true, the sprite is placed first at x = 0 and the label follows it.
        // Example: a 30-wide sprite at scale 0.5 takes 15 and a 40-wide big label takes 80, giving
        // a content width of 95.
        if (isLabelLeft)
        {
            currentX += addSprite(imgName, currentX, scale);
            currentX += addLabel(text, currentX, big);
        }
        else
        {
            currentX += addLabel(text, currentX, big);
            currentX += addSprite(imgName, currentX, scale);
        }

        setContentSize(CGSize.make(currentX, 20));
    }

    public LabelAndIconNode(String text, String imgName, boolean big, boolean isLabelLeft)
    {
        float currentX = 0;
        if (isLabelLeft)
        {
            currentX += addSprite(imgName, currentX);
            currentX += addLabel(text, currentX, big);
        }
        else
        {
            currentX += addLabel(text, currentX, big);
            currentX += addSprite(imgName, currentX);
        }

        setContentSize(CGSize.make(currentX, 20));
    }


    /**
     * Only children implementing CCRGBAProtocol receive the color; the value is kept for getColor.
     */
    public void setColor(ccColor3B color)
    {
        for (CCNode child : getChildren())
        {
            if (child instanceof CCRGBAProtocol)
            {
                ((CCRGBAProtocol) child).setColor(color);
            }
        }
        _color = color;
    }
	
	public void setOpacity(int opacity)
	{
		for (CCNode child : getChildren())
		{
			if (child instanceof CCRGBAProtocol)
			{
				((CCRGBAProtocol) child).setOpacity(opacity);
			}
		}
		_opacity = opacity;
	}
	
	/**
	 * Requires the node to have a parent; removal uses cleanup, which stops the node's actions.
	 */
	public void removeSelf()
	{
		parent_.removeChild(this, true);
	}


	public ccColor3B getColor()
	{
		return _color;
	}

	public int getOpacity()
	{
		return _opacity;
	}
	
	public boolean doesOpacityModifyRGB()
	{	
		return false;
	}
	
	/**
	 * The argument is ignored; doesOpacityModifyRGB always reports false.
	 */
	public void setOpacityModifyRGB(boolean newValue)
	{
	}

    /**
     * Only returns a fixed gap width of 10; nothing is added to the node.
     */
    public float addGap()
    {
        return 10.0f;
    }



}
