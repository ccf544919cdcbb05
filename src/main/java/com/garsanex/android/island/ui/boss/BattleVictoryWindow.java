/*
 * Shows the end-of-battle result dialog for a boss fight and then pays out the current player's
 * share. The static show entry point refuses a second window and pauses touch dispatch and the
 * cocos2d director. It then posts construction to the GL view's queue; building the window
 * requests the battle's fighter list, and only a good reply leads to showDialog, which fills the
 * fighter rows and the award strip. Award amounts for any fighter come from calcPlayerAward, which
 * reads the boss's static config and, as a side effect, records that fighter's 1-based place in
 * mPlayersPlace. Closing, OK or back re-requests battle progress, syncs the boss, applies rewards
 * and achievement counters through showDropOnMap, and dismisses, which clears the static guard.
 */
package com.garsanex.android.island.ui.boss;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.BitmapHelpers;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.MainScene;
import com.garsanex.android.island.MapObject;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.boss.Boss;
import com.garsanex.android.island.boss.BossManager;
import com.garsanex.android.island.boss.BossRequestManager;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.BlockWindow;
import com.garsanex.android.island.ui.BonusChestInfoWindow;
import com.garsanex.android.island.ui.WindowDialog;
import com.garsanex.android.island.ui.warehouse.items.BossFirstBattleBonusItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.types.CGPoint;

public class BattleVictoryWindow extends WindowDialog {

    /**
     * Guard against stacking windows: set by show before anything else, and cleared by the dismiss
     * listener, by initDialogFail and by resumeWithoutDialog, so every exit path must reach one of
     * these or later show calls return at once.
     */
    private static boolean showed = false;
    /**
     * Static holder for the constructor arguments, assigned before createDialog so the
     * dialog-building overrides read the values of the window being created; being static, it is
     * shared by all instances, which the showed guard keeps to one at a time when entry goes
     * through show.
     */
    private static Params mParams;
    private LinearLayout playersLayout;
    private LinearLayout awardLayout;
    private HorizontalScrollView scroll;
    private ImageView mArrowLeft;
    private ImageView mArrowRight;

    private BlockWindow mBlockWindow;

    /**
     * Static config entry for mBossId from StaticInfo; keys read in this window include hp,
     * extra_award, pacifist_limit, base_award, awardMultiplier and the reward timing lists.
     */
    private HashMap<String,Object> mBossConfig;
    /**
     * Fighter records from the server reply, in the order they are shown; a record's index plus
     * one is taken as that fighter's place, and each is read for user_id, bossDamage and
     * companyName.
     */
    private ArrayList<HashMap<String,Object>> mFighters;

    /**
     * 1-based place of the fighter most recently matched by calcPlayerAward, or 0 before any
     * match; the sync step reads it as the current player's place.
     */
    private int mPlayersPlace = 0;
    /**
     * Boss HP at the end of the battle as passed to show; any value above zero marks the battle as
     * lost.
     */
    private int mBossCurrentHP = 0;
    private int mBossMaxHP = 0;
    private String mBossExtraAward = "";
    private String mBossId = "";
    private String mBattleId = "";
    /**
     * Set only once the fighter list arrives; false until then.
     */
    private boolean mIsDefeat;

    /// static

    public static void show(Object bossId, String battleId, int bossHp, final BattleVictoryWindow.onDialogShow delegate)
    {
        // A window is already open or being built, so this call is dropped without calling the
        // delegate.
        if (BattleVictoryWindow.showed) {
            return;
        }

        BattleVictoryWindow.showed = true;
        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
        CCDirector.sharedDirector().pause();
        Log.e("Boss", "pause");
        BattleVictoryWindow.showed = true;
        // Copies into finals so the anonymous Runnable can capture them; bossId is turned into its
        // string form inside run, since the boss table is keyed by string.
        final Object finalBossId = bossId;
        final String finalBattleId = battleId;
        final int finalBossHp = bossHp;
        // Building the window is posted to the view's message queue instead of done here, so it
        // runs later on the thread that handles that view's messages.
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            public void run() {
                new BattleVictoryWindow(null, String.valueOf(finalBossId), finalBattleId, finalBossHp, delegate);
            }
        });
    }

    /// window


    public BattleVictoryWindow(HashMap<String, Object> data, String bossId, String battleId, int bossHp, onDialogShow delegate) {
        // mParams is assigned before createDialog so that the building overrides, which read
        // mParams rather than constructor arguments, see this request.
        mParams = new Params(data, bossId, battleId, bossHp, delegate);
        createDialog();
    }

    @Override
    public void initDialogFail() {
        super.initDialogFail();
        // Clearing the guard lets a later show call try again after the base class reports a
        // failed build.
        BattleVictoryWindow.showed = false;
    }

    @Override
    public void createLandScapeDialog() {
        // Copies the request and boss config into fields before the network call, since both
        // callbacks and all setup methods read these fields.
        mBossId =  mParams.bossId;
        mBattleId = mParams.battleId;
        // The cast assumes the boss id exists in StaticInfo's boss table; the next lines
        // dereference the result.
        mBossConfig = (HashMap<String,Object>) StaticInfo.instance().getBosses().get(mBossId);
        mBossCurrentHP = mParams.bossHp;
        // mBossMaxHP is the denominator of every damage ratio and percentage in this window.
        mBossMaxHP = AndroidHelpers.getIntValue(mBossConfig.get("hp"));
        mBossExtraAward = String.valueOf(mBossConfig.get("extra_award"));

        Log.e("Boss", "send request from window");

        // The dialog's content is not built until this request answers, so nothing is visible
        // meanwhile.
        ServiceLocator.getBossRequestManager().requestFightProgressAtBattle(mBattleId,new BossRequestManager.BossRequestDelegate() {

            @Override
            public void onSuccess(Object object) {
                Log.e("data","obj = " + object);
                // A reply of any other type is ignored by this callback.
                if ( object instanceof HashMap ) {
                    HashMap<String,Object> data = (HashMap<String,Object>)object;
                    // A server error ends the flow without a dialog but still notifies the
                    // delegate through resumeWithoutDialog.
                    if ( data.containsKey("error") ) {
                        BossRequestManager.errorHandling(data);
                        resumeWithoutDialog(mParams.delegate);
                    } else {
                        // Players lost when the boss still has HP left: bossHp 1 gives a defeat,
                        // bossHp 0 a victory. This must be set before showDialog, whose setup code
                        // branches on it throughout.
                        mIsDefeat = mBossCurrentHP > 0 ? true : false;
                        // The fighter list sits one level down, under data then fighters.
                        data = (HashMap<String,Object>)data.get("data");
                        mFighters = (ArrayList)data.get("fighters");
                        showDialog(mParams.delegate);
                    }
                }
            }

            @Override
            public void onError() {
                // If the dialog is already up, dismissing it runs the dismiss listener, which does
                // the cleanup; otherwise the same cleanup runs directly.
                if (dialog().isShowing()) {
                    dialog().dismiss();
                } else {
                    resumeWithoutDialog(mParams.delegate);
                }
            }
        });
    }

    /**
     * Fills the fixed parts of the dialog and adds one row per fighter; must run after
     * setContentView in showDialog, since every lookup is by id in that layout.
     */
    private void setupDialog() {

        playersLayout = (LinearLayout) dialog().findViewById(R.id.playersLinearLayout);

        TextView hpBarText = (TextView) dialog().findViewById(R.id.hpBarTextView);

        int value = mBossCurrentHP;

        // With hp_revers set, the text shows the HP taken instead of HP left: max 1000 and current
        // 300 gives 700/1000.
        if ( AndroidHelpers.getBooleanValue(mBossConfig.get("hp_revers")) ) {
            value = mBossMaxHP - mBossCurrentHP;
        }

        hpBarText.setText(String.format("%d/%d", value, mBossMaxHP));

        Button btnInfo = (Button) dialog().findViewById(R.id.infoButton);
        btnInfo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SoundSystem.playSound(R.raw.mouse_click);
                BossFaqWindow.show();
            }
        });

        ImageView avatarBgImageView = (ImageView) dialog().findViewById(R.id.glassImageView);
        ImageView avatarImageView = (ImageView) dialog().findViewById(R.id.avatarImageView);

        Bitmap avatarBgImage = null;
        // Image load failures are swallowed; the view then keeps whatever the layout defines.
        try {
            avatarBgImage = ServiceLocator.getContentService().getImage("glassAvatar.png");
        } catch (Exception e) {
        }

        if (avatarBgImage != null) {
            avatarBgImageView.setImageBitmap(avatarBgImage);
        }

        ImageView avatarBgImageViewWithGlasses = (ImageView) dialog().findViewById(R.id.defeatGlassImageView);

        Bitmap avatarBgImageWithGlasses = null;
        try {
            avatarBgImageWithGlasses = ServiceLocator.getContentService().getImage("brokenGlassAvatar.png");
        } catch (Exception e) {
        }
        // The broken-glass overlay is only set on a defeat.
        if (avatarBgImageWithGlasses != null && isDefeat()) {
            avatarBgImageViewWithGlasses.setImageBitmap(avatarBgImageWithGlasses);
        }

        ImageView pickImageView = (ImageView) dialog().findViewById(R.id.flagVictoryOnAvatarIV);
        ImageView pickImageViewOnForma = (ImageView) dialog().findViewById(R.id.flagDefeatOnAvatarIV);
        ImageView flagLeftImageView = (ImageView) dialog().findViewById(R.id.leftFlagIV);
        ImageView flagRightImageView = (ImageView) dialog().findViewById(R.id.rightFlagIV);


        // A defeat swaps the on-avatar flag and both side flags; a victory keeps the layout's
        // default flags and only plays a fanfare.
        if (isDefeat()) {
            SoundSystem.playSound(R.raw.villain_disappear);
            pickImageViewOnForma.setVisibility(View.VISIBLE);
            pickImageView.setVisibility(View.INVISIBLE);

            flagLeftImageView.setImageResource(R.drawable.boss_defeat_vertical_flag);
            flagRightImageView.setImageResource(R.drawable.boss_defeat_vertical_flag);
        } else {
            SoundSystem.playSound(R.raw.fanf_1);
      }



        Bitmap avatarImage = null;
        try {
            avatarImage = ServiceLocator.getContentService().getImage(BossManager.avatarVictoryImage(mBossId));
        } catch (Exception e) {
        }

        if (avatarImage != null) {
            avatarImageView.setImageBitmap(avatarImage);
        }

        TextView termsText = (TextView) dialog().findViewById(R.id.termsTextView);
        TextView titleText = (TextView) dialog().findViewById(R.id.titleTextView);

        // Each outcome uses a default string unless the boss config names its own string key under
        // loseText or victoryText.
        if (isDefeat()) {
            String termsTextString = Game.getStringById(R.string.boss_lose_text);
            HashMap<String, Object> bossdict = (HashMap<String, Object>) StaticInfo.instance().getBosses().get(mBossId);
            if (bossdict != null && bossdict.containsKey("loseText")) {
                String key = String.valueOf(bossdict.get("loseText"));
                termsTextString = Game.getStringById(key);
            }
            termsText.setText(termsTextString);

            titleText.setText(Game.getStringById(R.string.boss_lose));

        } else {
            String termsTextString = Game.getStringById(R.string.boss_victory_text);
            HashMap<String, Object> bossdict2 = (HashMap<String, Object>) StaticInfo.instance().getBosses().get(mBossId);
            if (bossdict2 != null && bossdict2.containsKey("victoryText")) {
                String key = String.valueOf(bossdict2.get("victoryText"));
                termsTextString = Game.getStringById(key);
            }
            termsText.setText(termsTextString);

            titleText.setText(Game.getStringById(R.string.boss_victory));
        }


        int i;

        // Index i is passed as the fighter's 0-based place; each getPlayerView call runs
        // calcPlayerAward and so moves mPlayersPlace to that fighter.
        for (i = 0; i < mFighters.size(); i++) {
            HashMap<String, Object> fighter = mFighters.get(i);
            String user_id = String.valueOf(fighter.get("user_id"));
            playersLayout.addView(getPlayerView(i, user_id));
        }

    }

    /**
     * Builds the award list for one fighter: pacifist or victory chest entries first, then one
     * entry per base_award key. Each entry is a map with name and count; pacifist entries also
     * carry pacifist=true, and common ones carry noDamage=true at or below the minimum damage.
     * Callers test the first entry for the pacifist mark, relying on this order. As a side effect
     * it sets mPlayersPlace to the fighter's 1-based place.
     */
    private ArrayList<HashMap<String,Object>> calcPlayerAward(HashMap<String,Object> baseAward, String player_id) {

        ArrayList<HashMap<String,Object>> result = new ArrayList<HashMap<String,Object>>();
               int dmg = 0;

        // Matches user_id with equals against the raw stored value; when no fighter matches, dmg
        // stays 0 and mPlayersPlace keeps its previous value.
        for (int i = 0; i < mFighters.size(); i++) {
            if (player_id.equals(mFighters.get(i).get("user_id"))) {
                dmg = AndroidHelpers.getIntValue(mFighters.get(i).get("bossDamage"));
                mPlayersPlace = i + 1;
                break;
            }
        }

        // Damage is capped at max HP so the ratio never exceeds 1.
        if ( dmg > mBossMaxHP ) {
            dmg = mBossMaxHP;
        }

        // Share of the boss's HP this fighter took, e.g. 250 of 1000 gives 0.25; it scales the
        // damage-based rewards below.
        double dmgRatio = (double)dmg / (double)mBossMaxHP;
        int pacifistLimitDmg = AndroidHelpers.getIntValue(mBossConfig.get("pacifist_limit"));
        int pacifistLimitMinDmg;

        if ( mBossConfig.containsKey("pacifist_limit_min_damage") ) {
            pacifistLimitMinDmg = AndroidHelpers.getIntValue(mBossConfig.get("pacifist_limit_min_damage"));
        } else {
            pacifistLimitMinDmg = 0;
        }

        // Pacifist means damage strictly above the minimum and at most the pacifist limit: with
        // minimum 0 and limit 100, damage 50 qualifies, while 0 and 150 do not.
        boolean pacifist = dmg > pacifistLimitMinDmg && dmg <= pacifistLimitDmg ? true : false;

        ArrayList<HashMap<String,Object>> pacifistAward = (ArrayList<HashMap<String,Object>>)mBossConfig.get("pacifist_award");
        ArrayList awardMultiplier = null;
        boolean multiplyExtraWinCount = false;

        // multiplyExtraWinCount is only read when awardMultiplier exists and stays false
        // otherwise, which keeps the later list access in the extra-win branch off a null list.
        if ( mBossConfig.containsKey("awardMultiplier") ) {
            awardMultiplier = (ArrayList)mBossConfig.get("awardMultiplier");
            multiplyExtraWinCount = AndroidHelpers.getBooleanValue(mBossConfig.get("multiplyExtraWinCount"));
        }

        // Chest entries exist only on a victory, and only for pacifists or fighters above the
        // pacifist limit; damage at or below the minimum gets no chest, and a defeat goes straight
        // to the common rewards.
        if ( !isDefeat() ) {

            if ( pacifist ) {

                // Pacifist rewards

                for (int i = 0; i < pacifistAward.size(); i++) {
                    // Each pacifist_award element is read as a map of item name to count; its
                    // count is stored as a string.
                    HashMap<String,Object> pacifistItem = pacifistAward.get(i);
                    HashMap<String,Object> award = new HashMap<String,Object>();
                    Set<String> keys = pacifistItem.keySet();

                    for (String itemKey : keys) {
                        award.put("name", itemKey);
                        award.put("count", String.valueOf(pacifistItem.get(itemKey)));
                    }

                    award.put("pacifist", true);

                    result.add(award);
                }

            } else

            if ( dmg > pacifistLimitDmg ) {

                // Victory rewards

                HashMap<String,Object> award = new HashMap<String,Object>();
                award.put("name",String.valueOf(mBossConfig.get("extra_award")));

                // Above the pacifist limit the fighter gets the extra_award chest. Without an
                // awardMultiplier list the count is 1; with one it is the entry at place minus
                // one, and places past the list's end get 0: list [3,2,1] gives place 2 a count of
                // 2 and place 5 none.
                int awardMultiplierForItem = 0;

                if ( awardMultiplier != null ) {
                    if ( mPlayersPlace > awardMultiplier.size() ) {
                        awardMultiplierForItem = 0;
                    } else {
                        awardMultiplierForItem = AndroidHelpers.getIntValue(awardMultiplier.get(mPlayersPlace - 1));
                    }
                } else {
                    awardMultiplierForItem = 1;
                }

                award.put("count",awardMultiplierForItem);
                result.add(award);
            }
        }

        // Common rewards

        Set<String> keys = baseAward.keySet();

        // Every base_award key becomes an entry, even when its count ends at zero; display code
        // later skips or hides zero counts.
        for(String key: keys){
            HashMap<String,Object> award = new HashMap<String,Object>();
            // Each base_award value is a map holding count and, optionally, extra_win_count.
            HashMap<String,Object> item = (HashMap<String,Object>)baseAward.get(key);
            int count = AndroidHelpers.getIntValue(item.get("count"));

            // On a defeat, or for items without extra_win_count, the count is scaled by damage
            // share; on a victory, items with extra_win_count keep their full base count instead.
            if ( isDefeat() || !item.containsKey("extra_win_count") ) {

                // Rewards scaled by the dealt damage

                count = (int)Math.round((double)count * dmgRatio);

                // Scaling example: base 200 at ratio 0.25 rounds to 50, and on a defeat with
                // defeat_rate 0.5 it is then truncated to 25. A defeat_rate of zero or less leaves
                // the scaled count as it is.
                if ( isDefeat() && AndroidHelpers.getDoubleValue(mBossConfig.get("defeat_rate")) > 0 ) {
                    count = (int)((double)count * AndroidHelpers.getDoubleValue(mBossConfig.get("defeat_rate")));
                }
            } else {

                // Rewards for best fighter (and others if multiplyExtraWinCount=true)

                if ( dmg > pacifistLimitDmg && ( mPlayersPlace == 1 || multiplyExtraWinCount ) ) {

                    // The bonus goes to the top fighter above the pacifist limit, or to every such
                    // fighter when multiplyExtraWinCount is set, in which case awardMultiplier is
                    // non-null. With base 100, extra_win_count 50 and multiplier 2, the count
                    // becomes 200; a place past the list's end uses multiplier 1.
                    int awardMultiplierForItem;

                    if ( multiplyExtraWinCount && mPlayersPlace <= awardMultiplier.size() ) {
                        awardMultiplierForItem = AndroidHelpers.getIntValue(awardMultiplier.get(mPlayersPlace - 1));
                    } else {
                        awardMultiplierForItem = 1;
                    }

                    count += AndroidHelpers.getIntValue(item.get("extra_win_count")) * awardMultiplierForItem;
                }
            }

            award.put("name", key);
            award.put("count", count);

            // Flags each common entry when damage is at or below the minimum; getPlayerView reads
            // it to show the cross and to drop the chest timer.
            if ( dmg <= pacifistLimitMinDmg ) {
                award.put("noDamage", true);
            }
            result.add(award);
        }

        return result;
    }


    /**
     * Fills the horizontal award strip for the current player. Its calcPlayerAward call comes
     * after every per-row call in setupDialog, leaving mPlayersPlace at the current player's place
     * for the later sync.
     */
    private void setupResourcesLayout() {

        ArrayList<HashMap<String,Object>> list =
                calcPlayerAward((HashMap<String, Object>) mBossConfig.get("base_award"), ServiceLocator.getSocial().myRealPlayerId());

        awardLayout = (LinearLayout) dialog().findViewById(R.id.linearLayout1);
        scroll = (HorizontalScrollView) dialog().findViewById(R.id.horizontalScrollView1);
        mArrowLeft = (ImageView) dialog().findViewById(R.id.arrowLeft);
        mArrowRight = (ImageView) dialog().findViewById(R.id.arrowRight);


        int leftMargin = 0;

        if (list != null) {
            leftMargin = list.size();
        }

        mArrowLeft.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SoundSystem.playSound(R.raw.mouse_click);
                actionArrowLeft(scroll);
            }
        });
        mArrowRight.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SoundSystem.playSound(R.raw.mouse_click);
                actionArrowRight(scroll);
            }
        });
        // A zero-saturation filter greys an arrow to show it cannot scroll further; the left arrow
        // starts grey because the strip starts at scroll 0.
        final ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                HashMap<String, Object> hashMap = list.get(i);
                int count = AndroidHelpers.getIntValue(hashMap.get("count"));
                String resName = String.valueOf(hashMap.get("name"));
                // Zero-count entries get no cell. The pacifist mark is read from the first list
                // entry, where calcPlayerAward puts pacifist items.
                if ( count > 0 ) {
                    View awardView = getView(resName, count, list.get(0).containsKey("pacifist"));
                    awardLayout.addView(awardView);
                }
            }
        }

        mArrowLeft.setColorFilter(filter);
        // More than three cells can overflow the strip, so the arrows stay and their greying
        // follows touches; with one to three cells the arrows are hidden, and with none the whole
        // award block is hidden.
        if (awardLayout.getChildCount() > 3) {
            scroll.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    // The end test assumes every cell is as wide as the first: 5 cells of 120 px
                    // end at 600, so a 360 px wide view counts as at the end from scroll 240.
                    if (scroll.getScrollX() == 0) {
                        mArrowLeft.setColorFilter(filter);
                        mArrowRight.setColorFilter(null);
                    } else if (scroll.getScrollX() + scroll.getWidth() >=
                            awardLayout.getChildAt(0).getWidth() * awardLayout.getChildCount()) {
                        mArrowLeft.setColorFilter(null);
                        mArrowRight.setColorFilter(filter);
                    } else {
                        mArrowLeft.setColorFilter(null);
                        mArrowRight.setColorFilter(null);
                    }
                    // Returning false lets the scroll view still handle the touch itself.
                    return false;
                }
            });
        } else if (awardLayout.getChildCount() > 0) {
            mArrowLeft.setVisibility(View.GONE);
            mArrowRight.setVisibility(View.GONE);
        } else {
             dialog().findViewById(R.id.awardMainLayout).setVisibility(View.GONE);
        }
    }


    /**
     * Inflates one award cell with icon and count and, for item rewards, a tappable chest that
     * opens the chest contents window.
     */
    private View getView(String resName, int count, boolean isPacifistReward) {
        LayoutInflater inflater = (LayoutInflater) CCDirector.sharedDirector().getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout mMainLayout = (RelativeLayout) inflater.inflate(R.layout.battle_award_cell, null, false);
        ImageView resIcon = (ImageView) mMainLayout.findViewById(R.id.resourceImageView);
        String resIconName = "";

        boolean isStat = false;

        // money1, money2 and exp use large stat icons from the big_ set and show no chest; any
        // other name is treated as an item whose icon path comes from the resource manager.
        if (resName.contains("money") || resName.equals("exp")) {
            resIconName = "big_";
            isStat = true;
            if (resName.equals("money1")) {
                resIconName += "money1.png";
            } else if (resName.equals("money2")) {
                resIconName += "money2.png";
            } else if (resName.equals("exp")) {
                resIconName += "xp.png";
            }
        } else {
            resIconName = "icons/" + ServiceLocator.getProfileState().getResourceManager().resourceIcon(resName);
        }

        // An icon that fails to load is logged, and the cell shows without it.
        try {
            Bitmap resIconImage = AndroidHelpers.decodeImage(BitmapHelpers.readIconFromAssets(resIconName));
            resIcon.setImageBitmap(resIconImage);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ImageView chestImageView = (ImageView) mMainLayout.findViewById(R.id.awardImageView);
        final boolean finalIsPacifistReward = isPacifistReward;

        if (!isStat) {
            final String finalResName = resName;
            chestImageView.setClickable(true);
            chestImageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String title = Game.getStringById("boss_" + mBossId + "_chest_title");
                    String desc = Game.getStringById("boss_" + mBossId + "_chest_warehouse_desc");
                    String iconName = String.valueOf(mBossConfig.get("picture_award"));
                    String closeText = Game.getStringById(R.string.buttonCloseText);
                    ArrayList<HashMap<String, Object>> itemsArray = (ArrayList<HashMap<String, Object>>) mBossConfig.get("possible_award");

                    // Pacifist cells swap the boss chest's title, text, icon and possible items
                    // for the pacifist ones.
                    if (finalIsPacifistReward) {
                        title = Game.getStringById("resource_bonus_chest_boss_" + mBossId + "_pacifist");
                        desc = Game.getStringById("boss_" + mBossId + "_pacifist_chest_desc");
                        iconName = "icons/" + ServiceLocator.getProfileState().getResourceManager().resourceIcon(finalResName);
                        itemsArray = (ArrayList<HashMap<String, Object>>) mBossConfig.get("pacifist_list");
                    }

                    BonusChestInfoWindow.show(title, desc, iconName, itemsArray, null, closeText);
                }
            });
        } else {
            chestImageView.setVisibility(View.INVISIBLE);
        }

        TextView resCount = (TextView) mMainLayout.findViewById(R.id.countTextView);
        resCount.setText(String.valueOf(count));
        return mMainLayout;
    }

    private boolean isStat(String resName) {
        return resName.equals("exp") || resName.equals("xp") || resName.equals("money1") || resName.equals("money2");
    }

    /**
     * Builds one fighter row from its 0-based place: rank badge, name, damage bar, stat counts,
     * chest with timer, and a marker for the current player. It calls calcPlayerAward for this
     * fighter, which moves mPlayersPlace.
     */
    private View getPlayerView(final int playerPlace, String player_id) {

        LayoutInflater inflater = (LayoutInflater) CCDirector.sharedDirector().getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View mView = inflater.inflate(R.layout.battle_victory_player_item, null, false);

        if (mFighters.get(playerPlace) instanceof HashMap) {
            HashMap<String, Object> fighter = mFighters.get(playerPlace);

            int[] byDamage = new int[mFighters.size()];

            TextView chestTimeTextView = (TextView) mView.findViewById(R.id.chestTimeTV);
            TextView nickNameTextView = (TextView) mView.findViewById(R.id.nickTextView);
            TextView damageTextView = (TextView) mView.findViewById(R.id.damageTextView);
            ImageView listNumImageView = (ImageView) mView.findViewById(R.id.listNumImageView);

            Bitmap listNumImage = null;
            try {
                // Rank badges are numbered from 1, so place 0 loads boss_fighter_level_1.png.
                listNumImage = ServiceLocator.getContentService().getImage("icons/boss/boss_fighter_level_" + (playerPlace + 1) + ".png");
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (listNumImage != null) {
                listNumImageView.setImageBitmap(listNumImage);
            }

            ImageView crossIV = (ImageView) mView.findViewById(R.id.crossIV);

            ArrayList<HashMap<String,Object>> itemsArray = calcPlayerAward((HashMap<String, Object>) mBossConfig.get("base_award"), player_id);

            boolean isPacifistReward = false;

            // Pacifist status is read from the first award entry, the only place calcPlayerAward
            // puts pacifist items.
            if ( itemsArray != null && itemsArray.size() != 0 ) {
                isPacifistReward = itemsArray.get(0).containsKey("pacifist");
            }

            boolean noDamage = false;

            // Takes the first entry carrying noDamage; pacifist entries lack it, and the common
            // entries all share one value since it depends only on the fighter's damage.
            for ( int i = 0; i < itemsArray.size(); i++ ) {
                if ( itemsArray.get(i).containsKey("noDamage") ) {
                    noDamage = AndroidHelpers.getBooleanValue(itemsArray.get(i).get("noDamage"));
                    break;
                }
            }

            int chestDuration = 0;
            int chestInterval = 0;

            // Chest timing is only shown to fighters who dealt damage in a won battle. Pacifists
            // read a single pacifistFarm map; others index the rewardDuration and rewardInterval
            // lists by place, so those lists need an entry for every place shown.
            if ( !noDamage && !isDefeat() ) {
                if ( isPacifistReward ) {
                    HashMap<String,Object> pacifistFarm = (HashMap<String,Object>)mBossConfig.get("pacifistFarm");

                    if ( pacifistFarm != null ) {
                        chestDuration = AndroidHelpers.getIntValue(pacifistFarm.get("rewardDuration"));
                        chestInterval = AndroidHelpers.getIntValue(pacifistFarm.get("rewardInterval"));
                    }
                } else {
                    ArrayList<Object> durationList = (ArrayList<Object>) mBossConfig.get("rewardDuration");
                    ArrayList<Object> intervalList = (ArrayList<Object>) mBossConfig.get("rewardInterval");

                    chestDuration = AndroidHelpers.getIntValue(durationList.get(playerPlace));
                    chestInterval = AndroidHelpers.getIntValue(intervalList.get(playerPlace));
                }
            }

            // A zero duration hides the timer block entirely.
            if (chestDuration > 0) {
                chestTimeTextView.setText(AndroidHelpers.timeStrShort(chestDuration));
            } else {
                mView.findViewById(R.id.chestTimeLayout).setVisibility(View.INVISIBLE);
            }

            ImageView chestImageView = (ImageView) mView.findViewById(R.id.chestImageView);

            Bitmap chestImage = null;
            try {
                String itemId = String.valueOf(mBossConfig.get("extra_award"));

                // The chest icon is the boss's extra_award item, or the pacifist item named in the
                // first award entry.
                if ( isPacifistReward ) {
                    itemId = String.valueOf(itemsArray.get(0).get("name"));
                }

                String iconName = "icons/" + ServiceLocator.getProfileState().getResourceManager().resourceIcon(itemId);
                chestImage = ServiceLocator.getContentService().getImage(iconName);
            } catch (Exception ex) {

            }

            if (chestImage != null) {
                chestImageView.setImageBitmap(chestImage);
            }

            // A cross marks rows that earn no chest: a lost battle, or damage at or below the
            // minimum.
            if (isDefeat() || noDamage) {
                crossIV.setVisibility(View.VISIBLE);
            }

            final int finalChestDuration = chestDuration;
            final int finalChestInterval = chestInterval;
            final boolean finalIsPacifistReward = isPacifistReward;

            chestImageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String title = Game.getStringById("boss_" + mBossId + "_chest_title");
                    String desc = Game.getStringById("boss_" + mBossId + "_chest_level_desc");
                    String duration2 = finalChestDuration > 0 ? AndroidHelpers.timeStrShort(finalChestDuration) : "";
                    String interval2 = finalChestInterval > 0 ? AndroidHelpers.timeStrShort(finalChestInterval) : "";
                    String iconName = String.valueOf(mBossConfig.get("picture_award"));
                    String closeText = Game.getStringById(R.string.buttonCloseText);
                    ArrayList<HashMap<String, Object>> itemsArray = (ArrayList<HashMap<String, Object>>) mBossConfig.get("possible_award");

                    // The level description is formatted with duration and interval only when both
                    // are positive for a non-pacifist chest, so that string takes two string
                    // arguments; otherwise a plain description is used.
                    if (finalChestDuration > 0 && finalChestInterval > 0 && !finalIsPacifistReward) {
                        desc = String.format(desc, duration2, interval2);
                    } else if ( finalIsPacifistReward ) {
                        title = Game.getStringById("resource_bonus_chest_boss_" + mBossId + "_pacifist");
                        desc = Game.getStringById("boss_" + mBossId + "_pacifist_chest_desc");
                        itemsArray = (ArrayList<HashMap<String, Object>>) mBossConfig.get("pacifist_list");

                        if ( mBossConfig.containsKey("picture_pacifist_award") ) {
                            iconName = String.valueOf(mBossConfig.get("picture_pacifist_award"));
                        } else {
                            iconName = "icons/resources/boss_chest_pacifist_large.png";
                        }
                    } else {
                        desc = Game.getStringById("boss_" + mBossId + "_chest_desc");
                    }

                    BonusChestInfoWindow.show(title, desc, iconName, itemsArray, null, closeText);
                }
            });

            TextView bucks = (TextView) mView.findViewById(R.id.bucksTextView);
            TextView piastre = (TextView) mView.findViewById(R.id.piastreTextView);
            TextView exp = (TextView) mView.findViewById(R.id.expTextView);

            // Only money1, money2 and exp map to the row's stat columns; other names leave tv and
            // iv null and change nothing.
            if (itemsArray != null) {
                String status = "";
                for (int i = 0; i < itemsArray.size(); i++) {
                    HashMap<String, Object> conf = itemsArray.get(i);
                    TextView tv = null;
                    ImageView iv = null;
                    int count = AndroidHelpers.getIntValue(conf.get("count"));
                    if (conf.get("name").equals("money1")) {
                        tv = bucks;
                        status = String.valueOf(count);
                        iv = (ImageView) mView.findViewById(R.id.bucksIV);
                    } else if (conf.get("name").equals("money2")) {
                        tv = piastre;
                        status = String.valueOf(count);
                        iv = (ImageView) mView.findViewById(R.id.piastreIV);
                    }else if (conf.get("name").equals("exp")) {
                        tv = exp;
                        status = String.valueOf(count);
                        iv = (ImageView) mView.findViewById(R.id.expIV);
                    }

                    if (tv != null) {
                        tv.setText(status);
                    }

                    // A zero count hides the stat's text and icon, while a positive one makes them
                    // visible.
                    if (count == 0) {
                        // Only the stat rows have views to hide
                        if (tv != null && iv != null) {
                            tv.setVisibility(View.INVISIBLE);
                            iv.setVisibility(View.INVISIBLE);
                        }
                    } else if (tv != null && iv != null) {
                        tv.setVisibility(View.VISIBLE);
                        iv.setVisibility(View.VISIBLE);
                    }
                }
            }


            // Without a company name the row falls back to Player plus the 0-based place, so the
            // top row reads Player0.
            if (fighter.get("companyName") != null) {
                nickNameTextView.setText((String) fighter.get("companyName"));
            } else {
                nickNameTextView.setText("Player" + playerPlace);
            }


            if (fighter.get("bossDamage") != null) {
                int dmg = AndroidHelpers.getIntValue(fighter.get("bossDamage"));
                // Percentage is rounded to a whole number, e.g. 333 of 1000 gives 33.
                int damageProc = (int) Math.round((double) dmg / (double) mBossMaxHP * 100);
                Log.e("victory", "dam = " + dmg + " max = " + mBossMaxHP + " perc = " + (double) dmg / (double) mBossMaxHP);

                ProgressBar damageProgressBar = (ProgressBar) mView.findViewById(R.id.damageProgressBar);
                damageProgressBar.setMax(100);
                damageProgressBar.setProgress(damageProc);
                damageTextView.setText(String.format("%d%%",damageProc));
            }


            // The current player's row is found by comparing the string form of user_id with the
            // social service's player id.
            if (String.valueOf(fighter.get("user_id")).equals(ServiceLocator.getSocial().myRealPlayerId())) {
                RelativeLayout youFlagLayout = (RelativeLayout) mView.findViewById(R.id.youFlagLayout);
                TextView flagTextView = (TextView) mView.findViewById(R.id.youFlagTextView);
                flagTextView.setText(Game.getStringById("you_flag_on_battle_over"));
                youFlagLayout.setVisibility(View.VISIBLE);
                ImageView bgImageView = (ImageView) mView.findViewById(R.id.bgImageView);
                bgImageView.setVisibility(View.VISIBLE);
            }
        }

        // Only the last row draws the bottom divider; this runs even when the record is not a
        // HashMap.
        if (playerPlace == mFighters.size() - 1) {
            ImageView bottomLine = (ImageView) mView.findViewById(R.id.bottomLine);
            bottomLine.setVisibility(View.VISIBLE);
        }

        return mView;
    }

    /**
     * Builds and shows the dialog once the fighter list is known. Close, OK and cancel all route
     * to the sync step, and every dismissal clears the guard, restarts boss updates and discards
     * the window.
     */
    public void showDialog(final onDialogShow delegate) {
        dialog().setContentView(R.layout.battle_victory_view);

        Button b = (Button) dialog().findViewById(R.id.button_close);
        Button bottomOkButton = (Button) dialog().findViewById(R.id.btn_ok);

        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SoundSystem.playSound(R.raw.mouse_click);
                buttonClickAndSyncServerData();
            }
        });
        bottomOkButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SoundSystem.playSound(R.raw.mouse_click);
                buttonClickAndSyncServerData();
            }
        });
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                BattleVictoryWindow.showed = false;
                ServiceLocator.getGameService().startBossUpdate();
                Log.e("Boss", "resume");
                discard();
            }
        });
        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialog) {
                // The delegate is told when the dialog actually appears, before appear runs.
                if ( delegate != null ) {
                    delegate.onShow();
                }

                appear();
            }
        });
        dialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface arg0) {
                // Cancelling, for example with the back key, runs the same sync as the two
                // buttons.
                BattleVictoryWindow.this.buttonClickAndSyncServerData();
            }
        });

        // Order matters: setupDialog's per-row award calls move mPlayersPlace, and
        // setupResourcesLayout's call for the current player runs last, leaving it at the current
        // player's place for the sync.
        setupDialog();
        setupResourcesLayout();
        dialog().show();
    }

    /**
     * Re-fetches battle progress behind a blocking wait window, syncs the local boss with it,
     * decides the boss's reset, applies rewards through showDropOnMap and dismisses. mBoss is null
     * when the profile has no such boss; the success path then skips the sync and the drops but
     * still dismisses.
     */
    public void buttonClickAndSyncServerData() {
        final Boss mBoss = ServiceLocator.getProfileState().getBossManager().getBossById(mBossId);

        Log.e("Boss", "button click, boss:" + (mBoss == null || mBoss.id()==null?"null":mBoss.id())  );

        // The wait window blocks input until the reply; both callbacks hide it before dismissing.
        showBlockWindow(CCDirector.sharedDirector().getActivity().getResources().getString(R.string.pleaseWaitText),null);

        ServiceLocator.getBossRequestManager().requestFightProgressAtBattle(mBattleId,new BossRequestManager.BossRequestDelegate() {

            @Override
            public void onSuccess(Object object) {
                if ( object instanceof HashMap ) {
                    HashMap<String,Object> data = (HashMap<String,Object>)object;
                    // An error reply is handled and dismisses the dialog, and no rewards are
                    // applied on this path.
                    if ( data.containsKey("error") ) {
                        BossRequestManager.errorHandling(data);
                        dialog().dismiss();
                    } else
                    if ( data.containsKey("data") ) {
                        data = (HashMap<String,Object>)data.get("data");

                        if ( mBoss != null ) {
                            mBoss.syncServerData(data);

                            // Uses mPlayersPlace as the current player's place, as left by
                            // setupResourcesLayout.
                            int playersDamage = AndroidHelpers.getIntValue(mFighters.get(mPlayersPlace - 1).get("bossDamage"));
                            int pacifistLimitDmg = AndroidHelpers.getIntValue(mBossConfig.get("pacifist_limit"));
                            int pacifistLimitMinDmg;

                            if ( mBossConfig.containsKey("pacifist_limit_min_damage") ) {
                                pacifistLimitMinDmg = AndroidHelpers.getIntValue(mBossConfig.get("pacifist_limit_min_damage"));
                            } else {
                                pacifistLimitMinDmg = 0;
                            }

                            // Same pacifist test as in calcPlayerAward, recorded on the boss.
                            boolean pacifistAward = playersDamage > pacifistLimitMinDmg && playersDamage <= pacifistLimitDmg ? true : false;

                            mBoss.setIsPacifistAward(pacifistAward);

                            // A dead boss with the player past the minimum damage starts the reset
                            // countdown unless one is already pending; any other outcome resets
                            // the boss at once.
                            if ( mBoss.status() == Boss.BOSS_STATUS_DEAD && playersDamage > pacifistLimitMinDmg ) {
                                if (mBoss.timeBossWillReset() <= 0) {
                                    mBoss.setTimeBossToReset();
                                }
                            } else {
                                mBoss.reset();
                            }
                        }

                        showDropOnMap(mBoss);
                    }
                }

                hideBlockWindow();
                dialog().dismiss();
            }

            @Override
            public void onError() {

                // On a network failure a victory still pays out and starts the reset countdown,
                // while a defeat only closes.
                if ( !isDefeat() ) {
                    showDropOnMap(mBoss);
                    mBoss.setTimeBossToReset();
                }

                hideBlockWindow();
                dialog().dismiss();
            }
        });
    }

    /**
     * Applies the current player's rewards to the profile, updates achievement counters and spawns
     * one clickable drop per reward at the boss's map object.
     */
    private void showDropOnMap(Boss boss) {
        if (boss == null) {
            return;
        }

        LogicMap currentMap = ServiceLocator.getGameService().getCurrentMap();

        // The boss's map object is looked up by its object type; when absent the map does not
        // scroll, no drops are shown and the bonus position stays null.
        MapObject o = currentMap.getLandObjects().get(boss.objectType());

        if (o != null) {
            MainScene.instance().getMapLayer().scrollTo(o);
        }

        Boolean hasRewardsOnMapChest = false;
        ArrayList<HashMap<String, Object>> awardList = calcPlayerAward((HashMap<String, Object>) mBossConfig.get("base_award"), ServiceLocator.getSocial().myRealPlayerId());

        // Relies on the award list being non-empty; its first entry carries the pacifist mark if
        // there is one.
        boss.setIsPacifistAward(awardList.get(0).containsKey("pacifist"));

        ArrayList<HashMap<String, Object>> awards = new ArrayList<HashMap<String, Object>>();

        // Every entry is credited to the profile, zero counts included, while hasRewardsOnMapChest
        // records whether any count is positive.
        for (HashMap<String, Object> item : awardList) {

            HashMap<String, Object> award = new HashMap<String, Object>();
            long count = AndroidHelpers.getLongValue(item.get("count"));

            if ( count > 0 ) {
                hasRewardsOnMapChest = true;
            }

            String rewardType = "";
            String rewardName = (String) item.get("name");

            // money1, money2 and exp go to the profile's stats; any other name is added as a
            // resource of that count.
            if (rewardName.equals("money1")) {
                ServiceLocator.getProfileState().applyMoney1(count);
                rewardType = "money1";
            } else if (rewardName.equals("money2")) {
                ServiceLocator.getProfileState().applyMoney2(count);
                rewardType = "money2";
            } else if (rewardName.equals("exp")) {
                ServiceLocator.getProfileState().applyExp(count);
                rewardType = "exp";
            } else {
                String resourceName = String.valueOf(item.get("name"));
                ServiceLocator.getProfileState().getResourceManager().addResource(resourceName, count);
                rewardType = "resource";
            }

            award.put("name", rewardName);
            award.put("count", count);
            award.put("type", rewardType);
            awards.add(award);
        }

        // The first-battle bonus needs an active accentBoss event, an accent_award_list in the
        // config and a zero fight counter; it is checked before the counter is incremented below,
        // so only the player's first fight with this boss qualifies.
        if ( ServiceLocator.getEvents().getActiveEventByType("accentBoss") != null && mBossConfig.containsKey("accent_award_list") &&
                AchievementsLogic.sharedLogic().valueForCounter("count_boss_" + mBossId + "_fights_amount")==0 ) {
            BossFirstBattleBonusItem firstBattle = new BossFirstBattleBonusItem();
            firstBattle.setResId(String.valueOf(mBossConfig.get("accent_award_list")));
            firstBattle.activate(o);

            AlertLayer.showAlert(Game.getStringById("reward_boldness_boss_" + mBossId), Game.getStringById("reward_boldness_the_end_text_boss_" + mBossId), Game.getStringById("buttonOkText"), null);
        }

        AchievementsLogic.sharedLogic().addValue(1,"count_boss_" + mBossId + "_fights_amount");
        AchievementsLogic.sharedLogic().addValue(1,"count_boss_total_fights_amount");

        // Kill achievements need a victory with at least one positive reward, so a victory in
        // which every count is zero counts neither as a kill nor as a failed fight.
        if ( !isDefeat() && hasRewardsOnMapChest ) {
            if( mPlayersPlace == 1 ) {
                AchievementsLogic.sharedLogic().addValue(1, "count_boss_" + mBossId + "_best_fighter");
            }

            // Boss id 1 also counts toward count_pirate_boss_killed.
            if ( AndroidHelpers.getIntValue(mBossId) == 1 ) {
                AchievementsLogic.sharedLogic().addValue(1, "count_pirate_boss_killed");
            }

            AchievementsLogic.sharedLogic().addValue(1,"count_boss_" + mBossId + "_killed");
            boss.incWinCount();
            CGPoint pos = null;

            if ( o != null ) {
                // The bonus and the drops appear at a fixed offset of 115, 97 from the boss
                // sprite's position.
                pos = new CGPoint();
                pos.x = o.spr.getPosition().x + 115.0f;
                pos.y = o.spr.getPosition().y + 97.0f;
            }

            ServiceLocator.getEvents().checkUniversalActionBonus("universal_bonus_boss_killed_" + mBossId, pos);

        } else if ( isDefeat() ) {
            AchievementsLogic.sharedLogic().addValue(1, "count_boss_" + mBossId + "_fight_failed");
        }


        // One drop is shown per award entry, including entries whose count is zero.
        if ( o != null ) {
            for (HashMap<String, Object> item : awards) {
                String name = String.valueOf(item.get("name"));
                int count = AndroidHelpers.getIntValue(item.get("count"));
                String type = String.valueOf(item.get("type"));
                CGPoint pos = new CGPoint();
                pos.x = o.spr.getPosition().x + 115.0f;
                pos.y = o.spr.getPosition().y + 97.0f;
                currentMap.showClickableDrop(count, type, name, pos);
            }
        }
    }

    /**
     * Scrolls the strip left to the previous cell edge: with 120 px cells, scroll 250 snaps back
     * to 240, and from 240 it moves a full cell to 120; at 0 it stays. It then greys whichever
     * arrow can go no further, using the position after the scroll.
     */
    private void actionArrowLeft(HorizontalScrollView hsv) {
        int scrollPos = hsv.getScrollX();
        if (awardLayout.getChildCount() > 0) {
            final ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

            int cellWidth = awardLayout.getChildAt(0).getWidth();
            int remain = scrollPos % cellWidth;

            if (remain != 0) {
                hsv.scrollTo(scrollPos - remain, hsv.getScrollY());
            } else if (remain == 0 && scrollPos != 0) {
                hsv.scrollTo(scrollPos - cellWidth, hsv.getScrollY());
            }
            if (hsv.getScrollX() == 0) {
                mArrowLeft.setColorFilter(filter);
                mArrowRight.setColorFilter(null);
            } else if (hsv.getScrollX() + hsv.getWidth() >= cellWidth * awardLayout.getChildCount()) {
                mArrowRight.setColorFilter(filter);
                mArrowLeft.setColorFilter(null);
            } else {
                mArrowLeft.setColorFilter(null);
                mArrowRight.setColorFilter(null);
            }
        }
    }

    /**
     * Scrolls right to the next cell edge: with 120 px cells, scroll 250 gives remain 110 and
     * moves to 360, and from 240 remain is a full 120, also reaching 360. The scroll view clamps
     * the target to its range, and the arrow greying then follows the new position as on the left.
     */
    private void actionArrowRight(HorizontalScrollView hsv) {
        int scrollPos = hsv.getScrollX();
        if (awardLayout.getChildCount() > 0) {
            final ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

            int cellWidth = awardLayout.getChildAt(0).getWidth();
            int remain = cellWidth - scrollPos % cellWidth;

            if (remain != 0) {
                hsv.scrollTo(scrollPos + remain, hsv.getScrollY());
            } else if (remain == 0 && scrollPos != 0) {
                hsv.scrollTo(scrollPos + cellWidth, hsv.getScrollY());
            }
            if (hsv.getScrollX() == 0) {
                mArrowLeft.setColorFilter(filter);
                mArrowRight.setColorFilter(null);
            } else if (hsv.getScrollX() + hsv.getWidth() >= cellWidth * awardLayout.getChildCount()) {
                mArrowRight.setColorFilter(filter);
                mArrowLeft.setColorFilter(null);
            } else {
                mArrowLeft.setColorFilter(null);
                mArrowRight.setColorFilter(null);
            }
        }
    }

    /**
     * Cleanup for the paths that show no dialog: clears the guard, restarts boss updates, discards
     * the window, and still calls the delegate so the caller's flow continues as if the dialog had
     * appeared.
     */
    private void resumeWithoutDialog(onDialogShow delegate) {
        BattleVictoryWindow.showed = false;
        ServiceLocator.getGameService().startBossUpdate();
        discard();
        if (delegate != null) {
            delegate.onShow();
        }
    }

    private boolean isDefeat() {
        // True when the boss still had HP when the battle ended.
        return mIsDefeat;
    }


    /// blockwindow

    private void showBlockWindow(String text, BlockWindow.OnClickListener onClickListener) {
        // Closes any previous wait window first, so mBlockWindow holds at most one.
        hideBlockWindow();
        mBlockWindow = new BlockWindow(onClickListener, text);
    }

    private void hideBlockWindow() {
        if (mBlockWindow != null) {
            mBlockWindow.dismiss();
            mBlockWindow = null;
        }
    }

    /**
     * One show request, read by createLandScapeDialog and its callbacks through the static
     * mParams.
     */
    private class Params {
        public HashMap<String, Object> data;
        public String bossId;
        public String battleId;
        public int bossHp;
        public onDialogShow delegate;
        public Params(HashMap<String, Object> data, String bossId, String battleId, int bossHp, onDialogShow delegate) {
            this.data = data;
            this.bossId = bossId;
            this.battleId = battleId;
            this.bossHp = bossHp;
            this.delegate = delegate;
        }
    }


    /**
     * Callback run once the dialog is on screen, or in its place when the flow ends without a
     * dialog.
     */
    public interface onDialogShow {
        void onShow();
    };
}
