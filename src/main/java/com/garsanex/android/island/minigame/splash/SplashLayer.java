/*
 * Runs the splash minigame board on touch input: dragging across cells builds a path that
 * SplashGame validates, with a rotated line segment drawn between each pair of consecutive cells,
 * and releasing either scores and clears that path or applies a pending resource bonus at the last
 * touched cell. Bonus handlers remove cells, add free steps, extra time and score, shift the
 * remaining cells down and ask the game to check for its end once running animations finish.
 * mGame.mCurrentActiveBonus is shared across the touch callbacks: touch-begin stores coordinates
 * in it and touch-end consumes and clears it. After each move, a board with no valid path is wiped
 * and refilled until one exists.
 */
package com.garsanex.android.island.minigame.splash;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.bonuses.Bonus;
import com.garsanex.android.island.bonuses.BonusDropItem;
import com.garsanex.android.island.minigame.MiniGameCell;
import com.garsanex.android.island.minigame.MiniGameCellBonus;
import com.garsanex.android.island.minigame.MiniGameLayer;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.Effects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;

import org.cocos2d.actions.interval.CCRepeat;
import org.cocos2d.actions.interval.CCScaleTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;

public class SplashLayer extends MiniGameLayer {
    /**
     * Added once per line-and-row bonus use, on top of the per-cell score from applyScore.
     */
    private final int LINE_AND_ROW_BONUS_SCORE = 100;
    /**
     * Segments drawn for the current drag, in order, so backtracking removes the newest one; each
     * is also tagged 111 so a release can strip them all by tag.
     */
    private ArrayList<CCNode> mPathLineSprite = new ArrayList<CCNode>();

	public SplashLayer(String name,CCNode node){
		super(node);
		// Without this the touch callbacks below are not delivered.
		setIsTouchEnabled(true);
	}

	@Override
	public boolean onTouchesBegan(int x,int y) {
        // While a bonus is armed, a touch only records the cell it landed on; onTouchesEnded reads
        // these keys to choose the target cell.
        if(mGame.mCurrentActiveBonus != null) {
            mGame.mCurrentActiveBonus.put("x",x);
            mGame.mCurrentActiveBonus.put("y",y);
        }
		return true;
	}

	@Override
	public boolean onTouchesMoved(int x,int y) {
        // An armed bonus suspends path building, so the drag does nothing.
        if(mGame.mCurrentActiveBonus != null) return false;

		if(!checkCurrentPosition(CGPoint.make(x,y))) return false;

		// The x and y values are cell indices, not screen points, since they index mCells
		// directly.
		MiniGameCell currentCell = mGame.mCells[x][y];
		if(game().checkPath(currentCell)) {
            // Cell sprites are tagged x*10+y, so cell (3,2) is tag 32; bonus icons use the same
            // value plus 1000.
            CCSprite sprite = (CCSprite)getChildByTag(x * 10 + y);
            // Pulses once: scales up to 1.1 over 0.25 s and back, half a second in all.
            sprite.runAction(CCRepeat.action(CCSequence.actions(CCScaleTo.action(0.25f, 1.1f),CCScaleTo.action(0.25f, 1.0f)), 1));
            SoundSystem.playSound(R.raw.click_wrong);

            // The newest cell is last in mPath, so the cell it was reached from is at size()-2;
            // with a single cell there is nothing to join.
            if (game().mPath.size() > 1) {
                MiniGameCell prevCell = game().mPath.get(game().mPath.size()-2);
                CCSprite prevSprite = (CCSprite)getChildByTag(prevCell.mX * 10 + prevCell.mY);

                String lineSr = "";
                float rotation = 0.0f;
                // The segment starts 50 units up and right of the previous sprite's position, and
                // the anchor (0, 0.5) makes it extend from there along its rotation.
                float x1 = prevSprite.getPosition().x + 50.0f;
                float y1 = prevSprite.getPosition().y + 50.0f;

                // The step direction picks a straight or diagonal image and a 45-degree angle;
                // going from (2,3) to (3,2) has x greater and y smaller, giving the diagonal image
                // at 45.
                if(x > prevCell.mX && y == prevCell.mY) {
                    lineSr = game().pathLine();
                    rotation = 0.0f;
                } else if(x > prevCell.mX && y < prevCell.mY) {
                    lineSr = game().diagonalPathLine();
                    rotation = 45.0f;
                } else if(x == prevCell.mX && y < prevCell.mY) {
                    lineSr = game().pathLine();
                    rotation = 90.0f;
                } else if(x < prevCell.mX && y < prevCell.mY) {
                    lineSr = game().diagonalPathLine();
                    rotation = 135.0f;
                } else if(x < prevCell.mX && y == prevCell.mY) {
                    lineSr = game().pathLine();
                    rotation = 180.0f;
                } else if(x < prevCell.mX && y > prevCell.mY) {
                    lineSr = game().diagonalPathLine();
                    rotation = 225.0f;
                } else if(x == prevCell.mX && y > prevCell.mY) {
                    lineSr = game().pathLine();
                    rotation = 270.0f;
                } else if(x > prevCell.mX && y > prevCell.mY) {
                    lineSr = game().diagonalPathLine();
                    rotation = 315.0f;
                }

                CCSprite sprite1 = new CCSprite(lineSr);
                sprite1.setTag(111);
                sprite1.setAnchorPoint(0.0f,0.5f);
                sprite1.setRotation(rotation);
                sprite1.setPosition(x1,y1);
                // A z-order of -1 draws the segment beneath the cell sprites.
                addChild(sprite1,-1);
                mPathLineSprite.add(sprite1);
            }
		} else if(game().checkInvertPath(currentCell,true) && mPathLineSprite.size() > 0) {
            SoundSystem.playSound(R.raw.click_wrong);
            CCSprite lastSpite = (CCSprite)mPathLineSprite.get(mPathLineSprite.size()-1);
            mPathLineSprite.remove(lastSpite);
            removeChild(lastSpite,true);
        }
		return true;
	}

    /**
     * Places value new bonuses on distinct random cells, preferring cells that have none.
     */
    public void applyRandomBonus(int value) {
        int count = value;
        ArrayList<MiniGameCell> freeCells = new ArrayList<MiniGameCell>();
        for(int i = 0; i<mGame.mWidth; i++) {
            for(int j = 0; j<mGame.mHeight; j++) {
                MiniGameCell cell = mGame.mCells[i][j];
                if(cell.mBonus == null) freeCells.add(cell);
            }
        }

        Random random = new Random();
        // With too few free cells, random cells not yet listed are added until there are count
        // entries; with 2 free and count 5, three more are drawn, and these may already hold a
        // bonus. The loop ends only if count does not exceed the number of cells.
        if ( freeCells.size() < count ) {
            // not enough cells without a bonus: pick further random cells
            int i = count - freeCells.size();
            while(i>0) {
                MiniGameCell cell = mGame.mCells[random.nextInt(mGame.mWidth)][random.nextInt(mGame.mHeight)];
                if(!freeCells.contains(cell)) {
                    i--; freeCells.add(cell);
                }
            }
        }
        // Shuffling makes the first count entries a random pick when there are more free cells
        // than needed.
        Collections.shuffle(freeCells);

        for(int i = 0; i<count; i++) {
            Bonus bonus = Bonus.makeBonus(mGame.cellBonus());
            ArrayList<BonusDropItem> items = bonus.apply();
            // Only the first drop item is used; a bonus that yields none leaves its slot unused.
            if(items.size() > 0) {
                BonusDropItem item = items.get(0);
                // In a timed game a free-step drop becomes extra time instead.
                if(item.getDropName().equals("freeStep") && mGame.mTimeDuration > 0) {
                    item.setDropName("additionalTime");
                }
                String name = game().getIcon(item.getDropName(),item.getAmount());
                MiniGameCell cell = freeCells.get(i);
                cell.mBonus = new MiniGameCellBonus(item.getDropName(),item.getAmount(),name);
                cell.isFree = false;

                CCSprite sprite = (CCSprite)getChildByTag(cell.mX * 10 + cell.mY);

                // Converts the sprite centre into the parent's coordinates: with the layer at
                // (10,20), scale 0.5, and an 80x80 sprite at (100,200), the shine lands at
                // (80,140).
                float x = this.getPosition().x + (sprite.getPosition().x + sprite.getContentSize().getWidth()/2.0f) * this.getScale();
                float y = this.getPosition().y + (sprite.getPosition().y + sprite.getContentSize().getHeight()/2.0f) * this.getScale();

                Effects.shine(CGPoint.ccp(x, y),mParent);
                if(cell.mBonus != null) {
                    // Any icon already at tag+1000 is removed first so the cell never shows two
                    // icons.
                    CCSprite sprite1 = (CCSprite)getChildByTag(cell.mX * 10 + cell.mY + 1000);
                    if(sprite1 != null) {
                        sprite1.removeSelf();
                    }
                    CGPoint point = layerLocation(cell.mX,cell.mY);
                    int tag = cell.mX * 10 + cell.mY + 1000;
                    addBonusSprite(point,cell.mBonus.mIcon,tag);
                }
            }
        }
    }

	/**
	 * Clears the whole row and column through the cell, plus every cell matched by a sameItem
	 * bonus found in them.
	 */
	public void applyLineAndRow(MiniGameCell cell) {
		ArrayList<MiniGameCell> cellForRemove = new ArrayList<MiniGameCell>();
        mGame.mScore += LINE_AND_ROW_BONUS_SCORE;
		for(int i = 0; i<game().mWidth; i++) {
			// The contains checks keep the crossing cell from being listed twice, giving
			// width+height-1 cells.
			if(!cellForRemove.contains(game().mCells[i][cell.mY])) {
				cellForRemove.add(game().mCells[i][cell.mY]);
			}
		}
		for(int i = 0; i<game().mHeight; i++) {
			if(!cellForRemove.contains(game().mCells[cell.mX][i])) {
				cellForRemove.add(game().mCells[cell.mX][i]);
			}
		}
		// Matches are gathered in a separate list and appended afterwards, because adding to
		// cellForRemove while the for-each loop walks it would throw
		// ConcurrentModificationException.
		ArrayList<MiniGameCell> cellWithSameType = new ArrayList<MiniGameCell>();
        for(MiniGameCell cell1 : cellForRemove) {
            if(cell1.mBonus != null && cell1.mBonus.mType.equals("sameItem")) {
                ArrayList<MiniGameCell> cells = mGame.getAllCellWithSameType(cell1);
                for(MiniGameCell cell2 : cells) {
                    if(!cellForRemove.contains(cell2) && !cellWithSameType.contains(cell2)) {
                        cellWithSameType.add(cell2);
                    }
                }
            }
        }

        cellForRemove.addAll(cellWithSameType);
		int freeStep = 0;
		int additionalTime = 0;
		// Each freeStep bonus among the removed cells adds one step and each additionalTime bonus
		// adds 5 to the time limit.
		for(MiniGameCell cell1 : cellForRemove) {
			if(cell1.mBonus != null && cell1.mBonus.mType.equals("freeStep")) {
				freeStep++;
			}
			if(cell1.mBonus != null && cell1.mBonus.mType.equals("additionalTime")) {
				additionalTime+=5;
			}
		}
		mGame.mStep += freeStep;
		mGame.mTimeDuration += additionalTime;
        // With addCells false every cell scores additionalPoint, scaled by the multiplier, and
        // each shows a label.
        mGame.mScore += applyScore(cellForRemove,false,true,true);
		for(MiniGameCell cell1 : cellForRemove) {
            cell1.clean();
		}
        removeCells(cellForRemove);
		moveDownCell();
        // If an animation is still running, the end check waits out the remainder plus 100 ms; an
        // end 400 ms away gives a delay of 500.
        long delay = 0;
        if(mAnimationTimeEnd > System.currentTimeMillis())
            delay = mAnimationTimeEnd - System.currentTimeMillis() + 100;
		game().checkNeedGameFinish(delay);
	}

	/**
	 * Removes the touched cell, plus all cells of its type when it carries a sameItem bonus.
	 */
	public void applyDeleteCellBonus(MiniGameCell cell) {
		ArrayList<MiniGameCell> cellForRemove = new ArrayList<MiniGameCell>();
		cellForRemove.add(cell);
		ArrayList<MiniGameCell> addCell = new ArrayList<MiniGameCell>();
		if(cell.mBonus != null && cell.mBonus.mType.equals("sameItem")) {
			ArrayList<MiniGameCell> cells = mGame.getAllCellWithSameType(cell);
			for(MiniGameCell cell1 : cells) {
				if(!addCell.contains(cell1)) {
					addCell.add(cell1);
				}
			}
		}
        // The matched cells score without the multiplier, while the touched cell is scored with
        // it.
        mGame.mScore += applyScore(addCell,false,false,true);
        mGame.mScore += applyScore(cellForRemove,false,true,true);
		// Merges both lists without duplicates, so each cell is cleaned and removed only once.
		ArrayList<MiniGameCell> l = new ArrayList<MiniGameCell>();
        l.addAll(addCell);
        for(MiniGameCell cell1 : cellForRemove) {
            if(!l.contains(cell1)) {
                l.add(cell1);
            }
        }
        // Only the touched cell's own bonus grants a step or time here, unlike the line-and-row
        // bonus.
        if(cell.mBonus != null && cell.mBonus.mType.equals("freeStep")) {
			mGame.mStep++;
		}
		if(cell.mBonus != null && cell.mBonus.mType.equals("additionalTime")) {
			mGame.mTimeDuration += 5;
		}
        for(MiniGameCell cell1 : l) {
            cell1.clean();
		}
		removeCells(l);
		moveDownCell();
        long delay = 0;
        if(mAnimationTimeEnd > System.currentTimeMillis())
            delay = mAnimationTimeEnd - System.currentTimeMillis() + 100;
        game().checkNeedGameFinish(delay);
	}

    @Override
    public boolean onTouchesEnded(){
        if(mGame.mGameIsFinished) return false;

        // Once a timed game's limit is reached, the drag is thrown away unscored and the segments
        // are cleared.
        if(mGame.mTimeDuration > 0 && (mGame.mTimeDuration - mGame.mTime) <= 0) {
            game().cleanAllPath();
            mCurrentPosition = null;
            mPathLineSprite.clear();
            removeAllChildrenByTag(111,true);
            return false;
        }

        if(mGame.mCurrentActiveBonus != null) {
            HashMap<String,Object> params = game().mCurrentActiveBonus;
            // The achievement counter rises on every release of an armed bonus, even when the
            // resource cannot be spent.
            AchievementsLogic.sharedLogic().addValue(1L,"count_splash_minigame_bonus_used");
            boolean used = false;
            if(params.containsKey("resource")) {
                String res = (String)params.get("resource");
                if(ServiceLocator.getProfileState().getResourceManager().canApplyResource(res,1)) {
                    ServiceLocator.getProfileState().getResourceManager().applyResource(res,1L);
                    used = true;
                }
            }

            // The effect runs only if the resource was spent and a touch position was recorded.
            if(params.containsKey("x") && params.containsKey("y") && used) {
                int x = AndroidHelpers.getIntValue(params.get("x"));
                int y = AndroidHelpers.getIntValue(params.get("y"));
                String type = (String)params.get("type");
                MiniGameCell cell = mGame.mCells[x][y];
                SoundSystem.playSound(R.raw.hammer_tap_v_2);
                if(type.equals("deleteCell")) {
                    applyDeleteCellBonus(cell);
                } else if(type.equals("lineAndRow")) {
                    applyLineAndRow(cell);
                } else if(type.equals("randomBonus")) {
                    int value = AndroidHelpers.getIntValue(params.get("value"));
                    applyRandomBonus(value);
                }
                if(mDelegate != null)
                    mDelegate.onResourceBonusApply("");
            }
            // The bonus is disarmed whether or not it was applied, and its marker (tag 2222 on the
            // parent) is removed.
            mGame.mCurrentActiveBonus = null;
            mParent.removeChildByTag(2222,true);
        } else {
            checkPath();
        }

        // Read before cleanAllPath empties the path, so the sound marks a path of three or more
        // cells.
        if(game().mPath.size() >= 3) SoundSystem.playSound(R.raw.play_button_click);

        game().cleanAllPath();
        mCurrentPosition = null;
        mPathLineSprite.clear();
        removeAllChildrenByTag(111,true);
        if(mDelegate != null)
            mDelegate.onMoveEnd(mGame.mScore,mGame.gameDuration(),mGame.mStep);
        if(!mGame.mGameIsFinished) checkPathExist();
        return true;
    }

    /**
     * When no valid path remains, every cell is cleaned and removed, the board is refilled until a
     * path exists, and all sprites are rebuilt.
     */
    private void checkPathExist() {
        if ( !game().checkPathExist() ) {
            ArrayList<MiniGameCell> cleanCell = new ArrayList<MiniGameCell>();
            for(int i = 0; i< game().mWidth; i++) {
                for(int j = 0; j< game().mHeight; j++) {
                    game().mCells[i][j].clean();
                    cleanCell.add(game().mCells[i][j]);
                }
            }
            removeCells(cleanCell,false);
            game().fillCells();
            while ( !game().checkPathExist() ) {
                game().fillCells();
            }
            removeAllChildren(true);
            buildContent();
        }
    }

	public void checkPath() {
		// A path needs at least three cells unless extra cells were added to the move.
		if (  game().mPath.size() < 3 && game().mAdditionCells.size()  <= 0) return;

        game().applyAdditionalScore();
		game().applyScore();

        game().applyStep();

		ArrayList<MiniGameCell> removeCells = new ArrayList<MiniGameCell>();
		removeCells.addAll(game().mPath);
        removeCells.addAll(game().mAdditionCells);
		// Labels are placed before applyBonus runs, while mPath still gives each cell's index.
		addScoreSprite(removeCells);
		game().applyBonus(true);
		addBonusSprite();

        removeCells(removeCells);

		moveDownCell();
        long delay = 0;
        if(mAnimationTimeEnd > System.currentTimeMillis())
            delay = mAnimationTimeEnd - System.currentTimeMillis() + 100;
        game().checkNeedGameFinish(delay);
    }

	/**
	 * Per cell, with addCells set and n>3 cells, a cell scores commonPoint*(n-2): n=5 and
	 * commonPoint 10 give 30. Otherwise it scores additionalPoint. The multiplier is clamped to
	 * 0..2 and the product truncated, so 15 at 1.5 gives 22; the total is never negative.
	 */
	public int applyScore(ArrayList<MiniGameCell> path, boolean addCells, boolean multiFactor, boolean showLabel) {
		float multiFactor1 = game().multiFactor(path);
		int commonPoint = game().commonPoint();
		int additionalPoint = game().additionalPoint();
		int score = 0;
		for(MiniGameCell cell : path) {
            int point;
			if (addCells && path.size() > 3) {
				point = AndroidHelpers.getIntValue(commonPoint + (path.size()-3)*commonPoint);
			} else {
				point = additionalPoint;
			}

            if (multiFactor)
                point = (int)(point * Math.min(Math.max(0.f, multiFactor1), 2.f));

            if (showLabel) showScoreLabel(cell.mX,cell.mY,String.valueOf(point));
            score += point;
		}
		return Math.max(0,score);
	}

    private void addScoreSprite(ArrayList<MiniGameCell> removeCells) {
        for (MiniGameCell cell : removeCells) {
            // Path cells show the score for their position in the path, and cells found only among
            // the added cells show additionalPoint.
            int index = game().mPath.indexOf(cell);
            if(index == -1 && game().mAdditionCells.contains(cell)) {
                String scoreStr = String.valueOf(game().additionalPoint());
                showScoreLabel(cell.mX,cell.mY,scoreStr);
            } else {
                String scoreStr =  String.valueOf(game().scoreForIndex(index));
                showScoreLabel(cell.mX,cell.mY,scoreStr);
            }
        }
    }


	public void refreshGame() {
		// Does nothing until a game is attached.
		if(mGame != null) {
			game().newGame();
            game().refreshGame();
			buildContent();
		}
	}

    public SplashGame game() {
        return (SplashGame)mGame;
    }

}
