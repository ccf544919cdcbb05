/*
 * Builds the side panel shown beside the beach minigame board and keeps its labels in step with
 * the game. initLayer creates the board layer with a BeachMinigame and installs a listener that
 * rewrites the score, step, rating and resource labels on each game event. releaseScene builds the
 * rating panel at the bottom of the screen, and addGainSection builds the prize panel stacked
 * above it. The three label fields are used by the listener without null checks, so both panels
 * must be built before the board reports a move. onRefreshClicked regenerates the board: for free
 * after confirmation while the game is unfinished, and for an energy cost once it is finished.
 */
package com.garsanex.android.island.minigame2;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.NoOpCallback;
import com.garsanex.android.island.CountdownDialog;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.R;
import com.garsanex.android.island.dialogs.WindowUtils;
import com.garsanex.android.island.minigame.SplashLayer;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;

public class MinigameInfoPanel extends PursuitWindow {
    org.cocos2d.h.d scoreLabel;
    org.cocos2d.h.d readyLabel;
    org.cocos2d.h.d bonusLabel;
    /**
     * Heights fixed when the panels are built. The listener reapplies them each time it changes a
     * label's text.
     */
    private float scoreLabelHeight;
    private float readyLabelHeight;
    private float bonusLabelHeight;


    public MinigameInfoPanel(final String minigame_id, ArrayList<String> bonuses, int startDifficulty)
    {
        super(minigame_id, bonuses, startDifficulty);
    }


    @Override
    protected void removeChildren() {
        // Runs the inherited build steps in this fixed order, each presumably depending on what
        // the previous ones created.
        fitToScreen();
        createMenu();
        addBonusSection();
        createSections();
        showContent();
    }

    protected BeachMinigame updateResourceLabels() {
        // Casts the host's board to BeachMinigame, so a host holding another game type throws
        // ClassCastException here and in every listener callback.
        return (BeachMinigame)getHost().board;
    }

    @Override
    protected SplashGame getGame() {
        return updateResourceLabels();
    }

    @Override
    protected void initLayer(final String minigame_id, ArrayList<String> bonuses) {
        boardLayer = new BoardLayer(minigame_id, this);
        // The inherited mode field is passed as the starting difficulty.
        BeachMinigame game = new BeachMinigame(minigame_id, bonuses, mode);
        boardLayer.setBoard(game);
        boardLayer.setListener(new SplashLayer.Listener() {
            @Override
            public void onCellMoved(int moves, int timeout, int ignore) {
                if (pursuitLabel != null)
                    pursuitLabel.a("" + moves);
                if (stepLabel != null && updateResourceLabels().stepCount > 0)
                    stepLabel.a("" + ignore);
                // Remaining score to reach the award. Example: target 5000 and 4200 reported gives
                // 800 shown, and at 5000 or more the score label is blanked and the ready label
                // switches to readyText2.
                int delta = updateResourceLabels().getScoreForAward() - moves;
                String finalScore = IslandGameController.getLocalizedStringById(R.string.readyText2);
                if (delta > 0) {
                    String newValue = String.valueOf(delta);
                    scoreLabel.a(newValue);
                    scoreLabel.setContentSize(scoreLabel.getContentSize().b(), scoreLabelHeight);
                } else {
                    scoreLabel.a(" ");
                    readyLabel.a(finalScore);
                    readyLabel.setContentSize(readyLabel.getContentSize().b(), readyLabelHeight);
                }
                bonusLabel.a("+" + updateResourceLabels().getRatingPoints());
                bonusLabel.setContentSize(bonusLabel.getContentSize().b(), bonusLabelHeight);
            }

            @Override
            public void onStepChanged(int extraSteps) {
                if (stepLabel != null && updateResourceLabels().stepCount > 0)
                    stepLabel.a("" + extraSteps);
            }

            @Override
            public void onBonusCollected(String bonusName) {
                // Ignores bonusName and refreshes every resource label with the current item count
                // truncated to int.
                for (String iconName : resourceLabels.keySet()) {
                    double value = ServiceLocator.getUserProfile().getItemProvider().getItemCount(iconName);
                    int currentValue = (int) value;
                    resourceLabels.get(iconName).a("x" + String.valueOf(currentValue));
                }
            }

            @Override
            public void onTimeChanged(int secondsLeft) {
                // Only time mode has maxSteps > 0. The label shows maxSteps − secondsLeft, for
                // example 60 − 20 = 40, and shows 0 once secondsLeft is negative.
                if (updateResourceLabels().getMaxSteps() > 0) {
                    if (secondsLeft < 0)
                        stepLabel.a("" + 0);
                    else
                        stepLabel.a("" + (updateResourceLabels().getMaxSteps() - secondsLeft));
                }
            }

        });
    }

    @Override
    protected void releaseScene() {
        // The rating panel is 0.15 of one screen dimension by 0.34 of the other and sits at the
        // origin, which is why addGainSection starts its panel at 0.34.
        org.cocos2d.m.f panelSize = org.cocos2d.m.f.a(CommonUtils.toInt(screenSize.b() * 0.15f), CommonUtils.toInt(screenSize.c() * 0.34f));

        org.cocos2d.h.f topLayer = org.cocos2d.h.f.node();
        topLayer.setAnchorPoint(0, 0);
        topLayer.setPosition(0, 0);

        org.cocos2d.h.f panel = org.cocos2d.h.f.node();
        org.cocos2d.h.f frame = createFrame(panelSize);

        frame.setPosition(0, 0);
        topLayer.addChild(frame);

        float lastY = 0;
        // The title, bonus and text areas take 0.15, 0.2 and 0.65 of the same frame dimension.
        float titleHeight = 0.15f * frame.getContentSize().b;
        float bonusHeight = 0.2f * frame.getContentSize().b;
        float rationHeight = 0.65f * frame.getContentSize().b;
        org.cocos2d.h.d title = org.cocos2d.h.d.a(IslandGameController.getLocalizedStringById(R.string.minigame_rating_points) + ":", "DroidSansMono", screenSize.b()/55.0f);
        title.setAnchorPoint(0.5f, 1.0f);
        title.setPosition(frame.getContentSize().b()/2.0f, frame.getContentSize().c());
        title.a(org.cocos2d.m.i.a(0, 0, 0));
        title.setContentSize(title.getContentSize().b(), titleHeight);
        panel.addChild(title);
        lastY += title.getContentSize().c();

        int moneyReward = (int) Math.max(updateResourceLabels().getMoneyReward(),0);
        bonusLabelHeight = bonusHeight;
        bonusLabel = org.cocos2d.h.d.a("+"+updateResourceLabels().getRatingPoints(), "DroidSansMono", screenSize.b()/40.0f);
        bonusLabel.setAnchorPoint(0.5f, 1.0f);
        // Each label is anchored at its top centre and placed just below the previous one by
        // subtracting that label's content height, so the stack runs downward from the frame top.
        bonusLabel.setPosition(frame.getContentSize().b()/2f, title.getPosition().b - title.getContentSize().c());
        bonusLabel.a(org.cocos2d.m.i.a(0, 0, 0));
        bonusLabel.setContentSize(bonusLabel.getContentSize().b(), bonusHeight);
        panel.addChild(bonusLabel);
        lastY += bonusLabel.getContentSize().c();

        String rationText = IslandGameController.getLocalizedStringById(R.string.splash_beach_ration_panel_text);
        float fontSize = screenSize.b()/60.0f;
        org.cocos2d.h.d ratioPanelLabel = org.cocos2d.h.d.a(rationText, org.cocos2d.m.f.a(0.9f * frame.getContentSize().b(), rationHeight), org.cocos2d.h.d.b.CENTER, "DroidSansMono", screenSize.b()/60.0f);
        ratioPanelLabel.setAnchorPoint(0.5f, 1.0f);
        ratioPanelLabel.setPosition(frame.getContentSize().b()/2f, bonusLabel.getPosition().b - bonusLabel.getContentSize().c());
        ratioPanelLabel.a(org.cocos2d.m.i.a(0, 0, 0));
        panel.addChild(ratioPanelLabel);
        lastY += ratioPanelLabel.getContentSize().c();

        panel.setAnchorPoint(0, 0);
        topLayer.addChild(panel);
        panel.setPosition(0, 0);

        root.addChild(topLayer);
    }

    @Override
    protected void addGainSection() {

        // The prize panel is 0.3 high and starts at 0.34, directly above the rating panel.
        org.cocos2d.m.f panelSize = org.cocos2d.m.f.a(CommonUtils.toInt(screenSize.b() * 0.15f), CommonUtils.toInt(screenSize.c() * 0.3f));
        float panelY = screenSize.c() * 0.34f;

        org.cocos2d.h.f topLayer = org.cocos2d.h.f.node();
        topLayer.setAnchorPoint(0, 0);
        topLayer.setPosition(0, panelY);

        org.cocos2d.h.f panel = org.cocos2d.h.f.node();
        org.cocos2d.h.f frame = createFrame(panelSize);

        frame.setPosition(0, 0);
        topLayer.addChild(frame);

        float titleHeight = 0.15f * frame.getContentSize().b;
        float readyHeight = 0.25f * frame.getContentSize().b;
        float scoreHeight = 0.15f * frame.getContentSize().b;
        org.cocos2d.h.d title = org.cocos2d.h.d.a(IslandGameController.getLocalizedStringById(R.string.prize_text), "DroidSansMono", screenSize.b()/55.0f);
        title.setAnchorPoint(0.5f, 1.0f);
        title.setPosition(frame.getContentSize().b()/2.0f, frame.getContentSize().c());
        title.a(org.cocos2d.m.i.a(0, 0, 0));
        title.setContentSize(title.getContentSize().b(), titleHeight);
        panel.addChild(title);

        org.cocos2d.g.a_2 layer = org.cocos2d.g.a_2.a();
        // The chest icon doubles as the play button, with both its textures taken from the game's
        // chest icon and the press routed to onPlayPressed.
        String chest = ((SplashGame)boardLayer.board).getChestIcon();
        org.cocos2d.h.g textureChest = new org.cocos2d.h.g(chest);
        org.cocos2d.g.b sprite = org.cocos2d.g.c.a(textureChest, new org.cocos2d.h.g(chest),
                new NoOpCallback() {
                    @Override
                    public void invoke(Object packet) {
                        onPlayPressed();
                    }
                }, "invoke");
        // Scales the sprite so it spans 0.45 of the panel's size in the same dimension the texture
        // is measured in.
        float scaleOnDevice = 0.45f * panelSize.b() / textureChest.getContentSize().b();
        sprite.setAnchorPoint(0.5f, 1.0f);
        sprite.setScale(scaleOnDevice);
        sprite.setPosition(frame.getContentSize().b()/2.0f, frame.getContentSize().c() - title.getContentSize().c());
        layer.addChild(sprite);
        layer.setAnchorPoint(0, 0);
        layer.setPosition(0, 0);
        layer.addChild(sprite);
        panel.addChild(layer);

        org.cocos2d.m.f readySize = org.cocos2d.m.f.a(0.9f * frame.getContentSize().b(), readyHeight);
        String readyText = IslandGameController.getLocalizedStringById(R.string.splash_beach_ratio_panel_text1);
        readyLabel = org.cocos2d.h.d.a(readyText, readySize, org.cocos2d.h.d.b.CENTER, "DroidSansMono", screenSize.b()/60.0f);
        readyLabelHeight = readyHeight;
        readyLabel.setAnchorPoint(0.5f, 1.0f);
        // The ready label's top is placed below the sprite using the sprite's scaled height, since
        // the content size is unscaled.
        readyLabel.setPosition(frame.getContentSize().b()/2f, sprite.getPosition().b - sprite.getContentSize().c() * scaleOnDevice);
        readyLabel.a(org.cocos2d.m.i.a(0, 0, 0));
        readyLabel.setContentSize(readyLabel.getContentSize().b(), readyHeight);
        panel.addChild(readyLabel);

        // Starts by showing the full target score. onCellMoved then replaces it with the remaining
        // amount.
        scoreLabel = org.cocos2d.h.d.a(String.valueOf(updateResourceLabels().getScoreForAward()), "DroidSansMono", screenSize.b()/55.0f);
        scoreLabelHeight = scoreHeight;
        scoreLabel.setAnchorPoint(0.5f, 1.0f);
        scoreLabel.setPosition(frame.getContentSize().b()/2f, readyLabel.getPosition().b - readyLabel.getContentSize().c());
        scoreLabel.a(org.cocos2d.m.i.a(0, 0, 0));
        scoreLabel.setContentSize(scoreLabel.getContentSize().b(), scoreHeight);
        panel.addChild(scoreLabel);

        panel.setAnchorPoint(0, 0);
        panel.setPosition(0, 0);
        topLayer.addChild(panel);

        root.addChild(topLayer);

    }

    private void addPursuitSection() {
        ((SplashGame)(boardLayer.board)).generateBoard();
        boardLayer.removeAllChildren(true);
        boardLayer.createCells();
        boardLayer.board.markFinished();
    }

    @Override
    protected void onRefreshClicked() {
        // Refresh is ignored while the board is animating.
        if (boardLayer.isAnimating())
            return;
        int refreshCost = boardLayer.board.getEnergyRefresh();
        if (!boardLayer.board.isFinished()) {
            final String title = IslandGameController.getLocalizedStringById(R.string.splash_game_refresh_title);
            String message = IslandGameController.getLocalizedStringById(R.string.minigame_refresh_sure_text);
            String okButtonText = IslandGameController.getLocalizedStringById(R.string.buttonYesText);
            String cancelButtonText = IslandGameController.getLocalizedStringById(R.string.buttonNoText);
            CountdownDialog.Callback okCallback = new CountdownDialog.Callback() {
                @Override
                public void run() {
                    updateResourceLabels().resume();
                    addPursuitSection();
                }
            };
            // The game is paused before the dialog opens, and each button's callback resumes it,
            // so either answer leaves it running.
            updateResourceLabels().pause();
            CountdownDialog.Callback cancelCallback = new CountdownDialog.Callback() {
                @Override
                public void run() {
                    updateResourceLabels().resume();
                }
            };
            CountdownDialog.show(title, message, okButtonText, okCallback, cancelButtonText, cancelCallback);
            return;
        }

        final String title = IslandGameController.getLocalizedStringById(R.string.splash_game_refresh_title);
        String message = IslandGameController.getLocalizedStringById(R.string.splash_game_refresh_text);
        String okButtonText = IslandGameController.getLocalizedStringById(R.string.buttonYesText) + " " +  String.valueOf(refreshCost);
        String cancelButtonText = IslandGameController.getLocalizedStringById(R.string.buttonNoText);
        Resources res = org.cocos2d.h.c.h().b().getResources();
        Bitmap bitmap = BitmapFactory.decodeResource(res, com.garsanex.android.island.R.drawable.energy);
        final int energyRefresh = refreshCost;
        CountdownDialog.Callback okCallback = new CountdownDialog.Callback() {
            @Override
            public void run() {
                // The energy check uses the negated cost, and on success the same negated amount
                // is passed to addEnergy.
                boolean canSpend = ServiceLocator.getUserProfile().trySpendEnergy(-energyRefresh);
                if (canSpend) {
                    updateResourceLabels().resume();
                    ServiceLocator.getUserProfile().addEnergy(-energyRefresh);
                    addPursuitSection();
                }
                else {
                    // When energy is short, all three choices of the refill dialog resume the game
                    // without regenerating the board.
                    WindowUtils.TripleCallback callback = new WindowUtils.TripleCallback() {
                        @Override
                        public void onFirst() {
                            updateResourceLabels().resume();
                        }

                        @Override
                        public void onSecond() {
                            updateResourceLabels().resume();
                        }

                        @Override
                        public void onThird() {
                            updateResourceLabels().resume();
                        }
                    };
                    WindowUtils.showEnergyRefillWithCallback(R.string.notEnoughActionEnergyError, callback);
                }
            }
        };
        updateResourceLabels().pause();
        CountdownDialog.Callback cancelCallback = new CountdownDialog.Callback() {
            @Override
            public void run() {
                updateResourceLabels().resume();
            }
        };
        CountdownDialog.show(title, message, okButtonText, okCallback, bitmap, cancelButtonText, cancelCallback, null);
    }
}
