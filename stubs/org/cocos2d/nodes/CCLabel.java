// Stand-in for the cocos2d-android engine (no registry serves it): plain Java, draws nothing with GL.
package org.cocos2d.nodes;

import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.types.CGSize;

/**
 * A text label: the text, font, size, style and alignment are kept as data. Its size is the given
 * dimensions, or else an estimate from the text and font size.
 */
public class CCLabel extends CCSprite {
    public enum TextAlignment {
        LEFT, CENTER, RIGHT
    }

    private String string_;
    private final String fontName;
    private final float fontSize;
    private final int fontStyle;
    private final CGSize dimensions;
    private final TextAlignment alignment;

    public static CCLabel makeLabel(String string, String fontName, float fontSize) {
        return new CCLabel(string, null, TextAlignment.CENTER, fontName, fontSize, 0);
    }

    public static CCLabel makeLabel(String string, String fontName, float fontSize, int fontStyle) {
        return new CCLabel(string, null, TextAlignment.CENTER, fontName, fontSize, fontStyle);
    }

    public static CCLabel makeLabel(String string, CGSize dimensions, TextAlignment alignment, String fontName, float fontSize) {
        return new CCLabel(string, dimensions, alignment, fontName, fontSize, 0);
    }

    public static CCLabel makeLabel(String string, CGSize dimensions, TextAlignment alignment, String fontName, float fontSize, int fontStyle) {
        return new CCLabel(string, dimensions, alignment, fontName, fontSize, fontStyle);
    }

    protected CCLabel(String string, CGSize dimensions, TextAlignment alignment, String fontName, float fontSize, int fontStyle) {
        this.dimensions = dimensions == null ? null : CGSize.make(dimensions.width, dimensions.height);
        this.alignment = alignment;
        this.fontName = fontName;
        this.fontSize = fontSize;
        this.fontStyle = fontStyle;
        setString(string);
    }

    public void setString(String string) {
        string_ = string == null ? "" : string;
        if (dimensions != null) {
            texture_ = new CCTexture2D((int) dimensions.width, (int) dimensions.height);
        } else {
            // Estimated, not measured as cocos2d-android does: 0.6 of the font size per character,
            // 1.2 per line, so "Hello" at 20 gives 60 by 24.
            String[] lines = string_.split("\n", -1);
            int longest = 0;
            for (String l : lines)
                longest = Math.max(longest, l.length());
            texture_ = new CCTexture2D((int) Math.ceil(longest * fontSize * 0.6f),
                    (int) Math.ceil(lines.length * fontSize * 1.2f));
        }
        setTexture(texture_);
    }

    public String getString() {
        return string_;
    }

}
