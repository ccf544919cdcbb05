// Stand-in for the cocos2d-android engine (no registry serves it): plain Java, draws nothing with GL.
package org.cocos2d.utils;

import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;

/** Reads the "{x,y}", "{w,h}" and "{{x,y},{w,h}}" strings of plist atlases. */
public class GeometryUtil {
    private static float[] numbers(String s) {
        String[] parts = s.replace("{", "").replace("}", "").split(",");
        float[] out = new float[parts.length];
        for (int i = 0; i < parts.length; i++)
            out[i] = Float.parseFloat(parts[i].trim());
        return out;
    }

    public static CGPoint CGPointFromString(String s) {
        float[] n = numbers(s);
        return CGPoint.make(n[0], n[1]);
    }

    public static CGSize CGSizeFromString(String s) {
        float[] n = numbers(s);
        return CGSize.make(n[0], n[1]);
    }

    public static CGRect CGRectFromString(String s) {
        float[] n = numbers(s);
        return CGRect.make(n[0], n[1], n[2], n[3]);
    }
}
