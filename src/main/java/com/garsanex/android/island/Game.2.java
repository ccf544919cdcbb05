package com.garsanex.android.island;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.Cancelable;
import com.garsanex.android.common.GameCounters;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.SaveManager;
import com.garsanex.android.common.TimeSource;
import com.garsanex.android.island.buildings.BridgeBuilding;
import com.garsanex.android.island.buildings.PharosBuilding;
import com.garsanex.android.island.config.MapFactory;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.map.MapSecondaryObject;
import com.garsanex.android.island.map.VisitorBoss;
import com.garsanex.android.island.network.Event;
import com.garsanex.android.island.quest.Quest;
import com.garsanex.android.island.quest.QuestsManager;
import com.garsanex.android.island.services.GameService;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.state.ProfileState;
import com.garsanex.android.island.treasure.TreasureMapsManager;
import com.garsanex.android.island.ui.BlockWindow;
import com.garsanex.android.island.ui.WindowsManager;
import java.util.ArrayList;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.opengl.GLResourceHelper;
import org.cocos2d.types.CGPoint;

public class Game implements AchievementsLogic.AchievementsDelegate, GameService {

    private boolean _isGuestMode = false;
    private HashMap<String, Object> _guestSave;
    private Map _map;
    private ProfileState mCommonState;
    private SaveManager mSaveManager;
    private LogicMap mCurrentMap;

    private ArrayList<MapFactory> mMapFactories;
    private ArrayList<VisitorBoss> mWalkersWithHpArray;
    private int mMapIndex;
    private BlockWindow _blockWindow;
    private volatile boolean _needBlockWindow = false;
    public volatile boolean _isGoingTo;
    private MapPosition[] mSavedMapPosition = new MapPosition[3];

    private QuestsManager mQuestsManager;
    private TreasureMapsManager mTreasureMapsManager;

    private HashMap<String, HashMap<String, Object>> maps = new HashMap<String, HashMap<String, Object>>();

    public static boolean isSecondIslandValid = true;

    private static final int RATE_IT_NEXT_TRY = 172800; // 48 часов

    private static final int RATE_IT_MAX_COUNT = 7;

    private class MapPosition {
        CGPoint pos;
        float scale;
        int orientation;

        private MapPosition() {
        }
    }

    public interface MapSwitchDelegate {
        void run();
    }

    @Override
    public boolean switchIslandPart(final int index)
    {
        boolean ret = true;

        // Island parts are numbered 0 to 2, so any index wraps modulo 3; for example 4 becomes
        // part 1.
        final int idx = index % 3;

        // In guest mode the validity flag is ignored. Otherwise, entering an invalid second part
        // asks the player first, and the switch runs later from the alert buttons instead of now.
        if(!_isGuestMode && idx == 1 && !isSecondIslandValid)
        {
            // No repair prompt is shown while the placing layer is in a non-zero mode; the switch
            // is refused.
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

            // Returning false tells the caller that no switch happened yet; one of the alert
            // callbacks will perform it on the GL thread.
            ret = false;
        }
        else
        {
            switchIslandPartAutoRenewSecondIsland(idx, false);
        }

        return ret;
    }

    @Override
    public void switchIslandPartAutoRenewSecondIslandGl(final int index, final boolean needResetPart, final Object targer) {
        // The GL overloads run the switch inside a GLResourceHelper task, so map creation and
        // layer changes happen with a GL context.
        GLResourceHelper.sharedHelper().perform(new GLResourceHelper.GLResorceTask() {
            @Override
            public void perform(GL10 gl10) {
                switchIslandPartAutoRenewSecondIsland(index, needResetPart, targer, null);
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

    public void switchIslandPartAutoRenewSecondIsland(final int index, boolean needResetPart, Object target, MapSwitchDelegate delegate)
    {
        // Switching does nothing until the tutorial is over, and then input stays enabled and no
        // block window appears.
        if(!TutorialController.sharedController().isOver()) return;

        // The old index is read before setMapIndex changes it, so the transfer achievements below
        // can see both ends of the move.
        int oldIndex = ServiceLocator.getGameService().getCurrentMapIndex();

        int idx = index % 3;

        if(mWalkersWithHpArray != null)
        {
            mWalkersWithHpArray.clear();
        }

        // Touch dispatch stays off for the whole switch and is turned on again at the end. An
        // exception thrown below leaves it off and the block window up.
        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
        showBlockWindowDelayed(CCDirector.sharedDirector().getActivity().getString(R.string.otherPartLoadingText), null);
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                startTimer();
            }
        });

        if(_isGuestMode)
        {
            // A guest reloads the chosen part from the guest's short dictionary, after the bridge
            // saves its global data. None of the cache, camera or quest steps below run for a
            // guest.
            if(_guestSave != null)
            {
                BridgeBuilding bridge = (BridgeBuilding) mCurrentMap.getBuildings().get("bridge");
                if(bridge != null) bridge.saveGlobalData();
                loadProfileFromShortDictionary(_guestSave, idx);
            }
        }
        else
        {
            NotificationCenter.defaultCenter().postNotification("NotifyIslandLoading", null, null);

            HashMap<String, Object> mapData = mCurrentMap.dictionary();

            // The cached dictionary is filed under mMapIndex, so it must belong to the map
            // actually loaded; otherwise another part's save would be overwritten.
            if(mMapIndex != mCurrentMap.getMapIndex())
            {
                throw new InvalidStateException(String.format("wrong map idx's: %d != %d", mMapIndex, mCurrentMap.getMapIndex()));
            }

            // The current part is cached before the switch, so returning to it later loads from
            // this dictionary instead of resetting.
            maps.put("map" + mMapIndex, mapData);

            // The camera is remembered per part (at most 3) so that coming back restores the same
            // view.
            if(mMapIndex < mSavedMapPosition.length)
            {
                MapLayer mapLayer = MainScene.instance().getMapLayer();
                mSavedMapPosition[mMapIndex] = new MapPosition();
                mSavedMapPosition[mMapIndex].pos = mapLayer.getPosition();
                mSavedMapPosition[mMapIndex].scale = mapLayer.getScale();
                mSavedMapPosition[mMapIndex].orientation = WindowsManager.orientation();
            }

            // A part is built fresh when it was never cached, or when part 1 is forced to reset;
            // in either case shared data is loaded instead of a cached dictionary.
            boolean resetIfNoCachedData = !maps.containsKey("map" + idx) || (idx == 1 && needResetPart);
            setMapIndex(idx, resetIfNoCachedData);

            if(resetIfNoCachedData)
            {
                mCurrentMap.loadSharedData();

                if(needResetPart)
                {
                    // A reset only happens together with the fresh build above, so the reset part
                    // starts from an empty map.
                    resetSecondIsland();
                }
            }
            else
            {
                // After setMapIndex the new map must report the requested index before cached data
                // is put into it.
                if(idx != mCurrentMap.getMapIndex())
                {
                    throw new InvalidStateException(String.format("wrong map idx's: %d != %d", idx, mCurrentMap.getMapIndex()));
                }
                mCurrentMap.loadFromDictionary(maps.get("map" + idx));
            }

            // The quest walkers and special characters are only checked on part 0. On part 1,
            // tourists are unloaded at the bridge.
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

            if(mMapIndex < mSavedMapPosition.length)
            {
                // If no camera was saved for this part, the view scrolls to its landmark building:
                // admin on part 0, bridge on part 1, pier_3 on part 2.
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

                if(mSavedMapPosition[mMapIndex] == null)
                {
                    mapLayer.scrollTo((Building) mCurrentMap.getBuildings().get(buildingName));
                }
                else
                {
                    mapLayer.setScale(mSavedMapPosition[mMapIndex].scale);

                    // An explicit target, either a building name or a point, overrides the saved
                    // position. A failed lookup is only printed, and the saved scale still
                    // applies.
                    if(target != null)
                    {
                        try {
                            if(target instanceof String)
                            {
                                Building b = (Building) mCurrentMap.getBuildings().get((String) target);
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

                        // The saved scale is first passed through checkScroll, so the view stays
                        // within bounds at the saved position.
                        mapLayer.setScale(mapLayer.checkScroll(pos, scale));
                        mapLayer.setPosition(pos);

                        // If the screen turned since the position was saved, the position is
                        // corrected for the new orientation.
                        if(orientation != WindowsManager.orientation())
                        {
                            mapLayer.checkOrientationPosition(null);
                        }
                    }

                    mapLayer.checkScaleChanged();
                }
            }
            reCalc();

            // A bridge or helicopter transfer counts once for each switch whose old or requested
            // index is that part, as long as that part is active.
            if(isMapActive(1) && (oldIndex == 1 || index == 1))
            {
                AchievementsLogic.sharedLogic().addValue(1, "count_bridge_transfers");
            }

            if(isMapActive(2) && (oldIndex == 2 || index == 2))
            {
                AchievementsLogic.sharedLogic().addValue(1, "count_helicopter_transfers");
            }

            NotificationCenter.defaultCenter().postNotification("NotifyMapLoaded", null, mMapIndex);

            // The delegate runs after NotifyMapLoaded, so it sees the new map fully loaded and
            // positioned.
            if(delegate != null)
            {
                delegate.run();
            }

            mQuestsManager.onGameStarted();
        }

        hideBlockWindow();
        stopTimer();

        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(true);
    }

    private void clearBadMapRegSecondPart()
    {
        // This only works on part 1. It clears fixed cells: x=119 for y 72 to 82 and x=120 for y
        // 72 to 75, which is 15 cells in total.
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

    private void removeObjectAtCoord(CellCoord coord)
    {
        MapObject mapObject = mCurrentMap.objectAt(coord);
        if(mapObject != null && mapObject instanceof Building)
        {
            Building building = (Building) mapObject;
            // A present is returned as a stored gift, while any other building goes to the
            // warehouse. Both are then taken off the map and the scene.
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

    private void resetSecondIsland()
    {
        // The cached dictionary for part 1 is always dropped, even when the repair below is
        // skipped, so the part cannot be restored from stale data.
        ServiceLocator.getGameService().getMapsData().remove("map1");

        // The repair only runs when part 1 is shown and both the static and the profile validity
        // flags say it is invalid.
        if(getCurrentMapIndex() == 1 && !isSecondIslandValid && !ServiceLocator.getProfileState().getSecondIslandValidFlag())
        {
            // Regions are unlocked again from finished quests. The later bridge stages unlock a
            // wider range: stage 3 step 5 opens regions 2 to 8.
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

            // Active quests also unlock the regions their stage needs, so quests in progress stay
            // playable after the reset.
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

            // The pharos is activated, and not just unlocked, once its first stage achievement
            // exists.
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

            // The static flag and the profile flag are both set, so the repair is not offered
            // again in this session or after a reload.
            isSecondIslandValid = true;
            ServiceLocator.getProfileState().setSecondIslandValidFlag(isSecondIslandValid);

            recalcEnergy();
            recalcStaff();

            // An active water chest event for the second part is given status 1 and listeners are
            // notified.
            Event e = ServiceLocator.getEvents().getActiveEventByType("waterChest2ndPart");
            if(e != null)
            {
                e.setStatus(1);
                ServiceLocator.getEvents().notifyEvents();
            }
        }
    }

    public void setMapIndex(int index, boolean noCachedData)
    {
        // This does nothing when the index is unchanged. A new map is only built on an actual
        // change, and the old one is released first.
        if(mMapIndex != index)
        {
            mMapIndex = index;
            _map.resetAll();

            if(mCurrentMap != null)
            {
                mCurrentMap.release();
            }
            // Activators are reset and registered again before the new map is created, so they
            // attach to that map.
            mQuestsManager.resetActivators();
            mTreasureMapsManager.registerActivator();
            ServiceLocator.getEvents().registerUniversalActivator();

            mCurrentMap = mMapFactories.get(mMapIndex).createMap(_map, noCachedData);
            // Quest updates are hooked onto each new map, so they follow whichever part is
            // current.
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
            // The new map is registered with ServiceLocator before NotifyMapSwitched, so listeners
            // that look it up get this map.
            ServiceLocator.register(mCurrentMap);
            NotificationCenter.defaultCenter().postNotification("NotifyMapSwitched", null, mCurrentMap);
        }
    }

    @Override
    public HashMap<String, Object> getMapData(int index) {
        return maps.get("map" + index);
    }

    @Override
    public HashMap<String, HashMap<String, Object>> getMapsData()
    {
        return maps;
    }

    @Override
    public HashMap<String, Object> getGuestMapsData()
    {
        // The guest entry is created lazily and stored, so later calls return the same dictionary.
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

    @Override
    public void rateIt()
    {
        // The market intent is started from the application context; the rateItUsed flag is set
        // even if the store does not open.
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

    public static String getStringById(String id)
    {
        return AndroidHelpers.getStringById(CCDirector.theApp, id);
    }

    public static String getStringById(int id)
    {
        return AndroidHelpers.getStringById(CCDirector.theApp, id);
    }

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

        // An alert is only shown when both the text and the title resolve. A direct value takes
        // precedence over its Id key.
        if(_text != null && _title != null)
        {
            AlertLayer.showAlert(_title, _text, CCDirector.sharedDirector().getActivity().getString(R.string.buttonCloseText), null);
        }
    }

    private void showBlockWindow(String text, Object userInfo)
    {
        // A window appears only if it was requested and none is open yet. The request is used up,
        // so hideBlockWindow clears a pending request before it ever shows.
        if(_blockWindow == null && _needBlockWindow)
        {
            BlockWindow.OnClickListener onClose = null;

            // The window can only be closed by the user when userInfo is given; closing it cancels
            // that operation and clears _isGoingTo.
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

    private void hideBlockWindow()
    {
        _needBlockWindow = false;
        if(_blockWindow != null)
        {
            _blockWindow.dismiss();
            _blockWindow = null;
        }
    }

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

        // The time of this prompt is saved, so the next prompt waits RATE_IT_NEXT_TRY seconds.
        int currentUnixTime = (int) TimeSource.timeStatic();
        SharedPreferences prefs = CCDirector.sharedDirector().getActivity().getSharedPreferences("ApplicationPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("rateItLastTry", currentUnixTime);
        ed.commit();
    }

    private boolean needShowRateItDialog()
    {
        SharedPreferences prefs = CCDirector.sharedDirector().getActivity().getSharedPreferences("ApplicationPrefsFile", Context.MODE_PRIVATE);
        int counter = prefs.getInt("rateItCount", 0);
        boolean rateItUsed = prefs.getBoolean("rateItUsed", false);
        boolean ret = !rateItUsed;

        // The prompt is never shown once rated or after RATE_IT_MAX_COUNT (7) showings. It also
        // needs level 3 or more and 172800 s since the last try. For example, a last try at t=1000
        // allows the next one after t=174800.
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
        // After an app update the counter is capped at 5, which leaves at most 2 more prompts
        // before the limit of 7.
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
            int gamesCount = prefs.getInt("rateItCount", 0);

            SharedPreferences.Editor ed = prefs.edit();
            // The counter goes up before the dialog is shown, so each showing counts even if the
            // player closes it.
            ed.putInt("rateItCount", gamesCount + 1);
            ed.commit();

            showRateItDialog();
        }
    }

}
