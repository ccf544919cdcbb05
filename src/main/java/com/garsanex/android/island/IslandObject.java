/*
 * A placeable object on the island grid: its properties come from the key-value store, and its
 * visuals come from the symbol registry, as a base texture on the main sprite plus child sprites
 * that are static or animated. The children sit in animationSprites with a parallel spriteOffsets
 * list, and positioning, flipping and visibility walk both lists by the same index, so the two
 * must stay the same length. setState queues a rebuild that clears and reloads the children for
 * the new symbol name. Grid cells are held as overlays obtained from the IslandMap and handed back
 * on release, and dim and undim rebuild or release them. The class also covers hit testing, the
 * drop-in animation shown when an object appears, and the cloud outline drawn around a new build.
 */
package com.garsanex.android.island;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.NoOpCallback;
import com.garsanex.android.island.dialogs.MapEffects;
import com.garsanex.android.island.building2.IslandMap;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2d.a.a.b;
import org.cocos2d.a.a.c;
import org.cocos2d.a.d.e;
import org.cocos2d.a.d.n;
import org.cocos2d.h.f;
import org.cocos2d.h.g;
import org.cocos2d.h.h;
import org.cocos2d.h.i;
import org.cocos2d.h.j;
import org.cocos2d.m.d;

public class IslandObject extends MovableNode {

	/**
	 * Shared by every instance and passed as the last argument of HitTester.hitDistance.
	 */
	private static boolean exactBounds = false;

	/**
	 * Symbol name used by reloadLayout; the first layout is loaded from objectId instead.
	 */
	protected String state;

	protected boolean flipped;

	/**
	 * Parallel to spriteOffsets: child i is placed at the main sprite position plus offset i.
	 */
	protected ArrayList<g> animationSprites;
	protected ArrayList<d> spriteOffsets;
    /**
     * Null until updateOccupiedCells builds it; occupyCell needs it non-null.
     */
    protected ArrayList<CellIndicator> occupiedCells;

	protected HashMap<String, Object> properties;
	protected String objectId;

	protected IslandMap grid;

	boolean needsRefresh;
	
	/**
	 * Set by dim and cleared by undim and releaseCells.
	 */
	protected boolean cellsSuspended;
	
	boolean highlighted;

	/**
	 * getOffset reads this without a null check, so it needs a symbol to have been found.
	 */
	private SymbolInfo layoutData;
	private boolean transparent;

	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}

	public boolean isHighlighted() {
		return highlighted;
	}

	/**
	 * properties is read before loadLayout runs; getSize, isNoRotate and canEnchant dereference it
	 * without a null check.
	 */
	public IslandObject(IslandMap grid, String objectId) {
		this.grid = grid;
		this.objectId = objectId;
		this.properties = ServiceLocator.getKeyValueStore().getEntry(objectId);
		
		loadLayout(objectId);
	}

	public void setGrid(IslandMap grid) {
		this.grid = grid;
		this.reloadLayout();
        // Dropping the list makes releaseCells do nothing until updateOccupiedCells builds a new
        // list against the new grid.
        this.occupiedCells = null;
	}

	/**
	 * Moves the sprite into the batch that the named layer keeps for this texture, re-parenting
	 * only when it sits elsewhere; cleanup runs on every call, even when the parent stays the
	 * same.
	 */
	public void attachToLayer(String layerName, g sprite, h tex) {
		j layer = ServiceLocator.getResourceLoader().getLayer(layerName).getBatch(tex.a());
		f parent = sprite.getParent();
		sprite.cleanup();
		if(parent != layer) {
			sprite.removeFromParentAndCleanup(true);
			layer.addChild(sprite);
		}

		sprite.c(tex);
	}

	private void loadLayout(String name) {
		// When the registry has no symbol for the name, no sprites are built and only
		// refreshPosition runs.
		this.layoutData = SymbolRegistry.sharedInstance.getSymbol(name);

		if(layoutData != null) {
			if(layoutData.base != null) {
				h tex = i.a().a(layoutData.base);
				this.attachToLayer("opaque_layer", this.mainSprite, tex);
				this.mainSprite.a_(255);
			}

			ArrayList<HashMap<String, Object>> children = layoutData.children;
			if(children != null) {
				animationSprites = new ArrayList<g>();
				spriteOffsets = new ArrayList<d>();
				for(HashMap<String, Object> entry: children) {
					String animName = null;
					h texture = null;
					org.cocos2d.h.a_2 animation = null;
					Object animValue = entry.get("animation");
					if(animValue != null) {
						animName = (String) animValue;
					}

					// 2 loads and runs the animation and 4 skips the child; any other value still
					// creates the sprite with the first frame as its texture but runs no action.
					int loadPriority = 2;
					
					if(!ServiceLocator.getResourceLoader().loadsAllAnimations()) {
						loadPriority = AnimationCache.getInstance().getLoadPriority(animName);
					}
					
					if(loadPriority != 4 /* don't load */) {
						if(animName != null) {
							animation = AnimationCache.getInstance().getAnimation(animName);
							texture = (h) animation.b().get(0);
						} else {
							String spriteName = ((String) entry.get("sprite"));
							texture = i.a().c(spriteName);
						}
	
						final g sprite = new g();
	
						this.attachToLayer("opaque_layer", sprite, texture);
	
						// A hidden main sprite keeps new children hidden too, matching
						// setVisible2.
						if (!mainSprite.getVisible()) {
							sprite.setVisible(false);
						}
						
						if(loadPriority == 2 /* load */ && animation != null) {
							float framerange0 = 0;
							Object minFrameValue = entry.get("delaymin");
							if (minFrameValue != null) {
								framerange0 = CommonUtils.toInt(minFrameValue);
							}
			
							float framerange1 = 0;
							Object maxFrameValue = entry.get("delaymax");
							if (maxFrameValue != null) {
								framerange1 = CommonUtils.toInt(maxFrameValue);
							}
			
							// Examples: delaymin 2 and delaymax 5 give a random value from
							// CommonUtils.randomFloat between them; delaymin 3 and delaymax 0 give
							// 3; both absent give 0, and the action runs without the extra step.
							float rangemin = (framerange0 > 0) ? framerange0 : 0f;
			
							if (framerange1 > 0 && framerange1 > framerange0) {
								rangemin = (float) CommonUtils.randomFloat(framerange0, framerange1);
							}
			
							org.cocos2d.a.d.h action = org.cocos2d.a.d.a_2.a(animation, false);
							if (rangemin > 0) {
								action = n.a(action, org.cocos2d.a.d.d.d(rangemin));
							}
			
							sprite.runAction(c.a(action));
						}
						
						sprite.setAnchorPoint(0, 0);
	
						// "x" and "y" must be stored as Integer, or the cast throws.
						float x = ((Integer) entry.get("x")).intValue();
						float y = ((Integer) entry.get("y")).intValue();
	
						// Offsets are kept in the current orientation, and mirrorSprites negates
						// them again on each flip.
						if (flipped) {
							x = -x;
						}
						spriteOffsets.add(d.c(x, y));
	
						// Resulting scaleX: no flipx and not flipped gives 1; flipx and not
						// flipped gives -1; flipped alone gives -1; flipx and flipped gives 1.
						int flipMult = entry.containsKey("flipx") ? -1 : 1;
						if (flipped) {
							sprite.setScaleX(flipMult * -1);
						} else {
							sprite.setScaleX(flipMult * 1);
						}
	
						animationSprites.add(sprite);
					}
				}
			}
		}
		// Runs even when no symbol was found, so the main sprite is still positioned.
		this.refreshPosition();
	}

	/**
	 * Only the children are removed; the main sprite stays in its layer.
	 */
	private void clearSprites() {
		if(animationSprites != null) {
			for(g sprite: this.animationSprites) {
				sprite.removeFromParentAndCleanup(true);
			}
			animationSprites = null;
			spriteOffsets = null;
		}
	}

	public g getMainSprite() {
		return mainSprite;
	}

	public void setState(String state) {
		// state must be non-null here; the same state again only refreshes positions.
		if(!state.equals(this.state)) {
			this.state = state;

			// The new state is stored at once but the rebuild runs later inside the GL10 callback,
			// so a repeat call with this state before then only refreshes.
			org.cocos2d.opengl.g.a().a(new org.cocos2d.opengl.g.a_2() {
				@Override
				public void a(GL10 gl) {
				IslandObject.this.reloadLayout();
				}
			});
		} else {
			this.refreshPosition();
		}
	}

	public void reloadLayout() {
		this.clearSprites();
		this.loadLayout(this.state);
	}

	public void setTransparent(boolean transparent) {
		this.transparent = transparent;
		// The flag is stored first because applyPosition checks it: when transparent, only the
		// vertex Z is set to 50 and the superclass positioning is skipped.
		this.applyPosition(d.b(mainSprite.getPosition(), getOffset()));
		if (transparent) {
			mainSprite.a_(127);
		} else {
			mainSprite.a_(255);
			mainSprite.a(org.cocos2d.m.i.a(255, 255, 255));
		}
	}

	/**
	 * "size" must be an Integer; a missing value throws NullPointerException on unboxing.
	 */
	public int getSize() {
		Object o = properties.get("size");
		return (Integer)o;
	}

	@Override
	protected d getOffset() {
		return d.c(layoutData.originX, layoutData.originY);
	}

	public boolean isFlippable() {
		return true;
	}

	/**
	 * Anchoring at (1, 0) while mirrored keeps the flipped sprite over the same area; children are
	 * then mirrored and repositioned to match.
	 */
	public void flip() {
		flipped = !flipped;
		if(flipped) {
			mainSprite.setScaleX(-1);
			mainSprite.setAnchorPoint(1, 0);
		} else {
			mainSprite.setScaleX(1);
			mainSprite.setAnchorPoint(0, 0);
		}
		this.mirrorSprites();
		this.refreshPosition();
	}

	public boolean isFlipped() {
		return flipped;
	}

	public void detach() {
		clearSprites();
		// Children are removed with cleanup, the main sprite with false, and the cell overlays go
		// back to the grid.
		mainSprite.removeFromParentAndCleanup(false);
		releaseCells();
	}

	/**
	 * Tests an inclusive square in tile space: position (10, 4) with size 2 accepts x from 10 to
	 * 12 and y from 4 to 6.
	 */
	public boolean containsPoint2(d point) {
		d tmp=d.b();
		IsoUtils.fromIsoCoords(point, tmp);

		int n = this.getSize();

		return tmp.a >= position.a && tmp.b >= position.b &&
		tmp.a <= position.a + n && tmp.b <= n + position.b;
	}

	/**
	 * A visible object uses the sprite-based distance; a hidden one falls back to the footprint
	 * and gives 0 or Float.MAX_VALUE, which isHitAt treats as a miss.
	 */
	public float hitTest(d point, boolean realHit) {
		if(this.mainSprite.getVisible()) {
			return HitTester.hitDistance(mainSprite, point, realHit, IslandObject.exactBounds);
		} else {
			return this.containsPoint2(point)?0:Float.MAX_VALUE;
		}
	}

	public boolean isHitAt(d point) {
		return hitTest(point, false)!=Float.MAX_VALUE;
	}

	public String getObjectId() {
		return this.objectId;
	}

	/**
	 * Does nothing when no cells are held.
	 */
	public void releaseCells() {
        if(occupiedCells != null) {
            for(CellIndicator ci: occupiedCells) {
            	grid.recycleCellOverlay(ci);
            }
            occupiedCells = null;
            cellsSuspended = false;
        }
	}

    /**
     * Needs occupiedCells to exist; outside updateOccupiedCells it throws NullPointerException
     * while the list is null.
     */
    public void occupyCell(int x, int y, int t) {
    	CellIndicator ci = grid.obtainCellOverlay(x, y, t);
		occupiedCells.add(ci);
    }
	
	public void updateOccupiedCells() {
		int n = this.getSize();

        this.releaseCells();

        // The overlay type is 0 when indexOfTile returns 0 and 1 for any other result.
        int t = (grid.indexOfTile(this, !this.isNoRotate()) == 0) ? 0 : 1;
        
        // Size 3 at position (px, py) yields 9 overlays covering px to px+2 and py to py+2.
        occupiedCells = new ArrayList<CellIndicator>(n*n);

		for (int x = 0; x < n; x++) {
			for (int y = 0; y < n; y++) {
				occupyCell(position.a + x, position.b + y, t);
			}
		}
	}

	public void dim() {
		this.mainSprite.a_(127);
		if(animationSprites != null) {
			for(g sprite: animationSprites) {
				sprite.a_(127);
			}
		}
		// Set before rebuilding so the overlays are made while the object is dimmed.
		this.cellsSuspended = true;
		updateOccupiedCells();
	}

	public void undim() {
		this.mainSprite.a_(255);
		if(animationSprites != null) {
			for(g sprite: animationSprites) {
				sprite.a_(255);
			}
		}
		// Overlays are returned only when the grid is loaded or this is a Road; otherwise the
		// current ones are kept.
		if(grid.isLoaded() || this instanceof Road) {
			releaseCells();
		}
		this.cellsSuspended = false;
		if(needsRefresh)
			updateOccupiedCells();
	}

	public boolean canMove() {
		return false;
	}

	public int getPriority() {
		return 25;
	}

	public boolean isPlaceable() {
		return true;
	}

	@Override
	protected void applyPosition(d point) {
		if (this.transparent) {
			mainSprite.setVertexZ(50);
		} else {
			super.applyPosition(point);
		}
	}

	@Override
	public void refreshPosition() {
		// The superclass updates the main sprite first, since the children are placed from its
		// position.
		super.refreshPosition();
		this.updateSpritePositions(mainSprite.getPositionRef());
	}

	private void updateSpritePositions(d pos) {
		if(this.animationSprites != null) {
	        // When flipped the main sprite is anchored at its right edge, so children shift by its
	        // width: width 80 with stored offset -20 puts a child at pos.x + 60.
	        float flipOffset = (flipped) ? mainSprite.getContentSizeRef().a : 0;
			for(int i = 0; i < animationSprites.size(); i++) {
				d offset = spriteOffsets.get(i);
		        // Example: pos.y 100 and originY 20 give z1 = -30, so the child's vertex Z is
		        // -29.75.
		        float z1 = -(pos.b + getOffset().b) * 0.25f;
				g sprite = animationSprites.get(i);
				sprite.setPosition(pos.a + offset.a + flipOffset, pos.b + offset.b);
				sprite.setVertexZ(z1 + 0.25f);
			}
		}
	}

	/**
	 * Each flip negates both scaleX and the x offset of every child, so loadLayout's flipped
	 * handling and a later flip stay consistent.
	 */
	private void mirrorSprites() {
		if(animationSprites != null) {
			for(int i = 0; i < animationSprites.size(); i++) {
				g sprite = animationSprites.get(i);
				sprite.setScaleX(sprite.getScaleX() * -1);
				d offset = spriteOffsets.get(i);
				offset.a = -offset.a;
			}
		}
	}

	public boolean isSellable() {
		return false;
	}

	public boolean isNoRotate() {
		// A present "norotate" value must be a Boolean.
		return properties.containsKey("norotate")?((Boolean)properties.get("norotate")).booleanValue():false;
	}

	public int getFootprint() {
		return 1;
	}

	@Override
	public void setVisible2(boolean visible) {
		super.setVisible2(visible);

		if(animationSprites != null) {
			for(int i = 0; i < animationSprites.size(); i++) {
				g sprite = animationSprites.get(i);
				sprite.setVisible(visible);
			}
		}
	}

	public IslandMap getGrid() {
		return grid;
	}

	/**
	 * Size 1 draws only the origin corner; sizes 2 to 4 add the other three corners; size 6 also
	 * adds points at 2 and 4 along each edge, such as (x+2, y) and (x+6, y+4).
	 */
	public void drawOutline() {
		int size = getSize();
		ShortPoint v = getTilePosition();
		
		MapEffects.addCloud(v.x, v.y);
		
		if(size > 1) {
			MapEffects.addCloud(v.x + size, v.y + size);
			MapEffects.addCloud(v.x + size, v.y);
			MapEffects.addCloud(v.x, v.y + size);
		}
		
		if(size > 4) {
			for(int i = 2; i < size; i+=2) {
				MapEffects.addCloud(v.x + i, v.y);
				MapEffects.addCloud(v.x + size - i, v.y + size);
				MapEffects.addCloud(v.x, v.y + size - i);
				MapEffects.addCloud(v.x + size, v.y + i);
			}
		}
	}

	/**
	 * The y of the position reference is raised by 40 only after the action has been built from
	 * that reference.
	 */
	private b createBounceAction(g sprite) {
		b action = org.cocos2d.a.b.c.a(org.cocos2d.a.d.o.a(e.d(0.5f),
				org.cocos2d.a.d.j.b(0.5f, sprite.getPositionRef())));
		sprite.getPositionRef().b += 40;
		return action;
	}

	/**
	 * A positive duration puts a wait before the main sprite's action, and isBuild adds the
	 * drawOutline callback after it; children get only the plain action, with no wait or callback.
	 */
	public void playAnimation(float duration, boolean isBuild) {
		b action = this.createBounceAction(mainSprite);

		if(duration>0) {
			if(isBuild) {
				action = n.a(org.cocos2d.a.c.e.a(), org.cocos2d.a.d.d.d(duration), org.cocos2d.a.c.g.a(),
						org.cocos2d.a.d.o.a(action, org.cocos2d.a.c.a_2.a(new NoOpCallback() {
					@Override
					public void invoke() {
						drawOutline();
					}
				}, "invoke")));
			} else {
				action = n.a(org.cocos2d.a.c.e.a(), org.cocos2d.a.d.d.d(duration), org.cocos2d.a.c.g.a(), action);
			}
		} else if(isBuild) {
			action = org.cocos2d.a.d.o.a(action, org.cocos2d.a.c.a_2.a(new NoOpCallback() {
				@Override
				public void invoke() {
					drawOutline();
				}
			}, "invoke"));
		}

		mainSprite.runAction(action);

		if(animationSprites != null) {
			for(int i = 0; i < animationSprites.size(); i++) {
				g sprite = animationSprites.get(i);
				b spriteAction = this.createBounceAction(sprite);

				sprite.runAction(spriteAction);
			}
		}

	}
	
	/**
	 * Any "decline_enchant" key blocks every upgrade; otherwise only upgrades named in the
	 * "impossible_enchant" list, compared as strings, are refused.
	 */
	public boolean canEnchant(String upgrade) {
		if(properties.containsKey("decline_enchant")) 
			return false;
		
		if(properties.containsKey("impossible_enchant")) {
			ArrayList ench = (ArrayList)properties.get("impossible_enchant");
			for(Object s: ench) {
				if(((String)s).equals(upgrade)) {
					return false;
				}
			}
		}
		return true;
	}

}
