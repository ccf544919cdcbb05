/*
 * Shows one tappable icon for each gift box returned by the user profile's progress, stacked
 * downward from the panel's corner, each with a countdown of that box's buff time. rebuild clears
 * the panel and recreates every row through addBuffRow, which also records each row's countdown
 * node in timerLabels, keyed by box id. a(dt) then walks timerLabels and rewrites the text from
 * the current buff end times. A "NotificationGiftBoxChanged" event reruns rebuild through a
 * callback handed to org.cocos2d.opengl.g, and tapping a row opens MarathonBuffDialog for its box
 * while interactive is true.
 */
package com.garsanex.android.island.hud;

import android.graphics.Bitmap;

import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.common.NoOpCallback;
import com.garsanex.android.island.GiftBoxItem;
import com.garsanex.android.island.GiftBoxManager;
import com.garsanex.android.island.IslandUtils;
import com.garsanex.android.island.dialogs.MarathonBuffDialog;
import com.garsanex.android.island.render.DisplaySettings;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.util.TouchLayer;

import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2d.a.d_2;
import org.cocos2d.a.f;
import org.cocos2d.h.g;
import org.cocos2d.m.i;

public class BuffPanel extends org.cocos2d.f.b implements f  {

    /**
     * Read once when the class loads, so every panel uses the density in effect at that moment;
     * ROW_HEIGHT depends on it.
     */
    private static float density = org.cocos2d.h.c.h().b().getResources().getDisplayMetrics().density;
    /**
     * Grows with density: at density 2 it is round(62 + 12) = 74, and at density 1 it is 68. Only
     * rebuild uses it, to offset the list from the top.
     */
    private static final int ROW_HEIGHT = Math.round(62f + 6f * density);

    private final org.cocos2d.m.f screenScale = org.cocos2d.h.c.h().i();
    org.cocos2d.g.a_2 listNode;
    private boolean interactive = true;
    /**
     * a(dt) iterates this map, so it must hold only countdown nodes that belong to the rows
     * currently shown.
     */
    private HashMap<String, org.cocos2d.h.d> timerLabels = new HashMap<String, org.cocos2d.h.d>();
    private HashMap<String, GiftBoxItem> buffs = new HashMap<String, GiftBoxItem>();

    public BuffPanel(){
        // The listener registered here is removed in cleanup, when the panel is discarded, and
        // again in finalize.
        EventBus.getInstance().addListener(refreshListener);
        // refreshListener, added just above, is a field initializer, and field initializers run
        // before the constructor body, so it is already set at that point.
        rebuild();
        // This d_2.a().a(this, this, 1, false) call is matched by d_2.a().b(this) in cleanup and
        // finalize.
        d_2.a().a(this, this, 1, false);
    }

    private void rebuild(){
        // Cleared before the old rows are removed, so a(dt) never writes to countdown nodes from
        // discarded rows.
        timerLabels.clear();
        removeAllChildren(true);
        buffs = ServiceLocator.getUserProfile().getProgress().getBoxes();

        listNode = new TouchLayer();

        listNode.setAnchorPoint(1, 1);
        // Anchored at its top-right, 60 scaled units in from screenScale.a and ROW_HEIGHT scaled
        // units down from screenScale.b; rows then go downward from y = 0 inside it.
        listNode.setPosition(screenScale.a - 60 * DisplaySettings.getScaleFactor(), screenScale.b - ROW_HEIGHT * DisplaySettings.getScaleFactor());

        float iconHeight = 0f;
        {
            // Rows follow HashMap key order, so the on-screen order of buffs is not fixed. Each
            // call returns the y of the next row.
            for (String key : buffs.keySet()) {
                iconHeight = addBuffRow(iconHeight, key);
            }
        }

        // The list is attached only when getChildren returns non-null. The call to a(0f) then
        // fills every countdown at once, so the placeholder text from addBuffRow does not stay on
        // screen.
        if(listNode.getChildren()!=null) {
            addChild(listNode);
            a(0f);
        }
    }

    protected float addBuffRow(float y, final String boxId) {
        final GiftBoxItem box = buffs.get(boxId);
        // The box data supplies the buff name under "buff" and the icon's base file name under
        // "icon", to which ".png" is appended.
        HashMap<String, Object> boxData = GiftBoxManager.getBoxData(box.getBoxId());
        String buffName = (String)boxData.get("buff");
        String textureName = boxData.get("icon") + ".png";
        Bitmap src = ServiceLocator.getAssetLoader().loadBitmap(textureName);
        g icon = new g(src, null);
        g disabledIcon = new g(src, null);

        // The callback ignores val and passes this row's own box, so each row opens the dialog for
        // its box.
        org.cocos2d.g.c button = org.cocos2d.g.c.a(icon, disabledIcon, null, new NoOpCallback() {
            @Override
            public void invoke(Object val) {
                onBuffTapped(val, box);
            }
        }, "invoke");
        button.setAnchorPoint(1, 1);
        button.setPosition(0, y);
        listNode.addChild(button);

        i color = i.a(0,0,0);

        String labelString;
        // Seconds left are the buff end time minus the current time in seconds. For example, an
        // end time of 1000 with System.currentTimeMillis() at 940000 gives 60. A box without an
        // active buff shows "???".
        if (ServiceLocator.getUserProfile().getStatistics().hasBuff(buffName))
        {
            labelString = IslandUtils.formatClock((int)(ServiceLocator.getUserProfile().getStatistics().getBuffEndTime(buffName) - System.currentTimeMillis()/1000), true);

            // An empty formatted string becomes a single space, so the label is never created with
            // empty text.
            if (labelString.length() <= 0)
                labelString = " ";
        }
        else
            labelString = "???";

        org.cocos2d.h.f timerHolder = org.cocos2d.h.f.node();
        org.cocos2d.h.d timerLabel = org.cocos2d.h.d.a(labelString, "DroidSansMono", 13, 1);
        timerLabel.a(color);
        timerLabel.setAnchorPoint(0.5f, 0.5f);
        timerLabel.setPosition(icon.getContentSize().a/2 + -5 * DisplaySettings.getScaleFactor(), -5.5f * DisplaySettings.getScaleFactor());
        timerLabel.setVisible(true);
        timerLabel.setScale(1.6f);
        // Keyed by the box's own id rather than the loop key; a(dt) uses this key to fetch the box
        // again through getBox.
        timerLabels.put(new String(box.getBoxId()), timerLabel);

        g clock = g.c("clock_panel.png");
        clock.setAnchorPoint(0.5f, 0.5f);
        clock.setPosition(icon.getContentSize().a/2 + 0 * DisplaySettings.getScaleFactor(), -5 * DisplaySettings.getScaleFactor());
        clock.setScale(0.6f);
        timerHolder.addChild(clock);
        timerHolder.addChild(timerLabel);

        button.addChild(timerHolder);

        // The next row sits (content size b + 4) times density lower: with b = 50 at density 2
        // that is 108. The density/2 scale is applied only after this offset is measured.
        y -=  (button.getContentSize().b * density + 4f * density);
        button.setScale(density/2f);
        return y;
    }

    public void onBuffTapped(Object val, GiftBoxItem box)
    {
        if (interactive)
            MarathonBuffDialog.show(box, true);
    }

    @Override
    public void a(float dt)
    {
        
        // Text is refreshed only for boxes that still exist, have status 1 and an active buff;
        // every other countdown keeps its last text.
        for (String uid : timerLabels.keySet())
        {
            org.cocos2d.h.d text = timerLabels.get(uid);

            GiftBoxItem box = ServiceLocator.getUserProfile().getProgress().getBox(uid);
            if (box != null && box.getStatus() == 1)
            {
                String buff = box.getBuffName();
                if (ServiceLocator.getUserProfile().getStatistics().hasBuff(buff))
                {
                    // This uses formatDurationDetailed, while addBuffRow uses formatClock, so the
                    // first text and later updates can differ in form.
                    String labelString = IslandUtils.formatDurationDetailed((int)(ServiceLocator.getUserProfile().getStatistics().getBuffEndTime(buff) - System.currentTimeMillis()/1000), true);

                    if (labelString!=null && labelString.length() > 0) {
                        // The label's parent is timerHolder and its grandparent is the row button.
                        // The label is recentred on the button after each new text and is skipped
                        // if either parent is gone.
                        org.cocos2d.h.f holder = text.getParent();
                        if (holder != null) {
                            org.cocos2d.h.f button = holder.getParent();
                            if (button != null) {

                                text.a(labelString);
                                text.setPosition(button.getContentSize().a / 2 + -5 * DisplaySettings.getScaleFactor(), -5.5f * DisplaySettings.getScaleFactor());
                            }
                        }
                    }
                }

            }
        }


    }

    @Override
    public void cleanup() {
        // Undoes both registrations made in the constructor; finalize repeats the same two steps.
        EventBus.getInstance().removeListener(refreshListener);
        d_2.a().b(this);
        super.cleanup();
    }

    @Override
    protected void finalize() throws Throwable {
        EventBus.getInstance().removeListener(refreshListener);
        d_2.a().b(this);
        super.finalize();
    }

    private EventListener refreshListener = new EventListener("NotificationGiftBoxChanged") {
        @Override
        public void onEvent(Object sender, Object info) {
        // rebuild is not called inside onEvent itself; it is wrapped in a callback given to
        // org.cocos2d.opengl.g, whose a(GL10) method runs it and recreates every row.
        org.cocos2d.opengl.g.a().a(new org.cocos2d.opengl.g.a_2() {
            @Override
            public void a(GL10 gl){
                rebuild();
            }
          });

        }
    };

}
