/*
 * Builds the beach variant of the splash minigame screen and keeps its side panel in step with
 * play. configLayer creates the SplashLayer with a SplashBeachGame and registers a delegate whose
 * callbacks rewrite the score, step, reward and resource-bonus labels after moves, timer ticks and
 * bonuses. buildRewardItem and buildRatingItem stack a chest-and-target panel above a rating
 * panel, and store the labels and their layout heights in fields that the delegate reuses, so they
 * must run before the first move event. refreshGame pauses the game behind a confirmation alert,
 * free while the free refresh is unused and paid with energy afterwards, and rebuilds the cells on
 * confirmation.
 */
package com.garsanex.android.island.minigame.splash;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.CallFuncDelegate;
import com.garsanex.android.island.AlertSingleLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.minigame.MiniGameLayer;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.WindowUtils;

import java.util.ArrayList;
import java.util.Set;

import org.cocos2d.menus.CCMenu;
import org.cocos2d.menus.CCMenuItem;
import org.cocos2d.menus.CCMenuItemSprite;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCLabel;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;

/**
 * Beach splash scene: left-hand reward and rating panels, live label updates, and refresh of the
 * board for free or for energy.
 */
public class SplashBeachScene extends SplashScene {
	public SplashBeachScene(String layer, ArrayList<String> gameInfo, int puzzleSize) {
		super(layer, gameInfo, puzzleSize);
    }

    /**
     * Caption above the remaining-score count; onMoveEnd swaps its text for the ready string once
     * the target score is reached.
     */
    CCLabel mScoreNeed;
    CCLabel mScoreCount;
    CCLabel mRewardMoneyCount;
    /**
     * Heights assigned to the labels at build time, kept so onMoveEnd can give each label the same
     * height again after setString changes its text.
     */
    private float mRewardMoneyCountSize;
    private float mScoreCountSize;
    private float mScoreNeedSize;


    /**
     * The left-panel labels created here are the ones the move delegate later writes to.
     */
    @Override
    protected void configContent() {
        locateSplashLayer();
        buildMenu();
        buildBonusMenu();
        buildLeftNode();
        buildContent();
    }

    /**
     * Wires the layer, its SplashBeachGame built at the scene's difficulty, and the delegate that
     * reacts to game events.
     */
    protected void configLayer(String layer, ArrayList<String> gameInfo) {
        mLayer = new SplashLayer(layer, this);
        mLayer.setMiniGame(new SplashBeachGame(layer, gameInfo, mDifficulty));
        mLayer.setDelegate(new MiniGameLayer.MiniGameLayerDelegate() {
            // Remaining score is scoreForAward minus the current score. With a target of 500 and a
            // score of 320 the count shows "180"; at 500 or more the count is blanked and the
            // caption changes to the ready text.
            public void onMoveEnd(int score, int moves, int step) {
                if(mScoreLabel != null)
                    mScoreLabel.setString("" + score);

                // The step label is only used by games that count steps, those with a positive
                // step duration.
                if(mStepLabel != null && game().mStepDuration > 0)
                    mStepLabel.setString("" + step);

                int scoreNeed = game().scoreForAward() - score;

                String scoreText = " ";
                String scoreNeedTitle = Game.getStringById(R.string.readyText2);
                if(scoreNeed > 0)
                    scoreText = String.valueOf(scoreNeed);

                if(scoreNeed > 0) {
                    mScoreCount.setString(scoreText);
                    // Content height is set again after setString so the label keeps its slot in
                    // the panel.
                    mScoreCount.setContentSize(mScoreCount.getContentSize().getWidth(), mScoreCountSize);
                } else {
                    mScoreCount.setString(" ");
                    mScoreNeed.setString(scoreNeedTitle);
                    mScoreNeed.setContentSize(mScoreNeed.getContentSize().getWidth(), mScoreNeedSize);
                }
                // Reward text is recomputed from ratingPoints after every move, for example "+12".
                mRewardMoneyCount.setString("+" + game().ratingPoints());
                mRewardMoneyCount.setContentSize(mRewardMoneyCount.getContentSize().getWidth(), mRewardMoneyCountSize);
            }

            public void onStepChange(int step) {
                if(mStepLabel != null && game().mStepDuration > 0)
                    mStepLabel.setString("" + step);
            }

            // The resource argument is not read; every label in mResourceBonusLabels is refreshed
            // from the profile's current count, truncated to int and shown as "x3".
            public void onResourceBonusApply(String resource) {
                Set<String> resources = mResourceBonusLabels.keySet();
                for (String key : resources) {
                    int count = (int) ServiceLocator.getProfileState().getResourceManager().resourceCount(key);
                    mResourceBonusLabels.get(key).setString("x"+String.valueOf(count));
                }
            }

            // Only timed games, those with a positive gameDuration, update the label. It shows the
            // remaining time, gameDuration minus elapsed time, so 60 and 45 give "15"; a negative
            // time shows "0".
            public void onTimerTick(int time) {
                if (game().gameDuration() > 0) {
                    if (time < 0) {
                        mStepLabel.setString("0");
                    }
                    else {
                        mStepLabel.setString("" + (game().gameDuration() - time));
                    }
                }
            }
        });
    }

    /**
     * Rating panel at the left node's origin, 15% of the window wide and 34% tall. Its title,
     * value and text labels are stacked from the top down.
     */
    protected void buildRatingItem() {
        CGSize itemSize = CGSize.make(AndroidHelpers.getIntValue(winSize.getWidth() * 0.15f), AndroidHelpers.getIntValue(winSize.getHeight() * 0.34f));
        CCNode wrapNode = CCNode.node();
        wrapNode.setAnchorPoint(0, 0);
        wrapNode.setPosition(0, 0);

        CCNode itemNode = CCNode.node();

        CCNode itemFrameNode = makeCompositeSprite(itemSize);
        itemFrameNode.setPosition(0, 0);
        wrapNode.addChild(itemFrameNode);

        // Shares of the frame height for title, value and description: 15%, 20% and 65%.
        float titleHeight = itemFrameNode.getContentSize().height * 0.15f;
        float valueHeight = itemFrameNode.getContentSize().height * 0.2f;
        float textHeight = itemFrameNode.getContentSize().height * 0.65f;

        CCLabel titleNode = CCLabel.makeLabel(Game.getStringById(R.string.minigame_rating_points) + ":", "DroidSansMono",winSize.getWidth() / 55);
        // An anchor of (0.5, 1) makes the position the label's top centre. Each following label is
        // placed at the previous label's y minus its height, so the labels stack downward without
        // overlapping.
        titleNode.setAnchorPoint(0.5f, 1.0f);
        titleNode.setPosition(itemFrameNode.getContentSize().getWidth() / 2, itemFrameNode.getContentSize().getHeight());
        titleNode.setColor(ccColor3B.ccc3(0, 0, 0));
        titleNode.setContentSize(titleNode.getContentSize().getWidth(), titleHeight);
        itemNode.addChild(titleNode);
        titleHeight = titleNode.getContentSize().getHeight();

        double moneyCount = Math.max(game().currentMoney(), 0);
        // Saved so onMoveEnd can restore this label's height after changing its text.
        mRewardMoneyCountSize = valueHeight;
        mRewardMoneyCount = CCLabel.makeLabel("+" + game().ratingPoints(), "DroidSansMono",winSize.getWidth() / 40);
        mRewardMoneyCount.setAnchorPoint(0.5f, 1.0f);
        mRewardMoneyCount.setPosition(itemFrameNode.getContentSize().getWidth() / 2, titleNode.getPosition().y - titleNode.getContentSize().getHeight());
        mRewardMoneyCount.setColor(ccColor3B.ccc3(0, 0, 0));
        mRewardMoneyCount.setContentSize(mRewardMoneyCount.getContentSize().getWidth(), valueHeight);
        itemNode.addChild(mRewardMoneyCount);
        valueHeight = mRewardMoneyCount.getContentSize().getHeight();

        String scoreNeedTitle = Game.getStringById(R.string.splash_beach_ration_panel_text);
        // The description label gets a fixed box, 90% of the frame width and centred, so long text
        // wraps inside the panel.
        CCLabel textNode = CCLabel.makeLabel(scoreNeedTitle, CGSize.make(itemFrameNode.getContentSize().getWidth() * 0.9f, textHeight), CCLabel.TextAlignment.CENTER, "DroidSansMono",winSize.getWidth() / 60);
        textNode.setAnchorPoint(0.5f, 1.0f);
        textNode.setPosition(itemFrameNode.getContentSize().getWidth() / 2, mRewardMoneyCount.getPosition().y - mRewardMoneyCount.getContentSize().getHeight());
        textNode.setColor(ccColor3B.ccc3(0, 0, 0));
        itemNode.addChild(textNode);
        textHeight = textNode.getContentSize().getHeight();

        itemNode.setAnchorPoint(0, 0);
        wrapNode.addChild(itemNode);
        itemNode.setPosition(0, 0);

        mLeftNode.addChild(wrapNode);
    }

	/**
	 * Reward panel placed at y equal to 34% of the window height, directly above the rating panel
	 * whose frame is that tall. The frame itself is 30% of the window high.
	 */
	protected void buildRewardItem() {

        int itemWidth = AndroidHelpers.getIntValue(winSize.getWidth() * 0.15f);
        int stringHeightSize = AndroidHelpers.getIntValue(winSize.getHeight() * 0.3f);
        CGSize itemSize = CGSize.make(itemWidth, stringHeightSize);
        float itemHeight = winSize.getHeight() * 0.34f;

        CCNode wrapNode = CCNode.node();
        wrapNode.setAnchorPoint(0, 0);
        wrapNode.setPosition(0, itemHeight);

		CCNode itemNode = CCNode.node();

        CCNode itemFrameNode = makeCompositeSprite(itemSize);
        itemFrameNode.setPosition(0, 0);
        wrapNode.addChild(itemFrameNode);

        // Shares of the frame height for title, caption and score count: 15%, 25% and 15%.
        float titleHeight = itemFrameNode.getContentSize().height * 0.15f;
        float scoreHeight = itemFrameNode.getContentSize().height * 0.25f;
        float pointHeight = itemFrameNode.getContentSize().height * 0.15f;

        CCLabel titleNode = CCLabel.makeLabel(Game.getStringById(R.string.prize_text), "DroidSansMono",winSize.getWidth() / 55);
        titleNode.setAnchorPoint(0.5f, 1.0f);
        titleNode.setPosition(itemFrameNode.getContentSize().getWidth() / 2, itemFrameNode.getContentSize().getHeight());
        titleNode.setColor(ccColor3B.ccc3(0, 0, 0));
        titleNode.setContentSize(titleNode.getContentSize().getWidth(), titleHeight);
        itemNode.addChild(titleNode);
        titleHeight = titleNode.getContentSize().getHeight();

        CCMenu menu = CCMenu.menu();
        // The chest icon comes from the SplashGame, and the same image is used for both the normal
        // and the pressed state.
        String icon = ((SplashGame)mLayer.mGame).getChestIcon();
        CCSprite imgNormal = new CCSprite(icon);
        CCSprite imgPressed = new CCSprite(icon);
        // Tapping the chest calls showChest through the CallFuncDelegate's "invoke" selector.
        CCMenuItem menuItem = CCMenuItemSprite.item(imgNormal, imgPressed, new CallFuncDelegate() {
            public void invoke(Object sender) {
                showChest();
            }
        }, "invoke");
        // Scales the chest to 45% of the item width. An item 150 wide and an image 100 wide give a
        // scale of 0.675.
        float imgScale = (itemWidth * 0.45f) / imgNormal.getContentSize().getWidth();
        menuItem.setAnchorPoint(.5f, 1.0f);
        menuItem.setScale(imgScale);
        // The chest's top is placed directly under the title.
        menuItem.setPosition(itemFrameNode.getContentSize().getWidth() / 2, itemFrameNode.getContentSize().getHeight() - titleNode.getContentSize().getHeight());
        menu.addChild(menuItem);
        menu.setAnchorPoint(0, 0);
        menu.setPosition(0, 0);
        menu.addChild(menuItem);
        itemNode.addChild(menu);


        CGSize needSize = CGSize.make(itemFrameNode.getContentSize().getWidth() * 0.9f, scoreHeight);
        mScoreNeed = CCLabel.makeLabel(Game.getStringById(R.string.splash_beach_ratio_panel_text1), needSize, CCLabel.TextAlignment.CENTER,  "DroidSansMono",winSize.getWidth() / 60);
        mScoreNeedSize = scoreHeight;
        mScoreNeed.setAnchorPoint(0.5f, 1.0f);
        // The caption starts below the chest's visible bottom, the unscaled height times imgScale,
        // because the item's content size does not include its scale.
        mScoreNeed.setPosition(itemFrameNode.getContentSize().getWidth() / 2, menuItem.getPosition().y - menuItem.getContentSize().getHeight() * imgScale);
        mScoreNeed.setColor(ccColor3B.ccc3(0, 0, 0));
        mScoreNeed.setContentSize(mScoreNeed.getContentSize().getWidth(), scoreHeight);
        itemNode.addChild(mScoreNeed);
        scoreHeight = mScoreNeed.getContentSize().getHeight();

        // Before any move the count shows the full target score, since nothing has been scored
        // yet.
        String score = String.valueOf(game().scoreForAward());
        mScoreCountSize = pointHeight;
        mScoreCount = CCLabel.makeLabel(score, "DroidSansMono",winSize.getWidth() / 55);
        mScoreCount.setAnchorPoint(0.5f, 1.0f);
        mScoreCount.setPosition(itemFrameNode.getContentSize().getWidth() / 2, mScoreNeed.getPosition().y - mScoreNeed.getContentSize().getHeight());
        mScoreCount.setColor(ccColor3B.ccc3(0, 0, 0));
        mScoreCount.setContentSize(mScoreCount.getContentSize().getWidth(), pointHeight);
        itemNode.addChild(mScoreCount);
        pointHeight = mScoreCount.getContentSize().getHeight();

        itemNode.setAnchorPoint(0, 0);
		wrapNode.addChild(itemNode);
        itemNode.setPosition(0, 0);

		mLeftNode.addChild(wrapNode);
	}


    /**
     * Regenerates the cells before rebuilding the layer's nodes, so the rebuilt content shows the
     * new cells. All old children are removed first so nodes from the previous board are not kept.
     */
    private void updateContent() {
        ((SplashGame)mLayer.mGame).updateCells();
        mLayer.removeAllChildren(true);
        mLayer.buildContent();
        mLayer.mGame.refreshGame();
    }

    @Override
    protected void refreshGame() {
        // A refresh is ignored while a board animation is running.
        if(mLayer.animationInProgress()) return;

        // Energy cost is read once here and captured by the paid branch's listener and its button
        // text.
        final int energy = mLayer.mGame.refreshEnergy();

        // First branch: the free refresh has not been used, so the user only confirms.
        if(!mLayer.mGame.isUsedFreeRefresh()) {
            final String title = Game.getStringById(R.string.splash_game_refresh_title);
            final String text = Game.getStringById(R.string.minigame_refresh_sure_text);
            final String buttonOk = Game.getStringById(R.string.buttonYesText);
            final String buttonCancel = Game.getStringById(R.string.buttonNoText);

            // Both buttons resume the game paused below; only OK rebuilds the board.
            AlertSingleLayer.OnClickListener okFun = new AlertSingleLayer.OnClickListener() {
                @Override
                public void onClick() {
                    game().resumeGame();
                    updateContent();
                }
            };

            AlertSingleLayer.OnClickListener cancelFun = new AlertSingleLayer.OnClickListener() {
                @Override
                public void onClick() {
                    game().resumeGame();
                }
            };

            // The game is paused while the alert is open and resumed by whichever button closes
            // it.
            game().pauseGame();
            AlertSingleLayer.showAlert(title, text, buttonOk, okFun, buttonCancel, cancelFun);
        } else {
            final String title = Game.getStringById(R.string.splash_game_refresh_title);
            final String text = Game.getStringById(R.string.splash_game_refresh_text);
            // The OK text carries the cost, for example "Yes 5" when the refresh costs 5 energy.
            final String buttonOk = Game.getStringById(R.string.buttonYesText) + " " + String.valueOf(energy);
            final String buttonCancel = Game.getStringById(R.string.buttonNoText);
            final Bitmap iconEnergy = BitmapFactory.decodeResource(CCDirector.sharedDirector().getActivity().getResources(), R.drawable.energy);

            AlertSingleLayer.OnClickListener okFun = new AlertSingleLayer.OnClickListener() {
                @Override
                public void onClick() {
                    // The energy change is negative because it deducts: a cost of 5 is checked and
                    // applied as -5. When there is not enough energy the board is left as it is,
                    // and every button of the energy alert resumes the game.
                    if (ServiceLocator.getProfileState().canApplyEnergy(-energy)) {
                        game().resumeGame();
                        ServiceLocator.getProfileState().applyEnergy(-energy);
                        updateContent();
                    } else {
                        WindowUtils.showSpecialEnergyAlert(R.string.notEnoughActionEnergyError, new WindowUtils.AlertDelegate() {
                            @Override
                            public void onButtonOk() {
                                game().resumeGame();
                            }

                            @Override
                            public void onButtonClose() {
                                game().resumeGame();
                            }

                            @Override
                            public void onCancel() {
                                game().resumeGame();
                            }
                        });
                    }
                }
            };

            AlertSingleLayer.OnClickListener cancelFun = new AlertSingleLayer.OnClickListener() {
                @Override
                public void onClick() {
                    game().resumeGame();
                }
            };
            game().pauseGame();
            AlertSingleLayer.showAlert(title, text, buttonOk, okFun, iconEnergy, buttonCancel, cancelFun, null);
        }
    }

    /**
     * The cast relies on the layer holding the SplashBeachGame installed by configLayer.
     */
    protected SplashBeachGame game() {
        return (SplashBeachGame)layer().mGame;
    }
}
