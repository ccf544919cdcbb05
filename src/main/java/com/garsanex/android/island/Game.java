package com.garsanex.android.island;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.GameCounters;
import com.garsanex.android.common.GuaranteedRequestSender;
import com.garsanex.android.common.LogManager;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.common.RemoteServiceHelper;
import com.garsanex.android.common.SaveManager;
import com.garsanex.android.common.TimeSource;
import com.garsanex.android.common.VarChecker;
import com.garsanex.android.common.gps.GpsHelper;
import com.garsanex.android.common.notify.NotificationHelper;
import com.garsanex.android.island.bonuses.BonusManager;
import com.garsanex.android.island.bonuses.PurchaseBonus;
import com.garsanex.android.island.boss.BossRequestManager;
import com.garsanex.android.island.clans.ClanManager;
import com.garsanex.android.island.competitions.CompetitionsManager;
import com.garsanex.android.island.config.MapFactory;
import com.garsanex.android.island.contracts.ContractsManager;
import com.garsanex.android.island.enchant.EnchantManager;
import com.garsanex.android.island.expedition.ExpeditionManager;
import com.garsanex.android.island.map.ChestsManager;
import com.garsanex.android.island.map.ExpandLabelManager;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.map.MapTouchStaff;
import com.garsanex.android.island.map.VisitorBoss;
import com.garsanex.android.island.map1.Map1Factory;
import com.garsanex.android.island.map2.Map2Factory;
import com.garsanex.android.island.map3.Map3Factory;
import com.garsanex.android.island.minigame.MiniGameManager;
import com.garsanex.android.island.network.AuctionManager;
import com.garsanex.android.island.network.EventManager;
import com.garsanex.android.island.network.IslandNetworkActionManager;
import com.garsanex.android.island.pvp.PvPManager;
import com.garsanex.android.island.quest.QuestsManager;
import com.garsanex.android.island.services.GameService;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.social.IslandSocialManager;
import com.garsanex.android.island.state.ProfileState;
import com.garsanex.android.island.treasure.TreasureMapsManager;
import com.garsanex.android.island.ui.BlockWindow;
import com.garsanex.android.island.ui.WindowManager;
import com.garsanex.android.island.ui.WindowUtils;
import com.garsanex.android.island.ui.halloween.HalloweenWindowShowable;
import com.garsanex.android.island.ui.turkey.ThanksgivingWindowShowable;
import com.garsanex.android.island.ui.xmas.ChristmasWindowShowable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.types.CGPoint;

/**
 * Central game object. The constructor creates the managers, registers most of them with
 * ServiceLocator, and subscribes to the notifications that show messages, block windows,
 * time-cheat warnings and orientation logs.
 */
public class Game implements AchievementsLogic.AchievementsDelegate, GameService
{
    public final static boolean VIDEO = true;
    public final static long MAIN_FILE_SIZE = 47141582L;
    public final static int MAIN_FILE_VER = 288;
    public final static long PATCH_FILE_SIZE = 168;
    public final static int PATCH_FILE_VER = 288;
    public static boolean isSecondIslandValid = true;
    public static boolean _needToCallRecalcOn2ndPart = false;

    public final static char ACTION_COLLECT = 0;
    public final static char ACTION_REPAIR = 1;
    public final static char ACTION_DESTROY = 2;
    public final static char ACTION_BUILD = 3;
    public final static char ACTION_UPGRADE = 4;


    public final static char BONUS_MONEY1 = 0;
    public final static char BONUS_MONEY2 = 1;
    public final static char BONUS_EXP = 2;

    public static final boolean LOGGED = false;
    public static final boolean RELEASE = true;
    public static final boolean AMAZON = false;
    public static final boolean USE_GOOGLE_EXPANSION_PACKS = false;
    public static final boolean USE_OBFUSCATED_AES_KEY = false;

    private static final int RATE_IT_RETRY_PERIOD = 172800;// 2 days
    private static final long SWITCH_ISLAND_TIMEPERIOD = 120;
    private static final int UNLOCK_REGION_WARNING_MIN_LIMIT = 30;

    private static final int RATE_IT_MIN_LEVEL = 3;

    /**
     * Volatile because it may be set and read from different threads.
     */
    public static volatile boolean noMoreSaveGame = false;

    private static final int SAVE_VERSION_50 = 50;
    public static final int SAVE_VERSION_SECOND_PART = 93;
    private static final int PVP_STELA_WALKER_PERIOD = 24*60*60; // 24h == 1 day

    private static final String DEFAULT_Q1_1_WALKER_BADGE = "pharos_walker_badge_invitation.png";
    private static final int DEFAULT_Q1_1_WALKER_MODEL = 15;

    public static final int INSTANT_COLLECT_COST = 1;
    public static final int INSTANT_REPAIR_COST = 3;

    public final static float PRECISION_BONUS_TIME = 2.0f;

    public static final String PREFS_APPLICATION = "ApplicationPrefsFile";

    private final static String APP_HASH_SALT = "IslandDemoAppDelegate";

    public final static String NOTIFY_DETAIL_CHANGED = "NotifyDetailChanged";

    public static final long hash_symbols = 1011775045L;
    public static final long hash_config = 3588839693L;
    public static final long hash_achievements = 2309202207L;

    int lastMarathon;
    int marathonDay;
    int marathonWeek;
    HashMap<String,HashMap<String, Object>> mMarathonReward = new HashMap<String, HashMap<String, Object>>();
    boolean _shownUnlockRegionDialog;
    private BlockWindow _blockWindow;
    private boolean _isGuestMode = false;
    private HashMap<String, Object> _guestSave;
    private String _guestId;
    private boolean _needUploadSave;
    public boolean mWaitNewGameFlagReceived;
    /**
     * Volatile flags may be touched from threads other than the one that reads them.
     */
    private volatile boolean _needBlockWindow = false;
    private volatile boolean _needCrashApp_SwitchIslandTimerIsOver = false;
    public volatile boolean _isGoingTo;

    /**
     * Written by the background thread in updateAID; volatile so readers see the result without
     * locking. Empty until that thread finishes.
     */
    private volatile String mAID = "";
    private volatile boolean mAIDEnable = false;

    private boolean isGicShow = false;

    private LogicMap mCurrentMap;
    private GameCounters mGameCounters;
    private boolean mGameStarted;
    private HashMap<String, PurchaseBonus> mPurchaseBonuses;
    private long mTimer;
    private ArrayList<VisitorBoss> mWalkersWithHpArray;

    MapTouchStaff mPvPStelaWalker = null;
    private Long mNextPvPStelaWalkerTime = 0L;

    private HashMap<String, HashMap<String, Object>> maps = new HashMap<String, HashMap<String, Object>>();
    private HashMap<String, GameService.NotificationTask> tasks = new HashMap<String, GameService.NotificationTask>();

    private boolean needShowErrorMessage = true;
    public boolean getNeedShowErrorMessage ()
    {
        return needShowErrorMessage;
    }
    public void setNeedShowErrorMessage ( boolean b )
    {
        needShowErrorMessage = b;
    }


    private GuaranteedRequestSender mSender;
    private Map _map;
    public void setMap(Map map)
    {
        _map = map;
    }

    private Object mPurchaseManager;
    private boolean mStopBossUpdate;

    public boolean isGuestMode()
    {
        return _isGuestMode;
    }

    private int _buySumm;
    private float _speed;
    private float _purchaseMult;
    private float mPurchaseMultMoney1;
    private float mPurchaseMultMoney2;
    private int mMapIndex;

    private class MapPosition
    {
        CGPoint pos;
        int orientation;
        float scale;
    }

    /**
     * One slot per island part, sized 3 to match the three map factories.
     */
    private MapPosition[] mSavedMapPosition;
    private int _specialFlags;

    private ProfileState mCommonState;


    private ArrayList<MapFactory> mMapFactories;

    public SaveManager saveManager() { return mSaveManager; }
    private SaveManager mSaveManager;

    public ServerRewardManager serverReward() {return _serverReward;}
    private ArrayList<HashMap<String, Object>> _payments;
    private BonusManager _bonusManager;
    public BonusManager bonuses() { return _bonusManager;};

    private EnchantManager _enchantManager;
    public EnchantManager enchants() { return _enchantManager;}

    private EventManager _eventManager;
    public EventManager events() { return _eventManager; }

    private ChestsManager _chestsManager;
    public ChestsManager getChestsManager() { return _chestsManager; }

    private ExpandLabelManager _expandManager;
    public ExpandLabelManager getExpandLabelManager() { return _expandManager; }

    private IslandNetworkActionManager _networkActionManager;
    public IslandNetworkActionManager getNetworkManager(){ return _networkActionManager;}

    private IslandSocialManager _socialManager;
    public IslandSocialManager socialManager() { return _socialManager; }

    private BossRequestManager _bossRequestManager;
    public BossRequestManager bossSocialManager() { return _bossRequestManager; }

    private PvPManager _pvpManager;
    public PvPManager pvpManager() { return _pvpManager; }
    public PvPManager getPvPManager() { return _pvpManager; }

    private MiniGameManager _miniGameManager;
    public MiniGameManager miniGameManager() { return _miniGameManager; }
    public MiniGameManager getMiniGameManager() { return _miniGameManager; }

    private ExpeditionManager _expeditionManager;
    public ExpeditionManager expeditionManager() { return _expeditionManager; }
    public ExpeditionManager getExpeditionManager() { return _expeditionManager; }

    private ContractsManager _contractsManager;
    public ContractsManager contractsManager() { return _contractsManager; }

    private ContextPurchaseManager mContextPurchaseManager;
    public ContextPurchaseManager contextPurchaseManager() { return mContextPurchaseManager; }

    private ClanManager _clanManager;
    public ClanManager getClanManager() { return _clanManager; }

    private FabricWarehouseManager _fabricWarehouseManager;
    public FabricWarehouseManager getFabricWarehouseManager() { return _fabricWarehouseManager; }

    private AuctionManager _auctionManager;

    private ServerRewardManager _serverReward;

    private CompetitionsManager _competitionsManager;

    private TalerShopManager _talerShopManager;

    private FacebookInvitesPursuitManager _facebookInvitePursuitManager;

    private GpsHelper mGpsHelper;

    private QuestsManager mQuestsManager;
    private TreasureMapsManager mTreasureMapsManager;

    private ScheduledThreadPoolExecutor mExecutor;

    private NotificationObserver _timeCheatObserver;
    private NotificationObserver _showMessageObserver;
    private NotificationObserver _showBlockWindowObserver;
    private NotificationObserver _hideBlockWindowObserver;
    private NotificationObserver _orientationChanged;

    private HashMap<String, Object> _eventPiastrePurchases;
    public HashMap<String, Object> getEventPiastrePurchase() { return _eventPiastrePurchases; }

    private VarChecker _checker;
    public VarChecker getVarChecker() { return _checker; }

    public final static boolean BUFFS_ENABLED = true;

    private RemoteServiceHelper mRemoteServiceHelper;
    private NotificationHelper mNotifyHelper;

    private static int CURRENT_SAVE_VERSION;

    private static final String base64EncodedPublicKey =
        "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAuLRt7S9A/2HaCfobLTCJekH2K11p8ohyRKeE/+8H/2TKuXknhxO04EN6DJx6slqRxcb+wyG+zMhfdkv1DIoC9Mqy6F0hmQ4TRJKhPSlinewZi8nXSvIofboi7S4oA8sarNTxgu5bIlX/f773Lr8NlvcXkWtfy0S0bRUaP+lKc2ANbNBL3istTCYE/ptc7ExXO0kMxtUffX5QifGv7iQWV+VRZKE8bM8XDc/2CnP9zWdoj7IpW9IMGRHk1l5yMdJlQVDMFBSaBiJnVwIU2dJrLwAA5z92ZH95NVj4Z+c4zKHEdijiaZ2a+8tKU2Xy0geQTxcjLz4wTK5mVFbc9RkD0wIDAQAB";

    /**
     * Needs the director's activity already set, since the save version, SaveManager and
     * notification helper all use it.
     */
    public Game()
    {
        Activity activity = CCDirector.sharedDirector().getActivity();
        // The save version is static, so each new Game overwrites it with the build version of the
        // running app.
        CURRENT_SAVE_VERSION = AndroidHelpers.getBuildVersion( activity );
        mSavedMapPosition = new MapPosition[3];
		_buySumm = 0;
		_speed = 1;
        _purchaseMult = 1;
        mPurchaseMultMoney1 = 1;
        mPurchaseMultMoney2 = 1;
        // -1 means no island part is selected yet.
        mMapIndex = -1;
        _specialFlags = 0;
        mCommonState = new ProfileState();

        mMapFactories = new ArrayList<MapFactory>();
        mMapFactories.add( new Map1Factory() );
        mMapFactories.add( new Map2Factory() );
        mMapFactories.add( new Map3Factory() );

        mSaveManager = new SaveManager( activity, APP_HASH_SALT );

        AchievementsLogic.sharedLogic().addValue(1L, "counter_launch_times");
        _payments = new ArrayList<HashMap<String, Object>>();

        _bonusManager = new BonusManager();
        ServiceLocator.register(_bonusManager);

        _enchantManager = new EnchantManager();
        ServiceLocator.register(_enchantManager);


        _eventManager = new EventManager();
        ServiceLocator.register(_eventManager);

        // Chests and expand labels get postInit calls and are not registered with ServiceLocator.
        _chestsManager = new ChestsManager();
        _chestsManager.postInit();

        _expandManager = new ExpandLabelManager();
        _expandManager.postInit();

        _networkActionManager = new IslandNetworkActionManager();
        ServiceLocator.register(_networkActionManager);

        _socialManager = new IslandSocialManager();
        ServiceLocator.register(_socialManager);

        _bossRequestManager = new BossRequestManager();
        ServiceLocator.register(_bossRequestManager);

        _pvpManager = new PvPManager();
        ServiceLocator.register(_pvpManager);

        _miniGameManager = new MiniGameManager();
        ServiceLocator.register(_miniGameManager);

        _expeditionManager = new ExpeditionManager();
        ServiceLocator.register(_expeditionManager);

        _contractsManager = new ContractsManager();
        ServiceLocator.register(_contractsManager);

        mContextPurchaseManager = new ContextPurchaseManager();
        ServiceLocator.register(mContextPurchaseManager);

        _clanManager = new ClanManager();
        ServiceLocator.register(_clanManager);

        _fabricWarehouseManager = new FabricWarehouseManager();
        ServiceLocator.register(_fabricWarehouseManager);

        _auctionManager = new AuctionManager();
        ServiceLocator.register(_auctionManager);

        _serverReward = new ServerRewardManager();
        ServiceLocator.register(_serverReward);

        _competitionsManager = new CompetitionsManager();
        ServiceLocator.register(_competitionsManager);

        _talerShopManager = new TalerShopManager();
        ServiceLocator.register(_talerShopManager);

        _facebookInvitePursuitManager = new FacebookInvitesPursuitManager();
        ServiceLocator.register(_facebookInvitePursuitManager);

        // The helper exists only when GPS is enabled; the setup below checks the same flag, so it
        // never runs on a null helper.
        if (GpsHelper.isGpsEnabled()) {
            mGpsHelper = new GpsHelper(activity);
        }
        // Any failure while setting up GPS is logged and construction goes on without it.
        try {
            if (GpsHelper.isGpsEnabled()) {
                mGpsHelper.setup(new GpsHelper.GameHelperListener() {
                    @Override
                    public void onSignInFailed() {
                        Log.d("gps", "onSignInFailed()");
                        GpsHelper.SignInFailureReason fail = mGpsHelper.getSignInError();
                        if (fail != null) {
                            Log.e("gps", fail.toString());
                        }
                        NotificationCenter.defaultCenter().postNotification("NotifyGpsStateChanged", null, null);
                    }

                    @Override
                    public void onSignInSucceeded() {
                        Log.d("gps", "onSignInSucceeded()");
                        AchievementsLogic.sharedLogic().syncWithGps();
                        uploadGpsResults();
                        NotificationCenter.defaultCenter().postNotification("NotifyGpsStateChanged", null, null);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        LogManager.init(CCDirector.theApp);

        mQuestsManager = new QuestsManager();
        ServiceLocator.register(mQuestsManager);

        mTreasureMapsManager = new TreasureMapsManager();

        WindowManager manager = new WindowManager();
        ServiceLocator.register(manager);
        manager.registerWindowShowable("halloween", new HalloweenWindowShowable());
        manager.registerWindowShowable("thanksgiving_day", new ThanksgivingWindowShowable());
        manager.registerWindowShowable("xmas", new ChristmasWindowShowable());

        _timeCheatObserver = new NotificationObserver( "NotificationTimecheatDetected" ) {
            public void onMessage(Object obj, Object msgObj) {
                WindowUtils.showTimeCheatWarning( TimeSource.instance().timeCheatsCount() );
            }
        };

        NotificationCenter.defaultCenter().addObserver(_timeCheatObserver);

        _showMessageObserver = new NotificationObserver( "ActionShowMessage" ) {
            public void onMessage(Object obj, Object msgObj) {
                showMessage((HashMap)msgObj);
            }
        };
        NotificationCenter.defaultCenter().addObserver(_showMessageObserver);

        _showBlockWindowObserver = new NotificationObserver( "ActionSocRequestStarted" ) {
            public void onMessage(Object obj, Object msgObj) {
                showBlockWindowDelayed(null, msgObj);
            }
        };
        NotificationCenter.defaultCenter().addObserver(_showBlockWindowObserver);

        // A null payload hides the block window. A Boolean true hides only its cancel button, and
        // other payloads are ignored.
        _hideBlockWindowObserver = new NotificationObserver( "ActionSocRequestFinished" ) {
            public void onMessage(Object obj, Object msgObj) {
                if (msgObj == null) {
                    boolean need = _isGoingTo;
                    hideBlockWindow();
                } else if(msgObj instanceof Boolean) {
                    if((Boolean)msgObj == true) {
                        if(_blockWindow != null)
                            _blockWindow.setCancelVisible(View.INVISIBLE);
                    }
                }
            }
        };
        NotificationCenter.defaultCenter().addObserver(_hideBlockWindowObserver);

        _orientationChanged = new NotificationObserver("NotifyOrientationChanged") {
            public void onMessage(Object obj, Object msgObj) {
                // Compares against the platform orientation constants, where 1 is portrait and 2
                // is landscape; other values are not logged.
                int orientation = CCDirector.sharedDirector().getActivity().getResources().getConfiguration().orientation;

                //landscape
                if (orientation == 2)
                    LogManager.instance().logEvent("event_orientation_changed", "orientation", "landscape");
                    //portrait
                else if (orientation == 1)
                    LogManager.instance().logEvent("event_orientation_changed", "orientation", "portrait");
            }
        };
        NotificationCenter.defaultCenter().addObserver(_orientationChanged);

        _eventPiastrePurchases = new HashMap<String, Object>();

        mNotifyHelper = new NotificationHelper(activity);
        mNotifyHelper.bind();

        _checker = new VarChecker(CCDirector.theApp);

        // Runs last, so the advertising id lookup starts only after every manager exists.
        updateAID();
    }

    // Reads the advertising id in the background; it is kept only when ad tracking is not limited.
    public void updateAID()
    {
        // The advertising id lookup may block, so it runs on its own thread. On any of the caught
        // failures the fields keep their last values.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(CCDirector.sharedDirector().getActivity());
                    if (info != null) {
                        // The id is stored only when tracking is allowed. A later limited result
                        // clears the flag but leaves the old id in mAID.
                        mAIDEnable = !info.isLimitAdTrackingEnabled();
                        if (mAIDEnable) {
                            mAID = info.getId();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Returns whatever id was last stored, even when tracking is now limited.
     */
    public String getAIDWithoutCheck()
    {
        return mAID;
    }

    /**
     * Returns an empty string until the lookup finishes, or whenever tracking is limited.
     */
    public String getAID()
    {
        if (mAIDEnable) {
            return mAID;
        }
        return "";
    }

    /**
     * Falls back to an empty string; no Android id is read here.
     */
    public String getAID_or_AndroidId()
    {
        try {
            return getAID();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public boolean getAIDEnable()
    {
        return mAIDEnable;
    }

    /**
     * A part counts as active when its meta holds an "activated" key, whatever its value; part 0
     * is always active, even with no meta. Because getMapMeta never returns null, this call also
     * creates an empty meta entry for any index asked about.
     */
    public boolean isMapActive(int mapIndex)
    {
        HashMap<String, Object> meta = getMapMeta(mapIndex);
        return meta != null && meta.containsKey("activated") || mapIndex == 0;
    }

    /**
     * Same rule as isMapActive, keyed on "activatedWaterRegion"; part 0 always passes.
     */
    public boolean isWaterRegionMapActive(int mapIndex)
    {
        HashMap<String, Object> meta = getMapMeta(mapIndex);
        return meta != null && meta.containsKey("activatedWaterRegion") || mapIndex == 0;
    }

    /**
     * Returns -1 for part 0 and 0 for an index past the last factory. Otherwise the factory's
     * initial count for the region plus any stored extra, e.g. an initial 10 with
     * "buildingsLimit_r2" = 5 gives 15 for region 2.
     */
    public int getMapBuildingsLimit(int mapIndex, int region)
    {
        if (mapIndex == 0) {
            return -1;
        }
        if (mapIndex > mMapFactories.size() - 1) {
            return 0;
        }
        int initialCount = mMapFactories.get(mapIndex).getInitialBuildingsCount(region);
        HashMap<String, Object> meta = getMapMeta(mapIndex);
        if (meta == null) {
            return initialCount;
        }
        Number extra = (Number) meta.get("buildingsLimit_r" + String.valueOf(region));
        return extra != null ? initialCount + extra.intValue() : initialCount;
    }

    /**
     * The stored value is the extra added on top of the factory's initial count, not the total
     * that getMapBuildingsLimit returns.
     */
    public void setMapBuildingsLimit(int mapIndex, int limit, int region)
    {
        getMapMeta(mapIndex).put("buildingsLimit_r" + String.valueOf(region), limit);
    }

    /**
     * Only checks that a "map" + index entry exists in maps; the region argument is not used. Meta
     * entries are keyed "map%dMeta", so they never satisfy this lookup.
     */
    private boolean checkBuildingsCount(int mapIndex, int region)
    {
        return maps.get("map" + mapIndex) != null;
    }

    /**
     * Part 0 can always be entered. Other parts need activation and isSecondIslandValid; a
     * non-zero region also needs a stored "map" + index entry.
     */
    public boolean canSwitchToPart(int mapIndex, int region)
    {
        if (mapIndex == 0) {
            return true;
        }
        if (isMapActive(mapIndex) && isSecondIslandValid) {
            if (region != 0) {
                return checkBuildingsCount(mapIndex, region);
            }
            return true;
        }
        return false;
    }

    public boolean canMoveBuildings()
    {
        return isSecondIslandValid;
    }

    /**
     * Activation and deactivation only add or drop the key; isMapActive tests for presence, so
     * deactivateMap is the only way to turn a part off again.
     */
    public void activateMap(int mapIndex)
    {
        getMapMeta(mapIndex).put("activated", true);
    }

    public void deactivateMap(int mapIndex)
    {
        getMapMeta(mapIndex).remove("activated");
    }

    public void activateWaterRegionsMap(int mapIndex)
    {
        getMapMeta(mapIndex).put("activatedWaterRegion", true);
    }

    public void deactivateWaterRegionsMap(int mapIndex)
    {
        getMapMeta(mapIndex).remove("activatedWaterRegion");
    }

    // Returns the meta data of the given island part, creating it on first use.
    private HashMap<String, Object> getMapMeta(int mapIndex)
    {
        // Key format "map%dMeta", e.g. part 2 gives "map2Meta", kept in the same maps table that
        // checkBuildingsCount reads with "map%d" keys.
        String key = String.format("map%dMeta", Integer.valueOf(mapIndex));
        HashMap<String, Object> meta = maps.get(key);
        if (meta == null) {
            meta = new HashMap<String, Object>();
            maps.put(key, meta);
        }
        return meta;
    }

    /**
     * Indices at or past the array length are ignored; a negative index would throw.
     */
    public void resetSavedMapPosition(int mapIndex)
    {
        if (mapIndex < mSavedMapPosition.length) {
            mSavedMapPosition[mapIndex] = null;
        }
    }

    /**
     * Cycles through the three parts, e.g. 0 to 1, 1 to 2, 2 to 0. With the initial mMapIndex of
     * -1 the target is 0.
     */
    public boolean switchIslandPart()
    {
        return switchIslandPart((mMapIndex + 1) % 3);
    }
}
