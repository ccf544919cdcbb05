/*
 * A message bottle on the map that shows its sprite only during a timed window. When swimAnimName
 * is called, it grants one "projector_scheme" item, removes itself and opens BottleDialog. onReset
 * drives visibility through updateVisibility unless the game is paused. isBottleReady checks the
 * window and, once the window has passed, moves bottleAddTime to a random moment of a day.
 * Position and window length come from the "bottles" settings section. saveState writes the add
 * time, map index, id and position, but loadState restores only the add time.
 */
package com.garsanex.android.island;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.island.building2.Hittable;
import com.garsanex.android.island.building2.Updatable;
import com.garsanex.android.island.dialogs.BottleDialog;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

import org.cocos2d.h.g;
import org.cocos2d.m.d;
import org.cocos2d.m.e;

public class MessageBottle implements Hittable, Updatable {

    private d position;
    private boolean shown = false;
    private long bottleAddTime;
    private g sprite;
    public int mapIndex;
    public String bottleId;

    public MessageBottle(d pos, String tBottleId, int tMapIndex)
    {
        // Without a given position, the stored coordinates come from the bottle's x_position and
        // y_position settings. Otherwise the coordinates are copied, so later changes to pos do
        // not move the bottle.
        if(pos == null)
        {
            HashMap<String, Object> map = getBottleData(tBottleId);
            position = d.a(CommonUtils.toInt(map.get("x_position")),CommonUtils.toInt(map.get("y_position")));
        }
        else
        {
            position = d.a(pos.a,pos.b);
        }
        bottleId = tBottleId;
        mapIndex = tMapIndex;
    }

    @Override
    public boolean containsPoint(d point) {
        // A hidden bottle never reports a hit.
        if(shown == false)
            return false;
        boolean r = e.a(
                e.a(this.position.a - 10, this.position.b - 10, 40, 40), point);
        return r;
    }

    @Override
    public void swimAnimName() {
        // The item is granted before destroy unregisters the bottle, and the dialog opens last.
        ServiceLocator.getUserProfile().getInventory().addItem("projector_scheme", 1L);

        destroy();
        BottleDialog.show(bottleId);
    }

    /**
     * Hides the sprite but leaves the bottle registered, so a later onReset can show it again.
     */
    @Override
    public void updateFrame() {
        removeSprite();
        shown = false;
    }

    @Override
    public void onReset() {
        if(!ServiceLocator.getGameController().isPaused())
            updateVisibility();
    }

    @Override
    public void update2(float dt) {
    }

    /**
     * Ready strictly between bottleAddTime and bottleAddTime plus nextAddTime seconds, all in
     * epoch milliseconds; a nextAddTime of 3600 gives a one-hour window. The call that reschedules
     * still returns false. An unloaded add time of 0 is already past, so the first call schedules
     * a moment within the current day.
     */
    private boolean isBottleReady() {
        long currTime = System.currentTimeMillis();
        long nextTiem = bottleAddTime + getNextAddTime(bottleId) * 1000;
        boolean ready = bottleAddTime < currTime && currTime < nextTiem;
        if (!ready && nextTiem < currTime) {
            // schedule the next appearance at a random moment of the current or the following day
            int days = (int)(currTime / (24*3600*1000));
            // Day boundaries come from dividing epoch milliseconds, so they are UTC midnights. If
            // the expired time fell after today's midnight, the next time lands on the following
            // day; otherwise it lands within the current day.
            currTime = (long)days * 24 * 3600 * 1000;
            if (currTime < bottleAddTime)
                days++;
            currTime = (long)days * 24 * 3600 * 1000 + (long)(24*3600*1000 * Math.random());
            bottleAddTime = currTime;
        }
        return ready;
    }

    /**
     * Returns an empty map for an unknown id; otherwise it returns the map stored in the settings
     * itself.
     */
    public static HashMap<String, Object> getBottleData(String bottleId) {
        HashMap<String,Object> result = new HashMap<String, Object>();

        HashMap<String, Object> bottleSettings = (HashMap<String, Object>) ServiceLocator.getSettingsReader().getSection("bottles");
        if (bottleSettings.containsKey(bottleId))
            result = (HashMap<String, Object>) bottleSettings.get(bottleId);
        return result;
    }

    public static long getNextAddTime(String bottleId) {
        HashMap<String, Object> bottleData = getBottleData(bottleId);
        // Read as seconds, since isBottleReady multiplies it by 1000.
        long result = CommonUtils.toLong(bottleData.get("nextAddTime"));
        return result;
    }

    /**
     * The shown flag keeps repeated calls from adding a second sprite or removing one twice.
     */
    private void updateVisibility() {
        if (!shown && isBottleReady()) {
            shown = true;
            showSprite();
        } else if (shown && !isBottleReady()) {
            shown = false;
            removeSprite();
        }
    }

    private void showSprite() {
        sprite = g.c("message_bottle.png");
        sprite.setPosition(position);
        sprite.setAnchorPoint(d.c(0, 0));

        sprite.a_(0);
        ServiceLocator.getGameController().getMapLayer().getObjectsLayer().addChild(sprite);
        sprite.setVertexZ(-550);
        sprite.runAction(org.cocos2d.a.d.g.a(0.5f, 255));
    }

    public void removeSprite() {
        if (sprite != null) {
            sprite.removeFromParentAndCleanup(true);
            sprite = null;
        }
    }

    /**
     * Unregisters from the map layer's hittables and updatables and from the bottle manager, so
     * the bottle receives no more hit or update calls.
     */
    public void destroy() {
        ServiceLocator.getGameController().getMapLayer().removeHittable((Hittable)this);
        ServiceLocator.getGameController().getMapLayer().getObjectsLayer().removeUpdatable((Updatable)this);
        if (sprite != null) {
            sprite.removeFromParentAndCleanup(true);
            sprite = null;
        }
        ServiceLocator.getGameController().getBottleManager().removeBottle(bottleId);
    }

    public void loadState(HashMap<String, Object> state) {
        if (state == null)
            return;
        bottleAddTime = CommonUtils.toLong(state.get("mBottleAddTime"));
    }

    public HashMap<String, Object> saveState() {
        HashMap<String, Object> state = new HashMap<String, Object>();

        state.put("mBottleAddTime", bottleAddTime);
        state.put("mMapIndex", mapIndex);
        state.put("mBottleId", bottleId);

        // Both stored coordinates, a and b, are written as one string joined by ';'.
        state.put("position", position.a+";"+position.b);

        return state;
    }
}
