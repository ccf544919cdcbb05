// Stand-in for the cocos2d-android engine (no registry serves it): plain Java, draws nothing with GL.
package org.cocos2d.utils;

import java.nio.FloatBuffer;

public class BufferUtils {
    /** Copies count floats from src[offset..] into dst at its position; the position is left as it was. */
    public static void copyFloats(float[] src, int offset, FloatBuffer dst, int count) {
        int pos = dst.position();
        dst.put(src, offset, count);
        dst.position(pos);
    }
}
