/*
 * Shows the building info window for url from a Runnable handed to post, without the
 * BuildingHelper.tryOpen attempt that UrlAction makes first.
 */
package com.garsanex.android.island.action.impl;

import com.garsanex.android.island.dialogs.BuildingInfoWindow;

public class DeferredUrlAction extends UrlAction {

    @Override
    public void execute() {
        org.cocos2d.h.c.h().f().post(new Runnable() {
            @Override
            public void run() {
                BuildingInfoWindow.showInfo(url);
            }
        });
    }
}
