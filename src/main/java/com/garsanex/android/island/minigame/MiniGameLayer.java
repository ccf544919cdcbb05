/*
 * Draws a rectangular grid of game cells as sprites and animates the moves of a MiniGame model:
 * cells drop in from above the grid, fade out when removed, and fall to fill gaps. Every cell
 * sprite is found by the tag x * 10 + y, and its bonus badge by that tag plus 1000; so each
 * animation that moves a sprite must retag it for its new cell. The model's timer and step
 * callbacks pass through to a MiniGameLayerDelegate. Each animation sets mAnimationTimeEnd, which
 * both the busy check and the end-of-game timeout read. Touches become grid coordinates that go to
 * overridable hooks.
 */
package com.garsanex.android.island.minigame;

import android.view.MotionEvent;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.CallFuncDelegate;
import com.garsanex.android.island.ui.Effects;

import java.util.ArrayList;
import java.util.Random;

import org.cocos2d.actions.instant.CCCallFunc;
import org.cocos2d.actions.interval.CCDelayTime;
import org.cocos2d.actions.interval.CCFadeTo;
import org.cocos2d.actions.interval.CCMoveTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.extensions.scroll.CCClipNode;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCLabel;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.ccColor3B;

public class MiniGameLayer extends CCClipNode
{
    public interface MiniGameLayerDelegate
    {
        /**
         * A callback method called when next move in game is finished.
         *
         * @param count Count of cells removed after move.
         */
        void onMoveEnd( int count, int x, int y );
        
        /**
         * Receives the game's step count, forwarded unchanged from the model's own step callback.
         */
        void onStepChange( int remainingSteps );
        /**
         * Receives every model timer tick, including the negative values that can end a timed
         * game.
         */
        void onTimerTick( int remainingTime );
        
        void onResourceBonusApply( String resourceId );
    }

    public static final int LINE_TAG = 111;

    public static final int REAL_SPRITE_SIZE = 100;
    
    /**
     * These priorities are the z-order passed to addChild: backgrounds (-5) sit under cells (5),
     * which sit under score labels (10); bonus badges use 50 directly.
     */
    public static final int PRIORITY_LINE = -1;
    public static final int PRIORITY_BACKGROUND = -5;
    public static final int PRIORITY_CELL = 5;
    public static final int PRIORITY_LABEL = 10;
    
    public static final float MOVE_TO_ANIMATION_PERIOD = 0.33f;
    public static final float MOVE_TO_ANIMATION_WAIT_PERIOD = 1.0f;

    public static final float CELL_MOVE_SIZE_FACTOR = 10.0f;
    
    /**
     * Last position accepted by checkCurrentPosition; null until the first call.
     */
    public CGPoint mCurrentPosition = null;
    
    /**
     * Wall-clock millisecond time until which a drop animation may still be running; each sprite
     * creation or move pushes it to now plus one second.
     */
    public long mAnimationTimeEnd;
    // =========================================================
    // Constructors
    // =========================================================
    
    public MiniGameLayer( CCNode parent )
    {
        super();
        mParent = parent;
    }
    
    public void setDelegate(MiniGameLayerDelegate delegate) {
    	mDelegate = delegate;
    }
    
    /**
     * Must be called before buildContent or any touch, since those read mGame without a null
     * check.
     */
    public void setMiniGame(MiniGame game) {
    	mGame = game;
    	mGame.setDelegate(new MiniGame.MiniGameDelegate() {
			
			@Override
			public void onTimerTick(int remainingTime) {
				if (mDelegate!=null) {
					mDelegate.onTimerTick(remainingTime);
				}
				
				// Extra delay before the finish check, so a running animation can end first: if
				// mAnimationTimeEnd is 600 ms ahead, the timeout is 700 ms.
				long timeout = 0;
				// Only a timed game (mTimeDuration above zero) can finish by the clock, and only
				// once the remaining time has gone below zero.
				if (mGame.mTimeDuration > 0 && remainingTime < 0) {
		    		if (mAnimationTimeEnd > System.currentTimeMillis()) {
		    			timeout = mAnimationTimeEnd - System.currentTimeMillis() + 100;
		    		}
		    		mGame.checkNeedGameFinish(timeout);
		        }
			}
			
			@Override
			public void onStepChange(int moveCount) {
				if (mDelegate!=null) {
					mDelegate.onStepChange(moveCount);
				}
			}
		});
    }
    
    // =========================================================
    // Public methods
    // =========================================================
    public void buildContent() {
    	// Two passes: first every occupied cell gets a sprite parked one grid height above its
    	// slot plus a background tile, then each sprite is dropped into place so the whole board
    	// falls in.
    	MiniGameCell[][] cells = mGame.mCells;
        for ( int x = 0; x < mGame.mWidth; x ++ ) {
            for ( int y = 0; y < mGame.mHeight; y ++ ) {
            	 if (cells[x][y].isFree) {
            		 continue;
            	 }
                 
                 String cellId = cells[x][y].mID;
                 String imgName = mGame.prefix() + cellId + ".png";                
                 
                 CCSprite sprite = new CCSprite( imgName );
                 sprite.setTag( x * 10 + y );
                 sprite.setAnchorPoint( 0, 0 );
                 // Row mHeight + y is above the visible grid, so the sprite starts off-board by
                 // exactly one grid height.
                 sprite.setPosition( layerLocation(x, mGame.mHeight + y) );
                 addChild( sprite, PRIORITY_CELL );
                 mAnimationTimeEnd = System.currentTimeMillis() + 1000;
                 
                 CCSprite bgSprite = new CCSprite("window/cell_bg.png");
                 bgSprite.setAnchorPoint( 0, 0 );
                 // Background tiles get no tag, so tag lookups for cells never return them.
                 bgSprite.setPosition( x * REAL_SPRITE_SIZE, y * REAL_SPRITE_SIZE );
                 addChild( bgSprite, PRIORITY_BACKGROUND );
            }
        }
        
        

        for ( int x = 0; x < mGame.mWidth; x ++ ) {
            for ( int y = 0; y < mGame.mHeight;  y ++ ) {
            	 if (cells[x][y].isFree) {
            		 continue;
            	 }
            	
                CCSprite sprite = sprite( x, y );
                if (sprite!=null) {
                	// Keeps the same tag and passes false because no bonus badges exist yet.
                	moveSprite(sprite, CGPoint.make(x*REAL_SPRITE_SIZE, y*REAL_SPRITE_SIZE), x * 10 + y, false );
                }
                
            	
            }
        }
    }
    
    /**
     * Returns true and stores the position when it differs from the last one (or none is stored);
     * returns false for a repeat of the same x and y.
     */
    public boolean checkCurrentPosition(CGPoint position) {
		if (mCurrentPosition == null) {
			mCurrentPosition = position;
			return true;
		}
		if (mCurrentPosition.x == position.x && mCurrentPosition.y == position.y) {
			return false;
		}
		mCurrentPosition = position;
		return true;
	}
    
    /**
     * Gravity pass: rows are scanned from index 0 (the bottom) upward, and each free cell pulls
     * down the nearest occupied cell above it in the same column. The source cell is then marked
     * free, so a later step of the loop refills it. When nothing occupied is above, a new random
     * cell is made and dropped in from above the grid.
     */
    public void moveDownCell() {
    	for (int x = 0; x < mGame.mWidth; x++) {
    		MiniGameCell[] cellsArray = mGame.mCells[x];
    		for (int i = 0; i < cellsArray.length; i++) {
    			MiniGameCell cell = cellsArray[i];
    			// Looked up before the free test because a removed cell's sprite can still be
    			// fading under this tag for 0.5 s.
    			CCSprite cellSprite = sprite(cell.mX ,cell.mY);
    			if (!cell.isFree) { continue; }
    			MiniGameCell nextCell = firstNonFreeCell(x, i);
    			if (nextCell != null) {
    				CCSprite nextCellSprite = sprite(nextCell.mX ,nextCell.mY);
    				// If a fading sprite still holds this slot's tag, its position and tag are the
    				// target; otherwise the target is computed from the cell's coordinates.
    				if ( cellSprite != null ) {
    					moveSprite(nextCellSprite.getTag(), cellSprite.getPosition(), cellSprite.getTag(), true );
    				} else {
    					moveSprite(nextCellSprite.getTag(), layerLocation(cell.mX ,cell.mY), cell.mX * 10 + cell.mY, true );
    				}

    				// The model data moves with the sprite: the target takes the ID and bonus, and
    				// the source is cleared so it is filled later in this loop.
    				cell.mID = nextCell.mID;
    				cell.mBonus = nextCell.mBonus;
    				cell.isFree = false;

    				nextCell.isFree = true;
    				nextCell.mBonus = null;
    			} else {
    				String newCellId = mGame.getRandomCellName();
    				mGame.mCells[x][i].mID = newCellId;
    				mGame.mCells[x][i].isFree = false;
    				applyMoveDownBonusAtCell(mGame.mCells[x][i]);
    				CCSprite sprite = new CCSprite( mGame.prefix() + newCellId + ".png" );
    				sprite.setTag(x * 10 + i );
    				sprite.setAnchorPoint( 0, 0 );
    				// Starts at row mHeight + i, so the new cell falls one full grid height down
    				// to row i.
    				sprite.setPosition( layerLocation(x,mGame.mHeight + i) );
    				addChild( sprite, PRIORITY_CELL );
    				CCMoveTo move = CCMoveTo.action(MOVE_TO_ANIMATION_PERIOD, CGPoint.make( x * REAL_SPRITE_SIZE, i * REAL_SPRITE_SIZE ));
    				sprite.runAction(move);
    			}

    		}
    	}

    }
    
    /**
     * Gives a newly spawned cell a bonus with probability valueForFreeStepBooster(). A game
     * limited only by time gets extra time, one limited only by steps gets a free step. When both
     * limits are set, a second roll with the same probability picks extra time, else a free step.
     * addBonusSprite draws a badge only if the cell carries a bonus.
     */
    protected void applyMoveDownBonusAtCell(MiniGameCell cell) {
    	float probabilityOfBonus = mGame.valueForFreeStepBooster();
        Random rand = new Random();
        if ( rand.nextFloat() < probabilityOfBonus ) {
            if ( mGame.gameDuration() > 0 && mGame.gameStepDuration() == 0 ) {
                cell.mBonus = new MiniGameCellBonus( "additionalTime", 1, "splash_additionalTime.png" );
            }
            else if ( mGame.gameStepDuration() > 0 && mGame.gameDuration() == 0 ) {
                cell.mBonus = new MiniGameCellBonus( "freeStep", 1, "splash_freeStep.png" );
            }
            else if ( mGame.gameStepDuration() > 0 && mGame.gameDuration() > 0 ) {
                if ( rand.nextFloat() < probabilityOfBonus ) {
                    cell.mBonus = new MiniGameCellBonus( "additionalTime", 1, "splash_additionalTime.png" );
                } 
                else {
                    cell.mBonus = new MiniGameCellBonus( "freeStep", 1, "splash_freeStep.png" );
                }
            }
            
            addBonusSprite( cell );
        }
    }
    
    /**
     * Returns the lowest occupied cell strictly above row y in column x, or null when every cell
     * above is free.
     */
    protected MiniGameCell firstNonFreeCell( int x, int y ) {
    	MiniGameCell[] cells = mGame.mCells[x];
    	for ( int i = y + 1; i < cells.length; i++ ) {
    		if ( !cells[i].isFree) {
    			return cells[i];
    		}
    	}
    	return null;
    }

    public CCSprite sprite(int x, int y) {
        // Cell at (3, 2) has tag 32; the cast assumes only CCSprite children use these tags.
        return (CCSprite)getChildByTag(x * 10 + y);
    }
    
    public CGPoint layerLocation(int x, int y) {
        return CGPoint.make(x * REAL_SPRITE_SIZE, y * REAL_SPRITE_SIZE);
    }
    
    // =========================================================
    // Private methods
    // =========================================================
    protected void moveSprite( int tag, CGPoint location, int newTag, boolean moveWithBonus ) {
        moveSprite((CCSprite)getChildByTag(tag), location, newTag, moveWithBonus);
    }
    
    /**
     * The sprite runs two actions at once: a slide to the target and a sequence that waits for the
     * slide, then bounces 10 points up and back. Tag and stored position are set to the target
     * right away, so later lookups and getPosition calls, such as those in moveDownCell, already
     * see the destination. Each call pushes mAnimationTimeEnd to one second from now.
     */
    protected void moveSprite(CCSprite sprite, CGPoint location, int newTag, boolean moveWithBonus) {
        if (sprite != null) {
            // Kept before the tag changes because the bonus badge is still found under the old tag
            // plus 1000.
            final int oldTag = sprite.getTag();
            mAnimationTimeEnd = System.currentTimeMillis() + 1000;
            CCMoveTo move = CCMoveTo.action(MOVE_TO_ANIMATION_PERIOD, location);
            sprite.runAction(CCSequence.actions(
                 CCDelayTime.action(MOVE_TO_ANIMATION_PERIOD),
                 CCMoveTo.action(0.1f, CGPoint.ccp(location.x, location.y + 10)),
                 CCDelayTime.action(0.1f),
                 CCMoveTo.action(0.1f, CGPoint.ccp(location.x, location.y))));
            sprite.runAction(move);
            sprite.setTag(newTag);
            sprite.setPosition(location);
            if (moveWithBonus) {
                moveBonusSprite(oldTag, location, newTag + 1000);
            }
        }
    }
    
    private void moveBonusSprite(int oldTag, CGPoint location, int newTag) {
        // Badge tags are the cell tag plus 1000, e.g. 1032 for cell (3, 2).
        CCSprite oldSprite = (CCSprite)getChildByTag(oldTag + 1000);        
        if (oldSprite != null) {
            // Same lower-right inset as addBonusSprite uses, so the badge stays in the cell's
            // corner after the move.
            CGPoint position = CGPoint.make(
                location.x + REAL_SPRITE_SIZE - oldSprite.getContentSize().getWidth() - 15, 
                location.y + 15);
            CCMoveTo move = CCMoveTo.action(MOVE_TO_ANIMATION_PERIOD,  position);
            oldSprite.runAction(move);
            oldSprite.setTag(newTag);
            oldSprite.setPosition(position);
        }
    }
    
    public boolean animationInProgress() {
        // Stays true for 100 ms past mAnimationTimeEnd, so it reports busy for 1.1 s after the
        // last move starts.
        return mAnimationTimeEnd + 100 > System.currentTimeMillis();
    }
    
    public void removeCells(ArrayList<MiniGameCell> cells) {
    	removeCells(cells, true);
    }
    
	/**
	 * Only cells already marked free in the model are processed, so callers must free cells before
	 * calling this. Each cell sprite fades out over 0.5 s and then removes itself, while its bonus
	 * badge is removed at once.
	 */
	public void removeCells(ArrayList<MiniGameCell> cells, boolean useEffect) {
    	for (int i = 0; i < cells.size(); i++) {
    		MiniGameCell cell = cells.get(i);
    		if (!cell.isFree) { continue; }
    		final int tag = cell.mX * 10 + cell.mY;
    		final CCSprite cellSprite = (CCSprite)getChildByTag(tag);
    		final CCSprite bonusSprite = (CCSprite)getChildByTag(tag + 1000);
    		if (cellSprite != null) {
    			cellSprite.runAction(CCSequence.actions(
    	                CCFadeTo.action(0.5f, 0), 
    	                CCCallFunc.action(new CallFuncDelegate() {
    	                    @Override
    	                    public void invoke() {
    	                        cellSprite.removeSelf();
    	                    }
    	                }, "invoke")));
    			
            
	            // Converts the cell's center from layer space to the parent's space: with layer
	            // position (40, 60), scale 0.5 and a 100-wide sprite at (200, 100), x is 40 + 250
	            // * 0.5 = 165.
	            float x = getPosition().x + (cellSprite.getPosition().x + cellSprite.getContentSize().getWidth() / 2) * getScale();
	            float y = getPosition().y + (cellSprite.getPosition().y + cellSprite.getContentSize().getHeight() / 2) * getScale();
	            if (useEffect) {
	            	Effects.shine( CGPoint.ccp( x, y ), mParent );
	            }
    		}        
            if (bonusSprite != null) {
                bonusSprite.removeSelf( );
            }
    	}
    }
    
    public void addBonusSprite(MiniGameCell cell) {
        if ( cell.mBonus != null ) {
            int tag = cell.mX * 10 + cell.mY + 1000;
            CCSprite oldSprite = (CCSprite)getChildByTag(tag);
            if ( oldSprite != null ) {
                oldSprite.removeSelf( );
            }
            
            CGPoint position = layerLocation(cell.mX, cell.mY);
            tag = cell.mX * 10 + cell.mY + 1000;
            addBonusSprite( position, cell.mBonus.mIcon, tag );
        }
    }
    
    /**
     * Draws the badge for the last cell of the model's current path; paths shorter than three
     * cells get none.
     */
    public void addBonusSprite() {
    	if (mGame.mPath.size() < 3) { return; }
    	
        MiniGameCell cell = mGame.mPath.get(mGame.mPath.size() - 1);
        if ( cell.mBonus != null ) {
            int tag = cell.mX * 10 + cell.mY + 1000;
            CCSprite oldSprite = (CCSprite)getChildByTag(tag);
            if ( oldSprite != null ) {
                oldSprite.removeSelf( );
            }
            
            CGPoint position = layerLocation(cell.mX, cell.mY);
            tag = cell.mX * 10 + cell.mY + 1000;
            addBonusSprite( position, cell.mBonus.mIcon, tag );
        }
    }
    
    /**
     * Puts the badge in the cell's lower-right corner, inset 15 points: with a 30-wide icon its x
     * is the cell's x plus 55.
     */
    public void addBonusSprite( CGPoint position, String icon, int tag ) {                
        CCSprite sprite = new CCSprite( icon );
        sprite.setAnchorPoint(0, 0);
        sprite.setPosition(
            position.x + REAL_SPRITE_SIZE - sprite.getContentSize().getWidth() - 15, 
            position.y + 15);
        sprite.setTag( tag );
        // Z-order 50 draws badges above cells and score labels.
        addChild(sprite, 50 );
    }    

    /**
     * The label starts at the center of cell (x, y), rises one cell over 0.83 s, fades out over
     * 0.5 s and then removes itself.
     */
    public void showScoreLabel(int x, int y, String text)
    {
        final CCLabel scoreLabel = CCLabel.makeLabel(text, "fonts/Quicksand-Bold.ttf", 40);
        addChild(scoreLabel, PRIORITY_LABEL);
        scoreLabel.setAnchorPoint( 0.5f, 0.5f );
        scoreLabel.setColor(ccColor3B.ccc3(0, 0, 0));
        scoreLabel.setPosition( CGPoint.make(x * REAL_SPRITE_SIZE + REAL_SPRITE_SIZE / 2, y * REAL_SPRITE_SIZE + REAL_SPRITE_SIZE / 2) );
        CGPoint position = layerLocation(x, y + 1 );
        float delta = 0.83000004f;
        CCMoveTo move = CCMoveTo.action(delta, CGPoint.make(position.x + REAL_SPRITE_SIZE / 2, position.y + REAL_SPRITE_SIZE / 2));
        scoreLabel.runAction(CCSequence.actions(move,
                CCFadeTo.action(0.5f, 0), 
                CCCallFunc.action(new CallFuncDelegate() {
                    @Override
                    public void invoke() {
                        scoreLabel.removeSelf();
                    }
                }, "invoke")));
        scoreLabel.runAction(move);
    }    
    
    // =========================================================
    // Fields
    // =========================================================
    public MiniGame mGame;
    public CCNode mParent;
    
    public MiniGameLayerDelegate mDelegate;
 
    // =========================================================
    // Events from parent
    // =========================================================
    @Override
    public boolean ccTouchesBegan( MotionEvent event ) {
    	// Ignores touches once the game is finished; a false return means the touch is not
    	// claimed.
    	if (mGame.mGameIsFinished) {
            return false;
        }
    	
        CGPoint glPoint = new CGPoint();
        CCDirector.sharedDirector().convertToGL(event.getX(), event.getY(), glPoint);
        // Drops touches on or past the left or bottom screen edge.
        if ( glPoint.x <= 0 || glPoint.y <= 0 ) {
            return false;
        }

        CGPoint nodePoint = convertToNodeSpace(glPoint);
        // A node x of 250 gives column 2 with xDelta 50; 205 gives xDelta 5 and is rejected.
        int x = ( AndroidHelpers.getIntValue(nodePoint.x) / REAL_SPRITE_SIZE );
        float xDelta = nodePoint.x % AndroidHelpers.getFloatValue(REAL_SPRITE_SIZE);
        int y = ( AndroidHelpers.getIntValue(nodePoint.y) / REAL_SPRITE_SIZE );
        float yDelta = nodePoint.y % AndroidHelpers.getFloatValue(REAL_SPRITE_SIZE);
        // Besides off-grid points, a touch within 10 points of any cell edge is rejected, so only
        // the middle 80-by-80 area of a cell counts.
        if ( x < 0 || y < 0 || x >= mGame.mWidth || y >= mGame.mHeight || 
            xDelta < 10 || xDelta > 90 || yDelta < 10 || yDelta > 90 ) {
            return false;
        }
        
        return onTouchesBegan( x, y );
    }
    
    /**
     * Hook for subclasses that receives valid grid coordinates; the base layer claims no touch.
     */
    public boolean onTouchesBegan( int x, int y ) {
    	return false;
    }
    
    @Override
    public boolean ccTouchesMoved( MotionEvent event ) {
        
    	if (mGame.mGameIsFinished) {
            return false;
        }
    	
        // Same conversion and edge filtering as in ccTouchesBegan, so moves over cell borders are
        // ignored.
        CGPoint glPoint = new CGPoint();
        CCDirector.sharedDirector().convertToGL(event.getX(), event.getY(), glPoint);
        if ( glPoint.x <= 0 || glPoint.y <= 0 ) {
            return false;
        }

        CGPoint nodePoint = convertToNodeSpace(glPoint);
        int x = ( AndroidHelpers.getIntValue(nodePoint.x) / REAL_SPRITE_SIZE );
        float xDelta = nodePoint.x % AndroidHelpers.getFloatValue(REAL_SPRITE_SIZE);
        int y = ( AndroidHelpers.getIntValue(nodePoint.y) / REAL_SPRITE_SIZE );
        float yDelta = nodePoint.y % AndroidHelpers.getFloatValue(REAL_SPRITE_SIZE);
        if ( x < 0 || y < 0 || x >= mGame.mWidth || y >= mGame.mHeight || 
            xDelta < 10 || xDelta > 90 || yDelta < 10 || yDelta > 90 ) {
            return false;
        }
        
        return onTouchesMoved( x, y );
    }
    
    public boolean onTouchesMoved( int x, int y ) {
    	return false;
    }    
    
    @Override
    public boolean ccTouchesEnded( MotionEvent event ) {
        // Ends are forwarded without coordinates or the finished-game check.
        return onTouchesEnded( );
    }
    
    public boolean onTouchesEnded() {
    	return false;
    }
    
    @Override
    protected void registerWithTouchDispatcher() {
        // Registers as a targeted touch delegate with priority 50; the true flag makes it swallow
        // the touches it claims.
        CCTouchDispatcher.sharedDispatcher().addTargetedDelegate(this, 50, true);
    }
}
