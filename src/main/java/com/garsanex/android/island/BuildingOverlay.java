/*
 * A map object with a random model id that can carry a status sprite on top of its node and
 * reports arrival and finish to one ArrivalListener. The sprite sits in a "status_layer"
 * container, not under the node, so setSpriteFile, updateLayout and cleanup place and remove it by
 * hand. update2 runs step, and the overlay finishes when the inherited step returns false or
 * anything throws.
 */
package com.garsanex.android.island;

import com.garsanex.android.island.building2.ArrivalListener;
import com.garsanex.android.island.building2.Hittable;
import com.garsanex.android.island.building2.IslandMap;
import com.garsanex.android.island.building2.Updatable;
import com.garsanex.android.island.services.ServiceLocator;

import org.cocos2d.h.g;
import org.cocos2d.h.h;
import org.cocos2d.h.i;
import org.cocos2d.m.d;
import org.cocos2d.m.e;
import org.cocos2d.m.f;

public class BuildingOverlay extends RandomTypeTask implements Hittable, Updatable {
	
	private static int[] ANIMATION_FRAMES = {0, 3, 4};
	
	protected g sprite;
	protected ArrivalListener listener;
	protected String tag;
	
	public BuildingOverlay(IslandMap map) {
		super(map);
	}
	
	@Override
	protected int defaultModelId() {
		int length = ANIMATION_FRAMES.length;
		// Math.random is in [0, 1), so the index runs from 0 to 2; a draw of 0.7 gives 2.1, which
		// becomes index 2 and model 4.
		return ANIMATION_FRAMES[(int)(Math.random() * length)];
		
	}
	
	public int getShadowOffset() { 
		return shadowOffset;
	}
	
	public void setSpriteFile(String file) {
		// Any previous sprite is removed first, so passing a null file simply clears it.
		if (sprite != null) {
			sprite.removeFromParentAndCleanup(true);
		}
		sprite = null;
		if (file != null) {
			// prefer a cached sprite frame, fall back to loading the file directly
			h frame = i.a().c(file);
			if (frame != null) {
				sprite = g.a(frame);
			} else
				sprite = g.c(file);
			sprite.setAnchorPoint(d.a(0.5f, 0));
			// The anchor is bottom-centre, over the node's top centre; updateLayout later moves
			// the sprite to the node's position raised by the node height.
			sprite.setPosition(node.getContentSize().a / 2.0f, node.getContentSize().b);
			ServiceLocator.getResourceLoader().getLayer("status_layer").getContainerFor(sprite.p()).addChild(sprite);
		}
	}
	
	public void setSpriteVisible(boolean v) {
		if (sprite != null)
			sprite.setVisible(v);
	}
	
 	public boolean updateDirectionToTarget() {
 		if (sprite != null)
			return sprite.getVisible();
		return false;
	}
 	
 	@Override
 	protected void tick(float dt) {
 		super.tick(dt);
 	}
 	
 	@Override
 	public boolean containsPoint(d pt) {
 		f sz = node.getContentSize();
 		d anchor = node.getAnchorPoint();
 		float w = sz.a;
 		float h = sz.b;
 		
 		// The rect origin is the node's lower-left corner: at (100, 50) with anchor (0.5, 0) and
 		// size 40x30 it is (80, 50).
 		float x = node.getPosition().a - anchor.a * w;
 		float y = node.getPosition().b - anchor.b * h;
 		// the status sprite sits on top of the node, so it extends the hit area
 		if (sprite != null) {
 			// With a 60x20 sprite that box becomes 60 wide and 50 high, growing right and up from
 			// the same origin.
 			w = Math.max(w, sprite.getContentSize().a);
 			h += sprite.getContentSize().b;
 		}
 		
 		e rect = e.a(x, y, w, h);
 		return rect.a(pt.a, pt.b);
 	}

	@Override
	public void swimAnimName() {
		if (listener != null)
			listener.onArrive();
	}

	@Override
	public void remove() {
		cleanup();
	}
	
	@Override
	public void cleanup() {
		super.cleanup();
		if (sprite != null) {
			sprite.removeFromParentAndCleanup(true);
			sprite = null;
		}
	}

	@Override
	public void onReset() {
	}

	@Override
	public void update2(float delta) {
		try {
			// If anything throws, the overlay finishes. When super.step
			// fails, step itself calls finish, so it is not called again here.
			step(delta);
		} catch (Exception e) {
			finish(true);
		}
	}
	
	@Override
	public boolean step(float deltaTime) {
		if(!super.step(deltaTime)) {
			finish(true);
			return false;
		}

		return true;
	}

	@Override
	protected void updateLayout() {
		super.updateLayout();
		d position = node.getPositionRef();
		f size = node.getContentSizeRef();
		if (sprite != null){
			sprite.setAnchorPoint(d.a(0.5f, 0));
			sprite.setPosition(position.a, position.b + size.b);
		}
	}
	
	@Override
	public void finish(boolean wave) {
		// The listener hears onFinish after every finish call, whether it comes from step, update2
		// or elsewhere.
		super.finish(wave);
		if (listener != null)
			listener.onFinish();
	}

	public String advanceWaypoint() {
		 return tag;
	}
	
	public void setTag(String tag) {
		this.tag = tag;
	}
	
	public void setListener(ArrivalListener l) {
		listener = l;
	}
}
