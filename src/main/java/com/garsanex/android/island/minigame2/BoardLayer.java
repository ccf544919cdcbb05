/*
 * Drives the board of a chain-matching minigame: taps extend or shorten a path of selected cells
 * and draw rotated line sprites between them. When a touch ends, the layer either submits the path
 * or applies a bonus that is armed at the last touched cell. Each removal adds to the score, extra
 * steps and step limit in the SplashGame model. The layer then removes and drops the cell sprites
 * and offers extra steps after a delay derived from lastActionTime. After each processed touch,
 * the board is regenerated if no valid moves remain. Cell sprites are looked up by tag 10*x+y and
 * bonus icons by that tag plus 1000; path lines share tag 111 and are mirrored in hintMarkers.
 */
package com.garsanex.android.island.minigame2;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.bonus2.BonusTable;
import com.garsanex.android.island.bonus2.RewardItem;
import com.garsanex.android.island.dialogs.MapEffects;
import com.garsanex.android.island.minigame.Cell;
import com.garsanex.android.island.minigame.CellBonus;
import com.garsanex.android.island.minigame.SplashLayer;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;

import org.cocos2d.a.d.k;
import org.cocos2d.a.d.m;
import org.cocos2d.a.d.n;
import org.cocos2d.h.f;
import org.cocos2d.h.g;
import org.cocos2d.m.d;

/**
 * Layer with board (gameplay).
 */
public class BoardLayer extends SplashLayer
{
    private final int maxTurns = 100;

    /**
     * Holds the path-line sprites in the order they were added, so the last one can be taken off
     * when the path steps back. It must stay in step with the children tagged 111, which is why
     * both are always cleared together.
     */
    private ArrayList<g> hintMarkers = new ArrayList<g>();

    public BoardLayer(String mode, f parent)
    {
        super(parent);

        // Touch input must be enabled for the cell touch and tap handlers to be called at all.
        this.setTouchEnabled(true);
    }

    @Override
    public boolean onCellTouch(int x, int y)
    {
        // The achievements map is non-null only while a bonus is armed. Recording the touched
        // coordinates here lets isTouchBlocked apply the bonus at that cell when the touch ends.
        if (game.achievements != null)
        {
            game.achievements.put("x",x);
            game.achievements.put("y",y);
        }

        return true;
    }

    @Override
    public boolean onCellTap(int x, int y)
    {
        // The isDifferentPoint guard keeps a repeated tap on the same point from selecting or
        // undoing twice; such a tap returns false.
        if(this.isDifferentPoint(d.a(x, y)))
        {
            Cell cell = game.cells[x][y];

            // On success the new cell is already the last entry of cellsA, which is why the
            // previous cell is read at index size-2 below.
            if(this.getGame().selectCell(cell))
            {
                // Animate selection of last item after success.
                g spriteCell = (g)this.getChildByTag(x * 10 + y);
                spriteCell.runAction(
                        k.a(n.a(
                                m.a(0.25f, 1.1f),
                                m.a(0.25f, 1.0f)
                        ), 1));

                SoundManager.playEffect(R.raw.click_wrong);

                // A line is drawn only from the second selected cell onward, because the first
                // cell has no predecessor to connect to.
                if (getGame().cellsA.size() > 1)
                {
                    // Add line to mark path.

                    Cell lastCell = this.getGame().cellsA.get(this.getGame().cellsA.size() - 2);
                    g spriteLastCell = (g)this.getChildByTag(lastCell.x * 10 + lastCell.y);

                    // Adding 50 to both coordinates starts the line from a point offset from the
                    // previous cell's sprite position rather than from its origin.
                    float x1 = spriteLastCell.getPosition().a + 50.0f;
                    float y1 = spriteLastCell.getPosition().b + 50.0f;
                    String hintSpriteName = "";
                    float angle = 0;

                    // The direction from the previous cell to this one picks a straight or
                    // diagonal line sprite and an angle in 45-degree steps. For example, x one
                    // greater and y one smaller than the previous cell gives the diagonal sprite
                    // at 45 degrees.
                    if (x > lastCell.x && y == lastCell.y)
                    {
                        hintSpriteName = this.getGame().getPathLine();
                        angle = 0;
                    }
                    else if (x > lastCell.x && y < lastCell.y)
                    {
                        hintSpriteName = this.getGame().getDiagonalPathLine();
                        angle = 45;
                    }
                    else if (x == lastCell.x && y < lastCell.y)
                    {
                        hintSpriteName = this.getGame().getPathLine();
                        angle = 90;
                    }
                    else if (x < lastCell.x && y < lastCell.y)
                    {
                        hintSpriteName = this.getGame().getDiagonalPathLine();
                        angle = 135;
                    }
                    else if (x < lastCell.x && y == lastCell.y)
                    {
                        hintSpriteName = this.getGame().getPathLine();
                        angle = 180;
                    }
                    else if (x < lastCell.x && y > lastCell.y)
                    {
                        hintSpriteName = this.getGame().getDiagonalPathLine();
                        angle = 225;
                    }
                    else if (x == lastCell.x && y > lastCell.y)
                    {
                        hintSpriteName = this.getGame().getPathLine();
                        angle = 270;
                    }
                    else if (x > lastCell.x && y > lastCell.y)
                    {
                        hintSpriteName = this.getGame().getDiagonalPathLine();
                        angle = 315;
                    }

                    g spriteHint = new g(hintSpriteName);
                    spriteHint.setTag(111); // to remove all hint lines on submit.
                    // With the anchor on the left edge at mid-height, the rotation swings the line
                    // around its start point at the previous cell.
                    spriteHint.setAnchorPoint(0.0f, 0.5f);
                    spriteHint.setRotation(angle);
                    spriteHint.setPosition(x1, y1);
                    this.addChild(spriteHint, -1);
                    hintMarkers.add(spriteHint);
                }
            } else {
                // Failed to select -> try to step back along the path.
                if (this.getGame().undoSelect(cell, true))
                {
                    if (hintMarkers.size() > 0)
                    {
                        SoundManager.playEffect(R.raw.click_wrong);

                        g spriteHint = hintMarkers.get(hintMarkers.size() - 1);
                        hintMarkers.remove(spriteHint);
                        this.removeChild(spriteHint, true);
                    }
                }
            }

            return true;
        }
        else
        {
            return false;
        }
    }

    public void spawnItems(int count)
    {
        // Cells with no bonus are preferred as spawn targets. If there are fewer of them than
        // count, random cells not yet listed are added, and their existing bonuses get
        // overwritten.
        ArrayList<Cell> availableCells = new ArrayList<Cell>();
        for (int i = 0; i < game.width; i++)
        {
            for (int j = 0; j < game.height; j++)
            {
                Cell cell = game.cells[i][j];

                if (cell.bonus == null)
                {
                    availableCells.add(cell);
                }
            }
        }

        Random r = new Random();
        if (availableCells.size() < count)
        {
            int diff = count - availableCells.size();
            while (diff > 0)
            {
                Cell cell = game.cells[r.nextInt(game.width)][r.nextInt(game.height)];
                if (!availableCells.contains(cell))
                {
                    diff--;
                    availableCells.add(cell);
                }
            }
        }
        // Shuffling makes the first count entries a random pick, so bonuses do not fill the board
        // in row order.
        Collections.shuffle(availableCells);

        for (int i = 0; i < count; i++)
        {
            // Spawn random item with possible bonus.

            BonusTable bonusTable = BonusTable.loadByName(game.getCellBonus());
            ArrayList<RewardItem> rewards = bonusTable.rollDefault();
            // An empty roll skips this index, so fewer than count bonuses can appear.
            if (rewards.size() > 0)
            {
                RewardItem item = rewards.get(0);
                // When a step limit is active (maxSteps > 0), a rolled free step is turned into
                // extra time.
                if (item.getDropName().equals("freeStep") && game.maxSteps > 0)
                    item.setDropName("additionalTime");
                String bonusSprite = getGame().getIconName(item.getDropName(), item.getAmount());

                Cell cell = availableCells.get(i);
                cell.bonus = new CellBonus(item.getDropName(), item.getAmount(), bonusSprite);
                cell.cleared = false;

                // Animate sprite.
                g cellSprite = (g)getChildByTag(10*cell.x + cell.y);
                // The star effect is placed in the parent's space: the layer position plus the
                // cell sprite position, offset by half of its content-size components and
                // multiplied by the layer scale.
                float x = getPosition().a + (cellSprite.getPosition().a + cellSprite.getContentSize().b()/2) * this.getScale();
                float y = getPosition().b + (cellSprite.getContentSize().c()/2 + cellSprite.getPosition().b) * this.getScale();
                MapEffects.addStars(d.c(x, y), parentLayer);

                // Show the bonus icon on the cell.
                if (cell.bonus != null)
                {
                    // Remove previous bonus sprites.
                    g bonusSprite2 = (g) getChildByTag(10 * cell.x + cell.y + 1000);
                    // Any older icon under the bonus tag is removed first, so a cell never shows
                    // two bonus icons. For cell (3,4) that tag is 1034.
                    if (bonusSprite2 != null)
                    {
                        bonusSprite2.removeSelf();
                    }

                    d pos = cellToPosition(cell.x, cell.y);
                    int tagBonus = 10 * cell.x + cell.y + 1000;
                    addBonusSprite(pos, cell.bonus.bonusIcon, tagBonus);
                }
            }
        }
    }

    public void clearLineAndRow(Cell cell)
    {
        final ArrayList<Cell> itemsToRemove = new ArrayList<Cell>();

        // Clearing a row and column always earns a flat 100, on top of the per-cell score added
        // below.
        game.score += 100;

        for (int i = 0; i < game.width; i++)
        {
            // The target cell lies in both its row and its column; the contains checks keep it
            // only once. On a 7x7 board this gives 7+7-1 = 13 cells.
            if (!itemsToRemove.contains(game.cells[i][cell.y]))
                itemsToRemove.add(game.cells[i][cell.y]);
        }

        for (int i = 0; i < game.height; i++)
        {
            if (!itemsToRemove.contains(game.cells[cell.x][i]))
                itemsToRemove.add(game.cells[cell.x][i]);
        }

        ArrayList<Cell> sameItemCells = new ArrayList<Cell>();
        // Any cleared cell holding a sameItem bonus pulls in its matching cells as well. These are
        // deduplicated against both lists, so a cell is never cleared or scored twice.
        for (Cell itemTest: itemsToRemove)
        {
            if (itemTest.bonus != null && itemTest.bonus.bonusType.equals("sameItem"))
            {
                ArrayList<Cell> sameCells = game.findMatchingCells(itemTest);
                for (Cell sameCell: sameCells)
                {
                    if (!itemsToRemove.contains(sameCell) && !sameItemCells.contains(sameCell))
                        sameItemCells.add(sameCell);
                }
            }
        }
        itemsToRemove.addAll(sameItemCells);

        int additionalOptions = 0;
        int additionalTime = 0;
        // Here every cleared cell's bonus counts, not only the target's: each free step adds one
        // extra step and each additionalTime adds 5 to maxSteps.
        for (Cell itemTest: itemsToRemove)
        {
            if (itemTest.bonus != null && itemTest.bonus.bonusType.equals("freeStep"))
                additionalOptions++;

            if (itemTest.bonus != null && itemTest.bonus.bonusType.equals("additionalTime"))
                additionalTime += 5;
        }
        game.extraSteps = game.extraSteps + additionalOptions;
        game.maxSteps = game.maxSteps + additionalTime;

        // Here to calculate score and add it.
        game.score = game.score + calculateScore(itemsToRemove, false, true, true);

        for (Cell item2: itemsToRemove)
        {
            // The cell models are cleared before the sprites are removed and the columns dropped,
            // so dropCells sees the emptied cells.
            item2.clear();
        }

        this.removeCells(itemsToRemove);
        dropCells();

        long dt = 0;
        // If lastActionTime is still in the future, extra steps are offered only after the
        // remaining time plus 100 ms. Otherwise they are offered at once.
        if (lastActionTime > System.currentTimeMillis())
            dt = lastActionTime - System.currentTimeMillis() + 100;
        getGame().offerExtraSteps(dt);
    }

    public void removeCell(Cell cell)
    {
        // Create cell collection for removal.
        ArrayList<Cell> itemsToRemove = new ArrayList<Cell>();
        itemsToRemove.add(cell);

        ArrayList<Cell> itemsToRemoveAlso = new ArrayList<Cell>();
        // A sameItem bonus on the target also removes its matching cells. Those are scored without
        // the multiplier, while the target itself is scored with it.
        if (cell.bonus != null && cell.bonus.bonusType.equals("sameItem"))
        {
            ArrayList<Cell> sameCells = game.findMatchingCells(cell);
            for (Cell sameCell: sameCells)
            {
                if (!itemsToRemoveAlso.contains(sameCell))
                    itemsToRemoveAlso.add(sameCell);
            }
        }

        // Calculate score for both these groups: removed by pointing and 'same items' same color.
        game.score += calculateScore(itemsToRemoveAlso, false, false, true);
        game.score += calculateScore(itemsToRemove, false, true, true);

        // The matches come first in the combined list, and the target is appended only if it is
        // not already among them, so each sprite is removed once.
        ArrayList<Cell> itemsToRemoveTotal = new ArrayList<Cell>();
        itemsToRemoveTotal.addAll(itemsToRemoveAlso);
        for (Cell item: itemsToRemove)
        {
            if (!itemsToRemoveTotal.contains(item))
                itemsToRemoveTotal.add(item);
        }

        // Only the target cell's own bonus grants a free step or extra time here, unlike
        // clearLineAndRow, which counts every cleared cell.
        if (cell.bonus != null && cell.bonus.bonusType.equals("freeStep"))
            game.extraSteps++;

        if (cell.bonus != null && cell.bonus.bonusType.equals("additionalTime"))
            game.maxSteps += 5;


        for (Cell item2: itemsToRemoveTotal)
        {
            item2.clear();
        }

        this.removeCells(itemsToRemoveTotal);
        dropCells();

        long dt = 0;
        if (lastActionTime > System.currentTimeMillis())
            dt = lastActionTime - System.currentTimeMillis() + 100;
        getGame().offerExtraSteps(dt);
    }

    @Override
    public boolean isTouchBlocked()
    {
        boolean processed = false;

        if(!game.finished)
        {
            // A limit of 0 means no step limit. Once the remaining steps reach zero, the touch
            // only discards the selection and its lines, and the method returns false.
            if(game.maxSteps > 0 && (game.maxSteps - game.stepsTaken) <= 0)
            {
                // Out of steps: only clear the selection.
                getGame().clearSelection();
                lastTouch = null;
                hintMarkers.clear();
                this.removeAllChildrenByTag(111, true);
            }
            else
            {
                if (game.achievements != null)
                {
                    // Special case: if top bonus available, then
                    // Activate bonus and remove one bonus item from store.

                    HashMap<String, Object> params = getGame().achievements;
                    // The usage counter is increased whenever a bonus is armed, before it is known
                    // whether a resource can be spent.
                    AchievementManager.getInstance().increaseCounter(1L, "count_splash_minigame_bonus_used");
                    boolean bonusAvailable = false;

                    if (params.containsKey("resource"))
                    {
                        String resourceBonus = (String)params.get("resource");

                        if (ServiceLocator.getUserProfile().getInventory().hasEnough(resourceBonus, 1))
                        {
                            ServiceLocator.getUserProfile().getInventory().spend(resourceBonus, 1L);
                            bonusAvailable = true;
                        }
                    }

                    // The bonus takes effect only when both coordinates were recorded by
                    // onCellTouch and one unit of the resource was actually spent.
                    if (params.containsKey("x") && params.containsKey("y") && bonusAvailable)
                    {
                        int cellX = CommonUtils.toInt(params.get("x"));
                        int cellY = CommonUtils.toInt(params.get("y"));

                        String bonusType = (String)params.get("type");
                        Cell targCell = game.cells[cellX][cellY];
                        SoundManager.playEffect(R.raw.hammer_tap_v_2);

                        if (bonusType.equals("deleteCell"))
                        {
                            // Remove single cell + blocks of same element.
                            removeCell(targCell);
                        }
                        else if (bonusType.equals("lineAndRow"))
                        {
                            clearLineAndRow(targCell);
                        }
                        else if (bonusType.equals("randomBonus"))
                        {
                            int numberOfBonuses = CommonUtils.toInt(params.get("value"));
                            spawnItems(numberOfBonuses);
                        }

                        // Notify about bonus usage.
                        if (listener != null)
                            listener.onActionDone("");
                    }

                    // Disarming the bonus sets the map to null, so the next touch ends in
                    // submitSelection again. Removing tag 2222 from the parent clears whatever the
                    // parent holds under that tag.
                    game.achievements = null;
                    parentLayer.removeChildByTag(2222, true);
                }
                else
                {
                    submitSelection();
                }

                // This runs before clearSelection, so cellsA still holds the path that was just
                // submitted.
                if (getGame().cellsA.size() >= 3)
                {
                    SoundManager.playEffect(R.raw.play_button_click);
                }

                // The model selection, the lines tagged 111 and hintMarkers are reset together, so
                // the next touch starts a fresh path.
                getGame().clearSelection();
                lastTouch = null;
                hintMarkers.clear();
                this.removeAllChildrenByTag(111, true);

                if(listener != null)
                {
                    listener.onProgressChanged(game.score, game.getMaxSteps(), game.extraSteps);
                }

                if(!game.finished)
                {
                    // Check for board state: if all moves unavailable then try reshuffle.
                    // If all moves still unavalable then mix again.
                    reshuffleBoard();
                }

                processed = true;
            }
        }

        return processed;
    }

    private void reshuffleBoard()
    {
        // When no valid moves remain, every cell is cleared and its sprite removed. New boards are
        // then generated until one has a valid move, and all sprites are rebuilt from scratch.
        if (!getGame().hasValidMoves())
        {
            // Remove all items and regenerate board.

            ArrayList<Cell> itemsToRemove = new ArrayList<Cell>();
            for (int i = 0; i < getGame().width; i++)
            {
                for (int j = 0; j < getGame().height; j++)
                {
                    getGame().cells[i][j].clear();
                    itemsToRemove.add(getGame().cells[i][j]);
                }
            }

            this.removeCells(itemsToRemove, false);
            getGame().createCells();

            // Is new board totally unacceptable then mix once more.
            while (!getGame().hasValidMoves())
                getGame().createCells();

            this.removeAllChildren(true);
            this.createCells();
        }
    }

    public void submitSelection()
    {
        // Select 'same items' option.
        if ((getGame().cellsA.size() >= 3) || (getGame().cellsB.size() > 0))
        {
            // Logic.
            getGame().selectSameItems();
            getGame().calculateScore();
            getGame().updateCounters();

            // cellsC is built before applySelection runs. The score labels and sprite removal use
            // this snapshot rather than the game's lists.
            ArrayList<Cell> cellsC = new ArrayList<Cell>();
            cellsC.addAll(getGame().cellsA);
            cellsC.addAll(getGame().cellsB);

            // Update scores in cells of layer.
            updateScoreLabels(cellsC);

            getGame().applySelection(true);
            showTopBonus();
            this.removeCells(cellsC);
            dropCells();

            long dt = 0;
            if (lastActionTime > System.currentTimeMillis())
                dt = lastActionTime - System.currentTimeMillis() + 100;
            getGame().offerExtraSteps(dt);
        }
    }

    public int calculateScore(ArrayList<Cell> cellsA, boolean applySpread, boolean applyMultiplier, boolean showScoreTexts)
    {
        int score = 0;

        // The multiplier is clamped to the range 0 to 2 and the result truncated per cell. Every
        // call in this class passes applySpread as false, so each cell earns the additional point.
        float multiplier = getGame().getMultiplier(cellsA);
        int pointsSpread = getGame().getCommonPoint();
        int pointsPerDup = getGame().getAdditionalPoint();

        for (Cell cell: cellsA)
        {
            int pointsForCell = pointsPerDup;
            if (applySpread && cellsA.size() > 3)
            {
                // Add score for every next 'cell' -> linear!
                pointsForCell = CommonUtils.toInt(pointsSpread + (cellsA.size() - 3) * pointsSpread);
            }

            if (applyMultiplier)
            {
                pointsForCell = (int)(pointsForCell * Math.min(Math.max(0, multiplier), 2.0f));
            }

            if (showScoreTexts)
                showFloatingText(cell.x, cell.y, String.valueOf(pointsForCell));

            score += pointsForCell;
        }

        // The clamp keeps a negative point value from ever lowering the score.
        return Math.max(0, score);
    }

    private void updateScoreLabels(ArrayList<Cell> cellsC)
    {
        for (Cell cellToUpdate: cellsC)
        {
            int cellPoints = 0;
            int indexA = getGame().cellsA.indexOf(cellToUpdate);
            // Cells that are only in cellsB show the flat additional point. Path cells show the
            // game's score for their index in cellsA.
            if (indexA == -1 && getGame().cellsB.contains(cellToUpdate))
            {
                cellPoints = getGame().getAdditionalPoint();

                String text = String.valueOf(cellPoints);
                showFloatingText(cellToUpdate.x, cellToUpdate.y, text);
                continue;
            }

            // Show score for elements of combo.
            cellPoints = getGame().getScoreAt(indexA);

            String text = String.valueOf(cellPoints);
            showFloatingText(cellToUpdate.x, cellToUpdate.y, text);
        }
    }

    public void refresh()
    {
        // Does nothing until a game is attached; otherwise it resets the model first and then
        // rebuilds the sprites from it.
        if(game != null)
        {
            getGame().initGame();
            getGame().resetBoard();
            this.createCells();
        }
    }


    // helpers
    public SplashGame getGame()
    {
        // Every SplashGame-specific call in this layer goes through this cast of the inherited
        // game field.
        return (SplashGame) game;
    }
}
