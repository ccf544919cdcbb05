/*
 * Declares the single hook that turns a map and a template name into a Building.
 */
package com.garsanex.android.island.building2;

public interface NpcFactory {

	public Building createNpc(final IslandMap grid, final String template);

}
