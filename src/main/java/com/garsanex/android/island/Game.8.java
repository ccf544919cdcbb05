package com.garsanex.android.island;

import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;
import android.view.KeyEvent;
import com.garsanex.android.common.LogManager;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.TimeSource;
import com.garsanex.android.common.gps.GpsHelper;
import com.garsanex.android.common.notify.NotificationHelper;
import com.garsanex.android.common.notify.NotificationProhibitionSystem;
import com.garsanex.android.island.bonuses.PurchaseBonus;
import com.garsanex.android.island.contracts.Contract;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.minigame.match3.Match3Scene;
import com.garsanex.android.island.minigame.splash.SplashScene;
import com.garsanex.android.island.network.Event;
import com.garsanex.android.island.pvp.PvP;
import com.garsanex.android.island.services.GameService;
import com.garsanex.android.island.services.MapObjectInfoService;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.social.IslandSocialManager;
import com.garsanex.android.island.ui.WindowUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;

public class Game implements AchievementsLogic.AchievementsDelegate, GameService {

	private LogicMap mCurrentMap;
	private long mTimer;
	int lastMarathon;

	private GpsHelper mGpsHelper;
	private NotificationHelper mNotifyHelper;
    private IslandSocialManager _socialManager;

	private HashMap<String, GameService.NotificationTask> tasks = new HashMap<String, GameService.NotificationTask>();
	private HashMap<String, PurchaseBonus> mPurchaseBonuses;

	private boolean _needUploadSave;
	private boolean mGameStarted;

	private ScheduledThreadPoolExecutor mExecutor;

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

    private boolean _isGuestMode = false;

    public void onResume() {
		NotificationCenter.defaultCenter().postNotification("NotifyGameResumed", null, null);
        checkForMarathon();
		mNotifyHelper.cancelAll();
		mNotifyHelper.enablePush(false);
        mCurrentMap.onResume();
	}

	@Override
	public void addNotifcationTask(String name, GameService.NotificationTask task) {
		tasks.put(name, task);
	}

	@Override
	public void removeTask(String name) {
		tasks.remove(name);
	}

	/**
	 * Runs on pause. Builds local notifications from current game state, runs every registered
	 * task, then turns push back on; onResume cancels them all and disables push, so notifications
	 * only exist while the game is in the background.
	 */
	private void scheduleNotifications() {
		Resources res = CCDirector.sharedDirector().getActivity().getResources();
		final String tickerText = res.getString(R.string.notify_tickerText);

		//Отправка pvp пушей
		for (final PvP lPvP: ServiceLocator.getPvPManger().getPvPs()){


			// Remaining time in milliseconds until the stored PvP notification time; a zero or
			// past time gives dif <= 0 and no task.
			final long dif =  ServiceLocator.getPvPManger().getPvP(lPvP.getId()).getNotificationTime() - System.currentTimeMillis();

			if(dif > 0){

				GameService.NotificationTask task = new GameService.NotificationTask() {
					@Override
					public void schedule(NotificationHelper helper) {
						// The stored time is reset to 0 once the notification is scheduled, so the
						// next pause does not schedule it again unless a new time is set.
						if(lPvP != null){lPvP.setNotificationTime(0L);};
						final Resources res = CCDirector.sharedDirector().getActivity().getResources();
						final String tickerText = res.getString(R.string.notify_tickerText);
						HashMap<String, Object> notification = helper.getNotificationByType("pvp_battle");
						// Fallback id "1" is only used when lPvP is null; the title and text
						// string ids are the notification's base ids with the PvP id appended.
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

				// Both PvP iterations register under the same key, so with several PvPs only the
				// last one's task survives in the map.
				ServiceLocator.getGameService().addNotifcationTask("pvpNotification", task);
			}

            final String id = (String) ((HashMap) StaticInfo.instance().getPvP().get(lPvP.getId())).get("pvpEnergy");
            final long timeTillRefillEnergy = ServiceLocator.getProfileState().timeTillRefillPvPEnergy(id);
            final int refillPeriod = ServiceLocator.getProfileState().refillPvPEnergyPeriod(id);

            // One less than the missing energy, because the first unit arrives after
            // timeTillRefillEnergy and each remaining unit takes one refillPeriod. Example: max
            // 10, current 7, 30 s to next, period 600 s gives (30 + 2 * 600) * 1000 = 1,230,000
            // ms. At full energy the result is negative and nothing is scheduled.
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


                ServiceLocator.getGameService().addNotifcationTask("pvpNotification_energy", task);
            }


        }

        // Напоминание в игроке на земной части
        long timeToGamerEnergyRefill = ServiceLocator.getProfileState().timeTillRefillMinigameEnergy();
        long energy = ServiceLocator.getProfileState().maxMinigameEnergy() -
                ServiceLocator.getProfileState().getMinigameEnergy() - 1;
        // Minigame energy refills one unit every 600 seconds; the same full-refill formula as the
        // PvP energy above applies.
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

            ServiceLocator.getGameService().addNotifcationTask("gamer_notify_task", task);
        }


		// нет туристов
		HashMap<String, Object> notification = mNotifyHelper.getNotificationByType("tourists_missing");
		String content = Game.getStringById((String) notification.get("title"));
		String description = Game.getStringById((String) notification.get("text"));
        if(NotificationProhibitionSystem.isLocalNotificationOn(9)) {
            // Repeats every 72,000,000 ms, which is 20 hours, starting 20 hours from now.
            mNotifyHelper.scheduleLocalNotificationPeriod(tickerText, NotificationHelper.notificationIcon(), content, description,
                    72000000L, 72000000L);
        }

        final TutorialController tutor = TutorialController.sharedController();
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
                        // Delay of 1 ms, so the reminder fires almost as soon as the game goes to
                        // the background while the tutorial is unfinished.
                        helper.scheduleLocalNotification(tickerText, NotificationHelper.notificationIcon(), content, description, 1);
                    }
                }
            };

            ServiceLocator.getGameService().addNotifcationTask("tutorial_incomplete", task);
        }

        for (Event ev: ServiceLocator.getEvents().eventsByStatus(0)) {
            ev.scheduleNotification();
        }

		ArrayList<Building> allBuildings = getCurrentMap().allBuildings();
		// Iterates a shallow copy of the building list.
		ArrayList<Building> hopeBuildings = (ArrayList<Building>)allBuildings.clone();
		double buildingsReadyTime = 0;
		for (Building building: hopeBuildings) {
			int status = building.status();

			// Keeps the largest restTime among bucks buildings whose status is 0, so one
			// notification fires when the last of them is ready; restTime is in seconds and is
			// converted to milliseconds below.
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
        // lastMarathon is in seconds; the marathon becomes available 86400 seconds (24 h) after
        // it. A past time gives a negative delay.
        long timeTillRefill = lastMarathon + 86400 - (long) TimeSource.timeStatic();
        if(NotificationProhibitionSystem.isLocalNotificationOn(6)) {
            mNotifyHelper.scheduleLocalNotification(tickerText, NotificationHelper.notificationIcon(), content, description, timeTillRefill * 1000);
        }

		////////////////////start of contracts//////////////////////
		HashMap<String, Object> contractsList = ServiceLocator.getContratsManager().getContracts();
		ArrayList<Contract> listofContacts = new ArrayList<Contract>();

		for(String key : contractsList.keySet()){

			ArrayList<Contract> bc1 = ServiceLocator.getContratsManager().getBuildingContracts(key);


			for (Contract cont: bc1){

				if(cont.getStatus() == 1){
					listofContacts.add(cont);
				}
			}
		}


		// Sorts active contracts by time left, soonest first. Both sides use the same current
		// time, so the result depends only on start time plus duration.
		Collections.sort(listofContacts, new Comparator<Contract>() {
			@Override
			public int compare(Contract t1, Contract t2) {
				long time = (long)TimeSource.timeStatic();

				// getStartTime is in milliseconds and getDuration in seconds; dividing by 1000
				// first truncates to whole seconds before the delay is converted back to
				// milliseconds.
				long expireTime1 = (t1.getStartTime()/1000 + t1.getDuration() - time)*1000;
				long expireTime2 = (t2.getStartTime()/1000 + t2.getDuration() - time)*1000;

				return -((expireTime2 - expireTime1 > 0) ? 1 : ((expireTime2 - expireTime1 == 0) ? 0 : -1));
			}
		});


		for (int i=0; i< listofContacts.size(); i++) {

			Contract c = listofContacts.get(i);

			// The contract that ends last gets the "last_contract" text; all earlier ones get the
			// per-contract text with the first outgoing resource name filled in.
			boolean isLast = (i == (listofContacts.size()-1));

			HashMap<String, Object> nt1 = mNotifyHelper.getNotificationByType("last_contract");

			if(!isLast){
				nt1 = mNotifyHelper.getNotificationByType("contract");
			}

			String title = Game.getStringById((String) nt1.get("title"));

			String textBody = Game.getStringById((String) nt1.get("text"));

			if(!isLast){

				ArrayList<HashMap<String, Object>> resources = ServiceLocator.getContratsManager().getOutcomingResources(c.getId());

				if (resources != null && resources.size() > 0){
					String resName = Game.getStringById("resource_"+(String)resources.get(0).get("name"));
					textBody = String.format(textBody, resName);
				}

			}


			long time = (long)TimeSource.timeStatic();

			long expireTime = (c.getStartTime()/1000 + c.getDuration() - time)*1000;

			// Type 13 enables contract notifications at all; when type 14 is also on, only the
			// last contract is announced.
			boolean shouldSend = NotificationProhibitionSystem.isLocalNotificationOn(13) &&
								(!NotificationProhibitionSystem.isLocalNotificationOn(14) || isLast);


			if(shouldSend) {
				mNotifyHelper.scheduleLocalNotification(tickerText, NotificationHelper.notificationIcon(), title, textBody, expireTime);
			}
		}

		////////////////////end of contracts//////////////////////

		for (GameService.NotificationTask task: tasks.values()) {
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

	public void onDestroy() {
        mNotifyHelper.unbind();
		LogManager.instance().onDestroy();
        _socialManager.onDestroy();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (GpsHelper.isGpsEnabled())
			mGpsHelper.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public NotificationHelper getNotificationHelper() {
		return mNotifyHelper;
	}

	@Override
	public void checkNeedUploadSave() {
		// Upload waits until the game has started; the flag is cleared first so a later request
		// during the upload triggers another one.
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
        int counter = (int) AchievementsLogic.sharedLogic().valueForCounter(key);
        return counter;
    }

    private boolean checkAnyBuildingsIgnoring(Set<String> achiBuildings, Set<String> goldBuildings){
        for(String building : achiBuildings){
            // Golden buildings are skipped here; every other achievement building needs at least
            // one built. An empty set returns true.
            if(!goldBuildings.contains(building) && !(countObjects(building) >= 1)){
                return false;
            }
        }
        return true;
    }

    /**
     * True only when every building in achiBuildings exists and, when given, none of
     * withoutBuildings exists.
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

    @Override
    public void onCounterChanged(String key, long value) {
        // Only reacts to "count_now_" counters, the prefix countObjects reads; the length check
        // avoids substring failing on short keys.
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

    @Override
	public void onAchievement(String key, AchievementsLogic.AchievementInfo info) {
		WindowUtils.showAchievement(key);
        int exp = info.exp;
        int money1 = info.money1;
        int money2 = info.money2;

        // A positive buff multiplies exp and money1; money2 is never scaled. The float product is
        // truncated back to int.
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
			LogManager.instance().logEvent("egr", "type", "achievement", "itemId", key, "cost", -money2);
			ServiceLocator.getProfileState().applyMoney2(money2);
        }

        int commonAchievementsDone = AchievementsLogic.sharedLogic().receivedCommonAchievements().size();
        int totalCommonAchievements = AchievementsLogic.sharedLogic().commonAchievementCounts();
        // Thresholds leave out a few achievements from the total. Example: with 40 common
        // achievements, levels need 9, 18.5, 28.5 and 39 done.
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


	public boolean onKey(final int keyCode, KeyEvent event) {

		// While touch dispatch is off, keys are consumed and ignored.
		if (!CCTouchDispatcher.sharedDispatcher().getDispatchEvents())
			return true;

		// In placing mode only Back is handled, cancelling placement on the GL thread; other keys
		// go to the system.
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
                        // Checked again on the GL thread because guest mode can change before the
                        // queued runnable runs.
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
                // An open minigame gets Back first; the exit prompt appears only when it reports
                // the key handled.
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

			// Back is always reported as consumed, so the system never closes the activity
			// directly.
			result = true;
        }
		
		return result;
	}

    @Override
    public void runOnGlThread(Runnable runnable) {
        CCDirector.sharedDirector().getOpenGLView().queueEvent(runnable);
    }

    @Override
	public LogicMap getCurrentMap() {
		return mCurrentMap;
	}

    @Override
	public void setPurchaseBonuses(HashMap<String, PurchaseBonus> purchaseBonuses) {
		mPurchaseBonuses = purchaseBonuses;
	}

    @Override
	public HashMap<String, PurchaseBonus> getPurchaseBonuses() {
		return mPurchaseBonuses;
	}

	/**
	 * Called once per second by the executor thread. The counter is clamped at 0, so every later
	 * tick also lands on 0 and posts another UI runnable until the executor is shut down.
	 */
	private void updateTimer() {
		mTimer = Math.max(mTimer - 1, 0);
		if (mTimer == 0) {
            CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The flag is volatile because it is written by startTimer/stopTimer on the
                    // caller's thread and read here on the UI thread. If it is still set when the
                    // two minutes run out, throwing on the UI thread ends the app deliberately;
                    // stopTimer clears the flag to prevent this.
                    if(_needCrashApp_SwitchIslandTimerIsOver) {
                        _needCrashApp_SwitchIslandTimerIsOver = false;
                        throw new InvalidStateException("SwitchIslandPartPeriodIsOver");
                    } else {
                        try{
                            // Only reached when stopTimer already cleared the flag. Shutting down
                            // here stops the repeating ticks; mExecutor may already be null after
                            // stopTimer, which the catch absorbs.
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

    private volatile boolean _needCrashApp_SwitchIslandTimerIsOver = false;

	/**
	 * Arms a two-minute countdown: mTimer counts seconds, 2 * 60 = 120 ticks of 1000 ms each, with
	 * the first tick one second after scheduling. Each call creates a new single-thread executor
	 * without shutting down an earlier one.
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

    private void stopTimer() {
        // Logs the elapsed seconds, e.g. mTimer 45 gives 120 - 45 = 75 seconds since startTimer.
        Log.e("Timer", String.valueOf(120 - mTimer));
        // Cleared before shutdown so that a tick already posted to the UI thread takes the quiet
        // branch instead of throwing.
        _needCrashApp_SwitchIslandTimerIsOver = false;
        try{
            mExecutor.shutdownNow();
            mExecutor = null;
        } catch (Exception e){
            e.printStackTrace();
        }
    }

}
