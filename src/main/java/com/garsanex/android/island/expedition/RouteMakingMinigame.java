/*
 * Generates and checks a 6 by 6 pipe-routing puzzle held in mCells, indexed by column then row.
 * configureWithOptions must run first. It lays a random connected route from a start cell in
 * column 0 to a finish cell in the last column, then fills the other cells with random shapes. It
 * rotates cells at random until checkRoute finds no path, then turns the start and finish so that
 * neither opens toward its edge. checkRoute walks connected openings from the start, updates
 * shadow flags, and reports through an optional delegate.
 */
package com.garsanex.android.island.expedition;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.NotificationCenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class RouteMakingMinigame {
    public interface CheckRouteDelegate {
        void OnDone();
        void OnFail();
    }

    public static final int GRID_WIDTH = 6;
    public static final int GRID_HEIGHT = 6;
    private int mGridHeight;
    private int mGridWidth;
    private int mStartY;
    private int mFinishY;
    /**
     * The outer list is the column (x) and the inner list is the row (y), matching getCell(x, y).
     */
    public ArrayList<ArrayList<RouteMakingCell>> mCells = new ArrayList();
    /**
     * Visit order of checkRoute's walk. It also serves for backtracking, because stepping back
     * goes to the entry just before the current cell.
     */
    private ArrayList<RouteMakingCell> mCheckedCells;
    private boolean mGenerating;

    public RouteMakingMinigame() {
        mCheckedCells = new ArrayList<>();
    }

    /**
     * Only the upper bounds are checked: coordinates past the grid give null. A negative
     * coordinate reaches ArrayList.get, which throws, so callers must guard the low side.
     */
    public RouteMakingCell getCell(int x, int y) {
        if (mCells.size() > x && mCells.get(x).size() > y) {
            return mCells.get(x).get(y);
        }
        return null;
    }

    /**
     * dx and dy are the signs of from minus to, so each step moves one cell toward to. Cells
     * strictly between the two are bumped: a STRAIGHT becomes CROSS, and any other type goes up by
     * one. The endpoints are untouched, and equal cells do nothing. Example: from (2,4) to (2,1)
     * gives dx 0 and dy 1, so the walk bumps (2,3) and (2,2), then stops at (2,1).
     */
    public void addToRoutCellsFrom(RouteMakingCell from, RouteMakingCell to) {
        int dx = from.getX() != to.getX() ? (from.getX() - to.getX()) / Math.abs(from.getX() - to.getX()) : 0;
        int dy = from.getY() != to.getY() ? (from.getY() - to.getY()) / Math.abs(from.getY() - to.getY()) : 0;

        RouteMakingCell current = from;

        do {
            current = getCell(current.getX() - dx, current.getY() - dy);

            if (current.getType() == RouteMakingCell.CELL_TYPE_STRAIGHT || current == from || current == to) {
                if (current.getType() == RouteMakingCell.CELL_TYPE_STRAIGHT && current != from && current != to) {
                    current.setType(RouteMakingCell.CELL_TYPE_CROSS);
                }
            }
            else {
                current.incType();
            }
        }  while (current != to);

    }

    /**
     * Needs the grid built by configureWithOptions. A start without a left opening fails at once.
     * The method returns true and calls OnDone only when the walk reaches the finish row in the
     * last column on a cell with a right opening; otherwise it calls OnFail. The delegate may be
     * null.
     */
    public boolean checkRoute(CheckRouteDelegate delegate) {
        for (ArrayList array: mCells) {
            for (Object obj: array) {
                ((RouteMakingCell)obj).setShadow(true);
            }
        }

        mCheckedCells.clear();
        boolean result = false;
        boolean done = false;

        RouteMakingCell current = getCell(0, mStartY);
        RouteMakingCell next = null;

        current.setShadow(false);

        if (current.directions()[RouteMakingCell.CELL_DIRECTION_LEFT] == 0) {
            if (delegate != null) {
                delegate.OnFail();
            }
            return false;
        }

        mCheckedCells.add(current);
        // Depth-first walk over connected cells, backtracking through the visited list
        do {
            // Success is recorded here, but the rest of this iteration still runs before done
            // stops the loop.
            if (current.getX() == mGridWidth - 1 && current.getY() == mFinishY && current.directions()[RouteMakingCell.CELL_DIRECTION_RIGHT] == 1) {
                result = true;
                done = true;
            }

            // Neighbours are tried in the fixed order right, up, down, left. One is taken only if
            // it is inside the grid, not yet visited, and open back toward the current cell. Each
            // bounds test comes before getCell, so the lookup never gets null or a negative index.
            if ((current.directions()[RouteMakingCell.CELL_DIRECTION_RIGHT] == 1) &&
                    (current.getX() < mGridWidth -1) &&
                    (!mCheckedCells.contains(getCell(current.getX() + 1, current.getY()))) &&
                    (getCell(current.getX() + 1, current.getY()).directions()[RouteMakingCell.CELL_DIRECTION_LEFT] == 1)) {
                next = getCell(current.getX() + 1, current.getY());
            }
            else {
                if ((current.directions()[RouteMakingCell.CELL_DIRECTION_UP] == 1) &&
                        (current.getY() > 0) &&
                        (!mCheckedCells.contains(getCell(current.getX(), current.getY() - 1))) &&
                        (getCell(current.getX(), current.getY() - 1).directions()[RouteMakingCell.CELL_DIRECTION_DOWN] == 1)) {
                    next = getCell(current.getX(), current.getY() - 1);
                }
                else {
                    if ((current.directions()[RouteMakingCell.CELL_DIRECTION_DOWN] == 1) &&
                            (current.getY() < mGridHeight - 1) &&
                            (!mCheckedCells.contains(getCell(current.getX(), current.getY() + 1))) &&
                            (getCell(current.getX(), current.getY() + 1).directions()[RouteMakingCell.CELL_DIRECTION_UP] == 1)) {
                        next = getCell(current.getX(), current.getY() + 1);
                    }
                    else {
                        if ((current.directions()[RouteMakingCell.CELL_DIRECTION_LEFT] == 1) &&
                                (current.getX() > 0) &&
                                (!mCheckedCells.contains(getCell(current.getX() - 1, current.getY()))) &&
                                (getCell(current.getX() - 1, current.getY()).directions()[RouteMakingCell.CELL_DIRECTION_RIGHT] == 1)) {
                            next = getCell(current.getX() - 1, current.getY());
                        }
                        else {
                            next = null;
                        }
                    }
                }
            }

            if (next != null) {
                mCheckedCells.add(next);
            }
            else {
                // With no way forward, the walk ends if it is back at the first visited cell.
                // Otherwise it steps to the cell listed just before the current one in visit
                // order.
                if (current == mCheckedCells.get(0)){
                    done = true;
                }
                else{
                    next = mCheckedCells.get(mCheckedCells.indexOf(current) - 1);
                }
            }

            current.setShadow(false);
            highlightIncidentForCell(current);

            current = next;
        } while(!done);

        if (result) {
            finish(delegate);
            // Generation calls checkRoute repeatedly with mGenerating set, so only checks made
            // outside generation post the completion notification.
            if (!mGenerating) {
                NotificationCenter.defaultCenter().postNotification("minigame_completed", null, null);
            }
        }
        else {
            if (delegate != null) {
                delegate.OnFail();
            }
        }

        return result;
    }

    private void finish(CheckRouteDelegate delegate) {
        if (delegate != null) {
            delegate.OnDone();
        }
    }

    /**
     * Clears the shadow of each in-grid neighbour the cell opens toward, whether or not that
     * neighbour opens back.
     */
    public void highlightIncidentForCell(RouteMakingCell cell) {
        int x = cell.getX();
        int y = cell.getY();

        if (cell.directions()[RouteMakingCell.CELL_DIRECTION_RIGHT] == 1 && x < mGridWidth -1) {
            getCell(x + 1, y).setShadow(false);
        }
        if (cell.directions()[RouteMakingCell.CELL_DIRECTION_UP] == 1 && y > 0) {
            getCell(x, y - 1).setShadow(false);
        }
        if (cell.directions()[RouteMakingCell.CELL_DIRECTION_DOWN] == 1 && y < mGridHeight - 1) {
            getCell(x, y + 1).setShadow(false);
        }
        if (cell.directions()[RouteMakingCell.CELL_DIRECTION_LEFT] == 1 && x > 0) {
            getCell(x - 1, y).setShadow(false);
        }
    }

    /**
     * Rebuilds the grid on each call and returns the cells the route generator added. It reads
     * maxKnees, kneeProbability and typeTransform from options. If the route is stuck at the start
     * cell, it calls itself again and returns that result.
     */
    public ArrayList<RouteMakingCell> configureWithOptions(HashMap<String, Object> options) {

        mGridWidth = GRID_WIDTH;
        mGridHeight = GRID_HEIGHT;

        mCells.clear();

        for (int x = 0; x < mGridWidth; ++x) {
            mCells.add(new ArrayList<RouteMakingCell>());
            for (int y = 0; y < mGridHeight; ++y) {
                mCells.get(x).add(new RouteMakingCell(x, y, 0));
            }
        }
        Random random = new Random();
        RouteMakingCell startCell = getCell(0, mStartY = random.nextInt(mGridHeight));
        RouteMakingCell finishCell;
        // The finish is re-rolled until it lies on another row than the start.
        do {
            finishCell = getCell(mGridWidth - 1, mFinishY = random.nextInt(mGridHeight));
        } while (startCell.getY() == finishCell.getY());


        startCell.setIsInRoute(true);
        finishCell.setIsInRoute(true);
        // The start counts as entered horizontally (axis 0 below). It begins as STRAIGHT and
        // becomes a KNEE if the first step is vertical.
        startCell.incType();

        ArrayList<RouteMakingCell> cellsInRoute = new ArrayList<>();
        // Runs parallel to cellsInRoute and holds the axis each cell was entered along, 0 for
        // horizontal and 1 for vertical. Comparing it with the next step's axis detects a knee.
        ArrayList<Integer> cellsVerticalInRoute = new ArrayList<>();
        cellsInRoute.add(startCell);
        RouteMakingCell current = startCell;
        RouteMakingCell next;
        boolean useKnees;
        int verticalInRoute;
        int changeDirection;
        int changedAxis;
        int stopDirection;
        int knees;
        int maxKnees = AndroidHelpers.getIntValue(options.get("maxKnees"));

        float kneeProbability = AndroidHelpers.getFloatValue(options.get("kneeProbability"));
        float typeTransform = AndroidHelpers.getFloatValue(options.get("typeTransform"));

        // maxKnees divided by itself is 1 for any non-zero value, so the first draw uses
        // kneeProbability alone. With maxKnees 0, f1 is NaN (0f/0f), and the comparison is false.
        float f1 = ((float)(maxKnees + 0)) / ((float)maxKnees);
        useKnees = Math.random() < f1 * kneeProbability;


        // verticalInRoute is the current axis. The step target is current minus changeDirection,
        // so -1 moves right or down and 1 moves left or up. stopDirection marks that the direction
        // was already reversed at this cell, changedAxis marks that the axis was already switched,
        // and knees counts axis changes.
        verticalInRoute = changedAxis = stopDirection = knees = 0;
        changeDirection = -1;
        cellsVerticalInRoute.add(0);


        // Lay a random path from the start cell to the finish cell, backtracking when stuck
        while (current != finishCell) {
            // When a knee is wanted and no retry is under way, the axis flips and a direction is
            // drawn: a nextInt(2) of 1 gives 1 (left or up), and 0 gives -1.
            if(useKnees && changedAxis == 0 && stopDirection ==0) {
                verticalInRoute = 1 - verticalInRoute;
                if (random.nextInt(2) - 1 == 0) {
                    changeDirection = 1;
                } else {
                    changeDirection = -1;
                }
            }
            // With two knees left, a route off the finish row jumps vertically onto it, while a
            // route already on that row just counts a knee. With one knee left, a route on the
            // finish row jumps horizontally to the finish cell; off that row the count steps back
            // so the vertical jump runs next. Example: maxKnees 3, knees 1, current (2,4) entered
            // horizontally, finish (5,1). changeDirection 3 gives next (2,1), and knees becomes 2.
            // Then changeDirection -3 gives next (5,1).
            int knees_left = maxKnees - knees;
            if(knees_left == 2) {
                if(current.getY() == finishCell.getY()) {
                    knees++;
                    continue;
                }
                else {
                    changeDirection = -(finishCell.getY() - current.getY());
                    verticalInRoute = 1;
                }
            }
            else if(knees_left == 1) {
                if(current.getY() == finishCell.getY()) {
                    changeDirection = -(finishCell.getX() - current.getX());
                    verticalInRoute = 0;
                }
                else {
                    knees--;
                    continue;
                }
            }

            // A horizontal step needs the target column inside the grid and a target not already
            // in the route. When blocked, the code first reverses direction, then switches axis,
            // and then backs up to the preceding route cell with both flags cleared.
            if(verticalInRoute == 0) {
                if(((current.getX() - changeDirection < mGridWidth && changeDirection < 0) ||
                        (current.getX() - changeDirection >= 0 && changeDirection > 0)) &&
                                !cellsInRoute.contains(getCell(current.getX() - changeDirection, current.getY())))
                {
                    next = getCell(current.getX() - changeDirection, current.getY());
                } else {
                    if(stopDirection == 0){
                        changeDirection = -changeDirection;
                        stopDirection = 1;
                    }
                    else
                    {
                        if(changedAxis == 0){
                            verticalInRoute = 1 - verticalInRoute;
                            changedAxis = 1;
                        }
                        else{
                            if (current == startCell) {
                                return configureWithOptions(options);
                            }
                            current = cellsInRoute.get(cellsInRoute.indexOf(current) - 1);
                            changedAxis = 0;
                            stopDirection = 0;
                        }
                    }
                    continue;
                }
            }
            else {
                // Uses the same retry order as the horizontal branch. Switching axis here also
                // clears stopDirection, and during the two-knees-left jump the target may already
                // be in the route.
                if(((current.getY() - changeDirection < mGridHeight && changeDirection < 0) ||
                        (current.getY() - changeDirection >= 0 && changeDirection > 0)) &&
                        (!cellsInRoute.contains(getCell(current.getX(), current.getY() - changeDirection)) || knees_left == 2))
                {
                    next = getCell(current.getX(), current.getY() - changeDirection);
                } else {
                    if(stopDirection == 0){
                        stopDirection = 1;
                        changeDirection = -changeDirection;
                    }
                    else {
                        if(changedAxis == 0){
                            verticalInRoute = 1 - verticalInRoute;
                            changedAxis = 1;
                            stopDirection = 0;
                        }
                        else{
                            if (current == startCell) {
                                return configureWithOptions(options);
                            }
                            current = cellsInRoute.get(cellsInRoute.indexOf(current) - 1);
                            changedAxis = 0;
                            stopDirection = 0;
                        }
                    }
                    continue;
                }
            }

            // After a forced jump, next can be several cells away, and this bumps every cell
            // passed over.
            addToRoutCellsFrom(current, next);

            // An axis change at current is a knee: it is counted, and current's type goes up one,
            // for example from STRAIGHT to KNEE.
            if(verticalInRoute != cellsVerticalInRoute.get(cellsInRoute.indexOf(current))){
                knees++;
                current.incType();
            }
            // The chance of another knee falls as knees are used. For example, maxKnees 4, knees 1
            // and kneeProbability 0.8 give 0.75 times 0.8, which is 0.6.
            if(Math.random() < ((float)(maxKnees - knees)/(float)maxKnees) * kneeProbability) {
                useKnees = true;
            }
            else {
                useKnees = false;
            }

            next.incType();
            // next goes right after current, which after backtracking may sit before the list's
            // end. Its entry axis goes in at the same index in the parallel list.
            cellsInRoute.add(cellsInRoute.indexOf(current)+1, next);
            cellsVerticalInRoute.add(cellsInRoute.indexOf(next), verticalInRoute);

            current = next;

            changedAxis = stopDirection = 0;

        }

        // A vertical arrival makes the finish a bend, because checkRoute needs the finish to open
        // to the right as well.
        if(verticalInRoute == 1) {
            finishCell.incType();
        }

        // Cells the route never touched get a random STRAIGHT or KNEE. Then each STRAIGHT or KNEE,
        // route cells included, becomes FORK or CROSS with probability typeTransform.
        for (int x = 0; x < mGridWidth; ++x) {
            for (int y = 0; y < mGridHeight; ++y) {
                RouteMakingCell cell = getCell(x, y);
                if (cell.getType() == 0) {
                    cell.setType(random.nextInt(2) == 0 ? RouteMakingCell.CELL_TYPE_STRAIGHT : RouteMakingCell.CELL_TYPE_KNEE);
                }
                if (cell.getType() == RouteMakingCell.CELL_TYPE_STRAIGHT || cell.getType() == RouteMakingCell.CELL_TYPE_KNEE) {
                    if (Math.random() < typeTransform) {
                        cell.setType(RouteMakingCell.CELL_TYPE_FORK + random.nextInt(2));
                    }
                }
            }
        }

        // Afterwards no CROSS remains. This also restores openings for any cell bumped past CROSS,
        // whose type stayed 4 while setType closed its openings.
        for (ArrayList array: mCells) {
            for (Object obj: array) {
                RouteMakingCell cell = (RouteMakingCell)obj;
                if (cell.getType() == RouteMakingCell.CELL_TYPE_CROSS) {
                    cell.setType(RouteMakingCell.CELL_TYPE_FORK);
                }
            }
        }

        // Shuffle cell rotations until the route is no longer solved
        mGenerating = true;
        // Each pass gives every cell 0 to 3 quarter turns. mGenerating is cleared right after the
        // loop, and while set it keeps these checks from posting the notification.
        do {
            for (int x = 0; x < mGridWidth; ++x) {
                for (int y = 0; y < mGridHeight; ++y) {
                    RouteMakingCell cell = getCell(x, y);
                    int ch = random.nextInt(4);
                    for (int i = 0; i < ch; ++i) {
                        cell.turning();
                    }
                }
            }
        } while (checkRoute(null));
        mGenerating = false;

        // Every setType call came before any turning, so the turn count modulo 4 (or 2 for a
        // STRAIGHT) is the cell's orientation. Each branch leaves the start with no left opening.
        // A STRAIGHT ends upright, a KNEE ends at 2 or 3 turns, and a FORK ends at 3 turns (up,
        // right, down). Example: a KNEE at 0 turns is turned twice and ends open up and right.
        int startType = startCell.getType();

        if (startType == RouteMakingCell.CELL_TYPE_STRAIGHT)
        {
            if (startCell.getTurnCount() % 2 == 0)
            {
                startCell.turning();
            }
        }
        if (startType == RouteMakingCell.CELL_TYPE_KNEE)
        {
            if (startCell.getTurnCount() % 4 == 0)
            {
                startCell.turning();
            }
            if (startCell.getTurnCount() % 4 == 1)
            {
                startCell.turning();
            }
        }
        if (startType == RouteMakingCell.CELL_TYPE_FORK)
        {
            if (startCell.getTurnCount() % 4 == 0)
            {
                startCell.turning();
            }
            if (startCell.getTurnCount() % 4 == 1)
            {
                startCell.turning();
            }
            if (startCell.getTurnCount() % 4 == 2)
            {
                startCell.turning();
            }
        }
        // Gives the start's right-hand neighbour, and its upper and lower neighbours where they
        // exist, one more quarter turn each.
        getCell(1, startCell.getY()).turning();
        if (startCell.getY() > 0) {
            getCell(startCell.getX(), startCell.getY() - 1).turning();
        }
        if (startCell.getY() < GRID_HEIGHT -1) {
            getCell(startCell.getX(), startCell.getY() + 1).turning();
        }

        // Only the start is lit at first, and checkRoute relights cells as it walks.
        for (ArrayList array: mCells) {
            for (Object obj : array) {
                ((RouteMakingCell)obj).setShadow(true);
            }
        }
        startCell.setShadow(false);


        // Each branch leaves the finish with no right opening. A STRAIGHT ends upright, a KNEE
        // ends at 0 or 1 turns (left and down, or left and up), and a FORK ends at 1 turn (left,
        // up, down). Example: a FORK at 2 turns gets three more, and 5 modulo 4 is 1.
        int finishType = finishCell.getType();
        if (finishType == RouteMakingCell.CELL_TYPE_STRAIGHT) {
            if (finishCell.getTurnCount() % 2 == 0) {
                finishCell.turning();
            }
        }
        if (finishType == RouteMakingCell.CELL_TYPE_KNEE) {
            if (finishCell.getTurnCount() % 4 == 2) {
                finishCell.turning();
            }
            if (finishCell.getTurnCount() % 4 == 3) {
                finishCell.turning();
            }
        }
        if (finishType == RouteMakingCell.CELL_TYPE_FORK) {
            if (finishCell.getTurnCount() % 4 == 0) {
                finishCell.turning();
            }
            if (finishCell.getTurnCount() % 4 == 2) {
                finishCell.turning();
                finishCell.turning();
                finishCell.turning();
            }
            if (finishCell.getTurnCount() % 4 == 3) {
                finishCell.turning();
                finishCell.turning();
            }
        }

        return cellsInRoute;
    }

    /**
     * Returns the grid list itself, so callers see and can change the live cells.
     */
    public ArrayList<ArrayList<RouteMakingCell>> getCells() {
        return mCells;
    }

    /**
     * Row of the start cell in column 0, drawn by configureWithOptions.
     */
    public int getStart() {
        return mStartY;
    }

    /**
     * Row of the finish cell in the last column, always different from the start row.
     */
    public int getFinish() {
        return mFinishY;
    }
}
