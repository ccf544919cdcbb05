// Stand-in for the cocos2d-android engine (no registry serves it): plain Java, draws nothing with GL.
package org.cocos2d.nodes;

import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.protocols.CCRGBAProtocol;
import org.cocos2d.types.ccColor3B;

/** A label drawn from a strip of fixed-size character images; the text is kept as data. */
public class CCLabelAtlas extends CCNode implements CCRGBAProtocol {
    private final CCTexture2D texture;
    private final int itemWidth, itemHeight;
    private final char startChar;
    private String string_;
    private ccColor3B color = ccColor3B.ccc3(255, 255, 255);
    private int opacity = 255;
    private boolean opacityModifyRGB = true;

    public static CCLabelAtlas label(String string, CCTexture2D texture, int itemWidth, int itemHeight, char startChar) {
        return new CCLabelAtlas(string, texture, itemWidth, itemHeight, startChar);
    }

    protected CCLabelAtlas(String string, CCTexture2D texture, int itemWidth, int itemHeight, char startChar) {
        this.texture = texture;
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
        this.startChar = startChar;
        setString(string);
    }

    public void setString(String string) {
        string_ = string;
        // Only the content size follows the text ("123" with 16-wide items is 48 wide);
        // cocos2d-android also builds character quads, from texture and start char.
        setContentSize(string.length() * itemWidth, itemHeight);
    }

    @Override
    public void setColor(ccColor3B c) {
        color = ccColor3B.ccc3(c.r, c.g, c.b);
    }

    @Override
    public ccColor3B getColor() {
        return ccColor3B.ccc3(color.r, color.g, color.b);
    }

    @Override
    public int getOpacity() {
        return opacity;
    }

    @Override
    public void setOpacity(int o) {
        opacity = o;
    }

    @Override
    public void setOpacityModifyRGB(boolean b) {
        opacityModifyRGB = b;
    }

    @Override
    public boolean doesOpacityModifyRGB() {
        return opacityModifyRGB;
    }
}
