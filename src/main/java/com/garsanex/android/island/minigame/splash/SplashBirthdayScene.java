/*
 * Runs a splash mini-game scene whose side panel tracks a special resource the player gathers,
 * showing how many are needed and held, the current and bonus resource counts, and the resource's
 * icon. configLayer builds the layer and game and installs a delegate whose callbacks rewrite
 * those panel labels after each move or bonus. buildRatingItem creates the labels, so until it
 * runs the delegate's null checks skip those updates. refreshGame offers a board reshuffle through
 * an alert, at no cost while the free refresh is unused and for energy after that, and both paths
 * end in updateContent, which rebuilds the board.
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

import org.cocos2d.menus.CCMenuItem;
import org.cocos2d.menus.CCMenuItemSprite;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCLabel;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;

/**
 * Scene variant that adds the basket panel and a two-way refresh prompt on top of the base splash
 * scene.
 */
public class SplashBirthdayScene extends SplashScene {
    /**
     * Icon width as a percent of the panel width, so 50 makes the resource icon half as wide as
     * the panel.
     */
    protected static final float RESOURCES_SIZE_PERCENT = 50f;
    /**
     * Divisor for label font size: font size is screen width divided by 50, so an 800-pixel-wide
     * screen gives 16.
     */
    private static final float MEDIUM_TEXT_SIZE_SCALE = 50.0f;

    @Override
    protected void configContent() {
        locateSplashLayer();
        buildMenu();
        buildBonusMenu();
        buildLeftNode();
        buildContent();
    }

    /**
     * Shows "needed/held" for the special resource; stays null until buildRatingItem runs, which
     * the delegate checks for.
     */
    private CCLabel mNowInBasketCount;
    /**
     * Shows "current + bonus" resource counts from the game; null until buildRatingItem creates
     * it.
     */
    private CCLabel mCurrentBall;

    @Override
    protected void configLayer(String splashGameClassName, ArrayList<String> levels) {
        // The game is attached before the delegate is set, so the callbacks below can always reach
        // it through game().
        mLayer = new SplashLayer(splashGameClassName, this);
        SplashBirthdayGame game = new SplashBirthdayGame(splashGameClassName, levels);
        mLayer.setMiniGame(game);
        mLayer.setDelegate(new MiniGameLayer.MiniGameLayerDelegate() {
            @Override
            public void onStepChange(int step) {
                if (mStepLabel != null)
                    mStepLabel.setString("" + step);
            }

            @Override
            public void onResourceBonusApply(String bonusResource) {
                // Rewrites every bonus label from the profile's counts, not just the one for
                // bonusResource, so all labels stay in step after any bonus; fractional counts are
                // truncated by the int cast.
                for (String resourceBonusName : mResourceBonusLabels.keySet()){
                    int count = (int)ServiceLocator.getProfileState().getResourceManager().resourceCount(resourceBonusName);
                    mResourceBonusLabels.get(resourceBonusName).setString("x" + String.valueOf(count));
                }
            }

            // Timer ticks are ignored; this scene shows no countdown.
            @Override
            public void onTimerTick(int timeLeft){
            }

            @Override
            public void onMoveEnd(int score, int timeLeft, int step) {
                if (mScoreLabel != null)
                    mScoreLabel.setString("" + score);

                if (mStepLabel != null)
                    mStepLabel.setString("" + step);

                if (mNowInBasketCount != null){
                    String specialResource = game().specialResource();
                    int needSpecialResource = game().needSpecialResourceCount();
                    int currentResources = (int)ServiceLocator.getProfileState().getResourceManager().resourceCount(specialResource);
                    // Needed count comes first, then the held count: needing 10 while holding 3
                    // reads "10/3".
                    String resourceString = String.valueOf(needSpecialResource) + "/" + currentResources;
                    mNowInBasketCount.setString(resourceString);
                }

                if (mCurrentBall != null){
                    // With 4 current and 2 bonus resources the label reads "4 + 2".
                    String currentBallString = String.valueOf(game().currentResourcesCount()) + " + " + String.valueOf(game().bonusResourcesCount());
                    mCurrentBall.setString(currentBallString);
                }
            }
        });
    }

    @Override
    protected void buildRatingItem() {
        // Panel is 15% of screen width and 34% of height: an 800x480 screen gives 120 wide and
        // about 163 high.
        float w_int = 0.15f;
        int w = AndroidHelpers.getIntValue(winSize.getWidth()*w_int);
        float h_int = 0.34f;
        int h = AndroidHelpers.getIntValue(winSize.getHeight()*h_int);
        CGSize size = CGSize.make(w, h);

        CCNode mainNode = CCNode.node();
        mainNode.setAnchorPoint(0.0f, 0.0f);
        mainNode.setPosition(0.0f, 0.0f);

        // Groups the stacked labels and icon so the whole stack can be shifted as one to center
        // it.
        CCNode forGetInfo = CCNode.node();

        CCNode compositeSprite = makeCompositeSprite(size);
        compositeSprite.setPosition(0.0f, 0.0f);
        mainNode.addChild(compositeSprite);

        // Sum of every stacked element's height, used afterwards to center the stack.
        float neededHeight = 0.0f;

        String specialResource = game().specialResource();
        int needSpecialResource = game().needSpecialResourceCount();
        int currentResources = (int)ServiceLocator.getProfileState().getResourceManager().resourceCount(specialResource);

        // Bottom of the stack: anchored at its bottom-center and placed at y 0 inside forGetInfo.
        mNowInBasketCount = CCLabel.makeLabel("" + needSpecialResource + "/" + currentResources, "DroidSansMono", winSize.getWidth() / MEDIUM_TEXT_SIZE_SCALE);
        mNowInBasketCount.setAnchorPoint(0.5f, 0.0f);
        mNowInBasketCount.setPosition(compositeSprite.getContentSize().getWidth()/2.0f, 0.0f);
        mNowInBasketCount.setColor(ccColor3B.ccc3(0, 0, 0));
        forGetInfo.addChild(mNowInBasketCount);
        neededHeight += mNowInBasketCount.getContentSize().getHeight();

        CCLabel nowInBasketText = CCLabel.makeLabel(Game.getStringById(R.string.splash_birthday_in_basket), "DroidSansMono", winSize.getWidth() / MEDIUM_TEXT_SIZE_SCALE);
        nowInBasketText.setAnchorPoint(0.5f, 0.0f);
        // Each element sits on the top edge of the one below it, so the stack builds upward with
        // no gaps.
        nowInBasketText.setPosition(compositeSprite.getContentSize().getWidth()/2.0f, mNowInBasketCount.getPosition().y + mNowInBasketCount.getContentSize().getHeight());
        nowInBasketText.setColor(ccColor3B.ccc3(0, 0, 0));
        forGetInfo.addChild(nowInBasketText);
        neededHeight += nowInBasketText.getContentSize().getHeight();

        mCurrentBall = CCLabel.makeLabel("" + game().currentResourcesCount() + " + " + game().bonusResourcesCount(), "DroidSansMono", winSize.getWidth() / MEDIUM_TEXT_SIZE_SCALE);
        mCurrentBall.setAnchorPoint(0.5f, 0.0f);
        mCurrentBall.setPosition(compositeSprite.getContentSize().getWidth()/2.0f, nowInBasketText.getPosition().y + nowInBasketText.getContentSize().getHeight());
        mCurrentBall.setColor(ccColor3B.ccc3(0, 0, 0));
        forGetInfo.addChild(mCurrentBall);
        neededHeight += mCurrentBall.getContentSize().getHeight();

        String specialResourceIcon = "icons/" + ServiceLocator.getProfileState().getResourceManager().resourceIcon(specialResource);

        CCSprite resourceSprite = new CCSprite(specialResourceIcon);
        // The icon is a menu item with an empty callback, so tapping it does nothing.
        CCMenuItem resourceIcon = CCMenuItemSprite.item(resourceSprite, new CCSprite(specialResourceIcon), new CallFuncDelegate() {
            @Override
            public void invoke(Object sender){
            }
        }, "invoke");
        float spriteWidth = resourceSprite.getContentSize().getWidth();
        // Scale that fits the icon to half the panel width: a 120-wide panel wants 60, so a
        // 40-wide sprite gets scale 1.5.
        float desireSize = w * RESOURCES_SIZE_PERCENT / 100;
        float spriteScale = desireSize / spriteWidth;
        resourceIcon.setAnchorPoint(0.5f, 0.0f);
        resourceIcon.setPosition (compositeSprite.getContentSize().getWidth()/2.0f, mCurrentBall.getPosition().y + mCurrentBall.getContentSize().getHeight());
        resourceIcon.setScale(spriteScale);
        forGetInfo.addChild(resourceIcon);
        // The height is multiplied by the scale because the content size stays unscaled after
        // setScale.
        neededHeight += (resourceIcon.getContentSize().getHeight()*spriteScale);

        CCLabel getText = CCLabel.makeLabel(Game.getStringById(R.string.splash_birthday_get_text), "DroidSansMono", winSize.getWidth() / MEDIUM_TEXT_SIZE_SCALE);
        getText.setAnchorPoint(0.5f, 0.0f);
        getText.setPosition(compositeSprite.getContentSize().getWidth()/2.0f, resourceIcon.getPosition().y + (resourceIcon.getContentSize().getHeight()*spriteScale));
        getText.setColor(ccColor3B.ccc3(0, 0, 0));
        forGetInfo.addChild(getText);
        neededHeight += getText.getContentSize().getHeight();

        forGetInfo.setAnchorPoint(0.0f, 0.0f);
        // With a 163-high background and a 100-high stack, the offset below puts the stack's
        // bottom at 31.5.
        mainNode.addChild(forGetInfo);
        // center the stacked info vertically inside the background
        forGetInfo.setPosition(0.0f, compositeSprite.getContentSize().getHeight()/2.0f - neededHeight/2.0f);

        mLeftNode.addChild(mainNode);
    }

    /**
     * Regenerates the board. Cells are updated before the layer's nodes are removed with cleanup
     * and rebuilt, so the new nodes show the new cells; the game then refreshes its own state.
     */
    private void updateContent(){
        SplashGame game = (SplashGame)mLayer.mGame;
        game.updateCells();
        mLayer.removeAllChildren(true);
        mLayer.buildContent();
        mLayer.mGame.refreshGame();
    }

    @Override
    protected void refreshGame(){
        SplashLayer splashLayer = (SplashLayer)mLayer;
        // A refresh request during an animation is dropped without any prompt.
        if (splashLayer.animationInProgress())
            return;

        // Cost is taken up front but only charged in the paid branch.
        int breakCost = mLayer.mGame.refreshEnergy();
        // While the free refresh is unused, confirming just rebuilds the board and charges
        // nothing.
        if (!mLayer.mGame.isUsedFreeRefresh()) {
            String titleText = Game.getStringById(R.string.warningTitleText);
            String contentText = Game.getStringById(R.string.splash_birthday_refresh);
            String buttonYesText = Game.getStringById(R.string.buttonYesText);
            String buttonNoText = Game.getStringById(R.string.buttonNoText);
            AlertSingleLayer.OnClickListener okListener = new AlertSingleLayer.OnClickListener() {
                @Override
                public void onClick() {
                    updateContent();
                }
            };

            AlertSingleLayer.showAlert(titleText, contentText, buttonYesText, okListener, buttonNoText, null, null);
        } else {
            String gameRefreshTitle = Game.getStringById(R.string.splash_game_refresh_title);
            String gameRefreshText = Game.getStringById(R.string.splash_game_refresh_text);
            String refreshButtonName = Game.getStringById(R.string.buttonYesText) + " " + breakCost;
            String cancelButtonName = Game.getStringById(R.string.buttonNoText);
            Bitmap refreshIcon = BitmapFactory.decodeResource(CCDirector.sharedDirector().getActivity().getResources(), R.drawable.energy);
            AlertSingleLayer.OnClickListener okListener = new AlertSingleLayer.OnClickListener() {
                @Override
                public void onClick() {
                    // Energy is checked as a negative change before it is applied; if it fails,
                    // the shortage alert shows and the board stays as it was.
                    boolean canApply = ServiceLocator.getProfileState().canApplyEnergy(-1*breakCost);
                    if (canApply){
                        ServiceLocator.getProfileState().applyEnergy(-1*breakCost);
                        updateContent();
                    } else {
                        WindowUtils.showNotEnoughActionEnergyAlert();
                    }
                }
            };

            AlertSingleLayer.showAlert(gameRefreshTitle, gameRefreshText, refreshButtonName, okListener, refreshIcon, cancelButtonName, null, null);
        }
    }

    /**
     * Passes the game class name and level list through to the base scene.
     */
    public SplashBirthdayScene(String splashGameClassName, ArrayList<String> levels) {
        super(splashGameClassName, levels);
    }

    @Override
    protected SplashBirthdayGame game() {
        // The cast relies on configLayer having installed a SplashBirthdayGame as the layer's
        // game.
        return (SplashBirthdayGame)layer().mGame;
    }
}
