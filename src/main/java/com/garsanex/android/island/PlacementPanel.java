/*
 * A placement toolbar drawn over the island: ok, cancel, rotate and gift buttons in a row at the
 * bottom right, plus a hint panel made of a three-part bar and a text label. Eight event-bus
 * listeners, created in the constructor, decide which buttons show and where the hint panel sits.
 * The buttons in turn post Action events, and all but ok are ignored until the tutorial is over.
 * onExit removes the listeners and onEnter adds them back through unregisterHandlers.
 */
package com.garsanex.android.island;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.common.NoOpCallback;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.building2.IslandMap;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.util.ThreePartBar;
import com.garsanex.android.island.util.TouchLayer;

import java.util.HashMap;

import org.cocos2d.f.b;
import org.cocos2d.g.c;
import org.cocos2d.h.d;
import org.cocos2d.h.f;
import org.cocos2d.h.g;
import org.cocos2d.m.i;

public class PlacementPanel extends b {
	
	private TouchLayer hintLabelHolder = new TouchLayer();
	private c okButton, giftButton;
	private org.cocos2d.g.b rotateButton;
	private f hintPanel;
	
	private EventListener[] messageHandlers;

	public PlacementPanel() {
		hintLabelHolder.setPosition(0, 0);
		addChild(hintLabelHolder);

		// Only the horizontal part a of this size is used, as the edge the buttons are measured
		// from.
		org.cocos2d.m.f screenSize = org.cocos2d.h.c.h().i();
        float density = org.cocos2d.h.c.h().b().getResources().getDisplayMetrics().density;
		
		c button;
		// Only the ok button has a disabled image; a click reaches onOkClicked through the
		// callback's invoke method, which the last argument names.
		button = c
				.a(g.a("setup_ok_normal.png", true),
						g.a("setup_ok_pressed.png", true),
						g.a("setup_ok_disabled.png", true),
						new NoOpCallback() {
							@Override
							public void invoke(Object sender) {
								onOkClicked(sender);
							}
						}, "invoke");
		// Every position and scale is multiplied by the display density; with density 2 and width
		// 1280 the ok, cancel, rotate and gift buttons land at x 1040, 1200, 880 and 720, all at y
		// 80.
		button.setPosition(screenSize.a - 120.0f * density, 40.0f * density);
		button.setScale(density);

		hintLabelHolder.addChild(button);
		okButton = button;

		button = c
				.a(g.a("setup_cancel_normal.png", true),
						g.a("setup_cancel_pressed.png", true), new NoOpCallback() {
							@Override
							public void invoke(Object sender) {
								onCancelClicked(sender);
							}
						}, "invoke");
		button.setPosition(screenSize.a - 40.0f * density, 40.0f * density);
		button.setScale(density);

		// The cancel button is kept only as a child, so nothing else in the panel changes its
		// state.
		hintLabelHolder.addChild(button);
		
		button = c
				.a(g.a("setup_rotate_normal.png", true),
						g.a("setup_rotate_pressed.png", true), new NoOpCallback() {
							@Override
							public void invoke(Object sender) {
								onRotateClicked(sender);
							}
						}, "invoke");		
		button.setPosition(screenSize.a - 200.0f * density, 40.0f * density);
		button.setScale(density);

		hintLabelHolder.addChild(button);
		rotateButton = button;
		
		button = c
				.a(g.c("gift_to_warehouse_button_normal.png"),
						g.c("gift_to_warehouse_button_press.png"), new NoOpCallback() {
							@Override
							public void invoke(Object sender) {
								onGiftClicked(sender);
							}
						}, "invoke");		
		button.setPosition(screenSize.a - 280.0f * density, 40.0f * density);
		button.setScale(density);

		hintLabelHolder.addChild(button);
		giftButton = button;

		String[] images = {"panel_left.png", "panel_center.png", "panel_right.png"};
		ThreePartBar bar = new ThreePartBar(images, 230.0f);
		// showHint finds the label by tag 0, so these tags must stay distinct.
		bar.setTag(1);
		bar.setAnchorPoint(0.5f, 0.5f);
		bar.setScale(density);
		
		// The label is 225 wide, just inside the 230-wide bar, and as tall as the bar.
		d label = d.a(" ", org.cocos2d.m.f.a(225.0f, bar.getContentSize().b), d.b.CENTER, "DroidSansMono", 17, 1);
		label.setTag(0);
		label.a(i.a(87, 41, 0));
		label.setAnchorPoint(0.5f, 0.5f);
		label.setScale(density);
		
		hintPanel = f.node();
		hintPanel.setAnchorPoint(0.5f, 0.5f);
		hintPanel.addChild(bar);
		hintPanel.addChild(label);
		
		
		addChild(hintPanel);
		
		EventBus em = EventBus.getInstance();
		
		// The array holds exactly eight handlers and onExit removes them by index, so a new
		// handler needs a larger array and a matching removal there.
		messageHandlers = new EventListener[8];
		messageHandlers[0] = new EventListener("NotifyPlaceRoad") {
			@Override
			public void onEvent(Object sender, Object data) {
				onStateChanged((Integer) data);
			}
		};
		em.addListener(messageHandlers[0]);
		
		messageHandlers[1] = new EventListener("NotifyPlaceBuilding") {
			@SuppressWarnings("unchecked")
			@Override
			public void onEvent(Object sender, Object data) {
				applyBuildingState((HashMap<String, Object>) data);
			}
		};
		em.addListener(messageHandlers[1]);
		
		messageHandlers[2] = new EventListener("ActionPlaceRoad") {
			@Override
			public void onEvent(Object sender, Object data) {
				showPlaceActions();
			}
		};
		em.addListener(messageHandlers[2]);
		
		messageHandlers[3] = new EventListener("ActionPlaceBuilding") {
			@Override
			public void onEvent(Object sender, Object data) {
				showPlaceHint();
			}
		};
		em.addListener(messageHandlers[3]);
		
		messageHandlers[4] = new EventListener("ActionRelocateBuilding") {
			@Override
			public void onEvent(Object sender, Object data) {
				showRelocateHint();
			}
		};
		em.addListener(messageHandlers[4]);
		
		messageHandlers[5] = new EventListener("ActionRemoveStuff") {
			@Override
			public void onEvent(Object sender, Object data) {
				showRemoveActions();
			}
		};
		em.addListener(messageHandlers[5]);
		
		messageHandlers[6] = new EventListener("ActionSelectBuilding") {
			@Override
			public void onEvent(Object sender, Object data) {
				showSelectActions();
			}
		};
		em.addListener(messageHandlers[6]);
		
		messageHandlers[7] = new EventListener("NotifySelectBuilding") {
			@Override
			public void onEvent(Object sender, Object data) {
				showSelectedBuildingHandler();
			}
		};
		em.addListener(messageHandlers[7]);
		 
	}
	
	public void showHint(final String hintText) {
		// The text change and the show are handed as a Runnable to org.cocos2d.h.c.h().f() rather
		// than done here; hintText is final so the Runnable can read it.
		org.cocos2d.h.c.h().f().a(new Runnable() {
			
			@Override
			public void run() {
				d label = (d) hintPanel.getChildByTag(0);
				label.a(hintText);
				hintPanel.setVisible(true);
			}
		});
	}
	
	public void showGiftButton() {
		org.cocos2d.h.c.h().f().a(new Runnable() {
			
			@Override
			public void run() {
				giftButton.setVisible(true);
				// Throughout this panel a button's visibility and its a(...) flag are set
				// together.
				giftButton.a(true);
			}
		});
	}
	
    @Override
	public void onExit() {
		EventBus em = EventBus.getInstance();
		// All eight handlers leave the bus before the node exits, so a panel off screen stops
		// reacting to placement events.
		em.removeListener(messageHandlers[0]);
		em.removeListener(messageHandlers[1]);
		em.removeListener(messageHandlers[2]);
		em.removeListener(messageHandlers[3]);
		em.removeListener(messageHandlers[4]);
		em.removeListener(messageHandlers[5]);
		em.removeListener(messageHandlers[6]);
		em.removeListener(messageHandlers[7]);

		super.onExit();
	}
	
	@Override
	public void onEnter() {
		// unregisterHandlers adds every non-null handler back to the bus, undoing onExit's
		// removals when the panel enters again.
		unregisterHandlers();
		super.onEnter();
	}
	
	protected void unregisterHandlers() {
		if (messageHandlers != null) {
			EventBus em = EventBus.getInstance();
			for (EventListener listener : messageHandlers)
				if (listener != null)
					em.addListener(listener);
		}
	}

	public void hidePanel() {
		hintLabelHolder.e(false);
		setVisible(false);
	}
	
	public void showPanel() {
		hintLabelHolder.e(true);
		setVisible(true);
	}
	
	public void onOkClicked(Object target) {
		// ok posts ActionPlaceOk even during the tutorial, unlike cancel, rotate and gift; rotate
		// alone leaves the panel open.
		SoundManager.playEffect(R.raw.mouse_click);

		EventBus em = EventBus.getInstance();
		em.notifyListeners("ActionPlaceOk", null, null);
		
		hidePanel();
	}

	public void onCancelClicked(Object target) {
		SoundManager.playEffect(R.raw.mouse_click);
		if (TutorialManager.getInstance().isOver()) {
			EventBus em = EventBus.getInstance();
			em.notifyListeners("ActionPlaceCancel", null, null);
			
			hidePanel();
		}
	}
	
	public void onRotateClicked(Object target) {
		SoundManager.playEffect(R.raw.mouse_click);
		if (TutorialManager.getInstance().isOver()) {
			EventBus em = EventBus.getInstance();
			em.notifyListeners("ActionPlaceRotate", null, null);
		}
	}
	
	public void onGiftClicked(Object target) {
		SoundManager.playEffect(R.raw.mouse_click);
		if (TutorialManager.getInstance().isOver()) {
			EventBus em = EventBus.getInstance();
			em.notifyListeners("ActionStoreGiftToWarehouse", null, null);
			
			hidePanel();
		}
	}
	
	private void showPlaceActions() {
		// Place and remove modes show neither rotate nor gift, so the hint panel is laid out for
		// the shortest row, then hidden.
		rotateButton.setVisible(false);
		rotateButton.a(false);
		giftButton.setVisible(false);
		giftButton.a(false);
		
		layoutHintPanel(rotateButton.getVisible(), giftButton.getVisible());
		hintPanel.setVisible(false);
		showPanel();
	}
	
	private void showRemoveActions() {
		rotateButton.setVisible(false);
		rotateButton.a(false);
		giftButton.setVisible(false);
		giftButton.a(false);
		
		layoutHintPanel(rotateButton.getVisible(), giftButton.getVisible());
		hintPanel.setVisible(false);
		showPanel();
	}
	
	private void showSelectActions() {
		rotateButton.setVisible(false);
		rotateButton.a(false);		
		giftButton.setVisible(false);
		giftButton.a(false);

		layoutHintPanel(rotateButton.getVisible(), giftButton.getVisible());
		// Select mode also disables ok until NotifySelectBuilding re-enables it through
		// showSelectedBuildingHandler, and leaves the hint panel's visibility as it was.
		okButton.a(false);
		showPanel();
	}
	
	private void showPlaceHint() {
		showHint(IslandGameController.getLocalizedString("placeLocationHint"));
		// The panel shows at once here; the label text only changes when showHint's Runnable runs.
		hintPanel.setVisible(true);
		showPanel();
	}
	
	private void showRelocateHint() {
		hintPanel.setVisible(true);
		showHint(IslandGameController.getLocalizedString("relocationHint"));
		showPanel();
	}
	
	public void updateSelectionFrame() {
		// Applies only while the tutorial's building step waits on the pending building; otherwise
		// the ok button loses its highlight.
		if (isSelectedBuildingActive()) {
			IslandUtils.highlight(okButton);
			
			float density = org.cocos2d.h.c.h().b().getResources().getDisplayMetrics().density;

			// place the tutorial node just above the ok button
			f tutorialNode = TutorialManager.getInstance().getTutorialNode();
			tutorialNode.setAnchorPoint(0, 0);
			tutorialNode.removeFromParentAndCleanup(false);
			tutorialNode.setScale(1.0f);			
			addChild(tutorialNode);
			float posX = okButton.getPosition().a;
			float posY = okButton.getPosition().b;
			// Raised above the ok button by its c() extent times density plus 33: with posY 80,
			// c() 50 and density 2 the node sits at y 213.
			tutorialNode.setPosition(posX, density * okButton.getContentSize().c() + 33.0f + posY);
		} else {
			IslandUtils.unhighlight(okButton);
		}
	}

	private void onStateChanged(int lastValidState) {
		switch (lastValidState) {
		case 0:
			okButton.a(false);
			IslandUtils.unhighlight(okButton);
			break;
			
		case 1:
			okButton.a(true);
			updateSelectionFrame();
			break;
		}
	}
	
	private void applyBuildingState(HashMap<String, Object> state) {
		// The map must hold an Integer under "state"; canGiftStore goes through
		// CommonUtils.toBoolean.
		int lastValidState = (Integer) state.get("state");
		boolean canGiftStore = CommonUtils.toBoolean(state.get("canGiftStore"));
		boolean noRotate = false;
		try {
		    // A missing norotate key unboxes null and a non-Boolean fails the cast; both
		    // exceptions are swallowed and noRotate stays false.
		    noRotate = (Boolean)state.get("norotate");
		}
		catch(Exception e) {}
		
		switch (lastValidState) {
		case 0:
			okButton.a(false);
			rotateButton.a(!noRotate);
			rotateButton.setVisible(!noRotate);
			giftButton.setVisible(canGiftStore);
			giftButton.a(canGiftStore);
			layoutHintPanel(rotateButton.getVisible(), canGiftStore);
			IslandUtils.unhighlight(okButton);
			
			// With state 0, controller mode 3 and the tutorial's target building pending, that
			// building is passed to moveObject with org.cocos2d.m.f.a(0, 0).
			if (PlacementController.getInstance().getMode() == 3 && isSelectedBuildingActive()) {
				Building building = PlacementController.getInstance().getPendingBuilding();
				((IslandMap) ServiceLocator.getMapController()).moveObject(building, org.cocos2d.m.f.a(0, 0));
			}
			
			break;
			
		case 1:
			okButton.a(true);
			rotateButton.a(!noRotate);
			rotateButton.setVisible(!noRotate);
			giftButton.setVisible(canGiftStore);
			giftButton.a(canGiftStore);
			layoutHintPanel(rotateButton.getVisible(), canGiftStore);
			updateSelectionFrame();
			break;
			
		case 2:
			// State 2 hides the whole panel; any other state outside 0 to 2 changes nothing.
			hidePanel();
			break;
		}
		
	}
	
	private boolean isSelectedBuildingActive() {
		Building pendingBuilding = PlacementController.getInstance().getPendingBuilding();
		if (TutorialManager.getInstance().isBuildingStep() && pendingBuilding != null) {
			String currentBuildingId = TutorialManager.getInstance().getTargetBuildingType();
			// True only during the tutorial's building step when a pending building exists and its
			// object id equals the non-null target type.
			if (currentBuildingId != null && pendingBuilding.getObjectId().equals(currentBuildingId))
				return true;
		}
		
		return false;
	}
	
	private void showSelectedBuildingHandler() {
    	okButton.a(true);
	}
	
	private void layoutHintPanel(boolean canRotate, boolean canGift) {
		org.cocos2d.m.f screenSize = org.cocos2d.h.c.h().i();
        float density = org.cocos2d.h.c.h().b().getResources().getDisplayMetrics().density;
		
		// The reserved width grows by 80 density units per extra button, 200, 280 or 360, plus a
		// fixed 115.
		final float menuWidth = 115.0f * density;
		float panelCenterPosition;
		if (canRotate && canGift)
			panelCenterPosition = screenSize.a - 360.0f * density - menuWidth;
		else if (!(canRotate || canGift))
			panelCenterPosition = screenSize.a - 200.0f * density - menuWidth;
		else
			panelCenterPosition = screenSize.a - 280.0f * density - menuWidth; 
		
		
		// Past mid-screen the panel is just centred: width 800, density 1 and no extra buttons
		// give 485, so x is 400, while both buttons give 325 and x becomes 365.
		if (panelCenterPosition > screenSize.a / 2.0f) {
			hintPanel.setPosition(screenSize.a / 2.0f, 40.0f * density);
		} else {
			hintPanel.setPosition(panelCenterPosition + 40.0f * density, 40.0f * density);			
		}
	}
}
