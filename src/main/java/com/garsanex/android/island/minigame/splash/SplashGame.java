/*
 * Runs a grid link-matching minigame. The board is filled with random cell IDs and refilled until
 * it holds at least one chain of three same-ID neighbours. The player grows a path of adjacent
 * same-ID cells through checkPath and shortens it with checkInvertPath. The score, bonus and step
 * methods then read that path, and applyAdditionalScore's extra cells, both cleared by
 * cleanAllPath. finishGame stops the extra-step executor, may grant a score-based reward chest and
 * logs the result.
 */
package com.garsanex.android.island.minigame.splash;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.LogManager;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.bonuses.Bonus;
import com.garsanex.android.island.bonuses.BonusDropItem;
import com.garsanex.android.island.minigame.MiniGame;
import com.garsanex.android.island.minigame.MiniGameCell;
import com.garsanex.android.island.minigame.MiniGameCellBonus;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.BonusChestAwardWindow;
import com.garsanex.android.island.ui.BonusChestInfoWindow;

import java.util.ArrayList;
import java.util.HashMap;

public class SplashGame extends MiniGame
{
    /**
     * MIN_PATH_COUNT is the shortest path that scores, consumes a step or applies bonuses.
     */
    public static final int COMMON_SCORE_COUNT      = 3;
    public static final int MIN_PATH_COUNT          = 3;
    public static final int BONUS_PATH_COUNT        = 8;
    /**
     * Also used as the amount given when a freeStep drop is turned into additionalTime in a timed
     * game.
     */
    public static final int ADDITIONAL_BONUS_TIME_COUNT = 5;

    public SplashGame(String aGameId, ArrayList<String> someCellIDs) {
        super(aGameId, someCellIDs);

        newGame();
    }

    /**
     * The difficulty is stored before newGame() runs, so it is already set when the board is first
     * filled.
     */
    public SplashGame(String aGameId, ArrayList<String> someCellIDs, int aDifficulty) {
        super(aGameId, someCellIDs);

        mDifficulty = aDifficulty;

        newGame();
    }

    /**
     * Rerolls the whole board until checkPathExist() finds a three-cell chain. It returns only
     * once a fill contains such a chain.
     */
    public void updateCells()
    {
        fillCells();

        while(!checkPathExist())
            fillCells();
    }

    public void newGame()
    {
        // Resets the per-game free-step achievement counter that applyBonus increments.
        AchievementsLogic.sharedLogic().setValue(0L,"count_splash_game_free_step");

        mScore = 0;

        updateCells();

        mTime = 0;
        // The step budget comes from the "step_count" config entry and is restored on every new
        // game.
        mStep = AndroidHelpers.getIntValue(mConfig.get("step_count"));

        mGameIsFinished = false;
    }

    public void fillCells()
    {
        // Allocates a fresh array, so every cell object is replaced and nothing from the previous
        // board remains.
        mCells = new MiniGameCell[mWidth][mHeight];

        for(int x = 0; x < mWidth; x ++)
            for(int y = 0; y < mHeight; y ++)
            {
                String anID = getRandomCellName();
                MiniGameCell aCell = new MiniGameCell(x, y, anID);

                mCells[x][y] = aCell;
            }
    }

    /**
     * Tells whether aCell may extend the path. An empty path accepts any cell. Otherwise the cell
     * must not already be on the path, the last cell must have the same ID and not be flagged
     * free, and the cell must be one of the eight cells around the last one, diagonals included.
     */
    public boolean isNear(MiniGameCell aCell)
    {
        if(mPath.size() == 0)
            return true;

        //already in Path
        if(mPath.contains(aCell))
            return false;

        MiniGameCell lastCell = mPath.get(mPath.size() - 1);

        //if last cell not free and id equals
        if(!lastCell.mID.equals(aCell.mID) || lastCell.isFree)
            return false;

        // This is a Chebyshev distance of one. From (2,2), the cells (1,1) through (3,3) pass and
        // (4,2) fails.
        if(aCell.mX < lastCell.mX - 1 || aCell.mX > lastCell.mX + 1 ||
                aCell.mY < lastCell.mY - 1 || aCell.mY > lastCell.mY + 1)
            return false;

        return true;
    }

    public boolean checkPath(MiniGameCell aCell)
    {
        // The first touch always starts a path, whatever the cell's ID.
        if(mPath.size() == 0)
        {
            mPath.add(aCell);
            return true;
        }

        if(isNear(aCell))
        {
            mPath.add(aCell);
            return true;
        }

        return false;
    }

    /**
     * Detects backtracking: touching the second-to-last cell counts as undoing the last step. With
     * path A,B,C, touching B returns true and drops C when isRmLast is set.
     */
    public boolean checkInvertPath(MiniGameCell aCell, boolean isRmLast)
    {
        if(mPath.size() < 2)
            return false;

        if(aCell == mPath.get(mPath.size() - 2))
        {
            if(isRmLast)
                mPath.remove(mPath.get(mPath.size() - 1));
            return true;
        }

        return false;
    }

    public String logPath()
    {
        String aLog = "";

        // Each cell adds "(x;y)" and three spaces; an empty path gives an empty string.
        for(MiniGameCell cell : mPath)
            aLog += "("+ cell.mX +";"+ cell.mY +")   ";

        return aLog;
    }

    public int applyScore()
    {
        // A path shorter than three scores nothing unless sameItem cells were added.
        if(mPath.size() < MIN_PATH_COUNT && mAdditionCells.size() <= 0)
            return 0;

        int mCommonPoint        = AndroidHelpers.getIntValue(mConfig.get("common_point"));
        int mAdditionalPoint    = AndroidHelpers.getIntValue(mConfig.get("additional_point"));

        // This simplifies to commonPoint × (n−2) × n. With a common point of 10 and a four-cell
        // path: (10 + 1×10) × 4 = 80.
        int fromPath = AndroidHelpers.getIntValue((commonPoint() +   (mPath.size() - MIN_PATH_COUNT) * commonPoint()) * mPath.size());

        float multiBonusScore = mult();
        float multiAchievementSocere = valueForMultiScoreBooster();

        // A booster value of 1.0 is treated as no boost; any other value is added to, not
        // multiplied with, the path multiplier. Two x2 bonuses with a 1.5 booster give 4 + 1.5 =
        // 5.5.
        if (multiAchievementSocere != 1.0f) {
        	multiBonusScore += multiAchievementSocere;
        }

        // The compound assignment truncates back to int, so 80 × 5.5 stores 440 and 81 × 1.5
        // stores 121.
        fromPath *= multiBonusScore;

        // Extra cells score a flat config common point each and are added to mScore, but only
        // fromPath is returned.
        int fromAdditional = mAdditionCells.size() * mCommonPoint;

        mScore = mScore + fromPath + fromAdditional;

        return fromPath;
    }

    /**
     * On a bonus-length path, bonuses are cleared from all cells except the last two. With eight
     * cells, indices 0–5 are cleared.
     */
    public void rmBonusFromPath()
    {
        if(mPath.size() < bonusPathCount())
            return;

        for(int i = 0; i < (mPath.size() - 2); i ++)
            mPath.get(i).mBonus = null;
    }

    public int bonusPathCount()
    {
        return valueForPathCountBooster();
    }

    /**
     * With isApplyScore, the used cells are cleaned first. When the path is long enough to earn a
     * bonus, the last cell is kept uncleaned because the new bonus is placed on it below.
     */
    public void applyBonus (boolean isApplyScore)
    {
        if(mPath.size() < MIN_PATH_COUNT && mAdditionCells.size() <= 0)
            return;

        if(isApplyScore) {
            int rangeCount = mPath.size() - 1;
            if (mPath.size() < bonusPathCount())
                rangeCount = mPath.size();

            for (int i = 0; i < rangeCount; i++)
                mPath.get(i).clean();

            for (int i = 0; i < mAdditionCells.size(); i++)
                mAdditionCells.get(i).clean();
        }

        if(mPath.size() < bonusPathCount())
            return;

        // Only the first drop of the rolled cell bonus is used.
        ArrayList <BonusDropItem> out = Bonus.makeBonus(cellBonus()).apply();

        if(out.size() > 0) {
            BonusDropItem item = out.get(0);

            // A game limited only by time has no use for free steps, so such a drop becomes
            // additionalTime with ADDITIONAL_BONUS_TIME_COUNT.
            if(mTimeDuration > 0 && mStepDuration <= 0 && item.getDropName().equals("freeStep"))
            {
                item.setDropName("additionalTime");
                item.setAmount(ADDITIONAL_BONUS_TIME_COUNT);
            }

            String aIcon = getIcon(item.getDropName(), item.getAmount());

            MiniGameCell aBonusCell = mPath.get(mPath.size() - 1);
            aBonusCell.mBonus = new MiniGameCellBonus(item.getDropName(), item.getAmount(), aIcon);
            // Marking the bonus cell not free lets isNear extend a new path from it.
            aBonusCell.isFree = false;

            if(item.getDropName().equals("freeStep") || item.getDropName().equals("additionalTime"))
                AchievementsLogic.sharedLogic().addValue(1L,"count_splash_game_free_step");
        }
    }

    /**
     * The count does not affect the name: "freeStep" maps to "splash_freeStep.png".
     */
    public String getIcon(String type, int count)
    {
        String icon = "splash_" + type + ".png";

        return icon;
    }

    /**
     * True only for the current last path cell that holds a bonus, and only once the path has
     * reached bonus length.
     */
    public boolean isBonus(MiniGameCell aCell)
    {
        if(mPath == null || mPath.size() < bonusPathCount())
            return false;

        if(mPath.get(mPath.size() - 1) != aCell)
            return false;

        if(aCell.mBonus == null)
            return false;

        return true;
    }

    /**
     * Sums the multiScore values on the given cells, then adds the booster the same way applyScore
     * does. When nothing applies, the result is 1 so the score stays unchanged.
     */
    public float multiFactor(ArrayList<MiniGameCell> aCells)
    {
        float aMultValue = 0;

        for(MiniGameCell aCell : aCells)
            if(aCell.mBonus != null && aCell.mBonus.mType.equals("multiScore"))
                aMultValue += aCell.mBonus.mValue;

        float multiAchievementSocere = valueForMultiScoreBooster();

        if (multiAchievementSocere != 1.0f) {
        	aMultValue += multiAchievementSocere; 
        }

        if(aMultValue == 0)
            return 1;

        return aMultValue;
    }
    /**
     * Same sum as multiFactor but over mPath and without the booster. It falls back to 1 when no
     * multiScore bonus is on the path.
     */
    public float mult()
	{
	    float aMultValue = 0;
	
	    for(MiniGameCell aCell : mPath)
	        if(aCell.mBonus != null && aCell.mBonus.mType.equals("multiScore"))
	            aMultValue += aCell.mBonus.mValue;
	
	    if(aMultValue == 0)
	        return 1;
	    else
	        return aMultValue;
	}
    public boolean additionalCellContainBonus(String aType)
    {
        for(MiniGameCell aCell : mAdditionCells)
            if(aCell.mBonus != null && aCell.mBonus.mType.equals(aType))
                return true;

        return false;
    }

    public int bonusInPath(String aType)
    {
        int count = 0;
        for(MiniGameCell aCell : mPath)
            if(aCell.mBonus != null && aCell.mBonus.mType.equals(aType))
                count ++;

        return count;
    }

    /**
     * If any sameItem bonus is on the path, every board cell with the path's ID that is off the
     * path joins mAdditionCells. Calling it again before cleanAllPath adds the same cells again.
     */
    public void applyAdditionalScore()
    {
        int sameItemBonusCount = bonusInPath("sameItem");
        if(sameItemBonusCount > 0)
        {
            // The first cell stands for the path's ID, since isNear admits only cells matching the
            // previous one.
            String typeId = mPath.get(0).mID;

            for(int x = 0; x < mWidth; x ++)
                for(int y = 0; y < mHeight; y ++)
                {
                    MiniGameCell aCell = mCells[x][y];
                    if(aCell.mID.equals(typeId) && !mPath.contains(aCell))
                        mAdditionCells.add(aCell);
                }
        }

    }

    public void applyStep()
    {
        if(mPath.size() < MIN_PATH_COUNT)
            return;

        // In step mode, a move without freeStep costs one step, floored at zero. With k freeStep
        // bonuses the move is free and k−1 steps are gained: three bonuses give +2.
        if(mStepDuration > 0)
        {
            int frStep = bonusInPath("freeStep");

            if(frStep == 0)
            {
                mStep --;
                mStep = Math.max(0, mStep);

                mUsedStep ++;
            }
            else
                mStep += Math.max(0, frStep - 1);
        }

        if(mTimeDuration > 0)
        {
            int addTime = bonusInPath("additionalTime");
            // Each additionalTime bonus on the path extends the duration by
            // ADDITIONAL_BONUS_TIME_COUNT.
            mTimeDuration += addTime * ADDITIONAL_BONUS_TIME_COUNT;
        }

    }

    public void cleanAllPath()
    {
        mPath.clear();
        mAdditionCells.clear();
    }

    @Override
    public void finishGame() {
        finishGame(true);
    }

    public void finishGame(boolean showGift)
    {

        // The executor is shut down and dropped before the base class finishes, so no queued
        // extra-step task runs afterwards.
        if(mAdditionalStepExecutor != null)
        {
            mAdditionalStepExecutor.shutdown();
            mAdditionalStepExecutor = null;
        }

        super.finishGame();

        // The reward shows only when a step-limited game ran out of steps. The mGameIsFinished
        // check, set just after, keeps a repeated finish call from granting it twice.
        if(mStep == 0 && mStepDuration > 0 && !mGameIsFinished && showGift)
            showRewardWindow();

        mGameIsFinished = true;

        // The "beach" game is excluded from score logging.
        if(!mGameId.equals("beach"))
            LogManager.instance().logEvent("event_minigame_score","game_id", mGameId, "score", mScore, "step", mUsedStep);
    }

    /**
     * Bounds and score use mPath's size, not aPath, so every in-range index gets the same value:
     * commonPoint × (n−2) × mult(). Unlike the other overload, the booster is not added.
     */
    public int scoreForIndex(ArrayList<MiniGameCell> aPath, int anIndex)
    {
        if( anIndex < 0 || anIndex >= mPath.size())
            return 0;

        float aScore = commonPoint() + (mPath.size() - MIN_PATH_COUNT) * commonPoint();
        aScore *= mult();

        int retValue = AndroidHelpers.getIntValue(aScore);

        return retValue;
    }

    public int scoreForIndex(int anIndex)
    {
        if(anIndex < 0 || anIndex >= mPath.size())
            return 0;

        float multiBonusScore = mult();
        float multiAchievementSocere = valueForMultiScoreBooster();
        if (multiAchievementSocere != 1.0f) {
	    	multiBonusScore += multiAchievementSocere;
	    }

        // Per-cell share of applyScore. With a common point of 10 and five cells: 10 + 2×10 = 30
        // per cell, and 30 × 5 = 150 matches fromPath before truncation.
        float commonScore = commonPoint() + (mPath.size() - MIN_PATH_COUNT) * commonPoint() ;

        float aScore = commonScore * multiBonusScore;

        int retValue = AndroidHelpers.getIntValue(aScore);

        return retValue;
    }

    public static int size(String someGameID)
    {
        // Reads the "size" entry of this game's static minigame record.
        HashMap aGame = (HashMap) StaticInfo.instance().getMinigames().get(someGameID);

        int aSize = AndroidHelpers.getIntValue(aGame.get("size"));

        return aSize;
    }

    public String getChestIcon()
    {
        ArrayList<String> someIcons = (ArrayList<String>) mConfig.get("chestIcon");
        // The last configured icon is shown.
        return someIcons.get(someIcons.size()-1);
    }


    public void showChest()
    {
        ArrayList<ArrayList> someReward = (ArrayList<ArrayList>) mConfig.get("possible_award");


        BonusChestInfoWindow.show(Game.getStringById((String) mConfig.get("possibleAwardTitle")),
                                  Game.getStringById((String) mConfig.get("possibleAwardText")),
                                  getChestIcon(),
                                  someReward,
                                  new BonusChestInfoWindow.onClickListener()
                                  {
                                     @Override
                                     public void onClick()
                                     {
                                     }

                                     // The game resumes only when the info window is dismissed; a
                                     // click does nothing by itself.
                                     @Override
                                     public void onDismiss()
                                     {
                                         resumeGame();
                                     }
                                  },
                                  null
                                 );

    }

    /**
     * Returns the index of the first threshold at or above mScore, or the list size when the score
     * exceeds all of them. With [100, 500]: 50 → 0, 300 → 1, 600 → 2.
     */
    public int scoreInterval()
    {
        ArrayList<Integer> scoreInterval  = (ArrayList<Integer>) mConfig.get("score_interval");

        for(int i = 0; i < scoreInterval.size(); i ++)
            if(mScore <= scoreInterval.get(i))
                return i;

        return scoreInterval.size();
    }

    protected void checkAchievement(){

        if(this.achievements().containsKey("counter")) {
            String counterAchiev = (String) this.achievements().get("counter");
            AchievementsLogic.sharedLogic().trySetMaxValue(mScore,counterAchiev);
        }

        // Reaching the minimum score increments the counter; falling short resets it to zero, so
        // it counts consecutive qualifying games.
        if(this.achievements().containsKey("minScore_counter") && this.achievements().containsKey("minScore_achievementScore")) {
            String counterAchiev = (String) this.achievements().get("minScore_counter");
            int score = AndroidHelpers.getIntValue(this.achievements().get("minScore_achievementScore"));
            if (mScore >= score) {
                AchievementsLogic.sharedLogic().addValue(1L, counterAchiev);
            }
            else {
                AchievementsLogic.sharedLogic().setValue(0L, counterAchiev);
            }
        }

    }

    protected void showRewardWindow()
    {
        checkAchievement(); 
    	int interval = scoreInterval();

        ArrayList<String> reportList = (ArrayList<String>) mConfig.get("bonus");
        int listCount = reportList.size();
        // The interval is clamped to the bonus list, so the top interval reuses the last entry.
        // With two bonuses, interval 2 becomes index 1.
        int bonusId = Math.min(Math.max(interval, 0), listCount - 1);
        String presentId = reportList.get(bonusId);

        Bonus bonusWindow = Bonus.makeBonus(presentId);

        ArrayList <BonusDropItem> out = bonusWindow.apply();
        // The drops are applied to the player before the window opens, so closing it cannot lose
        // the award.
        ServiceLocator.getBonuses().applyDropItems(out);

        String aTitle   = Game.getStringById((String) mConfig.get("awardTitle"));
        String aText    = String.format(Game.getStringById((String) mConfig.get("awardText")), String.valueOf(mScore));

        ArrayList<String> someIcons = (ArrayList<String>) mConfig.get("chestIcon");
        int count = someIcons.size();
        // The icon index is clamped separately because the icon list may differ in length from the
        // bonus list.
        bonusId = Math.min(Math.max(interval, 0), count - 1);

        BonusChestAwardWindow.show( out,
                                    aTitle,
                                    aText,
                                    someIcons.get(bonusId),
                                    new BonusChestAwardWindow.onClickListener()
                                    {
                                        @Override
                                        public void onOk()
                                        {
                                            // Any failure while leaving the scene is printed and
                                            // does not propagate out of the button handler.
                                            try
                                            {
                                                if( SplashScene.instance() != null )
                                                { SplashScene.instance().popScene(null); }
                                            } catch (final Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    },
                                    Game.getStringById(R.string.gift_button_take),
                                    true);
    }

    /**
     * Collects the up to eight cells around aCell, clipped at the board edges. A corner yields
     * three and an interior cell eight. The cell itself is never included.
     */
    private ArrayList<MiniGameCell> getAllNear(MiniGameCell aCell, boolean isSameIdOnly)
    {
        ArrayList<MiniGameCell> someCells = new ArrayList<MiniGameCell>();

        for(int aY = 0; aY < 3; aY ++)
            for(int aX = 0; aX < 3; aX ++)
            {
                int xIndex = aCell.mX - 1 + aX;
                int yIndex = aCell.mY - 1 + aY;
                
                if(xIndex < 0 || yIndex < 0 || xIndex >= mWidth || yIndex >= mHeight)
                    continue;

                if(aCell.mX != xIndex || aCell.mY != yIndex)
                    someCells.add(mCells[aCell.mX - 1 + aX][aCell.mY - 1 + aY]);
            }

        if(isSameIdOnly)
        {
            ArrayList<MiniGameCell> someReturnCells = new ArrayList<MiniGameCell>();

            for(MiniGameCell aNearCell : someCells)
                if(aNearCell.mID.equals(aCell.mID))
                    someReturnCells.add(aNearCell);

            someCells = someReturnCells;
        }

        return someCells;
    }

    /**
     * Searches for any start cell with a same-ID neighbour that has a further same-ID neighbour.
     * That gives a chain of three distinct cells, which is MIN_PATH_COUNT.
     */
    public boolean checkPathExist()
    {

        for(int aX = 0; aX < mWidth; aX ++)
            for(int aY = 0; aY < mHeight; aY ++)
            {
                MiniGameCell aStartCell = mCells[aX][aY];

                ArrayList<MiniGameCell> someCellsForRemove = new ArrayList();
                someCellsForRemove.add(aStartCell);

                ArrayList<MiniGameCell> someNearCell = getAllNear(aStartCell, true);

                for(MiniGameCell aCell : someCellsForRemove)
                    someNearCell.remove(aCell);

                if(someNearCell.size() > 0)
                    for(MiniGameCell aNearCell : someNearCell)
                    {
                        // Neighbours checked so far are excluded too, so a found third cell is
                        // always different from the start and the current neighbour.
                        someCellsForRemove.add(aNearCell);
                        ArrayList<MiniGameCell> othersNear = getAllNear(aNearCell, true);

                        for(MiniGameCell aCell : someCellsForRemove)
                            othersNear.remove(aCell);

                        if(othersNear.size() > 0)
                            return true;
                    }
            }

        return false;
    }

    @Override
    public boolean needAdditionalStepAlert()
    {
        // The alert is needed only when no steps remain and the score is still below the award
        // threshold.
        if(mStep > 0 || mScore >= scoreForAward())
            return false;

        return true;
    }

    /**
     * Both line names come straight from the game's config and are null if the entry is absent.
     */
    public String pathLine()
    {
        return (String) mConfig.get("pathLine");
    }

    public String diagonalPathLine()
    {
        return (String) mConfig.get("diagonalPathLine");
    }
}
