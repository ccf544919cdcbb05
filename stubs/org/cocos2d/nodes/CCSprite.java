// Stand-in for the cocos2d-android engine (no registry serves it): plain Java, draws nothing with GL.
package org.cocos2d.nodes;

import android.graphics.Bitmap;

import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.protocols.CCRGBAProtocol;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;

/** A node showing a texture rectangle (or a sprite frame), with colour, opacity and flips as data. */
public class CCSprite extends CCNode implements CCRGBAProtocol {
    protected CCTexture2D texture_;
    protected CGRect rect_ = CGRect.make(0, 0, 0, 0);
    protected CCSpriteFrame displayFrame_;
    protected CCSpriteSheet spriteSheet_;
    protected int opacity_ = 255;
    protected ccColor3B color_ = ccColor3B.ccc3(255, 255, 255);
    protected boolean opacityModifyRGB_ = true;
    protected boolean flipX_, flipY_;

    public static CCSprite sprite(String filepath) {
        return new CCSprite(filepath);
    }

    /** With isFrame the name is looked up in the sprite frame cache, else it is an image file. */
    public static CCSprite sprite(String name, boolean isFrame) {
        return new CCSprite(name, isFrame);
    }

    public static CCSprite sprite(CCSpriteFrame frame) {
        CCSprite s = new CCSprite();
        s.setDisplayFrame(frame);
        return s;
    }

    public static CCSprite sprite(Bitmap image, String key) {
        return new CCSprite(image, key);
    }

    public CCSprite() {
        anchorPoint_.set(0.5f, 0.5f);
    }

    public CCSprite(String filepath) {
        this();
        setTexture(CCTextureCache.sharedTextureCache().addImage(filepath));
    }

    public CCSprite(String name, boolean isFrame) {
        this();
        if (isFrame) {
            CCSpriteFrame frame = CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(name);
            if (frame != null)
                setDisplayFrame(frame);
        } else {
            setTexture(CCTextureCache.sharedTextureCache().addImage(name));
        }
    }

    public CCSprite(Bitmap image, String key) {
        this();
        setTexture(CCTextureCache.sharedTextureCache().addImage(image, key));
    }

    public CCTexture2D getTexture() {
        return texture_;
    }

    /** Shows the whole texture. */
    public void setTexture(CCTexture2D texture) {
        texture_ = texture;
        if (texture != null)
            setTextureRect(CGRect.make(0, 0, texture.getWidth(), texture.getHeight()));
    }

    public CGRect getTextureRect() {
        return rect_;
    }

    public void setTextureRect(CGRect rect) {
        rect_ = CGRect.make(rect.origin.x, rect.origin.y, rect.size.width, rect.size.height);
        setContentSize(rect.size.width, rect.size.height);
    }

    public void setDisplayFrame(CCSpriteFrame frame) {
        displayFrame_ = frame;
        texture_ = frame.getTexture();
        CGRect r = frame.getRect();
        rect_ = CGRect.make(r.origin.x, r.origin.y, r.size.width, r.size.height);
        CGSize orig = frame.getOriginalSize();
        if (orig != null && orig.width > 0 && orig.height > 0)
            setContentSize(orig.width, orig.height);
        else
            setContentSize(r.size.width, r.size.height);
    }

    public CCSpriteFrame displayedFrame() {
        if (displayFrame_ == null)
            displayFrame_ = new CCSpriteFrame(texture_, rect_, CGPoint.zero(), getContentSize(), false);
        return displayFrame_;
    }

    public void useSpriteSheetRender(CCSpriteSheet sheet) {
        spriteSheet_ = sheet;
        if (texture_ == null)
            texture_ = sheet.getTexture();
    }

    public void setFlipX(boolean b) {
        // Only the flag is kept here; the engine also flips the sprite's drawn image.
        flipX_ = b;
    }

    @Override
    public int getOpacity() {
        return opacity_;
    }

    @Override
    public void setOpacity(int opacity) {
        // Opacity is only stored here; the engine also updates the vertex colours and, with
        // opacity-modify-RGB on, scales the colour by the opacity.
        opacity_ = opacity;
    }

    @Override
    public ccColor3B getColor() {
        return ccColor3B.ccc3(color_.r, color_.g, color_.b);
    }

    @Override
    public void setColor(ccColor3B color) {
        color_ = ccColor3B.ccc3(color.r, color.g, color.b);
    }

    @Override
    public void setOpacityModifyRGB(boolean b) {
        opacityModifyRGB_ = b;
    }

    @Override
    public boolean doesOpacityModifyRGB() {
        return opacityModifyRGB_;
    }
}
