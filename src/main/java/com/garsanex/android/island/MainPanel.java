package com.garsanex.android.island;

import android.util.Log;

import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.common.NoOpCallback;
import com.garsanex.android.island.clan2.ClanManager;
import com.garsanex.android.island.dialogs.GiftDialog2;
import com.garsanex.android.island.dialogs.IslandNameDialog;
import com.garsanex.android.island.dialogs.RatingsDialog;
import com.garsanex.android.island.dialogs.ShopDialog;
import com.garsanex.android.island.dialogs.WarehouseDialog;
import com.garsanex.android.island.dialogs.WindowUtils;
import com.garsanex.android.island.clan.ClanBuildDialog;
import com.garsanex.android.island.clan.ClanTabsDialog;
import com.garsanex.android.island.render.DisplaySettings;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.a.d.i;
import org.cocos2d.a.d.j;
import org.cocos2d.a.d.m;
import org.cocos2d.a.d.n;
import org.cocos2d.f.b;
import org.cocos2d.g.c;
import org.cocos2d.h.d;
import org.cocos2d.h.f;
import org.cocos2d.h.g;

public class MainPanel extends b {
	private c buildButton;
	private c roadButton;
	private org.cocos2d.g.a_2 buildButtonsLayer;
	private org.cocos2d.g.a_2 getAllLayer;
	private org.cocos2d.g.a_2 repairAllLayer;
	
	private g socialBadge;
	private d socialBadgeLabel;
	private g presentBadge;
	private d presentBadgeLabel;
	private g clanBadge;
	private d clanBadgeLabel;
	private g shopBadge;
	
	private g tutorialArrow;
	private boolean tutorialArrowShown = false;
	
	private EventListener actionListeners[];
	private org.cocos2d.g.a_2 socialButtonsLayer;
	
	public MainPanel() {
		setAnchorPoint(0, 0);
		org.cocos2d.h.c.h().b().getResources().getDisplayMetrics();
        float scale = DisplaySettings.getScale();
        f rightLayer = f.node();
        f leftLayer = f.node();
        leftLayer.setScale(scale);
        rightLayer.setScale(scale);
        rightLayer.setPosition(org.cocos2d.h.c.h().j().a, 0);
        addChild(rightLayer);
        addChild(leftLayer);
        
        g leftBack = g.a("main_menu_back.png", true);
        leftBack.setAnchorPoint(0, 0);
        leftBack.setPosition(-101,-12);
        leftLayer.addChild(leftBack);
        
        g rightBack = g.a("main_menu_back.png", true);
        // The right background reuses the left image, flipped by a negative x scale; anchor 1
        // keeps it growing leftward from its position.
        rightBack.setScaleX(-1);
        rightBack.setAnchorPoint(1, 0);
        rightBack.setPosition(-230,-12);
        rightLayer.addChild(rightBack);
        
        buildButtonsLayer = org.cocos2d.g.a_2.a();
        buildButtonsLayer.setPosition(org.cocos2d.m.d.a());
        leftLayer.addChild(buildButtonsLayer);
        
        socialButtonsLayer = org.cocos2d.g.a_2.a();
        socialButtonsLayer.setPosition(org.cocos2d.m.d.a());
        rightLayer.addChild(socialButtonsLayer);
        
        //build btn
        c btn = c.a(g.a("build_normal.png", true),
                g.a("build_pressed.png", true),
                new NoOpCallback() {
                    @Override
                    public void invoke(Object param) {
                        onBuildClicked(param);
                    }
                }
        , "invoke");
        btn.setAnchorPoint(0, 0);
        btn.setPosition(0, 0);
        buildButtonsLayer.addChild(btn);
        this.buildButton = btn;
        
        //road btn
        c btn2 = c.a(g.a("road_normal.png", true),
                g.a("road_pressed.png", true),
                new NoOpCallback() {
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
        btn2 = c.a(g.a("destroy_normal.png", true),
                g.a("destroy_pressed.png", true),
                new NoOpCallback() {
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
        btn2 = c.a(
        		g.c("friends_normal.png"),
        		g.c("friends_pressed.png"),
        		new NoOpCallback() {
                    @Override
                    public void invoke(Object param) {
                        onFriendsClicked(param);
                    }
                }
        , "invoke");
        btn2.setAnchorPoint(1, 0);
        btn2.setPosition(0,0);
        
        //social badge
        socialBadge = g.c("badge_green.png");
        socialBadge.setAnchorPoint(1, 0);
        socialBadge.setPosition(org.cocos2d.m.d.a(60, 40));
        d l = d.a("1", "fonts/ARLRDBD.TTF", 14);
        l.setAnchorPoint(0.5f, 0);
        l.setPosition(org.cocos2d.m.d.a(15, 9));
        socialBadge.addChild(l);
        socialBadgeLabel = l;
        
        btn2.addChild(socialBadge);
        // All badges are created with placeholder text "1" and stay hidden until an update finds a
        // nonzero count.
        socialBadge.setVisible(false);
        
        socialButtonsLayer.addChild(btn2);

        //rating btn
        c btn3 = c.a(g.c("ratings_normal.png"),
                g.c("ratings_pressed.png"),
                new NoOpCallback() {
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
        c btn4 = c.a(g.c("present_normal.png"),
        		g.c("present_pressed.png"),
                new NoOpCallback() {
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
        presentBadge = g.c("badge_green.png");
        presentBadge.setAnchorPoint(1,0);
        presentBadge.setPosition(org.cocos2d.m.d.a(60, 40));
        l = d.a("1", "fonts/ARLRDBD.TTF", 14);
        l.setAnchorPoint(0.5f, 0);
        l.setPosition(org.cocos2d.m.d.a(15, 9));
        presentBadge.addChild(l);
        presentBadgeLabel = l;
        btn4.addChild(presentBadge);
        presentBadge.setVisible(false);
        
      //clan btn
        c btn5 = c.a(
        		g.c("clan_normal.png"),
        		g.c("clan_pressed.png"),
        		new NoOpCallback() {
                    @Override
                    public void invoke(Object param) {
                        onClanClicked(param);
                    }
                }
        , "invoke");
        
        btn5.setAnchorPoint(1, 0);
        btn5.setPosition(-167, 0);
        socialButtonsLayer.addChild(btn5);

        
        final float density = org.cocos2d.h.c.h().b().getResources().getDisplayMetrics().density;
        tutorialArrow = g.c("tut_arrow_0.png");
        tutorialArrow.setAnchorPoint(1, 0);
        tutorialArrow.setPosition(56, 70);
        btn5.addChild(tutorialArrow);
        tutorialArrow.setVisible(false);
        
        i a1 = i.a(0.5f, org.cocos2d.m.d.a(0,-20));
        n a2 = n.a(a1, a1.g());
        org.cocos2d.a.a.c _aRep = org.cocos2d.a.a.c.a(a2);
        tutorialArrow.runAction(_aRep);
        
        //clan notification label
        clanBadge = g.c("badge_green.png");
        clanBadge.setAnchorPoint(1,0);
        clanBadge.setPosition(org.cocos2d.m.d.a(60, 40));
        l = d.a("1", "fonts/ARLRDBD.TTF", 14);
        l.setAnchorPoint(0.5f, 0);
        l.setPosition(org.cocos2d.m.d.a(15, 9));
        clanBadge.addChild(l);
        clanBadgeLabel = l;
        btn5.addChild(clanBadge);
        clanBadge.setVisible(false);
        socialButtonsLayer.addChild(btn5);
        
        //store btn
        btn2 = c.a(g.a("store_normal.png", true),
                g.a("store_pressed.png", true),
                new NoOpCallback() {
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
        btn2 = c.a(g.a("shop_normal.png", true),
                g.a("shop_pressed.png", true),
                new NoOpCallback() {
                    @Override
                    public void invoke(Object param) {
                        onShopClicked(param);
                    }
                }
        , "invoke");
        btn2.setAnchorPoint(0, 0);
        btn2.setPosition(190, 0);
        
        //shop notification
        shopBadge = g.c("badge_green.png");
        // The shop badge is anchored and placed differently from the other three badges because it
        // sits on a smaller button.
        shopBadge.setAnchorPoint(org.cocos2d.m.d.b());
        shopBadge.setPosition(org.cocos2d.m.d.a(30, 40));
        l = d.a("1", "fonts/ARLRDBD.TTF", 14);
        l.setAnchorPoint(org.cocos2d.m.d.b());
        l.setPosition(org.cocos2d.m.d.a(11, 9));
        shopBadge.addChild(l);
        
        btn2.addChild(shopBadge);
        shopBadge.setVisible(false);
        buildButtonsLayer.addChild(btn2);
        
        //Get All btn
        final float density2 = org.cocos2d.h.c.h().b().getResources().getDisplayMetrics().density;
        final f getAllWrapper = f.node();
        getAllWrapper.setPosition(org.cocos2d.h.c.h().j().a, 0);
        getAllWrapper.setScale(scale);
        addChild(getAllWrapper);
        
        getAllLayer = org.cocos2d.g.a_2.a();
        getAllLayer.setPosition(org.cocos2d.m.d.a());
        getAllWrapper.addChild(getAllLayer);
        
        c btn6 = c.a(
        		g.c("get_all_button.png"),
        		g.c("get_all_button.png"),
        		new NoOpCallback() {
                    @Override
                    public void invoke(Object param) {
                        onGetAllClicked(param);
                    }
                }
        , "invoke");
        btn6.setPosition(-90, 90);
        getAllLayer.addChild(btn6);
        
        // The pulse scales between 1 and 1.3, taking 0.25 s each way, and repeats.
        n getAllPulse = n.a(
        		m.a(0.25f, 1, 1),
        		m.a(0.25f, 1.3f, 1.3f)
        		);
        btn6.runAction(org.cocos2d.a.a.c.a(getAllPulse));
        
// Repair All Button        
        final f repairAllWrapper = f.node();
        repairAllWrapper.setPosition(org.cocos2d.h.c.h().j().a, 0);
        repairAllWrapper.setScale(scale);
        addChild(repairAllWrapper);
        
        repairAllLayer = org.cocos2d.g.a_2.a();
        repairAllLayer.setPosition(org.cocos2d.m.d.a());
        repairAllWrapper.addChild(repairAllLayer);
        
        btn6 = c.a(g.c("repair_all_button.png"),
        		g.c("repair_all_button.png"),
        		new NoOpCallback() {
                    @Override
                    public void invoke(Object param) {
                        onRepairAllClicked(param);
                    }
                }
        , "invoke");
        btn6.setPosition(-90, 90);
        repairAllLayer.addChild(btn6);
        
        btn6.runAction(org.cocos2d.a.a.c.a(n.a(m.a(0.25f, 1, 1), m.a(0.25f, 1.3f, 1.3f))));
        // Both bulk buttons start hidden and disabled; the show methods bring them back.
        hideGetAll();
        hideRepairAll();
        
        createActionListeners();
	}
	
	protected void createActionListeners() {
		// The size must match the highest index used, 10, plus one. registerActionListeners skips
		// null slots, so a gap does no harm.
		actionListeners = new EventListener[11];
		actionListeners[0] = new EventListener("ActionPlaceOk") {
			@Override
			public void onEvent(Object sender, Object data) {
				showPanel(true);
			}
		};
		
		actionListeners[1] = new EventListener("ActionPlaceCancel") {
			@Override
			public void onEvent(Object sender, Object data) {
				showPanel(true);
			}
		};
		
		actionListeners[2] = new EventListener("ActionPlaceRoad") {
			@Override
			public void onEvent(Object sender, Object data) {
				hidePanel(true);
			}
		};
		
		actionListeners[3] = new EventListener("ActionPlaceBuilding") {
			@Override
			public void onEvent(Object sender, Object data) {
				// While the tutorial runs, its node is taken off this panel so it does not stay
				// above the build button during placement.
				if (!TutorialManager.getInstance().isOver())
					removeChild(TutorialManager.getInstance().getTutorialNode(), false);
				hidePanel(true);
			}
		};
		
		actionListeners[4] = new EventListener("ActionRelocateBuilding") {
			@Override
			public void onEvent(Object sender, Object data) {
				if (!TutorialManager.getInstance().isOver())
					removeChild(TutorialManager.getInstance().getTutorialNode(), false);
				hidePanel(true);
			}
		};
		
		actionListeners[5] = new EventListener("NotifyTutorialStepChanged") {
			@Override
			public void onEvent(Object sender, Object data) {
			}
		};
		
		actionListeners[6] = new EventListener("NotificationSocStatusChanged") {
			@Override
			public void onEvent(Object sender, Object data) {
				updateShopBadge();
			}
		};
		
		
		actionListeners[7] = new EventListener("NotificationGiftCountChanged") {
			@Override
			public void onEvent(Object sender, Object data) {
				// A non-null sender carries the server gift count as an Integer. Null means only
				// the local count is shown.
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
		
		actionListeners[8] = new EventListener("NotificationNotifyCountChanged") {
			@Override
			public void onEvent(Object sender, Object data) {
				updateClanCount();
			}
		};
		
		actionListeners[9] = new EventListener("NotificationWallCountChanged") {
			@Override
			public void onEvent(Object sender, Object data) {
				updateSocialCount();
			}
		};
		
		actionListeners[10] = new EventListener("ActionStoreGiftToWarehouse") {
			@Override
			public void onEvent(Object sender, Object data) {
				showPanel(true);
			}
		};
			
		// Badges are filled once at creation so they are correct before any count-changed event
		// comes in.
		updateGiftCount();
		updateClanCount();
		updateSocialCount();
	}
	
	@Override
	public void onExit() {
		EventBus eventBus = EventBus.getInstance();
		eventBus.removeListener(actionListeners[0]);
		eventBus.removeListener(actionListeners[1]);
		eventBus.removeListener(actionListeners[2]);
		eventBus.removeListener(actionListeners[3]);
		eventBus.removeListener(actionListeners[4]);
		eventBus.removeListener(actionListeners[5]);
		eventBus.removeListener(actionListeners[6]);
		super.onExit();
	}
	
	@Override
	public void onEnter() {
		// Listeners are registered before the node enters, so events sent during entry already
		// reach this panel.
		registerActionListeners();
		super.onEnter();
	}
	
    protected void registerActionListeners() {
    	if (actionListeners != null) {
    		EventBus bus = EventBus.getInstance();
    		for(EventListener el : actionListeners) {
    			if(el != null)
    				bus.addListener(el);
    		}
    	}
    }

	private void moveLayer(org.cocos2d.m.d pos, boolean animated) {
    	if (animated) {
    		// Stopping running actions first keeps a show and a hide from sliding the panel at the
    		// same time when they come in quick succession.
    		stopAllActions();
    		j a = j.b(0.5f, pos);
    		runAction(a);
    	}
    	else {
    		setPosition(pos);
    	}
    }
    
    /**
     * Every child of both button layers is cast to a button, so those layers must only ever hold
     * buttons; badges and the tutorial arrow hang off the buttons themselves, not the layers.
     */
    private void setButtonsEnabled(final boolean enabled) {
    	for(f f : buildButtonsLayer.getChildren()) {
			org.cocos2d.g.b b = (org.cocos2d.g.b) f;
			b.a(enabled);
		}
    	
    	for(f f : socialButtonsLayer.getChildren()) {
			org.cocos2d.g.b b = (org.cocos2d.g.b) f;
			b.a(enabled);
		}
    }
    
    private void setButtonsEnabledDelayed(final boolean enabled, long delay) {
    	// A negative delay does nothing at all, and zero applies the state on the spot without
    	// starting a thread.
    	if(delay < 0)
    		return;
    	else if(delay == 0) {
    		setButtonsEnabled(enabled);
    		return;
    	}
    	
    	// The delayed re-enable runs once on a single worker thread, and the worker hands the
    	// actual change back through the same runner the badge updates use.
    	ScheduledThreadPoolExecutor stpe = new ScheduledThreadPoolExecutor(1);
    	Runnable r = new Runnable() {
			@Override
			public void run() {
				org.cocos2d.h.c.h().f().a(new Runnable() {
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
    
    public void hidePanel(boolean animated) {
    	// Hiding disables the buttons with no delay, so a tap during the slide-out cannot open
    	// anything.
    	setButtonsEnabledDelayed(false, 0);
    	
    	// The panel slides 250 units down to move off screen; showPanel moves it back to the
    	// origin.
    	moveLayer(org.cocos2d.m.d.c(0, -250), animated);
    }
    
    public void showPanel(boolean animated) {
    	// The 700 ms wait is longer than the 0.5 s slide in moveLayer, so an animated show keeps
    	// the buttons disabled until the panel is back in place; a non-animated show enables them
    	// at once.
    	setButtonsEnabledDelayed(true, animated ? 700 : 0);
    	
    	moveLayer(org.cocos2d.m.d.c(0, 0), animated);
    }
    
    public void showGetAll() {
    	
    	// The buttons are enabled together with visibility, so a hidden bulk button cannot be
    	// tapped.
    	for(f f : getAllLayer.getChildren()) {
			org.cocos2d.g.b b = (org.cocos2d.g.b) f;
			b.a(true);
		}
    	getAllLayer.setVisible(true);
    }
    
    public void hideGetAll() {
    	for(f f : getAllLayer.getChildren()) {
			org.cocos2d.g.b b = (org.cocos2d.g.b) f;
			b.a(false);
		}
    	getAllLayer.setVisible(false);
    }
    
    public void showRepairAll() {
    	for(f f : repairAllLayer.getChildren()) {
			org.cocos2d.g.b b = (org.cocos2d.g.b) f;
			b.a(true);
		}
    	repairAllLayer.setVisible(true);
    }
    
    public void hideRepairAll() {
    	for(f f : repairAllLayer.getChildren()) {
			org.cocos2d.g.b b = (org.cocos2d.g.b) f;
			b.a(false);
		}
    	repairAllLayer.setVisible(false);
    }
    
    public void onBuildClicked(Object param) {
        // All of these actions are ignored while the game controller reports being online.
        if (ServiceLocator.getGameController().isOnline())
            return;

        // Unlike the other buttons, build also works during the tutorial once the tutorial allows
        // input.
        if (TutorialManager.getInstance().isOver() || TutorialManager.getInstance().isInputAllowed()) {
        	SoundManager.playEffect(R.raw.mouse_click);
        	openShop();
        }
    }
    
    public void  openShop()
    {
    	EventBus.getInstance().notifyListeners("ActionShowShop", null, null);
        hidePanel(true);
    }
    
    public void onRoadClicked(Object param) {
        if (ServiceLocator.getGameController().isOnline())
            return;

        if (!TutorialManager.getInstance().isOver()) {
        	TutorialManager.getInstance().getCurrentStepId();
        } else {
        	SoundManager.playEffect(R.raw.mouse_click);
        	EventBus.getInstance().notifyListeners("ActionPlaceRoad", null, null);
        }
    }
    
    public void onDestroyClicked(Object param) {
        if (!ServiceLocator.getGameController().isOnline() && TutorialManager.getInstance().isOver()) {
            SoundManager.playEffect(R.raw.mouse_click);
            EventBus eb = EventBus.getInstance();
            eb.notifyListeners("ActionRemoveStuff", null, null);

            hidePanel(true);
        }
    }
    
    public void onShopClicked(Object param) {
        if (!ServiceLocator.getGameController().isOnline() && TutorialManager.getInstance().isOver()) {
            ShopDialog.show();
            SoundManager.playEffect(R.raw.mouse_click);
        }
    }
    
    public void onRatingsClicked(Object param) {
        if (ServiceLocator.getGameController().isOnline())
            return;

        if (TutorialManager.getInstance().isOver()) {
            if(ServiceLocator.getSocialService().isSocialConnected()) {
            	RatingsDialog.open();
            }
            else {
            	IslandNameDialog.show(new IslandNameDialog.Callback() {
					@Override
					public void onComplete() {
						RatingsDialog.open();
					}
				});
            }
        }
    }
    
    public void onClanClicked(Object sender) {
        if (ServiceLocator.getGameController().isOnline())
            return;

        if(TutorialManager.getInstance().isOver()) {
        	// Firstly, hide "Clan" button tutorial arrow
    		hideTutorialArrow();
    		
    		updateClanCount();
    		// Players below level 5 only get a warning and cannot reach any clan dialog.
    		if(ServiceLocator.getUserProfile().getLevel() < 5) {
    			MessageDialog.show(
    					IslandGameController.getLocalizedStringById(R.string.warningTitleText),
    					IslandGameController.getLocalizedStringById(R.string.clan_too_low_level_text),
    					null,
    					null,
    					IslandGameController.getLocalizedStringById(R.string.buttonOkText),
    					null);
    		}
    		else if(!ServiceLocator.getSocialService().isSocialConnected()) {
            	IslandNameDialog.show(new IslandNameDialog.Callback() {
					@Override
					public void onComplete() {
						// Once naming is done, the whole click runs again, so the level and
						// connection checks are repeated before anything opens.
						onClanClicked(null);
					}
				});
            }
        	else {
        		// Status 1 only shows the build-in-progress message, and status 3 asks for the
        		// clan status first. Every other value opens the build dialog.
        		int status = ServiceLocator.getTextureCache().getBuildingState();
        		if(status != 3 && status != 1) {
		    		ClanBuildDialog.show(true);
        		}
        		else if(status == 1) {
        			MessageDialog.show(
        					IslandGameController.getLocalizedStringById(R.string.warningTitleText),
        					IslandGameController.getLocalizedStringById(R.string.clan_hall_build_in_progress),
        					null,
        					null,
        					IslandGameController.getLocalizedStringById(R.string.buttonOkText),
        					null);
        		}
        		else if(status == 3) {
        			ClanManager.ClanCallback callback = new ClanManager.ClanCallback() {
	        			
	        			@Override
	        			public void onSuccess(Object obj) {
	        				// A null or empty clan id counts as having no clan, so the build
	        				// dialog opens instead of the clan tabs.
	        				if(ServiceLocator.getTextureCache().getClanId() == null || ServiceLocator.getTextureCache().getClanId().equals(""))
	        					ClanBuildDialog.show(false);
	        				else
	        					ClanTabsDialog.showMyClan();
	        			}
	        			
	        			@Override
	        			public void onError() {
	        				
	        			}
	        		};

	        		ServiceLocator.getTextureCache().fetchClanStatus(callback);
        		}
        	}
        }
    }
    
    public void setBuildButtonActive(boolean active) {
    	if (active) {
    		BlinkAnimator.startBlink(buildButton);
    	} else {
    		BlinkAnimator.stopBlink(buildButton);
    	}
    }
    
    public void placeBuilding(boolean active) {
    	placeBuildingDelayed(active, 0);
    }
    
    public void placeBuildingDelayed(boolean active, long delay) {
    	if (active) {
    		org.cocos2d.m.d.b();
    		
			final float scale = DisplaySettings.getScale();
    		final f tutorialNode = TutorialManager.getInstance().getTutorialNode();
    		setBuildButtonActive(true);
        	tutorialNode.setAnchorPoint(0, 0);
        	// The tutorial node is detached without cleanup so its running actions survive the
        	// move, and then it is re-added to this panel.
        	tutorialNode.removeFromParentAndCleanup(false);
        	// The scale is reset to 1 because the position below is already multiplied by the
        	// display scale.
        	tutorialNode.setScale(1);
        	// The node is centred over the build button and sits above it by the button height,
        	// its own height and a 10 unit gap. For example, with a button at x 0, 80 wide and 60
        	// high, a node 40 high and scale 1, it lands at (40, 110).
        	tutorialNode.setPosition(org.cocos2d.m.d.a((buildButton.getPosition().a + buildButton.getContentSize().b()/2) * scale,
        										   (buildButton.getPosition().b + buildButton.getContentSize().c() + tutorialNode.getContentSize().c() + 10) * scale));
        	// A zero or negative delay attaches the node on the spot.
        	if(delay <= 0)
        		addChild(tutorialNode);
        	else {
        		org.cocos2d.a.f tick = new org.cocos2d.a.f() {
					
					@Override
					public void a(float arg0) {
						addChild(tutorialNode);
						// The tick unschedules itself, so the node is added only once.
						unschedule(this);
					}
				};
				// The delay is given in milliseconds but scheduled in seconds, so 1500 becomes
				// 1.5.
				schedule(tick, delay/1000f);
        	}
        } else {
        	setBuildButtonActive(false);
        }
    }
    
    private void updateShopBadge() {
    	// Only the shop update flag decides this badge; no count is shown on it.
    	boolean nShow = ServiceLocator.getSocialService().hasShopUpdate();
    	shopBadge.setVisible(nShow);
    }

    public void onStoreClicked(Object sender) {
    	if (TutorialManager.getInstance().isOver() && !ServiceLocator.getGameController().isOnline()) {
			// open warehouse
    		WarehouseDialog.open();
		}
    }
    
    public void onPresentClicked(Object sender) {
        if (ServiceLocator.getGameController().isOnline())
            return;

        if (TutorialManager.getInstance().isOver()) {
            SoundManager.playEffect(R.raw.mouse_click);
            if(ServiceLocator.getSocialService().isSocialConnected())
            {
            	GiftDialog2.show();
            }
            else
            {
            	IslandNameDialog.show(new IslandNameDialog.Callback() {
					@Override
					public void onComplete() {
		            	GiftDialog2.show();
					}
				});
            }
        }
    }
    
    
    public void updateGiftCount() {
    	setGiftCount(0);
    }
    
    public void setGiftCount(final int serverGifts) {
    	org.cocos2d.h.c.h().f().a(new Runnable() {
			@Override
			public void run() {
				int giftsCount = 0;
		        try {
					// The badge total is the server count plus the local gift manager count, for
					// example 3 + 2 = 5. If the manager is missing, the total stays 0 and the
					// badge hides, even when the server count is nonzero.
					giftsCount = serverGifts + ServiceLocator.getSocialService().getGiftManager().getCount();
				} catch (NullPointerException e) {
					Log.e("makeGiftLabel", "null for giftmanager");
				}

		        // Counts below 99, negatives included, print as digits; 99 and above print "!" so
		        // the text fits in the badge.
		        if(giftsCount != 0) {
		        	presentBadge.setVisible(true);
		        	if(giftsCount < 99)
		        		presentBadgeLabel.a(String.format("%d", giftsCount));
		        	else
		        		presentBadgeLabel.a("!");
		        }
		        else {
		        	presentBadge.setVisible(false);
		        }
		        
		       Log.e("MainPanel", "giftsCount = " + giftsCount);
			}
    	});
    }
    
    public void updateClanCount() {
    	org.cocos2d.h.c.h().f().a(new Runnable() {
			@Override
			public void run() {
				int clanCount = ServiceLocator.getSocialService().getClanRequestCount();

		        if(clanCount != 0) {
		        	clanBadge.setVisible(true);
		        	if(clanCount < 99)
		        		clanBadgeLabel.a(String.format("%d", clanCount));
		        	else
		        		clanBadgeLabel.a("!");
		        }
		        else {
		        	clanBadge.setVisible(false);
		        }
		        
		       Log.e("MainPanel", "clanCount = " + clanCount);
			}
    	});
    }
    
    public void updateSocialCount() {
    	org.cocos2d.h.c.h().f().a(new Runnable() {
			@Override
			public void run() {
				int socialMsgCount = ServiceLocator.getSocialService().getSocialMessageCount();

		        if(socialMsgCount != 0) {
		        	socialBadge.setVisible(true);
		        	if(socialMsgCount < 99)
		        		socialBadgeLabel.a(String.format("%d", socialMsgCount));
		        	else
		        		socialBadgeLabel.a("!");
		        }
		        else {
		        	socialBadge.setVisible(false);
		        }
		        
		       Log.e("MainPanel", "socialMsgCount = " + socialMsgCount);
			}
    	});
    }
    
    public void onFriendsClicked(Object sender) {
    	if (ServiceLocator.getGameController().isOnline())
            return;

    	if(TutorialManager.getInstance().isOver()) {
    		SoundManager.playEffect(R.raw.mouse_click);
    		if(ServiceLocator.getSocialService().isSocialConnected()) {
    			SocialDialog.showDefault();
    			// The pending count is cleared only when the dialog opens directly; after the
    			// naming dialog it is left as it is.
    			ServiceLocator.getSocialService().setPendingCount(0);
    		}
    		else {
    			IslandNameDialog.show(new IslandNameDialog.Callback() {
					@Override
					public void onComplete() {
						SocialDialog.showDefault();
					}
				});
    		}
    	}
    }
    
    /**
     * Every path that collects ends the game right after, both here and in repair-all.
     */
    public void onGetAllClicked(Object sender) {
    	if(ServiceLocator.getUserProfile().getFreeBuffs().isAvailable()) {
    		MessageDialog.Callback callback1 = new MessageDialog.Callback() {
    			@Override
    			public void onComplete() {
    				String title = IslandGameController.getLocalizedString("extraIncomeAllTextHD");
    		    	String text = IslandGameController.getLocalizedString("collectAllAcceptText");
    		    	String butOk = IslandGameController.getLocalizedString("buttonOkText");
    		    	String butCancel = IslandGameController.getLocalizedString("buttonCancelText");
    		    	MessageDialog.Callback callback = new MessageDialog.Callback() {
    		    		@Override
    		    		public void onComplete() {
    		    			ServiceLocator.getMapController().getCollector().collectAll();
    		    			ServiceLocator.getGameController().endGame();
    		    		}
    		    	};
    		    	MessageDialog.show(title, text, butOk, callback, butCancel, null);
    			}
    		};
    		
    		MessageDialog.Callback callback2 = new MessageDialog.Callback() {
    			@Override
    			public void onComplete() {
    				ServiceLocator.getMapController().getCollector().collectAll(true);
	    			ServiceLocator.getGameController().endGame();
    			}
    		};
    		
    		// A positive server value skips the confirmation dialog and calls the collect-all
    		// variant that takes true.
    		if (ServiceLocator.getServerStore().getValue("global_get_all_free_buff") > 0) {
        		WindowUtils.showDebuffAlert(callback2);
        	}
        	else {
        		WindowUtils.showDebuffAlert(callback1);
        	}
    		
    		// The free buff is used up as soon as the alert is shown, whatever the player picks in
    		// it.
    		ServiceLocator.getUserProfile().getFreeBuffs().setAvailable(false);
    	}
    	else {
    		if (ServiceLocator.getServerStore().getValue("global_get_all_free_buff") > 0) {
    			ServiceLocator.getMapController().getCollector().collectAll(true);
    			ServiceLocator.getGameController().endGame();
        	}
        	else {
        		String title = IslandGameController.getLocalizedString("extraIncomeAllTextHD");
		    	String text = IslandGameController.getLocalizedString("collectAllAcceptText");
		    	String butOk = IslandGameController.getLocalizedString("buttonOkText");
		    	String butCancel = IslandGameController.getLocalizedString("buttonCancelText");
		    	// Here the flag is cleared before the confirmation, so cancelling does not bring
		    	// it back.
		    	ServiceLocator.getUserProfile().getFreeBuffs().setAvailable(false);
		    	MessageDialog.Callback callback = new MessageDialog.Callback() {
		    		@Override
		    		public void onComplete() {
		    			ServiceLocator.getMapController().getCollector().collectAll();
		    			ServiceLocator.getGameController().endGame();
		    		}
		    	};
		    	MessageDialog.show(title, text, butOk, callback, butCancel, null);
        	}
    	}
    }
    
    public void onRepairAllClicked(Object sender) {
    	String title = IslandGameController.getLocalizedString("repairAllAcceptTitle");
    	String text = IslandGameController.getLocalizedString("repairAllAcceptText");
    	String butOk = IslandGameController.getLocalizedString("buttonOkText");
    	String butCancel = IslandGameController.getLocalizedString("buttonCancelText");
    	MessageDialog.Callback callback = new MessageDialog.Callback() {
    		@Override
    		public void onComplete() {
    			ServiceLocator.getMapController().getCollector().repairAll();
    			ServiceLocator.getGameController().endGame();
    		}
    	};
    	MessageDialog.show(title, text, butOk, callback, butCancel, null);
    }
    
    public void showTutorialArrow() {
    	tutorialArrowShown = true;
    	tutorialArrow.setVisible(true);
    }
    
    public void hideTutorialArrow() {
    	// The flag keeps repeated hides from touching the arrow once it is already hidden.
    	if(tutorialArrowShown) {
    		tutorialArrowShown = false;
    		tutorialArrow.setVisible(false);
    	}
    }

	public void hideShopBadge() {
		shopBadge.setVisible(false);
	}
}
