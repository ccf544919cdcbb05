/*
 * Builds a minigame window around a RewardMinigame board with two stacked side frames. The lower
 * frame shows the money reward; the upper one holds a chest button, the score still needed for the
 * award and a ready message. releaseScene and addGainSection create these labels and record their
 * fixed heights in fields. The listener set in initLayer rewrites the label text after each cell
 * move and then re-applies those heights. The three label fields are not null-checked there, so
 * both builders must run before the first move. Refreshing regenerates the board and charges
 * energy only once the board reports it is finished.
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

public class ReadyRewardPanel extends PursuitWindow {
    /**
     * These heights are recorded at build time and re-applied by the listener after each text
     * change, so a rewritten label keeps its layout height.
     */
    private float countLabelHeight;
    private float readyLabelHeight;
    private float coinsLabelHeight;
    /**
     * Assigned in releaseScene and addGainSection and rewritten by the listener without null
     * checks.
     */
    org.cocos2d.h.d countLabel;
    org.cocos2d.h.d readyLabel;
    org.cocos2d.h.d coinsLabel;

    public ReadyRewardPanel(String minigameName, ArrayList<String> config){
        super(minigameName, config);
    }

    @Override
    protected void removeChildren(){
        fitToScreen();
        createMenu();

        addBonusSection();
        createSections();
        showContent();
    }

    @Override
    protected void initLayer(String minigameName, ArrayList<String> config){
        layer = new BoardLayer(minigameName, this);
        layer.setBoard(new RewardMinigame(minigameName, config));
        layer.setListener(new SplashLayerListener() {
            @Override
            public void onCellMoved(int score, int cRow, int levelTime) {
                if (pursuitLabel != null) {
                    pursuitLabel.a("" + score);
                }
                if (stepLabel != null) {
                    stepLabel.a("" + levelTime);
                }
                // Score still needed for the award: with getScoreForAward() of 3000 and a score of
                // 1200, countLabel shows 1800. At 3000 or more, countLabel is blanked and
                // readyLabel switches to the ready text.
                int needReadyCount = updateResourceLabels().getScoreForAward()-score;
                String readyText = IslandGameController.getLocalizedStringById(R.string.readyText2);
                if (needReadyCount > 0) {
                    String readyCountText = String.valueOf(needReadyCount);
                    countLabel.a(readyCountText);
                    countLabel.setContentSize(countLabel.getContentSize().b(), countLabelHeight);
                } else {
                    countLabel.a(" ");
                    readyLabel.a(readyText);
                    readyLabel.setContentSize(readyLabel.getContentSize().b(), readyLabelHeight);
                }
                // Negative rewards are clamped to 0 before the int cast, so the label never shows
                // a negative amount.
                int reward = (int) Math.max(updateResourceLabels().getMoneyReward(), 0);

                coinsLabel.a(String.valueOf(reward) + "$");
                coinsLabel.setContentSize(coinsLabel.getContentSize().b(), coinsLabelHeight);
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
                // Every entry in resourceLabels is refreshed from the level manager, whatever name
                // was collected.
                for (String key: resourceLabels.keySet()) {
                    int value = (int)ServiceLocator.getUserProfile().getLevelManager().getResourceCount(key);
                    resourceLabels.get(key).a("x" + String.valueOf(value));
                }
            }
        });
    }

    @Override
    protected void releaseScene(){
        // The lower frame sits at the window origin, 15% of screenSize.b() wide and 34% of c()
        // tall; addGainSection places the upper frame at that same 34%, so the two frames touch.
        float frameWidth = screenSize.b() * 0.15f;
        float frameHeight = screenSize.c() * 0.34f;

        org.cocos2d.m.f frameSize =  org.cocos2d.m.f.a(CommonUtils.toInt(frameWidth), CommonUtils.toInt(frameHeight));

        org.cocos2d.h.f frameParent = org.cocos2d.h.f.node();
        frameParent.setAnchorPoint(0, 0);
        frameParent.setPosition(0, 0);

        org.cocos2d.h.f subRoot = org.cocos2d.h.f.node();

        org.cocos2d.h.f frame = createFrame(frameSize);
        frame.setPosition(0  , 0 );
        frameParent.addChild(frame);

        // The band heights are fractions of the frame's b value and add up to it: 15% heading, 20%
        // coins, 65% text. With b at 150 that gives 22.5, 30 and 97.5.
        float labelHeight = frame.getContentSize().b * 0.15f;
        float coinsLabelHeight = frame.getContentSize().b * 0.2f;
        // This local only sizes the text box here; the readyLabelHeight field is set in
        // addGainSection.
        float readyLabelHeight = frame.getContentSize().b * 0.65f;

        org.cocos2d.h.d label = org.cocos2d.h.d.a(IslandGameController.getLocalizedStringById(R.string.minigame_reward_panel_text), "DroidSansMono", screenSize.b()/55);
        // Elements are anchored at their top centre and stacked downward from the frame's top
        // edge, each at the previous element's y minus its content height.
        label.setAnchorPoint(0.5f, 1.0f);
        label.setPosition(frame.getContentSize().b()/2, frame.getContentSize().c());
        label.a(org.cocos2d.m.i.a(0, 0, 0));
        // Forcing the heading to its band height makes the coins label start exactly one band
        // lower.
        label.setContentSize(label.getContentSize().b(), labelHeight);
        subRoot.addChild(label);
        float height = 0+ label.getContentSize().c();

        int reward = (int) Math.max(updateResourceLabels().getMoneyReward(), 0);

        // Stores the local band height in the field that the listener re-applies.
        this.coinsLabelHeight = coinsLabelHeight;
        coinsLabel = org.cocos2d.h.d.a(String.valueOf(reward) + "$", "DroidSansMono", screenSize.b()/40);
        coinsLabel.setAnchorPoint(0.5f, 1.0f);
        coinsLabel.setPosition(frame.getContentSize().b()/2, label.getPosition().b - label.getContentSize().c());
        coinsLabel.a(org.cocos2d.m.i.a(0, 0, 0));
        coinsLabel.setContentSize(coinsLabel.getContentSize().b(), coinsLabelHeight);
        subRoot.addChild(coinsLabel);
        height += coinsLabel.getContentSize().c();

        String text = IslandGameController.getLocalizedStringById(R.string.splash_beach_reward_panel_text);
        float width = frame.getContentSize().b() * 0.9f;
        float height2 = readyLabelHeight;
        float textSize = screenSize.b()/60;


        // The text box is 90% of the frame's b value wide and one 65% band tall, with centred
        // text.
        org.cocos2d.h.d textLabel = org.cocos2d.h.d.a(text, org.cocos2d.m.f.a(width, height2), org.cocos2d.h.d.b.CENTER, "DroidSansMono", screenSize.b()/60);
        textLabel.setAnchorPoint(0.5f, 1.0f);
        textLabel.setPosition(frame.getContentSize().b()/2, coinsLabel.getPosition().b - coinsLabel.getContentSize().c());
        textLabel.a(org.cocos2d.m.i.a(0, 0, 0));
        subRoot.addChild(textLabel);
        height += textLabel.getContentSize().c();

        subRoot.setAnchorPoint(0, 0);
        frameParent.addChild(subRoot);

        // subRoot stays at the origin because each element was already placed relative to the
        // frame's top.
        subRoot.setPosition(0, 0);
        root.addChild(frameParent);
    }

    @Override
    protected void addGainSection() {

        int frameWidth = CommonUtils.toInt(screenSize.b() * 0.15f);
        float frameHeight = screenSize.c() * 0.3f;

        org.cocos2d.m.f frameSize =  org.cocos2d.m.f.a(frameWidth, CommonUtils.toInt(frameHeight));

        // The frame's bottom is placed at the lower frame's height, so it sits directly above it.
        float y = screenSize.c() * 0.34f;
        org.cocos2d.h.f frameParent = org.cocos2d.h.f.node();
        frameParent.setAnchorPoint(0, 0);
        frameParent.setPosition(0, y);

        org.cocos2d.h.f subRootParent = org.cocos2d.h.f.node();

        org.cocos2d.h.f frame = createFrame(frameSize);
        frame.setPosition(0  , 0 );
        frameParent.addChild(frame);

        // The heading and count bands take 15% of the frame's b value each, and the ready text
        // takes 25%.
        float labelHeight = frame.getContentSize().b * 0.15f;
        float readyHeight = frame.getContentSize().b * 0.25f;
        float coinsHeight = frame.getContentSize().b * 0.15f;

        org.cocos2d.h.d label = org.cocos2d.h.d.a(IslandGameController.getLocalizedStringById(R.string.prize_text), "DroidSansMono", screenSize.b()/55);
        label.setAnchorPoint(0.5f, 1.0f);
        label.setPosition(frame.getContentSize().b()/2, frame.getContentSize().c());
        label.a(org.cocos2d.m.i.a(0, 0, 0));
        label.setContentSize(label.getContentSize().b(), labelHeight);
        subRootParent.addChild(label);

        org.cocos2d.g.a_2 menu = org.cocos2d.g.a_2.a();

        // The chest icon path comes from the board, and both sprite states use the same file.
        String file = ((SplashGame)layer.board).getChestIcon();
        org.cocos2d.h.g normalSprite = new org.cocos2d.h.g(file);
        org.cocos2d.h.g selectedSprite = new org.cocos2d.h.g(file);

        // Pressing the chest starts play through onPlayPressed.
        org.cocos2d.g.b menuItem = org.cocos2d.g.c.a(normalSprite, selectedSprite,new com.garsanex.android.common.NoOpCallback() {

            @Override
            public void invoke(Object o) {
                onPlayPressed();
            }
        }, "invoke");

        // The icon is scaled to 45% of the frame width: a 200-wide sprite in a 150-wide frame gets
        // 0.3375.
        float scale = frameWidth*0.45f/normalSprite.getContentSize().b();
        menuItem.setAnchorPoint(0.5f, 1.0f);
        menuItem.setScale(scale);
        menuItem.setPosition(frame.getContentSize().b() / 2, frame.getContentSize().c() - label.getContentSize().c());
        menu.addChild(menuItem);

        menu.setAnchorPoint(0, 0);
        menu.setPosition(0, 0);
        menu.addChild(menuItem);

        subRootParent.addChild(menu);


        org.cocos2d.m.f size = org.cocos2d.m.f.a(frame.getContentSize().b()*0.9f, readyHeight);
        this.readyLabelHeight = readyHeight;
        readyLabel = org.cocos2d.h.d.a(IslandGameController.getLocalizedStringById(R.string.splash_beach_ratio_panel_text1), size, org.cocos2d.h.d.b.CENTER, "DroidSansMono", screenSize.b()/60);
        readyLabel.setAnchorPoint(0.5f, 1.0f);
        // Placed under the icon using its scaled height, since the icon is anchored at its top and
        // its content size is unscaled.
        readyLabel.setPosition(frame.getContentSize().b()/2, menuItem.getPosition().b - menuItem.getContentSize().c()*scale);
        readyLabel.a(org.cocos2d.m.i.a(0, 0, 0));
        readyLabel.setContentSize(readyLabel.getContentSize().b(), readyHeight);
        subRootParent.addChild(readyLabel);

        // countLabel reuses the 15% band as its fixed height, and the listener re-applies it after
        // each move.
        this.countLabelHeight = coinsHeight;
        // Starts at the full getScoreForAward() value, which is what onCellMoved would show at a
        // score of 0.
        countLabel = org.cocos2d.h.d.a(String.valueOf(updateResourceLabels().getScoreForAward()), "DroidSansMono", screenSize.b()/55);
        countLabel.setAnchorPoint(0.5f, 1.0f);
        countLabel.setPosition(frame.getContentSize().b()/2, readyLabel.getPosition().b-readyLabel.getContentSize().c());
        countLabel.a(org.cocos2d.m.i.a(0, 0, 0));
        countLabel.setContentSize(countLabel.getContentSize().b(), coinsHeight);
        subRootParent.addChild(countLabel);


        subRootParent.setAnchorPoint(0, 0);
        subRootParent.setPosition(0, 0);
        frameParent.addChild(subRootParent);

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

    protected RewardMinigame updateResourceLabels(){
        // Works only for the RewardMinigame set in initLayer; any other board type throws
        // ClassCastException.
        RewardMinigame board = (RewardMinigame)getLayer().board;
        return board;
    }

    @Override
    protected  void onRefreshClicked(){
        // Refresh requests that arrive during an animation are ignored.
        if (layer.isAnimating())
            return;
        final int refreshEnergy = layer.board.getEnergyRefresh();
        // Finished board: a paid refresh that deducts the energy cost only if canChangeEnergy
        // permits it, and regenerates only after the deduction.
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
            // Unfinished board: regenerates at once with no dialog, unlike the warning shown in
            // BirthdayRewardPanel.
            addPursuitSection();
        }
    }
}
