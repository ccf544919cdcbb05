/*
 * Shows the building info window for url at once, skipping BuildingHelper.tryOpen.
 */
package com.garsanex.android.island.action.impl;

import com.garsanex.android.island.dialogs.BuildingInfoWindow;

public class DirectUrlAction extends UrlAction {

    @Override
    public void execute() {
        BuildingInfoWindow.showInfo(url);
    }
}
