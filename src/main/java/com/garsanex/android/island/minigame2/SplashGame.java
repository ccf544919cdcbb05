/*
 * Runs a board minigame in which the player drags a path through touching cells of one kind to
 * score points and earn rewards. A new board is drawn at random, and redrawn until some chain of
 * three same-kind cells exists. selectCell and undoSelect build the path in cellsA, and
 * selectSameItems can add every other cell of that kind to cellsB. calculateScore, applySelection
 * and updateCounters all read both lists until clearSelection empties them. When play ends,
 * finishGame picks a reward chest from the final score's interval, gives its items and shows them
 * in a dialog.
 */
package com.garsanex.android.island.minigame2;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventLogger;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.R;
import com.garsanex.android.island.bonus2.BonusTable;
import com.garsanex.android.island.bonus2.RewardItem;
import com.garsanex.android.island.dialogs.ChestRewardDialog;
import com.garsanex.android.island.dialogs.ChestRewardDialog2;
import com.garsanex.android.island.minigame.Cell;
import com.garsanex.android.island.minigame.CellBonus;
import com.garsanex.android.island.minigame.Minigame;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;

public class SplashGame extends Minigame
{
    public SplashGame(String mgId, ArrayList<String> config)
    {
        super(mgId, config);
        initGame();
    }

    /**
     * difficulty is assigned before initGame runs, so it is already set while the first board is
     * drawn.
     */
    public SplashGame(String mgId, ArrayList<String> config, int difficulty)
    {
        super(mgId, config);
        this.difficulty = difficulty;
        initGame();
    }

    public void generateBoard()
    {
        createCells();
        while (!hasPossiblePath())
        {
            createCells();
        }
    }

    public void initGame()
    {
        // The free-step achievement counter restarts at zero for each game, before applySelection
        // can raise it again.
        AchievementManager.getInstance().setCounter(0L, "count_splash_game_free_step");

        this.score = 0;
        generateBoard();
        stepsTaken = 0;
        // extraSteps starts from the configured step_count; updateCounters lowers it by one for
        // each scoring path that holds no freeStep bonus.
        extraSteps = CommonUtils.toInt(config.get("step_count"));
        finished = false;
    }

    public void createCells()
    {
        // Each call replaces the whole grid with a new array of width by height, so no cell, bonus
        // or cleared flag carries over.
        cells = new Cell[width][height];

        for (int x = 0; x < width; x++)
        {
            for (int y = 0; y < height; y++)
            {
                String kind = pickRandomCell();
                Cell cell = new Cell(x, y, kind);
                cells[x][y] = cell;
            }
        }
    }

    /**
     * An empty path accepts any cell. Otherwise the cell must not be in the path yet, must match
     * the kind of the last selected cell, and that last cell must not be cleared. The last cell
     * must also be at most one row and one column away: from (2,2) the cell (1,3) is accepted but
     * (2,4) is not.
     */
    public boolean canSelect(Cell cell)
    {
        boolean result = false;

        if (cellsA.size() == 0)
        {
            result = true;
        }
        else if (!cellsA.contains(cell))
        {
            Cell lastCell = cellsA.get(cellsA.size()-1);
            if (lastCell.kind.equals(cell.kind) && !lastCell.cleared)
            {
                // the cell must touch the last selected one, diagonals included
                result =
                        (cell.row   >= lastCell.row -    1 && cell.row    <= lastCell.row +    1) &&
                        (cell.column >= lastCell.column - 1 && cell.column <= lastCell.column + 1);
            }
        }

        return result;
    }

    public boolean selectCell(Cell cell)
    {
        boolean result = true;
        // The first cell goes in with no checks, which matches what canSelect returns for an empty
        // path.
        if (cellsA.size() == 0)
        {
            cellsA.add(cell);
        }
        else if (canSelect(cell))
        {
            cellsA.add(cell);
        }
        else
        {
            result = false;
        }

        return result;
    }

    /**
     * Returns true only when the given cell is the second-to-last in the path, which means the
     * player dragged back one step. The last cell is dropped only when isLastCell is set, so a
     * true result with isLastCell false leaves the path as it was.
     */
    public boolean undoSelect(Cell cell, boolean isLastCell)
    {
        boolean result = true;
        if (cellsA.size() < 2)
        {
            result = false;
        }
        else if (cell == cellsA.get(cellsA.size()-2))
        {
            if (isLastCell)
            {
                cellsA.remove(cellsA.get(cellsA.size()-1));
            }
        }
        else
        {
            result = false;
        }

        return result;
    }

    public int calculateScore()
    {
        int scorePoints = 0;
        // Scoring needs a path of at least three cells or some cells added through a sameItem
        // bonus.
        if (cellsA.size() >= 3 || cellsB.size() > 0)
        {
            int commonPoint = CommonUtils.toInt(config.get("common_point"));
            CommonUtils.toInt(config.get("additional_point"));

            // Each path cell is worth commonPoint*(n-2), paid for all n cells. With a common point
            // of 10 and four cells this is (10+10)*4 = 80.
            scorePoints = (getCommonPoint() + (cellsA.size() - 3) * getCommonPoint()) * cellsA.size();
            scorePoints = CommonUtils.toInt(scorePoints);

            float multiplier = getSelectedMultiplier();
            float adv = getMultiScoreFactor();
            if (adv != 1)
            {
                // A factor other than 1 is added to the bonus multiplier, not multiplied with it.
                // A multiplier of 1 with a factor of 2 becomes 2, so 80 becomes 160.
                multiplier = multiplier + (adv - 1);
            }
            // The compound assignment casts the float product back to int, which drops any
            // fraction.
            scorePoints *= multiplier;
            score += scorePoints;

            // Cells in cellsB add the configured common_point each to the running score, but this
            // part is not in the returned value.
            score += commonPoint * cellsB.size();
        }

        return scorePoints;
    }

    public int getMinLength()
    {
        return getBonusPathLineLimit();
    }


    public void applySelection(boolean isFinal)
    {
        if (cellsA.size() >= 3 || cellsB.size() > 0)
        {
            if (isFinal)
            {
                // Even if the path is too short to create bonus, it must still be cleared
                int clearToIndex = cellsA.size() - 1;
                if (cellsA.size() < getMinLength())
                {
                    clearToIndex = cellsA.size();
                }

                for (int i = 0; i < clearToIndex; i++)
                {
                    cellsA.get(i).clear();
                }

                for (int i = 0; i < cellsB.size(); i++)
                {
                    cellsB.get(i).clear();
                }
            }
            // This bonus step runs whether or not isFinal is set, so a non-final call can already
            // place a bonus on the path's last cell.
            if (cellsA.size() >= getMinLength())
            {
                String bonusName = getCellBonus();
                BonusTable bonusTable = BonusTable.loadByName(bonusName);
                ArrayList<RewardItem> bonusItems = bonusTable.rollDefault();

                if (bonusItems.size() > 0)
                {
                    RewardItem reward = bonusItems.get(0);
                    // When maxSteps is positive and stepCount is not, a rolled freeStep is turned
                    // into additionalTime worth 5. This matches the 5 per item that updateCounters
                    // adds to maxSteps.
                    if (maxSteps > 0 && stepCount <= 0 && reward.getDropName().equals("freeStep"))
                    {
                        reward.setDropName("additionalTime");
                        reward.setAmount(5);
                    }
                    String itemKind = reward.getDropName();
                    int itemCount = reward.getAmount();
                    String icon = getIconName(itemKind, itemCount);

                    Cell targetCell = cellsA.get(cellsA.size()-1);
                    // The bonus goes on the last cell of the path, which is then marked uncleared,
                    // so the cell stays on the board holding it.
                    targetCell.bonus = new CellBonus(itemKind, itemCount, icon);
                    targetCell.cleared = false;
                    if (reward.getDropName().equals("freeStep") || reward.getDropName().equals("additionalTime"))
                    {
                        AchievementManager.getInstance().increaseCounter(1L, "count_splash_game_free_step");
                    }
                }
            }
        }
    }

    public String getIconName(String itemKind, int itemCount)
    {
        // itemCount does not change the result: a freeStep reward always maps to
        // "splash_freeStep.png".
        return "splash_" + itemKind + ".png";
    }

    /**
     * Adds up the values of the multiScore bonuses on the given path, so bonuses of 2 and 3 give
     * 5. A factor other than 1 is added as factor-1 on top of that sum, or on top of 1 if the sum
     * is 0. With a sum of 0 and a factor of 1.5 the result is 1.5. With no bonuses and a factor of
     * 1 the result is 1.
     */
    public float getMultiplier(ArrayList<Cell> path)
    {
        float multiplier = 0;
        for (Cell cell : path)
        {
            if (cell.bonus != null)
            {
                if (cell.bonus.bonusType.equals("multiScore"))
                {
                    multiplier += cell.bonus.bonusValue;
                }
            }
        }

        float adv = getMultiScoreFactor();
        if (adv != 1)
        {
            multiplier = adv - 1 + (multiplier == 0 ? 1 : multiplier);
        }

        if (multiplier == 0)
        {
            multiplier = 1;
        }

        return multiplier;
    }

    /**
     * Works like getMultiplier but only over cellsA and without the factor, which the callers add
     * themselves. It never returns 0.
     */
    public float getSelectedMultiplier()
    {
        float multiplier = 0;
        for (Cell cell : cellsA)
        {
            if (cell.bonus != null)
            {
                if (cell.bonus.bonusType.equals("multiScore"))
                {
                    multiplier += cell.bonus.bonusValue;
                }
            }
        }
        if (multiplier == 0)
        {
            multiplier = 1;
        }

        return multiplier;
    }

    /**
     * Only path cells are counted; cells in cellsB do not add to the total.
     */
    public int countItems(String itemName)
    {
        int count = 0;
        for (Cell cell : cellsA)
        {
            if (cell.bonus != null)
            {
                if (cell.bonus.bonusType.equals(itemName))
                {
                    count++;
                }
            }
        }

        return count;
    }

    public void selectSameItems()
    {
        // A sameItem bonus anywhere on the path extends the selection to every other board cell of
        // the first path cell's kind. A positive count implies the path is not empty, so get(0)
        // has an element to read.
        int sameItemCount = countItems("sameItem");

        if (sameItemCount > 0)
        {
            String kind = cellsA.get(0).kind;
            for (int i = 0; i < width; i++)
            {
                for (int j = 0; j < height; j++)
                {
                    Cell c = cells[i][j];
                    if (c.kind.equals(kind) && !cellsA.contains(c))
                    {
                        cellsB.add(c);
                    }
                }
            }
        }
    }

    public void updateCounters()
    {
        // Paths shorter than three cells change no counters, matching the scoring threshold.
        if (cellsA.size() >= 3)
        {
            if (stepCount > 0)
            {
                int freeStepCount = countItems("freeStep");

                // A path without a freeStep bonus uses up one extra step (never going below zero)
                // and counts as a used step.
                if (freeStepCount == 0)
                {
                    extraSteps--;
                    extraSteps = Math.max(0, extraSteps);
                    stepsUsed++;

                }
                else
                {
                    // With k freeStep bonuses the move is free and k-1 steps are added: three
                    // freeSteps give +2 and leave stepsUsed unchanged.
                    extraSteps += Math.max(0, freeStepCount - 1);
                }
            }

            if (maxSteps > 0)
            {
                int additionalTimeCount = countItems("additionalTime");
                // Each additionalTime bonus on the path adds 5 to maxSteps.
                maxSteps += additionalTimeCount*5;
            }
        }
    }

    public void clearSelection()
    {
        cellsA.clear();
        cellsB.clear();
    }

    @Override
    public void finish()
    {
        finishGame(true);
    }

    public void finishGame(boolean looseRewardIfUnfinished)
    {
        // The executor field is set to null after shutdown, so a later call skips this block.
        if (extraStepExecutor != null)
        {
            extraStepExecutor.shutdown();
            extraStepExecutor = null;
        }
        super.finish();
        // The reward is given only when no extra steps remain, stepCount is positive, the caller
        // allows it and the game was not already finished. Setting finished just after makes sure
        // a repeated call cannot give the chest twice.
        if (extraSteps == 0 && stepCount > 0 && !finished && looseRewardIfUnfinished)
        {
            giveBonus();
        }
        finished = true;
        if (!minigameId.equals("beach"))
        {
            EventLogger.getInstance().logEvent("event_minigame_score", "game_id", minigameId, "score", score, "step", stepsUsed);
        }
    }

    /**
     * aIndex is only range-checked, so every valid index returns the same share,
     * multiplier*commonPoint*(n-2). Summed over the n path cells this matches calculateScore's
     * path score apart from rounding.
     */
    public int getScoreAt(int aIndex)
    {
        int scorePoints = 0;
        if (aIndex >= 0 && aIndex < cellsA.size())
        {
            float multiplier = getSelectedMultiplier();
            float adv = getMultiScoreFactor();
            if (adv != 1)
            {
                multiplier = multiplier + (adv - 1);
            }

            scorePoints = CommonUtils.toInt(multiplier * (getCommonPoint() + (cellsA.size() - 3) * getCommonPoint()));
        }
        return scorePoints;
    }

    /**
     * Returns the index of the first threshold that the score does not exceed, or the list size if
     * the score is above all of them. For thresholds [100, 500], a score of 80 gives 0, 300 gives
     * 1 and 600 gives 2.
     */
    public int getScoreIntervalIndex()
    {
        ArrayList scoreIntervals = (ArrayList)config.get("score_interval");
        for (int i = 0; i < scoreIntervals.size(); i++)
        {
            int interval = (Integer) scoreIntervals.get(i);
            if (score <= interval)
            {
                return i;
            }
        }

        return scoreIntervals.size();
    }

    protected void reportCounters()
    {

        if (getAchievements().containsKey("counter"))
        {
            String counterName = (String)getAchievements().get("counter");
            AchievementManager.getInstance().setCounter(score, counterName);
        }

        // Both the counter name and the threshold must be configured; reaching the threshold adds
        // one to the counter once for each call.
        if (getAchievements().containsKey("minScore_counter") && getAchievements().containsKey("minScore_achievementScore"))
        {
            String counterName = (String)getAchievements().get("minScore_counter");
            int achievementScore = CommonUtils.toInt(getAchievements().get("minScore_achievementScore"));

            if (score >= achievementScore)
            {
                AchievementManager.getInstance().increaseCounter(1L, counterName);
            }
        }
    }

    protected void giveBonus()
    {
        reportCounters();


        int scoreIntervalIndex = getScoreIntervalIndex();
        ArrayList bonusNames = (ArrayList)config.get("bonus");
        // The interval index is clamped to the list, so index 2 with a two-entry bonus list picks
        // the last entry.
        String bonusName = (String)bonusNames.get(
                Math.min(Math.max(scoreIntervalIndex, 0), bonusNames.size() - 1));
        BonusTable bonus = BonusTable.loadByName(bonusName);
        ArrayList<RewardItem> bonusItems = bonus.rollDefault();
        // Rewards are applied before the dialog appears, so closing the dialog does not decide
        // whether they are given.
        ServiceLocator.getServerStore().applyRewards(bonusItems);

        String title = IslandGameController.getLocalizedString((String)config.get("awardTitle"));
        String text = IslandGameController.getLocalizedString((String) config.get("awardText"));
        // The award text gets the score as a string, so its format placeholder must accept a
        // string.
        text = String.format(text, String.valueOf(score));
        ArrayList chestNames = (ArrayList)config.get("chestIcon");
        String icon = (String)chestNames.get(
                Math.min(Math.max(scoreIntervalIndex, 0), chestNames.size() - 1));
        String buttonTitle = IslandGameController.getLocalizedStringById(R.string.gift_button_take);

        ChestRewardDialog.show(bonusItems, title, text, icon, new ChestRewardDialog.DismissCallback()
        {
            @Override
            public void onClosed()
            {
                // Errors while closing the scene are caught and printed here, so they do not leave
                // the dialog callback.
                try
                {
                    if (minigameScene.getCurrent() != null)
                    {
                        minigameScene.getCurrent().close(null);
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }, buttonTitle, true);
    }

    /**
     * Returns up to eight cells from the 3 by 3 block around the cell, leaving out the cell itself
     * and any position outside the grid; a corner cell has at most three. Rows are bounded by
     * width and columns by height, and cells is indexed [row][column].
     */
    private ArrayList<Cell> getNeighbors(Cell cell, boolean sameKindOnly)
    {
        ArrayList<Cell> neighbors = new ArrayList<>();

        for (int x = 0; x < 3; x++)
        {
            for (int y = 0; y < 3; y++)
            {
                int checkRow = cell.row-1+y;
                int checkColumn = cell.column-1+x;

                if (checkRow >= 0 && checkColumn >= 0 && checkRow < width && checkColumn < height
                        && (cell.row != checkRow || cell.column != checkColumn))
                {
                    neighbors.add(cells[cell.row-1+y][cell.column-1+x]);
                }
            }
        }

        if (sameKindOnly)
        {
            ArrayList<Cell> sameKindNeighbors = new ArrayList<>();
            for (Cell neighbor : neighbors)
            {
                if (neighbor.kind.equals(cell.kind))
                {
                    sameKindNeighbors.add(neighbor);
                }
            }

            neighbors = sameKindNeighbors;
        }

        return neighbors;
    }

    // true if somewhere on the board three cells of the same kind form a chain
    public boolean hasPossiblePath()
    {
        boolean result = false;

        for (int row = 0; row < width; row++)
        {
            for (int col = 0; col < height; col++)
            {
                Cell startCell = cells[row][col];
                ArrayList<Cell> visitedCells = new ArrayList<Cell>();
                visitedCells.add(startCell);
                ArrayList<Cell> neighbors = getNeighbors(startCell, true);
                // Removes the start cell from its own neighbor list.
                for (Cell cell : visitedCells)
                {
                    neighbors.remove(cell);
                }

                if (neighbors.size() > 0)
                {
                    for (Cell neighbor : neighbors)
                    {
                        // Each checked neighbor stays in visitedCells, so later neighbors of the
                        // same start exclude it too. Any same-kind neighbor of a neighbor that has
                        // not been visited yet completes a chain of three.
                        visitedCells.add(neighbor);
                        ArrayList<Cell> neighbors2 = getNeighbors(neighbor, true);
                        for (Cell neighbor2 : visitedCells)
                        {
                            neighbors2.remove(neighbor2);
                        }

                        if (neighbors2.size() > 0)
                        {
                            return true;
                        }
                    }
                }
            }
        }

        return result;
    }

    @Override
    public boolean canOfferExtraSteps()
    {
        // Extra steps can be offered only after every step is used and while the score is still
        // below the award threshold.
        return extraSteps <= 0 && score < getScoreForAward();
    }

    public String getPathLine()
    {
        return (String)config.get("pathLine");
    }

    public String getDiagonalPathLine()
    {
        return (String)config.get("diagonalPathLine");
    }

    public void showPossibleAward()
    {
        ArrayList bonuses = (ArrayList)config.get("possible_award");
        ChestRewardDialog2.show(IslandGameController.getLocalizedString((String) config.get("possibleAwardTitle")),
                IslandGameController.getLocalizedString((String) config.get("possibleAwardText")),
                getChestIcon(),
                bonuses, new ChestRewardDialog2.RewardCallback()
        {
            @Override
            public void onConfirm()
            {

            }

            @Override
            public void onDismiss()
            {
                // Dismissing the preview dialog resumes the paused game.
                resume();
            }
        }, null);
    }

    public String getChestIcon()
    {
        ArrayList icons = (ArrayList)config.get("chestIcon");

        // Returns the chest icon of the highest score interval, the last entry in the list.
        return (String)icons.get(icons.size() - 1);
    }
}
