/*
 * Runs a seasonal map event in which walkers leave the pier carrying badges that the player flips,
 * spending energy, to find the ones that hide a target badge. setStatus registers map and building
 * notifications and calls start, which shows the pier badge and top-panel button and spawns
 * walkers for the current stage. Touches go through onWalkerTouch and onFirstClick, whose timer
 * settles the open badge; target hits award the stage resource and respawn a fresh wave once none
 * are left. Progress lives in the shared mOptions map (stage, live walker counts, tutorial flag),
 * and placing or finishing a stage building advances the stage.
 */
package com.garsanex.android.island.network;

import android.content.res.Resources;
import android.util.Log;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.AlertImageLayer;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.MainScene;
import com.garsanex.android.island.MapObjectCollection;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.TopPanel;
import com.garsanex.android.island.buildings.PierBuilding;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.map.ClickableImage;
import com.garsanex.android.island.map.MapTouchDelegate;
import com.garsanex.android.island.map.PersonController;
import com.garsanex.android.island.persons.PairWalker;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.Effects;
import com.garsanex.android.island.ui.HolidayProgressWindow2;
import com.garsanex.android.island.ui.InfoWindow;
import com.garsanex.android.island.ui.WindowUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.interval.CCRotateBy;
import org.cocos2d.actions.interval.CCScaleTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.menus.CCMenuItem;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.opengl.GLResourceHelper;
import org.cocos2d.types.CGPoint;

public class PatrickEventHandler extends EventHandler implements EventHandlerInterfaceEx
{
    /**
     * Tags stored on each PairWalker: "0" marks a walker whose back badge is the stage's plain
     * back badge, "1" one whose back badge is the target badge.
     */
    private static final String WALKER_COMMON_TAG = "0";
    private static final String WALKER_TARGET_TAG = "1";

    /**
     * Stage before any stage building is done; stage lookups treat it as stage 0, but touches and
     * the open-all button are refused while it holds.
     */
    private static final int STAGE_PREPARE = -1;
    /**
     * Returned by stageForBuilding when no stage uses the building; callers must filter it out
     * before moving to a stage.
     */
    private static final int STAGE_INVALID = -2;

    /**
     * Walkers spawned by this handler that are still on the map; removeWalker and removeAllWalkers
     * keep it in step with the activeCount and targetCount options.
     */
    private ArrayList<PairWalker> mWalkers = new ArrayList<PairWalker>();
    /**
     * The walker whose badge is currently flipped and waiting for the openBadgePeriod timer to
     * settle it, or null when none is open.
     */
    private PairWalker mWalker1;

    /**
     * True while a target badge is open or during the brief open-all reveal; onWalkerTouch ignores
     * touches while it is set.
     */
    private boolean mBadgesOpened;

    private NotificationObserver mMapLoadedObserver;
    private NotificationObserver mBuildingPlacedObserver;
    private NotificationObserver mBuildingBuiltObserver;
    private NotificationObserver mIslandUnloadingObserver;

    /**
     * Single-thread timer for the pending badge or respawn task; callers shut it down to cancel
     * the pending task and then replace it with a new one.
     */
    private ScheduledThreadPoolExecutor mExecutor = new ScheduledThreadPoolExecutor(1);

    private Random mRandom = new Random();

    /**
     * Tag returned by TopPanel.addCustomButton, used later to find, animate and remove the same
     * button.
     */
    private int mLepreButtonTag;
    
    public static final String sEventType = "patricks_day";
    /**
     * Static event description shared by all instances; every config getter below reads from it,
     * so the keys they use must be present or unboxing a null value throws.
     */
    public static HashMap<String, Object> sEventDesc = (HashMap<String, Object>)StaticInfo.events().get(sEventType);

    public PatrickEventHandler(int eventId, HashMap<String, Object> desc)
    {
        super(eventId, desc);
    }

    //stage state
    private int currentStage()
    {
        Integer value = (Integer)mOptions.get("currentStage");
        if(value == null)
            return STAGE_PREPARE;
        
        return value.intValue();
    }

    /**
     * Number of walkers currently on the map, kept in mOptions; incremented by addWalker and
     * decremented by removeWalker.
     */
    private int activeCount()
    {
        Integer value = (Integer)mOptions.get("activeCount");
        if(value == null)
            return 0;

        return value.intValue();
    }

    private void setActiveCount(int aCount)
    {
        mOptions.put("activeCount", aCount);
    }

    /**
     * Number of live walkers whose tag is WALKER_TARGET_TAG; reaching 0 after a hit triggers the
     * big reward and the respawn of a fresh wave.
     */
    private int targetCount()
    {
        Integer value = (Integer)mOptions.get("targetCount");
        if(value == null)
            return 0;

        return value.intValue();
    }

    private void setTargetCount(int tCount)
    {
        mOptions.put("targetCount", tCount);
    }

    //static event state
    private int openBadgePeriod()
    {
        return (Integer)sEventDesc.get("openBadgePeriod");
    }

    /**
     * Probability in [0, 1) comparison against Math.random(); for example 0.25 drops the common
     * resource on roughly a quarter of ordinary target hits.
     */
    private double commonResDropProb()
    {
        return (Double)sEventDesc.get("commonResDropProb");
    }

    private String commonRes()
    {
        return (String)sEventDesc.get("commonRes");
    }

    private double energyDropProb()
    {
        return (Double)sEventDesc.get("energyDropProb");
    }

    private int energyDropCount()
    {
        return (Integer)sEventDesc.get("energyDropCount");
    }

    /**
     * Energy charged by the open-all button unless the reveal comes free from the hint alert.
     */
    private int openAllCost()
    {
        return (Integer)sEventDesc.get("openAllCost");
    }

    @SuppressWarnings("unchecked")
	private HashMap<String, Object> getStageDesc(int aStage)
    {
        ArrayList<HashMap<String, Object> > stages = (ArrayList<HashMap<String, Object> >)sEventDesc.get("stages");

        // STAGE_PREPARE is mapped to the first stage so lookups work before any building is done;
        // indexes past the list yield null.
        int realStage = aStage;
        if(aStage == STAGE_PREPARE)
            realStage = 0;
        
        if(realStage < stages.size())
            return stages.get(realStage);
        else
            return null;
    }

    @SuppressWarnings("unchecked")
    private int stageForBuilding(String aBuilding)
    {
        ArrayList<HashMap<String, Object> > stages = (ArrayList<HashMap<String, Object> >)sEventDesc.get("stages");
        
        // Scans from the last stage down, so a building listed in several stages resolves to the
        // highest of them.
        for(int i = stages.size() - 1; i >= 0; i--)
        {
            HashMap<String, Object> stageDesc = stages.get(i);
            String building = (String)stageDesc.get("building");
            if(aBuilding.equals(building))
                return i;
        }

        return STAGE_INVALID;
    }

    private int stagesCount()
    {
        @SuppressWarnings("unchecked")
		ArrayList<HashMap<String, Object> > stages = (ArrayList<HashMap<String, Object> >)sEventDesc.get("stages");
        return stages.size();
    }

    private String stageResource(int aStage)
    {
        HashMap<String, Object> stageDesc = getStageDesc(aStage);
        return (String)stageDesc.get("resource");
    }

    private String stageAchiCounter(int aStage)
    {
        HashMap<String, Object> stageDesc = getStageDesc(aStage);
        return (String)stageDesc.get("achiCounter");
    }

    private String stageBuilding(int aStage)
    {
        HashMap<String, Object> stageDesc = getStageDesc(aStage);
        return (String)stageDesc.get("building");
    }

    private String stageBadge(int aStage)
    {
        HashMap<String, Object> stageDesc = getStageDesc(aStage == STAGE_PREPARE ? 0 : aStage);
        return (String)stageDesc.get("badge");
    }

    private String stageBackBadge(int aStage)
    {
        HashMap<String, Object> stageDesc = getStageDesc(aStage == STAGE_PREPARE ? 0 : aStage);
        return (String)stageDesc.get("backBadge");
    }

    private String targetBadge()
    {
        return (String)sEventDesc.get("targetBadge");
    }

    private int stageMenCount(int aStage)
    {
        HashMap<String, Object> stageDesc = getStageDesc(aStage == STAGE_PREPARE ? 0 : aStage);
        return (Integer)stageDesc.get("menCount");
    }

    private int stageTargetMenCount(int aStage)
    {
        HashMap<String, Object> stageDesc = getStageDesc(aStage == STAGE_PREPARE ? 0 : aStage);
        return (Integer)stageDesc.get("targetCount");
    }
    
    /**
     * Restores progress from the map: walking stages from last to first, it stops at the highest
     * stage whose building has ever been completed (achievement counter above 0) or is present on
     * the map. A return of true tells start that walkers were already handled; false means no
     * stage building was found below or at the current stage and start should spawn walkers
     * itself.
     */
    private boolean checkBuildingsDone()
    {
        int stagesCount = stagesCount();
        MapObjectCollection<Building> buildings = ServiceLocator.getMap().getBuildings();
        for(int i = stagesCount - 1; i >= 0; i--)
        {
            String stageBuilding = stageBuilding(i);

            Building building = buildings.get(stageBuilding);
            // A positive count_total_ counter means the building was finished at some point, so
            // the stage is entered and walkers spawned immediately.
            long achiValue = AchievementsLogic.sharedLogic().valueForCounter("count_total_"+stageBuilding);
            if(achiValue > 0)
            {
        		moveToStage(i, true);
                return true;
            }
        	
            if(building != null)
            {
                // A building on the map only counts if its stage is not behind the current one; a
                // lower stage's building returns false so start spawns walkers for the current
                // stage.
                if(i >= currentStage())
                {
                    // Only state 1 moves the stage, without spawning walkers; for any other state
                    // the method still returns true, so no walkers appear until onBuildingBuilt
                    // fires.
                    if(building.state() == 1)
                        moveToStage(i, false);
                    
                    return true;
                }
                else
                    return false;
            }
        }

        return false;
    }

    /**
     * Entry point on activation and after each map load: counts and walkers are reset first so a
     * reload never keeps stale walkers, then the UI is rebuilt and walkers are spawned unless
     * checkBuildingsDone already did it.
     */
    private void start()
    {
        setActiveCount(0);
        setTargetCount(0);

        removeAllWalkers();

        mBadgesOpened = false;

        showUI();

        if(!checkBuildingsDone())
            checkWalkers();
    }

    /**
     * Indexes at or past the stage list are ignored, leaving the stage unchanged.
     */
    private void moveToStage(int aStage, boolean aNeedCheckWalker)
    {
        @SuppressWarnings("unchecked")
		ArrayList<HashMap<String, Object>> stage = (ArrayList<HashMap<String, Object>>)sEventDesc.get("stages");
    	if(aStage < stage.size())
        {
            Log.v(getClass().getName(), "new stage = " + String.valueOf(aStage));
            // Storing the stage resets stageClicked and clears all walkers so the old stage's
            // badges never carry over.
            mOptions.put("currentStage", aStage);
            mOptions.put("stageClicked", 0);
            removeAllWalkers();

            if(aNeedCheckWalker)
                checkWalkers();
        }
    }

    /**
     * Detaches one walker and updates both counters by its tag; example: with activeCount 5 and
     * targetCount 1, removing a target walker leaves 4 and 0.
     */
    private void removeWalker(PairWalker aWalker)
    {
        aWalker.removeSelf();
        mWalkers.remove(aWalker);

        setActiveCount(activeCount() - 1);

        String aTag = aWalker.getTag();
        if(aTag.equals(WALKER_TARGET_TAG))
            setTargetCount(targetCount() - 1);
        
        PersonController pc = ServiceLocator.getMap().getPersonController();
        pc.removeClickablePerson(aWalker);
    }

    /**
     * A big drop (the last target of a wave) always grants one unit of the common resource;
     * otherwise the random roll decides.
     */
    private boolean checkForCommonResDrop(boolean aBigDrop)
    {
        boolean needDrop = aBigDrop || Math.random() < commonResDropProb();

        if(needDrop)
            ServiceLocator.getProfileState().getResourceManager().addResource(commonRes(), 1);

        return needDrop;
    }

    private boolean checkForEnergyDrop(boolean aBigDrop)
    {
        boolean needDrop = aBigDrop || Math.random() < energyDropProb();

        if(needDrop)
        {
        	ServiceLocator.getProfileState().applyEnergy(energyDropCount());
        }

        return false;
    }

    /**
     * Effects are driven by the params map: "bomb" shines and shows the drops at once, while
     * "flowerEffect" plays the flower animation, rewrites the effect to "bomb" and reruns itself
     * 700 ms later, so drops appear after the flower.
     */
    public void showEffects(final CGPoint pos, Object data)
    {
        if(data == null)
            return;

        final HashMap<String, Object> params = (HashMap<String, Object>)data;
        final String effect = (String)params.get("effect");
        if(effect == null)
            return;

        final String effectImage = (String)params.get("effectImage");

        if(effect.equals("bomb"))
        {
            Effects.bombShine(pos, effectImage);
            showDrops(pos, params);
        }
        else if(effect.equals("flowerEffect"))
        {
            Effects.flowerEffect(pos, effectImage, 0.7f, 0.8f);

            params.put("effect", "bomb");

            // postDelayed waits on the view's UI thread, and queueEvent then moves the rerun onto
            // the GL thread where the effect nodes are created.
            CCDirector.sharedDirector().getOpenGLView().postDelayed(new Runnable()
            {
                public void run()
                {
                    CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable()
                    {
                        public void run()
                        {
                            showEffects(pos, params);
                        }
                    });
                }
            }, 700);
        }
    }

    /**
     * Always shows one unit of the resource named in params, plus the common resource and energy
     * only when their counts were added to params.
     */
    protected void showDrops(CGPoint aPos, HashMap<String, Object> params)
    {
        final String matName = (String)params.get("resource");
        ServiceLocator.getMap().showClickableDrop(1, "resource", matName, aPos);

        String comRes = commonRes();
        Integer comCount = (Integer)params.get(comRes);
        if(comCount != null)
        {
            ServiceLocator.getMap().showClickableDrop(comCount.intValue(), "resource", comRes, aPos);
        }

        Integer energyCount = (Integer)params.get("energy");
        if(energyCount != null)
        {
            ServiceLocator.getMap().showClickableDrop(energyCount.intValue(), "energy", null, aPos);
        }
    }

    /**
     * Settles a flipped target badge: it grants one unit of the stage resource, removes the
     * walker, rolls the extra drops, plays the effects and bumps the stage achievement counter.
     * Must run with mWalker1 set, as it reads its position before removal.
     */
    private void onTargetClicked()
    {
        String matRes = stageResource(currentStage());
        ServiceLocator.getProfileState().getResourceManager().addResource(matRes,1);

        HashMap<String, Object>params = new HashMap<String, Object>();
        params.put("resource", matRes);
        
        final CGPoint pos = mWalker1.position();
        // The position is captured before removal because the effects are placed where the walker
        // stood.
        removeWalker(mWalker1);
        mWalker1 = null;

        // targetCount has already been decremented by removeWalker, so 0 here means this was the
        // wave's last target; example: one target left, hit it, count becomes 0 and the big drop
        // and flower effect follow.
        boolean noTargetsLeft = targetCount() <= 0;
        if(checkForCommonResDrop(noTargetsLeft))
            params.put(commonRes(), 1);

        if(checkForEnergyDrop(noTargetsLeft))
            params.put("energy", energyDropCount());

        params.put("effectImage", "icons/resources/clover_large.png");
        if(noTargetsLeft)
        {
            params.put("effect", "flowerEffect");
        }
        else
        {
            params.put("effect", "bomb");
        }

        showEffects(pos, params);

        String achiCounter = stageAchiCounter(currentStage());
        if(achiCounter != null)
        {
            AchievementsLogic.sharedLogic().addValue(1, achiCounter);
        }
        
        // With no targets left the remaining plain walkers are cleared and a new wave is spawned
        // after 5 seconds on the GL thread; checkWalkers sees zero counts and reads the stage's
        // men counts again.
        if(noTargetsLeft)
        {
            removeAllWalkers();
            mExecutor = new ScheduledThreadPoolExecutor(1);
            mExecutor.schedule(new Runnable()
            {
                public void run()
                {
                    CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable()
                    {
                        public void run()
                        {
                            checkWalkers();
                        }
                    });
                }
            }, 5000, TimeUnit.MILLISECONDS);
        }

        SoundSystem.playSound(R.raw.badge_done);
    }
    
    /**
     * Charges one energy and flips the touched walker's badge, then arms a timer of
     * openBadgePeriod seconds. When it fires on the GL thread, a target walker is scored via
     * onTargetClicked, while a plain walker is flipped back with the error sound.
     */
    protected void onFirstClick(final PairWalker aWalker)
    {
        if(ServiceLocator.getProfileState().tryToApplyEnergy(-1))
        {
            mWalker1 = aWalker;

            SoundSystem.playSound(R.raw.badge_rotate);
            aWalker.swapBadges();

            // Cancels any pending timer, such as a wave respawn or an open-all reveal, before
            // arming the new one.
            if(mExecutor != null)
                mExecutor.shutdownNow();
            
            final boolean isTarget = mWalker1.getTag().equals(WALKER_TARGET_TAG);
            // Opening a target locks out further touches until the timer scores it; opening a
            // plain walker leaves touches enabled so another walker can be tried.
            if(isTarget)
                mBadgesOpened = true;

            mExecutor = new ScheduledThreadPoolExecutor(1);
            mExecutor.schedule(new Runnable()
            {
                public void run()
                {
                    ServiceLocator.getGameService().runOnGlThread(new Runnable()
                    {
                        public void run()
                        {
                            // mWalker1 is null if the open badge was closed in the meantime by
                            // onWalkerTouch or onLepreButton, in which case the timer does
                            // nothing.
                            if(mWalker1 != null)
                            {
                                if(isTarget)
                                {
                                    mBadgesOpened = false;
                                    onTargetClicked();
                                }
                                else
                                {
                                    mWalker1.swapBadges();

                                    SoundSystem.playSound(R.raw.badge_error);
                                    mWalker1 = null;
                                }
                            }
                        }
                    });
                }
            }, openBadgePeriod(), TimeUnit.SECONDS);
        }
        else
        {
        	WindowUtils.showNotEnoughActionEnergyAlert();
        }
    }

    /**
     * Builds the tutorial alert on the Android UI thread, since touches arrive on the GL thread.
     */
    private void showPatrickTut()
    {
        CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                Resources resources = CCDirector.sharedDirector().getActivity().getResources();
                String title = resources.getString(R.string.patrickDayTitle);
                String okText = resources.getString(R.string.buttonOkText);
                new AlertImageLayer(title, R.drawable.tut_patrik_window, okText, null);
            }
        });
    }

    /**
     * Gatekeeper for walker touches: preparing shows the build warning, an open target or reveal
     * blocks, and until the tutorial flag lepreButtonCliked exists the tutorial is shown instead.
     * Touching a different walker while one is open cancels its timer and flips it back before
     * opening the new one.
     */
    private void onWalkerTouch(final PairWalker aWalker)
    {
        if(currentStage() == STAGE_PREPARE)
        {
            showEventWarning();
            return;
        }
        
        if(mBadgesOpened)
            return;
        
        if(!mOptions.containsKey("lepreButtonCliked"))
        {
            showPatrickTut();
            return;
        }

        if(mWalker1 != null)
        {
            // Retouching the already open walker is ignored, so it is never charged twice.
            if(aWalker == mWalker1)
                return;
            else
            {
                mExecutor.shutdownNow();

                mWalker1.swapBadges();
                mWalker1 = null;
            }
        }

        onFirstClick(aWalker);
    }

    protected void showEventWarning()
    {
        Resources res = CCDirector.sharedDirector().getActivity().getResources();

        AlertLayer.showAlert(
            res.getString(R.string.infoTitleText),
            res.getString(R.string.patrickDayDisabledText),
            res.getString(R.string.buttonBuildText),
            new AlertLayer.OnClickListener()
            {
                public void onClick()
                {
                    InfoWindow.show("sp_fountain_14");
                }
            },
            null,
            null,
            null);
    }

    /**
     * Only logs; walkers are removed through removeWalker or removeAllWalkers, not from this
     * callback.
     */
    private void onWalkerRemove(PairWalker aWalker)
    {
        Log.v(getClass().getName(), "onWalkerRemove");
    }

    /**
     * Removes every walker from the map and the clickable registry, then zeroes both counters to
     * match the emptied list.
     */
    private void removeAllWalkers()
    {
        PersonController pc = ServiceLocator.getMap().getPersonController();
        for(PairWalker walker : this.mWalkers)
        {
            walker.removeSelf();
            pc.removeClickablePerson(walker);
        }
        mWalkers.clear();

        setActiveCount(0);
        setTargetCount(0);
    }

    /**
     * Spawns one walker from the pier with the given front and back badges and registers its touch
     * delegate. Returns null without changing counts when there is no pier or the initial path or
     * first step fails.
     */
    private PairWalker addWalker(boolean aIsTarget, String aBadge, String aBadgeBack)
    {
        MapObjectCollection<Building> buildings = ServiceLocator.getMap().getBuildings();
        PierBuilding pier = (PierBuilding) buildings.get("pier");
        if(pier != null)
        {
            final PairWalker walker = new PairWalker(pier.getMap(), pier, mRandom.nextBoolean());
            boolean genOk = walker.genInitialPath();
            if(genOk == true)
            {
                // A short first step confirms the generated path is walkable before the walker is
                // registered.
                genOk = walker.step(0.1f);
                if(genOk)
                {
                    walker.setTag(aIsTarget ? WALKER_TARGET_TAG : WALKER_COMMON_TAG);
                    walker.setBadge(aBadge);
                    walker.setSecondBadge(aBadgeBack);

                    PersonController pc = ServiceLocator.getMap().getPersonController();
                    MapTouchDelegate delegate = new MapTouchDelegate()
                    {
                        public void onTouch()
                        {
                            PatrickEventHandler.this.onWalkerTouch(walker);
                        }

                        public void onShouldBeRemoved()
                        {
                            PatrickEventHandler.this.onWalkerRemove(walker);
                        }                   
                    };
                    walker.setDelegate(delegate);
                    pc.addClickablePerson(walker);

                    setActiveCount(activeCount() + 1);
                    if(aIsTarget)
                        setTargetCount(targetCount() + 1);

                    this.mWalkers.add(walker);

                    return walker;
                }
            }

            if(!genOk)
            {
                Log.e(getClass().getName(), "could not add walker!");
            }
        }

        return null;
    }

    /**
     * aCommonCount is the total number of walkers and aTargetCount how many of them carry the
     * target badge on the back; example: 6 and 2 give 4 plain walkers and 2 target walkers in
     * shuffled order.
     */
    private void addWalkers(int aCommonCount, int aTargetCount)
    {
        if(aCommonCount == 0)
            return;

        // Asking for more targets than walkers adds nothing and only logs.
        if(aTargetCount > aCommonCount)
            Log.v(getClass().getName(), "trying to add too much target walkers!");
        else
        {
            int curStage =  currentStage();
            String badge1 = stageBadge(curStage);
            String backBadge1 = stageBackBadge(curStage);
            String badge2 = targetBadge();

            // The loop reads one entry per walker, so the array from randomBollArray must hold at
            // least aCommonCount entries; true entries become target walkers.
            ArrayList<Boolean> shuffleArray = AndroidHelpers.randomBollArray(aCommonCount, aTargetCount);
            for(int i = 0; i < aCommonCount; i++)
            {
            	if(shuffleArray.get(i))
            	{
                    addWalker(shuffleArray.get(i), badge1, badge2);
                    Log.v("addWalker", "targetBadge");
            	}
                else
                {
                    addWalker(shuffleArray.get(i), badge1, backBadge1);
                    Log.v("addWalker", "stageBadge");
                }
            }
        }
    }

    /**
     * Spawns a wave: if either counter is 0 the stage's menCount and targetCount are used,
     * otherwise the stored counts are reused.
     */
    private void checkWalkers()
    {
        int curStage =  currentStage();

        int commonCount = activeCount();
        int targetCount = targetCount();
        
        if(commonCount == 0 || targetCount == 0)
        {
            commonCount = stageMenCount(curStage);
            targetCount = stageTargetMenCount(curStage);
        }

        // Counters are zeroed before adding because addWalker increments them once per walker
        // actually spawned, so failed spawns are not counted.
        setActiveCount(0);
        setTargetCount(0);
        addWalkers(commonCount, targetCount);
    }

    /**
     * Tears the event down on the map: pier badge, walkers and the top-panel button.
     */
    private void stop()
    {
        MapObjectCollection<Building> buildings = ServiceLocator.getMap().getBuildings();
        PierBuilding pier = (PierBuilding) buildings.get("pier");        
        if(pier != null)
            pier.removeBadge();

        removeAllWalkers();

        removeHintButton();
    }

    /**
     * Looks the button up first and only logs when it is missing, so calling this when no button
     * was added does nothing harmful.
     */
    protected void removeHintButton()
    {
        TopPanel topPanel = MainScene.instance().getTopPanel();
        if(topPanel.getCustomButton(mLepreButtonTag) == null)
        {
            Log.e("HintButton", "try to remove illegal Lepre HintButton");
            return;
        }

        // The tag is copied into a final local so the deferred GL task removes this button even if
        // mLepreButtonTag changes before it runs.
        final int buttonTag = mLepreButtonTag;
        GLResourceHelper.sharedHelper().perform(new GLResourceHelper.GLResorceTask()
        {
            public void perform(GL10 gl)
            {
                TopPanel topPanel = MainScene.instance().getTopPanel();
                topPanel.removeCustomButton(buttonTag);
            }});
    }

    private void showUI()
    {
        addPierBadge();

        addLepreButton();
    }
    
    /**
     * Adds a rotating clover badge to the pier unless in guest mode, without a pier, or when the
     * pier already has a badge, so repeated calls add only one.
     */
    protected void addPierBadge()
    {
        MapObjectCollection<Building> buildings = ServiceLocator.getMap().getBuildings();
        PierBuilding pier = (PierBuilding) buildings.get("pier");
        if(ServiceLocator.getGameService().isGuestMode() || pier == null || pier.hasBadge())
            return;

        pier.setBadge("pier_clover.png", true, new MapTouchDelegate() {
		    public void onTouch() {
		        if(!ServiceLocator.getGameService().isGuestMode()) {
		            Event event = mManager.event(mEventId);
		            // timeEnd is in seconds while currentTimeMillis is in milliseconds, hence the
		            // division; example: timeEnd 5000 and a clock of 4000000 ms leave 1000
		            // seconds.
		            long showWindowTime = event.timeEnd() - System.currentTimeMillis()/1000;

		            if(event.isNew()) {
		                event.setIsNew(false);
		                ServiceLocator.getEvents().notifyEvents();
		            }
		            // The window sound plays only on the first opening; the isFirstOpen option
		            // then suppresses it here and in iconAction.
		            if((String)mOptions.get("isFirstOpen") == null) {
		                SoundSystem.playSound(R.raw.easter_event_window);
		                mOptions.put("isFirstOpen", "true");
		            }
		            HolidayProgressWindow2.show(showWindowTime, mManager.event(mEventId).activationTime()/1000, mManager.event(mEventId).timeEnd(), "patrick", false, false);
		        }
		    }
		    
            public void onShouldBeRemoved()
            {
            }
		});
        // Spins the badge a full turn every 5 seconds, forever.
        ClickableImage badge = pier.getBadge();
        if (badge != null)
            badge.runAction(CCRepeatForever.action(CCRotateBy.action(5f, 360)));
    }

    /**
     * Recreates the open-all button: any previous button is removed first so reloads do not stack
     * buttons, and it is shown only on map index 0.
     */
    protected void addLepreButton()
    {
        removeHintButton();

        if(ServiceLocator.getGameService().getCurrentMapIndex() != 0)
            return;

        TopPanel.CustomButtonDelegate delegate = new TopPanel.CustomButtonDelegate()
        {
            public void onClick()
            {
                onLepreButton(false);
            }
        };
        TopPanel topPanel = MainScene.instance().getTopPanel();
        mLepreButtonTag = topPanel.addCustomButton("button_leprechaun_norm.png", "button_leprechaun_on.png",
                                CGPoint.make(-100.0f, -75.0f), delegate);

        // Until the tutorial has been seen the button pulses between scale 1.0 and 1.2, half a
        // second each way.
        if(!mOptions.containsKey("lepreButtonCliked"))
        {
            CCMenuItem img = topPanel.getCustomButton(mLepreButtonTag);
            CCSequence scale = CCSequence.actions(CCScaleTo.action(0.5f, 1.2f), CCScaleTo.action(0.5f, 1.0f));
            img.runAction(CCRepeatForever.action(scale));
        }
    }

    /**
     * Decides whether the open-all button may reveal badges. Preparing shows the warning; the
     * first press shows the hint alert, stops the pulsing, and sets lepreButtonCliked; in both
     * cases it returns false. Afterwards it returns true only when no badge is open and walkers
     * exist.
     */
    private boolean canOpenAll()
    {
        int currentStage = currentStage();
        if(currentStage == STAGE_PREPARE)
		{
			showEventWarning();
		}
        else if(!mOptions.containsKey("lepreButtonCliked"))
        {
            Resources res = CCDirector.sharedDirector().getActivity().getResources();

            // The hint's button and dismiss both run a free reveal on the GL thread; by then
            // lepreButtonCliked is set, so that call passes this check.
            final AlertLayer.OnClickListener shortHint = new AlertLayer.OnClickListener()
            {
                public void onClick()
                {
                    ServiceLocator.getGameService().runOnGlThread(new Runnable()
                                     {public void run()
                                      {
                                          onLepreButton(true);
                                      }});
                }
            };

            MainScene.instance().getTopPanel().getCustomButton(mLepreButtonTag).stopAllActions();
            AlertLayer.showAlert(res.getString(R.string.infoTitleText), res.getString(R.string.patrickGameHint), res.getString(R.string.patrickGameHintButton),
                                 shortHint, null, null, shortHint);
            mOptions.put("lepreButtonCliked", true);
        }
        else
        {
            if(mBadgesOpened || activeCount() == 0)
                return false;

            return true;
        }

        return false;
    }

    /**
     * Reveals every walker's back badge for 400 ms, charging openAllCost energy unless forFree is
     * set.
     */
    private void onLepreButton(boolean forFree)
    {
        if(!canOpenAll())
            return;

        if(forFree || ServiceLocator.getProfileState().tryToApplyEnergy(-openAllCost()))
        {
            if(mExecutor != null)
                mExecutor.shutdownNow();

            // A single open badge is closed first so the swap below flips every walker the same
            // way.
            if(mWalker1 != null)
            {
                mWalker1.closeBadge();
                mWalker1 = null;
            }
            
            swapAllBadges();

            // mBadgesOpened blocks touches during the reveal; the timer swaps all badges back and
            // clears it.
            mExecutor = new ScheduledThreadPoolExecutor(1);
            mBadgesOpened = true;
            mExecutor.schedule(new Runnable()
            {
                public void run()
                {
                    ServiceLocator.getGameService().runOnGlThread(new Runnable()
                    {
                        public void run()
                        {
                            swapAllBadges();
                            mBadgesOpened = false;
                        }
                    });
                }
            }, 400, TimeUnit.MILLISECONDS);

            SoundSystem.playSound(R.raw.badge_takeover);
        }
        else
        {        	
        	WindowUtils.showNotEnoughActionEnergyAlert();
        }
    }

    protected void swapAllBadges()
    {
        for(PairWalker walker: mWalkers)
            walker.swapBadges();
    }

    /**
     * Reports the current stock of four fixed resources as maps with type, subtype and current
     * count.
     */
    public ArrayList<HashMap<String, Object>> getStatus()
    {
        ArrayList<HashMap<String, Object>> stats = new ArrayList<HashMap<String, Object>>();

        ArrayList<String> matsArray = new ArrayList<String>();
        matsArray.add("horseshoe");
        matsArray.add("rainbow");
        matsArray.add("buckle");
        matsArray.add("shorts");

        ResourceManager rm = ServiceLocator.getProfileState().getResourceManager();
        for (String mat: matsArray) 
        {
            HashMap<String, Object> st = new HashMap<String, Object> ();
            st.put("type", "resource");
            st.put("subtype", mat);
            st.put("current", rm.resourceCount(mat));
            stats.add(st);
        }
        return stats;
    }

    /**
     * Reacts to a building placement with placed true and state 2 by moving to that building's
     * stage without spawning walkers.
     */
    private void onPlaceBuilding(HashMap<String, Object> data)
    {
        Boolean placed = (Boolean)data.get("placed");
        Integer state = (Integer)data.get("state");
        if((placed!= null) && placed && (state != null) && (state.intValue() == 2))
        {
            Building building = (Building) data.get("building");
            String buildingName = building.name();
            int curStage = currentStage();

            int newStage = stageForBuilding(buildingName);
            
            // While preparing, a stage 0 building does not leave the preparing state; example:
            // from STAGE_PREPARE a stage 0 building is ignored, a stage 2 building moves to stage
            // 2, and from stage 1 a stage 0 building is ignored as not higher.
            boolean validStage = curStage != STAGE_PREPARE || newStage > 0;
            if(validStage && newStage != STAGE_INVALID && newStage > curStage)
            {
            	moveToStage(newStage, false);
            }
        }
    }

    /**
     * A finished stage building moves to its stage and spawns walkers, including one equal to the
     * current stage, which restarts its wave.
     */
    private void onBuildingBuilt(Building aBuilding)
    {
        String buildingName = aBuilding.name();
        int newStage = stageForBuilding(buildingName);
        int curStage = currentStage();

        if(newStage != STAGE_INVALID && newStage >= curStage)
            moveToStage(newStage, true);
    }

    /**
     * ACTIVE registers the four observers and starts the event; COMPLETED, EXPIRED and
     * REMOVE_OLD_EVENT unregister them and stop it, while any other status does nothing.
     */
    public void setStatus(int status)
    {
        if(status == Event.EVENT_STATUS_ACTIVE)
        {
            mManager.event(mEventId);

            mMapLoadedObserver = new NotificationObserver("NotifyMapLoaded")
            {
                public void onMessage(Object sender, Object arg)
                {
                    start();
                }
            };
            NotificationCenter.defaultCenter().addObserver(mMapLoadedObserver);

            mBuildingPlacedObserver = new NotificationObserver("NotifyPlaceBuilding")
            {
                public void onMessage(Object sender, Object arg)
                {
                    onPlaceBuilding((HashMap<String, Object>)arg);
                }
            };
            NotificationCenter.defaultCenter().addObserver(mBuildingPlacedObserver);

            mBuildingBuiltObserver = new NotificationObserver("NotifyBuildingBuilt")
            {
                public void onMessage(Object sender, Object arg)
                {
                    onBuildingBuilt((Building)arg);
                }
            };

            // When an island starts loading, the pending timer is cancelled and the walker list
            // and counts are dropped without removing walkers from the old map; NotifyMapLoaded
            // later calls start to rebuild them.
            mIslandUnloadingObserver = new NotificationObserver("NotifyIslandLoading")
            {
                public void onMessage(Object sender, Object arg)
                {
                    if(mExecutor != null)
                        try
                            {
                                mExecutor.shutdownNow();
                            }
                        catch(Exception e) {}
                    
                    if(mWalker1 != null)
                        mWalker1 = null;

                    mWalkers.clear();

                    setActiveCount(0);
                    setTargetCount(0);

                    removeHintButton();
                }
            };
            NotificationCenter.defaultCenter().addObserver(mIslandUnloadingObserver);
            NotificationCenter.defaultCenter().addObserver(mBuildingBuiltObserver);
            
            start();
        }
        else if(status == Event.EVENT_STATUS_COMPLETED || status == Event.EVENT_STATUS_EXPIRED || status == Event.EVENT_STATUS_REMOVE_OLD_EVENT)
        {
            NotificationCenter.defaultCenter().removeObserver(mMapLoadedObserver);
            NotificationCenter.defaultCenter().removeObserver(mBuildingPlacedObserver);
            NotificationCenter.defaultCenter().removeObserver(mBuildingBuiltObserver);
            NotificationCenter.defaultCenter().removeObserver(mIslandUnloadingObserver);
            
            stop();
        }
    }

    /**
     * Opens the progress window from the event icon, using the same time arithmetic and first-open
     * sound as the pier badge.
     */
    public void iconAction()
    {
        long showWindowTime = mManager.event(mEventId).timeEnd() - System.currentTimeMillis()/1000;
        long timeStart = mManager.event(mEventId).activationTime()/1000;
        long timeEnd = mManager.event(mEventId).timeEnd();

        if((String)mOptions.get("isFirstOpen") == null)
        {
            SoundSystem.playSound(R.raw.easter_event_window);
            mOptions.put("isFirstOpen", "true");
        }
        HolidayProgressWindow2.show(showWindowTime, timeStart, timeEnd, "patrick", false, false);
    }

    public String iconName()
    {
        return "events/event_patrick_day.png";
    }

    public String type()
    {
        return sEventType;
    }
}
