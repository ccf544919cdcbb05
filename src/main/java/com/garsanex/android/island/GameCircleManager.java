/*
 * Wraps an Amazon Games client for achievements and leaderboards as one instance reached through
 * instance(). GameCircleServiceCallback fills and clears the client field, and
 * GameCircleLocalPlayerCallback sets the player. Each method that uses the client runs only when
 * isConnected() returns true and does nothing otherwise.
 */
package com.garsanex.android.island;

import android.util.Log;

import com.amazon.ags.api.AGResponseCallback;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.leaderboards.LeaderboardsClient;
import com.amazon.ags.api.leaderboards.SubmitScoreResponse;
import com.amazon.ags.api.player.Player;
import com.garsanex.android.island.services.ServiceLocator;

public class GameCircleManager
{
	/**
	 * Set by the constructor, so instance() returns the most recently built manager, or null
	 * before any is built.
	 */
	private static GameCircleManager sInstance;

	/**
	 * Package-private so the service callbacks in this package can set it directly.
	 */
	AmazonGamesClient mAmazonGamesClient;
	Player mPlayer;

	public static GameCircleManager instance()
	{
		return sInstance;
	}

	public GameCircleManager()
	{
		sInstance = this;
	}
	
	public void initialize(onServiceDelegate delegate)
	{
	}
	
	public void release()
	{
		// Releases through the static client call, then drops the reference.
		if(isConnected())
		{
			AmazonGamesClient.release();
			mAmazonGamesClient = null;
		}
	}
	
	public boolean isConnected()
	{
		return false;
	}
	
	public void reportAchievement(String achievementId, float percent)
	{
		if(isConnected())
		{
			mAmazonGamesClient.getAchievementsClient().updateProgress(achievementId, percent);
		}
	}
	
	public void reportScore(String leaderBoardId, long score)
	{
		if(isConnected())
		{
			LeaderboardsClient leaderboardClient = mAmazonGamesClient.getLeaderboardsClient();
			leaderboardClient.submitScore(leaderBoardId, score);
		}
	}
	
	public void showAchievements()
	{
		if(isConnected())
		{
			mAmazonGamesClient.getAchievementsClient().showAchievementsOverlay();
		}
	}
	
	public void showLeaderboard()
	{
		if(isConnected())
		{
			LeaderboardsClient client = mAmazonGamesClient.getLeaderboardsClient();
			client.showLeaderboardsOverlay();
		}
	}
	
	public void sendScoresToAgsLb()
	{
		if(isConnected())
		{
			LeaderboardsClient client = mAmazonGamesClient.getLeaderboardsClient();
			// Names are paired by position with the scores below, so this order and the indices
			// passed to valueForLeaderboard must stay aligned; the loop bound of 6 matches both
			// arrays.
			String[] leaderboards = new String[]{"LuxuryIsland","FriendsIsland","MoneyIsland","ExperienceIsland","AwardsIsland","PrecisionIsland"};
			long[] scores = new long[]{ 
					ServiceLocator.getGameService().valueForLeaderboard(0),
					ServiceLocator.getGameService().valueForLeaderboard(4),
					ServiceLocator.getGameService().valueForLeaderboard(2),
					ServiceLocator.getGameService().valueForLeaderboard(1),
					ServiceLocator.getGameService().valueForLeaderboard(3),
					ServiceLocator.getGameService().valueForLeaderboard(5) };
			for(int i = 0;i < 6;i++)
			{
				// The name is also passed as the third submitScore argument; the callback only
				// logs the outcome, and logs both cases at error level.
				client.submitScore(leaderboards[i],scores[i], leaderboards[i]).setCallback(new AGResponseCallback<SubmitScoreResponse>() {
	
					@Override
					public void onComplete(SubmitScoreResponse response) {
						if (response.isError()) {
				            Log.e("Amazon lb score", "error occured");
				        } else {
				            Log.e("Amazon lb score", "successfully sent");
		            }
					}
				});
			}
		}
	}
	
	
	/**
	 * GameCircleServiceCallback uses this to report whether the service became ready.
	 */
	public interface onServiceDelegate
	{
		public void onServiceReady();
		public void onServiceNotReady();
	}
	
	/**
	 * Null until the local-player request returns a player.
	 */
	public Player getPlayer()
	{
		return mPlayer;
	}	
}
