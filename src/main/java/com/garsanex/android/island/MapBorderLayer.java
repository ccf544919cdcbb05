/*
 * Draws the island map's decorative border into one sprite batch that the layer owns, and redraws
 * it on demand. refresh clears the batch, then rebuilds wall sprites from the grid state's wall
 * list and side borders from its bounds. The game controller's tick value (0 or 1) picks the
 * sprite images and which parts are drawn. Redraws happen when a NotifyRegionUnlocked event
 * arrives or when refreshInstance is called, which works on the most recently constructed layer.
 */
package com.garsanex.android.island;

import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.island.building.Bridge;
import com.garsanex.android.island.building.PharosBuilding;
import com.garsanex.android.island.building2.GridBounds;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.cocos2d.f.b;
import org.cocos2d.h.g;
import org.cocos2d.h.j;
import org.cocos2d.m.d;

public class MapBorderLayer extends b {
	/**
	 * Set by each constructor call; refreshInstance dereferences it without a check, so a layer
	 * must have been constructed first.
	 */
	static MapBorderLayer instance;
	private j batch;
	private EventListener regionListener;

	public static void refreshInstance () {
		MapBorderLayer.instance.refresh();
	}

	public MapBorderLayer () {
		MapBorderLayer.instance = this;
		// Every border sprite is added to this batch rather than to the layer itself, so the
		// single removeAllChildren call in each refresh branch clears the whole border.
		this.batch = j.a("atlases/preloaded/status_atlas.png", 50);
		this.addChild(this.batch);
		this.regionListener = new EventListener("NotifyRegionUnlocked") {
			@Override
			public void onEvent (final Object sender, final Object data) {
				MapBorderLayer.this.onRegionUnlocked();
			}
		};
		// The listener is added here and again in onEnter, while onExit removes it, so a layer
		// that leaves and re-enters the scene keeps receiving unlock events.
		EventBus.getInstance().addListener(this.regionListener);
	}

	@Override
	public void onExit () {
		EventBus.getInstance().removeListener(this.regionListener);
		super.onExit();
	}

	@Override
	public void onEnter () {
		this.registerListener();
		super.onEnter();
	}

	protected void registerListener () {
		if(this.regionListener != null) {
			EventBus.getInstance().addListener(this.regionListener);
		}
	}

	/**
	 * Maps sprite ids 0 to 6 to image names. Ids 0, 2 and 3 are used with tick 0 and ids 6, 4 and
	 * 5 with tick 1, while id 1 serves both; any other id yields null.
	 */
	private String getSpriteName (final int spriteId) {
		String name = null;
		switch(spriteId) {
		case 0: {
			name = "buoy.png";
			break;
		}
		case 1: {
			name = "buoy_marker.png";
			break;
		}
		case 2: {
			name = "fence_vertical.png";
			break;
		}
		case 3: {
			name = "fence_horizontal.png";
			break;
		}
		case 4: {
			name = "border_ver_map2.png";
			break;
		}
		case 5: {
			name = "border_hor_map2.png";
			break;
		}
		case 6: {
			name = "bouy_map2.png";
			break;
		}
		}
		return name;
	}

	private void addSprite (final int icon, final d point) {
		final g spr = g.a(this.getSpriteName(icon), true);
		spr.setPosition(point);
		// Depth follows the point's b coordinate: b of 400 gives a vertex z of -100, so points
		// with a larger b sit further back.
		spr.setVertexZ(-point.b * 0.25f);
		this.batch.addChild(spr);
	}

	/**
	 * The points array holds three ints per point, so point index 2 reads its x and y from entries
	 * 6 and 7. The sprite goes 10 units past that corner on both axes; a tick other than 0 or 1
	 * adds nothing.
	 */
	private void addCornerSprite (final int point, final int[] edges) {
		int x = edges[point * 3];
		int y = edges[point * 3 + 1];
		final int state = ServiceLocator.getGameController().getTick();
		switch(state) {
		case 0: {
			x += 10;
			y += 10;
			this.addSprite(0, d.c(x, y));
			break;
		}
		case 1: {
			x += 10;
			y += 10;
			this.addSprite(6, d.c(x, y));
			break;
		}
		}
	}

	/**
	 * Places buoy markers 20 units apart along a vertical line at the point's x, each x jittered
	 * by up to 2 units either way. With tick 0, second entry 200 and third 100, markers land at
	 * 100 through 180; with any other tick, second 100 and third 200, they land at 120 through
	 * 200.
	 */
	private void addEdgeSprites (final int point, final int[] edges) {
		final int x = edges[point * 3];
		int start = edges[point * 3 + 1];
		int end = edges[point * 3 + 2];
		final int state = ServiceLocator.getGameController().getTick();
		if(state == 0) {
			while(end < start - 10) {
				final float randomX = (float)(x + Math.random() * 4.0 - 2.0);
				this.addSprite(1, d.c(randomX, end));
				end += 20;
			}
		} else {
			while(start < end - 10) {
				final float randomX = (float)(x + Math.random() * 4.0 - 2.0);
				this.addSprite(1, d.c(randomX, start + 20));
				start += 20;
			}
		}
	}

	/**
	 * A negative level means there is no current level, and nothing is drawn. Each wall entry maps
	 * a side name to a map with x, y and lenght; only the bottom, left and right sides draw
	 * sprites.
	 */
	private void addWallSprites () {
		final int level = ServiceLocator.getGridState().getCurrentLevel();
		if(level < 0) {
			return;
		}
		final ArrayList<Object> walls = ServiceLocator.getGridState().getWalls(level);
		for(int i = 0; i < walls.size(); ++i) {
			final HashMap<String, Object> props = (HashMap<String, Object>)walls.get(i);
			final Set<String> keySet = props.keySet();
			for (final String key : keySet) {
				final HashMap<String, Object> propertyValues = (HashMap<String, Object>)props.get(key);
				final int x = ((Number)propertyValues.get("x")).intValue();
				final int y = ((Number)propertyValues.get("y")).intValue();
				final int lenght = ((Number)propertyValues.get("lenght")).intValue();
				if(key.equals("bottom")) {
					// One fence piece per 60 units, centred 30 in: x 0 with lenght 150 puts pieces
					// at 30, 90 and 150.
					for(int point = x; point < x + lenght; point += 60) {
						final int state = ServiceLocator.getGameController().getTick();
						switch(state) {
						case 0: {
							this.addSprite(3, d.c(point + 30, y));
							break;
						}
						case 1: {

							this.addSprite(5, d.c(point + 30, y));
							break;
						}
						}
					}
				}
				if(key.equals("right") || key.equals("left")) {
					// Vertical pieces are 30 apart and centred 15 in, so y 0 with lenght 60 puts
					// pieces at 15 and 45.
					for(int point = y; point < y + lenght; point += 30) {

						final int state = ServiceLocator.getGameController().getTick();
						switch(state) {
						case 0: {
							this.addSprite(2, d.c(x, point + 15));
							break;
						}
						case 1: {
							this.addSprite(4, d.c(x, point + 15));
							break;
						}
						}
					}
				}
			}
		}
	}

	/**
	 * Span bounds are inclusive. With tick 0, both spans of corner points get corner sprites and
	 * buoy lines at their ends; with any other tick, only the first span is drawn.
	 */
	private void addSideBorders () {
		final GridBounds info = ServiceLocator.getGridState().getBounds();
		final int state = ServiceLocator.getGameController().getTick();
		if(state == 0) {
			for(int i = info.firstStart; i <= info.firstEnd; ++i) {
				this.addCornerSprite(i, info.points);
			}
			this.addEdgeSprites(info.firstStart, info.points);
			this.addEdgeSprites(info.firstEnd, info.points);
			for(int i = info.secondStart; i <= info.secondEnd; ++i) {
				this.addCornerSprite(i, info.points);
			}
			this.addEdgeSprites(info.secondEnd, info.points);
			this.addEdgeSprites(info.secondStart, info.points);
		} else {
			for(int i = info.firstStart; i <= info.firstEnd; ++i) {
				this.addCornerSprite(i, info.points);
			}
			this.addEdgeSprites(info.firstStart, info.points);
			this.addEdgeSprites(info.firstEnd, info.points);
		}
	}

	/**
	 * Each branch clears the batch before drawing, so repeated refreshes never stack sprites. With
	 * tick 1, the walls appear only once a first gate is met, and the side borders only once a
	 * second gate also holds; for any other tick everything is drawn.
	 */
	public void refresh () {
		if(ServiceLocator.getGameController().isDirty()) {
			// While the game controller reports dirty, the gates are the bridge having been
			// activated and the pharos being active, both looked up by name; a missing building
			// counts as not met.
			final Bridge bridge = (Bridge)ServiceLocator.getMapController().getBuildingRegistry().findByName("bridge");
			final PharosBuilding pharos = (PharosBuilding)ServiceLocator.getMapController().getBuildingRegistry().findByName("pharos");
			final int state = ServiceLocator.getGameController().getTick();
			if(state == 1) {
				this.batch.removeAllChildren(true);
				if(bridge != null && bridge.wasActivated()) {
					this.addWallSprites();
					if(pharos != null && pharos.isActive()) {
						this.addSideBorders();
					}
				}
			} else {
				this.batch.removeAllChildren(true);
				this.addWallSprites();
				this.addSideBorders();
			}
		} else {
			// Otherwise the gates come from the game controller: hasItem(1) for the walls and
			// isUnlocked(1) for the side borders.
			final int state = ServiceLocator.getGameController().getTick();
			if(state == 1) {
				this.batch.removeAllChildren(true);
				if(ServiceLocator.getGameController().hasItem(1)) {
					this.addWallSprites();
					if(ServiceLocator.getGameController().isUnlocked(1)) {
						this.addSideBorders();
					}
				}
			} else {
				this.batch.removeAllChildren(true);
				this.addWallSprites();
				this.addSideBorders();
			}
		}
	}

	private void onRegionUnlocked () {
		this.refresh();
	}
}
