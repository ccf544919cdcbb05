/*
 * A fixed ruin of the administration building that cannot be moved, sold, rotated, stored or
 * removed, and that does no work. Every state change clears its progress. Clicking it only shows
 * an alert spoken by an islander.
 */
package com.garsanex.android.island.building;

import com.garsanex.android.island.Localization;
import com.garsanex.android.island.R;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.map.GameMap;
import com.garsanex.android.island.windows.AlertWindow;

import org.cocos2d.nodes.CCDirector;

public class BrokenAdminBuilding extends Building {
    public BrokenAdminBuilding(GameMap map, String type) {
        super(map, type);
        setSpriteRange(86, 94);
        map.registerBuilding(this);
    }

    @Override
    public boolean isMovable() {
        return false;
    }

    @Override
    public boolean isSellable() {
        return false;
    }

    @Override
    public boolean isRotatable() {
        return false;
    }

    @Override
    public boolean isStorable() {
        return false;
    }

    @Override
    public boolean isRemovable() {
        return false;
    }

    @Override
    public String getBrokenName() {
        return "admin2_broken";
    }

    @Override
    public boolean hasDefaultAction() {
        return false;
    }

    @Override
    public boolean hasWork() {
        return false;
    }

    @Override
    public void setState(int state) {
        super.setState(state);
        // Progress is forced back to zero after every state change, since the ruin has no work to
        // advance.
        setProgress(0);
    }

    @Override
    public void startWork() {}

    @Override
    public void stopWork() {}

    @Override
    public void onClick() {
        // The title comes from Android string resources, while the message and speaker name come
        // from the game's localization table.
        String title = CCDirector.sharedDirector().getActivity().getString(R.string.ruins);
        String message = Localization.get("admin2_alert_mes");
        AlertWindow alert = new AlertWindow(title, message, null, "islanderAvatar.png");
        alert.setSpeakerName(Localization.get("islanderName"));
        alert.show();
    }
}
