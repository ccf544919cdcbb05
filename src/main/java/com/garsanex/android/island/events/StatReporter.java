/*
 * Sends game statistics to a stats server and dispatches the actions the server returns. As a
 * SaveManager, save and saveWithFlag both funnel into saveWithFields. That method throttles sends
 * through lastSendTime, builds a "statrequest" query string from profile, timer, settings, device
 * and optional metric data, and posts it to defaultStatUrl. As an ActionDispatcher, it registers
 * one handler per supported server action in the constructor. Each reply passes a UTF-8 byte order
 * mark check before reaching the inherited handling. isSaving reports network connectivity rather
 * than save progress.
 */
package com.garsanex.android.island.events;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.google.gson.Gson;
import com.garsanex.android.common.ActionDispatcher;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.GameTimer;
import com.garsanex.android.common.notify.gcm.AndroidPushNotificationManager;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.services.SaveManager;
import com.garsanex.android.island.services.ServiceLocator;

import org.cocos2d.h.c;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class StatReporter extends ActionDispatcher implements SaveManager
{
    /**
     * Two endpoints are defined, but saveWithFields reads only defaultStatUrl.
     */
    public static String SERVER_URL = "https://stats.example/stat.php";
    public static String SERVER_URL_AMAZON = "https://stats-store.example/stat.php";

    /**
     * Public and static, so it can be reassigned at runtime. Every request built below goes to
     * whatever this holds at send time.
     */
    public static String defaultStatUrl = SERVER_URL;

    /**
     * Time of the last send in milliseconds since the epoch. Because it starts at 0, the first
     * unforced save always sends.
     */
    private long lastSendTime;

    /**
     * Each registered handler supplies its own action name through getActionName, as
     * ActivateBuildingAction and LockPacksAction show.
     */
    public StatReporter()
    {
        registerHandler(new ShowMessageAction());
        registerHandler(new AddMoneyActionHandler());
        registerHandler(new AddExpActionHandler());
        registerHandler(new SetTimeCheatAction());
        registerHandler(new ResetTimeCheatActionHandler());
        registerHandler(new StartEventAction());
        registerHandler(new AddItemActionHandler());
        registerHandler(new SendFullSaveAction());
        registerHandler(new SendBinSaveAction());
        registerHandler(new RestoreWindowAction());
        registerHandler(new UnlockShopItemsActionHandler());
        registerHandler(new ShowConfirmAction());
        registerHandler(new AddCertBonus());
        registerHandler(new ResendStatRequestActionHandler());
        registerHandler(new BlockVersionHandler());
        registerHandler(new UnblockVersionAction());
        registerHandler(new UnlockGiftsActionHandler());
        registerHandler(new RecalcActionHandler());
        registerHandler(new AddEnergyActionHandler());
        registerHandler(new AddStaffActionHandler());
        registerHandler(new SetFlagsAction());
        registerHandler(new ResetFlagsActionHandler());
        registerHandler(new SendEventsAction());
        registerHandler(new UnlockPacksActionHandler());
        registerHandler(new LockPacksAction());
        registerHandler(new SetSecondIslandValidFlagAction());
        registerHandler(new UpdateEventConfigActionHandler());
        registerHandler(new QuestActionHandler());
        registerHandler(new ActivateAchievementAction());
        registerHandler(new ActivateBuildingAction());
        registerHandler(new AddAnyItemAction());
        registerHandler(new RemoveBossActionHandler());
        registerHandler(new CrossEventStatusAction());
        registerHandler(new ServerRewardAction());
        registerHandler(new UpdatePlayerStatsActionHandler());
        registerHandler(new UnlockFeatureAction());
        registerHandler(new SetCounterAction());
        registerHandler(new ResetPayTimeActionHandler());
        registerHandler(new SocialNetworkLogoutHandler());
    }

    /**
     * Returns whether an active network is connected or connecting. Any exception, including
     * missing network info, yields false.
     */
    @Override
    public boolean isSaving()
    {
        boolean isConnected = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) c.h().b().getSystemService(Context.CONNECTIVITY_SERVICE);

            isConnected = cm.getActiveNetworkInfo().isConnectedOrConnecting();
        }
        catch (Exception e) {}
        return isConnected;
    }

    /**
     * An unforced save without extra metrics, so it is subject to the three-minute throttle.
     */
    @Override
    public void save(String point)
    {
        saveWithFlag(point, false);
    }

    @Override
    public void saveWithFlag(String point, boolean forceSave)
    {
        saveWithFields(point, forceSave, null);
    }

    /**
     * Joins the ids from getEvents(0) with colons. For example, ids 3, 7 and 12 give "3:7:12", and
     * no events give an empty string.
     */
    private String getEventsParam()
    {
        ArrayList<GameEvent> events = ServiceLocator.getItemRepository().getEvents(0);
        StringBuilder result = new StringBuilder();
        for (int i=0; i<events.size(); i++) {
            if (i != 0)
                result.append(":");
            result.append(events.get(i).getEventId());
        }
        return result.toString();
    }

    /**
     * Builds the optional metric part of the request. Each recognized name appends "&name=" plus
     * the UTF-8 URL-encoded string that n.a returns for that data. Names are handled in list
     * order, repeats append again, and unknown names are only logged. A null or empty list returns
     * an empty string.
     */
    private String getMetricsParam(ArrayList<String> metrics)
    {
        if (metrics == null || metrics.size() == 0)
            return "";

        StringBuilder statParams = new StringBuilder(200);

        for (String metric: metrics)
        {
            // All achievement counters go out in one parameter.
            if (metric.equals("counters")) {
                HashMap<String, Object> allCounters = AchievementManager.getInstance().getCounters();
                String countersStringEncoded = null;
                n gson = new n();
                String countersString = gson.a(allCounters);

                try {
                    countersStringEncoded = URLEncoder.encode(countersString, "UTF-8");
                    statParams.append(String.format("&counters=%s", countersStringEncoded));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else if (metric.equals("resources")) {
                HashMap<String, Object> resourcesDict = ServiceLocator.getUserProfile().getResourceManager().getSaveData();

                // Skipped when the save data has no "resources" entry or that entry is not a
                // HashMap. The cast failure is caught and leaves dict null.
                if (resourcesDict.containsKey("resources"))
                {
                    HashMap<String, Object> dict = null;

                    try {
                        dict = (HashMap<String, Object>)resourcesDict.get("resources");
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    if (dict != null)
                    {
                        String countersStringEncoded = null;
                        n gson = new n();
                        String countersString = gson.a(dict);

                        try {
                            countersStringEncoded = URLEncoder.encode(countersString, "UTF-8");
                            statParams.append(String.format("&resources=%s", countersStringEncoded));
                        }
                        catch (UnsupportedEncodingException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            } else if (metric.equals("achievements")) {
                // The whole unlocked achievement set is sent as one parameter.
                Set<String> achievementslDict = AchievementManager.getInstance().getUnlockedSet();

                String achievStringEncoded = null;
                n gson = new n();
                String achievementsString = gson.a(achievementslDict);

                try {
                    achievStringEncoded = URLEncoder.encode(achievementsString, "UTF-8");
                    statParams.append(String.format("&achievements=%s", achievStringEncoded));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else if (metric.equals("regions")) {
                ArrayList<ArrayList<HashMap<String, String>>> regionsArray = new ArrayList<ArrayList<HashMap<String, String>>>();
                n gson = new n();

                // Always produces two entries, one for each island index 0 and 1. An island
                // without data contributes null, so positions stay aligned.
                for (int i=0; i<2; ++i) {
                    HashMap<String, Object> dict = ServiceLocator.getGameController().getIslandData(i);

                    ArrayList<HashMap<String, String>> array = null;
                    if (dict != null) {
                        array = (ArrayList<HashMap<String, String>>) dict.get("regions");
                    }
                    regionsArray.add(array);
                }

                String achievementsString = gson.a(regionsArray);
                String achievStringEncoded = null;

                try {
                    achievStringEncoded = URLEncoder.encode(achievementsString, "UTF-8");
                    statParams.append(String.format("&regions=%s", achievStringEncoded));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else if (metric.equals("enchants")) {
                ResourceManager resourceManager = ServiceLocator.getUserProfile().getResourceManager();
                HashMap<String, Object> result = new HashMap<String, Object>();

                ArrayList<Object> enchantsInfo = resourceManager.getEnchants();
                ArrayList<HashMap<String, String>> enchantElements = new ArrayList<HashMap<String, String>>();

                // Each enchant entry is expected to be a map whose first key is the enchant name.
                // With more than one key, HashMap order decides which key is used, and an empty
                // map would throw.
                for (HashMap<String, String> enchantInfo: (ArrayList<HashMap<String, String>>) (ArrayList) enchantsInfo)
                {
                    String enchantTitle = (String) enchantInfo.keySet().toArray()[0];

                    String warehouseCount = String.valueOf(resourceManager.getResourceCount(enchantTitle));

                    // Counter names are the enchant name plus a suffix. For example, an enchant
                    // "fire" reads "fire_craft_complete", "fire_count_now" and so on.
                    String craftCompleteValue = String.valueOf(AchievementManager.getInstance().getCounter(enchantTitle + "_craft_complete"));
                    String speedupCraftCompleteValue = String.valueOf(AchievementManager.getInstance().getCounter(enchantTitle + "_speedup_craft_complete"));
                    String countTotalValue = String.valueOf(AchievementManager.getInstance().getCounter(enchantTitle + "_count_total"));
                    String countNowValue = String.valueOf(AchievementManager.getInstance().getCounter(enchantTitle + "_count_now"));
                    String returnToWarehouseValue = String.valueOf(AchievementManager.getInstance().getCounter(enchantTitle + "_warehouse_return"));

                    HashMap<String, String> enchantElement = new HashMap<String, String>();
                    enchantElement.put("name", enchantTitle);
                    enchantElement.put("warehouseCount", warehouseCount);
                    enchantElement.put("craftCompleteCount", craftCompleteValue);
                    enchantElement.put("craftSpeedupCompleteCount", speedupCraftCompleteValue);
                    enchantElement.put("countTotal", countTotalValue);
                    enchantElement.put("countNow", countNowValue);
                    enchantElement.put("countReturnToWarehouse", returnToWarehouseValue);

                    enchantElements.add(enchantElement);
                }
                result.put("enchantElements", enchantElements);



                // Totals outside the per-enchant list go directly into the result map beside
                // "enchantElements".
                String crystalGlueResourceBoughtCount = String.valueOf(AchievementManager.getInstance().getCounter("crystal_glue_resources_bought"));
                String crystalGlueMoney2BoughtCount = String.valueOf(AchievementManager.getInstance().getCounter("crystal_glue_money2_bought"));

                String enchantStaffResourcesClick = String.valueOf(AchievementManager.getInstance().getCounter("count_enchant_staff_clicked_for_resources"));
                String enchantStaffMoney2Click = String.valueOf(AchievementManager.getInstance().getCounter("count_enchant_staff_clicked_for_piastres"));

                String cellBoughtCount = String.valueOf(AchievementManager.getInstance().getCounter("count_enchant_cell_bought"));

                result.put("crystalGlueResourceBoughtCount", crystalGlueResourceBoughtCount);
                result.put("crystalGlueMoney2BoughtCount", crystalGlueMoney2BoughtCount);

                result.put("enchantStaffResourcesClick", enchantStaffResourcesClick);
                result.put("enchantStaffMoney2Click", enchantStaffMoney2Click);

                result.put("cellBought", cellBoughtCount);


                // The stock of three specific resources, plus the player level, all as strings,
                // completes the enchants payload.
                HashMap<String, String> wonderResources = new HashMap<String, String>();

                String shellCount = String.valueOf(resourceManager.getResourceCount("shell"));
                String pearlCount = String.valueOf(resourceManager.getResourceCount("pearl"));
                String ringCount = String.valueOf(resourceManager.getResourceCount("golden_ring"));

                wonderResources.put("shellCount", shellCount);
                wonderResources.put("pearlCount", pearlCount);
                wonderResources.put("ringCount", ringCount);

                result.put("wonderResources", wonderResources);
                result.put("level", String.valueOf(ServiceLocator.getUserProfile().getLevel()));


                String achievementsString = new n().a(result);
                String achievStringEncoded = null;

                try {
                    achievStringEncoded = URLEncoder.encode(achievementsString, "UTF-8");
                    statParams.append(String.format("&enchants=%s", achievStringEncoded));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else
            {
                Log.e("ERROR", "Unknown metic: " + metric);
            }
        }

        return statParams.toString();
    }

    /**
     * Sends only when forced or when at least 3*60*1000 = 180,000 ms have passed since the last
     * send. For example, a save 100 s after the previous one is dropped unless forceSave is true.
     * lastSendTime is updated before the request is built, so a later failure still counts as a
     * send.
     */
    @Override
    public void saveWithFields(String point, boolean forceSave, ArrayList<String> metrics)
    {
        long now = System.currentTimeMillis();
        if (forceSave || (now - lastSendTime) >= 3*60*1000)
        {
            lastSendTime = now;

            String userID = "";
            String userName = "";
            try {
                userName = URLEncoder.encode(userName, "UTF-8");
            }
            catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // If the package lookup fails, ver stays empty and vercode stays -1.
            String gameVer = "";
            int gameVerCode = -1;
            try {
                PackageManager pm = c.a.getPackageManager();
                PackageInfo packInfo = pm.getPackageInfo(c.a.getPackageName(), 0);
                gameVer = packInfo.versionName;
                gameVerCode = packInfo.versionCode;
            }
            catch (PackageManager.NameNotFoundException e) {}

            String exp = ""+ ServiceLocator.getUserProfile().getExp();
            String level =  ""+ ServiceLocator.getUserProfile().getLevel();
            String money1 = ""+ ServiceLocator.getUserProfile().getMoney1();
            String money2 = ""+ ServiceLocator.getUserProfile().getMoney2();
            String flags = ""+ ServiceLocator.getUserProfile().getFlags();
            // Game time is cast to long and printed with %d, dropping any fraction, so 1234.9
            // becomes "1234".
            String gameTime = String.format("%d", (long) GameTimer.getCurrentTime());
            String checkID = ServiceLocator.getUserProfile().getSaveId();

            // The settings must hold an Integer under "timecheatThreshold", or the cast fails. The
            // time-cheat amount is reported only once the cheat count reaches that threshold;
            // below it, "tc" is 0. For example, a threshold of 3 with 2 cheats sends 0.
            int timeCheatThreshold = (Integer)ServiceLocator.getSettingsReader().getValue("timecheatThreshold");
            String timeCheat = String.format("%d", GameTimer.getInstance().getCheatsCount() >= timeCheatThreshold ? (long)GameTimer.getInstance().getTimeCheat() : 0);

            // Game data is URL-encoded as UTF-8. If that encoding were rejected, the raw string
            // would be sent.
            String gameData = ServiceLocator.getGameController().getGameData();
            try {
                gameData = URLEncoder.encode(gameData, "UTF-8");
            }
            catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // The referrer comes from the app's private "ApplicationPrefsFile" preferences and is
            // empty when never stored. It is encoded with Uri.encode rather than URLEncoder.
            String referrer = c.a.getSharedPreferences("ApplicationPrefsFile", Context.MODE_PRIVATE).getString("referrer", "");

            // Parameter order is fixed: the leading "statrequest" token, then each field as
            // "&key=value". The metrics part supplies its own leading ampersands, so it is
            // appended without a key. Values such as exp, level, flags, point and saveID are
            // inserted without encoding.
            StringBuilder statRequest = new StringBuilder(200);
            statRequest.append("statrequest");
            statRequest.append(String.format("&userid=%s", userID));
            statRequest.append(String.format("&username=%s", userName));
            statRequest.append(String.format("&ver=%s", gameVer));
            statRequest.append("&vercode=").append(gameVerCode);
            statRequest.append(String.format("&exp=%s", exp));
            statRequest.append(String.format("&level=%s", level));
            statRequest.append(String.format("&m1=%s", money1));
            statRequest.append(String.format("&m2=%s", money2));
            statRequest.append(String.format("&flags=%s", flags));
            statRequest.append(String.format("&gametime=%s", gameTime));
            statRequest.append(String.format("&point=%s", point));
            statRequest.append(String.format("&tc=%s", timeCheat));
            statRequest.append(String.format("&g=%s", gameData));
            statRequest.append(String.format("&ref=%s", Uri.encode(referrer)));
            statRequest.append(String.format("&saveID=%s", checkID));
            statRequest.append(String.format("&events=%s", getEventsParam()));
            statRequest.append(String.format("%s", getMetricsParam(metrics)));
            statRequest.append(String.format("&m=%s", getMacHash()));
            statRequest.append(String.format("&dtoken=%s", AndroidPushNotificationManager.getRegistrationId()));

            // A request carrying the "enchants" metric goes through fetchActions; all others use
            // fetchActionsAlt. Both receive the same query string and URL.
            boolean containsEnchants = false;
            if (metrics != null) {
                for (String metic: metrics)
                {
                    if (metic.equals("enchants"))
                    {
                        containsEnchants = true;
                    }
                }
            }

            if (containsEnchants) {
                fetchActions(statRequest.toString(), defaultStatUrl);
            } else {
                fetchActionsAlt(statRequest.toString(), defaultStatUrl);
            }
        }
    }

    /**
     * Returns "perm_error" when reading the Wi-Fi address throws. Returns an empty string when the
     * address is null or does not split into six colon-separated parts.
     */
    private String getMacHash()
    {
        String mac = "perm_error";
        String addr;
        try
        {
            WifiManager manager = (WifiManager) c.h().b().getSystemService(Context.WIFI_SERVICE);
            addr = manager.getConnectionInfo().getMacAddress();
            if (addr == null)
                return "";
        }
        catch (Exception e) {
            return mac;
        }

        addr = addr.replace("\n", "");
        addr = addr.trim();

        int[] MAC_KEY = {0, 0, 0, 0, 0, 0};

        String[] items = addr.split(":");
        StringBuilder resultString = new StringBuilder(30);
        if (items != null && items.length == 6) {
            for (int i = 0; i < 6; i++) {
                // Each part is parsed as hex and combined with MAC_KEY[i] by XOR. The result is
                // printed in lowercase hex and padded to two digits, so 0x5 becomes "05", giving
                // twelve characters with no separators. A part that is not hex throws
                // NumberFormatException here, outside the try.
                String s = Integer.toHexString(Integer.parseInt(items[i], 16) ^ MAC_KEY[i]);
                if (s.length() == 1)
                    s = "0" + s;

                resultString.append(String.valueOf(s));
            }

            mac = resultString.toString();
        } else {
            mac = "";
        }

        return mac;
    }

    @Override
    public void dispatchAll(ArrayList<Object> actions)
    {
        super.dispatchAll(actions);
    }


    /**
     * Every server reply first reports whether it starts with a byte order mark, then goes to the
     * inherited handling unchanged.
     */
    @Override
    protected void onActionsResponse(int result, byte[] data)
    {
        notifyUtf8Bom(data);
        super.onActionsResponse(result, data);
    }

    /**
     * Hands data to the inherited response handling directly, skipping the byte order mark report
     * done in onActionsResponse.
     */
    @Override
    public void writeBytes(int result, byte[] data)
    {
        super.onActionsResponse(result, data);
    }

    /**
     * Compares the first three bytes with the UTF-8 byte order mark EF BB BF. Replies shorter than
     * three bytes post nothing. Otherwise "NotifySetParam" receives a Double 0 when the mark is
     * present and an Integer 0 when it is not, so listeners can tell the cases apart only by the
     * value's type. data must not be null.
     */
    private void notifyUtf8Bom(byte[] data) {
        byte[] utf8Bom = {(byte)0xef, (byte)0xbb, (byte)0xbf};
        if (data.length >= utf8Bom.length) {
            boolean containsBom = true;
            for (int i=0; i<utf8Bom.length && containsBom; ++i) {
                if (utf8Bom[i] != data[i]) {
                    containsBom = false;
                }
            }

            Number value = null;
            if (containsBom) {
                value = new Double(0);
            } else {
                value = new Integer(0);
            }
            EventBus.getInstance().notifyListeners("NotifySetParam", value, null);
        }
    }
}
