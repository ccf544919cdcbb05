/*
 * Turns game events such as level-ups, achievements, buildings, items, referral codes and
 * screenshots into Twitter, Facebook and VK posts. It credits rewards only when a post succeeds,
 * and logs shares through Analytics and tracking requests sent with openUrl. Most entry points
 * first check ServiceLocator.getSaveManager().isOnline(). When offline they either show
 * showNetworkError's dialog or return silently. The Twitter methods for buildings, items and
 * regions also need isTwitterLoggedIn(). Referral sharing keeps a counter in AchievementManager
 * and a first-share time in the social service: submitReferralCode writes them, and
 * checkShareLimit reads and resets them.
 */
package com.garsanex.android.island.social;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.util.Log;

import com.social.vk.auth.AuthListener;
import com.ixredor.sdk.model.types.LogEvent;
import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.GameTimer;
import com.garsanex.android.common.RequestManager;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.TutorialManager;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.util.Analytics;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Random;

public class SocialSharing {
    /**
     * Holds all six orderings of the same three tags, so repeated posts carry different text.
     * getRandomHashtags picks from this array when the device language is "pt".
     */
    public static String[] portugueseHashtags = new String[]
            {
                "#Android #Androidgames #PlayStudioBR",
                "#Android #PlayStudioBR #Androidgames",
                "#Androidgames #PlayStudioBR #Android",
                "#PlayStudioBR #Android #Androidgames",
                "#PlayStudioBR #Androidgames #Android",
                "#Androidgames #Android #PlayStudioBR"
            };
    
    /**
     * The English counterpart of portugueseHashtags, also holding six orderings. It is used for
     * every language except "pt".
     */
    public static String[] englishHashtags = new String[]
            {
                "#Android #Androidgames #PlayStudio",
                "#Android #PlayStudio #Androidgames",
                "#Androidgames #PlayStudio #Android",
                "#PlayStudio #Android #Androidgames",
                "#PlayStudio #Androidgames #Android",
                "#Androidgames #Android #PlayStudio"
            };
    
    /**
     * Only postToWall invokes this, and only after a successful Twitter post, once its reward
     * Runnable has been queued.
     */
    public interface ShareCallback {
        public void onComplete();
    }
    
    /**
     * Shorthand that shows the offline error, allows Twitter authorization and passes no callback.
     */
    static public void postToWall(String message, int reward, boolean sendStat)
    {
    	postToWall(message, reward, sendStat, true, true, null);
    }
    
    static public void postToWall(String message, int reward, boolean sendStat, boolean showError, boolean authIfNeeded)
    {
    	postToWall(message, reward, sendStat, showError, authIfNeeded, null);
    }
    
    /**
     * Nothing happens at all until the tutorial is over, even when showError is set. After that,
     * being offline shows the error dialog only if showError is true. On success the reward is
     * added to the counter inside a Runnable handed to org.cocos2d.h.c.h().f().a, not directly in
     * the callback, and then callback runs. On failure neither the counter nor the callback is
     * touched.
     */
    static public void postToWall(String message, final int reward, boolean sendStat, boolean showError, boolean authIfNeeded, final ShareCallback callback)
    {
    	if (TutorialManager.getInstance().isOver())
    	{	    	
            if (ServiceLocator.getSaveManager().isOnline())
	    	{
		    	TwitterManager.postStatus(message, new TwitterManager.PostCallback() {

					@Override
					public void onSuccess() {
						// A reward of 0 is still queued here and adds nothing, unlike the Facebook
						// callbacks, which skip zero.
						org.cocos2d.h.c.h().f().a(new Runnable() {
							@Override
							public void run() {
								ServiceLocator.getCounter().add((long) reward);
							}
						});
						if (callback != null)
						{
							callback.onComplete();
						}
					}

					@Override
					public void onFailure() {
					}
            	}, sendStat, authIfNeeded);
	    	}
            else if (showError)
            {
            	showNetworkError();
            }
    	}
    }
    
    static public void postTwitterWall() 
    {
    	postTwitterWallWithCallback(null);
    }
    
    /**
     * Builds the wall text from the resource message, a link made from
     * TwitterManager.postUrlTemplate with the kind "pigame", the URL-encoded game name and
     * getLocaleCode(), and a random hashtag set. It then posts with no reward.
     */
    static public void postTwitterWallWithCallback(ShareCallback callback) 
    {
		String message = org.cocos2d.h.c.h().b().getString(R.string.soc_twitterWallMessage);
		
		String lGameName = "";
		// UTF-8 support is required of every Java runtime, so the catch is not expected to run. If
		// it did, the name would stay an empty string and the link would still be built.
		try {
			lGameName = URLEncoder.encode("Paradise Island for Android", "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.e("TwitterCard", e.getLocalizedMessage());
		}
		
		message += " " + String.format(TwitterManager.postUrlTemplate, "pigame", lGameName, getLocaleCode()) + " " + getRandomHashtags();
		
		postToWall(message, 0, false, true, true, callback);
    }
    
    /**
     * The template is formatted with level, cash and coins in that order, so the resource must
     * take three arguments in that order. The tracking request and the analytics event are sent
     * even if postToWall returns early because the tutorial is not over or the device is offline.
     */
    public static void postTwitterLevelUp(int reward, int cash, int coins)
    {
    	String messageTemplate = org.cocos2d.h.c.h().b().getString(R.string.soc_twitterLevelUp);
      
        int level = ServiceLocator.getUserProfile().getLevel();
        // The link encodes the kind "level", the current level and the locale. For example, level
        // 12 on pt_BR yields postUrlTemplate filled with "level", "12", "pt_BR".
        String lUrl = String.format(TwitterManager.postUrlTemplate, "level", String.valueOf(level), getLocaleCode());
        String message = String.format(messageTemplate, level, cash, coins);
        message += " " + lUrl + " " + getRandomHashtags();
        
        postToWall(message, reward, false);
        
        if (Locale.getDefault().getLanguage().equals("pt"))
        {
            openUrl("http://tracker.example/action.php?type=post&link=twt_ilha");
        }
        else
            openUrl("http://tracker.example/action.php?type=post&link=twt_island");
        
        Analytics.reportEvent(LogEvent.TWITTER, "SN_REASON_LEVELUP");
    }  
    
    /**
     * The achievement name is looked up under the key "achi_" + aId + "_caption". The link uses
     * the raw aId, so the same id must be usable both as a string key and in the URL.
     */
    public static void postTwitterAchievement(String aId, int reward)
    {
    	String aName = IslandGameController.getLocalizedString("achi_" + aId + "_caption");
    	String message = org.cocos2d.h.c.h().b().getString(R.string.twitterAwardText);
    	message = String.format(message, aName);
    	String aUrl = String.format(TwitterManager.postUrlTemplate, "achievement", aId, getLocaleCode());
    	message += " " + aUrl + " " + getRandomHashtags();
    	 
    	postToWall(message, reward, false);
    	
    	if (Locale.getDefault().getLanguage().equals("pt"))
        {
            openUrl("http://tracker.example/action.php?type=post&link=two_ilha");
        }
        else
            openUrl("http://tracker.example/action.php?type=post&link=two_island");
    	
    	Analytics.reportEvent(LogEvent.TWITTER, "SN_REASON_ACHIEVEMENT_DONE");
    }
    
    /**
     * Unlike the Twitter path, the tracking request and the analytics event are sent only when
     * online. Both go out right after the post is started, before its result is known. The reward
     * is credited only on success and only when it is non-zero.
     */
    static public void postFacebookLevelUp(int reward, long cash, long coins)
    {
        if (ServiceLocator.getSaveManager().isOnline())
        {            
            Facebook3.postLevelReached(String.valueOf(ServiceLocator.getUserProfile().getLevel()), cash, coins, new Facebook3.ResponseCallback() {
                @Override
                public void onSuccess() {
                    if (reward != 0) {
                        org.cocos2d.h.c.h().f().a(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                ServiceLocator.getCounter().add((long) reward);
                            }
                        });
                    }
                }

                @Override
                public void onFailed() {
                }
            }, true);
            
            if (Locale.getDefault().getLanguage().equals("pt"))
            {
                openUrl("http://tracker.example/action.php?type=post&link=fbt_ilha");
            }
            else
                openUrl("http://tracker.example/action.php?type=post&link=fbt_island");
            
            Analytics.reportEvent(LogEvent.FACEBOOK, "SN_REASON_LEVELUP");
        }
    }
    
    /**
     * action is passed straight to Facebook3.postAchievementUnlocked. The reward handling is the
     * same as in postFacebookLevelUp: only non-zero rewards are credited, and only on success.
     */
    static public void postFacebookObject(String action, final int reward)
    {
        if (ServiceLocator.getSaveManager().isOnline())
        {
            Facebook3.postAchievementUnlocked(action, new Facebook3.ResponseCallback() {
                @Override
                public void onSuccess() {
                    if (reward != 0) {
                        org.cocos2d.h.c.h().f().a(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                ServiceLocator.getCounter().add((long) reward);
                            }

                        });
                    }
                }

                @Override
                public void onFailed() {
                }
            }, true);
            
            if (Locale.getDefault().getLanguage().equals("pt"))
            {
                openUrl("http://tracker.example/action.php?type=post&link=fbo_ilha");
            }
            else
                openUrl("http://tracker.example/action.php?type=post&link=fbo_island");  
            
            Analytics.reportEvent(LogEvent.FACEBOOK, "SN_REASON_ACHIEVEMENT_DONE");
        }
    }
        
    /**
     * Posts nothing itself. It only asks Facebook3 for a publish session and sends the tracking
     * request.
     */
    static public void postFacebookAchievement()
    {
        if (!ServiceLocator.getSaveManager().isOnline()) {
            showNetworkError();
        } else {
            Facebook3.ensurePublishSession();
            
            if (Locale.getDefault().getLanguage().equals("pt"))
            {
                openUrl("http://tracker.example/action.php?type=post&link=fba_ilha");
            }
            else
            {
                openUrl("http://tracker.example/action.php?type=post&link=fba_island");
            }
        }
    }
    
    /**
     * The message argument is not read. Online, it only sends the Facebook tracking request and
     * the analytics event.
     */
    public static void postFacebookNewBuilding(String message)
    {
    	if (ServiceLocator.getSaveManager().isOnline())
    	{
            postFacebookLink();
	    	Analytics.reportEvent(LogEvent.FACEBOOK, "SN_REASON_BUILDING_NEW");
    	}
    }
    
    /**
     * Does nothing without Twitter authorization or a connection, and shows no error in either
     * case.
     */
    public static void postTwitterNewBuilding(String message)
    {
    	if (isTwitterLoggedIn())
    	{
	    	if (ServiceLocator.getSaveManager().isOnline())
	    	{
	    		TwitterManager.shareMessage(message);
                postTwitterLink();
	        	Analytics.reportEvent(LogEvent.TWITTER, "SN_REASON_BUILDING_NEW");
	    	}
    	}
    }
    
    /**
     * Differs from postTwitterNewBuilding only in calling shareText instead of shareMessage and in
     * its analytics reason.
     */
    public static void postTwitterBuildingUpgrade(String message)
    {
    	if (isTwitterLoggedIn())
    	{
	    	if (ServiceLocator.getSaveManager().isOnline())
	    	{
	    		TwitterManager.shareText(message);
                postTwitterLink();
	        	Analytics.reportEvent(LogEvent.TWITTER, "SN_REASON_BUILDING_UPGRADE");
	    	}
    	}
    }
    
    public static void postFacebookBuildingUpgrade(String message, String action)
    {
    	if (ServiceLocator.getSaveManager().isOnline())
    	{
            postFacebookLink();
        	Analytics.reportEvent(LogEvent.FACEBOOK, "SN_REASON_BUILDING_UPGRADE");
    	}
    }
    
    /**
     * Posts a territory-opened story with no callback, then the tracking request. Offline it
     * returns silently.
     */
    static public void postFacebookWall()
    {
    	if (ServiceLocator.getSaveManager().isOnline())
    	{
	    	Facebook3.postTerritoryOpened(null, true);
            postFacebookLink();
    	}
    }
    
    static public void postFacebookShare()
    {
    	if (ServiceLocator.getSaveManager().isOnline())
    	{
    		Facebook3.postMerryBattleWin(null, true);
            postFacebookLink();
    	}
    }
    
    /**
     * Needs Twitter authorization and a connection. Otherwise it returns with no dialog.
     */
    static public void postTwitterShare()
    {
    	if (isTwitterLoggedIn())
    	{
	    	if (ServiceLocator.getSaveManager().isOnline())
	    	{
	    		TwitterManager.shareRegionUnlock();
                postTwitterLink();
	    	}
    	}
    }
        
    static public void postFacebookBuilding(long achievement)
    {
    	postFacebookBuilding(achievement, true);
    }
    
    /**
     * The block is entered when online or when showError is set. An achievement of 0 returns
     * before any tracking request is sent.
     */
    static public void postFacebookBuilding(long achievement, boolean showError)
    {
    	if (ServiceLocator.getSaveManager().isOnline() || showError)
    	{    	
	    	if (achievement == 0)
	    		return;

            postFacebookLink();
    	}
    }
    
    /**
     * Checks authorization here, because the two-argument overload does not.
     */
    static public void postTwitterBuilding(long achievement)
    {
    	if (isTwitterLoggedIn())
    		postTwitterBuilding(achievement, true);
    }
    
    /**
     * Gated like postFacebookBuilding: a zero achievement sends nothing. Otherwise
     * TwitterManager.shareAchievement runs before the tracking request.
     */
    static public void postTwitterBuilding(long achievement, boolean showError)
    {
    	if (ServiceLocator.getSaveManager().isOnline() || showError)
    	{    	
	    	if (achievement == 0)
	    		return;

	    	TwitterManager.shareAchievement(achievement);
            postTwitterLink();
    	}
    }
    
    /**
     * Passes silent = true, so this overload never shows the offline dialog.
     */
    static public void postFacebookItem(String achievement)
    {
    	postFacebookItem(achievement, true);
    }
    
    /**
     * When offline, the dialog appears only when silent is false. When online, the item story is
     * posted with no callback.
     */
    static public void postFacebookItem(String achievement, boolean silent)
    {
    	if (!ServiceLocator.getSaveManager().isOnline())
	    {
	    	if (!silent)
	    		showNetworkError();
	    }
    	else
    	{
    		Facebook3.postItemCreated(achievement, null, true);
            postFacebookLink();
        }
    }
    
    /**
     * Checks authorization and then calls the silent overload, so no offline dialog is shown.
     */
    public static void postTwitterItem(String achievement)
    {
    	if (isTwitterLoggedIn())
    		postTwitterItem(achievement, true);
    }
    
    public static void postTwitterItem(String achievement, boolean silent)
    {
    	if (!ServiceLocator.getSaveManager().isOnline())
	    {
	    	if (!silent)
	    		showNetworkError();
	    }
    	else
    	{
    		TwitterManager.shareGem(achievement);
            postTwitterLink();
        }
    }
    
    /**
     * Posts a quest-completed story, not an item, but follows the same silent/offline rule as
     * postFacebookItem.
     */
    static public void postFacebookItem2(String achievement, boolean silent)
    {
    	if (!ServiceLocator.getSaveManager().isOnline())
	    {
	    	if (!silent)
	    		showNetworkError();
	    }
    	else
    	{
	    	Facebook3.postQuestCompleted(achievement, null, true);
            postFacebookLink();
    	}
    }
    
    public static void postTwitterItemWithName(String achievement, String quest)
    {
    	if (isTwitterLoggedIn())
    		postTwitterItemWithName(achievement, quest, true);
    }
    
    /**
     * Both strings go to TwitterManager.shareQuest in the order received. The silent rule matches
     * postTwitterItem.
     */
    public static void postTwitterItemWithName(String achievement, String quest, boolean silent)
    {
    	if (!ServiceLocator.getSaveManager().isOnline())
	    {
	    	if (!silent)
	    		showNetworkError();
	    }
    	else
    	{
    		TwitterManager.shareQuest(achievement, quest);
            postTwitterLink();
    	}
    }
    
    /**
     * Always shows the offline dialog, with no silent option. The image, caption and size go
     * unchanged to Facebook3.postPhoto.
     */
    static public void postFacebookPhoto(Bitmap image, String caption, Point size)
    {
        if (!ServiceLocator.getSaveManager().isOnline())
        {
            showNetworkError();
        }
        else
        {
        	Facebook3.postPhoto(image, caption, size);
            if (Locale.getDefault().getLanguage().equals("pt"))
            {
                openUrl("http://tracker.example/action.php?type=post&link=fbp_ilha");
            }
            else
                openUrl("http://tracker.example/action.php?type=post&link=fbp_island");  
        }
    }
        
    /**
     * Network 0 uses the Facebook counter and network 1 the Twitter counter. Any other value
     * returns false and shows no dialog. When more than 1*60*60*24 = 86400 GameTimer units have
     * passed since the first code share, the counter is reset to 0 before it is checked. A share
     * is allowed while the counter is 0 through 4. At 5 or more the error dialog is shown and
     * false is returned.
     */
    static public boolean checkShareLimit(int network)
    {
    	boolean success = false;
    	
    	if (network == 0)
    	{
            // Only the counter is reset here, not the first-share time. submitReferralCode records
            // a new time on the next success, because it sees the counter at 0.
            if (((GameTimer.getCurrentTime() - ServiceLocator.getSocialService().getTimeFirstCodeShared(0)) > (1*60*60*24)))
            {
                AchievementManager.getInstance().setCounter(0, "count_fb_shared_code");
            }
            if (AchievementManager.getInstance().getCounter("count_fb_shared_code") > 4)
            {
                String title = IslandGameController.getLocalizedString("error"); 
                String text = IslandGameController.getLocalizedString("too_many_shared_codes_fb"); 
                String button = IslandGameController.getLocalizedString("buttonOkText"); 
                MessageDialog.show(title, text, button, null);
            }
            else 
            {
            	success = true;
            }
    	}
    	else if (network == 1)
    	{
            if (((GameTimer.getCurrentTime() - ServiceLocator.getSocialService().getTimeFirstCodeShared(1)) > (1*60*60*24)))
            {
                AchievementManager.getInstance().setCounter(0, "count_tw_shared_code");
            }
            if (AchievementManager.getInstance().getCounter("count_tw_shared_code") > 4)
            {
                String title = IslandGameController.getLocalizedString("error"); 
                String text = IslandGameController.getLocalizedString("too_many_shared_codes_tw"); 
                String button = IslandGameController.getLocalizedString("buttonOkText"); 
                MessageDialog.show(title, text, button, null);
            }
            else 
            {
            	success = true;
            }
    	}
    	
        return success;
    }
    
    /**
     * Builds a VK post from the localized achievement caption and an icon bitmap, then posts
     * through postVkBitmap. rewardCash is not read. getAchievementInfo must return an entry for
     * this id, since info.group is read without a check.
     */
    public static void postVkAchievement(String achievementId, int rewardCash)
    {
    	final Resources res = org.cocos2d.h.c.a.getResources();
    	final String caption = "achi_" + achievementId + "_caption";
    	// The caption resource is looked up by name at runtime. An id with no "achi_<id>_caption"
    	// string gives getIdentifier 0, which getString cannot resolve.
    	String aName = res.getString(res.getIdentifier(caption, "string", org.cocos2d.h.c.a.getPackageName()));
    	String vkText = String.format(org.cocos2d.h.c.h().b().getString(R.string.vkAwardText), aName);
    	String iconName = "icons84/icon84_" + AchievementManager.getInstance().getIconName(achievementId);
        AchievementManager.AchievementInfo info = AchievementManager.getInstance().getAchievementInfo(achievementId);
        AchievementManager.getInstance().isUnlocked(achievementId);
        String group = info.group;
        int index = 1;
        int count = 1;
        // Ungrouped achievements keep index 1 and count 1. Such ids are never stripped below,
        // because both stripping branches need count > 1.
        if (group != null) 
        {
            index = Integer.valueOf(info.groupIndex);
            count = AchievementManager.getInstance().getGroupSize(group);
        }
        
        // Multi-part achievements keep their part suffix after the base id
        String suffix = achievementId.substring(achievementId.length() - 5, achievementId.length());
        // For example, "miner3_part1" with count 3 gives baseId "miner3". The last character is
        // numeric, so it becomes "miner", and the id becomes "miner_part1". The id must be at
        // least five characters long, or the substring above throws.
        if (suffix.equals("part1") || suffix.equals("part2"))
        {
        	String baseId = achievementId.substring(0, achievementId.length() - 6);
        	
        	if (CommonUtils.isNumeric(baseId.substring(baseId.length() - 1, baseId.length())))
        	{
        		if (count > 1)
        			baseId = baseId.substring(0, baseId.length()- 1);
        	}
        	
        	achievementId = baseId + "_" + suffix;
        }
        else if (CommonUtils.isNumeric(achievementId.substring(achievementId.length() - 1, achievementId.length())))
        {
        	if (count > 1)
				achievementId = achievementId.substring(0, achievementId.length()- 1);
        }
	        
    	// index and count come from the original id, while buildIconBitmap receives the rewritten
    	// id.
    	Bitmap iconBitmap = AchievementManager.getInstance().buildIconBitmap(achievementId, index, count, true);
    	String urlToMarket = IslandGameController.getLocalizedStringById(R.string.urlToMarket_vk_achi);
		// The result is true only when bit 0x800 of the profile flags is clear. For example, flags
		// 0x801 gives 0x800, which is greater than 0, so login is not offered.
		boolean loginIfSessionInvalid = (ServiceLocator.getUserProfile().getFlags() & 0x800) <= 0;
		Analytics.reportEvent(LogEvent.VK, "SN_REASON_ACHIEVEMENT_DONE");

    	postVkBitmap(vkText, urlToMarket, iconBitmap, false, loginIfSessionInvalid);
    }
    
    /**
     * Posts the start-playing message with the drawable "icon.png", which loadShareBitmap finds
     * under the resource name "icon".
     */
    public static void postVkWall() 
    {
    	String message = org.cocos2d.h.c.h().b().getString(R.string.soc_vkWallMessage);
    	String urlToMarket = IslandGameController.getLocalizedStringById(R.string.urlToMarket_vk_auth);
		Analytics.reportEvent(LogEvent.VK, "SN_REASON_START_PLAYING");
		boolean loginIfSessionInvalid = (ServiceLocator.getUserProfile().getFlags() & 0x800) <= 0;

    	postVkImage(message, urlToMarket, "icon.png", false, loginIfSessionInvalid);
    }
    
    /**
     * Offline, it shows the error dialog. A null bitmap makes the method return without posting
     * and without a dialog. With canLogin set, the share happens inside the auth listener once
     * login succeeds; otherwise sharePhoto is called directly.
     */
    public static void postVkBitmap(String message, String link, final Bitmap linkBitmap, final boolean publicly, final boolean canLogin)
    {
    	if (!ServiceLocator.getSaveManager().isOnline())
    	{
    		showNetworkError();
    	}
    	else
    	{
    		String vkDescription = org.cocos2d.h.c.a.getString(R.string.vk_description);

	        if (linkBitmap != null)
	        {
				if (canLogin && linkBitmap != null)
				{
					String urlToMarket = IslandGameController.getLocalizedStringById(R.string.urlToMarket_vk_auth);
					VkManager.shareWithLogin(message + "\n" + vkDescription, urlToMarket, linkBitmap, true, new AuthListener() {
						// Guards against a repeated onComplete: the first call sets it, and later
						// calls do nothing.
						private boolean handled = false;
						
						@Override
						public void onError(int statusCode, String error) {
							// Status 6 keeps the VK session. Every other status, including the -3
							// raised below, logs VK out.
							if (statusCode != 6) 
								VkManager.logoutVk(true);
						}

						@Override
						public void onComplete(String successPath) {							
							if (!handled) {
								handled = true;
								if(successPath != null) {													
									// "tokenOk" skips parsing. Any other non-null path must parse
									// as an auth response before the photo is shared.
									if(successPath.equals("tokenOk") || VkManager.getSession().parseAuthResponse(successPath)) {																		
										Log.v("VK", "Success: logged in");
										// The reward is shown and the profile is marked as shared
										// only when sharePhoto returns true. A false result logs
										// out through onError(-3) and shows the connection error.
										if(VkManager.sharePhoto(message + "\n" + vkDescription, link, linkBitmap, publicly, true))
										{
											VkManager.showVkReward();
											ServiceLocator.getUserProfile().onVkShared();										
									        ServiceLocator.getUserProfile().setVkShared(true);
										}
										else
										{
											onError(-3, successPath);
								    		Activity b = org.cocos2d.h.c.h().b();
								    		String title = b.getString(R.string.error); 
								    		String text = b.getString(R.string.soc_vk_connectionError); 
								    		String button = b.getString(R.string.buttonOkText); 
								    		MessageDialog.show(title, text, button, null);
								    	}
									}
								}
							}
						}
					});
				}
				else
				{
					VkManager.sharePhoto(message + "\n" + vkDescription, link, linkBitmap, publicly, true);
				}
	        }
    	}
    }   
       
    /**
     * Follows the same flow as postVkBitmap, but first loads the image by name. The loaded bitmap
     * is not checked for null before the final direct sharePhoto call, only before the login path.
     */
    static public void postVkImage(String message, String link, String imgResource, final boolean publicly, final boolean canLogin) 
    {
    	if (!ServiceLocator.getSaveManager().isOnline())
    	{
    		showNetworkError();
    	}
    	else
    	{
    		String vkDescription = org.cocos2d.h.c.a.getString(R.string.vk_description);
			final Bitmap shareBitmap = loadShareBitmap(imgResource);
			if (canLogin && shareBitmap != null)
			{
				String urlToMarket = IslandGameController.getLocalizedStringById(R.string.urlToMarket_vk_auth);
				VkManager.shareWithLogin(message + "\n" + vkDescription, urlToMarket, shareBitmap, true, new AuthListener() {
					private boolean handled = false;
					
					@Override
					public void onError(int statusCode, String error) {						
						if (statusCode != 6) 
							VkManager.logoutVk(true);
					}

					@Override
					public void onComplete(String successPath) {							
						if (!handled) {
							handled = true;
							if(successPath != null) {													
								if(successPath.equals("tokenOk") || VkManager.getSession().parseAuthResponse(successPath)) {																		
									Log.v("VK", "Success: logged in");
									if(VkManager.sharePhoto(message + "\n" + vkDescription, link, shareBitmap, publicly, true))
									{
										VkManager.showVkReward();
										ServiceLocator.getUserProfile().onVkShared();										
								        ServiceLocator.getUserProfile().setVkShared(true);
									}
									else
									{
										onError(-3, successPath);
							    		Activity b = org.cocos2d.h.c.h().b();
							    		String title = b.getString(R.string.error); 
							    		String text = b.getString(R.string.soc_vk_connectionError); 
							    		String button = b.getString(R.string.buttonOkText); 
							    		MessageDialog.show(title, text, button, null);
							    	}
								}
							}
						}
					}
				});
			}
			else
			{
				VkManager.sharePhoto(message + "\n" + vkDescription, link, shareBitmap, publicly, true);
			}
    	}
    }
    
    /**
     * Tries a drawable resource first, with any ".png" suffix removed, and then the asset loader
     * with the original name. An exception during the resource step returns null at once and skips
     * the asset loader. A missing resource (identifier 0) or an undecodable one falls through to
     * the asset loader.
     */
    public static Bitmap loadShareBitmap(String imgName)
    {
    	Bitmap bitmap = null;
        try {
        	final Activity activity = org.cocos2d.h.c.h().b();

        	String fileName = imgName;
			// Names shorter than four characters make substring throw. That is caught below and
			// yields null.
			if (fileName.substring(fileName.length() - 4, fileName.length()).equals(".png"))
				fileName = fileName.substring(0, fileName.length() - 4);
        	int resource = activity.getResources().getIdentifier(fileName, "drawable", activity.getPackageName());
        	if (resource != 0)
        	{
        		InputStream is = activity.getResources().openRawResource(resource);
        		bitmap = BitmapFactory.decodeStream(is);
        	}        	
            if(bitmap != null )
            {
            	return bitmap;
            }
        } catch (Exception e) {
        	e.printStackTrace();
        	return bitmap;
        }
        
        // Asset loading failures are only printed, so the method returns null instead of throwing.
        try {
        	bitmap = ServiceLocator.getAssetLoader().loadBitmap(imgName);
        } catch (Exception e) {
        	try {
				e.printStackTrace();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
        }
        
        return bitmap;
    }
    
    /**
     * Unlike the other VK paths, it calls VkManager.shareBitmap directly, with no auth listener.
     * Analytics is reported only when online.
     */
    static public void postVkScreenshot(Bitmap screenshot, boolean publicly) 
    {
    	if (!ServiceLocator.getSaveManager().isOnline())
    	{
    		showNetworkError();
    	}
    	else
    	{
			String vkPostMessage = org.cocos2d.h.c.h().b().getString(R.string.vk_post_bitmap_text);
	        String urlToMarket = org.cocos2d.h.c.h().b().getString(R.string.vk_post_bitmap_text);
			Analytics.reportEvent(LogEvent.VK, "SN_REASON_SCREENSHOT");

	        // The same 0x800 flag rule as in postVkAchievement decides whether VkManager may
	        // prompt for login.
	        boolean loginIfSessionInvalid = (ServiceLocator.getUserProfile().getFlags() & 0x800) <= 0;
	        VkManager.shareBitmap(vkPostMessage, urlToMarket, screenshot, publicly, false, loginIfSessionInvalid);
    	}
    }    
    
    /**
     * Reuses the Facebook level-up string as the VK text, formatted with level, and posts the
     * "vk_levelup_icon.png" image. reward is not read.
     */
    static public void postVkLevelUp(int reward, int level) 
    {
        String vkMessage = String.format(org.cocos2d.h.c.h().b().getString(R.string.soc_facebookLevelUp), level);
        boolean loginIfSessionInvalid = (ServiceLocator.getUserProfile().getFlags() & 0x800) <= 0;
		Analytics.reportEvent(LogEvent.VK, "SN_REASON_LEVELUP");

		String urlToMarket = IslandGameController.getLocalizedStringById(R.string.urlToMarket_vk_post);
        postVkImage(vkMessage, urlToMarket, "vk_levelup_icon.png", false, loginIfSessionInvalid);
    }
    
    /**
     * Feeds the referral share limit. After a successful post, the first-share time for network 0
     * is stored only while the counter is 0, and the counter is then incremented. For example, the
     * first success at time T stores T and sets the counter to 1. After five successes
     * checkShareLimit(0) refuses until more than 86400 units past T, when it resets the counter.
     */
    static public void submitReferralCode(String code) 
    {
        if (!ServiceLocator.getSaveManager().isOnline()) 
        {
            showNetworkError();
        } 
        else 
        {
        	Facebook3.postPiBefriend(code, new Facebook3.ResponseCallback() 
        	{
        		
				@Override
				public void onSuccess() {
					if (AchievementManager.getInstance().getCounter("count_fb_shared_code") == 0)
	                {
	                    ServiceLocator.getSocialService().setTimeFirstCodeShared(GameTimer.getCurrentTime(), 0);
	                }
	                AchievementManager.getInstance().increaseCounter(1, "count_fb_shared_code");
	                
	                final Activity b = org.cocos2d.h.c.h().b();    
	        		String title = b.getString(R.string.infoTitleText); 
	        		String text = b.getString(R.string.fb_after_sharing_referal_code); 
	        		String button = b.getString(R.string.buttonOkText); 
	        		MessageDialog.show(title, text, button, null);
				}
				
				@Override
				public void onFailed() {
				}
			}, true);
        	
            // Like the other Facebook paths, the tracking request and analytics run right after
            // the post is started, whether or not it later succeeds.
            if (Locale.getDefault().getLanguage().equals("pt"))
            {
                openUrl("http://tracker.example/action.php?type=post&link=fbi_ilha");
            }
            else
                openUrl("http://tracker.example/action.php?type=post&link=fbi_island");
            
            Analytics.reportEvent(LogEvent.FACEBOOK, "SN_REASON_REFERRAL_CODE_SHARED");
        }
    }
    
    /**
     * Builds the dialog from string resources and passes a null listener. The close-button label
     * is used as the button text.
     */
    static public void showNetworkError()
    {
        final String kHeaderErrorConnection = org.cocos2d.h.c.a.getString(R.string.errorConnection);
        final String kButtonOK = org.cocos2d.h.c.a.getString(R.string.buttonCloseText);
        final String kAlertMsgNoNetwork = org.cocos2d.h.c.a.getString(R.string.networkErrorText);
        
        MessageDialog.show(kHeaderErrorConnection, kAlertMsgNoNetwork, kButtonOK, null);
    }
    
    /**
     * Passes null where a handler would go, so callers get no result from the tracking request.
     */
    static public void openUrl(String aUrl)
    {
    	RequestManager.getInstance().requestUrl(aUrl, 10000, 1, null);
    }
    
    static public boolean isFacebookLoggedIn()
    {
    	return Facebook3.isLoggedIn();
    }
    
    static public boolean isTwitterLoggedIn()
    {
    	return TwitterManager.isAuthorized(); 
    }
    
    static public boolean isVkLoggedIn()
    {
    	return VkManager.isLoggedIn();
    }

    /**
     * Any locale whose language is "pt", such as pt_BR or pt_PT, selects the Portuguese tracking
     * link. All other languages select the other one.
     */
    private static void postTwitterLink() {
        if (Locale.getDefault().getLanguage().equals("pt"))
        {
            openUrl("http://tracker.example/action.php?type=post&link=twt_ilha");
        }
        else
            openUrl("http://tracker.example/action.php?type=post&link=twt_island");
    }
    
    /**
     * Chooses between the Portuguese and non-Portuguese Facebook tracking links by the same "pt"
     * language test.
     */
    private static void postFacebookLink()
    {
        if (Locale.getDefault().getLanguage().equals("pt"))
        {
            openUrl("http://tracker.example/action.php?type=post&link=fbt_ilha");
        }
        else
            openUrl("http://tracker.example/action.php?type=post&link=fbt_island");
    }
    
    /**
     * Joins language and country with an underscore, for example "pt_BR". A locale without a
     * country gives a trailing underscore, such as "en_".
     */
    public static String getLocaleCode()
    {
        String localeCode = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry(); 
        return localeCode;
    }
    
    /**
     * A new Random is created on each call, and one of the six orderings is picked uniformly for
     * the current language group.
     */
    public static String getRandomHashtags()
    {
    	Random r = new java.util.Random();
    	
    	String localeCode = Locale.getDefault().getLanguage();
    	String retVal = "";
    	if (localeCode.equals("pt"))
    	{
    		int i = r.nextInt(portugueseHashtags.length);
    		retVal = portugueseHashtags[i];
    	}
    	else
    	{
    		int i = r.nextInt(englishHashtags.length);
    		retVal = englishHashtags[i];
    	}
    	
    	return retVal;
    }
    
    /**
     * Returns a fixed tag, which is one of the three tags used in englishHashtags.
     */
    public static String getPublisherTag()
    {
    	return "#PlayStudio";
    }
}
