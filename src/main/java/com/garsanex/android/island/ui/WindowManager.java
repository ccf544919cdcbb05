/*
 * Registry that maps names to WindowShowable callbacks; showWindow invokes the one registered
 * under a name and ignores unknown names.
 */
package com.garsanex.android.island.ui;

import com.garsanex.android.island.services.WindowsService;

import java.util.HashMap;

public class WindowManager implements WindowsService {

    private HashMap<String, WindowShowable> showables = new HashMap<String, WindowShowable>();

    public void registerWindowShowable(String name, WindowShowable showable) {
        // A repeated name replaces the earlier showable.
        showables.put(name, showable);
    }

    @Override
    public void showWindow(String name) {
        if (showables.containsKey(name)) {
            showables.get(name).show();
        }
    }
}
