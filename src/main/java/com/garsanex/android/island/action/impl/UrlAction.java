/*
 * Opens url through BuildingHelper.tryOpen and falls back to the building info window when that
 * returns false.
 */
package com.garsanex.android.island.action.impl;

import com.garsanex.android.island.action.BaseAction;
import com.garsanex.android.island.dialogs.BuildingInfoWindow;
import com.garsanex.android.island.events.BuildingHelper;

public class UrlAction extends BaseAction {
    /**
     * Package-private, so subclasses in this package read it directly; it stays null until setUrl
     * is called.
     */
    String url;

    @Override
    public void execute() {
        boolean ok = BuildingHelper.tryOpen(url);
        if (!ok) {
            BuildingInfoWindow.showInfo(url);
        }
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
