/*
 * Runs a collectable event building that turns a collected event resource into tiered presents.
 * update() drives a small state machine. While waiting, checkCurrentPresent() picks the highest
 * tier the resource count reaches. Once nextResetTime passes with a tier reached, the basket
 * becomes ready. A click while ready calls takeCurrentPresent(), which pays out, clears the
 * resource, restarts the timer and returns to waiting. The basket becomes expired, and then
 * removable, when the birthdayBasket event ends. Two map badges, a pulsing hint and a static one,
 * are added and removed by hand, and dictionary()/loadFromDictionary() persist the state and
 * flags.
 */
package com.garsanex.android.island.buildings;

import android.content.res.Resources;
import android.util.Log;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.MapPlacingLayer;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.bonuses.Bonus;
import com.garsanex.android.island.bonuses.BonusDropItem;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.map.ClickableImage;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.map.MapTouchDelegate;
import com.garsanex.android.island.network.BirthdayBasketEventHandler;
import com.garsanex.android.island.network.Event;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.BirthdayBasket15Window;
import com.garsanex.android.island.ui.Effects;
import com.garsanex.android.island.ui.ResorcesDiscountPackInfo;
import com.garsanex.android.island.ui.WindowUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.interval.CCScaleTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.types.CGPoint;

public class BirthdayBasket15 extends Building {

  public final static String BASKET_COMPETITION_EVENT_SUBTYPE = "basketResourceCompetition15";

  /**
   * The thresholds and the values below are copied from the handler's static fields when the
   * building is constructed, so reassigning those fields later does not reach an existing
   * instance.
   */
  private final int mFirstCount = BirthdayBasketEventHandler.mFirstCount;
  private final int mSecondCount = BirthdayBasketEventHandler.mSecondCount;
  private final int mThirdCount = BirthdayBasketEventHandler.mThirdCount;
  private final int mFourthCount = BirthdayBasketEventHandler.mFourthCount;
  public final static String DECLINED_RESOURCE = "post_card";

  /**
   * The state is 0 while collecting, 1 once a present can be taken by clicking, and 2 once the
   * event is over, when the basket can be removed and shown as a monument.
   */
  public final static int STATE_WAITING_FOR_PRESENT = 0;
  public final static int STATE_PRESENT_READY = 1;
  public final static int STATE_EVENT_EXPIRED = 2;
  protected int mCurrentPresentState = STATE_WAITING_FOR_PRESENT;
  /**
   * This is the reached tier, 0 to 3, used as an index into bonuses and as the 1-based suffix of
   * string and icon keys; -1 means no tier is reached.
   */
  private int mCurrentPresent = -1;
  /**
   * This holds a Unix time in seconds; 0 means the timer is not yet started, and update() starts
   * it.
   */
  private long nextResetTime = 0;
  /**
   * These hold the tier and state last seen by checkCurrentPresent(), so the tier-change effect
   * plays only when the tier actually changes.
   */
  private long prevPresent = -1;
  private long prevState = -1;

  /**
   * This offset places the pulsing badge, and the next one places the static badge.
   */
  protected CGPoint mBadgeOffset = CGPoint.make(-20, 20);
  protected CGPoint mBadgeStandartOffset = CGPoint.ccp(-3, -9);
  protected ClickableImage mBadgePulse;
  protected ClickableImage mBadge;

  private String mResource = BirthdayBasketEventHandler.mResourceName;
  private String TAKING_PRESENT_EFFECT = (String) BirthdayBasketEventHandler.mEffects.get("takingPresent");
  private String BAG_2_PRESENT_EFFECT = (String) BirthdayBasketEventHandler.mEffects.get("bag2present");
  private String BAG_2_BAG_EFFECT = (String) BirthdayBasketEventHandler.mEffects.get("bag2bag");
  private final ArrayList<String> bonuses = BirthdayBasketEventHandler.mBonuses;
  private int mResetPeriod = BirthdayBasketEventHandler.mResetPeriod;

  public boolean isBadgeClick = false;
  public boolean haveBadge = false;
  public boolean mIsFAQ15Showed = false;
  public boolean mVeryFirstDropForMiniGame = false;

  public BirthdayBasket15(LogicMap map, String name) {
    super(map, name);
  }

  @Override
  public void onClick() {
    // Guests see the basket but can neither open it nor take presents.
    if (ServiceLocator.getGameService().isGuestMode())
      return;
    isBadgeClick = true;
    removePulseBadge();
    // The tier is refreshed first, so the window or the payout matches the current resource count.
    checkCurrentPresent();
    if (mCurrentPresentState == STATE_WAITING_FOR_PRESENT) {
      BirthdayBasket15Window.showWindow("dr15_basket", nextResetTime, new WindowUtils.CallbackDelegate() {
        @Override
        public void call() {
          mIsFAQ15Showed = true;
        }
      }, mIsFAQ15Showed);
    } else if (mCurrentPresentState == STATE_PRESENT_READY)
      takeCurrentPresent();
  }

  /**
   * The payout path, reached only from a click in the ready state. clipResources() still needs
   * mCurrentPresent, so it must run before the tier is reset to -1.
   */
  private void takeCurrentPresent() {
    if (mCurrentPresent == -1)
      return;

    Bonus bonus = StaticInfo.getBonus(bonuses.get(mCurrentPresent));
    ArrayList<BonusDropItem> drops = ServiceLocator.getBonuses().applyBonus(bonus);

    Resources resources = CCDirector.sharedDirector().getActivity().getResources();

    ArrayList<HashMap<String, Object>> presentResorces = new ArrayList<HashMap<String, Object>>();
    // Each drop becomes an {id, count} map with count as a String; the card top-up below stores an
    // Integer instead, and both are read back through AndroidHelpers.getIntValue.
    for(BonusDropItem item : drops)
    {
      String resID = item.getDropName();
      HashMap<String, Object> ress = new HashMap<String, Object>();
      ress.put("count", String.valueOf(item.getAmount()));
      ress.put("id", resID);
      presentResorces.add(ress);
    }

    // The dr15_basket building tops birthday cards up to 6; for example, holding 2 adds 4 and
    // lists 4 in the reward window.
    if (name().equals("dr15_basket") && ServiceLocator.getProfileState().getResourceManager().resourceCount("birthday_card") < 6) {
      int cardsNeeded = (6 - (int)ServiceLocator.getProfileState().getResourceManager().resourceCount("birthday_card"));
      ServiceLocator.getProfileState().getResourceManager().addResource("birthday_card", cardsNeeded);

      HashMap<String, Object> additionalCards = new HashMap<String, Object>();
      additionalCards.put("id", "birthday_card");
      additionalCards.put("count", cardsNeeded);
      presentResorces.add(additionalCards);
    }

    // With no active birthdayBasket event, resources listed under removeResources are dropped from
    // the reward list. The loop walks a clone because removing from the list being iterated would
    // throw ConcurrentModificationException.
    if (ServiceLocator.getEvents().getActiveEventByType("birthdayBasket") == null) {
      ArrayList<String> removeException = (ArrayList<String>)BirthdayBasketEventHandler.sEventDesc.get("removeResources");
      ArrayList<HashMap<String, Object>> testingPresentResorces = (ArrayList<HashMap<String, Object>>)presentResorces.clone();
      for(HashMap<String, Object> dropResource : testingPresentResorces)
      {
        if (removeException.contains(String.valueOf(dropResource.get("id"))))
          presentResorces.remove(dropResource);
      }
    }

    HashMap<String, Object> dict = new HashMap<String, Object>();
    dict.put("resources", presentResorces);
    // The keys are 1-based, so tier 0 uses the present1 strings and bd_gift1.png.
    dict.put("text", Game.getStringById("birthdayBasket_event_present" + (mCurrentPresent + 1) + "_reward"));
    dict.put("icon", "bd_gift" + (mCurrentPresent + 1) + ".png");
    dict.put("title", Game.getStringById("birthdayBasket_present" + (mCurrentPresent + 1) + "_title"));
    dict.put("button", resources.getString(R.string.buttonOkText));
    {
      // The drops fly out from the centre of the sprite, its position plus half its content size.
      float x = spr.getContentSize().width / 2;
      float y = spr.getContentSize().height / 2;
      CGPoint p = CGPoint.ccp(spr.getPosition().x + x, spr.getPosition().y + y);

      for (HashMap<String, Object> resource : presentResorces) {
        String name = String.valueOf(resource.get("id"));
        int count = AndroidHelpers.getIntValue(resource.get("count"));
        ServiceLocator.getMap().showClickableDrop2(count, "icons/" + ServiceLocator.getProfileState().getResourceManager().resourceIcon(name), p);
      }
    }
    showEffect(TAKING_PRESENT_EFFECT);
    // Reaching the last bonus index counts toward the max-present achievement.
    if (mCurrentPresent >= (bonuses.size() - 1))
      AchievementsLogic.sharedLogic().addValue(1, "count_" + name() + "_max_preset_give");

    clipResources();
    getNewResetTime();

    mCurrentPresent = -1;
    setCurrentPresentState(STATE_WAITING_FOR_PRESENT);
    AchievementsLogic.sharedLogic().addValue(1, "count_birthday_basket_prents");

    // When the event ended while the present was pending, the basket goes straight to expired
    // instead of waiting.
    if (eventExpired())
      setCurrentPresentState(STATE_EVENT_EXPIRED);

    // Recomputes the tier from the now-cleared resource count, which normally yields -1 and
    // removes the static badge.
    checkCurrentPresent();
    ResorcesDiscountPackInfo.show(dict, true, null);
  }

  @Override
  public void setState(int state) {
    // While the event is active, a destroy request only plays a click and shows a denial alert;
    // super.setState is skipped, so the building stays.
    if (state == STATE_DESTROYING && !eventExpired()) {
      SoundSystem.playSound(R.raw.mouse_click);

      AlertLayer.showAlert(CCDirector.sharedDirector().getActivity().getString(R.string.birthdayBasket_remove_building_denied_title),
              CCDirector.sharedDirector().getActivity().getString(R.string.birthdayBasket_remove_building_denied_text),
              CCDirector.sharedDirector().getActivity().getString(R.string.birthdayBasket_remove_building_denied_button), null, null, null);
    } else {
      // Entering the working state adds the pulsing hint once, unless it was already clicked or a
      // badge already exists.
      if (state == STATE_WORKING && !isBadgeClick)
        if (!haveBadge)
          addPulseBadge();
      super.setState(state);
    }
  }

  @Override
  public boolean canDestroy() {
    return mCurrentPresentState == STATE_EVENT_EXPIRED;
  }

  @Override
  public boolean needShowInfo() {
    return mCurrentPresentState == STATE_EVENT_EXPIRED;
  }

  @Override
  public boolean isFirstPartOnly() {
    return mCurrentPresentState != STATE_EVENT_EXPIRED;
  }

  /**
   * The tier is recomputed only while waiting, so a ready basket keeps the tier it became ready
   * with. The conditions run from the fourth threshold down, so the highest one reached wins; for
   * example, with thresholds 10, 20, 30 and 40, a count of 25 gives tier 1.
   */
  public void checkCurrentPresent() {
    int resourseCount = (int) ServiceLocator.getProfileState().getResourceManager().resourceCount(mResource);
    if (mCurrentPresentState == STATE_WAITING_FOR_PRESENT) {
      if (resourseCount >= mFourthCount)
        mCurrentPresent = 3;
      else if (resourseCount >= mThirdCount)
        mCurrentPresent = 2;
      else if (resourseCount >= mSecondCount)
        mCurrentPresent = 1;
      else if (resourseCount >= mFirstCount)
        mCurrentPresent = 0;
      else mCurrentPresent = -1;
    }
    // The sprite is refreshed on every call, because buildingName() depends on the tier and the
    // badge flags.
    setSymbol(buildingName());
    // With a live tier, the state pair is remembered; otherwise the static badge is removed.
    if (mCurrentPresentState != STATE_EVENT_EXPIRED && mCurrentPresent != -1) {
      if (!(mCurrentPresent == prevPresent && mCurrentPresentState == prevState)) {
        if (mCurrentPresent != prevPresent)
          showEffect(BAG_2_BAG_EFFECT);
        prevPresent = mCurrentPresent;
        prevState = mCurrentPresentState;
      }
    } else
      removeBadge();
  }

  /**
   * The keys written here must match those read in loadFromDictionary().
   */
  @Override
  public HashMap<String, Object> dictionary() {
    HashMap<String, Object> dict = super.dictionary();
    dict.put("mCurrentPresentState", mCurrentPresentState);
    dict.put("mCurrentPresent", mCurrentPresent);
    dict.put("nextResetTime", nextResetTime);
    dict.put("isBadgeClick", isBadgeClick);
    dict.put("haveBadge", haveBadge);
    dict.put("mIsFAQ15Showed", mIsFAQ15Showed);
    dict.put("mVeryFirstDropForMiniGame", mVeryFirstDropForMiniGame);
    return dict;
  }

  @Override
  public void loadFromDictionary(HashMap<String, Object> dict) {
    super.loadFromDictionary(dict);
    if (!ServiceLocator.getGameService().isGuestMode()) {
      // This goes through setCurrentPresentState so the sprite symbol follows the restored state.
      setCurrentPresentState((Integer) dict.get("mCurrentPresentState"));
      mCurrentPresent = (Integer) dict.get("mCurrentPresent");
      // The value is read as a Number because the stored timestamp may come back as any numeric
      // type.
      nextResetTime = ((Number) dict.get("nextResetTime")).longValue();
      // The presence of haveBadge marks data that also holds isBadgeClick; an unclicked basket
      // gets its pulsing hint back.
      if (dict.containsKey("haveBadge"))
        if (!(isBadgeClick = (Boolean) dict.get("isBadgeClick")))
          addPulseBadge();
      mIsFAQ15Showed = AndroidHelpers.getBooleanValue(dict.get("mIsFAQ15Showed"));
      mVeryFirstDropForMiniGame = AndroidHelpers.getBooleanValue(dict.get("mVeryFirstDropForMiniGame"));
      checkCurrentPresent();
      Log.e("wops", "basket15 loaded");
    }
  }

  /**
   * The reset time is in seconds; for example, with a period of 3600 and a current time of
   * 1000000, the next reset is at 1003600.
   */
  public void getNewResetTime() {
    nextResetTime = System.currentTimeMillis() / 1000 + mResetPeriod;
  }

  /**
   * The pulsing hint sits just right of the sprite's top edge, at its x plus half its width plus
   * half the badge width minus 20, and y plus height plus 20. Touching it acts like clicking the
   * basket.
   */
  public void addPulseBadge() {
    mBadgePulse = new ClickableImage("quest_badge_info.png");
    mBadgePulse.setDelegate(new MapTouchDelegate() {
      @Override
      public void onTouch() {
        BirthdayBasket15.this.onClick();
      }

      @Override
      public void onShouldBeRemoved() {
      }
    });
    mBadgePulse.setPosition(
            spr.getPosition().x + spr.getContentSizeRef().width / 2 + mBadgePulse.getContentSizeRef().width / 2 + mBadgeOffset.x,
            spr.getPosition().y + mBadgeOffset.y + spr.getContentSizeRef().height
    );
    // One pulse cycle scales to 1.1 and then to 0.9, 0.25 s each, and repeats forever.
    CCSequence pulse = CCSequence.actions(
            CCScaleTo.action(0.25f, 1.1f),
            CCScaleTo.action(0.25f, 0.9f));
    mBadgePulse.runAction(CCRepeatForever.action(pulse));
    // The badge is registered in three places (the map node, the clickable objects and the
    // secondary objects); removePulseBadge() undoes all three.
    ServiceLocator.getGraphicsService().getNode("map").addChild(mBadgePulse, 5);
    _map.getGraphicsMap().addClickableObject(mBadgePulse, true);
    _map.addSecondaryObject(mBadgePulse);
    haveBadge = true;
  }

  /**
   * The badges are re-placed with the same formulas as at creation, because the sprite may have
   * moved.
   */
  @Override
  public void onRelocateEnded() {
    if (mBadge != null) {
      mBadge.setVisible(true);
      mBadge.setPosition(
              spr.getPosition().x + spr.getContentSizeRef().width / 2 + mBadge.getContentSizeRef().width / 2 + mBadgeStandartOffset.x,
              spr.getPosition().y + mBadgeStandartOffset.y + spr.getContentSizeRef().height
      );
    }
    if (mBadgePulse != null) {
      mBadgePulse.setVisible(true);
      mBadgePulse.setPosition(
              spr.getPosition().x + spr.getContentSizeRef().width / 2 + mBadgePulse.getContentSizeRef().width / 2 + mBadgeOffset.x,
              spr.getPosition().y + mBadgeOffset.y + spr.getContentSizeRef().height
      );
    }
  }

  /**
   * The badges are hidden while the building is being moved, and shown again in onRelocateEnded().
   */
  @Override
  public void onRelocateBegan() {
    if (mBadge != null)
      mBadge.setVisible(false);
    if (mBadgePulse != null)
      mBadgePulse.setVisible(false);
  }

  /**
   * Any previous static badge is removed first; a null image just clears it.
   */
  public void addStaticBadge(String imageName) {
    removeBadge();
    if (imageName == null) return;
    mBadge = new ClickableImage(imageName, true);
    mBadge.setDelegate(new MapTouchDelegate() {
      @Override
      public void onTouch() {
        // Touches act only when the placing layer reports mode 0.
        if (MapPlacingLayer.instance().mode() == 0)
          BirthdayBasket15.this.onClick();
      }

      @Override
      public void onShouldBeRemoved() {
      }
    });
    mBadge.setPosition(
            spr.getPosition().x + spr.getContentSizeRef().width / 2 + mBadge.getContentSizeRef().width / 2 + mBadgeStandartOffset.x,
            spr.getPosition().y + mBadgeStandartOffset.y + spr.getContentSizeRef().height
    );
    ServiceLocator.getGraphicsService().getNode("map").addChild(mBadge, 5);
    CCSequence pulse = CCSequence.actions(
            CCScaleTo.action(0.25f, 1.1f),
            CCScaleTo.action(0.25f, 0.9f));
    mBadge.runAction(CCRepeatForever.action(pulse));
    _map.getGraphicsMap().addClickableObject(mBadge, true);
    _map.addSecondaryObject(mBadge);
  }

  public void removeBadge() {
    if (mBadge != null) {
      mBadge.stopAllActions();
      mBadge.removeFromParentAndCleanup(true);
      _map.getGraphicsMap().removeClickableObject(mBadge);
      _map.removeSecondaryObject(mBadge);
      mBadge = null;
    }
  }

  public void removePulseBadge() {
    if (mBadgePulse != null) {
      mBadgePulse.stopAllActions();
      mBadgePulse.removeFromParentAndCleanup(true);
      _map.getGraphicsMap().removeClickableObject(mBadgePulse);
      _map.removeSecondaryObject(mBadgePulse);
      mBadgePulse = null;
    }
  }

  @Override
  public void update() {
    // The expiry transitions run first, in both directions, so the timer logic below sees the
    // current state.
    if (mCurrentPresentState == STATE_WAITING_FOR_PRESENT && eventExpired())
      setCurrentPresentState(STATE_EVENT_EXPIRED);
    if (mCurrentPresentState == STATE_EVENT_EXPIRED && !eventExpired())
      setCurrentPresentState(STATE_WAITING_FOR_PRESENT);

    dirtyMethodForDirtyHack();
    if (mCurrentPresentState != STATE_EVENT_EXPIRED && !ServiceLocator.getGameService().isGuestMode()) {
      // This starts the timer on the first update after placement.
      if (nextResetTime == 0)
        getNewResetTime();
      checkCurrentPresent();
      // When the timer runs out without a tier, it restarts instead of staying ready, so resources
      // gathered later wait for the next period.
      if (nextResetTime <= System.currentTimeMillis() / 1000 && mCurrentPresentState == STATE_WAITING_FOR_PRESENT) {
        if (mCurrentPresent != -1) {
          setCurrentPresentState(STATE_PRESENT_READY);
          showEffect(BAG_2_PRESENT_EFFECT);
        } else getNewResetTime();
      }
    }
    super.update();
  }

  @Override
  public void removeSelfFromGame() {
    super.removeSelfFromGame();
    // The static badge and the pulse badge are removed along with the building.
    removeBadge();
    removePulseBadge();
  }

  /**
   * Takes resourceValue, the whole collected resource, off and adds it to the basket competition
   * achievement, but only while the basket event is active. With no tier, resourceValue stays 0.
   */
  private void clipResources() {
    long resourceValue = 0;
    if (mCurrentPresent != -1)
      resourceValue = ServiceLocator.getProfileState().getResourceManager().resourceCount(mResource);
    ServiceLocator.getProfileState().getResourceManager().applyResource(mResource, -resourceValue);

    String competitionEventResources = null;
    // When several basket competitions are active, the last matching one in the array receives the
    // value.
    for (Event event : ServiceLocator.getEvents().getActiveEventArrayByType("resourcesCompetition", true)) {
      if (event.getSubType().equals(BASKET_COMPETITION_EVENT_SUBTYPE))
        competitionEventResources = "count_competition_for_event_spent_resource_" + event.eventId();
    }
    if (competitionEventResources != null && ServiceLocator.getEvents().getActiveEventByType("birthdayBasket") != null)
      AchievementsLogic.sharedLogic().addValue(resourceValue, competitionEventResources);
  }

  /**
   * The stage is chosen from the state and the tier. Ready maps to stage 5. Expired, or tier 0
   * before any badge or click, maps to stage 1. Tier 3 maps to stage 4. Otherwise the stage is
   * tier + 2, so -1, 0, 1 and 2 give stages 1, 2, 3 and 4.
   */
  @Override
  public String buildingName() {
    if (getCurrentPresentState() == STATE_PRESENT_READY)
      return "dr15_basket_stage_5";
    if (getCurrentPresentState() == STATE_EVENT_EXPIRED || (getCurrentPresent() == 0 && !haveBadge && !isBadgeClick))
      return "dr15_basket_stage_1";
    if (getCurrentPresent() == 3)
      return "dr15_basket_stage_4";
    return "dr15_basket_stage_" + (getCurrentPresent() + 2);
  }

  @Override
  public String placingName() {
    return buildingName();
  }

  @Override
  public String workingName() {
    return buildingName();
  }

  public int getCurrentPresent() {
    return mCurrentPresent;
  }

  public int getCurrentPresentState() {
    return mCurrentPresentState;
  }

  public long getNextResetTime() {
    return nextResetTime;
  }

  @Override
  public boolean isMonument() {
    return mCurrentPresentState == STATE_EVENT_EXPIRED;
  }

  /**
   * This is true for any building whose name is not dr15_basket, even while the event runs.
   */
  private boolean eventExpired() {
    return ServiceLocator.getEvents().getActiveEventByType("birthdayBasket") == null || !"dr15_basket".equals(name());
  }

  /**
   * The sound plays at once, while the visual is queued onto the OpenGL view's event queue. An
   * effect name other than the three matched adds no visual.
   */
  private void showEffect(final String effect) {
    SoundSystem.playSound(R.raw.upgrade);
    CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
      @Override
      public void run() {
        float x = spr.getContentSize().width / 2;
        float y = spr.getContentSize().height / 2;
        CGPoint p = CGPoint.ccp(spr.getPosition().x + x, spr.getPosition().y + y);
        if (effect.equals("snow"))
          Effects.snow(p);
        else if (effect.equals("flower"))
          Effects.shine(p);
        else if (effect.equals("heart"))
          Effects.heartShine(p);
      }
    });
  }

  /**
   * The new period only takes effect at the next getNewResetTime() call.
   */
  public void setResetTime(int sec) {
    mResetPeriod = sec;
  }

  /**
   * Repeating the same state does nothing, so the sprite symbol is not reset needlessly.
   */
  public void setCurrentPresentState(int newState) {
    if (mCurrentPresentState == newState)
      return;
    mCurrentPresentState = newState;
    setSymbol(buildingName());
  }

  @Deprecated
  private void dirtyMethodForDirtyHack() {
    /* adds the pack for the remaining time of the active event */
    if (!ServiceLocator.getProfileState().contentManager().containsPack("resources_birthday_set_15_dirty_hack") &&
        ServiceLocator.getEvents().getActiveEventByType("birthdayBasket") != null) {
      // The pack lasts for the event's remaining seconds, at least 1, and containsPack keeps it
      // from being added twice.
      long timeEnd = ServiceLocator.getEvents().getActiveEventByType("birthdayBasket").timeEnd();
      long startTime = System.currentTimeMillis() / 1000;
      long time = Math.max(timeEnd - startTime, 1);
      ServiceLocator.getProfileState().contentManager().addPack("resources_birthday_set_15_dirty_hack", (int)time);
    }
  }

  /**
   * The first completed build gives a one-time bonus drop at the sprite centre. The flag is
   * persisted, so reloading does not repeat it.
   */
  @Override
  public void buildEnd() {
    super.buildEnd();
    if (mVeryFirstDropForMiniGame) return;
    mVeryFirstDropForMiniGame = true;
    float x = spr.getContentSize().width / 2;
    float y = spr.getContentSize().height / 2;
    CGPoint p = CGPoint.ccp(spr.getPosition().x + x, spr.getPosition().y + y);
    Bonus bonus = StaticInfo.getBonus(String.valueOf(BirthdayBasketEventHandler.sEventDesc.get("dropOnFirstBuildingPlace")));
    ArrayList<BonusDropItem> drops = ServiceLocator.getBonuses().applyBonus(bonus);
    ServiceLocator.getMap().showBonuses(drops, p);
  }

  @Override
  public boolean isSpecialBuilding() {
    return true;
  }
}
