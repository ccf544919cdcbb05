/*
 * Builds and sends the game's statistics request, and registers the handlers that carry out
 * actions returned by the server. The constructor registers one handler per action type with the
 * base NetworkActionManager, and processActions and stat responses go on to that base class.
 * sendStatRequest reads profile, payment, event, device and audio values into one query string,
 * adds optional JSON blocks from stringFromExtraParams, and sends it to STAT_REQUEST_URL. It uses
 * a POST when enchant data is included. Requests are throttled through _lastRequestTime unless
 * recalc is set, and each response's first three bytes are checked before the base class handles
 * it.
 */
package com.garsanex.android.island.network;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.google.gson.Gson;
import com.garsanex.android.common.NetworkActionManager;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.TimeSource;
import com.garsanex.android.common.notify.gcm.IslandInstanceIDListenerService;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.services.NetworkService;
import com.garsanex.android.island.services.ServiceLocator;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cocos2d.nodes.CCDirector;

public class IslandNetworkActionManager extends NetworkActionManager implements NetworkService
{
    /**
     * Every stat request is sent to this URL. It is a mutable static, so it uses whatever value it
     * holds when sendStatRequest runs.
     */
    public static String STAT_REQUEST_URL = "https://stats.example/stat.php";
    public static String STAT_REQUEST_URL_AMAZON = "http://store-stats.example/stat.php";
    public static String STAT_REQUEST_URL_ANDROID = "https://stats.example/stat.php";
    
    public static final String STAT_REQUEST_URL_DEBUG_AMAZON = "http://debug-stats.example/debug.php";
    public static final String STAT_REQUEST_URL_DEBUG_ANDROID = "http://debug-stats.example/debug.php";
    public static final String STAT_REQUEST_URL_DEBUG = "http://debug-stats.example/debug.php";
    
    public static final String STAT_REQUEST_URL_PROD_AMAZON = "http://store-stats.example/stat.php";
    public static final String STAT_REQUEST_URL_PROD_ANDROID = "https://stats.example/stat.php";
    public static final String STAT_REQUEST_URL_PROD = "https://stats.example/stat.php";
    
    /**
     * Wall-clock milliseconds of the last request that passed the throttle. It starts at 0, so the
     * first call always gets through.
     */
    private long _lastRequestTime;
    
    public static final String UPDATE_POINT_START 	= "s";
    public static final String UPDATE_POINT_MONEY		= "m";
    public static final String UPDATE_POINT_RATING	= "r";

    /**
     * Each registered handler answers to one action name through its actionCanProcess, and the
     * base class passes each received action to it.
     */
    public IslandNetworkActionManager()
    {
    	registerHandler(new MessageActionHandler());
    	registerHandler(new AddMoneyActionHandler());
    	registerHandler(new AddExpActionHandler());
    	registerHandler(new SetTimecheatActionHandler());
    	registerHandler(new ResetTimecheatActionHandler());
    	registerHandler(new StartEventActionHandler());
    	registerHandler(new AddItemActionHandler());
    	registerHandler(new SendSaveActionHandler());
    	registerHandler(new SendBinSaveActionHandler());
    	registerHandler(new RestoreWindowActionHandler());
    	registerHandler(new UnlockShopItemsActionHandler());
    	registerHandler(new ConfirmActionHandler());
    	registerHandler(new AddCertActionHandler());
    	registerHandler(new ResendStatRequestActionHandler());
    	registerHandler(new BlockActionHandler());
    	registerHandler(new UnblockActionHandler());
    	registerHandler(new UnlockGiftsActionHandler());
    	registerHandler(new RecalcActionHandler());
    	registerHandler(new AddEnergyActionHandler());
    	registerHandler(new AddStaffactionHandler());
    	registerHandler(new SetFlagsActionHandler());
    	registerHandler(new ResetFlagsActionHandler());
        registerHandler(new SendEventActionHandler());
        registerHandler(new UnlockPacksActionHandler());
        registerHandler(new LockPacksActionHandler());
        registerHandler(new SetSecondIslandValidFlagActionHandler());
        registerHandler(new UpdateEventConfig());
        registerHandler(new QuestActionActionHandler());
        registerHandler(new ActivateAchievementActionHandler());
        registerHandler(new ActivateBuildingActionHandler());
        registerHandler(new AddAnyItemActionHandler());
        registerHandler(new RemoveBossActionHandler());
        registerHandler(new CrossEventStatusActionHandler());
        registerHandler(new ServerRewardActionHandler());
        registerHandler(new UpdatePlayerStatsActionHandler());
        registerHandler(new EnigmaBoxActionHandler());
        registerHandler(new SetCounterActionHandler());
        registerHandler(new ResetPayTimeActionHandler());
        registerHandler(new SocialNetworkLogoutHandler());
        registerHandler(new SetMarathonDayActionHandler());
        registerHandler(new NewGameFlagReceivedActionHandler());
        registerHandler(new ActivateQuestActionHandler());
        registerHandler(new ResetSecondIslandActionHandler());
    }

	/**
	 * Filled by getDeviceMemMB. Both values are converted from the kB figures in /proc/meminfo to
	 * MB, and both stay 0 if the file cannot be read.
	 */
	private static class MemSize
	{
		public long total = 0;
		public long free = 0;
	}

    @Override
    public boolean isOnline() {
        // Any failure counts as offline. This includes a missing activity or a null active
        // network, whose NullPointerException is caught here.
        try {

            Context context = CCDirector.sharedDirector().getActivity();
            
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            
            return activeNetworkInfo.isConnectedOrConnecting();
        }
        catch (Exception e) {
            return false;
        }
    }

    @Override
    public void sendStatRequest(final String point)
    {
    	sendStatRequest(point, false);
    }

    @Override
    public void sendStatRequest(final String point, boolean recalc)
    {
    	sendStatRequest(point, recalc, null);
    }

    /**
     * Joins the ids of active events with ':'. For example, ids 3, 7 and 12 give "3:7:12", and no
     * active events give an empty string.
     */
    private String makeEventsStr()
    {
    	ArrayList<Event> events = ServiceLocator.getEvents().eventsByStatus(Event.EVENT_STATUS_ACTIVE);
    	
    	StringBuilder sb = new StringBuilder();
    	
    	for(int i = 0; i < events.size(); i++)
    	{
    		if(i != 0)
    			sb.append(":");
    		sb.append(events.get(i).eventId());
    	}
    	
    	return sb.toString();
    }

    /**
     * Turns each requested metric name into "&name=" followed by URL-encoded JSON, so the result
     * can be appended directly to the query. A name listed twice is appended twice, and null or an
     * empty list gives "".
     */
    private String stringFromExtraParams(ArrayList<String> extraParams)
    {

    	if(extraParams == null || extraParams.size() == 0)
    		return "";
    	
    	StringBuilder sb = new StringBuilder(200);
    	for(String s: extraParams)
    	{
    		if(s.equals("counters"))
    		{
    			// counters 
     			HashMap<String, Object> m = AchievementsLogic.sharedLogic().dictionaryOnlyCounters();

    			Gson gson = new Gson();
    			String str = gson.toJson(m);
    		
    			try {
					sb.append(String.format("&counters=%s", URLEncoder.encode(str, "UTF-8")));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
    		}
    		else if(s.equals("resources"))
    		{
    			// resources
    			HashMap<String, Object> resourcesMap = ServiceLocator.getProfileState().getResourceManager().save();
     			// The resources block is added only when the saved resource data has a "resources"
     			// entry that casts to a map. Otherwise nothing is appended for this metric.
     			if(resourcesMap.containsKey("resources"))
     			{
     				HashMap<String, Object> m = null;
					try 
					{
						m = (HashMap<String, Object>) resourcesMap.get("resources");
					}
					catch (Exception e) 
					{
						e.printStackTrace();
					}
     				if(m != null)
     				{
         		    	Gson gson = new Gson();
         		    	String str = gson.toJson(m);
         		    	
     	    			try 
     	    			{
     						sb.append(String.format("&resources=%s", URLEncoder.encode(str, "UTF-8")));
     					} 
     	    			catch (UnsupportedEncodingException e) 
     	    			{
     						e.printStackTrace();
     					}
     				}
     			}
    		}
    		else if(s.equals("achievements"))
    		{
    			Set<String> m = AchievementsLogic.sharedLogic().dictionaryOnlyOpen();
    			Gson gson = new Gson();
    			String str = gson.toJson(m);
    		
    			try {
					sb.append(String.format("&achievements=%s", URLEncoder.encode(str, "UTF-8")));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
    		}
    		else if(s.equals("regions"))
    		{
            	ArrayList<ArrayList<ArrayList<HashMap<String, Object>>>> regions = new ArrayList<ArrayList<ArrayList<HashMap<String, Object>>>>();
    			Gson gson = new Gson();
            	// Always collects map indices 0 and 1. A map without data adds a null slot, so the
            	// JSON array keeps two positions, for example [[...],null].
            	for(int mapIdx = 0; mapIdx < 2; mapIdx++)
            	{
                	ArrayList<ArrayList<HashMap<String, Object>>> region = null;
                	HashMap<String, Object> mapData = ServiceLocator.getGameService().getMapData(mapIdx);
                	if(mapData != null)
                		region = (ArrayList<ArrayList<HashMap<String, Object>>>) mapData.get("regions");
            		regions.add(region);
            	}
				String str = gson.toJson(regions);
		        	
     			try 
    			{
						sb.append(String.format("&regions=%s", URLEncoder.encode(str, "UTF-8")));
				} 
     			catch (UnsupportedEncodingException e) 
     			{
						e.printStackTrace();
				}
    		}
    		else if(s.equals("enchants"))
    		{
    			ResourceManager resourceManager = ServiceLocator.getProfileState().getResourceManager();
    			HashMap<String, Object> data = new HashMap<String, Object>();
    			ArrayList<HashMap<String, String>> enchantsList = new ArrayList<HashMap<String, String>>();
    			
    			ArrayList<Object> enchants = resourceManager.getEnchants();
    			// Each enchant entry is a map whose first key is the enchant name. That name is
    			// used as the prefix for counter lookups such as name + "_craft_complete".
    			for (HashMap<String, String> hash: (ArrayList<HashMap<String, String>>)(ArrayList)enchants)
				{
					// get data by name
					String name = (String)hash.keySet().toArray()[0];
					String warehouseCount = String.valueOf(resourceManager.resourceCount(name));
					String craftCompleteCount = String.valueOf(AchievementsLogic.sharedLogic().valueForCounter(name + "_craft_complete"));
					String craftSpeedupCompleteCount = String.valueOf(AchievementsLogic.sharedLogic().valueForCounter(name + "_speedup_craft_complete"));
					String countTotal = String.valueOf(AchievementsLogic.sharedLogic().valueForCounter(name + "_count_total"));
					String countNow = String.valueOf(AchievementsLogic.sharedLogic().valueForCounter(name + "_count_now"));
					String countReturnToWarehouse = String.valueOf(AchievementsLogic.sharedLogic().valueForCounter(name + "_warehouse_return"));

					HashMap<String, String> currentEnchant = new HashMap<String, String>();
					currentEnchant.put("name", name);
					currentEnchant.put("warehouseCount", warehouseCount);
					currentEnchant.put("craftCompleteCount", craftCompleteCount);
					currentEnchant.put("craftSpeedupCompleteCount", craftSpeedupCompleteCount);
					currentEnchant.put("countTotal", countTotal);
					currentEnchant.put("countNow", countNow);
					currentEnchant.put("countReturnToWarehouse", countReturnToWarehouse);
					
					enchantsList.add(currentEnchant);
				}
				
				data.put("enchantElements", enchantsList);

				// get auxiliaries data
				String crystalGlueResourceBoughtCount = String.valueOf(AchievementsLogic.sharedLogic().valueForCounter("crystal_glue_resources_bought"));
				String crystalGlueMoney2BoughtCount = String.valueOf(AchievementsLogic.sharedLogic().valueForCounter("crystal_glue_money2_bought"));
				String enchantStaffResourcesClick = String.valueOf(AchievementsLogic.sharedLogic().valueForCounter("count_enchant_staff_clicked_for_resources"));
				String enchantStaffMoney2Click = String.valueOf(AchievementsLogic.sharedLogic().valueForCounter("count_enchant_staff_clicked_for_piastres"));
				String cellBought = String.valueOf(AchievementsLogic.sharedLogic().valueForCounter("count_enchant_cell_bought"));
				
				data.put("crystalGlueResourceBoughtCount", crystalGlueResourceBoughtCount);
				data.put("crystalGlueMoney2BoughtCount", crystalGlueMoney2BoughtCount);
				data.put("enchantStaffResourcesClick", enchantStaffResourcesClick);
				data.put("enchantStaffMoney2Click", enchantStaffMoney2Click);
				data.put("cellBought", cellBought);
				
				// get base resources count
				HashMap<String, String> baseResources = new HashMap<String, String>();
				String shell = String.valueOf(resourceManager.resourceCount("shell"));
				String pearl= String.valueOf(resourceManager.resourceCount("pearl"));
				String ring = String.valueOf(resourceManager.resourceCount("golden_ring"));

				baseResources.put("shellCount", shell);
				baseResources.put("pearlCount", pearl);
				baseResources.put("ringCount", ring);
				
				data.put("wonderResources", baseResources);
				data.put("level", String.valueOf(ServiceLocator.getProfileState().getLevel()));

    			Gson gson = new Gson();
    			String str = gson.toJson(data);
    		
    			try {
					sb.append(String.format("&enchants=%s", URLEncoder.encode(str, "UTF-8")));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
     		}
    		else
    		{
				// Unknown metric names are only logged and add nothing to the query.
				Log.e("ERROR", "Unknown metic: " + s);
    		}
    	}
    	
    	return sb.toString();
    }

    @Override
    public void sendStatRequest(final String point, boolean recalc, ArrayList<String> extraParams)
    {
    	
    	long timeNow = System.currentTimeMillis();
    	
    	// Without recalc, a call within 180000 ms of the last one is dropped. For example, a call
    	// 100 s after the previous one returns here, while one 200 s after proceeds.
    	if(!recalc && (timeNow - _lastRequestTime < 3*60*1000)) {
    		return;
    	}
    	
    	// The timestamp is updated before the request is built, so a later failure still counts
    	// against the throttle.
    	_lastRequestTime = timeNow;
    	
    	String username = "";
    	try {
			username = URLEncoder.encode(username, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

    	String version = "";
    	// If the package lookup fails, the request reports an empty version and a version code of
    	// -1.
    	int versionCode = -1;
    	try 
    	{
			PackageInfo pInfo = CCDirector.theApp.getPackageManager().getPackageInfo(CCDirector.theApp.getPackageName(), 0);
			version = pInfo.versionName;
			versionCode = pInfo.versionCode;
    	} 
    	catch (PackageManager.NameNotFoundException e1) {}

        
        String exp = ServiceLocator.
                getProfileState().getExp() + "";
        String level = ServiceLocator.
                getProfileState().getLevel() + "";
        String m1 = ServiceLocator.
                getProfileState().getMoney1() + "";
        String m2 = ServiceLocator.
                getProfileState().getMoney2() + "";
        String flags = ServiceLocator.
                getProfileState().getFlags() + "";
        String gameTime = String.format("%d", (long)TimeSource.timeStatic());
        String saveID = ServiceLocator.getProfileState().getSaveID();
        // The time-cheat offset is reported only once the cheat count reaches the configured
        // "timecheatThreshold". Below it, tc is sent as 0. The config value must be present as an
        // Integer, or the unboxing cast throws.
        int timeThreshold = (Integer)ServiceLocator.getGlobalConfig().get("timecheatThreshold");
        String timeCheats = String.format("%d", TimeSource.instance().timeCheatsCount() >= timeThreshold ?
          (long)TimeSource.instance().timeCheat() : 0L);
        String payments = ServiceLocator.getGameService().calcPaymentsStr();
        try {
			payments = URLEncoder.encode(payments, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        
        // The referrer is read from saved preferences and defaults to empty when absent. It is
        // URI-encoded below because it may contain query characters.
        SharedPreferences settings = CCDirector.theApp.getSharedPreferences("ApplicationPrefsFile", 0);
        String referrer = settings.getString("referrer", "");
        
        StringBuilder sb = new StringBuilder(200);
        sb.append("statrequest");
        sb.append(String.format("&userid=%s", ""));
        sb.append(String.format("&username=%s", username));
        sb.append(String.format("&ver=%s", version));
        sb.append("&vercode=").append(versionCode);
        sb.append(String.format("&exp=%s", exp));
        sb.append(String.format("&level=%s", level));
        sb.append(String.format("&m1=%s", m1));
        sb.append(String.format("&m2=%s", m2));
        sb.append(String.format("&flags=%s", flags));
        sb.append(String.format("&gametime=%s", gameTime));
        sb.append(String.format("&point=%s", point));
        sb.append(String.format("&tc=%s", timeCheats));
        sb.append(String.format("&g=%s", payments));
        sb.append(String.format("&ref=%s", Uri.encode(referrer)));
        sb.append(String.format("&saveID=%s", saveID));
        sb.append(String.format("&events=%s", makeEventsStr()));
        // Adds no separator of its own, because every block from stringFromExtraParams already
        // starts with '&'.
        sb.append(String.format("%s", stringFromExtraParams(extraParams)));

        sb.append(String.format("&m=%s", getEncryptedMacAddress()));
        sb.append(String.format("&dtoken=%s", IslandInstanceIDListenerService.getToken()));
        sb.append(String.format("&music=%s", SoundSystem.isMusicOn()));
        sb.append(String.format("&sounds=%s", SoundSystem.isSoundOn()));
        AudioManager manager = (AudioManager)CCDirector.sharedDirector().
                getActivity().getSystemService(Context.AUDIO_SERVICE);
        int deviceVolume = manager.getStreamVolume(AudioManager.STREAM_MUSIC);
        sb.append(String.format("&device_sound=%s", deviceVolume));
        // The newGame parameter is added only while the game service is waiting for the new-game
        // flag, and is omitted otherwise.
        if (ServiceLocator.getGameService().getWaitNewGameFlag())
        {
            sb.append(String.format("&newGame=%s", 1));
        }
        MemSize totalAndFree = getDeviceMemMB();
        // Only total memory is sent. The free figure computed alongside it is not used here.
        sb.append(String.format("&totalMemMB=%s", "" + totalAndFree.total));

        int timeZone = 0;
        try {
            TimeZone tz = TimeZone.getDefault();
            // The raw offset excludes daylight saving and is converted from milliseconds to
            // minutes. For example, UTC+3 gives 10800000 / 60000 = 180. The value stays 0 if the
            // lookup throws.
            timeZone = tz.getRawOffset() / 60000;
        } catch (Exception e){
            e.printStackTrace();
        }
        sb.append(String.format("&tz=%s", timeZone + ""));

        // Enchant data switches the request to sendPostRequest, presumably because its JSON can be
        // large. Every other request goes through the base sendStatRequest.
        boolean usePost = false;
    	if(extraParams != null)
    	{
    		for(String s: extraParams)
    			if(s.equals("enchants"))
    				usePost = true;
    	}
    	
        if(usePost)
        	sendPostRequest(sb.toString(), STAT_REQUEST_URL);
        else
        	sendStatRequest(sb.toString(), STAT_REQUEST_URL);
    }
    
    /**
     * Scans /proc/meminfo line by line. Total comes from MemTotal, and free is the sum of MemFree,
     * Buffers, Cached and SwapFree.
     */
    private static MemSize getDeviceMemMB()
    {
		// Matches lines such as "MemTotal:  2048000 kB", capturing the name and the first number.
		Pattern pat = Pattern.compile("([a-zA-Z]+):\\s*(\\d+)");
		RandomAccessFile reader = null;
		
		MemSize mem = new MemSize();
		try 
		{
			reader = new RandomAccessFile("/proc/meminfo", "r");
			String line = null;
			while((line = reader.readLine()) != null)
			{
				Matcher m = pat.matcher(line);
				if(m.find())
				{
					String memType = m.group(1);
					String memValue = m.group(2);
					if(memType.equalsIgnoreCase("MemTotal"))
					{
						mem.total = Long.parseLong(memValue);
					}
					if(memType.equalsIgnoreCase("MemFree") || memType.equalsIgnoreCase("Buffers") ||
							memType.equalsIgnoreCase("Cached") || memType.equalsIgnoreCase("SwapFree"))
					{
						mem.free += Long.parseLong(memValue);
					}
				}
			}
			
			reader.close();
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		
		// Integer division by 1024 turns kB into MB. For example, 2048000 kB gives 2000.
		mem.total /= 1024L;
		mem.free /= 1024L;
		
    	return mem;
    }

    /**
     * Reads the Wi-Fi MAC address and returns it as 12 hex digits, with each byte XORed with
     * maskMem. It returns "perm_error" if reading the address throws, and "" if the address is
     * null or does not split into six parts.
     */
    private String getEncryptedMacAddress()
    {
    	String mac = null;
    	try
    	{
        	WifiManager wifiMan = (WifiManager)CCDirector.sharedDirector().
                    getActivity().getSystemService(
    		        Context.WIFI_SERVICE);

        	final WifiInfo info = wifiMan.getConnectionInfo();
            mac = info.getMacAddress();
    	}
    	catch(Exception e)
    	{
    		return "perm_error";
    	}
    	
    	if(mac == null) {
    		return "";
    	}
    	
    	mac = mac.replace("\n", "").trim();
    	
    	// XOR mask applied to each MAC byte
    	final int[] maskMem = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
    	
    	String[] bytes = mac.split(":");
    	StringBuilder maskMac = new StringBuilder(30);
    	
    	if(bytes == null || bytes.length != 6)
    	{
    		return "";
    	}
    	
    	for(int i = 0; i < 6; i++)
    	{
    		int tmp = Integer.parseInt(bytes[i], 16);
    		tmp ^= maskMem[i];
    		String b = Integer.toHexString(tmp);
    		// Pads single-digit bytes so each byte always takes two characters. For example, 0x0a
    		// is "a" from toHexString and becomes "0a".
    		if(b.length() == 1)
    			b = "0" + b;
    		maskMac.append(String.valueOf(b));
    	}
    	
    	return maskMac.toString();
    }

    @Override
    public void processActions(ArrayList<Object> al) {    	
    	super.processActions(al);
    }

    /**
     * Responses received through the normal path are header-checked before the base class
     * processes them.
     */
    @Override
    protected void onStatResponseReceived(int error, byte[] data)
    {
        checkUniHeader(data);
        super.onStatResponseReceived(error,data);
    }

    /**
     * This entry point goes straight to the base handling and skips checkUniHeader.
     */
    @Override
    public void handleStatRequest(int error, byte[] data) {
        super.onStatResponseReceived(error,data);
    }

    /**
     * Compares the first three response bytes with a fixed header. It posts NotifySetParam with a
     * Double 0 on a match and an Integer 0 otherwise. Data shorter than three bytes posts nothing.
     */
    private void checkUniHeader(byte[] data)
    {
        final byte[] uniHeader = {(byte) 0xef, (byte) 0xbb, (byte) 0xbf};
        if (data.length >= 3)
        {
            boolean headerExist = true;
            for (int i = 0; i < 3 && headerExist; ++i)
            {
                headerExist = uniHeader[i] == data[i];
            }
            Number param = headerExist ? (Number) new Double(0) : new Integer(0);
            NotificationCenter.defaultCenter().postNotification("NotifySetParam", param, null);
        }
    }

    private static Account getAccount(AccountManager accountManager) {
        return null;
    }
}
