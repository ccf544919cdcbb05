/*
 * Acts as the central game controller: its constructor creates the feature managers, registers
 * them with Services, and wires notification observers and the Play Games listener. Island state
 * for the two parts lives in one shared maps table. Keys "map0" and "map1" hold serialized parts,
 * "mapNMeta" holds activation flags, and "guest" holds visit data. The live part is always the
 * single currentMap. Loading runs loadGame, then loadProfile, applyProfile and loadState. Saving
 * runs saveGame, then buildSaveData, buildProfile and saveState, and these key sets must stay in
 * step. Part switches, guest visits and returning home first serialize or replace currentMap and
 * then reload it through selectMap. Derived totals such as energy, staff, luxury and bonuses are
 * rebuilt from the live buildings plus the serialized data of the other part.
 */
package com.garsanex.android.island;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.elravo.fzmobile.common.PlayerInfo;
import com.elravo.fzmobile.gcm.PushRegistrar;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.garsanex.android.common.AbortHandler;
import com.garsanex.android.common.ApiConnection;
import com.garsanex.android.common.EventLogger;
import com.garsanex.android.common.FzBridge;
import com.garsanex.android.common.GameCounters;
import com.garsanex.android.common.IntegrityChecker;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.common.RequestManager;
import com.garsanex.android.common.SaveStorage;
import com.garsanex.android.common.ServerTime;
import com.garsanex.android.common.StatTracker;
import com.garsanex.android.common.SupportId;
import com.garsanex.android.common.Utils;
import com.garsanex.android.common.games.PlayGamesClient;
import com.garsanex.android.common.notify.LocalNotifier;
import com.garsanex.android.common.server.Leaderboards;
import com.garsanex.android.common.server.PlayerApi;
import com.garsanex.android.island.billing.Base64Codec;
import com.garsanex.android.island.billing.Base64CodecException;
import com.garsanex.android.island.billing.IslandPurchaseManager;
import com.garsanex.android.island.bonus.BonusItem;
import com.garsanex.android.island.bonus2.BonusManager;
import com.garsanex.android.island.bonus.BonusRegistry;
import com.garsanex.android.island.bonus.SpecialOffer;
import com.garsanex.android.island.buildings.AdminBuilding;
import com.garsanex.android.island.building.Bridge;
import com.garsanex.android.island.building.BusinessHall;
import com.garsanex.android.island.building.CraftBuilding;
import com.garsanex.android.island.buildings.Idol;
import com.garsanex.android.island.buildings.Pharos;
import com.garsanex.android.island.buildings.Pier;
import com.garsanex.android.island.clan2.ClanManager;
import com.garsanex.android.island.competitions.CompetitionsManager;
import com.garsanex.android.island.contracts.ContractsManager;
import com.garsanex.android.island.core.BuildingInfo;
import com.garsanex.android.island.services.GameController;
import com.garsanex.android.island.core.QuestRegistry;
import com.garsanex.android.island.core.ResourceStats;
import com.garsanex.android.island.core.Services;
import com.garsanex.android.island.enchants.EnchantsManager;
import com.garsanex.android.island.events.EventRewardsManager;
import com.garsanex.android.island.events.EventsManager;
import com.garsanex.android.island.events.GameEvent;
import com.garsanex.android.island.events.ServerEventsManager;
import com.garsanex.android.island.expeditions.ExpeditionsManager;
import com.garsanex.android.island.extras.ExtrasManager;
import com.garsanex.android.island.mainpart.MainPartFactory;
import com.garsanex.android.island.region.MapFactory;
import com.garsanex.android.island.minigames.MiniGameEntrance;
import com.garsanex.android.island.minigames.MiniGamesManager;
import com.garsanex.android.island.minigames.arcade.ArcadeGame;
import com.garsanex.android.island.minigames.puzzle.PuzzleGame;
import com.garsanex.android.island.player.PlayerState;
import com.garsanex.android.island.pvp.PvpManager;
import com.garsanex.android.island.pvp.PvpRegion;
import com.garsanex.android.island.quest.Quest;
import com.garsanex.android.island.quests.QuestAction;
import com.garsanex.android.island.quest.QuestManager;
import com.garsanex.android.island.scene.GameScene;
import com.garsanex.android.island.secondpart.SecondPartFactory;
import com.garsanex.android.island.social.SocialManager;
import com.garsanex.android.island.social.SocialStats;
import com.garsanex.android.island.treasure.TreasureMapsManager;
import com.garsanex.android.island.visits.VisitCounters;
import com.garsanex.android.island.windows.Alerts;
import com.garsanex.android.island.windows.HolidayEvents;
import com.garsanex.android.island.windows.LoadingWindow;
import com.garsanex.android.island.windows.MarathonWindow;
import com.garsanex.android.island.windows.ShareWindow;
import com.garsanex.android.island.windows.halloween.HalloweenEvent;
import com.garsanex.android.island.windows.thanksgiving.ThanksgivingEvent;
import com.garsanex.android.island.windows.xmas.XmasEvent;
import com.garsanex.android.island.building2.AlbertNpc;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.world.ChestsManager;
import com.garsanex.android.island.world.ExpandManager;
import com.garsanex.android.island.world.GameMap;
import com.garsanex.android.island.world.LuxuryCalculator;
import com.garsanex.android.island.world.MapListener;
import com.garsanex.android.island.world.MapWalker;
import com.garsanex.android.island.world.Walker;
import com.garsanex.android.island.world.WalkerClickListener;
import com.garsanex.android.island.world.WalkerManager;
import com.garsanex.android.island.world.WonderGirl;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

import org.json.JSONObject;

/**
 * Besides being the GameController used through Services.getController(), this class receives
 * AchievementsManager callbacks through onCounterChanged and onAchievementUnlocked. It also
 * implements the single-letter methods of the fzview observer interface near the end of the class.
 * Much of its state is read and written from several threads, so the volatile flags and the
 * synchronized(this) blocks around payments and saving matter.
 */
public class AppDelegate implements com.elravo.fzmobile.fzview.observer.a_2, AchievementsManager.Listener,
        GameController {
    /**
     * Static so that checkAppVersion-style checks and save building share one value. It is set
     * from the installed version code in the constructor, written as "version" into every profile
     * and maps upload, and compared in checkDataVersion to refuse guest data written by a newer
     * build.
     */
    private static int saveVersion;
    /**
     * Static flag recomputed in loadProfile from isSecondPartIntact. While it is false,
     * isMapAvailable reports every non-zero part as unavailable and switchMapPart asks whether to
     * repair before entering part 1. repairSecondPart and newGame set it back to true.
     */
    public static boolean secondPartValid = true;
    /**
     * When true, saveGame returns false without touching storage; volatile because other threads
     * may set it.
     */
    public static volatile boolean savingDisabled = false;
    /**
     * Set once loadGame sees that storage reports the app was updated since the last save; never
     * cleared in this class.
     */
    public static boolean gameUpdated = false;
    /**
     * Persisted both inside state and at profile top level. requestSaveUpload sets it, and
     * uploadSaveIfNeeded clears it before starting the upload, so a failed upload is not retried
     * until the flag is set again.
     */
    private boolean needUploadSave;
    /**
     * Id of the player whose island is being visited; set by enterGuestIsland, read by
     * getAvailableVisits, and cleared by returnHome.
     */
    private String guestUserId;
    /**
     * Whole profile of the visited player, kept so that switching parts while visiting can load
     * the guest's other part through loadGuestMap. returnHome sets it to null.
     */
    private HashMap<String, Object> guestData;
    /**
     * At most one loading window exists at a time. showLoadingWindow creates it only when this is
     * null, and hideLoadingWindow or the cancel listener clear it.
     */
    private LoadingWindow loadingWindow;
    /**
     * Persisted in state, so the unlock-regions warning is shown at most once per profile.
     */
    boolean shownUnlockRegionDialog;
    /**
     * Offers set from outside through setSpecialOffers; newGame discards them.
     */
    private HashMap<String, SpecialOffer> specialOffers;
    /**
     * Watchdog for a part switch, created by startSwitchTimer and shut down by stopSwitchTimer or
     * by its own final tick.
     */
    private ScheduledThreadPoolExecutor switchTimer;
    /**
     * Seconds remaining before the switch watchdog fires; decremented once per tick and clamped at
     * zero.
     */
    private long switchSecondsLeft;
    private boolean gameLoaded;
    /**
     * Only stored and reported through showOverlay, hideOverlay and isOverlayShown; nothing else
     * in this class reads it.
     */
    private boolean overlayShown;
    /**
     * Non-null while a payments upload is in flight. sendPayments does nothing in that state,
     * which keeps at most one request outstanding.
     */
    private ApiConnection paymentsConnection;
    /**
     * Walkers spawned for the pharos invitation quest on part 0. It is created lazily, and
     * switchMapPartInternal empties it before leaving the part.
     */
    private ArrayList<Walker> questWalkers;
    /**
     * True from the start of a guest load until the guest island is entered, the load fails, or
     * the user cancels. saveGame refuses to save while it is set, so a half-loaded guest state is
     * never written.
     */
    public volatile boolean loadingGuest;
    /**
     * Server time in seconds of the last marathon step; persisted as "lastMarathon" and compared
     * with 86400 and 172800 second windows in updateMarathon.
     */
    int lastMarathonTime;
    /**
     * Zero-based count of marathon days claimed in the current streak; drives the reward window in
     * generateMarathonRewards.
     */
    int marathonDay;
    /**
     * Kept equal to the "count_marathon_weeks_combo" counter modulo 3, so it cycles 0, 1, 2.
     */
    int marathonCombo;
    /**
     * Must be set through setMapHost before any selectMap call, because selectMap calls
     * mapHost.clear() and hands the host to the map factory.
     */
    private MapHost mapHost;
    /**
     * The single live part. Every map-touching method assumes its getIndex() matches
     * currentMapIndex, and several methods throw GameStateException when that check fails.
     */
    private GameMap currentMap;
    /**
     * True while another player's island is shown. Many methods skip player-only work in this
     * mode, such as bonus and luxury updates, NPC placement and serializing currentMap into maps.
     */
    private boolean guestMode = false;
    /**
     * Set by scheduleLoadingWindow, or directly in returnHome, and cleared by hideLoadingWindow.
     * The delayed showLoadingWindow creates a window only while this is still true, so work that
     * finishes within the 1 second delay never shows one.
     */
    private volatile boolean loadingPending = false;
    /**
     * True between startSwitchTimer and stopSwitchTimer. If the watchdog reaches zero while this
     * is still set, it throws on the UI thread.
     */
    private volatile boolean switchInProgress = false;
    /**
     * Filled by the background thread in fetchAdvertisingId, which is why both advertising fields
     * are volatile. It stays "" until that thread succeeds and tracking is allowed.
     */
    private volatile String advertisingId = "";
    private volatile boolean adTrackingAllowed = false;
    /**
     * Marathon rewards keyed by day number as a string, for example "7". Each value is a drop
     * description with keys such as "mType", "mDropName" and "mAmount". It is persisted as
     * "marathonReward".
     */
    HashMap<String, HashMap<String, Object>> marathonRewards = new HashMap<>();
    /**
     * Only stored and returned through the interaction accessors; this class does not read it
     * itself.
     */
    private boolean interactionEnabled = true;
    /**
     * Set by e() and cleared by b(). While it is true, onKeyDown passes the back key to FzBridge's
     * view.
     */
    private boolean fzViewShown = false;
    /**
     * One saved camera per island part, indexed by part number. A null entry means the part has
     * not been left yet, so the next switch into it focuses a default building instead. Any index
     * of 2 or more is not recorded.
     */
    private AppDelegate.CameraState[] cameraStates = new AppDelegate.CameraState[2];
    /**
     * Only removed by removeSpecialWalker; it is assigned outside this class.
     */
    MapWalker specialWalker = null;
    private Long pendingTimestamp = 0L;
    /**
     * Shared table of serialized parts ("map0", "map1"), their flag maps ("map0Meta" and so on)
     * and the "guest" entry. buildProfile and buildMapsData put this same instance into the
     * profile. applyProfile replaces it with the loaded table for saves of version 50 and above.
     */
    private HashMap<String, HashMap<String, Object>> maps = new HashMap<>();
    /**
     * Creators keyed by name, run by scheduleNotifications. Adding under an existing key replaces
     * the older creator.
     */
    private HashMap<String, GameController.NotificationCreator> notificationCreators = new HashMap<>();
    /**
     * Last cost shown in the build or destroy hint by setBuildCost.
     */
    private int buildCost;
    private float uiScale;
    /**
     * Multiplier stamped into each payment record as "mult" when the product is not "custom".
     * newGame resets it to 1.
     */
    private float paymentMultiplier;
    private float money1Multiplier;
    private float money2Multiplier;
    /**
     * -1 means no part has been selected yet. Callers set it to -1 before selectMap to force a
     * full reload, because selectMap does nothing when the index is unchanged.
     */
    private int currentMapIndex;
    /**
     * Bit set persisted as "_specialFlags"; bit 0x10 is set by loadProfileFrom for source 2 and
     * reported as "restore" in sendMeta.
     */
    private int specialFlags;
    private PlayerState player;
    private ArrayList<MapFactory> mapFactories;
    private SaveStorage storage;
    /**
     * Purchase records built by addPayment and persisted with the profile. A record with "sent"
     * set to true has been accepted by the server and is skipped by sendPayments. All access other
     * than replacement is guarded by synchronized(this).
     */
    private ArrayList<HashMap<String, Object>> payments;
    private BonusManager bonusManager;
    private EnchantsManager enchantsManager;
    private EventsManager eventsManager;
    private ChestsManager chestsManager;
    private ExpandManager expandManager;
    private ServerEventsManager serverEventsManager;
    private SocialManager socialManager;
    private ExtrasManager extrasManager;
    private PvpManager pvpManager;
    private MiniGamesManager miniGamesManager;
    private ExpeditionsManager expeditionsManager;
    private ContractsManager contractsManager;
    private ContextPurchaseManager contextPurchaseManager;
    private ClanManager clanManager;
    private FabricWarehouseManager fabricWarehouseManager;
    private EventRewardsManager eventRewardsManager;
    private ServerRewardManager serverRewardManager;
    private CompetitionsManager competitionsManager;
    private TalerShopManager talerShopManager;
    private FacebookInvitePursuitManager facebookInvitePursuitManager;
    private PlayGamesClient playGames;
    private QuestManager questManager;
    private TreasureMapsManager treasureMapsManager;
    /**
     * The four observers are kept in fields, which keeps a reference to each anonymous observer
     * after it is registered in the constructor.
     */
    private NotificationObserver timeCheatObserver;
    private NotificationObserver showMessageObserver;
    private NotificationObserver socRequestStartedObserver;
    private NotificationObserver socRequestFinishedObserver;
    /**
     * Replaced by the loaded profile's "piastrePurchases" entry when present and written back by
     * buildProfile.
     */
    private HashMap<String, Object> piastrePurchases;
    private LocalNotifier localNotifier;
    private IntegrityChecker integrityChecker;

    /**
     * Builds the controller once. The save version comes first because later saves stamp it, and
     * the two map factories are indexed by part number (0 main, 1 second). Most managers are
     * registered with Services so other code can look them up. The chest, expand and treasure
     * managers are only kept in fields, and the chest and expand managers are initialised here
     * instead. Observers are registered with NotificationCenter, and the advertising id lookup
     * starts on a background thread at the very end.
     */
    public AppDelegate() {
        Activity activity = org.cocos2d.h.c.h().b();
        saveVersion = Utils.getVersionCode(activity);
        buildCost = 0;
        uiScale = 1.0F;
        paymentMultiplier = 1.0F;
        money1Multiplier = 1.0F;
        money2Multiplier = 1.0F;
        currentMapIndex = -1;
        specialFlags = 0;
        player = new PlayerState();
        mapFactories = new ArrayList<>();
        // Factory order defines part numbering: selectMap and loadGuestMap use
        // mapFactories.get(partIndex), so index 0 must stay the main part and index 1 the second.
        mapFactories.add(new MainPartFactory());
        mapFactories.add(new SecondPartFactory());
        storage = new SaveStorage(activity, "IslandDemoAppDelegate");
        // Counts launches; each construction of the controller adds 1.
        AchievementsManager.getInstance().addCounter(1L, "counter_launch_times");
        payments = new ArrayList<>();
        bonusManager = new BonusManager();
        Services.register(bonusManager);
        enchantsManager = new EnchantsManager();
        Services.register(enchantsManager);
        eventsManager = new EventsManager();
        Services.register(eventsManager);
        chestsManager = new ChestsManager();
        chestsManager.init();
        expandManager = new ExpandManager();
        expandManager.init();
        serverEventsManager = new ServerEventsManager();
        Services.register(serverEventsManager);
        socialManager = new SocialManager();
        Services.register(socialManager);
        extrasManager = new ExtrasManager();
        Services.register(extrasManager);
        pvpManager = new PvpManager();
        Services.register(pvpManager);
        miniGamesManager = new MiniGamesManager();
        Services.register(miniGamesManager);
        expeditionsManager = new ExpeditionsManager();
        Services.register(expeditionsManager);
        contractsManager = new ContractsManager();
        Services.register(contractsManager);
        contextPurchaseManager = new ContextPurchaseManager();
        Services.register(contextPurchaseManager);
        clanManager = new ClanManager();
        Services.register(clanManager);
        fabricWarehouseManager = new FabricWarehouseManager();
        Services.register(fabricWarehouseManager);
        eventRewardsManager = new EventRewardsManager();
        Services.register(eventRewardsManager);
        serverRewardManager = new ServerRewardManager();
        Services.register(serverRewardManager);
        competitionsManager = new CompetitionsManager();
        Services.register(competitionsManager);
        talerShopManager = new TalerShopManager();
        Services.register(talerShopManager);
        facebookInvitePursuitManager = new FacebookInvitePursuitManager();
        Services.register(facebookInvitePursuitManager);

        // The listener below is set inside try/catch so a failure while attaching it does not stop
        // construction; playGames itself is still kept and used later.
        playGames = new PlayGamesClient(activity);
        try {
            playGames.setListener(new PlayGamesClient.Listener() {
                @Override
                public void onSignInSucceeded() {
                    // On sign-in, achievements are synced first and then leaderboard scores are
                    // submitted. submitLeaderboards only sends when isSignedIn() is true.
                    // NotifyGpsStateChanged lets UI observers refresh.
                    Log.d("gps", "onSignInSucceeded()");
                    AchievementsManager.getInstance().syncWithPlayGames();
                    AppDelegate.this.submitLeaderboards();
                    NotificationCenter.getInstance().post("NotifyGpsStateChanged", null, null);
                }

                @Override
                public void onSignInFailed() {
                    Log.d("gps", "onSignInFailed()");
                    // The error is only logged when present; the state-change notification below
                    // is posted either way, so observers see both success and failure.
                    PlayGamesClient.SignInError error = AppDelegate.this.playGames.getSignInError();
                    if (error != null) {
                        Log.e("gps", error.toString());
                    }
                    NotificationCenter.getInstance().post("NotifyGpsStateChanged", null, null);
                }
            });
        } catch (Exception e) {
        }

        StatTracker.init(org.cocos2d.h.c.a);

        questManager = new QuestManager();
        Services.register(questManager);

        treasureMapsManager = new TreasureMapsManager();

        HolidayEvents holidayEvents = new HolidayEvents();
        Services.register(holidayEvents);
        holidayEvents.register("halloween", new HalloweenEvent());
        holidayEvents.register("thanksgiving_day", new ThanksgivingEvent());
        holidayEvents.register("xmas", new XmasEvent());

        // Time cheat detections from ServerTime are routed here, and the alert shows the cheat
        // info ServerTime recorded.
        timeCheatObserver = new NotificationObserver("NotificationTimecheatDetected") {
            @Override
            public void onNotification(Object sender, Object argument) {
                Alerts.showTimeCheat(ServerTime.getInstance().getCheatInfo());
            }
        };
        NotificationCenter.getInstance().addObserver(timeCheatObserver);

        // The argument must be a HashMap in the shape showMessage expects, with "text" or "textId"
        // and "title" or "titleId".
        showMessageObserver = new NotificationObserver("ActionShowMessage") {
            @Override
            public void onNotification(Object sender, Object argument) {
                AppDelegate.this.showMessage((HashMap) argument);
            }
        };
        NotificationCenter.getInstance().addObserver(showMessageObserver);

        // Social requests start a loading window with a 1 second delay; the argument becomes the
        // abort action passed to showLoadingWindow.
        socRequestStartedObserver = new NotificationObserver("ActionSocRequestStarted") {
            @Override
            public void onNotification(Object sender, Object argument) {
                AppDelegate.this.scheduleLoadingWindow(null, argument);
            }
        };
        NotificationCenter.getInstance().addObserver(socRequestStartedObserver);

        // Argument handling: Boolean true moves an open window to stage 4, null closes any pending
        // or open window, and any other non-null value leaves the window unchanged.
        socRequestFinishedObserver = new NotificationObserver("ActionSocRequestFinished") {
            @Override
            public void onNotification(Object sender, Object argument) {
                if (argument != null) {
                    if (argument instanceof Boolean && (Boolean) argument && AppDelegate.this.loadingWindow != null) {
                        AppDelegate.this.loadingWindow.setStage(4);
                    }
                } else {
                    if (AppDelegate.this.loadingGuest) {
                    }
                    AppDelegate.this.hideLoadingWindow();
                }
            }
        };
        NotificationCenter.getInstance().addObserver(socRequestFinishedObserver);

        piastrePurchases = new HashMap<>();
        localNotifier = new LocalNotifier(activity);
        localNotifier.init();

        // The checker's saved state is restored later from state "cd" in loadState and written
        // back in saveState.
        integrityChecker = new IntegrityChecker(org.cocos2d.h.c.a);

        fetchAdvertisingId();
    }

    @Override
    public boolean isInteractionEnabled() {
        return interactionEnabled;
    }

    @Override
    public void setInteractionEnabled(boolean enabled) {
        interactionEnabled = enabled;
    }

    @Override
    public void setMapHost(MapHost mapHost) {
        this.mapHost = mapHost;
    }

    @Override
    public boolean isGuestMode() {
        return guestMode;
    }

    @Override
    public SaveStorage getStorage() {
        return storage;
    }

    @Override
    public IntegrityChecker getIntegrityChecker() {
        return integrityChecker;
    }

    @Override
    public ChestsManager getChestsManager() {
        return chestsManager;
    }

    @Override
    public ExpandManager getExpandManager() {
        return expandManager;
    }

    @Override
    public HashMap<String, Object> getPiastrePurchases() {
        return piastrePurchases;
    }

    /**
     * AdvertisingIdClient.getAdvertisingIdInfo blocks and must not run on the main thread, so the
     * lookup runs on a new thread. The id is stored only when limit-ad-tracking is off. Any of the
     * caught errors is printed and leaves the previous values, which start as "" and false.
     */
    @Override
    public void fetchAdvertisingId() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(org.cocos2d.h.c.h().b());
                    if (info != null) {
                        AppDelegate.this.adTrackingAllowed = !info.isLimitAdTrackingEnabled();
                        if (AppDelegate.this.adTrackingAllowed) {
                            AppDelegate.this.advertisingId = info.getId();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (com.google.android.gms.common.c e) {
                    e.printStackTrace();
                } catch (com.google.android.gms.common.d e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Returns "" whenever tracking is not allowed, even if a previous lookup stored an id while it
     * was allowed.
     */
    public String getAdvertisingId() {
        return adTrackingAllowed ? advertisingId : "";
    }

    @Override
    public String getAdvertisingIdSafe() {
        String id;
        try {
            id = getAdvertisingId();
        } catch (Exception e) {
            e.printStackTrace();
            id = "";
        }
        return id;
    }

    @Override
    public boolean isAdTrackingAllowed() {
        return adTrackingAllowed;
    }

    /**
     * Part 0 counts as activated whatever its flags say. Other parts need the "activated" key to
     * be present; its value is not checked. Calling this creates an empty "mapNMeta" entry as a
     * side effect through getMapMeta, so part 1 with no flags yields {} stored under "map1Meta"
     * and a false result.
     */
    @Override
    public boolean isMapActivated(int map) {
        HashMap<String, Object> meta = getMapMeta(map);
        return meta != null && meta.containsKey("activated") || map == 0;
    }

    @Override
    public boolean isWaterRegionActivated(int map) {
        HashMap<String, Object> meta = getMapMeta(map);
        return meta != null && meta.containsKey("activatedWaterRegion") || map == 0;
    }

    /**
     * Stores the limit in the part's flag map under a per-region key, so region 3 uses
     * "buildingsLimit_r3"; the flag map is created if missing.
     */
    @Override
    public void setBuildingsLimit(int map, int limit, int region) {
        getMapMeta(map).put("buildingsLimit_r" + String.valueOf(region), limit);
    }

    /**
     * Only checks that serialized data exists under "map"+map; the level argument does not change
     * the result.
     */
    private boolean hasMapData(int map, int level) {
        return (HashMap<String, Object>) maps.get("map" + map) != null;
    }

    /**
     * Part 0 is always available. Any other part needs activation and a valid second part, and a
     * non-zero level additionally needs stored data. For example, part 1 that is activated and
     * valid, asked for level 2 with no "map1" entry in maps, yields false.
     */
    @Override
    public boolean isMapAvailable(int map, int level) {
        boolean available = true;
        if (map != 0) {
            if (isMapActivated(map) && secondPartValid) {
                if (level != 0) {
                    available = hasMapData(map, level);
                }
            } else {
                available = false;
            }
        }
        return available;
    }

    @Override
    public boolean isSecondPartValid() {
        return secondPartValid;
    }

    /**
     * Sets the flag tested by isMapActivated. Removing the key again through deactivateMap makes
     * non-zero parts report inactive.
     */
    @Override
    public void activateMap(int map) {
        getMapMeta(map).put("activated", true);
    }

    @Override
    public void deactivateMap(int map) {
        getMapMeta(map).remove("activated");
    }

    @Override
    public void activateWaterRegion(int map) {
        getMapMeta(map).put("activatedWaterRegion", true);
    }

    @Override
    public void deactivateWaterRegion(int map) {
        getMapMeta(map).remove("activatedWaterRegion");
    }

    /**
     * Creates and stores an empty flag map on first access, so callers can always put into the
     * result. The key for part 1 is "map1Meta".
     */
    private HashMap<String, Object> getMapMeta(int map) {
        String name = String.format("map%dMeta", Integer.valueOf(map));
        HashMap<String, Object> meta = maps.get(name);
        if (meta == null) {
            meta = new HashMap<>();
            maps.put(name, meta);
        }
        return meta;
    }

    /**
     * Dropping the saved camera makes the next switch into that part focus its default building
     * ("admin" on part 0, "bridge" on part 1); indexes past the array are ignored.
     */
    @Override
    public void resetCameraState(int map) {
        if (map < cameraStates.length) {
            cameraStates[map] = null;
        }
    }

    /**
     * Entering part 1 at home while it is marked invalid needs a decision first. If an input mode
     * other than 0 is active, the request is refused outright. Otherwise a dialog offers repair or
     * continuing without it, and false is returned because the switch happens later from a button.
     * In every other case, including guest mode, the switch runs at once without repair and true
     * is returned. From part 0, (0+1)%2 is 1, so the check applies; from part 1 the result is 0
     * and it does not.
     */
    @Override
    public boolean switchMapPart() {
        if (!guestMode && (currentMapIndex + 1) % 2 == 1 && !secondPartValid) {
            if (InputController.getInstance().getMode() != 0) {
                return false;
            }
            GameDialog.OnClickListener repair = new GameDialog.OnClickListener() {
                @Override
                public void onClick() {
                    // Both dialog buttons route through switchMapPartOnGl, so the switch runs in
                    // the queued callback rather than inside the dialog's click handler; only the
                    // repair flag differs.
                    AppDelegate.this.switchMapPartOnGl(true);
                }
            };
            GameDialog.OnClickListener skip = new GameDialog.OnClickListener() {
                @Override
                public void onClick() {
                    AppDelegate.this.switchMapPartOnGl(false);
                }
            };
            GameDialog.showTwoButtonsWithExtra(getString("warningTitleText"),
                    getString("non_valid_second_island_apply_repair"), getString("non_valid_repair_button_text"),
                    repair, getString("non_valid_not_repair_button_text"), skip, null);
            return false;
        }
        switchMapPartNow(false);
        return true;
    }

    /**
     * Queues switchMapPartInternal with no target and no callback as a callback that receives a
     * GL10 handle, instead of switching on the caller's thread.
     */
    @Override
    public void switchMapPartOnGl(final boolean repair) {
        org.cocos2d.opengl.g.a().a(new org.cocos2d.opengl.g.a_2() {
            @Override
            public void a(GL10 gl) {
                AppDelegate.this.switchMapPartInternal(repair, null, null);
            }
        });
    }

    /**
     * Like switchMapPartOnGl but passes a camera target: a building name String or an
     * org.cocos2d.m.d value, used only when the destination part already has a saved camera.
     */
    @Override
    public void switchMapPartOnGlTo(final boolean repair, final Object target) {
        org.cocos2d.opengl.g.a().a(new org.cocos2d.opengl.g.a_2() {
            @Override
            public void a(GL10 gl) {
                AppDelegate.this.switchMapPartInternal(repair, target, null);
            }
        });
    }

    public void switchMapPartNow(boolean repair) {
        switchMapPartInternal(repair, null, null);
    }

    /**
     * Toggles between parts 0 and 1, and does nothing until the tutorial is completed. At home,
     * the live part is serialized into maps, the camera is saved, and the other part is either
     * loaded from maps or created fresh. Camera, NPCs, bonuses and notifications are then
     * restored. In guest mode the visited player's other part is loaded from guestData instead.
     * When guestData is null in guest mode, only the loading window and watchdog are started and
     * stopped.
     */
    public void switchMapPartInternal(boolean repair, Object target, SwitchCallback callback) {
        if (TutorialManager.getInstance().isCompleted()) {
            int newMap = (currentMapIndex + 1) % 2;
            if (questWalkers != null) {
                questWalkers.clear();
            }
            // Paired with the a(true) call at the end of this method on the same object, and with
            // the a(true) calls in the guest-load paths.
            org.cocos2d.c.d.b().a(false);
            // The loading window shows only if the switch is still running 1 second from now,
            // because hideLoadingWindow at the end clears loadingPending.
            scheduleLoadingWindow(org.cocos2d.h.c.h().b().getString(R.string.otherPartLoadingText), null);
            // If the switch takes longer than 120 seconds, the switch timer raises a
            // GameStateException.
            startSwitchTimer();
            if (!guestMode) {
                NotificationCenter.getInstance().post("NotifyIslandLoading", null, null);
                // Serialization must happen before selectMap replaces currentMap; the index check
                // then guards against storing one part's data under the other part's key.
                HashMap mapData = currentMap.serialize();
                if (currentMapIndex != currentMap.getIndex()) {
                    String message = String.format("wrong map idx's: %d != %d", Integer.valueOf(currentMapIndex),
                            Integer.valueOf(currentMap.getIndex()));
                    throw new GameStateException(message);
                }
                // After this put, maps always holds the latest state of the part being left, which
                // the bonus, energy and staff calculations read for the non-live part.
                maps.put("map" + currentMapIndex, mapData);
                if (currentMapIndex < cameraStates.length) {
                    WorldLayer world = SceneManager.getInstance().getWorldLayer();
                    cameraStates[currentMapIndex] = new AppDelegate.CameraState();
                    cameraStates[currentMapIndex].position = world.getPosition();
                    cameraStates[currentMapIndex].scale = world.getScale();
                }
                // && binds tighter than ||, so the part is created fresh when no data is stored
                // for it, or when it is part 1 and a repair was requested. For example, going to
                // part 0 with "map0" stored gives false, and going to part 1 with "map1" stored
                // and repair true gives true.
                boolean created = !maps.containsKey("map" + newMap) || newMap == 1 && repair;
                // selectMap updates currentMapIndex to newMap, so the checks below that read
                // currentMapIndex refer to the destination part.
                selectMap(newMap, created);
                if (!created) {
                    if (newMap != currentMap.getIndex()) {
                        String message = String.format("wrong map idx's: %d != %d", Integer.valueOf(newMap),
                                Integer.valueOf(currentMap.getIndex()));
                        throw new GameStateException(message);
                    }
                    // Loads the stored data only after confirming that the freshly built map
                    // reports the expected index.
                    currentMap.load(maps.get("map" + newMap));
                } else {
                    currentMap.createDefault();
                    // Repair runs after createDefault so that repairSecondPart works on the fresh
                    // part 1 objects, for example the pharos it repairs.
                    if (repair) {
                        repairSecondPart();
                    }
                }
                if (currentMapIndex == 0) {
                    // The pharos invitation walkers and the NPCs exist only on part 0, so they are
                    // restored every time the player returns there.
                    if (Services.getQuests().isActive("quest_pharos_upgrade1_1")) {
                        spawnQuestWalkers("quest_pharos_upgrade1_1");
                    }
                    placeWonderGirl();
                    placeMiniGameEntrance();
                } else if (currentMapIndex == 1) {
                    currentMap.setMode(GameConstants.secondPartMode);
                }
                if (currentMapIndex < cameraStates.length) {
                    String focusName = currentMapIndex == 0 ? "admin" : "bridge";
                    WorldLayer world = SceneManager.getInstance().getWorldLayer();
                    // First visit to a part focuses its default building. Later visits restore
                    // scale, then either the requested target or the old position, and finally
                    // clamp to the world bounds. An exception while focusing a target is printed
                    // and the switch continues.
                    if (cameraStates[currentMapIndex] == null) {
                        world.focusOn((Building) currentMap.getObjects().get(focusName));
                    } else {
                        world.setScale(cameraStates[currentMapIndex].scale);
                        if (target != null) {
                            try {
                                if (target instanceof String) {
                                    world.focusOn((Building) currentMap.getObjects().get((String) target));
                                } else if (target instanceof org.cocos2d.m.d) {
                                    world.centerOn((org.cocos2d.m.d) target);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            world.setPosition(cameraStates[currentMapIndex].position);
                        }
                        world.clampPosition();
                    }
                }
                updateBonusesAndLuxury();
                // The bridge-transfer counter only counts switches made once part 1 has been
                // activated.
                if (isMapActivated(1)) {
                    AchievementsManager.getInstance().addCounter(1L, "count_bridge_transfers");
                }
                // The argument is the destination part index. The callback and
                // questManager.onMapSwitched run after observers have been told the map is loaded.
                NotificationCenter.getInstance().post("NotifyMapLoaded", null, Integer.valueOf(currentMapIndex));
                if (callback != null) {
                    callback.onSwitched();
                }
                questManager.onMapSwitched();
                // Part 1 cells next to the bridge are emptied after each home switch;
                // clearBridgeCells itself does nothing on part 0.
                clearBridgeCells();
            } else if (guestData != null) {
                // The bridge on the part being left is prepared for guest use before loadGuestMap
                // replaces the live map.
                Bridge bridge = (Bridge) currentMap.getObjects().get("bridge");
                if (bridge != null) {
                    bridge.prepareForGuest();
                }
                loadGuestMap(guestData, newMap);
            }
            hideLoadingWindow();
            stopSwitchTimer();
            org.cocos2d.c.d.b().a(true);
        }
    }

    /**
     * Only acts on part 1. It empties 11 cells in column 119 (rows 72 through 82) and 4 cells in
     * column 120 (rows 72 through 75), reusing y, which starts at 72, for the second run.
     */
    private void clearBridgeCells() {
        int y = 72;
        if (currentMapIndex == 1) {
            for (int cellY = 72; cellY <= 82; cellY++) {
                clearCell(new CellPos(119, cellY));
            }
            for (; y <= 75; y++) {
                clearCell(new CellPos(120, y));
            }
        }
    }

    /**
     * Warehouse items go back into the inventory warehouse by name, and other buildings are stored
     * with their state through Services.getStorage().store(building, true). Either way the object
     * is removed from the map and destroyed, while non-building objects are left in place.
     */
    private void clearCell(CellPos pos) {
        MapObject object = currentMap.getObjectAt(pos);
        if (object != null && object instanceof Building) {
            if (((Building) object).isWarehouseItem()) {
                Services.getInventory().getWarehouse().addBuilding(object.getName());
                currentMap.removeObject(object);
                object.destroy();
            } else {
                Services.getStorage().store((Building) object, true);
                currentMap.removeObject(object);
                object.destroy();
            }
        }
    }

    /**
     * Called from a home switch after part 1 was created fresh. The saved "map1" data is dropped
     * first, and the rest runs only while both the static flag and the player's flag say part 1 is
     * invalid. Region states on part 1 are then set to false according to finished and active
     * bridge and pharos quests, and the pharos is repaired. Chests, expansions and the second-part
     * state are unlocked or refreshed, both validity flags are set, and energy and staff are
     * recomputed from the new map.
     */
    private void repairSecondPart() {
        Services.getController().getMaps().remove("map1");
        if (getCurrentMapIndex() == 1 && !secondPartValid && !Services.getPlayer().isSecondPartValid()) {
            // Finished bridge quests reset the regions their stage covers. Finishing stage 1
            // resets region 1, plus region 2 when it is closed and a pharos repair quest is
            // active. Finishing stage 2 resets regions 2 through 4, and finishing stage 3 resets
            // regions 2 through 8.
            for (String questId : Services.getQuests().getFinishedIds()) {
                if (questId.equals("quest_bridge_upgrade1_3")) {
                    Services.getRegions().setRegionState(1, false);
                    if (!Services.getRegions().isRegionOpen(2)
                            && (Services.getQuests().isActive("quest_pharos_repair1")
                            || Services.getQuests().isActive("quest_pharos_repair2")
                            || Services.getQuests().isActive("quest_pharos_repair3"))) {
                        Services.getRegions().setRegionState(2, false);
                    }
                }
                if (questId.equals("quest_bridge_upgrade2_3")) {
                    Services.getRegions().setRegionState(2, false);
                    Services.getRegions().setRegionState(3, false);
                    Services.getRegions().setRegionState(4, false);
                }
                if (questId.equals("quest_bridge_upgrade3_5")) {
                    Services.getRegions().setRegionState(2, false);
                    Services.getRegions().setRegionState(3, false);
                    Services.getRegions().setRegionState(4, false);
                    Services.getRegions().setRegionState(5, false);
                    Services.getRegions().setRegionState(6, false);
                    Services.getRegions().setRegionState(7, false);
                    Services.getRegions().setRegionState(8, false);
                }
                if (questId.equals("quest_pharos_repair3")) {
                    Services.getRegions().setRegionState(2, false);
                }
            }
            // Active quests are handled the same way as finished ones. Any active bridge stage 2
            // or 3 quest resets the regions of that stage, and an active pharos repair quest
            // resets region 2 and repairs the pharos if it exists.
            for (Quest quest : Services.getQuests().getActiveQuests()) {
                if (quest.getId().equals("quest_bridge_upgrade2_1") || quest.getId().equals("quest_bridge_upgrade2_2")
                        || quest.getId().equals("quest_bridge_upgrade2_3")) {
                    Services.getRegions().setRegionState(2, false);
                    Services.getRegions().setRegionState(3, false);
                    Services.getRegions().setRegionState(4, false);
                }
                if (quest.getId().equals("quest_bridge_upgrade3_1") || quest.getId().equals("quest_bridge_upgrade3_2")
                        || quest.getId().equals("quest_bridge_upgrade3_3")
                        || quest.getId().equals("quest_bridge_upgrade3_4")
                        || quest.getId().equals("quest_bridge_upgrade3_5")) {
                    Services.getRegions().setRegionState(2, false);
                    Services.getRegions().setRegionState(3, false);
                    Services.getRegions().setRegionState(4, false);
                    Services.getRegions().setRegionState(5, false);
                    Services.getRegions().setRegionState(6, false);
                    Services.getRegions().setRegionState(7, false);
                    Services.getRegions().setRegionState(8, false);
                }
                if (!quest.getId().equals("quest_pharos_repair1") && !quest.getId().equals("quest_pharos_repair2")
                        && !quest.getId().equals("quest_pharos_repair3")) {
                    continue;
                }
                Services.getRegions().setRegionState(2, false);
                Pharos pharos = (Pharos) Services.getCurrentMap().getObjects().get("pharos");
                if (pharos != null) {
                    pharos.repair();
                }
            }
            // Once "pharos_stage1" is unlocked, the pharos is also repaired and its light
            // restored, whatever the quest states.
            if (AchievementsManager.getInstance().isUnlocked("pharos_stage1")) {
                Pharos pharos = (Pharos) Services.getCurrentMap().getObjects().get("pharos");
                if (pharos != null) {
                    pharos.repair();
                    pharos.restoreLight();
                }
            }
            Services.getController().getChestsManager().unlockMap(1);
            Services.getController().getChestsManager().refresh();
            Services.getController().getExpandManager().unlockPart("1");
            SecondPartState.instance.refresh();
            // Both the static flag and the player's persisted flag are set here; loadProfile falls
            // back on the player flag when the structural check fails.
            secondPartValid = true;
            Services.getPlayer().setSecondPartValid(true);
            // Energy and staff are recomputed because the map content and region states have just
            // changed.
            updateEnergy();
            updateStaff();
            // Resetting the water chest event to stage 1 re-arms it for the rebuilt part.
            GameEvent waterChest = Services.getEvents().findEvent("waterChest2ndPart");
            if (waterChest != null) {
                waterChest.setStage(1);
                Services.getEvents().refresh();
            }
        }
    }

    /**
     * Does nothing when newMap already equals currentMapIndex. Callers that need a real reload,
     * such as applyProfile, returnHome, loadGuestMap and newGame, set the index to -1 first. The
     * old map is disposed and the quest and treasure managers are told before the factory builds
     * the new one, and Services then points to it. A part index other than 0 or 1 fails in
     * mapFactories.get.
     */
    public void selectMap(int newMap, boolean recreate) {
        if (currentMapIndex != newMap) {
            currentMapIndex = newMap;
            mapHost.clear();
            if (currentMap != null) {
                currentMap.dispose();
            }
            questManager.onMapUnloading();
            treasureMapsManager.onMapUnloading();
            // The recreate flag is passed to the factory unchanged; switchMapPartInternal passes
            // true when no stored data exists or a repair was requested.
            currentMap = mapFactories.get(newMap).createMap(mapHost, recreate);
            currentMap.setListener(new MapListener() {
                @Override
                public void onLoaded() {
                    AppDelegate.this.questManager.onMapReady();
                }

                @Override
                public void onProgress(float progress) {
                }

                @Override
                public void onUnloaded() {
                }
            });
            Services.register(currentMap);
            NotificationCenter.getInstance().post("NotifyMapSwitched", null, currentMap);
        }
    }

    /**
     * Returns the serialized data of a part, or null when none is stored. For the live part the
     * data is only as fresh as the last switch, buildProfile or buildMapsData call.
     */
    @Override
    public HashMap<String, Object> getMapData(int index) {
        return maps.get("map" + index);
    }

    /**
     * Returns the live table, not a copy; repairSecondPart removes "map1" through it.
     */
    @Override
    public HashMap<String, HashMap<String, Object>> getMaps() {
        return maps;
    }

    /**
     * Creates and stores an empty "guest" entry on first use, so callers can fill it directly.
     */
    @Override
    public HashMap<String, Object> getGuestMap() {
        HashMap<String, Object> guest = maps.get("guest");
        if (guest == null) {
            guest = new HashMap<>();
            maps.put("guest", guest);
        }
        return guest;
    }

    public void removeGuestMap() {
        maps.remove("guest");
    }

    @Override
    public void openMarketForRating() {
        Intent marketIntent = new Intent("android.intent.action.VIEW");
        marketIntent.setData(Uri.parse("market://details?id=" + org.cocos2d.h.c.a.getPackageName()));
        org.cocos2d.h.c.a.startActivity(marketIntent);
        SharedPreferences.Editor editor = org.cocos2d.h.c.h().b().getSharedPreferences("ApplicationPrefsFile", 0).edit();
        editor.putBoolean("rateItUsed", true);
        editor.commit();
        GameCounters.getInstance().add(1L, "counter_rate_game");
    }

    @Override
    public void checkUnlockRegionsWarning() {
        if (shouldShowUnlockRegionsWarning()) {
            showUnlockRegionsWarning();
        }
    }

    /**
     * Resolves a string resource by its key name; used for keys that come from configs and action
     * data.
     */
    public static String getString(String key) {
        return Utils.getStringByKey(org.cocos2d.h.c.a, key);
    }

    public static String getStringById(int id) {
        return Utils.getStringById(org.cocos2d.h.c.a, id);
    }

    /**
     * A literal "text" wins over "textId", which is resolved as a resource key; the title works
     * the same way. The dialog appears only when both message and title resolve to non-null
     * strings.
     */
    public void showMessage(HashMap<String, Object> action) {
        String message = (String) action.get("text");
        if (message == null) {
            message = (String) action.get("textId");
            if (message != null) {
                message = getString(message);
            }
        }
        String title = (String) action.get("title");
        if (title == null) {
            title = (String) action.get("titleId");
            if (title != null) {
                title = getString(title);
            }
        }
        if (message != null && title != null) {
            GameDialog.show(title, message, org.cocos2d.h.c.h().b().getString(R.string.buttonCloseText), null);
        }
    }

    /**
     * Does nothing unless a show is still pending and no window exists, which is how
     * hideLoadingWindow cancels a delayed show. A cancel button is offered only when an abort
     * action was given. That action must be an AbortHandler; cancelling stops the guest load,
     * forgets the window, and then calls onAbort.
     */
    private void showLoadingWindow(String title, final Object abortAction) {
        if (loadingWindow == null && loadingPending) {
            LoadingWindow.CancelListener listener = abortAction != null ? new LoadingWindow.CancelListener() {
                @Override
                public void onCancel() {
                    AppDelegate.this.loadingGuest = false;
                    AbortHandler handler = (AbortHandler) abortAction;
                    AppDelegate.this.loadingWindow = null;
                    if (handler != null) {
                        handler.onAbort();
                    }
                }
            } : null;
            loadingPending = false;
            loadingWindow = new LoadingWindow(listener, title);
        }
    }

    /**
     * Clearing loadingPending before dismissing also cancels a scheduleLoadingWindow call whose
     * delayed show has not run yet.
     */
    private void hideLoadingWindow() {
        loadingPending = false;
        if (loadingWindow != null) {
            loadingWindow.dismiss();
            loadingWindow = null;
        }
    }

    /**
     * Stores the server time of this prompt as "rateItLastTry", which shouldAskForRating uses to
     * space prompts.
     */
    public void showRateDialog() {
        String title = org.cocos2d.h.c.a.getString(R.string.rateTitleText);
        String message = org.cocos2d.h.c.a.getString(R.string.rateText_android);
        String noThanks = org.cocos2d.h.c.a.getString(R.string.buttonNoThanksText);
        GameDialog.showTwoButtons(title, message, org.cocos2d.h.c.a.getString(R.string.buttonRateItText),
                new GameDialog.OnClickListener() {
                    @Override
                    public void onClick() {
                        AppDelegate.this.openMarketForRating();
                    }
                }, noThanks, null);
        int now = (int) ServerTime.now();
        SharedPreferences.Editor editor = org.cocos2d.h.c.h().b().getSharedPreferences("ApplicationPrefsFile", 0).edit();
        editor.putInt("rateItLastTry", now);
        editor.commit();
    }

    /**
     * Asks only while the prompt count is below 7, the player has not opened the store from a
     * prompt, and the player level is at least 3. For example, with rateItLastTry 1000, a time of
     * 173800 still gives false and 173801 gives true.
     */
    private boolean shouldAskForRating() {
        SharedPreferences prefs = org.cocos2d.h.c.h().b().getSharedPreferences("ApplicationPrefsFile", 0);
        int count = prefs.getInt("rateItCount", 0);
        boolean notRated = !prefs.getBoolean("rateItUsed", false);
        if (count >= 7 || !notRated) {
            return false;
        }
        if (player.getLevel() < 3) {
            return false;
        }
        int lastTry = prefs.getInt("rateItLastTry", 0);
        // ask again only two days after the previous attempt
        return (int) ServerTime.now() > lastTry + 172800;
    }

    /**
     * After an app update the prompt count is capped at 5, so a player who reached the limit of 7
     * gets up to two more prompts (at counts 5 and 6). Each prompt shown increments the count
     * before the dialog opens.
     */
    private void checkRating() {
        if (storage.wasUpdated()) {
            SharedPreferences prefs = org.cocos2d.h.c.h().b().getSharedPreferences("ApplicationPrefsFile", 0);
            int count = Math.min(5, prefs.getInt("rateItCount", 0));
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("rateItCount", count);
            editor.commit();
        }
        if (shouldAskForRating()) {
            SharedPreferences prefs = org.cocos2d.h.c.h().b().getSharedPreferences("ApplicationPrefsFile", 0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("rateItCount", prefs.getInt("rateItCount", 0) + 1);
            editor.commit();
            showRateDialog();
        }
    }

    /**
     * Keeps rewards for a window of days from marathonDay-2 (at least 0) up to, not including,
     * marathonDay+6 (at least 8). For day 0 that is days 0 through 7, and for day 10 it is days 8
     * through 15. Existing entries in the window are kept and missing ones are generated. Days 0
     * to 3 give 1000 to 4000 money1 and day 4 gives 1 money2.
     */
    private void generateMarathonRewards() {
        int day = Math.max(marathonDay - 2, 0);
        int endDay = Math.max(marathonDay + 6, 8);
        int[] money1Values = {1000, 2000, 3000, 4000};
        HashMap newRewards = new HashMap<>();
        for (; day < endDay; day++) {
            if (!marathonRewards.containsKey(String.valueOf(day))) {
                HashMap reward = new HashMap<>();
                if (day < 4) {
                    reward.put("mType", "stat");
                    reward.put("mDropName", "money1");
                    reward.put("mAmount", money1Values[day]);
                } else if (day == 4) {
                    reward.put("mType", "stat");
                    reward.put("mDropName", "money2");
                    reward.put("mAmount", 1);
                } else {
                    // rewards repeat in a ten day cycle after the first five days
                    int cycleDay = day - 5;
                    // Within the cycle, days 3 and 8 give 2000 money1 and days 4 and 9 give 1
                    // money2. The other days take the drop of the first item of "bonus_marathon_"
                    // plus cycleDay+6, and cycle days 0 and 5 also add 25 clan points. For
                    // example, day 12 has cycle day 7 and reads bonus_marathon_13, while day 8 has
                    // cycle day 3 and gives 2000 money1.
                    if (cycleDay >= 10) {
                        cycleDay %= 10;
                    }
                    if (cycleDay != 3 && cycleDay != 8) {
                        if (cycleDay != 4 && cycleDay != 9) {
                            reward.putAll(((BonusItem) BonusRegistry.get("bonus_marathon_" + (cycleDay + 6)).getItems()
                                    .get(0)).getDropInfo());
                            if (cycleDay == 0 || cycleDay == 5) {
                                reward.put("clanPoints", 25);
                            }
                        } else {
                            reward.put("mType", "stat");
                            reward.put("mDropName", "money2");
                            reward.put("mAmount", 1);
                        }
                    } else {
                        reward.put("mType", "stat");
                        reward.put("mDropName", "money1");
                        reward.put("mAmount", 2000);
                    }
                }
                newRewards.put(String.valueOf(day), reward);
            } else {
                newRewards.put(String.valueOf(day), marathonRewards.get(String.valueOf(day)));
            }
        }
        // Entries outside the window are discarded. Refilling the existing map instead of
        // assigning newRewards keeps the same instance that getMarathonRewards may already have
        // handed out.
        marathonRewards.clear();
        for (String key : (Set<String>) newRewards.keySet()) {
            ((HashMap) marathonRewards).put(key, newRewards.get(key));
        }
    }

    @Override
    public HashMap<String, HashMap<String, Object>> getMarathonRewards() {
        return marathonRewards;
    }

    /**
     * Starts a fresh streak from the current server time with day 0 and a new reward map.
     */
    @Override
    public void startMarathon() {
        marathonDay = 0;
        marathonRewards = new HashMap<>();
        lastMarathonTime = (int) ServerTime.now();
        generateMarathonRewards();
    }

    /**
     * Unlike startMarathon, this leaves lastMarathonTime as it is.
     */
    public void resetMarathonDays() {
        marathonDay = 0;
        marathonRewards = new HashMap<>();
        generateMarathonRewards();
    }

    /**
     * Returns whether a new marathon day can be claimed, and is always false before the tutorial
     * is done. If more than 172800 seconds (2 days) have passed, a streak shorter than 5 days
     * restarts and returns true, while a longer one shows the expired window and returns false.
     * Otherwise a day is available after 86400 seconds. For example, with last=0, a time of 90000
     * gives true; at 200000 it restarts a 3-day streak but expires a 6-day one.
     */
    private boolean updateMarathon() {
        boolean newDay = false;
        if (TutorialManager.getInstance().isCompleted()) {
            int now = (int) ServerTime.now();
            if (now > lastMarathonTime + 172800) {
                if (marathonDay < 5) {
                    resetMarathonDays();
                    newDay = true;
                } else {
                    if (marathonRewards == null || marathonRewards.size() == 0) {
                        generateMarathonRewards();
                    }
                    MarathonWindow.showExpired(true);
                }
            } else {
                newDay = now > lastMarathonTime + 86400;
            }
        }
        return newDay;
    }

    /**
     * On days 0, 7, 14 and so on, the weeks-combo counter is incremented before the day advances,
     * and marathonCombo becomes that counter modulo 3. The time is then stamped, the day advanced,
     * the reward window shifted, and a gift box added to the warehouse.
     */
    @Override
    public void advanceMarathon() {
        if (marathonDay % 7 == 0) {
            AchievementsManager.getInstance().addCounter(1L, "count_marathon_weeks_combo");
            marathonCombo = (int) AchievementsManager.getInstance().getCounter("count_marathon_weeks_combo") % 3;
        }
        lastMarathonTime = (int) ServerTime.now();
        marathonDay++;
        generateMarathonRewards();
        Services.getPlayer().getWarehouse().addItem("gift_box_1");
    }

    /**
     * Called on profile load and on resume. The window is regenerated before showing, because
     * updateMarathon may have just reset the days.
     */
    private void checkMarathon() {
        if (updateMarathon()) {
            generateMarathonRewards();
            MarathonWindow.show();
        }
    }

    @Override
    public int getLastMarathonTime() {
        return lastMarathonTime;
    }

    @Override
    public int getMarathonDay() {
        return marathonDay;
    }

    @Override
    public int getMarathonCombo() {
        return marathonCombo;
    }

    private void showUnlockRegionsWarning() {
        GameDialog.show(org.cocos2d.h.c.h().b().getString(R.string.warningTitleText),
                org.cocos2d.h.c.h().b().getString(R.string.warningUnlockRegions),
                org.cocos2d.h.c.h().b().getString(R.string.buttonCloseText), null);
        shownUnlockRegionDialog = true;
    }

    /**
     * The warning appears once per profile, only while region 2 is still closed and at least 30
     * buildings have been built in total.
     */
    private boolean shouldShowUnlockRegionsWarning() {
        if (shownUnlockRegionDialog) {
            return false;
        }
        if (Services.getRegions().isRegionOpen(2)) {
            return false;
        }
        return (int) AchievementsManager.getInstance().getCounter("count_build_building") >= 30;
    }

    /**
     * Rebuilds active bonuses from scratch. Bonuses come from live buildings in state 3 and from
     * serialized buildings in state 3 on every other part index with stored data, using the bonus
     * lists in their building info. Unlike luxury and energy, other parts are not filtered by
     * activation.
     */
    @Override
    public void updateBonuses() {
        bonusManager.clearActive();
        for (Building building : currentMap.getBuildings()) {
            if (building.getState() == 3) {
                bonusManager.addBonuses(building.getBonuses());
            }
        }
        for (int mapIndex : currentMap.getMapIndices()) {
            if (mapIndex != currentMap.getIndex()) {
                HashMap<String, Object> mapData = Services.getController().getMapData(mapIndex);
                if (mapData != null) {
                    for (HashMap building : (ArrayList<HashMap>) (ArrayList) mapData.get("buildings")) {
                        if (((Integer) building.get("state")).intValue() == 3) {
                            HashMap<String, Object> info = Services.getBuildingInfo()
                                    .getInfo((String) building.get("name"));
                            if (info != null) {
                                Object bonuses = ((HashMap) info).get("bonuses");
                                if (bonuses != null) {
                                    bonusManager.addBonuses((ArrayList) bonuses);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A stored luxury of 0 is taken to mean it has not been computed yet, so it is recalculated
     * before reading.
     */
    public long getLuxury() {
        if (AchievementsManager.getInstance().getCounter("count_luxury_level") == 0L) {
            updateLuxury();
        }
        return AchievementsManager.getInstance().getCounter("count_luxury_level");
    }

    /**
     * Sums the luxury of the live part, if it is activated, and of every other activated part's
     * serialized buildings through LuxuryCalculator. A building currently being placed is added
     * too. The total is stored in the "count_luxury_level" counter rather than a field.
     */
    public void updateLuxury() {
        long luxury = 0L;
        if (isMapActivated(currentMap.getIndex())) {
            for (Building building : currentMap.getBuildings()) {
                luxury = building.getLuxury() + luxury;
            }
        }
        for (int mapIndex : currentMap.getMapIndices()) {
            if (mapIndex != currentMap.getIndex() && isMapActivated(mapIndex)) {
                HashMap<String, Object> mapData = getMapData(mapIndex);
                if (mapData != null) {
                    for (HashMap building : (ArrayList<HashMap>) (ArrayList) mapData.get("buildings")) {
                        luxury = LuxuryCalculator.getLuxury(building) + luxury;
                    }
                }
            }
        }
        Building placed = InputController.getInstance().getPlacedBuilding();
        long total = placed != null ? luxury + placed.getLuxury() : luxury;
        AchievementsManager.getInstance().setCounter(total, "count_luxury_level");
    }

    /**
     * Only the live part is repaired; buildings in state 2 are repaired, and the broken-buildings
     * counter is zeroed first.
     */
    public void repairBrokenBuildings() {
        AchievementsManager.getInstance().setCounter(0L, "count_broken_buildings");
        for (Building building : currentMap.getBuildings()) {
            if (building.getState() == 2) {
                building.repair();
            }
        }
    }

    /**
     * Recomputes energy for all parts. Live buildings with a negative balance add to consumption,
     * and others add their output unless in state 1 or 5. Activated other parts are computed from
     * serialized data with enchant, buff and totem modifiers. Every stored building with an
     * "energy" entry also affects consumption, and the results are applied to ResourceStats as
     * deltas.
     */
    @Override
    public void updateEnergy() {
        int consumed = 0;
        int produced = 0;
        for (Building building : currentMap.getBuildings()) {
            if (building.getEnergyBalance() < 0) {
                consumed += -building.getEnergyBalance();
            } else if (building.getState() != 1 && building.getState() != 5) {
                produced += building.getEnergyOutput();
            }
        }
        for (int mapIndex : currentMap.getMapIndices()) {
            if (mapIndex != currentMap.getIndex() && isMapActivated(mapIndex)) {
                HashMap<String, Object> mapData = getMapData(mapIndex);
                if (mapData != null) {
                    ArrayList buildings = (ArrayList) mapData.get("buildings");
                    // Totems of that part are collected first, so each building's totem bonus can
                    // consider every totem on the same part.
                    ArrayList<HashMap<String, Object>> totems = new ArrayList<>();
                    for (HashMap building : (ArrayList<HashMap>) buildings) {
                        if (Services.getBuildingInfo().getInfo((String) building.get("name")).containsKey("totem")) {
                            totems.add(building);
                        }
                    }
                    for (HashMap building : (ArrayList<HashMap>) buildings) {
                        if (building.containsKey("name")) {
                            int upgradeLevel = building.containsKey("upgradelevel")
                                    ? ((Integer) building.get("upgradelevel")).intValue() : 0;
                            HashMap<String, Object> info = Services.getBuildingInfo()
                                    .getInfo((String) building.get("name"));
                            int energy;
                            if (info.containsKey("energy")) {
                                energy = (Integer) info.get("energy");
                            } else {
                                energy = 0;
                            }
                            int upgradeEnergy = info.containsKey("upgrade_energy")
                                    ? Utils.toInt(info.get("upgrade_energy")) : 0;
                            // Consumers have their negative energy reduced by the enchant percent.
                            // For example, -10 with a 20 percent reduction gives (1-0.2)*-10 = -8,
                            // adding 8 to consumption.
                            if (energy < 0) {
                                if (building.containsKey("slots")) {
                                    Object slots = building.get("slots");
                                    if (slots instanceof String[]) {
                                        energy = (int) ((1.0F - Services.getEnchants()
                                                .getBonus("enchantEnergyReduction", (String[]) slots) / 100.0F) * energy);
                                    }
                                }
                                consumed += -energy;
                            } else if (energy > 0) {
                                // Producers are scaled step by step. Energy 10, upgrade level 2
                                // and upgrade_energy 5 gives 20. A 10 percent enchant makes 22. A
                                // global mult of 50 and add of 3 gives (int)(22*1.5)+3 = 36. A
                                // totem mult of 0.1 and add of 2 gives (int)(1.1*36)+2 = 41.
                                int output = upgradeLevel * upgradeEnergy + energy;
                                if (building.containsKey("slots")) {
                                    Object slots = building.get("slots");
                                    if (slots instanceof String[]) {
                                        output = (int) ((Services.getEnchants()
                                                .getBonus("enchantEnergyIncrease", (String[]) slots) / 100.0F + 1.0F) * output);
                                    }
                                }
                                float globalAdd = Services.getBuffs().getValue("global_electricity", "add");
                                int buffed = (int) ((int) (output * (Services.getBuffs()
                                        .getValue("global_electricity", "mult") / 100.0F + 1.0F)) + globalAdd);
                                float totemAdd = Services.getCurrentMap().getTotems()
                                        .getTotemBonus(building, totems, "totem_electricity", "add");
                                produced += (int) ((int) ((Services.getCurrentMap().getTotems()
                                        .getTotemBonus(building, totems, "totem_electricity", "mult") + 1.0F) * buffed)
                                        + totemAdd);
                            }
                        }
                    }
                }
            }
        }
        for (HashMap<String, Object> stored : Services.getStorage().getStoredBuildings()) {
            HashMap<String, Object> info = Services.getBuildingInfo().getInfo((String) stored.get("name"));
            if (info.containsKey("energy")) {
                int energy = Utils.toInt(info.get("energy"));
                if (stored.containsKey("slots")) {
                    Object slots = stored.get("slots");
                    if (slots instanceof String[]) {
                        energy = (int) ((1.0F
                                - Services.getEnchants().getBonus("enchantEnergyReduction", (String[]) slots) / 100.0F)
                                * energy);
                    }
                }
                // Adding -energy means a stored consumer with energy -6 raises consumption by 6,
                // after any enchant reduction from its slots.
                consumed = -energy + consumed;
            }
        }
        // The absolute global buff is added to production. Adding the difference to the current
        // total leaves total energy equal to this value.
        int total = (int) ((float) Services.getBuffs().getValue("global_absolute_electricity", "add") + produced);
        ResourceStats stats = Services.getResources();
        stats.addTotalEnergy(total - stats.getTotalEnergy());
        stats.addUsedEnergy(-(consumed - stats.getUsedEnergy()));
    }

    @Override
    public void updateStaff() {
        recalculateStaff(false);
    }

    /**
     * Recomputes staff across parts. The live admin's capacity sets total staff, and live
     * buildings add their staff. The admin of another activated part, found in its serialized
     * data, sets total staff again from its upgrade table with buffs. Serialized and stored
     * buildings add enchant-reduced staff, and the sum is applied to ResourceStats as a delta.
     * When checkBusinessHall is true, business halls whose cells use elements above the player's
     * level are reset or removed.
     */
    @Override
    public void recalculateStaff(boolean checkBusinessHall) {
        AdminBuilding admin = (AdminBuilding) currentMap.getObjects().get("admin");
        ResourceStats stats = Services.getResources();
        if (admin != null) {
            stats.addTotalStaff(admin.getStaffCapacity() - stats.getTotalStaff());
        }
        boolean needHallCheck = true;
        int staff = 0;
        boolean foundLockedElement = false;
        for (Building building : currentMap.getBuildings()) {
            // Building staff values are negated and summed, so the running total grows more
            // negative as buildings need more staff.
            staff += -building.getStaff();
            // A bank at upgrade level 5 anywhere (live, serialized or stored) sets the one-time
            // "count_bank_perfect_upgrade" counter, which is checked first so it is only added
            // once.
            if (!AchievementsManager.getInstance().isCounterSet("count_bank_perfect_upgrade")
                    && building.getName().equals("bank") && building.getUpgradeLevel() == 5) {
                AchievementsManager.getInstance().addCounter(1L, "count_bank_perfect_upgrade");
            }
            // Halls are checked in order until one has no locked cell. After that, any later
            // business_hall has its workers reset without a check. A locked cell is one whose
            // element id requires a higher level than the player has.
            if (checkBusinessHall && building.getName().equals("business_hall")) {
                if (needHallCheck) {
                    ArrayList<BusinessHall.Cell> cells = ((BusinessHall) building).getCells();
                    ArrayList elements = (ArrayList) GameConfig.getInstance().getBusinessHallConfig().get("elements");
                    for (BusinessHall.Cell cell : cells) {
                        for (HashMap element : (ArrayList<HashMap>) elements) {
                            if (cell.id.equals(element.get("id"))
                                    && Services.getPlayer().getLevel() < Utils.toInt(element.get("level"))) {
                                building.resetWorkers();
                                foundLockedElement = true;
                            }
                        }
                    }
                    if (!foundLockedElement) {
                        needHallCheck = false;
                    }
                } else {
                    building.resetWorkers();
                }
            }
        }
        Services.getEnchants();
        for (int mapIndex : currentMap.getMapIndices()) {
            if (mapIndex != currentMap.getIndex() && isMapActivated(mapIndex)) {
                HashMap<String, Object> mapData = getMapData(mapIndex);
                if (mapData != null) {
                    ArrayList buildings = (ArrayList) mapData.get("buildings");
                    ArrayList<HashMap<String, Object>> totems = new ArrayList<>();
                    for (HashMap building : (ArrayList<HashMap>) buildings) {
                        if (Services.getBuildingInfo().getInfo((String) building.get("name")).containsKey("totem")) {
                            totems.add(building);
                        }
                    }
                    ArrayList hallsToRemove = new ArrayList<>();
                    for (HashMap building : (ArrayList<HashMap>) buildings) {
                        if (building.containsKey("name")) {
                            if (building.get("name").equals("admin")) {
                                int upgradeLevel = building.containsKey("upgradelevel")
                                        ? ((Integer) building.get("upgradelevel")).intValue() : 0;
                                HashMap<String, Object> adminInfo = Services.getBuildingInfo()
                                        .getInfo((String) building.get("name"));
                                if (adminInfo.containsKey("array_staff_data")) {
                                    ArrayList<Integer> staffData = Utils
                                            .parseIntList((String) adminInfo.get("array_staff_data"));
                                    // Admin staff starts at 10 and adds one table entry per
                                    // upgrade level, then buffs apply. For example, upgrade level
                                    // 2 with a table starting 5,7 gives 22, and a 10 percent
                                    // global_staff buff gives (int)(1.1*22) = 24, plus any flat
                                    // add.
                                    int adminStaff = 10;
                                    for (int level = 1; level <= upgradeLevel; level++) {
                                        adminStaff += staffData.get(level - 1).intValue();
                                    }
                                    stats.addTotalStaff((int) ((float) (int) ((Services.getBuffs()
                                            .getPercent("global_staff") / 100.0F + 1.0F) * adminStaff)
                                            + Services.getBuffs().getValue("global_staff_add", "add"))
                                            - stats.getTotalStaff());
                                }
                            }
                            // Serialized halls follow the same checking order as live ones. Halls
                            // that fail are not changed in place; their list indexes are collected
                            // and removed after the loop.
                            if (checkBusinessHall && building.get("name").equals("business_hall")) {
                                if (needHallCheck) {
                                    ArrayList cells = (ArrayList) building.get("cells");
                                    ArrayList elements = (ArrayList) GameConfig.getInstance().getBusinessHallConfig()
                                            .get("elements");
                                    for (HashMap cell : (ArrayList<HashMap>) cells) {
                                        for (HashMap element : (ArrayList<HashMap>) elements) {
                                            if (cell.get("id").equals(element.get("id"))
                                                    && Services.getPlayer().getLevel()
                                                    < Utils.toInt(element.get("level"))) {
                                                foundLockedElement = true;
                                                hallsToRemove.add(Integer.valueOf(buildings.indexOf(building)));
                                            }
                                        }
                                    }
                                    if (!foundLockedElement) {
                                        needHallCheck = false;
                                    }
                                } else {
                                    hallsToRemove.add(Integer.valueOf(buildings.indexOf(building)));
                                }
                            }
                            if (!AchievementsManager.getInstance().isCounterSet("count_bank_perfect_upgrade")
                                    && building.containsKey("name") && building.get("name").equals("bank")
                                    && building.containsKey("upgradelevel")
                                    && Utils.toInt(building.get("upgradelevel")) == 5) {
                                AchievementsManager.getInstance().addCounter(1L, "count_bank_perfect_upgrade");
                            }
                            int buildingStaff = Utils.toInt(Services.getBuildingInfo()
                                    .getInfo((String) building.get("name")).get("staff"));
                            Object slotsValue;
                            String[] slots;
                            if (building.containsKey("slots") && (slotsValue = building.get("slots")) instanceof String[]) {
                                slots = (String[]) slotsValue;
                            } else {
                                slots = null;
                            }
                            // Each serialized building's staff is reduced by enchants and then by
                            // totems before being subtracted. For example, staff 10 reduced to 8,
                            // with totem mult 0.25 and add 1, subtracts 0.75*8+1 = 7.
                            float reducedStaff = Building.reduceByEnchants(buildingStaff, slots, "enchantStaffReduction");
                            float totemAdd = Services.getCurrentMap().getTotems()
                                    .getTotemBonus(building, totems, "totem_staff_reduction", "add");
                            staff = (int) (-((1.0F - Services.getCurrentMap().getTotems()
                                    .getTotemBonus(building, totems, "totem_staff_reduction", "mult")) * reducedStaff
                                    + totemAdd) + staff);
                        }
                    }
                    // Removal walks the list from the end so that earlier collected indexes still
                    // point at the right entries.
                    if (checkBusinessHall && hallsToRemove.size() > 0) {
                        for (int index = buildings.size() - 1; index >= 0; index--) {
                            if (hallsToRemove.contains(Integer.valueOf(index))) {
                                buildings.remove(index);
                            }
                        }
                    }
                }
            }
        }
        // Stored buildings also count against staff, reduced by their slot enchants.
        for (HashMap stored : Services.getStorage().getStoredBuildings()) {
            HashMap<String, Object> info = Services.getBuildingInfo().getInfo((String) stored.get("name"));
            if (info.containsKey("staff")) {
                Object slotsValue;
                String[] slots;
                if (stored.containsKey("slots") && (slotsValue = stored.get("slots")) instanceof String[]) {
                    slots = (String[]) slotsValue;
                } else {
                    slots = null;
                }
                staff = -Building.reduceByEnchants(Utils.toInt(info.get("staff")), slots, "enchantStaffReduction")
                        + staff;
            }
            if (!AchievementsManager.getInstance().isCounterSet("count_bank_perfect_upgrade")
                    && stored.containsKey("name") && stored.get("name").equals("bank")
                    && stored.containsKey("upgradelevel") && Utils.toInt(stored.get("upgradelevel")) == 5) {
                AchievementsManager.getInstance().addCounter(1L, "count_bank_perfect_upgrade");
                if (!AchievementsManager.getInstance().isCounterSet("count_bank_perfect_upgrade")) {
                }
            }
        }
        stats.addUsedStaff(-(staff - stats.getUsedStaff()));
    }

    public boolean canPay(Building building) {
        return building.canPay();
    }

    /**
     * Counts live buildings with positive income that can pay now, and publishes the count as
     * "count_can_pay_buildings".
     */
    public void updateCanPayCount() {
        int count = 0;
        for (Building building : currentMap.getBuildings()) {
            if (building.getIncome() > 0 && canPay(building)) {
                count++;
            }
        }
        AchievementsManager.getInstance().setCounter(count, "count_can_pay_buildings");
    }

    /**
     * Clears only the given bits; for example, flags 0x12 with 0x10 cleared leaves 0x02.
     */
    @Override
    public void clearSpecialFlag(int flags) {
        specialFlags &= ~flags;
    }

    @Override
    public void setSpecialFlag(int flags) {
        specialFlags |= flags;
    }

    @Override
    public int getSpecialFlags() {
        return specialFlags;
    }

    @Override
    public float getPaymentMultiplier() {
        return paymentMultiplier;
    }

    @Override
    public void setPaymentMultiplier(float mult) {
        this.paymentMultiplier = mult;
    }

    @Override
    public float getMoney1Multiplier() {
        return money1Multiplier;
    }

    @Override
    public void setMoney1Multiplier(float mult) {
        this.money1Multiplier = mult;
    }

    @Override
    public float getMoney2Multiplier() {
        return money2Multiplier;
    }

    @Override
    public void setMoney2Multiplier(float mult) {
        money2Multiplier = mult;
    }

    @Override
    public int getPaymentsCount() {
        return payments != null ? payments.size() : 0;
    }

    /**
     * Matches the raw "orderid" exactly; records without an order id never match.
     */
    @Override
    public boolean hasPayment(String orderId) {
        for (HashMap<String, Object> payment : payments) {
            String paymentOrderId = (String) payment.get("orderid");
            if (paymentOrderId != null && paymentOrderId.equals(orderId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Records a purchase with a snapshot of the player's exp and both currencies at purchase time.
     * The three multipliers are taken as 1.0 for products marked "custom". Price comes from the
     * catalog, and if reading it fails no price is stored. The record is appended under the same
     * lock that sendPayments and saveGame use.
     */
    @Override
    public void addPayment(String productId, String orderId, long date, String purchaseData, String signature) {
        HashMap<String, Object> payment = new HashMap<>(10);
        payment.put("date", date);
        payment.put("orderid", orderId);
        payment.put("exp", Services.getPlayer().getExp());
        payment.put("money1", Services.getPlayer().getMoney1());
        payment.put("money2", Services.getPlayer().getMoney2());
        HashMap<String, Object> product = StoreCatalog.getInstance().getProduct(productId);
        float mult = this.paymentMultiplier;
        payment.put("mult", product != null && product.containsKey("custom") ? 1.0F : mult);
        HashMap<String, Object> product1 = StoreCatalog.getInstance().getProduct(productId);
        float mult1 = this.money1Multiplier;
        payment.put("mult1", product1 != null && product1.containsKey("custom") ? 1.0F : mult1);
        HashMap<String, Object> product2 = StoreCatalog.getInstance().getProduct(productId);
        float mult2 = money2Multiplier;
        // Written with the test reversed compared with the two lines above, but it gives the same
        // result: custom products get 1.0 and the rest get money2Multiplier.
        payment.put("mult2", product2 == null || !product2.containsKey("custom") ? mult2 : 1.0F);
        payment.put("time", (int) AchievementsManager.getInstance().getCounter("summ_online_time"));
        try {
            HashMap<String, Object> priceInfo = StoreCatalog.getInstance().getProduct(productId);
            if (priceInfo != null) {
                payment.put("price", ((Number) priceInfo.get("price")).doubleValue());
            }
        } catch (Exception e) {
        }
        payment.put("productid", productId);
        payment.put("signature", signature);
        payment.put("signedData", purchaseData);
        synchronized (this) {
            payments.add(payment);
        }
    }

    /**
     * Missing fields are sent as "", so every uploaded record has the same keys.
     */
    private void copyValue(HashMap<String, Object> result, HashMap<String, Object> src, String name) {
        if (src.containsKey(name)) {
            result.put(name, src.get(name));
        } else {
            result.put(name, "");
        }
    }

    private void copyValueAs(HashMap<String, Object> result, HashMap<String, Object> src, String name,
            String destName) {
        if (src.containsKey(name)) {
            result.put(destName, src.get(name));
        } else {
            result.put(destName, "");
        }
    }

    /**
     * Gives records without an order id a stable substitute, for example "unknown_1500" for date
     * 1500, or "unknown_nodate". The same function runs when matching accepted ids, so these
     * substitutes still match the server's reply.
     */
    private String makeOrderId(String orderId, Object date) {
        if (orderId == null || orderId.length() == 0) {
            if (date != null && date instanceof Number) {
                orderId = "unknown_" + String.valueOf(((Number) date).longValue());
            } else {
                orderId = "unknown_" + "nodate";
            }
        }
        return orderId;
    }

    /**
     * Uploads at most 20 unsent payment records per request and does nothing while a previous
     * request is in flight. Each record is reshaped into the server's field names. The multiplier
     * sent depends on the product type: type 1 sends "mult1", type 2 sends "mult2", products
     * without a type send "mult", and other types send none. The list is JSON-encoded with Gson,
     * URL-encoded, and posted to the payments URL from socialManager.
     */
    private void sendPayments() {
        if (paymentsConnection == null) {
            ArrayList pending = new ArrayList<>();
            synchronized (this) {
                for (HashMap payment : payments) {
                    Boolean sent = (Boolean) payment.get("sent");
                    if (sent != null && sent) {
                        continue;
                    }
                    HashMap data = new HashMap<>();
                    data.put("orderID", makeOrderId((String) payment.get("orderid"), payment.get("date")));
                    data.put("playTime", payment.get("time"));
                    data.put("packName", payment.get("productid"));
                    data.put("purchaseDate", payment.get("date"));
                    data.put("exp", payment.get("exp"));
                    copyValue(data, payment, "money1");
                    copyValue(data, payment, "money2");
                    HashMap<String, Object> product = StoreCatalog.getInstance()
                            .getProduct((String) payment.get("productid"));
                    if (product != null && product.containsKey("type")) {
                        int type = Utils.toInt(product.get("type"));
                        if (type == 1) {
                            copyValueAs(data, payment, "mult1", "mult");
                        } else if (type == 2) {
                            copyValueAs(data, payment, "mult2", "mult");
                        }
                    } else {
                        copyValue(data, payment, "mult");
                    }
                    copyValue(data, payment, "price");
                    copyValue(data, payment, "currency");
                    copyValue(data, payment, "signature");
                    copyValue(data, payment, "signedData");
                    if (payment.containsKey("amountGJB")) {
                        copyValue(data, payment, "amountGJB");
                    }
                    // The size check comes before the add, so a batch holds exactly 20 records at
                    // most; the remaining ones go in the next round.
                    if (pending.size() >= 20) {
                        break;
                    }
                    pending.add(data);
                }
            }
            if (pending.size() > 0) {
                String json = new com.google.gson.Gson().toJson(pending);
                String encoded = "";
                try {
                    encoded = URLEncoder.encode(json, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                StringBuilder request = new StringBuilder(200);
                request.append("staticAndroid");
                request.append("&data=").append(encoded);
                String url = socialManager.getPaymentsUrl();
                ApiConnection.Listener listener = new ApiConnection.Listener() {
                    @Override
                    public void onSuccess(Object response) {
                        AppDelegate.this.onPaymentsResponse(response);
                    }

                    @Override
                    public void onFailure() {
                        AppDelegate.this.onPaymentsFailed();
                    }
                };
                // Keeping the connection in the field blocks new uploads until onPaymentsResponse
                // or onPaymentsFailed clears it.
                paymentsConnection = new ApiConnection(org.cocos2d.h.c.h().b(), url, request.toString(), 3, listener);
            }
        }
    }

    @Override
    public void sendPaymentsOnUiThread() {
        org.cocos2d.h.c.h().b().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppDelegate.this.sendPayments();
            }
        });
    }

    /**
     * A HashMap reply releases the connection. Each record whose order id, after makeOrderId, is
     * in "data"."accepted" is marked sent and the game is saved. Another upload is then scheduled
     * for 10 seconds later; when nothing unsent remains, sendPayments makes no request and the
     * cycle stops. Any other reply or an exception only releases the connection, with no retry
     * scheduled here.
     */
    private void onPaymentsResponse(Object response) {
        if (response != null && response instanceof HashMap) {
            paymentsConnection = null;
            try {
                HashMap result = (HashMap) response;
                if (result.containsKey("data")) {
                    ArrayList accepted = (ArrayList) ((HashMap) result.get("data")).get("accepted");
                    if (accepted != null) {
                        synchronized (this) {
                            for (HashMap<String, Object> payment : payments) {
                                if (accepted.contains(makeOrderId((String) payment.get("orderid"), payment.get("date")))) {
                                    payment.put("sent", new Boolean(true));
                                }
                            }
                        }
                        saveGame();
                    }
                }
                org.cocos2d.h.c.h().f().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AppDelegate.this.sendPaymentsOnUiThread();
                    }
                }, 10000L);
            } catch (Exception e) {
                e.printStackTrace();
                onPaymentsFailed();
            }
        } else {
            onPaymentsFailed();
        }
    }

    private void onPaymentsFailed() {
        paymentsConnection = null;
    }

    /**
     * Builds a "packId-count" list such as "0-2,5-1". The array is sized to the total number of
     * packs across the seven catalog lists, and each payment is counted at its product's "id". Ids
     * outside that range are ignored.
     */
    @Override
    public String getPaymentsStatistics() {
        ArrayList<Object> packs = StoreCatalog.getInstance().getMoneyPacks();
        ArrayList<Object> packs2 = StoreCatalog.getInstance().getPiastrePacks();
        ArrayList<Object> packs3 = StoreCatalog.getInstance().getSpecialPacks();
        ArrayList<Object> packs4 = StoreCatalog.getInstance().getSalePacks();
        ArrayList<Object> packs5 = StoreCatalog.getInstance().getOfferPacks();
        ArrayList<Object> packs6 = StoreCatalog.getInstance().getStarterPacks();
        ArrayList<Object> packs7 = StoreCatalog.getInstance().getClanPacks();
        int count = packs.size() + packs2.size() + packs3.size() + packs4.size() + packs5.size() + packs6.size();
        int total = packs7.size() + count;
        int[] statistics = new int[total];
        for (int i = 0; i < total; i++) {
            statistics[i] = 0;
        }
        synchronized (this) {
            for (HashMap<String, Object> payment : payments) {
                String productId = (String) payment.get("productid");
                int packId = Utils.toInt(StoreCatalog.getInstance().getProduct(productId).get("id"));
                if (packId >= 0 && packId < total) {
                    statistics[packId]++;
                }
            }
        }
        StringBuilder result = new StringBuilder(100);
        for (int i = 0; i < total; i++) {
            if (statistics[i] > 0) {
                if (result.length() > 0) {
                    result.append(",");
                }
                result.append(String.format("%d-%d", Integer.valueOf(i), Integer.valueOf(statistics[i])));
            }
        }
        return result.toString();
    }

    @Override
    public float getUiScale() {
        return uiScale;
    }

    @Override
    public int getBuildCost() {
        return buildCost;
    }

    /**
     * Input modes 1 and 2 use the build-cost text, and other modes use the destroy-cost text. A
     * cost of 0 shows the destroy hint instead of any cost.
     */
    @Override
    public void setBuildCost(int cost) {
        int mode = InputController.getInstance().getMode();
        int resId = (mode == 1 || mode == 2) ? R.string.buildCostText : R.string.destroyCostText;
        String text = String.format(org.cocos2d.h.c.h().b().getString(resId), Integer.valueOf(cost));
        if (cost == 0) {
            SceneManager.getInstance().getHud().setHint(getString("destroyHint"));
        } else {
            SceneManager.getInstance().getHud().setHint(text);
        }
        this.buildCost = cost;
    }

    /**
     * The next-level line is left out from level 90 on. The version line is added only when the
     * package info could be read. The Support ID is always last in the dialog text.
     */
    @Override
    public void showGameInfo() {
        StringBuilder info = new StringBuilder(200);
        info.append(String.format(org.cocos2d.h.c.h().b().getString(R.string.gain_xp),
                Long.valueOf(Services.getPlayer().getExp())));
        info.append("\n");
        if (Services.getPlayer().getLevel() < 90) {
            info.append(String.format(org.cocos2d.h.c.h().b().getString(R.string.next_level_xp_left),
                    Long.valueOf(Services.getPlayer().getExpToNextLevel())));
            info.append("\n");
        }
        info.append(String.format(org.cocos2d.h.c.h().b().getString(R.string.totalStaffText),
                Integer.valueOf(Services.getResources().getTotalStaff())));
        info.append("\n");
        info.append(String.format(org.cocos2d.h.c.h().b().getString(R.string.usedStaffText),
                Integer.valueOf(Services.getResources().getUsedStaff())));
        info.append("\n");
        info.append(String.format(org.cocos2d.h.c.h().b().getString(R.string.totalEnergyText),
                Integer.valueOf(Services.getResources().getUsedEnergy()),
                Integer.valueOf(Services.getResources().getTotalEnergy())));
        info.append("\n");
        info.append(String.format(org.cocos2d.h.c.h().b().getString(R.string.luxurityText), Long.valueOf(getLuxury())));
        info.append("\n");
        Activity activity = org.cocos2d.h.c.h().b();
        int versionCode = -1;
        String versionName = null;
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
            versionName = packageInfo.versionName;
        } catch (Exception e) {
        }
        if (versionCode >= 0 && versionName != null) {
            info.append("\nGame version: " + versionName + " (build " + String.valueOf(versionCode) + ")\n");
        }
        StringBuilder text = info.append("Support ID: " + SupportId.get(org.cocos2d.h.c.a));
        String title = org.cocos2d.h.c.h().b().getString(R.string.infoTitleText);
        String buttonText = org.cocos2d.h.c.h().b().getString(R.string.buttonOkText);
        GameDialog.showTwoButtons(title, text.toString(), buttonText, null, null, null);
    }

    /**
     * Skipped in guest mode so the visited island's buildings never change the player's own
     * bonuses or luxury counter.
     */
    public void updateBonusesAndLuxury() {
        if (!guestMode) {
            updateBonuses();
            updateLuxury();
        }
    }

    @Override
    public void updateBuildings() {
        repairBrokenBuildings();
        updateCanPayCount();
    }

    /**
     * Metric ids shared with submitLeaderboards: 0 luxury, 1 exp, 2 money, 3 unlocked achievements
     * plus event awards, 4 friends, 5 accuracy; any other id yields 0. Accuracy counts green bucks
     * three times, so 4 green and 2 yellow give 14.
     */
    public long getMetaValue(int metaId) {
        long value = 0L;
        switch (metaId) {
            case 0:
                value = AchievementsManager.getInstance().getCounter("count_luxury_level");
                break;
            case 1:
                value = Services.getPlayer().getExp();
                break;
            case 2:
                value = Services.getResources().getMoney();
                break;
            case 3:
                value = AchievementsManager.getInstance().getUnlocked().size()
                        + AchievementsManager.getInstance().getEventAwards().size();
                break;
            case 4:
                value = socialManager.getFriendsCount();
                break;
            case 5:
                value = AchievementsManager.getInstance().getCounter("summ_precision_green_buck") * 3L
                        + AchievementsManager.getInstance().getCounter("summ_precision_yellow_buck");
                break;
            default:
                break;
        }
        return value;
    }

    /**
     * Sends nothing until a game is loaded. Bit 0x10 of specialFlags adds "restore"=1, and the
     * social ids and the device id are added only when present. Point events are URL-encoded JSON.
     * Leaderboards are submitted after the meta is handed to socialManager.
     */
    @Override
    public void sendMeta() {
        if (gameLoaded) {
            HashMap<String, Object> meta = new HashMap<>();
            meta.put("exp", new Long(getMetaValue(1)));
            meta.put("level", new Integer(Services.getPlayer().getLevel()));
            meta.put("luxury", new Long(getMetaValue(0)));
            meta.put("money", new Long(getMetaValue(2)));
            meta.put("awards", new Long(getMetaValue(3)));
            meta.put("accuracy", new Long(getMetaValue(5)));
            meta.put("totalMoney", new Long(AchievementsManager.getInstance().getCounter("count_money1")));
            meta.put("saveID", new String(Services.getPlayer().getSaveId()));
            meta.put("quests", questManager.getActiveMeta());
            meta.put("events", eventsManager.getMeta());
            meta.put("flags", Services.getPlayer().getFlags());
            meta.put("craftBuildingLevel", new String(CraftBuilding.getLevels()));
            if ((specialFlags & 0x10) != 0) {
                meta.put("restore", 1);
            }
            meta.put("finished_quests", questManager.getFinishedMeta());
            if (Services.getPlayer().getFacebookId() != null) {
                meta.put("facebookId", Services.getPlayer().getFacebookId());
            }
            // The fbcatpid value is skipped both when null and when it is the literal text "null".
            if (Services.getPlayer().getFbCatPid() != null && !Services.getPlayer().getFbCatPid().equals("null")) {
                meta.put("fbcatpid", Services.getPlayer().getFbCatPid());
            }
            if (Services.getPlayer().getTwitterId() != null) {
                meta.put("twitterId", Services.getPlayer().getTwitterId());
            }
            String udid = FzBridge.getUdid();
            if (udid != null && !udid.equals("")) {
                meta.put("icUDID", udid);
            }
            if (getPointEvents().size() > 0) {
                try {
                    meta.put("point_events", URLEncoder.encode(new JSONObject(getPointEvents()).toString(), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            socialManager.sendMeta(meta);
            submitLeaderboards();
        }
    }

    /**
     * Maps each resource-competition event id, as a string, to the resources spent for it, read
     * from a per-event counter.
     */
    private HashMap<String, Object> getPointEvents() {
        HashMap<String, Object> result = new HashMap<>();
        for (GameEvent event : Services.getEvents().getEventsOfType("resourcesCompetition", true)) {
            int eventId = event.getId();
            int spent = (int) AchievementsManager.getInstance()
                    .getCounter("count_competition_for_event_spent_resource_" + eventId);
            result.put(String.valueOf(eventId), spent);
        }
        return result;
    }

    /**
     * The "gpsLeaderBoards" config maps metric ids, as strings, to leaderboard ids. Scores are
     * submitted only while signed in and only for metrics that have an entry.
     */
    private void submitLeaderboards() {
        HashMap leaderboards = (HashMap) Services.getConfig().get("gpsLeaderBoards");
        if (leaderboards != null && playGames != null && playGames.isSignedIn()) {
            for (int metricId : Leaderboards.metricIds) {
                String leaderboardId = (String) leaderboards.get(String.valueOf(metricId));
                if (leaderboardId != null) {
                    playGames.getGamesClient().submitScore(leaderboardId, getMetaValue(metricId));
                }
            }
        }
    }

    /**
     * Accepts data only when its "version" is present and not newer than this build's saveVersion;
     * otherwise a dialog explains the version is too low and the load is refused.
     */
    protected boolean checkDataVersion(HashMap<String, Object> data) {
        Integer dataVersion = (Integer) data.get("version");
        boolean loadAllowed;
        if (dataVersion != null && dataVersion.intValue() <= saveVersion) {
            loadAllowed = true;
        } else {
            Activity activity = org.cocos2d.h.c.h().b();
            GameDialog.show(activity.getString(R.string.lowVersionTitle), activity.getString(R.string.lowVersionText),
                    activity.getString(R.string.buttonOkText), null);
            loadAllowed = false;
        }
        return loadAllowed;
    }

    @Override
    public String getGuestUserId() {
        return guestUserId;
    }

    /**
     * The player's own game is saved before the first guest visit. When hopping from one guest
     * island to another, no save is made, because guestMode is already set. Part 0 of the guest is
     * loaded, and the loading window is hidden on the UI thread.
     */
    protected void enterGuestIsland(String userId, HashMap<String, Object> data) {
        NotificationCenter.getInstance().post("NotifyIslandLoading", null, null);
        loadingGuest = false;
        if (!guestMode) {
            saveGame();
        }
        guestMode = true;
        guestUserId = userId;
        loadingGuest = false;
        guestData = data;
        SceneManager.getInstance().enterGuestMode();
        loadGuestMap(data, 0);
        org.cocos2d.h.c.h().b().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppDelegate.this.hideLoadingWindow();
            }
        });
    }

    @Override
    public boolean isLoadingGuest() {
        return loadingGuest;
    }

    @Override
    public void visitPlayer(String userId) {
        visitPlayerWithCallback(userId, 0, null);
    }

    /**
     * Visits to the player's own ids are ignored. On success the caller's callback runs before the
     * guest island is entered. On failure the guest-loading flag is cleared and the a(true) call
     * is made as in the other guest-load exits.
     */
    @Override
    public void visitPlayerWithCallback(final String userId, int island, final PlayerApi.Listener callback) {
        if (!userId.equals(socialManager.getUserId()) && !userId.equals(socialManager.getAltUserId())) {
            this.loadingGuest = true;
            PlayerApi.Listener listener = new PlayerApi.Listener() {
                @Override
                public void onLoaded(Object response) {
                    if (callback != null) {
                        callback.onLoaded(response);
                    }
                    FzBridge.onGuestVisitStarted();
                    AppDelegate.this.onPlayerLoaded(userId, response);
                }

                @Override
                public void onFailed() {
                    AppDelegate.this.loadingGuest = false;
                    org.cocos2d.c.d.b().a(true);
                    Log.v("Game", "goto player failed");
                }
            };
            socialManager.loadPlayer(userId, listener);
        }
    }

    /**
     * Only acts in guest mode, and runs in a queued callback that receives a GL10 handle. The home
     * island always comes back on part 0, loaded from the "map0" data saved before the visit. The
     * guest entry is removed, and guestMode is cleared under the same lock saveGame uses. NPCs and
     * quest hooks are restored, and the loading window is hidden once the work is posted.
     */
    @Override
    public void returnHome() {
        org.cocos2d.opengl.g.a().a(new org.cocos2d.opengl.g.a_2() {
            @Override
            public void a(GL10 gl) {
                if (AppDelegate.this.guestMode) {
                    // Sets the pending flag directly rather than through scheduleLoadingWindow, so
                    // the delayed window below still appears only if the hide posted at the end
                    // has not yet run.
                    AppDelegate.this.loadingPending = true;
                    AppDelegate.this.loadingGuest = true;
                    AppDelegate.this.guestData = null;
                    org.cocos2d.h.c.h().f().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            String message = org.cocos2d.h.c.h().b().getResources()
                                    .getString(R.string.loadingIslandText);
                            AppDelegate.this.showLoadingWindow(message, (Object) null);
                        }
                    }, 1000L);
                    // Resetting the index forces selectMap to build a new part 0 map, even when
                    // the guest was also on part 0.
                    AppDelegate.this.currentMapIndex = -1;
                    AppDelegate.this.selectMap(0, false);
                    AppDelegate.this.removeGuestMap();
                    synchronized (AppDelegate.this) {
                        AppDelegate.this.guestMode = false;
                        if (AppDelegate.this.currentMapIndex != AppDelegate.this.currentMap.getIndex()) {
                            String message = String.format("wrong map idx's: %d != %d",
                                    Integer.valueOf(AppDelegate.this.currentMapIndex),
                                    Integer.valueOf(AppDelegate.this.currentMap.getIndex()));
                            throw new GameStateException(message);
                        }
                        AppDelegate.this.loadHomeMap((HashMap) AppDelegate.this.maps.get("map" + 0));
                        AppDelegate.this.guestUserId = null;
                        SceneManager.getInstance().exitGuestMode();
                        AppDelegate.this.loadingGuest = false;
                        AppDelegate.this.questManager.onHomeReturned();
                        AppDelegate.this.placeWonderGirl();
                        AppDelegate.this.placeMiniGameEntrance();
                    }
                    NotificationCenter.getInstance().post("NotifyMapSwitched", null, null);
                    NotificationCenter.getInstance().post("NotifyMapLoaded", null, null);
                    org.cocos2d.h.c.h().f().post(new Runnable() {
                        @Override
                        public void run() {
                            AppDelegate.this.hideLoadingWindow();
                            FzBridge.onGuestVisitEnded();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void shareScreenshot() {
        // Only acts when the object returned by ...g() is a GameScene; the screenshot arrives in a
        // callback that opens the share window or an error dialog.
        org.cocos2d.f.c scene = org.cocos2d.h.c.h().g();
        if (scene instanceof GameScene) {
            ((GameScene) scene).takeScreenshot(new GameScene.Callback() {
                @Override
                public void onScreenshot(Bitmap bitmap) {
                    ShareWindow.show(org.cocos2d.h.c.h().b().getString(R.string.screenshotQueryTitleText),
                            org.cocos2d.h.c.h().b().getString(R.string.screenshotQueryMessageTextAllNetworks),
                            bitmap);
                }

                @Override
                public void onError() {
                    Activity activity = org.cocos2d.h.c.h().b();
                    GameDialog.show(activity.getString(R.string.error), activity.getString(R.string.screenshotError),
                            activity.getString(R.string.buttonCloseText), null);
                }
            });
        }
    }

    /**
     * Summary stored next to the profile, with every value as a string.
     */
    private HashMap<String, Object> getSaveMeta() {
        HashMap<String, Object> meta = new HashMap<>();
        meta.put("exp", String.valueOf(player.getExp()));
        meta.put("level", String.valueOf(player.getLevel()));
        meta.put("money1", String.valueOf(player.getMoney1()));
        meta.put("money2", String.valueOf(player.getMoney2()));
        return meta;
    }

    /**
     * Summary for a fresh game. Unlike getSaveMeta, exp, level and money2 are Integers and only
     * money1 is a string, taken from the "bucksInNewGame" config value.
     */
    public HashMap<String, Object> getNewGameMeta() {
        HashMap<String, Object> meta = new HashMap<>();
        meta.put("exp", 0);
        meta.put("level", 1);
        meta.put("money1", String.valueOf((Integer) Services.getConfig().get("bucksInNewGame")));
        meta.put("money2", 0);
        return meta;
    }

    /**
     * A null message is ignored. If encoding fails, the report is still sent with an empty "mes".
     */
    @Override
    public void sendWarning(String message) {
        if (message != null) {
            String encoded = "";
            try {
                encoded = URLEncoder.encode(message, "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
            StringBuilder request = new StringBuilder(200);
            request.append("warnReport").append("&mes=").append(encoded).append("&type=0");
            RequestManager.getInstance().send(ServerEventsManager.reportUrl, request.toString(), 0, 1, null);
        }
    }

    /**
     * Type 2 messages set player flag 2, type 3 messages forward their text through sendWarning,
     * and other types are ignored.
     */
    private void handleStorageMessages(ArrayList<SaveStorage.Message> messages) {
        for (SaveStorage.Message message : messages) {
            if (message.getType() == 2) {
                player.setFlag(2);
                continue;
            }
            if (message.getType() == 3) {
                sendWarning(message.getText());
            }
        }
    }

    /**
     * Violation bit 1 sets flag 4, bit 2 sets flag 8192, and either bit also sets flag 131072; an
     * invalid license sets flag 16384. For example, violations 2 sets 8192 and 131072. The current
     * activity must be an IslandActivity for the license check.
     */
    private void checkIntegrity() {
        int violations = integrityChecker.getViolations();
        if ((violations & 1) != 0) {
            player.setFlag(4);
        }
        if ((violations & 2) != 0) {
            player.setFlag(8192);
        }
        if ((violations & 3) != 0) {
            player.setFlag(131072);
        }
        if (!((IslandActivity) org.cocos2d.h.c.h().b()).getLicenseChecker().isValid()) {
            player.setFlag(16384);
        }
    }

    /**
     * Entry point for the local save. A usable profile gets its meta stored, an upload requested
     * and attempted, integrity flags set, and payment sending resumed. A stored but unusable
     * profile starts a new game. Either way, a valid second part then syncs with the server, while
     * an invalid one shows a warning instead. With no local profile, a first launch starts a new
     * game, and otherwise the profile is restored from the server. Session services, friends,
     * inbox, first-run request and Play Games follow in that order.
     */
    public void loadGame() {
        ArrayList<SaveStorage.Message> messages = new ArrayList<>();
        HashMap<String, Object> profile = storage.load(messages);
        Activity activity = org.cocos2d.h.c.h().b();
        handleStorageMessages(messages);
        if (profile != null) {
            HashMap<String, Object> meta;
            if (loadProfile(profile)) {
                meta = getSaveMeta();
                storage.setMeta(meta);
                // Requesting and then attempting at once means every launch with a loaded profile
                // uploads its maps and meta.
                requestSaveUpload();
                uploadSaveIfNeeded();
                checkIntegrity();
                sendPaymentsOnUiThread();
                if (storage.wasUpdated()) {
                    NotificationCenter.getInstance().post("NotifyGameUpdated", null, null);
                    gameUpdated = true;
                }
            } else {
                meta = getNewGameMeta();
                startNewGame();
            }
            if (secondPartValid) {
                new ProfileSyncHandler(storage, activity).sync(meta);
            } else {
                GameDialog.show(getString("warningTitleText"), getString("non_valid_second_island_warning"),
                        getString("buttonOkText"), null);
            }
        } else if (storage.isFirstLaunch()) {
            startNewGame();
        } else {
            new ProfileSyncHandler(storage, activity).restore(true, getNewGameMeta());
        }
        // Push registration and FzBridge setup run only on API level 10 and above; FzBridge gets
        // the request user id, auth key and current level.
        if (Build.VERSION.SDK_INT >= 10) {
            PushRegistrar.checkManifest(org.cocos2d.h.c.h().b());
            FzBridge.init(this, new FzPlayerInfo(RequestManager.getInstance().getUserId(),
                    RequestManager.getInstance().getAuthKey(), Services.getPlayer().getLevel()));
        }
        StatTracker.getInstance().startSession();
        StatTracker.getInstance().sendPending();
        org.cocos2d.h.c.h().f().post(new Runnable() {
            @Override
            public void run() {
                AppDelegate.this.socialManager.refreshFriends();
                Services.getInbox().fetch(null, false);
            }
        });
        sendFirstRunRequest();
        // The per-session money counter is reported twice, as session and as total, then zeroed so
        // the next session starts from 0.
        long sessionMoney = GameCounters.getInstance().get("count_money1_per_session");
        SocialStats.reportMoney(sessionMoney);
        SocialStats.reportMoneyTotal(sessionMoney);
        GameCounters.getInstance().reset("count_money1_per_session");
        playGames.connect(activity);
    }

    /**
     * Sends the request only while the "firstRunRequestSended" preference is false; the preference
     * is not set here.
     */
    private void sendFirstRunRequest() {
        if (!org.cocos2d.h.c.h().b().getSharedPreferences("ApplicationPrefsFile", 0)
                .getBoolean("firstRunRequestSended", false)) {
            RequestManager.getInstance().sendFirstRunRequest();
        }
    }

    /**
     * Checks the saved part 1 structure. With no part 1 data or no buildings list it counts as
     * intact. Any "pier", "admin" or "hotel_atlass" makes it broken, as does a missing "bridge",
     * "pharos" or "admin2". For example, bridge and pharos without admin2 give false.
     */
    private boolean isSecondPartIntact() {
        HashMap<String, Object> secondPart = getMapData(1);
        if (secondPart != null) {
            ArrayList buildings = (ArrayList) secondPart.get("buildings");
            if (buildings == null) {
                return true;
            }
            ArrayList forbidden = new ArrayList<>();
            forbidden.add("pier");
            forbidden.add("admin");
            forbidden.add("hotel_atlass");
            ArrayList required = new ArrayList<>();
            required.add("bridge");
            required.add("pharos");
            required.add("admin2");
            for (HashMap building : (ArrayList<HashMap>) buildings) {
                String name = (String) building.get("name");
                if (name != null) {
                    if (forbidden.contains(name)) {
                        return false;
                    }
                    if (required.contains(name)) {
                        required.remove(name);
                    }
                }
            }
            if (required.size() > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Resets everything to a new game. Multipliers, flags, integrity data, player, Play Games
     * sign-in, achievements, counters, rating preferences and marathon are reset first. Each
     * manager is then reset, or created when missing, and all maps are cleared. Part 0 is
     * activated and built fresh with selectMap(0, true) after the index is forced to -1.
     * gameLoaded is set at the end so saving and meta sending work right away.
     */
    @Override
    public void newGame(boolean trackEvent) {
        if (trackEvent) {
            GoogleAnalyticsTracker.getInstance().trackEvent("Events", "NewGame", "Started", 0);
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("NewGame", "started");
        EventLogger.logEvent("NewGameStarted", params);
        NotificationCenter.getInstance().post("ActionNewGame", null, null);
        paymentMultiplier = 1.0F;
        money1Multiplier = 1.0F;
        money2Multiplier = 1.0F;
        specialFlags = 0;
        integrityChecker.reset();
        player.resetForNewGame();
        playGames.signOut();
        AchievementsManager.getInstance().reset();
        // The listener is set again after reset so counter and unlock callbacks keep reaching this
        // controller.
        AchievementsManager.getInstance().setListener(this);
        GameCounters.getInstance().resetAll();
        AchievementsManager.getInstance().setCounter(player.getMoney1(), "count_money1");
        AchievementsManager.getInstance().setCounter(player.getMoney2(), "count_money2");
        AchievementsManager.getInstance().setCounter(0L, "counter_random_event_collect");
        AchievementsManager.getInstance().setCounter(0L, "counter_random_event_repair");
        SharedPreferences prefs = org.cocos2d.h.c.h().b().getSharedPreferences("ApplicationPrefsFile", 0);
        // Same cap as checkRating: the rating count is capped at 5 and rateItUsed cleared, so a
        // new game can prompt for rating again.
        int count = Math.min(5, prefs.getInt("rateItCount", 0));
        SharedPreferences.Editor editor = prefs.edit();
        resetMarathon();
        editor.putInt("playerNameChanged", 0);
        editor.putInt("publicNameChanged", 0);
        editor.putBoolean("rateItUsed", false);
        editor.putInt("rateItCount", count);
        editor.commit();
        // Stamps the start of the current level, level 1 after resetForNewGame, with the current
        // time in seconds.
        String stampName = String.format("stamp_level%d", Integer.valueOf(player.getLevel()));
        AchievementsManager.getInstance().setCounter((int) (System.currentTimeMillis() * 0.001F), stampName);
        if (eventsManager == null) {
            eventsManager = new EventsManager();
        } else {
            eventsManager.reset();
        }
        if (socialManager == null) {
            socialManager = new SocialManager();
        } else {
            socialManager.reset();
        }
        if (extrasManager == null) {
            extrasManager = new ExtrasManager();
        } else {
            extrasManager.reset();
        }
        if (pvpManager == null) {
            pvpManager = new PvpManager();
        } else {
            pvpManager.reset();
        }
        if (miniGamesManager == null) {
            miniGamesManager = new MiniGamesManager();
        } else {
            miniGamesManager.reset();
        }
        if (expeditionsManager == null) {
            expeditionsManager = new ExpeditionsManager();
        } else {
            expeditionsManager.reset();
        }
        if (contractsManager == null) {
            contractsManager = new ContractsManager();
        } else {
            contractsManager.reset();
        }
        if (contextPurchaseManager == null) {
            contextPurchaseManager = new ContextPurchaseManager();
        } else {
            contextPurchaseManager.reset();
        }
        if (clanManager == null) {
            clanManager = new ClanManager();
        } else {
            clanManager.reset();
        }
        if (fabricWarehouseManager == null) {
            fabricWarehouseManager = new FabricWarehouseManager();
        } else {
            fabricWarehouseManager.reset();
        }
        if (eventRewardsManager == null) {
            eventRewardsManager = new EventRewardsManager();
        }
        if (serverRewardManager == null) {
            serverRewardManager = new ServerRewardManager();
        } else {
            serverRewardManager.reset();
        }
        if (bonusManager == null) {
            bonusManager = new BonusManager();
        } else {
            bonusManager.reset();
        }
        if (enchantsManager == null) {
            enchantsManager = new EnchantsManager();
        } else {
            enchantsManager.reset();
        }
        if (questManager == null) {
            questManager = new QuestManager();
        } else {
            questManager.reset();
        }
        if (competitionsManager == null) {
            competitionsManager = new CompetitionsManager();
        } else {
            competitionsManager.reset();
        }
        if (talerShopManager == null) {
            talerShopManager = new TalerShopManager();
        } else {
            talerShopManager.reset();
        }
        if (facebookInvitePursuitManager == null) {
            facebookInvitePursuitManager = new FacebookInvitePursuitManager();
        } else {
            facebookInvitePursuitManager.reset();
        }
        CompletedIdsManager.getInstance().reset();
        ServerTime.getInstance().reset();
        maps.clear();
        currentMapIndex = -1;
        activateMap(0);
        activateWaterRegion(0);
        // recreate=true makes the factory build a new part 0 rather than reuse state; maps was
        // just cleared, so nothing is loaded into it.
        selectMap(0, true);
        if (treasureMapsManager == null) {
            treasureMapsManager = new TreasureMapsManager();
        } else {
            treasureMapsManager.reset();
        }
        if (chestsManager == null) {
            chestsManager = new ChestsManager();
            chestsManager.init();
        } else {
            chestsManager.reset();
        }
        if (expandManager == null) {
            expandManager = new ExpandManager();
            expandManager.init();
        } else {
            expandManager.reset();
        }
        // Offers set through setSpecialOffers belong to the old game and are dropped.
        specialOffers = null;
        updateBonusesAndLuxury();
        secondPartValid = true;
        Services.getPlayer().setSecondPartValid(true);
        TutorialManager.getInstance().reset();
        StatTracker.getInstance().reset();
        gameLoaded = true;
        Services.getPlayer().onNewGame(org.cocos2d.h.c.a);
        marathonRewards.clear();
    }

    @Override
    public boolean isGameLoaded() {
        return gameLoaded;
    }

    /**
     * Restarts the marathon streak and combo from now; rewards are left alone here, and newGame
     * clears them separately.
     */
    @Override
    public void resetMarathon() {
        lastMarathonTime = (int) ServerTime.now();
        marathonDay = 0;
        AchievementsManager.getInstance().setCounter(0L, "count_marathon_weeks_combo");
        marathonCombo = 0;
    }

    private void startNewGame() {
        newGame(true);
    }

    private void showSaveFailed() {
        final Activity activity = org.cocos2d.h.c.h().b();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, "Game save failed. Maybe you have not enough internal memory?", 5).show();
            }
        });
    }

    /**
     * Saves only when saving is enabled, a game is loaded and no guest load is running. The save
     * is built under the lock shared with the payments code and returnHome, so the payments list
     * and maps are not changed mid-build. Returns true only when storage reports success, and
     * otherwise a toast is shown.
     */
    @Override
    public boolean saveGame() {
        boolean saved = false;
        if (!savingDisabled && gameLoaded && !loadingGuest) {
            synchronized (this) {
                StatTracker.getInstance().flush();
                HashMap<String, Object> data = buildSaveData();
                if (!storage.save(data)) {
                    showSaveFailed();
                } else {
                    Log.v("island", "game successfully saved");
                    saved = true;
                }
            }
        }
        return saved;
    }

    /**
     * Reason 2 first shows a non-cancellable broken-island dialog whose callbacks all start the
     * restore. Other reasons restore immediately, passing the current save meta and the reason
     * along.
     */
    @Override
    public void restoreProfile(final int reason) {
        final Activity activity = org.cocos2d.h.c.h().b();
        if (reason == 2) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GameDialog.OnClickListener listener = new GameDialog.OnClickListener() {
                        @Override
                        public void onClick() {
                            new ProfileSyncHandler(AppDelegate.this.storage, activity).restoreBroken(false,
                                    AppDelegate.this.getSaveMeta(), reason);
                        }
                    };
                    Resources res = activity.getResources();
                    String text = res.getString(R.string.broken_island_text);
                    new GameDialog(res.getString(R.string.warningTitleText), text, res.getString(R.string.buttonOkText),
                            listener, null, listener, listener, false, null).display(text);
                }
            });
        } else {
            new ProfileSyncHandler(storage, activity).restoreBroken(false, getSaveMeta(), reason);
        }
    }

    @Override
    public String getStorageInfo() {
        return storage.getSaveInfo();
    }

    @Override
    public void refreshNpcsAndTreasures() {
        placeWonderGirl();
        placeMiniGameEntrance();
        treasureMapsManager.update();
    }

    @Override
    public void refreshNpcs() {
        placeWonderGirl();
        placeMiniGameEntrance();
    }

    /**
     * The wonder girl is re-evaluated after every finished quest. The mini-game entrance only
     * after the quest that unlocks it.
     */
    @Override
    public void onQuestFinished(String questId) {
        if (questId.equals("quest_between_tutor_and_7lvl_4")) {
        }
        placeWonderGirl();
        if (questId.equals("quest_between_tutor_and_7lvl_4")) {
            placeMiniGameEntrance();
        }
    }

    /**
     * Accepts either the wrapped form written by buildSaveData, with the profile under "profile",
     * or a bare profile. A failed cast leaves null, which applyProfile rejects. After applying,
     * second-part validity is derived from the data and mirrored in player flag 4096. If the
     * structure check fails, the player's own stored validity flag can still mark the part valid.
     * Pharos quest walkers are spawned after NotifyGameLoaded.
     */
    public boolean loadProfile(HashMap<String, Object> data) {
        HashMap profile;
        if (data.containsKey("profile")) {
            profile = null;
            try {
                profile = (HashMap) data.get("profile");
            } catch (Exception e) {
            }
        } else {
            profile = data;
        }
        boolean loaded;
        synchronized (this) {
            loaded = applyProfile(profile);
        }
        gameLoaded = loaded;
        secondPartValid = isSecondPartIntact();
        if (!secondPartValid) {
            player.setFlag(4096);
        } else {
            player.clearFlag(4096);
        }
        if (!secondPartValid) {
            secondPartValid = Services.getPlayer().isSecondPartValid();
        }
        NotificationCenter.getInstance().post("NotifyGameLoaded", null, null);
        if (Services.getQuests().isActive("quest_pharos_upgrade1_1")) {
            spawnQuestWalkers("quest_pharos_upgrade1_1");
        }
        return loaded;
    }

    /**
     * Source 2 marks the game with flag 16 (0x10), which sendMeta reports as "restore".
     */
    @Override
    public boolean loadProfileFrom(HashMap<String, Object> data, int source) {
        boolean loaded = loadProfile(data);
        if (source == 2) {
            setSpecialFlag(16);
        }
        return loaded;
    }

    /**
     * Applies a profile and returns false when it is null, outdated for the tutorial, needs a
     * newer app, fails to load its map, or restarts the tutorial. Payments, flags and maps come
     * first. Part 0 is then selected, achievements and counters loaded, and the map loaded into
     * it. Missing fixed buildings are added, and marathon, manager state and tutorial state
     * restored. The camera, rating prompt, forbidden-cells message and marathon check run last.
     */
    public boolean applyProfile(HashMap<String, Object> data) {
        if (data == null) {
            return false;
        }
        if (TutorialManager.isOutdatedSave(data)) {
            return false;
        }
        int version = (Integer) data.get("version");
        // checkAppVersion shows an upgrade dialog and returns false when the installed version
        // code is lower than the profile's version.
        if (!checkAppVersion(version)) {
            return false;
        }
        HashMap state = (HashMap) data.get("state");
        // The loaded list is used as is, so later addPayment calls append to the same list that
        // came from storage.
        if (data.get("payments") == null) {
            payments = new ArrayList<>();
        } else {
            payments = (ArrayList) data.get("payments");
        }
        if (data.containsKey("piastrePurchases")) {
            piastrePurchases = (HashMap) data.get("piastrePurchases");
        }
        if (data.containsKey("_specialFlags")) {
            specialFlags = (Integer) data.get("_specialFlags");
        }
        // From version 50 the whole table replaces maps. Before that, the single "map" gets the
        // state and its warehouse attached and becomes "map0" in the existing table.
        if (version >= 50) {
            maps = (HashMap) data.get("maps");
        } else {
            // older saves keep a single map next to the state
            HashMap oldMap = (HashMap) data.get("map");
            oldMap.put("state", state);
            oldMap.put("warehouse", (HashMap) state.get("warehouse"));
            maps.put("map0", oldMap);
        }
        currentMapIndex = -1;
        selectMap(0, false);
        HashMap achievements = (HashMap) data.get("achievements");
        // The listener is set before loading so counter callbacks made during the load already
        // reach onCounterChanged.
        AchievementsManager.getInstance().setListener(this);
        AchievementsManager.getInstance().load(achievements);
        GameCounters.getInstance().load((HashMap) data.get("gameCounters"));
        if (0 != currentMap.getIndex()) {
            String message = String.format("wrong map idx's: %d != %d", Integer.valueOf(0),
                    Integer.valueOf(currentMap.getIndex()));
            throw new GameStateException(message);
        }
        // Tutorial state is loaded before the map, and applyState is only called later, after
        // manager state is restored.
        TutorialManager.getInstance().loadState(data);
        try {
            currentMap.load(maps.get("map" + 0));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        Building trader = (Building) currentMap.getObjects().get("trader");
        Building idol = (Building) currentMap.getObjects().get("idol");
        // When neither the trader nor the idol exists, both are added: the trader at (46,70) in
        // state 2 and the idol at (52,72) in state 3.
        if (trader == null && idol == null) {
            Building newTrader = currentMap.createBuilding("trader");
            newTrader.setPosition(46, 70);
            newTrader.setState(2);
            currentMap.addBuilding(newTrader);
            Building newIdol = currentMap.createBuilding("idol");
            newIdol.setPosition(52, 72);
            newIdol.setState(3);
            currentMap.addBuilding(newIdol);
        }
        ensureBridge();
        currentMap.checkState();
        marathonCombo = (int) AchievementsManager.getInstance().getCounter("count_marathon_weeks_combo") % 3;
        Integer lastMarathon = (Integer) data.get("lastMarathon");
        // Profiles without "lastMarathon" take the values from preferences and remove them there,
        // so the preference keys are read only once.
        if (lastMarathon == null) {
            SharedPreferences prefs = org.cocos2d.h.c.h().b().getSharedPreferences("ApplicationPrefsFile", 0);
            lastMarathonTime = prefs.getInt("lastMarathon", 0);
            marathonDay = prefs.getInt("marathonDay", 0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("lastMarathon");
            editor.remove("marathonDay");
            editor.commit();
        } else {
            lastMarathonTime = lastMarathon;
            marathonDay = (Integer) data.get("marathonDay");
        }
        if (data.containsKey("marathonReward")) {
            marathonRewards = (HashMap) data.get("marathonReward");
        }
        loadState(state);
        // Forbidden cells are cleared after manager state loads, so the warehouse they are moved
        // into is already the loaded one.
        clearForbiddenCells();
        TutorialManager.getInstance().applyState(data);
        if (TutorialManager.isRestarting()) {
            return false;
        }
        placeWonderGirl();
        placeMiniGameEntrance();
        ensureExpeditionCenter();
        updateBonusesAndLuxury();
        Services.getStatusBar().refresh();
        WorldLayer world = SceneManager.getInstance().getWorldLayer();
        // The camera goes to the admin building unless the tutorial controls it.
        if (!TutorialManager.getInstance().ownsCamera()) {
            world.focusOn((Building) currentMap.getObjects().get("admin"));
        }
        checkRating();
        // When the forbidden-cells counter is exactly 1, a one-time notice is shown and the
        // counter reset to 0.
        if (GameCounters.getInstance().get("game_counter_forbidden_cells_cleaned") == 1L) {
            GameDialog.showWithExtra(getString("warningTitleText"), getString("forbidden_cells_cleaned_message"),
                    getString("buttonOkText"), new GameDialog.OnClickListener() {
                        @Override
                        public void onClick() {
                        }
                    }, null);
            GameCounters.getInstance().reset("game_counter_forbidden_cells_cleaned");
        }
        checkMarathon();
        NotificationCenter.getInstance().post("NotifyMapLoaded", null, Integer.valueOf(currentMapIndex));
        return true;
    }

    /**
     * Empties the 7 by 7 block at x 60 to 66, y 75 to 81, which is the spot where
     * ensureExpeditionCenter places the center. Warehouse items go back to the warehouse, and
     * other buildings go into storage.
     */
    private void clearExpeditionArea() {
        for (int dx = 0; dx < 7; dx++) {
            for (int dy = 0; dy < 7; dy++) {
                CellPos pos = new CellPos(dx + 60, dy + 75);
                MapObject object = currentMap.getObjectAt(pos);
                if (object != null && object instanceof Building) {
                    if (((Building) object).isWarehouseItem()) {
                        Services.getInventory().getWarehouse().addBuilding(object.getName());
                        currentMap.removeObject(object);
                        object.destroy();
                    } else {
                        Services.getStorage().store((Building) object, true);
                        currentMap.removeObject(object);
                        object.destroy();
                    }
                }
            }
        }
    }

    /**
     * Only runs on part 0 and only moves warehouse items on forbidden cells back to the warehouse;
     * other buildings there stay. Each removal is logged with cell and name.
     */
    private void clearForbiddenCells() {
        if (Services.getCurrentMap().getIndex() == 0) {
            for (CellPos cell : currentMap.getForbiddenCells()) {
                MapObject object = currentMap.getObjectAt(cell);
                if (object instanceof Building && ((Building) object).isWarehouseItem()) {
                    currentMap.removeObject(object);
                    object.destroy();
                    Services.getInventory().getWarehouse().addBuilding(object.getName());
                    Log.e("CELLS", "forbidden cells: x = " + String.valueOf(cell.x) + ", y = " + String.valueOf(cell.y)
                            + ", name = " + object.getName());
                }
            }
        }
    }

    @Override
    public int getCurrentMapIndex() {
        return currentMapIndex;
    }

    /**
     * Adds a missing bridge only on part 0, at (78,8) in state 2.
     */
    private void ensureBridge() {
        if ((Building) currentMap.getObjects().get("bridge") == null && currentMapIndex == 0) {
            Building bridge = currentMap.createBuilding("bridge");
            bridge.setCell(currentMapIndex == 0 ? new CellPos(78, 8) : new CellPos(1, 86));
            bridge.setState(2);
            currentMap.addBuilding(bridge);
        }
    }

    /**
     * The walker is removed from the current map's walker manager, and the field keeps its value.
     */
    @Override
    public void removeSpecialWalker() {
        if (specialWalker != null) {
            Services.getCurrentMap().getWalkerManager().removeWalker(specialWalker);
        }
    }

    /**
     * On part 0, a missing expeditionary center is added at (60,75) in state 2, after its area has
     * been emptied.
     */
    public void ensureExpeditionCenter() {
        if (currentMapIndex == 0 && (Building) currentMap.getObjects().get("expeditionary_center") == null) {
            clearExpeditionArea();
            Building center = currentMap.createBuilding("expeditionary_center");
            center.setPosition(60, 75);
            center.setState(2);
            currentMap.addBuilding(center);
        }
    }

    /**
     * Spawns the pharos invitation walkers on part 0 only, and only when none are left. Each
     * walker that finishes or expires calls back here, so nothing new spawns until the last one is
     * gone. Then walkers_total_count new ones are spawned at once. The last "buyWalkersWithHp"
     * action of the quest decides, and nothing spawns once it is completed.
     */
    private void spawnQuestWalkers(String questId) {
        if (Services.getController().getCurrentMapIndex() == 0) {
            if (questWalkers == null) {
                questWalkers = new ArrayList<>();
            }
            if (questWalkers.size() == 0) {
                Quest quest = Services.getQuests().getQuest(questId);
                if (quest != null) {
                    HashMap<String, Object> params = quest.getParams();
                    QuestAction buyWalkersAction = null;
                    for (QuestAction action : quest.getActions()) {
                        if (action.getType().equals("buyWalkersWithHp")) {
                            buyWalkersAction = action;
                        }
                    }
                    if (buyWalkersAction != null && !buyWalkersAction.isCompleted()) {
                        int count = Utils.toInt(params.get("walkers_total_count")) - questWalkers.size();
                        for (int i = 0; i < count; i++) {
                            spawnQuestWalker(questId, params);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds one walker that walks from the pier to the admin building, carries a badge
     * ("pharos_walker_badge_invitation.png" unless the quest gives one) and can be kicked
     * kick_count times. Clicking it costs energy_cost energy and releases it from waiting, or
     * shows a not-enough-energy alert. Finishing or expiring removes it and asks for a refill.
     * Without a pier or a path nothing is added, and a walker that fails to start is only logged.
     */
    private void spawnQuestWalker(final String questId, HashMap<String, Object> params) {
        ObjectRegistry<Building> objects = Services.getCurrentMap().getObjects();
        int kickCount = Utils.toInt(params.get("kick_count"));
        final int energyCost = Utils.toInt(params.get("energy_cost"));
        String badgeIcon = params.containsKey("badge_icon") ? String.valueOf(params.get("badge_icon"))
                : "pharos_walker_badge_invitation.png";
        Pier pier = (Pier) objects.get("pier");
        Building admin = objects.get("admin");
        if (pier != null) {
            final WalkerManager walkerManager = Services.getCurrentMap().getWalkerManager();
            Walker.Listener listener = new Walker.Listener() {
                @Override
                public void onFinished(Walker walker) {
                    walker.setBubble(null, true);
                    // Finished walkers increment a per-quest counter named
                    // "count_"+questId+"_walkers_clicked".
                    AchievementsManager.getInstance().addCounter(1L, "count_" + questId + "_walkers_clicked");
                    walker.setBadge((String) null);
                    walkerManager.removeWalker(walker);
                    AppDelegate.this.questWalkers.remove(walker);
                    AppDelegate.this.spawnQuestWalkers(questId);
                }

                @Override
                public void onStopped(Walker walker) {
                    walker.setBubble(null, true);
                }
            };
            final Walker walker = new Walker(pier.getPathFinder(), GameConstants.walkerType, false, 4, listener);
            walker.setKickCount(kickCount);
            WalkPath path = pier.getPathFinder().findPath(pier, admin, 1);
            if (path != null) {
                walker.setPath(path);
                if (walker.start(0.1F)) {
                    walker.setBadge(badgeIcon);
                    walker.setClickListener(new WalkerClickListener() {
                        @Override
                        public void onClick() {
                            if (Services.getPlayer().changeEnergy(-energyCost)) {
                                walker.setWaiting(false);
                            } else {
                                Alerts.showNotEnoughEnergy();
                            }
                        }

                        @Override
                        public void onExpired() {
                            walkerManager.removeWalker(walker);
                            AppDelegate.this.questWalkers.remove(walker);
                            AppDelegate.this.spawnQuestWalkers(questId);
                        }
                    });
                    walkerManager.addWalker(walker);
                    questWalkers.add(walker);
                } else {
                    Log.e(getClass().getName(), "could not add walker!");
                }
            }
        }
    }

    /**
     * On part 0 at home, once the tutorial is done, the entrance appears after the unlocking quest
     * or from level 10. A building on its cell is moved to the warehouse or storage first. Any
     * other kind of object on the cell prevents placing it.
     */
    public void placeMiniGameEntrance() {
        if (!guestMode && currentMapIndex == 0 && TutorialManager.getInstance().isCompleted()) {
            boolean questFinished = Services.getQuests().isFinished("quest_between_tutor_and_7lvl_4");
            int level = Services.getPlayer().getLevel();
            if (questFinished || level >= 10) {
                MapObject object = currentMap.getObjectAt(MiniGameEntrance.cell);
                if (object != null) {
                    if (object instanceof Building) {
                        if (((Building) object).isWarehouseItem()) {
                            Services.getInventory().getWarehouse().addBuilding(object.getName());
                            currentMap.removeObject(object);
                            object.destroy();
                            currentMap.addObject(new MiniGameEntrance(currentMap));
                        } else {
                            Services.getStorage().store((Building) object, true);
                            currentMap.removeObject(object);
                            object.destroy();
                            currentMap.addObject(new MiniGameEntrance(currentMap));
                        }
                    }
                } else {
                    currentMap.addObject(new MiniGameEntrance(currentMap));
                }
            }
        }
    }

    /**
     * On part 0 at home, after the tutorial, this decides whether the wonder girl stands on her
     * cell and starts the related quests. A missing "world_wonder_girl" config skips those steps,
     * but placeAlbert still runs.
     */
    public void placeWonderGirl() {
        if (!guestMode && currentMapIndex == 0) {
            HashMap girlInfo = (HashMap) Services.getConfig().get("world_wonder_girl");
            if (girlInfo != null) {
                ((Integer) girlInfo.get("level")).intValue();
                if (TutorialManager.getInstance().isCompleted()) {
                    QuestRegistry quests = Services.getQuests();
                    boolean stageFinished = quests.isFinished("quest_world_wonder_stage_1");
                    boolean tutorQuestFinished = quests.isFinished("quest_between_tutor_and_7lvl_" + "4");
                    // The tutor step also counts as done when the player is level 7 or higher and
                    // the wonder stage quest is active but unfinished, or when that stage quest is
                    // finished.
                    if (Services.getPlayer().getLevel() >= 7 && !tutorQuestFinished
                            && Services.getQuests().isActive("quest_world_wonder_stage_1")
                            && !Services.getQuests().isFinished("quest_world_wonder_stage_1")
                            || Services.getQuests().isFinished("quest_world_wonder_stage_1")) {
                        tutorQuestFinished = true;
                    }
                    // The girl is placed while the tutor quest is not done, or at level 7 and
                    // above until the stage quest is finished. A warehouse item on her cell is
                    // moved back to the warehouse first.
                    if (!tutorQuestFinished
                            || Services.getPlayer().getLevel() >= 7 && tutorQuestFinished && !stageFinished) {
                        MapObject object = currentMap.getObjectAt(WonderGirl.getCell());
                        if (object != null) {
                            if (object instanceof Building) {
                                if (((Building) object).isWarehouseItem()) {
                                    currentMap.removeObject(object);
                                    object.destroy();
                                    Services.getInventory().getWarehouse().addBuilding(object.getName());
                                    currentMap.addObject(new WonderGirl(currentMap));
                                } else {
                                    currentMap.addObject(new WonderGirl(currentMap));
                                }
                            }
                        } else {
                            currentMap.addObject(new WonderGirl(currentMap));
                        }
                    }
                    // Below level 7 the mini-game tutor quest starts as long as the first tutor
                    // quest is neither active nor finished.
                    if (Services.getPlayer().getLevel() < 7 && !quests.isActive("quest_between_tutor_and_7lvl_1")
                            && !quests.isFinished("quest_between_tutor_and_7lvl_1")) {
                        Services.getQuests().startQuest("quest_between_tutor_and_7lvl_minigame");
                    }
                    if (!stageFinished && !quests.isActive("quest_world_wonder_stage_1") && tutorQuestFinished) {
                        quests.startQuest("quest_world_wonder_stage_1");
                    }
                }
            }
            placeAlbert();
        }
    }

    /**
     * Restores each manager from its key in the state map; keys are read in an order independent
     * of saveState. The two booleans are unboxed directly, so the state must contain them. Quests,
     * treasure maps, context purchases, island purchases, invite pursuit and completed ids are
     * optional. The "needCompleteEventAchievCheck" key is removed from the state.
     */
    public void loadState(HashMap<String, Object> state) {
        integrityChecker.load((HashMap) state.get("cd"));
        player.load(state);
        shownUnlockRegionDialog = (Boolean) state.get("shownUnlockRegionDialog");
        needUploadSave = (Boolean) state.get("needUploadSave");
        pvpManager.load((HashMap) state.get("pvp"));
        miniGamesManager.load((HashMap) state.get("miniGames"));
        clanManager.load((HashMap) state.get("clan"));
        fabricWarehouseManager.load((HashMap) state.get("fabricWarehouse"));
        eventsManager.load((HashMap) state.get("events"));
        socialManager.load((HashMap) state.get("social"));
        bonusManager.load((HashMap) state.get("bonuses"));
        enchantsManager.load((HashMap) state.get("enchants"));
        chestsManager.load(state.get("chests_new"));
        expandManager.load((HashMap) state.get("expand"));
        serverRewardManager.load((HashMap) state.get("serverReward"));
        expeditionsManager.load((HashMap) state.get("expeditions"));
        contractsManager.load((HashMap) state.get("contracts"));
        competitionsManager.load((HashMap) state.get("competitionsManager"));
        talerShopManager.load((ArrayList) state.get("talerShopManager"));
        if (state.containsKey("contextPurchase")) {
            contextPurchaseManager.load((HashMap) state.get("contextPurchase"));
        }
        if (state.containsKey("facebookInvitePursuitManager")) {
            facebookInvitePursuitManager.load((HashMap) state.get("facebookInvitePursuitManager"));
        }
        if (state.containsKey("quests")) {
            questManager.load((HashMap) state.get("quests"));
        }
        if (state.containsKey("treasureMaps")) {
            treasureMapsManager.load((HashMap) state.get("treasureMaps"));
        }
        if (state.containsKey("needCompleteEventAchievCheck")) {
            state.remove("needCompleteEventAchievCheck");
        }
        if (state.containsKey("islandPurchaseManager")) {
            IslandPurchaseManager.getInstance().load((HashMap) state.get("islandPurchaseManager"));
        }
        if (state.containsKey("completeIDs")) {
            CompletedIdsManager.getInstance().load((ArrayList) state.get("completeIDs"));
        }
    }

    /**
     * Wraps the profile as {"profile", "meta"}; loadProfile unwraps this same shape.
     */
    public HashMap<String, Object> buildSaveData() {
        HashMap<String, Object> profile = buildProfile();
        HashMap<String, Object> result = new HashMap<>();
        result.put("profile", profile);
        result.put("meta", getSaveMeta());
        return result;
    }

    /**
     * Every key here has a counterpart in loadState; adding a manager means adding it in both
     * places.
     */
    private void saveState(HashMap<String, Object> state) {
        state.put("shownUnlockRegionDialog", shownUnlockRegionDialog);
        state.put("needUploadSave", needUploadSave);
        state.put("events", eventsManager.save());
        state.put("social", socialManager.save());
        state.put("quests", questManager.save());
        state.put("treasureMaps", treasureMapsManager.save());
        state.put("bonuses", bonusManager.save());
        state.put("cd", integrityChecker.save());
        state.put("chests_new", chestsManager.save());
        state.put("expand", expandManager.save());
        state.put("pvp", pvpManager.save());
        state.put("miniGames", miniGamesManager.save());
        state.put("fabricWarehouse", fabricWarehouseManager.save());
        state.put("clan", clanManager.save());
        state.put("serverReward", serverRewardManager.save());
        state.put("expeditions", expeditionsManager.save());
        state.put("contracts", contractsManager.save());
        state.put("contextPurchase", contextPurchaseManager.save());
        state.put("islandPurchaseManager", IslandPurchaseManager.getInstance().save());
        state.put("competitionsManager", competitionsManager.save());
        state.put("talerShopManager", talerShopManager.save());
        state.put("completeIDs", CompletedIdsManager.getInstance().save());
        state.put("facebookInvitePursuitManager", facebookInvitePursuitManager.save());
    }

    /**
     * At home, the live part is serialized into maps first, after the usual index check. In guest
     * mode the stored maps are used as they are. The result holds state, the whole maps table
     * including flag entries, achievements, counters, payments, flags, tutorial and marathon data,
     * and the save version.
     */
    @Override
    public HashMap<String, Object> buildProfile() {
        if (!guestMode) {
            HashMap mapData = currentMap.serialize();
            if (currentMapIndex != currentMap.getIndex()) {
                String message = String.format("wrong map idx's: %d != %d", Integer.valueOf(currentMapIndex),
                        Integer.valueOf(currentMap.getIndex()));
                throw new GameStateException(message);
            }
            maps.put("map" + currentMapIndex, mapData);
        }
        HashMap<String, Object> state = player.save();
        saveState(state);
        HashMap<String, Object> achievements = AchievementsManager.getInstance().save();
        HashMap<String, Object> result = new HashMap<>();
        result.put("state", state);
        result.put("maps", maps);
        result.put("achievements", achievements);
        result.put("gameCounters", GameCounters.getInstance().save());
        result.put("needUploadSave", needUploadSave);
        result.put("payments", payments);
        result.put("piastrePurchases", piastrePurchases);
        result.put("_specialFlags", specialFlags);
        result.put("tutorialNew13", TutorialManager.getInstance().save());
        result.put("lastMarathon", lastMarathonTime);
        result.put("marathonDay", marathonDay);
        result.put("marathonReward", marathonRewards);
        result.put("version", saveVersion);
        return result;
    }

    private void loadHomeMap(HashMap<String, Object> state) {
        currentMap.load(state);
        updateBonusesAndLuxury();
    }

    /**
     * Loads one part of a guest profile. Version 50 and above reads "maps". From version 93, a
     * missing part is built as a fresh default map, serialized, and put at the top level of data.
     * Older profiles only have part 0 under "map". If the part is not found, a warning is shown
     * and the live map stays as it is.
     */
    public void loadGuestMap(HashMap<String, Object> data, int mapIndex) {
        int version = (Integer) data.get("version");
        HashMap mapData;
        boolean found;
        if (version >= 50) {
            HashMap guestMaps = (HashMap) data.get("maps");
            if (guestMaps.containsKey("map" + mapIndex)) {
                mapData = (HashMap) guestMaps.get("map" + mapIndex);
                found = true;
            } else if (version >= 93) {
                mapData = mapFactories.get(mapIndex).createMap(mapHost, true).serialize();
                data.put("map" + mapIndex, mapData);
                found = true;
            } else {
                found = false;
                mapData = null;
            }
        } else if (mapIndex != 0) {
            found = false;
            mapData = null;
        } else {
            mapData = (HashMap) data.get("map");
            found = true;
        }
        if (found) {
            currentMapIndex = -1;
            selectMap(mapIndex, false);
            currentMap.load(mapData);
            updateBonusesAndLuxury();
        } else {
            Resources res = org.cocos2d.h.c.h().b().getResources();
            String title = res.getString(R.string.warningTitleText);
            String closeText = res.getString(R.string.buttonCloseText);
            GameDialog.show(title, res.getString(R.string.noSecondPartWarning), closeText, null);
        }
    }

    /**
     * Same serialization step as buildProfile, but only returns the maps table and version, which
     * is what uploadSaveIfNeeded sends.
     */
    @Override
    public HashMap<String, Object> buildMapsData() {
        if (!guestMode) {
            HashMap mapData = currentMap.serialize();
            if (currentMapIndex != currentMap.getIndex()) {
                String message = String.format("wrong map idx's: %d != %d", Integer.valueOf(currentMapIndex),
                        Integer.valueOf(currentMap.getIndex()));
                throw new GameStateException(message);
            }
            maps.put("map" + currentMapIndex, mapData);
        }
        HashMap<String, Object> result = new HashMap<>();
        result.put("maps", maps);
        result.put("version", saveVersion);
        return result;
    }

    public int getDefaultVisitsLimit() {
        return 3;
    }

    /**
     * Only for relation 1. Once guestResetTime seconds have passed since the visit started, that
     * player's visits reset to the default of 3. After the same span past the daily reset time,
     * today's actions and all visit counters are zeroed. The result is the smaller of the
     * remaining daily actions (never below 0) and the visit limit. For example, at level 10 the
     * daily maximum is 30, 28 used leaves 2, and a limit of 3 gives 2.
     */
    @Override
    public int getAvailableVisits() {
        int result = 0;
        if (socialManager.getRelation(guestUserId) == 1) {
            double startTime = socialManager.getVisitStartTime(guestUserId);
            double resetTime = ((Integer) Services.getServerConfig().get("guestResetTime")).intValue();
            int visitsLimit;
            if (ServerTime.now() > startTime + resetTime) {
                socialManager.resetVisits(guestUserId);
                visitsLimit = getDefaultVisitsLimit();
                socialManager.setVisitsLimit(guestUserId, visitsLimit);
            } else {
                visitsLimit = socialManager.getVisitsLimit(guestUserId);
            }
            double dailyResetTime = socialManager.getDailyResetTime();
            if (ServerTime.now() > dailyResetTime + resetTime) {
                socialManager.setTodayActions(0);
                socialManager.resetDaily();
                AchievementsManager.getInstance().setCounter(0L, "count_today_clean");
                for (String counter : VisitCounters.getCounterNames()) {
                    AchievementsManager.getInstance().setCounter(0L, counter);
                }
            }
            int available = getMaxDailyActions() - socialManager.getTodayActions();
            result = Math.min(available < 0 ? 0 : available, visitsLimit);
        }
        return result;
    }

    /**
     * Truncated, so level 3 gives 15+4.5 = 19.5, which becomes 19.
     */
    public int getMaxDailyActions() {
        return (int) (15.0 + Services.getPlayer().getLevel() * 1.5);
    }

    /**
     * Pending local notifications are cancelled and the notifier deactivated while the game is in
     * front; scheduleNotifications activates it again.
     */
    public void onResume() {
        NotificationCenter.getInstance().post("NotifyGameResumed", null, null);
        checkMarathon();
        localNotifier.cancelAll();
        localNotifier.setActive(false);
        currentMap.checkState();
    }

    @Override
    public void addNotificationCreator(String key, GameController.NotificationCreator creator) {
        notificationCreators.put(key, creator);
    }

    @Override
    public void removeNotificationCreator(String key) {
        notificationCreators.remove(key);
    }

    /**
     * Schedules local notifications before leaving. Per PvP region, a battle-end notice and an
     * energy-full notice are registered as creators. Gamer energy, a tourists reminder every
     * 72000000 ms (20 hours), an unfinished-tutorial notice, event notices, the longest cash
     * collection and the next marathon day follow. Every registered creator runs, the fixed
     * notifications are set, and the notifier is activated.
     */
    private void scheduleNotifications() {
        Resources res = org.cocos2d.h.c.h().b().getResources();
        String ticker = res.getString(R.string.notify_tickerText);
        for (final PvpRegion region : Services.getPvp().getRegions()) {
            final long battleDelay = Services.getPvp().getBattle((Object) region.getId()).getEndTime()
                    - System.currentTimeMillis();
            if (battleDelay > 0L) {
                // All regions register under the same key, so only the last region with a pending
                // battle keeps its creator.
                GameController.NotificationCreator creator = new GameController.NotificationCreator() {
                    @Override
                    public void create(LocalNotifier notifier) {
                        if (region != null) {
                            region.setNotifyTime(0L);
                        }
                        String tickerText = org.cocos2d.h.c.h().b().getResources()
                                .getString(R.string.notify_tickerText);
                        HashMap config = notifier.getConfig("pvp_battle");
                        String regionId = "1";
                        if (region != null) {
                            regionId = region.getId();
                        }
                        notifier.schedule(tickerText, R.drawable.icon_notification,
                                AppDelegate.getString(config.get("title") + regionId),
                                AppDelegate.getString(config.get("text") + regionId), battleDelay);
                    }
                };
                Services.getController().addNotificationCreator("pvpNotification", creator);
            }
            String energyRegion = (String) ((HashMap) GameConfig.getInstance().getPvpRegions().get(region.getId()))
                    .get("pvpEnergy");
            long restoreTime = Services.getPlayer().getEnergyRestoreTime(energyRegion);
            int restoreInterval = Services.getPlayer().getEnergyRestoreInterval(energyRegion);
            // Milliseconds until energy is full: the time to the next point plus one interval per
            // further missing point. For example, restore 120, max 10, energy 7 and interval 300
            // gives (120+2*300)*1000 = 720000.
            final long energyDelay = (restoreTime + (Services.getPlayer().getMaxEnergy(energyRegion)
                    - Services.getPlayer().getEnergy(energyRegion) - 1) * restoreInterval) * 1000L;
            if (energyDelay > 0L) {
                GameController.NotificationCreator creator = new GameController.NotificationCreator() {
                    @Override
                    public void create(LocalNotifier notifier) {
                        String tickerText = org.cocos2d.h.c.h().b().getResources()
                                .getString(R.string.notify_tickerText);
                        HashMap<String, Object> config = notifier.getConfig("pvp_energy");
                        notifier.schedule(tickerText, R.drawable.icon_notification,
                                AppDelegate.getString(String.valueOf(config.get("title"))),
                                AppDelegate.getString(String.valueOf(config.get("text"))), energyDelay);
                    }
                };
                Services.getController().addNotificationCreator("pvpNotification_energy", creator);
            }
        }
        // Same formula for gamer energy, with a fixed 600 second interval per missing point.
        final long gamerDelay = (Services.getPlayer().getGamerRestoreTime() + (Services.getPlayer().getGamerEnergyMax()
                - Services.getPlayer().getGamerEnergy() - 1L) * 600) * 1000L;
        if (gamerDelay > 0L) {
            GameController.NotificationCreator creator = new GameController.NotificationCreator() {
                @Override
                public void create(LocalNotifier notifier) {
                    notifier.schedule(AppDelegate.getStringById(R.string.notify_tickerText),
                            R.drawable.icon_notification, AppDelegate.getStringById(R.string.gamer_notify_title),
                            AppDelegate.getStringById(R.string.gamer_notify_text), gamerDelay);
                }
            };
            Services.getController().addNotificationCreator("gamer_notify_task", creator);
        }
        HashMap<String, Object> touristsConfig = localNotifier.getConfig("tourists_missing");
        String touristsTitle = getString((String) touristsConfig.get("title"));
        String touristsText = getString((String) touristsConfig.get("text"));
        localNotifier.scheduleRepeating(ticker, R.drawable.icon_notification, touristsTitle, touristsText, 72000000L,
                72000000L);
        TutorialManager tutorial = TutorialManager.getInstance();
        if (!tutorial.isCompleted()) {
            GameController.NotificationCreator creator = new GameController.NotificationCreator() {
                @Override
                public void create(LocalNotifier notifier) {
                    String tickerText = org.cocos2d.h.c.h().b().getResources().getString(R.string.notify_tickerText);
                    HashMap<String, Object> config = notifier.getConfig("tutorial_incomplete");
                    notifier.schedule(tickerText, R.drawable.icon_notification,
                            AppDelegate.getString((String) config.get("title")),
                            AppDelegate.getString((String) config.get("text")), 1L);
                }
            };
            GameController controller = Services.getController();
            controller.addNotificationCreator("tutorial_incomplete", creator);
        }
        for (GameEvent event : Services.getEvents().getEventsByState(0)) {
            event.scheduleNotifications();
        }
        // The longest time to collect among buildings with income and income type 0 sets the cash
        // notification; the list is cloned before reading. With no such building, no cash
        // notification is set.
        ArrayList buildings = (ArrayList) getCurrentMap().getBuildings().clone();
        new ArrayList<>();
        double maxTime = 0.0;
        for (Building building : (ArrayList<Building>) buildings) {
            int incomeType = building.getIncomeType();
            maxTime = building.hasIncome() && building.getTimeToCollect() > maxTime && incomeType == 0
                    ? building.getTimeToCollect() : maxTime;
        }
        HashMap<String, Object> cashConfig = localNotifier.getConfig("buildings_cash");
        if (maxTime > 0.0) {
            String title = getString((String) cashConfig.get("title"));
            String text = getString((String) cashConfig.get("text"));
            localNotifier.schedule(ticker, R.drawable.icon_notification, title, text, (long) maxTime * 1000L);
        }
        HashMap<String, Object> marathonConfig = localNotifier.getConfig("marathon");
        String marathonTitle = getString((String) marathonConfig.get("title"));
        String marathonText = getString((String) marathonConfig.get("text"));
        long now = (long) ServerTime.now();
        // Due one day after the last marathon step. If that time has already passed, the
        // difference is negative and is passed on as it is.
        long marathonDelay = 1000L * (lastMarathonTime + 86400 - now);
        localNotifier.schedule(ticker, R.drawable.icon_notification, marathonTitle, marathonText, marathonDelay);
        for (GameController.NotificationCreator creator : notificationCreators.values()) {
            creator.create(localNotifier);
        }
        String newVersionTitle = res.getString(R.string.notify_newVerTitle);
        String newVersionText = res.getString(R.string.notify_newVerText);
        localNotifier.setNewVersionNotification(ticker, R.drawable.icon_notification, newVersionTitle, newVersionText);
        localNotifier.setReminderNotification(ticker, R.drawable.icon_notification, "", "");
        String eventTitle = res.getString(R.string.notify_eventTitle);
        String eventText = res.getString(R.string.notify_eventText);
        localNotifier.setEventNotification(ticker, R.drawable.icon_notification, eventTitle, eventText);
        localNotifier.setActive(true);
    }

    public void scheduleLocalNotifications() {
        scheduleNotifications();
    }

    public void onStop() {
        localNotifier.release();
        StatTracker.getInstance().endSession();
        socialManager.onStop();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        playGames.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Runs only when an upload was requested and a game is loaded. The flag is cleared first, the
     * maps and version are uploaded, and then meta is sent.
     */
    @Override
    public void uploadSaveIfNeeded() {
        if (needUploadSave && gameLoaded) {
            needUploadSave = false;
            socialManager.uploadSave(buildMapsData());
            sendMeta();
        }
    }

    @Override
    public void requestSaveUpload() {
        needUploadSave = true;
    }

    /**
     * Reads the "count_now_"+name counter, which holds how many of that building exist.
     */
    private int getBuildingCount(String name) {
        String counterName = "count_now_" + name;
        return (int) AchievementsManager.getInstance().getCounter(counterName);
    }

    /**
     * True when every candidate that is not ignored exists at least once; an empty candidate set
     * gives true.
     */
    private boolean hasAllBuildings(Set<String> candidates, Set<String> ignored) {
        for (String name : candidates) {
            if (!ignored.contains(name) && getBuildingCount(name) < 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when every required building exists and, if a forbidden set is given, none of those
     * exist.
     */
    private boolean hasOnlyBuildings(Set<String> required, Set<String> forbidden) {
        boolean result = true;
        for (String name : required) {
            if (getBuildingCount(name) < 1) {
                result = false;
                break;
            }
        }
        if (result && forbidden != null) {
            Iterator<String> iterator = forbidden.iterator();
            while (iterator.hasNext()) {
                if (getBuildingCount(iterator.next()) > 0) {
                    return false;
                }
            }
        }
        return result;
    }

    /**
     * Only reacts to "count_now_" counters; the length check ensures a name follows the prefix.
     * "all_buildings_game" needs every game building except gold ones, and "all_buildings_gold"
     * needs every gold building. "all_buildings" needs both, and "sun_energy_only" needs a solar
     * plant with no wind station or generator.
     */
    @Override
    public void onCounterChanged(String counterName, long value) {
        if (counterName.length() > 10 && counterName.substring(0, 10).equals("count_now_")) {
            BuildingInfo buildingInfo = Services.getBuildingInfo();
            Set<String> gameBuildings = buildingInfo.getGameBuildings();
            Set<String> goldBuildings = buildingInfo.getGoldBuildings();
            boolean allGame = hasAllBuildings(gameBuildings, goldBuildings);
            boolean allGold = hasOnlyBuildings(goldBuildings, null);
            if (allGame) {
                AchievementsManager.getInstance().unlock("all_buildings_game");
            }
            if (allGold) {
                AchievementsManager.getInstance().unlock("all_buildings_gold");
            }
            if (allGame && allGold) {
                AchievementsManager.getInstance().unlock("all_buildings");
            }
            Set<String> requiredBuildings = new HashSet<>();
            requiredBuildings.add("solarplant");
            Set<String> ignoredBuildings = new HashSet<>();
            ignoredBuildings.add("windstation");
            ignoredBuildings.add("generator");
            if (hasOnlyBuildings(requiredBuildings, ignoredBuildings)) {
                AchievementsManager.getInstance().unlock("sun_energy_only");
            }
        }
    }

    /**
     * Shows the achievement and pays its rewards. A positive buff value multiplies exp and money
     * as is, so exp 100 with a buff value of 1.5 gives 150. Piastres are tracked with a negative
     * cost before being added. Meta achievements unlock by share of the total. With 40 in total,
     * achievements1 needs 9, achievements2 needs 19, achievements3 needs 29, and achievements4
     * needs 39 (the total minus one).
     */
    @Override
    public void onAchievementUnlocked(String achievementName, AchievementsManager.Achievement achievement) {
        Alerts.showAchievement(achievementName);
        int expReward = achievement.expReward;
        int moneyReward = achievement.moneyReward;
        int piastreReward = achievement.piastreReward;
        float buff = Services.getBuffs().getPercent("global_increase_exp_and_money_for_achivs_buff");
        if (expReward > 0) {
            int amount = buff > 0.0F ? (int) (expReward * buff) : expReward;
            Services.getPlayer().addExp((long) amount);
        }
        if (moneyReward > 0) {
            int amount = buff > 0.0F ? (int) (moneyReward * buff) : moneyReward;
            Services.getResources().addMoney((long) amount);
        }
        if (piastreReward > 0) {
            StatTracker.getInstance().track("egr", "type", "achievement", "itemId", achievementName, "cost",
                    Integer.valueOf(-piastreReward));
            Services.getPlayer().addPiastres((long) piastreReward);
        }
        int unlockedCount = AchievementsManager.getInstance().getUnlocked().size();
        int totalCount = AchievementsManager.getInstance().getTotalCount();
        if (unlockedCount >= (totalCount - 4) * 0.25) {
            AchievementsManager.getInstance().unlock("achievements1");
        }
        if (unlockedCount >= (totalCount - 3) * 0.5) {
            AchievementsManager.getInstance().unlock("achievements2");
        }
        if (unlockedCount >= (totalCount - 2) * 0.75) {
            AchievementsManager.getInstance().unlock("achievements3");
        }
        if (unlockedCount >= --totalCount) {
            AchievementsManager.getInstance().unlock("achievements4");
        }
    }

    public void triggerSound() {
        Services.getSounds().play("s");
    }

    /**
     * Returns true when the key was consumed. Key codes 4 and 82 are Android's KEYCODE_BACK and
     * KEYCODE_MENU. Back cancels an active input mode, goes to the fz view when it is shown,
     * returns home from a guest island, or asks to exit. Menu toggles the menu at home and does
     * nothing when visiting, but is still consumed. Other keys are not consumed in mode 0. When
     * the check on ...a() fails, every key is consumed.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (!org.cocos2d.c.d.b().a()) {
            return true;
        }
        if (InputController.getInstance().getMode() != 0) {
            if (keyCode == 4) {
                org.cocos2d.h.c.h().f().a(new Runnable() {
                    @Override
                    public void run() {
                        SceneManager.getInstance().getHud().cancelMode((Object) null);
                    }
                });
                return true;
            }
        } else {
            if (keyCode == 82) {
                if (!guestMode) {
                    Runnable toggleMenu = new Runnable() {
                        @Override
                        public void run() {
                            // Guest mode is checked again because it may have changed before the
                            // queued runnable runs.
                            if (!AppDelegate.this.guestMode) {
                                SceneManager.getInstance().getMenu().toggle((Object) null);
                            }
                        }
                    };
                    org.cocos2d.h.c.h().f().a(toggleMenu);
                }
                return true;
            }
            if (keyCode == 4) {
                if (fzViewShown) {
                    return FzBridge.getView().onKeyDown(keyCode, event);
                }
                if (!isGuestMode()) {
                    boolean askExit;
                    // A running arcade or puzzle mini-game gets the back key first, and its return
                    // value decides whether the exit dialog appears.
                    if (ArcadeGame.getCurrent() != null) {
                        askExit = ArcadeGame.getCurrent().onKeyDown(keyCode, event);
                    } else if (PuzzleGame.getCurrent() != null) {
                        askExit = PuzzleGame.getCurrent().onKeyDown(keyCode, event);
                    } else {
                        askExit = true;
                    }
                    if (askExit) {
                        GameDialog.showColoredButtons(org.cocos2d.h.c.a.getString(R.string.exitGameTitle),
                                org.cocos2d.h.c.a.getString(R.string.exitGameWarning),
                                org.cocos2d.h.c.a.getString(R.string.buttonYesText), new GameDialog.OnClickListener() {
                                    @Override
                                    public void onClick() {
                                        // On exit the game is saved through runOnGlThread, and
                                        // only after that is the activity finished on the UI
                                        // thread.
                                        AppDelegate.this.runOnGlThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                AppDelegate.this.saveGame();
                                                org.cocos2d.h.c.h().b().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        org.cocos2d.h.c.a.finish();
                                                    }
                                                });
                                            }
                                        });
                                    }
                                }, GameDialog.ButtonColor.RED, org.cocos2d.h.c.a.getString(R.string.buttonNoText), null,
                                GameDialog.ButtonColor.GREEN);
                    }
                } else {
                    returnHome();
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public void runOnGlThread(Runnable runnable) {
        org.cocos2d.h.c.h().f().a(runnable);
    }

    @Override
    public GameMap getCurrentMap() {
        return currentMap;
    }

    @Override
    public void setSpecialOffers(HashMap<String, SpecialOffer> offers) {
        specialOffers = offers;
    }

    @Override
    public HashMap<String, SpecialOffer> getSpecialOffers() {
        return specialOffers;
    }

    /**
     * Runs once per second on the watchdog thread. At zero it posts to the UI thread: if a switch
     * is still in progress it throws GameStateException("SwitchIslandPartPeriodIsOver") there.
     * Otherwise it shuts the timer down. With the 120 second start, this happens after the 120th
     * tick.
     */
    private void tickSwitchTimer() {
        switchSecondsLeft -= 1L;
        switchSecondsLeft = Math.max(switchSecondsLeft, 0L);
        if (switchSecondsLeft == 0L) {
            org.cocos2d.h.c.h().b().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (AppDelegate.this.switchInProgress) {
                        AppDelegate.this.switchInProgress = false;
                        throw new GameStateException("SwitchIslandPartPeriodIsOver");
                    }
                    try {
                        AppDelegate.this.switchTimer.shutdownNow();
                        AppDelegate.this.switchTimer = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Each switch gets a new single-thread executor whose first tick comes 1 second after start.
     */
    private void startSwitchTimer() {
        switchInProgress = true;
        switchSecondsLeft = 120L;
        switchTimer = new ScheduledThreadPoolExecutor(1);
        switchTimer.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                AppDelegate.this.tickSwitchTimer();
            }
        }, 1000L, 1000L, TimeUnit.MILLISECONDS);
    }

    /**
     * Logs the seconds the switch took (120 minus what is left). Shutdown errors, such as a timer
     * already cleared by the last tick, are only printed.
     */
    private void stopSwitchTimer() {
        Log.e("Timer", String.valueOf(120L - switchSecondsLeft));
        switchInProgress = false;
        try {
            switchTimer.shutdownNow();
            switchTimer = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delays the window by 1 second; hideLoadingWindow clears loadingPending before then to keep
     * it from appearing.
     */
    private void scheduleLoadingWindow(final String title, final Object abortAction) {
        loadingPending = true;
        org.cocos2d.h.c.h().f().postDelayed(new Runnable() {
            @Override
            public void run() {
                AppDelegate.this.showLoadingWindow(title, (Object) abortAction);
            }
        }, 1000L);
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getCountry() {
        return Locale.getDefault().getCountry();
    }

    /**
     * A null reply only makes the a(true) call. A reply with an unacceptable version resets the
     * guest-load state. A valid reply is handled in a queued callback that receives a GL10 handle.
     * That callback replaces the loading window on the UI thread, drops the old guest entry, and
     * enters the guest island. Both UI runnables are posted from the same thread in order, so the
     * new window is shown before enterGuestIsland's hide runs.
     */
    @Override
    public void onPlayerLoaded(final String userId, Object response) {
        final HashMap data = (HashMap) response;
        if (data != null) {
            if (checkDataVersion(data)) {
                org.cocos2d.opengl.g.a().a(new org.cocos2d.opengl.g.a_2() {
                    @Override
                    public void a(GL10 gl) {
                        org.cocos2d.h.c.h().b().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDelegate.this.hideLoadingWindow();
                                Resources res = org.cocos2d.h.c.h().b().getResources();
                                String message = AppDelegate.this.socialManager.isFriend(userId)
                                        ? res.getString(R.string.loadingFriendIslandText)
                                        : res.getString(R.string.loadingIslandText);
                                AppDelegate.this.loadingWindow = new LoadingWindow(null, message);
                            }
                        });
                        AppDelegate.this.removeGuestMap();
                        AppDelegate.this.enterGuestIsland(userId, data);
                        org.cocos2d.c.d.b().a(true);
                    }
                });
            } else {
                this.loadingGuest = false;
                hideLoadingWindow();
                org.cocos2d.c.d.b().a(true);
            }
        } else {
            org.cocos2d.c.d.b().a(true);
        }
    }

    /**
     * Resets a subset of managers and disposes the live map. If any step throws, the steps after
     * it are skipped and the exception is printed.
     */
    @Override
    public void resetManagers() {
        try {
            AchievementsManager.getInstance().reset();
            GameCounters.getInstance().resetAll();
            eventsManager.reset();
            socialManager.reset();
            questManager.reset();
            treasureMapsManager.reset();
            bonusManager.reset();
            enchantsManager.reset();
            currentMap.dispose();
            if (player != null && player.getExtras() != null) {
                player.getExtras().reset();
            }
            StatTracker.getInstance().reset();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Activity getActivity() {
        return org.cocos2d.h.c.a;
    }

    /**
     * Case-insensitive: "money" adds money silently, while "piastres" adds piastres, tracks them
     * as a negative cost, and shows a reward dialog. Other types are ignored.
     */
    @Override
    public void a(String type, int amount) {
        if (type.equalsIgnoreCase("money")) {
            Services.getPlayer().addMoney((long) amount);
        } else if (type.equalsIgnoreCase("piastres")) {
            Services.getPlayer().addPiastres((long) amount);
            StatTracker.getInstance().track("egr", "type", "gicenter", "cost", Integer.valueOf(-amount));
            GameDialog.show(getStringById(R.string.reward),
                    String.format(getStringById(R.string.piastresGotText), Integer.valueOf(amount)),
                    getStringById(R.string.buttonOkText), null);
        }
    }

    @Override
    public void a(String productId, String productName) {
    }

    @Override
    public void b(int area) {
    }

    /**
     * Marks the fz view as shown so that onKeyDown sends the back key to it.
     */
    @Override
    public void e() {
        fzViewShown = true;
        org.cocos2d.h.c.h().r();
    }

    /**
     * Clears the flag set by e(), so the back key goes back to the game's own handling.
     */
    @Override
    public void b() {
        fzViewShown = false;
        org.cocos2d.h.c.h().s();
    }

    @Override
    public void c() {
    }

    @Override
    public void d() {
    }

    /**
     * Always returns a PlayerInfo built from the fixed value 123L.
     */
    @Override
    public PlayerInfo a() {
        return new PlayerInfo(123L);
    }

    @Override
    public void a(int key) {
    }

    @Override
    public void a(String arguments) {
    }

    @Override
    public TreasureMapsManager getTreasureMapsManager() {
        return treasureMapsManager;
    }

    /**
     * On part 0 at home, when the idol exists, is activated and has a non-zero level, Albert is
     * placed until "quest_albert" is finished. A warehouse item on his cell is only moved back to
     * the warehouse on this call, and he is added by a later call that finds the cell empty. The
     * quest is started if it is neither active nor finished.
     */
    @Override
    public void placeAlbert() {
        if (!guestMode && currentMapIndex == 0) {
            Building idol = (Building) currentMap.getObjects().get("idol");
            if (idol != null && ((Idol) idol).isActivated() && ((Idol) idol).getLevel() != 0) {
                QuestRegistry quests = Services.getQuests();
                if (!quests.isFinished("quest_albert")) {
                    MapObject object = currentMap.getObjectAt(AlbertNpc.cell);
                    if (object != null) {
                        if (object instanceof Building) {
                            if (((Building) object).isWarehouseItem()) {
                                currentMap.removeObject(object);
                                object.destroy();
                                Services.getInventory().getWarehouse().addBuilding(object.getName());
                            } else {
                                currentMap.addObject(new AlbertNpc(currentMap));
                            }
                        }
                    } else {
                        currentMap.addObject(new AlbertNpc(currentMap));
                    }
                    if (!quests.isFinished("quest_albert") && !quests.isActive("quest_albert")) {
                        quests.startQuest("quest_albert");
                    }
                }
            }
        }
    }

    /**
     * Compares the installed version code with the required one. When the installed build is
     * older, it shows an upgrade dialog whose button opens the store page and closes the activity,
     * and returns false right away. If the package info cannot be read, the version code stays 0,
     * so any positive requirement fails.
     */
    public static boolean checkAppVersion(int requiredVersion) {
        boolean upToDate = false;
        final Activity activity = org.cocos2d.h.c.h().b();
        int versionCode = 0;
        try {
            versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        if (versionCode < requiredVersion) {
            GameDialog.show(getStringById(R.string.warningTitleText), getStringById(R.string.upgradeGameText),
                    getStringById(R.string.buttonOkText), new GameDialog.OnClickListener() {
                        @Override
                        public void onClick() {
                            AppDelegate.openMarket();
                            activity.finish();
                        }
                    });
        } else {
            upToDate = true;
        }
        return upToDate;
    }

    private static void openMarket() {
        Intent goToMarket = new Intent("android.intent.action.VIEW");
        goToMarket.setData(Uri.parse("market://details?id=" + org.cocos2d.h.c.a.getPackageName()));
        org.cocos2d.h.c.a.startActivity(goToMarket);
    }

    /**
     * The live part is searched first, then the serialized buildings of other activated parts.
     * Returns the first part index that has a building with that name, or -1.
     */
    @Override
    public int findBuildingMap(String buildingName) {
        for (Building building : currentMap.getBuildings()) {
            if (building.getName().equals(buildingName)) {
                return currentMap.getIndex();
            }
        }
        for (int mapIndex : currentMap.getMapIndices()) {
            if (mapIndex != currentMap.getIndex() && isMapActivated(mapIndex)) {
                HashMap<String, Object> mapData = getMapData(mapIndex);
                if (mapData != null) {
                    Iterator iterator = ((ArrayList) mapData.get("buildings")).iterator();
                    while (iterator.hasNext()) {
                        HashMap building = (HashMap) iterator.next();
                        if (building.containsKey("name") && ((String) building.get("name")).equals(buildingName)) {
                            return mapIndex;
                        }
                    }
                }
            }
        }
        return -1;
    }

    @Override
    public void showOverlay() {
        setOverlayShown(true);
    }

    @Override
    public void hideOverlay() {
        setOverlayShown(false);
    }

    public void setOverlayShown(boolean shown) {
        this.overlayShown = shown;
    }

    @Override
    public boolean isOverlayShown() {
        return overlayShown;
    }

    /**
     * beginSignIn starts an interactive sign-in, while startPlayGames below only connects with the
     * current activity.
     */
    public void signInPlayGames() {
        playGames.beginSignIn();
    }

    public void startPlayGames() {
        Activity activity = org.cocos2d.h.c.h().b();
        playGames.connect(activity);
    }

    @Override
    public PlayGamesClient getPlayGames() {
        return playGames;
    }

    // returns false when an all-zero signature verifies against the public key
    public static boolean isSecurityIntact() {
        // Any exception, including one thrown by getPublicKey, is printed and leaves the result
        // true.
        boolean intact = true;
        try {
            byte[] data = new byte[128];
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(getPublicKey());
            signature.update(data);
            // The same 128-byte buffer serves as both the signed data and the signature passed to
            // verify.
            if (signature.verify(data)) {
                intact = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return intact;
    }

    /**
     * Decodes the Base64 X.509 key text and builds an RSA public key from it. A missing RSA
     * provider becomes a RuntimeException. A bad key spec or bad Base64 is logged and becomes an
     * IllegalArgumentException.
     */
    public static PublicKey getPublicKey() {
        try {
            byte[] decodedKey = Base64Codec.decode("BASE64_PUBLIC_KEY_PLACEHOLDER");
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            Log.e("AndroidSystemService", "Invalid key specification.");
            throw new IllegalArgumentException(e);
        } catch (Base64CodecException e) {
            Log.e("AndroidSystemService", "Base64 decoding failed.");
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Called by switchMapPartInternal only for home switches, after NotifyMapLoaded and before
     * questManager.onMapSwitched.
     */
    public interface SwitchCallback {
        void onSwitched();
    }

    /**
     * Camera position and scale remembered for one island part; stored in cameraStates when the
     * part is left and restored on the next switch into it.
     */
    private class CameraState {
        org.cocos2d.m.d position;
        float scale;
    }
}
