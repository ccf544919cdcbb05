/*
 * Builds and runs the match-three minigame screen. The constructor reads the screen size, creates
 * the Match3Layer board view and its Match3Game logic, then lays out the board, corner buttons and
 * three side panels. A listener on the board pushes points, step counts and collected-bonus counts
 * into labels kept in fields and in countLabels, and restartGame resets those same labels. The
 * refresh and award handlers ignore clicks while the board is animating. The newest instance is
 * kept in a static field until close tears the scene down on the GL thread and clears it.
 */
package com.garsanex.android.island.match3;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.KeyEvent;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.NoOpCallback;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.IslandScene;
import com.garsanex.android.island.CountdownDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.dialogs.WindowUtils;
import com.garsanex.android.island.dialogs2.FaqDialog;
import com.garsanex.android.island.minigame.MinigameScene;
import com.garsanex.android.island.minigame.SplashLayer;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2d.g.a_2;
import org.cocos2d.g.b;
import org.cocos2d.g.c;
import org.cocos2d.h.d;
import org.cocos2d.h.f;
import org.cocos2d.h.g;

public class MinigameLayer extends MinigameScene
{

    private d pointsLabel;
    private d timeLabel;
    private d stepLabel;
    private a_2 closeMenu;
    /**
     * Maps each bonus cell name to its count label. It is filled by createBonusCell and read by
     * updateCountLabels; values are stored as Object and cast back on read.
     */
    private HashMap<String, Object> countLabels = new HashMap<String, Object>();
    org.cocos2d.m.f screenSize;
    float density;
    private static boolean loaded = false;
    private IslandScene.DrawCallback listener;
    /**
     * Set as the constructor's last step and cleared inside the GL-thread task queued by close, so
     * getInstance returns null before construction finishes and after teardown.
     */
    private static MinigameLayer instance;
    private f rootNode;

    public static MinigameLayer getInstance(){
        return instance;
    }

    /**
     * Must run before buildLayout, because getBoard and getLogic cast hud and hud.board, which are
     * only set here.
     */
    protected void setup(String caller, ArrayList<String> minigameTypes) {
        this.hud = new Match3Layer(caller, this);
        this.getBoard().setBoard(new Match3Game(caller, minigameTypes));

        // The board reports progress through this listener. Only cell moves and step changes
        // update the HUD; time and bonus events are ignored here.
        this.getBoard().setListener(new SplashLayer.Listener() {
            @Override
            public void onCellMoved(int points, int combo, int stepCount) {
                if (pointsLabel != null)
                    pointsLabel.a(String.valueOf(points));
                if (stepLabel != null)
                    stepLabel.a(String.valueOf(stepCount));
                // Collected counts can change on any move, so every registered count label is
                // refreshed, not just the one for the matched type.
                updateCountLabels();
            }

            @Override
            public void onTimeChanged(int time) {

            }

            @Override
            public void onStepChanged(int stepCount) {
                if (stepLabel != null) {
                    stepLabel.a(String.valueOf(stepCount));
                }
            }

            @Override
            public void onBonusCollected(String type) {

            }
        });
    }

    /**
     * Reads each count from the logic's collectedCounts through CommonUtils.toInt and writes it as
     * "x" plus the number, the same format createBonusCell uses for the first value.
     */
    private void updateCountLabels()
    {
        for(String type : this.countLabels.keySet())
        {
            d label = (d)this.countLabels.get(type);
            int count = CommonUtils.toInt(this.getLogic().collectedCounts.get(type));
            label.a("x" + count);
        }
    }

    /**
     * The order matters: layoutBoard needs hud from setup, buildPanels creates rootNode before its
     * panels add to it, and showBoard adds the board once its cells exist.
     */
    protected void buildLayout()
    {
        this.layoutBoard();
        this.buildButtons();
        this.buildInfoButton();
        this.buildPanels();
        this.showBoard();
    }

    protected Match3Game getLogic() {
        return (Match3Game)this.getBoard().board;
    }

    protected Match3Layer getBoard() {
        return (Match3Layer)this.hud;
    }

    public MinigameLayer(String caller, ArrayList<String> minigameTypes) {
        super(caller);

        // density and screenSize must be set before setup and buildLayout, since every layout
        // method sizes itself from screenSize.
        density = org.cocos2d.h.c.h().b().getResources().getDisplayMetrics().density;

        screenSize = org.cocos2d.h.c.h().i();
        this.setup(caller, minigameTypes);
        this.buildLayout();
        instance = this;
    }

    /**
     * Fits the board into 75% of screenSize.b() by 90% of screenSize.c() and centres it in that
     * area. For example, with 1280 by 720 and an 8 by 8 board, space is 960 and vertSpace is 648,
     * so ratio is min(120, 81) = 81 and scale is 0.81. xGap is (960 - 648) / 2 = 156 and yGap is
     * 0, so the board starts at x = 156 + 256 = 412, y = 36.
     */
    public void layoutBoard()
    {
        // calculate visible rect
        int width = this.getLogic().width;
        int height = this.getLogic().height;

        float widthPart = CommonUtils.toFloat(75f) / 100;
        float heightPart = CommonUtils.toFloat(90) / 100;

        float space = screenSize.b() * widthPart;
        float vertSpace = screenSize.c() * heightPart;

        float boardCellSize = 100;                                              // cell size in pixels

        float ratio = Math.min(space / width, vertSpace / height);              // scale to fit screen
        float scale = ratio / boardCellSize;                                    // overall board scale

        float xGap = (space - width * ratio) / 2;                               // extra space to fill unused screen space
        float yGap = (vertSpace - height * ratio) / 2;

        float x = xGap + screenSize.b() * 0.2f;                                 // calculate start point, space needed for left panel
        float y = yGap + screenSize.c() * 0.05f;                                // space needed for bottom panel

        this.hud.setAnchorPoint(0, 0);
        this.hud.setPosition(x, y);
        this.hud.setScale(scale);

        // The bounds match the scaled board: cell count times 100 times scale, which equals cell
        // count times ratio.
        org.cocos2d.m.e visibleRect = org.cocos2d.m.e.a(x, y, this.hud.board.width * boardCellSize * scale, this.hud.board.height * boardCellSize * scale);

        this.hud.setBounds(visibleRect);
    }

    @Override
    public void createBackground() {
        // The three arrays are parallel: index i pairs a width, a height and an image file.
        int width[] = {1920, 1024, 854, 800, 480};
        int height[] = {1080, 600, 480, 480, 320};
        String resolution[] = {"1920x1080.jpg", "1024x600.jpg", "854x480.jpg", "800x480.jpg", "480x320.jpg"};
        org.cocos2d.m.f size = org.cocos2d.h.c.h().i();

        int index = 0;
        int w = (int) size.a;
        int h = (int) size.b;
        // Picks the first entry whose width is not above w, falling back to the last (smallest)
        // entry. With w 1280 the loop passes 1920 and stops at index 1, the 1024x600 image.
        while (w < width[index] && index != (width.length-1))
            index++;

        boolean scale=false;
        float needxScale=0, needyScale=0;
        // Only an exact match of both w and h skips scaling. Otherwise the larger of the two
        // ratios is used so the image covers the whole screen. For 1280 by 720 against 1024x600
        // these are 1280/1024 = 1.25 and 720/600 = 1.2, so the scale is 1.25.
        if (w==width[index] && h==height[index]) {

        } else {
            needxScale = size.b / height[index];
            needyScale = size.a / width[index];
            scale = true;
        }

        String path = resolution[index];
        g sprite = g.c("minigame/easter/background/"+path);
        sprite.setAnchorPoint(0.5f, 0.5f);
        if (scale)
            sprite.setScale(Math.max(needyScale, needxScale));
        sprite.setPosition(size.b()/2, size.c()/2);
        // Drawn at z -50, behind the panels and buttons at -30 and the board at -10.
        addChild(sprite, -50);
    }

    /**
     * The panel is 15% of screenSize.b() by 30% of screenSize.c() and placed so its top meets the
     * top of the screen. Four text rows are stacked downward from the frame top, each one size.b
     * lower, with the award icon below them.
     */
    private void buildScorePanel()
    {
        org.cocos2d.m.f panelSize = org.cocos2d.m.f.a(CommonUtils.toInt(screenSize.b() * 0.15f), CommonUtils.toInt(screenSize.c() * 0.3f));
        float y = screenSize.c() - screenSize.c() * 0.3f;

        f panel = f.node();
        panel.setAnchorPoint(0,0);
        panel.setPosition(0, y);

        f scoreChild = this.createFrame(panelSize);

        scoreChild.setAnchorPoint(0,0);
        scoreChild.setPosition(0, 0);
        panel.addChild(scoreChild);

        float fontSize = (float)this.screenSize.b() / 50.0f;
        org.cocos2d.m.f size = org.cocos2d.m.f.a(scoreChild.getContentSize().b(), fontSize);
        // Every label shares one size whose height is the font size, so row k sits k font heights
        // below the frame top. Only the first two rows also subtract gap.
        d pursuitLabel = d.a(IslandGameController.getLocalizedStringById(R.string.pursuitpoints), size, d.b.CENTER, "DroidSansMono", (float)this.screenSize.b() / 50.0f);
        d fromLabel = d.a(IslandGameController.getLocalizedStringById((R.string.from)), size, d.b.CENTER, "DroidSansMono", (float)this.screenSize.b() / 50.0f);
        // Shows the award threshold from the board config's "scoreForAward" entry.
        d scoreLabel = d.a(String.valueOf(CommonUtils.toInt(this.hud.board.getConfig().get("scoreForAward"))), size, d.b.CENTER, "DroidSansMono", (float)this.screenSize.b() / 50.0f);
        // Kept in a field so onCellMoved and restartGame can update it later.
        pointsLabel = d.a("0", size, d.b.CENTER, "DroidSansMono", (float)this.screenSize.b() / 50.0f);

        float gap = 0.03f * scoreChild.getContentSize().c();

        pursuitLabel.setAnchorPoint(0,0);
        pursuitLabel.setPosition(scoreChild.getContentSize().b() / 2 - pursuitLabel.getContentSize().b() / 2,
                scoreChild.getContentSize().c() - size.b - gap);
        pursuitLabel.a(org.cocos2d.m.i.a(0, 0, 0));
        panel.addChild(pursuitLabel);

        pointsLabel.setAnchorPoint(0, 0);
        pointsLabel.setPosition(scoreChild.getContentSize().b()/2 - pointsLabel.getContentSize().b()/2, scoreChild.getContentSize().c() - size.b * 2 -gap);
        pointsLabel.a(org.cocos2d.m.i.a(0, 0, 0));
        panel.addChild(pointsLabel);

        fromLabel.setAnchorPoint(0, 0);
        fromLabel.setPosition(scoreChild.getContentSize().b()/2 - fromLabel.getContentSize().b()/2, scoreChild.getContentSize().c() - size.b * 3);
        fromLabel.a(org.cocos2d.m.i.a(0, 0, 0));
        panel.addChild(fromLabel);

        scoreLabel.setAnchorPoint(0, 0);
        scoreLabel.setPosition(scoreChild.getContentSize().b()/2 - scoreLabel.getContentSize().b()/2, scoreChild.getContentSize().c() - size.b * 4);
        scoreLabel.a(org.cocos2d.m.i.a(0, 0, 0));
        panel.addChild(scoreLabel);

        String iconName = (String)this.hud.board.getConfig().get("awardIcon");
        g iconSprite = new g(iconName);
        b item = c.a(iconSprite, new g(iconName), new NoOpCallback() {
            public void invoke(Object sender) {
                onAwardClicked();
            }
        } , "invoke");

        // Sizes the award button to half of panelSize.b(), based on the icon's unscaled content
        // size.
        float scale = (0.5f * panelSize.b()) / iconSprite.getContentSize().b();
        item.setScale(scale);
        a_2 menu = a_2.a();
        menu.addChild(item);

        menu.setAnchorPoint(0.5f, 1);
        // Hangs the menu from its top-centre anchor, two gaps below the bottom of the score label.
        menu.setPosition(scoreChild.getContentSize().b() / 2,
                scoreLabel.getPosition().b - scoreLabel.getContentSize().c() - 2 * gap);
        panel.addChild(menu);

        rootNode.addChild(panel);
    }

    private void buildStepPanel()
    {
        org.cocos2d.m.f panelSize = org.cocos2d.m.f.a(CommonUtils.toInt(screenSize.b() * 0.15f), CommonUtils.toInt(screenSize.c() * 0.15f));
        // Placed directly below the score panel: its top is at 55% + 15% = 70% of screenSize.c(),
        // where the score panel begins.
        float y = screenSize.c() - screenSize.c() * 0.45f;

        f panel = f.node();
        panel.setAnchorPoint(0,0);
        panel.setPosition(0, y);

        f child = this.createFrame(panelSize);
        child.setPosition(0, 0);
        panel.addChild(child);

        d timeLabel = d.a(IslandGameController.getLocalizedStringById(R.string.step_count), "DroidSansMono", (float)this.screenSize.b() / 50.0f);
        // Starts from the board's extraSteps. After that, the listener and restartGame write its
        // value.
        stepLabel = d.a(String.valueOf(this.hud.board.extraSteps), "DroidSansMono", (float)this.screenSize.b() / 50.0f);

        timeLabel.setAnchorPoint(0.5f, 1);
        timeLabel.setPosition(child.getContentSize().b() / 2,
                child.getContentSize().c() - ((child.getContentSize().c() * 0.1f)));
        timeLabel.a(org.cocos2d.m.i.a(0, 0, 0));
        panel.addChild(timeLabel);

        stepLabel.setAnchorPoint(0.5f, 0.5f);
        stepLabel.setPosition(child.getContentSize().b() / 2,
                child.getContentSize().c() / 2 - timeLabel.getContentSize().c() / 2);
        stepLabel.a(org.cocos2d.m.i.a(0, 0, 0));
        panel.addChild(stepLabel);



        rootNode.addChild(panel);
    }

    private void buildBonusPanel()
    {
        org.cocos2d.m.f panelSize = org.cocos2d.m.f.a(CommonUtils.toInt(screenSize.b() * 0.15f), CommonUtils.toInt(screenSize.c() * 0.3f));
        // Occupies 25% to 55% of screenSize.c(), directly below the step panel.
        float y = screenSize.c() - screenSize.c() * 0.75f;

        f panel = f.node();
        panel.setAnchorPoint(0,0);
        panel.setPosition(0, y);

        f child = this.createFrame(panelSize);
        child.setPosition(0, 0);
        panel.addChild(child);

        org.cocos2d.m.f bonusContentSize = org.cocos2d.m.f.a(child.getContentSize().b() * 0.9f, child.getContentSize().c() * 0.8f);
        // Expects at least one name in "bonusCellsNames", since get(0) throws on an empty list.
        // The first icon only serves as the sample for row height.
        ArrayList<String> bonusCells = (ArrayList<String>)this.hud.board.getConfig().get("bonusCellsNames");
        String iconName = "icons/" + ServiceLocator.getInstance().getResourceManager().getIconName(bonusCells.get(0));
        g sampleSprite = new g(iconName);
        int numCells = bonusCells.size();
        for(int i = 0; i < numCells; i++)
        {
            f bonusCell = this.createBonusCell(i, child.getContentSize());
            bonusCell.setAnchorPoint(0, 0);
            // The sprite height cancels out, so each row is the frame height divided by (numCells
            // + 1).
            float bonusCellHeight = (child.getContentSize().c() / ((numCells + 1.0f) * sampleSprite.getContentSize().c()) * sampleSprite.getContentSize().c());
            // The leftover height, H / (numCells + 1), is split into numCells + 1 equal gaps. For
            // H 216 and 3 cells, rows are 54 high with 13.5 gaps, and they start at y 13.5, 81 and
            // 148.5.
            float gap = (child.getContentSize().c() - numCells * bonusCellHeight) / (numCells + 1.0f);
            bonusCell.setPosition(child.getContentSize().b() * 0.1f, bonusCellHeight * i + gap * (i + 1.0f));

            panel.addChild(bonusCell);
        }

        rootNode.addChild(panel);
    }

    private void buildPanels()
    {
        // rootNode holds all three side panels at z -30, so it must exist before the build methods
        // that add to it.
        this.rootNode = f.node();
        this.rootNode.setAnchorPoint(0, 0);
        this.rootNode.setPosition(0, 0);
        this.addChild(rootNode, -30);
        this.buildScorePanel();
        this.buildStepPanel();
        this.buildBonusPanel();
    }

    /**
     * Builds row i from the i-th name in "bonusCellsNames": an icon at z 10, a backing frame at z
     * 1 and a count label at z 20. The label is also registered in countLabels under that name.
     */
    private f createBonusCell(int i, org.cocos2d.m.f size)
    {
        f node = f.node();

        ArrayList<String> bonusCells = (ArrayList<String>)this.hud.board.getConfig().get("bonusCellsNames");
        String bonusName = bonusCells.get(i);
        String iconName = "icons/" + ServiceLocator.getInstance().getResourceManager().getIconName(bonusCells.get(i));
        g iconSprite = new g(iconName);
        iconSprite.setAnchorPoint(0, 0);
        iconSprite.setPosition(0, 0);
        node.addChild(iconSprite, 10);
        int count = bonusCells.size() + 1;
        // Uses the same scale as the row height in buildBonusPanel, so the scaled icon is size.c()
        // / (names + 1) high.
        float scale = size.c() / (count * iconSprite.getContentSize().c());
        iconSprite.setScale(scale);

        String[] frames = {"window/npcWindowNoAvatar_backpanel_bottom_left.png",
                "window/npcWindowNoAvatar_backpanel_bottom_mid.png",
                "window/npcWindowNoAvatar_backpanel_bottom_right.png",
                "window/npcWindowNoAvatar_backpanel_mid_left.png",
                "window/npcWindowNoAvatar_backpanel_center.png",
                "window/npcWindowNoAvatar_backpanel_mid_right.png",
                "window/npcWindowNoAvatar_backpanel_top_left.png",
                "window/npcWindowNoAvatar_backpanel_top_mid.png",
                "window/npcWindowNoAvatar_backpanel_top_right.png"};

        // The frame starts at the icon's horizontal centre and is three quarters of the icon's
        // scaled height, centred vertically on the icon.
        f frame = this.createFrame(org.cocos2d.m.f.a(((int)(size.b() * 0.8f)) - ((int)(iconSprite.getContentSize().b() * scale)) / 2, (int)(iconSprite.getContentSize().c() * scale * 0.75f)), frames);

        frame.setAnchorPoint(0, 0);
        frame.setPosition(iconSprite.getContentSize().b() * scale / 2,
                iconSprite.getContentSize().c() * scale / 2 - frame.getContentSize().c() / 2);
        node.addChild(frame, 1);

        d countLabel = d.a("x" + CommonUtils.toInt(this.getLogic().collectedCounts.get(bonusName)), "DroidSansMono", this.screenSize.b() / 60.0f);
        countLabel.setAnchorPoint(0, 0);
        // A duplicate bonus name replaces the earlier entry, so only the last label built for that
        // name gets updated.
        this.countLabels.put(bonusName, countLabel);
        countLabel.setPosition(scale * iconSprite.getContentSize().c() / 2 + frame.getContentSize().b() / 2 -
                countLabel.getContentSize().b() / 2, frame.getPosition().b + frame.getContentSize().c() / 2 - countLabel.getContentSize().c() / 2);
        countLabel.a(org.cocos2d.m.i.a(0, 0, 0));
        node.addChild(countLabel, 20);

        return node;
    }

    private void buildButtons()
    {
        closeMenu = a_2.a();

        b closeItem = c.a(new g("window/icon_close.png"), new g("window/icon_close.png"), new NoOpCallback() {
            @Override
            public void invoke(Object sender) {
                MinigameLayer.this.onCloseClicked(sender);
            }
        } , "invoke");
        closeItem.setAnchorPoint(0, 0);
        // Flipping both axes mirrors the icon around its anchor. The position is shifted by the
        // item's own size so that, with anchor 0,0, it still lands in the menu's lower-left area.
        closeItem.setScaleX(-1);
        closeItem.setScaleY(-1);
        closeItem.setPosition(closeItem.getContentSize().b(), closeItem.getContentSize().c());
        closeMenu.addChild(closeItem);
        float maxWidth = Math.max(0, closeItem.getContentSize().b());

        c refreshItem = c.a(new g("window/icon_refresh.png"), new g("window/icon_refresh.png"), new NoOpCallback() {
            public void invoke(Object sender) {
                MinigameLayer.this.onRefreshClicked();
            }
        } , "invoke");
        refreshItem.setAnchorPoint(0, 0);
        // The refresh item sits above the close item, and its width also counts toward the menu
        // size.
        refreshItem.setPosition(0, closeItem.getContentSize().c());
        closeMenu.addChild(refreshItem);
        maxWidth = Math.max(maxWidth, refreshItem.getContentSize().b());


        // Scales the whole menu so that its widest item spans 10% of screenSize.b().
        float scale = 0.1f * this.screenSize.b() / maxWidth;

        closeMenu.setAnchorPoint(0, 0);
        closeMenu.setPosition(0, 0);
        closeMenu.setScale(scale);
        this.addChild(closeMenu, -30);
    }

    private void buildInfoButton()
    {
        a_2 menu = a_2.a();
        c item = c.a(new g("window/info_button.png"), new g("window/info_button.png"), new NoOpCallback() {
            public void invoke(Object sender) {
                FaqDialog.showPage("match3_faq.html");
            }
        } , "invoke");
        item.setAnchorPoint(0, 0);
        // The info icon spans 3.5% of screenSize.b(). It is inset from the screenSize.b() and
        // screenSize.c() corner by 1.25 times its scaled size on each axis.
        float scale = 0.035f * this.screenSize.b() / item.getContentSize().b();
        item.setScale(scale);
        item.setPosition(this.screenSize.b() - item.getContentSize().b() * 1.25f * scale, this.screenSize.c() - scale * (item.getContentSize().c() * 1.25f));
        menu.addChild(item);

        menu.setAnchorPoint(0, 0);
        menu.setPosition(0, 0);
        this.addChild(menu, -30);
    }

    /**
     * Empties the board view first, then this layer. Any exception is printed and swallowed so
     * teardown can continue.
     */
    private void clearChildren()
    {
        try {
            if(this.hud != null) {
                this.hud.removeAllChildren(true);
            }

            this.removeAllChildren(true);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean handleKey(int keyCode, KeyEvent event) {
        // Returns true only when the board is not animating.
        return !this.hud.isAnimating();
    }

    /**
     * Clicks during an animation are ignored. A restart is free when the refresh cost is 0 or the
     * game is not finished. Only a finished game with a nonzero cost asks for confirmation and
     * spends energy.
     */
    private void onRefreshClicked() {
        if(!this.hud.isAnimating()) {

            int cost = this.hud.board.getEnergyRefresh();
            boolean finished = this.hud.board.isFinished();

            if(cost == 0)
            {
                this.restartGame();
            }
            else if(!finished)
            {
                this.restartGame();
            }
            else
            {
                String title = IslandGameController.getLocalizedStringById(R.string.splash_game_refresh_title);
                String content = IslandGameController.getLocalizedStringById(R.string.splash_game_refresh_text);
                String yesLabel = IslandGameController.getLocalizedStringById(R.string.buttonYesText) +
                        " " + String.valueOf(cost);
                String noLabel = IslandGameController.getLocalizedStringById(R.string.buttonNoText);

                Bitmap energy = BitmapFactory.decodeResource(org.cocos2d.h.c.h().b().getResources(), R.drawable.energy);

                CountdownDialog.show( title, content, yesLabel,  new CountdownDialog.Callback() {
                    @Override
                    public void onConfirm() {
                        // Energy is checked and deducted before restarting. If there is not enough
                        // energy, the game is left as it is and a notice is shown.
                        if (ServiceLocator.getInstance().canChangeEnergy(-cost)){
                            ServiceLocator.getInstance().changeEnergy(-cost);
                            restartGame();
                        }
                        else{
                            WindowUtils.showNotEnoughEnergy();
                        }
                    }
                }, energy, noLabel, null, null);
            }
        }
    }

    /**
     * Stops the current game without the flag set, empties and rebuilds the board, then resets the
     * points, step and count labels to the restarted logic's values.
     */
    private void restartGame()
    {
        this.getLogic().stopGame(false);
        this.getBoard().removeAllChildren(true);
        this.getBoard().restart();

        if (pointsLabel != null)
            pointsLabel.a("0");
        if (timeLabel != null) {
            int time = this.getLogic().getMaxSteps();
            timeLabel.a("Time:" + time);
        }
        if (stepLabel != null) {
            int stepCount = this.getLogic().getStepCountConfig();
            stepLabel.a(String.valueOf(stepCount));
        }
        this.updateCountLabels();
    }

    /**
     * The board goes in at z -10, above the background and panels.
     */
    private void showBoard()
    {
        this.hud.createCells();
        this.addChild(this.hud, -10);
    }

    /**
     * The teardown is queued rather than run here, so child removal and clearing the static
     * instance happen when the GL thread runs the task.
     */
    @Override
    public void close(final Object sender)
    {
        // tear down on the GL thread
        org.cocos2d.opengl.g.a().a(new org.cocos2d.opengl.g.a_2(){

            @Override
            public void a(GL10 gl) {
                MinigameLayer.this.clearChildren();
                org.cocos2d.h.c.h().m();
                instance = null;
            }
        });
    }

    /**
     * Only shows the possible award while the board is idle.
     */
    private void onAwardClicked()
    {
        if(!this.hud.isAnimating())
        {
            this.getLogic().showPossibleAward();
        }
    }

    /**
     * Skips normal drawing and only calls the registered capture callback, if there is one.
     */
    @Override
    public void draw(GL10 gl) {
        if(this.listener != null) {
            this.listener.onDraw();
        }
    }

    /**
     * Keeps a single callback; each call replaces the previous one, and null turns it off.
     */
    @Override
    public void requestCapture(IslandScene.DrawCallback listener) {
        this.listener = listener;
    }

}
