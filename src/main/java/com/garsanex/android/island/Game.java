/*
 * Runs the game session: the constructor builds managers and registers most with ServiceLocator,
 * and startGame then loads the profile through SaveManager or starts a new game. Each island part
 * exists either as the live LogicMap in mCurrentMap or as a serialized dictionary in maps under
 * "mapN", next to "mapNMeta" flags and a "guest" entry; switching parts serializes the live map
 * and rebuilds the target through its MapFactory. Energy, staff, bonuses and luxury are recomputed
 * over the live map plus the other parts' dictionaries. Payments, the daily marathon, player
 * visits and local notifications live here too, and setMap must precede any map creation.
 */
package com.garsanex.android.island;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.GameCounters;
import com.garsanex.android.common.RetryRequest;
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
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import com.garsanex.android.common.Cancelable;
import com.garsanex.android.island.buildings.BridgeBuilding;
import com.garsanex.android.island.buildings.PharosBuilding;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.map.MapSecondaryObject;
import com.garsanex.android.island.network.Event;
import com.garsanex.android.island.quest.Quest;
import com.garsanex.android.island.ui.WindowsManager;
import javax.microedition.khronos.opengles.GL10;
import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.opengl.GLResourceHelper;
import com.garsanex.android.island.bonuses.Bonus;
import com.garsanex.android.island.bonuses.BonusDropItem;
import com.garsanex.android.island.buildings.AdminBuilding;
import com.garsanex.android.island.buildings.BusinessHall;
import com.garsanex.android.island.map.BuildingLogicHelper;
import com.garsanex.android.island.services.EnchantService;
import com.garsanex.android.island.services.MapStateService;
import com.garsanex.android.island.ui.InfinityMarathonWindow;
import java.util.TreeSet;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import com.google.gson.Gson;
import com.garsanex.android.common.InstallationId;
import com.garsanex.android.island.ui.PurchaseProductWindow;
import com.garsanex.android.island.ui.WarehouseWindow;
import com.garsanex.android.island.util.GIStatHelper;
import java.io.UnsupportedEncodingException;
import android.graphics.Bitmap;
import com.google.android.gms.games.Games;
import com.garsanex.android.common.RequestManager;
import com.garsanex.android.common.social.RankManager;
import com.garsanex.android.common.social.SocialManager;
import com.garsanex.android.island.buildings.CraftBuilding;
import com.garsanex.android.island.graphics.ShotableScene;
import com.garsanex.android.island.social.SocialHelper;
import com.garsanex.android.island.ui.ScreenshotWindow;
import java.net.URLEncoder;
import org.cocos2d.layers.CCScene;
import org.json.JSONObject;
import android.widget.Toast;
import com.garsanex.android.island.billing.AndroidGoogleAnalyticsManager;
import com.garsanex.android.island.billing.IslandPurchaseManager;
import com.garsanex.android.island.buildings.PierBuilding;
import com.garsanex.android.island.map.MapTouchDelegate;
import com.garsanex.android.island.map.PersonController;
import com.garsanex.android.island.map.WonderGirl;
import com.garsanex.android.island.minigame.GamerPerson;
import com.garsanex.android.island.quest.QuestCondition;
import com.garsanex.android.island.restrictions.Restriction;
import com.garsanex.android.island.services.QuestService;
import android.view.KeyEvent;
import com.garsanex.android.common.notify.NotificationProhibitionSystem;
import com.garsanex.android.island.contracts.Contract;
import com.garsanex.android.island.minigame.match3.Match3Scene;
import com.garsanex.android.island.minigame.splash.SplashScene;
import com.garsanex.android.island.pvp.PvP;
import com.garsanex.android.island.services.MapObjectInfoService;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import android.content.pm.PackageManager;
import android.util.Base64;
import com.garsanex.android.island.buildings.IdolBuilding;
import com.garsanex.android.island.map.Albert;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;

/**
 * Acts as AchievementsLogic's delegate once newGame or loadProfileFromDictionary calls
 * setDelegate(this), so counter changes and unlocked achievements come back through
 * onCounterChanged and onAchievement; as GameService it exposes the session state that other code
 * calls into.
 */
public class Game implements AchievementsLogic.AchievementsDelegate, GameService
{
    public final static boolean VIDEO = true;
    public final static long MAIN_FILE_SIZE = 47141582L;
    public final static int MAIN_FILE_VER = 288;
    public final static long PATCH_FILE_SIZE = 168;
    public final static int PATCH_FILE_VER = 288;
    /**
     * Static, so it outlives any one Game: loadGameFromDictionary sets it from
     * checkForSaveValidity or the profile flag, newGame and resetSecondIsland set it true, and
     * switchIslandPart, canSwitchToPart, canMoveBuildings and startGame read it.
     */
    public static boolean isSecondIslandValid = true;
    /**
     * Set to true by startGame when SaveManager reports the loaded save as updated.
     */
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
    /**
     * Same threshold as the literal 30 in needShowUnlockRegionDialog.
     */
    private static final int UNLOCK_REGION_WARNING_MIN_LIMIT = 30;

    /**
     * Same threshold as the literal 3 in needShowRateItDialog.
     */
    private static final int RATE_IT_MIN_LEVEL = 3;

    /**
     * When true, saveGame returns false at once without touching the save file; volatile so a
     * change made on another thread is seen.
     */
    public static volatile boolean noMoreSaveGame = false;

    /**
     * Saves at or above this version keep every part under "maps"; older ones hold a single "map"
     * dictionary, and both profile loaders test the literal 50.
     */
    private static final int SAVE_VERSION_50 = 50;
    /**
     * From this save version a visited save that lacks a part gets a freshly built one in
     * loadProfileFromShortDictionary, which tests the literal 93.
     */
    public static final int SAVE_VERSION_SECOND_PART = 93;
    /**
     * One day in seconds; checkPvPStela uses the matching 86,400,000 ms when it delays the next
     * walker after a touch.
     */
    private static final int PVP_STELA_WALKER_PERIOD = 24*60*60; // 24h == 1 day

    /**
     * addWalkerWithHp falls back to the same badge file name when the quest supplies no
     * badge_icon.
     */
    private static final String DEFAULT_Q1_1_WALKER_BADGE = "pharos_walker_badge_invitation.png";
    private static final int DEFAULT_Q1_1_WALKER_MODEL = 15;

    public static final int INSTANT_COLLECT_COST = 1;
    public static final int INSTANT_REPAIR_COST = 3;

    public final static float PRECISION_BONUS_TIME = 2.0f;

    /**
     * Every SharedPreferences access here opens this same file by its literal name.
     */
    public static final String PREFS_APPLICATION = "ApplicationPrefsFile";

    /**
     * Handed to SaveManager when it is constructed.
     */
    private final static String APP_HASH_SALT = "IslandDemoAppDelegate";

    public final static String NOTIFY_DETAIL_CHANGED = "NotifyDetailChanged";

    public static final long hash_symbols = 1011775045L;
    public static final long hash_config = 3588839693L;
    public static final long hash_achievements = 2309202207L;

    /**
     * Marathon state: lastMarathon is the TimeSource second of the last claim or reset,
     * marathonDay the count of claimed days, marathonWeek the weekly combo counter modulo 3, and
     * mMarathonReward the reward dictionaries keyed by day index as a string; all four are written
     * by dictionaryForProfile or derived on load.
     */
    int lastMarathon;
    int marathonDay;
    int marathonWeek;
    HashMap<String,HashMap<String, Object>> mMarathonReward = new HashMap<String, HashMap<String, Object>>();
    boolean _shownUnlockRegionDialog;
    /**
     * The modal blocking window; non-null only while shown, so showBlockWindow creates at most
     * one.
     */
    private BlockWindow _blockWindow;
    /**
     * True while another player's island is shown: _guestSave holds that player's short save and
     * _guestId their id, and reCalc, the map capture in dictionaryForProfile and the special
     * person checks skip their work.
     */
    private boolean _isGuestMode = false;
    private HashMap<String, Object> _guestSave;
    private String _guestId;
    /**
     * Set by setNeedUploadSave and cleared by checkNeedUploadSave when it uploads; saved both in
     * the state dictionary and in the profile dictionary.
     */
    private boolean _needUploadSave;
    /**
     * Set by newGame, restored from the save and written back in dictionaryForProfile.
     */
    public boolean mWaitNewGameFlagReceived;
    /**
     * Raised by showBlockWindowDelayed and goHome, lowered by hideBlockWindow and showBlockWindow;
     * a hide that lands before the one-second delay lowers it, and the delayed show then does
     * nothing.
     */
    private volatile boolean _needBlockWindow = false;
    /**
     * Armed by startTimer and disarmed by stopTimer; if the watchdog count reaches zero while it
     * is armed, updateTimer throws on the UI thread.
     */
    private volatile boolean _needCrashApp_SwitchIslandTimerIsOver = false;
    /**
     * True while travelling to another player's island; saveGame refuses to save while it is set.
     */
    public volatile boolean _isGoingTo;

    /**
     * Written by the background thread in updateAID, hence volatile; mAID stays empty until an id
     * has been read with ad tracking allowed.
     */
    private volatile String mAID = "";
    private volatile boolean mAIDEnable = false;

    private boolean isGicShow = false;

    /**
     * The live map of part mMapIndex; the serializing methods throw InvalidStateException when the
     * two indexes disagree.
     */
    private LogicMap mCurrentMap;
    private GameCounters mGameCounters;
    private boolean mGameStarted;
    private HashMap<String, PurchaseBonus> mPurchaseBonuses;
    /**
     * Seconds left on the part-switch watchdog, counted down once a second by updateTimer.
     */
    private long mTimer;
    /**
     * Quest walkers currently on the map; checkWalkersWithHpBar spawns a new batch only when this
     * list is empty.
     */
    private ArrayList<VisitorBoss> mWalkersWithHpArray;

    MapTouchStaff mPvPStelaWalker = null;
    /**
     * Wall-clock millisecond before which checkPvPStela spawns no stela walker; 0 allows one at
     * once.
     */
    private Long mNextPvPStelaWalkerTime = 0L;

    /**
     * Serialized island data: "mapN" holds a part's dictionary, "mapNMeta" its activation flags
     * and extra building limits, and "guest" scratch data for visits. The whole object is saved
     * under "maps" and replaced on load.
     */
    private HashMap<String, HashMap<String, Object>> maps = new HashMap<String, HashMap<String, Object>>();
    /**
     * Notification tasks by name; adding under an existing name replaces the old task, and every
     * stored task is scheduled again on each scheduleNotifications.
     */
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


    /**
     * The payment upload in flight; while it is non-null sendPaymentsFromUIThread starts no other
     * request, and both result handlers clear it.
     */
    private RetryRequest mSender;
    /**
     * Passed to every MapFactory and reset by setMapIndex, so setMap has to be called before the
     * first part switch or profile load.
     */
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

    private int _buySumm; //цена покупки, используется для оповещения
    private float _speed;
    private float _purchaseMult;
    private float mPurchaseMultMoney1;
    private float mPurchaseMultMoney2;
    /**
     * Index of the live part, or -1 before any; callers set it to -1 to make setMapIndex rebuild
     * the map even for the same index.
     */
    private int mMapIndex;

    /**
     * Camera state of a part at the moment it was left: layer position, scale and the
     * WindowsManager orientation at that time.
     */
    private class MapPosition
    {
        CGPoint pos;
        int orientation;
        float scale;
    }

    /**
     * One slot per part; a null slot means the part is entered scrolled to its anchor building.
     */
    private MapPosition[] mSavedMapPosition;
    /**
     * Bit set edited by setSpecialFlags and resetSpecialFlags; bit 16 is set by a type 2 restore
     * and reported as "restore" by uploadMicroSave.
     */
    private int _specialFlags;

    private ProfileState mCommonState;


    /**
     * Factories for parts 0, 1 and 2 in that order, so a part index selects its factory directly.
     */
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

    /**
     * Single-thread executor that drives the watchdog; created by startTimer and shut down by
     * stopTimer or when the count reaches zero.
     */
    private ScheduledThreadPoolExecutor mExecutor;

    private NotificationObserver _timeCheatObserver;
    private NotificationObserver _showMessageObserver;
    private NotificationObserver _showBlockWindowObserver;
    private NotificationObserver _hideBlockWindowObserver;
    private NotificationObserver _orientationChanged;

    /**
     * Purchase data keyed by product id: handleCustomPurchase reads an Integer amount for type 2
     * purchases and a ticket dictionary with items for type 5.
     */
    private HashMap<String, Object> _eventPiastrePurchases;
    public HashMap<String, Object> getEventPiastrePurchase() { return _eventPiastrePurchases; }

    private VarChecker _checker;
    public VarChecker getVarChecker() { return _checker; }

    public final static boolean BUFFS_ENABLED = true;

    private RemoteServiceHelper mRemoteServiceHelper;
    private NotificationHelper mNotifyHelper;

    /**
     * Set from the app's build version in the constructor, written into every save, and used by
     * checkSaveVer to refuse saves from newer builds.
     */
    private static int CURRENT_SAVE_VERSION;

    private static final String base64EncodedPublicKey =
        "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAuLRt7S9A/2HaCfobLTCJekH2K11p8ohyRKeE/+8H/2TKuXknhxO04EN6DJx6slqRxcb+wyG+zMhfdkv1DIoC9Mqy6F0hmQ4TRJKhPSlinewZi8nXSvIofboi7S4oA8sarNTxgu5bIlX/f773Lr8NlvcXkWtfy0S0bRUaP+lKc2ANbNBL3istTCYE/ptc7ExXO0kMxtUffX5QifGv7iQWV+VRZKE8bM8XDc/2CnP9zWdoj7IpW9IMGRHk1l5yMdJlQVDMFBSaBiJnVwIU2dJrLwAA5z92ZH95NVj4Z+c4zKHEdijiaZ2a+8tKU2Xy0geQTxcjLz4wTK5mVFbc9RkD0wIDAQAB";

    /**
     * Needs CCDirector's activity to exist already. Creates the managers in a fixed order,
     * registers most with ServiceLocator (the chests, expand label and treasure map managers are
     * kept only in fields), wires the notification observers, binds the notification helper and
     * starts the advertising id lookup. No map is created here; that happens in startGame through
     * newGame or the profile load.
     */
    public Game()
    {
        Activity activity = CCDirector.sharedDirector().getActivity();
        // Saves written by this build carry this number as their version.
        CURRENT_SAVE_VERSION = AndroidHelpers.getBuildVersion( activity );
        mSavedMapPosition = new MapPosition[3];
		_buySumm = 0;
		_speed = 1;
        _purchaseMult = 1;
        mPurchaseMultMoney1 = 1;
        mPurchaseMultMoney2 = 1;
        // -1 so the first setMapIndex call for part 0 builds a map.
        mMapIndex = -1;
        _specialFlags = 0;
        mCommonState = new ProfileState();

        mMapFactories = new ArrayList<MapFactory>();
        mMapFactories.add( new Map1Factory() );
        mMapFactories.add( new Map2Factory() );
        mMapFactories.add( new Map3Factory() );

        mSaveManager = new SaveManager( activity, APP_HASH_SALT );

        // Counts each construction of Game as one launch.
        AchievementsLogic.sharedLogic().addValue(1L, "counter_launch_times");
        _payments = new ArrayList<HashMap<String, Object>>();

        _bonusManager = new BonusManager();
        ServiceLocator.register(_bonusManager);

        _enchantManager = new EnchantManager();
        ServiceLocator.register(_enchantManager);


        _eventManager = new EventManager();
        ServiceLocator.register(_eventManager);

        _chestsManager = new ChestsManager();
        // postInit runs right after construction for these two managers; newGame does the same
        // when it has to recreate them.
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

        // The helper exists only when GPS is enabled; the setup below and every later use check
        // the same condition.
        if (GpsHelper.isGpsEnabled()) {
            mGpsHelper = new GpsHelper(activity);
        }
        // Setup failures are printed and otherwise ignored.
        try {
            if (GpsHelper.isGpsEnabled()) {
                mGpsHelper.setup(new GpsHelper.GameHelperListener() {
                    @Override
                    public void onSignInFailed() {
                        Log.d("gps", "onSignInFailed()");
                        // The failure reason can be null, so it is logged only when present.
                        GpsHelper.SignInFailureReason fail = mGpsHelper.getSignInError();
                        if (fail != null) {
                            Log.e("gps", fail.toString());
                        }
                        NotificationCenter.defaultCenter().postNotification("NotifyGpsStateChanged", null, null);
                    }

                    @Override
                    public void onSignInSucceeded() {
                        Log.d("gps", "onSignInSucceeded()");
                        // After sign-in, achievements are synced and leaderboard scores uploaded
                        // before listeners hear of the state change.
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
        // Seasonal windows are looked up by these keys through the WindowManager.
        manager.registerWindowShowable("halloween", new HalloweenWindowShowable());
        manager.registerWindowShowable("thanksgiving_day", new ThanksgivingWindowShowable());
        manager.registerWindowShowable("xmas", new ChristmasWindowShowable());

        // Each observer is kept in a field and stays registered for the life of the object.
        _timeCheatObserver = new NotificationObserver( "NotificationTimecheatDetected" ) {
            public void onMessage(Object obj, Object msgObj) {
                WindowUtils.showTimeCheatWarning( TimeSource.instance().timeCheatsCount() );
            }
        };

        NotificationCenter.defaultCenter().addObserver(_timeCheatObserver);

        _showMessageObserver = new NotificationObserver( "ActionShowMessage" ) {
            public void onMessage(Object obj, Object msgObj) {
                // The message object must be a HashMap of showMessage parameters.
                showMessage((HashMap)msgObj);
            }
        };
        NotificationCenter.defaultCenter().addObserver(_showMessageObserver);

        _showBlockWindowObserver = new NotificationObserver( "ActionSocRequestStarted" ) {
            public void onMessage(Object obj, Object msgObj) {
                // A social request start shows the blocking window after a delay; the request
                // object is passed on so the window's cancel button can cancel it.
                showBlockWindowDelayed(null, msgObj);
            }
        };
        NotificationCenter.defaultCenter().addObserver(_showBlockWindowObserver);

        _hideBlockWindowObserver = new NotificationObserver( "ActionSocRequestFinished" ) {
            public void onMessage(Object obj, Object msgObj) {
                // A null message closes the window, Boolean true only hides its cancel button, and
                // any other message is ignored.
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

        // Bound here and unbound in onDestroy.
        mNotifyHelper = new NotificationHelper(activity);
        mNotifyHelper.bind();

        _checker = new VarChecker(CCDirector.theApp);

        // Starts the background advertising id lookup; getAID returns an empty string until it
        // finishes.
        updateAID();
    }

    // Reads the advertising id in the background; it is kept only when ad tracking is not limited.
    public void updateAID()
    {
        // The lookup runs on a fresh thread because the advertising id client call blocks; on any
        // caught failure both fields keep their previous values.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(CCDirector.sharedDirector().getActivity());
                    if (info != null) {
                        // mAID is only replaced while tracking is allowed, so after a later
                        // opt-out it still holds the earlier id; getAID hides it through
                        // mAIDEnable.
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
     * Returns the stored id even when tracking became limited after an earlier read; empty if no
     * id was ever read.
     */
    public String getAIDWithoutCheck()
    {
        return mAID;
    }

    /**
     * Empty string unless the last lookup found ad tracking allowed.
     */
    public String getAID()
    {
        if (mAIDEnable) {
            return mAID;
        }
        return "";
    }

    /**
     * Delegates to getAID and turns any exception into an empty string.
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
     * Part 0 is always active; other parts need an "activated" key in their meta. The expression
     * groups as (meta != null && key present) || index 0. Calling it also creates an empty
     * "mapNMeta" entry through getMapMeta, and that entry is saved with maps.
     */
    public boolean isMapActive(int mapIndex)
    {
        HashMap<String, Object> meta = getMapMeta(mapIndex);
        return meta != null && meta.containsKey("activated") || mapIndex == 0;
    }

    /**
     * Same test for the water region flag, again always true for part 0.
     */
    public boolean isWaterRegionMapActive(int mapIndex)
    {
        HashMap<String, Object> meta = getMapMeta(mapIndex);
        return meta != null && meta.containsKey("activatedWaterRegion") || mapIndex == 0;
    }

    /**
     * Part 0 returns -1 and indexes past the factory list return 0. Otherwise the factory's
     * initial count for the region is raised by the stored "buildingsLimit_rR" extra: an initial
     * 20 with an extra of 5 gives 25. getMapMeta creates the meta when it is missing.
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
     * Stores the extra amount that getMapBuildingsLimit adds to the factory's initial count, not
     * the total limit.
     */
    public void setMapBuildingsLimit(int mapIndex, int limit, int region)
    {
        getMapMeta(mapIndex).put("buildingsLimit_r" + String.valueOf(region), limit);
    }

    /**
     * Reports only whether the part has serialized data in maps; region is not consulted.
     */
    private boolean checkBuildingsCount(int mapIndex, int region)
    {
        return maps.get("map" + mapIndex) != null;
    }

    /**
     * Part 0 can always be entered. Another part must be active and isSecondIslandValid true; for
     * a non-zero region it must also have serialized data.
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

    /**
     * Building moves follow the same validity flag as switching to part 1.
     */
    public boolean canMoveBuildings()
    {
        return isSecondIslandValid;
    }

    /**
     * These flags live in the part's meta dictionary and are saved with maps.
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
        // Keys look like "map1Meta"; the new dictionary is stored in maps so flags set on it
        // persist.
        String key = String.format("map%dMeta", Integer.valueOf(mapIndex));
        HashMap<String, Object> meta = maps.get(key);
        if (meta == null) {
            meta = new HashMap<String, Object>();
            maps.put(key, meta);
        }
        return meta;
    }

    /**
     * The next switch into that part scrolls to its anchor building instead of restoring the old
     * camera.
     */
    public void resetSavedMapPosition(int mapIndex)
    {
        if (mapIndex < mSavedMapPosition.length) {
            mSavedMapPosition[mapIndex] = null;
        }
    }

    /**
     * Cycles 0 to 1 to 2 and back to 0, starting from the current part.
     */
    public boolean switchIslandPart()
    {
        return switchIslandPart((mMapIndex + 1) % 3);
    }

    private static final int RATE_IT_NEXT_TRY = 172800; // 48 часов

    /**
     * Upper bound on rate prompts counted in the "rateItCount" preference.
     */
    private static final int RATE_IT_MAX_COUNT = 7;

    /**
     * Callback run by switchIslandPartAutoRenewSecondIsland after the new part is loaded and
     * NotifyMapLoaded is posted.
     */
    public interface MapSwitchDelegate {
        void run();
    }

    /**
     * Returns false when it only shows the repair prompt or refuses because placing mode is on;
     * otherwise it switches at once and returns true, even if the switch itself bails out during
     * the tutorial. The prompt appears only in own play, for target part 1 with an invalid second
     * island; the chosen button then switches on the GL thread with or without resetting part 1.
     */
    @Override
    public boolean switchIslandPart(final int index)
    {
        boolean ret = true;

        // Any index is folded into 0..2.
        final int idx = index % 3;

        if(!_isGuestMode && idx == 1 && !isSecondIslandValid)
        {
            // No prompt while a building is being placed; the call simply fails.
            if(MapPlacingLayer.instance().mode() != 0) return false;

            AlertLayer.OnClickListener okAction = new AlertLayer.OnClickListener() {
                @Override
                public void onClick() {
                    switchIslandPartAutoRenewSecondIslandGl(idx, true);
                }
            };

            AlertLayer.OnClickListener cancelAction = new AlertLayer.OnClickListener() {
                @Override
                public void onClick() {
                    switchIslandPartAutoRenewSecondIslandGl(idx, false);
                }
            };

            AlertLayer.showAlert(getStringById("warningTitleText"), getStringById("non_valid_second_island_apply_repair"), getStringById("non_valid_repair_button_text"), okAction, getStringById("non_valid_not_repair_button_text"), cancelAction, null);

            ret = false;
        }
        else
        {
            switchIslandPartAutoRenewSecondIsland(idx, false);
        }

        return ret;
    }

    /**
     * The three Gl variants queue the switch on the GL thread through GLResourceHelper and differ
     * only in passing a scroll target or a completion delegate.
     */
    @Override
    public void switchIslandPartAutoRenewSecondIslandGl(final int index, final boolean needResetPart, final Object target) {
        GLResourceHelper.sharedHelper().perform(new GLResourceHelper.GLResorceTask() {
            @Override
            public void perform(GL10 gl10) {
                switchIslandPartAutoRenewSecondIsland(index, needResetPart, target, null);
            }
        });
    }

    @Override
    public void switchIslandPartAutoRenewSecondIslandGl(final int index, final boolean needResetPart) {
        GLResourceHelper.sharedHelper().perform(new GLResourceHelper.GLResorceTask() {
            @Override
            public void perform(GL10 gl10) {
                switchIslandPartAutoRenewSecondIsland(index, needResetPart, null, null);
            }
        });
    }

    @Override
    public void switchIslandPartAutoRenewSecondIslandGl(final int index, final boolean needResetPart, final MapSwitchDelegate delegate) {
        GLResourceHelper.sharedHelper().perform(new GLResourceHelper.GLResorceTask() {
            @Override
            public void perform(GL10 gl10) {
                switchIslandPartAutoRenewSecondIsland(index, needResetPart, null, delegate);
            }
        });
    }

    public void switchIslandPartAutoRenewSecondIsland(final int index, boolean needResetPart) {
        switchIslandPartAutoRenewSecondIsland(index, needResetPart, null, null);
    }

    /**
     * Does nothing until the tutorial is over. Otherwise it disables touch input, schedules the
     * blocking window and arms the watchdog, loads the target part, then hides the window, stops
     * the watchdog and re-enables touches. In guest mode the part comes from the visited save; in
     * own mode the live map is serialized into maps first, the target is rebuilt through
     * setMapIndex and filled from cache or built fresh, and camera, totals, counters and quests
     * are updated. The watchdog is disarmed only by the stopTimer call at the end.
     */
    public void switchIslandPartAutoRenewSecondIsland(final int index, boolean needResetPart, Object target, MapSwitchDelegate delegate)
    {
        if(!TutorialController.sharedController().isOver()) return;

        int oldIndex = ServiceLocator.getGameService().getCurrentMapIndex();

        int idx = index % 3;

        // Walkers of the part being left are forgotten; checkWalkersWithHpBar respawns them on
        // part 0.
        if(mWalkersWithHpArray != null)
        {
            mWalkersWithHpArray.clear();
        }

        // Touch input stays off for the whole switch so nothing acts on a half-loaded map.
        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
        // Shown only after a one-second delay, so fast switches never show it.
        showBlockWindowDelayed(CCDirector.sharedDirector().getActivity().getString(R.string.otherPartLoadingText), null);
        // If stopTimer is not reached within 120 seconds, updateTimer throws on the UI thread.
        startTimer();

        if(_isGuestMode)
        {
            if(_guestSave != null)
            {
                // Before another part of the visited island is loaded, the bridge's global data is
                // saved from the current map.
                BridgeBuilding bridge = (BridgeBuilding) mCurrentMap.getBuildings().get("bridge");
                if(bridge != null) bridge.saveGlobalData();
                loadProfileFromShortDictionary(_guestSave, idx);
            }
        }
        else
        {
            NotificationCenter.defaultCenter().postNotification("NotifyIslandLoading", null, null);

            // The live map is serialized before setMapIndex releases it; the next check confirms
            // it belongs to mMapIndex.
            HashMap<String, Object> mapData = mCurrentMap.dictionary();

            if(mMapIndex != mCurrentMap.getMapIndex())
            {
                throw new InvalidStateException(String.format("wrong map idx's: %d != %d", mMapIndex, mCurrentMap.getMapIndex()));
            }

            maps.put("map" + mMapIndex, mapData);

            // The camera of the part being left is stored so returning to it restores the view.
            if(mMapIndex < mSavedMapPosition.length)
            {
                MapLayer mapLayer = MainScene.instance().getMapLayer();
                mSavedMapPosition[mMapIndex] = new MapPosition();
                mSavedMapPosition[mMapIndex].pos = mapLayer.getPosition();
                mSavedMapPosition[mMapIndex].scale = mapLayer.getScale();
                mSavedMapPosition[mMapIndex].orientation = WindowsManager.orientation();
            }

            // A fresh map is built when the target has no cached data, or when part 1 must be
            // reset. Example: the first trip to part 2 finds no "map2", so resetIfNoCachedData is
            // true; a trip back to part 0 finds "map0" and loads it.
            boolean resetIfNoCachedData = !maps.containsKey("map" + idx) || (idx == 1 && needResetPart);
            setMapIndex(idx, resetIfNoCachedData);

            if(resetIfNoCachedData)
            {
                // A fresh map still pulls the data shared between parts before part 1 may be
                // reset.
                mCurrentMap.loadSharedData();

                if(needResetPart)
                {
                    resetSecondIsland();
                }
            }
            else
            {
                // Same index check before the cached data is loaded into the new map.
                if(idx != mCurrentMap.getMapIndex())
                {
                    throw new InvalidStateException(String.format("wrong map idx's: %d != %d", idx, mCurrentMap.getMapIndex()));
                }
                mCurrentMap.loadFromDictionary(maps.get("map" + idx));
            }

            // Part 0 respawns quest walkers and special persons, which only exist there; part 1
            // unloads tourists at the bridge coordinate.
            if(mMapIndex == 0)
            {
                if(ServiceLocator.getQuestService().isQuestActive("quest_pharos_upgrade1_1"))
                {
                    checkWalkersWithHpBar("quest_pharos_upgrade1_1");
                }

                checkWonderGirl();
                checkGamePerson();
            }
            else
            if(mMapIndex == 1)
            {
                mCurrentMap.touristsUnload(Constants.BRIDGE_COORD);
            }

            // Each part has an anchor building: admin on part 0, bridge on part 1, pier_3 on part
            // 2.
            if(mMapIndex < mSavedMapPosition.length)
            {
                String buildingName = "admin";
                if(mMapIndex == 1)
                {
                    buildingName = "bridge";
                }
                else
                if(mMapIndex == 2)
                {
                    buildingName = "pier_3";
                }

                MapLayer mapLayer = MainScene.instance().getMapLayer();

                // First visit, or after resetSavedMapPosition: scroll to the anchor.
                if(mSavedMapPosition[mMapIndex] == null)
                {
                    mapLayer.scrollTo(mCurrentMap.getBuildings().get(buildingName));
                }
                else
                {
                    // Scale is restored first so a target scroll happens at the saved zoom.
                    mapLayer.setScale(mSavedMapPosition[mMapIndex].scale);

                    if(target != null)
                    {
                        // A String target names a building and a CGPoint is a position; lookup
                        // failures are only printed.
                        try {
                            if(target instanceof String)
                            {
                                Building b = mCurrentMap.getBuildings().get((String) target);
                                mapLayer.scrollTo(b);
                            }
                            else
                            if(target instanceof CGPoint)
                            {
                                mapLayer.scrollTo((CGPoint)target);
                            }

                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    else
                    {
                        CGPoint pos = mSavedMapPosition[mMapIndex].pos;
                        float scale = mSavedMapPosition[mMapIndex].scale;
                        int orientation = mSavedMapPosition[mMapIndex].orientation;

                        // checkScroll may adjust the saved scale for the saved position before the
                        // position is applied.
                        mapLayer.setScale(mapLayer.checkScroll(pos, scale));
                        mapLayer.setPosition(pos);

                        // If the device orientation changed since the part was left, the position
                        // is corrected for it.
                        if(orientation != WindowsManager.orientation())
                        {
                            mapLayer.checkOrientationPosition(null);
                        }
                    }

                    mapLayer.checkScaleChanged();
                }
            }
            // Bonuses and luxury are recomputed for the new combination of live and serialized
            // parts.
            reCalc();

            // Counts a bridge transfer whenever part 1 is active and either the source or the
            // target is part 1; the helicopter counter does the same for part 2.
            if(isMapActive(1) && (oldIndex == 1 || index == 1))
            {
                AchievementsLogic.sharedLogic().addValue(1, "count_bridge_transfers");
            }

            if(isMapActive(2) && (oldIndex == 2 || index == 2))
            {
                AchievementsLogic.sharedLogic().addValue(1, "count_helicopter_transfers");
            }

            // Listeners receive the new part index as the message object.
            NotificationCenter.defaultCenter().postNotification("NotifyMapLoaded", null, mMapIndex);

            if(delegate != null)
            {
                delegate.run();
            }

            // Quests are told the game started again after each switch.
            mQuestsManager.onGameStarted();
        }

        hideBlockWindow();
        stopTimer();

        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(true);
    }

    /**
     * Works only on part 1: clears the cells at x 119, y 72..82 and at x 120, y 72..75 through
     * removeObjectAtCoord.
     */
    private void clearBadMapRegSecondPart()
    {
        if(mMapIndex != 1) return;

        int x = 119;
        for(int y=72; y<=82; y++)
        {
            removeObjectAtCoord(new CellCoord(x, y));
        }

        x = 120;
        for(int y=72; y<=75; y++)
        {
            removeObjectAtCoord(new CellCoord(x, y));
        }
    }

    /**
     * A present standing on the cell goes back to the stored gifts, any other building to the
     * warehouse as a special building; either way it is removed from the logic map and from the
     * scene. Non-building objects are left alone.
     */
    private void removeObjectAtCoord(CellCoord coord)
    {
        MapObject mapObject = mCurrentMap.objectAt(coord);
        if(mapObject != null && mapObject instanceof Building)
        {
            Building building = (Building) mapObject;
            if(building.isPresent())
            {
                ServiceLocator.getSocial().gifts().addStoredGift(mapObject.name());
                mCurrentMap.removeObject(mapObject);
                mapObject.removeSelf();
            }
            else
            {
                ServiceLocator.getWarehouse().storeSpecialBuilding(building, true);
                mCurrentMap.removeObject(mapObject);
                mapObject.removeSelf();
            }
        }
    }

    /**
     * Only when part 1 is live and both the static flag and the profile flag say it is invalid,
     * rebuilds part 1 progress on the freshly created map: regions are unlocked again from
     * finished and active quests, the lighthouse is restored, chests and expand labels cleared,
     * borders redrawn and energy and staff recomputed. It ends by marking the second island valid
     * in both places.
     */
    private void resetSecondIsland()
    {
        // Drops any cached part 1 data, which the fresh part 1 built by the caller replaces.
        ServiceLocator.getGameService().getMapsData().remove("map1");

        if(getCurrentMapIndex() == 1 && !isSecondIslandValid && !ServiceLocator.getProfileState().getSecondIslandValidFlag())
        {
            // Finished quests map to regions: bridge_upgrade1_3 unlocks 1 (and 2 when region 2 is
            // locked and a pharos repair quest runs), bridge_upgrade2_3 unlocks 2..4,
            // bridge_upgrade3_5 unlocks 2..8 and pharos_repair3 unlocks 2.
            for(String questName : ServiceLocator.getQuestService().getFinishedQuests())
            {
                if(questName.equals("quest_bridge_upgrade1_3"))
                {
                    ServiceLocator.getRegions().regionUnlock(1, false);

                    if(!ServiceLocator.getRegions().regionIsUnlocked(2))
                    {
                        if(ServiceLocator.getQuestService().isQuestActive("quest_pharos_repair1") ||
                                ServiceLocator.getQuestService().isQuestActive("quest_pharos_repair2") ||
                                ServiceLocator.getQuestService().isQuestActive("quest_pharos_repair3"))
                        {
                            ServiceLocator.getRegions().regionUnlock(2, false);
                        }
                    }
                }

                if(questName.equals("quest_bridge_upgrade2_3"))
                {
                    ServiceLocator.getRegions().regionUnlock(2, false);
                    ServiceLocator.getRegions().regionUnlock(3, false);
                    ServiceLocator.getRegions().regionUnlock(4, false);
                }
                if(questName.equals("quest_bridge_upgrade3_5"))
                {
                    ServiceLocator.getRegions().regionUnlock(2, false);
                    ServiceLocator.getRegions().regionUnlock(3, false);
                    ServiceLocator.getRegions().regionUnlock(4, false);
                    ServiceLocator.getRegions().regionUnlock(5, false);
                    ServiceLocator.getRegions().regionUnlock(6, false);
                    ServiceLocator.getRegions().regionUnlock(7, false);
                    ServiceLocator.getRegions().regionUnlock(8, false);
                }
                if(questName.equals("quest_pharos_repair3"))
                {
                    ServiceLocator.getRegions().regionUnlock(2, false);
                }
            }

            // Active quests unlock what their stage needs: bridge stage 2 quests open regions
            // 2..4, stage 3 quests open 2..8, and a pharos repair quest opens region 2 and unlocks
            // the lighthouse building.
            for(Quest quest : ServiceLocator.getQuestService().getActiveQuests())
            {
                if(quest.getName().equals("quest_bridge_upgrade2_1") ||
                        quest.getName().equals("quest_bridge_upgrade2_2") ||
                        quest.getName().equals("quest_bridge_upgrade2_3"))
                {
                    ServiceLocator.getRegions().regionUnlock(2, false);
                    ServiceLocator.getRegions().regionUnlock(3, false);
                    ServiceLocator.getRegions().regionUnlock(4, false);
                }
                if(quest.getName().equals("quest_bridge_upgrade3_1") ||
                        quest.getName().equals("quest_bridge_upgrade3_2") ||
                        quest.getName().equals("quest_bridge_upgrade3_3") ||
                        quest.getName().equals("quest_bridge_upgrade3_4") ||
                        quest.getName().equals("quest_bridge_upgrade3_5"))
                {
                    ServiceLocator.getRegions().regionUnlock(2, false);
                    ServiceLocator.getRegions().regionUnlock(3, false);
                    ServiceLocator.getRegions().regionUnlock(4, false);
                    ServiceLocator.getRegions().regionUnlock(5, false);
                    ServiceLocator.getRegions().regionUnlock(6, false);
                    ServiceLocator.getRegions().regionUnlock(7, false);
                    ServiceLocator.getRegions().regionUnlock(8, false);
                }
                if(quest.getName().equals("quest_pharos_repair1") ||
                        quest.getName().equals("quest_pharos_repair2") ||
                        quest.getName().equals("quest_pharos_repair3"))
                {
                    ServiceLocator.getRegions().regionUnlock(2, false);

                    PharosBuilding pharos = (PharosBuilding) ServiceLocator.getMap().getBuildings().get("pharos");
                    if(pharos != null)
                    {
                        pharos.unlock();
                    }
                }
            }

            // Once the pharos_stage1 achievement is held, the lighthouse is both unlocked and
            // activated.
            if(AchievementsLogic.sharedLogic().isUnlocked("pharos_stage1"))
            {
                PharosBuilding pharos = (PharosBuilding) ServiceLocator.getMap().getBuildings().get("pharos");
                if(pharos != null)
                {
                    pharos.unlock();
                    pharos.activate();
                }
            }

            ServiceLocator.getGameService().getChestsManager().reset(1);
            ServiceLocator.getGameService().getChestsManager().resetWaterChestTime();

            ServiceLocator.getGameService().getExpandLabelManager().clearExpand("1");
            ZoneBorderLayer.instance.drawBorder();

            // From here on, switches to part 1 no longer show the repair prompt.
            isSecondIslandValid = true;
            ServiceLocator.getProfileState().setSecondIslandValidFlag(isSecondIslandValid);

            recalcEnergy();
            recalcStaff();

            // Completes an active waterChest2ndPart event and notifies listeners.
            Event e = ServiceLocator.getEvents().getActiveEventByType("waterChest2ndPart");
            if(e != null)
            {
                e.setStatus(Event.EVENT_STATUS_COMPLETED);
                ServiceLocator.getEvents().notifyEvents();
            }
        }
    }

    /**
     * Rebuilds only when index differs from mMapIndex, which is why callers set mMapIndex to -1
     * first to force a rebuild. Order: reset the shared Map, release the old LogicMap, reset quest
     * activators and register the treasure and event activators again, create the map with
     * noCachedData, hook the per-second quest update, register the map with ServiceLocator and
     * post NotifyMapSwitched with it.
     */
    public void setMapIndex(int index, boolean noCachedData)
    {
        if(mMapIndex != index)
        {
            mMapIndex = index;
            _map.resetAll();

            if(mCurrentMap != null)
            {
                mCurrentMap.release();
            }
            mQuestsManager.resetActivators();
            mTreasureMapsManager.registerActivator();
            ServiceLocator.getEvents().registerUniversalActivator();

            mCurrentMap = mMapFactories.get(mMapIndex).createMap(_map, noCachedData);
            // Quest progress is checked once per map second through this secondary object; the
            // other two hooks are empty.
            mCurrentMap.addSecondaryObject(new MapSecondaryObject() {
                @Override
                public void updatePerSecond() {
                    mQuestsManager.update();
                }

                @Override
                public void reset() {
                }

                @Override
                public void update(float delta) {
                }
            });
            ServiceLocator.register(mCurrentMap);
            NotificationCenter.defaultCenter().postNotification("NotifyMapSwitched", null, mCurrentMap);
        }
    }

    /**
     * Returns the serialized copy, so for the live part it reflects the state at the last switch
     * or save; null if the part was never serialized.
     */
    @Override
    public HashMap<String, Object> getMapData(int index) {
        return maps.get("map" + index);
    }

    /**
     * Returns the live object, not a copy; callers such as resetSecondIsland change it in place.
     */
    @Override
    public HashMap<String, HashMap<String, Object>> getMapsData()
    {
        return maps;
    }

    /**
     * Created on first request and dropped by removeGuestMapsData.
     */
    @Override
    public HashMap<String, Object> getGuestMapsData()
    {
        HashMap<String, Object> dict = maps.get("guest");
        if(dict == null)
        {
            dict = new HashMap<String, Object>();
            maps.put("guest", dict);
        }
        return dict;
    }

    public void removeGuestMapsData()
    {
        maps.remove("guest");
    }

    /**
     * Opens the app's store page through a market intent, then marks rateItUsed so
     * needShowRateItDialog never prompts again until newGame clears the flag.
     */
    @Override
    public void rateIt()
    {
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+CCDirector.theApp.getPackageName()));
        CCDirector.theApp.startActivity(marketIntent);
        SharedPreferences prefs = CCDirector.sharedDirector().getActivity().getSharedPreferences("ApplicationPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("rateItUsed", true);
        ed.commit();
        GameCounters.instance().addValue(1, "counter_rate_game");
    }

    @Override
    public void checkForUnlockRegionDialog()
    {
        if (needShowUnlockRegionDialog())
        {
            showUnlockRegionDialog();
        }
    }

    /**
     * Resolves a string resource by name; the int overload below resolves by resource id.
     */
    public static String getStringById(String id)
    {
        return AndroidHelpers.getStringById(CCDirector.theApp, id);
    }

    public static String getStringById(int id)
    {
        return AndroidHelpers.getStringById(CCDirector.theApp, id);
    }

    /**
     * Text comes from "text" or, failing that, from the resource named by "textId"; the title
     * likewise from "title" or "titleId". Nothing is shown unless both resolve, so a message with
     * only "textId" shows no alert.
     */
    public void showMessage(HashMap<String, Object> params)
    {
        String _text = (String)params.get("text");
        if(_text == null)
        {
            String id = (String)params.get("textId");
            if(id != null) _text = getStringById(id);
        }

        String _title = (String)params.get("title");

        if(_title == null)
        {
            String id = (String)params.get("titleId");
            if(id != null) _title = getStringById(id);
        }

        if(_text != null && _title != null)
        {
            AlertLayer.showAlert(_title, _text, CCDirector.sharedDirector().getActivity().getString(R.string.buttonCloseText), null);
        }
    }

    /**
     * Creates the window only when none is shown and it is still wanted, then lowers
     * _needBlockWindow so later delayed calls do nothing. A cancel handler exists only when
     * userInfo is given; pressing it clears _isGoingTo, forgets the window and calls cancel on
     * userInfo cast to Cancelable.
     */
    private void showBlockWindow(String text, Object userInfo)
    {
        if(_blockWindow == null && _needBlockWindow)
        {
            BlockWindow.OnClickListener onClose = null;

            if(userInfo != null)
            {
                onClose = new BlockWindow.OnClickListener()
                {
                    public void onClick()
                    {
                        _isGoingTo = false;
                        Cancelable _userInfo = (Cancelable)userInfo;
                        _blockWindow = null;

	                    if(_userInfo != null) _userInfo.cancel();
                    }
                };
            }

            _needBlockWindow = false;
            _blockWindow = new BlockWindow(onClose, text);
        }
    }

    /**
     * Lowers the flag first so a show still waiting on its delay is dropped, then dismisses any
     * visible window.
     */
    private void hideBlockWindow()
    {
        _needBlockWindow = false;
        if(_blockWindow != null)
        {
            _blockWindow.dismiss();
            _blockWindow = null;
        }
    }

    /**
     * Shows the prompt and stamps "rateItLastTry" with the current TimeSource second, which
     * needShowRateItDialog compares against.
     */
    @Override
    public void showRateItDialog()
    {
        String titleText = CCDirector.theApp.getString(R.string.rateTitleText);
        String mainText = CCDirector.theApp.getString(R.string.rateText_android);
        String buttonNoText = CCDirector.theApp.getString(R.string.buttonNoThanksText);

        AlertLayer.showAlert(titleText, mainText, CCDirector.theApp.getString(R.string.buttonRateItText),
                new AlertLayer.OnClickListener()
                {
                    public void onClick()
                    {
                        rateIt();
                    }
                },
                buttonNoText, null);

        int currentUnixTime = (int) TimeSource.timeStatic();
        SharedPreferences prefs = CCDirector.sharedDirector().getActivity().getSharedPreferences("ApplicationPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("rateItLastTry", currentUnixTime);
        ed.commit();
    }

    /**
     * Prompts only when the user never rated, fewer than seven prompts were counted, the level is
     * at least 3 and more than 172800 seconds passed since the last try. Example: a last try at
     * second 1000 allows the next prompt only once the time exceeds 173800.
     */
    private boolean needShowRateItDialog()
    {
        SharedPreferences prefs = CCDirector.sharedDirector().getActivity().getSharedPreferences("ApplicationPrefsFile", Context.MODE_PRIVATE);
        int counter = prefs.getInt("rateItCount", 0);
        boolean rateItUsed = prefs.getBoolean("rateItUsed", false);
        boolean ret = !rateItUsed;

        if(counter >= RATE_IT_MAX_COUNT) ret = false;

        if (ret)
        {
            ret = mCommonState.getLevel() >= 3;

            if(ret)
            {
                int lastTryUnixTime = prefs.getInt("rateItLastTry", 0);
                int currentUnixTime = (int)TimeSource.timeStatic();
                ret = currentUnixTime > lastTryUnixTime + RATE_IT_NEXT_TRY;
            }
        }
        return ret;
    }

    private void checkForRateItDialog()
    {
        // After an app update the count is clamped to 5, so a user who already reached the limit
        // of 7 gets up to two more prompts.
        if(mSaveManager.isUpdated())
        {
            SharedPreferences prefs = CCDirector.sharedDirector().getActivity().getSharedPreferences("ApplicationPrefsFile", Context.MODE_PRIVATE);
            int counter = Math.min(5, prefs.getInt("rateItCount", 0));

            SharedPreferences.Editor ed = prefs.edit();
            ed.putInt("rateItCount", counter);
            ed.commit();
        }

        if(needShowRateItDialog())
        {
            SharedPreferences prefs = CCDirector.sharedDirector().getActivity().getSharedPreferences("ApplicationPrefsFile", Context.MODE_PRIVATE);
            // The count is raised before the prompt is shown, so a dismissed prompt still counts.
            int gamesCount = prefs.getInt("rateItCount", 0);

            SharedPreferences.Editor ed = prefs.edit();
            ed.putInt("rateItCount", gamesCount + 1);
            ed.commit();

            showRateItDialog();
        }
    }


    /**
     * Keeps reward entries for days max(day-2, 0) up to, excluding, max(day+6, 8): day 0 gives
     * 0..7, day 10 gives 8..15. Existing entries are reused, missing ones created. Days 0..3 give
     * money1 1000..4000 and day 4 one money2. From day 5, j = (i-5) mod 10 cycles: j 3 or 8 gives
     * 2000 money1, j 4 or 9 one money2, other j the first item of bonus_marathon_(j+6), plus 25
     * clan points at j 0 and 5. Example: day 17 gives j 2 and bonus_marathon_8.
     */
    private void generateMarathonReward()
    {
        int min = Math.max(marathonDay - 2, 0);
        int max = Math.max(marathonDay + 6, 8);
        int[] nMoney = {1000, 2000, 3000, 4000};
        HashMap<String, HashMap<String, Object>> needObjects = new HashMap<>();
        for (int i = min; i < max; i++)
        {
            HashMap<String, Object> dataHollow = new HashMap<>();

            if (!mMarathonReward.containsKey(String.valueOf(i)))
            {
                // i below 4 keeps the nMoney index in range.
                if (i < 4 )
                {
                    dataHollow.put("mType", "stat");
                    dataHollow.put("mDropName", "money1");
                    dataHollow.put("mAmount", nMoney[i]);
                }
                else
                {
                    if (i == 4)
                    {
                        dataHollow.put("mType", "stat");
                        dataHollow.put("mDropName", "money2");
                        dataHollow.put("mAmount", 1);
                    }
                    else
                    {
                        int j = i - 5;
                        if (j >= 10) j = j % 10;
                        switch (j)
                        {
                            case 3:
                            case 8:
                                dataHollow.put("mType", "stat");
                                dataHollow.put("mDropName", "money1");
                                dataHollow.put("mAmount", 2000);
                                break;
                            case 4:
                            case 9:
                                dataHollow.put("mType", "stat");
                                dataHollow.put("mDropName", "money2");
                                dataHollow.put("mAmount", 1);
                                break;
                            default:
                                Bonus dropBonus = Bonus.makeBonus("bonus_marathon_" + (j + 6));
                                BonusDropItem dropItem = dropBonus.apply().get(0);
                                dataHollow.putAll(dropItem.save());
                                if ((j == 0) || (j == 5))
                                    dataHollow.put("clanPoints", 25);
                        }
                    }
                }
            }
            else
            {
                dataHollow = mMarathonReward.get(String.valueOf(i));
            }

            needObjects.put(String.valueOf(i), dataHollow);
        }

        // only the rewards for the days around the current one are kept
        mMarathonReward.clear();

        for (String key : needObjects.keySet())
        {
            mMarathonReward.put(key, needObjects.get(key));
        }
    }

    @Override
    public HashMap<String, HashMap<String, Object>> getMarathonReward() {
        return mMarathonReward;
    }

    /**
     * Restarts the chain at day 0 with lastMarathon set to now, so the next claim opens one day
     * later.
     */
    @Override
    public void cancelMarathonNoRestore()
    {
        marathonDay = 0;
        mMarathonReward = new HashMap<>();
        lastMarathon = (int)TimeSource.timeStatic();

        generateMarathonReward();
    }

    /**
     * Restarts at day 0 but keeps lastMarathon; needMarathon calls it when a day was missed early
     * in the chain and still offers a claim.
     */
    @Override
    public void cancelMarathonBefore5Days() {
        marathonDay = 0;
        mMarathonReward = new HashMap<>();
        generateMarathonReward();
    }

    /**
     * Sets the chain to days and backdates lastMarathon by one day plus 100 seconds of wall-clock
     * time, so needMarathon sees a claimable day without a missed one. Example: at second
     * 1,000,000 lastMarathon becomes 913,500; the one-day mark 999,900 has passed, the two-day
     * mark 1,086,300 has not.
     */
    @Override
    public void setMarathonDay(int days)
    {
        marathonDay = days;
        lastMarathon = AndroidHelpers.getIntValue(System.currentTimeMillis() / 1000 - 86400 - 100);
        mMarathonReward = new HashMap<>();

        checkForMarathon();
    }

    /**
     * Never during the tutorial. After more than two days since the last claim, a chain under five
     * days restarts and a claim is offered; a longer chain instead opens the infinity marathon
     * window with the argument true and offers nothing here. After more than one day a claim is
     * offered.
     */
    private boolean needMarathon()
    {
        if(!TutorialController.sharedController().isOver())
        {
            return false;
        }

        int curTime = (int) TimeSource.timeStatic();

        if(curTime > lastMarathon + 2*86400 )
        {
            if(marathonDay < 5)  {
                cancelMarathonBefore5Days();
                return true;
            } else {
                if(mMarathonReward == null || mMarathonReward.size() == 0) {
                    generateMarathonReward();
                }
                InfinityMarathonWindow.showDialog(true);
                return false;
            }
        } else if(curTime > lastMarathon + 86400 ) {
            return true;
        }
        return false;
    }

    @Override
    public void applyMarathon()
    {
        // Every seventh day, including the first claim at day 0, raises the weekly combo counter,
        // and marathonWeek becomes that counter modulo 3. Example: claims at day 0 and day 7 give
        // weeks 1 and 2.
        if (marathonDay % 7 == 0)
        {
            AchievementsLogic.sharedLogic().addValue(1L, "count_marathon_weeks_combo");
            marathonWeek = (int)AchievementsLogic.sharedLogic().valueForCounter("count_marathon_weeks_combo") % 3;
        }

        // The claim time is stamped before the day advances, and the reward window is regenerated
        // around the new day.
        lastMarathon = (int)TimeSource.timeStatic();
        marathonDay++;
        generateMarathonReward();

        ServiceLocator.getProfileState().getGiftBoxManager().addBox("gift_box_1");

    }

    /**
     * Rewards are regenerated before the window opens so it shows the current range of days.
     */
    private void checkForMarathon()
    {
        if (needMarathon())
        {
            generateMarathonReward();
            InfinityMarathonWindow.showDialog();
        }
    }

    @Override
    public int getLastMarathon()
    {
        return lastMarathon;
    }
    @Override
    public int getMarathonDay()
    {
        return marathonDay;
    }
    @Override
    public int getMarathonWeek()
    {
        return marathonWeek;
    }

    /**
     * Shown once per profile; the flag is saved in the state dictionary.
     */
    private void showUnlockRegionDialog()
    {
        AlertLayer.showAlert(CCDirector.sharedDirector().getActivity().getString(R.string.warningTitleText), CCDirector.sharedDirector().getActivity().getString(R.string.warningUnlockRegions), CCDirector.sharedDirector().getActivity().getString(R.string.buttonCloseText),null);
        _shownUnlockRegionDialog = true;
    }

    /**
     * Needed only when it was never shown, region 2 is still locked and at least 30 buildings were
     * built.
     */
    private boolean needShowUnlockRegionDialog()
    {
        boolean need = !_shownUnlockRegionDialog;

        if(need)
            need = !ServiceLocator.getRegions().regionIsUnlocked(2);
        if(need) {
            int count = (int) AchievementsLogic.sharedLogic().valueForCounter("count_build_building");
            need = count >= 30;
        }

        return need;
    }

    /**
     * Rebuilds the bonus set from scratch: bonuses of live buildings in state 3, plus, for each
     * other part sharing data with the live map, the static info bonuses of its serialized
     * buildings whose "state" is 3. Parts without serialized data contribute nothing.
     */
    @Override
    public void reCalcAllBonuses()
    {
        _bonusManager.clearBonuses();
        for(Building building : mCurrentMap.allBuildings())
        {
            if (building.state() == 3)
                    _bonusManager.addBonuses(building.bonuses());
        }

        for (int map: mCurrentMap.getSharedMapIndexes())
        {
            if (map != mCurrentMap.getMapIndex()) {

                HashMap<String, Object> mapData = ServiceLocator.getGameService().getMapData(map);
                if(mapData != null)
                {
                    ArrayList<HashMap> buildings = (ArrayList<HashMap>) mapData.get("buildings");
                    for (HashMap building : buildings) {
                        if (((Integer) building.get("state")) == 3) {
                            HashMap<String, Object> objectInfo = ServiceLocator.getMapObjectInfo().info((String) building.get("name"));

                            if (objectInfo != null)
                            {
                                Object bonuses = objectInfo.get("bonuses");

                                if (bonuses != null) {
                                    _bonusManager.addBonuses((ArrayList) bonuses);
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Recomputes first, so the returned counter is never stale.
     */
    public long luxuryLevel()
    {
        reCalcLuxuryLevel();
        return AchievementsLogic.sharedLogic().valueForCounter("count_luxury_level");
    }
    /**
     * Sums the luxury of the live part when it is active, of each other shared active part from
     * its serialized buildings, and of the building currently held by MapPlacingLayer, so a
     * building being placed counts before it is set down. The total goes into the
     * count_luxury_level counter.
     */
    public void reCalcLuxuryLevel()
    {
        long  luxuryLevel = 0;
        if (isMapActive(mCurrentMap.getMapIndex()))
        {
            for (Building buildingObject : mCurrentMap.allBuildings())
                luxuryLevel += buildingObject.luxuryLevel();
        }
        for (int map : mCurrentMap.getSharedMapIndexes())
        {
            if (map != mCurrentMap.getMapIndex() && isMapActive(map))
            {
                HashMap<String, Object> mapData = getMapData(map);
                if (mapData != null)
                {
                    ArrayList<HashMap> buildings = (ArrayList<HashMap>)mapData.get("buildings");
                    for (HashMap building : buildings)
                    {
                        luxuryLevel += BuildingLogicHelper.calcBuildingLuxury(building);
                    }
                }
            }
        }
        Building currentBuilding = MapPlacingLayer.instance().getBuilding();
        if (currentBuilding != null)
        {
            luxuryLevel += currentBuilding.luxuryLevel();
        }
        AchievementsLogic.sharedLogic().setValue(luxuryLevel, "count_luxury_level");
    }

    /**
     * Zeroes count_broken_buildings and then calls onBroken on each live building in state 2, so
     * whatever onBroken adds to the counter is rebuilt from zero.
     */
    public void reCalcBrokenBuildings()
    {
        AchievementsLogic.sharedLogic().setValue(0L, "count_broken_buildings");

        for(Building bobj : mCurrentMap.allBuildings())
        {
            if (bobj.state() == 2)
                bobj.onBroken();
        }
    }

    /**
     * Recomputes produced and needed energy over the live part, the serialized other active shared
     * parts and the warehouse, then moves the stored totals. Live consumers add -energy() to the
     * need; live non-consumers add effectiveEnergy() unless their state is 1 or 5. Serialized
     * buildings are recomputed from static info, upgrade level, enchant slots, global buffs and
     * the totems of the same part.
     */
    @Override
    public void recalcEnergy()
    {
        int energyProduction = 0;
        int energyNeeded = 0;
        for(Building buildingObject : mCurrentMap.allBuildings())
        {
            if (buildingObject.energy() < 0) {
                energyNeeded -= buildingObject.energy();
            } else if ((buildingObject.state() != 1) && (buildingObject.state() != 5))
            {
                energyProduction += buildingObject.effectiveEnergy();
            }
        }
        for (int map: mCurrentMap.getSharedMapIndexes())
        {
            if (map != mCurrentMap.getMapIndex() && isMapActive(map))
            {
                HashMap<String, Object> mapData = getMapData(map);
                if(mapData != null)
                {
                    ArrayList<HashMap> buildings = (ArrayList<HashMap>) mapData.get("buildings");

                    // Totems of the serialized part are collected first because each building's
                    // totem bonus depends on all totems of its part.
                    ArrayList<HashMap<String, Object>> totems = new ArrayList<>();
                    for (HashMap building : buildings)
                    {
                        HashMap<String, Object> info = ServiceLocator.getMapObjectInfo().info((String) building.get("name"));
                        if (info.containsKey("totem"))
                            totems.add(building);
                    }

                    for (HashMap building : buildings)
                    {
                        // Entries without a name are skipped.
                        if (!building.containsKey("name")) continue;

                        int upgradelevel = 0;
                        if (building.containsKey("upgradelevel")) {
                            upgradelevel = (int) building.get("upgradelevel");
                        }

                        String name = (String) building.get("name");
                        HashMap<String, Object> info = ServiceLocator.getMapObjectInfo().info(name);
                        int nEnergy;
                        if (info.containsKey("energy"))
                            nEnergy = (int)info.get("energy");

                        else nEnergy = 0;

                        int nUpgradeEnergy;
                        if (info.containsKey("upgrade_energy"))
                            nUpgradeEnergy = AndroidHelpers.getIntValue(info.get("upgrade_energy"));
                        else nUpgradeEnergy = 0;

                        // Consumers: the need is cut by the two enchant reductions, together
                        // capped at 100%. Example: energy -20 with 25% and 10% reductions adds 13
                        // to the need.
                        if (nEnergy < 0)
                        {
                            // An arena with status 1, a holiday building whose stage has not
                            // reached the stage resource count, and a comic store at stage 0 need
                            // no energy.
                            if (name.equals("colosseum_pvp"))
                            {
                                int nArenaStatus = (int)building.get("arenaStatus");
                                if (nArenaStatus == 1)
                                    nEnergy = 0;
                            }
                            if( ((name.equals("christmas_building_13")) || (name.equals("christmas_building"))) && ((int)(building.get("mCurrentStage")) < ((ArrayList<Object>)info.get("stage_resources")).size()))
                                nEnergy = 0;

                            if(name.equals("comic_book_store") && (int)(building.get("mCurrentStage")) == 0)
                                nEnergy = 0;

                            // Slots can be stored as a list or as a String[]; an empty list leaves
                            // slots null.
                            String [] slots = null;
                            if (building.containsKey("slots"))
                            {
                                Object obj = building.get("slots");
                                if ((obj instanceof ArrayList))
                                {
                                    ArrayList<String> sl = (ArrayList) obj;
                                    int count = sl.size();
                                    if (count > 0) slots = sl.toArray(new String[count]);
                                }
                                else if (obj instanceof String[])
                                {
                                    slots = (String[])obj;
                                }
                            }
                            EnchantService service = ServiceLocator.getEnchantService();
                            float reduc = service.instantEnchantValue("enchantEnergyReduction", slots);
                            energyNeeded += -(int) (nEnergy * (1 - Math.min(1f, reduc/100f + service.instantEnchantValue("enchantEnergyReductionSameEffect", slots)/100f)));
                        }
                        else if (nEnergy > 0)
                        {
                            // Producers: base plus upgradelevel times upgrade_energy, raised by
                            // the enchant percentage and the global_electricity multiplier, plus
                            // its add value, then the totem multiplier and add. Example with no
                            // global buff: 10 + 2 x 5 = 20, a 10% enchant gives 22, totem mult 0.5
                            // and add 3 give 36.
                            nEnergy += upgradelevel * nUpgradeEnergy;
                            String [] slots = null;
                            if (building.containsKey("slots"))
                            {
                                Object slotsObj = building.get("slots");
                                if ((slotsObj instanceof ArrayList))
                                {
                                    ArrayList<String> sl = (ArrayList)slotsObj;
                                    int count = sl.size();
                                    if (count > 0) slots = sl.toArray(new String[count]);
                                }
                                else if ((slotsObj instanceof String[]))
                                {
                                    slots = (String[])slotsObj;
                                }
                            }
                            nEnergy = (int)(nEnergy*(ServiceLocator.getEnchantService().instantEnchantValue("enchantEnergyIncrease", slots)/100f + 1));

                            nEnergy = (int)(nEnergy * (ServiceLocator.getBonuses().valueForBuffParam("global_electricity", "mult")/100f + 1));
                            float globalAddValue = ServiceLocator.getBonuses().valueForBuffParam("global_electricity", "add");
                            nEnergy += globalAddValue;

                            float addValue = ServiceLocator.getMap().getTotemSystem().getTotemValueForBuildingOtherPart(building, totems, "totem_electricity", "add");
                            float multValue = ServiceLocator.getMap().getTotemSystem().getTotemValueForBuildingOtherPart(building, totems, "totem_electricity", "mult");

                            energyProduction += (int) ((int) (nEnergy * (1.0f + multValue)) + addValue);
                        }
                    }
                }
            }
        }

        // Warehouse objects with energy in their static info also enter the need; only String[]
        // slots apply enchant reductions here.
        ArrayList<HashMap<String,Object>> warehouseEnergy = ServiceLocator.getWarehouse().getObjects();
        for (HashMap<String,Object> it : warehouseEnergy)
        {
            HashMap<String, Object> info = ServiceLocator.getMapObjectInfo().info((String) it.get("name"));
            if (info.containsKey("energy"))
            {
                int nEnergy = AndroidHelpers.getIntValue(info.get("energy"));
                Object slotsObj;
                if (it.containsKey("slots") && (slotsObj = it.get("slots")) instanceof String[])
                {
                    EnchantService service = ServiceLocator.getEnchantService();
                    float reduc = service.instantEnchantValue("enchantEnergyReduction", (String[])slotsObj);
                    nEnergy *= (1 - Math.min(1f, reduc/100f + service.instantEnchantValue("enchantEnergyReductionSameEffect", (String[])slotsObj)/100f));
                }
                energyNeeded -= nEnergy;
            }
        }
        // The global absolute buff is added last, after all per-building rounding.
        energyProduction = (int) ((float) energyProduction + ServiceLocator.getBonuses().valueForBuffParam("global_absolute_electricity", "add"));
        MapStateService state = ServiceLocator.getMapState();
        // Passes the difference between computed and stored total energy, and for used energy the
        // negated difference between the computed need and the stored value.
        state.applyTotalEnergy(energyProduction - state.getTotalEnergy());
        state.applyUsedEnergy(-(energyNeeded - state.getUsedEnergy()));
    }

    @Override
    public void recalcStaff()
    {
        recalcStaff(false);
    }

    /**
     * Total staff comes from the live admin building and, when another active shared part holds a
     * serialized admin, from that one instead, since it is applied later. Needed staff is summed
     * over live buildings, serialized buildings of other active shared parts and the warehouse.
     * With resort set, business halls holding a cell above the player's level are removed; while
     * no such cell has been found, the first hall checked clean is kept and every later hall is
     * removed.
     */
    @Override
    public void recalcStaff(boolean resort)
    {
        AdminBuilding mapAdmin = (AdminBuilding) mCurrentMap.getBuildings().get("admin");
        MapStateService mapState = ServiceLocator.getMapState();

        if(mapAdmin != null) {
            mapState.applyTotalStaff((mapAdmin.effectiveStaff() - mapState.getTotalStaff()));
        }

        int staffNeeded = 0;
        boolean checkBusiness = true;
        boolean foundLockedCell = false;
        {
            for (Building buildingObject : mCurrentMap.allBuildings())
            {
                staffNeeded -= buildingObject.staff();

                // The bank achievement counter is added at most once, the first time any bank at
                // upgrade level 5 is seen live, serialized or in the warehouse.
                if ((!AchievementsLogic.sharedLogic().checkForCounterExist("count_bank_perfect_upgrade")) && (buildingObject.name().equals("bank")) && (buildingObject.upgradeLevel() == 5)) {
                    AchievementsLogic.sharedLogic().addValue(1L, "count_bank_perfect_upgrade");
                }

                if (resort && buildingObject.name().equals("business_hall"))
                {
                    if (checkBusiness)
                    {
                        BusinessHall bh = (BusinessHall)buildingObject;
                        ArrayList<BusinessHall.Cell> cells = bh.getCells();
                        // Each hall cell is matched against the static business hall elements by
                        // id; an element whose level exceeds the player's marks the hall for
                        // removal.
                        ArrayList<HashMap<String, Object>> bhElements = (ArrayList<HashMap<String, Object>>)StaticInfo.instance().getBusinessHall().get("elements");

                        for (BusinessHall.Cell cell : cells)
                        {
                            for (HashMap<String, Object> bhElement: bhElements)
                            {
                                if ((cell.mCellId.equals(bhElement.get("id"))) && (ServiceLocator.getProfileState().getLevel() < (Integer)AndroidHelpers.getIntValue((bhElement.get("level")))))
                                {
                                    buildingObject.removeSelfFromGame();
                                    foundLockedCell = true;
                                }
                            }
                        }
                        if (!foundLockedCell)
                            checkBusiness = false;
                    }
                    else
                    {
                        buildingObject.removeSelfFromGame();
                    }
                }
            }

            for (int map : mCurrentMap.getSharedMapIndexes())
            {
                if (map != mCurrentMap.getMapIndex() && isMapActive(map))
                {
                    HashMap<String, Object> mapData = getMapData(map);

                    if (mapData != null)
                    {
                        ArrayList<HashMap<String, Object>> arrayBuilding = (ArrayList<HashMap<String, Object>>)mapData.get("buildings");

                        ArrayList<HashMap<String, Object>> totems = new ArrayList<>();
                        for (HashMap<String, Object> building : arrayBuilding)
                        {
                            HashMap<String, Object> info = ServiceLocator.getMapObjectInfo().info((String) building.get("name"));
                            if (info.containsKey("totem"))
                                totems.add(building);
                        }

                        // Indexes of serialized halls to drop, removed after the scan so the list
                        // is not changed while it is iterated.
                        ArrayList<Integer> deleteArray = new ArrayList<>();

                        for (HashMap<String, Object> building : arrayBuilding)
                        {
                            if (!building.containsKey("name")) continue;
                            // A serialized admin sets total staff: 10 plus the first upgradelevel
                            // entries of array_staff_data, scaled by the global_staff percentage
                            // and raised by global_staff_add. Example: entries 5, 5, 10 at level 2
                            // give 20; a 10% buff gives 22 and an add of 3 gives 25.
                            if ( building.get("name").equals("admin"))
                            {
                                int upgradelevel = 0;
                                if (building.containsKey("upgradelevel"))
                                    upgradelevel = (Integer)building.get("upgradelevel");

                                HashMap<String, Object> info = ServiceLocator.getMapObjectInfo().info((String) building.get("name"));

                                if (info.containsKey("array_staff_data"))
                                {
                                    ArrayList<Integer> staffData = AndroidHelpers.parseStringToNumericArray((String) info.get("array_staff_data"));
                                    int staff = 10;
                                    for (int i = 1; i <= upgradelevel; i++)
                                    {
                                        staff += staffData.get(i-1);
                                    }

                                    int staffResult = (int) (staff * ((float) (ServiceLocator.getBonuses().valueForBuffParam("global_staff")) / 100.0f + 1));
                                    staffResult += (float) (ServiceLocator.getBonuses().valueForBuffParam("global_staff_add", "add"));
                                    mapState.applyTotalStaff((staffResult - mapState.getTotalStaff()));

                                }
                            }
                            if ( resort && (building.get("name").equals("business_hall")))
                            {
                                if (checkBusiness)
                                {
                                    ArrayList<HashMap<String, Object>> cells = (ArrayList<HashMap<String, Object>>) building.get("cells");
                                    ArrayList<HashMap<String, Object>> bhElements = (ArrayList<HashMap<String, Object>>) StaticInfo.instance().getBusinessHall().get("elements");

                                    for (HashMap<String, Object> cell : cells)
                                    {
                                        for (HashMap<String, Object> bhElement : bhElements)
                                        {
                                            if ((cell.get("id").equals(bhElement.get("id"))) && (ServiceLocator.getProfileState().getLevel() < (Integer)AndroidHelpers.getIntValue((bhElement.get("level")))))
                                            {
                                                deleteArray.add(arrayBuilding.indexOf(building));
                                                foundLockedCell = true;
                                            }
                                        }
                                    }
                                    if (!foundLockedCell)
                                        checkBusiness = false;
                                }
                                else
                                {
                                    deleteArray.add(arrayBuilding.indexOf(building));
                                }
                            }
                            if((!AchievementsLogic.sharedLogic().checkForCounterExist("count_bank_perfect_upgrade")) &&
                                    (building.containsKey("name") && (building.get("name").equals("bank"))) &&
                                    (building.containsKey("upgradelevel") && (AndroidHelpers.getIntValue(building.get("upgradelevel")) == 5)))
                            {
                                AchievementsLogic.sharedLogic().addValue(1L, "count_bank_perfect_upgrade");
                            }


                            String name = (String)building.get("name");
                            HashMap<String, Object> info = ServiceLocator.getMapObjectInfo().info(name);
                            int staff = AndroidHelpers.getIntValue(info.get("staff"));

                            // The same zero cases as for energy: an arena with status 1, a holiday
                            // building before its last stage, a comic store at stage 0.
                            if(name.equals("colosseum_pvp"))
                            {
                                int nArenaStatus = (int)building.get("arenaStatus");
                                if(nArenaStatus == 1)
                                    staff = 0;
                            }
                            if(((name.equals("christmas_building_13")) || (name.equals("christmas_building"))) && ((int)building.get("mCurrentStage") < ((ArrayList<Float>)info.get("stage_resources")).size()))
                                staff = 0;
                            if(name.equals("comic_book_store") && ((int)building.get("mCurrentStage") == 0))
                                staff = 0;

                            String[]  slots = null;
                            if (building.containsKey("slots"))
                            {
                                Object slotsObj = building.get("slots");
                                if ((slotsObj instanceof ArrayList))
                                {
                                    ArrayList<String> slotsA = (ArrayList) slotsObj;
                                    int count = slotsA.size();
                                    if (count > 0) slots = slotsA.toArray(new String[count]);
                                }
                                else if (slotsObj instanceof String[])
                                {
                                    slots = (String[])slotsObj;
                                }
                            }
                            // Enchant reduction first, then the totem multiplier and add. Example:
                            // staff 10 reduced to 8, with totem mult 0.25 and add 1, contributes
                            // 7.
                            float reducedStaff = Building.decrease(staff, slots, "enchantStaffReduction");

                            float addValue = ServiceLocator.getMap().getTotemSystem().getTotemValueForBuildingOtherPart(building, totems, "totem_staff_reduction", "add");
                            float multTotemENergy = ServiceLocator.getMap().getTotemSystem().getTotemValueForBuildingOtherPart(building, totems, "totem_staff_reduction", "mult");
                            staffNeeded -= (reducedStaff * (1.0f - multTotemENergy) + addValue);
                        }

                        if (resort && deleteArray.size() > 0)
                        {
                            // remove from the highest index down, each index once, so removals don't shift the rest
                            TreeSet<Integer> sortedIndexes = new TreeSet<>(deleteArray);
                            for (Integer deleteItem : sortedIndexes.descendingSet())
                                arrayBuilding.remove((int)deleteItem);
                        }
                    }
                }
            }

            // Warehouse objects also count their static staff, reduced by String[] enchant slots.
            ArrayList<HashMap<String, Object>> warehouseStaff = ServiceLocator.getWarehouse().getObjects();

            for (HashMap<String, Object> it : warehouseStaff)
            {
                HashMap<String, Object> info = ServiceLocator.getMapObjectInfo().info((String) it.get("name"));
                if (info.containsKey("staff"))
                {
                    int staff = AndroidHelpers.getIntValue(info.get("staff"));
                    String[]  slots = null;
                    Object slotsObj;
                    if (it.containsKey("slots") && (slotsObj = it.get("slots")) instanceof String[])
                        slots = (String[])slotsObj;
                    staffNeeded -= Building.decrease(staff, slots, "enchantStaffReduction");
                }

                if ((!AchievementsLogic.sharedLogic().checkForCounterExist("count_bank_perfect_upgrade")) && (it.containsKey("name") && it.get("name").equals("bank")) && (it.containsKey("upgradelevel") && (AndroidHelpers.getIntValue(it.get("upgradelevel")) == 5)))
                {
                    AchievementsLogic.sharedLogic().addValue(1L, "count_bank_perfect_upgrade");
                }
            }
        }
        // Used staff moves by the negated difference between the computed need and the stored
        // value, as with energy.
        mapState.applyUsedStaff(-(staffNeeded - mapState.getUsedStaff()));
    }

    public boolean canPayBuilding(Building building)
    {
        if (!building.canPay())
        {
            return false;
        }
        return true;
    }

    /**
     * Counts live buildings with a positive maxCash that canPay allows, into
     * count_can_pay_buildings.
     */
    public void reCalcPayableBuildings()
    {
        int count = 0;
        for(Building building:mCurrentMap.allBuildings())
        {
            if((building.maxCash() > 0) && (canPayBuilding(building)))
                ++count;
        }

        AchievementsLogic.sharedLogic().setValue(count, "count_can_pay_buildings");
    }

    /**
     * Clears the bits of v: flags 0b10110 with v 0b00110 become 0b10000.
     */
    @Override
    public void resetSpecialFlags(int v)
    {
        _specialFlags = _specialFlags & (~v);
    }

    /**
     * Sets the bits of val and keeps the others.
     */
    @Override
    public void setSpecialFlags(int val) {
        _specialFlags = _specialFlags | val;
    }
    @Override
    public int specialFlags() {return _specialFlags;}

    @Override
    public float purchaseMult() {return _purchaseMult;}
    @Override
    public void setPurchaseMult(float val) {_purchaseMult = val;}

    @Override
    public float purchaseMultMoney1() {
        return mPurchaseMultMoney1;
    }

    @Override
    public void setPurchaseMultMoney1(float mPurchaseMultMoney1) {
        this.mPurchaseMultMoney1 = mPurchaseMultMoney1;
    }

    @Override
    public float purchaseMultMoney2() {
        return mPurchaseMultMoney2;
    }

    @Override
    public void setPurchaseMultMoney2(float mPurchaseMultMoney2) {
        this.mPurchaseMultMoney2 = mPurchaseMultMoney2;
    }

    /**
     * Returns the live list; writers here synchronize on this Game while changing it.
     */
    public ArrayList<HashMap<String, Object>> payments()
    {
        return _payments;
    }
    @Override
    public int paymentsCount()
    {
        return (_payments != null) ? _payments.size() : 0 ;
    }

    /**
     * Credits money2 for type 2 and money1 otherwise, reports the payment, and applies the
     * product's purchase bonus when one is configured; count_bonus_bank rises only if no luckyStar
     * event is active. With bonus items the purchase window lists them, otherwise a plain alert is
     * shown when price is positive.
     */
    public void addPaymentMoney(int price, int type, String productId, String orderId, float signatureStatus, String signedData, String signature, String developerPayload)
    {
        if (type == 2) {
            mCommonState.applyMoney2(price, true);
        } else {
            mCommonState.applyMoney1(price, true);
        }

        GIStatHelper.realPayment(productId, signature, developerPayload, orderId, signatureStatus, signedData);

        ArrayList<BonusDropItem> addBonus = null;
        if (mPurchaseBonuses != null) {
            PurchaseBonus bonus = mPurchaseBonuses.get(productId);
            if (bonus != null) {
                addBonus = _bonusManager.applyBonus(bonus);
                Event event = ServiceLocator.getEvents().getActiveEventByType("luckyStar");
                if (event == null) {
                    AchievementsLogic.sharedLogic().addValue(1L, "count_bonus_bank");
                }
            }
        }

        if (addBonus != null && addBonus.size() > 0) {
            int textId = R.string.addedIslandBucksWithGiftText;
            if (type == 2) {
                textId = R.string.addedGoldenPiastresWithGiftText;
            }
            CCDirector director = CCDirector.sharedDirector();
            Activity activity = director.getActivity();
            Resources res = activity.getResources();
            String text = String.format(res.getString(textId), price);
            PurchaseProductWindow.show(productId, text, addBonus);
        } else {
            String request = CCDirector.theApp.getString(R.string.depositMoneyText);
            int textId;
            if (type == 2) {
                textId = R.string.addedGoldenPiastresText;
            } else {
                textId = R.string.addedIslandBucksText;
            }
            String msg = CCDirector.theApp.getString(textId, price);
            String ok = CCDirector.theApp.getString(R.string.buttonOkText);
            if (price > 0)
                AlertLayer.showAlert(request, msg, ok, null);
        }
    }

    /**
     * Linear scan on "orderid"; entries without one never match.
     */
    @Override
    public boolean paymentInList(String orderId)
    {
        for (int i = 0; i < _payments.size(); ++i) {
            HashMap<String, Object> payment = _payments.get(i);
            String val = (String)payment.get("orderid");
            if (val != null && val.equals(orderId))
                return true;
        }
        return false;
    }

    /**
     * Stores a snapshot taken at purchase time: order id, date, experience, both currencies, the
     * three purchase multipliers (1 for products marked "custom"), total online time and the
     * configured price. A missing or non-numeric price is dropped silently, leaving no "price"
     * key. The list is changed under the same lock the sender uses.
     */
    @Override
    public void addPaymentToList(String productId, String orderId, long date, String originalString, String signature)
    {
        HashMap<String, Object> data = new HashMap<String, Object>(10);
        data.put("date", date);
        data.put("orderid", orderId);

        data.put("exp", ServiceLocator.getProfileState().getExp());

        data.put("money1", ServiceLocator.getProfileState().getMoney1());
        data.put("money2", ServiceLocator.getProfileState().getMoney2());

        HashMap<String, Object> purchase = PurchaseData.sharedData().info(productId);
        float i_mult = (purchase != null && purchase.containsKey("custom")) ? 1 : _purchaseMult;
        data.put("mult", i_mult);

        purchase = PurchaseData.sharedData().info(productId);
        float i_mult1 = (purchase != null && purchase.containsKey("custom")) ? 1 : mPurchaseMultMoney1;
        data.put("mult1", i_mult1);

        purchase = PurchaseData.sharedData().info(productId);
        float i_mult2 = (purchase != null && purchase.containsKey("custom")) ? 1 : mPurchaseMultMoney2;
        data.put("mult2", i_mult2);

        data.put("time", (int) AchievementsLogic.sharedLogic().valueForCounter("summ_online_time"));

        try {
            HashMap<String, Object> info = PurchaseData.sharedData().info(productId);
            if (info != null) {
                Object price = info.get("price");
                data.put("price", ((Number)price).doubleValue());
            }

        } catch (Exception ex)
        {

        }
        data.put("productid", productId);
        data.put("signature", signature);
        data.put("signedData", originalString);

        synchronized (this)
        {
            _payments.add(data);
        }
    }

    @Override
    public void addPaymentToList(HashMap<String, Object> payment) {
        synchronized (this) {
            _payments.add(payment);
        }
    }

    /**
     * Missing keys become empty strings so every upload entry carries the same fields.
     */
    private void copyValue(HashMap<String, Object> to, HashMap<String, Object> from, String key)
    {
        if (from.containsKey(key))
            to.put(key, from.get(key));
        else
            to.put(key, "");
    }

    private void copyValue(HashMap<String, Object> to, HashMap<String, Object> from, String fromKey, String toKey)
    {
        if (from.containsKey(fromKey))
            to.put(toKey, from.get(fromKey));
        else
            to.put(toKey, "");
    }

    /**
     * An empty or null order id becomes "unknown_" plus the numeric date, or "unknown_nodate";
     * date 12345 gives "unknown_12345". Both the sender and the accept handler use it, so ids in
     * the server answer match the local entries.
     */
    private String checkOrderId(String orderId, Object dateObject)
    {
        String result = orderId;

        if (result == null || result.length() == 0)
        {
            if (dateObject != null && dateObject instanceof Number)
            {
                long tmp = ((Number)dateObject).longValue();
                result = "unknown_" + String.valueOf(tmp);
            } else
            {
                result = "unknown_" + "nodate";
            }
        }
        return result;
    }

    /**
     * Runs on the UI thread and starts nothing while an upload is in flight. Under the lock it
     * copies up to 20 unsent payments into flat upload entries, then encodes them as URL-escaped
     * JSON after "staticAndroid&data=" and sends them with RetryRequest to the social manager's
     * app URL with a count of 3. Nothing is sent when no payment is pending.
     */
    private void sendPaymentsFromUIThread() {
        if (mSender != null)
            return;

        ArrayList<HashMap<String, Object>> tmpPayments = new ArrayList<HashMap<String, Object>>();
        synchronized (this) {
            for (HashMap<String, Object> payment : _payments) {
                Boolean sent = (Boolean) payment.get("sent");
                if (sent != null && sent.booleanValue() == true)
                    continue;

                HashMap<String, Object> data = new HashMap<String, Object>(10);
                data.put("orderID", checkOrderId((String)payment.get("orderid"), payment.get("date")));
                data.put("playTime", payment.get("time"));
                data.put("packName", payment.get("productid"));
                data.put("purchaseDate", payment.get("date"));
                data.put("exp", payment.get("exp"));

                copyValue(data, payment, "money1");
                copyValue(data, payment, "money2");

                HashMap<String, Object> purchase = PurchaseData.sharedData().info((String) payment.get("productid"));
                // The reported multiplier follows the product type: type 1 uses mult1, type 2
                // mult2, products without a type the general mult.
                if (purchase != null && purchase.containsKey("type")) {
                    int type = AndroidHelpers.getIntValue(purchase.get("type"));
                    if (type == 1) {
                        copyValue(data, payment, "mult1", "mult");
                    } else if (type == 2) {
                        copyValue(data, payment, "mult2", "mult");
                    }
                } else {
                    copyValue(data, payment, "mult");
                }

                copyValue(data, payment, "price");
                copyValue(data, payment, "currency");
                copyValue(data, payment, "signature");
                copyValue(data, payment, "signedData");

                if (payment.containsKey("amountGJB"))
                    copyValue(data, payment, "amountGJB");

                // At most 20 entries per request; the rest wait for the next round started by
                // onPaymentsSendSuccess.
                if (tmpPayments.size() < 20) {
                    tmpPayments.add(data);
                } else {
                    break;
                }
            }
        }

        if (tmpPayments.size() > 0) {
            Gson gson = new Gson();
            String json = gson.toJson(tmpPayments);

            String url = "";
            // If encoding fails the data parameter is sent empty.
            try {
                url = java.net.URLEncoder.encode(json, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            StringBuilder sb = new StringBuilder(200);
            sb.append("staticAndroid").append("&data=").append(url);

            String senderUrl = _socialManager.getAppUrl();

            RetryRequest.RequestCallback listener = new RetryRequest.RequestCallback() {
                @Override
                public void onSuccess(Object param) {
                    Game.this.onPaymentsSendSuccess(param);
                }

                @Override
                public void onFailure() {
                    Game.this.onPaymentsSendFailure();
                }
            };
            mSender = new RetryRequest(CCDirector.sharedDirector().getActivity(),
                    senderUrl, sb.toString(),
                    3, listener);
        }
    }

    /**
     * Adds a payment with a random order id between 10000 and 100000 and a date set back by a
     * random number of milliseconds, with empty signature fields.
     */
    @Override
    public void addFakePayment(String itemId) {
        Log.i("Game.addFakePayment", "itemId = " + itemId);
        addPaymentToList(itemId, String.valueOf(AndroidHelpers.random_int(10000, 100000)),
                System.currentTimeMillis() - AndroidHelpers.random_int(10000, 100000), "", "");
    }

    /**
     * Hops to the UI thread so the mSender check and assignment always happen on one thread.
     */
    @Override
    public void sendPayments()
    {
        CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sendPaymentsFromUIThread();

            }
        });
    }

    /**
     * A non-map answer is treated as a failure. Order ids listed under data.accepted are marked
     * sent and the game is saved so the marks persist; another send is then scheduled 10 seconds
     * later, so batches of 20 drain until nothing unsent is left and no request is made.
     */
    private void onPaymentsSendSuccess(Object param) {
        if (param == null || !(param instanceof HashMap)) {
            onPaymentsSendFailure();
            return;
        }
        mSender = null;

        try {
            HashMap<Object, Object> answer = (HashMap<Object, Object>) param;
            if (answer.containsKey("data")) {
                HashMap<String, Object> data = (HashMap<String, Object>) answer.get("data");

                ArrayList<String> accepted = (ArrayList<String>) data.get("accepted");

                if (accepted != null) {
                    synchronized (this) {
                        for (HashMap<String, Object> payment : _payments) {
                            if (accepted.contains(checkOrderId((String) payment.get("orderid"), payment.get("date")))) {
                                payment.put("sent", new Boolean(true));
                            }
                        }
                    }
                    saveGame();
                }
            }
            CCDirector.sharedDirector().getOpenGLView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendPayments();
                }
            }, 10000);
        } catch (Exception e) {
            e.printStackTrace();
            onPaymentsSendFailure();
        }

    }

    /**
     * Only clears the in-flight request; no retry is scheduled here, so pending payments wait for
     * the next sendPayments.
     */
    private void onPaymentsSendFailure() {
        mSender = null;
    }

    /**
     * Returns true when the product type was handled here. Type 2 credits the Integer amount
     * stored for the product; type 3 adds a ticket under the order id; type 4 adds one certificate
     * named by the purchase's "name"; type 5 applies a stored ticket's items, completes its event
     * and may show an alert. Any other type, or a failed lookup, returns false.
     */
    public boolean handleCustomPurchase(String productId, String orderId, HashMap<String, Object> purchase, int purchaseType,
                                         float signatureStatus, String signedData, String signature, String developerPayload) {
        if (purchaseType == 2) {
            if (_eventPiastrePurchases != null && _eventPiastrePurchases.containsKey(productId)) {
                Integer number = (Integer)_eventPiastrePurchases.get(productId);
                if (number != null) {
                    addPaymentMoney(number, 2,
                                            productId, orderId, signatureStatus, signedData, signature, developerPayload);

                    return true;
                }
            }
        } else if (purchaseType == 3) {
            GIStatHelper.realPayment(productId, signature, developerPayload, orderId, signatureStatus, signedData);

            mCommonState.getResourceManager().addTicket(productId, orderId);
            return true;
        } else if (purchaseType == 4) {
            String resId = (String)purchase.get("name");
            if (resId != null) {
                mCommonState.getResourceManager().addCert(resId, 1);
                ServiceLocator.getProfileState().getResourceManager().showCertAlert(resId);

                GIStatHelper.realPayment(productId, signature, developerPayload, orderId, signatureStatus, signedData);
                return true;
            }
        } else if (purchaseType == 5) {
            HashMap<String, Object> ticket = (HashMap<String, Object>) _eventPiastrePurchases.get(productId);
            if (ticket == null) {
                Log.e("handleCustomPurchase", "try to provide unknown purchase");
                return false;
            }

            // A ticket without items is refused; with items, each one is applied to the profile.
            ArrayList<HashMap<String, Object>> items = (ArrayList<HashMap<String, Object>>) ticket.get("items");
            if (items == null)
                return false;
            for (HashMap<String, Object> item : items) {
                ServiceLocator.getProfileState().applyCommonItem(item);
            }

            // The event is looked up by "event_type" or else by "event_id" and given status 1;
            // both keys are read as event ids.
            if (ticket.containsKey("event_type")) {
                LogManager.instance().logEvent("event_purchases_dummy_done", "purchases", items, "event_type", ticket.get("event_type"));
                Event event = ServiceLocator.getEvents().getActiveEventByID((Integer) ticket.get("event_type"));
                if (event != null) {
                    event.setStatus(1);
                    ServiceLocator.getEvents().notifyEvents();
                }
            } else if (ticket.containsKey("event_id")) {
                LogManager.instance().logEvent("event_purchases_dummy_done", "purchases", items, "event_id", ticket.get("event_id"));
                Event event = ServiceLocator.getEvents().getActiveEventByID((Integer) ticket.get("event_id"));
                if (event != null) {
                    event.setStatus(1);
                    ServiceLocator.getEvents().notifyEvents();
                }
            } else {
                LogManager.instance().logEvent("event_purchases_dummy_done", "purchases", items);
            }

            // Alert failures are swallowed so the purchase still returns true after its items were
            // applied.
            try {
                if (ticket.containsKey("alertWindow")) {
                    HashMap<String, Object> alertWindow = (HashMap<String, Object>)ticket.get("alertWindow");
                    String title = (String) alertWindow.get("title");
                    String message = (String) alertWindow.get("message");
                    String buttonText = (String) alertWindow.get("button");
                    HashMap<String, Object> listener = (HashMap<String, Object>) alertWindow.get("listener");
                    if (listener != null) {
                        int lTab = 0;
                        if (listener.containsKey("tab"))
                            lTab = (Integer)listener.get("tab");

                        if (listener.containsKey("window")) {
                            String lWindow = (String) listener.get("window");
                            if (lWindow.equals("warehouse")) {
                                final int tab = lTab;
                                AlertLayer.showAlert(title, message, buttonText, new AlertLayer.OnClickListener() {
                                    @Override
                                    public void onClick() {
                                        WarehouseWindow.show(Integer.valueOf(tab));
                                    }
                                }, null, null, null);
                            } else if (lWindow.equals("shop")) {

                            }
                        } else {
                            AlertLayer.showAlert(title, message, buttonText, null);
                        }
                    } else {
                        AlertLayer.showAlert(title, message, buttonText, null);
                    }
                    // After the alert the event window is asked to close.
                    NotificationCenter.defaultCenter().postNotification("ActionCloseWindow", null, "eventWindow");
                }
            } catch (Exception e) {
            }
            return true;
        }

        return false;
    }

    /**
     * Builds a histogram of recorded payments by product id over all product categories and
     * returns "id-count" pairs joined by commas in id order, skipping ids out of range. Example:
     * two payments of id 3 and one of id 0 give "0-1,3-2".
     */
    @Override
    public String calcPaymentsStr() {
        ArrayList<Object> dollarsAll = PurchaseData.sharedData().dollars();
        ArrayList<Object> piastresAll = PurchaseData.sharedData().piastres();
        ArrayList<Object> bonuses = PurchaseData.sharedData().bonuses();
        ArrayList<Object> tickets = PurchaseData.sharedData().tickets();
        ArrayList<Object> masterpacks = PurchaseData.sharedData().masterpacks();
        ArrayList<Object> common = PurchaseData.sharedData().common();
        ArrayList<Object> enigma_box = PurchaseData.sharedData().enigmaBox();

        int count = dollarsAll.size() + piastresAll.size() + bonuses.size() + tickets.size() + masterpacks.size() + common.size() + enigma_box.size();

        int[] purchases = new int[count];
        for (int i = 0; i < count; ++i)
            purchases[i] = 0;

        synchronized (this) {
            for (HashMap<String, Object> payment : _payments) {
                String productid = (String) payment.get("productid");
                int id = AndroidHelpers.getIntValue(PurchaseData.sharedData().info(productid).get("id"));
                if (id >= 0 && id < count)
                    purchases[id] += 1;
            }
        }

        StringBuilder sb = new StringBuilder(100);
        for (int i = 0; i < count; i++)
            if (purchases[i] > 0) {
                if (sb.length() > 0)
                    sb.append(",");
                sb.append(String.format("%d-%d", i, purchases[i]));
            }

        return sb.toString();
    }

    public void setSpeed(float v)
    {
        _speed = v;
    }
    @Override
    public float speed()
    {
        return _speed;
    }

    @Override
    public int buy()
    {
        return _buySumm;
    }
    /**
     * Also updates the hint: in placing modes 1 and 2 the build cost text, otherwise the destroy
     * cost text, and for 0 the plain destroy hint.
     */
    @Override
    public void setBuy(int v)
    {
        int mode = MapPlacingLayer.instance().mode();
        boolean isBuyAction = (mode == 1 || mode == 2);
        int id = isBuyAction ? R.string.buildCostText : R.string.destroyCostText;
        Activity act = CCDirector.sharedDirector().getActivity();

        int curFunds = v;
        String content = String.format(act.getString(id), curFunds);
        if (v == 0)
            MainScene.instance().getMyTestPanel().setHintText(getStringById("destroyHint"));
        else
            MainScene.instance().getMyTestPanel().setHintText(content);

        _buySumm = v;
    }

    /**
     * Shows experience, the remaining experience below level 90, staff and energy totals, freshly
     * recomputed luxury, the package version when it can be read, and the installation id.
     */
    @Override
    public void showGeneralInfo() {
        StringBuilder buf = new StringBuilder(200);
        buf.append(String.format(CCDirector.sharedDirector().getActivity().getString(R.string.gain_xp), ServiceLocator.getProfileState().getExp()));

        buf.append("\n");
        if (ServiceLocator.getProfileState().getLevel() < 90)
        {
            buf.append(String.format(CCDirector.sharedDirector().getActivity().getString(R.string.next_level_xp_left), ServiceLocator.getProfileState().expToNextLevel()));
            buf.append("\n");
        }
        buf.append(String.format(CCDirector.sharedDirector().getActivity().getString(R.string.totalStaffText), ServiceLocator.getMapState().getTotalStaff()));
        buf.append("\n");
        buf.append(String.format(CCDirector.sharedDirector().getActivity().getString(R.string.usedStaffText), ServiceLocator.getMapState().getUsedStaff()));
        buf.append("\n");

        int totalEnergy = ServiceLocator.getMapState().getTotalEnergy();
        int usedEnergy = ServiceLocator.getMapState().getUsedEnergy();
        buf.append(String.format(CCDirector.sharedDirector().getActivity().getString(R.string.totalEnergyText), usedEnergy, totalEnergy));
        buf.append("\n");

        buf.append(String.format(CCDirector.sharedDirector().getActivity().getString(R.string.luxurityText), luxuryLevel()));
        buf.append("\n");

        PackageInfo pInfo = null;
        int versionCode = -1;
        String versionName = null;
        Activity act = CCDirector.sharedDirector().getActivity();
        try {
            pInfo = act.getPackageManager().getPackageInfo(act.getPackageName(), 0);
            versionCode = pInfo.versionCode;
            versionName = pInfo.versionName;
        }
        catch (Exception ex) { }
        if (versionCode >= 0 && versionName != null) {
            buf.append("\n" + "Game version" + ": " + versionName + " (build " + String.valueOf(versionCode) + ")\n");
        }

        buf.append("Support ID: " + InstallationId.getInstallationId(CCDirector.theApp));

        String title = CCDirector.sharedDirector().getActivity().getString(R.string.infoTitleText);
        String button = CCDirector.sharedDirector().getActivity().getString(R.string.buttonOkText);
        AlertLayer.showAlert(title, buf.toString(), button, null, null, null);
    }

    /**
     * Skipped in guest mode, so a visited island never changes the player's own bonuses or luxury.
     */
    public void reCalc() {
        if (_isGuestMode)
            return;

        reCalcAllBonuses();

        reCalcLuxuryLevel();
    }

    @Override
    public void reCalcBuildings() {
        reCalcBrokenBuildings();
        reCalcPayableBuildings();
    }

    /**
     * Maps a medal type to its score: 0 luxury, 1 experience, 2 money1 of the map state, 3
     * achievements received, 4 friends, 5 precision as yellow plus three times green (10 yellow
     * and 4 green give 22). Unknown types score 0.
     */
    @Override
    public long valueForLeaderboard(int medalType)
    {
        long val = 0;
        switch (medalType)
        {
            case 0: // Luxury level
                val = AchievementsLogic.sharedLogic().valueForCounter("count_luxury_level");
                break;
            case 1: // EXP
                val = ServiceLocator.getProfileState().getExp();
                break;
            case 2: // Money
                val = ServiceLocator.getMapState().getMoney1();
                break;
            case 3: // Achievments
                val = AchievementsLogic.sharedLogic().receivedCommonAchievements().size() +
                        AchievementsLogic.sharedLogic().receivedSpecialAchievements().size();
                break;
            case 4: // Friends
                val = _socialManager.countOfFriends();
                break;
            case 5: // Precision medal
                long val1 = AchievementsLogic.sharedLogic().valueForCounter("summ_precision_yellow_buck");
                long val2 = AchievementsLogic.sharedLogic().valueForCounter("summ_precision_green_buck");
                val = val1;
                val += 3*val2;
                break;
        }
        return val;
    }

    /**
     * Only after a game has started. Sends a summary of scores, level, save id, quest and event
     * status, flags, social ids, craft building level and auto-uploaded competition points, then
     * pushes leaderboard scores.
     */
    @Override
    public void uploadMicroSave() {
        if (!mGameStarted)
            return;

        HashMap<String, Object> vals = new HashMap<String, Object>();
        vals.put("exp", new Long(valueForLeaderboard(1)));
        vals.put("level", new Integer(ServiceLocator.getProfileState().getLevel()));
        vals.put("luxury", new Long(valueForLeaderboard(0)));
        vals.put("money", new Long(valueForLeaderboard(2)));
        vals.put("awards", new Long(valueForLeaderboard(3)));
        vals.put("accuracy", new Long(valueForLeaderboard(5)));
        vals.put("totalMoney", new Long(AchievementsLogic.sharedLogic().valueForCounter("count_money1")));
        vals.put("saveID", new String(ServiceLocator.getProfileState().getSaveID()));
        vals.put("quests", mQuestsManager.getQuestsStatus());
        vals.put("events", _eventManager.getEventsStatus());

        vals.put("flags", ServiceLocator.getProfileState().getFlags());
        vals.put("craftBuildingLevel", new String(CraftBuilding.levelForSync()));
        // restore flag
        if ((_specialFlags & 0x10) != 0)
            vals.put("restore", 1);
        vals.put("finished_quests", mQuestsManager.getFinishedQuests());

        if (ServiceLocator.getProfileState().getFacebookUserId() != null) {
            vals.put("facebookId", ServiceLocator.getProfileState().getFacebookUserId());
        }

        // The app-scoped id is skipped when it holds the text "null".
        if (ServiceLocator.getProfileState().getFacebookAppUserID() != null && !ServiceLocator.getProfileState().getFacebookAppUserID().equals("null")) {
            vals.put("fbcatpid", ServiceLocator.getProfileState().getFacebookAppUserID());
        }

        if (ServiceLocator.getProfileState().getTwitterUserId() != null) {
            vals.put("twitterId", ServiceLocator.getProfileState().getTwitterUserId());
        }

        // Competition points go out as URL-encoded JSON and only when at least one applies.
        if (checkForCompetitionUploadingPoints().size() > 0) {
            try {
                vals.put("point_events", URLEncoder.encode(new JSONObject(checkForCompetitionUploadingPoints()).toString(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        _socialManager.uploadMicroSave(vals);
        uploadGpsResults();
    }

    /**
     * For each active resourcesCompetition event whose static competition has pointsAutoUpload
     * set, maps the event id to its count_competition_for_event_spent_resource_ counter.
     */
    private HashMap<String, Object> checkForCompetitionUploadingPoints() {
        HashMap<String, Object> eventsArgs = new HashMap<String, Object>();

        ArrayList<Event> competitionEvents = ServiceLocator.getEvents().getActiveEventArrayByType("resourcesCompetition", true);
        for (Event e : competitionEvents) {
            int eventId = e.eventId();

            String eventSubType = String.valueOf(e.getOptions().get("eventSubtype"));
            if (eventSubType == null)
                continue ;

            HashMap<String, Object> competition = (HashMap<String, Object>) StaticInfo.instance().getCompetitionsForEvents().get(eventSubType);
            if (competition == null)
                continue;

            if (AndroidHelpers.getBooleanValue(competition.get("pointsAutoUpload"))) {
                int value = (int) AchievementsLogic.sharedLogic().valueForCounter("count_competition_for_event_spent_resource_" + eventId);
                eventsArgs.put(String.valueOf(eventId), value);
            }
        }

        return eventsArgs;
    }

    /**
     * Only when the global config maps leaderboards, the helper exists and it is signed in. Each
     * RankManager leaderboard index is looked up as a string key and its valueForLeaderboard score
     * submitted.
     */
    private void uploadGpsResults() {
        HashMap<String, String> leaderBoardsMap = (HashMap<String, String>) ServiceLocator.getGlobalConfig().get("gpsLeaderBoards");
        if (leaderBoardsMap != null && mGpsHelper != null && mGpsHelper.isSignedIn()) {
            for (int id : RankManager.sLeaderBoardsIds) {
                String leaderBoardId = leaderBoardsMap.get(String.valueOf(id));
                if (leaderBoardId != null) {
                    long score = valueForLeaderboard(id);
                    Games.Leaderboards.submitScore(mGpsHelper.getApiClient(), leaderBoardId, score);
                }
            }
        }
    }

    /**
     * Rejects a save without a version or from a newer build and tells the user; the visit then
     * stops.
     */
    protected boolean checkSaveVer(HashMap<String, Object> save) {
        Integer saveVer = (Integer) save.get("version");
        if (saveVer == null || saveVer.intValue() > CURRENT_SAVE_VERSION) {
            Activity a = CCDirector.sharedDirector().getActivity();
            String title = a.getString(R.string.lowVersionTitle);
            String text = a.getString(R.string.lowVersionText);
            AlertLayer.showAlert(title, text, a.getString(R.string.buttonOkText), null);

            return false;
        }

        return true;
    }

    @Override
    public String guestId() {
        return _guestId;
    }


    /**
     * Saves the player's own game first unless a visit is already shown, switches to guest state,
     * loads part 0 of the visited save and hides the blocking window on the UI thread.
     */
    protected void showPlayerIsland(String saveId, HashMap<String, Object> shortDict) {
        NotificationCenter.defaultCenter().postNotification("NotifyIslandLoading", null, null);
        _isGoingTo = false;
        if (!_isGuestMode)
            saveGame();

        _isGuestMode = true;
        _guestId = saveId;

        _isGoingTo = false;
        _guestSave = shortDict;
        MainScene.instance().setGuestMode();
        loadProfileFromShortDictionary(shortDict, 0);

        CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideBlockWindow();
            }
        });
    }

    @Override
    public boolean isGoing() {
        return _isGoingTo;
    }

    @Override
    public void gotoPlayer(String playerId) {
        gotoPlayer(playerId, 0, null);
    }

    /**
     * Ignores the player's own ids. Marks the trip in progress, which also keeps saveGame from
     * saving, asks the social manager to fetch the player, and on success calls the caller's
     * delegate before onVisit; on error the mark is cleared and touches come back on.
     */
    @Override
    public void gotoPlayer(final String playerId, int loadType, final SocialManager.SocialDelegate _delegate) {
        if (playerId.equals(_socialManager.myPlayerId()) || playerId.equals(_socialManager.myRealPlayerId()))
            return;

        _isGoingTo = true;

        SocialManager.SocialDelegate delegate = new SocialManager.SocialDelegate() {
            public void onSuccess(Object info) {
                if (_delegate != null)
                    _delegate.onSuccess(info);

                onVisit(playerId, info);
            }

            public void onError() {
                _isGoingTo = false;
                CCTouchDispatcher.sharedDispatcher().setDispatchEvents(true);
                Log.v("Game", "goto player failed");
            }
        };
        _socialManager.gotoPlayer(playerId, delegate);
    }

    /**
     * Runs on the GL thread and only in guest mode. It queues a loading window after one second,
     * rebuilds part 0 through setMapIndex with mMapIndex forced to -1, drops the guest data and
     * loads "map0", the own part 0 as last serialized. Leaving guest mode happens under the same
     * lock saveGame takes.
     */
    @Override
    public void goHome() {
        GLResourceHelper.sharedHelper().perform(new GLResourceHelper.GLResorceTask() {
            @Override
            public void perform(GL10 gl) {
                if (!_isGuestMode)
                    return;

                _needBlockWindow = true;
                _isGoingTo = true;
                _guestSave = null;

                CCDirector.sharedDirector().getOpenGLView().postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                String loadingText = CCDirector.sharedDirector().getActivity().getResources().getString(R.string.loadingIslandText);
                                showBlockWindow(loadingText, null);
                            }
                        }, 1000);

                mMapIndex = -1;
                setMapIndex(0, false);

                removeGuestMapsData();

                synchronized (Game.this) {
                    _isGuestMode = false;

                    // The rebuilt map must be part 0 before own data is loaded into it.
                    if (mMapIndex != mCurrentMap.getMapIndex()) {
                        String errorStr = String.format("wrong map idx's: %d != %d", mMapIndex, mCurrentMap.getMapIndex());
                        throw new InvalidStateException(errorStr);
                    }

                    loadMapFromDictionary(maps.get("map" + 0));
                    _guestId = null;

                    MainScene.instance().setHomeMode();

                    _isGoingTo = false;
                    mQuestsManager.onAtHome();

                    checkWonderGirl();
                    checkGamePerson();
                }

                // Both notifications go out without a message object, unlike the part switch path.
                NotificationCenter.defaultCenter().postNotification("NotifyMapSwitched", null, null);
                NotificationCenter.defaultCenter().postNotification("NotifyMapLoaded", null, null);

                CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                    @Override
                    public void run() {
                        hideBlockWindow();
                    }
                });
            }
        });
    }

    /**
     * Works only when the running scene can take screenshots; the result opens the screenshot
     * window or an error alert.
     */
    @Override
    public void makePhoto() {
        CCScene scene = CCDirector.sharedDirector().getRunningScene();
        if (!(scene instanceof ShotableScene))
            return;

        ShotableScene shotScene = (ShotableScene) scene;

        shotScene.makePhoto(new ShotableScene.ScreenShotCallBack() {
            @Override
            public void shotMade(Bitmap bmp) {
                ScreenshotWindow.show(
                        CCDirector.sharedDirector().getActivity().getString(R.string.screenshotQueryTitleText),
                        CCDirector.sharedDirector().getActivity().getString(R.string.screenshotQueryMessageTextAllNetworks),
                        bmp);
            }

            @Override
            public void shotFailed() {
                Activity a = CCDirector.sharedDirector().getActivity();

                AlertLayer.showAlert(a.getString(R.string.error), a.getString(R.string.screenshotError), a.getString(R.string.buttonCloseText), null);
            }
        });
    }

    /**
     * Profile summary as strings, stored beside the profile in saves and passed to backup and
     * restore.
     */
    private HashMap<String, Object> getMetaDict() {
        HashMap<String, Object> metaDict = new HashMap<String, Object>();

        metaDict.put("exp", String.valueOf(mCommonState.getExp()));
        metaDict.put("level", String.valueOf(mCommonState.getLevel()));
        metaDict.put("money1", String.valueOf(mCommonState.getMoney1()));
        metaDict.put("money2", String.valueOf(mCommonState.getMoney2()));

        return metaDict;
    }

    /**
     * Start values for a new profile; money1 comes from the global config's bucksInNewGame.
     */
    public HashMap<String, Object> getNewGameValues() {
        HashMap<String, Object> newGameVals = new HashMap<String, Object>();
        newGameVals.put("exp", 0);
        newGameVals.put("level", 1);
        newGameVals.put("money1", String.valueOf((Integer) ServiceLocator.getGlobalConfig().get("bucksInNewGame")));
        newGameVals.put("money2", 0);
        return newGameVals;
    }

    /**
     * Sends the URL-encoded text as a warning report with type 0; an encoding failure sends an
     * empty message.
     */
    @Override
    public void sendWarningReport(String report) {
        if (report == null)
            return;

        String description = "";
        try {
            description = URLEncoder.encode(report, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        StringBuilder url = new StringBuilder(200);
        url.append("warnReport").append("&mes=").append(description).append("&type=").append(0);
        RequestManager.instance().sendPostRequest(IslandNetworkActionManager.STAT_REQUEST_URL,
                url.toString(), 
                0, 
                1, 
                null);
    }

    private void handleLoadErrors(ArrayList<SaveManager.LoadErrorInfo> errors) {
        for (SaveManager.LoadErrorInfo err : errors) {
            if (err.getErrCode() == 2) {
                // ask to open the restore dialog
                mCommonState.setFlags(2);
            } else if (err.getErrCode() == 3) {
                sendWarningReport(err.getDesc());
            }
        }
    }

    /**
     * Bit 1 of the checker result sets profile flag 4, bit 2 flag 8192, either bit flag 131072,
     * and a failed signature test flag 16384.
     */
    private void checkForCheats() {
        int cheaters = _checker.testCheatApps();
        if ((cheaters & 1) != 0)
            mCommonState.setFlags(4);

        if ((cheaters & 2) != 0)
            mCommonState.setFlags(8192);

        if ((cheaters & 3) != 0)
            mCommonState.setFlags(131072);

        IslandActivity a = (IslandActivity) CCDirector.sharedDirector().getActivity();
        boolean signatureValid = a.getCryptoHelper().testSignature();
        if (!signatureValid) {
            mCommonState.setFlags(16384);
        }
    }

    /**
     * A save that loads is backed up, uploaded, checked, its payments sent and its energy and
     * staff recomputed with business hall resorting; a save that fails to load yields a new game.
     * With a valid second island the restore manager may open at startup, otherwise a warning is
     * shown. Without any save, a first run starts a new game and a later run starts restore. Log
     * upload, social status, competitions, first-run statistics and GPS follow.
     */
    public void startGame() {
        Activity activity = CCDirector.sharedDirector().getActivity();

        ArrayList<SaveManager.LoadErrorInfo> errors = new ArrayList<SaveManager.LoadErrorInfo>();
        HashMap<String, Object> save = mSaveManager.loadGameDict(errors);
        handleLoadErrors(errors);

        HashMap<String, Object> newGameInfo = null;

        if (save != null) {
            if (loadGameFromDictionary(save)) {
                newGameInfo = getMetaDict();

                mSaveManager.createOnLoadBackup(newGameInfo);

                // Every successful load forces a save upload.
                setNeedUploadSave();
                checkNeedUploadSave();

                checkForCheats();
                sendPayments();

                ServiceLocator.getGameService().recalcEnergy();
                // true makes recalcStaff drop business halls with cells above the player's level.
                ServiceLocator.getGameService().recalcStaff(true);

                if (mSaveManager.isUpdated()) {
                    NotificationCenter.defaultCenter().postNotification("NotifyGameUpdated", null, null);
                    _needToCallRecalcOn2ndPart = true;
                }
            } else {
                newGameInfo = getNewGameValues();
                newGame();
            }

            if (isSecondIslandValid)
                new RestoreManager(mSaveManager, activity).checkForStartupAutoOpen(newGameInfo);
            else {
                AlertLayer.showAlert(getStringById("warningTitleText"), getStringById("non_valid_second_island_warning"), getStringById("buttonOkText"), null);
            }
        } else {
            if (mSaveManager.isFirstRun()) {
                newGame();
            } else {
                HashMap<String, Object> newGameVals = getNewGameValues();
                new RestoreManager(mSaveManager, activity).initRestoreProc(true, newGameVals);
            }
        }

        LogManager.instance().setForceUploadFlag();
        LogManager.instance().checkAndUpload();

        // Posted to the GL view so the social and competition updates run after startGame returns.
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                _socialManager.updateStatus();
                ServiceLocator.getCompetitionsService().updateCompetitions(null, false);
            }
        });

        checkFirstRunStatistics();

        // Money earned in the last session is reported once, then its counter is removed.
        long money = GameCounters.instance().valueForCounter("count_money1_per_session");
        SocialHelper.facebookCollectMoney(money);
        SocialHelper.twCollectMoney(money);
        GameCounters.instance().removeValue("count_money1_per_session");

        if (GpsHelper.isGpsEnabled())
            mGpsHelper.onStart(activity);

        // Recalculates the PvP victory rank when it fails its own check.
        if (PvPManager.isRankVictoryIncorrect())
            PvPManager.recalcRankVictory();
    }

    private void checkFirstRunStatistics() {
        Activity a = CCDirector.sharedDirector().getActivity();
        SharedPreferences preferences = a.getSharedPreferences("ApplicationPrefsFile", 0);
        // The first-run request is sent until the preference says it was sent.
        boolean requestSended = preferences.getBoolean("firstRunRequestSended", false);

        if (!requestSended)
            RequestManager.instance().sendFirstRunRequest();
    }

    /**
     * Valid unless part 1's serialized buildings include pier, admin or hotel_atlass, or lack any
     * of bridge, pharos and admin2. A save without part 1 data or without a building list is
     * valid. Example: buildings bridge and pharos only are invalid because admin2 is missing.
     */
    private boolean checkForSaveValidity() {
        boolean valid = true;

        HashMap<String, Object> islandState = getMapData(1);
        if (islandState != null) {
            ArrayList<HashMap<String, Object>> buildings = (ArrayList<HashMap<String, Object>>) islandState.get("buildings");
            if (buildings == null)
                return valid;

            ArrayList<String> unwantedObjects = new ArrayList<String>();
            unwantedObjects.add("pier");
            unwantedObjects.add("admin");
            unwantedObjects.add("hotel_atlass");

            ArrayList<String> wantedObjects = new ArrayList<String>();
            wantedObjects.add("bridge");
            wantedObjects.add("pharos");
            wantedObjects.add("admin2");

            for (HashMap<String, Object> b : buildings) {
                String name = (String) b.get("name");
                if (name != null) {
                    if (unwantedObjects.contains(name)) {
                        valid = false;
                        break;
                    }

                    if (wantedObjects.contains(name))
                        wantedObjects.remove(name);
                }
            }

            if (wantedObjects.size() > 0)
                valid = false;
        }

        return valid;
    }

    /**
     * Resets the whole profile; analytics hears of it only when isReal. Multipliers, flags, state
     * and GPS sign-in are reset, achievements are reset with this Game as delegate before the
     * starting counters are seeded, rate-it preferences adjusted, the marathon restarted, every
     * manager reset or created, maps cleared and part 0 activated and built fresh. It ends by
     * marking the second island valid, starting the tutorial and generating a new save id.
     */
    @Override
    public void newGame(boolean isReal) {
        if (isReal)
            AndroidGoogleAnalyticsManager.sendEvent("Events", "NewGame", "Started", 0L);

        mWaitNewGameFlagReceived = true;
        HashMap<String, String> eventPayload = new HashMap<String, String>();
        eventPayload.put("NewGame", "started");

        NotificationCenter.defaultCenter().postNotification("ActionNewGame", null, null);

        _purchaseMult = 1;
        mPurchaseMultMoney1 = 1;
        mPurchaseMultMoney2 = 1;
        _specialFlags = 0;
        _checker.reset();
        mCommonState.reset();

        if (GpsHelper.isGpsEnabled() && mGpsHelper != null){
            mGpsHelper.signOut();
        }

        AchievementsLogic.sharedLogic().reset();
        AchievementsLogic.sharedLogic().setDelegate(this);
        GameCounters.instance().reset();
        AchievementsLogic.sharedLogic().setValue(mCommonState.getMoney1(), "count_money1");
        AchievementsLogic.sharedLogic().setValue(mCommonState.getMoney2(), "count_money2");
        AchievementsLogic.sharedLogic().setValue(0L, "counter_random_event_collect");
        AchievementsLogic.sharedLogic().setValue(0L, "counter_random_event_repair");

        Activity activity = CCDirector.sharedDirector().getActivity();
        SharedPreferences sp = activity.getSharedPreferences("ApplicationPrefsFile", Activity.MODE_PRIVATE);
        // The rate counter is clamped to 5, as after an update, and rateItUsed is cleared so a new
        // profile can be prompted again.
        int rateItCount = Math.min(5, sp.getInt("rateItCount", 0));
        SharedPreferences.Editor editor = sp.edit();
        resetMarathon();

        editor.putInt("playerNameChanged", 0);
        editor.putInt("publicNameChanged", 0);
        editor.putBoolean("rateItUsed", false);
        editor.putInt("rateItCount", rateItCount);
        editor.commit();

        // Stamps the start time of the current level in seconds under stamp_levelN.
        String stampKey = String.format("stamp_level%d", mCommonState.getLevel());
        AchievementsLogic.sharedLogic().setValue((int) (System.currentTimeMillis() * 0.001F), stampKey);
        if (_eventManager == null) {
            _eventManager = new EventManager();
        } else _eventManager.reset();
        if (_socialManager == null) {
            _socialManager = new IslandSocialManager();
        } else _socialManager.reset();
        if (_bossRequestManager == null) {
            _bossRequestManager = new BossRequestManager();
        } else _bossRequestManager.reset();
        if (_pvpManager == null) {
            _pvpManager = new PvPManager();
        } else _pvpManager.reset();
        if (_miniGameManager == null) {
            _miniGameManager = new MiniGameManager();
        } else _miniGameManager.reset();
        if (_expeditionManager == null) {
            _expeditionManager = new ExpeditionManager();
        } else _expeditionManager.reset();
        if (_contractsManager == null) {
            _contractsManager = new ContractsManager();
        } else _contractsManager.reset();
        if (mContextPurchaseManager == null) {
            mContextPurchaseManager = new ContextPurchaseManager();
        } else mContextPurchaseManager.reset();
        if (_clanManager == null) {
            _clanManager = new ClanManager();
        } else _clanManager.reset();
        if (_fabricWarehouseManager == null) {
            _fabricWarehouseManager = new FabricWarehouseManager();
        } else _fabricWarehouseManager.reset();
        if (_auctionManager == null) {
            _auctionManager = new AuctionManager();
        }
        if (_serverReward == null) {
            _serverReward = new ServerRewardManager();
        } else _serverReward.reset();
        if (_bonusManager == null) {
            _bonusManager = new BonusManager();
        } else _bonusManager.reset();
        if (_enchantManager == null) {
            _enchantManager = new EnchantManager();
        } else _enchantManager.reset();
        if (mQuestsManager == null) {
            mQuestsManager = new QuestsManager();
        } else mQuestsManager.reset();
        if (_competitionsManager == null) {
            _competitionsManager = new CompetitionsManager();
        } else _competitionsManager.reset();
        if (_talerShopManager == null) {
            _talerShopManager = new TalerShopManager();
        } else _talerShopManager.reset();
        if (_facebookInvitePursuitManager == null) {
            _facebookInvitePursuitManager = new FacebookInvitesPursuitManager();
        } else _facebookInvitePursuitManager.reset();
        
        BonusLinkManager.instance().reset();
        TimeSource.instance().reset();

        // maps is cleared before activateMap so the new part 0 meta is the only entry, and
        // mMapIndex -1 forces setMapIndex to build a fresh map.
        maps.clear();
        this.mMapIndex = -1;
        activateMap(0);
        activateWaterRegionsMap(0);
        setMapIndex(0, true);
        
        if (mTreasureMapsManager == null)
        	mTreasureMapsManager = new TreasureMapsManager();
        else
        	mTreasureMapsManager.reset();

        if (_chestsManager == null) {
        	_chestsManager = new ChestsManager();
        	_chestsManager.postInit();
        } else _chestsManager.reset();

        if (_expandManager == null) {
        	_expandManager = new ExpandLabelManager();
        	_expandManager.postInit();
        } else _expandManager.reset();

        // Purchase bonuses have to be supplied again through setPurchaseBonuses.
        this.mPurchaseBonuses = null;
        
        reCalc();

        isSecondIslandValid = true;
        ServiceLocator.getProfileState().setSecondIslandValidFlag(true);

        TutorialController.sharedController().newGame();
        LogManager.instance().reset();
        mGameStarted = true;

        ServiceLocator.getProfileState().generateSaveID(CCDirector.theApp);
        mMarathonReward.clear();
    }

    @Override
    public boolean getGameStarter(){
        return mGameStarted;
    }
    /**
     * Stamps now and zeroes the day and the weekly combo; the reward window is left as it is.
     */
    @Override
    public void resetMarathon(){
        lastMarathon = (int) TimeSource.timeStatic();
        marathonDay = 0;
        AchievementsLogic.sharedLogic().setValue(0L, "count_marathon_weeks_combo");
        marathonWeek = 0;
    }


    private void newGame(){
    	newGame(true);
    }

    /**
     * Posted to the UI thread because saveGame can run on the GL thread.
     */
    private void showCantWriteToast() {
        final Activity activity = CCDirector.sharedDirector().getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CharSequence text = "Game save failed. Maybe you have not enough internal memory?";
                int duration = Toast.LENGTH_SHORT;
                Toast toast = Toast.makeText(activity, text, duration);
                toast.show();
            }
        });
    }

    /**
     * Returns true only when the file was written. Saving is refused after noMoreSaveGame, before
     * a game started and during a trip to another island. Log state is saved first, then the full
     * profile; a write failure shows a toast.
     */
    @Override
    public boolean saveGame() {
        if (noMoreSaveGame){			
            return false;
        }
        synchronized (Game.this) {
        	if (mGameStarted == false) {
                return false;
        	} else if (!_isGoingTo) {
        		LogManager.instance().saveState();
        		HashMap<String, Object> parametersDict = dictionarySave();

        		if (!mSaveManager.saveGame(parametersDict)) {
        			showCantWriteToast();
        			return false;
        		} else {
        			Log.v("island", "game successfully saved");
        		}
        		return true;
        	}
        }
        return false;
    }

    /**
     * Type 2 first explains the broken island on the UI thread and starts restore from any of the
     * alert's buttons; other types start restore at once, both with the current profile summary.
     */
    @Override
    public void initRestoreProc(int restoreType) {
        final Activity a = CCDirector.sharedDirector().getActivity();
        if (restoreType == 2){
            a.runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    AlertLayer.OnClickListener listener = new AlertLayer.OnClickListener() {
                        @Override
                        public void onClick() {
                            RestoreManager restore = new RestoreManager(mSaveManager, a);
                            restore.initRestoreProc(false, getMetaDict(), restoreType);
                        }
                    };

                    Resources res = a.getResources();
                    String message = res.getString(R.string.broken_island_text);
                    AlertLayer alert = new AlertLayer(res.getString(R.string.warningTitleText),
                            message, res.getString(R.string.buttonOkText), listener, null, listener, listener, false, null);

                    alert.setHtmlMessage(message);
                }
            });
        } else {
            RestoreManager restore = new RestoreManager(mSaveManager, a);
            restore.initRestoreProc(false, getMetaDict(), restoreType);
        }
    }

    @Override
    public String getLoadedFileName() {
        return mSaveManager.getLoadedFileName();
    }

    /**
     * Level ups, the end of the tutorial and some finished quests can make the special persons
     * appear.
     */
    @Override
    public void onLevelup() {
        checkWonderGirl();
        checkGamePerson();
        mTreasureMapsManager.checkMaps();
    }

    @Override
    public void onTutorEnded() {
        checkWonderGirl();
        checkGamePerson();
    }

    @Override
    public void onQuestFinished(String questName) {
        checkWonderGirl();
        if (questName.equals("quest_between_tutor_and_7lvl_4")) {
            checkGamePerson();
        }
    }
    /**
     * Accepts either a full save with a "profile" entry or the profile itself; a non-map "profile"
     * makes the load fail. Afterwards part 1's validity is re-derived from its buildings; when
     * they fail, flag 4096 is set and the profile's stored valid flag can still count the island
     * as valid. Listeners then hear NotifyGameLoaded and the part 0 quest walkers are spawned.
     */
    @Override
    public boolean loadGameFromDictionary(HashMap<String, Object> parametersDict) {
        HashMap<String, Object> dict = parametersDict;
        if (dict.containsKey("profile")) {
            try {
                dict = (HashMap<String, Object>) parametersDict.get("profile");
            }
            catch (Exception e) {
                dict = null;
            }
        }
        boolean ok = false;
        synchronized (Game.this){
            ok = loadProfileFromDictionary(dict);
        }
    	// mGameStarted follows the load result, so a failed load keeps saveGame refusing until
    	// newGame.
    	mGameStarted = ok;

        isSecondIslandValid = checkForSaveValidity();
        if (!isSecondIslandValid){
            mCommonState.setFlags(4096);
        } else {
            mCommonState.resetFlags(4096);
        }
        if (!isSecondIslandValid){
            isSecondIslandValid = ServiceLocator.getProfileState().getSecondIslandValidFlag();
        }

        NotificationCenter.defaultCenter().postNotification("NotifyGameLoaded", null, null);
        if (ServiceLocator.getQuestService().isQuestActive("quest_pharos_upgrade1_1"))
        {
            checkWalkersWithHpBar("quest_pharos_upgrade1_1");
        }


        return ok;
    }

    /**
     * A type 2 restore sets special flag 16, which uploadMicroSave then reports.
     */
    @Override
    public boolean loadGameFromDictionary(HashMap<String, Object> parametersDict, int restoreType) {
        boolean loaded = this.loadGameFromDictionary(parametersDict);
        if (restoreType == 2){
            setSpecialFlags(16);
        }

        return loaded;
    }

    /**
     * Returns false early when there is no profile, the tutorial asks for a new game or the save
     * comes from a newer app version. Otherwise it takes payments, purchases, flags and maps,
     * rebuilds part 0 and loads achievements and counters before the map. It seeds missing trader,
     * idol and bridge buildings, migrates marathon data, loads state and tutorial, places special
     * persons, recomputes totals and runs the start-up prompts.
     */
    public boolean loadProfileFromDictionary(HashMap<String, Object> dict) {
        if (dict == null) {
            return false;
        }

        if (TutorialController.needNewGame(dict)) {
            return false;
        }

    	int version = (Integer)dict.get("version");
        if (!checkVersion(version)) {
            return false;
        }

        HashMap<String, Object> state = (HashMap<String, Object>)dict.get("state");
        if (dict.get("payments") == null)
            this._payments = new ArrayList<HashMap<String, Object>>();
        else
            this._payments = (ArrayList<HashMap<String, Object>>)dict.get("payments");	    	

        if (dict.containsKey("piastrePurchases"))
            _eventPiastrePurchases = (HashMap<String, Object>)dict.get("piastrePurchases");

        if (dict.containsKey("_specialFlags"))
            this._specialFlags = (Integer)dict.get("_specialFlags");

        // Saves below version 50 hold one map; it is wrapped with the state and warehouse and
        // stored as part 0.
        if (version >= 50){
            this.maps = (HashMap<String, HashMap<String, Object>>)dict.get("maps");
        } else {
        	HashMap<String, Object> oldfashion = (HashMap<String, Object>)dict.get("map");
        	oldfashion.put("state", state);
        	oldfashion.put("warehouse", (HashMap<String, Object>)state.get("warehouse"));
            this.maps.put("map" + 0, oldfashion);
        }
        // Forces a fresh part 0 even if part 0 was already live.
        this.mMapIndex = -1;
        setMapIndex(0,false);

        HashMap<String, Object> achievementsDict = (HashMap<String,Object>)dict.get("achievements");
        // The delegate is set before loading so changes made while loading are reported to this
        // Game.
        AchievementsLogic.sharedLogic().setDelegate(this);
        AchievementsLogic.sharedLogic().loadFromDictionary(achievementsDict);

        HashMap<String, Object> gameCountersDict = (HashMap<String, Object>)dict.get("gameCounters");
        GameCounters.instance().loadFromDictionary(gameCountersDict);

        if (mCurrentMap.getMapIndex() != 0)
        {
            String s = String.format("wrong map idx's: %d != %d", 0, mCurrentMap.getMapIndex());
            throw new InvalidStateException(s);
        }

        // Only the tutorial's finished flag is loaded before the map; the full tutorial state
        // follows after the profile state.
        TutorialController.sharedController().loadIsOver(dict);

        try {
            mCurrentMap.loadFromDictionary(this.maps.get("map" + 0));
        }
        catch (Exception e) {
            // A map that fails to load aborts the whole load with false.
            e.printStackTrace();
            return false;
        }

        Building trader = mCurrentMap.getBuildings().get("trader");
        Building idol = mCurrentMap.getBuildings().get("idol");
        // When both are missing, trader in state 2 and idol in state 3 are added at fixed cells.
        if ((trader == null) && (idol == null)) {
            trader = mCurrentMap.createBuilding("trader");			
            trader.setCoord(46, 70);
            trader.setState(2);
            mCurrentMap.addBuilding(trader);
            idol = mCurrentMap.createBuilding("idol");
            idol.setCoord(52, 72);
            idol.setState(3);
            mCurrentMap.addBuilding(idol);
        }

        addBridge();
        mCurrentMap.onResume();

        // 3 matches the modulo used by applyMarathon.
        int weekLength = 3;
        marathonWeek = (int)AchievementsLogic.sharedLogic().valueForCounter("count_marathon_weeks_combo") % weekLength;
        Integer theLastMarathon = (Integer)dict.get("lastMarathon");
        // Older profiles kept the marathon in preferences; the values are moved into the game and
        // the keys removed.
        if (theLastMarathon == null) {
            Activity activity = CCDirector.sharedDirector().getActivity();
            SharedPreferences sp = activity.getSharedPreferences("ApplicationPrefsFile", Activity.MODE_PRIVATE);
            lastMarathon = sp.getInt("lastMarathon", 0);
            marathonDay = sp.getInt("marathonDay", 0);
            SharedPreferences.Editor editor = sp.edit();
            editor.remove("lastMarathon");
            editor.remove("marathonDay");
            editor.commit();
        } else {
            lastMarathon = theLastMarathon;
            marathonDay = (Integer)dict.get("marathonDay");
        }

        if (dict.containsKey("marathonReward")) {
            mMarathonReward = (HashMap<String, HashMap<String, Object>>)  dict.get("marathonReward");
        }

        // Manager state loads after the map and before the full tutorial state.
        this.loadStateFromDictionary(state);
        checkIllegalPoint();
        TutorialController.sharedController().load(dict);
        // An unfinished old tutorial makes the load fail, so startGame starts a new game.
        if (TutorialController.isOldTutorIsNotOver())
            return false;

        checkWonderGirl();
        checkGamePerson();
        checkExpCenter();
        reCalc();

        ServiceLocator.getFabricWarehouseManager().recalculateResourcesCount();

        MapLayer mapLayer = MainScene.instance().getMapLayer();
        // The camera centres on the admin building except at the tutorial's hotdog step.
        if (!TutorialController.sharedController().isHotdogStep())
        {
            mapLayer.scrollTo(mCurrentMap.getBuildings().get("admin"));
        }

        checkForRateItDialog();

        // A counter value of 1 shows the cleaned cells notice once; the counter is then removed.
        if (GameCounters.instance().valueForCounter("game_counter_forbidden_cells_cleaned") == 1) {
            AlertLayer.showAlert(getStringById("warningTitleText"), getStringById("forbidden_cells_cleaned_message"), getStringById("buttonOkText"), new AlertLayer.OnClickListener() {
                @Override
                public void onClick() {
                }
            }, null);
            GameCounters.instance().removeValue("game_counter_forbidden_cells_cleaned");
        }

        checkForMarathon();
        mWaitNewGameFlagReceived = AndroidHelpers.getBooleanValue(dict.get("mWaitNewGameFlagReceived"));
        NotificationCenter.defaultCenter().postNotification("NotifyMapLoaded", null, mMapIndex);
        return true;
    }

    // Clears the 7x7 cell block starting at (60, 75).
    private void clearExpeditionCenterPlace() {
        // Presents found in the block go to the stored gifts and other buildings to the warehouse,
        // so checkExpCenter can place the expeditionary center there.
        for (int x = 0; x < 7; ++x) {
            for (int y = 0; y < 7; ++y) {
                CellCoord coord = new CellCoord(x + 60, y + 75);
                MapObject object = mCurrentMap.objectAt(coord);
                if (object != null && object instanceof Building) {
                    Building building = (Building)object;
                    if (building.isPresent()) {
                        ServiceLocator.getSocial().gifts().addStoredGift(object.name());
                        mCurrentMap.removeObject(object);
                        object.removeSelf();
                    }
                    else {
                        ServiceLocator.getWarehouse().storeSpecialBuilding(building, true);
                        mCurrentMap.removeObject(object);
                        object.removeSelf();
                    }
                }
            }
        }
    }

    /**
     * Only on part 0: presents standing on the map's illegal points are removed, returned to the
     * stored gifts and logged; other buildings there stay.
     */
    private void checkIllegalPoint() {
        int map = ServiceLocator.getMap().getMapIndex();
        if (map != 0) {
            return;
        }

        MapObject object;
        for (CellCoord coord: mCurrentMap.getIllegalPoint()) {
            object = mCurrentMap.objectAt(coord);
            if (object instanceof Building) {
                Building building = (Building)object;
                if (building.isPresent()) {
                    mCurrentMap.removeObject(object);
                    object.removeSelf();
                    ServiceLocator.getSocial().gifts().addStoredGift(object.name());
                    Log.e("CELLS", "forbidden cells: x = " + String.valueOf(coord.x) + ", y = " + String.valueOf(coord.y) + ", name = " + object.name());
                }
            }
        }
    }

    @Override
    public int getCurrentMapIndex() {
        return mMapIndex;
    }

    /**
     * Adds a missing bridge on part 0 at (78, 8) in state 2.
     */
    private void addBridge() {

    	Building bridge = mCurrentMap.getBuildings().get("bridge");
    	if (bridge == null && mMapIndex == 0) {
			bridge = mCurrentMap.createBuilding("bridge");
			CellCoord coord = (mMapIndex == 0) ? new CellCoord(78,8) : new CellCoord(1,86);
			bridge.setCoord(coord);
			bridge.setState(2);
			mCurrentMap.addBuilding(bridge);
		}
    }

    /**
     * OK opens shop tab 8; Close removes the walker.
     */
    private void onPvPStelaWalkerClick() {
        String title = getStringById(R.string.pvp_stela_title);
        String message = getStringById(R.string.pvp_stela_text);
        String ok = getStringById(R.string.buildItText);
        String cancel = getStringById(R.string.buttonCloseText);
        AlertLayer.showAlert(title, message, ok,
                new AlertLayer.OnClickListener() {
                    @Override
                    public void onClick() {
                        MainScene.instance().getShopPanel().showAtTab(8);
                    }
                }, cancel, new AlertLayer.OnClickListener() {
                    @Override
                    public void onClick() {
                        removePvPStelaWalker();
                    }
                });
    }

    /**
     * Takes the walker off the map; the field keeps its reference.
     */
    @Override
    public void removePvPStelaWalker() {
        if (mPvPStelaWalker != null) {
            ServiceLocator.getMap().getPersonController().removeVisitorWithoutEffect(mPvPStelaWalker);
        }
    }
    /**
     * Runs only on part 0 and once the next walker time has passed. Any current walker is removed;
     * a new one walks from the pier to the admin building only when no pvp_stela exists and the
     * player has honor. Touching it shows the stela prompt and delays the next walker by one day;
     * when it leaves, the check runs again and may spawn another at once.
     */
    public void checkPvPStela() {
        if(mMapIndex != 0)
            return;

        if ((System.currentTimeMillis() < mNextPvPStelaWalkerTime)) {
            return;
        }

        int honor = 0;
        try {
            honor = AndroidHelpers.getIntValue(ServiceLocator.getProfileState().
                    getResourceManager().resourceCount("honor"));
        } catch (Exception e) {
        }
        boolean pvpStelaBuilt = ServiceLocator.getMap().isBuildingExistsByName("pvp_stela", true, true);
        removePvPStelaWalker();

        if (pvpStelaBuilt || honor == 0)
            return;

        MapObjectCollection<Building> buildings = ServiceLocator.getMap().getBuildings();
        PierBuilding pier = (PierBuilding) buildings.get("pier");
        Building admin = buildings.get("admin");


        if (pier != null) {
            // The walker joins the map only if a path exists and its first step succeeds.
            mPvPStelaWalker = new MapTouchStaff(pier.getMap(), Constants.PIER_COORD, false, 1);
            RoadPath path = pier.getMap().findPathFrom(pier, admin, 3);
            if (path != null) {
                mPvPStelaWalker.setPath(path);
                if (mPvPStelaWalker.step(0.1f)) {
                    mPvPStelaWalker.setBadge("badge_island_medal.png");
                    mPvPStelaWalker.setTag("pvp_stella_walker");
                    MapTouchDelegate delegate = new MapTouchDelegate() {
                        @Override
                        public void onTouch() {
                            onPvPStelaWalkerClick();
                            mNextPvPStelaWalkerTime = System.currentTimeMillis() + 86400000;
                        }

                        @Override
                        public void onShouldBeRemoved() {
                            ServiceLocator.getMap().getPersonController().removeVisitorWithoutEffect(mPvPStelaWalker);
                            checkPvPStela();
                        }
                    };
                    mPvPStelaWalker.setDelegate(delegate);
                    ServiceLocator.getMap().getPersonController().addVisitor(mPvPStelaWalker);
                } else {
                    Log.e(getClass().getName(), "could not add walker!");
                }
            }
        }
    }

    /**
     * Проверяет нужно ли создавать выход с экспедиций
     * */
    public void checkExpCenter(){
        // Only on part 0 and only when no expeditionary_center exists: clears the 7x7 block at
        // (60, 75) and places it there in state 2.
        if(mMapIndex != 0) {
            return;
        }

        Building enterToExpeditions = mCurrentMap.getBuildings().get("expeditionary_center");
        if (enterToExpeditions != null) {
            return;
        }

        clearExpeditionCenterPlace();
        Building building = mCurrentMap.createBuilding("expeditionary_center");
        building.setCoord(60, 75);
        building.setState(2);
        mCurrentMap.addBuilding(building);
    }
    /**
     * Only on part 0 and only when no tracked walker is left, so walkers respawn as a whole batch.
     * If the quest's last buyWalkersWithHp condition is not met, walkers_total_count walkers are
     * spawned; with a total of 3 and an empty list, 3 walkers appear.
     */
    private void checkWalkersWithHpBar(final String questName) {
        if(ServiceLocator.getGameService().getCurrentMapIndex() != 0)
            return;

        if(mWalkersWithHpArray == null)
            mWalkersWithHpArray = new ArrayList<VisitorBoss>();

        if(mWalkersWithHpArray.size() != 0)
            return;

        Quest quest = ServiceLocator.getQuestService().getActiveQuest(questName);
        if (quest != null) {
            HashMap<String, Object> customParams = quest.getWalkersDict();
            QuestCondition condition = null;
            ArrayList<QuestCondition> conditions = quest.getConditions();
            // When several conditions match, the last one wins.
            for (QuestCondition cond: conditions) {
                if (cond.getAction().equals("buyWalkersWithHp")) {
                    condition = cond;
                }
            }
            if (condition != null && !condition.check()) {
                int walkersTotalCount = AndroidHelpers.getIntValue(customParams.get("walkers_total_count"));
                int lackingWalkersCount = walkersTotalCount - mWalkersWithHpArray.size();
                for (int i = 0; i < lackingWalkersCount; i++) {
                    addWalkerWithHp(questName, customParams);
                }
            }
        }
    }

    /**
     * kick_count sets the walker's hit points and energy_cost the energy each touch spends;
     * badge_icon overrides the default badge. A touch without enough energy shows the energy alert
     * instead of a hit. A kill counts toward count_<quest>_walkers_clicked and removes the walker,
     * and once none remain the next batch spawns.
     */
    private void addWalkerWithHp(final String questName, HashMap<String, Object> params ) {
        MapObjectCollection<Building> buildings = ServiceLocator.getMap().getBuildings();
        final int maxHp = AndroidHelpers.getIntValue(params.get("kick_count"));
        final int energy_cost = AndroidHelpers.getIntValue(params.get("energy_cost"));
        String badge = "pharos_walker_badge_invitation.png";
        if (params.containsKey("badge_icon")) {
            badge = String.valueOf(params.get("badge_icon"));
        }

        PierBuilding pier = (PierBuilding) buildings.get("pier");
        Building admin = buildings.get("admin");

        if (pier != null) {
            final PersonController controller = ServiceLocator.getMap().getPersonController();

            VisitorBoss.BossHitHandler cl = new VisitorBoss.BossHitHandler() {
                @Override
                public void onKill(VisitorBoss boss) {
                    boss.updateBadge(null, true);
                    AchievementsLogic.sharedLogic().addValue(1, "count_" + questName + "_walkers_clicked");
                    boss.setBadge(null);
                    controller.removeVisitorWithoutEffect(boss);
                    mWalkersWithHpArray.remove(boss);
                    checkWalkersWithHpBar(questName);
                }

                @Override
                public void onDamage(VisitorBoss boss) {
                    boss.updateBadge(null, true);
                }
            };

            final VisitorBoss walkerWithHp = new VisitorBoss(pier.getMap(), Constants.PIER_COORD, false, 4, cl);
            walkerWithHp.setMaxHitPoints(maxHp);
            RoadPath path = pier.getMap().findPathFrom(pier, admin, 1);
            if (path != null) {
                walkerWithHp.setPath(path);
                // Only a walker whose first step succeeds is added and tracked.
                if (walkerWithHp.step(0.1f)) {
                    walkerWithHp.setBadge(badge);
                    MapTouchDelegate delegate = new MapTouchDelegate() {
                        @Override
                        public void onTouch() {
                            if(ServiceLocator.getProfileState().tryToApplyEnergy(-energy_cost)){
                                walkerWithHp.onHit(false);
                            } else {
                                WindowUtils.showNotEnoughActionEnergyAlert();
                            }
                        }

                        @Override
                        public void onShouldBeRemoved() {
                            // A walker that leaves on its own is dropped from mWalkersWithHpArray,
                            // so a new batch can spawn once no tracked walkers remain.
                            controller.removeVisitorWithoutEffect(walkerWithHp);
                            mWalkersWithHpArray.remove(walkerWithHp);
                            checkWalkersWithHpBar(questName);
                        }
                    };
                    walkerWithHp.setDelegate(delegate);
                    controller.addVisitor(walkerWithHp);
                    mWalkersWithHpArray.add(walkerWithHp);
                } else {
                    Log.e(getClass().getName(), "could not add walker!");
                }
            }
        }
    }

    /**
     * Own play on part 0 after the tutorial, once quest_between_tutor_and_7lvl_4 is finished or
     * the level reaches 10. A present on the person's cell goes to the stored gifts and another
     * building to the warehouse before the person is added; an empty cell gets the person
     * directly, and a non-building object there leaves the cell unchanged.
     */
    public void checkGamePerson() {
        if (_isGuestMode)
            return;

        if (mMapIndex != 0) {
            return;
        }

        if (!TutorialController.sharedController().isOver()) {
            return;
        }

        boolean questEnded = ServiceLocator.getQuestService().isQuestFinished("quest_between_tutor_and_7lvl_4");
        int level = ServiceLocator.getProfileState().getLevel();

        if (!questEnded && level < 10)
            return;

        MapObject obj = mCurrentMap.objectAt(GamerPerson.sPosition);

        if (obj != null) {
            if (obj instanceof Building) {
                Building building = (Building) obj;
                if(building.isPresent()) {
                    ServiceLocator.getSocial().gifts().addStoredGift(obj.name());
                    mCurrentMap.removeObject(obj);
                    obj.removeSelf();
                    mCurrentMap.addObject(new GamerPerson(mCurrentMap));
                } else {
                    ServiceLocator.getWarehouse().storeSpecialBuilding(building, true);
                    mCurrentMap.removeObject(obj);
                    obj.removeSelf();
                    mCurrentMap.addObject(new GamerPerson(mCurrentMap));
                }
            }
        } else
            mCurrentMap.addObject(new GamerPerson(mCurrentMap));
    }

    /**
     * Own play on part 0 after the tutorial. questEnded starts as quest_between_tutor_and_7lvl_4
     * finished and is forced true when world wonder stage 1 is finished, or is active and
     * unfinished at level 7 or above. The girl is placed while questEnded is false, or at level 7+
     * until stage 1 finishes. Example: level 8 with quest 4 finished and stage 1 untouched places
     * her and activates stage 1. setAlbert runs at the end.
     */
    public void checkWonderGirl() {
        if (_isGuestMode)
            return;

        if (mMapIndex != 0) {
            return;
        }

        HashMap<String, Object> wonderGirlInfo = (HashMap<String, Object>) ServiceLocator.getGlobalConfig().get("world_wonder_girl");
        if (wonderGirlInfo != null) {
            ((Integer) wonderGirlInfo.get("level")).intValue();

            if (TutorialController.sharedController().isOver()) {
                QuestService questService = ServiceLocator.getQuestService();
                boolean questEnded2 = questService.isQuestFinished("quest_world_wonder_stage_1");
                boolean questEnded = questService.isQuestFinished("quest_between_tutor_and_7lvl_" + 4);
                if ((ServiceLocator.getProfileState().getLevel() >= 7 && !questEnded && ServiceLocator.getQuestService().isQuestActive("quest_world_wonder_stage_1") && !ServiceLocator.getQuestService().isQuestFinished("quest_world_wonder_stage_1"))
                        || ServiceLocator.getQuestService().isQuestFinished("quest_world_wonder_stage_1")) {
                    questEnded = true;
                }

                if (!questEnded || (ServiceLocator.getProfileState().getLevel() >= 7 && questEnded && !questEnded2)) {
                    MapObject obj = mCurrentMap.objectAt(WonderGirl.getPosition());

                    if (obj != null) {
                        if (obj instanceof Building) {
                            Building building = (Building) obj;
                            // A present on her cell goes back to the stored gifts; with another
                            // building there she is still added.
                            if (building.isPresent()) {
                                mCurrentMap.removeObject(obj);
                                obj.removeSelf();
                                ServiceLocator.getSocial().gifts().addStoredGift(obj.name());
                                mCurrentMap.addObject(new WonderGirl(mCurrentMap));
                            } else {
                                mCurrentMap.addObject(new WonderGirl(mCurrentMap));
                            }
                        }
                    } else {
                        mCurrentMap.addObject(new WonderGirl(mCurrentMap));
                    }
                }
                // Below level 7 the minigame quest is activated as long as the first quest of that
                // chain was never started.
                if (ServiceLocator.getProfileState().getLevel() < 7 && !questService.isQuestActive("quest_between_tutor_and_7lvl_1") && !questService.isQuestFinished("quest_between_tutor_and_7lvl_1")) {
                    ServiceLocator.getQuestService().activateQuest("quest_between_tutor_and_7lvl_minigame");
                }

                if (!questEnded2 && !questService.isQuestActive("quest_world_wonder_stage_1") && questEnded) {
                    questService.activateQuest("quest_world_wonder_stage_1");
                }
            }
        }

        setAlbert();
    }

    /**
     * Restores the checker, the common profile state, the two upload and dialog flags and each
     * manager from its key; optional sections are loaded only when present.
     * needCompleteEventAchievCheck is removed from the dictionary passed in.
     */
    public void loadStateFromDictionary(HashMap<String, Object> dict) {
        HashMap<String, Object> checkerState = (HashMap<String, Object>) dict.get("cd");
        _checker.load(checkerState);

        mCommonState.loadFromDictionary(dict);

        _shownUnlockRegionDialog = (Boolean) dict.get("shownUnlockRegionDialog");
        _needUploadSave = (Boolean) dict.get("needUploadSave");

        _pvpManager.load((HashMap<String, Object>) dict.get("pvp"));
        _miniGameManager.load((HashMap<String, Object>) dict.get("miniGames"));
        _clanManager.load((HashMap<String, Object>) dict.get("clan"));
        _fabricWarehouseManager.load((HashMap<String, Object>) dict.get("fabricWarehouse"));
        _eventManager.load((HashMap<String, Object>) dict.get("events"));
        _socialManager.load((HashMap<String, Object>) dict.get("social"));
        _bonusManager.load((HashMap<String, Object>) dict.get("bonuses"));
        _enchantManager.load((HashMap<String, Object>) dict.get("enchants"));
        _chestsManager.load(dict.get("chests_new"));
        _expandManager.load((HashMap<String, Object>) dict.get("expand"));
        _serverReward.load((HashMap<String, Object>) dict.get("serverReward"));
        _expeditionManager.load((HashMap<String, Object>) dict.get("expeditions"));
        _contractsManager.load((HashMap<String, Object>) dict.get("contracts"));
        _competitionsManager.load((HashMap<String, Object>) dict.get("competitionsManager"));
        _talerShopManager.load((ArrayList<Object>) dict.get("talerShopManager"));

        if (dict.containsKey("contextPurchase")) {
            mContextPurchaseManager.load((HashMap<String, Object>) dict.get("contextPurchase"));
        }
        if (dict.containsKey("facebookInvitePursuitManager")) {
            _facebookInvitePursuitManager.load((HashMap<String, Object>) dict.get("facebookInvitePursuitManager"));
        }
        if (dict.containsKey("quests")) {
            mQuestsManager.load((HashMap<String, Object>) dict.get("quests"));
        }
        if (dict.containsKey("treasureMaps")) {
            mTreasureMapsManager.load((HashMap<String, Object>) dict.get("treasureMaps"));
        }

        if (dict.containsKey("needCompleteEventAchievCheck")) {
            dict.remove("needCompleteEventAchievCheck");
        }

        if (dict.containsKey("islandPurchaseManager")) {
            IslandPurchaseManager.getInstance().load((HashMap<String, Object>) dict.get("islandPurchaseManager"));
        }

        if (dict.containsKey("completeIDs")) {
            BonusLinkManager.instance().load((ArrayList<String>) dict.get("completeIDs"));
        }
    }

    /**
     * Wraps the profile and its meta summary; loadGameFromDictionary unwraps the "profile" entry
     * again.
     */
    public HashMap<String, Object> dictionarySave() {
        HashMap<String, Object> stateDict = dictionaryForProfile();
        HashMap<String, Object> dict = new HashMap<String, Object>();
        dict.put("profile", stateDict);
        dict.put("meta", getMetaDict());
        return dict;
    }

    /**
     * Keys written here must match those read by loadStateFromDictionary.
     */
    private void dictionaryForState(HashMap<String, Object> stateDict) {
        stateDict.put("shownUnlockRegionDialog", _shownUnlockRegionDialog);
        stateDict.put("needUploadSave", _needUploadSave);
        stateDict.put("events", _eventManager.save());
        stateDict.put("social", _socialManager.save());
        stateDict.put("quests", mQuestsManager.save());
        stateDict.put("treasureMaps", mTreasureMapsManager.dictionary());
        stateDict.put("bonuses", _bonusManager.save());
        stateDict.put("cd", _checker.save());
        stateDict.put("chests_new", _chestsManager.save());
        stateDict.put("expand", _expandManager.save());
        stateDict.put("pvp", _pvpManager.save());
        stateDict.put("miniGames", _miniGameManager.save());
        stateDict.put("fabricWarehouse", _fabricWarehouseManager.save());
        stateDict.put("clan", _clanManager.save());
        stateDict.put("serverReward", _serverReward.save());
        stateDict.put("expeditions", _expeditionManager.save());
        stateDict.put("contracts", _contractsManager.save());
        stateDict.put("contextPurchase", mContextPurchaseManager.save());
        stateDict.put("islandPurchaseManager", IslandPurchaseManager.getInstance().save());
        stateDict.put("competitionsManager", _competitionsManager.dictionary());
        stateDict.put("talerShopManager", _talerShopManager.dictionary());
        stateDict.put("completeIDs", BonusLinkManager.instance().save());
        stateDict.put("facebookInvitePursuitManager", _facebookInvitePursuitManager.save());
    }


    /**
     * In own play the live part is serialized into maps first; in guest mode that step is skipped
     * so the visited island is not stored as own data. maps, payments and marathon rewards are put
     * in by reference, and the version stamp comes from the current build.
     */
    @Override
    public HashMap<String, Object> dictionaryForProfile() {
        if (!_isGuestMode) {
            HashMap<String, Object> mapDict = mCurrentMap.dictionary();

            if (this.mMapIndex != this.mCurrentMap.getMapIndex()) {
                String msg = String.format("wrong map idx's: %d != %d", new Object[]{this.mMapIndex, this.mCurrentMap.getMapIndex()});
                throw new InvalidStateException(msg);
            }

            this.maps.put("map" + this.mMapIndex, mapDict);
        }
        HashMap<String, Object> stateDict = mCommonState.dictionary();

        this.dictionaryForState(stateDict);

        HashMap<String, Object> achDict = AchievementsLogic.sharedLogic().dictionary();
        HashMap<String, Object> saveDict = new HashMap<String, Object>();
        saveDict.put("state", stateDict);
        saveDict.put("maps", this.maps);
        saveDict.put("achievements", achDict);
        saveDict.put("gameCounters", GameCounters.instance().dictionary());
        saveDict.put("needUploadSave", _needUploadSave);
        saveDict.put("payments", this._payments);
        saveDict.put("piastrePurchases", this._eventPiastrePurchases);
        saveDict.put("_specialFlags", this._specialFlags);
        saveDict.put("tutorialNew13", TutorialController.sharedController().save());
        saveDict.put("lastMarathon", lastMarathon);
        saveDict.put("marathonDay", marathonDay);
        saveDict.put("marathonReward", mMarathonReward);
        saveDict.put("version", CURRENT_SAVE_VERSION);
        saveDict.put("mWaitNewGameFlagReceived", this.mWaitNewGameFlagReceived);
        return saveDict;
    }

    private void loadMapFromDictionary(HashMap<String, Object> mapDict) {
        this.mCurrentMap.loadFromDictionary(mapDict);
        this.reCalc();
    }

    /**
     * Loads one part of a visited save. Version 50+ saves take it from "maps"; from version 93 a
     * missing part is built fresh through its factory and stored under "mapN" in the save
     * dictionary itself. Older saves have only part 0 under "map". When no data is found an alert
     * says the part does not exist; otherwise the part is rebuilt, loaded and recomputed.
     */
    public void loadProfileFromShortDictionary(HashMap<String, Object> saveDict, int mapIdx) {
        boolean hasTargetMapDict = false;
        HashMap<String, Object> targetDict = null;
        int version = (Integer) saveDict.get("version");
        HashMap container;
        if (version >= 50) {
            container = (HashMap) saveDict.get("maps");
            if (container.containsKey("map" + mapIdx)) {
                hasTargetMapDict = true;
                targetDict = (HashMap) container.get("map" + mapIdx);
            } else if (version >= 93) {
                LogicMap newMap = mMapFactories.get(mapIdx).createMap(this._map, true);
                HashMap<String, Object> newMapDict = newMap.dictionary();

                saveDict.put("map" + mapIdx, newMapDict);

                targetDict = newMapDict;
                hasTargetMapDict = true;
            }
        } else if (mapIdx == 0) {
            hasTargetMapDict = true;
            targetDict = (HashMap) saveDict.get("map");
        }

        if (hasTargetMapDict) {
            this.mMapIndex = -1;
            this.setMapIndex(mapIdx, false);
            this.mCurrentMap.loadFromDictionary(targetDict);
            this.reCalc();
        } else {
            Resources resources = CCDirector.sharedDirector().getActivity().getResources();
            String warningTitle = resources.getString(R.string.warningTitleText);
            String buttonName = resources.getString(R.string.buttonCloseText);
            String warningDescription = resources.getString(R.string.noSecondPartWarning);
            AlertLayer.showAlert(warningTitle, warningDescription, buttonName, null);
        }
    }

    /**
     * Only the maps and the version: the payload uploaded by checkNeedUploadSave and loaded by
     * visitors.
     */
    @Override
    public HashMap<String, Object> shortDictionaryForProfile() {
        if (!_isGuestMode) {
            HashMap<String, Object> mapDict = mCurrentMap.dictionary();

            if (this.mMapIndex != this.mCurrentMap.getMapIndex()) {
                String msg = String.format("wrong map idx's: %d != %d", new Object[]{this.mMapIndex, this.mCurrentMap.getMapIndex()});
                throw new InvalidStateException(msg);
            }

            this.maps.put("map" + this.mMapIndex, mapDict);
        }

        HashMap<String, Object> saveDict = new HashMap<String, Object>();
        saveDict.put("maps", this.maps);
        saveDict.put("version", CURRENT_SAVE_VERSION);
        return saveDict;
    }

    /**
     * Zero unless the visited player's status is 1. The per-friend allowance refills to
     * maxCleanAvailableCount once guestResetTime seconds have passed since the last refill; the
     * overall clean total and per-day counters reset on the same period. The result is the total
     * room left, floored at 0 and capped by the allowance. Example: level 10 allows 30, 28 used
     * leaves 2, and an allowance of 3 returns 2.
     */
    @Override
    public int friendCleanAvailableCount() {
        if (_socialManager.playerStatus(_guestId) != 1) {
            return 0;
        }

        double lastTime = _socialManager.cleanLastTime(_guestId);
        int maxCount;
        double resetTime = ((Integer) ServiceLocator.getConfig().get("guestResetTime")).intValue();
        if (TimeSource.timeStatic() > lastTime + resetTime) {
            _socialManager.updateLastCleanTime(_guestId);
            maxCount = maxCleanAvailableCount();
            _socialManager.setCleanAvailableCount(_guestId, maxCount);
        } else {
            maxCount = _socialManager.cleanAvailableCount(_guestId);
        }

        lastTime = _socialManager.timeCleanBegan();
        if (TimeSource.timeStatic() > lastTime + resetTime) {
            _socialManager.setTotalCleanCount(0);
            _socialManager.setTimeCleanBegan();
            AchievementsLogic.sharedLogic().setValue(0, "count_today_clean");

            final ArrayList<String> counters = Restriction.getAllPerDayCounter();
            for (String counter : counters) {
                AchievementsLogic.sharedLogic().setValue(0, counter);
            }
        }

        int limit = this.totalCleanCount() - _socialManager.totalCleanCount();
        if (limit < 0) {
            limit = 0;
        }

        limit = Math.min(limit, maxCount);

        return limit;
    }

    /**
     * Truncated level x 1.5 + 15: level 5 gives 22.
     */
    public int totalCleanCount() {
        return (int) (ServiceLocator.getProfileState().getLevel() * 1.5 + 15.0);
    }

	/**
	 * Rounds down to a multiple of 10 below 10000 and of 100 otherwise: 987 gives 980, 12345 gives
	 * 12300.
	 */
	public int beautifulInteger(int money) {
		int divider;

		if (money < 10000)
			divider = 10;
		else if (money < 100000)
			divider = 100;
		else
			divider = 100;

		return (money/divider)*divider;
	}

    /**
     * Cancels all pending notifications through the helper and turns push handling off again;
     * onPause turns it back on.
     */
    public void onResume() {
		NotificationCenter.defaultCenter().postNotification("NotifyGameResumed", null, null);
        checkForMarathon();
		mNotifyHelper.cancelAll();
		mNotifyHelper.enablePush(false);
        mCurrentMap.onResume();
	}

	/**
	 * Tasks stay stored until removeTask, so each one is scheduled again at every pause.
	 */
	@Override
	public void addNotificationTask(String name, GameService.NotificationTask task) {
		tasks.put(name, task);
	}

	@Override
	public void removeTask(String name) {
		tasks.remove(name);
	}

	/**
	 * Runs at pause. Registers tasks for PvP battles, PvP and minigame energy and an unfinished
	 * tutorial, schedules notices for missing tourists, events, building cash, the marathon and
	 * contracts, runs every stored task, sets the new-version, custom and event notifications and
	 * enables push. Each kind is sent only when NotificationProhibitionSystem allows its number.
	 */
	private void scheduleNotifications() {
		Resources res = CCDirector.sharedDirector().getActivity().getResources();
		final String tickerText = res.getString(R.string.notify_tickerText);

		//Отправка pvp пушей
		for (final PvP lPvP: ServiceLocator.getPvPManager().getPvPs()){


			// Milliseconds until the battle notification time; a past time registers nothing.
			final long dif =  ServiceLocator.getPvPManager().getPvP(lPvP.getId()).getNotificationTime() - System.currentTimeMillis();

			if(dif > 0){

				// All battles share the task name "pvpNotification", so only the last registered
				// one remains; scheduling it also clears the PvP's notification time.
				GameService.NotificationTask task = new GameService.NotificationTask() {
					@Override
					public void schedule(NotificationHelper helper) {
						if(lPvP != null){lPvP.setNotificationTime(0L);};
						final Resources res = CCDirector.sharedDirector().getActivity().getResources();
						final String tickerText = res.getString(R.string.notify_tickerText);
						HashMap<String, Object> notification = helper.getNotificationByType("pvp_battle");
						String pvpId = "1";
						if (lPvP != null){
							pvpId = lPvP.getId();
						}

						String content = getStringById(notification.get("title")+pvpId);
						String description = getStringById(notification.get("text")+pvpId);

                        if(NotificationProhibitionSystem.isLocalNotificationOn(8)) {
                            helper.scheduleLocalNotification(tickerText, NotificationHelper.notificationIcon(), content,
                                    description, dif);
                        }
					}
				};

				ServiceLocator.getGameService().addNotificationTask("pvpNotification", task);
			}

            final String id = (String) ((HashMap) StaticInfo.instance().getPvP().get(lPvP.getId())).get("pvpEnergy");
            final long timeTillRefillEnergy = ServiceLocator.getProfileState().timeTillRefillPvPEnergy(id);
            final int refillPeriod = ServiceLocator.getProfileState().refillPvPEnergyPeriod(id);

            // Seconds to full energy: time to the next point plus one period for each further
            // missing point. Example: next point in 120 s, max 10, current 7, period 600 gives
            // (120 + 2 x 600) x 1000 = 1,320,000 ms. Full energy gives a negative value and no
            // task.
            final long energy = ServiceLocator.getProfileState().maxPvPEnergy(id) -
                    ServiceLocator.getProfileState().getPvPEnergy(id) - 1;

            final long totalTimeToFullRefillMillis = (timeTillRefillEnergy + energy * refillPeriod) * 1000;

            if(totalTimeToFullRefillMillis > 0) {

                GameService.NotificationTask task = new GameService.NotificationTask() {
                    @Override
                    public void schedule(NotificationHelper helper) {
                        final Resources res = CCDirector.sharedDirector().getActivity().getResources();
                        final String tickerText = res.getString(R.string.notify_tickerText);

                        HashMap<String,Object> notification = helper.getNotificationByType("pvp_energy");

                        String content = getStringById(String.valueOf(notification.get("title")));
                        String description = getStringById(String.valueOf(notification.get("text")));

                        if(NotificationProhibitionSystem.isLocalNotificationOn(1)) {
                            helper.scheduleLocalNotification(tickerText, NotificationHelper.notificationIcon(), content, description, totalTimeToFullRefillMillis);
                        }
                    }
                };


                ServiceLocator.getGameService().addNotificationTask("pvpNotification_energy", task);
            }


        }

        // Напоминание в игроке на земной части
        long timeToGamerEnergyRefill = ServiceLocator.getProfileState().timeTillRefillMinigameEnergy();
        // The same calculation with a fixed ten-minute period.
        long energy = ServiceLocator.getProfileState().maxMinigameEnergy() -
                ServiceLocator.getProfileState().getMinigameEnergy() - 1;
        final int refillPeriod = 10*60; //10 min

        final long totalTimeToFullRefillMillis = (timeToGamerEnergyRefill + energy * refillPeriod) * 1000;

        if(totalTimeToFullRefillMillis > 0) {

            GameService.NotificationTask task = new GameService.NotificationTask() {
                @Override
                public void schedule(NotificationHelper helper) {
                    String content = getStringById(R.string.notify_tickerText);
                    String alert = getStringById(R.string.gamer_notify_title);
                    String description = getStringById(R.string.gamer_notify_text);

                    if(NotificationProhibitionSystem.isLocalNotificationOn(2)) {
                        helper.scheduleLocalNotification(content, NotificationHelper.notificationIcon(), alert,
                                description, totalTimeToFullRefillMillis);
                    }
                }
            };

            ServiceLocator.getGameService().addNotificationTask("gamer_notify_task", task);
        }


		// нет туристов
		HashMap<String, Object> notification = mNotifyHelper.getNotificationByType("tourists_missing");
		String content = Game.getStringById((String) notification.get("title"));
		String description = Game.getStringById((String) notification.get("text"));
        if(NotificationProhibitionSystem.isLocalNotificationOn(9)) {
            // 72,000,000 ms, which is 20 hours, for both timing arguments.
            mNotifyHelper.scheduleLocalNotificationPeriod(tickerText, NotificationHelper.notificationIcon(), content, description,
                    72000000L, 72000000L);
        }

        final TutorialController tutor = TutorialController.sharedController();
        // Registered only while the tutorial runs.
        if (!tutor.isOver()) {
            GameService.NotificationTask task = new GameService.NotificationTask() {
                @Override
                public void schedule(NotificationHelper helper) {
                    final Resources res = CCDirector.sharedDirector().getActivity().getResources();
                    final String tickerText = res.getString(R.string.notify_tickerText);

                    HashMap<String,Object> notification = helper.getNotificationByType("tutorial_incomplete");

                    String content = getStringById((String) notification.get("title"));
                    String description = getStringById((String) notification.get("text"));

                    if(NotificationProhibitionSystem.isLocalNotificationOn(10)) {
                        helper.scheduleLocalNotification(tickerText, NotificationHelper.notificationIcon(), content, description, 1);
                    }
                }
            };

            ServiceLocator.getGameService().addNotificationTask("tutorial_incomplete", task);
        }

        for (Event ev: ServiceLocator.getEvents().eventsByStatus(Event.EVENT_STATUS_ACTIVE)) {
            ev.scheduleNotification();
        }

		ArrayList<Building> allBuildings = getCurrentMap().allBuildings();
		ArrayList<Building> hopeBuildings = (ArrayList<Building>)allBuildings.clone();
		double buildingsReadyTime = 0;
		// Keeps the longest rest time among bucks buildings with status 0, so the notice comes
		// when the last one is ready: rest times 30, 300 and 90 give 300,000 ms.
		for (Building building: hopeBuildings) {
			int status = building.status();

			if ((!building.isBucksBuilding()) || (building.restTime() <= buildingsReadyTime) || (status != 0))
				continue;
			buildingsReadyTime = building.restTime();
		}

		HashMap<String, Object> nt = mNotifyHelper.getNotificationByType("buildings_cash");
		if (buildingsReadyTime > 0) {
			String title = Game.getStringById((String) nt.get("title"));
			String text = Game.getStringById((String) nt.get("text"));
            if(NotificationProhibitionSystem.isLocalNotificationOn(4)) {
                mNotifyHelper.scheduleLocalNotification(tickerText, NotificationHelper.notificationIcon(), title, text, (long) buildingsReadyTime * 1000);
            }
		}

		notification = mNotifyHelper.getNotificationByType("marathon");
		content = Game.getStringById((String) notification.get("title"));
		description = Game.getStringById((String) notification.get("text"));
        // Seconds until one day after the last claim, passed on in milliseconds.
        long timeTillRefill = lastMarathon + 86400 - (long) TimeSource.timeStatic();
        if(NotificationProhibitionSystem.isLocalNotificationOn(6)) {
            mNotifyHelper.scheduleLocalNotification(tickerText, NotificationHelper.notificationIcon(), content, description, timeTillRefill * 1000);
        }

		////////////////////start of contracts//////////////////////
		HashMap<String, Object> contractsList = ServiceLocator.getContractsManager().getContracts();
		// Collects contracts with status 1 from every building's contract list.
		ArrayList<Contract> listofContacts = new ArrayList<Contract>();

		for(String key : contractsList.keySet()){

			ArrayList<Contract> bc1 = ServiceLocator.getContractsManager().getBuildingContracts(key);


			for (Contract cont: bc1){

				if(cont.getStatus() == 1){
					listofContacts.add(cont);
				}
			}
		}


		// Sorts by remaining time, earliest first; the comparator returns the sign of the first
		// expiry minus the second.
		Collections.sort(listofContacts, new Comparator<Contract>() {
			@Override
			public int compare(Contract t1, Contract t2) {
				long time = (long)TimeSource.timeStatic();

				long expireTime1 = (t1.getStartTime()/1000 + t1.getDuration() - time)*1000;
				long expireTime2 = (t2.getStartTime()/1000 + t2.getDuration() - time)*1000;

				return -((expireTime2 - expireTime1 > 0) ? 1 : ((expireTime2 - expireTime1 == 0) ? 0 : -1));
			}
		});


		for (int i=0; i< listofContacts.size(); i++) {

			Contract c = listofContacts.get(i);

			// The latest contract uses the last_contract text; the others use the contract text
			// filled with their first outgoing resource name.
			boolean isLast = (i == (listofContacts.size()-1));

			HashMap<String, Object> nt1 = mNotifyHelper.getNotificationByType("last_contract");

			if(!isLast){
				nt1 = mNotifyHelper.getNotificationByType("contract");
			}

			String title = Game.getStringById((String) nt1.get("title"));

			String textBody = Game.getStringById((String) nt1.get("text"));

			if(!isLast){

				ArrayList<HashMap<String, Object>> resources = (ArrayList<HashMap<String, Object>>)(ArrayList)ServiceLocator.getContractsManager().getOutcomingResources(c.getId());

				if (resources != null && resources.size() > 0){
					String resName = Game.getStringById("resource_"+(String)resources.get(0).get("name"));
					textBody = String.format(textBody, resName);
				}

			}


			long time = (long)TimeSource.timeStatic();

			long expireTime = (c.getStartTime()/1000 + c.getDuration() - time)*1000;

			// Setting 13 enables contract notices; with setting 14 on, only the last one is sent.
			boolean shouldSend = NotificationProhibitionSystem.isLocalNotificationOn(13) &&
								(!NotificationProhibitionSystem.isLocalNotificationOn(14) || isLast);


			if(shouldSend) {
				mNotifyHelper.scheduleLocalNotification(tickerText, NotificationHelper.notificationIcon(), title, textBody, expireTime);
			}
		}

		////////////////////end of contracts//////////////////////

		for (GameService.NotificationTask task: tasks.values()) {
			// Stored tasks run after the direct schedules and receive the shared helper.
			task.schedule(mNotifyHelper);
		}

		String content1 = res.getString(R.string.notify_newVerTitle);
		String description1 = res.getString(R.string.notify_newVerText);
		mNotifyHelper.setNewVerNotification(tickerText, NotificationHelper.notificationIcon(), content1, description1);

		mNotifyHelper.setCustomNotification(tickerText, NotificationHelper.notificationIcon(), "", "");

		String content2 = res.getString(R.string.notify_eventTitle);
		String description2 = res.getString(R.string.notify_eventText);
		mNotifyHelper.setEventNotification(tickerText, NotificationHelper.notificationIcon(), content2, description2);
		mNotifyHelper.enablePush(true);
	}

	public void onPause() {
		scheduleNotifications();
	}

	/**
	 * Unbinds the helper bound in the constructor and lets the log and social managers shut down.
	 */
	public void onDestroy() {
        mNotifyHelper.unbind();
		LogManager.instance().onDestroy();
        _socialManager.onDestroy();
	}

	/**
	 * Forwards activity results to the GPS helper when GPS is enabled.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (GpsHelper.isGpsEnabled())
			mGpsHelper.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public NotificationHelper getNotificationHelper() {
		return mNotifyHelper;
	}

	/**
	 * The flag is cleared before uploading, so no retry happens until setNeedUploadSave is called
	 * again.
	 */
	@Override
	public void checkNeedUploadSave() {
		if (_needUploadSave && mGameStarted) {
			_needUploadSave = false;
			_socialManager.uploadSave(shortDictionaryForProfile());
            uploadMicroSave();
		}
	}

    @Override
    public void setNeedUploadSave() {
        _needUploadSave = true;
    }

    private int countObjects(String objectId){
        String key = "count_now_" + objectId;
        return (int) AchievementsLogic.sharedLogic().valueForCounter(key);
    }

    /**
     * True when every achievement building that is not golden has a count_now_ counter of at least
     * 1; an empty set gives true.
     */
    private boolean checkAnyBuildingsIgnoring(Set<String> achiBuildings, Set<String> goldBuildings){
        for(String building : achiBuildings){
            if(!goldBuildings.contains(building) && !(countObjects(building) >= 1)){
                return false;
            }
        }
        return true;
    }

    /**
     * True when every building in the first set exists and none in the second does; a null second
     * set is not checked.
     */
    private boolean checkAnyBuildingsExcluding(Set<String> achiBuildings, Set<String> withoutBuildings){
        boolean result = true;
        for(String building : achiBuildings){
            if(!(countObjects(building) >= 1)){
                result = false;
                break;
            }
        }
        if(result && withoutBuildings != null){
            for(String building : withoutBuildings){
                if(countObjects(building) > 0) {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Reacts only to "count_now_" counters such as count_now_bank: checks the all-buildings
     * achievements and the solar-only one, which needs solarplant built and no windstation or
     * generator.
     */
    @Override
    public void onCounterChanged(String key, long value) {
        if(key.length() > 10 && key.substring(0,10).equals("count_now_")){
            MapObjectInfoService info = ServiceLocator.getMapObjectInfo();
            Set<String> achiBuildings = info.getAllAchiBuildings();
            Set<String> goldBuildings = info.getAllGoldenAchiBuildings();

            boolean allBuildingsGame = checkAnyBuildingsIgnoring(achiBuildings, goldBuildings);
            boolean allBuildingsGold = checkAnyBuildingsExcluding(goldBuildings, null);

            if(allBuildingsGame)
                AchievementsLogic.sharedLogic().unlockAchievement("all_buildings_game");
            if(allBuildingsGold)
                AchievementsLogic.sharedLogic().unlockAchievement("all_buildings_gold");
            if(allBuildingsGame && allBuildingsGold)
                AchievementsLogic.sharedLogic().unlockAchievement("all_buildings");


            Set<String> sunEnergy = new HashSet<String>();
            sunEnergy.add("solarplant");

            Set<String> withoutBuilds = new HashSet<String>();
            withoutBuilds.add("windstation");
            withoutBuilds.add("generator");

            boolean resultSunEnergy = checkAnyBuildingsExcluding(sunEnergy, withoutBuilds);

            if(resultSunEnergy)
                AchievementsLogic.sharedLogic().unlockAchievement("sun_energy_only");

        }
    }

    /**
     * Shows the achievement and grants its rewards. A positive buff value multiplies experience
     * and money1 (2 doubles them); money2 is granted unscaled. The meta achievements then follow
     * the share of common achievements: with 40 common ones, achievements1 needs 9, achievements2
     * 19, achievements3 29 and achievements4 39.
     */
    @Override
	public void onAchievement(String key, AchievementsLogic.AchievementInfo info) {
		WindowUtils.showAchievement(key);
        int exp = info.exp;
        int money1 = info.money1;
        int money2 = info.money2;

        float bonus = ServiceLocator.getBonuses().valueForBuffParam("global_increase_exp_and_money_for_achivs_buff");
        if(exp > 0) {
            if(bonus > 0){ exp *= bonus;}
            ServiceLocator.getProfileState().applyExp(exp);
        }
        if(money1 > 0) {
            if(bonus > 0){ money1 *= bonus;}
            ServiceLocator.getMapState().applyMoney1(money1);
        }
        if(money2 > 0) {
			// The logged cost is the negated piastre amount.
			LogManager.instance().logEvent("egr", "type", "achievement", "itemId", key, "cost", -money2);
			ServiceLocator.getProfileState().applyMoney2(money2);
        }

        int commonAchievementsDone = AchievementsLogic.sharedLogic().receivedCommonAchievements().size();
        int totalCommonAchievements = AchievementsLogic.sharedLogic().commonAchievementCounts();
        double coef = totalCommonAchievements - 4;

        if(commonAchievementsDone >=  coef * 0.25)
            AchievementsLogic.sharedLogic().unlockAchievement("achievements1");

        coef = totalCommonAchievements - 3;
        if(commonAchievementsDone >=  coef * 0.5)
            AchievementsLogic.sharedLogic().unlockAchievement("achievements2");

        coef = totalCommonAchievements - 2;
        if(commonAchievementsDone >=  coef * 0.75)
            AchievementsLogic.sharedLogic().unlockAchievement("achievements3");

        if(commonAchievementsDone >=  totalCommonAchievements - 1) {
            AchievementsLogic.sharedLogic().unlockAchievement("achievements4");
        }
	}

    public void sendDelayedStatRequest() {
        ServiceLocator.getNetworkService().sendStatRequest("s");
    }


	/**
	 * Returns true when the key was consumed. While touch dispatch is off all keys are swallowed.
	 * In placing mode Back cancels the placement on the GL thread and other keys pass. Menu opens
	 * the extra panel in own play. Back in own play lets a running minigame scene handle it first
	 * and, when it consumed the key or none runs, asks to quit; in guest mode it goes home.
	 */
	public boolean onKey(final int keyCode, KeyEvent event) {

		if (!CCTouchDispatcher.sharedDispatcher().getDispatchEvents())
			return true;

		if (MapPlacingLayer.instance().mode() != 0)  {
			if (keyCode == KeyEvent.KEYCODE_BACK) {

				Runnable showScreen = new Runnable() {
					@Override
					public void run() {
						MainScene.instance().getMyTestPanel().actionPlaceCancel(null);
					}
				};

				CCDirector.sharedDirector().getOpenGLView().queueEvent(showScreen);
				return true;
			}
			return false;
		}

		boolean result = false;
		if (keyCode ==  KeyEvent.KEYCODE_MENU) {

            if(!_isGuestMode){
                Runnable showScreen = new Runnable() {
                    @Override
                    public void run() {
                        if(!_isGuestMode){
                            MainScene.instance().getMainPanel().actionExtra(null);
                        }
                    }
                };

                CCDirector.sharedDirector().getOpenGLView().queueEvent(showScreen);
            }

            result = true;
        }
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (!isGuestMode()) {
                if (Match3Scene.instance() != null) {
                    result = Match3Scene.instance().onKeyDown(keyCode, event);
                }
                else if (SplashScene.instance() != null){
                    result = SplashScene.instance().onKeyDown(keyCode, event);
                }
                else {
                    result = true;
                }

                if (result) {
                    AlertLayer.showAlert(CCDirector.theApp.getString(R.string.exitGameTitle),
                            CCDirector.theApp.getString(R.string.exitGameWarning),
                            CCDirector.theApp.getString(R.string.buttonYesText), new AlertLayer.OnClickListener() {
                                @Override
                                public void onClick() {
                                    // The save runs on the GL thread, and the activity finishes on
                                    // the UI thread only after it.
                                    runOnGlThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            saveGame();
                                            CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    CCDirector.theApp.finish();
                                                }
                                            });
                                        }
                                    });
                                }
                            }, AlertLayer.ButtonColor.RED,
                            CCDirector.theApp.getString(R.string.buttonNoText), null, AlertLayer.ButtonColor.GREEN, true);

                }
            } else {
                goHome();
            }

			result = true;
        }
		
		return result;
	}

    /**
     * Queues the runnable on the GL view's thread, where goHome and the switch variants also run.
     */
    @Override
    public void runOnGlThread(Runnable runnable) {
        CCDirector.sharedDirector().getOpenGLView().queueEvent(runnable);
    }

    @Override
	public LogicMap getCurrentMap() {
		return mCurrentMap;
	}

    /**
     * Replaced as a whole; newGame sets it to null, and addPaymentMoney then grants no purchase
     * bonus.
     */
    @Override
	public void setPurchaseBonuses(HashMap<String, PurchaseBonus> purchaseBonuses) {
		mPurchaseBonuses = purchaseBonuses;
	}

    @Override
	public HashMap<String, PurchaseBonus> getPurchaseBonuses() {
		return mPurchaseBonuses;
	}

	/**
	 * Called each second from the executor. At zero, on the UI thread, an armed watchdog throws
	 * InvalidStateException; a disarmed one only shuts the executor down. startTimer's 120 thus
	 * allows two minutes for a switch.
	 */
	private void updateTimer() {
		mTimer = Math.max(mTimer - 1, 0);
		if (mTimer == 0) {
            CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(_needCrashApp_SwitchIslandTimerIsOver) {
                        _needCrashApp_SwitchIslandTimerIsOver = false;
                        throw new InvalidStateException("SwitchIslandPartPeriodIsOver");
                    } else {
                        try{
                            mExecutor.shutdownNow();
                            mExecutor = null;
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
            });
            
		}
	}

	/**
	 * Arms the watchdog with 120 seconds on a new single-thread executor that ticks every second,
	 * starting after one second.
	 */
	private void startTimer() {
        _needCrashApp_SwitchIslandTimerIsOver = true;

        mTimer = 2 * 60;

        mExecutor = new ScheduledThreadPoolExecutor(1);

        Runnable runnableTask = new Runnable() {
            @Override
            public void run() {
                updateTimer();
            }
        };

        mExecutor.scheduleAtFixedRate(runnableTask, 1000, 1000, TimeUnit.MILLISECONDS);
	}

    /**
     * Logs the seconds used, disarms the watchdog and stops the executor; failures are printed.
     */
    private void stopTimer() {
        Log.e("Timer", String.valueOf(120 - mTimer));
        _needCrashApp_SwitchIslandTimerIsOver = false;
        try{
            mExecutor.shutdownNow();
            mExecutor = null;
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public static String getLocale() {
        return Locale.getDefault().getLanguage();
    }

    public static String getCountry() {
        return Locale.getDefault().getCountry();
    }

    /**
     * data is the visited player's save. A save that passes checkSaveVer is shown on the GL
     * thread: the UI thread swaps the blocking window for a loading text that names a friend's or
     * a stranger's island, guest data is cleared and the island loaded. A rejected save ends the
     * trip. Touch input is restored on every path.
     */
    @Override
    public void onVisit(final String playerId, final Object data)
    {
        final HashMap<String, Object> save = (HashMap<String, Object>)data;

        if (save != null)
        {
            if (checkSaveVer(save))
            {
                GLResourceHelper.sharedHelper().perform(new GLResourceHelper.GLResorceTask()
                {
                    public void perform(GL10 gl) {
                        CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                hideBlockWindow();

                                String msg;

                                Resources res = CCDirector.sharedDirector().getActivity().getResources();

                                if (_socialManager.isPlayerFriend(playerId)) {
                                    msg = res.getString(R.string.loadingFriendIslandText);
                                } else {
                                    msg = res.getString(R.string.loadingIslandText);
                                }
                                _blockWindow = new BlockWindow(null, msg);
                            }
                        });
                        removeGuestMapsData();
                        showPlayerIsland(playerId, save);

                        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(true);
                    }
                });
                return;
            }
            else
            {
                _isGoingTo = false;
                hideBlockWindow();
            }
        }

        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(true);
    }

    /**
     * Raises the flag and shows the window one second later only if nothing lowered it meanwhile;
     * a request finished in 400 ms shows nothing.
     */
    private void showBlockWindowDelayed(final String message, final Object interruptTarget) {
        _needBlockWindow = true;
        CCDirector.sharedDirector().getOpenGLView().postDelayed(new Runnable()
        {
            public void run() {
                showBlockWindow(message, interruptTarget);
            }
        }, 1000);
    }

    /**
     * Resets the singletons and main managers and releases the live map; an exception is printed
     * and stops the remaining resets.
     */
    @Override
    public void resetGame() {
        try {
            AchievementsLogic.sharedLogic().reset();
            GameCounters.instance().reset();
            _eventManager.reset();
            _socialManager.reset();
            mQuestsManager.reset();
            mTreasureMapsManager.reset();
            _bonusManager.reset();
            _enchantManager.reset();
            mCurrentMap.release();
            if (mCommonState != null && mCommonState.getResourceManager() != null) {
                mCommonState.getResourceManager().resetRecipes();
            }
            LogManager.instance().reset();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Activity getActivity() {
        return CCDirector.theApp;
    }

    @Override
    public TreasureMapsManager getTreasureMapsManager() {
        return mTreasureMapsManager;
    }

    /**
     * Own play on part 0 with an activated idol that was used at least once, while quest_albert is
     * unfinished. An empty cell gets Albert; a present on it is returned to the stored gifts and
     * Albert appears on a later call; with any other building there he is added while it stays.
     * The quest is then activated if it is not active.
     */
    @Override
    public void setAlbert() {
        if (_isGuestMode) return;

        if (mMapIndex != 0)
            return;

        Building building = mCurrentMap.getBuildings().get("idol");
        if (building == null)
            return;

        IdolBuilding idol = (IdolBuilding) building;
        if (!idol.isActivate())
            return;

        if (idol.getUsedCount() == 0)
            return;

        QuestService questService = ServiceLocator.getQuestService();
        if (questService.isQuestFinished("quest_albert")) {
            return;
        }

        MapObject oldAlbert = mCurrentMap.objectAt(Albert.sPosition);
        if (oldAlbert == null) {
            mCurrentMap.addObject(new Albert(mCurrentMap));
        } else {
            if (oldAlbert instanceof Building) {
                // a present standing on Albert's spot goes back to the stored gifts
                if (((Building)oldAlbert).isPresent()) {
                    mCurrentMap.removeObject(oldAlbert);
                    oldAlbert.removeSelf();

                    ServiceLocator.getSocial().gifts().addStoredGift(oldAlbert.name());
                } else {
                    mCurrentMap.addObject(new Albert(mCurrentMap));
                }
            }
        }

        if (!questService.isQuestFinished("quest_albert"))
            if (!questService.isQuestActive("quest_albert"))
                questService.activateQuest("quest_albert");
    }

    /**
     * Compares a save version with the installed versionCode, which stays 0 when unreadable. A
     * newer save shows an upgrade alert whose OK opens the store and finishes the activity; false
     * is returned at once.
     */
    public static boolean checkVersion(int version)
    {
        final Activity activity = CCDirector.sharedDirector().getActivity();

        int activeVer = 0;

        try
        {
            PackageManager pm = activity.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(activity.getPackageName(), 0);
            activeVer = pi.versionCode;
        }
        catch(PackageManager.NameNotFoundException e)
        {

        }

        if (activeVer < version)
        {
            AlertLayer.showAlert(getStringById(R.string.warningTitleText), getStringById(R.string.upgradeGameText), getStringById(R.string.buttonOkText), new AlertLayer.OnClickListener()
            {
                public void onClick()
                {
                    gotoMarket();
                    activity.finish();
                }
            });
            return false;
        }
        return true;
    }

    private static void gotoMarket()
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + CCDirector.theApp.getPackageName()));
        CCDirector.theApp.startActivity(intent);
    }

    /**
     * Searches the live part first, then the serialized buildings of other active shared parts; -1
     * when the name appears nowhere.
     */
    @Override
    public int getBuildingMapIndex(String buildingName) {
        for(Building building:mCurrentMap.allBuildings()){
            if(building.name().equals(buildingName)){
                return mCurrentMap.getMapIndex();
            }
        }

        for (int mapIndex : mCurrentMap.getSharedMapIndexes()) {
            if (mapIndex == mCurrentMap.getMapIndex()) continue;
            if (!isMapActive(mapIndex)) continue;

            HashMap<String, Object> data = getMapData(mapIndex);
            if (data == null) continue;

            ArrayList<HashMap> buildings = (ArrayList<HashMap>) data.get("buildings");
            for (HashMap map : buildings) {
                if (map.containsKey("name") && ((String) map.get("name")).equals(buildingName)) {
                    return mapIndex;
                }
            }
        }
        return -1;
    }

    /**
     * The stop flag is only stored here; isBossStop reports it.
     */
    @Override
    public void stopBossUpdate()
    {
        setStopBossUpdate(true);
    }

    @Override
    public void startBossUpdate()
    {
        setStopBossUpdate(false);
    }

    @Override
    public void setStopBossUpdate(boolean value)
    {
        mStopBossUpdate = value;
    }

    @Override
    public boolean isBossStop()
    {
        return mStopBossUpdate;
    }

    /**
     * The GPS helper follows the activity's stop and start when GPS is enabled.
     */
    public void onStop() {
        if (GpsHelper.isGpsEnabled()) {
            mGpsHelper.onStop();
        }
    }

    public void onStart() {
        if (GpsHelper.isGpsEnabled()) {
            Activity activity = CCDirector.sharedDirector().getActivity();
            mGpsHelper.onStart(activity);
        }
    }

    @Override
    public GpsHelper getGpsHelper() {
        return mGpsHelper;
    }

    public static boolean checkSignatures() {
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            PublicKey key = generatePublicKey();
            sig.initVerify(key);
            byte[] data = new byte[128];
            sig.update(data);
            return !sig.verify(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Decodes the Base64 literal as an X.509 key spec and builds an RSA public key. A missing RSA
     * algorithm becomes a RuntimeException; a bad key spec or bad Base64 is logged and rethrown as
     * IllegalArgumentException.
     */
    public static PublicKey generatePublicKey()
    {
        try
        {
            String encodedPublicKey =
                    "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAuLRt7S9A/2HaCfobLTCJekH2" +
                            "K11p8ohyRKeE/+8H/2TKuXknhxO04EN6DJx6slqRxcb+wyG+zMhfdkv1DIoC9Mqy" +
                            "6F0hmQ4TRJKhPSlinewZi8nXSvIofboi7S4oA8sarNTxgu5bIlX/f773Lr8NlvcX" +
                            "kWtfy0S0bRUaP+lKc2ANbNBL3istTCYE/ptc7ExXO0kMxtUffX5QifGv7iQWV+VR" +
                            "ZKE8bM8XDc/2CnP9zWdoj7IpW9IMGRHk1l5yMdJlQVDMFBSaBiJnVwIU2dJrLwAA" +
                            "5z92ZH95NVj4Z+c4zKHEdijiaZ2a+8tKU2Xy0geQTxcjLz4wTK5mVFbc9RkD0wID" +
                            "AQAB";

            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            Log.e("AndroidSystemService", "Invalid key specification.");
            throw new IllegalArgumentException(e);
        } catch (IllegalArgumentException e) {
            Log.e("AndroidSystemService", "Base64 decoding failed.");
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public boolean getWaitNewGameFlag() {
        return mWaitNewGameFlagReceived;
    }

    @Override
    public void setWaitNewGameFlag(boolean flag) {
        mWaitNewGameFlagReceived = flag;
    }

    /**
     * Per-friend allowance restored by friendCleanAvailableCount after each reset period.
     */
    public int maxCleanAvailableCount(){
        return 3;
    }
}
