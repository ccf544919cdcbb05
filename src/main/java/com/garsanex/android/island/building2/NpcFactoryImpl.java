/*
 * Answers every createNpc call with a new TotemAreas built from the given map and template.
 */
package com.garsanex.android.island.building2;

import com.garsanex.android.island.building.TotemAreas;

public class NpcFactoryImpl implements NpcFactory {

	@Override
	public Building createNpc(final IslandMap grid, final String template) {
		return new TotemAreas(grid, template);
	}

}
