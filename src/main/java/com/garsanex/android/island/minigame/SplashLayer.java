/*
 * Renders a Minigame board as a grid of 100-unit cell sprites on this layer, animates cells
 * falling in, dropping into gaps and fading out, and turns touches into cell indices for
 * onCellTouch and onCellTap. Sprites are found again only by tag, so each move retags the sprite
 * and its bonus icon at once. lastActionTime is shared state: each animation pushes it one second
 * ahead, and isAnimating and the extra-step delay both read it. setBoard must run before
 * createCells, dropCells or any touch, because all of them dereference board.
 */
package com.garsanex.android.island.minigame;

import android.view.MotionEvent;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.NoOpCallback;
import com.garsanex.android.island.dialogs.MapEffects;

import java.util.ArrayList;
import java.util.Random;

import org.cocos2d.a.d.n;
import org.cocos2d.h.c;

public class SplashLayer extends org.cocos2d.d.a.a_2 {

    public Minigame board;
    public Listener listener;
    /**
     * Read and written only by isDifferentPoint; a null value means no point has been recorded
     * yet.
     */
    public org.cocos2d.m.d lastTouch = null;
    /**
     * Wall-clock milliseconds, set to now + 1000 whenever cells are created or animated, so it
     * marks roughly when the latest animation ends.
     */
    public long lastActionTime;
    /**
     * Receives the star effects from removeCells, at positions mapped out of this layer's local
     * space.
     */
    public org.cocos2d.h.f parentLayer;

    public SplashLayer(org.cocos2d.h.f parentLayer) {
        super();
        this.parentLayer = parentLayer;
    }


    public interface Listener {
        void onStepChanged(int stepCount);
        void onCellMoved(int oldIndex, int newIndex, int cellKind);
        void onBonusCollected(String bonusName);
        void onTimeChanged(int minuteCount);
    }

    /**
     * Replaces the board's listener with one that forwards step and time changes to this layer's
     * listener, if one is set, and also reacts to time running out.
     */
    public void setBoard(Minigame board) {
        this.board = board;
        this.board.setListener(new Minigame.MinigameListener() {
            @Override
            public void onStepChanged(int stepCount) {
                if (listener != null) {
                    listener.onStepChanged(stepCount);
                }
            }

            @Override
            public void onTimeChanged(int minuteCount) {
                if (listener != null) {
                    listener.onTimeChanged(minuteCount);
                }
                // Extra steps are offered only on boards with a step limit, and only once the
                // minute count has gone negative.
                if (SplashLayer.this.board.maxSteps > 0) {
                    if (minuteCount < 0) {
                        // Waits out any running animation plus 100 ms, the same margin isAnimating
                        // uses; e.g. lastActionTime 400 ms ahead gives a delay of 500, and a past
                        // lastActionTime gives 0.
                        long delay = lastActionTime > System.currentTimeMillis() ? (lastActionTime - System.currentTimeMillis()) + 100: 0;
                        SplashLayer.this.board.offerExtraSteps(delay);
                    }
                }
            }
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Builds one sprite per uncleared cell, tagged i * 10 + j, and a background at the cell's
     * final spot (z -5, behind sprites at z 5). A second pass then animates each sprite down h
     * rows into place.
     */
    public void createCells() {
        int w = board.width;
        int h = board.height;
        Cell[][] cells = board.cells;
        for (int i = 0; i < w; i++) {
            for (int j = 0; j < h; j++) {
                // A cleared cell gets no sprite and no background; the cells after it still do.
                if (cells[i][j].cleared) {
                    continue;
                } else {
                    String cellKind = cells[i][j].kind;
                    String cellName = board.getPathPrefix() + cellKind + ".png";
                    org.cocos2d.h.g sprite = new org.cocos2d.h.g(cellName);
                    // e.g. i = 2, j = 3 gives tag 23, which getCellSprite(2, 3) finds again.
                    sprite.setTag(i * 10 + j);
                    sprite.setAnchorPoint(0, 0);
                    // start above the board so the cell can fall into place
                    sprite.setPosition(cellToPosition(i, h + j));
                    addChild(sprite, 5);

                    lastActionTime = System.currentTimeMillis() + 1000;

                    org.cocos2d.h.g bgSprite = new org.cocos2d.h.g("window/cell_bg.png");
                    bgSprite.setAnchorPoint(0, 0);
                    bgSprite.setPosition(i * 100, j * 100);
                    addChild(bgSprite, -5);
                }
            }
        }
        // Runs as a separate pass so every sprite exists before any animation starts;
        // animateSprite keeps the same tag because newTag equals the creation tag.
        for (int i = 0; i < w; i++) {
            for (int j = 0; j < h; j++) {
                if (cells[i][j].cleared) {
                    continue;
                } else {
                    org.cocos2d.h.g sprite = getCellSprite(i, j);
                    if (sprite != null) {
                        org.cocos2d.m.d newPos = org.cocos2d.m.d.a(i * 100, j * 100);
                        animateSprite(sprite, newPos, i * 10 + j, false);
                    }
                }
            }
        }
    }


    /**
     * Returns true and stores the point unless its a and b match the stored point exactly. The
     * first call always returns true.
     */
    public boolean isDifferentPoint(org.cocos2d.m.d point) {
        boolean isDifferentPoint = true;
        if (lastTouch == null) {
            lastTouch = point;
        } else if (lastTouch.a == point.a && lastTouch.b == point.b) {
            isDifferentPoint = false;
        } else {
            lastTouch = point;
        }
        return isDifferentPoint;
    }

    /**
     * Fills cleared cells column by column, walking j upward. Each cleared cell pulls down the
     * nearest uncleared cell above it, and that source is marked cleared so a later j refills it.
     * Example: a column of cleared, X, Y becomes X, Y, then a new random cell.
     */
    public void dropCells() {
        int w = board.width;
        Cell[][] cells = board.cells;
        for (int i = 0; i < w; i++) {
            Cell[] column = cells[i];
            for (int j = 0; j < column.length; j++) {
                Cell bottomCell = column[j];
                // This can still find a sprite for a cleared cell while its removeCells fade is
                // running, since the sprite is only removed when the fade's callback fires.
                org.cocos2d.h.g bottomSprite = getCellSprite(bottomCell.row, bottomCell.column);

                if (bottomCell.cleared) {
                    Cell nextCell = findNextCell(i,j);
                    if (nextCell != null) {
                        org.cocos2d.h.g destSprite = getCellSprite(nextCell.row, nextCell.column);
                        if (bottomSprite != null) {
                            // The falling sprite takes the cleared cell's position and tag, so
                            // getCellSprite for that cell now returns it; the bonus icon moves
                            // with it.
                            moveSprite(destSprite.getTag(), bottomSprite.getPosition(), bottomSprite.getTag(), true);
                        } else {
                            moveSprite(destSprite.getTag(), cellToPosition(bottomCell.row, bottomCell.column), bottomCell.row*10 + bottomCell.column, true);
                        }
                        // The model moves along with the sprite: the kind and bonus go down, and
                        // the source is emptied so findNextCell skips it afterwards.
                        bottomCell.kind = nextCell.kind;
                        bottomCell.bonus = nextCell.bonus;
                        bottomCell.cleared = false;
                        nextCell.cleared = true;
                        nextCell.bonus = null;
                    } else {
                        // nothing left above: spawn a new random cell that falls in from the top
                        String cellKind = board.pickRandomCell();
                        board.cells[i][j].kind = cellKind;
                        board.cells[i][j].cleared = false;
                        assignCellBonus(board.cells[i][j]);
                        String cellName = board.getPathPrefix() + cellKind + ".png";
                        org.cocos2d.h.g sprite = new org.cocos2d.h.g(cellName);
                        sprite.setTag(i*10 + j);
                        sprite.setAnchorPoint(0, 0);
                        sprite.setPosition(cellToPosition(i, board.height + j));
                        addChild(sprite, 5);
                        sprite.runAction(org.cocos2d.a.d.j.b(0.33f, org.cocos2d.m.d.a(i * 100, j * 100)));
                    }
                }
            }
        }
    }

    /**
     * One roll against getFreeStepBonus decides whether any bonus is given, then the board's
     * limits pick its type. With both a step limit and a positive step count, a second roll picks
     * additionalTime. For example, chance 0.1 gives 1% additionalTime and 9% freeStep. When no
     * branch matches (e.g. both counts zero), the cell's bonus is left as it was.
     */
    protected void assignCellBonus(Cell cell) {
        final float chance = board.getFreeStepBonus();
        Random rand = new Random();
        if (rand.nextFloat() < chance) {
            if (board.getMaxSteps() > 0 && board.getStepCount() == 0) {
                cell.bonus = new CellBonus("additionalTime", 1.0f, "splash_additionalTime.png");
            } else if (board.getStepCount() > 0 && board.getMaxSteps() == 0) {
                cell.bonus = new CellBonus("freeStep", 1.0f, "splash_freeStep.png");
            } else if (board.getStepCount() > 0 && board.getMaxSteps() > 0) {
                if (rand.nextFloat() < chance) {
                    cell.bonus = new CellBonus("additionalTime", 1.0f, "splash_additionalTime.png");
                } else {
                    cell.bonus = new CellBonus("freeStep", 1.0f, "splash_freeStep.png");
                }
            }
            // showBonus draws whatever bonus the cell holds and does nothing if it holds none.
            showBonus(cell);
        }
    }

    /**
     * Scans the column from index + 1 toward its end and returns the first uncleared cell, or null
     * if there is none.
     */
    protected Cell findNextCell(int column, int index) {
        Cell[] bottomColumn = board.cells[column];
        for (int i = index+1; i < bottomColumn.length; i++) {
            Cell nextCell = bottomColumn[i];
            if (!nextCell.cleared) {
                return nextCell;
            }
        }
        return null;
    }

    // cell sprites are tagged row * 10 + column; their bonus icons use the same tag + 1000
    public org.cocos2d.h.g getCellSprite(int row, int column) {
        return (org.cocos2d.h.g) getChildByTag(row*10 + column);
    }

    /**
     * The first argument sets the a component: cellToPosition(2, 3) gives (200, 300).
     */
    public org.cocos2d.m.d cellToPosition(int row, int column) {
        return org.cocos2d.m.d.a(row * 100, column * 100);
    }

    protected void moveSprite(int tag, org.cocos2d.m.d newPos, int newTag, boolean moveBonus) {
        org.cocos2d.h.g sprite = (org.cocos2d.h.g) getChildByTag(tag);
        animateSprite(sprite, newPos, newTag, moveBonus);
    }

    /**
     * Starts two actions on the sprite, then retags and repositions it right away, so lookups by
     * the new tag succeed before the animation ends. The first action targets newPos over 0.33;
     * the second is built from 0.33, a target 10 units past newPos in b, then 0.1 and newPos
     * itself. A null sprite is ignored and leaves lastActionTime unchanged.
     */
    protected void animateSprite(org.cocos2d.h.g sprite, org.cocos2d.m.d newPos, int newTag, boolean moveBonus) {
        if (sprite != null) {
            // The old tag is captured before setTag so the bonus icon can still be found under old
            // tag + 1000.
            int tag = sprite.getTag();
            lastActionTime = System.currentTimeMillis() + 1000;
            org.cocos2d.a.d.j action = org.cocos2d.a.d.j.b(0.33f, newPos);
            sprite.runAction(n.a(org.cocos2d.a.d.d.d(0.330f), org.cocos2d.a.d.j.b(0.1f, org.cocos2d.m.d.c(newPos.a, newPos.b+10)),
                    org.cocos2d.a.d.d.d(0.1f), org.cocos2d.a.d.j.b(0.1f, org.cocos2d.m.d.c(newPos.a, newPos.b))));
            sprite.runAction(action);
            sprite.setTag(newTag);
            sprite.setPosition(newPos);
            if (moveBonus) {
                moveBonusSprite(tag, newPos, newTag + 1000);
            }

        }
    }

    /**
     * Moves the icon found under tag + 1000 and retags it to newTag (the caller passes the cell
     * tag + 1000). If no icon exists, nothing happens.
     */
    private void moveBonusSprite(int tag, org.cocos2d.m.d newPos, int newTag) {
        org.cocos2d.h.g bonusSprite = (org.cocos2d.h.g) getChildByTag(tag + 1000);
        if (bonusSprite != null) {
            // Uses the same inset as addBonusSprite; e.g. newPos (200, 300) and a content-size b()
            // of 30 give (255, 315).
            org.cocos2d.m.d pt = org.cocos2d.m.d.a(newPos.a + 100 - bonusSprite.getContentSize().b() - 15, newPos.b + 15);
            org.cocos2d.a.d.j action = org.cocos2d.a.d.j.b(0.33f, pt);
            bonusSprite.runAction(action);
            bonusSprite.setTag(newTag);
            bonusSprite.setPosition(pt);
        }
    }

    /**
     * Stays true until 100 ms after lastActionTime, i.e. 1.1 s after the latest animation started.
     */
    public boolean isAnimating() {
        return lastActionTime + 100 > System.currentTimeMillis();
    }

    public boolean isTouchBlocked() {
        return false;
    }

    public void removeCells(ArrayList<Cell> removableCells) {
        removeCells(removableCells, true);
    }
    /**
     * Acts only on cells already marked cleared; other cells in the list are skipped. Each sprite
     * is given a 0.5 action and then a callback that removes it, so it keeps its tag until then.
     * The bonus icon is removed immediately.
     */
    public void removeCells(ArrayList<Cell> removableCells, boolean draWScore) {
        for (Cell cell : removableCells) {
            if (cell.cleared) {
                int tag = cell.row * 10 + cell.column;
                final org.cocos2d.h.g sprite = (org.cocos2d.h.g) getChildByTag(tag);
                org.cocos2d.h.g bonusSprite = (org.cocos2d.h.g) getChildByTag(tag + 1000);
                if (sprite != null) {
                    sprite.runAction(n.a(
                            org.cocos2d.a.d.g.a(0.5f, 0),
                            org.cocos2d.a.c.a_2.a(new NoOpCallback() {
                                @Override
                                public void invoke() {
                                    sprite.removeSelf();
                                }
                            }, "invoke")));
                    float spriteSize = sprite.getContentSize().b();
                    // Centre of the sprite in the parent's space: with the layer at (40, 60),
                    // scale 0.5, the sprite at (200, 100) and a content size of 100, x = 40 + 250
                    // * 0.5 = 165.
                    float x = getPosition().a + (sprite.getPosition().a + spriteSize * 0.5f) * getScale();
                    float y = getPosition().b + (sprite.getPosition().b + sprite.getContentSize().c() * 0.5f) * getScale();
                    if (draWScore) {
                        MapEffects.addStars(org.cocos2d.m.d.c(x, y), parentLayer);
                    }
                }
                if (bonusSprite != null) {
                    bonusSprite.removeSelf();
                }
            }
        }
    }

    /**
     * Removes any icon already tagged for this cell before adding the new one, so each cell has at
     * most one icon.
     */
    public void showBonus(Cell cell) {
        if (cell.bonus != null) {
            org.cocos2d.h.g bonusSprite = (org.cocos2d.h.g) getChildByTag(cell.row * 10 + cell.column + 1000);
            if (bonusSprite != null) {
                bonusSprite.removeSelf();
            }
            org.cocos2d.m.d cellPosition = cellToPosition(cell.row, cell.column);
            int tag = cell.row * 10 + cell.column + 1000;
            addBonusSprite(cellPosition, cell.bonus.bonusIcon, tag);
        }
    }

    public void showTopBonus() {
        // Acts only when board.cellsA has at least three entries, and then redraws the bonus of
        // its last entry.
        if (board.cellsA.size() >= 3) {
            Cell topCell = board.cellsA.get(board.cellsA.size() - 1);
            if (topCell.bonus != null) {
                org.cocos2d.h.g bonusSprite = (org.cocos2d.h.g) getChildByTag(topCell.row * 10 + topCell.column + 1000);
                if (bonusSprite != null) {
                    bonusSprite.removeSelf();
                }
                org.cocos2d.m.d cellPosition = cellToPosition(topCell.row, topCell.column);
                int tag = topCell.row * 10 + topCell.column + 1000;
                addBonusSprite(cellPosition, topCell.bonus.bonusIcon, tag);
            }
        }
    }

    /**
     * Anchors the icon at the cell's lower-right area: 15 units in from the right edge (using
     * content-size b()) and 15 up from the bottom.
     */
    public void addBonusSprite(org.cocos2d.m.d cellPosition, String iconName, int tag) {
        org.cocos2d.h.g bonusSprite = new org.cocos2d.h.g(iconName);
        bonusSprite.setAnchorPoint(0, 0);
        bonusSprite.setPosition(cellPosition.a + 100 - bonusSprite.getContentSize().b() - 15, cellPosition.b + 15);
        bonusSprite.setTag(tag);
        addChild(bonusSprite, 50);
    }

    /**
     * Places the label at the cell centre (row * 100 + 50, column * 100 + 50) with z 10. The label
     * is given a sequence whose callback removes it, and the pos action is also run on its own.
     */
    public void showFloatingText(int row, int column, String text) {
        final org.cocos2d.h.d textLabel = org.cocos2d.h.d.a(text, "fonts/ARLRDBD.TTF", 40.0f);
        addChild(textLabel, 10);
        textLabel.setAnchorPoint(0.5f,0.5f);
        textLabel.a(org.cocos2d.m.i.a(0, 0, 0));
        textLabel.setPosition(org.cocos2d.m.d.a(row * 100+50.0f, column * 100+50.0f));
        // The target is the centre of the next cell in the b direction, for example (250, 450) for
        // cell (2, 3).
        org.cocos2d.m.d cellPt = cellToPosition(row, column + 1);
        org.cocos2d.a.d.j pos = org.cocos2d.a.d.j.b(0.83000004f, org.cocos2d.m.d.a(cellPt.a + 50,cellPt.b + 50));

        textLabel.runAction(n.a(pos,
                org.cocos2d.a.d.g.a(0.5f, 0),
                org.cocos2d.a.c.a_2.a(new NoOpCallback() {
            @Override
            public void invoke() {
                textLabel.removeSelf();
            }
        }, "invoke")));
        textLabel.runAction(pos);

    }


    public boolean onCellTap(int cellX, int cellY) {
        return false;
    }

    public boolean onCellTouch(int cellX, int cellY) {
        return false;
    }

    /**
     * Hands a touch to onCellTouch only while the board is unfinished, the mapped point is
     * positive in both components, and the point lies inside the board away from the cell edges;
     * otherwise it returns false.
     */
    @Override
    public boolean a(MotionEvent event) {
        boolean result = false;
        if (!board.finished) {
            org.cocos2d.m.d pt = new org.cocos2d.m.d();
            c.h().a(event.getX(), event.getY(), pt);
            if (!(pt.a <= 0) && !(pt.b <= 0)) {
                pt = convertToNodeSpace(pt);
                // Integer division gives the cell index and the remainder gives the offset inside
                // it; e.g. node point (257, 134) gives cell (2, 1) with offsets 57 and 34.
                int cx = CommonUtils.toInt(pt.a) / 100;
                float dx = pt.a % CommonUtils.toFloat(100);
                int cy = CommonUtils.toInt(pt.b) / 100;
                float dy = pt.b % CommonUtils.toFloat(100);
                // A slightly negative point truncates to index 0 and passes this check, but its
                // negative remainder is below 10, so the border test below still rejects it.
                if (cx >= 0 && cy >= 0 && cx < board.width && cy < board.height) {
                    // ignore touches near the cell border
                    if (!(dx < 10 || dx > 90 || dy < 10 || dy > 90)) {
                        result = onCellTouch(cx, cy);
                    }
                }
            }
        }
        return result;
    }

    @Override
    public boolean b(MotionEvent event) {
        return isTouchBlocked();
    }


    @Override
    public boolean d(MotionEvent event) {
        boolean result = false;
        if (!board.finished) {
            org.cocos2d.m.d pt = new org.cocos2d.m.d();
            c.h().a(event.getX(), event.getY(), pt);
            if (!(pt.a <= 0) && !(pt.b <= 0)) {
                pt = convertToNodeSpace(pt);
                int cx = CommonUtils.toInt(pt.a) / 100;
                float dx = pt.a % CommonUtils.toFloat(100);
                int cy = CommonUtils.toInt(pt.b) / 100;
                float dy = pt.b % CommonUtils.toFloat(100);
                if (cx >= 0 && cy >= 0 && cx < board.width && cy < board.height) {
                    // ignore touches near the cell border
                    if (!(dx < 10 || dx > 90 || dy < 10 || dy > 90)) {
                        result = onCellTap(cx, cy);
                    }
                }
            }
        }
        return result;
    }

    @Override
    protected void g_() {
        org.cocos2d.c.d.b().a(this, 50, true);
    }
}
