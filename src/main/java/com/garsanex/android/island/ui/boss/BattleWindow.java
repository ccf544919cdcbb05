/*
 * Shows the boss battle dialog: it first fetches the fight's progress from the server, then builds
 * the boss avatar, HP bar, a scrollable grid of weapon cells two per column, the sorted list of
 * allied fighters and the award and public-battle controls. A one-thread scheduled executor fires
 * once a second and posts work to the OpenGL view's thread to refresh the countdown and the weapon
 * cooldowns, and every 60 ticks to resync with the server. Using a weapon sends a kick request; on
 * success the weapon is charged, its usage time stamped and its cell queued in mCoolDownTimer. A
 * static flag keeps a second window from opening; cleanup on dismiss clears it, stops the executor
 * and restarts the game service's boss updates.
 */
package com.garsanex.android.island.ui.boss;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.RequestManager;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.Helpers;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.Weapon;
import com.garsanex.android.island.boss.Boss;
import com.garsanex.android.island.boss.BossManager;
import com.garsanex.android.island.boss.BossRequestManager;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.BlockWindow;
import com.garsanex.android.island.ui.BonusChestInfoWindow;
import com.garsanex.android.island.ui.SliderWindow;
import com.garsanex.android.island.ui.WeaponInfoWindow;
import com.garsanex.android.island.ui.WindowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;

public class BattleWindow extends WindowDialog {
	/**
	 * One map per weapon cell whose cooldown is being tracked, with "index" (column in
	 * mLinearLayout), "line" (row inside that column) and "weaponIndex" (position in
	 * mBoss.weapons()).
	 */
	private ArrayList<HashMap<String, Object>> mCoolDownTimer = new ArrayList<>();
	/**
	 * Collects entries whose cooldown ran out during one pass, so they are removed from
	 * mCoolDownTimer after the loop rather than inside it, where removal would throw
	 * ConcurrentModificationException.
	 */
	private ArrayList<HashMap<String, Object>> mCoolDownTimerToRemove = new ArrayList<>();
	/**
	 * Counts one-second ticks; when it reaches TICK_TIMER_REQUEST the tick runs a server sync and
	 * resets it to 0.
	 */
	private int mTickTimer;
	private Boss mBoss;
	private HashMap<String, Object> mData;
	private ResourceManager mManager;
	/**
	 * Battle end time in epoch seconds, computed as the current time plus the server's "duration".
	 */
	private int mTimeEnd;
	private LinearLayout mWeaponLayout;
	private HorizontalScrollView mScroll;
	private ImageView mArrowLeft;
	private ImageView mArrowRight;
	/**
	 * Number of weapon cells stacked in each vertical column; weapon i sits in column i / 2, row i
	 * % 2.
	 */
	private static final int LINES_COUNT = 2;
	/**
	 * Boss maximum HP from the static boss info; used as the progress bar maximum and as the base
	 * for the reversed HP display.
	 */
	private int mBossLocalHp;
	private LinearLayout mLinearLayout;
	private ProgressBar mProgressBar;
	private ImageView mAvatar;
	/**
	 * True while a kick request is pending; cell clicks and the use action return early while it
	 * is set.
	 */
	private boolean mKickInProgress;
	private LinearLayout mFightersLayout;
	private Button mButtonInvite;
	private TextView mAllyText;

	private BlockWindow mBlockWindow;
	/**
	 * Server's public flag, where 1 means public; the checkbox is shown checked when the value is
	 * not 1.
	 */
	private int mIsPublic;
	private CheckBox mCheckBox;
	private ImageView mKickImage;
	private ScheduledThreadPoolExecutor mExecutorLocal;
	/**
	 * Static guard shared by every instance, so show() opens only one battle window at a time.
	 */
	private static boolean showed = false;
	private static final int TICK_TIMER_REQUEST = 60;
	/**
	 * Static holder for the boss passed to the most recent constructor; createLandScapeDialog
	 * reads mBoss from it.
	 */
	private static Params mParams;

	/**
	 * mParams is filled before createDialog() is called, because createLandScapeDialog takes its
	 * boss from mParams.
	 */
	public BattleWindow(Boss boss){
		mManager = ServiceLocator.getProfileState().getResourceManager();
		mParams = new Params(boss);
		createDialog();
	}

	/**
	 * Returns at once if a window is already up. Otherwise it stops cocos2d touch dispatch and
	 * pauses the director so the game scene gets no input, then creates the window on the OpenGL
	 * view's thread through post.
	 */
	public static void show(final Boss _boss){
		if(showed){
			return;
		}

		showed = true;
		
		CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
		CCDirector.sharedDirector().pause();
		CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
			@Override
			public void run() {
				new BattleWindow(_boss);
			}
		});
	}

	/**
	 * Shows the bgAlfa overlay on every cell still in mCoolDownTimer. createDialog calls it right
	 * after the first cooldown pass, so only cells that are still cooling get the overlay.
	 */
	private void updateColor(){
		for (HashMap<String, Object> timer : mCoolDownTimer){
			int index = AndroidHelpers.getIntValue(timer.get("index"));
			int line = AndroidHelpers.getIntValue(timer.get("line"));
			View cell = ((LinearLayout)mLinearLayout.getChildAt(index)).getChildAt(line);
			grayScale(cell);
		}
	}

	/**
	 * For each tracked cell it reads the weapon's remaining cooldown. A positive value shows the
	 * countdown text and timer icon; zero or less hides them and queues the entry for removal. For
	 * example, weaponIndex 3 maps to column 1, row 1.
	 */
	private void updateWeaponCoolDownTimer(){
		for (HashMap<String, Object> timer : mCoolDownTimer){
			int index = AndroidHelpers.getIntValue(timer.get("index"));
			int line = AndroidHelpers.getIntValue(timer.get("line"));
			int weaponIndex = AndroidHelpers.getIntValue(timer.get("weaponIndex"));
			View cell = ((LinearLayout)mLinearLayout.getChildAt(index)).getChildAt(line);
			TextView coolDownView = (TextView) cell.findViewById(R.id.coolDownView);
			ImageView timerImage = (ImageView) cell.findViewById(R.id.timerImage);
			long coolTime = mBoss.weapons().get(weaponIndex).timeLeftToReset();
			if(coolTime <= 0){
				mCoolDownTimerToRemove.add(timer);
				coolDownView.setVisibility(View.INVISIBLE);
				timerImage.setVisibility(View.INVISIBLE);
			}else{
				coolDownView.setVisibility(View.VISIBLE);
				timerImage.setVisibility(View.VISIBLE);
				coolDownView.setText(Helpers.timeStrSecond((int)coolTime));
			}
		}

		// Expired cells get their overlay hidden through setColor and leave the tracking list, so
		// the next tick skips them.
		if(mCoolDownTimerToRemove.size()>0){
			for (HashMap<String, Object> timer : mCoolDownTimerToRemove){
				int index = AndroidHelpers.getIntValue(timer.get("index"));
				int line = AndroidHelpers.getIntValue(timer.get("line"));
				View cell = ((LinearLayout)mLinearLayout.getChildAt(index)).getChildAt(line);
				setColor(cell);
				mCoolDownTimer.remove(timer);
			}
			mCoolDownTimerToRemove.clear();
		}
	}

	/**
	 * Marks a cell as cooling by making its bgAlfa overlay visible; no color filter is applied
	 * here.
	 */
	private void grayScale(View view){
		ImageView alfa = (ImageView) view.findViewById(R.id.bgAlfa);
		alfa.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides the overlay with GONE, which returns the cell to its normal look.
	 */
	private void setColor(View view){
		ImageView alfa = (ImageView) view.findViewById(R.id.bgAlfa);
		alfa.setVisibility(View.GONE);
	}
	
	/**
	 * Refreshes one cell's stock count, coloring and cooldown text after a use or a purchase. It
	 * returns early when column index does not exist yet; for example, index 2 needs at least
	 * three columns.
	 */
	private void updateWeapon(String id, int index, int line, int weaponIndex) {
		if(mLinearLayout.getChildCount() < index+1){
			return;
		}
		View cell = ((LinearLayout)mLinearLayout.getChildAt(index)).getChildAt(line);
		TextView textView = (TextView) cell.findViewById(R.id.countView1);
		long res = ServiceLocator.getProfileState().getResourceManager().resourceCount(id);
		int count = AndroidHelpers.getIntValue(res);
		
		textView.setText(String.valueOf(count));
		
		ImageView imageView = (ImageView) cell.findViewById(R.id.weaponView1);
		ImageView mainBgView = (ImageView) cell.findViewById(R.id.mainBgView1);
		ImageView countBgView = (ImageView) cell.findViewById(R.id.countBgView1);
		
		// A count of 0 sets saturation 0, which renders the icon and both backgrounds in
		// grayscale; any other count sets saturation 1, the identity matrix, which restores full
		// color.
		if(count==0){
			ColorMatrix matrix = new ColorMatrix();
			matrix.setSaturation(0);        
			ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
			imageView.setColorFilter(filter);
			mainBgView.setColorFilter(filter);
			countBgView.setColorFilter(filter);
		}else{
			ColorMatrix matrix = new ColorMatrix();
			matrix.setSaturation(1);        
			ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
			imageView.setColorFilter(filter);
			mainBgView.setColorFilter(filter);
			countBgView.setColorFilter(filter);
		}
		
		// Only the text is refreshed here; the tick's cooldown pass decides whether the countdown
		// is visible.
		TextView coolDownView = (TextView) cell.findViewById(R.id.coolDownView);
		long coolTime = mBoss.weapons().get(weaponIndex).timeLeftToReset();

		coolDownView.setText(Helpers.timeStrSecond((int)coolTime));
	}

	/**
	 * Rebuilds the weapon grid as vertical columns of LINES_COUNT cells, plus one short column for
	 * any remainder. For example, 5 weapons give linearCount 2 and lastLineItems 1, so the columns
	 * are [0,1], [2,3], [4].
	 */
	private void createWeaponsView() {
		// Old columns are cleared first so that a rebuild does not add a second copy of the grid.
		mLinearLayout.removeAllViews();
		ArrayList<Weapon> weapons = mBoss.weapons();
		int linearCount = weapons.size()/LINES_COUNT;
		int lastLineItems = weapons.size()%LINES_COUNT;

		for (int i = 0; i < linearCount; i++){
			LinearLayout childLayout = new LinearLayout(CCDirector.sharedDirector().getActivity());
			childLayout.setOrientation(LinearLayout.VERTICAL);
			for (int j = 0; j < LINES_COUNT; j++){
				View view = getView(i*LINES_COUNT+j);
				childLayout.addView(view);
			}
			mLinearLayout.addView(childLayout);
		}
		if(lastLineItems>0){
			LinearLayout childLayout = new LinearLayout(CCDirector.sharedDirector().getActivity());
			childLayout.setOrientation(LinearLayout.VERTICAL);
			for (int j = 0; j < lastLineItems; j++){
				View view = getView(linearCount*LINES_COUNT+j);
				childLayout.addView(view);
			}
			mLinearLayout.addView(childLayout);
		}
	}

	/**
	 * Inflates the cell for one weapon, picks its art by currency, colors it by stock, registers a
	 * running cooldown and wires the click that opens WeaponInfoWindow.
	 */
	private View getView(final int weaponIndex){
		String moneyType;
		LayoutInflater infl  = (LayoutInflater)CCDirector.sharedDirector().getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout view = (RelativeLayout) infl.inflate(R.layout.weapon_cell, null, false);
		RelativeLayout mainLayout = (RelativeLayout) view.findViewById(R.id.mainLayout1);
		mainLayout.setVisibility(View.VISIBLE);
		ImageView imageView = (ImageView) view.findViewById(R.id.weaponView1);
		ImageView mainBgView = (ImageView) view.findViewById(R.id.mainBgView1);
		ImageView mainGlassView = (ImageView) view.findViewById(R.id.mainBgGlass);
		ImageView countBgView = (ImageView) view.findViewById(R.id.countBgView1);
		final String id = mBoss.weapons().get(weaponIndex).id();
		// A weapon with a positive money2 cost gets the money2 background art; every other weapon
		// gets the money1 art.
		if (StaticInfo.getResourceMoney2Cost(id) > 0) {
			moneyType = "money2";
		} else {
			moneyType = "money1";
		}
		final ImageView alfa = (ImageView) view.findViewById(R.id.bgAlfa);

		long res = ServiceLocator.getProfileState().getResourceManager().resourceCount(id);
		
		final int count = AndroidHelpers.getIntValue(res);

		if(count==0){
			ColorMatrix matrix = new ColorMatrix();
			matrix.setSaturation(0);        
			ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
			imageView.setColorFilter(filter);
			mainBgView.setColorFilter(filter);
			countBgView.setColorFilter(filter);
		}else{
			ColorMatrix matrix = new ColorMatrix();
			matrix.setSaturation(1);        
			ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
			imageView.setColorFilter(filter);
			mainBgView.setColorFilter(filter);
			countBgView.setColorFilter(filter);
		}

		// All image loads and the click wiring sit inside this try; on any exception the trace is
		// printed and the cell is returned without bitmaps or listeners.
		try {
			String file = ServiceLocator.getProfileState().getResourceManager().resourceCondIcon(id);
			Bitmap bm = ServiceLocator.getContentService().getImage(file);
			Bitmap mainBg = ServiceLocator.getContentService().getImage("icons/boss/boss_weapon_bg_"+moneyType+".png");
			Bitmap mainGlass = ServiceLocator.getContentService().getImage("icons/boss/boss_weapon_bg_glass.png");
			Bitmap countBg = ServiceLocator.getContentService().getImage("icons/boss/boss_weapon_bg_count_"+moneyType+".png");
			final int index = weaponIndex/LINES_COUNT;
			final int line = weaponIndex-(index*LINES_COUNT);
			long coolTime = mBoss.weapons().get(weaponIndex).timeLeftToReset();

			// A cooldown that is already running when the cell is built gets registered so ticks
			// update its countdown. setColor hides the overlay here; updateColor shows it again
			// once the first pass confirms the cooldown is still running.
			if (coolTime>0){
				setColor(view);
				HashMap<String, Object> arg = new HashMap<>();
				arg.put("index", index);
				arg.put("line", line);
				arg.put("weaponIndex", weaponIndex);
				mCoolDownTimer.add(arg);
			}

			// Use action handed to WeaponInfoWindow. It sends a kick with the weapon's damage.
			// Only after a successful reply does the inner callback call applyResource with 1,
			// stamp the usage time in epoch seconds, show the overlay, refresh the cell and queue
			// a new cooldown entry.
			final WeaponInfoWindow.OnClickListener buttonUserListener = new WeaponInfoWindow.OnClickListener(){
				@Override
				public void onClick() {

					if(mKickInProgress){
						return;
					}

					actionKick(mBoss.weapons().get(weaponIndex).damage(), id, new OnClickListener() {
						@Override
						public void onClick() {
							
							mManager.applyResource(mBoss.weapons().get(weaponIndex).id(), 1);
							mBoss.weapons().get(weaponIndex).setUsageTime(System.currentTimeMillis()/1000);
							alfa.setVisibility(View.VISIBLE);
							updateWeapon(id, index, line, weaponIndex);
							HashMap<String, Object> arg = new HashMap<>();
							arg.put("index", index);
							arg.put("line", line);
							arg.put("weaponIndex", weaponIndex);
							mCoolDownTimer.add(arg);
						}
					});
				}
			};
			
			// Passed to WeaponInfoWindow as the buy listener; when it fires, the cell's count and
			// coloring are reread from the resource manager.
			final SliderWindow.OnClickListener buttonBuyListener = new SliderWindow.OnClickListener(){
				@Override
				public void onClick() {
					updateWeapon(id, index, line, weaponIndex);
				}
			};
			
			// Clicks do nothing while a kick is pending, and the info window opens only when the
			// weapon's timeLeftToReset is zero or less.
			mainLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(mKickInProgress){
						return;
					}
					
					SoundSystem.playSound(R.raw.mouse_click);
					if(mBoss.weapons().get(weaponIndex).timeLeftToReset()<=0){
						WeaponInfoWindow.show(mBoss.weapons().get(weaponIndex), buttonUserListener, buttonBuyListener);
					}
				}
			});
			
			imageView.setImageBitmap(bm);
			mainBgView.setImageBitmap(mainBg);
			countBgView.setImageBitmap(countBg);
			mainGlassView.setImageBitmap(mainGlass);
			TextView countView = (TextView) view.findViewById(R.id.countView1);
			countView.setText(String.valueOf(count));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return view;
	}

	/**
	 * Sets mTimeEnd from the duration; for example, duration 90 at epoch second 1000 gives 1090.
	 * It then loads the max HP before updateHp runs, since the HP text depends on it. HP is drawn
	 * from mData, the response createLandScapeDialog stored, and only when that response has
	 * "data" and no "error".
	 */
	private void updateDialog(HashMap<String, Object> data){
		final int time = AndroidHelpers.getIntValue(data.get("duration"));
		mTimeEnd = (int) (System.currentTimeMillis()/1000+time);
		updateTimer();
		mBossLocalHp = AndroidHelpers.getIntValue(((HashMap<?, ?>)StaticInfo.instance().getBosses().get(String.valueOf(mBoss.id()))).get("hp"));
		if(mProgressBar!=null){
			mProgressBar.setMax(mBossLocalHp);
		}
		if(!mData.containsKey("error")){
			if(mData.containsKey("data")){
				updateHp(mData);
			}
		}
	}

	/**
	 * Loads the glass frame and picks the avatar by boss status: the dead image, the victory
	 * image, or the normal one for any other status. A failed load leaves that bitmap null.
	 */
	private void updateAvatar(){
		ImageView glass   = (ImageView) dialog().findViewById(R.id.npcGlassView);
		mAvatar  = (ImageView) dialog().findViewById(R.id.npcAvatarView);
		Bitmap glassBm = null;
		try {
			glassBm = ServiceLocator.getContentService().getImage("glassAvatar.png");
		} catch(Exception e) {
			glassBm = null;
		}

		if(glassBm!=null) {
			glass.setImageBitmap(glassBm);
		}
		String src;

		if(mBoss.status() == Boss.BOSS_STATUS_DEAD) {
			src = BossManager.avatarDeadImage(mBoss.id());
		} else if(mBoss.status() == Boss.BOSS_STATUS_WIN) {
			src = BossManager.avatarVictoryImage(mBoss.id());
		} else {
			src = BossManager.avatarImage(mBoss.id());
		}

		Bitmap npcBm = null;
		try {
			npcBm = ServiceLocator.getContentService().getImage(src);
		} catch(Exception e) {
			npcBm = null;
		}

		if(glassBm != null) {
			mAvatar.setImageBitmap(npcBm);
		}
	}

	/**
	 * Caches the scroll views and arrows and hides both arrows when weapons.size() / 2 is at most
	 * 3. For example, 7 weapons give 3 and hide them, while 8 give 4 and keep them. The left arrow
	 * starts desaturated because the scroll starts at 0.
	 */
	private void setupArrow(){
		mWeaponLayout = (LinearLayout) dialog().findViewById(R.id.weaponLinearLayout);
		mScroll       = (HorizontalScrollView) dialog().findViewById(R.id.horizontalScrollView);
		mArrowLeft    = (ImageView) dialog().findViewById(R.id.arrowLeft);
		mArrowRight   = (ImageView) dialog().findViewById(R.id.arrowRight);

		int max = mBoss.weapons().size()/LINES_COUNT;
		if(max<=3){
			mArrowLeft.setVisibility(View.INVISIBLE);
			mArrowRight.setVisibility(View.INVISIBLE);
		}

		mArrowLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SoundSystem.playSound(R.raw.mouse_click);
				actionArrowLeft(mScroll);
			}
		});

		mArrowRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SoundSystem.playSound(R.raw.mouse_click);
				actionArrowRight(mScroll);
			}
		});

		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(0);        

		final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
		mArrowLeft.setColorFilter(filter);

		// Recolors the arrows on every touch. At scroll 0 the left arrow is gray. Once scrollX
		// plus the visible width reaches the first column's width times the column count, the
		// right arrow is gray; otherwise both are in color. Returning false lets the scroll view
		// still handle the touch.
		mScroll.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if(mWeaponLayout.getChildCount()>0)
				{
					if(mScroll.getScrollX()==0){
						mArrowLeft.setColorFilter(filter);
						mArrowRight.setColorFilter(null);
					}else if(mScroll.getScrollX()+mScroll.getWidth()>=mWeaponLayout.getChildAt(0).getWidth()*mWeaponLayout.getChildCount()){
						mArrowLeft.setColorFilter(null);
						mArrowRight.setColorFilter(filter);
					} else {
						mArrowLeft.setColorFilter(null);
						mArrowRight.setColorFilter(null);
					}
				}

				return false;
			}

		});
	}
	
	/**
	 * Builds one ally row. count is the fighter's 0-based rank after sorting and selects the level
	 * badge boss_fighter_level_(count+1). Damage of 10000 or more shrinks the text to 10dip.
	 */
	private View getAllyView(HashMap<String, Object> fighterData, int count){
		LayoutInflater infl  = (LayoutInflater)CCDirector.sharedDirector().getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = infl.inflate(R.layout.ally_cell, null, false);
		
		String nickName = (String) fighterData.get("companyName");
		int damage = AndroidHelpers.getIntValue(fighterData.get("bossDamage"));
		
		TextView damageText  = (TextView) view.findViewById(R.id.infoViewDamage);
		if(damage >= 10000){
			damageText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
		}
		String withoutDamageText = Game.getStringById(R.string.damage_text);
		ServiceLocator.getProfileState().getBossManager();
		HashMap<String, Object> boss_info = BossManager.getCustomeWindowsData(mBoss.id());
        if(boss_info != null && boss_info.containsKey("battle_window")) {
            HashMap<String, Object> content = (HashMap<String, Object>) boss_info.get("battle_window");
            // Bosses with a battle_window entry use its label; when the key is missing the label
            // is empty, so the text starts with a space followed by the number.
            String damageTextC = content.containsKey("battle_window_damage_text") ? Game.getStringById((String) content.get("battle_window_damage_text")) : "";
			damageText.setText(damageTextC+" "+ String.valueOf(damage));
		}else{
			damageText.setText(withoutDamageText+": "+ String.valueOf(damage));
		}


		TextView nickText  = (TextView) view.findViewById(R.id.infoViewNick);
		nickText.setText(nickName);
		
		ImageView backgroundView  = (ImageView) view.findViewById(R.id.numberBgView);
		try {
			Bitmap bm = ServiceLocator.getContentService().getImage("icons/boss/boss_fighter_level_"+String.valueOf(count+1)+".png");
			backgroundView.setImageBitmap(bm);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return view;
	}
	
	/**
	 * Sorts the boss's own fighter list in place by bossDamage, highest first. Collections.sort is
	 * stable, so fighters with equal damage keep their order.
	 */
	private void sortFighters(ArrayList<HashMap<String, Object>> fighters) {
		Collections.sort(fighters, new Comparator<HashMap<String, Object>>() {
            @Override
            public int compare(HashMap<String, Object> lhs, HashMap<String, Object> rhs) {
            	int val1 = AndroidHelpers.getIntValue(lhs.get("bossDamage"));
        		int val2 = AndroidHelpers.getIntValue(rhs.get("bossDamage"));
        		if(val1 != val2){
        			return val2 - val1;
        		}
        		
        		return 0;
            }
        });
	}
	
	/**
	 * The invite button is hidden once the rows already in the layout reach getMaxFighters(). The
	 * list is then re-sorted and rebuilt from scratch, so each row's position matches its rank.
	 */
	private void updateFightersLayout(){
		int count = mFightersLayout.getChildCount();
		int maxcount = mBoss.getMaxFighters();
		
		if(count>=maxcount)
			((RelativeLayout) dialog().findViewById(R.id.inviteButtonLayout)).setVisibility(View.GONE);
		else
			((RelativeLayout) dialog().findViewById(R.id.inviteButtonLayout)).setVisibility(View.VISIBLE);
		
		String allyText = Game.getStringById(R.string.ally_text);
		// Fills the ally_from format with the current fighter count and the maximum, for example 3
		// and 5.
		String allyCount = String.format(Game.getStringById(R.string.ally_from), mBoss.getFighters().size(), mBoss.getMaxFighters());
		mAllyText.setText(allyText+": "+allyCount);
		
		int counter = 0;
		mFightersLayout.removeAllViews();
		sortFighters(mBoss.getFighters());
		for (HashMap<String, Object> fighter : mBoss.getFighters()) {
			View view = getAllyView(fighter, counter);
			mFightersLayout.addView(view);
			counter++;
		}
	}
	
	/**
	 * Builds the whole battle view from the first progress response. The later calls run in a
	 * fixed order: updateAvatar sets mAvatar, which the kick animation uses; createWeaponsView
	 * fills mCoolDownTimer before the cooldown pass and updateColor read it; updateDialog sets
	 * mTimeEnd and mBossLocalHp before the timer and HP are drawn.
	 */
	private void createDialog(HashMap<String, Object> data){
		dialog().setContentView(R.layout.battle_view);
		
		mLinearLayout      = (LinearLayout)    dialog().findViewById(R.id.weaponLinearLayout);
		mProgressBar       = (ProgressBar)     dialog().findViewById(R.id.hpProgressBar);
		mFightersLayout    = (LinearLayout)    dialog().findViewById(R.id.inviteFriendLayout);
		mButtonInvite      = (Button)          dialog().findViewById(R.id.inviteButton);
		mKickImage         = (ImageView)       dialog().findViewById(R.id.kickImage);

		try {
			Bitmap kickBm = ServiceLocator.getContentService().getImage("brokenGlassAvatar.png");
			mKickImage.setImageBitmap(kickBm);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The broken-glass kick image is loaded but kept hidden; avatarSetKick and avatarSetNormal
		// toggle it.
		mKickImage.setVisibility(View.INVISIBLE);
		
		mButtonInvite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SoundSystem.playSound(R.raw.mouse_click);
				BattleInviteFriendsWindow.show(mBoss.battleId());
			}
		});
		
		mAllyText     = (TextView) dialog().findViewById(R.id.allyText);

		// The award picture and the possible_award list shown in BonusChestInfoWindow come from
		// the static boss info.
		@SuppressWarnings("unchecked")
		final HashMap<String, Object> dataBaseInfo = (HashMap<String, Object>) StaticInfo.instance().getBosses().get(mBoss.id());
		@SuppressWarnings("unchecked")
		final ArrayList<HashMap<String, Object>> awards = (ArrayList<HashMap<String, Object>>) dataBaseInfo.get("possible_award");
		
		ImageView remainImage = (ImageView) dialog().findViewById(R.id.remainImage);
		final String iconFileName = String.valueOf(dataBaseInfo.get("picture_award"));
		try {
			Bitmap bm = ServiceLocator.getContentService().getImage(iconFileName);
			remainImage.setImageBitmap(bm);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// String keys are built from the boss id; for example, id 7 gives boss_7_chest_title and
		// boss_7_chest_desc.
		final String awardTitle = Game.getStringById("boss_"+mBoss.id()+"_chest_title");
		final String awardDescription = Game.getStringById("boss_"+mBoss.id()+"_chest_desc");
		
		remainImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SoundSystem.playSound(R.raw.mouse_click);
				BonusChestInfoWindow.show(awardTitle, awardDescription, iconFileName, awards);
			}
		});
		
		TextView titleText = (TextView) dialog().findViewById(R.id.titleView);
		ServiceLocator.getProfileState().getBossManager();
		// A battle_window entry overrides the title, public label and weapon label, each only when
		// its key is present; without the entry only the title is set, from mBoss.title().
		HashMap<String, Object> boss_info = BossManager.getCustomeWindowsData(mBoss.id());
        if(boss_info != null && boss_info.containsKey("battle_window")) {
            HashMap<String, Object> content = (HashMap<String, Object>) boss_info.get("battle_window");
			if(content.containsKey("battle_window_title")) {
				String text = Game.getStringById((String)content.get("battle_window_title"));
				titleText.setText(text);
			}
			if(content.containsKey("battle_window_public_battle")) {
				String text = Game.getStringById((String)content.get("battle_window_public_battle"));
				TextView publicText = (TextView)dialog().findViewById(R.id.publicText);
				publicText.setText(text);
			}
			if(content.containsKey("battle_window_weapon_text")) {
				String text = Game.getStringById((String)content.get("battle_window_weapon_text"));
				TextView weaponText = (TextView)dialog().findViewById(R.id.weaponTitleView);
				weaponText.setText(text);
			}
		}else{
			titleText.setText(Game.getStringById(mBoss.title()));
		}
		mIsPublic = mBoss.isPublic();
		mCheckBox = (CheckBox)dialog().findViewById(R.id.publicCheckBox);
		// Only the fight owner sees the public toggle. A click requests the opposite of the
		// current flag, and the checkbox is then set again from the server's reply.
		if(!mBoss.fightOwnerId().equals(ServiceLocator.getSocial().myRealPlayerId())) {
			dialog().findViewById(R.id.publicLayout).setVisibility(View.GONE);
		} else {
			mCheckBox.setChecked(mIsPublic != 1);
			mCheckBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SoundSystem.playSound(R.raw.mouse_click);
					setPublicFlag(mIsPublic==1 ? 0 : 1);
				}
			});
		}

		Button infoButton   = (Button) dialog().findViewById(R.id.infoButton);
		infoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SoundSystem.playSound(R.raw.mouse_click);
				BossFaqWindow.show();
			}
		});
		
		Button closeButton  = (Button) dialog().findViewById(R.id.closeButton);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SoundSystem.playSound(R.raw.mouse_click);
				actionCancel();
			}
		});
		
		updateAvatar();
		setupArrow();
		createWeaponsView();
		updateDialog(data);
		updateWeaponCoolDownTimer();
		updateColor();
		updateFightersLayout();
		
		// Runs the invite-button check again now that the ally rows have been rebuilt.
		if(mFightersLayout.getChildCount()>=mBoss.getMaxFighters())
			 ((RelativeLayout) dialog().findViewById(R.id.inviteButtonLayout)).setVisibility(View.GONE);
		else ((RelativeLayout) dialog().findViewById(R.id.inviteButtonLayout)).setVisibility(View.VISIBLE);
		// Every dismiss, from the close button or from code, runs the shared cleanup.
		dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					onDialogDismiss();
				}
			});

		dialog().setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) { appear(); }
		});
		

		// Any earlier executor is stopped first so that rebuilding the dialog does not leave two
		// tickers running.
		shutdownExecutor();
		mExecutorLocal = new ScheduledThreadPoolExecutor(1);
		// The executor thread only posts; all view work runs on the OpenGL view's thread. The null
		// check drops ticks that were already queued when shutdownExecutor ran. The first tick
		// comes after 1 s and the rest every 1 s.
		mExecutorLocal.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {

				CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
					@Override
					public void run() {
						if (mExecutorLocal == null){
							return;
						}
						updateTimer();
						mTickTimer++;
						if(mTickTimer>=TICK_TIMER_REQUEST){
							serverSynchronization();
							mTickTimer = 0;
						}
						updateWeaponCoolDownTimer();
					}
				});
			}
		}, 1000, 1000, TimeUnit.MILLISECONDS);
		
		dialog().show();
	}

	private void errorHandling(HashMap<String, Object> data){
		BossRequestManager.errorHandling(data);
	}
	
	/**
	 * shutdownNow stops future ticks; nulling the field lets ticks that are already posted see the
	 * stop and return.
	 */
	private void shutdownExecutor(){
		if (mExecutorLocal != null){
			mExecutorLocal.shutdownNow();
			mExecutorLocal = null;
		}
	}

	@Override
	public void initDialogFail() {
		super.initDialogFail();

		showed = false;
	}

	@Override
	public void createLandScapeDialog() {
		mBoss = mParams._boss;
		ServiceLocator.getBossRequestManager().requestFightProgressAtBattle(mBoss.battleId(), new BossRequestManager.BossRequestDelegate() {
			@Override
			public void onSuccess(Object data) {
				if (data instanceof HashMap<?, ?>) {
					mData = (HashMap<String, Object>) data;
					if (mData.containsKey("error")) {
						BossRequestManager.errorHandling(mData);
						onDialogDismiss();
					} else {
						HashMap<String, Object> mapData = (HashMap<String, Object>) mData.get("data");
						mBoss.syncServerData(mapData);
						if(mBoss.status() == Boss.BOSS_STATUS_REWARD || mBoss.status() == Boss.BOSS_STATUS_DEAD) {
							
							BattleVictoryWindow.show(mBoss.id(), String.valueOf(mBoss.battleId()), mBoss.currentHp(), new BattleVictoryWindow.onDialogShow() {
								@Override
								public void onShow() {
									if(dialog() != null && dialog().isShowing()) {
										dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
											@Override
											public void onDismiss(DialogInterface dialogInterface) {
												onDialogDismiss();
											}
										});
										dialog().dismiss();
									} else {
										onDialogDismiss();
									}
								}
							});
						} else {
							createDialog(mapData);
						}
					}
				} else {
					onDialogDismiss();
				}
			}

			@Override
			public void onError() {
				onDialogDismiss();
			}
		});
	}

	/**
	 * The dismiss listener set in createDialog performs the cleanup.
	 */
	private void actionCancel(){
		SoundSystem.playSound(R.raw.mouse_click);
		dialog().dismiss();
	}
	
	/**
	 * Stops the ticker, clears the one-window guard, restarts boss updates in the game service and
	 * discards this window.
	 */
	private void onDialogDismiss(){
		shutdownExecutor();
		showed = false;
		ServiceLocator.getGameService().startBossUpdate();
		discard();
	}

	/**
	 * Hides the broken-glass image over the avatar.
	 */
	private void avatarSetNormal(){

		mKickImage.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Shows the broken-glass image over the avatar.
	 */
	private void avatarSetKick(){

		mKickImage.setVisibility(View.VISIBLE);
	}

	/**
	 * Runs only when mData has "data" and no "error". The remaining time is mTimeEnd minus now;
	 * for example, end 1090 at second 1030 leaves 60, which is shown through the remain2 format.
	 */
	private void updateTimer(){
		if(!mData.containsKey("error")){
			if(mData.containsKey("data")){
				TextView text = (TextView) dialog().findViewById(R.id.remainStaticText);
				int timeLeft = (int) (mTimeEnd-System.currentTimeMillis()/1000);
				if(timeLeft>0){
					String strTime = Helpers.timeStrSecond(timeLeft);
					text.setText(String.format(Game.getStringById(R.string.remain2), strTime));
				}else{
					// When time has run out, the server is asked for the status. A status other
					// than fight is stored and the ticker stopped; the dialog is dismissed on
					// success and on error alike.
					serverSynchronization(new BossRequestManager.BossRequestDelegate() {
						@Override
						public void onSuccess(Object data) {
							HashMap<String, Object> mapData = (HashMap<String, Object>) data;
							if(!mapData.containsKey("error")){
								if(mapData.containsKey("data")){
									HashMap<String, Object> res = (HashMap<String, Object>) mapData.get("data");
									
									int status = AndroidHelpers.getIntValue(res.get("status"));
									
									if (status != Boss.BOSS_STATUS_FIGHT){
										mBoss.setStatus(status);
										shutdownExecutor();
									}
									
								}
							}
							dialog().dismiss();
						}

						@Override
						public void onError() {
							dialog().dismiss();
						}
					});
				}
			}
		}
	}

	/**
	 * Shows the boss HP from the response's "health". With hp_revers the damage dealt is shown
	 * instead: max 1000 and health 250 give "750/1000" and progress 750, while the normal mode
	 * gives "250/1000" and progress 250.
	 */
	private void updateHp(HashMap<String, Object> data){

		if(!data.containsKey("error")){
			HashMap<String, Object> internal = (HashMap<String, Object>) data.get("data");
			final int health = AndroidHelpers.getIntValue(internal.get("health"));
			HashMap<String, Object> bossInfo = (HashMap<String, Object>) StaticInfo.instance().getBosses().get(String.valueOf(mBoss.id()));
            final boolean hpRevers = AndroidHelpers.getBooleanValue(bossInfo.get("hp_revers"));
            TextView xpView = (TextView)dialog().findViewById(R.id.xpCountView);
            if(hpRevers) {
                xpView.setText(String.valueOf(mBossLocalHp - health) + "/" + String.valueOf(mBossLocalHp));
            } else {
                xpView.setText(String.valueOf(health) + "/" + String.valueOf(mBossLocalHp));
            }
            if (mProgressBar != null) {
                if(hpRevers){
                    mProgressBar.setProgress(mBossLocalHp-health);
                } else {
                    mProgressBar.setProgress(health);
                }
			}
		}
	}
	
	/**
	 * Progress request whose reply goes to the caller's delegate; updateTimer uses it for the
	 * end-of-time check.
	 */
	private void serverSynchronization(BossRequestManager.BossRequestDelegate requestDelegate) {
		ServiceLocator.getBossRequestManager().requestFightProgressAtBattle(mBoss.battleId(), requestDelegate);
	}
	
	/**
	 * Periodic sync. It stores the reply in mData so updateTimer sees the latest state, syncs the
	 * boss, and resets mTimeEnd from the duration clamped to at least 0. It then redraws HP and
	 * allies. A dead or reward status opens the victory window and dismisses this one, and the
	 * dismiss listener runs cleanup. Errors go to BossRequestManager.errorHandling, with null when
	 * the request itself fails.
	 */
	private void serverSynchronization() {
		ServiceLocator.getBossRequestManager().requestFightProgressAtBattle(mBoss.battleId(), new BossRequestManager.BossRequestDelegate() {
			@Override
			public void onSuccess(Object data) {
				if (data instanceof HashMap<?, ?>) {
					mData = (HashMap<String, Object>) data;
					if (mData.containsKey("error")) {
						errorHandling(mData);
					} else {
						HashMap<String, Object> res = (HashMap<String, Object>) mData.get("data");
						mBoss.syncServerData(res);
						if (res.containsKey("duration")) {
							int time = Math.max(0, AndroidHelpers.getIntValue(res.get("duration")));
							mTimeEnd = (int) (System.currentTimeMillis() / 1000 + time);
						}
						updateHp(mData);
						updateFightersLayout();
						if(mBoss.status() == Boss.BOSS_STATUS_DEAD || mBoss.status() == Boss.BOSS_STATUS_REWARD){
							
							BattleVictoryWindow.show(mBoss.id(), String.valueOf(mBoss.battleId()), mBoss.currentHp(), new BattleVictoryWindow.onDialogShow() {
								@Override
								public void onShow() {
									if(dialog() != null) {
										dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
											@Override
											public void onDismiss(DialogInterface dialogInterface) {
												onDialogDismiss();
											}
										});
										dialog().dismiss();
									}
								}
							});
						}
					}
				}
			}
			@Override
			public void onError() {
				errorHandling(null);
			}
		});
	}

	/**
	 * Sends one kick and blocks further clicks until the reply comes. Every reply shakes the
	 * avatar and plays a sound. A reply without "error" syncs the boss, redraws HP and allies,
	 * runs the caller's weapon bookkeeping, and then opens the victory window if the boss is dead
	 * or a reward is due. The flag is cleared on success and on error.
	 */
	private void actionKick(final int weaponDamage, final String weaponId, final OnClickListener onClickListener){
		mKickInProgress = true;
		ServiceLocator.getBossRequestManager().requestKickBossAtBattle(mBoss.id(), mBoss.battleId(), weaponDamage, weaponId, new BossRequestManager.BossRequestDelegate() {
			@Override
			public void onSuccess(Object data) {
				Animation anim = AnimationUtils.loadAnimation(CCDirector.sharedDirector().getActivity(), R.anim.shaking);
				mAvatar.startAnimation(anim);
				SoundSystem.playSound(R.raw.simple_drop);
				
				HashMap<String, Object> mapData = (HashMap<String, Object>) data;
				if (!mapData.containsKey("error")) {
					HashMap<String, Object> res = (HashMap<String, Object>) mapData.get("data");
					mBoss.syncServerData(res);
					updateHp(mapData);
					updateFightersLayout();
					if(onClickListener != null){
						onClickListener.onClick();

					}
					if(mBoss.status() == Boss.BOSS_STATUS_REWARD || mBoss.status() == Boss.BOSS_STATUS_DEAD){
						BattleVictoryWindow.show(mBoss.id(), String.valueOf(mBoss.battleId()), mBoss.currentHp(), new BattleVictoryWindow.onDialogShow() {
							@Override
							public void onShow() {
								// Dismissing here triggers the cleanup listener set in
								// createDialog.
								dialog().dismiss();
							}
						});
					}
				}
				mKickInProgress = false;
			}
			@Override
			public void onError() {
				mKickInProgress = false;
			}
		});
	}

	/**
	 * Callback that actionKick runs after a successful kick, used by the weapon cell for its usage
	 * bookkeeping.
	 */
	public interface OnClickListener{
		void onClick();
	}

	/**
	 * Snaps the scroll one column to the left. From the middle of a column it goes back to that
	 * column's start; from a column boundary other than 0 it goes back one full column. With
	 * childWidth 200, scrollX 450 goes to 400, and 400 goes to 200. The arrows are then recolored
	 * the same way as in the touch listener.
	 */
	private void actionArrowLeft(HorizontalScrollView scrollView){
		int scrollX = scrollView.getScrollX();

		if(mWeaponLayout.getChildCount()>0){

			ColorMatrix matrix = new ColorMatrix();
			matrix.setSaturation(0);        
			final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

			int childWidth = mWeaponLayout.getChildAt(0).getWidth();
			if(scrollX%childWidth!=0){
				scrollView.scrollTo(scrollX-scrollX%childWidth,scrollView.getScrollY());
			}else if(scrollX%childWidth==0&&scrollX!=0){
				
				scrollView.scrollTo(scrollX-childWidth,scrollView.getScrollY());
			}

			if(scrollView.getScrollX()==0){
				mArrowLeft.setColorFilter(filter);
				mArrowRight.setColorFilter(null);
			}else if(scrollView.getScrollX()+scrollView.getWidth()>=childWidth*mWeaponLayout.getChildCount()){

				mArrowRight.setColorFilter(filter);
				mArrowLeft.setColorFilter(null);
			}else{
				mArrowLeft.setColorFilter(null);
				mArrowRight.setColorFilter(null);
			}

		}
	}

	/**
	 * Sends the new public flag and shows a blocking "please wait" window; cancelling that window
	 * sets the request's cancel flag and hides it. The reply hides the block window and sets
	 * mIsPublic and the checkbox from the server's "isPublic", not from the value that was
	 * requested.
	 */
	private void setPublicFlag(int value) {

        Resources resources = CCDirector.sharedDirector().getActivity().getResources();
        BossRequestManager.BossRequestDelegate onLoadDelegate = new BossRequestManager.BossRequestDelegate() {
            @Override
            public void onSuccess(Object data) {
                hideBlockWindow();
                HashMap<String, Object> mapData = (HashMap<String, Object>) data;
                if (mapData != null && !mapData.containsKey("error")) {
                    HashMap<String, Object> res = (HashMap<String, Object>) mapData.get("data");
					mIsPublic = AndroidHelpers.getIntValue(res.get("isPublic"));
					mCheckBox.setChecked(mIsPublic != 1);
                } else {
                    errorHandling(mapData);
                }
            }

            @Override
            public void onError() {
                hideBlockWindow();
                errorHandling(null);
            }
        };

        final RequestManager.RequestAdapter mRequestListener = ServiceLocator.getBossRequestManager().requestSetFightIsPublic(value, mBoss.battleId(), onLoadDelegate);
        BlockWindow.OnClickListener onclickListener = new BlockWindow.OnClickListener() {
            @Override
            public void onClick() {
                mRequestListener.setCancelFlag(true);
                hideBlockWindow();
            }
        };
        showBlockWindow(resources.getString(R.string.pleaseWaitText), onclickListener);
    }

	/**
	 * Moves to the next column boundary. offset = childWidth - scrollX % childWidth always lies
	 * between 1 and childWidth, so with childWidth 200, scrollX 450 goes to 600 and scrollX 400
	 * also goes to 600. The arrows are then recolored.
	 */
	private void actionArrowRight(HorizontalScrollView scrollView){
		int scrollX = scrollView.getScrollX();

		if(mWeaponLayout.getChildCount()>0){

			ColorMatrix matrix = new ColorMatrix();
			matrix.setSaturation(0);        
			final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

			int childWidth = mWeaponLayout.getChildAt(0).getWidth();
			int offset = childWidth-scrollX%childWidth;
			if(offset!=0){
				scrollView.scrollTo(scrollX+offset,scrollView.getScrollY());
			}else if(offset==0&&scrollX!=0){
				
				scrollView.scrollTo(scrollX+childWidth,scrollView.getScrollY());
			}

			if(scrollView.getScrollX()==0){
				mArrowLeft.setColorFilter(filter);
				mArrowRight.setColorFilter(null);
			}else if(scrollView.getScrollX()+scrollView.getWidth()>=childWidth*mWeaponLayout.getChildCount()){

				mArrowRight.setColorFilter(filter);
				mArrowLeft.setColorFilter(null);
			}else{
				mArrowLeft.setColorFilter(null);
				mArrowRight.setColorFilter(null);
			}
		}
	}

	/**
	 * Any existing block window is dismissed first, so mBlockWindow only ever refers to the one on
	 * screen.
	 */
	private void showBlockWindow(String text, BlockWindow.OnClickListener onCancelListener) {
		hideBlockWindow();
		mBlockWindow = new BlockWindow(onCancelListener, text);
	}

	private void hideBlockWindow() {
		if(mBlockWindow != null) {
			mBlockWindow.dismiss();
			mBlockWindow = null;
		}
	}

	/**
	 * Carries the boss from the constructor to createLandScapeDialog through the static mParams
	 * field.
	 */
	private class Params {
		public Boss _boss;
		public Params(Boss boss) {
			_boss = boss;
		}
	}
}
