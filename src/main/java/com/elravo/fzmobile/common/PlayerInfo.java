/*
 * Holds a player's id, name and score and renders them as a JSON object for the portal pages.
 */
package com.elravo.fzmobile.common;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The player as the game describes it to the portal pages.
 */
public class PlayerInfo {
	private final long userId;
	private final String username;
	private final long scores;

	public PlayerInfo(long userId) {
		// An id-only player gets an empty name and a zero score.
		this(userId, "", 0L);
	}

	public PlayerInfo(long userId, String username, long scores) {
		this.userId = userId;
		this.username = username;
		this.scores = scores;
	}

	public long getUserId() {
		return userId;
	}

	public String getUsername() {
		return username;
	}

	public long getScores() {
		return scores;
	}

	@Override
	public String toString() {
		JSONObject json = new JSONObject();
		try {
			json.put("user_id", userId);
			json.put("user_name", username);
			json.put("user_scores", scores);
		} catch (JSONException e) {
			// A JSON failure yields the text "null" instead of throwing.
			return "null";
		}
		return json.toString();
	}
}
