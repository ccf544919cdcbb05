/*
 * Runs a match-3 minigame on a grid of Match3Cell objects indexed [x][y], using board size, score,
 * step, time and config fields that are inherited rather than declared here. newGame fills the
 * board so that no line of three exists yet at least one swap would make one. canSwap tests a swap
 * without changing the board, and swapCells performs it and then rebuilds mPath from every line on
 * the board. applyBonus, applyScore and cleanCells all read the shared lists mPath, mAdditionCells
 * and mBonusCells, which cleanAllPath empties. checkBonusCell hands out bonus cells by step
 * interval, and finishGame turns collected bonus cells and a score award into a reward window.
 */
package com.garsanex.android.island.minigame.match3;

import android.util.Log;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.LogManager;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.bonuses.Bonus;
import com.garsanex.android.island.bonuses.BonusDropItem;
import com.garsanex.android.island.minigame.MiniGame;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.BonusChestAwardWindow;
import com.garsanex.android.island.ui.BonusChestInfoWindow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public class Match3Game extends MiniGame {
    /**
     * Minimum path length that cleanCells and applyBonus act on; applyScore and applyStep test the
     * same length with a literal 3.
     */
    static final public int MIN_CELL_COUNT = 3;
    /**
     * In cleanCells, a path of this many cells or more leaves its last cell uncleared: with 8
     * cells, indexes 0 to 6 are cleared and index 7 stays.
     */
    static final public int BONUS_PATH_COUNT = 8;
    static final public int TIME_INFINITY = -999;
    /**
     * Cells of every current line, rebuilt by swapCells through getAllPath; its entries are copies
     * made by combinationForCell, not the board's own objects, so lookups against it go by
     * coordinates.
     */
    public ArrayList<Match3Cell> mPath = new ArrayList<Match3Cell>();
    /**
     * Unlike mPath, these entries are the board's own cell objects taken from cells(), filled by
     * applyBonus.
     */
    public ArrayList<Match3Cell> mAdditionCells = new ArrayList<Match3Cell>(); // ячейки, которые добавились за счет комбинаций
    /**
     * Only bonus cells in row 0 are added, by getAllPath, and duplicates are skipped by
     * coordinates; the list keeps growing until cleanAllPath runs.
     */
    public ArrayList<Match3Cell> mBonusCells = new ArrayList<Match3Cell>(); // бонусные ячейки
    /**
     * Maps a bonus cell id to how many of that id were scored; showRewardWindow turns each entry
     * into one resource drop, and newGame replaces the map.
     */
    public HashMap<String, Object> mApplyBonusCells = new HashMap<String, Object>(); // хранение кол-ва использованных бонусных ячеек
    /**
     * Number of bonus cells issued by applyBonusCell, compared against the running interval totals
     * in checkBonusCell.
     */
    public int mBonusCellCount;
    private ScheduledThreadPoolExecutor mAdditionalStepExecutor;
    /**
     * Value of mStep when the last bonus cell was issued; since mStep only counts down,
     * checkBonusCell acts only once it has dropped below this, so at most one bonus cell comes per
     * step.
     */
    public int mLastBonusStep;
    Random mRandom = new Random();
    /**
     * Counts scored bonus cells for needAdditionalStepAlert and checkAchievement; reset by newGame
     * and by checkAchievement.
     */
    int mSpecialCellsCollectedCount = 0;
    private boolean mUsedFreeRefresh;
    private ScheduledThreadPoolExecutor mExecutor;

    /**
     * newGame reads mConfig, mWidth and mHeight, so these must be ready once the superclass
     * constructor returns.
     */
    public Match3Game(String name, ArrayList<String> exts) {
        super(name, exts);
        newGame();
    }

    /**
     * Resets the counters for a new round; the path lists are left as they are and are emptied
     * only by cleanAllPath.
     */
    public void newGame() {
        AchievementsLogic.sharedLogic().setValue(0, "count_line_game_free_step");
        mScore = 0;
        // The board is filled before the step count is read; filling depends only on the config
        // and board size.
        fillCells();
        mSpecialCellsCollectedCount = 0;
        mTime = 0;
        // The starting step count also anchors the interval lookups: the current step is
        // step_count minus mStep, so a fresh game is at step 0.
        mStep = AndroidHelpers.getIntValue(mConfig.get("step_count"));
        // Setting this equal to mStep means the first bonus cell can come only after one step has
        // been spent.
        mLastBonusStep = mStep;
        mBonusCellCount = 0;
        mGameIsFinished = false;
        mApplyBonusCells = new HashMap<String, Object>();
    }

    // является ли элемент бонусной ячейкой
    public boolean isBonusCell(String elementId) {
        // Scans the configured list on every call; the key must be present, since a for-each over
        // a null list throws NullPointerException. firstCombinationInLine uses this so that bonus
        // ids never form a line.
        ArrayList<String> bonusCell = (ArrayList<String>) mConfig.get("bonusCellsNames");
        for (String s : bonusCell) {
            if (s.equals(elementId)) {
                return true;
            }
        }
        return false;
    }

    // является ли ячейка скрытой
    public boolean isHideCell(int x, int y) {
        // Each entry is an "x;y" string, for example "2;3" hides the cell at x 2, y 3; a missing
        // list means no cell is hidden. The list is re-parsed on every call.
        ArrayList<String> hideCells = (ArrayList<String>) mConfig.get("hideCells");
        if (hideCells == null) {
            return false;
        }
        for (String cell : hideCells) {
            String[] arr = cell.split(";");
            int _x = AndroidHelpers.getIntValue(arr[0]);
            int _y = AndroidHelpers.getIntValue(arr[1]);

            if (x == _x && y == _y) {
                return true;
            }
        }
        return false;
    }

    // заполняем массив ячеек по-умолчанию
    public void fillRandomCell() {
        // Builds placeholder cells: hidden positions get a null id and others an empty id;
        // fillCells then draws an id for every position.
        for (int y = 0; y < mHeight; y++) {
            for (int x = 0; x < mWidth; x++) {
                Match3Cell cell;
                if (isHideCell(x, y)) {
                    cell = new Match3Cell(x, y, null);
                } else {
                    cell = new Match3Cell(x, y, "");
                }
                cells()[x][y] = cell;
            }
        }
    }

    // заполняет массив ячеек, с учетом скрытых
    public void fillCells() {
        // The array is allocated as [mWidth][mHeight], so every access elsewhere is cells()[x][y].
        mCells = new Match3Cell[mWidth][mHeight];
        fillRandomCell();
        // Each cell's id is redrawn until combinationForCell finds no line through it, so the
        // board never starts with a ready-made line. The whole pass repeats until matchesExist
        // finds a possible move. Neither loop has a cap, so the element list must allow such a
        // board.
        do {
            for (int y = 0; y < mHeight; y++) {
                for (int x = 0; x < mWidth; x++) {
                    Match3Cell cell = cells()[x][y];
                    do {
                        cell.mID = getRandomCellName();
                    } while (combinationForCell(cell, null).size() > 0);
                }
            }
        }
        while (!matchesExist());
    }

    private boolean arrayArrayContain(ArrayList<ArrayList<Match3Cell>> array, Match3Cell cell) {
        for (ArrayList<Match3Cell> cells : array) {
            for (Match3Cell cellFind : cells) {
                if (cellFind.mX == cell.mX && cellFind.mY == cell.mY) {
                    return true;
                }
            }
        }
        return false;
    }

    // содержит ли массив клетку
    public boolean arrayContain(ArrayList<Match3Cell> array, Match3Cell cell) {
        for (Match3Cell cellFind : array) {
            if (cellFind.mX == cell.mX && cellFind.mY == cell.mY) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first group holding a cell with the same id that is an orthogonal neighbour of
     * the given cell, or null; the live list is returned so that combinePath can append to it.
     */
    public ArrayList<Match3Cell> getCombinationForCell(ArrayList<ArrayList<Match3Cell>> array, Match3Cell cell) {
        for (ArrayList<Match3Cell> cells : array) {
            for (Match3Cell cellFind : cells) {
                if (cellFind.mID.equals(cell.mID) && isNear(cellFind, cell)) {
                    return cells;
                }
            }
        }
        return null;
    }

    /**
     * Splits mPath into groups of same-id cells joined through orthogonal neighbours, in path
     * order. Each cell joins only the first group it touches or starts a new one; for example, a
     * at (0,0), a at (1,0) and b at (5,5) give [[(0,0),(1,0)],[(5,5)]].
     */
    public ArrayList<ArrayList<Match3Cell>> combinePath() {
        ArrayList<ArrayList<Match3Cell>> array = new ArrayList<ArrayList<Match3Cell>>();
        for (Match3Cell cellPath : mPath) {
            ArrayList<Match3Cell> cellsFindAll = getCombinationForCell(array, cellPath);
            if(cellsFindAll == null){
                ArrayList<Match3Cell> _cells = new ArrayList<Match3Cell>();
                _cells.add(cellPath);
                array.add(_cells);
            }else{
                if(!arrayContain(cellsFindAll , cellPath)){
                    cellsFindAll.add(cellPath);
                }
            }
        }
        return array;
    }

    private void printfCombinePath(ArrayList<ArrayList<Match3Cell>> array) {
        ArrayList<String> strArray = new ArrayList<String>();
        String str;
        for (ArrayList<Match3Cell> cells : array) {
            str = "";
            for (Match3Cell cell : cells) {
                str += cell.desc();
                str += " ";
            }
            strArray.add(str);

        }
        Log.d("!!!", "==========================");
        for (String s : strArray) {
            Log.d("!!!", "" + s);
        }
        Log.d("!!!", "==========================");
    }

    /**
     * Collects the union of all line cells on the board, as copies from combinationForCell,
     * de-duplicated by coordinates. Bonus cells are never used as a line centre; instead, those in
     * row 0 are recorded in mBonusCells as a side effect.
     */
    public ArrayList<Match3Cell> getAllPath() {
        ArrayList<Match3Cell> pathAll = new ArrayList<Match3Cell>();
        for (int y = 0; y < mHeight; y++) {
            for (int x = 0; x < mWidth; x++) {
                Match3Cell cell = cells()[x][y];
                if (cell.mIsBonus) {
                    if (y == 0 && !arrayContain(mBonusCells, cell)) {
                        mBonusCells.add(cell);
                    }
                } else {
                    ArrayList<Match3Cell> path = combinationForCell(cell, null);
                    for (Match3Cell cellPath : path) {
                        if (!arrayContain(pathAll, cellPath)) {
                            pathAll.add(cellPath);
                        }
                    }
                }
            }
        }
        return pathAll;
    }

    // применяем бонусную ячейку
    private String applyBonusCell() {
        Bonus bonus = Bonus.makeBonus((String) mConfig.get("bonusCellsBonus"));
        ArrayList<BonusDropItem> draggableItems = bonus.apply();

        BonusDropItem drop = draggableItems.get(0);
        mLastBonusStep = mStep;
        mBonusCellCount++;
        return drop.getDropName();
    }

    // кол-во бонусных ячеек, которые могут быть использованы за всю игру
    private int bonusCellMaxCount() {
        int bonusCellCount = 0;
        ArrayList<HashMap<String, Object>> bonusStepInterval = (ArrayList<HashMap<String, Object>>) mConfig.get("bonusStepInterval");
        for (HashMap<String, Object> interval : bonusStepInterval) {
            bonusCellCount += AndroidHelpers.getIntValue(interval.get("count"));
        }
        return bonusCellCount;
    }

    // кол-во бонусных ячеек, которые могут быть использованы на определенном отрезке
    private int bonusIntervalCountForStep() {
        int bonusCellCount = 0;
        ArrayList<HashMap<String, Object>> bonusStepInterval = (ArrayList<HashMap<String, Object>>) mConfig.get("bonusStepInterval");
        int currentStep = (AndroidHelpers.getIntValue(mConfig.get("step_count")) - mStep);

        for (HashMap<String, Object> interval : bonusStepInterval) {
            int from = AndroidHelpers.getIntValue(interval.get("from"));
            int to = AndroidHelpers.getIntValue(interval.get("to"));

            bonusCellCount += AndroidHelpers.getIntValue(interval.get("count"));
            if (currentStep >= from && currentStep <= to) {
                return bonusCellCount;
            }
        }
        return 0;
    }

    /**
     * Returns the first interval whose inclusive from..to range holds the current step, or null,
     * which makes checkBonusCell return null.
     */
    private HashMap<String, Object> bonusIntervalForStep() {
        ArrayList<HashMap<String, Object>> bonusStepInterval = (ArrayList<HashMap<String, Object>>) mConfig.get("bonusStepInterval");
        int currentStep = (AndroidHelpers.getIntValue(mConfig.get("step_count")) - mStep);

        for (HashMap<String, Object> interval : bonusStepInterval) {
            int from = AndroidHelpers.getIntValue(interval.get("from"));
            int to = AndroidHelpers.getIntValue(interval.get("to"));
            if (currentStep >= from && currentStep <= to) {
                return interval;
            }
        }
        return null;
    }

    // основная логика выдачи бонусных ячеек: если оставшихся на отрезке ячеек не меньше,
    // чем ходов до конца отрезка, выдаем ячейку гарантированно, иначе бросаем кубик
    public String checkBonusCell() {
        HashMap<String, Object> interval = bonusIntervalForStep();
        if (interval == null) {
            return null;
        }

        if (mLastBonusStep > mStep) {
            int from = AndroidHelpers.getIntValue(interval.get("from"));
            int to = AndroidHelpers.getIntValue(interval.get("to"));
            int probability = AndroidHelpers.getIntValue(interval.get("probability"));
            int currentStep = (AndroidHelpers.getIntValue(mConfig.get("step_count")) - mStep);

            // bonusIntervalForStep picked this interval by the same test and mStep has not changed
            // since, so this holds whenever the outer check passes.
            if (currentStep >= from && currentStep <= to) {
                int freeBonus = Math.max(0, bonusIntervalCountForStep() - mBonusCellCount);
                if (freeBonus > 0) {
                    if (freeBonus >= to - currentStep) {
                        return applyBonusCell();
                    } else {
                        // nextInt(100) yields 0 to 99, so a probability of 30 succeeds for the 30
                        // values 0 to 29.
                        int random = mRandom.nextInt(100);
                        if (random < probability) {
                            return applyBonusCell();
                        }
                    }
                }
            }
        }
        return null;
    }

    public ArrayList<String> getAllElements(){
        return (ArrayList<String>) mConfig.get("cell");
    }

    /**
     * Tests whether a cell may extend mPath: any cell may start an empty path, but a later cell
     * must not already be in the path, must share the last cell's id, the last cell must not be
     * free, and it must lie in the 3x3 square around the last cell. Unlike the two-argument
     * isNear, diagonals count: with the last cell at (2,2), (3,3) is accepted and (4,2) is not.
     */
    public boolean isNear(Match3Cell cell) {
        if(mPath.size() == 0){
            return true;
        }
        // List.contains goes by Match3Cell.equals, whereas the rest of the class matches cells by
        // coordinates.
        if(mPath.contains(cell)){
            return false;
        }
        Match3Cell backCell = mPath.get(mPath.size() - 1);
        if (!backCell.mID.equals(cell.mID) || backCell.isFree) {
            return false;
        }
        if (cell.mX < backCell.mX - 1 || cell.mX > backCell.mX + 1 ||
                cell.mY < backCell.mY - 1 || cell.mY > backCell.mY + 1) {
            return false;
        }
        return true;
    }

    // начисляем очки и ресурсы за собранные бонусные ячейки
    public void applyBonusScore() {
        for (int y = 0; y < mBonusCells.size(); y++) {
            Match3Cell cell = mBonusCells.get(y);
            mScore += AndroidHelpers.getIntValue(mConfig.get("bonusCellScore"));
            ServiceLocator.getProfileState().getResourceManager().addResource(cell.mID, 1);
            int resourceCount = AndroidHelpers.getIntValue(mApplyBonusCells.get(cell.mID));
            mApplyBonusCells.put(cell.mID, resourceCount + 1);
            mSpecialCellsCollectedCount++;
        }
    }

    // применяем очки
    public void applyScore() {
        // Bonus cells score even when the path itself is too short to score.
        applyBonusScore();

        // Если комбинация меньше 3 элементов - очков не добавляем
        if(mPath.size() < 3){
            return;
        }

        int commonScore = AndroidHelpers.getIntValue(mConfig.get("common_point"));
        // Counts every path cell plus each addition cell whose coordinates are not already in the
        // path. Example: a path of 3 and 5 new addition cells with common_point 10 and a
        // multiplier of 1 add 80.
        ArrayList<Match3Cell> cells = new ArrayList<Match3Cell>();
        cells.addAll(mPath);
        for (Match3Cell cell : mAdditionCells) {
            if (!arrayContain(mPath, cell)) {
                cells.add(cell);
            }
        }

        for (int y = 0; y < cells.size(); y++) {
            mScore += commonScore * valueForMultiScoreBooster();
        }
    }

    //Чистим поле
    public void cleanCells() {
        // Paths shorter than MIN_CELL_COUNT clear nothing apart from the bonus cells below.
        if(mPath.size() >= MIN_CELL_COUNT) {
            int endValue = mPath.size() - 1;
            if (mPath.size() < BONUS_PATH_COUNT) {
                endValue = mPath.size();
            }

            for (int y = 0; y < endValue; y++) {
                Match3Cell cellPath = mPath.get(y);
                cellPath.clean();

                // Both the path entry and the board cell at its coordinates are cleared, because
                // mPath holds copies and clearing only the copy would leave the board unchanged.
                cells()[cellPath.mX][cellPath.mY].clean();
            }

            for (int y = 0; y < mAdditionCells.size(); y++) {
                Match3Cell cellAddition = mAdditionCells.get(y);
                cellAddition.clean();

                cells()[cellAddition.mX][cellAddition.mY].clean();
            }
        }

        // Bonus cells are cleared whatever the path length, so each collected bonus cell leaves
        // the board after it is scored.
        for (int y = 0; y < mBonusCells.size(); y++) {
            Match3Cell cell = mBonusCells.get(y);
            cell.clean();

            cells()[cell.mX][cell.mY].clean();
        }
    }

    /**
     * Returns copies sorted by x.
     */
    private ArrayList<Match3Cell> sortArrayByX(ArrayList<Match3Cell> array) {
        // The copies carry id, isFree and mIsHide but not the bonus fields; Collections.sort is
        // stable, so cells with equal x keep their input order.
        ArrayList<Match3Cell> array2 = new ArrayList<Match3Cell>();
        for (Match3Cell cell : array) {
            Match3Cell cell2 = new Match3Cell(cell.mX, cell.mY, cell.mID);
            cell2.isFree = cell.isFree;
            cell2.mIsHide = cell.mIsHide;
            array2.add(cell2);
        }
        Collections.sort(array2, new Comparator<Match3Cell>() {
            @Override
            public int compare(Match3Cell o1, Match3Cell o2) {
                return o1.mX - o2.mX;
            }
        });
        return array2;
    }

    /**
     * Returns copies sorted by y, built the same way as sortArrayByX.
     */
    private ArrayList<Match3Cell> sortArrayByY(ArrayList<Match3Cell> array) {
        ArrayList<Match3Cell> array2 = new ArrayList<Match3Cell>();
        for (Match3Cell cell : array) {
            Match3Cell cell2 = new Match3Cell(cell.mX, cell.mY, cell.mID);
            cell2.isFree = cell.isFree;
            cell2.mIsHide = cell.mIsHide;
            array2.add(cell2);
        }
        Collections.sort(array2, new Comparator<Match3Cell>() {
            @Override
            public int compare(Match3Cell o1, Match3Cell o2) {
                return o1.mY - o2.mY;
            }
        });
        return array2;
    }

    /**
     * Filters without copying and keeps the input order; lineExist sorts the result afterwards.
     */
    private ArrayList<Match3Cell> getCellsWithSameX(ArrayList<Match3Cell> array, int x) {
        ArrayList<Match3Cell> cells = new ArrayList<Match3Cell>();
        for (Match3Cell cell : array) {
            if (cell.mX == x) {
                cells.add(cell);
            }
        }
        return cells;
    }

    private ArrayList<Match3Cell> getCellsWithSameY(ArrayList<Match3Cell> array, int y) {
        ArrayList<Match3Cell> cells = new ArrayList<Match3Cell>();
        for (Match3Cell cell : array) {
            if (cell.mY == y) {
                cells.add(cell);
            }
        }
        return cells;
    }

    public ArrayList<Match3Cell> fakeCombination(){
        ArrayList<Match3Cell> array = new ArrayList<Match3Cell>();
        array.add(new Match3Cell(0,2,"1"));
        array.add(new Match3Cell(0,3,"1"));
        array.add(new Match3Cell(0,4,"1"));

        array.add(new Match3Cell(1,0,"1"));
        array.add(new Match3Cell(1,1,"1"));
        array.add(new Match3Cell(1,2,"1"));
        array.add(new Match3Cell(1,4,"1"));
        array.add(new Match3Cell(1,5,"1"));
        array.add(new Match3Cell(1,6,"1"));

        array.add(new Match3Cell(2,2,"1"));
        array.add(new Match3Cell(2,3,"1"));
        array.add(new Match3Cell(2,4,"1"));
        return array;
    }

    // если есть уголок
    public ArrayList<Match3Cell> cellsIfAngleExist(ArrayList<Match3Cell> combinePaths){
        ArrayList<Match3Cell> angleCells = new ArrayList<Match3Cell>();
        for(Match3Cell cellFind : combinePaths){
            ArrayList<Match3Cell> cells = angleForCell(cellFind);
            if(cells.size() > 3){
                for(Match3Cell cell : cells){
                    if(!arrayContain(angleCells,cell) && cell.mBonus == null){
                        angleCells.add(cell);
                    }
                }
            }
        }
        return angleCells;
    }

    /**
     * Looks first in columns, then in rows, for countLine or more cells sharing that column or
     * row, and returns the cells found. In columns the cells must be contiguous in y, and in rows
     * contiguous in x.
     */
    public ArrayList<Match3Cell> lineExist(ArrayList<Match3Cell> combinePaths, int countLine) {
        // The cells are copies from sortArrayByX or sortArrayByY. If no run reaches countLine, the
        // list can still hold a shorter run, so callers check its size; applyBonus compares
        // against the same length again.
        ArrayList<Match3Cell> cells = new ArrayList<Match3Cell>();
        ArrayList<Match3Cell> onceCells = new ArrayList<Match3Cell>();

        // A group with fewer cells than countLine cannot hold such a line, so the scans are
        // skipped.
        if(combinePaths.size() < countLine) {
            return cells;
        }
        for (int y = 0; y < combinePaths.size(); y++) {
            Match3Cell cell = combinePaths.get(y);
            // onceCells makes each column, and later each row, be scanned only once, however many
            // of its cells appear in the group.
            if(!onceCells.contains(cell)){
                ArrayList<Match3Cell> cellsFindX = getCellsWithSameX(combinePaths, cell.mX);
                onceCells.addAll(cellsFindX);
                cellsFindX = sortArrayByY(cellsFindX);
                int count = 1;

                // Each pair of neighbours one apart in y extends the run and a gap resets it.
                // Example for countLine 5: cells at x 1 with y 2 to 6 reach counts 2, 3, 4 and 5
                // and return those five cells.
                for (int h = 0; h < cellsFindX.size() - 1; h++) {
                    Match3Cell cell2 = cellsFindX.get(h);
                    Match3Cell cell3 = cellsFindX.get(h + 1);
                    if (cell3.mY == cell2.mY + 1) {
                        if(!cells.contains(cell2)){
                            cells.add(cell2);
                        }
                        if(!cells.contains(cell3)){
                            cells.add(cell3);
                        }
                        count++;
                    } else {
                        cells.clear();
                        count = 1;
                    }

                    if (count >= countLine) {
                        return cells;
                    }
                }
            }
        }

        onceCells.clear();
        cells.clear();
        for (int y = 0; y < combinePaths.size(); y++) {
            Match3Cell cell = combinePaths.get(y);
            if(!onceCells.contains(cell)) {
                ArrayList<Match3Cell> cellsFindY = getCellsWithSameY(combinePaths, cell.mY);
                onceCells.addAll(cellsFindY);
                cellsFindY = sortArrayByX(cellsFindY);
                int count = 1;
                cells.clear();

                for (int h = 0; h < cellsFindY.size() - 1; h++) {
                    Match3Cell cell2 = cellsFindY.get(h);
                    Match3Cell cell3 = cellsFindY.get(h + 1);
                    if (cell3.mX == cell2.mX + 1) {
                        if(!cells.contains(cell2)){
                            cells.add(cell2);
                        }
                        if(!cells.contains(cell3)){
                            cells.add(cell3);
                        }
                        count++;
                    } else {
                        cells.clear();
                        count = 1;
                    }

                    if (count >= countLine) {
                        return cells;
                    }
                }
            }
        }
        return cells;
    }

    // высчитываем бонус, который необходимо выдать
    public void applyBonus() {
        if(mPath.size() < MIN_CELL_COUNT){
            return;
        }
        ArrayList<ArrayList<Match3Cell>> combinePaths = combinePath();

        for (ArrayList<Match3Cell> cells : combinePaths) {
            ArrayList<Match3Cell> lineCells = lineExist(cells, 5);
            ArrayList<Match3Cell> angleCells = cellsIfAngleExist(cells);
            ArrayList<Match3Cell> lineCells2 = lineExist(cells, 4);
            if (lineCells.size() >= 5) {
                Match3Cell cellFirst = lineCells.get(0);
                String elementFind = cellFirst.mID;
                // A line of 5 adds every visible, non-bonus board cell with the line's id that is
                // not already listed; isHideCell is tested first, so a hidden cell's id is never
                // compared.
                for (int x = 0; x < mWidth; x++) {
                    for (int y = 0; y < mHeight; y++) {
                        Match3Cell cell = cells()[x][y];
                        if (!isHideCell(x, y) && cell.mID.equals(elementFind) && !cell.mIsBonus && !arrayContain(mPath, cell) && !arrayContain(mAdditionCells, cell)) {
                            mAdditionCells.add(cell);
                        }
                    }
                }
                // The extra points come from the nested "additionalScoreCombination" map, under
                // line5, angleCombination or line4.
                mScore += AndroidHelpers.getIntValue(((HashMap<String, Object>) mConfig.get("additionalScoreCombination")).get("line5"));
            } else if (angleCells.size() >3) {
                // The corner's whole row and column are added, whatever their ids, except bonus
                // cells and cells already listed.
                for (Match3Cell cellFind : angleCells) {
                    if (!cellFind.mIsBonus && !arrayContain(mAdditionCells, cellFind) && !arrayContain(mPath, cellFind)) {
                        mAdditionCells.add(cellFind);
                    }
                }
                mScore += AndroidHelpers.getIntValue(((HashMap<String, Object>) mConfig.get("additionalScoreCombination")).get("angleCombination"));
            } else if (lineCells2.size() >= 4) {
                // The first two cells returned by lineExist come from one run, so they share
                // either y or x, and only one of the two branches below adds cells: a full row or
                // a full column.
                if (lineCells2.get(0).mY == lineCells2.get(1).mY) {
                    for (int x = 0; x < mWidth; x++) {
                        Match3Cell cell = cells()[x][lineCells2.get(0).mY];
                        if (!isHideCell(cell.mX, cell.mY) && !cell.mIsBonus && !arrayContain(mPath, cell) && !arrayContain(mAdditionCells, cell)) {
                            mAdditionCells.add(cell);
                        }
                    }
                }
                if (lineCells2.get(0).mX == lineCells2.get(1).mX) {
                    for (int y = 0; y < mHeight; y++) {
                        Match3Cell cell = cells()[lineCells2.get(0).mX][y];
                        if (!isHideCell(cell.mX, cell.mY) && !cell.mIsBonus && !arrayContain(mPath, cell) && !arrayContain(mAdditionCells, cell)) {
                            mAdditionCells.add(cell);
                        }
                    }
                }
                mScore += AndroidHelpers.getIntValue(((HashMap<String, Object>) mConfig.get("additionalScoreCombination")).get("line4"));
            }
        }
    }

    /**
     * Only paths of at least 3 cells spend a step. mStep is clamped at 0 while mUsedStep still
     * counts, so with mStep at 0 a move leaves it at 0 and raises mUsedStep by one.
     */
    public void applyStep() {
        if(mPath.size() >= 3) {
            mStep -= 1;
            mStep = Math.max(0, mStep);
            mUsedStep += 1;
        }
    }

    @Override
    public boolean needAdditionalStepAlert() {
        if (mStep > 0) {
            return false;
        }
        return mSpecialCellsCollectedCount < bonusCellMaxCount() || mScore < scoreForAward();
    }

    /**
     * Must run between moves: mBonusCells otherwise keeps growing across getAllPath calls, and
     * applyBonus skips cells already listed.
     */
    public void cleanAllPath() {
        mPath.clear();
        mAdditionCells.clear();
        mBonusCells.clear();
    }

    @Override
    public void finishGame() {
        super.finishGame();
        finishGame(true);
    }

    /**
     * The reward window is shown only on the first call with showReward set, because
     * mGameIsFinished is set afterwards; the score event is logged on every call.
     */
    public void finishGame(boolean showReward) {
        // Освобождаем память занимаемую таймерами
        if (mAdditionalStepExecutor != null) {
            mAdditionalStepExecutor.shutdown();
            mAdditionalStepExecutor = null;
        }

        if (!mGameIsFinished && showReward) {
            showRewardWindow();
        }
        mGameIsFinished = true;
        LogManager.instance().logEvent("event_minigame_score", "game_id", "match3", "score", mScore, "step", mUsedStep);
    }

    /**
     * Gives the per-cell score for indexes covering the path plus the addition cells, and 0
     * outside: with 3 path and 2 addition cells, indexes 0 to 4 score and 5 does not.
     */
    public int scoreForIndex(int index) {
        if (index >= 0 && index < mPath.size() + mAdditionCells.size()) {
            return (int) (commonPoint() * valueForMultiScoreBooster());
        }

        return 0;
    }

    /**
     * Reads the board size straight from the static minigame table without an instance; gameName
     * must exist there, or the null config throws NullPointerException.
     */
    static public int size(String gameName) {
        HashMap<String, Object> gameConfig = (HashMap<String, Object>) StaticInfo.instance().getMinigames().get(gameName);
        return AndroidHelpers.getIntValue(gameConfig.get("size"));
    }

    public String getChestIcon(){
        return (String) mConfig.get("awardIcon");
    }

    /**
     * Shows the possible-award window: title and text come from string ids under
     * window.possibleAwardWindow, and the text is formatted with the configured scoreForAward.
     */
    public void showChest() {
        ArrayList<String> possibleBonusList = (ArrayList<String>) mConfig.get("possible_award");
        HashMap<String, Object> windowsHash = (HashMap<String, Object>) mConfig.get("window");
        HashMap<String, String> possibleAwardDic = (HashMap<String, String>) windowsHash.get("possibleAwardWindow");
        BonusChestInfoWindow.show(Game.getStringById(possibleAwardDic.get("possibleAwardTitle")), String.format(Game.getStringById(possibleAwardDic.get("possibleAwardText")), AndroidHelpers.getIntValue(mConfig.get("scoreForAward"))), getChestIcon(), possibleBonusList);

    }

    /**
     * Compares the score and the collected bonus cells against fixed thresholds, then resets the
     * collected count, so a later call does not add the second achievement again for the same
     * cells.
     */
    private void checkAchievement() {
        if (mScore >= 3200) {
            AchievementsLogic.sharedLogic().setValue(1, "count_easter15_minigame_score");
        }

        if (mSpecialCellsCollectedCount >= 6)
            AchievementsLogic.sharedLogic().addValue(1, "count_easter15_minigame_all_eggs");

        mSpecialCellsCollectedCount = 0;
    }

    /**
     * Builds the reward list: one resource drop per collected bonus id with its tally, plus the
     * award bonus when the score reaches scoreForAward. Only the award drops are applied here,
     * since applyBonusScore already added the resources. Then the scene is closed, after the
     * window's OK when there are drops, or at once when there are none.
     */
    private void showRewardWindow() {
        checkAchievement();
        AchievementsLogic.sharedLogic().addValue(1, "count_match3_game_finished");
        ArrayList<BonusDropItem> drops = new ArrayList<BonusDropItem>();

        if (mApplyBonusCells.size() > 0) {
            Iterator iter = mApplyBonusCells.keySet().iterator();
            BonusDropItem dropItem;

            while (iter.hasNext()) {
                String key = (String) iter.next();
                int count = AndroidHelpers.getIntValue(mApplyBonusCells.get(key));
                dropItem = new BonusDropItem("resource", count, key);
                drops.add(dropItem);
            }
        }

        if (mScore >= scoreForAward()) {
            Bonus bonus = Bonus.makeBonus((String) mConfig.get("awardBonus"));
            ArrayList<BonusDropItem> buffDrop = bonus.apply();
            drops.addAll(buffDrop);
            ServiceLocator.getBonuses().applyDropItems(buffDrop);
        }

        // убираем из списка награды, которых нет в менеджере ресурсов
        ResourceManager res = ServiceLocator.getProfileState().getResourceManager();
        // Drops are removed while a copy is iterated; removing during a for-each over drops itself
        // would throw ConcurrentModificationException.
        ArrayList<BonusDropItem> buffs = new ArrayList<BonusDropItem>();
        buffs.addAll(drops);
        for (BonusDropItem drop : buffs) {
            if (!res.itemExist(drop.getType(),drop.getDropName()))
                drops.remove(drop);
        }

        if (drops.size() > 0) {
            HashMap<String, Object> windowsHash = (HashMap<String, Object>) mConfig.get("window");
            HashMap<String, String> awardDic = (HashMap<String, String>) windowsHash.get("awardWindow");
            // The award text is formatted with the final score as a string; closing the scene
            // happens only in onOk, and any exception there is printed, not rethrown.
            BonusChestAwardWindow.show(drops, Game.getStringById(awardDic.get("awardTitle")), String.format(Game.getStringById(awardDic.get("awardText")), String.valueOf(mScore)), (String) mConfig.get("awardIcon"), new BonusChestAwardWindow.onClickListener() {
                @Override
                public void onOk() {
                    try {
                        if(Match3Scene.instance() != null){
                            Match3Scene.instance().popScene(null);
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }, Game.getStringById(R.string.gift_button_take), true);
        } else {
            try {
                if(Match3Scene.instance() != null){
                    Match3Scene.instance().popScene(null);
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    private ArrayList<Match3Cell> getAllNear(Match3Cell cell, boolean skipDifferenceElement) {
        ArrayList<Match3Cell> cells = new ArrayList<Match3Cell>();
        int _x, _y;

        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 3; x++) {
                _x = cell.mX - 1 + x;
                _y = cell.mY - 1 + y;
                if (_x < 0 || _y < 0 || _x >= mWidth || _y >= mHeight || (cell.mX == _x && cell.mY == _y)) { //если вышли за пределы, то идем дальше
                    continue;
                }
                cells.add(cells()[cell.mX - 1 + x][cell.mY - 1 + y]);
            }
        }

        //вернем список с клетками из списка, только если их идентификатор совпадает с заданным элементом
        if (skipDifferenceElement) {
            ArrayList<Match3Cell> cellsFiltered = new ArrayList<Match3Cell>();
            for (Match3Cell cell2 : cells) {
                if (cell2.mID.equals(cell.mID)) {
                    cellsFiltered.add(cell2);
                }
            }
            return cellsFiltered;
        }
        return cells;
    }

    /**
     * Returns the first run of at least 3 consecutive entries whose id equals elements, or the
     * trailing partial run when none reaches 3; callers accept only more than 2. Example:
     * a,a,b,a,a,a gives the last three; a,b,a,a gives two, which is rejected. Callers drop hidden
     * cells from the row first, so cells on either side of a hidden one count as consecutive.
     */
    private ArrayList<Match3Cell> firstCombinationInLine(ArrayList<Match3Cell> row, String elements) {
        ArrayList<Match3Cell> cells = new ArrayList<Match3Cell>();
        if (row.size() < 3) {
            return cells;
        }

        for (Match3Cell cell : row) {
            if (cell.mID.equals(elements) && !isBonusCell(elements)) {
                cells.add(cell);
            } else {
                if (cells.size() >= 3) {
                    break;
                } else {
                    cells.clear();
                }
            }
        }
        return cells;
    }

    // находим в радиусе 2 ячеек на наличие уголка
    public ArrayList<Match3Cell> angleForCell(Match3Cell cell){
        // The windows reach two cells each way, clipped to the board, so each holds at most 5
        // cells.
        int minX = Math.max(0, cell.mX - 2);
        int maxX = Math.min(cell.mX + 2, mWidth - 1);

        int minY = Math.max(0, cell.mY - 2);
        int maxY = Math.min(cell.mY + 2, mHeight - 1);

        String elements = cell.mID;

        ArrayList<Match3Cell> row = new ArrayList<Match3Cell>();
        for (int i = minX; i <= maxX; i++) {
            if (!isHideCell(cells()[i][cell.mY].mX, cells()[i][cell.mY].mY)) {
                row.add(cells()[i][cell.mY]);
            }
        }
        row = firstCombinationInLine(row, elements);

        ArrayList<Match3Cell> row2 = new ArrayList<Match3Cell>();
        for (int j = minY; j <= maxY; j++) {
            if (!isHideCell(cells()[cell.mX][j].mX, cells()[cell.mX][j].mY)) {
                row2.add(cells()[cell.mX][j]);
            }
        }
        row2 = firstCombinationInLine(row2, elements);

        ArrayList<Match3Cell> cells = new ArrayList<Match3Cell>();

        // When both windows hold a run, the result is the entire board row at the cell's y and the
        // entire column at its x, of any id, de-duplicated by coordinates: a 7 by 7 board gives 7
        // + 7 - 1 = 13 cells.
        if (row.size() > 2 && row2.size() > 2) {
            int y = row.get(0).mY;
            int x = row2.get(0).mX;

            for(int i = 0; i < mWidth; i++){
                Match3Cell cellFind = cells()[i][y];
                if(!arrayContain(cells, cellFind)){
                    cells.add(cellFind);
                }
            }

            for(int j = 0; j < mHeight; j++){
                Match3Cell cellFind = cells()[x][j];
                if(!arrayContain(cells, cellFind)){
                    cells.add(cellFind);
                }
            }
        }
        return cells;
    }

    // Возвращаем массив для комбинации
    public ArrayList<Match3Cell> combinationForCell(Match3Cell cell, Match3Cell substituteCell) {
        int minX = Math.max(0, cell.mX - 2);
        int maxX = Math.min(cell.mX + 2, mWidth - 1);

        int minY = Math.max(0, cell.mY - 2);
        int maxY = Math.min(cell.mY + 2, mHeight - 1);

        String elements = cell.mID;

        ArrayList<Match3Cell> row = new ArrayList<Match3Cell>();
        for (int x = minX; x <= maxX; x++) {
            int cellX = cells()[x][cell.mY].mX;
            int cellY = cells()[x][cell.mY].mY;
            if (isHideCell(cellX, cellY)) {
                continue;
            }

            String cellID = cells()[x][cell.mY].mID;
            // At the cell's own position the substitute's id is used and becomes the id searched
            // for; at the substitute's position the cell's id is used.
            if (substituteCell != null && cellX == cell.mX && cellY == cell.mY) {
                cellID = substituteCell.mID;
                elements = substituteCell.mID;
            }

            if (substituteCell != null && cellX == substituteCell.mX && cellY == substituteCell.mY) {
                cellID = cell.mID;
            }

            row.add(new Match3Cell(cellX, cellY, cellID));
        }

        row = firstCombinationInLine(row, elements);

        ArrayList<Match3Cell> row2 = new ArrayList<Match3Cell>();
        for (int y = minY; y <= maxY; y++) {
            int cellX = cells()[cell.mX][y].mX;
            int cellY = cells()[cell.mX][y].mY;
            if (isHideCell(cellX, cellY)) {
                continue;
            }

            String cellID = cells()[cell.mX][y].mID;
            if (substituteCell != null && cellX == cell.mX && cellY == cell.mY) {
                cellID = substituteCell.mID;
                elements = substituteCell.mID;
            }

            if (substituteCell != null && cellX == substituteCell.mX && cellY == substituteCell.mY) {
                cellID = cell.mID;
            }

            row2.add(new Match3Cell(cellX, cellY, cellID));
        }
        row2 = firstCombinationInLine(row2, elements);

        ArrayList<Match3Cell> cells = new ArrayList<Match3Cell>();
        // The union of both runs is returned, so a cross of lines yields both arms.
        if (row.size() > 2) {
            for (Match3Cell cell_ : row) {
                if (!cells.contains(cell_)) {
                    cells.add(cell_);
                }
            }
        }

        if (row2.size() > 2) {
            for (Match3Cell cell_ : row2) {
                if (!cells.contains(cell_)) {
                    cells.add(cell_);
                }
            }
        }

        return cells;
    }

    /**
     * Only orthogonal, visible neighbours that are not both bonus cells qualify, and a line must
     * form around either moved cell, so both directions are tried. Example: b at (0,0), a at
     * (1,0), b at (2,0) and (3,0): testing (1,0) with (0,0) as substitute sees a,b,b,b and finds
     * the b line.
     */
    public boolean canSwap(Match3Cell first, Match3Cell second) {
        if (first.mIsHide || second.mIsHide) {
            return false;
        }
        if (first.mIsBonus && second.mIsBonus) {
            return false;
        }
        boolean isNear = (Math.abs(first.mX - second.mX) == 1 && first.mY - second.mY == 0) || (Math.abs(first.mY - second.mY) == 1 && first.mX - second.mX == 0);
        if (isNear && (combinationForCell(second,first).size() > 0 || combinationForCell(first,second).size() > 0)) {
            return true;
        }
        return false;
    }

    /**
     * Swaps only the id and the bonus flag, so both cells keep their coordinates and array slots;
     * it does not check canSwap. The full rescan also registers any bonus cell that is now in row
     * 0.
     */
    public void swapCells(Match3Cell first, Match3Cell second) {
        String tempElement = first.mID;
        boolean tempBonus = first.mIsBonus;

        first.mID = second.mID;
        first.mIsBonus = second.mIsBonus;

        second.mID = tempElement;
        second.mIsBonus = tempBonus;

        mPath = getAllPath();
    }

    /**
     * Orthogonal neighbours only; a null argument or the same position gives false.
     */
    public boolean isNear(Match3Cell first, Match3Cell second) {
        if (first == null || second == null) {
            return false;
        }
        return (Math.abs(first.mX - second.mX) == 1 && first.mY - second.mY == 0) || (Math.abs(first.mY - second.mY) == 1 && first.mX - second.mX == 0);
    }

    /**
     * For each non-bonus cell, tests moving it onto each of its up to four orthogonal neighbours
     * and returns on the first line found. The bounds use cell1.mX and mY in place of x and y,
     * which relies on each cell storing its own array position, as fillRandomCell sets.
     */
    public boolean matchesExist() {
        ArrayList<Match3Cell> currentCells = new ArrayList<Match3Cell>();

        for (int x = 0; x < mWidth; x++) {
            for (int y = 0; y < mHeight; y++) {
                Match3Cell cell1 = cells()[x][y];
                if (cell1.mIsBonus) {
                    continue;
                }

                if (cell1.mX < mWidth - 1) {
                    Match3Cell cell2 = cells()[x + 1][y];
                    currentCells = combinationForCell(cell2, cell1);
                    if (currentCells.size() > 0) {
                        return true;
                    }
                }

                if (cell1.mX > 0) {
                    Match3Cell cell2 = cells()[x - 1][y];
                    currentCells = combinationForCell(cell2, cell1);
                    if (currentCells.size() > 0) {
                        return true;
                    }
                }

                if (cell1.mY < mHeight - 1) {
                    Match3Cell cell2 = cells()[x][y + 1];
                    currentCells = combinationForCell(cell2, cell1);
                    if (currentCells.size() > 0) {
                        return true;
                    }
                }

                if (cell1.mY > 0) {
                    Match3Cell cell2 = cells()[x][y - 1];
                    currentCells = combinationForCell(cell2, cell1);
                    if (currentCells.size() > 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * mCells is inherited and declared with another type, so every access goes through this cast.
     */
    public Match3Cell[][] cells() {
        return (Match3Cell[][]) mCells;
    }
}
