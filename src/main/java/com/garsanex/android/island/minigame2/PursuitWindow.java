/*
 * Builds a minigame scene around a BoardLayer that holds a SplashGame, and lays out the controls
 * around it: a column of framed panels (combo points, steps or time, a chest button, three rating
 * tiers), a menu with close and refresh buttons, and an optional column of bonus-resource buttons.
 * The constructors run initLayer and then removeChildren, which scales the board, builds the menu
 * and panels and finally adds the board. The board listener, the bonus buttons and the refresh
 * path all write into the shared label fields. Bonus selection is stored in hud.board.achievements
 * and shown by a frame tagged 2222.
 */
package com.garsanex.android.island.minigame2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.NoOpCallback;
import com.garsanex.android.island.CountdownDialog;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.ScreenConstants;
import com.garsanex.android.island.dialogs.BuySliderDialog;
import com.garsanex.android.island.dialogs.WindowUtils;
import com.garsanex.android.island.minigame.MinigameScene;
import com.garsanex.android.island.minigame.SplashLayer;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.a.d.m;
import org.cocos2d.a.d.n;

public class PursuitWindow extends MinigameScene {

    /**
     * Field initializers run before the constructor body, so this size is ready when initLayer and
     * the layout methods read it.
     */
    org.cocos2d.m.f screenSize = org.cocos2d.h.c.h().i();

    protected org.cocos2d.h.f root;
    protected org.cocos2d.g.a_2 menu;

    protected org.cocos2d.h.d pursuitLabel;
    protected org.cocos2d.h.d stepLabel;

    /**
     * Keyed by resource name; filled only by addBonusSection and read by updateResourceLabels, so
     * the refresh does nothing while the map is empty.
     */
    HashMap<String, org.cocos2d.h.d> resourceLabels = new HashMap<>();

    protected int mode;

    /**
     * initLayer must come before removeChildren, because fitToScreen, the sections and showContent
     * all read hud and its board.
     */
    public PursuitWindow(String name, ArrayList<String> order) {
        super(name);
        initLayer(name, order);
        removeChildren();
    }

    public PursuitWindow(String name, ArrayList<String> order, int mod) {
        super(name);
        // mode is assigned before initLayer runs, so anything built there already sees it.
        mode = mod;
        initLayer(name, order);
        removeChildren();
    }

    protected void initLayer(String name, ArrayList<String> order) {
        // getHost and getGame cast hud to BoardLayer and its board to SplashGame, so both objects
        // created here must stay of those types.
        hud = new BoardLayer(name, this);

        hud.setBoard(new SplashGame(name, order));
        hud.setListener(new SplashLayer.Listener() {
            @Override
            public void onCellMoved(int combo, int iStep, int score) {
                // The listener is installed before removeChildren creates the labels, so each
                // callback checks for null in case it fires first.
                if (pursuitLabel != null) {
                    pursuitLabel.a(""+combo);
                }
                if (stepLabel != null) {
                    stepLabel.a(""+score);
                }
            }

            @Override
            public void onTimeChanged(int time) {

            }

            @Override
            public void onStepChanged(int iStep) {
                if (stepLabel != null) {
                    stepLabel.a(""+iStep);
                }
            }

            @Override
            public void onBonusCollected(String bonus) {
                // A collected bonus changes resource counts, so every bonus label is rebuilt from
                // the profile.
                updateResourceLabels();
            }
        });
    }

    private void updateResourceLabels() {
        // The count is read from the level manager and cast to int, so a fractional amount is
        // truncated before it is shown as "x" plus the number.
        for (String item : resourceLabels.keySet()) {
            ResourceManager resourceManager = ServiceLocator.getUserProfile().getLevelManager();
            int count = (int)resourceManager.getResourceCount(item);
            resourceLabels.get(item).a("x" + String.valueOf(count));
        }
    }

    protected void removeChildren() {
        // Order matters: the board is scaled first, the menu and panels are drawn next, and
        // showContent adds the board last.
        fitToScreen();

        createMenu();
        createSections();

        showContent();
    }

    /**
     * Fits a square of side size inside 55% of screenSize.b() by 80% of screenSize.c(), then
     * centers it inside that area. With screenSize.b() 1000, screenSize.c() 600 and a game width
     * of 8: size is min(550, 480) = 480, scale 60, dx (550 − 480)/2 = 35, so off_x = 250 + 35 =
     * 285; dy = 0, so off_y = 60, and the layer is scaled by 0.6.
     */
    public void fitToScreen() {
        int width = getGame().width;
        float size_percent = CommonUtils.toFloat(55f) / 100;
        float height_percent = CommonUtils.toFloat(80) / 100;
        float size = Math.min(size_percent * screenSize.b(), height_percent * screenSize.c());
        float scale = size / width;
        float dx = (size_percent * screenSize.b() - width * scale) / 2;
        final float off_x = screenSize.b() * 0.25f + dx;
        float dy = (height_percent * screenSize.c() - width * scale) / 2;
        final float off_y = screenSize.c() * 0.1f + dy;
        hud.setAnchorPoint(0, 0);
        hud.setPosition(off_x, off_y);
        // The layer scale is scale/100 rather than scale, so the board's own units are taken to be
        // 100 points per game unit.
        hud.setScale(scale / 100);
    }

    /**
     * The top panel of the left column: 15% by 18% of the screen, placed at 82% of screenSize.c()
     * so it ends at the top.
     */
    private void addPursuitSection() {
        float width_percent = 0.15f;
        float height_percent = 0.18f;
        org.cocos2d.m.f size = org.cocos2d.m.f.a(CommonUtils.toInt(screenSize.b()*width_percent), CommonUtils.toInt(screenSize.c()*height_percent));
        float off_y = screenSize.c()*0.82f;

        org.cocos2d.h.f section = org.cocos2d.h.f.node();
        section.setAnchorPoint(0, 0);
        section.setPosition(0, off_y);

        org.cocos2d.h.f item = createFrame(size);
        item.setAnchorPoint(0, 0);
        item.setPosition(0, 0);
        section.addChild(item);

        // Both texts are sized at screenSize.b()/50, so they grow with the screen and not with the
        // frame.
        org.cocos2d.h.d labelText = org.cocos2d.h.d.a(IslandGameController.getLocalizedStringById(R.string.pursuitpoints), "DroidSansMono", screenSize.b()/50);
        pursuitLabel = org.cocos2d.h.d.a("0", "DroidSansMono", screenSize.b()/50);


        labelText.setAnchorPoint(0.5f, 1);
        // The caption hangs from 10% below the frame's top edge; the value is centred beneath it,
        // moved down by half the caption height so the two do not overlap.
        labelText.setPosition(item.getContentSize().b()/2,
                item.getContentSize().c()-item.getContentSize().c()*0.1f);
        labelText.a(org.cocos2d.m.i.a(0, 0, 0));

        pursuitLabel.setAnchorPoint(0.5f, 0.5f);
        pursuitLabel.setPosition(item.getContentSize().b()/2,
                item.getContentSize().c()/2-labelText.getContentSize().c()/2);
        pursuitLabel.a(org.cocos2d.m.i.a(0, 0, 0));

        section.addChild(pursuitLabel);
        section.addChild(labelText);
        root.addChild(section);
    }

    /**
     * Same layout as the pursuit panel, placed at 64% of screenSize.c() so it sits directly below
     * it.
     */
    private void addStepSection() {
        float width_percent = 0.15f;
        float height_percent = 0.18f;
        org.cocos2d.m.f size = org.cocos2d.m.f.a(CommonUtils.toInt(screenSize.b()*width_percent), CommonUtils.toInt(screenSize.c()*height_percent));
        float off_y = screenSize.c()*0.64f;

        org.cocos2d.h.f section = org.cocos2d.h.f.node();
        section.setAnchorPoint(0, 0);
        section.setPosition(0, off_y);

        org.cocos2d.h.f item = createFrame(size);
        item.setPosition(0, 0);
        section.addChild(item);

        org.cocos2d.h.d labelText = org.cocos2d.h.d.a(IslandGameController.getLocalizedStringById(R.string.step_count), "DroidSansMono", screenSize.b()/50);
        // The initial value is the board's extraSteps; a game that uses time replaces both texts
        // just below.
        stepLabel = org.cocos2d.h.d.a(String.valueOf(hud.board.extraSteps), "DroidSansMono", screenSize.b()/50);

        // a game without a step limit shows its time instead
        if (getGame().getStepCount() == 0 && getGame().getMaxSteps() > 0) {
            labelText.a(""+IslandGameController.getLocalizedStringById(R.string.minigame_time_label));
            stepLabel.a(getGame().getMaxSteps() + "");
        }

        labelText.setAnchorPoint(0.5f, 1);
        labelText.setPosition(item.getContentSize().b()/2,
                item.getContentSize().c() - item.getContentSize().c() * 0.1f);
        labelText.a(org.cocos2d.m.i.a(0, 0, 0));
        section.addChild(labelText);

        stepLabel.setAnchorPoint(0.5f, 0.5f);
        stepLabel.setPosition(item.getContentSize().b() / 2,
                item.getContentSize().c() / 2 - labelText.getContentSize().c() / 2);
        stepLabel.a(org.cocos2d.m.i.a(0, 0, 0));
        section.addChild(stepLabel);

        root.addChild(section);
    }

    /**
     * A taller panel (30% of screenSize.c()) at 34%, holding a chest button that opens the
     * possible-award view through onPlayPressed.
     */
    protected void addGainSection() {
        float width_percent = 0.15f;
        float height_percent = 0.3f;
        int bWidth = CommonUtils.toInt(screenSize.b()*width_percent);
        org.cocos2d.m.f size = org.cocos2d.m.f.a(bWidth, CommonUtils.toInt(screenSize.c()*height_percent));
        float off_y = screenSize.c()*0.34f;

        org.cocos2d.h.f section = org.cocos2d.h.f.node();
        section.setAnchorPoint(0, 0);
        section.setPosition(0, off_y);

        org.cocos2d.h.f item = createFrame(size);
        item.setPosition(0, 0);
        section.addChild(item);

        org.cocos2d.h.d labelText = org.cocos2d.h.d.a(IslandGameController.getLocalizedStringById(R.string.Gain), "DroidSansMono", screenSize.b()/40);
        labelText.setAnchorPoint(0.5f, 1);
        labelText.setPosition(item.getContentSize().b()/2,
                 item.getContentSize().c() - item.getContentSize().c() * 0.1f);
        labelText.a(org.cocos2d.m.i.a(0, 0, 0));
        section.addChild(labelText);

        org.cocos2d.g.a_2 pushMenu = org.cocos2d.g.a_2.a();
        String spriteFile = ((SplashGame)hud.board).getChestIcon();
        org.cocos2d.h.g spriteNormal = new org.cocos2d.h.g(spriteFile);
        org.cocos2d.h.g spritePressed = new org.cocos2d.h.g(spriteFile);
        org.cocos2d.g.b pushButton = org.cocos2d.g.c.a(spriteNormal, spritePressed, new NoOpCallback() {
            @Override
            public void invoke(Object arg) {
                onPlayPressed();
            }
        }, "invoke");
        // Scales the chest sprite to 70% of the panel width; for example, with bWidth 150 and a
        // sprite 100 wide the factor is 1.05.
        final float scale = bWidth * 0.7f / spriteNormal.getContentSize().b();
        pushButton.setAnchorPoint(0.5f, 0.5f);
        pushButton.setScale(scale);
        pushButton.setPosition(item.getContentSize().b() / 2,
                item.getContentSize().c() / 2 - labelText.getContentSize().c() / 2);
        pushMenu.addChild(pushButton);
        pushMenu.setAnchorPoint(0, 0);
        pushMenu.setPosition(0, 0);
        section.addChild(pushMenu);

        root.addChild(section);
    }

    /**
     * Builds the bottom panel (34% of screenSize.c()) holding the three rating tiers stacked from
     * the bottom.
     */
    protected void releaseScene() {
        float width_percent = 0.15f;
        float height_percent = 0.34f;
        int bWidth = CommonUtils.toInt(screenSize.b()*width_percent);
        org.cocos2d.m.f size = org.cocos2d.m.f.a(bWidth, CommonUtils.toInt(screenSize.c()*height_percent));

        org.cocos2d.h.f section = org.cocos2d.h.f.node();
        section.setAnchorPoint(0, 0);
        section.setPosition(0, 0);

        org.cocos2d.h.f item = createFrame(size);
        item.setPosition(0, 0);
        section.addChild(item);

        org.cocos2d.m.f counterSize = org.cocos2d.m.f.a(item.getContentSize().b()*0.9f, item.getContentSize().c()*0.8f);

        // The first rating icon is loaded only to get the height used to spread the three rows;
        // config "rating_icon" must hold at least three names, since createRatingItem reads
        // indexes 0 to 2.
        String iconName = ((ArrayList<String>)hud.board.getConfig().get("rating_icon")).get(0);
        org.cocos2d.h.g spriteNormal = new org.cocos2d.h.g(iconName);

        for (int i = 0; i < 3; i ++) {
            org.cocos2d.h.f node = createRatingItem(i, item.getContentSize());
            node.setAnchorPoint(0, 0);
            // Each icon is scaled to a quarter of the frame height, leaving room for four equal
            // gaps. With a frame height of 300 and an icon height of 50: dx 1.5, width 75, space
            // (300 − 225)/4 = 18.75, so the rows start at 18.75, 112.5 and 206.25.
            float dx = item.getContentSize().c() / (4 * spriteNormal.getContentSize().c());
            float width = dx * spriteNormal.getContentSize().c();
            float space = (item.getContentSize().c() - 3 * width) / 4;

            node.setPosition(item.getContentSize().b() * 0.1f, width * i + space * (i + 1));
            section.addChild(node);
        }
        root.addChild(section);
    }

    /**
     * All panels go under one root at z −30, below the board layer added at −10 in showContent.
     * Their vertical ranges (0–0.34, 0.34–0.64, 0.64–0.82, 0.82–1.0 of screenSize.c()) fill the
     * column with no gaps.
     */
    protected void createSections() {
        root = org.cocos2d.h.f.node();
        root.setAnchorPoint(0, 0);
        root.setPosition(0, 0);
        addChild(root, -30);

        addPursuitSection();
        addStepSection();
        addGainSection();
        releaseScene();
    }

    /**
     * One rating row: the icon, a bar starting at the icon's horizontal centre, and the score
     * threshold centred on that bar. Z-orders 1, 10 and 20 put the bar behind the icon and the
     * text on top of both.
     */
    private org.cocos2d.h.f createRatingItem(int index, org.cocos2d.m.f frameSize) {
        org.cocos2d.h.f inner = org.cocos2d.h.f.node();
        HashMap<String, Object> config = hud.board.getConfig();

        String filename = ((ArrayList<String>)config.get("rating_icon")).get(index);
        org.cocos2d.h.g icon = new org.cocos2d.h.g(filename);
        icon.setAnchorPoint(0,0);
        icon.setPosition(0, 0);
        inner.addChild(icon, 10);

        // Uses the same quarter-height factor as releaseScene, so the row heights there match the
        // icons drawn here.
        final float dx = frameSize.c() / (4 * icon.getContentSize().c());

        icon.setScale(dx);

        String[] files = {
                "window/npcWindowNoAvatar_backpanel_bottom_left.png",
                "window/npcWindowNoAvatar_backpanel_bottom_mid.png",
                "window/npcWindowNoAvatar_backpanel_bottom_right.png",
                "window/npcWindowNoAvatar_backpanel_mid_left.png",
                "window/npcWindowNoAvatar_backpanel_center.png",
                "window/npcWindowNoAvatar_backpanel_mid_right.png",
                "window/npcWindowNoAvatar_backpanel_top_left.png",
                "window/npcWindowNoAvatar_backpanel_top_mid.png",
                "window/npcWindowNoAvatar_backpanel_top_right.png"
        };

        // The bar width is 80% of the frame width minus half the scaled icon width, and its height
        // is 75% of the scaled icon height. It is positioned so it is centred on the icon
        // vertically.
        org.cocos2d.h.f rectangle = createFrameFromFiles(org.cocos2d.m.f.a((int)(frameSize.b()*0.8f) - (int)(icon.getContentSize().b()*dx)/2,
                (int)(icon.getContentSize().c()*dx*0.75f)), files);
        rectangle.setAnchorPoint(0, 0);
        rectangle.setPosition(icon.getContentSize().b()*dx/2, icon.getContentSize().c()*dx/2 - rectangle.getContentSize().c()/2);
        inner.addChild(rectangle, 1);

        ArrayList<Integer> scores = (ArrayList<Integer>)config.get("score_interval");
        // The index is clamped to the last entry of "score_interval", so with two thresholds the
        // third tier repeats the second value.
        org.cocos2d.h.d title = org.cocos2d.h.d.a(""+scores.get(Math.min(index, scores.size()-1)).intValue(), "DroidSansMono", screenSize.b()/60);
        title.setAnchorPoint(0, 0);
        title.setPosition(rectangle.getContentSize().b()/2 + icon.getContentSize().c()*dx/2 - title.getContentSize().b()/2,
                rectangle.getPosition().b + rectangle.getContentSize().c()/2 - title.getContentSize().c()/2);
        title.a(org.cocos2d.m.i.a(0, 0, 0));
        inner.addChild(title, 20);

        return inner;
    }


    /**
     * Builds a column of buttons, one per resource in config "bonusResources", each with a count
     * label and an info button; nothing is added when the list is null or empty. The first loop
     * creates the buttons and labels and measures them; the second loop lays them out once the
     * widest label is known.
     */
    protected void addBonusSection() {
        org.cocos2d.h.f section = org.cocos2d.h.f.node();

        ArrayList<String> bonusResources = (ArrayList<String>)hud.board.getConfig().get("bonusResources");
        if (bonusResources == null || bonusResources.size() == 0)
            return;

        // Buttons and the selection frame are drawn 1.3 times the board layer's scale, so they
        // track the board's size.
        final float scale = 1.3f * hud.getScale();
        ResourceManager resourceManager = ServiceLocator.getUserProfile().getLevelManager();

        HashMap<String, org.cocos2d.g.c> buttons = new HashMap<>();
        float dx = 0;
        float dy = 0;
        int count = bonusResources.size();
        float maxDx = 0;
        float maxDy = 0;
        int i = 0;
        for (final String resource : bonusResources) {
            String filename = "icons/" + resourceManager.getResourceIcon(resource);
            // A copy of the bonus map is made for each button and tagged with its resource name;
            // that single instance is what selectResource stores and later compares by identity.
            final HashMap<String, Object> bonus = new HashMap<>(resourceManager.getMiniGameBonus(resource));
            bonus.put("resource", resource);
            int resourceCount = (int) ServiceLocator.getUserProfile().getLevelManager().getResourceCount(resource);

            org.cocos2d.h.g sprite_not_empty = new org.cocos2d.h.g(filename);
            org.cocos2d.h.g sprite_not_empty2 = new org.cocos2d.h.g(filename);

            final float dx2 = sprite_not_empty.getContentSize().b()*scale;
            final float dy2 = sprite_not_empty.getContentSize().c()*scale;
            // screen position of this button, used to place the selection frame
            final org.cocos2d.m.d pos = org.cocos2d.m.d.c(screenSize.b()-dx2/2, dy2/2 + (screenSize.c()/2 - count*dy2/2 + i*dy2));
            org.cocos2d.g.c bck = org.cocos2d.g.c.a(sprite_not_empty, sprite_not_empty2, new NoOpCallback() {
                @Override
                public void invoke(Object arg) {
                    selectResource(bonus, pos, scale, null);
                }
            }, "invoke");

            org.cocos2d.h.d title = org.cocos2d.h.d.a("x"+String.valueOf(resourceCount), "DroidSansMono", screenSize.b()/60);
            bck.setScale(scale);

            // dx and dy are overwritten for each button, so the layout below uses the last
            // button's scaled size for every row.
            dx = bck.getContentSize().b()*scale;
            dy = bck.getContentSize().c()*scale;

            buttons.put(resource, bck);

            title.a(org.cocos2d.m.i.a(0, 0, 0));

            maxDx = Math.max(maxDx, title.getContentSize().b());
            maxDy = Math.max(maxDy, title.getContentSize().c());
            resourceLabels.put(resource, title);

            i++;
        }

        int border = (int)(ScreenConstants.DENSITY*20);

        // The backing frame is as wide as the widest label plus one button plus the border, and as
        // tall as count rows plus the border.
        org.cocos2d.h.f back = createFrame(org.cocos2d.m.f.a(maxDx + dx + border, (int)(count*dy) + border));
        back.setAnchorPoint(0, 0.5f);
        back.setPosition(-border/2, (int)(count*dy/2) );
        section.addChild(back);

        i = 0;
        for (final String resource : bonusResources) {
            org.cocos2d.h.d titile = resourceLabels.get(resource);
            org.cocos2d.g.c bck = buttons.get(resource);

            org.cocos2d.h.f node = org.cocos2d.h.f.node();
            // Rows are stacked from the bottom, dy apart, in the same order as the list.
            node.setPosition(10, i * dy);

            titile.setAnchorPoint(0.5f, 0.5f);
            titile.setScale(scale);
            titile.setPosition(maxDx / 2, dy/2);
            node.addChild(titile);

            org.cocos2d.g.a_2 pushMenu = org.cocos2d.g.a_2.a();
            pushMenu.setPosition(0, 0);

            bck.setAnchorPoint(0.5f, 0.5f);
            // The button sits to the right of the label column, 10 points inward to offset the
            // row's x of 10.
            bck.setPosition(dx / 2 + maxDx - 10, dy / 2);
            pushMenu.addChild(bck);

            node.addChild(pushMenu);


            org.cocos2d.h.g infoIcon = new org.cocos2d.h.g("window/info_button.png");
            org.cocos2d.h.g infoIcon2 = new org.cocos2d.h.g("window/info_button_press.png");
            // The game is paused while the item window is open, and either dialog outcome resumes
            // it.
            org.cocos2d.g.c infoButton = org.cocos2d.g.c.a(infoIcon, infoIcon2, new NoOpCallback() {
                @Override
                public void invoke(Object arg) {
                    getGame().pause();
                    WindowUtils.showItemWindowWithCallback(resource, null, true, new WindowUtils.DualCallback() {
                        @Override
                        public void onFirst() {
                            getGame().resume();
                        }

                        @Override
                        public void onSecond() {
                            getGame().resume();
                        }
                    });
                }
            }, "invoke");
            // The info icon is scaled so its larger side is 40% of a button's width, then pinned
            // by its top-right corner to the row's top-right.
            final float scale2 = 0.4f*dx / Math.max(infoIcon.getContentSize().b(), infoIcon.getContentSize().c());
            infoButton.setScale(scale2);
            infoButton.setAnchorPoint(1, 1);
            infoButton.setPosition(maxDx + dx - 10, dy);

            org.cocos2d.g.a_2 pushMenu2 = org.cocos2d.g.a_2.a();
            pushMenu2.setPosition(0, 0);

            pushMenu2.addChild(infoButton);
            node.addChild(pushMenu2);

            section.addChild(node);
            i ++;
        }
        section.setAnchorPoint(0, 0.5f);
        // The section is moved so its right side lines up with the screen edge, and it is shifted
        // down by one and a half rows from the middle of screenSize.c().
        section.setPosition(screenSize.b() - dx - maxDx, screenSize.c()/2 - dy*3/2);

        addChild(section, -30);
    }

    /**
     * Taps are ignored while the board animates. If the player owns the resource, a tap toggles it
     * as the active bonus. Without it, the selection is cleared and either an item window (when
     * maxSteps > 0) or a purchase slider is shown.
     */
    private void selectResource(HashMap<String, Object> bonus,
                                org.cocos2d.m.d pos,
                                float scale,
                                org.cocos2d.h.f parent) {
        if (!hud.isAnimating()) {
            // A map without "resource" acts as a plain clear request: no bonus stays active and
            // the frame is removed.
            if (!bonus.containsKey("resource")) {
                hud.board.achievements = null;
                removeAllChildrenByTag(2222, true);
                return;
            }

            String resource = (String)bonus.get("resource");
            final ResourceManager resourceManager = ServiceLocator.getUserProfile().getLevelManager();
            boolean hasResource = resourceManager.hasResourceCount(resource, 1);

            if (hasResource) {
                // a second tap on the selected bonus deselects it
                if (hud.board.achievements == bonus) {
                    hud.board.achievements = null;
                    removeAllChildrenByTag(2222, true);
                }
                else {
                    hud.board.achievements = bonus;
                    showHighlight(pos, scale, parent);
                }
            }
            else {
                hud.board.achievements = null;
                removeAllChildrenByTag(2222, true);

                // With a positive maxSteps the game is paused while the window shows and resumed
                // on either outcome; otherwise the purchase slider opens without pausing.
                if (getGame().maxSteps > 0) {
                    getGame().pause();
                    WindowUtils.showItemWindowWithCallback(resource, null, true, new WindowUtils.DualCallback() {
                        @Override
                        public void onFirst() {
                            getGame().resume();
                        }

                        @Override
                        public void onSecond() {
                            getGame().resume();
                        }
                    });

                }
                else {

                    BuySliderDialog.ConfirmCallback callback = new BuySliderDialog.ConfirmCallback() {
                        @Override
                        public void onPurchased() {
                            // Purchase completion is posted through runOnUiThread before the count
                            // labels are refreshed, so the labels are updated from that thread.
                            org.cocos2d.h.c.h().b().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateResourceLabels();
                                }
                            });
                        }
                    };
                    // The slider is given the item's secondary price and the roll duration derived
                    // from that price.
                    int price = GameConfig.getItemSecondaryPrice(resource);
                    BuySliderDialog.showWithOptions(resource,
                            price,
                            1,
                            resourceManager.getRollDurationShort(price),
                            2,
                            callback);
                }
            }
        }
    }

    private void showHighlight(org.cocos2d.m.d pos, float scale, org.cocos2d.h.f parent) {
        // Clearing tag 2222 first means this path only ever leaves one selection frame in place.
        removeAllChildrenByTag(2222, true);

        // Uses the same scale as the bonus buttons and is centred on the button position worked
        // out in addBonusSection.
        org.cocos2d.h.g selected = new org.cocos2d.h.g("minigame/easter/match3_cell_frame.png");
        selected.setTag(2222);
        selected.setAnchorPoint(0.5f, 0.5f);
        selected.setPosition(pos.a, pos.b);
        selected.setScale(scale);

        // pulsing selection frame
        n seq = n.a(
                m.a(0.25f, 1f * scale),
                m.a(0.25f, 1.1f * scale)
        );
        seq.a(2222);

        selected.runAction(org.cocos2d.a.a.c.a(seq));

        // z 50 puts the frame above the board (−10) and the panels and menu (−30).
        if (parent != null)
            parent.addChild(selected, 50);
        else
            addChild(selected, 50);
    }


    /**
     * Close and refresh buttons both sit at a negative x equal to their width, so they end at the
     * menu origin, which is placed at screenSize.b().
     */
    protected void createMenu() {
        menu = org.cocos2d.g.a_2.a();

        org.cocos2d.g.b close = org.cocos2d.g.c.a(new org.cocos2d.h.g("window/icon_close.png"),
                new org.cocos2d.h.g("window/icon_close.png"), new NoOpCallback() {
            @Override
            public void invoke(Object arg) {
                confirmExit(arg);
            }
        }, "invoke");
        close.setAnchorPoint(0, 0);
        menu.addChild(close);

        float dx =  Math.max(0, close.getContentSize().b());

        org.cocos2d.g.c menuItemRefresh = org.cocos2d.g.c.a(new org.cocos2d.h.g("window/icon_refresh.png"),
                new org.cocos2d.h.g("window/icon_refresh.png"), new NoOpCallback() {
            @Override
            public void invoke(Object arg) {
                onRefreshClicked();
            }
        }, "invoke");
        menuItemRefresh.setAnchorPoint(0, 0);
        menuItemRefresh.setPosition(-menuItemRefresh.getContentSize().b(), 0);
        menu.addChild(menuItemRefresh);

        dx =  Math.max(dx, menuItemRefresh.getContentSize().b());

        // d makes the wider of the two icons span 10% of screenSize.b().
        float d = screenSize.b() * 0.1f/dx;

        // The close y is divided by d because the menu is scaled by d: (screenSize.c()/d − h)·d =
        // screenSize.c() − h·d, so the scaled button's top lines up with screenSize.c(), while
        // refresh stays at y 0.
        close.setPosition(-close.getContentSize().b(),
                screenSize.c()/d - close.getContentSize().c());

        menu.setAnchorPoint(0, 0);
        menu.setPosition(screenSize.b(), 0);
        menu.setScale(d);

        addChild(menu, -30);
    }

    /**
     * An unfinished game resets for free. A finished one asks for confirmation and, only if the
     * profile can afford it, deducts energyRefresh before resetting; otherwise the
     * not-enough-energy window is shown.
     */
    protected void onRefreshClicked() {
        // Read before the branch and kept final so the dialog callback charges the amount that the
        // button text shows.
        final int energyRefresh = ((SplashGame)hud.board).getEnergyRefresh();
        if (!((SplashGame)hud.board).isFinished()) {
            resetGame();
        }
        else {
            final Bitmap bmp = BitmapFactory.decodeResource(org.cocos2d.h.c.h().b().getResources(), R.drawable.energy);
            String title = IslandGameController.getLocalizedStringById(R.string.splash_game_refresh_title);
            String text = IslandGameController.getLocalizedStringById(R.string.splash_game_refresh_text);
            String button1 = IslandGameController.getLocalizedStringById(R.string.buttonYesText) + " " + String.valueOf(energyRefresh);
            String button2 = IslandGameController.getLocalizedStringById(R.string.buttonNoText);
            CountdownDialog.show(title, text, button1, new CountdownDialog.Callback() {
                @Override
                public void onConfirm() {
                    if (ServiceLocator.getUserProfile().canChangeEnergy(-energyRefresh)) {
                        ServiceLocator.getUserProfile().changeEnergy(-energyRefresh);
                        resetGame();
                    }
                    else {
                        WindowUtils.showNotEnoughEnergy();
                    }
                }
            }, bmp, button2, null, null);
        }

    }

    protected SplashGame getGame() {
        return (SplashGame)(getHost().board);
    }

    protected BoardLayer getHost() {
        return (BoardLayer)hud;
    }

    /**
     * Ends the current game, clears the host's nodes and rebuilds them, then resets the pursuit
     * text to 0 and the step text to getStepCountConfig.
     */
    protected void resetGame() {
        ((SplashGame)(getHost().board)).finish();
        getHost().removeAllChildren(true);
        getHost().refresh();
        if (pursuitLabel != null) {
            pursuitLabel.a("0");
        }
        if (stepLabel != null) {
            int maxSteps = getGame().getStepCountConfig();
            stepLabel.a(""+maxSteps);
        }
    }

    /**
     * Cells are created before the layer joins the scene at z −10, above the panels and menu at
     * −30.
     */
    protected void showContent() {
        getHost().createCells();
        addChild(hud, -10);
    }

    /**
     * Ignored while the board animates; the game is paused before the possible award is shown.
     */
    protected void onPlayPressed() {
        if (!getHost().isAnimating()) {
            getGame().pause();
            getGame().showPossibleAward();
        }
    }
}
