/*
 * Builds the bottom control panel of the island scene. A left group holds the build, road,
 * destroy, shop and store buttons, and a right group holds the friends, ratings, gift and clan
 * buttons, several of them carrying count badges; two pulsing "get all" and "repair all" buttons
 * sit near the bottom-right corner. Each tap goes through a CallFuncDelegate to an on...Clicked
 * handler, which checks guest mode and tutorial progress before posting a NotificationCenter
 * message or opening a window. Observers built in the constructor are subscribed in onEnter and
 * removed in onExit. They slide the whole layer out of view or back in, and refresh badges through
 * callbacks queued on the OpenGL view's thread.
 */
package com.garsanex.android.island;

import android.util.Log;

import com.garsanex.android.common.CallFuncDelegate;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.clans.ClanManager;
import com.garsanex.android.island.graphics.GraphicsManager;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.ExtraWindow;
import com.garsanex.android.island.ui.GiftPanel;
import com.garsanex.android.island.ui.LeaderboardWindow;
import com.garsanex.android.island.ui.RegisterWindow;
import com.garsanex.android.island.ui.WarehouseWindow;
import com.garsanex.android.island.ui.clans.ClanInfoWindow;
import com.garsanex.android.island.ui.clans.ClanInitWindow;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.actions.UpdateCallback;
import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.interval.CCMoveBy;
import org.cocos2d.actions.interval.CCMoveTo;
import org.cocos2d.actions.interval.CCScaleTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.layers.CCLayer;
import org.cocos2d.menus.CCMenu;
import org.cocos2d.menus.CCMenuItem;
import org.cocos2d.menus.CCMenuItemSprite;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCLabel;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;

/**
 * Hiding and showing move this layer itself between (0,-250) and (0,0), so every child moves with
 * it, including the get-all and repair-all wrappers.
 */
public class MainPanel extends CCLayer {
	/**
	 * Kept so it can be blinked and so the tutorial arrow can be placed above it in
	 * placeBuildingDelayed.
	 */
	private CCMenuItemSprite buildButton;
	private CCMenuItemSprite roadButton;
	/**
	 * Left-hand menu; setButtonsEnabled casts each of its children to CCMenuItem, so only menu
	 * items may be added to it.
	 */
	private CCMenu buildButtonsLayer;
	/**
	 * Holds only the pulsing collect button; showGetAll and hideGetAll toggle its visibility and
	 * enabled state together.
	 */
	private CCMenu getAllLayer;
	private CCMenu repairAllLayer;
	
	/**
	 * Each badge sprite is hidden while its count is zero, and its label shows the count or "!"
	 * once the count reaches 99.
	 */
	private CCSprite socialBadge;
	private CCLabel socialBadgeLabel;
	private CCSprite presentBadge;
	private CCLabel presentBadgeLabel;
	private CCSprite clanBadge;
	private CCLabel clanBadgeLabel;
	/**
	 * Unlike the other badges, no label reference is kept for this one, because its visibility
	 * depends only on a flag (see updateShopBadge).
	 */
	private CCSprite shopBadge;
	
	/**
	 * Bobbing hint arrow attached to the clan button. The flag records that showTutorialArrow ran,
	 * so hideTutorialArrow acts only after a show.
	 */
	private CCSprite tutorialArrow;
	private boolean tutorialArrowShown = false;
	
	/**
	 * Eleven observers built once in createActionListeners; onExit removes them by index 0 to 10,
	 * so the array size and that list must change together.
	 */
	private NotificationObserver actionListeners[];
	private CCMenu socialButtonsLayer;
	
	/**
	 * Both button groups get the same stretch multiplier, so every hard-coded offset below is in
	 * unscaled units and grows with the screen. The right group's origin sits on the right screen
	 * edge, so right-side children use negative x values that count leftwards from that edge.
	 */
	public MainPanel() {
		setAnchorPoint(0, 0);
		CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics();
        float scale = GraphicsManager.getStretchMultiplier();
        CCNode rightLayer = CCNode.node();
        CCNode leftLayer = CCNode.node();
        leftLayer.setScale(scale);
        rightLayer.setScale(scale);
        // Because of this origin, rightBack at x -230 and the right-hand buttons at 0, -57, -111
        // and -167 all lie to the left of the screen's right edge.
        rightLayer.setPosition(CCDirector.sharedDirector().winSize().width, 0);
        addChild(rightLayer);
        addChild(leftLayer);
        
        CCSprite leftBack = CCSprite.sprite("main_menu_back.png", true);
        leftBack.setAnchorPoint(0, 0);
        leftBack.setPosition(-101,-12);
        leftLayer.addChild(leftBack);
        
        CCSprite rightBack = CCSprite.sprite("main_menu_back.png", true);
        // Mirrors the same background art horizontally for the right side; anchor (1,0) together
        // with the flip keeps the image extending leftwards from its position.
        rightBack.setScaleX(-1);
        rightBack.setAnchorPoint(1, 0);
        rightBack.setPosition(-230,-12);
        rightLayer.addChild(rightBack);
        
        buildButtonsLayer = CCMenu.menu();
        // With the menu at the origin, each button's setPosition is measured from its group's
        // origin.
        buildButtonsLayer.setPosition(CGPoint.zero());
        leftLayer.addChild(buildButtonsLayer);
        
        socialButtonsLayer = CCMenu.menu();
        socialButtonsLayer.setPosition(CGPoint.zero());
        rightLayer.addChild(socialButtonsLayer);
        
        //build btn
        CCMenuItemSprite btn = CCMenuItemSprite.item(CCSprite.sprite("build_normal.png", true),
                CCSprite.sprite("build_pressed.png", true),
                new CallFuncDelegate() {
                    @Override
                    public void invoke(Object param) {
                        onBuildClicked(param);
                    }
                }
        , "invoke");
        // Left buttons are anchored bottom-left and laid out at x 0, 80, 135, 190 (shop) and 245
        // (store), in unscaled units.
        btn.setAnchorPoint(0, 0);
        btn.setPosition(0, 0);
        buildButtonsLayer.addChild(btn);
        this.buildButton = btn;
        
        //road btn
        CCMenuItemSprite btn2 = CCMenuItemSprite.item(CCSprite.sprite("road_normal.png", true),
                CCSprite.sprite("road_pressed.png", true),
                new CallFuncDelegate() {
                    @Override
                    public void invoke(Object param) {
                        onRoadClicked(param);
                    }
                }
        , "invoke");
        btn2.setAnchorPoint(0, 0);
        btn2.setPosition(80, 0);
        buildButtonsLayer.addChild(btn2);
        this.roadButton = btn2;
        
        //destroy btn
        btn2 = CCMenuItemSprite.item(CCSprite.sprite("destroy_normal.png", true),
                CCSprite.sprite("destroy_pressed.png", true),
                new CallFuncDelegate() {
                    @Override
                    public void invoke(Object param) {
                        onDestroyClicked(param);
                    }
                }
        , "invoke");
        btn2.setAnchorPoint(0, 0);
        btn2.setPosition(135, 0);
        buildButtonsLayer.addChild(btn2);
        
        //friends btn
        btn2 = CCMenuItemSprite.item(
        		CCSprite.sprite("friends_normal.png"),
        		CCSprite.sprite("friends_pressed.png"),
        		new CallFuncDelegate() {
                    @Override
                    public void invoke(Object param) {
                        onFriendsClicked(param);
                    }
                }
        , "invoke");
        // Anchored bottom-right at x 0, so the friends button's right edge meets the screen's
        // right edge.
        btn2.setAnchorPoint(1, 0);
        btn2.setPosition(0,0);
        
        //social badge
        socialBadge = CCSprite.sprite("badge_green.png");
        socialBadge.setAnchorPoint(1, 0);
        // Badges are children of their button, so they move, scale and press with it; (60,40)
        // places this one near the button's top-right corner.
        socialBadge.setPosition(CGPoint.ccp(60, 40));
        // The label text is replaced by updateSocialCount before the badge is ever shown.
        CCLabel l = CCLabel.makeLabel("1", "fonts/ARLRDBD.TTF", 14);
        l.setAnchorPoint(0.5f, 0);
        l.setPosition(CGPoint.ccp(15, 9));
        socialBadge.addChild(l);
        socialBadgeLabel = l;
        
        btn2.addChild(socialBadge);
        // Starts hidden; updateSocialCount makes it visible only for a nonzero count.
        socialBadge.setVisible(false);
        
        socialButtonsLayer.addChild(btn2);

        //rating btn
        CCMenuItemSprite btn3 = CCMenuItemSprite.item(CCSprite.sprite("ratings_normal.png"),
                CCSprite.sprite("ratings_pressed.png"),
                new CallFuncDelegate() {
                    @Override
                    public void invoke(Object param) {
                        onRatingsClicked(param);
                    }
                }
        , "invoke");
        btn3.setAnchorPoint(1, 0);
        btn3.setPosition(-57, 0);
        socialButtonsLayer.addChild(btn3);

        
        //gift btn
        CCMenuItemSprite btn4 = CCMenuItemSprite.item(CCSprite.sprite("present_normal.png"),
        		CCSprite.sprite("present_pressed.png"),
                new CallFuncDelegate() {
                    @Override
                    public void invoke(Object param) {
                        onPresentClicked(param);
                    }
                }
        , "invoke");
        btn4.setAnchorPoint(1, 0);
        btn4.setPosition(-111, 0);
        socialButtonsLayer.addChild(btn4);
        
        //notification label
        presentBadge = CCSprite.sprite("badge_green.png");
        presentBadge.setAnchorPoint(1,0);
        presentBadge.setPosition(CGPoint.ccp(60, 40));
        l = CCLabel.makeLabel("1", "fonts/ARLRDBD.TTF", 14);
        l.setAnchorPoint(0.5f, 0);
        l.setPosition(CGPoint.ccp(15, 9));
        presentBadge.addChild(l);
        presentBadgeLabel = l;
        btn4.addChild(presentBadge);
        presentBadge.setVisible(false);
        
      //clan btn
        CCMenuItemSprite btn5 = CCMenuItemSprite.item(
        		CCSprite.sprite("clan_normal.png"),
        		CCSprite.sprite("clan_pressed.png"),
        		new CallFuncDelegate() {
                    @Override
                    public void invoke(Object param) {
                        onClanClicked(param);
                    }
                }
        , "invoke");
        
        btn5.setAnchorPoint(1, 0);
        btn5.setPosition(-167, 0);
        socialButtonsLayer.addChild(btn5);

        
        final float density = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density;
        tutorialArrow = CCSprite.sprite("tut_arrow_0.png");
        tutorialArrow.setAnchorPoint(1, 0);
        // Placed relative to the clan button, so the arrow points at that button wherever the
        // right group is scaled.
        tutorialArrow.setPosition(56, 70);
        btn5.addChild(tutorialArrow);
        tutorialArrow.setVisible(false);
        
        // One bob moves 20 units down in 0.5 s and back in 0.5 s, so a full cycle lasts 1 s; the
        // action keeps running while the arrow is invisible.
        CCMoveBy a1 = CCMoveBy.action(0.5f, CGPoint.ccp(0,-20));
        CCSequence a2 = CCSequence.actions(a1, a1.reverse());
        CCRepeatForever _aRep = CCRepeatForever.action(a2);
        tutorialArrow.runAction(_aRep);
        
        //clan notification label
        clanBadge = CCSprite.sprite("badge_green.png");
        clanBadge.setAnchorPoint(1,0);
        clanBadge.setPosition(CGPoint.ccp(60, 40));
        l = CCLabel.makeLabel("1", "fonts/ARLRDBD.TTF", 14);
        l.setAnchorPoint(0.5f, 0);
        l.setPosition(CGPoint.ccp(15, 9));
        clanBadge.addChild(l);
        clanBadgeLabel = l;
        btn5.addChild(clanBadge);
        clanBadge.setVisible(false);
        socialButtonsLayer.addChild(btn5);
        
        //store btn
        btn2 = CCMenuItemSprite.item(CCSprite.sprite("store_normal.png", true),
                CCSprite.sprite("store_pressed.png", true),
                new CallFuncDelegate() {
                    @Override
                    public void invoke(Object param) {
                        onStoreClicked(param);
                    }
                }
        , "invoke");
        btn2.setAnchorPoint(0, 0);
        btn2.setPosition(245, 0);
        buildButtonsLayer.addChild(btn2);
        
      //buy btn
        btn2 = CCMenuItemSprite.item(CCSprite.sprite("shop_normal.png", true),
                CCSprite.sprite("shop_pressed.png", true),
                new CallFuncDelegate() {
                    @Override
                    public void invoke(Object param) {
                        onShopClicked(param);
                    }
                }
        , "invoke");
        btn2.setAnchorPoint(0, 0);
        btn2.setPosition(190, 0);
        
        //shop notification
        shopBadge = CCSprite.sprite("badge_green.png");
        // This badge uses a bottom-left anchor at (30,40) and a label at (11,9), unlike the
        // (1,0)-anchored badges on the right group.
        shopBadge.setAnchorPoint(CGPoint.zero());
        shopBadge.setPosition(CGPoint.ccp(30, 40));
        l = CCLabel.makeLabel("1", "fonts/ARLRDBD.TTF", 14);
        l.setAnchorPoint(CGPoint.zero());
        l.setPosition(CGPoint.ccp(11, 9));
        shopBadge.addChild(l);
        
        btn2.addChild(shopBadge);
        shopBadge.setVisible(false);
        buildButtonsLayer.addChild(btn2);
        
        //Get All btn
        final float density2 = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density;
        final CCNode getAllWrapper = CCNode.node();
        // Each wrapper sits on the right screen edge with the same scale as the button groups, so
        // a button at (-90,90) sits 90 scaled units left of and above the bottom-right corner.
        getAllWrapper.setPosition(CCDirector.sharedDirector().winSize().width, 0);
        getAllWrapper.setScale(scale);
        addChild(getAllWrapper);
        
        getAllLayer = CCMenu.menu();
        getAllLayer.setPosition(CGPoint.zero());
        getAllWrapper.addChild(getAllLayer);
        
        CCMenuItemSprite btn6 = CCMenuItemSprite.item(
        		CCSprite.sprite("get_all_button.png"),
        		CCSprite.sprite("get_all_button.png"),
        		new CallFuncDelegate() {
                    @Override
                    public void invoke(Object param) {
                        onGetAllClicked(param);
                    }
                }
        , "invoke");
        btn6.setPosition(-90, 90);
        getAllLayer.addChild(btn6);
        
        // The pulse scales to 1.0 over 0.25 s and then to 1.3 over 0.25 s, giving a 0.5 s
        // repeating throb.
        CCSequence getAllPulse = CCSequence.actions(
        		CCScaleTo.action(0.25f, 1, 1),
        		CCScaleTo.action(0.25f, 1.3f, 1.3f)
        		);
        btn6.runAction(CCRepeatForever.action(getAllPulse));
        
// Repair All Button        
        final CCNode repairAllWrapper = CCNode.node();
        repairAllWrapper.setPosition(CCDirector.sharedDirector().winSize().width, 0);
        repairAllWrapper.setScale(scale);
        addChild(repairAllWrapper);
        
        repairAllLayer = CCMenu.menu();
        repairAllLayer.setPosition(CGPoint.zero());
        repairAllWrapper.addChild(repairAllLayer);
        
        btn6 = CCMenuItemSprite.item(CCSprite.sprite("repair_all_button.png"),
        		CCSprite.sprite("repair_all_button.png"),
        		new CallFuncDelegate() {
                    @Override
                    public void invoke(Object param) {
                        onRepairAllClicked(param);
                    }
                }
        , "invoke");
        btn6.setPosition(-90, 90);
        repairAllLayer.addChild(btn6);
        
        btn6.runAction(CCRepeatForever.action(CCSequence.actions(CCScaleTo.action(0.25f, 1, 1), CCScaleTo.action(0.25f, 1.3f, 1.3f))));
        // Both pulsing buttons start invisible and disabled until a caller asks for them.
        hideGetAll();
        hideRepairAll();
        
        // Observers are only created here; they receive nothing until onEnter registers them.
        createActionListeners();
	}
	
	/**
	 * Placement results (ok, cancel, gift stored to warehouse) bring the panel back, while
	 * starting a road, a building placement or a relocation slides it away. Badge messages re-read
	 * counts. The three update calls at the end seed the badges on creation.
	 */
	protected void createActionListeners() {
		actionListeners = new NotificationObserver[11];
		actionListeners[0] = new NotificationObserver("ActionPlaceOk") {
			@Override
			public void onMessage(Object sender, Object data) {
				showPanel(true);
			}
		};
		
		actionListeners[1] = new NotificationObserver("ActionPlaceCancel") {
			@Override
			public void onMessage(Object sender, Object data) {
				showPanel(true);
			}
		};
		
		actionListeners[2] = new NotificationObserver("ActionPlaceRoad") {
			@Override
			public void onMessage(Object sender, Object data) {
				hidePanel(true);
			}
		};
		
		actionListeners[3] = new NotificationObserver("ActionPlaceBuilding") {
			@Override
			public void onMessage(Object sender, Object data) {
				// While the tutorial runs, placeBuildingDelayed puts the tutorial arrow on this
				// layer, so it is detached here without cleanup before placement begins.
				if (!TutorialController.sharedController().isOver())
					removeChild(TutorialController.sharedController().getArrow(), false);
				hidePanel(true);
			}
		};
		
		actionListeners[4] = new NotificationObserver("ActionRelocateBuilding") {
			@Override
			public void onMessage(Object sender, Object data) {
				if (!TutorialController.sharedController().isOver())
					removeChild(TutorialController.sharedController().getArrow(), false);
				hidePanel(true);
			}
		};
		
		actionListeners[5] = new NotificationObserver("NotifyTutorialStepChanged") {
			@Override
			public void onMessage(Object sender, Object data) {
			}
		};
		
		actionListeners[6] = new NotificationObserver("NotificationSocStatusChanged") {
			@Override
			public void onMessage(Object sender, Object data) {
				updateShopBadge();
			}
		};
		
		
		actionListeners[7] = new NotificationObserver("NotificationGiftCountChanged") {
			@Override
			public void onMessage(Object sender, Object data) {
				// A non-null sender is read as the server-side gift count to add to the local
				// count; without it the badge is recomputed with zero server gifts.
				if (sender != null)
				{
					setGiftCount((Integer)sender);
				}
				else
				{
					updateGiftCount();
				}
			}
		};
		
		actionListeners[8] = new NotificationObserver("NotificationNotifyCountChanged") {
			@Override
			public void onMessage(Object sender, Object data) {
				updateClanCount();
			}
		};
		
		actionListeners[9] = new NotificationObserver("NotificationWallCountChanged") {
			@Override
			public void onMessage(Object sender, Object data) {
				updateSocialCount();
			}
		};
		
		actionListeners[10] = new NotificationObserver("ActionStoreGiftToWarehouse") {
			@Override
			public void onMessage(Object sender, Object data) {
				showPanel(true);
			}
		};
			
		// Each of these queues its work on the OpenGL thread, so the badges update on a later GL
		// event, not within the constructor.
		updateGiftCount();
		updateClanCount();
		updateSocialCount();
	}
	
	/**
	 * Removal must mirror registerActionListeners; removing by fixed index means a new slot in the
	 * array needs its own line here.
	 */
	@Override
	public void onExit() {
		NotificationCenter eventBus = NotificationCenter.defaultCenter();
		eventBus.removeObserver(actionListeners[0]);
		eventBus.removeObserver(actionListeners[1]);
		eventBus.removeObserver(actionListeners[2]);
		eventBus.removeObserver(actionListeners[3]);
		eventBus.removeObserver(actionListeners[4]);
		eventBus.removeObserver(actionListeners[5]);
		eventBus.removeObserver(actionListeners[6]);
		eventBus.removeObserver(actionListeners[7]);
		eventBus.removeObserver(actionListeners[8]);
		eventBus.removeObserver(actionListeners[9]);
		eventBus.removeObserver(actionListeners[10]);
		super.onExit();
	}
	
	/**
	 * Subscribes before the base class enters, so messages posted while the layer is on screen
	 * reach the observers; each enter/exit pair adds and removes the same instances.
	 */
	@Override
	public void onEnter() {
		registerActionListeners();
		super.onEnter();
	}
	
    protected void registerActionListeners() {
    	// The checks cover an override of createActionListeners that leaves the array or some
    	// slots unset.
    	if (actionListeners != null) {
    		NotificationCenter bus = NotificationCenter.defaultCenter();
    		for(NotificationObserver el : actionListeners) {
    			if(el != null)
    				bus.addObserver(el);
    		}
    	}
    }

	/**
	 * Stopping running actions first keeps an unfinished slide from competing with the new one;
	 * the animated move always takes 0.5 s.
	 */
	private void moveLayer(CGPoint pos, boolean animated) {
    	if (animated) {
    		stopAllActions();
    		CCMoveTo a = CCMoveTo.action(0.5f, pos);
    		runAction(a);
    	}
    	else {
    		setPosition(pos);
    	}
    }
    
    /**
     * Applies to both button groups but not to the get-all and repair-all menus, which keep their
     * own enabled state.
     */
    private void setButtonsEnabled(final boolean enabled) {
    	for(CCNode f : buildButtonsLayer.getChildren()) {
			CCMenuItem b = (CCMenuItem) f;
			b.setIsEnabled(enabled);
		}
    	
    	for(CCNode f : socialButtonsLayer.getChildren()) {
			CCMenuItem b = (CCMenuItem) f;
			b.setIsEnabled(enabled);
		}
    }
    
    /**
     * A negative delay does nothing and zero applies at once. A positive delay waits on a
     * one-thread timer, then hands the change to the OpenGL view's event queue so button state is
     * changed on the rendering thread. For example, showPanel(true) passes 700 ms, which is after
     * its 0.5 s slide has finished.
     */
    private void setButtonsEnabledDelayed(final boolean enabled, long delay) {
    	if(delay < 0)
    		return;
    	else if(delay == 0) {
    		setButtonsEnabled(enabled);
    		return;
    	}
    	
    	ScheduledThreadPoolExecutor stpe = new ScheduledThreadPoolExecutor(1);
    	Runnable r = new Runnable() {
			@Override
			public void run() {
				CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
					@Override
					public void run() {
						setButtonsEnabled(enabled);
					}
				});
			}
		};
		stpe.schedule(r, delay, TimeUnit.MILLISECONDS);
		// the already scheduled task still runs; the worker thread ends afterwards
		stpe.shutdown();
    }
    
    /**
     * Buttons are disabled before the slide starts, so no tap is accepted while the panel moves
     * 250 units down out of view.
     */
    public void hidePanel(boolean animated) {
    	setButtonsEnabledDelayed(false, 0);
    	
    	moveLayer(CGPoint.make(0, -250), animated);
    }
    
    /**
     * When animated, the buttons stay disabled for 700 ms, longer than the 0.5 s slide, so taps
     * during the move are ignored; without animation they are enabled immediately.
     */
    public void showPanel(boolean animated) {
    	setButtonsEnabledDelayed(true, animated ? 700 : 0);
    	
    	moveLayer(CGPoint.make(0, 0), animated);
    }
    
    /**
     * Visibility and enabled state change together, so a hidden button cannot be tapped.
     */
    public void showGetAll() {
    	
    	for(CCNode f : getAllLayer.getChildren()) {
			CCMenuItem b = (CCMenuItem) f;
			b.setIsEnabled(true);
		}
    	getAllLayer.setVisible(true);
    }
    
    public void hideGetAll() {
    	for(CCNode f : getAllLayer.getChildren()) {
			CCMenuItem b = (CCMenuItem) f;
			b.setIsEnabled(false);
		}
    	getAllLayer.setVisible(false);
    }
    
    public void showRepairAll() {
    	for(CCNode f : repairAllLayer.getChildren()) {
			CCMenuItem b = (CCMenuItem) f;
			b.setIsEnabled(true);
		}
    	repairAllLayer.setVisible(true);
    }
    
    public void hideRepairAll() {
    	for(CCNode f : repairAllLayer.getChildren()) {
			CCMenuItem b = (CCMenuItem) f;
			b.setIsEnabled(false);
		}
    	repairAllLayer.setVisible(false);
    }
    
    /**
     * The shop opens once the tutorial is finished, or during a tutorial step that allows it.
     */
    public void onBuildClicked(Object param) {
        // All of these actions are ignored while visiting another island (guest mode).
        if (ServiceLocator.getGameService().isGuestMode())
            return;

        if (TutorialController.sharedController().isOver() || TutorialController.sharedController().canOpenShop()) {
        	SoundSystem.playSound(R.raw.mouse_click);
        	openShop();
        }
    }
    
    /**
     * The panel hides after asking for the shop; it returns when a placement ok or cancel message
     * arrives.
     */
    public void  openShop()
    {
    	NotificationCenter.defaultCenter().postNotification("ActionShowShop", null, null);
        hidePanel(true);
    }
    
    /**
     * During the tutorial a road tap places nothing. After it, ActionPlaceRoad also reaches this
     * panel's own observer, which hides the panel.
     */
    public void onRoadClicked(Object param) {
        if (ServiceLocator.getGameService().isGuestMode())
            return;

        if (!TutorialController.sharedController().isOver()) {
        	TutorialController.sharedController().currentStep();
        } else {
        	SoundSystem.playSound(R.raw.mouse_click);
        	NotificationCenter.defaultCenter().postNotification("ActionPlaceRoad", null, null);
        }
    }
    
    /**
     * Posts the removal mode and hides the panel; it does nothing during the tutorial or in guest
     * mode.
     */
    public void onDestroyClicked(Object param) {
        if (!ServiceLocator.getGameService().isGuestMode() && TutorialController.sharedController().isOver()) {
            SoundSystem.playSound(R.raw.mouse_click);
            NotificationCenter eb = NotificationCenter.defaultCenter();
            eb.postNotification("ActionRemoveStuff", null, null);

            hidePanel(true);
        }
    }
    
    /**
     * The shop button opens the extra window through actionExtra, not the build shop.
     */
    public void onShopClicked(Object param) {
        if (!ServiceLocator.getGameService().isGuestMode() && TutorialController.sharedController().isOver()) {
            actionExtra(param);
            SoundSystem.playSound(R.raw.mouse_click);
        }
    }
    
    /**
     * An unregistered player is sent through registration, whose listener opens the leaderboard
     * afterwards.
     */
    public void onRatingsClicked(Object param) {
        if (ServiceLocator.getGameService().isGuestMode())
            return;

        if (TutorialController.sharedController().isOver()) {
            if(ServiceLocator.getSocial().isPlayerRegistered()) {
            	LeaderboardWindow.showDialog();
            }
            else {
            	RegisterWindow.show(new RegisterWindow.RegisterListener() {
					@Override
					public void showWindow() {
						LeaderboardWindow.showDialog();
					}
				});
            }
        }
    }
    
    /**
     * Players below level 5 get a warning alert. Unregistered players register first, and the
     * listener calls this method again with null so every check repeats. Otherwise the clan
     * building state decides: 1 shows an in-progress alert, 3 asks the server for the clan status,
     * and any other value (for example 0 or 2) opens ClanInitWindow(true).
     */
    public void onClanClicked(Object sender) {
        if (ServiceLocator.getGameService().isGuestMode())
            return;

        if(TutorialController.sharedController().isOver()) {
        	// Firstly, hide "Clan" button tutorial arrow
    		hideTutorialArrow();
    		
    		updateClanCount();
    		if(ServiceLocator.getProfileState().getLevel() < 5) {
    			AlertLayer.showAlert(
    					Game.getStringById(R.string.warningTitleText),
    					Game.getStringById(R.string.clan_too_low_level_text),
    					Game.getStringById(R.string.buttonOkText),
    					null);
    		}
    		else if(!ServiceLocator.getSocial().isPlayerRegistered()) {
            	RegisterWindow.show(new RegisterWindow.RegisterListener() {
					@Override
					public void showWindow() {
						onClanClicked(null);
					}
				});
            }
        	else {
        		int status = ServiceLocator.getClanManager().getClanBuildingState();
        		if(status != 3 && status != 1) {
		    		ClanInitWindow.show(true);
        		}
        		else if(status == 1) {
        			AlertLayer.showAlert(
        					Game.getStringById(R.string.warningTitleText),
        					Game.getStringById(R.string.clan_hall_build_in_progress),
        					Game.getStringById(R.string.buttonOkText),
        					null);
        		}
        		else if(status == 3) {
        			// On success, a null or empty clan id means the player has no clan, so the
        			// init window opens; otherwise the clan info opens. A failed request shows
        			// nothing.
        			ClanManager.RequestDelegate callback = new ClanManager.RequestDelegate() {
	        			
	        			@Override
	        			public void onSuccess(Object obj) {
	        				if(ServiceLocator.getClanManager().getPlayerClanId() == null || ServiceLocator.getClanManager().getPlayerClanId().equals(""))
	        					ClanInitWindow.show(false);
	        				else
	        					ClanInfoWindow.show();
	        			}
	        			
	        			@Override
	        			public void onError() {
	        				
	        			}
	        		};

	        		ServiceLocator.getClanManager().clanStatus(callback);
        		}
        	}
        }
    }
    
    /**
     * The blink is the highlight used by highlightShop and enableBlinkNode.
     */
    public void setBuildButtonActive(boolean active) {
    	if (active) {
    		Helpers.enableBlinkNode(buildButton);
    	} else {
    		Helpers.disableBlinkNode(buildButton);
    	}
    }
    
    public void placeBuilding(boolean active) {
    	placeBuildingDelayed(active, 0);
    }
    
    /**
     * Moves the shared tutorial arrow from its current parent onto this layer, above the centre of
     * the build button. The button's coordinates live in the scaled left group, so they are
     * multiplied by the stretch scale while the arrow itself is reset to scale 1. Example: button
     * at (0,0), size 70x60, arrow height 40 and scale 1.5 give ((0+35)*1.5, (0+60+40+10)*1.5) =
     * (52.5, 165).
     */
    public void placeBuildingDelayed(boolean active, long delay) {
    	if (active) {
    		CGPoint.zero();
    		
			final float scale = GraphicsManager.getStretchMultiplier();
    		final CCNode tutorialNode = TutorialController.sharedController().getArrow();
    		setBuildButtonActive(true);
        	tutorialNode.setAnchorPoint(0, 0);
        	// Passing false keeps the arrow's running actions when it is detached.
        	tutorialNode.removeFromParentAndCleanup(false);
        	tutorialNode.setScale(1);
        	tutorialNode.setPosition(CGPoint.ccp((buildButton.getPosition().x + buildButton.getContentSize().width/2) * scale,
        										   (buildButton.getPosition().y + buildButton.getContentSize().height + tutorialNode.getContentSize().height + 10) * scale));
        	// The delay is in milliseconds and schedule takes seconds, so 1500 ms becomes 1.5 s.
        	// The callback unschedules itself so the arrow is added only once.
        	if(delay <= 0)
        		addChild(tutorialNode);
        	else {
        		UpdateCallback tick = new UpdateCallback() {
					
					@Override
					public void update(float arg0) {
						addChild(tutorialNode);
						unschedule(this);
					}
				};
				schedule(tick, delay/1000f);
        	}
        } else {
        	setBuildButtonActive(false);
        }
    }
    
    /**
     * The shop badge follows the blog-updated flag, not a count.
     */
    private void updateShopBadge() {
    	boolean nShow = ServiceLocator.getSocial().isBlogUpdated();
    	shopBadge.setVisible(nShow);
    }

    /**
     * Opens the warehouse only after the tutorial and outside guest mode.
     */
    public void onStoreClicked(Object sender) {
    	if (TutorialController.sharedController().isOver() && !ServiceLocator.getGameService().isGuestMode()) {
			// open warehouse
    		WarehouseWindow.show();
		}
    }
    
    /**
     * Plays the click sound, then opens the gift panel directly or after registration.
     */
    public void onPresentClicked(Object sender) {
        if (ServiceLocator.getGameService().isGuestMode())
            return;

        if (TutorialController.sharedController().isOver()) {
            SoundSystem.playSound(R.raw.mouse_click);
            if(ServiceLocator.getSocial().isPlayerRegistered())
            {
            	GiftPanel.showDialog();
            }
            else
            {
            	RegisterWindow.show(new RegisterWindow.RegisterListener() {
					@Override
					public void showWindow() {
		            	GiftPanel.showDialog();
					}
				});
            }
        }
    }
    
    
    /**
     * Recomputes the badge from the local gift count alone, with zero server gifts added.
     */
    public void updateGiftCount() {
    	setGiftCount(0);
    }
    
    /**
     * Runs on the OpenGL thread. The total is serverGifts plus the local gift count; if the gift
     * manager is missing, the caught exception leaves the total at 0 and the badge hides. Totals
     * below 99 are shown as a number, so 5 shows "5", while 99 or more (for example 120) shows
     * "!".
     */
    public void setGiftCount(final int serverGifts) {
    	CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
			@Override
			public void run() {
				int giftsCount = 0;
		        try {
					giftsCount = serverGifts + ServiceLocator.getSocial().gifts().getGiftsCount();
				} catch (NullPointerException e) {
					Log.e("makeGiftLabel", "null for giftmanager");
				}

		        if(giftsCount != 0) {
		        	presentBadge.setVisible(true);
		        	if(giftsCount < 99)
		        		presentBadgeLabel.setString(String.format("%d", giftsCount));
		        	else
		        		presentBadgeLabel.setString("!");
		        }
		        else {
		        	presentBadge.setVisible(false);
		        }
		        
		       Log.e("MainPanel", "giftsCount = " + giftsCount);
			}
    	});
    }
    
    /**
     * Same pattern as setGiftCount, driven by the clan wall message count: zero hides the badge, 1
     * to 98 shows the number, 99 and up shows "!".
     */
    public void updateClanCount() {
    	CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
			@Override
			public void run() {
				int clanCount = ServiceLocator.getSocial().getClanWallMsgCount();

		        if(clanCount != 0) {
		        	clanBadge.setVisible(true);
		        	if(clanCount < 99)
		        		clanBadgeLabel.setString(String.format("%d", clanCount));
		        	else
		        		clanBadgeLabel.setString("!");
		        }
		        else {
		        	clanBadge.setVisible(false);
		        }
		        
		       Log.e("MainPanel", "clanCount = " + clanCount);
			}
    	});
    }
    
    /**
     * Same pattern again for the player's wall message count on the friends button.
     */
    public void updateSocialCount() {
    	CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
			@Override
			public void run() {
				int socialMsgCount = ServiceLocator.getSocial().getWallMsgCount();

		        if(socialMsgCount != 0) {
		        	socialBadge.setVisible(true);
		        	if(socialMsgCount < 99)
		        		socialBadgeLabel.setString(String.format("%d", socialMsgCount));
		        	else
		        		socialBadgeLabel.setString("!");
		        }
		        else {
		        	socialBadge.setVisible(false);
		        }
		        
		       Log.e("MainPanel", "socialMsgCount = " + socialMsgCount);
			}
    	});
    }
    
    /**
     * Registered players have the wall count reset to 0 when the panel opens; the registration
     * path opens the panel without resetting it.
     */
    public void onFriendsClicked(Object sender) {
    	if (ServiceLocator.getGameService().isGuestMode())
            return;

    	if(TutorialController.sharedController().isOver()) {
    		SoundSystem.playSound(R.raw.mouse_click);
    		if(ServiceLocator.getSocial().isPlayerRegistered()) {
    			SocialityPanel.show();
    			ServiceLocator.getSocial().setWallMsgCount(0);
    		}
    		else {
    			RegisterWindow.show(new RegisterWindow.RegisterListener() {
					@Override
					public void showWindow() {
						SocialityPanel.show();
					}
				});
    		}
    	}
    }
    
    /**
     * A positive value of the free-collect buff collects at once with no charge. Otherwise a
     * confirmation alert appears, OK collects with a charge and Cancel does nothing.
     */
    public void onGetAllClicked(Object sender) {
    	// A positive buff value collects for free without the confirmation.
    	if (ServiceLocator.getBonuses().valueForBuffParam("global_get_all_free_buff") > 0) {
    		collectAll(true);
    	}
    	else {
    		String title = Game.getStringById("extraIncomeAllTextHD");
    		String text = Game.getStringById("collectAllAcceptText");
    		String butOk = Game.getStringById("buttonOkText");
    		String butCancel = Game.getStringById("buttonCancelText");
    		AlertLayer.OnClickListener callback = new AlertLayer.OnClickListener() {
    			@Override
    			public void onClick() {
    				collectAll(false);
    			}
    		};
    		AlertLayer.showAlert(title, text, butOk, callback, butCancel, null);
    	}
    }

    /**
     * The collection and the save that follows run together on the OpenGL thread, in that order,
     * so the saved game includes the collected income.
     */
    private void collectAll(final boolean withoutCharge) {
    	CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
    		@Override
    		public void run() {
    			ServiceLocator.getMap().getController().collectAll(withoutCharge);
    			ServiceLocator.getGameService().saveGame();
    		}
    	});
    }
    
    /**
     * After confirmation the repair and the save run on the OpenGL thread in that order; Cancel
     * does nothing.
     */
    public void onRepairAllClicked(Object sender) {
    	String title = Game.getStringById("repairAllAcceptTitle");
    	String text = Game.getStringById("repairAllAcceptText");
    	String butOk = Game.getStringById("buttonOkText");
    	String butCancel = Game.getStringById("buttonCancelText");
    	AlertLayer.OnClickListener callback = new AlertLayer.OnClickListener() {
    		@Override
    		public void onClick() {
    	    	CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
    	    		@Override
    	    		public void run() {
    	    			ServiceLocator.getMap().getController().repairAll();
    	    			ServiceLocator.getGameService().saveGame();
    	    		}
    	    	});
    		}
    	};
    	AlertLayer.showAlert(title, text, butOk, callback, butCancel, null);
    }
    
    /**
     * Sets the flag so hideTutorialArrow, called on the next clan tap, knows to hide the arrow.
     */
    public void showTutorialArrow() {
    	tutorialArrowShown = true;
    	tutorialArrow.setVisible(true);
    }
    
    public void hideTutorialArrow() {
    	if(tutorialArrowShown) {
    		tutorialArrowShown = false;
    		tutorialArrow.setVisible(false);
    	}
    }

	/**
	 * Hides only the badge; it reappears the next time the social status message finds the blog
	 * updated.
	 */
	public void hideShopBadge() {
		shopBadge.setVisible(false);
	}

	/**
	 * The blog badge and the shop badge are the same sprite.
	 */
	public void hideBlogBadge() {
		hideShopBadge();
	}

	public void actionExtra(Object sender) {
		ExtraWindow.showDialog();
	}

	/**
	 * Both this and enableBlinkNode control the blink on the build button.
	 */
	public void highlightShop(boolean active) {
		setBuildButtonActive(active);
	}

	public void enableBlinkNode(boolean active) {
		setBuildButtonActive(active);
	}

	/**
	 * Posts the shop request and hides the panel, the same as a build tap but without the guest
	 * and tutorial checks.
	 */
	public void showShop() {
		openShop();
	}

	/**
	 * Shows the bobbing arrow on the clan button.
	 */
	public void showClanArrow() {
		showTutorialArrow();
	}

	/**
	 * These four methods forward to the show and hide methods that change the pulsing buttons'
	 * visibility and enabled state together.
	 */
	public void showCollectAllPanel() {
		showGetAll();
	}

	public void hideCollectAllPanel() {
		hideGetAll();
	}

	public void showRepairAllPanel() {
		showRepairAll();
	}

	public void hideRepairAllPanel() {
		hideRepairAll();
	}
}
