/*
 * Places a tappable bubble above an IslandObject on the "map" node, with an optional hint sprite
 * over it. show() builds the bubble and registers it with the map view and the layer's updatables,
 * and hide() undoes each of those steps. showPulsing() keeps the current bubble when its text is
 * unchanged and adds a repeating scale pulse. While a hint sprite exists the bubble is greyed, and
 * hideHint() restores the color captured in show().
 */
package com.garsanex.android.island.dialogs;

import com.garsanex.android.island.IslandObject;
import com.garsanex.android.island.PlacementController;
import com.garsanex.android.island.building2.ArrivalListener;
import com.garsanex.android.island.building2.ClickableNode;
import com.garsanex.android.island.building2.IslandMap;
import com.garsanex.android.island.services.ServiceLocator;

import org.cocos2d.a.a.c;
import org.cocos2d.a.c_2;
import org.cocos2d.h.f;
import org.cocos2d.m.d;
import org.cocos2d.m.i;

public class MapTooltip {
	
	public interface TooltipListener {
		void onTap();
	}
	private ClickableNode bubble;
	private c_2 hintSprite;
	private d offset = d.a(0.0F, 0.0F);
    /**
     * Resolved once at construction, so the same layer is used for both registering and
     * unregistering the bubble.
     */
    private IslandMap layer = ServiceLocator.getGameController().getPlayerStats();
    private IslandObject target;
	private i savedColor;
	private TooltipListener listener;
	
	public MapTooltip(IslandObject target, TooltipListener listener) {
		this.target = target;
		this.listener = listener;
	}

	public void show(final String message, int pulse) {
		bubble = new ClickableNode(message);
		bubble.setUserData(message);
		bubble.setArrivalListener(new ArrivalListener() {
			@Override
			public void onArrive() {
				// Taps reach the listener only when PlacementController's mode is 0; in any other
				// mode they are ignored.
				if (PlacementController.getInstance().getMode() == 0) {
					if (listener != null) {
						listener.onTap();
					}
				}
			}

			@Override
			public void onLeave() {
				hideHint();
			}
		});

		// Example: a target at x 100 with width 40, a bubble 30 wide and offset 0 give x = 100 +
		// 20 + 15 = 135; y is the target's y plus its height plus offset.b.
		float x = target.sprite.getPosition().a + target.sprite.getContentSizeRef().a / 2 + bubble.getContentSizeRef().a/2 + offset.a;
		float y = target.sprite.getPosition().b + offset.b + target.sprite.getContentSizeRef().b;
		bubble.setPosition(x, y);
        f mapLayer = ServiceLocator.getResourceLoader().getNode("map");
        layer.getMapView().registerNode(bubble, true);
        layer.addUpdatable(bubble);
		// Captured before the grey tint is applied, so hideHint can restore the original color.
		savedColor = bubble.getColor();
		if (pulse == 1) {
			hintSprite = c_2.a(message);
			hintSprite.b(1);
			hintSprite.a(0.0F);
			hintSprite.setPosition(x, y);
			// The hint at z 6 draws above the bubble, which is added at z 5.
			mapLayer.addChild(hintSprite, 6);
			bubble.setColor(i.a(128, 128, 128));
		}
        mapLayer.addChild(bubble, 5);
	}
	
	public void hide() {
		if (bubble != null) {
			bubble.removeFromParentAndCleanup(true);
            ServiceLocator.getResourceLoader().getNode("map").removeChild(bubble, true);
            layer.getMapView().unregisterNode(bubble);
            layer.removeUpdatable(bubble);
			bubble = null;
		}
		hideHint();
	}
	
	public void hideHint() {
		if (hintSprite != null) {
			hintSprite.removeFromParentAndCleanup(true);
			hintSprite = null;
            ServiceLocator.getResourceLoader().getNode("map").removeChild(hintSprite, true);
			if (bubble != null && savedColor != null) {
				bubble.setColor(savedColor);
			}
		}
	}
	
	/**
	 * Affects only the next show(); a bubble already on the map is not moved.
	 */
	public void setOffset(d offset) {
		this.offset = offset;
	}
	
	public void showPulsing(String text, int i) {
		// A new bubble is built only when none exists or its text differs, so repeated calls with
		// the same text keep the current bubble and hint.
		if (bubble == null) {
			show(text, i);
		} else if (!bubble.getUserData().equals(text)) {
			hide();
			show(text, i);
		}
		// Stopping old actions first keeps repeated calls from stacking pulses; each cycle scales
		// to 1.1 and then to 0.9, 0.25 s each.
		bubble.stopAllActions();
		org.cocos2d.a.a.a_2 repeat = c.a(org.cocos2d.a.d.n.a(org.cocos2d.a.d.m.a(0.25f, 1.1f),
				org.cocos2d.a.d.m.a(0.25f, 0.9f)));
		repeat.a(1);
		bubble.runAction(repeat);
	}
	
	/**
	 * Sets the progress of the hint sprite; when immediately is set and progress reaches 100 the hint is hidden.
	 */
	public void updateProgress(float progress, boolean immediately) {
		if (hintSprite != null) {
			hintSprite.a(progress);
			// Progress is on a 0–100 scale, so values of 100 or more hide the hint at once when
			// immediately is set.
			if (immediately && progress >= 100) {
				hideHint();
				if (bubble != null && savedColor != null) {
					bubble.setColor(savedColor);
				}
			}
		}
	}

	public ClickableNode getBubble() {
		return bubble;
	}
}
