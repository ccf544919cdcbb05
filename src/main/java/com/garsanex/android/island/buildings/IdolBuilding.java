/*
 * Models an idol that fills with energy and accepts money donations in exchange for a bonus.
 * Energy from digOut or addEnergy picks which configured state symbol is shown. Once unlocked and
 * activated, a click opens IdolWindow, and its donation callback is queued to the GL thread, where
 * onDonate charges money1, updates achievement counters, applies the "bonus_idol" bonus and shows
 * the drops. With high detail the drops appear after a 2.6 s animation, during which further
 * clicks are ignored. A badge marks an idol that is unlocked and activated but has never been
 * used, and the first donation removes it.
 */
package com.garsanex.android.island.buildings;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.LogManager;
import com.garsanex.android.common.TimeSource;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.activators.IdolActivator;
import com.garsanex.android.island.bonuses.Bonus;
import com.garsanex.android.island.bonuses.BonusDropItem;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.quest.QuestActivator;
import com.garsanex.android.island.services.ProfileStateSevice;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.IdolWindow;
import com.garsanex.android.island.ui.WindowUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;

public class IdolBuilding extends ActivatingBuilding implements AccumulatingEnergyBuilding {
	private int                      mUseCount;
	private int                      mEnergyCount;
	private boolean                  mIsUnlocked;
	private ArrayList<BonusDropItem> mDropItems;
	private boolean                  mIsAnimating;

	/**
	 * Reset window for the daily donation counter, compared with differences of
	 * TimeSource.timeStatic(); it is one day if that clock counts seconds.
	 */
	private static final int                       sDonateCountResetPeriod = 24 * 60 * 60;
	private              ScheduledThreadPoolExecutor mExecutor;
	private              double                      mDonateCounterTimestamp;

	public IdolBuilding(LogicMap map, String buildingId)
	{
		super(map, buildingId);
		mBadgeOffset = CGPoint.ccp(15, 15);
	}

	@Override
	public HashMap<String, Object> dictionary()
	{
		HashMap<String, Object> dict = super.dictionary();

		dict.put("mUseCount", Integer.valueOf(mUseCount));
		dict.put("mEnergyCount", Integer.valueOf(mEnergyCount));
		dict.put("mIsUnlocked", mIsUnlocked);
		dict.put("mDonateCounterTimestamp", Double.valueOf(mDonateCounterTimestamp));

		return dict;
	}

	@Override
	public void loadFromDictionary(HashMap<String, Object> dict)
	{
		super.loadFromDictionary(dict);

		// Each key is read only when present, so a save without it leaves the field at its
		// default.
		if (dict.containsKey("mUseCount"))
			mUseCount = (Integer) dict.get("mUseCount");

		if (dict.containsKey("mEnergyCount"))
			mEnergyCount = (Integer) dict.get("mEnergyCount");

		if (dict.containsKey("mIsUnlocked"))
			mIsUnlocked = (boolean) dict.get("mIsUnlocked");

		mDonateCounterTimestamp = AndroidHelpers.getDoubleValue(dict.get("mDonateCounterTimestamp"));

		updateSymbol();

		// The badge is restored only for an unlocked, activated idol that has never received a
		// donation, and never in guest mode.
		if (mIsUnlocked && mIsActivated && mUseCount == 0 && !ServiceLocator.getGameService().isGuestMode())
		{
			ServiceLocator.getGameService().runOnGlThread(new Runnable() {
				@Override
				public void run()
				{
					addBadge();
				}
			});
		}
	}

	public void digOut()
	{
		mEnergyCount++;

		// the symbol only changes when a whole state's worth of energy is reached
		if (mEnergyCount % energyPerState() == 0)
			updateSymbol();

	}

	public void addEnergy(int energy)
	{
		mEnergyCount += energy;
		// Always refreshed, because a jump such as 8 to 23 can skip past a multiple that digOut's
		// modulo check would need.
		updateSymbol();
	}

	public boolean isDiggedOut()
	{
		// True once the last symbol is reached: with energyPerState 10 and four symbols, that is
		// 10 × 3 = 30 energy.
		return mEnergyCount >= energyPerState() * (stateSymbols().size() - 1);
	}

	/**
	 * Earliest time in milliseconds at which the locked sound may play again; -1 lets the first
	 * click play it.
	 */
	long soundTimeout = -1;

	@Override
	public void onClick()
	{
		if (!mIsActivated) {
			long now = System.currentTimeMillis();
			// Throttles the locked sound to at most once every 5000 ms.
			if (now > soundTimeout) {
				SoundSystem.playSound(R.raw.idol_locked);
				soundTimeout = now + 5000L;
			}
		}
		if (mIsUnlocked)
			super.onClick();
	}

	private void onDonate(long amount)
	{
		final ProfileStateSevice profileState = ServiceLocator.getProfileState();

		// If the balance cannot cover the amount, only the alert is shown and no state changes.
		if (!profileState.canApplyMoney1(-amount)) {
			WindowUtils.showNotEnoughMoneyAlert(0);
			return;
		}

		profileState.applyMoney1(-amount);
		LogManager.instance().logEvent("event_idol_donate_money", "money1", amount);

		AchievementsLogic.sharedLogic().setValue(amount, "idol_applied_money1");
		AchievementsLogic.sharedLogic().addValue(amount, "idol_summ_applied_money1");

		long counterVal = AchievementsLogic.sharedLogic().valueForCounter("idol_donate_count");

		// With a last reset at 100000 and a current time of 190000, the gap is 90000 > 86400, so
		// the counter restarts and is written as 1.
		if (TimeSource.timeStatic() - mDonateCounterTimestamp > sDonateCountResetPeriod) {
			mDonateCounterTimestamp = TimeSource.timeStatic();
			counterVal = 0;
		}
		AchievementsLogic.sharedLogic().setValue(counterVal + 1, "idol_donate_count");

		Bonus bonus = Bonus.makeBonus("bonus_idol");
		mDropItems = ServiceLocator.getBonuses().applyBonus(bonus);
		mUseCount++;

		// Only the first donation removes the badge.
		if (mUseCount == 1)
		{
			CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
				@Override
				public void run()
				{
					removeBadge();
					ServiceLocator.getGameService().setAlbert();
				}
			});
		}

		AchievementsLogic.sharedLogic().addValue(1, "idol_use_count_reload");
		AchievementsLogic.sharedLogic().setValue(mUseCount, "idol_use_count");

		// High detail delays the drops until the animation ends. Otherwise they appear
		// immediately.
		if (ServiceLocator.getGraphicsService().isHiDetailed())
			animate();
		else
			showDropItems();

		SoundSystem.playSound(R.raw.idol_active);
	}

	private HashMap<String, Object> idolConfig()
	{
		return (HashMap<String, Object>) ServiceLocator.getGlobalConfig().get("idol");
	}

	private int energyPerState()
	{
		return (int) idolConfig().get("energyPerState");
	}

	private ArrayList<String> stateSymbols()
	{
		return (ArrayList<String>) idolConfig().get("stateSymbols");
	}

	private void updateSymbol()
	{
		final ArrayList<String> idolStateSymbols = stateSymbols();
		// Clamped to the last symbol: with energyPerState 10 and four symbols, 25 energy gives
		// index 2 and 50 gives min(5, 3) = 3.
		int stateIndex = Math.min(mEnergyCount / energyPerState(), idolStateSymbols.size() - 1);
		setSymbol(idolStateSymbols.get(stateIndex));
	}

	private void animate()
	{
		setSymbol("idol_animated");
		mIsAnimating = true;
		// A single-thread executor fires once after 2600 ms. It queues the finishing work on the
		// GL thread and then shuts itself down.
		final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
		mExecutor = executor;
		executor.schedule(new Runnable() {
			@Override
			public void run()
			{
				CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
					@Override
					public void run()
					{
						showDropItems();
						updateSymbol();
						mIsAnimating = false;
						mExecutor = null;
					}
				});
				executor.shutdown();
			}
		}, 2600L, TimeUnit.MILLISECONDS);
	}

	@Override
	public void removeSelf()
	{
		// Stops a pending animation task so it does not show drops after the building is removed.
		ScheduledThreadPoolExecutor executor = mExecutor;
		if (executor != null) {
			try {
				executor.shutdownNow();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected QuestActivator createActivator()
	{
		return new IdolActivator(this);
	}

	@Override
	public void activatedClick()
	{
		// Ignores clicks while the donation animation runs.
		if (mIsAnimating)
			return;

		if (mUseCount == 0) {
			// Removing before adding keeps a single badge.
			ServiceLocator.getGameService().runOnGlThread(new Runnable() {
				@Override
				public void run()
				{
					removeBadge();
					addBadge();
				}
			});
		}

		IdolWindow.show(new IdolWindow.IdolWindowDelegate() {
			@Override
			public void onDonale(long amount)
			{
				final long value = amount;
				CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
					@Override
					public void run()
					{
						onDonate(value);
					}
				});
			}
		});
	}

	@Override
	public boolean canBeCleaned()
	{
		// Like the other overrides returning false below, this locks the idol out of the ordinary
		// building actions.
		return false;
	}

	@Override
	public boolean canDestroy()
	{
		return false;
	}

	@Override
	public boolean canUpgrade()
	{
		return false;
	}

	@Override
	public boolean needShowInfo()
	{
		return false;
	}

	@Override
	public boolean canPay()
	{
		return false;
	}

	@Override
	public boolean canMove()
	{
		return false;
	}

	@Override
	public boolean canWarehouseStore()
	{
		return false;
	}

	public void setIsUnlocked(boolean isUnlocked)
	{
		mIsUnlocked = true;
	}

	@Override
	public int getEnergyCount()
	{
		return mEnergyCount;
	}

	public void activate()
	{
		// Sets the activated flag immediately. The pulsing badge is added later on the GL thread.
		mIsActivated = true;

		ServiceLocator.getGameService().runOnGlThread(new Runnable() {
			@Override
			public void run()
			{
				addPulseBadge();
			}
		});
	}

	public boolean isActivate()
	{
		return mIsActivated;
	}

	protected void showDropItems()
	{
		if (mDropItems != null) {
			CGPoint position = spr.getPosition();
			CGSize size = spr.getContentSize();
			// Drops appear at the sprite's centre. Clearing the list makes a second call a no-op.
			position = CGPoint.ccp(position.x + size.width / 2, position.y + size.height / 2);
			_map.showBonuses(mDropItems, position);
			mDropItems = null;
		}
	}

	public int getUsedCount()
	{
		return mUseCount;
	}
}
