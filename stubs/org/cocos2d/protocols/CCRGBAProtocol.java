// Stand-in for the cocos2d-android engine (no registry serves it): plain Java, draws nothing with GL.
package org.cocos2d.protocols;

import org.cocos2d.types.ccColor3B;

/** A node with a colour and an opacity (0..255). */
public interface CCRGBAProtocol {
    void setColor(ccColor3B color);

    ccColor3B getColor();

    int getOpacity();

    void setOpacity(int opacity);

    void setOpacityModifyRGB(boolean b);

    boolean doesOpacityModifyRGB();
}
