/*
 * Runs a mini-game in which one walker per configured badge leaves the pier showing a common
 * badge, and touching it costs energy, reveals its own badge and adds that badge's score to a
 * running total. The constructor reads the badges, the score limits and the top-panel button from
 * the config for the given id, then builds a notify bar. The bar's label shows the total, and its
 * icon pulses while the total lies within the min and max. Going over the max raises an alert that
 * pays a guaranteed drop scaled by the number of revealed walkers and then respawns every walker,
 * while tapping the bar within range offers the reward for that exact total. save and load persist
 * each walker's badge and revealed state and recompute the total, and bar updates are posted to
 * the GL thread.
 */
package com.garsanex.android.island.persons;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.AlertSingleLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.MainScene;
import com.garsanex.android.island.R;
import com.garsanex.android.island.TopPanel;
import com.garsanex.android.island.bonuses.Bonus;
import com.garsanex.android.island.bonuses.BonusDropItem;
import com.garsanex.android.island.buildings.PierBuilding;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.map.MapTouchDelegate;
import com.garsanex.android.island.map.PersonController;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.WindowUtils;
import com.garsanex.android.island.ui.boss.BossFaqWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.interval.CCScaleTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.menus.CCMenuItem;
import org.cocos2d.menus.CCMenuItemSprite;
import org.cocos2d.nodes.CCLabel;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;

public class TwentyOneWalkerSystem extends WalkerSystem {

    //Define
    private static final float SCALE = 0.45f;
    /**
     * Pairs a badge name with the score it adds when a walker carrying it is revealed, read from
     * one entry of the config's "badge_sequence" list.
     */
    private class TwentyOneBadge {

        private String mBadgeName;
        private int mBadgeScore;

        public TwentyOneBadge(HashMap<String, Object> data) {
            mBadgeName = (String) data.get("name");
            mBadgeScore = AndroidHelpers.getIntValue(data.get("score"));
        }

        public String name() { return mBadgeName; }
        public int score() { return mBadgeScore; }
    }

    /**
     * Callback to the owner: onClick runs after every paid touch with the new total, including one
     * that goes over the max, and save runs after the player picks the reward or FAQ button in the
     * reward alert.
     */
    public interface WalkerDelegate {
        void onClick(PairWalker walker, int currentScore);
        void save();
    }

    //Members
    public ArrayList<PairWalker> mWalkers;
    /**
     * Kept in config order; addWalkers spawns one walker per entry, and score lookups search it by
     * name.
     */
    public ArrayList<TwentyOneBadge> mBadges = new ArrayList<TwentyOneBadge>();

    /**
     * Running total of revealed walkers' scores, reset to 0 by removeAllWalkers and rebuilt from
     * saved walkers by load.
     */
    public int mCurrentScore;

    public WalkerDelegate mDelegate;

    /**
     * Tags returned by the top panel, where -1 means the element is not on screen; addNotifyBar
     * checks these before rebuilding.
     */
    private int mNotifyButtonTag = -1;
    private int mNotifyLabelTag = -1;
    private int mNotifyIconTag = -1;

    public String mButtonIcon;
    public String mFaq;

    /**
     * Number of badges in the config; load treats a save with fewer walkers than this as
     * incomplete and respawns.
     */
    public int mCount;
    public String mNormalBadge;
    public int mMinScore;
    public int mMaxScore;

    /**
     * Set by the first touch, which only opens the FAQ, and saved so the FAQ opens this way just
     * once.
     */
    private boolean mFirstClick;

    public TwentyOneWalkerSystem(final String id, final WalkerDelegate delegate) {
        super(id);

        // "badge_sequence" and "notifyButton" must be in the config, because both are used without
        // a null check.
        ArrayList<HashMap<String, Object>> sequence = (ArrayList<HashMap<String, Object>>) mConfig.get("badge_sequence");
        Iterator it = sequence.iterator();
        while (it.hasNext()) {
            HashMap<String, Object> data = (HashMap<String, Object>) it.next();
            TwentyOneBadge walkerData = new TwentyOneBadge(data);
            mBadges.add(walkerData);
        }

        mCount = sequence.size();
        mNormalBadge = (String) mConfig.get("normalBadge");
        mMinScore = AndroidHelpers.getIntValue(mConfig.get("minScore"));
        mMaxScore = AndroidHelpers.getIntValue(mConfig.get("maxScore"));
        mDelegate = delegate;

        HashMap<String, Object> scaleBtnSet = (HashMap) mConfig.get("notifyButton");
        mWalkers = new ArrayList<PairWalker>();
        mButtonIcon = (String) scaleBtnSet.get("icon");
        if (mConfig.containsKey("faq")) {
            mFaq = (String) mConfig.get("faq");
        }

        // Runs last because the bar needs mButtonIcon and the score limits set above.
        addNotifyBar();
    }

    /**
     * Clears the walkers and the score, then spawns one fresh walker per badge; the count passed
     * only matters when it is zero.
     */
    public void respawnWalker() {
        removeAllWalkers();
        addWalkers(mBadges.size());
    }

    /**
     * Takes each walker off the scene and out of touch handling, then resets the total to 0 and
     * refreshes the label.
     */
    public void removeAllWalkers() {
        PersonController controller = ServiceLocator.getMap().getPersonController();
        for (PairWalker walker : mWalkers) {
            walker.removeSelf();
            controller.removeClickablePerson(walker);
        }

        mWalkers.clear();
        mCurrentScore = 0;
        updateTimerText();
    }

    /**
     * Resetting the tags to -1 lets a later addNotifyBar build the bar again.
     */
    public void removeNotifyBar() {
        MainScene.instance().getTopPanel().removeCustomButton(mNotifyButtonTag);
        mNotifyButtonTag = -1;

        MainScene.instance().getTopPanel().removeCustomLabelWithText(mNotifyLabelTag);
        mNotifyLabelTag = -1;

        MainScene.instance().getTopPanel().removeCustomButton(mNotifyIconTag);
        mNotifyIconTag = -1;
    }

    /**
     * Any non-zero count yields one walker per badge, in badge order.
     */
    private void addWalkers(int count) {

        if (count == 0) {
            return;
        }

        Iterator it = mBadges.iterator();
        while (it.hasNext()) {
            TwentyOneBadge walkerData = (TwentyOneBadge) it.next();

            addWalker(walkerData.name());
        }
    }

    /**
     * Returns null and registers nothing when there is no "pier" building or the walker cannot
     * find an initial path or take its first step, so callers must handle null.
     */
    private PairWalker addWalker(String badge) {

        final PairWalker walker;
        PierBuilding pier = (PierBuilding)ServiceLocator.getMap().getBuildings().get("pier");

        if (pier != null) {
            walker = new PairWalker(pier.getMap(), pier, true);
            if (walker.genInitialPath() && walker.step(0.1f)) {
                // The common badge shows first and the real one stays hidden as the second badge
                // until swapBadges; the tag keeps the badge name for scoring and saving.
                walker.setBadge(mNormalBadge);
                walker.setSecondBadge(badge);
                walker.setTag(badge);

                PersonController controller = ServiceLocator.getMap().getPersonController();

                MapTouchDelegate delegate = new MapTouchDelegate() {
                    @Override
                    public void onTouch() {

                        onWalkerTouch(walker);
                    }
                    @Override
                    public void onShouldBeRemoved() {

                        // When the map removes a walker, a new one with the same badge replaces
                        // it, keeping one walker per badge; the old one is taken off the map
                        // and out of mWalkers, and its flipped state carries over.
                        onWalkerRemove(walker);
                    }
                };

                walker.setDelegate(delegate);
                controller.addClickablePerson(walker);
                mWalkers.add(walker);

                return walker;
            } else return null;
        } else return null;
    }

    /**
     * The very first touch only opens the FAQ when one is configured, walkers already revealed
     * ignore touches, and otherwise energy is checked before it is spent.
     */
    private void onWalkerTouch(final PairWalker walker) {

        if (!mFirstClick && mFaq != null) {
            mFirstClick = true;

            String url = mFaq + ".html";
            BossFaqWindow.show(url);
            return;
        }

        if (walker.getIsBadgeSwapped()) {
            return;
        }

        // Checking with canApplyEnergy before tryToApplyEnergy means a player short of energy sees
        // the alert and pays nothing.
        int cost = AndroidHelpers.getIntValue(mConfig.get("clickEnergy"));
        if (!ServiceLocator.getProfileState().canApplyEnergy(-cost)) {
            WindowUtils.showNotEnoughActionEnergyAlert();
            return;
        }
        ServiceLocator.getProfileState().tryToApplyEnergy(-cost);

        walker.swapBadges();
        // The score comes from the badge whose name matches the tag; an unknown tag adds 0.
        int score = 0;
        for (TwentyOneBadge badge : mBadges) {
            if (badge.name().equals(walker.getTag())) {
                score = badge.score();
                break;
            }
        }

        // Example: with a max of 21, revealing badges worth 10, 8 and then 5 gives 23, which takes
        // the alert branch instead of updating the label.
        mCurrentScore += score;
        if (mCurrentScore > mMaxScore) {
            String title = Game.getStringById(R.string.halloween15_stage2_walker_wrong_title);
            String text = String.format(Game.getStringById(R.string.tg15_stage_4_more_twenty_one), mCurrentScore);
            AlertSingleLayer.OnClickListener ok = new AlertSingleLayer.OnClickListener(){

                @Override
                public void onClick() {
                    // guaranteedDrop must run before respawnWalker, because respawning clears
                    // mWalkers and the drop is multiplied by the revealed walkers counted there.
                    guaranteedDrop();
                    respawnWalker();
                }
            };
            AlertSingleLayer.showAlert(title, text, Game.getStringById(R.string.buttonOkText), ok, null, null, ok);
        } else {
            updateTimerText();
        }

        // The delegate is told even when the total went over the max, before the alert is
        // dismissed.
        if (mDelegate != null) {
            mDelegate.onClick(walker, mCurrentScore);
        }
    }

    /**
     * Applies the config's "guaranteedDrop" bonus once per revealed walker and shows it over the
     * map's default drop building.
     */
    private void guaranteedDrop() {

        Building building = ServiceLocator.getGameService().getCurrentMap().getDefaultDropBuilding();

        int swappedTime = 0;
        for (PairWalker walker : mWalkers) {
            if (walker.getIsBadgeSwapped()) {
                swappedTime++;
            }
        }

        // Example: with 3 revealed walkers, an item of amount 10 becomes 30, while blueprint parts
        // scale their count instead; with none revealed every amount becomes 0.
        ArrayList<BonusDropItem> items = Bonus.makeBonus((String) mConfig.get("guaranteedDrop")).apply();
        for (BonusDropItem item : items) {
            String type = item.getType();
            if (!type.equals("blueprint_part") && !type.equals("rand_blueprint_part")) {
                item.setAmount(item.getAmount() * swappedTime);
            } else {
                item.setCount(item.getCount() * swappedTime);
            }
        }

        ServiceLocator.getBonuses().applyDropItems(items);
        ServiceLocator.getGameService().getCurrentMap().showBonuses(items, building.getSpr().getPosition());
    }

    /**
     * Pays the same scaled guaranteed drop plus the bonus configured for the exact current total
     * in "rewardScore", then starts a new round.
     */
    private void rewardDrop() {
        Building building = ServiceLocator.getGameService().getCurrentMap().getDefaultDropBuilding();

        int swappedTime = 0;
        for (PairWalker walker : mWalkers) {
            if (walker.getIsBadgeSwapped()) {
                swappedTime++;
            }
        }

        ArrayList<BonusDropItem> items = Bonus.makeBonus((String) mConfig.get("guaranteedDrop")).apply();
        for (BonusDropItem item : items) {
            String type = item.getType();
            if (!type.equals("blueprint_part") && !type.equals("rand_blueprint_part")) {
                item.setAmount(item.getAmount() * swappedTime);
            } else {
                item.setCount(item.getCount() * swappedTime);
            }
        }

        // A total without an entry in "rewardScore" adds no extra bonus.
        HashMap<String, Object> data = getRewardScoreConfig(mCurrentScore);
        if (data != null) {
            ArrayList<BonusDropItem> rewardItems = Bonus.makeBonus((String) data.get("bonus")).apply();
            items.addAll(rewardItems);
        }

        ServiceLocator.getBonuses().applyDropItems(items);
        ServiceLocator.getGameService().getCurrentMap().showBonuses(items, building.getSpr().getPosition());
        // Respawning resets the total to 0, so the bar falls back to the default icon and stops
        // pulsing.
        respawnWalker();
        updateTimerText();

    }

    private void onWalkerRemove(final PairWalker walker) {

        // The map reports a removal on every frame until the walker is gone, so only a walker
        // still listed is replaced.
        if (!mWalkers.remove(walker)) {
            return;
        }
        walker.removeSelf();
        ServiceLocator.getMap().getPersonController().removeClickablePerson(walker);
        PairWalker replacement = addWalker(walker.getTag());
        if (replacement != null && walker.getIsBadgeSwapped()) {
            replacement.swapBadges(false);
        }
    }

    /**
     * Stores each walker's badge name, whether it is revealed, and whether the first-touch FAQ was
     * shown; the total is not stored, because load recomputes it.
     */
    public HashMap<String, Object> save() {
        HashMap<String, Object> data = new HashMap<String, Object>();

        ArrayList<HashMap<String, Object>> walkersData = new ArrayList<HashMap<String, Object>>();

        for (PairWalker walker : mWalkers) {
            HashMap<String, Object> walkerData = new HashMap<String, Object>();
            walkerData.put("badge", walker.getTag());
            walkerData.put("isBadgeSwapped", walker.getIsBadgeSwapped());
            walkersData.add(walkerData);
        }

        data.put("walkers", walkersData);
        data.put("firstClick", mFirstClick);
        return data;
    }

    public void load(HashMap<String, Object> walkerData) {

        // A null map leaves the current state untouched.
        if (walkerData == null) {
            return;
        }

        mFirstClick = AndroidHelpers.getBooleanValue(walkerData.get("firstClick"));
        ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
        if (walkerData.containsKey("walkers"))
            data = (ArrayList<HashMap<String, Object>>) walkerData.get("walkers");

        // A missing "walkers" list counts as empty, so it also triggers a respawn whenever badges
        // exist.
        if (data.size() < mCount) {
            respawnWalker();
            return;
        }

        // Walkers are re-added by badge name, and revealed ones are flipped again with
        // swapBadges(false) and counted to rebuild the total; a walker that cannot be spawned is
        // dropped and adds nothing.
        mCurrentScore = 0;

        Iterator it = data.iterator();
        while (it.hasNext()) {
            HashMap<String, Object> savedWalker = (HashMap<String, Object>) it.next();

            String badge = (String) savedWalker.get("badge");
            boolean isBadgeSwapped = AndroidHelpers.getBooleanValue(savedWalker.get("isBadgeSwapped"));

            PairWalker walker = addWalker(badge);

            if (isBadgeSwapped && walker != null) {
                walker.swapBadges(false);
                int score = 0;
                for (TwentyOneBadge walkerData1 : mBadges) {
                    if (walkerData1.name().equals(walker.getTag())) {
                        score = walkerData1.score();
                        break;
                    }
                }

                mCurrentScore += score;
            }
        }

        // A restored total above the max starts a new round instead of keeping the state that went
        // over.
        if (mCurrentScore > mMaxScore) {
            respawnWalker();
        }
        updateTimerText();
    }

    //////
    //ui
    //////
    public void addNotifyBar() {

        // Skips when both button and label are already present; otherwise it clears any partial
        // bar, then adds the button, the score label on "clock_panel.png" just above it, and an
        // icon drawn at the button's position.
        if (mNotifyButtonTag != -1 && mNotifyLabelTag != -1) {
            return;
        }

        removeNotifyBar();

        TopPanel.CustomButtonDelegate notifyBtnDelegate = new TopPanel.CustomButtonDelegate() {
            @Override
            public void onClick() {

                onNotifyButtonClick();
            }
        };

        CGPoint pos = CGPoint.make(-190, -100);
        CGPoint labelPos = CGPoint.make(-190, -85);

        mNotifyButtonTag = MainScene.instance().getTopPanel().addCustomButton(mButtonIcon, mButtonIcon, pos, notifyBtnDelegate);
        mNotifyLabelTag = MainScene.instance().getTopPanel().addCustomLabelWithText(String.valueOf(mCurrentScore), "clock_panel.png", labelPos, 1);

        String icon = getNotifyButtonIcon();

        mNotifyIconTag = MainScene.instance().getTopPanel().addCustomButton(icon, icon, pos, null);
        updateTimerText();

        CCMenuItem button = MainScene.instance().getTopPanel().getCustomButton(mNotifyButtonTag);
        CCMenuItem iconSpr = MainScene.instance().getTopPanel().getCustomButton(mNotifyIconTag);

        // Both start at scale 0.45, and within range the icon pulses to 0.54 and back, half a
        // second each way.
        button.setScale(SCALE);
        iconSpr.setScale(SCALE);

        if (mCurrentScore >= mMinScore && mCurrentScore <= mMaxScore) {
            iconSpr.runAction(CCRepeatForever.action(CCSequence.actions(CCScaleTo.action(0.5f, 0.54f), CCScaleTo.action(0.5f, SCALE))));
        }
    }

    /**
     * Falls back to the unknown icon unless the total lies in [mMinScore, mMaxScore] and has a
     * "rewardScore" entry whose iconType is "resource"; in that case the resource's icon under
     * "icons/" is used.
     */
    private String getNotifyButtonIcon()
    {
        String icon = "icon_unknown_food.png";

        if (mCurrentScore >= mMinScore && mCurrentScore <= mMaxScore) {
            HashMap<String, Object> data = getRewardScoreConfig(mCurrentScore);

            if (data != null) {
                String imageType = (String) data.get("iconType");
                String imageName = (String) data.get("icon");

                if (imageType.equals("resource")) {
                    icon = "icons/" + ServiceLocator.getProfileState().getResourceManager().resourceIcon(imageName);
                }
            }
        }

        return icon;
    }

    /**
     * Below the minimum it opens the FAQ when one is configured, and within range it offers the
     * reward for the exact total; above the maximum, or within range with no reward entry, it does
     * nothing.
     */
    public void onNotifyButtonClick() {

        CCMenuItem button = MainScene.instance().getTopPanel().getCustomButton(mNotifyButtonTag);
        CCMenuItem iconSpr = MainScene.instance().getTopPanel().getCustomButton(mNotifyIconTag);

        if (mCurrentScore < mMinScore ) {
            if (mFaq != null) {
                String url = mFaq + ".html";
                BossFaqWindow.show(url);
            }
        } else if (mCurrentScore <= mMaxScore) {
            HashMap<String, Object> data = getRewardScoreConfig(mCurrentScore);

            if (data != null) {
                String text = (String) data.get("rewardText");
                String realText = Game.getStringById(text);
                String imageType = (String) data.get("iconType");
                String imageName = (String) data.get("icon");

                // The reward text is a format string filled with the localized resource name or
                // the localized building name; other icon types leave it unformatted.
                if (imageType.equals("resource")) {
                    realText = String.format(realText, Game.getStringById("resource_" + imageName));
                } else if (imageType.equals("building")) {
                    realText = String.format(realText, Game.getStringById(imageName));
                }

                String title = Game.getStringById(R.string.success);
                String reward = Game.getStringById((String) mConfig.get("rewardBtnText"));
                String faqBtn = Game.getStringById(R.string.actionHelpHint);

                AlertLayer.OnClickListener rewardOk = new AlertLayer.OnClickListener() {
                    @Override
                    public void onClick() {
                        rewardDrop();
                        if (mDelegate != null) {
                            mDelegate.save();
                        }
                    }
                };

                AlertLayer.OnClickListener faqOnClick = new  AlertLayer.OnClickListener()
                {
                    @Override
                    public void onClick() {
                        String url = mFaq + ".html";
                        BossFaqWindow.show(url);

                        if(mDelegate != null) {
                            mDelegate.save();
                        }
                    }
                };

                // Without a FAQ, the second button is a plain cancel with no listener.
                if (mFaq != null) {
                    AlertLayer.showAlert(title, realText, reward, rewardOk, faqBtn, faqOnClick, null);
                } else {
                    AlertLayer.showAlert(title, realText, reward, rewardOk, Game.getStringById(R.string.buttonCancelText), null);
                }
            }
        }
    }

    /**
     * Posted to the GL thread; the label text is the child with tag 1 of the label item, and
     * nothing is set when that item or its button is missing or detached from the scene.
     */
    private void updateTimerText() {
        ServiceLocator.getGameService().runOnGlThread(new Runnable() {
            @Override
            public void run() {
                CCMenuItem buttonBg = MainScene.instance().getTopPanel().getCustomLabelWithText(mNotifyLabelTag);

                if (buttonBg != null) {
                    CCNode button = buttonBg.getParent();

                    if (button != null) {
                        if (button.getParent() == null)
                            return;

                        CCLabel timerText = (CCLabel) buttonBg.getChildByTag(1);
                        timerText.setString(String.valueOf(mCurrentScore));
                    }
                }
            }
        });
        updateNotifyBarSprite();
    }

    /**
     * Also posted to the GL thread, it sets the icon's images to the one getNotifyButtonIcon picks
     * now, then starts the pulse within range or stops it and restores the base scale outside it.
     */
    private void updateNotifyBarSprite() {

        ServiceLocator.getGameService().runOnGlThread(new Runnable() {
            @Override
            public void run() {

                CCMenuItemSprite btn = (CCMenuItemSprite) MainScene.instance().getTopPanel().getCustomButton(mNotifyIconTag);

                if (btn != null) {
                    String icon = getNotifyButtonIcon();

                    CCSprite normal = CCSprite.sprite(icon);
                    CCSprite disabled = CCSprite.sprite(icon);

                    btn.setNormalImage(normal);
                    btn.setDisabledImage(disabled);

                    CCMenuItem iconSpr = MainScene.instance().getTopPanel().getCustomButton(mNotifyIconTag);

                    if (iconSpr != null) {
                        if (mCurrentScore >= mMinScore && mCurrentScore <= mMaxScore) {
                            iconSpr.runAction(CCRepeatForever.action(CCSequence.actions(CCScaleTo.action(0.5f, 0.54f), CCScaleTo.action(0.5f, SCALE))));
                        } else {
                            iconSpr.stopAllActions();
                            iconSpr.setScale(SCALE);
                        }
                    }
                }
            }
        });
    }

    // Helpers
    private HashMap<String, Object> getRewardScoreConfig(int score) {

        // Looks up the entry keyed by the total as a decimal string, so 21 is looked up as "21",
        // and returns null when there is none; every caller passes mCurrentScore.
        HashMap<String, Object> rewardScoreSet = (HashMap<String, Object>) mConfig.get("rewardScore");
        if (rewardScoreSet.containsKey(String.valueOf(score))) {
            return (HashMap<String, Object>) rewardScoreSet.get(String.valueOf(mCurrentScore));
        }
        return null;
    }
}
