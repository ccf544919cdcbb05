/*
 * Builds and runs the screen of a match-3 mini-game: a Match3Layer board with its Match3Game,
 * fitted into the area right of a left panel, a left panel with score, remaining steps and bonus
 * cell counts, close and refresh buttons in the bottom-left corner, an info button in the
 * top-right corner and a full-window background. The constructor calls configLayer before
 * configContent, and that order matters because every panel builder reads mLayer and its game's
 * config. The layer delegate and newGame push score, step and bonus changes into the labels that
 * the builders keep in fields and in mBonusCellText. Exit, refresh and chest taps do nothing while
 * the layer reports an animation in progress. Teardown is routed to the GL thread through
 * queueEvent or GLResourceHelper.
 */
package com.garsanex.android.island.minigame.match3;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.KeyEvent;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.CallFuncDelegate;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.AlertSingleLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.MainScene;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.minigame.MiniGameLayer;
import com.garsanex.android.island.minigame.MiniGameScene;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.WindowUtils;
import com.garsanex.android.island.ui.boss.BossFaqWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2d.menus.CCMenu;
import org.cocos2d.menus.CCMenuItem;
import org.cocos2d.menus.CCMenuItemSprite;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCLabel;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.opengl.GLResourceHelper;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;

public class Match3Scene extends MiniGameScene {

    private final static float TRANSITION_TIME = 0.5f;

    /**
     * Z-orders passed to addChild: the background at -50 is drawn first, the left panel and button
     * menus at -30 above it, and the board layer at -10 above those.
     */
    private final static int PRIORITY_SPLASH_LAYER = -10;
    private final static int PRIORITY_PROGRESS_BAR = 0;
    private final static int PRIORITY_MENU = -30;
    private final static int PRIORITY_BACKGROUND = -50;

    /**
     * Margins as percentages of the window size; the board is fitted inside whatever the left
     * panel and these margins leave free.
     */
    private final static int BORDER_TOP_SPACE_PERCENT = 5;
    private final static int BORDER_BOTTOM_SPACE_PERCENT = 5;
    private final static int BORDER_LEFT_SPACE_PERCENT = 5;
    private final static int BORDER_RIGHT_SPACE_PERCENT = 5;

    /**
     * Left panel column width as a percentage of window width, and the heights of its stacked
     * sections as percentages of window height, counted down from the top edge: score 30, steps
     * 15, reward or bonus cells 30, rating 30.
     */
    private final static float LEFT_PANEL_PERCENT_WIDTH = 15.0f;
    private final static float LEFT_PANEL_SCORE_HEIGHT = 30.0f;
    private final static float LEFT_PANEL_STEP_HEIGHT = 15.0f;
    private final static float LEFT_PANEL_REWARD_HEIGHT = 30.0f;
    private final static float LEFT_PANEL_RATING_HEIGHT = 30.0f;
    /**
     * Font sizes are the window width divided by these values, so a 1920-pixel-wide window gets
     * 38.4-pixel text and 32-pixel small text.
     */
    private final static float TEXT_SIZE_SCALE = 50.0f;
    private final static float SMALL_TEXT_SIZE_SCALE = 60.0f;
    /**
     * Chest icons are scaled to this share of the left panel width: 70 percent in the reward
     * section, 50 percent for the award icon in the score section.
     */
    private final static float CHEST_SIZE_PERCENT = 70.0f;
    private final static float SMALL_CHEST_SIZE_PERCENT = 50.0f;

    /**
     * The wider of the two bottom-left buttons is scaled to this percentage of window width.
     */
    private final static float BUTTON_RIGHT_WIDTH = 10.0f;

    private static boolean sShowed = false;

    private MainScene.OnDrawDelegate mDelegate;

    private ScheduledThreadPoolExecutor mExecutor;

    private CCLabel mTimeLabel;
    private CCLabel mScoreLabel;
    private CCLabel mStepLabel;
    private CCMenu mMenu;

    float density = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density;
    /**
     * Window size captured once when the scene object is created; all layout code except
     * buildBackground reads this field.
     */
    CGSize winSize = CCDirector.sharedDirector().winSize();

    private CCNode mLeftNode;

    /**
     * Maps a bonus cell name to the CCLabel showing its count and is filled by getBonusCellNode.
     * Values are typed Object, so readers cast back to CCLabel, and a repeated name keeps only the
     * last label put.
     */
    private HashMap<String, Object> mBonusCellText = new HashMap<>();

    /**
     * Rewrites every registered count label as "x" plus the number the game holds in
     * mApplyBonusCells for that name, e.g. "x3". It touches only labels already built, so before
     * buildBonusCells runs the loop has nothing to do.
     */
    private void updateBonusCellText() {
        for (String bonusCellName : mBonusCellText.keySet()) {
            int count = AndroidHelpers.getIntValue(game().mApplyBonusCells.get(bonusCellName));
            ((CCLabel)mBonusCellText.get(bonusCellName)).setString("x" + count);
        }
    }

    /**
     * Creates the board layer and its game and installs the delegate through which the layer
     * reports steps and finished moves; it has to run before configContent because the builders
     * read mLayer.mGame.
     */
    protected void configLayer(String gameId, ArrayList<String> iconNames) {
        mLayer = new Match3Layer(gameId, this);
        mLayer.setMiniGame(new Match3Game(gameId, iconNames));
        mLayer.setDelegate(new MiniGameLayer.MiniGameLayerDelegate() {
            @Override
            public void onStepChange(int step) {
                // The null checks guard against the delegate firing before the panel builders have
                // created the labels.
                if (mStepLabel != null) {
                    mStepLabel.setString("" + step);
                }
            }

            @Override
            public void onResourceBonusApply(String resourceName) {
            }

            // After each move the panel shows the new score and remaining steps, then the bonus
            // counts are read again from the game.
            @Override
            public void onMoveEnd(int score, int energy, int steps) {
                if (mScoreLabel != null) {
                    mScoreLabel.setString("" + score);
                }
                if (mStepLabel != null) {
                    mStepLabel.setString("" + steps);
                }

                updateBonusCellText();
            }

            @Override
            public void onTimerTick(int sec) {
            }
        });
    }

    /**
     * Sets the board's transform and clip first, then adds the bottom-left menu, the info button
     * and the left panel, and last builds the board content and adds the layer to the scene.
     */
    protected void configContent() {
        locateSplashLayer();

        buildMenu();
        buildFAQ();
        buildLeftNode();
        buildContent();
    }

    public Match3Scene(String gameId, ArrayList<String> iconNames) {
        super(gameId);

        configLayer(gameId, iconNames);
        configContent();
    }

    /**
     * Typed accessors: both cast mLayer, so they assume configLayer has installed a Match3Layer
     * holding a Match3Game.
     */
    protected Match3Game game() {
        return (Match3Game)layer().mGame;
    }

    protected Match3Layer layer() {
        return (Match3Layer)mLayer;
    }

    /**
     * Fits the board into the area right of the left panel and inside the margins, using square
     * tiles that the layer draws at 100 units each, centres it in that area and clips drawing to
     * the board's rectangle.
     */
    public void locateSplashLayer() {
        int tileCountX = game().mWidth;
        int tileCountY = game().mHeight;

        // Usable fractions: 100 minus the 15 panel and two 5 margins gives 0.75 of the width, and
        // 100 minus two 5 margins gives 0.9 of the height.
        float spaceXPart = AndroidHelpers.getFloatValue(100 - (LEFT_PANEL_PERCENT_WIDTH + BORDER_LEFT_SPACE_PERCENT + BORDER_RIGHT_SPACE_PERCENT)) / 100.0f;
        float spaceYPart = AndroidHelpers.getFloatValue(100 - (BORDER_TOP_SPACE_PERCENT + BORDER_BOTTOM_SPACE_PERCENT)) / 100.0f;
        float spaceWidth = spaceXPart * winSize.getWidth();
        float spaceHeight = spaceYPart * winSize.getHeight();
        // Tile size is limited by the tighter axis. For a 1920x1080 window and an 8x8 board,
        // spaceWidth 1440 and spaceHeight 972 give min(180, 121.5) = 121.5, so scale is 1.215 and
        // the board is 972 pixels square.
        float baseTileSize = Math.min(spaceWidth / tileCountX, spaceHeight / tileCountY);
        float scale = baseTileSize / 100.0f;
        float newWidth = tileCountX * baseTileSize;
        float newHeight = tileCountY * baseTileSize;
        // Leftover space is split evenly and offset past the panel plus left margin, or past the
        // bottom margin: in the example sx = (1440 - 972) / 2 + 1920 * 0.20 = 618 and sy = 0 + 54
        // = 54.
        float sx = (spaceWidth - newWidth) / 2 + winSize.getWidth() * ((LEFT_PANEL_PERCENT_WIDTH + BORDER_LEFT_SPACE_PERCENT) / 100.0f);
        float sy = (spaceHeight - newHeight) / 2 + winSize.getHeight() * (BORDER_BOTTOM_SPACE_PERCENT / 100.0f);

        mLayer.setAnchorPoint(0.0f, 0.0f);
        mLayer.setPosition(sx, sy);
        mLayer.setScale(scale);

        // The clip rectangle is in screen pixels and matches the scaled board exactly, here 618,
        // 54, 972, 972.
        CGRect rect = CGRect.make(sx,
                sy,
                mLayer.mGame.mWidth * 100.0f * scale,
                mLayer.mGame.mHeight * 100.0f * scale);

        mLayer.setClipRect(rect);
    }

    /**
     * Picks one of five prepared background images by screen width and scales it to cover the
     * whole window while keeping its aspect ratio.
     */
    @Override
    public void buildBackground() {
        CGSize winSize = CCDirector.sharedDirector().winSize();
        int[] width =  { 1920,   1024,   854,    800,    480    };
        int[] height = { 1080,    600,    480,    480,    320    };
        String[] img = { "1920x1080.jpg", "1024x600.jpg", "854x480.jpg", "800x480.jpg", "480x320.jpg" };
        int screenW = (int)winSize.width;
        int screenH = (int)winSize.height;
        int ie;

        // largest background not wider than the screen, the smallest one otherwise
        for(ie = 0; ie < img.length - 1; ie++) {
            if(screenW >= width[ie]) break;
        }

        // Scaling is skipped only on an exact size match; otherwise the larger ratio is used so
        // both dimensions are covered and one overflows. A 1280x720 window takes the 1024x600
        // image, wscale 1.25 beats hscale 1.2, so the image becomes 1280x750.
        boolean needScale = (screenW != width[ie] || screenH != height[ie]);
        float scale = 0.0f;
        if(needScale)
        {
            float hscale = winSize.height / height[ie];
            float wscale = winSize.width / width[ie];

            scale = Math.max(wscale, hscale);
        }

        CCSprite bg = CCSprite.sprite("minigame/easter/background/" + img[ie]);
        bg.setAnchorPoint(0.5f, 0.5f);
        if(needScale) bg.setScale(scale);
        // The centred anchor and position split any overflow equally, so in the example 15 pixels
        // are cut at the top and 15 at the bottom.
        bg.setPosition(winSize.getWidth()/2, winSize.getHeight()/2);

        addChild(bg, PRIORITY_BACKGROUND);
    }

    /**
     * Top section of the left panel: a framed box 15 percent wide and 30 percent high holding a
     * caption, the live score, a second caption, the award threshold from config and a tappable
     * award icon that calls showChest.
     */
    private void buildScoreItem() {
        int itemWidth = AndroidHelpers.getIntValue(winSize.getWidth() * (LEFT_PANEL_PERCENT_WIDTH / 100.0f));
        int itemHeight = AndroidHelpers.getIntValue(winSize.getHeight() * (LEFT_PANEL_SCORE_HEIGHT / 100.0f));
        CGSize itemSize = CGSize.make(itemWidth, itemHeight);
        // The box's bottom edge sits at 70 percent of window height, so with its 30 percent height
        // its top meets the window's top edge.
        float nodeSy = winSize.getHeight() - winSize.getHeight() * (LEFT_PANEL_SCORE_HEIGHT / 100.0f);

        CCNode mainNode = CCNode.node();
        mainNode.setAnchorPoint(0.0f, 0.0f);
        mainNode.setPosition(0.0f, nodeSy);

        CCNode compositeSprite = makeCompositeSprite(itemSize);
        compositeSprite.setAnchorPoint(0.0f, 0.0f);
        compositeSprite.setPosition(0.0f, 0.0f);
        mainNode.addChild(compositeSprite);

        // Each label row is one text height tall, the window width over 50; the labels are placed
        // one, two, three and four rows below the box top, and the first two are lowered by an
        // extra 3 percent of box height.
        float textHeight = winSize.getWidth() / TEXT_SIZE_SCALE;
        CGSize fontSize = CGSize.make(compositeSprite.getContentSize().getWidth(), textHeight);
        CCLabel scoreLabel = CCLabel.makeLabel(Game.getStringById(R.string.pursuitpoints), fontSize, CCLabel.TextAlignment.CENTER, "DroidSansMono", winSize.getWidth() / TEXT_SIZE_SCALE);
        CCLabel scoreLabel2 = CCLabel.makeLabel(Game.getStringById(R.string.from), fontSize, CCLabel.TextAlignment.CENTER, "DroidSansMono", winSize.getWidth() / TEXT_SIZE_SCALE);

        // Threshold read from the game config under scoreForAward and shown under the second
        // caption.
        int scoreForAward = AndroidHelpers.getIntValue(mLayer.mGame.getConfig().get("scoreForAward"));

        CCLabel awardLabel = CCLabel.makeLabel("" + scoreForAward, fontSize, CCLabel.TextAlignment.CENTER, "DroidSansMono", winSize.getWidth() / TEXT_SIZE_SCALE);
        mScoreLabel = CCLabel.makeLabel("0", fontSize, CCLabel.TextAlignment.CENTER, "DroidSansMono", winSize.getWidth() / TEXT_SIZE_SCALE);

        float space = compositeSprite.getContentSize().getHeight() * 0.03f;

        scoreLabel.setAnchorPoint(0.0f, 0.0f);
        scoreLabel.setPosition(compositeSprite.getContentSize().getWidth() / 2 - scoreLabel.getContentSize().getWidth() / 2,
                compositeSprite.getContentSize().getHeight() - fontSize.getHeight() - space);
        scoreLabel.setColor(ccColor3B.ccc3(0, 0, 0));
        mainNode.addChild(scoreLabel);

        mScoreLabel.setAnchorPoint(0.0f, 0.0f);
        mScoreLabel.setPosition(compositeSprite.getContentSize().getWidth() / 2 - mScoreLabel.getContentSize().getWidth() / 2, compositeSprite.getContentSize().getHeight() - fontSize.getHeight() * 2 - space);
        mScoreLabel.setColor(ccColor3B.ccc3(0, 0, 0));
        mainNode.addChild(mScoreLabel);

        scoreLabel2.setAnchorPoint(0.0f, 0.0f);
        scoreLabel2.setPosition(compositeSprite.getContentSize().getWidth() / 2 - scoreLabel2.getContentSize().getWidth() / 2,
                compositeSprite.getContentSize().getHeight() - fontSize.getHeight() * 3);
        scoreLabel2.setColor(ccColor3B.ccc3(0, 0, 0));
        mainNode.addChild(scoreLabel2);

        awardLabel.setAnchorPoint(0.0f, 0.0f);
        awardLabel.setPosition(compositeSprite.getContentSize().getWidth() / 2 - awardLabel.getContentSize().getWidth() / 2, compositeSprite.getContentSize().getHeight() - fontSize.getHeight() * 4);
        awardLabel.setColor(ccColor3B.ccc3(0, 0, 0));
        mainNode.addChild(awardLabel);

        // Icon path comes straight from the config key awardIcon; the normal and selected states
        // use the same image.
        String awardIcon = (String) mLayer.mGame.getConfig().get("awardIcon");

        CCSprite awardNormal = new CCSprite(awardIcon);
        CCSprite awardSelected = new CCSprite(awardIcon);

        CCMenuItem awardMenuItem = CCMenuItemSprite.item(awardNormal, awardSelected, new CallFuncDelegate() {
            @Override
            public void invoke(Object sender) {
                showChest();
            }
        }, "invoke");
        // Scaled so the icon spans half the box width, e.g. a 288-pixel box on a 1920-pixel window
        // and a 128-pixel icon give 144 / 128 = 1.125.
        float awardScale = (itemSize.width * (SMALL_CHEST_SIZE_PERCENT / 100.0f)) / awardNormal.getContentSize().getWidth();
        awardMenuItem.setScale(awardScale);
        CCMenu awardMenu = CCMenu.menu();
        awardMenu.addChild(awardMenuItem);
        awardMenu.setAnchorPoint(0.5f, 1.0f);
        // The menu hangs below the award label, separated by twice the 3 percent spacing.
        float offsetY = awardLabel.getPosition().y - awardLabel.getContentSize().getHeight() - space * 2;
        awardMenu.setPosition(compositeSprite.getContentSize().getWidth() / 2, offsetY);

        mainNode.addChild(awardMenu);

        mLeftNode.addChild(mainNode);
    }

    /**
     * Second section: a box 15 percent high directly under the score box, from 55 to 70 percent of
     * window height, with a caption and the step counter that the delegate and newGame update.
     */
    private void buildStepItem() {
        CGSize itemSize = CGSize.make(AndroidHelpers.getIntValue(winSize.getWidth() * (LEFT_PANEL_PERCENT_WIDTH / 100.0f)),
                AndroidHelpers.getIntValue(winSize.getHeight() * (LEFT_PANEL_STEP_HEIGHT / 100.0f)));
        float nodeSy = winSize.getHeight() - winSize.getHeight() * ((LEFT_PANEL_SCORE_HEIGHT + LEFT_PANEL_STEP_HEIGHT) / 100.0f);

        CCNode mainNode = CCNode.node();
        mainNode.setAnchorPoint(0.0f, 0.0f);
        mainNode.setPosition(0.0f, nodeSy);

        CCNode compositeSprite = makeCompositeSprite(itemSize);
        compositeSprite.setPosition(0.0f, 0.0f);
        mainNode.addChild(compositeSprite);

        final CCLabel headerLabel = CCLabel.makeLabel(Game.getStringById(R.string.step_count), "DroidSansMono", winSize.getWidth() / TEXT_SIZE_SCALE);
        // Starts from the game's current mStep so the counter is right before the first move event
        // arrives.
        mStepLabel = CCLabel.makeLabel("" + mLayer.mGame.mStep, "DroidSansMono", winSize.getWidth() / TEXT_SIZE_SCALE);

        headerLabel.setAnchorPoint(0.5f, 1.0f);
        headerLabel.setPosition(compositeSprite.getContentSize().getWidth() / 2,
                compositeSprite.getContentSize().getHeight() - compositeSprite.getContentSize().getHeight() * 0.1f);
        headerLabel.setColor(ccColor3B.ccc3(0, 0, 0));
        mainNode.addChild(headerLabel);

        // The step value is centred in the box and lowered by half the caption height to clear the
        // caption at the top.
        mStepLabel.setAnchorPoint(0.5f, 0.5f);
        mStepLabel.setPosition(compositeSprite.getContentSize().getWidth() / 2, compositeSprite.getContentSize().getHeight() / 2 - headerLabel.getContentSize().getHeight() / 2);
        mStepLabel.setColor(ccColor3B.ccc3(0, 0, 0));
        mainNode.addChild(mStepLabel);

        mLeftNode.addChild(mainNode);
    }

    /**
     * Reward section: a box with the same size and place as the bonus cell section, 25 to 55
     * percent of window height, holding a caption and a chest button whose icon comes from the
     * game; tapping it calls showChest.
     */
    private void buildRewardItem() {
        int itemWidth = AndroidHelpers.getIntValue(winSize.getWidth() * (LEFT_PANEL_PERCENT_WIDTH / 100.0f));
        int itemHeight = AndroidHelpers.getIntValue(winSize.getHeight() * (LEFT_PANEL_REWARD_HEIGHT / 100.0f));
        CGSize itemSize = CGSize.make(itemWidth, itemHeight);
        float nodeSy = winSize.getHeight() - winSize.getHeight() * ((LEFT_PANEL_SCORE_HEIGHT + LEFT_PANEL_STEP_HEIGHT + LEFT_PANEL_REWARD_HEIGHT) / 100.0f);

        CCNode mainNode = CCNode.node();
        mainNode.setAnchorPoint(0.0f, 0.0f);
        mainNode.setPosition(0.0f, nodeSy);

        CCNode compositeSprite = makeCompositeSprite(itemSize);
        compositeSprite.setPosition(0.0f, 0.0f);
        mainNode.addChild(compositeSprite);

        final CCLabel headerLabel = CCLabel.makeLabel(Game.getStringById(R.string.Gain), "DroidSansMono", winSize.getWidth() / TEXT_SIZE_SCALE);

        headerLabel.setAnchorPoint(0.5f, 1.0f);
        headerLabel.setPosition(compositeSprite.getContentSize().getWidth() / 2,
                compositeSprite.getContentSize().getHeight() - compositeSprite.getContentSize().getHeight() * 0.1f);
        headerLabel.setColor(ccColor3B.ccc3(0, 0, 0));
        mainNode.addChild(headerLabel);

        CCMenu chestMenu = CCMenu.menu();
        String chestIcon = game().getChestIcon();

        CCSprite chestNormal = new CCSprite(chestIcon);
        CCSprite chestSelected = new CCSprite(chestIcon);

        CCMenuItem chestMenuItem = CCMenuItemSprite.item(chestNormal, chestSelected, new CallFuncDelegate() {
            @Override
            public void invoke(Object sender) {
                showChest();
            }
        }, "invoke");

        // The chest is scaled to 70 percent of the box width, centred, and shifted down by half
        // the caption height.
        float chestScale = (itemSize.width * (CHEST_SIZE_PERCENT / 100.0f)) / chestNormal.getContentSize().getWidth();
        chestMenuItem.setAnchorPoint(0.5f, 0.5f);
        chestMenuItem.setScale(chestScale);
        chestMenuItem.setPosition(compositeSprite.getContentSize().getWidth() / 2,
                compositeSprite.getContentSize().getHeight() / 2 - headerLabel.getContentSize().getHeight() / 2);
        chestMenu.addChild(chestMenuItem);
        chestMenu.setAnchorPoint(0.0f, 0.0f);
        chestMenu.setPosition(0.0f, 0.0f);
        mainNode.addChild(chestMenu);

        mLeftNode.addChild(mainNode);
    }

    /**
     * Third section, 25 to 55 percent of window height: one row per name in the config list
     * bonusCellsNames, each an icon with a count label, spaced evenly from the bottom of the box.
     */
    private void buildBonusCells() {
        CGSize itemSize = CGSize.make(AndroidHelpers.getIntValue(winSize.getWidth() * (LEFT_PANEL_PERCENT_WIDTH / 100.0f)),
                AndroidHelpers.getIntValue(winSize.getHeight() * (LEFT_PANEL_REWARD_HEIGHT / 100.0f)));
        float nodeSy = winSize.getHeight() - winSize.getHeight() * ((LEFT_PANEL_SCORE_HEIGHT + LEFT_PANEL_STEP_HEIGHT + LEFT_PANEL_REWARD_HEIGHT) / 100.0f);

        CCNode mainNode = CCNode.node();
        mainNode.setAnchorPoint(0.0f, 0.0f);
        mainNode.setPosition(0.0f, nodeSy);

        CCNode compositeSprite = makeCompositeSprite(itemSize);
        compositeSprite.setPosition(0.0f,0.0f);
        mainNode.addChild(compositeSprite);

        CGSize sprectImageParentSize = CGSize.make(compositeSprite.getContentSize().getWidth() * 0.9f, compositeSprite.getContentSize().getHeight() * 0.8f);

        // The first name's icon sets the row height used for spacing every row, so an empty list
        // makes get(0) throw, and icons of other heights are still spaced by the first one's.
        ArrayList<String> bonusCellsNames = (ArrayList<String>) mLayer.mGame.getConfig().get("bonusCellsNames");
        ResourceManager resourceManager = ServiceLocator.getProfileState().getResourceManager();
        String iconName = "icons/" + resourceManager.resourceIcon(bonusCellsNames.get(0));
        CCSprite sprite = new CCSprite(iconName);

        for (int i = 0; i < bonusCellsNames.size(); ++i) {
            CCNode node = getBonusCellNode(i, compositeSprite.getContentSize());
            node.setAnchorPoint(0, 0);

            // Each icon is scaled to box height over n + 1 and the rest of the height is split
            // into n + 1 equal gaps, box height over (n + 1) squared. With 3 names and a 300-pixel
            // box, rows are 75 high with 18.75-pixel gaps, starting at y = 18.75, 112.5 and
            // 206.25.
            float itemScale = compositeSprite.getContentSize().getHeight() / (sprite.getContentSize().getHeight() * (bonusCellsNames.size() + 1));
            float scaledItemHeight = sprite.getContentSize().getHeight() * itemScale;
            float freeSpaceY = (compositeSprite.getContentSize().getHeight() - bonusCellsNames.size() * scaledItemHeight) / (bonusCellsNames.size() + 1);

            // Rows are indented by 10 percent of the box width, and index 0 is the lowest row.
            node.setPosition(compositeSprite.getContentSize().getWidth() * 0.1f, (i + 1) * freeSpaceY + scaledItemHeight * i);
            mainNode.addChild(node);
        }

        mLeftNode.addChild(mainNode);
    }

    /**
     * Rating section: three rank rows built by getRankNode, laid out like the bonus cells but with
     * a fixed count of three, so each icon is a quarter of the box height.
     */
    private void buildRatingItem() {
        CGSize itemSize = CGSize.make(AndroidHelpers.getIntValue(winSize.getWidth() * (LEFT_PANEL_PERCENT_WIDTH / 100.0f)),
                AndroidHelpers.getIntValue(winSize.getHeight() * (LEFT_PANEL_RATING_HEIGHT / 100.0f)));
        float nodeSy = winSize.getHeight() - winSize.getHeight() * ((LEFT_PANEL_SCORE_HEIGHT + LEFT_PANEL_STEP_HEIGHT + LEFT_PANEL_REWARD_HEIGHT + LEFT_PANEL_RATING_HEIGHT) / 100.0f);

        CCNode mainNode = CCNode.node();
        mainNode.setAnchorPoint(0.0f, 0.0f);
        mainNode.setPosition(0.0f, nodeSy);

        CCNode compositeSprite = makeCompositeSprite(itemSize);
        compositeSprite.setPosition(0.0f,0.0f);
        mainNode.addChild(compositeSprite);

        CGSize sprectImageParentSize = CGSize.make(compositeSprite.getContentSize().getWidth() * 0.9f, compositeSprite.getContentSize().getHeight() * 0.8f);

        // Config key rating_icon has to list at least three icon paths; the first one's height
        // sizes the spacing of every row.
        ArrayList<String> ratingItemsNames = (ArrayList<String>) mLayer.mGame.getConfig().get("rating_icon");
        String iconName = ratingItemsNames.get(0);
        CCSprite sprite = new CCSprite(iconName);

        for (int i = 0; i < 3; ++i) {
            CCNode node = getRankNode(i, compositeSprite.getContentSize());
            node.setAnchorPoint(0, 0);

            // Gaps are the box height minus three quarter-heights, split four ways, which is box
            // height over 16.
            float itemScale = compositeSprite.getContentSize().getHeight() / (sprite.getContentSize().getHeight() * 4);
            float scaledItemHeight = sprite.getContentSize().getHeight() * itemScale;
            float freeSpaceY = (compositeSprite.getContentSize().getHeight() - 3 * scaledItemHeight) / 4;

            node.setPosition(compositeSprite.getContentSize().getWidth() * 0.1f, (i + 1) * freeSpaceY + scaledItemHeight * i);
            mainNode.addChild(node);
        }

        mLeftNode.addChild(mainNode);
    }

    /**
     * Creates the panel root at the scene origin and adds the score, step and bonus cell sections
     * to it; each section positions itself from the window top, so the call order does not affect
     * the layout.
     */
    private void buildLeftNode() {
        mLeftNode = CCNode.node();
        mLeftNode.setAnchorPoint(0.0f, 0.0f);
        mLeftNode.setPosition(0.0f, 0.0f);
        addChild(mLeftNode, PRIORITY_MENU);

        buildScoreItem();
        buildStepItem();
        buildBonusCells();
    }

    /**
     * Builds one bonus cell row in its own node: the cell's resource icon, a framed panel
     * extending to the right from behind it, and a count label registered in mBonusCellText for
     * later updates.
     */
    private CCNode getBonusCellNode(int bonusCellIndex, CGSize size) {
        CCNode result = CCNode.node();

        ArrayList<String> bonusCellsNames = (ArrayList<String>) mLayer.mGame.getConfig().get("bonusCellsNames");
        String bonusCellName = bonusCellsNames.get(bonusCellIndex);
        String name = "icons/" + ServiceLocator.getProfileState().getResourceManager().resourceIcon(bonusCellsNames.get(bonusCellIndex));
        CCSprite sprite = new CCSprite(name);
        sprite.setAnchorPoint(0.0f, 0.0f);
        sprite.setPosition(0.0f, 0.0f);
        result.addChild(sprite, 10);

        // Same factor as the caller's itemScale when the icons share a height: box height over the
        // number of names plus one.
        float spriteY = size.getHeight() / (sprite.getContentSize().getHeight() * (bonusCellsNames.size() + 1));
        sprite.setScale(spriteY);

        String[] backPanelNames = { "window/npcWindowNoAvatar_backpanel_bottom_left.png",
                "window/npcWindowNoAvatar_backpanel_bottom_mid.png",
                "window/npcWindowNoAvatar_backpanel_bottom_right.png",
                "window/npcWindowNoAvatar_backpanel_mid_left.png",
                "window/npcWindowNoAvatar_backpanel_center.png",
                "window/npcWindowNoAvatar_backpanel_mid_right.png",
                "window/npcWindowNoAvatar_backpanel_top_left.png",
                "window/npcWindowNoAvatar_backpanel_top_mid.png",
                "window/npcWindowNoAvatar_backpanel_top_right.png"};

        // The panel is 80 percent of the box width minus half the scaled icon width, and three
        // quarters of the scaled icon height; the integer casts drop fractions.
        CGSize spectImageParentSize = CGSize.make((int)(size.getWidth() * 0.8f) - (int)(sprite.getContentSize().getWidth() * spriteY) / 2,
                (int)((sprite.getContentSize().getHeight() * spriteY) * 0.75f));
        CCNode toolTipParentNode = makeCompositeSprite(spectImageParentSize, backPanelNames);
        toolTipParentNode.setAnchorPoint(0.0f, 0.0f);
        // The panel starts at the icon's horizontal centre and is centred vertically on the icon;
        // z-orders 1, 10 and 20 put the icon over the panel's left end and the label over both.
        toolTipParentNode.setPosition((sprite.getContentSize().getWidth() * spriteY) / 2, sprite.getContentSize().getHeight() * spriteY / 2 - toolTipParentNode.getContentSize().getHeight() / 2);
        result.addChild(toolTipParentNode, 1);

        int bonusCount = AndroidHelpers.getIntValue(game().mApplyBonusCells.get(bonusCellName));
        CCLabel label = CCLabel.makeLabel("x" + bonusCount, "DroidSansMono", winSize.getWidth() / SMALL_TEXT_SIZE_SCALE);
        label.setAnchorPoint(0.0f, 0.0f);

        // Registering the label by name is what lets updateBonusCellText refresh it after moves
        // and restarts.
        mBonusCellText.put(bonusCellName, label);

        // The label is centred on the panel and shifted right by half the scaled icon height,
        // moving it toward the part of the panel the icon does not cover.
        label.setPosition(toolTipParentNode.getContentSize().getWidth() / 2 + (sprite.getContentSize().getHeight() * spriteY) / 2 - label.getContentSize().getWidth() / 2,
                toolTipParentNode.getPosition().y + toolTipParentNode.getContentSize().getHeight() / 2 - label.getContentSize().getHeight() / 2);
        label.setColor(ccColor3B.ccc3(0, 0, 0));

        result.addChild(label, 20);

        return result;
    }

    /**
     * Rank row with the same icon, panel and label layout as getBonusCellNode, but the icon comes
     * from rating_icon at the given index, the scale divisor is fixed at four, and the label shows
     * a score from score_interval instead of a count.
     */
    private CCNode getRankNode(int bonusCellIndex, CGSize size) {
        CCNode result = CCNode.node();

        HashMap<String, Object> config = mLayer.mGame.getConfig();
        ArrayList<String> ratingItemsNames = (ArrayList<String>) config.get("rating_icon");
        String name = ratingItemsNames.get(bonusCellIndex);
        CCSprite sprite = new CCSprite(name);
        sprite.setAnchorPoint(0.0f, 0.0f);
        sprite.setPosition(0.0f, 0.0f);
        result.addChild(sprite, 10);

        float spriteY = size.getHeight() / (sprite.getContentSize().getHeight() * 4);
        sprite.setScale(spriteY);

        String[] backPanelNames = { "window/npcWindowNoAvatar_backpanel_bottom_left.png",
                "window/npcWindowNoAvatar_backpanel_bottom_mid.png",
                "window/npcWindowNoAvatar_backpanel_bottom_right.png",
                "window/npcWindowNoAvatar_backpanel_mid_left.png",
                "window/npcWindowNoAvatar_backpanel_center.png",
                "window/npcWindowNoAvatar_backpanel_mid_right.png",
                "window/npcWindowNoAvatar_backpanel_top_left.png",
                "window/npcWindowNoAvatar_backpanel_top_mid.png",
                "window/npcWindowNoAvatar_backpanel_top_right.png"};

        CGSize spectImageParentSize = CGSize.make((int)(size.getWidth() * 0.8f) - (int)(sprite.getContentSize().getWidth() * spriteY) / 2,
                (int)((sprite.getContentSize().getHeight() * spriteY) * 0.75f));
        CCNode toolTipParentNode = makeCompositeSprite(spectImageParentSize, backPanelNames);
        toolTipParentNode.setAnchorPoint(0.0f, 0.0f);
        toolTipParentNode.setPosition((sprite.getContentSize().getWidth() * spriteY) / 2, sprite.getContentSize().getHeight() * spriteY / 2 - toolTipParentNode.getContentSize().getHeight() / 2);
        result.addChild(toolTipParentNode, 1);

        ArrayList<Integer> scoreIntervals = (ArrayList<Integer>) config.get("score_interval");
        // The index is clamped to the last interval, so with two intervals index 2 shows the
        // second value; the rating_icon lookup above has no such clamp.
        int bonusCount = scoreIntervals.get(Math.min(bonusCellIndex, scoreIntervals.size() - 1)).intValue();

        CCLabel label = CCLabel.makeLabel("" + bonusCount, "DroidSansMono", winSize.getWidth() / SMALL_TEXT_SIZE_SCALE);
        label.setAnchorPoint(0.0f, 0.0f);
        label.setPosition(toolTipParentNode.getContentSize().getWidth() / 2 + (sprite.getContentSize().getHeight() * spriteY) / 2 - label.getContentSize().getWidth() / 2,
                toolTipParentNode.getPosition().y + toolTipParentNode.getContentSize().getHeight() / 2 - label.getContentSize().getHeight() / 2);
        label.setColor(ccColor3B.ccc3(0, 0, 0));

        result.addChild(label, 20);

        return result;
    }

    /**
     * Bottom-left menu with the close button at the origin and the refresh button stacked directly
     * on top of it.
     */
    private void buildMenu() {
        mMenu = CCMenu.menu();

        CCSprite closeNormal = new CCSprite("window/icon_close.png");
        CCSprite closeSelected = new CCSprite("window/icon_close.png");

        CCMenuItem closeMenuItem = CCMenuItemSprite.item(closeNormal, closeSelected, new CallFuncDelegate() {
            @Override
            public void invoke(Object sender) {
                exit(sender);
            }
        }, "invoke");
        closeMenuItem.setAnchorPoint(0.0f, 0.0f);
        // Flipping both axes mirrors the icon and turns it upside down; with a zero anchor it then
        // extends left and down from its position, so placing it at its own width and height puts
        // it back in the box from the origin to that size.
        closeMenuItem.setScaleX(-1.0f);
        closeMenuItem.setScaleY(-1.0f);
        closeMenuItem.setPosition(closeMenuItem.getContentSize().getWidth(), closeMenuItem.getContentSize().getHeight());
        mMenu.addChild(closeMenuItem);

        float previousMaxItemWidth = Math.max(0.0f, closeMenuItem.getContentSize().getWidth());

        CCSprite refreshNormal = new CCSprite("window/icon_refresh.png");
        CCSprite refreshSelected = new CCSprite("window/icon_refresh.png");

        CCMenuItemSprite refreshMenuItem = CCMenuItemSprite.item(refreshNormal, refreshSelected, new CallFuncDelegate() {
            @Override
            public void invoke(Object sender) {
                refreshGame();
            }
        }, "invoke");
        refreshMenuItem.setAnchorPoint(0.0f, 0.0f);
        refreshMenuItem.setPosition(0.0f, closeMenuItem.getContentSize().getHeight());
        mMenu.addChild(refreshMenuItem);

        float menuItemWidth = Math.max(previousMaxItemWidth, refreshMenuItem.getContentSize().getWidth());
        // The menu scale makes the wider of the two icons 10 percent of window width, e.g. 192 /
        // 64 = 3 on a 1920-pixel window with 64-pixel icons.
        float scale = (winSize.getWidth() * (BUTTON_RIGHT_WIDTH / 100.0f)) / menuItemWidth;

        mMenu.setAnchorPoint(0.0f, 0.0f);
        mMenu.setPosition(0.0f, 0.0f);
        mMenu.setScale(scale);

        // refreshMenuItem is created here and added to mMenu above the close button.
        addChild(mMenu, PRIORITY_MENU);
    }

    /**
     * Info button in the top-right corner that opens the match3_faq.html page in a BossFaqWindow.
     */
    private void buildFAQ() {
        CCMenu menu = CCMenu.menu();

        final float size = 3.5f;

        CCSprite infoNormal = new CCSprite("window/info_button.png");
        CCSprite infoSelected = new CCSprite("window/info_button.png");

        CCMenuItemSprite infoButton = CCMenuItemSprite.item(infoNormal, infoSelected, new CallFuncDelegate() {
            @Override
            public void invoke(Object sender) {
                BossFaqWindow.show("match3_faq.html");
            }
        }, "invoke");

        infoButton.setAnchorPoint(0.0f, 0.0f);
        // Scaled to 3.5 percent of window width and inset by a quarter of its scaled size from the
        // top and right edges: on a 1920-pixel window it is 67.2 pixels wide, and its left edge
        // sits at 1920 - 84 = 1836.
        float scale = (winSize.getWidth() * (size / 100.0f)) / infoButton.getContentSize().getWidth();
        infoButton.setScale(scale);
        infoButton.setPosition(winSize.getWidth() - infoButton.getContentSize().getWidth() * 1.25f * scale,
                winSize.getHeight() - infoButton.getContentSize().getHeight() * 1.25f * scale);
        menu.addChild(infoButton);
        menu.setAnchorPoint(0.0f, 0.0f);
        menu.setPosition(0.0f, 0.0f);

        addChild(menu, PRIORITY_MENU);
    }

    /**
     * Asks the player to confirm leaving and returns at once while the board is animating; the
     * cancel button is given no listener.
     */
    @Override
    public void exit(Object sender) {
        if(mLayer.animationInProgress()) return;
        String title = Game.getStringById(R.string.exitGameTitle);
        String text = Game.getStringById(R.string.match3_game_exit_text);
        String buttonOk = Game.getStringById(R.string.splash_game_exit_button);
        String buttonCancel = Game.getStringById(R.string.buttonCancelText);

        AlertLayer.showAlert(title, text, buttonOk, new AlertLayer.OnClickListener() {
            @Override
            public void onClick() {
                // The confirmed exit is queued on the OpenGL view, so finishGame runs on the GL
                // rendering thread rather than inside the alert's click callback.
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        finishGame();
                    }
                });
            }
        }, buttonCancel, null);
    }

    /**
     * Removes the board's children and then the scene's own, which include the layer; any
     * exception is printed and swallowed so the caller still goes on to pop the scene.
     */
    private void clean() {
        try {
            if(mLayer != null)  mLayer.removeAllChildren(true);

            removeAllChildren(true);
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public void popScene(Object sender) {
        // Teardown runs as a GLResourceHelper task: the scene's nodes are removed before the
        // director pops it, and sInstance is cleared last, so instance() no longer returns this
        // scene.
        GLResourceHelper.sharedHelper().perform(new GLResourceHelper.GLResorceTask() {
            @Override
            public void perform(GL10 gl) {
                Match3Scene.this.clean();
                CCDirector.sharedDirector().popScene();
                sInstance = null;
            }
        });
    }

    /**
     * Returns false while the board is animating and true otherwise.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return !mLayer.animationInProgress();
    }

    /**
     * The normal path lets the game end itself; without a layer it pops the current instance
     * directly, if there is one. Failures on either path are printed, not rethrown.
     */
    private void finishGame() {
        try {
            if(mLayer != null) {
                game().finishGame();
            }
            else {
                try {
                    if(Match3Scene.instance() != null) Match3Scene.instance().popScene(null);
                }catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restart button handler, ignored during animation. The game reports the energy cost of a
     * restart and whether the free refresh has been used: a zero cost or an unused free refresh
     * restarts at once, otherwise the player is asked to pay.
     */
    private void refreshGame() {
        if(mLayer.animationInProgress()) return;

        int energy = mLayer.mGame.refreshEnergy();

        boolean free = mLayer.mGame.isUsedFreeRefresh();

        if (energy == 0) {
            newGame();
            return;
        }

        // Example: a cost of 5 with the free refresh used shows a button reading the yes text
        // followed by 5; confirming checks that the profile can take -5, deducts it and restarts,
        // otherwise the not-enough-energy alert appears and the board is left as it was.
        if(!free) {
            newGame();
        }
        else {
            String title = Game.getStringById(R.string.splash_game_refresh_title);
            String text = Game.getStringById(R.string.splash_game_refresh_text);
            String certainly = Game.getStringById(R.string.buttonYesText) + " " + String.valueOf(energy);
            String cancel = Game.getStringById(R.string.buttonNoText);

            // The energy icon is decoded from the app resources and shown in the alert beside the
            // cost.
            Bitmap energyBitmap = BitmapFactory.decodeResource(CCDirector.sharedDirector().getActivity().getResources(), R.drawable.energy);
            AlertSingleLayer.showAlert(title, text, certainly, new AlertSingleLayer.OnClickListener() {
                        @Override
                        public void onClick() {
                            if (ServiceLocator.getProfileState().canApplyEnergy(-energy)) {
                                ServiceLocator.getProfileState().applyEnergy(-energy);
                                newGame();
                            } else {
                                WindowUtils.showNotEnoughActionEnergyAlert();
                            }
                        }
                    }, energyBitmap,
                    cancel, null, null);
        }
    }

    /**
     * Restarts in place: the current round is ended with finishGame(false), the board's nodes are
     * removed before the layer rebuilds, then the labels are reset to a 0 score, the game's
     * starting duration and step count, and its bonus counts.
     */
    private void newGame() {
        game().finishGame(false);
        layer().removeAllChildren(true);
        layer().refreshGame();
        if (mScoreLabel != null) {
            mScoreLabel.setString("0");
        }
        if (mTimeLabel != null) {
            int gameDuration = game().gameDuration();
            mTimeLabel.setString("Time:" + gameDuration);
        }
        if (mStepLabel != null) {
            int gameStep = game().gameStep();

            mStepLabel.setString("" + gameStep);
        }

        updateBonusCellText();
    }

    /**
     * Builds the board's nodes, then adds the layer at the board z-order, above the panels and the
     * background.
     */
    private void buildContent() {
        mLayer.buildContent();
        addChild(mLayer, PRIORITY_SPLASH_LAYER);
    }

    /**
     * Chest taps from the score and reward sections both go through this guard, so the chest is
     * never shown while the board is animating.
     */
    private void showChest() {
        if(!mLayer.animationInProgress()) {
            game().showChest();
        }
    }

    /**
     * Per-frame draw does nothing besides notifying the delegate set through setOnDrawDelegate, if
     * one is set.
     */
    @Override
    public void draw(GL10 gl)
    {
        if(mDelegate != null) mDelegate.onSceneDrawed();
    }

    @Override
    public void setOnDrawDelegate(MainScene.OnDrawDelegate delegate)
    {
        mDelegate = delegate;
    }
}
