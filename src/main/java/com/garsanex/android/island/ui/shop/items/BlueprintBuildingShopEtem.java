/*
 * Building entry whose activate skips the parent's in-app event check and opens the info window
 * for its name, posted to the OpenGL view's thread.
 */
package com.garsanex.android.island.ui.shop.items;

import com.garsanex.android.island.ui.InfoWindow;

import org.cocos2d.nodes.CCDirector;

public class BlueprintBuildingShopEtem extends BuildingsShopItem {
    @Override
    public void activate() {
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                InfoWindow.show(_name);
            }
        });
    }
}
