/*
 * Holds one player who can be invited: an invite request id, a full name and an avatar URL, set
 * once in the constructor and read through getters. The constructor overwrites its empty-string
 * defaults, so null arguments stay null.
 */
package com.garsanex.android.island.social;

public class InvitableFacebookPlayer {

	private String mRequestInviteId;
	private String mFullName;
	private String mAvatarURL;
	
	public InvitableFacebookPlayer(String request_invite_id,String full_name,String avatar_url) {
		mRequestInviteId = "";
		mFullName = "";
		mAvatarURL = "";
		mRequestInviteId = request_invite_id;
		mFullName = full_name;
		mAvatarURL = avatar_url;
	}
	
	public String getRequestInviteId()
	{
		return mRequestInviteId;
	}
	
	public String getFullName()
	{
		return mFullName;
	}
	
	public String getAvatarURL()
	{
		return mAvatarURL;
	}
}
