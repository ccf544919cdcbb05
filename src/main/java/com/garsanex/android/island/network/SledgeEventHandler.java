/*
 * Runs the timed sledge event on the home map, index 0, keeping it stocked with clickable
 * visitors. Each visitor click either prompts the player to build or empty the sledge building, or
 * triggers a fresh top-up. An active status registers three notification observers and calls
 * start. start sets special flag 2, zeroes the counters in the options and installs this class as
 * the visitor delegate. Completed, expired and removed statuses unregister the map observer and
 * call stop. Visitors are added one per second by a single-thread scheduler whose tasks move to
 * the OpenGL thread before touching the map.
 */
package com.garsanex.android.island.network;

import android.content.res.Resources;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.buildings.SledgeBuilding;
import com.garsanex.android.island.map.MapTouchStaff;
import com.garsanex.android.island.map.PersonController;
import com.garsanex.android.island.services.ConfigService;
import com.garsanex.android.island.services.GameService;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.HolidayProgressWindow4;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.opengl.GLResourceHelper;
import org.cocos2d.types.CGPoint;

@SuppressWarnings("unchecked")
public class SledgeEventHandler extends EventHandler implements EventHandlerInterfaceEx, PersonController.VisitorDelegate {

	/**
	 * Shared by all instances; used only to pick a visitor model.
	 */
	private static Random mRandom = new Random();

	public static final String sEventType = "sledge";
	public static final String sBuilding = "sledge_building";
	public final static String sRewardBuilding = "xmas_tree_3_12";

	/**
	 * Event configuration is read once when the class initializes. If the "sledge" entry, a
	 * "presentPrice" list of at least three numbers or "resetPeriod" is missing, class
	 * initialization throws.
	 */
	public static HashMap<String, Object> sEventDesc = (HashMap<String, Object>) StaticInfo.events().get(sEventType);
	public static String mResourceName = (String) (sEventDesc.get("targetResource"));
	public static int mFirstCount = (int) ((ArrayList<Integer>) sEventDesc.get("presentPrice")).get(0);
    public static int mSecondCount = (int) ((ArrayList<Integer>) sEventDesc.get("presentPrice")).get(1);
    public static int mThirdCount = (int) ((ArrayList<Integer>) sEventDesc.get("presentPrice")).get(2);
    /**
     * The three present prices, in config order, collected for indexed lookup.
     */
    public static int[] sResourcesCount = new int[]{mFirstCount, mSecondCount, mThirdCount};
	public static int mResetPeriod;
	public static HashMap<String, Object> mEffects;
	public static ArrayList<String> mBonuses;

    /**
     * Codes passed to showAlert that choose which dialog texts are used.
     */
    private static final int BUILD_BUILDING_FIRST = 0;
    private static final int TAKE_PRESENT_FIRST = 1;
    private static final int SLEDGE_OVERFLOW = 2;

	static {
		mResetPeriod = (int) sEventDesc.get("resetPeriod");
		mEffects = (HashMap<String, Object>) sEventDesc.get("effects");
		mBonuses = (ArrayList<String>) sEventDesc.get("presentBonuses");
		// Sounds are preloaded once per class load.
		SoundSystem.preLoadSound(R.raw.snowman);
        SoundSystem.preLoadSound(R.raw.gift_open);
	}
	
	private ScheduledThreadPoolExecutor mOneMonsterAddExecutor;
	/**
	 * Replaced by a new single-thread executor on each addMonsters call. It is shut down by stop,
	 * by the island-loading observer and by its own tasks.
	 */
	private ScheduledThreadPoolExecutor mMonstersAddExecutor;
	private NotificationObserver mShipObserver;
	private NotificationObserver mMapLoadedObserver;
	private NotificationObserver mIslandUnloadingObserver;

	/**
	 * Places one clickable drop of the resource named by the "resource" option at point p.
	 */
	protected void showDrops(CGPoint p, HashMap<String, Object> options) {
        String resource = (String) options.get("resource");

        ServiceLocator.getMap().showClickableDrop(1, "resource", resource, p);
	}

    public SledgeEventHandler(int eventId, HashMap<String, Object> options){
        super(eventId, options);
    }
    
    @Override
    public String iconName() {
        return "events/icon_sledge_event.png";
    }

    @Override
    public void iconAction() {
        // Passes the remaining seconds to the window. timeEnd is in seconds, so the current
        // milliseconds are divided by 1000: a timeEnd of 1000 at 900000 ms gives 100.
        if (ServiceLocator.getEvents().getActiveEventByType("sledge")!= null) {
            long time = ServiceLocator.getEvents().getActiveEventByType("sledge").timeEnd() - System.currentTimeMillis()/1000;
			HolidayProgressWindow4.show(time, sEventType);
        }
    }

    /**
     * Zeroes the option counters, attaches the delegate and then fills the home map. Runs on
     * activation and on every load of map 0.
     */
    private void start(){
    	ServiceLocator.getGameService().setSpecialFlags(2);
    	setActiveCount(0);
        setTargetCount(0);
		setupMonsterDelegate();
        checkMonsters();
    }
    
    /**
     * Clears every visitor and detaches the delegate before stopping the executors. Shutdown
     * exceptions are swallowed, so special flag 2 is still reset.
     */
    private void stop() {
    	PersonController pc = ServiceLocator.getMap().getPersonController();
    	pc.removeAllVisitors();
		pc.setVisitorDelegate(null);
		if (mOneMonsterAddExecutor != null) {
            try {
                mOneMonsterAddExecutor.shutdownNow();
            } catch (Exception e) {
                //do noting
            }
        }
		
		if (mMonstersAddExecutor != null) {
            try {
				mMonstersAddExecutor.shutdownNow();
            } catch (Exception e) {
                //do noting
            }
        }
    	ServiceLocator.getGameService().resetSpecialFlags(2);
    }

	@Override
    public void setStatus(int status) {
		if(status == Event.EVENT_STATUS_ACTIVE) {

			// Each load of the home map restarts the event so its visitors reappear; other maps
			// are skipped.
			mMapLoadedObserver = new NotificationObserver("NotifyMapLoaded") {
                
				@Override
				public void onMessage(Object sender, Object data) {
					if (ServiceLocator.getGameService().getCurrentMapIndex() != 0)
						return;
					start();
				}
			};

			NotificationCenter.defaultCenter().addObserver(mMapLoadedObserver);
			
			mShipObserver = new NotificationObserver("NotifyBoatArrived") {
				@Override
				public void onMessage(Object sender, Object data) {
					if (ServiceLocator.getGameService().isGuestMode()) {
						checkMonsters();
					}
				}
			};
			NotificationCenter.defaultCenter().addObserver(mShipObserver);
			
			// Before another island loads, pending visitor additions are cancelled; visitors
			// already placed are left alone.
			mIslandUnloadingObserver = new NotificationObserver("NotifyIslandLoading") {
				
				@Override
				public void onMessage(Object sender, Object data) {
					try {
					if (mMonstersAddExecutor != null)
						mMonstersAddExecutor.shutdownNow();
					
					if (mOneMonsterAddExecutor != null)
						mOneMonsterAddExecutor.shutdownNow();
					} catch (Exception e) {
                        //do noting
                    }
				}
			};
			NotificationCenter.defaultCenter().addObserver(mIslandUnloadingObserver);

			// start also runs right away, without an index check here; checkHomeMonsters still
			// declines when not on map 0.
			start();

		} else if(status == Event.EVENT_STATUS_COMPLETED || status == Event.EVENT_STATUS_EXPIRED || status == Event.EVENT_STATUS_REMOVE_OLD_EVENT) {
			
			// Only the map-loaded observer is removed here, before stop clears visitors and
			// executors.
			NotificationCenter.defaultCenter().removeObserver(mMapLoadedObserver);

			stop();
		}
    }

    @Override
    public String type() {
        return sEventType;
    }

	/**
	 * Builds one of three alerts on the Android UI thread. Only the build alert has a positive
	 * action, which starts placing the sledge building. An unknown code leaves every text as the
	 * literal "null".
	 */
	private void showAlert(final int stateFlag) {
        CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Resources resources = CCDirector.sharedDirector().getActivity().getResources();

                String strTitle = "null";
                String strMessage = "null";
                String strPositive = "null";
                AlertLayer.OnClickListener positiveHandler = null;
                AlertLayer.OnClickListener negativeHandler = null;

                if (stateFlag == BUILD_BUILDING_FIRST) {
                    strTitle = resources.getString(R.string.sledge_build_buildig_title);
                    strMessage = resources.getString(R.string.sledge_event_build_building_text);
                    strPositive = resources.getString(R.string.buttonBuildText);

                    positiveHandler = new AlertLayer.OnClickListener() {
                        @Override
                        public void onClick() {
                            actionBuild(sBuilding);
                        }
                    };
                } else if (stateFlag == TAKE_PRESENT_FIRST) {
                    strTitle = resources.getString(R.string.sledge_event_take_present_title);
                    strMessage = resources.getString(R.string.sledge_event_take_present_text);
                    strPositive = resources.getString(R.string.sledge_event_take_present_button);

                } else if (stateFlag == SLEDGE_OVERFLOW) {
                    strTitle = resources.getString(R.string.sledge_event_sledge_overflow_title);
                    strMessage = resources.getString(R.string.sledge_event_sledge_overflow_text);
                    strPositive = resources.getString(R.string.buttonOkText);

                }
                AlertLayer.showAlert(strTitle,
                        strMessage,
                        strPositive,
                        positiveHandler,
                        null,
                        negativeHandler);
            }
        });
	}
	
	/**
	 * Stored in mOptions under "activeCount"; start sets it to 0.
	 */
	private void setActiveCount(int value) {
		mOptions.put("activeCount", value);
	}
	
	/**
	 * Stored in mOptions under "targetCount"; start sets it to 0.
	 */
	private void setTargetCount(int value) {
		mOptions.put("targetCount", value);
	}
	
	private void actionBuild(final String name) {
        // Placement is allowed only on the home map. Elsewhere a one-button alert is shown and
        // nothing is placed.
        if (ServiceLocator.getGameService().getCurrentMapIndex() != 0) {
            Resources resources = CCDirector.sharedDirector().getActivity().getResources();
            AlertLayer.showAlert(resources.getString(R.string.sledge_2nd_part_alert_title),
                    resources.getString(R.string.sledge_2nd_part_alert_text),
                    resources.getString(R.string.buttonOkText),
                    null);

            return;
        }
		
		// The check and the notifications run inside a GL resource task. The shop and valentine
		// window are hidden before the place-building request is posted.
		GLResourceHelper.sharedHelper().perform(new GLResourceHelper.GLResorceTask() {
			@Override
			public void perform(GL10 gl) {
				boolean v = ServiceLocator.getMap().getController().checkMaxCount(name);
				if (v) { //перехватываем только в случае если можно строить
			        SoundSystem.playSound(R.raw.mouse_click);

                    NotificationCenter.defaultCenter().postNotification("ActionHideShop", null, null);
			        NotificationCenter.defaultCenter().postNotification("ActionValentineWindowHide", null, null);
			        NotificationCenter.defaultCenter().postNotification("ActionPlaceBuilding", null, name);
			    }
			}
		});
	}

	/**
	 * Guest mode never gets visitors; otherwise the home-map check decides.
	 */
	private void checkMonsters() {
		if (ServiceLocator.getGameService().isGuestMode())
			return;
		checkHomeMonsters();
	}
	
	/**
	 * Returns true while the visitor count does not exceed "totalMonsterCount". For example, a
	 * total of 5 with 5 visitors gives true.
	 */
	private boolean canAddMonster() {
		ArrayList<MapTouchStaff> visitors = ServiceLocator.getMap().getPersonController().getVisitorList();
		int maxVisitorsCount = (int)sEventDesc.get("totalMonsterCount");
		int visitorsCount = visitors.size();		
		ServiceLocator.getProfileState().getResourceManager().resourceCount("xmas_letter");
		
		return visitorsCount <= maxVisitorsCount;
	}
	
	/**
	 * Cancels any earlier batch and schedules count tasks on a fresh executor, the i-th one after
	 * i seconds. A count of zero or less schedules nothing but still replaces the executor.
	 */
	private void addMonsters(int count) {
		if (mMonstersAddExecutor != null) {
			try {
				mMonstersAddExecutor.shutdownNow();
			} catch (Exception e) {
                e.printStackTrace();
            }
		}
		mMonstersAddExecutor = new ScheduledThreadPoolExecutor(1);
		for (int i=0; i<count; i++) {
			mMonstersAddExecutor.schedule(new Runnable() {
				
				@Override
				public void run() {
					// If the player became a guest or left the home map, the whole remaining batch
					// is cancelled from inside the task.
					if (ServiceLocator.getGameService().isGuestMode() || ServiceLocator.getGameService().getCurrentMapIndex() != 0) {
						try {
							mMonstersAddExecutor.shutdownNow();
						} catch (Exception e) {
                            //do noting
                        }
						return;
					}
					// Map changes run on the GL thread. Capacity, guest mode and travel are
					// checked again there, since they can change between scheduling and running.
					CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
						@Override
						public void run() {
							ConfigService config = ServiceLocator.getGlobalConfig();
							PersonController pc = ServiceLocator.getMap().getPersonController();
							if (!canAddMonster())
								return;

							GameService gameService = ServiceLocator.getGameService();
							if (gameService.isGuestMode() || gameService.isGoing()) {
								return;
							}
							
							// A click is intercepted when the sledge building is absent, or when
							// it holds a present in state 1, and the matching alert is shown.
							// Otherwise the click refills the visitors and plays a sound.
							pc.addVisitor(sEventType, getRandomModel((HashMap<String, Object>)config.get("monsters")), null, new PersonController.PersonClickDelegate() {
								@Override
								public boolean onClick() {
                                    boolean interceptEvent = false;
                                    if(ServiceLocator.getMap().countBuildingsByName(sBuilding) == 0) {
                                        interceptEvent = true;
                                        showAlert(BUILD_BUILDING_FIRST);
                                    }

                                    if(ServiceLocator.getMap().getBuildings().get(sBuilding) != null &&
                                            ((SledgeBuilding) ServiceLocator.getMap().getBuildings().get(sBuilding)).getCurrentPresentState() == 1) {
                                        showAlert(TAKE_PRESENT_FIRST);
                                        interceptEvent = true;
                                    }

                                    if(!interceptEvent) {
                                        checkMonsters();

                                        SoundSystem.playSound(R.raw.upgrade);
                                    }

                                    // A true return tells the person controller the click was
                                    // consumed by an alert.
                                    return interceptEvent; //the event has been processed
                                }
							});
						}
					});
				}
			}, i * 1000, TimeUnit.MILLISECONDS);
		}
	}
	
	/**
	 * Tops visitors up to "totalMonsterCount": with 5 configured and 2 present, 3 are scheduled. A
	 * negative difference schedules none.
	 */
	private void checkHomeMonsters() {
		if (ServiceLocator.getGameService().getCurrentMapIndex() != 0)
			return;

		PersonController pc = ServiceLocator.getMap().getPersonController();
		int visitorsCount = pc.getVisitorList().size();
		int neededCount = (int)sEventDesc.get("totalMonsterCount")-visitorsCount;
		addMonsters(neededCount);
	}

	/**
	 * Returns one of "default0" through "default4", each equally likely.
	 */
	private static String getRandomModel(HashMap<String, Object> dict) {
		return String.format("default%d", mRandom.nextInt(5));
	}
	
	/**
	 * Adds one visitor at once, and only when the home map has none, the player is not a guest and
	 * capacity allows.
	 */
	private void addOneMonster() {
		if (ServiceLocator.getGameService().isGuestMode() || ServiceLocator.getGameService().getCurrentMapIndex() != 0 || !canAddMonster())
			return;

		PersonController pc = ServiceLocator.getMap().getPersonController();
		ArrayList<MapTouchStaff> visitors = pc.getVisitorList(); 
		HashMap<String, Object> monsters = (HashMap<String, Object>) ServiceLocator.getGlobalConfig().get("monsters");
		if (!(visitors.size() > 0)) {
			pc.addVisitor(sEventType, getRandomModel(monsters));
		}
	}

	/**
	 * Delegate callback from the person controller; it restocks through checkMonsters.
	 */
	@Override
	public void onAllDestroyed() {
		checkMonsters();
	}

	private void setupMonsterDelegate() {
		PersonController pc = ServiceLocator.getMap().getPersonController();
		pc.setVisitorDelegate(this);
	}

	/**
	 * Reports the current count of each of three holiday resources. Each entry is a map with type
	 * "resource", the resource name as subtype and its count as current, in a fixed order.
	 */
	@Override
	public ArrayList<HashMap<String,Object>> getStatus() {
		ArrayList<HashMap<String, Object>> result = new ArrayList<HashMap<String,Object>>();
		
		ArrayList<String> resources = new ArrayList<String>();
		resources.add("xmas_letter");
		resources.add("xmas_snowflake");
		resources.add("xmas_paper_angel");
		
		ResourceManager rm = ServiceLocator.getProfileState().getResourceManager();
		
		for (String name : resources) {
			HashMap<String, Object> r = new HashMap<String, Object>();
			r.put("type", "resource");
			r.put("subtype", name);
			r.put("current", rm.resourceCount(name));
			result.add(r);
		}
		
		return result;
	}
}
