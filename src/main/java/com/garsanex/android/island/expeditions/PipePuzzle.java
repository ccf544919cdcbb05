/*
 * Builds and checks a 6x6 pipe-rotation puzzle on a grid of ExpeditionSlots, where getTypeId()
 * serves as the column and getDuration() as the row. generate() carves a random route from a start
 * cell in column 0 to an end cell in the last column and records in each cell's level how the
 * route used it. It then fills the other cells with random levels and rotates cells until
 * checkConnection() no longer finds a path. checkConnection() walks from the start through
 * neighbours that open toward each other, keeping visited cells in the shared path list, and
 * reports to an optional Listener. generate() must run before checkConnection(), since it builds
 * the grid and sets width, height, startRow and endRow.
 */
package com.garsanex.android.island.expeditions;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

/**
 * One puzzle is held at a time; generate() clears and rebuilds the grid in place.
 */
public class PipePuzzle {
    /**
     * Indexed as cells.get(x).get(y): the outer list is the column, the inner list the row.
     */
    public ArrayList<ArrayList<ExpeditionSlots>> cells = new ArrayList<>();
    private int endRow;
    private int height;
    /**
     * Cells visited by the latest checkConnection() walk in visiting order; dead-end cells stay in
     * it, which keeps the walk from entering them again.
     */
    private ArrayList<ExpeditionSlots> path = new ArrayList<>();
    /**
     * Row of the start cell in column 0; endRow is the row of the end cell in column width - 1.
     */
    private int startRow;
    private int width;
    /**
     * True only while generate() rotates cells and tests them with checkConnection(null).
     */
    private boolean generating;

    /**
     * Exactly one of these fires per checkConnection() call when a listener is given.
     */
    public interface Listener {
        void onLost();

        void onWon();
    }

    /**
     * Returns null past the upper bounds, but a negative index reaches ArrayList.get and throws,
     * so callers check x > 0 or y > 0 before stepping down.
     */
    public ExpeditionSlots cellAt(int x, int y) {
        if (this.cells.size() > x && this.cells.get(x).size() > y) {
            return this.cells.get(x).get(y);
        }
        return null;
    }

    /**
     * Walks from one cell to the other along a straight line and upgrades every cell strictly between them;
     * a cell of level 1 that is crossed becomes level 4.
     */
    public void linkCells(ExpeditionSlots expeditionSlots, ExpeditionSlots expeditionSlots2) {
        // The walk subtracts the sign of each difference, so it heads from the first cell toward
        // the second; the two must share a row, column or exact diagonal. Example: (2,1) to (2,4)
        // gives dy = -3, stepY = -1, and the walk visits (2,2), (2,3), then stops at (2,4).
        int dx = expeditionSlots.getTypeId() - expeditionSlots2.getTypeId();
        int dy = expeditionSlots.getDuration() - expeditionSlots2.getDuration();
        int stepX = dx != 0 ? dx / Math.abs(dx) : 0;
        int stepY = dy != 0 ? dy / Math.abs(dy) : 0;
        ExpeditionSlots current = expeditionSlots;
        do {
            current = cellAt(current.getTypeId() - stepX, current.getDuration() - stepY);
            // The two endpoints are never changed, so for adjacent cells the single step lands on
            // the second cell and nothing is upgraded.
            if (current.getLevel() != 1 && current != expeditionSlots && current != expeditionSlots2) {
                current.levelUp();
            } else if (current.getLevel() == 1 && current != expeditionSlots && current != expeditionSlots2) {
                current.setLevel(4);
            }
        } while (current != expeditionSlots2);
    }

    /**
     * Follows the pipes from the start cell and reports whether they reach the end cell.
     * Openings are indexed 0: x - 1, 1: y - 1, 2: x + 1, 3: y + 1.
     */
    public boolean checkConnection(Listener listener) {
        boolean connected = false;
        for (ArrayList<ExpeditionSlots> row : this.cells) {
            Iterator<ExpeditionSlots> it = row.iterator();
            // Locking every cell first means that afterwards only the visited cells and the
            // neighbours their openings point at are unlocked.
            while (it.hasNext()) {
                it.next().setLocked(true);
            }
        }
        this.path.clear();
        ExpeditionSlots current = cellAt(0, this.startRow);
        current.setLocked(false);
        // The start must open toward the left edge; otherwise no walk happens and the call reports
        // a loss.
        if (current.getSlotFlags()[0].intValue() != 0) {
            this.path.add(current);
            boolean finished = false;
            while (true) {
                // Reaching the end cell counts only if its right opening is set; an end cell that
                // does not face the right edge is treated like any other cell.
                if (current.getTypeId() == this.width - 1 && current.getDuration() == this.endRow
                        && current.getSlotFlags()[2].intValue() == 1) {
                    finished = true;
                    connected = true;
                }
                ExpeditionSlots next;
                // Moves are tried right, up, down, left; each needs this cell open toward the
                // neighbour, the neighbour open back, the neighbour inside the grid and not yet in
                // path.
                if (current.getSlotFlags()[2].intValue() == 1 && current.getTypeId() < this.width - 1
                        && !this.path.contains(cellAt(current.getTypeId() + 1, current.getDuration()))
                        && cellAt(current.getTypeId() + 1, current.getDuration()).getSlotFlags()[0].intValue() == 1) {
                    next = cellAt(current.getTypeId() + 1, current.getDuration());
                } else if (current.getSlotFlags()[1].intValue() == 1 && current.getDuration() > 0
                        && !this.path.contains(cellAt(current.getTypeId(), current.getDuration() - 1))
                        && cellAt(current.getTypeId(), current.getDuration() - 1).getSlotFlags()[3].intValue() == 1) {
                    next = cellAt(current.getTypeId(), current.getDuration() - 1);
                } else if (current.getSlotFlags()[3].intValue() == 1 && current.getDuration() < this.height - 1
                        && !this.path.contains(cellAt(current.getTypeId(), current.getDuration() + 1))
                        && cellAt(current.getTypeId(), current.getDuration() + 1).getSlotFlags()[1].intValue() == 1) {
                    next = cellAt(current.getTypeId(), current.getDuration() + 1);
                } else if (current.getSlotFlags()[0].intValue() == 1 && current.getTypeId() > 0
                        && !this.path.contains(cellAt(current.getTypeId() - 1, current.getDuration()))
                        && cellAt(current.getTypeId() - 1, current.getDuration()).getSlotFlags()[2].intValue() == 1) {
                    next = cellAt(current.getTypeId() - 1, current.getDuration());
                } else {
                    next = null;
                }
                // On a dead end the walk moves to the cell listed just before the current one in
                // path. Each step either adds an unvisited cell or moves one place back, so the
                // walk ends, finishing when the start has no move left.
                if (next != null) {
                    this.path.add(next);
                } else if (current != this.path.get(0)) {
                    // dead end: step back along the path
                    next = this.path.get(this.path.indexOf(current) - 1);
                } else {
                    finished = true;
                }
                // Unlocking runs before the finished check, so the last cell and its neighbours
                // are unlocked too.
                current.setLocked(false);
                unlightNeighbors(current);
                if (finished) {
                    if (connected) {
                        notifyWon(listener);
                        // The event is posted only on a win, not for the checks run during
                        // generation.
                        if (!generating)
                            EventBus.getInstance().post("minigame_completed", null, null);
                    } else if (listener != null) {
                        listener.onLost();
                    }
                    return connected;
                }
                current = next;
            }
        }
        // Reached only when the start has no left opening; every walk returns from inside the
        // loop.
        if (listener != null) {
            listener.onLost();
        }
        return connected;
    }

    private void notifyWon(Listener listener) {
        if (listener != null) {
            listener.onWon();
        }
    }

    /**
     * Unlocks each in-bounds neighbour this cell's openings point at, whether or not that
     * neighbour opens back.
     */
    public void unlightNeighbors(ExpeditionSlots expeditionSlots) {
        int typeId = expeditionSlots.getTypeId();
        int duration = expeditionSlots.getDuration();
        if (expeditionSlots.getSlotFlags()[2].intValue() == 1 && typeId < this.width - 1) {
            cellAt(typeId + 1, duration).setLocked(false);
        }
        if (expeditionSlots.getSlotFlags()[1].intValue() == 1 && duration > 0) {
            cellAt(typeId, duration - 1).setLocked(false);
        }
        if (expeditionSlots.getSlotFlags()[3].intValue() == 1 && duration < this.height - 1) {
            cellAt(typeId, duration + 1).setLocked(false);
        }
        if (expeditionSlots.getSlotFlags()[0].intValue() == 1 && typeId > 0) {
            cellAt(typeId - 1, duration).setLocked(false);
        }
    }

    /**
     * Reads maxKnees, kneeProbability and typeTransform from params; knees counts changes of axis,
     * and once two remain the route is steered to the end. Returns route, which also holds
     * dead-end branches left by backtracking, and may recurse to start over on a fresh grid.
     */
    public ArrayList<ExpeditionSlots> generate(HashMap<String, Object> params) {
        this.width = 6;
        this.height = 6;
        this.cells.clear();
        for (int x = 0; x < this.width; x++) {
            this.cells.add(new ArrayList<>());
            for (int y = 0; y < this.height; y++) {
                this.cells.get(x).add(new ExpeditionSlots(x, y, 0));
            }
        }
        Random random = new Random();
        this.startRow = random.nextInt(this.height);
        ExpeditionSlots start = cellAt(0, this.startRow);
        do {
            this.endRow = random.nextInt(this.height);
        } while (start.getTypeId() == cellAt(this.width - 1, this.endRow).getDuration());
        ExpeditionSlots end = cellAt(this.width - 1, this.endRow);
        start.setSent(true);
        end.setSent(true);
        // Each cell the route enters gains one level and each change of axis adds one to the cell
        // where it happens; the start gets its first level here.
        start.levelUp();
        // route and routeAxes run in parallel: routeAxes holds the axis by which each route cell
        // was entered, 0 for the start.
        ArrayList route = new ArrayList();
        ArrayList routeAxes = new ArrayList();
        route.add(start);
        int maxKnees = CommonUtils.toInt(params.get("maxKnees"));
        float kneeProbability = CommonUtils.toFloat(params.get("kneeProbability"));
        float typeTransform = CommonUtils.toFloat(params.get("typeTransform"));
        // With no knees used this equals kneeProbability; later the chance shrinks, e.g. maxKnees
        // 4 and kneeProbability 0.5 give 0.5 first and 0.375 after one knee.
        boolean turn = Math.random() < ((double) (CommonUtils.toFloat(Float.valueOf(CommonUtils.toFloat(Integer.valueOf(maxKnees - 0)) / CommonUtils.toFloat(Integer.valueOf(maxKnees)))) * kneeProbability));
        routeAxes.add(0);
        int axisSwitched = 0;
        // step is subtracted from the coordinate, so -1 moves toward higher x or y; the route
        // starts moving right.
        int step = -1;
        int reversed = 0;
        int knees = 0;
        // 0: moving along x, 1: moving along y
        int axis = 0;
        ExpeditionSlots current = start;
        while (current != end) {
            // A random turn is taken only on a fresh step, not while recovering from a blocked
            // move.
            if (turn && axisSwitched == 0 && reversed == 0) {
                axis = 1 - axis;
                step = random.nextInt(2) == 1 ? 1 : -1;
            }
            // the last knees are spent on lining up with the end row and then heading straight to it
            if (maxKnees - knees == 2) {
                // Already on the end row: the knee counts as spent so the next pass heads straight
                // for the end.
                if (current.getDuration() == end.getDuration()) {
                    knees++;
                    continue;
                }
                // step is the whole row gap, not a unit step, so one move reaches the end row and
                // linkCells upgrades the cells crossed; from row 1 to end row 4, step is -3.
                step = -(end.getDuration() - current.getDuration());
                axis = 1;
            } else if (maxKnees - knees == 1) {
                // Still off the end row with one knee left: the knee is given back and the route
                // realigns first.
                if (current.getDuration() != end.getDuration()) {
                    knees--;
                    continue;
                }
                // With the row matching, this jump along the row lands on the end cell in the last
                // column.
                step = -(end.getTypeId() - current.getTypeId());
                axis = 0;
            }
            ExpeditionSlots next;
            if (axis == 0) {
                // The bounds test comes first, so route.contains is never asked about an off-grid
                // index.
                if ((current.getTypeId() - step >= this.width || step >= 0) && (current.getTypeId() - step < 0 || step <= 0)
                        || route.contains(cellAt(current.getTypeId() - step, current.getDuration()))) {
                    // Recovery order is reverse direction, then switch axis, then back up one
                    // route cell; backing up from the start regenerates the whole grid.
                    if (reversed == 0) {
                        reversed = 1;
                        step = -step;
                        continue;
                    }
                    if (axisSwitched == 0) {
                        reversed = 1;
                        axisSwitched = 1;
                        axis = 1 - axis;
                        continue;
                    }
                    if (current == start)
                        return generate(params);
                    // The cell left behind stays in route, so later moves avoid it.
                    current = (ExpeditionSlots) route.get(route.indexOf(current) - 1);
                    axisSwitched = 0;
                    reversed = 0;
                    continue;
                }
                next = cellAt(current.getTypeId() - step, current.getDuration());
            } else {
                if ((current.getDuration() - step >= this.height || step >= 0) && (current.getDuration() - step < 0 || step <= 0)
                        || route.contains(cellAt(current.getTypeId(), current.getDuration() - step)) && maxKnees - knees != 2) {
                    if (reversed == 0) {
                        reversed = 1;
                        step = -step;
                        continue;
                    }
                    if (axisSwitched == 0) {
                        reversed = 0;
                        axisSwitched = 1;
                        axis = 1 - axis;
                        continue;
                    }
                    if (current == start)
                        return generate(params);
                    current = (ExpeditionSlots) route.get(route.indexOf(current) - 1);
                    axisSwitched = 0;
                    reversed = 0;
                    continue;
                }
                next = cellAt(current.getTypeId(), current.getDuration() - step);
            }
            linkCells(current, next);
            // A knee is counted when this move's axis differs from the axis by which current was
            // entered.
            if (axis != ((Integer) routeAxes.get(route.indexOf(current))).intValue()) {
                knees++;
                current.levelUp();
            }
            turn = Math.random() < (float) (maxKnees - knees) / maxKnees * kneeProbability;
            axisSwitched = 0;
            reversed = 0;
            next.levelUp();
            // next goes right after current rather than at the end, and routeAxes is kept aligned
            // with it.
            route.add(route.indexOf(current) + 1, next);
            routeAxes.add(route.indexOf(next), Integer.valueOf(axis));
            current = next;
        }
        // Arriving along y means the end cell still turns toward the right edge, hence the extra
        // level.
        if (axis == 1) {
            end.levelUp();
        }
        for (int x = 0; x < this.width; x++) {
            for (int y = 0; y < this.height; y++) {
                ExpeditionSlots cell = cellAt(x, y);
                if (cell.getLevel() == 0) {
                    cell.setLevel(random.nextInt(2) == 0 ? 1 : 2);
                }
                // Each level 1 or 2 cell, route cells included, becomes level 3 or 4 with
                // probability typeTransform.
                if ((cell.getLevel() == 1 || cell.getLevel() == 2) && Math.random() < typeTransform) {
                    cell.setLevel(random.nextInt(2) + 3);
                }
            }
        }
        for (ArrayList<ExpeditionSlots> row : this.cells) {
            for (ExpeditionSlots cell : row) {
                // Every level-4 cell, including crossings set by linkCells, ends as level 3.
                if (cell.getLevel() == 4) {
                    cell.setLevel(3);
                }
            }
        }
        // shuffle rotations until the puzzle is no longer solved
        generating = true;
        do {
            for (int x = 0; x < this.width; x++) {
                for (int y = 0; y < this.height; y++) {
                    ExpeditionSlots cell = cellAt(x, y);
                    int nextInt = random.nextInt(4);
                    for (int i = 0; i < nextInt; i++) {
                        cell.rotate();
                    }
                }
            }
        } while (checkConnection(null));
        // Cleared so that later checks by the player post the completion event.
        generating = false;
        int level = start.getLevel();
        // These checks are sequential rather than else-if, so one rotation can make the next check
        // match as well.
        if (level == 1 && start.getRotations() % 2 == 0) {
            start.rotate();
        }
        if (level == 2) {
            if (start.getRotations() % 4 == 0) {
                start.rotate();
            }
            if (start.getRotations() % 4 == 1) {
                start.rotate();
            }
        }
        if (level == 3) {
            if (start.getRotations() % 4 == 0) {
                start.rotate();
            }
            if (start.getRotations() % 4 == 1) {
                start.rotate();
            }
            if (start.getRotations() % 4 == 2) {
                start.rotate();
            }
        }
        // Also turns the start's right neighbour and the cells above and below it; 5 is the last
        // row index of the 6-row grid.
        cellAt(1, start.getDuration()).rotate();
        if (start.getDuration() > 0) {
            cellAt(start.getTypeId(), start.getDuration() - 1).rotate();
        }
        if (start.getDuration() < 5) {
            cellAt(start.getTypeId(), start.getDuration() + 1).rotate();
        }
        // Leaves the lock state checkConnection() also starts from: only the start unlocked.
        for (ArrayList<ExpeditionSlots> row : this.cells) {
            Iterator<ExpeditionSlots> it = row.iterator();
            while (it.hasNext()) {
                it.next().setLocked(true);
            }
        }
        start.setLocked(false);
        int level2 = end.getLevel();
        // The end cell gets the same sequential rotation checks, with its own target counts per
        // level.
        if (level2 == 1 && end.getRotations() % 2 == 0) {
            end.rotate();
        }
        if (level2 == 2) {
            if (end.getRotations() % 4 == 2) {
                end.rotate();
            }
            if (end.getRotations() % 4 == 3) {
                end.rotate();
            }
        }
        if (level2 == 3) {
            if (end.getRotations() % 4 == 0) {
                end.rotate();
            }
            if (end.getRotations() % 4 == 2) {
                end.rotate();
                end.rotate();
                end.rotate();
            }
            if (end.getRotations() % 4 == 3) {
                end.rotate();
                end.rotate();
            }
        }
        return route;
    }

    /**
     * Returns the live grid list, which generate() clears and refills in place.
     */
    public ArrayList<ArrayList<ExpeditionSlots>> getCells() {
        return this.cells;
    }

    public int getStartRow() {
        return this.startRow;
    }

    public int getEndRow() {
        return this.endRow;
    }
}
