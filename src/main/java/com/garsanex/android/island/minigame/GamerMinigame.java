/*
 * Places an NPC on the island map whose badge, shown from level 5 on, opens the minigame window.
 * The constructor adds the badge through clearSprites and subscribes to energy changes, pulsing
 * the badge once energy reaches its maximum. Tapping the badge while the placement mode is 0 calls
 * swimAnimName. Below level 5 that shows an alert, a logged-in social account starts at once, and
 * otherwise the island name dialog runs first. startMinigame grants three starter items on the
 * first launch only, guarded by the "gamer_first_click" counter.
 */
package com.garsanex.android.island.minigame;

import com.garsanex.android.common.CounterManager;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.PlacementController;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ShortPoint;
import com.garsanex.android.island.building2.ArrivalListener;
import com.garsanex.android.island.building2.BaseNpc;
import com.garsanex.android.island.building2.ClickableNode;
import com.garsanex.android.island.building2.IslandMap;
import com.garsanex.android.island.dialogs.IslandNameDialog;
import com.garsanex.android.island.minigame3.MinigameWindow;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;

import org.cocos2d.a.a.c;
import org.cocos2d.a.d.m;
import org.cocos2d.a.d.n;

public class GamerMinigame extends BaseNpc {
    public static final ShortPoint badgeOffset = new ShortPoint(57,75);
    /**
     * Stops pulse from stacking a second action on the badge; startMinigame clears it.
     */
    private boolean pulsing = false;
    EventListener energyListener = null;

    public GamerMinigame(IslandMap map){
        super(map,"gamer");
        setBadgeOffset(badgeOffset);
        sprite.setVisible2(true);
        clearSprites();

        energyListener = new EventListener("NotifyMinigameEnergyChanged") {
            @Override
            public void onEvent(Object object1, Object object2) {
                // Pulses only when energy is at or above the maximum; lower values leave the badge
                // as it is.
                if(ServiceLocator.getUserProfile().getEnergy() >= ServiceLocator.getUserProfile().getMaxEnergy()) {
                    pulse();
                }
            }
        };
        EventBus.getInstance().addListener(energyListener);
    }

    public void pulse() {
        // Does nothing while already pulsing or when no badge exists, for example below level 5.
        if(!this.pulsing && this.badge != null) {
            n action = n.a(m.a(0.25f, 1.1f), m.a(0.25f, 0.9f));
            this.badge.runAction(c.a(action));
            this.pulsing = true;
        }
    }

    @Override
    public void clearSprites() {
        // The badge is built once, and only from level 5; later calls do nothing while a badge
        // exists.
        if(ServiceLocator.getUserProfile().getLevel() >= 5 && this.badge == null) {
            this.badge = new ClickableNode("splash_beach_badge.png");
            this.badge.setArrivalListener(new ArrivalListener(){

                @Override
                public void onArrive() {
                    // Taps count only in placement mode 0, so in any other mode touching the badge
                    // does nothing.
                    if(PlacementController.getInstance().getMode() == 0) {
                        GamerMinigame.this.swimAnimName();
                    }
                }

                @Override
                public void onLeave() {
                }
            });
            // Positioned from the sprite's position and content size plus the badge offset fields,
            // with a fixed extra 10 on the second coordinate.
            this.badge.setPosition(this.sprite.getPosition().a + this.sprite.getContentSizeRef().a / 2.0f + (float)this.badgeOffsetX, this.sprite.getPosition().b + this.sprite.getContentSizeRef().b + this.badge.getContentSizeRef().b / 2.0f + 10.0f + (float)this.badgeOffsetY);
            ServiceLocator.getResourceLoader().getLayer("map").addChild(this.badge, 5);
            // Registering the badge with the map view and the updatable list is what lets its
            // arrival listener fire.
            this.map.getMapView().addTouchNode(this.badge, true);
            this.map.addUpdatable(this.badge);
        }
    }

    @Override
    public void swimAnimName() {
        if(ServiceLocator.getUserProfile().getLevel() < 5) {
            MessageDialog.show(IslandGameController.getLocalizedStringById(R.string.minigame_on_beach), IslandGameController.getLocalizedStringById(R.string.minigame_on_beach_lvl_alert), IslandGameController.getLocalizedStringById(R.string.buttonOkText), null);
        } else if(ServiceLocator.getSocialService().isVkLoggedIn()){
            startMinigame();
        } else {
            // The minigame starts only from this callback, after the dialog completes.
            IslandNameDialog.show(new IslandNameDialog.Callback() {
                @Override
                public void onComplete() {
                    startMinigame();
                }
            });
        }
    }

    private void startMinigame() {
        grantItems("gamer_first_click",getMinigameItems());
        // The counter is set after grantItems, so the items are granted on the first launch only.
        CounterManager.getInstance().set(1, "gamer_first_click");
        MinigameWindow.show();

        // Hides the badge and calls clearSprites, then resets the flag so a later full-energy
        // event can pulse again.
        if (pulsing) {
            hideBadge();
            clearSprites();
            pulsing = false;
        }
    }

    public void grantItems(String counter, ArrayList<String> ids) {
        // Adds one of each id only while the counter reads 0; the caller must set the counter
        // afterwards.
        if (CounterManager.getInstance().get(counter) == 0) {
            for (String it : ids) {
                ServiceLocator.getUserProfile().getInventory().addItem(it, 1);
            }
        }
    }

    /**
     * Returns a new list on each call, so callers may change it freely.
     */
    public ArrayList<String> getMinigameItems(){
        ArrayList<String> items = new ArrayList<String>();

        items.add("minigame_shrimp");
        items.add("minigame_fugu_fish");
        items.add("minigame_goldfish");

        return items;
    }
}
