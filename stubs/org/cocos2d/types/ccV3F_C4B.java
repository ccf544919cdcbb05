// Stand-in for the cocos2d-android engine (no registry serves it): plain Java, draws nothing with GL.
package org.cocos2d.types;

/** A vertex: position and colour. */
public class ccV3F_C4B {
    public static class ccVertex3F {
        public float x, y, z;
    }

    public ccVertex3F vertices = new ccVertex3F();
    public ccColor4B colors = new ccColor4B(0, 0, 0, 0);
}
