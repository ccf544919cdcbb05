/*
 * Contract for buildings that report an accumulated energy amount.
 */
package com.garsanex.android.island.buildings;

public interface AccumulatingEnergyBuilding {
    int getEnergyCount();
}
