/*
 * Drives the beach tutorial splash mini-game screen: it builds the side panels that show the
 * reward money, the chest prize and the score still needed, and keeps them updated as moves are
 * made. configLayer creates the layer with a SplashBeachTutorGame and a delegate whose callbacks
 * rewrite the labels. The delegate uses the label fields and fixed heights that buildRatingItem
 * and buildRewardItem store. refreshGame rebuilds the board through updateContent, for free the
 * first time and afterwards for an energy cost the player confirms in an alert.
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

import org.cocos2d.menus.CCMenu;
import org.cocos2d.menus.CCMenuItem;
import org.cocos2d.menus.CCMenuItemSprite;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCLabel;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;

public class SplashBeachTutorScene extends SplashScene {


    /**
     * Fixed label heights taken from the panel sizes in the build methods, stored so the delegate
     * can apply them again each time it changes a label's text.
     */
    private float mRewardMoneyCountSize;
    CCLabel mRewardMoneyCount;
    CCLabel mScoreNeed;
    private float mScoreNeedSize;
    CCLabel mScoreCount;
    private float mScoreCountSize;

    public SplashBeachTutorScene(String id, ArrayList<String> effects) {
        super(id, effects);
    }


    @Override
    protected void configContent() {
        // Runs in this order: the splash layer is placed first, then the menus, the left-hand
        // panels and finally the main content.
        locateSplashLayer();
        buildMenu();
        buildBonusMenu();
        buildLeftNode();
        buildContent();
    }


    @Override
    protected void configLayer(String id, ArrayList<String> effects) {
        // The game is attached to the layer here, so game() can later cast layer().mGame to
        // SplashBeachTutorGame.
        mLayer = new SplashLayer(id, this);
        mLayer.setMiniGame(new SplashBeachTutorGame(id, effects));
        mLayer.setDelegate(new MiniGameLayer.MiniGameLayerDelegate() {
            @Override
            public void onTimerTick(int ticks) {

            }

            // Uses mScoreCount, mScoreNeed and mRewardMoneyCount without null checks, so it relies
            // on buildRewardItem and buildRatingItem having created them first; only the score and
            // step labels are checked.
            @Override
            public void onMoveEnd(int score, int stars, int moves) {
                if (mScoreLabel != null)
                    mScoreLabel.setString(score + "");

                if (mStepLabel != null)
                    mStepLabel.setString(moves + "");

                // Points still missing for the award; for example, with scoreForAward 5000 and
                // score 3200 this is 1800, and with score 5200 it is -200.
                int min = game().scoreForAward() - score;
                String splashGameRewardPanelText1 = Game.getStringById(R.string.readyText2);

                if (min > 0) {

                    String scoreNeed = String.valueOf(min);

                    // The count label shows the shortfall, and its stored height is applied again
                    // after the text changes so the stacked layout keeps its size.
                    mScoreCount.setString(scoreNeed);
                    mScoreCount.setContentSize(mScoreCount.getContentSize().getWidth(), mScoreCountSize);


                } else {

                    // Once the target is reached, the count is blanked with a space and the text
                    // above it changes to the ready message.
                    mScoreCount.setString(" ");
                    mScoreNeed.setString(splashGameRewardPanelText1);
                    mScoreNeed.setContentSize(mScoreNeed.getContentSize().getWidth(), mScoreNeedSize);
                }




                // A negative money value is clamped to zero before the int cast, so -3 shows as
                // "0$".
                int countMoney = (int) Math.max(game().currentMoney(), 0);
                mRewardMoneyCount.setString(String.valueOf(countMoney) + "$");
                mRewardMoneyCount.setContentSize(mRewardMoneyCount.getContentSize().getWidth(), mRewardMoneyCountSize);

            }

            @Override
            public void onStepChange(int currentStep) {
                if (mStepLabel != null)
                    mStepLabel.setString(currentStep + "");

            }

            @Override
            public void onResourceBonusApply(String bonusName) {
                // bonusName is ignored, and every resource label is refreshed from the profile's
                // current count, so one bonus also updates any other resource that changed.
                for (String resource : mResourceBonusLabels.keySet()) {

                    int curCount = (int) ServiceLocator.getProfileState().getResourceManager().resourceCount(resource);

                    mResourceBonusLabels.get(resource).setString("x" + String.valueOf(curCount));
                }

            }
        });
    }


    @Override
    protected void buildRatingItem() {

        // The rating panel is 15% of the screen wide and 34% of the screen high, and it sits at
        // the origin of mLeftNode.
        int maxWidth = AndroidHelpers.getIntValue(winSize.getWidth() * 0.15f);
        int maxHeight = AndroidHelpers.getIntValue(winSize.getHeight() * 0.34f);
        CGSize maxSize = CGSize.make(maxWidth, maxHeight);

        CCNode node = CCNode.node();
        node.setAnchorPoint(0.0f, 0.0f);
        node.setPosition(0f, 0f);


        CCNode compositeNode = CCNode.node();

        CCNode backSpite = makeCompositeSprite(maxSize);
        backSpite.setPosition(0, 0);
        node.addChild(backSpite);


        // The title, money and description heights are 15%, 20% and 65% of the panel height, which
        // fills the whole panel from the top down.
        float mRatingPanelText1Size = backSpite.getContentSize().height * 0.15f;
        float rewardMoneyCountSize = backSpite.getContentSize().height * 0.2f;
        float rewardPanelTextSize = backSpite.getContentSize().height * 0.65f;


        CCLabel title1 = CCLabel.makeLabel(Game.getStringById(R.string.minigame_reward_panel_text), "DroidSansMono", winSize.getWidth() / 55.f);

        title1.setAnchorPoint(0.5f, 1f);
        title1.setPosition(backSpite.getContentSize().getWidth() / 2, backSpite.getContentSize().getHeight());
        title1.setColor(ccColor3B.ccc3(0, 0, 0));
        CGSize contentSize2 = title1.getContentSize();
        title1.setContentSize(contentSize2.getWidth(), mRatingPanelText1Size);
        compositeNode.addChild(title1);


        int countMoney = (int) Math.max(game().currentMoney(), 0);
        mRewardMoneyCountSize = rewardMoneyCountSize;
        mRewardMoneyCount = CCLabel.makeLabel(String.valueOf(countMoney) + "$", "DroidSansMono", winSize.getWidth() / 40.f);

        mRewardMoneyCount.setAnchorPoint(0.5f, 1f);
        // Each label is anchored at its top centre and placed at the bottom edge of the label
        // above it, which stacks them downward.
        mRewardMoneyCount.setPosition(backSpite.getContentSize().getWidth() / 2, title1.getPosition().y - title1.getContentSize().getHeight());
        mRewardMoneyCount.setColor(ccColor3B.ccc3(0, 0, 0));
        contentSize2 = mRewardMoneyCount.getContentSize();
        mRewardMoneyCount.setContentSize(contentSize2.getWidth(), rewardMoneyCountSize);
        compositeNode.addChild(mRewardMoneyCount);


        String mRatingPanelTextString = Game.getStringById(R.string.splash_beach_reward_panel_text);

        CGSize panelSize = CGSize.make(backSpite.getContentSize().getWidth() * 0.9f, rewardPanelTextSize);
        float fontSize = winSize.getWidth() / 60.f;
        CCLabel mRatingPanelText2 = CCLabel.makeLabel(mRatingPanelTextString, panelSize, CCLabel.TextAlignment.CENTER, "DroidSansMono", fontSize);
        mRatingPanelText2.setAnchorPoint(0.5f, 1f);
        mRatingPanelText2.setPosition(backSpite.getContentSize().getWidth() / 2, mRewardMoneyCount.getPosition().y - mRewardMoneyCount.getContentSize().getHeight());
        mRatingPanelText2.setColor(ccColor3B.ccc3(0, 0, 0));
        compositeNode.addChild(mRatingPanelText2);


        compositeNode.setAnchorPoint(0, 0);
        node.addChild(compositeNode);
        compositeNode.setPosition(0, 0);
        mLeftNode.addChild(node);
    }


    @Override
    protected void buildRewardItem() {

        // The reward panel is 30% of the screen high and is lifted by 34% of the screen height
        // (off), so it sits directly above the rating panel.
        int maxWidth = AndroidHelpers.getIntValue(winSize.getWidth() * 0.15f);
        int maxHeight = AndroidHelpers.getIntValue(winSize.getHeight() * 0.3f);
        CGSize maxSize = CGSize.make(maxWidth, maxHeight);

        float off = winSize.getHeight() * 0.34f;
        CCNode node = CCNode.node();
        node.setAnchorPoint(0.0f, 0.0f);


        node.setPosition(0f, off);


        CCNode compositeNode = CCNode.node();

        CCNode backSpite = makeCompositeSprite(maxSize);
        backSpite.setPosition(0, 0);
        node.addChild(backSpite);


        float mRewardPanelTextSize = backSpite.getContentSize().height * 0.15f;

        float mRewardPanelText2Size = backSpite.getContentSize().height * 0.25f;

        float mScoreCountSize = backSpite.getContentSize().height * 0.15f;


        CCLabel title1 = CCLabel.makeLabel(Game.getStringById(R.string.prize_text), "DroidSansMono", winSize.getWidth() / 55.f);

        title1.setAnchorPoint(0.5f, 1f);
        title1.setPosition(backSpite.getContentSize().getWidth() / 2, backSpite.getContentSize().getHeight());
        title1.setColor(ccColor3B.ccc3(0, 0, 0));
        CGSize contentSize2 = title1.getContentSize();
        title1.setContentSize(contentSize2.getWidth(), mRewardPanelTextSize);
        compositeNode.addChild(title1);


        CCMenu menu = CCMenu.menu();
        String chestIcon = ((SplashGame) mLayer.mGame).getChestIcon();
        CCSprite mFlagNormal = new CCSprite(chestIcon);
        CCSprite mFlagSelected = new CCSprite(chestIcon);
        // Tapping the chest icon calls showChest through the delegate's "invoke" selector.
        CCMenuItem item = CCMenuItemSprite.item(mFlagNormal, mFlagSelected, new CallFuncDelegate() {
            @Override
            public void invoke(Object modal) {
                showChest();
            }
        }, "invoke");
        maxWidth = AndroidHelpers.getIntValue(winSize.getWidth() * 0.15f);
        // Scales the chest so its width is 45% of the panel width; for example, with a 120 px
        // panel and an 80 px sprite, the scale is 54 / 80 = 0.675.
        float itemXScale = (maxWidth * 0.45f) / mFlagNormal.getContentSize().getWidth();
        item.setAnchorPoint(0.5f, 1f);
        item.setScale(itemXScale);

        item.setPosition(backSpite.getContentSize().getWidth() / 2, backSpite.getContentSize().getHeight() - title1.getContentSize().getHeight());
        menu.addChild(item);
        menu.setAnchorPoint(0, 0);
        menu.setPosition(0, 0);
        compositeNode.addChild(menu);

        String scoreString = String.valueOf(game().scoreForAward());

        CGSize panelSize1 = CGSize.make(backSpite.getContentSize().getWidth() * 0.9f, mRewardPanelText2Size);
        float fontSize = winSize.getWidth() / 60.f;
        mScoreNeed = CCLabel.makeLabel(Game.getStringById(R.string.splash_beach_ratio_panel_text1), panelSize1, CCLabel.TextAlignment.CENTER, "DroidSansMono", fontSize);
        mScoreNeedSize = mRewardPanelText2Size;

        mScoreNeed.setAnchorPoint(0.5f, 1f);
        // getContentSize is unscaled, so the item height is multiplied by itemXScale to find the
        // chest's real bottom edge.
        mScoreNeed.setPosition(backSpite.getContentSize().getWidth() / 2, item.getPosition().y - item.getContentSize().getHeight() * itemXScale);
        mScoreNeed.setColor(ccColor3B.ccc3(0, 0, 0));
        contentSize2 = mScoreNeed.getContentSize();
        mScoreNeed.setContentSize(contentSize2.getWidth(), mRewardPanelText2Size);
        compositeNode.addChild(mScoreNeed);


        fontSize = winSize.getWidth() / 55.f;
        // Starts by showing the full scoreForAward, which onMoveEnd later replaces with the
        // remaining points.
        mScoreCount = CCLabel.makeLabel(scoreString, "DroidSansMono", fontSize);
        // The local height shadows the field of the same name, and this line copies it into the
        // field that onMoveEnd reads.
        this.mScoreCountSize = mScoreCountSize;

        mScoreCount.setAnchorPoint(0.5f, 1f);
        mScoreCount.setPosition(backSpite.getContentSize().getWidth() / 2, mScoreNeed.getPosition().y - mScoreNeed.getContentSize().getHeight());
        mScoreCount.setColor(ccColor3B.ccc3(0, 0, 0));
        contentSize2 = mScoreCount.getContentSize();
        mScoreCount.setContentSize(contentSize2.getWidth(), mScoreCountSize);
        compositeNode.addChild(mScoreCount);


        compositeNode.setAnchorPoint(0, 0);
        node.addChild(compositeNode);
        compositeNode.setPosition(0, 0);

        mLeftNode.addChild(node);
    }


    /**
     * Cells are updated before the layer's children are removed and rebuilt, and the game refresh
     * runs last on the rebuilt content.
     */
    private void updateContent() {
        ((SplashGame) mLayer.mGame).updateCells();
        mLayer.removeAllChildren(true);
        mLayer.buildContent();
        mLayer.mGame.refreshGame();
    }

    @Override
    protected void refreshGame() {

        // A refresh is ignored while an animation is running.
        if (mLayer.animationInProgress())
            return;

        // The energy cost is read before the free-refresh check, because the confirmation button
        // text and the charge both use it.
        final int energy = mLayer.mGame.refreshEnergy();

        // While the free refresh is unused, the board is rebuilt at once with no alert and no
        // energy charge.
        if (!mLayer.mGame.isUsedFreeRefresh()) {
            updateContent();
            return;
        }


        final String splash_game_refresh_title = Game.getStringById(R.string.splash_game_refresh_title);
        final String splash_game_refresh_text = Game.getStringById(R.string.splash_game_refresh_text);
        String buttonYes = Game.getStringById(R.string.buttonYesText) + " " + String.valueOf(energy);
        String buttonNo = Game.getStringById(R.string.buttonNoText);

        Bitmap energyIco = BitmapFactory.decodeResource(CCDirector.sharedDirector().getActivity().getResources(), R.drawable.energy);


        AlertSingleLayer.showAlert(splash_game_refresh_title, splash_game_refresh_text, buttonYes, new AlertSingleLayer.OnClickListener() {
            @Override
            public void onClick() {

                // Energy is checked and applied as a negative amount, and the board is rebuilt
                // only when the player can pay; otherwise the not-enough-energy alert is shown.
                if (ServiceLocator.getProfileState().canApplyEnergy(-energy)) {
                    ServiceLocator.getProfileState().applyEnergy(-energy);
                    updateContent();
                } else {
                    WindowUtils.showNotEnoughActionEnergyAlert();
                }
            }
        }, energyIco, buttonNo, null, null);

    }

    @Override
    protected SplashBeachTutorGame game() {

        // The cast holds because configLayer always installs a SplashBeachTutorGame.
        return (SplashBeachTutorGame) layer().mGame;
    }
}
