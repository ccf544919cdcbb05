/*
 * Supplies the ordered actions that together make up one group, such as one shop tab.
 */
package com.garsanex.android.island.action;

import java.util.ArrayList;

public interface ActionGroup {
    public ArrayList<Action> getActions();
}
