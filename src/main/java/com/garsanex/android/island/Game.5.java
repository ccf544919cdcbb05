package com.garsanex.android.island;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;
import com.google.android.gms.games.Games;
import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.GameCounters;
import com.garsanex.android.common.LogManager;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.RequestManager;
import com.garsanex.android.common.SaveManager;
import com.garsanex.android.common.VarChecker;
import com.garsanex.android.common.gps.GpsHelper;
import com.garsanex.android.common.social.RankManager;
import com.garsanex.android.common.social.SocialManager;
import com.garsanex.android.island.buildings.CraftBuilding;
import com.garsanex.android.island.graphics.ShotableScene;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.network.Event;
import com.garsanex.android.island.network.EventManager;
import com.garsanex.android.island.network.IslandNetworkActionManager;
import com.garsanex.android.island.pvp.PvPManager;
import com.garsanex.android.island.quest.QuestsManager;
import com.garsanex.android.island.services.GameService;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.social.IslandSocialManager;
import com.garsanex.android.island.social.SocialHelper;
import com.garsanex.android.island.state.ProfileState;
import com.garsanex.android.island.ui.ScreenshotWindow;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.layers.CCScene;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.opengl.GLResourceHelper;
import org.json.JSONObject;

public class Game implements AchievementsLogic.AchievementsDelegate, GameService {
    private boolean _isGuestMode = false;
    private String _guestId;
    private HashMap<String, Object> _guestSave;
    public volatile boolean _isGoingTo;

    private volatile boolean _needBlockWindow = false;

    private int mMapIndex;
    private LogicMap mCurrentMap;
    private boolean mGameStarted;

    private ProfileState mCommonState;

    private static int CURRENT_SAVE_VERSION;
    public static boolean _needToCallRecalcOn2ndPart = false;
    public static boolean isSecondIslandValid = true;
    private int _specialFlags;

    private IslandSocialManager _socialManager;
    private EventManager _eventManager;

    private VarChecker _checker;
    private HashMap<String, HashMap<String, Object>> maps = new HashMap<String, HashMap<String, Object>>();
    private SaveManager mSaveManager;

    private QuestsManager mQuestsManager;

    @Override
    public void uploadMicroSave() {
        // Nothing is uploaded before the game has started, because the profile, quests and events
        // it reads may not be loaded yet.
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

        // The app-scoped user id can hold the literal text "null", which is treated the same as no
        // id.
        if (ServiceLocator.getProfileState().getFacebookAppUserID() != null && !ServiceLocator.getProfileState().getFacebookAppUserID().equals("null")) {
            vals.put("fbcatpid", ServiceLocator.getProfileState().getFacebookAppUserID());
        }

        if (ServiceLocator.getProfileState().getTwitterUserId() != null) {
            vals.put("twitterId", ServiceLocator.getProfileState().getTwitterUserId());
        }

        // The competition map is built twice, once for the size check and once for encoding. The
        // value is a URL-encoded JSON object of event id to points, for example {"42":150}.
        if (checkForCompetitionUploadingPoints().size() > 0) {
            try {
                // If UTF-8 encoding fails, point_events is left out and the rest of the micro save
                // is still uploaded.
                vals.put("point_events", URLEncoder.encode(new JSONObject(checkForCompetitionUploadingPoints()).toString(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        _socialManager.uploadMicroSave(vals);
        // Leaderboard scores go to Play Games only after the micro save has been handed to the
        // social manager.
        uploadGpsResults();
    }

    /**
     * Builds a map of event id (as a string) to the points counter for each active
     * resourcesCompetition event whose competition config has pointsAutoUpload set. Events with no
     * matching config are skipped. With no such events the map is empty.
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
                // The long counter is cast to int, so the uploaded points keep only the low 32
                // bits.
                int value = (int) AchievementsLogic.sharedLogic().valueForCounter("count_competition_for_event_spent_resource_" + eventId);
                eventsArgs.put(String.valueOf(eventId), value);
            }
        }

        return eventsArgs;
    }

    private void uploadGpsResults() {
        HashMap<String, String> leaderBoardsMap = (HashMap<String, String>) ServiceLocator.getGlobalConfig().get("gpsLeaderBoards");
        // Nothing is submitted without the gpsLeaderBoards config or a signed-in GpsHelper. Ids
        // with no configured leaderboard are skipped.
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

    protected boolean checkSaveVer(HashMap<String, Object> save) {
        Integer saveVer = (Integer) save.get("version");
        // A missing version or one newer than CURRENT_SAVE_VERSION rejects the save after showing
        // the low-version alert; older versions pass and are left to the loader.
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


    protected void showPlayerIsland(String saveId, HashMap<String, Object> shortDict) {
        NotificationCenter.defaultCenter().postNotification("NotifyIslandLoading", null, null);
        // The flag is cleared again below once the guest data is in place. The window between the
        // two writes only covers saveGame.
        _isGoingTo = false;
        // The home island is saved only when leaving home. Going from one guest island to another
        // must not write guest data over the player's own save.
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

    @Override
    public void gotoPlayer(final String playerId, int loadType, final SocialManager.SocialDelegate _delegate) {
        // Visiting either of the player's own ids is ignored, so isGoing never becomes true for
        // the home island.
        if (playerId.equals(_socialManager.myPlayerId()) || playerId.equals(_socialManager.myRealPlayerId()))
            return;

        _isGoingTo = true;

        SocialManager.SocialDelegate delegate = new SocialManager.SocialDelegate() {
            public void onSuccess(Object info) {
                if (_delegate != null)
                    _delegate.onSuccess(info);

                onVisit(playerId, info);
            }

            // On failure the visit flag is cleared and touch dispatch is turned back on, so the UI
            // accepts input again. On success the flag is left for onVisit to handle.
            public void onError() {
                _isGoingTo = false;
                CCTouchDispatcher.sharedDispatcher().setDispatchEvents(true);
                Log.v("Game", "goto player failed");
            }
        };
        _socialManager.gotoPlayer(playerId, delegate);
    }

    @Override
    public void goHome() {
        GLResourceHelper.sharedHelper().perform(new GLResourceHelper.GLResorceTask() {
            @Override
            public void perform(GL10 gl) {
                // This runs on the GL resource thread, so the guest check is made when the task
                // runs, not when goHome is called. A second goHome queued after the first does
                // nothing.
                if (!_isGuestMode)
                    return;

                _needBlockWindow = true;
                _isGoingTo = true;
                _guestSave = null;

                // The block window appears only if loading takes longer than one second.
                // hideBlockWindow is posted after loading, so a fast switch may hide the window
                // before it is shown.
                CCDirector.sharedDirector().getOpenGLView().postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                String loadingText = CCDirector.sharedDirector().getActivity().getResources().getString(R.string.loadingIslandText);
                                showBlockWindow(loadingText, null);
                            }
                        }, 1000);

                // Setting the index to -1 first means setMapIndex(0, ...) always sees a change
                // from the current index, even when the guest island was also on index 0.
                mMapIndex = -1;
                setMapIndex(0, false);

                removeGuestMapsData();

                // The mode switch, map reload and home-mode setup run as one block under the Game
                // lock, so other code that locks Game sees either guest mode or the fully restored
                // home map, never a mix.
                synchronized (Game.this) {
                    _isGuestMode = false;

                    // After setMapIndex(0) the loaded map must report index 0 too. A mismatch
                    // throws InvalidStateException here, before home data is loaded into the wrong
                    // map.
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

    private HashMap<String, Object> getMetaDict() {
        HashMap<String, Object> metaDict = new HashMap<String, Object>();

        metaDict.put("exp", String.valueOf(mCommonState.getExp()));
        metaDict.put("level", String.valueOf(mCommonState.getLevel()));
        metaDict.put("money1", String.valueOf(mCommonState.getMoney1()));
        metaDict.put("money2", String.valueOf(mCommonState.getMoney2()));

        return metaDict;
    }

    public HashMap<String, Object> getNewGameValues() {
        HashMap<String, Object> newGameVals = new HashMap<String, Object>();
        newGameVals.put("exp", 0);
        newGameVals.put("level", 1);
        // bucksInNewGame is stored as a string, while the other new-game values are numbers.
        newGameVals.put("money1", String.valueOf((Integer) ServiceLocator.getGlobalConfig().get("bucksInNewGame")));
        newGameVals.put("money2", 0);
        return newGameVals;
    }

    @Override
    public void sendWarningReport(String report) {
        if (report == null)
            return;

        // If encoding fails the report is sent with an empty message instead of being dropped.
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

    /**
     * Error code 2 sets profile flag 2, so the restore dialog opens. Error code 3 sends the
     * description as a warning report. Other codes are ignored.
     */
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
     * Each test result is recorded as a profile flag. Because the mask 3 matches either of the
     * first two bits, flag 131072 is set whenever flag 4 or flag 8192 is set.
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

    private GpsHelper mGpsHelper;

    public void startGame() {
        Activity activity = CCDirector.sharedDirector().getActivity();

        ArrayList<SaveManager.LoadErrorInfo> errors = new ArrayList<SaveManager.LoadErrorInfo>();
        HashMap<String, Object> save = mSaveManager.loadGameDict(errors);
        handleLoadErrors(errors);

        HashMap<String, Object> newGameInfo = null;

        // A save that loads is backed up, marked for upload and checked. A save that fails to load
        // starts a new game, but the restore check still runs with the new-game values.
        if (save != null) {
            if (loadGameFromDictionary(save)) {
                newGameInfo = getMetaDict();

                // The backup is made from the loaded state's metadata, before any recalculation
                // below changes it.
                mSaveManager.createOnLoadBackup(newGameInfo);

                setNeedUploadSave();
                checkNeedUploadSave();

                checkForCheats();
                sendPayments();

                ServiceLocator.getGameService().recalcEnergy();
                ServiceLocator.getGameService().recalcStaff(true);

                // After an app update the notification is posted, and the second-part
                // recalculation is flagged for later.
                if (mSaveManager.isUpdated()) {
                    NotificationCenter.defaultCenter().postNotification("NotifyGameUpdated", null, null);
                    _needToCallRecalcOn2ndPart = true;
                }
            } else {
                newGameInfo = getNewGameValues();
                newGame();
            }

            // An invalid second island shows a warning instead of the restore check.
            if (isSecondIslandValid)
                new RestoreManager(mSaveManager, activity).checkForStartupAutoOpen(newGameInfo);
            else {
                AlertLayer.showAlert(getStringById("warningTitleText"), getStringById("non_valid_second_island_warning"), getStringById("buttonOkText"), null);
            }
        } else {
            // With no save, a first run starts a new game. Any later run means the save was lost,
            // so the restore flow opens with new-game values.
            if (mSaveManager.isFirstRun()) {
                newGame();
            } else {
                HashMap<String, Object> newGameVals = getNewGameValues();
                new RestoreManager(mSaveManager, activity).initRestoreProc(true, newGameVals);
            }
        }

        LogManager.instance().setForceUploadFlag();
        LogManager.instance().checkAndUpload();

        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                _socialManager.updateStatus();
                ServiceLocator.getCompetitionsService().updateCompetitions(null, false);
            }
        });

        checkFirstRunStatistics();

        // The session money counter is reported to both social helpers and then removed, so the
        // same amount is not reported twice.
        long money = GameCounters.instance().valueForCounter("count_money1_per_session");
        SocialHelper.facebookCollectMoney(money);
        SocialHelper.twCollectMoney(money);
        GameCounters.instance().removeValue("count_money1_per_session");

        if (GpsHelper.isGpsEnabled())
            mGpsHelper.onStart(activity);

        if (PvPManager.isRankVictoryIncorrect())
            PvPManager.recalcRankVictory();
    }

    private void checkFirstRunStatistics() {
        Activity a = CCDirector.sharedDirector().getActivity();
        SharedPreferences preferences = a.getSharedPreferences("ApplicationPrefsFile", 0);
        boolean requestSended = preferences.getBoolean("firstRunRequestSended", false);

        if (!requestSended)
            RequestManager.instance().sendFirstRunRequest();
    }

    /**
     * A save is invalid if the map 1 buildings include any of the unwanted objects, or lack any of
     * bridge, pharos or admin2. A missing map or building list counts as valid.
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
}
