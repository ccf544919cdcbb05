/*
 * Moves one building named in the bonus data. The map's "building" identifier is looked up, and an
 * eligible building is handed to the relocate action while two bus listeners wait for the
 * placement outcome. Confirming runs the bonus callback, cancelling does not, and either event
 * unregisters both listeners. A missing identifier ends silently and an ineligible or unknown
 * building shows an error dialog; in both cases the callback is never run. All of this happens
 * inside the callback object passed to the cocos2d call, not directly in loadWithCallback.
 */
package com.garsanex.android.island.bonus2;

import android.content.res.Resources;

import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

public class RelocateBonus implements Bonus {

    /**
     * Both listeners are kept as fields so that whichever event arrives first can remove the pair;
     * they are null whenever no relocation is waiting.
     */
    private EventListener placeOkListener;
    private EventListener placeCancelListener;

    @Override
    public String getKind() {
        return "relocateBonus";
    }

    @Override
    public void loadWithCallback(final HashMap<String, Object> map, final BonusCallback callback) {
        org.cocos2d.opengl.g.a().a(new org.cocos2d.opengl.g.a_2() {
            @Override
            public void a(GL10 gl10) {
                String identifier = (String) map.get("building");
                if (identifier == null)
                    return;

                Building b = (Building) ServiceLocator.getMapController().getBuildingTypes().getBuilding(identifier);
                // only a finished building that may be sold can be moved
                if (b != null && b.isSellable() && b.getState() == 3) {
                    ServiceLocator.getMapController().getBuildingActions().relocate(b);
                    final BonusCallback cb = callback;

                    placeOkListener = new EventListener("ActionPlaceOk") {
                        @Override
                        public void onEvent(Object sender, Object param) {
                            if (cb != null)
                                cb.execute();
                            removeListeners();
                        }
                    };
                    EventBus.getInstance().addListener(placeOkListener);

                    placeCancelListener = new EventListener("ActionPlaceCancel") {
                        @Override
                        public void onEvent(Object sender, Object param) {
                            removeListeners();
                        }
                    };
                    EventBus.getInstance().addListener(placeCancelListener);
                } else {
                    Resources res = org.cocos2d.h.c.h().b().getResources();
                    // The format string receives the localized name of the identifier, so the
                    // dialog names the building that was refused.
                    String message = String.format(res.getString(R.string.buildingCantBeMovedText), IslandGameController.getLocalizedString(identifier));
                    MessageDialog.show(res.getString(R.string.error), message, res.getString(R.string.buttonCloseText), null);
                }
            }
        });
    }

    /**
     * Called from both the confirm and the cancel listener, so the first event ends the wait and
     * the other listener can no longer fire for this relocation.
     */
    private void removeListeners() {
        EventBus.getInstance().removeListener(placeOkListener);
        EventBus.getInstance().removeListener(placeCancelListener);

        placeOkListener = null;
        placeCancelListener = null;
    }

    @Override
    public int findIndex(Object name) {
        return 0;
    }

    @Override
    public void load(HashMap<String, Object> data) {

    }

    @Override
    public void add(Object item) {

    }

    @Override
    public HashMap<String, Object> toMap() {
        return null;
    }
}
