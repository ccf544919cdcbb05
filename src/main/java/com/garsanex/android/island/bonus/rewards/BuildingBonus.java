/*
 * Reward tied to a building or resource id. An id starting with "build_" opens the building info
 * window. Any other id first shows the resource description in a confirmation dialog, and
 * confirming applies that id's bonuses from the player's resource manager. The id also serves as
 * this item's key, and the item reports itself as persistent.
 */
package com.garsanex.android.island.bonus.rewards;

import android.content.res.Resources;

import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.dialogs.BuildingInfoWindow;
import com.garsanex.android.island.bonus.BonusItem;
import com.garsanex.android.island.services.ServiceLocator;

import org.cocos2d.h.c;

public class BuildingBonus extends BonusItem {

    private String buildingId;
    private String caption;

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setBuildingId(String buildingId) {
        this.buildingId = buildingId;
    }

    @Override
    public void apply() {
        // A null id makes apply do nothing. substring(6) removes the six-character "build_"
        // prefix, so an id of "build_mill" shows "mill", and the full id is passed as well.
        if (buildingId != null)
            if (buildingId.startsWith("build_"))
                BuildingInfoWindow.show(buildingId.substring(6), buildingId);
            else {

                final ResourceManager state = ServiceLocator.getUserProfile().getResourceManager();
                Resources resources = c.h().b().getResources();

                // Only the OK button has a callback, and it runs buyBuilding. Cancel passes null,
                // so it only closes the dialog.
                MessageDialog.show(
                        resources.getString(R.string.warningTitleText),
                        state.getResourceDescription(buildingId),
                        resources.getString(R.string.buttonUseText),
                        new MessageDialog.Callback() {
                            @Override
                            public void onOk() {
                                buyBuilding();
                            }
                        },
                        resources.getString(R.string.buttonCancelText),
                        null);
            }
    }

    @Override
    public boolean isPersistent() {
        return true;
    }

    @Override
    public String getKey() {
        // Returns the building id instead of the inherited key field, so setKey does not change
        // the key this item reports.
        return buildingId;
    }

    private void buyBuilding() {
        ResourceManager state = ServiceLocator.getUserProfile().getResourceManager();
        // Bonuses are applied only when the resource manager reports some for this id; otherwise
        // confirming changes nothing.
        if (state.hasBonuses(buildingId))
            state.applyBonuses(buildingId);
    }
}
