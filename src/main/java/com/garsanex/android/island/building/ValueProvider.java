/*
 * Supplies a single int count to code that needs one.
 */
package com.garsanex.android.island.building;

public interface ValueProvider {
    int getCount();
}
