/*
 * Runs a memory-style matching game with walkers spawned at the pier, where the two walkers of
 * each pair share a tag and a hidden badge. Walkers are created in man/woman pairs, registered as
 * clickable persons and counted in mActiveCount, whose changes are reported to the delegate. The
 * first tap costs one energy and opens a badge for OPEN_BADGE_PERIOD seconds; a second tap opens
 * another, and matching tags remove both with a flying-badge effect, while a mismatch closes both
 * after SECOND_BADGE_DELAY seconds. Timers run on a one-thread executor and hand their work to the
 * GL thread. A walker that leaves is replaced by one with the same tag and sex, and checkWalkers
 * respawns the set when the last pair is matched or nobody is left.
 */
package com.garsanex.android.island.persons;

import android.util.Log;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.CallFuncDelegate;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.buildings.PierBuilding;
import com.garsanex.android.island.map.MapTouchDelegate;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.Effects;
import com.garsanex.android.island.ui.WindowUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.actions.instant.CCCallFuncN;
import org.cocos2d.actions.instant.CCCallFuncND;
import org.cocos2d.actions.interval.CCMoveTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;

public class PairBadgeWalkerSystem
{

	public final static int SECOND_BADGE_DELAY = 1;
	public final static int OPEN_BADGE_PERIOD = 10;

	/**
	 * Walker count spawned by checkWalkers when no active count is left to reuse.
	 */
	private int mCount;
	/**
	 * Badge names indexed by tag number; a pair with tag k hides mBadges[k].
	 */
	private ArrayList<String> mBadges;
	/**
	 * Badge every walker shows while its hidden badge is closed.
	 */
	private String mNormalBadge;
	/**
	 * Walkers currently counted as on the map; kept at zero or above by setActiveCount.
	 */
	private int mActiveCount;
	/**
	 * Walker opened by the first tap, or null when no badge is open.
	 */
	public PairWalker mWalker1;
	public PairWalker mWalker2;
	/**
	 * Holds the pending close or respawn timer; it is shut down before most reschedules so that a
	 * stale timer cannot close badges opened later.
	 */
	private ScheduledThreadPoolExecutor mExecutor;
	private WalkerDelegate mDelegate;
	/**
	 * Walkers owned by the system; addWalker does not add to it, its callers do.
	 */
	private ArrayList<PairWalker> mWalkers;
	
	public PairBadgeWalkerSystem(int count, ArrayList<String> badges, String normal, int activeCount, WalkerDelegate delegate)
	{
		mCount = count;
		mBadges = badges;
		mNormalBadge = normal;
		mWalkers = new ArrayList<PairWalker>();
		mActiveCount = activeCount;
		mDelegate = delegate;
	}
	
	/**
	 * count is a number of walkers, so count/2 pairs are made and tags cycle through the badges:
	 * with 3 badges and count 8 the tags are 0, 1, 2, 0. mBadges must not be empty, since k is
	 * taken modulo its size.
	 */
	private void addWalkers(int count)
	{
		if (count == 0)
			return;
		if (count % 2 != 0)
		{
			Log.v(this.getClass().getName(), "trying to add odd number of walkers!");
			return;
		}
		
		for (int i=0; i<count/2; i++) {
			int k = i % mBadges.size();
			addPair(k, mBadges.get(k));
		}
	}

	/**
	 * The first walker is a man and the second is not; if the second can't be placed, the first is
	 * undone so that no lone half-pair stays counted.
	 */
	protected void addPair(int tag, String badge)
	{
		PairWalker walker1 = addWalker(String.valueOf(tag), badge, true);
		if (walker1 != null)
		{
			PairWalker walker2 = addWalker(String.valueOf(tag), badge, false);
			if (walker2 == null)
			{
				removeWalker(walker1);
			}
			else
			{
				mWalkers.add(walker1);
				mWalkers.add(walker2);
			}
		}
		
	}
	
	/**
	 * Undoes everything addWalker did and decrements the active count, which setActiveCount keeps
	 * from going below zero.
	 */
	private void removeWalker(PairWalker walker)
	{
		walker.removeSelf();
		ServiceLocator.getMap().getPersonController().removeClickablePerson(walker);
		mWalkers.remove(walker);
		setActiveCount(mActiveCount-1);
	}
	
	/**
	 * Returns null, counting nothing, when there is no "pier" building or the walker gets no
	 * initial beach path or can't take its first 0.1 step.
	 */
	private PairWalker addWalker(final String tag, String badge, boolean isMan)
	{
		final PierBuilding pierBuilding = (PierBuilding)ServiceLocator.getMap().getBuildings().get("pier");
		if (pierBuilding != null)
		{
			
			final PairWalker walker = new PairWalker(pierBuilding.getMap(), pierBuilding, isMan);
			if(!walker.genInitialPath() || !walker.step(0.1f))
			{
				Log.e(this.getClass().getName(), "could not add walker!");
				return null;
			}
			walker.setBadge(mNormalBadge);
			walker.setTag(String.valueOf(tag));
			walker.setSecondBadge(badge);
			// Routes the walker's taps and removal requests back to this system.
			walker.setDelegate(new MapTouchDelegate() {
				
				@Override
				public void onTouch() {
					onWalkerTouch(walker);
				}
				
				@Override
				public void onShouldBeRemoved() {
					onWalkerRemove(walker);
				}
			});
			ServiceLocator.getMap().getPersonController().addClickablePerson(walker);
			setActiveCount(mActiveCount + 1);
			return walker;
		}

		return null;
	}
	//=====================================================================//
	// clicks
	//=====================================================================//
	private void onWalkerTouch(PairWalker walker) 
	{
		// The delegate can veto a tap; without a delegate every tap proceeds.
		boolean result = mDelegate != null ? mDelegate.onClick() : true;
		if (result)
		{
			if (mWalker1 != null)
				onSecondClick(walker);
			else
				onFirstClick(walker);
		}
	}
	
	/**
	 * Without energy, only the alert is shown and no state changes.
	 */
	protected void onFirstClick(final PairWalker walker)
	{
		if (ServiceLocator.getProfileState().tryToApplyEnergy(-1))
		{
			mWalker1 = walker;
			
			SoundSystem.playSound(R.raw.badge_rotate);
			
			walker.swapBadges();
			
			// Cancels any earlier timer so it can't close this newly opened badge before its 10
			// seconds are up.
			if (mExecutor != null)
				mExecutor.shutdownNow();
			mExecutor = new ScheduledThreadPoolExecutor(1);
			mExecutor.schedule(new Runnable() {
				
				@Override
				public void run()
				{
					// Hands the close to the GL thread so badge sprites are changed there rather
					// than on the timer thread; it is skipped if a match or reset has already
					// cleared mWalker1.
					ServiceLocator.getGameService().runOnGlThread(new Runnable()
					{
						@Override
						public void run()
						{
							if (mWalker1 != null)
							{
								mWalker1.swapBadges();
								mWalker1 = null;
							}
						}
					});
				}
			}, PairBadgeWalkerSystem.OPEN_BADGE_PERIOD, TimeUnit.SECONDS);
		}
		else
		{
			WindowUtils.showNotEnoughActionEnergyAlert();
		}
	}
	
	protected void onSecondClick(final PairWalker walker)
	{
		// Tapping the already open walker does nothing.
		if (mWalker1 == walker)
			return;

		if (mWalker2 == null)
		{
			mWalker2 = walker;
			
			walker.swapBadges();
			SoundSystem.playSound(R.raw.badge_rotate);
			
			checkForPair();
		}
		else
		{
			mExecutor.shutdownNow();
			mExecutor = null;
			mWalker1.swapBadges();
			mWalker1 = null;
			mWalker2.swapBadges();
			mWalker2 = null;
			onFirstClick(walker);
		}
	}

	private void checkForPair()
	{
		// Equal tags mean the same pair, so the pending close is cancelled and the pair is
		// resolved.
		if (mWalker1.getTag().equals(mWalker2.getTag()))
		{
			mExecutor.shutdownNow();
			onPairClicked();
		}
		else
		{
			// A mismatch replaces the 10-second close with a 1-second close of both badges.
			mExecutor.shutdownNow();
			mExecutor = new ScheduledThreadPoolExecutor(1);
			mExecutor.schedule(new Runnable() {
				
				@Override
				public void run() 
				{
					ServiceLocator.getGameService().runOnGlThread(new Runnable() 
					{
						@Override
						public void run() 
						{
							if (mWalker1 != null)
							{
								mWalker1.swapBadges();
								mWalker1 = null;
							}
							if (mWalker2 != null)
							{
								mWalker2.swapBadges();
								mWalker2 = null;
							}
						}
					});
					
				}
			}, SECOND_BADGE_DELAY, TimeUnit.SECONDS);
		}
	}
	
	private void onPairClicked()
	{
		// Computed before removal: with mActiveCount 2, 2 - 2 = 0 marks the last pair.
		final boolean isLast = (mActiveCount-2<=0);
		HashMap<String, Object> effectData = new HashMap<String, Object>();
		effectData.put("effect", "bomb");
		effectData.put("effectImage", "icons/" + ServiceLocator.getProfileState().getResourceManager().resourceIcon("xmasstar"));
		// Must run before removeWalker, because showPairEffect reads both walkers' second badges
		// and removeSelf would drop them.
		showPairEffect(effectData);
		
		if (mDelegate != null)
		{
			// The delegate gets the second walker while it is still on the map.
			mDelegate.onPairClicked(isLast, mWalker2);
		}

		removeWalker(mWalker1);
		removeWalker(mWalker2);
		mWalker1 = null;
		mWalker2 = null;
		
		if (isLast)
		{
			// The last pair gone, checkWalkers respawns the set 3000 ms later on the GL view's
			// event queue.
			mExecutor = new ScheduledThreadPoolExecutor(1);
			mExecutor.schedule(new Runnable() {
				
				@Override
				public void run() {
					CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
						
						@Override
						public void run() {
							checkWalkers();					
						}
					});
				}
			}, 3000, TimeUnit.MILLISECONDS);
		}
		
		SoundSystem.playSound(R.raw.pair_clicked);
	}
	//=====================================================================//
	// after walker removing
	//=====================================================================//
	private void onWalkerRemove(PairWalker walker) 
	{
		Log.v(this.getClass().getName(), "onWalkerRemove");
		String tag = walker.getTag();
		int tagNum = AndroidHelpers.getIntValue(tag);
		boolean isBoy = walker.isMan();
		PairWalker newWalker = addWalker(tag, mBadges.get(tagNum), isBoy);
		if (mWalkers.remove(walker))
			setActiveCount(mActiveCount-1);
		if (newWalker != null)
		{
			mWalkers.add(newWalker);
		}
		else
		{
			Log.v(this.getClass().getName(), "can't replace walker!");
			// No replacement and nobody left counted: the whole set is rebuilt.
			if (mActiveCount<=0)
			{
				checkWalkers();
			}
		}
	}

	//=====================================================================//
	// all over
	//=====================================================================//
	public void checkWalkers()
	{
    	removeAllWalkers();
    	int count = mCount;
    	if (mActiveCount != 0){
        	count = mActiveCount;
    	}
    	setActiveCount(0);
    	addWalkers(count);
	}
	
	/**
	 * Negative values become zero, and the delegate is told only when the value really changes.
	 */
	public void setActiveCount(int count)
	{
		if (count < 0)
			count = 0;
		
		if (count == mActiveCount)
			return;
		
		mActiveCount = count;
		if (mDelegate != null)
			mDelegate.onActiveCountChange(count);
	}
	
	/**
	 * Works on a copy, because removeWalker shrinks mWalkers during the loop; the contains check
	 * skips walkers already gone.
	 */
	public void removeAllWalkers()
	{
		ArrayList<PairWalker> walkers = new ArrayList<PairWalker>();
		walkers.addAll(mWalkers);
		for(PairWalker walker : walkers)
		{
			if (mWalkers.contains(walker))
				removeWalker(walker);
		}
		mWalker1 = null;
		mWalker2 = null;
	}
	//=====================================================================//
	// effects
	//=====================================================================//
	private void showPairEffect(final HashMap<String, Object> effectData)
	{
		CCSprite badge1 = mWalker1.getSecondBadge();
		CCSprite badge2 = mWalker2.getSecondBadge();
		
		CGPoint pos1 = badge1.getPosition();
		CGPoint pos2 = badge2.getPosition();
		
		final CGPoint center = CGPoint.ccpMidpoint(pos1, pos2);
		
		badge1.stopAllActions();
		badge2.stopAllActions();
		
		// Resets any half-finished flip so both badges fly at full size.
		badge1.setScale(1);
		badge2.setScale(1);
		
		badge1.setPosition(pos1);
		badge2.setPosition(pos2);
		
		// Detaches the sprites and clears the walkers' references; the local references keep the
		// sprites, which are re-added to the status_layer sheet so they outlive the walkers.
		mWalker1.removeSecondBadge();
		mWalker2.removeSecondBadge();
		
		ServiceLocator.getGraphicsService().getSheetProvider("status_layer").getSpriteSheet(badge1.getTexture()).addChild(badge1);
		ServiceLocator.getGraphicsService().getSheetProvider("status_layer").getSpriteSheet(badge2.getTexture()).addChild(badge2);
		
		float time = CGPoint.ccpDistance(pos1, center)/700;
		CCMoveTo action1 = CCMoveTo.action(time, center);
		CCMoveTo action2 = CCMoveTo.action(time, center);
		
		CCCallFuncN removeCall = CCCallFuncN.action(new CallFuncDelegate() {
			
			@Override
			public void invoke(Object param) {
				onRemoveBadges(param);
			}
		}, "invoke");
		
		CCCallFuncND effectCall = CCCallFuncND.action(new CallFuncDelegate() {
			
			@Override
			public void invoke(Object param, Object data) {
				onShowEffects(param, data);
			}
		}, "invoke", effectData);
		
		CCSequence sequence = CCSequence.actions(action1, removeCall);
		// The first badge just disappears on arrival; the second also triggers the effect at its
		// arrival point.
		CCSequence sequenceBomb = CCSequence.actions(action2,removeCall,effectCall);
		
		badge1.runAction(sequence);
		badge2.runAction(sequenceBomb);
	}
	
	/**
	 * Removes a flown badge sprite from the status_layer sheet once it reaches the center.
	 */
	public void onRemoveBadges(Object sender)
	{
		CCSprite sprite = (CCSprite)sender;
		
		ServiceLocator.getGraphicsService().getSheetProvider("status_layer").getSpriteSheet(sprite.getTexture()).removeChild(sprite, true);
	}
	
	@SuppressWarnings("unchecked")
	public void onShowEffects(Object sender, Object data)
	{
		CCNode node = (CCNode)sender;
		if( data != null )
		{
			HashMap<String, Object> effectData = (HashMap<String, Object>)data;
			String effect = (String)effectData.get("effect");
			String effectImage = (String)effectData.get("effectImage");
			if( effect != null )
			{
				if( effect.equals("heart"))
					Effects.heartShine(node.getPositionRef());
				else if( effect.equals("bomb"))
					Effects.bombShine(node.getPositionRef(), effectImage);			
			}
		}
	}
	
	
	
	//=====================================================================//
	// WalkerDelegate
	//=====================================================================//
	public static interface WalkerDelegate 
	{
		void onActiveCountChange(int count);
		boolean onClick();
		void onPairClicked(boolean isLast, PairWalker walker);
	}
}
