/*
 * Holds graphics settings for particles, animation, high detail and orientation config. It also
 * keeps two name-keyed registries, one of SheetProvider objects and one of cocos2d CCNode objects,
 * each filled by a register method and read by a get method with the same name.
 */
package com.garsanex.android.island.services;

import com.garsanex.android.island.graphics.SheetProvider;
import com.garsanex.android.island.util.OrientationConfig;

import org.cocos2d.nodes.CCNode;

public interface GraphicsService {

    boolean isParticlesEnabled();

    void setAnimEnable(boolean enable);
    boolean isAnimEnable();

    boolean isHiDetailed();

    void setHiDetailed(boolean hi);

    OrientationConfig getOrientationConfig();

    void setOrientationConfig(OrientationConfig config);

    void registerSheetProvider(String name, SheetProvider provider);

    SheetProvider getSheetProvider(String name);

    void registerNode(String name, CCNode node);
    CCNode getNode(String name);
}
