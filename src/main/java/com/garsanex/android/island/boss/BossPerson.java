/*
 * Places a boss figure on the island map at a cell read from the static boss config, and shows a
 * clickable badge above its sprite when the boss quest or the boss chest is ready. The constructor
 * reads the badge names, cell and offsets, then places the sprite and caches its resting position.
 * It then picks the badge: the chest badge wins over the quest badge, and the quest badge pulses
 * until it has been clicked once. Last, it starts the optional move animation from the boss
 * manager. A click on the quest badge swaps the pulsing badge for a static one. A click while the
 * chest is ready pays out the reward and removes the badge; otherwise the click opens the boss
 * window.
 */
package com.garsanex.android.island.boss;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.island.CellCoord;
import com.garsanex.android.island.MapPlacingLayer;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.map.ClickableImage;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.map.MapTouchDelegate;
import com.garsanex.android.island.map.StandingPerson;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.cocos2d.actions.base.CCFiniteTimeAction;
import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.interval.CCMoveTo;
import org.cocos2d.actions.interval.CCScaleTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.types.CGPoint;

public class BossPerson extends StandingPerson {

    // Типы значков Босса: квестовый (босс готов) и сундучный (сундук готов к сбору)
	public String mBossChestReadyBadgeName;
	public String mBossReadyBadgeName;
	public String mCurrentBadgeName; //< Принимает один из двух выше
	
	public Boss mBoss;

	/**
	 * Cell taken from the "cell_coord" config entry, written as "x,y"; it also becomes the
	 * sprite's map coordinate.
	 */
	public CellCoord mPosition = new CellCoord(0, 0);

	/**
	 * Badge offsets added as-is to the badge position: the quest pair is used for the ready badge
	 * and the chest pair for the chest badge.
	 */
	public int quest_badge_offset_x;
	public int quest_badge_offset_y;
	public int chest_badge_offset_x;
	public int chest_badge_offset_y;
	
	/**
	 * Sprite position cached right after placement and before any animation runs, so badges stay
	 * anchored to the resting spot even while the sprite moves.
	 */
	private float spritePositionX;
	private float spritePositionY;
	
	public BossPerson(LogicMap map, String name, Boss aBoss) {
		super(map, name);
		
		mBoss = aBoss;
		
		HashMap<String, Object> bossInfo = (HashMap<String, Object>) StaticInfo.instance().getBosses().get(mBoss.id());
		
		// The config stores bare image names; ".png" is appended to get the file used by
		// ClickableImage.
		mBossChestReadyBadgeName = (String)bossInfo.get("badge_name_chest_ready") + ".png";
		mBossReadyBadgeName = (String)bossInfo.get("badge_name_ready") + ".png";
		
		// Both parts are required; a "cell_coord" value without a comma fails on the index 1 read.
		String[] cellCoord = ((String) bossInfo.get("cell_coord")).split(",");
		mPosition.set(AndroidHelpers.getIntValue(cellCoord[0]),
				AndroidHelpers.getIntValue(cellCoord[1]));

		/* Смещение значка */
		String quest_badge_offset = (String) bossInfo.get("quest_badge_offset");		
		String chest_badge_offset = (String) bossInfo.get("chest_badge_offset");		
		String[] quest_offset = new String[2]; //< quest_offset[0] смещение по оси x, quest_offset[1] смещение по оси y
		String[] chest_offset = new String[2];
		quest_offset[0] = "0";
		quest_offset[1] = "0";
		chest_offset[0] = "0";
		chest_offset[1] = "0";
		// If an offset key is missing, split on null throws, and the "0","0" defaults kept for
		// that pair give a zero offset.
		try {
			quest_offset = quest_badge_offset.split(",");
			chest_offset = chest_badge_offset.split(",");
		} catch (Exception e) {
			e.printStackTrace();
		}

		float density = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density;

		quest_badge_offset_x = AndroidHelpers.getIntValue(quest_offset[0]);
		quest_badge_offset_y = AndroidHelpers.getIntValue(quest_offset[1]);
		chest_badge_offset_x = AndroidHelpers.getIntValue(chest_offset[0]);
		chest_badge_offset_y = AndroidHelpers.getIntValue(chest_offset[1]);

		// Must run before the position reads below, since it is what places the sprite for this
		// cell.
		setCoord(mPosition);
		
		spritePositionX = spr.getPositionRef().x;
		spritePositionY = spr.getPositionRef().y;
		
		// Проверка доступности Сундучного значка
		if(mBoss.bossChestStatus() == Boss.BOSS_CHEST_STATUS_READY){
			mCurrentBadgeName = mBossChestReadyBadgeName;
			addPulseBadge();
			
		} else {
			// Проверка доступности Квестового значка
			if(mBoss.status() == Boss.BOSS_STATUS_READY){
				mCurrentBadgeName = mBossReadyBadgeName;
				// The clicked flag lives on the Boss, so after the first click the badge is
				// rebuilt static rather than pulsing.
				if(!mBoss.badgeClicked()){
					addPulseBadge();
				} else {
					addBadge();
				}
			} else {
				removeBadge();
			}
		}
		// Runs after the badge is placed, because badge placement relies on the positions cached
		// before the sprite starts moving.
		applyAnimation();
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void applyAnimation() {
		HashMap<String, Object> animationData = ServiceLocator.getProfileState().getBossManager().getAnimationData(mBoss.id());
		if (animationData != null) {
			CCFiniteTimeAction tmpAction;
			ArrayList<HashMap<String, Object>> sequenceOfActions = (ArrayList<HashMap<String, Object>>) animationData.get("sequence");
			final ArrayList<CCFiniteTimeAction> realSequence = new ArrayList<CCFiniteTimeAction>();
			for (HashMap<String,Object> action : sequenceOfActions) {
				tmpAction = null;
				CCFiniteTimeAction tmpGoBackAction = null;
				if (((String)action.get("action")).equals("moveTo")) {
					float time = AndroidHelpers.getFloatValue(action.get("time"));
					String[] posPair = ((String)action.get("position")).split(";");
					float x = spr.getPositionRef().x + AndroidHelpers.getFloatValue(posPair[0]);
					float y = spr.getPositionRef().y + AndroidHelpers.getFloatValue(posPair[1]);
					tmpAction = CCMoveTo.action(time, CGPoint.ccp(x, y));
					
					// Проверка флага goBack
					boolean goBack = AndroidHelpers.getBooleanValue(action.get("goBack"));
					if (goBack) {
						tmpGoBackAction = CCMoveTo.action(time, CGPoint.ccp(spr.getPositionRef().x, spr.getPositionRef().y));
					}
				}
				
				if (tmpAction != null)
					realSequence.add(tmpAction);
				if (tmpGoBackAction != null) {
					realSequence.add(tmpGoBackAction);
				}
			}
			// The list is copied to an array because CCSequence.actions takes varargs.
			final CCFiniteTimeAction[] arrayRealSequence = new CCFiniteTimeAction[realSequence.size()];
			for (int i = 0; i < realSequence.size(); i++) {
				arrayRealSequence[i] = realSequence.get(i);
			}
			final CCSequence sequence = CCSequence.actions(arrayRealSequence);
			// With "repeat" true, the whole sequence loops forever; otherwise it plays once.
			if (AndroidHelpers.getBooleanValue(animationData.get("repeat")))
				spr.runAction(CCRepeatForever.action(sequence));
			else
				spr.runAction(sequence);
		}
	}
	
	public void setCurrentBadgeName(String name) {
		mCurrentBadgeName = name;
	}

	/**
	 * Builds a static badge only when none exists and the boss event stage is enabled;
	 * mCurrentBadgeName must be set first. Touches count only in placing-layer mode 0. The x
	 * position is cached sprite x + half the sprite width + offsetX, and y is sprite y + sprite
	 * height + half the badge height + offsetY. Example: sprite at (200,100), size 64x80, badge
	 * height 30, offsets (5,-4) gives (237,191).
	 */
	public void addBadge() {
		// Значок добавится только при активном событии
		if (mBadge == null && mBoss.eventStageEnable()) {
			mBadge = new ClickableImage(mCurrentBadgeName);
			mBadge.setDelegate(new MapTouchDelegate() {
				public void onTouch() {
					if(MapPlacingLayer.instance().mode() == 0) {
						click();
					}
				}

				public void onShouldBeRemoved() {
				}
			});				

			float density = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density;

			mBadgeOffsetX = quest_badge_offset_x;
			mBadgeOffsetY = quest_badge_offset_y;		

			if(mCurrentBadgeName.equals(mBossChestReadyBadgeName)){
			    mBadgeOffsetX = chest_badge_offset_x;
			    mBadgeOffsetY = chest_badge_offset_y;				
			}

			float badgeX = spritePositionX + spr.getContentSizeRef().width/2.0f + mBadgeOffsetX;
			float badgeY = spritePositionY + spr.getContentSizeRef().height + mBadge.getContentSizeRef().height/2.0f + mBadgeOffsetY;

			mBadge.setPosition(badgeX, badgeY);
			ServiceLocator.getGraphicsService().getNode("map").addChild(mBadge, 5);
			_map.getGraphicsMap().addClickableObject(mBadge, true);
			_map.addSecondaryObject(mBadge);
		}
	}

	/**
	 * Same checks and placement as addBadge, plus an endless pulse of the badge.
	 */
	public void addPulseBadge() {
		// Значок добавится только при активном событии
		if (mBadge == null && mBoss.eventStageEnable()) {
			mBadge = new ClickableImage(mCurrentBadgeName);
			mBadge.setDelegate(new MapTouchDelegate() {
				public void onTouch() {
					if(MapPlacingLayer.instance().mode() == 0) {
						click();
					}
				}

				public void onShouldBeRemoved() {
				}
			});			
			float density = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density;

			mBadgeOffsetX = quest_badge_offset_x;
			mBadgeOffsetY = quest_badge_offset_y;		

			if(mCurrentBadgeName.equals(mBossChestReadyBadgeName)){
			    mBadgeOffsetX = chest_badge_offset_x;
			    mBadgeOffsetY = chest_badge_offset_y;				
			}

			float badgeX = spritePositionX + spr.getContentSizeRef().width/2.0f + mBadgeOffsetX;
			float badgeY = spritePositionY + spr.getContentSizeRef().height + mBadge.getContentSizeRef().height/2.0f + mBadgeOffsetY;
			mBadge.setPosition(badgeX, badgeY);

			// One pulse cycle scales to 1.1 and then to 0.9, 0.25 s each, so 0.5 s per cycle.
			CCSequence badgeAnimation = CCSequence.actions(CCScaleTo.action(0.25f, 1.1f), CCScaleTo.action(0.25f, 0.9f));
			mBadge.runAction(CCRepeatForever.action(badgeAnimation));
			ServiceLocator.getGraphicsService().getNode("map").addChild(mBadge, 5);
			_map.getGraphicsMap().addClickableObject(mBadge, true);
			_map.addSecondaryObject(mBadge);

		}
	}

    public void removeObject() {
		removeSelf();
		_map.getGraphicsMap().removeClickableObject(this);
		_map.removeObject(this);
	}

    /**
     * The quest-badge swap runs first; the chest check then decides between paying out and opening
     * the window. A quest-badge click without a ready chest therefore also opens the window.
     */
    public void click() {

        if(mBoss != null) {
            if(mBadge != null && mCurrentBadgeName.equals(mBossReadyBadgeName)){
                // При клике на значок убираем пульсирующий значок и ставим статичный
                 if(mBoss.eventStageEnable()){
                    // addBadge only builds a badge while mBadge is null, so the old badge is
                    // removed before the flag is set and the static badge is added.
                    removeBadge();
                    mBoss.setBadgeClicked(true);
                    addBadge();
                 }
            }

	    	if(mBoss.bossChestStatus() == Boss.BOSS_CHEST_STATUS_READY) {
                // При клике на сундучный значок, вознаграждение выпадает в виде бонусов и удаляется значок

			mBoss.setBossChestStatus(Boss.BOSS_CHEST_STATUS_WAIT);
		    mBoss.setTimeChestGeneration();

		    CGPoint objPos = new CGPoint();
		    // The drop point matches the badge formula plus 9 on x, but uses the sprite's live
		    // position rather than the cached one.
		    objPos.x = spr.getPosition().x + spr.getContentSizeRef().width/2 + 9 + mBadgeOffsetX;
		    objPos.y = spr.getPosition().y + spr.getContentSizeRef().height + mBadge.getContentSizeRef().height/2 + mBadgeOffsetY;

		    // Pacifist awards with a non-default farm type drop one item per award entry; the
		    // first key of each entry is the resource prefix. Each item shows one drop and adds 1
		    // of that resource.
		    if(mBoss.getIsPacifistAward() && !mBoss.getPacifistFarmType().equals("default")){
               for(HashMap<String, Object> pacifistAwardItem : mBoss.getPacifistAward()){

		    	String prefix = (String)pacifistAwardItem.keySet().toArray()[0];
		    	String icon = ServiceLocator.getProfileState().getResourceManager().resourceIcon(prefix);
			    String path = "icons/" + icon;

			    ServiceLocator.getMap().showClickableDrop2(1, path, objPos);

			    ServiceLocator.getProfileState().getResourceManager().addResource(prefix, (long) 1);
              }
		    } else {

		    // Otherwise one unit of the boss's single award prefix is dropped and credited.
		    String prefix = mBoss.getAwardPrefix();
		    String icon = ServiceLocator.getProfileState().getResourceManager().resourceIcon(prefix);
			String path = "icons/" + icon;

			ServiceLocator.getMap().showClickableDrop2(1, path, objPos);

			ServiceLocator.getProfileState().getResourceManager().addResource(prefix, (long) 1);
		    }

			removeBadge();
	    } else {
	    	// Остальные значки открывают информационное окно
	    	mBoss.openWindow();
	    }
      }
    }

    public String getBossChestReadyBadgeName() {
        return mBossChestReadyBadgeName;
    }

    public String getBossReadyBadgeName() {
        return mBossReadyBadgeName;
    }
}
