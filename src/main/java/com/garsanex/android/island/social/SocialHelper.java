/*
 * Wraps the game's social posting. Each publish method first checks the network service and
 * returns when offline, sometimes after a network-error alert. Otherwise it hands the post to
 * Facebook3 or TwitterUtil and sends a statistics request whose link depends on whether the device
 * language is Portuguese. Posts that carry an award credit it through the map state only from the
 * success callback, queued onto the OpenGL view's event queue. Referral-code sharing is
 * rate-limited by a per-network AchievementsLogic counter plus a share timestamp kept by the
 * social service: shareRefCodeToFB writes both, and canShareRefCode reads and resets them. The
 * remaining helpers load icons and build hashtag and locale strings.
 */
package com.garsanex.android.island.social;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import com.garsanex.android.common.GameCounters;
import com.garsanex.android.common.RequestManager;
import com.garsanex.android.common.TimeSource;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.Locale;
import java.util.Random;

import org.cocos2d.nodes.CCDirector;

public class SocialHelper
{
    /**
     * Gatekeeper called before a referral-code share. socialType 0 uses the "count_fb_shared_code"
     * counter and timestamp slot 0, and 1 uses "count_tw_shared_code" and slot 1. Any other value
     * returns false with no alert. When 0 or 1 is refused, the error alert is shown here, so
     * callers need not show one.
     */
    static public boolean canShareRefCode(int socialType) {
        if (socialType == 0) {
            // The timestamp marks the first share of the current window; shareRefCodeToFB sets
            // slot 0 when its counter is still 0. Once more than 86400 seconds (one day) have
            // passed since then, the counter is zeroed and a new window starts.
            if (TimeSource.timeStatic() - ServiceLocator.getSocial().getTimeCodeShared(0) > 60*60*24)
                AchievementsLogic.sharedLogic().setValue(0, "count_fb_shared_code");

            // Counter values 0 to 4 pass, so five shares are allowed per window: after the fifth
            // success the counter is 5, and the sixth call is refused.
            if (AchievementsLogic.sharedLogic().valueForCounter("count_fb_shared_code") > 4) {
                String tossMessage = Game.getStringById("error");
                String buttonOk =  Game.getStringById("buttonOkText");
                AlertLayer.showAlert(tossMessage, Game.getStringById("too_many_shared_codes_fb"), buttonOk, null);
                return false;
            } else
                return true;
        }
        else if (socialType == 1) {
            if (TimeSource.timeStatic() - ServiceLocator.getSocial().getTimeCodeShared(1) > 60*60*24)
                AchievementsLogic.sharedLogic().setValue(0, "count_tw_shared_code");

            if (AchievementsLogic.sharedLogic().valueForCounter("count_tw_shared_code") > 4) {
                String tossMessage = Game.getStringById("error");
                String buttonOk =  Game.getStringById("buttonOkText");
                AlertLayer.showAlert(tossMessage, Game.getStringById("too_many_shared_codes_tw"), buttonOk, null);
                return false;
            } else
                return true;
        }
        return false;
    }

    public static void levelUpFacebook(final int award, long level, long count)
    {
        if(!ServiceLocator.getNetworkService().isOnline())
            return;

        // On success, a non-zero award is credited through queueEvent, so applyMoney1 runs on the
        // OpenGL view's thread rather than the thread delivering the callback. Failure does
        // nothing, and no alert is shown.
        Facebook3.ResponseCallback callback = new Facebook3.ResponseCallback() {

            public void onSuccess() {
                if(award != 0) {
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                    public void run() {
                    ServiceLocator.getMapState().applyMoney1(award);
                    }
                });
                }
            }

            public void onFailed() {

            }
        };


        // The first argument is the profile's current level as a string; the level and count
        // parameters are passed through unchanged.
        Facebook3.publishLevelUpAction(""+ServiceLocator.getProfileState().getLevel(),level,count,callback, true);

        // The statistic is sent right after the publish call rather than from the callback, so it
        // is recorded whatever the post's outcome.
        if(Locale.getDefault().getLanguage().equals("pt"))
            sendStat("http://stats.example/action.php?type=post&link=fbt_ilha");
        else
            sendStat("http://stats.example/action.php?type=post&link=fbt_island");
    }
    public static void levelUpVk(final int award, int level)
    {
    }
    /**
     * Same flow as levelUpFacebook, but publishes the achievement with the given id and sends its
     * own statistic link.
     */
    public static void gotAchievFacebook(String id, final int award)
    {
        if(!ServiceLocator.getNetworkService().isOnline())
            return;

        Facebook3.ResponseCallback callback = new Facebook3.ResponseCallback() {

            public void onSuccess() {
                if(award != 0) {
                    CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                        public void run() {
                            ServiceLocator.getMapState().applyMoney1(award);

                        }
                    });
                }
            }

            public void onFailed() {

            }
        };


        Facebook3.publishAchievementAction(id,callback, true);

        if(Locale.getDefault().getLanguage().equals("pt"))
            sendStat("http://stats.example/action.php?type=post&link=fbo_ilha");
        else
            sendStat("http://stats.example/action.php?type=post&link=fbo_island");
    }

    public static void gotAchievVk(String id, final int award)
    {

    }


    static public boolean isFacebookConnected()
    {
        return Facebook3.sessionIsValid();
    }

    static public boolean isTwitterConnected()
    {
        return false;
    }

    static public boolean isVkConnected()
    {
        return false;
    }

    /**
     * Unlike the silent posting helpers, this shows the network-error alert when offline.
     * Otherwise it starts Facebook3 authorization and records a statistic without waiting for the
     * authorization result.
     */
    static public void facebookConnectAndWallWrite()
    {
        if(!ServiceLocator.getNetworkService().isOnline())
        {
            showNetworkError();
            return;
        }
        Facebook3.authorize();
        if(Locale.getDefault().getLanguage().equals("pt"))
            sendStat("http://stats.example/action.php?type=post&link=fba_ilha");
        else
            sendStat("http://stats.example/action.php?type=post&link=fba_island");
    }

    static public void vkConnectAndWallWrite()
    {

    }

    /**
     * When online this only sends the common statistic; no Facebook action is published here.
     */
    static public void facebookConstructBuilding(String name)
    {
        if(!ServiceLocator.getNetworkService().isOnline())
            return;

        postCommotStat();
    }

    static public void twConstructBuilding(String name)
    {
    }
    static public void twUpgradeBuilding(String name)
    {
    }
    static public void twUnlockRegion()
    {
    }
    static public void twCollectMoney(long money)
    {
        twCollectMoney(money, false);

    }
    static public void twCollectMoney(long money, boolean accidentalHarvest)
    {
    }
    static public void twCraftEnchant(String name)
    {
        twCraftEnchant(name, false);
    }
    static public void twCraftEnchant(String name, boolean silent)
    {
    }
    static public void twCompleteQuest(String name, String description)
    {
        twCompleteQuest(name, description, false);
    }
    static public void twCompleteQuest(String name, String description, boolean silent)
    {
    }

    static public void facebookUpgradeBuilding(String name, String level)
    {
        if(!ServiceLocator.getNetworkService().isOnline())
            return;

        postCommotStat();
    }
    /**
     * Publishes with no callback and then sends the common statistic; offline calls return
     * silently.
     */
    static public void facebookUnlockRegion()
    {
        if(!ServiceLocator.getNetworkService().isOnline())
            return;

        Facebook3.publishOpenTerritoryAction(null, true);
        postCommotStat();
    }
    static public void publishMerryBattleWinAction() {
        if(!ServiceLocator.getNetworkService().isOnline())
            return;

        Facebook3.publishMerryBattleWinAction(null, true);
        postCommotStat();
    }
    static public void facebookCollectMoney(long money)
    {
        facebookCollectMoney(money, true);
    }
    static public void facebookCollectMoney(long money, boolean notShowErrors)
    {
        // With notShowErrors true the offline check never returns early, so the statistic is still
        // sent while offline.
        if(!ServiceLocator.getNetworkService().isOnline() && !notShowErrors)
            return;
        // A zero amount sends nothing, online or not.
        if(money != 0)
            postCommotStat();
    }
    /**
     * The one-argument form is silent, so offline calls return without an alert.
     */
    static public void facebookCraftEnchant(String name)
    {
        facebookCraftEnchant(name, true);
    }
    /**
     * silent only controls the offline alert. When online, the create-gem action is published with
     * no callback, followed by the common statistic.
     */
    static public void facebookCraftEnchant(String name, boolean silent)
    {
        if(!ServiceLocator.getNetworkService().isOnline()) {
            if(!silent)
                showNetworkError();
            return;
        }

        Facebook3.publishCreateGemAction(name, null, true);
        postCommotStat();
    }
    /**
     * Same offline handling as facebookCraftEnchant; publishes the quest completion by name.
     */
    static public void facebookCompleteQuest(String name, boolean silent)
    {
        if(!ServiceLocator.getNetworkService().isOnline()) {
            if(!silent)
                showNetworkError();
            return;
        }

        Facebook3.publishCompleteQuestAction(name, null, true);
        postCommotStat();
    }

    /**
     * Always alerts when offline. picWpH is passed to Facebook3.publishImage as is, and the
     * statistic is sent right after the call.
     */
    public static void postImageToFacebook(Bitmap image, String title, Point picWpH)
    {
        if(!ServiceLocator.getNetworkService().isOnline())
        {
            showNetworkError();
            return;
        }
        Facebook3.publishImage(image, title,picWpH);

        if(Locale.getDefault().getLanguage().equals("pt"))
            sendStat("http://stats.example/action.php?type=post&link=fbp_ilha");
        else
            sendStat("http://stats.example/action.php?type=post&link=fbp_island");
    }

    public static void postImageToVk(Bitmap image, boolean cycleVideo)
    {
    }

    /**
     * Tries a drawable resource first and falls back to the content service; returns null when
     * neither yields a bitmap. Any exception is printed and swallowed, so bad input gives null
     * rather than an error. Examples are a null name, or one shorter than four characters, whose
     * substring call throws.
     */
    public static Bitmap getAppIcon(String fileName)
    {
        Bitmap appIcon = null;
        try{
            Activity activity = CCDirector.sharedDirector().getActivity();
            String resourceName = fileName;
            // A trailing ".png" is stripped because resource names carry no extension. "icon.png"
            // is looked up as drawable "icon", while the fallback below still receives the full
            // "icon.png".
            if(fileName.substring(fileName.length()-4, fileName.length()).equals(".png"))
                resourceName = fileName.substring(0, fileName.length() - 4);
            int rid = activity.getResources().getIdentifier(resourceName, "drawable", activity.getPackageName());
            // getIdentifier returns 0 when no drawable by that name exists; decoding is then
            // skipped and the fallback runs.
            if(rid != 0)
                appIcon = BitmapFactory.decodeStream(activity.getResources().openRawResource(rid));
            if(appIcon == null)
            {
                try{
                    appIcon = ServiceLocator.getContentService().getImage(fileName);
                }catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        }catch(Exception e)
        {
            e.printStackTrace();
        }

        return appIcon;
    }

    public static void shareRefCodeToFB(String tossMessage)
    {
        if(!ServiceLocator.getNetworkService().isOnline())
        {
            showNetworkError();
            return;
        }

        // On success this updates the rate-limit state that canShareRefCode reads, then shows an
        // info alert. Failure changes nothing, so failed posts do not count toward the limit.
        Facebook3.ResponseCallback callback = new Facebook3.ResponseCallback() {
            public void onSuccess() {
                // The timestamp is written only on the first share of a window, so the one-day
                // window runs from that first share, not from the latest.
                if (AchievementsLogic.sharedLogic().valueForCounter("count_fb_shared_code") == 0)
                    ServiceLocator.getSocial().setTimeCodeShared(TimeSource.timeStatic(), 0);
                AchievementsLogic.sharedLogic().addValue(1, "count_fb_shared_code");
                // Also adds 1 to the game-wide "counter_add_friend" counter.
                GameCounters.instance().addValue(1, "counter_add_friend");

                Activity activity = CCDirector.sharedDirector().getActivity();
                String tossMessage = activity.getString(R.string.infoTitleText);
                String buttonOk = activity.getString(R.string.buttonOkText);
                AlertLayer.showAlert(tossMessage, activity.getString(R.string.fb_after_sharing_referal_code), buttonOk, null);
            }

            public void onFailed() {

            }
        };

        Facebook3.publishFriendAction(tossMessage, callback, true);

        if(Locale.getDefault().getLanguage().equals("pt"))
            sendStat("http://stats.example/action.php?type=post&link=fbi_ilha");
        else
            sendStat("http://stats.example/action.php?type=post&link=fbi_island");
    }

    /**
     * Convenience form that shows both the error-code alert and the offline alert.
     */
    public static void postToTwitter(String message, int award, boolean showAlertAferPosting)
    {
        postToTwitter(message, award, showAlertAferPosting, true, true);
    }

    /**
     * The award is credited on success through the OpenGL event queue, as in the Facebook helpers.
     * The two alert flags are forwarded to TwitterUtil; showNetworkErrors only governs the offline
     * alert shown here.
     */
    public static void postToTwitter(String message, final int award, boolean showAlertAferPosting, boolean showErrorCodeAlert, boolean showNetworkErrors)
    {
        if(!ServiceLocator.getNetworkService().isOnline())
        {
            if(showNetworkErrors)
                showNetworkError();
            return;
        }

        TwitterUtil.postTwitt(message, new TwitterUtil.PostListener() {
            public void onSuccess() {
                if(award != 0) {
                    CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                        public void run() {
                            ServiceLocator.getMapState().applyMoney1(award);
                        }
                    });
                }
            }

            public void onFailed() {

            }
        }, showAlertAferPosting, showErrorCodeAlert);
        // Sent after handing off the post, so it does not depend on the post succeeding.
        postCommonTwStat();
    }

    private static void postCommonTwStat()
    {
        if(Locale.getDefault().getLanguage().equals("pt"))
            sendStat("http://stats.example/action.php?type=post&link=twt_ilha");
        else
            sendStat("http://stats.example/action.php?type=post&link=twt_island");
    }
    /**
     * The statistic shared by most Facebook actions; it uses the same link as levelUpFacebook.
     */
    private static void postCommotStat()
    {
        if(Locale.getDefault().getLanguage().equals("pt"))
            sendStat("http://stats.example/action.php?type=post&link=fbt_ilha");
        else
            sendStat("http://stats.example/action.php?type=post&link=fbt_island");
    }

    /**
     * Builds the alert from the application's string resources, with a close button and no
     * listener.
     */
    public static void showNetworkError()
    {
        String tossMessage = CCDirector.theApp.getString(R.string.errorConnection);
        String buttonOk =  CCDirector.theApp.getString(R.string.buttonCloseText);

        AlertLayer.showAlert(tossMessage, CCDirector.theApp.getString(R.string.networkErrorText), buttonOk, null);
    }

    /**
     * No callback is passed, so the request's result is ignored here.
     */
    public static void sendStat(String url)
    {
        RequestManager.instance().sendCommonRequest(url, 10000, 1, null);
    }

    /**
     * Six orderings of the same three hashtags, so repeated posts vary in text; tagsPt is the set
     * used for the Portuguese language.
     */
    public static String[] tagsPt = new String[]{"#Android #Androidgames #ExamplestudioBR",
            "#Android #ExamplestudioBR #Androidgames",
            "#Androidgames #ExamplestudioBR #Android",
            "#ExamplestudioBR #Android #Androidgames",
            "#ExamplestudioBR #Androidgames #Android",
            "#Androidgames #Android #ExamplestudioBR"};
    public static String[] tags = new String[]{"#Android #Androidgames #Examplestudio",
            "#Android #Examplestudio #Androidgames",
            "#Androidgames #Examplestudio #Android",
            "#Examplestudio #Android #Androidgames",
            "#Examplestudio #Androidgames #Android",
            "#Androidgames #Android #Examplestudio"};

    /**
     * Picks one ordering uniformly at random, choosing the array by the same Portuguese-language
     * check as the statistics links.
     */
    public static String getRandomTags()
    {
        Random random = new Random();
        if(Locale.getDefault().getLanguage().equals("pt"))
            return tagsPt[random.nextInt(tagsPt.length)];
        else
            return tags[random.nextInt(tags.length)];
    }

    public static String getMainTag()
    {
        return "#Examplestudio";
    }

    /**
     * Language and country codes joined by an underscore, e.g. "pt_BR". If the default locale has
     * no country, this gives "pt_".
     */
    public static String getLocation()
    {
        return Locale.getDefault().getLanguage()+"_"+Locale.getDefault().getCountry();
    }
}
