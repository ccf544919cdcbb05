/*
 * Runs a free-gold offer event that shows an offer dialog once. While the player has viewed no
 * more free-gold offers than at activation, it keeps one badge-carrying walker on the map.
 * Activation (status 0) binds the side panel click action, stores the
 * "free_gold_offers_view_count" counter and subscribes to map-loaded and island-loading
 * notifications; the walker opens the same dialog on arrival. Any other status removes the walkers
 * and stops listening for map loads. It may also clear the side panel action when no purchase gift
 * or lucky star event is present.
 */
package com.garsanex.android.island.events;

import android.util.Log;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.IslandInfoPanel;
import com.garsanex.android.island.IslandScene;
import com.garsanex.android.island.ObjectList;
import com.garsanex.android.island.ScreenConstants;
import com.garsanex.android.island.TileSelection;
import com.garsanex.android.island.building.BrokenPierBuilding;
import com.garsanex.android.island.building2.ArrivalListener;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.building2.BubbleCreature;
import com.garsanex.android.island.building2.PersonController;
import com.garsanex.android.island.dialogs.AccentDialog;
import com.garsanex.android.island.dialogs.PurchaseGiftWindow;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.microedition.khronos.opengles.GL10;

public class FreeGoldAccentEvent extends EventActionBase implements EventHandler
{
	private boolean windowShown ;
	private EventListener loadingObserver;
	private EventListener mapObserver;
	/**
	 * Counter value read at activation; checkOffers compares the live counter against it.
	 */
	private long viewCountAtStart;
	private int viewCount;
	private String badge;
	private int walkerModel;
	private int addPeriod;
	private long lastTime = 0;
	private ArrayList<BubbleCreature> walkers;

	public FreeGoldAccentEvent(int eventId, HashMap<String, Object> options)
	{
		super(eventId, options);
		lastTime = 0;
		addPeriod = 0;
		// Restores the flag saved by showOfferWindow so the first-time dialog is not repeated.
		if (options.containsKey("windowIsShow"))
		{
			windowShown = CommonUtils.toBoolean(this.options.get("windowIsShow"));
		}

		if (options.containsKey("walker_badge"))
		{
			badge = (String)options.get("walker_badge");
		}
		else
		{
			badge = "badge_accent_walker.png";
		}

		if (options.containsKey("walker_model"))
		{
			walkerModel = CommonUtils.toInt(options.get("walker_model"));
		}
		else
		{
			walkerModel = 7;
		}

		if (options.containsKey("add_period"))
		{
			addPeriod = CommonUtils.toInt(options.get("add_period"));
		}
		else
		{
			addPeriod = 3600;
		}
		walkers = new ArrayList<BubbleCreature>();

	}

	@Override
	public String getName2()
	{
		return "freeGoldAccent";
	}

	@Override
	public void setStatus(int status)
	{
		// Status 0 activates; every other status, not only 1 and 2, tears the event down.
		if (status == 0) {
			registerButtonListener();
			initViewCount();

            mapObserver = new EventListener("NotifyMapLoaded"){
                @Override
                public void onEvent(Object sender, Object param) {
                    // getItemById only returns status 0 events, so a map reload respawns the
                    // walker only while this event is active.
                    GameEvent event = (GameEvent) ServiceLocator.getItemRepository().getItemById(eventId);
                    if(event != null)
                      checkOffers();
                }
            };
			EventBus.getInstance().addListener(mapObserver);

            loadingObserver = new EventListener("NotifyIslandLoading") {
                @Override
                public void onEvent(Object sender, Object param) {
                    removeWalkers();
                }
            };
            EventBus.getInstance().addListener(loadingObserver);
            checkOffers();
        }
        else{
			updateHintButton(true);
			showWindow();
			EventBus.getInstance().removeListener(mapObserver);
        }
    }

	private void checkOffers()
	{
        if (ServiceLocator.getGameController().isDirty() || ServiceLocator.getGameController().getTick() !=0){
            return;
        }

        viewCount = CommonUtils.toInt(AchievementManager.getInstance().getCounter("free_gold_offers_view_count"));
        // At most one walker: with one present, 1 - 1 = 0 and the method returns.
        if (1-walkers.size() <= 0)
            return;

		// Example: a stored count of 5 and a current count of 5 spawn a walker; once the counter
		// reaches 6, no new walker appears.
		if (viewCount <= viewCountAtStart)
        {
            addWalker();
        }
	}
	/**
	 * Places one walker at the pier, heading toward the "admin" building; nothing happens without
	 * a pier or a path.
	 */
	public void addWalker() {
        ObjectList<Building> objs = ServiceLocator.getMapController().getObjects();
        BrokenPierBuilding pier = (BrokenPierBuilding)objs.findById("pier");
        Building chiefHouse = objs.findById("admin");

        if (pier == null) {
            return;
        }

        final BubbleCreature walker = new BubbleCreature(pier.getMap(), ScreenConstants.MEDIUM_SIZE, false, walkerModel);
        TileSelection path = pier.getMap().findSpot(pier, chiefHouse, 1);
        if (path != null) {
            walker.setPath(path);

            // The walker is kept only when its first 0.1 update succeeds; otherwise the failure is
            // logged.
            if (walker.update(0.1f)) {
                walker.setBubbleImage(badge);

                final PersonController controller = ServiceLocator.getMapController().getCamera();
                walker.setListener(new ArrivalListener() {
                    @Override
                    public void onArrive() {
                        giveReward();
                    }

                    @Override
                    public void onLeave() {
                        // Leaving removes the walker from the list and the controller, and
                        // checkOffers may then spawn a replacement.
                        walkers.remove(walker);
                        controller.removeSpawned(walker);
                        checkOffers();
                    }
                });

                controller.addVisitor(walker);
                walkers.add(walker);

                // Spawn time in whole seconds since the epoch.
                lastTime = System.currentTimeMillis()/1000;
                checkOffers();
            } else {
                Log.e(getClass().getName(), "could not add walker!");
            }
        }
    }
    private void giveReward()
    {
        AccentDialog.show(null);
    }

	private void initViewCount()
	{
        viewCountAtStart = AchievementManager.getInstance().getCounter("free_gold_offers_view_count");

        // The dialog opens on activation only if it was not shown before.
        if (!windowShown)
        {
            showOfferWindow();
        }
	}
	/**
	 * Runs on teardown and only removes the walkers.
	 */
	private void showWindow()
	{
        removeWalkers();
	}
	private boolean showOfferWindow()
	{
		// Returns false while org.cocos2d.h.c.h().d() is true, leaving the flag unset so a later
		// activation tries again.
		if (org.cocos2d.h.c.h().d() == false) {
			windowShown = true;
			options.put("windowIsShow", windowShown);

			GameEvent event = (GameEvent) ServiceLocator.getItemRepository().getItemById(eventId);
			event.setNew(false);

            AccentDialog.show(null);

			return true;
		}
		return false;
	}

    private void removeWalkers() {
        PersonController controller = ServiceLocator.getMapController().getCamera();
        Iterator i = walkers.iterator();

        while (i.hasNext()) {
            controller.removeSpawned((BubbleCreature)i.next());
        }

        walkers.clear();
    }

	@Override
	public String ignoreEvent()
	{
		return null;
	}

	@Override
	public void refresh()
	{
        markClicked();
        AccentDialog.show(null);
	}

	private void onOfferClick()
	{
		markClicked();
		PurchaseGiftWindow.show();
	}

	public void markClicked()
	{
		// Kept in options so isClicked reflects it; refresh and the side panel click both set it.
		options.put("isClick",true);
	}
	public  boolean isClicked()
	{
		return CommonUtils.toBoolean(options.get("isClick"));
	}

	// hint methods

	protected void registerButtonListener()
	{
		// A side panel click marks the event clicked and opens the purchase gift window.
		IslandInfoPanel.ClickAction clickAction = new IslandInfoPanel.ClickAction() {
			@Override
			public void onClick() {
				onOfferClick();
			}
		};

		IslandScene.getInstance().getSidePanel().setClickAction(clickAction);
	}

	protected void scheduleHintRemoval()
	{
		// Clearing is deferred into a callback that receives a GL10 handle and is queued through
		// org.cocos2d.opengl.g.a().
		org.cocos2d.opengl.g.a().a(new org.cocos2d.opengl.g.a_2() {
			@Override
			public void a(GL10 gl) {
				IslandScene.getInstance().getSidePanel().clearClickAction();
			}
		});
	}

	protected void updateHintButton(boolean removeIfReady)
	{
		// check if we have hint button which can be removed
		IslandInfoPanel.ClickAction clickAction = IslandScene.getInstance().getSidePanel().getClickAction();
		if(clickAction == null)
		{
			Log.e("HintButton", "try to remove illegal Special Offers HintButton");
		}
		else
		{
			// With removeIfReady, the action is cleared only when no purchase gift or lucky star
			// event remains; without it, the action is always cleared.
			if(removeIfReady)
			{
				if(!hasPurchaseOffers())
				{
					scheduleHintRemoval();
				}
			}
			else
			{
				scheduleHintRemoval();
			}
		}
	}

	private boolean hasPurchaseOffers()
	{
		// findItemByKey searches events with status 0 first, then status 4.
		GameEvent gift = ServiceLocator.getItemRepository().findItemByKey("purchaseGifts");
		GameEvent star = ServiceLocator.getItemRepository().findItemByKey("luckyStar");
		return gift != null || star != null;
	}
}
