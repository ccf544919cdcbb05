package com.garsanex.android.island;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;
import android.widget.Toast;
import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.GameCounters;
import com.garsanex.android.common.LogManager;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.SaveManager;
import com.garsanex.android.common.TimeSource;
import com.garsanex.android.common.VarChecker;
import com.garsanex.android.common.gps.GpsHelper;
import com.garsanex.android.island.billing.AndroidGoogleAnalyticsManager;
import com.garsanex.android.island.bonuses.BonusManager;
import com.garsanex.android.island.bonuses.PurchaseBonus;
import com.garsanex.android.island.boss.BossRequestManager;
import com.garsanex.android.island.clans.ClanManager;
import com.garsanex.android.island.competitions.CompetitionsManager;
import com.garsanex.android.island.contracts.ContractsManager;
import com.garsanex.android.island.enchant.EnchantManager;
import com.garsanex.android.island.expedition.ExpeditionManager;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.map.ChestsManager;
import com.garsanex.android.island.map.ExpandLabelManager;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.map.MapTouchStaff;
import com.garsanex.android.island.minigame.MiniGameManager;
import com.garsanex.android.island.network.AuctionManager;
import com.garsanex.android.island.network.EventManager;
import com.garsanex.android.island.pvp.PvPManager;
import com.garsanex.android.island.quest.QuestsManager;
import com.garsanex.android.island.services.GameService;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.social.IslandSocialManager;
import com.garsanex.android.island.state.ProfileState;
import com.garsanex.android.island.treasure.TreasureMapsManager;
import java.util.ArrayList;
import java.util.HashMap;
import org.cocos2d.nodes.CCDirector;

public class Game implements AchievementsLogic.AchievementsDelegate, GameService {
    private SaveManager mSaveManager;

    public volatile boolean _isGoingTo;
    
    private ProfileState mCommonState;
    private LogicMap mCurrentMap;
    private boolean mGameStarted;

    public static boolean isSecondIslandValid = true;
    public boolean mWaitNewGameFlagReceived;
    public static volatile boolean noMoreSaveGame = false;

    @Override
    public void newGame(boolean isReal) {
        if (isReal)
            AndroidGoogleAnalyticsManager.sendEvent("Events", "NewGame", "Started", 0L);

        mWaitNewGameFlagReceived = true;
        HashMap<String, String> eventPayload = new HashMap<String, String>();
        eventPayload.put("NewGame", "started");

        NotificationCenter.defaultCenter().postNotification("ActionNewGame", null, null);

        // Purchase multipliers return to 1 and special flags to 0 before any manager is rebuilt.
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

        Activity Ma = CCDirector.sharedDirector().getActivity();
        SharedPreferences sp = Ma.getSharedPreferences("ApplicationPrefsFile", Activity.MODE_PRIVATE);
        // rateItCount survives a new game but is capped at 5; for example, a stored 8 is written
        // back as 5.
        int rateItCount = Math.min(5, sp.getInt("rateItCount", 0));
        SharedPreferences.Editor editor = sp.edit();
        // resetMarathon runs before the editor commit and does not touch SharedPreferences.
        resetMarathon();

        editor.putInt("playerNameChanged", 0);
        editor.putInt("publicNameChanged", 0);
        editor.putBoolean("rateItUsed", false);
        editor.putInt("rateItCount", rateItCount);
        editor.commit();

        String stampKey = String.format("stamp_level%d", mCommonState.getLevel());
        // The current level's stamp holds wall-clock seconds, computed as milliseconds * 0.001 in
        // float, so the value is rounded to float precision.
        AchievementsLogic.sharedLogic().setValue((int) (System.currentTimeMillis() * 0.001F), stampKey);
        // Each manager is created on first use and otherwise reset. _auctionManager is created
        // once and never reset.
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

        // Stored maps are cleared and the index forced to -1, so activating map 0 builds a fresh
        // island.
        maps.clear();
        this.mMapIndex = -1;
        activateMap(0);
        activateWaterRegionsMap(0);
        setMapIndex(0, true);
        
        // Treasure, chest and expand managers are set up only after map 0 is active. Chests and
        // expand labels call postInit only when first created.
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

        this.mPurchaseBonuses = null;
        
        reCalc();

        isSecondIslandValid = true;
        ServiceLocator.getProfileState().setSecondIslandValidFlag(true);

        TutorialController.sharedController().newGame();
        LogManager.instance().reset();
        mGameStarted = true;

        // A new game gets a fresh save ID, and any stored marathon reward is dropped.
        ServiceLocator.getProfileState().generateSaveID(CCDirector.theApp);
        mMarathonReward.clear();
    }

    @Override
    public boolean getGameStarter(){
        return mGameStarted;
    }


    int lastMarathon;
    int marathonDay;
    int marathonWeek;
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

    @Override
    public boolean saveGame() {
        if (noMoreSaveGame){			
            return false;
        }
        // Save and profile load both lock on this Game, so a save never serializes a half-loaded
        // profile. noMoreSaveGame is checked before the lock, and a save is skipped while
        // _isGoingTo is set.
        synchronized (Game.this) {
        	// No save happens until newGame or a successful load has set mGameStarted, so an empty
        	// state never overwrites a stored file.
        	if (mGameStarted == false) {
                return false;
        	} else if (!_isGoingTo) {
        		LogManager.instance().saveState();
        		HashMap<String, Object> parametersDict = dictionarySave();
        		HashMap<String, Object> dict = parametersDict;

        		if (!mSaveManager.saveGame(dict)) {
        			// Every path of saveGame returns false except a successful write; a failed
        			// write also shows a short toast on the UI thread, since Toast must be created
        			// there.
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

    @Override
    public void initRestoreProc(int restoreType) {
        final Activity a = CCDirector.sharedDirector().getActivity();
        // Type 2 first shows a warning alert and starts the restore from its listener, which is
        // passed for every button, so any choice proceeds. Other types restore at once.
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
        // Only this quest triggers the game-person check on completion; every finished quest
        // checks the wonder girl.
        if (questName.equals("quest_between_tutor_and_7lvl_4")) {
            checkGamePerson();
        }
    }
    @Override
    public boolean loadGameFromDictionary(HashMap<String, Object> parametersDict) {
        HashMap<String, Object> dict = parametersDict;
        // A dictionary wrapped under "profile" is unwrapped. If that entry is not a map, the cast
        // fails, dict becomes null and loadProfileFromDictionary returns false.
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
    	// mGameStarted follows the load result, so a failed load also blocks later saves until
    	// newGame runs.
    	mGameStarted = ok;

        // The 4096 profile flag mirrors the validity check. A failed check can still be overridden
        // by the flag stored in the profile state, but the 4096 flag stays set.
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

    @Override
    public boolean loadGameFromDictionary(HashMap<String, Object> parametersDict, int restoreType) {
        boolean loaded = this.loadGameFromDictionary(parametersDict);
        // Restore type 2 marks the loaded game with special flag 16, whether or not the load
        // succeeded.
        if (restoreType == 2){
            setSpecialFlags(16);
        }

        return loaded;
    }

    public boolean loadProfileFromDictionary(HashMap<String, Object> dict) {
        if (dict == null) {
            return false;
        }

        if (TutorialController.needNewGame(dict)) {
            return false;
        }

    	// A missing "version" key throws a NullPointerException on unboxing. It is not caught
    	// here.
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

        // Version 50 and later store every island under "maps". Older saves have a single "map"
        // entry; the top-level state and its warehouse are copied into it, and it is stored as
        // "map0".
        if (version >= 50){
            this.maps = (HashMap<String, HashMap<String, Object>>)dict.get("maps");
        } else {
        	HashMap<String, Object> oldfashion = (HashMap<String, Object>)dict.get("map");
        	HashMap<String, Object> stateTmp = state;
        	oldfashion.put("state", stateTmp);
        	oldfashion.put("warehouse", (HashMap<String, Object>)stateTmp.get("warehouse"));
            this.maps.put("map" + 0, oldfashion);
        }
        // Setting the index to -1 first ensures setMapIndex(0, ...) treats map 0 as a change
        // rather than a no-op.
        this.mMapIndex = -1;
        setMapIndex(0,false);

        HashMap<String, Object> achievementsDict = (HashMap<String,Object>)dict.get("achievements");
        AchievementsLogic.sharedLogic().setDelegate(this);
        AchievementsLogic.sharedLogic().loadFromDictionary(achievementsDict);

        HashMap<String, Object> gameCountersDict = (HashMap<String, Object>)dict.get("gameCounters");
        GameCounters.instance().loadFromDictionary(gameCountersDict);

        // After setMapIndex(0) the current map must be island 0. Anything else throws
        // InvalidStateException instead of loading data into the wrong map.
        if (mCurrentMap.getMapIndex() != 0)
        {
            String s = String.format("wrong map idx's: %d != %d", 0, mCurrentMap.getMapIndex());
            throw new InvalidStateException(s);
        }

        TutorialController.sharedController().loadIsOver(dict);

        // A map that fails to load aborts the whole profile load with false. Achievements and
        // counters loaded above are not rolled back.
        try {
            mCurrentMap.loadFromDictionary(this.maps.get("map" + 0));
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        Building trader = (Building)mCurrentMap.getBuildings().get("trader");
        Building idol = (Building)mCurrentMap.getBuildings().get("idol");
        // Trader and idol are created only when both are missing. A save that has exactly one of
        // them is left unchanged.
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

        // marathonWeek cycles 0..2; for example a combo counter of 7 gives 7 % 3 = 1.
        int weekLength = 3;
        marathonWeek = (int)AchievementsLogic.sharedLogic().valueForCounter("count_marathon_weeks_combo") % weekLength;
        Integer theLastMarathon = (Integer)dict.get("lastMarathon");
        // Saves without "lastMarathon" take the marathon values from SharedPreferences once and
        // then delete those keys, so later saves carry them in the dictionary. If "lastMarathon"
        // is present, "marathonDay" must be present too, or unboxing throws.
        if (theLastMarathon == null) {
            Activity Ma = CCDirector.sharedDirector().getActivity();
            SharedPreferences sp = Ma.getSharedPreferences("ApplicationPrefsFile", Activity.MODE_PRIVATE);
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

        // State is loaded only after the maps, and before the illegal-point cleanup and the
        // tutorial load.
        this.loadStateFromDictionary(state);
        checkIllegalPoint();
        TutorialController.sharedController().load(dict);
        // A profile whose old tutorial is unfinished reports failure after being mostly loaded,
        // which leaves mGameStarted false.
        if (TutorialController.isOldTutorIsNotOver())
            return false;

        checkWonderGirl();
        checkGamePerson();
        checkExpCenter();
        reCalc();

        ServiceLocator.getFabricWarehouseManager().recalculateResourcesCount();

        MapLayer mapLayer = MainScene.instance().getMapLayer();
        if (!TutorialController.sharedController().isHotdogStep())
        {
            mapLayer.scrollTo((Building)mCurrentMap.getBuildings().get("admin"));
        }

        checkForRateItDialog();

        // A counter value of 1 means cells were cleared. The alert is shown once and the counter
        // is removed so it does not repeat on the next load.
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
     * Runs only on island 0. Present buildings on forbidden cells are removed and returned as
     * stored gifts; other buildings there stay.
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

    private void addBridge() {

    	Building bridge = (Building)mCurrentMap.getBuildings().get("bridge");
    	// A bridge is added only on island 0, so the (1,86) branch of the coordinate choice is
    	// never taken here.
    	if (bridge == null && mMapIndex == 0) {
			bridge = mCurrentMap.createBuilding("bridge");
			CellCoord coord = (mMapIndex == 0) ? new CellCoord(78,8) : new CellCoord(1,86);
			bridge.setCoord(coord);
			bridge.setState(2);
			mCurrentMap.addBuilding(bridge);
		}
    }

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

    @Override
    public void removePvPStelaWalker() {
        // Does nothing when no stela walker has been set.
        if (mPvPStelaWalker != null) {
            ServiceLocator.getMap().getPersonController().removeVisitorWithoutEffect(mPvPStelaWalker);
        }
    }

    private HashMap<String, HashMap<String, Object>> maps = new HashMap<String, HashMap<String, Object>>();
    HashMap<String, HashMap<String, Object>> mMarathonReward = new HashMap<String, HashMap<String, Object>>();
    MapTouchStaff mPvPStelaWalker = null;
    private ArrayList<HashMap<String, Object>> _payments;

    private EventManager _eventManager;
    private IslandSocialManager _socialManager;
    private BossRequestManager _bossRequestManager;
    private PvPManager _pvpManager;
    private MiniGameManager _miniGameManager;
    private ExpeditionManager _expeditionManager;
    private ContractsManager _contractsManager;
    private ContextPurchaseManager mContextPurchaseManager;
    private ClanManager _clanManager;
    private FabricWarehouseManager _fabricWarehouseManager;
    private AuctionManager _auctionManager;
    private ServerRewardManager _serverReward;
    private BonusManager _bonusManager;
    private EnchantManager _enchantManager;

    private QuestsManager mQuestsManager;

    private CompetitionsManager _competitionsManager;
    private TalerShopManager _talerShopManager;
    private FacebookInvitesPursuitManager _facebookInvitePursuitManager;

    private ChestsManager _chestsManager;
    private ExpandLabelManager _expandManager;

    private HashMap<String, PurchaseBonus> mPurchaseBonuses;

    private TreasureMapsManager mTreasureMapsManager;

    private float _purchaseMult;
    private float mPurchaseMultMoney1;
    private float mPurchaseMultMoney2;

    private int _specialFlags;

    private int mMapIndex;
    private GpsHelper mGpsHelper;
    private HashMap<String, Object> _eventPiastrePurchases;
    private VarChecker _checker;
}
