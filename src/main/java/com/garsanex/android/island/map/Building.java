/*
 * Models one building on the island map as a timed state machine. Its state code and the
 * TimeSource timestamp at which that state began drive the rest: update() compares elapsed time
 * with the duration for the current state, raises cash statuses or hands the finished step to the
 * map controller, and the controller's later calls (buildEnd, repairEnd, upgradeEnd) move the
 * building on. Costs, times, cash, energy and staff are read from the _info dictionary, scaled by
 * upgrade level, then adjusted by enchants, buffs, bonuses and totems fetched through
 * ServiceLocator. setStatus swaps the icon drawn above the building and keeps the pay-ready
 * achievement counter in step. dictionary() and loadFromDictionary() persist the state, the inner
 * Slots class holds enchant slots, and static helpers build the rows of the info window.
 */
package com.garsanex.android.island.map;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.GameCounters;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.common.TimeSource;
import com.garsanex.android.common.notify.NotificationHelper;
import com.garsanex.android.common.notify.NotificationProhibitionSystem;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.AnimationCache;
import com.garsanex.android.island.BuffsManager;
import com.garsanex.android.island.CellCoord;
import com.garsanex.android.island.ColorCell;
import com.garsanex.android.island.Constants;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.Helpers;
import com.garsanex.android.island.MapObject;
import com.garsanex.android.island.R;
import com.garsanex.android.island.TutorialController;
import com.garsanex.android.island.contracts.Contract;
import com.garsanex.android.island.contracts.ContractsManager;
import com.garsanex.android.island.restrictions.Restriction;
import com.garsanex.android.island.services.BonusService;
import com.garsanex.android.island.services.EnchantService;
import com.garsanex.android.island.services.GameService;
import com.garsanex.android.island.services.MapStateService;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.BuildingWindowNew;
import com.garsanex.android.island.ui.Effects;
import com.garsanex.android.island.ui.WindowsManager;
import com.garsanex.android.island.util.ArrayUtil;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.interval.CCAnimate;
import org.cocos2d.nodes.CCAnimation;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.nodes.CCSpriteFrame;
import org.cocos2d.nodes.CCSpriteFrameCache;
import org.cocos2d.nodes.CCTextureCache;
import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.util.CGPointUtil;
import org.cocos2d.utils.GeometryUtil;

/**
 * Relies on inherited fields (_info, _map, _name, _coord, spr) and display helpers from MapObject;
 * everything numeric here is derived from _info on demand rather than cached, except _maxCash and
 * _collectTime.
 */
public class Building extends MapObject
{
	/**
	 * Starts the building in placing mode at upgrade level 0, derives level-0 cash and collect
	 * time, gives it a random unique id, positions and attaches the status icon, parses per-level
	 * tables from _info, creates enchant slots when allowed and subscribes to the shine toggle
	 * notification.
	 */
	public Building(LogicMap map, String name)
	{
		super(map, name);

		// _state still holds its default 0, which equals STATE_PLACING, so the broken check in
		// setState does not fire and the placing branch only picks the placing symbol; no shine or
		// status work happens yet.
		setState(STATE_PLACING);
		_upgradeLevel = 0;
		// Both refresh calls need _upgradeLevel set first, and enchantsEnabled() and
		// maxUpgradeLevel() further down read maxCash(), so this order matters.
		refreshMaxCash();
		refreshCollectTime();
		_status = STATUS_NONE;
		_oldstate = STATE_PLACING;
		mUniq = genUniq();
		_statusSprite = new CCSprite();
		// The icon offset grows with the footprint size; for size 3 and an origin x of 10 it is
		// (10 + 48, 48) = (58, 48), relative to the building sprite position.
		int s = this.size();
		CGPoint size = this.origin();
		_statusSpritePosition = CGPoint.ccp(size.x + s*16,s*16);
		
		// An optional "status_shift" entry, written as a point string, moves the icon offset
		// further for buildings whose artwork needs it.
		Object status_shift = _info.get("status_shift");
		if(status_shift != null) {
			CGPoint ofs = GeometryUtil.CGPointFromString((String)status_shift);
			CGPointUtil.add(_statusSpritePosition, ofs);
		}
		// The icon is placed at building position plus offset and anchored at its bottom centre,
		// so it sits on top of that point; updateZ keeps it there when the building moves.
		_statusSprite.setPosition(spr.getPositionRef().x + _statusSpritePosition.x, spr.getPositionRef().y + _statusSpritePosition.y);
		_statusSprite.setAnchorPoint(0.5f, 0.0f);
		addStatusSprite();
		_statusSprite.setVertexZ(50.0f);
		
		try
		{
			// collect_exp holds exp per upgrade level; any missing key or parse failure leaves
			// _collectExp null, and payExpAtUpgradeLevel then uses its built-in table.
			_collectExp = AndroidHelpers.parseStringToNumericArray((String)_info.get("collect_exp"));

			// Infinity-upgrade buildings can go beyond the listed levels, so the list is stretched
			// to maxUpgradeLevel() entries by repeating its last step.
			if (isInfinityUpgrade())
				changeCollectExpForInfinityUpgrade();

		} catch (Exception e) { }
		// Upgrade costs and times per level; when a table is absent or shorter than the level
		// asked, upgradeCostAtLevel and upgradeTime fall back to formulas.
		try { _upgradeCosts = AndroidHelpers.parseStringToNumericArray((String) _info.get("upgrade_cost")); }	catch (Exception e)	{}
		try { _upgradeTimes = AndroidHelpers.parseStringToNumericArray((String) _info.get("upgrade_time")); }	catch (Exception e)	{}

		// "entries" is a flat list of x, y pairs relative to the building origin, e.g. [1, 0, 0,
		// 1] becomes cells (1, 0) and (0, 1); an odd trailing value is dropped by the halving.
		Object obj = _info.get("entries");
		if (obj != null)
		{
			ArrayList<Object> entries = (ArrayList<Object>) obj;
			int n = entries.size()/2;
			_entries = new ArrayList<CellCoord>(n);

			for (int i = 0; i < n; i++)
			{
				int ind = i*2;
				int x = (Integer)entries.get(ind);
				int y = (Integer)entries.get(ind+1);
				_entries.add(new CellCoord(x, y));
			}
		}

		// Slots exist only for buildings that produce cash or energy, are not piastres-profit and
		// do not set enchantDisable; reset() gives two slots with only the first open.
		if (enchantsEnabled())
		{
			mSlots = new Slots();
			mSlots.reset();
		}
		// The notification payload is read as a boolean: true re-adds the highlight or flash
		// effect, false removes it, so all buildings react together to the animation setting.
		mNotifyAnimationObserver = new NotificationObserver("NotifyShineAnimationChange") {
			@Override
			public void onMessage(Object notification, Object obj) {
				if (AndroidHelpers.getBooleanValue(notification)) {
					addShine();
				} else {
					removeShine();
				}
			}
		};
		NotificationCenter.defaultCenter().addObserver(mNotifyAnimationObserver);
	}
	/**
	 * Maps the upper-case state names to their codes; any unknown name, including
	 * "SPECIAL_PLACING", yields STATE_WORKING. The name must not be null, since equals is called
	 * on it.
	 */
	static public int stateByName(String state_name)
	{
		if (state_name.equals("PLACING"))
		{
			return STATE_PLACING;
		}
		else if (state_name.equals("BUILDING"))
		{
			return STATE_BUILDING;
		}
		else if (state_name.equals("BROKEN"))
		{
			return STATE_BROKEN;
		}
		else if (state_name.equals("WORKING"))
		{
			return STATE_WORKING;
		}
		else if (state_name.equals("UPGRADING"))
		{
			return STATE_UPGRADING;
		}
		else if (state_name.equals("DESTROYING"))
		{
			return STATE_DESTROYING;
		}
		else if (state_name.equals("DESTROYED"))
		{
			return STATE_DESTROYED;
		}
		else if (state_name.equals("REPAIRING"))
		{
			return STATE_REPAIRING;
		}
		else if (state_name.equals("LOCKED"))
		{
			return STATE_LOCKED;
		}
		else
		{
			return STATE_WORKING;
		}

	}
	
	public long getUniq() {
		return mUniq;
	}

	/**
	 * Draws a fresh 64-bit id from SecureRandom; the id is saved under "uniq" and its decimal
	 * string is the key used for this building's contracts.
	 */
	public static long genUniq() {
		SecureRandom sr = new SecureRandom();
		return sr.nextLong();
	}
	
	/**
	 * Detaching first keeps the icon from being added to two parents; it is then added to the
	 * sprite sheet that the "status_layer" provider returns for the status atlas texture.
	 */
	protected void addStatusSprite()
	{
		if (_statusSprite.getParent() != null)
			_statusSprite.removeFromParentAndCleanup(true);
		
		CCTexture2D v = CCTextureCache.sharedTextureCache().addImage("atlases/preloaded/status_atlas.png");
		ServiceLocator.getGraphicsService().getSheetProvider("status_layer").getSpriteSheet(v).addChild(_statusSprite);
	}

	
	/**
	 * Moving the building to another map re-attaches the status icon to the sheet of the current
	 * graphics setup.
	 */
	@Override
	public void setMap(LogicMap v)
	{
		super.setMap(v);
		addStatusSprite();
	}
	
	
	/**
	 * The mere presence of a "piastres" key switches icons, the pay threshold in canPay, upgrade
	 * caps and whether profit bonuses apply.
	 */
	public boolean isPiastresProfit()
	{
		return _info.containsKey("piastres");
	}

	
	public int status()
	{
		return _status;
	}

    /**
     * Swaps the status icon and keeps count_can_pay_buildings balanced. Setting the same value
     * again returns at once, so counters are never touched twice for one status.
     */
    public void setStatus(int value)
	{
		if (_status == value)
			return;

        // Leaving a cash status decrements the counter and re-totals buildings; entering one
        // (below) increments it. Going from STATUS_CASH to STATUS_CASH_FULL therefore does -1 then
        // +1, a net change of zero.
        if (!ServiceLocator.getGameService().isGuestMode()) {
            int oldStatus = _status;
            if (oldStatus == STATUS_CASH || oldStatus == STATUS_CASH_FULL) {
                onPayEnd();
                ServiceLocator.getGameService().reCalcBuildings();
            }
        }

		_status = value;
		String headerName = null;
		String statusTextureName = null;
        int st;
        // In guest mode only the need-clean icon is shown; every other status is drawn as none,
        // though _status still stores the real value.
        if (ServiceLocator.getGameService().isGuestMode() && value != STATUS_NEED_CLEAN)
            st = STATUS_NONE;
        else
            st = value;
		switch (st)
		{
		case STATUS_CASH:
			// A piastres building gets no icon for the partial cash status, only the counter
			// change; update() never sets that status for such buildings.
			if (!isPiastresProfit())
				statusTextureName = "buck_yellow.png";
            if (!ServiceLocator.getGameService().isGuestMode()) {
                onPayReady();
                ServiceLocator.getGameService().reCalcBuildings();
            }
			break;

        case STATUS_CASH_FULL:
            if (isPiastresProfit() == true)
                statusTextureName = "piastre_green.png";
            else
            statusTextureName = "buck_green.png";
            if (!ServiceLocator.getGameService().isGuestMode()) {
                onPayReady();
                ServiceLocator.getGameService().reCalcBuildings();
            }
			break;

		case STATUS_REPAIRING:
			headerName = "repair";
			break;
		
		case STATUS_BROKEN:
			statusTextureName = "status_broken.png";
			break;
	
		case STATUS_DESTROYING:
			statusTextureName = "status_destroy.png";
			break;
		
		case STATUS_UPGRADING:
			headerName = "upgrade";
			break;
        case STATUS_NEED_CLEAN:
            statusTextureName = "status_clean.png";
            break;
        case STATUS_GIFT_READY:
            statusTextureName = "christmas_tree_gift.png";
            break;
			default:
		}
		
		// Stopping actions first keeps a previous repeating header animation from overwriting the
		// new frame.
		_statusSprite.stopAllActions();
		
		if (headerName != null)
		{
			// Animated headers (repair, upgrade) show their first frame at once and then loop
			// forever; static statuses use a single frame from the shared frame cache.
			CCAnimation an = AnimationCache.sharedCache().animation(headerName);
			CCAnimate am = CCAnimate.action(an);
			
			setDisplayFrame("status_layer", _statusSprite, an.frames().get(0));
			_statusSprite.runAction(CCRepeatForever.action(am));
			_statusSpriteVisible = true;
		}
		else if (statusTextureName != null)
		{
			CCSpriteFrame frame = CCSpriteFrameCache.sharedSpriteFrameCache().getSpriteFrame(statusTextureName);
			setDisplayFrame("status_layer", _statusSprite, frame);
			_statusSpriteVisible = true;
		}
		else
		{
			_statusSpriteVisible = false;
		}

        // While a finished contract waits on this building its icon is hidden whatever the status
        // is.
        if (ServiceLocator.getContractsManager().haveCompleteContract(String.valueOf(getUniq()))) {
            _statusSpriteVisible = false;
        }
		
		// The flag is kept even when buildings are hidden, and setVisible(true) applies it later.
		if(_map.buildingsVisible())
			_statusSprite.setVisible(_statusSpriteVisible);	
	}



	/**
	 * Uses the raw _maxCash without bonuses, so any building with base income can be cleaned
	 * unless it is under construction or locked.
	 */
	public boolean canBeCleaned()
	{
		return (_maxCash > 0) && ((_state != STATE_BUILDING) && (_state != STATE_LOCKED));
	}
	
	/**
	 * Uses the "place" artwork name when present; a non-string value is caught and falls back to
	 * the building name.
	 */
	public String placingName()
	{
		String name = null;
		try { name = (String) _info.get("place"); } catch (Exception e) {};
		if (name == null)
		{
			name = _name;
		}
		
		return name;
	}
	
	/**
	 * Construction artwork depends only on footprint size, e.g. size 2 gives "constructing2".
	 */
	public String buildingName()
	{
		return "constructing"+size();
	}
	
	public String workingName()
	{
		return _name;
	}
	
	
	public String brokenName()
	{
        return _name;
	}

	/**
	 * onRepaired runs from setState whenever the building leaves STATE_BROKEN, so re-setting
	 * BROKEN on a broken building does -1 then +1 and the counter stays correct.
	 */
	public void onRepaired()
	{
        if (!ServiceLocator.getGameService().isGuestMode())
		    AchievementsLogic.sharedLogic().addValue(-1, "count_broken_buildings");
	}
	
	public void onBroken()
	{
        if (!ServiceLocator.getGameService().isGuestMode())
		    AchievementsLogic.sharedLogic().addValue(1, "count_broken_buildings");
	}
	
	
	/**
	 * These counters are not guarded against guest mode here; setStatus only calls them outside
	 * guest mode.
	 */
	public void onPayReady()
    {
		AchievementsLogic.sharedLogic().addValue(1, "count_can_pay_buildings");
	}
	
	public void onPayEnd()
	{
		AchievementsLogic.sharedLogic().addValue(-1, "count_can_pay_buildings");
	}
	
	/**
	 * Records the previous state, restarts the state clock, applies buff-driven time cuts for
	 * timed states by moving the start time back, sets the status, and finally swaps the sprite
	 * symbol when the state has one.
	 */
	public void setState(int value)
	{
		if (_state == STATE_BROKEN)
		{
			onRepaired();
		}
		
		// Shine is removed first and re-added only by states that want it, so placing and locked
		// buildings never keep the effect.
		removeShine();
		
		_oldstate = _state;
		_state = value;

		// The clock restarts here, so every speedup below is measured against a fresh start and
		// capped at the full duration of the new state.
		_stateStartTime = TimeSource.timeStatic();
		String name = null;
		
		switch (_state)
		{
		// Clearing the status to none also ends any pending cash counter from before.
		case STATE_WORKING:
			addShine();
			setStatus(STATUS_NONE);
			name = workingName();
			break;
			
		case STATE_BUILDING:
			addShine();
			int bt = buildingTime();
			
			// With no construction time the method hands over to update() and returns before any
			// speedup or symbol change, so the previous symbol stays; update() ends construction
			// once elapsed time exceeds buildingTime().
			if (bt <= 0)
			{
				update();
				return;
			}
			
			// Buff values are percentages turned into fractions. Example: 1000 s of building with
			// a 20 power-station value cuts t = 200, leaving sz = 800; a construct value of 10
			// then cuts 80 more, so 720 remain. A value of exactly 100 gives 1.0 and is skipped.
			int sz = (int) totalStateTime();
			
			if (isPowerStation())
			{
				float time = ServiceLocator.getBonuses().valueForBuffParam("global_decrease_build_time_energy_building_buff")/100.0f;
				if(time != 1.0f){
					int t = (int) (sz*time);
					sz -= t;
					speedup(t);
				}
			}

			float time1 = ServiceLocator.getBonuses().valueForBuffParam("global_decrease_construct_time_building_buff")/100.0f;
			if(time1 != 1.0f){
				int t = (int) (sz*time1);
				sz -= t;
				speedup(t);
			}
			
			name = buildingName();
			break;
			
		case STATE_BROKEN:
			addShine();
			setStatus(STATUS_BROKEN);
			onBroken();
			name = brokenName();
			break;
		
		case STATE_PLACING:
			name = placingName();
			break;

		case STATE_UPGRADING:
			addShine();
			setStatus(STATUS_UPGRADING);
			// Upgrade time is cut the same way, first by the power-station upgrade buff, then by
			// the general upgrade buff, each on what remains after the previous cut.
			int time2 = (int) totalStateTime();

			if (isPowerStation()){
				float time3 = ServiceLocator.getBonuses().valueForBuffParam("global_decrease_upgrade_time_energy_building_buff")/100.0f;
				if(time3 != 1.0f){
					int t = (int) (time2*time3);
					time2 -= t;
					speedup(t);
				}
			}
			
			float time4 = ServiceLocator.getBonuses().valueForBuffParam("global_decrease_upgrade_time_building_buff")/100.0f;
			if(time4 != 1.0f){
				int t = (int) (time2*time4);
				time2 -= t;
				speedup(t);
			}
			
			// For the admin building a further cut is taken from the remaining time using the
			// general fraction plus the admin upgrade buff fraction.
			if(isAdmin()){
				float time5 = time4 + ServiceLocator.getBonuses().valueForBuffParam("decrease_admin_upgrade_time_buff")/100.0f;
				if(time5 != 1.0f){
					speedup((int)(time2*time5));
				}
			}
			name = workingName();
			break;
		
		case STATE_DESTROYING:
			addShine();
			setStatus(STATUS_DESTROYING);
			name = workingName();
			break;
		
		case STATE_REPAIRING:
			addShine();
			setStatus(STATUS_REPAIRING);
			// Repair time is cut by the fast-repair buff fraction of the full repair time; speedup
			// caps the cut at what remains.
			float rt = ServiceLocator.getBonuses().valueForBuffParam("global_fast_repair_time_buff")/100.0f;
			if(rt != 1.0f)
				speedup((int)(rt*totalStateTime()));
			name = workingName();
			break;
		
		// Locked buildings look broken (icon and symbol) but onBroken is not called, and
		// canRepair() stays false because the state is not STATE_BROKEN.
		case STATE_LOCKED:
			setStatus(STATUS_BROKEN);
			name = brokenName();
			break;
			default:
		};
		
		if (name != null)
			setSymbol(name);	
	}


	
	/**
	 * Missing or non-Integer values are caught (the unboxing or cast throws) and read as 0; money2
	 * below works the same way.
	 */
	public int money1()
	{
		int result = 0;
		try { result = (Integer) _info.get("money1"); } catch (Exception e) {};
		return result;
	}
	
	public int money2()
	{
		int result = 0;
		try { result = (Integer) _info.get("money2"); } catch (Exception e) {};
		return result;
	}
	
	/**
	 * Accepts the base cost either as an Integer or as a numeric String, e.g. "1500" gives 1500;
	 * anything else gives 0.
	 */
	private int baseCostVal()
	{
		int cost = 0;
		try { 
			if ((_info.get("baseCost") instanceof Integer))
				cost = (Integer)_info.get("baseCost"); 
			
			if ((_info.get("baseCost") instanceof String))
				cost = Integer.parseInt((String)_info.get("baseCost")); 
			
			
		} catch (Exception e) {};
		return cost;
	}
	
	/**
	 * A nonzero original price is returned as is when the building also has a money1 price;
	 * otherwise it is converted with the base piastres rate, e.g. 10 at rate 100 gives 1000. A
	 * missing rate throws and is caught, leaving the unconverted price.
	 */
	private int origPrice()
	{
		int cost = 0;
		try { 
			cost = (Integer)_info.get("origPrice"); 
			if(cost != 0)
				if(money1() != 0)
					return cost;
				else
					cost = cost * exchangeRateBase();
		} catch (Exception e) {};
		return cost;
	}
	
	/**
	 * The factor is 1.0, so these return money1() and money2() unchanged, only routed through
	 * Math.round.
	 */
	public int money1WithDiscount()
	{
		return Math.round(money1()*1.0f);
	}
	
	public int money2WithDiscount()
	{
		return Math.round(money2()*1.0f);
	}
	
	/**
	 * Selects which config exchange rate turns a money2 price into the common cost scale in
	 * baseCost.
	 */
	private final static int EXCHANGE_METHOD_BASE = 0;
	private final static int EXCHANGE_METHOD_LUXURY = 1;
	
	/**
	 * Takes the first nonzero of baseCost, origPrice, money1 and money2 times a rate. Example:
	 * with only money2 = 5 set and a base rate of 200 the result is 1000; with the luxury method
	 * the luxury rate is used instead; any other method number keeps rate 1.
	 */
	public long baseCost(int exchangeMethod)
	{
		long cost = baseCostVal();
		
		if (cost == 0)
		{
			cost = origPrice(); 
		}

		if (cost == 0)
		{
			cost = money1();
		}

		if (cost == 0)
		{
			int rate = 1;
			
			if(exchangeMethod == EXCHANGE_METHOD_BASE)
				rate = exchangeRateBase(); 
			else if(exchangeMethod == EXCHANGE_METHOD_LUXURY)
				rate = exchangeRateLuxury();
			
			cost = money2()*rate;
		}
	
		return cost;
	}
	
	/**
	 * The config values are unboxed by callers, so these keys must exist in the config whenever
	 * the money2 branch of baseCost is reached.
	 */
	private Integer exchangeRateLuxury()
	{
		return (Integer)ServiceLocator.getConfig().get("piastresExchangeRateLuxurity");
	}
	
	private Integer exchangeRateBase()
	{
		return (Integer)ServiceLocator.getConfig().get("piastresExchangeRate");
	}
	
	
	public long baseCost()
	{
		return baseCost(EXCHANGE_METHOD_BASE);
	}
	
	public int exp()
	{
		int result = 0;
		try { 
			result = (Integer) _info.get("exp"); 
		} catch (Exception e) {};
		return result;
	}
	
	public int level()
	{
		int result = 0;
		try { 
			result = (Integer) _info.get("level"); 
		} catch (Exception e) {};
		return result;
	}
	
	public int staffFromDict()
	{
		int result = 0;
		try { 
			result = (Integer) _info.get("staff"); 
		} catch (Exception e) {};
		return result;
	}
	
	/**
	 * Negative staff means the building uses staff. The enchant reduction is capped at 100
	 * percent, then the totem multiplier and addend apply. Example: -10 with 30 percent enchant
	 * gives -7; a totem mult of 0.1 gives (int)(-6.3) = -6 before the addend. Positive values pass
	 * through unchanged.
	 */
	public int staff()
	{
		int result = 0;
		try { 
			result = (Integer) _info.get("staff"); 
		} catch (Exception e) {};
        if (result < 0) {
            result = (int)((result) * (1.0f - Math.min(1.0f, ServiceLocator.getEnchantService().instantEnchantValue("enchantStaffReduction", this) / 100.0f)));
            float addTotem = ServiceLocator.getMap().getTotemSystem().getTotemValueForBuilding(this,"totem_staff_reduction", "add");
            result = (int)((int)(result * (1.0f - ServiceLocator.getMap().getTotemSystem().getTotemValueForBuilding(this,"totem_staff_reduction", "mult"))) + addTotem);
        }
		return result;
	}

	/**
	 * Shrinks a value by an enchant percentage capped at 100, truncating toward zero, e.g. 200
	 * with 25 gives 150; zero values and a null source are returned untouched.
	 */
	public static int decrease(int result, Object sourceObj, String enchantId) {
		if (result != 0 && sourceObj != null){
			result = (int)(result * (1.0f - Math.min(1.0f, ServiceLocator.getEnchantService().instantEnchantValue(enchantId, sourceObj) / 100.0f)));
		}
		return result;
	}

	/**
	 * Grows a value by an enchant percentage looked up for a window id, with no cap, e.g. 100 with
	 * 50 gives 150.
	 */
	public static int increase(int result, String windowId, String enchantId) {
		if (result != 0){
			result = (int)(result * ((1.0f + ServiceLocator.getEnchantService().instantEnchantValue(enchantId, windowId) / 100.0f)));
		}
		return result;
	}

	public int energyFromDict()
	{
		int result = 0;
		try { result = (Integer) _info.get("energy"); } catch (Exception e) {};
		return result;
	}
	
	/**
	 * Only consumers (negative energy) are reduced: each of the two enchant handlers is capped at
	 * 100 percent and their sum is capped too. Example: -20 with 30 and 50 percent keeps 20
	 * percent, giving -4. Producers pass through and get their boosts in effectiveEnergy.
	 */
	public int energy()
	{
		int result = 0;
		try { result = (Integer) _info.get("energy"); } catch (Exception e) {};
		if (result < 0) {
            EnchantService enchantService = ServiceLocator.getEnchantService();
			result = (int)(result * (1.0f - Math.min(
			        1.0f,
                    Math.min(1,enchantService.instantEnchantValue("enchantEnergyReduction", this) / 100.0f) +
                    Math.min(1,enchantService.instantEnchantValue("enchantEnergyReductionSameEffect", this) / 100.0f)
            )));
        }
		return result;
	}


	 /**
	  * The luxury value counts the price at the luxury exchange rate plus everything already spent
	  * on upgrades.
	  */
	 public long luxuryLevel() {
			return baseCost(EXCHANGE_METHOD_LUXURY) + payedUpgradeCost();
	 }
	 
	 public HashMap<String, Object> resources() {
		 return (HashMap<String, Object>)_info.get("resources");
	 }
	 public String pack() {
		 return (String)_info.get("pack");
	 }
	 
	 public boolean notDecExp() {
		 return (_info.containsKey("not_decrease_exp") == true)?true:false;
	 }
	
	/**
	 * Consumers are returned as energy(). Producers add upgrade_energy per level, then the enchant
	 * percentage, the buff multiplier and addend, and the totem multiplier and addend, truncating
	 * at each step. Example: 10 + 2 * 5 = 20, 10 percent enchant gives 22, a totem mult of 0.5 and
	 * add of 1 give 33 + 1 = 34.
	 */
	public int effectiveEnergy()
	{
		int result = energy();
		if (result <= 0)
			return result;
		
		result += _upgradeLevel*clearUpgradeEnergy();

        EnchantService enchantService = ServiceLocator.getEnchantService();
		result = (int)(result * (1 + enchantService.instantEnchantValue("enchantEnergyIncrease", this) / 100.0f));

		float energyAddBuff = ServiceLocator.getBonuses().valueForBuffParam("global_electricity", "add")/100.0f;
		float energyBuff = ServiceLocator.getBonuses().valueForBuffParam("global_electricity", "mult")/100.0f;
		result = (int)((int)(result * (1.0f + energyBuff)) + energyAddBuff);

		float energyAddTotem = ServiceLocator.getMap().getTotemSystem().getTotemValueForBuilding(this,"totem_electricity", "add");
		float energyTotem = ServiceLocator.getMap().getTotemSystem().getTotemValueForBuilding(this,"totem_electricity", "mult");
		result = (int)((int)(result * (1.0f + energyTotem)) + energyAddTotem);
		
		return result;
	}

	public int state(){
		return _state;
	}
	/**
	 * The level-based coefficient from the controller applies only to plain buildings: no
	 * not_decrease_exp flag, no money2 price, not a present and no pack; all others use 1.0.
	 */
	private float expCoef()
	{
		int mc2 = money2();

		boolean pres = isPresent();

		int level = level();
	
		int p = (pack() == null || pack().equals("")) ? 0 : 1;
		return ((!notDecExp()) && (mc2 <= 0) && !pres && (p == 0))? ServiceLocator.getMap().getController().expCoefForBuildingLevel(level) : 1.0f;
	}
	
	/**
	 * Construction time is divided by the game speed and truncated, e.g. 600 at speed 2.0 gives
	 * 300; a missing key gives 0.
	 */
	public int buildingTime()
	{
		int result = 0;
		try { result = (Integer) _info.get("construct_time"); } catch (Exception e) {};
		return (int) (result/ServiceLocator.getGameService().speed());
	}
	
	/**
	 * A table entry for the current level wins; otherwise the time is half the construction time
	 * grown by 1.3 per level, e.g. 1000 at level 2 gives 500 * 1.69 = 845. The fallback already
	 * includes the speed division through buildingTime().
	 */
	public int upgradeTime()
	{
		if (_upgradeTimes != null && _upgradeLevel < _upgradeTimes.size())
		{
			return (int) (_upgradeTimes.get(_upgradeLevel)/ServiceLocator.getGameService().speed());
		}
		
		return (int) (buildingTime()*0.5*Math.pow(1.3, _upgradeLevel));
	}

	/**
	 * Demolition takes half the (speed-adjusted) construction time.
	 */
	private int destroyTime()
	{
		return (int)(buildingTime()*0.5);
	}
	
	/**
	 * Returns the level-derived collect time without speed, enchants, debuff or mutable
	 * adjustments.
	 */
	public int getLocalCollectTime()
	{
		return _collectTime;
	}

	/**
	 * For positive times: divide by game speed, cut by the collect-time enchant, multiply by 1.5
	 * under the debuff, then cut by the stored mutable fraction. Example: 3600 with 20 percent
	 * enchant gives 2880, the debuff makes 4320, a mutable 0.5 leaves 2160. Zero stays zero.
	 */
	public int collectTime()
	{
		float c = _collectTime;
		if (c > 0)
		{
			c = Math.round((c/ServiceLocator.getGameService().speed())*
					(1.0f - ServiceLocator.getEnchantService().instantEnchantValue("enchantCollectTime", this) / 100.0f));
			if(ServiceLocator.getProfileState().getBuffsManager().isDeBuffEnable())
				c = Math.round(c*1.5);

			if (mMutableValue.containsKey("mutableCollectTime"))
				c = Math.round(c*(1.0f-AndroidHelpers.getFloatValue(getMutableValue("mutableCollectTime"))));
		}

		return (int)c;
	}

	/**
	 * Repair lasts a share of the raw collect time (repair_time_mult, 0.5 when missing or not
	 * stored as a Double), divided by speed, cut by the repair enchant and scaled by the global
	 * repair bonus. Example: 3600 * 0.5 = 1800, a 10 percent enchant gives 1620, a bonus of -20
	 * gives 1296.
	 */
	protected int repairTime()
	{
		double mult = 0;
		try { mult = (Double) _info.get("repair_time_mult"); } catch (Exception e) {};
		if (mult == 0)
		{
			mult = 0.5;
		}

		int result = (int) (_collectTime*mult);
		
		if(result > 0)
			result = (int) (result/ServiceLocator.getGameService().speed());

		result = (int) (Math.round(result*(1.0f - ServiceLocator.getEnchantService().instantEnchantValue("enchantRepairTime", this) / 100.0f))*
				((100.0f+ServiceLocator.getBonuses().valueForBonusParam("global_repair_time"))/100.0f));
		
		return result;
	}
	
	/**
	 * Cash grows linearly with time in the working state and is clamped to the bonus-adjusted
	 * maximum, e.g. max 100, collect 600 s, 300 s elapsed gives 50; every other state yields 0.
	 */
	public int calcCash()
	{
		float cs = collectTime();
		int mc = maxCash();
		if (_state == STATE_WORKING)
		{
			if ((cs > 0) && (mc > 0))
			{
				float p = (float) stateTime()/cs;
				if (p > 1)
					p = 1;
				else if (p < 0)
					p = 0;

				return (int) (mc*p);
			}
		}
		
		return 0;
	}

	public int maxCash()
	{
		return cashWithBonuses(_maxCash);
	}

	/**
	 * All percentage sources are summed into one multiplier. Example: value 100 with 10 percent
	 * profit bonus and 20 percent enchant gives 130. The add parts of the marathon and global
	 * buffs are added to the multiplier as they are, while the mult parts are divided by 100.
	 * Piastres buildings and zero values are returned unchanged.
	 */
	public int cashWithBonuses(int value) {
		// Учёт бонусов дохода
		if (!isPiastresProfit() && value != 0)
		{
			float profitBonus = ServiceLocator.getBonuses().valueForBonusParam("global_profit_summ")/100.0f;
			float enchantBonus = ServiceLocator.getEnchantService().instantEnchantValue("enchantProfit", this)/100.0f;
			float sameEffectBonus = ServiceLocator.getBonuses().instantBonusValue("profitBonus", this)/100.0f;
			String buff = null;
			float c = value;

			// The marathon buff depends on the current marathon week: week 0 covers money2-priced
			// buildings and region 2, week 1 region 4, week 2 blueprint buildings.
			if (ServiceLocator.getGameService().getMarathonWeek() == 0 && (money2() > 0 || regionType() == 2)){
				buff = "marathon_profit_1_week";
			} else if (ServiceLocator.getGameService().getMarathonWeek() == 1 && regionType() == 4) {
				buff = "marathon_profit_2_week";
			}else if (ServiceLocator.getGameService().getMarathonWeek() == 2 && isBlueprint()) {
				buff = "marathon_profit_3_week";
			}

			float marathonBuff = 0.0f;
			float marathonBuffAdd = 0.0f;
			if (buff != null) {
				marathonBuff = ServiceLocator.getBonuses().valueForBuffParam(buff, "mult") / 100.0f;
				marathonBuffAdd = ServiceLocator.getBonuses().valueForBuffParam(buff, "add");
			}

			float globalProfitAddBuff = ServiceLocator.getBonuses().valueForBuffParam("global_profit", "add");
			float globalProfitBuff = ServiceLocator.getBonuses().valueForBuffParam("global_profit", "mult")/100.0f;
			float gprofitBuff = 0.0f;
			float gprofitAddBuff = 0.0f;
			// Regions 2, 3 and 4 also receive the water and beach profit buff.
			if (regionType() == 2 || regionType() == 4 || regionType() == 3) {
				gprofitAddBuff = ServiceLocator.getBonuses().valueForBuffParam("global_profit_water_beach", "add");
				gprofitBuff = ServiceLocator.getBonuses().valueForBuffParam("global_profit_water_beach", "mult")/100.0f;
			}
			c = c*(1.0f+profitBonus+enchantBonus+sameEffectBonus+marathonBuff+globalProfitBuff+gprofitBuff+marathonBuffAdd+globalProfitAddBuff+gprofitAddBuff);

			value = (int)c;
		}

		return value;
	}

	
	/**
	 * Called repeatedly to advance the state machine; guest mode changes nothing. Working
	 * buildings gain a cash status when payable; timed states report completion once elapsed time
	 * exceeds their duration, and a finished demolition removes the building directly.
	 */
	public void update()
	{
        if (ServiceLocator.getGameService().isGuestMode())
            return;
		int num = _state;

		switch (num)
		{
		case STATE_WORKING:
			if (canPay())
			{
				// Full cash is shown only after the whole collect time has passed; before that,
				// non-piastres buildings show the partial icon once canPay allows it.
				if (stateTime() > collectTime())
				{
					setStatus(STATUS_CASH_FULL);
				} else {
					if (!isPiastresProfit())
						setStatus(STATUS_CASH);
				}
			}
			else
			{
				// Clears a cash icon that no longer applies, e.g. after a payout restarted the
				// timer.
				if ((_status == STATUS_CASH_FULL) || (_status == STATUS_CASH))
					setStatus(STATUS_NONE);
			}

			break;
		
		case STATE_BUILDING:
			if (stateTime() > buildingTime())
			{
				ServiceLocator.getMap().getController().constructBuildingEnded(this);
			}
			break;
		
		case STATE_UPGRADING:
			if (stateTime() > upgradeTime())
			{
				ServiceLocator.getMap().getController().upgradeBuildingEnded(this);
			}
			break;
		
		case STATE_DESTROYING:
			if (stateTime() > destroyTime())
			{
				removeSelfFromGame();
			}
				
			break;
		
		case STATE_REPAIRING:
			if (stateTime() > repairTime())
			{
				ServiceLocator.getMap().getController().repairBuildingEnded(this);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Setting STATE_DESTROYED first restarts the clock and drops the shine; that state has no
	 * symbol case, so the sprite is left for removeSelf, and the flag lets the map drop the
	 * object.
	 */
	public void removeSelfFromGame() {
		setState(STATE_DESTROYED);
		ServiceLocator.getMap().getController().destroyBuildingEnded(this);
		removeSelf();
		setShouldBeRemoved(true);
	}
	/**
	 * Elapsed time in TimeSource units since the current state began; speedups make it larger by
	 * moving the start back.
	 */
	public double stateTime()
	{
		return TimeSource.timeStatic() - _stateStartTime;
	}
	
	/**
	 * Full duration of the current state, 0 for untimed states such as placing or broken; restTime
	 * and the speedup sizes are derived from it.
	 */
	private float totalStateTime()
	{
		switch (_state)
		{
		case STATE_PLACING:
			return 0;
		case STATE_BUILDING:
			return buildingTime();
        case STATE_WORKING:
            return collectTime();
		case STATE_BROKEN:
			return 0;
		case STATE_UPGRADING:
			return upgradeTime();
		case STATE_DESTROYING:
			return destroyTime();
        case STATE_REPAIRING:
		    return repairTime();
		default:
			return 0;
		}
	}
	
	/**
	 * Remaining time, floored at 0 so a finished but not yet processed state reports 0.
	 */
	public double restTime()
	{
		float ret = (float) (totalStateTime() - (TimeSource.timeStatic()- _stateStartTime));
		if (ret < 0)
			ret = 0;
		
		return ret;
	}
	
	/**
	 * Moves the start back by the given amount with no cap, unlike speedup, so a large value can
	 * push elapsed time past the end.
	 */
	public void reduceRestStateTime(double value)
	{
		_stateStartTime -= value;
	}
	
	/**
	 * The overshoot is measured before setState restarts the clock and is then carried into the
	 * working state. Example: 100 s of building with 130 s elapsed leaves rest = 30, so collecting
	 * starts as if 30 s have already passed.
	 */
	public void buildEnd()
	{
		double rest = stateTime() - buildingTime();
		setState(STATE_WORKING);
		if (rest > 0)
			_stateStartTime -= rest;
	}
	
	public int buildingExp()
	{
		float coef = expCoef();

		return (int) (exp()*coef);
	}
	
	/**
	 * Until the tutorial is over, only the hotdog building at the cash step may pay. Piastres
	 * buildings must be full; others pay from 70 percent, e.g. max 100 needs 70.
	 */
	public boolean canPay(){
		if(!TutorialController.sharedController().isOver()){
			if(!TutorialController.sharedController().isCashStep() || !this.name().equals("hotdog"))
				return false;
		}
		
		int cash = calcCash();
		int maxCash = maxCash();
		return(cash >= (isPiastresProfit()?maxCash:(int)(maxCash*0.7))) && (maxCash > 0);
	}

	/**
	 * Uses the collect_exp table, and beyond its end adds 2 per missing level: with [1, 2, 3] and
	 * level 4, the last entry 3 plus 2 * (4 + 1 - 3) gives 7. Without a table the built-in values
	 * apply and levels from 5 up get 4.
	 */
	public int payExpAtUpgradeLevel(int upgradeLevel)
	{
		int result = 1;
		if (_collectExp != null)
		{
			if(upgradeLevel < _collectExp.size())
				result = _collectExp.get(upgradeLevel);
			else {
				result=_collectExp.get( Math.min(upgradeLevel, _collectExp.size()-1));
				int v=Math.max(0,upgradeLevel+1-_collectExp.size());
				result+=2*v;
			}
		}
		else 		
		{
			int[] collectExp = {1,2,2,3,3,4};
			if(upgradeLevel < 6)
				result = collectExp[upgradeLevel];
			else
				result = collectExp[5];
		}
	
		return result;
	}

	/**
	 * The flat exp enchant adds its value divided by 100, the percent enchant adds a truncated
	 * share, then the global buff multiplies and adds, and the debuff keeps a quarter. Example:
	 * base 3 with 50 percent enchant gives 4; a buff mult of 100 and add of 1 give 9; under the
	 * debuff, round(2.25) = 2.
	 */
	public int payExp()
	{
		int result = payExpAtUpgradeLevel(_upgradeLevel);

		EnchantService enchantService = ServiceLocator.getEnchantService();
		result = Math.round(result + enchantService.instantEnchantValue("enchantExp", this)/100.0f);
		result = result + Math.round((int)(result * (enchantService.instantEnchantValue("enchantExpPercent", this)/100.0f)));

		int addBuffValue = ServiceLocator.getBonuses().valueForBuffParam("global_exp", "add");
		int summBuff =(int)(result*(1.0f+ServiceLocator.getBonuses().valueForBuffParam("global_exp", "mult")/100.0f)) + addBuffValue;


		if(ServiceLocator.getProfileState().getBuffsManager().isDeBuffEnable())
			summBuff = Math.round(summBuff*0.25f);
		return summBuff;
	}

	/**
	 * Temporary per-building modifiers stored as strings; "mutableCollectTime" is the fraction by
	 * which collectTime() shortens the next collection. Saved only when non-empty.
	 */
	private HashMap<String, Object> mMutableValue = new HashMap<String, Object>();

	
	/**
	 * Runs after a payout: restarts the collect timer, rerolls the short-collect modifier from
	 * enchants and may break the building.
	 */
	public void afterPay()
	{

		_stateStartTime = TimeSource.timeStatic();
		EnchantService enchantService = ServiceLocator.getEnchantService();
		removeMutablevalue("mutableCollectTime");
		// One random draw is shared by all enchants with the short-collect handler; each one whose
		// probability is at least the draw writes its value, and a later enchant overwrites an
		// earlier one.
		Random random = new Random();
		float fRand = random.nextFloat();
		for (String enchantId : getEnchants()) {
			if (ServiceLocator.getEnchantService().getEnchantHandlerNames(enchantId).contains("enchantCollectTimeProbability")) {
				float value = AndroidHelpers.getFloatValue(ServiceLocator.getEnchantService().enchantValue(enchantId, "enchantCollectTimeProbability"));
				float pr = AndroidHelpers.getFloatValue(ServiceLocator.getEnchantService().enchantProbability(enchantId, "enchantCollectTimeProbability"));
				if (fRand <= pr) {
					addMutableValue("mutableCollectTime",String.valueOf(value));
				}
			}
		}

		// The break chance reduction adds the enchant and bonus percentages; at 1.0 or above the
		// building never breaks, the counter stops and the status is not reset here.
		float breakChange = enchantService.instantEnchantValue("enchantDestroyChance", this)/100.0f +
				ServiceLocator.getBonuses().instantBonusValue("breakChanceReductionBonus", this)/100.0f;

		if (breakChange < 1.0f) {
			_collectCounter++;
			
			// The threshold comes from AndroidHelpers.random_int with a lower bound that is itself
			// drawn between 7 and 14 and an upper bound of 23.
			float threes = AndroidHelpers.random_int(AndroidHelpers.random_int(7, 14), 23);
			// Breaks when collections, scaled by the global breakage bonus and the reduction,
			// exceed the threshold. Example: 15 collections, bonus 0, reduction 0.2 gives 12,
			// which breaks against 10 but not against 13. Breaking resets the counter and setState
			// switches the icon.
			if (_collectCounter*((100.0f+ServiceLocator.getBonuses().valueForBonusParam("global_breakage_probability"))/100.0f)*(1.0f-breakChange) > threes && canBreak())
			{
				setState(STATE_BROKEN);
				ServiceLocator.getBonuses().onInstantBonusApplied("breakChanceReductionBonus", this);
				_collectCounter = 0;
			} else
			setStatus(STATUS_NONE);
		}
	}
	
	/**
	 * Subclasses can override this to keep a building from breaking in afterPay.
	 */
	public boolean canBreak(){
		return true;
	}
	
	public boolean canRepair(){
		return _state == STATE_BROKEN;
	}
	
	/**
	 * Repair exp is 1.7 times the level-0 pay exp plus 0.5 per upgrade level above 1; with the
	 * built-in table at level 3 that is 1.7 + 1.0 = 2.7, rounded to 3.
	 */
	public int repairExp()
	{
		float increment = ((float)(_upgradeLevel-1))*0.5f;
		if (increment < 0)
		{
			increment = 0;
		}
		
		float result = payExpAtUpgradeLevel(0)*1.7f;
		result += increment;
		
		return Math.round(result);
	}
	
	/**
	 * Plants and monuments repair for free. Otherwise the base cost is scaled by repair_cost_mult
	 * (config default when 0 or missing), 1.2 per upgrade level, the global repair cost bonus and
	 * the repair cost enchant. Example: 1000 * 0.1 * 1.44 = 144, halved by a 50 percent enchant to
	 * 72.
	 */
	public int repairCost()
	{
		if (_info.containsKey("plant") ||  _info.containsKey("monument"))
			return 0;
		
		double mult = 0;
		try { mult = AndroidHelpers.getDoubleValue(_info.get("repair_cost_mult")); } catch (Exception e) {};
		if (mult == 0)
			mult = ((Double)ServiceLocator.getConfig().get("defaultRepairCost")).doubleValue();

		double result = Math.round(baseCost()*mult*Math.pow(1.2, _upgradeLevel)*((100.0f+ServiceLocator.getBonuses().valueForBonusParam("global_repair_cost"))/100.0f)
				* (1.0f - ServiceLocator.getEnchantService().instantEnchantValue("enchantRepairCost", this)/100.0f));

		return (int)result;
	}
	
	public void repair()
	{
		setState(STATE_REPAIRING);
	}
	
	/**
	 * Like buildEnd, the overshoot past the repair time is measured before setState restarts the
	 * clock and is carried into the working state.
	 */
	public void repairEnd()
	{
		double rest = stateTime() - repairTime();
		setState(STATE_WORKING);
		if (rest > 0)
			_stateStartTime -= rest;
	}
	
	
	@Override
	public boolean canDestroy()
	{
		return (_state == STATE_WORKING) || (_state == STATE_BROKEN);
	}
	
	/**
	 * An explicit destroy_cost wins; otherwise a quarter of the base cost, e.g. 1000 gives 250.
	 */
	@Override
	public int destroyCost()
	{
		Object obj = _info.get("destroy_cost");
		if (obj != null)
		{
			return AndroidHelpers.getIntValue(obj);
		}
		
		return (int)(baseCost()*0.25);
	}
	
	public int destroyExp()
	{
		return (int)(exp()*0.2*expCoef());
	}
	
	/**
	 * Demolishing a plant while the bridge quest is active takes one from its positive plant
	 * counter.
	 */
	public void destroyBegan()
	{
		setState(STATE_DESTROYING);

        if (isPlant() && ServiceLocator.getQuestService().isQuestActive("quest_bridge_upgrade4_5") && AchievementsLogic.sharedLogic().valueForCounter("bridge_upgrade4_5_plant") > 0) {
            AchievementsLogic.sharedLogic().addValue(-1, "bridge_upgrade4_5_plant");
        }

	}

	/**
	 * Clears the recorded demolition payment and returns to the state held before demolition
	 * began; setState restarts the clock, so the restored state counts from zero again.
	 */
	public void destroyCancel()
	{
		setDestroyMoneyPayed(0);
		setState(_oldstate);
	}
	
	/**
	 * A positive maxlevel_special wins. Resource-driven buildings allow as many levels as the
	 * resource list has entries; otherwise piastres and cash buildings allow 6, energy producers
	 * 8, and the rest 0.
	 */
	public int maxUpgradeLevel()
	{
		if(maxUpgradeLevelSpecial() > 0)
			return maxUpgradeLevelSpecial();
		if (isUpgradeForResources())
		{
			ArrayList<Object> upgrades = getResourcesForUpdate();
			return upgrades.size();
		}
		else {
			if (isPiastresProfit())
				return 6;
			if (maxCash() > 0)
				return 6;
			if (energy() > 0)
				return 8;
			return 0;
		}
	}
	
	public int maxUpgradeLevelSpecial()
	{
		return AndroidHelpers.getIntValue(_info.get("maxlevel_special"));
	}
	
	public boolean canUpgrade()
	{
		return (_state == STATE_WORKING) && (_upgradeLevel < maxUpgradeLevel());
	}
	
	public int upgradeLevel()
	{
		return _upgradeLevel;
	}
	
	public boolean disableGoldUpdate(){
		return AndroidHelpers.getBooleanValue(_info.get("disableGoldUpdate"));
	}
	
	/**
	 * The last step before the cap is the gold one: level 5 for piastres and cash buildings, 7 for
	 * producers, cap minus one for infinity buildings; piastres is checked before infinity.
	 * disableGoldUpdate turns it off.
	 */
	public boolean isGoldUpdate()
	{
		if(disableGoldUpdate())
			return false;
		
		if (isPiastresProfit())
		{
			return _upgradeLevel == 5;
		} else if (isInfinityUpgrade())
		{
			return _upgradeLevel == (maxUpgradeLevel()-1);
		} else if (maxCash() > 0)
		{
			return _upgradeLevel == 5;
		} else if (energy() > 0)
		{
			return _upgradeLevel == 7;
		}
		
		return false;
	}

	/**
	 * A third of money2 when the building has such a price, else base cost to the power 1/5.06,
	 * both at least 1. Example: money2 30 gives 10; base cost 100000 gives about 9.73, rounded to
	 * 10.
	 */
	public int upgradeGoldCost()
	{
		int result = Math.round(money2() > 0 ? (float)Math.max(1, 0.33*money2()) : (float)Math.max(1, Math.pow(baseCost(), 1.0/5.06)));

		return result;
	}

	public int upgradeCost()
	{
		return upgradeCostAtLevel(_upgradeLevel);
	}
	
	/**
	 * A table entry wins; otherwise a quarter of base cost grown by defaultUpgradeCost per level,
	 * e.g. 1000 with 1.5 at level 2 gives 562.5. An active marathon buff adds the truncated result
	 * times its fraction plus its addend: a value of -20 adds -112, returning 450.
	 */
	public int upgradeCostAtLevel(int level)
	{
		double result = 0;
		if (_upgradeCosts != null && level < _upgradeCosts.size())
		{
			result = _upgradeCosts.get(level);
		}
		else
		{
			double defaultMult = ((Double)ServiceLocator.getConfig().get("defaultUpgradeCost"));
			double baseCost = baseCost()*0.25;

			result = baseCost*Math.pow(defaultMult, level);
		}
		String buff = null;
		if (ServiceLocator.getGameService().getMarathonWeek() == 0 && (money2() > 0 || regionType() == 2)){
			buff = "marathon_reduce_upgrade_cost_1_week";
		} else if (ServiceLocator.getGameService().getMarathonWeek() == 1 && regionType() == 4) {
			buff = "marathon_reduce_upgrade_cost_2_week";
		} else if (ServiceLocator.getGameService().getMarathonWeek() == 2 && isBlueprint()) {
			buff = "marathon_reduce_upgrade_cost_3_week";
		}

		int marathonBuffAdd = 0;
		if (buff != null){
			float marathonBuffMult = ServiceLocator.getBonuses().valueForBuffParam(buff, "mult")/100.0f;
			marathonBuffAdd = ServiceLocator.getBonuses().valueForBuffParam(buff, "add");
			result += ((int)((int)result*marathonBuffMult)+marathonBuffAdd);
		}
		return (int)result;
	}

	/**
	 * Sums the costs of the levels already reached (0 to level-1) without marathon adjustment,
	 * e.g. table [100, 200], level 3, base 1000 and mult 1.5 give 100 + 200 + 562 = 862.
	 */
	public long payedUpgradeCost()
	{
		long result = 0;
		for (int i = 0; i < _upgradeLevel; i++)
		{
			if (_upgradeCosts != null && i < _upgradeCosts.size())
			{
				result = result + _upgradeCosts.get(i);
			}
			else
			{
				double defaultMult = ((Double)ServiceLocator.getConfig().get("defaultUpgradeCost"));
				double baseCost = baseCost()*0.25;

				result =  (long) (result + baseCost*Math.pow(defaultMult, i));
			}
		}

		return result;
	}

	public int upgradeExp()
	{
		return (int) (exp()*0.1);
	}



	/**
	 * Cash grows by upgrade_cash (or the config default) per level, e.g. max_cash 100, 1.2 at
	 * level 2 gives 144; piastres buildings keep max_cash at every level. upgrade_cash must be
	 * stored as a Double to be read.
	 */
	public int upgradeCashAtLevel(int level)
	{
		double mult = 1.f;
		if (!isPiastresProfit())
		{
			double defaultMult = 0;
			try { defaultMult = ((Double)_info.get("upgrade_cash")).floatValue(); } catch (Exception e) {};
			if (defaultMult == 0)
			{
				defaultMult = ((Double)ServiceLocator.getConfig().get("defaultUpgradeCash")).floatValue();
			}
			
			mult = Math.pow(defaultMult, level);
		}
		
		int mc = 0;
		try { mc = AndroidHelpers.getIntValue(_info.get("max_cash")); } catch (Exception e) {};
		
		double result = mc * mult;
		
		return AndroidHelpers.getIntValue(result);
	}

	private int upgradeTimeInc()
	{
		int result = 0;
		try { result = (Integer) _info.get("upgrade_pay_time"); } catch (Exception e) {};
		return result;
	}
	
	
	/**
	 * получить время сбора дохода для определенного уровня
	 * @param level
	 * @return
	 */
	public int upgradeCollectTimeAtLevel(int level) {
		// Collect time starts at pay_time and adds upgrade_pay_time per level, e.g. 3600 + 600 * 2
		// = 4800; a negative increment shortens it.
		int inc = upgradeTimeInc();
		
		float ic = inc!=0?(float)inc*(float)level:0;
		int p = 0;
		try { p = AndroidHelpers.getIntValue(_info.get("pay_time")); } catch (Exception e) {};
		float result = (p+ic);
		
		return (int)result;
	}
	
	
	/**
	 * Both refresh calls must follow any change of _upgradeLevel, as in the constructor,
	 * upgradeEnd and loadFromDictionary, since these cached fields feed calcCash and collectTime.
	 */
	public void refreshMaxCash(){
		_maxCash  = upgradeCashAtLevel(_upgradeLevel);
	}
	
	public void refreshCollectTime(){
		_collectTime = upgradeCollectTimeAtLevel(_upgradeLevel);
	}
	
	/**
	 * The overshoot is measured with the old level's upgrade time before the level rises. The
	 * level is raised and the caches refreshed before setState, so the shine check in setState
	 * already sees the new level.
	 */
	public void upgradeEnd()
	{
		double rest = stateTime() - upgradeTime();
		_upgradeLevel++;
		_collectCounter = 0;

		refreshMaxCash();
		refreshCollectTime();

		setState(STATE_WORKING);
		_stateStartTime -= rest;
	}

	public int clearUpgradeEnergy()
	{
		int result = 0;
		
		try { result = AndroidHelpers.getIntValue(_info.get("upgrade_energy")); } catch (Exception e) {};

		return result;
	}
	
	/**
	 * Applies the same enchant, buff and totem chain as effectiveEnergy to the per-level energy
	 * step only; failures inside are caught and the raw value is returned.
	 */
	public int upgradeEnergy()
	{
		int result = 0;
		
		try {
			result = AndroidHelpers.getIntValue(_info.get("upgrade_energy"));

			if (result > 0) {
				EnchantService enchantService = ServiceLocator.getEnchantService();
				result = (int) (result * (1 + enchantService.instantEnchantValue("enchantEnergyIncrease", this) / 100.0f));

				float energyAddBuff = ServiceLocator.getBonuses().valueForBuffParam("global_electricity", "add")/100.0f;
				result = (int)((int)(result * (1.0f + ServiceLocator.getBonuses().valueForBuffParam("global_electricity", "mult")/100.0f)) + energyAddBuff);

				float energyAddBuffTotem = ServiceLocator.getMap().getTotemSystem().getTotemValueForBuilding(this,"totem_electricity", "add");
				return (int)((int)(result * (1.0f + ServiceLocator.getMap().getTotemSystem().getTotemValueForBuilding(this,"totem_electricity", "mult"))) + energyAddBuffTotem);
			}
		} catch (Exception e) {};

		return result;
	}
	
	public int upgradeCostAdd()
	{
		int result = 0;
		try { result = (Integer) _info.get("upgrade_cost_add"); } catch (Exception e) {};
		return result;
	}

	/**
	 * Caps the jump at the time left, so the start never moves past the end, e.g. a 500 s request
	 * with 300 s left moves it 300 s.
	 */
	private void speedup(int seconds)
	{
		int rm = (int)restTime();
		if(seconds > rm)
			seconds = rm;
		_stateStartTime -= seconds;
	}
	
	public boolean canSpeedup()
	{
		return (_state == STATE_BUILDING) || (_state == STATE_UPGRADING) || (_state == STATE_DESTROYING) || (_state == STATE_REPAIRING);
	}
	
	/**
	 * Moving the start one unit beyond the end is needed because update() only completes when
	 * elapsed time is strictly greater than the duration.
	 */
	public void instantFinish() {
		_stateStartTime -= (restTime()+1);
		update();
	}

    /**
     * Chooses a price tier from the time left, or from the first contract's time left while a
     * contract is running; it returns the position of the first threshold above that time, e.g.
     * 5000 passes 1800 and 3600 and stops at 7200, giving 3.
     */
    public int instantFinishCost()
	{
		ArrayList<Contract> cons =  ServiceLocator.getContractsManager().getBuildingContracts(String.valueOf(getUniq()));
		final int cost[]={1800,3600,7200,10800,14400,21600,28800,43200,
				64800,86400,129600,151200,172800,194400,216000,237600,259200,
				280800,302400,324000,345600,367200,388800,388800,};
		int time = 0;
		if(ServiceLocator.getContractsManager().contractsInProgress(String.valueOf(getUniq())) > 0) {
			time = (int) ContractsManager.getTimeToEndInMillis(cons.get(0)) / 1000;
		}else{
			time = (int) restTime();
		}
		for (int i = 0; i < 23; i++) {
			if (time < cost[i]) {
				return ++i;
			}
		}

		return 24;
	}
	
	/**
	 * The repair speedup multiplier must be stored as a Double; otherwise, or when 0, 0.2 is used.
	 */
	private float speedupRepairMult()
	{
		float result = 0;
		try { result = ((Double) _info.get("repair_speedup_mult")).floatValue(); } catch (Exception e) {};
		return (result != 0) ? result : 0.2f;
	}
	
	/**
	 * Each branch scales a price by 1 + (level - 1) / 20 using the level from _info. Repair: max
	 * cash (piastres converted) times the repair multiplier, e.g. 500 * 0.2 = 100 at level 5 gives
	 * 120. Upgrade: the upgrade cost times 0.6, with the gold step priced from the level-4 or
	 * level-6 cost times 0.6 * 1.7. Other states: base cost times 0.6.
	 */
	public int speedup1Cost()
	{
		switch (_state)
		{
		case STATE_REPAIRING:
			{
				int cs = _maxCash;
				
				if (isPiastresProfit())
					cs = cs * ((Integer)ServiceLocator.getConfig().get("piastresExchangeRateRepair"));
				
				return (int) ((int)(cs*speedupRepairMult())*(1.0+(level()-1)/20.0)*1.0);
			}
		case STATE_UPGRADING:
			{
				double mult = 0.6;
				double upgradeCost;

				if (isGoldUpdate())
				{
					int goldUpgradeCost = upgradeCost();

					if (!isPiastresProfit() && maxCash() <= 0)
					{
						if (energy() > 0)
						{
							goldUpgradeCost = upgradeCostAtLevel(6);
						}
					}
					else
					{
						goldUpgradeCost = upgradeCostAtLevel(4);
					}

					upgradeCost = goldUpgradeCost*(1.0+(level()-1)/20.0)*0.6;
					mult = 1.7;
				}
				else
				{
					upgradeCost = upgradeCost()*(1.0+(level()-1)/20.0);
				}

				return (int) (upgradeCost*mult);
			}
		default:
			return (int) (baseCost()*(1.0+(level()-1)/20.0)*0.6);
		}
	}
	
	public int speedup1Exp()
	{
		return (_state != STATE_REPAIRING) ? (int) (exp()*0.05) : 0;
	}
	
	/**
	 * A quarter of the full duration of the current state, not of the time left, e.g. 4000 gives
	 * 1000; speedup then caps it at what remains.
	 */
	public int speedup1Time()
	{
		float c = totalStateTime();
		return (int) (c*0.25f);
	}

	
	public void speedup1()
	{
		speedup(speedup1Time());
	}

	/**
	 * Same base prices as speedup1Cost but without the 0.6 discount; the gold upgrade step and
	 * repair use a factor of 1.7.
	 */
	public int speedup5Cost()
	{
		switch (_state)
		{
		case STATE_REPAIRING:{
			int cs = _maxCash;
			if (isPiastresProfit())
				cs = cs * ((Integer)ServiceLocator.getConfig().get("piastresExchangeRateRepair"));
			
			return (int) ((int)(cs*speedupRepairMult())*(1.0+(level()-1)/20.0)*1.7);
		}
		case STATE_UPGRADING:
			if (isGoldUpdate())
			{
				int upgradeCost = upgradeCost();
				
				if (!isPiastresProfit() && maxCash() <= 0)
				{
					if (energy() > 0)
					{
						upgradeCost = upgradeCostAtLevel(6);
					}
				}
				else
				{
					upgradeCost = upgradeCostAtLevel(4);
				}
				
				return (int) (upgradeCost*(1.0+(level()-1)/20.0)*1.0*1.7);
			}
			
			return (int) (upgradeCost()*(1.0+(level()-1)/20.0)*1.0);
		default:
			return (int) (baseCost()*(1.0+(level()-1)/20.0)*1.0);
		}
	}

	public int speedup5Exp()
	{
		return (_state != STATE_REPAIRING) ? (int) (exp()*0.1) : 0;
	}
	
	/**
	 * Half the full duration of the current state, capped later by speedup.
	 */
	public int speedup5Time()
	{
		float c = totalStateTime();
		return (int) (c*0.5);
	}
	
	public void speedup5()
	{
		speedup(speedup5Time());
	}
	
	public int speedupGoldExp()
	{
		return (int)(exp()*0.2);
	}
	
	
	
	/**
	 * Writes three lines: the instant finish price, using one of three string resources chosen by
	 * the count (1, 2 to 4, or any other), then the two partial speedups with their time and
	 * price.
	 */
	public void addSpeedupTextTo(StringBuilder sb)
	{
		int s = instantFinishCost();
		String speedupInstantText;
		if (s == 1)
		{
			speedupInstantText = String.format(CCDirector.sharedDirector().getActivity().getString(R.string.speedupInstant1Text), s);
		}
		else if (s >= 2 && s <= 4)
		{
			speedupInstantText = String.format(CCDirector.sharedDirector().getActivity().getString(R.string.speedupInstant2_4Text), s);
		}
		else
		{
			speedupInstantText = String.format(CCDirector.sharedDirector().getActivity().getString(R.string.speedupInstant5Text), s);
		}
		
		sb.append(speedupInstantText);
		sb.append('\n');

		String speedup1Text = String.format(CCDirector.sharedDirector().getActivity().getString(R.string.speedup1HourText), AndroidHelpers.timeStr(speedup1Time()), speedup1Cost());
		sb.append(speedup1Text);
		sb.append('\n');

		String speedup5Text = String.format(CCDirector.sharedDirector().getActivity().getString(R.string.speedup5HoursText), AndroidHelpers.timeStr(speedup5Time()), speedup5Cost());
		sb.append(speedup5Text);
	}
	
	public boolean notShowPayExp()
	{
		return AndroidHelpers.getBooleanValue(_info.get("notShowPayExp"));
	}
	
	
	public boolean notShowLevel()
	{
		return AndroidHelpers.getBooleanValue(_info.get("notShowLevel"));
	}

	/**
	 * These overloads all end in the eight-argument builder; "-1" as text colour is the marker for
	 * keeping the value colour from the layout.
	 */
	static public View constaractView(String caption, String value, String image_name, String color_name, int isfirst) {
		return constaractView(caption, value, image_name, color_name,isfirst,false, STYLE_NONE);
	}
	
	static public View constaractView(String caption, String value, String image_name, int isfirst,boolean bold) {
		return constaractView(caption, value, new String("-1"), image_name,isfirst,true, STYLE_NONE);
	}
	
	static public View constaractView(String caption, String value, String image_name, int isfirst) {
		return constaractView(caption, value, new String("-1"), image_name,isfirst,false, STYLE_NONE);
	}
	
	static private View constaractView(String caption, String value, String image_name,  int isfirst, boolean bold,int style) {
		return constaractView(caption, value, new String("-1"), image_name,isfirst,bold,style);
	}
	
	static private View constaractView(String caption, String value, String textColor, String image_name,  int isfirst, boolean bold,int style) {
		return constaractView(caption,value,textColor,image_name,isfirst,bold,style,false);
	}

	/**
	 * Inflates a caption-only row for extra text that has no value or icon.
	 */
	static private View simpleTextView(String caption) {
		LayoutInflater inflater = (LayoutInflater) CCDirector.sharedDirector().getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout layout = (RelativeLayout)inflater.inflate(R.layout.building_view_simple_text, null, false);
		TextView sv = (TextView)layout.findViewById(R.id.item_caption);
		sv.setText(caption);
		return layout;
	}

	/**
	 * Inflates the landscape or vertical row layout. Colour is applied in order: an explicit
	 * colour, then the style colour, which wins when both are given; style 1 is green bold, style
	 * 2 dark red bold.
	 */
	static private View constaractView(String caption, String value, String textColor, String image_name,  int isfirst, boolean bold,int style,boolean isNewLine) {
		
		LayoutInflater inflater = (LayoutInflater) CCDirector.sharedDirector().getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout layout = (RelativeLayout)inflater.inflate(WindowsManager.orientation() == Configuration.ORIENTATION_LANDSCAPE ? R.layout.building_view_item_cell : R.layout.building_view_item_cell_vertical, null, false);

		TextView desc =  (TextView) layout.findViewById(R.id.item_caption);
		ImageView img = (ImageView) layout.findViewById(R.id.item_image);
		TextView val = (TextView)layout.findViewById(R.id.item_value);
		
		if (bold){
			desc.setTypeface(null, Typeface.BOLD);
			val.setTypeface(null, Typeface.BOLD);
		}
		
		if(!textColor.equals("-1"))
			val.setTextColor(Color.parseColor(textColor));
		
		switch (style) {
		case STYLE_ENCHANT_OR_BUFF:
			val.setTextColor(Color.rgb(14, 118, 14));
			val.setTypeface(null, Typeface.BOLD);
			break;

		case STYLE_DEBUFF:
			val.setTextColor(Color.parseColor("#a80000"));
			val.setTypeface(null, Typeface.BOLD);
			break;
		
			default:
			break;
		}
		
		val.setText(value);
		desc.setText(caption);

		if (isNewLine) {
			desc.setTypeface(null, Typeface.BOLD);
			String value1 = "\n"+value;
			val.setText(value1);
			TableRow.LayoutParams lp = (TableRow.LayoutParams)layout.getLayoutParams();
			lp.setMargins(lp.leftMargin, 14, lp.rightMargin, lp.bottomMargin);
			layout.setLayoutParams(lp);

		}
		// The icon is loaded from icons/building/; a failure is only logged and the row is
		// returned without an icon.
		try
		{
				
			Bitmap bitmap = ServiceLocator.getContentService().getImage("icons/building/" + image_name);
			img.setImageBitmap(bitmap);
			
		} catch (Exception e) {
			Log.e("Building", "icon item lost");
		}
		// A nonzero isfirst pulls the row up by 4 dp, otherwise by 2 dp; at density 2 that is -8
		// or -4 pixels.
		if(isfirst != 0) {
			TableRow.LayoutParams params = new TableRow.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	        params.setMargins(0, AndroidHelpers.getIntValue(CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density*(-4.0f)), 0, 0);
	        layout.setLayoutParams(params);
		} else {
			TableRow.LayoutParams params = new TableRow.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	        params.setMargins(0, AndroidHelpers.getIntValue(CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density*(-2.0f)), 0, 0);
	        layout.setLayoutParams(params);
		}
		
		return layout;
	}
	static public TextView constructTextView(final String caption,final String color, boolean bold, boolean html)
	{
		return constaractTextView(caption, color, bold, 14, html);
	}
	static public TextView constructTextView(final String caption,final String color, boolean bold)
	{
		return constaractTextView(caption, color, bold, 14, false);
	}
	/**
	 * The colour must be a string Color.parseColor accepts; the padding adds 4 dp below each text
	 * view.
	 */
	public static TextView constaractTextView(final String caption,final String color, boolean bold, int size, boolean html)
	{	
		Context context = CCDirector.sharedDirector().getActivity().getApplicationContext();
		TextView textView = new TextView(context);
		
		if(html)
			textView.setText(Html.fromHtml(caption));
		else
			textView.setText(caption);

		textView.setTextColor(Color.parseColor(color));
		if(bold)
			textView.setTypeface(null, Typeface.BOLD);
		
		textView.setTextSize(size);
		textView.setPadding(0, 0, 0, (int)(Constants.DENSITY*4.0f));
		
		return textView;
		
	}
	
	/**
	 * Text colours for the info window rows: brown for notes, red for damage and demolition, green
	 * for progress.
	 */
	static private final String GRAY_COLOR = "#733600";
	static private final String RED_COLOR = "#ec3a36";
	static private final String GREEN_COLOR = "#0E760E";
	static public final String DARK_RED = "#a80000";
	
	/**
	 * Rebuilds the info panel from scratch: level, cash, exp, energy and staff rows, then rows for
	 * the current state and an optional extra text. z counts the rows added so far and is passed
	 * as isfirst to set their spacing. When a shown timer has reached zero the listener is told.
	 */
	public void buildinginfo(BuildingWindowNew.TimeListener timeListener, LinearLayout lin)
	{
		lin.removeAllViews();

        if (name().equals("admin")){
            if ((WindowsManager.orientation() == Configuration.ORIENTATION_LANDSCAPE)&&(!((state() == STATE_UPGRADING) && ServiceLocator.getProfileState().getBuffsManager().isBuffActive("starter_pack_buff"))))
                lin.addView(constructTextView(Game.getStringById(R.string.admin_building_info_short_text), GRAY_COLOR, false));
        }

		Integer timeLeft = null;
		Integer cashTimeLeft = null;
		boolean bonuses = true;
		// Buildings with a non-empty bonuses list skip the level row.
		if  (bonuses() != null && bonuses().size() != 0)
			bonuses = false;

		int z = 0;
		if ((_upgradeLevel >= 0) && bonuses && !notShowLevel())
		{
			String levelText;
			String lql2 = Game.getStringById("upgradeLevelComplexText2");
			String levelText2;
			// The expeditionary centre shows its level and cap counted from 1 instead of 0.
			if (_name.equals("expeditionary_center"))
				levelText2 = String.format(lql2, _upgradeLevel+1, maxUpgradeLevel()+1);
			else
			levelText2 = String.format(lql2, _upgradeLevel, maxUpgradeLevel());
			
			String lql = Game.getStringById("upgradeLevelComplexText1");
			levelText = lql;
			lin.addView(constaractView(levelText, levelText2, "building_level.png",z));
			z++;
		}
		
		int cash = maxCash();
		ArrayList<String> enchants = getEnchants();
		ArrayList<String> enchHandlers = new ArrayList<String>();
        BonusService b = ServiceLocator.getBonuses();

		// Collects handler names of all installed enchants so each row can check whether an
		// enchant affects it.
		for (String enchantId : enchants) {
            EnchantService enchantService = ServiceLocator.getEnchantService();
            enchHandlers.addAll(enchantService.getEnchantHandlerNames(enchantId));
        }
		
		if (cash > 0)
		{
			int mcash;
			
			String icon;
			String text;
			String cashEstimatedText;
			
			if (isPiastresProfit())
			{
				mcash = calcCash();
				text = Game.getStringById(R.string.cashComplexTextMoney2Value);
				icon = "cash_piaster.png";
				cashEstimatedText = Game.getStringById(R.string.cashComplexTextMoney2Caption);
			}
			else
			{
				mcash = calcCash();
				text = Game.getStringById(R.string.cashComplexTextMoney1Value);
				icon = "cash.png";
				cashEstimatedText = Game.getStringById(R.string.cashComplexTextMoney2Caption);
			}
			text = String.format(text, AndroidHelpers.formatNumberWithComas2(mcash), AndroidHelpers.formatNumberWithComas(cash));

			boolean enchBonusFlag = (enchHandlers.contains("enchantProfit"))?true:false;

			float globalProfit = ServiceLocator.getBonuses().valueForBuffParam("global_profit", "add");
			float profit = ServiceLocator.getBonuses().valueForBuffParam("global_profit", "mult")/100.0f;
			float profitStatic = ServiceLocator.getBonuses().valueForBonusParam("global_profit_summ");
			// The cash row is highlighted when an enchant or any global profit buff or bonus is
			// active, or when the marathon buff for this building's week applies.
			if((globalProfit != 0 || profit != 0 || profitStatic != 0) && !isPiastresProfit())
				enchBonusFlag = true;

			float marathonBonusMult1 = ServiceLocator.getBonuses().valueForBuffParam("marathon_profit_1_week", "mult") / 100.0f;
			float marathonBonusMult2 = ServiceLocator.getBonuses().valueForBuffParam("marathon_profit_2_week", "mult") / 100.0f;
			float marathonBonusMult3 = ServiceLocator.getBonuses().valueForBuffParam("marathon_profit_3_week", "mult") / 100.0f;

			int marathonBonusAdd1 = ServiceLocator.getBonuses().valueForBuffParam("marathon_profit_1_week", "add");
			int marathonBonusAdd2 = ServiceLocator.getBonuses().valueForBuffParam("marathon_profit_2_week", "add");
			int marathonBonusAdd3 = ServiceLocator.getBonuses().valueForBuffParam("marathon_profit_3_week", "add");

			boolean marathonBonus = (marathonBonusMult1 > 0 || marathonBonusAdd1 > 0) && ServiceLocator.getGameService().getMarathonWeek() == 0 && (regionType() == 2 || money2() > 0) ||
					(marathonBonusMult2 > 0 || marathonBonusAdd2 > 0) && ServiceLocator.getGameService().getMarathonWeek() == 1 && regionType() == 4 ||
					(marathonBonusMult3 > 0 || marathonBonusAdd3 > 0) && ServiceLocator.getGameService().getMarathonWeek() == 2 && isBlueprint();

			lin.addView(constaractView(cashEstimatedText, text, icon, z, false, (marathonBonus)?1:(enchBonusFlag)?1:0));
			z++;

			// The estimated time row appears only while cash is below the maximum and shows
			// "--:--" outside the working state.
			if (mcash < cash){
				
				String cms = Game.getStringById(R.string.cashEstimatedComplexTextValue);
				int cr = (int)restTime();
				cashTimeLeft = cr;
				String cashEstimatedText1 = Game.getStringById(R.string.cashEstimatedComplexTextCaption);
				
				String text1 = String.format(cms, Helpers.timeStrSecond(cr));

				if (state() != STATE_WORKING)
				{
					text1 = "--:--";
				}
				// A stored collect time below the base is highlighted as a bonus and one above it
				// as a debuff; an active global debuff forces the debuff style.
				int collectTimeStyle = (enchHandlers.contains("enchantCollectTime"))?1:0;
				if (mMutableValue.containsKey("mutableCollectTime")) {
					float mutableCollectTime = AndroidHelpers.getFloatValue(mMutableValue.get("mutableCollectTime"));
					if (mutableCollectTime < _collectTime)
						collectTimeStyle = 1;
					else if (mutableCollectTime > _collectTime)
						collectTimeStyle = 2;
				}
				lin.addView(constaractView(cashEstimatedText1, text1, "cash_estimated.png", z, false, ServiceLocator.getProfileState().getBuffsManager().isDeBuffEnable()?2:collectTimeStyle));
				z++;
			}
		}

		cash = payExp();
		if ((cash > 0) && isCashBuilding() && !notShowPayExp())
		{
			String exp = Game.getStringById(R.string.payExpComplexTextValue);
			String text1 = Game.getStringById(R.string.payExpComplexTextCaption);

			String text = String.format(exp, cash);
			boolean bonusFlag = (enchHandlers.contains("enchantExp") ||
					enchHandlers.contains("enchantExpPercent") ||
					b.valueForBuffParam("global_exp") > 0) ? true : false;
			lin.addView(constaractView(text1, text, "pay_exp.png", z, false, ServiceLocator.getProfileState().getBuffsManager().isDeBuffEnable()?2:(bonusFlag)?1:0));
			z++;
		}

		// Producers show their boosted output with "+"; consumers, or buildings with an energy
		// reduction enchant, show the value as it is.
		cash = effectiveEnergy();
		if (cash > 0)
		{
			String energy = Game.getStringById(R.string.energyUseComplexTextValue);
			String text1 = Game.getStringById(R.string.energyUseComplexTextCaption);
			
			String text = String.format(energy, cash);
			boolean bonusFlag = (enchHandlers.contains("enchantEnergyIncrease"))?true:false;

			float energyAddBuff = ServiceLocator.getBonuses().valueForBuffParam("global_electricity", "add")/100.0f;
			float energyBuff = ServiceLocator.getBonuses().valueForBuffParam("global_electricity", "mult")/100.0f;
			if(energyAddBuff != 0 || energyBuff != 0)
				bonusFlag = true;

			float energyAddBuffTotem = ServiceLocator.getMap().getTotemSystem().getTotemValueForBuilding(this,"totem_electricity", "add");
			float energyBuffTotem = ServiceLocator.getMap().getTotemSystem().getTotemValueForBuilding(this,"totem_electricity", "mult");
			if(energyAddBuffTotem != 0 || energyBuffTotem != 0)
				bonusFlag = true;
			lin.addView(constaractView(text1, "+" + text, "energy_use.png", z, false, (bonusFlag)?1:0));
			z++;
		}
		else
		{
            boolean be = (enchHandlers.contains("enchantEnergyReduction") ||
						  enchHandlers.contains("enchantEnergyReductionSameEffect"));
            if ((cash < 0) || be)
            {
                String energy = Game.getStringById(R.string.energyUseComplexTextValue);
                lin.addView(constaractView(Game.getStringById(R.string.energyUseComplexTextCaption), String.format(energy, cash), "energy_use.png", z, false, (be)?1:0));
				z++;
            }
		}
		
		// Staff users, or buildings touched by a staff enchant or totem, show their staff; the
		// admin building instead shows the map's total staff with "+".
		cash = staff();
		boolean s = (enchHandlers.contains("enchantStaffReduction")) ? true : false;
		float addTotem = ServiceLocator.getMap().getTotemSystem().getTotemValueForBuilding(this,"totem_staff_reduction", "add");
		float multTotem = ServiceLocator.getMap().getTotemSystem().getTotemValueForBuilding(this,"totem_staff_reduction", "mult");
		if (addTotem != 0 || multTotem != 0) {
			s = true;
		}

		if ((cash < 0) || (s == true))
		{
			String staff = Game.getStringById(R.string.staffUseComplexTextValue);
			String text1 = Game.getStringById(R.string.staffUseComplexTextCaption);

			String text = String.format(staff, cash);
			
			lin.addView(constaractView(text1, text, "staff.png", z, false, (s)?1:0));
			z++;
		}else if(name().equals("admin"))
		{
			String staff = Game.getStringById(R.string.staffUseComplexTextValue);
			String text1 = Game.getStringById(R.string.staffUseComplexTextCaption);

			int tempStaff = ServiceLocator.getMapState().getTotalStaff();
			float addBuffAdd = ServiceLocator.getBonuses().valueForBuffParam("global_staff", "add")/100.0f;
			float addBuffMult = ServiceLocator.getBonuses().valueForBuffParam("global_staff", "mult")/100.0f;
			
			String text = String.format(staff, tempStaff);
			
			boolean staffEnch = (addBuffAdd != 0 || addBuffMult != 0)?true:false;
			
			lin.addView(constaractView(text1, "+" + text, "staff.png", z, false, (staffEnch)?1:0));
			z++;
		}

		switch (_state)
		{

		case STATE_WORKING:
		{
            ArrayList<Object> temp = bonuses();
	        if(temp != null){
	        	if (temp.size() > 0){
	        		for(String it:(ArrayList<String>)(ArrayList)temp){
	        			if(it.length() > 0){
	        				// Each bonus id is turned into text using the absolute "value" of that
	        				// bonus from the config.
	        				String name = String.format(Game.getStringById("bonus_"+it+"_text"), Math.abs((Integer)(((HashMap)((HashMap)ServiceLocator.getConfig().get("bonuses")).get(it)).get("value"))));
	        				lin.addView(constructTextView(name, GRAY_COLOR, false));
	        				
	        			}
	        		}
	        	}
	        }	
	        if(ServiceLocator.getContractsManager().contractsInProgress(String.valueOf(getUniq())) > 0){
				ArrayList<Contract> cont = ServiceLocator.getContractsManager().getBuildingContracts(String.valueOf(getUniq()));
				lin.addView(constructTextView(Game.getStringById("producing_in_progress_text"), GREEN_COLOR, true));
				String text2 = Game.getStringById("time_left_text");
				Contract contract = cont.get(0);
				if(!contract.equals("null"))
					lin.addView(constaractView(text2, String.valueOf(Helpers.timeStrSecond((int) ContractsManager.getTimeToEndInMillis(contract) / 1000, true)), "constract_time.png", 0));
			}
		
			addStarterPackBuff(lin,z);
			timeLeft = cashTimeLeft;
			break;
		}
		case STATE_BROKEN:{
			lin.addView(constructTextView(Game.getStringById(R.string.buildingNeedRepairText), RED_COLOR, true));
			String text1 = Game.getStringById(R.string.repairComplexTextValue);
			String text2 = Game.getStringById(R.string.repairComplexTextCaption);
			
			int repairTime = repairTime();
			int addBuff = ServiceLocator.getBonuses().valueForBuffParam("global_fast_repair_time_buff", "add");
			float mult = ServiceLocator.getBonuses().valueForBuffParam("global_fast_repair_time_buff", "mult")/100.0f;
			int fastRepair = ServiceLocator.getBonuses().valueForBonusParam("global_repair_time");
			
			// The shown repair time applies the fast repair buff: e.g. 1000 s with a 20 percent
			// mult and add 0 shows 800 s.
			int cr = (int) (repairTime*(1.0f-mult)) - addBuff;
			
			String text = String.format(text1, Helpers.timeStrSecond(cr));
			boolean bonusFlag = (addBuff == 0 && mult == 0 && fastRepair == 0 && !enchHandlers.contains("enchantRepairTime")) ? false : true;

			lin.addView(constaractView(text2, text, "constract_time.png", z, false, (bonusFlag)?1:0));	
			break;
		}
		case STATE_BUILDING:
		{	
			lin.addView(constructTextView(Game.getStringById(R.string.buildingBuildingText), GREEN_COLOR, true));
            int cr = (int)restTime();
			float time1 = ServiceLocator.getBonuses().valueForBuffParam("global_decrease_construct_time_building_buff", "mult")/100.0f;
			float mult1 = ServiceLocator.getBonuses().valueForBuffParam("global_decrease_construct_time_building_buff", "mult")/100.0f;
            timeLeft = cr;
				
			String text1 = Game.getStringById(R.string.buildingBuildingComplexTextValue);
			String text2 = Game.getStringById(R.string.buildingBuildingComplexTextCaption);
				
			String text = String.format(text1, Helpers.timeStrSecond(cr));

			lin.addView(constaractView(text2, text, "constract_time.png", z, false, ((time1 != 0 || mult1 != 0))?0:0));
			break;
		}
		case STATE_DESTROYING:
		{
			lin.addView(constructTextView(Game.getStringById(R.string.buildingDestroingText), RED_COLOR, true));
			int cr = (int) restTime();
            timeLeft = cr;
			String text1 = Game.getStringById(R.string.buildingDestroingComplexTextValue);
			String text = String.format(text1, Helpers.timeStrSecond(cr));		
			lin.addView(constaractView(Game.getStringById(R.string.buildingDestroingComplexTextCaption), text, "constract_time.png", z));	
			break;
		}
		case STATE_UPGRADING:
		{
			lin.addView(constructTextView(Game.getStringById(R.string.buildingUpgradingText), GREEN_COLOR, true));
			int cr = (int) restTime();
            timeLeft = cr;
			String text1 = Game.getStringById(R.string.buildingUpgradingComplexTextValue);
			String text2 = Game.getStringById(R.string.buildingUpgradingComplexTextCaption);
				
			String text = String.format(text1, Helpers.timeStrSecond(cr));		
			lin.addView(constaractView(text2, text, "constract_time.png", z));
			addStarterPackBuff(lin,z+1);
			break;
		}
		case STATE_REPAIRING:
		{
			lin.addView(constructTextView(Game.getStringById(R.string.buildingRepairingText), RED_COLOR, true));
			int cr = (int) restTime();
            timeLeft = cr;

			boolean bonusFlag = enchHandlers.contains("enchantRepairTime");
			String text1 = Game.getStringById(R.string.buildingRepairingComplexTextValue);
				
			String text = String.format(text1, Helpers.timeStrSecond(cr));		
			lin.addView(constaractView(Game.getStringById(R.string.buildingRepairingComplexTextCaption), text, "constract_time.png", z, false, (bonusFlag)?1:0));	
			break;
		}
		default:
			timeLeft = cashTimeLeft;
			break;
		}
		
		// additionalMainText names a string resource appended as a plain text row.
		if(_info.containsKey("additionalMainText")){
			String text3 = Game.getStringById(String.valueOf(_info.get("additionalMainText")));
			View sv = simpleTextView(text3);
			lin.addView(sv);
		}
		
		// timeLeft stays null when no timed row was shown, so the listener is only told when a
		// displayed timer has reached zero.
		if (timeLeft != null && timeLeft <= 0) {
			if (timeListener != null)
				timeListener.timeIsOut();
		}
	}
	
	/**
	 * For the admin building while the starter pack buff runs, shows the exp bonus of its first
	 * bonus and its time left, taken as the buff end time minus the current epoch second; nothing
	 * is added when the bonus is not positive.
	 */
	private void addStarterPackBuff(LinearLayout lin,int z){
		if(name().equals("admin"))
			if(ServiceLocator.getProfileState().getBuffsManager().isBuffActive("starter_pack_buff")){
				String bonus;
				ArrayList<Object> buffs = BuffsManager.getBonusesForBuff("starter_pack_buff");
				if(buffs.size() > 0){
					bonus = (String)buffs.get(0);
					int exp = ServiceLocator.getBonuses().valueForBonus(bonus);
					long time2End = ServiceLocator.getProfileState().getBuffsManager().getTimeEnd("starter_pack_buff")-(System.currentTimeMillis()/1000);
					if(exp > 0){
					String expString = "+"+Game.getStringById(R.string.experienceComplexTextPercentValue);
						
					View l = constaractView(
						Game.getStringById(R.string.active_bonus_text)+":", 
						String.format(expString, exp), 
						"#0E760E", 
						"exp.png", z, true, STYLE_ENCHANT_OR_BUFF);

						l.setPadding(0, (int)(Constants.DENSITY*4.0f), 0, (int)(Constants.DENSITY*4.0f));
						lin.addView(l);
					String text1 = Game.getStringById(R.string.buildingRepairingComplexTextValue);
					String text = String.format(text1, 
							Helpers.timeStrSecond(AndroidHelpers.getIntValue(Long.valueOf(time2End)), false));
					lin.addView(constaractView(Game.getStringById(R.string.buildingRepairingComplexTextCaption), text, "constract_time.png", z + 1));
					}
				}
			}
	}
	
	/**
	 * Builds the same information as plain text lines from activity string resources, with speedup
	 * offers for timed states, and tells the listener when a shown timer has reached zero.
	 */
	public String buildinfo(BuildingWindowNew.TimeListener timeListener)
	{
		StringBuilder sb = new StringBuilder(200);
		Integer timeLeft = null;
		
		
		if (_upgradeLevel > 0)
		{
			
			String text = String.format(CCDirector.sharedDirector().getActivity().getString(R.string.upgradeLevelText), _upgradeLevel, maxUpgradeLevel());
			sb.append(text);
			sb.append('\n');
		}

		int cr = maxCash();
		switch (_state)
		{
		case STATE_WORKING:
		{
			String text;
			String text1;
			if (cr > 0){
				int cash = calcCash();
				
				if (isPiastresProfit())
				{
					text = CCDirector.sharedDirector().getActivity().getString(R.string.cashTextMoney2);
				}
				else
				{
					text = CCDirector.sharedDirector().getActivity().getString(R.string.cashText);
				}
				text = String.format(text, cash, cr);
				sb.append(text);
				sb.append('\n');
		
				if (cash < cr)
				{
					text1 = CCDirector.sharedDirector().getActivity().getString(R.string.cashEstimatedText);
                    int cx = (int)restTime();
                    timeLeft = cx;
					text = String.format(text1, AndroidHelpers.timeStr(cx));
					sb.append(text);
					sb.append('\n');
				}
			}
			
			cr = energy();
			
			if (cr > 0)
			{
				// The shown output adds the boosted per-level step times the upgrade level to
				// energy().
				cr += upgradeEnergy()*_upgradeLevel;
				
				text1 = CCDirector.sharedDirector().getActivity().getString(R.string.energyText);
				text = String.format(text1,  cr);
				sb.append(text);
				sb.append('\n');
				int j = ServiceLocator.getMapState().getUsedEnergy();
				int v =  ServiceLocator.getMapState().getTotalEnergy();
				text1 = CCDirector.sharedDirector().getActivity().getString(R.string.totalEnergyText);
				text = String.format(text1, j, v);
				sb.append(text);
				sb.append('\n');
			}
			
			if (_upgradeLevel < maxUpgradeLevel())
			{
				if(_info.containsKey("upgrade_resources")) {
					text1 = CCDirector.sharedDirector().getActivity().getString(R.string.multistage_building_upgrade_text);
					text = String.format(text1, _upgradeLevel + 1);
					sb.append(text);
					sb.append('\n');
				} else {
					text1 = CCDirector.sharedDirector().getActivity().getString(R.string.canUpgradeText);
					text = String.format(text1, _upgradeLevel + 1, upgradeCost());
					sb.append(text);
					sb.append('\n');
				}
							
				if (energy() > 0)
				{
					text1 = CCDirector.sharedDirector().getActivity().getString(R.string.upgradeEnergyText);
					text = String.format(text1, upgradeEnergy(), upgradeExp());
					sb.append(text);
					sb.append('\n');
				}
				else if (isPiastresProfit())
				{
					text1 = CCDirector.sharedDirector().getActivity().getString(R.string.upgradePiastresText);
					int cx = Math.abs(upgradeTimeInc());
					text = String.format(text1, AndroidHelpers.timeStr(cx), upgradeExp());
					sb.append(text);
					sb.append('\n');
				}
				else
				{
					text1 = CCDirector.sharedDirector().getActivity().getString(R.string.upgradeCashText);
					// The next level's gain is its raw cash minus the current _maxCash, both
					// without bonuses, e.g. 144 - 120 = 24.
					int cx = upgradeCashAtLevel(_upgradeLevel+1) - _maxCash;
					text = String.format(text1, cx, upgradeExp());
					sb.append(text);
					sb.append('\n');
				}

			}
            ArrayList<Object> temp = bonuses();
	        if(temp != null) {
		        if (temp.size() > 0){
		        	for(String it:(ArrayList<String>)(ArrayList)temp){
		        		if(it.length() > 0){
                            text = String.format(Game.getStringById("bonus_" + it + "_text"), Math.abs((Integer) (((HashMap) ((HashMap) ServiceLocator.getConfig().get("bonuses")).get(it)).get("value"))));
                            sb.append(text);
                            sb.append('\n');
		        		}
		        	}
		        	
		        }
	        }
			
			break;
		}

			case STATE_BROKEN:
			{
				sb.append(CCDirector.sharedDirector().getActivity().getString(R.string.needRepairText));
				sb.append('\n');
		
				cr = repairCost();
				int cx = repairTime();
		
				String text1 = CCDirector.sharedDirector().getActivity().getString(R.string.repairCostText);
				sb.append(String.format(text1, cr, AndroidHelpers.timeStr(cx)));
				sb.append('\n');
				break;
			}
		
			case STATE_BUILDING:
			{
				String text1 = CCDirector.sharedDirector().getActivity().getString(R.string.buildingEstimatedText);
				int cx = (int)restTime();
                timeLeft = cx;
				String text = String.format(text1, AndroidHelpers.timeStr(cx));
				sb.append(text);
				sb.append('\n');
		
				sb.append(CCDirector.sharedDirector().getActivity().getString(R.string.youCanExecuteText));
				addSpeedupTextTo(sb);
				break;
			}
		
			case STATE_UPGRADING:
			{
				String text1 = CCDirector.sharedDirector().getActivity().getString(R.string.upgradeEstimatedText);
			    cr = (int)restTime();
                timeLeft = cr;
				sb.append(String.format(text1, AndroidHelpers.timeStr(cr)));	
				sb.append('\n');
								
				sb.append(CCDirector.sharedDirector().getActivity().getString(R.string.youCanExecuteText));
							
				addSpeedupTextTo(sb);
				break;
			}
		
			case STATE_DESTROYING:
			{
				String text1 = CCDirector.sharedDirector().getActivity().getString(R.string.destroyEstimatedText);
                int ce = (int)restTime();
                timeLeft = ce;
				
				String text = String.format(text1, AndroidHelpers.timeStr(ce));
				sb.append(text);
				sb.append('\n');
				sb.append(CCDirector.sharedDirector().getActivity().getString(R.string.youCanExecuteText));
				addSpeedupTextTo(sb);
				break;
			}
		
			case STATE_REPAIRING:
			{
				String text1 = CCDirector.sharedDirector().getActivity().getString(R.string.repairEstimatedText);
				int ct = (int)restTime();
				timeLeft = ct;
				sb.append(String.format(text1, AndroidHelpers.timeStr(ct)));
				sb.append('\n');
				sb.append(CCDirector.sharedDirector().getActivity().getString(R.string.youCanExecuteText));
				addSpeedupTextTo(sb);
				break;
			}
		
		case STATE_PLACING:
			
				break;
				default:
				break;
		}
		
		if (timeLeft != null && timeLeft <= 0) {
			if (timeListener != null)
				timeListener.timeIsOut();
		}
		
		return sb.toString();
	}

	
	public ArrayList<CellCoord> entries()
	{
		return _entries;
	}
	
	/**
	 * Draws the footprint through MapObject and then marks each entry cell with colour type 1.
	 */
	@Override
	public void showCells()
	{
		super.showCells();
		
		ArrayList<CellCoord> _e = entries();
		if (_e == null)
			return;
		
		for (CellCoord p : _e)
		{
			addCell(_coord.x+p.x, _coord.y+p.y, 1);
		}
	}
	
	/**
	 * Redraws the s by s footprint from the origin with the given colour type, then marks entry
	 * cells with type 1; older cells are hidden first so none are left behind.
	 */
	public void showCells(int cellT) {
		_isMarked = true;
		
		int s = size();
		
		hideCells();
		_cells = new ArrayList<ColorCell>(s*s);
		
		for (int i = 0; i < s; i++)
		{
			for (int j = 0; j < s; j++)
			{
				addCell(_coord.x + i, _coord.y + j, cellT);
			}
		}
		
		ArrayList<CellCoord> _e = entries();
		if (_e != null) {
			for (CellCoord p : _e) {
				addCell(_coord.x + p.x, _coord.y + p.y, 1);
			}
		}
	}
	
	/**
	 * Serialises the building for saving; the keys must match those read by loadFromDictionary and
	 * loadState.
	 */
	public HashMap<String, Object> dictionary()
	{
		HashMap<String, Object> result = new HashMap<String, Object>();
		result.put("name", _name);
		
		result.put("x", _coord.x);
		result.put("y", _coord.y);
		
		saveState(result);
        
        result.put("paytimes", _collectCounter);
		result.put("flipped", _orientationSwitched);
		result.put("uniq", mUniq);
		result.put("enchantLevel", mEnchantLevel);
		if (mMutableValue.size() > 0)
			result.put("mMutableValue", mMutableValue);
		if (mSlots != null) {
			result.put("slots", mSlots.getContents());
		}
		return result;
	}
	
	/**
	 * State fields are written as raw codes, so the STATE_ and STATUS_ numbers are part of the
	 * save format. The demolition payment is written only when nonzero.
	 */
	public void saveState(HashMap<String, Object> mutable_object)
	{
        mutable_object.put("state", _state);
		mutable_object.put("statestarttime", _stateStartTime);
		mutable_object.put("upgradelevel", _upgradeLevel);
		mutable_object.put("status", _status);
		mutable_object.put("oldstate", _oldstate);
		mutable_object.put("uniq", mUniq);

		if (destroyMoneyPayed != 0)
		    mutable_object.put("mDestroyMoneyPayed", destroyMoneyPayed);
	}

	public int getCollectCounter(){
		return _collectCounter;
	}
	
	/**
	 * Restores a saved building. "flipped" and "paytimes" must be present, since they are unboxed
	 * directly. The orientation switch comes first so entry offsets are swapped before cells are
	 * shown. loadState runs before the refresh calls because it sets the upgrade level they need.
	 */
	public void loadFromDictionary(HashMap<String, Object> value)
	{
		Log.d("","Building loaded ["+ _name + "]");
		boolean flipped = (Boolean) value.get("flipped");
		
		if (flipped)
		{
			this.switchOrientation();
		}
		
		Number uniqNumber = (Number) value.get("uniq");
		if (uniqNumber != null)
			mUniq = uniqNumber.longValue();
		
		loadState(value);
		
		_collectCounter = (Integer) value.get("paytimes");
		
		refreshMaxCash();
		refreshCollectTime();
		
		int x = ((Number) value.get("x")).intValue();
		int y = ((Number) value.get("y")).intValue();
		
		
		setCoord(x, y);

        Number destroyMoneyPayed = (Number) value.get("mDestroyMoneyPayed");
        if (destroyMoneyPayed != null)
            this.destroyMoneyPayed = destroyMoneyPayed.longValue();

		mEnchantLevel = AndroidHelpers.getIntValue(value.get("enchantLevel"));

		if (value.containsKey("mMutableValue")) {
			mMutableValue = (HashMap<String, Object>)value.get("mMutableValue");
		}

		// Slots are rebuilt, replacing those made in the constructor, when enchants are allowed or
		// slots were saved; a saved list or array is used as is, and enchant level 1 or more
		// unlocks the second slot.
		Object slots = value.get("slots");
		if (enchantsEnabled()|| slots != null) {
			String [] slotsInitArray = null;

			if (slots instanceof ArrayList) {
				ArrayList<String> slotsArray = (ArrayList<String>)slots;
				int size = slotsArray.size();
				if (size > 0) {
					slotsInitArray = slotsArray.toArray(new String[size]);
				}
			}
			else if (slots instanceof String[]) {
				slotsInitArray = (String[])slots;
			}

			mSlots = new Slots();
			mSlots.setSlots(slotsInitArray);

			if (mEnchantLevel >= 1)
				mSlots.unlockSlot(1);
		}
	}

	/**
	 * The level is set before setState, which needs it for shine and durations. setState and
	 * setStatus apply their side effects (speedups, counters), then the saved timestamp overwrites
	 * the start time, so any buff cuts made during loading are discarded.
	 */
	public void loadState(HashMap<String, Object> value)
	{
		_upgradeLevel = (Integer) value.get("upgradelevel");
		setState((Integer) value.get("state"));

        // setState has just overwritten _oldstate, so the saved value is restored afterwards; a
        // malformed value is ignored.
        if (value.containsKey("oldstate")) {
            try {
				_oldstate = (Integer) value.get("oldstate");
            } catch (Exception e) {

            }
        }

		setStatus((Integer) value.get("status"));

		_stateStartTime = ((Number) value.get("statestarttime")).doubleValue();
	}

	@Override
	public boolean needShowInfo()
	{
		return !isLandType();
	}
	
	public boolean isBuilding()
	{
		return  _info.containsKey("building");
	}
	
	public boolean isGolden()
	{
		return money2() > 0;
	}
	
	public boolean isGoldenBuilding()
	{
		return isBuilding() && isGolden();
	}
	
	public boolean isBucksBuilding() {
		return isBuilding() && !isGolden();
	}
	
	public boolean isPlant()
	{
		return _info.containsKey("plant");
	}
	public ArrayList<String> group(){
		return (ArrayList<String>)_info.get("group");
	}
	public boolean isMonument() 
	{
		return _info.containsKey("monument");
	}

	/**
	 * energy() only changes negative values, so this is the same as a positive raw energy value.
	 */
	public boolean isPowerStation()
	{
		return energy() > 0;
	}

	public boolean isAdmin()
	{
		return name().equals("admin");
	}

	public boolean isPresent()
	{
		return _info.containsKey("present");
	}

    public boolean isPack()
    {
        return _info.containsKey("pack");
    }

	public boolean isCashBuilding()
	{
		return isBuilding() && maxCash() > 0;
	}

	public void showBonus(int plus, int payed_money, int bonus_type, String bonus_action)
	{
		_map.showBonusAtBuilding(this, plus, payed_money, 0, 0, bonus_type, bonus_action);
	}

	public void showBonus(int plus, int payed_money, int payed_memory, int payed_power, int bonus_type, String bonus_action)
	{
		showBonus(plus, payed_money, payed_memory, payed_power, bonus_type, bonus_action, 0);
	}

	public void showBonus(int plus, int payed_money, int payed_memory, int payed_power, int bonus_type, String bonus_action, int countStaffDiff)
	{
		_map.showBonusAtBuilding(this, plus, payed_money, payed_memory, payed_power, bonus_type, bonus_action, countStaffDiff);
	}
	
	public CGPoint statusPosition()
	{
		return _statusSprite.getPosition();
	}
	
	/**
	 * The region value is unboxed, so every building's info must carry "region".
	 */
	@Override
	public int regionType(){
		return (Integer)_info.get("region");
	}

	/**
	 * A precision bonus from collect time in minutes: ceil((minutes + 20)^0.45 - 3.65), at least
	 * 1. Example: 3600 s gives 80^0.45 = 7.18, minus 3.65 is 3.53, so 4.
	 */
	public int precisionBonus()
    {
        int result = (int)Math.ceil(Math.pow(collectTime() / 60.0f + 20.0f, 0.45f) - 3.65f);

        if (result < 1)
            result = 1;

        return result;
    }

	public ArrayList<Object> bonuses(){
		if(_info.get("bonuses") != null)
			return (ArrayList<Object>) _info.get("bonuses");
		return null;
	}
    /**
     * Flipping swaps x and y of each entry offset in place, mirroring the entry cells the same way
     * as the footprint.
     */
    @Override
	public void switchOrientation()
	{
		super.switchOrientation();
		
        if (_entries != null)
        	for (CellCoord c : _entries)
					{
        		short t = c.x;
                c.x = c.y;

						c.y = t;
					}
	}
	
	@Override
	public void removeSelf()
	{
		 _statusSprite.removeFromParentAndCleanup(true);
		removeShine();
		super.removeSelf();
	}
	
	/**
	 * Keeps the status icon at the building position plus its fixed offset whenever the depth and
	 * position are updated.
	 */
	@Override
	protected void updateZ(CGPoint point)
    {
		super.updateZ(point);
		if (_statusSprite != null)
			_statusSprite.setPosition(point.x + _statusSpritePosition.x, point.y + _statusSpritePosition.y);
	}
	
	/**
	 * Showing restores the icon visibility last worked out by setStatus instead of always showing
	 * it.
	 */
	@Override
	public void setVisible(boolean value)
	{
		if (value == true)
		{
			_statusSprite.setVisible(_statusSpriteVisible);
			addShine();
		}
		else
		{
			removeShine();
			_statusSprite.setVisible(false);
		}

		super.setVisible(value);
	}

    public void onBuildingRemoveFromGame() {};
    public void onBuildingReturnToGame() {}

    public void resetStateTime()
	{
		_stateStartTime = TimeSource.timeStatic();
	}

	/**
	 * Looks up the shared info for this building name rather than this instance's _info.
	 */
	public boolean isBonusBuilding()
	{
		HashMap<String, Object> i = ServiceLocator.getMapObjectInfo().info(_name);
		if (i == null)
			return false;

		return i.containsKey("bonuses");
	}

	public boolean canStoreToWarehouseFromMapPlacement()
	{
		return isPresent() || AndroidHelpers.getBooleanValue(_info.get("canStoreFromModeRelocate"));
	}

	/**
	 * Only working buildings that are not producers, have no bonuses and lack "nowarehouse" may be
	 * stored.
	 */
	public boolean canWarehouseStore()
	{
		return _state == STATE_WORKING && !isPowerStation() && !isBonusBuilding() && !noWarehouse();
	}

	protected boolean noWarehouse()
	{
		return _info.containsKey("nowarehouse") ;
	}

	public boolean canStandEverywhere()
	{
		return isPowerStation() || regionType() == 2 || regionType() == 4;
	}

	@Override
	public boolean isLandType()
	{
		return	false;
	}

       public HashMap<String, Object> drop()
       {
               return (HashMap<String, Object>)_info.get("drop");
       }

    public String getBluePrint()
    {
        return  (String)_info.get("blueprint");
    }

    public boolean isBlueprint() {
        return getBluePrint() != null;
    }

	public String getPayBonus() {
		return (String)_info.get("pay_bonus");
	}
	public String getRepairBonus() {
		return (String)_info.get("repair_bonus");
	}
	public String getUpgradeBonus() {
		return (String)_info.get("upgrade_bonus");
	}
	public String getUpgradeFinishedBonus() {
		return (String)_info.get("upgrade_finished_bonus");
	}
	public String getCleanBonus() {
		return (String)_info.get("clean_bonus");
	}
	public String getDestroyBonus() {
		return (String)_info.get("destroy_bonus");
	}
	public String getConstructBonus() {
		return (String)_info.get("construct_bonus");
	}

	/**
	 * Snapshots boosted energy of producers and staff of users so that onRelocateEnded can apply
	 * only the change the move caused.
	 */
	public void onRelocateBegan()
	{
		if (energyFromDict() > 0)
			mEffectiveEnergyBeforRelocate = effectiveEnergy();

		if (staffFromDict() < 0)
			mStaffBeforRelocate = staff();
	}

	private int mEffectiveEnergyBeforRelocate = 0;
	private int mStaffBeforRelocate = 0;

	public void onRelocateEnded()
	{
		if (energyFromDict() > 0)
		{
			// The change in output is passed on, e.g. 20 before and 26 after gives 6; when
			// subtracting it from the total would go negative, the current total is passed
			// instead.
			int dEf = (effectiveEnergy() - mEffectiveEnergyBeforRelocate);
			MapStateService mapState = ServiceLocator.getMapState();
			mapState.applyTotalEnergy(mapState.getTotalEnergy() - dEf < 0 ? mapState.getTotalEnergy() : dEf);
			mEffectiveEnergyBeforRelocate = 0;
		}

		if (staffFromDict() < 0)
		{
			int dSt = (staff() - mStaffBeforRelocate);
			MapStateService mapState = ServiceLocator.getMapState();
			mapState.applyUsedStaff(mapState.getUsedStaff() - dSt < 0 ? mapState.getUsedStaff() : dSt);
			mStaffBeforRelocate = 0;
		}

		updateAnimationPosition();
	}

	public int maxCount()
	{
		Integer maxCount = (Integer)_info.get("maxcount");
		if(maxCount != null)
			return maxCount;
		return 0;
	}

	/**
	 * A plain scaled sprite with empty per-frame hooks so the map can hold it as a secondary
	 * object.
	 */
	protected class FlashAnimation extends CCSprite implements MapSecondaryObject
	{
		public FlashAnimation(String spriteFrameName)
		{
			super(spriteFrameName, true);
			setScale(0.7f);
		}

		@Override
		public void reset() {

		}

		@Override
		public void update(float timeInSeconds) {

		}

		@Override
		public void updatePerSecond() {

		}
	}

	public FlashAnimation mFlashAnimation;
    protected CGPoint _statusSpritePosition;

	/**
	 * Each slot is null when locked, EMPTY_SLOT when open, or holds an enchant id when occupied.
	 * _slotLayouts maps slot indices to the layout that shows them: the first two to one layout,
	 * the next three to another.
	 */
	public class Slots
    {
		private final static String LOG_TAG = "Building.Slots";
		public final static String EMPTY_SLOT = "empty";
        public final static int initialCapacity = 2;
        
    	private String[] _slots = null;

    	private int[] _slotLayouts = { R.id.enchantCellLayout,
				R.id.enchantCellLayout,
				R.id.enchantCellLayout2,
				R.id.enchantCellLayout2,
				R.id.enchantCellLayout2};

    	public String[] getContents() {
    		return _slots;
    	}
    	
    	public String getSlot(int index) {
    		return _slots[index];
		}

		/**
		 * Returns the layout of the first slot holding the enchant, or -1 when none does.
		 */
		public int getLayout(String enchant) {
			for (int i = 0; i < getSize(); i++) {
				if (_slots[i] != null && _slots[i].equals(enchant))
					return _slotLayouts[i];
			}

			return -1;
		}

		/**
		 * Out-of-range indices fall back to the first slot's layout.
		 */
		public int getLayout(int slotIndex) {
			if (slotIndex < 0 || slotIndex >= _slotLayouts.length)
				return _slotLayouts[0];

			return _slotLayouts[slotIndex];
		}

		/**
		 * Index 0 cannot be reassigned. Growing past the end fills gaps with the default layout,
		 * e.g. length 5 and index 7 gives length 8 with 5 and 6 set to default.
		 */
		public void setSlotLayout(int slotIndex, int layout) {
			if (slotIndex <=0)
				return;

			int curLength = _slotLayouts.length;

			if (slotIndex >= curLength) {
				_slotLayouts = ArrayUtil.copyOf(_slotLayouts, slotIndex + 1);

				if (slotIndex > curLength) {
					for(int i=curLength; i<slotIndex; i++){
						_slotLayouts[i] = defaultLayout;
					}
				}
			}

			_slotLayouts[slotIndex] = layout;
		}

		public final static int defaultLayout = R.id.enchantCellLayout;

		/**
		 * A non-positive layout means the default; returned indices come from the layout table and
		 * may exceed the slot count, which callers handle through slotIsAvailable.
		 */
		public ArrayList<Integer> getSlotsByLayout(int layout) {
			if (layout <= 0) {
				layout = defaultLayout;
			}

			ArrayList<Integer> slots = new ArrayList<Integer>();

			for (int i=0; i<_slotLayouts.length; i++){
				if (_slotLayouts[i] == layout) {
					slots.add(i);
				}
			}

			return slots;
		}

    	/**
    	 * Puts the enchant into the first open slot; locked and occupied slots are skipped, and
    	 * false means none was free.
    	 */
    	public boolean putItem(String enchant) {
    		for (int i = 0; i < _slots.length; i++) {
                if (slotIsAvailable(i)) {
					putItem(i, enchant);
                    return true;
                }
            }
    		
    		return false;
    	}

		public boolean putItem(String enchant, int layout) {
			ArrayList<Integer> slots =  getSlotsByLayout(layout);
			for (int i : slots) {
				if (slotIsAvailable(i)) {
					putItem(i, enchant);
					return true;
				}
			}

			return false;
		}
    	
    	public boolean putItem(int index, String enchant) {
            if (slotIsAvailable(index)) {
            	_slots[index] = enchant;

				if (name().equals("burger") && enchant.equals("enchant_profit_1"))
					GameCounters.instance().addValue(1, "count_burger_with_enchant_profit_1");

                return true;
            }

            return false;
    	}

		/**
		 * Empties an occupied slot and sends its enchant to the warehouse; the resource manager
		 * flag only changes whether the slot is emptied before or after the move. Locked or empty
		 * slots return false.
		 */
		public boolean freeSlot(int index, Building building) {
			if (slotIsOccupied(index)) {
				String enchant = _slots[index];

				if (ServiceLocator.getProfileState().getResourceManager().getEnchantReverseRemove(enchant)) {
					_slots[index] = EMPTY_SLOT;
					ServiceLocator.getEnchantService().moveEnchantToWarehouse(enchant, building);
				} else {
					ServiceLocator.getEnchantService().moveEnchantToWarehouse(_slots[index], building);
					_slots[index] = EMPTY_SLOT;
				}

				return true;
			}

			return false;
		}

        /**
         * Keeps the given array itself; null or empty input resets to the default two slots.
         */
        public void setSlots(String[] slots) {
        	if (slots == null || slots.length == 0) {
				reset();
			}
			else
        		_slots = slots;
        }

    	/**
    	 * Pads to at least two entries, the padding being null and so locked, and forces slot 0
    	 * open when it is null.
    	 */
    	public void setSlots(ArrayList<String> slots) {
    		if (slots == null || slots.size() <= 0)
    			reset();
    		else {
    			String array[] = slots.toArray(new String[slots.size() >= 2? slots.size():2]);

    			if (array[0] == null || array[0].equals(EMPTY_SLOT)) {
					array[0] = EMPTY_SLOT;
				}

    			_slots = array;
    		}
    	}

    	/**
    	 * Places only the first enchant, into the first slot that is not occupied, and removes it
    	 * from the caller's list; each enchant left over only enlarges the array by one slot.
    	 */
    	public void addItems(ArrayList<String> enchants){
    		if (enchants == null || enchants.size() <= 0)
    			return;

    		for (int i=0; i<_slots.length; i++){
    			if (enchants.size() > 0 && !slotIsOccupied(i)){
    				_slots[i] = enchants.get(0);
    				enchants.remove(0);
    				break;
				}
			}

			if (enchants.size() > 0) {// Если остались лишние улучшения - расширяем массив слотов
				resizeBy(enchants.size());
			}
		}

		public void unlockSlot(int index){
    		if (slotIsLocked(index)) {
				_slots[index] = EMPTY_SLOT;
			}
		}

		public void lockSlot(int index){
    		if (slotIsAvailable(index)){
    			_slots[index] = null;
			}
		}

    	public boolean slotExists(int index) {
    		return (_slots != null && index >= 0 && index < _slots.length) ? true : false;
    	}

    	public boolean slotIsLocked(int index) {
            return (slotExists(index) && _slots[index] == null) ? true : false;
    	}
    	
    	public boolean slotIsAvailable(int index) {
    		return (slotExists(index) &&
                    _slots[index] != null &&
                    _slots[index].equals(EMPTY_SLOT))
                    ? true
                    : false;
    	}

		public boolean slotIsOccupied(int index) {
			return (slotExists(index) &&
					_slots[index] != null &&
					!_slots[index].equals(EMPTY_SLOT))
					? true
					: false;
		}

    	public void resizeBy(int delta) {
			resizeBy(delta, false, false);
		}

    	/**
    	 * A negative delta shrinks; a result below the minimum capacity of 2 is ignored.
    	 */
    	public void resizeBy(int delta, boolean forced, boolean autoUnlockSlot) {
    		if (delta == 0)
    			return;

    		int newCapacity = _slots.length + delta;
    		if (newCapacity >= initialCapacity)
    			resizeTo(newCapacity, forced, autoUnlockSlot);
    	}

    	public void resizeTo(int newCapacity) {
			resizeTo(newCapacity, false, false);
		}

    	/**
    	 * Shrinking is refused unless forced, in which case slots past the new end are dropped.
    	 * With autoUnlockSlot every added index is unlocked to open.
    	 */
    	public void resizeTo(int newCapacity, boolean forced, boolean autoUnlockSlot) {
    		if (newCapacity < initialCapacity) {
    			Log.w(LOG_TAG, String.format("Can't resize slots array. Capacity must be greater than %d.", initialCapacity));
    			return;
    		}

    		if (newCapacity == _slots.length) {
                Log.w(LOG_TAG, "New capacity is equal to current capacity. Do nothing.");
                return;
            }

    		if (newCapacity < _slots.length && !forced) {
				Log.w(LOG_TAG, "Can't resize slots array. You must free occupied slots first.");
				return;
			}

			int curCapacity = getSize();
    		_slots = ArrayUtil.copyOf(_slots, newCapacity);

			if (newCapacity > curCapacity && autoUnlockSlot){
				for (int i=curCapacity; i<newCapacity; i++) unlockSlot(i);
			}
    	}
    	
        /**
         * A fresh String array holds nulls, so after reset slot 0 is open and slot 1 is locked.
         */
        public void reset() {
    		_slots = new String[initialCapacity];
    		
    		unlockSlot(0);
    	}

        public boolean hasFreeSlots() {
    		for (int i = 0; i < _slots.length; i++) {
    			if (slotIsAvailable(i)) {
                    return true;
                }
            }

    		return false;
    	}

    	public int getSize() {
    		return _slots.length;
    	}

		public void nextEnchantLevel() {
			mSlots.resizeBy(1);
		}

		/**
		 * Returns the enchant service price for this slot index, or 0 when the slot or price is
		 * missing.
		 */
		public int getPrice(int index){
			if (!slotExists(index))
				return 0;

			int[] prices = ServiceLocator.getEnchantService().getSlotPrices();
			if (prices == null || prices.length <= index)
				return 0;

			return prices[index];
		}

		public int getFirstEmptySlotIndex() {
			for (int i = 0; i < _slots.length; i++) {
				if (slotIsAvailable(i))
					return i;
			}
			return -1;
		}

        public int getEnchantIndex(String enchantName){
            for (int i=0; i<_slots.length; i++){
                if (_slots[i] != null && _slots[i].equals(enchantName)){
                    return i;
                }
            }
            return -1;
        }

        /**
         * Reports whether a paired enchant sits in the same pair of slots (0 and 1, or 2 and 3) as
         * the target index; a negative index means the first open slot. Example: with
         * enchant_mult_1 in slot 2, enchantSlotIncrease at index 3 gives true, at index 1 false.
         */
        public boolean isDoubleEnchant(String enchantType, int index){
            boolean result = false;
            if (slots() == null) return true;
            if((index < 0)){
                index = getFirstEmptySlotIndex();
            }
            if (index == -1)
                return false;
            boolean isComplexEnchant = false;
            int compliment = -1;
            if (enchantType.equals("enchantMultiple")){
                compliment = getEnchantIndex("enchant_slot_increase_1");
                isComplexEnchant = true;
            }else if(enchantType.equals("enchantSlotIncrease")){
                compliment = getEnchantIndex("enchant_mult_1");
                isComplexEnchant = true;
            }
            if (isComplexEnchant && (((index >= 0) && (index < 2)) && (compliment >= 0) && (compliment < 2) || ((index >= 2) && (index < 4)) && (compliment >=2) && (compliment < 4)))
                result = true;
            else
                result = false;

            return result;

        }
    };

	// Places the flash animation at the bottom centre of the building sprite.
	private void updateAnimationPosition()
	{
		if (mFlashAnimation != null)
		{
			mFlashAnimation.setPosition(spr.getPositionRef().x + spr.getContentSizeRef().width / 2.0f, spr.getPositionRef().y);
			mFlashAnimation.setAnchorPoint(0.5f, 0.0f);
		}
	}

	public void collectProfit() {};
	public boolean canGetBonus() {
		return true;
	};
    @Override
    public boolean canMove()
    {
        return true;
    }

	public int collectSoundId(){
		return R.raw.click_to_collect_profit;
	}

	public boolean isSpecialBuilding(){
		return false;
	}
	
	/**
	 * In guest mode only buildings waiting to be cleaned respond to taps.
	 */
	public boolean canBeClickedInGuestMode() {
        return (status() == Building.STATUS_NEED_CLEAN);
    }

	/**
	 * During the tutorial only the pier at step 1 and the hotdog at steps 4, 6 and 7 respond to
	 * taps.
	 */
	public boolean canBeClickedInTutor() {
		TutorialController controller = TutorialController.sharedController();
		if (!controller.isOver()) {
			if (controller.currentStep() == 1 && name().equals("pier"))
				return true;
			if (name().equals("hotdog") && (controller.currentStep() == 4 || controller.currentStep() == 6 || controller.currentStep() == 7))
				return true;
		}
		return false;
	}

    public void onClick() {
    }
	
	public boolean needSpecialAlertRelocateCancel(){
		return false;
	}
	
	public String iconName(){
		return (String)_info.get("icon");
	}
	
	public boolean isUpgradeForResources() {
		return _info.containsKey("upgrade_resources");
	}
	
	/**
	 * Infinity buildings get a generated per-level list instead of the listed one.
	 */
	public ArrayList<Object> getResourcesForUpdate() {
		if (isInfinityUpgrade()){
			return resourcesForInfinityUpgrade();
		}
		return (ArrayList<Object>)_info.get("upgrade_resources");
	}
	
	public boolean isFirstPartOnly() {
		if (_info.containsKey("isFirstPartOnly"))
			return (Boolean)_info.get("isFirstPartOnly");
		return false;
	}
	
	public void scheduleNotification(int time)
	{
        for (int i = 0; i < 2; i++) {
            if (time > 0)
            {
                // The task fills the ticker, title and text from the "event_ending" notification
                // set and schedules it at time * 1000 only when NotificationProhibitionSystem
                // allows it.
                GameService.NotificationTask task =
                        new GameService.NotificationTask(){
                            @Override
                            public void schedule(NotificationHelper helper) {
                                String tickerText = CCDirector.sharedDirector().getActivity().getResources().getString(R.string.notify_tickerText);
                                HashMap set = helper.getNotificationByType("event_ending");
                                String title = Game.getStringById((String) set.get("title"));
                                String rawText = (String) set.get("text");
                                String text = Game.getStringById(rawText);
                                if (NotificationProhibitionSystem.isLocalNotificationOn(3))
                                    helper.scheduleLocalNotification(tickerText, NotificationHelper.notificationIcon(), title, text, time * 1000);
                            }
                        };
                ServiceLocator.getGameService().addNotificationTask(_name, task);
            }
        }
	}

	public boolean isSpecial() {
		return _info.containsKey("special");
	}

	/**
	 * Lists occupied slots in slot order; locked and open slots are skipped, and buildings without
	 * slots return an empty list.
	 */
	public ArrayList<String> getEnchants() {
		ArrayList<String> enchants = new ArrayList<String>();

		if (mSlots != null) {
			for (int i = 0; i < mSlots.getSize(); i++) {
				if (mSlots.slotIsOccupied(i)) {
					enchants.add(mSlots.getSlot(i));
				}
			}
		}

		return enchants;
	}

	public boolean enchantDisable() {
		return (_info.containsKey("enchantDisable") ? AndroidHelpers.getBooleanValue(_info.get("enchantDisable")) : false);
	}

	public boolean enchantsEnabled() {
        return (!enchantDisable() && (maxCash() > 0 || isPowerStation()))
				&& !isPiastresProfit();
    }

	public
	boolean canApplyEnchant()
	{
		return mSlots != null && mSlots.hasFreeSlots();
	}

	public Slots slots() {
		return  mSlots;
	}

	private Slots mSlots;

	public int getEnchantLevel() {
		return mEnchantLevel;
	}

	public int upgradeToSpecialLevel()
	{
		return AndroidHelpers.getIntValue(_info.get("achiForUpgradeToSpecialLvl"));
	}

	/**
	 * Requires slots, no decline_enchant key, and the enchant not listed in impossible_enchant.
	 */
	@Override
	public boolean enchantIsPossibly(String enchant)
	{
		if (mSlots == null)
			return false;
		if(_info.containsKey("decline_enchant"))
			return false;
		if(_info.containsKey("impossible_enchant"))
		{
			for(String ench : (ArrayList<String>)_info.get("impossible_enchant"))
			{
				if(ench.equals(enchant))
					return false;
			}
		}
		return true;
	}
	
	public boolean haveAchiForUpgradeToSpecialLevel()
	{
		if(_info.containsKey("achiForUpgradeToSpecialLvl"))
			return true;
		return false;
	}
	
	private int mEnchantLevel;
	
	public boolean isContract() {
		return _info.containsKey("factory") && ((String)_info.get("factory")).equals("contractBuildingsFactory");
	}

	public boolean isTotem() {
		return _info.containsKey("totem");
	}

	/**
	 * A building counts as a mini game when it has a "miniGame" entry and any restriction in it
	 * passes.
	 */
	public boolean isMiniGame() {
		if(!_info.containsKey("miniGame"))
			return false;
		HashMap map = (HashMap)_info.get("miniGame");
		if(map.containsKey("restriction")) {
			Restriction restr = Restriction.makeRestriction((String)map.get("restriction"));
			return restr.check();
		}

		return true;
	}
	
	public String getMiniGameName() {
		if(!_info.containsKey("miniGame"))
			return null;

		HashMap map = (HashMap)_info.get("miniGame");
		return (String) map.get("name");
	}
	
	public String getMiniGameType() {
		if(!_info.containsKey("miniGame"))
			return null;

		HashMap map = (HashMap)_info.get("miniGame");
		return (String) map.get("type");
	}
	
	/**
	 * Same rule as isMiniGame, for the "maze" entry.
	 */
	public boolean isMaze() {
		if(!_info.containsKey("maze"))
			return false;
		HashMap map = (HashMap)_info.get("maze");
		if(map.containsKey("restriction")) {
			Restriction restr = Restriction.makeRestriction((String)map.get("restriction"));
			return restr.check();
		}

		return true;
	}
	
	public String mazeMinigame(){
		if(!_info.containsKey("maze"))
			return null;

		HashMap map = (HashMap)_info.get("maze");
		return (String)map.get("minigame");
	}

	public void addMutableValue(String type, String value) {
		if (mMutableValue != null)
			mMutableValue.put(type, value);
		else {
			mMutableValue = new HashMap<String, Object>();
			mMutableValue.put(type,value);
		}
	}
	/**
	 * Returns the stored value or "" when absent; collectTime checks the key before calling this.
	 */
	public String getMutableValue(String type){
		if (mMutableValue != null) {
			if (mMutableValue.containsKey(type)) {
				return (String) mMutableValue.get(type);
			}
		}
		return "";
	}
	public void removeMutablevalue(String type){
		if (mMutableValue != null)
			mMutableValue.remove(type);
	}

	public long getDestroyMoneyPayed() {
		return destroyMoneyPayed;
	}
	public void setDestroyMoneyPayed(long destroyMoneyPayed) {
		this.destroyMoneyPayed = destroyMoneyPayed;
	}


	/**
	 * Admin never shines, and nothing shines while animations are off; producers shine from level
	 * 8, infinity buildings at their special cap, others from level 6.
	 */
	@Override
	public boolean canAddShine() {
		if (isAdmin())
			return false;

		if (!ServiceLocator.getGraphicsService().isAnimEnable())
			return false;
		if (energy() > 0)
			return (upgradeLevel() >= 8);
		if (isInfinityUpgrade())
			return (upgradeLevel() >= maxUpgradeLevelSpecial());
		return (upgradeLevel() >= 6);
	}

	/**
	 * Producers get one flash animation picked at random from six; others get a highlight from
	 * Effects. Each kind is created at most once, since an existing effect returns early.
	 */
	@Override
	public void addShine() {
		if (canAddShine()) {
			if (energy() > 0) {
				if (mFlashAnimation != null)
					return;

				Random rand = new Random();
				final String name = "flash_" + rand.nextInt(6);
				String firstFrame = AnimationCache.sharedCache().getFirstFrame(name);

				mFlashAnimation = new FlashAnimation(firstFrame);

				// The flash is attached after a random delay below one second. Shutting the
				// one-thread executor down at once still lets the delayed task run, and the
				// GL-thread runnable rechecks mFlashAnimation so a removeShine in the meantime
				// cancels attaching.
				mExecutor = new ScheduledThreadPoolExecutor(1);
				mExecutor.schedule(new Runnable() {
					@Override
					public void run() {
						CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
							@Override
							public void run() {
								CCAnimation anim = AnimationCache.sharedCache().animation(name);
								CCAnimate act = CCAnimate.action(anim);
								if (mFlashAnimation != null && act != null) {
									mFlashAnimation.runAction(CCRepeatForever.action(act));
									ServiceLocator.getGraphicsService().getNode("map").addChild(mFlashAnimation, 5);

									_map.addSecondaryObject(mFlashAnimation);

									updateAnimationPosition();
								}
							}
						});
					}
				}, rand.nextInt(1000), TimeUnit.MILLISECONDS);
				mExecutor.shutdown();
			} else {
				if (mShine != null)
					return;

				mShine = Effects.highlightNode(spr);
			}
		}
	}



	/**
	 * Clears both effect kinds; the flash is also unregistered from the map so its per-frame hooks
	 * stop.
	 */
	@Override
	public void removeShine()
	{
		if (mShine != null)
		{
			mShine.setDuration(0);
			ServiceLocator.getGraphicsService().getNode("map").removeChild(mShine, true);
			mShine = null;
		}

		if (mFlashAnimation != null)
		{
			mFlashAnimation.removeFromParentAndCleanup(true);
			_map.removeSecondaryObject(mFlashAnimation);
			mFlashAnimation = null;
		}
	}

	@Override
	public void updatePosition() {
		super.updatePosition();
		updateAnimationPosition();
	}

	public boolean isInfinityUpgrade(){
		return AndroidHelpers.getBooleanValue(_info.get("infinity_upgrade"));
	}

	/**
	 * Level 0 uses the listed resources and each next level takes 110 percent of the previous
	 * counts, truncated, e.g. 100, 110, 121, 133. maxlevel_special must be positive here, because
	 * maxUpgradeLevel and this method otherwise call each other.
	 */
	private ArrayList<Object> resourcesForInfinityUpgrade(){
		ArrayList<Object> allResources = new ArrayList<Object>();

		ArrayList<Object> list = (ArrayList<Object>) _info.get("upgrade_resources");

		for(int i = 0; i<maxUpgradeLevel();i++){
			if (i == 0){
				allResources.add(list);
			}else{
				ArrayList<HashMap> resources = new ArrayList<HashMap>();
				ArrayList<HashMap> resources1 = (ArrayList<HashMap>)allResources.get(i-1);
				for(HashMap it:resources1){
					String resourceType =(String) it.get("type");
					int resourceCount = (int) (AndroidHelpers.getIntValue(it.get("count")) * 1.1f);
					HashMap resource = new HashMap();
					resource.put("type", resourceType);
					resource.put("count", resourceCount);
					resources.add(resource);
				}
				allResources.add(resources);
			}
		}

		return allResources;
	}

	/**
	 * Extends the exp list to the cap by repeating the last step; [1, 2, 4] with a cap of 6
	 * becomes [1, 2, 4, 6, 8, 10]. At least two entries are needed.
	 */
	private void changeCollectExpForInfinityUpgrade(){
		int maxLevel = maxUpgradeLevel();
		int collectExpSize = _collectExp.size();
		int dExp = maxLevel - collectExpSize;
		int incrementExp = _collectExp.get(collectExpSize-1) - _collectExp.get(collectExpSize - 2);
		for(int i = 0; i < dExp; i++){
			int exp = _collectExp.get(collectExpSize+i-1) + incrementExp;
			_collectExp.add(exp);
		}
	}

	private ScheduledThreadPoolExecutor mExecutor;
    private NotificationObserver mNotifyAnimationObserver;
	/**
	 * State held before the last setState call; destroyCancel returns to it and it is saved under
	 * "oldstate".
	 */
	protected int _oldstate;

	/**
	 * TimeSource time at which the current state began; speedups move it back, and it is saved
	 * under "statestarttime".
	 */
	protected double _stateStartTime;
	protected int _state;
	public String _symbolBeforePlaceMode;

	private long mUniq;

	protected int _status;

	protected int _oldstatus;

	/**
	 * Collections since the last break or upgrade; it raises the break chance in afterPay and is
	 * saved as "paytimes".
	 */
	protected int _collectCounter;

	protected CCSprite _statusSprite;
	/**
	 * Last visibility worked out by setStatus, applied again when the building is shown.
	 */
	protected boolean  _statusSpriteVisible;

	protected int _upgradeLevel;
	/**
	 * _collectTime and _maxCash cache the level-derived values before bonuses; refreshMaxCash and
	 * refreshCollectTime keep them current.
	 */
	protected int _collectTime;
	protected int _maxCash;
	/**
	 * Money recorded for a demolition; saved only when nonzero and cleared by destroyCancel.
	 */
	private long destroyMoneyPayed;


	/**
	 * Per-level tables parsed from _info in the constructor; null when absent.
	 */
	ArrayList<Integer> _collectExp;
	ArrayList<Integer> _upgradeCosts;
	ArrayList<Integer> _upgradeTimes;

	private ArrayList<CellCoord> _entries;

	/**
	 * These codes are saved as numbers, so changing them would misread existing saves; stateByName
	 * has no name for STATE_SPECIAL_PLACING.
	 */
	public static final int STATE_PLACING = 0;
	public static final int STATE_BUILDING = 1;
	public static final int STATE_BROKEN = 2;
	public static final int STATE_WORKING = 3;
	public static final int STATE_UPGRADING = 4;
	public static final int STATE_DESTROYING = 5;
	public static final int STATE_DESTROYED = 6;
    public static final int STATE_REPAIRING = 7;
	public static final int STATE_LOCKED = 8;

    public static final int  STATE_SPECIAL_PLACING = 9;
	
	/**
	 * Status codes are saved too; only the two cash statuses take part in the pay-ready counter.
	 */
	public static final int STATUS_NONE = 0;
	public static final int STATUS_CASH = 1;
	public static final int STATUS_BROKEN = 2;
	public static final int STATUS_UPGRADING = 3;
	public static final int STATUS_DESTROYING = 4;
	public static final int STATUS_CASH_FULL = 5;
	public static final int STATUS_REPAIRING = 6;
	public static final int STATUS_NEED_CLEAN = 7;
    public static final int STATUS_GIFT_READY = 8;

    /**
     * Row styles for constaractView: 1 paints the value green and bold, 2 dark red and bold.
     */
    private static final int STYLE_NONE = 0;
    private static final int STYLE_ENCHANT_OR_BUFF = 1;
	private static final int STYLE_DEBUFF = 2;
    
};
