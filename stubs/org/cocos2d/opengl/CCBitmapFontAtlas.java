// Stand-in for the cocos2d-android engine (no registry serves it): plain Java, draws nothing with GL.
package org.cocos2d.opengl;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCSpriteSheet;

/**
 * A label in a bitmap font (.fnt in the assets): the text is kept as data and sized from the font's
 * advances and line height (zero when the font file is missing).
 */
public class CCBitmapFontAtlas extends CCSpriteSheet {
    private static final HashMap<String, int[]> fonts = new HashMap<String, int[]>();
    private static final Pattern PAIR = Pattern.compile("(\\w+)=(-?\\d+)");

    private final int[] advances;
    private String string_;

    public static CCBitmapFontAtlas bitmapFontAtlas(String string, String fntFile) {
        return new CCBitmapFontAtlas(string, fntFile);
    }

    protected CCBitmapFontAtlas(String string, String fntFile) {
        super(null);
        anchorPoint_.set(0.5f, 0.5f);
        advances = font(fntFile);
        setString(string);
    }

    /** Index 256 is the line height; 0..255 the advance of each character. */
    private static int[] font(String fntFile) {
        int[] f = fonts.get(fntFile);
        if (f != null)
            return f;
        f = new int[257];
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(
                    CCDirector.sharedDirector().getActivity().getAssets().open(fntFile), "UTF-8"));
            try {
                for (String line; (line = r.readLine()) != null;) {
                    HashMap<String, Integer> v = new HashMap<String, Integer>();
                    for (Matcher m = PAIR.matcher(line); m.find();)
                        v.put(m.group(1), Integer.valueOf(m.group(2)));
                    if (line.startsWith("common ") && v.containsKey("lineHeight"))
                        f[256] = v.get("lineHeight");
                    else if (line.startsWith("char ") && v.containsKey("id") && v.containsKey("xadvance")
                            && v.get("id") >= 0 && v.get("id") < 256)
                        f[v.get("id")] = v.get("xadvance");
                }
            } finally {
                r.close();
            }
        } catch (Exception e) {
            // no font file: the label has no size
        }
        fonts.put(fntFile, f);
        return f;
    }

    public void setString(String string) {
        string_ = string;
        int width = 0;
        // A newline only adds its own advance and the height stays one line, unlike the engine's
        // label, which stacks the lines.
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            if (c < 256)
                width += advances[c];
        }
        setContentSize(width, advances[256]);
    }

}
