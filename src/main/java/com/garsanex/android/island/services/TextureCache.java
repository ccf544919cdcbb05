/*
 * Declares by-name lookups and puts for TextureNodeCache textures and org.cocos2d.h.f values, plus
 * cached, ready and enabled flags.
 */
package com.garsanex.android.island.services;

import com.garsanex.android.island.render.TextureNodeCache;

public interface TextureCache {
    TextureNodeCache getTexture(String name);

    org.cocos2d.h.f getTextureRect(String name);

    void putTextureRect(String name, org.cocos2d.h.f rect);

    boolean isCached();

    void putSprite(String filename, TextureNodeCache texture);

    boolean isReady();

    void setEnabled(boolean enabled);
}
