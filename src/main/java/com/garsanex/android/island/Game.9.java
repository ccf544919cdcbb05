package com.garsanex.android.island;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;
import com.garsanex.android.common.GameCounters;
import com.garsanex.android.common.LogManager;
import com.garsanex.android.common.gps.GpsHelper;
import com.garsanex.android.island.billing.Base64;
import com.garsanex.android.island.billing.Base64DecoderException;
import com.garsanex.android.island.bonuses.BonusManager;
import com.garsanex.android.island.buildings.IdolBuilding;
import com.garsanex.android.island.enchant.EnchantManager;
import com.garsanex.android.island.map.Albert;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.network.EventManager;
import com.garsanex.android.island.quest.QuestsManager;
import com.garsanex.android.island.services.GameService;
import com.garsanex.android.island.services.QuestService;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.social.IslandSocialManager;
import com.garsanex.android.island.state.ProfileState;
import com.garsanex.android.island.treasure.TreasureMapsManager;
import com.garsanex.android.island.ui.BlockWindow;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.opengl.GLResourceHelper;
import org.cocos2d.types.CGPoint;

public class Game implements AchievementsLogic.AchievementsDelegate, GameService
{
    private ProfileState mCommonState;
    public volatile boolean _isGoingTo;

    private EventManager _eventManager;
    private EnchantManager _enchantManager;
    private BonusManager _bonusManager;
    private IslandSocialManager _socialManager;
    private QuestsManager mQuestsManager;
    private TreasureMapsManager mTreasureMapsManager;

    private LogicMap mCurrentMap;
    private boolean _isGuestMode = false;
    private int mMapIndex;

    private BlockWindow _blockWindow;
    private volatile boolean _needBlockWindow = false;

    public boolean mWaitNewGameFlagReceived;

    private boolean mStopBossUpdate;

    private GpsHelper mGpsHelper;

    public static String getLocale() {
        return Locale.getDefault().getLanguage();
    }

    public static String getCountry() {
        return Locale.getDefault().getCountry();
    }

    @Override
    public void onVisit(final String playerId, final Object data)
    {
        // Casts without checking, so data that is not a HashMap fails here with
        // ClassCastException; a null save skips straight to re-enabling touches.
        final HashMap<String, Object> save = (HashMap<String, Object>)data;

        if (save != null)
        {
            // A save that fails checkSaveVer cancels the visit: _isGoingTo is cleared and the
            // block window closed instead of loading the island.
            if (checkSaveVer(save))
            {
                // The island load runs inside a GL resource task, while the block window is posted
                // to the UI thread. So the window may appear after removeGuestMapsData and
                // showPlayerIsland have already started.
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
                        // Guest map data is cleared before the visited island is shown, so data
                        // from an earlier visit is not mixed in.
                        removeGuestMapsData();
                        showPlayerIsland(playerId, save);

                        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(true);
                    }
                });
                // Returns early because touches are re-enabled inside the GL task once loading
                // finishes. Falling through would re-enable them before the island is built.
                return;
            }
            else
            {
                _isGoingTo = false;
                hideBlockWindow();
            }
        }

        // Every path that does not schedule the load re-enables touch dispatch here.
        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(true);
    }

    private void showBlockWindowDelayed(final String message, final Object interruptTarget) {
        // The flag is set at once, but the window itself is shown 1000 ms later on the GL view's
        // handler.
        _needBlockWindow = true;
        CCDirector.sharedDirector().getOpenGLView().postDelayed(new Runnable()
        {
            public void run() {
                showBlockWindow(message, interruptTarget);
            }
        }, 1000);
    }

    @Override
    public void resetGame() {
        // Each manager is reset in turn inside one try. An exception from any of them skips all
        // later resets, including LogManager.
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
            // The resource manager may not exist yet, so recipes are reset only when both the
            // state and its manager are present.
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

    @Override
    public void setAlbert() {
        // Albert appears only on the player's own first map (index 0). The idol must exist, be
        // activated and have been used at least once, and quest_albert must not be finished.
        if (_isGuestMode) return;

        if (mMapIndex != 0)
            return;

        Building building = (Building) mCurrentMap.getBuildings().get("idol");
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

        // Something already standing on Albert's position decides the outcome. An empty spot gets
        // a new Albert. A building there is either returned to the gifts or has Albert added
        // beside it. A non-building object leaves the map unchanged.
        MapObject oldAlbert = (MapObject) mCurrentMap.objectAt(Albert.sPosition);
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

        // Runs even when no Albert was placed, so the quest becomes active once all the guards
        // above pass.
        if (!questService.isQuestFinished("quest_albert"))
            if (!questService.isQuestActive("quest_albert"))
                questService.activateQuest("quest_albert");
    }

    public static boolean checkVersion(int version)
    {
        final Activity activity = CCDirector.sharedDirector().getActivity();

        // If the package lookup fails, activeVer stays 0, so any positive required version shows
        // the upgrade alert.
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
            // Pressing OK opens the store page and closes the activity, so an outdated build
            // cannot continue.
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
        // Uses the market: scheme with this app's own package name, which is handled by an
        // installed store app.
        intent.setData(Uri.parse("market://details?id=" + CCDirector.theApp.getPackageName()));
        CCDirector.theApp.startActivity(intent);
    }

    @Override
    public int getBuildingMapIndex(String buildingName) {
        // The loaded map is searched first, by name over its live buildings.
        for(Building building:mCurrentMap.allBuildings()){
            if(building.name().equals(buildingName)){
                return mCurrentMap.getMapIndex();
            }
        }

        // Other shared maps are searched from their saved data. The current map and inactive maps
        // are skipped, and maps without data are ignored.
        for (int mapIndex : mCurrentMap.getSharedMapIndexes()) {
            if (mapIndex == mCurrentMap.getMapIndex()) continue;
            if (!isMapActive(mapIndex)) continue;

            HashMap<String, Object> data = getMapData(mapIndex);
            if (data == null) continue;

            ArrayList<HashMap> buildings = (ArrayList<HashMap>) data.get("buildings");
            // Entries without a "name" key are skipped. The "buildings" list is assumed to be
            // present in every map's data.
            for (HashMap map : buildings) {
                if (map.containsKey("name") && ((String) map.get("name")).equals(buildingName)) {
                    return mapIndex;
                }
            }
        }
        // -1 means no map holds a building with this name.
        return -1;
    }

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

    public void onStop() {
        // The GPS helper is started and stopped only when GPS is enabled, so both calls must use
        // the same check.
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

    private class MapPosition {
        float scale;
        CGPoint pos;
        int orientation;
    }

    @Override
    public GpsHelper getGpsHelper() {
        return mGpsHelper;
    }

    public static boolean checkSignatures() {
        try {
            // Verifies a 128-byte zero buffer against itself as the signature. It returns the
            // negation of verify, and returns true if any step throws.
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

            // The string is a Base64 X.509 SubjectPublicKeyInfo block, decoded into an RSA public
            // key.
            byte[] decodedKey = Base64.decode(encodedPublicKey);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            Log.e("AndroidSystemService", "Invalid key specification.");
            throw new IllegalArgumentException(e);
        } catch (Base64DecoderException e) {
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

    public interface MapSwitchDelegate{
        void run();
    }

    public int maxCleanAvailableCount(){
        // Fixed limit of 3, independent of game state.
        return 3;
    }

}
