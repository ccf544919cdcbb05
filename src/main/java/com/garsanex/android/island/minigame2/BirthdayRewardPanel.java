/*
 * Builds a minigame window whose board is a ScoreAwardInfo, with a side frame that shows the
 * special-resource goal, the reward totals and the resource icon. initLayer sets the board and a
 * listener that rewrites the score, step, basket and total labels after each cell move, reading
 * counts from the board and the player's level manager. releaseScene builds the frame and keeps
 * basketLabel and totalLabel in fields so the listener can update them. onRefreshClicked
 * regenerates the board through addPursuitSection, and charges energy only when the board reports
 * it is finished.
 */
package com.garsanex.android.island.minigame2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.island.CountdownDialog;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.R;
import com.garsanex.android.island.dialogs.WindowUtils;
import com.garsanex.android.island.minigame.SplashLayerListener;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;

public class BirthdayRewardPanel extends PursuitWindow {
    public BirthdayRewardPanel(String minigameName, ArrayList<String> config){
        super(minigameName, config);
    }

    /**
     * Kept as fields so the listener created in initLayer can rewrite them; both stay null until
     * releaseScene runs.
     */
    private org.cocos2d.h.d totalLabel;
    private org.cocos2d.h.d basketLabel;

    @Override
    protected void removeChildren(){
        // Runs the window's build steps in a fixed order: fitToScreen and createMenu come before
        // the bonus section, the sections and showContent.
        fitToScreen();
        createMenu();

        addBonusSection();
        createSections();
        showContent();
    }

    @Override
    protected void initLayer(String minigameName, ArrayList<String> config){
        layer = new BoardLayer(minigameName, this);
        // The board is set before the listener, and updateResourceLabels later casts it back to
        // ScoreAwardInfo, so this must stay that type.
        layer.setBoard(new ScoreAwardInfo(minigameName, config));
        layer.setListener(new SplashLayerListener() {
            @Override
            public void onCellMoved(int score, int cRow, int levelTime) {
                // Each label is skipped while it is null, so a move reported before the labels
                // exist changes nothing.
                if (pursuitLabel != null) {
                    pursuitLabel.a("" + score);
                }
                if (stepLabel != null) {
                    stepLabel.a("" + levelTime);
                }

                if (basketLabel != null) {
                    String rName = updateResourceLabels().getSpecialResourceName();
                    int rNeedCount = updateResourceLabels().getRequiredSpecialCount();
                    int rCountMy = (int) ServiceLocator.getUserProfile().getLevelManager().getResourceCount(rName);


                    // Shows the required count first and the profile's current count second:
                    // needing 10 with 3 held gives "10/3".
                    String basketText = String.valueOf(rNeedCount) + "/" + rCountMy;
                    basketLabel.a(basketText);
                }

                if (totalLabel != null) {
                    // Base and bonus amounts are shown separately, for example "8 + 4", while
                    // giveBonus grants their sum.
                    String totalText = String.valueOf(updateResourceLabels().getResourceAmount()) + " + " + String.valueOf(updateResourceLabels().getBonusResourceAmount());
                    totalLabel.a(totalText);
                }
            }

            @Override
            public void onStepChanged(int levelTime) {
                if (stepLabel != null) {
                    stepLabel.a("" + levelTime);
                }
            }

            @Override
            public void onTimeChanged(int time) {
            }

            @Override
            public void onBonusCollected(String name) {
                // Every entry in resourceLabels is refreshed from the level manager, not only the
                // collected name, with an x prefix such as "x5".
                for (String key: resourceLabels.keySet()) {
                    int value = (int)ServiceLocator.getUserProfile().getLevelManager().getResourceCount(key);
                    resourceLabels.get(key).a("x" + String.valueOf(value));
                }
            }
        });
    }

    @Override
    protected void releaseScene(){
        // The frame is sized from screenSize: with b() of 1000 the width is 150, and the height is
        // 34% of c().
        int frameWidth = CommonUtils.toInt(screenSize.b() * 0.15f);
        float frameHeight = screenSize.c() * 0.34f;

        org.cocos2d.m.f frameSize =  org.cocos2d.m.f.a(frameWidth, CommonUtils.toInt(frameHeight));

        org.cocos2d.h.f frameParent = org.cocos2d.h.f.node();
        frameParent.setAnchorPoint(0, 0);
        frameParent.setPosition(0, 0);

        // subRoot holds the stacked contents apart from the frame, so the whole stack can be
        // shifted once its total height is known.
        org.cocos2d.h.f subRoot = org.cocos2d.h.f.node();

        org.cocos2d.h.f frame = createFrame(frameSize);
        frame.setPosition(0  , 0 );
        frameParent.addChild(frame);


        int rewardSpecialCount = updateResourceLabels().getRequiredSpecialCount();
        String rewardText = IslandGameController.getLocalizedStringById(R.string.splash_birthday_in_basket);
        String rName = updateResourceLabels().getSpecialResourceName();
        int rCount = (int) ServiceLocator.getUserProfile().getLevelManager().getResourceCount(rName);
        // The stack is built bottom-up: each element is anchored at its bottom centre and placed
        // on top of the previous one, starting at y 0.
        basketLabel = org.cocos2d.h.d.a(String.valueOf(rewardSpecialCount) + "/" + rCount, "DroidSansMono", screenSize.b()/50);
        basketLabel.setAnchorPoint(0.5f, 0.0f);
        basketLabel.setPosition(frame.getContentSize().b()/2, 0);
        basketLabel.a(org.cocos2d.m.i.a(0, 0, 0));
        subRoot.addChild(basketLabel);
        // height sums the content heights of the stacked elements and is used to centre them at
        // the end.
        float height = 0.0f+ basketLabel.getContentSize().c();

        org.cocos2d.h.d titleLabel = org.cocos2d.h.d.a(rewardText, "DroidSansMono", screenSize.b()/50);
        titleLabel.setAnchorPoint(0.5f, 0.0f);
        titleLabel.setPosition(frame.getContentSize().b()/2, basketLabel.getPosition().b + basketLabel.getContentSize().c());
        titleLabel.a(org.cocos2d.m.i.a(0, 0, 0));
        subRoot.addChild(titleLabel);
        height += titleLabel.getContentSize().c();

        totalLabel = org.cocos2d.h.d.a(String.valueOf(updateResourceLabels().getResourceAmount()) + " + " + String.valueOf(updateResourceLabels().getBonusResourceAmount()), "DroidSansMono", screenSize.b()/50);
        totalLabel.setAnchorPoint(0.5f, 0.0f);
        totalLabel.setPosition(frame.getContentSize().b()/2, titleLabel.getPosition().b + titleLabel.getContentSize().c());
        totalLabel.a(org.cocos2d.m.i.a(0, 0, 0));
        subRoot.addChild(totalLabel);
        height += totalLabel.getContentSize().c();

        String file = "icons/" + ServiceLocator.getUserProfile().getLevelManager().getResourceIcon(rName);
        org.cocos2d.h.g normalSprite = new org.cocos2d.h.g(file);
        org.cocos2d.h.g selectedSprite = new org.cocos2d.h.g(file);

        org.cocos2d.g.b menuItem = org.cocos2d.g.c.a(normalSprite, selectedSprite,new com.garsanex.android.common.NoOpCallback() {

            @Override
            public void invoke(Object o) {

            }
        }, "invoke");

        // Scales the icon to half the frame width: a 100-wide sprite in a 150-wide frame gets a
        // scale of 0.75.
        float scale = frameWidth*0.5f/normalSprite.getContentSize().b();
        menuItem.setAnchorPoint(0.5f, 0.0f);
        menuItem.setPosition(frame.getContentSize().b() / 2, totalLabel.getPosition().b + totalLabel.getContentSize().c());
        menuItem.setScale(scale);
        subRoot.addChild(menuItem);
        // The content height is multiplied by scale because setScale does not change the content
        // size read back here.
        height += menuItem.getContentSize().c()*scale;


        org.cocos2d.h.d getLabel = org.cocos2d.h.d.a(IslandGameController.getLocalizedStringById(R.string.splash_birthday_get_text), "DroidSansMono", screenSize.b()/50);
        getLabel.setAnchorPoint(0.5f, 0.0f);
        getLabel.setPosition(frame.getContentSize().b()/2, menuItem.getPosition().b + menuItem.getContentSize().c()*scale);
        getLabel.a(org.cocos2d.m.i.a(0, 0, 0));
        subRoot.addChild(getLabel);
        height += getLabel.getContentSize().c();

        subRoot.setAnchorPoint(0, 0);
        frameParent.addChild(subRoot);

        // centre the stacked labels vertically inside the frame
        subRoot.setPosition(0, frame.getContentSize().c()/2 - height/2);

        root.addChild(frameParent);
    }

    private void addPursuitSection(){
        ((SplashGame)layer.board).generateBoard();
        layer.removeAllChildren(true);
        layer.createCells();
        layer.board.markFinished();
    }

    @Override
    protected SplashGame getGame() {
        return updateResourceLabels();
    }

    protected ScoreAwardInfo updateResourceLabels(){
        // Works only for the ScoreAwardInfo set in initLayer; any other board type throws
        // ClassCastException.
        ScoreAwardInfo board = (ScoreAwardInfo)getLayer().board;
        return board;
    }

    @Override
    protected  void onRefreshClicked(){
        // Refresh requests that arrive during an animation are dropped.
        if (layer.isAnimating())
            return;
        final int refreshEnergy = layer.board.getEnergyRefresh();
        // Finished board: a paid refresh whose button shows the energy cost. The energy is
        // deducted only if canChangeEnergy allows the negative change, and the board is
        // regenerated only after that deduction.
        if (layer.board.isFinished()) {
            String title = IslandGameController.getLocalizedStringById(R.string.splash_game_refresh_title);
            String message = IslandGameController.getLocalizedStringById(R.string.splash_game_refresh_text);
            String positive = IslandGameController.getLocalizedStringById(R.string.buttonYesText) + " " + String.valueOf(refreshEnergy);
            String neutral = IslandGameController.getLocalizedStringById(R.string.buttonNoText);
            Bitmap positiveBitmap = BitmapFactory.decodeResource(org.cocos2d.h.c.h().b().getResources(), R.drawable.energy);
            CountdownDialog.show(title,
                    message,
                    positive,
                    new CountdownDialog.Callback() {
                        @Override
                        public void onConfirm() {
                            if (ServiceLocator.getUserProfile().canChangeEnergy(-refreshEnergy)) {
                                ServiceLocator.getUserProfile().changeEnergy(-refreshEnergy);
                                addPursuitSection();
                            } else {
                                WindowUtils.showNotEnoughEnergy();
                            }
                        }
                    },
                    positiveBitmap,
                    neutral,
                    null,
                    null);
        }
        else {
            // Unfinished board: a warning dialog that regenerates the board for free when
            // confirmed.
            String title = IslandGameController.getLocalizedStringById(R.string.warningTitleText);
            String message = IslandGameController.getLocalizedStringById(R.string.splash_birthday_refresh);
            String positive = IslandGameController.getLocalizedStringById(R.string.buttonYesText);
            String neutral = IslandGameController.getLocalizedStringById(R.string.buttonNoText);

            CountdownDialog.show(title,
                    message,
                    positive,
                    new CountdownDialog.Callback() {
                        @Override
                        public void onConfirm() {
                            addPursuitSection();
                        }
                    },
                    neutral,
                    null,
                    null);
        }
    }
}
