/*
 * Turns a map description into a LogicMap and reports a chapter's starting building count.
 */
package com.garsanex.android.island.config;

import com.garsanex.android.island.Map;
import com.garsanex.android.island.map.LogicMap;

public interface MapFactory
{
    LogicMap createMap(Map mapDescription, boolean sawAnimation);
    int getInitialBuildingsCount(int chapter);
}
