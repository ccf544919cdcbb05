/*
 * Drives touch input and animation for a match-3 board held in a Match3Game. A first touch selects
 * a cell and adds a highlight tagged 2222. A second touch, or a tap on an adjacent cell, calls
 * attemptSwap, which swaps on the board when canSwap allows and otherwise animates the pair out
 * and back. After a real swap, resolveMatches removes matched, extra and bonus cells, drops cells
 * into the gaps and refills them, repeating while new targets appear, then offers extra steps.
 * lockUntil, a wall-clock deadline set by each animation, gates touches and delays the next
 * cascade round.
 */
package com.garsanex.android.island.match3;

import android.view.MotionEvent;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.NoOpCallback;
import com.garsanex.android.island.minigame.Cell;
import com.garsanex.android.island.minigame.SplashLayer;

import java.util.ArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.a.d.j;
import org.cocos2d.a.d.m;
import org.cocos2d.a.d.n;
import org.cocos2d.h.g;

public class Match3Layer extends SplashLayer {
	/**
	 * First cell of a pending swap, or null; attemptSwap clears it after any attempt with two
	 * distinct cells.
	 */
	BoardCell selectedCell;
	org.cocos2d.m.d pendingTouch = null;
    /**
     * Millisecond deadline: touches before it are refused, and cascade rounds wait until 100 ms
     * after it.
     */
    private long lockUntil;
    private ScheduledThreadPoolExecutor scheduler;

	public Match3Layer( String name, org.cocos2d.h.f node )
	{
		super(node);
		setTouchEnabled(true);
	}

	@Override
	public boolean onCellTap(int x, int y) {
		// The tap counts as handled when the cell is unblocked and isDifferentPoint accepts it,
		// whether or not a swap follows.
		if (!getBoard().getCells()[x][y].blocked && isDifferentPoint(org.cocos2d.m.d.a(x, y))) {
			BoardCell cell = getBoard().getCells()[x][y];
			if( cell != selectedCell ) {
				if (getBoard().isAdjacent(selectedCell, cell)) {
					attemptSwap(cell, selectedCell);
				}
			}
			return true;
		}
		return false;
	}

    private void setListener(BoardCell cell) {
        // Only one highlight may exist, so any earlier node tagged 2222 is removed first.
        removeAllChildrenByTag(2222, true);
        g listener = new g("minigame/easter/match3_cell_frame.png");
        listener.setTag( 2222 );
        // +50 is half the 100-unit cell size used throughout, placing the frame at the cell's
        // middle.
        listener.setPosition(getCellSprite(cell.row, cell.column).getPosition().a + 50,
                getCellSprite(cell.row, cell.column).getPosition().b + 50);
        // Maps that content dimension to 100 units; a value of 200 gives scale 0.5.
        float scale = 100 / listener.getContentSize().b();
        listener.setScale(scale);
        n actiona = n.a(m.a(0.25f, 1f * scale), m.a(0.25f, scale * 0.9f));
        // Tagging the action 2222 lets clearSelection stop it by the same tag.
        actiona.a(2222);
        listener.runAction(org.cocos2d.a.a.c.a(actiona));
        addChild(listener, 3);
    }

    @Override
	public boolean onTouchBegan(MotionEvent event) {
		// The highlight's own action is excluded by its 2222 tag, so it alone never blocks input.
		if (isAnimating2() || getBoard().finished) {
			return false;
		}

        if (lockUntil > System.currentTimeMillis()) {
            return false;
        }

		org.cocos2d.m.d location = new org.cocos2d.m.d();
		org.cocos2d.h.c.h().a( event.getX(), event.getY(), location );

		if( location.a <= 0 || location.b <= 0 )
			return false;
		location = convertToNodeSpace( location );
		float x = location.a;
		float y = location.b;
		// Cells are 100 units square: x=235 gives i=2 and cellX=35, which passes the 10..90 border
		// check, while x=295 gives cellX=95 and is ignored.
		int i = CommonUtils.toInt(x) / 100;
		float cellX = x % CommonUtils.toFloat(100);
		int j = CommonUtils.toInt(y) / 100;
		float cellY = y % CommonUtils.toFloat(100);
		// touches outside the board or near a cell's border are ignored
		if( i < 0 || j < 0 || i >= getBoard().width || j >= getBoard().height || cellX < 10 || cellX > 90 || cellY < 10 || cellY > 90 )
			return false;

		if (getBoard().getCells()[i][j].blocked) {
			return false;
		}

		// Touching the selected cell again keeps it selected, because attemptSwap ignores
		// identical cells.
		if( selectedCell == null )
		{
			selectedCell = getBoard().getCells()[i][ j];
            setListener(selectedCell);
        }
		else
		{
			attemptSwap(selectedCell, getBoard().getCells()[i][j]);
		}

		return true;
	}

	/**
	 * With no extra steps left, more are offered instead of swapping, waiting until 100 ms past
	 * lockUntil. A legal swap updates the board first, then animates and resolves matches from the
	 * animation callback. An illegal adjacent pair only animates out and back, and a non-adjacent
	 * pair just drops the selection.
	 */
	private void attemptSwap(BoardCell a, BoardCell b) {
		if( a != null && b != null && a != b ) {
            if (getBoard().extraSteps <= 0) {
                // A lock 400 ms away gives a 500 ms delay; an expired lock gives 0.
                long delay = lockUntil > System.currentTimeMillis() ? (lockUntil - System.currentTimeMillis() + 100) : 0;
                getBoard().offerExtraSteps(delay);
                selectedCell = null;
                clearSelection();
                return;
            }

			if( getBoard().canSwap(a, b) ) {
				getBoard().swapCells(a, b);
				animateSwap(a, b, false, new NoOpCallback() {
					@Override
					public void invoke() {
						// true marks this round as a player move, so processMatches counts it.
						resolveMatches(true);
					}
				});
			} else if( getBoard().isAdjacent(a, b) ) {
				animateSwap(a, b, true, null);
			}
			selectedCell = null;
            clearSelection();
		}
	}

    private void clearSelection() {
        stopAction(2222);
        removeAllChildrenByTag(2222, true);
    }

    /**
     * Does nothing when finished, or with fewer than three matched cells and no bonus cells. fixed
     * is true only for the round started by a player's swap; recursive cascade rounds pass false.
     * When no further targets exist, the round ends by offering extra steps.
     */
    public void resolveMatches(boolean fixed)
	{
		if (getBoard().finished)
			return;
		
		if( getBoard().matchedCells.size() < 3 && getBoard().bonusCells.size() <= 0 )
			return;

		processMatches(fixed);
        pendingTouch = null;

		if (listener != null)
			listener.reportProgress( getBoard().score, getBoard().getMaxSteps() - getBoard().stepsTaken, getBoard().extraSteps );

        clearBoardCells();

        // The collected targets become the next round's matched list; their count decides below
        // whether the cascade continues.
        getBoard().matchedCells = getBoard().collectBonusTargets();

        if( getBoard().matchedCells.size() > 2 || getBoard().bonusCells.size() > 0 ) {
            if (lockUntil > System.currentTimeMillis()) {
                long delay = lockUntil - System.currentTimeMillis() + 100;
                scheduler = new ScheduledThreadPoolExecutor(1);
                scheduler.schedule(new Runnable() {
                    @Override
                    public void run() {
                        org.cocos2d.h.c.h().f().a(new Runnable() {
                            @Override
                            public void run() {
                                resolveMatches(false);
                            }
                        });
                    }
                }, delay, TimeUnit.MILLISECONDS);
                // shutdown still lets the already scheduled task run, then ends the single thread.
                scheduler.shutdown();
            } else {
                // With no pending lock the next round runs synchronously, recursing once per
                // cascade level.
                resolveMatches(false);
            }
        } else {
            long delay = lockUntil > System.currentTimeMillis() ? (lockUntil - System.currentTimeMillis() + 100) : 0;
            getBoard().offerExtraSteps(delay);
        }
	}

    /**
     * When hasPossibleMove finds no move, every cell is cleared and removed, a new board is
     * generated, all children are removed and createCells rebuilds them.
     */
    private void clearBoardCells() {
        if( !getBoard().hasPossibleMove() ) {
            ArrayList<Cell> examplesToRemove = new ArrayList<Cell>();
            for( int x = 0; x < getBoard().width; x++ ) {
                for( int y = 0; y < getBoard().height; y++ ) {
                    getBoard().getCells()[x][y].clear();
                    examplesToRemove.add(getBoard().getCells()[x][y]);
                }
            }
            removeCells(examplesToRemove, false);

            getBoard().generateBoard();
            removeAllChildren(true);
            createCells();
        }
    }

    /**
     * Sprites are found by tag row*10+column, so row 3, column 4 is tag 34; keys stay unique only
     * while both values are below 10. Tags and positions are exchanged at once, so later lookups
     * see the swapped layout while the actions play. swapBack then sends both sprites back and
     * restores the original tags and positions.
     */
    private void animateSwap(BoardCell a, BoardCell b, boolean swapBack, NoOpCallback callback) {
        int keyA = a.row * 10 + a.column;
        int keyB = b.row * 10 + b.column;
        org.cocos2d.m.d posA = getCellSprite(a.row, a.column).getPosition();
		org.cocos2d.m.d posB = getCellSprite(b.row, b.column).getPosition();
		g spriteA = (g)getChildByTag(keyA);
		g spriteB = (g)getChildByTag(keyB);
        // Each swap sets a one-second lock from now, which touches and the next cascade round
        // respect.
        lockUntil = System.currentTimeMillis() + 1000;
        if( spriteA != null )
		{
            spriteA.runAction(j.b(0.25f, posB));
            spriteA.setTag(keyB);
            spriteA.setPosition(posB);
		}
		if( spriteB != null )
		{
            j actionB = j.b(0.25f, posA);
            n seq = callback != null ?
                    n.a(actionB, org.cocos2d.a.c.a_2.a(callback, "invoke")) : n.a(actionB);
            // The callback, if given, runs from the sequence, after the move finishes.
            spriteB.runAction(seq);
            spriteB.setTag(keyA);
            spriteB.setPosition(posA);
		}

        if( swapBack ) {
            // After the exchange above, keyB holds sprite A and keyA holds sprite B.
            g backA = (g)getChildByTag(keyB);
            g backB = (g)getChildByTag(keyA);
            lockUntil = System.currentTimeMillis() + 1000;
            org.cocos2d.a.d.d delay = org.cocos2d.a.d.d.d(0.25f);
            if (backA != null) {
                backA.runAction(n.a(delay, j.b(0.25f, posA)));
                backA.setTag(keyA);
                backA.setPosition(posA);
            }
            if (backB != null) {
                backB.runAction(n.a(delay, j.b(0.25f, posB)));
                backB.setTag(keyB);
                backB.setPosition(posB);
            }
        }
	}
	
	// Call after swapping
	// Removes the current matches and refills the board
	private void processMatches(boolean fixed) {
		
		if( getBoard().matchedCells.size() >= 3 || getBoard().bonusCells.size() > 0 ) {
			if( fixed )
				getBoard().countMove();
			getBoard().applyCombinationBonuses();
			getBoard().awardMatchScore();
		
			ArrayList<Cell> examplesToRemove = new ArrayList<Cell>();
			
			examplesToRemove.addAll(getBoard().matchedCells);
			examplesToRemove.addAll(getBoard().extraCells);
			examplesToRemove.addAll(getBoard().bonusCells);

            // Labels are shown before removal, because refreshCellLabels reads the matched and
            // extra lists that clearLists empties later.
            refreshCellLabels(examplesToRemove);

			getBoard().removeMatchedCells();
			removeCells(examplesToRemove);
			dropCells();
			// Lists are emptied only after dropCells, so every earlier step sees this round's
			// cells.
			getBoard().clearLists();
		}

	}

	/**
	 * Cells only in the extra list show getAdditionalPoint. All others show rollScore of their
	 * matched index, which is -1 for a bonus cell that was not matched.
	 */
	private void refreshCellLabels(ArrayList<Cell> cells) {
        int multiplier;
        for (Cell cell : cells) {
            int idx = getBoard().matchedCells.indexOf(cell);
            if (idx == -1 && getBoard().extraCells.contains(cell)) {
                String extraScore = String.valueOf(getBoard().getAdditionalPoint());
				showFloatingText(cell.row, cell.column, extraScore);
            } else {
				multiplier = getBoard().rollScore(idx);
                showFloatingText(cell.row, cell.column, String.valueOf(multiplier));
            }
        }
	}
	
	// Drop all cells so there's no empty space left
	@Override
	public void dropCells() {
		for( int i = 0; i < getBoard().width; i++ ) {
			BoardCell[] column = getBoard().getCells()[i];
			for( int j = 0; j < column.length; j++ ) {
				BoardCell cell = column[j];
				g cellSprite = getCellSprite(cell.row, cell.column);
				if( !cell.cleared )
					continue;

				BoardCell target = (BoardCell) findNextCell(i, j);
				if( target != null ) {
					g sprite = getCellSprite(target.row, target.column);
					if( cellSprite != null ) {
						// The slot's sprite tag gives its row and column through /10 and %10; tag
						// 34 gives row 3, column 4.
						moveSprite(sprite.getTag(), cellToPosition(cellSprite.getTag() / 10, cellSprite.getTag() % 10), cellSprite.getTag(), true);
					} else {
						moveSprite(sprite.getTag(), cellToPosition(cell.row, cell.column), cell.row * 10 + cell.column, true);
					}
					cell.kind = target.kind;
                    cell.bonus = target.bonus;
                    cell.spawned = target.spawned;
					cell.cleared = false;
					target.cleared = true;
                    target.bonus = null;
                    target.spawned = false;
				} else {
					String kind = board.pickRandomCell();
                    String bonusItem;
                    // Only the last row can receive a bonus reward, and the assignment inside the
                    // condition keeps the item that was rolled.
                    if( j == board.height - 1 && (bonusItem = getBoard().rollBonusReward()) != null ) {
                        getBoard().getCells()[i][j].spawned = true;
                        kind = bonusItem;
                    }
					getBoard().getCells()[i][j].kind = kind;
					getBoard().getCells()[i][j].cleared = false;
					g s = new g(board.getPathPrefix() + kind + ".png");
					s.setAnchorPoint( 0, 0 );
					s.setPosition(cellToPosition(i, board.height + j));
					addChild(s, 5);
					// The target position is (i*100, j*100), and the lock covers the fall.
					org.cocos2d.m.d pos = org.cocos2d.m.d.a(i * 100,j * 100);
                    lockUntil = System.currentTimeMillis() + 1000;
					animateSprite(s, pos, i * 10 + j, false);
				}
			}
		}
	}

    /**
     * Sums running actions over all children except the highlight tagged 2222; any positive total
     * counts as animating.
     */
    private boolean isAnimating2() {
        int actions = 0;
        for (org.cocos2d.h.f child : getChildren() ) {
            if( child.getTag() != 2222 )
                actions += child.numberOfRunningActions();
        }
        return actions > 0;
    }
	
	public void restart() {
		if( getBoard() != null ) {
			// markFinished runs after resetLevel, and createCells then rebuilds the cell nodes.
			getBoard().resetLevel();
			getBoard().markFinished();
			createCells();
		}
	}

	public Match3Game getBoard() {
		// The cast throws ClassCastException if the inherited board is not a Match3Game.
		return (Match3Game)board;
	}
	
}
