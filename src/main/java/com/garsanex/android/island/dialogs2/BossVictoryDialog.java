/*
 * Shows the end-of-fight window for a boss battle: it requests the fight's fighter list through
 * the chat service, builds a dialog with victory or defeat art and text, one row per fighter and a
 * scrollable strip of the current user's awards, and on close requests the fight again to update
 * the local battle record, credit rewards, bump achievement counters and place reward tiles on the
 * map. The static show entry point raises a shared static flag so only one window is in flight,
 * makes two engine calls with false, and posts construction in a Runnable. The flag is cleared and
 * those engine calls are repeated with true either by the dialog's dismiss listener or, when the
 * first request fails, by resumeWithoutDialog. Award amounts come from buildAwardList, which
 * scales the boss config's base award by a fighter's damage share and stores that fighter's rank
 * in playerIndex, a field later read by submitResult and applyRewards.
 */
package com.garsanex.android.island.dialogs2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.DialogInterface.OnShowListener;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.ResourceHelper;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.IslandObject;
import com.garsanex.android.island.IslandScene;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.bonus.rewards.MapDropBonus;
import com.garsanex.android.island.boss.BossApi;
import com.garsanex.android.island.boss.BossBattle;
import com.garsanex.android.island.boss.BossManager;
import com.garsanex.android.island.building2.IslandMap;
import com.garsanex.android.island.dialogs.ChestRewardDialog2;
import com.garsanex.android.island.dialogs.WaitDialog;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class BossVictoryDialog {
    /**
     * Re-entry guard for the static show method; it is reset only by the dismiss listener and by
     * resumeWithoutDialog.
     */
    private static boolean active;
    /**
     * Fighter maps from the server response, kept in server order; the code reads "user_id",
     * "bossDamage" and "companyName". Position i in this list is rank i + 1, which picks the rank
     * icon and the rewardDuration entry for that row.
     */
    private ArrayList<HashMap<String, Object>> fighters;
    private Dialog dialog;
    private LinearLayout playersLayout;
    /**
     * 1-based rank of the last user looked up by buildAwardList, 0 before any lookup. Each fighter
     * row calls buildAwardList for its own user, so after populateViews this holds the last
     * fighter's rank; setupAwards then looks up the current user again, and submitResult depends
     * on that value when it reads fighters.get(playerIndex - 1).
     */
    private int playerIndex;
    private LinearLayout awardLayout;
    /**
     * True when the boss still has HP left after the fight; set in the constructor's result
     * callback before any view is built.
     */
    private boolean defeat;
    private int currentHp;
    /**
     * Read from the boss config "hp"; it is the denominator of every damage share and percentage,
     * so it must be positive.
     */
    private int maxHp;
    private String extraAward;
    /**
     * At most one wait dialog is held: showLoading dismisses any previous one and hideLoading
     * clears the reference.
     */
    private WaitDialog loadingDialog;
    private String bossId;
    private String fightId;
    /**
     * Config map for this boss from GameConfig. Keys read in this class: hp, extra_award,
     * pacifist_limit, pacifist_award, base_award, defeat_rate, rewardDuration, rewardInterval,
     * picture_award, possible_award, pacifist_list, loseText, victoryText and accent_award_list.
     */
    private HashMap<String, Object> bossInfo;
    /**
     * Award strip scroller; the two arrow views get a greyscale filter when the strip sits at the
     * matching end.
     */
    private HorizontalScrollView scrollView;
    private ImageView arrowLeft;
    private ImageView arrowRight;

    /**
     * onFinished runs once the dialog has been shown, or straight away when the first fight
     * request reports an error and no dialog is built.
     */
    public interface Callback {
        void onFinished();
    }

    static {
        active = false;
    }

    /**
     * Loads the boss config and HP values, then sends the fight request; the dialog is built only
     * inside the result callback, so this constructor returns before anything appears. The config
     * must contain bossId, because "hp" is read from it immediately.
     */
    public BossVictoryDialog(HashMap<String, Object> data, String bossId, String fightId, int currentHp, final Callback callback) {
        this.playerIndex = 0;
        this.currentHp = 0;
        this.maxHp = 0;
        this.extraAward = "";
        this.bossId = "";
        this.fightId = "";
        this.bossInfo = (HashMap) GameConfig.getInstance().getBosses().get(bossId);
        this.currentHp = currentHp;
        this.maxHp = CommonUtils.toInt(this.bossInfo.get("hp"));
        this.extraAward = String.valueOf(this.bossInfo.get("extra_award"));
        this.bossId = bossId;
        this.fightId = fightId;
        Log.e("Boss", "send request from window");
        // Only HashMap responses are handled; any other result object leaves the callback without
        // building the dialog or calling resumeWithoutDialog.
        ServiceLocator.getChatService().requestBossFight(fightId, new BossApi.Callback() {
            @Override
            public void onResult(final Object o) {
                Log.e("data", "obj = " + o);
                if (o instanceof HashMap) {
                    // A response carrying "error" shows the server error and unwinds the paused
                    // state without ever building the dialog.
                    if (((HashMap) o).containsKey("error")) {
                        BossApi.showError((HashMap) o);
                        resumeWithoutDialog(callback);
                    } else {
                        // Remaining HP decides the outcome, e.g. currentHp 250 gives a defeat and
                        // currentHp 0 gives a victory.
                        defeat = currentHp > 0;
                        // The payload sits under "data" and must contain the "fighters" list,
                        // which every later view and award step iterates.
                        HashMap<String, Object> data = (HashMap<String, Object>) ((HashMap) o).get("data");
                        fighters = (ArrayList<HashMap<String, Object>>) data.get("fighters");
                        BossVictoryDialog.this.show(callback);
                    }
                }
            }

            @Override
            public void onError() {
                // If a dialog already exists, dismissing it runs the dismiss listener, which
                // performs the same reset; otherwise the reset is done directly.
                if (BossVictoryDialog.this.dialog != null) {
                    BossVictoryDialog.this.dialog.dismiss();
                } else {
                    resumeWithoutDialog(callback);
                }
            }
        });
    }

    /**
     * The ownerName argument, passed through String.valueOf, becomes the boss id for the config
     * lookup. While a window is active, further calls return without calling the callback.
     */
    public static void show(final Object ownerName, final String fightId, final int currentHp, final Callback callback) {
        if (!BossVictoryDialog.active) {
            BossVictoryDialog.active = true;
            // These two engine calls are mirrored with true and s() in the dismiss listener and in
            // resumeWithoutDialog, so every path out of this window must reach one of those.
            org.cocos2d.c.d.b().a(false);
            org.cocos2d.h.c.h().r();
            Log.e("Boss", "pause");
            BossVictoryDialog.active = true;
            // Construction, and with it the fight request and dialog creation, runs later inside
            // this Runnable rather than on the caller's stack.
            org.cocos2d.h.c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    new BossVictoryDialog(null, String.valueOf(ownerName), fightId, currentHp, callback);
                }
            });
        }
    }

    /**
     * Fills the fixed parts of the window from the fields set earlier: HP text, info button, glass
     * overlays, flags, boss picture, caption and body text, then one row per fighter. The dialog's
     * content view must already be set and fighters must be non-null.
     */
    private void populateViews() {
        // The HP label below reads current over maximum, e.g. "250/1000".
        this.playersLayout = (LinearLayout) this.dialog.findViewById(R.id.playersLinearLayout);
        ((TextView)dialog.findViewById(R.id.hpBarTextView)).setText(String.format("%d/%d", currentHp, maxHp));
        ((Button)dialog.findViewById(R.id.infoButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundManager.playEffect(R.raw.mouse_click);
                FaqDialog.showBossFaq();
            }
        });
        ImageView glassView = (ImageView) dialog.findViewById(R.id.glassImageView);
        ImageView avatarView = (ImageView) dialog.findViewById(R.id.avatarImageView);
        Bitmap glassBitmap = null;
        // Asset load failures are swallowed; the view then keeps the image from its layout.
        try {
            glassBitmap = ServiceLocator.getAssetLoader().loadBitmap("glassAvatar.png");
        } catch (Exception ignored) {
        }

        if(glassBitmap != null) {
            glassView.setImageBitmap(glassBitmap);
        }

        // The broken-glass overlay is loaded every time but applied only on a defeat; on a victory
        // this view keeps its layout image.
        glassView = (ImageView)this.dialog.findViewById(R.id.defeatGlassImageView);
        glassBitmap = null;

        try {
            glassBitmap = ServiceLocator.getAssetLoader().loadBitmap("brokenGlassAvatar.png");
        } catch (Exception ignored) {
        }

        if(glassBitmap != null && this.isDefeat()) {
            glassView.setImageBitmap(glassBitmap);
        }

        ImageView victoryFlag = (ImageView)this.dialog.findViewById(R.id.flagVictoryOnAvatarIV);
        ImageView defeatFlag = (ImageView)this.dialog.findViewById(R.id.flagDefeatOnAvatarIV);
        ImageView bannerBackground = (ImageView)this.dialog.findViewById(R.id.leftFlagIV);
        ImageView bannerBackground1 = (ImageView)this.dialog.findViewById(R.id.rightFlagIV);
        // A defeat swaps in the defeat flag and both banner images; on a victory only the fanfare
        // plays and the layout's default flags stay.
        if(this.isDefeat()) {
            SoundManager.playEffect(R.raw.villain_disappear);
            defeatFlag.setVisibility(View.VISIBLE);
            victoryFlag.setVisibility(View.INVISIBLE);
            bannerBackground.setImageResource(R.drawable.boss_defeat_vertical_flag);
            bannerBackground1.setImageResource(R.drawable.boss_defeat_vertical_flag);
        } else {
            SoundManager.playEffect(R.raw.fanf_1);
        }

        Bitmap avatarBitmap = null;

        try {
            avatarBitmap = ServiceLocator.getAssetLoader().loadBitmap(BossManager.getVictoryPicture(this.bossId));
        } catch (Exception ignored) {
        }

        if(avatarBitmap != null) {
            avatarView.setImageBitmap(avatarBitmap);
        }

        TextView textView = (TextView)this.dialog.findViewById(R.id.termsTextView);
        TextView captionTextView = (TextView)this.dialog.findViewById(R.id.titleTextView);
        // A "loseText" (or, below, "victoryText") entry in the boss config replaces the default
        // body text; its value is used as a localization key, not shown as is.
        if(this.isDefeat()) {
            String ex = IslandGameController.getLocalizedStringById(R.string.boss_lose_text);
            HashMap bossSettings = (HashMap)GameConfig.getInstance().getBosses().get(this.bossId);
            if(bossSettings != null && bossSettings.containsKey("loseText")) {
                ex = IslandGameController.getLocalizedString(String.valueOf(bossSettings.get("loseText")));
            }

            textView.setText(ex);
            captionTextView.setText(IslandGameController.getLocalizedStringById(R.string.boss_lose));
        } else {
            String ex1 = IslandGameController.getLocalizedStringById(R.string.boss_victory_text);
            HashMap bossSettings1 = (HashMap)GameConfig.getInstance().getBosses().get(this.bossId);
            if(bossSettings1 != null && bossSettings1.containsKey("victoryText")) {
                ex1 = IslandGameController.getLocalizedString(String.valueOf(bossSettings1.get("victoryText")));
            }

            textView.setText(ex1);
            captionTextView.setText(IslandGameController.getLocalizedStringById(R.string.boss_victory));
        }

        // Rows are added in fighter order; each createFighterView call runs buildAwardList for
        // that row's user and so overwrites playerIndex.
        for(int i = 0; i < this.fighters.size(); ++i) {
            this.playersLayout.addView(this.createFighterView(i, String.valueOf(((HashMap) fighters.get(i)).get("user_id"))));
        }
    }

    /**
     * Returns award maps with "name" and "count", plus optional "pacifist" or "noDamage" flags.
     * Victory bonus entries (several pacifist items or one extra award) come first, then one entry
     * per base award key in HashMap order, so callers can test index 0 for the pacifist case. Also
     * sets playerIndex as a side effect.
     */
    private ArrayList<HashMap<String, Object>> buildAwardList(HashMap<String, Object> awardInfo, String userId) {
        ArrayList awardList = new ArrayList();
        HashMap info;
        int damage = 0;

        // Finds the fighter whose "user_id" equals userId; if none matches, damage stays 0 and
        // playerIndex keeps its previous value.
        for(int maxDamage = 0; maxDamage < this.fighters.size(); ++maxDamage) {
            if(userId.equals(fighters.get(maxDamage).get("user_id"))) {
                info = fighters.get(maxDamage);
                damage = CommonUtils.toInt(info.get("bossDamage"));
                this.playerIndex = maxDamage + 1;
                break;
            }
        }

        // Capping damage at maxHp keeps the share at most 1, e.g. damage 1200 against 1000 HP
        // counts as 1000.
        if(damage > this.maxHp) {
            damage = this.maxHp;
        }

        // For example damage 300 and maxHp 1000 give a share of 0.3.
        double damageShare = (double) damage / maxHp;
        int pacificLimit = CommonUtils.toInt(this.bossInfo.get("pacifist_limit"));
        ArrayList pacificList = (ArrayList)this.bossInfo.get("pacifist_award");
        // a small but non-zero damage earns the pacifist award instead of the extra one
        boolean pacificAdd = damage > 0 && damage <= pacificLimit;
        // On a defeat no pacifist or extra award is added; only the scaled base award follows.
        if(!this.isDefeat()) {
            if(pacificAdd) {
                // Each pacifist_award element is a map expected to hold one name-to-count pair;
                // with more keys the last one visited overwrites name and count.
                Iterator pacifistIterator = pacificList.iterator();

                while(pacifistIterator.hasNext()) {
                    HashMap pacifistAward = (HashMap)pacifistIterator.next();
                    info = new HashMap();
                    Iterator keyIterator = pacifistAward.keySet().iterator();

                    while(keyIterator.hasNext()) {
                        String key = (String)keyIterator.next();
                        info.put("name", key);
                        info.put("count", String.valueOf(pacifistAward.get(key)));
                    }

                    // Marks the entry so callers can recognise a pacifist list by checking its
                    // first element.
                    info.put("pacifist", Boolean.valueOf(true));
                    awardList.add(info);
                }
            } else if(damage > 0) {
                info = new HashMap();
                info.put("name", String.valueOf(this.bossInfo.get("extra_award")));
                info.put("count", Integer.valueOf(1));
                awardList.add(info);
            }
        }

        Iterator awardIterator = awardInfo.keySet().iterator();
        while(awardIterator.hasNext()) {
            String awardName = (String)awardIterator.next();
            HashMap award = new HashMap();
            HashMap awardData = (HashMap)awardInfo.get(awardName);
            int count = CommonUtils.toInt(awardData.get("count"));
            // The top-ranked fighter on a victory gets the full base count plus extra_win_count
            // when that key exists; everyone else gets the count scaled by damage share and
            // rounded, e.g. 500 at share 0.3 gives 150, and on a defeat with defeat_rate 0.5 that
            // becomes 75, truncated toward zero.
            if(this.playerIndex == 1 && awardData.containsKey("extra_win_count") && !this.isDefeat()) {
                count += CommonUtils.toInt(awardData.get("extra_win_count"));
            } else {
                count = (int)Math.round((double)count * damageShare);
                if(this.isDefeat() && CommonUtils.toDouble(this.bossInfo.get("defeat_rate")) > 0.0D) {
                    count = (int)((double)count * CommonUtils.toDouble(this.bossInfo.get("defeat_rate")));
                }
            }

            award.put("name", awardName);
            award.put("count", Integer.valueOf(count));
            // Every base entry is flagged when damage is 0, so a reader can stop at the first
            // flagged entry.
            if(damage == 0) {
                award.put("noDamage", Boolean.valueOf(true));
            }

            awardList.add(award);
        }

        return awardList;
    }

    /**
     * Builds the current user's award list, fills the strip with cells for positive counts and
     * wires the arrows. Its buildAwardList call also leaves playerIndex at the current user's
     * rank, which submitResult relies on.
     */
    private void setupAwards() {
        HashMap baseAward = (HashMap)this.bossInfo.get("base_award");
        String userId = ServiceLocator.getSocialService().getUserId();
        ArrayList<HashMap<String, Object>> awardList = this.buildAwardList(baseAward, userId);
        this.awardLayout = (LinearLayout)this.dialog.findViewById(R.id.linearLayout1);
        this.scrollView = (HorizontalScrollView)this.dialog.findViewById(R.id.horizontalScrollView1);
        this.arrowLeft = (ImageView)this.dialog.findViewById(R.id.arrowLeft);
        this.arrowRight = (ImageView)this.dialog.findViewById(R.id.arrowRight);
        if(awardList != null && awardList.size() <= 3) {
            ;
        }

        this.arrowLeft.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundManager.playEffect(R.raw.mouse_click);
                BossVictoryDialog.this.scrollLeft(scrollView);
            }
        });
        this.arrowRight.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundManager.playEffect(R.raw.mouse_click);
                BossVictoryDialog.this.scrollRight(scrollView);
            }
        });
        // A zero-saturation color matrix yields a greyscale filter, used to mark an arrow that can
        // scroll no further.
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0.0F);
        final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        if(awardList != null) {
            Iterator awardIterator = awardList.iterator();

            while(awardIterator.hasNext()) {
                HashMap item = (HashMap)awardIterator.next();
                int count = CommonUtils.toInt(item.get("count"));
                String name = String.valueOf(item.get("name"));
                if(count > 0) {
                    // The pacifist status of the whole list, taken from its first entry, is passed
                    // to every cell and decides which chest description a resource cell opens.
                    boolean isItem = awardList.get(0).containsKey("pacifist");
                    View cellView = this.createAwardCell(name, count, isItem);
                    this.awardLayout.addView(cellView);
                }
            }
        }

        // The strip starts at scroll position 0, so the left arrow begins greyed.
        this.arrowLeft.setColorFilter(filter);
        // With more than three cells the strip scrolls, and each touch re-tints the arrows; the
        // listener returns false so the scroll view still handles the touch. The end test assumes
        // every cell is as wide as the first: 5 cells of 100 px in a 300 px view reach the right
        // end at scrollX 200.
        if(this.awardLayout.getChildCount() > 3) {
            this.scrollView.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if(scrollView.getScrollX() == 0) {
                        arrowLeft.setColorFilter(filter);
                        arrowRight.setColorFilter((ColorFilter)null);
                    } else if(scrollView.getScrollX() + scrollView.getWidth() >= awardLayout.getChildAt(0).getWidth() * awardLayout.getChildCount()) {
                        arrowLeft.setColorFilter((ColorFilter)null);
                        arrowRight.setColorFilter(filter);
                    } else {
                        arrowLeft.setColorFilter((ColorFilter)null);
                        arrowRight.setColorFilter((ColorFilter)null);
                    }

                    return false;
                }
            });
        } else if(this.awardLayout.getChildCount() > 0) {
            this.arrowLeft.setVisibility(View.GONE);
            this.arrowRight.setVisibility(View.GONE);
        } else {
            this.dialog.findViewById(R.id.awardMainLayout).setVisibility(View.GONE);
        }

    }

    /**
     * Inflates one award cell. Names containing "money" or equal to "exp" use the bundled "big_"
     * images; any other name is treated as a resource, takes its icon from the resource manager
     * and gets a clickable overlay that opens a chest-contents dialog.
     */
    private View createAwardCell(String resourceName, int count, boolean isPacifist) {
        boolean isResource = false;

        LayoutInflater inflater = (LayoutInflater)org.cocos2d.h.c.h().b().getApplicationContext().getSystemService("layout_inflater");
        RelativeLayout layout = (RelativeLayout)inflater.inflate(R.layout.battle_award_cell, null, false);
        ImageView resourceImageView = (ImageView)layout.findViewById(R.id.resourceImageView);
        String resourceImage = "big_";
        if(!resourceName.contains("money") && !resourceName.equals("exp")) {
            resourceImage = "icons/" + ServiceLocator.getUserProfile().getResourceManager().getIconName(resourceName);
            isResource = true;
        } else if(resourceName.equals("money1")) {
            resourceImage = resourceImage + "money1" + ".png";
        } else if(resourceName.equals("money2")) {
            resourceImage = resourceImage + "money2" + ".png";
        } else if(resourceName.equals("exp")) {
            resourceImage = resourceImage + "xp" + ".png";
        }

        // A failed image decode is printed and the cell keeps the image from its layout.
        try {
            resourceImageView.setImageBitmap(CommonUtils.decodeBitmap(ResourceHelper.openResource(resourceImage)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        ImageView imageView = (ImageView)layout.findViewById(R.id.awardImageView);
        if(isResource) {
            imageView.setClickable(true);
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String title = IslandGameController.getLocalizedString("boss_" + bossId + "_chest_title");
                    String desc = IslandGameController.getLocalizedString("boss_" + bossId + "_chest_warehouse_desc");
                    String imageSrc = String.valueOf(bossInfo.get("picture_award"));
                    String btnName = IslandGameController.getLocalizedStringById(R.string.buttonCloseText);
                    ArrayList items = (ArrayList)bossInfo.get("possible_award");
                    // Pacifist cells show the pacifist title, description and item list with the
                    // resource's own icon instead of the boss chest picture.
                    if(isPacifist) {
                        title = IslandGameController.getLocalizedString("resource_bonus_chest_boss_" + bossId + "_pacifist");
                        desc = IslandGameController.getLocalizedString("boss_" + bossId + "_pacifist_chest_desc");
                        imageSrc = "icons/" + ServiceLocator.getUserProfile().getResourceManager().getIconName(resourceName);
                        items = (ArrayList)bossInfo.get("pacifist_list");
                    }

                    ChestRewardDialog2.show(title, desc, imageSrc, items, null, btnName);
                }
            });
        } else {
            // Money and exp cells have no chest to describe, so the overlay is hidden.
            imageView.setVisibility(View.INVISIBLE);
        }

        TextView countText = (TextView)layout.findViewById(R.id.countTextView);
        countText.setText(String.valueOf(count));
        return layout;
    }

    /**
     * Builds one fighter row: rank icon, chest with optional timer, cross marker, money, money2
     * and exp counts, nickname, damage bar and the marker for the current user. index is the
     * fighter's 0-based position and selects per-rank config entries.
     */
    private View createFighterView(final int index, String userId) {
        View view = ((LayoutInflater)org.cocos2d.h.c.h().b().getSystemService("layout_inflater")).inflate(R.layout.battle_victory_player_item, null, false);
        if(this.fighters.get(index) instanceof HashMap) {
            HashMap fighter = this.fighters.get(index);
            int[] hpTable = new int[this.fighters.size()];
            ArrayList attacksTable = new ArrayList();
            ArrayList chestTime = (ArrayList)this.bossInfo.get("rewardDuration");
            TextView chestTimeTV = (TextView)view.findViewById(R.id.chestTimeTV);
            TextView nickTV = (TextView)view.findViewById(R.id.nickTextView);
            TextView damageTV = (TextView)view.findViewById(R.id.damageTextView);
            ImageView numIV = (ImageView)view.findViewById(R.id.listNumImageView);
            Bitmap numBitmap = null;

            try {
                // Rank icons are named by 1-based position, e.g. index 0 loads
                // boss_fighter_level_1.png.
                numBitmap = ServiceLocator.getAssetLoader().loadBitmap("icons/boss/boss_fighter_level_" + (index + 1) + ".png");
            } catch (Exception e) {
                e.printStackTrace();
            }

            if(numBitmap != null) {
                numIV.setImageBitmap(numBitmap);
            }

            ImageView crossIV = (ImageView)view.findViewById(R.id.crossIV);
            HashMap info = (HashMap)this.bossInfo.get("base_award");
            // Awards are computed for this row's user, which also overwrites playerIndex with this
            // row's rank.
            ArrayList<HashMap<String, Object>> awardList = this.buildAwardList(info, userId);
            boolean isPacifist = false;
            // buildAwardList puts pacifist entries first, so the first entry tells whether this
            // fighter got the pacifist award.
            if(awardList != null && awardList.size() != 0) {
                isPacifist = awardList.get(0).containsKey("pacifist");
            }

            boolean noDamage = false;

            // buildAwardList sets noDamage on every base entry when damage is 0, so the first
            // match is enough.
            for(int i = 0; i < awardList.size(); ++i) {
                if(awardList.get(i).containsKey("noDamage")) {
                    noDamage = CommonUtils.toBoolean(awardList.get(i).get("noDamage"));
                    break;
                }
            }

            // rewardDuration is indexed by rank and needs at least as many entries as there are
            // fighters. The timer shows only for a positive duration on a victory for a fighter
            // who is neither a pacifist nor without damage.
            int chestDuration = CommonUtils.toInt(chestTime.get(index));
            if(chestDuration > 0 && !this.isDefeat() && !isPacifist && !noDamage) {
                chestTimeTV.setText(CommonUtils.formatDuration(chestDuration));
            } else {
                view.findViewById(R.id.chestTimeLayout).setVisibility(View.INVISIBLE);
            }

            ImageView chestIV = (ImageView)view.findViewById(R.id.chestImageView);
            Bitmap chestBitmap = null;

            try {
                // The chest icon is the extra award's icon, or for a pacifist the icon of the
                // first pacifist item.
                String extraAwardName = String.valueOf(this.bossInfo.get("extra_award"));
                String name = extraAwardName;
                if(isPacifist) {
                    name = String.valueOf(((HashMap)awardList.get(0)).get("name"));
                }

                chestBitmap = ServiceLocator.getAssetLoader().loadBitmap("icons/" + ServiceLocator.getUserProfile().getResourceManager().getIconName(name));
            } catch (Exception ignored) {
                ;
            }

            if(chestBitmap != null) {
                chestIV.setImageBitmap(chestBitmap);
            }

            // A cross marks the row on a defeat or when this fighter dealt no damage.
            if(this.isDefeat() || noDamage) {
                crossIV.setVisibility(View.VISIBLE);
            }

            // Copied into a final local so the click listener below can capture it.
            final boolean pacifistChest = isPacifist;
            chestIV.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String title = IslandGameController.getLocalizedString("boss_" + bossId + "_chest_title");
                    String desc = IslandGameController.getLocalizedString("boss_" + bossId + "_chest_level_desc");
                    int duration = CommonUtils.toInt(((ArrayList)bossInfo.get("rewardDuration")).get(index));
                    int interval = CommonUtils.toInt(((ArrayList)bossInfo.get("rewardInterval")).get(index));
                    String imageSrc = String.valueOf(bossInfo.get("picture_award"));
                    String btnName = IslandGameController.getLocalizedStringById(R.string.buttonCloseText);
                    ArrayList items = (ArrayList)bossInfo.get("possible_award");
                    // Timed chests fill the two placeholders of the level description with the
                    // formatted duration and interval; pacifist chests switch title, text, item
                    // list and picture; anything else uses the plain chest description.
                    if(duration > 0 && interval > 0 && !pacifistChest) {
                        desc = String.format(desc, new Object[]{CommonUtils.formatDuration(duration), CommonUtils.formatDuration(interval)});
                    } else if(pacifistChest) {
                        title = IslandGameController.getLocalizedString("resource_bonus_chest_boss_" + bossId + "_pacifist");
                        desc = IslandGameController.getLocalizedString("boss_" + bossId + "_pacifist_chest_desc");
                        items = (ArrayList)bossInfo.get("pacifist_list");
                        imageSrc = "icons/resources/boss_chest_pacifist_large.png";
                    } else {
                        desc = IslandGameController.getLocalizedString("boss_" + bossId + "_chest_desc");
                    }

                    ChestRewardDialog2.show(title, desc, imageSrc, items, null, btnName);
                }
            });
            TextView moneyTV = (TextView)view.findViewById(R.id.bucksTextView);
            TextView piastreTV = (TextView)view.findViewById(R.id.piastreTextView);
            TextView expTV = (TextView)view.findViewById(R.id.expTextView);
            // Only the money1, money2 and exp entries match a label and icon; resource names leave
            // tv and expIV null.
            if(awardList != null) {
                for(int moneyIV = 0; moneyIV < awardList.size(); ++moneyIV) {
                    HashMap resourse = awardList.get(moneyIV);
                    int count = CommonUtils.toInt(resourse.get("count"));
                    ImageView expIV = null;
                    TextView tv = null;
                    if(((String)resourse.get("name")).equals("money1")) {
                        tv = moneyTV;
                        moneyTV.setText(String.valueOf(count));
                        expIV = (ImageView)view.findViewById(R.id.bucksIV);
                    } else if(((String)resourse.get("name")).equals("money2")) {
                        tv = piastreTV;
                        piastreTV.setText(String.valueOf(count));
                        expIV = (ImageView)view.findViewById(R.id.piastreIV);
                    } else if(((String)resourse.get("name")).equals("exp")) {
                        tv = expTV;
                        expTV.setText(String.valueOf(count));
                        expIV = (ImageView)view.findViewById(R.id.expIV);
                    }

                    // A zero count hides both the label and its icon; a positive count makes them
                    // visible.
                    if(count == 0) {
                        tv.setVisibility(View.INVISIBLE);
                        expIV.setVisibility(View.INVISIBLE);
                    } else if(tv != null && expIV != null) {
                        tv.setVisibility(View.VISIBLE);
                        expIV.setVisibility(View.VISIBLE);
                    }
                }
            }

            // Without a company name the row falls back to "Player" plus the 0-based index, e.g.
            // "Player0".
            if(((HashMap)fighter).get("companyName") != null) {
                nickTV.setText((String)((HashMap)fighter).get("companyName"));

            } else {
                nickTV.setText("Player" + index);
            }

            if(((HashMap)fighter).get("bossDamage") != null) {
                int damage = CommonUtils.toInt(((HashMap)fighter).get("bossDamage"));
                // Percent is rounded from uncapped damage, e.g. 333 of 1000 gives 33%. Damage
                // above maxHp gives text over 100%, while the bar, whose progress is clamped to
                // its max of 100, stays full.
                int percent = (int)Math.round((double)damage / (double)this.maxHp * 100.0D);
                Log.e("victory", "dam = " + damage + " max = " + this.maxHp + " perc = " + (double)damage / (double)this.maxHp);
                ProgressBar mpb = (ProgressBar)view.findViewById(R.id.damageProgressBar);
                mpb.setMax(100);
                mpb.setProgress(percent);
                damageTV.setText(String.format("%d%%", new Object[]{Integer.valueOf(percent)}));
            }

            // The current user's row gets the "you" flag and a background stripe.
            if(String.valueOf(((HashMap)fighter).get("user_id")).equals(ServiceLocator.getSocialService().getUserId())) {
                RelativeLayout youFlagLayout = (RelativeLayout)view.findViewById(R.id.youFlagLayout);
                TextView yourTV = (TextView)view.findViewById(R.id.youFlagTextView);
                yourTV.setText(IslandGameController.getLocalizedString("you_flag_on_battle_over"));
                youFlagLayout.setVisibility(View.VISIBLE);
                ImageView stripe = (ImageView)view.findViewById(R.id.bgImageView);
                stripe.setVisibility(View.VISIBLE);
            }
        }

        // Only the last row shows the bottom separator.
        if(index == this.fighters.size() - 1) {
            ImageView bottomLine = (ImageView)view.findViewById(R.id.bottomLine);
            bottomLine.setVisibility(View.VISIBLE);
        }

        return view;
    }

    /**
     * Builds the dialog on the engine activity. The close button, OK button and cancel all route
     * to submitResult. Views are populated before showing, and populateViews must run before
     * setupAwards so that playerIndex ends on the current user's rank rather than the last row's.
     */
    public void show(final Callback callback) {
        this.dialog = new Dialog(org.cocos2d.h.c.h().b(), R.style.SettingsDialogTheme);
        this.dialog.setContentView(R.layout.battle_victory_view);
        Button closeBtn = (Button)this.dialog.findViewById(R.id.button_close);
        closeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundManager.playEffect(R.raw.mouse_click);
                BossVictoryDialog.this.submitResult();
            }
        });
        Button button = (Button)this.dialog.findViewById(R.id.btn_ok);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundManager.playEffect(R.raw.mouse_click);
                BossVictoryDialog.this.submitResult();
            }
        });
        // Every dismissal, including those inside submitResult and onError, clears the active
        // flag, repeats the engine calls with true and notifies the game controller.
        this.dialog.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                BossVictoryDialog.active = false;
                org.cocos2d.c.d.b().a(true);
                org.cocos2d.h.c.h().s();
                ServiceLocator.getGameController().onDialogClosed();
                Log.e("Boss", "resume");
            }
        });
        // The caller's callback fires when the window appears, not when it closes.
        this.dialog.setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if(callback != null) {
                    callback.onFinished();
                }
            }
        });
        // Cancelling, e.g. with the back key, still submits the result so rewards are not skipped.
        this.dialog.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                BossVictoryDialog.this.submitResult();
            }
        });
        this.populateViews();
        this.setupAwards();
        this.dialog.show();
    }

    /**
     * Shows a wait dialog, requests the fight state again, updates the local battle, applies
     * rewards, then hides the wait dialog and dismisses the window; each branch of both callbacks
     * ends with that dismissal.
     */
    public void submitResult() {
        // The battle record may be null; the log line then prints "null".
        final BossBattle battle = ServiceLocator.getUserProfile().getBossBattles().getBattle(this.bossId);
        Log.e("Boss", "button click, boss:" + (battle == null || battle.getInfo() == null ? "null" : battle.getInfo()));
        this.showLoading(org.cocos2d.h.c.h().b().getResources().getString(R.string.pleaseWaitText), (WaitDialog.Callback)null);
        ServiceLocator.getChatService().requestBossFight(this.fightId, new BossApi.Callback() {
            @Override
            public void onResult(Object obj) {
                if(obj instanceof HashMap) {
                    HashMap data = (HashMap)obj;
                    // An error response shows the server error and dismisses; control still falls
                    // through to hideLoading and a second dismiss.
                    if(data.containsKey("error")) {
                        BossApi.showError(data);
                        dialog.dismiss();
                    } else if(data.containsKey("data")) {
                        HashMap bossData = (HashMap)data.get("data");
                        if(battle != null) {
                            battle.updateState(bossData);
                            // The battle stays in its reward state only while the status is still
                            // BOSS_FIGHT and the current user's damage exceeds the pacifist limit;
                            // otherwise it is reset. The fighter lookup needs playerIndex to be at
                            // least 1, which setupAwards has set for the current user.
                            if(battle.getStatus() == BossBattle.BOSS_FIGHT && CommonUtils.toInt(((HashMap) fighters.get(playerIndex - 1)).get("bossDamage")) > CommonUtils.toInt(bossInfo.get("pacifist_limit"))) {
                                // The reward time is computed only when no reset time is already
                                // pending.
                                if(battle.getBossWillResetTime() <= 0L) {
                                    battle.computeRewardTime();
                                }
                            } else {
                                battle.reset();
                            }
                        }

                        // applyRewards does nothing when battle is null.
                        applyRewards(battle);
                    }
                }

                hideLoading();
                BossVictoryDialog.this.dialog.dismiss();
            }

            @Override
            public void onError() {
                // If the request fails, a victory still credits rewards locally and computes the
                // reward time without the server's state; a defeat grants nothing.
                if(!BossVictoryDialog.this.isDefeat()) {
                    BossVictoryDialog.this.applyRewards(battle);
                    battle.computeRewardTime();
                }

                BossVictoryDialog.this.hideLoading();
                BossVictoryDialog.this.dialog.dismiss();
            }
        });
    }
    /**
     * Centers the map on the boss, rebuilds the current user's award list, credits money1, money2,
     * exp or resources, grants the first-fight accent award, updates achievement counters and
     * places one reward tile per entry next to the boss.
     */
    private void applyRewards(BossBattle battle) {
        if(battle != null) {
            IslandMap islandMap = ServiceLocator.getGameController().getPlayerStats();
            IslandObject bossObject = islandMap.getTiles().findObject(battle.getType());
            if(bossObject != null) {
                IslandScene.getInstance().getMapLayer().centerOn(bossObject);
            }

            Boolean hasReward = Boolean.valueOf(false);
            ArrayList awardList = this.buildAwardList((HashMap)this.bossInfo.get("base_award"), ServiceLocator.getSocialService().getUserId());
            // Needs a non-empty award list; a pacifist first entry makes the battle skip its
            // reward delay.
            HashMap bossAchName = (HashMap)awardList.get(0);
            battle.setSkipRewardDelay(bossAchName.containsKey("pacifist"));
            ArrayList rewards = new ArrayList();

            for(int i = 0; i < awardList.size(); ++i) {
                HashMap item = (HashMap)awardList.get(i);
                HashMap reward = new HashMap();
                // Entries with a count of 0 are still credited and still produce a tile; they just
                // do not set hasReward.
                long count = CommonUtils.toLong(item.get("count"));
                if(count > 0L) {
                    hasReward = Boolean.valueOf(true);
                }

                String name = (String)item.get("name");
                String rewardType;
                if(name.equals("money1")) {
                    ServiceLocator.getUserProfile().addMoney1(count);
                    rewardType = "money1";
                } else if(name.equals("money2")) {
                    ServiceLocator.getUserProfile().addMoney2(count);
                    rewardType = "money2";
                } else if(name.equals("exp")) {
                    ServiceLocator.getUserProfile().addExp(count);
                    rewardType = "exp";
                } else {
                    // Any name other than money1, money2 or exp, including the extra award and
                    // pacifist items, is added as a resource.
                    rewardType = "resource";
                    String itemName = String.valueOf(item.get("name"));
                    ServiceLocator.getUserProfile().getResourceManager().addResource(itemName, count);
                }

                reward.put("name", name);
                reward.put("count", Long.valueOf(count));
                reward.put("type", rewardType);
                rewards.add(reward);
            }

            // The accent award needs both the "accentBoss" item and the config key. The fight
            // counter is read before it is increased below, so only the first applied result for
            // this boss sees 0.
            Object accentItem = ServiceLocator.getItemRepository().find("accentBoss");
            if(accentItem != null && this.bossInfo.containsKey("accent_award_list")) {
                String counterName = "count_boss_" + this.bossId + "_fights_amount";
                long fightsAmount = AchievementManager.getInstance().getCounter(counterName);
                // the accent award is given only for the first fight with this boss
                if(fightsAmount == 0L) {
                    MapDropBonus dropBonus = new MapDropBonus();
                    dropBonus.setAwardList(String.valueOf(this.bossInfo.get("accent_award_list")));
                    dropBonus.dropAt(bossObject);
                    MessageDialog.show(IslandGameController.getLocalizedString("reward_boldness_boss_" + this.bossId), IslandGameController.getLocalizedString("reward_boldness_the_end_text_boss_" + this.bossId), IslandGameController.getLocalizedString("buttonOkText"), null);
                }
            }

            // Every applied result counts as one fight for this boss and one in the overall total.
            AchievementManager.getInstance().increaseCounter(1L, "count_boss_" + this.bossId + "_fights_amount");
            AchievementManager.getInstance().increaseCounter(1L, "count_boss_total_fights_amount");
            // Kill counters rise only on a victory with at least one positive count; the rank-1
            // fighter also gets a best-fighter count, and boss id 1 also increments the pirate
            // counter.
            if(!this.isDefeat() && hasReward.booleanValue()) {
                if(this.playerIndex == 1) {
                    AchievementManager.getInstance().increaseCounter(1L, "count_boss_" + this.bossId + "_best_fighter");
                }

                if(CommonUtils.toInt(this.bossId) == 1) {
                    AchievementManager.getInstance().increaseCounter(1L, "count_pirate_boss_killed");
                }

                AchievementManager.getInstance().increaseCounter(1L, "count_boss_" + this.bossId + "_killed");
            } else if(this.isDefeat()) {
                AchievementManager.getInstance().increaseCounter(1L, "count_boss_" + this.bossId + "_fight_failed");
            }

            // Tiles are placed only when the boss object was found on the map, each at the boss
            // node's position with 115 added to a and 97 added to b.
            if(bossObject != null) {
                Iterator rewardIterator = rewards.iterator();

                while(rewardIterator.hasNext()) {
                    HashMap rewardInfo = (HashMap)rewardIterator.next();
                    String name1 = String.valueOf(rewardInfo.get("name"));
                    int count1 = CommonUtils.toInt(rewardInfo.get("count"));
                    String type = String.valueOf(rewardInfo.get("type"));
                    org.cocos2d.m.d pos = new org.cocos2d.m.d();
                    pos.a = bossObject.node.getPosition().a + 115.0F;
                    pos.b = bossObject.node.getPosition().b + 97.0F;
                    islandMap.placeTile(count1, type, name1, pos);
                }
            }

        }
    }

    /**
     * Snaps the strip left to a cell boundary: mid-cell it returns to the start of the current
     * cell, on a boundary it moves one full cell, at 0 it stays. With 100 px cells, scrollX 250
     * goes to 200, 200 goes to 100. The arrows are then re-tinted with the same end test as the
     * touch listener.
     */
    private void scrollLeft(HorizontalScrollView scrollView) {
        int prevPos = scrollView.getScrollX();
        if(this.awardLayout.getChildCount() > 0) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0.0F);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            int width = this.awardLayout.getChildAt(0).getWidth();
            int newPos = prevPos % width;
            // A non-zero remainder means the view rests mid-cell, so the first press only aligns
            // it.
            if(newPos != 0) {
                scrollView.scrollTo(prevPos - newPos, scrollView.getScrollY());
            } else if(newPos == 0 && prevPos != 0) {
                scrollView.scrollTo(prevPos - width, scrollView.getScrollY());
            }

            if(scrollView.getScrollX() == 0) {
                this.arrowLeft.setColorFilter(filter);
                this.arrowRight.setColorFilter((ColorFilter)null);
            } else if(scrollView.getScrollX() + scrollView.getWidth() >= width * this.awardLayout.getChildCount()) {
                this.arrowRight.setColorFilter(filter);
                this.arrowLeft.setColorFilter((ColorFilter)null);
            } else {
                this.arrowLeft.setColorFilter((ColorFilter)null);
                this.arrowRight.setColorFilter((ColorFilter)null);
            }

        }
    }

    /**
     * Snaps the strip right to the next cell boundary, then re-tints the arrows like scrollLeft.
     */
    private void scrollRight(HorizontalScrollView scrollView) {
        int prevPos = scrollView.getScrollX();
        if(this.awardLayout.getChildCount() > 0) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0.0F);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            int width = this.awardLayout.getChildAt(0).getWidth();
            // The step is always between 1 and width, e.g. with 100 px cells scrollX 250 moves to
            // 300 and 200 moves to 300; HorizontalScrollView clamps the target to its scroll
            // range.
            int newPos = width - prevPos % width;
            if(newPos != 0) {
                scrollView.scrollTo(prevPos + newPos, scrollView.getScrollY());
            } else if(newPos == 0 && prevPos != 0) {
                scrollView.scrollTo(prevPos + width, scrollView.getScrollY());
            }

            if(scrollView.getScrollX() == 0) {
                this.arrowLeft.setColorFilter(filter);
                this.arrowRight.setColorFilter((ColorFilter)null);
            } else if(scrollView.getScrollX() + scrollView.getWidth() >= width * this.awardLayout.getChildCount()) {
                this.arrowRight.setColorFilter(filter);
                this.arrowLeft.setColorFilter((ColorFilter)null);
            } else {
                this.arrowLeft.setColorFilter((ColorFilter)null);
                this.arrowRight.setColorFilter((ColorFilter)null);
            }

        }
    }

    /**
     * Performs the same unwinding as the dismiss listener, without notifying the game controller,
     * and calls the callback itself because no dialog will appear to trigger it.
     */
    private void resumeWithoutDialog(Callback callback) {
        BossVictoryDialog.active = false;
        org.cocos2d.c.d.b().a(true);
        org.cocos2d.h.c.h().s();
        if (callback != null) {
            callback.onFinished();
        }
    }

    private boolean isDefeat() {
        return defeat;
    }

    /**
     * Any previous wait dialog is dismissed first, so only the newest one is held.
     */
    private void showLoading(String message, WaitDialog.Callback callback) {
        hideLoading();
        loadingDialog = new WaitDialog(callback, message);
    }

    /**
     * A second call does nothing because the reference is cleared after dismissal.
     */
    private void hideLoading() {
        if(loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }

    }
}
