/*
 * Runs the beach variant of the splash minigame. Each round is either move-limited or
 * time-limited, as set by the minigame manager's task settings. When the round ends it shows a
 * reward window whose money, experience and rating points grow with each full 1000 points of
 * score. The task reward is applied once per game and cached in mTaskReward. The window's delegate
 * either grants extra moves or time and continues the round, or finishes it: it pops the scene,
 * logs the result and applies the drop items, shows them at the gamer person, records win
 * achievements and then hands the rating points to the minigame manager.
 */
package com.garsanex.android.island.minigame.splash;

import com.garsanex.android.common.GameCounters;
import com.garsanex.android.common.LogManager;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.MainScene;
import com.garsanex.android.island.MapObject;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.bonuses.Bonus;
import com.garsanex.android.island.bonuses.BonusDropItem;
import com.garsanex.android.island.minigame.GamerPerson;
import com.garsanex.android.island.minigame.MiniGameManager;
import com.garsanex.android.island.minigame.ui.MinigameRewardWindow;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.BonusChestsListInfoWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.nodes.CCDirector;

public class SplashBeachGame extends SplashGame {
    /**
     * Upper bound on rating points earned from score alone; the win bonus is added after this cap.
     */
    public final static int MAX_RATING_POINT = 30;
    /**
     * Drop items returned by applying the task reward; null until the first winning window of a
     * game, and reset to null by newGame.
     */
    private ArrayList<BonusDropItem> mTaskReward;

    public SplashBeachGame(String gameId, ArrayList<String> availableDiffList, int difficulty){
        super(gameId, availableDiffList, difficulty);
        // Both limits are read here; newGame later zeroes whichever one the task type does not
        // use.
        mTimeDuration = ServiceLocator.getMiniGameManager().getMinigameTaskTime(gameId, difficulty);
        mStepDuration = ServiceLocator.getMiniGameManager().getMinigameTaskMoves(gameId, difficulty);
    }

    @Override
    public void checkNeedGameFinish(final long delay) {
        // Prevents scheduling a second window while one is already open.
        if (MinigameRewardWindow.showed)
            return;

        boolean needShow = false;

        // A zero duration means the round has no time limit, so only the move check below can end
        // it.
        if (gameDuration() != 0 && mTime >= gameDuration())
        {
            needShow = true;
        }

        // While moves remain and time has not run out, the round continues.
        if(mStep > 0 && !needShow)
            return;

        // A new single-thread executor is created on each call; after the delay the window is
        // queued onto the OpenGL view's thread rather than built on the executor thread.
        mAdditionalStepExecutor = new ScheduledThreadPoolExecutor(1);
        mAdditionalStepExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        showRewardWindow();
                    }
                });
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    @Override
    public void newGame() {
        super.newGame();
        mTaskReward = null;

        // The task type string picks the mode; any other value leaves the counters as
        // super.newGame set them.
        if(ServiceLocator.getMiniGameManager().getMinigameTaskType("beach", mDifficulty).equals("moves")){
            mStep = ServiceLocator.getMiniGameManager().getMinigameTaskMoves("beach", mDifficulty);
            mStepDuration = mStep;
            mTime = 0;
            mTimeDuration = 0;
        }else if(ServiceLocator.getMiniGameManager().getMinigameTaskType("beach", mDifficulty).equals("time")){
            // mStep is held at 1 so that the move check in checkNeedGameFinish does not end a
            // time-limited round.
            mStep = 1;
            mStepDuration = 0;
            mTime = 0;
            mTimeDuration = ServiceLocator.getMiniGameManager().getMinigameTaskTime("beach", mDifficulty);
        }
    }

    @Override
    protected void showRewardWindow(){
        if(MinigameRewardWindow.showed)
            return;

        // Set to 1 while the window is open; onBuyMore sets it back to 0.
        mTimerStatus = 1;
        int scoreToWin = ServiceLocator.getMiniGameManager().getMinigameTaskScore("beach", mDifficulty);

        int totalMoney = (int)currentMoney();
        int totalExp = (int)currentExp();
        int totalRatingPoints = ratingPoints();
        // Clamped to the range 0 to MAX_RATING_POINT before the win bonus, so a winning total can
        // exceed 30.
        totalRatingPoints = totalRatingPoints < 0 ? 0 : totalRatingPoints;
        totalRatingPoints = Math.min(totalRatingPoints, SplashBeachGame.MAX_RATING_POINT);

        if(mScore >= scoreToWin)
                totalRatingPoints += ServiceLocator.getMiniGameManager().getMinigameTaskRatingPoints("beach", mDifficulty);

        final int gameRatingPoints = totalRatingPoints;
        ArrayList<BonusDropItem> items = new ArrayList<BonusDropItem>();
        if(mScore >= scoreToWin) {
            // The task reward is applied once per game, the first time the window opens, while
            // money, experience and rating go through applyDropItems only when the player
            // finishes. Later openings after "buy more" reuse the already applied items.
            if(mTaskReward == null) {
                // The first bonus description for the task reward is turned into a Bonus and
                // applied immediately, and the resulting items are kept for later openings.
                mTaskReward = Bonus.makeBonus(((ArrayList<HashMap<String, Object>>) ServiceLocator.getProfileState().getResourceManager().resourceBonus(ServiceLocator.getMiniGameManager().getMinigameTaskReward("beach", mDifficulty))).get(0)).apply();
                GameCounters.instance().addValue(1, "minigame_bonus_difficulty_" + mDifficulty + "_applied");
            }
            items.addAll(mTaskReward);
        }
        // currentMoney is at least 100 and currentExp at least 1 when the modifiers are
        // non-negative, so these entries appear even on a loss with a score below 1000.
        if(totalMoney > 0)
            items.add(new BonusDropItem("money1", totalMoney));
        if(totalExp > 0)
            items.add(new BonusDropItem("exp", totalExp));
        if(totalRatingPoints > 0)
            items.add(new BonusDropItem("minigame_rating_points", totalRatingPoints, "minigame_rating_points"));

        String topText = Game.getStringById(R.string.splash_game_end_title);

        String icons =  getChestIcon();

        String descText = getDescText();

        final boolean isWin = mScore >= scoreToWin;
        if(isWin){
            SoundSystem.playSound(R.raw.quest);
        }

        final ArrayList<BonusDropItem> finalItems = items;
        MinigameRewardWindow.ButtonsDelegate delegate = new MinigameRewardWindow.ButtonsDelegate(){
            public void onBuyMore(){
                mTimerStatus = 0;
                // The nonzero duration tells the mode: a move round is refilled to 5 moves. A time
                // round is rewound so that additionalTimeCount units remain, e.g. a duration of 60
                // and an extra of 15 set mTime to 45.
                if(mStepDuration > 0){
                    mStep = 5;
                }
                if(mTimeDuration > 0){
                    mTime = mTimeDuration - additionalTimeCount();
                }
                if(mDelegate != null){
                    // Lets the scene update its displayed move count after the refill.
                    mDelegate.onStepChange(mStep);
                }
            }

            public void onFinishGame(){
                // The scene pop sits in its own try block so that a failure there still lets the
                // logging, rewards and rating steps below run.
                finishGame(false);
                try {
                    if (SplashScene.instance() != null) {
                        SplashScene.instance().popScene(null);
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }

                String boatType = ServiceLocator.getMiniGameManager().getMinigameTaskType("beach", mDifficulty);
                LogManager.instance().logEvent("beach_minigame_finished", "difficulty", mDifficulty, "gameType", boatType, "score", mScore, "isWin", isWin?1:0);
                ServiceLocator.getBonuses().applyDropItems(finalItems);

                SplashBeachGame.this.createDrop(finalItems);

                if(isWin){
                    // Each win raises the stored difficulty by one step.
                    ServiceLocator.getMiniGameManager().addMinigameDifficulty(1);
                    if(mGameId.equals("beach")) {
                        // Difficulty 8 and above counts as the maximum level, matching the texts
                        // in getDescText.
                        if (mDifficulty >= 8) {
                            AchievementsLogic.sharedLogic().addValue(1, "count_minigame_maxLevel_finish");
                        }
                    }
                    AchievementsLogic.sharedLogic().addValue(1, "count_beach_minigame_win");
                    AchievementsLogic.sharedLogic().addValue(1, "count_beach_minigame_win_level_" + mDifficulty);
                    ServiceLocator.getEvents().checkUniversalActionBonus("universal_bonus_minigame_beach_win");
                    ServiceLocator.getEvents().checkUniversalActionBonus("universal_bonus_minigame_beach_win_level_"+mDifficulty);
                }

                // Today's rating total is increased only after the request succeeds; on error
                // nothing is recorded locally.
                ServiceLocator.getMiniGameManager().sendPlayerMinigamePoints(gameRatingPoints, new MiniGameManager.MinigameRequestDelegate() {
                    @Override
                    public void onSuccess(Object response) {
                        ServiceLocator.getMiniGameManager().addTodayRatingPoints(gameRatingPoints);
                    }

                    @Override
                    public void onError() {

                    }
                });
            }
        };
        MinigameRewardWindow.showWindow(topText, descText, icons, isWin, items, delegate);
    }

    private void createDrop(ArrayList<BonusDropItem> items){
        // Bonuses are shown at any object found at the gamer position, but the map scrolls only
        // when that object is a GamerPerson.
        MapObject person = ServiceLocator.getGameService().getCurrentMap().objectAt(GamerPerson.sPosition);
        if(person != null && person instanceof GamerPerson){
            MainScene.instance().getMapLayer().scrollTo(person);
        }
        if(person != null) {
            ServiceLocator.getMap().showBonuses(items, person.getSpr().getPosition());
        }
    }

    @Override
    public String getChestIcon(){
        String boatAward = ServiceLocator.getMiniGameManager().getMinigameTaskReward("beach", mDifficulty);
        // Builds a path under "icons/" from the icon name of the difficulty's task reward
        // resource.
        String icons = "icons/" + ServiceLocator.getProfileState().getResourceManager().resourceIcon(boatAward);

        return icons;
    }

    @Override
    public void showChest(){
        String caption = Game.getStringById(R.string.Gain);
        String subtitle = Game.getStringById(R.string.minigame_possible_award);
        String buttonTitle = Game.getStringById(R.string.buttonCloseText);
        // The award list comes from the static "possible_award" entry of the beach minigame
        // config; each display name uses the string id award + "_possible_award".
        HashMap<String, Object> beachGame = (HashMap<String, Object>)StaticInfo.instance().getMinigames().get("beach");
        ArrayList<String> awards = (ArrayList<String>)beachGame.get("possible_award");
        ArrayList<Object> possibleAwards = new ArrayList<Object>();
        ArrayList<String> names = new ArrayList<String>();
        for (String award : awards) {
            possibleAwards.add(ServiceLocator.getProfileState().getResourceManager().getResourcesPossibleAward(award));
            names.add(Game.getStringById(award + "_possible_award"));
        }
        String iconName = Game.getStringById(R.string.minigame_possible_award);
        BonusChestsListInfoWindow.onClickListener l = new BonusChestsListInfoWindow.onClickListener() {
            @Override
            public void onClick() {
                // Closing the info window resumes the paused round.
                SplashBeachGame.this.resumeGame();
            }
        };
        BonusChestsListInfoWindow.show(caption, subtitle, awards, possibleAwards, l, buttonTitle, names, iconName, 0);
    }

    public String getDescText(){
        int scoreToWin = ServiceLocator.getMiniGameManager().getMinigameTaskScore("beach", mDifficulty);
        String boatType = ServiceLocator.getMiniGameManager().getMinigameTaskType("beach", mDifficulty);
        String descText;
        // A win text depends on whether the maximum difficulty is reached. A loss text shows the
        // remaining gap, e.g. score 3200 against 5000 formats 1800.
        if(mScore >= scoreToWin) {
            if(mDifficulty >= 8) {
                descText = String.format(Game.getStringById(R.string.minigame_won_max_diff), mScore);
            }
            else{
                descText = String.format(Game.getStringById(R.string.minigame_won_not_max_diff), mScore);
            }
        }
        else{
            if(boatType.equals("moves")){
                descText = String.format(Game.getStringById(R.string.minigame_lost_add_moves), scoreToWin - mScore);
            }
            else{
                descText = String.format(Game.getStringById(R.string.minigame_lost_add_time), scoreToWin - mScore);
            }
        }
        return descText;
    }

    public double levelKoef(){
        // 10 * 1.06^(level - 2): level 2 gives 10, level 12 gives about 17.9.
        return 10 * Math.pow(1.06f, ServiceLocator.getProfileState().getLevel() - 2);
    }

    public double difficultyKoef(){
        // Multiplier configured per difficulty for the beach task.
        return ServiceLocator.getMiniGameManager().getMinigameDiffModifier("beach", mDifficulty);
    }

    public double currentMoney() {
        int scoreStep = 1000;
        double c = 45;
        // Integer division counts only full 1000-point steps. E.g. score 3500, modifier 1.2 and
        // level 2 give 1.2*45*3*10 + 100 = 1720.
        int i = mScore / scoreStep;
        return (difficultyKoef() * c * i * levelKoef() + 100);
    }

    public double currentExp() {
        int scoreStep = 1000;
        double c = 1.5;
        int i = mScore / scoreStep;
        // Same steps scaled by the player level: 1.2*1.5*3*2 + 1 = 11.8, which showRewardWindow
        // truncates to 11.
        return (difficultyKoef() * c * i * ServiceLocator.getProfileState().getLevel() + 1);
    }

    public int ratingPoints(){
        int scoreStep = 1000;
        int i = mScore / scoreStep;
        // A negative score gives a negative count here, which showRewardWindow raises to 0.
        return Math.min(i,MAX_RATING_POINT);
    }

    @Override
    public int scoreForAward() {
        // Same threshold that showRewardWindow and getDescText use to decide a win.
        return ServiceLocator.getMiniGameManager().getMinigameTaskScore("beach", mDifficulty);
    }

}
