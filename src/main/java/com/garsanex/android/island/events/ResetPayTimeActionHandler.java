/*
 * Handles resetPayTime in two passes keyed by the key-value store. Each building on the current
 * map whose object id is a stored key gets resetCollectTime, then each entry in slot 1's saved
 * buildings list whose name is a stored key gets statestarttime set to the current game time.
 */
package com.garsanex.android.island.events;

import com.garsanex.android.common.ActionDispatcher;
import com.garsanex.android.common.GameTimer;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

public class ResetPayTimeActionHandler implements ActionDispatcher.ActionHandler
    {
        @Override
        public String getActionName() {
            return "resetPayTime";
        }
        @Override
        public boolean handle(HashMap<String, Object> data) {
            boolean ok = false;

            // Any exception ends the remaining work and returns false, leaving whatever had been
            // reset so far; true is returned only when both passes finish.
            try {
            ArrayList<Building> buildings = ServiceLocator.getMapController().getBuildings().getObjects();
            for ( Building bld : buildings )
            {
                if (ServiceLocator.getKeyValueStore().hasKey(bld.getObjectId()))
                {
                    bld.resetCollectTime();
                }
            }

            // The second pass is skipped when slot 1 has no data or no buildings list.
            ArrayList<HashMap<String, Object>> viewBuildings = getBuildings(1);
            if (viewBuildings != null)
            {
                String name;
                for ( HashMap<String, Object> bld : viewBuildings )
                {
                    name = String.valueOf(bld.get("name"));

                    if (ServiceLocator.getKeyValueStore().hasKey(name))
                    {
                        bld.put("statestarttime", GameTimer.getCurrentTime());
                    }
                }
            }

            ok = true;
            } catch (Exception e) {}

            return ok;

        }

        /**
         * Returns the buildings list from getSlotData(mode), or null when the slot has no data.
         */
        private ArrayList<HashMap<String, Object>> getBuildings(int mode)
        {
            HashMap<String, Object> data = ServiceLocator.getGameController().getSlotData(mode);
            if (data == null)
                return null;

            ArrayList<HashMap<String, Object>> buildings = (ArrayList<HashMap<String, Object>>)data.get("buildings");

            return buildings;
        }
    }
