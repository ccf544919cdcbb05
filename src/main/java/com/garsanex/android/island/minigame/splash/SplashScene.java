/*
 * Builds the screen for a splash mini-game: a square game board layer, a left panel showing score,
 * steps or time, a reward chest and three rating tiers, close and refresh buttons on the right
 * edge, and an optional column of resource bonus buttons. Each constructor first runs configLayer,
 * which creates the SplashLayer with its SplashGame and a delegate that writes score, step and
 * bonus-count changes into this scene's labels. It then runs configContent, which places and fills
 * the nodes. The layer's game is shared state: game() and layer() cast mLayer and its mGame, and
 * the selected bonus lives in the game's mCurrentActiveBonus. Left-panel items are stacked by
 * screen-height percentages, and most sizes scale from winSize.
 */
package com.garsanex.android.island.minigame.splash;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.CallFuncDelegate;
import com.garsanex.android.island.AlertSingleLayer;
import com.garsanex.android.island.Constants;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.minigame.MiniGameLayer;
import com.garsanex.android.island.minigame.MiniGameScene;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.SliderWindow;
import com.garsanex.android.island.ui.WindowUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.interval.CCScaleTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.menus.CCMenu;
import org.cocos2d.menus.CCMenuItem;
import org.cocos2d.menus.CCMenuItemSprite;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCLabel;
import org.cocos2d.nodes.CCLabelAtlas;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;

/**
 * Scene subclass that owns the inherited mLayer. Every panel, menu and label here is positioned in
 * screen pixels taken from winSize.
 */
public class SplashScene extends MiniGameScene {

    public static final String TEXT_FONT = "DroidSansMono";

    /**
     * Margins as percentages of screen size. Bottom and top together leave 80% of the height for
     * the board.
     */
    protected static final int BORDER_TOP_SPACE_PERCENT = 10;
    protected static final int BORDER_BOTTOM_SPACE_PERCENT = 10;
    protected static final int BORDER_LEFT_SPACE_PERCENT = 10;
    protected static final int BORDER_RIGHT_SPACE_PERCENT = 10;
    /**
     * The left panel spans 15% of the screen width. On an 800 px wide screen that is 120 px.
     */
    protected static final float LEFT_PANEL_PERCENT_WIDTH = 15.0f;
    /**
     * Heights of the four left items, as percentages of screen height. 34 + 18 + 18 + 30 = 100, so
     * the rating (0–34%), reward (34–64%), step (64–82%) and score (82–100%) slots tile the full
     * height.
     */
    protected static final float LEFT_PANEL_RATING_HEIGHT = 34.0f;
    protected static final float LEFT_PANEL_SCORE_HEIGHT = 18.0f;
    protected static final float LEFT_PANEL_STEP_HEIGHT = 18.0f;
    protected static final float LEFT_PANEL_REWARD_HEIGHT = 30.0f;
    /**
     * Divisors, not sizes: font size is winSize width divided by these. An 800 px screen gives 20
     * with TEXT_SIZE_SCALE and 16 with MEDIUM_SIZE_SCALE.
     */
    protected static final float TEXT_SIZE_SCALE = 40.0f;
    protected static final float SMALL_TEXT_SIZE_SCALE = 60.0f;
    protected static final float MEDIUM_SIZE_SCALE = 50.0f;
    /**
     * Chest width as a percentage of the reward slot width. It is used by buildRewardItem.
     */
    protected static final float CHEST_SIZE_PERCENT = 70.0f;
    protected static final float SMALL_CHEST_SIZE_PERCENT = 50.0f;
    protected static final float EXTRA_SMALL_CHEST_SIZE_PERCENT = 45.0f;
    /**
     * Close and refresh buttons are scaled so the wider of the two becomes 10% of the screen
     * width.
     */
    protected static final float BUTTON_RIGHT_WIDTH = 10.0f;

    /**
     * z-order for the pulsing bonus frame, which places it above the panels and board added at -30
     * and -10.
     */
    public static final int PRIORITY_FRAME = 50;
    /**
     * Tags both the frame sprite and its action, so removeAllChildrenByTag(FRAME_TAG, ...) can
     * find the current frame.
     */
    public static final int FRAME_TAG = 2222;
    public static final int EXTRA_BONUS_TAG = 8888;

    /**
     * Bonus icons are drawn at 1.3 times the board layer's scale.
     */
    private static final float BONUS_SCALE = 1.3f;

    /**
     * Field initializers run after super(info) returns and before the constructor body, so winSize
     * is set before configLayer and configContent use it.
     */
    CGSize winSize = CCDirector.sharedDirector().winSize();

    /**
     * Parent of the four left-panel items. It is created in buildLeftNode and must exist before
     * any build*Item call.
     */
    protected CCNode mLeftNode;

    protected CCMenu mMenu;

    /**
     * Written by the layer delegate. They stay null until buildScoreItem and buildStepItem run,
     * which is why the delegate checks for null.
     */
    protected CCLabel mScoreLabel;
    protected CCLabelAtlas mStepLabel;
    /**
     * Set only by the three-argument constructor. Otherwise it keeps the int default of 0.
     */
    protected int mDifficulty;

    /**
     * Resource name to its "xN" count label. It is filled by buildBonusMenu and refreshed by
     * updateBonusResourcesCountLabels.
     */
    HashMap<String, CCLabel> mResourceBonusLabels = new HashMap<String, CCLabel>();

    /**
     * configLayer must come before configContent, because every layout step reads mLayer or
     * mLayer.mGame.
     */
    public SplashScene(String info, ArrayList<String> dec) {
        super(info);

        configLayer(info, dec);
        configContent();
    }

    public SplashScene(String info, ArrayList<String> dec, int difficulty) {
        super(info);
        mDifficulty = difficulty;

        configLayer(info, dec);
        configContent();
    }

    /**
     * Installs the board layer and its SplashGame, built from the same info string and the dec
     * list, and wires layer callbacks to this scene's labels.
     */
    protected void configLayer(String info, ArrayList<String> dec) {
        mLayer = new SplashLayer(info, this);
        mLayer.setMiniGame(new SplashGame(info, dec));
        mLayer.setDelegate(new MiniGameLayer.MiniGameLayerDelegate() {

            @Override
            public void onMoveEnd(int score, int cleared_count, int steps) {
                // Labels show plain decimal text. The step label is an atlas of digits only, so
                // only non-negative numbers render fully.
                if (mScoreLabel != null)
                    mScoreLabel.setString("" + score);

                if (mStepLabel != null)
                    mStepLabel.setString("" + steps);
            }

            public void onStepChange(int newSteps) {
                if (mStepLabel != null)
                    mStepLabel.setString("" + newSteps);
            }

            // The resource name is not used. Every known bonus count is re-read from the profile
            // instead.
            public void onResourceBonusApply( String resource_name )
            {
               updateBonusResourcesCountLabels();
            }
            
            // Timer ticks are ignored. In a timed game the step label keeps the value that
            // buildStepItem or onMoveEnd last wrote.
            @Override
            public void onTimerTick(int time) {}

        });
    }
    
    
    /**
     * Rewrites each bonus label as "x" plus the profile's current count, truncated to int. With an
     * empty map, nothing happens.
     */
    private void updateBonusResourcesCountLabels()
    {
        for (String resource_name : mResourceBonusLabels.keySet())
        {
            int count = (int) ServiceLocator.getProfileState().getResourceManager().resourceCount(resource_name);
            CCLabel label = mResourceBonusLabels.get(resource_name);
            label.setString("x" + String.valueOf(count));
        }
    }


    /**
     * Order matters. locateSplashLayer sets the layer scale that later sizing reads, and
     * buildContent adds the board last, at z -10, above the -30 panel and menu.
     */
    protected void configContent() {
        locateSplashLayer();
        buildMenu();
        buildLeftNode();
        buildContent();
    }

    /**
     * Fits the board into a box that is 55% of screen width by 80% of height, after
     * AndroidHelpers.getFloatValue. The board is treated as square using the smaller side. Example
     * with an 800x480 screen and the helper returning 55 and 80: box 440x384, side 384, scale
     * 384/mWidth, x = 200 + 28 = 228, y = 48.
     */
    public void locateSplashLayer() {
        int gameWidth = game().mWidth;

        float width_percent = 55.0f;
        float height_percent = 100.0f - BORDER_BOTTOM_SPACE_PERCENT - BORDER_TOP_SPACE_PERCENT;

        width_percent = AndroidHelpers.getFloatValue(width_percent) / 100.0f;
        height_percent = AndroidHelpers.getFloatValue(height_percent) / 100.0f;

        float available_width = winSize.getWidth() * width_percent;
        float available_height = winSize.getHeight() * height_percent;

        // Using the smaller side keeps a square board inside both limits. new_width is then reused
        // as the height when centering vertically.
        float available_size = Math.min(available_width, available_height);

        float new_scale = available_size / gameWidth;
        float new_width = gameWidth * new_scale;

        // The box starts at 25% of screen width, to the right of the 15% left panel.
        float new_pos_x = winSize.getWidth() * 0.25f + (available_width - new_width) / 2;
        float new_pos_y = winSize.getHeight() * BORDER_BOTTOM_SPACE_PERCENT / 100.0f + (available_height - new_width) / 2;

        mLayer.setAnchorPoint(0.0f, 0.0f);
        mLayer.setPosition(new_pos_x, new_pos_y);
        // The layer's scale is the fitted scale divided by 100.
        mLayer.setScale(new_scale / 100.0f);
    }

    /**
     * Top slot (82–100% of height). Its title is anchored at its top, 10% below the slot's top
     * edge. The score sits at the slot's centre, lowered by half the title height so it falls in
     * the space under the title.
     */
    private void buildScoreItem() {
        CGSize left_node_size = CGSize.make(AndroidHelpers.getIntValue(winSize.getWidth() * LEFT_PANEL_PERCENT_WIDTH / 100.0f), AndroidHelpers.getIntValue(winSize.getHeight() * LEFT_PANEL_SCORE_HEIGHT / 100.0f));
        float top_height = winSize.getHeight() * (100.0f - LEFT_PANEL_SCORE_HEIGHT) / 100.0f;

        CCNode itemNode = CCNode.node();
        itemNode.setAnchorPoint(0.0f, 0.0f);
        itemNode.setPosition(0.0f, top_height);

        CCNode backSprite = makeCompositeSprite(left_node_size);
        backSprite.setAnchorPoint(0.0f, 0.0f);
        backSprite.setPosition(0.0f, 0.0f);
        itemNode.addChild(backSprite);

        CCLabel titleLabel = CCLabel.makeLabel(Game.getStringById(R.string.pursuitpoints), TEXT_FONT, winSize.getWidth() / MEDIUM_SIZE_SCALE);
        // Font size is width/50, the same value as MEDIUM_SIZE_SCALE.
        mScoreLabel = CCLabel.makeLabel("0", TEXT_FONT, winSize.getWidth() / 50.0f);

        titleLabel.setAnchorPoint(0.5f, 1.0f);
        titleLabel.setPosition(backSprite.getContentSize().getWidth() / 2, backSprite.getContentSize().getHeight() - backSprite.getContentSize().getHeight() * BORDER_TOP_SPACE_PERCENT / 100.0f);
        titleLabel.setColor(ccColor3B.ccc3(0, 0, 0));

        mScoreLabel.setAnchorPoint(0.5f, 0.5f);
        float score_position_y = backSprite.getContentSize().getHeight() / 2 - titleLabel.getContentSize().getHeight() / 2;
        mScoreLabel.setPosition(backSprite.getContentSize().getWidth() / 2, score_position_y);
        mScoreLabel.setColor(ccColor3B.ccc3(0, 0, 0));

        itemNode.addChild(mScoreLabel);
        itemNode.addChild(titleLabel);

        mLeftNode.addChild(itemNode);
    }

    /**
     * Second slot (64–82% of height). It shows the remaining steps, or the game duration for timed
     * games.
     */
    private void buildStepItem() {
        CGSize left_node_size = CGSize.make(AndroidHelpers.getIntValue(winSize.getWidth() * LEFT_PANEL_PERCENT_WIDTH / 100.0f), AndroidHelpers.getIntValue(winSize.getHeight() * LEFT_PANEL_STEP_HEIGHT / 100.0f));
        float label_size = winSize.getWidth() / (MEDIUM_SIZE_SCALE);
        float top_height = winSize.getHeight() * (100.0f - LEFT_PANEL_SCORE_HEIGHT - LEFT_PANEL_STEP_HEIGHT) / 100.0f;

        CCNode itemNode = CCNode.node();
        itemNode.setAnchorPoint(0.0f, 0.0f);
        itemNode.setPosition(0.0f, top_height);

        CCNode backSprite = makeCompositeSprite(left_node_size);
        backSprite.setPosition(0.0f, 0.0f);
        itemNode.addChild(backSprite);

        CCLabel titleLabel = CCLabel.makeLabel(Game.getStringById(R.string.step_count), TEXT_FONT, label_size);
        // Renders "0123456789" into one texture. The atlas splits it into 10 equal-width cells and
        // maps each character from '0' upward, so only digits can be displayed.
        CCTexture2D texture = new CCTexture2D();
        texture.initWithText("0123456789", "", label_size);

        mStepLabel = CCLabelAtlas.label("00", texture, (int) (texture.getContentSize().getWidth() / 10), (int) texture.getContentSize().getHeight(), '0');
        // The starting value is the game's current mStep, not the "00" placeholder.
        mStepLabel.setString(String.valueOf(mLayer.mGame.mStep));

        // A game with no step duration but a positive total duration is timed. The title switches
        // to the time text and the number to the duration.
        if (game().gameStepDuration() == 0 && game().gameDuration() > 0) {
            titleLabel.setString("" + Game.getStringById(R.string.minigame_time_label));
            mStepLabel.setString("" + game().gameDuration());
        }
        titleLabel.setAnchorPoint(0.5f, 1.0f);
        titleLabel.setPosition(backSprite.getContentSize().getWidth() / 2, backSprite.getContentSize().getHeight() - backSprite.getContentSize().getHeight() * BORDER_TOP_SPACE_PERCENT / 100.0f);
        titleLabel.setColor(ccColor3B.ccc3(0, 0, 0));
        itemNode.addChild(titleLabel);

        mStepLabel.setAnchorPoint(0.5f, 0.5f);
        float score_position_y = backSprite.getContentSize().getHeight() / 2 - titleLabel.getContentSize().getHeight() / 2;
        mStepLabel.setPosition(backSprite.getContentSize().getWidth() / 2, score_position_y);
        mStepLabel.setColor(ccColor3B.ccc3(0, 0, 0));

        itemNode.addChild(mStepLabel);

        mLeftNode.addChild(itemNode);
    }

    /**
     * Third slot (34–64% of height). It holds the chest button, which opens the game's chest
     * through showChest.
     */
    protected void buildRewardItem() {
        int width = AndroidHelpers.getIntValue(winSize.getWidth() * LEFT_PANEL_PERCENT_WIDTH / 100.0f);
        int height = AndroidHelpers.getIntValue(winSize.getHeight() * LEFT_PANEL_REWARD_HEIGHT / 100.0f);
        CGSize left_node_size = CGSize.make(width, height);
        float top_height = winSize.getHeight() * (100.0f - LEFT_PANEL_SCORE_HEIGHT - LEFT_PANEL_STEP_HEIGHT - LEFT_PANEL_REWARD_HEIGHT) / 100.0f;

        CCNode itemNode = CCNode.node();
        itemNode.setAnchorPoint(0.0f, 0.0f);
        itemNode.setPosition(0.0f, top_height);

        CCNode backSprite = makeCompositeSprite(left_node_size);
        backSprite.setPosition(0.0f, 0.0f);
        itemNode.addChild(backSprite);

        CCLabel titleLabel = CCLabel.makeLabel(Game.getStringById(R.string.Gain), TEXT_FONT, winSize.getWidth() / TEXT_SIZE_SCALE);
        titleLabel.setAnchorPoint(0.5f, 1.0f);
        titleLabel.setPosition(backSprite.getContentSize().getWidth() / 2, backSprite.getContentSize().getHeight() - backSprite.getContentSize().getHeight() * BORDER_TOP_SPACE_PERCENT / 100.0f);
        titleLabel.setColor(ccColor3B.ccc3(0, 0, 0));

        itemNode.addChild(titleLabel);

        CCMenu chestMenu = CCMenu.menu();
        // The chest icon path comes from the SplashGame, so mLayer.mGame must be a SplashGame
        // here.
        String chest_res = ((SplashGame) (mLayer.mGame)).getChestIcon();

        CCSprite spriteNormal = new CCSprite(chest_res);
        // Both sprites use the same image, so the button looks the same in either state.
        CCSprite spriteDisabled = new CCSprite(chest_res);

        CCMenuItem chestItem = CCMenuItemSprite.item(spriteNormal, spriteDisabled, new CallFuncDelegate() {
            @Override
            public void invoke(Object sender) {
                showChest();
            }
        }, "invoke");

        // Fits the chest to 70% of the slot width. Example: a 120 px slot gives 84 px, so a 60 px
        // wide sprite gets scale 1.4.
        float scale = width * CHEST_SIZE_PERCENT / 100.0f / spriteNormal.getContentSize().getWidth();

        chestItem.setAnchorPoint(0.5f, 0.5f);
        chestItem.setScale(scale);
        chestItem.setPosition(backSprite.getContentSize().getWidth() / 2, backSprite.getContentSize().getHeight() / 2 - titleLabel.getContentSize().getHeight() / 2);

        chestMenu.addChild(chestItem);
        chestMenu.setAnchorPoint(0.0f, 0.0f);
        chestMenu.setPosition(0.0f, 0.0f);
        itemNode.addChild(chestMenu);

        mLeftNode.addChild(itemNode);
    }

    /**
     * Bottom slot (0–34% of height) with three rank rows built by getRankNode, index 0 at the
     * bottom.
     */
    protected void buildRatingItem() {
        int width = AndroidHelpers.getIntValue(winSize.getWidth() * LEFT_PANEL_PERCENT_WIDTH / 100.0f);
        int height = AndroidHelpers.getIntValue(winSize.getHeight() * LEFT_PANEL_RATING_HEIGHT / 100.0f);
        CGSize left_node_size = CGSize.make(width, height);

        CCNode itemNode = CCNode.node();
        itemNode.setAnchorPoint(0.0f, 0.0f);
        itemNode.setPosition(0.0f, 0.0f);

        CCNode backSprite = makeCompositeSprite(left_node_size);
        backSprite.setPosition(0.0f, 0.0f);
        itemNode.addChild(backSprite);

        CGSize icon_size = CGSize.make(backSprite.getContentSize().getWidth() * 90.0f / 100.0f, backSprite.getContentSize().getHeight() * 80.0f / 100.0f);

        HashMap config = mLayer.mGame.getConfig();
        // The config must map "rating_icon" to a list with at least three entries, because
        // getRankNode reads indexes 0 to 2. The first icon is used here only to measure row
        // height.
        ArrayList<String> icon_names = (ArrayList<String>) config.get("rating_icon");

        String icon_res = icon_names.get(0);
        CCSprite icon = new CCSprite(icon_res);

        final int RATING_ITEM_COUNT = 3;
        for (int i = 0; i < RATING_ITEM_COUNT; ++i) {
            CCNode rankNode = getRankNode(i, backSprite.getContentSize());
            rankNode.setAnchorPoint(0.0f, 0.0f);

            // Each icon takes a quarter of the panel height, and the leftover quarter is split
            // into four equal gaps. Example: panel 160, icon 80: scale 0.5, row 40, gap (160 −
            // 120) / 4 = 10, so rows sit at y = 10, 60, 110. This assumes all three icons have the
            // first one's height.
            float scale = backSprite.getContentSize().getHeight() / (4 * icon.getContentSize().getHeight());
            float new_height = icon.getContentSize().getHeight() * scale;
            float delta_height = (backSprite.getContentSize().getHeight() - RATING_ITEM_COUNT * new_height) / 4;
            rankNode.setPosition(backSprite.getContentSize().getWidth() * 0.1f, delta_height * (i + 1) + i * new_height);

            itemNode.addChild(rankNode);
        }

        mLeftNode.addChild(itemNode);
    }

    /**
     * Items are positioned absolutely in screen coordinates, so their build order does not affect
     * layout. z -30 keeps the panel under the board at -10.
     */
    protected void buildLeftNode() {
        mLeftNode = CCNode.node();
        mLeftNode.setAnchorPoint(0.0f, 0.0f);
        mLeftNode.setPosition(0.0f, 0.0f);
        addChild( mLeftNode, -30 );

        buildScoreItem();
        buildStepItem();
        buildRewardItem();
        buildRatingItem();
    }

    /**
     * Builds one rating row. The icon is at z 10, a stretched background strip behind it at z 1,
     * and the threshold score on top at z 20.
     */
    private CCNode getRankNode(int index, CGSize parentSize) {
        CCNode rankNode = CCNode.node();

        HashMap config = mLayer.mGame.getConfig();
        ArrayList<String> icon_names = (ArrayList<String>) config.get("rating_icon");

        // index must be below the list size, or ArrayList.get throws IndexOutOfBoundsException.
        String icon_res = icon_names.get(index);
        CCSprite icon = new CCSprite(icon_res);
        icon.setAnchorPoint(0.0f, 0.0f);
        icon.setPosition(0.0f, 0.0f);
        rankNode.addChild(icon, 10);

        // Same quarter-height scale that buildRatingItem uses to space the rows.
        float scale = parentSize.getHeight() / (4 * icon.getContentSize().getHeight());
        icon.setScale(scale);

        String[] background_items =
                {"window/npcWindowNoAvatar_backpanel_bottom_left.png",
                "window/npcWindowNoAvatar_backpanel_bottom_mid.png",
                "window/npcWindowNoAvatar_backpanel_bottom_right.png",
                "window/npcWindowNoAvatar_backpanel_mid_left.png",
                "window/npcWindowNoAvatar_backpanel_center.png",
                "window/npcWindowNoAvatar_backpanel_mid_right.png",
                "window/npcWindowNoAvatar_backpanel_top_left.png",
                "window/npcWindowNoAvatar_backpanel_top_mid.png",
                "window/npcWindowNoAvatar_backpanel_top_right.png"};

        // The strip starts at the icon's horizontal centre and reaches 80% of the panel width, so
        // its width subtracts half the scaled icon width. Its height is 75% of the scaled icon
        // height.
        CGSize background_size = CGSize.make((int) (parentSize.getWidth() * 0.8f) - (int) (icon.getContentSize().getWidth() * scale) / 2, (int) (icon.getContentSize().getHeight() * scale * 0.75f));
        CCNode background = makeCompositeSprite(background_size, background_items);
        background.setAnchorPoint(0.0f, 0.0f);
        float bg_pos_x = icon.getContentSize().getWidth() * scale / 2;
        // Centres the strip vertically on the icon.
        float bg_pos_y = icon.getContentSize().getHeight() * scale / 2 - background.getContentSize().getHeight() / 2;
        background.setPosition(bg_pos_x, bg_pos_y);

        rankNode.addChild(background, 1);

        ArrayList<Integer> level_scores = (ArrayList<Integer>) config.get("score_interval");
        // Index is clamped to the last "score_interval" entry, so a shorter list repeats its final
        // score. An empty list makes get(-1) throw.
        String score_text = "" + level_scores.get(Math.min(index, level_scores.size() - 1)).intValue();
        CCLabel rankScore = CCLabel.makeLabel(score_text, TEXT_FONT, winSize.getWidth() / 60.0f);
        rankScore.setAnchorPoint(0.0f, 0.0f);
        float score_pos_x = background.getContentSize().getWidth() / 2 + icon.getContentSize().getHeight() * scale / 2 - rankScore.getContentSize().getWidth() / 2;
        // Centres the score text vertically on the strip.
        float score_pos_y = background.getPosition().y + background.getContentSize().getHeight() / 2 - rankScore.getContentSize().getHeight() / 2;
        rankScore.setPosition(score_pos_x, score_pos_y);
        rankScore.setColor(ccColor3B.ccc3(0, 0, 0));

        rankNode.addChild(rankScore, 20);

        return rankNode;
    }

    /**
     * Builds the right-hand bonus column from the config list "bonusResources". It does nothing if
     * the list is null or empty. A first pass creates icons and labels and records the maximum
     * sizes; a second pass lays out equal-height rows using those maxima so the columns line up.
     */
    protected void buildBonusMenu() {

        CCNode bonusMenu = CCNode.node();
        HashMap config = mLayer.mGame.getConfig();

        ArrayList<String> resourceBonuses = (ArrayList<String>) config.get("bonusResources");
        if (resourceBonuses == null)
            return;

        if (resourceBonuses.size() == 0)
            return;

        // Reads the board layer's scale, so this must run after locateSplashLayer.
        float scale = BONUS_SCALE * mLayer.getScale();

        ResourceManager rm = ServiceLocator.getProfileState().getResourceManager();
        final HashMap<String, CCMenuItemSprite> bonusItems = new HashMap<String, CCMenuItemSprite>();

        int bonusCount = resourceBonuses.size();
        float max_label_width = 0.0f;
        float max_bonus_width = 0.0f;
        float max_bonus_height = 0.0f;
        float max_label_height = 0.0f;
        int bonus_index = 0;

        for (String res_name : resourceBonuses) {
            final String resource_name = res_name;

            String icon_res = "icons/" + rm.resourceIcon(res_name);
            // Each button gets its own copy of the resource's bonus map plus a "resource" key.
            // applyBonus uses that key, and compares the map by identity to toggle selection.
            final HashMap<String, Object> bonusItem = new HashMap<String, Object>(rm.miniGameBonus(res_name));
            bonusItem.put("resource", resource_name);

            int count = (int) ServiceLocator.getProfileState().getResourceManager().resourceCount(res_name);

            CCSprite bonusSprite = new CCSprite(icon_res);
            CCSprite bonusSpriteDisabled = new CCSprite(icon_res);

            float sprite_width = bonusSprite.getContentSize().getWidth() * scale;
            float sprite_height = bonusSprite.getContentSize().getHeight() * scale;

            // Screen point where the selection frame is drawn: right edge minus half an icon, with
            // rows centred on half the screen height. Example: 3 bonuses, 40 px icons, 480 px
            // height give y = 200, 240, 280.
            final CGPoint point = CGPoint.ccp(winSize.getWidth() - sprite_width / 2, winSize.getHeight() / 2 - bonusCount * sprite_height / 2 + bonus_index * sprite_height + sprite_height / 2);

            CCMenuItem bonusItem_menu = CCMenuItemSprite.item(bonusSprite, bonusSpriteDisabled, new CallFuncDelegate() {
                @Override
                public void invoke(Object sender) {
                    applyBonus(bonusItem, point, scale, null);
                }
            }, "invoke");

            CCLabel bonusLabel = CCLabel.makeLabel("x" + String.valueOf(count), TEXT_FONT, winSize.getWidth() / 60);
            bonusItem_menu.setScale(scale);
            // Content size is unscaled, so it is multiplied by scale to get the drawn size.
            max_bonus_width = Math.max(max_bonus_width, bonusItem_menu.getContentSize().getWidth() * scale);
            max_bonus_height = Math.max(max_bonus_height, bonusItem_menu.getContentSize().getHeight() * scale);

            bonusItems.put(resource_name, (CCMenuItemSprite) bonusItem_menu);

            bonusLabel.setColor(ccColor3B.ccc3(0, 0, 0));
            max_label_width = Math.max(max_label_width, bonusLabel.getContentSize().getWidth());
            max_label_height = Math.max(max_label_height, bonusLabel.getContentSize().getHeight());

            mResourceBonusLabels.put(resource_name, bonusLabel);

            bonus_index++;
        }

        // The background is the label and icon columns plus 20*DENSITY padding wide, and all rows
        // plus the same padding tall.
        CGSize backsize = CGSize.make((int) (Constants.DENSITY * 20) + (max_label_width + max_bonus_width), ((int) (max_bonus_height * bonusCount) + (int) (Constants.DENSITY * 20)));

        CCNode back = makeCompositeSprite(backsize);
        back.setAnchorPoint(0.0f, 0.5f);
        back.setPosition(-(int) (Constants.DENSITY * 20) / 2, (int) ((max_bonus_height * bonusCount) / 2));
        bonusMenu.addChild(back);

        int n = 0;
        for (String res_name : resourceBonuses) {
            CCLabel bonusLabel = mResourceBonusLabels.get(res_name);
            CCMenuItemSprite bonusItem_menu = bonusItems.get(res_name);

            CCNode itemNode = CCNode.node();
            // Row n sits n full row heights above the first. Rows are shifted right by
            // BORDER_RIGHT_SPACE_PERCENT units.
            itemNode.setPosition(BORDER_RIGHT_SPACE_PERCENT, n * max_bonus_height);

            bonusLabel.setAnchorPoint(0.5f, 0.5f);
            bonusLabel.setScale(scale);
            // The label column is centred in the first max_label_width pixels, and the icon is
            // centred in the column after it.
            bonusLabel.setPosition(max_label_width / 2, max_bonus_height / 2);
            itemNode.addChild(bonusLabel);

            CCMenu menu = CCMenu.menu();
            menu.setPosition(0, 0);
            bonusItem_menu.setAnchorPoint(0.5f, 0.5f);
            bonusItem_menu.setPosition(max_label_width + max_bonus_width / 2 - BORDER_RIGHT_SPACE_PERCENT, max_bonus_height / 2);
            menu.addChild(bonusItem_menu);
            itemNode.addChild(menu);

            final String resource_name = res_name;
            CCSprite infoSprite = new CCSprite("window/info_button.png");
            CCSprite infoSpriteDisabled = new CCSprite("window/info_button_press.png");
            // The info button pauses the game while the resource window is open. Both its OK and
            // close callbacks resume it.
            CCMenuItem infoItem = CCMenuItemSprite.item(infoSprite, infoSpriteDisabled, new CallFuncDelegate() {
                @Override
                public void invoke(Object sender) {
                    game().pauseGame();
                    WindowUtils.showResourceInfo(resource_name, null, true, new WindowUtils.ResourceInfoDelegate() {

                        @Override
                        public void onButtonOk() {
                            game().resumeGame();
                        }

                        @Override
                        public void onButtonClose() {
                            game().resumeGame();
                        }
                    });
                }
            }, "invoke");

            // Info button size is 40% of the widest bonus icon, measured against the sprite's
            // longer side. Example: max width 50, 25x25 sprite gives 0.8.
            float info_scale = 0.4f * max_bonus_width / Math.max(infoSprite.getContentSize().getWidth(), infoSprite.getContentSize().getHeight());

            infoItem.setScale(info_scale);
            infoItem.setAnchorPoint(1.0f, 1.0f);
            // With its anchor at top-right, the info button sits in the row's top-right corner.
            final float x_pos = (max_bonus_width + max_label_width) - BORDER_RIGHT_SPACE_PERCENT;
            final float y_pos = (max_bonus_height);
            infoItem.setPosition(x_pos, y_pos);

            CCMenu infoMenu = CCMenu.menu();
            infoMenu.setPosition(0, 0);
            infoMenu.addChild(infoItem);
            itemNode.addChild(infoMenu);

            bonusMenu.addChild(itemNode);
            ++n;
        }

        bonusMenu.setAnchorPoint(0f, 0.5f);
        // The whole column is placed against the right screen edge, lowered 1.5 row heights below
        // mid-screen.
        bonusMenu.setPosition(winSize.getWidth() - max_bonus_width - max_label_width, winSize.getHeight() / 2 - max_bonus_height * 3 / 2);
        addChild( bonusMenu, -30 );
    }

    /**
     * Toggles the active bonus. Clicks are ignored while the board animates, and a map without
     * "resource" clears the selection. If one unit can be applied, clicking the already-selected
     * map clears it; otherwise it becomes active and gets a frame. If no unit can be applied, the
     * selection is cleared and the user is sent to the info window (timed games) or the purchase
     * slider.
     */
    private void applyBonus(final HashMap<String, Object> mCurrentActiveBonus, final CGPoint point, final float scale, final CCNode parent) {

        if (mLayer.animationInProgress())
            return;

        if (!mCurrentActiveBonus.containsKey("resource")) {
            mLayer.mGame.mCurrentActiveBonus = null;
            removeAllChildrenByTag(FRAME_TAG, true);

            return;
        }

        final String resource_name = (String) mCurrentActiveBonus.get("resource");

        if (ServiceLocator.getProfileState().getResourceManager().canApplyResource(resource_name, 1)) {

            // Reference comparison: only the same map instance from the same button counts as the
            // active bonus.
            if (mLayer.mGame.mCurrentActiveBonus == mCurrentActiveBonus) {
                mLayer.mGame.mCurrentActiveBonus = null;
                removeAllChildrenByTag(FRAME_TAG, true);
                return;
            }


            mLayer.mGame.mCurrentActiveBonus = mCurrentActiveBonus;
            addBonusFrame(point, scale, parent);

        } else {
            mLayer.mGame.mCurrentActiveBonus = null;
            removeAllChildrenByTag(FRAME_TAG, true);

            // Timed games are paused while the info window is open, and resumed by either of its
            // buttons.
            if (game().mTimeDuration > 0) {
                game().pauseGame();
                WindowUtils.showResourceInfo(resource_name, null, true, new WindowUtils.ResourceInfoDelegate() {

                    @Override
                    public void onButtonOk() {
                        game().resumeGame();
                    }

                    @Override
                    public void onButtonClose() {
                        game().resumeGame();
                    }
                });
            } else {
                SliderWindow.OnClickListener listener = new SliderWindow.OnClickListener() {
                    @Override
                    public void onClick() {
                        // The slider's click is handled on the Android UI thread, where the counts
                        // are refreshed after a purchase.
                        CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                                updateBonusResourcesCountLabels();
                            }
                        });
                    };
                };
                // The resource's money2 cost is passed with the most units that cost allows, as
                // reported by the resource manager.
                int cost = StaticInfo.getResourceMoney2Cost(resource_name);
                SliderWindow.show(resource_name, cost, 1, ServiceLocator.getProfileState().getResourceManager().getMaxResourceCountDueThePrice(cost), 2, listener);
            }

        }
    }


    /**
     * Keeps at most one selection frame. Any tagged frame is removed before a new one is placed at
     * the given point and scale, under parent, or under this scene when parent is null.
     */
    private void addBonusFrame(CGPoint point, float scale, CCNode parent)
    {
        removeAllChildrenByTag(FRAME_TAG, true);

        CCSprite bonusFrame = new CCSprite("minigame/easter/match3_cell_frame.png");
        bonusFrame.setTag(FRAME_TAG);

        float bonusFrameX = point.x;
        float bonusFrameY = point.y;

        bonusFrame.setAnchorPoint(0.5f, 0.5f);
        bonusFrame.setPosition(bonusFrameX, bonusFrameY);
        bonusFrame.setScale(scale);

        // The frame pulses forever, going to 1.0× then 1.1× the base scale in 0.25 s steps, until
        // the tagged node is removed.
        CCScaleTo scaleAction1 = CCScaleTo.action(0.25f, 1.0f * scale);
        CCScaleTo scaleAction2 = CCScaleTo.action(0.25f, 1.1f * scale);
        CCSequence frameAction = CCSequence.actions(scaleAction1, scaleAction2);
        frameAction.setTag(FRAME_TAG);
        bonusFrame.runAction(CCRepeatForever.action(frameAction));

        if (parent != null) {
            parent.addChild(bonusFrame, PRIORITY_FRAME);
        }
        else
        {
            addChild(bonusFrame, PRIORITY_FRAME);
        }
    }

    /**
     * Close and refresh buttons share one menu anchored at the right screen edge. Negative x
     * positions make them extend leftward from that edge.
     */
    protected void buildMenu() {
        mMenu = CCMenu.menu();

        CCSprite item_normal = new CCSprite("window/icon_close.png");
        CCSprite item_disabled = new CCSprite("window/icon_close.png");

        CCMenuItem menuItem = CCMenuItemSprite.item(item_normal, item_disabled, new CallFuncDelegate() {
            @Override
            public void invoke(Object sender) {
                exit(sender);
            }
        }, "invoke");

        // max with 0.0f ensures the width starts non-negative before comparing with the refresh
        // button.
        float right_button_width = Math.max(0.0f, menuItem.getContentSize().getWidth());
        menuItem.setAnchorPoint(0.0f, 0.0f);
        mMenu.addChild(menuItem);

        CCSprite item_refresh_normal = new CCSprite("window/icon_refresh.png");
        CCSprite item_refresh_disabled = new CCSprite("window/icon_refresh.png");

        CCMenuItem menuRefreshItem = CCMenuItemSprite.item(item_refresh_normal, item_refresh_disabled, new CallFuncDelegate() {
            @Override
            public void invoke(Object sender) {
                refreshGame();
            }

        }, "invoke");
        menuRefreshItem.setAnchorPoint(0.0f, 0.0f);
        menuRefreshItem.setPosition(-menuRefreshItem.getContentSize().getWidth(), 0.0f);
        mMenu.addChild(menuRefreshItem);

        right_button_width = Math.max(right_button_width, menuRefreshItem.getContentSize().getWidth());
        // Scales the wider button to 10% of screen width. Example: 800 px screen, 64 px button
        // gives 80/64 = 1.25.
        float scale = winSize.getWidth() * BUTTON_RIGHT_WIDTH / 100.0f / right_button_width;

        // The y is given in unscaled menu units. After the menu is scaled, the close button's top
        // meets the screen's top edge: (h/scale − ih) × scale = h − ih × scale. The refresh button
        // stays at the bottom.
        menuItem.setPosition(-menuItem.getContentSize().getWidth(), winSize.getHeight() / scale - menuItem.getContentSize().getHeight());
        mMenu.setAnchorPoint(0.0f, 0.0f);
        mMenu.setPosition(winSize.getWidth(), 0);
        mMenu.setScale(scale);
        addChild( mMenu, -30 );
    }

    /**
     * Before the free refresh is used, refreshing starts a new game at once. After that, an alert
     * offers a new game for the energy cost shown on the yes button. The charge is applied only if
     * the profile can afford it; otherwise an energy alert appears, and all of its paths resume
     * the game.
     */
    protected void refreshGame()
    {
        // Read once, so the button text and the amount charged are the same number.
        final int energy = mLayer.mGame.refreshEnergy();

        if (!mLayer.mGame.isUsedFreeRefresh()) {
            newGame();
        } else {

            String title = Game.getStringById(R.string.splash_game_refresh_title);
            String message = Game.getStringById(R.string.splash_game_refresh_text);
            String button_yes = Game.getStringById(R.string.buttonYesText) + " " + String.valueOf(energy);
            String button_no = Game.getStringById(R.string.buttonNoText);
            Bitmap icon = BitmapFactory.decodeResource(CCDirector.sharedDirector().getActivity().getResources(), R.drawable.energy);

            AlertSingleLayer.showAlert(title, message, button_yes, new AlertSingleLayer.OnClickListener() {
                @Override
                public void onClick() {
                    if (ServiceLocator.getProfileState().canApplyEnergy(-energy)) {
                        ServiceLocator.getProfileState().applyEnergy(-energy);
                        newGame();
                    } else {
                        WindowUtils.showSpecialEnergyAlert(R.string.notEnoughActionEnergyError, new WindowUtils.AlertDelegate() {

                            @Override
                            public void onCancel() {
                                game().resumeGame();
                            }

                            @Override
                            public void onButtonOk() {
                                game().resumeGame();
                            }

                            @Override
                            public void onButtonClose() {
                                game().resumeGame();
                            }
                        });
                    }
                }
            }, icon, button_no, null, null);
        }

    }

    /**
     * The cast holds because configLayer installs a SplashGame. Any override of configLayer must
     * keep that true.
     */
    protected SplashGame game() {
        return (SplashGame) layer().mGame;
    }

    protected SplashLayer layer() {
        return ((SplashLayer) mLayer);
    }

    /**
     * The game's cells are updated, then the layer's old nodes are removed before it rebuilds from
     * the game, so the board is not drawn twice. The game's own refresh runs last.
     */
    protected void newGame() {
        ((SplashGame) mLayer.mGame).updateCells();
        mLayer.removeAllChildren(true);

        mLayer.buildContent();
        mLayer.mGame.refreshGame();
    }

    /**
     * Adds the board at z -10, above the -30 panels and menus.
     */
    protected void buildContent() {
        layer().buildContent();
        addChild(mLayer, -10);
    }

    /**
     * Ignored during board animation. Otherwise the game is paused before it shows the chest.
     */
    protected void showChest() {
        if (layer().animationInProgress())
            return;

        game().pauseGame();
        game().showChest();
    }
}
