// Stand-in for the cocos2d-android engine (no registry serves it): plain Java, draws nothing with GL.
package org.cocos2d.menus;

import org.cocos2d.nodes.CCSprite;
import org.cocos2d.protocols.CCRGBAProtocol;
import org.cocos2d.types.ccColor3B;

/** A menu item shown by a normal, a selected and a disabled image (sized by the normal one). */
public class CCMenuItemSprite extends CCMenuItem implements CCRGBAProtocol {
    protected CCSprite normalImage_, selectedImage_, disabledImage_;

    public static CCMenuItemSprite item(CCSprite normal, CCSprite selected, Object target, String selector) {
        return new CCMenuItemSprite(normal, selected, null, target, selector);
    }

    public static CCMenuItemSprite item(CCSprite normal, CCSprite selected, CCSprite disabled, Object target, String selector) {
        return new CCMenuItemSprite(normal, selected, disabled, target, selector);
    }

    protected CCMenuItemSprite(CCSprite normal, CCSprite selected, CCSprite disabled, Object target, String selector) {
        super(target, selector);
        setNormalImage(normal);
        setSelectedImage(selected);
        setDisabledImage(disabled);
    }

    public void setNormalImage(CCSprite image) {
        normalImage_ = image;
        if (image != null) {
            image.setAnchorPoint(0, 0);
            image.setPosition(0, 0);
            setContentSize(image.getContentSize());
        }
    }

    public void setSelectedImage(CCSprite image) {
        selectedImage_ = image;
        if (image != null) {
            image.setAnchorPoint(0, 0);
            image.setPosition(0, 0);
        }
    }

    public void setDisabledImage(CCSprite image) {
        disabledImage_ = image;
        if (image != null) {
            image.setAnchorPoint(0, 0);
            image.setPosition(0, 0);
        }
    }

    private CCSprite[] images() {
        return new CCSprite[] { normalImage_, selectedImage_, disabledImage_ };
    }

    @Override
    public void setOpacity(int opacity) {
        for (CCSprite s : images())
            if (s != null)
                s.setOpacity(opacity);
    }

    @Override
    public int getOpacity() {
        return normalImage_ == null ? 255 : normalImage_.getOpacity();
    }

    @Override
    public void setColor(ccColor3B color) {
        for (CCSprite s : images())
            if (s != null)
                s.setColor(color);
    }

    @Override
    public ccColor3B getColor() {
        return normalImage_ == null ? ccColor3B.ccc3(255, 255, 255) : normalImage_.getColor();
    }

    @Override
    public void setOpacityModifyRGB(boolean b) {
        for (CCSprite s : images())
            if (s != null)
                s.setOpacityModifyRGB(b);
    }

    @Override
    public boolean doesOpacityModifyRGB() {
        return normalImage_ == null || normalImage_.doesOpacityModifyRGB();
    }
}
