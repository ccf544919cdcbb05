/*
 * Draws a tappable energy bar in the top-right corner. It has a fill graphic driven by a
 * percentage, a "current/max" count, a countdown shown only while the profile's session time is
 * positive, and a plus icon while current is below max. createBar builds the nodes once under
 * contentNode and subscribes energyListener. refreshValues reads the profile and updates the
 * nodes; it runs on every "NotifyEnergyChanged" event and from a(dt). detachBar removes the nodes
 * and drops the listener, after which createBar can build the bar again. onEnter and onExit pass
 * this object to schedule and unschedule and re-add or remove the listener.
 */
package com.garsanex.android.island.hud;

import android.content.res.Resources;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.common.NoOpCallback;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.dialogs.WindowUtils;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.services.UserProfile;

import org.cocos2d.a.c_2;
import org.cocos2d.a.f;
import org.cocos2d.h.g;
import org.cocos2d.m.i;

public class EnergyBarWidget extends org.cocos2d.f.b implements f{

    private g plusSprite;
    private g timerSprite;
    private org.cocos2d.h.d timerLabel;
    private org.cocos2d.h.d countLabel;
    private c_2 fillSprite;
    private EventListener energyListener;
    /**
     * -1 means nothing has been shown yet, so the first refreshValues writes the count text unless
     * both profile values are also -1.
     */
    private int lastCurrent = -1;
    private int lastMax = -1;
    private org.cocos2d.h.f rootNode;
    private org.cocos2d.h.f contentNode;

    public EnergyBarWidget()
    {
        org.cocos2d.m.f screenSize = org.cocos2d.h.c.h().i();
        float density = org.cocos2d.h.c.h().b().getResources().getDisplayMetrics().density;
        rootNode = org.cocos2d.h.f.node();
        rootNode.setAnchorPoint(1f, 1f);
        // The anchor is (1, 1), the position is the screen corner and the scale is density. Child
        // offsets such as the container's (-240, -54) are in unscaled units and get multiplied by
        // density on screen.
        rootNode.setPosition(screenSize.a, screenSize.b);
        rootNode.setScale(density);
        addChild(rootNode);
        createBar();
    }

    public void createBar()
    {
        // Builds only while contentNode is null, so repeated calls do nothing until detachBar
        // clears it.
        if (contentNode==null)
        {
            contentNode = org.cocos2d.h.f.node();
            contentNode.setAnchorPoint(0,0);
            contentNode.setPosition(0,0);
            rootNode.addChild(contentNode);
            org.cocos2d.g.a_2 container = org.cocos2d.g.a_2.a();

            container.setAnchorPoint(0, 0);
            container.setPosition(-240,-54);
            contentNode.addChild(container);

            org.cocos2d.g.c button = org.cocos2d.g.c.a(g.c("new_energybar_empty.png"), g.c("new_energybar_empty.png"), new NoOpCallback() {
                public void invoke(Object value) {
                    onBarClicked(value);
                }
            }, "invoke");

            button.setAnchorPoint(0,0);
            button.setPosition(0, 0);
            container.addChild(button);

            fillSprite = c_2.a("new_energybar_full.png");

            fillSprite.setAnchorPoint(0.5f, 0);
            fillSprite.setPosition(button.getContentSize().a / 2, 3);
            fillSprite.b(2);
            button.addChild(fillSprite);

            g ellipse = g.c("new_energybar_0.png");
            ellipse.setAnchorPoint(0, 0);
            ellipse.setPosition(11, 3);
            button.addChild(ellipse);

            countLabel = org.cocos2d.h.d.a(" ", "fonts/ARLRDBD.TTF", 12);
            countLabel.setAnchorPoint(0.5f, 0);
            countLabel.setPosition(button.getContentSize().a / 2, 4);
            button.addChild(countLabel);

            timerSprite = g.c("new_energybar_timer.png");
            timerSprite.setAnchorPoint(0.5f, 1);
            timerSprite.setPosition(button.getContentSize().a / 2, 1);
            button.addChild(timerSprite);

            timerLabel = org.cocos2d.h.d.a(" ", "fonts/ARLRDBD.TTF", 12);
            timerLabel.setAnchorPoint(0.5f, 0);
            timerLabel.setPosition(timerSprite.getContentSize().a / 2, 3);
            timerLabel.a(i.a(255, 234, 117));
            timerSprite.addChild(timerLabel);

            plusSprite = g.c("new_energybar_plus.png");
            button.addChild(plusSprite);
            plusSprite.setAnchorPoint(1, 0.5f);
            plusSprite.setPosition(button.getContentSize().a - 8, button.getContentSize().b / 2 + 1);

            // The handler does not call refreshValues directly; it posts it as a Runnable through
            // org.cocos2d.h.c.h().f().
            energyListener = new EventListener("NotifyEnergyChanged") {
                @Override
                public void onEvent(Object sender, Object info) {
                    org.cocos2d.h.c.h().f().a(new Runnable() {
                        @Override
                        public void run() {
                            refreshValues();
                        }
                    });
                }
            };
            EventBus.getInstance().addListener(energyListener);

            // Reset so the count label is rewritten on the first refresh after a rebuild, even
            // when the values equal those of an earlier bar.
            lastCurrent = -1;
            lastMax = -1;

            refreshValues();
        }
    }

    public void detachBar(){
        if (contentNode!=null){
            rootNode.removeChild(contentNode,true);

            // Nulling energyListener makes onEnter and onExit skip the bus while no bar exists,
            // and lets createBar register a fresh listener.
            if (energyListener != null){
                EventBus.getInstance().removeListener(energyListener);
                energyListener = null;
            }

            contentNode = null;

        }

    }

    private void refreshValues(){
        // Does nothing after detachBar, so posted refreshes and calls from a(dt) have no effect
        // while the bar is gone.
        if (contentNode != null){

            UserProfile profile = ServiceLocator.getUserProfile();
            // current comes from getLastSync and max from getPlayTime, both truncated to int;
            // onBarClicked reads the same pair.
            int current = (int)profile.getLastSync();
            int max = (int)profile.getPlayTime();

            // The count text is replaced only when either value changed; for example, 30 of 40
            // shows "30/40".
            if (current != lastCurrent || max != lastMax){
                String text = String.format("%d/%d", current, max);
                countLabel.a(text);

                lastCurrent = current;
                lastMax = max;
            }
            // Passes a percentage: 30 of 40 gives 75, and a full bar gives 100.
            fillSprite.a(current*100f/max);

            long time = ServiceLocator.getUserProfile().getSessionTime();
            // A time of 0 or less hides the countdown node together with its label. The label
            // keeps its old text until a positive time rewrites it.
            if (time > 0){
                timerSprite.setVisible(true);
                String text = CommonUtils.formatClockTime((int)time);
                timerLabel.a(text);
            }else{
                timerSprite.setVisible(false);
            }

            // Shown below max and hidden at or above it, matching the case in onBarClicked that
            // opens the refill prompt.
            plusSprite.setVisible(current < max);
        }
    }

    @Override
    public void a(float dt)
    {
        refreshValues();
    }

    @Override
    public void onExit()
    {
        super.onExit();
        unschedule(this);
        if (energyListener != null)
            EventBus.getInstance().removeListener(energyListener);
    }

    @Override
    public void onEnter()
    {
        super.onEnter();
        // Comes back with the listener only if the bar still exists; after detachBar the field is
        // null and nothing is added.
        schedule(this, 1);
        if (energyListener != null)
            EventBus.getInstance().addListener(energyListener);
    }

    public void onBarClicked(Object val)
    {
        UserProfile profile = ServiceLocator.getUserProfile();
        int current = (int)profile.getLastSync();
        int max = (int)profile.getPlayTime();

        // There are three cases. A profile version below 5 with a full bar shows the energy hint
        // dialog. Any bar below max opens the refill prompt. A full bar at version 5 or above does
        // nothing.
        if (profile.getVersion() < 5 && current >= max){
            Resources resources = org.cocos2d.h.c.h().b().getResources();
            MessageDialog.show(resources.getString(R.string.actionEnergyTitle), resources.getString(R.string.actionEnergyHint), resources.getString(R.string.buttonCloseText), null);
        }else if (current < max){
            WindowUtils.showRefillEnergyPrompt();
        }
    }

}
