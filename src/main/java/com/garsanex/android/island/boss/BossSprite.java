/*
 * Places a boss on the island map as an NPC: a BossSprite is built from its boss's config, sits on
 * the grid cell given there and may play a move sequence also taken from config. Above the sprite
 * it keeps one clickable badge, either the quest badge or the chest badge, depending on the boss's
 * chest status and registration status. Tapping the badge calls swimAnimName, which either takes
 * the waiting chest's extra award or hands the click to the boss. clearSprites and mirrorSprites
 * both build the badge only when none exists.
 */
package com.garsanex.android.island.boss;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.PlacementController;
import com.garsanex.android.island.ShortPoint;
import com.garsanex.android.island.building2.ArrivalListener;
import com.garsanex.android.island.building2.BaseNpc;
import com.garsanex.android.island.building2.ClickableNode;
import com.garsanex.android.island.building2.IslandMap;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.a.d.j;
import org.cocos2d.a.d.m;
import org.cocos2d.a.d.n;

public class BossSprite extends BaseNpc {

    /**
     * Both badge names are the config values with ".png" appended; currentBadgeName holds
     * whichever of the two is shown.
     */
    public String chestBadgeName;
    public String badgeName;
    public String currentBadgeName;
    public int questBadgeOffsetX;
    public int questBadgeOffsetY;
    public int chestBadgeOffsetX;
    public int chestBadgeOffsetY;
    public BossBattle boss;
    public ShortPoint position = new ShortPoint(0, 0);
    private float originX;
    private float originY;

    public BossSprite(IslandMap grid, String uniqueId, BossBattle boss) {
        super(grid, uniqueId);

        this.boss = boss;

        HashMap<String, Object> cfgMaps = (HashMap) GameConfig.getInstance().getBosses().get(this.boss.getId());

        chestBadgeName = (String) cfgMaps.get("badge_name_chest_ready") + ".png";
        badgeName = (String) cfgMaps.get("badge_name_ready") + ".png";

        // "cell_coord" is a comma-separated pair, so "12,7" puts the sprite on grid cell (12, 7).
        String[] res = ((String) cfgMaps.get("cell_coord")).split(",");
        position.set(CommonUtils.toInt(res[0]), CommonUtils.toInt(res[1]));

        String questOffset = (String) cfgMaps.get("quest_badge_offset");
        String chestOffset = (String) cfgMaps.get("chest_badge_offset");
        String[] questBadgeBuf = new String[]{"0", "0"};
        String[] chestBadgeBuf = new String[]{"0", "0"};
        // A null offset string throws on split and the catch keeps the "0","0" default. Because
        // the quest split runs first, a missing chest offset still keeps the quest values already
        // parsed.
        try {
            questBadgeBuf = questOffset.split(",");
            chestBadgeBuf = chestOffset.split(",");
        } catch (Exception e) {
            e.printStackTrace();
        }

        float scale = org.cocos2d.h.c.h().b().getResources().getDisplayMetrics().density;
        this.questBadgeOffsetX = (int) (CommonUtils.toInt(questBadgeBuf[0]));
        this.questBadgeOffsetY = (int) (CommonUtils.toInt(questBadgeBuf[1]));
        this.chestBadgeOffsetX = (int) (CommonUtils.toInt(chestBadgeBuf[0]));
        this.chestBadgeOffsetY = (int) (CommonUtils.toInt(chestBadgeBuf[1]));

        setGrid(position);

        // The origin is read after setGrid, so it is the grid position. Badges are placed relative
        // to it, not to wherever runSequence has moved the sprite.
        originX = this.sprite.getPositionRef().a;
        originY = this.sprite.getPositionRef().b;

        // A waiting chest takes priority over registration. An unclicked quest badge goes through
        // mirrorSprites, a clicked one through clearSprites, and any other state gets no badge.
        if (this.boss.getBossChestStatus() == BossBattle.WAITING) {
            currentBadgeName = chestBadgeName;
            mirrorSprites();

        } else if (this.boss.getStatus() == BossBattle.REGISTRATION) {
            currentBadgeName = badgeName;
            if (!this.boss.getBadgeClicked())
                mirrorSprites();
            else
                clearSprites();
        } else
            hideBadge();

        runSequence();
    }

    private void runSequence() {
        // With no "animation" config the sprite stays still.
        HashMap<String, Object> animation = ServiceLocator.getUserProfile().getBossManager().getAnimation(this.boss.getId());
        if (animation != null) {
            ArrayList<HashMap<String, Object>> sequence = (ArrayList<HashMap<String, Object>>) animation.get("sequence");
            ArrayList<org.cocos2d.a.a.b> actionlist = new ArrayList<>();
            for (HashMap<String, Object> cfg : sequence) {
                j move = null;
                j back = null;
                // Only "moveTo" entries produce actions; any other action value adds nothing to
                // the list.
                if (((String) cfg.get("action")).equals("moveTo")) {
                    float time = CommonUtils.toFloat(cfg.get("time"));

                    String[] res = ((String) cfg.get("position")).split(";");

                    // "position" is a semicolon-separated offset pair added to the sprite's
                    // position at the moment the sequence is built. With "10;-5" and time 2, the
                    // move targets 10 and -5 from the start over 2 seconds. Every step is
                    // therefore relative to the start point, not to the end of the previous step.
                    move = j.b(time, org.cocos2d.m.d.c(sprite.getPositionRef().a + CommonUtils.toFloat(res[0]), sprite.getPositionRef().b + CommonUtils.toFloat(res[1])));

                    if ((boolean) CommonUtils.toBoolean(cfg.get("goBack"))) {
                        // With "goBack" true, a return to the start point over the same time
                        // follows the move.
                        back = j.b(time, org.cocos2d.m.d.c(sprite.getPositionRef().a, sprite.getPositionRef().b));
                    }
                }

                if (move != null) actionlist.add(move);
                if (back != null) actionlist.add(back);
            }

            org.cocos2d.a.a.b[] actionlist2 = new org.cocos2d.a.a.b[actionlist.size()];
            for (int i = 0; i < actionlist.size(); i++) {
                actionlist2[i] = actionlist.get(i);
            }

            n seq = n.a(actionlist2);

            // A "repeat" of true wraps the whole sequence before running it; otherwise it runs
            // once.
            if (CommonUtils.toBoolean(animation.get("repeat"))) {
                sprite.runAction(org.cocos2d.a.a.c.a(seq));
            } else {
                sprite.runAction(seq);
            }
        }
    }

    /**
     * Only the name changes; an existing badge keeps its picture until it is rebuilt, because both
     * builders skip work while badge is non-null.
     */
    public void loadLayout(String currentLayout) {
        currentBadgeName = currentLayout;
    }

    @Override
    public void clearSprites() {
        // This builds the same badge as mirrorSprites but without the repeating action. The
        // constructor uses it for a quest badge that was already clicked.
        if (badge == null && boss.isAvailable()) {
            badge = new ClickableNode(currentBadgeName);
            badge.setArrivalListener(new ArrivalListener() {
                @Override
                public void onArrive() {
                    // Taps are acted on only while PlacementController is in mode 0.
                    if (PlacementController.getInstance().getMode() == 0) swimAnimName();
                }

                @Override
                public void onLeave() {
                }
            });

            float scale = org.cocos2d.h.c.h().b().getResources().getDisplayMetrics().density;

            badgeOffsetX = this.questBadgeOffsetX;
            badgeOffsetY = this.questBadgeOffsetY;

            // The chest badge uses the chest offsets and any other name uses the quest offsets.
            // swimAnimName reuses these stored badgeOffset values.
            if (currentBadgeName.equals(chestBadgeName)) {
                badgeOffsetX = this.chestBadgeOffsetX;
                badgeOffsetY = this.chestBadgeOffsetY;
            }

            // The badge is centred horizontally on the sprite and sits above its top edge. For
            // example, originX 100, width 40 and offset 5 give an x of 125.
            badge.setPosition(originX + sprite.getContentSizeRef().a / 2 + badgeOffsetX, originY + sprite.getContentSizeRef().b + badge.getContentSizeRef().b / 2 + badgeOffsetY);

            ServiceLocator.getResourceLoader().getLayer("map").addChild(badge, 5);

            grid.getMapView().addTouchable(badge, true);
            grid.setupClickHandler(badge);
        }
    }

    @Override
    public void mirrorSprites() {
        if (badge == null && boss.isAvailable()) {
            badge = new ClickableNode(currentBadgeName);
            badge.setArrivalListener(new ArrivalListener() {
                @Override
                public void onArrive() {
                    if (PlacementController.getInstance().getMode() == 0) swimAnimName();
                }

                @Override
                public void onLeave() {
                }
            });
            float scale = org.cocos2d.h.c.h().b().getResources().getDisplayMetrics().density;

            badgeOffsetX = this.questBadgeOffsetX;
            badgeOffsetY = this.questBadgeOffsetY;

            if (currentBadgeName.equals(chestBadgeName)) {
                badgeOffsetX = this.chestBadgeOffsetX;
                badgeOffsetY = this.chestBadgeOffsetY;
            }

            badge.setPosition(originX + sprite.getContentSizeRef().a / 2 + badgeOffsetX, originY + sprite.getContentSizeRef().b + badge.getContentSizeRef().b / 2 + badgeOffsetY);

            // Unlike clearSprites, this badge runs a repeating action built from these two steps.
            n sequence = n.a(m.a(0.25f, 1.1f), m.a(0.25f, 0.9f));
            badge.runAction(org.cocos2d.a.a.c.a(sequence));

            ServiceLocator.getResourceLoader().getLayer("map").addChild(badge, 5);

            grid.getMapView().addTouchable(badge, true);
            grid.setupClickHandler(badge);
        }
    }

    /**
     * The sprite leaves the touch list and the grid after detaching.
     */
    public void dispose() {
        detach();
        grid.getMapView().removeTouchable(this);
        grid.removeObject(this);
    }

    @Override
    public void swimAnimName() {
        if (boss != null) {
            if (badge != null) {
                // A first tap on the quest badge records badgeClicked and rebuilds the badge
                // through clearSprites. The code then goes on to the chest check below.
                if (currentBadgeName.equals(badgeName) && boss.isAvailable()) {
                    hideBadge();
                    boss.setBadgeClicked(true);
                    clearSprites();
                }
            }

            if (boss.getBossChestStatus() == BossBattle.WAITING) {
                // The chest status is set to NONE before the award is given, so a second tap on
                // the same chest takes the onClick branch instead of awarding again.
                boss.setBossChestStatus(BossBattle.NONE);
                boss.updateNextTime();
                org.cocos2d.m.d pt = new org.cocos2d.m.d();
                // This is measured from the sprite's current position, plus 9 and the stored badge
                // offset, so the icon appears at the badge even after the sprite has moved.
                pt.a = this.sprite.getPosition().a + this.sprite.getContentSizeRef().a / 2 + 9 + badgeOffsetX;
                pt.b = this.sprite.getPosition().b + this.sprite.getContentSizeRef().b + badge.getContentSizeRef().b / 2 + badgeOffsetY;

                String extraAward = boss.getExtraAward();
                String iconName = ServiceLocator.getUserProfile().getCounter().getIconName(extraAward);

                ServiceLocator.getMapController().placeItem(1, "icons/" + iconName, pt);
                // The extra award goes up by exactly one per opened chest.
                ServiceLocator.getUserProfile().getCounter().adjust(extraAward, 1L);

                hideBadge();
            } else
                boss.onClick();
        }
    }

    public String getChestBadgeName() {
        return chestBadgeName;
    }

    public String getBadgeName() {
        return badgeName;
    }
}
