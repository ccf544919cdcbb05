// Stand-in for the cocos2d-android engine (no registry serves it): plain Java, draws nothing with GL.
package org.cocos2d.types;

public class CCBezierConfig {
    public CGPoint endPosition;
    public CGPoint controlPoint_1;
    public CGPoint controlPoint_2;
}
