/*
 * Runs a match-three board minigame on a grid of BoardCell objects indexed [row][column]. The grid
 * is filled at random with no ready-made runs, and a swap is allowed only if it forms a line of
 * three or more of one kind. swapCells rescans the board: matchedCells gets copies of the cells in
 * runs, and bonusCells gets spawned cells lying at column 0. applyCombinationBonuses then adds
 * extraCells, awardMatchScore scores the three lists and removeMatchedCells clears their kinds;
 * clearLists empties the lists for the next swap. extraSteps counts the steps left and drives both
 * the config's step-based bonus reward schedule and the end-of-game offer of extra steps. stopGame
 * shows the results once, including a rolled award when the score reaches getScoreForAward().
 */
package com.garsanex.android.island.match3;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventLogger;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.R;
import com.garsanex.android.island.bonus2.BonusTable;
import com.garsanex.android.island.bonus2.RewardItem;
import com.garsanex.android.island.dialogs.ChestRewardDialog;
import com.garsanex.android.island.dialogs.ChestRewardDialog2;
import com.garsanex.android.island.minigame.Minigame;
import com.garsanex.android.island.services.ServiceLocator;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public class Match3Game extends Minigame {
    /**
     * Value of extraSteps when the last bonus reward was granted, or at reset; rollBonusReward
     * grants another only once extraSteps has dropped below it, so at most one per step.
     */
    public int lastBonusStep;
    /**
     * Bonus rewards granted since reset; compared with the cumulative interval counts in
     * rollBonusReward.
     */
    public int bonusesGiven;
    /**
     * Cells in runs found by the last swapCells. These are copies built by findMatchesAfterSwap,
     * not the board's objects, which is why lookups use containsPosition and clearing also goes
     * through getCells() by coordinates.
     */
    public ArrayList<BoardCell> matchedCells = new ArrayList<>();
    /**
     * Board cells added by combination bonuses; they are scored together with matchedCells and
     * cleared with them.
     */
    public ArrayList<BoardCell> extraCells = new ArrayList<>();
    /**
     * Spawned cells lying at column 0, gathered by collectBonusTargets and turned into score and
     * counters by activateBonusCells.
     */
    public ArrayList<BoardCell> bonusCells = new ArrayList<>();
    /**
     * Count of collected bonus cells per kind, listed as resource rewards in showResults; replaced
     * by an empty map in resetLevel.
     */
    public HashMap<String, Object> collectedCounts = new HashMap<>();
    Random random = new Random();

    /**
     * Only shut down and released in stopGame.
     */
    private ScheduledThreadPoolExecutor timer;
    /**
     * Bonus cells collected this game; read by canOfferExtraSteps and the achievement thresholds,
     * and set back to zero once results are shown.
     */
    int collectedEggs = 0;

    /**
     * resetLevel runs right after super, so width, height and config must already be set when the
     * superclass constructor returns.
     */
    public Match3Game(String str, ArrayList<String> config) {
        super(str, config);
        resetLevel();
    }

    /**
     * Starts a new game with a fresh board, score and counters, and a step budget from step_count;
     * lastBonusStep equals that budget, so no bonus can roll before the first step.
     */
    public void resetLevel() {
        AchievementManager.getInstance().setCounter(0, "count_line_game_free_step");
        score = 0;
        generateBoard();
        collectedEggs = 0;
        stepsTaken = 0;
        extraSteps = CommonUtils.toInt(config.get("step_count"));
        lastBonusStep = extraSteps;
        bonusesGiven = 0;
        finished = false;
        collectedCounts = new HashMap<>();
    }

    /**
     * True when kind is listed under bonusCellsNames; findLineOfType uses this so bonus kinds
     * never form runs.
     */
    public boolean isBonusCellName(String kind) {
        for (String s : (ArrayList<String>) config.get("bonusCellsNames")) {
            if (s.equals(kind)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each hideCells entry has the form a;b, with a compared to the first argument and b to the
     * second; callers pass the first array index first. A missing list means no hidden cells.
     */
    public boolean isHiddenCell(int column, int row) {
        ArrayList<String> list = (ArrayList<String>) config.get("hideCells");
        if (list == null) {
            return false;
        }
        for (String str : list) {
            final String[] str2 = str.split(";");
            if (column == CommonUtils.toInt(str2[0]) && row == CommonUtils.toInt(str2[1])) {
                return true;
            }
        }
        return false;
    }

    /**
     * The cell at [y][x] gets row y and column x, so a cell's row is its first array index (range
     * width) and its column its second (range height). Hidden cells get a null kind, which never
     * matches any run.
     */
    public void createCells() {
        for (int x = 0; x < height; x++) {
            for (int y = 0; y < width; y++) {
                BoardCell cell = isHiddenCell(y, x) ? new BoardCell(y, x, null) : new BoardCell(y, x, "");
                getCells()[y][x] = cell;
            }
        }
    }

    /**
     * Fills each visible cell with a random kind, re-rolling until no run of three passes through
     * it. Then repeats the whole fill until hasPossibleMove finds at least one useful swap.
     */
    public void generateBoard() {
        cells = (BoardCell[][]) Array.newInstance(BoardCell.class, new int[]{width, height});
        createCells();
        do {
            for (int row = 0; row < height; row++) {
                for (int column = 0; column < width; column++) {
                    BoardCell cell = getCells()[column][row];
                    // Hidden cells keep their null kind and are never filled.
                    if (isHiddenCell(column, row)) {
                        continue;
                    }
                    // With no partner cell, findMatchesAfterSwap checks the kinds currently on the
                    // board around cell, so each pick is constrained by its neighbours as they
                    // stand at that moment.
                    do {
                        cell.kind = pickRandomCell();
                    } while (findMatchesAfterSwap(cell, null).size() > 0);
                }
            }
        } while (!hasPossibleMove());
    }

    /**
     * Matches on coordinates rather than object identity, so copies made by findMatchesAfterSwap,
     * sortByRow or sortByColumn count as the same square as the board cell.
     */
    public boolean containsPosition(ArrayList<BoardCell> array, BoardCell cell) {
        for (BoardCell boardCell : array) {
            if (boardCell.row == cell.row && boardCell.column == cell.column) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first group holding a cell of the same kind orthogonally next to cell, or null;
     * a cell is never adjacent to itself.
     */
    public ArrayList<BoardCell> findGroupOfCell(ArrayList<ArrayList<BoardCell>> cellGroups, BoardCell cell) {
        for (ArrayList<BoardCell> toCompare : cellGroups) {
            for (BoardCell boardCell : toCompare) {
                if (boardCell.kind.equals(cell.kind) && isAdjacent(boardCell, cell)) {
                    return toCompare;
                }
            }
        }
        return null;
    }

    /**
     * Splits matchedCells into same-kind connected groups in one pass. Each cell joins the first
     * group that has a same-kind neighbour, or else starts its own. Groups are not merged
     * afterwards, so the grouping follows the order of matchedCells.
     */
    public ArrayList<ArrayList<BoardCell>> findMatchGroups() {
        ArrayList<ArrayList<BoardCell>> groups = new ArrayList<>();
        for (BoardCell cell : matchedCells) {
            final ArrayList<BoardCell> group =  findGroupOfCell(groups, cell);
            if (group == null) {
                ArrayList<BoardCell> newGroupList = new ArrayList<>();
                newGroupList.add(cell);
                groups.add(newGroupList);
            } else if (!containsPosition(group, cell)) {
                group.add(cell);
            }
        }
        return groups;
    }

    /**
     * Scans the whole board after a swap. Spawned cells are never matched, but when at column 0
     * they are appended to bonusCells once. Each other cell contributes the runs through it,
     * deduplicated by position, and the returned list becomes matchedCells.
     */
    public ArrayList<BoardCell> collectBonusTargets() {
        ArrayList<BoardCell> allMatches = new ArrayList<>();
        for (int i = 0; i < height; i++) {
            for (int i2 = 0; i2 < width; i2++) {
                BoardCell cell = getCells()[i2][i];
                if (cell.spawned) {
                    if (i == 0 && !containsPosition(bonusCells, cell)) {
                        bonusCells.add(cell);
                    }
                } else {
                    for (BoardCell cell2 : findMatchesAfterSwap(cell, null)) {
                        if (!containsPosition(allMatches, cell2)) {
                            allMatches.add(cell2);
                        }
                    }
                }
            }

        }
        return allMatches;
    }

    /**
     * Takes the drop name of the first item rolled from the bonusCellsBonus table and records the
     * grant: lastBonusStep moves to the current extraSteps and bonusesGiven rises by one.
     */
    private String nextBonusReward() {
        final String bonusRewardName = ((RewardItem)BonusTable.loadByName((String) config.get("bonusCellsBonus"))
                .rollDefault()
                .get(0))
                .getDropName();
        lastBonusStep = extraSteps;
        bonusesGiven++;
        return bonusRewardName;
    }

    /**
     * Sum of count over all bonusStepInterval entries; canOfferExtraSteps compares collectedEggs
     * with it.
     */
    private int totalBonusCount() {
        int totalCount = 0;
        for (HashMap hashMap : (ArrayList<HashMap>) config.get("bonusStepInterval")) {
            totalCount += CommonUtils.toInt(hashMap.get("count"));
        }
        return totalCount;
    }

    /**
     * Cumulative count up to and including the interval that holds the steps used (step_count
     * minus extraSteps), or 0 if none does. Example: intervals {from 0, to 5, count 1} and {from
     * 6, to 10, count 2}, step_count 20 and extraSteps 12 give 8 steps used and a result of 3.
     */
    private int bonusCountUpToStep() {
        int minStep = CommonUtils.toInt(config.get("step_count")) - extraSteps;
        int totalCount = 0;
        for (HashMap hashMap : (ArrayList<HashMap>) config.get("bonusStepInterval")) {
            int min = CommonUtils.toInt(hashMap.get("from"));
            int max = CommonUtils.toInt(hashMap.get("to"));
            totalCount += CommonUtils.toInt(hashMap.get("count"));
            if (minStep >= min && minStep <= max) {
                return totalCount;
            }
        }
        return 0;
    }

    /**
     * Returns the first bonusStepInterval entry whose inclusive from..to range contains the steps
     * used, or null.
     */
    private HashMap<String, Object> currentBonusInterval() {
        ArrayList<HashMap> array = (ArrayList) config.get("bonusStepInterval");
        int minStep = CommonUtils.toInt(config.get("step_count")) - extraSteps;
        for (HashMap interval : array) {
            int min = CommonUtils.toInt(interval.get("from"));
            int max = CommonUtils.toInt(interval.get("to"));
            if (minStep >= min && minStep <= max) {
                return interval;
            }
        }
        return null;
    }

    /**
     * Returns a bonus drop name or null. A roll happens only inside an interval, and only after
     * extraSteps has fallen below lastBonusStep. Bonuses still owed are the cumulative count minus
     * bonusesGiven. One is forced if the owed count is at least to minus the steps used; otherwise
     * it is granted with the interval's probability. Example: to 10, 8 steps used and 2 owed gives
     * 2 >= 2, so a reward is forced.
     */
    public String rollBonusReward() {
        String bonusName = null;
        HashMap<String, Object> interval = currentBonusInterval();
        if (!(interval == null || lastBonusStep <= extraSteps)) {
            int min = CommonUtils.toInt(interval.get("from"));
            int max = CommonUtils.toInt(interval.get("to"));
            int probability = CommonUtils.toInt(interval.get("probability"));
            int minStep = CommonUtils.toInt(config.get("step_count")) - extraSteps;

            if (minStep >= min && minStep <= max) {
                int remainingBonuses = Math.max(0, bonusCountUpToStep() - bonusesGiven);
                if (remainingBonuses > 0) {
                    if (remainingBonuses >= max - minStep) {
                        bonusName = nextBonusReward();
                        return bonusName;
                    }

                    // nextInt(100) yields 0 to 99, so probability 30 grants about 30 percent of
                    // the time, and 100 or more grants every time.
                    if (this.random.nextInt(100) < probability) {
                        bonusName = nextBonusReward();
                    }

                }
            }
        }
        return bonusName;
    }

    /**
     * For each bonus cell: adds bonusCellScore to the score, adds one to the user profile counter
     * and to collectedCounts for its kind, and adds one to collectedEggs.
     */
    public void activateBonusCells() {
        for (int i = 0; i < bonusCells.size(); i++) {
            BoardCell boardKind = bonusCells.get(i);
            score += CommonUtils.toInt(config.get("bonusCellScore"));
            ServiceLocator.getUserProfile().getCounters().addCounter(boardKind.kind, 1L);
            int count = CommonUtils.toInt(collectedCounts.get(boardKind.kind)) + 1;
            collectedCounts.put(boardKind.kind, count);
            collectedEggs += 1;
        }
    }

    /**
     * Bonus cells are paid first, whether or not the swap matched. On a match, each matched cell
     * and each extra cell not already matched earns getMultiScoreFactor() times common_point,
     * truncated per cell. Example: point 10 and factor 1.25 add 12 per cell, 48 for four cells.
     * extraCells must be filled by applyCombinationBonuses before this runs.
     */
    public void awardMatchScore() {
        activateBonusCells();
        if (matchedCells.size() >= 3) {
            int commonPoint = CommonUtils.toInt(config.get("common_point"));
            ArrayList<BoardCell> score2 = new ArrayList<BoardCell>();
            score2.addAll(matchedCells);
            for (BoardCell boardKind : extraCells) {
                if (!containsPosition(matchedCells, boardKind)) {
                    score2.add(boardKind);
                }
            }
            for (int i = 0; i < score2.size(); i++) {
                score = (int) (score + commonPoint * getMultiScoreFactor());
            }
        }
    }

    /**
     * Clears the kind of matched and extra cells, and of bonus cells even without a match. Matched
     * entries are copies, so the board cell at [row][column] is cleared too. With eight or more
     * matched cells, the last one in the list stays on the board.
     */
    public void removeMatchedCells() {
        if (matchedCells.size() >= 3) {
            int max = matchedCells.size() - 1;
            if (matchedCells.size() < 8) {
                max = matchedCells.size();
            }
            for (int i = 0; i < max; i++) {
                BoardCell boardKind = matchedCells.get(i);
                boardKind.clear();
                getCells()[boardKind.row][boardKind.column].clear();
            }
            for(int j=0; j < extraCells.size(); j++) {
                BoardCell boardKind = extraCells.get(j);
                boardKind.clear();
                getCells()[boardKind.row][boardKind.column].clear();
            }
        }
        for (int j = 0; j < bonusCells.size(); j++) {
            BoardCell boardKind = bonusCells.get(j);
            boardKind.clear();
            getCells()[boardKind.row][boardKind.column].clear();
        }
    }

    /**
     * Sorts copies, not the given cells. Only row, column, kind, cleared and blocked are carried
     * over, and the copies are ordered by ascending row.
     */
    private ArrayList<BoardCell> sortByRow(ArrayList<BoardCell> arr) {
        ArrayList<BoardCell> arrayList = new ArrayList<>();
        for (BoardCell boardCell : arr) {
            int row = boardCell.row;
            int column = boardCell.column;
            String kind = boardCell.kind;
            boolean cleared = boardCell.cleared;
            boolean blocked = boardCell.blocked;
            BoardCell item = new BoardCell(row, column, kind);
            item.cleared = cleared;
            item.blocked = blocked;
            arrayList.add(item);
        }
        Collections.sort(arrayList, new Comparator<BoardCell>() {
            @Override
            public int compare(BoardCell boardKind, BoardCell boardKind2) {
                return boardKind.row - boardKind2.row;
            }
        });
        return arrayList;
    }

    /**
     * Same copying as sortByRow, ordered by ascending column; findRunOfLength relies on this order
     * to walk neighbours along a line.
     */
    private ArrayList<BoardCell> sortByColumn(ArrayList<BoardCell> arr) {
        ArrayList<BoardCell> arrayList = new ArrayList<>();
        for (BoardCell boardCell : arr) {
            int row = boardCell.row;
            int column = boardCell.column;
            String kind = boardCell.kind;
            boolean cleared = boardCell.cleared;
            boolean blocked = boardCell.blocked;
            BoardCell item = new BoardCell(row, column, kind);
            item.cleared = cleared;
            item.blocked = blocked;
            arrayList.add(item);
        }
        Collections.sort(arrayList, new Comparator<BoardCell>() {
            @Override
            public int compare(BoardCell cell, BoardCell cell2) {
                return cell.column - cell2.column;
            }
        });
        return arrayList;
    }

    /**
     * Cells of the list whose first index equals row, kept in list order.
     */
    private ArrayList<BoardCell> cellsInRow(ArrayList<BoardCell> arrayList, int row) {
        ArrayList<BoardCell> result = new ArrayList<BoardCell>();
        for (BoardCell boardKind : arrayList) {
            if (boardKind.row == row) {
                result.add(boardKind);
            }
        }
        return result;
    }

    /**
     * Cells of the list whose second index equals column, kept in list order.
     */
    private ArrayList<BoardCell> cellsInColumn(ArrayList<BoardCell> arrayList, int column) {
        ArrayList<BoardCell> result = new ArrayList<BoardCell>();
        for (BoardCell boardKind : arrayList) {
            if (boardKind.column == column) {
                result.add(boardKind);
            }
        }
        return result;
    }

    /**
     * Gathers the cells of any cross found through a cell of the list. findCrossMatches returns
     * either nothing or two full board lines, so a size above 3 means a cross. Cells with a
     * non-null bonus are left out, and duplicates are dropped by position.
     */
    public ArrayList<BoardCell> findCellsInRuns(ArrayList<BoardCell> arrayList) {
        ArrayList<BoardCell> result = new ArrayList<BoardCell>();
        for (BoardCell line1 : arrayList) {
            ArrayList<BoardCell> line = findCrossMatches(line1);
            if (line.size() > 3) {
                for (BoardCell boardKind : line) {
                    if (!containsPosition(result, boardKind) && boardKind.bonus == null) {
                        result.add(boardKind);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Looks for i orthogonally consecutive cells, first along each row sorted by column, then
     * along each column sorted by row, and returns as soon as a run reaches i. Example: one row
     * with columns 3, 4, 5, 6 and i = 4 counts 2, 3, 4 over the three neighbour pairs and returns
     * four copies. A list shorter than i, or one with no such run, yields fewer than i cells,
     * which callers test by size.
     */
    public ArrayList<BoardCell> findRunOfLength(ArrayList<BoardCell> arrayList, int i) {
        ArrayList<BoardCell> arrayList2 = new ArrayList<BoardCell>();
        if (arrayList.size() >= i) {
            ArrayList<BoardCell> visited = new ArrayList<BoardCell>();
            // First pass: cells grouped by row
            for (int i2 = 0; i2 < arrayList.size(); i2++) {
                BoardCell boardKind4 = arrayList.get(i2);
                // visited holds each cell already grouped into its row, so each row is scanned
                // once.
                if (!visited.contains(boardKind4)) {
                    ArrayList<BoardCell> cellsInRow = cellsInRow(arrayList, boardKind4.row);
                    visited.addAll(cellsInRow);
                    ArrayList<BoardCell> sortByColumn = sortByColumn(cellsInRow);
                    int size2 = 1;
                    for (int j = 0; j < sortByColumn.size() - 1; j++) {
                        BoardCell boardKind5 = sortByColumn.get(j);
                        BoardCell boardKind6 = sortByColumn.get(j + 1);
                        if (isAdjacent(boardKind5, boardKind6)) {
                            if (!arrayList2.contains(boardKind5)) {
                                arrayList2.add(boardKind5);
                            }
                            if (!arrayList2.contains(boardKind6)) {
                                arrayList2.add(boardKind6);
                            }
                            size2++;
                        } else {
                            // A gap between neighbours restarts the run from a single cell.
                            arrayList2.clear();
                            size2 = 1;
                        }
                        if (size2 >= i) {
                            return arrayList2;
                        }
                    }
                }
            }
            // Leftovers from the row pass are dropped before the column pass.
            visited.clear();
            arrayList2.clear();
            // Second pass: cells grouped by column
            for (int i2 = 0; i2 < arrayList.size(); i2++) {
                BoardCell boardKind = arrayList.get(i2);
                if (!visited.contains(boardKind)) {
                    ArrayList<BoardCell> cellsInColumn = cellsInColumn(arrayList, boardKind.column);
                    visited.addAll(cellsInColumn);
                    ArrayList<BoardCell> sortByRow = sortByRow(cellsInColumn);
                    int size = 1;
                    arrayList2.clear();
                    for (int j = 0; j < sortByRow.size() - 1; j++) {
                        BoardCell boardKind2 = sortByRow.get(j);
                        BoardCell boardKind3 = sortByRow.get(j + 1);
                        if (isAdjacent(boardKind2, boardKind3)) {
                            if (!arrayList2.contains(boardKind2)) {
                                arrayList2.add(boardKind2);
                            }
                            if (!arrayList2.contains(boardKind3)) {
                                arrayList2.add(boardKind3);
                            }
                            size++;
                        } else {
                            arrayList2.clear();
                            size = 1;
                        }
                        if (size >= i) {
                            return arrayList2;
                        }
                    }
                }
            }
        }
        return arrayList2;

    }

    // Adds the cells cleared by five-in-a-row, cross and four-in-a-row combinations and their extra score
    public void applyCombinationBonuses() {
        // Each group gets at most one combination, tried in the order five in a line, cross, four
        // in a line. All three searches run before the choice is made.
        if (matchedCells.size() >= 3) {
            for (ArrayList<BoardCell> group : findMatchGroups()) {
                ArrayList<BoardCell> lineOfFive = findRunOfLength(group, 5);
                ArrayList<BoardCell> crossCells = findCellsInRuns(group);
                ArrayList<BoardCell> lineOfFour = findRunOfLength(group, 4);
                // A line of five adds each non-spawned cell of that kind anywhere on the board
                // that is not already listed, plus the line5 score.
                if (lineOfFive.size() >= 5) {
                    String kind = lineOfFive.get(0).kind;
                    for (int i = 0; i < width; i++) {
                        for (int j = 0; j < height; j++) {
                            BoardCell cell = getCells()[i][j];
                            if (kind.equals(cell.kind) && !cell.spawned && !containsPosition(matchedCells, cell)
                                    && !containsPosition(extraCells, cell)) {
                                extraCells.add(cell);
                            }
                        }
                    }
                    score += CommonUtils.toInt(((HashMap) config.get("additionalScoreCombination")).get("line5"));
                    continue;
                }
                // A cross adds the full lines through it, skipping hidden cells (null kind),
                // spawned cells and those already listed.
                if (crossCells.size() > 3) {
                    for (BoardCell cell : crossCells) {
                        if (cell.kind != null && !cell.spawned && !containsPosition(extraCells, cell) && !containsPosition(matchedCells, cell)) {
                            extraCells.add(cell);
                        }
                    }
                    score += CommonUtils.toInt(((HashMap) config.get("additionalScoreCombination")).get("angleCombination"));
                    continue;
                }
                // Orientation comes from the first two cells of the run. A shared column adds the
                // whole line along the first index at that column; a shared row adds the whole
                // line along the second index.
                if (lineOfFour.size() >= 4) {
                    if (lineOfFour.get(0).column == lineOfFour.get(1).column) {
                        for (int i = 0; i < width; i++) {
                            BoardCell cell = getCells()[i][lineOfFour.get(0).column];
                            if (cell.kind != null && !cell.spawned && !containsPosition(matchedCells, cell) && !containsPosition(extraCells, cell)) {
                                extraCells.add(cell);
                            }
                        }
                    }
                    if (lineOfFour.get(0).row == lineOfFour.get(1).row) {
                        for (int i = 0; i < height; i++) {
                            BoardCell cell = getCells()[lineOfFour.get(0).row][i];
                            if (cell.kind != null && !cell.spawned && !containsPosition(matchedCells, cell) && !containsPosition(extraCells, cell)) {
                                extraCells.add(cell);
                            }
                        }
                    }
                    score += CommonUtils.toInt(((HashMap) config.get("additionalScoreCombination")).get("line4"));
                }
            }
        }
    }

    /**
     * Only a swap that matched uses up a step: extraSteps drops by one without going below zero,
     * and moveCount grows. extraSteps thus holds the steps left, which the bonus schedule turns
     * into steps used.
     */
    public void countMove() {
        if (matchedCells.size() >= 3) {
            extraSteps--;
            extraSteps = Math.max(0, extraSteps);
            moveCount++;
        }
    }

    @Override
    public boolean canOfferExtraSteps() {
        if (extraSteps <= 0) {
            if (!(collectedEggs >= totalBonusCount() && score >= getScoreForAward())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Empties the per-swap lists. matchedCells is replaced by the next swapCells anyway, but
     * extraCells and bonusCells only grow until cleared here.
     */
    public void clearLists() {
        matchedCells.clear();
        extraCells.clear();
        bonusCells.clear();
    }

    @Override
    public void finish() {
        super.finish();
        stopGame(true);
    }

    /**
     * showResults runs at most once per game, because finished is checked before it and set after
     * it; the score event is logged on every call.
     */
    public void stopGame(boolean showPopup) {
        if (timer != null) {
            timer.shutdown();
            timer = null;
        }
        if (!finished && showPopup) {
            showResults();
        }
        finished = true;
        EventLogger.getInstance().logEvent("event_minigame_score", "game_id", "match3", "score", Integer.valueOf(score), "step", Integer.valueOf(moveCount));
    }

    /**
     * Points for the index-th scored cell: getMultiScoreFactor() times getCommonPoint(),
     * truncated, for indexes from 0 to the matched plus extra count minus one, and 0 outside that
     * range. Example: 3 matched, 1 extra, point 10 and factor 2 give 20 for indexes 0 to 3 and 0
     * for index 4.
     */
    public int rollScore(int index) {
        return ((float) index < 0.0f || index >= matchedCells.size() + extraCells.size()) ? 0 : (int) (getCommonPoint() * getMultiScoreFactor());
    }


    public String getAwardIcon() {
        return (String) config.get("awardIcon");
    }

    /**
     * Shows the possible_award list in ChestRewardDialog2, with the text formatted using
     * scoreForAward as an Integer. Title and text keys come from window.possibleAwardWindow and
     * are localized.
     */
    public void showPossibleAward() {
        ArrayList arrayList = (ArrayList) config.get("possible_award");
        HashMap hashMap = (HashMap) ((HashMap) config.get("window")).get("possibleAwardWindow");

        ChestRewardDialog2.show(
                IslandGameController.getLocalizedString((String) hashMap.get("possibleAwardTitle")),
                String.format(
                        IslandGameController.getLocalizedString((String) hashMap.get("possibleAwardText")),
                        new Object[]{
                                Integer.valueOf(
                                        CommonUtils.toInt(config.get("scoreForAward"))
                                )
                        }
                ),
                getAwardIcon(),
                arrayList
        );
    }

    /**
     * Achievement checks on the final score and the bonus cell count. collectedEggs is zeroed
     * afterwards, so it no longer reflects this game once results are shown.
     */
    private void trackEasterAchievements() {
        if (score >= 3200) {
            AchievementManager.getInstance().setCounter(1, "count_easter15_minigame_score");
        }
        if (collectedEggs >= 6) {
            AchievementManager.getInstance().increaseCounter(1, "count_easter15_minigame_all_eggs");
        }
        collectedEggs = 0;
    }

    /**
     * Builds one resource item per collected kind with its count, plus the awardBonus roll when
     * the score reaches getScoreForAward(). Only that roll is granted through the server store
     * here; the collected kinds were already added to the profile counters in activateBonusCells.
     * With any reward, a dialog shows the list and its dismiss callback calls close on what
     * MinigameLayer.removeChildren() returns. Otherwise that close happens at once.
     */
    private void showResults() {
        trackEasterAchievements();
        AchievementManager.getInstance().increaseCounter(1L, "count_match3_game_finished");
        ArrayList<RewardItem> rewards = new ArrayList<>();
        if (collectedCounts.size() > 0) {
            for (String str2 : collectedCounts.keySet()) {
                int toInt = CommonUtils.toInt(collectedCounts.get(str2));
                rewards.add(new RewardItem("resource", toInt, str2));
            }
        }
        if (score >= getScoreForAward()) {
            ArrayList<RewardItem> roll = BonusTable.loadByName((String) config.get("awardBonus")).rollDefault();
            rewards.addAll(roll);
            ServiceLocator.getServerStore().grantItems(roll);
        }
        if (rewards.size() > 0) {
            HashMap hashMap = (HashMap) ((HashMap) config.get("window")).get("awardWindow");
            ChestRewardDialog.show(
                    rewards,
                    IslandGameController.getLocalizedString((String) hashMap.get("awardTitle")),
                    String.format(IslandGameController.getLocalizedString((String) hashMap.get("awardText")), new Object[]{String.valueOf(score)}),
                    (String) config.get("awardIcon"),
                    new ChestRewardDialog.DismissCallback() {

                        @Override
                        public void onClosed() {
                            try {
                                if (MinigameLayer.removeChildren() != null) {
                                    MinigameLayer.removeChildren().close((Object) null);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    },
                    IslandGameController.getLocalizedStringById(R.string.gift_button_take),
                    true
            );
        } else {
            try {
                if (MinigameLayer.removeChildren() != null) {
                    MinigameLayer.removeChildren().close((Object) null);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns the first run of three or more consecutive entries of kind str. If the list ends
     * first, it returns the trailing run, which may be shorter, so callers keep only sizes above
     * 2. Bonus kinds and a null str never match, and a list under three entries gives an empty
     * result.
     */
    private ArrayList<BoardCell> findLineOfType(ArrayList<BoardCell> arrayList, String str) {
        ArrayList<BoardCell> result = new ArrayList<BoardCell>();
        if (arrayList.size() >= 3) {
            for (BoardCell line : arrayList) {
                if (line.kind != null && line.kind.equals(str) && !isBonusCellName(str)) {
                    result.add(line);
                } else if (result.size() < 3) {
                    result.clear();
                } else {
                    return result;
                }
            }
        }
        return result;
    }

    /**
     * Works on the real board cells within two squares of cell along each axis, leaving hidden
     * squares out. When cell's kind forms a run of three on both axes, returns all cells of the
     * full first-index line at cell's column and of the full second-index line at cell's row,
     * hidden ones included; otherwise returns an empty list.
     */
    public ArrayList<BoardCell> findCrossMatches(BoardCell cell) {
        ArrayList<BoardCell> list = new ArrayList<BoardCell>();
        int row = Math.max(0, cell.row - 2);
        int row3 = Math.min(cell.row + 2, width-1);
        int column = Math.max(0, cell.column - 2);
        int column4 = Math.min(cell.column + 2, height-1);
        String kind = cell.kind;
        ArrayList<BoardCell> arrayList = new ArrayList<BoardCell>();
        int i = row;
        while (i <= row3) {
            if (!isHiddenCell(getCells()[i][cell.column].row, getCells()[i][cell.column].column)) {
                arrayList.add(getCells()[i][cell.column]);
            }
            i++;
        }
        ArrayList<BoardCell> list4 = findLineOfType(arrayList, kind);
        ArrayList<BoardCell> arrayList5 = new ArrayList<BoardCell>();
        int i2 = column;
        while (i2 <= column4) {
            if (!isHiddenCell(getCells()[cell.row][i2].row, getCells()[cell.row][i2].column)) {
                arrayList5.add(getCells()[cell.row][i2]);
            }
            i2++;
        }
        ArrayList<BoardCell> list6 = findLineOfType(arrayList5, kind);
        if (list4.size() > 2 && list6.size() > 2) {
            int i3 = list4.get(0).column;
            int i5 = list6.get(0).row;
            for (int i4 = 0; i4 < width; i4++) {
                if (!containsPosition(list, getCells()[i4][i3])) {
                    list.add(getCells()[i4][i3]);
                }
            }
            for (int i6 = 0; i6 < height; i6++) {
                if (!containsPosition(list, getCells()[i5][i6])) {
                    list.add(getCells()[i5][i6]);
                }
            }
        }
        return list;
    }


    /**
     * Tests whether a run of three forms through cell if cell2's kind moved into it. Within two
     * squares on each axis, cell's square takes cell2's kind and cell2's square takes cell's kind,
     * and runs of cell2's kind are sought. With cell2 null, cell's present kind is checked.
     * Results are new BoardCell copies, so they never alias the board.
     */
    public ArrayList<BoardCell> findMatchesAfterSwap(BoardCell cell, BoardCell cell2) {
        ArrayList<BoardCell> result = new ArrayList<BoardCell>();
        int row = Math.max(0, cell.row - 2);
        int row3 = Math.min(cell.row + 2, width - 1);
        int column = Math.max(0, cell.column - 2);
        int column4 = Math.min(cell.column + 2, height - 1);
        String kind = cell.kind;
        ArrayList<BoardCell> arrayList = new ArrayList<BoardCell>();
        int i = row;
        while (i <= row3) {
            // Hidden squares are dropped from the window, so the squares on either side of one sit
            // next to each other in the list.
            int i2 = getCells()[i][cell.column].row;
            int i3 = getCells()[i][cell.column].column;
            if (!isHiddenCell(i2, i3)) {
                String kind3 = getCells()[i][cell.column].kind;
                if (cell2 != null && i2 == cell.row && i3 == cell.column) {
                    kind3 = cell2.kind;
                    kind = cell2.kind;
                }
                if (cell2 != null && i2 == cell2.row && i3 == cell2.column) {
                    kind3 = cell.kind;
                }
                arrayList.add(new BoardCell(i2, i3, kind3));
            }
            i++;
        }
        ArrayList<BoardCell> list4 = findLineOfType(arrayList, kind);
        ArrayList<BoardCell> arrayList5 = new ArrayList<BoardCell>();
        int i4 = column;
        while (i4 <= column4) {
            int i5 = getCells()[cell.row][i4].row;
            int i6 = getCells()[cell.row][i4].column;
            if (!isHiddenCell(i5, i6)) {
                String kind5 = getCells()[cell.row][i4].kind;
                if (cell2 != null && i5 == cell.row && i6 == cell.column) {
                    kind5 = cell2.kind;
                    kind = cell2.kind;
                }
                if (cell2 != null && i5 == cell2.row && i6 == cell2.column) {
                    kind5 = cell.kind;
                }
                arrayList5.add(new BoardCell(i5, i6, kind5));
            }
            i4++;
        }
        ArrayList<BoardCell> list6 = findLineOfType(arrayList5, kind);
        if (list4.size() > 2) {
            Iterator<BoardCell> it = list4.iterator();
            while (it.hasNext()) {
                BoardCell boardKind7 = it.next();
                if (!result.contains(boardKind7)) {
                    result.add(boardKind7);
                }
            }
        }
        if (list6.size() > 2) {
            Iterator<BoardCell> it2 = list6.iterator();
            while (it2.hasNext()) {
                BoardCell boardKind9 = it2.next();
                if (!result.contains(boardKind9)) {
                    result.add(boardKind9);
                }
            }
        }
        return result;
    }

    /**
     * A swap needs two unblocked, orthogonally adjacent cells that are not both spawned, and a run
     * after the exchange from either side. The first block handles a one-step difference in row,
     * the second a one-step difference in column.
     */
    public boolean canSwap(BoardCell cell, BoardCell cell2) {
        if (!cell.blocked && !cell2.blocked) {
            if (cell.spawned && cell2.spawned) {
                return false;
            }
            if (Math.abs(cell.row - cell2.row) == 1) {
                if (cell.column - cell2.column == 0) {
                    if (findMatchesAfterSwap(cell2, cell).size() <= 0) {
                        return findMatchesAfterSwap(cell, cell2).size() > 0;
                    }
                    return true;
                }
            }
            if (Math.abs(cell.column - cell2.column) == 1 && cell.row - cell2.row == 0) {
                if (findMatchesAfterSwap(cell2, cell).size() <= 0) {
                    return findMatchesAfterSwap(cell, cell2).size() > 0;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Exchanges kind and spawned only; blocked, bonus and position stay with the square. The board
     * is rescanned right away, refreshing matchedCells and appending to bonusCells.
     */
    public void swapCells(BoardCell cell, BoardCell cell2) {
        String kind = cell.kind;
        boolean spawned = cell.spawned;
        cell.kind = cell2.kind;
        cell.spawned = cell2.spawned;
        cell2.kind = kind;
        cell2.spawned = spawned;
        matchedCells = collectBonusTargets();
    }

    /**
     * True only for orthogonal neighbours; diagonal or identical positions, and null, give false.
     */
    public boolean isAdjacent(BoardCell cell, BoardCell cell2) {
        if (cell == null || cell2 == null) {
            return false;
        }
        if (Math.abs(cell.row - cell2.row) == 1 && cell.column - cell2.column == 0) {
            return true;
        }
        return Math.abs(cell.column - cell2.column) == 1 && cell.row - cell2.row == 0;
    }

    /**
     * Returns true at the first neighbour square where a non-spawned cell's kind would complete a
     * run. Bounds use the cell's own row and column, which equal i and j as built by createCells.
     */
    public boolean hasPossibleMove() {
        boolean result = false;
        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                BoardCell cell = getCells()[i][j];
                if (!cell.spawned) {
                    if (cell.row < width-1 && findMatchesAfterSwap(getCells()[i+1][j], cell).size() > 0) {
                        return true;
                    }
                    if (cell.row > 0 && findMatchesAfterSwap(getCells()[i-1][j], cell).size() > 0) {
                        return true;
                    }
                    if (cell.column < height-1 && findMatchesAfterSwap(getCells()[i][j+1], cell).size() > 0) {
                        return true;
                    }
                    if (cell.column > 0 && findMatchesAfterSwap(getCells()[i][j-1], cell).size() > 0) {
                        return true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * cells is held by the superclass; this cast gives the typed grid indexed [row][column].
     */
    public BoardCell[][] getCells() {
        return (BoardCell[][]) cells;
    }
}
