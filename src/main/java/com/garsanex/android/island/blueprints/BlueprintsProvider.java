/*
 * Holds a blueprint map that starts empty; getBlueprint returns that same instance, so changes
 * made by callers stay in the provider.
 */
package com.garsanex.android.island.blueprints;

import java.util.HashMap;

public class BlueprintsProvider {

    HashMap<String, Object> _parts;
    HashMap<String, Object> _blueprints = new HashMap<String, Object>();

    public HashMap<String, Object> getBlueprint() {
        return _blueprints;
    }
}
