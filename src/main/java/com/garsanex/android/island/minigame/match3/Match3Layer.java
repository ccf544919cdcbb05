/*
 * Turns touches on a match-3 board into swaps and animates the result. A first touch selects a
 * cell and puts a pulsing frame behind it. A second touch, or a drag into a neighbour, passes both
 * cells to checkSwap. A valid swap changes the model, animates the sprites and then calls swapEnd,
 * which removes matches, scores them, drops and refills tiles, and repeats for cascades.
 * mAnimationTimeEnd is a wall-clock deadline that swaps and spawned tiles push one second ahead;
 * it blocks new touches and delays rechecks and the finish check. Sprites are found by the tag
 * x*10+y, so every move must keep tags in step with cell positions.
 */
package com.garsanex.android.island.minigame.match3;

import android.view.MotionEvent;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.CallFuncDelegate;
import com.garsanex.android.island.minigame.MiniGameCell;
import com.garsanex.android.island.minigame.MiniGameLayer;

import java.util.ArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.instant.CCCallFunc;
import org.cocos2d.actions.interval.CCDelayTime;
import org.cocos2d.actions.interval.CCMoveTo;
import org.cocos2d.actions.interval.CCScaleTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;

public class Match3Layer extends MiniGameLayer {
    public static final int		LINE_TAG = 1111;
    /**
     * Tags the selection frame and its pulse; actionInProgress skips children with this tag, so
     * the endless pulse never counts as a busy board.
     */
    public	static final int	FRAME_TAG = 2222;

    /**
     * Edge of one cell in layer units; touch positions divided by it give grid indices.
     */
    public	static final int      REAL_SPRITE_SIZE = 100;
    /**
     * The frame's z-order is below PRIORITY_CELL, so the frame is drawn behind the selected tile.
     */
    public	static final int      PRIORITY_FRAME = 3;

    public	static final int      PRIORITY_CELL = 5;

    public	static final int      PRIORITY_LINE = -1;
    public	static final int      PRIORITY_BACKGROUND = -5;

    public	static final int      PRIORITY_LABEL = 10;

    private static final float	  MOVE_TO_ANIMATION_PERIOD = 0.45f;
    private static final float	  MOVE_TO_ANIMATION_WAIT_PERIOD = 1.0f;

    /**
     * Seconds for each leg of a swap and for each half of the frame pulse.
     */
    private static final float	  SWAP_ANIMATION_PERIOD = 0.25f;

    /**
     * Margin inside each cell edge where touches are ignored; with 100-unit cells only offsets
     * from 10 to 90 are accepted.
     */
    private static final float	  CELL_MOVE_SIZE_KOEF = 10.0f;

    /**
     * Cell picked by the first touch, or null when nothing is selected; checkSwap clears it after
     * any attempt between two different cells.
     */
    Match3Cell					mSelectCell;
    CGPoint						mCurrentPosition = null;

    CCNode						mParent;

    /**
     * Epoch milliseconds until which sprite animations are assumed to be running.
     */
    private long mAnimationTimeEnd;
    private ScheduledThreadPoolExecutor	mExecutor;

	public Match3Layer(String name, CCNode parent) {
        super(parent);
        // Without this the layer gets no touch callbacks.
        setIsTouchEnabled(true);
	}

    @Override
    public boolean onTouchesMoved(int x, int y) {
        if (game().cells()[x][y].mIsHide) {
            return false;
        }

        if (checkCurrentPosition(CGPoint.make(x, y))) {
            Match3Cell cell = game().cells()[x][y];

            if (cell != mSelectCell) {
                if (game().isNear(mSelectCell, cell)) {
                    checkSwap(cell, mSelectCell);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Only one frame may exist, so any earlier one is removed before the new one is made.
     */
    private void addFrameSpriteToCell(Match3Cell cell) {
        removeAllChildrenByTag(2222, true);

        final CCSprite sprite = new CCSprite("minigame/easter/match3_cell_frame.png");
        sprite.setTag(FRAME_TAG);
        // Half a cell is added to the cell sprite's position to centre the frame, because cell
        // sprites are anchored at their lower-left corner.
        sprite.setPosition(sprite(cell.mX, cell.mY).getPosition().x + REAL_SPRITE_SIZE / 2, sprite(cell.mX, cell.mY).getPosition().y + REAL_SPRITE_SIZE / 2);

        // Fits the frame to one cell: a 125-unit-wide image gives a scale of 0.8.
        float koef = REAL_SPRITE_SIZE / sprite.getContentSize().getWidth();

        sprite.setScale(koef);

        CCScaleTo scale1 = CCScaleTo.action(SWAP_ANIMATION_PERIOD, koef * 1.0f);
        CCScaleTo scale2 = CCScaleTo.action(SWAP_ANIMATION_PERIOD, koef * 0.9f);

        // Pulses between the fitted scale and 90% of it, 0.25 s each way, until removeFrame takes
        // the sprite away.
        CCSequence sequence = CCSequence.actions(scale1, scale2);
        sequence.setTag(FRAME_TAG);

        CCRepeatForever repeatForever = CCRepeatForever.action(sequence);
        sprite.runAction(repeatForever);

        addChild(sprite, PRIORITY_FRAME);
    }

    @Override
    public boolean ccTouchesBegan(MotionEvent event) {
        if (actionInProgress()) {
            return false;
        }

        if (game().mGameIsFinished) {
            return false;
        }

        if (mAnimationTimeEnd > System.currentTimeMillis()) {
            return false;
        }

        CGPoint touchEventCoord = new CGPoint();
        CCDirector.sharedDirector().convertToGL(event.getX(), event.getY(), touchEventCoord);
        if ((touchEventCoord.x <= 0) || (touchEventCoord.y <= 0)) {
            return false;
        }

        CGPoint		_pos = convertToNodeSpace(touchEventCoord);
        // Integer division gives the cell and the remainder gives the offset inside it: an x of
        // 234 maps to column 2 with offset 34.
        int			_x = AndroidHelpers.getIntValue(_pos.x) / REAL_SPRITE_SIZE;
        float		_dx = (_pos.x % AndroidHelpers.getFloatValue(REAL_SPRITE_SIZE));
        int			_y = AndroidHelpers.getIntValue(_pos.y) / REAL_SPRITE_SIZE;
        float		_dy = (_pos.y % AndroidHelpers.getFloatValue(REAL_SPRITE_SIZE));

        if ((_x < 0) || (_y < 0) || (_x >= game().mWidth) || (_y >= game().mHeight)) {
            return false;
        }

        // ignore touches near the cell border
        if ((_dx < CELL_MOVE_SIZE_KOEF) || (_dx > REAL_SPRITE_SIZE - CELL_MOVE_SIZE_KOEF) || (_dy < CELL_MOVE_SIZE_KOEF) || (_dy > REAL_SPRITE_SIZE - CELL_MOVE_SIZE_KOEF)) {
            // A touch at offset 95 ends here, so the selection stays as it was.
            return false;
        }

        if (game().cells()[_x][_y].mIsHide) {
            return false;
        }

        // The first tap selects. A second tap swaps with the selected cell first. Tapping the same
        // cell again leaves the selection and frame in place, because checkSwap returns before
        // clearing them.
        if (mSelectCell == null) {
            mSelectCell = game().cells()[_x][_y];
            addFrameSpriteToCell(mSelectCell);
        }
        else {
            checkSwap(mSelectCell, game().cells()[_x][_y]);
        }

        return true;
    }

    /**
     * Null or identical cells return at once and leave the selection as it was; every other path
     * clears the selection and frame.
     */
    private void checkSwap(Match3Cell cell1, Match3Cell cell2) {
        if ((cell1 == null) || (cell2 == null)) {
            return;
        }

        if (cell1 == cell2) {
            return;
        }

        // With no steps left, no swap happens. The finish check waits for the running animation
        // plus 100 ms: a deadline 400 ms away gives a 500 ms delay.
        if (game().mStep <= 0) {

            long delay = 0;
            if (mAnimationTimeEnd > System.currentTimeMillis()) {
                delay = mAnimationTimeEnd - System.currentTimeMillis() + 100;
            }
            game().checkNeedGameFinish(delay);

            mSelectCell = null;
            removeFrame();

            return;
        }

        // A legal swap updates the model before the sprites move; once the second sprite arrives,
        // swapEnd(true) counts the step.
        if (game().canSwap(cell1, cell2)) {
            game().swapCells(cell1, cell2);
            swapSprite(cell1, cell2, false, new CallFuncDelegate() {

                @Override
                public void invoke() {
                    swapEnd(true);
                }
            });
        } else if (game().isNear(cell1, cell2)){
            swapSprite(cell1, cell2, true, null);
        }

        mSelectCell = null;
        removeFrame();
    }

    private void removeFrame() {
        stopAction(FRAME_TAG);
        removeAllChildrenByTag(FRAME_TAG, true);
    }

    /**
     * Handles one round of matches. additionStep is true only for the player's swap, so cascade
     * rounds cost no step.
     */
    public void swapEnd(boolean additionStep) {
        if (game().mGameIsFinished) {
            return;
        }

        // A round needs a path of at least three cells or a pending bonus cell.
        if (game().mPath.size() < 3 && game().mBonusCells.size() <= 0) {
            return;
        }

        checkPath(additionStep);
        mCurrentPosition = null;

        if (mDelegate != null) {
            mDelegate.onMoveEnd(game().mScore, game().gameDuration() - game().mTime, game().mStep);
        }

        checkPathExist();

        // The board is scanned again after cells fall, to find cascades.
        game().mPath = game().getAllPath();

        if (game().mPath.size() > 2 || game().mBonusCells.size() > 0) {
            // If sprites are still moving, the next round waits for the deadline plus 100 ms. It
            // is then queued onto the OpenGL thread, so it runs beside the other scene changes.
            if (mAnimationTimeEnd > System.currentTimeMillis()) {
                long delay = mAnimationTimeEnd - System.currentTimeMillis() + 100;
                mExecutor = new ScheduledThreadPoolExecutor(1);
                mExecutor.schedule(new Runnable() {
                    @Override
                    public void run() {
                        CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                swapEnd(false);
                            }
                        });
                    }
                }, delay, TimeUnit.MILLISECONDS);
                // Calling shutdown right after scheduling still lets the delayed task run, because
                // ScheduledThreadPoolExecutor keeps existing delayed tasks by default; only new
                // submissions are refused.
                shutDownExecutor();
            }
            else {
                // With no animation pending, the next round runs at once, recursing once per
                // cascade.
                swapEnd(false);
            }
        }
        else {
            // With no cascade left, the finish check waits until animations end.
            long delay = 0;
            if (mAnimationTimeEnd > System.currentTimeMillis()) {
                delay = mAnimationTimeEnd - System.currentTimeMillis() + 100;
            }
            game().checkNeedGameFinish(delay);
        }


    }

    private void shutDownExecutor() {
        if (mExecutor != null) {
            mExecutor.shutdown();
            mExecutor = null;
        }
    }

    /**
     * When matchesExist reports no possible match, every cell is cleaned and its sprite removed,
     * the model is refilled, and all children are rebuilt. This also drops the selection frame.
     */
    private void checkPathExist() {
        if (game().matchesExist()) {
            return;
        }

        ArrayList<MiniGameCell> allObject = new ArrayList<MiniGameCell>();
        for(int x=0;x<game().mWidth;x++) {
            for(int y=0;y<game().mHeight;y++) {
                game().cells()[x][y].clean();
                allObject.add(game().cells()[x][y]);
            }
        }

        removeCells(allObject, false);

        game().fillCells();
        removeAllChildren(true);
        buildContent();
    }

    /**
     * Sprite tags encode grid positions as x*10+y: cell (3,4) uses tag 34. Both positions are read
     * before anything moves.
     */
    private void swapSprite(Match3Cell cell1, Match3Cell cell2, boolean needSwapBack, CallFuncDelegate action) {
        int tag1 = cell1.mX * 10 + cell1.mY;
        int tag2 = cell2.mX * 10 + cell2.mY;
        CGPoint point1 = sprite(cell1.mX, cell1.mY).getPosition();
        CGPoint point2 = sprite(cell2.mX, cell2.mY).getPosition();
        CCSprite sprite1 = (CCSprite) getChildByTag(tag1);
        CCSprite sprite2 = (CCSprite) getChildByTag(tag2);

        // The one-second deadline covers both 0.25 s legs, plus the return leg when a swap goes
        // back.
        mAnimationTimeEnd = System.currentTimeMillis() + 1000;

        if (null != sprite1) {
            CCMoveTo move1 = CCMoveTo.action(SWAP_ANIMATION_PERIOD, point2);

            sprite1.runAction(move1);
            // Each sprite takes the other cell's tag and is set to its destination at once, so
            // later tag lookups follow the swap.
            sprite1.setTag(tag2);
            sprite1.setPosition(point2);
        }

        if (null != sprite2) {
            CCMoveTo move2 = CCMoveTo.action(SWAP_ANIMATION_PERIOD, point1);
            CCSequence sequence = null;
            if (action != null) {
                CCCallFunc callFunc = CCCallFunc.action(action, "invoke");
                sequence = CCSequence.actions(move2, callFunc);
            }
            else {
                sequence = CCSequence.actions(move2);
            }

            // The sequence runs the move; the callback fires only when the sequence finishes.
            sprite2.runAction(sequence);
            sprite2.setTag(tag1);
            sprite2.setPosition(point1);
        }

        // The tags were exchanged above, so tag2 now finds the sprite that started in cell1. After
        // one swap period it moves back to point1 and regains tag1, and the other sprite does the
        // same, which restores the tags.
        if (needSwapBack) {
            tag1 = cell1.mX * 10 + cell1.mY;
            tag2 = cell2.mX * 10 + cell2.mY;

            CCSprite sprite3 = (CCSprite) getChildByTag(tag2);
            CCSprite sprite4 = (CCSprite) getChildByTag(tag1);

            mAnimationTimeEnd = System.currentTimeMillis() + 1000;

            CCDelayTime delayTime = CCDelayTime.action(SWAP_ANIMATION_PERIOD);
            if (null != sprite3) {
                CCMoveTo move3 = CCMoveTo.action(SWAP_ANIMATION_PERIOD, point1);

                CCSequence sequence = CCSequence.actions(delayTime, move3);
                sprite3.runAction(sequence);
                sprite3.setTag(tag1);
                sprite3.setPosition(point1);
            }

            if (null != sprite4) {
                CCMoveTo move4 = CCMoveTo.action(SWAP_ANIMATION_PERIOD, point2);

                CCSequence sequence = CCSequence.actions(delayTime, move4);
                sprite4.runAction(sequence);
                sprite4.setTag(tag2);
                sprite4.setPosition(point2);
            }

        }

    }

    /**
     * Order matters here. Step, bonus and score are applied first. Labels are built while mPath
     * and mAdditionCells still hold this move's cells. Then cells are cleaned, sprites removed and
     * tiles dropped, and cleanAllPath runs last.
     */
    private void checkPath(boolean additionalStep) {
        if (game().mPath.size() < 3 && game().mBonusCells.size() <= 0) {
            return;
        }

        if (additionalStep) {
            game().applyStep();
        }

        game().applyBonus();
        game().applyScore();

        ArrayList<MiniGameCell> allForRemoveCell = new ArrayList<MiniGameCell>();
        allForRemoveCell.addAll(game().mPath);
        allForRemoveCell.addAll(game().mAdditionCells);
        allForRemoveCell.addAll(game().mBonusCells);

        addScoreSprite(allForRemoveCell);

        game().cleanCells();
        removeCells(allForRemoveCell);

        moveDownCell();

        game().cleanAllPath();
    }

    /**
     * A path cell is scored by its index in mPath. An extra cell outside the path gets
     * additionalPoint(). Any other cell, such as a bonus cell outside the path, passes index -1 to
     * scoreForIndex.
     */
    private void addScoreSprite(ArrayList<MiniGameCell> allForRemoveCell) {
        for (MiniGameCell cell : allForRemoveCell) {
            int index = game().mPath.indexOf(cell);
            if (index == -1 && game().mAdditionCells.contains(cell)) {
                int score = game().additionalPoint();
                String scoreString = String.valueOf(score);

                showScoreLabel(cell.mX, cell.mY, scoreString);
                continue;
            }

            showScoreLabel(cell.mX, cell.mY, String.valueOf(game().scoreForIndex(index)));
        }
    }

    @Override
    public void moveDownCell() {
        for(int x=0;x<game().mWidth;x++) {
            Match3Cell		column[] = game().cells()[x];

            for(int y=0;y<column.length;y++) {
                Match3Cell		cell = column[y];
                Match3Cell		tempCell;
                CCSprite	sprite = sprite(cell.mX, cell.mY);

                if (cell.isFree) {
                    tempCell = (Match3Cell) firstNonFreeCell(x, y);
                    if (null != tempCell) {
                        CCSprite tempSprite = sprite(tempCell.mX, tempCell.mY);
                        if (sprite != null) {
                            // The target cell is decoded from the tag: tag 34 gives column 3, row
                            // 4.
                            moveSprite(tempSprite.getTag(), layerLocation(sprite.getTag() / 10, sprite.getTag() % 10), sprite.getTag(), true);
                        } else {
                            moveSprite(tempSprite.getTag(), layerLocation(cell.mX, cell.mY), cell.mX * 10 + cell.mY, true);
                        }

                        // The falling tile's identity, bonus and bonus flag move into this cell,
                        // and the source cell is emptied.
                        cell.mID = tempCell.mID;
                        cell.mBonus = tempCell.mBonus;
                        cell.mIsBonus = tempCell.mIsBonus;
                        cell.isFree = false;

                        tempCell.isFree = true;
                        tempCell.mBonus = null;
                        tempCell.mIsBonus = false;
                    } else {//no tile found, create new
                        String type = mGame.getRandomCellName();

                        // Only a tile spawned into the top row can become a bonus, and only when
                        // checkBonusCell returns a name.
                        if (y == (mGame.mHeight - 1)) {
                            String name = game().checkBonusCell();
                            if (name != null) {
                                game().cells()[x][y].mIsBonus = true;
                                type = name;
                            }
                        }

                        game().cells()[x][y].mID = type;
                        game().cells()[x][y].isFree = false;

                        CCSprite newSprite = new CCSprite(mGame.prefix() + type + ".png");
                        newSprite.setAnchorPoint(0, 0);
                        // New tiles start a full board height higher: with height 8, a tile for
                        // row 5 starts at row 13. Spawned tiles therefore fall in the same order
                        // they will occupy.
                        newSprite.setPosition(layerLocation(x, mGame.mHeight + y));
                        addChild(newSprite, 5);

                        mAnimationTimeEnd = System.currentTimeMillis() + 1000;
                        CGPoint p = CGPoint.make(x * 100, y * 100);
                        moveSprite(newSprite, p, x * 10 + y, false);
                    }
                }
            }
        }
    }

    /**
     * Sums the running actions of all children except the frame; any nonzero count means the board
     * is still animating.
     */
    private boolean actionInProgress(){
        int zombieCnt = 0;
        for(CCNode child : getChildren()) {
            if (child.getTag() != FRAME_TAG) {
                zombieCnt += child.numberOfRunningActions();
            }
        }

        return zombieCnt > 0;
    }

    /**
     * Does nothing until a game is attached; the model is reset before the sprites are rebuilt
     * from it.
     */
    public void refreshGame() {
        if (game() != null) {
            game().newGame();
            game().refreshGame();
            buildContent();
        }
    }

    /**
     * mGame must be a Match3Game, or this cast throws ClassCastException.
     */
    public Match3Game game() {
        return (Match3Game) mGame;
    }

}
