/*
 * Drives one chest on the water. onReset compares the current game time with the open and close
 * times and opens, expires or closes the chest. Ordinary chests take their times from the owning
 * EnergyState, reward the player on tap and reset the owner's chest times. Special chests take
 * their times from the world state and report ready, expired and collected to a ChestListener
 * instead. The opened flag gates taps and hit tests, and sprite is non-null only while the chest
 * is shown.
 */
package com.garsanex.android.island;

import com.garsanex.android.common.GameTimer;
import com.garsanex.android.common.NoOpCallback;
import com.garsanex.android.common.notify.NotificationHelper;
import com.garsanex.android.island.building2.Hittable;
import com.garsanex.android.island.building2.Updatable;
import com.garsanex.android.island.dialogs.WindowUtils;
import com.garsanex.android.island.player.EnergyState;
import com.garsanex.android.island.services.GameController;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

import org.cocos2d.a.d.n;
import org.cocos2d.h.c;
import org.cocos2d.h.g;
import org.cocos2d.m.d;

public class WaterChest implements Hittable, Updatable {
  public interface ChestListener {
    void onChestReady(WaterChest chest);

    void onChestExpired(WaterChest chest);

    void onChestCollected(WaterChest chest);
  }
  /**
   * Cleared before a closing animation runs, so taps and hit tests stop while the sprite is still
   * visible.
   */
  private boolean opened;
  private boolean special;
  private org.cocos2d.h.f parentLayer;
  private EnergyState owner;
  private g sprite;
  private d position;
  /**
   * Stays null until scheduleNotification registers it, and onReset retries the registration on
   * every call while it is null.
   */
  private GameController.Listener notificationListener;
  private ChestListener listener;

  /**
   * Registers the listener only for ordinary, unopened chests when the controller's tick is 0;
   * otherwise it does nothing and is tried again on a later onReset.
   */
  private void scheduleNotification() {
    if (opened || special)
      return;

    if (ServiceLocator.getGameController().getTick() == 0) {
      ServiceLocator.getGameController().setSubtitle("waterChest0");

      notificationListener = new GameController.Listener() {
        @Override
        public void onNotify(NotificationHelper helper) {
          long openTime = (long) ServiceLocator.getCounter().getIndex();
          long closeTime = (long) ServiceLocator.getCounter().getOffset();

          long startTime, endTime;

          long currentTime = (long) GameTimer.getCurrentTime();

          // запланировать уведомление о появлении честа
          startTime = openTime - currentTime;
          endTime = closeTime - currentTime;

          // For example, an open time of 1060 and a close time of 1120 at current time 1000 give
          // offsets of 60000 and 120000 milliseconds.
          startTime *= 1000;
          endTime *= 1000;

          // A notification is shown only when the chest has not appeared yet; the text comes from
          // a random entry under the tag.
          if (startTime > 0) {
            String tickerText = c.h().b().getResources().getString(R.string.notify_tickerText);
            String tagName = special ? "spec_chest_appear" : "chest_appear";
            HashMap<String, Object> data = helper.pickRandomEntry(tagName);

            String title = LocalizedStrings.get((String) data.get("title"));
            String text = LocalizedStrings.get((String) data.get("text"));
            
            helper.showWithExpiry(tickerText, R.drawable.icon, title, text, startTime, endTime);
          }
        }
      };

      ServiceLocator.getGameController().registerListener("waterChest0", this.notificationListener);

    }
  }

  public WaterChest(d pos, org.cocos2d.h.f layer, EnergyState owner) {
    position = d.a(pos.a, pos.b);
    opened = false;
    this.parentLayer = layer;
    this.owner = owner;
  }

  public g getSprite() {
    return sprite;
  }

  /**
   * Shows the chest only when it is not opened, has no sprite, and the controller's hasItem
   * accepts the current tick; returns whether it was shown.
   */
  public boolean tryOpen() {
    boolean res = false;

    int tick = ServiceLocator.getGameController().getTick();
    if (!opened && (sprite == null) && (ServiceLocator.getGameController().hasItem(tick))) {

      sprite = g.a("chest_open_01.png", true);

      sprite.setPosition(position);
      sprite.setAnchorPoint(d.c(0.0f, 0.0f));
      sprite.a_(0);

      res = true;

      parentLayer.addChild(sprite);
      sprite.setVertexZ(-550.0f);

      float duration = 0.5f;

      sprite.runAction(org.cocos2d.a.d.g.a(duration, 255));

      org.cocos2d.a.d.a_2 anim = org.cocos2d.a.d.a_2.a(AnimationCache.getInstance().getAnimation("chest_swim"));
      sprite.runAction(org.cocos2d.a.a.c.a(anim));

      opened = true;
    }

    return res;
  }

  /**
   * Does nothing without a sprite; an ordinary chest also resets the owner's chest times when it
   * is removed.
   */
  public void close() {
    if (sprite != null) {
      if (!special)
        owner.resetChestTimes();

      sprite.removeFromParentAndCleanup(true);
      sprite = null;
      opened = false;
    }
  }

  /**
   * close runs from a callback at the end of the action sequence, after the action built from 0.5
   * and 0.
   */
  public void closeAnimated() {
    opened = false;
    if (sprite != null) {

      sprite.stopAllActions();

      final WaterChest thisChest = this;

      sprite.runAction(n.a(org.cocos2d.a.d.g.a(0.5f, 0), org.cocos2d.a.c.a_2.a(new NoOpCallback() {
    	    @Override
    	    public void invoke() {
                thisChest.close();
    	    }
      }, "invoke")));
    }
  }

  /**
   * An ordinary chest plays its open animation, which ends in close. A special chest stays shown
   * and only reports the collection.
   */
  public void handleTap() {
    if (!opened)
      return;

    if (!special) {
      playOpenAnimation();
      opened = false;
    }

    onCollectClick();
  }

  public void playOpenAnimation() {
    org.cocos2d.a.d.a_2 anim = org.cocos2d.a.d.a_2.a(AnimationCache.getInstance().getAnimation("chest_open"));

    final WaterChest thisChest = this;

    sprite.runAction(n.a(anim, org.cocos2d.a.c.a_2.a(new NoOpCallback() {
  	    @Override
  	    public void invoke() {
              thisChest.close();
  	    }
    }, "invoke")));
  }

  private void onCollectClick() {
    if (special)
      SoundManager.playEffect(R.raw.zamok);
    else
      SoundManager.playEffect(R.raw.click_to_collect_profit);

    if (ServiceLocator.getGameController().isDirty()) {
    }

    if (special) {
      if (listener != null) {
        listener.onChestCollected(this);
      }
    } else
      collectReward();
  }

  /**
   * For example, if getValueAt(level + 1) is 1000, the money reward is 200, or 20 when the
   * controller is dirty. The piastre branch adds one piastre and leaves reward 0.
   */
  protected void collectReward() {
    // mostly money, rarely a single piastre
    boolean giveMoney = ServiceLocator.getGameController().isDirty() || Math.random() * 100.0 > 5.0;

    int reward;
    int isPiastres = 1;

    if (giveMoney) {
      reward = (int) (ServiceLocator.getCounter().getValueAt(ServiceLocator.getUserProfile().getLevel() + 1) * 0.2);
      if (ServiceLocator.getGameController().isDirty())
        reward = (int) (reward * 0.1);
      ServiceLocator.getCounter().setValue((long) reward);
      isPiastres = 0;
    } else {
      ServiceLocator.getUserProfile().addPiastres((long) 1);
      reward = 0;
    }

    ServiceLocator.getMapController().showCollectAnimation(position, reward, isPiastres, 0, false, null);

    WindowUtils.showBonus("Chest", reward, isPiastres);

    // The achievement counter gets the money amount, or the exchange rate for one piastre: a rate
    // of 50 adds 50.
    int rewardScore = ((Integer) ServiceLocator.getValueProvider().getValue("piastresExchangeRate")).intValue() * isPiastres + reward;
    AchievementManager.getInstance().increaseCounter(rewardScore, "counter_collected_bonuses");

    owner.resetChestTimes();
  }

  @Override
  public void updateFrame() {
    // Any opened chest is closed at once here, without animation.
    if (this.opened) {
      close();
      opened = false;
    }
  }

  private long getOpenTime() {
    return special ? ServiceLocator.getGameController().getWorldState().getStartTime() : owner.getNextAddTime();
  }

  private long getCloseTime() {
    return special ? ServiceLocator.getGameController().getWorldState().getEndTime() : owner.getNextRemoveTime();
  }

  @Override
  public void onReset() {
    // While the controller is dirty nothing changes, including notification scheduling.
    if (ServiceLocator.getGameController().isDirty())
      return;

    long curTime = (long) GameTimer.getCurrentTime();

    long openTime = getOpenTime();
    long closeTime = getCloseTime();

    // Past the close time an opened chest expires: special chests tell the listener, ordinary ones
    // reset the owner's times.
    if (this.opened && (curTime > closeTime)) {
      if (special) {
        if (listener != null) {
          listener.onChestExpired(this);
        }
      } else {
        owner.resetChestTimes();
      }
      this.closeAnimated();
    } else if (!opened && (curTime > openTime)) {
      // A special chest opens only inside its window, yet onChestReady fires whenever it is
      // unopened past the open time. With open 1000, close 1100 and current 1200, it stays closed
      // but the listener is still told.
      if (special) {
        if (curTime < closeTime)
          tryOpen();

        if (listener != null) {
          listener.onChestReady(this);
        }
      } else
        tryOpen();
    }

    if (notificationListener == null)
      scheduleNotification();
  }

  @Override
  public void update2(float dt) {

  }

  @Override
  public boolean containsPoint(d point) {
    // Only an opened chest can be hit; the test uses position shifted by 20 on both axes with an
    // extent of 70.
    if (!opened)
      return false;

    return org.cocos2d.m.e.a(org.cocos2d.m.e.a(this.position.a - 20.0f, this.position.b - 20.0f, 70.0f, 70.0f), point);
  }

  public void setSpecial(boolean special) {
    this.special = special;
  }

  public boolean isSpecial() {
    return special;
  }

  @Override
  public void swimAnimName() {
    // Forwards to handleTap.
    handleTap();
  }

  public void setListener(ChestListener listener) {
    this.listener = listener;
  }
}
